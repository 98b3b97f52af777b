// Stand-in for the Paper API: only the members this plug-in calls.
package io.papermc.paper.plugin.lifecycle.event.handler.configuration;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEventOwner;

public interface PrioritizedLifecycleEventHandlerConfiguration<O extends LifecycleEventOwner>
        extends LifecycleEventHandlerConfiguration<O> {
}
