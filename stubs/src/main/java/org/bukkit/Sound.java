// Stand-in for the Paper API: only the members this plug-in calls.
package org.bukkit;

/** An enum, as before Paper 1.21.3, so valueOf finds a sound by name. */
public enum Sound {
    BLOCK_NOTE_BLOCK_BASS,
    BLOCK_NOTE_BLOCK_PLING,
    ENTITY_EXPERIENCE_ORB_PICKUP,
    UI_BUTTON_CLICK
}
