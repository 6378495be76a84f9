// Stand-in server (not the real one), written for the plug-in's own build: a player's own inventory.
package standin.server;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.PlayerInventory;

/** A player's 36 slots; it outlives a session, its holder is the player's latest session. */
final class PlayerSlots extends SlotInventory implements PlayerInventory {
    private volatile HumanEntity owner;

    PlayerSlots(String playerName) {
        super(null, 36, playerName);
    }

    void setOwner(HumanEntity owner) {
        this.owner = owner;
    }

    @Override
    public HumanEntity getHolder() {
        return owner;
    }
}
