import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * All loader, decoder, string-table and record-store state sits in static fields, so these helpers
 * share one stream, one position and one decoder at a time.
 */
public final class GameCanvas extends Canvas implements LayoutConstants, Updatable, Runnable {
    private static int screenWidth;
    private static int screenHeight;
    private static int centerX;
    private static int centerY;
    private static int frameCount;
    private static boolean paused;
    private static ImageBank fontNormal;
    private static ImageBank fontBold;
    private static ImageBank activeCursorSprite;
    private static ImageBank fontLarge;
    private static Random random;
    private static Sprite[] buttons;
    private static Sprite activeSprite;
    private static Sprite selectedSprite;
    private static int[] intTable;
    private static short[] shortTable;
    private static byte[] byteTable;
    private static String messageKey;
    static boolean running;
    private static long startTime;
    private static long lastTime;
    private String copyrightText;
    private static boolean initialized;
    private Sprite[] animations;
    private static Sprite[] lineAnims;
    private static String basePath;
    private static String baseName;
    private static InputStream dataStream;
    /**
     * 1 opens named resources and 3 reads the preloaded chunk; openStream returns null for
     * anything else.
     */
    private static int loadState;
    private static byte[] chunk;
    private static int bytesRead;
    /**
     * Bytes consumed since the current block's stream was opened. seekBlock compares this with the
     * entry start to decide whether to skip forward or reopen.
     */
    private static int streamPosition;
    /**
     * Byte offsets of the entries in the current block, one more than the entry count, so entry i
     * spans [blockOffsets[i], blockOffsets[i + 1]). With {0, 12, 30}, entry 1 starts at 12 and
     * holds 18 bytes, the first being the flag byte.
     */
    private static int[] blockOffsets;
    private static short blockCount;
    /**
     * First entry number of each block, ascending; block i holds entries from blockOffsets2[i] up
     * to the next start.
     */
    private static short[] blockOffsets2;
    private static int blockIndex;
    /**
     * Flag byte of the last non-empty entry, less 127 when compressed.
     */
    static int entryFlagValue;
    private static boolean compressed;
    private static byte[] skipBuffer;
    private static byte[][] blocks;
    private static byte[] compressedData;
    /**
     * Longs, so the 8-bit shift during renormalization keeps values above 2^31 intact.
     */
    private static long rangeValue;
    private static long rangeCode;
    private static int compressedPos;
    /**
     * Probabilities that the next bit is 0, scaled to 2048.
     */
    private static short[] bitProbs;
    /**
     * Bytes consumed by readSerialized's helpers since readObject reset it.
     */
    private static int readCount = 0;
    private static int stringCount;
    /**
     * Used by decodeString; getString always decodes as UTF-8.
     */
    private static String charsetName = "UTF-8";
    private static byte[] stringBytes;
    private static int[] stringOffsets;
    private static String[] stringCache;
    private static RecordStore recordStore;
    private static int lastColor;
    private static int[] colorPixels;
    private static Image colorImage;
    /**
     * When false, setFlag clears the bits in mask 0x27F.
     */
    private static boolean clipEnabled = true;
    static int dirtyFlags;
    /**
     * Bits 0..4 collect flags set through setFlag.
     */
    private static int failed;

    /**
     * Open an input stream for the current game resource.
     * <p>
     * Depending on the current loading state, the returned stream will read from:
     * <ul>
     * <li>the cached in-memory chunk (if loadState == 3), or</li>
     * <li>the resource with the given name (if loadState == 1).</li>
     * </ul>
     *
     * @param name the resource name to open, if applicable.
     *
     * @return an {@link InputStream} for the game data, or {@code null}
     *         if no suitable stream is available.
     */
    private static InputStream openStream(String name) {
        InputStream stream;

        // Default to no stream; will be overridden based on loading state
        stream = null;

        // If data has already been preloaded in memory as a chunk,
        // wrap it in a ByteArrayInputStream starting at bytesRead.
        if (loadState == 3) {
            // The preloaded chunk is read from bytesRead onward; bytes before that offset are
            // never seen by this stream.
            stream = new ByteArrayInputStream(chunk, bytesRead, chunk.length - bytesRead);
        }
        // Loading from a resource with the given name.
        else if (loadState != 2 && loadState == 1) {
            // The test reduces to loadState == 1. State 2 and every other state except 3 return
            // null.
            stream = openResource(name);
        }

        // Return the created stream, or null if none could be provided.
        return stream;
    }

    /**
     * Release in-memory buffers used for game data.
     * <p>
     * This closes any open {@link InputStream} used for loading and,
     * if the game data was preloaded into memory (loadState == 3),
     * frees the backing byte buffer and hints at the VM to run garbage
     * collection to reclaim the freed memory.
     */
    private static void releaseBuffers() {
        // Close and discard any current input stream so no further
        // reads are performed on the old data.
        closeStream();

        // If data was preloaded as an in-memory chunk, drop the reference
        // so the buffer can be reclaimed by the GC.
        if (loadState == 3) {
            // openStream reads chunk directly, so in state 3 it has to be set again before the
            // next open.
            chunk = null;
        }

        // Hint the VM that now might be a good time to reclaim freed memory.
        System.gc();
    }

    /**
     * Close the currently open input stream (if any) and reset the
     * logical stream position.
     */
    private static final void closeStream() {
        if (dataStream != null) {
            try {
                dataStream.close();
            } catch (Exception e) {
                // Ignore close errors to avoid breaking game flow.
            }
            dataStream = null;
        }

        // Reset even with no stream open, since positions count from the start of the next stream.
        streamPosition = 0;
    }

