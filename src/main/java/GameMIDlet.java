/*
 * Builds the game canvas on the first start only and shows it; later starts reuse it, and the
 * pause and start calls set the shared paused flag.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The class the phone starts: shows the game's canvas.
 */
public final class GameMIDlet extends MIDlet
{
    private GameScreen screen;

    protected void startApp()
    {
        if (screen == null)
            screen = new GameScreen();
        Constants.paused = false;
        Display.getDisplay(this).setCurrent(screen);
    }

    protected void pauseApp()
    {
        Constants.paused = true;
    }

    protected void destroyApp(boolean unconditional)
    {
    }
}
