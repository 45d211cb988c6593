/*
 * Checks level 0's object agents inside the running game. Each test stands the player near an
 * agent with put, runs frames, and reads the agent's phase, action and flags together with the
 * statics in Player, Actor and Constants that those agents change. Game reloads level 0 before
 * each test, and a test may call load again to start a fresh level partway through.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ObjectsTest extends Game
{
    @Test
    public void theArenaLocksUntilItsAgentsAreGone()
    {
        EnemyAgent arena = agent(33), fighter = agent(34);
        put(2900, 432);
        frames(2);
        assertTrue(Player.lockFlag);
        assertTrue(fighter.testFlag(0x40000400) || fighter.velocityY >= 0);
        assertEquals(0x1000000, player().actionFlags);
        // The range is checked at 2880, 20 px left of where the player was put.
        assertEquals(2880, Actor.rangeX);
        // counters[0] is the counter that hits on a fighter lower; at 0 the fighter goes within
        // one frame, and the arena then sets 0x80000020 and clears the player's flags.
        fighter.counters[0] = 0;
        frames(1);
        assertTrue(arena.testFlag(0x80000020));
        assertEquals(0, player().actionFlags);
        // Without the lock, leaving the area clears the player's flags.
        load(0);
        put(2900, 432);
        frames(2);
        agent(33).params[5] = 0;
        put(2700, 432);
        assertEquals(0, player().actionFlags);
        assertFalse(agent(33).armed);
    }

    @Test
    public void theExitPlaysAtTheScreensCentreThenLoadsTheNextMap()
    {
        put(3136, 432);
        frames(1);
        assertEquals(13, agent(36).action);
        Image image = Image.createImage(240, 320);
        agent(36).render(image.getGraphics());
        int[] rgb = new int[1];
        // Pixel (120, 150) lies on the middle column of the 240 px wide image and must come out
        // white.
        image.getRGB(rgb, 0, 1, 120, 150, 1, 1);
        assertEquals(0xffffff, rgb[0] & 0xffffff);
        // Map 1 is 40 cells wide and map 0 is 200, so the width shows which map is loaded.
        assertTrue(until(0, 20, () -> TileMap.mapWidth == 40));
    }

    @Test
    public void theCheckpointSavesThePlayersValues()
    {
        put(3040, 432);
        frames(2);
        byte[] save = agent(35).getSaveData()[0];
        // Bytes 34-35 and 38-39 hold x and y high byte first: 3040 is 0x0BE0 and 432 is 0x01B0.
        assertEquals(3040, (save[34] & 0xff) << 8 | save[35] & 0xff);
        assertEquals(432, (save[38] & 0xff) << 8 | save[39] & 0xff);
        assertEquals(4, Constants.gameState);
        assertTrue(agent(35).testFlag(0x80000020));
    }

    @Test
    public void theGuardWatchesAndLosesSight()
    {
        EnemyAgent guard = agent(21);
        put(1700, 432);
        frames(2);
        // Level attribute 2 restarts its action on activation and sets 0x1000000.
        assertTrue((guard.stateFlags & 0x1000000) != 0);
        assertEquals(0, guard.phase);
        assertEquals(1, agent(22).action);
        // With the player 300 px to the left, the guard sees it within one frame; back at 1700 px,
        // the guard returns to phase 0 in one frame.
        player().posX = 1400 << 8;
        frames(1);
        assertEquals(2, guard.phase);
        assertEquals(2, guard.action);
        player().posX = 1700 << 8;
        frames(1);
        assertEquals(0, guard.phase);
    }

    @Test
    public void theTrapFacesThePlayerAndFiresOnItsTime()
    {
        EnemyAgent trap = agent(24);
        put(1840, 432);
        frames(1);
        assertTrue(trap.testFlag(0x80000001));
        assertTrue(until(0, 40, () -> trap.action == 1));
        assertTrue(until(0, 10, () -> trap.action == 0));
        assertFalse(trap.testFlag(0x80000020));
    }

    @Test
    public void theEndStopsTheWorld()
    {
        load(1);
        put(460, 272);
        frames(2);
        assertEquals(7, Constants.gameState);
        int x = player().posX;
        // Holding key 8 (the RIGHT bit) for ten frames leaves the player's x unchanged.
        until(8, 10, () -> false);
        assertEquals(x, player().posX);
    }
}
