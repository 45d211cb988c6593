/*
 * Runs the per-frame behaviour of one non-player actor. updateAi checks the global game state and
 * a few flags, then passes control through Constants.handlerIds[kind] to one handler. Most
 * handlers share one shape: a setup branch guarded by testFlag(0x40080000) loads params through
 * readParam and calls setFlag with the same mask. Later calls read params and timer, react to
 * Constants.player, and change this agent's action or phase or write fields on the player.
 * runBehavior is a phase state machine for a fighter; it takes action ids from actionTable and
 * keeps combo state in nextAction, pendingAction, followUp and hasTarget between calls. Nearly
 * every check overwrites the shared static buffers Actor.posBuf and Actor.targetBuf, so a value in
 * them lasts only until the next position call.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Positions, velocities and savedX/savedY are fixed point with 8 fractional bits, which is why
 * pixel values are shifted by 8 throughout. params, counters, timer and phase come from Actor, and
 * each handler gives params its own layout.
 */
public final class EnemyAgent extends Actor
{
    /**
     * Set when runBehavior starts a chase toward phase 2. Phase 15 reads it to choose between
     * going back to phase 2 and going to phase 0.
     */
    private boolean chasing = false;
    /**
     * Set once phase 2 loses the player from range. Only then can the free, alerted walk in phase
     * 1 take its 20-under-100 roll into phase 15. Nothing in this class clears it again.
     */
    private boolean cooldownReady = false;
    /**
     * This marks that the row 0 follow-up (nextAction + 1) is playing.
     */
    private boolean followUp = false;
    /**
     * Latched by a collision with the player while the first row 0 combo action plays. It decides
     * whether nextAction + 1 plays before nextAction + 2.
     */
    private boolean hasTarget = false;
    /**
     * Set when phase 3 or 21 starts with nextAction. While it is true, phase 3 only waits for that
     * action to end and then goes to phase 4, skipping the row-specific steps.
     */
    private boolean pendingAction = false;
    /**
     * Cleared at runBehavior setup and advanced only by delayed-entry mode 0.
     */
    public int      tick = 0;
    /**
     * An action id passed straight to setAction, not an actionTable column. It is set by
     * handleSkillFallback and by phases 11, 17, 18, 19 and 20, and the row 1 chain steps it
     * forward by one.
     */
    public int      nextAction;
    /**
     * Indexed as [params[7]][column], where the column is usually the phase. Rows 0 and 1 hold 17
     * entries and row 2 holds 22.
     */
    public static final int actionTable[][] =
        {
        {
            4, 5, 4, 8, 10, 0, 17, 19, 7, 15,
            4, 16, 5, 4, 4, 6, 4
        }, {
            4, 5, 4, 9, 10, 0, 15, 21, 7, 13,
            20, 14, 5, 18, 19, 6, 17
        }, {
            4, 5, 4, 9, 4, 0, 16, 26, 8, 14,
            21, 15, 5, 19, 20, 4, 18, 6, 22, 23,
            24, 25
        }
    };

    /**
     * Runs Actor activation first. When hasFlag(2) holds it then calls resetAction and sets bit
     * 0x1000000 in stateFlags, in that order.
     */
    public final void activate()
    {
        super.activate();
        if (hasFlag(2))
        {
            resetAction();
            stateFlags |= 0x1000000;
        }
    }

    public final void updateAi()
    {
        // Nothing below runs unless Constants.gameState is 4. An agent for which isBusy() or
        // testFlag(0x80000020) holds is skipped as well.
        if (Constants.gameState != 4)
            return;
        if (Constants.gameState != 13 && Constants.gameState != 14 && isBusy())
            return;
        if (testFlag(0x80000020))
            return;
        // handlerIds maps kind to a handler, and unlisted ids do nothing.
        switch (Constants.handlerIds[kind])
        {
        default:
            break;

        case 2:
            handleGuard();
            break;

        case 23:
            handleWait();
            break;

        case 24:
            handleHazard();
            break;

        case 25:
            handleTrap();
            break;

        case 22:
            handleRope();
            break;

        case 4:
            handleGrab();
            break;

        case 40:
            followPatrolRoute();
            break;

        case 12:
            handleBuff();
            break;

        case 7:
        case 8:
            handleLinkedCall();
            break;

        // Handlers 1 and 22 both run handleRope.
        case 1:
            handleRope();
            break;

        case 26:
        case 37:
            handleCall();
            break;

        case 9:
        case 10:
            handleDefend();
            break;

        case 5:
        case 6:
            handleSummon();
            break;

        // Handler 38 and handlers 14 to 21 all run the same fighter state machine. The fighter's
        // actionTable row comes from its own params[7], not from the handler id.
        case 38:
            runBehavior();
            break;

        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
        case 20:
        case 21:
            runBehavior();
            break;

        case 11:
            handleLinkedTargets();
            break;

        case 13:
            handleExit();
            break;

        // Handler 32 has no per-agent logic: it calls Constants.setMode(7) on every call this
        // agent gets.
        case 32:
            Constants.setMode(7);
            break;
        }
    }

    /**
     * Moves the agent back and forth along one axis between two pixel bounds, pausing at each end.
     * Setup stores params[1] as speed, params[2] as span and params[3] as direction. Directions 0
     * and 1 run vertically from savedY, and 2 and 3 run horizontally from savedX. params[4] is the
     * high bound, params[5] the low bound and params[6] the current sign.
     */
    private void followPatrolRoute()
    {
        if (testFlag(0x40080000))
        {
            setFlag(0x40080000);
            params[0] = readParam(0x400f);
            params[1] = readParam(0x4010);
            params[2] = readParam(0x4011);
            params[3] = readParam(0x4012);
            if (params[3] == 0)
            {
                params[6] = -1;
                params[4] = savedY >> 8;
                // For example, params[3] = 0 with savedY at 100 px and params[2] = 40 gives
                // params[4] = 100 and params[5] = 60, so the first leg runs toward 60 px with a
                // negative sign.
                params[5] = (savedY >> 8) + params[2] * params[6];
            }
            else if (params[3] == 1)
            {
                // Directions 1 and 3 start at the low bound and head for the high one, so the span
                // lies on the positive side of the saved position.
                params[6] = 1;
                params[5] = savedY >> 8;
                params[4] = (savedY >> 8) + params[2] * params[6];
            }
            else if (params[3] == 2)
            {
                params[6] = -1;
                params[4] = savedX >> 8;
                params[5] = (savedX >> 8) + params[2] * params[6];
            }
            else if (params[3] == 3)
            {
                params[6] = 1;
                params[5] = savedX >> 8;
                params[4] = (savedX >> 8) + params[2] * params[6];
            }
            // Every route starts in the phase 0 pause, and the velocity for the first leg is set
            // only when that pause ends.
            setPhase(0);
            return;
        }
        // Phase 0 waits until timer exceeds ten times speed(); phase 1 never reads timer.
        timer += speed();
        switch (phase)
        {
        case 0:
            if (timer > 10 * speed())
            {
                setPhase(1);
                // The shift applies after the multiply, so params[1] = 3 with params[6] = -1 gives
                // -768, three pixels per step toward the low bound. Math.abs keeps the sign of
                // params[1] out, so only params[6] decides direction.
                if (params[3] == 1 || params[3] == 0)
                    velocityY = Math.abs(params[1]) * params[6] << 8;
                else
                    velocityX = Math.abs(params[1]) * params[6] << 8;
            }
            break;

        case 1:
            // advance runs only in phase 1, so the velocity left over from the last leg does not
            // move the agent during the pause. Reaching the bound it travels toward snaps the
            // position onto that bound, flips params[6] and returns to phase 0, whose exit sets
            // the reversed velocity.
            advance();
            if (params[6] == 1)
            {
                if (params[3] == 1 || params[3] == 0)
                {
                    if (posY >= params[4] << 8)
                    {
                        posY = params[4] << 8;
                        params[6] *= -1;
                        setPhase(0);
                    }
                    break;
                }
                if (posX >= params[4] << 8)
                {
                    posX = params[4] << 8;
                    params[6] *= -1;
                    setPhase(0);
                }
                break;
            }
            if (params[3] == 1 || params[3] == 0)
            {
                if (posY <= params[5] << 8)
                {
                    posY = params[5] << 8;
                    params[6] *= -1;
                    setPhase(0);
                }
                break;
            }
            if (posX <= params[5] << 8)
            {
                posX = params[5] << 8;
                params[6] *= -1;
                setPhase(0);
            }
            break;
        }
        // A rider is pinned offsets[1] px from posY. Horizontal routes pass their velocity as
        // carryX, and phase 0 zeroes it during the pause. Vertical routes leave carryX alone
        // outside the pause.
        if (Constants.player.rider != null && Constants.player.rider == this)
        {
            Constants.player.posY = posY + (offsets[1] << 8);
            if (params[3] == 2 || params[3] == 3)
                Constants.player.carryX = velocityX;
            if (phase == 0)
                Constants.player.carryX = 0;
        }
    }

