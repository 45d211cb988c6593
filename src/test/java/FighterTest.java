import static org.junit.Assert.*;

import org.junit.Test;

public class FighterTest extends Game
{
    /** Brings fighter id into play with the player left of it, out of its sight. */
    private static EnemyAgent ready(int id)
    {
        EnemyAgent f = agent(id);
        put((f.posX >> 8) - 100, 432);
        frames(2);
        player().posX = f.posX - (170 << 8);
        frames(1);
        return f;
    }

    /** The player stands at dx px from f, and f faces right in the given phase. */
    private static void face(EnemyAgent f, int dx, int phase)
    {
        player().posX = f.posX + (dx << 8);
        player().posY = f.posY;
        f.setFlag(0x80000001);
        f.setPhase(phase);
    }

    @Test
    public void setUpTakesPhaseZeroOrRowTwosStance()
    {
        EnemyAgent row0 = ready(27), row2 = ready(26);
        assertEquals(3, row0.counters[0]);
        assertNotEquals(18, row0.phase);
        assertEquals(18, row2.phase);
    }

    @Test
    public void patrolStaysNearHomeAndTurns()
    {
        EnemyAgent f = ready(27);
        // Phase 0's roll starts a walk; walking right, it turns through phase 15 a step past 48 px
        // from home.
        f.setFlag(0x80000001);
        f.velocityX = 256;
        f.setPhase(1);
        f.setAction(EnemyAgent.actionTable[0][1]);
        assertTrue(until(0, 100, () -> f.phase == 15));
        assertEquals(f.savedX + (49 << 8), f.posX);
        assertTrue(f.testFlag(0x80000001));
        assertTrue(until(0, 20, () -> f.phase == 0));
        // The next walk goes back past home as far on the other side and turns again.
        f.setPhase(1);
        f.setAction(EnemyAgent.actionTable[0][1]);
        assertTrue(until(0, 200, () -> f.phase == 15));
        assertEquals(f.savedX - (49 << 8), f.posX);
        assertFalse(f.testFlag(0x80000001));
        // A wall ahead, or no ground under the next step, blocks it.
        f.posX = 632 << 8;
        f.setFlag(0x80000001);
        f.updatePath();
        assertTrue(f.blocked);
        f.posX = 474 << 8;
        f.updatePath();
        assertTrue(f.blocked);
        f.posX = 400 << 8;
        f.updatePath();
        assertFalse(f.blocked);
    }

    @Test
    public void canHitTargetNeedsFacingHeightAndAClearLine()
    {
        EnemyAgent f = ready(27);
        face(f, 30, 0);
        frames(1);
        assertEquals(2, f.phase);
        face(f, -30, 0);
        frames(1);
        assertNotEquals(2, f.phase);
        face(f, 30, 0);
        player().posY = f.posY - (100 << 8);
        frames(1);
        assertNotEquals(2, f.phase);
        // The step at x 640 stands between them.
        f.posX = 630 << 8;
        f.params[3] = 60;
        face(f, 48, 0);
        frames(1);
        assertNotEquals(2, f.phase);
    }

    @Test
    public void aChaseEndsInAnAttackAndTurnsFromPhaseTwo()
    {
        EnemyAgent f = ready(27);
        face(f, 20, 0);
        assertTrue(until(0, 40, () -> f.phase == 3 || f.phase == 8 || f.phase == 12 || f.phase == 16));
        // A player behind the chaser in phase 2 turns it through phase 15.
        face(f, -20, 2);
        frames(1);
        assertEquals(15, f.phase);
        assertTrue(f.testFlag(0x80000001));
        assertEquals(EnemyAgent.actionTable[0][15], f.action);
    }

