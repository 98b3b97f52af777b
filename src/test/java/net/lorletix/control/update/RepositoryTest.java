package net.lorletix.control.update;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import standin.HttpStandins;

/** The repository failures that /sc check and /sc update report, each with its message key. */
class RepositoryTest {

    /**
     * Only the product id, the version 1.1.0 and the given file name are set.
     */
    private static Release release(String file) {
        return new Release("shadowlobby", Version.of("1.1.0"), file, 0, null, null, List.of(), List.of(), false, null);
    }

    /**
     * Runs the action, expects a RepositoryFailure and compares its message key.
     */
    private static void fails(String key, Executable action) {
        assertEquals(key, assertThrows(RepositoryFailure.class, action).key());
    }

    @Test
    void aLocalFolderRefusesWhatItDoesNotHold(@TempDir Path dir) throws Exception {
        fails("update.reason.no-folder", () -> new LocalRepository(dir.resolve("none"), 100).fetch());
        LocalRepository repo = new LocalRepository(dir.resolve("repo"), 100);
        Files.createDirectories(repo.folder());
        fails("update.reason.no-manifest", repo::fetch);
        // The jar exists, but "../outside.jar" leads out of the repository folder, so it is
        // refused as no-file.
        SuiteJars.jar(dir.resolve("outside.jar"), "ShadowLobby", "1.1.0");
        fails("update.reason.no-file", () -> repo.open(release("../outside.jar")));
        // The zip holding a 500-character entry is larger than the 100-byte limit given to the
        // constructor.
        SuiteJars.zip(repo.folder().resolve("big.jar"), "plugin.yml", "x".repeat(500));
        fails("update.item.too-large", () -> repo.open(release("big.jar")));
    }

    @Test
    void aWebRepositoryReportsStatusAndUnreachableServersAndResolvesFiles(@TempDir Path dir) throws Exception {
        // The test binds a free port and closes it again, so connecting to that port is refused.
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        fails("update.reason.unreachable", () -> web("http://127.0.0.1:" + closed + "/repo/suite.json").fetch());
        try (HttpStandins http = HttpStandins.start(0, dir)) {
            HttpRepository repo = web("http://127.0.0.1:" + http.port() + "/repo/suite.json");
            // No suite.json exists in the served folder, so fetch fails with http-status and the
            // code 404 as the second placeholder.
            RepositoryFailure missing = assertThrows(RepositoryFailure.class, repo::fetch);
            assertEquals("update.reason.http-status", missing.key());
            assertEquals("404", missing.placeholders()[1]);
            byte[] jar = SuiteJars.jar(dir.resolve("ShadowLobby-1.1.0.jar"), "ShadowLobby", "1.1.0");
            // The bytes read through the Source match the jar written to dir, and
            // try-with-resources closes the Source.
            try (Repository.Source source = repo.open(release("ShadowLobby-1.1.0.jar"))) {
                assertArrayEquals(jar, source.stream().readAllBytes());
            }
        }
    }

    private static HttpRepository web(String url) {
        // The supplier returns null, the Duration is two seconds and the last argument is 1024 ×
        // 1024 = 1,048,576.
        return new HttpRepository(url, () -> null, "server-1", "test", Duration.ofSeconds(2), 1024 * 1024);
    }
}
