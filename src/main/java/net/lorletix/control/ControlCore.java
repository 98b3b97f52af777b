/*
 * Builds each service once, in a fixed order, and holds the config.yml settings that no service
 * reads for itself. Most services get this object and reach the others through its accessors.
 * While the constructor runs, any accessor for a service created later still returns null.
 * reload() reads the files again in a set order. applyConfig() copies values into the fields and
 * gives UpdateService a new repository from buildRepository(). The fields keep their current
 * values when no usable main file is found.
 */
package net.lorletix.control;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import net.lorletix.control.ai.AiService;
import net.lorletix.control.ai.ticket.TicketStore;
import net.lorletix.control.automation.AutomationService;
import net.lorletix.control.core.config.ConfigFile;
import net.lorletix.control.core.config.ConfigService;
import net.lorletix.control.core.diag.ErrorReporter;
import net.lorletix.control.core.gui.MenuLayout;
import net.lorletix.control.core.task.Scheduler;
import net.lorletix.control.core.text.ChatConfirm;
import net.lorletix.control.core.text.MessageService;
import net.lorletix.control.integration.SuiteBridge;
import net.lorletix.control.license.LicenseService;
import net.lorletix.control.suite.Catalog;
import net.lorletix.control.suite.SuiteScanner;
import net.lorletix.control.update.HttpRepository;
import net.lorletix.control.update.LocalRepository;
import net.lorletix.control.update.Repository;
import net.lorletix.control.update.UpdateService;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Wires the services together and keeps the settings read from config.yml
 * that have no class of their own.
 */
public final class ControlCore {

    private final Plugin plugin;
    private final Logger logger;

    private final ConfigService configs;
    private final MessageService messages;
    private final Scheduler scheduler;
    private final ErrorReporter errors;
    private final ChatConfirm confirm;

    private final Catalog catalog;
    private final SuiteScanner scanner;
    private final SuiteBridge suite;

    private final LicenseService license;
    private final TicketStore tickets;
    private final AiService ai;
    private final UpdateService updates;
    private final AutomationService automation;

    /**
     * Filled in by applyConfig when config.yml names neither a repository URL nor a folder, so
     * AUTO mode then resolves to HTTP.
     */
    public static final String DEFAULT_REPOSITORY =
            "https://updates.example/suite.json";

    /**
     * These initial values match the defaults applyConfig passes to each read, except
     * repositoryUrl. applyConfig swaps that one for DEFAULT_REPOSITORY when both URL and folder
     * are empty.
     */
    private String serverId = "server-1";
    private String repositoryMode = "AUTO";
    private String repositoryUrl = "";
    private String repositoryFolder = "";
    private String licenseKey = "";
    private java.time.Duration timeout = java.time.Duration.ofSeconds(15);
    /**
     * 200 MB, which is 209,715,200 bytes; the trailing L makes the last multiplication long.
     */
    private long maxDownloadBytes = 200 * 1024 * 1024L;
    private boolean checkOnStart = true;
    /**
     * Six hours in milliseconds.
     */
    private long checkIntervalMillis = 21_600_000L;
    private boolean notifyOnJoin = true;
    private boolean autoDownload;
    private boolean allowRestart;
    private int restartDelaySeconds = 10;

    /** Milliseconds the last startup took. */
    private long startupMillis;

    /**
     * Order matters: MessageService reads through the ConfigService built just before it, and
     * services that receive this see null from accessors for anything built after them.
     */
    public ControlCore(Plugin plugin) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();

        this.configs = new ConfigService(plugin);
        this.messages = new MessageService(configs);
        this.scheduler = new Scheduler(plugin);
        this.errors = new ErrorReporter(logger);
        this.confirm = new ChatConfirm(this);

        this.catalog = new Catalog(logger);
        // Both folders are computed at this point, from the plugin's data folder and the server's
        // update folder, before any config has been read.
        this.scanner = new SuiteScanner(catalog, logger, pluginsFolder(), updateFolder());
        this.suite = new SuiteBridge(this);

