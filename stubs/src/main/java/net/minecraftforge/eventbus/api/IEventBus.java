// Stand-in for Forge's event bus (not Forge's code): each listener gets the events of the type its
// lambda or method reference accepts, in the order added.
package net.minecraftforge.eventbus.api;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.jodah.typetools.TypeResolver;

public class IEventBus {
    private record Listener(Class<?> type, Consumer<Event> consumer) {}

    private final List<Listener> listeners = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> listener) {
        Class<?> type = TypeResolver.resolveRawArgument(Consumer.class, listener.getClass());
        listeners.add(new Listener(type, (Consumer<Event>) listener));
    }

    /** Hands the event to each listener of its type; returns whether it was canceled. */
    public boolean post(Event event) {
        for (Listener l : List.copyOf(listeners)) {
            // Keeps calling listeners after the event is canceled; Forge by default skips
            // listeners not marked to receive canceled events.
            if (l.type().isInstance(event)) l.consumer().accept(event);
        }
        return event.isCanceled();
    }
}
