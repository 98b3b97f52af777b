// Stand-in for the Paper API: only the members this plug-in calls.
package io.papermc.paper.plugin.lifecycle.event.handler.configuration;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEventOwner;

/** Only a type parameter here: the stand-in's manager takes handlers directly. */
public interface LifecycleEventHandlerConfiguration<O extends LifecycleEventOwner> {
}