    /**
     * Sets up a hanging chain of segments and attaches the player to it. Setup leaves params[3] as
     * the segment height, params[1] as the segment count and params[0] as the starting angle that
     * renderTrail reads. Later calls update the 0x80000100 flag from the player's state, and when
     * the player is close they copy the chain's geometry into the player's link fields.
     */
    private void handleRope()
    {
        if (testFlag(0x40080000))
        {
            getPosition(1, Actor.posBuf);
            // params[3] is the height of box 1, and params[1] is how many whole heights fit the
            // copyArea box; for example 100 / 16 = 6. A zero-height box 1 makes this division
            // throw ArithmeticException.
            params[3] = Actor.posBuf[3] - Actor.posBuf[1];
            Actor.copyArea(id, Actor.posBuf);
            int areaHeight = Actor.posBuf[3] - Actor.posBuf[1];
            params[1] = areaHeight / params[3];
            // params[0] is the angle renderTrail passes to Util.cos and Util.sin. renderTrail sets
            // it back to 64 while the player is busy or in phase 24.
            params[0] = 64;
            setFlag(0x40080000);
        }
        Player player = Constants.player;
        // Every call sets the 0x80000100 flag again: cleared while the player is in phase 24 or
        // not busy, set otherwise.
        if (player.phase == 24 || !player.busy)
            clearFlag(0x80000100);
        else
            setFlag(0x80000100);
        // Only a player in phase 5 or 6 that is not already linked attaches.
        if (!player.linked && isNear(player) && (player.phase == 5 || player.phase == 6))
        {
            // This blocks attaching while player.lastPhase is 24 and player.timer is still under
            // 15.
            if (player.phase == 24 || player.lastPhase == 24 && player.timer < 15)
                return;
            player.linked = true;
            player.linkedId = id;
            player.linkFlagA = readParam(0x400f) == 1;
            player.linkFlagB = readParam(0x4010) == 1;
            // The full length is segment count times height; for example, 6 segments of 16 px give
            // 96.
            player.linkLength = params[1] * params[3];
            player.linkX = posX;
            player.linkY = posY;
            // A param of 0 starts the player at the full length. Any other value starts it at the
            // whole-segment depth that matches where the player's box already is.
            if (readParam(0x400f) == 0)
            {
                player.linkStep = player.linkLength;
            }
            else
            {
                player.getPosition(1, Actor.posBuf);
                // This is the pixel distance from posY to the player's box top, rounded toward
                // zero to whole segments. For example, depth = 70 with params[3] = 16 gives
                // params[2] = 4 and a linkStep of 64.
                int depth = Actor.posBuf[1] - (posY >> 8);
                params[2] = depth / params[3];
                player.linkStep = params[2] * params[3];
            }
        }
    }

    /**
     * Lets the player take hold of this agent's area box. Each call compares the copyArea box with
     * the player's box 1. On a match it stores this agent's action, id, position and box corners
     * in the player's grab fields. Actions 3 and 4 follow their own rules.
     */
    private void handleGrab()
    {
        if (testFlag(0x40080000))
        {
            if (action == 3)
            {
                Actor.copyArea(id, Actor.posBuf);
                // For action 3, setup moves the agent to one pixel above its area box top; by
                // operator precedence this is (posBuf[1] - 1) << 8.
                posY = Actor.posBuf[1] - 1 << 8;
            }
            setFlag(0x40080000);
        }
        Player player = Constants.player;
        Actor.copyArea(id, Actor.posBuf);
        // Action 3 also lifts the compared box top by 2 px before the near test.
        if (action == 3)
            Actor.posBuf[1] -= 2;
        player.getPosition(1, Actor.targetBuf);
        // Action 4 grabs only a player in phase 20, even one already grabbed. Every other action
        // grabs only a player that is not yet grabbed.
        if ((!player.grabbed && action != 4 || action == 4 && player.phase == 20) && Util.near(Actor.posBuf, Actor.targetBuf))
        {
            // For action 3, a player in phase 5 or 6 whose box top lies more than 50 px from the
            // area top is not grabbed.
            if (action == 3 && (player.phase == 5 || player.phase == 6) && Math.abs(Actor.posBuf[1] - Actor.targetBuf[1]) > 50)
                return;
            player.grabbed = true;
            player.grabAction = action;
            player.grabId = getId();
            player.grabX = posX;
            player.grabY = posY;
            // Box corners are stored shifted into the same fixed point as positions.
            player.grabPx = Actor.posBuf[0] << 8;
            player.grabPy = Actor.posBuf[1] << 8;
            player.grabPz = Actor.posBuf[2] << 8;
        }
    }

