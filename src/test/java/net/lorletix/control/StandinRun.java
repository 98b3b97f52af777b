package net.lorletix.control;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import standin.StandinServer;

/**
 * The plug-in on the stand-in server in a folder of the test's, joined as the server joins it:
 * the same console lines the README lists.
 */
public final class StandinRun implements AutoCloseable {

    public final Path root;
    public final StandinServer server;

    private StandinRun(Path root, StandinServer server) {
        this.root = root;
        this.server = server;
    }

    /** Starts the server in root; files written there before (config, jars) are what it finds. */
    public static StandinRun start(Path root) throws Exception {
        return new StandinRun(root, StandinServer.start(root, null, new PrintStream(OutputStream.nullOutputStream())));
    }

    /** Writes a file under the server folder, e.g. plugins/ShadowControl/automation.yml. */
    public static Path write(Path root, String path, String text) throws IOException {
        Path file = root.resolve(path);
        Files.createDirectories(file.getParent());
        return Files.writeString(file, text);
    }

    /** Runs one console line and gives what was printed while it ran. */
    public String run(String line) {
        int mark = server.output().length();
        server.line(line);
        return server.output().substring(mark);
    }

    /** True once the output holds the fragment, within the seconds given. */
    public boolean await(String fragment, int seconds) {
        return server.awaitOutput(fragment, Duration.ofSeconds(seconds));
    }

    public ControlCore core() {
        return ((ShadowControlPlugin) server.plugin()).core();
    }

    @Override
    public void close() {
        server.close();
    }
}
