// Stand-in for Minecraft (no registry here serves it): the stand-in world has no block entities.
package net.minecraft.world.level.block.entity;

public class BlockEntity {
}