    /**
     * Builds control flags for the player while it stands in this agent's located area. Nothing
     * happens until the player first comes near, which sets armed. Setup reads params[0] to
     * params[3] for the flag layout, params[5] for a wait mode and params[6] to params[9] as up to
     * four linked agent ids. With params[5] non-zero, the agent ends itself once every linked
     * agent is gone.
     */
    private void handleLinkedTargets()
    {
        Constants.locate(id, Actor.posBuf);
        Constants.player.getPosition(1, Actor.targetBuf);
        if (!armed && !Util.near(Actor.posBuf, Actor.targetBuf))
            return;
        // Once armed is true, the early return above stops applying until the out-of-range branch
        // below sets it back to false.
        if (!armed)
            armed = !armed;
        if (testFlag(0x40080000))
        {
            params[0] = readParam(0x400f);
            params[1] = readParam(0x4010);
            params[2] = readParam(0x4011);
            params[3] = readParam(0x4012);
            params[5] = readParam(0x4013);
            Player.lockFlag = params[5] == 1;
            params[6] = readParam(0x4014);
            params[7] = readParam(0x4015);
            params[8] = readParam(0x4016);
            params[9] = readParam(0x4017);

            // Ids below zero mean an empty slot and are skipped, both here and in the liveness
            // scan below.
            for (int i = 0; i < 4; i++)
                if (params[6 + i] >= 0)
                {
                    Actor agent = findAgent(params[6 + i]);
                    agent.setFlag(0x80000002);
                    agent.clearFlag(0x40000400);
                }

            setFlag(0x40080000);
        }
        else if (params[5] != 0)
        {
            // stays true only when none of the linked agents is still alive
            boolean allGone = true;
            // An id counts as gone if it is negative, its slotMap entry is negative, its slot is
            // empty, or its counters[0] is 0 or less. For example, ids {3, -1, -1, -1} with agent
            // 3 at counters[0] = 0 leave allGone true, and so do four negative ids.
            for (int j = 0; j < 4; j++)
            {
                Actor agent;
                if (params[6 + j] < 0 || Constants.slotMap[params[6 + j]] < 0 || (agent = Constants.agents[Constants.slotMap[params[6 + j]]]) == null ||
                    agent.counters[0] <= 0)
                    continue;
                allGone = false;
                break;
            }

            if (allGone)
            {
                // Ending stops this agent, clears the player's actionFlags and zeroes params[0]
                // and params[1].
                stopAction(false);
                Constants.player.actionFlags = 0;
                params[0] = 0;
                params[1] = 0;
                return;
            }
        }
        Constants.locate(id, Actor.posBuf);
        Constants.player.getPosition(1, Actor.targetBuf);
        if (!Util.near(Actor.posBuf, Actor.targetBuf))
        {
            // Leaving the area disarms and clears the player's flags only when params[5] is 0 and
            // at least one range mode is set. In the packed-nibble case the player's actionFlags
            // are left as they are.
            if (params[5] == 0 && (params[0] != 0 || params[1] != 0))
            {
                armed = false;
                Constants.player.actionFlags = 0;
            }
            return;
        }
        Constants.locate(id, Actor.posBuf);
        // Each near call ORs flags in without clearing them, using one of four layouts chosen by
        // which of params[0] and params[1] are set. With both 0, the low four bits of params[2] go
        // to bits 8 to 11 and those of params[3] to bits 0 to 3, so params[2] = 5 and params[3] =
        // 2 add 0x502.
        if (params[0] == 0 && params[1] == 0)
        {
            Constants.player.actionFlags |= (params[2] & 0xf) << 8;
            Constants.player.actionFlags |= params[3] & 0xf;
        }
        else if (params[0] != 0 && params[1] != 0)
        {
            // With both set, the agent's pixel x and y and its located box's left and right edges
            // go into the static Actor range fields.
            Actor.rangeX = posX >> 8;
            Actor.rangeMinX = Actor.posBuf[0];
            Actor.rangeMaxX = Actor.posBuf[2];
            Actor.rangeY = posY >> 8;
            Constants.player.actionFlags |= 0x2000000;
        }
        else if (params[0] != 0)
        {
            Constants.player.actionFlags |= 0x1000000;
            Actor.rangeX = posX >> 8;
        }
        else if (params[1] != 0)
        {
            Constants.player.actionFlags |= 0x8000000;
            Actor.rangeY = posY >> 8;
        }
        // The agent's action is ORed in at bit 24 on every near call, whichever layout was chosen.
        Constants.player.actionFlags |= action << 24;
    }

    /**
     * Moves an exit point through its actions. Action 10 waits for the player and then switches to
     * action 13. Action 13 ends the level once the 0x44000000 test holds. Action 9 moves the
     * player to this agent's pixel position inside a cutscene bracket. In other actions the
     * 0x80000008 flag follows whether the player is near.
     */
    private void handleExit()
    {
        boolean near = isNear(Constants.player);
        if (action == 10)
        {
            if (near)
            {
                setAction(13);
                setFlag(0x50000000);
                clearFlag(0x80000008);
            }
            return;
        }
        if (action == 13)
        {
            if (testFlag(0x44000000))
            {
                stopAction(false);
                Constants.levelDone = true;
            }
            return;
        }
        if (near && action == 9)
        {
            if (near)
            {
                // beginCutscene and endCutscene bracket the player writes and stopAction. Values 8
                // and 9 receive this agent's pixel x and y.
                Constants.beginCutscene();
                Constants.player.setValue((short) 8, posX >> 8);
                Constants.player.setValue((short) 9, posY >> 8);
                // The mask keeps bits 28 and 29 and the low byte of extraFlags.
                Constants.player.setValue((short) 2, Constants.player.extraFlags & 0x300000ff);
                stopAction(false);
                Constants.endCutscene();
            }
            return;
        }
        if (testFlag(0x44000000) && testFlag(0x80000008))
        {
            timer += speed();
            setFlag(0x44000000);
        }
        if (near)
            clearFlag(0x80000008);
        else
            setFlag(0x80000008);
    }

    /**
     * Registers this agent as the player's front or back agent when it is strictly closer than the
     * one already held on that side.
     */
    private void claimNearestTarget()
    {
        Player player = Constants.player;
        // Shifting offsets[2] + offsets[0] left by 7 adds half their sum in fixed point, so both
        // sides compare box centres. front is true when this agent's centre lies left of the
        // player's.
        boolean front = posX + (offsets[2] + offsets[0] << 7) < player.posX + (player.offsets[2] + player.offsets[0] << 7);
        Actor held = front ? player.frontAgent : player.backAgent;
        if (held != null)
        {
            int heldDistance = Util.distance(player.posX - held.posX, player.posY - held.posY);
            int distance = Util.distance(player.posX - posX, player.posY - posY);
            // A tie keeps the held agent; held at distance 40 and this one at 40 changes nothing.
            if (heldDistance <= distance)
                return;
        }
        if (front)
            player.frontAgent = this;
        else
            player.backAgent = this;
    }

    /**
     * Runs a watcher that reports itself to the player through assignTarget and drives two linked
     * agents. Setup stores their ids in params[0] and params[1] and starts phase 0. Phase 0 serves
     * while seesPlayer holds and phase 2 while it does not. Phase 3 only waits for its action to
     * end.
     */
    private void handleGuard()
    {
        if (testFlag(0x40080000))
        {
            setFlag(0x40080000);
            params[0] = readParam(0x400f);
            params[1] = readParam(0x4010);
            resetCounters();
            setPhase(0);
            return;
        }
        if (hasFlag(2))
            syncState();
        switch (phase)
        {
        case 0:
            int targetKind;
            getBounds(1, Actor.targetBuf);
            // Losing sight moves the agent to phase 2 and action 2. Target kind 1 is reported only
            // while the player is seen and isInside accepts it with the 16 argument.
            if (!seesPlayer)
            {
                setPhase(2);
                setAction(2);
                targetKind = 2;
            }
            else if (Constants.player.isInside(posX, posY, Actor.targetBuf, 16))
            {
                targetKind = 1;
            }
            else
            {
                targetKind = 2;
            }
            Constants.player.assignTarget(targetKind, this);
            // A positive params[0] names a linked agent. It moves from action 0 to 1 while its box
            // 1 is near this agent's box 1, and back to action 0 when it is not.
            if (params[0] > 0)
            {
                Actor agent = getAgent(params[0], true);
                getPosition(1, Actor.posBuf);
                agent.getPosition(1, Actor.targetBuf);
                if (Util.near(Actor.posBuf, Actor.targetBuf))
                {
                    if (agent.action == 0)
                        agent.setAction(1);
                }
                else
                    agent.setAction(0);
            }
            break;

        case 2:
            // While the player is unseen, a near params[1] agent gets counters[0] zeroed and its
            // 0x40100000 flag cleared on every call.
            if (params[1] > 0)
            {
                Actor agent = getAgent(params[1], true);
                getPosition(1, Actor.posBuf);
                agent.getPosition(1, Actor.targetBuf);
                if (Util.near(Actor.posBuf, Actor.targetBuf))
                {
                    agent.counters[0] = 0;
                    agent.clearFlag(0x40100000);
                }
            }
            if (seesPlayer)
            {
                setPhase(0);
                setAction(0);
                return;
            }
            break;

        case 3:
            if (testFlag(0x44000000))
                stopAction(false);
            break;

        default:
            break;
        }
    }

