package org.raltaria.modernHDV;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInServer;

/**
 * Runs the plug-in the way a server does: the stand-in server of stubs/ in a temporary folder,
 * with the plug-in enabled from the build's classes. Texts are checked against the bundled
 * fr_FR.yml, the default language.
 */
abstract class PluginTestBase {

    @TempDir
    Path folder;

    StandInServer server;

    /** The plug-in as the server enabled it (ModernHDVFree). */
    ModernHDV plugin;

    private static final YamlConfiguration FR = bundledLang("fr_FR");

    static String lang(String key) {
        return FR.getString(key);
    }

    /** The bundled lang/CODE.yml. */
    static YamlConfiguration bundledLang(String code) {
        return YamlConfiguration.loadConfiguration(new InputStreamReader(
                PluginTestBase.class.getClassLoader().getResourceAsStream("lang/" + code + ".yml"), StandardCharsets.UTF_8));
    }

    File dataFolder() {
        return folder.resolve("plugins/ModernHDV").toFile();
    }

    /** Starts the server and enables the plug-in, without waiting for it. */
    void start(String... options) {
        server = StandInServer.start(folder.toFile(), options);
        plugin = (ModernHDV) server.enablePluginFromClasspath();
    }

    /** Starts the server and waits until the plug-in says it is ready. */
    void startReady(String... options) {
        start(options);
        expect(lang("log-startup-ready"));
    }

    @AfterEach
    void stopServer() {
        if (server != null) server.stop();
    }

    /** Console lines, as typed. */
    void run(String... lines) {
        for (String line : lines) server.console(line);
    }

    /** Waits for a printed line containing the text, since the last server.mark(). */
    void expect(String text) {
        assertTrue(server.waitFor(text, 20_000), "never printed: " + text);
    }

    /** Prints what the player has open and owns (show), and waits for the text among it. */
    void shows(String player, String text) {
        server.mark();
        run("show " + player);
        expect(text);
    }

    /**
     * The player lists one item of that slot of his inventory through /hdv's sell screens, at the
     * price the price buttons give (each slot clicked once, 15 is +10), and gets the "listed" message.
     */
    void sell(String player, int invSlot, int... priceSlots) {
        server.mark();
        run(player + " /hdv", "click " + player + " 44", "click " + player + " inv " + invSlot, "click " + player + " 17");
        for (int slot : priceSlots) run("click " + player + " " + slot);
        run("click " + player + " 44");
        expect("[" + player + "] " + lang("msg-auction-listed"));
    }

    /** Waits up to 20 s until the query gives these rows, each written as its values joined by "|". */
    void expectRows(String sql, String... rows) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        List<String> got;
        do {
            got = query(sql).stream()
                    .map(row -> row.stream().map(String::valueOf).collect(Collectors.joining("|")))
                    .collect(Collectors.toList());
            if (got.equals(List.of(rows))) return;
            Thread.sleep(100);
        } while (System.currentTimeMillis() < end);
        assertEquals(List.of(rows), got, sql);
    }

    /** Writes a file of the data folder, before the plug-in starts. */
    void writeDataFile(String name, String content) throws IOException {
        File file = new File(dataFolder(), name);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), content, StandardCharsets.UTF_8);
    }

    /** The rows of a query on modernhdv.db, each as its column values. */
    List<List<Object>> query(String sql) throws SQLException {
        List<List<Object>> rows = new ArrayList<>();
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + new File(dataFolder(), "modernhdv.db"));
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                List<Object> row = new ArrayList<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) row.add(rs.getObject(i));
                rows.add(row);
            }
        }
        return rows;
    }
}
