import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A bank of modules, frames, animations and palettes read from one pack entry (layout: load(),
 * which reads it field by field). There is no drawn art: a frame is painted as filled rectangles
 * of its modules' sizes in the current palette's colours. A font is a bank too; its text is drawn
 * with the device's plain system font in the colour of module 0 of the current palette.
 */
final class ImageBank
{
    // Number of palettes.
    int paletteCount;
    // offsets[frame] .. offsets[frame + 1] are the frame's module entries, tiles[entry] the
    // entry's module id and kinds[module] the module's kind byte.
    int[] offsets;
    byte[] tiles;
    byte[] kinds;
    // animOffsets[anim] .. animOffsets[anim + 1] index animFrames (frame ids) and durations (ms);
    // Sprite steps through them.
    int[] animOffsets;
    int[] animFrames;
    int[] durations;
    // Extra gap between text lines, in pixels.
    int spacing;

    static int lastWidth, textHeight;
    static int[] palette;
    static int[] spanBuffer;

    private byte[] widths, heights;
    private short[] xs, ys;
    // colours[p * moduleCount + m] is module m's colour in palette p.
    private int[] colours;
    private int pal;
    // Bit p is set once palette p has been cached.
    private int cached;
    private byte[] src;
    private int pos;

    ImageBank()
    {
    }

    /**
     * Reads the pack entry at offset, in order: palette count (1 byte); module count (2); each
     * module's width, height and kind (1 byte each); palette count x module count colours (4 bytes
     * each); frame count (2), then per frame an entry count (1) and entries of module id (1), x
     * (2), y (2); animation count (2), then per animation a step count (1) and steps of frame id
     * (2) and duration (2).
     */
    void load(byte[] data, int offset)
    {
        src = data;
        pos = offset;
        paletteCount = read(1);
        int count = read(2);
        widths = new byte[count];
        heights = new byte[count];
        kinds = new byte[count];
        for (int i = 0; i < count; i++)
        {
            widths[i] = (byte)read(1);
            heights[i] = (byte)read(1);
            kinds[i] = (byte)read(1);
        }
        colours = new int[paletteCount * count];
        for (int i = 0; i < colours.length; i++)
        {
            colours[i] = read(4);
        }
        // offsets[0] stays 0, and each frame's entries directly follow those of the frame before.
        offsets = new int[(count = read(2)) + 1];
        // An entry takes 5 bytes, so the bytes left bound the number of entries.
        tiles = new byte[(data.length - pos) / 5];
        xs = new short[tiles.length];
        ys = new short[tiles.length];
        for (int i = 0; i < count; i++)
        {
            offsets[i + 1] = offsets[i] + read(1);
            for (int e = offsets[i]; e < offsets[i + 1]; e++)
            {
                tiles[e] = (byte)read(1);
                xs[e] = (short)read(2);
                ys[e] = (short)read(2);
            }
        }
        animOffsets = new int[(count = read(2)) + 1];
        // A step takes 4 bytes, so, as for tiles, the bytes left bound the number of steps.
        animFrames = new int[(data.length - pos) / 4];
        durations = new int[animFrames.length];
        for (int i = 0; i < count; i++)
        {
            animOffsets[i + 1] = animOffsets[i] + read(1);
            for (int e = animOffsets[i]; e < animOffsets[i + 1]; e++)
            {
                animFrames[e] = read(2);
                durations[e] = read(2);
            }
        }
        // Dropped so the bank does not hold on to the pack bytes after loading.
        src = null;
    }

    // Reads an unsigned little-endian number of n bytes.
    private int read(int n)
    {
        int v = 0;
        for (int i = 0; i < n; i++)
        {
            // Example: bytes 0x34 0x12 with n = 2 give 0x1234. With n = 4 a last byte of 128 or
            // more gives a negative int.
            v |= (src[pos++] & 255) << (i << 3);
        }
        return v;
    }

    // Nothing is decoded, so caching only records which palettes were asked for; a queued
    // palette counts the same as a built one.
    void setCacheFlag(boolean queue)
    {
    }

    void buildCache(int palette, int firstModule, int lastModule, int x)
    {
        // Java takes the shift count mod 32, so only palettes 0..31 have bits of their own.
        cached |= 1 << palette;
    }

    void buildAnimCache(int palette, int anim, int x)
    {
        cached |= 1 << palette;
    }

