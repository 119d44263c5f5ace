/*
 * Every test shares one game instance, started once by startGame and left at the sound question
 * (scene 3), and reaches its private methods and fields by name through Game's reflective call,
 * get and set helpers. The record test writes a story save and then a versus save, wipes the
 * fields and reads them back, then damages the stored record and checks that start-up rewrites it.
 * The key test feeds MIDP key codes to getKeyIndex, and the text test decodes every text id.
 * Fields changed by one test stay changed for the tests after it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules under the start-up jobs, on the game started up to its sound question. */
public class StartupRulesTest {
    @BeforeClass
    public static void startGame() throws Exception {
        // Runs once for the class; waiting up to 30 s for scene 3 lets the splash and loading
        // finish before any test touches game state.
        MenuSupport.start();
        Game.waitScene(3, 30000);
    }

    static void call(String method) throws Exception {
        // Invokes a no-argument method of the game by name.
        Game.call(method, new Class[0], new Object[0]);
    }

    static void set(String field, int value) throws Exception {
        // Boxes the value as an Integer, so this helper fits int fields only.
        Game.set(field, new Integer(value));
    }

    @Test
    public void recordStoreSavesAndLoadsTheProgress() throws Exception {
        // Scores such as 70000 and 123456789 are above 65535, so they also show that large scores
        // survive the round trip.
        int[][] scores = {{1, 2, 3, 4, 5, 6, 7, 8, 70000}, {9, 0, 0, 0, 0, 0, 0, 0, 10}, {0, 0, 0, 0, 123456789, 0, 0, 0, 11}};
        int[] order = {0, 5, 3, 8, 1, 2, 7, 6, 4, 9};
        // This is the game's own array, so copying rows into it changes the live state.
        int[][] live = (int[][]) Game.get("bestScores");
        for (int i = 0; i < 3; i++) {
            System.arraycopy(scores[i], 0, live[i], 0, 9);
        }
        System.arraycopy(order, 0, (int[]) Game.get("opponentOrder"), 0, 10);
        Game.set("ninthCharacterUnlocked", Boolean.TRUE);
        Game.set("storySaved", Boolean.TRUE);
        set("mode", 0);
        // A story save stores the story's character, kept in storyCharacter.
        set("storyCharacter", 4);
        set("stage", 6);
        set("storyScore", 250000);
        set("enemyChargeMax", 830);
        call("saveRecords");

        // A versus save keeps the stored story and difficulty, and stores the scores.
        set("mode", 1);
        set("stage", 1);
        set("storyScore", 5);
        set("enemyChargeMax", 2000);
        live[1][1] = 44;
        ((int[]) Game.get("opponentOrder"))[1] = 2;
        call("saveRecords");

        for (int i = 0; i < 3; i++) {
            // The rows are replaced inside the game's own outer array, so the later assertions
            // read whatever loadRecords puts there.
            live[i] = new int[9];
        }
        Game.set("opponentOrder", new int[10]);
        Game.set("ninthCharacterUnlocked", Boolean.FALSE);
        Game.set("storySaved", Boolean.FALSE);
        set("stage", 0);
        call("loadRecords");
        assertTrue(Game.getBool("ninthCharacterUnlocked") && Game.getBool("storySaved") && Game.getBool("hasProgress"));
        assertEquals(4, Game.getInt("playerCharacter"));
        assertEquals(4, Game.getInt("lastPickedCharacter"));
        // Stage 6, score 250000 and charge 830 come from the story save, not the versus values 1,
        // 5 and 2000; likewise opponentOrder returns as order although order[1] was set to 2
        // before the versus save.
        assertEquals(6, Game.getInt("stage"));
        assertArrayEquals(order, (int[]) Game.get("opponentOrder"));
        assertEquals(250000, Game.getInt("storyScore"));
        assertEquals(830, Game.getInt("enemyChargeMax"));
        scores[1][1] = 44;
        for (int i = 0; i < 3; i++) {
            assertArrayEquals(scores[i], live[i]);
        }

        // At start-up (story mode) a record cut short is written anew from what the game holds.
        set("mode", 0);
        RecordStore rs = RecordStore.openRecordStore("SampleApp_v003", false);
        // Five zero bytes stand in for a record cut short.
        rs.setRecord(1, new byte[5], 0, 5);
        rs.closeRecordStore();
        call("loadRecords");
        rs = RecordStore.openRecordStore("SampleApp_v003", false);
        byte[] r = rs.getRecord(1);
        rs.closeRecordStore();
        // The rewritten record has its full 129 bytes, and byte 0 is 1 because
        // ninthCharacterUnlocked is still set from the load above.
        assertEquals(129, r.length);
        assertEquals(1, r[0]);
    }

    @Test
    public void keyCodesMapToTheGameKeys() throws Exception {
        // MIDP key code -> game key: arrows, centre, soft keys, digits, '#' and '*'.
        int[][] map = {{-1, 1}, {-2, 2}, {-3, 3}, {-4, 4}, {-5, 5}, {-6, 18}, {-7, 19}, {'0', 6}, {'1', 7}, {'2', 8}, {'3', 9},
            {'4', 10}, {'5', 11}, {'6', 12}, {'7', 13}, {'8', 14}, {'9', 15}, {'*', 16}, {'#', 17}, {-8, 0}, {'A', 0}};
        // Unknown codes such as -8 and 'A' must give 0.
        for (int i = 0; i < map.length; i++) {
            Object id = Game.call("getKeyIndex", new Class[] {Integer.TYPE}, new Object[] {new Integer(map[i][0])});
            assertEquals("key code " + map[i][0], map[i][1], ((Number) id).intValue());
        }
    }

    @Test
    public void everyTextIdDecodes() throws Exception {
        StringBuffer missing = new StringBuffer();
        // Ids 0 to 159; comparing the gathered ids with an empty string makes a failure list each
        // id that decoded to null or empty.
        for (int id = 0; id < 160; id++) {
            String s = MenuSupport.text(id);
            if (s == null || s.length() == 0) {
                missing.append(id).append(' ');
            }
        }
        assertEquals("", missing.toString());
    }
}
