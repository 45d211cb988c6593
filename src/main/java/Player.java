/**
 * The player: kind 0, moved by the keys each frame in update().
 */
public final class Player extends Actor
{
    /**
     * -6 px a frame; with GRAVITY's 0.375 px a frame added each step, a jump rises for 16 frames.
     */
    private static final int JUMP = -0x600;
    /**
     * Caps a fall at 8 px a frame, half a cell.
     */
    private static final int MAX_FALL = 0x800;

    /** Starting health. */
    public static short maxHealth = 500;
    public static boolean lockFlag;

    /** The platform (handler 40) it stands on, or null. */
    public Actor rider;
    public int carryX;
    public boolean linked, grabbed;
    public int linkedId = -1, linkStep, linkAngle = 64;
    public int grabAction, grabId, grabPx, grabPy;
    public int extraFlags, targetX, targetY;
    public Actor frontAgent, backAgent;

    // Written by the level objects and read by nothing else.
    public boolean linkFlagA, linkFlagB, flagA, flagB;
    public int linkLength, linkX, linkY, grabX, grabY, grabPz, actionFlags, entryX;

    private final Actor[] targets = new Actor[3];

    /**
     * Setting 0x80000001 makes that flag test false, so the player starts facing right.
     */
    public Player()
    {
        spriteIndex = 0;
        setFlag(0x80000001);
        setAction(Tables.playerActions[0][0]);
        counters[0] = maxHealth;
    }

    public void update()
    {
        timer++;
        if (linked && phase != 24)
            enter(24);
        if (grabbed && phase != 20)
        {
            // Right after leaving a grab, while the timer of the next phase is under 15, a new
            // grab is dropped rather than entered, so the player is not caught again at once.
            if (lastPhase == 20 && timer < 15)
                grabbed = false;
            else
                enter(20);
        }
        // The attack ends once its action has played through, back to the phase's own action.
        if (busy && testFlag(0x44000000))
        {
            busy = false;
            setAction(Tables.playerActions[phase][0]);
        }
        // Left wins when both are held; 2 px a frame.
        int dx = Keys.isDown(4) ? -2 : Keys.isDown(8) ? 2 : 0;
        switch (phase)
        {
        case 0:
            if (rider != null)
                posX += carryX;
            if (!busy)
                move(dx);
            if (Keys.isDown(1))
            {
                velocityY = JUMP;
                rider = null;
                enter(5);
            }
            else if (rider != null ? !onRider() : !hits(posX >> 8, (posY >> 8) + 1))
            {
                rider = null;
                enter(6);
            }
            break;

        case 5:
        case 6:
            move(dx);
            fall();
            break;

        case 24:
            if (Keys.isDown(4) && linkAngle < 96)
                linkAngle += 2;
            if (Keys.isDown(8) && linkAngle > 32)
                linkAngle -= 2;
            posX = linkX + Util.cos(linkStep << 8, linkAngle);
            // Subtracting box 1's top offset puts the box's top, not the feet, at the computed
            // point.
            posY = linkY + Util.sin(linkStep << 8, linkAngle) - (offsets[1] << 8);
            if (Keys.isDown(1))
            {
                linked = false;
                enter(5);
            }
            break;

        case 20:
            posX = grabPx;
            posY = grabPy - (offsets[1] << 8);
            if (Keys.isDown(1))
            {
                grabbed = false;
                enter(5);
            }
            break;

        case 10:
        case 49:
            if (testFlag(0x44000000))
                enter(0);
            break;

        // After the door action plays through, the player moves to targetX, targetY and the stage
        // unfreezes.
        case 45:
            if (testFlag(0x44000000))
            {
                posX = targetX;
                posY = targetY;
                Constants.setStage(0);
                enter(0);
            }
            break;
        }
        if (Keys.isDown(0x4000) && !busy && (phase == 0 || phase == 5 || phase == 6))
            attack();
        // Cleared each frame, so attack only sees an agent recorded after the previous update.
        frontAgent = null;
        backAgent = null;
    }

    private void enter(int p)
    {
        setPhase(p);
        setAction(Tables.playerActions[p][0]);
        busy = false;
        // Jump and fall keep velocityY, so the JUMP set before enter(5) survives; standing and
        // phases 20 and up stop it.
        if (p == 0 || p >= 20)
            velocityY = 0;
    }

