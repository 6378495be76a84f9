/*
 * Holds one auction listing: its numeric id, the seller's UUID, the price and the item as raw
 * bytes. It also has a shared concurrent map from UUID to Auction.
 */
package org.raltaria.modernHDV.Auction;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class Auction {
    /**
     * This is a ConcurrentHashMap, so it can be read and written from several threads, and it
     * rejects null keys and values.
     */
    public static final Map<UUID, Auction> lastauction = new ConcurrentHashMap<>();
    private final long id;
    private final UUID seller;
    private final double price;
    private final byte[] itemBytes;


    public Auction(long id, UUID seller, double price, byte[] itemBytes) {
        this.id = id;
        this.seller = seller;
        this.price = price;
        this.itemBytes = itemBytes;
    }

    public long getId() { return id; }
    public UUID getSeller() { return seller; }
    public double getPrice() { return price; }
    /**
     * Returns the stored array itself, so changes made by a caller show up in this auction.
     */
    public byte[] getItemBytes() { return itemBytes; }



}
