import javax.microedition.lcdui.Display;

import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.runners.model.Statement;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once in MicroEmulator, headless, on the plain class path. Each test holds
 * the screen's lock, so the game's own thread runs no frame while the test drives them, and starts
 * on level 0 loaded afresh, whatever frames that thread ran before.
 */
public abstract class Game
{
    static GameScreen screen;

    @Rule
    public final TestRule hold = (base, description) -> new Statement()
    {
        public void evaluate() throws Throwable
        {
            synchronized (start())
            {
                load(0);
                base.evaluate();
            }
        }
    };

    static synchronized GameScreen start() throws InterruptedException
    {
        if (screen == null)
        {
            Headless.main(new String[] { "--device", "org/microemu/device/large/device.xml", "--rms", "memory",
                "--appclassloader", "system", "GameMIDlet" });
            for (int i = 0; i < 200 && screen == null; i++)
            {
                Thread.sleep(50);
                Object current = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
                if (current instanceof GameScreen)
                    screen = (GameScreen) current;
            }
        }
        return screen;
    }

    static void load(int level)
    {
        Keys.state = 0;
        GameFlags.isEdit = false;
        GameFlags.drawAttrLayer = false;
        Constants.gameState = 4;
        Constants.setStage(0);
        Constants.pendingMode = 0;
        Constants.levelDone = false;
        Actor.autoAttack = false;
        Player.lockFlag = false;
        Constants.player = new Player();
        screen.loadLevel(level);
    }

    static void frames(int n)
    {
        for (int i = 0; i < n; i++)
            screen.frame();
    }

    /** Frames with the keys held until done, at most n. */
    static boolean until(int keys, int n, java.util.function.BooleanSupplier done)
    {
        Keys.state = keys;
        for (int i = 0; i < n && !done.getAsBoolean(); i++)
            screen.frame();
        Keys.state = 0;
        return done.getAsBoolean();
    }

    static EnemyAgent agent(int id)
    {
        return (EnemyAgent) Actor.findAgent(id);
    }

    static Player player()
    {
        return Constants.player;
    }

    /** Stands the player at (x, y) px and lets a frame pass. */
    static void put(int x, int y)
    {
        player().posX = x << 8;
        player().posY = y << 8;
        frames(1);
    }
}
