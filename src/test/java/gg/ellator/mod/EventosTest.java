/*
 * Checks the event stream at /ellator/v1/eventos and the drops and proteger actions, moving
 * players and breaking blocks through the launcher console. Each Ouvinte first gets an ola event
 * carrying info, and then game events as they happen; a desde query replays older events. Breaking
 * a block returns a line that says whether the block broke and which items fell, and the drop and
 * protection tests compare that line exactly.
 */
package gg.ellator.mod;

import java.util.List;
import java.util.Map;

import net.minecraft.server.Main;
import org.junit.jupiter.api.Test;

import static gg.ellator.mod.Mundo.*;
import static org.junit.jupiter.api.Assertions.*;

class EventosTest {

    /**
     * Raw POST with the key, for requests that are expected to fail, since post would assert 200.
     */
    private static int status(String acao) throws Exception {
        return pedir("POST", "/ellator/v1/acao", acao, "X-Ellator-Chave", CHAVE).statusCode();
    }

    @Test
    void jogadorEntraMorreRenasceTrocaDeDimensaoEDesdeRepete() throws Exception {
        long antes;
        try (Ouvinte o = new Ouvinte("")) {
            // Keeps ultimo_evento from ola as the point to replay from later.
            antes = (long) Json.obj(o.proximo("ola").get("info")).get("ultimo_evento");
            console("entrar Dora");
            Map<String, Object> e = o.proximo("entrou");
            assertEquals(List.of("Dora", 20L, false), List.of(e.get("nick"), e.get("vida"), e.get("morto")));
            console("morrer Dora");
            e = o.proximo("morreu");
            // A death reports the cause text, morto true and vida 0.
            assertEquals(List.of("Dora died", true, 0L), List.of(e.get("causa"), e.get("morto"), e.get("vida")));
            console("renascer Dora");
            e = o.proximo("renasceu");
            assertEquals(List.of("Dora", 20L, false), List.of(e.get("nick"), e.get("vida"), e.get("voltou_do_end")));
            console("dimensao Dora minecraft:the_nether");
            e = o.proximo("trocou_dimensao");
            assertEquals(List.of("minecraft:overworld", "minecraft:the_nether", "minecraft:the_nether"),
                    List.of(e.get("de"), e.get("para"), e.get("dimensao")));
        } finally {
            // Dora leaves in finally, so she is gone for later tests even if an assertion fails.
            console("sair Dora");
        }
        // Replaying from antes brings back Dora's earlier entrou and trocou_dimensao, while
        // proximo throws away the events between them. Because proximo discards every event that
        // does not match, finding ola last shows that it arrives after the replayed events.
        try (Ouvinte o = new Ouvinte("?desde=" + antes)) {
            assertEquals("Dora", o.proximo("entrou").get("nick"));
            assertEquals("Dora", o.proximo("trocou_dimensao").get("nick"));
            o.proximo("ola");
        }
    }

    @Test
    void dropsTrocamOQueCaiEDesligamNoPrazo() throws Exception {
        comAna();
        // 100 diamonds fall as two stacks, one of 64 and one of 36.
        post("/ellator/v1/acao", "{\"tipo\":\"drops\",\"item\":\"diamond\",\"quantidade\":100,\"segundos\":60}");
        assertEquals("quebrou; itens: minecraft:diamond 64, minecraft:diamond 36", console("quebrar Ana 2 63 2"));
        // A second drops request replaces the diamond one; swords do not stack, so three fall one
        // at a time.
        post("/ellator/v1/acao", "{\"tipo\":\"drops\",\"item\":\"minecraft:diamond_sword\",\"quantidade\":3,\"segundos\":1}");
        assertEquals("quebrou; itens: minecraft:diamond_sword 1, minecraft:diamond_sword 1, minecraft:diamond_sword 1",
                console("quebrar Ana 2 62 2"));
        // Once the 1 second has passed, the drop swap turns itself off and the block drops its own
        // item again.
        esperar(() -> !EllatorMod.jogo.drops.resumo().get("ligado").equals(true));
        assertEquals("quebrou; itens: minecraft:dirt 1", console("quebrar Ana 2 61 2"));
        // An unknown item is refused.
        assertEquals(400, status("{\"tipo\":\"drops\",\"item\":\"pedra_magica\"}"));
    }

    @Test
    void caixaProtegidaPorPontoOuMarcadorSoltaEExpira() throws Exception {
        comAna();
        // Protecting a point covers only that block; a block three steps away on each axis still
        // breaks.
        Object id = post("/ellator/v1/acao", "{\"tipo\":\"proteger\",\"x\":5,\"y\":63,\"z\":5}").get("id");
        assertEquals("nao quebrou; itens: ", console("quebrar Ana 5 63 5"));
        assertEquals("quebrou; itens: minecraft:grass_block 1", console("quebrar Ana 8 63 8"));
        // desproteger, given the id returned by proteger, reports one protection removed.
        assertEquals(1L, post("/ellator/v1/acao", "{\"tipo\":\"desproteger\",\"id\":" + id + "}").get("removidas"));
        assertEquals("quebrou; itens: minecraft:grass_block 1", console("quebrar Ana 5 63 5"));

        // proteger with marcador names an entity tag instead of coordinates; here the tag goes on
        // Ana, and block 0 63 0 then falls inside the box.
        post("/ellator/v1/exec", "{\"comando\":\"tag @p add base\"}");
        post("/ellator/v1/acao", "{\"tipo\":\"proteger\",\"marcador\":\"base\",\"caixa\":[-1,-1,-1,1,1,1],\"segundos\":1}");
        assertEquals("nao quebrou; itens: ", console("quebrar Ana 0 63 0"));
        // A tag that no entity carries is refused.
        assertEquals(400, status("{\"tipo\":\"proteger\",\"marcador\":\"ninguem\"}"));
        // The 1 second limit ends the protection: quantas drops to zero and the block breaks
        // again.
        esperar(() -> EllatorMod.jogo.protecao.quantas() == 0);
        assertEquals("quebrou; itens: minecraft:grass_block 1", console("quebrar Ana 0 63 0"));
    }

    @Test
    void pararOServidorFechaOMundo() throws Exception {
        try (Ouvinte o = new Ouvinte("")) {
            o.proximo("ola");
            // Stopping the server sends mundo_fechado to the open stream and makes the
            // compatibility route answer SEM_MUNDO; finally reopens the world because the same
            // world serves every later test.
            Main.servidor.parar();
            o.proximo("mundo_fechado");
            assertEquals("SEM_MUNDO", pedir("POST", "/v1/server/exec", "command=say oi").body());
        } finally {
            Main.abrirMundo();
        }
    }
}
