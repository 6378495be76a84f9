/*
 * Checks a first start and a restart. The first start writes config.yml, both items files and nine
 * language files, and creates the SQLite database with five tables; the home menu then shows the
 * joined player's balance. After config.yml is switched to de_DE and the server restarted, German
 * texts are used, the edit survives, and items-gui.yml still matches the bundled resource.
 */
package org.raltaria.modernHDV;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class StartTest extends PluginTestBase {

    @Test
    void startsReadyAndOpensTheHomeMenuWithTheBalance() {
        startReady();
        run("join alice 100", "alice /hdv");
        expect("[alice] opens \"" + lang("hdv") + "\" (45 slots)");
        expect("[alice]   slot 36: GOLD_INGOT x1 name=\"" + lang("your-money") + " : 100.0\"");
    }

    @Test
    void firstStartWritesItsFilesAndASecondStartKeepsAnEditedLanguage() throws Exception {
        startReady();
        for (String name : List.of("config.yml", "items-categories.yml", "items-gui.yml", "modernhdv.db")) {
            assertTrue(new File(dataFolder(), name).isFile(), name);
        }
        assertEquals(9, new File(dataFolder(), "lang").list().length);
        // NOT LIKE 'sqlite%' leaves out SQLite's own tables, and ORDER BY name fixes the
        // alphabetical order compared here.
        assertEquals(List.of(List.of("market_items"), List.of("pending_deliveries"), List.of("pending_listings"),
                List.of("pending_payouts"), List.of("purchase_journal")),
                query("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite%' ORDER BY name"));
        server.stop();

        Path config = dataFolder().toPath().resolve("config.yml");
        Path gui = dataFolder().toPath().resolve("items-gui.yml");
        // The replace only changes the file if the written default reads language: fr_FR;
        // otherwise the German checks below fail.
        Files.writeString(config, Files.readString(config).replace("language: fr_FR", "language: de_DE"));
        start();
        expect(bundledLang("de_DE").getString("log-startup-ready"));
        run("join alice 100", "alice /hdv");
        expect("[alice] opens \"" + bundledLang("de_DE").getString("hdv") + "\" (45 slots)");
        assertTrue(Files.readString(config).contains("language: de_DE"));
        // A start must not overwrite an existing items-gui.yml with anything but the bundled
        // bytes.
        assertEquals(new String(getClass().getClassLoader().getResourceAsStream("items-gui.yml").readAllBytes(),
                StandardCharsets.UTF_8), Files.readString(gui), "items-gui.yml rewritten by a start");
    }
}
