/**
 * The game's tables: the player's actions by phase, the art by kind and the levels.
 */
public final class Tables
{
    /**
     * The player's action ids by phase. Actions: 0 stand, 1 jump, 2 fall, 3 attack, 4 hurt, 5 on
     * a rope, 6 held, 7 through a door, 8 pulling a lever.
     */
    public static final int[][] playerActions = new int[50][];

    static
    {
        for (int p = 0; p < playerActions.length; p++)
            playerActions[p] = new int[] { 0 };
        playerActions[0] = new int[] { 0, 3 };
        playerActions[5][0] = 1;
        playerActions[6][0] = 2;
        playerActions[10][0] = 4;
        playerActions[19] = new int[] { 0, 0, 4 };
        playerActions[20][0] = 6;
        playerActions[24][0] = 5;
        // A hazard spares a player that plays this action.
        playerActions[26] = new int[] { 0, 0, 0, 4 };
        playerActions[45][0] = 7;
        playerActions[49][0] = 8;
    }

    private static final int[] FIGHTER_BOX2 = { 0x7ffff00, 6, -26, 26, -10 };

    /**
     * By kind: colour, frames an action, box 1, and the mask of actions with a box 2 and box 2.
     */
    public static final int[][] sprites = new int[41][];

    static
    {
        sprites[0] = new int[] { 0x2050ff, 6, -6, -28, 6, 0, 1 << 3, 6, -24, 24, -8 };
        sprites[1] = new int[] { 0x806040, 6, -2, 0, 2, 16 };
        sprites[2] = new int[] { 0xc0c000, 6, -8, -32, 8, 0 };
        sprites[3] = new int[] { 0x808080, 6, -4, -40, 4, 0 };
        sprites[4] = new int[] { 0xa0a0a0, 6, -16, 0, 16, 4 };
        sprites[5] = new int[] { 0x8040c0, 6, -12, -32, 12, 0 };
        sprites[6] = new int[] { 0x6040a0, 6, -12, -32, 12, 0 };
        sprites[7] = new int[] { 0xff8000, 6, -4, -16, 4, 0 };
        sprites[8] = new int[] { 0xffa000, 6, -4, -16, 4, 0 };
        sprites[9] = new int[] { 0xb07040, 4, -8, -24, 8, 0 };
        sprites[10] = new int[] { 0x906030, 4, -8, -24, 8, 0 };
        sprites[12] = new int[] { 0x00e000, 6, -6, -12, 6, 0 };
        sprites[13] = new int[] { 0xffffff, 8, -12, -40, 12, 0 };
        for (int k = 14; k <= 21; k++)
            sprites[k] = fighterArt(0xff0000 - (k - 14) * 0x140000);
        sprites[38] = fighterArt(0x600000);
        sprites[22] = sprites[1];
        sprites[23] = new int[] { 0xff00ff, 6, -8, -16, 8, 0, -1, -12, -20, 12, 0 };
        sprites[24] = new int[] { 0xff4040, 6, -16, -8, 16, 0, -1, -16, -40, 16, 0 };
        sprites[25] = new int[] { 0xff6060, 6, -8, -6, 8, 0, -1, -8, -8, 8, 0 };
        sprites[26] = new int[] { 0xc08000, 6, -10, -16, 10, 0 };
        sprites[37] = new int[] { 0xa06000, 6, -10, -16, 10, 0 };
        sprites[32] = new int[] { 0xffff00, 6, -8, -48, 8, 0 };
        sprites[40] = new int[] { 0x40c0c0, 6, -16, 0, 16, 8 };
    }

    private static int[] fighterArt(int colour)
    {
        int[] row = new int[11];
        row[0] = colour;
        row[1] = 4;
        row[2] = -8;
        row[3] = -30;
        row[4] = 8;
        System.arraycopy(FIGHTER_BOX2, 0, row, 6, 5);
        return row;
    }

    // A fighter's params, by key from 0x400f: p0, special move, health, patrol, hit range, p15,
    // skill range, p14, p16, p5, p6, row, p13, entry p8, p9, p10, p11, p12, skill roll, p18.
    private static int[] fighter(int kind, int x, int action, int entry, int row, int p8, int p9, int p11)
    {
        return new int[] { kind, x, 432, action, entry, 0, x - 64, 368, x + 64, 432,
            0, 1, 3, 48, 40, 0, 24, 60, 40, 0, 1, row, 0, p8, p9, p8 == 1 ? 1 : 0, p11, 0, 50, 50 };
    }

