// Stand-in for the Bukkit API type org.bukkit.event.player.PlayerJoinEvent, written for the plug-in's own build; not the real server.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** A player joined. */
public class PlayerJoinEvent extends PlayerEvent {
    public PlayerJoinEvent(Player who) {
        super(who);
    }
}
