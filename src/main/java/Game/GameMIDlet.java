/*
 * Entry point of the MIDlet. The first startApp builds the game screen, shows it and runs it on
 * its own thread. Later startApp calls only show that same screen again, and destroyApp sets the
 * screen's stopped flag.
 */
package Game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;

public final class GameMIDlet extends MIDlet {
    /**
     * Set by the constructor so getInstance can return the running MIDlet.
     */
    private static GameMIDlet instance;

    public static Display display;

    /**
     * Holds the same Display object as display.
     */
    public static Display smsDisplay;

    private GameScreen screen;

    public GameMIDlet() {
        instance = this;
    }

    public static GameMIDlet getInstance() {
        return instance;
    }

    protected void startApp() {
        // On resume the existing screen is shown again, so no second screen or thread is started.
        if (screen != null) {
            display.setCurrent(screen);
            return;
        }
        display = Display.getDisplay(this);
        smsDisplay = display;
        screen = new GameScreen();
        display.setCurrent(screen);
        new Thread(screen).start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (screen != null) {
            // A null screen means startApp never ran, so there is nothing to stop.
            screen.stopped = true;
        }
    }
}
