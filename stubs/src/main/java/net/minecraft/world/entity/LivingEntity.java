// Stand-in for Minecraft (no registry here serves it): an entity with health.
package net.minecraft.world.entity;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

public abstract class LivingEntity extends Entity {
    private volatile float vida = 20;

    protected LivingEntity(ServerLevel nivel, double x, double y, double z) {
        super(nivel, x, y, z);
    }

    public abstract Component getName();

    public float getHealth() { return vida; }
    /**
     * Fixed at 20 in this stub, whereas Minecraft reads maximum health from the entity's max
     * health attribute.
     */
    public float getMaxHealth() { return 20; }

    public void setHealth(float vida) {
        this.vida = Math.max(0, Math.min(getMaxHealth(), vida));
    }

    public boolean isDeadOrDying() {
        return vida <= 0;
    }
}
