// Stand-in for the Paper API: only the members this plug-in calls.
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventOwner;
import io.papermc.paper.plugin.lifecycle.event.handler.configuration.LifecycleEventHandlerConfiguration;
import io.papermc.paper.plugin.lifecycle.event.handler.configuration.PrioritizedLifecycleEventHandlerConfiguration;

/**
 * Paper's type also gives its name and builds handler configurations; this one only carries type
 * parameters.
 */
public interface LifecycleEventType<O extends LifecycleEventOwner, E extends LifecycleEvent,
        C extends LifecycleEventHandlerConfiguration<O>> {
    interface Prioritizable<O extends LifecycleEventOwner, E extends LifecycleEvent>
            extends LifecycleEventType<O, E, PrioritizedLifecycleEventHandlerConfiguration<O>> {
    }
}
