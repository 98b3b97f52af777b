// Stand-in for the Paper API: only the members this plug-in calls.
package org.bukkit.entity;

import java.util.Locale;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.plugin.messaging.PluginMessageRecipient;
import org.jetbrains.annotations.Nullable;

public interface Player extends HumanEntity, OfflinePlayer, PluginMessageRecipient {
    /** Paper: the client's locale. */
    Locale locale();
    boolean performCommand(String command);
    void playSound(Location location, Sound sound, float volume, float pitch);
    /** Paper. */
    void kick(@Nullable Component message);
}
