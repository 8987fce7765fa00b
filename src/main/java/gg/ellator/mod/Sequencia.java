/*
 * Runs a list of commands over successive server ticks as a Tarefa. criar validates the request
 * body and builds the steps. passo is called each tick with a nanoTime deadline, runs steps until
 * a wait, that deadline or the end of the list, and returns true when finished or aborted. Outputs
 * and counters are reported through extra.
 */
package gg.ellator.mod;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.MinecraftServer;

/**
 * Uma lista de comandos executada aos poucos, ao longo dos tiques do servidor.
 *
 * Cada passo pode vir como string solta ou {"comando":"...","esperar":N}.
 * O "esperar" (em tiques) é a pausa dentro da sequência.
 */
public final class Sequencia extends Tarefa {

    private record Passo(String comando, int esperar) {}

    private final JogoMinecraft jogo;
    private final List<Passo> passos;
    private final boolean pararSeFalhar;
    private final boolean exigirJogador;
    /**
     * atual is the index of the next step, espera the ticks still to skip, and falhas the count of
     * non-ok results.
     */
    private int atual, espera, falhas;
    // Texto das primeiras 50 respostas; o resumo e lido fora do thread do jogo enquanto ela cresce.
    private final List<String> saidas = new CopyOnWriteArrayList<>();

    private Sequencia(long id, JogoMinecraft jogo, List<Passo> passos, boolean pararSeFalhar, boolean exigirJogador) {
        super(id, "sequencia");
        this.jogo = jogo;
        this.passos = passos;
        this.pararSeFalhar = pararSeFalhar;
        this.exigirJogador = exigirJogador;
    }

    static Sequencia criar(long id, Map<String, Object> p, JogoMinecraft jogo) {
        Object lista = p.get("passos");
        if (!(lista instanceof List<?> l) || l.isEmpty())
            throw new IllegalArgumentException("faltou 'passos'");
        if (l.size() > 2000) throw new IllegalArgumentException("no maximo 2000 passos");
        List<Passo> passos = new ArrayList<>();
        for (Object o : l) {
            if (o instanceof String s) { passos.add(new Passo(s, 0)); continue; }
            Map<String, Object> m = Json.obj(o);
            String c = Json.txt(m, "comando", null);
            // Waits are clamped to 0..12000 ticks. A step with only a wait is allowed and leaves
            // comando null.
            int e = (int) Math.max(0, Math.min(12000, Json.num(m, "esperar", 0)));
            if (c == null && e == 0) throw new IllegalArgumentException("passo sem 'comando' nem 'esperar'");
            passos.add(new Passo(c, e));
        }
        // exigir_jogador defaults to true here, unlike the native exec route.
        return new Sequencia(id, jogo, passos, Json.bool(p, "parar_se_falhar", false), Json.bool(p, "exigir_jogador", true));
    }

    @Override
    public boolean passo(MinecraftServer servidor, long prazo) {
        // Each call made during a wait uses up one tick and runs nothing.
        if (espera > 0) { espera--; return false; }
        while (atual < passos.size()) {
            // The post-increment means a step is never run again after an early return.
            Passo ps = passos.get(atual++);
            if (ps.comando() != null) {
                Jogo.Resultado r = jogo.rodarAgora(servidor,
                        ps.comando().startsWith("/") ? ps.comando().substring(1) : ps.comando(),
                        exigirJogador);
                if (saidas.size() < 50) saidas.add(r.compativel());
                boolean ruim = !r.tipo().equals("ok");
                if (ruim) falhas++;
                // A missing player always aborts the sequence, even without parar_se_falhar.
                if (ruim && (pararSeFalhar || r.tipo().equals("sem_jogador"))) {
                    estado = "erro";
                    motivo = r.tipo().equals("sem_jogador") ? "sem jogador no mundo" : "falhou: " + ps.comando();
                    return true;
                }
            }
            // The current tick counts as the first tick of the wait. For example, with esperar 3,
            // this call and two decrementing calls pass, and the next step runs on the fourth
            // call.
            if (ps.esperar() > 0) { espera = ps.esperar() - 1; return false; }
            // The deadline is checked only after a step, so each call runs at least one step.
            if (System.nanoTime() >= prazo) return false;    // fatia acabou; volta no próximo tique
        }
        return true;
    }

    @Override
    public double progresso() { return passos.isEmpty() ? 1 : (double) atual / passos.size(); }

    @Override
    protected void extra(Map<String, Object> m) {
        m.put("passos", passos.size());
        m.put("falhas", falhas);
        m.put("respostas", saidas);
    }
}
