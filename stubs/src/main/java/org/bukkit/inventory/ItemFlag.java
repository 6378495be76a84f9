// Stand-in for the Bukkit API type org.bukkit.inventory.ItemFlag, written for the plug-in's own build; not the real server.
package org.bukkit.inventory;

/** Parts of an item's tooltip that can be hidden. */
public enum ItemFlag {
    HIDE_ENCHANTS, HIDE_ATTRIBUTES, HIDE_UNBREAKABLE
}