    void buildFrameCache(int palette, int frame, int x)
    {
        cached |= 1 << palette;
    }

    void finishCache(boolean free)
    {
    }

    void release()
    {
        cached = 0;
    }

    void releaseImage(int palette, int x)
    {
        cached &= ~(1 << palette);
    }

    boolean isImageLoaded(int palette)
    {
        return (cached >> palette & 1) != 0;
    }

    boolean isImageQueued(int palette)
    {
        return (cached >> palette & 1) != 0;
    }

    int cellIndex(int anim, int frameInAnim)
    {
        // Returns a frame id; frameInAnim counts from the animation's first step.
        return animFrames[animOffsets[anim] + frameInAnim];
    }

    int cellCount(int frame)
    {
        return offsets[frame + 1] - offsets[frame];
    }

    void setPalette(int p)
    {
        pal = p;
    }

    int getFrameWidth(int frame)
    {
        return extent(frame, xs, widths);
    }

    int getFrameHeight(int frame)
    {
        return extent(frame, ys, heights);
    }

    // Size of the frame's bounding box along one axis; 0 for a frame without modules.
    private int extent(int frame, short[] at, byte[] size)
    {
        // Starting at the extremes lets the first entry set both bounds. Example: an entry at 2 of
        // size 10 and one at -3 of size 4 give lo -3, hi 12 and an extent of 15.
        int lo = Integer.MAX_VALUE;
        int hi = Integer.MIN_VALUE;
        for (int e = offsets[frame]; e < offsets[frame + 1]; e++)
        {
            lo = Math.min(lo, at[e]);
            hi = Math.max(hi, at[e] + (size[tiles[e] & 255] & 255));
        }
        return hi > lo ? hi - lo : 0;
    }

    // The flags and the two extra arguments are always 0.
    void draw(Graphics g, int frame, int x, int y, int flags, int a, int b)
    {
        for (int e = offsets[frame]; e < offsets[frame + 1]; e++)
        {
            int m = tiles[e] & 255;
            // kinds.length is the module count, so this picks module m in the row of palette pal.
            g.setColor(colours[pal * kinds.length + m]);
            // Entry positions are offsets from x and y, and sizes are read as 0..255.
            g.fillRect(x + xs[e], y + ys[e], widths[m] & 255, heights[m] & 255);
        }
    }

    // The char map is accepted but not used: the system font has every character.
    void setCharMap(short[] map)
    {
    }

    private static Font font()
    {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    int getLineHeight()
    {
        return font().getHeight();
    }

    int getSpacing()
    {
        return spacing;
    }

    // Restores the default drawing state: no extra line spacing.
    void resetSpacing()
    {
        spacing = 0;
    }

    // Sets lastWidth to the widest line and textHeight to the height of all '\n' lines.
    void measure(String s, char[] alt)
    {
        // An unbounded width means only '\n' breaks lines.
        short[] lines = layoutText(s, Integer.MAX_VALUE, false);
        lastWidth = 0;
        for (int i = 0; i < lines[0]; i++)
        {
            lastWidth = Math.max(lastWidth, font().substringWidth(s, lines[2 * i + 1], lines[2 * i + 2] - lines[2 * i + 1]));
        }
        // Spacing only goes between lines: 3 lines of height 12 with spacing 2 give 3 * 14 - 2 =
        // 40. An empty string still counts as one line.
        textHeight = lines[0] * (getLineHeight() + spacing) - spacing;
    }

    void drawString(Graphics g, String s, int x, int y, int anchor)
    {
        drawSubstring(g, s, x, y, anchor, 0, s.length());
    }

    // Draws s[start, end) as a page, one line per '\n'.
    void drawSubstring(Graphics g, String s, int x, int y, int anchor, int start, int end)
    {
        // Cut first so the layout offsets are relative to the piece that is drawn.
        s = s.substring(start, end);
        drawText(g, s, layoutText(s, Integer.MAX_VALUE, false), x, y, 0, -1, anchor, -1);
    }

    String wrapText(String s, int width)
    {
        short[] lines = layoutText(s, width, false);
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines[0]; i++)
        {
            // A line broken at a space ends before it and the next starts after it, so that space
            // is dropped.
            text.append(i > 0 ? "\n" : "").append(s.substring(lines[2 * i + 1], lines[2 * i + 2]));
        }
        return text.toString();
    }

