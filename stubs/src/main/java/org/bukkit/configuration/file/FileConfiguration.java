// Stand-in for the Paper API: only the members this plug-in calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemoryConfiguration;

public abstract class FileConfiguration extends MemoryConfiguration {
    public FileConfiguration() {
    }

    /** Writes the file in UTF-8, making its folders first. */
    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) Files.createDirectories(parent.toPath());
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public abstract String saveToString();

    public void load(File file) throws IOException, InvalidConfigurationException {
        load(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
    }

    /** Reads everything and closes the reader. */
    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        // Bukkit reads line by line and joins the lines with '\n', so line endings become '\n' and
        // a final newline is added; here the text is passed on unchanged.
        StringBuilder text = new StringBuilder();
        try (Reader in = reader) {
            char[] buffer = new char[8192];
            for (int n; (n = in.read(buffer)) > 0; ) text.append(buffer, 0, n);
        }
        loadFromString(text.toString());
    }

    public abstract void loadFromString(String contents) throws InvalidConfigurationException;

    @Override
    public FileConfigurationOptions options() {
        if (options == null) options = new FileConfigurationOptions(this);
        return (FileConfigurationOptions) options;
    }
}
