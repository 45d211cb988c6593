import javax.microedition.lcdui.Graphics;

/**
 * Placeholder art of one kind: every action has the same number of frames and box 1; box 2 belongs
 * to the actions in its mask. Drawn as box 1 filled in the kind's colour and box 2 outlined.
 */
public final class SpriteFrame
{
    public final int frames;
    private final int colour;
    private final int box2Actions;
    private final int[] box1 = new int[4];
    private final int[] box2 = new int[4];

    /**
     * row: colour, frames, box 1, then the mask of actions with a box 2 and box 2.
     */
    public SpriteFrame(int[] row)
    {
        colour = row[0];
        frames = row[1];
        System.arraycopy(row, 2, box1, 0, 4);
        box2Actions = row.length > 6 ? row[6] : 0;
        if (box2Actions != 0)
            System.arraycopy(row, 7, box2, 0, 4);
    }

    /**
     * Box n of the action, relative and unmirrored, or null where it has none.
     */
    public int[] box(int n, int action)
    {
        return n == 1 ? box1 : (box2Actions >> action & 1) != 0 ? box2 : null;
    }

    public void draw(Graphics g, int action, int frame, int x, int y, boolean flip)
    {
        int[] b = box1;
        g.setColor(colour);
        g.fillRect(x + (flip ? -b[2] : b[0]), y + b[1], b[2] - b[0], b[3] - b[1]);
        b = box(2, action);
        if (b != null)
        {
            g.setColor(0xffffff);
            g.drawRect(x + (flip ? -b[2] : b[0]), y + b[1], b[2] - b[0] - 1, b[3] - b[1] - 1);
        }
    }
}
