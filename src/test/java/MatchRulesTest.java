/*
 * Plays one story match through its rules: the class setup starts a fresh story against opponent
 * 0, and the teardown checks with StorySupport once every test has run. Each test first resets the
 * well. It then places blocks and the falling pair through StorySupport. Next it either presses
 * keys while the loop runs or hard-drops the pair. Finally it reads the board, score, health and
 * charge fields back by name. All tests share the one running match, which is why each begins with
 * reset.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The match's rules (GameCanvas.updateGame and the board helpers), in the first fight of a story.
 * Each test holds the game loop, lays out the well and the falling pair by reflection, then lets
 * the real loop play it: keys through the canvas, UP to drop the pair.
 */
public class MatchRulesTest {
    /**
     * Colour values passed to StorySupport and compared with Player.variant; kind 0 in the
     * assertions below is the plain block.
     */
    static final int RED = 2, GREEN = 3, BLUE = 4, YELLOW = 5;

    @BeforeClass
    public static void intoAMatch() throws Exception {
        // Setup leaves the loop at screen state 0, with the intro panel dismissed by
        // ModeSupport.play.
        StorySupport.startFresh();
        StorySupport.newStory(0, new int[0]);
        ModeSupport.play();
    }

    @AfterClass
    public static void noFaults() throws Exception {
        StorySupport.assertClean();
    }

    /**
     * Read from the loop's fields on every call, because a landing replaces the pair with the
     * preview pair.
     */
    static Player pivot() throws Exception {
        return (Player) Game.get("pivotBlock");
    }

    static Player orbit() throws Exception {
        return (Player) Game.get("orbitBlock");
    }

    /**
     * Fails with the coordinates when the cell is empty, before kind and part are compared.
     */
    static void kind(int col, int row, int kind, int subtype) throws Exception {
        Player p = StorySupport.cell(col, row);
        assertNotNull("no block at " + col + "," + row, p);
        assertEquals("kind at " + col + "," + row, kind, p.kind);
        assertEquals("part at " + col + "," + row, subtype, p.subtype);
    }

    /**
     * Unlike kind, this dereferences the cell directly, so it is used only where a block is known
     * to be there.
     */
    static int colourAt(int col, int row) throws Exception {
        return StorySupport.cell(col, row).variant;
    }

    @Test
    public void movementAndRotationLimits() throws Exception {
        StorySupport.reset();
        StorySupport.pair(1, 0, RED, 0, BLUE, false);
        StorySupport.release();
        // Three LEFT presses from column 1 ask for two more columns than the wall allows; the
        // sleep gives the loop time to handle them.
        for (int i = 0; i < 3; i++) {
            Game.press(Game.LEFT);
        }
        Game.sleep(300);
        assertEquals("left stops at the wall", 0, pivot().column);
        assertEquals(0, orbit().column);
        // At column 0, FIRE turns the orbit right and then below. A third FIRE would put it left
        // of column 0, so the pivot steps to column 1 and the orbit takes column 0.
        Game.press(Game.FIRE);
        assertEquals("select turns the orbit to the right", 1, orbit().column);
        assertEquals(pivot().row, orbit().row);
        Game.press(Game.FIRE);
        assertEquals("then below", 0, orbit().column);
        assertTrue(orbit().row > pivot().row);
        Game.press(Game.FIRE);
        assertEquals("at the wall the pivot steps right", 1, pivot().column);
        assertEquals(0, orbit().column);
        Game.press(Game.STAR);
        assertEquals("star turns back the other way, below", 1, orbit().column);
        assertTrue(orbit().row > pivot().row);
        // Back up the well (so the pair cannot land during the test), orbit below the pivot.
        StorySupport.hold();
        StorySupport.pair(4, 0, RED, 0, BLUE, false);
        orbit().row = 17;
        StorySupport.release();
        for (int i = 0; i < 4; i++) {
            Game.press(Game.RIGHT);
        }
        Game.sleep(300);
        assertEquals("right stops at the wall", 5, pivot().column);
        Game.press(Game.STAR);
        // From below, STAR would put the orbit right of column 5, so the pivot moves to 4 and the
        // orbit takes column 5.
        assertEquals("star from below at the right wall kicks left", 4, pivot().column);
        assertEquals(5, orbit().column);

        // Walled in on both sides, a turn swaps the two blocks.
        StorySupport.hold();
        StorySupport.pair(3, 0, RED, 0, BLUE, false);
        // Green columns 2 and 4, from row 10 to the floor, leave column 3 one block wide, so
        // neither side turn has room.
        for (int r = 10; r < 28; r++) {
            StorySupport.put(2, r, 0, GREEN, 0);
            StorySupport.put(4, r, 0, GREEN, 0);
        }
        StorySupport.release();
        Game.press(Game.FIRE);
        // The orbit stays in column 3 but ends below the pivot.
        assertEquals(3, orbit().column);
        assertTrue("swapped", orbit().row > pivot().row);
        Game.press(Game.LEFT);
        Game.press(Game.RIGHT);
        assertEquals("no move into a wall of blocks", 3, pivot().column);

        // DOWN held for longer than 600 ms drops the pair to the floor.
        StorySupport.reset();
        StorySupport.pair(2, 0, RED, 0, BLUE, false);
        StorySupport.release();
        // Calling the canvas directly keeps DOWN held across the 900 ms sleep.
        Game.canvas.keyPressed(Game.DOWN);
        Game.sleep(900);
        Game.canvas.keyReleased(Game.DOWN);
        // Either the state has left 0 or a block is on the floor of column 2, since the landing
        // may already have moved the loop on.
        assertTrue("down landed the pair", StorySupport.state() != 0 || StorySupport.cell(2, 27) != null);
        StorySupport.pass();
    }

