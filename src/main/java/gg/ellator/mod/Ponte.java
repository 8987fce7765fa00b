/*
 * Runs a small HTTP server on the loopback address that lets local programs reach the game: a
 * keyed native API under /ellator/, a keyless compatible API under /v1/server, and a server-sent
 * event stream. ligar opens the server once on a helper thread. Every request then goes through
 * atender, which sets CORS headers, checks host, origin or key, and dispatches to a route. emitir
 * turns game events into JSON, keeps them in a bounded history and pushes them into one bounded
 * queue per open stream, which eventos drains on a pool thread. desligar stops the server and
 * wakes each stream with an empty string so its loop ends.
 */
package gg.ellator.mod;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/** A porta HTTP em 127.0.0.1, com SSE para os eventos. */
public final class Ponte {

    /**
     * Reported as the protocol version both by info and by the compatible server info.
     */
    public static final String VERSAO_PROTOCOLO = "1";
    /**
     * Upper bound on request body bytes, 4 * 1024 * 1024 = 4194304; corpo reads one byte past it
     * to detect an oversized body.
     */
    private static final int MAX_CORPO = 4 * 1024 * 1024;
    /**
     * eventos answers 503 once this many streams are open.
     */
    private static final int MAX_OUVINTES = 6;
    /**
     * Size of the replay history in ultimos that a reconnecting stream can ask for with ?desde=.
     */
    private static final int GUARDAR_EVENTOS = 300;

    private final Config config;
    private final Jogo jogo;
    private final String versaoMod;

    /**
     * Set by ligar only after the server has started and cleared by desligar; porta returns -1 and
     * the SSE loops stop while it is null.
     */
    private HttpServer servidor;
    /**
     * Twelve daemon threads run all handlers, and each open event stream keeps one of them busy
     * for as long as it lasts.
     */
    private ExecutorService linhas;

    /**
     * One queue per open stream; copy-on-write lets emitir iterate while eventos adds and removes
     * queues on other threads.
     */
    private final CopyOnWriteArrayList<LinkedBlockingQueue<String>> ouvintes = new CopyOnWriteArrayList<>();
    /**
     * Pairs of {Long id, String json}, oldest first, guarded by synchronizing on the deque itself.
     */
    private final ArrayDeque<Object[]> ultimos = new ArrayDeque<>();
    /**
     * Ids start at 1, so info reports 0 as the last event before any emit, and desde=0 replays the
     * whole retained history.
     */
    private final AtomicLong proximoId = new AtomicLong(1);
    /**
     * Incremented once for each request that enters atender, including preflights and failures.
     */
    private final AtomicInteger pedidos = new AtomicInteger();

    public Ponte(Config config, Jogo jogo, String versaoMod) {
        this.config = config;
        this.jogo = jogo;
        this.versaoMod = versaoMod;
    }

    /**
     * Reads the port actually bound, which differs from config.porta when that is 0 and the system
     * picks a free port.
     */
    public int porta() { return servidor == null ? -1 : servidor.getAddress().getPort(); }

