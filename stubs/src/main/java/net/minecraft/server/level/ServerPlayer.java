// Stand-in for Minecraft (no registry here serves it): a player on the server, in survival.
package net.minecraft.server.level;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    private final UUID uuid;

    /** Nasce no ponto de renascer do overworld (0.5, 64, 0.5). */
    public ServerPlayer(ServerLevel overworld, String nick) {
        super(overworld, nick, 0.5, 64, 0.5);
        uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + nick).getBytes(StandardCharsets.UTF_8));
    }

    public UUID getUUID() {
        return uuid;
    }

    public GameType gameMode() {
        // Always survival here, whereas Minecraft gives the player's current mode.
        return GameType.SURVIVAL;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(level().getServer(), this, 0);
    }
}
