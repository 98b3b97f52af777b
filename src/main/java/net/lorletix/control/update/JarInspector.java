package net.lorletix.control.update;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * Reads the name and version a plug-in jar declares. It looks at the content only, never at the
 * file name, since it also reads {@code .part} downloads and {@code .disabled} jars.
 */
public final class JarInspector {

    /**
     * A descriptor is a few kilobytes; the cap keeps a hostile download from filling the memory.
     */
    private static final int MAX_DESCRIPTOR = 256 * 1024;

    /**
     * @param name the declared plug-in name
     * @param version the declared version; {@link Version#UNKNOWN} when unreadable, never null
     */
    public record JarInfo(String name, Version version) {
    }

    private JarInspector() {
    }

    /**
     * Paper's own descriptor wins over plugin.yml, as it does when the server loads the jar.
     *
     * @return what the jar declares, or {@code null} when the file is no readable plug-in jar
     */
    public static JarInfo read(Path file) {
        try (ZipFile zip = new ZipFile(file.toFile())) {
            ZipEntry entry = zip.getEntry("paper-plugin.yml");
            if (entry == null) entry = zip.getEntry("plugin.yml");
            if (entry == null) return null;
            byte[] bytes;
            try (InputStream in = zip.getInputStream(entry)) {
                bytes = in.readNBytes(MAX_DESCRIPTOR + 1);
            }
            if (bytes.length > MAX_DESCRIPTOR) return null;
            Object root = new Yaml(new SafeConstructor(new LoaderOptions()))
                    .load(new String(bytes, StandardCharsets.UTF_8));
            if (!(root instanceof Map<?, ?> map) || map.get("name") == null) return null;
            String name = map.get("name").toString().trim();
            if (name.isEmpty()) return null;
            // A bare "version: 1.0" is read as a number; toString gives the text back, as Bukkit does.
            Object version = map.get("version");
            return new JarInfo(name, Version.of(version == null ? null : version.toString()));
        } catch (Exception e) {
            // Not a zip, a broken descriptor, an unreadable file: all mean "no plug-in here".
            return null;
        }
    }
}
