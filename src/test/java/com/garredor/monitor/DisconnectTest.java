/*
 * Checks that turning the switch to its offline position stops polling and resets the window, and
 * that signing in again resumes it. MonitorFixture drives each step: startOnline signs in,
 * postEvent changes the server's newest event, and await repeats a check on the Swing thread.
 */
package com.garredor.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;

import org.junit.Rule;
import org.junit.Test;

public class DisconnectTest {

    @Rule
    public final MonitorFixture fixture = new MonitorFixture();

    @Test
    public void switchBackStopsPollingAndSigningInAgainResumes() throws Exception {
        fixture.startOnline("true");
        fixture.postEvent("Иванов Иван", "08:00", "ivanov.png");
        MonitorFixture.await("the event shows", () -> fixture.shownColor() == 0xFF0000);

        // The asserts after this call run without await, so they hold only if the monitor resets
        // its labels inside the switch handler that disconnect runs through invokeAndWait.
        fixture.disconnect();
        assertEquals("OFFLINE", fixture.status.getText());
        assertEquals(Color.RED, fixture.status.getForeground());
        for (String caption : MonitorFixture.CAPTIONS) {
            assertTrue(caption, MonitorFixture.showing(caption));
        }
        assertEquals(MonitorFixture.PLACEHOLDER, fixture.shownColor());

        fixture.postEvent("Петров Пётр", "08:05", "petrov.png");
        // No condition can prove that nothing happens, so the test waits half a second, five times
        // the 100 ms refresh that writeSettings sets, and then checks that the labels did not
        // change.
        Thread.sleep(500);
        assertEquals("Сотрудник", fixture.employee.getText());
        assertEquals("OFFLINE", fixture.status.getText());

        // The newest event on the server is the one posted while offline, so it must appear once
        // the monitor is online again.
        fixture.signIn(MonitorFixture.LOGIN, MonitorFixture.PASSWORD);
        MonitorFixture.await("the newest event shows", () -> "Петров Пётр".equals(fixture.employee.getText()));
        MonitorFixture.await("the status is ONLINE", () -> "ONLINE".equals(fixture.status.getText()));
        MonitorFixture.await("its photo shows", () -> fixture.shownColor() == 0x0000FF);
    }
}
