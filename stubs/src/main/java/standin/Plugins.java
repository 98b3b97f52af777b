// Stand-in for the Paper API: part of the stand-in server, never packed into the plug-in.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.messaging.Messenger;
import org.jetbrains.annotations.Nullable;

/** The plugin list, the event bus, the services manager and the plugin-message channels. */
final class Plugins implements PluginManager, ServicesManager, Messenger {
    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> type, EventPriority priority,
            boolean ignoreCancelled) { }

    private final StandinServer server;
    final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final List<RegisteredServiceProvider<?>> services = new CopyOnWriteArrayList<>();
    private final Map<Plugin, Set<String>> channels = new ConcurrentHashMap<>();

    Plugins(StandinServer server) { this.server = server; }

    // ------------------------------------------------------------ plugins

    /** Case-insensitive, as Paper's plugin manager. */
    @Override
    public @Nullable Plugin getPlugin(String name) {
        for (Plugin p : plugins) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    @Override public Plugin[] getPlugins() { return plugins.toArray(new Plugin[0]); }
    @Override public boolean isPluginEnabled(String name) { return isPluginEnabled(getPlugin(name)); }
    public boolean isPluginEnabled(@Nullable Plugin plugin) { return plugin != null && plugins.contains(plugin) && plugin.isEnabled(); }

    /** Whatever a disabled plug-in left behind: listeners, services, channels. */
    void forget(Plugin plugin) {
        handlers.removeIf(h -> h.plugin() == plugin);
        unregisterAll(plugin);
        unregisterOutgoingPluginChannel(plugin);
    }

    // ------------------------------------------------------------ events

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            // This throws IllegalStateException. Bukkit throws IllegalPluginAccessException when a
            // disabled plug-in registers a listener.
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.isBridge() || method.isSynthetic()) continue;
            if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                plugin.getLogger().severe(plugin.getName() + " attempted to register an invalid EventHandler method signature \""
                        + method.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            method.setAccessible(true);
            handlers.add(new Handler(plugin, listener, method, method.getParameterTypes()[0], annotation.priority(),
                    annotation.ignoreCancelled()));
        }
    }

    /** Handlers run by priority, LOWEST first; within one priority, in the order they were registered. */
    @Override
    public void callEvent(Event event) {
        if (event.isAsynchronous() && server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered asynchronously.");
        }
        if (!event.isAsynchronous() && !server.isPrimaryThread() && !server.stopping()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        }
        List<Handler> ordered = new ArrayList<>(handlers);
        // Handlers are sorted again on every call rather than baked per event into a HandlerList
        // as in Bukkit. The resulting order is the same: by priority, then by registration.
        ordered.sort(Comparator.comparing(Handler::priority));
        for (Handler h : ordered) {
            if (!h.type().isInstance(event) || !h.plugin().isEnabled()) continue;
            if (h.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException e) {
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + h.plugin(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    // ------------------------------------------------------------ services

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // No ServiceRegisterEvent is fired here, unlike Bukkit's services manager. Likewise,
        // unregisterAll fires no ServiceUnregisterEvent.
        services.add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
    }

    @Override
    public void unregisterAll(Plugin plugin) {
        services.removeIf(r -> r.getPlugin() == plugin);
    }

    @Override
    public <T> @Nullable T load(Class<T> service) {
        RegisteredServiceProvider<T> registration = getRegistration(service);
        return registration == null ? null : registration.getProvider();
    }

    /** The provider with the highest priority; the first registered among equals. */
    @Override
    @SuppressWarnings("unchecked")
    public <T> @Nullable RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        RegisteredServiceProvider<?> best = null;
        for (RegisteredServiceProvider<?> r : services) {
            if (r.getService() == service && (best == null || r.getPriority().compareTo(best.getPriority()) > 0)) best = r;
        }
        return (RegisteredServiceProvider<T>) best;
    }

    // ------------------------------------------------------------ messaging

    @Override
    public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        // Any string is accepted as a channel. Bukkit's messenger rejects a malformed or overlong
        // channel name and the reserved channels such as register.
        channels.computeIfAbsent(plugin, p -> ConcurrentHashMap.newKeySet()).add(channel);
        server.print("[messenger] " + plugin.getName() + " may send on " + channel);
    }

    public void unregisterOutgoingPluginChannel(Plugin plugin) { channels.remove(plugin); }

    public boolean isOutgoingChannelRegistered(Plugin plugin, String channel) {
        Set<String> mine = channels.get(plugin);
        return mine != null && mine.contains(channel);
    }
}
