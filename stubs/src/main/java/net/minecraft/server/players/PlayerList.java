// Stand-in for Minecraft (no registry here serves it): the players online.
package net.minecraft.server.players;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> jogadores = new CopyOnWriteArrayList<>();

    public List<ServerPlayer> getPlayers() {
        return jogadores;
    }

    public int getPlayerCount() {
        return jogadores.size();
    }

    public ServerPlayer getPlayerByName(String nick) {
        for (ServerPlayer p : jogadores) if (p.getName().getString().equalsIgnoreCase(nick)) return p;
        return null;
    }

    public void adicionar(ServerPlayer p) {
        jogadores.add(p);
    }

    public void remover(ServerPlayer p) {
        jogadores.remove(p);
    }
}
