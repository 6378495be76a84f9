/*
 * Handles clicks in the search GUI built by HdvSearch and cancels every one of them, so no item
 * can be taken out. The searched material is looked up in ChatListener.searchauction by player
 * UUID, and without it the player is sent back to the home GUI. Control items are told apart by
 * the string under the itemid key: close returns home, the icon does nothing, and the arrows
 * reopen the search one page down or up from the page stored on the slot 4 icon. A clicked item
 * carrying an auction id opens the purchase confirmation for that item.
 */
package org.raltaria.modernHDV.Gui.search;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.raltaria.modernHDV.Gui.Manager.ChatListener;
import org.raltaria.modernHDV.Gui.Manager.GuiManager;
import org.raltaria.modernHDV.Gui.Manager.GuiType;
import org.raltaria.modernHDV.Gui.confirm.HdvConfirmPurchase;
import org.raltaria.modernHDV.Gui.home.HdvHome;
import org.raltaria.modernHDV.ModernHDV;
import org.raltaria.modernHDV.Utils.PersistentDataContainerManager;

public class HdvSearchListener implements Listener {
    private final HdvHome hdvHome;
    private final HdvSearch hdvSearch;
    private final HdvConfirmPurchase hdvConfirmPurchase;

    public HdvSearchListener(HdvHome hdvHome, HdvSearch hdvSearch, HdvConfirmPurchase hdvConfirmPurchase) {
        this.hdvHome = hdvHome;
        this.hdvSearch = hdvSearch;
        this.hdvConfirmPurchase = hdvConfirmPurchase;
    }

    @EventHandler
    public void OnHDVclick(InventoryClickEvent event) {
        if (!GuiManager.isGui(event, GuiType.SEARCH)) return;
        // The click is cancelled before any other check, so even clicks that return early cannot
        // move items.
        event.setCancelled(true);

        Player player = (Player) event.getWhoClicked();
        Material searchedmaterial = ChatListener.searchauction.get(player.getUniqueId());

        if (searchedmaterial == null) {
            hdvHome.open(player);
            return;
        }

        ItemStack currentItem = event.getCurrentItem();
        // A click on an empty slot can yield null, and nothing happens then.
        if (currentItem == null) return;

        // ── Navigation / utility buttons ──────────────────────────────────────
        if (PersistentDataContainerManager.hasHiddenKey(ModernHDV.itemid, currentItem, PersistentDataType.STRING)) {

            // The empty default means an item without a stored value matches none of the button
            // names.
            if (PersistentDataContainerManager.getHiddenKey(ModernHDV.itemid, currentItem, PersistentDataType.STRING, "")
                    .equals("fermer")) {
                hdvHome.open(player);
                return;
            }

            if (PersistentDataContainerManager.getHiddenKey(ModernHDV.itemid, currentItem, PersistentDataType.STRING, "")
                    .equals("icon")) {
                return;
            }

            if (PersistentDataContainerManager.getHiddenKey(ModernHDV.itemid, currentItem, PersistentDataType.STRING, "")
                    .equals("previouspage")) {
                // The page is read from the icon in slot 4 of the open inventory, not from the
                // clicked arrow; for example, an icon storing 3 reopens page 2.
                int page = PersistentDataContainerManager.getHiddenKey(ModernHDV.catpagekey,
                        event.getInventory().getItem(4), PersistentDataType.INTEGER, 0);
                hdvSearch.open(player, page - 1, searchedmaterial);
                return;
            }

            if (PersistentDataContainerManager.getHiddenKey(ModernHDV.itemid, currentItem, PersistentDataType.STRING, "")
                    .equals("nextpage")) {
                int page = PersistentDataContainerManager.getHiddenKey(ModernHDV.catpagekey,
                        event.getInventory().getItem(4), PersistentDataType.INTEGER, 0);
                hdvSearch.open(player, page + 1, searchedmaterial);
                return;
            }
        }

        // ── Auction item selected → open confirmation GUI ─────────────────────
        if (PersistentDataContainerManager.hasHiddenKey(ModernHDV.auctionid, currentItem, PersistentDataType.LONG)) {
            hdvConfirmPurchase.open(player, currentItem);
        }
    }
}
