// Stand-in for Fabric API (no registry here serves it): the launcher's "quebrar" fires BEFORE; false cancels.
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class PlayerBlockBreakEvents {
    public interface Before {
        boolean beforeBlockBreak(Level nivel, Player jogador, BlockPos pos, BlockState estado, BlockEntity be);
    }

    public static final Event<Before> BEFORE = new Event<>(l -> (n, j, p, e, be) -> {
        for (Before o : l) if (!o.beforeBlockBreak(n, j, p, e, be)) return false;
        return true;
    });

    private PlayerBlockBreakEvents() {
    }
}
