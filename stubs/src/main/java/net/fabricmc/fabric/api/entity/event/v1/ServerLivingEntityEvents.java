// Stand-in for Fabric API (no registry here serves it): the launcher's "morrer" fires AFTER_DEATH.
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public final class ServerLivingEntityEvents {
    public interface AfterDeath { void afterDeath(LivingEntity entidade, DamageSource causa); }

    public static final Event<AfterDeath> AFTER_DEATH = new Event<>(l -> (e, c) -> l.forEach(o -> o.afterDeath(e, c)));

    private ServerLivingEntityEvents() {
    }
}
