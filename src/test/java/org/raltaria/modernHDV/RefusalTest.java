/*
 * Starts the plug-in once for each cause of refusal: Vault removed, the economy provider removed,
 * storage type mysql, an unknown storage type, multiserver enabled, or a second plug-in installed.
 * Each time it checks that the cause is logged as SEVERE, that the plug-in disables itself, and
 * that /hdv is answered as an unknown command.
 */
package org.raltaria.modernHDV;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;

import org.junit.jupiter.api.Test;

/** Each start the plug-in refuses: logged, disabled, and /hdv no longer answers. */
class RefusalTest extends PluginTestBase {

    /**
     * Each call stops the server at the end, so the next call can write a new config.yml and start
     * again in the same folder.
     */
    private void refused(String message, String config, String... options) throws IOException {
        writeDataFile("config.yml", config);
        start(options);
        expect("[SEVERE] [ModernHDV] " + message);
        expect(lang("disabled"));
        assertFalse(plugin.isEnabled());
        run("join alice", "alice /hdv");
        expect("[alice] Unknown command.");
        server.stop();
    }

    @Test
    void eachRefusalIsLoggedAndLeavesThePluginDisabled() throws IOException {
        refused(lang("log-vault-missing"), "", "--no-vault");
        refused(lang("log-vault-provider-missing"), "", "--no-economy");
        refused(lang("log-edition-no-mysql"), "storage:\n  type: mysql\n");
        refused(lang("storage-type-error"), "storage:\n  type: nonsense\n");
        refused(lang("log-edition-no-multiserver"), "multiserver:\n  enabled: true\n");
        refused(lang("log-conflict-premium-installed"), "", "--with-plugin", "ModernHDV-Premium");
    }
}
