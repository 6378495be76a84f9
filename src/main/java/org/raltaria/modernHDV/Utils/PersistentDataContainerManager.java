/*
 * Static helpers read, write, test and strip values in an ItemStack's persistent data container.
 * Each method fetches the item's meta and works on that meta's container. Methods that change the
 * container then write the meta back with setItemMeta, because edits to the fetched meta do not
 * reach the item otherwise. A null item or null meta makes each method do nothing, or return the
 * default or false.
 */
package org.raltaria.modernHDV.Utils;

import java.util.List;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public class PersistentDataContainerManager {

    /**
     * A null item, key or meta returns with no change; otherwise the meta is written back even if
     * the key was never present.
     */
    public static void removehiddenkey(ItemStack item, NamespacedKey namespacedKey) {
        if (item == null) return;
        if (namespacedKey == null) return;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return;
        meta.getPersistentDataContainer().remove(namespacedKey);
        item.setItemMeta(meta);
    }

    /**
     * Removes every listed key in a single meta fetch and write-back, instead of one round-trip
     * per key as removehiddenkey would need.
     */
    public static void removeMutliplehiddenkey(ItemStack item, List<NamespacedKey> namespacedKey) {
        if (item == null) return;
        if (namespacedKey == null) return;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return;
        for (NamespacedKey key : namespacedKey) {
            meta.getPersistentDataContainer().remove(key);
        }
        item.setItemMeta(meta);
    }

    /**
     * The type's primitive and complex sides are the same T, so value is stored as given under
     * key, replacing any earlier value.
     */
    public static <T> void setHiddenKey(NamespacedKey key, ItemStack item, PersistentDataType<T, T> type, T value) {
        if (item == null) return;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return;
        meta.getPersistentDataContainer().set(key, type, value);
        item.setItemMeta(meta);
    }

    /**
     * A missing key makes get return null, which is replaced by defaultvalue; for example, an
     * untagged item with default 0 yields 0.
     */
    public static <T> T getHiddenKey(NamespacedKey key, ItemStack item, PersistentDataType<T, T> type, T defaultvalue) {
        if (item == null) return defaultvalue;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return defaultvalue;
        T value = meta.getPersistentDataContainer().get(key, type);
        return value != null ? value : defaultvalue;
    }

    /**
     * The check covers both the key and the given type, so a key stored under a different type
     * reports false.
     */
    public static <T> boolean hasHiddenKey(NamespacedKey key, ItemStack item, PersistentDataType<T, T> type) {
        if (item == null) return false;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return false;
        return meta.getPersistentDataContainer().has(key, type);
    }
}