    @Test
    public void landedBlocksSettle() throws Exception {
        StorySupport.reset();
        // Rows 24 to 27 of column 0 alternate colours, so no two touching blocks share one.
        for (int r = 24; r < 28; r++) {
            StorySupport.put(0, r, 0, r % 2 == 0 ? GREEN : BLUE, 0);
        }
        StorySupport.powerGem(4, 20, YELLOW);
        // Red lands on the stack at 0,23; the assertions show yellow beside it, with nothing under
        // it, dropping to 1,27.
        StorySupport.pair(0, 0, RED, 0, YELLOW, true);
        // The preview is captured before the drop: old slot 0 must become the new orbit and slot 1
        // the new pivot.
        Player next0 = ((Player[]) Game.get("nextTiles"))[0];
        Player next1 = ((Player[]) Game.get("nextTiles"))[1];
        StorySupport.drop();
        kind(0, 23, 0, 0);
        assertNull("the hanging half falls", StorySupport.cell(1, 23));
        kind(1, 27, 0, 0);
        assertEquals(RED, colourAt(0, 23));
        assertEquals(YELLOW, colourAt(1, 27));
        // The yellow gem placed at 4,20 falls as one piece to rows 26 and 27, with parts 7 and 9
        // on its top row and 1 and 3 on its bottom.
        kind(4, 26, 8, 7);
        kind(5, 26, 8, 9);
        kind(4, 27, 8, 1);
        kind(5, 27, 8, 3);
        assertNull(StorySupport.cell(4, 20));
        assertSame("the preview pair falls next", next0, orbit());
        assertSame(next1, pivot());
        assertEquals("a hard drop scores 10", 10, Game.getInt("score"));
    }

    @Test
    public void powerGemsFormAndGrow() throws Exception {
        StorySupport.reset();
        StorySupport.put(0, 27, 0, RED, 0);
        StorySupport.put(1, 27, 0, RED, 0);
        StorySupport.put(3, 27, 0, BLUE, 0);
        StorySupport.put(4, 27, 0, GREEN, 0);
        // The red pair lands on the reds at 0,27 and 1,27, making a red 2x2 that turns into one
        // kind-8 gem.
        StorySupport.pair(0, 0, RED, 0, RED, true);
        StorySupport.drop();
        kind(0, 27, 8, 1);
        kind(1, 27, 8, 3);
        kind(0, 26, 8, 7);
        kind(1, 26, 8, 9);
        // A 2x1 of one colour and a 2x2 of two colours stay loose.
        StorySupport.pair(3, 0, BLUE, 0, BLUE, true);
        StorySupport.drop();
        kind(3, 26, 0, 0);
        kind(4, 27, 0, 0);
        // A column as tall as the gem beside it joins the gem.
        StorySupport.put(2, 27, 0, RED, 0);
        // Red at 2,27 and the red lower half make column 2 two red blocks tall. The gem widens to
        // 3x2 with part 8 in its middle column, and the green half stays loose at 2,25.
        StorySupport.pair(2, 0, RED, 0, GREEN, false);
        StorySupport.drop();
        kind(0, 26, 8, 7);
        kind(1, 26, 8, 8);
        kind(2, 26, 8, 9);
        kind(0, 27, 8, 1);
        kind(1, 27, 8, 2);
        kind(2, 27, 8, 3);
        kind(2, 25, 0, 0);
    }

