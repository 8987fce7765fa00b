// Stand-in for Minecraft (no registry here serves it): a plain cause of death.
package net.minecraft.world.damagesource;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

public class DamageSource {
    private final String msgId;

    public DamageSource(String msgId) {
        this.msgId = msgId;
    }

    public String getMsgId() {
        return msgId;
    }

    public Component getLocalizedDeathMessage(LivingEntity morto) {
        // Always "<name> died" here, whereas Minecraft words the message by cause.
        return Component.literal(morto.getName().getString() + " died");
    }
}
