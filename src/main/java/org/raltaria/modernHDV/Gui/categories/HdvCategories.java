/*
 * Builds one page of a category's auction view. A 54-slot inventory gets a back button at once. A
 * page of auctions is then loaded off the main thread, and the listings, a category icon and page
 * arrows are placed back on the main thread before the inventory is shown. Each button and listing
 * carries a hidden persistent-data tag. The icon in slot 4 stores the page number, title and
 * category key, so the click listener can rebuild a neighbouring page from that icon alone. Seller
 * names go through a static cache shared by every instance.
 */
package org.raltaria.modernHDV.Gui.categories;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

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
import org.raltaria.modernHDV.Utils.ItemStackCodec;
import org.raltaria.modernHDV.Utils.PersistentDataContainerManager;

public class HdvCategories {

    private final ModernHDV modernHDV;
    private final AuctionRepositoryInterface auctionRepositoryInterface;
    public final GuiManager guiManager;
    /**
     * Maps a seller's UUID to the name shown in listing lore, and is static, so all instances
     * share it. The shown code only adds entries, so a name looked up once is reused on later
     * pages. That includes the unknown-seller text used when the server has no name.
     */
    public static final ConcurrentHashMap<UUID, String> sellernamecache = new ConcurrentHashMap<>();

    public HdvCategories(ModernHDV modernHDV, AuctionRepositoryInterface auctionRepositoryInterface, GuiManager guiManager) {
        this.modernHDV = modernHDV;
        this.auctionRepositoryInterface = auctionRepositoryInterface;
        this.guiManager = guiManager;
    }

