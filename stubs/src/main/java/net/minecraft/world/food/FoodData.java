// Stand-in for Minecraft (no registry here serves it): a player's hunger, always full here.
package net.minecraft.world.food;

public class FoodData {
    /**
     * Never changes here, whereas Minecraft hunger drains and refills.
     */
    private int foodLevel = 20;

    public int getFoodLevel() {
        return foodLevel;
    }
}
