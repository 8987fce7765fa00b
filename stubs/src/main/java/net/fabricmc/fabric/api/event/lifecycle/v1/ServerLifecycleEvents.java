// Stand-in for Fabric API (no registry here serves it): the stand-in server fires these.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleEvents {
    public interface ServerStarted { void onServerStarted(MinecraftServer servidor); }
    public interface ServerStopping { void onServerStopping(MinecraftServer servidor); }

    public static final Event<ServerStarted> SERVER_STARTED = new Event<>(l -> s -> l.forEach(o -> o.onServerStarted(s)));
    public static final Event<ServerStopping> SERVER_STOPPING = new Event<>(l -> s -> l.forEach(o -> o.onServerStopping(s)));

    private ServerLifecycleEvents() {
    }
}
