/*
 * Turns the next chat message of a player waiting to search into a query and opens page 1 of the
 * results. A player must be in isinwrittingforsearch for the message to be captured. The message
 * is consumed once and its query is stored in searchquery for paging. Both entries are dropped
 * when the player quits.
 */
package org.raltaria.modernHDV.Search;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.raltaria.modernHDV.ModernHDV;
import org.raltaria.modernHDV.Search.Gui.HdvSearch;

public class SearchChatListener implements Listener {
    private final ModernHDV modernHDV;
    private final HdvSearch hdvSearch;
    /**
     * Both collections are concurrent because the chat event can run off the main thread while the
     * click and quit handlers use them on it.
     */
    public static Set<UUID> isinwrittingforsearch = ConcurrentHashMap.newKeySet();
    public static Map<UUID,SearchQuery> searchquery = new ConcurrentHashMap<>();

    public SearchChatListener(ModernHDV modernHDV,HdvSearch hdvSearch) {
        this.modernHDV = modernHDV;
        this.hdvSearch = hdvSearch;
    }

    @EventHandler
    public void ChatListeningSearch(AsyncPlayerChatEvent event){
        Player player = event.getPlayer();
        UUID playerid = player.getUniqueId();

        // remove returns true only if the player was waiting, so exactly one message is captured
        // and normal chat resumes after it.
        if (!isinwrittingforsearch.remove(playerid)){
            return;
        }
        event.setCancelled(true);

        String message = event.getMessage();

        //Normalisation
        message = SearchManager.normalize(message);
        SearchQuery searchQuery = SearchManager.parseFilter(message);
        searchquery.put(playerid,searchQuery);





        // Opening an inventory must start from the main thread, so the call is scheduled there
        // rather than run on the chat thread.
        modernHDV.runSync(()->hdvSearch.open(player,1,searchQuery));
    }
    @EventHandler
    public void onQuit(PlayerQuitEvent event){
        UUID id = event.getPlayer().getUniqueId();
        isinwrittingforsearch.remove(id);
        searchquery.remove(id);
    }
}