    /**
     * Opens page `page` of category `ymlcat`. catitle appears only in titles and lore, and iconcat
     * is the material of the slot-4 icon. Only page > 1 gets a previous arrow, so page 1 is the
     * first page.
     */
    public void open(Player player, int page, String catitle, String ymlcat, Material iconcat) {
        // The inventory is built before the auctions are loaded. It is filled inside the later
        // main-thread task and opened only at the very end.
        Inventory hdvcat = GuiManager.createGuiInventory(player, 54, ModernHDV.langOrError("category") + " : " + catitle, GuiType.CATEGORIES);
        ConfigurationSection homesection = ModernHDV.itemsgui.getConfigurationSection("auctioncategories");
        // Without the auctioncategories section nothing is opened: the missing section is logged
        // and the player's current view stays as it was.
        if (homesection == null) {
            modernHDV.logItemsGuiSectionMissing("auctioncategories");
            return;
        }
        ItemStack retour;
        Material mat;
        mat = GuiManager.getMaterialFromString(homesection.getString("close.material"));
        retour = new ItemStack(mat != null ? mat : Material.PAPER);
        PersistentDataContainerManager.setHiddenKey(ModernHDV.itemid, retour, PersistentDataType.STRING, "retour");
        ItemMeta retourmeta = retour.getItemMeta();
        retourmeta.setDisplayName(ChatColor.RED + ModernHDV.langOrError("back"));
        retourmeta.setLore(Arrays.asList(ChatColor.WHITE + ModernHDV.langOrError("back-description")));
        // getInt yields 0 for an absent key, so 0 means no custom model data is set.
        int cmd = homesection.getInt("close.cmd");
        if (cmd != 0) {
            retourmeta.setCustomModelData(cmd);
        }
        retour.setItemMeta(retourmeta);
        hdvcat.setItem(0, retour);
        // Asks for 37 entries though only 36 slots exist; the extra entry only signals that
        // another page follows. For example, 37 results set hasNext and show the first 36, while
        // 20 results fill slots 9 to 28 with no next arrow.
        modernHDV.runAsync(() -> {
            List<Auction> auctions = auctionRepositoryInterface.getAuctionsByCategoryPage(ymlcat, page, 37);
            boolean hasNext = auctions.size() > 36;
            // All inventory and item changes happen back on the main thread, where Bukkit expects
            // API calls.
            modernHDV.runSync(() -> {
                // Auction i goes to slot i + 9, so slots 9 to 44 hold the listing between the top
                // control row and the bottom arrow row.
                for (int i = 0; i < Math.min(auctions.size(), 36); i++) {
                    Auction auction = auctions.get(i);
                    long id = auction.getId();
                    ItemStack item = ItemStackCodec.fromBytesOrNull(auction.getItemBytes(), modernHDV, id);
                    // A listing whose bytes fail to decode leaves its slot empty; later listings
                    // keep their own slots.
                    if (item != null) {
                        UUID sellerUUID = auction.getSeller();
                        // computeIfAbsent resolves each seller once. The lookup runs only on a
                        // cache miss.
                        String sellerName = sellernamecache.computeIfAbsent(sellerUUID, uuid -> {
                            String name = Bukkit.getOfflinePlayer(uuid).getName();
                            return (name != null && !name.isEmpty()) ? name : ModernHDV.langOrError("seller-unknown");
                        });
                        ItemMeta itemmeta = item.getItemMeta();
                        // The lore is replaced outright, so price and seller are the only lines
                        // shown.
                        itemmeta.setLore(Arrays.asList(ChatColor.WHITE + ModernHDV.langOrError("price") + " : " + auction.getPrice(), ChatColor.WHITE + ModernHDV.langOrError("seller") + " : " + sellerName));
                        item.setItemMeta(itemmeta);
                        // This id tag is what the listener checks to treat a click as a purchase
                        // request. The confirm screen later reads it back.
                        PersistentDataContainerManager.setHiddenKey(ModernHDV.auctionid, item, PersistentDataType.LONG, id);
                        hdvcat.setItem(i + 9, item);
                    }
                }
                ItemStack icons = new ItemStack(iconcat);
                // The icon carries page, title and category key so paging clicks can reopen this
                // view without other state.
                PersistentDataContainerManager.setHiddenKey(ModernHDV.catpagekey, icons, PersistentDataType.INTEGER, page);
                PersistentDataContainerManager.setHiddenKey(ModernHDV.cattitle, icons, PersistentDataType.STRING, catitle);
                PersistentDataContainerManager.setHiddenKey(ModernHDV.catyml, icons, PersistentDataType.STRING, ymlcat);
                PersistentDataContainerManager.setHiddenKey(ModernHDV.itemid, icons, PersistentDataType.STRING, "iconcategory");
                ItemMeta iconsmeta = icons.getItemMeta();
                iconsmeta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
                iconsmeta.setDisplayName(ChatColor.GOLD + ModernHDV.langOrError("category") + " : " + catitle + " | " + ModernHDV.langOrError("page") + " " + page);
                iconsmeta.setLore(Arrays.asList(ChatColor.WHITE + ModernHDV.langOrError("your-category") + " " + catitle));
                icons.setItemMeta(iconsmeta);
                hdvcat.setItem(4, icons);
                // From page 2 onward a previous arrow is added; clicking it on page 2 reopens page
                // 1.
                if (page > 1) {
                    Material prevmat = GuiManager.getMaterialFromString(homesection.getString("previouspage.material"));
                    ItemStack previouspage = new ItemStack(prevmat != null ? prevmat : Material.ARROW);
                    PersistentDataContainerManager.setHiddenKey(ModernHDV.itemid, previouspage, PersistentDataType.STRING, "previouspage");
                    ItemMeta previouspagemeta = previouspage.getItemMeta();
                    previouspagemeta.setDisplayName(ChatColor.GOLD + ModernHDV.langOrError("previous-page") + " (" + ModernHDV.langOrError("actual-page") + " : " + page + ")");
                    previouspagemeta.setLore(Arrays.asList(ChatColor.WHITE + ModernHDV.langOrError("previous-page-description")));
                    int prevcmd = homesection.getInt("previouspage.cmd");
                    if (prevcmd != 0) {
                        previouspagemeta.setCustomModelData(prevcmd);
                    }
                    previouspage.setItemMeta(previouspagemeta);
                    hdvcat.setItem(45, previouspage);
                }
                // hasNext comes from the 37th entry, not from a total count.
                if (hasNext) {
                    Material nextmat = GuiManager.getMaterialFromString(homesection.getString("nextpage.material"));
                    ItemStack nextpage = new ItemStack(nextmat != null ? nextmat : Material.ARROW);
                    PersistentDataContainerManager.setHiddenKey(ModernHDV.itemid, nextpage, PersistentDataType.STRING, "nextpage");
                    ItemMeta nextpagemeta = nextpage.getItemMeta();
                    nextpagemeta.setDisplayName(ChatColor.GOLD + ModernHDV.langOrError("next-page") + " (" + ModernHDV.langOrError("actual-page") + " : " + page + ")");
                    nextpagemeta.setLore(Arrays.asList(ChatColor.WHITE + ModernHDV.langOrError("next-page-description")));
                    int nextcmd = homesection.getInt("nextpage.cmd");
                    if (nextcmd != 0) {
                        nextpagemeta.setCustomModelData(nextcmd);
                    }
                    nextpage.setItemMeta(nextpagemeta);
                    hdvcat.setItem(53, nextpage);
                }
                // Opening last means the player sees the page only once the query has returned and
                // every slot is filled.
                player.openInventory(hdvcat);
            });
        });
    }
}
