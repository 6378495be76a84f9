/*
 * Builds and opens the 45-slot auction-house home menu for one player. open() reads the "home"
 * section of the items-GUI config. For each button it resolves the material and custom model data
 * from that section, writes a hidden string tag, labels the item through the language lookup and
 * places it at a fixed slot. The tags written here are the exact values HdvHomeListener compares
 * to route clicks, so a tag changed on one side must be changed on the other. The balance button
 * is the only item with no tag, and its value is read once each time the menu opens.
 */
package org.raltaria.modernHDV.Gui.home;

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
import org.raltaria.modernHDV.Economy.MoneyBackendInterface;
import org.raltaria.modernHDV.Gui.Manager.GuiManager;
import org.raltaria.modernHDV.Gui.Manager.GuiType;
import org.raltaria.modernHDV.ModernHDV;
import org.raltaria.modernHDV.Utils.PersistentDataContainerManager;

/**
 * Main auction house home menu / 拍卖行首页菜单
 *
 * Slots / 槽位：
 * - 0: close
 * - 8: my auctions
 * - 36: money display
 * - 44: sell item
 */
public class HdvHome {

    /**
     * Plugin instance, used here only to log a missing "home" config section.
     */
    private final ModernHDV modernHDV;
    /**
     * Queried once per open() call for the balance shown in slot 36; the shown value is not
     * refreshed while the menu stays open.
     */
    private final MoneyBackendInterface moneyBackend;

    public HdvHome(ModernHDV modernHDV, MoneyBackendInterface moneyBackend) {
        this.modernHDV = modernHDV;
        this.moneyBackend = moneyBackend;
    }

