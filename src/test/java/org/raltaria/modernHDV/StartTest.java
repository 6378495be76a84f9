package org.raltaria.modernHDV;

import org.junit.jupiter.api.Test;

class StartTest extends PluginTestBase {

    @Test
    void startsReadyAndOpensTheHomeMenuWithTheBalance() {
        startReady();
        run("join alice 100", "alice /hdv");
        expect("[alice] opens \"" + lang("hdv") + "\" (45 slots)");
        expect("[alice]   slot 36: GOLD_INGOT x1 name=\"" + lang("your-money") + " : 100.0\"");
    }
}
