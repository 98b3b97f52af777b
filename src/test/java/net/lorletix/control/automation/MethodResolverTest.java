/*
 * Describes machines by hand through a MethodResolver.Probe and checks the Report built by
 * MethodResolver.resolve: the method picked, its light, its reason key and whether automatic
 * restarts are allowed. AUTO walks a priority order of signals from the environment, from files
 * and from the parent process's start script. A configured method is only verified, and turns RED
 * when what it needs is missing. method parses configured names.
 */
package net.lorletix.control.automation;

import static net.lorletix.control.automation.MethodResolver.Method.AUTO;
import static net.lorletix.control.automation.MethodResolver.Method.PTERODACTYL;
import static net.lorletix.control.automation.MethodResolver.Method.SCRIPT;
import static net.lorletix.control.automation.MethodResolver.Method.STOP;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class MethodResolverTest {

    /**
     * Server root against which relative script names and the parent's start script are resolved.
     */
    private static final Path ROOT = Path.of("/srv/mc");

    /** A machine described by hand. */
    private static final class Machine implements MethodResolver.Probe {
        final Map<String, String> env = new HashMap<>();
        final Set<Path> files = new HashSet<>();
        boolean windows;
        String parent;
        String script;

        @Override public String env(String name) { return env.get(name); }
        @Override public boolean windows() { return windows; }
        @Override public boolean exists(Path path) { return files.contains(path); }
        /**
         * Any file that exists reads back as the same script text.
         */
        @Override public String read(Path file) { return files.contains(file) ? script : null; }
        @Override public String parentCommandLine() { return parent; }
    }

    private static String verdict(MethodResolver.Method configured, Machine m, String restartScript, boolean panel, boolean premium) {
        MethodResolver.Report r = MethodResolver.resolve(configured, m, restartScript, ROOT, panel, premium);
        // The Report is reduced to one string, and " auto" appears only when automaticAllowed is
        // true.
        return r.method() + " " + r.light() + " " + r.reasonKey() + (r.automaticAllowed() ? " auto" : "");
    }

    @Test
    void autoPicksByPriority() {
        Machine bare = new Machine();
        // With no signals at all there is no method, the light is RED and nothing is automatic.
        assertEquals("null RED nothing", verdict(AUTO, bare, null, false, true));
        // A null configured method behaves like AUTO, and a named script that does not exist gives
        // nothing.
        assertEquals("null RED nothing", verdict(null, bare, "restart.sh", false, true));
        bare.files.add(Path.of("/.dockerenv"));
        // Each signal added below outranks those before it: docker, then systemd via
        // INVOCATION_ID, then the Pterodactyl variable, then an existing script, then the loop
        // variable, then the panel.
        assertEquals("STOP YELLOW docker auto", verdict(AUTO, bare, null, false, true));
        bare.env.put("INVOCATION_ID", "x");
        assertEquals("STOP YELLOW systemd auto", verdict(AUTO, bare, null, false, true));
        bare.env.put("P_SERVER_UUID", "abc");
        assertEquals("STOP YELLOW pterodactyl auto", verdict(AUTO, bare, null, false, true));
        bare.files.add(ROOT.resolve("restart.sh"));
        // The quotes around the script name are stripped before it is resolved under ROOT.
        assertEquals("SCRIPT GREEN script auto", verdict(AUTO, bare, "\"restart.sh\"", false, true));
        bare.env.put("SHADOW_RESTART_LOOP", " 1 ");
        // The loop variable is trimmed before it is read, so " 1 " counts.
        assertEquals("STOP GREEN loop auto", verdict(AUTO, bare, "restart.sh", false, true));
        // The panel needs Premium.
        assertEquals("STOP GREEN loop auto", verdict(AUTO, bare, "restart.sh", true, false));
        assertEquals("PTERODACTYL GREEN panel auto", verdict(AUTO, bare, "restart.sh", true, true));
    }

    @Test
    void aLoopIsFoundInTheParentsStartScript() {
        Machine m = new Machine();
        // The parent's command line names ./start.sh, which is looked up under ROOT and read.
        m.parent = "/bin/bash ./start.sh";
        m.files.add(ROOT.resolve("start.sh"));
        m.script = "#!/bin/sh\nwhile true; do\n  java -jar paper.jar nogui\n  sleep 5\ndone\n";
        MethodResolver.Report r = MethodResolver.resolve(AUTO, m, null, ROOT, false, false);
        assertEquals("STOP GREEN loop", r.method() + " " + r.light() + " " + r.reasonKey());
        // The finding records the script as written in the command line.
        assertTrue(r.findings().contains(new MethodResolver.Finding("loop", true, "./start.sh")), r.findings().toString());
        m.script = "#!/bin/sh\njava -jar paper.jar nogui\n";
        // Without a while loop around java, the same script proves nothing.
        assertEquals("null RED nothing", verdict(AUTO, m, null, false, false));
    }

    @Test
    void aConfiguredMethodIsCheckedNotReplaced() {
        Machine m = new Machine();
        // STOP with no signal is allowed, but only YELLOW.
        assertEquals("STOP YELLOW stop-by-hand auto", verdict(STOP, m, null, false, false));
        assertEquals("null RED script-missing", verdict(SCRIPT, m, "restart.sh", false, true));
        // The panel without Premium and the panel without its variable give different RED reasons.
        assertEquals("null RED panel-premium", verdict(PTERODACTYL, m, null, false, false));
        assertEquals("null RED panel-missing", verdict(PTERODACTYL, m, null, false, true));
        m.files.add(Path.of("/opt/restart.sh"));
        // An absolute script path is used as given, and SCRIPT does not need Premium.
        assertEquals("SCRIPT GREEN script auto", verdict(SCRIPT, m, "/opt/restart.sh", false, false));
        m.windows = true;
        MethodResolver.Report onWindows = MethodResolver.resolve(SCRIPT, m, "/opt/restart.sh", ROOT, false, false);
        assertEquals("script-missing", onWindows.reasonKey());
        // On Windows a .sh script is not accepted, and the fifth finding says why.
        assertTrue(onWindows.findings().get(4).detail().endsWith("(.sh on Windows)"));
        m.windows = false;
        m.env.put("SHADOW_RESTART_LOOP", "1");
        // A script and a loop together are refused, while STOP with a loop is GREEN.
        assertEquals("null RED script-and-loop", verdict(SCRIPT, m, "/opt/restart.sh", false, false));
        assertEquals("STOP GREEN loop auto", verdict(STOP, m, null, false, false));
    }

    @Test
    void methodNamesAreRead() {
        // Names are trimmed and matched regardless of case; blank or null means AUTO, and an
        // unknown name gives null.
        assertEquals(STOP, MethodResolver.method(" stop "));
        assertEquals(AUTO, MethodResolver.method(""));
        assertEquals(AUTO, MethodResolver.method(null));
        assertNull(MethodResolver.method("reboot"));
    }
}
