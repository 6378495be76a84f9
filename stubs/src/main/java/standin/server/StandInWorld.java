// Stand-in server (not the real one), written for the plug-in's own build: the one world.
package standin.server;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;

/** The world "world"; a dropped item is only printed. */
final class StandInWorld implements World {
    private final StandInServer server;

    StandInWorld(StandInServer server) {
        this.server = server;
    }

    @Override
    public String getName() {
        return "world";
    }

    @Override
    public void dropItemNaturally(Location location, ItemStack item) {
        server.print("[world] drops " + StandInServer.describe(item) + " at " + location);
    }
}