    /**
     * A row an agent, its level id: kind, x, y, action, entry flags (0x80000000 word), level
     * attributes, area {left, top, right, bottom} in px, then its params from key 0x400f.
     */
    public static final int[][][] levels = {
        {
            { 12, 96, 432, 0, 0, 0, 84, 408, 108, 432 },
            { 12, 128, 432, 2, 0, 0, 116, 408, 140, 432 },
            { 12, 160, 432, 4, 0, 0, 148, 408, 172, 432 },
            { 9, 224, 432, 0, 0, 0, 200, 400, 248, 432, 0, 25 },
            { 10, 272, 432, 0, 0, 0, 248, 400, 296, 432, 0, 10 },
            { 26, 336, 432, 0, 0, 0, 320, 400, 352, 432, 0 },
            { 37, 384, 432, 0, 0, 0, 368, 400, 400, 432, 2 },
            { 25, 432, 432, 0, 0, 0, 416, 416, 448, 432, 0, 1 },
            { 24, 504, 464, 0, 0, 0, 480, 432, 528, 464, 20, 1 },
            { 3, 760, 432, 0, 0, 0, 752, 392, 768, 432 },
            { 8, 720, 432, 0, 0, 0, 704, 400, 736, 432, 9 },
            { 7, 800, 432, 0, 0, 0, 784, 400, 816, 432, 12 },
            { 3, 830, 432, 0, 0, 0, 822, 392, 838, 432 },
            { 22, 896, 288, 0, 0, 0, 880, 288, 912, 384, 0 },
            { 1, 992, 288, 0, 0, 0, 976, 288, 1008, 384, 1 },
            { 4, 1088, 367, 3, 0, 0, 1072, 368, 1104, 384 },
            { 4, 1094, 368, 4, 0, 0, 1077, 368, 1140, 384 },
            { 40, 1216, 400, 0, 0, 0, 1184, 384, 1312, 416, 0, 1, 64, 3 },
            { 40, 1312, 424, 0, 0, 0, 1296, 320, 1328, 432, 0, 1, 96, 0 },
            { 5, 1472, 432, 2, 0, 0, 1456, 400, 1488, 432, 1, 0, 0, -1, -1, -1, 20, 0 },
            { 6, 1632, 432, 6, 0, 0, 1600, 368, 1664, 432, 1 },
            { 2, 1760, 432, 0, 0, 2, 1700, 368, 1820, 432, 22, 23 },
            { 3, 1768, 432, 0, 0, 0, 1764, 392, 1772, 432 },
            fighter(14, 1770, 0, 0, 0, 0, 0, 0),
            { 23, 1880, 432, 0, 0, 0, 1860, 400, 1900, 432, 30, 0, 1 },
            fighter(15, 2240, 0, 0, 1, 0, 0, 0),
            fighter(16, 2336, 0, 0, 2, 0, 0, 0),
            fighter(17, 2432, 0, 0, 0, 0, 0, 0),
            fighter(18, 2528, 22, 0, 1, 0, 0, 0),
            fighter(19, 2624, 0, 8, 2, 0, 40, 4),
            { 5, 2720, 432, 2, 0, 0, 2704, 400, 2736, 432, 0, 1, 10, 31, 32, -1, -1, 0 },
            fighter(20, 2752, 0, 8, 0, 1, 0, 0),
            fighter(21, 2784, 0, 8, 1, 1, 0, 0),
            { 11, 2880, 432, 0, 0, 0, 2816, 320, 3008, 432, 1, 0, 0, 0, 1, 34, -1, -1, -1 },
            fighter(38, 2960, 0, 0, 0, 0, 0, 0),
            { 13, 3040, 432, 9, 0, 0, 3024, 384, 3056, 432 },
            { 13, 3136, 432, 10, 0, 0, 3120, 384, 3152, 432 },
        },
        {
            { 13, 320, 240, 10, 0, 0, 304, 200, 336, 240 },
            { 32, 600, 272, 0, 0, 0, 584, 224, 616, 272 },
        },
    };

    /** Each level's start point in px. */
    public static final int[][] starts = { { 32, 432 }, { 32, 272 } };
}
