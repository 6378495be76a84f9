// Stand-in for the Bukkit API type org.bukkit.configuration.MemorySection, written for the plug-in's own build; not the real server.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A configuration section kept in memory, in insertion order. */
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection parent;
    private final String fullPath;

    /** A root section. */
    protected MemorySection() {
        this.parent = null;
        this.fullPath = "";
    }

    protected MemorySection(MemorySection parent, String key) {
        this.parent = parent;
        this.fullPath = parent.fullPath.isEmpty() ? key : parent.fullPath + "." + key;
    }

    /** The root's defaults; null when none. Overridden by the root. */
    protected ConfigurationSection rootDefaults() {
        return parent == null ? null : root().rootDefaults();
    }

    /** Whether the root copies its defaults in. Overridden by the root. */
    protected boolean rootCopyDefaults() {
        return parent != null && root().rootCopyDefaults();
    }

    private MemorySection root() {
        MemorySection s = this;
        while (s.parent != null) s = s.parent;
        return s;
    }

    private String absolute(String path) {
        return fullPath.isEmpty() ? path : fullPath + "." + path;
    }

    protected Object getDefault(String path) {
        ConfigurationSection defaults = rootDefaults();
        return defaults == null ? null : defaults.get(absolute(path));
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        // The section's own keys come first and the defaults' keys after; Bukkit adds the
        // defaults' keys first, so the iteration order differs when both hold keys.
        collectKeys(this, "", deep, keys);
        if (rootCopyDefaults()) {
            ConfigurationSection defaults = rootDefaults();
            Object section = defaults == null ? null : (fullPath.isEmpty() ? defaults : defaults.get(fullPath));
            if (section instanceof MemorySection defaultSection) {
                collectKeys(defaultSection, "", deep, keys);
            }
        }
        return keys;
    }

    private static void collectKeys(MemorySection section, String prefix, boolean deep, Set<String> keys) {
        for (Map.Entry<String, Object> entry : section.map.entrySet()) {
            String key = prefix + entry.getKey();
            keys.add(key);
            if (deep && entry.getValue() instanceof MemorySection child) {
                collectKeys(child, key + ".", true, keys);
            }
        }
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public boolean isSet(String path) {
        return rootCopyDefaults() ? contains(path) : get(path, null) != null;
    }

    @Override
    public Object get(String path) {
        return get(path, getDefault(path));
    }

    @Override
    public Object get(String path, Object def) {
        if (path == null) throw new IllegalArgumentException("Path cannot be null");
        if (path.isEmpty()) return this;
        MemorySection section = this;
        // Paths are always split on '.' here, whereas Bukkit takes the separator from the root's
        // options.
        String[] parts = path.split("\\.", -1);
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = section.map.get(parts[i]);
            if (!(next instanceof MemorySection child)) return def;
            section = child;
        }
        Object value = section.map.get(parts[parts.length - 1]);
        return value == null ? def : value;
    }

    @Override
    public void set(String path, Object value) {
        if (path == null || path.isEmpty()) throw new IllegalArgumentException("Cannot set to an empty path");
        String[] parts = path.split("\\.", -1);
        MemorySection section = this;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = section.map.get(parts[i]);
            if (!(next instanceof MemorySection)) {
                if (value == null) return;
                next = new MemorySection(section, parts[i]);
                section.map.put(parts[i], next);
            }
            section = (MemorySection) next;
        }
        String key = parts[parts.length - 1];
        if (value == null) {
            section.map.remove(key);
        } else if (value instanceof Map<?, ?> values) {
            // A Map becomes a section here; Bukkit's set stores the Map as it is, so
            // getConfigurationSection on that path gives null there, and only createSection with a
            // map converts one.
            MemorySection child = new MemorySection(section, key);
            section.map.put(key, child);
            child.putAll(values);
        } else if (value instanceof MemorySection other) {
            MemorySection child = new MemorySection(section, key);
            section.map.put(key, child);
            child.copyFrom(other);
        } else {
            section.map.put(key, value);
        }
    }

    /** Puts a loaded map in, its nested maps as sections and its keys as text. */
    protected void putAll(Map<?, ?> values) {
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            String key = String.valueOf(entry.getKey());
            if (entry.getValue() instanceof Map<?, ?> nested) {
                MemorySection child = new MemorySection(this, key);
                map.put(key, child);
                child.putAll(nested);
            } else if (entry.getValue() != null) {
                map.put(key, entry.getValue());
            }
        }
    }

    private void copyFrom(MemorySection other) {
        for (Map.Entry<String, Object> entry : other.map.entrySet()) {
            set(entry.getKey(), entry.getValue() instanceof List<?> list ? new ArrayList<>(list) : entry.getValue());
        }
    }

    /** The section as plain nested maps, for saving. */
    protected Map<String, Object> toPlainMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object value = entry.getValue();
            out.put(entry.getKey(), value instanceof MemorySection child ? child.toPlainMap() : value);
        }
        return out;
    }

    @Override
    public ConfigurationSection createSection(String path) {
        set(path, new LinkedHashMap<>());
        return (ConfigurationSection) get(path, null);
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path, null);
        if (value != null) {
            return value instanceof ConfigurationSection section ? section : null;
        }
        return getDefault(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    private static String asString(Object value) {
        if (value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof Character) {
            return String.valueOf(value);
        }
        return null;
    }

    @Override
    public String getString(String path) {
        return getString(path, asString(getDefault(path)));
    }

    @Override
    public String getString(String path, String def) {
        // Only strings, numbers, booleans and characters give text here; Bukkit's getString
        // returns toString() of any non-null value, such as a list, where this gives def.
        String value = asString(get(path, def));
        return value != null ? value : def;
    }

    @Override
    public int getInt(String path) {
        return getInt(path, getDefault(path) instanceof Number n ? n.intValue() : 0);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path, def) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, getDefault(path) instanceof Boolean b && b);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean b ? b : def;
    }

    @Override
    public List<?> getList(String path) {
        return getList(path, getDefault(path) instanceof List<?> list ? list : null);
    }

    @Override
    public List<?> getList(String path, List<?> def) {
        return get(path, def) instanceof List<?> list ? list : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<?> list = getList(path);
        List<String> out = new ArrayList<>();
        if (list == null) return out;
        for (Object item : list) {
            String text = asString(item);
            if (text != null) out.add(text);
        }
        return out;
    }

    @Override
    public void addDefault(String path, Object value) {
        if (parent == null) {
            throw new UnsupportedOperationException("This root keeps no defaults");
        }
        root().addDefault(absolute(path), value);
    }

    @Override
    public String toString() {
        // Prints the contents; Bukkit's MemorySection prints the path and the root's class name
        // instead.
        return getClass().getSimpleName() + "[path='" + fullPath + "', " + toPlainMap() + "]";
    }
}
