/*
 * Checks the bridge itself: loading and rewriting the config file, the /v1/server summary reached
 * without the key, info, the key and Host checks with each route's status codes, the player state,
 * sorted registries and the first events on the stream. The config test works in its own temporary
 * folder, while the other tests talk to the shared world that Mundo starts.
 */
package gg.ellator.mod;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.server.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static gg.ellator.mod.Mundo.*;
import static org.junit.jupiter.api.Assertions.*;

class PonteTest {

    @Test
    void configCriadaMantidaLimitadaERefeita(@TempDir Path pasta) throws Exception {
        Path arquivo = pasta.resolve("config/ellator.json");
        // The file does not exist yet, so carregar creates it with a new key of 48 lowercase hex
        // characters.
        Config c = Config.carregar(arquivo);
        assertTrue(c.chave.matches("[0-9a-f]{48}"));
        // Loading again reads the saved key instead of making a new one.
        assertEquals(c.chave, Config.carregar(arquivo).chave);

        Files.writeString(arquivo, "{\"porta\":70000,\"chave\":\"" + CHAVE + "\",\"ms_por_tique\":0,\"comandos_por_tique\":5000}");
        c = Config.carregar(arquivo);
        // Values out of range are pulled back in: port 70000 becomes 65535, ms_por_tique 0 becomes
        // 1 and comandos_por_tique 5000 becomes 1000, while the key is kept.
        assertEquals(List.of(65535, CHAVE, 1, 1000), List.of(c.porta, c.chave, c.msPorTique, c.comandosPorTique));

        Files.writeString(arquivo, "{quebrado");
        c = Config.carregar(arquivo);
        // Unreadable JSON falls back to the default port 4567, and the file is written again as
        // valid JSON holding the key now in use.
        assertEquals(4567, c.porta);
        Map<String, Object> refeito = Json.obj(Json.ler(Files.readString(arquivo)));
        assertEquals(c.chave, refeito.get("chave"));
        assertEquals(48, c.chave.length());
    }

    @Test
    void servidorCompativelSemChave() throws Exception {
        comAna();
        // No key header: this compatibility summary is open; onlinePlayers is compared as a Long
        // because Json reads whole numbers as Long.
        Map<String, Object> m = json(pedir("GET", "/v1/server", null), 200);
        assertEquals("26.3", m.get("version"));
        assertEquals((long) Main.servidor.getPlayerList().getPlayerCount(), m.get("onlinePlayers"));
    }

    @Test
    void info() throws Exception {
        Map<String, Object> m = get("/ellator/v1/info");
        assertEquals("Ellator", m.get("nome"));
        assertEquals("1.0.0", m.get("versao_mod"));
        assertEquals(true, m.get("mundo_aberto"));
    }

    @Test
    void chaveHostERotas() throws Exception {
        // 401 for a missing or wrong key, 403 for the right key with a foreign Host, 404 for
        // unknown paths with or without the key, and 405 for GET on POST routes.
        assertEquals(401, pedir("GET", "/ellator/v1/info", null).statusCode());
        assertEquals(401, pedir("GET", "/ellator/v1/info", null, "X-Ellator-Chave", "errada").statusCode());
        assertEquals(403, pedir("GET", "/ellator/v1/info", null, "X-Ellator-Chave", CHAVE, "Host", "exemplo.com").statusCode());
        assertEquals(404, pedir("GET", "/outra", null).statusCode());
        assertEquals(404, pedir("GET", "/ellator/v1/nada", null, "X-Ellator-Chave", CHAVE).statusCode());
        assertEquals(405, pedir("GET", "/ellator/v1/exec", null, "X-Ellator-Chave", CHAVE).statusCode());
        assertEquals(405, pedir("GET", "/v1/server/exec", null).statusCode());
        // On this route a broken body comes back with status 500 and an erro text that starts with
        // json invalido.
        String erro = (String) json(pedir("POST", "/ellator/v1/exec", "{\"comandos\":[", "X-Ellator-Chave", CHAVE), 500).get("erro");
        assertTrue(erro.startsWith("json invalido"), erro);
    }

    @Test
    void estadoComJogador() throws Exception {
        comAna();
        Map<String, Object> ana = null;
        for (Object j : (List<?>) get("/ellator/v1/estado").get("jogadores"))
            if (Json.obj(j).get("nick").equals("Ana")) ana = Json.obj(j);
        assertNotNull(ana);
        // Ana stands in chunk 0, 0 of the overworld with vida 20.
        assertEquals(List.of(0L, 0L), ana.get("chunk"));
        assertEquals(20L, ana.get("vida"));
        assertEquals("minecraft:overworld", ana.get("dimensao"));
    }

    @Test
    void registrosOrdenados() throws Exception {
        Map<String, Object> m = get("/ellator/v1/registros");
        for (String k : List.of("blocos", "itens", "entidades")) {
            // A sorted copy that equals the server's list shows that each list arrives already
            // sorted.
            List<String> l = new ArrayList<>(Json.lista(m, k));
            l.sort(null);
            assertEquals(l, m.get(k));
        }
        assertTrue(Json.lista(m, "blocos").contains("minecraft:stone"));
        assertTrue(Json.lista(m, "itens").contains("minecraft:diamond"));
    }

    @Test
    void eventosOlaEDepoisOJogo() throws Exception {
        try (Ouvinte o = new Ouvinte("")) {
            assertEquals("Ellator", Json.obj(o.proximo("ola").get("info")).get("nome"));
            // A player joining and then leaving shows up on the stream as entrou and saiu, each
            // with the nick.
            console("entrar Caio");
            assertEquals("Caio", o.proximo("entrou").get("nick"));
            console("sair Caio");
            assertEquals("Caio", o.proximo("saiu").get("nick"));
        }
    }
}
