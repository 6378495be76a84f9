/*
 * Pays auction sellers from a database queue of pending payouts on a repeating async timer, in a
 * single-server or a multi-server form. Each pass first runs watchDogTimeout, then reads up to 50
 * PENDING rows in id order. It claims each row by switching its status to PROCESSING, deposits
 * through the money backend via modernHDV.callSync, and then either marks the row PAID or puts it
 * back to PENDING with the error text. Only the single-server pass writes purchase_journal on
 * failure; only the multi-server pass filters by target server, parks rows of offline sellers and
 * messages the seller. Both passes end by deleting PAID rows older than a day.
 */
package org.raltaria.modernHDV.Multiserver;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.UUID;

import javax.sql.DataSource;

import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;
import org.raltaria.modernHDV.Auction.AuctionRepositoryInterface;
import org.raltaria.modernHDV.Economy.MoneyBackendInterface;
import org.raltaria.modernHDV.ModernHDV;

public class PayoutProcessor {

    /**
     * May be null; both process methods return at once when this or dataSource is null.
     */
    private final MoneyBackendInterface moneyBackend;
    private final DataSource dataSource;
    private final ModernHDV modernHDV;
    /**
     * Handle of the timer from the last start call, null until one of the start methods has run.
     */
    public BukkitTask task;

    /**
     * Only the single-server query applies this cap. A row read with tries 9 that fails again is
     * written with tries 10 and no longer matches tries < 10.
     */
    private final int maxTries = 10;

    public PayoutProcessor (MoneyBackendInterface moneyBackend, DataSource dataSource, ModernHDV modernHDV) {
        this.moneyBackend = moneyBackend;
        this.dataSource   = dataSource;
        this.modernHDV = modernHDV;
    }

    public void startPayoutProcessorSingleServer () {
        // First run after 200 ticks and then every 200 ticks, about 10 seconds at Bukkit's normal
        // 20 ticks per second. It runs off the main thread, so the blocking SQL below does not
        // stall the server.
        this.task = Bukkit.getScheduler().runTaskTimerAsynchronously(this.modernHDV, this::processPendingPayoutsSingleServer, 200L, 200L);
    }

