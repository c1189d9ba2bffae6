/*
 * A JUnit rule that gives each test its own temporary home and photo folders, a free port and,
 * once startServer runs, a separate server process that after() kills. Tests call writeSettings,
 * startServer and photo before start, because start runs the program's main under the temporary
 * user.home and then finds the window's switch, labels and picture by what they show at first.
 * Every read of Swing state goes through onEdt, and await repeats such a read every 20 ms for up
 * to 20 seconds.
 */
package com.garredor.monitor;

import static org.junit.Assert.fail;

import com.alee.extended.button.WebSwitch;
import com.alee.extended.image.WebImage;
import com.alee.laf.button.WebButton;
import com.alee.laf.rootpane.WebDialog;
import com.alee.laf.text.WebPasswordField;
import com.alee.laf.text.WebTextField;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.rules.ExternalResource;

/**
 * Starts the monitor through its main method on a temporary user.home, and the access-control
 * stand-in from stubs/ as a separate process on a free localhost port. As a rule it stops the
 * stand-in after each test.
 */
public final class MonitorFixture extends ExternalResource {

    /**
     * The only account that startServer gives the server process, so signIn with any other pair is
     * expected to be refused.
     */
    static final String LOGIN = "guard@example.com";
    static final String PASSWORD = "secret";
    /**
     * The captions the labels show before any event arrives; tests check that each one shows after
     * start and after a disconnect.
     */
    static final String[] CAPTIONS = {"Сотрудник", "Направление", "Объект", "Время", "Событие", "Номер карты", "Контроллер"};
    /**
     * The RGB at the centre of the picture when no photo is shown, in the same alpha-free form
     * that shownColor returns.
     */
    static final int PLACEHOLDER = 0xCCCCCC;

    /**
     * home becomes user.home in start, folder is where the program keeps its settings,
     * userInfo.properties and images, and photos is the folder the server process serves files
     * from.
     */
    final File home;
    final File folder;
    final File photos;
    final int port;
    private Process server;

    GuardSaaSMonitor window;
    WebSwitch switchStatus;
    JLabel status;
    JLabel employee;
    JLabel time;
    WebImage picture;

