package net.lorletix.control.update;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.lorletix.control.core.util.TextUtil;

/**
 * Installs a verified jar beside the one it replaces and <em>never overwrites anything</em>. The
 * replaced jar is renamed with a {@link #SET_ASIDE} suffix so it is no longer a {@code .jar}.
 */
public final class RenameInstall {

    /** The suffix appended to a superseded jar. */
    static final String SET_ASIDE = ".disabled";

    /**
     * What the application left behind.
     *
     * @param installed the new jar now sitting in {@code plugins}
     * @param setAside where the replaced jar was moved, or {@code null} when it was not
     * @param leftOver the replaced jar when it could not be moved, or {@code null}
     */
    public record Outcome(Path installed, Path setAside, Path leftOver) {
        /** @return {@code true} when no old jar was left under its original name */
        public boolean clean() {
            // Also true on a first install, where there was no old jar to move.
            return leftOver == null;
        }
    }

    private RenameInstall() {
    }

    /**
     * Places {@code verified} in {@code plugins} and sets {@code oldJar} aside.
     *
     * <p>The new jar is moved in first; if setting the old jar aside fails afterwards, it is reported
     * as left over instead of failing the install. An existing file at {@code target} is never
     * overwritten.</p>
     *
     * @param verified the jar to install
     * @param target where it belongs under {@code plugins}
     * @param oldJar the file it supersedes, or {@code null} when this is a first install
     * @throws FileAlreadyExistsException when {@code target} already exists
     */
    public static Outcome apply(Path verified, Path target, Path oldJar) throws IOException {
        // With ATOMIC_MOVE, whether an existing target is replaced depends on the file system.
        // This check keeps an existing file untouched.
        if (Files.exists(target)) {
            throw new FileAlreadyExistsException(target.toString());
        }
        // The new jar goes in first. If this move fails, the old jar is still untouched under its
        // original name.
        move(verified, target);

        // A missing or non-regular old jar is treated as a first install.
        if (oldJar == null || !Files.isRegularFile(oldJar)) {
            return new Outcome(target, null, null);
        }
        Path aside = setAsideName(oldJar);
        try {
            // setAsideName picked an unused name, and this move replaces nothing. On failure, both
            // jars stay as .jar files and the old one is reported as left over.
            Files.move(oldJar, aside);
            return new Outcome(target, aside, null);
        } catch (IOException stillInUse) {
            return new Outcome(target, null, oldJar);
        }
    }

    /**
     * Puts a set-aside jar back and removes the jars declaring the newly installed plugin.
     *
     * <p>Nothing is deleted until the old jar is back in place. When a jar other than the installed
     * ones still declares the old plugin, the newly installed jars are only removed.</p>
     *
     * @param pluginsFolder the server's plugins folder
     * @param newName the plugin name declared by the installed jar
     * @param oldName the plugin name declared by the jar being restored
     * @param oldVersion the version of the jar being restored
     * @return the restored jar, or {@code null} when nothing had to be restored
     * @throws IOException when no matching set-aside jar exists, or it cannot be restored
     */
    public static Path undo(Path pluginsFolder, String newName, String oldName,
                            Version oldVersion) throws IOException {
        // Nothing declaring the new plugin means there is nothing to undo, so nothing is restored.
        List<Path> installed = declaring(pluginsFolder, "*.jar", newName, null);
        if (installed.isEmpty()) {
            return null;
        }

        Path restored = null;
        // The installed jars do not count as the old plugin, even when both declare the same name.
        List<Path> old = declaring(pluginsFolder, "*.jar", oldName, null);
        old.removeAll(installed);
        if (old.isEmpty()) {
            // Only set-aside files whose jar declares the old name and version qualify. The first
            // one in directory order is taken.
            List<Path> set = declaring(pluginsFolder, "*" + SET_ASIDE, oldName, oldVersion);
            if (set.isEmpty()) {
                throw new IOException("the old " + oldName + " jar is not in plugins any more, so "
                        + installed.get(0).getFileName()
                        + " stays where it is");
            }
            Path back = set.get(0);
            // "Lobby.jar.2.disabled" is restored as "Lobby.jar".
            Path jar = back.resolveSibling(originalName(back.getFileName().toString()));
            if (Files.exists(jar)) {
                // another file already holds the original name
                throw new FileAlreadyExistsException(jar.toString());
            }
            Files.move(back, jar);
            restored = jar;
        }

        // Installed jars are deleted only after any needed restore succeeded. If the restore
        // throws, they stay.
        for (Path path : installed) {
            Files.deleteIfExists(path);
        }
        return restored;
    }

    /**
     * The name an old jar is set aside under, numbered so it never collides with an existing file.
     */
    static Path setAsideName(Path oldJar) {
        // "Lobby.jar" becomes "Lobby.jar.disabled", then "Lobby.jar.2.disabled",
        // "Lobby.jar.3.disabled" and so on.
        String name = oldJar.getFileName().toString();
        Path candidate = oldJar.resolveSibling(name + SET_ASIDE);
        for (int n = 2; Files.exists(candidate); n++) {
            candidate = oldJar.resolveSibling(name + "." + n + SET_ASIDE);
        }
        return candidate;
    }

    /**
     * The set-aside name cut after its last {@code .jar}, or the name unchanged when it has none.
     */
    static String originalName(String setAside) {
        // Matched without regard to case: "Old.JAR.3.disabled" gives "Old.JAR".
        int jar = setAside.toLowerCase(Locale.ROOT).lastIndexOf(".jar");
        return jar < 0 ? setAside : setAside.substring(0, jar + 4);
    }

    /**
     * Finds the files under {@code folder} matching {@code glob} whose jar declares the given plugin.
     * A null or unknown {@code version} matches any.
     */
    private static List<Path> declaring(Path folder, String glob, String product, Version version) throws IOException {
        List<Path> found = new ArrayList<>();
        if (folder == null || product == null || !Files.isDirectory(folder)) {
            return found;
        }
        // Both the wanted name and each jar's declared name go through TextUtil.id before
        // comparing.
        String id = TextUtil.id(product);
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(folder, glob)) {
            for (Path path : stream) {
                if (!Files.isRegularFile(path)) {
                    continue;
                }
                // Files JarInspector cannot read are skipped.
                JarInspector.JarInfo info = JarInspector.read(path);
                if (info == null || !TextUtil.id(info.name()).equals(id)) {
                    continue;
                }
                if (version == null || version.isUnknown() || version.equals(info.version())) {
                    found.add(path);
                }
            }
        }
        return found;
    }

    /**
     * Moves {@code from} to {@code to}, atomically where the file system allows it.
     */
    private static void move(Path from, Path to) throws IOException {
        try {
            // In the fallback, the copy refuses an existing target. If the delete then fails, the
            // jar exists in both places and the exception propagates.
            Files.move(from, to, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException notAtomic) {
            // fall back to copy and delete
            Files.copy(from, to);
            Files.delete(from);
        }
    }
}
