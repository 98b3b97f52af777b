/*
 * Tests Manifest.parse, which reads the repository's suite JSON into products and releases. It
 * reads plugins both as an object keyed by id and as an array of entries carrying an id.
 * LocalRepository.parse must refuse bad or oversized bodies with the bad-manifest key.
 */
package net.lorletix.control.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import net.lorletix.control.suite.Tier;

import org.junit.jupiter.api.Test;

class ManifestTest {

    @Test
    void readsProductsAndTheirReleasesInEveryLayout() {
        // The object layout covers a nested latest block, a release with no file, an unreadable
        // version, flat fields and an empty entry.
        Manifest map = Manifest.parse("""
                {"notice": "Hi", "plugins": {
                  "Shadow-Lobby": {"name": "ShadowLobby", "tier": "premium", "latest": {"version": "v1.1.0",
                     "file": " L.jar ", "size": 12, "sha256": "ab", "changelog": ["a"], "changelog-it_IT": ["b"]}},
                  "NoFile": {"display": "Only Shown", "latest": {"version": "1.0"}},
                  "Soon": {"latest": {"version": "soon", "file": "s.jar"}},
                  "Flat": {"version": "2.0", "url": "https://x/f.jar", "file": "ignored.jar"},
                  "Empty": {}
                }}""");
        assertEquals("Hi", map.notice());
        // Ids are the keys lower-cased with the hyphen dropped. Empty gives no product at all.
        assertEquals(List.of("shadowlobby", "nofile", "soon", "flat"), map.products().stream().map(Manifest.Product::id).toList());
        // NoFile, which has no file, and Soon, whose version is "soon", are products without a
        // release.
        assertEquals(Set.of("shadowlobby", "flat"), map.releases().keySet());
        Manifest.Product lobby = map.products().get(0);
        assertEquals(Tier.PREMIUM, lobby.tier());
        assertEquals("ShadowLobby", lobby.pluginName());
        // NoFile sets no name, so pluginName falls back to display.
        assertEquals("Only Shown", map.products().get(1).pluginName());
        Release release = map.releases().get("shadowlobby");
        // The leading "v" of "v1.1.0" is dropped.
        assertEquals(Version.of("1.1.0"), release.version());
        // Spaces around the file name are trimmed.
        assertEquals("L.jar", release.source());
        assertEquals(12, release.size());
        // A sha256 of "ab" does not count as a checksum.
        assertFalse(release.hasChecksum());
        assertEquals(List.of("b"), release.changelog("it_IT"));
        // A locale with no changelog of its own gets the plain changelog.
        assertEquals(List.of("a"), release.changelog("de_DE"));
        // In the flat layout, url is taken over file.
        assertEquals("https://x/f.jar", map.releases().get("flat").source());

        Manifest array = Manifest.parse("{\"plugins\": [{\"id\": \"ShadowGames\", \"version\": \"1.0\", \"file\": \"g.jar\"},"
                + " {\"version\": \"1.0\", \"file\": \"noid.jar\"}]}");
        // The entry with no id gives neither a product nor a release.
        assertEquals(Set.of("shadowgames"), array.releases().keySet());
        assertEquals(1, array.products().size());
    }

    @Test
    void aBrokenOrOversizedManifestIsRefusedAsBad() {
        assertThrows(IllegalArgumentException.class, () -> Manifest.parse("{\"plugins\": {"));
        // With a limit of 100 bytes, the body of 101 x's is refused as well as the two broken
        // ones.
        for (String body : new String[] {"{\"plugins\": {", "{} trailing", "x".repeat(101)}) {
            RepositoryFailure failure = assertThrows(RepositoryFailure.class,
                    () -> LocalRepository.parse(body.getBytes(StandardCharsets.UTF_8), 100));
            assertEquals("update.reason.bad-manifest", failure.key(), body);
        }
    }
}
