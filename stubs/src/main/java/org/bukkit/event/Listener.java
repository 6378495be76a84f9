// Stand-in for the Bukkit API type org.bukkit.event.Listener, written for the plug-in's own build; not the real server.
package org.bukkit.event;

/** Marks a class whose @EventHandler methods receive events. */
public interface Listener {
}
