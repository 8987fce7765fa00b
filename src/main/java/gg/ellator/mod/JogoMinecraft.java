/*
 * Connects an assistant to a running Minecraft server: it reads world and player state, runs
 * console commands, accepts longer actions and forwards game events as named signals through the
 * Ponte. World access is meant to happen on the server thread, so calls from other threads are
 * handed over with MinecraftServer.submit and waited on with a timeout, while calls already on
 * that thread run directly. Long actions pass from the concurrent queue chegando into the list
 * rodando at the end of each tick, where rodarTarefas advances them within a per-tick time budget
 * and moves finished ones into the bounded history terminadas. aoAbrirMundo and aoFecharMundo set
 * and clear the server reference most methods check first, and the two tick hooks must be called
 * as a pair so tick duration and average mspt can be measured.
 */
package gg.ellator.mod;

import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;

/**
 * O jogo de verdade: um mundo do Minecraft ao alcance do assistente.
 *
 * <p>Interagir SEMPRE passa pelo thread do jogo. Por isso duas formas:
 * <ul>
 *   <li><b>comandos</b>: rodam na hora (via {@link MinecraftServer#submit});</li>
 *   <li><b>ações longas</b>: viram <b>tarefas</b> que o jogo vai executando
 *       aos poucos, dentro do orçamento de cada tique.</li>
 * </ul>
 */
public final class JogoMinecraft implements Jogo {

    /**
     * Supplies msPorTique, the per-tick time budget in milliseconds that rodarTarefas turns into a
     * deadline.
     */
    private final Config config;

    /** Ponte para avisar o assistente. */
    public volatile Ponte ponte;

    /**
     * Null while no world is open; methods copy it into a local before use so a concurrent
     * aoFecharMundo cannot clear it between the null check and the call.
     */
    private volatile MinecraftServer servidor;

    /** vigia de drops — roda DENTRO do tique */
    public final Drops drops = new Drops(this);

    /** protecao de bases */
    public final Protecao protecao = new Protecao();

    /**
     * Hands out action ids starting at 1; atomic because acao can be called from several threads,
     * and an id is taken even by requests that then fail on an unknown type.
     */
    private final AtomicLong proximaTarefa = new AtomicLong(1);

    /** pedidos que chegaram — entram em rodando no proximo tique, no jogo */
    private final ConcurrentLinkedQueue<Tarefa> chegando = new ConcurrentLinkedQueue<>();
    /** tarefas rodando — SO o thread do jogo mexe aqui */
    private final List<Tarefa> rodando = new ArrayList<>();
    /** ultimas terminadas (no maximo 20) */
    private final ArrayDeque<Tarefa> terminadas = new ArrayDeque<>();

    /** foto do que esta rodando, para ACOES responder pronto */
    private volatile List<Map<String, Object>> fotoRodando = List.of();

    // mspt medio (ultimos 100 tiques) e tempo de cada tique
    private long inicioTique;
    /**
     * Ring buffer of tick durations in nanoseconds, written at index nDuracoes modulo 100.
     */
    private final long[] duracoes = new long[100];
    /**
     * Counts every measured tick; until it reaches 100 only the first nDuracoes slots hold real
     * durations.
     */
    private int nDuracoes;
    /**
     * Average tick time in milliseconds with two decimals, written on the game thread and read
     * from others.
     */
    private volatile double msptMedio;

    public JogoMinecraft(Config config) {
        this.config = config;
    }

    /**
     * Gives the task classes the current server; the result may be null.
     */
    MinecraftServer servidor() { return servidor; }

    /** solta um sinal para o assistente, se a ponte ja existe. */
    void emitir(String tipo, Map<String, Object> dados) {
        // Read once so the null check and the call use the same Ponte even if the field is
        // replaced concurrently.
        Ponte p = ponte;
        if (p != null) p.emitir(tipo, dados);
    }

    // ===== leituras do estado =====

    @Override
    public boolean temMundo() { return servidor != null; }

    /**
     * If the version lookup throws, a fixed fallback string is returned, so callers always get a
     * name.
     */
    @Override
    public String versaoMinecraft() {
        try {
            return net.minecraft.SharedConstants.getCurrentVersion().name();
        } catch (Throwable e) {
            return "26.3";
        }
    }

