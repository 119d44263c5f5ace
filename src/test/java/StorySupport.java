import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.microedition.rms.RecordStore;


/**
 * Story-mode test helpers: the start on a record store kept in files, the way from the main menu
 * into a match, reads of the match's state, and (for rule tests) the board of a running match.
 */
final class StorySupport {
    // What the game prints on stderr (dispatchMessage prints the exceptions it swallows).
    static final ByteArrayOutputStream ERR = new ByteArrayOutputStream();

    private StorySupport() {
    }

    /** Keeps a copy of stderr in ERR. */
    static void catchErr() {
        // Writes go to ERR and to the old stream, so output still shows. ERR is never cleared, so
        // it holds everything since the first call in this JVM.
        final PrintStream old = System.err;
        System.setErr(new PrintStream(new OutputStream() {
            public void write(int b) {
                ERR.write(b);
                old.write(b);
            }
        }, true));
    }

    /** Starts the game to the main menu (Game keeps the record store in memory: a new one). */
    static void startFresh() throws Exception {
        catchErr();
        Game.startToMenu();
    }

    /**
     * Starts the game to the main menu with its record store kept in files under home, as the
     * README's start command keeps it, so that a second JVM finds it on its next start.
     */
    static void startOnFiles(File home) throws Exception {
        catchErr();
        // Set before Game.start so the file store lands under home.
        System.setProperty("user.home", home.getAbsolutePath());
        Game.start(new String[] {"--rms", "file"});
        Game.toTitle(false);
        Game.press(Game.FIRE);
        Game.waitScene(6, 10000);
    }

    /**
     * The next start of the game, in a JVM of its own, on the store kept under args[0]: main menu
     * Story, YES to the question, then prints the fight it continues.
     */
    public static void main(String[] args) {
        // Any failure is printed to stdout, which the parent reads. There it shows only as a
        // missing line.
        try {
            startOnFiles(new File(args[0]));
            Game.press(Game.FIRE);
            Game.waitScene(8, 10000);
            Game.waitDialog(true, 5000);
            System.out.println("question " + Game.getInt("messageCode"));
            Game.press(Game.FIRE);
            Game.waitScene(15, 20000);
            System.out.println("continued " + Game.getInt("playerCharacter") + " " + opponent() + " " + Game.getInt("stage")
                + " " + Game.getInt("storyScore"));
        } catch (Throwable t) {
            t.printStackTrace(System.out);
        }
        // Ends the JVM whatever game threads are still running.
        System.exit(0);
    }

    /** Main menu Story, the difficulty row (0 to 2), the character cell reached by keys, the match. */
    static void newStory(int difficulty, int[] keys) throws Exception {
        Game.press(Game.FIRE);
        Game.waitScene(7, 10000);
        // One DOWN per row below the first.
        for (int i = 0; i < difficulty; i++) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
        Game.waitScene(23, 20000);
        for (int i = 0; i < keys.length; i++) {
            Game.press(keys[i]);
        }
        Game.press(Game.FIRE);
        Game.waitScene(15, 20000);
    }

    static int state() throws Exception {
        return Game.getInt("screenState");
    }

