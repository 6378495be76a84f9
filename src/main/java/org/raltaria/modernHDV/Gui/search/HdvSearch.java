/*
 * Builds a 54-slot search inventory that lists auctions of one material, one page at a time. The
 * repository is queried off the main thread for up to 37 auctions, and the 37th only signals that
 * a next page exists. Back on the main thread, the code places the close button, the page icon,
 * optional previous and next arrows and up to 36 auction items, then opens the inventory. Control
 * items carry a string under the itemid key and auction items carry their id under the auctionid
 * key, and the click listener reads both. The icon also stores the page number under catpagekey so
 * that navigation can work out the neighbouring page.
 */
package org.raltaria.modernHDV.Gui.search;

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

/**
 * Keeps only the plugin, used for logging and thread switching, and the auction repository, so one
 * instance holds no per-player state and can serve every player.
 */
public class HdvSearch {
    private final ModernHDV modernHDV;
    private final AuctionRepositoryInterface auctionRepositoryInterface;

    public HdvSearch(ModernHDV modernHDV, AuctionRepositoryInterface auctionRepositoryInterface) {
        this.modernHDV = modernHDV;
        this.auctionRepositoryInterface = auctionRepositoryInterface;
    }

    /**
     * Open a search GUI on the given page.
     * Auctions are fetched asynchronously; items are placed on sync.
     *
     * @param player         target player
     * @param page           page number (1-based)
     * @param searchmaterial material to search for
     */
    public void open(Player player, int page, Material searchmaterial) {
        // With no material there is nothing to search, so the method returns before any inventory
        // is built or any query is made, and the player sees nothing open.
        if(searchmaterial == null) {
            modernHDV.getLogger().warning("Search material is null, aborting search open.");
            return;
        }

        Inventory hdvsearch = GuiManager.createGuiInventory(player, 54, ModernHDV.langOrError("research"), GuiType.SEARCH);

        // Button materials come from the "search" section of the items-gui configuration; if that
        // section is missing, no query runs and no inventory opens.
        ConfigurationSection homesection = ModernHDV.itemsgui.getConfigurationSection("search");
        if (homesection == null) {
            modernHDV.getLogger().severe("items-gui section search = null");
            return;
        }

        // Fetch auctions asynchronously (1 extra for has-next-page detection)
        modernHDV.runAsync(() -> {
            // Asks for 37 auctions although at most 36 are shown; any 37th result is never
            // displayed.
            List<Auction> auctions = auctionRepositoryInterface.getAuctionsBySearchPage(searchmaterial, page, 37);
            // For example, 36 results give false and no next arrow, while 37 results give true.
            boolean hasNext = auctions.size() > 36;

            modernHDV.runSync(() -> {
            // ── Close button (slot 0) ──
            Material mat = GuiManager.getMaterialFromString(homesection.getString("close.material"));
            // A missing or unknown configured material falls back to PAPER; the icon and arrows
            // below fall back the same way, to LECTERN and ARROW.
            ItemStack close = new ItemStack(mat != null ? mat : Material.PAPER);
            // The listener matches the value "fermer" to send the player back to the home GUI.
            PersistentDataContainerManager.setHiddenKey(ModernHDV.itemid, close, PersistentDataType.STRING, "fermer");

            ItemMeta closemeta = close.getItemMeta();
            closemeta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            closemeta.setDisplayName(ChatColor.RED + ModernHDV.langOrError("close"));
            closemeta.setLore(Arrays.asList(ChatColor.WHITE + ModernHDV.langOrError("close-description")));
            close.setItemMeta(closemeta);
            hdvsearch.setItem(0, close);

            // ── Icon (slot 4) ──
            mat = GuiManager.getMaterialFromString(homesection.getString("icon.material"));
            ItemStack icon = new ItemStack(mat != null ? mat : Material.LECTERN);
            PersistentDataContainerManager.setHiddenKey(ModernHDV.itemid, icon, PersistentDataType.STRING, "icon");
            // The listener reads the page back from whatever sits in slot 4 to compute the
            // previous or next page, so the icon must stay in slot 4 with this key set.
            PersistentDataContainerManager.setHiddenKey(ModernHDV.catpagekey, icon, PersistentDataType.INTEGER, page);

            ItemMeta iconmeta = icon.getItemMeta();
            iconmeta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            iconmeta.setDisplayName(ChatColor.GOLD + ModernHDV.langOrError("category") + " : "
                    + ModernHDV.langOrError("research") + " | " + ModernHDV.langOrError("page") + " " + page);
            iconmeta.setLore(Arrays.asList(ChatColor.WHITE + ModernHDV.langOrError("your-category")
                    + ModernHDV.langOrError("research")));
            icon.setItemMeta(iconmeta);
            hdvsearch.setItem(4, icon);

            // ── Previous page button (slot 45) ──
            if (page > 1) {
                mat = GuiManager.getMaterialFromString(homesection.getString("previouspage.material"));
                ItemStack previouspage = new ItemStack(mat != null ? mat : Material.ARROW);
                PersistentDataContainerManager.setHiddenKey(ModernHDV.itemid, previouspage, PersistentDataType.STRING, "previouspage");

                ItemMeta previousmeta = previouspage.getItemMeta();
                previousmeta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
                previousmeta.setDisplayName(ChatColor.GOLD + ModernHDV.langOrError("previous-page")
                        + " (" + ModernHDV.langOrError("actual-page") + " : " + page + ")");
                previousmeta.setLore(Arrays.asList(ChatColor.WHITE + ModernHDV.langOrError("previous-page-description")));
                previouspage.setItemMeta(previousmeta);
                hdvsearch.setItem(45, previouspage);
            }

            // ── Auction items (slots 9–44) ──
            for (int i = 0; i < Math.min(auctions.size(), 36); i++) {
                Auction auction = auctions.get(i);
                long id = auction.getId();
                ItemStack item = ItemStackCodec.fromBytes(auction.getItemBytes());
                if (item == null) {
                    modernHDV.getLogger().warning("Auction item bytes invalid (id=" + id + "), skipped.");
                    continue;
                }
                double price = auction.getPrice();
                UUID selleruuid = auction.getSeller();

                // The auction id stored on the item is what makes the listener treat a click on it
                // as a purchase choice.
                PersistentDataContainerManager.setHiddenKey(ModernHDV.auctionid, item, PersistentDataType.LONG, id);

                // Seller names are cached in the map shared with HdvCategories; when the offline
                // name is null or empty, the unknown-seller text is cached under that UUID
                // instead.
                String sellerName = HdvCategories.sellernamecache.computeIfAbsent(selleruuid, uuid -> {
                    String name = Bukkit.getOfflinePlayer(uuid).getName();
                    return (name != null && !name.isEmpty()) ? name : ModernHDV.langOrError("seller-unknown");
                });

                ItemMeta itemmeta = item.getItemMeta();
                // setLore replaces any lore the decoded item already had with just the price and
                // seller lines.
                itemmeta.setLore(Arrays.asList(
                        ChatColor.WHITE + ModernHDV.langOrError("price") + " : " + price,
                        ChatColor.WHITE + ModernHDV.langOrError("seller") + " : " + sellerName
                ));
                item.setItemMeta(itemmeta);
                hdvsearch.setItem(i + 9, item);
            }

            // ── Next page button (slot 53) ──
            if (hasNext) {
                mat = GuiManager.getMaterialFromString(homesection.getString("nextpage.material"));
                ItemStack nextpage = new ItemStack(mat != null ? mat : Material.ARROW);
                PersistentDataContainerManager.setHiddenKey(ModernHDV.itemid, nextpage, PersistentDataType.STRING, "nextpage");

                ItemMeta nextmeta = nextpage.getItemMeta();
                nextmeta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
                nextmeta.setDisplayName(ChatColor.GOLD + ModernHDV.langOrError("next-page")
                        + " (" + ModernHDV.langOrError("actual-page") + " : " + page + ")");
                nextmeta.setLore(Arrays.asList(ChatColor.WHITE + ModernHDV.langOrError("next-page-description")));
                nextpage.setItemMeta(nextmeta);
                hdvsearch.setItem(53, nextpage);
            }

            // Each page change reopens a freshly built inventory rather than updating the one
            // already open.
            player.openInventory(hdvsearch);
            }); // end runSync
        }); // end runAsync
    }
}
