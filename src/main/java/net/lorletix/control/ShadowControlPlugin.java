/*
 * Entry point: builds the core, loads configuration and data, registers listeners, commands, the
 * public service and optional placeholders, then starts the update checks and metrics. In
 * onEnable, settings are applied before anything reads them, leftover downloads are cleared before
 * the first rescan, and the banner is printed last from the resulting state. The repeating check
 * is kept with the interval it was armed for, so scheduleChecks can run again after a reload.
 * onDisable removes the registrations and cancels scheduled tasks.
 */
package net.lorletix.control;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import net.lorletix.control.api.ShadowControlAPI;
import net.lorletix.control.api.SuiteControl;
import net.lorletix.control.automation.AutomationPlaceholders;
import net.lorletix.control.command.ControlCommand;
import net.lorletix.control.command.HelpStaffCommand;
import net.lorletix.control.command.NextRestartCommand;
import net.lorletix.control.command.ShadowAiCommand;
import net.lorletix.control.core.config.ConfigFile;
import net.lorletix.control.core.gui.MenuManager;
import net.lorletix.control.listener.ControlListener;
import net.lorletix.control.metrics.Metrics;
import net.lorletix.control.suite.SuiteSnapshot;

import org.bukkit.Bukkit;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/** Plugin entry point: it only wires the parts together. */
public final class ShadowControlPlugin extends JavaPlugin {

    private ControlCore core;
    private Metrics metrics;
    /** The repeating check. Cancelled and rebuilt if its interval changes. */
    private ScheduledTask checkTimer;
    /**
     * Interval in milliseconds that checkTimer was armed for; recorded even when the interval
     * disables the check.
     */
    private long checkEvery;

    @Override
    public void onEnable() {
        // Runs before the core exists, so the template is already on disk when the licence service
        // starts.
        LicenseFile.ensure(getDataFolder(), "ShadowControl", "shadowcontrol", getLogger());
        long started = System.currentTimeMillis();

        core = new ControlCore(this);
        core.configs().load();
        List<String> problems = core.configs().problems();
        if (!problems.isEmpty()) {
            getLogger().warning("Configuration problems found (" + problems.size() + "):");
            for (String message : problems) {
                getLogger().warning("  " + message);
            }
        }
        core.applyConfig();
        core.messages().load();
        core.catalog().load(core.configs().catalog(), core.configs().bundledYaml("catalog.yml"));
        core.license().start();
        // Leftovers of an interrupted download go before anything is rescanned.
        core.updates().cleanDownloads();
        core.updates().rescanNow();
        core.tickets().load();
        core.ai().start();
        core.automation().start();

        // Listeners.
        Bukkit.getPluginManager().registerEvents(new MenuManager(), this);
        Bukkit.getPluginManager().registerEvents(new ControlListener(core), this);
        Bukkit.getPluginManager().registerEvents(core.suite(), this);
        Bukkit.getPluginManager().registerEvents(core.automation(), this);

        // Commands: native Brigadier tree.
        ControlCommand command = new ControlCommand(core);
        ShadowAiCommand assistant = new ShadowAiCommand(core);
        HelpStaffCommand help = new HelpStaffCommand(core);
        NextRestartCommand nextRestart = new NextRestartCommand(core);
        // The handler runs when the server builds its command tree, not at this point; it reuses
        // the four command objects created above.
        getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event -> {
                    @SuppressWarnings("UnstableApiUsage")
                    Commands registrar = event.registrar();
                    // register returns the labels actually granted, which may lack aliases that
                    // another plugin already holds.
                    Set<String> labels = registrar.register(command.name(), command.descriptionText(), command.aliases(), command);
                    reportLabels(command, labels);
                    registrar.register(assistant.name(), assistant.descriptionText(), assistant.aliases(), assistant);
                    registrar.register(help.name(), help.descriptionText(), help.aliases(), help);
                    Set<String> nextLabels = registrar.register(nextRestart.name(),
                            nextRestart.descriptionText(), nextRestart.aliases(), nextRestart);
                    // When even the main name is taken, the namespaced form, lower-case plugin
                    // name plus colon, is what players must type.
                    if (!nextLabels.contains(nextRestart.name())) {
                        getLogger().info("/" + nextRestart.name() + " is taken by another plugin: on this server use /"
                                + getName().toLowerCase(Locale.ROOT) + ":" + nextRestart.name() + ".");
                    }
                });

