/*
 * Runs every menu screen of the game on one full-screen MIDP canvas and connects it to the network
 * client and the game controller. An integer screen id picks what showScreen builds into a few
 * reused screen objects: one list, one text page, and the avatar, login, registration, add-buddy
 * and score screens. The same id steers handleSoftKey and onMenuSelect, which move between screens
 * and send requests through the MessengerClient. pollConnection passes one pending item at a time
 * (disconnect, message, task result or error) to handleEvent, which updates buddies, online users,
 * rankings and per-sender game-data sequence numbers and switches screens. The constructor must
 * run before initScreens, and initScreens before any showScreen or paint, because the screen
 * objects only exist after it; sound, vibration and remembered login are kept in a record store.
 */
package unnamed;

import com.zalmelor.jelly.JellyMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Main UI canvas - manages all screens and rendering
 */
public final class MainCanvas extends Canvas implements Runnable {
    // ===== Key code constants =====
    public static final int leftSoftKeyCode = ScreenConfig.leftSoftKey;
    /**
     * Soft key codes come from ScreenConfig. mapKey compares raw key codes with them only after
     * the game-action checks, turning a match into action 5 (left) or 6 (right), which
     * handleSoftKey reads as select and back.
     */
    public static final int rightSoftKeyCode = ScreenConfig.rightSoftKey;

    // ===== Screen IDs =====
    public static int screenId;

    // ===== Core references =====
    public MIDlet midlet;
    /**
     * Shared Renderer. paint stores each frame's Graphics in it before calling the current
     * screen's argument-less paint, and the version overlay and heap line also draw through it.
     */
    private Renderer renderer;
    /**
     * Game controller. It supplies titles, help, credits, option groups and game-state tests for
     * the menus, receives game data and player-left events, and takes over input when
     * navigator.setTarget(session) is called.
     */
    public JellyPopController session;
    /**
     * Network client created in the constructor. Its connectionState picks branches here: with 0,
     * Play Online opens the online menu (3) directly while any other state opens the login form
     * (44), and pollConnection treats 1 as a disconnect.
     */
    public MessengerClient connection;

    // ===== Screen instances =====
    private ListMenuScreen mainMenu;
    private AvatarMenuScreen avatarScreen;
    /**
     * One CreditsScreen object serves every text page: help, about, exit and URL confirms,
     * progress pages and failures. Each showScreen branch clears it and sets its own lines, title
     * and soft keys, and flags such as centerText carry over from the last page unless set again.
     */
    private CreditsScreen textScreen;
    /**
     * Add-buddy form. Field 0 holds the buddy name and field MessageInputScreen.messageIndex holds
     * the text sent with the request (screen 20).
     */
    private MessageInputScreen addBuddyScreen;
    private LoginScreen loginScreen;
    private ScoreScreen rankingScreen;
    public RegistrationScreen registrationScreen;

    // ===== Navigation state =====
    private BaseScreen currentScreen;
    /**
     * Buddy picked on the buddies list (screen 15). Screen 18 builds its actions from this buddy's
     * flags, and remove, message and challenge act on it.
     */
    private Buddy selectedBuddy;
    /**
     * The three slots of the group challenge setup (screen 114), filled from screens 120, 121 and
     * 122. Every return to the main menu, and Back on 114, empties them, and launchGame checks
     * whether partnerSlot is set to choose mode 3 over mode 1.
     */
    private Buddy partnerSlot;
    private Buddy opponentOneSlot;
    private Buddy opponentTwoSlot;
    /**
     * Buddy objects in display order. List screens use a buddy's position here as the item value,
     * so sortBuddies runs before a list is built and onMenuSelect finds the buddy with
     * elementAt(value).
     */
    private Vector buddies;

    // ===== Login / session state =====
    private String versionText = "";
    /**
     * Placeholder until a successful login result (task 2) stores the server's user id. Challenges
     * and the player passed to the game use this value.
     */
    private String userId = "snapUserId";
    /**
     * Maps an Integer screen id to the Integer list position last selected on it. It is written on
     * each selection and read back at the end of showScreen.
     */
    private Hashtable screenIndices;
    /**
     * Rows for the score screen. Task 15 refills it in display order, and task 1024 appends a
     * separator row and the user's own row.
     */
    private Vector rankingEntries;
    private boolean rankingTimeValues;
    /**
     * Position in rankingCategories of the category being shown, which is the menu value on screen
     * 16 minus 5.
     */
    private int selectedRankingIndex;
    /**
     * Set by the Logout item so the next disconnect returns quietly to the main menu instead of
     * showing the disconnected message. handleEvent clears it there.
     */
    private boolean loggingOut = false;
    /**
     * True once this device has sent a challenge, and a deny message clears it. For challenge
     * launches (modes 1 and 3), launchGame passes it on as createdRoom.
     */
    public boolean challengePending = false;
    /**
     * Buddy being challenged one-to-one. It is kept while option screens 60, 61 and 63 are walked,
     * and it receives the cancel text when Back is pressed on the connecting screen 2065.
     */
    private Buddy pendingBuddy;
    /**
     * Name put into the add-buddy form (screen 20). launchGame sets it from the rival list, so the
     * form opens with the last rival's name.
     */
    private String prefillBuddyName = "";
    /**
     * Index into the rival list used for prefillBuddyName. Nothing in this class assigns it again,
     * so the first rival is taken.
     */
    private int initialBuddyIndex = 0;
    /**
     * Comma-separated account lists read from application properties in initScreens. Entries pair
     * up by index, and each array stays null when its property is missing or blank.
     */
    private String[] savedUsernames;
    private String[] savedPasswords;
    /**
     * Which saved account the login form shows. It is reset to 0 whenever screen 44 is built, and
     * selectSavedAccount steps it with wrap-around.
     */
    private int savedAccountIndex = 0;
    /**
     * Option groups (OptionGroup) for a single-player game, walked on screens 50 to 52.
     * opponentOptions serves one-to-one challenges on 60 to 63 and group challenges on 160 to 163.
     */
    private Vector partnerOptions;
    private Vector opponentOptions;
    /**
     * One chosen choice index per option group. initScreens sizes it to the longer option list and
     * leaves it null when both are empty. All three option flows share it, and parsing an incoming
     * challenge's options overwrites it.
     */
    private int[] selectedOptionIndices;
    public String userName = "";
    private String password = "";
    /**
     * Whether credentials are kept in the settings record. The login form's save box shows it as
     * "x" or empty.
     */
    private boolean rememberLogin = false;

    // ===== Run mode & threading =====
    private int runMode;
    /**
     * Thread that runs run() to load or start a single-player game. runMode is set just before the
     * thread starts and chooses load (0) or new game (1).
     */
    private Thread worker;
    /**
     * Decides who receives frames and input: setTarget(this) returns control to the menus, and
     * setTarget(session) hands it to the game.
     */
    private RenderLoop navigator;

    // ===== Data models =====
    private Vector onlineUsers;
    /**
     * Credentials written to the settings record when rememberLogin is set. Null means nothing is
     * remembered, so screen 44 falls back to the saved account lists.
     */
    private String rememberedUserName;
    private String rememberedPassword;
    /**
     * MenuOption list shown on screen 16: two earner categories at positions 0 and 1, then the
     * game's stat labels from the session.
     */
    private Vector rankingCategories;

    // ===== Version overlay =====
    private boolean versionOverlayVisible = false;
    /**
     * Tracks the # and * sequence that reveals the version overlay: the start time of the current
     * attempt and how many correct keys it has so far.
     */
    private long lastHashKeyTime = 0L;
    private int hashKeyCount = 0;

    // ===== Game data sequence tracking =====
    private Vector buddyIds;
    /**
     * Runs parallel to buddyIds: entry i is the last game-data sequence number accepted from
     * sender buddyIds[i], or -1 when none has arrived yet. Every add or remove must touch both
     * vectors at the same index.
     */
    private Vector lastSequences;
    /**
     * Time of the last key press. paint also uses it as the base of its 250 ms tick.
     */
    private long lastInputTime;

    // ===== Key handling =====
    private int pendingDigit = -1;
    /**
     * Together with pendingDigit: the digit key being held (0 to 9, or -1 for none) and the number
     * of 250 ms ticks since it went down. paint commits the digit as a plain character once the
     * count passes 8.
     */
    private int frameCount;

    // ===== Held keys and vibration =====
    private boolean upHeld;
    /**
     * Together with upHeld: set while Up or Down is held so paint can keep scrolling a text page
     * on each tick.
     */
    private boolean downHeld;
    private boolean vibrateEnabled = true;

    // ===== Game/challenge settings =====
    private String[] challengeOpponents;
    /**
     * Chooses the text on the login failure screen 31. It is set after an invalid-credentials
     * error or a logout in state 0, and cleared only in the constructor.
     */
    private boolean connectionFailed;
    /**
     * Set before connection.login is called. If it is still set when login returns, the progress
     * page 2060 is shown; otherwise the failure page 31 is shown.
     */
    public boolean loginInProgress;
    public static String operatorId;
    private static boolean heapDebugEnabled;

    // ===== Return screen (for URL confirmation) =====
    private int returnScreenId;

    // ===== Misc fields =====
    private String pendingUrl = null;
    private boolean prependHttp = true;
    /**
     * Scratch state for drawHeapInfo: the renderer state and font in use before it draws, restored
     * afterwards, plus its own font, created on first use.
     */
    private static GraphicsState savedGraphicsState;
    private static BitmapFont heapFont;
    private static BitmapFont previousFont;
    /**
     * Short progress text set by run and launchGame and appended to the heap line.
     */
    public static String debugStatus;

    /**
     * Reads deployment settings from application properties, each with a fallback, builds the
     * network client, waits three seconds and loads stored settings. Screen objects are created
     * later, by initScreens.
     */
    public MainCanvas(MIDlet midlet, RenderLoop navigator, JellyPopController controller) {
        super.setFullScreenMode(true);
        this.midlet = midlet;
        this.session = controller;
        this.navigator = navigator;
        this.buddyIds = new Vector();
        this.lastSequences = new Vector();

        int port;
        String hostName;

        // Port and protocol are read together. A missing or non-numeric port (parseInt of null
        // throws as well) falls back to port 80 and protocol "http" even when the protocol
        // property exists.
        try {
            port = Integer.parseInt(midlet.getAppProperty("SNAP-Mobile-Port"));
            hostName = midlet.getAppProperty("SNAP-Mobile-Protocol");
        } catch (Exception e) {
            port = 80;
            hostName = "http";
        }

        try {
            operatorId = midlet.getAppProperty("SNAP-Mobile-OperatorID");
        } catch (Exception e) {
            operatorId = null;
        }

        // Read timeout properties
        try {
            Long.parseLong(midlet.getAppProperty("Timeout-Time"));
            long[] warnTimes = new long[3];
            warnTimes[0] = Long.parseLong(midlet.getAppProperty("Timeout-Warning0"));
            warnTimes[1] = Long.parseLong(midlet.getAppProperty("Timeout-Warning1"));
            warnTimes[2] = Long.parseLong(midlet.getAppProperty("Timeout-Warning2"));
        } catch (Exception e) {
            // Timeout properties not available
        }

        try {
            // The terms address and age limit are static fields of RegistrationScreen. A missing
            // property gives a built-in terms address and the age limit string "16".
            RegistrationScreen.termsUrl = midlet.getAppProperty("SNAP-Mobile-Terms");
            if (RegistrationScreen.termsUrl == null) {
                RegistrationScreen.termsUrl = "http://games.example/terms";
            }
        } catch (Exception e) {
            RegistrationScreen.termsUrl = "http://games.example/terms";
        }

        int serviceId = 1;
        try {
            // Service id passed to the client. A missing or non-numeric property leaves it at 1.
            serviceId = Integer.parseInt(midlet.getAppProperty("SNAP-Mobile-SKU"));
        } catch (Exception e) {
            serviceId = 1;
        }

        try {
            RegistrationScreen.ageLimit = midlet.getAppProperty("Age-Limit");
            if (RegistrationScreen.ageLimit == null) {
                RegistrationScreen.ageLimit = "16";
            }
        } catch (Exception e) {
            RegistrationScreen.ageLimit = "16";
        }

        // The host comes straight from its property; port, protocol and service id are the values
        // settled above.
        connection = new MessengerClient(
            midlet.getAppProperty("SNAP-Mobile-Host"),
            port, hostName, serviceId
        );
        connection.canvas = this;

        buddies = new Vector();
        screenIndices = new Hashtable();
        rankingEntries = new Vector();
        renderer = Renderer.getInstance();

        try {
            // Blocks the calling thread for three seconds before settings load. An interrupt just
            // ends the wait early.
            Thread.sleep(3000L);
        } catch (InterruptedException e) {
            // ignore
        }

        // Loads volume, vibration and the remembered login. This must happen before initScreens,
        // which reads rememberLogin to tick the save box.
        loadSettings();
        connectionFailed = false;

        try {
            // Only the exact value "yes" turns on the heap line. A missing property makes equals
            // throw a NullPointerException, which is caught and leaves it off.
            heapDebugEnabled = midlet.getAppProperty("PrintHeap").equals("yes");
        } catch (Exception e) {
            heapDebugEnabled = false;
        }
    }

    // ===== Screen construction =====

    public final void initScreens() {
        // Creates each screen object once. mainMenu is a single ListMenuScreen reused by every
        // list screen, so showScreen clears it each time. This method must run after the
        // constructor and before the first showScreen.
        mainMenu = new ListMenuScreen();
        avatarScreen = new AvatarMenuScreen();
        // Avatar images load here once, not on each visit to screen 5.
        avatarScreen.loadAvatars();
        textScreen = new CreditsScreen();
        addBuddyScreen = new MessageInputScreen();
        loginScreen = new LoginScreen();
        if (rememberLogin) {
            // "x" is the ticked state of the save-login box; the toggles elsewhere write "x" or ""
            // the same way.
            loginScreen.saveInfoField.setText("x");
        }
        registrationScreen = new RegistrationScreen();
        rankingScreen = new ScoreScreen();

        // All seven screens share the background colour chosen by the game's app id.
        int appId = session.getAppId();
        mainMenu.setBackgroundColor(appId);
        avatarScreen.setBackgroundColor(appId);
        textScreen.setBackgroundColor(appId);
        addBuddyScreen.setBackgroundColor(appId);
        loginScreen.setBackgroundColor(appId);
        registrationScreen.setBackgroundColor(appId);
        rankingScreen.setBackgroundColor(appId);

        // Parse saved usernames/passwords
        String usernames = midlet.getAppProperty("SNAP-Usernames");
        String passwords = midlet.getAppProperty("SNAP-Passwords");
        String trimmed;

        // A blank or missing property leaves the array null. Otherwise the list is split on
        // commas, so "ann,bob" gives two accounts whose passwords sit at the same index in
        // savedPasswords.
        if (usernames != null && !(trimmed = usernames.trim()).equals("")) {
            savedUsernames = TextUtil.split(trimmed, ",");
        }
        if (passwords != null && !(trimmed = passwords.trim()).equals("")) {
            savedPasswords = TextUtil.split(trimmed, ",");
        }

        // Initialize option menus for single player and challenge games
        partnerOptions = session.getSecondaryMenu();
        opponentOptions = session.getExtraItems();

        // Example: two partner groups and three opponent groups give an array of length 3, enough
        // for every flow. With both lists empty or null the array stays null, and no option screen
        // is reached.
        if (partnerOptions != null && partnerOptions.size() > 0 ||
            opponentOptions != null && opponentOptions.size() > 0) {
            int maxSize = 0;
            if (partnerOptions != null) maxSize = partnerOptions.size();
            if (opponentOptions != null && opponentOptions.size() > maxSize) {
                maxSize = opponentOptions.size();
            }
            selectedOptionIndices = new int[maxSize];
        }

        // DialogManager keeps references to this canvas and the client for its prompts.
        DialogManager dialogMgr = DialogManager.getInstance();
        dialogMgr.mainScreen = this;
        dialogMgr.messenger = connection;

        // Initialize ranking categories
        rankingCategories = session.getStatLabels();

        String arcadeLabel = JellyMIDlet.getString("bgui.topArcadeEarners");
        // The two earner categories go ahead of the game's own stat labels, so on screen 16 they
        // get values 5 and 6 and the first stat label gets 7.
        rankingCategories.insertElementAt(
            new MenuOption(arcadeLabel, "BALANCE", "BANK", true, false), 0
        );

        // The game title is filled into the second label's template.
        String gameLabel = TextUtil.formatOne(
            JellyMIDlet.getString("bgui.topGameEarners"), session.getTitle()
        );
        rankingCategories.insertElementAt(new MenuOption(gameLabel, "BALANCE", null, false, false), 1);
    }