    /* -----------------------------
       打开首页
       ----------------------------- */
    /**
     * Open the home inventory.
     *
     * @param player target player / 目标玩家
     */
    public void open(Player player) {
        // The inventory is tagged with GuiType.HOME, the type HdvHomeListener checks through
        // GuiManager.isGui, which is how clicks in this menu reach that listener.
        Inventory hdvhome = GuiManager.createGuiInventory(
                player,
                45,
                ModernHDV.langOrError("hdv"),
                GuiType.HOME
        );
        // Every button reads its material and model data from this section. Without it the method
        // logs and returns before openInventory, so the player gets no menu at all.
        ConfigurationSection homesection = ModernHDV.itemsgui.getConfigurationSection("home");
        if (homesection == null) {
            modernHDV.logItemsGuiSectionMissing("home");
            return;
        }

        // Every button repeats the same steps: look up the configured material name and fall back
        // to a fixed default when the lookup yields null, write the hidden tag, hide attributes,
        // set name and lore, apply model data, then place it.
        Material mat = GuiManager.getMaterialFromString(homesection.getString("close.material"));
        ItemStack close = new ItemStack(mat != null ? mat : Material.PAPER);
        // The hidden string "fermer" under ModernHDV.itemid is the value the listener matches to
        // close the inventory.
        PersistentDataContainerManager.setHiddenKey(ModernHDV.itemid ,close, PersistentDataType.STRING,"fermer");
        ItemMeta closemeta = close.getItemMeta();
        // HIDE_ATTRIBUTES keeps vanilla attribute lines, such as a sword's attack damage, out of
        // the tooltip.
        closemeta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        closemeta.setDisplayName(ChatColor.RED+ModernHDV.langOrError("close"));
        closemeta.setLore(Arrays.asList(ChatColor.WHITE+ModernHDV.langOrError("close-description")));
        // Bukkit's getInt returns 0 for a missing key, so 0 means "no custom model data". For
        // example, close.cmd: 1001 sets model data 1001, while an absent key leaves the meta
        // untouched.
        int cmd = homesection.getInt("close.cmd");
        if (cmd != 0) {
            closemeta.setCustomModelData(cmd);
        }
        close.setItemMeta(closemeta);
        // The listener routes by tag and never by slot, so moving a button only needs this setItem
        // index changed.
        hdvhome.setItem(0, close);

        mat = GuiManager.getMaterialFromString(homesection.getString("myauction.material"));
        // LECTERN is also the fallback for the sell button in slot 44, so without configured
        // materials the two look alike and differ only in name and lore.
        ItemStack myauction = new ItemStack(mat != null ? mat : Material.LECTERN);
        PersistentDataContainerManager.setHiddenKey(ModernHDV.itemid ,myauction, PersistentDataType.STRING,"myauction");
        ItemMeta myauctionmeta = myauction.getItemMeta();
        myauctionmeta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        myauctionmeta.setDisplayName(ChatColor.GOLD+ModernHDV.langOrError("my-auction"));
        myauctionmeta.setLore(Arrays.asList(ChatColor.WHITE + ModernHDV.langOrError("open-menu")));
        cmd = homesection.getInt("myauction.cmd");
        if (cmd != 0) {
            myauctionmeta.setCustomModelData(cmd);
        }
        myauction.setItemMeta(myauctionmeta);
        hdvhome.setItem(8, myauction);

        // The nine category buttons sit in three rows of three: slots 11, 13, 15, then 20, 22, 24,
        // then 29, 31, 33. Each fallback material here must match the one HdvHomeListener passes
        // to HdvCategories.open, because that listener rereads the same ".material" key.
        mat = GuiManager.getMaterialFromString(homesection.getString("weapons.material"));
        ItemStack catweapon = new ItemStack(mat != null ? mat : Material.DIAMOND_SWORD);
        PersistentDataContainerManager.setHiddenKey(ModernHDV.itemid, catweapon, PersistentDataType.STRING,"hdvarmes");
        ItemMeta catweaponmeta = catweapon.getItemMeta();
        catweaponmeta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        catweaponmeta.setDisplayName(ChatColor.GOLD+ModernHDV.langOrError("category-weapon"));
        catweaponmeta.setLore(Arrays.asList(ChatColor.WHITE+ModernHDV.langOrError("open-category-description")));
        cmd = homesection.getInt("weapons.cmd");
        if (cmd != 0) {
            catweaponmeta.setCustomModelData(cmd);
        }
        catweapon.setItemMeta(catweaponmeta);
        hdvhome.setItem(11, catweapon);

        mat = GuiManager.getMaterialFromString(homesection.getString("tools.material"));
        ItemStack catoutils = new ItemStack(mat != null ? mat : Material.DIAMOND_PICKAXE);
        PersistentDataContainerManager.setHiddenKey(ModernHDV.itemid, catoutils, PersistentDataType.STRING,"hdvoutils");
        ItemMeta catoutilsmeta = catoutils.getItemMeta();
        catoutilsmeta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        catoutilsmeta.setDisplayName(ChatColor.GOLD+ModernHDV.langOrError("category-tools"));
        catoutilsmeta.setLore(Arrays.asList(ChatColor.WHITE+ModernHDV.langOrError("open-category-description")));
        cmd = homesection.getInt("tools.cmd");
        if (cmd != 0) {
            catoutilsmeta.setCustomModelData(cmd);
        }
        catoutils.setItemMeta(catoutilsmeta);
        hdvhome.setItem(13, catoutils);

        mat = GuiManager.getMaterialFromString(homesection.getString("foods.material"));
        ItemStack catfood = new ItemStack(mat != null ? mat : Material.GOLDEN_CARROT);
        PersistentDataContainerManager.setHiddenKey(ModernHDV.itemid, catfood, PersistentDataType.STRING,"hdvfood");
        ItemMeta catfoodmeta = catfood.getItemMeta();
        catfoodmeta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        catfoodmeta.setDisplayName(ChatColor.GOLD+ModernHDV.langOrError("category-foods"));
        catfoodmeta.setLore(Arrays.asList(ChatColor.WHITE+ModernHDV.langOrError("open-category-description")));
        cmd = homesection.getInt("foods.cmd");
        if (cmd != 0) {
            catfoodmeta.setCustomModelData(cmd);
        }
        catfood.setItemMeta(catfoodmeta);
        hdvhome.setItem(15, catfood);

        // Config key "blocks" and tag "hdvblocs" differ in spelling. The listener matches the tag
        // exactly, so both spellings must be kept as they are.
        mat = GuiManager.getMaterialFromString(homesection.getString("blocks.material"));
        ItemStack catbloc = new ItemStack(mat != null ? mat : Material.BRICKS);
        PersistentDataContainerManager.setHiddenKey(ModernHDV.itemid, catbloc, PersistentDataType.STRING,"hdvblocs");
        ItemMeta catblocmeta = catbloc.getItemMeta();
        catblocmeta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        catblocmeta.setDisplayName(ChatColor.GOLD+ModernHDV.langOrError("category-blocks"));
        catblocmeta.setLore(Arrays.asList(ChatColor.WHITE+ModernHDV.langOrError("open-category-description")));
        cmd = homesection.getInt("blocks.cmd");
        if (cmd != 0) {
            catblocmeta.setCustomModelData(cmd);
        }
        catbloc.setItemMeta(catblocmeta);
        hdvhome.setItem(20, catbloc);

        mat = GuiManager.getMaterialFromString(homesection.getString("miscellaneous.material"));
        ItemStack catmiscellaneous = new ItemStack(mat != null ? mat : Material.LAVA_BUCKET);
        PersistentDataContainerManager.setHiddenKey(ModernHDV.itemid, catmiscellaneous, PersistentDataType.STRING,"hdvmiscellaneous");
        ItemMeta catmiscellaneousmeta = catmiscellaneous.getItemMeta();
        catmiscellaneousmeta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        // The display name uses the language key "category-divers", while the config key and tag
        // use "miscellaneous".
        catmiscellaneousmeta.setDisplayName(ChatColor.GOLD+ModernHDV.langOrError("category-divers"));
        catmiscellaneousmeta.setLore(Arrays.asList(ChatColor.WHITE+ModernHDV.langOrError("open-category-description")));
        cmd = homesection.getInt("miscellaneous.cmd");
        if (cmd != 0) {
            catmiscellaneousmeta.setCustomModelData(cmd);
        }
        catmiscellaneous.setItemMeta(catmiscellaneousmeta);
        hdvhome.setItem(22, catmiscellaneous);

        mat = GuiManager.getMaterialFromString(homesection.getString("book.material"));
        ItemStack catbooks = new ItemStack(mat != null ? mat : Material.BOOK);
        PersistentDataContainerManager.setHiddenKey(ModernHDV.itemid, catbooks, PersistentDataType.STRING,"hdvbook");
        ItemMeta catbooksmeta = catbooks.getItemMeta();
        catbooksmeta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        catbooksmeta.setDisplayName(ChatColor.GOLD+ModernHDV.langOrError("category-books"));
        catbooksmeta.setLore(Arrays.asList(ChatColor.WHITE+ModernHDV.langOrError("open-category-description")));
        cmd = homesection.getInt("book.cmd");
        if (cmd != 0) {
            catbooksmeta.setCustomModelData(cmd);
        }
        catbooks.setItemMeta(catbooksmeta);
        hdvhome.setItem(24, catbooks);


        // Slots 29, 31 and 33 form the third category row.
        mat = GuiManager.getMaterialFromString(homesection.getString("potions.material"));
        ItemStack catpotions = new ItemStack(mat != null ? mat : Material.POTION);
        PersistentDataContainerManager.setHiddenKey(ModernHDV.itemid, catpotions, PersistentDataType.STRING,"hdvpotions");
        ItemMeta catpotionsmeta = catpotions.getItemMeta();
        catpotionsmeta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        catpotionsmeta.setDisplayName(ChatColor.GOLD+ModernHDV.langOrError("category-potions"));
        catpotionsmeta.setLore(Arrays.asList(ChatColor.WHITE+ModernHDV.langOrError("open-category-description")));
        cmd = homesection.getInt("potions.cmd");
        if (cmd != 0) {
            catpotionsmeta.setCustomModelData(cmd);
        }
        catpotions.setItemMeta(catpotionsmeta);
        hdvhome.setItem(29, catpotions);

        mat = GuiManager.getMaterialFromString(homesection.getString("redstone.material"));
        ItemStack catredstone = new ItemStack(mat != null ? mat : Material.REDSTONE);
        PersistentDataContainerManager.setHiddenKey(ModernHDV.itemid, catredstone, PersistentDataType.STRING,"hdvredstone");
        ItemMeta catredstonemeta = catredstone.getItemMeta();
        catredstonemeta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        catredstonemeta.setDisplayName(ChatColor.GOLD+ModernHDV.langOrError("category-redstone"));
        catredstonemeta.setLore(Arrays.asList(ChatColor.WHITE+ModernHDV.langOrError("open-category-description")));
        cmd = homesection.getInt("redstone.cmd");
        if (cmd != 0) {
            catredstonemeta.setCustomModelData(cmd);
        }
        catredstone.setItemMeta(catredstonemeta);
        hdvhome.setItem(31, catredstone);

        mat = GuiManager.getMaterialFromString(homesection.getString("transport.material"));
        ItemStack cattransport = new ItemStack(mat != null ? mat : Material.MINECART);
        PersistentDataContainerManager.setHiddenKey(ModernHDV.itemid, cattransport, PersistentDataType.STRING,"hdvtransport");
        ItemMeta cattransportmeta = cattransport.getItemMeta();
        cattransportmeta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        cattransportmeta.setDisplayName(ChatColor.GOLD+ModernHDV.langOrError("category-transport"));
        cattransportmeta.setLore(Arrays.asList(ChatColor.WHITE+ModernHDV.langOrError("open-category-description")));
        cmd = homesection.getInt("transport.cmd");
        if (cmd != 0) {
            cattransportmeta.setCustomModelData(cmd);
        }
        cattransport.setItemMeta(cattransportmeta);
        hdvhome.setItem(33, cattransport);

        // The tag "hdvselect" makes the listener open HdvSelectItem.
        mat = GuiManager.getMaterialFromString(homesection.getString("sellitem.material"));
        ItemStack selectitem = new ItemStack(mat != null ? mat : Material.LECTERN);
        PersistentDataContainerManager.setHiddenKey(ModernHDV.itemid ,selectitem, PersistentDataType.STRING,"hdvselect");
        ItemMeta selectitemmeta = selectitem.getItemMeta();
        selectitemmeta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        selectitemmeta.setDisplayName(ChatColor.GOLD+ModernHDV.langOrError("sell-item"));
        selectitemmeta.setLore(Arrays.asList(ChatColor.WHITE + ModernHDV.langOrError("sell-item-description")));
        cmd = homesection.getInt("sellitem.cmd");
        if (cmd != 0) {
            selectitemmeta.setCustomModelData(cmd);
        }
        selectitem.setItemMeta(selectitemmeta);
        hdvhome.setItem(44, selectitem);

        // This item gets no hidden key, so the listener's hasHiddenKey check fails and a click on
        // it is only cancelled.
        mat = GuiManager.getMaterialFromString(homesection.getString("mymoney.material"));
        ItemStack mymoney = new ItemStack(mat != null ? mat : Material.GOLD_INGOT);
        ItemMeta mymoneymeta = mymoney.getItemMeta();
        mymoneymeta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        // The balance is concatenated exactly as getMoney returns it, with no formatting applied
        // here.
        mymoneymeta.setDisplayName(ChatColor.GREEN+ModernHDV.langOrError("your-money")+" : "+ moneyBackend.getMoney(player.getUniqueId()));
        cmd = homesection.getInt("mymoney.cmd");
        if (cmd != 0) {
            mymoneymeta.setCustomModelData(cmd);
        }
        mymoney.setItemMeta(mymoneymeta);
        hdvhome.setItem(36, mymoney);

        // Slot 37 sits next to the balance in the bottom row. Its "search" tag makes the listener
        // close the menu and wait for a chat query.
        mat = GuiManager.getMaterialFromString(homesection.getString("search.material"));
        ItemStack search = new ItemStack(mat != null ? mat : Material.HOPPER);
        PersistentDataContainerManager.setHiddenKey(ModernHDV.itemid, search, PersistentDataType.STRING,"search");
        ItemMeta searchmeta = search.getItemMeta();
        searchmeta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        searchmeta.setDisplayName(ChatColor.GOLD+ModernHDV.langOrError("search-item"));
        searchmeta.setLore(Arrays.asList(ChatColor.WHITE+ModernHDV.langOrError("search-item-description")));
        cmd = homesection.getInt("search.cmd");
        if (cmd != 0) {
            searchmeta.setCustomModelData(cmd);
        }
        search.setItemMeta(searchmeta);
        hdvhome.setItem(37, search);



        // The inventory is opened only after every slot is filled. Slots not set above stay empty.
        player.openInventory(hdvhome);
    }





}
