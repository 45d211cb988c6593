import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One tile picture of map.bin: a palette index a pixel, drawn in one of its palettes.
 */
public final class TileSprite
{
    private int width, height;
    private int[][] palettes;
    private byte[] pixels;
    private Image[] images;

    /**
     * Width, height, colours a palette, palette count (bytes), the palettes (ARGB ints), then one
     * palette index a pixel.
     */
    public static TileSprite read(DataInputStream in) throws IOException
    {
        TileSprite s = new TileSprite();
        s.width = in.readUnsignedByte();
        s.height = in.readUnsignedByte();
        int colours = in.readUnsignedByte();
        s.palettes = new int[in.readUnsignedByte()][colours];
        for (int p = 0; p < s.palettes.length; p++)
            for (int c = 0; c < colours; c++)
                s.palettes[p][c] = in.readInt();
        s.pixels = new byte[s.width * s.height];
        in.readFully(s.pixels);
        s.images = new Image[s.palettes.length];
        return s;
    }

    /**
     * flags bit 0 mirrors it across, bit 1 up and down.
     */
    public void draw(Graphics g, int palette, int x, int y, int anchor, int flags)
    {
        if (images[palette] == null)
        {
            int[] rgb = new int[pixels.length];
            for (int i = 0; i < rgb.length; i++)
                rgb[i] = palettes[palette][pixels[i] & 0xff];
            images[palette] = Image.createRGBImage(rgb, width, height, true);
        }
        // Sprite's transforms: 2 mirrors across, 1 up and down, 3 both.
        g.drawRegion(images[palette], 0, 0, width, height, (flags & 1) << 1 | flags >> 1 & 1, x, y, anchor);
    }

    public void dispose()
    {
        images = new Image[palettes.length];
    }
}