    /**
     * Drops queued dialogs of types 16, 17, 8 and 19. Each return to the main menu calls this, so
     * no dialog of those types stays queued over the menu.
     */
    private void clearNotifications() {
        DialogManager.getInstance().removeByType(16);
        DialogManager.getInstance().removeByType(17);
        DialogManager.getInstance().removeByType(8);
        DialogManager.getInstance().removeByType(19);
    }

    /**
     * Clears the challenge target and group slots and rebuilds the main menu. It takes input back
     * from the game by making this canvas both the navigator's target and the current Displayable.
     * run calls this when a game fails to start.
     */
    public final void goToMainMenu() {
        clearNotifications();
        pendingBuddy = null;
        partnerSlot = null;
        opponentOneSlot = null;
        opponentTwoSlot = null;
        showScreen(1);
        navigator.setTarget(this);
        Display.getDisplay(midlet).setCurrent(this);
    }

    public final void logoutToMainMenu() {
        clearNotifications();
        pendingBuddy = null;
        partnerSlot = null;
        opponentOneSlot = null;
        opponentTwoSlot = null;

        // In state 0, the game-data sequence tracking is emptied and connectionFailed is set, so a
        // later visit to screen 31 shows the cannot-connect text. The main menu is shown in either
        // case.
        if (connection.connectionState == 0) {
            lastSequences.removeAllElements();
            buddyIds.removeAllElements();
            connectionFailed = true;
            showScreen(1);
        } else {
            showScreen(1);
        }

        navigator.setTarget(this);
        Display.getDisplay(midlet).setCurrent(this);
    }

    /**
     * Performs the same reset and display switch as goToMainMenu.
     */
    public final void returnToMainMenu() {
        clearNotifications();
        pendingBuddy = null;
        partnerSlot = null;
        opponentOneSlot = null;
        opponentTwoSlot = null;
        showScreen(1);
        navigator.setTarget(this);
        Display.getDisplay(midlet).setCurrent(this);
    }

    /**
     * Called when a menu item is selected - saves screen index and fires action
     */
    private void onMenuItemSelected(ListMenuScreen menu) {
        // Choosing Logout (value 5) on the online menu stores -1 instead of its position, so the
        // next visit to screen 3 does not preselect Logout. Every other choice stores the
        // highlighted position before its action runs.
        if (screenId == 3 && menu.getSelectedValue() == 5) {
            rememberScreenIndex(screenId, -1);
        } else {
            rememberScreenIndex(screenId, menu.selectedIndex);
        }
        onMenuSelect(menu.getSelectedValue());
    }

    /**
     * Boxes both ints because a Hashtable holds objects. A later selection on the same screen
     * replaces the stored one.
     */
    private void rememberScreenIndex(int screenId, int index) {
        Integer keyId = new Integer(screenId);
        Integer indexObj = new Integer(index);
        screenIndices.put(keyId, indexObj);
    }

    /**
     * Returns -1 when the screen has no stored position, which showScreen treats as nothing to
     * restore.
     */
    public final int getScreenIndex(int screenId) {
        Integer keyId = new Integer(screenId);
        Integer indexObj;
        if ((indexObj = (Integer) screenIndices.get(keyId)) == null) {
            return -1;
        }
        return indexObj.intValue();
    }

    /**
     * Handle soft key press context-sensitively based on screenid
     */
    private void handleSoftKey(int key) {
        // key is 5 (select) or 6 (back), as produced by mapKey. Each screen id has its own pair of
        // reactions, and a screen or key without a branch does nothing.
        boolean isBack = key == 6;
        boolean isSelect = key == 5;

        if (screenId == 1) {
            // Main menu
            if (isSelect) {
                onMenuItemSelected(mainMenu);
                return;
            }
            if (isBack) {
                // Back on the main menu asks for exit confirmation (screen 10) instead of leaving
                // at once.
                showScreen(10);
                return;
            }
        } else if (screenId == 8 || screenId == 7) {
            // Help / about screen
            if (isBack) {
                showScreen(1);
                return;
            }
        } else if (screenId == 9) {
            // Credits screen
            if (isBack) {
                showScreen(1);
                return;
            }
        } else if (screenId == 10) {
            if (isSelect) {
                // Exit app
                saveSettings();
                // Settings are written first. The connection is closed only in states 0 and 3, and
                // then the MIDlet reports itself destroyed.
                if (connection.connectionState == 0 || connection.connectionState == 3) {
                    connection.disconnect();
                }
                midlet.notifyDestroyed();
                return;
            }
            if (isBack) {
                showScreen(1);
                return;
            }
        } else if (screenId == 17) {
            if (isSelect) {
                // Confirm URL open
                saveSettings();
                // Confirming sends the stored URL back through openUrl, which sees pendingUrl set
                // and opens it instead of asking again.
                openUrl(pendingUrl);
                return;
            }
            if (isBack) {
                pendingUrl = null;
                // returnScreenId was recorded when screen 17 was shown, so Back returns to the
                // screen that asked for the URL.
                showScreen(returnScreenId);
                return;
            }
        } else if (screenId == 2060) {
            // Login progress - no soft key
            return;
        } else if (screenId == 5) {
            if (isSelect) {
                // Apply stores the avatar frame in SaveStore; Back leaves the stored avatar
                // unchanged.
                SaveStore.getInstance().saveValue(avatarScreen.frame);
                showScreen(1);
                return;
            }
            if (isBack) {
                showScreen(1);
                return;
            }
        } else if (screenId == 22) {
            if (isSelect) {
                // Confirming a new game over an existing one goes through the partner option
                // screens when any exist. Otherwise it starts the new game on the worker thread.
                if (partnerOptions != null && partnerOptions.size() > 0) {
                    showScreen(50);
                    return;
                }
                startBackgroundTask(1);
                return;
            }
            if (isBack) {
                showScreen(2);
                return;
            }
        } else if (screenId == 3 || screenId == 2 || screenId == 6) {
            if (isSelect) {
                onMenuItemSelected(mainMenu);
                return;
            }
            if (isBack) {
                showScreen(1);
                return;
            }
        } else if (screenId == 31 || screenId == 99) {
            // Back from login failure pages 31 and 99 returns to the login form.
            if (isBack) {
                showScreen(44);
                return;
            }
        } else if (screenId == 2061) {
            // Cancelling the wait is allowed only when the game is not in state 2. The same test
            // decides whether screen 2061 gets a Cancel soft key, and screen 2112 sends the cancel
            // request.
            if (isBack && !session.isGameState(2)) {
                showScreen(2112);
                return;
            }
        } else if (screenId == 32) {
            if (isBack) {
                // Leaving the quick-match failure page empties sequence tracking; building screen
                // 3 does the same.
                lastSequences.removeAllElements();
                buddyIds.removeAllElements();
                showScreen(3);
                return;
            }
        } else if (screenId == 14) {
            if (isSelect) {
                onMenuItemSelected(mainMenu);
                return;
            }
            if (isBack) {
                showScreen(3);
                return;
            }
        } else if (screenId == 114) {
            if (isSelect) {
                onMenuItemSelected(mainMenu);
                return;
            }
            if (isBack) {
                // Backing out of the group challenge setup forgets all three chosen players.
                partnerSlot = null;
                opponentOneSlot = null;
                opponentTwoSlot = null;
                showScreen(3);
                return;
            }
        } else if (screenId == 120) {
            if (isSelect) {
                onMenuItemSelected(mainMenu);
                return;
            }
            if (isBack) {
                showScreen(114);
                return;
            }
        } else if (screenId == 121) {
            if (isSelect) {
                onMenuItemSelected(mainMenu);
                return;
            }
            if (isBack) {
                showScreen(114);
                return;
            }
        } else if (screenId == 122) {
            if (isSelect) {
                onMenuItemSelected(mainMenu);
                return;
            }
            if (isBack) {
                showScreen(114);
                return;
            }
        } else if (screenId == 2065) {
            if (isBack) {
                // Cancels the match request and, for a one-to-one challenge, sends the cancel text
                // to the challenged buddy. Building screen 2113 then issues its own cancel request
                // as well.
                connection.cancelMatchRequest();
                if (pendingBuddy != null) {
                    connection.sendRawTo("$$CHALLENGECANCEL$$", pendingBuddy.userId);
                }
                showScreen(2113);
                return;
            }
        } else if (screenId == 33) {
            if (isBack) {
                showScreen(3);
                return;
            }
        } else if (screenId == 15) {
            if (isSelect) {
                onMenuItemSelected(mainMenu);
                return;
            }
            if (isBack) {
                showScreen(3);
                return;
            }
        } else if (screenId == 18) {
            if (isSelect) {
                onMenuItemSelected(mainMenu);
                return;
            }
            if (isBack) {
                showScreen(15);
                return;
            }
        } else if (screenId == 19) {
            if (isSelect) {
                // Screen 19 confirms removal of the buddy chosen on screen 15. Removal sends the
                // request and drops the local entry.
                removeBuddy(selectedBuddy);
                showScreen(15);
                return;
            }
            if (isBack) {
                showScreen(15);
                return;
            }
        } else if (screenId == 20) {
            if (isSelect) {
                // Confirm add buddy
                String addName = addBuddyScreen.getText(0);
                String addId = addBuddyScreen.getText(MessageInputScreen.messageIndex);
                if (addName.toLowerCase().equals(userName.toLowerCase())) {
                    DialogManager.getInstance().showMessage(13, JellyMIDlet.getString("bgui.smh.youCantAddYourself"));
                } else {
                    Buddy existing = findBuddyByName(addName);
                    if (existing != null) {
                        DialogManager.getInstance().showMessage(13, TextUtil.formatOne(JellyMIDlet.getString("bgui.smh.buddyAlreadyOnList"), addName));
                    } else {
                        if (addName.length() < 4) {
                            DialogManager.getInstance().showMessage(13, JellyMIDlet.getString("bgui.smh.invalidBuddyName"));
                        } else {
                            connection.sendCommand(addName, addId);
                            showScreen(15);
                        }
                    }
                }
                return;
            }
            if (isBack) {
                showScreen(15);
                return;
            }
        } else if (screenId == 44) {
            if (isSelect) {
                // Focus 2 is the save-login box: Select toggles and saves it. Any other focus
                // submits the form.
                if (loginScreen.focusIndex == 2) {
                    // Toggle remember login
                    setRememberLogin(!rememberLogin);
                    if (rememberLogin) {
                        loginScreen.saveInfoField.setText("x");
                    } else {
                        loginScreen.saveInfoField.setText("");
                    }
                    saveSettings();
                } else {
                    // Submit login
                    userName = loginScreen.getFieldText(0);
                    password = loginScreen.getFieldText(LoginScreen.PASSWORD_FIELD);
                    rememberedUserName = userName;
                    rememberedPassword = password;
                    if (rememberLogin) {
                        saveSettings();
                    }
                    loginInProgress = true;
                    connection.login(userName, password, session.getVersionCode());
                    if (loginInProgress) {
                        showScreen(2060);
                    } else {
                        showScreen(31);
                    }
                }
                return;
            }
            if (isBack) {
                showScreen(1);
                return;
            }
        } else if (screenId == 144) {
            if (isSelect) {
                // After prepare, the account request is sent only when the screen reports stage 3
                // and no request is pending. requestPending is set first, so a second Select
                // cannot send the request again.
                registrationScreen.navigator = this;
                registrationScreen.prepare();
                userName = registrationScreen.getFieldText(0);
                if (registrationScreen.stage == 3 && !registrationScreen.requestPending) {
                    registrationScreen.requestPending = true;
                    connection.createAccount(
                        registrationScreen.usernameField.text,
                        registrationScreen.passwordInput.text,
                        registrationScreen.emailInput.text,
                        registrationScreen.birthdateInput.text,
                        "", "",
                        "", ""
                    );
                    return;
                }
            } else if (isBack) {
                // Back at stages 0 and 2 leaves for the main menu. At any other stage it only
                // calls dismissError on the registration screen.
                if (registrationScreen.stage == 0) {
                    showScreen(1);
                    return;
                }
                if (registrationScreen.stage == 2) {
                    showScreen(1);
                    return;
                }
                registrationScreen.dismissError();
                return;
            }
        } else if (screenId == 16) {
            if (isSelect) {
                onMenuItemSelected(mainMenu);
                return;
            }
            if (isBack) {
                showScreen(3);
                return;
            }
        } else if (screenId == 40 || screenId == 38 || screenId == 39 || screenId == 21) {
            // Each ranking result page (21, 38, 39, 40) returns to the category list.
            if (isBack) {
                showScreen(16);
                return;
            }
        } else if (screenId == 50) {
            if (isSelect) {
                onMenuItemSelected(mainMenu);
                return;
            }
            if (isBack) {
                showScreen(2);
                return;
            }
        } else if (screenId == 51) {
            if (isSelect) {
                onMenuItemSelected(mainMenu);
                return;
            }
            if (isBack) {
                showScreen(50);
                return;
            }
        } else if (screenId == 52) {
            if (isSelect) {
                onMenuItemSelected(mainMenu);
                return;
            }
            if (isBack) {
                showScreen(51);
                return;
            }
        } else if (screenId == 60) {
            if (isSelect) {
                onMenuItemSelected(mainMenu);
                return;
            }
            if (isBack) {
                showScreen(3);
                return;
            }
        } else if (screenId == 61) {
            if (isSelect) {
                onMenuItemSelected(mainMenu);
                return;
            }
            if (isBack) {
                showScreen(60);
                return;
            }
        } else if (screenId == 63) {
            if (isSelect) {
                onMenuItemSelected(mainMenu);
                return;
            }
            if (isBack) {
                showScreen(61);
                return;
            }
        } else if (screenId == 160) {
            if (isSelect) {
                onMenuItemSelected(mainMenu);
                return;
            }
            if (isBack) {
                showScreen(114);
                return;
            }
        } else if (screenId == 161) {
            if (isSelect) {
                onMenuItemSelected(mainMenu);
                return;
            }
            if (isBack) {
                showScreen(160);
                return;
            }
        } else if (screenId == 163) {
            if (isSelect) {
                onMenuItemSelected(mainMenu);
                return;
            }
            if (isBack) {
                showScreen(161);
            }
        }
    }

    /**
     * Opens a URL in two calls. The first parks it in pendingUrl and shows confirm screen 17
     * without exiting. The second, from the confirm key, clears pendingUrl, hands the URL to
     * platformRequest and then reaches notifyDestroyed, so the MIDlet ends after the request. A
     * null URL, or an exception from platformRequest, is logged and also ends the MIDlet.
     */
    private void openUrl(String url) {
        try {
            if (url != null) {
                if (prependHttp && !url.startsWith("http://")) {
                    url = "http://" + url;
                    prependHttp = false;
                }
                if (pendingUrl == null) {
                    pendingUrl = url;
                    showScreen(17);
                    return;
                }
                pendingUrl = null;
                System.out.println("URL: " + url);
                midlet.platformRequest(url);
            } else {
                System.out.println("URL was null");
            }
        } catch (Exception e) {
            System.out.println("handle this exception: " + e);
            e.printStackTrace();
        }
        midlet.notifyDestroyed();
    }

