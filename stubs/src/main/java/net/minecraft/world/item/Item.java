// Stand-in for Minecraft (no registry here serves it): an item, known by its registry id.
package net.minecraft.world.item;

public class Item {
    final int pilhaMaxima;

    public Item(int pilhaMaxima) {
        this.pilhaMaxima = pilhaMaxima;
    }
}
