import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unity.ClientServices;
import unity.HighScoreView;

/**
 * Jobs 17, 18 and 19: connected play through the host's keys against the high-score server
 * stand-in on a free loopback port. The game keeps its state in statics, so these run in order as
 * one player's session: a race and a post with no server answering, the ghost menu, a race
 * against the downloaded ghost, and the post of that race's new best time.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConnectedPlayTest {

    static final File CONTENT = new File("stubs/server/content");
    static HighScoreServer server;
    static int port;

    @BeforeClass
    public static void startServerAndGame() throws Exception {
        server = HighScoreServer.start(0, CONTENT);
        port = server.port();
        Host.startInEnglish("UNITYENTRYPOINT: http://localhost:" + port + "/");
        // new game in the first slot, name AAA, the game menu
        Host.press(Host.LEFT_SOFT, Host.LEFT_SOFT, Host.LEFT_SOFT, Host.LEFT_SOFT, Host.LEFT_SOFT, Host.LEFT_SOFT);
        assertEquals(10, GameScreen.currentMenu);
    }

    @Test
    public void a_job17_postingWithNoServerAnsweringShowsTheFailurePage() throws Exception {
        // the track list, the first track, and a race driven to its end
        Host.press(Host.LEFT_SOFT, Host.LEFT_SOFT);
        drive(0, () -> { });
        Host.waitFor("the post-time prompt", () -> GameScreen.currentMenu == 16);
        Host.settle();
        // the prompt shows the new best time
        assertEquals(gvroad.finalTime, GameScreen.times[0]);
        assertTrue(String.valueOf(GameScreen.vHelpPage).contains(gvroad.getTimeString(GameScreen.times[0])));

        server.stop();
        Host.press(Host.LEFT_SOFT);
        assertEquals(20, GameScreen.currentMenu);
        assertFalse(GameScreen.areGhostsUploaded[0]);
        Host.press(Host.LEFT_SOFT);
        assertEquals(7, GameScreen.currentMenu);
    }

    @Test
    public void b_job18_ghostMenuUploadsAndDownloadsGhosts() throws Exception {
        server = HighScoreServer.start(port, CONTENT);
        // two players already on the first track's board, with better times
        server.post("2002", "T01", 300, ghostWithTime(300));
        server.post("2003", "T01", 400, ghostWithTime(400));

        // game menu, ghost menu, first track: the upload entry shows, the ghost not being uploaded
        Host.press(Host.RIGHT_SOFT, Host.DOWN, Host.DOWN, Host.LEFT_SOFT, Host.LEFT, Host.UP);
        assertEquals(22, GameScreen.currentMenu);
        assertEquals(0, GameScreen.currentMenuIndex);
        assertEquals(0, GameScreen.localMenuIndex);

        Host.press(Host.LEFT_SOFT);
        assertEquals(18, GameScreen.currentMenu);
        assertTrue(String.valueOf(GameScreen.vHelpPage).contains("Rank 3 on T01"));
        backToGhostMenu();
        assertTrue(GameScreen.areGhostsUploaded[0]);
        // the upload entry is hidden now: the selection starts on the top-ghost download
        assertEquals(1, GameScreen.localMenuIndex);

        Host.press(Host.LEFT_SOFT);
        assertEquals(19, GameScreen.currentMenu);
        assertEquals("2002", GameScreen.downloadedGhostNames[0].trim());
        assertEquals(1, GameScreen.downloadedGhostRanks[0]);
        assertEquals(300, ghostTime(GameScreen.downloadedGhosts[0]));
        backToGhostMenu();
        Host.press(Host.DOWN, Host.LEFT_SOFT);
        assertEquals(19, GameScreen.currentMenu);
        // the rival is the one just above the player's own rank 3
        assertEquals("2003", GameScreen.downloadedGhostNames[0].trim());
        assertEquals(2, GameScreen.downloadedGhostRanks[0]);
        assertEquals(400, ghostTime(GameScreen.downloadedGhosts[0]));
        assertEquals(GameScreen.downloadedGhostNames[0], record("dlghostnames").readUTF());
        assertEquals(2, record("dlghostranks").readInt());
        backToGhostMenu();

        // ghost on, off and on again, each saved
        Host.press(Host.DOWN, Host.LEFT_SOFT);
        assertEquals(1, GameScreen.areGhostsActivated[0]);
        Host.press(Host.LEFT_SOFT);
        assertEquals(0, record("acghosts").readByte());
        Host.press(Host.LEFT_SOFT);
        assertEquals(1, record("acghosts").readByte());

        // nobody has posted on the second track: the download fails
        Host.press(Host.RIGHT, Host.UP, Host.UP, Host.LEFT_SOFT);
        assertEquals(21, GameScreen.currentMenu);
        backToGhostMenu();
        assertEquals("2003", GameScreen.downloadedGhostNames[0].trim());
    }

    @Test
    public void c_job19_racingAgainstTheDownloadedGhost() throws Exception {
        char[] ghost = GameScreen.downloadedGhosts[0];
        // the game's cheat pays for the chop shop's five engine upgrades; then the first track again
        Host.press(Host.RIGHT_SOFT, '1', '9', '6', '7', '#', Host.DOWN, Host.LEFT_SOFT);
        Host.press(Host.LEFT_SOFT, Host.LEFT_SOFT, Host.LEFT_SOFT, Host.LEFT_SOFT, Host.LEFT_SOFT, Host.RIGHT_SOFT);
        assertEquals(5, GameScreen.cars[0][0]);
        Host.press(Host.LEFT_SOFT);
        while (GameScreen.currentMenuIndex > 0) {
            Host.press(Host.LEFT);
        }
        Host.press(Host.LEFT_SOFT);
        // on the grid the ghost waits level with the player, drawn at the bottom on its lane
        Host.waitFor("the ghost on the grid", () -> {
            int row = gvroad.ghost_basepos + car.car_coll_height - gvroad.course_pos;
            return gvroad.starting && gvroad.ghostY == gvroad.mapY[row] + 128 - car.car_image_heights[0][gvroad.ghostScale]
                    && gvroad.ghostX + (gvroad.mysizes[13][gvroad.ghostScale * 2] >> 1) == gvroad.mapXMiddle[row] + (gvroad.mapXOffset[row] * gvroad.ghost_base_leftright >> 14);
        });

        // the ghost is followed sample by sample while the player starts late, lets it lead and
        // passes it in the faster car
        int[] checked = {0};
        Set<Integer> drawnAt = new HashSet<>();
        drive(2000, () -> {
            int tick = gvroad.ghost_tick;
            int index = connected.ghost_index;
            int basepos = gvroad.ghost_basepos;
            int leftright = gvroad.ghost_leftright;
            // read between two samples only: the tick has not wrapped and the index has not moved
            if (index == connected.ghost_index && tick > 0 && tick <= gvroad.ghost_tick
                    && gvroad.ghost_tick < gvroad.GHOST_TICKCOUNT && index < connected.GHOST_LENGTH) {
                int recorded = 0;
                for (int i = 5; i < index - 1; i++) {
                    recorded += (ghost[i] & 0xff) * 4;
                }
                assertEquals(recorded, basepos);
                assertEquals((ghost[index - 1] & 0xff00) << 16 >> 16, leftright);
                checked[0]++;
            }
            if (gvroad.ghostY != 0) {
                drawnAt.add(gvroad.ghostX * 1000 + gvroad.ghostY);
            }
        });
        assertTrue(connected.ghost_loaded);
        assertTrue("ghost positions checked: " + checked[0], checked[0] > 100);
        assertTrue("ghost drawn at " + drawnAt.size() + " places", drawnAt.size() > 5);

        // a new best: this run is now the player's ghost, to be uploaded again
        Host.waitFor("the post-time prompt", () -> GameScreen.currentMenu == 16);
        assertEquals(gvroad.finalTime, GameScreen.times[0]);
        assertTrue(GameScreen.playerGhosts[0] == connected.saving_ghost_data);
        assertEquals("AAA", new String(GameScreen.playerGhosts[0], 0, 3));
        assertNotEquals(new String(ghost, 5, 250), new String(GameScreen.playerGhosts[0], 5, 250));
        assertFalse(GameScreen.areGhostsUploaded[0]);
    }

    @Test
    public void d_job17_postingANewBestTimeShowsTheServersMessage() throws Exception {
        Host.settle();
        Host.press(Host.LEFT_SOFT);
        assertEquals(18, GameScreen.currentMenu);
        assertTrue(String.valueOf(GameScreen.vHelpPage).contains("Rank 3 on T01"));
        assertTrue(GameScreen.areGhostsUploaded[0]);
        // the ghost on the track's board and the cash on the ladder, under the player's name
        HighScoreView view = new HighScoreView();
        view.init(ClientServices.getHighScoreView(0, 3, "T01"));
        assertEquals("AAA", view.name[2]);
        assertEquals(GameScreen.times[0], view.score[2]);
        assertArrayEquals(GameScreen.playerGhosts[0], view.metaData[2].toCharArray());
        view.init(ClientServices.getHighScoreView(0, 3, ""));
        assertEquals(GameScreen.cash[0], view.score[0]);
        Host.press(Host.LEFT_SOFT);
        assertEquals(7, GameScreen.currentMenu);
    }

    /**
     * Leaves a result page for the ghost menu. That command returns without clearing itself, so it
     * stays queued until the next key and the host's settle, which waits for it, is not used.
     */
    private static void backToGhostMenu() throws Exception {
        Host.hold(Host.LEFT_SOFT, true);
        Host.hold(Host.LEFT_SOFT, false);
        Host.waitFor("the ghost menu", () -> GameScreen.currentMenu == 22);
        Thread.sleep(250);
    }

    /** The player's recorded ghost of the first track, with another time in its entries 3 and 4. */
    private static String ghostWithTime(int time) {
        char[] ghost = GameScreen.playerGhosts[0].clone();
        ghost[3] = (char) (time >> 8);
        ghost[4] = (char) (time & 0xff);
        return new String(ghost);
    }

    private static int ghostTime(char[] ghost) {
        return (ghost[3] << 8) + ghost[4];
    }

    private static DataInputStream record(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    /**
     * Drives the race that is starting as a player would: accelerates once the countdown is over
     * and the given wait has passed, and steers for the nearest clear line through the objects and
     * cars ahead.
     */
    private static void drive(long wait, Runnable watch) throws Exception {
        Host.waitFor("the race", () -> GameScreen.gameState == GameScreen.GAME_STATE_IN_GAME);
        Host.waitFor("the start", () -> !gvroad.starting);
        long go = System.currentTimeMillis() + wait;
        long end = System.currentTimeMillis() + 180000;
        int steer = 0;
        boolean accelerating = false;
        while (GameScreen.gameState == GameScreen.GAME_STATE_IN_GAME && System.currentTimeMillis() < end) {
            watch.run();
            Thread.sleep(5);
            // keys are let go at the finish: the game does not see them let go after the race
            boolean over = gvroad.ending || gvroad.wipeout;
            if (accelerating != (!over && System.currentTimeMillis() >= go)) {
                accelerating = !accelerating;
                Host.hold(Host.UP, accelerating);
            }
            int x = car.cars[0].car_track_pos >> 8;
            int line = clearLine(x);
            int want = over ? 0 : x > line + 3 ? Host.LEFT : x < line - 3 ? Host.RIGHT : 0;
            if (want != steer) {
                if (steer != 0) {
                    Host.hold(steer, false);
                }
                if (want != 0) {
                    Host.hold(want, true);
                }
                steer = want;
            }
        }
        assertTrue("the race ended", gvroad.ending);
    }

    /** The column to steer for: near the player and the middle, away from obstacles and cars ahead. */
    private static int clearLine(int x) {
        int position = car.cars[0].car_course_pos;
        int best = 0;
        int bestCost = Integer.MAX_VALUE;
        for (int line = -28; line <= 28; line += 2) {
            int cost = Math.abs(line - x) + Math.abs(line) / 2;
            for (int n = 0, o = gvroad.nearest_object; n < gvroad.active_objects; n++, o = (o + 1) % 35) {
                int ahead = gvroad.object_pos_on_road[o] - position;
                if (ahead > -40 && ahead < 900 && gvroad.object_type[o] != 1 && Math.abs(gvroad.object_xpos[o] - line) < 18) {
                    cost += 1000;
                }
            }
            for (int c = 1; c < gvroad.activeCars; c++) {
                int ahead = car.cars[c].car_course_pos - position;
                if (ahead > -40 && ahead < 600 && Math.abs((car.cars[c].car_track_pos >> 8) - line) < 18) {
                    cost += 1000;
                }
            }
            if (cost < bestCost) {
                bestCost = cost;
                best = line;
            }
        }
        return best;
    }
}
