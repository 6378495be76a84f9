// Stand-in for the Bukkit API type org.bukkit.NamespacedKey, written for the plug-in's own build; not the real server.
package org.bukkit;

import java.io.Serializable;
import java.util.Locale;
import java.util.regex.Pattern;

import org.bukkit.plugin.Plugin;

/** A namespace and a key: the plug-in's lowercased name, or "minecraft". */
public final class NamespacedKey implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Pattern VALID_KEY = Pattern.compile("[a-z0-9/._-]+");
    private static final Pattern VALID_NAMESPACE = Pattern.compile("[a-z0-9._-]+");

    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        if (namespace == null || !VALID_NAMESPACE.matcher(namespace).matches()) {
            throw new IllegalArgumentException("Invalid namespace: " + namespace);
        }
        if (key == null || !VALID_KEY.matcher(key).matches()) {
            throw new IllegalArgumentException("Invalid key: " + key);
        }
        this.namespace = namespace;
        // Unlike Bukkit, this stub has no length check, so a key whose namespace:key text is 256
        // characters or longer is accepted instead of refused with IllegalArgumentException.
        this.key = key;
    }

    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key == null ? null : key.toLowerCase(Locale.ROOT));
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey("minecraft", key);
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NamespacedKey other && namespace.equals(other.namespace) && key.equals(other.key);
    }

    @Override
    public int hashCode() {
        return namespace.hashCode() * 31 + key.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
