package org.raltaria.modernHDV;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** Buying a listing from a category through the purchase confirmation. */
class PurchaseTest extends PluginTestBase {

    private static final String BOUGHT_30 = lang("msg-auction-bought-prefix") + "30.0" + lang("msg-auction-bought-suffix");

    /** alice (100) lists a diamond sword at 30; bob joins with 100. */
    private void startWithAliceSelling() {
        startReady();
        run("join alice 100", "join bob 100", "give alice DIAMOND_SWORD 1");
        sell("alice", 0, 15, 15, 15);
    }

    /** The player opens the weapons category, then its first listing. */
    private void openListing(String player) {
        server.mark();
        run(player + " /hdv", "click " + player + " 11");
        expect("[" + player + "] opens \"" + lang("category") + " : " + lang("category-name-weapon") + "\"");
        run("click " + player + " 9");
        expect("[" + player + "] opens \"" + lang("confirm-purchase") + "\"");
    }

    /** The player clicks a slot of the confirmation and gets that message. */
    private void click(String player, int slot, String seen) {
        server.mark();
        run("click " + player + " " + slot);
        expect("[" + player + "] " + seen);
    }

    @Test
    void bobBuysAliceSwordFromTheWeaponsCategory() throws Exception {
        startWithAliceSelling();
        openListing("bob");
        click("bob", 12, BOUGHT_30);
        expect("[alice] " + lang("msg-auction-sold-prefix") + "30.0");
        expectRows("SELECT (SELECT COUNT(*) FROM market_items), (SELECT COUNT(*) FROM pending_payouts),"
                + " (SELECT COUNT(*) FROM pending_deliveries), (SELECT group_concat(state) FROM purchase_journal)", "0|0|0|DONE");
        run("money alice", "money bob");
        expect("[server] money alice: 130.0");
        expect("[server] money bob: 70.0");
        // The lore with price and seller and the hidden keys are gone: a plain sword.
        ItemStack got = server.callSync(() -> server.player("bob").getInventory().getItem(0));
        assertTrue(new ItemStack(Material.DIAMOND_SWORD).isSimilar(got), "bob got " + got);
    }

    @Test
    void refusalsMoveNoMoneyAndBackAndDenyReturnHome() throws Exception {
        startWithAliceSelling();
        run("join carol 100", "money bob 10");
        openListing("bob");
        click("bob", 12, lang("msg-not-enough-money"));
        run("money bob 100", "give bob DIRT 2304");
        click("bob", 12, lang("msg-inventory-full"));
        openListing("alice");
        click("alice", 12, lang("msg-cannot-buy-own-auction"));
        click("alice", 0, "opens \"" + lang("hdv") + "\"");
        openListing("alice");
        click("alice", 14, "opens \"" + lang("hdv") + "\"");
        // carol buys it while bob's confirmation is still open.
        openListing("carol");
        click("carol", 12, BOUGHT_30);
        click("bob", 12, lang("msg-auction-not-available"));
        server.mark();
        run("money alice", "money bob", "money carol");
        expect("[server] money alice: 130.0");
        expect("[server] money bob: 100.0");
        expect("[server] money carol: 70.0");
    }
}
