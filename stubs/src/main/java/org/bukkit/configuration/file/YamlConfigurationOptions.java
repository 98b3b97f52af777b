// Stand-in for the Paper API: only the members this plug-in calls.
package org.bukkit.configuration.file;

import java.util.List;
import org.jetbrains.annotations.Nullable;

/**
 * Bukkit's indent(int) and width(int) settings are missing, so YamlConfiguration keeps its fixed
 * layout.
 */
public class YamlConfigurationOptions extends FileConfigurationOptions {
    protected YamlConfigurationOptions(YamlConfiguration configuration) { super(configuration); }

    @Override
    public YamlConfigurationOptions copyDefaults(boolean value) {
        super.copyDefaults(value);
        return this;
    }

    @Override
    public YamlConfigurationOptions setHeader(@Nullable List<String> value) {
        super.setHeader(value);
        return this;
    }

    @Override
    public YamlConfigurationOptions setFooter(@Nullable List<String> value) {
        super.setFooter(value);
        return this;
    }

    @Override
    @Deprecated
    public YamlConfigurationOptions header(@Nullable String value) {
        super.header(value);
        return this;
    }
}
