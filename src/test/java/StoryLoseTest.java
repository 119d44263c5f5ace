/*
 * One test loses a story fight through lose, answers the retry question with YES and checks that
 * the same opponent and stage come back with full rival health and an empty well. It then loses
 * again, answers NO and checks that the main menu is reached with the story still marked saved in
 * record 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job: lose a story fight (the well fills up), retry it, lose again and go to the menu. */
public class StoryLoseTest {
    /** Hard-drops pairs (UP) until the spawn cell is blocked, then opens the retry question. */
    static void lose() throws Exception {
        ModeSupport.play();
        long end = System.currentTimeMillis() + 60000;
        // State 5 is the loss; UP is pressed only in state 0, while a pair is in play, and the
        // loop fails after 60 s.
        while (StorySupport.state() != 5) {
            assertTrue("no loss", System.currentTimeMillis() < end);
            if (StorySupport.state() == 0) {
                Game.press(Game.UP);
            }
            Game.sleep(20);
        }
        // After scene 26 is reached, one more select opens the question with code 156.
        StorySupport.selectUntil(26, 10000);
        Game.press(Game.FIRE);
        Game.waitDialog(true, 5000);
        assertEquals("retry?", 156, Game.getInt("messageCode"));
    }

    @Test
    public void loseRetryThenLeave() throws Exception {
        StorySupport.startFresh();
        StorySupport.newStory(2, new int[0]);
        int opponent = StorySupport.opponent();
        int stage = Game.getInt("stage");
        lose();
        assertEquals("yes is the default", 1, Game.getInt("choice"));
        Game.press(Game.FIRE);
        Game.waitScene(15, 20000);
        assertEquals("same fight", opponent, StorySupport.opponent());
        assertEquals(stage, Game.getInt("stage"));
        assertEquals(1200, Game.getInt("enemyHealth"));
        Player[][] board = StorySupport.board();
        for (int c = 0; c < 6; c++) {
            for (int r = 0; r < 28; r++) {
                assertNull("a new well", board[c][r]);
            }
        }
        lose();
        // DOWN moves the choice from the default YES to NO.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitScene(6, 20000);
        assertEquals("the story stays saved", 1, StorySupport.record()[1]);
        StorySupport.assertClean();
    }
}
