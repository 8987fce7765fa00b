/*
 * Checks the trocar_chunk action, which replaces blocks in one chunk and reports how many it
 * changed. Requests go to /ellator/v1/acao and are followed through Mundo.acaoFeita to a final
 * state. The chunk comes from the given x and z or, without them, from the player, as the first
 * test shows. Each test that changes blocks works in a different chunk.
 */
package gg.ellator.mod;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

import static gg.ellator.mod.Mundo.*;
import static org.junit.jupiter.api.Assertions.*;

class TrocaChunkTest {

    private static Map<String, Object> trocar(String pedido) throws Exception {
        // Adds tipo trocar_chunk in front of the given fields, posts the request and waits for the
        // final summary.
        return acaoFeita(post("/ellator/v1/acao", "{\"tipo\":\"trocar_chunk\"," + pedido + "}").get("id"));
    }

    private static int status(String pedido) throws Exception {
        return pedir("POST", "/ellator/v1/acao", "{\"tipo\":\"trocar_chunk\"," + pedido + "}", "X-Ellator-Chave", CHAVE).statusCode();
    }

    @Test
    void pedraViraDiamanteNaChunkDoJogadorPassandoPelosEstados() throws Exception {
        comAna();
        Map<String, Object> r = post("/ellator/v1/acao", "{\"tipo\":\"trocar_chunk\",\"bloco\":\"diamond_block\",\"filtros\":[\"stone\"]}");
        // The reply comes before any work is done, with the action still queued.
        assertEquals("na_fila", r.get("estado"));
        Set<Object> vistos = new HashSet<>();
        Map<String, Object> a = acaoFeita(r.get("id"), vistos);
        assertEquals(List.of("feita", 31488L, List.of(0L, 0L), "Ana"), List.of(a.get("estado"), a.get("trocados"), a.get("chunk"), a.get("jogador")));
        // vistos collects the states seen while polling; finding rodando among them shows the
        // action was caught partway through.
        assertTrue(vistos.contains("rodando"), vistos.toString());
        // Block 3 10 5 lies in chunk 0, 0 and now drops a diamond block.
        assertEquals("quebrou; itens: minecraft:diamond_block 1", console("quebrar Ana 3 10 5"));
    }

    @Test
    void filtroVazioParaArGuardaOBedrockSalvoPedido() throws Exception {
        // With no filtros, block 40 40 is in chunk 2, 2. The second call runs on the chunk the
        // first call already emptied, and with apagar_bedrock it counts 256, one 16 by 16 layer.
        assertEquals(127L * 256, trocar("\"bloco\":\"air\",\"x\":40,\"z\":40").get("trocados"));
        assertEquals(256L, trocar("\"bloco\":\"air\",\"x\":40,\"z\":40,\"apagar_bedrock\":true").get("trocados"));
    }

    @Test
    void etiquetaLevaSoOsTroncos() throws Exception {
        ServerLevel mundo = Main.servidor.overworld();
        // The blocks are set through submit and get, so the change happens on the server thread
        // and is finished before the request is sent.
        Main.servidor.submit(() -> {
            mundo.setBlock(new BlockPos(72, 70, 72), Blocks.OAK_LOG.defaultBlockState(), 3);
            mundo.setBlock(new BlockPos(73, 80, 75), Blocks.BIRCH_LOG.defaultBlockState(), 3);
            return mundo.setBlock(new BlockPos(74, 70, 72), Blocks.OAK_LEAVES.defaultBlockState(), 3);
        }).get();
        // The #logs tag matches the oak and birch logs, both in chunk 4, 4, giving 2; the oak
        // leaves in the same chunk stay.
        assertEquals(2L, trocar("\"bloco\":\"gold_block\",\"filtros\":[\"#logs\"],\"x\":72,\"z\":72").get("trocados"));
        assertTrue(Main.servidor.submit(() -> mundo.getBlockState(new BlockPos(74, 70, 72)).is(Blocks.OAK_LEAVES)).get());
    }

    @Test
    void alturaLimitadaPorYDeEYAte() throws Exception {
        // y_de 0 and y_ate 9 include both ends: 10 layers of 256 blocks in chunk -3, -3 give 2560.
        assertEquals(2560L, trocar("\"bloco\":\"gold_block\",\"filtros\":[\"stone\"],\"x\":-40,\"z\":-40,\"y_de\":0,\"y_ate\":9").get("trocados"));
    }

    @Test
    void pedidosRuinsDao400() throws Exception {
        // An unknown block, an unknown dimension, a far-off chunk and a y_de above y_ate are each
        // refused with 400.
        assertEquals(400, status("\"bloco\":\"bloco_nenhum\",\"x\":0,\"z\":0"));
        assertEquals(400, status("\"bloco\":\"stone\",\"x\":0,\"z\":0,\"dimensao\":\"minecraft:lua\""));
        assertEquals(400, status("\"bloco\":\"stone\",\"x\":1000,\"z\":0"));
        assertEquals(400, status("\"bloco\":\"stone\",\"x\":0,\"z\":0,\"y_de\":10,\"y_ate\":5"));
    }
}
