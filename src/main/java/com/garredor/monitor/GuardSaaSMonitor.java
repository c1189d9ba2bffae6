/*
 * Shows the latest access event from a remote server in a desktop window, with a photo on the
 * left, event fields on the right and a switch that connects and disconnects. Startup reads a
 * settings file in the user's home folder and then builds the window. Moving the switch out of its
 * initial selected state opens a modal login dialog, and the entered credentials go to
 * Connect.connect on a worker thread. The first successful connect starts a background thread that
 * calls Connect.update after each refreshTime pause while isConnect is true; each poll replaces
 * hashmapResult, and updateTextFields redraws the labels and photo only when the time or employee
 * changed. A poll and a disconnect take pollLock in turn, and a disconnect restores the captions
 * and the placeholder photo.
 */
package com.garredor.monitor;

import com.alee.extended.button.WebSwitch;
import com.alee.extended.image.DisplayType;
import com.alee.extended.image.WebImage;
import com.alee.extended.panel.CenterPanel;
import com.alee.extended.panel.GroupPanel;
import com.alee.laf.WebLookAndFeel;
import com.alee.laf.button.WebButton;
import com.alee.laf.label.WebLabel;
import com.alee.laf.panel.WebPanel;
import com.alee.laf.rootpane.WebDialog;
import com.alee.laf.text.WebPasswordField;
import com.alee.laf.text.WebTextField;
import com.alee.managers.hotkey.Hotkey;
import com.alee.managers.hotkey.HotkeyManager;
import com.alee.managers.notification.NotificationIcon;
import com.alee.managers.notification.NotificationManager;
import com.alee.managers.notification.WebNotificationPopup;
import com.alee.managers.tooltip.TooltipManager;
import com.alee.managers.language.data.TooltipWay;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.MatteBorder;

import org.json.simple.parser.ParseException;

public class GuardSaaSMonitor extends JFrame {

    /**
     * Used when the settings file has no server_url or an empty one; photo URLs are built as
     * serverURL + "/" + the picture path.
     */
    private static final String DEFAULT_URL = "https://app.guardsaas.com";

    /**
     * Keys into the map that Connect returns; updateTextFields reads the value under each key and
     * shows it in the matching label.
     */
    private static final String EMPLOYEE = "employee";
    private static final String PICTURE = "picture";
    private static final String CARD_CODE = "cardCode";
    private static final String EVENT = "event";
    private static final String CONTROLLER = "controller";
    private static final String TIME = "time";
    private static final String OBJECT = "object";
    private static final String DIRECTION = "direction";

    /**
     * Status captions: the poll loop shows ONLINE in green after a good poll, and OFFLINE in red
     * after a failed poll or a disconnect.
     */
    private static final String ONLINE = "ONLINE";
    private static final String OFFLINE = "OFFLINE";
    private static final String ERROR_WITH_CONNECTION_TITLE = "Some errors with connection";
    private static final String ERROR_WITH_LOGIN_TITLE = "Authorization error";
    private static final String AUTHORIZATION = "Вход в систему";
    private static final String LOGIN = "E-mail";
    private static final String LOGIN_BUTTON = "Войти";
    private static final String CANCEL_BUTTON = "Отменить";
    private static final String PASSWORD = "Пароль";

    /**
     * Placeholder drawn at 900x900 at startup, on disconnect, and whenever an event's photo can't
     * be loaded.
     */
    private Image startImage;
    private Connect connect;
    /**
     * Latest event map, replaced as a whole by the connect thread and by each poll, then read by
     * updateTextFields.
     */
    private Map<String, String> hashmapResult;
    /**
     * Set true by the connect thread after a successful login and false by a disconnect; the
     * refresh loop calls the server only while it is true.
     */
    private boolean isConnect = false;
    /**
     * A poll and a disconnect hold this in turn, so a disconnect waits for a poll under way.
     */
    private final Object pollLock = new Object();
    /**
     * Values of the last displayed event. Empty strings mean nothing is shown yet, so any event
     * with a non-empty time or employee differs and is drawn.
     */
    private String previousEventTime = "";
    private String previousEmployee = "";
    /**
     * Written by the dialog's login button and read by the connect thread that starts after the
     * dialog closes.
     */
    public static String login;
    public static String password;
    /**
     * Set by the login button and read by the switch listener once the modal dialog returns. It is
     * cleared there, so a Cancel or a closed window leaves it false.
     */
    private boolean isLoginInput = false;
    /**
     * Pause passed to Thread.sleep between polls, in milliseconds; only a positive value from the
     * settings file replaces the initial 10.
     */
    private int refreshTime = 10;
    /**
     * Chooses between the disk-cached and the direct-download branch in updateTextFields; only the
     * exact setting "false" turns it off.
     */
    private boolean isCacheImagesEnable = true;
    private String serverURL = DEFAULT_URL;
    private JLabel notificationLabel;
    private WebNotificationPopup notification = new WebNotificationPopup();
    private Encrypt encrypt;
    /**
     * Assigned only in main; it serves as the owner of the login dialog and as the window that
     * updateScreen resizes.
     */
    private static GuardSaaSMonitor guardSaaSMonitor;

