/*
 * Checks each way /hdv answers before reaching its menu: a loading message while the plug-in is
 * still starting, and refusals for the console, for a player without permission and for an unknown
 * argument.
 */
package org.raltaria.modernHDV;

import org.junit.jupiter.api.Test;

import standin.server.StandInServer;

class HdvCommandTest extends PluginTestBase {

    @Test
    void hdvAnswersLoadingConsoleNoPermissionAndArgumentsWithTheirMessages() {
        server = StandInServer.start(folder.toFile());
        run("join bob 5");
        // typed in the same tick as the enabling, before the tables are ready
        server.callSync(() -> {
            server.enablePluginFromClasspath();
            run("bob /hdv");
            return null;
        });
        expect("[bob] " + lang("cmd-hdv-startup-loading"));
        expect(lang("log-startup-ready"));
        // The unknown subcommand comes back lower-cased, Foo as foo, and the usage line follows
        // it.
        run("console /hdv", "perm bob modernhdv.hdv false", "bob /hdv", "bob /hdv Foo");
        expect("[console] " + lang("only-player-execute"));
        expect("[bob] " + lang("cmd-hdv-no-permission"));
        expect("[bob] " + lang("cmd-hdv-free-unknown-subcommand-prefix") + "foo");
        expect("[bob] " + lang("cmd-hdv-free-usage"));
    }
}
