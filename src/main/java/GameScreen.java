/*
 * Builds each kind's art, loads a level into the agent slots and starts a thread that runs frame
 * and a paint about every 50 ms. frame moves the player, activates objects nearing the view, runs
 * their AI and animation, drops finished effects and moves the camera; level and mode changes wait
 * for its end. frame, paint and keyPressed are synchronized on the canvas, so neither input nor
 * drawing interleaves with a frame.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen 240x320 canvas. Its thread runs a frame about 20 times a second; paint draws the
 * map, the level objects and the player.
 */
public final class GameScreen extends Canvas implements Runnable
{
    /**
     * -1 until the first load, which tells loadLevel there is no map to unload yet.
     */
    private int level = -1;

    public GameScreen()
    {
        setFullScreenMode(true);
        TileMap.initBuffer();
        // The art must exist before loadLevel, because put picks each agent's sprite, and
        // setAction its box 1, from Constants.sprites.
        TileMap.tileSprites = new TileSprite[Constants.tileCount];
        Constants.sprites = new SpriteFrame[Tables.sprites.length];
        for (int k = 0; k < Tables.sprites.length; k++)
            if (Tables.sprites[k] != null)
                Constants.sprites[k] = new SpriteFrame(Tables.sprites[k]);
        Constants.player = new Player();
        loadLevel(0);
        Constants.gameState = 4;
        new Thread(this).start();
    }

    void loadLevel(int n)
    {
        Constants.mapVisible = false;
        if (level >= 0)
            TileMap.unloadMap(false);
        level = n;
        TileMap.loadMap(n);
        int[][] rows = Tables.levels[n];
        // Room for every level row plus 16 free slots for spawned objects and effects; as the
        // array is new, put fills slots in row order, so row i lands in slot i, matching slotMap.
        Constants.agents = new Actor[rows.length + 16];
        Constants.slotMap = new int[rows.length];
        for (int i = 0; i < rows.length; i++)
        {
            EnemyAgent a = new EnemyAgent();
            a.row = rows[i];
            a.id = i;
            a.kind = rows[i][0];
            a.posX = rows[i][1] << 8;
            a.posY = rows[i][2] << 8;
            a.extFlags = rows[i][4];
            Constants.slotMap[i] = i;
            Actor.put(a, rows[i][3]);
        }
        Player p = Constants.player;
        p.finish();
        p.posX = Tables.starts[n][0] << 8;
        p.posY = Tables.starts[n][1] << 8;
        p.setPhase(0);
        p.setAction(Tables.playerActions[0][0]);
        Constants.mapVisible = true;
        // Centres the player in the 240x320 view; at the level 0 start (32, 432) x gives -88,
        // which setCamera clamps to 0.
        setCamera((p.posX >> 8) - 120, (p.posY >> 8) - 160);
        TileMap.updateView(Constants.cameraX, Constants.cameraY, true);
    }

    private static void setCamera(int x, int y)
    {
        Constants.cameraX = Math.max(0, Math.min(x, TileMap.mapPixelWidth - 240));
        Constants.cameraY = Math.max(0, Math.min(y, TileMap.mapPixelHeight - 320));
    }

    synchronized void frame()
    {
        // Edit mode and any state but 4 freeze the world; the loop still paints.
        if (Constants.gameState != 4 || GameFlags.isEdit)
            return;
        Player p = Constants.player;
        p.update();
        Actor[] agents = Constants.agents;
        for (int i = 0; i < agents.length; i++)
        {
            Actor a = agents[i];
            if (a == null)
                continue;
            int x = (a.posX >> 8) - Constants.cameraX, y = (a.posY >> 8) - Constants.cameraY;
            // 0x80000040 tests true while bit 0x40 of the entry word is clear; activate sets it,
            // so an agent activates the first frame it comes within 32 px of the view and not
            // again: camera x 1000 puts one at 1216 at 216, inside.
            if (a.testFlag(0x80000040) && x > -32 && x < 272 && y > -32 && y < 352)
                a.activate();
            a.updateAi();
        }
        for (int i = 0; i < agents.length; i++)
        {
            Actor a = agents[i];
            if (a == null)
                continue;
            a.animate();
            // An effect is gone once it has played through.
            if (!(a instanceof EnemyAgent) && a.testFlag(0x44000000))
                agents[i] = null;
        }
        p.animate();
        setCamera((p.posX >> 8) - 120, (p.posY >> 8) - 160);
        TileMap.updateView(Constants.cameraX, Constants.cameraY, false);
        if (Constants.levelDone)
        {
            Constants.levelDone = false;
            loadLevel((level + 1) % Tables.levels.length);
        }
        if (Constants.pendingMode != 0)
        {
            Constants.setMode(Constants.pendingMode);
            Constants.pendingMode = 0;
        }
    }

    protected synchronized void paint(Graphics g)
    {
        TileMap.paintMap(g, Constants.cameraX, Constants.cameraY);
        g.setClip(0, 0, 240, 320);
        Actor[] agents = Constants.agents;
        for (int i = 0; i < agents.length; i++)
            if (agents[i] != null && !agents[i].testFlag(0x80000080) && agents[i].testFlag(0x80000008))
                agents[i].render(g);
        Constants.player.render(g);
    }

    public void run()
    {
        while (true)
        {
            long start = System.currentTimeMillis();
            frame();
            repaint();
            serviceRepaints();
            try
            {
                // Pads each frame to 50 ms: a 12 ms frame sleeps 38, a 70 ms one sleeps 1, so slow
                // frames just lower the rate.
                Thread.sleep(Math.max(1, 50 - (System.currentTimeMillis() - start)));
            }
            catch (InterruptedException e)
            {
                return;
            }
        }
    }

    private int bit(int code)
    {
        switch (getGameAction(code))
        {
        case UP:
            return 1;
        case DOWN:
            return 2;
        case LEFT:
            return 4;
        case RIGHT:
            return 8;
        case FIRE:
            return 0x4000;
        }
        return 0;
    }

    protected synchronized void keyPressed(int code)
    {
        if (code == KEY_STAR || code == KEY_POUND)
        {
            if (code == KEY_STAR)
                GameFlags.isEdit = !GameFlags.isEdit;
            else
                GameFlags.drawAttrLayer = !GameFlags.drawAttrLayer;
            TileMap.updateView(Constants.cameraX, Constants.cameraY, true);
        }
        else if (GameFlags.isEdit)
        {
            // The arrows move the view a cell; FIRE toggles the attribute at its centre.
            int b = bit(code), col = (Constants.cameraX + 120) / 16, row = (Constants.cameraY + 160) / 16;
            // FIRE acts on the cell at the view's centre: camera (0, 272) gives col 7, row 27.
            // Layer 2 gets 1 where the attribute reads 0 and 0 otherwise, 15 included.
            if (b == 0x4000)
                TileMap.setLayerTile(2, col, row, TileMap.getTileAttr(col, row) == 0 ? 1 : 0);
            else
                setCamera(Constants.cameraX + (b == 4 ? -16 : b == 8 ? 16 : 0),
                        Constants.cameraY + (b == 1 ? -16 : b == 2 ? 16 : 0));
        }
        else
            Keys.state |= bit(code);
        repaint();
    }

    protected void keyReleased(int code)
    {
        // A release clears the bit even in edit mode, so a key held while switching modes does not
        // stay down.
        Keys.state &= ~bit(code);
    }

    protected void hideNotify()
    {
        Constants.paused = true;
    }

    protected void showNotify()
    {
        Constants.paused = false;
    }
}
