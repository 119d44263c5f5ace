/*
 * Plays the menu entry numbered 72, which starts mode 2, through two rounds and checks how the
 * best score for mode 2 and character 2 is kept. Each round runs until the well tops out, using
 * topOut. After the first round, Yes on the retry dialog restarts at once. Before the second round
 * tops out, the drop count is forced to check the fall speed. After the second round, No leads to
 * the records page.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SurvivalTest {
    /** Hard-drops every pair (UP) until the well tops out; each new pair must be counters or specials. */
    private static void topOut() throws Exception {
        // A 30 second deadline makes the loop fail an assertion instead of hanging if the well
        // never fills.
        long end = System.currentTimeMillis() + 30000;
        while (Game.getInt("screenState") != 5) {
            assertTrue("topped out in time", System.currentTimeMillis() < end);
            // Keys are sent only in screenState 0; in every other state the loop sleeps for 20 ms.
            if (Game.getInt("screenState") == 0) {
                Player pivot = (Player) Game.get("pivotBlock");
                Player orbit = (Player) Game.get("orbitBlock");
                assertTrue("new blocks are counters", pivot.kind != 0 && orbit.kind != 0);
                Game.press(Game.UP);
            } else {
                Thread.sleep(20);
            }
        }
        // These presses and waits must follow the game's order after topping out, each bounded to
        // 5 seconds, ending on the dialog with message 156.
        Game.press(Game.FIRE);
        Game.waitScene(26, 5000);
        ModeSupport.waitState(8, 5000);
        Game.press(Game.FIRE);
        Game.waitDialog(true, 5000);
        assertEquals("retry?", 156, Game.getInt("messageCode"));
    }

    @Test
    public void survivalPlaysUntilToppedOutThenRetriesOrShowsRecords() throws Exception {
        Game.startToMenu();
        ModeSupport.choose(72);
        Game.waitScene(23, 20000);
        assertEquals(2, Game.getInt("mode"));
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        Game.waitScene(15, 20000);
        assertNull("no rival", Game.get("rivalSprite"));
        ModeSupport.play();
        topOut();
        assertTrue("pairs dropped are counted", Game.getInt("dropCount") > 5);
        int first = Game.getInt("score");
        assertTrue(first > 0);
        // The first score is not yet recorded here; the record is written only once the retry
        // dialog is answered.
        assertEquals(0, ModeSupport.best(2, 2));
        Game.press(Game.FIRE);
        Game.waitScene(15, 20000);
        assertEquals("Yes plays again", first, ModeSupport.best(2, 2));
        assertEquals(0, Game.getInt("score"));
        ModeSupport.play();
        // The interval starts at 82; once dropCount reaches 51 it drops to 72.
        assertEquals(82, Player.interval);
        // 51 pairs would take long to drop: the count is set to test the speed step.
        Game.set("dropCount", Integer.valueOf(51));
        // The pause gives the running game time to read the changed count.
        Thread.sleep(300);
        assertEquals("falls faster", 72, Player.interval);
        topOut();
        int second = Game.getInt("score");
        // DOWN moves the dialog choice from Yes to No, so the game goes to records scene 21 and
        // does not start another round.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitScene(21, 20000);
        assertEquals("records page of survival", 2, Game.getInt("recordsMode"));
        assertEquals(2, Game.getInt("playerCharacter"));
        // The best keeps the higher of the two scores.
        assertEquals(Math.max(first, second), ModeSupport.best(2, 2));
    }
}