        // The API: other plugins get SuiteControl from the services manager.
        ShadowControlAPI api = ShadowControlAPI.install(core);
        // Registered under this plugin, so unregisterAll in onDisable removes it again.
        Bukkit.getServicesManager().register(SuiteControl.class, api, this, ServicePriority.Normal);

        // Placeholders: only if PlaceholderAPI is actually here.
        if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            // Throwable rather than Exception, so linkage errors from the placeholder classes are
            // also logged instead of aborting startup.
            try {
                new AutomationPlaceholders(core).register();
                getLogger().info("PlaceholderAPI found: %shadowcontrol_next_restart%, %shadowcontrol_restart_in% and %shadowcontrol_restart_reason% are available.");
            } catch (Throwable failure) {
                getLogger().warning("Could not register the placeholders: " + failure.getMessage());
            }
        }

        // Attached now and again in the delayed task, after other plugins have had time to load.
        core.suite().attach();
        startTasks();

        ConfigFile main = core.configs().main();
        // Metrics stay on when there is no usable main config.
        boolean wanted = main == null || main.getBool("metrics.enabled", true);
        metrics = Metrics.create(this, wanted);
        metrics.chart("edition", () -> core.license().tier().name().toLowerCase(Locale.ROOT));
        metrics.start();

        long elapsed = System.currentTimeMillis() - started;
        core.startupMillis(elapsed);
        banner(elapsed, command);
    }

    /**
     * Picks the label the messages name, from the labels that registration
     * actually gave the command, and tells the console which aliases were lost.
     */
    private void reportLabels(ControlCommand command, Set<String> labels) {
        // Example: aliases [a, b, c] with labels {b, c} gives granted [b, c] and refused [a]. The
        // label is b, and the log shows "(+1 aliases)". With nothing granted, the command's own
        // name is used.
        List<String> granted = new ArrayList<>();
        List<String> refused = new ArrayList<>();
        for (String alias : command.aliases()) {
            if (labels.contains(alias)) {
                granted.add(alias);
            } else {
                refused.add(alias);
            }
        }
        String main = granted.isEmpty() ? command.name() : granted.get(0);

        core.messages().label(main);
        getLogger().info("Command: /" + main
                + (granted.size() > 1 ? " (+" + (granted.size() - 1) + " aliases)" : ""));
        if (!refused.isEmpty()) {
            getLogger().info("Aliases already taken by another plugin: /" + String.join(", /", refused)
                    + ". On this server use /" + main + ", or /" + command.name()
                    + ": those always answer.");
        }
    }

    private void startTasks() {
        // A few seconds after start, once the other plugins have finished loading.
        core.scheduler().globalLater(() -> {
            core.scanner().refreshLoaded();
            core.suite().attach();
            if (core.checkOnStart() && core.updates().configured()) {
                core.updates().check(null, this::announce);
            } else {
                core.updates().rescan(null);
            }
        }, 100);

        scheduleChecks();
    }

    /**
     * (Re)arm the repeating update check. It is stopped first, so a reload that
     * changes check.interval takes effect and nothing is ever scheduled twice.
     */
    public void scheduleChecks() {
        // Example: six hours is 21,600,000 ms, and dividing by 50 gives 432,000 ticks. An interval
        // of 10,000 ms gives 200 ticks, which is raised to 1200, one minute.
        long interval = core.checkIntervalMillis();
        // Same interval with a live timer: nothing to rebuild.
        if (checkTimer != null && interval == checkEvery) return;
        if (checkTimer != null) {
            checkTimer.cancel();
            checkTimer = null;
        }
        checkEvery = interval;
        if (interval <= 0) return;

        long ticks = Math.max(20L * 60L, interval / 50L);
        checkTimer = core.scheduler().globalTimer(() -> {
            // Each run asks the licence service first, then skips when an update job is already
            // busy or no repository is configured.
            if (!core.license().feature("the automatic update check", core.license().limits().autoCheck())) return;
            if (!core.updates().busy() && core.updates().configured()) {
                core.updates().check(null, this::maybeAutoDownload);
            }
        }, ticks, ticks);
    }

    private void announce(SuiteSnapshot snapshot) {
        int updatable = snapshot.updatable().size();
        if (snapshot.error() != null) {
            getLogger().warning("Could not check for updates: " + snapshot.error());
        } else if (updatable > 0) {
            getLogger().info(updatable + " update" + (updatable == 1 ? "" : "s")
                    + " available. Open the panel with /sc, or run /sc update all.");
        }
        // Called whether or not the check reported an error; it returns early when nothing is
        // updatable.
        maybeAutoDownload(snapshot);
    }

    /** updates.auto-download: fetch what was just found, on its own. */
    private void maybeAutoDownload(SuiteSnapshot snapshot) {
        // The licence feature is consulted only when auto-download is on and there is something to
        // fetch.
        if (!core.autoDownload() || snapshot.updatable().isEmpty()) return;
        if (!core.license().feature("the automatic download", core.license().limits().autoDownload())) return;

        getLogger().info("updates.auto-download is on: fetching " + snapshot.updatable().size()
                + " update(s) in the background.");
        core.updates().updateAll(null, null);
    }

    @Override
    public void onDisable() {
        // Nothing to undo if onEnable never got as far as creating the core.
        if (core == null) return;
        if (metrics != null) metrics.stop();
        core.automation().stop();
        ShadowControlAPI.uninstall();
        Bukkit.getServicesManager().unregisterAll(this);
        // Runs after the automation service has stopped, cancelling whatever the scheduler still
        // holds, including the repeating check.
        core.scheduler().cancelAll();
        getLogger().info("ShadowControl stopped cleanly.");
    }

    private void banner(long elapsed, ControlCommand command) {
        SuiteSnapshot snapshot = core.updates().snapshot();
        getLogger().info("+-- ShadowControl " + getPluginMeta().getVersion() + " ------------------");
        getLogger().info("|  Server    " + Bukkit.getMinecraftVersion() + " | Java " + System.getProperty("java.version")
                + " | Folia: " + (core.scheduler().isFolia() ? "yes" : "no"));
        getLogger().info("|  Catalogue " + core.catalog().size() + " products");
        getLogger().info("|  Suite hub " + core.suite().status());
        getLogger().info("|  Licence   " + core.license().tier() + " (" + core.license().state() + ")");
        getLogger().info("|  Server id " + core.license().fingerprint().substring(0, 12));
        getLogger().info("|  Installed " + snapshot.installed().size() + " here, " + snapshot.running() + " running");
        getLogger().info("|  Updates   " + (core.updates().configured()
                ? "from " + core.updates().describeRepository() : "no repository configured"));
        getLogger().info("|  Staged    " + snapshot.staged().size() + " waiting for a restart");
        getLogger().info("|  Command   /" + command.name());
        getLogger().info("|  Assistant " + core.ai().status());
        getLogger().info("|  Requests  " + core.tickets().pendingCount() + " to handle");
        Optional<Instant> next = core.automation().nextRestart();
        // A missing method object or method prints "none", and a missing method object also prints
        // "?" for the light flag.
        getLogger().info("|  Restarts  " + (next.isPresent()
                ? "next " + next.get().atZone(core.automation().zone()).toLocalDateTime().toString().replace('T', ' ')
                : "none planned") + ", method " + (core.automation().method() == null || core.automation().method().method() == null
                        ? "none" : core.automation().method().method())
                + " (" + (core.automation().method() == null ? "?" : core.automation().method().light()) + ")");
        getLogger().info("|  Startup   " + elapsed + " ms");
        getLogger().info("+-------------------------------------------------");
    }

    public ControlCore core() { return core; }
}
