/*
 * Builds and opens the 18-slot item-selection screen of the sell flow, tagged as
 * GuiType.SELECT_ITEM. Every button follows the same steps: a material from the "selectitem"
 * config section with a fixed fallback, a hidden itemid action string, a localized name and lore,
 * and custom model data when configured. The price screen's "retour" button returns here.
 * Subclasses can add items through afterPopulate, which runs after the six buttons are placed and
 * before the screen opens.
 */
package org.raltaria.modernHDV.Gui.sell;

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

public class HdvSelectItem {

    private final ModernHDV modernHDV;

    public HdvSelectItem(ModernHDV modernHDV) {
        this.modernHDV = modernHDV;
    }

    /**
     * Gives subclasses the plugin instance, since the field is private.
     */
    protected ModernHDV plugin() {
        return modernHDV;
    }

    public void open(Player player) {
        // Created before the config check, so when the section is missing this inventory is
        // discarded without being shown.
        Inventory hdvselectitem = GuiManager.createGuiInventory(player, 18, ModernHDV.langOrError("select-item"), GuiType.SELECT_ITEM);
        ConfigurationSection homesection = ModernHDV.itemsgui.getConfigurationSection("selectitem");

        // A missing section is logged and the method returns before openInventory, so no partial
        // screen is ever shown.
        if (homesection == null) {
            modernHDV.logItemsGuiSectionMissing("selectitem");
            return;
        }

        // A null material from the config lookup falls back to PAPER; each button below has its
        // own fallback.
        Material mat = GuiManager.getMaterialFromString(homesection.getString("close.material"));
        ItemStack retour = new ItemStack(mat != null ? mat : Material.PAPER);
        // The action string "retour" matches the back action HdvPrixListener handles; clicks on
        // these screens are told apart by this tag rather than by name or material.
        PersistentDataContainerManager.setHiddenKey(ModernHDV.itemid, retour, PersistentDataType.STRING, "retour");
        ItemMeta retourmeta = retour.getItemMeta();
        retourmeta.setDisplayName(ChatColor.RED + ModernHDV.langOrError("back"));
        retourmeta.setLore(Arrays.asList(ChatColor.WHITE + ModernHDV.langOrError("back-description")));

        // getInt gives 0 when the key is absent, so 0 means no custom model data and the item
        // keeps its default look.
        int cmd = homesection.getInt("close.cmd");
        if (cmd != 0) {
            retourmeta.setCustomModelData(cmd);
        }
        retour.setItemMeta(retourmeta);
        // Slot layout over two rows of nine: 0 back, 4 max, 9 info, 12 remove, 14 add, 17 next.
        hdvselectitem.setItem(0, retour);


        mat = GuiManager.getMaterialFromString(homesection.getString("info.material"));
        ItemStack info = new ItemStack(mat != null ? mat : Material.BOOK);
        PersistentDataContainerManager.setHiddenKey(ModernHDV.itemid, info, PersistentDataType.STRING, "info");
        ItemMeta infometa = info.getItemMeta();
        infometa.setDisplayName(ChatColor.GOLD + ModernHDV.langOrError("select-item-info"));
        infometa.setLore(Arrays.asList(ChatColor.WHITE + ModernHDV.langOrError("select-item-info-description")));

        cmd = homesection.getInt("info.cmd");
        if (cmd != 0) {
            infometa.setCustomModelData(cmd);
        }
        info.setItemMeta(infometa);
        hdvselectitem.setItem(9, info);

        mat = GuiManager.getMaterialFromString(homesection.getString("auction-item-remove.material"));
        ItemStack moinsitem = new ItemStack(mat != null ? mat : Material.GOLD_NUGGET);
        PersistentDataContainerManager.setHiddenKey(ModernHDV.itemid, moinsitem, PersistentDataType.STRING, "moinsitem");
        ItemMeta moinsitemmeta = moinsitem.getItemMeta();
        moinsitemmeta.setDisplayName(ChatColor.RED + ModernHDV.langOrError("auction-item-remove"));
        moinsitemmeta.setLore(Arrays.asList(ChatColor.WHITE + ModernHDV.langOrError("auction-item-remove-description")));

        cmd = homesection.getInt("auction-item-remove.cmd");
        if (cmd != 0) {
            moinsitemmeta.setCustomModelData(cmd);
        }
        moinsitem.setItemMeta(moinsitemmeta);
        // The remove and add buttons sit on either side of slot 13, the centre of the second row.
        hdvselectitem.setItem(12, moinsitem);

        mat = GuiManager.getMaterialFromString(homesection.getString("auction-item-add.material"));
        ItemStack plusitem = new ItemStack(mat != null ? mat : Material.GOLD_NUGGET);
        PersistentDataContainerManager.setHiddenKey(ModernHDV.itemid, plusitem, PersistentDataType.STRING, "plusitem");
        ItemMeta plusitemmeta = plusitem.getItemMeta();
        plusitemmeta.setDisplayName(ChatColor.GREEN + ModernHDV.langOrError("auction-item-add"));
        plusitemmeta.setLore(Arrays.asList(ChatColor.WHITE + ModernHDV.langOrError("auction-item-add-description")));

        cmd = homesection.getInt("auction-item-add.cmd");
        if (cmd != 0) {
            plusitemmeta.setCustomModelData(cmd);
        }
        plusitem.setItemMeta(plusitemmeta);
        hdvselectitem.setItem(14, plusitem);

        mat = GuiManager.getMaterialFromString(homesection.getString("auction-item-max.material"));
        ItemStack maxitem = new ItemStack(mat != null ? mat : Material.GOLD_INGOT);
        PersistentDataContainerManager.setHiddenKey(ModernHDV.itemid, maxitem, PersistentDataType.STRING, "maxitem");
        ItemMeta maxitemmeta = maxitem.getItemMeta();
        maxitemmeta.setDisplayName(ChatColor.GREEN + ModernHDV.langOrError("auction-item-max"));
        maxitemmeta.setLore(Arrays.asList(ChatColor.WHITE + ModernHDV.langOrError("auction-item-max-description")));

        cmd = homesection.getInt("auction-item-max.cmd");
        if (cmd != 0) {
            maxitemmeta.setCustomModelData(cmd);
        }
        maxitem.setItemMeta(maxitemmeta);
        hdvselectitem.setItem(4, maxitem);

        mat = GuiManager.getMaterialFromString(homesection.getString("suivant.material"));
        ItemStack fleche = new ItemStack(mat != null ? mat : Material.ARROW);
        // The next-screen button carries the action "selection_de_prix"; any handler has to match
        // this exact string.
        PersistentDataContainerManager.setHiddenKey(ModernHDV.itemid, fleche, PersistentDataType.STRING, "selection_de_prix");
        ItemMeta flechemeta = fleche.getItemMeta();
        flechemeta.setDisplayName(ChatColor.GOLD + ModernHDV.langOrError("next-screen"));
        flechemeta.setLore(Arrays.asList(ChatColor.WHITE + ModernHDV.langOrError("next-screen-description")));

        cmd = homesection.getInt("suivant.cmd");
        if (cmd != 0) {
            flechemeta.setCustomModelData(cmd);
        }
        fleche.setItemMeta(flechemeta);
        hdvselectitem.setItem(17, fleche);

        // Called after all six buttons are set, so an override can read or replace them, and
        // before openInventory, so its changes are visible when the screen appears.
        afterPopulate(player, hdvselectitem, homesection);

        player.openInventory(hdvselectitem);
    }

    /**
     * Empty by default; the base screen opens with only the six configured buttons.
     */
    protected void afterPopulate(Player player, Inventory inventory, ConfigurationSection section) {}
}
