/*
 * Checks what UpdateService does with a single release before and after it stages a download. Each
 * test writes an installed jar into plugins and a config that points the repository at a local
 * folder, then starts a StandinRun. The update helper builds a Release from its arguments and a
 * PluginState marked UPDATE_AVAILABLE, passes them to updateOne, and waits while the service
 * reports it is installing. Each refused release must leave the downloads folder empty and any
 * copy already staged in plugins/update in place. Only a fully matching release replaces that
 * staged copy, and a renamed product is expected to go straight into plugins.
 */
package net.lorletix.control.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.lorletix.control.StandinRun;
import net.lorletix.control.suite.PluginState;
import net.lorletix.control.suite.Status;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What UpdateService checks before it stages a download, and where it puts a renamed product. */
class UpdateServiceTest {

    /** Runs the update of the product with the release given and returns its item once over. */
    private static UpdateSession.Item update(StandinRun run, String id, String file, long size, String sha256,
                                             String version, List<String> minecraft, String control) throws Exception {
        // The snapshot is looked up by the id string as given, so the test must pass the key the
        // snapshot uses for the installed jar.
        PluginState s = run.core().updates().snapshot().get(id);
        Release release = new Release(s.id(), Version.of(version), file, size, sha256, null, List.of(), minecraft, false, control);
        // The entry, installed name, installed version and jar come from the snapshot, but the
        // status and release are set here. This way updateOne gets a pending update without any
        // repository check having produced one.
        PluginState state = new PluginState(s.entry(), Status.UPDATE_AVAILABLE, true, true, false, s.installedName(),
                s.installedVersion(), null, s.jar(), null, release);
        UpdateSession session = run.core().updates().updateOne(state, null, null);
        // Polls at most 100 times with 20 ms sleeps, about 2 s. If the service is still installing
        // after that, the item is read anyway, so a slow install shows up as a wrong phase or key.
        for (int i = 0; i < 100 && run.core().updates().installing(); i++) Thread.sleep(20);
        // updateOne was given one product, so the test reads only the first item.
        return session.items().get(0);
    }

    /**
     * Offers a jar with the plugin name and version given for shadowlobby. The size is the jar's
     * own length, no hash is given, and the release says 1.1.0, so what varies is only what the
     * jar's plugin.yml declares.
     */
    private static String refused(StandinRun run, Path repo, String name, String version) throws Exception {
        byte[] jar = SuiteJars.jar(repo.resolve("next.jar"), name, version);
        return update(run, "shadowlobby", "next.jar", jar.length, null, "1.1.0", List.of(), null).messageKey();
    }

    @Test
    void onlyAVerifiedJarOfTheProductIsStaged(@TempDir Path root) throws Exception {
        Path repo = root.resolve("repo");
        SuiteJars.jar(root.resolve("plugins/ShadowLobby-1.0.0.jar"), "ShadowLobby", "1.0.0");
        StandinRun.write(root, "plugins/ShadowControl/config.yml",
                "repository:\n  mode: LOCAL\n  folder: " + repo + "\ncheck:\n  on-start: false\n");
        try (StandinRun run = StandinRun.start(root)) {
            // An older staged copy; written after the start, since the server installs what waits there when it starts.
            SuiteJars.jar(root.resolve("plugins/update/old-lobby.jar"), "ShadowLobby", "1.0.5");
            byte[] good = SuiteJars.jar(repo.resolve("ShadowLobby-1.1.0.jar"), "ShadowLobby", "1.1.0");
            String sha = SuiteJars.sha256(good);
            String file = "ShadowLobby-1.1.0.jar";
            // The hash is right but the size is one byte too many.
            assertEquals("update.item.wrong-size", update(run, "shadowlobby", file, good.length + 1, sha, "1.1.0", List.of(), null).messageKey());
            assertEquals("update.item.wrong-minecraft", update(run, "shadowlobby", file, 0, null, "1.1.0", List.of("1.8"), null).messageKey());
            assertEquals("update.item.needs-control", update(run, "shadowlobby", file, 0, null, "1.1.0", List.of(), "99.0").messageKey());
            // The wrong-plugin key is expected here, while the renamed-product test below accepts
            // a different name for ShadowBasics.
            assertEquals("update.item.wrong-plugin", refused(run, repo, "ShadowGames", "1.1.0"));
            // 0.9.0 is below the installed 1.0.0, even though the release itself claims 1.1.0.
            assertEquals("update.item.older", refused(run, repo, "ShadowLobby", "0.9.0"));
            // "soon" is an unknown Version, as VersionTest shows.
            assertEquals("update.item.no-version", refused(run, repo, "ShadowLobby", "soon"));
            // "not a jar" is 9 bytes, so the size 9 passed next matches and only the content can
            // fail.
            Files.writeString(repo.resolve("next.jar"), "not a jar");
            assertEquals("update.item.not-a-plugin", update(run, "shadowlobby", "next.jar", 9, null, "1.1.0", List.of(), null).messageKey());
            // No refused download may remain in the downloads folder.
            try (var left = Files.list(run.core().downloadsFolder())) {
                assertEquals(0, left.count());
            }
            assertTrue(Files.exists(root.resolve("plugins/update/old-lobby.jar")));

            // This call uses the exact size, an upper-case hash, Minecraft 1.21 and control 1.0,
            // and is expected to reach DONE.
            UpdateSession.Item done = update(run, "shadowlobby", file, good.length, sha.toUpperCase(), "1.1.0", List.of("1.21"), "1.0");
            assertEquals(UpdateSession.Phase.DONE, done.phase(), done.message());
            assertTrue(Files.exists(root.resolve("plugins/update/" + file)));
            // Staging the new jar removes the older staged copy of the same product.
            assertFalse(Files.exists(root.resolve("plugins/update/old-lobby.jar")));
        }
    }

    @Test
    void aRenamedProductGoesIntoPluginsAndItsOldJarIsSetAside(@TempDir Path root) throws Exception {
        Path repo = root.resolve("repo");
        SuiteJars.jar(root.resolve("plugins/ShadowBasics-1.0.0.jar"), "ShadowBasics", "1.0.0");
        StandinRun.write(root, "plugins/ShadowControl/config.yml",
                "repository:\n  mode: LOCAL\n  folder: " + repo + "\ncheck:\n  on-start: false\n");
        try (StandinRun run = StandinRun.start(root)) {
            byte[] jar = SuiteJars.jar(repo.resolve("e.jar"), "ShadowEssentials", "1.1.0");
            UpdateSession.Item item = update(run, "ShadowBasics", "e.jar", jar.length, null, "1.1.0", List.of(), null);
            assertEquals("update.item.set-aside", item.messageKey(), item.message());
            // The new jar is written into plugins under its declared name and version, not the
            // file name e.jar or the update folder.
            assertTrue(Files.exists(root.resolve("plugins/ShadowEssentials-1.1.0.jar")));
            // The old jar stays on disk with .disabled appended instead of being deleted.
            assertTrue(Files.exists(root.resolve("plugins/ShadowBasics-1.0.0.jar.disabled")));
            assertFalse(Files.exists(root.resolve("plugins/ShadowBasics-1.0.0.jar")));
        }
    }
}
