// Stand-in for the Paper API: only the members this plug-in calls.
package org.bukkit;

/** An enum, as before Paper 1.21.3; the by-name lookups of both shapes work (valueOf, Registry.SOUNDS). */
public enum Sound implements Keyed {
    BLOCK_NOTE_BLOCK_BASS("block.note_block.bass"),
    BLOCK_NOTE_BLOCK_BELL("block.note_block.bell"),
    BLOCK_NOTE_BLOCK_CHIME("block.note_block.chime"),
    BLOCK_NOTE_BLOCK_HARP("block.note_block.harp"),
    BLOCK_NOTE_BLOCK_HAT("block.note_block.hat"),
    BLOCK_NOTE_BLOCK_PLING("block.note_block.pling"),
    ENTITY_EXPERIENCE_ORB_PICKUP("entity.experience_orb.pickup"),
    ENTITY_PLAYER_LEVELUP("entity.player.levelup"),
    ENTITY_VILLAGER_NO("entity.villager.no"),
    UI_BUTTON_CLICK("ui.button.click");

    private final NamespacedKey key;

    Sound(String key) { this.key = NamespacedKey.minecraft(key); }

    @Override public NamespacedKey getKey() { return key; }
}
