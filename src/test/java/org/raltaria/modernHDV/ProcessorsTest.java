/*
 * Checks the background processors by writing their rows directly. restartWith starts the server
 * once so the tables exist, stops it, inserts rows into modernhdv.db as a crash would leave them,
 * and starts again. expectRows then polls the database until the processors and the start-up
 * reconciliation have brought it to the expected state.
 */
package org.raltaria.modernHDV;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.raltaria.modernHDV.Utils.ItemStackCodec;

/**
 * The delivery, payout and listing processors and the journal reconciliation at start. Rows
 * left by a crash are written into modernhdv.db between a first start (which makes the tables) and
 * a second one.
 */
class ProcessorsTest extends PluginTestBase {

    private static final String ALICE = uuid("alice");
    private static final String BOB = uuid("bob");
    /** A player who never joined: the economy refuses to pay him. */
    private static final String GHOST = uuid("ghost");
    /**
     * Serialized once through ItemStackCodec, the same way the plug-in stores items, and bound to
     * every ? in the inserts.
     */
    private static final byte[] SWORD = ItemStackCodec.toBytes(new ItemStack(Material.DIAMOND_SWORD));

    /**
     * Uses the same name-based UUID that Bukkit gives offline players, built from "OfflinePlayer:"
     * plus the name, so the rows written here match players who later join under that name.
     */
    private static String uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** Starts once for the tables, stops, writes the rows (each ? is the sword's bytes), starts again. */
    private void restartWith(String... inserts) throws Exception {
        startReady();
        // Stopping first means the plug-in reads these rows only when it starts again, as it would
        // after a crash.
        server.stop();
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + new File(dataFolder(), "modernhdv.db"))) {
            for (String sql : inserts) {
                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    // Every parameter of a statement gets the sword, so an insert with several
                    // tuples needs one ? per item column, and an insert with none runs unchanged.
                    for (int i = 1; i <= stmt.getParameterMetaData().getParameterCount(); i++) stmt.setBytes(i, SWORD);
                    stmt.executeUpdate();
                }
            }
        }
        startReady();
    }

    @Test
    void bobWhoQuitBeforeTheDeliveryGetsTheSwordOnThePassAfterHeJoins() throws Exception {
        startReady();
        run("join alice 100", "join bob 100", "give alice DIAMOND_SWORD 1");
        sell("alice", 0, 15, 15, 15);
        server.mark();
        run("bob /hdv", "click bob 11");
        expect("[bob] opens \"" + lang("category") + " : " + lang("category-name-weapon") + "\"");
        run("click bob 9", "click bob 12", "quit bob");
        expect("[alice] " + lang("msg-auction-sold-prefix") + "30.0");
        // alice is paid, the sword waits for bob (the first pass comes 10 s after start).
        expectRows("SELECT (SELECT COUNT(*) FROM pending_deliveries), (SELECT state FROM purchase_journal)", "1|SELLER_PAID");
        // Once bob is back, a later pass finds him online and gives the sword. Its row is then
        // removed and the journal reaches DONE.
        run("join bob");
        expectRows("SELECT (SELECT COUNT(*) FROM pending_deliveries), (SELECT state FROM purchase_journal)", "0|DONE");
        ItemStack got = server.callSync(() -> server.player("bob").getInventory().getItem(0));
        assertTrue(new ItemStack(Material.DIAMOND_SWORD).isSimilar(got), "bob got " + got);
    }

    @Test
    void fiftyDeliveriesWaitingForAnOfflineBuyerDoNotHoldBackBobsNewerOne() throws Exception {
        StringBuilder ghostRows = new StringBuilder();
        // Builds fifty tuples for auction ids 1 to 50, separated by commas with none before the
        // first, and each with its own ? for the sword.
        for (int i = 1; i <= 50; i++) ghostRows.append(i == 1 ? "" : ", ").append("('" + GHOST + "', ?, " + i + ")");
        restartWith("INSERT INTO pending_deliveries(buyer, item, auction_id) VALUES " + ghostRows,
                "INSERT INTO pending_deliveries(buyer, item, auction_id) VALUES ('" + BOB + "', ?, 51)");
        run("join bob 100", "wait 300");
        // The first pass (10 s after start) reads the ghost's 50 rows, the second goes on to bob's.
        expectRows("SELECT COUNT(*), MAX(auction_id) FROM pending_deliveries", "50|50");
    }

    @Test
    void theNextPassPaysPendingPayoutsAndCountsFailedTriesToFailedManual() throws Exception {
        restartWith(
                // 1 and 2 are paid to alice; 2's delivery row is past its tries, so 2 stays SELLER_PAID.
                "INSERT INTO pending_payouts(seller, amount, auction_id) VALUES ('" + ALICE + "', 25, 1), ('" + ALICE + "', 5, 2)",
                "INSERT INTO pending_deliveries(buyer, item, auction_id, tries) VALUES ('" + GHOST + "', ?, 2, 10)",
                "INSERT INTO pending_payouts(seller, amount, auction_id, tries) VALUES ('" + GHOST + "', 7, 3, 0), ('" + GHOST + "', 7, 4, 9)",
                "INSERT INTO pending_deliveries(buyer, item, auction_id, tries) VALUES ('" + BOB + "', X'00', 5, 0), ('" + BOB + "', X'00', 6, 9)",
                "INSERT INTO purchase_journal(auction_id, buyer, seller, amount, state) VALUES (1, 'b', 's', 25, 'PAYOUT_ENQUEUED'),"
                        + " (2, 'b', 's', 5, 'PAYOUT_ENQUEUED'), (3, 'b', 's', 7, 'PAYOUT_ENQUEUED'), (4, 'b', 's', 7, 'PAYOUT_ENQUEUED'),"
                        + " (5, 'b', 's', 1, 'DELIVERY_ENQUEUED'), (6, 'b', 's', 1, 'DELIVERY_ENQUEUED')");
        run("join alice 100", "join bob 100");
        // Each failed pass adds a try: payout 3 goes from 0 to 1 and stays PENDING, and payout 4
        // goes from 9 to 10.
        expectRows("SELECT auction_id, status, tries FROM pending_payouts ORDER BY auction_id",
                "1|PAID|0", "2|PAID|0", "3|PENDING|1", "4|PENDING|10");
        // Delivery 2 is already at 10 and gains no try. Delivery 5 goes from 0 to 1, and delivery
        // 6 goes from 9 to 10.
        expectRows("SELECT auction_id, tries FROM pending_deliveries ORDER BY auction_id", "2|10", "5|1", "6|10");
        // The tenth failed try moves the journal row to FAILED_MANUAL (4 and 6), while one failed
        // try leaves it enqueued (3 and 5). Payout 1 has no delivery row and ends DONE.
        expectRows("SELECT auction_id, state FROM purchase_journal ORDER BY auction_id", "1|DONE", "2|SELLER_PAID",
                "3|PAYOUT_ENQUEUED", "4|FAILED_MANUAL", "5|DELIVERY_ENQUEUED", "6|FAILED_MANUAL");
        server.mark();
        // The 100 from joining plus the payouts of 25 and 5 give 130.
        run("money alice");
        expect("[server] money alice: 130.0");
    }

    @Test
    void listingsAndJournalRowsLeftHalfWayAreSettledAtStartAndStaySoOnTheNext() throws Exception {
        restartWith(
                "INSERT INTO pending_listings(seller, request_id, item, price, state) VALUES ('" + ALICE + "', 'intent', ?, 10, 'INTENT_LOGGED')",
                "INSERT INTO pending_listings(seller, request_id, item, price, state) VALUES ('" + ALICE + "', 'removed', ?, 10, 'ITEM_REMOVED')",
                // Listed already before the crash: no second market row.
                "INSERT INTO pending_listings(seller, request_id, item, price, state) VALUES ('" + ALICE + "', 'inserted', ?, 10, 'ITEM_REMOVED')",
                "INSERT INTO market_items(id, item, price, seller, category, material, request_id) VALUES (1, ?, 10, '" + ALICE + "', 'weapon', 'DIAMOND_SWORD', 'inserted')",
                // The journal states follow where each auction still is: market (1), payouts, deliveries.
                "INSERT INTO purchase_journal(auction_id, buyer, seller, amount, state) VALUES (1, 'b', 's', 1, 'PAYOUT_ENQUEUED'),"
                        + " (12, 'b', 's', 1, 'STARTED'), (13, 'b', 's', 1, 'BUYER_DEBITED'), (14, 'b', 's', 1, 'AUCTION_REMOVED'),"
                        + " (15, 'b', 's', 1, 'SELLER_PAID'), (16, 'b', 's', 1, 'DONE')",
                "INSERT INTO pending_payouts(seller, amount, auction_id) VALUES ('" + GHOST + "', 1, 1), ('" + GHOST + "', 1, 12), ('" + GHOST + "', 1, 14), ('" + GHOST + "', 1, 16)",
                "INSERT INTO pending_deliveries(buyer, item, auction_id) VALUES ('" + GHOST + "', ?, 12), ('" + GHOST + "', ?, 13)");
        // Both starts must show the same rows, so a second start changes nothing already settled.
        // Auction 1 still has its market row and ends FAILED_MANUAL. Auction 12, with a payout and
        // a delivery, becomes PAYOUT_AND_DELIVERY_ENQUEUED; 13, with only a delivery, becomes
        // SELLER_PAID; 14, with only a payout, becomes BUYER_DELIVERED; and 15, with neither,
        // becomes DONE.
        for (int start = 0; start < 2; start++) {
            if (start == 1) {
                server.stop();
                startReady();
            }
            // INTENT_LOGGED ends FAILED and both ITEM_REMOVED rows end LISTED, and every row's
            // status becomes DONE.
            expectRows("SELECT request_id, state, status FROM pending_listings ORDER BY id",
                    "intent|FAILED|DONE", "removed|LISTED|DONE", "inserted|LISTED|DONE");
            // In id order: the market row written before the crash, then one new row for
            // 'removed'. 'inserted' gets no second row and 'intent' gets none.
            expectRows("SELECT request_id FROM market_items ORDER BY id", "inserted", "removed");
            // Read within the 10 s before the first processor pass.
            expectRows("SELECT auction_id, state FROM purchase_journal ORDER BY auction_id", "1|FAILED_MANUAL",
                    "12|PAYOUT_AND_DELIVERY_ENQUEUED", "13|SELLER_PAID", "14|BUYER_DELIVERED", "15|DONE", "16|DONE");
        }
    }
}
