/*
 * Checks how commands run through the mod's HTTP routes, against the single world that Mundo
 * starts for the whole JVM. It covers batches on /ellator/v1/exec, the compatibility route
 * /v1/server/exec reached without the key, Traducao's rewriting of older command syntax, and
 * sequence actions on /ellator/v1/acao. Actions are posted and then polled through Mundo.acaoFeita
 * until they leave na_fila or rodando. Tests that make Ana leave put her back in a finally block,
 * because every test class shares the same world and several of them expect a player.
 */
package gg.ellator.mod;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static gg.ellator.mod.Mundo.*;
import static org.junit.jupiter.api.Assertions.*;

class ComandosTest {

    /**
     * Posts a batch with the test key and turns the resultados list into one map per command, in
     * the order the server returned them; post has already asserted status 200.
     */
    private static List<Map<String, Object>> exec(String corpo) throws Exception {
        return ((List<?>) post("/ellator/v1/exec", corpo).get("resultados")).stream().map(Json::obj).toList();
    }

    /**
     * Posts an action, takes the id from the reply and blocks for up to the 20 seconds of
     * Mundo.esperar until the action's summary shows a final state.
     */
    private static Map<String, Object> feita(String acao) throws Exception {
        return acaoFeita(post("/ellator/v1/acao", acao).get("id"));
    }

    @Test
    void loteComSaidasEDesconhecidoComoErro() throws Exception {
        comAna();
        // The single comando comes first in the results and the comandos list follows it, so there
        // are three entries: say, then gamerule, then the unknown voar.
        List<Map<String, Object>> r = exec("{\"comando\":\"say oi\",\"comandos\":[\"gamerule fall_damage\",\"voar alto\"]}");
        assertEquals(List.of("ok", "ok", "erro"), r.stream().map(m -> m.get("tipo")).toList());
        assertEquals(List.of(true, true, false), r.stream().map(m -> m.get("ok")).toList());
        assertEquals("[Ana] oi", r.get(0).get("saida"));
        assertEquals("Gamerule fall_damage is currently set to: true", r.get(1).get("saida"));
        // A gamerule query also reports a numeric valor: the true rule comes back as 1, which Json
        // reads as a Long.
        assertEquals(1L, r.get(1).get("valor"));
        assertTrue(((String) r.get(2).get("saida")).startsWith("Unknown or incomplete command"));
        // Sent through pedir rather than exec, because post would fail on any status other than
        // 200; a body with neither comando nor comandos is refused.
        assertEquals(400, pedir("POST", "/ellator/v1/exec", "{}", "X-Ellator-Chave", CHAVE).statusCode());
    }

    @Test
    void execCompativelJsonFormularioFaltandoESemJogador() throws Exception {
        comAna();
        // There is no X-Ellator-Chave header here. The compatibility route takes command from a
        // JSON body or from a form body.
        assertEquals("OK 1", pedir("POST", "/v1/server/exec", "{\"command\":\"say json\"}").body());
        // In the form body, both + and %20 decode to spaces.
        assertEquals("OK 1", pedir("POST", "/v1/server/exec", "command=say+de%20formulario").body());
        // A JSON body that has only the Portuguese comando key does not count: the route wants
        // command and answers 400 with a plain-text message.
        var faltou = pedir("POST", "/v1/server/exec", "{\"comando\":\"say oi\"}");
        assertEquals(List.of(400, "ERRO faltou command"), List.of(faltou.statusCode(), faltou.body()));
        // uma pagina de outro site (ou com Host estrangeiro) nao roda comando; uma do proprio computador roda
        assertEquals(List.of(403, 403, "OK 1"), List.of(
                pedir("POST", "/v1/server/exec", "command=say de+outra+pagina", "Origin", "https://exemplo.com").statusCode(),
                pedir("POST", "/v1/server/exec", "command=say oi", "Host", "exemplo.com").statusCode(),
                pedir("POST", "/v1/server/exec", "command=say local", "Origin", "http://localhost:8080").body()));
        // With Ana gone, the route answers SEM_JOGADOR instead of running the command; the finally
        // block brings her back so later tests still have a player.
        console("sair Ana");
        try {
            assertEquals("SEM_JOGADOR", pedir("POST", "/v1/server/exec", "command=say oi").body());
        } finally {
            comAna();
        }
    }

    @Test
    void comandoAntigoRodaDepoisDeTraduzido() throws Exception {
        comAna();
        assertEquals(true, exec("{\"comando\":\"gamerule keepInventory true\"}").get(0).get("ok"));
        // The camelCase rule set one line above is read back under its new name, keep_inventory,
        // so the translated command did change the game.
        assertEquals("Gamerule keep_inventory is currently set to: true", exec("{\"comando\":\"gamerule keep_inventory\"}").get(0).get("saida"));
        // The older item syntax with braces is accepted, and the sword goes to Ana.
        Map<String, Object> espada = exec("{\"comando\":\"give @p diamond_sword{Enchantments:[{id:sharpness,lvl:5}],Damage:5}\"}").get(0);
        assertEquals(List.of(true, "Gave 1 [minecraft:diamond_sword] to Ana"), List.of(espada.get("ok"), espada.get("saida")));
        // a traducao tambem nao serve: fica o erro do original
        Map<String, Object> ruim = exec("{\"comando\":\"gamerule keepInventory talvez\"}").get(0);
        assertEquals(List.of("erro", "Unknown or incomplete command: gamerule keepInventory talvez"), List.of(ruim.get("tipo"), ruim.get("saida")));
    }

