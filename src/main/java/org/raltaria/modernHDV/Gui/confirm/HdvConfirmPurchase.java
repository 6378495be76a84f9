/*
 * Builds the 27-slot purchase confirmation screen for one auction item. The item passed in sits in
 * slot 4, with a back button in slot 0, confirm in slot 12 and deny in slot 14. Each button's
 * material and custom model data come from the confirmpurchase section of the items GUI config,
 * with built-in materials when the name does not resolve. Each button carries a hidden itemid tag
 * that the confirm listener matches on.
 */
package org.raltaria.modernHDV.Gui.confirm;

import java.util.Arrays;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.raltaria.modernHDV.Gui.Manager.GuiManager;
import org.raltaria.modernHDV.Gui.Manager.GuiType;
import org.raltaria.modernHDV.ModernHDV;
import org.raltaria.modernHDV.Utils.PersistentDataContainerManager;

public class HdvConfirmPurchase {
    private final ModernHDV modernHDV;

    public HdvConfirmPurchase(ModernHDV modernHDV) {
        this.modernHDV = modernHDV;
    }

    /**
     * enchere is shown in slot 4, and the confirm listener reads its auction id tag back from
     * there to know what to buy.
     */
    public void open(Player player, ItemStack enchere) {
        Inventory hdvConfirmPurchase = GuiManager.createGuiInventory(player, 27, ModernHDV.langOrError("confirm-purchase"), GuiType.CONFIRM_PURCHASE);
        hdvConfirmPurchase.setItem(4, enchere);

        ItemStack confirm;
        ItemStack deny;
        ItemStack retour;
        Material mat;
        int cmd;
        ConfigurationSection homesection = ModernHDV.itemsgui.getConfigurationSection("confirmpurchase");
        // A missing confirmpurchase section is logged and the screen is not opened.
        if (homesection == null) {
            modernHDV.logItemsGuiSectionMissing("confirmpurchase");
            return;
        }
        mat = GuiManager.getMaterialFromString(homesection.getString("close.material"));
        // When getMaterialFromString gives null, the buttons fall back to paper here, and to green
        // wool and red wool below.
        retour = new ItemStack(mat != null ? mat : Material.PAPER);
        PersistentDataContainerManager.setHiddenKey(ModernHDV.itemid, retour, PersistentDataType.STRING, "retour");
        ItemMeta retourItemMeta = retour.getItemMeta();
        retourItemMeta.setDisplayName(ChatColor.RED + ModernHDV.langOrError("back"));
        retourItemMeta.setLore(Arrays.asList(ChatColor.WHITE + ModernHDV.langOrError("back-description")));
        // cmd is reused for all three buttons; 0, which getInt also returns for a missing key,
        // leaves custom model data unset.
        cmd = homesection.getInt("close.cmd");
        if (cmd != 0) {
            retourItemMeta.setCustomModelData(cmd);
        }
        retour.setItemMeta(retourItemMeta);
        hdvConfirmPurchase.setItem(0, retour);
        mat = GuiManager.getMaterialFromString(homesection.getString("confirm.material"));
        confirm = new ItemStack(mat != null ? mat : Material.GREEN_WOOL);
        // The tag values retour, valid and invalid are the exact strings the confirm listener
        // compares against, so changing one here disconnects that button.
        PersistentDataContainerManager.setHiddenKey(ModernHDV.itemid, confirm, PersistentDataType.STRING, "valid");
        ItemMeta confirmItemMeta = confirm.getItemMeta();
        confirmItemMeta.setDisplayName(ChatColor.GREEN + ModernHDV.langOrError("buy-auction"));
        confirmItemMeta.setLore(Arrays.asList(ChatColor.WHITE + ModernHDV.langOrError("buy-auction-description")));
        cmd = homesection.getInt("confirm.cmd");
        if (cmd != 0) {
            confirmItemMeta.setCustomModelData(cmd);
        }
        confirm.setItemMeta(confirmItemMeta);
        hdvConfirmPurchase.setItem(12, confirm);
        mat = GuiManager.getMaterialFromString(homesection.getString("deny.material"));
        deny = new ItemStack(mat != null ? mat : Material.RED_WOOL);
        PersistentDataContainerManager.setHiddenKey(ModernHDV.itemid, deny, PersistentDataType.STRING, "invalid");
        ItemMeta denyItemMeta = deny.getItemMeta();
        denyItemMeta.setDisplayName(ChatColor.RED + ModernHDV.langOrError("deny-buy-auction"));
        denyItemMeta.setLore(Arrays.asList(ChatColor.WHITE + ModernHDV.langOrError("deny-buy-auction-description")));
        cmd = homesection.getInt("deny.cmd");
        if (cmd != 0) {
            denyItemMeta.setCustomModelData(cmd);
        }
        deny.setItemMeta(denyItemMeta);
        hdvConfirmPurchase.setItem(14, deny);

        player.openInventory(hdvConfirmPurchase);
    }
}
