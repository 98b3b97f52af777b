/*
 * Keeps the automation's memory between starts in mutable public fields and persists them as YAML.
 * The expected order is construct, then load, which returns the same instance and does nothing
 * when there is no file. Callers then mutate the fields and call save. save rebuilds the whole
 * document through text and replaces the file via a temporary copy. Zero-valued skip, postponement
 * and health entries are left out of the file, and load reads them back as zero.
 */
package net.lorletix.control.automation;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * What the automation remembers between one start and the next.
 *
 * <p>The file is <tt>automation-state.yml</tt>, not a setting: the plugin
 * writes it and rewrites it whole on every save.
 */
public final class AutomationState {

    public record LastRestart(
            long requestedAt,
            long plannedFor,
            String origin,
            String trigger,
            String reason,
            String method,
            String by) {
    }

    /**
     * Both values read as 0 when the task has no entry in the file.
     */
    public record TaskMemory(long lastRun, long lastDue) {
    }

    /**
     * May be null: exists is then false, load changes nothing and save does nothing.
     */
    private final File file;

    public boolean running;
    public long startedAt;
    public long stoppedAt;

    public LastRestart lastRestart;
    public boolean afterStartPending;
    public long skipUntil;

    /**
     * postponedTimes is written only while postponedTarget is above zero, so a count without a
     * target is lost on reload.
     */
    public long postponedTarget;
    public int postponedTimes;

    /**
     * Saved only while healthCount is above zero; healthDay holds LocalDate.toString text for
     * comparison with today.
     */
    public String healthDay = "";
    public int healthCount;

    public boolean tasksPaused;
    /**
     * Cleared and refilled on every load with a file, so names removed from the file do not
     * linger.
     */
    public final Map<String, TaskMemory> tasks = new LinkedHashMap<>();
    public final Map<String, Boolean> overrides = new LinkedHashMap<>();

    public AutomationState(File file) {
        this.file = file;
    }

    /** Whether the state file is there. */
    public boolean exists() {
        return file != null && file.isFile();
    }

    /**
     * Fields with no key in the file take the read defaults, except lastRestart, which is left as
     * it was when last-restart is absent.
     */
    public AutomationState load() {
        if (!exists()) return this;

        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        this.running = yaml.getBoolean("running", false);
        this.startedAt = yaml.getLong("started-at", 0L);
        this.stoppedAt = yaml.getLong("stopped-at", 0L);

        ConfigurationSection last = yaml.getConfigurationSection("last-restart");
        if (last != null) {
            this.lastRestart = new LastRestart(
                    last.getLong("requested-at"),
                    last.getLong("planned-for"),
                    last.getString("origin", ""),
                    last.getString("trigger", ""),
                    last.getString("reason", ""),
                    last.getString("method", ""),
                    last.getString("by", ""));
        }
        this.afterStartPending = yaml.getBoolean("after-start-pending", false);
        this.skipUntil = yaml.getLong("skip-until", 0L);
        this.postponedTarget = yaml.getLong("postponed.target", 0L);
        this.postponedTimes = yaml.getInt("postponed.times", 0);

        this.healthDay = yaml.getString("health.day", "");
        this.healthCount = yaml.getInt("health.count", 0);

        this.tasksPaused = yaml.getBoolean("tasks-paused", false);

        this.tasks.clear();
        ConfigurationSection t = yaml.getConfigurationSection("tasks");
        if (t != null) {
            for (String name : t.getKeys(false)) {
                tasks.put(name, new TaskMemory(
                        t.getLong(name + ".last-run", 0L),
                        t.getLong(name + ".last-due", 0L)));
            }
        }

        this.overrides.clear();
        ConfigurationSection o = yaml.getConfigurationSection("task-switches");
        if (o != null) {
            for (String name : o.getKeys(false)) overrides.put(name, o.getBoolean(name));
        }
        return this;
    }

    public String text() {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.options().setHeader(List.of(
                "ShadowControl - automation-state.yml",
                "Written by the plugin: what the automation remembers between two starts.",
                "Not a setting. Delete it with the server stopped to forget everything."));
        yaml.set("running", running);
        yaml.set("started-at", startedAt);
        yaml.set("stopped-at", stoppedAt);
        // A null lastRestart writes no section, and load then leaves the field untouched.
        if (lastRestart != null) {
            yaml.set("last-restart.requested-at", lastRestart.requestedAt());
            yaml.set("last-restart.planned-for", lastRestart.plannedFor());
            yaml.set("last-restart.origin", lastRestart.origin());
            yaml.set("last-restart.trigger", lastRestart.trigger());
            yaml.set("last-restart.reason", lastRestart.reason());
            yaml.set("last-restart.method", lastRestart.method());
            yaml.set("last-restart.by", lastRestart.by());
        }
        yaml.set("after-start-pending", afterStartPending);
        // Skipped at zero; load's default of 0 restores the same value.
        if (skipUntil > 0) yaml.set("skip-until", skipUntil);
        if (postponedTarget > 0) {
            yaml.set("postponed.target", postponedTarget);
            yaml.set("postponed.times", postponedTimes);
        }
        if (healthCount > 0) {
            yaml.set("health.day", healthDay);
            yaml.set("health.count", healthCount);
        }
        yaml.set("tasks-paused", tasksPaused);
        // Task names become YAML path segments under tasks.
        for (Map.Entry<String, TaskMemory> e : tasks.entrySet()) {
            yaml.set("tasks." + e.getKey() + ".last-run", e.getValue().lastRun());
            yaml.set("tasks." + e.getKey() + ".last-due", e.getValue().lastDue());
        }
        for (Map.Entry<String, Boolean> e : overrides.entrySet()) {
            yaml.set("task-switches." + e.getKey(), e.getValue());
        }
        return yaml.saveToString();
    }

    /** Writes a temporary file first and moves it over the old one, atomically where the file system allows. */
    public void save() throws IOException {
        if (file == null) return;
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();

        String text = text();
        // The temporary file sits beside the target, so the move stays on one file system and the
        // old file is untouched if the write fails.
        File temp = new File(file.getPath() + ".tmp");
        Files.writeString(temp.toPath(), text, StandardCharsets.UTF_8);
        try {
            Files.move(temp.toPath(), file.toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException atomicNotSupported) {
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    // --- convenience ---------------------------------------------------------

    public int healthToday(LocalDate today) {
        // A count stored for any other day reads as 0 without being cleared.
        return today.toString().equals(healthDay) ? healthCount : 0;
    }

    public void countHealth(LocalDate today) {
        // On the first count of a new day, the stored day is replaced and the counter restarts: a
        // count of 2 from yesterday becomes 1 for today.
        if (!today.toString().equals(healthDay)) {
            healthDay = today.toString();
            healthCount = 0;
        }
        healthCount++;
    }

    public TaskMemory task(String name) {
        // An unknown name gets a new zero memory that is not put into the map.
        return tasks.getOrDefault(name, new TaskMemory(0L, 0L));
    }
}
