// Stand-in for Minecraft (no registry here serves it): game modes; players join in survival.
package net.minecraft.world.level;

public enum GameType {
    /**
     * Only survival exists here, whereas Minecraft also has creative, adventure and spectator.
     */
    SURVIVAL;

    public String getName() {
        return name().toLowerCase();
    }
}