    @Test
    void regrasDaTraducao() {
        // ajustar only rewrites the NBT inside a command: the Slot 103b inventory entry becomes
        // equipment head, Fuse becomes fuse, and single-quoted strings become double-quoted, with
        // the quoted JSON text turned into an object.
        assertEquals("summon zombie ~ ~ ~ {equipment:{head:{}}}", Traducao.ajustar("summon zombie ~ ~ ~ {Inventory:[{Slot:103b}]}"));
        assertEquals("summon tnt ~ ~ ~ {fuse:80}", Traducao.ajustar("summon tnt ~ ~ ~ {Fuse:80}"));
        assertEquals("summon zombie ~ ~ ~ {CustomName:\"Bob\",Tags:[{CustomName:{\"text\":\"Ze\"}}]}",
                Traducao.ajustar("summon zombie ~ ~ ~ {CustomName:'Bob',Tags:[{CustomName:'{\"text\":\"Ze\"}'}]}"));
        // traduzir works on whole commands: it renames gamerules (disableRaids true is inverted
        // into raids false), turns entity types into tags, maps time query daytime to day, and
        // drops the generic. prefix from attributes.
        assertEquals("gamerule advance_time false", Traducao.traduzir("gamerule doDaylightCycle false"));
        assertEquals("gamerule raids false", Traducao.traduzir("gamerule disableRaids true"));
        assertEquals("kill @e[type=#minecraft:boat]", Traducao.traduzir("kill @e[type=minecraft:boat]"));
        assertEquals("time query day", Traducao.traduzir("time query daytime"));
        assertEquals("attribute @p minecraft:max_health base set 40", Traducao.traduzir("attribute @p minecraft:generic.max_health base set 40"));
        // Item NBT turns into components: enchantment ids get the minecraft: namespace and
        // sweeping becomes sweeping_edge, Damage becomes damage, display Name and Lore become
        // custom_name and lore, and the count of 2 stays at the end.
        assertEquals("give @p diamond_sword[enchantments={\"minecraft:sharpness\":5,\"minecraft:sweeping_edge\":2},damage=3,"
                + "custom_name=\"Espada\",lore=[\"a\",\"b c\"]] 2", Traducao.traduzir("give @p diamond_sword{Enchantments:"
                + "[{id:sharpness,lvl:5},{id:sweeping,lvl:2}],Damage:3,display:{Name:'Espada',Lore:['a','b c']}} 2"));
        // A command that needs no change yields null, not the same text.
        assertNull(Traducao.traduzir("say nada muda"));
    }

    @Test
    void sequenciaComEsperaTerminaComAsRespostas() throws Exception {
        comAna();
        // A step may be a plain string or an object with comando and esperar, and a leading slash
        // is accepted.
        Map<String, Object> a = feita("{\"tipo\":\"sequencia\",\"passos\":[\"say um\",{\"comando\":\"say dois\",\"esperar\":10},\"/say tres\"]}");
        assertEquals("feita", a.get("estado"));
        // Each step leaves its own reply, here OK 1 for each say.
        assertEquals(List.of("OK 1", "OK 1", "OK 1"), a.get("respostas"));
        assertTrue((long) a.get("ms") >= 400, "a espera de 10 tiques passou");
    }

    @Test
    void sequenciaQueFalhaSemJogadorOuMalPedida() throws Exception {
        comAna();
        // parar_se_falhar stops the sequence at the first failing step, so say nunca never runs
        // and respostas holds only the reply for voar.
        Map<String, Object> a = feita("{\"tipo\":\"sequencia\",\"parar_se_falhar\":true,\"passos\":[\"voar\",\"say nunca\"]}");
        assertEquals(List.of("erro", "falhou: voar", 1L), List.of(a.get("estado"), a.get("motivo"), a.get("falhas")));
        assertEquals(1, ((List<?>) a.get("respostas")).size());
        console("sair Ana");
        try {
            // The sequence is still accepted when there is no player; it ends in erro once it
            // runs.
            a = feita("{\"tipo\":\"sequencia\",\"passos\":[\"say oi\"]}");
            assertEquals(List.of("erro", "sem jogador no mundo"), List.of(a.get("estado"), a.get("motivo")));
        } finally {
            comAna();
        }
        // A sequencia without passos and a body that is not JSON are both refused with 400.
        assertEquals(400, pedir("POST", "/ellator/v1/acao", "{\"tipo\":\"sequencia\"}", "X-Ellator-Chave", CHAVE).statusCode());
        assertEquals(400, pedir("POST", "/ellator/v1/acao", "nao e json", "X-Ellator-Chave", CHAVE).statusCode());
    }

    @Test
    void pararCancelaSequenciaLonga() throws Exception {
        comAna();
        // A wait of 12000 ticks keeps the action running long enough for it to be cancelled.
        Object id = post("/ellator/v1/acao", "{\"tipo\":\"sequencia\",\"passos\":[{\"comando\":\"say longo\",\"esperar\":12000}]}").get("id");
        // Waits for rodando, not just for the id to exist, so that parar meets an action that is
        // already running rather than one still in the queue.
        esperar(() -> {
            Map<String, Object> a = resumo(id);
            return a != null && a.get("estado").equals("rodando");
        });
        // At least one, since other actions may still be live in the shared world.
        assertTrue((long) post("/ellator/v1/parar", "").get("canceladas") >= 1);
        assertEquals("cancelada", acaoFeita(id).get("estado"));
    }
}
