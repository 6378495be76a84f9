package org.raltaria.modernHDV;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class HomeMenuTest extends PluginTestBase {

    @Test
    void everyButtonOpensItsScreenAndNoClickTakesAnItem() {
        startReady();
        run("join alice 100", "give alice BREAD 5");
        String[][] buttons = {
                {"8", lang("my-auction")}, {"44", lang("select-item")},
                {"11", "category-name-weapon"}, {"13", "category-name-tools"}, {"15", "category-name-foods"},
                {"20", "category-name-blocks"}, {"22", "category-name-divers"}, {"24", "category-name-books"},
                {"29", "category-name-potions"}, {"31", "category-name-redstone"}, {"33", "category-name-transport"}};
        for (String[] button : buttons) {
            run("alice /hdv");
            server.mark();
            run("click alice " + button[0]);
            String title = button[1].startsWith("category-") ? lang("category") + " : " + lang(button[1]) : button[1];
            expect("[alice] opens \"" + title + "\"");
        }

        // The money display, an empty slot and her own inventory: nothing moves, the menu stays.
        run("alice /hdv", "click alice 36", "click alice 5", "click alice inv 0");
        shows("alice", "[alice] has open \"" + lang("hdv") + "\"");
        expect("[alice]   slot 0: BREAD x5");
        assertFalse(server.output().contains("picks up"));
        server.mark();
        run("click alice 0");
        expect("[alice] closes \"" + lang("hdv") + "\"");
        shows("alice", "[alice] has no inventory open");

        // Search: the menu closes for the chat prompt. An answered prompt's timer leaves the next
        // prompt, asked 5 s later, alone; that one reopens home after its own 20 s.
        run("alice /hdv");
        server.mark();
        run("click alice 37", "chat alice bread");
        expect("[alice] " + lang("msg-search-item-time"));
        expect("[alice] opens \"" + lang("research") + "\"");
        run("wait 100", "alice /hdv", "click alice 37");
        server.mark();
        run("wait 330");
        assertFalse(server.waitFor("[alice] opens", 0), "home reopened by the first prompt's timer");
        expect("[alice] opens \"" + lang("hdv") + "\"");
    }
}
