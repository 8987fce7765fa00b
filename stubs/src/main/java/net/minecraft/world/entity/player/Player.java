// Stand-in for Minecraft (no registry here serves it): a player, known by its nick.
package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodData;

public abstract class Player extends LivingEntity {
    public int experienceLevel;
    private final String nick;
    private final FoodData comida = new FoodData();

    protected Player(ServerLevel nivel, String nick, double x, double y, double z) {
        super(nivel, x, y, z);
        this.nick = nick;
    }

    @Override
    public Component getName() {
        return Component.literal(nick);
    }

    public FoodData getFoodData() {
        return comida;
    }
}