    /**
     * The first player in the server list counts as the main one, the same choice rodarAgora and
     * acharJogador make; null when no world is open or nobody is online.
     */
    @Override
    public String jogadorPrincipal() {
        MinecraftServer s = servidor;
        if (s == null) return null;
        List<ServerPlayer> l = s.getPlayerList().getPlayers();
        return l.isEmpty() ? null : l.get(0).getName().getString();
    }

    @Override
    public int jogadoresOnline() {
        MinecraftServer s = servidor;
        return s == null ? 0 : s.getPlayerList().getPlayerCount();
    }

    // ===== executar um comando =====

    @Override
    public Resultado executar(String comando, boolean exigirJogador) {
        MinecraftServer s = servidor;
        if (s == null) return new Resultado("sem_mundo", 0, 0, "nenhum mundo aberto");
        // A leading slash is removed, so "/time set day" and "time set day" run the same; a blank
        // string or a lone "/" yields an "erro" result.
        String cmd = comando.strip();
        if (cmd.startsWith("/")) cmd = cmd.substring(1);
        if (cmd.isEmpty()) return new Resultado("erro", 0, 0, "comando vazio");
        final String c = cmd;

        // Submitting from the game thread and then waiting on the future would block the very
        // thread that has to run the command.
        if (s.isSameThread()) {
            // ja e o thread do jogo
            return rodarAgora(s, c, exigirJogador);
        }
        CompletableFuture<Resultado> f = s.submit(() -> rodarAgora(s, c, exigirJogador));
        try {
            // Callers off the game thread wait at most 30 s; a failure after the world closed is
            // reported as "sem_mundo" rather than "erro".
            return f.get(30, java.util.concurrent.TimeUnit.SECONDS);
        } catch (java.util.concurrent.TimeoutException e) {
            return new Resultado("tempo", 0, 0, "o jogo demorou mais de 30 s");
        } catch (Exception e) {
            return new Resultado(servidor == null ? "sem_mundo" : "erro", 0, 0, String.valueOf(e.getMessage()));
        }
    }

    /**
     * Default form: the command runs at the first player's position with the console's
     * permissions.
     */
    Resultado rodarAgora(MinecraftServer s, String cmd, boolean exigirJogador) {
        return rodarAgora(s, cmd, exigirJogador, true);
    }

    /**
     * Roda UM comando e junta a saida dele.
     *
     * @param comoJogador {@code true} = fonte do PRIMEIRO jogador online (pra
     *                    "@p" achar alguem), com as permissoes do console;
     *                    {@code false} = fonte do console
     */
    Resultado rodarAgora(MinecraftServer s, String cmd, boolean exigirJogador, boolean comoJogador) {
        // With exigirJogador set and nobody online, nothing is parsed and a "sem_jogador" result
        // with empty output comes back.
        if (exigirJogador && s.getPlayerList().getPlayerCount() == 0) {
            return new Resultado("sem_jogador", 0, 0, "");
        }

        StringBuilder saida = new StringBuilder();
        // An array because the callback lambda may only capture effectively final variables; two
        // successes returning 3 and 5 leave it at [2, 8].
        int[] conta = new int[2]; // [comandos com sucesso, resultado total]
        CommandSource fonte = new CommandSource() {
            @Override public void sendSystemMessage(Component msg) {
                // The limit is checked before appending, so the last accepted message can push the
                // output somewhat past 4000 characters.
                if (saida.length() < 4000) {
                    if (saida.length() > 0) saida.append('\n');
                    saida.append(msg.getString());
                }
            }
            @Override public boolean acceptsSuccess() { return true; }
            @Override public boolean acceptsFailure() { return true; }
            // Keeps command feedback from being broadcast to operators.
            @Override public boolean shouldInformAdmins() { return false; }
        };

        CommandSourceStack base = s.createCommandSourceStack();
        List<ServerPlayer> ps = s.getPlayerList().getPlayers();
        // With nobody online, or comoJogador false, the console source from the line above is
        // kept.
        if (comoJogador && !ps.isEmpty()) {
            // fonte do jogador + as PERMISSOES do console: @p funciona
            base = ps.get(0).createCommandSourceStack().withMaximumPermission(base.permissions());
        }
        // Replaces only the output target and adds the counting callback; position, permissions
        // and level come from base.
        CommandSourceStack pilha = base.withSource(fonte)
                .withCallback((ok, valor) -> {
                    if (ok) { conta[0]++; conta[1] += valor; }
                });

        // 1) ajustar jeitos antigos de escrever
        Commands comandos = s.getCommands();
        // Runs before the first parse, so every command passes through this adjustment, even one
        // that would already parse.
        cmd = Traducao.ajustar(cmd);
        // 2) tentar rodar como esta
        try {
            ParseResults<CommandSourceStack> lido = comandos.getDispatcher().parse(cmd, pilha);
            CommandSyntaxException erro = Commands.getParseException(lido);
            // Only a parse failure triggers translation; a command that parses but fails while
            // running is not retried.
            if (erro != null) {
                // 3) nao entendeu — traduzir o jeito antigo pro de hoje e tentar de novo
                String novo = Traducao.traduzir(cmd);
                // When no translation exists, or the translation fails to parse too, the first
                // parse error is returned so the message matches what the caller wrote.
                if (novo == null) {
                    return new Resultado("erro", 0, 0, erro.getMessage());
                }
                ParseResults<CommandSourceStack> lido2 = comandos.getDispatcher().parse(novo, pilha);
                if (Commands.getParseException(lido2) != null) {
                    return new Resultado("erro", 0, 0, erro.getMessage());
                }
                // Logged only once the translated form has parsed.
                avisarTraducao(cmd, novo);
                lido = lido2;
                cmd = novo;
            }
            // The callback fills conta while this runs, so an "ok" result means the command was
            // dispatched and conta[0] tells how many executions reported success.
            comandos.performCommand(lido, cmd);
        } catch (Exception e) {
            return new Resultado("erro", 0, 0, String.valueOf(e.getMessage()));
        }
        return new Resultado("ok", conta[0], conta[1], saida.toString());
    }

