// Stand-in for the Paper API: only the members this plug-in calls.
package org.bukkit;

import java.util.Arrays;
import java.util.Iterator;
import org.jetbrains.annotations.Nullable;

public interface Registry<T extends Keyed> extends Iterable<T> {
    Registry<Sound> SOUNDS = new Registry<>() {
        @Override public @Nullable Sound get(NamespacedKey key) {
            for (Sound sound : Sound.values()) if (sound.getKey().equals(key)) return sound;
            return null;
        }
        @Override public Iterator<Sound> iterator() { return Arrays.asList(Sound.values()).iterator(); }
    };

    @Nullable T get(NamespacedKey key);
}
