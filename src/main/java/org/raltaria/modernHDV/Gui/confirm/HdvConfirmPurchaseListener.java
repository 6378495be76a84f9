/*
 * Runs the purchase when the confirmation screen is clicked. Back and deny return to the home
 * view. Confirm reads the auction id from slot 4, looks the listing up off the main thread, then
 * checks on the main thread that it still exists, is not the buyer's own, is affordable and that
 * the buyer has a free slot. The purchase then runs off the main thread. Back on the main thread
 * the bought item is decoded, the seller is told if online, and the delivery processor runs before
 * the buyer is messaged. Any failed step sends a message and ends the chain.
 */
package org.raltaria.modernHDV.Gui.confirm;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.raltaria.modernHDV.Auction.Auction;
import org.raltaria.modernHDV.Auction.AuctionRepositoryInterface;
import org.raltaria.modernHDV.Economy.MoneyBackendInterface;
import org.raltaria.modernHDV.Gui.Manager.GuiManager;
import org.raltaria.modernHDV.Gui.Manager.GuiType;
import org.raltaria.modernHDV.Gui.home.HdvHome;
import org.raltaria.modernHDV.ModernHDV;
import org.raltaria.modernHDV.Multiserver.DeliveryProcessor;
import org.raltaria.modernHDV.Utils.ItemStackCodec;
import org.raltaria.modernHDV.Utils.PersistentDataContainerManager;

public class HdvConfirmPurchaseListener implements Listener {
    private final ModernHDV modernHDV;
    private final MoneyBackendInterface MoneyBackend;
    private final AuctionRepositoryInterface auctionRepositoryInterface;
    private final HdvHome hdvHome;
    private final DeliveryProcessor deliveryProcessor;

    public HdvConfirmPurchaseListener(ModernHDV modernHDV, MoneyBackendInterface MoneyBackend, AuctionRepositoryInterface auctionRepositoryInterface, HdvHome hdvHome, DeliveryProcessor deliveryProcessor) {
        this.modernHDV = modernHDV;
        this.MoneyBackend = MoneyBackend;
        this.auctionRepositoryInterface = auctionRepositoryInterface;
        this.hdvHome = hdvHome;
        this.deliveryProcessor = deliveryProcessor;
    }

    @EventHandler
    public void OnHDVclick(InventoryClickEvent event) {
        if (!GuiManager.isGui(event, GuiType.CONFIRM_PURCHASE)) {
            return;
        }
        // Cancelled first so no item on this screen, including the preview in slot 4, can be
        // taken.
        event.setCancelled(true);
        Player player = (Player) event.getWhoClicked();
        ItemStack currentItem = event.getCurrentItem();
        if (currentItem == null) {
            return;
        }
        // The preview is the category-view listing, which holds the auction id tag set when the
        // page was drawn.
        ItemStack enchereidle = event.getInventory().getItem(4);
        if (PersistentDataContainerManager.hasHiddenKey(ModernHDV.itemid, currentItem, PersistentDataType.STRING)) {
            if (PersistentDataContainerManager.getHiddenKey(ModernHDV.itemid, currentItem, PersistentDataType.STRING, "").equals("retour")) {
                hdvHome.open(player);
                return;
            }
            if (PersistentDataContainerManager.getHiddenKey(ModernHDV.itemid, currentItem, PersistentDataType.STRING, "").equals("valid")) {
                // The default 0L is used when the preview has no id tag.
                long id = PersistentDataContainerManager.getHiddenKey(ModernHDV.auctionid, enchereidle, PersistentDataType.LONG, 0L);
                modernHDV.runAsync(() -> {
                    // The listing is read fresh from the repository. A null result, as for one
                    // sold or removed since the page was drawn, is reported as no longer
                    // available.
                    Auction enchere = auctionRepositoryInterface.getAuction(id);
                    modernHDV.runSync(() -> {
                        if (enchere == null) {
                            player.sendMessage(ChatColor.RED + ModernHDV.langOrError("msg-auction-not-available"));
                            return;
                        }
                        // Buying one's own listing is refused by comparing the seller UUID with
                        // the buyer's.
                        if (enchere.getSeller().equals(player.getUniqueId())) {
                            player.sendMessage(ChatColor.RED + ModernHDV.langOrError("msg-cannot-buy-own-auction"));
                            return;
                        }
                        double money = MoneyBackend.getMoney(player.getUniqueId());
                        double price = enchere.getPrice();
                        // Only a price strictly above the balance is refused. With 100 money, a
                        // listing at 100 passes and one at 100.5 does not.
                        if (price > money) {
                            player.sendMessage(ChatColor.RED + ModernHDV.langOrError("msg-not-enough-money"));
                            return;
                        }
                        // firstEmpty is -1 when no slot in the player's inventory is free, and the
                        // purchase is refused then.
                        if (player.getInventory().firstEmpty() == -1) {
                            player.sendMessage(ChatColor.RED + ModernHDV.langOrError("msg-inventory-full"));
                            return;
                        }
                        // Closing before the purchase query means no further clicks reach this
                        // screen while it runs.
                        player.closeInventory();
                        modernHDV.runAsync(() -> {
                            // buyAuction performs the purchase after the main-thread checks above.
                            // A null return is treated as failure and reported with the generic
                            // purchase error.
                            Auction bought = auctionRepositoryInterface.buyAuction(player.getUniqueId(), id);
                            modernHDV.runSync(() -> {
                                if (bought == null) {
                                    player.sendMessage(ChatColor.RED + ModernHDV.langOrError("msg-purchase-error"));
                                    return;
                                }
                                // A failed decode reports the same purchase error and stops before
                                // the seller or buyer is notified.
                                ItemStack decoded = ItemStackCodec.fromBytesOrNull(bought.getItemBytes(), modernHDV, bought.getId());
                                if (decoded == null) {
                                    player.sendMessage(ChatColor.RED + ModernHDV.langOrError("msg-purchase-error"));
                                    return;
                                }
                                GuiManager.cleanitemforsell(decoded);
                                OfflinePlayer instanceseller = Bukkit.getOfflinePlayer(bought.getSeller());
                                // isOnline on the offline-player handle plus a non-null getPlayer
                                // guard the seller message; an offline seller gets nothing here.
                                if (instanceseller.isOnline()) {
                                    Player sellerPlayer = Bukkit.getPlayer(bought.getSeller());
                                    if (sellerPlayer != null) {
                                        sellerPlayer.sendMessage(ChatColor.GREEN + ModernHDV.langOrError("msg-auction-sold-prefix") + bought.getPrice());
                                    }
                                }
                                // If the buyer left while the queries ran, the chain stops after
                                // the seller message. Neither the delivery processor nor the buyer
                                // message runs.
                                if (!player.isOnline()) {
                                    return;
                                }
                                // The delivery processor is called off the main thread, and the
                                // buyer's message is sent on the main thread only after it
                                // returns.
                                modernHDV.runAsync(() -> {
                                    deliveryProcessor.callDeliveryProcessorOnce(player);
                                    modernHDV.runSync(() -> player.sendMessage(ChatColor.GREEN + ModernHDV.langOrError("msg-auction-bought-prefix") + bought.getPrice() + ModernHDV.langOrError("msg-auction-bought-suffix")));
                                });
                            });
                        });
                    });
                });
            }
            // Deny, tagged invalid, returns to the home view just like back.
            if (PersistentDataContainerManager.getHiddenKey(ModernHDV.itemid, currentItem, PersistentDataType.STRING, "").equals("invalid")) {
                hdvHome.open(player);
            }
        }
    }
}
