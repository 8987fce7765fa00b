// Stand-in for Minecraft (no registry here serves it): the few blocks of the stand-in world.
package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

public final class Blocks {
    public static final Block AIR = registrar("air", false);
    public static final Block STONE = registrar("stone", true);
    public static final Block DIRT = registrar("dirt", true);
    public static final Block GRASS_BLOCK = registrar("grass_block", true);
    public static final Block BEDROCK = registrar("bedrock", true);
    public static final Block OAK_LOG = registrar("oak_log", true, "logs");
    public static final Block BIRCH_LOG = registrar("birch_log", true, "logs");
    public static final Block OAK_LEAVES = registrar("oak_leaves", true, "leaves");
    public static final Block DIAMOND_BLOCK = registrar("diamond_block", true);
    public static final Block GOLD_BLOCK = registrar("gold_block", true);
    public static final Block TNT = registrar("tnt", true);
    public static final Block END_PORTAL_FRAME = registrar("end_portal_frame", true);
    public static final Block END_PORTAL = registrar("end_portal", false);
    public static final Block END_GATEWAY = registrar("end_gateway", false);

    private Blocks() {
    }

    /** Carrega a classe, e com ela o registro dos blocos. */
    public static void iniciar() {
    }

    private static Block registrar(String nome, boolean comItem, String... etiquetas) {
        // Air and the portal blocks get a null item in this stub, whereas Minecraft's asItem gives
        // the air item for blocks that have none.
        Item item = comItem ? BuiltInRegistries.ITEM.registrar(nome, new Item(64)) : null;
        Set<Identifier> ids = new java.util.HashSet<>();
        for (String e : etiquetas) ids.add(Identifier.withDefaultNamespace(e));
        return BuiltInRegistries.BLOCK.registrar(nome, new Block(item, ids));
    }
}
