// Stand-in for Minecraft (no registry here serves it): a block with one state, its item and its tags.
package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockState;

public class Block {
    public static final int UPDATE_ALL = 3;

    private final BlockState estado = new BlockState(this);
    private final Item item;
    private final Set<Identifier> etiquetas;

    public Block(Item item, Set<Identifier> etiquetas) {
        this.item = item;
        this.etiquetas = etiquetas;
    }

    public BlockState defaultBlockState() {
        return estado;
    }

    /** O item do bloco; null para os que nao se colocam (ar, portais). */
    public Item asItem() {
        // Null here where Minecraft gives the air item.
        return item;
    }

    public boolean temEtiqueta(Identifier etiqueta) {
        return etiquetas.contains(etiqueta);
    }
}
