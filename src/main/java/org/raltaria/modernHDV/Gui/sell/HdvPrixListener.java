/*
 * Drives the price-setting screen of the sell flow and the listing it produces. A click handler
 * reads the item in slot 4 of that screen, whose running price lives in a hidden auctionprice tag.
 * It changes that tag and the item's lore according to the clicked button's itemid action;
 * "retour" goes back to the HdvSelectItem screen and "customitem" hands price entry to chat for up
 * to 10 seconds. "finish" runs a chain that alternates between async database work and main-thread
 * inventory work, moving a pending_listings row from INTENT_LOGGED to ITEM_REMOVED and LISTED, or
 * to FAILED. A close handler strips the price tag from the slot-4 item.
 */
package org.raltaria.modernHDV.Gui.sell;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.raltaria.modernHDV.Auction.Auction;
import org.raltaria.modernHDV.Auction.AuctionRepositoryInterface;
import org.raltaria.modernHDV.Gui.Manager.ChatListener;
import org.raltaria.modernHDV.Gui.Manager.GuiManager;
import org.raltaria.modernHDV.Gui.Manager.GuiType;
import org.raltaria.modernHDV.ModernHDV;
import org.raltaria.modernHDV.Utils.ItemStackCodec;
import org.raltaria.modernHDV.Utils.PersistentDataContainerManager;

public class HdvPrixListener implements Listener {



    private final ModernHDV modernHDV;
    private final HdvPrix hdvPrix;
    private final AuctionRepositoryInterface auctionRepositoryInterface;
    private final HdvSelectItem hdvSelectItem;
    /**
     * Per player, the item whose price is waiting on chat input; the delayed task compares the
     * stored entry by reference with its own item before reopening the screen.
     */
    public static Map<UUID, ItemStack> encheresave = new ConcurrentHashMap<>();

    public HdvPrixListener(ModernHDV modernHDV, HdvPrix hdvPrix, AuctionRepositoryInterface auctionRepositoryInterface, HdvSelectItem hdvSelectItem) {
        this.modernHDV = modernHDV;
        this.hdvPrix = hdvPrix;
        this.auctionRepositoryInterface = auctionRepositoryInterface;
        this.hdvSelectItem = hdvSelectItem;
    }

