// Stand-in server (not the real one), written for the plug-in's own build: a connected player.
package standin.server;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.PlayerInventory;

/**
 * One session of a player. What the player sees is printed: "[name] message", and each opened
 * inventory with its non-empty slots.
 */
final class StandInPlayer implements Player {
    private final StandInServer server;
    final KnownPlayer data;
    private volatile boolean online = true;
    private SlotInventory top;

    StandInPlayer(StandInServer server, KnownPlayer data) {
        this.server = server;
        this.data = data;
    }

    /** Ends this session: the player is offline and no longer the known player's session. */
    void goOffline() {
        online = false;
        data.session = null;
    }

    /** The open top inventory, null when none (main thread). */
    SlotInventory top() {
        return top;
    }

    @Override
    public String getName() {
        return data.name;
    }

    @Override
    public UUID getUniqueId() {
        return data.uuid;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean isOp() {
        return data.op;
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.hasPermission(data, permission);
    }

    @Override
    public void sendMessage(String message) {
        if (!online || message == null) return;
        server.show(data.name, message);
    }

    @Override
    public PlayerInventory getInventory() {
        return data.inventory;
    }

    @Override
    public void openInventory(Inventory inventory) {
        server.requireMainThread("openInventory");
        if (!online) return;
        if (!(inventory instanceof SlotInventory slots)) {
            throw new IllegalArgumentException("Not an inventory of this server: " + inventory);
        }
        if (top != null) {
            closeTop();
        }
        top = slots;
        server.show(data.name, "opens \"" + slots.title() + "\" (" + slots.getSize() + " slots)");
        server.showSlots(data.name, slots);
    }

    @Override
    public void closeInventory() {
        server.requireMainThread("closeInventory");
        if (top != null) {
            closeTop();
        }
    }

    private void closeTop() {
        SlotInventory closing = top;
        top = null;
        server.show(data.name, "closes \"" + closing.title() + "\"");
        server.getPluginManager().callEvent(new InventoryCloseEvent(this, closing));
    }

    @Override
    public void updateInventory() {
    }

    @Override
    public World getWorld() {
        return server.world();
    }

    @Override
    public Location getLocation() {
        return new Location(server.world(), 0, 64, 0);
    }

    @Override
    public String toString() {
        return "Player[" + data.name + "]";
    }
}
