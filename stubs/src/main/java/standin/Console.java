// Stand-in for the Paper API: part of the stand-in server, never packed into the plug-in.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * The stand-in server at a terminal: {@code standin.Console [folder] [plugin.jar]}. The folder
 * defaults to run/, the jar to the newest target/shadowcontrol-*.jar. Lines are read from
 * standard input (see StandinServer.line); it exits when the server stops.
 */
public final class Console {
    private Console() {
    }

    public static void main(String[] args) throws Exception {
        Path root = Path.of("run");
        Path jar = null;
        for (String arg : args) {
            if (arg.endsWith(".jar")) jar = Path.of(arg); else root = Path.of(arg);
        }
        if (jar == null) jar = newestBuild();
        StandinServer server = StandinServer.start(root, jar, System.out);
        Thread input = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; !server.stopped() && (line = in.readLine()) != null; ) server.line(line);
            } catch (IOException ignored) {
                // Closed input stops the server like the end of it.
            }
            if (!server.stopped()) server.line("stop");
        }, "Console input");
        input.setDaemon(true);
        input.start();
        server.awaitStop();
        server.close();
        System.exit(0);
    }

    private static Path newestBuild() throws IOException {
        try (Stream<Path> files = Files.list(Path.of("target"))) {
            return files.filter(p -> p.getFileName().toString().matches("shadowcontrol-.*\\.jar"))
                    .max(Comparator.comparingLong(p -> new File(p.toString()).lastModified()))
                    .orElseThrow(() -> new IllegalStateException("No target/shadowcontrol-*.jar: run mvn -q -DskipTests package first"));
        } catch (java.nio.file.NoSuchFileException e) {
            throw new IllegalStateException("No target/ folder: run mvn -q -DskipTests package first", e);
        }
    }
}
