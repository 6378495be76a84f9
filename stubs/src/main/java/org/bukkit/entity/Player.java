// Stand-in for the Bukkit API type org.bukkit.entity.Player, written for the plug-in's own build; not the real server.
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;

/** A connected player. */
public interface Player extends HumanEntity, OfflinePlayer {
    void updateInventory();
}