    /**
     * Settings are read first so that serverURL, refreshTime and the caching flag are final before
     * anything uses them. The look and feel is installed before initComponents creates components,
     * so they take on its styling.
     */
    public GuardSaaSMonitor() throws ClassNotFoundException, UnsupportedLookAndFeelException, InstantiationException, IllegalAccessException, IOException {

        initializeSettings();

        encrypt = new Encrypt();

        WebLookAndFeel.install();

        // Loaded from the classpath folder /resources.
        startImage = new ImageIcon(getClass().getResource("/resources/no_image_icon.png")).getImage();

        hashmapResult = new HashMap<String, String>();

        connect = new Connect();

        initComponents();

        // The window starts with the placeholder until the first event arrives.
        photoImage.setImage(getScaledImage(startImage, 900, 900));
    }

    /**
     * Builds the window. mainPanel places the photo in the centre and descriptionPanel on the east
     * side, and descriptionPanel in turn holds the field labels on its east side and the hidden
     * progress bar at its bottom.
     */
    private void initComponents() throws IOException {

        mainPanel = new JPanel();
        switchStatus = new WebSwitch();
        photoImage = new WebImage();
        descriptionPanel = new JPanel();
        infoPanel = new JPanel();
        employeeLabel = new JLabel();
        directionLabel = new JLabel();
        objectLabel = new JLabel();
        timeLabel = new JLabel();
        eventLabel = new JLabel();
        cardCodeLabel = new JLabel();
        controllerLabel = new JLabel();
        progressBar = new JProgressBar();
        labelsPanel = new JPanel();
        statusLabel = new JLabel();
        scrollPane1 = new JScrollPane();

        // Each field's tooltip repeats its caption, so a field can still be told apart after event
        // text replaces the caption.
        TooltipManager.setTooltip(employeeLabel,
                "Сотрудник",
                TooltipWay.left,
                0);

        TooltipManager.setTooltip(directionLabel,
                "Направление",
                TooltipWay.left,
                0);

        TooltipManager.setTooltip(objectLabel,
                "Объект",
                TooltipWay.left,
                0);

        TooltipManager.setTooltip(timeLabel,
                "Время",
                TooltipWay.left,
                0);

        TooltipManager.setTooltip(eventLabel,
                "Событие",
                TooltipWay.left,
                0);

        TooltipManager.setTooltip(cardCodeLabel,
                "Номер карты",
                TooltipWay.left,
                0);

        TooltipManager.setTooltip(controllerLabel,
                "Контроллер",
                TooltipWay.left,
                0);

        setTitle("GuardSaaSMonitor");
        setFont(new Font("Engravers MT", Font.PLAIN, 12));
        setFocusable(false);
        setLocationByPlatform(true);
        setIconImage(new ImageIcon(getClass().getResource("/resources/guardsaas_icon.png")).getImage());
        // Closing the window ends the process, and with it the endless refresh loop.
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setMinimumSize(new Dimension(900, 555));
        Container contentPane = getContentPane();

        //======== mainPanel ========
        {
            mainPanel.setLayout(new BorderLayout());

            //---- photoImage ----
            photoImage.setDisplayType(DisplayType.fitComponent);
            photoImage.setMinimumSize(new Dimension(360, 388));
            mainPanel.add(photoImage, BorderLayout.CENTER);

            //======== descriptionPanel ========
            {
                descriptionPanel.setPreferredSize(new Dimension(375, 386));
                descriptionPanel.setLayout(new BorderLayout());

                // Stays hidden except while the connect thread is running.
                progressBar.setIndeterminate(true);
                progressBar.setVisible(false);
                descriptionPanel.add(progressBar, BorderLayout.SOUTH);

                //======== labelsPanel ========
                {
                    labelsPanel.setPreferredSize(new Dimension(375, 463));
                    labelsPanel.setBorder(new MatteBorder(0, 1, 0, 0, Color.orange));

                    //---- statusLabel ----
                    statusLabel.setText(OFFLINE);
                    statusLabel.setFont(new Font("Bodoni MT Black", Font.PLAIN, 15));
                    statusLabel.setForeground(new Color(204, 204, 204));

                    //---- switchStatus ----
                    switchStatus.setSelected(true);
                    switchStatus.setRound(10);
                    switchStatus.setFocusable(false);
                    // The listener is a field initializer, and those run before the constructor
                    // body, so it is already set when this line runs.
                    switchStatus.addActionListener(switchStatusListener);


                    WebLabel leftLabel = new WebLabel("CONNECT", WebLabel.CENTER);
                    leftLabel.setFont(new Font("Impact", Font.PLAIN, 18));
                    leftLabel.setForeground(Color.BLACK);
                    leftLabel.setShadeColor(Color.darkGray);
                    leftLabel.setDrawShade(true);

                    WebLabel rightLabel = new WebLabel("DISCONNECT", WebLabel.CENTER);
                    rightLabel.setFont(new Font("Impact", Font.PLAIN, 18));
                    rightLabel.setForeground(Color.BLACK);
                    rightLabel.setShadeColor(Color.darkGray);
                    rightLabel.setDrawShade(true);

                    switchStatus.setLeftComponent(leftLabel);
                    switchStatus.setRightComponent(rightLabel);

                    switchStatus.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                    switchStatus.setPreferredSize(new Dimension(91, 30));

                    //---- employeeLabel ----
                    employeeLabel.setText("Сотрудник");
                    employeeLabel.setFont(new Font("Franklin Gothic Heavy", Font.PLAIN, 19));
                    employeeLabel.setForeground(new Color(204, 204, 204));
                    employeeLabel.setBorder(new MatteBorder(0, 0, 1, 0, new Color(0, 153, 255)));

                    //---- directionLabel ----
                    directionLabel.setText("Направление");
                    directionLabel.setFont(new Font("Franklin Gothic Heavy", Font.PLAIN, 19));
                    directionLabel.setForeground(new Color(204, 204, 204));
                    directionLabel.setBorder(new MatteBorder(0, 0, 1, 0, new Color(51, 51, 51)));

                    //---- objectLabel ----
                    objectLabel.setText("Объект");
                    objectLabel.setFont(new Font("Franklin Gothic Heavy", Font.PLAIN, 19));
                    objectLabel.setForeground(new Color(204, 204, 204));
                    objectLabel.setBorder(new MatteBorder(0, 0, 1, 0, new Color(51, 51, 51)));

                    //---- timeLabel ----
                    timeLabel.setText("Время");
                    timeLabel.setFont(new Font("Franklin Gothic Heavy", Font.PLAIN, 19));
                    timeLabel.setForeground(new Color(204, 204, 204));
                    timeLabel.setBorder(new MatteBorder(0, 0, 1, 0, new Color(51, 51, 51)));

                    //---- eventLabel ----
                    eventLabel.setText("Событие");
                    eventLabel.setFont(new Font("Franklin Gothic Heavy", Font.PLAIN, 19));
                    eventLabel.setForeground(new Color(204, 204, 204));
                    eventLabel.setBorder(new MatteBorder(0, 0, 1, 0, new Color(51, 51, 51)));

                    //---- cardCodeLabel ----
                    cardCodeLabel.setText("Номер карты");
                    cardCodeLabel.setFont(new Font("Franklin Gothic Heavy", Font.PLAIN, 19));
                    cardCodeLabel.setForeground(new Color(204, 204, 204));
                    cardCodeLabel.setBorder(new MatteBorder(0, 0, 1, 0, new Color(51, 51, 51)));

                    //---- controllerLabel ----
                    controllerLabel.setText("Контроллер");
                    controllerLabel.setFont(new Font("Franklin Gothic Heavy", Font.PLAIN, 19));
                    controllerLabel.setForeground(new Color(204, 204, 204));
                    controllerLabel.setBorder(new MatteBorder(0, 0, 1, 0, new Color(51, 51, 51)));

                    // Vertically the switch comes first, then the seven fields with 18 px gaps,
                    // then a gap of at least 137 px that stretches to push the status label to the
                    // bottom. Horizontally the fields are fixed at 374 px, and a leading stretch
                    // gap right-aligns the status label.
                    GroupLayout labelsPanelLayout = new GroupLayout(labelsPanel);
                    labelsPanel.setLayout(labelsPanelLayout);
                    labelsPanelLayout.setHorizontalGroup(labelsPanelLayout.createParallelGroup()
                            .addGroup(labelsPanelLayout.createSequentialGroup()
                                    .addGroup(labelsPanelLayout.createParallelGroup()
                                            .addComponent(controllerLabel, GroupLayout.PREFERRED_SIZE, 374, GroupLayout.PREFERRED_SIZE)
                                            .addComponent(cardCodeLabel, GroupLayout.PREFERRED_SIZE, 374, GroupLayout.PREFERRED_SIZE)
                                            .addComponent(eventLabel, GroupLayout.PREFERRED_SIZE, 374, GroupLayout.PREFERRED_SIZE)
                                            .addComponent(timeLabel, GroupLayout.PREFERRED_SIZE, 374, GroupLayout.PREFERRED_SIZE)
                                            .addComponent(objectLabel, GroupLayout.PREFERRED_SIZE, 374, GroupLayout.PREFERRED_SIZE)
                                            .addComponent(directionLabel, GroupLayout.PREFERRED_SIZE, 374, GroupLayout.PREFERRED_SIZE))
                                    .addGap(0, 0, Short.MAX_VALUE))
                            .addGroup(GroupLayout.Alignment.TRAILING, labelsPanelLayout.createSequentialGroup()
                                    .addGroup(labelsPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                            .addComponent(switchStatus, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                            .addGroup(GroupLayout.Alignment.LEADING, labelsPanelLayout.createSequentialGroup()
                                                    .addComponent(employeeLabel, GroupLayout.PREFERRED_SIZE, 374, GroupLayout.PREFERRED_SIZE)
                                                    .addGap(0, 0, Short.MAX_VALUE))
                                            .addGroup(labelsPanelLayout.createSequentialGroup()
                                                    .addGap(0, 0, Short.MAX_VALUE)
                                                    .addComponent(statusLabel)))
                                    .addContainerGap())
                    );
                    labelsPanelLayout.setVerticalGroup(labelsPanelLayout.createParallelGroup()
                            .addGroup(GroupLayout.Alignment.TRAILING, labelsPanelLayout.createSequentialGroup()
                                    .addComponent(switchStatus, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                    .addComponent(employeeLabel)
                                    .addGap(18, 18, 18)
                                    .addComponent(directionLabel)
                                    .addGap(18, 18, 18)
                                    .addComponent(objectLabel)
                                    .addGap(18, 18, 18)
                                    .addComponent(timeLabel)
                                    .addGap(18, 18, 18)
                                    .addComponent(eventLabel)
                                    .addGap(18, 18, 18)
                                    .addComponent(cardCodeLabel)
                                    .addGap(18, 18, 18)
                                    .addComponent(controllerLabel)
                                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 137, Short.MAX_VALUE)
                                    .addComponent(statusLabel))
                    );
                }
                descriptionPanel.add(labelsPanel, BorderLayout.EAST);
            }
            mainPanel.add(descriptionPanel, BorderLayout.EAST);
        }

        // mainPanel fills the content pane in both directions, with a preferred width of 780.
        GroupLayout contentPaneLayout = new GroupLayout(contentPane);
        contentPane.setLayout(contentPaneLayout);
        contentPaneLayout.setHorizontalGroup(
                contentPaneLayout.createParallelGroup()
                        .addComponent(mainPanel, GroupLayout.DEFAULT_SIZE, 780, Short.MAX_VALUE)
        );
        contentPaneLayout.setVerticalGroup(
                contentPaneLayout.createParallelGroup()
                        .addComponent(mainPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );

        mainPanel.setBackground(new Color(61, 63, 65));
        labelsPanel.setBackground(new Color(61, 63, 65));
        infoPanel.setBackground(new Color(61, 63, 65));
        descriptionPanel.setBackground(new Color(61, 63, 65));
        // Overrides the grey set above, so the window opens with a red OFFLINE status.
        statusLabel.setForeground(Color.RED);

        // The frame has no owner, so setLocationRelativeTo centres it on the screen and supersedes
        // the platform placement requested earlier.
        pack();
        setLocationRelativeTo(getOwner());
    }


    private JPanel mainPanel;
    private WebSwitch switchStatus;
    private WebImage photoImage;
    private JPanel descriptionPanel;
    private JPanel infoPanel;
    private JLabel employeeLabel;
    private JLabel directionLabel;
    private JLabel objectLabel;
    private JLabel timeLabel;
    private JLabel eventLabel;
    private JLabel cardCodeLabel;
    private JLabel controllerLabel;
    private JProgressBar progressBar;
    private JPanel labelsPanel;
    private JLabel statusLabel;
    private JScrollPane scrollPane1;

    public static void main(String[] args) throws ClassNotFoundException, UnsupportedLookAndFeelException, InstantiationException, IllegalAccessException, IOException {

        guardSaaSMonitor = new GuardSaaSMonitor();

        guardSaaSMonitor.setVisible(true);
    }

    /**
     * Creates the app folder and its images folder, then loads or creates settings.properties. A
     * new file gets the defaults, which match the field initializers. An existing file has each
     * value checked, and bad values are replaced in both the field and the file. The file is
     * written back on every start.
     */
    private void initializeSettings() throws IOException {

        // mkdir makes one level at a time, so the parent is created before images; a folder that
        // already exists is left as it is.
        new File(System.getProperty("user.home") + "/GuardSaaSMonitor").mkdir();
        new File(System.getProperty("user.home") + "/GuardSaaSMonitor/images").mkdir();

        Properties properties = new Properties();
        File file = new File(System.getProperty("user.home") + "/GuardSaaSMonitor/" + "settings.properties");

        if (!file.exists()) {

            file.createNewFile();

            properties.setProperty("refresh_time_ms", "10");
            properties.setProperty("caching_image", "true");
            properties.setProperty("server_url", DEFAULT_URL);

        } else {

            try (FileInputStream in = new FileInputStream(file)) {
                properties.load(in);
            }

            int parsedRefreshTime = 0;
            try {
                // A missing key gives null, and Integer.parseInt(null) throws
                // NumberFormatException as well. So "abc", a missing key, "0" and "-5" all rewrite
                // the file value to "10" and keep refreshTime at 10, while "250" sets it to 250.
                parsedRefreshTime = Integer.parseInt(properties.getProperty("refresh_time_ms"));
                if (parsedRefreshTime > 0) {
                    refreshTime = parsedRefreshTime;
                } else {
                    properties.setProperty("refresh_time_ms", "10");
                }
            } catch (NumberFormatException ex) {
                properties.setProperty("refresh_time_ms", "10");
            }

            String cachingImage = properties.getProperty("caching_image", "");
            // Writing "true" first means a value that is neither exactly "true" nor "false", such
            // as "TRUE", is stored back as "true" while caching stays on.
            properties.setProperty("caching_image", "true");
            if (cachingImage.equals("true")) {
                isCacheImagesEnable = true;
                properties.setProperty("caching_image", "true");
            }
            if (cachingImage.equals("false")) {
                isCacheImagesEnable = false;
                properties.setProperty("caching_image", "false");
            }

            // A missing or empty value falls back to the default; any other value is used exactly
            // as written.
            String url = properties.getProperty("server_url", "");
            if (url.equals("")) {
                properties.setProperty("server_url", DEFAULT_URL);
                serverURL = DEFAULT_URL;
            } else {
                serverURL = url;
            }
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            properties.store(out, null);
        }
    }

    /**
     * Draws the whole image stretched into a new RGB buffer of exactly width by height, without
     * keeping the aspect ratio. For example, a 120x160 photo at five times its size becomes
     * 600x800. Because the buffer has no alpha, transparent areas come out black.
     */
    private BufferedImage getScaledImage(Image image, int width, int height) throws IOException {

        BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2d = bi.createGraphics();
        g2d.addRenderingHints(new RenderingHints(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY));
        g2d.drawImage(image, 0, 0, width, height, null);

        return bi;
    }

    /**
     * Writes into the images folder under fileName, and ImageIO picks the format from the
     * extension, such as "jpg" or "png".
     */
    private void cacheImages(BufferedImage image, String fileName, String extension) throws IOException {


        ImageIO.write(image, extension, new File(System.getProperty("user.home") + "/GuardSaaSMonitor/images/" + fileName));

    }

    /**
     * Toggling to deselected runs the login flow. Toggling back to selected runs the disconnect
     * under pollLock.
     */
    private ActionListener switchStatusListener = new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent e) {
            if (!switchStatus.isSelected()) {
                GuardSaaSMonitor.AuthorizationDialog authorizationDialog = null;
                try {
                    // The dialog constructor reads the saved login and decrypts the saved
                    // password, so an I/O or crypto error leaves authorizationDialog null.
                    authorizationDialog = new GuardSaaSMonitor.AuthorizationDialog(guardSaaSMonitor);
                } catch (IOException e1) {
                    e1.printStackTrace();
                } catch (GeneralSecurityException e1) {
                    e1.printStackTrace();
                }
                // A dialog that could not be made leaves the switch off, as Cancel does.
                if (authorizationDialog == null) {
                    switchStatus.setSelected(true);
                    return;
                }
                authorizationDialog.pack();
                authorizationDialog.setLocationRelativeTo(null);
                // The dialog is modal, so this call blocks until one of its buttons hides it or
                // the user closes it. isLoginInput then tells which one happened.
                authorizationDialog.setVisible(true);

                if (isLoginInput) {
                    isLoginInput = false;
                    // The network call runs off the event thread, so the window keeps repainting
                    // while it waits.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisible(true);
                            try {
                                // An IOException is reported as a connection error and a
                                // ParseException as a login error. Either one puts the switch back
                                // and leaves isConnect false.
                                hashmapResult = connect.connect(serverURL, login, password);
                                isConnect = true;
                                // A Thread can be started only once. After the first successful
                                // connect the refresh thread keeps running and polls again as
                                // soon as isConnect is true.
                                if (!autoRefreshingThread.isAlive()) {
                                    autoRefreshingThread.start();
                                }
                            } catch (IOException e) {
                                showConnectionErrorNotification();
                                switchStatus.setSelected(true);
                            } catch (ParseException e) {
                                showLoginErrorNotification();
                                switchStatus.setSelected(true);
                            } finally {
                                progressBar.setVisible(false);
                            }
                        }
                    });
                    thread.start();
                } else {
                    // Cancel or closing the dialog returns the switch to its disconnected
                    // position.
                    switchStatus.setSelected(true);
                }
            } else {

                // Disconnect stops polling and clears the remembered time. Without that, the
                // first event after a reconnect could match the old one and stay hidden. A poll
                // under way finishes first, so it can't show its event after the captions.
                synchronized (pollLock) {
                    isConnect = false;

                    previousEventTime = "";

                    statusLabel.setText(OFFLINE);
                    statusLabel.setForeground(Color.RED);

                    try {
                        clearAllDescription();
                    } catch (IOException e1) {
                    }
                }

            }
        }
    };

    /**
     * Reuses the single popup object, giving it a fresh label and an error icon; it shows for 2000
     * ms.
     */
    private void showConnectionErrorNotification() {

        notificationLabel = new JLabel();
        notification.setIcon(NotificationIcon.error.getIcon());
        notification.setDisplayTime(2000);
        notificationLabel.setText(ERROR_WITH_CONNECTION_TITLE);
        notificationLabel.setForeground(Color.BLACK);
        notification.setContent(notificationLabel);
        NotificationManager.showNotification(notification);
    }

    /**
     * Same popup as the connection error, but with the warning icon and the login text.
     */
    private void showLoginErrorNotification() {

        notificationLabel = new JLabel();
        notification.setIcon(NotificationIcon.warning);
        notification.setDisplayTime(2000);
        notificationLabel.setText(ERROR_WITH_LOGIN_TITLE);
        notificationLabel.setForeground(Color.BLACK);
        notification.setContent(notificationLabel);
        NotificationManager.showNotification(notification);
    }

    private void updateTextFields() {
        // The display changes when the event time or the employee differs from the last shown
        // values, so only a repeat of both is skipped. Both comparisons are always evaluated. A
        // missing TIME or EMPLOYEE entry throws here, and the refresh loop catches that and shows
        // OFFLINE.
        if ((previousEventTime.compareTo(hashmapResult.get(TIME)) != 0) | (previousEmployee.compareTo(hashmapResult.get(EMPLOYEE)) != 0)) {
            // The beep signals a new event.
            Toolkit.getDefaultToolkit().beep();

            // The remembered values change before the photo is fetched. A failure further on
            // therefore leaves the new text shown, and the same event is not drawn again on the
            // next poll.
            previousEventTime = hashmapResult.get(TIME);
            previousEmployee = hashmapResult.get(EMPLOYEE);

            timeLabel.setText(hashmapResult.get(TIME));
            objectLabel.setText(hashmapResult.get(OBJECT));
            directionLabel.setText(hashmapResult.get(DIRECTION));
            eventLabel.setText(hashmapResult.get(EVENT));
            cardCodeLabel.setText(hashmapResult.get(CARD_CODE));
            employeeLabel.setText(hashmapResult.get(EMPLOYEE));
            controllerLabel.setText(hashmapResult.get(CONTROLLER));


            if (isCacheImagesEnable) {

                // The cache file name is the text after the last slash of the picture path, so
                // "photos/ab12.jpg" becomes "ab12.jpg". A path with no slash is used whole, since
                // lastIndexOf gives -1.
                int slash = hashmapResult.get(PICTURE).lastIndexOf("/");
                String fileName = hashmapResult.get(PICTURE).substring(slash + 1);

                File file = new File(System.getProperty("user.home") + "/GuardSaaSMonitor/images/" + fileName);

                ImageIcon image;
                try {
                    if (!file.exists()) {
                        // The empty file is created before the download, and the catch deletes it.
                        // A failed download therefore leaves no file that the exists check would
                        // treat as cached.
                        file.createNewFile();
                        // The extension is the text after the last dot, so "ab12.jpg" gives "jpg",
                        // and it is passed to ImageIO as the format name.
                        int dot = file.getAbsolutePath().lastIndexOf(".");
                        String extension = file.getAbsolutePath().substring(dot + 1);
                        image = new ImageIcon(ImageIO.read(new URL(serverURL + "/" + hashmapResult.get(PICTURE))));
                        // The cached copy keeps the source size, while the display copy is five
                        // times larger: a 100x120 photo is cached at 100x120 and drawn at 500x600.
                        // The fitComponent display type then fits it into the panel.
                        cacheImages(getScaledImage(image.getImage(), image.getIconWidth(), image.getIconHeight()), fileName, extension);
                        photoImage.setImage(getScaledImage(image.getImage(), image.getIconWidth() * 5, image.getIconHeight() * 5));
                    } else {
                        // A cache hit reads the file from disk and makes no network request.
                        image = new ImageIcon(ImageIO.read(file));
                        photoImage.setImage(getScaledImage(image.getImage(), image.getIconWidth() * 5, image.getIconHeight() * 5));
                    }
                } catch (Exception e) {
                    if (file.exists()) {
                        file.delete();
                    }
                    try {
                        photoImage.setImage(getScaledImage(startImage, 900, 900));
                    } catch (IOException e1) {
                    }

                }

            } else {
                // Without caching, the photo is downloaded again each time the displayed event
                // changes.
                ImageIcon image;
                try {
                    image = new ImageIcon(ImageIO.read(new URL(serverURL + "/" + hashmapResult.get(PICTURE))));
                    photoImage.setImage(getScaledImage(image.getImage(), image.getIconWidth() * 5, image.getIconHeight() * 5));
                } catch (Exception e) {
                    try {
                        photoImage.setImage(getScaledImage(startImage, 900, 900));
                    } catch (IOException e1) {
                    }

                }
            }
            // Runs only when the event changed, so polls that repeat the same event cause no
            // relayout.
            updateScreen();
        }
    }

    /**
     * Grows the window height by one pixel and shrinks it back, which forces a fresh layout and
     * repaint after the labels and the image change.
     */
    private void updateScreen() {
        guardSaaSMonitor.setSize(guardSaaSMonitor.getWidth(), guardSaaSMonitor.getHeight() + 1);
        guardSaaSMonitor.revalidate();
        guardSaaSMonitor.repaint();
        guardSaaSMonitor.setSize(guardSaaSMonitor.getWidth(), guardSaaSMonitor.getHeight() - 1);
    }

    /**
     * Restores every caption and the placeholder, and empties the remembered values. Because of
     * that, the first event after a reconnect differs from them and gets shown.
     */
    private void clearAllDescription() throws IOException {
        timeLabel.setText("Время");
        objectLabel.setText("Объект");
        directionLabel.setText("Направление");
        eventLabel.setText("Событие");
        cardCodeLabel.setText("Номер карты");
        employeeLabel.setText("Сотрудник");
        controllerLabel.setText("Контроллер");
        photoImage.setImage(getScaledImage(startImage, 900, 900));

        previousEmployee = "";
        previousEventTime = "";
        updateScreen();

    }

    /**
     * Modal login dialog, prefilled from userInfo.properties in the app folder. The login button
     * stores the login and the encrypted password in that file, sets isLoginInput and hides the
     * dialog, while Cancel only hides it. Hiding ends the modal wait in the switch listener.
     */
    private class AuthorizationDialog extends WebDialog {

        public AuthorizationDialog(Window owner) throws IOException, GeneralSecurityException {
            super(owner, AUTHORIZATION);

            String loginStr = "";
            String passwordStr = "";

            Properties properties = new Properties();
            File file = new File(System.getProperty("user.home") + "/GuardSaaSMonitor/" + "userInfo.properties");
            // On first use an empty file is created and both fields start blank.
            if (!file.exists()) {
                file.createNewFile();
            } else {
                try (FileInputStream in = new FileInputStream(file)) {
                    properties.load(in);
                }
                loginStr = properties.getProperty("login", "");
                // The password is decrypted only when a non-empty login was saved.
                if (!loginStr.equals("")) {
                    passwordStr = encrypt.decrypt(properties.getProperty("password"));
                }
            }

            // Apply returned window icons
            setIconImages(WebLookAndFeel.getImages());

            // Default window settings
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            setResizable(false);

            setBackground(new Color(61, 63, 65));

            // Modal dialog that will block application
            // until it is closed by user or by other means
            setModal(true);

            // Adding content
            double[][] sizes = new double[][]{{TableLayout.PREFERRED, TableLayout.FILL}, {TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED}};
            TableLayout layout = new TableLayout(sizes);
            layout.setHGap(5);
            layout.setVGap(5);
            WebPanel content = new WebPanel(layout);
            content.setMargin(15, 30, 15, 30);
            content.setOpaque(false);

            final WebTextField loginTextField = new WebTextField(15);
            loginTextField.setText(loginStr);
            content.add(new WebLabel(LOGIN, WebLabel.TRAILING), "0, 0");
            content.add(loginTextField, "1, 0");

            final WebPasswordField passwordField = new WebPasswordField(15);
            passwordField.setText(passwordStr);
            content.add(new WebLabel(PASSWORD, WebLabel.TRAILING), "0, 1");
            content.add(passwordField, "1, 1");


            WebButton loginButton = new WebButton(LOGIN_BUTTON);
            loginButton.setForeground(Color.BLACK);
            WebButton cancelButton = new WebButton(CANCEL_BUTTON);
            cancelButton.setForeground(Color.BLACK);

            ActionListener listenerLogin = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The flag is set first, so the connect attempt runs even when saving fails
                    // below.
                    isLoginInput = true;
                    login = loginTextField.getText();
                    password = passwordField.getText();
                    // This is the Properties object loaded in the constructor, so any other keys
                    // in the file are written back unchanged.
                    properties.setProperty("login", login);
                    try {
                        // If encryption throws, the password entry keeps the value loaded from the
                        // file.
                        properties.setProperty("password", encrypt.encrypt(password));
                    } catch (GeneralSecurityException e1) {
                        e1.printStackTrace();
                    } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                    }
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        properties.store(out, null);
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    // Hiding the dialog rather than disposing it returns control to the blocked
                    // setVisible call in the switch listener.
                    setVisible(false);
                }
            };

            ActionListener listenerCancel = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    setVisible(false);
                }
            };

            loginButton.addActionListener(listenerLogin);
            cancelButton.addActionListener(listenerCancel);

            content.add(new CenterPanel(new GroupPanel(5, new Component[]{loginButton, cancelButton})), "0, 2, 1, 2");

            add(content);
            // Pressing Enter in the dialog activates the login button.
            HotkeyManager.registerHotkey(this, loginButton, Hotkey.ENTER);

        }
    }

    /**
     * Started once, after the first successful connect, and it loops for the life of the process.
     * While disconnected it only sleeps between checks of isConnect. Inside the lock a poll
     * fetches, redraws and marks ONLINE. Any exception, such as a network error, a parse error or
     * a missing map key, marks OFFLINE but leaves isConnect true, so the next pass tries again.
     */
    Thread autoRefreshingThread = new Thread(new Runnable() {
        @Override
        public void run() {
            while (true) {

                try {
                    // Holding pollLock across fetch and redraw means a disconnect waits for a poll
                    // under way. It also means a poll can't start while a disconnect is clearing
                    // the display.
                    synchronized (pollLock) {
                        if (isConnect) {
                            hashmapResult = connect.update(serverURL);
                            updateTextFields();
                            statusLabel.setText(ONLINE);
                            statusLabel.setForeground(Color.GREEN);
                        }
                    }
                } catch (Exception e) {
                    statusLabel.setText(OFFLINE);
                    statusLabel.setForeground(Color.RED);
                }
                try {
                    // The sleep happens outside the lock, so a disconnect can take pollLock
                    // between polls. With refreshTime 10 the loop can poll up to about 100 times
                    // per second. An interrupt cuts the sleep short and the loop just continues.
                    Thread.sleep(refreshTime);
                } catch (InterruptedException e) {
                }
            }
        }

        public void stop() {
            autoRefreshingThread = null;
        }
    });

}
