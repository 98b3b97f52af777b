/*
 * Tests JarInspector.read, which opens a file as a zip and returns the name and version its plugin
 * descriptor declares, whatever the file is called. It returns null for anything that is not a
 * readable plugin jar. The test jars are built with SuiteJars, or by hand with a ZipOutputStream
 * where a test needs two descriptors.
 */
package net.lorletix.control.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JarInspectorTest {

    @Test
    void readsTheDeclaredNameAndVersionWhateverTheFileIsCalled(@TempDir Path dir) throws Exception {
        // The .part extension does not stop the read.
        SuiteJars.jar(dir.resolve("shadowlobby.part"), "ShadowLobby", "1.1.0");
        JarInspector.JarInfo part = JarInspector.read(dir.resolve("shadowlobby.part"));
        assertEquals("ShadowLobby", part.name());
        assertEquals("1.1.0", part.version().raw());

        // Built by hand so that one zip holds both plugin.yml and paper-plugin.yml.
        Path disabled = dir.resolve("Old.jar.disabled");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(disabled.toFile()))) {
            zip.putNextEntry(new ZipEntry("plugin.yml"));
            zip.write("name: ShadowBasics\nversion: 1.0\n".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("paper-plugin.yml"));
            zip.write("name: ShadowEssentials\nversion: 1.0\n".getBytes(StandardCharsets.UTF_8));
        }
        JarInspector.JarInfo paper = JarInspector.read(disabled);
        // When both descriptors are present, paper-plugin.yml's values are returned.
        assertEquals("ShadowEssentials", paper.name());
        assertEquals("1.0", paper.version().raw());

        SuiteJars.zip(dir.resolve("noversion.jar"), "plugin.yml", "name: ShadowLobby\n");
        // A descriptor without a version still gives a result, with an unknown version.
        assertTrue(JarInspector.read(dir.resolve("noversion.jar")).version().isUnknown());
    }

    @Test
    void anythingButAPluginJarReadsAsNoPlugin(@TempDir Path dir) throws Exception {
        // The six cases are: not a zip, no descriptor, a blank name, a list at the top level,
        // invalid YAML and a file that does not exist.
        Files.writeString(dir.resolve("text.jar"), "not a zip");
        SuiteJars.zip(dir.resolve("nodescriptor.jar"), "readme.txt", "hello");
        SuiteJars.zip(dir.resolve("noname.jar"), "plugin.yml", "name: \"  \"\nversion: 1.0\n");
        SuiteJars.zip(dir.resolve("list.jar"), "plugin.yml", "- name\n- version\n");
        SuiteJars.zip(dir.resolve("broken.jar"), "plugin.yml", "name: [unclosed\n");
        for (String file : new String[] {"text.jar", "nodescriptor.jar", "noname.jar", "list.jar", "broken.jar", "missing.jar"}) {
            assertNull(JarInspector.read(dir.resolve(file)), file);
        }
    }
}
