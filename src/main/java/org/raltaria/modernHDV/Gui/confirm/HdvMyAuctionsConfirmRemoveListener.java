/*
 * Handles clicks in the confirm-remove screen. Every click there is cancelled. A button is then
 * chosen by its hidden itemid value: back and deny reopen page 1 of the player's auctions. Confirm
 * takes the auction id from the item in slot 4 and loads the auction in a runAsync task. The
 * player-facing checks run in runSync, followed by a second runAsync/runSync pair that restores
 * the auction. The restored item is then decoded and given back to the player.
 */
package org.raltaria.modernHDV.Gui.confirm;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.raltaria.modernHDV.Auction.Auction;
import org.raltaria.modernHDV.Auction.AuctionRepositoryInterface;
import org.raltaria.modernHDV.Gui.Manager.GuiManager;
import org.raltaria.modernHDV.Gui.Manager.GuiType;
import org.raltaria.modernHDV.Gui.myauctions.HdvMyAuctions;
import org.raltaria.modernHDV.ModernHDV;
import org.raltaria.modernHDV.Utils.PersistentDataContainerManager;

public class HdvMyAuctionsConfirmRemoveListener implements org.bukkit.event.Listener {
    private final ModernHDV modernHDV;
    /**
     * Used to reopen the player's auctions at page 1 after back or deny.
     */
    private final HdvMyAuctions hdvMyAuctions;
    private final AuctionRepositoryInterface auctionRepositoryInterface;

    public HdvMyAuctionsConfirmRemoveListener(ModernHDV modernHDV, HdvMyAuctions hdvMyAuctions, AuctionRepositoryInterface auctionRepositoryInterface) {
        this.modernHDV = modernHDV;
        this.hdvMyAuctions = hdvMyAuctions;
        this.auctionRepositoryInterface = auctionRepositoryInterface;
    }

    @org.bukkit.event.EventHandler
    public void OnHDVclick(org.bukkit.event.inventory.InventoryClickEvent event) {
        // Clicks in any other GUI pass through untouched.
        if (!GuiManager.isGui(event, GuiType.CONFIRM_REMOVE)) {
            return;
        }

        // Cancelled before any other check, so even clicks on empty slots or non-button items
        // cannot move items in this view.
        event.setCancelled(true);
        Player player = (Player) event.getWhoClicked();

        ItemStack currentItem = event.getCurrentItem();
        if (currentItem == null) {
            return;
        }
        // Slot 4 holds the auction item placed when the screen was opened; its auctionid tag names
        // the auction to remove.
        ItemStack enchereidle = event.getInventory().getItem(4);

            // Items without a hidden itemid, such as the displayed auction item itself, fall
            // through with no action.
            if (PersistentDataContainerManager.hasHiddenKey(ModernHDV.itemid, currentItem, PersistentDataType.STRING)) {
                //Retour
                if (PersistentDataContainerManager.getHiddenKey(ModernHDV.itemid, currentItem, PersistentDataType.STRING, "").equals("retour")) {
                    this.hdvMyAuctions.open(player, 1);

                return;
            }

                if (PersistentDataContainerManager.getHiddenKey(ModernHDV.itemid, currentItem, PersistentDataType.STRING, "").equals("valid")) {
                    // 0L is the fallback when the slot 4 item has no auctionid tag.
                    long id = PersistentDataContainerManager.getHiddenKey(
                            ModernHDV.auctionid,
                            enchereidle,
                            PersistentDataType.LONG,
                            0L
                    );

                    // The auction is reloaded from the repository rather than trusted from the
                    // displayed item. Ownership and existence are therefore checked against stored
                    // data, and these checks run inside runSync because they message the player
                    // and read the inventory.
                    this.modernHDV.runAsync(() -> {
                        Auction enchere = auctionRepositoryInterface.getAuction(id);
                        this.modernHDV.runSync(() -> {
                            if (enchere == null) {
                                player.sendMessage(ChatColor.RED + ModernHDV.langOrError("msg-auction-not-available"));
                                return;
                            }
                            if (!enchere.getSeller().equals(player.getUniqueId())) {
                                player.sendMessage(ChatColor.RED + ModernHDV.langOrError("msg-auction-not-yourseller"));
                                return;
                            }
                            // firstEmpty returns -1 when no slot is free; the player is refused
                            // before anything is restored.
                            if (player.getInventory().firstEmpty() == -1) {
                                player.sendMessage(ChatColor.RED + ModernHDV.langOrError("msg-inventory-full"));
                                return;
                            }

                            // The screen is closed before the second repository call, which
                            // restores the auction and returns it, or null on failure.
                            player.closeInventory();
                            this.modernHDV.runAsync(() -> {
                                Auction restoreAuction = auctionRepositoryInterface.restoreAuction(id);
                                this.modernHDV.runSync(() -> {
                                    if (restoreAuction == null) {
                                        player.sendMessage(ChatColor.RED + ModernHDV.langOrError("msg-restore-error"));
                                        return;
                                    }
                                    // The stored bytes are decoded back into a stack; the auction
                                    // id is passed along with the plugin, and a null result ends
                                    // with the same error message as a failed restore.
                                    ItemStack decoded = org.raltaria.modernHDV.Utils.ItemStackCodec.fromBytesOrNull(restoreAuction.getItemBytes(), this.modernHDV, restoreAuction.getId());
                                    if (decoded == null) {
                                        player.sendMessage(ChatColor.RED + ModernHDV.langOrError("msg-restore-error"));
                                        return;
                                    }
                                    ItemStack cleanEnchere = GuiManager.cleanitemforsell(decoded);

                                    // addItem returns the stacks that did not fit, and the map is
                                    // empty when everything fits. If the inventory filled up
                                    // between the earlier check and this callback, the remainder
                                    // is dropped at the player's location rather than lost.
                                    java.util.Map<Integer, ItemStack> leftover = player.getInventory().addItem(cleanEnchere);
                                    for (ItemStack rest : leftover.values()) {
                                        player.getWorld().dropItemNaturally(player.getLocation(), rest);
                                    }
                                    player.sendMessage(ChatColor.GREEN + ModernHDV.langOrError("msg-auction-restored"));
                                });
                            });
                        });
                    });
                }

                // Deny behaves like back, reopening page 1 of the player's auctions.
                if (PersistentDataContainerManager.getHiddenKey(ModernHDV.itemid, currentItem, PersistentDataType.STRING, "").equals("invalid")) {
                    this.hdvMyAuctions.open(player, 1);
                }
            }
        }
}
