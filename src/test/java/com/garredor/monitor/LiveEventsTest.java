package com.garredor.monitor;

import static org.junit.Assert.assertEquals;

import java.awt.Color;

import org.junit.After;
import org.junit.Test;

public class LiveEventsTest {

    private final MonitorFixture fixture;

    public LiveEventsTest() throws Exception {
        fixture = new MonitorFixture();
    }

    @After
    public void stopServer() throws InterruptedException {
        fixture.stopServer();
    }

    @Test
    public void eachNewEventIsShownInTurn() throws Exception {
        fixture.writeSettings("true");
        fixture.startServer();
        fixture.photo("ivanov.png", Color.RED);
        fixture.photo("petrov.png", Color.BLUE);
        fixture.start();
        fixture.signIn(MonitorFixture.LOGIN, MonitorFixture.PASSWORD);

        fixture.postEvent("Иванов Иван", "2026-12-17 08:00:00", "ivanov.png");
        MonitorFixture.await("the first event shows", () -> "Иванов Иван".equals(fixture.employee.getText()));
        MonitorFixture.await("the first photo shows", () -> fixture.shownColor() == 0xFF0000);
        assertEquals("2026-12-17 08:00:00", fixture.time.getText());
        assertEquals("ONLINE", fixture.status.getText());

        fixture.postEvent("Петров Пётр", "2026-12-17 08:05:00", "petrov.png");
        MonitorFixture.await("the second event shows", () -> "Петров Пётр".equals(fixture.employee.getText()));
        MonitorFixture.await("the second photo shows", () -> fixture.shownColor() == 0x0000FF);
        assertEquals("2026-12-17 08:05:00", fixture.time.getText());
        assertEquals(true, MonitorFixture.showing("card Петров Пётр"));
    }
}
