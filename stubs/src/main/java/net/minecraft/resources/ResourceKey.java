// Stand-in for Minecraft (no registry here serves it): the key of an entry (a level, a registry) in a registry.
package net.minecraft.resources;

public record ResourceKey<T>(Identifier registro, Identifier identifier) {
}
