// Stand-in for the host (Minecraft's dedicated server with Fabric Loader): reads fabric.mod.json from the
// classpath, creates the "main" entrypoint and calls onInitialize, starts the stand-in server, then reads
// player actions from standard input, one a line, each run on the game thread.
package net.minecraft.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class Main {
    public static volatile MinecraftServer servidor;

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        iniciar();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String linha;
        while ((linha = in.readLine()) != null && !linha.strip().equals("parar")) {
            if (linha.isBlank()) continue;
            try {
                System.out.println(acao(linha));
            } catch (Exception e) {
                System.out.println("nao entendi: " + linha.strip());
            }
        }
        servidor.parar();
        System.exit(0);
    }

    /** Carrega os mods e abre o mundo. */
    public static void iniciar() throws Exception {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        for (URL u : Collections.list(cl.getResources("fabric.mod.json"))) {
            JsonObject mod;
            try (InputStream in = u.openStream()) {
                mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            }
            FabricLoader.getInstance().adicionarMod(mod.get("id").getAsString(), mod.get("version").getAsString());
            JsonObject pontos = mod.getAsJsonObject("entrypoints");
            if (pontos == null || !pontos.has("main")) continue;
            for (var e : pontos.getAsJsonArray("main")) {
                Class<?> c = Class.forName(e.getAsString(), true, cl);
                ((ModInitializer) c.getDeclaredConstructor().newInstance()).onInitialize();
            }
        }
        abrirMundo();
    }

    /** Um servidor novo; volta quando SERVER_STARTED ja rodou. */
    public static void abrirMundo() throws Exception {
        servidor = new MinecraftServer();
        servidor.iniciar();
        servidor.submit(() -> null).get();
    }

    /** Uma acao do console, rodada no thread do jogo; devolve o que ela imprime. */
    public static String acao(String linha) throws Exception {
        String[] p = linha.strip().split("\\s+");
        MinecraftServer s = servidor;
        return s.submit(() -> {
            if (p.length < 2) return "acoes: entrar, sair, morrer, renascer, dimensao, quebrar <nick> ..., parar";
            ServerPlayer j = s.getPlayerList().getPlayerByName(p[1]);
            if (p[0].equals("entrar")) {
                if (j != null) return p[1] + " ja esta no mundo";
                j = new ServerPlayer(s.overworld(), p[1]);
                s.getPlayerList().adicionar(j);
                s.overworld().addFreshEntity(j);
                ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(new ServerGamePacketListenerImpl(j), null, s);
                return p[1] + " entrou";
            }
            if (j == null) return p[1] + " nao esta no mundo";
            switch (p[0]) {
                case "sair" -> {
                    ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(new ServerGamePacketListenerImpl(j), s);
                    s.getPlayerList().remover(j);
                    j.discard();
                    return p[1] + " saiu";
                }
                case "morrer" -> {
                    j.setHealth(0);
                    ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(j, new DamageSource("generic"));
                    return p[1] + " died";
                }
                case "renascer" -> {
                    j.setHealth(j.getMaxHealth());
                    j.mover(s.overworld(), 0.5, 64, 0.5);
                    ServerPlayerEvents.AFTER_RESPAWN.invoker().afterRespawn(j, j, false);
                    return p[1] + " renasceu";
                }
                case "dimensao" -> {
                    for (ServerLevel para : s.getAllLevels()) {
                        if (p.length < 3 || !para.dimension().identifier().toString().equals(p[2])) continue;
                        ServerLevel de = j.level();
                        j.mover(para, j.getX(), j.getY(), j.getZ());
                        ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.invoker().afterChangeLevel(j, de, para);
                        return p[1] + " foi para " + p[2];
                    }
                    return "dimensao desconhecida";
                }
                case "quebrar" -> {
                    return quebrar(j, new BlockPos(Integer.parseInt(p[2]), Integer.parseInt(p[3]), Integer.parseInt(p[4])));
                }
                default -> {
                    return "acao desconhecida: " + p[0];
                }
            }
        }).get();
    }

    /** O jogador quebra o bloco: BEFORE decide; se quebrou, o item do bloco cai no centro dele. */
    private static String quebrar(ServerPlayer j, BlockPos pos) {
        ServerLevel nivel = j.level();
        BlockState estado = nivel.getBlockState(pos);
        boolean quebrou = PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(nivel, j, pos, estado, null);
        if (quebrou) {
            nivel.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            if (estado.getBlock().asItem() != null)
                nivel.addFreshEntity(new ItemEntity(nivel, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                        new ItemStack(estado.getBlock().asItem())));
        }
        List<String> itens = new ArrayList<>();
        for (Entity e : nivel.getAllEntities())
            if (e instanceof ItemEntity ie && e.getBlockX() == pos.getX() && e.getBlockY() == pos.getY()
                    && e.getBlockZ() == pos.getZ())
                itens.add(BuiltInRegistries.ITEM.getKey(ie.getItem().getItem()) + " " + ie.getItem().getCount());
        return (quebrou ? "quebrou" : "nao quebrou") + "; itens: " + String.join(", ", itens);
    }
}