    /**
     * Turning the option on copies whatever is typed in the login form; turning it off blanks the
     * remembered pair. Either way the settings record is rewritten, so loginScreen must already
     * exist.
     */
    public final void setRememberLogin(boolean remember) {
        if (remember) {
            rememberLogin = true;
            rememberedUserName = loginScreen.getFieldText(0);
            rememberedPassword = loginScreen.getFieldText(LoginScreen.PASSWORD_FIELD);
        } else {
            rememberLogin = false;
            rememberedUserName = "";
            rememberedPassword = "";
        }
        saveSettings();
    }

    /**
     * Handle menu selection for the current screen
     */
    public final void onMenuSelect(int actionId) {
        // actionId is the value given to an item when its screen was built, not its row. On buddy
        // lists it is the buddy's position in buddies, and on option screens it is the choice
        // index. Branches are chosen by the current screenId.
        if (screenId == 1) {
            // Main menu actions
            if (actionId == 1) {
                // Play Online skips the login form when the client is in state 0.
                if (connection.connectionState != 0) {
                    showScreen(44);
                } else {
                    showScreen(3);
                }
            }
            if (actionId == 242) {
                showScreen(144);
                return;
            }
            if (actionId == 2) {
                showScreen(2);
                return;
            }
            if (actionId == 3) {
                showScreen(5);
                return;
            }
            if (actionId == 4) {
                showScreen(6);
                return;
            }
            if (actionId == 5) {
                showScreen(7);
                return;
            }
            if (actionId == 6) {
                showScreen(8);
                return;
            }
            if (actionId == 7) {
                // The credits start from the top on each visit.
                CreditsScreen.scrollOffset = 0;
                showScreen(9);
                return;
            }
        } else {
            if (screenId == 6) {
                // Options screen
                if (actionId == 1) {
                    rememberLogin = true;
                } else if (actionId == 2) {
                    rememberLogin = false;
                    rememberedUserName = "";
                    rememberedPassword = "";
                } else if (actionId == 3) {
                    // Value 3 (offered while vibration is on) turns vibration off. Value 4 turns
                    // it on and gives a 500 ms test vibration.
                    vibrateEnabled = false;
                } else if (actionId == 4) {
                    vibrateEnabled = true;
                    vibrate(500);
                } else {
                    // Sound items carry the negated next volume level
                    SoundPlayerCache.getInstance().setVolume(-actionId);
                    // Example: at volume 50 the sound item carries -100, so the volume becomes 100
                    // and, if sound is enabled, a 200 ms tone plays at that volume. The item
                    // carrying 0 sets volume 0. A MediaException from the tone is ignored.
                    try {
                        if (SoundPlayerCache.getInstance().enabled) {
                            Manager.playTone(69, 200, -actionId);
                        }
                    } catch (MediaException e) {
                    }
                }
                // Every option change is saved and the options list is rebuilt in place. Because
                // the previous and new screen are both 6, the rebuilt item is not animated.
                saveSettings();
                showScreen(6);
                return;
            }
            if (screenId == 2) {
                if (actionId == 1) {
                    // Continue resumes a paused game directly. Otherwise a saved game loads on the
                    // worker thread behind the loading page.
                    if (session.isGamePaused()) {
                        session.resumeGame();
                        navigator.setTarget(session);
                        return;
                    }
                    if (session.hasSavedGame()) {
                        startBackgroundTask(0);
                        return;
                    }
                } else if (actionId == 2) {
                    // New Game asks for confirmation (screen 22) when a paused or saved game would
                    // be replaced. Otherwise it goes to the partner options or straight to a new
                    // game.
                    if (session.isGamePaused()) {
                        showScreen(22);
                        return;
                    }
                    if (session.hasSavedGame()) {
                        showScreen(22);
                        return;
                    }
                    if (partnerOptions != null && partnerOptions.size() > 0) {
                        showScreen(50);
                        return;
                    }
                    startBackgroundTask(1);
                    return;
                }
            } else if (screenId == 3) {
                if (actionId == 1) {
                    // Quick match asks for a random opponent in game state 0 and uses the
                    // "SortStart" mode in state 2. The waiting page appears in either case.
                    if (session.isGameState(0)) {
                        connection.findMatch("Random", 0, session.getMatchType());
                    } else if (session.isGameState(2)) {
                        connection.findMatchWithMode("SortStart", 0, session.getMatchType(), 1);
                    }
                    showScreen(2061);
                    return;
                }
                if (actionId == 2) {
                    showScreen(14);
                    return;
                }
                if (actionId == 6) {
                    showScreen(114);
                    return;
                }
                if (actionId == 3) {
                    showScreen(15);
                    return;
                }
                if (actionId == 4) {
                    showScreen(16);
                    return;
                }
                if (actionId == 5) {
                    // Logout sets loggingOut, closes the connection unless the client is already
                    // in state 1, and shows the logging-out page until the disconnect event
                    // arrives.
                    loggingOut = true;
                    if (connection != null && connection.connectionState != 1) {
                        connection.disconnect();
                    }
                    showScreen(2090);
                    return;
                }
            } else {
                if (screenId == 14) {
                    try {
                        // The value is the buddy's position in buddies. Any exception, such as an
                        // out-of-range position, is swallowed and the screen stays as it is.
                        pendingBuddy = (Buddy) buddies.elementAt(actionId);
                        if (opponentOptions != null && opponentOptions.size() > 0) {
                            showScreen(60);
                        } else {
                            sendChallenge(pendingBuddy, null);
                        }
                        return;
                    } catch (Exception e) {
                        return;
                    }
                }
                if (screenId == 114) {
                    if (actionId == 0) {
                        showScreen(120);
                        return;
                    }
                    if (actionId == 1) {
                        showScreen(121);
                        return;
                    }
                    if (actionId == 2) {
                        showScreen(122);
                        return;
                    }
                    // Only value 3 launches. The greyed launch item carries 4, which matches no
                    // branch, so choosing it does nothing.
                    if (actionId == 3) {
                        if (opponentOptions != null && opponentOptions.size() > 0) {
                            showScreen(160);
                            return;
                        }
                        // Player order is partner, first opponent, second opponent. When opponent
                        // option groups exist, their choices are asked first on screens 160 to
                        // 163.
                        Buddy[] players = new Buddy[3];
                        players[0] = partnerSlot;
                        players[1] = opponentOneSlot;
                        players[2] = opponentTwoSlot;
                        sendGroupChallenge(players, 3, null);
                        return;
                    }
                } else {
                    if (screenId == 120) {
                        // Slot choices are positions in buddies, which screens 120 to 122 list
                        // after sortBuddies.
                        partnerSlot = (Buddy) buddies.elementAt(actionId);
                        showScreen(114);
                        return;
                    }
                    if (screenId == 121) {
                        opponentOneSlot = (Buddy) buddies.elementAt(actionId);
                        showScreen(114);
                        return;
                    }
                    if (screenId == 122) {
                        opponentTwoSlot = (Buddy) buddies.elementAt(actionId);
                        showScreen(114);
                        return;
                    }
                    if (screenId == 15) {
                        // -1 is the Add Buddy row at the top of the list.
                        if (actionId == -1) {
                            showScreen(20);
                            return;
                        }
                        selectedBuddy = (Buddy) buddies.elementAt(actionId);
                        showScreen(18);
                        return;
                    }
                    if (screenId == 16) {
                        // Ranking categories are listed with values starting at 5
                        if (actionId >= 5) {
                            // Example: the third category has value 7, so index 2 is requested.
                            // The retrieving page is shown before the request goes out, and the
                            // result arrives later as task 15.
                            selectedRankingIndex = actionId - 5;
                            MenuOption category = (MenuOption) rankingCategories.elementAt(selectedRankingIndex);
                            showScreen(2089);
                            // Global categories are requested under the fixed id 24948 instead of
                            // the game's version code.
                            connection.requestRankings(category.global ? 24948 : session.getVersionCode(), category.statName, 10,
                                    null, null, null, null, null, null, null, null, category.category);
                            return;
                        }
                    } else if (screenId == 18) {
                        if (actionId == 1) {
                            pendingBuddy = selectedBuddy;
                            if (opponentOptions != null && opponentOptions.size() > 0) {
                                showScreen(60);
                                return;
                            }
                            sendChallenge(pendingBuddy, null);
                            return;
                        }
                        if (actionId == 2) {
                            // Removal is confirmed through a type 11 dialog that carries the
                            // buddy's name.
                            DialogManager.getInstance().showPrompt(11,
                                    TextUtil.formatOne(JellyMIDlet.getString("bgui.smh.removeBuddyConfirm"), selectedBuddy.name),
                                    selectedBuddy.name);
                            return;
                        }
                        if (actionId == 3) {
                            DialogManager.getInstance().startMessage(selectedBuddy.userId);
                            return;
                        }
                    } else {
                        if (screenId == 50) {
                            // Each option screen stores its choice at its own position (0, 1 or 2)
                            // and moves on to the next step.
                            selectedOptionIndices[0] = actionId;
                            showScreen(51);
                            return;
                        }
                        if (screenId == 51) {
                            selectedOptionIndices[1] = actionId;
                            showScreen(52);
                            return;
                        }
                        if (screenId == 52) {
                            selectedOptionIndices[2] = actionId;
                            // Unlike the other new-game paths, this call runs on the current
                            // thread, not on the worker.
                            session.startNewGame(selectedOptionIndices);
                            return;
                        }
                        if (screenId == 60) {
                            selectedOptionIndices[0] = actionId;
                            showScreen(61);
                            return;
                        }
                        if (screenId == 61) {
                            selectedOptionIndices[1] = actionId;
                            showScreen(63);
                            return;
                        }
                        if (screenId == 63) {
                            selectedOptionIndices[2] = actionId;
                            // The last challenge option has been chosen, so the challenge goes out
                            // with all the indices.
                            sendChallenge(pendingBuddy, selectedOptionIndices);
                            return;
                        }
                        if (screenId == 160) {
                            selectedOptionIndices[0] = actionId;
                            showScreen(161);
                            return;
                        }
                        if (screenId == 161) {
                            selectedOptionIndices[1] = actionId;
                            showScreen(163);
                            return;
                        }
                        if (screenId == 163) {
                            selectedOptionIndices[2] = actionId;
                            Buddy[] players = new Buddy[3];
                            players[0] = partnerSlot;
                            players[1] = opponentOneSlot;
                            players[2] = opponentTwoSlot;
                            sendGroupChallenge(players, 3, selectedOptionIndices);
                        }
                    }
                }
            }
        }
    }

    /**
     * runMode is written before the thread starts so run sees it. The loading page is shown after
     * start, so the worker may already be running when the screen changes.
     */
    public final void startBackgroundTask(int mode) {
        this.runMode = mode;
        worker = new Thread(this);
        worker.setPriority(Thread.MIN_PRIORITY);
        worker.start();
        showScreen(2073);
    }

    /**
     * versionText is what the # and * overlay displays; a later login result replaces it with the
     * session id.
     */
    public final void showMainMenuWithVersion() {
        versionText = "v" + midlet.getAppProperty("MIDlet-Version");
        showScreen(1);
    }

