/*
 * Checks the main menu's nine items and its five-row window. It then opens every item but exit,
 * and Back must return to the same row.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuJobTest {
    static void assertRow(int row, int top) throws Exception {
        assertEquals("row", row, Game.getInt("selectedIndex"));
        assertEquals("first row shown", top, Game.getInt("scrollTop"));
    }

    @Test
    public void highlightScrollsAndEachItemOpensAndReturns() throws Exception {
        MenuSupport.startToMenu(false);
        // Story, versus, survival, more games, options, records, help, about, exit; 5 rows shown.
        int[] items = (int[]) Game.get("itemFlags");
        int[] ids = new int[Game.getInt("itemCount")];
        for (int i = 0; i < ids.length; i++) {
            // The mask keeps the low 28 bits, which hold the item id, and drops the top four.
            ids[i] = items[i] & 0xfffffff;
        }
        assertArrayEquals(new int[] {68, 69, 72, 39, 73, 74, 75, 76, 77}, ids);
        assertRow(0, 0);
        for (int i = 0; i < 5; i++) {
            Game.press(Game.DOWN);
        }
        // Row 5 is one past the five rows shown, so the window starts at row 1.
        assertRow(5, 1);
        for (int i = 0; i < 6; i++) {
            Game.press(Game.UP);
        }
        // The sixth UP wraps past row 0 to the last row, 8, and the window shows rows 4..8.
        assertRow(8, 4);
        Game.press(Game.DOWN);
        assertRow(0, 0);

        // Each item's screen (some through a loading screen), and Back to the same row.
        int[][] screens = {{68, 7}, {69, 23}, {72, 23}, {39, 22}, {73, 9}, {74, 21}, {75, 16}, {76, 17}};
        for (int i = 0; i < screens.length; i++) {
            ModeSupport.choose(screens[i][0]);
            Game.waitScene(screens[i][1], 20000);
            Game.press(Game.SOFT_RIGHT);
            Game.waitScene(6, 20000);
            assertEquals(screens[i][0], MenuSupport.item());
        }
    }
}