    @Test
    public void crashGemsAndTheSpecialBlockClear() throws Exception {
        StorySupport.reset();
        StorySupport.put(0, 27, 0, GREEN, 0);
        StorySupport.put(0, 26, 0, GREEN, 0);
        StorySupport.put(1, 27, 0, GREEN, 0);
        // A kind-3 red block on top of the green column, expected to clear with the greens it
        // rests on.
        StorySupport.put(0, 25, 3, RED, 0);
        StorySupport.put(2, 27, 0, BLUE, 0);
        // The green crash half must land at 1,26 against greens 1,27 and 0,26 to clear them; the
        // yellow crash half then falls to 1,27.
        StorySupport.pair(1, StorySupport.CRASH, GREEN, StorySupport.CRASH, YELLOW, false);
        StorySupport.drop();
        for (int r = 24; r < 28; r++) {
            assertNull("green group and the counter on it cleared, row " + r, StorySupport.cell(0, r));
        }
        assertNull(StorySupport.cell(1, 26));
        kind(1, 27, StorySupport.CRASH, 0);
        assertEquals("a crash gem with no match stays", YELLOW, colourAt(1, 27));
        kind(2, 27, 0, 0);

        // The special block clears every block of the colour it lands on.
        StorySupport.reset();
        // With 23 pairs counted, the preview's second slot holds the special block after this
        // drop.
        Game.set("pieceCount", Integer.valueOf(23));
        StorySupport.put(3, 27, 0, RED, 0);
        StorySupport.put(0, 27, 0, RED, 0);
        StorySupport.put(5, 27, 2, RED, 0);
        StorySupport.put(4, 27, 0, GREEN, 0);
        // The special block lands on red 3,27. Red 0,27 and kind-2 red 5,27 go with it, green 4,27
        // stays, and yellow falls to 3,27.
        StorySupport.pair(3, StorySupport.DIAMOND, BLUE, 0, YELLOW, false);
        StorySupport.drop();
        assertNull(StorySupport.cell(0, 27));
        assertNull(StorySupport.cell(5, 27));
        assertEquals(YELLOW, colourAt(3, 27));
        kind(4, 27, 0, 0);
        assertEquals("every 24th pair brings the special block", StorySupport.DIAMOND,
            ((Player[]) Game.get("nextTiles"))[1].kind);
        // On the floor it scores 10000.
        StorySupport.reset();
        StorySupport.pair(0, StorySupport.DIAMOND, BLUE, 0, YELLOW, false);
        StorySupport.drop();
        // Expected total 10110.
        assertEquals(10 + 10000 + 100, Game.getInt("score"));
    }

    @Test
    public void countersCountDownOnEachPair() throws Exception {
        StorySupport.reset();
        // A kind-3 and a kind-1 block; the assertions show each landed pair lowers the kind by one
        // until it reaches plain kind 0.
        StorySupport.put(0, 27, 3, RED, 0);
        StorySupport.put(5, 27, 1, BLUE, 0);
        StorySupport.pair(3, 0, GREEN, 0, YELLOW, false);
        StorySupport.drop();
        kind(0, 27, 2, 0);
        kind(5, 27, 0, 0);
        // The red crash gem lands beside the counter, which at kind 1 still stays.
        StorySupport.pair(1, StorySupport.CRASH, RED, 0, BLUE, false);
        StorySupport.drop();
        kind(0, 27, 1, 0);
        kind(1, 27, StorySupport.CRASH, 0);
        // This pair takes the counter to 0. As plain red beside the red crash gem it clears, and
        // blue at 1,26 drops to 1,27.
        StorySupport.pair(4, 0, GREEN, 0, YELLOW, false);
        StorySupport.drop();
        assertNull("counted down, the crash gem takes it", StorySupport.cell(0, 27));
        assertEquals("the gem above the crash gem falls", BLUE, colourAt(1, 27));
        assertNull(StorySupport.cell(1, 26));
    }

    @Test
    public void chainAndBonusScoring() throws Exception {
        // Link 1: the red crash gem clears the red gem; the green gem above falls beside the
        // green crash gem, link 2. Then a scan that clears nothing.
        StorySupport.reset();
        StorySupport.put(2, 27, 0, RED, 0);
        StorySupport.put(2, 26, 0, GREEN, 0);
        StorySupport.put(1, 27, StorySupport.CRASH, GREEN, 0);
        StorySupport.pair(3, StorySupport.CRASH, RED, 0, YELLOW, false);
        StorySupport.drop();
        // drop 10, 2 x 100 per link, (cleared - 2) x 10 on links 2 and 3, chain bonus 200
        assertEquals(10 + 200 + 200 + 20 + 20 + 200, Game.getInt("score"));
        assertEquals(2, Game.getInt("bestChain"));
        // attacks below 130 are halved, 130 to 250 take three quarters
        int health = 1200 - StorySupport.damage(150) - StorySupport.damage(165) - StorySupport.damage(10);
        assertEquals(health, Game.getInt("enemyHealth"));
        assertEquals(YELLOW, colourAt(3, 27));

        // One link of two colours with a 2x2 power gem, then the all-clear scan.
        StorySupport.reset();
        StorySupport.powerGem(0, 27, RED);
        StorySupport.put(2, 27, 0, GREEN, 0);
        // Red crash lands at 2,26 against the red 2x2 and green crash at 3,27 against green 2,27,
        // so the link clears 4 + 1 + 2 = 7 blocks.
        StorySupport.pair(2, StorySupport.CRASH, RED, StorySupport.CRASH, GREEN, true);
        StorySupport.drop();
        // 7 x 100, (7 - 2) x 10, 2 colours x 200, gem area 4 x 100; then (11 - 2) x 10, all-clear 600
        assertEquals(10 + 700 + 50 + 400 + 400 + 90 + 600, Game.getInt("score"));
        // 1550 is the link's 700 + 50 + 400 + 400; 690 is 90 + 600.
        assertEquals(1200 - StorySupport.damage(1550) - StorySupport.damage(690), Game.getInt("enemyHealth"));
        // Slot 0 records area 4 from the 2x2 gem.
        assertEquals(4, ((int[]) Game.get("largestGemByColor"))[0]);
    }

