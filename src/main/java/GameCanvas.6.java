import java.util.Random;

import javax.microedition.lcdui.Canvas;

/**
 * This is the game screen for a falling pair of blocks on a 6-column, 28-row board. All game state
 * is static, so every instance shares one game.
 */
public final class GameCanvas extends Canvas implements LayoutConstants, Updatable, Runnable {
    private static byte screenState;
    private static int mode;
    private static int clearedCount;
    private static boolean cheatsEnabled;
    private static int playSeconds;
    private static int score;
    private static int roundScore;
    private static int lastAttack;
    private static int bestChain;
    private static int chainCount;
    private static int sessionMaxChain;
    private static int largestGem;
    private static int gemArea;
    private static int totalGemArea;
    private static int[] largestGemByColor;
    private static int[] gemAreaByColor;
    private static int allClearCount;
    private static int stackHeight;
    /**
     * The board is indexed [column 0 to 5][row 0 to 27], matching Player.level and row. Row 27 is
     * the bottom, and null marks an empty cell.
     */
    private static Player[][] board;
    private static Player[] nextPieces;
    private static Player pivotBlock;
    private static Player orbitBlock;
    private static int clearCount;
    private static int dropCount;
    private static int playerCharacter;
    private static int enemyHealth;
    private static int enemyCharge;
    private static int garbageRows;
    private static int chooseCouple;
    private static int[] columnCounts;
    private static boolean attackHalved;
    private static BitmapFont font;
    private boolean specialTriggered;
    private boolean landingSoundPending;
    private static int pieceCount;
    private static byte clearStep;
    private static Random random;
    private int frameCount;
    private static int enemyChargeMax;
    private static Sprite animMarkerA;
    private static Sprite animMarkerB;
    private static Sprite overlaySprite;
    private static Sprite garbageWarningSprite;
    private static Sprite healthBarSprite;
    private static Sprite chargeBarSprite;
    private static Sprite hudSprite;
    private static Sprite panelMarkerA;
    private static Sprite chainSprite;
    private static Sprite leftGauge;
    private static Sprite rightGauge;
    private static boolean paused;
    private static int lastColumn;
    private static int[] animTextPosition;
    private static int[] animStringPosition;
    private static int[] startAnimation;
    private static boolean introWaiting;
    private static boolean messageSoundPending;
    private static boolean needsRedraw;
    static boolean suppressGameOver;
    private static int phaseA;
    private static int phaseB;
    private static int comboDelay;
    private static boolean isLocked;
    private static int barWidth;
    private static int chargeFill;
    private static int barFill;
    private static int animProgress;
    private static int animPhase3;
    static boolean sideMoved;
    private static long lastHoldTime;
    private static long holdStart;
    private static boolean checkingFall;
    private static int[] cheatSequence;
    private static int cheatIndex;
    private static boolean forceRedraw;
    private static long lastSecondTime;
    static int frameDelta;
    private static int tickCount;
    /**
     * Entries above 0 are held keys. Only the first keyCount entries are scanned.
     */
    private static byte[] keyStates;
    private static int keyCount = 24;

