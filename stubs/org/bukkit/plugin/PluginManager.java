// Stand-in for the Bukkit API (not Bukkit itself): delivers each event to the @EventHandler
// methods of the registered listeners that take its type.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class PluginManager {
    private record Registration(Listener listener, Plugin plugin) {}

    private final List<Registration> registrations = new ArrayList<>();

    public void registerEvents(Listener listener, Plugin plugin) {
        registrations.add(new Registration(listener, plugin));
    }

    public void unregisterAll(Plugin plugin) {
        registrations.removeIf(registration -> registration.plugin() == plugin);
    }

    public void callEvent(Object event) {
        for (Registration registration : new ArrayList<>(registrations)) {
            for (Method method : registration.listener().getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(registration.listener(), event);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        // A failing handler stops delivery and throws here. Bukkit logs the error
                        // and goes on to the other handlers.
                        throw new IllegalStateException("Could not pass " + event.getClass().getSimpleName(), e);
                    }
                }
            }
        }
    }
}