    @Test
    public void rivalChargeDropsGarbage() throws Exception {
        StorySupport.reset();
        int opponent = StorySupport.opponent();
        int stage = Game.getInt("stage");
        // The loop runs for 500 ms to fill the charge, then is held so the value stays put while
        // read.
        StorySupport.release();
        Game.sleep(500);
        StorySupport.hold();
        int charge = Game.getInt("enemyCharge");
        // The fill per tick is the rival's base plus the stage addition; a multiple of it shows
        // only whole ticks were added.
        int rate = Updatable.RIVAL_STATS[opponent][0] + Updatable.STAGE_STAT_ADDITIONS[stage][0];
        assertTrue("the charge fills each tick", charge > 0 && charge % rate == 0);
        // A full charge makes this drop fire the attack, after which the charge is back below its
        // maximum.
        Game.set("enemyCharge", Integer.valueOf(Game.getInt("enemyChargeMax")));
        StorySupport.pair(0, 0, GREEN, 0, YELLOW, false);
        StorySupport.drop();
        int rows = Updatable.RIVAL_STATS[opponent][1] + Updatable.STAGE_STAT_ADDITIONS[stage][1];
        assertEquals("a full charge queues garbage", rows, Game.getInt("pendingGarbage"));
        assertTrue(Game.getInt("enemyCharge") < Game.getInt("enemyChargeMax"));
        StorySupport.release();
        Game.sleep(200);
        assertEquals("the warning shows", 4, ((Sprite) Game.get("garbageWarning")).state);
        StorySupport.hold();
        // Landing the next pair drops the queued garbage and empties the queue.
        StorySupport.pair(5, 0, GREEN, 0, YELLOW, false);
        StorySupport.drop();
        assertEquals(0, Game.getInt("pendingGarbage"));
        // Every kind-5 block must carry the garbageColors entry of its column, and there must be
        // as many as the rows queued.
        int count = 0;
        for (int c = 0; c < 6; c++) {
            for (int r = 0; r < 28; r++) {
                Player p = StorySupport.cell(c, r);
                if (p != null && p.kind == 5) {
                    count++;
                    assertEquals("garbage colour of column " + c, Updatable.garbageColors[opponent][c][3], p.variant);
                }
            }
        }
        assertEquals(rows, count);
        kind(1, 27, 5, 0);
        // The first pair fills 0,26 and 0,27, so the garbage in column 0 sits at 0,25.
        kind(0, 25, 5, 0);
    }

    @Test
    public void winAndLose() throws Exception {
        StorySupport.reset();
        // At health 1, the single red crash clear finishes the rival; the loop then reaches state
        // 6 with health 0.
        Game.set("enemyHealth", Integer.valueOf(1));
        StorySupport.put(0, 27, 0, RED, 0);
        StorySupport.pair(1, StorySupport.CRASH, RED, 0, BLUE, false);
        StorySupport.drop();
        StorySupport.release();
        ModeSupport.waitState(6, 5000);
        assertEquals(0, Game.getInt("enemyHealth"));

        StorySupport.reset();
        // Column 3 is stacked from row 14 to the floor, and the next landing takes the loop to
        // state 5.
        for (int r = 14; r < 28; r++) {
            StorySupport.put(3, r, 0, r % 2 == 0 ? GREEN : BLUE, 0);
        }
        StorySupport.pair(0, 0, GREEN, 0, YELLOW, false);
        StorySupport.drop();
        StorySupport.release();
        ModeSupport.waitState(5, 5000);
        // Reset and release leave a running match for the teardown check.
        StorySupport.reset();
        StorySupport.release();
    }
}
