/*
 * Tests Catalog, the list of suite products. It merges the admin's catalog.yml over the jar's
 * bundled entries, then adds products reported by discover. The test checks entry order, the
 * fields the admin's file overrides, display and description lookup by locale and the icon
 * fallback. It also checks that a later load rebuilds the list.
 */
package net.lorletix.control.suite;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.Logger;

import net.lorletix.control.core.config.ConfigFile;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CatalogTest {

    private static YamlConfiguration yaml(String text) throws Exception {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.loadFromString(text);
        return yaml;
    }

    private static List<String> ids(Catalog catalog) {
        return catalog.entries().stream().map(Catalog.Entry::id).toList();
    }

    @Test
    void mergesTheAdminsFileOverTheJarsThenAddsTheManifestsProducts(@TempDir Path dir) throws Exception {
        // The admin's file gives shadowlobby a new display and an unknown icon, and adds MyTool in
        // mixed case.
        Path file = Files.writeString(dir.resolve("catalog.yml"), """
                plugins:
                  shadowlobby: {display: Lobby Plus, icon: NOT_AN_ITEM}
                  MyTool: {tier: premium}
                """);
        YamlConfiguration bundled = yaml("""
                plugins:
                  shadowcontrol: {name: ShadowControl, icon: COMPARATOR}
                  shadowlobby: {name: ShadowLobby, display: ShadowLobby, display-it: Lobby IT, icon: COMPASS, description: [The lobby.]}
                """);
        Catalog catalog = new Catalog(Logger.getAnonymousLogger());
        catalog.load(new ConfigFile("catalog.yml", file.toFile()), bundled);

        // The admin's entries come first in file order with lower-cased ids, followed by the
        // entries found only in the bundled copy.
        assertEquals(List.of("shadowlobby", "mytool", "shadowcontrol"), ids(catalog));
        Catalog.Entry lobby = catalog.entries().get(0);
        // The admin's entry sets no name, so pluginName comes from the bundled entry.
        assertEquals("ShadowLobby", lobby.pluginName());
        assertEquals("Lobby Plus", lobby.display(null));
        // it_IT picks display-it, and de_DE, with no localized description, falls back to
        // description.
        assertEquals("Lobby IT", lobby.display("it_IT"));
        assertEquals(List.of("The lobby."), lobby.description("de_DE"));
        // NOT_AN_ITEM is no Material, so the icon falls back to PAPER.
        assertEquals(Material.PAPER, lobby.icon());
        assertEquals(Tier.PREMIUM, catalog.entries().get(1).tier());
        assertEquals(Material.COMPARATOR, catalog.entries().get(2).icon());

        catalog.discover("shadowlobby", "ShadowLobby", "From the manifest", Tier.PREMIUM, "TNT", List.of());
        catalog.discover("ShadowNew", "ShadowNew", "New", Tier.FREE, "TNT", List.of("Fresh."));
        catalog.discoverInstalled("ShadowNew");
        assertEquals(List.of("shadowlobby", "mytool", "shadowcontrol", "shadownew"), ids(catalog));
        assertEquals("Lobby Plus", catalog.entries().get(0).display(null));
        // The new entry's order is 3, equal to its index after the three loaded entries.
        assertEquals(3, catalog.entries().get(3).order());
        // The icon text "TNT" is read as Material.TNT.
        assertEquals(Material.TNT, catalog.entries().get(3).icon());

        // A reload keeps what was discovered; once the file lists the product it is there only once.
        catalog.load(null, yaml("plugins:\n  shadownew: {name: ShadowNew, display: From the file}\n"));
        assertEquals(List.of("shadownew"), ids(catalog));
        assertEquals("From the file", catalog.entries().get(0).display(null));
    }
}
