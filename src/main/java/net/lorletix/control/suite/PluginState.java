package net.lorletix.control.suite;

import java.nio.file.Path;

import net.lorletix.control.core.util.TextUtil;
import net.lorletix.control.update.Release;
import net.lorletix.control.update.Version;

/**
 * One catalogue product as one scan found it.
 *
 * @param installed whether a jar of the product is in plugins, or the server loaded it
 * @param running whether the server loaded it and it is enabled
 * @param locked not running because the product needs the premium edition
 * @param installedName the name the loaded plug-in (or its jar) declares, or {@code null}
 * @param installedVersion the loaded plug-in's version (or its jar's), or {@code null}
 * @param stagedVersion the version waiting for the restart, or {@code null}
 * @param jar the jar in plugins declaring {@code installedName}, or {@code null}
 * @param leftover a jar under a former name still next to the jar of the current name, or {@code null}
 * @param release the manifest's release of the product, or {@code null}
 */
public record PluginState(Catalog.Entry entry, Status status, boolean installed, boolean running, boolean locked,
                          String installedName, Version installedVersion, Version stagedVersion, Path jar,
                          Path leftover, Release release) {

    /** Shown when a version is absent. */
    private static final String NONE = "-";

    public String id() {
        return entry.id();
    }

    /** The default-language name, for logs and messages; titles use {@code entry().display(lang)}. */
    public String display() {
        return entry.display(null);
    }

    /** Whether the installed plug-in still carries a former name of the product. */
    public boolean renamed() {
        return installedName != null && !TextUtil.id(installedName).equals(TextUtil.id(entry.pluginName()));
    }

    public String installedText() {
        return installedVersion == null ? NONE : installedVersion.raw();
    }

    public String latestText() {
        return release == null ? NONE : release.version().raw();
    }

    public String stagedText() {
        return stagedVersion == null ? NONE : stagedVersion.raw();
    }

    /** The colour of the running word: the same three cases as {@link #runningKey()}. */
    public String runningColour() {
        return running ? "<green>" : locked ? "<yellow>" : "<red>";
    }

    /** The running word, with the keys {@code /sc info} uses for the same line. */
    public String runningKey() {
        return running ? "info.value.affirmative" : locked ? "info.value.locked" : "info.value.negative";
    }
}