    /**
     * Stores the new id in the static screenId, then builds the matching screen object from
     * scratch and makes it currentScreen. Some ids act instead of building: 51, 52, 61, 63, 161
     * and 163 start the game or send the challenge when no option group exists for that step. At
     * the end a list screen gets back its remembered selection. An id with no branch changes
     * screenId but keeps the old currentScreen.
     */
    public final void showScreen(int screenId) {
        // The old id matters to screen 6 (no animation when it rebuilds itself) and to screen 17
        // (where Back returns).
        int previousScreen = MainCanvas.screenId;
        MainCanvas.screenId = screenId;
        if (screenId == 1) {
            mainMenu.clear();
            currentScreen = mainMenu;
            mainMenu.title = session.getTitle();
            mainMenu.addItem(1, JellyMIDlet.getString("bgui.playOnline"), 1);
            if (session.hasSinglePlayer()) {
                mainMenu.addItem(1, JellyMIDlet.getString("bgui.singlePlayer"), 2);
            }
            // Registration is offered only when the client is not in state 0.
            if (connection.connectionState != 0) {
                mainMenu.addItem(0, JellyMIDlet.getString("bgui.accountRegistration"), 242);
            }
            mainMenu.addItem(0, JellyMIDlet.getString("bgui.avatar"), 3);
            mainMenu.addItem(0, JellyMIDlet.getString("bgui.options"), 4);
            mainMenu.addItem(0, JellyMIDlet.getString("bgui.help"), 5);
            mainMenu.addItem(0, JellyMIDlet.getString("bgui.about"), 6);
            mainMenu.addItem(0, JellyMIDlet.getString("bgui.credits"), 7);
            mainMenu.setSoftKey(BaseScreen.SOFTKEY_SELECT, JellyMIDlet.getString("softkey.select"));
            mainMenu.setSoftKey(BaseScreen.SOFTKEY_BACK, JellyMIDlet.getString("softkey.exit"));
        } else if (screenId == 7) {
            currentScreen = textScreen;
            textScreen.clear();
            textScreen.setSize(ScreenConfig.getWidth(), ScreenConfig.getHeight());
            textScreen.centerText = false;
            String email;
            // A missing or empty help address falls back to a built-in one.
            if ((email = midlet.getAppProperty("SNAP-Mobile-Email")) == null || email.length() == 0) {
                email = "help@games.example";
            }
            String helpEmail = TextUtil.formatOne(JellyMIDlet.getString("bgui.helpEmail"), email);
            textScreen.addParagraphs(session.getHelpText() + "\n" + helpEmail, true);
            textScreen.setSoftKey(BaseScreen.SOFTKEY_BACK, JellyMIDlet.getString("softkey.back"));
            textScreen.title = JellyMIDlet.getString("bgui.help");
        } else if (screenId == 8) {
            currentScreen = textScreen;
            textScreen.clear();
            textScreen.setSize(getWidth(), getHeight());
            textScreen.centerText = true;
            textScreen.showScrollbar = false;
            textScreen.addLine(midlet.getAppProperty("MIDlet-Vendor"));
            textScreen.addLine(midlet.getAppProperty("MIDlet-Name"));
            textScreen.addLine(TextUtil.formatOne(JellyMIDlet.getString("bgui.version"), midlet.getAppProperty("MIDlet-Version")));
            textScreen.addLine(midlet.getAppProperty("SNAP-Mobile-Email"));
            textScreen.setSoftKey(BaseScreen.SOFTKEY_BACK, JellyMIDlet.getString("softkey.back"));
            textScreen.title = JellyMIDlet.getString("bgui.about");
        } else if (screenId == 2073) {
            currentScreen = textScreen;
            textScreen.clear();
            textScreen.title = JellyMIDlet.getString("bgui.loadingGame");
            textScreen.centerText = true;
            textScreen.addLine(JellyMIDlet.getString("bgui.loading..."));
        } else if (screenId == 9) {
            currentScreen = textScreen;
            textScreen.clear();
            textScreen.setSize(getWidth(), getHeight());
            textScreen.credits = session.getCredits();
            textScreen.setSoftKey(BaseScreen.SOFTKEY_BACK, JellyMIDlet.getString("softkey.back"));
            textScreen.title = JellyMIDlet.getString("bgui.credits");
        } else if (screenId == 10) {
            currentScreen = textScreen;
            textScreen.clear();
            textScreen.setSize(getWidth(), getHeight());
            textScreen.centerText = true;
            textScreen.addLine(JellyMIDlet.getString("bgui.exitConfirm"));
            textScreen.setSoftKey(BaseScreen.SOFTKEY_SELECT, JellyMIDlet.getString("softkey.yes"));
            textScreen.setSoftKey(BaseScreen.SOFTKEY_BACK, JellyMIDlet.getString("softkey.no"));
            textScreen.title = JellyMIDlet.getString("softkey.exit");
        } else if (screenId == 17) {
            currentScreen = textScreen;
            textScreen.clear();
            textScreen.setSize(getWidth(), getHeight());
            textScreen.centerText = true;
            // A missing URL confirm text falls back to the exit confirm text.
            if (JellyMIDlet.getString("bgui.openUrlConfirm") != null) {
                textScreen.addLine(JellyMIDlet.getString("bgui.openUrlConfirm"));
            } else {
                textScreen.addLine(JellyMIDlet.getString("bgui.exitConfirm"));
            }
            textScreen.setSoftKey(BaseScreen.SOFTKEY_SELECT, JellyMIDlet.getString("softkey.yes"));
            textScreen.setSoftKey(BaseScreen.SOFTKEY_BACK, JellyMIDlet.getString("softkey.no"));
            textScreen.title = JellyMIDlet.getString("softkey.exit");
            returnScreenId = previousScreen;
        } else if (screenId == 6) {
            mainMenu.clear();
            currentScreen = mainMenu;
            SoundPlayerCache sound = SoundPlayerCache.getInstance();
            MenuTab item;
            // The sound item shows the current level but carries the negated next level. Up to 33
            // gives -66, up to 66 gives -100, above that gives 0, and off or volume 0 gives -33.
            // onMenuSelect negates the value back.
            if (sound.enabled && sound.volume != 0) {
                if (sound.volume <= 33) {
                    item = mainMenu.addColoredItem(0, JellyMIDlet.getString("bgui.soundLow"), -66, -5263441, -1842205);
                } else if (sound.volume <= 66) {
                    item = mainMenu.addColoredItem(0, JellyMIDlet.getString("bgui.soundMed"), -100, -5263441, -1842205);
                } else {
                    item = mainMenu.addColoredItem(0, JellyMIDlet.getString("bgui.soundHigh"), 0, -5263441, -1842205);
                }
            } else {
                item = mainMenu.addColoredItem(0, JellyMIDlet.getString("bgui.soundOff"), -33, -5263441, -1842205);
            }
            // Rebuilding screen 6 over itself turns off the item's animation; the test applies to
            // whichever item was added last.
            if (previousScreen == screenId) {
                item.animated = false;
            }
            // The vibration item appears only on devices with vibration support.
            if (ScreenConfig.vibrationSupported) {
                if (vibrateEnabled) {
                    item = mainMenu.addColoredItem(0, JellyMIDlet.getString("bgui.vibrateOn"), 3, -5263441, -1842205);
                } else {
                    item = mainMenu.addColoredItem(0, JellyMIDlet.getString("bgui.vibrateOff"), 4, -5263441, -1842205);
                }
            }
            if (previousScreen == screenId) {
                item.animated = false;
            }
            if (previousScreen == screenId) {
                item.animated = false;
            }
            mainMenu.setSoftKey(BaseScreen.SOFTKEY_SELECT, JellyMIDlet.getString("softkey.select"));
            mainMenu.setSoftKey(BaseScreen.SOFTKEY_BACK, JellyMIDlet.getString("softkey.back"));
            mainMenu.title = JellyMIDlet.getString("bgui.options");
        } else if (screenId == 5) {
            avatarScreen.reset();
            avatarScreen.title = JellyMIDlet.getString("bgui.selectAvatar");
            // The stored avatar is reloaded on each visit, so a browsed but unapplied choice is
            // dropped.
            avatarScreen.frame = SaveStore.getInstance().loadValue();
            avatarScreen.setSoftKey(BaseScreen.SOFTKEY_SELECT, JellyMIDlet.getString("softkey.apply"));
            avatarScreen.setSoftKey(BaseScreen.SOFTKEY_BACK, JellyMIDlet.getString("softkey.back"));
            currentScreen = avatarScreen;
        } else if (screenId == 2) {
            mainMenu.clear();
            currentScreen = mainMenu;
            // Continue (value 1) appears only with a paused or saved game; New Game (value 2) is
            // always offered.
            if (session.isGamePaused()) {
                mainMenu.addItem(0, JellyMIDlet.getString("bgui.continueGame"), 1);
                mainMenu.addItem(0, JellyMIDlet.getString("bgui.newGame"), 2);
            } else if (session.hasSavedGame()) {
                mainMenu.addItem(0, JellyMIDlet.getString("bgui.continueGame"), 1);
                mainMenu.addItem(0, JellyMIDlet.getString("bgui.newGame"), 2);
            } else {
                mainMenu.addItem(0, JellyMIDlet.getString("bgui.newGame"), 2);
            }
            mainMenu.setSoftKey(BaseScreen.SOFTKEY_SELECT, JellyMIDlet.getString("softkey.select"));
            mainMenu.setSoftKey(BaseScreen.SOFTKEY_BACK, JellyMIDlet.getString("softkey.back"));
            mainMenu.title = JellyMIDlet.getString("bgui.singlePlayer");
        } else if (screenId == 22) {
            currentScreen = textScreen;
            textScreen.clear();
            textScreen.setSize(getWidth(), getHeight());
            textScreen.centerText = true;
            textScreen.addLine(JellyMIDlet.getString("bgui.overwriteGameConfirm"));
            textScreen.setSoftKey(BaseScreen.SOFTKEY_SELECT, JellyMIDlet.getString("softkey.yes"));
            textScreen.setSoftKey(BaseScreen.SOFTKEY_BACK, JellyMIDlet.getString("softkey.no"));
            textScreen.title = JellyMIDlet.getString("bgui.newGame");
        } else if (screenId == 3) {
            mainMenu.clear();
            // Entering the online menu empties the game-data sequence tracking, so the next game
            // starts with no remembered sequence numbers.
            lastSequences.removeAllElements();
            buddyIds.removeAllElements();
            currentScreen = mainMenu;
            mainMenu.addItem(0, JellyMIDlet.getString("bgui.quickMatch"), 1);
            // The challenge item carries 2 (one-to-one, game state 1) or 6 (group setup, game
            // state 3). Both appear if both state tests are true.
            if (session.isGameState(1)) {
                mainMenu.addItem(0, JellyMIDlet.getString("bgui.challengeMatch"), 2);
            }
            if (session.isGameState(3)) {
                mainMenu.addItem(0, JellyMIDlet.getString("bgui.challengeMatch"), 6);
            }
            mainMenu.addItem(0, JellyMIDlet.getString("bgui.buddies"), 3);
            mainMenu.addItem(0, JellyMIDlet.getString("bgui.rankings"), 4);
            mainMenu.addItem(0, JellyMIDlet.getString("bgui.logout"), 5);
            mainMenu.setSoftKey(BaseScreen.SOFTKEY_SELECT, JellyMIDlet.getString("softkey.select"));
            mainMenu.setSoftKey(BaseScreen.SOFTKEY_BACK, JellyMIDlet.getString("bgui.mainMenu"));
            mainMenu.title = JellyMIDlet.getString("bgui.onlineMenu");
        } else if (screenId == 2060) {
            currentScreen = textScreen;
            textScreen.clear();
            textScreen.setSize(getWidth(), getHeight());
            textScreen.centerText = true;
            textScreen.addLine(JellyMIDlet.getString("bgui.loggingIn..."));
            textScreen.title = JellyMIDlet.getString("bgui.login");
        } else if (screenId == 2061) {
            currentScreen = textScreen;
            textScreen.clear();
            textScreen.setSize(getWidth(), getHeight());
            textScreen.centerText = true;
            textScreen.addLine(JellyMIDlet.getString("bgui.waitingForOpponent"));
            textScreen.title = JellyMIDlet.getString("bgui.quickMatch");
            if (!session.isGameState(2)) {
                textScreen.setSoftKey(BaseScreen.SOFTKEY_BACK, JellyMIDlet.getString("softkey.cancel"));
            }
        } else if (screenId == 2112) {
            currentScreen = textScreen;
            textScreen.clear();
            textScreen.setSize(getWidth(), getHeight());
            textScreen.centerText = true;
            textScreen.addLine(JellyMIDlet.getString("bgui.cancellingMatchRequest"));
            textScreen.title = JellyMIDlet.getString("bgui.quickMatch");
            // Building this page sends the cancel request itself. A later error for the match task
            // on this page returns to screen 3.
            connection.cancelMatchRequest();
        } else if (screenId == 2113) {
            currentScreen = textScreen;
            textScreen.clear();
            textScreen.setSize(getWidth(), getHeight());
            textScreen.centerText = true;
            textScreen.addLine(JellyMIDlet.getString("bgui.cancellingMatchRequest"));
            textScreen.title = JellyMIDlet.getString("bgui.challengeMatch");
            connection.cancelMatchRequest();
        } else if (screenId == 14) {
            // A buddy is available when flag bit 1 is set, its gameId equals the session's version
            // code, and flag bit 8 is clear. With no buddy available, a text page replaces the
            // list.
            boolean found = false;
            for (int index = 0; index < buddies.size(); index++) {
                Buddy buddy;
                if (((buddy = (Buddy) buddies.elementAt(index)).flags & 1) == 1 && buddy.gameId == session.getVersionCode()
                        && (buddy.flags & 8) == 0) {
                    found = true;
                }
            }
            textScreen.clear();
            mainMenu.clear();
            if (!found) {
                currentScreen = textScreen;
                textScreen.setSize(getWidth(), getHeight());
                textScreen.centerText = true;
                textScreen.addLine(TextUtil.formatOne(JellyMIDlet.getString("bgui.noBuddiesAvailableIn"), session.getTitle()));
                textScreen.setSoftKey(BaseScreen.SOFTKEY_BACK, JellyMIDlet.getString("softkey.back"));
                textScreen.title = JellyMIDlet.getString("bgui.challengeMatch");
            } else {
                currentScreen = mainMenu;
                // The list is sorted first because each item's value is the buddy's position in
                // buddies.
                sortBuddies();
                for (int index = 0; index < buddies.size(); index++) {
                    Buddy buddy;
                    if (((buddy = (Buddy) buddies.elementAt(index)).flags & 1) == 1 && buddy.gameId == session.getVersionCode()
                            && (buddy.flags & 8) == 0) {
                        mainMenu.addColoredItem(0, buddy.name, index, -1842205, -1842205);
                    }
                }
                mainMenu.setSoftKey(BaseScreen.SOFTKEY_SELECT, JellyMIDlet.getString("softkey.select"));
                mainMenu.setSoftKey(BaseScreen.SOFTKEY_BACK, JellyMIDlet.getString("softkey.back"));
                mainMenu.title = JellyMIDlet.getString("bgui.challengeMatch");
            }
        } else if (screenId == 114) {
            for (int index = 0; index < buddies.size(); index++) {
                buddies.elementAt(index);
            }
            textScreen.clear();
            mainMenu.clear();
            currentScreen = mainMenu;
            boolean allReady = true;
            // A slot counts as ready only when its buddy passes the same availability test as
            // screen 14; an empty slot shows a placeholder label. One unready or empty slot makes
            // the launch item carry 4 instead of 3.
            if (partnerSlot != null) {
                if ((partnerSlot.flags & 1) == 1 && partnerSlot.gameId == session.getVersionCode() && (partnerSlot.flags & 8) == 0) {
                    mainMenu.addColoredItem(0, partnerSlot.name, 0, -1842205, -1842205);
                } else {
                    mainMenu.addColoredItem(0, partnerSlot.name, 0, -16777216, -16777216);
                    allReady = false;
                }
            } else {
                mainMenu.addColoredItem(0, JellyMIDlet.getString("bgui.challenge.partner"), 0, -1842205, -1842205);
                allReady = false;
            }
            if (opponentOneSlot != null) {
                if ((opponentOneSlot.flags & 1) == 1 && opponentOneSlot.gameId == session.getVersionCode()
                        && (opponentOneSlot.flags & 8) == 0) {
                    mainMenu.addColoredItem(0, opponentOneSlot.name, 1, -1842205, -1842205);
                } else {
                    mainMenu.addColoredItem(0, opponentOneSlot.name, 1, -16777216, -16777216);
                    allReady = false;
                }
            } else {
                mainMenu.addColoredItem(0, JellyMIDlet.getString("bgui.challenge.opponent"), 1, -1842205, -1842205);
                allReady = false;
            }
            if (opponentTwoSlot != null) {
                if ((opponentTwoSlot.flags & 1) == 1 && opponentTwoSlot.gameId == session.getVersionCode()
                        && (opponentTwoSlot.flags & 8) == 0) {
                    mainMenu.addColoredItem(0, opponentTwoSlot.name, 2, -1842205, -1842205);
                } else {
                    mainMenu.addColoredItem(0, opponentTwoSlot.name, 2, -16777216, -16777216);
                    allReady = false;
                }
            } else {
                mainMenu.addColoredItem(0, JellyMIDlet.getString("bgui.challenge.opponent"), 2, -1842205, -1842205);
                allReady = false;
            }
            if (allReady) {
                mainMenu.addColoredItem(0, JellyMIDlet.getString("bgui.challenge.launch"), 3, -1842205, -1842205);
            } else {
                mainMenu.addColoredItem(0, JellyMIDlet.getString("bgui.challenge.launch"), 4, -16777216, -16777216);
            }
            mainMenu.setSoftKey(BaseScreen.SOFTKEY_SELECT, JellyMIDlet.getString("softkey.select"));
            mainMenu.setSoftKey(BaseScreen.SOFTKEY_BACK, JellyMIDlet.getString("softkey.back"));
            mainMenu.title = JellyMIDlet.getString("bgui.challengeMatch");
        } else if (screenId != 120 && screenId != 121 && screenId != 122) {
            if (screenId == 15) {
                mainMenu.clear();
                currentScreen = mainMenu;
                sortBuddies();
                // Add Buddy comes first, with value -1; the rows after it carry buddy positions.
                mainMenu.addColoredItem(0, JellyMIDlet.getString("bgui.addBuddy"), -1, -8704, -8704);
                for (int index = 0; index < buddies.size(); index++) {
                    Buddy buddy;
                    // Rows get one of three colour pairs: flag 4 set; otherwise flag 2 or 8 set;
                    // otherwise the rest.
                    if (((buddy = (Buddy) buddies.elementAt(index)).flags & 4) == 4) {
                        mainMenu.addColoredItem(0, buddy.name, index, -16777216, -16777216);
                    } else if ((buddy.flags & 2) != 2 && (buddy.flags & 8) != 8) {
                        mainMenu.addColoredItem(0, buddy.name, index, -1842205, -1842205);
                    } else {
                        mainMenu.addColoredItem(0, buddy.name, index, -65502, -65502);
                    }
                }
                mainMenu.setSoftKey(BaseScreen.SOFTKEY_SELECT, JellyMIDlet.getString("softkey.select"));
                mainMenu.setSoftKey(BaseScreen.SOFTKEY_BACK, JellyMIDlet.getString("softkey.back"));
                mainMenu.title = JellyMIDlet.getString("bgui.buddies");
            } else if (screenId == 16) {
                mainMenu.clear();
                currentScreen = mainMenu;
                // Each category's value is 5 plus its position; onMenuSelect subtracts the 5
                // again.
                if (rankingCategories != null) {
                    for (int index = 0; index < rankingCategories.size(); index++) {
                        MenuOption category = (MenuOption) rankingCategories.elementAt(index);
                        mainMenu.addItem(0, category.label, 5 + index);
                    }
                }
                mainMenu.setSoftKey(BaseScreen.SOFTKEY_SELECT, JellyMIDlet.getString("softkey.select"));
                mainMenu.setSoftKey(BaseScreen.SOFTKEY_BACK, JellyMIDlet.getString("softkey.back"));
                mainMenu.title = JellyMIDlet.getString("bgui.rankings");
            } else if (screenId == 2089) {
                currentScreen = textScreen;
                textScreen.clear();
                textScreen.setSize(getWidth(), getHeight());
                textScreen.centerText = true;
                textScreen.addLine(JellyMIDlet.getString("bgui.retrievingRankings..."));
                textScreen.title = JellyMIDlet.getString("bgui.rankings");
            } else if (screenId == 21) {
                // With rows present, the score screen shows them and highlights this user's name.
                // An empty list gives the no-rankings text.
                if (rankingEntries != null && !rankingEntries.isEmpty()) {
                    currentScreen = rankingScreen;
                    rankingScreen.clear();
                    rankingScreen.setSize(getWidth(), getHeight());
                    rankingScreen.setEntries(rankingEntries);
                    rankingScreen.highlightUser = userName;
                    rankingScreen.timeValues = rankingTimeValues;
                    rankingScreen.setSoftKey(BaseScreen.SOFTKEY_BACK, JellyMIDlet.getString("softkey.back"));
                    rankingScreen.title = ((MenuOption) rankingCategories.elementAt(selectedRankingIndex)).label;
                } else {
                    currentScreen = textScreen;
                    textScreen.clear();
                    textScreen.setSize(getWidth(), getHeight());
                    textScreen.centerText = true;
                    textScreen.addLine(JellyMIDlet.getString("bgui.noRankingsExist"));
                    textScreen.setSoftKey(BaseScreen.SOFTKEY_BACK, JellyMIDlet.getString("softkey.back"));
                }
            } else if (screenId == 38) {
                currentScreen = textScreen;
                textScreen.clear();
                textScreen.setSize(getWidth(), getHeight());
                textScreen.addLine("TODO: Top Arcade Earners Go Here");
                textScreen.setSoftKey(BaseScreen.SOFTKEY_BACK, JellyMIDlet.getString("softkey.back"));
                textScreen.title = JellyMIDlet.getString("bgui.topArcadeEarners");
            } else if (screenId == 39) {
                currentScreen = textScreen;
                textScreen.clear();
                textScreen.setSize(getWidth(), getHeight());
                textScreen.addLine("TODO: Top Game Earners Go Here");
                textScreen.setSoftKey(BaseScreen.SOFTKEY_BACK, JellyMIDlet.getString("softkey.back"));
                textScreen.title = JellyMIDlet.getString("bgui.topArcadeEarners");
            } else if (screenId == 40) {
                currentScreen = textScreen;
                textScreen.clear();
                textScreen.setSize(getWidth(), getHeight());
                textScreen.centerText = true;
                textScreen.addLine(JellyMIDlet.getString("bgui.rankingsFailed"));
                textScreen.setSoftKey(BaseScreen.SOFTKEY_BACK, JellyMIDlet.getString("softkey.back"));
                textScreen.title = JellyMIDlet.getString("bgui.rankings");
            } else if (screenId == 2065) {
                currentScreen = textScreen;
                textScreen.clear();
                textScreen.setSize(getWidth(), getHeight());
                textScreen.centerText = true;
                textScreen.addLine(JellyMIDlet.getString("bgui.connecting..."));
                textScreen.title = JellyMIDlet.getString("bgui.challengeMatch");
                textScreen.setSoftKey(BaseScreen.SOFTKEY_BACK, JellyMIDlet.getString("softkey.cancel"));
            } else if (screenId == 18) {
                mainMenu.clear();
                currentScreen = mainMenu;
                // Send Message needs flags 1 and 0x10 set and flag 2 clear. Challenge also needs
                // the same game version, flag 8 clear and game state 1. Remove is always offered.
                if ((selectedBuddy.flags & 1) == 1 && (selectedBuddy.flags & 2) == 0) {
                    if ((selectedBuddy.flags & 0x10) == 16) {
                        mainMenu.addItem(0, JellyMIDlet.getString("bgui.sendMessage"), 3);
                    }
                    if (selectedBuddy.gameId == session.getVersionCode() && (selectedBuddy.flags & 8) == 0
                            && session.isGameState(1)) {
                        mainMenu.addItem(0, JellyMIDlet.getString("bgui.challenge"), 1);
                    }
                }
                mainMenu.addItem(0, JellyMIDlet.getString("bgui.removeBuddy"), 2);
                mainMenu.setSoftKey(BaseScreen.SOFTKEY_SELECT, JellyMIDlet.getString("softkey.select"));
                mainMenu.setSoftKey(BaseScreen.SOFTKEY_BACK, JellyMIDlet.getString("softkey.back"));
                mainMenu.title = selectedBuddy.name;
            } else if (screenId == 19) {
                currentScreen = textScreen;
                textScreen.clear();
                textScreen.setSize(getWidth(), getHeight());
                textScreen.centerText = true;
                textScreen.addLine(JellyMIDlet.getString("bgui.removeBuddyConfirm"));
                textScreen.setSoftKey(BaseScreen.SOFTKEY_SELECT, JellyMIDlet.getString("softkey.yes"));
                textScreen.setSoftKey(BaseScreen.SOFTKEY_BACK, JellyMIDlet.getString("softkey.no"));
                textScreen.title = JellyMIDlet.getString("bgui.removeBuddy");
            } else if (screenId == 20) {
                currentScreen = addBuddyScreen;
                addBuddyScreen.reset();
                // The form starts with the last rival's name once launchGame has set one.
                if (prefillBuddyName != null) {
                    addBuddyScreen.setText(0, prefillBuddyName);
                }
                addBuddyScreen.setSoftKey(BaseScreen.SOFTKEY_SELECT, JellyMIDlet.getString("bgui.submitRequest"));
                addBuddyScreen.setSoftKey(BaseScreen.SOFTKEY_BACK, JellyMIDlet.getString("softkey.back"));
                addBuddyScreen.title = JellyMIDlet.getString("bgui.addBuddy");
            } else if (screenId == 44) {
                // Remembered credentials take priority over the saved account lists. The lists are
                // used only when no name is remembered, and then from their first entry.
                savedAccountIndex = 0;
                currentScreen = loginScreen;
                loginScreen.reset();
                if (rememberedUserName != null) {
                    loginScreen.setFieldText(0, rememberedUserName);
                    if (rememberedPassword != null) {
                        loginScreen.setFieldText(LoginScreen.PASSWORD_FIELD, rememberedPassword);
                    }
                } else if (savedUsernames != null && savedUsernames.length > 0) {
                    loginScreen.setFieldText(0, savedUsernames[savedAccountIndex]);
                    if (savedPasswords != null && savedPasswords.length > 0) {
                        loginScreen.setFieldText(LoginScreen.PASSWORD_FIELD, savedPasswords[savedAccountIndex]);
                    }
                }
                loginScreen.setSoftKey(BaseScreen.SOFTKEY_SELECT, JellyMIDlet.getString("bgui.login"));
                loginScreen.setSoftKey(BaseScreen.SOFTKEY_BACK, JellyMIDlet.getString("softkey.back"));
                loginScreen.title = JellyMIDlet.getString("bgui.login");
            } else if (screenId == 144) {
                currentScreen = registrationScreen;
                registrationScreen.reset();
                registrationScreen.setSoftKey(BaseScreen.SOFTKEY_SELECT, JellyMIDlet.getString("softkey.submit"));
                registrationScreen.setSoftKey(BaseScreen.SOFTKEY_BACK, JellyMIDlet.getString("softkey.back"));
                registrationScreen.title = JellyMIDlet.getString("bgui.acctreg");
            } else if (screenId != 31 && screenId != 99) {
                if (screenId == 32) {
                    currentScreen = textScreen;
                    textScreen.clear();
                    textScreen.setSize(getWidth(), getHeight());
                    textScreen.centerText = true;
                    textScreen.addLine(JellyMIDlet.getString("bgui.quickMatchFailed"));
                    textScreen.setSoftKey(BaseScreen.SOFTKEY_BACK, JellyMIDlet.getString("softkey.back"));
                    textScreen.title = JellyMIDlet.getString("bgui.quickMatch");
                } else if (screenId == 33) {
                    currentScreen = textScreen;
                    textScreen.clear();
                    textScreen.setSize(getWidth(), getHeight());
                    textScreen.centerText = true;
                    textScreen.addLine(JellyMIDlet.getString("bgui.challengeMatchFailed"));
                    textScreen.setSoftKey(BaseScreen.SOFTKEY_BACK, JellyMIDlet.getString("softkey.back"));
                    textScreen.title = JellyMIDlet.getString("bgui.challengeMatch");
                } else if (screenId == 34) {
                    currentScreen = textScreen;
                    textScreen.clear();
                    textScreen.setSize(getWidth(), getHeight());
                    textScreen.centerText = true;
                    textScreen.addLine(JellyMIDlet.getString("bgui.smh.genericError"));
                    textScreen.title = JellyMIDlet.getString("bgui.acctreg.errorpage");
                } else if (screenId == 2090) {
                    currentScreen = textScreen;
                    textScreen.clear();
                    textScreen.setSize(getWidth(), getHeight());
                    textScreen.centerText = true;
                    textScreen.addLine(JellyMIDlet.getString("bgui.loggingOut..."));
                    textScreen.title = JellyMIDlet.getString("bgui.logout");
                } else if (screenId == 50) {
                    // Screen 50 is reached only when partnerOptions has at least one group, so
                    // element 0 exists.
                    showOptionMenu((OptionGroup) partnerOptions.elementAt(0));
                } else if (screenId == 51) {
                    // With fewer than two groups there is no second question, so the game starts
                    // at once; screen 52 does the same with fewer than three.
                    if (partnerOptions.size() < 2) {
                        startBackgroundTask(1);
                    } else {
                        showOptionMenu((OptionGroup) partnerOptions.elementAt(1));
                    }
                } else if (screenId == 52) {
                    if (partnerOptions.size() < 3) {
                        startBackgroundTask(1);
                    } else {
                        showOptionMenu((OptionGroup) partnerOptions.elementAt(2));
                    }
                } else if (screenId == 60) {
                    showOptionMenu((OptionGroup) opponentOptions.elementAt(0));
                } else if (screenId == 61) {
                    // Challenges finish early in the same way: with fewer groups than the step
                    // needs, the challenge is sent with the choices made so far.
                    if (opponentOptions.size() < 2) {
                        sendChallenge(pendingBuddy, selectedOptionIndices);
                    } else {
                        showOptionMenu((OptionGroup) opponentOptions.elementAt(1));
                    }
                } else if (screenId == 63) {
                    if (opponentOptions.size() < 3) {
                        sendChallenge(pendingBuddy, selectedOptionIndices);
                    } else {
                        showOptionMenu((OptionGroup) opponentOptions.elementAt(2));
                    }
                } else if (screenId == 160) {
                    showOptionMenu((OptionGroup) opponentOptions.elementAt(0));
                } else if (screenId == 161) {
                    // For group challenges, finishing early sends the group challenge instead.
                    if (opponentOptions.size() < 2) {
                        Buddy[] players = new Buddy[3];
                        players[0] = partnerSlot;
                        players[1] = opponentOneSlot;
                        players[2] = opponentTwoSlot;
                        sendGroupChallenge(players, 3, selectedOptionIndices);
                    } else {
                        showOptionMenu((OptionGroup) opponentOptions.elementAt(1));
                    }
                } else if (screenId == 163) {
                    if (opponentOptions.size() < 3) {
                        Buddy[] players = new Buddy[3];
                        players[0] = partnerSlot;
                        players[1] = opponentOneSlot;
                        players[2] = opponentTwoSlot;
                        sendGroupChallenge(players, 3, selectedOptionIndices);
                    } else {
                        showOptionMenu((OptionGroup) opponentOptions.elementAt(2));
                    }
                }
            } else {
                // Shared page for login failures: 99 for rejected credentials, 31 for connection
                // trouble.
                currentScreen = textScreen;
                textScreen.clear();
                textScreen.setSize(getWidth(), getHeight());
                textScreen.centerText = true;
                if (screenId == 99) {
                    textScreen.addLine(JellyMIDlet.getString("bgui.invalidUsernamePassword"));
                } else if (screenId == 31) {
                    // connectionFailed picks between the general connection error and the
                    // cannot-connect text.
                    if (!connectionFailed) {
                        textScreen.addLine(JellyMIDlet.getString("bgui.connectionError"));
                    } else {
                        textScreen.addLine(JellyMIDlet.getString("bgui.cannotConnectToServer"));
                    }
                }
                textScreen.setSoftKey(BaseScreen.SOFTKEY_BACK, JellyMIDlet.getString("softkey.back"));
                textScreen.title = JellyMIDlet.getString("bgui.login");
            }
        } else {
            // Partner / opponent selection lists only offer buddies not already picked
            boolean found = false;
            // The first pass only checks whether any buddy is both available and not already in a
            // slot; the second pass builds the list.
            for (int index = 0; index < buddies.size(); index++) {
                Buddy buddy;
                if (((buddy = (Buddy) buddies.elementAt(index)).flags & 1) == 1 && buddy.gameId == session.getVersionCode()
                        && (buddy.flags & 8) == 0) {
                    boolean available = true;
                    if (partnerSlot != null && buddy.userId == partnerSlot.userId) {
                        available = false;
                    }
                    if (opponentOneSlot != null && buddy.userId == opponentOneSlot.userId) {
                        available = false;
                    }
                    if (opponentTwoSlot != null && buddy.userId == opponentTwoSlot.userId) {
                        available = false;
                    }
                    if (available) {
                        found = true;
                    }
                }
            }
            textScreen.clear();
            mainMenu.clear();
            if (!found) {
                currentScreen = textScreen;
                textScreen.setSize(getWidth(), getHeight());
                textScreen.centerText = true;
                textScreen.addLine(TextUtil.formatOne(JellyMIDlet.getString("bgui.noBuddiesAvailableIn"), session.getTitle()));
                textScreen.setSoftKey(BaseScreen.SOFTKEY_BACK, JellyMIDlet.getString("softkey.back"));
                if (screenId == 120) {
                    textScreen.title = JellyMIDlet.getString("bgui.challenge.selectpartner");
                } else if (screenId == 121 || screenId == 122) {
                    textScreen.title = JellyMIDlet.getString("bgui.challenge.selectopponent");
                }
            } else {
                currentScreen = mainMenu;
                sortBuddies();
                for (int index = 0; index < buddies.size(); index++) {
                    Buddy buddy;
                    if (((buddy = (Buddy) buddies.elementAt(index)).flags & 1) == 1 && buddy.gameId == session.getVersionCode()
                            && (buddy.flags & 8) == 0) {
                        boolean available = true;
                        if (partnerSlot != null && buddy.userId == partnerSlot.userId) {
                            available = false;
                        }
                        if (opponentOneSlot != null && buddy.userId == opponentOneSlot.userId) {
                            available = false;
                        }
                        if (opponentTwoSlot != null && buddy.userId == opponentTwoSlot.userId) {
                            available = false;
                        }
                        if (available) {
                            mainMenu.addColoredItem(0, buddy.name, index, -1842205, -1842205);
                        }
                    }
                }
                mainMenu.setSoftKey(BaseScreen.SOFTKEY_SELECT, JellyMIDlet.getString("softkey.select"));
                mainMenu.setSoftKey(BaseScreen.SOFTKEY_BACK, JellyMIDlet.getString("softkey.back"));
                if (screenId == 120) {
                    mainMenu.title = JellyMIDlet.getString("bgui.challenge.selectpartner");
                } else if (screenId == 121 || screenId == 122) {
                    mainMenu.title = JellyMIDlet.getString("bgui.challenge.selectopponent");
                }
            }
        }
        int savedIndex;
        // Restores the remembered row only on list screens with a stored position of 0 or more.
        if (currentScreen instanceof ListMenuScreen && (savedIndex = getScreenIndex(screenId)) > -1) {
            ((ListMenuScreen) currentScreen).setSelectedIndex(savedIndex);
        }
        if ((screenId & 0x800) == 2048) {
            System.currentTimeMillis();
        }
    }

