// Stand-in for Fabric API (no registry here serves it): listeners of one event and the invoker that calls them.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public final class Event<T> {
    private final List<T> ouvintes = new CopyOnWriteArrayList<>();
    private final T invocador;

    public Event(Function<List<T>, T> juntar) {
        invocador = juntar.apply(ouvintes);
    }

    public void register(T ouvinte) {
        ouvintes.add(ouvinte);
    }

    public T invoker() {
        return invocador;
    }
}
