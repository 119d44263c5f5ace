/*
 * Enters mode 1 through menu entry 69 and picks the player's and the opponent's characters,
 * checking that Back undoes the first pick. It then ends the fight by forcing the rival's health
 * to zero. Finally it checks that the versus records page shows the new best for character 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersusTest {
    @Test
    public void versusPicksBothFightersAndEndsOnItsRecordsPage() throws Exception {
        Game.startToMenu();
        ModeSupport.choose(69);
        Game.waitScene(23, 20000);
        assertEquals(1, Game.getInt("mode"));
        Game.press(Game.RIGHT);
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        // The pick moves to the opponent cursor, so pickingPlayer changes from 0 to 1.
        assertEquals("second cursor picks the opponent", 1, Game.getInt("pickingPlayer"));
        Game.press(Game.SOFT_RIGHT);
        assertEquals("back undoes the first pick", 0, Game.getInt("pickingPlayer"));
        assertEquals(23, Game.scene());
        // The cursor stays where it was after the undo, so FIRE picks character 3 again; DOWN then
        // moves to the opponent, character 4.
        Game.press(Game.FIRE);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitScene(15, 20000);
        assertEquals(3, Game.getInt("playerCharacter"));
        // The current opponent is read from opponentOrder at the current stage index.
        assertEquals(4, ((int[]) Game.get("opponentOrder"))[Game.getInt("stage")]);
        ModeSupport.play();
        // The rival's health is lowered by reflection to end the fight at once.
        Game.set("enemyHealth", Integer.valueOf(0));
        ModeSupport.waitState(6, 5000);
        ModeSupport.waitPanel(8);
        Game.press(Game.FIRE);
        Game.waitScene(24, 5000);
        // Two presses pass the screens after scene 24 to reach the records page.
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.waitScene(21, 20000);
        assertEquals("records page of versus", 1, Game.getInt("recordsMode"));
        assertEquals("on the player's character", 3, Game.getInt("playerCharacter"));
        int total = Game.getInt("score");
        assertTrue(total > 0);
        assertEquals(total, ModeSupport.best(1, 3));
        Game.press(Game.SOFT_RIGHT);
        Game.waitScene(6, 20000);
    }
}
