// Stand-in for Minecraft (no registry here serves it): a chat text, plain only.
package net.minecraft.network.chat;

public interface Component {
    String getString();

    static Component literal(String texto) {
        return () -> texto;
    }
}
