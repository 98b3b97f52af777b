// Stand-in for the Paper API: part of the stand-in server, never packed into the plug-in.
package standin;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;
import java.util.ArrayList;
import java.util.List;
import org.bukkit.plugin.Plugin;

/** A plug-in's lifecycle handlers, kept until the server fires their event. */
public final class Lifecycle implements LifecycleEventManager<Plugin> {
    private record Handler(LifecycleEventType<?, ?, ?> type, LifecycleEventHandler<?> handler) { }

    private final List<Handler> handlers = new ArrayList<>();

    @Override
    public <E extends LifecycleEvent> void registerEventHandler(LifecycleEventType<? super Plugin, ? extends E, ?> eventType,
            LifecycleEventHandler<? super E> eventHandler) {
        handlers.add(new Handler(eventType, eventHandler));
    }

    @SuppressWarnings("unchecked")
    public <E extends LifecycleEvent> void fire(LifecycleEventType<?, E, ?> type, E event) {
        for (Handler h : List.copyOf(handlers)) {
            if (h.type() == type) ((LifecycleEventHandler<E>) h.handler()).run(event);
        }
    }
}
