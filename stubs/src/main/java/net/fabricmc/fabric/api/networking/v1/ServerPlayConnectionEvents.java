// Stand-in for Fabric API (no registry here serves it): the launcher's "entrar" and "sair" fire these.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public final class ServerPlayConnectionEvents {
    public interface Join { void onPlayReady(ServerGamePacketListenerImpl h, PacketSender envio, MinecraftServer servidor); }
    public interface Disconnect { void onPlayDisconnect(ServerGamePacketListenerImpl h, MinecraftServer servidor); }

    public static final Event<Join> JOIN = new Event<>(l -> (h, e, s) -> l.forEach(o -> o.onPlayReady(h, e, s)));
    public static final Event<Disconnect> DISCONNECT = new Event<>(l -> (h, s) -> l.forEach(o -> o.onPlayDisconnect(h, s)));

    private ServerPlayConnectionEvents() {
    }
}
