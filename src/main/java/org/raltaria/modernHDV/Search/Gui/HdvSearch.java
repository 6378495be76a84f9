/*
 * Builds the 54-slot search results page for one player and one parsed query. open checks the
 * query and the "search" section of the items config. It then loads every auction and filters and
 * ranks them off the main thread through SearchManager. Back on the main thread it builds the
 * buttons and item slots and opens the inventory. Each page holds up to 36 results in slots 9 to
 * 44, and the page number is stored on the icon in slot 4 so HdvSearchListener can work out the
 * previous and next page from it.
 */
package org.raltaria.modernHDV.Search.Gui;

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
import org.raltaria.modernHDV.ModernHDV;
import org.raltaria.modernHDV.Search.SearchManager;
import org.raltaria.modernHDV.Search.SearchQuery;
import org.raltaria.modernHDV.Utils.ItemStackCodec;

import static org.raltaria.modernHDV.Gui.categories.HdvCategories.sellernamecache;
import static org.raltaria.modernHDV.ModernHDV.itemsgui;
import static org.raltaria.modernHDV.ModernHDV.langOrError;
import static org.raltaria.modernHDV.Utils.PersistentDataContainerManager.setHiddenKey;

public class HdvSearch {
    private final ModernHDV modernHDV;
    private final AuctionRepositoryInterface auctionRepositoryInterface;
    private final SearchManager searchManager;

    public HdvSearch(ModernHDV modernHDV, AuctionRepositoryInterface auctionRepositoryInterface, SearchManager searchManager) {
        this.modernHDV = modernHDV;
        this.auctionRepositoryInterface = auctionRepositoryInterface;
        this.searchManager = searchManager;
    }

