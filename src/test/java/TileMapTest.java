/*
 * Checks TileMap's tile loading, its ring buffer and the views painted from it. The buffer is 256
 * x 352 px, or 16 x 22 cells of 16 px, with one slot for each map cell. Scrolling therefore
 * redraws only the strips that come into view, and paintMap copies the buffer, wrapped, onto a 240
 * x 320 image. Further tests cover the key-toggled attribute and edit views, switching maps, and
 * attribute conversion on load.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TileMapTest extends Game
{
    /**
     * These are the colours read back from tiles and from the solid-cell marker that the attribute
     * view paints.
     */
    private static final int SKY = 0x80c0ff, GRASS = 0x20c020, SOLID_MARKER = 0x123456;

    private static int pixel(Image image, int x, int y)
    {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops alpha so the value compares with the RGB constants.
        return rgb[0] & 0xffffff;
    }

    private static int[] pixels(Image image, int w, int h)
    {
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        return rgb;
    }

    private static Image screenShot()
    {
        Image shot = Image.createImage(240, 320);
        TileMap.paintMap(shot.getGraphics(), Constants.cameraX, Constants.cameraY);
        return shot;
    }

    // The buffer slot of a map cell: each cell has one fixed place in the 16x22 ring.
    private static int slotX(int col)
    {
        // Column 17 sits at 272 px, which wraps to slot 16, the slot of column 1.
        return col * 16 % 256;
    }

    private static int slotY(int row)
    {
        return row * 16 % 352;
    }

    @Test
    public void loadsAndDrawsDecorOverTerrain()
    {
        for (int t = 0; t < 6; t++)
            assertNotNull(TileMap.tileSprites[t]);
        int col = 0;
        while (TileMap.decorLayer[26 * 200 + col] != 0)
            col++;
        // Grass (decor 0) drawn on the sky tile of the same cell.
        assertEquals(GRASS, pixel(TileMap.buffer, slotX(col) + 1, slotY(26) + 10));
        assertEquals(SKY, pixel(TileMap.buffer, slotX(col), slotY(26)));
    }

    @Test
    public void scrollsRedrawingOnlyNewStripsAndPaintsWithoutSeams()
    {
        TileMap.updateView(0, 160, true);
        // A mark in a column that stays in view survives the scroll; the new column is drawn.
        TileMap.bufferGraphics.setColor(0xff00ff);
        TileMap.bufferGraphics.fillRect(slotX(5), slotY(12), 1, 1);
        // slotX(16) is 0, the slot column 0 had, so this mark is painted over once column 16 is
        // drawn there.
        TileMap.bufferGraphics.fillRect(slotX(16), slotY(12), 1, 1);
        TileMap.updateView(16, 160, false);
        assertEquals(0xff00ff, pixel(TileMap.buffer, slotX(5), slotY(12)));
        assertEquals(SKY, pixel(TileMap.buffer, slotX(16), slotY(12)));
        // One, two and four pieces: each screen pixel is the buffer's pixel at its wrapped place.
        int[][] views = { { 0, 0 }, { 200, 0 }, { 200, 120 } };
        for (int[] v : views)
        {
            TileMap.updateView(v[0], v[1], true);
            Constants.cameraX = v[0];
            Constants.cameraY = v[1];
            int[] shot = pixels(screenShot(), 240, 320);
            int[] buffer = pixels(TileMap.buffer, 256, 352);
            for (int y = 0; y < 320; y++)
                for (int x = 0; x < 240; x++)
                    assertEquals(buffer[(v[1] + y) % 352 * 256 + (v[0] + x) % 256], shot[y * 240 + x]);
        }
    }

    @Test
    public void theExitsSwitchMapsLoadingOnlyTheDifference()
    {
        TileSprite sky = TileMap.tileSprites[0], brick = TileMap.tileSprites[2];
        put(3136, 432);
        // Map 1 keeps the same sky sprite object and adds sprites 6 and 7.
        assertTrue(until(0, 40, () -> TileMap.mapWidth == 40));
        assertSame(sky, TileMap.tileSprites[0]);
        assertNotNull(TileMap.tileSprites[6]);
        assertNotNull(TileMap.tileSprites[7]);
        // Level 1's exit hangs over the path: a jump under it leads back to map 0.
        put(320, 272);
        assertTrue(until(1, 60, () -> TileMap.mapWidth == 200));
        assertSame(sky, TileMap.tileSprites[0]);
        // Back on map 0, sprite 2 is a new object, while sprite 0 is kept.
        assertNotSame(brick, TileMap.tileSprites[2]);
        // unloadMap(true) clears every sprite, so the next loadMap builds even the sky anew.
        TileMap.unloadMap(true);
        for (TileSprite s : TileMap.tileSprites)
            assertNull(s);
        TileMap.loadMap(0);
        assertNotSame(sky, TileMap.tileSprites[0]);
    }

    @Test
    public void attributeViewsShowAndLeave()
    {
        // KEY_POUND toggles the markers in the buffer and KEY_STAR toggles the attribute view on
        // screen; a second press of either undoes it.
        screen.keyPressed(Canvas.KEY_POUND);
        assertEquals(SOLID_MARKER, pixel(TileMap.buffer, slotX(5), slotY(27)));
        screen.keyPressed(Canvas.KEY_POUND);
        assertNotEquals(SOLID_MARKER, pixel(TileMap.buffer, slotX(5), slotY(27)));
        screen.keyPressed(Canvas.KEY_STAR);
        assertEquals(0x9f9f9f, pixel(screenShot(), 100, 100));
        screen.keyPressed(Canvas.KEY_STAR);
        assertEquals(SKY, pixel(screenShot(), 100, 100));
    }

    @Test
    public void editModeTogglesTheCentreCellAndCollisionsFollow()
    {
        screen.keyPressed(Canvas.KEY_POUND);
        screen.keyPressed(Canvas.KEY_STAR);
        int x = Constants.cameraX, y = Constants.cameraY;
        screen.keyPressed(screen.getKeyCode(Canvas.UP));
        screen.keyPressed(screen.getKeyCode(Canvas.LEFT));
        assertEquals(x, Constants.cameraX);
        // UP moves the camera 16 px up, one cell, while LEFT leaves cameraX where it was.
        assertEquals(y - 16, Constants.cameraY);
        screen.keyPressed(screen.getKeyCode(Canvas.DOWN));
        // The edited cell is the one under the screen's centre, 120 and 160 px into the camera's
        // view.
        int col = (x + 120) / 16, row = (y + 160) / 16, logged = TileMap.changeLogSize;
        screen.keyPressed(screen.getKeyCode(Canvas.FIRE));
        assertEquals(1, TileMap.getTileAttr(col, row));
        // Each change logs four ints: layer 2, the column, the row and the old value 0.
        assertArrayEquals(new int[] { 2, col, row, 0 }, java.util.Arrays.copyOfRange(TileMap.changeLog, logged, logged + 4));
        // Markers are on, so the cell is redrawn in the buffer at once.
        assertEquals(SOLID_MARKER, pixel(TileMap.buffer, slotX(col), slotY(row)));
        // Setting a cell to the value it already holds returns false and logs nothing.
        assertFalse(TileMap.setLayerTile(2, col, row, 1));
        assertEquals(logged + 4, TileMap.changeLogSize);
        // Past the log's 250 changes, edits still apply.
        for (int i = 0; i < 250; i++)
            screen.keyPressed(screen.getKeyCode(Canvas.FIRE));
        // 250 more FIRE presses toggle the cell an even number of times, so it ends solid again.
        assertEquals(1, TileMap.getTileAttr(col, row));
        screen.keyPressed(Canvas.KEY_STAR);
        // A new solid cell in the player's way stops it.
        TileMap.setLayerTile(2, 5, 26, 1);
        put(60, 432);
        until(8, 30, () -> false);
        // The walk from 60 px halts at 74, 6 px short of the new cell's left edge at 80.
        assertEquals(74, player().posX >> 8);
    }

    @Test
    public void aHiddenMapPaintsBlack()
    {
        Constants.mapVisible = false;
        assertEquals(0, pixel(screenShot(), 120, 160));
    }

    @Test
    public void loadConvertsRawAttributes()
    {
        load(1);
        int[] expected = { 10, 6, 9, 5, 8 };
        for (int c = 2; c <= 6; c++)
        {
            // Columns 2 to 6 of row 10 read 10, 6, 9, 5 and 8, and every read except column 2's
            // leaves 0x80 in lastAttrFlags.
            assertEquals(expected[c - 2], TileMap.getTileAttr(c, 10));
            assertEquals(c == 2 ? 0 : 0x80, TileMap.lastAttrFlags);
        }
        assertEquals(1, TileMap.getTileAttr(0, 17));
    }
}
