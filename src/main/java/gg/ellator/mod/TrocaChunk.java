package gg.ellator.mod;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Troca os blocos de uma chunk (16x16, por padrão toda a altura do mundo)
 * por outro bloco. Não mexe em molduras de portal do fim, portais do fim,
 * end gateways nem no bedrock (salvo pedido explícito). Anda em fatias do
 * eixo Y, de cima pra baixo, respeitando o prazo de cada tick.
 */
public final class TrocaChunk extends Tarefa {

    static final int SEM_FISICA = 818;
    static final int COM_FISICA = Block.UPDATE_ALL;

    private final ServerLevel nivel;
    private final BlockState novo;
    /** Blocos que serão trocados (filtro). */
    private final List<Block> blocos;
    /** Categorias de mundo (#minecraft:logs, #minecraft:leaves…) pra
     *  trocar tudo de uma classe de uma vez. */
    private final List<TagKey<Block>> etiquetas;
    private final boolean tudo;
    /** Só no modo tudo: troca o ar também? */
    private final boolean incluirAr;
    /** Pedido explícito: troca o bedrock também (só quando o novo bloco
     *  é ar). Sem isso, bedrock continua intacto. */
    private final boolean apagarBedrock;
    private final int flags;
    private final int x0, z0, yTopo, yFundo;
    private final String nick;
    private final String dimensao;

    private int y;
    private int i;
    private long trocados;
    private long vistos;

    private TrocaChunk(long id, ServerLevel nivel, BlockState novo, List<Block> blocos,
            List<TagKey<Block>> etiquetas, boolean tudo, boolean incluirAr, boolean apagarBedrock,
            boolean fisica, int x0, int z0, int yFundo, int yTopo, String nick) {
        super(id, "trocar_chunk");
        this.nivel = nivel;
        this.novo = novo;
        this.blocos = blocos;
        this.etiquetas = etiquetas;
        this.tudo = tudo;
        this.incluirAr = incluirAr;
        this.apagarBedrock = apagarBedrock;
        this.flags = fisica ? COM_FISICA : SEM_FISICA;
        this.x0 = x0;
        this.z0 = z0;
        this.yFundo = yFundo;
        this.yTopo = yTopo;
        // The scan starts at the top layer, with i=0 at the (x0, z0) corner.
        this.y = yTopo;
        this.nick = nick;
        this.dimensao = JogoMinecraft.dim(nivel);
    }

    /** Id de bloco, com ou sem namespace ("minecraft:oak_planks") → Block, ou null. */
    static Block bloco(String id) {
        String s = id.trim().toLowerCase();
        // Ids without a namespace are assumed to be vanilla; tryParse returns null for malformed
        // text instead of throwing.
        if (!s.contains(":")) s = "minecraft:" + s;
        Identifier ident = Identifier.tryParse(s);
        if (ident == null) return null;
        return BuiltInRegistries.BLOCK.getOptional(ident).orElse(null);
    }

