// Stand-in for Minecraft (no registry here serves it): something that lives in a level at a position.
package net.minecraft.world.entity;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private ServerLevel nivel;
    private double x, y, z;
    private final Set<String> tags = new CopyOnWriteArraySet<>();

    protected Entity(ServerLevel nivel, double x, double y, double z) {
        this.nivel = nivel;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public ServerLevel level() { return nivel; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    /** As tags do comando /tag. */
    public Set<String> entityTags() {
        return tags;
    }

    public void discard() {
        nivel.remover(this);
    }

    /** Leva a entidade a outro ponto, talvez noutro nivel. */
    public void mover(ServerLevel para, double x, double y, double z) {
        nivel.remover(this);
        nivel = para;
        this.x = x;
        this.y = y;
        this.z = z;
        para.acolher(this);
    }
}