    /**
     * Lists a group's choices, using their indices as values, under the group title. A null group
     * returns early and leaves currentScreen unchanged; a null choices array gives an empty list.
     */
    private void showOptionMenu(OptionGroup group) {
        if (group == null) {
            return;
        }
        mainMenu.clear();
        currentScreen = mainMenu;
        String[] choices;
        if ((choices = group.choices) != null) {
            for (int index = 0; index < choices.length; index++) {
                mainMenu.addItem(0, choices[index], index);
            }
        }
        mainMenu.setSoftKey(BaseScreen.SOFTKEY_SELECT, JellyMIDlet.getString("softkey.select"));
        mainMenu.setSoftKey(BaseScreen.SOFTKEY_BACK, JellyMIDlet.getString("softkey.back"));
        mainMenu.title = group.title;
    }

    /**
     * Looks the id up among onlineUsers and returns "Unknown" when it is absent. Room chat uses
     * this to name senders.
     */
    public final String getUserNameById(String id) {
        Enumeration enumeration = onlineUsers.elements();
        while (enumeration.hasMoreElements()) {
            SnapUser player;
            if ((player = (SnapUser) enumeration.nextElement()).userId.equals(id)) {
                return player.name;
            }
        }
        return "Unknown";
    }

    /**
     * Handle an event from the connection: 0 = incoming message, 1 = task result,
     * 2 = error, 3 = disconnected
     */
    public final void handleEvent(int eventType) {
        // Handles one item the client has queued, chosen by eventType. Messages branch on their
        // numeric id and task results on their task number, and most branches end by switching
        // screens or showing a dialog.
        DialogManager dialogs = DialogManager.getInstance();
        if (eventType == 0) {
            PropertyTable message = (PropertyTable) connection.takeIncomingMessage();
            int eventId = message.getInt("id");
            // A player left. The game is told first, then the player is removed from onlineUsers
            // and their sequence-tracking entry is removed from both parallel vectors.
            if (eventId == 107) {
                session.onPlayerLeft(message.getString("userID"));
                if (onlineUsers != null) {
                    for (int index = 0; index < onlineUsers.size(); index++) {
                        if (((SnapUser) onlineUsers.elementAt(index)).userId.equals(message.getString("userID"))) {
                            onlineUsers.removeElementAt(index);
                        }
                    }
                }
                int index;
                // Empty loop body: it stops at the matching id or at the end, leaving index equal
                // to size when the id is absent.
                for (index = 0; index < buddyIds.size() && !buddyIds.elementAt(index).equals(message.getString("userID")); index++) {
                }
                if (index < buddyIds.size()) {
                    buddyIds.removeElementAt(index);
                    lastSequences.removeElementAt(index);
                }
            } else if (eventId == 103) {
                // A joining player is added to onlineUsers unless the client's pendingTask is 14
                // or the name or id is missing. With an id, a sequence entry starting at -1 is
                // also added.
                if (connection.pendingTask != 14 && message.getString("userName") != null && message.getString("userID") != null) {
                    if (onlineUsers == null) {
                        onlineUsers = new Vector();
                    }
                    onlineUsers.addElement(new SnapUser(message.getString("userName"), message.getString("userID")));
                    new SnapUser(message.getString("userName"), message.getString("userID"));
                }
                if (message.getString("userID") != null) {
                    buddyIds.addElement(new String(message.getString("userID")));
                    lastSequences.addElement(new Integer(-1));
                }
            } else if (eventId != 112 && eventId != 113) {
                if (eventId != 116 && eventId != 117) {
                    if (eventId == 306) {
                        String fromId = message.getString("fromID");
                        String text = message.getString("message");
                        String challengePrefix = "$$CHALLENGE$$";
                        String groupChallengePrefix = "$$CHALLENGEN$$";
                        String denyMessage = "$$CHALLENGEDENY$$";
                        String cancelMessage = "$$CHALLENGECANCEL$$";
                        // Example: the text "$$CHALLENGE$$r7$1 0 " gives room "r7" and options "1
                        // 0 ", which describeChallengeOptions turns into one line per choice.
                        // Options that fail to parse drop the message.
                        if (text.startsWith(challengePrefix)) {
                            Buddy sender = findBuddyByName(message.getString("fromName"));
                            String body = text.substring(challengePrefix.length());
                            int separator = body.indexOf("$");
                            if (separator < 0) {
                                return;
                            }
                            String roomId = body.substring(0, separator);
                            String options = body.substring(separator + 1);
                            String prompt = TextUtil.formatOne(JellyMIDlet.getString("bgui.gameChallengeStr"), message.getString("fromName"));
                            if (options.length() > 0) {
                                String optionText = describeChallengeOptions(options);
                                if (optionText == null) {
                                    return;
                                }
                                prompt = prompt + JellyMIDlet.getString("bgui.challengeOptions") + optionText;
                            }
                            // The prompt appears only outside a game, when the client's
                            // pendingTask is none of 4, 10 and 8, and when the sender is a known
                            // buddy on the same game version. Its data is the room id, "$" and the
                            // sender id.
                            if (!connection.inGame && connection.pendingTask != 4 && connection.pendingTask != 10
                                    && connection.pendingTask != 8 && sender != null && sender.gameId == session.getVersionCode()) {
                                dialogs.showPrompt(5, prompt, roomId + "$" + fromId);
                            }
                        } else if (text.startsWith(groupChallengePrefix)) {
                            Buddy sender = findBuddyByName(message.getString("fromName"));
                            String body = text.substring(groupChallengePrefix.length());
                            int separator = body.indexOf("$");
                            if (separator < 0) {
                                return;
                            }
                            String roomId = body.substring(0, separator);
                            String rest = body.substring(separator + 1);
                            if (rest.length() == 0) {
                                return;
                            }
                            // Only one character is read, so counts range from 0 to 9; any other
                            // character drops the message.
                            int playerCount = rest.charAt(0) - '0';
                            if (playerCount < 0 || playerCount > 9) {
                                return;
                            }
                            challengeOpponents = new String[playerCount];
                            for (int player = 0; player < playerCount; player++) {
                                rest = rest.substring(rest.indexOf("$") + 1);
                                int end = rest.indexOf("$");
                                if (end < 0) {
                                    return;
                                }
                                challengeOpponents[player] = rest.substring(0, end);
                            }
                            String prompt = TextUtil.formatOne(JellyMIDlet.getString("bgui.gameChallengeStr"), message.getString("fromName"));
                            // Names lose any "@..." suffix. Even positions start a new line and
                            // odd ones join with " & ", and "versus" follows the second name.
                            // Names A, B and C therefore give the heading, then "A & B", "versus"
                            // and "C" on separate lines.
                            for (int player = 0; player < playerCount; player++) {
                                String line;
                                if (player % 2 == 0) {
                                    line = prompt + "\n ";
                                } else {
                                    line = prompt + " & ";
                                }
                                if (challengeOpponents[player].indexOf("@") == -1) {
                                    prompt = line + challengeOpponents[player];
                                } else {
                                    prompt = line + challengeOpponents[player].substring(0, challengeOpponents[player].indexOf("@"));
                                }
                                if (player == 1) {
                                    prompt = prompt + "\n versus";
                                }
                            }
                            String fullPrompt = prompt + "\n";
                            String options;
                            if ((options = rest.substring(rest.indexOf("$") + 1)).length() > 0) {
                                String optionText = describeChallengeOptions(options);
                                if (optionText == null) {
                                    return;
                                }
                                fullPrompt = fullPrompt + JellyMIDlet.getString("bgui.challengeOptions") + optionText;
                            }
                            if (!connection.inGame && connection.pendingTask != 4 && connection.pendingTask != 10
                                    && connection.pendingTask != 8 && sender != null && sender.gameId == session.getVersionCode()) {
                                // Data for the type 20 prompt: room, sender id, count and every
                                // player id, each followed by "$", for example
                                // "r7$from$3$idA$idB$idC$".
                                String data = roomId + "$" + fromId + "$" + playerCount + "$";
                                for (int player = 0; player < playerCount; player++) {
                                    data = data + challengeOpponents[player] + "$";
                                }
                                dialogs.showPrompt(20, fullPrompt, data);
                            }
                        } else if (text.equals(denyMessage)) {
                            // A deny clears challengePending. The failure page and dialog appear
                            // only while the connecting page 2065 is still showing outside a game.
                            challengePending = false;
                            if (!connection.inGame && screenId == 2065) {
                                connection.cancelMatchRequest();
                                showScreen(33);
                                dialogs.showMessage(10,
                                        TextUtil.formatOne(JellyMIDlet.getString("bgui.smh.buddyRejectedChallenge"),
                                        message.getString("fromName")));
                            }
                        } else if (text.equals(cancelMessage)) {
                            // A cancel from the other side is handled the same way, except that
                            // the current dialog is dismissed first.
                            if (!connection.inGame && screenId == 2065) {
                                connection.cancelMatchRequest();
                                showScreen(33);
                                dialogs.clearCurrent();
                                dialogs.showMessage(14,
                                        TextUtil.formatOne(JellyMIDlet.getString("bgui.smh.buddyCancelledChallenge"),
                                        message.getString("fromName")));
                            }
                        } else {
                            System.out.println("fromID=" + message.getString("fromID"));
                            System.out.println("fromName=" + message.getString("fromName"));
                            // Any other text is ordinary chat. When the game allows chat, it is
                            // shown as a type 0 prompt carrying the sender id.
                            if (session.allowsChat()) {
                                dialogs.showPrompt(0, TextUtil.formatTwo(JellyMIDlet.getString("bgui.smh.buddyMessage"),
                                        message.getString("fromName"), text), message.getString("fromID"));
                            }
                        }
                    } else {
                        if (eventId == 307) {
                            // Presence update for a buddy
                            Enumeration enumeration = buddies.elements();
                            // Finds the buddy whose id matches fromID, ignoring case; with no
                            // match the event is dropped.
                            Buddy buddy;
                            do {
                                if (!enumeration.hasMoreElements()) {
                                    return;
                                }
                            } while (!(buddy = (Buddy) enumeration.nextElement()).userId.toLowerCase()
                                    .equals(message.getString("fromID").toLowerCase()));
                            buddy.updatePresence(message.getString("availability"), message.getString("presence"));
                            // Only buddy list screens are rebuilt, and the highlighted row is kept
                            // by its label because positions can change after sorting. The detail
                            // page 18 is rebuilt when it shows this buddy.
                            if (screenId != 15 && screenId != 14 && screenId != 114 && screenId != 120 && screenId != 121
                                    && screenId != 122) {
                                if (screenId == 18 && buddy.userId.equals(selectedBuddy.userId)) {
                                    showScreen(18);
                                }
                                return;
                            }
                            String selectedLabel = mainMenu.getSelectedLabel();
                            showScreen(screenId);
                            if (selectedLabel != null) {
                                mainMenu.selectByLabel(selectedLabel);
                            }
                            return;
                        }
                        if (eventId == 308) {
                            // The request prompt (type 6) carries the requester's id; a non-empty
                            // message is appended to its text.
                            if (message.getString("message") != null) {
                                if (message.getString("message").length() > 0) {
                                    dialogs.showPrompt(6,
                                            TextUtil.formatOne(JellyMIDlet.getString("bgui.smh.buddyRequest"),
                                            message.getString("fromUserName"))
                                            + TextUtil.formatTwo(JellyMIDlet.getString("bgui.guySays"),
                                            message.getString("fromUserName"), message.getString("message")),
                                            message.getString("fromUserID"));
                                } else {
                                    dialogs.showPrompt(6, TextUtil.formatOne(JellyMIDlet.getString("bgui.smh.buddyRequest"),
                                            message.getString("fromUserName")), message.getString("fromUserID"));
                                }
                            } else {
                                dialogs.showPrompt(6, TextUtil.formatOne(JellyMIDlet.getString("bgui.smh.buddyRequest"),
                                        message.getString("fromUserName")), message.getString("fromUserID"));
                            }
                        } else if (eventId == 309) {
                            // An accepted request adds the buddy locally and confirms it;
                            // otherwise the rejection is reported.
                            if (message.getInt("accepted") == 1) {
                                buddies.addElement(new Buddy(this, message.getString("fromUserName"), message.getString("fromUserID")));
                                dialogs.showMessage(1, TextUtil.formatOne(JellyMIDlet.getString("bgui.smh.youAreNowBuddiesWith"),
                                        message.getString("fromUserName")));
                            } else {
                                dialogs.showMessage(2, TextUtil.formatOne(JellyMIDlet.getString("bgui.smh.guyRejectsBuddyRequest"),
                                        message.getString("fromUserName")));
                            }
                        } else if (eventId == 303) {
                            String errorText = JellyMIDlet.getString("bgui.smh.genericError");
                            boolean showError = true;
                            int errorCode;
                            // Error 914 adds the unknown-name text, 901 shows nothing, and any
                            // other code appends the server's error message.
                            if ((errorCode = message.getInt("errorCode")) == 914) {
                                errorText = errorText + JellyMIDlet.getString("bgui.smh.buddyNameDoesntExist");
                            } else if (errorCode == 901) {
                                showError = false;
                            } else {
                                errorText = errorText + "\n\n" + message.getString("errorMessage");
                            }
                            if (showError) {
                                dialogs.showMessage(18, errorText);
                            }
                        } else if (eventId == 310) {
                            // Being removed by the other side removes the buddy and says so; event
                            // 311 removes the buddy silently.
                            removeBuddyById(message.getString("fromUserID"));
                            dialogs.showMessage(4, TextUtil.formatOne(JellyMIDlet.getString("bgui.smh.removedFromBuddiesList"),
                                    message.getString("fromUserName")));
                        } else if (eventId == 311) {
                            removeBuddyById(message.getString("fromUserID"));
                        }
                    }
                } else {
                    // Game data carries a sequence number after the last ';'
                    int sequence = -2;
                    String gameData = new String(message.getBytes("gameData"));
                    try {
                        // Data with no ';' throws here too, and so is passed on whole
                        sequence = Integer.parseInt(gameData.substring(gameData.lastIndexOf(';')).substring(1));
                    } catch (Exception e) {
                        session.onGameData(message.getString("from"), new String(message.getBytes("gameData")));
                        return;
                    }
                    int index = 0;
                    boolean found = false;
                    // Linear search for the sender; index ends at size when the sender is absent.
                    while (!found && index < buddyIds.size()) {
                        if (buddyIds.elementAt(index).equals(message.getString("from"))) {
                            found = true;
                        }
                        if (!found) {
                            index++;
                        }
                    }
                    if (index < buddyIds.size()) {
                        // A repeat of the last sequence number from the same sender is dropped.
                        // Otherwise the data goes to the game and the stored number is replaced:
                        // the new one is inserted and the old one removed at index + 1.
                        if (sequence != ((Integer) lastSequences.elementAt(index)).intValue()) {
                            session.onGameData(message.getString("from"), gameData.substring(0, gameData.lastIndexOf(';')));
                            lastSequences.insertElementAt(new Integer(sequence), index);
                            lastSequences.removeElementAt(index + 1);
                        }
                    } else {
                        // The first data from an unknown sender adds a tracking entry and is
                        // passed on.
                        buddyIds.addElement(new String(message.getString("from")));
                        lastSequences.addElement(new Integer(sequence));
                        session.onGameData(message.getString("from"), gameData.substring(0, gameData.lastIndexOf(';')));
                    }
                }
            } else if (session.allowsChat()) {
                // Events 112 and 113 carry room chat, named through onlineUsers and shown only
                // when the game allows chat.
                dialogs.showMessage(7, TextUtil.formatTwo(JellyMIDlet.getString("bgui.guySays"),
                        getUserNameById(message.getString("from")), message.getString("message")));
            }
            return;
        }
        if (eventType == 1) {
            PropertyTable result = (PropertyTable) connection.takeTaskResult();
            int task = result.getInt("zalmelorTask");
            if (task == 12) {
                showScreen(1);
            } else if (task == 2) {
                // Login succeeded. The overlay now shows the session id, the user id is stored,
                // the buddy list is rebuilt from the result, and sequence tracking is reset before
                // the online menu appears.
                versionText = "SID: " + result.getString("snapSessionID");
                Vector buddyList = result.getVector("buddyList");
                this.userId = result.getString("snapUserID");
                buddies.removeAllElements();
                Enumeration enumeration = buddyList.elements();
                while (enumeration.hasMoreElements()) {
                    PropertyTable entry = (PropertyTable) enumeration.nextElement();
                    buddies.addElement(new Buddy(this, entry.getString("name"), entry.getString("id")));
                }
                lastSequences.removeAllElements();
                buddyIds.removeAllElements();
                showScreen(3);
            } else if (task == 10) {
                // Task 10 starts mode 0 and task 14 starts mode 2; task 8 starts mode 3 when a
                // partner slot is filled, otherwise mode 1.
                launchGame(0, result);
            } else if (task == 4) {
                // A task 4 result only names a room; joining it is a separate request.
                connection.joinGameRoom(result.getString("gameRoomID"));
            } else if (task == 14) {
                launchGame(2, result);
            } else if (task == 8) {
                if (partnerSlot != null) {
                    launchGame(3, result);
                } else {
                    launchGame(1, result);
                }
            } else if (task == 15) {
                // Order by rank, ties by user name
                rankingEntries = new Vector();
                Vector rankingList = result.getVector("rankingList");
                // Each round takes the first remaining entry and replaces it with any entry of the
                // same rank whose name sorts earlier, so ranks keep the order in which they first
                // appear. Example: [(1,bo),(2,al),(1,ax)] gives ax, bo, al.
                while (rankingList.size() > 0) {
                    PropertyTable best = (PropertyTable) rankingList.elementAt(0);
                    for (int index = 1; index < rankingList.size(); index++) {
                        PropertyTable entry;
                        if ((entry = (PropertyTable) rankingList.elementAt(index)).getInt("rank") == best.getInt("rank")
                                && entry.getString("userName").compareTo(best.getString("userName")) < 0) {
                            best = entry;
                        }
                    }
                    rankingEntries.addElement(best);
                    rankingList.removeElement(best);
                }
                MenuOption category = (MenuOption) rankingCategories.elementAt(selectedRankingIndex);
                rankingTimeValues = category.timeValues;
                // The score screen is not shown yet: the user's own rank is requested next, and
                // task 1024 then shows screen 21.
                connection.requestUserRank(category.global ? 24948 : session.getVersionCode(), category.statName, userName,
                        null, null, null, null, null, null, null, null, category.category, false);
            } else if (task == 1024) {
                Vector statsList;
                // With a stats row present, a blank separator (rank 0, empty name) and the user's
                // own row with their rank and value are appended after the top list.
                if ((statsList = result.getVector("statsList")).size() > 0) {
                    PropertyTable stats = (PropertyTable) statsList.elementAt(0);
                    PropertyTable separator = new PropertyTable();
                    separator.put("posted", stats.get("posted"));
                    separator.put("value", new Integer(0));
                    separator.put("userName", "");
                    separator.put("rank", new Integer(0));
                    rankingEntries.addElement(separator);
                    PropertyTable own = new PropertyTable();
                    own.put("posted", stats.get("posted"));
                    own.put("value", stats.get("value"));
                    own.put("userName", userName);
                    own.put("rank", stats.get("rank"));
                    rankingEntries.addElement(own);
                } else if (!rankingEntries.isEmpty()) {
                    // An empty table adds no unranked own row, so screen 21 says that no rankings exist.
                    PropertyTable separator = new PropertyTable();
                    separator.put("posted", new Integer(0));
                    separator.put("value", new Integer(0));
                    separator.put("userName", "");
                    separator.put("rank", new Integer(0));
                    rankingEntries.addElement(separator);
                    PropertyTable own = new PropertyTable();
                    own.put("posted", new Integer(0));
                    own.put("value", new Integer(0));
                    own.put("userName", userName);
                    own.put("rank", new Integer(0));
                    rankingEntries.addElement(own);
                }
                showScreen(21);
            } else if (task == 1025) {
                try {
                    Vector statsList = result.getVector("statsList");
                    PropertyTable stats = (PropertyTable) statsList.elementAt(0);
                    stats.get("value");
                    stats.get("rank");
                } catch (Exception e) {
                }
            }
            return;
        }
        if (eventType == 3) {
            // A disconnect is handled only in state 1. Setting state 2 afterwards stops
            // pollConnection from reporting it again on the next poll.
            if (connection.connectionState == 1) {
                if (loggingOut) {
                    showScreen(1);
                    loggingOut = false;
                } else if (screenId != 1) {
                    dialogs.showMessage(15, JellyMIDlet.getString("bgui.smh.youHaveBeenDisconnected"));
                }
                connection.setConnectionState(2);
                return;
            }
        } else if (eventType == 2) {
            DescError error;
            // For login errors, codes 965, 719, 722 and 754 set connectionFailed, blank the
            // password field and the remembered password, and show the invalid-credentials page
            // 99. Any other code shows page 31.
            if ((error = connection.takeError()).task == 2) {
                if (error.code != 965 && error.code != 719 && error.code != 722 && error.code != 754) {
                    showScreen(31);
                } else {
                    connectionFailed = true;
                    loginScreen.setFieldText(LoginScreen.PASSWORD_FIELD, "");
                    rememberedPassword = "";
                    showScreen(99);
                }
            } else if (error.task == 242) {
                // Registration errors reach the registration screen only while it is showing
                // (screen 144 or 145).
                if (screenId == 144 || screenId == 145) {
                    registrationScreen.showError(error.code);
                }
            } else if (error.task == 5) {
                showScreen(3);
            } else if (error.task != 4 && error.task != 10) {
                if (error.task == 8) {
                    if (screenId == 2065) {
                        showScreen(33);
                    } else if (screenId == 2113) {
                        showScreen(3);
                    }
                } else if (error.task == 15) {
                    showScreen(40);
                } else if (error.task == 1024) {
                    showScreen(40);
                } else if (error.task == 11) {
                    showScreen(1);
                } else if (error.task == 243) {
                    showScreen(34);
                }
            } else if (screenId == 2061) {
                // A match error while waiting shows the quick-match failure page; while
                // cancelling, it returns to the online menu.
                showScreen(32);
            } else if (screenId == 2112) {
                showScreen(3);
            }
            // Code 989 adds the low-signal warning whatever the task.
            if (error.code == 989) {
                dialogs.showMessage(21, JellyMIDlet.getString("bgui.smh.lowSignalWarning"));
            }
        }
    }

