/*
 * Routes clicks in the home menu built by HdvHome to the next screen. The handler ignores
 * inventories whose GUI type is not HOME and cancels every other click so no item can be moved. It
 * then reads the clicked item's hidden string tag and dispatches on it: close, the player's
 * auctions at page 1, one of nine category views at page 1, the sell screen, or a chat search
 * prompt. Search state is shared with SearchChatListener through its static set of players typing
 * a query. Each player's timeout task is kept here, so a newer prompt replaces an older one.
 */
package org.raltaria.modernHDV.Gui.home;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;
import org.raltaria.modernHDV.Gui.Manager.GuiManager;
import org.raltaria.modernHDV.Gui.Manager.GuiType;
import org.raltaria.modernHDV.Gui.categories.HdvCategories;
import org.raltaria.modernHDV.Gui.myauctions.HdvMyAuctions;
import org.raltaria.modernHDV.Gui.sell.HdvSelectItem;
import org.raltaria.modernHDV.ModernHDV;
import org.raltaria.modernHDV.Search.SearchChatListener;
import org.raltaria.modernHDV.Utils.PersistentDataContainerManager;

public class HdvHomeListener implements Listener {

    /**
     * Used only to log a missing "home" config section.
     */
    private final ModernHDV modernHDV;
    private final HdvMyAuctions hdvMyAuctions;
    /**
     * Reopened by the search timeout when the player is still marked as typing a query.
     */
    private final HdvHome hdvHome;
    private final HdvCategories hdvCategories;
    private final HdvSelectItem hdvSelectItem;
    /**
     * The pending search timeout of each player; a new search prompt cancels the earlier one.
     */
    private final Map<UUID, BukkitTask> searchtimeout = new ConcurrentHashMap<>();


    public HdvHomeListener(ModernHDV modernHDV, HdvHome hdvHome,HdvMyAuctions hdvMyAuctions,HdvCategories hdvCategories, HdvSelectItem hdvSelectItem) {
        this.modernHDV = modernHDV;
        this.hdvMyAuctions = hdvMyAuctions;
        this.hdvHome = hdvHome;
        this.hdvCategories = hdvCategories;
        this.hdvSelectItem = hdvSelectItem;
    }


