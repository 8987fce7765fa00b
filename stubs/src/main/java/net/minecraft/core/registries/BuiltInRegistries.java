// Stand-in for Minecraft (no registry here serves it): a handful of blocks, items and entity types.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BuiltInRegistries {
    public static final Registry<Block> BLOCK = new Registry<>();
    public static final Registry<Item> ITEM = new Registry<>();
    public static final Registry<EntityType> ENTITY_TYPE = new Registry<>();

    static {
        // os blocos (e os itens deles) se registram em Blocks
        Blocks.iniciar();
        ITEM.registrar("diamond", new Item(64));
        ITEM.registrar("diamond_sword", new Item(1));
        ITEM.registrar("ender_pearl", new Item(16));
        for (String e : new String[] { "player", "item", "tnt", "zombie", "armor_stand" })
            ENTITY_TYPE.registrar(e, new EntityType());
    }

    private BuiltInRegistries() {
    }
}
