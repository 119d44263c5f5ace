import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.Test;

/**
 * Job: after a win the story is saved; on the next start (a second JVM on the same record store)
 * Story asks whether to continue and YES goes on against the next opponent; NO starts a new story.
 * The win lowers the rival's health to 0 by reflection.
 */
public class StoryContinueTest {
    @Test
    public void savedStoryContinuesOnTheNextStart() throws Exception {
        // A new directory per run, so the store starts empty.
        File home = new File("target/story-continue-" + System.currentTimeMillis());
        StorySupport.startOnFiles(home);
        StorySupport.newStory(1, new int[] {Game.RIGHT});
        ModeSupport.play();
        Game.set("enemyHealth", Integer.valueOf(0));
        ModeSupport.waitState(6, 5000);
        StorySupport.selectUntil(24, 10000);
        int total = Game.getInt("resultTotal");
        Game.press(Game.FIRE);
        ModeSupport.waitState(12, 3000);
        Game.press(Game.FIRE);
        Game.waitScene(15, 20000);
        int stage = Game.getInt("stage");
        int opponent = StorySupport.opponent();
        byte[] saved = StorySupport.record();
        // Record layout: byte 1 story flag, 2 character, 3 stage, 4 to 12 order[1] to order[9], 13
        // to 15 the total.
        assertEquals("story in progress", 1, saved[1]);
        assertEquals("character", 2, saved[2]);
        assertEquals("next fight", stage, saved[3]);
        int[] order = (int[]) Game.get("opponentOrder");
        for (int i = 1; i < 10; i++) {
            // order[0] is not stored.
            assertEquals("opponent order", order[i], saved[3 + i]);
        }
        // The total is little-endian over 24 bits, and & 0xff undoes Java's signed bytes. For
        // example, 70000 = 0x011170 is stored as 0x70, 0x11, 0x01.
        assertEquals("story total", total, (saved[13] & 0xff) | (saved[14] & 0xff) << 8 | (saved[15] & 0xff) << 16);

        // Same java and class path. StorySupport.main starts on the store under home.
        Process next = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("java.class.path"), "StorySupport", home.getAbsolutePath()).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(next.getInputStream()));
        StringBuffer lines = new StringBuffer();
        String line;
        // All output is read before waitFor, so the child never blocks on a full pipe.
        while ((line = out.readLine()) != null) {
            lines.append(line).append('\n');
        }
        next.waitFor();
        // The second start must ask question 20, then continue with character 2 and the same
        // opponent, stage and total.
        assertTrue(lines.toString(), lines.indexOf("question 20\ncontinued 2 " + opponent + " " + stage + " " + total + "\n") >= 0);

        // Pause, Quit (fifth row), YES: the main menu. There NO to the question starts a new story.
        ModeSupport.play();
        Game.press(Game.SOFT_LEFT);
        Game.waitScene(12, 5000);
        for (int i = 0; i < 4; i++) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
        Game.waitDialog(true, 5000);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitScene(6, 20000);
        Game.press(Game.FIRE);
        Game.waitScene(8, 10000);
        Game.waitDialog(true, 5000);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitScene(7, 10000);
        assertEquals("saved story dropped", 0, StorySupport.record()[1]);
        assertFalse(Game.getBool("storySaved"));
        StorySupport.assertClean();
    }
}
