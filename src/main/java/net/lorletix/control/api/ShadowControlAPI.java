package net.lorletix.control.api;

import java.time.Duration;

import net.lorletix.control.ControlCore;

/** The {@link SuiteControl} service ShadowControl registers while it is enabled. */
public final class ShadowControlAPI implements SuiteControl {

    /** The live instance; null before enable and after disable. */
    private static volatile ShadowControlAPI installed;

    private final ControlCore core;

    private ShadowControlAPI(ControlCore core) {
        this.core = core;
    }

    public static ShadowControlAPI install(ControlCore core) {
        ShadowControlAPI api = new ShadowControlAPI(core);
        installed = api;
        return api;
    }

    /** A plugin still holding the instance after disable gets refusals, not a stopped core. */
    public static void uninstall() {
        installed = null;
    }

    @Override
    public boolean requestRestart(Duration in, String reason, String plugin) {
        if (installed != this) {
            return false;
        }
        return core.automation().requestRestart(in, reason, plugin);
    }
}
