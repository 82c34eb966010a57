/*
 * Plays one new player's session through the game menu, with the tests run in name order on the
 * game's static state. Each test starts on the screen the previous one left. race carries a test
 * from the game menu into a running race, and quit brings it back to the game menu. The 10000 from
 * the cheat test unlocks the challenge track used next and pays for the chop-shop purchases after
 * it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The game menu's other jobs (sound, cheat, challenge track, chop shop: jobs 16, 15, 11 and 14),
 * one game start played in order by a new player.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMenuTest {

    @BeforeClass
    public static void newPlayer() throws Exception {
        Host.startAsNewPlayer();
        assertEquals(10, GameScreen.currentMenu);
    }

    /** From the game menu, races the track that many places left of where the list opens. */
    static void race(int left) throws Exception {
        // Entry 0 of the game menu opens the track list.
        MenuTest.choose(0);
        assertEquals(7, GameScreen.currentMenu);
        for (int i = 0; i < left; i++) {
            Host.press(Host.LEFT);
        }
        Host.press(Host.LEFT_SOFT);
        // A challenge track first shows the rival's page, which takes one more select to start the
        // race.
        if (GameScreen.currentMenu == 15) {
            Host.press(Host.LEFT_SOFT);
        }
        assertEquals(GameScreen.GAME_STATE_IN_GAME, GameScreen.gameState);
        // Returns only once the countdown is over, so callers act inside the race.
        Host.waitFor("the countdown", () -> !gvroad.starting);
    }

    /** Quits the race from the pause menu and goes back to the game menu. */
    static void quit() throws Exception {
        Host.quitRace();
        Host.press(Host.RIGHT_SOFT);
        assertEquals(10, GameScreen.currentMenu);
    }

    @Test
    public void a_soundOffPlaysNothing() throws Exception {
        // Game-menu entry 4 toggles sound; here it turns it off before the first race.
        MenuTest.choose(4);
        assertEquals(0, GameScreen.settings[GameScreen.SETTINGS_SOUND]);
        race(0);
        assertNotEquals("no countdown sound", GameScreen.SOUND_GO, GameScreen.previousSound);
        assertNull(GameScreen.currentSound);

        // sound back on from the pause menu: the next countdown ends on "go" through the host's player
        Host.press(Host.RIGHT_SOFT);
        Host.waitFor("the pause menu", () -> GameScreen.currentMenu == 13);
        // The pause menu's second entry toggles sound, and the cursor stays on it. Three more
        // DOWNs then reach the entry that quitRace reaches with four, and RIGHT_SOFT goes from the
        // track list back to the game menu.
        Host.press(Host.DOWN, Host.LEFT_SOFT);
        assertEquals(1, GameScreen.settings[GameScreen.SETTINGS_SOUND]);
        Host.press(Host.DOWN, Host.DOWN, Host.DOWN, Host.LEFT_SOFT, Host.RIGHT_SOFT);
        race(0);
        assertEquals(GameScreen.SOUND_GO, GameScreen.previousSound);
        assertSame(GameScreen.sounds[GameScreen.SOUND_GO], GameScreen.currentSound);
        quit();
    }

    @Test
    public void b_fourDigitsAndHashGiveCashAndOpenEveryTrack() throws Exception {
        // Digits and # on the game menu are read as a code. 1968 changes nothing, and 1967 takes
        // the new player's cash from 0 to 10000.
        Host.press('1', '9', '6', '8', '#');
        assertEquals("a wrong code gives nothing", 0, GameScreen.cash[0]);
        Host.press('1', '9', '6', '7', '#');
        assertEquals(10000, GameScreen.cash[0]);
        MenuTest.choose(0);
        // With every track open, the list starts on index 11, the last of 12.
        assertEquals("the list opens on the last track", 11, GameScreen.currentMenuIndex);
        for (int track = 0; track < 12; track++) {
            assertFalse(GameScreen.isTrackLocked(track, false));
        }
        Host.press(Host.RIGHT_SOFT);
    }

    @Test
    public void c_aChallengeTrackShowsTheRivalThenRacesTwoCars() throws Exception {
        MenuTest.choose(0);
        // Nine LEFTs from index 11 reach index 2, the track that trTrack confirms.
        for (int i = 0; i < 9; i++) {
            Host.press(Host.LEFT);
        }
        Host.press(Host.LEFT_SOFT);
        assertEquals("the rival's page", 15, GameScreen.currentMenu);
        assertSame(GameScreen.portraits[2], GameScreen.currentMenuImage);
        assertTrue(GameScreen.TEXT_CHALLENGES[1].startsWith((String) GameScreen.vHelpPage.elementAt(0)));
        Host.press(Host.LEFT_SOFT);
        assertEquals(GameScreen.GAME_STATE_IN_GAME, GameScreen.gameState);
        assertEquals(2, GameScreen.trTrack);
        assertEquals(2, gvroad.activeCars);
        assertEquals("the rival's car", 1, car.cars[1].carIndex);
        // A rival past 300 on the course shows that the second car is driven, not only placed.
        Host.waitFor("the rival to drive off", () -> car.cars[1].car_course_pos > 300);
        quit();
    }

    @Test
    public void d_theChopShopSellsUpgradesThatChangeTheCar() throws Exception {
        MenuTest.choose(1);
        assertEquals(6, GameScreen.currentMenu);
        // The shop opens on the first upgrade row, whose first level costs 250.
        Host.press(Host.LEFT_SOFT);
        assertEquals(1, GameScreen.cars[0][0]);
        assertEquals(10000 - 250, GameScreen.cash[0]);
        // On the second row, three buys cost 500, 1000 and 3000 and reach the top level. The
        // fourth press buys nothing, so 9750 - 4500 = 5250 remains.
        Host.press(Host.RIGHT, Host.LEFT_SOFT, Host.LEFT_SOFT, Host.LEFT_SOFT, Host.LEFT_SOFT);
        assertEquals("the top level", GameScreen.UPGRADE_COSTS[1].length, GameScreen.cars[0][1]);
        assertEquals("nothing more to buy there", 9750 - 500 - 1000 - 3000, GameScreen.cash[0]);
        // Back on the first row, levels 2 to 4 cost 700, 1250 and 2000, leaving 1300. The fourth
        // press is refused.
        Host.press(Host.LEFT, Host.LEFT_SOFT, Host.LEFT_SOFT, Host.LEFT_SOFT, Host.LEFT_SOFT);
        assertEquals(4, GameScreen.cars[0][0]);
        assertEquals("3500 for the next level is too much", 5250 - 700 - 1250 - 2000, GameScreen.cash[0]);
        Host.press(Host.RIGHT_SOFT);

        race(0);
        assertEquals("nitro charges bought", 3, car.cars[0].nitroLeft);
        // The centre key fires nitro in a race; one burst spends one of the three charges.
        Host.hold(Host.CENTRE, true);
        Host.waitFor("a nitro burst", () -> car.cars[0].nitro > 0);
        Host.hold(Host.CENTRE, false);
        assertEquals(2, car.cars[0].nitroLeft);
        quit();
    }
}
