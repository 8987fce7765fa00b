// Stand-in for Minecraft (no registry here serves it): a flat level (bedrock at -64, stone to 59, dirt 60-62,
// grass_block 63, air above) that keeps the blocks changed in it and its entities.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class ServerLevel extends Level {
    private final MinecraftServer servidor;
    /** So o thread do jogo mexe aqui. */
    private final Map<Long, BlockState> mudados = new HashMap<>();
    private final List<Entity> entidades = new CopyOnWriteArrayList<>();

    public ServerLevel(MinecraftServer servidor, ResourceKey<Level> chave) {
        super(chave);
        this.servidor = servidor;
    }

    public MinecraftServer getServer() { return servidor; }
    public long getGameTime() { return servidor.getTickCount(); }
    public long getOverworldClockTime() { return servidor.relogio(); }
    public int getMinY() { return -64; }
    public int getMaxY() { return 319; }

    /** Carregadas: as chunks a ate 8 chunks de 0,0. */
    public boolean hasChunk(int cx, int cz) {
        return Math.abs(cx) <= 8 && Math.abs(cz) <= 8;
    }

    private static long chave(BlockPos p) {
        return ((long) p.getX() & 0x3FFFFFF) << 38 | ((long) p.getZ() & 0x3FFFFFF) << 12 | (p.getY() & 0xFFF);
    }

    public BlockState getBlockState(BlockPos p) {
        BlockState mudado = mudados.get(chave(p));
        if (mudado != null) return mudado;
        int y = p.getY();
        if (y == -64) return Blocks.BEDROCK.defaultBlockState();
        if (y > -64 && y <= 59) return Blocks.STONE.defaultBlockState();
        if (y >= 60 && y <= 62) return Blocks.DIRT.defaultBlockState();
        if (y == 63) return Blocks.GRASS_BLOCK.defaultBlockState();
        return Blocks.AIR.defaultBlockState();
    }

    /** Devolve false fora da altura do mundo ou quando o bloco ja era esse. */
    public boolean setBlock(BlockPos p, BlockState estado, int flags) {
        // The flags argument is ignored here. In Minecraft it decides neighbour updates and
        // whether the change is sent to clients.
        if (p.getY() < getMinY() || p.getY() > getMaxY() || getBlockState(p) == estado) return false;
        mudados.put(chave(p), estado);
        return true;
    }

    public Iterable<Entity> getAllEntities() {
        return entidades;
    }

    /** Poe a entidade no nivel e dispara ENTITY_LOAD. */
    public boolean addFreshEntity(Entity e) {
        acolher(e);
        ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(e, this);
        return true;
    }

    public void acolher(Entity e) {
        entidades.add(e);
    }

    public void remover(Entity e) {
        entidades.remove(e);
    }
}
