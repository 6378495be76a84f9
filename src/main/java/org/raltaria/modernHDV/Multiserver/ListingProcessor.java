/*
 * Moves sell requests from the pending_listings table into market_items on a background thread and
 * recovers rows left unfinished. startListingProcessor runs one pass at once and then repeats it
 * on a timer. Each pass first hands stale claims back through watchDogTimeout, then claims up to
 * 100 PENDING rows one by one by switching them to PROCESSING. Each claimed row is then failed,
 * confirmed or inserted. The request_id stops a retried row from inserting its item twice. Each
 * row carries a state (INTENT_LOGGED, ITEM_REMOVED, LISTED, FAILED), a status (PENDING,
 * PROCESSING, DONE) and a tries count capped by maxTries.
 */
package org.raltaria.modernHDV.Multiserver;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import javax.sql.DataSource;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitTask;
import org.raltaria.modernHDV.ModernHDV;

public class ListingProcessor {
    private final ModernHDV modernHDV;
    private final DataSource dataSource;
    /**
     * Handle of the repeating task; it stays null if start is never called or there is no data
     * source.
     */
    public BukkitTask task;
    /**
     * A row whose tries reach 10 ends FAILED and DONE and is not picked up again.
     */
    private final int maxTries = 10;
    /**
     * Claims older than 120,000 ms are treated as abandoned.
     */
    private final long processingTimeoutMs = 2 * 60 * 1000L;

    public ListingProcessor(ModernHDV modernHDV, DataSource dataSource) {
        this.modernHDV = modernHDV;
        this.dataSource = dataSource;
    }

    public void startListingProcessor() {
        if (dataSource == null) return;
        modernHDV.runAsync(this::pendingListReconciler);
        // 20 * 20 = 400 ticks, about 20 seconds at 20 ticks per second; the first timed run waits
        // one period because runAsync has already started a pass.
        task = Bukkit.getScheduler().runTaskTimerAsynchronously(modernHDV, this::pendingListReconciler, 20 * 20L, 20 * 20L);
    }

