import javax.microedition.lcdui.Graphics;

/**
 * Base of every level object and of the player. Positions, velocities and savedX/savedY are 8.8
 * fixed point; a box is {left, top, right, bottom} in whole px.
 */
public class Actor
{
    static final int GRAVITY = 0x60;

    public int kind;
    /** The level id, -1 for the player and what is spawned. */
    public int id = -1;
    public int action, actionFrame, phase, lastPhase, timer;
    public int posX, posY, savedX, savedY, velocityX, velocityY;
    /** Box 1 of the current action, relative. */
    public int[] offsets = new int[4];
    public int[] params = new int[20];
    /** counters[0] is health. */
    public short[] counters = new short[14];
    public int spriteIndex = -1;
    /** The flag word picked by 0x40000000 in a flag. */
    public int stateFlags;
    /** The flag word picked by 0x80000000 in a flag. */
    public int extFlags;
    /** This agent's row of the level table: kind, x, y, action, entry flags, attributes, area, params. */
    public int[] row;
    public boolean busy, armed, seesPlayer, alerted, blocked, angry, bossTrigger, shielded;

    public static int[] posBuf = new int[4];
    public static int[] targetBuf = new int[4];
    public static int rangeX, rangeY, rangeMinX, rangeMaxX;
    public static boolean autoAttack;
    /** The player's values, 4 bytes a key. */
    public static byte[] saveData = new byte[64];

    private static final int[] boxA = new int[4];
    private static final int[] boxB = new int[4];

    // A flag tests true while its bits are clear.
    public final boolean testFlag(int f)
    {
        return ((f < 0 ? extFlags : stateFlags) & f & 0x3fffffff) == 0;
    }

    public final void setFlag(int f)
    {
        if (f < 0)
            extFlags |= f & 0x3fffffff;
        else
            stateFlags |= f & 0x3fffffff;
    }

    public final void clearFlag(int f)
    {
        if (f < 0)
            extFlags &= ~(f & 0x3fffffff);
        else
            stateFlags &= ~(f & 0x3fffffff);
    }

    /**
     * In play, present, no hit pending, and home where it stands. 0x80000040 marks it activated.
     */
    public void activate()
    {
        setFlag(0x80000060);
        setFlag(0x80000080);
        setFlag(0x40100000);
        savedX = posX;
        savedY = posY;
        bossTrigger = hasFlag(4);
        shielded = hasFlag(8);
        angry = hasFlag(16);
    }

    public final boolean hasFlag(int m)
    {
        return row != null && (row[5] & m) != 0;
    }

    public final void resetAction()
    {
        setAction(action);
    }

    /**
     * 0x400f and up give level param key - 0x400f; 0 to 3 give offsets[key].
     */
    public final short readParam(int key)
    {
        if (key < 4)
            return (short) offsets[key];
        key -= 0x400f - 10;
        return (short) (row != null && key < row.length ? row[key] : 0);
    }

    public final int speed()
    {
        return 1;
    }

    public final void setPhase(int p)
    {
        // Leaving a walk for phase 15 is a turn: facing and velocityX reverse.
        if (p == 15 && phase == 1)
        {
            extFlags ^= 1;
            velocityX = -velocityX;
        }
        lastPhase = phase;
        phase = p;
        timer = 0;
    }

    public final void setAction(int a)
    {
        action = a;
        actionFrame = 0;
        int[] b = box(1);
        for (int i = 0; i < 4; i++)
            offsets[i] = b == null ? 0 : b[i];
        setFlag(0x44000000);
    }

    /**
     * Steps the action a picture; past the last it wraps and the action has played through.
     */
    public final void animate()
    {
        if (spriteIndex >= 0 && ++actionFrame >= Constants.sprites[spriteIndex].frames)
        {
            actionFrame = 0;
            clearFlag(0x44000000);
        }
    }

    public final void advance()
    {
        posX += velocityX;
        posY += velocityY;
    }

    public final void walk()
    {
        velocityX = testFlag(0x80000001) ? -256 : 256;
        if (!blocked)
            posX += velocityX;
    }

    public final void fallToGround()
    {
        velocityY += GRAVITY;
        posY += velocityY;
        if (solid(posX >> 8, posY >> 8))
        {
            posY = posY >> 12 << 12;
            velocityY = 0;
            setFlag(0x40000400);
        }
    }

    static boolean solid(int x, int y)
    {
        int a = TileMap.getTileAttr(x >> 4, y >> 4);
        return a == 1 || a == 15;
    }

    private int[] box(int n)
    {
        return spriteIndex < 0 ? null : Constants.sprites[spriteIndex].box(n, action);
    }

    // Mirrored in x while facing left; a missing box is empty.
    public final void getBounds(int n, int[] buf)
    {
        int[] b = box(n);
        if (b == null)
        {
            buf[0] = buf[1] = buf[2] = buf[3] = 0;
            return;
        }
        boolean left = testFlag(0x80000001);
        buf[0] = left ? -b[2] : b[0];
        buf[1] = b[1];
        buf[2] = left ? -b[0] : b[2];
        buf[3] = b[3];
    }

    public final void getPosition(int n, int[] buf)
    {
        getBounds(n, buf);
        buf[0] += posX >> 8;
        buf[2] += posX >> 8;
        buf[1] += posY >> 8;
        buf[3] += posY >> 8;
    }

