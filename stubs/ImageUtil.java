// Stand-in for the outside "more games" promotion module, which cannot be had here. The main menu
// still shows its "more games" entry; choosing it opens a plain screen saying that more games are
// not available, which Select or Back closes. The module's other features stay off.

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class ImageUtil {

    private static int width = 176;
    private static int height = 220;

    // Only the screen size is kept, for paint.
    static void initialize(MIDlet midlet, Canvas canvas, int w, int h) {
        width = w;
        height = h;
    }

    // Any answer other than -1 (remove) and 0..2 (replace with an entry flagged for a side image)
    // leaves the menu's own plain "more games" entry in place.
    static int pollInput() {
        return 3;
    }

    // Only called for entries flagged for a side image, which pollInput never asks for. Draws
    // nothing; false means no extra repaint is needed.
    static boolean drawImage(Graphics g, Image img, int x, int y, int anchor) {
        return false;
    }

    // No promotion prompt after the ending.
    static boolean isActive() {
        return false;
    }

    // The notice needs no set-up.
    static void showText(String title, int lang) {
    }

    // Select (25) or Back (26) closes the notice.
    static boolean prepareSound(int action) {
        return action == 25 || action == 26;
    }

    // Nothing else draws on this screen, so the whole screen is filled.
    static void paint(Graphics g) {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int line = font.getHeight();
        int x = width >> 1;
        int y = (height >> 1) - line * 3 / 2;
        g.setClip(0, 0, width, height);
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);
        g.setColor(0xffffff);
        g.setFont(font);
        g.drawString("More games are not", x, y, Graphics.TOP | Graphics.HCENTER);
        g.drawString("available here.", x, y + line, Graphics.TOP | Graphics.HCENTER);
        g.drawString("Press 5 to go back.", x, y + line * 2, Graphics.TOP | Graphics.HCENTER);
    }

    // Interruptions need no handling.
    static void setActive(boolean interrupted) {
    }

    // The second promotion entry (menu item 42) stays removed, so start, reset and render are
    // never reached.
    static boolean isReady() {
        return false;
    }

    static void start() {
    }

    static void reset(int action) {
    }

    static void render(Graphics g) {
    }
}
