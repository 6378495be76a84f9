// Stand-in for the Bukkit API type org.bukkit.configuration.ConfigurationSection, written for the plug-in's own build; not the real server.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

/**
 * A section of a configuration: keys in insertion order, dotted paths into sub-sections. Values
 * absent here come from the root's defaults where the getter takes no default of its own.
 */
public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);

    boolean contains(String path);

    boolean isSet(String path);

    Object get(String path);

    Object get(String path, Object def);

    /** Sets a value; null removes it, a Map becomes a section, missing parent sections are created. */
    void set(String path, Object value);

    ConfigurationSection createSection(String path);

    boolean isConfigurationSection(String path);

    ConfigurationSection getConfigurationSection(String path);

    /** Strings, and numbers and booleans as their text; null for anything else. */
    String getString(String path);

    String getString(String path, String def);

    int getInt(String path);

    int getInt(String path, int def);

    boolean getBoolean(String path);

    boolean getBoolean(String path, boolean def);

    List<?> getList(String path);

    List<?> getList(String path, List<?> def);

    /** The list's strings, numbers and booleans as text; empty when there is no list. */
    List<String> getStringList(String path);

    void addDefault(String path, Object value);

}
