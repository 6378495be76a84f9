// Stand-in for the Bukkit API type org.bukkit.event.Cancellable, written for the plug-in's own build; not the real server.
package org.bukkit.event;

/** An event whose outcome a listener can cancel. */
public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
