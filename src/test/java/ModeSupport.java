/**
 * Test helper for the match jobs: picks main menu items and follows the match's screen states.
 */
final class ModeSupport {
    private ModeSupport() {
    }

    /** On the main menu, moves down to the item with the given text id and selects it. */
    static void choose(int itemId) throws Exception {
        int[] items = (int[]) Game.get("itemFlags");
        // At most 12 presses, so a missing id selects whatever row is highlighted rather than
        // looping forever.
        for (int i = 0; i < 12 && (items[Game.getInt("selectedIndex")] & 0xfffffff) != itemId; i++) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
    }

    /**
     * Polls every 20 ms and fails with the state it was stuck at.
     */
    static void waitState(int state, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (Game.getInt("screenState") != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("screen state " + state + " not reached; at " + Game.getInt("screenState"));
            }
            Thread.sleep(20);
        }
    }

    /** Dismisses the match's intro panel and waits until the player has control. */
    static void play() throws Exception {
        waitState(1, 5000);
        Game.press(Game.FIRE);
        waitState(0, 10000);
    }

    /** Waits until the match's message panel plays the given animation (8 = won). */
    static void waitPanel(int anim) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (((Sprite) Game.get("messagePanel")).state != anim) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("panel " + anim + " not shown");
            }
            Thread.sleep(20);
        }
    }

    static int best(int mode, int character) throws Exception {
        // Characters are numbered from 1, the table from 0.
        return ((int[][]) Game.get("bestScores"))[mode][character - 1];
    }
}