    /**
     * Each call advances the game one tick. It animates characters, updates blocks and the HUD,
     * checks the cheat, then runs the screenState machine. The states are: 1 intro panel, 14 ready
     * message, 0 player control, 4 placing and clearing, 5 after the spawn cell is blocked, and 6
     * after the rival's health reaches 0 or the cheat is entered.
     */
    private void updateGame() {
        if (animMarkerA != null) {
            animMarkerA.animate(frameDelta);
        }
        if (animMarkerB != null) {
            animMarkerB.animate(frameDelta);
        }
        int playerAnim = -1;
        int rivalAnim = -1;
        switch (phaseA) {
            case 1:
                if (animMarkerB != null && (containsFive(animMarkerA) || animMarkerA.isFinished())) {
                    // The rival's reaction depends on the player's clear size. More than 4 and
                    // under 20 plays state 19, 20 or more plays state 20, and anything else plays
                    // state 12. clearedCount is reset once it has been used.
                    if (clearedCount < 20 && clearedCount > 4) {
                        rivalAnim = 8;
                    } else if (clearedCount >= 20) {
                        rivalAnim = 9;
                    }
                    if (clearedCount > 4) {
                        animMarkerB.play(rivalAnim + 11, 1);
                    } else {
                        animMarkerB.play(12, 1);
                    }
                    clearedCount = 0;
                    phaseA = 3;
                    break;
                }
                if (animMarkerB == null && animMarkerA.isFinished()) {
                    clearedCount = 0;
                    phaseA = 3;
                }
                break;
            case 3:
                if (screenState != 5 && stackHeight < 21) {
                    animMarkerA.play(10, -1);
                } else {
                    if (animMarkerA.state == 10 && stackHeight >= 21) {
                        animMarkerA.play(1, -1);
                    }
                }
                // A clearedCount of 1 to 4 plays state 4 only sometimes: never for exactly 3, and
                // otherwise only when randomRange(0, 100) is at most 40. A count of 5 to 20 plays
                // state 2, and above 20 plays state 3. playerAnim stays -1 when nothing is chosen.
                if (clearedCount > 0) {
                    if (clearedCount <= 4) {
                        playerAnim = 4;
                        if (clearedCount == 3 || randomRange(0, 100) > 40) {
                            playerAnim = -1;
                            clearedCount = 0;
                        }
                    } else if (clearedCount <= 20) {
                        playerAnim = 2;
                    } else {
                        playerAnim = 3;
                    }
                    if (playerAnim > 0) {
                        animMarkerA.play(playerAnim, 1);
                        phaseA = 1;
                        if (animMarkerB != null && clearedCount > 4) {
                            animMarkerB.play(18, 1);
                        }
                    }
                }
                break;
            default:
                break;
        }
        if (animMarkerB != null) {
            switch (phaseB) {
                case 1:
                    if (!containsFive(animMarkerB) && !animMarkerB.isFinished()) {
                        break;
                    }
                    // This mirrors phaseA 1 using comboDelay, the garbage count that started the
                    // rival's attack. A comboDelay of 5 to 19 plays player state 8, 20 or more
                    // plays state 9, and anything else plays state 1.
                    if (comboDelay < 20 && comboDelay > 4) {
                        playerAnim = 8;
                    } else if (comboDelay >= 20) {
                        playerAnim = 9;
                    }
                    if (comboDelay > 4) {
                        animMarkerA.play(playerAnim, 1);
                    } else {
                        animMarkerA.play(1, 1);
                    }
                    comboDelay = 0;
                    phaseB = 3;
                    break;
                case 3:
                    if (isLocked && garbageRows > 0 && screenState == 4) {
                        int hitAnim;
                        if (garbageRows <= 20) {
                            hitAnim = 2;
                        } else {
                            hitAnim = 3;
                        }
                        if (garbageRows > 4) {
                            animMarkerA.play(7, -1);
                        }
                        if (hitAnim > 0) {
                            animMarkerB.play(hitAnim + 11, 1);
                            phaseB = 1;
                            comboDelay = garbageRows;
                            isLocked = false;
                        }
                    }
                    break;
                default:
                    break;
            }
            // Any one-shot animation that finishes falls back to its looping idle state and phase
            // 3, so a reaction never sticks.
            if (animMarkerB.isFinished()) {
                animMarkerB.play(12, -1);
                phaseB = 3;
            }
        }
        if (animMarkerA.isFinished()) {
            animMarkerA.play(1, -1);
            phaseA = 3;
        }
        if (screenState != 1) {
            // every 20 ticks some idle blocks may sparkle
            if (tickCount % 20 == 0 && randomRange(0, 100) <= 50) {
                // Up to randomRange(1, 6) unmarked type 0 blocks twinkle, each one passing its own
                // random test. The labelled break stops both loops once the limit is reached.
                int sparkleLimit = randomRange(1, 6);
                int sparkled = 0;
                spawn: for (int col = 0; col < 6; col++) {
                    for (int row = 0; row < 28; row++) {
                        if (board[col][row] != null && board[col][row].type == 0 && randomRange(0, 30) >= 20 && !board[col][row].marked) {
                            sparkled++;
                            board[col][row].twinkle();
                            if (sparkled >= sparkleLimit) {
                                break spawn;
                            }
                        }
                    }
                }
            }
            animateBackground(-1, 0, false);
            if (mode == 0 || mode == 1 || mode == 3) {
                hudSprite.animate(frameDelta);
                healthBarSprite.animate(frameDelta);
                chargeBarSprite.animate(frameDelta);
                switch (animPhase3) {
                    case 0:
                        // In the intro sweep, animProgress grows by 35 per tick up to 1200, taking
                        // 35 ticks, and barFill runs from 0 to barWidth. After that the bars
                        // follow the real values.
                        if ((animProgress += 35) >= 1200) {
                            animProgress = 1200;
                            animPhase3 = 1;
                        }
                        barFill = animProgress * barWidth / 1200;
                        break;
                    default:
                        if (enemyCharge < enemyChargeMax) {
                            // For example, with barWidth 50 and enemyChargeMax 100, a charge of 2
                            // gives (100 - 1) / 100 = 0 and a charge of 99 gives 49. A full charge
                            // takes the else branch and fills all 50. Java division truncates
                            // toward zero, so an empty charge gives 0, not -1.
                            chargeFill = (enemyCharge * barWidth - 1) / enemyChargeMax;
                            chargeBarSprite.play(4, -1);
                        } else {
                            chargeFill = barWidth;
                            chargeBarSprite.play(3, -1);
                        }
                        // An enemyHealth of 1200 is a full bar, so 600 fills half of it.
                        if (enemyHealth < 1200) {
                            barFill = enemyHealth * barWidth / 1200;
                            healthBarSprite.play(1, -1);
                            break;
                        }
                        barFill = barWidth;
                        healthBarSprite.play(0, -1);
                        break;
                }
                leftGauge.animate(frameDelta);
                rightGauge.animate(frameDelta);
            }
            for (int col = 0; col < 6; col++) {
                for (int row = 0; row < 28; row++) {
                    if (board[col][row] != null) {
                        board[col][row].update();
                    }
                }
            }
            if (nextPieces[0] != null) {
                nextPieces[0].update();
            }
            if (nextPieces[1] != null) {
                nextPieces[1].update();
            }
            if (orbitBlock != null) {
                orbitBlock.update();
            }
            if (pivotBlock != null) {
                pivotBlock.update();
            }
        }
        int key = currentKey();
        // entering the whole cheat sequence wins the round
        if (cheatsEnabled && key == cheatSequence[cheatIndex] && ++cheatIndex == cheatSequence.length) {
            cheatIndex = 0;
            screenState = 6;
            panelMarkerA.play(1, 1);
            clearInput(0);
            queueSound(1, 17, false);
            if (animMarkerA != null) {
                animMarkerA.play(5, -1);
            }
            if (animMarkerB != null) {
                animMarkerB.play(17, -1);
            }
        }
        switch (screenState) {
            case 0:
                {
                    // The win waits until the player's animation is idle (state 1) or on its last
                    // frame, so a final hit plays out.
                    if (enemyHealth == 0 && (animMarkerA.state == 1 || isAtLastFrame(animMarkerA))) {
                        screenState = 6;
                        panelMarkerA.play(1, 1);
                        clearInput(0);
                        queueSound(1, 17, false);
                        if (animMarkerA != null) {
                            animMarkerA.play(5, -1);
                        }
                        if (animMarkerB != null) {
                            animMarkerB.play(17, -1);
                        }
                    }
                    if (garbageRows > 0) {
                        garbageWarningSprite.animate(frameDelta);
                        // The warning has three tiers: 1 to 10 pending rows use state 4, 11 to 30
                        // use state 5, and more use state 6.
                        if (garbageRows <= 10) {
                            garbageWarningSprite.play(4, -1);
                        } else if (garbageRows <= 30) {
                            garbageWarningSprite.play(5, -1);
                        } else {
                            garbageWarningSprite.play(6, -1);
                        }
                    }
                    if (needsRedraw || forceRedraw) {
                        startEffect(lastColumn, true);
                        needsRedraw = false;
                        forceRedraw = false;
                    }
                    // For the pause key 18, a failure in Sprite.flush is ignored so the game is
                    // still suspended.
                    if (isKeyPressed(18)) {
                        try {
                            Sprite.flush(0);
                        } catch (Exception e) {}
                        suspendGame();
                        setScreen(12);
                    }
                    // chainCount restarts at 0 on every control tick, so a chain counts only the
                    // removal passes that follow one landing.
                    chainCount = 0;
                    // find the highest held key
                    int keyIndex = keyCount;
                    int found;
                    while (true) {
                        if (--keyIndex < 0) {
                            found = -1;
                            break;
                        }
                        if (keyStates[keyIndex] > 0) {
                            found = keyIndex;
                            break;
                        }
                    }
                    int heldKey = found;
                    // A holdStart of 0 means no hold is in progress. lastHoldTime is refreshed
                    // while key 14 or 2 stays the highest held key.
                    if (holdStart == 0L && (isKeyDown(14) || isKeyDown(2))) {
                        holdStart = System.currentTimeMillis();
                    }
                    if (holdStart != 0L && (heldKey == 14 || heldKey == 2)) {
                        lastHoldTime = System.currentTimeMillis();
                    }
                    if (currentKey() != -1) {
                        holdStart = 0L;
                        lastHoldTime = 0L;
                    }
                    // Left uses keys 3 and 10, right uses keys 4 and 12. Both blocks must be able
                    // to move and stay within columns 0 to 5. sideMoved then blocks further
                    // sideways moves and hard drops until the pair lands.
                    if (!sideMoved && (heldKey == 3 || heldKey == 10)) {
                        if (pivotBlock.level > 0 && orbitBlock.level > 0 && canMove(orbitBlock, -1, 0) && canMove(pivotBlock, -1, 0)) {
                            sideMoved = true;
                            pivotBlock.moveColumn(-1);
                            orbitBlock.moveColumn(-1);
                        }
                    } else if (!sideMoved && (heldKey == 4 || heldKey == 12) && pivotBlock.level < 5 && orbitBlock.level < 5 && canMove(orbitBlock, 1, 0)
                            && canMove(pivotBlock, 1, 0)) {
                        sideMoved = true;
                        pivotBlock.moveColumn(1);
                        orbitBlock.moveColumn(1);
                    }
                    // rotate the orbiting block around the pivot
                    if (isKeyDown(16)) {
                        if (pivotBlock.level == orbitBlock.level) {
                            // With the orbit below the pivot, a blocked target side makes the pair
                            // kick one column the other way. If both sides are blocked, the two
                            // blocks swap rows.
                            if (pivotBlock.row < orbitBlock.row) {
                                if (pivotBlock.level != 5 && canMove(pivotBlock, 1, 0)) {
                                    orbitBlock.level++;
                                    orbitBlock.row--;
                                } else if (pivotBlock.level != 0 && canMove(pivotBlock, -1, 0)) {
                                    pivotBlock.level--;
                                    orbitBlock.row--;
                                } else {
                                    pivotBlock.row++;
                                    orbitBlock.row--;
                                }
                            } else if (pivotBlock.level != 0 && canMove(pivotBlock, -1, 0)) {
                                orbitBlock.level--;
                                orbitBlock.row++;
                            } else if (pivotBlock.level != 5 && canMove(pivotBlock, 1, 0)) {
                                pivotBlock.level++;
                                orbitBlock.row++;
                            } else {
                                pivotBlock.row--;
                                orbitBlock.row++;
                            }
                        } else if (pivotBlock.level < orbitBlock.level) {
                            // With a horizontal pair, the orbit goes above the pivot. If that cell
                            // is blocked, the pivot steps down and the orbit takes its old cell.
                            // Row 27 is the bottom, so no step down is tried from there.
                            if (canMove(pivotBlock, 0, -1)) {
                                orbitBlock.level--;
                                orbitBlock.row--;
                            } else if (pivotBlock.row != 27 && canMove(pivotBlock, 0, 1)) {
                                pivotBlock.row++;
                                orbitBlock.level--;
                            }
                        } else if (pivotBlock.row != 27 && canMove(pivotBlock, 0, 1)) {
                            orbitBlock.level++;
                            orbitBlock.row++;
                        } else if (canMove(pivotBlock, 0, -1)) {}
                    } else if (isKeyDown(5) || isKeyDown(11) || isKeyDown(17)) {
                        if (pivotBlock.level == orbitBlock.level) {
                            if (pivotBlock.row < orbitBlock.row) {
                                if (pivotBlock.level != 0 && canMove(pivotBlock, -1, 0)) {
                                    orbitBlock.level--;
                                    orbitBlock.row--;
                                } else if (pivotBlock.level != 5 && canMove(pivotBlock, 1, 0)) {
                                    pivotBlock.level++;
                                    orbitBlock.row--;
                                } else {
                                    pivotBlock.row++;
                                    orbitBlock.row--;
                                }
                            } else if (pivotBlock.level != 5 && canMove(pivotBlock, 1, 0)) {
                                orbitBlock.level++;
                                orbitBlock.row++;
                            } else if (pivotBlock.level != 0 && canMove(pivotBlock, -1, 0)) {
                                pivotBlock.level--;
                                orbitBlock.row++;
                            } else {
                                pivotBlock.row--;
                                orbitBlock.row++;
                            }
                        } else if (pivotBlock.level > orbitBlock.level) {
                            if (canMove(pivotBlock, 0, -1)) {
                                orbitBlock.level++;
                                orbitBlock.row--;
                            } else if (pivotBlock.row != 27 && canMove(pivotBlock, 0, 1)) {
                                pivotBlock.row++;
                                orbitBlock.level++;
                            }
                        } else if (pivotBlock.row != 27 && canMove(pivotBlock, 0, 1)) {
                            orbitBlock.level--;
                            orbitBlock.row++;
                        } else if (canMove(pivotBlock, 0, -1)) {}
                    }
                    // Keys 1 and 8 hard-drop at once. Keys 2 and 14 soft-drop while held under 600
                    // ms, then turn into a hard drop. Any other key stops a fast drop.
                    if (heldKey != 1 && heldKey != 8) {
                        if (heldKey != 2 && heldKey != 14) {
                            pivotBlock.stopFastDrop();
                            orbitBlock.stopFastDrop();
                            pivotBlock.setActive(true);
                            orbitBlock.setActive(false);
                        } else if (lastHoldTime - holdStart < 600L) {
                            // short hold: soft drop
                            if (canMove(orbitBlock, 0, 1) && canMove(pivotBlock, 0, 1)) {
                                pivotBlock.stepDown();
                                orbitBlock.stepDown();
                            }
                            pivotBlock.setActive(true);
                            orbitBlock.setActive(false);
                        } else {
                            lastHoldTime = 0L;
                            holdStart = 0L;
                            if (!sideMoved) {
                                // A hard drop is refused while chainSprite is in state 0 and has
                                // not reached its last frame. Moving rows directly bypasses the
                                // fall timer, and state 4 is entered unless state 6 was already
                                // set this tick.
                                if (chainSprite.state != 0 || isAtLastFrame(chainSprite)) {
                                    checkingFall = true;
                                    while (canMove(orbitBlock, 0, 1) && canMove(pivotBlock, 0, 1)) {
                                        orbitBlock.row++;
                                        pivotBlock.row++;
                                    }
                                    checkingFall = false;
                                    if (screenState != 6) {
                                        screenState = 4;
                                    }
                                    score += 10;
                                    landingSoundPending = true;
                                    pivotBlock.setActive(true);
                                    orbitBlock.setActive(false);
                                }
                            } else {
                                pivotBlock.setActive(true);
                                orbitBlock.setActive(false);
                            }
                        }
                    } else if (!sideMoved) {
                        // hard drop
                        if (chainSprite.state != 0 || isAtLastFrame(chainSprite)) {
                            // checkingFall is raised only for the duration of these canMove tests.
                            checkingFall = true;
                            while (canMove(orbitBlock, 0, 1) && canMove(pivotBlock, 0, 1)) {
                                orbitBlock.row++;
                                pivotBlock.row++;
                            }
                            checkingFall = false;
                            if (screenState != 6) {
                                screenState = 4;
                            }
                            score += 10;
                            landingSoundPending = true;
                            pivotBlock.setActive(true);
                            orbitBlock.setActive(false);
                        }
                    } else {
                        pivotBlock.setActive(true);
                        orbitBlock.setActive(false);
                    }
                    // fall speed grows with the number of dropped pieces
                    Player.fallSpeed = 82;
                    Player.fallStep = 0;
                    // The base fall speed of 82 drops to 72 after 50 pairs, 67 after 100, 57 with
                    // step 1 after 150, and 47 with step 2 after 200. It is recomputed every tick.
                    // Within this method, dropCount rises only in mode 2.
                    if (dropCount > 200) {
                        Player.fallSpeed -= 35;
                        Player.fallStep = 2;
                    } else if (dropCount > 150) {
                        Player.fallSpeed -= 25;
                        Player.fallStep = 1;
                    } else if (dropCount > 100) {
                        Player.fallSpeed -= 15;
                    } else if (dropCount > 50) {
                        Player.fallSpeed -= 10;
                    }
                    // A pair that cannot move down lands. Landing ends control with state 4 and
                    // clears sideMoved.
                    checkingFall = true;
                    if (canMove(orbitBlock, 0, 1) && canMove(pivotBlock, 0, 1)) {
                        pivotBlock.fall();
                        orbitBlock.fall();
                    } else {
                        pivotBlock.land();
                        orbitBlock.land();
                        if (screenState != 6) {
                            screenState = 4;
                        }
                        pivotBlock.setActive(false);
                        orbitBlock.setActive(false);
                        landingSoundPending = true;
                        sideMoved = false;
                    }
                    checkingFall = false;
                    frameCount++;
                    if (mode == 0 || mode == 1 || mode == 3) {
                        // In modes 0, 1 and 3 the rival's charge rises every control tick by
                        // stageValue(..., 0, ...), whatever the player does.
                        enemyCharge += stageValue(columnCounts[chooseCouple], 0, chooseCouple);
                    }
                    long now;
                    // At most one second is added per tick, however long the gap was.
                    if ((now = System.currentTimeMillis()) - lastSecondTime > 1000L) {
                        lastSecondTime = now;
                        playSeconds++;
                        return;
                    }
                    break;
                }
            case 1:
                {
                    panelMarkerA.animate(frameDelta);
                    if (isKeyPressed(5) || isKeyPressed(11)) {
                        animateBackground(-1, 3, false);
                        if (panelMarkerA.state != 3) {
                            panelMarkerA.play(3, 1);
                        }
                        introWaiting = false;
                    }
                    // Once the dismissed intro panel finishes, it is moved to the message
                    // position, timers are reset and state 14 takes over.
                    if (panelMarkerA.isFinished() && panelMarkerA.state == 3) {
                        panelMarkerA.x = 88;
                        panelMarkerA.y = 110;
                        panelMarkerA.play(0, 1);
                        screenState = 14;
                        resetTimers();
                        messageSoundPending = true;
                        clearInput(0);
                        return;
                    }
                    break;
                }
            case 4:
                {
                    long now;
                    if ((now = System.currentTimeMillis()) - lastSecondTime > 1000L) {
                        lastSecondTime = now;
                        playSeconds++;
                    }
                    if (isKeyPressed(18)) {
                        try {
                            Sprite.flush(0);
                        } catch (Exception e) {}
                        suspendGame();
                        setScreen(12);
                    }
                    // State 4 is a tick-driven pipeline on clearStep. Step 0 places the pair, step
                    // 6 marks blocks and fires specials, step 11 removes marked blocks, and a tick
                    // that reaches 12 ends the pass. Removing anything resets clearStep to 1, so
                    // each chain link waits five ticks before its scan and about five more before
                    // removal.
                    if (clearStep == 0) {
                        // place the landed pair and take the next one
                        board[pivotBlock.level][pivotBlock.row] = pivotBlock;
                        board[orbitBlock.level][orbitBlock.row] = orbitBlock;
                        if (mode == 2) {
                            dropCount++;
                        }
                        orbitBlock = nextPieces[0];
                        (pivotBlock = nextPieces[1]).row = 14;
                        orbitBlock.row = 13;
                        // Every placed pair ticks each type 1 to 5 block down by one. While above
                        // 0, such blocks cannot be linked by a bomb and are skipped by the
                        // sparkle.
                        for (int col = 0; col < 6; col++) {
                            for (int row = 0; row < 28; row++) {
                                if (board[col][row] != null && board[col][row].type <= 5 && board[col][row].type > 0) {
                                    board[col][row].type--;
                                    board[col][row].setActive(false);
                                }
                            }
                        }
                    }
                    // look for a bomb touching a same-coloured block, or any special block
                    int col = 0;
                    int bombLinked;
                    search: while (true) {
                        if (col >= 6) {
                            bombLinked = 0;
                            break;
                        }
                        for (int row = 27; row >= 0; row--) {
                            if (board[col][row] != null && board[col][row].type == 6) {
                                byte level = board[col][row].level;
                                byte blockRow = board[col][row].row;
                                byte kind = board[col][row].kind;
                                // A bomb links only to a same-kind neighbour that is neither a
                                // countdown block (types 1 to 5) nor type 10. The row 0/27 and
                                // level 0/5 bounds are checked before each neighbour is read.
                                if (board[col][row].row > 0 && board[level][blockRow - 1] != null && board[level][blockRow - 1].kind == kind
                                        && (board[level][blockRow - 1].type < 1 || board[level][blockRow - 1].type > 5)
                                        && board[level][blockRow - 1].type != 10) {
                                    bombLinked = 1;
                                    break search;
                                }
                                if (board[col][row].row < 27 && board[level][blockRow + 1] != null && board[level][blockRow + 1].kind == kind
                                        && (board[level][blockRow + 1].type < 1 || board[level][blockRow + 1].type > 5)
                                        && board[level][blockRow + 1].type != 10) {
                                    bombLinked = 1;
                                    break search;
                                }
                                if (board[col][row].level < 5 && board[level + 1][blockRow] != null && board[level + 1][blockRow].kind == kind
                                        && (board[level + 1][blockRow].type < 1 || board[level + 1][blockRow].type > 5)
                                        && board[level + 1][blockRow].type != 10) {
                                    bombLinked = 1;
                                    break search;
                                }
                                if (board[col][row].level > 0 && board[level - 1][blockRow] != null && board[level - 1][blockRow].kind == kind
                                        && (board[level - 1][blockRow].type < 1 || board[level - 1][blockRow].type > 5)
                                        && board[level - 1][blockRow].type != 10) {
                                    bombLinked = 1;
                                    break search;
                                }
                            } else if (board[col][row] != null && board[col][row].type == 7) {
                                bombLinked = 1;
                                break search;
                            }
                        }
                        col++;
                    }
                    if (bombLinked == 0) {
                        if (landingSoundPending) {
                            queueSound(1, 16, false);
                            landingSoundPending = false;
                        }
                    } else {
                        landingSoundPending = false;
                    }
                    if (clearStep == 6) {
                        markDirty(0, 0, 6, 27);
                        scanBlocks();
                        for (int blockCol = 0; blockCol < 6; blockCol++) {
                            for (int blockRow = 27; blockRow >= 0; blockRow--) {
                                if (board[blockCol][blockRow] != null && board[blockCol][blockRow].type == 6) {
                                    detonate(board[blockCol][blockRow]);
                                } else if (board[blockCol][blockRow] != null && board[blockCol][blockRow].type == 7) {
                                    board[blockCol][blockRow].markCleared();
                                    specialTriggered = true;
                                    // A type 7 block on the bottom row has nothing below to take a
                                    // colour from, so it scores a flat 10000 instead.
                                    if (blockRow < 27) {
                                        // clears every block of the colour it landed on
                                        byte kind = board[blockCol][blockRow + 1].kind;
                                        for (int otherCol = 0; otherCol < 6; otherCol++) {
                                            for (int otherRow = 0; otherRow < 28; otherRow++) {
                                                if (board[otherCol][otherRow] != null && board[otherCol][otherRow].kind == kind) {
                                                    board[otherCol][otherRow].markCleared();
                                                }
                                            }
                                        }
                                        attackHalved = true;
                                    } else {
                                        score += 10000;
                                    }
                                    detonate(board[blockCol][blockRow]);
                                    board[blockCol][blockRow].markCleared();
                                }
                            }
                        }
                        // At this point only countdown blocks (types 1 to 5) on the spawn cell end
                        // the game. suppressGameOver skips one such check and is cleared right
                        // after.
                        if (board[3][14] != null && board[3][14].type > 0 && board[3][14].type < 6 && !suppressGameOver) {
                            screenState = 5;
                            panelMarkerA.play(1, 1);
                            clearInput(0);
                            queueSound(1, 17, false);
                            if (animMarkerA != null) {
                                animMarkerA.play(6, -1);
                            }
                            if (animMarkerB != null) {
                                animMarkerB.play(16, -1);
                            }
                        }
                        suppressGameOver = false;
                        if (specialTriggered) {
                            queueSound(1, 15, false);
                            specialTriggered = false;
                            specialTriggered = false;
                        }
                    }
                    // Step 11 runs only once no marked block is still animating. Otherwise
                    // clearStep drops back to 10 and the check repeats next tick, so removal never
                    // cuts an animation short.
                    if (++clearStep == 11) {
                        // wait until no marked block is still animating
                        int scanCol = 0;
                        int settled;
                        scan: while (true) {
                            if (scanCol >= 6) {
                                settled = 1;
                                break;
                            }
                            int scanRow = 0;
                            while (true) {
                                if (scanRow >= 28) {
                                    scanCol++;
                                    continue scan;
                                }
                                if (board[scanCol][scanRow] != null && board[scanCol][scanRow].marked && board[scanCol][scanRow].animating) {
                                    settled = 0;
                                    break;
                                }
                                scanRow++;
                            }
                            break;
                        }
                        if (settled == 0) {
                            clearStep--;
                            return;
                        }
                        byte remainingBlocks = 0;
                        byte colorMask = 0;
                        for (int color = 0; color < 4; color++) {
                            gemAreaByColor[color] = 0;
                        }
                        for (int blockCol = 0; blockCol < 6; blockCol++) {
                            for (int blockRow = 0; blockRow < 28; blockRow++) {
                                if (board[blockCol][blockRow] != null && board[blockCol][blockRow].marked) {
                                    if (board[blockCol][blockRow].subtype == 7) {
                                        // top-left corner of a gem: measure its size
                                        byte gemWidth = 0;
                                        byte gemHeight = 0;
                                        for (; board[blockCol + gemWidth][blockRow].subtype != 9; gemWidth++) {}
                                        for (; board[blockCol][blockRow + gemHeight].subtype != 1; gemHeight++) {}
                                        gemArea = (gemWidth + 1) * (gemHeight + 1);
                                        totalGemArea += gemArea;
                                        // Kinds 2 to 5 map to slots 0 to 3 of the four-slot
                                        // per-colour totals.
                                        gemAreaByColor[board[blockCol][blockRow].kind - 2] += gemArea;
                                    }
                                    clearCount++;
                                    clearedCount++;
                                    // Each colour kind 2 to 5 sets its own bit the first time it
                                    // is seen in this pass. The bits are counted below for the
                                    // multi-colour bonus.
                                    if (board[blockCol][blockRow].kind == 2 && (colorMask & 1) == 0) {
                                        colorMask |= 1;
                                    } else if (board[blockCol][blockRow].kind == 3 && (colorMask & 2) == 0) {
                                        colorMask |= 2;
                                    } else if (board[blockCol][blockRow].kind == 4 && (colorMask & 4) == 0) {
                                        colorMask |= 4;
                                    } else if (board[blockCol][blockRow].kind == 5 && (colorMask & 8) == 0) {
                                        colorMask |= 8;
                                    }
                                    score += 100;
                                    roundScore += 100;
                                } else if (board[blockCol][blockRow] != null && board[blockCol][blockRow].type >= 1 && board[blockCol][blockRow].type <= 5
                                        && board[blockCol][blockRow].marked) {
                                    clearCount++;
                                    clearedCount++;
                                    score += 10;
                                    roundScore += 10;
                                }
                                if (board[blockCol][blockRow] != null) {
                                    remainingBlocks++;
                                }
                            }
                        }
                        for (int color = 0; color < 4; color++) {
                            if (largestGemByColor[color] < gemAreaByColor[color]) {
                                largestGemByColor[color] = gemAreaByColor[color];
                            }
                            if (largestGem < gemAreaByColor[color]) {
                                largestGem = gemAreaByColor[color];
                            }
                        }
                        // clearCount keeps growing over the whole chain until it is reset after
                        // the pass, so each link adds (clearCount - 2) * 10 on the running total.
                        // Five cleared blocks give +30.
                        if (clearCount > 1) {
                            score += (clearCount - 2) * 10;
                            roundScore += (clearCount - 2) * 10;
                        }
                        int colorCount = 0;
                        if ((colorMask & 1) != 0) {
                            colorCount++;
                        }
                        if ((colorMask & 2) != 0) {
                            colorCount++;
                        }
                        if ((colorMask & 4) != 0) {
                            colorCount++;
                        }
                        if ((colorMask & 8) != 0) {
                            colorCount++;
                        }
                        // The bonus applies only when two or more colours clear together. Three
                        // colours add 3 * 200 = 600.
                        if (colorCount > 1) {
                            score += colorCount * 200;
                            roundScore += colorCount * 200;
                        }
                        // Gem area is paid at a per-cell rate that rises with the total. For
                        // example, 12 cells fall in the 150 band for 12 * 150 = 1800 points. The
                        // area is then added to the clear counts and zeroed, so the next link
                        // starts fresh.
                        int gemMultiplier;
                        if (totalGemArea <= 8) {
                            gemMultiplier = 100;
                        } else if (totalGemArea <= 15) {
                            gemMultiplier = 150;
                        } else if (totalGemArea <= 24) {
                            gemMultiplier = 200;
                        } else if (totalGemArea <= 35) {
                            gemMultiplier = 250;
                        } else if (totalGemArea <= 48) {
                            gemMultiplier = 300;
                        } else {
                            gemMultiplier = 350;
                        }
                        score += gemMultiplier * totalGemArea;
                        roundScore += gemMultiplier * totalGemArea;
                        clearCount += totalGemArea;
                        clearedCount += totalGemArea;
                        totalGemArea = 0;
                        if (remainingBlocks == 0) {
                            allClearCount++;
                            score += allClearCount * 600;
                            roundScore += allClearCount * 600;
                        }
                        if (mode == 0 || mode == 1 || mode == 3) {
                            // When a type 7 block has cleared a colour, this pass's attack is
                            // halved before the band scaling, and the flag is consumed here.
                            if (attackHalved) {
                                roundScore /= 2;
                                attackHalved = false;
                            }
                            // Attacks are scaled down in bands of roundScore / 10. A roundScore of
                            // 120 gives 12 and is halved to 60. A roundScore of 200 gives 20 and
                            // becomes 200 * 750 / 1000 = 150. Anything whose roundScore / 10 is
                            // above 30 passes unscaled.
                            if (roundScore / 10 <= 12) {
                                roundScore = roundScore * 500 / 1000;
                            } else if (roundScore / 10 <= 18) {
                                roundScore = roundScore * 625 / 1000;
                            } else if (roundScore / 10 <= 24) {
                                roundScore = roundScore * 750 / 1000;
                            } else if (roundScore / 10 <= 30) {
                                roundScore = roundScore * 875 / 1000;
                            }
                            // Each pending garbage row absorbs 50 points of attack, and the attack
                            // drops to 0 if the rows outweigh it. The pending count itself is not
                            // reduced here.
                            if (garbageRows > 0) {
                                int attack;
                                int reduced;
                                if ((reduced = (attack = roundScore) - garbageRows * 50) < 0) {
                                    roundScore = 0;
                                } else {
                                    roundScore = reduced;
                                    if (garbageRows <= 0) {
                                        garbageRows = 0;
                                    }
                                }
                            }
                            // Damage is roundScore times the factor from stageValue(..., 2, ...),
                            // divided by 1000. Health is clamped at 0, the value state 0 tests
                            // before entering state 6.
                            enemyHealth -= roundScore * stageValue(columnCounts[chooseCouple], 2, chooseCouple) / 1000;
                            lastAttack += roundScore;
                            roundScore = 0;
                            if (enemyHealth < 0) {
                                enemyHealth = 0;
                            }
                        }
                        lastAttack = 0;
                        // Removing any marked block sets clearStep to 1. This restarts the
                        // pipeline, so the board is rescanned as the next chain link.
                        for (int blockCol = 0; blockCol < 6; blockCol++) {
                            for (int blockRow = 0; blockRow < 28; blockRow++) {
                                if (board[blockCol][blockRow] != null && board[blockCol][blockRow].marked) {
                                    board[blockCol][blockRow] = null;
                                    clearStep = 1;
                                }
                            }
                        }
                        // chainCount counts removal passes. The chain sprite starts at the second
                        // link, so link 2 plays state 0 and link 3 plays state 1.
                        if (clearStep == 1) {
                            if (++chainCount > 1) {
                                chainSprite.play(chainCount - 2, 1);
                            }
                            if (chainCount > 1) {
                                queueSound(1, 19, false);
                            }
                        }
                    }
                    if (clearStep == 12) {
                        if (chainCount > 0) {
                            // The chain bonus is 200 per link after the first, capped at 4000.
                            // Four links give 600, and the cap is reached at 21 links.
                            if ((chainCount - 1) * 200 > 4000) {
                                score += 4000;
                                roundScore += 4000;
                            } else {
                                score += (chainCount - 1) * 200;
                                roundScore += (chainCount - 1) * 200;
                            }
                        }
                        if (chainCount > sessionMaxChain) {
                            sessionMaxChain = chainCount;
                        }
                        chainCount = 0;
                        if (sessionMaxChain > bestChain) {
                            bestChain = sessionMaxChain;
                        }
                        roundScore = 0;
                        clearStep = 0;
                        screenState = 0;
                        // Any block left on the spawn cell [3][14] when the pass ends finishes the
                        // game, whatever its type.
                        if (board[3][14] != null) {
                            screenState = 5;
                            panelMarkerA.play(1, 1);
                            clearInput(0);
                            queueSound(1, 17, false);
                            if (animMarkerA != null) {
                                animMarkerA.play(6, -1);
                            }
                            if (animMarkerB != null) {
                                animMarkerB.play(16, -1);
                            }
                        } else {
                            nextPieces[0] = new Player();
                            nextPieces[1] = new Player();
                            nextPieces[0].setPosition(106, 7);
                            nextPieces[1].setPosition(106, 20);
                            // every 24th piece is a special block
                            if (++pieceCount == 24) {
                                nextPieces[1].type = 7;
                                nextPieces[1].setActive(false);
                                nextPieces[1].setPosition(106, 20);
                            }
                            if (pieceCount == 25) {
                                pieceCount = 0;
                            }
                            // In mode 2 every new piece starts as a countdown block. Math.abs of
                            // nextInt() % 5 lies in 0 to 4, so the types become 1 to 5. A preview
                            // already made special keeps type 7.
                            if (mode == 2) {
                                if (nextPieces[0].type == 0) {
                                    nextPieces[0].type = (byte) (1 + Math.abs(random.nextInt() % 5));
                                }
                                if (nextPieces[1].type == 0) {
                                    nextPieces[1].type = (byte) (1 + Math.abs(random.nextInt() % 5));
                                }
                                nextPieces[0].setActive(false);
                                nextPieces[1].setActive(false);
                                nextPieces[0].setPosition(106, 7);
                                nextPieces[1].setPosition(106, 20);
                            }
                        }
                        clearCount = 0;
                        if (mode != 0 && mode != 1 && mode != 3) {
                            break;
                        }
                        if (garbageRows > 0) {
                            // drop the pending garbage onto the board
                            for (byte n = 0; n < garbageRows; n++) {
                                // Garbage fills from both walls inward, six per row, starting at
                                // row 4 and moving up. Blocks 0 to 5 go to columns 0, 1, 2, 5, 4,
                                // 3, and block 6 starts row 3 at column 0.
                                int garbageRow = 4 - n / 6;
                                byte garbageCol;
                                if (n % 6 < 3) {
                                    garbageCol = (byte) (n % 6);
                                } else {
                                    garbageCol = (byte) (8 - n % 6);
                                }
                                board[garbageCol][garbageRow] = new Player();
                                board[garbageCol][garbageRow].level = garbageCol;
                                board[garbageCol][garbageRow].row = 3;
                                board[garbageCol][garbageRow].kind = Updatable.dropTable[columnCounts[chooseCouple]][garbageCol][3];
                                // Garbage is created as type 5, so the per-landing countdown turns
                                // it into an ordinary type 0 block after five placed pairs.
                                board[garbageCol][garbageRow].type = 5;
                                board[garbageCol][garbageRow].subtype = 0;
                                board[garbageCol][garbageRow].setActive(false);
                            }
                            garbageRows = 0;
                            // isLocked lets phaseB 3 play the rival's reaction once per drop, and
                            // that branch clears the flag.
                            isLocked = true;
                            markDirty(0, 0, 6, 27);
                            chainCount = 0;
                        }
                        // A full charge empties and queues stageValue(..., 1, ...) garbage rows.
                        // In the next pass these rows first cancel attack, then drop onto the
                        // board at its end.
                        if (enemyCharge >= enemyChargeMax) {
                            enemyCharge = 0;
                            garbageRows += stageValue(columnCounts[chooseCouple], 1, chooseCouple);
                        }
                    }
                    break;
                }
            case 5:
                {
                    animateBackground(-1, 2, false);
                    panelMarkerA.animate(frameDelta);
                    if (isAtLastFrame(panelMarkerA) && panelMarkerA.state == 1 && mode != 2) {
                        panelMarkerA.play(10, 1);
                        panelMarkerA.x = 46;
                        panelMarkerA.y = 110;
                        messageSoundPending = true;
                    }
                    // In mode 2 the panel is left alone and the key check is reached at once. In
                    // other modes, input waits until the panel has left state 1.
                    if (mode != 2 && (panelMarkerA.state == 1 || !isAtLastFrame(panelMarkerA) && panelMarkerA.state == 1)) {
                        break;
                    }
                    if (messageSoundPending) {
                        queueSound(1, 23, false);
                        messageSoundPending = false;
                    }
                    // Keys 5, 11 or 18 leave state 5 for screen 26.
                    if (!isKeyPressed(5) && !isKeyPressed(11) && !isKeyPressed(18)) {
                        break;
                    }
                    setScreen(26);
                    return;
                }
            case 6:
                {
                    animateBackground(-1, 2, false);
                    if (animMarkerA != null) {
                        animMarkerA.play(5, -1);
                    }
                    if (animMarkerB != null) {
                        animMarkerB.play(17, -1);
                    }
                    panelMarkerA.animate(frameDelta);
                    if (isAtLastFrame(panelMarkerA) && panelMarkerA.state == 1) {
                        panelMarkerA.play(8, 1);
                        panelMarkerA.x = 46;
                        panelMarkerA.y = 110;
                        messageSoundPending = true;
                    }
                    if (panelMarkerA.state != 1 && (isAtLastFrame(panelMarkerA) || panelMarkerA.state != 1)) {
                        if (messageSoundPending) {
                            queueSound(1, 22, false);
                            messageSoundPending = false;
                        }
                        if (!isKeyPressed(5) && !isKeyPressed(11) && !isKeyPressed(18)) {
                            break;
                        }
                        // next stage, skipping the player's own character
                        if (++chooseCouple < 10 && playerCharacter == columnCounts[chooseCouple]) {
                            chooseCouple++;
                        }
                        setScreen(24);
                        return;
                    }
                    break;
                }
            case 14:
                if (isKeyPressed(18)) {
                    suspendGame();
                    setScreen(12);
                }
                // The ready sound plays once. When the panel finishes, play starts in state 0.
                if (messageSoundPending) {
                    queueSound(1, 20, false);
                    messageSoundPending = false;
                }
                panelMarkerA.animate(frameDelta);
                if (panelMarkerA.isFinished()) {
                    screenState = 0;
                    queueSound(1, 21, false);
                    return;
                }
                break;
            default:
                break;
        }
    }
}
