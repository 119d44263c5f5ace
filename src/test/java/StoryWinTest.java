/*
 * One test picks cell 5 (DOWN, RIGHT) on the easiest difficulty and loops while scene 15 is shown,
 * winning each fight by setting rival health to 0, checking the results panel's sums and stepping
 * on to the next fight or the ending. After eight fights it follows the ending and credits to the
 * main menu, checks the saved record, and shows that UP, LEFT now reach cell 9.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job: win the story fights one after another, with the results after each, then the ending,
 * the credits and the main menu, where the ninth character can now be picked. Each win lowers
 * the rival's health to 0 by reflection: clearing 1200 health by key presses is impractical.
 */
public class StoryWinTest {
    @Test
    public void winEveryFightToTheEnding() throws Exception {
        StorySupport.startFresh();
        StorySupport.newStory(0, new int[] {Game.DOWN, Game.RIGHT});
        assertEquals(5, Game.getInt("playerCharacter"));
        // Indexed by opponent 0 to 9, this makes each fight's opponent new and never the player's
        // own character 5.
        boolean[] met = new boolean[10];
        int fights = 0;
        int last = 0;
        while (Game.scene() == 15) {
            last = StorySupport.opponent();
            assertTrue("opponent " + last, last != 5 && !met[last]);
            met[last] = true;
            fights++;
            int stage = Game.getInt("stage");
            ModeSupport.play();
            Game.set("enemyHealth", Integer.valueOf(0));
            ModeSupport.waitState(6, 5000);
            StorySupport.selectUntil(24, 10000);
            assertEquals("results panel", 9, StorySupport.state());
            int stageBonus = Game.getInt("stageBonus");
            // Read after the stage has advanced; for example, stage 3 gives (3 + 2) * 1000 = 5000.
            assertEquals((Game.getInt("stage") + 2) * 1000, stageBonus);
            assertTrue(Game.getInt("stage") > stage);
            assertEquals("total", stageBonus + Game.getInt("chainBonus") + Game.getInt("gemBonus") + Game.getInt("playScore"),
                Game.getInt("resultTotal"));
            Game.press(Game.FIRE);
            ModeSupport.waitState(12, 3000);
            Game.press(Game.FIRE);
            long end = System.currentTimeMillis() + 20000;
            // Loops while neither scene 15 nor 25 is shown or nextScreen is not yet -1, so it goes
            // on only once a change of scene has settled.
            while (Game.scene() != 15 && Game.scene() != 25 || Game.getInt("nextScreen") != -1) {
                assertTrue("next fight or ending", System.currentTimeMillis() < end);
                Game.sleep(20);
            }
            Game.sleep(150);
        }
        // Eight fights, ending on opponent 9, fits opponentOrder with character 5 left out.
        assertEquals(8, fights);
        assertEquals("the ninth is the last opponent", 9, last);
        assertEquals("ending", 25, Game.scene());
        assertTrue(Game.getBool("ninthCharacterUnlocked"));
        StorySupport.selectUntil(17, 5000);
        Game.press(Game.FIRE);
        // FIRE after the credits leads either straight to the main menu or first to the records
        // page.
        if (Game.scene() != 6) {
            // With a new best score the records page comes first.
            Game.waitScene(21, 20000);
            Game.press(Game.SOFT_RIGHT);
        }
        Game.waitScene(6, 20000);
        byte[] saved = StorySupport.record();
        assertEquals("ninth character unlocked", 1, saved[0]);
        assertEquals("story over", 0, saved[1]);
        assertFalse(Game.getBool("storySaved"));

        Game.press(Game.FIRE);
        Game.waitScene(7, 10000);
        Game.press(Game.FIRE);
        Game.waitScene(23, 20000);
        // From cell 1, UP and LEFT now land on 9 instead of stopping short of the locked cell.
        Game.press(Game.UP);
        Game.press(Game.LEFT);
        assertEquals("the ninth cell can be picked", 9, Game.getInt("playerCharacter"));
        StorySupport.assertClean();
    }
}
