// Stand-in for Velocity's API (not served by any registry here): calls each registered @Subscribe method
// whose parameter takes the event, in registration order, on the caller's thread.
package com.velocitypowered.api.event;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventManager {
    private final List<Object> listeners = new CopyOnWriteArrayList<>();

    public void register(Object plugin, Object listener) {
        listeners.add(listener);
    }

    public <E> CompletableFuture<E> fire(E event) {
        for (Object listener : listeners) {
            for (Method m : listener.getClass().getMethods()) {
                if (m.isAnnotationPresent(Subscribe.class) && m.getParameterCount() == 1
                        && m.getParameterTypes()[0].isInstance(event)) {
                    try {
                        m.invoke(listener, event);
                    } catch (ReflectiveOperationException e) {
                        new RuntimeException("Event handler " + m + " failed", e).printStackTrace();
                    }
                }
            }
        }
        return CompletableFuture.completedFuture(event);
    }
}