    /**
     * Seek to and prepare to read from a specific entry in the resource.
     * <p>
     * Locates the block containing the given entry number, opens the
     * appropriate block resource (.1 .. .N) if needed, positions the
     * underlying stream at the start of the requested entry, and computes
     * its size and compression flag.
     *
     * @param blockNumber the logical entry number to seek to.
     *
     * @return the size in bytes of the selected entry data (excluding the
     *         1-byte compression flag).
     */
    private static int seekBlock(int blockNumber) {
        // Find the block index whose range contains blockNumber.
        // Start from the last block and step backwards until
        // blockOffsets2[idx] <= blockNumber.
        int idx;
        // blockOffsets2 holds the first entry number of each block in ascending order, so the
        // backward scan stops at the last block starting at or before blockNumber. With starts {0,
        // 40, 90}, entry 57 falls in block 1 at relative index 17. Callers pass blockNumber >=
        // blockOffsets2[0]; below that the loop ends with idx at -1.
        for (idx = blockCount - 1; idx >= 0; idx -= 1) {
            // If the starting entry number of this block is <= blockNumber,
            // then this block contains the desired entry.
            if (blockOffsets2[idx] > blockNumber) {
                continue;
            }

            break;
        }

        // If the requested block (idx) is not the currently loaded block,
        // switch to the corresponding block resource and reset the stream.
        if (blockIndex != idx) {
            // New block index becomes the current one.
            blockIndex = idx;

            // Discard the previously loaded block, frees memory.
            releaseBuffers();

            // Reopen the appropriate block resource:
            // - block 0 uses the base name
            // - other blocks use base name + "." + blockIndex
            if (blockIndex == 0) {
                // Block 0 is reopened through loadData rather than openStream. It gets the saved
                // name as its argument while baseName itself is cleared for the call.
                String previousName = baseName;
                baseName = null;
                loadData(previousName);
            } else {
                // Blocks after 0 are named baseName + "." + block number, so block 2 opens
                // baseName + ".2". Its offset table is read right after opening, before rel is
                // looked up below.
                dataStream = openStream(new StringBuffer().append(baseName).append(".").append(blockIndex).toString());

                // Read offset table for the new block.
                loadBlockOffsets();
            }
        } else if (dataStream == null) {
            // If the stream is not open but we are on the correct block,
            // reopen it (from base file or indexed block file) as needed.
            if (blockIndex == 0) {
                String previousName = baseName;
                baseName = null;
                loadData(previousName);
            } else {
                // Same block with the stream closed: the offset table still belongs to this block,
                // so only the stream is reopened.
                dataStream = openStream(new StringBuffer().append(baseName).append(".").append(blockIndex).toString());
            }
        }

        // Compute relative index of the requested entry inside the block.
        int rel = blockNumber - blockOffsets2[blockIndex];

        // Entry offset within the block.
        int start = blockOffsets[rel];

        // Entry size in bytes.
        int count = blockOffsets[rel + 1] - blockOffsets[rel];

        // Compare desired position with the current stream position.
        int skip = start;

        // streamPosition counts bytes consumed since the block's stream was opened. These streams
        // are read forward only, so an earlier target means reopening and skipping from zero, and
        // a later one means skipping the difference. At position 30, an entry starting at 12
        // reopens and skips 12; at position 5 it skips 7.
        if (streamPosition != skip) {
            // If we have advanced past the requested entry, we must reopen
            // the stream to restart from the beginning of the block.
            if (streamPosition > skip) {
                // Reopen the underlying stream to restart at block start.
                closeStream();
                // After closeStream the position is 0, so skip keeps the full entry start. Block 0
                // reopens with openStream here, not loadData.
                if (blockIndex == 0) {
                    dataStream = openStream(baseName);
                } else {
                    dataStream = openStream(new StringBuffer().append(baseName).append(".").append(blockIndex).toString());
                }
            } else {
                // Otherwise, just skip the remaining bytes to reach the entry.
                skip -= streamPosition;
            }

            // Skip the bytes.
            skipBytes(skip);
        }

        // Reset the compression flag; will be set if the entry's first byte
        // is 127 or greater.
        compressed = false;

        // If this entry actually contains data, read the leading flag byte.
        // If flag >= 127, treat as compressed and subtract 127 from the
        // stored flag value.
        if (count > 0) {
            // Read flag byte (unsigned).
            int flag = readUnsignedByte() & 0xff;

            // Unused copy of the flag.
            int flagCopy = flag;

            // Only non-empty entries set this. A zero-size entry keeps the previous value and
            // stays uncompressed.
            entryFlagValue = flag;

            // Flag bytes 0..126 mark plain entries. 127..255 mark compressed ones with 127 taken
            // off: a flag of 130 gives a compressed entry with entryFlagValue 3.
            if (flag >= 127) {
                entryFlagValue -= 127;
                compressed = true;
            }

            // Decrement count because we consumed one byte (the flag).
            count--;
        }

        // Return the number of bytes available (excluding the leading flag).
        return count;
    }

    static final byte[] getBlock(int index) {
        return decompressBlock(index);
    }

    /**
     * Skip n bytes in the data stream.
     * <p>
     * For preloaded data (loadState == 3) the skip is done via repeated
     * {@link InputStream#skip(long)}. Otherwise it reads and discards data
     * into a 256-byte buffer.
     */
    private static void skipBytes(int n) {
        // No-op if zero bytes requested.
        if (n == 0) {
            return;
        }

        // If data was preloaded into memory, use stream.skip to jump ahead.
        if (loadState == 3) {
            // Account position optimistically; stream.skip will attempt the skip.
            streamPosition += n;
            // In preloaded mode the position is counted up front, so it grows by n even if skip
            // throws.
            try {
                // Repeatedly call skip until the requested number of bytes
                // have been skipped (handles partial skips).
                for (; n > 0; n = (int) (n - dataStream.skip(n))) {
                    // loop body intentionally empty: skip returns the number
                    // actually skipped. We subtract that amount from n until
                    // no bytes remain.
                }
            } catch (Exception e) {
                // Ignore exceptions from the underlying stream to avoid
                // breaking the game flow; position is already updated.
            }

            return;
        }

        // For non-preloaded streams, allocate a single reusable buffer
        // (256 bytes) and read/discard data in chunks up to that size.
        if (skipBuffer == null) {
            // Allocated once and shared; its contents are never read.
            skipBuffer = new byte[256];
        }

        // Read full 256-byte chunks while more than 256 remain.
        for (; n > 256; n -= 256) {
            // readFully advances streamPosition itself in this branch.
            readFully(skipBuffer, 0, 256);
        }

        // Read any remaining bytes (n <= 256).
        if (n > 0) {
            readFully(skipBuffer, 0, n);
        }
    }

    /**
     * Read a single byte from the current data stream.
     * <p>
     * Returns 0 if an exception occurs while reading. The current
     * logical stream position is incremented by one on each call.
     *
     * @return the next unsigned byte [0..255], -1 at end of stream,
     *         or 0 on read error.
     */
    private static int readUnsignedByte() {
        int value = 0;

        try {
            value = dataStream.read();
        } catch (Exception e1) {
            // Swallow exceptions to avoid breaking game flow;
            // callers treat 0 as a safe default value.
        }

        // Maintain our logical position since we read one byte.
        streamPosition++;

        // The position grows by one on every call, including end of stream (-1) and errors (0).
        return value;
    }

    /**
     * Read an unsigned 16-bit integer (little-endian) from the data stream.
     * <p>
     * Calls two single-byte reads and composes the result as:
     * low byte (lowest 8 bits) | (high byte << 8).
     *
     * @return the next unsigned 16-bit value [0..65535].
     */
    private static int readUnsignedShort() {
        // Read two successive bytes and assemble in little-endian order.
        return readUnsignedByte() & 0xff | (readUnsignedByte() & 0xff) << 8;
    }

    /**
     * Read {@code length} bytes from the data stream into {@code buffer},
     * always starting at index 0 of the buffer ({@code start} is not used).
     * The method loops until all requested bytes have been read or an
     * exception stops it.
     * <p>
     * This method updates the internal {@link #streamPosition} by adding
     * {@code length} regardless of how many bytes were actually read.
     *
     * @param buffer the destination byte array.
     * @param start  not used.
     * @param length the number of bytes to read.
     *
     * @return the number of bytes requested (always {@code length}).
     */
    private static int readFully(byte[] buffer, int start, int length) {
        int offset = 0;
        int remaining = length;

        try {
            // Loop until requested length has been read or an exception
            // prevents further progress.
            while (remaining > 0) {
                int read = dataStream.read(buffer, offset, remaining);

                remaining -= read;
                offset += read;
            }
        } catch (Exception e1) {
            // Swallow exceptions to avoid interrupting game flow.
        }

        // Always advance the logical stream position by the requested amount.
        streamPosition += length;

        return length;
    }

    /**
     * Read and deserialize an object from the selected data entry.
     * <p>
     * Seeks to the requested entry, then either decompresses it into a
     * ByteArrayInputStream (if compressed) or reads directly from the block
     * stream. Advances the stream position by the number of bytes read for
     * uncompressed data.
     *
     * @param index absolute entry index to read from.
     *
     * @return the deserialized object (may be cast by caller),
     *         or {@code null} if deserialization fails.
     */
    private static Object readObject(int index) {
        // Preserve the requested index for potential decompression.
        int blockId = index;

        // Position dataStream at the start of the requested entry and set compressed flag.
        seekBlock(index);

        // Reset read byte counter used by the deserializer.
        readCount = 0;

        Object result;

        // readCount was reset just above, so after a direct read it holds exactly the bytes this
        // entry consumed.
        if (compressed) {
            // Compressed entry: decompress into memory and deserialize
            // from a byte array stream.
            int copyId = blockId;
            byte[] bs = decompressBlock(blockId);

            ByteArrayInputStream stream;
            // This path decodes from an in-memory copy, so streamPosition is left as
            // decompressBlock leaves it.
            result = readSerialized(stream = new ByteArrayInputStream(bs));
        } else {
            // Otherwise deserialize directly from the current data stream.
            result = readSerialized(dataStream);

            // Advance stream position by number of bytes read during deserialization.
            streamPosition += readCount;
        }

        // On the direct path, adding readCount keeps streamPosition equal to the bytes consumed.
        // The next seekBlock relies on that to choose between skipping and reopening.
        return result;
    }

