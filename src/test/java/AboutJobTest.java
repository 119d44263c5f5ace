/*
 * Drives the credits screen. Menu item 76 opens scene 17, whose text must be string 123 with the
 * descriptor's version put in. The scroll speed is then measured idle and with DOWN held, and the
 * right soft key must return to scene 6 with item 76 still highlighted.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Arrays;

import org.junit.Test;

public class AboutJobTest {
    /** How far the credits move up per frame, over the given time. */
    static double scrolled(long ms) throws Exception {
        // Dividing by the animCounter frames that passed gives the rate per frame, so it does not
        // depend on how many frames the loop ran during the sleep.
        int from = Game.getInt("scriptPos");
        int frames = Game.getInt("animCounter");
        Thread.sleep(ms);
        return (from - Game.getInt("scriptPos")) / (double) (Game.getInt("animCounter") - frames);
    }

    @Test
    public void creditsWithTheVersionScrollAndBackReturns() throws Exception {
        String version = null;
        BufferedReader jad = new BufferedReader(new FileReader("GloftSUPU.jad"));
        for (String line = jad.readLine(); line != null; line = jad.readLine()) {
            if (line.startsWith("MIDlet-Version:")) {
                // Skips the 15 characters of the key. A later matching line would overwrite an
                // earlier one.
                version = line.substring(15).trim();
            }
        }
        jad.close();
        MenuSupport.startToMenu(false);
        ModeSupport.choose(76);
        Game.waitScene(17, 5000);
        String template = MenuSupport.text(123);
        // The text's "%s0" takes the MIDlet-Version of the descriptor.
        int at = template.indexOf("%s0");
        assertTrue(template, at >= 0);
        assertEquals(template.substring(0, at) + version + template.substring(at + 3), Game.get("displayText"));

        // The text moves up by itself, faster while DOWN is held, and the screen follows.
        int[] before = MenuSupport.screen();
        double slow = scrolled(400);
        assertFalse(Arrays.equals(before, MenuSupport.screen()));
        Game.canvas.keyPressed(Game.DOWN);
        double fast = scrolled(400);
        Game.canvas.keyReleased(Game.DOWN);
        // Held DOWN must scroll more than 1.5 times as fast.
        assertTrue("scrolled " + slow + " then " + fast, slow > 0 && fast > slow * 3 / 2);
        Game.press(Game.SOFT_RIGHT);
        Game.waitScene(6, 5000);
        assertEquals(76, MenuSupport.item());
    }
}
