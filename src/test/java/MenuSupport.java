import java.awt.image.BufferedImage;
import java.io.File;

import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/** Helpers for the start-up and menu job tests. */
final class MenuSupport {
    private MenuSupport() {
    }

    /** Starts the game on a record store of its own, with the silent sound card. */
    static void start() throws Exception {
        // The device keeps its record stores under user.home.
        System.setProperty("user.home", new File("target/home-" + System.nanoTime()).getAbsolutePath());
        SoundSupport.install();
        Game.start();
    }

    /** Answers the sound question (YES is choice 1, one toggle away from the default NO). */
    static void answerSound(boolean on) throws Exception {
        Game.waitScene(3, 30000);
        Game.waitDialog(true, 5000);
        if (on) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
        Game.waitScene(5, 10000);
    }

    static void startToMenu(boolean sound) throws Exception {
        start();
        answerSound(sound);
        // Passes the screen that follows the sound question.
        Game.press(Game.FIRE);
        Game.waitScene(6, 10000);
    }

    /** The text id of the highlighted row of the current list. */
    static int item() throws Exception {
        // The low 28 bits of a row's flags are its text id; the top four bits are masked off.
        return ((int[]) Game.get("itemFlags"))[Game.getInt("selectedIndex")] & 0xfffffff;
    }

    static String text(int id) throws Exception {
        return (String) Game.call("decodeString", new Class[] {Integer.TYPE}, new Object[] {new Integer(id)});
    }

    /** The pixels the device shows now. */
    static int[] screen() {
        // Reads the emulator's display buffer; the casts hold only for the J2SE device.
        BufferedImage image = (BufferedImage) ((J2SEMutableImage) ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage()).getImage();
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }
}
