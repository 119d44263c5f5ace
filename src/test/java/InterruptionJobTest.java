import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InterruptionJobTest {
    /** How far the falling pair has come: its row and the step inside the row. */
    static int pair() throws Exception {
        Player p = (Player) Game.get("pivotBlock");
        // Example: row 3, step 7 gives 307; steps are assumed to stay below 100.
        return p.row * 100 + p.subStep;
    }

    /** Whether the game loop runs frames (after the one under way has ended). */
    static boolean loopRuns() throws Exception {
        // The first sleep lets a frame that is under way finish before counting starts.
        Thread.sleep(100);
        int frames = Game.getInt("animCounter");
        Thread.sleep(300);
        return Game.getInt("animCounter") != frames;
    }

    /** Story, the first difficulty, the first character: waits until the pair is in play. */
    static void toMatch() throws Exception {
        ModeSupport.choose(68);
        Game.waitScene(7, 5000);
        Game.press(Game.FIRE);
        Game.waitScene(23, 20000);
        Game.press(Game.FIRE);
        Game.waitScene(15, 20000);
        ModeSupport.play();
    }

    @Test
    public void pausedGameIdlesSilentlyAndResumesWhereItWas() throws Exception {
        MenuSupport.startToMenu(true);
        Thread.sleep(300);
        assertNotNull("menu music", SoundSupport.music());
        // Hidden: the loop idles and the music stops; shown again: both go on, on the menu.
        Game.canvas.hideNotify();
        assertFalse(loopRuns());
        assertNull(SoundSupport.music());
        Game.canvas.showNotify();
        assertTrue(loopRuns());
        assertEquals(6, Game.scene());
        assertNotNull("menu music", SoundSupport.music());

        // A paused match idles silently and comes back in the pause menu, its pair where it was.
        toMatch();
        Thread.sleep(300);
        assertNotNull("match music", SoundSupport.music());
        GloftSUPU.instance.pauseApp();
        assertFalse(loopRuns());
        assertNull(SoundSupport.music());
        int at = pair();
        GloftSUPU.instance.startApp();
        Game.waitScene(12, 5000);
        // (the match runs the few frames until the pause menu opens)
        int held = pair();
        // Before the pause menu opens, the pair may move on by at most one row (100).
        assertTrue(at + " -> " + held, held >= at && held - at <= 100);
        assertTrue(loopRuns());
        // While the pause menu is open, the pair does not move.
        assertEquals(held, pair());
        Game.press(Game.SOFT_RIGHT);
        Game.waitScene(15, 5000);
        // Back from the pause menu returns the match to screen state 0.
        assertEquals(0, Game.getInt("screenState"));
        Thread.sleep(500);
        // The match runs again, so the pair has fallen further.
        assertTrue(held + " -> " + pair(), pair() > held);
    }
}
