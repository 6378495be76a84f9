// Stand-in for the Bukkit API type org.bukkit.configuration.file.FileConfiguration, written for the plug-in's own build; not the real server.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;

/** A root configuration read from and written to a file (UTF-8), with optional defaults. */
public abstract class FileConfiguration extends MemorySection {
    private FileConfiguration defaults;
    private boolean copyDefaults;

    protected FileConfiguration() {
        super();
    }

    @Override
    protected ConfigurationSection rootDefaults() {
        return defaults;
    }

    @Override
    protected boolean rootCopyDefaults() {
        return copyDefaults;
    }

    void copyDefaults(boolean value) {
        this.copyDefaults = value;
    }

    /** Values absent from this configuration are looked up there. */
    public void setDefaults(FileConfiguration defaults) {
        // Null is taken and clears the defaults; Bukkit rejects a null argument with an exception.
        this.defaults = defaults;
    }

    @Override
    public void addDefault(String path, Object value) {
        if (defaults == null) {
            defaults = new YamlConfiguration();
        }
        defaults.set(path, value);
    }

    /** Copies the defaults that this configuration lacks into it. */
    protected void copyMissingDefaults() {
        if (copyDefaults && defaults != null) {
            for (String key : defaults.getKeys(true)) {
                Object value = defaults.get(key, null);
                if (!(value instanceof ConfigurationSection) && get(key, null) == null) {
                    set(key, value);
                }
            }
        }
    }

    public abstract String saveToString();

    public abstract void loadFromString(String contents) throws InvalidConfigurationException;

    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public void load(File file) throws IOException, InvalidConfigurationException {
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            load(reader);
        }
    }

    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        // The reader is read whole and left open; Bukkit reads it line by line, ends each line
        // with '\n' and closes it.
        Writer text = new StringWriter();
        reader.transferTo(text);
        loadFromString(text.toString());
    }
}
