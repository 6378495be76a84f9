/*
 * Checks the update checker while the update host cannot be reached. A failed check is logged
 * once, and versions compare part by part as numbers. An op who joins after a newer-version result
 * is stored gets two notice lines, while a plain player gets none. With the checker disabled in
 * config.yml, no result is stored and no failure is logged.
 */
package org.raltaria.modernHDV;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.raltaria.modernHDV.Utils.UpdateChecker.UpdateCheckResult;
import org.raltaria.modernHDV.Utils.UpdateChecker.UpdateChecker;

/** Offline here: the stand-in sends the update check to a closed local port, so it fails. */
class UpdateCheckTest extends PluginTestBase {

    @Test
    void aFailedCheckIsWarnedOnceAndVersionsCompareAsDottedNumbers() {
        startReady();
        expect(lang("log-update-check-failed"));
        UpdateChecker checker = new UpdateChecker(plugin);
        checker.runUpdateCheckCycle();
        run("wait 2");
        // A second checker's cycle adds no second warning line.
        assertEquals(1, server.lines().stream().filter(l -> l.contains(lang("log-update-check-failed"))).count());

        // Parts compare as numbers: 10 is above 2, so 1.10 is newer even though "1.10" sorts
        // before "1.2" as text.
        assertTrue(checker.updateAvailable("1.2", "1.10"));
        assertFalse(checker.updateAvailable("1.10", "1.2"));
        // A trailing .0 makes no difference in either direction.
        assertFalse(checker.updateAvailable("1.2", "1.2.0"));
        assertFalse(checker.updateAvailable("1.2.0", "1.2"));
        // A part that is not a number, such as 1-beta, is rejected.
        assertThrows(IllegalArgumentException.class, () -> checker.updateAvailable("1.0", "1.1-beta"));
    }

    @Test
    void anOpWhoJoinsIsToldOfANewerVersionAndAPlainPlayerIsNot() {
        startReady();
        expect(lang("log-update-check-failed"));
        // what a successful check of the update host would have stored
        plugin.setUpdateCheckResult(new UpdateCheckResult(true, "1.0.0", "1.1.0", true, null));
        run("op alice", "join alice", "join bob");
        expect("[alice] [ModernHDV-Free] " + lang("update-checker-update-available")
                .replace("{current}", "1.0.0").replace("{latest}", "1.1.0"));
        expect("[alice] [ModernHDV-Free] " + lang("update-checker-download-free") + " https://");
        assertTrue(server.lines().stream().noneMatch(l -> l.startsWith("[bob]")));
    }

    @Test
    void noCheckRunsWhenTheCheckerIsDisabled() throws Exception {
        writeDataFile("config.yml", "update-checker:\n  enabled: false\n");
        startReady();
        // Gives a check time to run, if one were started.
        run("wait 40");
        assertNull(plugin.getUpdateCheckResult());
        assertFalse(server.output().contains(lang("log-update-check-failed")));
    }
}
