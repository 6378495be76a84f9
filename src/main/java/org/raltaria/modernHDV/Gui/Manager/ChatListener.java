/*
 * Takes the next chat line of a player whose UUID is in isinwritting as a price. It stores the
 * price on that player's pending item from HdvPrixListener.encheresave and reopens the price
 * screen. The chat message is cancelled. Validation and GUI work run as a main-thread task.
 * Quitting clears both entries.
 */
package org.raltaria.modernHDV.Gui.Manager;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.raltaria.modernHDV.Gui.sell.HdvPrix;
import org.raltaria.modernHDV.Gui.sell.HdvPrixListener;
import org.raltaria.modernHDV.ModernHDV;
import org.raltaria.modernHDV.Utils.PersistentDataContainerManager;

public class ChatListener implements Listener {

    private final HdvPrix hdvPrix;

    public ChatListener(HdvPrix hdvPrix){this.hdvPrix = hdvPrix;}

    public static Set<UUID> isinwritting = ConcurrentHashMap.newKeySet();

    /**
     * Material each player searched for, read by the older Gui/search screens.
     */
    public static Map<UUID, Material> searchauction = new ConcurrentHashMap<>();
    @EventHandler
    public void ChatListeningPrice(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        UUID playerid = player.getUniqueId();

        // remove tests and clears the flag in one atomic step, so only the first message is taken
        // as a price even if two async chat events race.
        if (!isinwritting.remove(playerid)) return;

        event.setCancelled(true);

        // Comma decimals are accepted: "12,5" becomes "12.5".
        String message = event.getMessage().trim().replace(',', '.');


        // Bukkit objects must not be used from the async chat thread, so item and inventory work
        // is scheduled on the main thread.
        Bukkit.getScheduler().runTask(ModernHDV.getPlugin(ModernHDV.class), () -> {
            ItemStack enchere = HdvPrixListener.encheresave.get(playerid);
            if (enchere == null) {
                HdvPrixListener.encheresave.remove(playerid);
                player.sendMessage(ChatColor.RED + ModernHDV.langOrError("msg-price-timeout"));
                return;
            }
            // Accepts plain numbers like 10 or 10.50. Inputs such as -5, 1e3 or text are rejected,
            // and the screen reopens with the item unchanged.
            if (!message.matches("\\d+(\\.\\d+)?")) {
                player.sendMessage(ChatColor.RED + ModernHDV.langOrError("msg-price-digits-only"));
                if (!player.isOnline()) return;
                hdvPrix.open(player, enchere);
                HdvPrixListener.encheresave.remove(playerid);
                return;
            }

            double prix = Math.max(0, Double.parseDouble(message));
            // The price is written as a hidden DOUBLE under ModernHDV.auctionprice on the pending
            // item.
            PersistentDataContainerManager.setHiddenKey(ModernHDV.auctionprice, enchere, PersistentDataType.DOUBLE, prix);
            if (!player.isOnline()) return;
            hdvPrix.open(player, enchere);
            HdvPrixListener.encheresave.remove(playerid);
        });
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event){
        UUID id = event.getPlayer().getUniqueId();
        isinwritting.remove(id);
        HdvPrixListener.encheresave.remove(id);
    }
}
