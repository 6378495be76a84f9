// Stand-in for the Bukkit API type org.bukkit.plugin.PluginManager, written for the plug-in's own build; not the real server.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

/** Finds, disables and wires plug-ins; dispatches events. */
public interface PluginManager {
    /** A loaded plug-in by name, enabled or not; null when none. */
    Plugin getPlugin(String name);

    Plugin[] getPlugins();

    /** Calls onDisable, cancels its tasks and unregisters its listeners. */
    void disablePlugin(Plugin plugin);

    /** Registers the listener's @EventHandler methods. */
    void registerEvents(Listener listener, Plugin plugin);

    /** Calls each handler whose parameter type accepts the event, in registration order. */
    void callEvent(Event event);
}
