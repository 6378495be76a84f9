/*
 * Checks that chat which answers no prompt passes through unchanged, even a price-like line. It
 * also checks that a prompt still open when its player quits, whether alice's on the sell screen
 * or bob's search, no longer catches their chat after they rejoin.
 */
package org.raltaria.modernHDV;

import org.junit.jupiter.api.Test;

class ChatPromptTest extends PluginTestBase {

    @Test
    void chatThatAnswersNoPromptPassesAndAQuitForgetsThePrompt() {
        startReady();
        run("join alice 100", "join bob 100", "give alice BREAD 1",
                "alice /hdv", "click alice 44", "click alice inv 0", "click alice 17", "click alice 26");
        server.mark();
        run("chat bob 12,5 for your bread?");
        expect("<bob> 12,5 for your bread?");

        run("quit alice", "join alice", "bob /hdv", "click bob 37", "quit bob", "join bob");
        server.mark();
        run("chat alice 7", "chat bob bread");
        expect("<alice> 7");
        expect("<bob> bread");
    }
}
