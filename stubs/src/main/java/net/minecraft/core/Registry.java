// Stand-in for Minecraft (no registry here serves it): ids to entries and back, in the order registered.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;

public class Registry<T> {
    private final Map<Identifier, T> porId = new LinkedHashMap<>();
    private final Map<T, Identifier> porEntrada = new IdentityHashMap<>();

    public <V extends T> V registrar(String nome, V entrada) {
        Identifier id = Identifier.withDefaultNamespace(nome);
        porId.put(id, entrada);
        porEntrada.put(entrada, id);
        return entrada;
    }

    public Set<Identifier> keySet() {
        return porId.keySet();
    }

    public Optional<T> getOptional(Identifier id) {
        return Optional.ofNullable(porId.get(id));
    }

    public Identifier getKey(T entrada) {
        return porEntrada.get(entrada);
    }
}
