// Stand-in for the Bukkit API type org.bukkit.inventory.PlayerInventory, written for the plug-in's own build; not the real server.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/** A player's own 36 slots (0-8 the hotbar). */
public interface PlayerInventory extends Inventory {
    @Override
    HumanEntity getHolder();
}
