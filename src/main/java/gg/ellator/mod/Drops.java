package gg.ellator.mod;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Enquanto estiver ligado, o drop de cada bloco quebrado vira o item
 * configurado, na quantidade configurada, ate o prazo em segundos acabar
 * (menos o de um container com itens, que cai junto com o que ele guardava).
 */
public final class Drops {

    private final JogoMinecraft jogo;

    /** Nulo = desligado. */
    private volatile Item item;
    private volatile int quantidade;
    private volatile long ateTique;
    private volatile String nomeItem = ""; // id normalizado, p/ eco

    /** A quebra da vez. */
    private ServerLevel nivelQuebra;
    private BlockPos posQuebra;
    private long tiqueQuebra = -10;

    /** Se o primeiro drop desta quebra ja foi trocado. */
    private boolean jaTrocou;
    private boolean criando; // trava: os extras criados aqui tambem passam por entidadeNasceu

    Drops(JogoMinecraft jogo) {
        this.jogo = jogo;
    }

    // ---------------------------------------------------------------- config

    Map<String, Object> configurar(Map<String, Object> p) {
        long seg = Json.num(p, "segundos", 10);
        MinecraftServer s = jogo.servidor();

        // Zero or negative seconds turns the feature off instead of being rejected.
        if (seg <= 0) {
            desligar(); // segundos <= 0 desliga
            return resumo();
        }

        // Sem namespace, assume minecraft:
        String id = Json.txt(p, "item", "").trim().toLowerCase();
        // A bare name like "diamond" becomes "minecraft:diamond".
        if (!id.contains(":")) id = "minecraft:" + id;
        Identifier ident = Identifier.tryParse(id);
        Item it = ident == null ? null
                : BuiltInRegistries.ITEM.getOptional(ident).orElse(null);
        if (it == null || BuiltInRegistries.ITEM.getKey(it).getPath().equals("air")) {
            // air nao conta como item valido
            throw new IllegalArgumentException("item desconhecido: '" + id + "'");
        }
        // Quantity is clamped to 1..1024.
        int q = (int) Math.max(1, Math.min(1024, Json.num(p, "quantidade", 1)));

        item = it;
        quantidade = q;
        nomeItem = id;
        // Duration is capped at 3600 seconds; at 20 ticks per second, 10 seconds ends 200 ticks
        // after now.
        ateTique = s.getTickCount() + Math.min(seg, 3600) * 20;
        jogo.emitir("drops", resumo());
        return resumo();
    }

    void desligar() {
        boolean estava = item != null;
        item = null;
        if (estava) jogo.emitir("drops", resumo());
    }

    Map<String, Object> resumo() {
        Map<String, Object> m = new LinkedHashMap<>();
        Item it = item;
        MinecraftServer s = jogo.servidor();
        m.put("ligado", it != null);
        if (it != null) {
            m.put("item", nomeItem);
            m.put("quantidade", quantidade);
            if (s != null) {
                // Remaining time is shown in whole seconds and never goes negative.
                m.put("segundos_restantes", Math.max(0, (ateTique - s.getTickCount()) / 20));
            }
        }
        return m;
    }

    // -------------------------------------------------------------- ligacoes

    void tique(MinecraftServer s) {
        // Expiry is checked once per tick, so the feature stays on through the tick equal to
        // ateTique.
        if (item != null && s.getTickCount() > ateTique) desligar();
    }

    /**
     * Records the break so that only item entities spawning at this spot in the same or next tick
     * get replaced. A container holding items is left out: what it held falls at the same spot
     * and is not the block's drop.
     */
    void vaiQuebrar(Level nivel,
                    Player jogador,
                    BlockPos pos,
                    BlockEntity be) {
        if (item == null) return;
        if (!(nivel instanceof ServerLevel sl)) return;
        this.nivelQuebra = sl;
        // Copied because the caller may keep mutating the position object.
        this.posQuebra = be instanceof Container c && !c.isEmpty() ? null : pos.immutable(); // pos pode ser mutavel
        this.tiqueQuebra = sl.getServer().getTickCount();
        this.jaTrocou = false;
    }

    /**
     * Troca o item da primeira entidade de item que nasce junto da quebra
     * registrada e descarta as demais dessa mesma quebra.
     */
    void entidadeNasceu(Entity e, ServerLevel nivel) {
        Item it = item;
        if (it == null || criando) return;
        if (!(e instanceof ItemEntity ie)) return;
        // Identity comparison: only the exact level instance of the recorded break matches.
        if (nivel != nivelQuebra || posQuebra == null) return;
        long agora = nivel.getServer().getTickCount();
        // Allows one tick of delay between the break and the drop spawning.
        if (agora - tiqueQuebra > 1) return;         // quebra velha
        // O drop nasce perto do centro do bloco
        if (ie.position().distanceToSqr(posQuebra.getX() + 0.5,
                posQuebra.getY() + 0.5, posQuebra.getZ() + 0.5) > 4.0) return;
        // Every further drop of the same break is removed, so the block yields only the configured
        // item.
        if (jaTrocou) { ie.discard(); return; }      // drops seguintes da mesma quebra somem

        jaTrocou = true;
        // Respeita o tamanho maximo da pilha do item
        int max = Math.max(1, new ItemStack(it).getMaxStackSize());
        int resto = quantidade;
        ie.setItem(new ItemStack(it, Math.min(max, resto)));
        resto -= Math.min(max, resto);
        // Without this guard the extras would be discarded as later drops of the same break.
        criando = true; // os extras tambem disparam entidadeNasceu
        try {
            while (resto > 0) {
                int n = Math.min(max, resto);
                ItemEntity extra = new ItemEntity(nivel, ie.getX(), ie.getY(), ie.getZ(),
                        new ItemStack(it, n));
                extra.setDefaultPickUpDelay();
                nivel.addFreshEntity(extra);
                resto -= n;
            }
        } finally {
            // Reset in finally so a failure while spawning cannot leave new drops ignored
            // permanently.
            criando = false;
        }
    }

}
