/*
 * Drives a racing game's screens, input, sound, text and saved progress from one full-screen
 * canvas whose state is almost entirely static and shared between threads. The constructor starts
 * a loader thread in run(), which loads resources and starts a second thread that calls gameTick()
 * at most every 100 ms; the platform's key and visibility callbacks mostly just set flags or queue
 * commands for that loop. gameState selects what gameTick() updates and what paint() draws, and
 * menus are driven by parallel tables indexed by menu id, with updateMenuState() switching the
 * current rows. Menu actions pass through updateCommand(), wait out a short fade counted in
 * paint(), and then run in processMenuCommands(). Progress is kept in record stores holding one
 * record each, written by writeRecord() and read back in the same layout by readRecordStore().
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unity.CoreServices;

/**
 * One instance exists, stored in screen by the constructor so static methods can repaint it.
 * Static fields are touched by the loader thread, the tick thread and the platform's event thread;
 * the only lock in this class is SOUND_LOCK, taken by playSound() and hideNotify().
 */
public final class GameScreen extends FullCanvas implements Runnable, iGameConstants {
    
    protected static Image girlImage = null;
    /**
     * Set by the tick loop whenever the canvas is not shown; the first pass after it is shown
     * again clears it together with isMenuDrawn, so the whole menu is painted afresh.
     */
    private static boolean wasHidden = false;
    /**
     * Corners of the full screen in clockwise order, paired index by index with screenPolygonY;
     * paint() fills this polygon with translucent black for the fade between screens.
     */
    private static final int[] screenPolygonX = {0, SCREEN_WIDTH, SCREEN_WIDTH, 0};
    private static final int[] screenPolygonY = {0, 0, SCREEN_HEIGHT, SCREEN_HEIGHT};

    /**
     * Width in pixels of the loading bar that paint() fills. Loaders add to it step by step,
     * initRecordStore() takes it up to 176, and the start-up loader resets it to 0 when done.
     */
    protected static int loadingProgress = 0;
    
    /**
     * System time of the last tick; 0 means the loop has not ticked yet, so the first pass ticks
     * at once and also starts the frame counter.
     */
    private long lastTickTime = 0;
    /**
     * Minimum milliseconds between ticks, enforced by a busy wait in run(). gvroad.finalTime grows
     * by one per running race tick, so one unit of race time lasts at least this long.
     */
    protected static final int tickTime = 100;
    
    /**
     * Set from updateHighScores() when a race ends. exitRace() uses it to choose the high-score
     * page, and the first back command on that page consumes it to go to the track list instead.
     */
    private static boolean isNewHighScore = false;
    
    /**
     * Alpha of the black fade overlay, 0 to 255, grown by GAME_FADE_RATE on each painted frame
     * while isFading is set.
     */
    private static int fadeAmount = 0;
    /**
     * Number of painted frames a screen-changing command waits before it runs, counted down in
     * paint(). With a rate of 74 the overlay alpha goes 74, 148, 222, then is capped at 255 on the
     * fourth frame.
     */
    private static final int COMMAND_TIME = 4;

    private static final int GAME_FADE_RATE = 74;

    /**
     * While true, menu key presses are ignored, so no second command can be queued during a fade.
     */
    private static boolean isFading = false;
    /**
     * Frames left before processMenuCommands() may run the queued command. paint() decrements it
     * only while fading, and once it is 0 or less the next paint ends the fade.
     */
    private static int commandTimer = 0;
    /**
     * True until the first loadText() finishes; only that call allocates the MENU_TEXT arrays, and
     * later calls refill the same arrays for a new language.
     */
    private static boolean firstTime = true;
    /**
     * Set by pauseGame() when a pause arrives during the initialising or splash states.
     */
    protected static boolean loadInterrupted = false;

    /**
     * One Player per SOUND_FILES entry at the same index, rebuilt by loadSounds(). An entry stays
     * null when its player could not be created, and playSound() then plays nothing for that code.
     */
    protected static Player[] sounds = null;
    /**
     * The player started last. playSound() deallocates it before starting another, so at most one
     * sound from this class plays at a time.
     */
    protected static Player currentSound = null;
    /**
     * Index in sounds of the last sound started, used by the tick loop to release it when the
     * canvas is hidden.
     */
    protected static int previousSound = 0;
    public static final byte SOUND_CASH = 0;
    public static final byte SOUND_COLL = 1;
    public static final byte SOUND_BEEP = 2;
    public static final byte SOUND_GO = 3;
    public static final byte SOUND_WIN = 4;
    public static final byte SOUND_WIP = 5;

    /**
     * First skid sample; playSound() turns a request for it into entries 6 and 7 in turn.
     */
    public static final byte SOUND_SKID = 6;
    /**
     * The tune index; playSound() plays it even when the sound setting is off.
     */
    public static final byte SOUND_TUNE = 11;
    /**
     * Skid sample used last, cycled by playSound().
     */
    public static byte currentSkid = SOUND_SKID;
    
    /**
     * Resource base names indexed by sound code. createPlayer() adds ".mid" for tune, win and wip,
     * and ".amr" for the rest.
     */
    protected static final String[] SOUND_FILES = {"cash", "coll", "beep", "go", "win", "wip", "skid1", "skid2", "skid3", "skid4", "skid5", "tune"};
    protected static final short[] SOUND_SIZES = {21, 38, 14, 14, 23, 23, 17, 23, 17, 17, 17, 159};

    /**
     * The single canvas, set by the constructor and used by static code to request synchronous
     * repaints.
     */
    protected static GameScreen screen = null;
    protected static final int ANCHOR = Graphics.LEFT | Graphics.TOP;
    
    /**
     * Ticks counted in the last full second, computed by run() from fpsCount and startFps.
     */
    protected static int fps = 0;
    protected static int fpsCount = 0;
    protected static long startFps = 0;

    protected static final byte THREAD_SPLASH = 0;
    protected static final byte THREAD_GAME = 0;
    /**
     * Holds the threads started by the constructor and by run().
     */
    protected static final Thread[] gameThreads = {null, null};

    /**
     * Selected save slot. It indexes cash, tracksCurrent, tracksPayed, gameComplete and cars
     * directly, and names from currentPlayerIndex * 3.
     */
    protected static byte currentPlayerIndex = 0;
    
    /**
     * Record store names. Each store holds one record whose byte layout is fixed per name in
     * writeRecord() and read back in the same order by readRecordStore().
     */
    protected static final String RMS_SETTINGS = "settings";
    protected static final String RMS_PLAYER_NAMES = "names";
    protected static final String RMS_PLAYER_MONEY = "cash";
    protected static final String RMS_PLAYER_TRACKS = "tracks";
    protected static final String RMS_PLAYER_PAYED = "payed";
    protected static final String RMS_PLAYER_COMPLETE = "complete";
    protected static final String RMS_PLAYER_TIMES = "times";
    protected static final String RMS_PLAYER_CARS = "cars";
    protected static final String RMS_HS_VALUES = "hiscoreval";
    protected static final String RMS_HS_NAMES = "hiscorename";
    protected static final String RMS_IS_GHOST_UPLOADED = "ghupload";
    protected static final String RMS_PLAYER_GHOSTS = "plghost";
    protected static final String RMS_DOWNLOAD_GHOSTS = "dlghosts";
    protected static final String RMS_DOWNLOAD_GHOST_NAMES = "dlghostnames";
    protected static final String RMS_DOWNLOAD_GHOST_RANKS = "dlghostranks";
    protected static final String RMS_GHOSTS_ACTIVATED = "acghosts";
    protected static final String RMS_TIME_NAMES = "timenames";

    public static final int GUI_LINE_COLOUR = 0x10a0e0;

    /**
     * Three characters per save slot, slot i starting at i * 3. A '\0' first character marks an
     * empty slot, which the slot list shows as "---" and which leads to name entry when picked.
     */
    protected static final char[] names = new char[NUM_OF_PLAYERS * 3];
    protected static final int[] cash = new int[NUM_OF_PLAYERS];
    
    /**
     * Highest track index each player has unlocked; tracks above it are locked and cannot be
     * selected.
     */
    protected static final byte[] tracksCurrent = new byte[NUM_OF_PLAYERS];
    /**
     * Highest track index whose entry fee each player has paid; isTrackLocked() charges the fee
     * for a track above it and then raises this by one.
     */
    protected static final byte[] tracksPayed = new byte[NUM_OF_PLAYERS];
    /**
     * Per player; once true, finishing a race no longer updates the high-score table.
     */
    protected static final boolean[] gameComplete = new boolean[NUM_OF_PLAYERS];
    /**
     * Five upgrade levels per player, one per shop category. A level is the column of the next
     * cost in that category's UPGRADE_COSTS row, and a level past the row's end means fully
     * upgraded.
     */
    protected static final byte[][] cars = new byte[NUM_OF_PLAYERS][5];
    /**
     * Per track. The constructor sets every entry true; while an entry is true the connected menu
     * hides the upload entry and the cursor skips it.
     */
    protected static final boolean[] areGhostsUploaded = new boolean[NUM_OF_TRACKS];
    /**
     * The player's ghost per track, given 256 chars each by initRecordStore() before the store is
     * read, since readRecordStore() fills arrays of their existing length.
     */
    protected static final char[][] playerGhosts = new char[NUM_OF_TRACKS][];
    /**
     * Ghosts fetched from the network per track, also 256 chars each once initialised. Entries 3
     * and 4 hold the ghost's time, combined as (entry 3 << 8) + entry 4.
     */
    protected static final char[][] downloadedGhosts = new char[NUM_OF_TRACKS][];
    protected static final String[] downloadedGhostNames = new String[NUM_OF_TRACKS];
    protected static final int[] downloadedGhostRanks = new int[NUM_OF_TRACKS];
    /**
     * Per track, 0 or 1; the value also indexes MENU_OPTION_TEXT for the on/off label in the
     * connected menu.
     */
    protected static final byte[] areGhostsActivated = new byte[NUM_OF_TRACKS];
    /**
     * connected.last_status after the last upload; a negative value sends the flow to the
     * upload-failed page.
     */
    private static int lastRank = 0;
    /**
     * connected.retmess text from the last upload, shown on the success page after a forced line
     * break.
     */
    private static String uploadMessage = null;

    /**
     * Track identifiers passed to the network calls, one per track index; its length also marks
     * the last track, where no right chevron is drawn.
     */
    protected static final String[] connectedTrackNames = {"T01","T02","T03","T04","T05","T06","T07","T08","T09","T10","T11","T12",};
    /**
     * Best time per track in race ticks, formatted by gvroad.getTimeString() and kept in the times
     * store; exitRace() shows the entry of the track just raced.
     */
    protected static final int[] times = {650, 690, 700, 890, 600, 590, 770, 550, 600, 790, 1270, 800};
    /**
     * Three characters per track, track i starting at i * 3, shown after the best time in the
     * scrolling hint.
     */
    protected static final char[] timeNames = {'d','b', 'i', 'd','b', 'i', 'd','b', 'i', 'd','b', 'i', 'd','b', 'i', 'd','b', 'i', 'd','b', 'i','d','b', 'i', 'd','b', 'i', 'd','b', 'i', 'd','b', 'i', 'd','b', 'i'};
    
    protected static final byte SETTINGS_SOUND = 0;
    protected static final byte SETTINGS_MUSIC = 1;
    protected static final byte SETTINGS_CENTER = 2;
    protected static final byte SETTINGS_CONNECTED = 3;
    /**
     * Each setting is 0 or 1. The value is stored as is and also used directly as the index into
     * MENU_OPTION_TEXT for its label.
     */
    protected static final byte[] settings = {1, 1, 1, 1};

    /**
     * Compared with the last four number keys typed on the game menu. KEY_NUM0 to KEY_NUM9 equal
     * the character codes of '0' to '9', so stored key codes compare directly with these
     * characters.
     */
    protected static byte[] cheatCode = {'1', '9', '6', '7'};
    
    protected static final String[] hiScoreNames = new String[6];
    /**
     * Kept in descending order, which updateHighScores() relies on when it searches for the
     * insertion point from the bottom.
     */
    protected static final long[] hiScoreValues = {10000, 9000, 8000, 7000, 6000, 5000};
    
    protected static boolean checkingCheats = false;

    /**
     * Four-slot ring of the number keys typed, written at currentCheatDigit, which wraps back to 0
     * after slot 3.
     */
    protected static final byte[] currentCheat = new byte[4];
    protected static byte currentCheatDigit = 0;
    
    /**
     * Race input flags set in keyPressed() and cleared in keyReleased() and unPauseGame(); left
     * and right are kept mutually exclusive.
     */
    protected static boolean isPressingRight = false;
    protected static boolean isPressingLeft = false;
    protected static boolean isPressingUp = false;
    protected static boolean isPressingDown = false;
    protected static boolean isPressingNitro = false;
    /**
     * Set from the event thread to ask for a pause; the tick loop calls pauseGame() and clears it
     * at the start of its next pass, so the pause itself runs on the tick thread.
     */
    static boolean pauseASAP = false;

    /**
     * Labels of the four connected-menu entries, entry 0 being upload.
     */
    protected static final String[] CONNECTED_TEXT = new String[4];
    
    protected static String CONNECTED_TICKER_TEXT0 = null;
    protected static String CONNECTED_TICKER_TEXT1 = null;
    protected static String CONNECTED_TICKER_TEXT2 = null;

    /**
     * Per menu, per entry enabled flags, allocated by loadText() for each menu that has text.
     * Cursor moves step over disabled entries and drawMenu() gives them no row.
     */
    protected static final boolean[][] MENU_ACTIVE = new boolean[24][];
    /**
     * Strings per menu id, allocated and filled by loadText() from the language file; the
     * connected menu shares the track-select array.
     */
    protected static final String[][] MENU_TEXT = new String[24][];
    /**
     * Language names read from flag.bin in run() and used as the flag menu's text.
     */
    private static String[] FLAG_TEXT = null;
    /**
     * Position i is the language picked by flag menu entry i. The upper-case name builds the text
     * resource path "/" + LANG + ".bin", and the lower-case one is passed to CoreServices.init().
     */
    private static final String[] LANG_FILES = {"EN", "ES", "FR", "DE", "IT"};
    private static final String[] LANG_FILES_LC = {"en", "es", "fr", "de", "it"};
    private static String LANG = null;
    /**
     * Cleared when a forced language matches one of LANG_FILES, which skips the flag menu after
     * the splash.
     */
    boolean displayFlagScreen = true;
    
    protected static String paidText;
    protected static String wipeoutText;
    
    /**
     * Indices into portraits. Index 0 heads name entry and most text pages, and the challenge page
     * uses the track's trOpponent value as its index.
     */
    protected static final byte PORTRAIT_TEJ = 0;
    protected static final byte PORTRAIT_TYRESE = 1;
    protected static final byte PORTRAIT_SUKI = 2;
    protected static final byte PORTRAIT_SLAP = 3;
    protected static final byte PORTRAIT_BRIAN = 4;
    
    protected static Image gameLogo = null;
    protected static Image gradient = null;
    protected static Image leftSelectBar = null;
    protected static Image midSelectBar = null;
    protected static Image rightSelectBar = null;
    protected static Image leftSoftBar = null;
    protected static Image midSoftBar = null;
    protected static Image rightSoftBar = null;
    protected static final Image[] portraits = new Image[5];
    
    /**
     * Shop images, one per upgrade category, indexed by currentMenuIndex while in the shop.
     */
    protected static final Image[] chopShop = new Image[5];
    protected static Image chopLine = null;
    protected static Image chopGrad = null;
    protected static Image padlock = null;

    /**
     * Keeps the tick loop in run() going; set before the tick thread starts.
     */
    protected static boolean tickRunning = false;
    protected static final byte GAME_STATE_INITIALIZING = 0;
    protected static final byte GAME_STATE_SPLASH_SCREENS = 1;
    protected static final byte GAME_STATE_IN_GAME = 12;
    protected static final byte GAME_STATE_IN_MENUS = 14;
    protected static final byte GAME_STATE_EXITING = 15;
    protected static final byte GAME_STATE_LOADING = 16;
    protected static final byte GAME_STATE_UPLOADING = 17;
    protected static final byte GAME_STATE_DOWNLOADING = 18;
    /**
     * True after the new-game command, so picking an occupied slot asks before overwriting; the
     * show-players command clears it.
     */
    protected static boolean isNewGame = false;
    /**
     * Menu screens are painted in full only while this is false, after which only the scrolling
     * hint is redrawn each frame. Any command, a return from hiding and an upgrade clear it.
     */
    protected static boolean isMenuDrawn = false;
    /**
     * Selected entry of the current menu. In the shop it is the category, in the track list and
     * connected menu it is the track, and on name entry it is the item, the letters being items 1
     * to 3.
     */
    protected static byte currentMenuIndex = 0;
    /**
     * Selected entry within the connected menu, 0 to 3, kept apart from currentMenuIndex, which
     * holds the track there.
     */
    protected static byte localMenuIndex = 0;
    /**
     * Track shown before an upload or download, restored when the result page is left.
     */
    protected static byte lastTrack = 0;
    /**
     * CMD_NONE means no pending command. processMenuCommands() does nothing while it is set, and
     * it resets to CMD_NONE after handling any other command.
     */
    protected static byte currentCommand = CMD_NONE;
    protected static final int headingColour = 0x4080f0;
    protected static final int highlightColour = 0xf0f0f0;
    protected static final int backgroundColour = 0x708090;
    /**
     * Horizontal pixels between name-entry items.
     */
    protected static final int MENU_CHARACTER_SPACE = 15;
    /**
     * lastMenu is where a back command returns; suspendedMenu is the menu showing when the game
     * was suspended, restored on resume.
     */
    protected static byte currentMenu = 0;
    protected static byte lastMenu = 0;
    protected static byte suspendedMenu = 0;
    /**
     * Rows of MENU_TEXT, MENU_COMMANDS and MENU_OPTIONS for currentMenu, set together by
     * updateMenuState().
     */
    protected static String[] currentMenuText = null;
    protected static Image currentMenuImage = null;
    protected static byte[] currentMenuCommands = null;
    protected static byte[] currentMenuOptions = null;
    /**
     * The three letters being entered, reset to "AAA" whenever the main menu opens or a name is
     * saved.
     */
    protected static final char[] currentName = {'A','A','A',};
    protected static String pauseText;
    protected static String tauntText1;
    protected static String tauntText2;
    protected static String tauntText3;
    protected static String tauntText4;
    protected static String tauntText5;
    protected static String bestTimeText;
    
    /**
     * One row per shop category; the column is the car's current level in that category. For
     * example a level of 2 in category 0 costs 1250 to raise to 3, and row 1 ends after three
     * levels.
     */
    protected static final short[][] UPGRADE_COSTS = {
        {250, 700, 1250, 2000, 3500,},
        {500, 1000, 3000,},
        {250, 700, 1250, 2000, 3500,},
        {250, 700, 1250, 2000, 3500,},
        {250, 500, 1000, 1500, 2000,}
    };
    
    /**
     * The hint ticker restarts at the right edge when resetHintPosition is set; widthleft and
     * widthright are the soft-key label widths plus 2, stored by drawSlideMenu().
     */
    protected static boolean resetHintPosition = false;
    protected static int hintPosition = 0;
    protected static int widthright = 0;
    protected static int widthleft = 0;
    /**
     * Set by the loader thread when start-up loading finishes; volatile because the tick thread
     * spins on it in gameTick().
     */
    protected static volatile boolean isMenuResourcesLoaded = false;
    /**
     * Left text margin per menu id; menuYOffsets gives the heading's top for slide menus.
     */
    protected static final int[] menuXOffsets = {30, 30, 10, 30, 10, 2, 10, 10, 30, 30, 30, 20, 30, 30, 76, 10, 2, 2, 2, 2, 2, 2, 10};
    protected static final int[] menuYOffsets = {30, 30, 30, 30, 10, 10, 10, 10, 30, 30, 30, 10, 30, 30, 50, 10, 10, 10, 10, 10, 10, 10, 10};
    protected static String TEXT_PRIZE;
    protected static String TEXT_FEE;
    protected static String TEXT_CASH;
    protected static String optionText = "";
    /**
     * On/off labels indexed by a 0 or 1 value; optionWidth holds the wider one's width, used to
     * right-align them.
     */
    protected static final String[] MENU_OPTION_TEXT = new String[2];
    protected static String LOAD_TEXT = null;
    protected static String DOWNLOAD_TEXT = null;
    protected static String UPLOAD_TEXT = null;
    protected static int optionWidth = 0;

    /**
     * Soft-key labels indexed by the MENU_TEXT_ constants; the OK label is preset in run() so the
     * flag menu has one before any language loads.
     */
    protected static final String[] MENU_TEXT_KEYS = new String[5];
    