    @EventHandler
    public void OnHDVclick(InventoryClickEvent event) {
        if (!GuiManager.isGui(event, GuiType.SELECT_PRICE)) {
            return;
        }
        // Cancelled before any early return, so no click in this screen can move or take items,
        // including clicks that match no button.
        event.setCancelled(true);

        Player player = (Player) event.getWhoClicked();

        Inventory inventory = event.getInventory();
        // Slot 4 holds the item being priced; with nothing there the click is ignored.
        ItemStack enchere = inventory.getItem(4);
        if (enchere == null) {
            return;
        }
        // Starts at 0.0 when the item carries no price tag yet, so a first +10 click gives 10.0.
        double prix = PersistentDataContainerManager.getHiddenKey(ModernHDV.auctionprice, enchere, PersistentDataType.DOUBLE, 0.0);

        ItemStack currentItem = event.getCurrentItem();
        if (currentItem == null) {
            return;
        }
        // Clicks on items without an itemid tag do nothing.
        if (!PersistentDataContainerManager.hasHiddenKey(ModernHDV.itemid, currentItem, PersistentDataType.STRING)) {
            return;
        }

        String action = PersistentDataContainerManager.getHiddenKey(ModernHDV.itemid, currentItem, PersistentDataType.STRING, "");
        if (action.equals("retour")) {
            hdvSelectItem.open(player);
            return;
        } else if (action.equals("+1item")) {
            // Whole-step buttons show the price with String.valueOf, so 12 appears as "12.0" in
            // the lore, while the 0.1 buttons use French formatting. Each branch rewrites the lore
            // before storing the new value in the tag.
            prix = prix + 1;
            updateAuctionLore(enchere, String.valueOf(prix), player.getName());
            PersistentDataContainerManager.setHiddenKey(ModernHDV.auctionprice, enchere, PersistentDataType.DOUBLE, prix);
            return;
        } else if (action.equals("+10item")) {
            prix = prix + 10;
            updateAuctionLore(enchere, String.valueOf(prix), player.getName());
            PersistentDataContainerManager.setHiddenKey(ModernHDV.auctionprice, enchere, PersistentDataType.DOUBLE, prix);
            return;
        } else if (action.equals("+100item")) {
            prix = prix + 100;
            updateAuctionLore(enchere, String.valueOf(prix), player.getName());
            PersistentDataContainerManager.setHiddenKey(ModernHDV.auctionprice, enchere, PersistentDataType.DOUBLE, prix);
            return;
        } else if (action.equals("+1000item")) {
            prix = prix + 1000;
            updateAuctionLore(enchere, String.valueOf(prix), player.getName());
            PersistentDataContainerManager.setHiddenKey(ModernHDV.auctionprice, enchere, PersistentDataType.DOUBLE, prix);
            return;
        } else if (action.equals("-1item")) {
            // Decreases are floored at zero: a price of 5 after -10 gives max(0, -5) = 0.0.
            prix = Math.max(0, prix - 1);
            updateAuctionLore(enchere, String.valueOf(prix), player.getName());
            PersistentDataContainerManager.setHiddenKey(ModernHDV.auctionprice, enchere, PersistentDataType.DOUBLE, prix);
            return;
        } else if (action.equals("-10item")) {
            prix = Math.max(0, prix - 10);
            updateAuctionLore(enchere, String.valueOf(prix), player.getName());
            PersistentDataContainerManager.setHiddenKey(ModernHDV.auctionprice, enchere, PersistentDataType.DOUBLE, prix);
            return;
        } else if (action.equals("-100item")) {
            prix = Math.max(0, prix - 100);
            updateAuctionLore(enchere, String.valueOf(prix), player.getName());
            PersistentDataContainerManager.setHiddenKey(ModernHDV.auctionprice, enchere, PersistentDataType.DOUBLE, prix);
            return;
        } else if (action.equals("-1000item")) {
            prix = Math.max(0, prix - 1000);
            updateAuctionLore(enchere, String.valueOf(prix), player.getName());
            PersistentDataContainerManager.setHiddenKey(ModernHDV.auctionprice, enchere, PersistentDataType.DOUBLE, prix);
            return;
        } else if (action.equals("-0.1item")) {
            // Rounding to one decimal keeps repeated 0.1 steps from drifting: 0.2 + 0.1 is
            // 0.30000000000000004 in double arithmetic, times 10 rounds to 3, and dividing gives
            // 0.3. The result is clamped at zero like the other decreases, and the lore shows
            // "0,3" under Locale.FRANCE.
            prix = Math.max(0, Math.round((prix - 0.1) * 10.0) / 10.0);
            updateAuctionLore(enchere, String.format(Locale.FRANCE,"%.1f", prix), player.getName());
            PersistentDataContainerManager.setHiddenKey(ModernHDV.auctionprice, enchere, PersistentDataType.DOUBLE, prix);
            return;
        } else if (action.equals("+0.1item")) {
            // Same rounding as the decrease but with no floor; 2.9 + 0.1 rounds to 3.0 and shows
            // as "3,0".
            prix = Math.round((prix + 0.1) * 10.0) / 10.0;
            updateAuctionLore(enchere, String.format(Locale.FRANCE,"%.1f", prix), player.getName());
            PersistentDataContainerManager.setHiddenKey(ModernHDV.auctionprice, enchere, PersistentDataType.DOUBLE, prix);
            return;
        } else if (action.equals("gratuititem")) {
            prix = 0;
            updateAuctionLore(enchere, String.valueOf(prix), player.getName());
            PersistentDataContainerManager.setHiddenKey(ModernHDV.auctionprice, enchere, PersistentDataType.DOUBLE, prix);
            return;
        } else if (action.equals("customitem")) {
            // The item is saved before the inventory closes so the timer below can reopen the
            // screen with it once the screen is gone.
            encheresave.put(player.getUniqueId(), enchere);
            player.closeInventory();
            player.sendMessage(ChatColor.GREEN + ModernHDV.langOrError("msg-price-input-time"));
            // Marks the player as typing a price; the timer below only acts while this mark is
            // still present.
            ChatListener.isinwritting.add(player.getUniqueId());
            // If the player has not typed a price in time, reopen the price screen
            Bukkit.getScheduler().runTaskLater(ModernHDV.getPlugin(ModernHDV.class), () -> {
                // The removal is both the check and the clear. The screen only reopens if the
                // player is still in the writing set after 200 ticks (10 seconds at 20 ticks per
                // second) and the saved item is still this prompt's, so the timer of an earlier,
                // answered prompt leaves a later one alone.
                if (encheresave.get(player.getUniqueId()) == enchere && ChatListener.isinwritting.remove(player.getUniqueId())) {
                    encheresave.remove(player.getUniqueId());
                    hdvPrix.open(player, enchere);
                }
            }, 200L);
        } else if (action.equals("finish")) {
            // The cleaned stack is used for the database row, for removing the player's copy and
            // for the saved auction, so all three steps work on the same item.
            ItemStack auctionToStore = GuiManager.cleanitemforsell(enchere);
            // prix is reassigned in the branches above and so is not effectively final; this copy
            // lets the lambdas capture the price as it was at the click.
            double finalPrix = prix;
            // The insert runs off the main thread and comes before any inventory change, so a row
            // records the intent before the item leaves the player. Inventory changes and messages
            // happen only inside runSync.
            modernHDV.runAsync(() -> {
                // One random id per finish click ties the insert, every later state update and the
                // saved auction together.
                String request_id = UUID.randomUUID().toString();
                try (Connection conn = modernHDV.dataSource.getConnection();
                     PreparedStatement stmt = conn.prepareStatement(
                             "INSERT INTO pending_listings(" +
                                     "seller, request_id, item, price, state)" +
                                     "VALUES (?, ?, ?, ?, ?)")) {
                    stmt.setString(1, player.getUniqueId().toString());
                    stmt.setString(2, request_id);
                    stmt.setBytes(3, ItemStackCodec.toBytes(auctionToStore));
                    stmt.setDouble(4, finalPrix);
                    stmt.setString(5, "INTENT_LOGGED");
                    stmt.executeUpdate();
                } catch (SQLException e) {
                    // If the insert fails, nothing has been removed yet, so the task stops after
                    // telling the player.
                    modernHDV.logSqlError("pending_listings INSERT");
                    e.printStackTrace();
                    modernHDV.runSync(() -> player.sendMessage(ChatColor.RED + ModernHDV.langOrError("msg-sell-error")));
                    return;
                }

                modernHDV.runSync(() -> {
                    // Removal happens on the main thread. When it fails the row is closed as
                    // FAILED and nothing else runs, so the player keeps the item and no auction is
                    // saved.
                    if (!GuiManager.tryRemoveGoodItem(player, auctionToStore)) {
                        modernHDV.runAsync(() -> updatePendingListings("FAILED", request_id));
                        player.sendMessage(ChatColor.RED + ModernHDV.langOrError("msg-sell-error"));
                        return;
                    }

                    modernHDV.runAsync(() -> {
                        // updatePendingListings logs and swallows SQL errors, so a failed
                        // ITEM_REMOVED update does not stop saveAuction.
                        updatePendingListings("ITEM_REMOVED", request_id);
                        UUID playerUUID = player.getUniqueId();
                        boolean ok = auctionRepositoryInterface.saveAuction(auctionToStore, finalPrix, playerUUID, request_id);
                        // The item has already been taken from the inventory here, so a failed
                        // save returns it through giveBack before the row is marked FAILED.
                        if (!ok) {
                            modernHDV.runSync(() -> {
                                giveBack(player, auctionToStore);
                                modernHDV.runAsync(() -> updatePendingListings("FAILED", request_id));
                                player.sendMessage(ChatColor.RED + ModernHDV.langOrError("msg-sell-error"));
                            });
                            return;
                        }
                        // Marked LISTED only after saveAuction reports success.
                        updatePendingListings("LISTED", request_id);
                        modernHDV.runSync(() -> {
                            // Records this listing as the seller's latest in Auction.lastauction,
                            // built from the same cleaned item and price that were saved.
                            Auction.lastauction.put(
                                    playerUUID,
                                    new Auction(1L, playerUUID, finalPrix, ItemStackCodec.toBytes(auctionToStore)));
                            player.closeInventory();
                            player.sendMessage(ChatColor.GREEN + ModernHDV.langOrError("msg-auction-listed"));
                        });
                    });
                });
            });
        }
    }

