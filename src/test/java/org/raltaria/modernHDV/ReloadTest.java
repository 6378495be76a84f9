/*
 * Writes new config.yml, items-gui.yml and items-categories.yml into the data folder of a running
 * plug-in and runs the three reload calls through server.callSync. A player's /hdv session then
 * shows each file was re-read: the title comes from en_US, the home menu shows the new splash
 * potion, and a listed dirt block is stored under weapon.
 */
package org.raltaria.modernHDV;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class ReloadTest extends PluginTestBase {

    @Test
    void reloadCallsReReadTheLanguageTheMenusAndTheCategories() throws Exception {
        startReady();
        writeDataFile("config.yml", "language: en_US\n");
        writeDataFile("items-gui.yml", "home:\n  potion:\n    material: SPLASH_POTION\n    cmd: 0\n");
        writeDataFile("items-categories.yml", "categories:\n  weapon:\n    - DIRT\n");
        server.callSync(() -> {
            plugin.reloadLang();
            ModernHDV.reloadItemsGUI();
            ModernHDV.reloadItemsCategories();
            return null;
        });
        YamlConfiguration en = bundledLang("en_US");
        run("join alice 100", "give alice DIRT 1", "alice /hdv");
        expect("[alice] opens \"" + en.getString("hdv") + "\" (45 slots)");
        expect("[alice]   slot 29: SPLASH_POTION x1");
        expect("[alice]   slot 0: PAPER x1");
        run("click alice 44", "click alice inv 0", "click alice 17", "click alice 44");
        expect("[alice] " + en.getString("msg-auction-listed"));
        // Only the rewritten items-categories.yml puts DIRT in weapon, so this row proves the
        // categories were re-read.
        assertEquals(List.of(List.of("weapon")), query("SELECT category FROM market_items"));
    }
}
