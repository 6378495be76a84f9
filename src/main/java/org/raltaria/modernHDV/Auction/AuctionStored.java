/*
 * Holds one auction for a batch save through saveAuctions. Like Auction it keeps the id, seller,
 * price and item bytes, and it adds a request id of the same kind that saveAuction takes as
 * requestId.
 */
package org.raltaria.modernHDV.Auction;

import java.util.UUID;

public final class AuctionStored {
    private final long id;
    private final UUID seller;
    private final double price;
    private final byte[] itemBytes;
    private final String request_id;

    public AuctionStored(long id, UUID seller, double price, byte[] itemBytes,String request_id) {
        this.id = id;
        this.seller = seller;
        this.price = price;
        this.itemBytes = itemBytes;
        this.request_id = request_id;
    }

    public long getId() { return id; }
    public UUID getSeller() { return seller; }
    public double getPrice() { return price; }
    public byte[] getItemBytes() { return itemBytes; }
    public String getRequest_id(){return request_id;}


}
