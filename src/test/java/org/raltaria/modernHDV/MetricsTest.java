package org.raltaria.modernHDV;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * bStats' Metrics, when created, writes its serverUuid into plugins/bStats/config.yml, which the
 * stand-in wrote with "enabled: false" so nothing is sent. The plug-in keeps no reference to it, so
 * its charts cannot be seen from here.
 */
class MetricsTest extends PluginTestBase {

    @Test
    void metricsIsCreatedOnlyWithBstatsTrueAndStaysOff() throws Exception {
        Path bStats = folder.resolve("plugins/bStats/config.yml");
        start();
        String written = Files.readString(bStats);
        assertTrue(written.contains("serverUuid: ") && written.contains("enabled: false"), written);
        server.stop();

        Files.delete(bStats);
        writeDataFile("config.yml", "bstats: false\n");
        start();
        assertEquals("enabled: false\n", Files.readString(bStats));
    }
}
