/*
 * Checks the records page's character and mode keys. It also checks that checkHighScore accepts
 * only a strictly higher score and writes it into record 1, and that a restart through phase 1
 * reads the score back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class RecordsTest {
    /** The best score of a mode and character as the game's record store holds it. */
    private static int stored(int mode, int character) throws Exception {
        RecordStore rs = RecordStore.openRecordStore("SampleApp_v003", false);
        byte[] b = rs.getRecord(1);
        rs.closeRecordStore();
        assertEquals(129, b.length);
        // Four little-endian bytes per mode and character after 17 leading bytes, nine characters
        // per mode: mode 2, character 7 starts at 17 + (18 + 6) x 4 = 113.
        int at = 17 + (mode * 9 + character - 1) * 4;
        return (b[at] & 255) | (b[at + 1] & 255) << 8 | (b[at + 2] & 255) << 16 | b[at + 3] << 24;
    }

    private static boolean record(int score) throws Exception {
        Game.set("score", Integer.valueOf(score));
        // checkHighScore reads the score field, so it is set first; the call passes 2 as its
        // argument.
        return ((Boolean) Game.call("checkHighScore", new Class[] {int.class}, new Object[] {Integer.valueOf(2)})).booleanValue();
    }

    @Test
    public void recordsPageChangesAndBestScoresSurviveARestart() throws Exception {
        Game.startToMenu();
        ModeSupport.choose(74);
        Game.waitScene(21, 20000);
        assertEquals(1, Game.getInt("playerCharacter"));
        Game.press(Game.RIGHT);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        assertEquals(8, Game.getInt("playerCharacter"));
        Game.press(Game.RIGHT);
        // From character 1, RIGHT and two DOWN reach 8; RIGHT from 8 gives 7 because 9 is locked.
        assertEquals("locked 9 is skipped", 7, Game.getInt("playerCharacter"));
        Game.press(Game.POUND);
        assertEquals(1, Game.getInt("recordsMode"));
        Game.press(Game.STAR);
        Game.press(Game.STAR);
        assertEquals(2, Game.getInt("recordsMode"));
        Game.press(Game.SOFT_RIGHT);
        Game.waitScene(6, 20000);

        // A survival result of character 7, as the lose screen records it.
        Game.set("mode", Integer.valueOf(2));
        Game.set("playerCharacter", Integer.valueOf(7));
        assertTrue(record(500));
        assertFalse("a lower score is no record", record(400));
        assertFalse("nor an equal one", record(500));
        assertEquals(500, ModeSupport.best(2, 7));
        assertEquals(500, stored(2, 7));

        // Start again through the game's own start-up: scene 1 makes a fresh table, the
        // loading script reads the record store.
        Game.set("bestScores", null);
        Game.call("setPhase", new Class[] {int.class}, new Object[] {Integer.valueOf(1)});
        Game.waitScene(3, 30000);
        assertEquals(500, ModeSupport.best(2, 7));
        assertEquals(0, ModeSupport.best(1, 7));
    }
}