    @Test
    public void rowCombosAndChains()
    {
        // Row 0: a miss plays nextAction + 2 at once.
        EnemyAgent f = ready(27);
        face(f, -150, 3);
        f.nextAction = 8;
        f.setAction(8);
        assertTrue(until(0, 10, () -> f.action != 8));
        assertEquals(10, f.action);
        assertEquals(4, f.phase);
        // A hit plays nextAction + 1, then + 2.
        face(f, 16, 3);
        f.setAction(8);
        assertTrue(until(0, 10, () -> f.action == 9));
        assertTrue(until(0, 10, () -> f.action == 10 && f.phase == 4));
        // Row 1: 8, then 9 that fires one shot a play-through, then 10 and phase 4.
        EnemyAgent g = ready(25);
        face(g, -150, 3);
        g.nextAction = 8;
        g.setAction(8);
        assertTrue(until(0, 10, () -> g.action == 10));
        int shots = 0;
        for (Actor a : Constants.agents)
            if (a != null && !(a instanceof EnemyAgent) && a.action == 22)
                shots++;
        assertEquals(1, shots);
        assertTrue(until(0, 10, () -> g.phase == 4));
        // Row 2: in skill range its stance strikes (phase 21, action 25) and returns to 18.
        EnemyAgent h = ready(26);
        face(h, 20, 18);
        frames(1);
        assertEquals(21, h.phase);
        assertEquals(25, h.action);
        face(h, -150, 21);
        assertTrue(until(0, 10, () -> h.phase == 18));
    }

    @Test
    public void hitsHurtAndKillAndAGuardKillsToo()
    {
        EnemyAgent f = ready(27);
        for (int hit = 0; hit < 3; hit++)
        {
            // Its action starts afresh, so phase 5 waits for it to play through.
            f.resetAction();
            f.counters[0]--;
            f.clearFlag(0x40100000);
            frames(1);
            assertEquals(hit < 2 ? 5 : 6, f.phase);
        }
        assertTrue(until(0, 10, () -> f.testFlag(0x80000020)));
        EnemyAgent guard = agent(21), victim = agent(23);
        put(1700, 432);
        frames(3);
        player().posX = 1400 << 8;
        victim.posX = guard.posX;
        frames(2);
        assertEquals(2, guard.phase);
        assertTrue(until(0, 20, () -> victim.phase == 6));
    }

    @Test
    public void sightLostAndRegained()
    {
        EnemyAgent f = ready(27);
        face(f, -170, 4);
        frames(1);
        assertEquals(7, f.phase);
        face(f, 60, 7);
        frames(1);
        assertEquals(9, f.phase);
        assertEquals(f.posX, f.savedX);
        // lookupAction reads the agent's row.
        EnemyAgent g = ready(25), h = ready(26);
        face(g, 60, 7);
        face(h, 60, 7);
        frames(1);
        assertEquals(EnemyAgent.actionTable[1][9], g.action);
        assertEquals(EnemyAgent.actionTable[2][9], h.action);
    }

    @Test
    public void delayedEntryWaitsThenEnters()
    {
        EnemyAgent f = agent(29);
        put(2560, 432);
        frames(2);
        assertFalse(f.testFlag(0x80000008));
        assertTrue(until(0, 45, () -> f.testFlag(0x80000008)));
        assertEquals(22, f.phase);
        assertEquals(4, f.action);
        assertTrue(until(0, 10, () -> f.phase == 23));
        assertTrue(until(0, 5, () -> f.phase == 2));
    }

    @Test
    public void theChargeRunsAtThePlayerAndStops()
    {
        EnemyAgent f = agent(28);
        put(2440, 432);
        frames(2);
        assertEquals(24, f.phase);
        int start = f.posX;
        assertTrue(until(0, 120, () -> f.testFlag(0x80000020)));
        assertTrue(f.posX < start);
        assertTrue(Math.abs(f.posX - player().posX) < 40 << 8);
    }

    @Test
    public void frozenWhileADoorIsPassed()
    {
        EnemyAgent f = ready(27);
        face(f, 20, 0);
        Constants.setStage(2);
        int x = f.posX;
        frames(20);
        assertEquals(0, f.phase);
        assertEquals(x, f.posX);
    }
}
