// Stand-in for Minecraft (no registry here serves it): a kind of entity, known by its registry id.
package net.minecraft.world.entity;

public final class EntityType {
}