    /**
     * Does nothing if already running, and is synchronized with desligar. It throws IOException if
     * the bind fails or the 15 s wait runs out.
     */
    public synchronized void ligar() throws IOException {
        if (servidor != null) return;
        // A porta sobe numa thread propria; espera-se por ela no maximo 15 s.
        IOException[] falha = new IOException[1];
        // One-element arrays let the opener lambda hand results back, since captured locals must
        // be effectively final.
        HttpServer[] criado = new HttpServer[1];
        // Set by the caller under the lock on criado when it stops waiting, so the opener and the
        // caller agree on who owns a server that starts late.
        boolean[] desistiu = new boolean[1];
        Thread abrir = new Thread(() -> {
            try {
                HttpServer s = HttpServer.create(
                        new InetSocketAddress(InetAddress.getLoopbackAddress(), config.porta), 32);
                // Assigned on the opener thread; desligar later shuts this pool down.
                linhas = Executors.newFixedThreadPool(12, r -> {
                    Thread t = new Thread(r, "Ellator-porta");
                    t.setDaemon(true);
                    return t;
                });
                s.setExecutor(linhas);
                // A single context at "/" sends every path to atender, which does its own routing.
                s.createContext("/", this::atender);
                s.start();
                // Checking desistiu and publishing the server under one lock means a server that
                // starts late is either handed over or stopped, never left running unowned.
                synchronized (criado) {
                    // ligar ja desistiu de esperar: solta a porta e as threads
                    if (desistiu[0]) { s.stop(0); linhas.shutdownNow(); } else criado[0] = s;
                }
            } catch (IOException e) {
                falha[0] = e;
            }
        }, "Ellator-abrir-porta");
        abrir.setDaemon(true);
        abrir.start();
        try {
            // If the wait is interrupted, the interrupt flag is restored and the code falls
            // through to the give-up path.
            abrir.join(15_000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // A server still unpublished at this point is marked abandoned, so the opener stops it if
        // it finishes afterwards.
        synchronized (criado) { if (criado[0] == null) desistiu[0] = true; }
        // A bind failure from the opener thread is rethrown here on the caller's thread.
        if (falha[0] != null) throw falha[0];
        if (criado[0] == null) throw new IOException("a porta demorou demais para abrir");
        servidor = criado[0];
        // Fecha a porta quando a JVM encerra.
        try {
            // addShutdownHook throws IllegalStateException when the JVM is already shutting down;
            // that case is ignored and the port simply is not hooked.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try { desligar(); } catch (Throwable ignorou) {}
            }, "Ellator-fechar-porta"));
        } catch (IllegalStateException ignorou) {}
        EllatorLog.info("porta aberta em 127.0.0.1:" + porta());
    }

    /**
     * The order matters: servidor is cleared before the queues are woken, so each stream loop
     * exits after it consumes the empty sentinel.
     */
    public synchronized void desligar() {
        if (servidor == null) return;
        servidor.stop(0);
        servidor = null;
        linhas.shutdownNow();
        for (LinkedBlockingQueue<String> q : ouvintes) q.offer("");     // acorda os SSE para morrerem
        EllatorLog.info("porta fechada");
    }

    // ---- eventos ----

    /** Empurra um evento para todos os SSE abertos e guarda nos últimos. */
    public void emitir(String tipo, Map<String, Object> dados) {
        // id, tipo and hora are written first and can't be overridden by dados; other keys follow
        // in the iteration order of dados.
        Map<String, Object> m = new LinkedHashMap<>();
        long id = proximoId.getAndIncrement();
        m.put("id", id);
        m.put("tipo", tipo);
        m.put("hora", System.currentTimeMillis());
        if (dados != null)
            for (Map.Entry<String, Object> e : dados.entrySet())
                if (!e.getKey().equals("id") && !e.getKey().equals("tipo") && !e.getKey().equals("hora"))
                    m.put(e.getKey(), e.getValue());
        String json = Json.escrever(m);
        synchronized (ultimos) {
            // Keeps only the last 300 entries; for example, emitting event 301 evicts event 1.
            ultimos.addLast(new Object[] { id, json });
            while (ultimos.size() > GUARDAR_EVENTOS) ultimos.removeFirst();
        }
        // Fila cheia = espectador lento demais; em vez de bloquear o jogo, avisa que perdeu coisa.
        for (LinkedBlockingQueue<String> q : ouvintes) {
            // Queues hold 2000 items. When one is full, its backlog is discarded and replaced by a
            // single "perdidos" marker carrying this event's id, so the client learns it missed
            // events.
            if (!q.offer(json)) {
                q.clear();
                q.offer(Json.escrever(Map.of("tipo", "perdidos", "id", id)));
            }
        }
    }

    // ---- pedidos ----

    private void atender(HttpExchange ex) {
        pedidos.incrementAndGet();
        try {
            String caminho = ex.getRequestURI().getPath();
            String metodo = ex.getRequestMethod().toUpperCase();
            // CORS headers go on every response, including errors and the preflight answer.
            cors(ex);
            // Preflights get 204 with no body (-1) before any check, because browsers send them
            // without custom headers such as the key.
            if (metodo.equals("OPTIONS")) { ex.sendResponseHeaders(204, -1); return; }

            // --- API compativel (sem chave) ---
            if (caminho.equals("/v1/server") || caminho.equals("/v1/server/")) { infoCompativel(ex); return; }
            if (caminho.equals("/v1/server/exec")) {
                if (!metodo.equals("POST")) { texto(ex, 405, "use POST"); return; }
                // Sem chave: so pedidos deste computador, nunca de uma pagina de outra origem.
                if (!hostLocal(ex) || !origemLocal(ex)) { texto(ex, 403, "ERRO origem nao permitida"); return; }
                execCompativel(ex);
                return;
            }

            // Apart from the two compatible paths, only paths under /ellator/ exist.
            if (!caminho.startsWith("/ellator/")) { texto(ex, 404, "nao existe"); return; }
            // Host is checked before the key, so a request with a foreign Host gets 403 even if it
            // carries a valid key.
            if (!hostLocal(ex))           { json(ex, 403, Map.of("erro", "host nao permitido")); return; }
            if (!chaveOk(ex))             { json(ex, 401, Map.of("erro", "chave errada ou faltando (veja config/ellator.json)")); return; }

            rotaEllator(ex, caminho, metodo);
        } catch (Exception e) {
            EllatorLog.erro("erro atendendo " + ex.getRequestURI(), e);
            // A null exception message becomes "null". If the headers were already sent, this
            // second send fails and is ignored.
            try { json(ex, 500, Map.of("erro", String.valueOf(e.getMessage()))); } catch (Exception ignorou) {}
        } finally {
            // For an event stream, this runs only after eventos returns, which ends the
            // connection.
            ex.close();
        }
    }

    /** As rotas da API nativa do Ellator. */
    private void rotaEllator(HttpExchange ex, String caminho, String metodo) throws IOException {
                // Paths are matched exactly, and read-only routes don't check the method.
                switch (caminho) {
                    case "/ellator/v1/info" -> json(ex, 200, info());
                    case "/ellator/v1/estado" -> json(ex, 200, jogo.estado());
                    case "/ellator/v1/eventos" -> eventos(ex);
                    case "/ellator/v1/acoes" -> json(ex, 200, Map.of("acoes", jogo.acoes()));
                    case "/ellator/v1/registros" -> json(ex, 200, jogo.registros());
                    case "/ellator/v1/exec" -> {
                        if (!metodo.equals("POST")) { json(ex, 405, Map.of("erro", "use POST")); return; }
                        // A single "comando" is inserted before the "comandos" list, so it runs
                        // first.
                        Map<String, Object> p = Json.obj(Json.ler(corpo(ex)));
                        List<String> cmds = Json.lista(p, "comandos");
                        String um = Json.txt(p, "comando", null);
                        if (um != null) cmds.add(0, um);
                        if (cmds.isEmpty()) { json(ex, 400, Map.of("erro", "faltou 'comandos'")); return; }
                        // The limit counts the merged list; for example, 500 "comandos" plus one
                        // "comando" gives 501 and a 400.
                        if (cmds.size() > 500) { json(ex, 400, Map.of("erro", "no maximo 500 comandos por pedido")); return; }
                        // Defaults to false here, while the compatible exec always passes true.
                        boolean exigir = Json.bool(p, "exigir_jogador", false);
                        List<Map<String, Object>> res = new ArrayList<>();
                        for (String c : cmds) {
                            // Commands run in order, and a failure doesn't stop the rest; each one
                            // gets its own result entry.
                            Jogo.Resultado r = jogo.executar(c, exigir);
                            Map<String, Object> m = new LinkedHashMap<>();
                            // The echoed command is cut to its first 300 characters.
                            m.put("comando", c.length() > 300 ? c.substring(0, 300) : c);
                            m.put("tipo", r.tipo());
                            // ok needs both tipo "ok" and at least one success; for example, tipo
                            // "ok" with sucessos 0 gives ok false.
                            m.put("ok", r.tipo().equals("ok") && r.sucessos() > 0);
                            m.put("sucessos", r.sucessos());
                            m.put("valor", r.valor());
                            m.put("saida", r.saida());
                            res.add(m);
                        }
                        json(ex, 200, Map.of("resultados", res));
                    }
                    case "/ellator/v1/acao" -> {
                        if (!metodo.equals("POST")) { json(ex, 405, Map.of("erro", "use POST")); return; }
                        try {
                            // Only IllegalArgumentException from acao becomes a 400; any other
                            // exception reaches atender and becomes a 500.
                            json(ex, 200, jogo.acao(Json.obj(Json.ler(corpo(ex)))));
                        } catch (IllegalArgumentException e) {
                            json(ex, 400, Map.of("erro", String.valueOf(e.getMessage())));
                        }
                    }
                    case "/ellator/v1/parar" -> {
                        if (!metodo.equals("POST")) { json(ex, 405, Map.of("erro", "use POST")); return; }
                        json(ex, 200, Map.of("canceladas", jogo.pararTudo()));
                    }
                    default -> json(ex, 404, Map.of("erro", "rota nao existe"));
                }
    }

    // ---- respostas ----

    public Map<String, Object> info() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("nome", "Ellator");
        m.put("versao_mod", versaoMod);
        m.put("protocolo", VERSAO_PROTOCOLO);
        m.put("minecraft", jogo.versaoMinecraft());
        m.put("mundo_aberto", jogo.temMundo());
        m.put("jogador", jogo.jogadorPrincipal());
        // When called from eventos, this count already includes the caller's own stream, because
        // its queue is registered before the greeting.
        m.put("ouvintes", ouvintes.size());
        // Id of the last emitted event, or 0 before any emit.
        m.put("ultimo_evento", proximoId.get() - 1);
        return m;
    }

    // ---- API compativel ----

    /** Informacao do servidor no formato compativel: nome, versao, jogador e jogadores online. */
    private void infoCompativel(HttpExchange ex) throws IOException {
        // Field names follow the compatible format, and maxPlayers is always 0.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("name", "Ellator");
        m.put("motd", "Ellator");
        m.put("version", jogo.versaoMinecraft());
        m.put("playerName", jogo.jogadorPrincipal());
        m.put("salaDeControle", "tfpatch2");
        m.put("ellator", versaoMod);
        m.put("ellatorProtocolo", VERSAO_PROTOCOLO);
        m.put("maxPlayers", 0);
        m.put("onlinePlayers", jogo.jogadoresOnline());
        json(ex, 200, m);
    }

    /** Executa um comando no formato {"command":"..."} (JSON ou x-www-form-urlencoded). */
    private void execCompativel(HttpExchange ex) throws IOException {
        // After trimming, a body that starts with "{" is read as JSON; anything else is parsed as
        // form pairs.
        String corpo = corpo(ex);
        String cmd = null;
        String t = corpo.trim();
        if (t.startsWith("{")) {
            // Malformed JSON leaves cmd null, which leads to the 400 below.
            try { cmd = Json.txt(Json.obj(Json.ler(t)), "command", null); } catch (Exception ignorou) {}
        } else for (String par : corpo.split("&")) {
            int i = par.indexOf('=');
            if (i > 0 && URLDecoder.decode(par.substring(0, i), StandardCharsets.UTF_8).equals("command"))
                cmd = URLDecoder.decode(par.substring(i + 1), StandardCharsets.UTF_8);
        }
        if (cmd == null || cmd.isBlank()) { texto(ex, 400, "ERRO faltou command"); return; }
        // The compatible exec always requires a player.
        texto(ex, 200, jogo.executar(cmd, true).compativel());
    }

    // ---- eventos (SSE) ----

    private void eventos(HttpExchange ex) throws IOException {
        if (ouvintes.size() >= MAX_OUVINTES) { json(ex, 503, Map.of("erro", "ouvintes demais")); return; }
        long desde = -1;
        String q = ex.getRequestURI().getRawQuery();
        // desde comes from the raw query, and an unparsable value is ignored, leaving -1 (no
        // replay). For example, desde=42 replays retained events 43 onward.
        if (q != null) for (String par : q.split("&"))
            if (par.startsWith("desde="))
                try { desde = Long.parseLong(par.substring(6)); } catch (NumberFormatException ignorou) {}

        // Capacity 2000 is what makes offer fail in emitir for a slow client.
        LinkedBlockingQueue<String> fila = new LinkedBlockingQueue<>(2000);
        ex.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(200, 0);                         // resposta sem tamanho = fluxo
        OutputStream out = ex.getResponseBody();

        // Registering before the replay means events emitted during the replay are queued rather
        // than lost.
        ouvintes.add(fila);
        try {
            // Nao perder o que aconteceu desde onde a pessoa parou de ouvir.
            if (desde >= 0) {
                List<String> perdidos = new ArrayList<>();
                // Matching entries are copied under the lock and written afterwards, so a slow
                // client never holds up emitir.
                synchronized (ultimos) {
                    for (Object[] e : ultimos) if ((long) e[0] > desde) perdidos.add((String) e[1]);
                }
                for (String j : perdidos) enviar(out, j);
            }
            enviar(out, Json.escrever(Map.of("tipo", "ola", "info", info())));
            // The loop ends when desligar clears servidor, on the empty sentinel, or when a write
            // fails.
            while (servidor != null) {
                String j = fila.poll(15, TimeUnit.SECONDS);
                // After 15 s with no event, an SSE comment line keeps the connection alive; a
                // failed write here also ends the stream.
                if (j == null) { out.write(": pulso\n\n".getBytes(StandardCharsets.UTF_8)); out.flush(); continue; }
                if (j.isEmpty()) break;                         // sinal de desligar
                enviar(out, j);
            }
        } catch (IOException | InterruptedException caiu) {
            // cliente foi embora; acabou
        } finally {
            // Always deregisters, so emitir stops filling this queue and the listener slot is
            // freed.
            ouvintes.remove(fila);
        }
    }

    /**
     * Frames one SSE event: a data line followed by a blank line.
     */
    private static void enviar(OutputStream out, String json) throws IOException {
        out.write(("data: " + json + "\n\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    // ---- leitura do pedido ----

    private boolean chaveOk(HttpExchange ex) {
        String k = ex.getRequestHeaders().getFirst("X-Ellator-Chave");
        if (k == null) k = ex.getRequestHeaders().getFirst("key");    // nome alternativo do cabecalho
        // With no key configured (null or empty), every request to the native API is rejected.
        if (k == null || config.chave == null || config.chave.isEmpty()) return false;
        // MessageDigest.isEqual compares the bytes in constant time; only the supplied key is
        // trimmed, not the configured one.
        return MessageDigest.isEqual(k.trim().getBytes(StandardCharsets.UTF_8),
                config.chave.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Accepts only loopback host names, ignoring any port.
     */
    private static boolean hostLocal(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Host");
        if (h == null) return true;                            // cliente HTTP/1.0 não manda
        h = h.toLowerCase();
        int i = h.lastIndexOf(':');
        // Strips the port: "localhost:8080" becomes "localhost" and "[::1]:25" becomes "[::1]",
        // while a bare "[::1]" ends with "]" and is kept whole.
        if (i > 0 && !h.endsWith("]")) h = h.substring(0, i);
        return h.equals("127.0.0.1") || h.equals("localhost") || h.equals("[::1]");
    }

    /** Navegador manda Origin (pagina de outro site); curl e programas nao mandam. */
    private static boolean origemLocal(HttpExchange ex) {
        String o = ex.getRequestHeaders().getFirst("Origin");
        // The origin must be exactly http or https on a loopback host with an optional port; any
        // other origin, including the literal "null", is refused.
        return o == null || o.toLowerCase().matches("https?://(127\\.0\\.0\\.1|localhost|\\[::1\\])(:\\d+)?");
    }

    private static void cors(HttpExchange ex) {
        // Qualquer origem; nas rotas /ellator/ a protecao e a chave (X-Ellator-Chave), no exec compativel
        // o Host e a Origin, nao o CORS.
        ex.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
        ex.getResponseHeaders().set("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
        ex.getResponseHeaders().set("Access-Control-Allow-Headers", "*");
    }

    /**
     * Reads at most MAX_CORPO + 1 bytes. A body of exactly 4194304 bytes passes; one more byte
     * throws, and atender turns that into a 500.
     */
    private static String corpo(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            byte[] b = in.readNBytes(MAX_CORPO + 1);
            if (b.length > MAX_CORPO) throw new IOException("pedido grande demais");
            return new String(b, StandardCharsets.UTF_8);
        }
    }

    /**
     * Sends a fixed-length body; atender closes the exchange afterwards.
     */
    private static void texto(HttpExchange ex, int codigo, String t) throws IOException {
        byte[] b = t.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(codigo, b.length);
        ex.getResponseBody().write(b);
    }

    /**
     * Serializes o with Json.escrever and sends it as a fixed-length body.
     */
    private static void json(HttpExchange ex, int codigo, Object o) throws IOException {
        byte[] b = Json.escrever(o).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(codigo, b.length);
        ex.getResponseBody().write(b);
    }
}
