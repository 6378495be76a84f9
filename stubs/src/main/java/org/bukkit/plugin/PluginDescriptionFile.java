// Stand-in for the Bukkit API type org.bukkit.plugin.PluginDescriptionFile, written for the plug-in's own build; not the real server.
package org.bukkit.plugin;

/** A plug-in's name and version, as its plugin.yml gives them. */
public final class PluginDescriptionFile {
    private final String name;
    private final String version;

    public PluginDescriptionFile(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getFullName() {
        return name + " v" + version;
    }
}