    //NOTE chiamato da asincrono, NON TOCCARE MAI BUKKIT
    public void processPendingPayoutsSingleServer () {
        if (moneyBackend == null || dataSource == null) return;
        // Runs before the select, so rows left in PROCESSING by an earlier pass can already be
        // picked up as PENDING in this pass.
        watchDogTimeout();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT id, seller, amount, auction_id, tries FROM pending_payouts " +
                     "WHERE tries < ? AND status='PENDING' ORDER BY id ASC LIMIT 50")) {

            ps.setInt(1, maxTries);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    long id = rs.getLong("id");
                    // A malformed seller value makes UUID.fromString throw
                    // IllegalArgumentException, which the SQLException catch does not handle, so
                    // the rest of the batch is not processed.
                    UUID seller = UUID.fromString(rs.getString("seller"));
                    double amount = rs.getDouble("amount");
                    long auctionid = rs.getLong("auction_id");
                    int tries = rs.getInt("tries");

                    //NOTE blocco di trylock architetturale
                    try (PreparedStatement up = conn.prepareStatement("UPDATE pending_payouts SET status='PROCESSING', processing_started_at=? WHERE id = ? AND status='PENDING'")) {
                        // Epoch milliseconds, the unit that watchDogTimeout compares against.
                        up.setLong(1, System.currentTimeMillis());
                        up.setLong(2, id);
                        // The WHERE status='PENDING' makes the switch atomic per row. If another
                        // pass or server claimed the row first, zero rows match and this loop
                        // moves on without paying.
                        int rowsUpdated = up.executeUpdate();
                        if (rowsUpdated != 1) continue; // skip se qualcun altro ha preso lock
                    }

                    //CHIAMO DI NUOVO ECONOMY PROVIDER, STO ATTENTO A TOCCARE SOLO LUI
                    EconomyResponse r = modernHDV.callSync(() -> moneyBackend.deposit(seller, amount));

                    // A null response is treated like a failed transaction and goes to the else
                    // branch.
                    if (r != null && r.transactionSuccess()) {
                        // The PROCESSING guard means PAID is only written while the row is still
                        // held by this claim.
                        try (PreparedStatement paidUpdate = conn.prepareStatement("UPDATE pending_payouts SET status='PAID', paid_at=?, payment_ref= ? WHERE id = ? AND status='PROCESSING'")) {
                            paidUpdate.setLong(1, System.currentTimeMillis());
                            // For auction 42 the reference is "42-" followed by a fresh random
                            // UUID.
                            paidUpdate.setString(2, auctionid + "-" + UUID.randomUUID());
                            paidUpdate.setLong(3, id);
                            paidUpdate.executeUpdate();
                        }

                        //controllare se c'era la spedizione
                        //check serve solo a capire se la fase è DONE o e' solo SELLER_PAID
                        boolean inPendingDeliveries;
                        try (PreparedStatement check = conn.prepareStatement("SELECT id FROM pending_deliveries WHERE auction_id = ?")) {
                            check.setLong(1, auctionid);
                            try (ResultSet deliveryRows = check.executeQuery()) {
                                // Any matching row means the item delivery is still outstanding.
                                inPendingDeliveries = deliveryRows.next();
                            }
                        }

                        try (PreparedStatement stmt = conn.prepareStatement("UPDATE purchase_journal SET state = ?, updated_at = ? WHERE auction_id = ?")) {
                            // SELLER_PAID when a delivery is still pending, DONE otherwise.
                            stmt.setString(1,  inPendingDeliveries ? AuctionRepositoryInterface.purchaseAuctionState.SELLER_PAID.toString() : AuctionRepositoryInterface.purchaseAuctionState.DONE.toString());
                            stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
                            stmt.setLong(3, auctionid);
                            stmt.executeUpdate();
                        }
                    } else {
                        //fallito -> rimetto in PENDING, payout enqueued o failed manual
                        int nextTries = tries + 1;
                        try (PreparedStatement releaseUpdate = conn.prepareStatement("UPDATE pending_payouts SET status='PENDING', tries = tries + 1, last_error = ?, processing_started_at=NULL WHERE id = ? AND status='PROCESSING'")) {
                            // Error text comes from errorMessage if set, else the response type
                            // name, or the literal "null response".
                            releaseUpdate.setString(1, r == null ? "null response" : (r.errorMessage != null ? r.errorMessage : r.type.toString()));
                            releaseUpdate.setLong(2, id);
                            releaseUpdate.executeUpdate();
                        }

                        // The journal keeps its own tries counter, which is incremented separately
                        // from the pending_payouts one.
                        try (PreparedStatement stmt = conn.prepareStatement("UPDATE purchase_journal SET state = ?, tries = tries + 1, last_error = ?, updated_at = ? WHERE auction_id = ?")) {
                            stmt.setString(1, nextTries >= maxTries ? AuctionRepositoryInterface.purchaseAuctionState.FAILED_MANUAL.toString() : AuctionRepositoryInterface.purchaseAuctionState.PAYOUT_ENQUEUED.toString());
                            stmt.setString(2, r == null ? "null response" : (r.errorMessage != null ? r.errorMessage : r.type.toString()));
                            stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
                            stmt.setLong(4, auctionid);
                            stmt.executeUpdate();
                        }
                    }
                }
            }

            //CANCELLO PAGAMENTI RIUSCITI DA ALMENO UN GIORNO
            try (PreparedStatement watchDogEnd = conn.prepareStatement("DELETE FROM pending_payouts WHERE status='PAID' AND paid_at IS NOT NULL AND paid_at <= ?")) {
                //1 giorno in ms
                watchDogEnd.setLong(1, System.currentTimeMillis() - 86_400_000L);
                // Only PAID rows with paid_at set at least 86,400,000 ms in the past are removed;
                // PENDING and PROCESSING rows are never touched here.
                watchDogEnd.executeUpdate();
            }
        } catch (SQLException e) {
            // An SQLException stops the whole batch. A row already claimed stays PROCESSING until
            // a later watchDogTimeout returns it to PENDING.
            this.modernHDV.logSqlError("processPendingPayouts");
            e.printStackTrace();
        }

    }

    public void startPayoutProcessorMultiServer () {
        // Same 200-tick async schedule as the single-server form.
        this.task = Bukkit.getScheduler().runTaskTimerAsynchronously(this.modernHDV, this::processPendingPayoutsMultiServer, 200L, 200L);
    }

    //NOTE chiamato da asincrono, NON TOCCARE MAI BUKKIT
    public void processPendingPayoutsMultiServer () {
        if (moneyBackend == null || dataSource == null) return;
        watchDogTimeout();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT id, seller, amount, auction_id FROM pending_payouts " +
                     "WHERE state='READY' AND target_server=? AND status='PENDING' ORDER BY id ASC LIMIT 50")) {

            // Restricts the batch to READY rows routed to this server name. Without a tries
            // filter, a failing row is retried on every pass while its seller stays online.
            ps.setString(1, this.modernHDV.serverName);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    long id = rs.getLong("id");
                    UUID seller = UUID.fromString(rs.getString("seller"));
                    double amount = rs.getDouble("amount");
                    long auctionid = rs.getLong("auction_id");
                    //assicuro che ho ancora il player sul server
                    Player player = modernHDV.callSync(() -> Bukkit.getPlayer(seller));
                    if (player == null) {
                        // Clearing target_server and setting WAITING_LOGIN drops the row from this
                        // server's query. Its status stays PENDING and its tries are not changed.
                        try (PreparedStatement updt = conn.prepareStatement("UPDATE pending_payouts SET state='WAITING_LOGIN', target_server=NULL WHERE id=?")) {
                            updt.setLong(1, id);
                            updt.executeUpdate();
                        }
                        //skip perche non ho player
                        continue;
                    }

                    //NOTE blocco di trylock architetturale
                    try (PreparedStatement up = conn.prepareStatement("UPDATE pending_payouts SET status='PROCESSING', processing_started_at=? WHERE id = ? AND status='PENDING'")) {
                        up.setLong(1, System.currentTimeMillis());
                        up.setLong(2, id);
                        // Same conditional claim as the single-server pass: zero updated rows
                        // means another processor already holds it.
                        int rowsUpdated = up.executeUpdate();
                        if (rowsUpdated != 1) continue; // skip se qualcun altro ha preso lock
                    }

                    //CHIAMO DI NUOVO ECONOMY PROVIDER, STO ATTENTO A TOCCARE SOLO LUI
                    EconomyResponse r = modernHDV.callSync(() -> moneyBackend.deposit(seller, amount));

                    if (r != null && r.transactionSuccess()) {
                        try (PreparedStatement paidUpdate = conn.prepareStatement("UPDATE pending_payouts SET status='PAID', paid_at=?, payment_ref= ? WHERE id = ? AND status='PROCESSING'")) {
                            paidUpdate.setLong(1, System.currentTimeMillis());
                            paidUpdate.setString(2, auctionid + "-" + UUID.randomUUID());
                            paidUpdate.setLong(3, id);
                            paidUpdate.executeUpdate();
                        }

                        //controllare se c'era la spedizione
                        //check serve solo a capire se la fase è DONE o e' solo SELLER_PAID
                        boolean inPendingDeliveries;
                        try (PreparedStatement check = conn.prepareStatement("SELECT id FROM pending_deliveries WHERE auction_id = ?")) {
                            check.setLong(1, auctionid);
                            try (ResultSet deliveryRows = check.executeQuery()) {
                                inPendingDeliveries = deliveryRows.next();
                            }
                        }

                        try (PreparedStatement stmt = conn.prepareStatement("UPDATE purchase_journal SET state = ?, updated_at = ? WHERE auction_id = ?")) {
                            stmt.setString(1,  inPendingDeliveries ? AuctionRepositoryInterface.purchaseAuctionState.SELLER_PAID.toString() : AuctionRepositoryInterface.purchaseAuctionState.DONE.toString());
                            stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
                            stmt.setLong(3, auctionid);
                            stmt.executeUpdate();
                        }
                        // Sent only after the database updates, through callSync because
                        // sendMessage is a Bukkit call. The callable returns null only to fit
                        // callSync's value-returning form. For amount 150 the text is the language
                        // prefix followed by 150.0.
                        modernHDV.callSync(() -> {
                            player.sendMessage(ChatColor.GREEN + ModernHDV.langOrError("msg-auction-sold-prefix")+amount);
                            return null;
                        });
                    } else {
                        //fallito -> rimetto in PENDING
                        try (PreparedStatement releaseUpdate = conn.prepareStatement("UPDATE pending_payouts SET status='PENDING', tries = tries + 1, last_error = ?, processing_started_at=NULL WHERE id = ? AND status='PROCESSING'")) {
                            // Only pending_payouts is reset here; purchase_journal is left
                            // unchanged on a failed multi-server deposit.
                            releaseUpdate.setString(1, r == null ? "null response" : (r.errorMessage != null ? r.errorMessage : r.type.toString()));
                            releaseUpdate.setLong(2, id);
                            releaseUpdate.executeUpdate();
                        }

                    }
                }
            }

            //CANCELLO PAGAMENTI RIUSCITI DA ALMENO UN GIORNO
            try (PreparedStatement watchDogEnd = conn.prepareStatement("DELETE FROM pending_payouts WHERE status='PAID' AND paid_at IS NOT NULL AND paid_at <= ?")) {
                // Same one-day cleanup of PAID rows as the single-server pass.
                watchDogEnd.setLong(1, System.currentTimeMillis() - 86_400_000L);
                watchDogEnd.executeUpdate();
            }
        } catch (SQLException e) {
            this.modernHDV.logSqlError("processPendingPayouts");
            e.printStackTrace();
        }

    }

    /**
     * Returns every row held in PROCESSING for two minutes or more to PENDING, adding one try and
     * the note "processing timeout recovery". It opens its own connection, separate from the
     * caller's.
     */
    public void watchDogTimeout () {
        if (dataSource == null) return;
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement("UPDATE pending_payouts SET status='PENDING', tries=tries+1, last_error=?, processing_started_at=NULL WHERE status='PROCESSING' AND processing_started_at IS NOT NULL AND processing_started_at <= ? ")
        ) {
            stmt.setString(1, "processing timeout recovery");
            //se nel precedente non è riuscito a processare in 2 minuti
            stmt.setLong(2, System.currentTimeMillis() - ( /*ONE MINUTE IN MS*/ 60000L * 2L));
            stmt.executeUpdate();
        } catch (SQLException e) {
            // The error is logged and swallowed, so the calling pass still goes on to its main
            // query.
            this.modernHDV.logSqlError("watchDogTimout");
            e.printStackTrace();
        }
    }
}
