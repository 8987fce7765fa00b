package gg.ellator.mod;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.server.MinecraftServer;

/** Uma operacao em andamento no servidor, processada em passos. */
public abstract class Tarefa {
    public final long id;
    public final String tipo;
    /**
     * These fields are volatile, so a thread reading resumo() sees writes made by the thread that
     * steps the task.
     */
    public volatile String estado = "na_fila";
    public volatile String motivo = "";
    public final long criada = System.currentTimeMillis();
    public volatile long terminou = 0;

    protected Tarefa(long id, String tipo) {
        this.id = id;
        this.tipo = tipo;
    }

    /** Processa um pedaco de trabalho. Devolve true se terminou. */
    public abstract boolean passo(MinecraftServer servidor, long prazo);

    /** 0..1, ou -1 se nao se aplica. */
    public double progresso() {
        return -1;
    }

    public Map<String, Object> resumo() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id);
        m.put("tipo", tipo);
        m.put("estado", estado);
        if (!motivo.isEmpty()) m.put("motivo", motivo);
        double p = progresso();
        // Rounded to three decimals, e.g. 0.12345 becomes 0.123. Negative values are left out.
        if (p >= 0) m.put("progresso", Math.round(p * 1000.0) / 1000.0);
        // While terminou is 0 the task counts as running, and ms keeps growing with the clock.
        long fim = terminou > 0 ? terminou : System.currentTimeMillis();
        m.put("ms", fim - criada);
        // extra runs last, so subclasses can add keys or replace earlier ones.
        extra(m);
        return m;
    }

    /** Campos adicionais do resumo. */
    protected void extra(Map<String, Object> m) {
    }
}
