/**
 * The map's view switches: edit mode's overlay ('*') and the attribute markers ('#').
 */
public final class GameFlags
{
    public static boolean isEdit;
    public static boolean drawAttrLayer;
}