    /**
     * Turns a challenge options string of space-terminated choice indices into one "- choice" line
     * per opponent option group, storing each index in selectedOptionIndices as it goes. It
     * returns null when a token lacks its trailing space, is not a number, or is out of range for
     * its group, or when there are more tokens than groups or array slots. Example: "1 0 " with
     * groups [Easy, Hard] and [Red, Blue] gives the lines "- Hard" and "- Red".
     */
    private String describeChallengeOptions(String options) {
        String text = "";
        int optionIndex = 0;
        while (options.length() > 0) {
            int end = options.indexOf(' ');
            if (end < 0 || selectedOptionIndices == null || opponentOptions == null
                    || optionIndex >= selectedOptionIndices.length || optionIndex >= opponentOptions.size()) {
                return null;
            }
            int value;
            try {
                value = Integer.parseInt(options.substring(0, end));
            } catch (NumberFormatException e) {
                return null;
            }
            OptionGroup group = (OptionGroup) opponentOptions.elementAt(optionIndex);
            if (group == null || group.choices == null || value < 0 || value >= group.choices.length) {
                return null;
            }
            // Indices are stored before later tokens are checked, so a null result can still leave
            // earlier slots changed.
            selectedOptionIndices[optionIndex] = value;
            text = text + "- " + group.choices[value] + "\n";
            options = options.substring(end + 1);
            optionIndex++;
        }
        return text;
    }

