package net.lorletix.control.core.config;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.lorletix.control.core.util.TimeUtil;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * One YAML file in the data folder, read once when built. ConfigService builds fresh instances on
 * every load, so there is no reload here. Methods are synchronized because the AI budget saves its
 * file from background threads.
 */
public final class ConfigFile {

    private final File file;
    private final YamlConfiguration yaml = new YamlConfiguration();
    private final List<String> problems = new ArrayList<>();

    /**
     * A missing file is not a problem: some files are opened before they are first written. A file
     * that does not parse leaves every getter on its default and records one problem.
     */
    public ConfigFile(final String id, final File file) {
        this.file = file;
        if (!file.isFile()) return;
        try {
            yaml.load(file);
        } catch (final IOException | InvalidConfigurationException error) {
            problems.add(id + ": " + error.getMessage());
        }
    }

    public List<String> problems() {
        return problems;
    }

    public boolean exists() {
        return file.isFile();
    }

    //The parsed file itself, for readers that walk whole sections.
    public synchronized YamlConfiguration raw() {
        return yaml;
    }

    public synchronized String getString(final String path, final String def) {
        final Object value = yaml.get(path);
        return value == null || value instanceof ConfigurationSection ? def : value.toString();
    }

    //Also reads yes/no and on/off written as text.
    public synchronized boolean getBool(final String path, final boolean def) {
        final Object value = yaml.get(path);
        if (value instanceof Boolean b) return b;
        if (value == null) return def;
        return switch (value.toString().trim().toLowerCase(Locale.ROOT)) {
            case "true", "yes", "on" -> true;
            case "false", "no", "off" -> false;
            default -> def;
        };
    }

    public synchronized int getInt(final String path, final int def) {
        final Double value = number(path);
        return value == null ? def : (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, value));
    }

    //Clamped into [min, max]: callers rely on the bounds.
    public int getInt(final String path, final int def, final int min, final int max) {
        return Math.max(min, Math.min(max, getInt(path, def)));
    }

    public synchronized double getDouble(final String path, final double def) {
        final Double value = number(path);
        return value == null ? def : value;
    }

    /**
     * A duration in milliseconds. A bare number is milliseconds (15000); text with units ("15s",
     * "6h", "500ms") goes through TimeUtil. Zero and negative numbers come through unchanged, since
     * some callers read them as "off".
     */
    public synchronized long getMillis(final String path, final long def) {
        final Object value = yaml.get(path);
        if (value instanceof Number n) return n.longValue();
        if (value == null) return def;
        final String text = value.toString().trim();
        try {
            return Long.parseLong(text);
        } catch (final NumberFormatException notBare) {
            final Duration parsed = TimeUtil.parse(text);
            return parsed == null ? def : parsed.toMillis();
        }
    }

    public synchronized void set(final String path, final Object value) {
        yaml.set(path, value);
    }

    public synchronized void save() throws IOException {
        yaml.save(file);
    }

    //Numbers, and numbers written as text; null for anything else.
    private Double number(final String path) {
        final Object value = yaml.get(path);
        if (value instanceof Number n) return n.doubleValue();
        if (value instanceof String s) {
            try {
                return Double.valueOf(s.trim());
            } catch (final NumberFormatException ignored) {
                return null;
            }
        }
        return null;
    }
}
