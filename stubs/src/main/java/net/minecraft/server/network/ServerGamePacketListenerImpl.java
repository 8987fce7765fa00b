// Stand-in for Minecraft (no registry here serves it): a player's connection, as the join events carry it.
package net.minecraft.server.network;

import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    private final ServerPlayer jogador;

    public ServerGamePacketListenerImpl(ServerPlayer jogador) {
        this.jogador = jogador;
    }

    public ServerPlayer getPlayer() {
        return jogador;
    }
}
