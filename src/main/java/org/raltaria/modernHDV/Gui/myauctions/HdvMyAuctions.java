/*
 * Builds and shows a 54-slot inventory listing the auctions a player is selling, one page at a
 * time. The back button is placed on the calling thread. The page of auctions is then fetched
 * inside runAsync, and the inventory is filled and opened inside runSync, so repository work runs
 * off the server thread while item and inventory changes happen back on it. Auction items take
 * slots 9 to 44, the page icon takes slot 4, and the arrows take slots 45 and 53. The icon carries
 * the current page number, which HdvMyAuctionsListener reads back when an arrow is clicked.
 */
package org.raltaria.modernHDV.Gui.myauctions;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.raltaria.modernHDV.Auction.Auction;
import org.raltaria.modernHDV.Auction.AuctionRepositoryInterface;
import org.raltaria.modernHDV.Gui.Manager.GuiManager;
import org.raltaria.modernHDV.Gui.Manager.GuiType;
import org.raltaria.modernHDV.Gui.categories.HdvCategories;
import org.raltaria.modernHDV.ModernHDV;
import org.raltaria.modernHDV.Utils.ItemStackCodec;
import org.raltaria.modernHDV.Utils.PersistentDataContainerManager;

public class HdvMyAuctions {
    private final ModernHDV modernHDV;
    private final AuctionRepositoryInterface auctionRepositoryInterface;

    public HdvMyAuctions(ModernHDV modernHDV, AuctionRepositoryInterface auctionRepositoryInterface) {
        this.modernHDV = modernHDV;
        this.auctionRepositoryInterface = auctionRepositoryInterface;
    }

