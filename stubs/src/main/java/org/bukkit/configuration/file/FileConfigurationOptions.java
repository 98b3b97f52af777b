// Stand-in for the Paper API: only the members this plug-in calls.
package org.bukkit.configuration.file;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.bukkit.configuration.MemoryConfigurationOptions;
import org.jetbrains.annotations.Nullable;

public class FileConfigurationOptions extends MemoryConfigurationOptions {
    private List<String> header = List.of();
    private List<String> footer = List.of();
    private boolean parseComments = true;

    protected FileConfigurationOptions(FileConfiguration configuration) { super(configuration); }

    @Override
    public FileConfigurationOptions copyDefaults(boolean value) {
        super.copyDefaults(value);
        return this;
    }

    /** Header lines without the leading "# "; null entries are blank lines. */
    public List<String> getHeader() { return header; }

    public FileConfigurationOptions setHeader(@Nullable List<String> value) {
        header = value == null ? List.of() : new ArrayList<>(value);
        return this;
    }

    public List<String> getFooter() { return footer; }

    public FileConfigurationOptions setFooter(@Nullable List<String> value) {
        footer = value == null ? List.of() : new ArrayList<>(value);
        return this;
    }

    @Deprecated
    public FileConfigurationOptions header(@Nullable String value) {
        return setHeader(value == null ? null : Arrays.asList(value.split("\n")));
    }

    /**
     * There is no setter, so parseComments is always true here; Bukkit can switch it off with
     * parseComments(boolean).
     */
    public boolean parseComments() { return parseComments; }
}
