import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.Test;

/**
 * Saved data lasts: a first start keeps its record stores in files, and a second start in another
 * JVM, on the same files, reads back what the first one wrote.
 */
public class SavedDataTest {

    /** What the record stores hold, as the game has it in memory. */
    static String savedState() {
        return new String(GameScreen.names).replace('\0', '-') + Arrays.toString(GameScreen.cash)
                + Arrays.toString(GameScreen.tracksCurrent) + Arrays.toString(GameScreen.tracksPayed)
                + Arrays.deepToString(GameScreen.cars) + Arrays.toString(GameScreen.settings)
                + Arrays.toString(GameScreen.hiScoreNames) + Arrays.toString(GameScreen.hiScoreValues)
                + Arrays.toString(GameScreen.times) + Arrays.toString(GameScreen.timeNames);
    }

    @Test
    public void aSecondStartReadsBackWhatTheFirstWrote() throws Exception {
        File home = Files.createTempDirectory("rms").toFile();
        System.setProperty("user.home", home.getPath());
        Host.rms = "file";
        Host.startInEnglish();
        // slot 1 named ZYA, the cheat's cash and open tracks, a nitro upgrade, a high score, sound off
        MenuTest.choose(0);
        MenuTest.choose(1);
        Host.press(Host.UP, Host.RIGHT, Host.UP, Host.UP, Host.LEFT, Host.LEFT, Host.LEFT_SOFT);
        Host.press('1', '9', '6', '7', '#');
        MenuTest.choose(1);
        Host.press(Host.RIGHT, Host.LEFT_SOFT, Host.RIGHT_SOFT, Host.RIGHT_SOFT);
        assertTrue(GameScreen.updateHighScores());
        MenuTest.choose(2);
        MenuTest.choose(0);
        Host.press(Host.RIGHT_SOFT);
        String first = savedState();
        assertTrue(first, first.contains("---ZYA---") && first.contains("[0, 9500, 0, 0]") && first.contains("[0, 1, 0, 0, 0]")
                && first.contains("[ACE, ZYA, MAX") && first.contains("[0, 11, 0, 0]"));

        Process second = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + home,
                "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), "SavedDataTest")
                .redirectErrorStream(true).start();
        String state = null;
        try (BufferedReader out = new BufferedReader(new InputStreamReader(second.getInputStream(), "UTF-8"))) {
            for (String line; (line = out.readLine()) != null;) {
                if (line.startsWith("SAVED ")) {
                    state = line.substring(6);
                }
            }
        }
        assertTrue(second.waitFor(60, TimeUnit.SECONDS));
        assertEquals("FR main menu " + first, state);
        try (Stream<Path> files = Files.walk(home.toPath())) {
            files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }

    /** The second start: the JAD forces French, so the game goes straight to the main menu. */
    public static void main(String[] args) throws Exception {
        Host.rms = "file";
        Host.start("UNITYFORCELANGUAGE: FR");
        Host.waitFor("the main menu", () -> GameScreen.gameState == GameScreen.GAME_STATE_IN_MENUS
                && GameScreen.currentMenuText == GameScreen.MENU_TEXT[0] && GameScreen.currentMenuText != null);
        System.out.println("SAVED " + ("Nouvelle partie".equals(GameScreen.MENU_TEXT[0][0]) ? "FR" : "?")
                + " main menu " + savedState());
        System.exit(0);
    }
}
