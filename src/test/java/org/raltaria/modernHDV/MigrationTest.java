/*
 * Starts the plug-in on user files written beforehand in an old or hand-edited shape. It then
 * checks both what the menus show and what the plug-in saved back to disk, which it reads through
 * saved.
 */
package org.raltaria.modernHDV;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** The user's files as an older version or a hand edit left them. */
class MigrationTest extends PluginTestBase {

    /**
     * Parses the file as the plug-in left it in its data folder, so the assertions see what was
     * written to disk rather than what the plug-in holds in memory.
     */
    private YamlConfiguration saved(String name) {
        return YamlConfiguration.loadConfiguration(new File(dataFolder(), name));
    }

    @Test
    void anUnknownLanguageFallsBackToTheUsersFrenchFileWhoseRemovedKeysComeBack() throws Exception {
        String bundled = new String(getClass().getClassLoader().getResourceAsStream("lang/fr_FR.yml").readAllBytes(),
                StandardCharsets.UTF_8);
        // The (?m) flag makes ^ and $ match at each line, so only the hdv entry is replaced, and
        // the your-money line is dropped together with its newline.
        writeDataFile("lang/fr_FR.yml", bundled.replaceFirst("(?m)^hdv:.*$", "hdv: \"Marché\"")
                .replaceFirst("(?m)^your-money:.*\n", ""));
        // An unknown language code: the checks below expect the user's fr_FR.yml to be used, with
        // its edited title, and no xx_XX.yml to be created.
        writeDataFile("config.yml", "language: xx_XX\n");
        startReady();
        run("join alice 100", "alice /hdv");
        expect("[alice] opens \"Marché\" (45 slots)");
        expect("[alice]   slot 36: GOLD_INGOT x1 name=\"" + lang("your-money") + " : 100.0\"");
        assertEquals(lang("your-money"), saved("lang/fr_FR.yml").getString("your-money"));
        assertEquals("Marché", saved("lang/fr_FR.yml").getString("hdv"));
        assertFalse(new File(dataFolder(), "lang/xx_XX.yml").exists());
    }

    @Test
    void legacyItemsGuiKeysAreRenamedAndConfigKeysAddedAndRemoved() throws Exception {
        // The confirm section's name is misspelled and it has no close entry.
        writeDataFile("items-gui.yml", "home:\n  potion:\n    material: SPLASH_POTION\n    cmd: 0\n"
                + "confirmpusrchase:\n  confirm:\n    material: LIME_WOOL\n    cmd: 0\n");
        writeDataFile("config.yml", "language: fr_FR\nstorage:\n  auto-transfer-on-storage-change: true\n"
                + "  auto-transfer-test: false\n");
        startReady();
        run("join alice 100", "alice /hdv");
        expect("[alice]   slot 29: SPLASH_POTION x1");
        expect("[alice]   slot 0: PAPER x1");

        YamlConfiguration gui = saved("items-gui.yml");
        assertEquals("LIME_WOOL", gui.getString("confirmpurchase.confirm.material"));
        assertEquals("PAPER", gui.getString("confirmpurchase.close.material"));
        assertFalse(gui.contains("confirmpusrchase"));
        assertFalse(gui.contains("home.potion"));
        // The missing update-checker key is added, and the whole storage section is removed,
        // including its auto-transfer-test key.
        YamlConfiguration config = saved("config.yml");
        assertTrue(config.getBoolean("update-checker.enabled"));
        assertFalse(config.contains("storage"), "storage left in config.yml");
    }
}
