/*
 * Moves the player through level 0 by setting Keys.state bits through Game's until. It then checks
 * the player's position in pixels (posX >> 8 of the 8.8 values), its phase, and its links to
 * riders, ropes, grab points and doors. The helper at stands the player on the ground row at y
 * 432, facing right, and runs two more frames so the agents there come into play before any key is
 * held.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PlayerTest extends Game
{
    /**
     * These are key bits for Keys.state; joined with |, they are held together, as UP | RIGHT does
     * for a jump to the right.
     */
    private static final int UP = 1, LEFT = 4, RIGHT = 8, FIRE = 0x4000;

    /** Stands the player at x on the ground, facing right, with the agents there in play. */
    private static void at(int x)
    {
        put(x, 432);
        player().setFlag(0x80000001);
        frames(2);
    }

    @Test
    public void walksJumpsAndFallsAgainstSolidCells()
    {
        until(RIGHT, 10, () -> false);
        assertEquals(52, player().posX >> 8);
        // The step at x 640 stops a walk; a jump clears it.
        at(600);
        until(RIGHT, 40, () -> false);
        // A walk from 600 px halts at 634, 6 px short of the step at 640, standing in phase 0.
        assertEquals(634, player().posX >> 8);
        assertEquals(0, player().phase);
        until(UP | RIGHT, 1, () -> false);
        assertEquals(5, player().phase);
        // The jump must come down standing (phase 0) past 690 px within 60 frames, back on the
        // ground row at 432.
        assertTrue(until(RIGHT, 60, () -> player().phase == 0 && player().posX >> 8 > 690));
        assertEquals(432, player().posY >> 8);
        // The camera keeps the player 120 px from its left edge, which is half of a 240 px wide
        // screen.
        assertEquals((player().posX >> 8) - 120, Constants.cameraX);
        // Walking off a ledge falls (phase 6) and lands on the ground below.
        at(1410);
        // at(1410) brings the agents there into play first; the put then lifts the player onto the
        // ledge at y 336.
        put(1410, 336);
        assertTrue(until(RIGHT, 10, () -> player().phase == 6));
        assertTrue(until(0, 40, () -> player().phase == 0));
        assertEquals(432, player().posY >> 8);
    }

    @Test
    public void platformsMoveBetweenBoundsAndCarryARider()
    {
        at(1200);
        EnemyAgent platform = agent(17);
        // The platform must reach 1280 px in phase 0 and still be there five frames later before
        // it heads back to 1216.
        assertTrue(until(0, 200, () -> platform.posX >> 8 == 1280 && platform.phase == 0));
        frames(5);
        assertEquals(1280, platform.posX >> 8);
        assertTrue(until(0, 100, () -> platform.posX >> 8 == 1216));
        put(platform.posX >> 8, 380);
        // Dropped from y 380 at the platform's x, the player must land on it; for the next 40
        // frames, its x offset and its y follow the platform.
        assertTrue(until(0, 20, () -> player().rider == platform));
        int offset = player().posX - platform.posX;
        frames(40);
        assertEquals(offset, player().posX - platform.posX);
        assertEquals(platform.posY, player().posY);
        // Walked off it while it moves, the player jumps onto the lift as it comes down; the lift
        // carries it down and up at one x, without the platform's push.
        EnemyAgent lift = agent(18);
        assertTrue(until(0, 300, () -> platform.phase == 1 && platform.velocityX > 0 && lift.posY >> 8 < 360));
        assertTrue(until(RIGHT, 50, () -> player().posX >> 8 >= 1300 && player().phase == 0));
        assertNull(player().rider);
        assertTrue(until(UP, 300, () -> player().rider == lift));
        assertEquals(1, lift.phase);
        int x = player().posX;
        // Each wait also ends if the player's x changes or it leaves the lift, so the checks after
        // the loop catch either case.
        for (int y : new int[] { 328, 424, 328 })
            assertTrue(until(0, 250, () -> player().posX != x || player().rider != lift || lift.posY >> 8 == y));
        assertEquals(x, player().posX);
        assertSame(lift, player().rider);
        assertEquals(lift.posY, player().posY);
    }

    @Test
    public void aRopeHoldsSwingsAndLetsGo()
    {
        at(896);
        until(UP, 1, () -> false);
        assertTrue(until(0, 20, () -> player().phase == 24));
        EnemyAgent rope = agent(13);
        // Six 16 px segments in the rope's 96 px area; kind 22 holds at the full length.
        assertEquals(6, rope.params[1]);
        assertEquals(96, player().linkStep);
        // The hold point is the rope's top plus its 96 px and 28 px more: (96 + 28) << 8 = 31744
        // in 8.8 units.
        assertEquals(rope.posY + (96 << 8) + (28 << 8), player().posY);
        until(LEFT, 10, () -> false);
        assertEquals(84, player().linkAngle);
        assertTrue(player().posX < rope.posX);
        Image image = Image.createImage(240, 320);
        rope.render(image.getGraphics());
        // Rendering the rope leaves params[2] at 6, the same as its segment count.
        assertEquals(6, rope.params[2]);
        until(UP, 1, () -> false);
        assertFalse(player().linked);
        // Not caught again for 15 frames, though still near it.
        assertFalse(until(0, 14, () -> player().linked));
        rope.render(image.getGraphics());
        // After the 14 free frames and another render, the angle reads 83, one below the 84 it
        // held at release.
        assertEquals(83, player().linkAngle);
    }

    @Test
    public void theSecondRopeHoldsWhereThePlayerMeetsIt()
    {
        at(992);
        until(UP, 1, () -> false);
        assertTrue(until(0, 20, () -> player().phase == 24));
        assertEquals(14, player().linkedId);
        // linkStep is a whole number of 16 px segments and below 96, so this rope holds the player
        // short of its end.
        assertEquals(0, player().linkStep % 16);
        assertTrue(player().linkStep < 96);
    }

    @Test
    public void grabPointsHoldAndLetGo()
    {
        // Action 4 takes only a player that another grab point holds.
        at(1130);
        until(UP, 1, () -> false);
        assertFalse(until(0, 20, () -> player().grabbed));
        at(1080);
        until(UP, 1, () -> false);
        assertTrue(until(0, 20, () -> player().phase == 20));
        frames(2);
        assertEquals(16, player().grabId);
        // Held at grab point 16, the player's x is 1077 px, 3 px left of where it jumped from.
        assertEquals(1077 << 8, player().posX);
        until(UP, 1, () -> false);
        assertEquals(5, player().phase);
        // UP jumps off (phase 5), and for 14 frames the grab does not take the player back.
        assertFalse(until(0, 14, () -> player().phase == 20));
    }

    @Test
    public void theAttackHitsTheFighterInFront()
    {
        at(2400);
        EnemyAgent fighter = agent(27);
        frames(2);
        // The fighter stands 16 px ahead, and resetAction starts its action afresh before the one
        // FIRE frame.
        player().posX = fighter.posX - (16 << 8);
        player().setFlag(0x80000001);
        fighter.resetAction();
        until(FIRE, 1, () -> false);
        assertEquals(Tables.playerActions[0][1], player().action);
        assertTrue(player().busy);
        // The hit leaves counters[0] at 2 and puts the fighter in phase 5 within that same frame.
        assertEquals(2, fighter.counters[0]);
        assertEquals(5, fighter.phase);
    }

    @Test
    public void doorsTakeThePlayerThroughAndReleaseAgents()
    {
        at(1632);
        assertEquals(5, agent(20).action);
        at(1472);
        until(UP, 1, () -> false);
        // UP at the door at 1472 gives phase 45 and freezes the world until the player stands at
        // door 20's x in phase 0.
        assertEquals(45, player().phase);
        assertTrue(Constants.isFrozen());
        assertTrue(until(0, 20, () -> player().phase == 0));
        assertFalse(Constants.isFrozen());
        assertEquals(agent(20).posX, player().posX);
        // The other form releases its hidden agents one at a time.
        at(2700);
        assertFalse(agent(31).testFlag(0x80000008));
        assertTrue(until(0, 40, () -> agent(31).testFlag(0x80000008)));
        assertFalse(agent(32).testFlag(0x80000008));
        assertTrue(until(0, 40, () -> agent(32).testFlag(0x80000008)));
        // With its first slot empty, it releases the agents of the later slots each once.
        int[] door = Tables.levels[0][30];
        try
        {
            door[13] = -1;
            door[14] = 31;
            door[15] = 32;
            load(0);
            at(2700);
            assertTrue(until(0, 40, () -> agent(31).testFlag(0x80000008)));
            assertTrue(until(0, 40, () -> agent(32).testFlag(0x80000008)));
        }
        finally
        {
            door[13] = 31;
            door[14] = 32;
            door[15] = -1;
        }
    }

    @Test
    public void leversMoveTheirLinkedAgents()
    {
        at(720);
        until(FIRE, 1, () -> false);
        // FIRE at the lever gives phase 49, and two frames later agent 9 is in action 2.
        assertEquals(49, player().phase);
        frames(2);
        assertEquals(2, agent(9).action);
        assertTrue(until(0, 20, () -> player().phase == 0));
        // Kind 7 is not pulled; it holds its agent in action 0.
        agent(12).setAction(1);
        at(800);
        until(FIRE, 1, () -> false);
        // Agent 12 was set to action 1 beforehand, so its return to 0 shows the kind 7 lever
        // holding it.
        assertEquals(0, agent(11).action);
        assertEquals(0, agent(12).action);
    }

    @Test
    public void hazardsHurtAndThePlayerRecovers()
    {
        at(400);
        assertTrue(until(RIGHT, 30, () -> player().phase == 10));
        assertTrue(until(0, 20, () -> player().phase == 0));
        // The pit's hazard hurts a player that falls from the ground into it.
        at(470);
        assertTrue(until(RIGHT, 30, () -> player().phase == 10));
        assertTrue(until(0, 20, () -> player().phase == 0));
        // A player whose extra flags cover the hazard's mask is spared.
        player().setValue((short) 2, 1);
        at(400);
        assertFalse(until(RIGHT, 30, () -> player().phase == 10));
    }

    @Test
    public void pickupsHealUpToTheCapOnce()
    {
        player().counters[0] = 480;
        at(96);
        // 480 plus the pickup at 96 is held to the 500 cap, and that pickup then shows action 1.
        assertEquals(500, player().counters[0]);
        assertEquals(1, agent(0).action);
        player().counters[0] = 300;
        at(128);
        // The pickup at 128 adds 10, taking 300 to 310; the one at 160 lifts 310 to the 500 cap.
        assertEquals(310, player().counters[0]);
        at(160);
        assertEquals(500, player().counters[0]);
        player().counters[0] = 300;
        at(96);
        assertEquals(300, player().counters[0]);
        Actor.spawnObject(12, 12, false, 96, 432);
        frames(2);
        // A fresh kind 12 object spawned at 96 px on the ground changes gameState to 3 within two
        // frames.
        assertEquals(3, Constants.gameState);
    }

    @Test
    public void theAttackOpensAChestThatSpawnsAPickup()
    {
        at(316);
        until(FIRE, 1, () -> false);
        assertEquals(1, agent(5).phase);
        frames(10);
        assertTrue(agent(5).testFlag(0x80000020));
        // The spawned pickup takes the first slot after level 0's own rows and sits 20 px above
        // the chest.
        Actor spawned = Constants.agents[Tables.levels[0].length];
        assertEquals(12, spawned.kind);
        assertEquals(0, spawned.action);
        assertEquals(agent(5).posY - (20 << 8), spawned.posY);
    }

    @Test
    public void breakablesTakeTenAHitAndGo()
    {
        at(204);
        EnemyAgent box = agent(3);
        // Holding FIRE brings the box's counters[0] to 15, then to 0 or below with action 1; after
        // that, flag 0x80000080, action 2 and 0x80000020 follow.
        assertTrue(until(FIRE, 10, () -> box.counters[0] == 15));
        assertTrue(until(FIRE, 60, () -> box.action == 1));
        assertTrue(box.counters[0] <= 0);
        assertTrue(until(0, 30, () -> box.testFlag(0x80000080)));
        assertEquals(2, box.action);
        assertTrue(box.testFlag(0x80000020));
    }
}
