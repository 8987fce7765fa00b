// Stand-in for Minecraft (no registry here serves it): a block entity that holds items (chest, barrel...);
// the stand-in world has none.
package net.minecraft.world;

public interface Container {
    boolean isEmpty();
}