    MonitorFixture() {
        try {
            home = Files.createTempDirectory("monitor-home").toFile();
            photos = Files.createTempDirectory("monitor-photos").toFile();
            // Port 0 lets the system choose a free port, and the socket closes at once so that the
            // server process can bind it later; nothing holds the port in between.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        folder = new File(home, "GuardSaaSMonitor");
    }

    @Override
    protected void after() {
        // server is still null when a test never called startServer, as in the tests that expect
        // nothing to listen on the port.
        if (server != null) {
            server.destroyForcibly();
        }
    }

    /**
     * Writes settings.properties that point server_url at this fixture's port.
     */
    void writeSettings(String cachingImage) throws IOException {
        // A 100 ms refresh keeps the tests that wait for new events short.
        writeSettings("100", cachingImage, "http://localhost:" + port);
    }

    void writeSettings(String refreshTime, String cachingImage, String serverUrl) throws IOException {
        // mkdirs lets settings be written before the program's first start would create the
        // folder.
        folder.mkdirs();
        Properties properties = new Properties();
        properties.setProperty("refresh_time_ms", refreshTime);
        properties.setProperty("caching_image", cachingImage);
        properties.setProperty("server_url", serverUrl);
        try (OutputStream out = new FileOutputStream(new File(folder, "settings.properties"))) {
            properties.store(out, null);
        }
    }

    /**
     * Reads settings.properties or userInfo.properties as the program left it.
     */
    Properties readProperties(String fileName) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(new File(folder, fileName))) {
            properties.load(in);
        }
        return properties;
    }

    void startServer() throws Exception {
        // Uses the java launcher of the running JDK, which compiles and runs a single source file,
        // so the relative path needs the project root as the working directory.
        String java = System.getProperty("java.home") + "/bin/java";
        server = new ProcessBuilder(java, "stubs/AccessServer.java", String.valueOf(port), photos.getPath(), LOGIN + ":" + PASSWORD)
                .inheritIO().start();
        // start() returns before the server has bound the port, so this waits until a TCP connect
        // succeeds.
        await("the stand-in listens", () -> {
            try (Socket socket = new Socket("localhost", port)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        });
    }

    /**
     * Starts the stand-in with a red ivanov.png and a blue petrov.png, then starts the monitor and
     * signs in.
     */
    void startOnline(String cachingImage) throws Exception {
        // Settings come first because start reads them. The photos can follow startServer because
        // the server reads the photo folder anew on each request.
        writeSettings(cachingImage);
        startServer();
        photo("ivanov.png", Color.RED);
        photo("petrov.png", Color.BLUE);
        start();
        signIn(LOGIN, PASSWORD);
    }

    /**
     * Runs main as the user does and finds the window's parts by what they show at the start.
     */
    void start() throws Exception {
        // user.home is set before main so the program's folder lands in the temporary home. Frames
        // that existed before are skipped, so a window from an earlier start in the same JVM is
        // not picked.
        System.setProperty("user.home", home.getPath());
        List<Frame> before = List.of(Frame.getFrames());
        GuardSaaSMonitor.main(new String[0]);
        for (Frame frame : Frame.getFrames()) {
            if (frame instanceof GuardSaaSMonitor && !before.contains(frame)) {
                window = (GuardSaaSMonitor) frame;
            }
        }
        // If main made no new window, window stays null and the check throws a
        // NullPointerException, which onEdt passes on, so the test fails at once instead of timing
        // out.
        await("the window shows", () -> window.isShowing());
        // Labels are found by their starting text, so these lookups must run before any event
        // replaces it; status is the label that reads OFFLINE.
        switchStatus = find(window, WebSwitch.class, null);
        status = find(window, JLabel.class, "OFFLINE");
        employee = find(window, JLabel.class, "Сотрудник");
        time = find(window, JLabel.class, "Время");
        picture = find(window, WebImage.class, null);
    }

    void photo(String name, Color color) throws IOException {
        // Every pixel gets the one colour, so shownColor sees it wherever it samples.
        BufferedImage image = new BufferedImage(20, 24, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 20; x++) {
            for (int y = 0; y < 24; y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ImageIO.write(image, "png", new File(photos, name));
    }

    /**
     * Posts an event as a door controller does. The card number is made from the employee's name,
     * and event, controller, object and direction are the same for every event.
     */
    void postEvent(String employeeName, String eventTime, String photoName) throws IOException {
        // The JSON is joined with no escaping, so names and times must not contain quotes or
        // backslashes. The picture is given as a path under photos/, which the server maps to the
        // photos folder.
        String json = "{\"employee\":\"" + employeeName + "\",\"picture\":\"photos/" + photoName + "\",\"cardCode\":\"card " + employeeName
                + "\",\"event\":\"Проход\",\"controller\":\"КПП-1\",\"time\":\"" + eventTime + "\",\"object\":\"Склад\",\"direction\":\"Вход\"}";
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + "/events").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        // getResponseCode completes the request. The server answers 204 only for a body that
        // starts with { and ends with }.
        if (connection.getResponseCode() != 204) {
            fail("The stand-in refused the event: " + connection.getResponseCode());
        }
    }

    /**
     * Flips the switch as a click does and returns the login dialog that it opens.
     */
    WebDialog openDialog() throws Exception {
        // invokeLater instead of onEdt lets this method go on and poll for the dialog without
        // waiting for the switch handler to return. The unselected position starts a sign-in.
        SwingUtilities.invokeLater(() -> switchStatus.setSelected(false));
        AtomicReference<WebDialog> dialog = new AtomicReference<>();
        await("the login dialog opens", () -> {
            // Any showing dialog with the title "Вход в систему" counts; when several show, the
            // last one in Window.getWindows order is kept.
            for (Window shown : Window.getWindows()) {
                if (shown instanceof WebDialog && shown.isShowing() && "Вход в систему".equals(((WebDialog) shown).getTitle())) {
                    dialog.set((WebDialog) shown);
                }
            }
            return dialog.get() != null;
        });
        return dialog.get();
    }

    /**
     * Types the login and the password into the dialog and presses the button, if one is named.
     */
    void fillAndPress(WebDialog dialog, String login, String password, String button) throws Exception {
        // All steps run in one task on the event thread, so both fields are set before the click.
        // With a null button nothing is pressed, and the caller presses a key itself, as
        // SignInTest does with Enter.
        onEdt(() -> {
            find(dialog, WebTextField.class, null).setText(login);
            find(dialog, WebPasswordField.class, null).setText(password);
            if (button != null) {
                find(dialog, WebButton.class, button).doClick();
            }
            return null;
        });
    }

    void signIn(String login, String password) throws Exception {
        // The caller checks the result, since the sign-in runs after this returns.
        fillAndPress(openDialog(), login, password, "Войти");
    }

    void disconnect() throws Exception {
        // The selected position is offline. onEdt returns only after the switch's listeners have
        // run.
        onEdt(() -> {
            switchStatus.setSelected(true);
            return null;
        });
    }

    /**
     * The colour at the centre of the shown picture.
     */
    int shownColor() {
        // The cast assumes that the picture holds a BufferedImage. The mask drops alpha so that
        // the value matches constants such as 0xFF0000.
        BufferedImage image = (BufferedImage) picture.getImage();
        return image.getRGB(image.getWidth() / 2, image.getHeight() / 2) & 0xFFFFFF;
    }

    /**
     * Tells whether any window shows a label with this text, as a notification does.
     */
    static boolean showing(String text) {
        // Hidden windows are scanned too, but a label counts only while it is showing, so a
        // notification that has closed no longer matches.
        for (Window shown : Window.getWindows()) {
            JLabel label = find(shown, JLabel.class, text);
            if (label != null && label.isShowing()) {
                return true;
            }
        }
        return false;
    }

    static void await(String what, Callable<Boolean> condition) throws Exception {
        // The deadline and the sleeps run in the caller's thread, and only the condition runs on
        // the event thread. An exception from the condition ends the wait at once.
        long end = System.currentTimeMillis() + 20000;
        while (!onEdt(condition)) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting until " + what);
            }
            Thread.sleep(20);
        }
    }

    /**
     * Runs the action through invokeAndWait and hands back its value, or its first exception, in
     * the calling thread. Calling this from the event thread itself throws, as invokeAndWait does
     * there.
     */
    static <T> T onEdt(Callable<T> action) throws Exception {
        // The lists carry the result out of the lambda, which cannot assign to locals. A null
        // result is stored as an element, so result.get(0) still returns it.
        List<T> result = new ArrayList<>();
        List<Exception> error = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.add(action.call());
            } catch (Exception e) {
                error.add(e);
            }
        });
        if (!error.isEmpty()) {
            throw error.get(0);
        }
        return result.get(0);
    }

    /**
     * The first component of this type under the container, with this text when a text is given.
     */
    static <T extends Component> T find(Component component, Class<T> type, String text) {
        // A depth-first search in component order that checks each node before its children. A
        // text can match only a JLabel or a WebButton, so for any other type a non-null text finds
        // nothing.
        if (type.isInstance(component) && (text == null || text.equals(textOf(component)))) {
            return type.cast(component);
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                T found = find(child, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String textOf(Component component) {
        if (component instanceof JLabel) {
            return ((JLabel) component).getText();
        }
        return component instanceof WebButton ? ((WebButton) component).getText() : null;
    }
}