    protected static final byte MENU_TEXT_OK = 0;
    protected static final byte MENU_TEXT_MORE = 1;
    protected static final byte MENU_TEXT_BACK = 2;
    protected static final byte MENU_TEXT_MAIN = 3;
    protected static final byte MENU_TEXT_EXIT = 4;

    /**
     * Per menu id, the left soft-key label and, when a second value exists, the right one;
     * drawSoftKeyText() draws the right key only for two-entry rows.
     */
    protected static final byte[][] MENU_SOFT_KEYS = {
        {MENU_TEXT_OK},
        {MENU_TEXT_OK, MENU_TEXT_BACK},
        {MENU_TEXT_OK, MENU_TEXT_MAIN},
        {MENU_TEXT_OK, MENU_TEXT_MAIN},
        {MENU_TEXT_MORE, MENU_TEXT_EXIT},
        {MENU_TEXT_OK},
        {MENU_TEXT_OK, MENU_TEXT_BACK},
        {MENU_TEXT_OK, MENU_TEXT_BACK},
        {MENU_TEXT_OK},
        {MENU_TEXT_OK, MENU_TEXT_BACK},
        {MENU_TEXT_OK, MENU_TEXT_MAIN},
        {MENU_TEXT_OK},
        {MENU_TEXT_OK},
        {MENU_TEXT_OK},
        {MENU_TEXT_OK, MENU_TEXT_BACK},
        {MENU_TEXT_OK, MENU_TEXT_BACK},
        {MENU_TEXT_OK, MENU_TEXT_EXIT},
        {MENU_TEXT_OK},
        {MENU_TEXT_OK},
        {MENU_TEXT_OK},
        {MENU_TEXT_OK},
        {MENU_TEXT_OK},
        {MENU_TEXT_OK, MENU_TEXT_BACK},
    };
 
    /**
     * Per menu id, the command queued by the right soft key.
     */
    protected static final byte[] MENU_RIGHT_SOFT_COMMANDS = {
        CMD_NONE, CMD_MAIN_MENU, CMD_MAIN_MENU, CMD_MAIN_MENU, CMD_BACK, CMD_NONE, CMD_BACK, CMD_BACK, CMD_NONE, CMD_BACK, CMD_MAIN_MENU, CMD_NONE, CMD_NONE, CMD_NONE, CMD_BACK, CMD_BACK, CMD_POST_LATER, CMD_NONE, CMD_NONE, CMD_NONE, CMD_NONE, CMD_NONE, CMD_BACK,
    };
    
    /**
     * Per menu id, the command queued by select on each entry. In the connected menu the row is
     * indexed by localMenuIndex instead of currentMenuIndex.
     */
    protected static final byte[][] MENU_COMMANDS = {
        {CMD_NEW_GAME, CMD_SHOW_PLAYERS, CMD_SETUP, CMD_HIGH_SCORE, CMD_HELP, CMD_ABOUT, CMD_EXIT,},
        {CMD_SOUND, CMD_MUSIC, CMD_AUTO_CENTER, CMD_CONNECTED, CMD_MAIN_MENU,},
        {CMD_NONE, CMD_CURSOR_SELECT, CMD_CURSOR_SELECT, CMD_CURSOR_SELECT, CMD_SAVE_NAME,},
        {CMD_LOAD_GAME, CMD_LOAD_GAME, CMD_LOAD_GAME, CMD_LOAD_GAME,},
        {CMD_NEXT_HELP, CMD_NEXT_HELP, CMD_NEXT_HELP, CMD_NEXT_HELP, CMD_NEXT_HELP, CMD_NEXT_HELP, CMD_NEXT_HELP, CMD_NONE,},
        {CMD_BACK,},
        {CMD_UPGRADE, CMD_UPGRADE, CMD_UPGRADE, CMD_UPGRADE, CMD_UPGRADE,},
        {CMD_RACE, CMD_RACE, CMD_RACE, CMD_RACE, CMD_RACE, CMD_RACE, CMD_RACE, CMD_RACE, CMD_RACE, CMD_RACE, CMD_RACE, CMD_RACE,},
        {CMD_LOAD_LANGUAGE, CMD_LOAD_LANGUAGE, CMD_LOAD_LANGUAGE, CMD_LOAD_LANGUAGE, CMD_LOAD_LANGUAGE,},
        {CMD_OVERWRITE,},
        {CMD_SHOW_TRACKS, CMD_SHOP, CMD_CONNECTED_MENU, CMD_HELP, CMD_SOUND,},
        {CMD_BACK,},
        {CMD_RESUME,},
        {CMD_RESUME, CMD_SOUND, CMD_AUTO_CENTER, CMD_HELP, CMD_QUIT_RACE,},
        {CMD_EXIT,},
        {CMD_RACE,},
        {CMD_UPLOAD,},
        {CMD_SHOW_TRACKS,},
        {CMD_QUIT_UPLOAD,},
        {CMD_QUIT_DOWNLOAD,},
        {CMD_QUIT_UPLOAD,},
        {CMD_QUIT_DOWNLOAD,},
        {CMD_UPLOAD, CMD_DOWNLOAD_TOP, CMD_DOWNLOAD_NEXT, CMD_ACTIVATE_GHOST,},
    };

    /**
     * Per entry: ITM_OPTION shows an on/off label, ITM_TEXT is a heading drawn highlighted that
     * cannot be selected, and ITM_INITIAL is one letter of the name entry.
     */
    protected static final byte[][] MENU_OPTIONS = {
        {ITM_LINK, ITM_LINK, ITM_LINK, ITM_LINK, ITM_LINK, ITM_LINK, ITM_LINK, ITM_LINK,},
        {ITM_OPTION, ITM_OPTION, ITM_OPTION, ITM_OPTION, ITM_LINK,},
        {ITM_TEXT, ITM_INITIAL, ITM_INITIAL, ITM_INITIAL, ITM_LINK,},
        {ITM_LIST, ITM_LIST, ITM_LIST, ITM_LIST,},
        {ITM_PAGE, ITM_PAGE, ITM_PAGE, ITM_PAGE,},
        {ITM_TEXT,},
        {ITM_TEXT, ITM_TEXT, ITM_TEXT, ITM_TEXT, ITM_TEXT,},
        {ITM_LINK, ITM_LINK, ITM_LINK, ITM_LINK, ITM_LINK, ITM_LINK, ITM_LINK, ITM_LINK, ITM_LINK, ITM_LINK, ITM_LINK, ITM_LINK,},
        {ITM_LINK, ITM_LINK, ITM_LINK, ITM_LINK, ITM_LINK,},
        {ITM_TEXT,},
        {ITM_LINK, ITM_LINK, ITM_LINK, ITM_LINK, ITM_OPTION,},
        {ITM_LIST,},
        {ITM_TEXT,},
        {ITM_LINK, ITM_OPTION, ITM_OPTION, ITM_LINK, ITM_LINK,},
        {ITM_TEXT,},
        {ITM_TEXT,},
        {ITM_TEXT, ITM_TEXT,},
        {ITM_TEXT,},
        {ITM_TEXT,},
        {ITM_TEXT,},
        {ITM_TEXT,},
        {ITM_TEXT,},
        {ITM_LINK, ITM_LINK, ITM_LINK, ITM_OPTION,},
    };
    
    /**
     * Wrapped lines for page screens and name entry, built by wrapText() when a page opens.
     */
    protected static Vector vHelpPage = null;
    protected static boolean paused = false;
    /**
     * Selects what gameTick() updates and what paint() draws.
     */
    protected static byte gameState = GAME_STATE_INITIALIZING;
    protected static long pTime = 0;
    protected static Font smallFont = null;
    protected static Font largeFont = null;
    /**
     * The MIDlet used for the display, application properties and exit.
     */
    protected static GameMIDlet gameMidlet;
    /**
     * Shared stream for resource reads; each loader opens it, reads, closes it and sets it back to
     * null.
     */
    private static DataInputStream dis = null;

    /**
     * Splash frame: 0 shows one logo, 1 and above show the game logos, and once above 1 the splash
     * ends.
     */
    protected static byte splashFrame = 0;
    protected static long lastSplashtime = 0;
    protected static Image uLogo = null;
    protected static Image logoImage = null;
    /**
     * Track of the current or last race, and of the challenge being shown.
     */
    protected static byte trTrack = 0;
    /**
     * Per track, 0 for a four-car race or the opponent number 1 to 4 for a head-to-head. Challenge
     * text uses the value minus 1 as index, the portrait uses the value itself.
     */
    protected static final byte[] trOpponent = {0, 0, 2, 0, 0, 3, 0, 0, 1, 0, 0, 4};

    /**
     * Prizes for first, second and third place per track; the head-to-head tracks, those with an
     * opponent, have only a first prize.
     */
    protected static final int[][] trTrackPrizes = {
        {250, 150, 100},
        {500, 300, 200},
        {1000, 0, 0},
        {2000, 1000, 500},
        {3000, 1500, 750},
        {5000, 0, 0},
        {7500, 3000, 1500},
        {10000, 4000, 2000},
        {15000, 0, 0},
        {20000, 10000, 5000},
        {40000, 20000, 10000},
        {100000, 0, 0}
    };

    /**
     * Entry fee per track, paid once through isTrackLocked(); track 0 costs nothing.
     */
    protected static final short[] trTrackFees = {0, 50, 100, 200, 300, 500, 750, 1000, 2500, 5000, 10000, 20000,};
    public static final String[] TEXT_CHALLENGES = new String[4];
    public static final String[] TEXT_NAMES = new String[4];
    public static final String[] UPGRADE_HINTS = new String[5];
   
        
    /**
     * Sprites read with loadNokiaFormat(), loaded once.
     */
    protected static short[] pos0 = null;
    protected static short[] pos1 = null;
    protected static short[] wip0 = null;
    protected static short[] hud1 = null;
    protected static short[] hud2 = null;
    protected static short[] nitroIndicator = null;
    protected static Image numeralFont = null;
    protected static Image places  = null;
    protected static Image mph = null;
    protected static Image chevronImage = null;

    protected static boolean alphabetLoaded = false;
    /**
     * A character's position here is its glyph index into charX, charY and charW; characters not
     * found are given glyph 0's width and are not drawn.
     */
    private static String ALPHABET = "0123456789',()-/?@.:!\u00bf\u00a1\u00a9 _ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00ca\u00c2\u00db\u00d4\u00ce\u00c7\u00c9\u00c1\u00da\u00d3\u00cd\u00c8\u00c0\u00d9\u00d2\u00cc\u00cb\u00c4\u00dc\u00d6\u00cf\u00d1\"abcdefghijklmnopqrstuvwxyz\u00b0\u00ea\u00e2\u00fb\u00f4\u00ee\u00e7\u00e9\u00e1\u00fa\u00f3\u00ed\u00e8\u00e0\u00f9\u00f2\u00ec\u00eb\u00e4\u00fc\u00f6\u00ef\u00f1%$\u00df";
    private static Image alphabet;
    /**
     * Per glyph, the top-left of the glyph in the font image and its width; charH is shared by all
     * glyphs.
     */
    private static short[] charX;
    private static short[] charY;
    private static byte[] charW;
    protected static byte charH;
    protected static byte charSpacing;
    /**
     * Taken by playSound() and hideNotify() so a pause request and a sound change from different
     * threads do not interleave.
     */
    static final Object SOUND_LOCK = new Object();
    
  public volatile int debugdisplay = 0;
  public volatile int debugset=0;

    /**
     * Builds the canvas and starts the loader thread, which sees GAME_STATE_INITIALIZING and
     * loads. connected.init() runs first so the connected setting can start from connected.active;
     * a stored setting read later replaces it.
     */
    public GameScreen(GameMIDlet gameMidlet) {
        connected.init(gameMidlet);

        if (connected.active) {
            settings[SETTINGS_CONNECTED] = 1;
        } else {
            settings[SETTINGS_CONNECTED] = 0;
        }

        // Every track counts as uploaded and not activated until the stores are read, so the
        // upload entry stays hidden for a fresh save.
        for (int i = 0; i < areGhostsUploaded.length; i++) {
            areGhostsUploaded[i] = true;
            areGhostsActivated[i] = 0;
        }
        smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        largeFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        // Both the static screen reference and gvroad.screen are set before the thread starts,
        // since loading repaints through them.
        GameScreen.gameMidlet = gameMidlet;
        screen = this;
        gvroad.screen = this;
        // A failure to start the thread is swallowed, leaving the canvas with no loading.
        try {
            gameThreads[THREAD_SPLASH] = new Thread(this);
            gameThreads[THREAD_SPLASH].start();
        } catch (Throwable e) {
         
        }
    }

    
    /**
     * Reads every language string from "/" + LANG + ".bin" in one fixed order that must match the
     * file exactly: a leading short is skipped, then strings in the format readUTF() expects. Any
     * read error propagates to the caller. At the end it builds MENU_ACTIVE and optionWidth.
     */
    private static void loadText() throws Exception {
        dis = new DataInputStream(Class.forName("GameMIDlet").getResourceAsStream("/" + LANG + ".bin"));
        dis.readShort();
        // A high-score name already loaded from the store is kept, but its string is still read so
        // the stream stays in step.
        for (int i=0; i< GameScreen.hiScoreNames.length; i++) { 
        
            if (null==GameScreen.hiScoreNames[i]){
                GameScreen.hiScoreNames[i]=dis.readUTF();
            } else {
                dis.readUTF();
            }
        }
        for (int i = 0; i < TEXT_CHALLENGES.length; i++) {
            GameScreen.TEXT_CHALLENGES[i] = dis.readUTF();
        }
        for (int i = 0; i < UPGRADE_HINTS.length; i++) {
            GameScreen.UPGRADE_HINTS[i] = dis.readUTF();
        }
        GameScreen.wipeoutText = dis.readUTF();
        MENU_OPTION_TEXT[0] = dis.readUTF();
        MENU_OPTION_TEXT[1] = dis.readUTF();
        GameScreen.LOAD_TEXT = dis.readUTF();
        for (int i = 0; i < MENU_TEXT_KEYS.length; i++) {
            GameScreen.MENU_TEXT_KEYS[i] = dis.readUTF();
        }
        GameScreen.TEXT_PRIZE = dis.readUTF();
        GameScreen.TEXT_FEE = dis.readUTF();
        GameScreen.TEXT_CASH = dis.readUTF();
        // Array sizes here set how many strings each menu takes from the file, so a size change
        // needs a matching change to the file.
        if (firstTime) {
            MENU_TEXT[MENU_FRONT] = new String[7];
            MENU_TEXT[MENU_SETUP] = new String[5];
            MENU_TEXT[MENU_ENTER_NAME] = new String[5];
            MENU_TEXT[MENU_LOAD_GAME] = new String[1];
            MENU_TEXT[MENU_HELP] = new String[8];
            MENU_TEXT[MENU_HELP2] = new String[6];
            MENU_TEXT[MENU_ABOUT] = new String[1];
            MENU_TEXT[MENU_SHOP] = new String[5];            
            MENU_TEXT[MENU_TRACK_SELECT] = new String[12];
            // The flag menu is set to null, so the read loops take no strings for it and it gets
            // no MENU_ACTIVE row.
            MENU_TEXT[MENU_FLAG] = null;
            MENU_TEXT[MENU_ARE_YOU_SURE] = new String[1];
            MENU_TEXT[MENU_GAME_MENU] = new String[5];
            MENU_TEXT[MENU_HIGH_SCORE] = new String[1];
            MENU_TEXT[MENU_SUSPENDED] = new String[1];
            MENU_TEXT[MENU_PAUSED] = new String[5];
            MENU_TEXT[MENU_EXIT_CHECK] = new String[1];
            MENU_TEXT[MENU_NEW_RECORD_POST] = new String[2];
            MENU_TEXT[MENU_POST_LATER] = new String[1];
            MENU_TEXT[MENU_UPLOAD_SUCCESS] = new String[3];
            MENU_TEXT[MENU_DOWNLOAD_SUCCESS] = new String[1];
            MENU_TEXT[MENU_UPLOAD_FAIL] = new String[1];
            MENU_TEXT[MENU_DOWNLOAD_FAIL] = new String[1];
        }

        // Menu ids 0 to 14 are filled in id order; ids whose array is null take nothing.
        for (int i = 0; i < 15; i++) {
            if (null != MENU_TEXT[i]) {
                for (int j = 0; j < MENU_TEXT[i].length; j++) {
                    MENU_TEXT[i][j] = dis.readUTF();
                }
            }
        }
        // The connected menu shares the track-select array, so its heading shows the same track
        // names.
        MENU_TEXT[MENU_CONNECTED] = MENU_TEXT[MENU_TRACK_SELECT];
        GameScreen.pauseText = dis.readUTF();
        GameScreen.tauntText1 = dis.readUTF();
        GameScreen.tauntText2 = dis.readUTF();
        GameScreen.tauntText3 = dis.readUTF();
        GameScreen.tauntText4 = dis.readUTF();
        GameScreen.tauntText5 = dis.readUTF();
        GameScreen.bestTimeText = dis.readUTF();
        {int p = 3;
        // Countdown labels: entries 0 to 2 become "3", "2" and "1" from the falling p, and entry 3
        // comes from the file.
        for (int i = 0; i < 4; i++) {
            if (i == 3) {
                gvroad.start[i] = dis.readUTF();
            } else {
                gvroad.start[i] = "" + p;
            }
            p--;
        }
        }
        for (int i = 0; i < gvroad.pos.length; i++) {
            gvroad.pos[i] = dis.readUTF();
        }
        car.timeLabel = dis.readUTF();
        paidText = dis.readUTF();
        for (int i = 0; i < TEXT_NAMES.length; i++) {
            GameScreen.TEXT_NAMES[i] = dis.readUTF();
        }
        for (int i = 0; i < CONNECTED_TEXT.length; i++) {
            GameScreen.CONNECTED_TEXT[i] = dis.readUTF();
        }

        // A second block of menus, ids 16 to 21, follows the connected-menu labels in the file.
        for (int i = 16; i <= 21; i++) {
            if (null != MENU_TEXT[i]) {
                for (int j = 0; j < MENU_TEXT[i].length; j++) {
                    MENU_TEXT[i][j] = dis.readUTF();
                }
            }
        }

        GameScreen.DOWNLOAD_TEXT = dis.readUTF();
        GameScreen.UPLOAD_TEXT = dis.readUTF();
        GameScreen.CONNECTED_TICKER_TEXT0 = dis.readUTF();
        GameScreen.CONNECTED_TICKER_TEXT1 = dis.readUTF();
        GameScreen.CONNECTED_TICKER_TEXT2 = dis.readUTF();

        if (null != MENU_TEXT[MENU_HELP2]) {
            for (int j = 0; j < MENU_TEXT[MENU_HELP2].length; j++) {
                MENU_TEXT[MENU_HELP2][j] = dis.readUTF();
            }
        }

        // Each menu with text gets one flag per entry, all enabled. The load-game menu has one
        // text string but four commands, so its row is sized by its commands.
        for (int i = 0; i < GameScreen.MENU_ACTIVE.length; i++) {
            if (null != GameScreen.MENU_TEXT[i]) {
                if (i == MENU_LOAD_GAME) GameScreen.MENU_ACTIVE[i] = new boolean[GameScreen.MENU_COMMANDS[i].length];
                else GameScreen.MENU_ACTIVE[i] = new boolean[GameScreen.MENU_TEXT[i].length];
                
                for (int j = 0; j < GameScreen.MENU_ACTIVE[i].length; j++) {
                    GameScreen.MENU_ACTIVE[i][j] = true;
                }
            }
        }
        // The second setup entry is always disabled, so the cursor never stops on it.
        GameScreen.MENU_ACTIVE[MENU_SETUP][1] = false;
                    
        // Without a connection the game menu's third entry and the setup's fourth are disabled;
        // setMenus() later sets the game menu entry from the stored setting.
        if (!connected.active) {
            GameScreen.MENU_ACTIVE[MENU_GAME_MENU][2] = false;
            GameScreen.MENU_ACTIVE[MENU_SETUP][3] = false;
        }
        dis.close();
        dis = null;
        // optionWidth only grows, so after a language change it is the widest label of any
        // language loaded so far.
        for (int i = 0; i < MENU_OPTION_TEXT.length; i++) {

            if (stringWidth(GameScreen.MENU_OPTION_TEXT[i]) > GameScreen.optionWidth) {
                GameScreen.optionWidth = stringWidth(GameScreen.MENU_OPTION_TEXT[i]);
            }
        }
        firstTime = false;
    }

    /**
     * Loads the five portraits. Portrait 0 is kept if already loaded, the others are reloaded on
     * each call; a missing file leaves a null entry, since createImage() swallows errors.
     */
    protected static void loadPortraits() throws Exception {
        for (int i = 0; i < portraits.length; i++) {
            switch (i) {
                case 0:
                    if (portraits[i] == null) {
                        portraits[i] = GameScreen.createImage("/Tej.png");
                    }
                    break;
                case 1:
                    portraits[i] = GameScreen.createImage("/tyrese.png");
                    break;
                case 2:
                    portraits[i] = GameScreen.createImage("/Suki.png");
                    break;
                case 3:
                    portraits[i] = GameScreen.createImage("/slapjack.png");
                    break;
                case 4:
                    portraits[i] = GameScreen.createImage("/Bri.png");
                    break;
            }
        }
    }

