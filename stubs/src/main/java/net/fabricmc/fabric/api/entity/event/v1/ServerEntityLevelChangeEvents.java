// Stand-in for Fabric API (no registry here serves it): the launcher's "dimensao" fires AFTER_PLAYER_CHANGE_LEVEL.
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class ServerEntityLevelChangeEvents {
    public interface AfterPlayerChange { void afterChangeLevel(ServerPlayer jogador, ServerLevel de, ServerLevel para); }

    public static final Event<AfterPlayerChange> AFTER_PLAYER_CHANGE_LEVEL =
            new Event<>(l -> (j, d, p) -> l.forEach(o -> o.afterChangeLevel(j, d, p)));

    private ServerEntityLevelChangeEvents() {
    }
}