    /**
     * Shows the loading page, collects the other players into onlineUsers and works out
     * createdRoom for the mode, then prepares the game. It keeps the page up for at least two
     * seconds, hands the connection, this user and the players to the game, and gives the game
     * input.
     */
    private void launchGame(int mode, PropertyTable result) {
        boolean createdRoom = false;
        showScreen(2073);
        // repaint followed by serviceRepaints makes the loading page draw before the blocking work
        // below.
        repaint();
        serviceRepaints();
        SnapUser self = new SnapUser(userName, this.userId);
        // Mode 2 builds the player list from userList minus this user, and createdRoom is true
        // when nobody else is in it.
        if (mode != 1 && mode != 3 && mode != 0) {
            if (mode == 2) {
                onlineUsers = new Vector();
                Vector userList = result.getVector("userList");
                for (int index = 0; index < userList.size(); index++) {
                    if (!userName.equals(((PropertyTable) userList.elementAt(index)).getString("userName"))) {
                        String name = ((PropertyTable) userList.elementAt(index)).getString("userName");
                        String id = ((PropertyTable) userList.elementAt(index)).getString("userID");
                        onlineUsers.addElement(new SnapUser(name, id));
                    }
                }
                createdRoom = onlineUsers.size() == 0;
            }
        } else {
            Vector rivalList = result.getVector("rivalList");
            if (mode != 1 && mode != 3) {
                // Mode 0 takes createdRoom from the result; challenge modes 1 and 3 use
                // challengePending, which is true on the side that sent the challenge.
                createdRoom = result.getInt("createdRoom") == 1;
            } else {
                createdRoom = challengePending;
            }
            if (rivalList != null && rivalList.size() != 0) {
                // The first rival's name becomes the add-buddy prefill.
                prefillBuddyName = ((PropertyTable) rivalList.elementAt(initialBuddyIndex)).getString("userName");
            }
            onlineUsers = new Vector(rivalList.size());
            for (int index = 0; index < rivalList.size(); index++) {
                String name = ((PropertyTable) rivalList.elementAt(index)).getString("userName");
                String id = ((PropertyTable) rivalList.elementAt(index)).getString("userID");
                onlineUsers.addElement(new SnapUser(name, id));
            }
        }
        long startTime = System.currentTimeMillis();
        session.prepareGame();
        debugStatus = "returned";
        // Keep the loading screen up for at least two seconds
        try {
            // Example: if prepareGame took 700 ms, the thread sleeps the remaining 1300 ms; at
            // 2000 ms or more there is no sleep.
            long remaining = 2000L - (System.currentTimeMillis() - startTime);
            debugStatus = "sleep: " + remaining;
            if (remaining > 0L) {
                Thread.sleep(remaining);
            }
        } catch (InterruptedException e) {
            debugStatus = "EXC!! " + e.getClass();
        }
        // selectedOptionIndices also goes to the game, holding whatever the last option flow or
        // incoming challenge stored.
        session.startOnlineGame(mode, connection, self, onlineUsers, createdRoom, selectedOptionIndices);
        navigator.setTarget(session);
    }

    /**
     * Sends the removal to the server and drops the entry locally without waiting for a reply.
     */
    private void removeBuddy(Buddy buddy) {
        connection.sendRemoveBuddy(buddy.userId);
        buddies.removeElement(buddy);
    }

    /**
     * Case-insensitive lookup; returns false and sends nothing when no buddy has that name.
     */
    public final boolean removeBuddyByName(String name) {
        Buddy buddy;
        if ((buddy = findBuddyByName(name)) != null) {
            removeBuddy(buddy);
            return true;
        }
        return false;
    }

    /**
     * Compares lowercased names and returns the first match, or null.
     */
    private Buddy findBuddyByName(String name) {
        String lowerName = name.toLowerCase();
        for (int index = 0; index < buddies.size(); index++) {
            Buddy buddy;
            if ((buddy = (Buddy) buddies.elementAt(index)).name.toLowerCase().equals(lowerName)) {
                return buddy;
            }
        }
        return null;
    }

    /**
     * Removes the first buddy with exactly this id and rebuilds the buddy list when it is on
     * screen.
     */
    private void removeBuddyById(String id) {
        Enumeration enumeration = buddies.elements();
        while (enumeration.hasMoreElements()) {
            Buddy buddy;
            if ((buddy = (Buddy) enumeration.nextElement()).userId.equals(id)) {
                buddies.removeElement(buddy);
                break;
            }
        }
        if (screenId == 15) {
            showScreen(15);
        }
    }

    /** Insertion sort of the buddy list. */
    private void sortBuddies() {
        // Insertion sort by Buddy.compareTo: each entry shifts left past earlier entries that
        // compare greater than or equal to it, so it ends up ahead of equal ones.
        for (int index = 0; index < buddies.size(); index++) {
            Buddy buddy = (Buddy) buddies.elementAt(index);
            int position;
            Buddy previous;
            for (position = index; position > 0
                    && (previous = (Buddy) buddies.elementAt(position - 1)).compareTo(buddy) >= 0; position--) {
                buddies.setElementAt(previous, position);
            }
            buddies.setElementAt(buddy, position);
        }
    }

    /**
     * Map a key code to an action: 0 up, 1 down, 2 right, 3 left, 4 fire,
     * 5 and 6 the soft keys, -1 otherwise
     */
    public final int mapKey(int keyCode) {
        int gameAction;
        if ((gameAction = getGameAction(keyCode)) == Canvas.UP) {
            return 0;
        }
        if (gameAction == Canvas.DOWN) {
            return 1;
        }
        if (gameAction == Canvas.LEFT) {
            return 3;
        }
        if (gameAction == Canvas.RIGHT) {
            return 2;
        }
        if (gameAction == Canvas.FIRE) {
            return 4;
        }
        // Soft key codes are tested only after the game actions, so a key that reports a game
        // action never becomes 5 or 6.
        if (keyCode == leftSoftKeyCode) {
            return 5;
        }
        if (keyCode == rightSoftKeyCode) {
            return 6;
        }
        return -1;
    }

    /**
     * Shows the connecting page, then sends one index per opponent option group, each followed by
     * a space (for example "2 0 1 "), which is the format describeChallengeOptions parses.
     * optionIndices may be null only when there are no opponent option groups.
     */
    private void sendChallenge(Buddy buddy, int[] optionIndices) {
        showScreen(2065);
        String options = "";
        if (opponentOptions != null) {
            for (int index = 0; index < opponentOptions.size(); index++) {
                options = options + optionIndices[index] + " ";
            }
        }
        connection.sendChallenge(userId, userName, buddy.userId, options);
        challengePending = true;
    }

    /**
     * Uses the same options format as sendChallenge. players must hold count non-null buddies;
     * here these are the three setup slots, which the launch item allows only when all are ready.
     */
    private void sendGroupChallenge(Buddy[] players, int count, int[] optionIndices) {
        String options = "";
        if (opponentOptions != null) {
            for (int index = 0; index < opponentOptions.size(); index++) {
                options = options + optionIndices[index] + " ";
            }
        }
        String[] playerIds = new String[count];
        for (int index = 0; index < count; index++) {
            playerIds[index] = players[index].userId;
        }
        connection.sendGroupChallenge(userId, count, playerIds, options);
        challengePending = true;
        showScreen(2065);
    }

    /**
     * Wraps out-of-range indices: one past the end goes to 0, and -1 goes to the last account, so
     * with 3 accounts index 3 selects account 0. The password field gets the paired password, or
     * is blanked when savedPasswords is shorter.
     */
    private void selectSavedAccount(int index) {
        if (savedUsernames != null && savedUsernames.length > 0) {
            if (index >= savedUsernames.length) {
                this.savedAccountIndex = 0;
            } else if (index < 0) {
                this.savedAccountIndex = savedUsernames.length - 1;
            } else {
                this.savedAccountIndex = index;
            }
            loginScreen.setFieldText(0, savedUsernames[this.savedAccountIndex]);
            if (savedPasswords != null) {
                if (this.savedAccountIndex < savedPasswords.length) {
                    loginScreen.setFieldText(LoginScreen.PASSWORD_FIELD, savedPasswords[this.savedAccountIndex]);
                    return;
                }
                loginScreen.setFieldText(LoginScreen.PASSWORD_FIELD, "");
            }
        }
    }