    /**
     * Builds each track's ground background and clouds from palette files, then loads shop,
     * chevron, padlock and logo images and the portraits. The bar gains 2 per track and per shop
     * image, so from 40 it reaches 40 + 24 + 10 = 74 before being set to 90.
     */
    protected static void loadMenuImages() throws Exception {
        {
            for (int i = 0; i < NUM_OF_TRACKS; i++) {
        String[] dataNames;
        String[] paletteNames;
        dataNames = new String[]{gvroad.groundBackgroundData[i] + ".dat"};
        paletteNames = new String[] {gvroad.groundBackgroundPalettes[i] + ".plt"};
        // With a single palette file the merge returns one image, taken from index 0.
        Image[] merged=GameScreen.mergePaletteImageData(dataNames[0],paletteNames);
        gvroad.backgrounds[i]=merged[0];
        merged[0]=null;
        merged=null;
        dataNames = null;
        paletteNames = null;
        
        // All cloud images share one data file and differ only by palette, whose name is "cl" plus
        // the track's background palette name.
        dataNames = new String[] {"cl.dat"};
        paletteNames = new String[] {"cl" + gvroad.groundBackgroundPalettes[i] + ".plt"};
        merged=GameScreen.mergePaletteImageData(dataNames[0],paletteNames);
        gvroad.clouds[i]=merged[0];
        merged[0]=null;
        merged=null;
        dataNames = null;
        paletteNames = null;
        GameScreen.updateLoadingBar(GameScreen.loadingProgress+2);
            }
        }
        for ( int i = 0; i < GameScreen.chopShop.length; i++) {
            GameScreen.chopShop[i] = GameScreen.createImage("/chop" + i + ".png");
            GameScreen.updateLoadingBar(GameScreen.loadingProgress+2);
        }

        GameScreen.chevronImage = GameScreen.createImage("/chev.png");
        GameScreen.chopLine = GameScreen.createImage("/pl.png");
        GameScreen.chopGrad = GameScreen.createImage("/pg.png");
        GameScreen.padlock = GameScreen.createImage("/pad.png");
        // run() loads the logos first; this only loads them when they are missing.
        if(null==GameScreen.logoImage){
         GameScreen.logoImage = GameScreen.createImage("/dbi.png");
         GameScreen.uLogo = GameScreen.createImage("/ul.png");
        }
        loadPortraits();
        GameScreen.updateLoadingBar(90);
    }
     /**
      * Scales a size from level 7 down by (level + 1) / aDivisor with integer division, truncating
      * toward zero. With divisor 8, 16 at level 3 gives 16 * 4 / 8 = 8, and level 7 returns the
      * value unchanged. The result is cast to short.
      */
     protected static short getScaledValue(short aInputValue, short level, int aDivisor) {
        short output = 0;
        if (aInputValue != 0) {
            output = (short) (aInputValue * (level + 1) / aDivisor);
        }
        return output;
    }

   /**
    * Creates and realizes the player for one sound code: tune, win and wip are MIDI resources, the
    * others AMR. Any failure is swallowed; if creation fails the entry stays as it was.
    */
   private static final void createPlayer(int soundCode) {
        try {
            if ((soundCode != SOUND_TUNE) && (soundCode != SOUND_WIN)  && (soundCode != SOUND_WIP)) {
                sounds[soundCode] = Manager.createPlayer(Class.forName("GameMIDlet").getResourceAsStream("/" + SOUND_FILES[soundCode] + ".amr"), "audio/amr");
            } else {
                 sounds[soundCode] = Manager.createPlayer(Class.forName("GameMIDlet").getResourceAsStream("/" + SOUND_FILES[soundCode] + ".mid"), "audio/midi");
            }  
            sounds[soundCode].realize();
        } catch (Throwable e) {
            
        }
    }

    /**
     * Replaces sounds with a fresh array and creates one player per file. Old players are not
     * released here, so callers release them first, as loadRace() does with clearSounds().
     */
    private static final void loadSounds() {

        try {

            sounds = new Player[SOUND_FILES.length];

            for (int i = 0; i < SOUND_FILES.length; i++) {

                createPlayer(i);

            }
        } catch (Throwable e) {
            
        }
    }
    /**
     * Releases a player's resources; the Player can still be started again later.
     */
    private static final void clearSound(int soundCode) {
        try { if (null != sounds[soundCode]) sounds[soundCode].deallocate(); } catch (Throwable e) {}
    }

    /**
     * Requires sounds to be non-null.
     */
    private static final void clearSounds() {
        for (int i = 0; i < sounds.length; i++) {
            if (null != sounds[i]){
                clearSound(i);
            }
        }
    }
    /**
     * Runs in two roles chosen by gameState when the thread starts. The constructor's thread sees
     * GAME_STATE_INITIALIZING and loads start-up resources; the thread it starts sees the splash
     * state and runs the tick loop while tickRunning is set. Start-up errors are swallowed, which
     * leaves isMenuResourcesLoaded false.
     */
    public void run() {
        if (gameState == GAME_STATE_INITIALIZING) {

            try {
                uLogo = GameScreen.createImage("/ul.png");
                logoImage = GameScreen.createImage("/dbi.png");

                gameLogo = GameScreen.createImage("/glog.png");
                // The state must change to splash before the tick thread starts, otherwise that
                // thread would also take the loading branch.
                GameScreen.gameMidlet.display.setCurrent(this);
                updateGameState(GAME_STATE_SPLASH_SCREENS);
                updateLoadingBar(0);
                tickRunning = true;
                gameThreads[THREAD_GAME] = new Thread(this);
                gameThreads[THREAD_GAME].start();
                // Sounds, language names, stored settings, images and fonts load while the tick
                // thread already animates the splash.
                loadSounds();
                
                // flag.bin holds a leading short, skipped, then five language names.
                dis = new DataInputStream(Class.forName("GameMIDlet").getResourceAsStream("/flag.bin"));
                FLAG_TEXT = new String[5];
                dis.readShort();

                for (int i = 0; i < FLAG_TEXT.length; i++) {
                    FLAG_TEXT[i] = dis.readUTF();
                }
                GameScreen.MENU_TEXT[MENU_FLAG] = FLAG_TEXT;
                
                dis.close();
                dis = null;
                updateLoadingBar(18);
                
                // Stored settings are read only when some record store exists.
                if (null != RecordStore.listRecordStores()) {
                    readRecordStore(RMS_SETTINGS);
                } 
                MENU_TEXT_KEYS[MENU_TEXT_OK] = "OK";

                updateLoadingBar(32);
                gradient = GameScreen.createImage("/bgrad.png");
                leftSelectBar = GameScreen.createImage("/sbed.png");
                rightSelectBar = leftSelectBar;
                midSelectBar = GameScreen.createImage("/sbbod.png");
                leftSoftBar = GameScreen.createImage("/sked.png");
                rightSoftBar = leftSoftBar;
                midSoftBar = GameScreen.createImage("/skbod.png");
                updateLoadingBar(40);
                initFonts();
                loadMenuImages();
                gvroad.init_math();
                loadGraphicsOnce();
                // Releases the tick thread's wait in gameTick(); the bar resets to 0 for the next
                // loading screen.
                isMenuResourcesLoaded = true;
                loadingProgress = 0;
                
            } catch (Throwable e) {
                
            }
        } else {
            // Each pass handles pause requests and visibility, waits until tickTime has passed
            // since the previous tick, runs one tick and counts frames. An exception ends only the
            // current pass.
            while (tickRunning) {
                if (GameScreen.pauseASAP) {
                    GameScreen.pauseGame();
                    GameScreen.pauseASAP = false;
                }    
                
                // While hidden, the loop stops the current sound and, outside start-up, pauses the
                // game, and it keeps ticking.
                if (!this.isShown()) {
                    repaint();
                    serviceRepaints();
                    wasHidden = true;
                    
                    if (null != currentSound){
                        try {         
                            clearSound(previousSound);
                            currentSound = null;     
                        } catch (Throwable e) {
                        
                        }
                    }
                        
                    if (gameState != GAME_STATE_INITIALIZING && gameState != GAME_STATE_SPLASH_SCREENS) {
                        GameScreen.pauseGame();
                    }
                }

                // The first visible pass after hiding forces a full menu redraw.
                if (wasHidden && this.isShown()) {
                    wasHidden = false;
                    isMenuDrawn = false;
                }
                try {
                    if (lastTickTime == 0) {
                        lastTickTime = System.currentTimeMillis();
                        startFps = lastTickTime;
                        gameTick();
                    } else {
                        long tickTimeAcc = 0;
                        // Busy-waits until at least 100 ms have passed since the last tick; if a
                        // tick took 30 ms this spins for about 70 ms more, and a tick longer than
                        // 100 ms is followed at once.
                        while (tickTimeAcc < tickTime) {
                            tickTimeAcc = System.currentTimeMillis() - lastTickTime;
                        }
                        // Race time counts only running race ticks, excluding the countdown, the
                        // end, a wipeout and pauses.
                        if (gameState == GAME_STATE_IN_GAME && !gvroad.starting && !gvroad.ending && !gvroad.wipeout && !paused) {
                            gvroad.finalTime += 1;
                        }
                        lastTickTime = System.currentTimeMillis();
                        screen.gameTick();
                    }
                    // After more than a second, fps takes the count and the overshoot carries into
                    // the next second: at 1030 ms, startFps becomes now minus 30.
                    long fpsT = System.currentTimeMillis() - startFps;
                    if (fpsT > 1000) {
                        fps = fpsCount;
                        fpsCount = 0;
                        startFps = System.currentTimeMillis() - (fpsT - 1000);
                    }
                    fpsCount++;
                } catch (Throwable e) {
                }
            }
        }
    }
    /**
     * Pauses at most once until unPauseGame(). It stops the playing sound and, once language text
     * is loaded, switches to the paused menu from a race or to the suspended menu from other
     * menus, which records the menu left. Before text loads, only the flags change.
     */
    protected static void pauseGame() {
        if (!paused) {
            paused = true;

            if (GameScreen.gameState == GAME_STATE_INITIALIZING || GameScreen.gameState == GAME_STATE_SPLASH_SCREENS) {
                loadInterrupted = true;
            }

            if (currentSound != null) {
                try {
                    currentSound.deallocate();
                    currentSound = null;
                } catch (Exception e) { }
            }
            if (null != MENU_TEXT[MENU_SUSPENDED]) {
                if (gameState == GAME_STATE_IN_GAME) {
                    updateMenuState(MENU_PAUSED);
                } else if (gameState == GAME_STATE_IN_MENUS && currentMenu != MENU_PAUSED) {
                    updateMenuState(MENU_SUSPENDED);
                }
                updateGameState(GAME_STATE_IN_MENUS);
                // CMD_PAUSE starts no fade, and processMenuCommands() clears it without action; it
                // replaces any command pending at that moment.
                updateCommand(CMD_PAUSE);

            }
        }
    }

    /**
     * Rewrites some commands by context before queueing them. A left select after a new high score
     * goes to the track list. A select in the track list becomes no action on a locked track, or
     * the challenge page on a track with an opponent.
     */
    protected static final void updateCommand(byte aCommand) {
        if (currentMenu == MENU_HIGH_SCORE && aCommand == CMD_BACK) {
            if (isNewHighScore) {
                isNewHighScore = false;
                aCommand = CMD_SHOW_TRACKS;
            }
        }
        
        
        if (currentMenu == MENU_TRACK_SELECT && aCommand == CMD_RACE){
                if (isTrackLocked(currentMenuIndex, false)){
                aCommand = CMD_NONE;
                }
                else if (trOpponent[currentMenuIndex] != 0){
                    aCommand = CMD_CHALLENGE;
                }
            }

        // Any command, CMD_NONE included, replaces one still waiting to run.
        currentCommand = aCommand;

        // commands that switch screens fade the display out first
        if (
                currentCommand == CMD_ABOUT
                || currentCommand == CMD_BACK
                || currentCommand == CMD_CREDITS
                || currentCommand == CMD_EXIT
                || currentCommand == CMD_GAME_MENU
                || currentCommand == CMD_HELP
                || currentCommand == CMD_HIGH_SCORE
                || currentCommand == CMD_LOAD_GAME
                || currentCommand == CMD_MAIN_MENU
                || currentCommand == CMD_NEW_GAME
                || currentCommand == CMD_NEXT_HELP
                || currentCommand == CMD_RACE
                || currentCommand == CMD_SAVE_NAME
                || currentCommand == CMD_SETUP
                || currentCommand == CMD_SHOP
                || currentCommand == CMD_SHOW_PLAYERS
                || currentCommand == CMD_CHALLENGE
                ) {
            
            // Screen-changing commands restart the fade, so paint() counts COMMAND_TIME frames
            // before processMenuCommands() runs them; other commands run on the next tick.
            fadeAmount = 0;
            commandTimer = COMMAND_TIME;
            isFading = true;
        }
    }

    /**
     * Clears pause and all race input flags; keyReleased() ignores keys outside a race, so keys
     * let go in a menu would otherwise stay pressed.
     */
    protected static void unPauseGame() {
        paused = false;
        isPressingNitro = false;
        isPressingDown = false;
        isPressingUp = false;
        isPressingLeft = false;
        isPressingRight = false;
    }

    /**
     * Called by the platform when the canvas is hidden. During loading it only sets paused, so the
     * later switch to the race state diverts to the paused menu; during a running race it asks the
     * tick loop to pause.
     */
    public void hideNotify() {
        synchronized (SOUND_LOCK) {
            if (gameState == GAME_STATE_LOADING) {
                paused = true;
            }
            if (gameState == GAME_STATE_IN_GAME && !gvroad.wipeout && !gvroad.ending) {
                GameScreen.pauseASAP = true;
            }
        }
    }

    /**
     * Redrawing after a return is handled by the tick loop through wasHidden.
     */
    public void showNotify() {
    }

