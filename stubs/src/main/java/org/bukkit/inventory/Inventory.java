// Stand-in for the Bukkit API type org.bukkit.inventory.Inventory, written for the plug-in's own build; not the real server.
package org.bukkit.inventory;

import java.util.HashMap;

/**
 * Slots of item stacks. setItem stores a copy; getItem gives the stored stack itself (null when
 * empty), so changing it changes the slot.
 */
public interface Inventory {
    int getSize();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    /** Fills similar stacks, then empty slots; returns what did not fit, by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    /** Takes from similar stacks; returns what was missing, by argument index. */
    HashMap<Integer, ItemStack> removeItem(ItemStack... items);

    /** First empty slot, -1 when full. */
    int firstEmpty();

    /** The stored stacks, null for empty slots. */
    ItemStack[] getContents();

    InventoryHolder getHolder();
}
