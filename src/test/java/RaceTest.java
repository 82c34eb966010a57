/*
 * Plays one new player's first session in test-name order, so each test starts in the menu and
 * money state the previous test left. The tests cover track select, a full race, the entry fee,
 * pausing and a wipeout. drive accelerates and steers toward a lane until a condition holds, and
 * field reads or sets a car's private fields by reflection. All the game state they check is
 * static and shared across the tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Track select, the race, pause and wipeout (jobs 10, 12 and 13), one game start played in order
 * by a new player on the first two tracks.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {

    @BeforeClass
    public static void newPlayer() throws Exception {
        // The player named BAA on menu 10 is where test a begins: its LEFT_SOFT opens the track
        // list.
        Host.startAsNewPlayer();
        assertEquals("BAA", new String(GameScreen.names, 0, 3));
        assertEquals(10, GameScreen.currentMenu);
    }

    /** Holds up and steers toward a lane (road columns, the edges at -64 and 64) until done. */
    static int drive(int lane, Host.Condition done) throws Exception {
        // These remember which steering keys are held, so Host.hold is called only when the wanted
        // state changes.
        boolean left = false, right = false;
        int pickups = 0;
        Host.hold(Host.UP, true);
        // Two minutes is the cap: the assertion fails on timeout or as soon as the game leaves the
        // race.
        long end = System.currentTimeMillis() + 120000;
        while (!done.holds()) {
            assertTrue("still racing", System.currentTimeMillis() < end && GameScreen.gameState == GameScreen.GAME_STATE_IN_GAME);
            car c = car.cars[0];
            // where the car will be in a few ticks, with the road's pull in a curve
            int error = (lane << 8) - c.car_track_pos - 3 * c.steering + 3 * (c.road_offset_pos >> 2);
            // A dead band of 1000 keeps the car from weaving. Lane 0 with track position 500 and
            // no steering gives -500, so no key is held. LEFT is let go once currentSteerValue
            // reaches -2, and RIGHT once it reaches 2.
            boolean l = error < -1000 && c.currentSteerValue > -2, r = error > 1000 && c.currentSteerValue < 2;
            if (l != left) {
                Host.hold(Host.LEFT, left = l);
            }
            if (r != right) {
                Host.hold(Host.RIGHT, right = r);
            }
            // The maximum is kept because raceCash can fall after the last pickup, e.g. when the
            // race ends.
            pickups = Math.max(pickups, car.raceCash);
            Thread.sleep(20);
        }
        // Every key is released so the next test or menu press starts with none held.
        Host.hold(Host.LEFT, false);
        Host.hold(Host.RIGHT, false);
        Host.hold(Host.UP, false);
        return pickups;
    }

    /**
     * LEFT_SOFT on the track list starts the highlighted track. The wait lets drive begin only
     * after the countdown, when the car can move.
     */
    static void startRace() throws Exception {
        Host.press(Host.LEFT_SOFT);
        assertEquals(GameScreen.GAME_STATE_IN_GAME, GameScreen.gameState);
        assertEquals(GameScreen.currentMenuIndex, GameScreen.trTrack);
        Host.waitFor("the countdown", () -> !gvroad.starting);
    }

    @Test
    public void a_trackSelectBrowsesAndALockedTrackDoesNothing() throws Exception {
        // From menu 10 this opens the track list, menu 7, at the first track.
        Host.press(Host.LEFT_SOFT);
        assertEquals(7, GameScreen.currentMenu);
        assertEquals(0, GameScreen.currentMenuIndex);
        // Twelve presses from index 0 would reach 12, but the index stops at 11.
        for (int i = 0; i < 12; i++) {
            Host.press(Host.RIGHT);
        }
        assertEquals("the list stops at the twelfth track", 11, GameScreen.currentMenuIndex);
        // Ten presses from 11 land on index 1, the locked second track.
        Host.press(Host.LEFT, Host.LEFT, Host.LEFT, Host.LEFT, Host.LEFT, Host.LEFT, Host.LEFT, Host.LEFT, Host.LEFT, Host.LEFT);
        assertEquals(1, GameScreen.currentMenuIndex);
        assertTrue(GameScreen.isTrackLocked(1, false));
        Host.press(Host.LEFT_SOFT);
        assertEquals("a locked track does nothing", GameScreen.GAME_STATE_IN_MENUS, GameScreen.gameState);
        assertEquals(7, GameScreen.currentMenu);

        // Back to index 0, the open first track.
        Host.press(Host.LEFT);
        startRace();
        assertEquals(4, gvroad.activeCars);
        Host.waitFor("the first place count", () -> car.place > 0);
        // A place above 1 shows the player starts behind other cars.
        assertTrue("the grid puts two cars ahead", car.place > 1);

        // the slowest rival's acceleration of -120 drops by 30 at its first damage threshold
        car rival = car.cars[3];
        assertEquals((short) -120, field(rival, "accelModifier", null));
        // Health 15 with isDamaged set leads the race loop to apply one point of damage. Health
        // reaching 14 shows it ran, and by then accelModifier must read -150.
        field(rival, "health", 15);
        field(rival, "isDamaged", true);
        Host.waitFor("the damage", () -> (int) field(rival, "health", null) == 14);
        assertEquals((short) -150, field(rival, "accelModifier", null));
    }

    /** Reads a car's private field, setting it first when a value is given. */
    static Object field(car c, String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared in car itself. setAccessible lets private
        // ones be read and written.
        Field f = car.class.getDeclaredField(name);
        f.setAccessible(true);
        // A null value means read only, so this cannot set a field to null.
        if (value != null) {
            f.set(c, value);
        }
        return f.get(c);
    }

    @Test
    public void b_aRaceDrivenToItsFinishPaysAndUnlocksTheNextTrack() throws Exception {
        // The centre line, lane 0, is driven until the race ends. The condition also fails if the
        // end comes before course position 26600.
        int pickups = drive(0, () -> {
            assertFalse("no finish before the track's length", gvroad.ending && car.cars[0].car_course_pos < 26600);
            return gvroad.ending;
        });
        assertEquals(26600, gvroad.endCoursePos);
        assertEquals(1, car.place);
        assertEquals("every pickup on the centre line", 200, pickups);
        // finalTime is taken here, before the game returns to the menus.
        long time = gvroad.finalTime;
        Host.waitFor("the race to end", () -> GameScreen.gameState == GameScreen.GAME_STATE_IN_MENUS);
        // With the asserted 200 pickups the slot holds 450.
        assertEquals("first prize and pickups", 250 + pickups, GameScreen.cash[0]);
        assertEquals("the next track is open", 1, GameScreen.tracksCurrent[0]);
        assertEquals("best time", time, GameScreen.times[0]);
        assertEquals("BAA", new String(GameScreen.timeNames, 0, 3));
        assertEquals("the new best time can be posted", 16, GameScreen.currentMenu);
        // These two presses lead from menu 16 back to the track list.
        Host.press(Host.RIGHT_SOFT, Host.LEFT_SOFT);
        assertEquals(7, GameScreen.currentMenu);
    }

    @Test
    public void c_anOpenTrackIsPaidForOnce() throws Exception {
        // After test b the list is left on the track just opened.
        assertEquals(1, GameScreen.currentMenuIndex);
        int cash = GameScreen.cash[0];
        startRace();
        // The first start costs 50 and marks the track paid; quitting and starting again costs
        // nothing.
        assertEquals("the fee", cash - 50, GameScreen.cash[0]);
        assertEquals(1, GameScreen.tracksPayed[0]);
        Host.quitRace();
        startRace();
        assertEquals("no second fee", cash - 50, GameScreen.cash[0]);
        Host.quitRace();
    }

    @Test
    public void d_pauseResumesAndQuittingLosesThePickups() throws Exception {
        // From index 1 this moves to the first track.
        Host.press(Host.LEFT);
        int cash = GameScreen.cash[0];
        startRace();
        // The drive stops at the first pickup, so there is race cash to lose.
        drive(0, () -> car.raceCash > 0);
        Host.press(Host.RIGHT_SOFT);
        Host.waitFor("the pause menu", () -> GameScreen.currentMenu == 13);
        // An unchanged course position after 300 ms shows the race is frozen while paused.
        int at = car.cars[0].car_course_pos;
        Thread.sleep(300);
        assertEquals("paused", at, car.cars[0].car_course_pos);
        Host.press(Host.LEFT_SOFT);
        assertEquals(GameScreen.GAME_STATE_IN_GAME, GameScreen.gameState);
        // Moving 100 further shows the race runs again after LEFT_SOFT.
        drive(0, () -> car.cars[0].car_course_pos > at + 100);

        // the host pauses a hidden MIDlet and starts it again when shown
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).pauseApp();
        Host.waitFor("the pause menu", () -> GameScreen.currentMenu == 13 && GameScreen.gameState == GameScreen.GAME_STATE_IN_MENUS);
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).startApp();
        // startApp brings the game back but must leave it in the pause menu.
        Host.settle();
        assertEquals("still paused", 13, GameScreen.currentMenu);
        // Four DOWN presses reach the quit entry; after it, cash is back to its pre-race value.
        Host.press(Host.DOWN, Host.DOWN, Host.DOWN, Host.DOWN, Host.LEFT_SOFT);
        assertEquals(7, GameScreen.currentMenu);
        assertEquals("the race's pickups are lost", cash, GameScreen.cash[0]);
    }

    @Test
    public void e_drivingIntoTheWaterWipesOut() throws Exception {
        int cash = GameScreen.cash[0];
        startRace();
        // Lane -56 keeps the car just inside the left edge at -64 until course position 650.
        drive(-56, () -> car.cars[0].car_course_pos > 650);
        // Lane -100 is past the edge, so the car leaves the road until gvroad.wipeout is set.
        drive(-100, () -> gvroad.wipeout);
        assertTrue(car.cars[0].isWipedOut);
        Host.waitFor("the track list", () -> GameScreen.currentMenu == 7 && GameScreen.gameState == GameScreen.GAME_STATE_IN_MENUS);
        assertEquals("no prize", cash, GameScreen.cash[0]);
    }
}
