/*
 * Checks the my-auctions screen. It lists only the player's own listings across pages, and its
 * remove confirmation returns to page 1 on deny or back. Confirming gives the whole listing back,
 * while removal is refused when the inventory is full or after the listing was bought.
 */
package org.raltaria.modernHDV;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.sql.SQLException;
import java.util.List;

import org.junit.jupiter.api.Test;

class MyAuctionsTest extends PluginTestBase {

    /**
     * The named bread as the remove confirmation shows it: five of them, with no price or seller
     * lore.
     */
    private static final String PAIN = "BREAD x5 name=\"Pain Doré\"";

    @Test
    void takesBackHerOwnListingWholeFromPageTwo() throws SQLException {
        startReady();
        run("join alice 100", "join bob 100", "give alice BREAD 20 name=Pain_Doré", "give alice BREAD 64",
                "give bob APPLE 1", "alice /hdv", "click alice 44", "click alice inv 0");
        // The amount starts at one, and four clicks on 14 raise it to five, which leaves 15 named
        // breads in slot 0.
        for (int i = 0; i < 4; i++) run("click alice 14");
        server.mark();
        run("click alice 17", "click alice 44");
        expect("[alice] " + lang("msg-auction-listed"));
        // With 37 listings of hers shown newest first, the named bread is the oldest and sits
        // alone on page 2.
        for (int i = 0; i < 36; i++) sell("alice", 1);
        sell("bob", 0);

        run("alice /hdv");
        server.mark();
        run("click alice 8");
        expect("[alice] opens \"" + lang("my-auction") + "\"");
        expect("[alice]   slot 53: ARROW");
        assertFalse(server.waitFor("APPLE", 0), "bob's listing is not hers");
        server.mark();
        run("click alice 53");
        expect("[alice]   slot 9: " + PAIN + " lore=[\"" + lang("price") + " : 0.0\", \"" + lang("seller") + " : alice\"]");
        expect("[alice]   slot 45: ARROW");

        for (String back : new String[] {"14", "0"}) {   // deny, back
            server.mark();
            run("click alice 9");
            expect("[alice] opens \"" + lang("confirm-remove") + "\"");
            expect("[alice]   slot 4: " + PAIN);
            server.mark();
            run("click alice " + back);
            expect(lang("my-auction") + " | " + lang("page") + " 1");
            server.mark();
            run("click alice 53");
            expect("[alice]   slot 45: ARROW");
        }
        server.mark();
        run("click alice 9", "click alice 12");
        expect("[alice] " + lang("msg-auction-restored"));
        shows("alice", "[alice]   slot 0: BREAD x20 name=\"Pain Doré\"");
        // The 36 breads and bob's apple remain, so only the named bread's row was removed.
        assertEquals(List.of(List.of(37)), query("SELECT COUNT(*) FROM market_items"));
    }

    @Test
    void refusesAFullInventoryAndAListingBoughtMeanwhile() {
        startReady();
        run("join alice 100", "join bob 100", "give alice BREAD 2");
        sell("alice", 0);
        run("alice /hdv", "click alice 8");
        server.mark();
        run("bob /hdv", "click bob 15");
        expect("[alice] opens \"" + lang("my-auction") + "\"");
        expect("[bob] opens \"" + lang("category") + " : " + lang("category-name-foods") + "\"");
        // 2304 dirt is 36 stacks of 64, which leaves no room for the bread to come back.
        run("click alice 9", "give alice DIRT 2304");
        server.mark();
        run("click alice 12");
        expect("[alice] " + lang("msg-inventory-full"));

        run("click bob 9", "click bob 12");
        expect("[alice] " + lang("msg-auction-sold-prefix"));
        server.mark();
        // Her confirmation stayed open while bob bought the listing, so confirming it now finds
        // nothing to take back.
        run("click alice 12");
        expect("[alice] " + lang("msg-auction-not-available"));
    }
}
