// Stand-in for Fabric API (no registry here serves it): the launcher's "renascer" fires AFTER_RESPAWN.
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayerEvents {
    public interface AfterRespawn { void afterRespawn(ServerPlayer antigo, ServerPlayer novo, boolean vivo); }

    public static final Event<AfterRespawn> AFTER_RESPAWN = new Event<>(l -> (a, n, v) -> l.forEach(o -> o.afterRespawn(a, n, v)));

    private ServerPlayerEvents() {
    }
}
