/*
 * Declares the storage contract for auctions. It covers table setup, saving single or batched
 * listings, and paged lookups by category, seller or material. It also covers buying and restoring
 * by id, and a purchase journal whose progress is recorded per auction id through
 * purchaseAuctionState values.
 */
package org.raltaria.modernHDV.Auction;

import java.util.List;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public interface AuctionRepositoryInterface {


    /**
     * Progress values passed to updatePurchaseJournal for one auction id, together with an error
     * string.
     */
    enum purchaseAuctionState {
        STARTED,
        BUYER_DEBITED,
        AUCTION_REMOVED,
        PAYOUT_ENQUEUED,
        DELIVERY_ENQUEUED,
        PAYOUT_AND_DELIVERY_ENQUEUED,
        SELLER_PAID,
        BUYER_DELIVERED,
        BUYER_REFUNDED,
        DONE,
        FAILED_MANUAL
    }

    boolean initTables();

    boolean saveAuction(ItemStack item, double price, UUID seller,String requestId);
    void saveAuctions(List<AuctionStored> auction);
    Auction getAuction(long id);
    List<Auction> getAllAuctions();
    List<Auction> getAuctionsByCategoryPage(String category, int page, int pageSize);
    List<Auction> getAuctionsBySellerPage(UUID seller, int page, int pageSize);
    List<Auction> getAuctionsBySearchPage(Material search, int page, int pageSize);
    Auction buyAuction(UUID buyer, long id);
    Auction restoreAuction(long id);
    void reconcilePurchaseJournalAtStartup();
    void updatePurchaseJournal(purchaseAuctionState state, String error, long auction_id);
}
