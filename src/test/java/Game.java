import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.app.Headless;

/**
 * Test helper: runs the real MIDlet in MicroEmulator's headless device inside the test JVM,
 * presses keys through the game's canvas and reads the game's state.
 */
public final class Game {
    // MIDP key codes that the canvas maps (GameCanvas constructor).
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /**
     * The character codes of '*' and '#'.
     */
    static final int STAR = 42, POUND = 35;

    static GameCanvas canvas;

    private Game() {
    }

    /** Starts GloftSUPU in the headless device and waits for its canvas. */
    static void start() throws Exception {
        start(new String[0]);
    }

    /** The same, with host options first (e.g. "--rms", "file"). */
    static void start(String[] hostArgs) throws Exception {
        // Host options come first and the four fixed ones after; the last is the MIDlet class.
        final String[] args = new String[hostArgs.length + 4];
        System.arraycopy(hostArgs, 0, args, 0, hostArgs.length);
        System.arraycopy(new String[] {"--usesystemclassloader", "--propertiesjad", "GloftSUPU.jad", "GloftSUPU"}, 0, args, hostArgs.length, 4);
        Thread host = new Thread(new Runnable() {
            public void run() {
                Headless.main(args);
            }
        });
        // A daemon, so the emulator thread does not keep the test JVM alive.
        host.setDaemon(true);
        host.start();
        long end = System.currentTimeMillis() + 20000;
        // Polls every 20 ms for up to 20 s until the MIDlet publishes its canvas.
        while (GloftSUPU.gameCanvas == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        canvas = GloftSUPU.gameCanvas;
        if (canvas == null) {
            throw new IllegalStateException("the MIDlet did not start");
        }
    }

    /** Starts the game and answers the sound question, then waits for the title screen. */
    static void startToTitle(boolean sound) throws Exception {
        start();
        toTitle(sound);
    }

    /** Answers the sound question once it shows, then waits for the title screen. */
    static void toTitle(boolean sound) throws Exception {
        // The sound question shows in scene 3; start-up may take up to 30 s.
        waitScene(3, 30000);
        waitDialog(true, 5000);
        // The question starts on NO (choice 0); down moves to YES.
        if (sound) {
            press(DOWN);
        }
        press(FIRE);
        waitScene(5, 10000);
    }

    /** Starts the game through to the main menu, with the sound off. */
    static void startToMenu() throws Exception {
        startToTitle(false);
        // FIRE on the title screen leads to the main menu, scene 6.
        press(FIRE);
        waitScene(6, 10000);
    }

    /**
     * Fields are read by name through reflection, so renaming one in GameCanvas breaks a test only
     * when it runs.
     */
    static Object get(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(canvas);
    }

    static void set(String name, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(canvas, value);
    }

    static int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static boolean getBool(String name) throws Exception {
        return ((Boolean) get(name)).booleanValue();
    }

    static Object call(String name, Class[] types, Object[] args) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(canvas, args);
    }

    static int scene() throws Exception {
        return getInt("curScene");
    }

    static boolean dialogShown() throws Exception {
        return getBool("dialogShown");
    }

    static void waitScene(int scene, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // Waits until the scene is reached and no switch is pending, with nextScreen at -1.
        while (scene() != scene || getInt("nextScreen") != -1) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("scene " + scene + " not reached; at scene " + scene());
            }
            Thread.sleep(20);
        }
        // Lets the new scene run a few frames before the test goes on.
        Thread.sleep(150);
    }

    static void waitDialog(boolean shown, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (dialogShown() != shown) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("dialog " + (shown ? "not shown" : "still shown") + " at scene " + scene());
            }
            Thread.sleep(20);
        }
        Thread.sleep(300);
    }

    /** Presses and releases one key, giving the game loop time to see both. */
    static void press(int keyCode) throws Exception {
        canvas.keyPressed(keyCode);
        // The key stays down long enough for at least one loop frame to see it.
        Thread.sleep(90);
        canvas.keyReleased(keyCode);
        Thread.sleep(150);
    }

    static void pressDigits(String digits) throws Exception {
        for (int i = 0; i < digits.length(); i++) {
            // The character is passed as the key code, so '5' sends 53, the MIDP KEY_NUM5.
            press(digits.charAt(i));
        }
    }

    static void sleep(long ms) throws Exception {
        Thread.sleep(ms);
    }
}
