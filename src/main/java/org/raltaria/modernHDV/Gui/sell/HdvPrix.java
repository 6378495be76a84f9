/*
 * Builds and opens a 45-slot price-selection inventory for an item a player is putting up for
 * sale. `open` creates the inventory through `GuiManager` with type `SELECT_PRICE`, then reads
 * each button's material and custom model data from the "selectprix" section of
 * `ModernHDV.itemsgui`, falling back to a fixed material per button. It fills the slots with a
 * back button, the item being sold, step buttons that raise or lower the price by 1, 10, 100, 1000
 * or 0.1, and free, custom and finish buttons. Each button is tagged with a distinct string under
 * `ModernHDV.itemid`, because names and materials are configurable and cannot tell the buttons
 * apart. Display texts come from `ModernHDV.langOrError`.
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

/**
 * Holds no per-player state: every call to `open` builds a new inventory and new button stacks, so
 * one instance can serve all players.
 */
public class HdvPrix {

    /**
     * In the code here this is used only to report a missing "selectprix" section; everything else
     * is reached through static members of `ModernHDV`.
     */
    public final ModernHDV modernHDV;

    public HdvPrix(ModernHDV modernHDV) {
        this.modernHDV = modernHDV;
    }

    /**
     * `enchere` is changed in place: its lore is replaced and the same stack is put in slot 4, so
     * the caller's stack shows the price and seller afterwards. It must be a stack whose
     * `getItemMeta` is non-null, as the result is used without a check.
     */
    public void open (Player player, ItemStack enchere) {
        Inventory hdvprix = GuiManager.createGuiInventory(player, 45, ModernHDV.langOrError("select-price"), GuiType.SELECT_PRICE);
        ConfigurationSection homesection = ModernHDV.itemsgui.getConfigurationSection("selectprix");
        // Without the section no button can be configured, so the method logs and returns before
        // `openInventory`. The inventory created above is dropped and the player sees nothing
        // open.
        if (homesection == null) {
            modernHDV.logItemsGuiSectionMissing("selectprix");
            return;
        }

        // If the config path is absent or the lookup yields null, the back button uses `PAPER`;
        // every button below follows this same material-or-fallback pattern.
        Material mat = GuiManager.getMaterialFromString(homesection.getString("close.material"));
        ItemStack retour = new ItemStack(mat != null ? mat : Material.PAPER);
        // The meta is fetched only after tagging. `getItemMeta` returns a copy that `setItemMeta`
        // later writes back whole, so the tag has to be on the item before that copy is taken or
        // the write-back would lose it.
        PersistentDataContainerManager.setHiddenKey(ModernHDV.itemid, retour, PersistentDataType.STRING, "retour");
        ItemMeta retourmeta = retour.getItemMeta();
        retourmeta.setDisplayName(ChatColor.RED + ModernHDV.langOrError("back"));
        retourmeta.setLore(Arrays.asList(ChatColor.WHITE + ModernHDV.langOrError("back-description")));
        // `getInt` gives 0 for a missing path, and 0 is read as "no custom model data", so a
        // configured value of 0 has the same effect as leaving it out.
        int cmd = homesection.getInt("close.cmd");
        if (cmd != 0) {
            retourmeta.setCustomModelData(cmd);
        }
        retour.setItemMeta(retourmeta);
        hdvprix.setItem(0, retour);

        // The whole lore is replaced, dropping any lore the item had. The price is the stored
        // `auctionprice` double, or 0.0 when the key is absent, concatenated with `Double`'s
        // default text. For example 12.5 shows as "12.5", while 10000000.0 shows as "1.0E7".
        ItemMeta encheremeta = enchere.getItemMeta();
        encheremeta.setLore(Arrays.asList(
                ChatColor.WHITE + ModernHDV.langOrError("price") + " : " +
                        PersistentDataContainerManager.getHiddenKey(ModernHDV.auctionprice, enchere, PersistentDataType.DOUBLE, 0.0),
                ChatColor.WHITE + ModernHDV.langOrError("seller") + " : " + player.getName()));
        enchere.setItemMeta(encheremeta);
        // With 9-slot rows, slot 4 is the centre of the top row, directly above the empty centre
        // slot 13 of the step row.
        hdvprix.setItem(4, enchere);

        // The second row (slots 9–17) is symmetric around empty slot 13. Additions of 1, 10, 100
        // and 1000 go right, in slots 14–17, with green names. The matching subtractions go left,
        // in slots 12–9, with red names, so the size of the step grows with distance from the
        // centre.
        mat = GuiManager.getMaterialFromString(homesection.getString("price-add-1.material"));
        ItemStack prixplusone = new ItemStack(mat != null ? mat : Material.COAL_BLOCK);
        // These tag strings are the only part of the stack that marks which step it is. Changing
        // one changes what any reader of the `itemid` key receives for that button.
        PersistentDataContainerManager.setHiddenKey(ModernHDV.itemid, prixplusone, PersistentDataType.STRING, "+1item");
        ItemMeta prixplusonemeta = prixplusone.getItemMeta();
        prixplusonemeta.setDisplayName(ChatColor.GREEN + ModernHDV.langOrError("price-add-1"));
        prixplusonemeta.setLore(Arrays.asList(ChatColor.WHITE + ModernHDV.langOrError("price-add-1-description")));
        cmd = homesection.getInt("price-add-1.cmd");
        if (cmd != 0) {
            prixplusonemeta.setCustomModelData(cmd);
        }
        prixplusone.setItemMeta(prixplusonemeta);
        hdvprix.setItem(14, prixplusone);

        mat = GuiManager.getMaterialFromString(homesection.getString("price-add-10.material"));
        ItemStack prixplusdix = new ItemStack(mat != null ? mat : Material.IRON_BLOCK);
        PersistentDataContainerManager.setHiddenKey(ModernHDV.itemid, prixplusdix, PersistentDataType.STRING, "+10item");
        ItemMeta prixplusdixmeta = prixplusdix.getItemMeta();
        prixplusdixmeta.setDisplayName(ChatColor.GREEN + ModernHDV.langOrError("price-add-10"));
        prixplusdixmeta.setLore(Arrays.asList(ChatColor.WHITE + ModernHDV.langOrError("price-add-10-description")));
        cmd = homesection.getInt("price-add-10.cmd");
        if (cmd != 0) {
            prixplusdixmeta.setCustomModelData(cmd);
        }
        prixplusdix.setItemMeta(prixplusdixmeta);
        hdvprix.setItem(15, prixplusdix);

        mat = GuiManager.getMaterialFromString(homesection.getString("price-add-100.material"));
        ItemStack prixpluscent = new ItemStack(mat != null ? mat : Material.GOLD_BLOCK);
        PersistentDataContainerManager.setHiddenKey(ModernHDV.itemid, prixpluscent, PersistentDataType.STRING, "+100item");
        ItemMeta prixpluscentmeta = prixpluscent.getItemMeta();
        prixpluscentmeta.setDisplayName(ChatColor.GREEN + ModernHDV.langOrError("price-add-100"));
        prixpluscentmeta.setLore(Arrays.asList(ChatColor.WHITE + ModernHDV.langOrError("price-add-100-description")));
        cmd = homesection.getInt("price-add-100.cmd");
        if (cmd != 0) {
            prixpluscentmeta.setCustomModelData(cmd);
        }
        prixpluscent.setItemMeta(prixpluscentmeta);
        hdvprix.setItem(16, prixpluscent);

        mat = GuiManager.getMaterialFromString(homesection.getString("price-add-1000.material"));
        ItemStack prixplusmille = new ItemStack(mat != null ? mat : Material.DIAMOND_BLOCK);
        PersistentDataContainerManager.setHiddenKey(ModernHDV.itemid, prixplusmille, PersistentDataType.STRING, "+1000item");
        ItemMeta prixplusmillemeta = prixplusmille.getItemMeta();
        prixplusmillemeta.setDisplayName(ChatColor.GREEN + ModernHDV.langOrError("price-add-1000"));
        prixplusmillemeta.setLore(Arrays.asList(ChatColor.WHITE + ModernHDV.langOrError("price-add-1000-description")));
        cmd = homesection.getInt("price-add-1000.cmd");
        if (cmd != 0) {
            prixplusmillemeta.setCustomModelData(cmd);
        }
        prixplusmille.setItemMeta(prixplusmillemeta);
        hdvprix.setItem(17, prixplusmille);

        // The subtraction buttons mirror the additions: -1 is nearest the centre in slot 12 and
        // -1000 is outermost in slot 9.
        mat = GuiManager.getMaterialFromString(homesection.getString("price-sub-1.material"));
        ItemStack prixmoinsun = new ItemStack(mat != null ? mat : Material.COAL);
        PersistentDataContainerManager.setHiddenKey(ModernHDV.itemid, prixmoinsun, PersistentDataType.STRING, "-1item");
        ItemMeta prixmoinsunmeta = prixmoinsun.getItemMeta();
        prixmoinsunmeta.setDisplayName(ChatColor.RED + ModernHDV.langOrError("price-sub-1"));
        prixmoinsunmeta.setLore(Arrays.asList(ChatColor.WHITE + ModernHDV.langOrError("price-sub-1-description")));
        cmd = homesection.getInt("price-sub-1.cmd");
        if (cmd != 0) {
            prixmoinsunmeta.setCustomModelData(cmd);
        }
        prixmoinsun.setItemMeta(prixmoinsunmeta);
        hdvprix.setItem(12, prixmoinsun);

        mat = GuiManager.getMaterialFromString(homesection.getString("price-sub-10.material"));
        ItemStack prixmoinsdix = new ItemStack(mat != null ? mat : Material.IRON_INGOT);
        PersistentDataContainerManager.setHiddenKey(ModernHDV.itemid, prixmoinsdix, PersistentDataType.STRING, "-10item");
        ItemMeta prixmoinsdixmeta = prixmoinsdix.getItemMeta();
        prixmoinsdixmeta.setDisplayName(ChatColor.RED + ModernHDV.langOrError("price-sub-10"));
        prixmoinsdixmeta.setLore(Arrays.asList(ChatColor.WHITE + ModernHDV.langOrError("price-sub-10-description")));
        cmd = homesection.getInt("price-sub-10.cmd");
        if (cmd != 0) {
            prixmoinsdixmeta.setCustomModelData(cmd);
        }
        prixmoinsdix.setItemMeta(prixmoinsdixmeta);
        hdvprix.setItem(11, prixmoinsdix);

        mat = GuiManager.getMaterialFromString(homesection.getString("price-sub-100.material"));
        ItemStack prixmoinscent = new ItemStack(mat != null ? mat : Material.GOLD_INGOT);
        PersistentDataContainerManager.setHiddenKey(ModernHDV.itemid, prixmoinscent, PersistentDataType.STRING, "-100item");
        ItemMeta prixmoinscentmeta = prixmoinscent.getItemMeta();
        prixmoinscentmeta.setDisplayName(ChatColor.RED + ModernHDV.langOrError("price-sub-100"));
        prixmoinscentmeta.setLore(Arrays.asList(ChatColor.WHITE + ModernHDV.langOrError("price-sub-100-description")));
        cmd = homesection.getInt("price-sub-100.cmd");
        if (cmd != 0) {
            prixmoinscentmeta.setCustomModelData(cmd);
        }
        prixmoinscent.setItemMeta(prixmoinscentmeta);
        hdvprix.setItem(10, prixmoinscent);

        mat = GuiManager.getMaterialFromString(homesection.getString("price-sub-1000.material"));
        ItemStack prixmoinsmille = new ItemStack(mat != null ? mat : Material.DIAMOND);
        PersistentDataContainerManager.setHiddenKey(ModernHDV.itemid, prixmoinsmille, PersistentDataType.STRING, "-1000item");
        ItemMeta prixmoinsmillemeta = prixmoinsmille.getItemMeta();
        prixmoinsmillemeta.setDisplayName(ChatColor.RED + ModernHDV.langOrError("price-sub-1000"));
        prixmoinsmillemeta.setLore(Arrays.asList(ChatColor.WHITE + ModernHDV.langOrError("price-sub-1000-description")));
        cmd = homesection.getInt("price-sub-1000.cmd");
        if (cmd != 0) {
            prixmoinsmillemeta.setCustomModelData(cmd);
        }
        prixmoinsmille.setItemMeta(prixmoinsmillemeta);
        hdvprix.setItem(9, prixmoinsmille);

        // The fractional step pair sits one row lower, flanking slot 22: +0.1 in slot 23 on the
        // right and -0.1 in slot 21 on the left, matching the side convention of the whole-number
        // steps.
        mat = GuiManager.getMaterialFromString(homesection.getString("price-add-0-1.material"));
        ItemStack prixpluspointun = new ItemStack(mat != null ? mat : Material.CLAY_BALL);
        PersistentDataContainerManager.setHiddenKey(ModernHDV.itemid, prixpluspointun, PersistentDataType.STRING, "+0.1item");
        ItemMeta prixpluspointunmeta = prixpluspointun.getItemMeta();
        prixpluspointunmeta.setDisplayName(ChatColor.GREEN + ModernHDV.langOrError("price-add-0-1"));
        prixpluspointunmeta.setLore(Arrays.asList(ChatColor.WHITE + ModernHDV.langOrError("price-add-0-1-description")));
        cmd = homesection.getInt("price-add-0-1.cmd");
        if (cmd != 0) {
            prixpluspointunmeta.setCustomModelData(cmd);
        }
        prixpluspointun.setItemMeta(prixpluspointunmeta);
        hdvprix.setItem(23, prixpluspointun);

        mat = GuiManager.getMaterialFromString(homesection.getString("price-sub-0-1.material"));
        ItemStack prixmoinspointun = new ItemStack(mat != null ? mat : Material.GOLD_NUGGET);
        // The tag text contains a dot ("-0.1item"), unlike the integer steps, so anything matching
        // these tags must compare the full string.
        PersistentDataContainerManager.setHiddenKey(ModernHDV.itemid, prixmoinspointun, PersistentDataType.STRING, "-0.1item");
        ItemMeta prixmoinspointunmeta = prixmoinspointun.getItemMeta();
        prixmoinspointunmeta.setDisplayName(ChatColor.RED + ModernHDV.langOrError("price-sub-0-1"));
        prixmoinspointunmeta.setLore(Arrays.asList(ChatColor.WHITE + ModernHDV.langOrError("price-sub-0-1-description")));
        cmd = homesection.getInt("price-sub-0-1.cmd");
        if (cmd != 0) {
            prixmoinspointunmeta.setCustomModelData(cmd);
        }
        prixmoinspointun.setItemMeta(prixmoinspointunmeta);
        hdvprix.setItem(21, prixmoinspointun);

        // The free-price button takes the left edge of the third row (slot 18), opposite the
        // custom-price button at its right edge (slot 26). Both use gold names to set them apart
        // from the green and red steps.
        mat = GuiManager.getMaterialFromString(homesection.getString("free.material"));
        ItemStack prixgratuit = new ItemStack(mat != null ? mat : Material.EMERALD);
        PersistentDataContainerManager.setHiddenKey(ModernHDV.itemid, prixgratuit, PersistentDataType.STRING, "gratuititem");
        ItemMeta prixgratuitmeta = prixgratuit.getItemMeta();
        prixgratuitmeta.setDisplayName(ChatColor.GOLD + ModernHDV.langOrError("free"));
        prixgratuitmeta.setLore(Arrays.asList(ChatColor.WHITE + ModernHDV.langOrError("free-description")));
        cmd = homesection.getInt("free.cmd");
        if (cmd != 0) {
            prixgratuitmeta.setCustomModelData(cmd);
        }
        prixgratuit.setItemMeta(prixgratuitmeta);
        hdvprix.setItem(18, prixgratuit);

        mat = GuiManager.getMaterialFromString(homesection.getString("custom.material"));
        ItemStack prixcustom = new ItemStack(mat != null ? mat : Material.NAME_TAG);
        PersistentDataContainerManager.setHiddenKey(ModernHDV.itemid, prixcustom, PersistentDataType.STRING, "customitem");
        ItemMeta prixcustommeta = prixcustom.getItemMeta();
        prixcustommeta.setDisplayName(ChatColor.GOLD + ModernHDV.langOrError("custom"));
        prixcustommeta.setLore(Arrays.asList(ChatColor.WHITE + ModernHDV.langOrError("custom-description")));
        cmd = homesection.getInt("custom.cmd");
        if (cmd != 0) {
            prixcustommeta.setCustomModelData(cmd);
        }
        prixcustom.setItemMeta(prixcustommeta);
        hdvprix.setItem(26, prixcustom);

        // Slot 44 is the last valid index of a 45-slot inventory (0–44), which puts the finish
        // button in the bottom-right corner.
        mat = GuiManager.getMaterialFromString(homesection.getString("finish.material"));
        ItemStack finish = new ItemStack(mat != null ? mat : Material.LECTERN);
        PersistentDataContainerManager.setHiddenKey(ModernHDV.itemid, finish, PersistentDataType.STRING, "finish");
        ItemMeta finishmeta = finish.getItemMeta();
        finishmeta.setDisplayName(ChatColor.GOLD + ModernHDV.langOrError("auction-finish"));
        finishmeta.setLore(Arrays.asList(ChatColor.WHITE + ModernHDV.langOrError("auction-finish-description")));
        cmd = homesection.getInt("finish.cmd");
        if (cmd != 0) {
            finishmeta.setCustomModelData(cmd);
        }
        finish.setItemMeta(finishmeta);
        hdvprix.setItem(44, finish);

        // The inventory is opened only after every slot is filled, so the player never sees it
        // partly built.
        player.openInventory(hdvprix);
    }
}
