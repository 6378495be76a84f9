// Stand-in for the Bukkit API type org.bukkit.configuration.file.YamlConfigurationOptions, written for the plug-in's own build; not the real server.
package org.bukkit.configuration.file;

/** Options of a YAML configuration: copy the defaults in when saving, and a header comment. */
public class YamlConfigurationOptions {
    private final YamlConfiguration configuration;
    private String header;

    YamlConfigurationOptions(YamlConfiguration configuration) {
        this.configuration = configuration;
    }

    public YamlConfigurationOptions copyDefaults(boolean value) {
        configuration.copyDefaults(value);
        return this;
    }

    public String header() {
        return header;
    }

    public YamlConfigurationOptions header(String value) {
        this.header = value;
        return this;
    }
}
