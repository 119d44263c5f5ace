import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class OptionsJobTest {
    static void toggleSound() throws Exception {
        // Item 73 opens the options scene 9, where item 10 toggles sound; SOFT_RIGHT goes back to
        // the menu.
        ModeSupport.choose(73);
        Game.waitScene(9, 5000);
        ModeSupport.choose(10);
        Game.press(Game.SOFT_RIGHT);
        Game.waitScene(6, 5000);
        // Lets the music start or stop before callers check it.
        Thread.sleep(300);
    }

    @Test
    public void soundFollowsAndResetClearsTheSavedProgress() throws Exception {
        MenuSupport.start();
        // An earlier run left a story at opponent 4 with character 3, character 9 unlocked and
        // best scores; the game loads it during the first loading screen.
        Game.waitScene(2, 10000);
        // Best scores are 4-byte little-endian values from byte 17 at 17 + 4 * (mode * 9 +
        // character - 1); mode 0 character 3 gives 25.
        byte[] saved = new byte[129];
        saved[0] = 1;
        saved[1] = 1;
        saved[2] = 3;
        saved[3] = 4;
        for (int i = 0; i < 9; i++) {
            saved[4 + i] = (byte) (i + 1);
        }
        saved[17 + 4 * 2] = 57; // mode 0, character 3
        saved[17 + 4 * 9] = 9; // mode 1, character 1
        saved[125] = (byte) 220; // difficulty 1500
        saved[126] = 5;
        // The store name must match the one the game opens, or it would load nothing.
        RecordStore rs = RecordStore.openRecordStore("SampleApp_v003", true);
        rs.addRecord(saved, 0, saved.length);
        rs.closeRecordStore();
        MenuSupport.answerSound(true);
        Game.press(Game.FIRE);
        Game.waitScene(6, 10000);

        // The menu music plays on; sound off stops it, and it stays off on the menu.
        Thread.sleep(300);
        Object music = SoundSupport.music();
        assertNotNull("menu music", music);
        Thread.sleep(500);
        assertSame(music, SoundSupport.music());
        toggleSound();
        assertFalse(Game.getBool("soundEnabled"));
        Thread.sleep(500);
        assertNull(SoundSupport.music());
        toggleSound();
        assertTrue(Game.getBool("soundEnabled"));
        assertNotNull("menu music", SoundSupport.music());

        // Reset asks first; NO keeps everything.
        ModeSupport.choose(73);
        Game.waitScene(9, 5000);
        // The reset question (48) opens on NO, so FIRE alone keeps the data.
        ModeSupport.choose(45);
        Game.waitDialog(true, 5000);
        assertEquals(48, Game.getInt("messageCode"));
        Game.press(Game.FIRE);
        Game.waitDialog(false, 5000);
        assertEquals(57, ((int[][]) Game.get("bestScores"))[0][2]);
        assertTrue(Game.getBool("ninthCharacterUnlocked"));

        // YES clears the story, the unlock and the scores in the record store.
        ModeSupport.choose(45);
        Game.waitDialog(true, 5000);
        // DOWN moves the answer to YES.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitDialog(true, 5000);
        // A second dialog confirms the reset with text 49.
        assertEquals(MenuSupport.text(49), Game.get("messageText"));
        rs = RecordStore.openRecordStore("SampleApp_v003", false);
        byte[] r = rs.getRecord(1);
        rs.closeRecordStore();
        assertEquals(0, r[0]);
        assertEquals(0, r[1]);
        for (int i = 17; i < 125; i++) {
            assertEquals("score byte " + i, 0, r[i]);
        }
    }
}