    /* -----------------------------
       主界面
       ----------------------------- */
    /**
     * Handle clicks on the home inventory.
     *
     * @param event inventory click event / 背包点击事件
     */
    @EventHandler
    public void OnHDVclick(InventoryClickEvent event) {
        // This check comes first so clicks in other GUIs are neither cancelled nor routed here.
        if (!GuiManager.isGui(event,GuiType.HOME)) {
            return;
        }
        // Cancelling before any other check means clicks on empty slots or untagged items, such as
        // the balance display, still cannot take or place items.
        event.setCancelled(true);
        Player player = (Player) event.getWhoClicked();
        ItemStack currentItem = event.getCurrentItem();
        // A null current item means there is nothing under the click to route.
        if (currentItem==null) return;
        // The section is reread because category clicks pass the configured material to
        // HdvCategories.open. If it is missing, the handler returns with the click already
        // cancelled.
        ConfigurationSection homesection = ModernHDV.itemsgui.getConfigurationSection("home");
        if (homesection == null) {
            modernHDV.logItemsGuiSectionMissing("home");
            return;
        }


        // Items without the tag fall through with no action.
        if (PersistentDataContainerManager.hasHiddenKey(ModernHDV.itemid, currentItem, PersistentDataType.STRING)) {

            // Each branch reads the tag again, with "" as the default, and returns after acting,
            // so at most one branch runs per click.
            if (PersistentDataContainerManager.getHiddenKey(ModernHDV.itemid, currentItem, PersistentDataType.STRING, "").equals("fermer")) {
                player.closeInventory();
                return;
            }

            if (PersistentDataContainerManager.getHiddenKey(ModernHDV.itemid, currentItem, PersistentDataType.STRING, "").equals("myauction")) {
               // Page numbers start at 1 here and in every category open below.
               hdvMyAuctions.open(player, 1);
                return;
            }


            // The tag, config key and category id all differ here: tag "hdvarmes", config
            // "weapons", id "weapon". The fallback material must equal the one HdvHome uses for
            // the same button, so the category view shows the icon the player clicked.
            if (PersistentDataContainerManager.getHiddenKey(ModernHDV.itemid, currentItem, PersistentDataType.STRING, "").equals("hdvarmes")) {
                Material mat = GuiManager.getMaterialFromString(homesection.getString("weapons.material"));
                hdvCategories.open(player,1,ModernHDV.langOrError("category-name-weapon"),"weapon", mat != null ? mat : Material.DIAMOND_SWORD);
                return;
            }

            if (PersistentDataContainerManager.getHiddenKey(ModernHDV.itemid, currentItem, PersistentDataType.STRING, "").equals("hdvoutils")) {
                Material mat = GuiManager.getMaterialFromString(homesection.getString("tools.material"));
                hdvCategories.open(player, 1, ModernHDV.langOrError("category-name-tools"), "tools", mat != null ? mat : Material.DIAMOND_PICKAXE);
                return;
            }

            if (PersistentDataContainerManager.getHiddenKey(ModernHDV.itemid, currentItem, PersistentDataType.STRING, "").equals("hdvfood")) {
                Material mat = GuiManager.getMaterialFromString(homesection.getString("foods.material"));
                hdvCategories.open(player, 1, ModernHDV.langOrError("category-name-foods"), "food", mat != null ? mat : Material.GOLDEN_CARROT);
                return;
            }

            if (PersistentDataContainerManager.getHiddenKey(ModernHDV.itemid, currentItem, PersistentDataType.STRING, "").equals("hdvblocs")) {
                Material mat = GuiManager.getMaterialFromString(homesection.getString("blocks.material"));
                hdvCategories.open(player, 1, ModernHDV.langOrError("category-name-blocks"), "block", mat != null ? mat : Material.BRICKS);
                return;
            }

            if (PersistentDataContainerManager.getHiddenKey(ModernHDV.itemid, currentItem, PersistentDataType.STRING, "").equals("hdvmiscellaneous")) {
                Material mat = GuiManager.getMaterialFromString(homesection.getString("miscellaneous.material"));
                hdvCategories.open(player, 1, ModernHDV.langOrError("category-name-divers"), "miscellaneous", mat != null ? mat : Material.LAVA_BUCKET);
                return;
            }

            if (PersistentDataContainerManager.getHiddenKey(ModernHDV.itemid, currentItem, PersistentDataType.STRING, "").equals("hdvbook")) {
                Material mat = GuiManager.getMaterialFromString(homesection.getString("book.material"));
                hdvCategories.open(player, 1, ModernHDV.langOrError("category-name-books"), "book", mat != null ? mat : Material.BOOK);
                return;
            }

            if (PersistentDataContainerManager.getHiddenKey(ModernHDV.itemid, currentItem, PersistentDataType.STRING, "").equals("hdvpotions")) {
                Material mat = GuiManager.getMaterialFromString(homesection.getString("potions.material"));
                hdvCategories.open(player, 1, ModernHDV.langOrError("category-name-potions"), "potions", mat != null ? mat : Material.POTION);
                return;
            }


            if (PersistentDataContainerManager.getHiddenKey(ModernHDV.itemid, currentItem, PersistentDataType.STRING, "").equals("hdvredstone")) {
                Material mat = GuiManager.getMaterialFromString(homesection.getString("redstone.material"));
                hdvCategories.open(player, 1, ModernHDV.langOrError("category-name-redstone"), "redstone", mat != null ? mat : Material.REDSTONE);
                return;
            }


            if  (PersistentDataContainerManager.getHiddenKey(ModernHDV.itemid, currentItem, PersistentDataType.STRING, "").equals("hdvtransport")) {
                Material mat = GuiManager.getMaterialFromString(homesection.getString("transport.material"));
                hdvCategories.open(player, 1, ModernHDV.langOrError("category-name-transport"), "transport", mat != null ? mat : Material.MINECART);
                return;
            }

            // Routes to HdvSelectItem, which HdvHome placed in slot 44.
            if  (PersistentDataContainerManager.getHiddenKey(ModernHDV.itemid, currentItem, PersistentDataType.STRING, "").equals("hdvselect")) {
                hdvSelectItem.open(player);
                return;
            }

            if (PersistentDataContainerManager.getHiddenKey(ModernHDV.itemid, currentItem, PersistentDataType.STRING, "").equals("search")) {
                // The inventory is closed first so the player can type in chat.
                player.closeInventory();
                player.sendMessage(ChatColor.GREEN + ModernHDV.langOrError("msg-search-item-time"));
                // The timer below reopens the home menu only while the player's UUID is still in
                // this shared set.
                SearchChatListener.isinwrittingforsearch.add(player.getUniqueId());
                // 400 ticks is 20 seconds at the server's normal 20 ticks per second. When the
                // task runs, remove returns true only if the UUID was still in the set. So a
                // player whose UUID was removed elsewhere first is not pulled back into the menu.
                BukkitTask earlier = searchtimeout.put(player.getUniqueId(), Bukkit.getScheduler().runTaskLater(ModernHDV.getPlugin(ModernHDV.class), () -> {
                    if (SearchChatListener.isinwrittingforsearch.remove(player.getUniqueId())) {
                        hdvHome.open(player);
                    }
                }, 400L));
                // put returns the task stored earlier for this player, and cancelling it keeps one
                // timer per player. For example, clicking search at 0 s and again at 5 s gives a
                // single reopen at 25 s instead of an early one at 20 s.
                if (earlier != null) earlier.cancel();
            }


        }
    }



}
