/*
 * Handles clicks inside the category view. Every click is cancelled so nothing can be taken out,
 * then the clicked item's hidden tags pick the action. The back tag returns to the home view. The
 * page arrows read page, title and category key from the icon in slot 4 and reopen the category
 * one page lower or higher. An item tagged with an auction id opens the purchase confirmation for
 * that item.
 */
package org.raltaria.modernHDV.Gui.categories;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.raltaria.modernHDV.Gui.Manager.GuiManager;
import org.raltaria.modernHDV.Gui.Manager.GuiType;
import org.raltaria.modernHDV.Gui.confirm.HdvConfirmPurchase;
import org.raltaria.modernHDV.Gui.home.HdvHome;
import org.raltaria.modernHDV.ModernHDV;
import org.raltaria.modernHDV.Utils.PersistentDataContainerManager;

public class HdvCategoriesListener implements Listener {

    private final HdvHome hdvHome;
    private final HdvCategories hdvCategories;
    private final HdvConfirmPurchase hdvConfirmPurchase;

    public HdvCategoriesListener(HdvHome hdvHome, HdvCategories hdvCategories, HdvConfirmPurchase hdvConfirmPurchase) {
        this.hdvHome = hdvHome;
        this.hdvCategories = hdvCategories;
        this.hdvConfirmPurchase = hdvConfirmPurchase;
    }

    @EventHandler
    public void OnHDVclick(InventoryClickEvent event) {
        if (!GuiManager.isGui(event, GuiType.CATEGORIES)) {
            return;
        }
        // Cancelled before any other check, so no click in this view moves an item.
        event.setCancelled(true);
        Player player = (Player) event.getWhoClicked();
        ItemStack currentItem = event.getCurrentItem();
        String cattitle;
        String ymlcat;
        int page;
        ItemStack catinfo;
        // A click with no item stops here, after the event is already cancelled.
        if (currentItem == null) {
            return;
        }
        if (PersistentDataContainerManager.hasHiddenKey(ModernHDV.itemid, currentItem, PersistentDataType.STRING)) {
            if (PersistentDataContainerManager.getHiddenKey(ModernHDV.itemid, currentItem, PersistentDataType.STRING, "").equals("retour")) {
                hdvHome.open(player);
                return;
            }
            if (PersistentDataContainerManager.getHiddenKey(ModernHDV.itemid, currentItem, PersistentDataType.STRING, "").equals("previouspage")) {
                // The page state lives only on the slot-4 icon; if that slot is empty the click
                // does nothing.
                catinfo = event.getInventory().getItem(4);
                if (catinfo == null) {
                    return;
                }
                // These are the values tagged when the page was built. On page 3 this reopens page
                // 2 with the same title, key and icon material.
                page = PersistentDataContainerManager.getHiddenKey(ModernHDV.catpagekey, catinfo, PersistentDataType.INTEGER, 0);
                cattitle = PersistentDataContainerManager.getHiddenKey(ModernHDV.cattitle, catinfo, PersistentDataType.STRING, "");
                ymlcat = PersistentDataContainerManager.getHiddenKey(ModernHDV.catyml, catinfo, PersistentDataType.STRING, "");
                hdvCategories.open(player, page - 1, cattitle, ymlcat, catinfo.getType());
                return;
            }
            if (PersistentDataContainerManager.getHiddenKey(ModernHDV.itemid, currentItem, PersistentDataType.STRING, "").equals("nextpage")) {
                catinfo = event.getInventory().getItem(4);
                if (catinfo == null) {
                    return;
                }
                page = PersistentDataContainerManager.getHiddenKey(ModernHDV.catpagekey, catinfo, PersistentDataType.INTEGER, 0);
                cattitle = PersistentDataContainerManager.getHiddenKey(ModernHDV.cattitle, catinfo, PersistentDataType.STRING, "");
                ymlcat = PersistentDataContainerManager.getHiddenKey(ModernHDV.catyml, catinfo, PersistentDataType.STRING, "");
                // On page 3 this reopens page 4. The arrow exists only when the last query
                // returned more than 36 entries.
                hdvCategories.open(player, page + 1, cattitle, ymlcat, catinfo.getType());
                return;
            }
        }
        // Listings carry no itemid tag, so they fall through to this check. The clicked copy, with
        // its price and seller lore and auction id, is handed to the confirm screen.
        if (PersistentDataContainerManager.hasHiddenKey(ModernHDV.auctionid, currentItem, PersistentDataType.LONG)) {
            hdvConfirmPurchase.open(player, currentItem);
        }
    }
}
