import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Iterator;
import java.util.Map;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitJobTest {
    /** Whether a thread runs the game loop (GameCanvas.run). */
    static boolean loopRuns() {
        // Looks through every live thread's stack, so the loop is found by class and method name
        // only.
        for (Iterator it = Thread.getAllStackTraces().entrySet().iterator(); it.hasNext();) {
            StackTraceElement[] stack = (StackTraceElement[]) ((Map.Entry) it.next()).getValue();
            for (int i = 0; i < stack.length; i++) {
                if (stack[i].getClassName().equals("GameCanvas") && stack[i].getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void exitAsksAndYesEndsTheMidlet() throws Exception {
        MenuSupport.startToMenu(false);
        // NO (the default) keeps the game on the menu.
        ModeSupport.choose(77);
        Game.waitDialog(true, 5000);
        assertEquals(21, Game.getInt("messageCode"));
        Game.press(Game.FIRE);
        Game.waitDialog(false, 5000);
        // Gives the loop time to run frames after the dialog has closed.
        Thread.sleep(300);
        assertEquals(6, Game.scene());
        assertTrue(loopRuns());
        assertNotNull(MIDletBridge.getMIDletContext(GloftSUPU.instance));
        // YES ends the loop, and the MIDlet tells the device it is destroyed.
        ModeSupport.choose(77);
        Game.waitDialog(true, 5000);
        // DOWN moves the choice from NO to YES.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        long end = System.currentTimeMillis() + 5000;
        // Polls for up to 5 s until the loop thread is gone.
        while (loopRuns() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertFalse(loopRuns());
        // notifyDestroyed: the device dropped the MIDlet's context.
        assertNull(MIDletBridge.getMIDletContext(GloftSUPU.instance));
    }
}
