// Stand-in for Fabric API (no registry here serves it): the stand-in server fires these around each tick.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

public final class ServerTickEvents {
    public interface StartTick { void onStartTick(MinecraftServer servidor); }
    public interface EndTick { void onEndTick(MinecraftServer servidor); }

    public static final Event<StartTick> START_SERVER_TICK = new Event<>(l -> s -> l.forEach(o -> o.onStartTick(s)));
    public static final Event<EndTick> END_SERVER_TICK = new Event<>(l -> s -> l.forEach(o -> o.onEndTick(s)));

    private ServerTickEvents() {
    }
}
