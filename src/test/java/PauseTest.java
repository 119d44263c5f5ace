/*
 * Plays one versus match and walks the pause list. It checks that pausing freezes the pair, and
 * that both SOFT_RIGHT and row 0 return to the same board, pair and score. It also checks that the
 * sound row flips the setting, that help returns to its row, and that restart, main menu and exit
 * each ask first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The pause menu's rows: 0 resume, 1 sound, 2 restart, 3 help, 4 main menu, 5 exit. */
public class PauseTest {
    /**
     * Picks main menu item 69 and presses FIRE twice on scene 23, then waits for match scene 15
     * and its intro.
     */
    private static void toVersusMatch() throws Exception {
        ModeSupport.choose(69);
        Game.waitScene(23, 20000);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.waitScene(15, 20000);
        ModeSupport.play();
    }

    private static void pause() throws Exception {
        Game.press(Game.SOFT_LEFT);
        Game.waitScene(12, 5000);
    }

    /** Moves the pause list to a row and selects it. */
    private static void select(int row) throws Exception {
        // Steps one row per press, reading selectedIndex after each, so it works from any starting
        // row.
        while (Game.getInt("selectedIndex") < row) {
            Game.press(Game.DOWN);
        }
        while (Game.getInt("selectedIndex") > row) {
            Game.press(Game.UP);
        }
        Game.press(Game.FIRE);
    }

    /** Selects a row that asks Yes / No, checks the question and answers it. */
    private static void answer(int row, int message, boolean yes) throws Exception {
        select(row);
        Game.waitDialog(true, 5000);
        assertEquals(message, Game.getInt("messageCode"));
        if (yes) {
            // One UP press moves from the default answer to YES.
            Game.press(Game.UP);
        }
        Game.press(Game.FIRE);
    }

    @Test
    public void pauseMenuResumesTogglesRestartsHelpsQuitsAndExits() throws Exception {
        Game.startToMenu();
        toVersusMatch();
        // UP drops the first pair; waiting for state 0 makes the snapshot below come from live
        // play.
        Game.press(Game.UP);
        ModeSupport.waitState(0, 5000);
        Object pair = Game.get("pivotBlock");
        Object[][] board = (Object[][]) Game.get("board");
        int score = Game.getInt("score");
        pause();
        byte row = ((Player) pair).row;
        Thread.sleep(500);
        // The row is read after pausing and again 500 ms later; a change would mean the loop is
        // still running.
        assertEquals("frozen", row, ((Player) pair).row);
        Game.press(Game.SOFT_RIGHT);
        Game.waitScene(15, 5000);
        pause();
        select(0);
        Game.waitScene(15, 5000);
        assertSame("the same match", board, Game.get("board"));
        assertSame(pair, Game.get("pivotBlock"));
        assertEquals(score, Game.getInt("score"));
        assertEquals(0, Game.getInt("screenState"));

        pause();
        boolean sound = Game.getBool("soundEnabled");
        select(1);
        assertEquals(!sound, Game.getBool("soundEnabled"));
        select(3);
        Game.waitScene(16, 5000);
        Game.press(Game.SOFT_RIGHT);
        Game.waitScene(12, 5000);
        assertEquals("help returns to its row", 3, Game.getInt("selectedIndex"));
        // NO on restart stays on pause scene 12.
        answer(2, 60, false);
        Game.waitDialog(false, 5000);
        assertEquals(12, Game.scene());
        answer(2, 60, true);
        Game.waitScene(15, 20000);
        // A restart builds a new board array and sets the score back to 0.
        assertNotSame("restarted", board, Game.get("board"));
        assertEquals(0, Game.getInt("score"));

        ModeSupport.play();
        pause();
        answer(4, 57, true);
        Game.waitScene(6, 20000);
        toVersusMatch();
        pause();
        // Exit ends the loop: frameKeys becomes null and exitCode negative.
        answer(5, 21, true);
        Thread.sleep(1000);
        assertTrue(GameCanvas.exitCode < 0);
        assertNull("the game loop has ended", Game.get("frameKeys"));
    }
}
