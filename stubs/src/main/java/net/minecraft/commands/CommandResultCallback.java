// Stand-in for Minecraft (no registry here serves it): told how each command ended.
package net.minecraft.commands;

public interface CommandResultCallback {
    void onResult(boolean sucesso, int resultado);
}
