import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.junit.Test;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

/** The game's pack reader and string tables, on packs made here (no device needed). */
public class PackRulesTest {
    /** Writes a one-sub-pack file on the class path: entry i is flags[i] then its payload. */
    static void pack(String name, int[] flags, byte[][] payloads) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int n = flags.length;
        le(out, n, 2);
        le(out, 1, 2);
        le(out, 0, 2);
        // 6 header bytes plus n + 1 four-byte offsets; the last offset marks the end of the data.
        // For n = 3, entry 0 starts at 22.
        int off = 10 + 4 * n;
        for (int i = 0; i <= n; i++) {
            le(out, off, 4);
            off += i < n ? 1 + payloads[i].length : 0;
        }
        for (int i = 0; i < n; i++) {
            out.write(flags[i]);
            out.write(payloads[i]);
        }
        // Written beside the compiled test class so the game can open it as a class path resource.
        File root = new File(PackRulesTest.class.getResource("/PackRulesTest.class").toURI()).getParentFile();
        FileOutputStream f = new FileOutputStream(new File(root, name));
        f.write(out.toByteArray());
        f.close();
    }

    static void le(ByteArrayOutputStream out, int v, int bytes) {
        for (int i = 0; i < bytes; i++) {
            // Low byte first; ByteArrayOutputStream.write keeps only the low 8 bits of each
            // shifted value.
            out.write(v >> 8 * i);
        }
    }

    static byte[] lzma(byte[] data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Passing the length writes an .lzma header that holds the uncompressed size.
        LZMAOutputStream z = new LZMAOutputStream(out, new LZMA2Options(), data.length);
        z.write(data);
        z.finish();
        return out.toByteArray();
    }

    static Object call(String method, Class type, Object arg) throws Exception {
        return Game.call(method, type == null ? new Class[0] : new Class[] {type}, type == null ? new Object[0] : new Object[] {arg});
    }

    @Test
    public void readsPlainAndCompressedEntriesInAnyOrder() throws Exception {
        // Words picked by a small generator: literals, near and far matches and repeats.
        StringBuffer sb = new StringBuffer();
        String[] words = {"red ", "blue ", "green ", "gem ", "chain ", "counter ", "drop "};
        int seed = 7;
        for (int i = 0; i < 6000; i++) {
            // A fixed seed gives the same text every run; >>> keeps the word index non-negative.
            seed = seed * 1103515245 + 12345;
            sb.append(words[(seed >>> 16) % words.length]);
            // A number every 97 words, so the text is more than the seven words.
            if (i % 97 == 0) {
                sb.append(i);
            }
        }
        byte[] text = sb.toString().getBytes("UTF-8");
        // Only entry 1 holds compressed data, under flag 130; entries 0 and 2 are plain.
        pack("/t8pack", new int[] {3, 130, 0}, new byte[][] {"alpha".getBytes(), lzma(text), "omega".getBytes()});
        GameCanvas.loadData("/t8pack");
        assertArrayEquals(text, GameCanvas.getBlock(1));
        assertEquals(3, GameCanvas.entryFlagValue);
        // The entry after a compressed one starts where the compressed one ends.
        assertArrayEquals("omega".getBytes(), GameCanvas.getBlock(2));
        assertEquals(0, GameCanvas.entryFlagValue);
        // Reading backwards reopens the pack.
        assertArrayEquals("alpha".getBytes(), GameCanvas.getBlock(0));
        assertEquals(3, GameCanvas.entryFlagValue);
        assertArrayEquals(text, GameCanvas.getBlock(1));
    }

    @Test
    public void stringTablesDecodeByEndOffsets() throws Exception {
        // The language table: a count, then the END offset of each string, then UTF-8 text.
        byte[] yes = "YES".getBytes("UTF-8");
        byte[] other = "\u00c4RGER".getBytes("UTF-8");
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        le(t, 3, 4);
        le(t, yes.length, 4);
        le(t, yes.length, 4);
        le(t, yes.length + other.length, 4);
        t.write(yes);
        t.write(other);
        // Needed for the non-ASCII string to decode.
        Game.set("charsetName", "UTF-8");
        call("loadStringData", InputStream.class, new ByteArrayInputStream(t.toByteArray()));
        call("buildStringCache", null, null);
        assertEquals("YES", call("decodeString", Integer.TYPE, new Integer(0)));
        // An empty entry decodes to null.
        assertNull(call("decodeString", Integer.TYPE, new Integer(1)));
        assertEquals("\u00c4RGER", call("decodeString", Integer.TYPE, new Integer(2)));

        // The sound-type table "/0": a count byte, then a length byte and the bytes of each.
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        s.write(2);
        s.write(11);
        s.write("audio/x-wav".getBytes());
        s.write(10);
        s.write("audio/midi".getBytes());
        File root = new File(PackRulesTest.class.getResource("/PackRulesTest.class").toURI()).getParentFile();
        FileOutputStream f = new FileOutputStream(new File(root, "t8table"));
        f.write(s.toByteArray());
        f.close();
        // Resources open once a pack has been opened (loadData sets the state).
        Game.set("loadState", new Integer(1));
        call("loadStringTable", String.class, "/t8table");
        // Index 1 is the second string in the table.
        assertEquals("audio/midi", GameCanvas.getString(1));
        // Past the end gives "".
        assertEquals("", GameCanvas.getString(2));
    }
}
