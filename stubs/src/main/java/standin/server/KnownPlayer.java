// Stand-in server (not the real one), written for the plug-in's own build: what the server keeps of a player between sessions.
package standin.server;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.OfflinePlayer;

/** Name, offline-mode UUID, op, granted permissions and inventory of a player, online or not. */
final class KnownPlayer implements OfflinePlayer {
    final String name;
    final UUID uuid;
    final PlayerSlots inventory;
    final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    volatile boolean op;
    volatile boolean joinedEver;
    volatile StandInPlayer session;

    KnownPlayer(String name) {
        this.name = name;
        this.uuid = uuidOf(name);
        this.inventory = new PlayerSlots(name);
    }

    static UUID uuidOf(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public boolean isOnline() {
        return session != null;
    }

    @Override
    public String toString() {
        return "OfflinePlayer[" + name + "]";
    }
}