    /**
     * Breaks s at '\n' and, where a line would be wider than width, at its last space that
     * fits. [0] is the line count; line i runs from [2i+1] to [2i+2] (exclusive) in s.
     */
    short[] layoutText(String s, int width, boolean b)
    {
        int n = s.length();
        // Every break uses its own space or '\n' position in 0..n, so there are at most n + 1
        // lines and 2n + 3 entries. Offsets must stay within 32767 to fit a short.
        short[] lines = new short[2 * n + 3];
        int count = 0;
        int start = 0;
        // The last space of the current line, or below start if it has none.
        int space = -1;
        for (int i = 0; i <= n; i++)
        {
            // The end of the string acts as a final '\n', so the last line is always recorded.
            char c = i < n ? s.charAt(i) : '\n';
            if (c != ' ' && c != '\n')
            {
                continue;
            }
            // The word ending at i does not fit, so the line ends before it.
            if (space >= start && font().substringWidth(s, start, i - start) > width)
            {
                // A word wider than width that has no earlier space on its line stays whole on
                // that line.
                lines[++count * 2 - 1] = (short)start;
                lines[count * 2] = (short)space;
                start = space + 1;
            }
            if (c == '\n')
            {
                lines[++count * 2 - 1] = (short)start;
                lines[count * 2] = (short)i;
                start = i + 1;
            }
            // Also set at '\n', where it ends up just below the new start, meaning "no space yet".
            space = i;
        }
        lines[0] = (short)count;
        return lines;
    }

    /**
     * Draws lineCount lines (-1 = all) of a layoutText table from firstLine on, one line height
     * plus spacing apart. maxChars is always -1 (no limit) and is not used.
     */
    void drawText(Graphics g, String s, short[] lines, int x, int y, int firstLine, int lineCount, int anchor, int maxChars)
    {
        Font f = font();
        int pitch = f.getHeight() + spacing;
        // Asking for more lines than the table holds draws just the rest.
        if (lineCount < 0 || firstLine + lineCount > lines[0])
        {
            lineCount = lines[0] - firstLine;
        }
        // Vertical anchors apply to the whole block, horizontal ones to each line.
        if ((anchor & Graphics.VCENTER) != 0)
        {
            // Example: 3 lines, pitch 14, spacing 2 give a 40 pixel block, so y moves up by 20.
            y -= (lineCount * pitch - spacing) / 2;
        }
        else if ((anchor & Graphics.BOTTOM) != 0)
        {
            y -= lineCount * pitch - spacing;
        }
        // Only the horizontal bits are kept; each line adds TOP itself.
        anchor &= Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT;
        g.setFont(f);
        // Text takes the colour of module 0 in the current palette.
        g.setColor(colours[pal * kinds.length]);
        for (int i = firstLine; i < firstLine + lineCount; i++, y += pitch)
        {
            // LEFT is added when no horizontal bit is set, so every anchor has a horizontal and a
            // vertical part.
            g.drawSubstring(s, lines[2 * i + 1], lines[2 * i + 2] - lines[2 * i + 1], x, y, (anchor == 0 ? Graphics.LEFT : anchor) | Graphics.TOP);
        }
    }

    static int[] getSpanBuffer(int[] buf)
    {
        // buf is not read; all callers share one two-int array.
        if (spanBuffer == null)
        {
            spanBuffer = new int[2];
        }
        return spanBuffer;
    }

    /**
     * Returns the w x h image the pixels become under transform: bit 1 mirrors left-right, bit 2
     * top-bottom, and bit 4 swaps the axes (the source is then h wide and w high).
     */
    static int[] transformPixels(int[] rgb, int w, int h, int transform)
    {
        // Example: w = 2, h = 1 with transform 1 gives out[0] = rgb[1]. With bit 4 a source pixel
        // (sx, sy) sits at row sx of an h-wide image.
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++)
        {
            for (int x = 0; x < w; x++)
            {
                int sx = (transform & 1) != 0 ? w - 1 - x : x;
                int sy = (transform & 2) != 0 ? h - 1 - y : y;
                out[y * w + x] = rgb[(transform & 4) != 0 ? sx * h + sy : sy * w + sx];
            }
        }
        return out;
    }

    static int[] createBuffer(int[] pixels, int w, int h)
    {
        return new int[w * h];
    }
}
