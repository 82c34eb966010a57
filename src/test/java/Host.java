import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMIDlet in MicroEmulator headless, as the host starts it from the JAD, and presses
 * the phone's keys through the host's display. The game keeps its state in statics, so each test
 * class runs in its own JVM (see the surefire settings).
 */
final class Host {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, CENTRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** Where the host keeps record stores: "memory" (gone with the JVM) or "file" (under user.home). */
    static String rms = "memory";

    /** Starts the game with the built JAD's properties, each extra "NAME: value" line replacing or adding one. */
    static void start(String... jadLines) throws Exception {
        StringBuilder jad = new StringBuilder();
        for (String line : Files.readAllLines(Paths.get("target/game.jad"))) {
            boolean replaced = false;
            for (String extra : jadLines) {
                replaced |= line.startsWith(extra.substring(0, extra.indexOf(':') + 1));
            }
            if (!replaced) {
                jad.append(line).append('\n');
            }
        }
        for (String extra : jadLines) {
            jad.append(extra).append('\n');
        }
        File file = File.createTempFile("game", ".jad");
        file.deleteOnExit();
        try (FileWriter out = new FileWriter(file)) {
            out.write(jad.toString());
        }
        Headless.main(new String[] {"--appclassloader", "system", "--rms", rms, "--impl", "MidpHttp", "--resizableDevice", "208", "208",
                "GameMIDlet", "--propertiesjad", file.getPath()});
        waitFor("the splash screen", () -> GameMIDlet.screen != null && GameScreen.gameState != 0);
    }

    /** Starts the game and picks the first flag (English), reaching the main menu. */
    static void startInEnglish(String... jadLines) throws Exception {
        start(jadLines);
        waitFor("the flag menu", () -> GameScreen.gameState == GameScreen.GAME_STATE_IN_MENUS && GameScreen.currentMenu == 8);
        // the menus select with the left soft key (or 5); the centre key only fires nitro in a race
        press(LEFT_SOFT);
        waitFor("the main menu", () -> GameScreen.currentMenu == 0 && GameScreen.gameState == GameScreen.GAME_STATE_IN_MENUS);
    }

    /** Starts in English and begins a new game in the first slot named "BAA", reaching the game menu. */
    static void startAsNewPlayer() throws Exception {
        startInEnglish();
        press(LEFT_SOFT, LEFT_SOFT);
        press(DOWN, RIGHT, RIGHT, RIGHT, LEFT_SOFT);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Presses and releases a key, then lets the game run the command it queued (fades included). */
    static void press(int key) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        Thread.sleep(50);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        settle();
    }

    /** Holds a key down (true) or lets it go (false), as a player drives: the race reads held keys each tick. */
    static void hold(int key, boolean down) {
        if (down) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        } else {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        }
    }

    /** Pauses the race with the right soft key and quits it from the pause menu, back to the track list. */
    static void quitRace() throws Exception {
        press(RIGHT_SOFT);
        waitFor("the pause menu", () -> GameScreen.currentMenu == 13);
        press(DOWN, DOWN, DOWN, DOWN, LEFT_SOFT);
        waitFor("the track list", () -> GameScreen.currentMenu == 7 && GameScreen.gameState == GameScreen.GAME_STATE_IN_MENUS);
    }

    static void press(int... keys) throws Exception {
        for (int key : keys) {
            press(key);
        }
    }

    /** Waits until no menu command is pending and the next screen has been drawn. */
    static void settle() throws Exception {
        waitFor("the command to run", () -> GameScreen.currentCommand == 21);
        Thread.sleep(250);
    }
}