    /**
     * Cycles between waiting in action 0 and acting in action 1, turning toward the player on
     * every call. params[0] is the wait in calls. A non-zero params[2] also requires
     * canSee(player) before acting.
     */
    private void handleWait()
    {
        if (testFlag(0x40080000))
        {
            setFlag(0x40080000);
            params[0] = readParam(0x400f);
            params[1] = readParam(0x4010);
            params[2] = readParam(0x4011);
            return;
        }
        Player player = Constants.player;
        getPosition(2, Actor.posBuf);
        player.getPosition(1, Actor.targetBuf);
        turnToward(player);
        // timer rises by one per call and is cleared on each switch, so with params[0] = 30 action
        // 1 starts on the first call that finds timer at 31.
        if (action == 0 && timer > params[0])
            if (params[2] == 0)
            {
                setAction(1);
                timer = 0;
            }
            else if (canSee(player))
            {
                setAction(1);
                timer = 0;
            }
        // With params[0] of 0 or less the agent acts once and stops. Otherwise it goes back to
        // waiting with timer cleared.
        if (action == 1 && testFlag(0x44000000))
            if (params[0] > 0)
            {
                setAction(0);
                timer = 0;
            }
            else
            {
                stopAction(false);
            }
        timer++;
    }

    /**
     * Switches between actions 0 and 1, or between 2 and 3, every params[0] calls while moving by
     * its velocity. It sends a near player into phase 10 when player.hasEffect(params[1]) holds.
     */
    private void handleHazard()
    {
        if (testFlag(0x40080000))
        {
            setFlag(0x40080000);
            params[0] = readParam(0x400f);
            params[1] = readParam(0x4010);
            return;
        }
        // Each switch clears timer, so the check after it cannot fire in the same call. For
        // example, params[0] = 20 switches action once every 21 calls.
        if (action == 0 && timer > params[0])
        {
            setAction(1);
            timer = 0;
        }
        if (action == 1 && timer > params[0])
        {
            setAction(0);
            timer = 0;
        }
        if (action == 2 && timer > params[0])
        {
            setAction(3);
            timer = 0;
        }
        if (action == 3 && timer > params[0])
        {
            setAction(2);
            timer = 0;
        }
        Player player = Constants.player;
        getPosition(2, Actor.posBuf);
        player.getPosition(1, Actor.targetBuf);
        // timer % 10 == 0 already covers 0, so the test runs when timer is 0, 10, 20 and so on,
        // counted from the last switch. The player's action must not be playerActions[26][3]. Only
        // a player whose lastPhase is 0 or 19 is moved, each taking its own entry from the player
        // action table.
        if (Util.near(Actor.posBuf, Actor.targetBuf) && (timer % 10 == 0 || timer == 0) && player.action != Tables.playerActions[26][3] &&
                player.hasEffect(params[1]))
            if (player.lastPhase == 0)
            {
                player.setPhase(10);
                player.setAction(Tables.playerActions[10][0]);
            }
            else if (player.lastPhase == 19)
            {
                player.setPhase(10);
                player.setAction(Tables.playerActions[19][2]);
            }
        posX += velocityX;
        posY += velocityY;
        timer++;
    }

    /**
     * Works like the damage half of handleHazard, with no action switching and no movement. After
     * setup, a near player with hasEffect(params[1]) is hit when timer is 0, 10, 20 and so on.
     */
    private void handleTrap()
    {
        if (Constants.isPaused())
            return;
        if (testFlag(0x40080000))
        {
            setFlag(0x40080000);
            params[0] = readParam(0x400f);
            params[1] = readParam(0x4010);
            return;
        }
        Player player = Constants.player;
        getPosition(2, Actor.posBuf);
        player.getPosition(1, Actor.targetBuf);
        // Unlike handleHazard, this moves the player to phase 10 whatever its last phase was, and
        // it skips the call while paused.
        if (Util.near(Actor.posBuf, Actor.targetBuf) && (timer % 10 == 0 || timer == 0) && player.action != Tables.playerActions[26][3] &&
                player.hasEffect(params[1]))
        {
            player.setPhase(10);
            player.setAction(Tables.playerActions[10][0]);
        }
        timer++;
    }

    /**
     * Drives the agent named by params[0] through actions 0, 1 and 2 in step with this agent's own
     * action.
     */
    private void handleLinkedCall()
    {
        if (testFlag(0x40080000))
        {
            setFlag(0x40080000);
            params[0] = readParam(0x400f);
            return;
        }
        Player player = Constants.player;
        if (action == 0)
        {
            // Only kind 8 starts the sequence, on key mask 0x4000 with the player near. Kind 7
            // stays at action 0 here and keeps the linked agent at action 0 on every call.
            if (kind == 8 && isNear(player) && Keys.isDown(0x4000))
            {
                player.setPhase(49);
                player.setAction(Tables.playerActions[49][0]);
                getAgent(params[0], true).setAction(0);
                setAction(1);
            }
            else
            {
                getAgent(params[0], true).setAction(0);
            }
        }
        // Actions 1 and 2 copy this agent's step onto the linked agent; action 2 repeats that on
        // every call.
        if (action == 1)
        {
            getAgent(params[0], true).setAction(1);
            setAction(2);
        }
        if (action == 2)
        {
            getAgent(params[0], true).setAction(2);
        }
    }