    /**
     * Load a string table from the given resource, if none is loaded yet.
     * <p>
     * The resource format is: block count byte, then for each block:
     * length byte followed by that many data bytes. Temporarily replaces
     * {@code dataStream} with a stream for the given resource name.
     *
     * @param name the resource name to open via {@link #openStream(String)}.
     */
    private static void loadStringTable(String name) {
        // If string table is already loaded, do nothing.
        if (blocks == null) {
            // Save current dataStream so it can be restored after loading the string table.
            InputStream savedStream = dataStream;

            // Open a dedicated stream for the string table resource.
            dataStream = openStream(name);

            // Read number of string blocks (single byte).
            int count;
            // Loads only once: a non-null blocks array skips everything. Layout: one count byte,
            // then per entry a length byte and that many bytes, so at most 255 entries of at most
            // 255 bytes each.
            blocks = new byte[count = readUnsignedByte()][];

            // For each block: read block length (single byte) then read that many bytes.
            for (int i = 0; i < count; i++) {
                int length = readUnsignedByte();

                // Allocate buffer for the block and read its contents.
                blocks[i] = new byte[length];
                // These reads go through dataStream and add to streamPosition, which is not
                // restored along with the stream below.
                readFully(blocks[i], 0, length);
            }

            // Close the string table stream and restore previous stream.
            try {
                dataStream.close();
            } catch (Exception e1) {
                // Ignore close errors.
            }

            dataStream = savedStream;
        }
    }

