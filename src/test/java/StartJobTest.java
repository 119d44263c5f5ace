import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class StartJobTest {
    @Test
    public void splashLoadingSoundQuestionTitleMenu() throws Exception {
        MenuSupport.start();
        // The splash stays about 4 s, then the loading bar fills up to its end.
        while (Game.scene() < 2) {
            Thread.sleep(5);
        }
        long splash = System.currentTimeMillis();
        int lastPos = -1;
        int steps = 0;
        while (Game.scene() != 3) {
            if (Game.scene() == 4) {
                // Only on the first poll in scene 4: the splash time runs from scene 2 to now and
                // must fall between 3.7 and 7 s.
                if (lastPos < 0) {
                    long shown = System.currentTimeMillis() - splash;
                    assertTrue("splash shown " + shown + " ms", shown > 3700 && shown < 7000);
                }
                int pos = Game.getInt("scriptPos");
                // Counts polls where the position moved on. More than 3 means the bar filled in
                // steps, not in one jump.
                steps += pos > lastPos ? 1 : 0;
                lastPos = pos;
            }
            // The splash and the loading together must end within 20 s.
            assertTrue(System.currentTimeMillis() - splash < 20000);
            Thread.sleep(5);
        }
        assertTrue("bar steps seen " + steps, steps > 3);
        // Every script step ran, and the pointer played its "bar full" sequence.
        assertEquals(Game.getInt("scriptLength"), lastPos);
        assertEquals(2, ((Sprite) Game.get("loadingPointer")).state);

        // The sound question: NO is the default, DOWN moves to YES.
        Game.waitDialog(true, 5000);
        assertEquals(9, Game.getInt("messageCode"));
        assertEquals(0, Game.getInt("choice"));
        Game.press(Game.DOWN);
        assertEquals(1, Game.getInt("choice"));
        Game.press(Game.FIRE);
        Game.waitScene(5, 10000);
        assertTrue(Game.getBool("soundEnabled"));

        // The title's prompt blinks: the screen changes while nothing is pressed.
        int[] first = MenuSupport.screen();
        boolean blinked = false;
        // Up to 30 polls of 50 ms, about 1.5 s.
        for (int i = 0; i < 30 && !blinked; i++) {
            Thread.sleep(50);
            blinked = !Arrays.equals(first, MenuSupport.screen());
        }
        assertTrue("prompt blinks", blinked);
        // The centre key opens the main menu.
        Game.press(Game.FIRE);
        Game.waitScene(6, 5000);
        assertFalse(Game.dialogShown());
    }
}
