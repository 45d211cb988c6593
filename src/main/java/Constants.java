/**
 * The game's static state.
 */
public final class Constants
{
    /** 4 while playing, 13 in a cutscene. */
    public static int gameState;
    /** A mode for setMode at the frame's end, 0 for none. */
    public static int pendingMode;
    /** Set when the level's exit has played; the frame's end loads the next level. */
    public static boolean levelDone;
    public static Player player;
    public static Actor[] agents = new Actor[0];
    /** Level id to slot in agents, -1 for none. */
    public static int[] slotMap = new int[0];
    /** Kind to the updateAi handler it runs. */
    public static final int[] handlerIds = new int[41];
    /** Art by kind, null where a kind has none. */
    public static SpriteFrame[] sprites;
    /** The number of tile sprites in map.bin. */
    public static final int tileCount = 8;
    public static int cameraX, cameraY;
    /** True once a level is loaded, false from unload to load. */
    public static boolean mapVisible;
    public static boolean paused;
    private static int stage;

    static
    {
        for (int k = 0; k < handlerIds.length; k++)
            handlerIds[k] = k;
    }

    public static void setMode(int m)
    {
        gameState = m;
    }

    public static void beginCutscene()
    {
        gameState = 13;
    }

    public static void endCutscene()
    {
        gameState = 4;
    }

    public static boolean isPaused()
    {
        return paused;
    }

    public static void setStage(int s)
    {
        stage = s;
    }

    public static boolean isFrozen()
    {
        return stage != 0;
    }

    public static void locate(int id, int[] buf)
    {
        Actor.copyArea(id, buf);
    }

    public static void stopAction(boolean b)
    {
        Actor.autoAttack = b;
    }
}
