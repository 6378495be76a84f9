// Stand-in for the Bukkit API type org.bukkit.event.inventory.InventoryEvent, written for the plug-in's own build; not the real server.
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;

/** An event about an inventory view; getInventory() is its top inventory. */
public abstract class InventoryEvent extends Event {
    private final Inventory inventory;

    protected InventoryEvent(Inventory inventory) {
        this.inventory = inventory;
    }

    public Inventory getInventory() {
        return inventory;
    }
}