    /**
     * The level area of agent id.
     */
    public static void copyArea(int id, int[] buf)
    {
        System.arraycopy(findAgent(id).row, 6, buf, 0, 4);
    }

    public final boolean isNear(Actor a)
    {
        a.getPosition(1, boxA);
        copyArea(id, boxB);
        return Util.near(boxA, boxB);
    }

    public final boolean isInRange(Actor a)
    {
        return meets(1, a);
    }

    public final boolean collidesWith(Actor a)
    {
        return meets(2, a);
    }

    private boolean meets(int n, Actor a)
    {
        getPosition(n, boxA);
        a.getPosition(1, boxB);
        return Util.near(boxA, boxB);
    }

    public final boolean withinRange(int n)
    {
        return Math.abs(posX - savedX) < n * 16 << 8;
    }

    public final boolean canSee(Actor a)
    {
        int x = posX >> 8, y = (posY >> 8) - 30, ax = a.posX >> 8, ay = (a.posY >> 8) - 30;
        return Math.abs(ax - x) <= 160 && Math.abs(ay - y) <= 80 && clearLine(x, y, ax, ay);
    }

    public final boolean isFacing(Actor a)
    {
        return (posX >> 8 > a.posX >> 8) == testFlag(0x80000001);
    }

    public final void faceTarget(Actor a)
    {
        if (a.posX >> 8 < posX >> 8)
            clearFlag(0x80000001);
        else
            setFlag(0x80000001);
    }

    public final void turnToward(Actor a)
    {
        faceTarget(a);
        velocityX = testFlag(0x80000001) ? -256 : 256;
    }

    /**
     * No solid cell on the line, in px.
     */
    public static boolean clearLine(int x1, int y1, int x2, int y2)
    {
        int n = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1)) / 4 + 1;
        for (int i = 0; i <= n; i++)
            if (solid(x1 + (x2 - x1) * i / n, y1 + (y2 - y1) * i / n))
                return false;
        return true;
    }

    public final void syncState()
    {
        seesPlayer = canSee(Constants.player);
        alerted = isNear(Constants.player);
    }

    /**
     * Blocked by a solid cell ahead at mid-body, or by no ground under the next step.
     */
    public final void updatePath()
    {
        int x = testFlag(0x80000001) ? (posX >> 8) - offsets[2] - 1 : (posX >> 8) + offsets[2];
        blocked = solid(x, (posY >> 8) + (offsets[1] + offsets[3]) / 2) || !solid(x, posY >> 8);
    }

    /**
     * True on the action's last picture, so once a play-through.
     */
    public final boolean canAct()
    {
        return spriteIndex >= 0 && actionFrame == Constants.sprites[spriteIndex].frames - 1;
    }

    public final int getId()
    {
        return id;
    }

    /**
     * The agent of level id, or null; with all false, null too when it is out of play.
     */
    public static Actor getAgent(int id, boolean all)
    {
        if (id < 0 || id >= Constants.slotMap.length || Constants.slotMap[id] < 0)
            return null;
        Actor a = Constants.agents[Constants.slotMap[id]];
        return a == null || !all && a.testFlag(0x80000020) ? null : a;
    }

    public static Actor findAgent(int id)
    {
        return getAgent(id, true);
    }

    public final boolean isBusy()
    {
        return busy;
    }

    /**
     * Leaves play; hide also takes it from view.
     */
    public final void stopAction(boolean hide)
    {
        clearFlag(0x80000020);
        if (hide)
            clearFlag(0x80000080);
    }

    public final void resetCounters()
    {
        timer = 0;
        for (int i = 1; i < counters.length; i++)
            counters[i] = 0;
    }

    public static void resetTargetFlag(int id)
    {
        Actor a = getAgent(id, true);
        if (a != null)
            a.setFlag(0x40100000);
    }

    /**
     * A new activated agent at (x, y) px in a free slot.
     */
    public static void spawnObject(int kind, int action, boolean faceLeft, int x, int y)
    {
        EnemyAgent a = new EnemyAgent();
        a.kind = kind;
        a.posX = x << 8;
        a.posY = y << 8;
        if (!faceLeft)
            a.setFlag(0x80000001);
        put(a, action);
        a.activate();
    }

    /**
     * Shows that action of the kind's sprite at (x, y) in 8.8 until it has played through.
     */
    public static void spawnEffect(int kind, int action, int x, int y, boolean byPlayer)
    {
        Actor a = new Actor();
        a.kind = kind;
        a.posX = x;
        a.posY = y;
        a.setFlag(0x80000080);
        put(a, action);
    }

    /**
     * Gives a its kind's art and action, and the first free slot.
     */
    static void put(Actor a, int action)
    {
        a.spriteIndex = Constants.sprites[a.kind] != null ? a.kind : -1;
        a.setAction(action);
        for (int i = 0; i < Constants.agents.length; i++)
            if (Constants.agents[i] == null)
            {
                Constants.agents[i] = a;
                return;
            }
    }

    public void updateAi()
    {
    }

    public void render(Graphics g)
    {
        if (spriteIndex >= 0)
            Constants.sprites[spriteIndex].draw(g, action, actionFrame, (posX >> 8) - Constants.cameraX,
                    (posY >> 8) - Constants.cameraY, testFlag(0x80000001));
    }

    public byte[][] getSaveData()
    {
        return new byte[][] { saveData };
    }
}