    /**
     * Runs the fighter AI. Setup reads the tuning params, an optional delayed entry holds the
     * agent back, and then each call chooses moves by phase. params[2] limits how far it roams
     * from savedX. params[3], params[4], params[14], params[15] and params[16] are canHitTarget
     * ranges. params[6] decides whether turning plays an animation, and params[17] and params[18]
     * are percentages for tryRandomSkill and rollChance.
     */
    private void runBehavior()
    {
        if (Constants.isFrozen())
            return;
        if (testFlag(0x40080000))
        {
            setFlag(0x40080000);
            // tick is cleared here and is advanced only by delayed-entry mode 0 below.
            tick = 0;
            counters[0] = readParam(0x4011);
            params[0] = readParam(0x400f);
            params[2] = readParam(0x4012);
            params[3] = readParam(0x4013);
            params[4] = readParam(0x4015);
            params[1] = readParam(0x4010);
            params[6] = readParam(0x4019);
            params[5] = readParam(0x4018);
            params[14] = readParam(0x4016);
            params[7] = readParam(0x401a);
            params[16] = readParam(0x4017);
            params[15] = readParam(0x4014);
            params[17] = readParam(0x4021);
            params[18] = readParam(0x4022);
            // The delayed-entry settings params[8] to params[13] are read only when this flag test
            // is false, the same test that gates the delay block after setup.
            if (!testFlag(0x80000008))
            {
                params[8] = readParam(0x401c);
                params[9] = readParam(0x401d);
                params[10] = readParam(0x401e);
                params[11] = readParam(0x401f);
                params[12] = readParam(0x4020);
                params[13] = readParam(0x401b);
            }
            // An agent already in action 22 enters the phase 24 rush instead of the normal start.
            if (action == 22)
            {
                setPhase(24);
                setAction(22);
            }
            else if (testFlag(0x80000008))
            {
                if (params[7] == 2)
                {
                    setPhase(18);
                    setAction(lookupAction(18));
                }
                else
                {
                    setPhase(0);
                }
                setAction(lookupAction(0));
                resetCounters();
            }
        }

        if (!testFlag(0x80000008))
        {
            // Mode 0 counts tick up to params[9], then enters phase 22 with action params[11], and
            // params[13] chooses between clearing 0x42000000 and resetting counters. For example,
            // params[9] = 30 enters on the 31st call, when tick has reached 30.
            switch (params[8])
            {
            case 0:
                if (tick >= params[9])
                {
                    clearFlag(0x80000008);
                    setPhase(22);
                    setAction(params[11]);
                    switch (params[13])
                    {
                    default:
                        break;

                    case 0:
                        clearFlag(0x42000000);
                        break;

                    case 1:
                        resetCounters();
                        break;
                    }
                }
                tick++;
                break;

            case 1:
                // Mode 1 compares tick with params[10] instead. Every call that takes this block
                // returns before the main AI.
                if (tick >= params[10])
                    clearFlag(0x80000008);
                break;
            }
            return;
        }
        if (!testFlag(0x80000008))
            return;
        // fallToGround, claimNearestTarget, updatePath and syncState all run before the phase is
        // handled on each active call.
        if (testFlag(0x40000400))
            fallToGround();
        claimNearestTarget();
        updatePath();
        syncState();
        // Actor.autoAttack forces phase 6 from any other phase and plays column 6 + 1. Otherwise
        // the 0x40100000 test leads to phase 6 when counters[0] has run out, choosing column 6 or
        // 6 + 1 by seesPlayer, and to phase 5 when it has not.
        if (Actor.autoAttack && phase != 6)
        {
            setPhase(6);
            chasing = false;
            setAction(lookupAction(6) + 1);
        }
        else if (testFlag(0x40100000))
        {
            setFlag(0x40100000);
            if (counters[0] <= 0)
            {
                setPhase(6);
                clearFlag(0x40200000);
                chasing = false;
                if (seesPlayer)
                    setAction(lookupAction(6));
                else
                    setAction(lookupAction(6) + 1);
            }
            else
            {
                setPhase(5);
            }
        }
        Player player = Constants.player;
        switch (phase)
        {
        default:
            break;

        // Phase 0 chases once the player is within params[3] range; otherwise it starts walking on
        // a 60-under-100 roll.
        case 0:
            if (canHitTarget(params[3]))
            {
                chasing = true;
                setPhase(2);
                setAction(lookupAction(2));
                break;
            }
            if (Util.random(0, 100) < 60)
            {
                setPhase(1);
                setAction(lookupAction(1));
            }
            break;

        case 1:
            // Inside the params[2] leash the agent may start a chase. It walks on when blocked or
            // not alerted, and when free and alerted it turns only on a 20-under-100 roll after
            // cooldownReady is set. Outside the leash it walks and moves to phase 15.
            if (isBehindLimit(params[2]))
            {
                if (canHitTarget(params[3]))
                {
                    chasing = true;
                    setPhase(2);
                    setAction(lookupAction(2));
                }
                if (!blocked && alerted)
                {
                    if (cooldownReady && Util.random(0, 100) < 20)
                    {
                        walk();
                        setPhase(15);
                        setAction(lookupAction(15));
                    }
                }
                else
                {
                    walk();
                }
            }
            else
            {
                walk();
                setPhase(15);
                setAction(lookupAction(15));
            }
            break;

        case 2:
            // Phase 2 first makes sure the agent faces the player, passing through phase 15.
            // Losing params[3] range returns it to phase 0 and sets cooldownReady. Otherwise
            // chooseNextAction decides the attack.
            if (!isFacing(player))
            {
                faceTarget(player);
                setPhase(15);
                if (params[6] == 1)
                    setAction(lookupAction(15));
                break;
            }
            if (!canHitTarget(params[3]))
            {
                chasing = false;
                cooldownReady = true;
                setPhase(0);
                setAction(lookupAction(0));
                break;
            }
            chooseNextAction();
            break;

        case 3:
            turnToward(player);
            // pendingAction marks an attack started by phase 11 or 17. That attack finishes into
            // phase 4 without the row-specific steps below.
            if (pendingAction)
            {
                if (testFlag(0x44000000))
                {
                    pendingAction = false;
                    setPhase(4);
                    setAction(lookupAction(4));
                }
                break;
            }
            switch (params[7])
            {
            default:
                break;

            // In the row 0 combo, a hit during nextAction's action plays nextAction + 1 and then
            // nextAction + 2. A miss plays nextAction + 2 at once. Both paths then go to phase 4.
            case 0:
                if (collidesWith(player))
                    hasTarget = true;
                if (!followUp)
                {
                    if (testFlag(0x44000000))
                    {
                        followUp = true;
                        if (hasTarget)
                        {
                            hasTarget = false;
                            setAction(nextAction + 1);
                        }
                        else
                        {
                            followUp = false;
                            setPhase(4);
                            setAction(nextAction + 2);
                        }
                    }
                }
                else
                if (testFlag(0x44000000))
                {
                    followUp = false;
                    setPhase(4);
                    setAction(nextAction + 2);
                }
                break;

            case 1:
                // Row 1 chains action 8 to 9 and 9 to 10, firing a shot during 9 whenever canAct
                // allows. It ends in phase 4 after action 10 or 11.
                switch (nextAction)
                {
                case 9:
                    if (canAct())
                        fireShot();
                    if (testFlag(0x44000000))
                    {
                        nextAction++;
                        setAction(nextAction);
                    }
                    break;

                case 10:
                    if (testFlag(0x44000000))
                    {
                        setPhase(4);
                        setAction(lookupAction(4));
                    }
                    break;

                case 11:
                    if (testFlag(0x44000000))
                    {
                        followUp = false;
                        setPhase(4);
                        setAction(lookupAction(4));
                    }
                    break;

                case 8:
                    if (testFlag(0x44000000))
                    {
                        nextAction++;
                        setAction(nextAction);
                    }
                    break;
                }
                break;

            case 2:
                // A row 2 attack ends in phase 4 as soon as its current action finishes.
                if (testFlag(0x44000000))
                {
                    setPhase(4);
                    setAction(lookupAction(4));
                }
                break;
            }
            break;

        case 4:
            // Phase 4 follows every attack. Lost sight leads to phase 7. With params[15] set,
            // being out of that range leans toward a chase and being inside it leans toward phase
            // 8. With params[15] at 0 or less, phase 8 comes first on a 40 roll, then a direct
            // skill check.
            if (!seesPlayer)
            {
                clearFlag(0x42000000);
                setPhase(7);
                setAction(lookupAction(7));
                break;
            }
            if (params[15] > 0)
            {
                if (isOutOfRange(params[15]))
                {
                    if (Util.random(0, 100) < 60)
                    {
                        setPhase(2);
                        setAction(lookupAction(2));
                    }
                    else if (tryRandomSkill())
                    {
                    }
                }
                else if (Util.random(0, 100) < 80)
                {
                    setPhase(8);
                    setAction(lookupAction(8));
                }
                else if (tryRandomSkill())
                {
                }
            }
            else if (Util.random(0, 100) < 40)
            {
                setPhase(8);
                setAction(lookupAction(8));
            }
            else if (handleSkillFallback())
            {
                if (tryRandomSkill())
                    setAction(nextAction);
                else
                {
                    setPhase(2);
                    setAction(lookupAction(2));
                }
            }
            else
            {
                setPhase(2);
                setAction(lookupAction(2));
            }
            break;

        case 5:
            // Phase 5 reacts only once its action ends. Lost sight leads to phase 7 and action 2
            // leads to phase 9; otherwise rolls choose phase 8, a random skill or a chase.
            if (testFlag(0x44000000))
                if (!seesPlayer)
                {
                    clearFlag(0x42000000);
                    setPhase(7);
                    setAction(lookupAction(7));
                }
                else
                if (action == 2)
                {
                    setPhase(9);
                    setAction(lookupAction(9));
                }
                else if (Util.random(0, 100) < 40)
                {
                    setPhase(8);
                    setAction(lookupAction(8));
                }
                else if (Util.random(0, 100) < 70)
                {
                    if (tryRandomSkill())
                        setAction(nextAction);
                    else
                    {
                        setPhase(2);
                        setAction(lookupAction(2));
                    }
                }
                else
                {
                    setPhase(2);
                    setAction(lookupAction(2));
                }
            break;

        case 6:
            if (testFlag(0x44000000))
                stopAction(false);
            break;

        case 7:
            // Regaining sight stores the current position as the new savedX and savedY, so
            // isBehindLimit measures the leash from here.
            if (seesPlayer)
            {
                setPhase(9);
                setFlag(0x42000000);
                savedX = posX;
                savedY = posY;
                setAction(lookupAction(9));
            }
            break;

        case 8:
            // While bossTrigger holds, the agent is not shielded and it is inside its leash, phase
            // 8 only waits for its action to end and then chases on a 60 roll. Otherwise it tries
            // a random skill, then a special move, and falls back to phase 12.
            if (bossTrigger && !shielded && isBehindLimit(params[2]))
            {
                if (testFlag(0x44000000))
                    if (Util.random(0, 100) < 60)
                    {
                        setPhase(2);
                        setAction(lookupAction(2));
                    }
                break;
            }
            if (tryRandomSkill())
            {
                setAction(nextAction);
            }
            else if (!trySpecialMove())
            {
                setPhase(12);
                setAction(lookupAction(12));
            }
            break;

        case 9:
            if (testFlag(0x44000000))
            {
                setPhase(11);
                setAction(lookupAction(11));
            }
            break;

        case 10:
            if (testFlag(0x44000000))
            {
                setPhase(2);
                setAction(lookupAction(2));
            }
            break;

        case 11:
            // Once the action ends, phase 11 commits to an attack if params[16] range holds,
            // starting action 14, 12 or 13 by row with pendingAction set. Out of range it chases.
            if (testFlag(0x44000000))
                if (canHitTarget(params[16]))
                {
                    setPhase(3);
                    switch (params[7])
                    {
                    default:
                        break;

                    case 0:
                        nextAction = 14;
                        break;

                    case 1:
                        nextAction = 12;
                        break;

                    case 2:
                        nextAction = 13;
                        break;
                    }
                    pendingAction = true;
                    setAction(nextAction);
                    break;
                }
            else
            {
                setPhase(2);
                setAction(lookupAction(2));
            }
            break;

        case 12:
            // Phase 12 repeats phase 2's facing check and then tries skills. If those fail, a
            // special move may start, and a chase starts on a 20 roll when the agent is not
            // alerted or is blocked.
            if (!isFacing(player))
            {
                faceTarget(player);
                setPhase(15);
                if (params[6] == 1)
                    setAction(lookupAction(15));
            }
            else if (handleSkillFallback())
            {
                if (tryRandomSkill())
                    setAction(nextAction);
                else
                {
                    setPhase(2);
                    setAction(lookupAction(2));
                }
            }
            else if (!trySpecialMove() && (!alerted || blocked) && Util.random(0, 100) < 20)
            {
                setPhase(2);
                setAction(lookupAction(2));
            }
            break;

        case 13:
            // Phases 16, 13, 14 and 10 form a chain back to a chase. Phase 13 ends on its action
            // or on angry, phase 14 waits for sight and sets 0x42000000, and phase 10 chases when
            // its action ends.
            if (testFlag(0x44000000) || angry)
            {
                setPhase(14);
                clearFlag(0x42000000);
                setAction(lookupAction(14));
            }
            break;

        case 14:
            if (seesPlayer)
            {
                setFlag(0x42000000);
                setPhase(10);
                setAction(lookupAction(10));
            }
            break;

        case 15:
            // With params[6] = 1 the turn waits for its animation. Otherwise phase 15 resolves at
            // once to a chase or to phase 0, by chasing.
            if (params[6] == 1)
            {
                if (testFlag(0x44000000))
                    if (chasing)
                    {
                        setPhase(2);
                        setAction(lookupAction(2));
                    }
                    else
                    {
                        setPhase(0);
                        setAction(lookupAction(0));
                    }
                break;
            }
            if (chasing)
            {
                setPhase(2);
                setAction(lookupAction(2));
            }
            else
            {
                setPhase(0);
                setAction(lookupAction(0));
            }
            break;

        case 16:
            if (testFlag(0x44000000))
            {
                setPhase(13);
                setAction(lookupAction(13));
            }
            break;

        case 17:
            // Phase 17, entered from chooseNextAction for row 2, starts action 12 when the player
            // is within params[4] range. It returns to a chase when the agent is not alerted or is
            // blocked.
            if (canHitTarget(params[4]))
            {
                setPhase(3);
                nextAction = 12;
                pendingAction = true;
                setAction(nextAction);
            }
            else if (!alerted || blocked)
            {
                setPhase(2);
                setAction(lookupAction(2));
            }
            break;

        case 18:
        case 19:
            // Phases 18 to 21 loop for row 2. Within params[4] range, action 25 plays in phase 21,
            // which returns to phase 18 when done; within params[3] range the agent moves to phase
            // 19.
            if (canHitTarget(params[4]))
            {
                setPhase(21);
                nextAction = 25;
                pendingAction = true;
                setAction(nextAction);
            }
            else if (canHitTarget(params[3]))
            {
                chasing = true;
                setPhase(19);
                setAction(lookupAction(19));
            }
            break;

        case 20:
            if (testFlag(0x44000000))
            {
                setPhase(21);
                nextAction = 25;
                pendingAction = true;
                setAction(nextAction);
            }
            break;

        case 21:
            if (testFlag(0x44000000))
            {
                setPhase(18);
                setAction(lookupAction(18));
            }
            break;

        case 22:
            // Phase 22 plays the entry action from the delay block. With params[13] = 0 the agent
            // then holds in phase 23 with action params[12] until it sees the player; with
            // params[13] = 1 it chases at once. Both paths store the current position as the leash
            // origin.
            switch (params[13])
            {
            default:
                break;

            case 0:
                if (testFlag(0x44000000))
                {
                    setFlag(0x42000000);
                    setPhase(23);
                    setAction(params[12]);
                }
                break;

            case 1:
                if (testFlag(0x44000000))
                {
                    chasing = true;
                    savedX = posX;
                    savedY = posY;
                    setPhase(2);
                    setAction(lookupAction(2));
                }
                break;
            }
            break;

        case 23:
            switch (params[13])
            {
            default:
                break;

            case 0:
                if (seesPlayer)
                {
                    chasing = true;
                    savedX = posX;
                    savedY = posY;
                    setPhase(2);
                    setAction(lookupAction(2));
                }
                break;
            }
            break;

        case 24:
            // Phase 24 rushes by velocityX on each call. It returns early while it has not touched
            // the player, withinRange(10) holds and it is not blocked; as soon as any of those
            // fails, the action stops.
            faceTarget(player);
            posX += velocityX;
            turnToward(player);
            if (!collidesWith(player) && withinRange(10) && !blocked)
            {
                return;
            }
            stopAction(false);
            break;
        }
    }

