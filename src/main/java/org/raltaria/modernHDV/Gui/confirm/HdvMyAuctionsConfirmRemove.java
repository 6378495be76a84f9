/*
 * Shows a 27-slot confirmation screen before a player takes one of their own auctions off sale.
 * The auction's item is shown in slot 4, a back button in slot 0, a confirm button in slot 12 and
 * a deny button in slot 14. Each button carries a hidden itemid string ("retour", "valid",
 * "invalid") that the click listener reads to decide what to do, and the listener also reads the
 * auction id from the item in slot 4. Button materials and custom model data come from the
 * "confirmremoveauction" section of the GUI items config.
 */
package org.raltaria.modernHDV.Gui.confirm;

import java.util.Arrays;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.raltaria.modernHDV.Gui.Manager.GuiManager;
import org.raltaria.modernHDV.Gui.Manager.GuiType;
import org.raltaria.modernHDV.ModernHDV;
import org.raltaria.modernHDV.Utils.PersistentDataContainerManager;

public class HdvMyAuctionsConfirmRemove {
    /**
     * Used here only to log that the config section is missing.
     */
    private final ModernHDV modernHDV;

    public HdvMyAuctionsConfirmRemove(ModernHDV modernHDV) {
        this.modernHDV = modernHDV;
    }

    /**
     * The enchere stack is placed unchanged in slot 4, so it must already carry the auctionid tag
     * that the listener reads when confirm is clicked.
     */
    public void open(Player player, ItemStack enchere) {

        // The CONFIRM_REMOVE type lets the listener recognise this inventory; 27 slots give three
        // rows of nine, so slots 12 and 14 sit in the middle row either side of centre.
        Inventory myauctionsconfirm = GuiManager.createGuiInventory(player, 27, ModernHDV.langOrError("confirm-remove"), GuiType.CONFIRM_REMOVE);

        //Place l'item
        myauctionsconfirm.setItem(4, enchere);

        // exit
        ConfigurationSection homesection = ModernHDV.itemsgui.getConfigurationSection("confirmremoveauction");
        // With no section the method returns before openInventory, so the player sees nothing and
        // only a log entry is written.
        if (homesection == null) {
            this.modernHDV.logItemsGuiSectionMissing("confirmremoveauction");
            return;
        }
        // An unknown or missing material name falls back to PAPER, so a bad config still produces
        // a clickable button.
        Material mat = GuiManager.getMaterialFromString(homesection.getString("close.material"));
        ItemStack retour = new ItemStack(mat != null ? mat : Material.PAPER);
        // The listener picks the action from this hidden value, not from the display name, so
        // translated names can change freely.
        PersistentDataContainerManager.setHiddenKey(ModernHDV.itemid, retour, PersistentDataType.STRING, "retour");
        ItemMeta retourmeta = retour.getItemMeta();
        retourmeta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        retourmeta.setDisplayName(ChatColor.RED + ModernHDV.langOrError("back"));
        retourmeta.setLore(Arrays.asList(ChatColor.WHITE + ModernHDV.langOrError("back-description")));
        // getInt gives 0 when the key is absent, so 0 means the custom model data is left unset.
        int cmd = homesection.getInt("close.cmd");
        if (cmd != 0) {
            retourmeta.setCustomModelData(cmd);
        }
        retour.setItemMeta(retourmeta);
        myauctionsconfirm.setItem(0, retour);

        //Confirm
        mat = GuiManager.getMaterialFromString(homesection.getString("confirm.material"));
        ItemStack confirm = new ItemStack(mat != null ? mat : Material.GREEN_WOOL);
        // "valid" is the value that makes the listener restore the auction to the player.
        PersistentDataContainerManager.setHiddenKey(ModernHDV.itemid, confirm, PersistentDataType.STRING, "valid");
        ItemMeta confirmmeta = confirm.getItemMeta();
        confirmmeta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        confirmmeta.setDisplayName(ChatColor.GREEN + ModernHDV.langOrError("confirm-remove"));
        confirmmeta.setLore(Arrays.asList(ChatColor.WHITE + ModernHDV.langOrError("confirm-remove-description")));
        cmd = homesection.getInt("confirm.cmd");
        if (cmd != 0) {
            confirmmeta.setCustomModelData(cmd);
        }
        confirm.setItemMeta(confirmmeta);
        myauctionsconfirm.setItem(12, confirm);

        //denied
        mat = GuiManager.getMaterialFromString(homesection.getString("deny.material"));
        ItemStack deny = new ItemStack(mat != null ? mat : Material.RED_WOOL);
        // "invalid" sends the player back to page 1 of their auctions, the same result as the back
        // button.
        PersistentDataContainerManager.setHiddenKey(ModernHDV.itemid, deny, PersistentDataType.STRING, "invalid");
        ItemMeta denymeta = deny.getItemMeta();
        denymeta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        denymeta.setDisplayName(ChatColor.RED + ModernHDV.langOrError("deny-buy-auction"));
        denymeta.setLore(Arrays.asList(ChatColor.WHITE + ModernHDV.langOrError("deny-buy-auction-description")));
        cmd = homesection.getInt("deny.cmd");
        if (cmd != 0) {
            denymeta.setCustomModelData(cmd);
        }
        deny.setItemMeta(denymeta);
        myauctionsconfirm.setItem(14, deny);
        // Opened only after all four slots are filled and every button meta has been applied.
        player.openInventory(myauctionsconfirm);
    }
}
