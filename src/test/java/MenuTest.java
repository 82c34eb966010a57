/*
 * Walks the main menu as one player, with the tests run in name order, each starting on the screen
 * the previous one left and all sharing the game's statics in this JVM. start launches with
 * UNITYLANGUAGE set to it and stops on the flag menu. choose moves the cursor down to an entry and
 * selects it, and name reads a slot's three letters from the shared names array. Settings are
 * checked both in the statics and in their record store. The exit test ends the MIDlet, so it has
 * to sort last.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The main menu's jobs, one game start played through in order: language, new game, load game,
 * setup, help and about, high scores, exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @BeforeClass
    public static void start() throws Exception {
        Host.start("UNITYLANGUAGE: it");
        Host.waitFor("the flag menu", () -> GameScreen.gameState == GameScreen.GAME_STATE_IN_MENUS && GameScreen.currentMenu == 8);
    }

    /** Moves down the current menu to the entry and selects it. */
    static void choose(int entry) throws Exception {
        // Presses are capped at 12, so an entry the cursor never lands on fails the assert below
        // instead of looping forever.
        for (int i = 0; i < 12 && GameScreen.currentMenuIndex != entry; i++) {
            Host.press(Host.DOWN);
        }
        assertEquals(entry, GameScreen.currentMenuIndex);
        Host.press(Host.LEFT_SOFT);
    }

    static String name(int slot) {
        // Names are kept three chars per slot, so slot 1 is chars 3 to 5.
        return new String(GameScreen.names, slot * 3, 3);
    }

    @Test
    public void a_theChosenFlagLoadsThatLanguagesTexts() throws Exception {
        // UNITYLANGUAGE preselected the Italian flag; one up is German
        assertEquals(4, GameScreen.currentMenuIndex);
        // Picking the German flag switches every text at once: the main menu, its exit entry and
        // the soft-key labels.
        Host.press(Host.UP, Host.LEFT_SOFT);
        assertEquals(0, GameScreen.currentMenu);
        assertEquals("Neues Spiel", GameScreen.MENU_TEXT[0][0]);
        assertEquals("Beenden", GameScreen.currentMenuText[6]);
        assertEquals("Zurück", GameScreen.MENU_TEXT_KEYS[GameScreen.MENU_TEXT_BACK]);
    }

    @Test
    public void b_newGameTakesANameAndOverwritesAUsedSlotOnlyAfterConfirming() throws Exception {
        choose(0);
        assertEquals(3, GameScreen.currentMenu);
        // The host keeps record stores in memory by default, so nothing saved in an earlier run
        // remains and slot 0 starts empty.
        choose(0);
        assertEquals("an empty slot goes to name entry", 2, GameScreen.currentMenu);
        // UP on the first A wraps it to Z. DOWN steps forward (Z, A, B), and RIGHT moves to the
        // next letter.
        Host.press(Host.UP);
        assertEquals("A steps back to Z", 'Z', GameScreen.currentName[0]);
        Host.press(Host.DOWN, Host.DOWN, Host.RIGHT, Host.DOWN, Host.DOWN, Host.RIGHT, Host.RIGHT);
        assertEquals("BCA", new String(GameScreen.currentName));
        Host.press(Host.LEFT_SOFT);
        assertEquals(10, GameScreen.currentMenu);
        assertEquals("BCA", name(0));

        // The cheat puts cash in the slot, so the overwrite below can be seen to clear it.
        Host.press('1', '9', '6', '7', '#');
        assertEquals("the cheat gave the slot cash", 10000, GameScreen.cash[0]);
        Host.press(Host.RIGHT_SOFT);
        choose(0);
        choose(0);
        assertEquals("a used slot asks first", 9, GameScreen.currentMenu);
        // The confirm page's second entry accepts the overwrite and reopens name entry with a
        // fresh name.
        Host.press(Host.DOWN, Host.LEFT_SOFT);
        assertEquals(2, GameScreen.currentMenu);
        Host.press(Host.UP, Host.LEFT);
        assertEquals("left of the first letter wraps to the OK entry", 4, GameScreen.currentMenuIndex);
        Host.press(Host.LEFT_SOFT);
        assertEquals(10, GameScreen.currentMenu);
        assertEquals("ZAA", name(0));
        // Overwriting resets the slot's cash and track progress as well as its name.
        assertEquals(0, GameScreen.cash[0]);
        assertEquals(0, GameScreen.tracksCurrent[0]);
        assertEquals(0, GameScreen.tracksPayed[0]);
    }

    @Test
    public void c_loadGameOpensASavedSlotAndAnEmptyOneAsksForAName() throws Exception {
        // RIGHT_SOFT leaves the game menu for the main menu. The load list (entry 1) then finds
        // slot 1 empty and slot 0 saved.
        Host.press(Host.RIGHT_SOFT);
        choose(1);
        assertEquals(3, GameScreen.currentMenu);
        choose(1);
        // Loading an empty slot sends the player to name entry for it, as a new game does.
        assertEquals(2, GameScreen.currentMenu);
        assertEquals(1, GameScreen.currentPlayerIndex);
        Host.press(Host.RIGHT_SOFT);
        choose(1);
        choose(0);
        assertEquals(10, GameScreen.currentMenu);
        assertEquals(0, GameScreen.currentPlayerIndex);
        Host.press(Host.RIGHT_SOFT);
        assertEquals(0, GameScreen.currentMenu);
    }

    static byte[] savedSettings() throws Exception {
        // Opened without creating it: openRecordStore throws if setup has not saved the store yet.
        RecordStore store = RecordStore.openRecordStore(GameScreen.RMS_SETTINGS, false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    @Test
    public void d_setupTogglesSoundAutoCentreAndConnectedPlayAndSavesThem() throws Exception {
        // All four settings start on in a new session.
        assertArrayEquals(new byte[] {1, 1, 1, 1}, GameScreen.settings);
        choose(2);
        assertEquals(1, GameScreen.currentMenu);
        // Setup stays open after each toggle, so the three choices flip entries 0, 2 and 3 in
        // turn. Entry 3 is connected play, as connected.active shows.
        choose(0);
        choose(2);
        choose(3);
        assertArrayEquals(new byte[] {0, 1, 0, 0}, GameScreen.settings);
        // The record holds one byte per setting, in the same order as the array.
        assertArrayEquals(new byte[] {0, 1, 0, 0}, savedSettings());
        assertFalse(connected.active);
        Host.press(Host.RIGHT_SOFT);
        assertEquals(0, GameScreen.currentMenu);
    }

    @Test
    public void e_helpShowsTheOfflineOrConnectedPagesAndAboutItsPage() throws Exception {
        choose(4);
        // With connected play off, help uses MENU_TEXT[23]. Each LEFT_SOFT turns a page, and the
        // sixth press stays on page index 5.
        assertSame("not connected", GameScreen.MENU_TEXT[23], GameScreen.currentMenuText);
        for (int i = 0; i < 6; i++) {
            Host.press(Host.LEFT_SOFT);
        }
        assertEquals("stays on the last page", 5, GameScreen.currentMenuIndex);
        assertEquals("SCHÄDEN", GameScreen.vHelpPage.elementAt(0));
        Host.press(Host.RIGHT_SOFT);

        // Setup entry 3 turns connected play back on, which switches help to MENU_TEXT[4].
        choose(2);
        choose(3);
        Host.press(Host.RIGHT_SOFT);
        choose(4);
        assertSame("connected", GameScreen.MENU_TEXT[4], GameScreen.currentMenuText);
        for (int i = 0; i < 8; i++) {
            Host.press(Host.LEFT_SOFT);
        }
        assertEquals(7, GameScreen.currentMenuIndex);
        Host.press(Host.RIGHT_SOFT);
        assertEquals(0, GameScreen.currentMenu);

        choose(5);
        assertEquals(5, GameScreen.currentMenu);
        assertEquals("RACER", GameScreen.vHelpPage.elementAt(0));
        // About is left with the left soft key, back to the main menu.
        Host.press(Host.LEFT_SOFT);
        assertEquals(0, GameScreen.currentMenu);
    }

    @Test
    public void f_highScoresShowTheTableOfSixAndTakeANewScoreInOrder() throws Exception {
        choose(3);
        assertEquals(11, GameScreen.currentMenu);
        // A new session starts with these six built-in scores, highest first.
        assertArrayEquals(new String[] {"ACE", "MAX", "JET", "ZAK", "KIT", "REX"}, GameScreen.hiScoreNames);
        assertArrayEquals(new long[] {10000, 9000, 8000, 7000, 6000, 5000}, GameScreen.hiScoreValues);
        Host.press(Host.LEFT_SOFT);

        // what a finished race does for player ZAA with 7500 cash, then with less
        GameScreen.cash[0] = 7500;
        // 7500 ranks fourth, between 8000 and 7000, and pushes REX out of sixth place.
        assertTrue(GameScreen.updateHighScores());
        GameScreen.cash[0] = 7200;
        // A second, lower score for the same player returns false and changes nothing. ZAA appears
        // once, at 7500, even though 7200 would beat ZAK.
        assertFalse(GameScreen.updateHighScores());
        choose(3);
        assertArrayEquals(new String[] {"ACE", "MAX", "JET", "ZAA", "ZAK", "KIT"}, GameScreen.hiScoreNames);
        assertArrayEquals(new long[] {10000, 9000, 8000, 7500, 7000, 6000}, GameScreen.hiScoreValues);
        Host.press(Host.LEFT_SOFT);
    }

    @Test
    public void g_exitAsksThenShowsTheClosingSplashAndEndsTheMidlet() throws Exception {
        choose(6);
        assertEquals(14, GameScreen.currentMenu);
        // RIGHT_SOFT on the exit question cancels it.
        Host.press(Host.RIGHT_SOFT);
        assertEquals("back keeps the game", 0, GameScreen.currentMenu);
        choose(6);
        Host.press(Host.LEFT_SOFT);
        assertEquals(GameScreen.GAME_STATE_EXITING, GameScreen.gameState);
        // The wait lasts until the emulator's current MIDlet is no longer the game's.
        Host.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != GameScreen.gameMidlet);
    }
}
