import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements LayoutConstants, Updatable, Runnable {
    private static int mode;
    private static int menuIndex;
    private static int boardBuffer[];
    private static int bestBonuses[];
    private static GameData gameData;
    private static int currentLevel;
    private static int lastSeed;
    private static int selectedIndex2;
    private static int columnCounts[];
    private static boolean debugFlag;
    private static ImageBank fontNormal;
    private static ImageBank fontLarge;
    private static ImageBank fontMedium;
    private static ImageBank borderSprite;
    private static ImageBank cloudSheet;
    private static ImageBank backgroundSprite;
    private static ImageBank avatarSheet;
    private static ImageBank activeSprite;
    private static ImageBank barSheet;
    private static ImageBank bannerSprite;
    private static ImageBank cursorSprite;
    private static byte phase;
    private static int levelScores[][];
    private static int threshold;
    private static Sprite effectMarkerA;
    private static int initialFocus;
    private static int nextScene;
    private static int spriteFlags[];
    private static short glyphWidths[];
    private static int frameTable[][];
    private static int frameData[][];
    private static byte byteBuffer[];
    private static int cache1[];
    private static int cache2[];
    private static int listItems[];
    private static int itemFlags[];
    private static int selectedIndex;
    private static int scrollTop;
    private static int itemCount;
    private static int visibleRows;
    private static int animPhase;
    private static boolean active;
    private static int messageMode;
    private static int lastKey;
    private static String messageKey;
    private static int choice;
    private static boolean hasOption;
    private static int lineHeight;
    private static int defaultChoice;
    private static int pendingAction;
    private static boolean showHint;
    static boolean hasHidden;
    private static boolean fastMode;
    private static boolean isLocked;
    private static boolean extraLevels;
    private static boolean hardMode;
    private static boolean hasProgress;
    private static int levelCheckpoint;
    private static int baseScroll;
    private static Image images[];
    public static ImageBank sprites[];
    private static String basePath;
    private static int introStep;
    private static int introSub;
    private static boolean needsPaint;
    private static boolean animating;
    public static Graphics screenGraphics = null;
    static int screenWidth = 176;
    static int screenHeight = 220;
    static int frameDelta;

    /**
     * Maps the ranges 5..22 and 23..40 onto 0..17, 41 onto 0 and 42..49 onto 0..7; 50..56 are kept
     * and anything outside 0..56 becomes 0. For example 30 gives 7.
     */
    private static int normalizeSpriteIndex(int i) {
        if (i < 0 || i >= 5) {
            if (i >= 5 && i < 23)
                i -= 5;
            else
            if (i >= 23 && i < 41)
                i -= 23;
            else
            if (i >= 41 && i < 42)
                i -= 41;
            else
            if (i >= 42 && i < 50)
                i -= 42;
        }
        if (i < 0 || i >= 57)
            i = 0;
        return i;
    }

    /**
     * Bit 0 requests a load, bit 1 a release and bit 4 only reports work. Returns true after a
     * release or when bit 4 is set, and false after a load.
     */
    private static boolean loadSpriteIfNeeded(int i) {
        boolean flag = false;
        if ((spriteFlags[i] & 1) != 0) {
            if (sprites[i] == null) {
                boolean flag1 = (spriteFlags[i] & 8) != 0;
                boolean flag2 = (spriteFlags[i] & 0x10) != 0;
                boolean flag3 = (spriteFlags[i] & 0x20) != 0;
                if ((spriteFlags[i] & 0x400) != 0)
                    sprites[i] = createSpriteWithFrames(normalizeSpriteIndex(i), null, true, frameData[i]);
                else if ((spriteFlags[i] & 0x80) != 0)
                    sprites[i] = createSpriteWithFrames(normalizeSpriteIndex(i), frameTable[i], false, null);
                else
                    sprites[i] = createSprite(normalizeSpriteIndex(i), glyphWidths[i], 0, 0, flag1, flag2, flag3);
                // The three request bits are cleared once the sprite is built, so the load runs
                // once; bit 0 stays set while the sprite already exists.
                spriteFlags[i] &= 0xfffffff8;
            }
        } else
        if ((spriteFlags[i] & 2) != 0) {
            // a mask of 0xffff releases the whole sprite, otherwise only the marked images
            if ((glyphWidths[i] & 0xffff) == 0xffff) {
                sprites[i].release();
                sprites[i] = null;
                spriteFlags[i] = 0;
            } else {
                int j = getSpriteMask(i);
                for (int k = 0; k < 16; k++)
                    if ((j & glyphWidths[i] & 1 << k) != 0) {
                        sprites[i].releaseImage(k, -1);
                    }

                // Only the release bit is cleared; the other flags of the partly kept sprite stay.
                spriteFlags[i] &= 0xfffffffd;
            }
            glyphWidths[i] = 0;
            flag = true;
        } else
        if ((spriteFlags[i] & 4) != 0)
            flag = true;
        return flag;
    }

    /**
     * k picks the request bit (0 load, 1 release), j is the image mask kept in glyphWidths and l
     * the extra flag bits; the last line overwrites all earlier flags.
     */
    private static void setSpriteState(int i, int j, int k, int l) {
        if (k == 0) {
            boolean flag = (j & ~getSpriteMask(i)) != 0;
            // Precedence makes this (flags & ~7) ^ ~0, so it is true when l asks for any flag bit
            // not already set above the three request bits.
            boolean flag1 = (l & (spriteFlags[i] & 0xfffffff8 ^ 0xffffffff)) != 0;
            // A load is skipped only when the sprite exists, every image in j is already in its
            // mask and l adds no new flag.
            if (sprites[i] != null && !flag && !flag1)
                return;
        } else
        if (k == 1) {
            // A release cancels a pending load; with no sprite built there is nothing to free.
            if ((spriteFlags[i] & 1) != 0)
                spriteFlags[i] = 0;
            if (sprites[i] == null)
                return;
        }
        spriteFlags[i] = 1 << k | l;
        glyphWidths[i] = (short)j;
    }

    private static int findNextActiveSprite(int i) {
        for (int j = i; j < 57; j++)
            if ((spriteFlags[j] & 3) != 0)
                return j;

        return -1;
    }

    private static int countActiveSprites() {
        int i = 0;
        for (int j = 0; j < 57; j++)
            if ((spriteFlags[j] & 1) != 0)
                i++;

        return i;
    }

    /**
     * Bit k is set when image k is loaded, or merely queued if flag 0x20 is set; only 16 images
     * are tracked.
     */
    private static int getSpriteMask(int i) {
        if (sprites[i] == null)
            return 0;
        int j = 0;
        for (int k = 0; k < 16; k++) {
            if (sprites[i].isImageLoaded(k) || (spriteFlags[i] & 0x20) != 0 && sprites[i].isImageQueued(k))
                j |= 1 << k;
        }

        return j;
    }

    /**
     * Records are handled in order until one returns false, which happens after a load is started.
     * The result tells whether another nonzero record follows that one.
     */
    private static boolean hasPendingRecords() {
        int i = findNextRecord(0);
        boolean flag = i == -1;
        while (!flag) {
            boolean flag1 = processRecord(i);
            i = findNextRecord(i + 1);
            flag = !flag1 || i == -1;
        }
        return i >= 0;
    }

    /**
     * Bits 1 and 4 ask for a load, bits 2 and 8 for an unload. Returning true lets the caller go
     * on to the next record.
     */
    private static boolean processRecord(int i) {
        boolean flag = false;
        if (byteBuffer[i] == 0)
            return true;
        if ((byteBuffer[i] & 5) != 0) {
            if (Sprite.isLoaded(i))
                return true;
            try {
                Sprite.load("/3",i,true);
                // Only bit 0 is cleared and only after a successful load. Bit 4 stays, so the
                // record stays nonzero.
                byteBuffer[i] &= -2;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            flag = false;
        } else
        if ((byteBuffer[i] & 0xa) != 0) {
            if (!Sprite.isLoaded(i))
                return true;
            try {
                Sprite.unload(i);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            flag = true;
        }
        return flag;
    }

    private static void setRecordState(int i, int j) {
        switch (j) {
            case 0:
                if (Sprite.isLoaded(i))
                    return;
                break;

            case 1:
                // A record requested with state 2 (bit 4) is not unloaded by state 1; state 3 has
                // no such guard.
                if (Sprite.isLoaded(i) && (byteBuffer[i] & 4) == 4)
                    return;
                if (!Sprite.isLoaded(i)) {
                    // Asking to unload a record that is not loaded just drops its pending load
                    // request.
                    if ((byteBuffer[i] & 5) != 0)
                        byteBuffer[i] = 0;
                    return;
                }
                break;

            case 3:
                if (!Sprite.isLoaded(i)) {
                    if ((byteBuffer[i] & 5) != 0)
                        byteBuffer[i] = 0;
                    return;
                }
                break;

            case 2:
            default:
                break;
        }
        byteBuffer[i] = (byte)(1 << j);
    }

    private static int findNextRecord(int i) {
        for (int j = i; j < 24; j++)
            if (byteBuffer[j] != 0)
                return j;

        return -1;
    }

    /**
     * Bit 0 is cleared once the load succeeds, so this counts loads still pending.
     */
    private static int countLoadedRecords() {
        int i = 0;
        for (int j = 0; j < 24; j++)
            if ((byteBuffer[j] & 1) != 0)
                i++;

        return i;
    }

    /**
     * The ids are copied into itemFlags so flag bits can be added without changing ai.
     */
    private static void setListItems(int i, int ai[], int j) {
        listItems = ai;
        itemCount = listItems.length;
        for (int k = 0; k < itemCount; k++)
            itemFlags[k] = ai[k];

        visibleRows = j;
        scrollTop = 0;
        selectedIndex = i >= 0 ? cache2[i] : 0;
        if (selectedIndex > itemCount)
            selectedIndex = 0;
        // Scrolls so the restored selection sits in the last visible row, e.g. 4 rows and index 6
        // give scrollTop 3.
        if (selectedIndex > visibleRows - 1)
            scrollTop = selectedIndex - (visibleRows - 1);
    }

    private static void removeListItem(int i, boolean flag) {
        boolean flag1 = false;
        for (int j = 0; j < itemCount; j++) {
            if (itemFlags[j] == i) {
                // The matched entry is flagged, then every later entry moves down one place.
                itemFlags[j] |= 0x80000000;
                flag1 = true;
            }
            if (flag1)
                itemFlags[j] = itemFlags[j + 1];
        }

        if (flag1) {
            itemCount--;
            if (selectedIndex > itemCount)
                selectedIndex = 0;
            if (selectedIndex > visibleRows - 1)
                scrollTop = selectedIndex - (visibleRows - 1);
        }
    }

    private static void replaceListItem(int i, int j) {
        for (int k = 0; k < itemCount; k++)
            if (itemFlags[k] == i) {
                itemFlags[k] = j;
                break;
            }

    }

    private static void moveSelection() {
        int i = itemCount;
        // On focus 9 without progress the last entry is hidden while moving; the count is restored
        // after both moves.
        if (initialFocus == 9 && !hasProgress)
            itemCount--;
        int j = findPressedKey();
        if (j == 1 || j == 8) {
            if (hardMode || extraLevels || initialFocus != 9) {
                if (initialFocus != 12)
                    queueSound(1, 13, false);
            }
            // entries with bit 31 set are disabled and skipped
            do {
                selectedIndex--;
                if (selectedIndex < scrollTop)
                    scrollTop--;
                if (selectedIndex < 0) {
                    selectedIndex = itemCount - 1;
                    // Wrapping up shows the last page, e.g. 7 items and 4 rows give scrollTop 3.
                    scrollTop = 0 > itemCount - visibleRows ? 0 : itemCount - visibleRows;
                }
            } while ((itemFlags[selectedIndex] & 0x80000000) == 0x80000000);
            needsPaint = true;
        }
        if (j == 2 || j == 14) {
            if (hardMode || extraLevels || initialFocus != 9) {
                if (initialFocus != 12)
                    queueSound(1, 13, false);
            }
            do {
                selectedIndex++;
                if (selectedIndex > scrollTop + visibleRows - 1)
                    scrollTop++;
                if (selectedIndex == itemCount) {
                    selectedIndex = 0;
                    scrollTop = 0;
                }
            } while ((itemFlags[selectedIndex] & 0x80000000) == 0x80000000);
            needsPaint = true;
        }
        itemCount = i;
        updateLineAnims();
        paintLineAnims();
    }

    private static boolean updateTransition(boolean flag) {
        // A scene request made while idle starts the closing half of the transition.
        if (animPhase != 0 && introStep == 0)
            introStep = -1;
        // A positive introStep opens (introSub grows to 200) and a negative one closes (down to
        // 0). Returns true on the frame either end is reached.
        if (introStep > 0) {
            introSub += 1 * frameDelta;
            needsPaint = true;
            if (introSub > 200) {
                introSub = 200;
                introStep = 0;
                return true;
            }
        } else
        if (introStep < 0) {
            introSub -= 1 * frameDelta;
            needsPaint = true;
            if (introSub <= 0) {
                introSub = 0;
                introStep = 0;
                // When the close ends, animPhase decides what follows: 4 switches to nextScene, 1
                // to phase 4, and 2 or 3 set active and open again.
                if (animPhase == 4)
                    setPhase(nextScene);
                else
                if (animPhase == 1)
                    setPhase(4);
                else
                if (animPhase == 2) {
                    active = true;
                    introStep = 1;
                } else
                if (animPhase == 3) {
                    active = false;
                    introStep = 1;
                }
                if (pendingAction != -1)
                    pendingAction = -1;
                animPhase = 0;
                return true;
            }
        }
        return false;
    }

    private static void drawTransitionBar(int i, int j, int k, int l) {
        // The clip width follows introSub, e.g. introSub 100 gives 88 px centred from x 44.
        int i1 = screenWidth * introSub / 200;
        int j1 = screenWidth - i1 >> 1;
        int k1 = screenHeight;
        setClipRect(screenGraphics, j1, 0, i1, k1);
        createColorImage(i);
        fillTiledClip(screenGraphics, LayoutConstants.PANEL_LEFT, l, LayoutConstants.PANEL_RIGHT, k);
        screenGraphics.setColor(j);
        drawRectangle(screenGraphics, LayoutConstants.PANEL_LEFT, l, LayoutConstants.PANEL_RIGHT, k);
    }

    private static String formatNumber(int i) {
        String s = "";
        String s1 = "";
        int j = 0;
        // Digits are collected lowest first with a comma after each three, then reversed, e.g.
        // 1234567 gives "1,234,567" and 0 gives "0".
        do {
            s1 = s1 + i % 10;
            i /= 10;
            j++;
            if (j == 3 && i > 0) {
                j = 0;
                s1 = s1 + ",";
            }
        } while (i > 0);
        for (int k = s1.length() - 1; k >= 0; k--)
            s = s + s1.charAt(k);

        return s;
    }

    private static void drawList(int i) {
        // Rows are 18 px apart and centred on i, e.g. 4 visible rows and i 110 put the first row
        // at 83.
        int j = i - (((itemCount >= visibleRows ? visibleRows : itemCount) - 1) * 18 >> 1);
        screenGraphics.setColor(0xffffffff);
        if (initialFocus == 6)
            drawArrow(screenWidth >> 1, j - 16, 0, 5);
        for (int k = 0; k < (itemCount >= visibleRows ? visibleRows : itemCount); k++) {
            int l;
            if ((l = (scrollTop + k) % itemCount) >= 0) {
                // The low 28 bits hold the text id; bit 31 disables, bit 30 adds the side image
                // and bit 29 picks style 3.
                String s = listItems != null ? decodeString(itemFlags[l] & 0xfffffff) : decodeString(0) + " " + (l + 1);
                if (initialFocus == 9 && l == 0 || initialFocus == 12 && l == 1)
                    s = s + ": " + (showHint ? decodeString(15) : decodeString(16));
                sprites[52].measure(s.toUpperCase(), null);
                int k1 = ImageBank.textWidth;
                int j1 = ImageBank.textHeight;
                if ((itemFlags[l] & 0x80000000) == 0x80000000)
                    sprites[52].setStyle(2);
                else
                if (k + scrollTop == selectedIndex) {
                    sprites[52].setStyle(0);
                    int l1 = (screenWidth >> 1) - k1 / 2;
                    if ((itemFlags[l] & 0x40000000) == 0x40000000) {
                        l1++;
                        k1--;
                    }
                    // The highlight starts 16 px left of the text and ends 3 px right of it.
                    setLineAnims(l1 - 13 - 3, j - (j1 >> 1), k1 + 13 + 6);
                    paintLineAnims();
                } else {
                    sprites[52].setStyle(1);
                    if ((itemFlags[l] & 0x20000000) == 0x20000000)
                        sprites[52].setStyle(3);
                }
                if (!hasProgress && initialFocus == 9 && itemFlags[l] == 45)
                    sprites[52].setStyle(2);

                if ((itemFlags[l] & 0x40000000) == 0x40000000) {
                    animating = ImageUtil.drawImage(screenGraphics, images[1], LayoutConstants.PANEL_RIGHT + 4, j - 8, 24);
                }

                sprites[52].drawString(screenGraphics, s.toUpperCase(), screenWidth >> 1, j, 3);
            }
            j += 18;
        }

        j -= 18;
        screenGraphics.setColor(0xffffffff);
        if (initialFocus == 6)
            drawArrow(screenWidth >> 1, j + 11, 1, 5);
    }

    private static void setMessage(String s) {
        messageMode = 0;
        lastKey = -1;
        messageKey = s;
        basePath = sprites[52].wrapText(messageKey, LayoutConstants.LAYOUT_LINE_MAX - 20);
        sprites[52].measure(basePath, null);
        lineHeight = ImageBank.textHeight;
        needsPaint = true;
    }

    private static void setMessageCode(int i, int j, boolean flag) {
        messageMode = 1;
        hasOption = flag;
        lastKey = i;
        messageKey = decodeString(i);
        choice = j;
        defaultChoice = j;
        basePath = sprites[52].wrapText(messageKey, LayoutConstants.LAYOUT_LINE_MAX - 20);
        sprites[52].measure(basePath, null);
        lineHeight = ImageBank.textHeight;
        // Message 20 gets 55 px more height than its text.
        if (lastKey == 20)
            lineHeight += 27 + 28;
        needsPaint = true;
    }

    private static void saveRecords() {
        if (mode == 0)
            lastSeed = currentLevel;
        // Layout of the 129 bytes: 0 extraLevels, 1 hardMode, 2 lastSeed, 3 selectedIndex2, 4..12
        // columnCounts[1..9], 13..16 menuIndex, 17..124 the 3 x 9 scores, 125..128 threshold.
        byte abyte0[] = new byte[129];
        String s = "SampleApp_v003";
        byte abyte1[] = readRecord(s);
        int i = 0;
        abyte0[i++] = (byte)(extraLevels ? 1 : 0);
        abyte0[i++] = (byte)(hardMode ? 1 : 0);
        // One byte, read back signed, so only -128..127 comes back as stored.
        abyte0[i++] = (byte)lastSeed;
        if (mode == 0) {
            abyte0[i++] = (byte)selectedIndex2;
            for (int j = 0; j < 9; j++)
                abyte0[i++] = (byte)columnCounts[j + 1];

            writeInt(abyte0, i, menuIndex);
            i += 4;
        } else {
            // keep the stored progress bytes and menu index as they are
            System.arraycopy(abyte1, 3, abyte0, 3, 14);
            i += 14;
        }
        for (int l = 0; l < 3; l++) {
            for (int k = 0; k < 9; k++) {
                writeInt(abyte0, i, levelScores[l][k]);
                i += 4;
            }

        }

        if (mode == 0)
            writeInt(abyte0, i, threshold);
        else
            System.arraycopy(abyte1, i, abyte0, i, 4);
        writeRecord(s, abyte0, 0, abyte0.length);
    }

    private static void loadRecords() {
        String s = "SampleApp_v003";
        byte abyte0[] = readRecord(s);
        // A missing or short record is replaced by one saved from the current values.
        if (abyte0 == null || abyte0.length < 129) {
            saveRecords();
            return;
        }
        baseScroll = cache1[0];
        int i = 0;
        extraLevels = abyte0[i++] == 1;
        hardMode = abyte0[i++] == 1;
        hasProgress = extraLevels || hardMode;
        lastSeed = abyte0[i++];
        selectedIndex2 = abyte0[i++] & 0xff;
        // Column counts are only restored in hard mode; otherwise their 9 bytes are skipped.
        if (hardMode) {
            levelCheckpoint = currentLevel = lastSeed;
            for (int j = 0; j < 9; j++)
                columnCounts[j + 1] = abyte0[i++] & 0xff;

        } else {
            i += 9;
        }
        menuIndex = readInt(abyte0, i);
        i += 4;
        for (int k = 0; k < 3; k++) {
            for (int l = 0; l < 9; l++) {
                levelScores[k][l] = readInt(abyte0, i);
                i += 4;
                // Any positive score counts as progress too.
                hasProgress = hasProgress || levelScores[k][l] > 0;
            }

        }

        threshold = readInt(abyte0, i);
    }

    private static void resetRecords() {
        extraLevels = false;
        hardMode = false;
        hasProgress = false;
        lastSeed = 0;
        selectedIndex2 = 1;
        for (int i = 0; i < 9; i++)
            columnCounts[i + 1] = 0;

        menuIndex = 0;
        for (int j = 0; j < 3; j++) {
            for (int k = 0; k < 9; k++)
                levelScores[j][k] = 0;

        }

        saveRecords();
    }

    // little-endian 32-bit write
    private static void writeInt(byte abyte0[], int i, int j) {
        // 0x01020304 is stored as 04 03 02 01.
        for (int k = 0; k < 4; k++) {
            abyte0[k + i] = (byte)j;
            j >>= 8;
        }

    }

    private static int readInt(byte abyte0[], int i) {
        int j = 0;
        // The top byte shifted by 24 brings the sign back, so negative values round-trip.
        for (int k = 0; k < 4; k++)
            j += (abyte0[i + k] & 0xff) << k * 8;

        return j;
    }

    private static void drawSpriteText(int i, int j, String s, int k, int l, int i1) {
        sprites[i].setStyle(0);
        sprites[i].drawString(screenGraphics, s, k, l, i1);
    }

    // direction k: 0 up, 1 down, 2 left, otherwise right
    private static void drawArrow(int i, int j, int k, int l) {
        if (k != 0 && k != 1) {
            int i1 = i;
            int j1 = j - 5;
            int k1 = j + 5;
            while (j1 <= k1) {
                drawLine(screenGraphics, i1, j1, i1, k1);
                j1++;
                k1--;
                i1 += k == 2 ? -1 : 1;
            }

        } else {
            int i1 = i - 5;
            int j1 = i + 5;
            int k1 = j;
            while (i1 <= j1) {
                drawLine(screenGraphics, i1, k1, j1, k1);
                i1++;
                j1--;
                k1 += k == 0 ? -1 : 1;
            }

        }
    }

    private static void drawBackground(Graphics g) {
        drawGrid(g);
    }

    private static void drawGrid(Graphics g) {
        // 4 x 6 tiles of 44 px cover 176 x 264, more than the 220 px screen height.
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 6; j++)
                sprites[2].drawFrame(g, 0, i * 44, j * 44, 0, 0, 0);

        }

    }

    private static void drawScreen() {
        if (initialFocus == 15 || initialFocus == 25 || initialFocus == 12 || initialFocus == 26 || initialFocus == 14 || initialFocus == 13 || initialFocus == 24) {
            borderSprite.drawFrame(screenGraphics, 0, 0, 41, 0, 0, 0);
            int i = 0;
            if (initialFocus == 24 || initialFocus == 26)
                avatarSheet.drawFrame(screenGraphics, 0, 0, 41, 0, 0, 0);
            // The cloud strip is repeated across the 176 px width at the top and at y 179.
            for (; i * 44 < 176; i++) {
                cloudSheet.drawFrame(screenGraphics, 0, i * 44, 0, 0, 0, 0);
                cloudSheet.drawFrame(screenGraphics, 0, i * 44, 179, 0, 0, 0);
            }

        } else {
            if (initialFocus == 23 || initialFocus == 21) {
                drawGrid(screenGraphics);
                return;
            }
            Image im = images[0];
            drawImageSafe(screenGraphics, im, 0, 0, 20);
        }
    }

    private void drawTitle() {
        // The box is two font heights tall, centred on y 110; x 88 is half the 176 px width.
        drawBorderedBox(10, 110 - fontNormal.getFontHeight(), 156, fontNormal.getFontHeight() << 1);
        fontNormal.drawString(screenGraphics, decodeString(79), 88, 110 - fontNormal.getFontHeight() / 2, 1);
    }
}
