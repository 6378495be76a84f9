// Stand-in for the Bukkit API type org.bukkit.OfflinePlayer, written for the plug-in's own build; not the real server.
package org.bukkit;

import java.util.UUID;

/** A player known by UUID, online or not; the name is null for one who never joined. */
public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();

    boolean isOnline();
}
