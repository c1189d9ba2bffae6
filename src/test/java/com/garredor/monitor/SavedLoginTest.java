package com.garredor.monitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.alee.laf.rootpane.WebDialog;
import com.alee.laf.text.WebPasswordField;
import com.alee.laf.text.WebTextField;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;

/**
 * Checks that the login dialog saves the login and an encrypted password to userInfo.properties
 * even when connecting fails, fills both back in when it opens again, and that Отменить leaves the
 * file and the offline state unchanged.
 */
public class SavedLoginTest {

    /**
     * No server listens on the fixture's port, so the connect that Войти starts fails.
     */
    @Test
    public void loginIsSavedWithEncryptedPasswordAndFilledInAgain() throws Exception {
        // Made without @Rule, so after() never runs; none is needed, because no server process is
        // started.
        MonitorFixture fixture = new MonitorFixture();
        fixture.writeSettings("true");
        fixture.start();

        // A non-ASCII login and password check that both survive saving and Encrypt's UTF-8 round
        // trip.
        fixture.signIn("Иванов@example.com", "пароль 1");
        MonitorFixture.await("the connection error shows", () -> MonitorFixture.showing("Some errors with connection"));
        MonitorFixture.await("the switch goes back", () -> fixture.switchStatus.isSelected());

        File userInfo = new File(fixture.folder, "userInfo.properties");
        Properties saved = fixture.readProperties("userInfo.properties");
        assertEquals("Иванов@example.com", saved.getProperty("login"));
        // Encrypt adds a random IV, so the test can only check that the saved text differs from
        // the password, not compare it with a fixed text.
        assertNotEquals("пароль 1", saved.getProperty("password"));
        // The raw bytes are kept so that the final check proves the file was not written again,
        // not only that it reads the same.
        byte[] before = Files.readAllBytes(userInfo.toPath());

        WebDialog dialog = fixture.openDialog();
        assertEquals("Иванов@example.com", MonitorFixture.onEdt(() -> MonitorFixture.find(dialog, WebTextField.class, null).getText()));
        assertEquals("пароль 1", MonitorFixture.onEdt(() -> new String(MonitorFixture.find(dialog, WebPasswordField.class, null).getPassword())));

        fixture.fillAndPress(dialog, "other@example.com", "other", "Отменить");
        MonitorFixture.await("the switch goes back", () -> fixture.switchStatus.isSelected());
        assertEquals("OFFLINE", fixture.status.getText());
        assertArrayEquals(before, Files.readAllBytes(userInfo.toPath()));
    }
}
