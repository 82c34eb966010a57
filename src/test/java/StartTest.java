/*
 * Checks that a plain start reaches the flag menu, number 8, offering five entries.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void startReachesTheLanguageMenu() throws Exception {
        Host.start();
        Host.waitFor("the flag menu", () -> GameScreen.gameState == GameScreen.GAME_STATE_IN_MENUS && GameScreen.currentMenu == 8);
        assertEquals(5, GameScreen.currentMenuText.length);
    }
}
