// Stand-in for Minecraft (no registry here serves it): the state of a block; each block has just one.
package net.minecraft.world.level.block.state;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BlockState {
    private final Block bloco;

    public BlockState(Block bloco) {
        this.bloco = bloco;
    }

    public Block getBlock() {
        return bloco;
    }

    public boolean is(Block b) {
        return bloco == b;
    }

    public boolean is(TagKey<Block> etiqueta) {
        return bloco.temEtiqueta(etiqueta.location());
    }

    public boolean isAir() {
        return bloco == Blocks.AIR;
    }
}