    // The attack's box 2 takes 1 health from the agent on the facing side that it reaches.
    private void attack()
    {
        setAction(Tables.playerActions[0][1]);
        busy = true;
        // Facing left picks frontAgent, facing right backAgent.
        Actor a = testFlag(0x80000001) ? frontAgent : backAgent;
        if (a == null)
            return;
        getPosition(2, Actor.posBuf);
        a.getPosition(1, Actor.targetBuf);
        if (Util.near(Actor.posBuf, Actor.targetBuf))
        {
            a.counters[0]--;
            // Clearing the bits activate set marks a hit pending.
            a.clearFlag(0x40100000);
        }
    }

    private void move(int dx)
    {
        if (dx == 0)
            return;
        if (dx < 0)
            clearFlag(0x80000001);
        else
            setFlag(0x80000001);
        // All or nothing: a 2 px step blocked 1 px short stops there, though the facing still
        // turns.
        if (!hits((posX >> 8) + dx, posY >> 8))
            posX += dx << 8;
    }

    // Box 1 placed with its origin at (x, y) px meets a solid cell.
    private boolean hits(int x, int y)
    {
        // Spans the cells under box 1, right and bottom edges exclusive: x 100 with box -6..6
        // scans columns 5 and 6.
        for (int c = x + offsets[0] >> 4; c <= x + offsets[2] - 1 >> 4; c++)
            for (int r = y + offsets[1] >> 4; r <= y + offsets[3] - 1 >> 4; r++)
                if (solid(c << 4, r << 4))
                    return true;
        return false;
    }

    private void fall()
    {
        velocityY = Math.min(velocityY + GRAVITY, MAX_FALL);
        int y = posY + velocityY;
        if (velocityY > 0)
        {
            Actor[] agents = Constants.agents;
            for (int i = 0; i < agents.length; i++)
            {
                Actor a = agents[i];
                // Only platforms in play count, that is with bit 0x20 of the entry word set.
                if (a == null || Constants.handlerIds[a.kind] != 40 || a.testFlag(0x80000020))
                    continue;
                a.getPosition(1, Actor.targetBuf);
                int x = posX >> 8, top = Actor.targetBuf[1];
                // Lands when x is on the span and the feet cross its top this step: top 400, feet
                // from 398 to 404 px land at 400.
                if (x >= Actor.targetBuf[0] && x < Actor.targetBuf[2] && posY >> 8 <= top && y >> 8 >= top)
                {
                    posY = top << 8;
                    rider = a;
                    carryX = 0;
                    enter(0);
                    return;
                }
            }
        }
        if (!hits(posX >> 8, y >> 8))
            posY = y;
        else if (velocityY > 0)
        {
            // Rounds down to the cell's top: 437 px becomes 432.
            posY = y >> 12 << 12;
            enter(0);
        }
        else
        {
            // A ceiling stops the rise without moving the player.
            velocityY = 0;
        }
    }

    private boolean onRider()
    {
        rider.getPosition(1, Actor.targetBuf);
        return posX >> 8 >= Actor.targetBuf[0] && posX >> 8 < Actor.targetBuf[2];
    }

    public void assignTarget(int k, Actor a)
    {
        targets[k] = a;
    }

    /**
     * Its position lies in box placed at (x, y), 8.8, grown by margin px.
     */
    public boolean isInside(int x, int y, int[] box, int margin)
    {
        int px = (posX - x) >> 8, py = (posY - y) >> 8;
        return px >= box[0] - margin && px < box[2] + margin && py >= box[1] - margin && py < box[3] + margin;
    }

    /**
     * The hazard of mask m reaches it.
     */
    public boolean hasEffect(int m)
    {
        // True while none of m's bits are set in extraFlags, which setValue key 2 writes.
        return (extraFlags & m) == 0;
    }

    public void finish()
    {
        velocityX = 0;
        velocityY = 0;
        busy = false;
        linked = false;
        grabbed = false;
        rider = null;
    }

    /**
     * The free rope swings a step back toward hanging straight down.
     */
    public void syncLink()
    {
        // Steps 1 at a time, so from 80 it takes 16 calls.
        linkAngle += linkAngle < 64 ? 1 : linkAngle > 64 ? -1 : 0;
    }

    public void setValue(short key, int v)
    {
        // Stored big-endian at key*4: key 1 with 0x01020304 writes bytes 4 to 7 as 1, 2, 3, 4;
        // keys 0 to 15 fit the 64 bytes.
        for (int i = 0; i < 4; i++)
            saveData[key * 4 + i] = (byte) (v >> 24 - 8 * i);
        if (key == 2)
            extraFlags = v;
    }
}
