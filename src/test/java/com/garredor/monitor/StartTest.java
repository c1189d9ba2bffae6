package com.garredor.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;
import java.util.Properties;

import org.junit.Test;

/**
 * Checks how main creates and repairs settings.properties under a fresh home. A first start writes
 * default settings and an images folder, then opens offline with every caption and the
 * placeholder. Bad values are replaced by their defaults, and valid ones are kept as written.
 */
public class StartTest {

    private static final String DEFAULT_URL = "https://app.guardsaas.com";

    @Test
    public void firstStartWritesDefaultsAndOpensOffline() throws Exception {
        // No settings file and no server process: start must succeed without either, and the rule
        // is not needed.
        MonitorFixture fixture = new MonitorFixture();
        fixture.start();

        assertTrue(new File(fixture.folder, "images").isDirectory());
        Properties settings = fixture.readProperties("settings.properties");
        assertEquals("10", settings.getProperty("refresh_time_ms"));
        assertEquals("true", settings.getProperty("caching_image"));
        assertEquals(DEFAULT_URL, settings.getProperty("server_url"));

        assertEquals("GuardSaaSMonitor", fixture.window.getTitle());
        assertNotNull(fixture.switchStatus);
        assertEquals(Color.RED, fixture.status.getForeground());
        for (String caption : MonitorFixture.CAPTIONS) {
            assertTrue(caption, MonitorFixture.showing(caption));
        }
        assertEquals(MonitorFixture.PLACEHOLDER, fixture.shownColor());
    }

    @Test
    public void badSettingsAreCorrectedAndGoodOnesKept() throws Exception {
        // Three fixtures run in one JVM, each with its own home, and start picks each new window
        // by skipping the frames that already existed.
        MonitorFixture bad = new MonitorFixture();
        // A refresh of 0, a caching value that is neither true nor false, and an empty URL each
        // fall back to the default.
        bad.writeSettings("0", "maybe", "");
        bad.start();
        Properties corrected = bad.readProperties("settings.properties");
        assertEquals("10", corrected.getProperty("refresh_time_ms"));
        assertEquals("true", corrected.getProperty("caching_image"));
        assertEquals(DEFAULT_URL, corrected.getProperty("server_url"));

        MonitorFixture notNumber = new MonitorFixture();
        // Only the refresh is bad here. The URL at port 1 is expected to be kept, so a URL that
        // nothing may answer is not replaced.
        notNumber.writeSettings("often", "true", "http://localhost:1");
        notNumber.start();
        assertEquals("10", notNumber.readProperties("settings.properties").getProperty("refresh_time_ms"));

        MonitorFixture good = new MonitorFixture();
        // Non-default but valid values show that good settings are left as written rather than
        // reset to the defaults.
        good.writeSettings("500", "false", "http://localhost:1");
        good.start();
        Properties kept = good.readProperties("settings.properties");
        assertEquals("500", kept.getProperty("refresh_time_ms"));
        assertEquals("false", kept.getProperty("caching_image"));
        assertEquals("http://localhost:1", kept.getProperty("server_url"));
    }
}
