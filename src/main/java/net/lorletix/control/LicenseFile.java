/*
 * Writes a commented license.yml template with an empty key into the given data folder, creating
 * the folder when needed. It does nothing if the file already exists. The product name and command
 * label are inserted into the text. The lower-case name forms the licenses.yml entry and JVM
 * property, and the upper-case name forms the environment variable. Failures are logged when a
 * logger is given and are never thrown to the caller.
 */
package net.lorletix.control;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.logging.Logger;

/**
 * Scrive license.yml al primo avvio, con le istruzioni per la chiave.
 *
 * Si scrive solo a file assente: un file che c'e' non si tocca mai.
 */
public final class LicenseFile {

    /**
     * Static use only.
     */
    private LicenseFile() {
    }

    public static void ensure(File dataFolder, String plugin, String command, Logger logger) {
        try {
            if (dataFolder == null) return;
            File file = new File(dataFolder, "license.yml");
            if (file.exists()) return;
            // A folder that is missing and cannot be created ends the call silently, without a
            // warning.
            if (!dataFolder.exists() && !dataFolder.mkdirs()) return;

            // A null product name throws here, and the catch below turns that into a logged
            // warning.
            String id = plugin.toLowerCase(Locale.ROOT);
            // Lines are joined with \n; the final empty string gives the file a trailing newline.
            String text = String.join("\n",
                    "# =====================================================================",
                    "#  " + plugin + " - license.yml",
                    "#",
                    "#  This is where the licence key goes. One line, between the quotes:",
                    "#",
                    "#      key: \"XXXX.XXXXXXXX...\"",
                    "#",
                    "#  Or activate it in game, and the plugin writes this file by itself:",
                    "#      /" + command + " license activate <key>",
                    "#",
                    "#  Running the whole Shadow suite? Put every key in ONE file instead,",
                    "#  one line per product, and leave this one empty:",
                    "#      plugins/ShadowControl/licenses.yml   ->   " + id + ": \"<key>\"",
                    "#",
                    "#  Where the key is looked for, in order: the environment variable",
                    "#  " + plugin.toUpperCase(Locale.ROOT) + "_LICENSE, the JVM property -D" + id + ".license,",
                    "#  this file, then plugins/ShadowControl/licenses.yml.",
                    "#",
                    "#  Without a key the plugin runs as the Free edition. Nothing is ever",
                    "#  deleted: what the Free edition does not load stays on disk and comes",
                    "#  back the moment a key arrives.",
                    "#",
                    "#  Keep this file private: it is worth exactly what the licence is worth.",
                    "# =====================================================================",
                    "key: \"\"",
                    "");
            Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException failure) {
            if (logger != null) logger.warning("Could not write license.yml: " + failure.getMessage());
        }
    }
}
