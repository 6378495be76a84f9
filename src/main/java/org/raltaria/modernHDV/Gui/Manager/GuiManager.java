/*
 * Static helpers for the auction screens. Inventories are created with a GuiInventoryHolder bound
 * to them, and isGui later recognizes them by that holder's GuiType. Other helpers strip plugin
 * keys and lore from items, remove a matching stack from a player, and read the categories section
 * of ModernHDV.itemscategories to map materials to category names.
 */
package org.raltaria.modernHDV.Gui.Manager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.raltaria.modernHDV.ModernHDV;
import org.raltaria.modernHDV.Utils.PersistentDataContainerManager;

public class GuiManager {

    /**
     * The holder is created first because createInventory needs it, then bound back so that its
     * getInventory returns this inventory.
     */
    public static Inventory createGuiInventory(Player player, int size, String title, GuiType guiType) {
        GuiInventoryHolder holder = new GuiInventoryHolder(guiType);
        Inventory inventory = Bukkit.createInventory(holder, size, title);
        holder.bind(inventory);
        return inventory;
    }

    public static boolean isGui(InventoryEvent event, GuiType guiType) {
        if (event == null || guiType == null) return false;
        if (event.getInventory() == null) return false;
        // Inventories with any other holder, such as a player's own inventory, return false.
        if (!(event.getInventory().getHolder() instanceof GuiInventoryHolder holder)) return false;
        return holder.getGuiType() == guiType;
    }

    public static ItemStack cleanitemforgui (ItemStack guiItem){
        ItemStack clean = guiItem.clone();
        // Removes these three hidden keys and all lore, and sets the amount to 1, so a stack of 64
        // is shown as a single item.
        List<NamespacedKey> namespacedKeyList = Arrays.asList(ModernHDV.itemid, ModernHDV.catpagekey, ModernHDV.auctionprice);
        PersistentDataContainerManager.removeMutliplehiddenkey(clean, namespacedKeyList);

        ItemMeta meta = clean.getItemMeta();
        meta.setLore(null);
        clean.setItemMeta(meta);

        clean.setAmount(1);
        return clean;
    }

    public static ItemStack cleanitemforsell (ItemStack guiItem){
        ItemStack clean = guiItem.clone();
        // Also removes auctionid, and unlike cleanitemforgui it keeps the original amount.
        List<NamespacedKey> namespacedKeyList = Arrays.asList(ModernHDV.itemid, ModernHDV.catpagekey, ModernHDV.auctionprice, ModernHDV.auctionid);
        PersistentDataContainerManager.removeMutliplehiddenkey(clean, namespacedKeyList);

        ItemMeta meta = clean.getItemMeta();
        meta.setLore(null);
        clean.setItemMeta(meta);
        return clean;
    }

    public static boolean tryRemoveGoodItem(Player player, ItemStack guiitem){
        if (guiitem == null || guiitem.getType() == Material.AIR) return false;

        int qty = guiitem.getAmount();
        if (qty <= 0) return false;

        // The search stack is built without lore or plugin keys so that removeItem, which matches
        // similar items, finds the player's plain copies.
        ItemStack needle = guiitem.clone();
        ItemMeta needlemeta = needle.getItemMeta();
        needlemeta.setLore(null);
        needle.setItemMeta(needlemeta);

        List<NamespacedKey> namespacedKeyList = Arrays.asList(ModernHDV.itemid, ModernHDV.catpagekey, ModernHDV.auctionprice);
        PersistentDataContainerManager.removeMutliplehiddenkey(needle, namespacedKeyList);
        needle.setAmount(qty);

        // removeItem can take part of the amount before running out; leftover holds the amount it
        // could not remove.
        Map<Integer, ItemStack> leftover = player.getInventory().removeItem(needle);
        if (leftover.isEmpty()){
            player.updateInventory();
            return true;
        }

        // Undoes a partial removal. For example, with qty 10 and 4 missing, the 6 already taken
        // are given back and the method returns false.
        int missing = leftover.values().stream().mapToInt(ItemStack::getAmount).sum();

        int removed = qty - missing;
        if (removed > 0){
            ItemStack giveBack = needle.clone();
            giveBack.setAmount(removed);
            player.getInventory().addItem(giveBack);
            player.updateInventory();

        }

        return false;

    }

    public static Set<Material> getAllCategorizedMaterials(){
        Set<Material> allmaterial = new HashSet<>();
        ConfigurationSection section = ModernHDV.itemscategories.getConfigurationSection("categories");
        if (section == null) return allmaterial;
        for (String category : section.getKeys(false)) {
            // miscellaneous is skipped, and names that Material.matchMaterial cannot resolve are
            // dropped.
            if (category.equalsIgnoreCase("miscellaneous")) continue;

            List<String> stringsmaterialslist = ModernHDV.itemscategories.getStringList("categories." + category);
            for (String ymlmaterial : stringsmaterialslist){
                Material material = Material.matchMaterial(ymlmaterial);
                if (material != null){
                    allmaterial.add(material);
                }
            }
        }
        return allmaterial;
    }

    public static Material getMaterialFromString(String stringmat){
        if (stringmat == null || stringmat.trim().isEmpty()) return null;
        // For example, " diamond_sword " becomes DIAMOND_SWORD; blank or unknown names give null.
        String key = stringmat.trim().toUpperCase(Locale.ROOT);
        return Material.matchMaterial(key);
    }

    public static List<String> getCategoriefromMaterial(Material material){
        if (material == null) return Collections.emptyList();

        List<String> categories = new ArrayList<>();
        ConfigurationSection section = ModernHDV.itemscategories.getConfigurationSection("categories");
        if (section == null) return Collections.emptyList();

        for (String categorie : section.getKeys(false)) {
            List<String> stringsmaterialslist = ModernHDV.itemscategories.getStringList("categories." + categorie);
            // Compares exactly with material.name(), so a lowercase entry does not match here,
            // whereas getAllCategorizedMaterials resolves it through matchMaterial. A material can
            // be listed in several categories.
            if (stringsmaterialslist.contains(material.name())){
                categories.add(categorie);
            }
        }
        return categories;
    }
}
