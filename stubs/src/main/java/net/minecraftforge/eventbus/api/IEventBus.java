// Stand-in for Forge's event bus: a map from event class to its listeners, in priority order.
package net.minecraftforge.eventbus.api;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public interface IEventBus {
    <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType,
                                       Consumer<T> consumer);

    /** Hands the event to the listeners of its class. */
    boolean post(Event event);

    static IEventBus create() {
        record Listener(EventPriority priority, Consumer<Event> consumer) {}
        Map<Class<?>, List<Listener>> listeners = new ConcurrentHashMap<>();
        return new IEventBus() {
            @Override
            @SuppressWarnings("unchecked")
            public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled,
                                                      Class<T> eventType, Consumer<T> consumer) {
                List<Listener> list = listeners.computeIfAbsent(eventType, k -> new CopyOnWriteArrayList<>());
                list.add(new Listener(priority, (Consumer<Event>) consumer));
                list.sort(Comparator.comparing(Listener::priority));
            }

            @Override
            public boolean post(Event event) {
                // Only listeners of the exact class run, and nothing is ever cancelled; Forge also
                // runs listeners registered for superclasses.
                listeners.getOrDefault(event.getClass(), List.of()).forEach(l -> l.consumer().accept(event));
                return false;
            }
        };
    }
}
