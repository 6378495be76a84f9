// Stand-in server (not the real one), written for the plug-in's own build: a UUID of someone who never joined.
package standin.server;

import java.util.UUID;

import org.bukkit.OfflinePlayer;

/** A player never seen here: no name, never online. */
record UnknownPlayer(UUID uuid) implements OfflinePlayer {
    @Override
    public String getName() {
        return null;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public boolean isOnline() {
        return false;
    }
}
