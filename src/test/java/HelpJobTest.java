/*
 * Pages through the help screen, scene 16, opened by menu item 75. Page n shows string 125 + n,
 * and LEFT and RIGHT stay within pages 1..21.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpJobTest {
    static void assertPage(int page) throws Exception {
        assertEquals(page, Game.getInt("helpTextId") - 125);
        assertEquals(MenuSupport.text(125 + page), Game.get("displayText"));
    }

    @Test
    public void pagesAndBackToTheMenu() throws Exception {
        MenuSupport.startToMenu(false);
        ModeSupport.choose(75);
        Game.waitScene(16, 5000);
        assertPage(1);
        Game.press(Game.LEFT);
        assertPage(1);
        Game.press(Game.RIGHT);
        assertPage(2);
        // From page 2, twenty presses would reach 22, so the last must be ignored.
        for (int i = 0; i < 20; i++) {
            Game.press(Game.RIGHT);
        }
        assertPage(21);
        Game.press(Game.LEFT);
        assertPage(20);
        Game.press(Game.SOFT_RIGHT);
        Game.waitScene(6, 5000);
        // (Opened from a match's pause menu, Back returns there: PauseTest.)
        assertEquals(75, MenuSupport.item());
    }
}
