// Stand-in for Minecraft (no registry here serves it): a server with three flat levels and a game thread
// that ticks 20 times a second and runs the work handed to submit between ticks.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;

public class MinecraftServer implements CommandSource {
    private static final Logger LOG = LoggerFactory.getLogger("Minecraft");

    public interface WorldData { String getLevelName(); }

    private final Map<ResourceKey<Level>, ServerLevel> niveis = new LinkedHashMap<>();
    private final PlayerList jogadores = new PlayerList();
    private final Commands comandos = new Commands();
    /** As gamerules, pelo nome snake_case de hoje. */
    public final Map<String, String> regras = new LinkedHashMap<>(Map.of(
            "advance_time", "true", "keep_inventory", "false", "spawn_mobs", "true",
            "mob_griefing", "true", "fall_damage", "true", "random_tick_speed", "3"));
    private final LinkedBlockingQueue<Runnable> trabalho = new LinkedBlockingQueue<>();
    private final Thread linha = new Thread(this::rodar, "Server thread");
    private volatile boolean rodando = true;
    private volatile int tiques;
    private volatile long relogio;

    public MinecraftServer() {
        for (var k : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) niveis.put(k, new ServerLevel(this, k));
    }

    /** Parte do lancador: abre o mundo no thread do jogo. */
    public void iniciar() {
        linha.start();
    }

    /** Parte do lancador: SERVER_STOPPING no thread do jogo, e o laco acaba. */
    public void parar() throws InterruptedException {
        submit(() -> {
            ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
            rodando = false;
            return null;
        }).join();
        linha.join();
    }

    private void rodar() {
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
        long proximo = System.nanoTime();
        while (rodando) {
            try {
                ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(this);
                tiques++;
                if (regras.get("advance_time").equals("true")) relogio++;
                ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
                proximo += 50_000_000L;
                Runnable r;
                while (rodando && (r = trabalho.poll(Math.max(0, proximo - System.nanoTime()), TimeUnit.NANOSECONDS)) != null)
                    r.run();
            } catch (InterruptedException e) {
                rodando = false;
            } catch (Throwable t) {
                LOG.error("erro no tique " + tiques, t);
            }
        }
        Runnable r;
        while ((r = trabalho.poll()) != null) r.run();
    }

    /** No proprio thread do jogo roda na hora; senao, entre os tiques. */
    public <V> CompletableFuture<V> submit(Supplier<V> tarefa) {
        CompletableFuture<V> f = new CompletableFuture<>();
        Runnable r = () -> {
            try {
                f.complete(tarefa.get());
            } catch (Throwable t) {
                f.completeExceptionally(t);
            }
        };
        if (isSameThread()) r.run();
        else if (!rodando) f.completeExceptionally(new IllegalStateException("servidor parado"));
        else trabalho.add(r);
        return f;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == linha;
    }

    public int getTickCount() { return tiques; }
    public long relogio() { return relogio; }
    public PlayerList getPlayerList() { return jogadores; }
    public Commands getCommands() { return comandos; }
    public Iterable<ServerLevel> getAllLevels() { return niveis.values(); }
    public ServerLevel overworld() { return niveis.get(Level.OVERWORLD); }
    public WorldData getWorldData() { return () -> "world"; }

    /** O console: permissao 4, mensagens no log. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, null, 4);
    }

    @Override public void sendSystemMessage(Component mensagem) { LOG.info(mensagem.getString()); }
    @Override public boolean acceptsSuccess() { return true; }
    @Override public boolean acceptsFailure() { return true; }
    @Override public boolean shouldInformAdmins() { return true; }
}
