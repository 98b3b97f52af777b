// Stand-in for the Paper API: only the members this plug-in calls.
package io.papermc.paper.plugin.lifecycle.event;

import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;

/** Paper builds a handler configuration first; the stand-in takes the handler straight away. */
public interface LifecycleEventManager<O extends LifecycleEventOwner> {
    <E extends LifecycleEvent> void registerEventHandler(LifecycleEventType<? super O, ? extends E, ?> eventType,
            LifecycleEventHandler<? super E> eventHandler);
}
