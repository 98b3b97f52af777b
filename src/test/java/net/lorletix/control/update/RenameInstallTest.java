/*
 * Tests RenameInstall.apply, which moves a verified jar to a new file name and sets the old jar
 * aside under a .disabled name. Also tests undo, which finds the set-aside jar by its declared
 * plugin name and version, puts it back and removes the installed jar. The plugins folder is a
 * JUnit temporary folder of jars built with SuiteJars.
 */
package net.lorletix.control.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RenameInstallTest {

    @Test
    void installsBesideNeverOverAndUndoesByDeclaredVersion(@TempDir Path plugins) throws Exception {
        Path verified = plugins.resolve("new.part");
        Path target = plugins.resolve("ShadowEssentials-1.1.0.jar");
        Path old = plugins.resolve("Basics.jar");
        SuiteJars.jar(verified, "ShadowEssentials", "1.1.0");
        SuiteJars.jar(old, "ShadowBasics", "1.0.0");
        // An older 0.9.0 copy already holds the name Basics.jar.disabled.
        SuiteJars.jar(plugins.resolve("Basics.jar.disabled"), "ShadowBasics", "0.9.0");
        Files.writeString(target, "someone's file");

        // An existing target is never overwritten, and its content stays as it was.
        assertThrows(FileAlreadyExistsException.class, () -> RenameInstall.apply(verified, target, old));
        assertEquals("someone's file", Files.readString(target));
        Files.delete(target);

        RenameInstall.Outcome outcome = RenameInstall.apply(verified, target, old);
        assertTrue(outcome.clean());
        // Basics.jar.disabled is taken, so the set-aside copy gets .2 before .disabled.
        assertEquals(plugins.resolve("Basics.jar.2.disabled"), outcome.setAside());
        assertFalse(Files.exists(old) || Files.exists(verified));

        // The arguments are the folder, the new plugin's name, the old plugin's name and the old
        // version. Only the 1.0.0 jar declares both that name and that version, so it goes back to
        // Basics.jar.
        assertEquals(old, RenameInstall.undo(plugins, "ShadowEssentials", "ShadowBasics", Version.of("1.0.0")));
        assertEquals("1.0.0", JarInspector.read(old).version().raw());
        assertFalse(Files.exists(target));
        // The 0.9.0 copy is left where it was.
        assertTrue(Files.exists(plugins.resolve("Basics.jar.disabled")));
    }

    @Test
    void undoPutsBackTheOldJarOfTheSamePlugin(@TempDir Path plugins) throws Exception {
        Path verified = plugins.resolve("new.part");
        Path old = plugins.resolve("Lobby.jar");
        SuiteJars.jar(verified, "ShadowLobby", "1.1.0");
        SuiteJars.jar(old, "ShadowLobby", "1.0.0");
        // installed() gives the path the new jar now has.
        Path target = RenameInstall.apply(verified, plugins.resolve("ShadowLobby-1.1.0.jar"), old).installed();

        assertEquals(old, RenameInstall.undo(plugins, "ShadowLobby", "ShadowLobby", Version.of("1.0.0")));
        assertEquals("1.0.0", JarInspector.read(old).version().raw());
        assertFalse(Files.exists(target));
    }

    @Test
    void undoKeepsTheNewJarWhenTheOldOneIsGone(@TempDir Path plugins) throws Exception {
        Path installed = plugins.resolve("ShadowEssentials-1.1.0.jar");
        SuiteJars.jar(installed, "ShadowEssentials", "1.1.0");
        // With no set-aside ShadowBasics 1.0.0 jar, undo throws and the new jar stays in place.
        assertThrows(IOException.class, () -> RenameInstall.undo(plugins, "ShadowEssentials", "ShadowBasics", Version.of("1.0.0")));
        assertTrue(Files.exists(installed));
    }
}