    /**
     * page is the number shown on the icon and stored in it; the listener reopens this method with
     * page - 1 or page + 1 taken from that stored value.
     */
    public void open(Player player, int page) {
        Inventory myauctions = GuiManager.createGuiInventory(player, 54, ModernHDV.langOrError("my-auction"), GuiType.MY_AUCTIONS);
        ConfigurationSection homesection = ModernHDV.itemsgui.getConfigurationSection("myauction");
        // Without the myauction section of the items config nothing is built or opened; the
        // missing section is logged and the method returns before touching the player's view.
        if (homesection == null) {
            modernHDV.logItemsGuiSectionMissing("myauction");
            return;
        }
// close
        Material mat = GuiManager.getMaterialFromString(homesection.getString("close.material"));
        // An unknown or missing material name falls back to paper; the same pattern gives a
        // lectern for the icon and arrows for both page buttons.
        ItemStack retour = new ItemStack(mat != null ? mat : Material.PAPER);
        // The itemid value "retour" is what the listener matches to send the player back to the
        // home GUI.
        PersistentDataContainerManager.setHiddenKey(ModernHDV.itemid, retour, PersistentDataType.STRING, "retour");
        ItemMeta retourmeta = retour.getItemMeta();
        retourmeta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        retourmeta.setDisplayName(ChatColor.RED + ModernHDV.langOrError("back"));
        retourmeta.setLore(Arrays.asList(ChatColor.WHITE+ModernHDV.langOrError("back-description")));
        // getInt yields 0 when close.cmd is absent, and 0 is treated as no custom model data, so
        // the default texture is kept.
        int cmd = homesection.getInt("close.cmd");
        if (cmd != 0) {
            retourmeta.setCustomModelData(cmd);
        }
        retour.setItemMeta(retourmeta);
        myauctions.setItem(0,retour);
// chargement asynchrone des annonces du joueur (37 demandées pour savoir s'il existe une page suivante)
        modernHDV.runAsync(() -> {
            // One more auction than the 36 display slots is requested: if 37 come back, at least
            // one auction exists beyond this page.
            List<Auction> myauctionslist = auctionRepositoryInterface.getAuctionsBySellerPage(player.getUniqueId(), page, 37);
            // Example: 37 results show 36 items plus a next arrow; exactly 36 results show all 36
            // and no arrow.
            boolean hasNext = myauctionslist.size() > 36;
            modernHDV.runSync(() -> {
                for (int i = 0; i < Math.min(myauctionslist.size(), 36); i++) {
                    Auction auction = myauctionslist.get(i);
                    long id = auction.getId();
                    // Items whose stored bytes fail to decode come back null and are skipped,
                    // leaving their slot empty instead of shifting later auctions up.
                    ItemStack item = ItemStackCodec.fromBytesOrNull(auction.getItemBytes(), modernHDV, id);
                    if (item != null) {
                        double price = auction.getPrice();
                        UUID selleruuid = auction.getSeller();
                        // The auction id written into the item is how the listener recognises a
                        // listed auction and hands it to the removal confirmation.
                        PersistentDataContainerManager.setHiddenKey(ModernHDV.auctionid, item, PersistentDataType.LONG, id);

                        // Names are resolved once per seller UUID and kept in the cache shared
                        // with HdvCategories; a seller with no known name gets the seller-unknown
                        // text.
                        String sellerName = HdvCategories.sellernamecache.computeIfAbsent(selleruuid, uuid -> {
                            String name = Bukkit.getOfflinePlayer(uuid).getName();
                            return (name != null && !name.isEmpty()) ? name : ModernHDV.langOrError("seller-unknown");
                        });

                        ItemMeta itemmeta = item.getItemMeta();
                        // The lore is replaced rather than extended, so any lore the listed item
                        // already had is not shown here.
                        itemmeta.setLore(Arrays.asList(ChatColor.WHITE+ModernHDV.langOrError("price")+" : "+price, ChatColor.WHITE+ModernHDV.langOrError("seller")+" : "+sellerName));
                        item.setItemMeta(itemmeta);
                        // The offset of 9 skips the top row: index 0 lands in slot 9 and index 35
                        // in slot 44, just above the navigation row.
                        myauctions.setItem(i + 9, item);
                    }
                }
// iconmyauction
                Material iconmat = GuiManager.getMaterialFromString(homesection.getString("iconmyauction.material"));
                ItemStack iconmyauction = new ItemStack(iconmat != null ? iconmat : Material.LECTERN);
                PersistentDataContainerManager.setHiddenKey(ModernHDV.itemid, iconmyauction, PersistentDataType.STRING, "iconmyauction");
                // The page rides on the icon because the listener reads the current page from slot
                // 4 when an arrow is clicked.
                PersistentDataContainerManager.setHiddenKey(ModernHDV.catpagekey, iconmyauction, PersistentDataType.INTEGER, page);
                ItemMeta iconmeta = iconmyauction.getItemMeta();
                iconmeta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
                iconmeta.setDisplayName(ChatColor.GOLD + ModernHDV.langOrError("my-auction") + " | " + ModernHDV.langOrError("page") + " " + page);
                iconmeta.setLore(Arrays.asList(ChatColor.WHITE + ModernHDV.langOrError("my-auction-description")));
                int iconcmd = homesection.getInt("iconmyauction.cmd");
                if (iconcmd != 0) {
                    iconmeta.setCustomModelData(iconcmd);
                }
                iconmyauction.setItemMeta(iconmeta);
                myauctions.setItem(4, iconmyauction);
// previouspage
                if (page > 1) {
                    Material prevmat = GuiManager.getMaterialFromString(homesection.getString("previouspage.material"));
                    ItemStack previouspage = new ItemStack(prevmat != null ? prevmat : Material.ARROW);
                    PersistentDataContainerManager.setHiddenKey(ModernHDV.itemid, previouspage, PersistentDataType.STRING, "previouspage");
                    ItemMeta previousmeta = previouspage.getItemMeta();
                    previousmeta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
                    previousmeta.setDisplayName(ChatColor.GOLD + ModernHDV.langOrError("previous-page") + " (" + ModernHDV.langOrError("actual-page") + " : " + page + ")");
                    previousmeta.setLore(Arrays.asList(ChatColor.WHITE + ModernHDV.langOrError("previous-page-description")));
                    int prevcmd = homesection.getInt("previouspage.cmd");
                    if (prevcmd != 0) {
                        previousmeta.setCustomModelData(prevcmd);
                    }
                    previouspage.setItemMeta(previousmeta);
                    myauctions.setItem(45, previouspage);
                }
// nextpage
                if (hasNext) {
                    Material nextmat = GuiManager.getMaterialFromString(homesection.getString("nextpage.material"));
                    ItemStack nextpage = new ItemStack(nextmat != null ? nextmat : Material.ARROW);
                    PersistentDataContainerManager.setHiddenKey(ModernHDV.itemid, nextpage, PersistentDataType.STRING, "nextpage");
                    ItemMeta nextmeta = nextpage.getItemMeta();
                    nextmeta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
                    nextmeta.setDisplayName(ChatColor.GOLD + ModernHDV.langOrError("next-page") + " (" + ModernHDV.langOrError("actual-page") + " : " + page + ")");
                    nextmeta.setLore(Arrays.asList(ChatColor.WHITE + ModernHDV.langOrError("next-page-description")));
                    int nextcmd = homesection.getInt("nextpage.cmd");
                    if (nextcmd != 0) {
                        nextmeta.setCustomModelData(nextcmd);
                    }
                    nextpage.setItemMeta(nextmeta);
                    myauctions.setItem(53, nextpage);
                }

                // The inventory is opened only after every slot is set, so the player sees the
                // page fully built.
                player.openInventory(myauctions);
            });
        });
    }
}
