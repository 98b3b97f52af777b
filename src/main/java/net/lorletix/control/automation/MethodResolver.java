package net.lorletix.control.automation;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * How the restart brings the server back up - derived from the configured method and what
 * can be detected about the environment.
 */
public final class MethodResolver {

    /** How the server is brought back up. */
    public enum Method {AUTO, SCRIPT, STOP, PTERODACTYL}

    /** The verdict's colour. Only RED stops automation. */
    public enum Light {GREEN, YELLOW, RED}

    /**
     * What the resolver is allowed to see: the environment, the filesystem and the parent process.
     */
    public interface Probe {
        /** An environment variable - {@code null} when absent. */
        String env(String name);

        /** Whether this is Windows. */
        boolean windows();

        /** Whether the path exists. */
        boolean exists(Path path);

        /** The content of a file as text - {@code null} when it cannot be read. */
        String read(Path file);

        /** The command line of the process that started us - {@code null} when unknown. */
        String parentCommandLine();
    }

    /** One checked attribute - whether it was found, and what detail goes with it. */
    public record Finding(String key, boolean found, String detail) {
    }

    /** The verdict including reasoning. */
    public record Report(Method method, Light light, String reasonKey,
                         List<Finding> findings, Method configured, Path script) {

        /** Whether the restart may run on its own: a method was chosen and the light is not RED. */
        public boolean automaticAllowed() {
            // A RED report always has a null method, so either condition alone would block it.
            return method != null && light != Light.RED;
        }
    }

    private MethodResolver() {
    }

    /**
     * Resolve the method to use - or show why the configured one cannot be used.
     *
     * @param configured   the configured method ({@code null} means AUTO)
     * @param serverRoot   base for relative script paths - {@code null} when not known
     * @param panelReady   whether the panel connection is usable
     * @param premium      whether the panel way is available at all
     */
    public static Report resolve(Method configured, Probe probe, String restartScript,
                                 Path serverRoot, boolean panelReady, boolean premium) {
        Method setting = configured == null ? Method.AUTO : configured;
        List<Finding> findings = new ArrayList<>();

        // Pterodactyl sets P_SERVER_UUID in the environment.
        String ptero = probe.env("P_SERVER_UUID");
        boolean hasPtero = notBlank(ptero);
        // The panel's server id is kept as the detail, so it shows in the report.
        findings.add(new Finding("pterodactyl", hasPtero, hasPtero ? ptero : ""));

        // Docker: the marker file, only checked outside Windows.
        boolean container = !probe.windows() && probe.exists(Path.of("/.dockerenv"));
        findings.add(new Finding("docker", container, ""));

        // systemd: INVOCATION_ID is passed by the service manager to every ExecStart process.
        boolean systemd = !probe.windows() && notBlank(probe.env("INVOCATION_ID"));
        findings.add(new Finding("systemd", systemd, ""));

        // The start loop: our own flag first, otherwise the script that started the parent process.
        boolean loopFlag = "1".equals(trim(probe.env("SHADOW_RESTART_LOOP")));
        String parentScript = StartScripts.scriptOf(probe.parentCommandLine());
        boolean loopParent = false;
        // The parent's start script is read only when the flag is absent. Its path is resolved
        // against the server folder like the configured script.
        if (!loopFlag && parentScript != null) {
            Path script = resolve(serverRoot, parentScript);
            loopParent = script != null && StartScripts.looksLikeLoop(probe.read(script));
        }
        boolean loop = loopFlag || loopParent;
        // The detail names where the loop was found: the flag or the parent script.
        findings.add(new Finding("loop", loop, loopFlag ? "SHADOW_RESTART_LOOP"
                : loopParent ? parentScript : ""));

        // The script: relative paths are relative to the server folder. A .sh script cannot
        // run on Windows.
        Path script = notBlank(restartScript) ? resolve(serverRoot, restartScript.trim()) : null;
        boolean scriptExists = script != null && probe.exists(script);
        // The .sh check ignores case. Any other file is taken as runnable on every system once it
        // exists.
        boolean scriptRunnable = scriptExists
                && !(probe.windows() && script.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".sh"));
        findings.add(new Finding("script", scriptRunnable,
                script == null ? "" : script.toString()
                        + (scriptExists && !scriptRunnable ? " (.sh on Windows)" : "")));

        // The panel needs both a working connection and premium.
        boolean panel = panelReady && premium;
        // The detail "premium" marks the case where only premium is missing.
        findings.add(new Finding("panel", panel, panelReady && !premium ? "premium" : ""));
        findings.add(new Finding("system", true, probe.windows() ? "Windows" : "Linux/macOS"));

