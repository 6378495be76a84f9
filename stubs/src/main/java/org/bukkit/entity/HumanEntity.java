// Stand-in for the Bukkit API type org.bukkit.entity.HumanEntity, written for the plug-in's own build; not the real server.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.PlayerInventory;

/** A human in the world: has an inventory and can look at another (the top inventory). */
public interface HumanEntity extends CommandSender, InventoryHolder {
    UUID getUniqueId();

    @Override
    PlayerInventory getInventory();

    /** Closes the inventory open before (InventoryCloseEvent), then shows this one. */
    void openInventory(Inventory inventory);

    /** Closes the open inventory (InventoryCloseEvent). */
    void closeInventory();

    World getWorld();

    Location getLocation();
}