    /**
     * Releasing a digit (key codes 48 to 57, the KEY_NUM constants) cancels the pending long-press
     * commit and tells an open ChatInput. Releasing Up or Down stops held scrolling.
     */
    public final void keyReleased(int keyCode) {
        if (keyCode > 47 && keyCode < 58) {
            pendingDigit = -1;
            frameCount = 0;
            if (ChatInput.getInstance().isOpen()) {
                ChatInput.getInstance().cancelDigit(keyCode);
            }
        }
        int action;
        if ((action = mapKey(keyCode)) == 0) {
            upHeld = false;
        }
        if (action == 1) {
            downHeld = false;
        }
    }

    public final void keyPressed(int keyCode) {
        DialogManager dialogs = DialogManager.getInstance();
        // The press time also restarts paint's 250 ms tick, so held-key effects count from here.
        lastInputTime = System.currentTimeMillis();
        int action = mapKey(keyCode);
        // Alternating # and * five times shows the version overlay
        if (!versionOverlayVisible && (keyCode == Canvas.KEY_POUND || keyCode == Canvas.KEY_STAR)) {
            // An attempt lasts two seconds from its first key; after that the count starts again.
            if (System.currentTimeMillis() - lastHashKeyTime > 2000L) {
                lastHashKeyTime = System.currentTimeMillis();
                hashKeyCount = 0;
            }
            // Even counts expect # and odd counts expect *, so # * # * # within two seconds
            // reaches 5. A wrong key resets both fields, and the next press starts a new attempt.
            if (keyCode == (hashKeyCount % 2 == 0 ? Canvas.KEY_POUND : Canvas.KEY_STAR)) {
                hashKeyCount++;
                if (hashKeyCount == 5) {
                    versionOverlayVisible = true;
                }
            } else {
                lastHashKeyTime = 0L;
                hashKeyCount = 0;
            }
        }
        // A digit press starts the long-press count; keyReleased cancels it.
        if (keyCode > 47 && keyCode < 58) {
            pendingDigit = keyCode - Canvas.KEY_NUM0;
            frameCount = 0;
        }
        // A pending dialog takes every key, soft keys included, and the screen sees none of them.
        if (dialogs.hasPending()) {
            dialogs.handleKey(keyCode);
            return;
        }
        if (action != 5 && action != 6) {
            if (action == 0) {
                upHeld = true;
            } else if (action == 1) {
                downHeld = true;
            }
            // On the help page Up and Down scroll the text, and paint keeps scrolling while they
            // are held.
            if (screenId == 7) {
                CreditsScreen credits = (CreditsScreen) this.currentScreen;
                if (action == 0) {
                    credits.selectPrevious();
                } else if (action == 1) {
                    credits.selectNext();
                }
                return;
            }
            // The about page clears the held flags, so paint does not scroll it.
            if (screenId == 8) {
                upHeld = false;
                downHeld = false;
                return;
            }
            // On list screens, Fire selects, Right or Down moves to the next row, and Left or Up
            // moves to the previous one.
            if (this.currentScreen instanceof ListMenuScreen) {
                ListMenuScreen menu = (ListMenuScreen) this.currentScreen;
                if (action == 4) {
                    onMenuItemSelected(menu);
                } else if (action != 3 && action != 0) {
                    if (action == 2 || action == 1) {
                        menu.selectNext();
                    }
                } else {
                    menu.selectPrevious();
                }
                return;
            }
            if (this.currentScreen instanceof AvatarMenuScreen) {
                AvatarMenuScreen avatars = (AvatarMenuScreen) this.currentScreen;
                // Fire on the avatar screen acts like the select soft key and applies the avatar.
                if (action == 4) {
                    handleSoftKey(5);
                } else if (action == 3) {
                    avatars.selectPreviousAvatar();
                } else if (action == 2) {
                    avatars.selectNext();
                }
                return;
            }
            if (this.currentScreen instanceof MessageInputScreen) {
                MessageInputScreen input = (MessageInputScreen) this.currentScreen;
                // Digit keys 2, 8, 4 and 6 may report as game actions, so they are excluded here
                // and reach handleKey as text input.
                if (action == 0 && keyCode != Canvas.KEY_NUM2) {
                    input.selectPrevious();
                } else if (action == 1 && keyCode != Canvas.KEY_NUM8) {
                    input.selectNext();
                } else if (action == 3 && keyCode != Canvas.KEY_NUM4) {
                    input.moveCursorLeft();
                } else if (action == 2 && keyCode != Canvas.KEY_NUM6) {
                    input.moveCursorRight();
                } else {
                    input.handleKey(keyCode);
                }
                return;
            }
            if (this.currentScreen instanceof LoginScreen) {
                LoginScreen login = (LoginScreen) this.currentScreen;
                if (action == 0 && keyCode != Canvas.KEY_NUM2) {
                    login.selectPrevious();
                } else if (action == 1 && keyCode != Canvas.KEY_NUM8) {
                    login.selectNext();
                } else if (action == 4 && keyCode != Canvas.KEY_NUM5) {
                    // Fire on a row other than the name and password fields toggles the save-login
                    // box; on those fields it activates text entry. Settings are saved either way.
                    if (login.focusIndex != 0 && login.focusIndex != LoginScreen.PASSWORD_FIELD) {
                        setRememberLogin(!rememberLogin);
                        if (rememberLogin) {
                            login.saveInfoField.setText("x");
                        } else {
                            login.saveInfoField.setText("");
                        }
                    } else {
                        login.activateField();
                    }
                    saveSettings();
                } else if (keyCode == Canvas.KEY_POUND) {
                    login.handleHashKey();
                } else if (keyCode == 17) {
                    // Key code 17 steps to the next saved account, wrapping back to the first.
                    selectSavedAccount(savedAccountIndex + 1);
                } else if (action == 3 && keyCode != Canvas.KEY_NUM4) {
                    login.moveCursorLeft();
                } else if (action == 2 && keyCode != Canvas.KEY_NUM6) {
                    login.moveCursorRight();
                } else {
                    login.handleKey(keyCode);
                }
                return;
            }
            if (this.currentScreen instanceof RegistrationScreen) {
                RegistrationScreen registration = (RegistrationScreen) this.currentScreen;
                if (action == 0 && keyCode != Canvas.KEY_NUM2) {
                    registration.selectPrevious();
                } else if (action == 1 && keyCode != Canvas.KEY_NUM8) {
                    registration.selectNext();
                } else if (keyCode == Canvas.KEY_POUND) {
                    registration.handleHashKey();
                } else if (action == 3 && keyCode != Canvas.KEY_NUM4) {
                    registration.moveCursorLeft();
                } else if (action == 2 && keyCode != Canvas.KEY_NUM6) {
                    registration.advanceCaret();
                } else {
                    registration.handleKey(keyCode);
                }
                return;
            }
            if (this.currentScreen instanceof ScoreScreen) {
                if (action == 0) {
                    ((ScoreScreen) this.currentScreen).selectPrevious();
                    return;
                }
                if (action == 1) {
                    ((ScoreScreen) this.currentScreen).selectNext();
                }
            }
            return;
        }
        // Only actions 5 and 6 reach this point.
        handleSoftKey(action);
    }

    /**
     * When more than 250 ms have passed since lastInputTime, advances frameCount, repeats held
     * scrolling and commits a held digit. It then draws the current screen, the version overlay, a
     * progress bar for ids with bit 0x800 set, and the heap line, and draws dialogs last so they
     * sit on top.
     */
    public final void paint(Graphics graphics) {
        if (System.currentTimeMillis() > lastInputTime + 250L) {
            frameCount++;
            lastInputTime = System.currentTimeMillis();
            if (currentScreen != null) {
                // Every text page is the same CreditsScreen, so held Up or Down scrolls any of
                // them by one step per tick.
                if (upHeld && currentScreen instanceof CreditsScreen) {
                    ((CreditsScreen) currentScreen).selectPrevious();
                }
                if (downHeld && currentScreen instanceof CreditsScreen) {
                    ((CreditsScreen) currentScreen).selectNext();
                }
                // Commit a held digit key as a plain digit after a short delay
                if (currentScreen instanceof LoginScreen && frameCount > 8 && pendingDigit > -1 && pendingDigit < 10) {
                    ((LoginScreen) currentScreen).commitChar((char) (pendingDigit + 48));
                    // Example: holding 7 sets pendingDigit to 7. After nine ticks, at least 2.25
                    // s, the character '7' (7 + 48) is committed, and pendingDigit is cleared so
                    // it is committed only once.
                    pendingDigit = -1;
                }
                if (currentScreen instanceof MessageInputScreen && frameCount > 8 && pendingDigit > -1 && pendingDigit < 10) {
                    ((MessageInputScreen) currentScreen).commitChar((char) (pendingDigit + 48));
                    pendingDigit = -1;
                }
                if (currentScreen instanceof RegistrationScreen && frameCount > 8 && pendingDigit > -1 && pendingDigit < 10) {
                    ((RegistrationScreen) currentScreen).inputChar((char) (pendingDigit + 48));
                    pendingDigit = -1;
                }
            }
        }
        // Screens draw through the renderer, so it must hold this frame's Graphics before the
        // current screen paints; the size is reapplied on every frame.
        renderer.graphics = graphics;
        currentScreen.setSize(ScreenConfig.getWidth(), ScreenConfig.getHeight());
        currentScreen.paint();
        // The version text is centred on the bottom edge over a filled rectangle of its own size.
        if (versionOverlayVisible) {
            int textWidth = BaseScreen.fontSmall.getStringWidth(versionText);
            int textHeight = BaseScreen.fontSmall.getStringHeight(versionText);
            int y = getHeight() - textHeight;
            int x = (getWidth() - textWidth) / 2;
            renderer.fillRect(x, y, textWidth, textHeight);
            renderer.setFont(BaseScreen.fontSmall);
            renderer.drawString(versionText, x, y);
        }
        // The ids with bit 0x800 set are the progress pages (2060, 2061, 2065, 2073, 2089, 2090,
        // 2112, 2113), which get a progress bar 40 pixels above the bottom.
        if ((screenId & 0x800) == 2048) {
            SplashCanvas.paintProgressBar(ScreenConfig.getHeight() - 40);
        }
        if (heapDebugEnabled) {
            drawHeapInfo();
        }
        DialogManager.getInstance().paint();
    }

    /**
     * Runs on the worker thread. It prepares the game, then loads the saved game (runMode 0) or
     * starts a new one with the chosen option indices (runMode 1), and hands input to the game.
     */
    public final void run() {
        try {
            System.currentTimeMillis();
            session.prepareGame();
            debugStatus = "returned";
            if (runMode == 0) {
                session.loadSavedGame();
            } else if (runMode == 1) {
                session.startNewGame(selectedOptionIndices);
            }
            debugStatus = "setPObj";
            navigator.setTarget(session);
        } catch (Exception e) {
            // A game that failed to load or start is dropped, so it is not offered as paused, and
            // the menu comes back in place of the loading screen.
            JellyMIDlet.views[0] = null;
            goToMainMenu();
        }
    }

    /**
     * Reads the first record of "BguiSettings": the volume as an int, the sound, vibration and
     * remember flags, then name and password as UTF strings only when the remember flag is set.
     * saveSettings must write the same order.
     */
    private void loadSettings() {
        RecordStore store = null;
        ByteArrayInputStream input = null;
        DataInputStream data = null;
        SoundPlayerCache sound = SoundPlayerCache.getInstance();
        try {
            // Opening without create throws when the store does not exist yet, which leads to the
            // defaults below.
            store = RecordStore.openRecordStore("BguiSettings", false);
            if (store.getNumRecords() > 0) {
                input = new ByteArrayInputStream(store.enumerateRecords(null, null, false).nextRecord());
                data = new DataInputStream(input);
                sound.setVolume(data.readInt());
                sound.enabled = data.readBoolean();
                vibrateEnabled = data.readBoolean();
                rememberLogin = data.readBoolean();
                if (rememberLogin) {
                    rememberedUserName = data.readUTF();
                    rememberedPassword = data.readUTF();
                    // An empty stored name means nothing is remembered; both fields become null,
                    // so the login form uses the saved account lists.
                    if (rememberedUserName.length() == 0) {
                        rememberedPassword = null;
                        rememberedUserName = null;
                    }
                }
            }
        } catch (Exception e) {
            // On any failure: volume 66, sound on, remember off and no remembered login. Vibration
            // keeps whatever value it had.
            rememberedUserName = null;
            rememberedPassword = null;
            sound.setVolume(66);
            sound.enabled = true;
            rememberLogin = false;
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
                if (data != null) {
                    data.close();
                }
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Writes the layout that loadSettings reads, overwriting the first record or adding one to an
     * empty store. All failures are swallowed, leaving the previous record in place.
     */
    private void saveSettings() {
        RecordStore store = null;
        ByteArrayOutputStream output = null;
        DataOutputStream data = null;
        try {
            store = RecordStore.openRecordStore("BguiSettings", true);
            output = new ByteArrayOutputStream();
            data = new DataOutputStream(output);
            SoundPlayerCache sound = SoundPlayerCache.getInstance();
            data.writeInt(sound.volume);
            data.writeBoolean(sound.enabled);
            data.writeBoolean(vibrateEnabled);
            data.writeBoolean(rememberLogin);
            if (rememberLogin) {
                // A null remembered name is written as two empty strings, which loadSettings reads
                // back as nothing remembered.
                if (rememberedUserName == null) {
                    data.writeUTF("");
                    data.writeUTF("");
                } else {
                    data.writeUTF(rememberedUserName);
                    data.writeUTF(rememberedPassword);
                }
            }
            data.flush();
            if (store.getNumRecords() > 0) {
                store.setRecord(store.enumerateRecords(null, null, false).nextRecordId(), output.toByteArray(),
                        0, output.size());
            } else {
                store.addRecord(output.toByteArray(), 0, output.size());
            }
        } catch (Exception e) {
        } finally {
            try {
                if (output != null) {
                    output.close();
                }
                if (data != null) {
                    data.close();
                }
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Handles at most one item per call, in priority order: disconnect (state 1, ignored while the
     * login progress page 2060 shows), then incoming message, task result, and error.
     */
    public final void pollConnection() {
        if (connection.connectionState == 1 && screenId != 2060) {
            handleEvent(3);
            return;
        }
        if (connection.hasIncomingMessage()) {
            handleEvent(0);
            return;
        }
        if (connection.hasTaskResult()) {
            handleEvent(1);
            return;
        }
        if (connection.hasError()) {
            handleEvent(2);
        }
    }

    /**
     * Returns false without vibrating when the device lacks support or vibration is turned off.
     */
    public final boolean vibrate(int duration) {
        if (ScreenConfig.vibrationSupported && vibrateEnabled) {
            return Display.getDisplay(midlet).vibrate(duration);
        }
        return false;
    }

    /**
     * Draws the used-heap line in the top-left corner with its own font. It resets the clip first
     * and restores the renderer's earlier state and font afterwards.
     */
    public static final void drawHeapInfo() {
        if (!heapDebugEnabled) {
            return;
        }
        savedGraphicsState = Renderer.getInstance().saveState();
        Renderer.getInstance().resetClip();
        long used = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
        // Example: total 2,000,000 and free 500,000 bytes give used 1,500,000, shown as 75% and
        // 1500K (divided by 1000).
        long percent = used * 100L / Runtime.getRuntime().totalMemory();
        previousFont = Renderer.getInstance().getFont();
        if (heapFont == null) {
            heapFont = new BitmapFont(1, -65536);
        }
        Renderer.getInstance().setFont(heapFont);
        Renderer.getInstance().drawString("used: " + percent + "% " + used / 1000L + "K " + debugStatus, 2, 2);
        Renderer.getInstance().restoreState(savedGraphicsState);
        Renderer.getInstance().setFont(previousFont);
    }
}
