// Stand-in for Minecraft (no registry here serves it): a namespaced id such as minecraft:stone.
package net.minecraft.resources;

public record Identifier(String namespace, String path) {
    /** "stone" vira minecraft:stone; caracteres fora do permitido dao null. */
    public static Identifier tryParse(String texto) {
        int i = texto.indexOf(':');
        String ns = i < 0 ? "minecraft" : texto.substring(0, i);
        String p = texto.substring(i + 1);
        if (!ns.matches("[a-z0-9_.\\-]+") || !p.matches("[a-z0-9_.\\-/]+")) return null;
        return new Identifier(ns, p);
    }

    public static Identifier withDefaultNamespace(String path) {
        return new Identifier("minecraft", path);
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
