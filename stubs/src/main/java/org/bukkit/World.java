// Stand-in for the Bukkit API type org.bukkit.World, written for the plug-in's own build; not the real server.
package org.bukkit;

import org.bukkit.inventory.ItemStack;

/** The one world of the stand-in; only dropping items at a place is offered. */
public interface World {
    String getName();

    void dropItemNaturally(Location location, ItemStack item);
}