    /** traducoes ja avisadas — cada uma aparece no log so uma vez (ate 200) */
    private final java.util.Set<String> traducoesAvisadas = java.util.concurrent.ConcurrentHashMap.newKeySet();

    private void avisarTraducao(String de, String para) {
        // Keys are the first 40 characters, so commands sharing that prefix are logged once
        // together; after 200 keys nothing more is logged.
        String chave = de.length() > 40 ? de.substring(0, 40) : de;
        if (traducoesAvisadas.size() < 200 && traducoesAvisadas.add(chave)) {
            EllatorLog.info("comando antigo traduzido: '" + de + "' -> '" + para + "'");
        }
    }

    // ===== estado vivo =====

    @Override
    public Map<String, Object> estado() {
        MinecraftServer s = servidor;
        // Without a world the caller gets a map with mundo_aberto false and an empty player list
        // instead of an exception.
        if (s == null) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("mundo_aberto", false);
            m.put("jogadores", List.of());
            return m;
        }
        // Off the game thread the snapshot waits at most 10 s; on timeout or failure an error map
        // comes back instead of throwing.
        if (s.isSameThread()) return fotoEstado(s);
        try {
            return s.submit(() -> fotoEstado(s)).get(10, java.util.concurrent.TimeUnit.SECONDS);
        } catch (Exception e) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("mundo_aberto", servidor != null);
            m.put("erro", "o jogo nao respondeu a tempo");
            return m;
        }
    }

    private Map<String, Object> fotoEstado(MinecraftServer s) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("mundo_aberto", true);
        m.put("mspt", msptMedio);
        // A tick average up to 50 ms counts as full speed (20); above it TPS is 1000 / mspt, e.g.
        // 80 ms gives 12.5.
        m.put("tps", msptMedio <= 50 ? 20.0 : 1000.0 / msptMedio);
        ServerLevel mundo = s.overworld();
        m.put("tempo_jogo", mundo.getGameTime());
        // Keeps only the position within one 24000-tick day, e.g. 30000 becomes 6000.
        m.put("hora_do_dia", mundo.getOverworldClockTime() % 24000);
        // Counts tasks in the last running snapshot, not those still waiting in chegando.
        m.put("tarefas", fotoRodando.size());
        m.put("drops", drops.resumo());

        List<Map<String, Object>> js = new ArrayList<>();
        for (ServerPlayer p : s.getPlayerList().getPlayers()) js.add(fotoJogador(p));
        m.put("jogadores", js);
        return m;
    }

    static Map<String, Object> fotoJogador(ServerPlayer p) {
        Map<String, Object> j = new LinkedHashMap<>();
        j.put("nick", p.getName().getString());
        j.put("uuid", p.getUUID().toString());
        j.put("x", p.getX());
        j.put("y", p.getY());
        j.put("z", p.getZ());
        j.put("bloco", java.util.List.of(p.getBlockX(), p.getBlockY(), p.getBlockZ()));
        // The arithmetic shift divides by 16 rounding down, so block x -1 falls in chunk -1, not
        // 0.
        j.put("chunk", java.util.List.of(p.getBlockX() >> 4, p.getBlockZ() >> 4));
        j.put("dimensao", dim(p.level()));
        j.put("vida", p.getHealth());
        j.put("vida_max", p.getMaxHealth());
        j.put("comida", p.getFoodData().getFoodLevel());
        j.put("morto", p.isDeadOrDying());
        j.put("modo", p.gameMode().getName());
        j.put("nivel_xp", p.experienceLevel);
        return j;
    }

    static String dim(net.minecraft.world.level.Level nivel) {
        return nivel.dimension().identifier().toString();
    }

    static String dim(ResourceKey<net.minecraft.world.level.Level> chave) {
        return chave.identifier().toString();
    }

    // ===== fazer acontecer =====

    @Override
    public Map<String, Object> acao(Map<String, Object> pedido) {
        // Failures are thrown as IllegalArgumentException rather than returned: no world, an
        // unknown type or a failed protection.
        if (servidor == null) throw new IllegalArgumentException("nenhum mundo aberto");
        String tipo = Json.txt(pedido, "tipo", "");
        long id = proximaTarefa.getAndIncrement();

        // proteger roda na hora, no thread do jogo, sem esperar tique
        if (tipo.equals("proteger")) {
            MinecraftServer srv = servidor;
            try {
                // Runs on the game thread at once instead of waiting for a tick, and its reply is
                // marked done immediately.
                Map<String, Object> r = srv.submit(() -> protecao.proteger(srv, id, pedido))
                        .get(10, java.util.concurrent.TimeUnit.SECONDS);
                r.put("tipo", "proteger");
                r.put("estado", "feita");
                return r;
            } catch (java.util.concurrent.ExecutionException e) {
                // The ExecutionException wraps what proteger threw, and that cause's message is
                // passed on.
                throw new IllegalArgumentException(String.valueOf(
                        e.getCause() == null ? e : e.getCause().getMessage()));
            } catch (Exception e) {
                // Timeouts and interruptions end up here.
                throw new IllegalArgumentException("o jogo nao respondeu a tempo");
            }
        }
        // Handled on the calling thread, with no submit and no wait.
        if (tipo.equals("desproteger")) {
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("id", id);
            r.put("tipo", "desproteger");
            r.put("estado", "feita");
            r.put("removidas", protecao.desproteger(pedido));
            return r;
        }

        // trocar_chunk and sequencia build tasks that advance across ticks; drops is configured
        // right away and yields null.
        Tarefa t = switch (tipo) {
            case "trocar_chunk" -> TrocaChunk.criar(id, pedido, this);
            case "sequencia" -> Sequencia.criar(id, pedido, this);
            case "drops" -> {
                drops.configurar(pedido);
                yield null; // ja foi feito, e instantaneo
            }
            default -> throw new IllegalArgumentException(
                    "tipo de acao desconhecido: '" + tipo
                    + "' (use trocar_chunk, sequencia, drops, proteger ou desproteger)");
        };
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("id", id);
        r.put("tipo", tipo);
        if (t == null) {
            r.put("estado", "feita");
            r.put("drops", drops.resumo());
            return r;
        }
        // The queue is drained only when a tick ends, so the reply says "na_fila" even when the
        // game is idle.
        chegando.add(t);
        r.put("estado", "na_fila");
        return r;
    }

    @Override
    public List<Map<String, Object>> acoes() {
        // Order is running, then queued, then the recent finished ones; the running part is the
        // snapshot rebuilt at each tick end, so it can lag by a tick.
        List<Map<String, Object>> l = new ArrayList<>(fotoRodando);
        for (Tarefa t : chegando) l.add(t.resumo()); // ainda na fila, entra no proximo tique
        // Locks the same monitor as guardar, which runs on the game thread and also on the
        // caller's thread inside pararTudo.
        synchronized (terminadas) {
            for (Tarefa t : terminadas) l.add(t.resumo());
        }
        return l;
    }

    @Override
    public Map<String, Object> registros() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("minecraft", versaoMinecraft());
        List<String> b = new ArrayList<>(), i = new ArrayList<>(), e = new ArrayList<>();
        // Reads only the built-in registries, so it does not check servidor; each list is sorted
        // alphabetically.
        for (Identifier k : BuiltInRegistries.BLOCK.keySet()) b.add(k.toString());
        for (Identifier k : BuiltInRegistries.ITEM.keySet()) i.add(k.toString());
        for (Identifier k : BuiltInRegistries.ENTITY_TYPE.keySet()) e.add(k.toString());
        Collections.sort(b);
        Collections.sort(i);
        Collections.sort(e);
        m.put("blocos", b);
        m.put("itens", i);
        m.put("entidades", e);
        return m;
    }

    @Override
    public int pararTudo() {
        int n = 0;
        Tarefa t;
        // Queued tasks are cancelled on the calling thread; running ones only on the game thread,
        // the sole user of rodando.
        while ((t = chegando.poll()) != null) {
            t.estado = "cancelada";
            t.terminou = System.currentTimeMillis();
            guardar(t);
            n++;
        }
        MinecraftServer s = servidor;
        if (s != null) {
            try {
                // If the game does not answer within 10 s, running tasks stay as they are and n
                // counts only the queued ones.
                n += s.submit(() -> {
                    int k = 0;
                    for (Tarefa x : rodando) {
                        x.estado = "cancelada";
                        x.terminou = System.currentTimeMillis();
                        guardar(x);
                        k++;
                    }
                    rodando.clear();
                    fotoRodando = List.of();
                    return k;
                }).get(10, java.util.concurrent.TimeUnit.SECONDS);
            } catch (Exception e) {
                // o jogo nao respondeu: conta so as que estavam na fila
            }
        }
        // Sent even when nothing was cancelled, with canceladas set to 0.
        emitir("parou_tudo", Map.of("canceladas", n));
        return n;
    }

    /**
     * Keeps the 20 most recent finished or cancelled tasks, dropping the oldest first.
     */
    private void guardar(Tarefa t) {
        synchronized (terminadas) {
            terminadas.addLast(t);
            while (terminadas.size() > 20) terminadas.removeFirst();
        }
    }

    /** roda o bocado de cada tarefa dentro do orcamento do tique — SO aqui */
    private void rodarTarefas(MinecraftServer s) {
        Tarefa nova;
        while ((nova = chegando.poll()) != null) rodando.add(nova);
        // With nothing to run, the snapshot is replaced only if it is not already empty.
        if (rodando.isEmpty()) {
            if (!fotoRodando.isEmpty()) fotoRodando = List.of();
            return;
        }
        // One deadline shared by every task this tick; with msPorTique 5 it lies 5,000,000 ns
        // ahead, and each passo receives it.
        long prazo = System.nanoTime() + config.msPorTique * 1_000_000L;
        Iterator<Tarefa> it = rodando.iterator();
        while (it.hasNext()) {
            Tarefa t = it.next();
            // A task is marked rodando and announced on its first step, not when it was queued.
            if (t.estado.equals("na_fila")) {
                t.estado = "rodando";
                emitir("acao_comecou", Map.of("acao", t.resumo()));
            }
            boolean fim;
            try {
                // passo returns true once the task has finished.
                fim = t.passo(s, prazo);
            } catch (Exception e) {
                EllatorLog.erro("erro na acao " + t.tipo + " #" + t.id, e);
                t.estado = "erro";
                t.motivo = String.valueOf(e.getMessage());
                fim = true;
            }
            if (fim) {
                // Only a task still rodando becomes feita; a state the task set itself, such as
                // erro, is kept.
                if (t.estado.equals("rodando")) t.estado = "feita";
                t.terminou = System.currentTimeMillis();
                it.remove();
                guardar(t);
                emitir("acao_terminou", Map.of("acao", t.resumo()));
            }
            // Checked after each task, so at least one task steps every tick and tasks earlier in
            // the list are served first.
            if (System.nanoTime() >= prazo) break; // deixa o resto pro proximo tique
        }
        // Rebuilt after the loop and published through the volatile field for readers on other
        // threads.
        List<Map<String, Object>> foto = new ArrayList<>();
        for (Tarefa t : rodando) foto.add(t.resumo());
        fotoRodando = foto;
    }

    // ===== o jogo avisando =====

    public void aoAbrirMundo(MinecraftServer s) {
        // Set before the signal, so code reacting to mundo_aberto already finds temMundo true.
        servidor = s;
        long tempo = s.overworld().getGameTime();
        Map<String, Object> d = new LinkedHashMap<>();
        // A world counts as new when less than 200 ticks of game time have passed.
        d.put("mundo_novo", tempo < 200);
        d.put("tempo_jogo", tempo);
        // If the name cannot be read, nome is simply left out.
        try { d.put("nome", s.getWorldData().getLevelName()); } catch (Throwable ignorar) {}
        emitir("mundo_aberto", d);
        EllatorLog.info("mundo aberto (novo: " + (tempo < 200) + ")");
    }

    public void aoFecharMundo(MinecraftServer s) {
        // pararTudo needs servidor still set to cancel running tasks on the game thread, so the
        // reference is cleared only afterwards, just before the signal.
        pararTudo();
        drops.desligar();
        protecao.limpar();
        servidor = null;
        emitir("mundo_fechado", Map.of());
        EllatorLog.info("mundo fechado");
    }

    public void aoComecarTique(MinecraftServer s) {
        // Paired with aoTerminarTique on the same tick; the duration is measured from this
        // timestamp.
        inicioTique = System.nanoTime();
    }

    public void aoTerminarTique(MinecraftServer s) {
        // The measured duration includes the work of tasks, drops and protection done here.
        rodarTarefas(s);
        drops.tique(s);
        protecao.tique(s);
        long dur = System.nanoTime() - inicioTique;
        duracoes[nDuracoes % duracoes.length] = dur;
        nDuracoes++;
        if (nDuracoes % 40 == 0) { // ~2 s
            // Before 100 ticks only filled slots are averaged; e.g. a mean of 12,345,678 ns
            // becomes 1234.5678, rounds to 1235, giving 12.35 ms.
            int n = Math.min(nDuracoes, duracoes.length);
            long soma = 0;
            for (int i = 0; i < n; i++) soma += duracoes[i];
            msptMedio = Math.round(soma / (double) n / 10_000.0) / 100.0;
            Map<String, Object> d = new LinkedHashMap<>();
            d.put("mspt", msptMedio);
            // Same rule as fotoEstado but rounded to two decimals: 80 ms gives 100000 / 80 = 1250,
            // so 12.5.
            d.put("tps", msptMedio <= 50 ? 20.0 : Math.round(100_000.0 / msptMedio) / 100.0);
            d.put("jogadores", s.getPlayerList().getPlayerCount());
            d.put("tarefas", rodando.size());
            emitir("pulso", d);
        }
        if (dur > 1_000_000_000L) { // tique acima de 1 s: alerta
            emitir("tique_lento", Map.of("ms", dur / 1_000_000L));
        }
    }

    public void entrou(ServerPlayer p) {
        emitir("entrou", fotoJogador(p));
    }

    public void saiu(ServerPlayer p) {
        emitir("saiu", Map.of("nick", p.getName().getString()));
    }

    public void morreu(ServerPlayer p, DamageSource fonte) {
        Map<String, Object> d = fotoJogador(p);
        // Each lookup has its own try, so a failing one only leaves out that field.
        try { d.put("causa", fonte.getLocalizedDeathMessage(p).getString()); } catch (Throwable ignorar) {}
        try { d.put("tipo_dano", fonte.getMsgId()); } catch (Throwable ignorar) {}
        emitir("morreu", d);
    }

    public void renasceu(ServerPlayer p, boolean voltouDoEnd) {
        Map<String, Object> d = fotoJogador(p);
        d.put("voltou_do_end", voltouDoEnd);
        emitir("renasceu", d);
    }

    public void trocouDimensao(ServerPlayer p, ServerLevel de, ServerLevel para) {
        Map<String, Object> d = fotoJogador(p);
        d.put("de", dim(de));
        d.put("para", dim(para));
        emitir("trocou_dimensao", d);
    }

    /**
     * Acha o jogador pelo nick; sem nick, usa o primeiro online.
     * Devolve {@code null} se o nick nao bater com ninguem online.
     */
    ServerPlayer acharJogador(MinecraftServer s, String nick) {
        // A null or blank nick means the first player online; otherwise the trimmed nick is looked
        // up.
        if (nick != null && !nick.isBlank()) {
            return s.getPlayerList().getPlayerByName(nick.trim());
        }
        List<ServerPlayer> l = s.getPlayerList().getPlayers();
        return l.isEmpty() ? null : l.get(0);
    }
}
