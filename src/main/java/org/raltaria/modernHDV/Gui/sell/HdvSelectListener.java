/*
 * Handles clicks in the sell screen where a player picks an item and its amount before going on to
 * pricing. Slot 13 of the open inventory holds the current selection, and every button reads or
 * rewrites it. Clicking an item without the hidden id tag puts a one-item copy of it into slot 13.
 * Tagged items act as buttons whose hidden string value picks the action: go back, decrease,
 * increase, max out, or open price selection with the slot 13 stack.
 */
package org.raltaria.modernHDV.Gui.sell;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.persistence.PersistentDataType;
import org.raltaria.modernHDV.Gui.Manager.GuiManager;
import org.raltaria.modernHDV.Gui.Manager.GuiType;
import org.raltaria.modernHDV.Gui.home.HdvHome;
import org.raltaria.modernHDV.ModernHDV;
import org.raltaria.modernHDV.Utils.PersistentDataContainerManager;

public class HdvSelectListener implements Listener {

    /**
     * Screen reopened when the "retour" button is clicked.
     */
    private final HdvHome hdvHome;
    /**
     * Price screen opened with the slot 13 stack, amount included, by the "selection_de_prix"
     * button.
     */
    private final HdvPrix hdvPrix;

    public HdvSelectListener(HdvHome hdvHome, HdvPrix hdvPrix) {
        this.hdvHome = hdvHome;
        this.hdvPrix = hdvPrix;
    }



    @EventHandler
    public void OnHDVclick(InventoryClickEvent event) {
        // Only inventories GuiManager reports as SELECT_ITEM are handled, and every click in them
        // is cancelled so no stack is actually moved, whichever inventory was clicked.
        if(!GuiManager.isGui(event, GuiType.SELECT_ITEM)) return;
        event.setCancelled(true);
        Player player = (Player) event.getWhoClicked();
        Inventory inventory = event.getInventory();
        PlayerInventory playerInventory = player.getInventory();
        ItemStack currentItem = event.getCurrentItem();
        // Clicks on an empty slot give no item and do nothing.
        if(currentItem ==  null) return;
            // getHiddenKey is called with "" as its default, so a tag without a value matches no
            // button below.
            if(PersistentDataContainerManager.hasHiddenKey(ModernHDV.itemid, currentItem, PersistentDataType.STRING)){
                if(PersistentDataContainerManager.getHiddenKey(ModernHDV.itemid, currentItem,PersistentDataType.STRING, "").equals("retour")){
                    hdvHome.open(player);
                    return;
                }
                // The info item is display only.
                if(PersistentDataContainerManager.getHiddenKey(ModernHDV.itemid, currentItem,PersistentDataType.STRING, "").equals("info")){
                    return;
                }
                if(PersistentDataContainerManager.getHiddenKey(ModernHDV.itemid, currentItem,PersistentDataType.STRING, "").equals("moinsitem")){
                    ItemStack itemeenchere= inventory.getItem(13);
                    if(itemeenchere==null){
                        player.sendMessage(ChatColor.RED +ModernHDV.langOrError("msg-select-item-first"));
                        return;
                    }
                    // The amount never goes below 1, so a stack of 1 is refused with a message.
                    if(itemeenchere.getAmount()<=1){
                        player.sendMessage(ChatColor.RED +ModernHDV.langOrError("msg-cannot-decrease-more"));
                        return;
                    }

                    // The slot stack is replaced with a clone rather than edited in place; for
                    // example, 5 becomes 4.
                    ItemStack clone = itemeenchere.clone();
                    clone.setAmount(itemeenchere.getAmount()-1);
                    inventory.setItem(13, clone);
                    return;
                }
                if(PersistentDataContainerManager.getHiddenKey(ModernHDV.itemid, currentItem,PersistentDataType.STRING, "").equals("plusitem")){
                    ItemStack itemeenchere= inventory.getItem(13);
                    if(itemeenchere==null){
                        player.sendMessage(ChatColor.RED +ModernHDV.langOrError("msg-select-item-first"));
                        return;
                    }

                    // count how many matching items the player actually owns
                    ItemStack target = GuiManager.cleanitemforgui(itemeenchere);
                    // The total adds up every player stack whose cleaned copy isSimilar to the
                    // cleaned selection, and isSimilar ignores amount, so stacks of 64 and 10 give
                    // 74.
                    int nbitemtotalenchere=0;
                    for (ItemStack item : playerInventory.getContents()) {

                        if (item == null) {
                            continue;
                        }

                        ItemStack current = GuiManager.cleanitemforgui(item);

                        if (current.isSimilar(target)) {
                            nbitemtotalenchere+=item.getAmount();
                        }
                    }
                    // Refused if the player owns at most 1, if the shown amount already reaches
                    // the owned total, or if the stack is full; owning 3 with 2 shown goes to 3,
                    // but with 3 shown it is refused.
                    if(nbitemtotalenchere<=1 || itemeenchere.getAmount()>= nbitemtotalenchere || itemeenchere.getMaxStackSize()<=itemeenchere.getAmount()){
                        player.sendMessage(ChatColor.RED +ModernHDV.langOrError("msg-cannot-increase-more"));
                        return;
                    }

                    ItemStack clone = itemeenchere.clone();

                    clone.setAmount(itemeenchere.getAmount()+1);
                    inventory.setItem(13, clone);
                    return;
                }
                if(PersistentDataContainerManager.getHiddenKey(ModernHDV.itemid, currentItem,PersistentDataType.STRING, "").equals("maxitem")){
                    ItemStack itemeenchere= inventory.getItem(13);
                    if(itemeenchere==null){
                        player.sendMessage(ChatColor.RED +ModernHDV.langOrError("msg-select-item-first"));
                        return;
                    }
                    ItemStack target = GuiManager.cleanitemforgui(itemeenchere);
                    int nbitemtotalenchere=0;
                    for (ItemStack item : playerInventory.getContents()) {

                        if (item == null) {
                            continue;
                        }

                        ItemStack current = GuiManager.cleanitemforgui(item);

                        if (current.isSimilar(target)) {
                            nbitemtotalenchere+=item.getAmount();
                        }
                    }
                    ItemStack clone = itemeenchere.clone();
                    // Jumps to the smaller of the owned total and the max stack size: owning 100
                    // of a 64-stack item gives 64, owning 20 gives 20. An already full stack, or
                    // one already at the owned total, is refused.
                    if(clone.getMaxStackSize()>clone.getAmount() && itemeenchere.getAmount()<nbitemtotalenchere) {
                        clone.setAmount(Math.min(nbitemtotalenchere, clone.getMaxStackSize()));
                        inventory.setItem(13, clone);
                    } else {
                        player.sendMessage(ChatColor.RED +ModernHDV.langOrError("msg-cannot-increase-more"));
                    }
                    return;
                }
                if(PersistentDataContainerManager.getHiddenKey(ModernHDV.itemid, currentItem,PersistentDataType.STRING, "").equals("selection_de_prix")){
                    ItemStack enchere= inventory.getItem(13);
                    if(enchere==null){
                        player.sendMessage(ChatColor.RED +ModernHDV.langOrError("msg-select-item-first"));
                        return;
                    }
                    // The slot 13 stack is handed over as it is, carrying the amount chosen with
                    // the buttons.
                    hdvPrix.open(player,enchere);
                    return;
                }
                // Tagged items with any other value do nothing.
                return;
            }
            // An untagged item from either inventory replaces the selection with a copy of amount
            // 1; the clicked stack keeps its amount because the click was cancelled.
            ItemStack clone = currentItem.clone();
            clone.setAmount(1);
        inventory.setItem(13, clone);


    }

}