        this.license = new LicenseService(this);
        this.tickets = new TicketStore(this);
        this.ai = new AiService(this);
        this.updates = new UpdateService(this);
        this.automation = new AutomationService(this);
    }

    /** Reads the settings that are not read anywhere else. */
    public void applyConfig() {
        ConfigFile main = configs.main();
        if (main == null) {
            return; // no usable config.yml: keep the previous settings
        }

        serverId = main.getString("general.server-id", "server-1");

        scanner.configure(
                main.getBool("catalog.auto-discover", true),
                main.getString("catalog.prefix", "Shadow"));

        // Trimmed and upper-cased, so " http " becomes "HTTP" and matches the plain equals checks
        // in buildRepository.
        repositoryMode = main.getString("repository.mode", "AUTO").trim().toUpperCase(Locale.ROOT);
        repositoryUrl = main.getString("repository.url", "").trim();
        repositoryFolder = main.getString("repository.folder", "").trim();
        if (repositoryUrl.isEmpty() && repositoryFolder.isEmpty()) {
            // A fresh install knows where to look. A folder configured by hand
            // wins, so a server with no access to the internet can still point
            // the panel at its own.
            repositoryUrl = DEFAULT_REPOSITORY;
        }
        // Fallback only: the supplier built in buildRepository prefers the licence service's key.
        licenseKey = main.getString("repository.license-key", "").trim();
        // Floor of two seconds. A configured 500 ms becomes 2000 ms, and a missing key gives
        // 15,000 ms.
        timeout = java.time.Duration.ofMillis(
                Math.max(2000L, main.getMillis("repository.timeout", 15_000L)));
        // Multiplying by 1024L keeps this in long. The upper bound 4096 gives 4,294,967,296 bytes,
        // which would overflow an int.
        maxDownloadBytes = main.getInt("repository.max-download-mb", 200, 1, 4096) * 1024L * 1024L;

        checkOnStart = main.getBool("check.on-start", true);
        // Not bounded here; scheduleChecks treats zero or less as no repeating check and raises
        // short intervals to one minute.
        checkIntervalMillis = main.getMillis("check.interval", 21_600_000L);
        notifyOnJoin = main.getBool("check.notify-admins", true);
        autoDownload = main.getBool("updates.auto-download", false);
        allowRestart = main.getBool("updates.allow-restart", false);
        restartDelaySeconds = main.getInt("updates.restart-delay-seconds", 10, 0, 600);

        // Runs last so the repository is built from the values just read; a null from
        // buildRepository is passed on as is.
        updates.repository(buildRepository());
    }

    /** Reads everything from disk again. */
    public void reload() {
        // Files are loaded before applyConfig, which reads configs.main(), and the catalogue is
        // loaded from the freshly read catalog file.
        configs.load();
        applyConfig();
        messages.load();
        catalog.load(configs.catalog(), configs.bundledYaml("catalog.yml"));
        ai.start();
        automation.reload();
        updates.rescan(null);
        // check.interval may have changed.
        if (plugin instanceof ShadowControlPlugin plugin) {
            plugin.scheduleChecks();
        }

        List<String> problems = configs.problems();
        if (!problems.isEmpty()) {
            logger.warning("Configuration problems found (" + problems.size() + "):");
            for (String message : problems) logger.warning("  " + message);
        }
    }

    /**
     * Resolves the mode. AUTO with a URL gives HTTP, and AUTO with only a folder gives LOCAL. HTTP
     * and LOCAL are taken literally, so LOCAL with a URL set still reads the folder. OFF gives
     * null. Because applyConfig always leaves a URL or a folder, AUTO never falls through.
     */
    private Repository buildRepository() {
        String mode = repositoryMode;
        boolean wantHttp = mode.equals("HTTP") || (mode.equals("AUTO") && !repositoryUrl.isEmpty());
        boolean wantLocal = mode.equals("LOCAL") || (mode.equals("AUTO") && repositoryUrl.isEmpty() && !repositoryFolder.isEmpty());

        if (mode.equals("OFF")) return null;

        if (wantHttp) {
            if (repositoryUrl.isEmpty()) {
                logger.warning("repository.mode is HTTP but repository.url is empty.");
                return null;
            }
            try {
                // Address errors thrown while building the repository land in the catch below. The
                // lambda calls license.rawKey() each time it is invoked, so a key activated later
                // is picked up without rebuilding the repository.
                HttpRepository http = new HttpRepository(
                        repositoryUrl,
                        () -> {
                            // The licence service's key wins; the one in
                            // config.yml only remains as a fallback.
                            String signed = license.rawKey();
                            return (signed == null || signed.isBlank()) ? licenseKey : signed;
                        },
                        serverId,
                        "ShadowControl/" + version() + " (Paper " + Bukkit.getMinecraftVersion() + ")",
                        timeout, maxDownloadBytes);
                if (!http.secure()) {
                    logger.warning("repository.url is not https. Anybody on the network between this server and the repository can replace what you download.");
                }
                return http;
            } catch (Exception exception) {
                logger.warning("repository.url is not a valid address: " + exception.getMessage());
                return null;
            }
        }

        if (wantLocal) {
            if (repositoryFolder.isEmpty()) {
                logger.warning("repository.mode is LOCAL but repository.folder is empty.");
                return null;
            }
            try {
                // A relative path is resolved against the process working directory. It is then
                // normalized, so a dotted spelling of the plugins folder is still caught by the
                // comparison below.
                java.nio.file.Path folder = java.nio.file.Path.of(repositoryFolder).toAbsolutePath().normalize();
                if (folder.equals(pluginsFolder())) {
                    logger.warning("repository.folder points at the plugins folder itself. Use a separate folder, otherwise there is nothing to update from.");
                    return null;
                }
                return new LocalRepository(folder, maxDownloadBytes);
            } catch (Exception exception) {
                logger.warning("repository.folder is not a valid path: " + exception.getMessage());
                return null;
            }
        }

        // Only reached for a mode other than AUTO, HTTP, LOCAL or OFF, and it logs nothing.
        return null;
    }

    /**
     * Parent of the data folder: a data folder such as plugins/X gives plugins.
     */
    public java.nio.file.Path pluginsFolder() {
        return plugin.getDataFolder().getAbsoluteFile().getParentFile().toPath();
    }

    /** The server's update folder. */
    public java.nio.file.Path updateFolder() {
        return Bukkit.getUpdateFolderFile().getAbsoluteFile().toPath();
    }

    public java.nio.file.Path downloadsFolder() {
        // Unlike the two folders above, this path is not made absolute.
        return plugin.getDataFolder().toPath().resolve("downloads");
    }

    // ===== accessors =========================================================

    public Plugin plugin() { return plugin; }
    public Logger logger() { return logger; }
    public ConfigService configs() { return configs; }
    public MessageService messages() { return messages; }
    public Scheduler scheduler() { return scheduler; }
    public ErrorReporter errors() { return errors; }
    public ChatConfirm confirm() { return confirm; }
    public Catalog catalog() { return catalog; }
    public SuiteScanner scanner() { return scanner; }
    public SuiteBridge suite() { return suite; }
    public LicenseService license() { return license; }
    public AiService ai() { return ai; }
    public TicketStore tickets() { return tickets; }
    public UpdateService updates() { return updates; }
    public AutomationService automation() { return automation; }
    /**
     * Builds a new layout on every call from the named menu config and the current messages.
     */
    public MenuLayout menu(String name) { return new MenuLayout(configs.menu(name), messages); }

    public String version() { return plugin.getPluginMeta().getVersion(); }
    public String serverId() { return serverId; }
    /**
     * True only when config.yml holds a non-empty repository.license-key; a key known only to the
     * licence service does not count here.
     */
    public boolean licensed() { return !licenseKey.isEmpty(); }
    public long maxDownloadBytes() { return maxDownloadBytes; }
    public boolean checkOnStart() { return checkOnStart; }
    public long checkIntervalMillis() { return checkIntervalMillis; }
    public boolean notifyOnJoin() { return notifyOnJoin; }
    public boolean autoDownload() { return autoDownload; }
    public boolean allowRestart() { return allowRestart; }
    public int restartDelaySeconds() { return restartDelaySeconds; }
    public long startupMillis() { return startupMillis; }
    /**
     * Set once by the plugin at the end of onEnable; zero until then.
     */
    public void startupMillis(long value) { startupMillis = value; }

    /** Restart requested from the panel: handed to the automation service. */
    public void restartServer() {
        logger.warning("A restart was requested from the ShadowControl panel.");
        // Both arguments are passed as null.
        automation.restartNow(null, null);
    }
}