    /** Presses select until the game shows the given scene (panels take input only when shown). */
    static void selectUntil(int scene, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (Game.scene() != scene) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("scene " + scene + " not reached; at scene " + Game.scene() + ", state " + state());
            }
            // Presses again on each pass, since a panel not yet shown ignores the press.
            Game.press(Game.FIRE);
        }
        Game.waitScene(scene, 20000);
    }

    /** The opponent of the current story fight. */
    static int opponent() throws Exception {
        // The order is indexed by stage.
        return ((int[]) Game.get("opponentOrder"))[Game.getInt("stage")];
    }

    /** The game's saved record (record 1 of its store), read through the device's RMS. */
    static byte[] record() throws Exception {
        // With false this throws if the store is absent. finally closes it on every path.
        RecordStore rs = RecordStore.openRecordStore("SampleApp_v003", false);
        try {
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    /** The game thread still runs and no message handler has thrown. */
    static void assertClean() throws Exception {
        assertEquals("game thread ended", 0, Game.getInt("exitCode"));
        String err = ERR.toString();
        // A stack trace through GameCanvas means a message handler threw.
        assertFalse(err, err.indexOf("at GameCanvas") >= 0);
    }

    // ---- rule tests: the board of a running match, changed while the game loop is held ----

    static final int CRASH = 6, DIAMOND = 7, BLOCK = 8;

    /** Holds the game loop (the loop idles while the MIDlet is paused) so the board can be set. */
    static void hold() throws Exception {
        // The sleep gives the loop time to reach its idle check before the board is touched.
        Game.set("stopped", Boolean.TRUE);
        Thread.sleep(150);
    }

    static void release() throws Exception {
        Game.set("stopped", Boolean.FALSE);
    }

    static Player[][] board() throws Exception {
        return (Player[][]) Game.get("board");
    }

    static Player cell(int col, int row) throws Exception {
        return board()[col][row];
    }

    /** Holds the loop and gives an empty well, a fresh pass, full rival health and no charge. */
    static void reset() throws Exception {
        hold();
        Player[][] b = board();
        // The board is 6 columns by 28 rows.
        for (int c = 0; c < 6; c++) {
            for (int r = 0; r < 28; r++) {
                b[c][r] = null;
            }
        }
        String[] zero = {"score", "roundScore", "clearCount", "totalGemArea", "allClearCount", "chainCount", "bestChain",
            "sessionMaxChain", "pendingGarbage", "enemyCharge"};
        for (int i = 0; i < zero.length; i++) {
            Game.set(zero[i], Integer.valueOf(0));
        }
        // These fields are bytes, so Byte values are set.
        Game.set("clearStep", Byte.valueOf((byte) 0));
        Game.set("screenState", Byte.valueOf((byte) 0));
        Game.set("enemyHealth", Integer.valueOf(1200));
        Game.set("attackHalved", Boolean.FALSE);
        Game.set("suppressGameOver", Boolean.FALSE);
        Game.set("sideMoved", Boolean.FALSE);
        Player[] next = (Player[]) Game.get("nextTiles");
        // Fresh next tiles, so no pair left over from an earlier pass comes in.
        next[0] = new Player();
        next[1] = new Player();
    }

    /** Puts a block of the given kind and colour (2 to 5) on the board; subtype for block parts. */
    static void put(int col, int row, int kind, int colour, int subtype) throws Exception {
        Player p = new Player();
        p.column = (byte) col;
        p.row = (byte) row;
        p.kind = (byte) kind;
        p.variant = (byte) colour;
        p.subtype = (byte) subtype;
        p.setup(false);
        board()[col][row] = p;
    }

    /** Puts a 2x2 power gem with its bottom-left part at col, row. */
    static void powerGem(int col, int row, int colour) throws Exception {
        // Subtypes by corner: 1 bottom-left, 3 bottom-right, 7 top-left, 9 top-right. row - 1 is
        // the row above.
        put(col, row, BLOCK, colour, 1);
        put(col + 1, row, BLOCK, colour, 3);
        put(col, row - 1, BLOCK, colour, 7);
        put(col + 1, row - 1, BLOCK, colour, 9);
    }

    /** Sets the falling pair: the pivot at col, row 16, the orbit above it or (right) beside it. */
    static void pair(int col, int pivotKind, int pivotColour, int orbitKind, int orbitColour, boolean right) throws Exception {
        Player p = (Player) Game.get("pivotBlock");
        Player o = (Player) Game.get("orbitBlock");
        p.kind = (byte) pivotKind;
        p.variant = (byte) pivotColour;
        o.kind = (byte) orbitKind;
        o.variant = (byte) orbitColour;
        p.column = (byte) col;
        o.column = (byte) (right ? col + 1 : col);
        p.row = 16;
        // Row 15 is above row 16, since rows count downward.
        o.row = (byte) (right ? 16 : 15);
        // The pair starts from rest, with no partial step and no speed.
        p.subStep = o.subStep = p.velocity = o.velocity = 0;
        p.subtype = o.subtype = 0;
        p.active = o.active = false;
        p.setup(true);
        o.setup(false);
    }

    /** Releases the loop, hard-drops the pair (UP) and waits until the lock and clear pass ends. */
    static void drop() throws Exception {
        release();
        Game.press(Game.UP);
        pass();
    }

    /** Waits until the pair has landed and the lock and clear pass has ended, then holds the loop. */
    static void pass() throws Exception {
        long end = System.currentTimeMillis() + 15000;
        boolean landed = false;
        // landed turns true once the state leaves 0. After that the wait goes on while the state
        // is 4.
        while (!landed || state() == 4) {
            landed |= state() != 0;
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the clear pass did not end");
            }
            Thread.sleep(5);
        }
        // Holding here keeps the next pair still while the test reads the board.
        hold();
    }

    /** The damage the rival takes from an attack of the given points in the current fight. */
    static int damage(int attack) throws Exception {
        int stage = Game.getInt("stage");
        // Integer math truncates. Attack 300 with a stat sum of 1500 gives 450; attack 7 with 1100
        // gives 7, not 7.7.
        return attack * (Updatable.RIVAL_STATS[opponent()][2] + Updatable.STAGE_STAT_ADDITIONS[stage][2]) / 1000;
    }
}
