/*
 * Moves purchased items from the pending_deliveries table into buyers' inventories and keeps each
 * auction's purchase_journal row in step. Each start method schedules a repeating pass that reads
 * up to 50 rows at a time. The single-server pass walks all eligible rows by id with a resumable
 * cursor, while the multi-server pass reads only READY rows addressed to this server's name;
 * callDeliveryProcessorOnce serves one row for one given player. Each row's stored bytes are
 * decoded with ItemStackCodec. A null result bumps tries and records an error; otherwise an online
 * buyer receives the item and the row is deleted, and an offline buyer is recorded as such, with
 * the journal state depending on whether a pending_payouts row for the auction still exists.
 */
package org.raltaria.modernHDV.Multiserver;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import javax.sql.DataSource;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;
import org.raltaria.modernHDV.Auction.AuctionRepositoryInterface;
import org.raltaria.modernHDV.Gui.Manager.GuiManager;
import org.raltaria.modernHDV.ModernHDV;
import org.raltaria.modernHDV.Utils.ItemStackCodec;

/**
 * One instance carries the lastSingleServerId cursor between single-server passes and the handle
 * of whichever timer was started last.
 */
public class DeliveryProcessor {

    /**
     * May be null; each processing method then returns at once without touching the database.
     */
    private final DataSource dataSource;
    /**
     * Used as the plugin for scheduling, for callSync and runAsync, for the server name that
     * filters multi-server rows, and for SQL error logging.
     */
    private final ModernHDV modernHDV;
    /**
     * Set by either start method; starting both overwrites the reference to the first timer.
     */
    public BukkitTask task;

    /**
     * Every SELECT here excludes rows whose tries have reached this value. Tries rise only when
     * decoding fails, so a row whose item fails to decode ten times stops being picked up, while
     * rows held back by an offline buyer keep their count.
     */
    private final int maxTries = 10;

    /**
     * Id of the last row the single-server pass read. The next pass goes on after it, so rows of
     * buyers who stay offline do not hold back the newer ones; it starts over from the oldest once
     * a pass reads fewer than 50 rows.
     */
    private long lastSingleServerId = 0;

    /**
     * Stores both references; nothing is scheduled until a start method is called.
     */
    public DeliveryProcessor(DataSource dataSource, ModernHDV modernHDV) {
        this.dataSource = dataSource;
        this.modernHDV = modernHDV;
    }

