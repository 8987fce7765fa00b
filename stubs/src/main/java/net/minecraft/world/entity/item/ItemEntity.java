// Stand-in for Minecraft (no registry here serves it): an item stack lying in the world.
package net.minecraft.world.entity.item;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

public class ItemEntity extends Entity {
    private ItemStack item;
    private int atrasoPegar;

    public ItemEntity(ServerLevel nivel, double x, double y, double z, ItemStack item) {
        super(nivel, x, y, z);
        this.item = item;
    }

    public ItemStack getItem() {
        return item;
    }

    public void setItem(ItemStack item) {
        this.item = item;
    }

    /** Meio segundo antes que alguem possa pegar o item. */
    public void setDefaultPickUpDelay() {
        atrasoPegar = 10;
    }
}
