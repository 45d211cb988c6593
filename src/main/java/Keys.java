/**
 * The keys held down, one bit a game action: UP 1, DOWN 2, LEFT 4, RIGHT 8, FIRE 0x4000.
 */
public final class Keys
{
    public static int state;

    public static boolean isDown(int mask)
    {
        return (state & mask) != 0;
    }
}
