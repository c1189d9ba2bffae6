package com.garredor.monitor;

import static org.junit.Assert.assertEquals;

import com.alee.laf.rootpane.WebDialog;

import java.awt.Color;
import java.awt.Robot;
import java.awt.event.KeyEvent;

import org.junit.Rule;
import org.junit.Test;

/**
 * Checks that a wrong password shows an authorization error and keeps the monitor offline, and
 * that the right account, submitted with Enter, brings it online with every field of the event
 * posted before start.
 */
public class SignInTest {

    @Rule
    public final MonitorFixture fixture = new MonitorFixture();

    @Test
    public void wrongPasswordIsRefusedAndRightAccountGoesOnline() throws Exception {
        fixture.writeSettings("true");
        fixture.startServer();
        fixture.photo("ivanov.png", Color.RED);
        // Posted before the monitor starts, so this event is already the newest when the sign-in
        // succeeds.
        fixture.postEvent("Иванов Иван", "2026-12-17 08:00:00", "ivanov.png");
        fixture.start();

        fixture.signIn(MonitorFixture.LOGIN, "wrong");
        // With no session, Connect's read of the newest event gets the server's HTML login page
        // instead of JSON, and that read fails.
        MonitorFixture.await("the login error shows", () -> MonitorFixture.showing("Authorization error"));
        MonitorFixture.await("the switch goes back", () -> fixture.switchStatus.isSelected());
        // Half a second, five refresh periods, passes without the event showing, so nothing is
        // expected to poll after the refused sign-in.
        Thread.sleep(500);
        assertEquals("Сотрудник", fixture.employee.getText());
        assertEquals("OFFLINE", fixture.status.getText());

        // Enter in the dialog acts as Войти.
        WebDialog dialog = fixture.openDialog();
        // Robot key presses go to the focused window, so the dialog must have focus before Enter
        // is pressed; this needs a real display.
        MonitorFixture.await("the dialog has the focus", () -> dialog.isFocused());
        fixture.fillAndPress(dialog, MonitorFixture.LOGIN, MonitorFixture.PASSWORD, null);
        Robot robot = new Robot();
        robot.keyPress(KeyEvent.VK_ENTER);
        robot.keyRelease(KeyEvent.VK_ENTER);

        MonitorFixture.await("the event shows", () -> "Иванов Иван".equals(fixture.employee.getText()));
        MonitorFixture.await("the status is ONLINE", () -> "ONLINE".equals(fixture.status.getText()));
        assertEquals(Color.GREEN, fixture.status.getForeground());
        assertEquals("2026-12-17 08:00:00", fixture.time.getText());
        // These are the direction, object, event, card and controller values that postEvent sends,
        // so each must show after the sign-in.
        for (String text : new String[]{"Вход", "Склад", "Проход", "card Иванов Иван", "КПП-1"}) {
            assertEquals(text, true, MonitorFixture.showing(text));
        }
    }
}