    /**
     * Maps keys to race flags during a running race, or to menu commands when no fade is in
     * progress. Menus with vertical lists take up and down; name entry, the shop, the track list
     * and the connected menu take left and right.
     */
    protected void keyPressed(final int keyCode) {
        if (gameState == GAME_STATE_IN_GAME && !gvroad.wipeout && !gvroad.ending) {
            if (keyCode == KEY_PAUSE) {
                GameScreen.pauseASAP= true;
            } else if (keyCode == KEY_LEFT || keyCode == KEY_LEFT_ALT) {//left
                // Pressing one direction releases the other, so only the latest of left and right
                // is held.
                if (isPressingRight) {
                    isPressingRight = false;
                }
                isPressingLeft = true;
            } else if (keyCode == KEY_RIGHT || keyCode == KEY_RIGHT_ALT) {//right
                if (isPressingLeft) {
                    isPressingLeft = false;
                }
                isPressingRight = true;
            } else if (keyCode == KEY_NITRO || keyCode == KEY_NITRO_ALT) {//fire action
                isPressingNitro = true;
            } else if (keyCode == KEY_UP || keyCode == KEY_UP_ALT) {//up
                isPressingUp = true;
            } else if (keyCode == KEY_DOWN || keyCode == KEY_DOWN_ALT) {//down
                isPressingDown = true;
            } else if (keyCode == -6) {//un pause
                // The raw code -6 clears paused while still in the race state.
                if (paused) {
                    paused = false;
                }
            }

        } else if (gameState == GAME_STATE_IN_MENUS && !isFading) {
            if (currentMenu == MENU_FRONT || currentMenu == MENU_SETUP || currentMenu == MENU_LOAD_GAME || currentMenu == MENU_ARE_YOU_SURE || currentMenu == MENU_GAME_MENU || currentMenu == MENU_PAUSED || currentMenu == MENU_FLAG) {
                if (keyCode == KEY_MENU_DOWN || keyCode == KEY_DOWN) {
                    updateCommand(CMD_CURSOR_DOWN);
                } else if (keyCode == KEY_MENU_UP || keyCode == KEY_UP) {
                    updateCommand(CMD_CURSOR_UP);
                }

                if (currentMenu == MENU_GAME_MENU) {
                    // Number keys go into the four-slot ring, the index wrapping from 3 back to 0.
                    if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
                        currentCheat[currentCheatDigit] = (byte) keyCode;
                        currentCheatDigit++;
                        if (currentCheatDigit > currentCheat.length - 1) {
                            currentCheatDigit = 0;
                        }
                    }
                    // The cheat check runs on its key only when no check is already under way.
                    if (keyCode == KEY_MENU_CHEAT && !checkingCheats) {
                        GameScreen.enableCheatModes();
                    }
                }
            } else if (currentMenu == MENU_ENTER_NAME || currentMenu == MENU_SHOP || currentMenu == MENU_TRACK_SELECT || currentMenu == MENU_CONNECTED) {

                // In these menus left and right queue cursor moves along the items, tracks or
                // categories.
                if (keyCode == KEY_RIGHT_ALT || keyCode == KEY_RIGHT) {
                    updateCommand(CMD_CURSOR_RIGHT);
                } else if (keyCode == KEY_LEFT || keyCode == KEY_LEFT_ALT) {//left
                    updateCommand(CMD_CURSOR_LEFT);
                }

                // In the connected menu up and down choose the entry; on a name letter they change
                // the letter.
                if (currentMenu == MENU_CONNECTED || currentMenuOptions[currentMenuIndex] == ITM_INITIAL) {
                    if (keyCode == KEY_MENU_UP || keyCode == KEY_UP) {
                        updateCommand(CMD_CURSOR_UP);
                    } else if (keyCode == KEY_MENU_DOWN || keyCode == KEY_DOWN) {
                        updateCommand(CMD_CURSOR_DOWN);
                    }
                }
            }

            // Select runs the command under the cursor, using localMenuIndex in the connected
            // menu. In the track list a track beyond tracksCurrent queues nothing.
            if (keyCode == KEY_MENU_SELECT || keyCode == KEY_NUM5) {
                if (currentMenu == MENU_CONNECTED) {
                    updateCommand(currentMenuCommands[localMenuIndex]);
                } else if (currentMenu != MENU_TRACK_SELECT || currentMenuIndex <= tracksCurrent[currentPlayerIndex]) {
                    updateCommand(currentMenuCommands[currentMenuIndex]);
                }

            } else if (keyCode == KEY_MENU_ALT) {
                updateCommand(MENU_RIGHT_SOFT_COMMANDS[currentMenu]);
            }
        }
    }

    protected void keyRepeated(final int keyCode) {
    }

    /**
     * Clears race flags only in the race state; both key codes of each direction clear the same
     * flag.
     */
    protected void keyReleased(final int keyCode) { 
        if (gameState == GAME_STATE_IN_GAME) {
            if (keyCode != KEY_PAUSE) {
                if(keyCode == KEY_LEFT) {
                 isPressingLeft = false;
                }
                else if (keyCode == KEY_LEFT_ALT) {//left
                    isPressingLeft = false;
                } else if(keyCode == KEY_RIGHT) {
                 isPressingRight = false;
                }
                else if (keyCode == KEY_RIGHT_ALT) {//right
                    isPressingRight = false;
                } else if (keyCode == KEY_NITRO || keyCode == KEY_NITRO_ALT) {//fire action
                    isPressingNitro = false;
                } else if(keyCode == KEY_UP) {
                        isPressingUp = false;
                    } else if (keyCode == KEY_UP_ALT) {
                    isPressingUp = false;
                } else if (keyCode == KEY_DOWN) {
                    isPressingDown = false;
                } else if (keyCode == KEY_DOWN_ALT) {//down
                    isPressingDown = false;
                }
            }
        }
    }

    /**
     * When the last four digits typed are cheatCode, adds 10000 cash and sets both track counters
     * to 11, saving each changed store; either way it then clears the digit buffer. checkingCheats
     * blocks a second # press meanwhile.
     */
    private static void enableCheatModes() {
        checkingCheats = true;
        // The last four digits typed start at currentCheatDigit, where the next one would go.
        boolean correct = true;
        for (int i = 0; i < cheatCode.length; i++) {
            // Example: after six digits d1 to d6 the slots hold d5, d6, d3, d4 and
            // currentCheatDigit is 2, so reading from slots 2, 3, 0, 1 gives d3, d4, d5, d6 in
            // typing order.
            correct &= currentCheat[(currentCheatDigit + i) % currentCheat.length] == cheatCode[i];
        }
        if (correct) {
            // Cash, paid tracks and unlocked tracks are each saved to their own store straight
            // away.
            cash[currentPlayerIndex] += 10000;
            writeRecord(RMS_PLAYER_MONEY);

            tracksPayed[currentPlayerIndex] = 11;
            tracksCurrent[currentPlayerIndex] = 11;
            writeRecord(RMS_PLAYER_PAYED);
            writeRecord(RMS_PLAYER_TRACKS);
            
        }
        currentCheatDigit = 0;
        for (int i = 0; i < currentCheat.length; i++) {
            currentCheat[i] = 0;
        }
        checkingCheats = false;
    }

    /**
     * Returns null instead of throwing when the bytes are not a valid image.
     */
    protected static Image createImage(byte[] data, int offset, int length){
        Image output = null;
        try {
            output = Image.createImage(data, offset, length);
        } catch (Exception ex) {
          }
        return output;
    }

    /**
     * Returns null instead of throwing when the resource is missing or cannot be decoded.
     */
    protected static Image createImage(String filename){
        Image output = null;
        try {
            output = Image.createImage(filename);
        } catch (Exception ex) {
          }
        return output;
    }

    /**
     * Advances one race tick: runs the start countdown, moves the road, and once the race has
     * ended or wiped out, waits out stateTimer before updating scores and leaving.
     */
    private static void updateGameLoop() {
        if (gvroad.starting) {
            // The sound is chosen from the value before this tick's decrement.
            if (gvroad.countdown == 40 ||
                    gvroad.countdown == 30 ||
                    gvroad.countdown == 20) {
                playSound(SOUND_BEEP);
            } else if (gvroad.countdown == 10) {
                playSound(SOUND_GO);
            }
            // The countdown falls 2 per tick. Each band of 10 therefore lasts 5 ticks, at least
            // 500 ms. The beeps at 40, 30 and 20 and the go at 10 only sound when the starting
            // value is even.
            gvroad.countdown = (byte) (gvroad.countdown - 2);
            // Picks the countdown label: above 40 gives 0, 31 to 40 gives 1, 21 to 30 gives 2, 10
            // to 20 gives 3, and below 10 the start is over. For example 38 shows label 1.
            if (gvroad.countdown > 40) {
                gvroad.countDownIndex = 0;
            } else {
                if (gvroad.countdown > 30) {
                    gvroad.countDownIndex = 1;
                } else {
                    if (gvroad.countdown > 20) {
                        gvroad.countDownIndex = 2;
                    } else {
                        if (gvroad.countdown >= 10) {
                            gvroad.countDownIndex = 3;
                        } else {
                            gvroad.starting = false;
                            gvroad.countDownIndex = 0;
                        }
                    }
                }
            }
        }

        // The road advances on every unpaused race tick, the countdown included.
        gvroad.update_road_buffer();
        gvroad.calc_road_screen_pos();

        // stateTimer drops 2 per tick and is held at 0; starting from 20, the race is left after
        // 10 ticks, at least one second.
        if (gvroad.ending || gvroad.wipeout) {
            gvroad.stateTimer -= 2;
            if (gvroad.stateTimer < 0) {
                gvroad.stateTimer = 0;
            }
            if (gvroad.stateTimer <= 0) {
                // Once a player's game is complete, further races leave the high scores alone;
                // gvroad.gamecomplete marks completion only after this race's score is counted.
                if (!gameComplete[currentPlayerIndex]) {
                    isNewHighScore = updateHighScores();
                    if (gvroad.gamecomplete)
                    {
                        gameComplete[currentPlayerIndex] = true;
                    }
                }
                exitRace();
            }
        }
    }

    /**
     * Plays one sound at a time under SOUND_LOCK. With the sound setting off only the tune plays.
     * The previous player is released before the new one starts, and a null entry plays nothing.
     */
    protected static final void playSound(byte soundCode) {
        synchronized (SOUND_LOCK) {
            if (settings[SETTINGS_SOUND] == 1 || soundCode == SOUND_TUNE) {

                // skid sounds alternate between the two skid samples
                if (soundCode == SOUND_SKID) {
                    // Skids alternate: from 6 the next is 7, then 8 wraps back to 6.
                    currentSkid++;
                    if (currentSkid == SOUND_SKID + 2) {
                        currentSkid = SOUND_SKID;
                    }

                    soundCode = currentSkid;
                }

                if (currentSound != null) {
                    try {
                        currentSound.deallocate();
                    } catch (Exception e) { }
                }

                // previousSound lets the tick loop release this sound when the canvas is hidden.
                currentSound = sounds[soundCode];
                previousSound = soundCode;

                if (currentSound != null) {
                    try {
                        currentSound.deallocate();
                        currentSound.start();
                    } catch (Exception e) { }
                }
            }
            
        }
    }

    /**
     * Wraps the letter being edited to stay within 'A' to 'Z'; letters are items 1 to 3, hence
     * currentMenuIndex - 1. For example 'A' moved up becomes '@', which wraps to 'Z'.
     */
    private static final void checkEndOfAlphabet() {

        if (currentName[currentMenuIndex - 1] > 'Z') {
            currentName[currentMenuIndex - 1] = 'A';
        }
        if (currentName[currentMenuIndex - 1] < 'A') {
            currentName[currentMenuIndex - 1] = 'Z';
        }
    }

    /**
     * Wraps localMenuIndex over the connected menu's commands, 0 to 3: below 0 goes to 3 and above
     * 3 goes to 0.
     */
    private static final void checkEndOfLocalMenu() {
        int min = 0;
        int max = currentMenuCommands.length - 1;

        if (localMenuIndex < min) {
            localMenuIndex = (byte) max;
        }

        if (localMenuIndex > max) {
            localMenuIndex = (byte) min;
        }
    }

    /**
     * Keeps currentMenuIndex inside the current menu. For the front menu's seven commands, index 7
     * wraps to 0 and -1 wraps to 6; in the track list, index 12 stops at 11.
     */
    private static final void checkEndOfMenu() {
        int min = 0;
        // a leading heading is skipped unless it is the menu's only entry, as in updateMenuState
        if (currentMenuOptions[0] == ITM_TEXT && currentMenuOptions.length > 1) {
            if (currentMenu != MENU_SHOP && currentMenu != MENU_TRACK_SELECT && currentMenu != MENU_CONNECTED) {
                min = 1;
            }
        }
        int max = 0;
        // The connected menu has four commands of its own but its index is a track, so its range
        // comes from the track-select row, 0 to 11.
        if (currentMenu == MENU_CONNECTED) {
            max = MENU_COMMANDS[MENU_TRACK_SELECT].length - 1;
        } else {
            max = currentMenuCommands.length - 1;
        }

        // slide menus stop at the ends, the other menus wrap around
        if (currentMenu == MENU_SHOP || currentMenu == MENU_TRACK_SELECT || currentMenu == MENU_CONNECTED) {
            if (currentMenuIndex < min)
            {
                currentMenuIndex = (byte) min;
            }

            if (currentMenuIndex > max)
            {
                currentMenuIndex = (byte) max;
            }
        } else {
            if (currentMenuIndex < min) {
                currentMenuIndex = (byte) max;
            }

            if (currentMenuIndex > max) {
                currentMenuIndex = (byte) min;
            }
        }
    }

    /**
     * Clears the current slot's cash, tracks and upgrades and saves them with the slot names, so
     * callers set the new name first.
     */
    private static void resetPlayer(){
                cash[currentPlayerIndex] = 0;
                tracksCurrent[currentPlayerIndex] = 0;
                tracksPayed[currentPlayerIndex] = 0;
                for (int i = 0; i < cars[currentPlayerIndex].length; i++) {
                    cars[currentPlayerIndex][i] = 0;
                }
                writeRecord(RMS_PLAYER_NAMES);
                writeRecord(RMS_PLAYER_MONEY);
                writeRecord(RMS_PLAYER_TRACKS);
                writeRecord(RMS_PLAYER_PAYED);
                writeRecord(RMS_PLAYER_CARS);
    }

    /**
     * Runs the queued command once the fade timer reaches 0. Any command first clears isMenuDrawn,
     * so the next paint redraws the whole menu. Branches that return early have just queued a
     * follow-up result command and must not reset it to CMD_NONE.
     */
    private static void processMenuCommands() {
        if (currentCommand != CMD_NONE) {
            // While a fade counts down the command stays queued; paint() lowers commandTimer once
            // per frame.
            if (commandTimer > 0) {
                return;
            }
            isMenuDrawn = false;

            // Opening the main menu resets the name being entered.
            if (currentCommand == CMD_MAIN_MENU) {
                currentName[0] = 'A';
                currentName[1] = 'A';
                currentName[2] = 'A';
                updateMenuState(MENU_FRONT);
            }

            // A flag was picked: the language at the cursor is loaded, then the loading screen
            // shows while the stores are read or created. Even if loading fails, the front menu
            // opens.
            if (currentCommand == CMD_LOAD_LANGUAGE) {

                LANG = LANG_FILES[currentMenuIndex];
                CoreServices.init(gameMidlet, LANG_FILES_LC[currentMenuIndex]);

                try {
                    paused = false;
                    loadText();
                    updateGameState(GAME_STATE_LOADING);
                    GameScreen.updateLoadingBar(0);
                    initRecordStore();
                    updateGameState(GAME_STATE_IN_MENUS);
                } catch (Throwable e) {
                    
                }
                updateMenuState(MENU_FRONT);
                updateLoadingBar(0);
            }

            // New game and show players both open the slot list; isNewGame decides whether picking
            // an occupied slot asks first.
            if (currentCommand == CMD_NEW_GAME) {

                isNewGame = true;
                updateMenuState(MENU_LOAD_GAME);
            } else if (currentCommand == CMD_LOAD_GAME) {
                // An empty slot goes to name entry with its prompt wrapped to 188 pixels; an
                // occupied slot asks to overwrite after a new game, or opens the game menu
                // otherwise.
                currentPlayerIndex = currentMenuIndex;

                if (names[currentPlayerIndex * 3] == '\0') {
                    updateMenuState(MENU_ENTER_NAME);
                    vHelpPage = GameScreen.wrapText(188, currentMenuText[0], smallFont);
                } else if (isNewGame) {
                    updateMenuState(MENU_ARE_YOU_SURE);
                } else {
                    updateMenuState(MENU_GAME_MENU);
                }
            } else if (currentCommand == CMD_SHOW_PLAYERS) {
                isNewGame = false;
                updateMenuState(MENU_LOAD_GAME);
            } else if (currentCommand == CMD_SAVE_NAME) {
                // The entered letters are copied into the slot's three characters before
                // resetPlayer() saves the names with the cleared progress.
                int to = currentPlayerIndex * 3;
                for (int i = to, j = 0; i < to + 3; i++, j++) {
                    names[i] = currentName[j];
                }
                currentName[0] = 'A';
                currentName[1] = 'A';
                currentName[2] = 'A';
                resetPlayer();
                updateMenuState(MENU_GAME_MENU);
            } else if (currentCommand == CMD_CONNECTED_MENU) {
                // Opens on the player's furthest track, overriding the index updateMenuState()
                // set; localMenuIndex keeps its last value but moves off the hidden upload entry.
                updateMenuState(MENU_CONNECTED);
                currentMenuIndex = tracksCurrent[
                        currentPlayerIndex];
                if (localMenuIndex == 0 && areGhostsUploaded[currentMenuIndex]) {
                    localMenuIndex++;
                }
            } else if (currentCommand == CMD_ACTIVATE_GHOST) {
                // Flips the track's ghost between on and off and saves it.
                if (areGhostsActivated[currentMenuIndex] == 1) {
                    areGhostsActivated[currentMenuIndex] = 0;
                } else {
                    areGhostsActivated[currentMenuIndex] = 1;
                }
                writeRecord(RMS_GHOSTS_ACTIVATED);
            } else if (currentCommand == CMD_DOWNLOAD_TOP) {
                // Shows the download screen synchronously, then blocks on the network call. A
                // negative status queues the failure page and returns so the final CMD_NONE does
                // not wipe it; success stores ghost, name and rank, saves them and queues the
                // success page.
                gameState = GAME_STATE_DOWNLOADING;
                loadingProgress = 0;
                lastTrack = currentMenuIndex;
                screen.repaint();
                screen.serviceRepaints();
                try {
                    connected.load_ghost(false, connectedTrackNames[currentMenuIndex]);
                } catch (Throwable e) { }
                gameState = GAME_STATE_IN_MENUS;
                if (connected.last_status < 0) {
                    updateCommand(CMD_DOWNLOAD_FAIL);
                    return;
                }
                downloadedGhosts[currentMenuIndex] = connected.loaded_ghost_data;
                downloadedGhostNames[currentMenuIndex] = String.valueOf(connected.network_ghost_name);
                downloadedGhostRanks[currentMenuIndex] = connected.ghost_rank;
                
                writeRecord(RMS_DOWNLOAD_GHOST_RANKS);
                writeRecord(RMS_DOWNLOAD_GHOST_NAMES);
                writeRecord(RMS_DOWNLOAD_GHOSTS);
                updateCommand(CMD_DOWNLOAD_SUCCESS);
                return;
            } else if (currentCommand == CMD_DOWNLOAD_NEXT) {
                // Same as the top download, but passes true to load_ghost().
                gameState = GAME_STATE_DOWNLOADING;
                lastTrack = currentMenuIndex;
                loadingProgress = 0;
                screen.repaint();
                screen.serviceRepaints();
                try {
                    connected.load_ghost(true, connectedTrackNames[currentMenuIndex]);
                } catch (Throwable e) { }
                gameState = GAME_STATE_IN_MENUS;
                if (connected.last_status < 0) {
                    updateCommand(CMD_DOWNLOAD_FAIL);
                    return;
                }
                downloadedGhosts[currentMenuIndex] = connected.loaded_ghost_data;
                downloadedGhostNames[currentMenuIndex] = String.valueOf(connected.network_ghost_name);
                downloadedGhostRanks[currentMenuIndex] = connected.ghost_rank;
                
                writeRecord(RMS_DOWNLOAD_GHOST_RANKS);
                writeRecord(RMS_DOWNLOAD_GHOST_NAMES);
                writeRecord(RMS_DOWNLOAD_GHOSTS);
                updateCommand(CMD_DOWNLOAD_SUCCESS);
                return;
            } else if (currentCommand == CMD_UPLOAD) {
                // From the connected menu, the chosen track's own ghost is sent and trTrack is set
                // to it; otherwise, after a race, the raced track's entry is sent. The player's
                // cash and name are posted next either way, then a negative rank leads to the
                // failure page.
                if (currentMenu == MENU_CONNECTED) {
                    trTrack = currentMenuIndex;
                }

                lastTrack = currentMenuIndex;
                loadingProgress = 0;

                gameState = GAME_STATE_UPLOADING;
                screen.repaint();
                screen.serviceRepaints();
                if (currentMenu == MENU_CONNECTED) {
                    connected.saving_ghost_data = playerGhosts[currentMenuIndex];
                    connected.post_ghost(times[currentMenuIndex], connectedTrackNames[currentMenuIndex]);
                } else {
                    connected.post_ghost(times[trTrack], connectedTrackNames[trTrack]);

                }
                uploadMessage = connected.retmess.toString();
                lastRank = connected.last_status;
                int nameStart = currentPlayerIndex * 3;
                // The three name characters of the current slot, passed to post_score().
                char[] pn = {names[nameStart], names[nameStart + 1], names[nameStart + 2]};
                connected.post_score(cash[currentPlayerIndex], pn);
                gameState = GAME_STATE_IN_MENUS;
                if (lastRank < 0) {
                    updateCommand(CMD_UPLOAD_FAIL);
                    return;
                }
                // The track is marked uploaded only on success, which hides its upload entry from
                // then on.
                areGhostsUploaded[trTrack] = true;
                writeRecord(RMS_IS_GHOST_UPLOADED);
                updateCommand(CMD_UPLOAD_SUCCESS);
                return;
            } else if (currentCommand == CMD_QUIT_DOWNLOAD) {
                // Leaving a download result returns to the connected menu on the track it was
                // about.
                updateMenuState(MENU_CONNECTED);
                currentMenuIndex = lastTrack;
                return;
            } else if (currentCommand == CMD_QUIT_UPLOAD) {
                // After an upload from the connected menu it returns there, off the now hidden
                // upload entry; after the post-race offer it returns to the track list on the
                // raced track.
                if (lastMenu != MENU_NEW_RECORD_POST) {
                    updateMenuState(MENU_CONNECTED);
                    currentMenuIndex = lastTrack;

                    if (localMenuIndex == 0 && areGhostsUploaded[currentMenuIndex]) {
                        localMenuIndex++;
                    }
                    return;
                }
                updateMenuState(MENU_TRACK_SELECT);
                currentMenuIndex = trTrack;
            } else if (currentCommand == CMD_POST_LATER) {
                // Result pages show their text wrapped to 206 pixels.
                updateMenuState(MENU_POST_LATER);
                vHelpPage = GameScreen.wrapText(206, currentMenuText[currentMenuIndex], smallFont);
            } else if (currentCommand == CMD_DOWNLOAD_FAIL) {
                updateMenuState(MENU_DOWNLOAD_FAIL);
                vHelpPage = GameScreen.wrapText(206, currentMenuText[currentMenuIndex], smallFont);
            } else if (currentCommand == CMD_DOWNLOAD_SUCCESS) {
                updateMenuState(MENU_DOWNLOAD_SUCCESS);
                vHelpPage = GameScreen.wrapText(206, currentMenuText[currentMenuIndex], smallFont);
            } else if (currentCommand == CMD_UPLOAD_FAIL) {
                updateMenuState(MENU_UPLOAD_FAIL);
                vHelpPage = GameScreen.wrapText(206, currentMenuText[currentMenuIndex], smallFont);
            } else if (currentCommand == CMD_UPLOAD_SUCCESS) {
                updateMenuState(MENU_UPLOAD_SUCCESS);
                // The "<" word forces the server's message onto new lines after the heading.
                vHelpPage = GameScreen.wrapText(206, currentMenuText[0] + " < " + uploadMessage, smallFont);
            } else if (currentCommand == CMD_SETUP) {
                updateMenuState(MENU_SETUP);
            } else if (currentCommand == CMD_HELP) {
                updateMenuState(MENU_HELP);
                vHelpPage = GameScreen.wrapText(207, currentMenuText[currentMenuIndex], smallFont);
            } else if (currentCommand == CMD_ABOUT) {
                updateMenuState(MENU_ABOUT);
                vHelpPage = GameScreen.wrapText(SCREEN_WIDTH - 2 * menuXOffsets[currentMenu], currentMenuText[currentMenuIndex], smallFont);
            } else if (currentCommand == CMD_EXIT) {
                // The first exit command asks for confirmation; from the confirmation page it
                // releases sounds and enters the exiting state, where gameTick() replays the
                // splash frames and then destroys the MIDlet.
                if (currentMenu == MENU_EXIT_CHECK) {
                    loadingProgress = 0;
                    clearSounds();
                    updateGameState(GAME_STATE_EXITING);
                    splashFrame = 0;
                } else {
                    updateMenuState(MENU_EXIT_CHECK);
                }
            } else if (currentCommand == CMD_UPGRADE) {
                // Buys the next level if the category has one and cash covers it. Example:
                // category 1 at level 2 costs 3000; afterwards the level is 3, past the row's end,
                // so nothing more can be bought and the shop shows "---".
                byte carIndex = currentMenuIndex;
                byte carLevel = cars[currentPlayerIndex][currentMenuIndex];

                if(cars[currentPlayerIndex][currentMenuIndex] <= UPGRADE_COSTS[currentMenuIndex].length - 1){
                    short upgradeCost = UPGRADE_COSTS[carIndex][carLevel];
                    if (cash[currentPlayerIndex] >= upgradeCost) {
                        cash[currentPlayerIndex] = cash[currentPlayerIndex] - upgradeCost;
                        cars[currentPlayerIndex][currentMenuIndex] += 1;
                        writeRecord(RMS_PLAYER_CARS);
                        writeRecord(RMS_PLAYER_MONEY);
                        isMenuDrawn = false;
                    }
                }
            } else if (currentCommand == CMD_CURSOR_RIGHT) {

                // Moves the cursor, then keeps moving the same way past disabled entries. The flag
                // menu has no MENU_ACTIVE row, so the check is skipped for it.
                resetHintPosition = true;
                currentMenuIndex++;


                checkEndOfMenu();

                if (currentMenu != MENU_FLAG) {
                    while (!MENU_ACTIVE[currentMenu][currentMenuIndex]) {
                        currentMenuIndex++;
                        checkEndOfMenu();
                    }
                }
                // Arriving at a track whose ghost is uploaded moves the entry cursor off the
                // hidden upload entry.
                if (currentMenu == MENU_CONNECTED && localMenuIndex == 0 && areGhostsUploaded[currentMenuIndex]) {
                    localMenuIndex++;
                }
            } else if (currentCommand == CMD_CURSOR_LEFT) {
                resetHintPosition = true;
                currentMenuIndex--;


                checkEndOfMenu();

                if (currentMenu != MENU_FLAG) {
                    while (!MENU_ACTIVE[currentMenu][currentMenuIndex]) {
                        currentMenuIndex--;
                        checkEndOfMenu();
                    }
                }

                if (currentMenu == MENU_CONNECTED && localMenuIndex == 0 && areGhostsUploaded[currentMenuIndex]) {
                    localMenuIndex++;
                }
            } else if (currentCommand == CMD_CURSOR_UP) {
                // On a letter it steps the letter with wrap-around; in the connected menu it moves
                // the entry up, skipping the hidden upload entry; elsewhere it moves to the
                // previous enabled entry.
                if (currentMenu != MENU_CONNECTED && currentMenuOptions[currentMenuIndex] == ITM_INITIAL) {
                    currentName[currentMenuIndex - 1]--;
                    checkEndOfAlphabet();
                } else if (currentMenu == MENU_CONNECTED) {
                    localMenuIndex--;
                    checkEndOfLocalMenu();
                    // Landing on the hidden entry 0 moves one more step, wrapping round to 3.
                    if (localMenuIndex == 0 && areGhostsUploaded[currentMenuIndex]) {
                        localMenuIndex--;
                        checkEndOfLocalMenu();
                    }
                } else {
                    currentMenuIndex--;


                    checkEndOfMenu();
                    if (currentMenu != MENU_FLAG) {
                        while (!MENU_ACTIVE[currentMenu][currentMenuIndex]) {
                            currentMenuIndex--;
                            checkEndOfMenu();
                        }
                    }
                }
            } else if (currentCommand == CMD_CURSOR_DOWN) {
                // Mirrors the up command in the other direction; a skip from a hidden entry 0
                // moves on to 1.
                if (currentMenu != MENU_CONNECTED && currentMenuOptions[currentMenuIndex] == ITM_INITIAL) {
                    currentName[currentMenuIndex - 1]++;
                    checkEndOfAlphabet();
                } else if (currentMenu == MENU_CONNECTED) {
                    localMenuIndex++;
                    checkEndOfLocalMenu();
                    if (localMenuIndex == 0 && areGhostsUploaded[currentMenuIndex]) {
                        localMenuIndex++;
                        checkEndOfLocalMenu();
                    }
                } else {
                    currentMenuIndex++;


                    checkEndOfMenu();
                    if (currentMenu != MENU_FLAG) {
                        while (!MENU_ACTIVE[currentMenu][currentMenuIndex]) {
                            currentMenuIndex++;
                            checkEndOfMenu();
                        }
                    }
                }
            } else if (currentCommand == CMD_CURSOR_SELECT) {

                // On name entry, select on a letter moves to the next item; from the last letter
                // this reaches the save entry.
                if (currentMenu == MENU_ENTER_NAME) {
                    currentMenuIndex++;
                }
            } else if (currentCommand == CMD_BACK) {
                // Back returns to lastMenu, restoring the raced or challenged track when that menu
                // was the track list or challenge page; from the track list or connected menu it
                // goes to the game menu instead.
                if (currentMenu != MENU_TRACK_SELECT && currentMenu != MENU_CONNECTED) {
                    updateMenuState(lastMenu);
                    if (lastMenu == MENU_TRACK_SELECT || lastMenu == MENU_CHALLENGE) {
                        currentMenuIndex = trTrack;
                    }
                } else {
                    updateMenuState(MENU_GAME_MENU);
                }
            } else if (currentCommand == CMD_SOUND) {
                // Turning sound off releases all players; turning it on plays the cash sound.
                // Writing the settings store also reapplies setMenus().
                if (settings[SETTINGS_SOUND] == 1) {
                    settings[SETTINGS_SOUND] = 0;
                    clearSounds();
                } else {
                    settings[SETTINGS_SOUND] = 1;
                    playSound(SOUND_CASH);
                }
                writeRecord(RMS_SETTINGS);
            } else if (currentCommand == CMD_AUTO_CENTER) {
                if (settings[SETTINGS_CENTER] == 1) {
                    settings[SETTINGS_CENTER] = 0;
                } else {
                    settings[SETTINGS_CENTER] = 1;
                }
                writeRecord(RMS_SETTINGS);
            } else if (currentCommand == CMD_CONNECTED) {
                // The setting takes effect through setMenus(), which writeRecord() calls for the
                // settings store; it sets connected.active and the game menu's connected entry.
                if (settings[SETTINGS_CONNECTED] == 1) {
                    settings[SETTINGS_CONNECTED] = 0;
                } else {
                    settings[SETTINGS_CONNECTED] = 1;
                }
                writeRecord(RMS_SETTINGS);
            } else if (currentCommand == CMD_CREDITS) {

                // Opens the flag menu and wraps the text of its selected entry into vHelpPage.
                updateMenuState(MENU_FLAG);
                vHelpPage = GameScreen.wrapText(SCREEN_WIDTH - 2 * menuXOffsets[currentMenu], currentMenuText[currentMenuIndex], smallFont);
            } else if (currentCommand == CMD_NEXT_HELP) {
                // Steps to the next help page and rewraps it; on the last help page it does
                // nothing, and drawSoftKeyText() hides the left key there.
                if (currentMenu != MENU_HELP || currentMenuIndex != currentMenuText.length - 1) {
                    currentMenuIndex++;
                    vHelpPage = GameScreen.wrapText(206, currentMenuText[currentMenuIndex], smallFont);
                }
            } else if (currentCommand == CMD_PREV_HELP) {
                vHelpPage = GameScreen.wrapText(SCREEN_WIDTH - 2 * menuXOffsets[currentMenu], currentMenuText[currentMenuIndex], smallFont);
            } else if (currentCommand == CMD_SHOP) {
                resetHintPosition = true;
                updateMenuState(MENU_SHOP);
            } else if (currentCommand == CMD_SHOW_TRACKS) {
                // Opens the track list on the player's furthest unlocked track.
                updateMenuState(MENU_TRACK_SELECT);
                currentMenuIndex = tracksCurrent[currentPlayerIndex];
            } else if (currentCommand == CMD_CHALLENGE) {
                // The challenge page uses the opponent number for text and portrait: track 2,
                // whose opponent is 2, shows TEXT_CHALLENGES[1] and portraits[2].
                trTrack = currentMenuIndex;

                byte trackOpponent = trOpponent[trTrack];

                vHelpPage = GameScreen.wrapText(SCREEN_WIDTH - 2 * menuXOffsets[MENU_CHALLENGE], TEXT_CHALLENGES[trackOpponent - 1], smallFont);
                currentMenuImage = portraits[trackOpponent];
                updateMenuState(MENU_CHALLENGE);

            } else if (currentCommand == CMD_RACE) {
                // Racing from the track list charges an unpaid fee through isTrackLocked() and
                // starts only if the track is open. From the challenge page the fee is charged the
                // same way; the track was checked when the select was turned into a challenge.
                if (currentMenu == MENU_TRACK_SELECT) {
                    trTrack = currentMenuIndex;
                    if (!isTrackLocked(trTrack, true)) {
                        loadRace();
                        // updateGameState() diverts to the paused menu if a pause came during
                        // loading.
                        updateGameState(GAME_STATE_IN_GAME);
                    }

                } else if (currentMenu == MENU_CHALLENGE) {
                    isTrackLocked(trTrack, true);
                    loadRace();
                    updateGameState(GAME_STATE_IN_GAME);
                }

            } else if (currentCommand == CMD_HIGH_SCORE) {
                updateMenuState(MENU_HIGH_SCORE);
            } else if (currentCommand != CMD_PAUSE) {
                // A pause command needs no work here and only reaches the final reset. Resume
                // returns to the race from the paused menu, or restores the menu that was showing
                // when the game was suspended.
                if (currentCommand == CMD_RESUME) {
                    unPauseGame();
                    if (gameState == GAME_STATE_IN_MENUS && currentMenu == MENU_PAUSED) {
                        updateGameState(GAME_STATE_IN_GAME);
                    } else {
                        updateMenuState(suspendedMenu);
                    }
                } else if (currentCommand == CMD_QUIT_RACE) {
                    // Quitting forfeits the race cash and leaves through exitRace(), the same exit
                    // used at the end of a race.
                    car.raceCash = 0;
                    gvroad.countDownIndex = 0;
                    unPauseGame();
                    exitRace();
                } else if (currentCommand == CMD_OVERWRITE) {
                    updateMenuState(MENU_ENTER_NAME);
                    vHelpPage = GameScreen.wrapText(188, currentMenuText[0], smallFont);
                }
            }

            // Clears the command; CMD_NONE is not a fading command, so this starts no fade.
            updateCommand(CMD_NONE);
        }
    }

    /**
     * Resets the clip to the full screen so the fill covers everything whatever clip an earlier
     * draw left.
     */
    protected static final void clearScreen(Graphics g, int r, int gr, int b) {
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setColor(r, gr, b);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    /**
     * Draws a page: an optional image with a rule under it, the challenger's name on the challenge
     * page, then vHelpPage lines spaced SMALL_FONT_HEIGHT + 1 apart from 11 pixels below the
     * image. Help lines start at x = 1, other pages at the menu margin.
     */
    protected static void drawPage(Graphics g, Image img) {

        if (null != img) {
            drawMenuImage(g, img, 4, true);
        }
        drawGradient(g);
        g.setFont(smallFont);
        int y = 0;
        if (null != img) {
            y = img.getHeight() + 8 + 3;
        }
        if (currentMenu == MENU_CHALLENGE) {
            // Centred on x = 104 by subtracting half its measured width, as the other centred
            // items here are.
            drawMenuText(TEXT_NAMES[trOpponent[trTrack] - 1], g, 104 - (stringWidth(TEXT_NAMES[trOpponent[trTrack] - 1]) >> 1), y, highlightColour);
            y += 20;
        }
        for (int i = 0; i < vHelpPage.size(); i++) {

            if (currentMenu == MENU_HELP) {
                drawMenuText(vHelpPage.elementAt(i).toString(), g, 1, y, highlightColour);
            } else {
                drawMenuText(vHelpPage.elementAt(i).toString(), g, menuXOffsets[currentMenu], y, highlightColour);
            }
            y += SMALL_FONT_HEIGHT + 1;
        }
        drawSoftKeyText(g);
    }

    /**
     * Frames the shop image with a rule at its top on both edges, the gradient strip tiled down
     * both edges in steps of its own height over the image's height, and a closing rule where
     * tiling stopped; right-hand parts are the left images mirrored. Chevrons appear on the left
     * except at category 0 and on the right except at category 4.
     */
    protected static final void drawChopBackground(int y, Graphics g) {

        int startY = y;

        DirectGraphics dg = DirectUtils.getDirectGraphics(g);


        g.drawImage(chopLine, 0, y, ANCHOR);
        dg.drawImage(chopLine, SCREEN_WIDTH - chopLine.getWidth(), y, ANCHOR, DirectGraphics.FLIP_HORIZONTAL);

        int start = y + chopLine.getHeight();
        int end = start + chopShop[currentMenuIndex].getHeight();

        for (int i = start; i <= end; i += chopGrad.getHeight()) {
            g.drawImage(chopGrad, 0, start, ANCHOR);
            dg.drawImage(chopGrad, SCREEN_WIDTH - chopGrad.getWidth(), start, ANCHOR, DirectGraphics.FLIP_HORIZONTAL);
            start = i;
        }

        g.drawImage(chopLine, 0, start, ANCHOR);
        dg.drawImage(chopLine, SCREEN_WIDTH - chopLine.getWidth(), start, ANCHOR, DirectGraphics.FLIP_HORIZONTAL);

        // Chevrons are centred vertically on the shop image.
        int chevY = startY + (chopShop[currentMenuIndex].getHeight() >> 1) - (chevronImage.getHeight() >> 1);

        if (currentMenuIndex != 0) {
            dg.drawImage(chevronImage, 0, chevY, ANCHOR, 0);
        }

        if (currentMenuIndex != 4) {
            dg.drawImage(chevronImage, SCREEN_WIDTH - chevronImage.getWidth(), chevY, ANCHOR, DirectGraphics.FLIP_HORIZONTAL);
        }
    }

    /**
     * Draws the shop, track list or connected menu: a centred heading, then either the shop image
     * with cost and cash, or the track's background between two rules with prizes and fee or the
     * connected entries. The soft-key widths it stores bound the hint ticker.
     */
    protected static void drawSlideMenu(Graphics g) {
        g.setFont(smallFont);
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        drawGradient(g);
        widthleft = stringWidth(MENU_TEXT_KEYS[MENU_SOFT_KEYS[currentMenu][0]]) + 2;


        widthright = stringWidth(MENU_TEXT_KEYS[MENU_SOFT_KEYS[currentMenu][1]]) + 2;

        int x = 104 - (stringWidth(currentMenuText[currentMenuIndex]) >> 1);
        int y = menuYOffsets[currentMenu];
        drawMenuText(currentMenuText[currentMenuIndex], g, x, y, headingColour);

        if (currentMenu == MENU_TRACK_SELECT || currentMenu == MENU_CONNECTED) {
            if (currentMenuIndex != 0) {
                dg.drawImage(chevronImage, 0, y, ANCHOR, 0);
            }

            if (currentMenuIndex != connectedTrackNames.length - 1) {
                dg.drawImage(chevronImage, SCREEN_WIDTH - chevronImage.getWidth(), y, ANCHOR, DirectGraphics.FLIP_HORIZONTAL);
            }
        }

        int hc = highlightColour;
        if (currentMenu == MENU_SHOP) {
            g.drawImage(chopShop[currentMenuIndex], 104 - (chopShop[currentMenuIndex].getWidth() >> 1), y + 20, ANCHOR);
            drawChopBackground(y + 20, g);
        }

        y += 60; 

        int xOffset = menuXOffsets[currentMenu];
        if (currentMenu != MENU_TRACK_SELECT && currentMenu != MENU_CONNECTED) {

            // Shop rows sit 60 pixels plus half the image height below the heading.
            y += (chopShop[currentMenuIndex].getHeight() >> 1);

            drawMenuText(currentMenuText[currentMenuIndex], g, xOffset, y, hc);
            drawMenuText(TEXT_CASH, g, SCREEN_WIDTH - menuXOffsets[currentMenu] - stringWidth(TEXT_CASH), y, hc);

            y += SMALL_FONT_HEIGHT + 1;
            // A level beyond the row's last cost means nothing is left to buy.
            if (cars[currentPlayerIndex][currentMenuIndex] > UPGRADE_COSTS[currentMenuIndex].length - 1) {
                drawMenuText("---", g, xOffset, y, hc);
            } else {
                drawMenuText("" + UPGRADE_COSTS[currentMenuIndex][cars[currentPlayerIndex][currentMenuIndex]], g, xOffset, y, hc);
            }
            drawMenuText("" + cash[currentPlayerIndex], g, SCREEN_WIDTH - menuXOffsets[currentMenu] - stringWidth("" + cash[currentPlayerIndex]), y, hc);
        } else {

            // Tracks map to backgrounds through gvroad.trackBackgrounds, so several tracks can
            // share one image.
            byte trackIndex = gvroad.trackBackgrounds[currentMenuIndex];
            Image outputImage = gvroad.backgrounds[trackIndex];

            int imageWidth = outputImage.getWidth();
            g.setColor(GUI_LINE_COLOUR);

            // The net move is 42 up from y + 60, so the first rule sits 18 pixels below the
            // heading's top.
            y -= 62;
            y += 20;
            g.drawLine(0, y, SCREEN_WIDTH, y);

            y += 2;
            g.drawImage(outputImage, 104 - (imageWidth >> 1), y, ANCHOR);

            y += outputImage.getHeight() + 1;
            g.drawLine(0, y, SCREEN_WIDTH, y);

            y += 8;
            int padY = y;

            // Each shown connected entry takes one row. The selected entry and heading entries are
            // drawn highlighted, and only a selected non-heading entry gets a selection block.
            if (currentMenu == MENU_CONNECTED) {


                for (int i = 0; i < CONNECTED_TEXT.length; i++) {
                    // the upload entry is hidden once this track's ghost is uploaded
                    if (i == 0) {
                        if (areGhostsUploaded[currentMenuIndex] == true) {
                            continue;
                        }
                    }
                    int drawColour = backgroundColour;
                    if (i == localMenuIndex || currentMenuOptions[i] == ITM_TEXT) {
                        drawColour = highlightColour;
                        if (currentMenuOptions[i] != ITM_TEXT) {
                            drawSelectionBlock(g, y);
                        }
                    }
                    // The option entry's label shows whether this track's downloaded ghost is
                    // active.
                    if (currentMenuOptions[i] == ITM_OPTION) {
                        optionText = MENU_OPTION_TEXT[areGhostsActivated[currentMenuIndex]];
                        drawMenuText(optionText, g, SCREEN_WIDTH - menuXOffsets[currentMenu] - optionWidth, y, drawColour);
                    }
                    drawMenuText(CONNECTED_TEXT[i], g, xOffset, y, drawColour);
                    y += SMALL_FONT_HEIGHT + 1;
                }
            } else {

                // The left column lists place and prize; the right column shows the fee or the
                // paid label, then the cash label, then the player's cash.
                drawMenuText(TEXT_PRIZE, g, xOffset, y, hc);
                drawMenuText(TEXT_FEE, g, SCREEN_WIDTH - menuXOffsets[currentMenu] - stringWidth(TEXT_FEE), y, hc);

                y += SMALL_FONT_HEIGHT + 1;
                for (int i = 0; i < trTrackPrizes[currentMenuIndex].length; i++) {
                    drawMenuText("" + (i + 1) + " " + trTrackPrizes[currentMenuIndex][i], g, xOffset, y, hc);
                    if (i == 0) {
                        // A track counts as paid when its index is at most tracksPayed.
                        if (tracksPayed[currentPlayerIndex] >= currentMenuIndex) { //paid?

                            drawMenuText(paidText, g, SCREEN_WIDTH - menuXOffsets[currentMenu] - stringWidth( "" + paidText), y, hc);
                        } else {
                            drawMenuText("" + trTrackFees[currentMenuIndex], g, SCREEN_WIDTH - menuXOffsets[currentMenu] - stringWidth("" + trTrackFees[currentMenuIndex]), y, hc);
                        }
                    } else if (i == 1) {
                        drawMenuText(TEXT_CASH, g, SCREEN_WIDTH - menuXOffsets[currentMenu] - stringWidth(TEXT_CASH), y, hc);
                    } else if (i == 2) {
                        drawMenuText("" + cash[currentPlayerIndex], g, SCREEN_WIDTH - menuXOffsets[currentMenu] - stringWidth("" + cash[currentPlayerIndex]), y, hc);
                    }

                    y += SMALL_FONT_HEIGHT + 1;
                }
            }

            // The padlock marks a track that isTrackLocked() reports as locked, which includes an
            // unpaid fee the player cannot cover.
            if (currentMenu == MENU_TRACK_SELECT && isTrackLocked(currentMenuIndex,false)) {
                g.drawImage(padlock, 104 - (padlock.getWidth() >> 1), padY, ANCHOR);
            }
        }

        drawSoftKeyText(g);
    }

    /**
     * Draws portrait 0, the wrapped prompt, then the letters and save entry in a row 15 pixels
     * apart, starting under the portrait's left edge. The heading entry is skipped and takes no
     * space; the selected item gets an underscore one line below.
     */
    protected static void drawNameEntry(Graphics g) {
        drawMenuImage(g, portraits[0], true);
        drawGradient(g);
        g.setFont(smallFont);
        int x = 104 - (portraits[0].getWidth() >> 1);
        int y = portraits[0].getHeight() + 10;
        for (int i = 0; i < vHelpPage.size(); i++) {
            drawMenuText(vHelpPage.elementAt(i).toString(), g, menuXOffsets[currentMenu], y, highlightColour);
            y += SMALL_FONT_HEIGHT + 1;
        }
        y += 5;
        for (int i = 0; i < currentMenuText.length; i++) {
            int drawColour = backgroundColour;
            if (currentMenuIndex == i) {
                drawColour = highlightColour;
            }
            if (currentMenuOptions[i] == ITM_TEXT) {
                continue;
            }

            if (currentMenuOptions[i] == ITM_INITIAL) {
                if (currentMenuIndex == i) {
                    drawMenuText("_", g, x, y + SMALL_FONT_HEIGHT + 1, drawColour);
                }
                drawMenuText("" + currentName[i - 1], g, x, y, drawColour);
            } else if (currentMenuOptions[i] == ITM_LINK) {

                if (currentMenuIndex == i) {
                    drawMenuText("_", g, x, y + SMALL_FONT_HEIGHT + 1, drawColour);

                }
                drawMenuText("" + currentMenuText[i], g, x, y, drawColour);
            }
            x += MENU_CHARACTER_SPACE;
        }
        drawSoftKeyText(g);
    }

    /**
     * Draws the six names and scores under a centred heading, scores right-aligned at the margin.
     */
    protected static void drawHighScores(Graphics g) {
        drawMenuImage(g, gameLogo, true);
        drawGradient(g);
        g.setFont(smallFont);
        int y = gameLogo.getHeight() + 10;
        drawMenuText(MENU_TEXT[currentMenu][0], g, 104 - (stringWidth(MENU_TEXT[currentMenu][0]) >> 1), y, highlightColour);
        y += 20;
        for (int i = 0; i < hiScoreNames.length; i++) {
            drawMenuText(hiScoreNames[i], g, menuXOffsets[currentMenu], y, highlightColour);
            drawMenuText("" + hiScoreValues[i], g, SCREEN_WIDTH - menuXOffsets[currentMenu] - stringWidth("" + hiScoreValues[i]), y, highlightColour);
            y += SMALL_FONT_HEIGHT + 1;
        }
        drawSoftKeyText(g);
    }

    /**
     * Draws four slot rows; the selected one gets the selection body tiled at every pixel across
     * the screen. Empty slots show "---", and cash is right-aligned at one and a half margins plus
     * the width of the first option label.
     */
    protected static void drawList(Graphics g) {

        drawMenuImage(g, gameLogo, true);
        drawGradient(g);
        g.setFont(smallFont);
        int c = 0;
        int y = gameLogo.getHeight() + 10;

        for (int i = 0, to = 0; i < 4; i++, to += 3) {
            c = backgroundColour;
            if (i == currentMenuIndex) {
                c = highlightColour;
                for (int j = 0; j <= SCREEN_WIDTH; j++) {
                    g.drawImage(midSelectBar, j, y, ANCHOR);
                }
            }

            if (names[to] == '\0') {
                drawMenuText("---", g, menuXOffsets[currentMenu], y, c);
            } else {
                drawMenuChars(names, g, to, 3, menuXOffsets[currentMenu], y, c);
            }

            drawMenuText("" + cash[i], g, SCREEN_WIDTH - (menuXOffsets[currentMenu] + (menuXOffsets[currentMenu] >> 1)) - stringWidth(MENU_OPTION_TEXT[0]), y, c);

            y += SMALL_FONT_HEIGHT + 1;
        }
        drawSoftKeyText(g);
    }

    /**
     * Centres the image on x = 104 at y and, when asked, draws a rule 4 pixels below it.
     */
    protected static void drawMenuImage(Graphics g, Image img, int y, boolean line) {
        g.drawImage(img, 104 - (img.getWidth() >> 1), y, ANCHOR);
        y += img.getHeight() + 4;
        if (line) {
            g.setColor(GUI_LINE_COLOUR);
            g.drawLine(0, y, SCREEN_WIDTH, y);
        }
    }

    protected static final  void drawMenuImage(Graphics g, Image img, boolean line) {
        drawMenuImage(g, img, 0, line);
    }

    /**
     * Tiles the gradient strip across the screen so it ends 3 pixels above the soft-key bar, with
     * a rule along its bottom.
     */
    protected static final void drawGradient(Graphics g) {
        int y = SCREEN_HEIGHT - gradient.getHeight() - 3 - leftSoftBar.getHeight();
        int w = gradient.getWidth();
        for (int x = 0; x <= SCREEN_WIDTH; x += w) {
            g.drawImage(gradient, x, y, ANCHOR);
        }
        g.setColor(GUI_LINE_COLOUR);
        y += gradient.getHeight();
        g.drawLine(0, y, SCREEN_WIDTH, y);
    }

    protected static final void drawSelectionBlock(Graphics g, int y) {
        int x = 0;
        int w = midSelectBar.getWidth();
        for (x = 0; x <= SCREEN_WIDTH; x += w) {
            g.drawImage(midSelectBar, x, y, ANCHOR);
        }
    }

    /**
     * Draws the left cap at x = 2, tiles the body, and draws the left cap turned 180 degrees as
     * the right cap at xLimit; the caps sit one pixel higher than the body.
     */
    protected static final void drawSelectionBar(Graphics g, int y) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);

        int x;

        int xLimit = SCREEN_WIDTH - 2 - leftSelectBar.getWidth();

        int w = midSelectBar.getWidth();

        g.drawImage(leftSelectBar, 2, y - 1, ANCHOR);

        for (x = 2 + leftSelectBar.getWidth(); x <= xLimit; x += w) {
            g.drawImage(midSelectBar, x, y, ANCHOR);
        }

        dg.drawImage(rightSelectBar, xLimit, y - 1, ANCHOR, DirectGraphics.ROTATE_180);
    }

    /**
     * Draws a vertical menu under the game logo. Disabled entries take no row, as y steps back and
     * then forward. Option entries show their setting's on/off label right-aligned, and the
     * overwrite question is prefixed with the slot's name.
     */
    protected static final void drawMenu(Graphics g) {

        drawMenuImage(g, gameLogo, true);
        drawGradient(g);
        g.setFont(smallFont);
        int c = 0;
        int y = gameLogo.getHeight() + 10;
        for (int i = 0; i < currentMenuText.length; i++) {
            if (currentMenu == MENU_FLAG || MENU_ACTIVE[currentMenu][i]) {
                if (i == currentMenuIndex || currentMenuOptions[i] == ITM_TEXT) {
                    c = highlightColour;
                    if (currentMenuOptions[i] != ITM_TEXT) {
                        drawSelectionBar(g, y);
                    }
                } else {
                    c = backgroundColour;
                }
                if (currentMenu != MENU_ARE_YOU_SURE) {
                    drawMenuText(currentMenuText[i], g, menuXOffsets[currentMenu], y, c);
                } else {
                    int to = currentPlayerIndex * 3;
                    drawMenuText(
                        "" + names[to] +
                            names[to + 1] +
                            names[to + 2] + " " + currentMenuText[i],
                        g, menuXOffsets[currentMenu], y, c);
                }

                if (currentMenuOptions[i] == ITM_OPTION) {
                    if (currentMenuCommands[i] == CMD_SOUND) {
                        optionText = MENU_OPTION_TEXT[settings[SETTINGS_SOUND]];

                    } else if (currentMenuCommands[i] == CMD_AUTO_CENTER) {
                        optionText = MENU_OPTION_TEXT[settings[SETTINGS_CENTER]];

                    }else if (currentMenuCommands[i] == CMD_CONNECTED) {
                        optionText = MENU_OPTION_TEXT[settings[SETTINGS_CONNECTED]];

                    }
                    drawMenuText(optionText, g, SCREEN_WIDTH - menuXOffsets[currentMenu] - optionWidth, y, c);
                }
            } else {
                y -= SMALL_FONT_HEIGHT + 1;
            }
            y += SMALL_FONT_HEIGHT + 1;
        }
        drawSoftKeyText(g);
    }

    /**
     * Draws the scrolling hint above the soft keys: the upgrade hint in the shop, best time and
     * holder in the track list, and ghost details plus best time in the connected menu. It moves 2
     * pixels left per frame from the right edge and restarts once past the left key, for a
     * 300-pixel hint with widthleft 20 below -280.
     */
    protected static final void drawHints(Graphics g) {
        String hint = null;

        if (currentMenu == MENU_SHOP) {
            hint = UPGRADE_HINTS[currentMenuIndex];
        } else if (currentMenu == MENU_TRACK_SELECT) {
            String bestText = bestTimeText + "" + gvroad.getTimeString(times[currentMenuIndex]);
            // Best time of the selected track followed by its holder's three characters.
            hint = bestText + " - " + timeNames[currentMenuIndex * 3] + timeNames[(currentMenuIndex * 3) + 1] + timeNames[(currentMenuIndex * 3) + 2];

        } else if (currentMenu == MENU_CONNECTED) {
            String ghostText = "";
            // the ghost's time is stored in entries 3 and 4 of its data
            int ghostTime = (downloadedGhosts[currentMenuIndex][3] << 8) + downloadedGhosts[currentMenuIndex][4];

            if ((null == downloadedGhosts[currentMenuIndex]) || (ghostTime == 0)) {
            } else {
                String ghostTimeText = gvroad.getTimeString(ghostTime);

                // Ghost details appear only when a downloaded ghost with a nonzero time exists.
                ghostText = CONNECTED_TICKER_TEXT0 +
                    downloadedGhostNames[currentMenuIndex] + " " +
                    car.timeLabel + ghostTimeText + " " +
                    CONNECTED_TICKER_TEXT1 +
                    downloadedGhostRanks[currentMenuIndex] + " ";
            }
            String tickerText = ghostText + CONNECTED_TICKER_TEXT2;

            tickerText += bestTimeText + "" + gvroad.getTimeString(times[currentMenuIndex]);

            hint = tickerText + " - " + timeNames[currentMenuIndex * 3] + timeNames[(currentMenuIndex * 3) + 1] + timeNames[(currentMenuIndex * 3) + 2];
        }
        g.setFont(smallFont);
        int x = 0;
        if (resetHintPosition) {
            hintPosition = SCREEN_WIDTH;
            resetHintPosition = false;
        } else {
            hintPosition -= 2;
            // Setting the flag here restarts the ticker on the next frame, so this frame still
            // draws at the current position.
            if (hintPosition < widthleft - stringWidth(hint)) {
                resetHintPosition = true;
            }
        }
        // The text band is clipped to 11 pixels and the gradient redrawn inside it, which erases
        // the previous frame's text.
        int y = SCREEN_HEIGHT - 5 - leftSoftBar.getHeight() - 10;
        g.setClip(x, y, SCREEN_WIDTH, 11);
        drawGradient(g);
        g.setColor(highlightColour);

        drawString(g, hint, hintPosition, y);
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        drawSoftKeyText(g);
    }

    /**
     * Draws the left soft key, hidden on a locked track and on the last help page, and the right
     * one when the menu has two labels. Key bodies are tiled one pixel at a time under the label,
     * with a cap at the inner end; both bars end at y = 207.
     */
    protected static final void drawSoftKeyText(Graphics g) {
        int w = stringWidth(MENU_TEXT_KEYS[MENU_SOFT_KEYS[currentMenu][0]]);
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);

        int x = 0;
        int y = 207 - leftSoftBar.getHeight();

        if ((currentMenu != MENU_TRACK_SELECT || !isTrackLocked(currentMenuIndex, false)) && (currentMenu != MENU_HELP || currentMenuIndex != currentMenuText.length - 1)) {
            int i = 0;
            for (i = 0; i < w + 5; i++) {
                g.drawImage(midSoftBar, i, y, ANCHOR);
            }
            drawMenuText(MENU_TEXT_KEYS[MENU_SOFT_KEYS[currentMenu][0]], g, x + 1, y + 1, highlightColour);
            // The left bar's end cap goes right after the body, at x = label width + 5.
            g.drawImage(leftSoftBar, i, y, ANCHOR);
        }

        if (MENU_SOFT_KEYS[currentMenu].length > 1) {
            // The right bar starts far enough left to fit its cap, its label and 5 pixels before
            // the screen edge.
            x = SCREEN_WIDTH - rightSoftBar.getWidth() - stringWidth(MENU_TEXT_KEYS[MENU_SOFT_KEYS[currentMenu][1]]) - 5;
            y = 207 - leftSoftBar.getHeight();
            dg.drawImage(rightSoftBar, x, y, ANCHOR, DirectGraphics.ROTATE_180);
            int i = x + rightSoftBar.getWidth();
            for (i = x + rightSoftBar.getWidth(); i < SCREEN_WIDTH; i++) {
                g.drawImage(midSoftBar, i, y, ANCHOR);
            }

            drawMenuText(MENU_TEXT_KEYS[MENU_SOFT_KEYS[currentMenu][1]], g, x + rightSoftBar.getWidth(), y + 1, highlightColour);
        }
    }

    protected static final void drawMenuText(String text, Graphics g, int x, int y, int color) {
        g.setColor(color);
        drawString(g, text, x, y);
    }

    /**
     * Builds a string from length characters of text starting at offset, then draws it.
     */
    protected static final void drawMenuChars(char[] text, Graphics g, int offset, int length, int x, int y, int color) {
        g.setColor(color);
        StringBuffer output = new StringBuffer();
        for (int i = offset; i < offset + length; i++) {
            output.append(text[i]);
        }
        drawMenuText(output.toString(), g, x, y, color);
    }

    /**
     * Sets the bar width and paints at once through serviceRepaints(), so the bar advances even
     * while the calling thread keeps loading.
     */
    protected static void updateLoadingBar(int progress) {
        loadingProgress = progress;
        screen.repaint();
        screen.serviceRepaints();
    }

    /**
     * Paints by gameState. Menu screens are painted in full only while isMenuDrawn is false, but
     * hints redraw every frame. During a fade a darkening black overlay is drawn on top, and
     * commandTimer drops by one per frame.
     */
    protected void paint(Graphics g) {
        // Once the count has run out, the fade ends and the overlay starts from 0 next time.
        if (commandTimer <= 0) {
            fadeAmount = 0;
            isFading = false;
        }

        int y = 0;
        int x, y_c;

        // Frame 0 shows one logo on white; later frames show the game logo above y = 104 and a
        // second logo below it on black. The loading bar runs along y = 196, 12 pixels high.
        if (gameState == GAME_STATE_SPLASH_SCREENS || gameState == GAME_STATE_EXITING) {
            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            if(splashFrame==0){
                clearScreen(g, 255, 255, 255);
                x = 104 - (uLogo.getWidth() >> 1);
                y_c = 104 - (uLogo.getHeight() >> 1);
                g.drawImage(uLogo, x, y_c, ANCHOR);
            }
            else
            if (splashFrame >= 1) {
                clearScreen(g, 0, 0, 0);
                x = 104 - (gameLogo.getWidth() >> 1);
                y_c = 104 - gameLogo.getHeight();
                g.drawImage(gameLogo, x, y_c, ANCHOR);

                x = 104 - (logoImage.getWidth() >> 1);
                g.drawImage(logoImage, x, 104, ANCHOR);
            } 
            g.setColor(LOADING_BAR_COLOUR);
            g.fillRect(0, 196, loadingProgress, 12);
        } else if (gameState == GAME_STATE_IN_GAME) {
            gvroad.paint(g);
        } else if (gameState == GAME_STATE_LOADING || gameState == GAME_STATE_DOWNLOADING || gameState == GAME_STATE_UPLOADING) {
            // Loading, download and upload screens share one layout: the logo, a centred label and
            // a bar just above the soft-key area.
            clearScreen(g, 0, 0, 0);
            drawMenuImage(g, gameLogo, true);
            drawGradient(g);
            g.setFont(smallFont);
            String output;
            if (gameState == GAME_STATE_LOADING) {
                output = LOAD_TEXT;
                drawString(g, output, 104 - (stringWidth(output) >> 1), gameLogo.getHeight() + 10);
            } else if (gameState == GAME_STATE_DOWNLOADING) {
                output = DOWNLOAD_TEXT;
                drawString(g, output, 104 - (stringWidth(output) >> 1), gameLogo.getHeight() + 10);
            } else if (gameState == GAME_STATE_UPLOADING) {
                output = UPLOAD_TEXT;
                drawString(g, output, 104 - (stringWidth(output) >> 1), gameLogo.getHeight() + 10);
            }


            y = SCREEN_HEIGHT - 2 - leftSoftBar.getHeight();
            g.setColor(LOADING_BAR_COLOUR);
            g.fillRect(0, y, loadingProgress, SCREEN_HEIGHT - y);
        } else if (gameState == GAME_STATE_IN_MENUS) {
            if (!isMenuDrawn) {

                isMenuDrawn = true;
                if (
                        currentMenu == MENU_FRONT
                        || currentMenu == MENU_SETUP
                        || currentMenu == MENU_GAME_MENU
                        || currentMenu == MENU_PAUSED
                        || currentMenu == MENU_SUSPENDED
                        || currentMenu == MENU_EXIT_CHECK
                        || currentMenu == MENU_ARE_YOU_SURE
                        || currentMenu == MENU_FLAG) {
                    clearScreen(g, 0, 0, 0);
                    drawMenu(g);
                }

                if (currentMenu == MENU_LOAD_GAME) {
                    clearScreen(g, 0, 0, 0);
                    drawList(g);
                }

                if (currentMenu == MENU_HIGH_SCORE) {
                    clearScreen(g, 0, 0, 0);
                    drawHighScores(g);
                }

                if (currentMenu == MENU_HELP || currentMenu == MENU_ABOUT || currentMenu == MENU_DOWNLOAD_FAIL || currentMenu == MENU_DOWNLOAD_SUCCESS || currentMenu == MENU_UPLOAD_FAIL || currentMenu == MENU_UPLOAD_SUCCESS || currentMenu == MENU_POST_LATER || currentMenu == MENU_NEW_RECORD_POST) {
                    clearScreen(g, 0, 0, 0);
                    if (currentMenu == MENU_ABOUT) {
                        drawPage(g, null);
                    } else {
                        drawPage(g, portraits[0]);
                    }
                }
                
                if (currentMenu == MENU_ENTER_NAME) {
                    clearScreen(g, 0, 0, 0);
                    drawNameEntry(g);
                }



                if (currentMenu == MENU_SHOP || currentMenu == MENU_TRACK_SELECT || currentMenu == MENU_CONNECTED) {
                    clearScreen(g, 0, 0, 0);
                    drawSlideMenu(g);
                }

                if (currentMenu == MENU_CHALLENGE) {
                    clearScreen(g, 0, 0, 0);
                    drawPage(g, currentMenuImage);
                }
            }

            // The track-list hint stops while fading; the shop and connected hints keep moving.
            if (currentMenu == MENU_SHOP || currentMenu == MENU_CONNECTED || (currentMenu == MENU_TRACK_SELECT && !isFading)) {
                drawHints(g);
            }
        }

        // Alpha goes in the top byte of an ARGB colour whose colour bits are 0, so the overlay
        // darkens toward black.
        if (isFading) {
            fadeAmount += GAME_FADE_RATE;
            if (fadeAmount > 0xff) {
                fadeAmount = 0xff;
            }
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            dg.setARGBColor(fadeAmount << 24);
            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            dg.fillPolygon(screenPolygonX, 0, screenPolygonY, 0, 4, fadeAmount << 24);

            commandTimer--;
        }
    }

    /**
     * Runs one step for the current state and then repaints synchronously. In a race it updates
     * unless paused; in the splash and exit states it advances frames; in menus it runs the queued
     * command. Errors are swallowed so the loop keeps going.
     */
    protected void gameTick() {
        try {
            if (gameState == GAME_STATE_IN_GAME) {
                if (!paused) {
                    updateGameLoop();
                }
            } else if (gameState == GAME_STATE_SPLASH_SCREENS || gameState == GAME_STATE_EXITING) {
                if (null != logoImage) {
                    // Frame timing starts on the first tick after the logo image has loaded.
                    if (0 == lastSplashtime) {
                        lastSplashtime = System.currentTimeMillis();
                    }
                    if ((System.currentTimeMillis() - lastSplashtime) >= SPLASH_TIME) {
                        splashFrame++;
                        lastSplashtime = System.currentTimeMillis();
                    }

                    // After frame 1 the splash waits, spinning, for start-up loading to finish.
                    if (splashFrame > 1) {
                        while (isMenuResourcesLoaded == false) {

                        }
                        // Leaving the splash: a language forced by an application property loads
                        // at once; otherwise the flag menu opens, preselecting any language given
                        // by a second property.
                        if (gameState == GameScreen.GAME_STATE_SPLASH_SCREENS) {
 

                            lastSplashtime = 0;
                            updateGameState(GAME_STATE_IN_MENUS);
                            
                            try {
                                // getAppProperty() returns null for a missing property, which
                                // leads to the flag menu.
                                LANG = ((MIDlet) gameMidlet).getAppProperty("UNITYFORCELANGUAGE");
                            } catch (Throwable e) {
                                displayFlagScreen = true;
                            }
         
                            if (LANG != null) {
                                for (int i = 0; i < LANG_FILES.length; i++) {
                                    if (LANG.equals(LANG_FILES[i]) || LANG.equals(LANG_FILES_LC[i])) {
                                        CoreServices.init(gameMidlet, LANG_FILES_LC[i]);
                                        GameScreen.currentMenuIndex = (byte) i;
                                        displayFlagScreen = false;
                                    }
                                }
                            }
                            else {
                                displayFlagScreen = true;
                            }
                            if (displayFlagScreen) {
                                updateMenuState(MENU_FLAG);
                                
                                boolean hasLang = true;
                                try {

                                    LANG = ((MIDlet) gameMidlet).getAppProperty("UNITYLANGUAGE");
                                } catch (Throwable e) {
                                    hasLang = false;
                                }
                                
                                if ( null==LANG ) 
                                    hasLang = false;
                                
                                // preselect the flag matching the language property
                                if (hasLang) {
                                    for (int i = 0; i < LANG_FILES.length; i++) {
                                        if (LANG.equals(LANG_FILES[i]) || LANG.equals(LANG_FILES_LC[i])) {
                                            CoreServices.init(gameMidlet, LANG_FILES_LC[i]);
                                            GameScreen.currentMenuIndex = (byte) i;
                                        }
                                    }
                                }
                            }
                            else {
                                // The matched index picks the upper-case name for the text file,
                                // then text and stores load behind the loading screen before the
                                // front menu opens.
                                LANG = LANG_FILES[GameScreen.currentMenuIndex];
                                try {
                                    paused = false;
                                    loadText();
                                    updateGameState(GAME_STATE_LOADING);
                                    GameScreen.updateLoadingBar(0);
                                    initRecordStore();
                                    updateGameState(GAME_STATE_IN_MENUS);
                                } catch (Throwable e) {
                                }
                                updateMenuState(MENU_FRONT);
                                updateLoadingBar(0);
                            } 
                        } else {
                            // In the exiting state the end of the splash destroys the MIDlet
                            // instead.
                            gameMidlet.destroyApp(true);
                        }
                    }
                }
            } else if (gameState == GAME_STATE_IN_MENUS) {
                processMenuCommands();
            }
            this.repaint();
            this.serviceRepaints();
        } catch (Throwable e) {}
    }

    /**
     * Reports whether a track is closed for the current player and, with purchase, pays its fee. A
     * track beyond tracksCurrent is locked; one beyond tracksPayed is open only if cash covers its
     * fee. Example: tracksCurrent 3, tracksPayed 2, cash 250 and fee 200 for track 3 give open,
     * and buying leaves cash 50 and tracksPayed 3.
     */
    protected static final boolean isTrackLocked(int trTrack, boolean purchase) {
        boolean returnValue = true;
        if (trTrack <= tracksCurrent[currentPlayerIndex]) {
            if (trTrack > tracksPayed[currentPlayerIndex]) {
                if (cash[currentPlayerIndex] >= trTrackFees[trTrack]) {
                    if (purchase) {
                        cash[currentPlayerIndex] -= trTrackFees[trTrack];
                        tracksPayed[currentPlayerIndex]++;

                        writeRecord(RMS_PLAYER_PAYED);
                        writeRecord(RMS_PLAYER_MONEY);
                    }
                    returnValue = false;
                }
            } else {
                returnValue = false;
            }
        }
        return returnValue;
    }

    /**
     * Entering the race state while paused instead shows the paused menu and handles the pause
     * command at once, so the race does not start while paused.
     */
    protected static final void updateGameState(byte aState) {
        gameState = aState;
        if (gameState == GAME_STATE_IN_GAME && paused) {
            updateMenuState(MENU_PAUSED);
            updateGameState(GAME_STATE_IN_MENUS);
            updateCommand(CMD_PAUSE);
            processMenuCommands();
        }
    }

    /**
     * Switches the current menu and its table rows. Entering the suspended menu records where it
     * came from; other moves record lastMenu unless leaving the suspended menu. Help uses the
     * variant text without a connection. The cursor starts at 1 when entry 0 is a heading in a
     * non-slide menu with more entries, else at 0.
     */
    protected static final void updateMenuState(byte aState) {
        if (aState == MENU_SUSPENDED) {
            suspendedMenu = currentMenu;
        } else {
            if (currentMenu != MENU_SUSPENDED) {
                lastMenu = currentMenu;
            }
        }
        currentMenu = aState;
        currentMenuText = MENU_TEXT[currentMenu];
        if (currentMenu == MENU_HELP) {
            if (!connected.active) {
                currentMenuText = MENU_TEXT[MENU_HELP2];
            }            
        }
        currentMenuCommands = MENU_COMMANDS[currentMenu];
        currentMenuOptions = MENU_OPTIONS[currentMenu];

        if ( currentMenuOptions[0] == ITM_TEXT && currentMenuOptions.length > 1 
                &&
                currentMenu != MENU_SHOP && currentMenu != MENU_TRACK_SELECT && currentMenu != MENU_CONNECTED){
            currentMenuIndex = 1;
        } else {
            currentMenuIndex = 0;
        }
        
    }

    /**
     * Splits text into lines no wider than width pixels in the bitmap font, greedily by words. A
     * "<" word forces a break. Null text gives null and blank text gives one empty line. Example:
     * "AB < CD" gives "AB" then "CD". A single word wider than width still gets a line of its own.
     */
    protected static final Vector wrapText(int width, String text, Font font) {
        if (text == null) {
            return null;
        }
        Vector output = new Vector();
        if (text.trim().length() == 0) {
            output.addElement("");
            return output;
        }
        final Vector words = tokenise(text, ' ');
        StringBuffer phraseBuff = new StringBuffer();
        phraseBuff.append((String) words.elementAt(0));

        char c = ' ';
        int i;
        for (i = 1; i < words.size(); i++) {
            // a "<" word forces a line break and is not drawn
            int f = 0;
            String s = (String) words.elementAt(i);
            if (s.equals("<")) {
                f = 1;
            }            
            if (stringWidth(phraseBuff.toString() + c + s) > width || f == 1) {
                output.addElement(phraseBuff.toString());
                phraseBuff.setLength(0);
            } else if (phraseBuff.length() != 0) {
                phraseBuff.append(" ");
            }
            if (f == 0) {
                phraseBuff.append(s);
            }
        }
        output.addElement(phraseBuff.toString());
        output.trimToSize();
        return output;
    }

    /**
     * Splits the trimmed text at each parseChar, adding one at the end so the last token is kept.
     * Separators next to each other give empty tokens: "a  b" gives "a", "" and "b". Positions are
     * held in shorts, so the text must stay under 32768 characters.
     */
    protected static final Vector tokenise(final String parseString, final char parseChar) {
        final Vector output = new Vector();
        if (parseString != null && parseString.length() != 0) {
            String tmp = parseString.trim();
            if (!tmp.endsWith(String.valueOf(parseChar))) {
                tmp = tmp + parseChar;
            }
            short stringPos = 0;
            short tokenPos = (short) tmp.indexOf(parseChar, stringPos);
            while (tokenPos >= 0) {
                output.addElement(tmp.substring(stringPos, tokenPos));
                stringPos = (short) (tokenPos + 1);
                tokenPos = (short) tmp.indexOf(parseChar, stringPos);
            }
        }
        return output;
    }

    /**
     * Gives each ghost slot a 256-char buffer, then either creates every store from the current
     * field values when none exist, or reads every store. Progress ends at 176 in both cases. Any
     * error stops the remaining steps silently.
     */
    protected static final void initRecordStore() {
        try {
            final String[] stores = RecordStore.listRecordStores();
            // New buffers are made on every call, so on a language reload they are filled afresh
            // from the stores.
            for (int i=0; i<downloadedGhosts.length; i++) {
                downloadedGhosts[i] = new char[256];
                playerGhosts[i] = new char[256];
            }
            
            // listRecordStores() returns null when the MIDlet has no stores at all, so a first run
            // writes every store from the defaults.
            if (null == stores) {
                updateLoadingBar(0);
                writeRecord(RMS_SETTINGS);
                updateLoadingBar(10);
                writeRecord(RMS_PLAYER_NAMES);
                updateLoadingBar(20);
                writeRecord(RMS_PLAYER_MONEY);
                updateLoadingBar(30);
                writeRecord(RMS_PLAYER_TIMES);
                updateLoadingBar(40);
                writeRecord(RMS_PLAYER_TRACKS);
                updateLoadingBar(50);
                writeRecord(RMS_PLAYER_PAYED);
                updateLoadingBar(60);
                writeRecord(RMS_PLAYER_CARS);
                updateLoadingBar(70);
                writeRecord(RMS_HS_VALUES);
                updateLoadingBar(80);
                writeRecord(RMS_HS_NAMES);
                updateLoadingBar(90);
                writeRecord(RMS_PLAYER_COMPLETE);
                updateLoadingBar(100);
                writeRecord(RMS_TIME_NAMES);
                updateLoadingBar(120);
                writeRecord(RMS_IS_GHOST_UPLOADED);
                updateLoadingBar(130);
                writeRecord(RMS_GHOSTS_ACTIVATED);
                updateLoadingBar(140);
                writeRecord(RMS_DOWNLOAD_GHOSTS);
                updateLoadingBar(150);
                writeRecord(RMS_PLAYER_GHOSTS);
                updateLoadingBar(160);
                writeRecord(RMS_DOWNLOAD_GHOST_NAMES);
                updateLoadingBar(170);
                writeRecord(RMS_DOWNLOAD_GHOST_RANKS);
                updateLoadingBar(176);
            } else {
                readRecordStore(RMS_SETTINGS);
                updateLoadingBar(10);
                readRecordStore(RMS_PLAYER_NAMES);
                updateLoadingBar(20);
                readRecordStore(RMS_PLAYER_MONEY);
                updateLoadingBar(30);
                readRecordStore(RMS_PLAYER_TIMES);
                updateLoadingBar(40);
                readRecordStore(RMS_PLAYER_TRACKS);
                updateLoadingBar(50);
                readRecordStore(RMS_PLAYER_PAYED);
                updateLoadingBar(60);
                readRecordStore(RMS_PLAYER_CARS);
                updateLoadingBar(70);
                readRecordStore(RMS_HS_VALUES);
                updateLoadingBar(80);
                readRecordStore(RMS_HS_NAMES);
                updateLoadingBar(90);
                readRecordStore(RMS_PLAYER_COMPLETE);
                updateLoadingBar(100);
                readRecordStore(RMS_TIME_NAMES);
                updateLoadingBar(110);
                readRecordStore(RMS_IS_GHOST_UPLOADED);
                updateLoadingBar(120);
                readRecordStore(RMS_GHOSTS_ACTIVATED);
                updateLoadingBar(130);
                readRecordStore(RMS_DOWNLOAD_GHOSTS);
                updateLoadingBar(140);
                readRecordStore(RMS_PLAYER_GHOSTS);
                updateLoadingBar(150);
                readRecordStore(RMS_DOWNLOAD_GHOST_NAMES);
                updateLoadingBar(160);
                readRecordStore(RMS_DOWNLOAD_GHOST_RANKS);
                updateLoadingBar(176);
            }
        } catch (Throwable e) { }
    }