        // Only AUTO picks a method on its own; the other settings check whether theirs works.
        return switch (setting) {
            // The order is the priority: panel, then start loop, then script, then the YELLOW
            // detections. Reordering changes which method wins when several are found.
            case AUTO -> {
                if (panelReady && premium) {
                    yield new Report(Method.PTERODACTYL, Light.GREEN, "panel", findings, setting, script);
                }
                // A loop beats the script here because SCRIPT mode treats script plus loop as RED.
                if (loop) {
                    yield new Report(Method.STOP, Light.GREEN, "loop", findings, setting, script);
                }
                if (scriptRunnable) {
                    yield new Report(Method.SCRIPT, Light.GREEN, "script", findings, setting, script);
                }
                if (hasPtero) {
                    yield new Report(Method.STOP, Light.YELLOW, "pterodactyl", findings, setting, script);
                }
                if (systemd) {
                    yield new Report(Method.STOP, Light.YELLOW, "systemd", findings, setting, script);
                }
                if (container) {
                    yield new Report(Method.STOP, Light.YELLOW, "docker", findings, setting, script);
                }
                // Nothing usable was found: RED with no method, so automaticAllowed() is false.
                yield new Report(null, Light.RED, "nothing", findings, setting, script);
            }
            case SCRIPT -> {
                if (loop) {
                    yield new Report(null, Light.RED, "script-and-loop", findings, setting, script);
                }
                if (!scriptRunnable) {
                    yield new Report(null, Light.RED, "script-missing", findings, setting, script);
                }
                yield new Report(Method.SCRIPT, Light.GREEN, "script", findings, setting, script);
            }
            // STOP never ends RED. At worst it is YELLOW with a manual start afterwards.
            case STOP -> {
                if (loop) {
                    yield new Report(Method.STOP, Light.GREEN, "loop", findings, setting, script);
                }
                if (hasPtero) {
                    yield new Report(Method.STOP, Light.YELLOW, "pterodactyl", findings, setting, script);
                }
                if (systemd) {
                    yield new Report(Method.STOP, Light.YELLOW, "systemd", findings, setting, script);
                }
                if (container) {
                    yield new Report(Method.STOP, Light.YELLOW, "docker", findings, setting, script);
                }
                // Nothing detected that would bring the server back: it has to be started by hand.
                yield new Report(Method.STOP, Light.YELLOW, "stop-by-hand", findings, setting, script);
            }
            case PTERODACTYL -> {
                // Premium is checked before readiness, so with both missing the reason names
                // premium.
                if (!premium) {
                    yield new Report(null, Light.RED, "panel-premium", findings, setting, script);
                }
                if (!panelReady) {
                    yield new Report(null, Light.RED, "panel-missing", findings, setting, script);
                }
                yield new Report(Method.PTERODACTYL, Light.GREEN, "panel", findings, setting, script);
            }
        };
    }

    /** A script path, relative to the server folder unless absolute. */
    private static Path resolve(Path serverRoot, String raw) {
        try {
            // Strip one pair of surrounding quotes.
            String trimmed = raw.trim();
            // Only matching outer quotes are stripped. A lone quote character makes substring
            // throw, which the catch turns into null.
            if (trimmed.startsWith("\"") && trimmed.endsWith("\"")
                    || trimmed.startsWith("'") && trimmed.endsWith("'")) {
                trimmed = trimmed.substring(1, trimmed.length() - 1);
            }
            Path path = Path.of(trimmed);
            // Without a server folder, a relative path stays relative.
            if (path.isAbsolute() || serverRoot == null) {
                return path.normalize();
            }
            return serverRoot.resolve(path).normalize();
        } catch (RuntimeException invalid) {
            // An invalid path counts as no path.
            return null;
        }
    }

    private static boolean notBlank(String value) {
        return value != null && !value.isBlank();
    }

    private static String trim(String value) {
        return value == null ? null : value.trim();
    }

    /** The configured method - AUTO when empty, {@code null} for an unknown value. */
    public static Method method(String value) {
        // Blank gives AUTO and an unknown value gives null. resolve() also reads null as AUTO, so
        // a caller must check for null before passing the result on to tell a typo apart.
        if (value == null || value.isBlank()) {
            return Method.AUTO;
        }
        try {
            // Trimmed and case-insensitive: " stop " gives STOP.
            return Method.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }
}