    /**
     * Maps a column, usually the phase number, to an action id in the row chosen by params[7]; a
     * frozen game gives 0. For example, row 1, column 2 gives 4 and column 7 gives 21.
     */
    private int lookupAction(int column)
    {
        if (Constants.isFrozen())
            return 0;
        return actionTable[params[7]][column];
    }

    /**
     * Takes phase 16 and returns true only with params[1] = 1 and a roll under 30. Callers then
     * skip their own fallbacks.
     */
    private boolean trySpecialMove()
    {
        if (params[1] == 1 && Util.random(0, 100) < 30)
        {
            setPhase(16);
            setAction(lookupAction(16));
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * This tries the params[4] range first, then params[14], setting phase 3 and a row-specific
     * nextAction. Rows outside 0 to 2 still return true with nextAction unchanged.
     */
    private boolean handleSkillFallback()
    {
        if (canHitTarget(params[4]))
        {
            setPhase(3);
            switch (params[7])
            {
            default:
                return true;

            case 0:
                nextAction = 8;
                break;

            case 1:
                nextAction = 11;
                break;

            case 2:
                // Row 2 picks action 11 over 9 only when the player's getId matches this agent's.
                if (Constants.player.getId() == getId() && (Constants.player instanceof Player))
                    nextAction = 11;
                else
                    nextAction = 9;
                break;
            }
            return true;
        }
        if (canHitTarget(params[14]))
        {
            setPhase(3);
            switch (params[7])
            {
            default:
                return true;

            case 0:
                nextAction = 11;
                break;

            case 1:
                nextAction = 8;
                break;

            case 2:
                nextAction = 10;
                break;
            }
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Puts handleSkillFallback behind a pause check and a roll against params[17]; for example,
     * params[17] = 25 with a roll of 30 returns false without testing any range. A true result
     * means phase 3 and nextAction are set, and callers that play it do so with
     * setAction(nextAction).
     */
    private boolean tryRandomSkill()
    {
        if (Constants.isPaused())
            return false;
        if (Util.random(0, 100) > params[17])
            return false;
        else
            return handleSkillFallback();
    }

    /**
     * True when a roll comes in under params[18]; chooseNextAction uses it to choose phase 8 over
     * phase 12.
     */
    private boolean rollChance()
    {
        if (Util.random(0, 100) < params[18])
            return true;
        else
            return false;
    }

    /**
     * Tries, in order, a random skill, a special move, a 60 roll into phase 17 for row 2, and
     * finally rollChance between phases 8 and 12. The first one that succeeds ends the choice.
     */
    private void chooseNextAction()
    {
        if (tryRandomSkill())
        {
            setAction(nextAction);
            return;
        }
        if (trySpecialMove())
            return;
        if (params[7] == 2 && Util.random(0, 100) < 60)
        {
            setPhase(17);
            setAction(lookupAction(17));
            return;
        }
        if (rollChance())
        {
            setPhase(8);
            setAction(lookupAction(8));
        }
        else
        {
            setPhase(12);
            setAction(lookupAction(12));
        }
    }

    /**
     * Spawns effect kind 22 at the left edge and bottom of box 2, converted to fixed point;
     * nothing is spawned while frozen. The last argument is whether getId() returns -1.
     */
    private void fireShot()
    {
        if (Constants.isFrozen())
            return;
        getPosition(2, Actor.posBuf);
        if (Actor.posBuf != null)
        {
            Actor.spawnEffect(kind, 22, Actor.posBuf[0] << 8, Actor.posBuf[3] << 8, getId() == -1);
        }
    }

    /**
     * The plain negation of canHitTarget, so a range of 0 or less always counts as out of range.
     */
    private boolean isOutOfRange(int range)
    {
        if (!canHitTarget(range))
            return true;
        else
            return false;
    }

    /**
     * Serves one of two roles chosen by params. With params[0] non-zero it is a passage that sends
     * the player to the agent in slot params[6] when key mask 1 is pressed in range. With
     * params[1] non-zero it releases the agents listed in params[3] to params[5], one each time
     * timer reaches params[2] * 3.
     */
    private void handleSummon()
    {
        if (testFlag(0x40080000))
        {
            params[0] = readParam(0x400f);
            params[1] = readParam(0x4010);
            params[2] = readParam(0x4011);
            params[3] = readParam(0x4012);
            params[4] = readParam(0x4013);
            params[5] = readParam(0x4014);
            params[6] = readParam(0x4015);
            params[7] = readParam(0x4016);
            if (kind == 5)
                counters[0] = 1;
            // params[9] counts the listed ids that are not negative; for example, {4, -1, 7} gives
            // 2. params[8], the number already released, is compared against it.
            for (int i = 0; i < 3; i++)
                if (params[3 + i] >= 0)
                    params[9]++;

            setFlag(0x40080000);
            return;
        }
        Player player = Constants.player;
        timer += speed();
        // Action 6 waits for a near player only when params[0] is set, then switches to action 5.
        if (action == 6)
        {
            if (params[0] != 0 && isNear(player))
                setAction(5);
            return;
        }
        if (action == 2)
        {
            if (params[0] != 0)
            {
                if (isInRange(player) && Keys.isDown(1))
                {
                    player.flagA = params[7] > 0;
                    player.entryX = posX;
                    // flagA and entryX are already written when this check returns, so a negative
                    // destination still leaves them set. The check also keeps the slotMap index
                    // from going negative.
                    if (params[6] < 0)
                        return;
                    Actor destination = Constants.agents[Constants.slotMap[params[6]]];
                    if (destination != null)
                    {
                        player.targetX = destination.posX;
                        player.targetY = destination.posY;
                        // A player already in phase 45 only gets new target coordinates. Any other
                        // player is placed at entryX and put in phase 45, the stage is set to 2,
                        // and the current action ends.
                        if (player.phase != 45)
                        {
                            player.posX = player.entryX;
                            player.setPhase(45);
                            player.setAction(Tables.playerActions[45][0]);
                            player.clearFlag(0x42000000);
                            Constants.setStage(2);
                            player.finish();
                            Constants.stopAction(false);
                        }
                    }
                    else
                    {
                        player.targetX = posX;
                        player.targetY = posY;
                    }
                    return;
                }
            }
            else if (params[1] != 0 && params[8] < params[9] && timer >= params[2] * 3)
            {
                // n counts the valid ids seen so far, so the first params[8] of them are skipped.
                // With ids {4, -1, 7} and params[8] = 1, id 4 is skipped, -1 is ignored and id 7
                // is released; params[8] then becomes 2 and timer restarts.
                for (int j = 0, n = 0; j < 3; j++)
                {
                    if (params[3 + j] < 0 || n++ < params[8])
                        continue;
                    Actor agent = getAgent(params[3 + j], true);
                    // A missing agent lets the loop move on to the next listed id, and timer is
                    // not reset.
                    if (agent != null)
                    {
                        agent.faceTarget(player);
                        agent.clearFlag(0x80000008);
                        agent.setAction(agent.action);
                        timer = 0;
                        params[8]++;
                        break;
                    }
                }

            }
            return;
        }
    }

    /**
     * Acts as a pickup whose action number encodes both its effect and whether it has been used.
     */
    private void handleBuff()
    {
        if (testFlag(0x40080000))
        {
            setFlag(0x40080000);
            return;
        }
        Player player = Constants.player;
        // Even actions are unused and odd ones are spent; touching one applies its effect and
        // moves to action + 1. For example, counters[0] = 480 with a maxHealth of 500 gives 500
        // from action 0, not 530.
        if (action % 2 == 0)
        {
            if (isInRange(player))
            {
                if (action == 0)
                    Constants.player.counters[0] = Constants.player.counters[0] + 50 <= Player.maxHealth ? (short) (Constants.player.counters[0] + 50) :
                                                        Player.maxHealth;
                if (action == 2)
                    Constants.player.counters[0] = Constants.player.counters[0] + 10 <= Player.maxHealth ? (short) (Constants.player.counters[0] + 10) :
                                                        Player.maxHealth;
                if (action == 4)
                    Constants.player.counters[0] = Player.maxHealth;
                // Action 12 has no health effect: it zeroes the player's counters[13] and sets
                // Constants.pendingMode to 3.
                if (action == 12)
                {
                    Constants.player.counters[13] = 0;
                    Constants.pendingMode = 3;
                }
                setAction(action + 1);
            }
        }
        else if (testFlag(0x44000000))
        {
            stopAction(false);
            clearFlag(0x80000080);
        }
    }

    /**
     * A one-shot trigger. When the player's box 2 is near this agent's box 1, it moves to the next
     * action and phase 1. When that action ends it spawns object 12 with id params[1], 20 px above
     * its position, and stops. A negative params[1] skips the spawn.
     */
    private void handleCall()
    {
        if (testFlag(0x40080000))
        {
            setFlag(0x40080000);
            resetCounters();
            params[1] = readParam(0x400f);
            counters[0] = 1;
            setPhase(0);
            return;
        }
        // syncState runs on every call before the phase is handled.
        syncState();
        Actor player = Constants.player;
        switch (phase)
        {
        case 0:
            player.getPosition(2, Actor.posBuf);
            getPosition(1, Actor.targetBuf);
            if (Util.near(Actor.posBuf, Actor.targetBuf))
            {
                setAction(action + 1);
                setPhase(1);
            }
            break;

        case 1:
            if (testFlag(0x44000000))
            {
                if (params[1] >= 0)
                    spawnObject(12, params[1], false, posX >> 8, (posY >> 8) - 20);
                stopAction(false);
                clearFlag(0x80000080);
            }
            break;
        }
    }

    /**
     * A breakable obstacle. counters[0] holds its strength, each completed hit action 5 takes 10
     * from it, and at 0 or less it plays actions 1 and 2 and stops about ten calls later. For
     * example, 25 survives two hits, leaving 15 and then 5, and breaks on the third.
     */
    private void handleDefend()
    {
        if (testFlag(0x40080000))
        {
            counters[0] = readParam(0x4010);
            params[0] = getId();
            setFlag(0x40080000);
            return;
        }
        Player player = Constants.player;
        if (action == 0)
        {
            // resetTargetFlag(params[0]) runs on every call in action 0; params[0] is the agent's
            // own id, stored at setup.
            resetTargetFlag(params[0]);
            if (isNear(player))
            {
                // flagB is set on the player whenever it is near, even without box contact.
                player.flagB = true;
                getPosition(1, Actor.posBuf);
                player.getPosition(2, Actor.targetBuf);
                if (Util.near(Actor.posBuf, Actor.targetBuf))
                    setAction(5);
            }
        }
        if (action == 5 && testFlag(0x44000000))
        {
            setAction(0);
            counters[0] -= 10;
            if (counters[0] <= 0)
            {
                setAction(1);
                resetTargetFlag(params[0]);
            }
        }
        if (action == 1 && testFlag(0x44000000))
        {
            setAction(2);
            clearFlag(0x40200000);
            timer = 0;
        }
        if (action == 2 && timer > 10)
        {
            stopAction(false);
            clearFlag(0x80000080);
        }
        timer++;
    }

    /**
     * Draws the current action frame at the camera-relative pixel position. The 0x80000001 test,
     * the one canHitTarget treats as facing, goes in as the last draw argument. Kind 22 is drawn
     * as a chain instead, and action 13 of kind 13 is drawn at the fixed screen point 120, 160.
     */
    public final void render(Graphics g)
    {
        if (spriteIndex < 0)
            return;
        if (kind == 22)
        {
            renderTrail(g);
            return;
        }
        SpriteFrame spriteFrame = Constants.sprites[spriteIndex];
        int x = (posX >> 8) - Constants.cameraX;
        int y = (posY >> 8) - Constants.cameraY;
        if (action == 13 && kind == 13)
            spriteFrame.draw(g, action, actionFrame, 120, 160, testFlag(0x80000001));
        else
            spriteFrame.draw(g, action, actionFrame, x, y, testFlag(0x80000001));
    }

    /**
     * Draws params[1] + 1 sprites starting from the anchor. Link 0 uses action 1 and every later
     * link uses action 0. The first params[2] links step params[3] px along angle params[0], and
     * the rest hang straight down in +y. For example, params[1] = 6 and params[2] = 4 give four
     * angled links and two vertical ones.
     */
    private void renderTrail(Graphics g)
    {
        // While the player hangs on this chain in phase 24, the angle comes from linkAngle and the
        // angled count from linkStep divided by the segment height, for example 64 / 16 = 4.
        if (Constants.player.phase == 24 && Constants.player.linkedId == id)
        {
            params[0] = Constants.player.linkAngle;
            params[2] = Constants.player.linkStep / params[3];
        }
        else if (Constants.player.busy || Constants.player.phase == 24)
            params[0] = 64;
        else if (Constants.player.linkedId == id)
        {
            // A player linked here that is neither busy nor in phase 24 has syncLink called before
            // its angle is read. params[2] keeps its last value in this branch and the one above.
            Constants.player.syncLink();
            params[0] = Constants.player.linkAngle;
        }
        SpriteFrame spriteFrame = Constants.sprites[spriteIndex];
        g.setColor(0xff00);
        int x = posX;
        int y = posY;
        for (int link = 0; link <= params[1]; link++)
        {
            int nextX;
            int nextY;
            if (link == 0)
            {
                nextX = x;
                nextY = y;
            }
            else if (link <= params[2])
            {
                nextX = x + Util.cos(params[3] << 8, params[0]);
                nextY = y + Util.sin(params[3] << 8, params[0]);
            }
            else
            {
                nextX = x;
                nextY = y + (params[3] << 8);
            }
            spriteFrame.draw(g, link != 0 ? 0 : 1, 0, (nextX >> 8) - Constants.cameraX, (nextY >> 8) - Constants.cameraY, testFlag(0x80000001));
            x = nextX;
            y = nextY;
        }

    }

    /**
     * Returns the shared static Actor.saveData array itself, paired with an empty array.
     */
    public final byte[][] getSaveData()
    {
        return (new byte[][] {
                Actor.saveData, new byte[0]
            });
    }

    /**
     * True only when this agent faces the player, the player lies less than 63 px vertically from
     * an eye point 30 px above posY, a clear line reaches one of two points on the player, and the
     * horizontal gap is within range. For example, x = 200, player x = 150 and range 48 fail on
     * the last test, since 50 > 48.
     */
    private boolean canHitTarget(int range)
    {
        if (range <= 0)
            return false;
        Actor player = Constants.player;
        int x = posX >> 8;
        int y = posY >> 8;
        int playerX = player.posX >> 8;
        int playerY = player.posY >> 8;
        int eyeY = y - 30;
        // When testFlag(0x80000001) holds the agent must be right of the player. When it does not,
        // the player must be right of or level with the agent.
        if (x > playerX != testFlag(0x80000001))
            return false;
        if (Math.abs(playerY - eyeY) >= 63)
            return false;
        // readParam(3) and readParam(1) on the player give two y offsets, and a clear line to
        // either one is enough.
        if (!Actor.clearLine(x, eyeY, playerX, playerY + player.readParam(3)) && !Actor.clearLine(x, eyeY, playerX,
                playerY + player.readParam(1)))
            return false;
        if (Math.abs(x - playerX) <= range)
            return true;
        else
            return false;
    }

    private boolean isBehindLimit(int limit)
    {
        // For example, with savedX = 100 px and limit = 48, it holds while posX < 148 px moving
        // right, or posX > 52 px moving left. A velocityX of 0 always gives false.
        if (velocityX > 0 && posX < savedX + (limit << 8) || velocityX < 0 && posX > savedX - (limit << 8))
            return true;
        else
            return false;
    }

}
