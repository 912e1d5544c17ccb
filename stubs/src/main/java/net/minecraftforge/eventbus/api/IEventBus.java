// Stand-in for Forge's event bus (not Forge's code): each listener gets the events its lambda or
// method reference accepts, in the order added.
package net.minecraftforge.eventbus.api;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class IEventBus {
    private final List<Consumer<Event>> listeners = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> listener) {
        listeners.add((Consumer<Event>) listener);
    }

    /** Hands the event to each listener of its type; returns whether it was canceled. */
    public boolean post(Event event) {
        for (Consumer<Event> l : List.copyOf(listeners)) {
            try {
                l.accept(event);
            } catch (ClassCastException e) {
                // A listener's erased lambda casts the event to the type it takes; a cast failing
                // there (its frame is hidden, so the top frame is this one) means the listener is
                // for another event type.
                String top = e.getStackTrace()[0].getClassName();
                if (!top.equals(IEventBus.class.getName()) && !top.contains("$$Lambda")) throw e;
            }
        }
        return event.isCanceled();
    }
}
