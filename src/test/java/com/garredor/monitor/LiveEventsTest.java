/*
 * Checks that an online monitor shows each event the server reports, in turn, with its photo (told
 * apart by colour), its time, its card number and the ONLINE status.
 */
package com.garredor.monitor;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;

public class LiveEventsTest {

    @Rule
    public final MonitorFixture fixture = new MonitorFixture();

    @Test
    public void eachNewEventIsShownInTurn() throws Exception {
        fixture.startOnline("true");

        fixture.postEvent("Иванов Иван", "2026-12-17 08:00:00", "ivanov.png");
        MonitorFixture.await("the first event shows", () -> "Иванов Иван".equals(fixture.employee.getText()));
        MonitorFixture.await("the first photo shows", () -> fixture.shownColor() == 0xFF0000);
        assertEquals("2026-12-17 08:00:00", fixture.time.getText());
        MonitorFixture.await("the status is ONLINE", () -> "ONLINE".equals(fixture.status.getText()));

        fixture.postEvent("Петров Пётр", "2026-12-17 08:05:00", "petrov.png");
        MonitorFixture.await("the second event shows", () -> "Петров Пётр".equals(fixture.employee.getText()));
        MonitorFixture.await("the second photo shows", () -> fixture.shownColor() == 0x0000FF);
        assertEquals("2026-12-17 08:05:00", fixture.time.getText());
        // postEvent builds the card number as "card " plus the employee name, so this label shows
        // only if the second event's card field was drawn.
        assertEquals(true, MonitorFixture.showing("card Петров Пётр"));

        // The same employee passing again later is a new event too.
        fixture.postEvent("Петров Пётр", "2026-12-17 08:10:00", "petrov.png");
        // Only the time differs from the previous post, so this wait passes only if the monitor
        // redraws an event that repeats the employee and the photo.
        MonitorFixture.await("the repeat passage shows", () -> "2026-12-17 08:10:00".equals(fixture.time.getText()));
    }
}
