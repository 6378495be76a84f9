package org.raltaria.modernHDV;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** The search button, chat text, and the result pages. */
class SearchTest extends PluginTestBase {

    /**
     * alice lists a diamond sword at 30 and an iron sword named "Épée de feu" at 100; bob_smith a
     * stick named "diamond sword replica" at 20, a pickaxe with efficiency 5 at 50 and bread at 5.
     * carol searches.
     */
    private void startWithListings() {
        startReady();
        run("join alice 100", "join bob_smith 100", "join carol 100",
                "give alice DIAMOND_SWORD 1", "give alice IRON_SWORD 1 name=Épée_de_feu",
                "give bob_smith STICK 1 name=diamond_sword_replica", "give bob_smith DIAMOND_PICKAXE 1 ench=efficiency:5", "give bob_smith BREAD 1");
        sell("alice", 0, 15, 15, 15);
        sell("alice", 1, 16);
        sell("bob_smith", 0, 15, 15);
        sell("bob_smith", 1, 15, 15, 15, 15, 15);
        sell("bob_smith", 2, 14, 14, 14, 14, 14);
    }

    /** carol clicks search on the home menu and says the text; gives the slots of the result page. */
    private List<String> search(String text) {
        server.mark();
        run("carol /hdv", "click carol 37");
        expect("[carol] " + lang("msg-search-item-time"));
        run("chat carol " + text);
        expect("[carol] opens \"" + lang("research") + "\"");
        return page();
    }

    /** "SLOT MATERIAL" of each slot of carol's open menu (from "show carol") but the close button and icon. */
    private List<String> page() {
        run("show carol");
        List<String> lines = server.lines();
        int i = lines.size() - 1;
        while (!lines.get(i).startsWith("[carol] has open")) i--;
        List<String> slots = new ArrayList<>();
        Pattern slot = Pattern.compile("\\[carol\\]   slot (\\d+): (\\w+) ");
        while (++i < lines.size() && !lines.get(i).startsWith("[carol] own inventory")) {
            Matcher m = slot.matcher(lines.get(i));
            if (m.lookingAt() && !m.group(1).equals("0") && !m.group(1).equals("4")) slots.add(m.group(1) + " " + m.group(2));
        }
        return slots;
    }

    @Test
    void carolSearchesAndBuysAResult() {
        startWithListings();
        // The exact material ranks first, before a cheaper display-name match.
        assertEquals(List.of("9 DIAMOND_SWORD", "10 STICK"), search("diamond sword"));
        expect("[carol]   slot 9: DIAMOND_SWORD x1 lore=[\"" + lang("price") + " : 30.0\", \"" + lang("seller") + " : alice\"]");
        server.mark();
        run("click carol 9");
        expect("[carol] opens \"" + lang("confirm-purchase") + "\"");
        run("click carol 12");
        expect("[carol] " + lang("msg-auction-bought-prefix") + "30.0");
    }

    @Test
    void textIsNormalizedFilteredAndClosingReturnsHome() {
        startWithListings();
        assertEquals(List.of("9 DIAMOND_SWORD", "10 STICK"), search("Diamond_Sword"));
        assertEquals(List.of("9 IRON_SWORD"), search("epee"));
        assertEquals(List.of("9 DIAMOND_PICKAXE"), search("efficiency"));
        assertEquals(List.of("9 DIAMOND_SWORD", "10 STICK"), search("sword max:50"));
        // No terms: cheapest first.
        assertEquals(List.of("9 STICK", "10 DIAMOND_SWORD", "11 DIAMOND_PICKAXE", "12 IRON_SWORD"), search("min:10"));
        assertEquals(List.of("9 DIAMOND_SWORD", "10 IRON_SWORD"), search("seller:alice"));
        assertEquals(List.of("9 DIAMOND_SWORD", "10 IRON_SWORD"), search("vendeur:Alice"));
        assertEquals(List.of("9 BREAD", "10 STICK", "11 DIAMOND_PICKAXE"), search("seller:Bob_Smith"));
        assertEquals(List.of(), search("zzzz"));
        server.mark();
        run("click carol 0");
        expect("[carol] opens \"" + lang("hdv") + "\"");
    }

    @Test
    void thirtySevenResultsPageWithNextAndPrevious() {
        startReady();
        run("join bob 100", "join carol 100", "give bob BREAD 37");
        for (int i = 0; i < 37; i++) sell("bob", 0, 14);
        List<String> first = new ArrayList<>();
        for (int i = 9; i < 45; i++) first.add(i + " BREAD");
        first.add("53 ARROW");
        assertEquals(first, search("bread"));
        server.mark();
        run("click carol 53");
        expect("[carol] opens \"" + lang("research") + "\"");
        assertEquals(List.of("9 BREAD", "45 ARROW"), page());
        server.mark();
        run("click carol 45");
        expect("[carol] opens \"" + lang("research") + "\"");
        assertEquals(first, page());
    }
}
