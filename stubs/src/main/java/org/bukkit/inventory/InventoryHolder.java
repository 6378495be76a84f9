// Stand-in for the Bukkit API type org.bukkit.inventory.InventoryHolder, written for the plug-in's own build; not the real server.
package org.bukkit.inventory;

/** Owner of an inventory (a player for its own, whatever a plug-in passes to createInventory). */
public interface InventoryHolder {
    Inventory getInventory();
}
