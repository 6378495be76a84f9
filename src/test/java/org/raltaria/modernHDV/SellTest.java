/*
 * Drives alice through the /hdv sell flow with simulated clicks and chat: picking a stack, setting
 * its quantity, setting a price by buttons or typed text, and finishing. Results are read from the
 * menus she is shown, her chat lines and the market_items and pending_listings tables. The cases
 * cover quantity bounds, price steps clamped at zero, refused price text, the prompt's own timeout
 * and a finish that fails once the chosen breads are gone.
 */
package org.raltaria.modernHDV;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.sql.SQLException;
import java.util.List;

import org.junit.jupiter.api.Test;

class SellTest extends PluginTestBase {

    /** alice opens the price screen for one bread. */
    private void priceScreenForOneBread() {
        startReady();
        // Home slot 44 opens the sell menu, inventory slot 0 picks the bread and slot 17 moves on
        // to the price screen.
        run("join alice 100", "give alice BREAD 1", "alice /hdv", "click alice 44", "click alice inv 0", "click alice 17");
    }

    private void price(String shown) {
        shows("alice", "[alice]   slot 4: BREAD x1 lore=[\"" + lang("price") + " : " + shown + "\", \""
                + lang("seller") + " : alice\"]");
    }

    @Test
    void listsTheChosenStacksAtTheTypedPrice() throws SQLException {
        startReady();
        run("join alice 100", "join bob 100", "give alice BREAD 20", "give alice DIAMOND_SWORD",
                "alice /hdv", "click alice 44", "click alice inv 0", "click alice 4");
        shows("alice", "[alice]   slot 13: BREAD x20");
        server.mark();
        run("click alice 17", "click alice 15", "click alice 26");
        expect("[alice] " + lang("msg-price-input-time"));
        server.mark();
        // A comma counts as the decimal point, so 12,5 is shown and stored as 12.5.
        run("chat alice 12,5");
        expect("[alice]   slot 4: BREAD x20 lore=[\"" + lang("price") + " : 12.5\", \"" + lang("seller") + " : alice\"]");
        server.mark();
        run("click alice 44");
        expect("[alice] " + lang("msg-auction-listed"));
        assertEquals(List.of(List.of(12.5, "food", "BREAD")), query("SELECT price, category, material FROM market_items"));
        assertEquals(List.of(List.of("LISTED")), query("SELECT state FROM pending_listings"));
        // The sword is still in slot 1 and no BREAD line remains, so the whole twenty-bread stack
        // was taken.
        shows("alice", "[alice]   slot 1: DIAMOND_SWORD x1");
        assertFalse(server.waitFor("BREAD", 0));
    }

    @Test
    void quantityStaysFromOneToWhatSheOwnsUpToAStack() {
        startReady();
        run("join alice 100", "give alice BREAD 20", "alice /hdv", "click alice 44");
        server.mark();
        run("click alice 14");
        expect("[alice] " + lang("msg-select-item-first"));
        run("click alice inv 0");
        shows("alice", "[alice]   slot 13: BREAD x1");
        run("click alice 12");
        expect("[alice] " + lang("msg-cannot-decrease-more"));
        // Nineteen increments from 1 reach 20, all she owns, and the next one is refused.
        for (int i = 0; i < 19; i++) run("click alice 14");
        shows("alice", "[alice]   slot 13: BREAD x20");
        run("click alice 14");
        expect("[alice] " + lang("msg-cannot-increase-more"));
        run("click alice 12", "give alice BREAD 50");
        shows("alice", "[alice]   slot 13: BREAD x19");
        // Slot 4 sets the largest quantity allowed: she now owns 70 breads, so it stops at 64, the
        // bread stack size.
        run("click alice 4");
        shows("alice", "[alice]   slot 13: BREAD x64");
    }

    @Test
    void priceButtonsStepRoundToOneDecimalAndStopAtZero() {
        priceScreenForOneBread();
        // Between them these four buttons add 1000, 100, 10 and 1, giving 1111.0; slots 9 to 11
        // then take 1110 back, leaving 1.0.
        run("click alice 14", "click alice 15", "click alice 16", "click alice 17");
        price("1111.0");
        run("click alice 9", "click alice 10", "click alice 11");
        price("1.0");
        // Slot 12 takes 1 away, and the price stops at 0.0 instead of going negative.
        run("click alice 12", "click alice 12");
        price("0.0");
        run("click alice 23", "click alice 23", "click alice 23");
        // Tenth steps show the price with a comma, whole steps with a dot.
        price("0,3");
        run("click alice 21");
        price("0,2");
        run("click alice 21", "click alice 21", "click alice 21");
        price("0,0");
        run("click alice 16", "click alice 18");
        price("0.0");
        server.mark();
        run("click alice 0");
        expect("[alice] opens \"" + lang("select-item") + "\"");
    }

    @Test
    void customPriceRefusesTextAndTimesOutAfterItsOwnTenSeconds() {
        priceScreenForOneBread();
        server.mark();
        run("click alice 26", "chat alice abc");
        expect("[alice] " + lang("msg-price-digits-only"));
        expect("[alice] opens \"" + lang("select-price") + "\"");
        server.mark();
        run("click alice 26", "chat alice 5");
        expect("[alice] opens \"" + lang("select-price") + "\"");
        // The prompt answered with 5 must not reopen the menu when its time would have run out.
        // The only reopening allowed comes from the second prompt's own timer, started by this
        // later click.
        run("wait 100", "click alice 26");
        server.mark();
        run("wait 120");
        assertFalse(server.waitFor("[alice] opens", 0), "reopened by an answered prompt's timer");
        expect("[alice] opens \"" + lang("select-price") + "\"");
    }

    @Test
    void finishFailsAndTakesNothingWhenTheStacksAreGone() throws Exception {
        startReady();
        run("join alice 100", "give alice BREAD 3", "alice /hdv", "click alice 44", "click alice inv 0",
                "click alice 4", "click alice 17", "click alice 26", "click alice inv 0", "give alice BREAD 2");
        server.mark();
        run("chat alice 5");
        expect("[alice] opens \"" + lang("select-price") + "\"");
        run("click alice 44");
        expect("[alice] " + lang("msg-sell-error"));
        // Nothing is taken: the two new breads stay, the pending listing ends FAILED and
        // market_items stays empty.
        shows("alice", "[alice]   slot 0: BREAD x2");
        expectRows("SELECT state FROM pending_listings", "FAILED");
        assertEquals(List.of(List.of(0)), query("SELECT COUNT(*) FROM market_items"));
    }
}