    /**
     * For each row it looks up the buyer, decodes the item, then takes one of three branches:
     * decode failure, delivery to an online buyer, or deferral for an absent one. All statements
     * share the connection opened here, and no transaction is opened in this method; each write is
     * its own executeUpdate.
     */
    public void processDeliveryProcessorSingleServer() {
        if (dataSource == null) return;

        try (Connection conn = dataSource.getConnection()) {

            // At most 50 rows per pass, oldest id first after the previous pass's last row. The
            // rest wait for a later pass.
            try (PreparedStatement s = conn.prepareStatement(
                    "SELECT id, buyer, item, auction_id, tries FROM pending_deliveries WHERE tries < ? AND id > ? ORDER BY id ASC LIMIT 50")) {

                s.setInt(1, maxTries);
                // A cursor of 0 reads from the oldest eligible row.
                s.setLong(2, lastSingleServerId);
                // Counts every row read, including those left through continue, so the reset check
                // after the loop sees the true batch size.
                int read = 0;
                try (ResultSet rs = s.executeQuery()) {
                    while (rs.next()) {
                        long id = rs.getLong("id");
                        // The cursor advances as soon as a row is read, before any branch runs, so
                        // a row that fails to decode or waits on an offline buyer is not read
                        // again until the cursor wraps back to 0.
                        lastSingleServerId = id;
                        read++;
                        UUID buyer = UUID.fromString(rs.getString("buyer"));
                        byte[] item = rs.getBytes("item");
                        long auctionid = rs.getLong("auction_id");
                        int tries = rs.getInt("tries");

                        // The holder lets the lambda passed to callSync store the looked-up player
                        // for use after the call, since a local captured by a lambda must be
                        // effectively final and cannot be assigned inside it.
                        final AtomicReference<Player> player = new AtomicReference<>();
                        modernHDV.callSync(() -> {
                            player.set(Bukkit.getPlayer(buyer));
                            return player;
                        });

                        // A null result is handled as a failed decode in the branch below.
                        ItemStack decoded = ItemStackCodec.fromBytesOrNull(item, modernHDV, auctionid);
                        if (decoded == null) {
                            // Worked example: a row read with tries 9 gives newTries 10, which
                            // meets maxTries, so both tables get "Max tries reach" and the journal
                            // moves to FAILED_MANUAL; with tries 3, newTries is 4 and the journal
                            // stays DELIVERY_ENQUEUED with "Item is null". newTries only chooses
                            // the messages and state, while the stored counts are raised by the
                            // SQL itself.
                            int newTries = tries + 1;
                            try (PreparedStatement u = conn.prepareStatement(
                                    "UPDATE pending_deliveries SET tries = tries + 1, last_error = ? WHERE id = ?")) {
                                u.setString(1, newTries >= maxTries ? "Max tries reach" : "Item is null");
                                u.setLong(2, id);
                                u.executeUpdate();
                            }

                            // The journal keeps its own tries counter, raised alongside the
                            // delivery row's on each failed decode.
                            try (PreparedStatement u = conn.prepareStatement(
                                    "UPDATE purchase_journal SET state = ?, tries = tries + 1, last_error = ?, updated_at = ? WHERE auction_id = ?")) {

                                u.setString(1, newTries >= maxTries ? AuctionRepositoryInterface.purchaseAuctionState.FAILED_MANUAL.toString() : AuctionRepositoryInterface.purchaseAuctionState.DELIVERY_ENQUEUED.toString());
                                u.setString(2, newTries >= maxTries ? "Max tries reach" : "Item is null");
                                u.setTimestamp(3, new Timestamp(System.currentTimeMillis()));

                                u.setLong(4, auctionid);
                                u.executeUpdate();
                            }

                            continue; // retry later
                        }

                        // What gets delivered is the result of cleanitemforsell on the decoded
                        // stack, not the decoded stack itself.
                        ItemStack cleanEnchere = GuiManager.cleanitemforsell(decoded);

                        // Both a null lookup result and a player whose isOnline is false lead to
                        // the deferral branch.
                        if (player.get() != null && player.get().isOnline()) {
                            modernHDV.callSync(() -> {
                                // addItem returns the stacks that did not fit, keyed by argument
                                // index; each is dropped at the player's location instead of being
                                // left out when the inventory is full.
                                Map<Integer, ItemStack> leftover = player.get().getInventory().addItem(cleanEnchere);
                                for (ItemStack it : leftover.values()) {
                                    player.get().getWorld().dropItemNaturally(player.get().getLocation(), it);
                                }
                                return null;
                            });
                            // The row is removed once the hand-over has been requested, so a later
                            // pass cannot select it again.
                            try (PreparedStatement del = conn.prepareStatement("DELETE FROM pending_deliveries WHERE id = ?")) {
                                del.setLong(1, id);
                                del.executeUpdate();
                            }
                            // The initial true is replaced by r.next() whenever the query runs; if
                            // the query throws, the method leaves through the SQLException handler
                            // before the value is read.
                            boolean inPending_Payouts = true;
                            try (PreparedStatement payoutCheck = conn.prepareStatement("SELECT id FROM pending_payouts WHERE auction_id = ?")) {
                                payoutCheck.setLong(1, auctionid);
                                try (ResultSet r = payoutCheck.executeQuery()) {
                                    // r.next() is true when at least one payout row for the
                                    // auction exists; the id itself is not read.
                                    inPending_Payouts = r.next();
                                }
                            }

                            // Example: an auction whose pending_payouts row still exists is
                            // recorded as BUYER_DELIVERED; once no such row exists, delivering the
                            // item closes the purchase as DONE.
                            try (PreparedStatement u = conn.prepareStatement(
                                    "UPDATE purchase_journal SET state = ?, updated_at = ? WHERE auction_id = ?")) {
                                u.setString(1, inPending_Payouts ? AuctionRepositoryInterface.purchaseAuctionState.BUYER_DELIVERED.toString() : AuctionRepositoryInterface.purchaseAuctionState.DONE.toString());
                                u.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
                                u.setLong(3, auctionid);
                                u.executeUpdate();
                            }

                        } else {
                            // An absent or offline buyer leaves tries unchanged. In single-server
                            // mode the row is picked up again on later passes, with no limit.
                            try (PreparedStatement u = conn.prepareStatement(
                                    "UPDATE pending_deliveries SET last_error = ? WHERE id = ?")) {
                                u.setString(1, "Player null or offline");
                                u.setLong(2, id);
                                u.executeUpdate();
                            }

                            try (PreparedStatement u = conn.prepareStatement(
                                    "UPDATE purchase_journal SET state = ?, last_error = ?, updated_at = ? WHERE auction_id = ?")) {

                                u.setString(1, AuctionRepositoryInterface.purchaseAuctionState.DELIVERY_ENQUEUED.toString());
                                u.setString(2, "Player null or offline");
                                u.setTimestamp(3, new Timestamp(System.currentTimeMillis()));

                                u.setLong(4, auctionid);
                                u.executeUpdate();
                            }
                        }
                    }
                }
                // Worked example with 120 eligible rows: the first pass reads 50 and ends on the
                // 50th id, the second reads the next 50, and the third reads 20 and resets the
                // cursor to 0. With exactly 50 left, that pass keeps the cursor and the following
                // pass reads none, which then resets it. An SQLException mid-pass skips this check
                // and leaves the cursor on the last row read.
                if (read < 50) lastSingleServerId = 0;
            }

        } catch (SQLException e) {
            // Any failing statement ends the whole pass here; the remaining rows of the batch are
            // left for a later pass.
            modernHDV.logSqlError("processDeliveryProcessor");
            e.printStackTrace();
        }
    }

