import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements LayoutConstants, Updatable, Runnable {


    /**
     * Reports whether any tile in the sprite's current layout cell has kind 5. An empty cell gives
     * false.
     */
    private boolean containsFive(Sprite sprite) {
        int cellX = sprite.cellX;
        int cellY = sprite.cellY;
        int cell = sprite.layout.cellIndex(cellX, cellY);
        for (int index = 0; index < sprite.layout.cellCount(cell); ++index) {
            int tileIndex = sprite.layout.offsets[cell] + index;
            // The tile byte is masked with 255 so values above 127 index kinds as unsigned instead
            // of going negative.
            if (sprite.layout.kinds[sprite.layout.tiles[tileIndex] & 255] == 5) {
                return true;
            }
        }
        return false;
    }

    /**
     * The tile's level is used as its column. The target cell must lie in columns 0-5 and rows
     * 0-27 and be empty.
     */
    private static boolean canPlace(Player tile, int dx, int dy) {
        int column = tile.level + dx;
        int row = tile.row + dy;
        // Between sub-steps 1 and 12 a falling tile straddles two rows, so the lower row is
        // tested. Fast mode skips this.
        if (!fastMode && tile.subStep > 0 && tile.subStep < 13) {
            ++row;
        }

        // A moving tile is tested where its velocity will take it, not where it stands now.
        if (tile.velocity != 0) {
            column += tile.velocity;
        }

        if (column >= 0 && column < 6) {
            return row >= 28 ? false : board[column][row] == null;
        } else {
            return false;
        }
    }

    /**
     * Starts this tile when a side neighbour has the same variant and a kind outside 1-5 and not
     * 10, then spreads through those neighbours recursively.
     */
    private void mergeAdjacent(Player tile) {
        byte column = tile.level;
        byte row = tile.row;
        byte variant = tile.variant;
        // Already active tiles are skipped. The recursion relies on this so that started tiles are
        // not visited again.
        if (tile.active) {
            return;
        }

        if (tile.row > 0 && board[column][row - 1] != null && board[column][row - 1].variant == variant && (board[column][row - 1].kind < 1 || board[column][row - 1].kind > 5) && board[column][row - 1].kind != 10) {
            tile.start();
            // Only neighbours below kind 9 spread the match further. Kind 9 can be started but
            // does not pass it on.
            if (board[column][row - 1].kind < 9) {
                this.mergeAdjacent(board[column][row - 1]);
            }
        }

        if (tile.row < 27 && board[column][row + 1] != null && board[column][row + 1].variant == variant && (board[column][row + 1].kind < 1 || board[column][row + 1].kind > 5) && board[column][row + 1].kind != 10) {
            tile.start();
            if (board[column][row + 1].kind < 9) {
                this.mergeAdjacent(board[column][row + 1]);
            }
        }

        if (tile.level < 5 && board[column + 1][row] != null && board[column + 1][row].variant == variant && (board[column + 1][row].kind < 1 || board[column + 1][row].kind > 5) && board[column + 1][row].kind != 10) {
            tile.start();
            if (board[column + 1][row].kind < 9) {
                this.mergeAdjacent(board[column + 1][row]);
            }
        }

        if (tile.level > 0 && board[column - 1][row] != null && board[column - 1][row].variant == variant && (board[column - 1][row].kind < 1 || board[column - 1][row].kind > 5) && board[column - 1][row].kind != 10) {
            tile.start();
            if (board[column - 1][row].kind < 9) {
                this.mergeAdjacent(board[column - 1][row]);
            }
        }

        // Kinds 1-5 never match by variant. They are started only when they touch a tile that
        // became active here.
        if (tile.active) {
            if (tile.row > 0 && board[column][row - 1] != null && board[column][row - 1].kind >= 1 && board[column][row - 1].kind <= 5) {
                board[column][row - 1].start();
            }

            if (tile.row < 27 && board[column][row + 1] != null && board[column][row + 1].kind >= 1 && board[column][row + 1].kind <= 5) {
                board[column][row + 1].start();
            }

            if (tile.level < 5 && board[column + 1][row] != null && board[column + 1][row].kind >= 1 && board[column + 1][row].kind <= 5) {
                board[column + 1][row].start();
            }

            if (tile.level > 0 && board[column - 1][row] != null && board[column - 1][row].kind >= 1 && board[column - 1][row].kind <= 5) {
                board[column - 1][row].start();
            }
        }

        // Tells the owner that the board changed and needs another pass.
        if (tile.active) {
            boardDirty = true;
        }

    }

    /**
     * One combination can make another possible, so full passes repeat until a pass changes
     * nothing.
     */
    private void settleAll() {
        boolean changed;
        do {
            changed = false;

            // Rows are scanned from the bottom up and columns from left to right, so each tile is
            // tried as a bottom-left corner.
            for (int row = 27; row >= 0; --row) {
                for (int column = 0; column < 6; ++column) {
                    if (board[column][row] != null && this.tryCombo(board[column][row])) {
                        changed = true;
                    }
                }
            }
        } while (changed);

    }

    // Block parts (kind 8) use the subtype like a keypad: 1 and 3 are the bottom corners, 7 and 9 the top corners.
    private boolean tryCombo(Player tile) {
        byte column = tile.level;
        byte row = tile.row;
        byte variant = tile.variant;
        int width = 0;
        // 29 is larger than any run in a 28-row column, so a height still at 29 means no column
        // qualified.
        int height = 29;
        boolean contiguous = true;
        boolean changed = false;
        // A rectangle of plain tiles of one variant becomes a single block
        if (board[column][row].kind == 0) {
            // Measures the run of plain tiles of this variant upward from this row in each column,
            // moving right. The first column with a run of 1 or less ends the scan.
            for (int x = column; x < 6; ++x) {
                int y = row;
                while (y >= 0) {
                    if (board[x][y] != null && variant == board[x][y].variant && board[x][y].kind == 0) {
                        --y;
                        continue;
                    }

                    // The height becomes the shortest run that is longer than 1. The width counts
                    // the columns with such a run. For example, runs 3, 2, 4 then 1 give width 3
                    // and height 2.
                    if (row - y < height && row - y > 1) {
                        height = row - y;
                    }

                    if (row - y > 1) {
                        ++width;
                    } else {
                        contiguous = false;
                    }
                    break;
                }

                if (!contiguous) {
                    break;
                }
            }

            byte part = 1;
            if (width > 1 && height > 1 && height != 29) {
                // Rows are labelled from the bottom: 1, 2...2, 3, then 4, 5...5, 6 for middle
                // rows, then 7, 8...8, 9 for the top row. With width 2 the 2/5/8 middles never
                // occur.
                for (int y = row; y > row - height; --y) {
                    for (int x = column; x < column + width; ++x) {
                        board[x][y].kind = 8;
                        if (x == column) {
                            if (y == row - height + 1) {
                                part = 7;
                            }

                            board[x][y].subtype = part;
                            ++part;
                        } else if (x == column + width - 1) {
                            ++part;
                            board[x][y].subtype = part;
                            if (y != row - height + 1) {
                                part = 4;
                            }
                        } else {
                            board[x][y].subtype = part;
                        }

                        board[x][y].setup(false);
                    }
                }

                changed = true;
            }
        }

        // An existing block grows over a matching strip of tiles next to it
        int joinCount = 0;
        // A block corner tries to absorb the strip of cells along one edge. The strip must be
        // exactly as long as that edge, match the variant, and share one kind.
        if (board[column][row].kind == 8) {
            boolean neighbourIsBlock = false;
            byte neighbourKind = 0;
            if (board[column][row].subtype == 1) {
                if (column != 0 && board[column - 1][row] != null) {
                    neighbourKind = board[column - 1][row].kind;
                }

                for (int y = row; y >= 0; --y) {
                    if (column != 0 && board[column - 1][y] != null && board[column - 1][y].kind == 8) {
                        neighbourIsBlock = true;
                    }

                    // An edge cell ends the attempt when any of these holds: it is missing, it has
                    // a kind from 1 to 7, its variant differs, or it differs in kind from the
                    // first cell. A block cell also ends it when its corner does not line up with
                    // this block's corner on the same row.
                    if (column == 0 || board[column - 1][y] == null || board[column - 1][y].kind >= 1 && board[column - 1][y].kind <= 7
                            || board[column - 1][y].variant != variant
                            || board[column - 1][y].kind == 8 && board[column - 1][y].subtype != 3 && board[column][y].subtype == 1
                            || board[column - 1][y].kind == 8 && board[column - 1][y].subtype != 9 && board[column][y].subtype == 7
                            || neighbourKind != board[column - 1][y].kind) {
                        // The left side cannot be joined, so try the row below
                        if (row < 27 && board[column][row + 1] != null) {
                            neighbourKind = board[column][row + 1].kind;
                        }

                        // Any block cell in the row below makes the whole row count as a block for
                        // the relabelling.
                        boolean belowIsBlock = false;
                        if (row < 27) {
                            for (int x = column; x < 6; ++x) {
                                if (board[x][row + 1] != null && board[x][row + 1].kind == 8) {
                                    belowIsBlock = true;
                                }

                                if (board[x][row + 1] == null || board[x][row + 1].kind >= 1 && board[x][row + 1].kind <= 7
                                        || board[x][row + 1].variant != variant
                                        || board[x][row + 1].kind == 8 && board[x][row + 1].subtype != 7 && board[x][row].subtype == 1
                                        || board[x][row + 1].kind == 8 && board[x][row + 1].subtype != 9 && board[x][row].subtype == 3
                                        || neighbourKind != board[x][row + 1].kind || joinCount > 1) {
                                    // joinCount counts neighbour block corners met along the edge.
                                    // The scans that test it give up once it exceeds 1.
                                    return changed;
                                }

                                if (board[x][row + 1] != null && board[x][row + 1].kind == 8 && board[x][row + 1].subtype == 7) {
                                    ++joinCount;
                                }

                                // Once the bottom-right corner is reached, the row below joins. An
                                // old block's top edge 7/8/9 becomes 4/5/6. Loose cells copy
                                // 1/2/3. This row's 1/2/3 become 4/5/6.
                                if (board[x][row].subtype == 3) {
                                    for (int joined = column; joined <= x; ++joined) {
                                        board[joined][row + 1].kind = 8;
                                        if (belowIsBlock) {
                                            board[joined][row + 1].subtype = (byte)(board[joined][row + 1].subtype - 3);
                                        } else {
                                            board[joined][row + 1].subtype = board[joined][row].subtype;
                                        }

                                        board[joined][row].subtype = (byte)(board[joined][row].subtype + 3);
                                        board[joined][row + 1].setup(false);
                                        board[joined][row].setup(false);
                                    }

                                    // The new corner is tried again, because the grown block may
                                    // reach yet another strip.
                                    this.tryCombo(board[column][row + 1]);
                                    return true;
                                }
                            }

                            return changed;
                        }

                        return changed;
                    }

                    if (column != 0 && board[column - 1][y] != null && board[column - 1][y].kind == 8 && board[column - 1][y].subtype == 9) {
                        ++joinCount;
                    }

                    // At the top-left corner the left column joins. A block's right edge 3/6/9
                    // becomes 2/5/8. Loose cells take 1/4/7. This column shifts from 1/4/7 to
                    // 2/5/8.
                    if (board[column][y].subtype == 7) {
                        for (int joined = row; joined >= y; --joined) {
                            board[column - 1][joined].kind = 8;
                            if (neighbourIsBlock) {
                                board[column - 1][joined].subtype = (byte)(board[column - 1][joined].subtype - 1);
                            } else {
                                board[column - 1][joined].subtype = board[column][joined].subtype;
                            }

                            board[column][joined].subtype = (byte)(board[column][joined].subtype + 1);
                            board[column - 1][joined].setup(false);
                            board[column][joined].setup(false);
                        }

                        this.tryCombo(board[column - 1][row]);
                        return true;
                    }
                }

                return changed;
            }

            if (board[column][row].subtype == 3) {
                if (column != 5) {
                    if (board[column + 1][row] != null) {
                        neighbourKind = board[column + 1][row].kind;
                    }

                    for (int y = row; y >= 0; --y) {
                        if (board[column + 1][y] != null && board[column + 1][y].kind == 8) {
                            neighbourIsBlock = true;
                        }

                        if (board[column + 1][y] == null || board[column + 1][y].kind >= 1 && board[column + 1][y].kind <= 7
                                || board[column + 1][y].variant != variant
                                || board[column + 1][y].kind == 8 && board[column + 1][y].subtype != 1 && board[column][y].subtype == 3
                                || board[column + 1][y].kind == 8 && board[column + 1][y].subtype != 7 && board[column][y].subtype == 9
                                || neighbourKind != board[column + 1][y].kind || joinCount > 1) {
                            return changed;
                        }

                        if (column != 5 && board[column + 1][y] != null && board[column + 1][y].kind == 8 && board[column + 1][y].subtype == 7) {
                            ++joinCount;
                        }

                        // At the top-right corner the right column joins. A block's left edge
                        // 1/4/7 becomes 2/5/8. Loose cells copy 3/6/9. This column shifts from
                        // 3/6/9 to 2/5/8.
                        if (board[column][y].subtype == 9) {
                            for (int joined = row; joined >= y; --joined) {
                                board[column + 1][joined].kind = 8;
                                if (neighbourIsBlock) {
                                    board[column + 1][joined].subtype = (byte)(board[column + 1][joined].subtype + 1);
                                } else {
                                    board[column + 1][joined].subtype = board[column][joined].subtype;
                                }

                                board[column][joined].subtype = (byte)(board[column][joined].subtype - 1);
                                board[column + 1][joined].setup(false);
                                board[column][joined].setup(false);
                            }

                            this.tryCombo(board[column + 1][row]);
                            return true;
                        }
                    }

                    return changed;
                }
            } else if (board[column][row].subtype == 7 && row != 0) {
                if (board[column][row - 1] != null) {
                    neighbourKind = board[column][row - 1].kind;
                }

                for (int x = column; x < 6; ++x) {
                    if (board[x][row - 1] != null && board[x][row - 1].kind == 8) {
                        neighbourIsBlock = true;
                    }

                    if (board[x][row - 1] == null || board[x][row - 1].kind >= 1 && board[x][row - 1].kind <= 7
                            || board[x][row - 1].variant != variant
                            || board[x][row - 1].kind == 8 && board[x][row - 1].subtype != 1 && board[x][row].subtype == 7
                            || board[x][row - 1].kind == 8 && board[x][row - 1].subtype != 3 && board[x][row].subtype == 9
                            || neighbourKind != board[x][row - 1].kind || joinCount > 1) {
                        return changed;
                    }

                    if (board[x][row - 1] != null && board[x][row - 1].kind == 8 && board[x][row - 1].subtype == 1) {
                        ++joinCount;
                    }

                    if (board[x][row].subtype == 9) {
                        for (int joined = column; joined <= x; ++joined) {
                            board[joined][row - 1].kind = 8;
                            if (neighbourIsBlock) {
                                board[joined][row - 1].subtype = (byte)(board[joined][row - 1].subtype + 3);
                            } else {
                                board[joined][row - 1].subtype = board[joined][row].subtype;
                            }

                            board[joined][row].subtype = (byte)(board[joined][row].subtype - 3);
                            board[joined][row - 1].setup(false);
                            board[joined][row].setup(false);
                        }

                        this.tryCombo(board[column][row - 1]);
                        return true;
                    }
                }

                return changed;
            }
        }

        return changed;
    }

    // Lets loose tiles fall into empty cells; a block's bottom edge is lowered one row at a time while the row below is free.
    private static void dropTiles(int unused0, int unused1, int unused2, int unused3) {
        // Rows are scanned from the bottom so that a cell is filled before the cells above it are
        // looked at.
        for (byte row = 27; row >= 0; --row) {
            columns:
            for (byte column = 0; column < 6; ++column) {
                if (board[column][row] == null) {
                    byte source = row;
                    do {
                        if (source <= 0) {
                            continue columns;
                        }

                        // Only a block's bottom edge (subtype 3 or less) stops the search. Block
                        // parts above that edge fall like loose tiles along the generic path
                        // below.
                        if (--source < 27 && board[column][source] != null && board[column][source].kind == 8 && board[column][source].subtype <= 3) {
                            if (board[column][source].subtype == 1) {
                                boolean blocked = false;

                                // Each step moves the whole bottom edge, from the corner to the
                                // subtype-3 cell, down one row. It stops as soon as any cell under
                                // the edge is occupied.
                                for (int y = source; y < row && !blocked; ++y) {
                                    int x = column;
                                    while (x < 6) {
                                        if (board[x][y + 1] != null) {
                                            blocked = true;
                                            break;
                                        }

                                        if (board[x][y].subtype != 3) {
                                            ++x;
                                            continue;
                                        }

                                        for (byte moved = column; moved <= x; ++moved) {
                                            // A new Player is made at the target cell so that its
                                            // level and row match its new position, and the old
                                            // cell is cleared.
                                            board[moved][y + 1] = new Player();
                                            board[moved][y + 1].level = moved;
                                            board[moved][y + 1].row = (byte) (y + 1);
                                            board[moved][y + 1].variant = board[moved][y].variant;
                                            board[moved][y + 1].kind = board[moved][y].kind;
                                            board[moved][y + 1].subtype = board[moved][y].subtype;
                                            board[moved][y + 1].setup(false);
                                            board[moved][y] = null;
                                        }
                                        break;
                                    }
                                }
                            }
                            continue columns;
                        }
                    } while (board[column][source] == null);

                    // The first non-empty cell above is copied down into this cell. A column that
                    // is empty up to row 0 is left as it is.
                    board[column][row] = new Player();
                    board[column][row].level = column;
                    board[column][row].row = row;
                    board[column][row].variant = board[column][source].variant;
                    board[column][row].kind = board[column][source].kind;
                    board[column][row].subtype = board[column][source].subtype;
                    board[column][row].setup(false);
                    board[column][source] = null;
                }
            }
        }

    }

    private static void saveClip(Graphics graphics) {
        savedClip[0] = graphics.getClipX();
        savedClip[1] = graphics.getClipY();
        savedClip[2] = graphics.getClipWidth();
        savedClip[3] = graphics.getClipHeight();
    }

    private static void restoreClip(Graphics graphics) {
        graphics.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
    }

    /**
     * Each indicator must be created before it is set, drawn or updated. The flag picks the first
     * or the second one.
     */
    private static void createIndicator(boolean first) {
        if (first) {
            firstIndicator = new Sprite(firstIndicatorImages, 0, 0);
            return;
        }
        secondIndicator = new Sprite(secondIndicatorImages, 0, 0);
    }

    private static void setIndicator(int animation, int x, int y, boolean first) {
        if (first) {
            firstIndicator.setAnimation(animation, -1);
            firstIndicator.x = x;
            firstIndicator.y = y;
            return;
        }
        secondIndicator.setAnimation(animation, -1);
        secondIndicator.x = x;
        secondIndicator.y = y;
    }

    private static void drawIndicator(boolean first) {
        if (first) {
            firstIndicator.draw();
            return;
        }
        secondIndicator.draw();
    }

    private static void updateIndicator(boolean first) {
        if (first) {
            firstIndicator.update(frameDelta);
            return;
        }
        secondIndicator.update(frameDelta);
    }

    /**
     * True once cellY has reached the last frame index, frameCount() - 1.
     */
    private static boolean isLastFrame(Sprite sprite) {
        return sprite.cellY >= sprite.frameCount() - 1;
    }

    private static void startGameOver() {
        gameOver = true;
        switchState(-1, 3, false);
        // Only modes other than 0 wait 1500 before ending.
        if (gameMode != 0) {
            endDelay = 1500;
        }
        inputLocked = true;
        repaintNeeded = true;
        Sprite banner = new Sprite(sprites[46], 0, 0);
        gameOverBanner = banner;
        banner.x = 24;
        banner.y = 24;
        pendingData = null;
    }

    // Draws the 3x3 grid of cells, then the cursor and, in the second mode, the marked cell.
    private static void drawGrid(int cursorColumn, int cursorRow) {
        int y = 95;
        for (int gridRow = 0; gridRow < 3; gridRow++) {
            int x = 28;
            for (int gridColumn = 0; gridColumn < 3; gridColumn++) {
                int cell = gridRow * 3 + gridColumn;
                gridImages.setPalette(cellPalettes[cell]);
                gridImages.drawFrame(screenGraphics, cell, x, y, 0, 0, 0);
                // Until lastCellOpened is set, cell 8 gets frame 9 drawn over it.
                if (cell == 8 && !lastCellOpened) {
                    gridImages.drawFrame(screenGraphics, cell + 1, x, y, 0, 0, 0);
                }
                x += 40;
            }
            y += 40;
        }
        sprites[41].setPalette(0);
        cursor.x = 28 + cursorColumn * 40;
        cursor.y = 95 + cursorRow * 40;
        cursor.draw();
        // The marker shows only in mode 1, while visible, and not while menuSelection is 21.
        if (gameMode == 1 && markerVisible && menuSelection != 21) {
            marker.x = 28 + 40 * markedColumn;
            marker.y = 95 + 40 * markedRow;
            marker.draw();
        }
    }

    private static byte phase;

    private static int gameMode;

    private static Player[][] board;

    private static boolean initialized;

    private static ImageBank firstIndicatorImages;

    private static ImageBank secondIndicatorImages;

    private static ImageBank gridImages;

    private boolean boardDirty;

    private static int markedColumn;

    private static int markedRow;

    private static int endDelay;

    private static Sprite firstIndicator;

    private static Sprite secondIndicator;

    private static Sprite cursor;

    private static Sprite marker;

    private static Sprite gameOverBanner;

    private static int menuSelection;

    private static int[] pendingData;

    private static int[] primaryTable;

    private static int[] secondaryTable;

    private static boolean inputLocked;

    private static boolean gameOver;

    private static boolean fastMode;

    private static int[] savedClip;

    private static boolean lastCellOpened;

    private static boolean repaintNeeded;

    private static int[] cellPalettes;

    private static boolean markerVisible;

    public static ImageBank[] sprites;

    public static Graphics screenGraphics = null;

    static int frameDelta;
}
