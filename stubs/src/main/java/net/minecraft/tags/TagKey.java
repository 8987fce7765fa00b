// Stand-in for Minecraft (no registry here serves it): a named group of registry entries (#minecraft:logs).
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public record TagKey<T>(ResourceKey<? extends Registry<T>> registro, Identifier location) {
    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registro, Identifier id) {
        return new TagKey<>(registro, id);
    }
}
