import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/*
 * The MIDlet: it creates the game screen once and makes it the current screen.
 */
public class Default extends MIDlet {

    private GameScreen screen = null;

    public void startApp() {
        // After a pause the same GameScreen is shown again.
        if (screen == null)
            screen = new GameScreen(this);
        Display.getDisplay(this).setCurrent(screen);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }
}