    public void startDeliveryProcessorSingleServer() {
        // Runs first after 200 ticks and then every 200 ticks, about ten seconds at the normal
        // rate of 20 ticks per second, on a scheduler thread rather than the main server thread.
        task = Bukkit.getScheduler().runTaskTimerAsynchronously(modernHDV, this::processDeliveryProcessorSingleServer, 200L, 200L);
    }


    /**
     * Uses the same three branches as the single-server pass, but reads only rows in state READY
     * whose target_server equals this server's name, always the 50 lowest matching ids with no
     * cursor. An offline buyer moves the row to WAITING_LOGIN instead of leaving it selectable.
     */
    public void processDeliveryProcessorMultiServer() {
        if (dataSource == null) return;

        try (Connection conn = dataSource.getConnection()) {

            try (PreparedStatement s = conn.prepareStatement(
                    "SELECT id, buyer, item, auction_id, tries FROM pending_deliveries WHERE state='READY' AND target_server=? AND tries < ? ORDER BY id ASC LIMIT 50")) {

                // Rows addressed to other servers are never touched by this pass.
                s.setString(1, modernHDV.serverName);
                s.setInt(2, maxTries);
                // Each batch starts from the lowest matching id; rows leave the batch by being
                // deleted, by reaching maxTries, or by leaving the READY state.
                try (ResultSet rs = s.executeQuery()) {
                    while (rs.next()) {
                        long id = rs.getLong("id");
                        UUID buyer = UUID.fromString(rs.getString("buyer"));
                        byte[] item = rs.getBytes("item");
                        long auctionid = rs.getLong("auction_id");
                        int tries = rs.getInt("tries");

                        // The lookup runs even for rows whose item then fails to decode; its
                        // result is used only in the delivery branch.
                        final AtomicReference<Player> player = new AtomicReference<>();
                        modernHDV.callSync(() -> {
                            player.set(Bukkit.getPlayer(buyer));
                            return player;
                        });

                        // A failed decode follows the same tries and message rules as the
                        // single-server pass, so tries 9 becoming 10 moves the journal to
                        // FAILED_MANUAL.
                        ItemStack decoded = ItemStackCodec.fromBytesOrNull(item, modernHDV, auctionid);
                        if (decoded == null) {
                            int newTries = tries + 1;
                            try (PreparedStatement u = conn.prepareStatement(
                                    "UPDATE pending_deliveries SET tries = tries + 1, last_error = ? WHERE id = ?")) {
                                u.setString(1, newTries >= maxTries ? "Max tries reach" : "Item is null");
                                u.setLong(2, id);
                                u.executeUpdate();
                            }

                            try (PreparedStatement u = conn.prepareStatement(
                                    "UPDATE purchase_journal SET state = ?, tries = tries + 1, last_error = ?, updated_at = ? WHERE auction_id = ?")) {

                                u.setString(1, newTries >= maxTries ? AuctionRepositoryInterface.purchaseAuctionState.FAILED_MANUAL.toString() : AuctionRepositoryInterface.purchaseAuctionState.DELIVERY_ENQUEUED.toString());
                                u.setString(2, newTries >= maxTries ? "Max tries reach" : "Item is null");
                                u.setTimestamp(3, new Timestamp(System.currentTimeMillis()));

                                u.setLong(4, auctionid);
                                u.executeUpdate();
                            }

                            continue; // retry later
                        }

                        ItemStack cleanEnchere = GuiManager.cleanitemforsell(decoded);

                        // A delivered row is deleted and the journal set by the pending_payouts
                        // check, as in the single-server pass.
                        if (player.get() != null && player.get().isOnline()) {
                            modernHDV.callSync(() -> {
                                Map<Integer, ItemStack> leftover = player.get().getInventory().addItem(cleanEnchere);
                                for (ItemStack it : leftover.values()) {
                                    player.get().getWorld().dropItemNaturally(player.get().getLocation(), it);
                                }
                                return null;
                            });
                            try (PreparedStatement del = conn.prepareStatement("DELETE FROM pending_deliveries WHERE id = ?")) {
                                del.setLong(1, id);
                                del.executeUpdate();
                            }
                            boolean inPending_Payouts = true;
                            try (PreparedStatement payoutCheck = conn.prepareStatement("SELECT id FROM pending_payouts WHERE auction_id = ?")) {
                                payoutCheck.setLong(1, auctionid);
                                try (ResultSet r = payoutCheck.executeQuery()) {
                                    inPending_Payouts = r.next();
                                }
                            }

                            try (PreparedStatement u = conn.prepareStatement(
                                    "UPDATE purchase_journal SET state = ?, updated_at = ? WHERE auction_id = ?")) {
                                u.setString(1, inPending_Payouts ? AuctionRepositoryInterface.purchaseAuctionState.BUYER_DELIVERED.toString() : AuctionRepositoryInterface.purchaseAuctionState.DONE.toString());
                                u.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
                                u.setLong(3, auctionid);
                                u.executeUpdate();
                            }

                        } else {
                            // WAITING_LOGIN takes the row out of the READY filter, so later
                            // multi-server passes skip it while its tries stay unchanged; this
                            // method never sets a row back to READY.
                            try (PreparedStatement u = conn.prepareStatement(
                                    "UPDATE pending_deliveries SET state = 'WAITING_LOGIN', last_error = ? WHERE id = ?")) {
                                u.setString(1, "Player null or offline");
                                u.setLong(2, id);
                                u.executeUpdate();
                            }

                            // The journal reads DELIVERY_ENQUEUED, the same as after a
                            // single-server deferral.
                            try (PreparedStatement u = conn.prepareStatement(
                                    "UPDATE purchase_journal SET state = ?, last_error = ?, updated_at = ? WHERE auction_id = ?")) {

                                u.setString(1, AuctionRepositoryInterface.purchaseAuctionState.DELIVERY_ENQUEUED.toString());
                                u.setString(2, "Player null or offline");
                                u.setTimestamp(3, new Timestamp(System.currentTimeMillis()));

                                u.setLong(4, auctionid);
                                u.executeUpdate();
                            }
                        }
                    }
                }
            }

        } catch (SQLException e) {
            // Logged under the same label as the single-server pass, so the log line alone does
            // not tell which pass failed.
            modernHDV.logSqlError("processDeliveryProcessor");
            e.printStackTrace();
        }
    }

