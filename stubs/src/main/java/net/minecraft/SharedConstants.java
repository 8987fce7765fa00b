// Stand-in for Minecraft (no registry here serves it): the game's version.
package net.minecraft;

public final class SharedConstants {
    public record WorldVersion(String name) {}

    private static final WorldVersion VERSAO = new WorldVersion("26.3");

    private SharedConstants() {
    }

    public static WorldVersion getCurrentVersion() {
        return VERSAO;
    }
}
