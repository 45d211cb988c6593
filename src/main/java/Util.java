import java.util.Random;

public final class Util
{
    private static final Random random = new Random();

    /**
     * Both boxes {left, top, right, bottom} have area and overlap.
     */
    public static boolean near(int[] a, int[] b)
    {
        return a[0] < a[2] && a[1] < a[3] && b[0] < b[2] && b[1] < b[3]
            && a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    /**
     * From lo to hi - 1.
     */
    public static int random(int lo, int hi)
    {
        return lo + random.nextInt(hi - lo);
    }

    // Squares in double, so 8.8 values do not overflow.
    public static int distance(int dx, int dy)
    {
        return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
    }

    // Angles are 256 a turn, and 64 points down (+Y).
    public static int cos(int r, int a)
    {
        return (int) (r * Math.cos(a * Math.PI / 128));
    }

    public static int sin(int r, int a)
    {
        return (int) (r * Math.sin(a * Math.PI / 128));
    }
}
