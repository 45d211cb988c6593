/*
 * Checks the state a fresh level 0 load leaves: the game state, the map size, the converted cell
 * attributes, an agent for every level row, and the player at the level's start.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest extends Game
{
    @Test
    public void theMidletStartsOnLevelZero()
    {
        assertEquals(4, Constants.gameState);
        assertTrue(Constants.mapVisible);
        assertEquals(200, TileMap.mapWidth);
        assertEquals(30, TileMap.mapHeight);
        // Ground cells are raw 15 in map.bin, read back as 1; the sky is 0, past the edge 15.
        assertEquals(1, TileMap.getTileAttr(5, 27));
        assertEquals(0, TileMap.getTileAttr(5, 26));
        assertEquals(15, TileMap.getTileAttr(-1, 26));
        assertEquals(1, TileMap.terrainLayer[27 * 200 + 5]);
        int[][] rows = Tables.levels[0];
        for (int i = 0; i < rows.length; i++)
        {
            // slotMap gives the agents slot of row i, and findAgent(i) must return an agent whose
            // kind matches column 0 of that row.
            assertTrue(Constants.agents[Constants.slotMap[i]] instanceof EnemyAgent);
            assertEquals(rows[i][0], Actor.findAgent(i).kind);
        }
        // starts holds pixels, shifted by 8 into the 8.8 positions.
        assertEquals(Tables.starts[0][0] << 8, player().posX);
        assertEquals(Tables.starts[0][1] << 8, player().posY);
    }
}
