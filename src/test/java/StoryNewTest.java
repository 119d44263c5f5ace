/*
 * A new story goes from the main menu through the third difficulty row and a character picked on
 * the 3x3 grid into a match, checking the cursor path, the shuffled opponent order, that the pair
 * falls and the rival charges, and what the record stores.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job: a new story from the main menu, through difficulty and character, into the match. */
public class StoryNewTest {
    @Test
    public void storyFromTheMenuToAFallingPair() throws Exception {
        StorySupport.startFresh();
        Game.press(Game.FIRE);
        Game.waitScene(7, 10000);
        // Two DOWNs select the third difficulty row.
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitScene(23, 20000);
        assertEquals("the third level charges fastest", 830, Game.getInt("enemyChargeMax"));
        // The cursor wraps around the 3x3 grid; the locked ninth cell bends moves aside.
        int[] keys = {Game.RIGHT, Game.DOWN, Game.DOWN, Game.RIGHT, Game.UP, Game.LEFT, Game.DOWN};
        // For example, RIGHT from cell 8 lands on 7 rather than on the locked cell 9.
        int[] cells = {2, 5, 8, 7, 4, 6, 3};
        for (int i = 0; i < keys.length; i++) {
            Game.press(keys[i]);
            assertEquals("cell after key " + i, cells[i], Game.getInt("playerCharacter"));
        }
        Game.press(Game.FIRE);
        Game.waitScene(15, 20000);
        assertEquals("VS panel", 1, StorySupport.state());
        int[] order = (int[]) Game.get("opponentOrder");
        int seen = 0;
        // Each of order[1] to order[8] sets its own bit; 0x1fe is bits 1 to 8, so each of
        // opponents 1 to 8 appears exactly once.
        for (int i = 1; i < 9; i++) {
            seen |= 1 << order[i];
        }
        assertEquals("opponents 1 to 8 shuffled", 0x1fe, seen);
        assertEquals("the ninth comes last", 9, order[9]);
        // Cell 3 is the character picked above, so it must not be the first opponent.
        assertTrue(StorySupport.opponent() != 3);

        Game.press(Game.FIRE);
        ModeSupport.waitState(14, 5000);
        // State 14 comes first, then state 0, once the pair is in play.
        ModeSupport.waitState(0, 10000);
        Player pivot = (Player) Game.get("pivotBlock");
        int row = pivot.row;
        Game.sleep(1500);
        assertTrue("the pair falls", ((Player) Game.get("pivotBlock")).row > row);
        assertTrue("the rival charges", Game.getInt("enemyCharge") > 0);
        byte[] saved = StorySupport.record();
        assertEquals("story in progress", 1, saved[1]);
        assertEquals("character", 3, saved[2]);
        assertEquals(Game.getInt("stage"), saved[3]);
        // The difficulty is stored low byte first in bytes 125 and 126 of the record.
        assertEquals("difficulty", 830, (saved[125] & 0xff) | (saved[126] & 0xff) << 8);
        StorySupport.assertClean();
    }
}
