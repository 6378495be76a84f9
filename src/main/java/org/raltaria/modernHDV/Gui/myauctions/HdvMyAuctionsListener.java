/*
 * Handles clicks in the my-auctions inventory. Every click there is cancelled so nothing can be
 * taken out, then the clicked item's hidden tags decide what happens. Navigation buttons are told
 * apart by their itemid string: back returns home, the icon does nothing, and previous and next
 * reopen HdvMyAuctions with the page stored on the slot 4 icon. Items tagged with an auction id
 * open the removal confirmation for that item.
 */
package org.raltaria.modernHDV.Gui.myauctions;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.raltaria.modernHDV.Gui.Manager.GuiManager;
import org.raltaria.modernHDV.Gui.Manager.GuiType;
import org.raltaria.modernHDV.Gui.confirm.HdvMyAuctionsConfirmRemove;
import org.raltaria.modernHDV.Gui.home.HdvHome;
import org.raltaria.modernHDV.ModernHDV;
import org.raltaria.modernHDV.Utils.PersistentDataContainerManager;

public class HdvMyAuctionsListener implements Listener {
    private final HdvHome hdvHome;
    private final HdvMyAuctions hdvMyAuctions;
    private final HdvMyAuctionsConfirmRemove hdvMyAuctionsConfirmRemove;

    public HdvMyAuctionsListener(HdvHome hdvHome, HdvMyAuctions hdvMyAuctions, HdvMyAuctionsConfirmRemove hdvMyAuctionsConfirmRemove) {
        this.hdvHome = hdvHome;
        this.hdvMyAuctions = hdvMyAuctions;
        this.hdvMyAuctionsConfirmRemove = hdvMyAuctionsConfirmRemove;
    }

    @EventHandler
    public void OnHDVclick(InventoryClickEvent event) {
        // Clicks in any other GUI are left to their own listeners.
        if (!GuiManager.isGui(event, GuiType.MY_AUCTIONS)) return;
        // Cancelling before the item checks means clicks on empty slots or unrecognised items also
        // move nothing.
        event.setCancelled(true);
        Player player = (Player) event.getWhoClicked();
// Verification que l'item existe
        ItemStack currentItem = event.getCurrentItem();
        if (currentItem == null) return;
// Event de navigation
        if(PersistentDataContainerManager.hasHiddenKey(ModernHDV.itemid, currentItem, PersistentDataType.STRING)) {
// Event du bouton retour
            if(PersistentDataContainerManager.getHiddenKey(ModernHDV.itemid, currentItem, PersistentDataType.STRING, "").equals("retour")) {
                hdvHome.open(player);
                return;
            }
// Event de l'icône
            else if (PersistentDataContainerManager.getHiddenKey(ModernHDV.itemid, currentItem, PersistentDataType.STRING, "").equals("iconmyauction")) {
                return;
            }
// Event de la page précédente
            else if (PersistentDataContainerManager.getHiddenKey(ModernHDV.itemid, currentItem, PersistentDataType.STRING, "").equals("previouspage")) {
                // The page comes from the icon in slot 4, not from the button itself, and reads as
                // 0 if the tag is missing; example: icon page 3 opens page 2.
                int page = PersistentDataContainerManager.getHiddenKey(ModernHDV.catpagekey, event.getInventory().getItem(4), PersistentDataType.INTEGER, 0);
                hdvMyAuctions.open(player, page - 1);
                return;
            }
// Event de la page suivante
            else if (PersistentDataContainerManager.getHiddenKey(ModernHDV.itemid, currentItem, PersistentDataType.STRING, "").equals("nextpage")) {
                // Same lookup as for the previous arrow; example: icon page 3 opens page 4.
                int page = PersistentDataContainerManager.getHiddenKey(ModernHDV.catpagekey, event.getInventory().getItem(4), PersistentDataType.INTEGER, 0);
                hdvMyAuctions.open(player, page + 1);
                return;
            }
        }
// Event de remove annonce
        if (PersistentDataContainerManager.hasHiddenKey(ModernHDV.auctionid, currentItem, PersistentDataType.LONG)) {
            hdvMyAuctionsConfirmRemove.open(player, currentItem);
        }
    }
}
