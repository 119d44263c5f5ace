import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SecretCodeJobTest {
    /** Story, first difficulty, then UP and LEFT from cell 1: the cell the grid lands on. */
    static int gridCellUpLeft() throws Exception {
        ModeSupport.choose(68);
        Game.waitScene(7, 5000);
        Game.press(Game.FIRE);
        Game.waitScene(23, 20000);
        Game.press(Game.UP);
        Game.press(Game.LEFT);
        // Read before SOFT_RIGHT leaves the grid. Scene 6 is where the codes are typed and where
        // the next call starts.
        int cell = Game.getInt("playerCharacter");
        Game.press(Game.SOFT_RIGHT);
        Game.waitScene(6, 20000);
        return cell;
    }

    /**
     * Each code must open a dialog showing text id message. FIRE closes it so the next code starts
     * with no dialog shown.
     */
    static void typeCode(String digits, int message) throws Exception {
        Game.pressDigits(digits);
        Game.waitDialog(true, 5000);
        assertEquals(MenuSupport.text(message), Game.get("messageText"));
        Game.press(Game.FIRE);
        Game.waitDialog(false, 5000);
    }

    @Test
    public void codesShowTheirMessagesUnlockCellNineAndSwitchOnTheMatchCheat() throws Exception {
        MenuSupport.startToMenu(false);
        // Cell 9 is locked: the move that would reach it stops on cell 8.
        assertEquals(8, gridCellUpLeft());
        typeCode("287833", 50);
        typeCode("62442", 51);
        // 62442 shows message 51 yet unlocks nothing. Only after 1986 does cell 9 open.
        assertFalse(Game.getBool("ninthCharacterUnlocked"));
        typeCode("1986", 51);
        assertTrue(Game.getBool("ninthCharacterUnlocked"));
        assertEquals(9, gridCellUpLeft());
        // Code A switched on the match cheat: 1 9 8 5 while the pair is in play wins the round.
        InterruptionJobTest.toMatch();
        Game.pressDigits("1985");
        ModeSupport.waitState(6, 3000);
    }
}