/**
 * Applies the connected setting: enables or disables the game menu's third entry and sets
 * connected.active to match. The game menu's MENU_ACTIVE row must already exist.
 */
public static final void setMenus() {
    if (settings[SETTINGS_CONNECTED] == 1){
        GameScreen.MENU_ACTIVE[MENU_GAME_MENU][2] = true;        
        connected.active = true;    
    } else{
        GameScreen.MENU_ACTIVE[MENU_GAME_MENU][2] = false;
        connected.active = false;}
    }

    
    /**
     * Reads record 1 of the named store, which must exist, and decodes it in the layout
     * writeRecord() uses for that name. Any error, such as a missing store or a short record, is
     * swallowed after closing the store, leaving the fields unchanged or partly updated.
     */
    private static final void readRecordStore(final String aStoreName) {
        RecordStore recordStore = null;
        try {

            recordStore = RecordStore.openRecordStore(aStoreName, false);

            if (recordStore != null) {
                byte[] recordData = recordStore.getRecord(1);
                ByteArrayInputStream recordDataStream = new ByteArrayInputStream(recordData);
                DataInputStream recordDataInput = new DataInputStream(recordDataStream);

                if (aStoreName.equals(RMS_SETTINGS)) {

                    settings[SETTINGS_SOUND] = recordDataInput.readByte();
                    settings[SETTINGS_MUSIC] = recordDataInput.readByte();
                    settings[SETTINGS_CENTER] = recordDataInput.readByte();
                    settings[SETTINGS_CONNECTED] = recordDataInput.readByte();
                    // Reading settings also applies them to the menus and the connection flag.
                    setMenus();
                } else if (aStoreName.equals(RMS_PLAYER_NAMES)) {
                    for (int i = 0; i < names.length; i++) {
                        names[i] = recordDataInput.readChar();
                    }
                } else if (aStoreName.equals(RMS_PLAYER_MONEY)) {
                    for (int i = 0; i < cash.length; i++) {
                        cash[i] = recordDataInput.readInt();
                    }
                } else if (aStoreName.equals(RMS_PLAYER_TIMES)) {
                    for (int i = 0; i < times.length; i++) {
                        times[i] = recordDataInput.readInt();
                    }
                } else if (aStoreName.equals(RMS_TIME_NAMES)) {
                    for (int i = 0; i < timeNames.length; i++) {
                        timeNames[i] = recordDataInput.readChar();
                    }
                } else if (aStoreName.equals(RMS_PLAYER_TRACKS)) {
                    for (int i = 0; i < tracksCurrent.length; i++) {
                        tracksCurrent[i] = recordDataInput.readByte();
                    }
                } else if (aStoreName.equals(RMS_PLAYER_PAYED)) {
                    for (int i = 0; i < tracksPayed.length; i++) {
                        tracksPayed[i] = recordDataInput.readByte();
                    }
                } else if (aStoreName.equals(RMS_PLAYER_CARS)) {
                    for (int i = 0; i < cars.length; i++) {
                        for (int j = 0; j < cars[i].length; j++) {
                            cars[i][j] = recordDataInput.readByte();
                        }
                    }
                } else if (aStoreName.equals(RMS_HS_VALUES)) {
                    for (int i = 0; i < hiScoreValues.length; i++) {
                        hiScoreValues[i] = recordDataInput.readLong();
                    } 
                } else if (aStoreName.equals(RMS_HS_NAMES)) {
                    for (int i = 0; i < hiScoreNames.length; i++) {
                        hiScoreNames[i] = recordDataInput.readUTF();
                    }       
                } else if (aStoreName.equals(RMS_PLAYER_COMPLETE)) {
                    for (int i = 0; i < gameComplete.length; i++) {
                        gameComplete[i] = recordDataInput.readBoolean();
                    }
                } else if (aStoreName.startsWith(RMS_PLAYER_GHOSTS)) {
                    // Ghost stores fill the existing buffers by their length, so initRecordStore()
                    // must have allocated them first.
                    for (int i = 0; i < playerGhosts.length; i++) {
                        for (int j = 0; j < playerGhosts[i].length; j++) {
                            playerGhosts[i][j] = recordDataInput.readChar();
                        }
                    }
                } else if (aStoreName.startsWith(RMS_DOWNLOAD_GHOSTS)) {
                    for (int i = 0; i < downloadedGhosts.length; i++) {
                        for (int j = 0; j < downloadedGhosts[i].length; j++) {
                            downloadedGhosts[i][j] = recordDataInput.readChar();
                        }
                    }
                } else if (aStoreName.equals(RMS_DOWNLOAD_GHOST_NAMES)) {
                    for (int i = 0; i < downloadedGhostNames.length; i++) {
                        downloadedGhostNames[i] = recordDataInput.readUTF();
                    }
                } else if (aStoreName.equals(RMS_IS_GHOST_UPLOADED)) {
                    for (int i = 0; i < areGhostsUploaded.length; i++) {
                        areGhostsUploaded[i] = recordDataInput.readBoolean();
                    }
                } else if (aStoreName.equals(RMS_DOWNLOAD_GHOST_RANKS)) {
                    for (int i = 0; i < downloadedGhostRanks.length; i++) {
                        downloadedGhostRanks[i] = recordDataInput.readInt();
                    }
                } else if (aStoreName.equals(RMS_GHOSTS_ACTIVATED)) {
                    for (int i = 0; i < areGhostsActivated.length; i++) {
                        areGhostsActivated[i] = recordDataInput.readByte();
                    }
                }

                recordStore.closeRecordStore();
                recordStore = null;
                recordDataInput.close();
                recordDataStream.close();
                recordData = null;
                recordDataStream = null;
            }
        } catch (Throwable e) {
            
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (RecordStoreException ex) {

                }
                recordStore = null;
            }            
        }
    }

    /**
     * Updates the six-entry table with the current player's cash. An existing entry for the player
     * blocks the update unless the cash is higher, in which case later entries shift up over it.
     * The insertion point is then found from the bottom and lower entries move down, dropping the
     * last. Example: with 10000 down to 5000 and cash 7500, the point is 3 and the table becomes
     * 10000, 9000, 8000, 7500, 7000, 6000.
     */
    public static boolean updateHighScores() {
        boolean playerNameFound = false;
        boolean newHiScore = false;
        String currentName = "" + names[
                (currentPlayerIndex * 3)] + names[
                (currentPlayerIndex * 3) + 1] + names[
                (currentPlayerIndex * 3) + 2];

        // an existing entry for this player is removed before the new score is inserted
        for (int i = 0; i < hiScoreValues.length; i++) {
            if (currentName.equals(hiScoreNames[i])) {
                playerNameFound = true;
                // An entry at least as high ends the update unchanged and unsaved, reporting no
                // new score.
                if (hiScoreValues[i] < cash[currentPlayerIndex]) {
                } else {
                    return false;
                }
            } else if (playerNameFound) {
                hiScoreValues[i-1] = hiScoreValues[i];
                hiScoreNames[i-1] = hiScoreNames[i];
            }
        }

        int newHighScorePosition = hiScoreValues.length;
        // Walks up while entries are below the cash and stops at the first entry at least as high,
        // so an equal score stays above the new one.
        for (int i = hiScoreValues.length - 1; i >= 0 && hiScoreValues[i] < cash[currentPlayerIndex]; i--) {
            newHighScorePosition = i;
        }

        if (newHighScorePosition > hiScoreValues.length - 1) {
        } else {
            newHiScore = true;
        }

        if (newHighScorePosition <= hiScoreValues.length - 1) {
            int lastPos = hiScoreValues.length - 1;
            for (int i = lastPos; i >= 0; i--) {
                if (i != lastPos) {
                    hiScoreValues[i + 1] = hiScoreValues[i];
                    hiScoreNames[i + 1] = hiScoreNames[i];
                }
                if (i == newHighScorePosition) {
                    hiScoreValues[i] = cash[currentPlayerIndex];
                    hiScoreNames[i] = currentName;
                    break;
                }
            }
        }
        // Both tables are saved whether or not a new score went in.
        writeRecord(RMS_HS_NAMES);
        writeRecord(RMS_HS_VALUES);
        return newHiScore;
    }

    /**
     * Serialises the fields for the named store into a byte array, then replaces the store; a
     * freshly created store numbers its first record 1, the id readRecordStore() reads. Errors are
     * swallowed after closing the store, and an unmatched name writes an empty record.
     */
    protected static final void writeRecord(final String aStoreName) {
        RecordStore recordStore = null;
        try {

            byte[] data = null;
            ByteArrayOutputStream recordDataStream = new ByteArrayOutputStream();
            DataOutputStream recordDataOutput = new DataOutputStream(recordDataStream);

            if (aStoreName.equals(RMS_SETTINGS)) {
                recordDataOutput.writeByte(settings[SETTINGS_SOUND]);
                recordDataOutput.writeByte(settings[SETTINGS_MUSIC]);
                recordDataOutput.writeByte(settings[SETTINGS_CENTER]);
                recordDataOutput.writeByte(settings[SETTINGS_CONNECTED]);
                // Writing settings also applies them through setMenus().
                setMenus();
            } else if (aStoreName.equals(RMS_PLAYER_NAMES)) {
                for (int i = 0; i < names.length; i++) {
                    recordDataOutput.writeChar(names[i]);
                }
            } else if (aStoreName.equals(RMS_PLAYER_MONEY)) {
                for (int i = 0; i < cash.length; i++) {
                    recordDataOutput.writeInt(cash[i]);
                }
            } else if (aStoreName.equals(RMS_PLAYER_TIMES)) {
                for (int i = 0; i < times.length; i++) {
                    recordDataOutput.writeInt(times[i]);
                }
            } else if (aStoreName.equals(RMS_TIME_NAMES)) {
                for (int i = 0; i < timeNames.length; i++) {
                    recordDataOutput.writeChar(timeNames[i]);
                }
            } else if (aStoreName.equals(RMS_PLAYER_TRACKS)) {

                for (int i = 0; i < tracksCurrent.length; i++) {
                    recordDataOutput.writeByte(tracksCurrent[i]);
                }
            } else if (aStoreName.equals(RMS_PLAYER_PAYED)) {
                for (int i = 0; i < tracksPayed.length; i++) {
                    recordDataOutput.writeByte(tracksPayed[i]);
                }
            } else if (aStoreName.equals(RMS_PLAYER_CARS)) {
                for (int i = 0; i < cars.length; i++) {
                    for (int j = 0; j < cars[i].length; j++) {
                        recordDataOutput.writeByte(cars[i][j]);
                    }
                }
            } else if (aStoreName.equals(RMS_HS_VALUES)) {
                for (int i = 0; i < hiScoreValues.length; i++) {

                    recordDataOutput.writeLong(hiScoreValues[i]);
                }
            } else if (aStoreName.equals(RMS_HS_NAMES)) {
                for (int i = 0; i < hiScoreNames.length; i++) {
                    recordDataOutput.writeUTF(hiScoreNames[i]);
                }
            } else if (aStoreName.equals(RMS_PLAYER_COMPLETE)) {
                for (int i = 0; i < gameComplete.length; i++) {
                    recordDataOutput.writeBoolean(gameComplete[i]);
                }
            } else if (aStoreName.equals(RMS_PLAYER_GHOSTS)) {
                for (int i = 0; i < playerGhosts.length; i++) {
                    for (int j = 0; j < playerGhosts[i].length; j++) {
                        recordDataOutput.writeChar(playerGhosts[i][j]);
                    }
                }
            } else if (aStoreName.equals(RMS_DOWNLOAD_GHOSTS)) {
                for (int i = 0; i < downloadedGhosts.length; i++) {
                    for (int j = 0; j < downloadedGhosts[i].length; j++) {
                        recordDataOutput.writeChar(downloadedGhosts[i][j]);
                    }
                }
            } else if (aStoreName.equals(RMS_DOWNLOAD_GHOST_NAMES)) {
                // Missing names are written as empty strings, since writeUTF() throws on null.
                for (int i = 0; i < downloadedGhostNames.length; i++) {
                    if (null != downloadedGhostNames[i]) {
                        recordDataOutput.writeUTF(downloadedGhostNames[i]);
                    } else {
                        recordDataOutput.writeUTF("");
                    }
                }
            } else if (aStoreName.equals(RMS_DOWNLOAD_GHOST_RANKS)) {
                for (int i = 0; i < downloadedGhostRanks.length; i++) {
                    recordDataOutput.writeInt(downloadedGhostRanks[i]);
                }
            } else if (aStoreName.equals(RMS_IS_GHOST_UPLOADED)) {
                for (int i = 0; i < areGhostsUploaded.length; i++) {
                    recordDataOutput.writeBoolean(areGhostsUploaded[i]);
                }
            } else if (aStoreName.equals(RMS_GHOSTS_ACTIVATED)) {
                for (int i = 0; i < areGhostsActivated.length; i++) {
                    recordDataOutput.writeByte(areGhostsActivated[i]);
                }
            }

            data = recordDataStream.toByteArray();
            recordStore = RecordStore.openRecordStore(aStoreName, true);

            // the store is recreated so it always holds a single record
            if (recordStore != null) {
                recordStore.closeRecordStore();
                RecordStore.deleteRecordStore(aStoreName);
                recordStore = RecordStore.openRecordStore(aStoreName, true);
                recordStore.addRecord(data, 0, data.length);
                recordStore.closeRecordStore();
                recordStore = null;
            }

            recordDataOutput.close();
            recordDataStream.close();

            recordDataOutput = null;
            recordDataStream = null;

        } catch (Throwable e) {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (RecordStoreException ex) {
                }
                recordStore = null;
            }
        }
    }

    /**
     * Convenience form returning one image per palette file.
     */
    protected static final Image[] mergePaletteImageData(final String imageDataFilename, final String[] paletteFilenames) throws Exception {
        Image[] output = new Image[paletteFilenames.length];
        GameScreen.mergePaletteImageData(output, 0, imageDataFilename, paletteFilenames);
        return output;
    }

    /**
     * Reads the image data file, whose header is the data length and the byte position where a
     * palette belongs, then for each palette file from outputFrom builds one image with that
     * palette inserted. Each palette file starts with its own length. outputFrom indexes both the
     * palette names and the output array.
     */
    protected static final void mergePaletteImageData(Image[] outputImages, int outputFrom, final String imageDataFilename, final String[] paletteFilenames) throws Exception {
        DataInputStream dis = null;
        Class c = Class.forName("GameMIDlet");
        byte[] imageData = null;
        byte[] paletteData = null;
        int imageDataFromPosition = 0;
        int imageDataLength = 0;

        dis = new DataInputStream(c.getResourceAsStream("/" + imageDataFilename));
        imageDataLength = dis.readInt();
        imageDataFromPosition = dis.readInt();

        imageData = new byte[imageDataLength];

        int i = 0;
        int s = 0;
        int l = 0;
        // read() may return fewer bytes than asked, so it loops until the buffer is full or the
        // stream ends.
        do {
            l = dis.read(imageData, s, imageData.length - s);
            s += l;
        }
        while (l != -1 && s < imageData.length);

        dis.close();

        for (i = outputFrom; i < paletteFilenames.length; i++) {
            dis = new DataInputStream(c.getResourceAsStream("/" + paletteFilenames[i]));
            paletteData = new byte[dis.readInt()];
            dis.readFully(paletteData);
            dis.close();
            outputImages[i] = GameScreen.reconstructPNG(imageData, imageDataFromPosition, paletteData);
        }
    }

    // inserts the palette data into the image data at the given position
    private static final Image reconstructPNG(final byte[] imageData, final int imageDataFromPosition, final byte[] paletteData) throws Exception {
        // Example: a 100-byte image with position 33 and a 20-byte palette gives image bytes 0 to
        // 32, the palette at 33 to 52, and the image's remaining 67 bytes at 53 to 119.
        byte[] output = new byte[imageData.length + paletteData.length];

        System.arraycopy(imageData, 0, output, 0, imageDataFromPosition);
        System.arraycopy(paletteData, 0, output, imageDataFromPosition, paletteData.length);
        System.arraycopy(imageData, imageDataFromPosition, output, imageDataFromPosition + paletteData.length, imageData.length - imageDataFromPosition);

        return GameScreen.createImage(output, 0, output.length);
    }

    /**
     * Leaves a race: clears the command, re-realizes players, drops the ground backdrop and shows
     * the loading screen, then opens the post-time page when a time can be posted and the
     * connection is on, else the high-score page after a new high score, else the track list on
     * the raced track.
     */
    private static final void exitRace() {
        try {
            updateCommand(CMD_NONE);
            for (int i = 0; i < sounds.length; i++) {
                if (null != sounds && null != sounds[i]) {
                    sounds[i].realize();
                }
            }
            gvroad.groundBackdrop = null;
            updateGameState(GAME_STATE_LOADING);

            updateLoadingBar(0);
            updateLoadingBar(40);
            updateLoadingBar(80);
            updateLoadingBar(128);
                if ((gvroad.isTimePostable) && connected.active) {
                    updateGameState(GAME_STATE_IN_MENUS);
                    updateMenuState(MENU_NEW_RECORD_POST);
                    currentMenuIndex=0;
                    
                    // The page shows the first text, the time of the raced track, a forced break
                    // and the second text.
                    vHelpPage = wrapText(206, 
                            currentMenuText[0] + " " + 
                    gvroad.getTimeString(times[trTrack]) + " < " + currentMenuText[1], smallFont);
                            
                } else {
                    if (isNewHighScore) {
                        updateGameState(GAME_STATE_IN_MENUS);
                        updateMenuState(MENU_HIGH_SCORE);
                        updateCommand(CMD_HIGH_SCORE);
                        // The fade started by updateCommand(CMD_HIGH_SCORE) is cancelled, so the high-score
                        // command runs on the next tick without a fade.
                        fadeAmount = 0;
                        commandTimer = 0; 
                        isFading = false;
                        
                    } else {
                        updateGameState(GAME_STATE_IN_MENUS);
                        updateMenuState(MENU_TRACK_SELECT);
                        updateCommand(CMD_SHOW_TRACKS);
                        currentMenuIndex = trTrack;
                    }
                }
        } catch (Throwable e) {
            
        }
    }

    /**
     * Reads a resource made of two shorts, whose product is the number of shorts that follow, and
     * returns those; for example 10 and 8 give 80 values.
     */
    private static final short[] loadNokiaFormat(final String path) throws Exception {
        dis = new DataInputStream(Class.forName("GameMIDlet").getResourceAsStream(path));

        short[] output = new short[dis.readShort() * dis.readShort()];

        for (int i = 0; i < output.length; i++) {
            output[i] = dis.readShort();
        }
        dis.close();
        dis = null;

        return output;
    }

    /**
     * Sets level-7 dust, nitro and centre tables for indices 0 to 3, loads sprites once, and
     * derives levels 0 to 6 of every table from level 7 by getScaledValue() with divisor 8.
     * Level-7 frame widths must already be filled, since they are scaled too. The bar gains 10 per
     * index.
     */
    private static final void loadGraphicsOnce() throws Exception {

        car.car_centre_offsets[7] = new short[][]{
            {14, 10, 7, 6, 1, 0, 1, 4},
            {15, 13, 11, 5, 1, 0, 2, 9},
            {16, 13, 10, 6, 2, 0, 2, 9},
            {16, 14, 12, 8, 2, 0, -1, 8},
        };
        car.car_centre_offsets[7] = new short[][]{
            {14, 10, 7, 6, 1, 0, 1, 4},
            {15, 13, 11, 5, 1, 0, 2, 9},
            {16, 13, 10, 6, 2, 0, 2, 9},
            {16, 14, 12, 8, 2, 0, -1, 8},
        };

        car.car_dust_hot_spotsX[7] = new byte[][]{
            {-1, 36, 1, 35, 4, 37, 10, 41, 33, 55, 9, 57, 14, 58, -4, 37},
            {-3, 29, -2, 32, 6, 33, 14, 39, 30, 54, 10, 53, 24, 53, -2, 37},
            {-4, 27, -2, 32, 6, 36, 14, 39, 36, 55, 9, 55, 23, 53, 1, 36},
            {-3, 27, 2, 33, 6, 38, 12, 42, 35, 56, 13, 58, 24, 57, 1, 35},
        };
        car.car_dust_hot_spotsY[7] = new byte[][]{
            {18, 18, 19, 17, 20, 16, 19, 14, 16, 8, 7, 11, 17, 2, 20, 20},
            {19, 19, 19, 17, 19, 16, 17, 13, 17, 11, 11, 13, 13, 4, 18, 18},
            {21, 21, 22, 20, 23, 18, 22, 16, 18, 10, 10, 13, 14, 4, 22, 22},
            {19, 19, 19, 17, 19, 15, 19, 13, 17, 11, 9, 12, 12, 4, 19, 19},
        };

        // The last six nitro entries of each row are 0 and stay 0 at every level.
        car.car_nitro_hot_spotsX[7] = new byte[][]{
            {-1, 27, 7, 32, 9, 33, 17, 37, 47, 55, 0, 0, 0, 0, 0, 0},
            {0, 27, 3, 30, 8, 33, 17, 39, 42, 52, 0, 0, 0, 0, 0, 0},
            {-4, 27, 0, 31, 6, 34, 13, 38, 43, 53, 0, 0, 0, 0, 0, 0},
            {0, 25, 7, 31, 13, 36, 21, 41, 48, 55, 0, 0, 0, 0, 0, 0},
        };
        car.car_nitro_hot_spotsY[7] = new byte[][]{
            {20, 20, 21, 19, 21, 17, 20, 16, 16, 10, 0, 0, 0, 0, 0, 0},
            {19, 19, 20, 19, 19, 16, 19, 15, 16, 10, 0, 0, 0, 0, 0, 0},
            {21, 21, 22, 19, 21, 17, 21, 16, 17, 12, 0, 0, 0, 0, 0, 0},
            {19, 19, 20, 18, 18, 15, 18, 14, 16, 10, 0, 0, 0, 0, 0, 0},
        };

        gvroad.loadCars();
        if (null == pos0) {

            pos0 = loadNokiaFormat("/pos0.bin");
            pos1 = loadNokiaFormat("/pos1.bin");
            wip0 = loadNokiaFormat("/cross.bin");
            hud1 = loadNokiaFormat("/h1.bin");
            hud2 = loadNokiaFormat("/h2.bin");
            nitroIndicator = loadNokiaFormat("/ni.bin");

            numeralFont = GameScreen.createImage("/nf.png");
            places = GameScreen.createImage("/pos.png");
            mph = GameScreen.createImage("/mph.png");
            girlImage=GameScreen.createImage("/girl.png");
        }
        // lower levels are scaled down from the values of level 7
        for (int i = 0; i < 4; i++) {

            // Each lower level gets new arrays. Example: a level-7 offset of 14 becomes 14 * 4 / 8
            // = 7 at level 3 and 14 * 1 / 8 = 1 at level 0.
            for (short level = 6; level >= 0; level--) {

                car.car_dust_hot_spotsX[level][i] = new byte[16];
                car.car_dust_hot_spotsY[level][i] = new byte[16];

                car.car_nitro_hot_spotsX[level][i] = new byte[16];
                car.car_nitro_hot_spotsY[level][i] = new byte[16];

                car.car_frame_widths[level][i] = new short[8];
                car.car_centre_offsets[level][i] = new short[8];

                for (int c = 0; c < 8; c++) {
                    car.car_frame_widths[level][i][c] = GameScreen.getScaledValue(car.car_frame_widths[7][i][c], level, 8);
                    car.car_centre_offsets[level][i][c] = GameScreen.getScaledValue(car.car_centre_offsets[7][i][c], level, 8);
                }
                for (int j = 0; j < 16; j++) {
                    car.car_dust_hot_spotsX[level][i][j] = (byte) GameScreen.getScaledValue((short) car.car_dust_hot_spotsX[7][i][j], level, 8);
                    car.car_dust_hot_spotsY[level][i][j] = (byte) GameScreen.getScaledValue((short) car.car_dust_hot_spotsY[7][i][j], level, 8);

                    car.car_nitro_hot_spotsX[level][i][j] = (byte) GameScreen.getScaledValue((short) car.car_nitro_hot_spotsX[7][i][j], level, 8);
                    car.car_nitro_hot_spotsY[level][i][j] = (byte) GameScreen.getScaledValue((short) car.car_nitro_hot_spotsY[7][i][j], level, 8);
                }

            }
            GameScreen.updateLoadingBar(GameScreen.loadingProgress+10);
        }
        gvroad.loadScaledSprites();
    }

    /**
     * Prepares trTrack's race behind the loading screen: resets the road, rebuilds sounds, sets
     * the backdrop and colours from the track's background, chooses the ghost, reads track and
     * object data, and places the cars. An error stops it silently part way.
     */
    private static final void loadRace() {

        isNewHighScore = false;

        gvroad.resetRoad();

        updateGameState(GAME_STATE_LOADING);
        
        updateLoadingBar(0);
        try {
            clearSounds();
            sounds = null;
            loadSounds();
            try {
                // Prefetch failures are ignored; a player that was not prefetched can still be
                // started later.
                sounds[SOUND_BEEP].prefetch();
                sounds[SOUND_COLL].prefetch();
                sounds[SOUND_CASH].prefetch();
                sounds[SOUND_SKID].prefetch();
                sounds[SOUND_SKID + 1].prefetch();
            } catch (Throwable e) { }


            byte c = gvroad.trackBackgrounds[trTrack];

                    gvroad.groundBackdrop = gvroad.backgrounds[c];
                    gvroad.cloudBackdrop = gvroad.clouds[c];
                    gvroad.border_cols[0] = gvroad.backgroundColours[c][0];
                    gvroad.border_cols[1] = gvroad.backgroundColours[c][4];
                    gvroad.road_col0 = gvroad.backgroundColours[c][1];
                    gvroad.road_col1 = gvroad.backgroundColours[c][2];
                    gvroad.sky_col = gvroad.backgroundColours[c][3];
            updateLoadingBar(12);

            // A downloaded ghost is raced only if its time entries 3 and 4 are both nonzero and
            // the connected setting is on.
            if (null != downloadedGhosts[trTrack]
                    && (downloadedGhosts[trTrack][3] != 0) && (downloadedGhosts[trTrack][4] != 0)
                    && settings[SETTINGS_CONNECTED] == 1) {
                connected.loaded_ghost_data = downloadedGhosts[trTrack];
                connected.ghost_loaded = true;
            } else {
                connected.ghost_loaded = false;
            }

            gvroad.course_obj_type = -1;
            gvroad.course_objs_left = true;
            gvroad.border_col0 = gvroad.border_cols[0];
            gvroad.border_col1 = gvroad.border_cols[0];
            
            
            // Up to 1300 bytes of track data go into map_data, and the object list starts where
            // they end.
            dis = new DataInputStream(Class.forName("GameMIDlet").getResourceAsStream("/t" + trTrack + ".bin"));
            int read = 0, count;
            while (read < 1300 && (count = dis.read(gvroad.map_data, read, 1300 - read)) > 0) {
                read += count;
            }
            dis.close();
            gvroad.course_obj_base_pos = read;
            gvroad.course_obj_array_pos = read;

            // the course objects follow the track data in map_data
            dis = new DataInputStream(Class.forName("GameMIDlet").getResourceAsStream("/o" + trTrack + ".bin"));
            // Course objects fill the rest of map_data up to byte 1300; for example 1000 bytes of
            // track leave room for 300 bytes of objects.
            int pos = 1300;            
            while (read < pos && (count = dis.read(gvroad.map_data, read, pos - read)) > 0) {
                read += count;
            }
            dis.close();
            
            updateLoadingBar(128);


            // A head-to-head race has two cars, other races four.
            if (trOpponent[trTrack] != 0) {
                gvroad.activeCars = 2;
            } else {
                gvroad.activeCars = 4;
            }
            // Opponent numbers map to the second car's index: 1 to 2, 2 to 1, 3 to 3 and 4 to 0.
            if (trOpponent[trTrack] != 0) {
                if (trOpponent[trTrack] == 2)
                {
                    car.cars[1].carIndex = 1;
                }
                else if (trOpponent[trTrack] == 1)
                {
                    car.cars[1].carIndex = 2;
                }
                else if (trOpponent[trTrack] == 3)
                {
                    car.cars[1].carIndex = 3;
                }
                else if (trOpponent[trTrack] == 4)
                {
                    car.cars[1].carIndex = 0;
                }
            }
            // Start positions by car slot: track offsets of plus or minus 16 shifted left 8 bits,
            // so -16 becomes -4096, and course positions 5 and 70. These arrays hold four entries,
            // so at most four cars can be placed.
            byte[] ptrack = {-16, 16, -16, 16};
            byte[] pcourse = {5, 5, 70, 70};

            for (int l = 0; l < car.cars.length; l++) {
                car.cars[l].old_car_track_pos = ptrack[l] << 8;
                car.cars[l].car_track_pos = ptrack[l] << 8;
                car.cars[l].old_car_course_pos = pcourse[l];
                car.cars[l].car_course_pos = pcourse[l];
            }

            gvroad.update_road_buffer();
            gvroad.calc_road_screen_pos();
        } catch (Exception e) {
           
        }
    }

    /**
     * Loads the bitmap font: the glyph sheet "/f.png" and the table "f.dat", which holds a glyph
     * count, a shared height, then per glyph its x, y and width. The table name has no leading
     * slash, so it resolves against GameMIDlet's package.
     */
    static final void initFonts() throws Exception {
        int i;

        dis = new DataInputStream(Class.forName("GameMIDlet").getResourceAsStream("f.dat"));

        GameScreen.alphabet = GameScreen.createImage("/f.png");

        byte size = dis.readByte();
        charX = new short[size];
        charY = new short[size];
        charW = new byte[size];
        charH = dis.readByte();
        for (i = 0; i < size; i++) {
            charX[i] = dis.readShort();
            charY[i] = dis.readShort();
            charW[i] = dis.readByte();
        }
        charSpacing = 1;
        alphabetLoaded = true;

        dis.close();
        dis = null;
    }

    /**
     * Draws text glyph by glyph, each advancing x by its own width, then restores the clip set on
     * entry, because each glyph replaces the clip with its own cell.
     */
    protected static final void drawString(Graphics g, String textString, int x, int y) {
        int originalX = g.getClipX();
        int originalY = g.getClipY();
        int originalWidth = g.getClipWidth();
        int originalHeight = g.getClipHeight();
        int textX = x;
        char c;
        for (int i = 0; i < textString.length(); i++) {
            c = textString.charAt(i);
            textX += drawChar(g, c, textX, y);
        }
        g.setClip(originalX, originalY, originalWidth, originalHeight);
    }

    // unknown characters advance by the width of the first glyph without drawing
    protected static final int drawChar(Graphics g, char c, int x, int y) {
        int charIndex = ALPHABET.indexOf(c);
        if (charIndex == -1) {
            return charW[0];
        }
        // The glyph is drawn by clipping to its cell at x, y and placing the whole sheet so that
        // cell's top-left lands there.
        g.setClip(x, y, charW[charIndex], charH);
        g.drawImage(alphabet, x - charX[charIndex], y - charY[charIndex], ANCHOR);
        return charW[charIndex];
    }

    /**
     * Sums glyph widths from the end of the string; unknown characters count as glyph 0's width,
     * the same advance drawChar() uses, so measured and drawn widths agree.
     */
    protected static final int stringWidth(final String str) {
        int strWidth = 0;
        int index = str.length();
        int w=0;
        char c;
        while (index-- > 0) {
            c = str.charAt(index);
            w = ALPHABET.indexOf(c);
            if (w == -1) {
                
                strWidth+=charW[0];
            } else
                
                strWidth += charW[w];
        }
        return strWidth;
    }
}