    @EventHandler
    public void Hdvprixquit(InventoryCloseEvent event) {
        if (!GuiManager.isGui(event, GuiType.SELECT_PRICE)) {
            return;
        }
        Inventory inventory = event.getInventory();
        ItemStack enchere = inventory.getItem(4);
        if (enchere != null) {
            // Strips the running price from the slot-4 item on every close of the price screen,
            // including the closes done by customitem and finish.
            PersistentDataContainerManager.removehiddenkey(enchere, ModernHDV.auctionprice);
        }


    }

    /**
     * Replaces the whole lore with two lines, price then seller, so any earlier lore is
     * overwritten. The price arrives already formatted by the caller.
     */
    private void updateAuctionLore(ItemStack enchere, String prixAffichage, String sellerName) {
        ItemMeta encheremeta = enchere.getItemMeta();
        encheremeta.setLore(Arrays.asList(ChatColor.WHITE + ModernHDV.langOrError("price") + " : " + prixAffichage,
                ChatColor.WHITE + ModernHDV.langOrError("seller") + " : " + sellerName));
        enchere.setItemMeta(encheremeta);
    }

    /**
     * Gives a clone of the item to the player and drops whatever addItem could not fit at the
     * player's location, so a full inventory does not lose the item.
     */
    private void giveBack(Player player, ItemStack item) {
        Map<Integer, ItemStack> leftover = player.getInventory().addItem(item.clone());
        for (ItemStack rest : leftover.values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), rest);
        }
    }

    /**
     * Does nothing when there is no data source. LISTED and FAILED, compared without case, are
     * final: they also set status to DONE and clear processing_started_at, while ITEM_REMOVED only
     * changes state and updated_at. Both paths match the row by request_id.
     */
    private void updatePendingListings(String state, String request_id) {
        DataSource dataSource = modernHDV.dataSource;
        if (dataSource == null) {
            return;
        }
        try (Connection conn = dataSource.getConnection()) {
            // Final states also mark the row as done and clear its processing time
            boolean terminal = "LISTED".equalsIgnoreCase(state) || "FAILED".equalsIgnoreCase(state);
            if (terminal) {
                try (PreparedStatement stmt = conn.prepareStatement("UPDATE pending_listings SET state = ?, status = 'DONE', processing_started_at = NULL, updated_at = ? WHERE request_id = ?")) {
                    stmt.setString(1, state);
                    stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
                    stmt.setString(3, request_id);
                    stmt.executeUpdate();
                }
            } else {
                try (PreparedStatement stmt = conn.prepareStatement("UPDATE pending_listings SET state = ?, updated_at = ? WHERE request_id = ?")) {
                    stmt.setString(1, state);
                    stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
                    stmt.setString(3, request_id);
                    stmt.executeUpdate();
                }
            }
        } catch (SQLException e) {
            // Errors are logged with the target state and not rethrown, so callers carry on as if
            // the update had worked.
            modernHDV.logSqlError("pending_listings update for " + state);
            e.printStackTrace();
        }
    }


}
