// Stand-in for the Paper API: only the members this plug-in calls.
package io.papermc.paper.command.brigadier;

import io.papermc.paper.plugin.lifecycle.event.registrar.Registrar;
import java.util.Collection;
import java.util.Set;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.Unmodifiable;

/** Only the BasicCommand registrations: the plug-in builds no Brigadier tree. */
public interface Commands extends Registrar {
    /** Returns the labels actually granted: taken aliases are left out. */
    @Unmodifiable Set<String> register(String label, @Nullable String description, Collection<String> aliases, BasicCommand basicCommand);
}
