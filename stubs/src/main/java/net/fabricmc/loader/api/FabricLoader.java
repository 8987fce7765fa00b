// Stand-in for Fabric Loader (no registry here serves it): the mods the launcher read and the game's folders.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public final class FabricLoader {
    public interface ModContainer { ModMetadata getMetadata(); }
    public interface ModMetadata { Version getVersion(); }
    public interface Version { String getFriendlyString(); }

    private static final FabricLoader INSTANCIA = new FabricLoader();
    private final Map<String, ModContainer> mods = new ConcurrentHashMap<>();

    public static FabricLoader getInstance() {
        return INSTANCIA;
    }

    /** Parte do lancador: um mod lido de fabric.mod.json. */
    public void adicionarMod(String id, String versao) {
        mods.put(id, () -> () -> () -> versao);
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    public Path getConfigDir() {
        return Path.of("").toAbsolutePath().resolve("config");
    }
}
