/*
 * Fabric initializer that reads ellator.json from the config directory and builds the Config,
 * JogoMinecraft and Ponte in that order, keeping them in static fields. It tries to open the
 * bridge, then registers handlers that forward server lifecycle, tick, connection, death, respawn,
 * dimension-change, block-break and entity-load events to jogo. If the bridge fails to open, the
 * failure is logged and the event handlers are still registered.
 */
package gg.ellator.mod;

import java.nio.file.Path;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.level.ServerPlayer;

/** Ponto de entrada do mod: carrega a config, abre a ponte e liga os eventos do Fabric ao JogoMinecraft. */
public class EllatorMod implements ModInitializer {
    /**
     * These are set in onInitialize and stay null until it has run.
     */
    public static Config config;
    public static JogoMinecraft jogo;
    public static Ponte ponte;

    @Override
    public void onInitialize() {
        // The version is "?" when no container with id "ellator" is found.
        String versao = FabricLoader.getInstance().getModContainer("ellator")
                .map(c -> c.getMetadata().getVersion().getFriendlyString()).orElse("?");

        Path arquivo = FabricLoader.getInstance().getConfigDir().resolve("ellator.json");
        config = Config.carregar(arquivo);
        jogo = new JogoMinecraft(config);
        ponte = new Ponte(config, jogo, versao);
        // jogo is built before ponte, and ponte needs jogo, so jogo only gets its bridge reference
        // once both objects exist.
        jogo.ponte = ponte;
        try {
            // If ligar throws, the error names the configured port and startup goes on, so the
            // game hooks below are registered even without a working bridge.
            ponte.ligar();
        } catch (Exception e) {
            EllatorLog.erro("NAO CONSEGUI ABRIR A PORTA " + config.porta
                    + " (outro programa ou o mod antigo do TikFinity ja esta usando?)", e);
        }

        // ciclo de vida e tique
        ServerLifecycleEvents.SERVER_STARTED.register(jogo::aoAbrirMundo);
        ServerLifecycleEvents.SERVER_STOPPING.register(jogo::aoFecharMundo);
        ServerTickEvents.START_SERVER_TICK.register(jogo::aoComecarTique);
        ServerTickEvents.END_SERVER_TICK.register(jogo::aoTerminarTique);

        // jogadores / vida / mundo
        ServerPlayConnectionEvents.JOIN.register((h, s, srv) -> jogo.entrou(h.getPlayer()));
        ServerPlayConnectionEvents.DISCONNECT.register((h, srv) -> jogo.saiu(h.getPlayer()));
        // Only player deaths reach jogo.morreu; the deaths of other living entities are ignored
        // here.
        ServerLivingEntityEvents.AFTER_DEATH.register((e, causa) -> {
            if (e instanceof ServerPlayer p) jogo.morreu(p, causa);
        });
        ServerPlayerEvents.AFTER_RESPAWN.register((antigo, novo, vivoAntigo) -> jogo.renasceu(novo, vivoAntigo));
        ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.register((p, de, para) -> jogo.trocouDimensao(p, de, para));

        // protecoes + drops
        PlayerBlockBreakEvents.BEFORE.register((nivel, jogador, pos, estado, be) -> {
            // Returning false cancels the break at a protected position. Otherwise the drops
            // handler is told about the break before it happens, and returning true lets it go
            // ahead.
            if (jogo.protecao.protegido(nivel, pos)) return false;
            jogo.drops.vaiQuebrar(nivel, jogador, pos, be);
            return true;
        });
        ServerEntityEvents.ENTITY_LOAD.register((entidade, nivel) -> jogo.drops.entidadeNasceu(entidade, nivel));

        EllatorLog.info("mod Ellator " + versao + " carregado");
    }
}
