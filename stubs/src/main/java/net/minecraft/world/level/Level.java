// Stand-in for Minecraft (no registry here serves it): a dimension of the world.
package net.minecraft.world.level;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public abstract class Level {
    private static final Identifier DIMENSAO = Identifier.withDefaultNamespace("dimension");
    public static final ResourceKey<Level> OVERWORLD = new ResourceKey<>(DIMENSAO, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = new ResourceKey<>(DIMENSAO, Identifier.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = new ResourceKey<>(DIMENSAO, Identifier.withDefaultNamespace("the_end"));

    private final ResourceKey<Level> chave;

    protected Level(ResourceKey<Level> chave) {
        this.chave = chave;
    }

    public ResourceKey<Level> dimension() {
        return chave;
    }
}