    static TrocaChunk criar(long id, Map<String, Object> p, JogoMinecraft jogo) {
        String idBloco = Json.txt(p, "bloco", "");
        Block b = bloco(idBloco);
        if (b == null) throw new IllegalArgumentException("bloco desconhecido: '" + idBloco + "'");

        // "filtros" é a lista do que sai: id solto de bloco ou tag de
        // mundo ("#minecraft:logs"). Vazia = tudo não-ar. Ids
        // desconhecidos são ignorados.
        List<Block> blocos = new ArrayList<>();
        List<TagKey<Block>> etiquetas = new ArrayList<>();
        for (String f : Json.lista(p, "filtros")) {
            String s = f.trim().toLowerCase();
            if (s.startsWith("#")) {
                String t = s.substring(1);
                if (!t.contains(":")) t = "minecraft:" + t;
                Identifier ident = Identifier.tryParse(t);
                if (ident != null) etiquetas.add(TagKey.create(Registries.BLOCK, ident));
            } else {
                Block fb = bloco(s);
                // Filtering out the target block itself means a replaced block is never matched
                // again.
                if (fb != null && fb != b) blocos.add(fb);
            }
        }
        // tudo is decided from the raw list, not from what survived parsing. A list of unknown ids
        // therefore leaves both filters empty and matches nothing, instead of falling back to
        // everything.
        boolean tudo = Json.lista(p, "filtros").isEmpty();

        String area = Json.txt(p, "area", "chunk");
        String nick = Json.txt(p, "jogador", "");

        MinecraftServer s = jogo.servidor();
        try {
            // The world is read on the server thread via submit. Waiting up to 10 seconds keeps
            // the caller from hanging if the game is busy.
            return s.submit(() -> {
                ServerLevel nivel;
                int bx, by, bz;
                String quem = "";
                if (p.containsKey("x") && p.containsKey("z")) {
                    // posição explícita, sem jogador
                    String d = Json.txt(p, "dimensao", "minecraft:overworld");
                    nivel = null;
                    for (ServerLevel l : s.getAllLevels()) if (JogoMinecraft.dim(l).equals(d)) nivel = l;
                    if (nivel == null) throw new IllegalArgumentException("dimensao desconhecida: " + d);
                    bx = (int) Json.num(p, "x", 0);
                    by = (int) Json.num(p, "y", 64);
                    bz = (int) Json.num(p, "z", 0);
                } else {
                    ServerPlayer j = jogo.acharJogador(s, nick);
                    if (j == null) throw new IllegalArgumentException("jogador nao esta no mundo");
                    nivel = j.level();
                    bx = j.getBlockX();
                    by = j.getBlockY();
                    bz = j.getBlockZ();
                    quem = j.getName().getString();
                }
                // "centro" places the 16x16 square around the position (bx-8 .. bx+7). Otherwise
                // x0 is the chunk corner: the arithmetic shift floors negatives too, so bx=-1
                // gives x0=-16.
                int x0 = area.equals("centro") ? bx - 8 : (bx >> 4) << 4;
                int z0 = area.equals("centro") ? bz - 8 : (bz >> 4) << 4;
                // Every chunk the square covers must be loaded: one for "chunk", up to four for "centro".
                for (int cx = x0 >> 4; cx <= (x0 + 15) >> 4; cx++)
                    for (int cz = z0 >> 4; cz <= (z0 + 15) >> 4; cz++)
                        if (!nivel.hasChunk(cx, cz)) throw new IllegalArgumentException("essa chunk nao esta carregada");

                // Por padrão cobre a coluna toda do mundo.
                // "abaixo"/"acima" (relativos ao y) e "y_de"/"y_ate"
                // (absolutos) limitam a altura.
                int min = nivel.getMinY();
                int max = nivel.getMaxY();
                int fundo = min;
                int topo = max;
                // The absolute y_de/y_ate are applied after abaixo/acima, so they win when both
                // are given. The result is then clamped to the world's height range.
                if (p.containsKey("abaixo")) fundo = by - (int) Json.num(p, "abaixo", 24);
                if (p.containsKey("acima")) topo = by + (int) Json.num(p, "acima", 200);
                if (p.containsKey("y_de")) fundo = (int) Json.num(p, "y_de", min);
                if (p.containsKey("y_ate")) topo = (int) Json.num(p, "y_ate", max);
                fundo = Math.max(min, fundo);
                topo = Math.min(max, topo);
                // topo < fundo is only possible with explicit limits. An equal pair still covers
                // one layer.
                if (topo < fundo) throw new IllegalArgumentException("altura invalida");

                return new TrocaChunk(id, nivel, b.defaultBlockState(), blocos, etiquetas, tudo,
                        // ar só entra no modo tudo
                        tudo && Json.bool(p, "incluir_ar", false),
                        Json.bool(p, "apagar_bedrock", false),
                        Json.bool(p, "fisica", false), x0, z0, fundo, topo, quem);
            }).get(10, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // IllegalArgumentException raised inside the lambda arrives wrapped in
            // ExecutionException. It is unwrapped so its message reaches the caller unchanged.
            if (e.getCause() instanceof IllegalArgumentException ia) throw ia;
            throw new IllegalArgumentException("nao consegui preparar: " + e.getCause());
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("o jogo nao respondeu a tempo");
        }
    }

    /**
     * Blocos que ficam de fora: molduras de portal do fim, portais do
     * fim e end gateways sempre; o bedrock, a menos que apagá-lo tenha
     * sido autorizado.
     */
    static boolean protegido(BlockState st, boolean aindaQueApagarBedrock) {
        if (st.is(Blocks.END_PORTAL_FRAME) || st.is(Blocks.END_PORTAL)
                || st.is(Blocks.END_GATEWAY)) return true;
        return st.is(Blocks.BEDROCK) && !aindaQueApagarBedrock;
    }

    /** Esse bloco entra no filtro? */
    private boolean combina(BlockState st) {
        if (tudo) return incluirAr || !st.isAir();
        for (Block b : blocos) if (st.is(b)) return true;
        for (TagKey<Block> t : etiquetas) if (st.is(t)) return true;
        return false;
    }

    @Override
    public boolean passo(MinecraftServer servidor, long prazo) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // bedrock só é apagado quando o novo bloco é ar
        boolean paraAr = novo.isAir();
        int conta = 0;
        while (y >= yFundo) {
            // i runs 0..255 over one 16x16 layer: low 4 bits are the X offset, high 4 bits the Z
            // offset. For example, i=37 gives x0+5, z0+2. When i wraps to 0, y drops by one, so
            // layers are scanned top to bottom and the scan resumes exactly where the last tick
            // stopped.
            pos.set(x0 + (i & 15), y, z0 + (i >> 4));
            var st = nivel.getBlockState(pos);
            vistos++;
            // Skipping blocks that already are the new block keeps setBlock from being called for
            // nothing. A setBlock that returns false is not counted in trocados.
            if (st != novo && !st.is(novo.getBlock()) && combina(st)
                    && !protegido(st, paraAr && apagarBedrock) && nivel.setBlock(pos, novo, flags)) trocados++;
            if (++i >= 256) { i = 0; y--; }
            // confere o prazo a cada 64 blocos
            if ((++conta & 63) == 0 && System.nanoTime() >= prazo) return false;
        }
        return true;
    }

    @Override
    public double progresso() {
        // Volume counted inclusively: from yFundo=-64 to yTopo=319 is 384 layers times 256 = 98304
        // blocks. The min guards against rounding above 1.
        double total = (yTopo - yFundo + 1) * 256.0;
        return Math.min(1.0, vistos / total);
    }

    @Override
    protected void extra(Map<String, Object> m) {
        m.put("bloco", BuiltInRegistries.BLOCK.getKey(novo.getBlock()).toString());
        m.put("jogador", nick);
        m.put("dimensao", dimensao);
        // For "centro", x0 is not aligned, so this reports the chunk containing the square's
        // corner.
        m.put("chunk", List.of(x0 >> 4, z0 >> 4));
        m.put("trocados", trocados);
    }
}
