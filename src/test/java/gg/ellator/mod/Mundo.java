/*
 * Starts the game once per JVM and gives every test the same helpers to reach it. The static block
 * writes config/ellator.json with a free port, the known key and ms_por_tique before calling
 * Main.iniciar, so the mod comes up on that port. Requests go through pedir, or through get and
 * post, which add the key and insist on status 200. console drives the launcher, and esperar polls
 * a condition for up to 20 seconds; acaoFeita uses it to follow an action on /ellator/v1/acoes
 * until it leaves na_fila and rodando. Ouvinte reads the event stream on its own thread into a
 * queue.
 */
package gg.ellator.mod;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import net.minecraft.server.Main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * O jogo de pe para os testes, uma vez por JVM: config/ellator.json com uma porta livre e uma chave
 * conhecida, e o lancador do stand-in (que cria o EllatorMod a partir do fabric.mod.json).
 */
final class Mundo {
    /**
     * Sent as X-Ellator-Chave by get, post and Ouvinte; the tests also send a different value to
     * check that it gets 401.
     */
    static final String CHAVE = "chave-de-teste-0123456789abcdef";
    /**
     * Asks the system for a free port by binding port 0, then releases it so the mod can bind it.
     */
    static final int PORTA = portaLivre();
    static final HttpClient HTTP;

    static {
        // para o teste do Host estrangeiro
        System.setProperty("jdk.httpclient.allowRestrictedHeaders", "host");
        HTTP = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
        try {
            Files.createDirectories(Path.of("config"));
            // Written before Main.iniciar so the mod reads this port and key; 1 is the lowest
            // ms_por_tique that Config keeps.
            Files.writeString(Path.of("config/ellator.json"), "{\"porta\":" + PORTA + ",\"chave\":\"" + CHAVE + "\",\"ms_por_tique\":1}");
            Main.iniciar();
        } catch (Exception e) {
            // If this fails, Mundo stays uninitialised, and every later use of it in the same JVM
            // fails with NoClassDefFoundError.
            throw new ExceptionInInitializerError(e);
        }
    }

    private Mundo() {
    }

    private static int portaLivre() {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** Um pedido cru; cabecalhos em pares nome, valor. */
    static HttpResponse<String> pedir(String metodo, String caminho, String corpo, String... cabecalhos) throws Exception {
        // A null body is sent as no body, as GET requests need.
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + PORTA + caminho))
                .method(metodo, corpo == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(corpo));
        // Headers come in name, value pairs; an odd count throws ArrayIndexOutOfBoundsException on
        // the missing value.
        for (int i = 0; i < cabecalhos.length; i += 2) b.header(cabecalhos[i], cabecalhos[i + 1]);
        return HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * get and post both add the key and assert 200, so they suit only requests meant to succeed;
     * failures are checked through pedir.
     */
    static Map<String, Object> get(String caminho) throws Exception {
        return json(pedir("GET", caminho, null, "X-Ellator-Chave", CHAVE), 200);
    }

    static Map<String, Object> post(String caminho, String corpo) throws Exception {
        return json(pedir("POST", caminho, corpo, "X-Ellator-Chave", CHAVE), 200);
    }

    static Map<String, Object> json(HttpResponse<String> r, int codigo) {
        // The body is the assertion message, so a wrong status shows the server's reply.
        assertEquals(codigo, r.statusCode(), r.body());
        // Throws IllegalArgumentException if the body is not a JSON object.
        return Json.obj(Json.ler(r.body()));
    }

    /** Uma acao do console do lancador. */
    static String console(String acao) throws Exception {
        return Main.acao(acao);
    }

    static void comAna() throws Exception {
        console("entrar Ana");
    }

    /**
     * Polls every 20 ms. The condition is checked before the deadline, so a test fails only after
     * 20 seconds without the condition holding.
     */
    static void esperar(BooleanSupplier condicao) throws InterruptedException {
        long fim = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (!condicao.getAsBoolean()) {
            assertTrue(System.nanoTime() < fim, "a condicao nao chegou");
            Thread.sleep(20);
        }
    }

    /** O resumo da acao em /ellator/v1/acoes, ou null se ela nao esta la. */
    static Map<String, Object> resumo(Object id) {
        try {
            // Json reads ids back as Long, so id must be the Long taken from a reply; an Integer
            // would never be equal to it.
            for (Object o : (Iterable<?>) get("/ellator/v1/acoes").get("acoes"))
                if (Json.obj(o).get("id").equals(id)) return Json.obj(o);
            return null;
        } catch (Exception e) {
            // Wrapped because resumo is called inside BooleanSupplier lambdas, which cannot throw
            // checked exceptions.
            throw new IllegalStateException(e);
        }
    }

    static Map<String, Object> acaoFeita(Object id) throws Exception {
        return acaoFeita(id, new java.util.HashSet<>());
    }

    /** Espera a acao acabar; devolve o resumo dela e junta os estados vistos no caminho. */
    static Map<String, Object> acaoFeita(Object id, java.util.Set<Object> vistos) throws Exception {
        // One-slot array so the lambda can hand out the last summary it read.
        Map<String, Object>[] achada = new Map[1];
        esperar(() -> {
            achada[0] = resumo(id);
            if (achada[0] != null) vistos.add(achada[0].get("estado"));
            // na_fila and rodando are the unfinished states; any other state, such as feita, erro
            // or cancelada, ends the wait, while a missing summary keeps it going. Each state read
            // along the way is added to vistos.
            return achada[0] != null && !java.util.List.of("na_fila", "rodando").contains(achada[0].get("estado"));
        });
        return achada[0];
    }

    /** Ouve /ellator/v1/eventos. */
    static final class Ouvinte implements AutoCloseable {
        private final LinkedBlockingQueue<Map<String, Object>> fila = new LinkedBlockingQueue<>();
        private final Stream<String> linhas;

        Ouvinte(String consulta) throws Exception {
            // With ofLines, send returns once the response starts and the lines are read lazily,
            // so the stream stays open for the reader thread.
            linhas = HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + PORTA + "/ellator/v1/eventos" + consulta))
                    .header("X-Ellator-Chave", CHAVE).build(), HttpResponse.BodyHandlers.ofLines()).body();
            Thread t = new Thread(() -> {
                try {
                    // Only data: lines carry events; the six characters of that prefix are cut off
                    // before parsing.
                    linhas.filter(l -> l.startsWith("data: ")).forEach(l -> fila.add(Json.obj(Json.ler(l.substring(6)))));
                } catch (java.io.UncheckedIOException fechado) {
                    // close() fechou o fluxo
                }
            });
            // Daemon, so a stream that is never closed does not keep the JVM alive.
            t.setDaemon(true);
            t.start();
        }

        /** O proximo evento deste tipo; os outros passam. */
        Map<String, Object> proximo(String tipo) throws InterruptedException {
            while (true) {
                // Each wait lasts up to 20 seconds; events of other types are taken off the queue
                // and lost.
                Map<String, Object> e = fila.poll(20, TimeUnit.SECONDS);
                assertNotNull(e, "nao chegou " + tipo);
                if (e.get("tipo").equals(tipo)) return e;
            }
        }

        @Override
        public void close() {
            // Closing the lines makes the reader thread end with the UncheckedIOException it
            // ignores.
            linhas.close();
        }
    }
}
