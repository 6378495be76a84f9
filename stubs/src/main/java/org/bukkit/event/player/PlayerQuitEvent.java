// Stand-in for the Bukkit API type org.bukkit.event.player.PlayerQuitEvent, written for the plug-in's own build; not the real server.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** A player left. */
public class PlayerQuitEvent extends PlayerEvent {
    public PlayerQuitEvent(Player who) {
        super(who);
    }
}