    /**
     * Return the loaded string for the given index.
     *
     * @param index index in the string table to retrieve.
     *
     * @return the string or an empty string on error/if missing.
     */
    static String getString(int index) {
        // If index out of range return empty string.
        if (index >= blocks.length) {
            // blocks must be loaded first. An index past the end gives "", and a negative one
            // throws.
            return "";
        }

        // Decode string using UTF-8; return empty string on error.
        try {
            // Decoded as UTF-8 on every call, without regard to charsetName and with no caching.
            return new String(blocks[index], "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Decode a single bit with the range decoder, using and updating the
     * probability stored at {@code bitProbs[index]}.
     * <p>
     * The decoder keeps its state in {@code rangeCode}/{@code rangeValue}
     * and may read one byte from {@code compressedData} to renormalize.
     *
     * @param index index into {@code bitProbs} for the probability to use.
     *
     * @return either 0 or 1 depending on the decoded bit.
     */
    private static int decodeBit(int index) {
        // Split the range using 11 bits of probability precision.
        long bound = (rangeValue >> 11) * bitProbs[index];

        // If the current code is below the bound, decoded bit is 0.
        if (rangeCode < bound) {
            // Update range to the lower subrange.
            rangeValue = bound;

            // Make a 0 bit more likely next time.
            bitProbs[index] += 2048 - bitProbs[index] >> 5;

            // Renormalize if the range has become too small.
            if (rangeValue < 16777216L) {
                // Shift in one new byte from compressed data.
                rangeCode = rangeCode << 8 | compressedData[compressedPos++] & 0xff;
                // Each renormalization consumes one byte of compressedData, so compressedData must
                // hold enough bytes for the whole decode. The values are longs, so the 8-bit shift
                // cannot wrap the way a 32-bit int would.
                rangeValue <<= 8;
            }

            // bound splits the range in the ratio p : 2048 - p, with p = bitProbs[index]. With
            // rangeValue 0xFFFFFFFF and p 1024 it is 0x7FFFFC00, about half. After a 0, p grows by
            // (2048 - p) >> 5, because subtraction binds tighter than the shift: 1024 becomes
            // 1056.
            return 0;
        }

        // Otherwise decoded bit is 1, so move into the upper subrange.
        rangeValue -= bound;
        // Taking bound off both keeps rangeCode below the new rangeValue, as long as it was below
        // the old one.
        rangeCode -= bound;

        // Make a 1 bit more likely next time.
        bitProbs[index] -= bitProbs[index] >> 5;

        // Renormalize if the range has become too small.
        if (rangeValue < 16777216L) {
            // Shift in one new byte from compressed data.
            rangeCode = rangeCode << 8 | compressedData[compressedPos++] & 0xff;
            rangeValue <<= 8;
        }

        // After a 1, p shrinks by p >> 5, so 1024 becomes 992. p thus measures how likely a 0 is,
        // out of 2048.
        return 1;
    }

    /**
     * Decode a sequence of {@code bitCount} bits using the probability table
     * starting at index {@code probBase}. This builds an integer where each
     * decoded bit is added as the most-significant remaining bit.
     *
     * @param probBase starting index into {@code bitProbs}.
     * @param bitCount number of bits to decode.
     *
     * @return the decoded unsigned integer value.
     */
    private static int decodeBits(int probBase, int bitCount) {
        // Starting at 1 plants a marker bit, which the return strips off again.
        int result = 1;
        int remaining = bitCount;

        // For each bit: left-shift the accumulator and add the decoded bit.
        while (remaining > 0) {
            // The accumulator doubles as the tree node: node n has children 2n and 2n + 1, so
            // bitCount bits use slots probBase + 1 up to probBase + 2^bitCount - 1. Bits arrive
            // most significant first. For bits 1, 0, 1 the node goes 1, 3, 6, 13, and 13 - 8 gives
            // 5.
            result = (result << 1) + decodeBit(probBase + result);
            --remaining;
        }

        // The initial result started with 1 (sentinel); remove that offset.
        return result - (1 << bitCount);
    }

    /**
     * Decode a length value using a small hierarchical probability scheme.
     * <p>
     * The length is encoded in one of three modes:
     * <ul>
     * <li>short length encoded with 3 bits,</li>
     * <li>medium length adding a base offset and 3 bits,</li>
     * <li>long length adding a larger base offset and 8 bits.</li>
     * </ul>
     *
     * @param probBase     base index into {@code bitProbs}.
     * @param lengthOffset small offset used to select the length subtable.
     *
     * @return the decoded length.
     */
    private static int decodeLength(int probBase, int lengthOffset) {
        // Short length if the first flag bit is 0.
        if (decodeBit(probBase) == 0) {
            // Slot layout from probBase: 0 and 1 hold the choice bits, 2 + 8k the short tree for
            // lengthOffset k, 130 + 8k the medium tree, and 258 the 256-slot long tree. k
            // therefore fits 0..15 without the short trees reaching slot 130. Results fall in
            // 0..7, 8..15 or 16..271; a 1, then a 0, then bits giving 5 decode to 13.
            return decodeBits(probBase + 2 + (lengthOffset << 3), 3);
        }

        // Otherwise check the second bit to choose between medium or long lengths.
        if (decodeBit(probBase + 1) == 0) {
            // Medium length: add base 8 plus decoded 3 bits.
            return 8 + decodeBits(probBase + 130 + (lengthOffset << 3), 3);
        }

        // Long length: base plus decoded 8 bits.
        return 16 + decodeBits(probBase + 258, 8);
    }

    /**
     * Decode a value by reading bits from least-significant to most-significant
     * using indexed probabilities starting at {@code probBase}.
     *
     * @param probBase starting index into {@code bitProbs}.
     * @param bitCount number of bits to decode.
     *
     * @return assembled integer where each decoded bit is placed at 0..bitCount-1.
     */
    private static int decodeReverseBits(int probBase, int bitCount) {
        int index;

        // Start index used for probability table traversal (1 as sentinel).
        index = 1;

        // The node index walks the same tree as in decodeBits, but each bit lands in the result at
        // position i, least significant first. Bits 1, 1, 0 give nodes 1, 3, 7, 14 and value 3.
        int value = 0;

        // Decode bits one at a time, placing them into `value` from LSB to MSB.
        for (int i = 0; i < bitCount; i++) {
            // Decode next bit using the probability path indicated by `index`.
            int b = decodeBit(probBase + index);

            // Shift index left and add the decoded bit to form the next tree index.
            index = (index << 1) + b;

            // Insert the decoded bit into the result at position i.
            value |= b << i;
        }

        return value;
    }

    private static void setClipRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    /**
     * Draw a line using the provided {@link Graphics} context.
     * <p>
     * This is a thin wrapper around {@link Graphics#drawLine(int, int, int, int)}.
     *
     * @param graphics    the {@link Graphics} context to draw into.
     * @param letter      starting X coordinate of the line.
     * @param width       starting Y coordinate of the line.
     * @param transform   ending X coordinate of the line.
     * @param grayscale   ending Y coordinate of the line.
     */
    static final void drawLine(Graphics graphics, int letter, int width, int transform, int grayscale) {
        graphics.drawLine(letter, width, transform, grayscale);
    }

    /**
     * Fill a rectangle in the provided {@link Graphics} context.
     * <p>
     * This is a thin wrapper around {@link Graphics#fillRect(int, int, int, int)}.
     *
     * @param graphics the {@link Graphics} context to draw into.
     * @param x        rectangle X coordinate.
     * @param y        rectangle Y coordinate.
     * @param width    rectangle width in pixels.
     * @param height   rectangle height in pixels.
     */
    static final void fillRectangle(Graphics graphics, int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    /**
     * Draw a rectangle outline using the provided {@link Graphics} context.
     * <p>
     * This is a thin wrapper around {@link Graphics#drawRect(int, int, int, int)}.
     *
     * @param graphics the {@link Graphics} context to draw into.
     * @param x        rectangle X coordinate.
     * @param y        rectangle Y coordinate.
     * @param width    rectangle width in pixels.
     * @param height   rectangle height in pixels.
     */
    static final void drawRectangle(Graphics graphics, int x, int y, int width, int height) {
        graphics.drawRect(x, y, width, height);
    }

    /**
     * Safely draw an {@link Image} at the specified position, anchored at
     * its top-left corner, ignoring exceptions from the drawing operation.
     *
     * @param graphics the {@link Graphics} context to draw into.
     * @param image    the image to draw.
     * @param x        destination X coordinate.
     * @param y        destination Y coordinate.
     * @param anchor   not used; the image is always anchored top-left.
     */
    private static void drawImageSafe(Graphics graphics, Image image, int x, int y, int anchor) {
        try {
            // Exceptions, a null image included, are dropped, so a failed draw leaves the frame as
            // it is.
            graphics.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
        } catch (Exception e1) {
            // Ignore drawing errors for robustness.
        }
    }

    /**
     * Draw an RGB pixel array into a {@link Graphics} context with optional
     * rotation/flipping/mirroring transforms.
     * <p>
     * This helper may transform the supplied {@code rgb} pixel array into a
     * new pixel array (via {@link ImageBank#transformPixels(int[], int, int, int)})
     * when {@code transform != 0}, then resets the graphics translation before
     * calling {@link Graphics#drawRGB(int[], int, int, int, int, int, int, boolean)}.
     *
     * @param graphics   the {@link Graphics} context to draw into.
     * @param rgb        source pixel array (argb packed ints).
     * @param offset     offset in the source pixel array.
     * @param scanlength number of pixels per scanline in the source array.
     * @param x          destination X coordinate.
     * @param y          destination Y coordinate.
     * @param width      area width to draw.
     * @param height     area height to draw.
     * @param alpha      whether alpha channel should be processed.
     * @param ignoreAlpha not used.
     * @param transform  if non-zero, transform type to apply to pixels.
     * @param key        not used.
     */
    static final void drawRgbTransformed(
        Graphics graphics, int[] rgb, int offset, int scanlength,
        int x, int y, int width, int height,
        boolean alpha, boolean ignoreAlpha,
        int transform, int key)
    {
        // Local variables for potentially transformed pixel source
        int[] pixels;
        // Without a transform, the caller's array is drawn as it is. With one, the transformed
        // array is drawn from the same offset.
        pixels = rgb;

        // If a transform is requested, operate on a transformed copy
        if (transform != 0) {
            // If the transform includes swapping width and height, reflect that
            if ((transform & 4) != 0) {
                // swap width/height and update scanlength consistently
                int temp = width;
                width = height;
                height = temp;
                // With bit 4, width and height are swapped before transformPixels gets them, and
                // the row length becomes the swapped width. Without it the caller's scanlength is
                // kept.
                scanlength = width;
            }

            // Produce a transformed pixel buffer (flips, rotations, etc.)
            pixels = ImageBank.transformPixels(rgb, width, height, transform);
        }

        // Save current translate and temporarily reset it for drawRGB call
        int translateX = graphics.getTranslateX();
        int translateY = graphics.getTranslateY();

        // Translation is cleared for drawRGB and added to x and y instead, so the pixels land
        // where they would under the original translation. It is put back right after.
        graphics.translate(-translateX, -translateY);

        // Draw the RGB data at the final destination coordinates
        graphics.drawRGB(pixels, offset, scanlength, x + translateX, y + translateY, width, height, alpha);

        // Restore previous translate
        graphics.translate(translateX, translateY);
    }

    /**
     * Copy a pixel rectangle from an {@link Image} into the supplied
     * {@code rgb} buffer starting at {@code offset}.
     * <p>
     * This is a thin wrapper around {@link Image#getRGB(int[], int, int, int, int, int, int)}.
     *
     * @param im         the source {@link Image} to read from.
     * @param rgb        destination packed-pixel array to populate.
     * @param offset     offset within {@code rgb} to start writing.
     * @param scanlength number of pixels per row in the destination buffer.
     * @param x          source rectangle X coordinate in the image.
     * @param y          source rectangle Y coordinate in the image.
     * @param width      width of the rectangle to read.
     * @param height     height of the rectangle to read.
     */
    public static final void getImageRgb(
        Image im, int[] rgb, int offset, int scanlength, int x, int y, int width, int height)
    {
        // Delegate to Image.getRGB which fills the `rgb` buffer with pixels from the image
        im.getRGB(rgb, offset, scanlength, x, y, width, height);
    }

    /**
     * Deserialize a binary-encoded structure from the given input stream.
     * <p>
     * The encoded stream uses a compact tag/length encoding to represent
     * typed arrays and nested arrays. This method reads a type/length
     * header byte, an 8- or 16-bit length, and then reads elements according
     * to the tag.
     *
     * @param stream the {@link InputStream} to read the serialized representation from.
     *
     * @return the deserialized object (a typed array or nested array),
     *         or {@code null} on error.
     */
    private static Object readSerialized(InputStream stream) {
        Object result;

        // Any exception leaves the result null; nothing is rethrown.
        result = null;

        try {
            int elementType;
            int b;

            // Read the first byte which contains the element type and length presence flags.
            elementType = ((b = readByte(stream)) >> 4);  // high nibble -> element type tag
            // Header byte layout: bits 7..4 are elementType, bit 3 is set for a 16-bit count, bits
            // 2..0 are typeCode. 0x1A, for instance, is elementType 1 with a 16-bit count and
            // typeCode 2, an int[] of 16-bit values.
            int typeCode = b & 7;  // low 3 bits -> structure type code

            int length;

            // If bit 3 is set, a 16-bit element count follows; otherwise a single byte.
            if ((b & 8) != 0) {
                length = readShort(stream);
            } else {
                // At end of stream readByte gives -1; the array allocation then throws and the
                // result is null.
                length = readByte(stream);
            }

            // typeCode 0, 1 and 2 are flat byte, short and int arrays. 3..7 hold nested entries
            // whose element kind comes from typeCode & 3: 0 byte, 1 short, 2 and 3 int.
            switch (typeCode) {
                // New byte[]
                case 0: {
                    byte[] bs = new byte[length];

                    for (int i = 0; i < length; i++) {
                        bs[i] = (byte) readByte(stream);
                    }

                    result = bs;
                    break;
                }

                // New short[]
                case 1: {
                    short[] ss = new short[length];

                    // When the element type tag is 0 the shorts are encoded as signed bytes.
                    if (elementType == 0) {
                        for (int i = 0; i < length; i++) {
                            // elementType 0 stores each short as one signed byte, so 0xFF becomes
                            // -1. Any other tag reads 16 bits little-endian.
                            ss[i] = (byte) readByte(stream);
                        }
                    } else {
                        // Otherwise read 16-bit shorts.
                        for (int i = 0; i < length; i++) {
                            ss[i] = (short) readShort(stream);
                        }
                    }

                    result = ss;
                    break;
                }

                // New int[]
                case 2: {
                    int[] is = new int[length];

                    // Tag 0 -> 8-bit values, tag 1 -> 16-bit values, otherwise 32-bit values.
                    if (elementType == 0) {
                        // Tag 0 sign-extends one byte per element and tag 1 two bytes, so 0xFFFF
                        // under tag 1 becomes -1. Any other tag reads a full 4-byte int.
                        for (int i = 0; i < length; i++) {
                            is[i] = (byte) readByte(stream);
                        }
                    } else if (elementType == 1) {
                        for (int i = 0; i < length; i++) {
                            is[i] = (short) readShort(stream);
                        }
                    } else {
                        for (int i = 0; i < length; i++) {
                            is[i] = readInt(stream);
                        }
                    }

                    result = is;
                    break;
                }

                default: {
                    int sub;
                    Object[] os;

                    switch (sub = typeCode & 3) {
                        case 0: {
                            // If element tag is 2, allocate a 2D array (byte[][]) for rows,
                            // otherwise allocate a 3D byte array (byte[][][]).
                            if (elementType == 2) {
                                // elementType 2 gives a two-level array. Any other tag gives three
                                // levels, whose children must then be two-level arrays of the same
                                // element kind.
                                byte[][] bs = new byte[length][];

                                os = bs;
                            } else {
                                byte[][][] bs = new byte[length][][];

                                os = bs;
                            }
                            break;
                        }

                        case 1: {
                            // Similar to above but for short[][] or short[][][].
                            if (elementType == 2) {
                                short[][] ss = new short[length][];

                                os = ss;
                            } else {
                                short[][][] ss = new short[length][][];

                                os = ss;
                            }
                            break;
                        }

                        default: {
                            // Default to int[][] or int[][][] depending on nesting depth.
                            if (elementType == 2) {
                                int[][] is = new int[length][];

                                os = is;
                            } else {
                                int[][][] is = new int[length][][];

                                os = is;
                            }
                            break;
                        }
                    }

                    // Recursively read nested structures for each element.
                    for (int i = 0; i < length; i++) {
                        // Each child is a complete header-plus-payload entry read by recursion. A
                        // child whose type does not fit the container, say an int[] into a
                        // byte[][], throws on the store, and the whole call returns null. A child
                        // that fails on its own comes back null, is stored, and reading goes on
                        // from wherever the stream stopped.
                        os[i] = readSerialized(stream);
                    }

                    result = os;
                    break;
                }
            }
        } catch (Exception e2) {
            // Ignore errors to avoid forcing callers to handle IO exceptions.
        }

        return result;
    }

    /**
     * Read a single unsigned byte from the provided {@link InputStream}.
     * <p>
     * If a byte was successfully read (>= 0) the read counter {@link #readCount}
     * is incremented. Returns -1 at EOF.
     *
     * @param stream input stream to read from.
     *
     * @return unsigned byte value 0..255 or -1 on EOF.
     *
     * @throws IOException if an I/O error occurs while reading.
     */
    private static int readByte(InputStream stream) throws IOException {
        int read;

        if ((read = stream.read()) >= 0) {
            // Only successful reads count here, so readCount matches bytes actually consumed.
            // readStreamFully instead adds the requested length.
            readCount++;
        }

        return read;
    }

    /**
     * Read a 16-bit unsigned value from the stream.
     * <p>
     * Uses two 8-bit reads composed as low | (high << 8).
     *
     * @param stream input stream to read from.
     *
     * @return 16-bit unsigned value (0..65535).
     * @throws IOException if an I/O error occurs while reading.
     */
    private static int readShort(InputStream stream) throws IOException {
        // Operands evaluate left to right, so the first byte read is the low one: 0x34 then 0x12
        // give 0x1234.
        return readByte(stream) & 0xff | (readByte(stream) & 0xff) << 8;
    }

    /**
     * Read a 32-bit value from the stream.
     * <p>
     * Composed from four 8-bit reads in little-endian order.
     *
     * @param stream input stream to read from.
     *
     * @return 32-bit value as an int (may be negative for values > 2^31).
     * @throws IOException if an I/O error occurs while reading.
     */
    private static int readInt(InputStream stream) throws IOException {
        // Little-endian: 0x78, 0x56, 0x34, 0x12 give 0x12345678, and four 0xFF bytes give -1.
        return readByte(stream) & 0xff | (readByte(stream) & 0xff) << 8
            | ((readByte(stream) & 0xff) << 16 | (readByte(stream) & 0xff) << 24);
    }

    /**
     * Read {@code length} bytes from the provided {@link InputStream}
     * into {@code buffer}, always starting at index 0 of the buffer
     * ({@code offset} is not used).
     * <p>
     * This method loops until all requested bytes have been read or
     * an exception stops it. It always adds {@code length}
     * to {@link #readCount} regardless of how many bytes were actually read.
     *
     * @param stream source input stream.
     * @param buffer destination byte buffer.
     * @param offset not used.
     * @param length number of bytes to read.
     *
     * @return always returns {@code length} (the requested size).
     */
    private static int readStreamFully(InputStream stream, byte[] buffer, int offset, int length) {
        int position = 0;
        int remaining = length;

        try {
            // Loop until the requested number of bytes have been read
            // or an exception stops the read.
            while (remaining > 0) {
                int read = stream.read(buffer, position, remaining);

                // Subtract actual bytes read; loop continues if more needed.
                remaining -= read;
                position += read;
            }
        } catch (Exception e) {
            // Ignore exceptions: the method attempts a best-effort read.
        }

        // Track total bytes requested.
        readCount += length;

        return length;
    }

    /**
     * Load the string data structure from the provided {@link InputStream}.
     * <p>
     * The data layout is:
     * <ul>
     * <li>int stringCount</li>
     * <li>int offsets (stringCount entries, stored from index 1)</li>
     * <li>byte[] rawStringData (offsets provide per-entry length)</li>
     * </ul>
     * The method allocates {@code stringOffsets} and {@code stringBytes}
     * and reads them from the stream.
     *
     * @param stream input stream containing the string table (positioned at its start).
     *
     * @return number of bytes held for the string data (offsets + raw bytes).
     */
    private static int loadStringData(InputStream stream) {
        // Returns the raw length plus 4 bytes per offset slot: 9 raw bytes and a count of 2 give 9
        // + 12 = 21. The shift binds looser than the addition, so the term is (stringCount + 1) <<
        // 2.
        try {
            // Read the number of strings in the table, then allocate offsets
            // array with stringCount+1 entries (the extra entry marks the total length).
            stringOffsets = new int[(stringCount = readInt(stream)) + 1];

            // Read offsets for each string (starting at index 1, leaving index 0 = 0).
            for (int i = 1; i < stringCount + 1; i++) {
                // Index 0 keeps its default 0, and each stored int is the end offset of one
                // string, so string i spans [stringOffsets[i], stringOffsets[i + 1]). With a count
                // of 2 and offsets 5 and 9, the strings are bytes 0..4 and 5..8.
                stringOffsets[i] = readInt(stream);
            }

            // Allocate the raw byte buffer for all strings and read it fully from the stream.
            stringBytes = new byte[stringOffsets[stringCount]];
            // stringOffsets[stringCount] sized this buffer, so it is the total length of all
            // strings.
            readStreamFully(stream, stringBytes, 0, stringBytes.length);
        } catch (Exception e) {
            // Ignore exceptions: a partial load may occur.
        }

        // Return total number of bytes for offsets + raw data.
        return stringBytes.length + (stringCount + 1 << 2);
    }

    /**
     * Decode a single string from the loaded string table.
     * <p>
     * If the string cache is present the cached value is returned directly.
     * Otherwise the requested string is decoded from {@code stringOffsets}
     * and {@code stringBytes} using {@link #charsetName}.
     *
     * @param index index of the string to decode (0-based).
     *
     * @return the decoded {@link String} or {@code null} on error or if empty.
     */
    private static String decodeString(int index) {
        // If a cache exists, return the pre-decoded value.
        if (stringCache != null) {
            // The cache wins over any loaded offset and byte arrays. buildStringCache drops those
            // arrays when it sets the cache.
            return stringCache[index];
        }

        int length;

        try {
            // Length is computed as difference between this and next offset.
            if ((length = stringOffsets[index + 1] - stringOffsets[index]) == 0) {
                // A zero-length entry decodes to null rather than "", and the cache stores that
                // null.
                return null;
            }

            // Create the string from the appropriate slice of stringBytes using charsetName.
            return new String(stringBytes, stringOffsets[index], length, charsetName);
        } catch (Exception e) {
            // On decode error, return null to allow caller to handle missing strings.
        }

        // Decode failures, such as an unsupported charsetName, also give null.
        return null;
    }

    /**
     * Build an in-memory cache of decoded strings to speed up repeated access.
     * <p>
     * After building the cache, the offset/raw arrays are set to null to
     * free memory and GC is hinted.
     */
    private static void buildStringCache() {
        // Create a cache array sized to the number of strings, then populate
        // each entry by decoding the string once.
        String[] strings = new String[stringCount];

        for (int i = 0; i < stringCount; i++) {
            // stringCache is assigned only after this loop, so decodeString reads the raw arrays
            // here. If a cache already exists, the loop copies its entries instead.
            strings[i] = decodeString(i);
        }

        // Store the cache and discard the raw offset/byte arrays to reclaim memory.
        stringCache = strings;

        // With these gone, later lookups are served only from the cache.
        stringOffsets = null;
        stringBytes = null;

        // Encourage VM to perform garbage collection sooner rather than later.
        System.gc();
    }

    /**
     * Clear the string cache and loaded string data to reduce memory usage.
     * <p>
     * Frees decoded strings (sets each element null) and drops references to
     * offset and raw byte arrays so they can be GC'd.
     */
    private static void clearStringCache() {
        if (stringCache != null) {
            // Null out each cached string so they're eligible for GC.
            for (int i = 0; i < stringCount; i++) {
                // The loop is bounded by stringCount, so the count is reset only after the entries
                // are cleared.
                stringCache[i] = null;
            }

            // Drop cache reference itself.
            stringCache = null;
        }

        // Release offsets and raw bytes.
        stringOffsets = null;
        stringBytes = null;

        // Reset accounting value.
        stringCount = 0;
    }

    /**
     * Format a template string by replacing tokens with provided arguments.
     * <p>
     * Only handles tokens in the form: {@code %s<digit>} (e.g. "%s1" -> args[1]).
     * If no '%' is present the original template is returned.
     *
     * @param template template text containing %sN tokens.
     * @param args     array of replacement strings indexed by digit.
     *
     * @return the formatted string with tokens replaced.
     */
    private static String formatString(String template, String[] args) {
        String result = "";

        // If no '%' found, template contains no tokens - return it as-is.
        int indexOf;

        // With no '%', the very same template instance is returned.
        if ((indexOf = template.indexOf('%')) < 0) {
            return template;
        }

        int segStart = 0;
        int pos = 0;

        // Scan through the template looking for '%s' tokens.
        do {
            pos = template.indexOf('%', pos);

            // If no more percent signs or it's the last char, append remainder and stop.
            if (pos < 0 || pos == template.length() - 1) {
                // Also reached when '%' is the last character, which is copied through as text.
                result = new StringBuffer().append(result).append(template.substring(segStart)).toString();
                pos = -1;
                continue;
            }

            // Check for the token - a literal "%s" followed by a digit.
            if (template.charAt(pos + 1) == 's') {
                int digit = -1;

                // Read the following digit if present.
                if (pos + 2 < template.length()) {
                    // A non-digit after "%s" gives a value outside 0..9 and stays literal, as does
                    // "%s" at the very end.
                    digit = template.charAt(pos + 2) - '0';
                }

                // If token is valid append argument replacement, otherwise advance.
                if (digit >= 0 && digit <= 9) {
                    String prefix = new StringBuffer().append(result).append(template.substring(segStart, pos)).toString();

                    // digit indexes args directly, so args needs an entry for every digit used.
                    // "Score %s1 of %s2" with {"", "7", "10"} gives "Score 7 of 10".
                    result = new StringBuffer().append(prefix).append(args[digit]).toString();
                    // Skips the three token characters; the text before the token was appended
                    // just above.
                    segStart = pos + 3;
                    pos = segStart;
                } else {
                    ++pos;
                }

                continue;
            }

            // A '%' not followed by 's' stays in the pending segment and is copied as text.
            ++pos;
        } while (pos >= 0);

        return result;
    }

    /**
     * Close the currently-open RMS record store (if any) and clear the reference.
     */
    private static void closeRecordStore() {
        // Nothing to do if no store is open.
        if (recordStore == null) {
            return;
        }

        try {
            // Close the open record store.
            recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
            // Ignore close errors and continue.
        }

        // Clear reference to allow GC and mark store as closed.
        recordStore = null;
    }

    /**
     * Open the named RMS record store and leave it ready for read/write operations.
     * <p>
     * The method opens (or creates) the store with the given name.
     *
     * @param name the record store name to open.
     */
    private static void openRecordStore(String name) throws RecordStoreException {
        // Open the record store by name, creating it if needed.
        recordStore = RecordStore.openRecordStore(name, true);
    }

    /**
     * Read the first record from the named RMS store and return its bytes.
     * <p>
     * If the store contains records the method returns the content of record 1.
     * If any error occurs, {@code null} is returned.
     *
     * @param name the record store name to read.
     *
     * @return byte[] content of record index 1, or {@code null} on error/none.
     */
    private static byte[] readRecord(String name) {
        byte[] data;

        // Default to null; will be set if we successfully read a record.
        data = null;

        // openRecordStore creates the store when missing, so reading an unknown name leaves an
        // empty store behind and returns null.
        try {
            // Open the record store with the given name to read the data.
            openRecordStore(name);

            // If at least one record exists, read the first record (index 1).
            if (recordStore.getNumRecords() > 0) {
                // Only record 1 is used; any other records are ignored.
                data = recordStore.getRecord(1);
            }
        } catch (RecordStoreException e) {
            // On error, build a debug string (unused) and return null.
            new StringBuffer().append("ERROR! Failed reading from RMS: ").append(e);
            // Any RecordStoreException, a missing record 1 included, yields null. The message
            // built above is discarded.
            data = null;
        }

        // Ensure the record store is closed to free resources.
        closeRecordStore();

        return data;
    }

    /**
     * Write {@code length} bytes from the start of the supplied {@code data}
     * buffer to the named RMS store ({@code offset} is not used).
     * <p>
     * If the store already contains at least one record, the first record
     * (index 1) is replaced; otherwise a new record is added.
     *
     * @param name   the record store name.
     * @param data   the buffer containing bytes to store.
     * @param offset not used.
     * @param length number of bytes to write.
     */
    private static void writeRecord(String name, byte[] data, int offset, int length) {
        // Failures are swallowed, so callers cannot tell whether the write happened.
        try {
            // Open the record store with the given name to store the data.
            openRecordStore(name);

            // If there is at least one record, replace the first record with the new data.
            if (recordStore.getNumRecords() > 0) {
                // Record 1 is overwritten in place, so repeated writes reuse it instead of adding
                // records. Bytes come from index 0 whatever offset says.
                recordStore.setRecord(1, data, 0, length);
            } else {
                // Otherwise add a new record containing the data.
                recordStore.addRecord(data, 0, length);
            }
        } catch (RecordStoreException e) {
            // Ignore write errors to avoid interrupting game flow.
        }

        // Ensure the record store is closed.
        closeRecordStore();
    }

    /**
     * Create or reuse a small 16x16 {@link Image} filled with the given color.
     * <p>
     * The image is only re-created when the color has changed or no image
     * exists yet.
     *
     * @param color packed 0xAARRGGBB color value (alpha-capable).
     */
    public static void createColorImage(int color) {
        // When ImageBank.palette is non-null, its first 256 entries are overwritten with the fill
        // color. It must therefore hold at least 256 ints, and any palette data there is lost.
        int[] pixels;

        // If the requested color differs from the cached color, create a new image.
        if (color != lastColor || colorImage == null) {
            // Cache the new color value.
            lastColor = color;

            // Reuse the shared palette buffer when available to avoid new allocation.
            if ((pixels = colorPixels = ImageBank.palette) == null) {
                // 256 pixels make the 16x16 tile.
                pixels = colorPixels = new int[256];
            }

            // Fill the buffer with the requested color.
            for (int i = 256; i > 0; pixels[--i] = color) ;

            // A new image is made only when the color changes or none exists, so repeated fills
            // with one color reuse it.
            Image image;

            // Create a 16x16 RGB image using the filled pixel buffer and cache it.
            colorImage = image = Image.createRGBImage(pixels, 16, 16, true);
        }
    }

    /**
     * Fill the provided rectangle by tiling the cached {@link #colorImage}
     * into the {@link Graphics} context, limited to the current clip.
     * <p>
     * The method computes the intersection of the requested rectangle with the
     * current clip and then draws the cached color image repeatedly to cover
     * that region (using 16x16 tiles).
     *
     * @param graphics the {@link Graphics} used to perform drawing.
     * @param x        left coordinate of the requested fill area.
     * @param y        top coordinate of the requested fill area.
     * @param width    requested fill width.
     * @param height   requested fill height.
     */
    public static void fillTiledClip(Graphics graphics, int x, int y, int width, int height) {
        Graphics graphicsA = graphics;

        int clipX = graphics.getClipX();

        Graphics graphicsB = graphics;

        int clipY = graphics.getClipY();

        Graphics graphicsC = graphics;

        int clipWidth = graphics.getClipWidth();

        Graphics graphicsD = graphics;

        int clipHeight = graphics.getClipHeight();

        // Intersect the request with the current clip: with clip (0, 0, 240, 320) and request
        // (-10, 300, 50, 40), the area starts at (0, 300) and is 40 by 20.
        int startX = x > clipX ? x : clipX;
        int startY = y > clipY ? y : clipY;

        int tileW = (x + width < clipX + clipWidth ? x + width : clipX + clipWidth) - startX;
        int tileH = (y + height < clipY + clipHeight ? y + height : clipY + clipHeight) - startY;

        // An empty or disjoint intersection draws nothing and leaves the clip untouched.
        if (tileW <= 0 || tileH <= 0) {
            return;
        }

        // Set the clip to the intersection rect, then tile the color image across it.
        setClipRect(graphics, startX, startY, tileW, tileH);

        int endX = tileW + startX;
        int endY = tileH + startY;
        int tx = startX;

        // Tile horizontally and vertically using 16x16 cells.
        while (tx < endX) {
            int ty = startY;

            while (ty < endY) {
                // Tiles start at the intersection's corner and step 16 pixels; the narrowed clip
                // trims the overhang of the last row and column. colorImage must first be set by
                // createColorImage. Without it drawImageSafe swallows the failure and nothing
                // appears.
                drawImageSafe(graphics, colorImage, tx, ty, Graphics.LEFT | Graphics.TOP);
                ty += 16;
            }

            tx += 16;
        }

        // Restore clip to the original values.
        setClipRect(graphics, clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Draw a simple 1-pixel wide border rectangle using
     * {@link #drawGradientLine(Graphics, int, int, int, int, int, int, int)}.
     * <p>
     * The method draws four line segments using the provided color and alpha.
     *
     * @param graphics the {@link Graphics} used for drawing.
     * @param x        left coordinate of the rectangle.
     * @param y        top coordinate of the rectangle.
     * @param width    width of the rectangle.
     * @param height   height of the rectangle.
     * @param argb     packed ARGB color used to render the border (alpha in high byte).
     */
    static void drawBorder(Graphics graphics, int x, int y, int width, int height, int argb) {
        // Split the packed ARGB value into alpha and RGB.
        int alpha = argb >>> 24;
        // The unsigned shift keeps alpha in 0..255 even when the top bit is set. Start and end
        // alpha are equal, so each edge is uniform.
        int rgb = argb & 0xffffff;

        // Draw four lines forming a rectangular border.
        drawGradientLine(graphics, x + 1, y, x + width, y, rgb, alpha, alpha);
        // Edges run from (x, y) to (x + width, y + height) inclusive, as with Graphics.drawRect.
        // The top edge begins at x + 1, so the top-left pixel comes from the left edge alone.
        drawGradientLine(graphics, x, y, x, y + height, rgb, alpha, alpha);
        drawGradientLine(graphics, x + width, y + height, x + width, y, rgb, alpha, alpha);
        drawGradientLine(graphics, x + width + 1, y + height, x, y + height, rgb, alpha, alpha);
    }

    /**
     * Blend a source pixel region into a destination pixel array using an
     * additive blend mode.
     * <p>
     * Each channel is clamped to its 8-bit maximum and alpha is forced to 0xFF.
     * Destination pixels are read and written sequentially from index 0.
     *
     * @param srcPixels    source pixel array to read from (ARGB ints).
     * @param srcOffset    source offset of the current row, advanced by {@code scanlength} per row.
     * @param columnOffset offset added to the row start to get the first source pixel.
     * @param scanlength   source step between rows.
     * @param destPixels   destination pixel array (ARGB ints) to be modified in-place.
     * @param destStart    start value of the row counter.
     * @param destStep     step of the row counter.
     * @param destEnd      end value of the row counter (exclusive).
     * @param lastColumn   number of pixels per row minus one.
     * @param pixelStep    source step between pixels within a row.
     */
    private static final void blendAdd(
        int[] srcPixels, int srcOffset, int columnOffset, int scanlength, int[] destPixels, int destStart,
        int destStep, int destEnd, int lastColumn, int pixelStep)
    {
        // Start with destination index 0.
        int destIndex = 0;
        int row;

        // The row counter only counts rows and must hit destEnd exactly, since the test is !=. The
        // destination is walked as packed rows of lastColumn + 1 pixels.
        for (row = destStart; row != destEnd; row += destStep) {
            int sourceIndex;

            // Start source index at the given offset for the current row.
            sourceIndex = srcOffset + columnOffset;

            // Process pixels across the row.
            for (int column = lastColumn; column >= 0; column--) {
                int srcPixel = srcPixels[sourceIndex];
                int dstPixel = destPixels[destIndex];

                // Isolate channels for source and dest.
                int srcR = srcPixel & 0xFF0000;
                int srcG = srcPixel & 0xFF00;
                int srcB = srcPixel & 0xFF;

                int dstR = dstPixel & 0xFF0000;
                int dstG = dstPixel & 0xFF00;
                int dstB = dstPixel & 0xFF;

                // Sum source and destination channels and clamp to the
                // 8-bit maximum per channel.
                int sumR;

                // Channels stay in place instead of being shifted down, so each is clamped against
                // its own mask; the largest sum, 0x1FE0000 for red, fits in an int. Blue 0x80 plus
                // 0x90 gives 0x110, which is clamped to 0xFF.
                if ((sumR = srcR + dstR) > 0xFF0000) {
                    sumR = 0xFF0000;
                }

                int sumG;

                if ((sumG = srcG + dstG) > 0xFF00) {
                    sumG = 0xFF00;
                }

                int sumB;

                if ((sumB = srcB + dstB) > 0xFF) {
                    sumB = 0xFF;
                }

                // Source and destination alpha are ignored; the result is always opaque.
                destPixels[destIndex] = sumR | sumG | sumB | 0xFF000000;

                // A negative pixelStep walks the source row backwards. scanlength moves the row
                // start once per row.
                sourceIndex += pixelStep;
                ++destIndex;
            }

            srcOffset += scanlength;
        }
    }

    /**
     * Blend a source pixel region into a destination pixel array using a
     * multiply blend mode.
     * <p>
     * The method multiplies per-channel values, shifts down by 6 bits,
     * adds the original destination channel and clamps the result
     * to 8 bits. Alpha is forced to 0xFF. Destination pixels are read and
     * written sequentially from index 0.
     *
     * @param srcPixels    source pixel array to read from (ARGB ints).
     * @param srcOffset    source offset of the current row, advanced by {@code scanlength} per row.
     * @param columnOffset offset added to the row start to get the first source pixel.
     * @param scanlength   source step between rows.
     * @param destPixels   destination pixel array (ARGB ints) to be modified in-place.
     * @param destStart    start value of the row counter.
     * @param destStep     step of the row counter.
     * @param destEnd      end value of the row counter (exclusive).
     * @param lastColumn   number of pixels per row minus one.
     * @param pixelStep    source step between pixels within a row.
     */
    private static final void blendMultiply(
        int[] srcPixels, int srcOffset, int columnOffset, int scanlength, int[] destPixels, int destStart,
        int destStep, int destEnd, int lastColumn, int pixelStep)
    {
        int row;

        int destIndex = 0;

        // Iterate over destination rows stepping by destStep.
        for (row = destStart; row != destEnd; row += destStep) {
            int sourceIndex;

            sourceIndex = srcOffset + columnOffset;

            // Process pixels across the row.
            for (int column = lastColumn; column >= 0; column--) {
                int srcPixel = srcPixels[sourceIndex];
                int dstPixel = destPixels[destIndex];

                // Isolate and extract 8-bit channels for source and destination.
                int srcR = (srcPixel >> 16) & 0xFF;
                int srcG = (srcPixel >> 8) & 0xFF;
                int srcB = srcPixel & 0xFF;

                int dstR = (dstPixel >> 16) & 0xFF;
                int dstG = (dstPixel >> 8) & 0xFF;
                int dstB = dstPixel & 0xFF;

                // Multiply channels, shift down by 6, then add the
                // destination channel and clamp to 255.
                int mulR;

                // Each channel becomes dst + src * dst / 64, clamped to 255: src 32 and dst 100
                // give 50 + 100 = 150. A src of 0 leaves dst as it is, and no src value lowers it.
                if ((mulR = ((srcR * dstR) >> 6) + dstR) > 255) {
                    mulR = 255;
                }

                int mulG;

                if ((mulG = ((srcG * dstG) >> 6) + dstG) > 255) {
                    mulG = 255;
                }

                int mulB;

                if ((mulB = ((srcB * dstB) >> 6) + dstB) > 255) {
                    mulB = 255;
                }

                // Pack channels back into an ARGB pixel with full alpha.
                destPixels[destIndex] = mulR << 16 | mulG << 8 | mulB | 0xFF000000;

                sourceIndex += pixelStep;

                ++destIndex;
            }

            srcOffset += scanlength;
        }
    }

    /**
     * Convert an ARGB color to gray by copying its red channel into the
     * green and blue channels.
     *
     * @param argb given color in packed 0xAARRGGBB format.
     *
     * @return the gray color in packed 0xAARRGGBB format; alpha and red are kept.
     */
    static final int toGrayscale(int argb) {
        // Extract the red channel, keeping the rest of the value intact,
        // then replace the lower channels (green/blue) with the red value.
        int gray = (argb >> 16) & 0xFF & 0xFF;

        // Alpha and red are kept and red is copied into green and blue: 0x80336699 gives
        // 0x80333333.
        return (argb & ~0xFFFF) | (gray << 8) | gray;
    }

    /**
     * Simplified wrapper around
     * {@link #drawRgbTransformed(Graphics, int[], int, int, int, int, int, int, boolean, boolean, int, int)}
     * that draws without any rotation or flipping transforms, always from
     * offset 0 of the pixel array.
     *
     * @param graphics   the {@link Graphics} context to draw into.
     * @param pixels     source pixel array containing packed ARGB pixels.
     * @param offset     not used.
     * @param scanlength scanlength in pixels of the area to draw.
     * @param x          destination x coordinate.
     * @param y          destination y coordinate.
     * @param width      area width.
     * @param height     area height.
     * @param alpha      whether to process alpha channel.
     */
    private static final void drawRgbSimple(
        Graphics graphics, int[] pixels, int offset, int scanlength, int x, int y,
        int width, int height, boolean alpha)
    {
        boolean alphaFlag = alpha;
        int heightCopy = height;
        int widthCopy = width;
        int yCopy = y;
        int xCopy = x;
        int scanlengthCopy = scanlength;
        int[] pixelsCopy = pixels;

        Graphics graphicsCopy = graphics;

        int[] pixelsCopy2 = pixelsCopy;
        Graphics graphicsCopy2 = graphics;

        // Call the fully parameterized helper with no transform (0).
        drawRgbTransformed(graphics, pixelsCopy2, 0, scanlengthCopy, xCopy, yCopy, widthCopy, heightCopy, alphaFlag, true, 0, -1);
    }

    /**
     * Set a specific flag bit in the global dirty flags.
     *
     * @param flag    bit index to set.
     * @param enabled not used; the bit is always set.
     */
    static final void setFlag(int flag, boolean enabled) {
        // Set the requested bit in the global flags word.
        dirtyFlags |= 1 << flag;

        // If clipEnabled is false and the flag is one of the bits in
        // mask 0x27f, clear all of those bits again.
        if (!clipEnabled && (1 << flag & 0x27f) != 0) {
            // Java takes shift counts mod 32, so flag 33 acts as bit 1. 0x27F covers bits 0..6 and
            // 9. While clipEnabled is false, setting any of them clears all of them, the new one
            // included.
            dirtyFlags &= ~0x27f;
        }

        // Flags 0..4 are also recorded in the failed bits.
        if ((1 << flag & 0x1F) != 0) {
            // Bits 0..4 also go into failed, whatever clipEnabled is, and nothing here clears
            // them.
            failed |= 1 << flag;
        }

        return;
    }
}
