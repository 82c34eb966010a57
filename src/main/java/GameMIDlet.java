import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class GameMIDlet extends MIDlet {

    //get the current display instance from the system
    public final Display display = Display.getDisplay(this);
    public static GameScreen screen;


    /**
     * Builds the game screen only on the first start. A later startApp after pauseApp reuses the
     * existing static screen.
     */
    protected final void startApp() throws MIDletStateChangeException {
        if (null == screen) {
            screen = new GameScreen(this);
        }
    }

    protected final void pauseApp() {
        // only pause while the game itself is running
        if (GameScreen.gameState == GameScreen.GAME_STATE_IN_GAME) {
            GameScreen.pauseASAP = true;
        }
    }

    /**
     * Always reports destruction to the platform, whatever the unconditional flag says.
     */
    protected final void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    public final void exitApp() {}//end of exitApp
}//end of class GameMIDlet
