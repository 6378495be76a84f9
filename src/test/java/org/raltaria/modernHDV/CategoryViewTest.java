/*
 * Fills the foods category with 37 listings and checks how it pages: the newest listing comes
 * first, each page has 36 listing slots starting at slot 9, the next arrow is at 53, and the
 * previous arrow at 45 appears only after page 1. The sword is absent from foods and is found
 * under weapons.
 */
package org.raltaria.modernHDV;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class CategoryViewTest extends PluginTestBase {

    @Test
    void showsItsListingsNewestFirstThirtySixAPage() {
        startReady();
        run("join alice 100", "join bob 100", "give alice DIAMOND_SWORD", "give alice BREAD 64", "give alice APPLE 1");
        sell("alice", 0);
        // The apple is listed last and so comes first. Page 1 holds the apple and the 35 newest
        // breads, and page 2 holds the oldest bread alone.
        for (int i = 0; i < 36; i++) sell("alice", 1);
        sell("alice", 2);
        String lore = " lore=[\"" + lang("price") + " : 0.0\", \"" + lang("seller") + " : alice\"]";

        run("bob /hdv");
        server.mark();
        run("click bob 15");
        expect("[bob] opens \"" + lang("category") + " : " + lang("category-name-foods") + "\"");
        expect("[bob]   slot 9: APPLE x1" + lore);
        expect("[bob]   slot 53: ARROW");
        assertFalse(server.waitFor("DIAMOND_SWORD", 0), "the sword is not food");
        assertFalse(server.waitFor("slot 45:", 0), "no previous arrow on page 1");

        server.mark();
        run("click bob 53");
        expect("[bob]   slot 45: ARROW");
        run("money bob"); // runs once the page is printed
        assertFalse(server.waitFor("slot 10:", 0) || server.waitFor("slot 53:", 0), "page 2 holds one bread");
        expect("[bob]   slot 9: BREAD x1" + lore);
        server.mark();
        run("click bob 45");
        expect("[bob]   slot 9: APPLE x1");

        server.mark();
        // Slot 0 returns home and slot 11 opens weapons. The sword was listed with no price
        // clicks, so it shows price 0.0, and clicking it puts it in slot 4 of the purchase
        // confirmation.
        run("click bob 0", "click bob 11");
        expect("[bob] opens \"" + lang("hdv") + "\"");
        expect("[bob]   slot 9: DIAMOND_SWORD x1" + lore);
        server.mark();
        run("click bob 9");
        expect("[bob] opens \"" + lang("confirm-purchase") + "\"");
        expect("[bob]   slot 4: DIAMOND_SWORD x1" + lore);
    }
}