    /**
     * page starts at 1, so page 1 shows results 0 to 35; nothing is opened when the query is null
     * or the items config has no search section.
     */
    public void open(Player player, int page,SearchQuery query){

        if (query == null){
            modernHDV.getLogger().warning(modernHDV.getLangOrDefault("log-search-material-null","Search material is null, aborting search open."));
            return;
        }

        // The inventory is created before the config check, so a missing section leaves it built
        // but never shown.
        Inventory hdvsearch = GuiManager.createGuiInventory(player, 54, langOrError("research"), GuiType.SEARCH);

        ConfigurationSection homesection = itemsgui.getConfigurationSection("search");
        //Ce check est fait au cas où il manque un paragraphe dans le items.yml
        if (homesection==null){
            modernHDV.logItemsGuiSectionMissing("search");
            return;
        }

        // The repository read and the scoring run asynchronously, while every item and inventory
        // change below is done inside runSync so it happens on the main thread.
        modernHDV.runAsync(()->{

            List<Auction> auctions = auctionRepositoryInterface.getAllAuctions();

            List<Auction> filteredAuctions = searchManager.filterAndOrderAuction(auctions,query);

            // True when results remain past this page: with page 1 and 37 results, 37 > 36 shows
            // the next-page arrow, while exactly 36 results do not.
            boolean hasNext = filteredAuctions.size() > page * 36;

            modernHDV.runSync(()->{

                /*
                Renplissage basique de l'interface
                 */
                Material mat = GuiManager.getMaterialFromString(homesection.getString("close.material"));
                ItemStack close = new ItemStack(mat!=null?mat:Material.PAPER);
                // HdvSearchListener matches this hidden "fermer" id to send the player back to the
                // home page.
                setHiddenKey(ModernHDV.itemid,close,PersistentDataType.STRING,"fermer");
                ItemMeta closemeta = close.getItemMeta();
                closemeta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
                closemeta.setDisplayName(ChatColor.RED+langOrError("close"));
                closemeta.setLore(Arrays.asList(ChatColor.WHITE+langOrError("close-description")));
                close.setItemMeta(closemeta);
                hdvsearch.setItem(0,close);

                mat = GuiManager.getMaterialFromString(homesection.getString("icon.material"));
                ItemStack icon = new ItemStack(mat!=null?mat:Material.LECTERN);
                setHiddenKey(ModernHDV.itemid,icon,PersistentDataType.STRING,"icon");
                // The listener reads this value back from slot 4 to compute the target page, so
                // the slot and the key must stay in step with HdvSearchListener.
                setHiddenKey(ModernHDV.catpagekey,icon,PersistentDataType.INTEGER,page);
                ItemMeta iconmeta = icon.getItemMeta();
                iconmeta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
                iconmeta.setDisplayName(ChatColor.GOLD+langOrError("category")+" : "+langOrError("research")+" | "+langOrError("page")+" "+page);
                iconmeta.setLore(Arrays.asList(ChatColor.WHITE+langOrError("your-category")+langOrError("research")));
                icon.setItemMeta(iconmeta);
                hdvsearch.setItem(4,icon);

                // Page 1 gets no previous arrow, so these arrows never ask for page 0.
                if (page>1) {
                    mat = GuiManager.getMaterialFromString(homesection.getString("previouspage.material"));
                    ItemStack previouspage = new ItemStack(mat!=null?mat:Material.ARROW);
                    setHiddenKey(ModernHDV.itemid,previouspage,PersistentDataType.STRING,"previouspage");
                    ItemMeta previousmeta = previouspage.getItemMeta();
                    previousmeta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
                    previousmeta.setDisplayName(ChatColor.GOLD+langOrError("previous-page")+" ("+langOrError("actual-page")+" : "+page+")");
                    previousmeta.setLore(Arrays.asList(ChatColor.WHITE+langOrError("previous-page-description")));
                    previouspage.setItemMeta(previousmeta);
                    hdvsearch.setItem(45,previouspage);
                }


                // Example: page 2 with 50 results gives start 36 and end 50, filling slots 9 to
                // 22.
                int start = (page - 1) * 36;

                int end = Math.min(start + 36, filteredAuctions.size());
                for (int index = start; index < end; index++) {
                    Auction auction = filteredAuctions.get(index);
                    // Slots follow the result index, so an item that fails to decode leaves its
                    // slot empty instead of shifting later items up.
                    int slot = (index - start) + 9;
                    long id = auction.getId();
                    ItemStack item = ItemStackCodec.fromBytesOrNull(auction.getItemBytes(),modernHDV,id);

                    if (item==null){
                        continue;
                    }

                    double price = auction.getPrice();
                    UUID selleruuid = auction.getSeller();
                    // The auction id tag marks the stack as a listing, and the listener opens the
                    // purchase confirmation for any clicked stack that carries it.
                    setHiddenKey(ModernHDV.auctionid, item, PersistentDataType.LONG, id);
                    // Names are looked up once per seller UUID and kept in the shared cache; the
                    // unknown-seller text is cached as well, so this path keeps showing it for
                    // that UUID even if a name becomes available later.
                    String sellerName = sellernamecache.computeIfAbsent(selleruuid, uuid -> {
                        String name = Bukkit.getOfflinePlayer(uuid).getName();
                        return (name != null && !name.isEmpty()) ? name : langOrError("seller-unknown");
                    });
                    ItemMeta itemmeta = item.getItemMeta();
                    // Replaces any lore the decoded item had with the price and seller lines.
                    itemmeta.setLore(Arrays.asList(ChatColor.WHITE+langOrError("price")+" : "+price,ChatColor.WHITE+langOrError("seller")+" : "+sellerName));

                    item.setItemMeta(itemmeta);

                    hdvsearch.setItem(slot,item);
                }

                if (hasNext){
                    mat = GuiManager.getMaterialFromString(homesection.getString("nextpage.material"));
                    ItemStack nextpage = new ItemStack(mat!=null?mat:Material.ARROW);
                    setHiddenKey(ModernHDV.itemid,nextpage,PersistentDataType.STRING,"nextpage");
                    ItemMeta nextmeta = nextpage.getItemMeta();
                    nextmeta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
                    nextmeta.setDisplayName(ChatColor.GOLD+langOrError("next-page")+" ("+langOrError("actual-page")+" : "+page+")");
                    nextmeta.setLore(Arrays.asList(ChatColor.WHITE+langOrError("next-page-description")));
                    nextpage.setItemMeta(nextmeta);
                    hdvsearch.setItem(53,nextpage);
                }
                // Opened only after every slot is filled, still on the main thread.
                player.openInventory(hdvsearch);
            });
        });
    }
}