    public void startDeliveryProcessorMultiServer() {
        // Same 200-tick delay and period as the single-server timer; the returned task replaces
        // any handle stored earlier.
        task = Bukkit.getScheduler().runTaskTimerAsynchronously(modernHDV, this::processDeliveryProcessorMultiServer, 200L, 200L);
    }


    /**
     * Delivers at most one row, the oldest for this player, with no state or target_server filter.
     * After a successful decode, the hand-over's row delete runs here; the other database writes
     * are handed to runAsync with their own connection, so this method can return before they are
     * done.
     */
    public void callDeliveryProcessorOnce(Player player) {
        // Does nothing without a data source, like the periodic passes.
        if (dataSource == null) return;

        try (Connection conn = dataSource.getConnection()) {

            // Matches the buyer on the player's UUID string and ignores state, so a row a
            // multi-server pass left in WAITING_LOGIN also qualifies.
            try (PreparedStatement s = conn.prepareStatement(
                    "SELECT id, item, auction_id, tries FROM pending_deliveries WHERE tries < ? AND buyer = ? ORDER BY id ASC LIMIT 1")) {

                s.setInt(1, maxTries);
                s.setString(2, player.getUniqueId().toString());
                try (ResultSet rs = s.executeQuery()) {
                    // With no eligible row for the player, nothing is written.
                    if (rs.next()) {
                        long id = rs.getLong("id");
                        byte[] item = rs.getBytes("item");
                        long auctionid = rs.getLong("auction_id");
                        int tries = rs.getInt("tries");

                        ItemStack decoded = ItemStackCodec.fromBytesOrNull(item, modernHDV, auctionid);
                        if (decoded != null) {
                            ItemStack cleanEnchere = GuiManager.cleanitemforsell(decoded);

                            // isOnline is checked on the Player passed in; unlike the periodic
                            // passes, there is no UUID lookup.
                            if (player.isOnline()) {
                                modernHDV.callSync(() -> {
                                    Map<Integer, ItemStack> leftover = player.getInventory().addItem(cleanEnchere);
                                    for (ItemStack it : leftover.values()) {
                                        player.getWorld().dropItemNaturally(player.getLocation(), it);
                                    }
                                    return null;
                                });
                                // The row is deleted before this method's connection is
                                // released, so a periodic pass, which waits for SQLite's one
                                // pooled connection, cannot hand the item over again. The journal
                                // update runs in the async task; a failure there is only printed
                                // and is not passed to logSqlError.
                                try (PreparedStatement del = conn.prepareStatement("DELETE FROM pending_deliveries WHERE id = ?")) {
                                    del.setLong(1, id);
                                    del.executeUpdate();
                                }
                                // Inside the task the pending_payouts rule matches the periodic
                                // passes: a remaining payout row for the auction gives
                                // BUYER_DELIVERED, none gives DONE.
                                modernHDV.runAsync(() -> {
                                    try (Connection connb = dataSource.getConnection()) {
                                        boolean inPending_Payouts = true;
                                        try (PreparedStatement payoutCheck = connb.prepareStatement("SELECT id FROM pending_payouts WHERE auction_id = ?")) {
                                            payoutCheck.setLong(1, auctionid);
                                            try (ResultSet r = payoutCheck.executeQuery()) {
                                                inPending_Payouts = r.next();
                                            }
                                        }

                                        try (PreparedStatement u = connb.prepareStatement(
                                                "UPDATE purchase_journal SET state = ?, updated_at = ? WHERE auction_id = ?")) {
                                            u.setString(1, inPending_Payouts ? AuctionRepositoryInterface.purchaseAuctionState.BUYER_DELIVERED.toString() : AuctionRepositoryInterface.purchaseAuctionState.DONE.toString());
                                            u.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
                                            u.setLong(3, auctionid);
                                            u.executeUpdate();
                                        }
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                    }
                                });

                            } else {
                                // For an absent player nothing is written on this method's
                                // connection; both the last_error and journal updates go to
                                // runAsync, and tries stay unchanged.
                                modernHDV.runAsync(() -> {
                                    try (Connection connb = dataSource.getConnection()) {
                                        try (PreparedStatement u = connb.prepareStatement("UPDATE pending_deliveries SET last_error = ? WHERE id = ?")) {
                                            u.setString(1, "Player null or offline");
                                            u.setLong(2, id);
                                            u.executeUpdate();
                                        }

                                        try (PreparedStatement u = connb.prepareStatement(
                                                "UPDATE purchase_journal SET state = ?, last_error = ?, updated_at = ? WHERE auction_id = ?")) {

                                            u.setString(1, AuctionRepositoryInterface.purchaseAuctionState.DELIVERY_ENQUEUED.toString());
                                            u.setString(2, "Player null or offline");
                                            u.setTimestamp(3, new Timestamp(System.currentTimeMillis()));

                                            u.setLong(4, auctionid);
                                            u.executeUpdate();
                                        }
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                    }
                                });

                            }
                        } else {
                            // A failed decode here is written on this method's own connection,
                            // with the same tries and message rules as the periodic passes.
                            int newTries = tries + 1;
                            try (PreparedStatement u = conn.prepareStatement(
                                    "UPDATE pending_deliveries SET tries = tries + 1, last_error = ? WHERE id = ?")) {
                                u.setString(1, newTries >= maxTries ? "Max tries reach" : "Item is null");
                                u.setLong(2, id);
                                u.executeUpdate();
                            }

                            try (PreparedStatement u = conn.prepareStatement(
                                    "UPDATE purchase_journal SET state = ?, tries = tries + 1, last_error = ?, updated_at = ? WHERE auction_id = ?")) {

                                u.setString(1, newTries >= maxTries ? AuctionRepositoryInterface.purchaseAuctionState.FAILED_MANUAL.toString() : AuctionRepositoryInterface.purchaseAuctionState.DELIVERY_ENQUEUED.toString());
                                u.setString(2, newTries >= maxTries ? "Max tries reach" : "Item is null");
                                u.setTimestamp(3, new Timestamp(System.currentTimeMillis()));

                                u.setLong(4, auctionid);
                                u.executeUpdate();
                            }
                        }
                    }
                }
            }

        } catch (SQLException e) {
            // Uses the same log label as the periodic passes.
            modernHDV.logSqlError("processDeliveryProcessor");
            e.printStackTrace();
        }
    }

}
