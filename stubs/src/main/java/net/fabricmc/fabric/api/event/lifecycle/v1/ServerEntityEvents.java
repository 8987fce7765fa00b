// Stand-in for Fabric API (no registry here serves it): ServerLevel.addFreshEntity fires ENTITY_LOAD.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public final class ServerEntityEvents {
    public interface Load { void onLoad(Entity entidade, ServerLevel nivel); }

    public static final Event<Load> ENTITY_LOAD = new Event<>(l -> (e, n) -> l.forEach(o -> o.onLoad(e, n)));

    private ServerEntityEvents() {
    }
}
