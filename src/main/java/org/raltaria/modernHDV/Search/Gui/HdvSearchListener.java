/*
 * Handles clicks in the search results inventory. It cancels each click so nothing can be taken
 * and recovers the player's current query from SearchChatListener. It then routes the click by the
 * hidden tags HdvSearch put on the items. Control buttons are matched by their string id, page
 * arrows reopen HdvSearch one page away from the page stored on the slot 4 icon, and tagged
 * auction items go to the purchase confirmation.
 */
package org.raltaria.modernHDV.Search.Gui;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.raltaria.modernHDV.Gui.Manager.GuiType;
import org.raltaria.modernHDV.Gui.confirm.HdvConfirmPurchase;
import org.raltaria.modernHDV.Gui.home.HdvHome;
import org.raltaria.modernHDV.ModernHDV;
import org.raltaria.modernHDV.Search.SearchChatListener;
import org.raltaria.modernHDV.Search.SearchQuery;

import static org.raltaria.modernHDV.Gui.Manager.GuiManager.isGui;
import static org.raltaria.modernHDV.Utils.PersistentDataContainerManager.getHiddenKey;
import static org.raltaria.modernHDV.Utils.PersistentDataContainerManager.hasHiddenKey;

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
        if (!isGui(event, GuiType.SEARCH)) {
            return;
        }
        event.setCancelled(true);
        Player player = (Player) event.getWhoClicked();


         // Paging needs the query again, so when the map has no entry for this player the click
         // falls back to the home page.
         SearchQuery searchedQuery = SearchChatListener.searchquery.get(player.getUniqueId());
         //Insurence
        if (searchedQuery==null){
            hdvHome.open(player);
            return;
        }

        // A click with no current item is ignored.
        ItemStack currentItem = event.getCurrentItem();
        if (currentItem == null){
            return;
        }
        //Filtre des bouttons
        if (hasHiddenKey(ModernHDV.itemid,currentItem,PersistentDataType.STRING)){
            if (getHiddenKey(ModernHDV.itemid,currentItem,PersistentDataType.STRING,"").equals("fermer")){
                hdvHome.open(player);
                return;
            } else if (getHiddenKey(ModernHDV.itemid,currentItem,PersistentDataType.STRING,"").equals("icon")) {
                return;
            }else  if (getHiddenKey(ModernHDV.itemid,currentItem,PersistentDataType.STRING,"").equals("previouspage")){
                // Example: when the icon stores page 3, this reopens page 2.
                int page = getHiddenKey(ModernHDV.catpagekey,event.getInventory().getItem(4),PersistentDataType.INTEGER,0);
                hdvSearch.open(player,page-1,searchedQuery);
                return;
            }else if (getHiddenKey(ModernHDV.itemid,currentItem,PersistentDataType.STRING,"").equals("nextpage")){
                // Example: when the icon stores page 1, this reopens page 2; HdvSearch only shows
                // this arrow when more results exist past the current page.
                int page = getHiddenKey(ModernHDV.catpagekey,event.getInventory().getItem(4),PersistentDataType.INTEGER,0);
                hdvSearch.open(player,page+1,searchedQuery);
                return;
            }
        }
        // Items with no button id or an unknown one fall through to here, and only stacks carrying
        // an auction id open the confirmation, which receives the clicked stack with its added
        // price and seller lore.
        if (hasHiddenKey(ModernHDV.auctionid,currentItem,PersistentDataType.LONG)){
            hdvConfirmPurchase.open(player,currentItem);
        }
    }


}