    public void pendingListReconciler() {
        if (dataSource == null) return;
        // Runs on its own connection before the select, so rows stuck in PROCESSING are back in
        // PENDING in time to be picked up by this same pass.
        watchDogTimeout();
        try (Connection conn = dataSource.getConnection()) {
            try (PreparedStatement stmt = conn.prepareStatement("SELECT id, seller, request_id, item, price, state, tries FROM pending_listings WHERE state IN (?, ?) AND status='PENDING' AND tries < ? ORDER BY id ASC LIMIT 100")) {
                stmt.setString(1, "INTENT_LOGGED");
                stmt.setString(2, "ITEM_REMOVED");
                stmt.setInt(3, maxTries);
                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        long id = rs.getLong("id"); String seller = rs.getString("seller"); String requestId = rs.getString("request_id");
                        byte[] item = rs.getBytes("item"); double price = rs.getDouble("price"); String state = rs.getString("state"); int tries = rs.getInt("tries");

                        // claim the row; skip it if another worker already took it
                        try (PreparedStatement lock = conn.prepareStatement("UPDATE pending_listings SET status='PROCESSING', processing_started_at=? WHERE id=? AND status='PENDING'")) {
                            lock.setLong(1, System.currentTimeMillis()); lock.setLong(2, id);
                            // The update only matches while the row is still PENDING, so a count
                            // other than 1 means another pass or server claimed it first.
                            if (lock.executeUpdate() != 1) continue;
                        }

                        // A row still at INTENT_LOGGED is closed as FAILED and DONE with one more
                        // try counted, and is not retried.
                        if ("INTENT_LOGGED".equalsIgnoreCase(state)) {
                            markState(conn, id, "FAILED", "DONE", tries + 1, "Recovered startup: item not removed", null);
                            continue;
                        }

                        if (!"ITEM_REMOVED".equalsIgnoreCase(state)) continue;
                        // If an earlier attempt already inserted this request_id, the row is only
                        // marked LISTED, so the item is not listed twice.
                        if (requestId != null && isMarketItemPresent(conn, requestId)) { markState(conn, id, "LISTED", "DONE", tries, null, null); continue; }

                        try (PreparedStatement ins = conn.prepareStatement("INSERT INTO market_items(item, price, seller, request_id) VALUES (?, ?, ?, ?)")) {
                            ins.setBytes(1, item); ins.setDouble(2, price); ins.setString(3, seller); ins.setString(4, requestId); ins.executeUpdate();
                            // This call sits inside the try, so if it fails after a successful
                            // insert the catch below finds the request_id and marks the row
                            // LISTED.
                            markState(conn, id, "LISTED", "DONE", tries, null, null);
                        } catch (SQLException sqlError) {
                            if (requestId != null && isMarketItemPresent(conn, requestId)) { markState(conn, id, "LISTED", "DONE", tries, null, null); continue; }
                            int nextTries = tries + 1;
                            // For example, tries 8 becomes 9 and the row goes back to ITEM_REMOVED
                            // and PENDING; tries 9 becomes 10 and the row ends FAILED and DONE.
                            String nextState = nextTries >= maxTries ? "FAILED" : "ITEM_REMOVED";
                            String nextStatus = nextTries >= maxTries ? "DONE" : "PENDING";
                            markState(conn, id, nextState, nextStatus, nextTries, safeMessage(sqlError), null);
                        }
                    }
                }
                // purge listings completed more than a day ago
                try (PreparedStatement watchDogEnd = conn.prepareStatement("DELETE FROM pending_listings WHERE state='LISTED' AND status='DONE' AND updated_at IS NOT NULL AND updated_at <= ?")) {
                    // The cutoff is now minus 86,400,000 ms.
                    watchDogEnd.setTimestamp(1, new Timestamp(System.currentTimeMillis() - 24 * 60 * 60 * 1000L));
                    watchDogEnd.executeUpdate();
                }
            }
        } catch (SQLException e) { modernHDV.logSqlError("pendingListReconciler"); e.printStackTrace(); }
    }

    private boolean isMarketItemPresent(Connection conn, String requestId) throws SQLException {
        try (PreparedStatement check = conn.prepareStatement("SELECT id FROM market_items WHERE request_id = ? LIMIT 1")) {
            check.setString(1, requestId);
            // True as soon as one market_items row carries this request_id.
            try (ResultSet rs = check.executeQuery()) { return rs.next(); }
        }
    }

    public void watchDogTimeout() {
        if (dataSource == null) return;
        // Rows claimed more than 2 minutes ago return to PENDING with one more try; one whose try
        // reaches maxTries ends FAILED and DONE instead. A row already at maxTries is left
        // PROCESSING.
        try (Connection conn = dataSource.getConnection(); PreparedStatement stmt = conn.prepareStatement("UPDATE pending_listings SET status=CASE WHEN tries+1 >= ? THEN 'DONE' ELSE 'PENDING' END, state=CASE WHEN tries+1 >= ? THEN 'FAILED' ELSE state END, tries=tries+1, last_error=?, processing_started_at=NULL WHERE status='PROCESSING' AND processing_started_at IS NOT NULL AND processing_started_at <= ? AND tries < ?")) {
            stmt.setInt(1, maxTries);
            stmt.setInt(2, maxTries);
            stmt.setString(3, "processing timeout recovery");
            // processing_started_at holds epoch milliseconds written by the claim, so it is
            // compared against now minus 120,000.
            stmt.setLong(4, System.currentTimeMillis() - processingTimeoutMs);
            stmt.setInt(5, maxTries);
            stmt.executeUpdate();
        } catch (SQLException e) { modernHDV.logSqlError("watchDogTimeout listing"); e.printStackTrace(); }
    }

    /**
     * Overwrites state, status, tries, last_error and the claim time in one update and stamps
     * updated_at, which the day-old purge reads.
     */
    private void markState(Connection conn, long id, String state, String status, int tries, String lastError, Long processingStartedAt) throws SQLException {
        try (PreparedStatement up = conn.prepareStatement("UPDATE pending_listings SET state = ?, status = ?, tries = ?, last_error = ?, processing_started_at = ?, updated_at = ? WHERE id = ?")) {
            up.setString(1,state); up.setString(2,status); up.setInt(3,tries); up.setString(4,lastError);
            // A null argument clears the claim time, and setNull is used because setLong cannot
            // take null.
            if (processingStartedAt == null) up.setNull(5, java.sql.Types.BIGINT); else up.setLong(5,processingStartedAt);
            up.setTimestamp(6,new Timestamp(System.currentTimeMillis())); up.setLong(7,id); up.executeUpdate();
        }
    }

    /**
     * Builds the text stored in last_error: a null or empty message gives the exception's simple
     * class name, and a 300-character message keeps only its first 240 characters.
     */
    private String safeMessage(Throwable throwable) {
        if (throwable == null) return null;
        String message = throwable.getMessage();
        if (message == null || message.isEmpty()) return throwable.getClass().getSimpleName();
        if (message.length() > 240) return message.substring(0, 240);
        return message;
    }
}
