/*
 * Checks that stopping disables the plug-in and closes its data source, and that a fresh start
 * reads bob's listing back from the database.
 */
package org.raltaria.modernHDV;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.SQLException;

import org.junit.jupiter.api.Test;

class StopTest extends PluginTestBase {

    @Test
    void stopDisablesThePluginAndARestartFindsTheListings() {
        startReady();
        run("join bob 5", "give bob DIRT 3", "bob /hdv", "click bob 44", "click bob inv 0", "click bob 17", "click bob 44");
        expect("[bob] " + lang("msg-auction-listed"));
        ModernHDV stopped = plugin;
        run("stop");
        expect("[ModernHDV] " + lang("disabled"));
        // getConnection throwing SQLException shows the old data source was closed by the stop.
        assertThrows(SQLException.class, () -> stopped.dataSource.getConnection().close());

        startReady();
        run("join alice 50", "alice /hdv", "click alice 20");
        expect("[alice]   slot 9: DIRT x1");
    }
}
