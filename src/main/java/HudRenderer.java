/*
 * Draws a falling-block game's board and side panels on a 128×128 screen. Each tile or digit comes
 * from a strip image: the code clips to a small rectangle and shifts the strip so the wanted cell
 * lands inside it. Board cells map to pixels as x = 27 + 6*(col-2) and y = 6*(row-4), so column 2,
 * row 4 is the top-left visible cell. The board is redrawn in pieces: the falling and ghost pieces
 * remember their last pose so the erase methods can restore the cells under them, and markDirty
 * grows a rectangle that redrawDirty repaints. Each HUD box has a show method that stores a value
 * and a frame timer, and a draw method that must be called every frame to repaint the panel, count
 * the timer down and blink the value.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the background, the board cells, the piece previews and the HUD
 * panels.
 */
class HudRenderer implements GameData {
    /**
     * The canvas, state and images fields are static, so every construction overwrites them for
     * all instances.
     */
    private static TetrisScreen canvas;

    private static TetrisGame state;

    /**
     * Indexes used here: 0 and 2 are the left and right panel backdrops repainted under each box,
     * 3 the board cell sheet, 4 the flash strip, 5, 9 and 10 digit sheets, 7 the ghost cell sheet,
     * 8 the mini preview cells and 11 the event labels.
     */
    private static Image[] images;

    // Where the falling piece was last drawn, so it can be erased.
    private boolean pieceDrawn;

    /**
     * A copy of the pose taken at draw time, so the erase uses where the piece was, not where the
     * state has since moved it.
     */
    private int drawnType;

    private int drawnX;

    private int drawnY;

    private int drawnRotation;

    // Where the ghost piece was last drawn, so it can be erased.
    private boolean ghostDrawn;

    private int ghostType;

    private int ghostX;

    private int ghostY;

    private int ghostRotation;

    // Rectangle of board cells needing redraw. Filled by markDirty, drained
    // by redrawDirty.
    // Half-open: [left, right) x [top, bottom).
    private boolean dirtyActive;

    private int dirtyLeft;

    private int dirtyTop;

    private int dirtyRight;

    private int dirtyBottom;

    // Line-clear flash: flashFrame counts ticks up to flashLimit.
    private boolean flashing = false;

    private int flashFrame = 0;

    private final int flashLimit = 10;

    // Board cells above this value are filled.
    private final int baseValue = 0;

    private boolean gameOverShown = false;

    // Top-right next-pieces preview.
    private byte[] pieceTypes;

    private byte[][] pieceValues;

    // Colour layout of the first preview piece, used to join block edges.
    private byte[][] markGrid = new byte[5][5];

    private int showTimer;

    // Hold box.
    private int heldType;

    private byte[] heldColors;

    private int heldTimer;

    // Level/goal count/bonus/lines/time/score.
    private int levelValue;

    private int levelTimer;

    private int countValue;

    private int countTimer;

    private int bonusValue;

    private int bonusTimer;

    private int linesValue;

    private int linesTimer;

    private int hours;

    private int minutes;

    private int seconds;

    private int timeTimer;

    private long elapsedSeconds;

    private int scoreValue;

    private int scoreTimer;

    // Operation event list.
    private final int limit = 32;

    private int[] eventKinds = new int[limit];

    private int[] eventValues = new int[limit];

    // 0 means inactive.
    private int[] eventTtl = new int[limit];

    private int eventHead;

    private int eventTail;

    private final int eventLifetime = 30;

    // Number shown on the board for a pending hint.
    private int hintIndexValue;

    private int hintX;

    private int hintY;

    /**
     * 0 = nothing pending, 1 = draw the underline next frame, 2 = draw the
     * number next frame
     */
    private int hintState;

    /**
     * Reads TetrisScreen.board and TetrisScreen.tileImages once, so both must be set before
     * construction; later changes to them are not seen.
     */
    HudRenderer(TetrisScreen screen) {
        canvas = screen;
        state = TetrisScreen.board;
        images = TetrisScreen.tileImages;
    }

    /**
     * Clears timers, flash, events and hint so nothing is drawn until a show or set call; stored
     * values are kept. elapsedSeconds = -1 makes the next updateTime with any non-negative time
     * differ and refresh.
     */
    void reset() {
        dirtyActive = false;
        flashing = false;
        gameOverShown = false;
        showTimer = 0;
        heldTimer = 0;
        levelTimer = 0;
        countTimer = 0;
        bonusTimer = 0;
        linesTimer = 0;
        timeTimer = 0;
        elapsedSeconds = -1;
        scoreTimer = 0;
        for (int i = 0; i < limit; i++) {
            eventTtl[i] = 0;
        }
        eventHead = 0;
        eventTail = 0;
        hintState = 0;
        pieceDrawn = ghostDrawn = false;
    }

    // Background fill plus the three static panel images.
    void drawBackground(Graphics g) {
        canvas.fillBackground(g, 0xFFFFFF);
        g.drawImage(images[0], 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(images[1], 27, 120, Graphics.TOP | Graphics.LEFT);
        g.drawImage(images[2], 86, 0, Graphics.TOP | Graphics.LEFT);
    }

    // Restores the empty board cells under the last drawn falling
    // piece. No-op if nothing is drawn.
    void eraseFallingPiece(Graphics g) {
        if (!pieceDrawn)
            return;
        // pieceShapes[type][0] holds 8 bytes per rotation, four (dx, dy) pairs, so rotation 2
        // starts at byte 16.
        byte[] shape = pieceShapes[drawnType][0];
        int i = 8 * drawnRotation;
        for (int n = 0; n < 4; n++) {
            int col = drawnX + shape[i++];
            int row = drawnY + shape[i++];
            int x = 27 + 6 * (col - 2);
            // Rows above 4 give negative y; they are hidden and skipped.
            int y = 0 + 6 * (row - 4);
            if (y < 0)
                continue;
            // Only empty cells are restored here; a cell that is now filled is left for
            // redrawDirty to paint.
            int v = state.board[col][row];
            if (v > baseValue)
                continue; // board has since been filled
            // sx = 6*v shifts the sheet left so the 6-pixel cell for value v falls inside the
            // clip.
            int sx = 6 * v;
            int sy = 0;
            g.setClip(x, y, 6, 6);
            g.drawImage(images[3], x - sx, y - sy,
                    Graphics.TOP | Graphics.LEFT);
        }
        // Restores the full-screen clip so later drawing is not confined to the last cell.
        g.setClip(0, 0, 128, 128);
        // drawFallingPiece overwrites the stored pose, so this erase has to run before the next
        // draw or the old image stays on screen.
        pieceDrawn = false;
    }

    // Draws the current piece at its board position and remembers where,
    // so eraseFallingPiece can restore the cells later.
    void drawFallingPiece(Graphics g) {
        pieceDrawn = true;
        drawnType = state.pieceType;
        drawnX = state.pieceX;
        drawnY = state.pieceY;
        drawnRotation = state.pieceRotation;
        byte[] shape = pieceShapes[state.pieceType][0];
        int i = 8 * state.pieceRotation;
        // pieceGrid[rotation] is a 5×5 colour layout indexed [dx+2][dy+2]; grid[dx+2][dy+1] is the
        // cell above and grid[dx+3][dy+2] the cell to the right. The guards -2 < dy and dx < 2
        // keep both indexes inside 0..4.
        byte[][] grid = state.pieceGrid[state.pieceRotation];
        for (int n = 0; n < 4; n++) {
            int dx = shape[i++];
            int dy = shape[i++];
            int x = 27 + 6 * (state.pieceX - 2 + dx);
            int y = 0 + 6 * (state.pieceY - 4 + dy);
            if (y < 0)
                continue;
            int v = state.pieceColors[n];
            int sx = 6 * v;
            int sy = 0;
            g.setClip(x, y, 6, 6);
            // Joined to the block above.
            if (-2 < dy && v == grid[dx + 2][dy + 1]) {
                sy += 6;
            }
            // Joined to the block on the right.
            if (dx < 2 && v == grid[dx + 3][dy + 2]) {
                sy += 12;
            }
            g.drawImage(images[3], x - sx, y - sy,
                    Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, 128, 128);
    }

    // Same as drawFallingPiece but at the landing pose in the state.ghost*
    // fields, drawn with the ghost tile map.
    void drawGhost(Graphics g) {
        // Stores its own pose, separate from the falling piece's, so each can be erased on its
        // own.
        ghostDrawn = true;
        ghostType = state.ghostType;
        ghostX = state.ghostX;
        ghostY = state.ghostY;
        ghostRotation = state.ghostRotation;
        byte[] shape = pieceShapes[state.ghostType][0];
        int i = 8 * state.ghostRotation;
        byte[][] grid = state.pieceGrid[state.ghostRotation];
        for (int n = 0; n < 4; n++) {
            int dx = shape[i++];
            int dy = shape[i++];
            int x = 27 + 6 * (state.ghostX - 2 + dx);
            int y = 0 + 6 * (state.ghostY - 4 + dy);
            if (y < 0)
                continue;
            int v = state.pieceColors[n];
            int sx = 6 * v;
            int sy = 0;
            g.setClip(x, y, 6, 6);
            // Joined to the block above.
            if (-2 < dy && v == grid[dx + 2][dy + 1]) {
                sy += 6;
            }
            // Joined to the block on the right.
            if (dx < 2 && v == grid[dx + 3][dy + 2]) {
                sy += 12;
            }
            // Same geometry as the falling piece, but the cells come from the ghost sheet.
            g.drawImage(images[7], x - sx,
                    y - sy, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, 128, 128);
    }

    // Restores the empty board cells under the last drawn ghost piece.
    void eraseGhost(Graphics g) {
        // Restores board cells from images[3] at the pose remembered by drawGhost; like the
        // falling piece, call it before the next drawGhost.
        if (!ghostDrawn)
            return;
        byte[] shape = pieceShapes[ghostType][0];
        int i = 8 * ghostRotation;
        for (int n = 0; n < 4; n++) {
            int col = ghostX + shape[i++];
            int row = ghostY + shape[i++];
            int x = 27 + 6 * (col - 2);
            int y = 0 + 6 * (row - 4);
            if (y < 0)
                continue;
            int v = state.board[col][row];
            if (v > baseValue)
                continue; // board has since been filled
            int sx = 6 * v;
            int sy = 0;
            g.setClip(x, y, 6, 6);
            g.drawImage(images[3], x - sx, y - sy,
                    Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, 128, 128);
        ghostDrawn = false;
    }

    // Grows the dirty rectangle to cover the given cells and clamps it to
    // the play area (columns 2..12, rows 4..24).
    void markDirty(int col, int row, int numCols, int numRows) {
        // x2 and y2 are exclusive ends: markDirty(5, 10, 3, 2) covers columns 5..7 and rows
        // 10..11.
        int x2 = col + numCols;
        int y2 = row + numRows;
        if (!dirtyActive) {
            dirtyActive = true;
            dirtyLeft = col;
            dirtyTop = row;
            dirtyRight = x2;
            dirtyBottom = y2;
        } else {
            if (col < dirtyLeft)
                dirtyLeft = col;
            if (row < dirtyTop)
                dirtyTop = row;
            if (dirtyRight < x2)
                dirtyRight = x2;
            if (dirtyBottom < y2)
                dirtyBottom = y2;
        }
        // Clamped after merging, so the rectangle never leaves columns 2..11 and rows 4..23 even
        // if a caller passes cells outside them.
        if (dirtyLeft < 2)
            dirtyLeft = 2;
        if (dirtyTop < 4)
            dirtyTop = 4;
        if (dirtyRight > 12)
            dirtyRight = 12;
        if (dirtyBottom > 24)
            dirtyBottom = 24;
    }

    // Marks the whole play area dirty.
    void markDefaultDirty() {
        // Ten columns from 2 and twenty rows from 4, which is the whole clamp range.
        markDirty(2, 4, 10, 20);
    }

    // Redraws the dirty cells, joining edges of neighbouring cells that
    // belong to the same group.
    void redrawDirty(Graphics g) {
        if (!dirtyActive)
            return;
        // y starts at the pixel row of dirtyTop, and x is reset at the start of each row.
        int y = 0 + 6 * (dirtyTop - 4);
        for (int row = dirtyTop; row < dirtyBottom; row++) {
            int x = 27 + 6 * (dirtyLeft - 2);
            for (int col = dirtyLeft; col < dirtyRight; col++) {
                int v = state.board[col][row];
                int sx = 6 * v;
                int sy = 0;
                g.setClip(x, y, 6, 6);
                // Edge joins only apply to filled cells.
                if (v > baseValue) {
                    // Reads row-1 and col+1, so with the clamp groupMarks is read at row 3 and
                    // column 12, one past the visible area.
                    short grp = state.groupMarks[col][row];
                    if (grp == state.groupMarks[col][row - 1])
                        sy += 6;
                    if (grp == state.groupMarks[col + 1][row])
                        sy += 12;
                }
                g.drawImage(images[3], x - sx, y - sy,
                        Graphics.TOP | Graphics.LEFT);
                x += 6;
            }
            y += 6;
        }
        g.setClip(0, 0, 128, 128);
        // Cleared only after drawing, so the next markDirty starts a fresh rectangle instead of
        // growing this one.
        dirtyActive = false;
    }

    /**
     * Restarts the animation at frame 0 even if a flash is already running.
     */
    void startFlash() {
        flashing = true;
        flashFrame = 0;
    }

    boolean isFlashing() {
        return flashing;
    }

    void drawFlash(Graphics g) {
        if (!flashing)
            return;
        // After flashLimit frames (10) the flag drops on this call and nothing is drawn, so
        // isFlashing turns false one call after the last frame.
        if (flashFrame >= flashLimit) {
            flashing = false;
            flashFrame++;
            return;
        }
        for (int row = 4; row < 24; row++) {
            // Only rows the game state reports as marked are flashed.
            if (!state.isRowMarked(row))
                continue;
            int y = 0 + 6 * (row - 4);
            int sy = 0;
            for (int col = 2; col < 12; col++) {
                int x = 27 + 6 * (col - 2);
                // sx = 6*flashFrame steps through the strip one 6-pixel frame per call; frame 3
                // uses sx 18. The clip is 7 pixels tall, one more than a cell.
                int sx = 6 * flashFrame;
                g.setClip(x, y, 6, 7);
                g.drawImage(images[4], x - sx, y
                        - sy, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(0, 0, 128, 128);
        flashFrame++;
    }

    // Game-over message box.
    void showGameOver() {
        // Only sets the flag; drawGameOver paints the box on each call after that, and reset
        // clears it.
        gameOverShown = true;
    }

    void drawGameOver(Graphics g) {
        if (!gameOverShown)
            return;
        // A 39×35 blue box at (37, 37) with a white border inset by one pixel, holding two lines
        // of text 14 pixels apart.
        int x = 37;
        int y = 37;
        int w = 39;
        int h = 35;
        g.setColor(0x1C5BFE);
        g.fillRect(x, y, w, h);
        g.setColor(0xFFFFFF);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
        canvas.drawOutlineText(g, "\u6e38\u620f", x + 8, y + 5, 1);
        canvas.drawOutlineText(g, "\u7ed3\u675f", x + 8, y + 19, 1);
    }

    // Next-pieces preview; the first piece's colours are laid out in
    // markGrid so its block edges can be joined.
    void setPieces(byte[] types, byte[][] values, boolean display) {
        pieceTypes = types;
        pieceValues = values;
        // A timer of 24 keeps the panel repainting for 24 draw calls; a timer of 1 repaints it
        // once.
        showTimer = display ? 24 : 1;
        // Cleared first because each piece type fills different cells; old colours would create
        // false joins.
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 5; j++)
                markGrid[j][i] = 0;
        }
        int i = 0;
        byte[] shape = pieceShapes[pieceTypes[0]][0];
        for (int n = 0; n < 4; n++) {
            // The +2 maps offsets -2..2 to grid indexes 0..4.
            int x = 2 + shape[i++];
            int y = 2 + shape[i++];
            markGrid[x][y] = pieceValues[0][n];
        }
    }

    // First next piece at full size, the two after it in miniature.
    void drawPieces(Graphics g) {
        // Three (x, y) anchors: the full-size first piece, then two miniatures.
        int[] coord = { 104, 17, 105, 34, 105, 49 };
        if (showTimer == 0)
            return;
        // Repaints rows 0..55 of the right panel to wipe the previous previews before drawing new
        // ones.
        g.setClip(87, 0, images[2].getWidth() - 1,
                56);
        g.drawImage(images[2], 86, 0,
                Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 128, 128);
        // Unlike the HUD number boxes, the previews do not blink: they are drawn on every call
        // while the timer runs.
        showTimer--;
        byte t = pieceTypes[0];
        byte[] value = pieceValues[0];
        byte[] shape = pieceShapes[t][0];
        int i = 0;
        int x0 = coord[0];
        int y0 = coord[1];
        // Types 6 and 7 get pixel shifts from the anchor: 3 left and 3 up for 6, 3 left for 7.
        if (t == 6) {
            x0 -= 3;
            y0 -= 3;
        }
        if (t == 7) {
            x0 -= 3;
        }
        for (int n = 0; n < 4; n++) {
            int dx = shape[i++];
            int dy = shape[i++];
            int x = x0 + 6 * dx;
            int y = y0 + 6 * dy;
            // The full-size sheet is indexed by the colour value itself, using the same join rows
            // as the board.
            int sx = 6 * value[n];
            int sy = 0;
            g.setClip(x, y, 6, 6);
            // Joined to the block above.
            if (-2 < dy && value[n] == markGrid[dx + 2][dy + 1]) {
                sy += 6;
            }
            // Joined to the block on the right.
            if (dx < 2 && value[n] == markGrid[dx + 3][dy + 2]) {
                sy += 12;
            }
            g.drawImage(images[3], x - sx, y - sy,
                    Graphics.TOP | Graphics.LEFT);
        }
        for (int p = 1; p < 3; p++) {
            t = pieceTypes[p];
            value = pieceValues[p];
            shape = pieceShapes[t][0];
            i = 0;
            x0 = coord[2 * p];
            y0 = coord[2 * p + 1];
            if (t == 6) {
                x0 -= 2;
                y0 -= 1;
            }
            if (t == 7) {
                x0 -= 2;
            }
            for (int n = 0; n < 4; n++) {
                // Miniatures use 3-pixel cells and no edge joins.
                int x = x0 + shape[i++] * 3;
                int y = y0 + shape[i++] * 3;
                // The mini sheet starts at colour 1, so colour 2 uses sx = 3.
                int sx = 3 * (value[n] - 1);
                int sy = 0;
                g.setClip(x, y, 3, 3);
                g.drawImage(images[8], x - sx, y
                        - sy, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(0, 0, 128, 128);
    }

    /**
     * Draws right to left with the ones digit at x, stepping 4 pixels left, and keeps only the low
     * `digits` digits. With nullPadded it stops once the remaining digits are all zero, so 305
     * shows as three digits and 0 as one. Without it the value is zero-padded: 7 with two digits
     * shows as 07.
     */
    private void drawSmallNumber(Graphics g, int x, int y, int number,
            int digits, boolean nullPadded) {
        for (int i = 0; i < digits; i++) {
            int d = number % 10;
            number /= 10;
            int sx = 4 * d;
            g.setClip(x, y, 4, 6);
            g.drawImage(images[9], x - sx, y,
                    Graphics.TOP | Graphics.LEFT);
            x -= 4;
            if (nullPadded && number == 0)
                break;
        }
        g.setClip(0, 0, 128, 128);
    }

    /**
     * Same scheme as drawSmallNumber, using 5×8 cells from images[10].
     */
    private void drawNumber(Graphics g, int x, int y, int number, int digits,
            boolean nullPadded) {
        for (int i = 0; i < digits; i++) {
            int d = number % 10;
            number /= 10;
            int sx = 5 * d;
            g.setClip(x, y, 5, 8);
            g.drawImage(images[10], x - sx, y,
                    Graphics.TOP | Graphics.LEFT);
            x -= 5;
            if (nullPadded && number == 0)
                break;
        }
        g.setClip(0, 0, 128, 128);
    }

    // Hold box.
    void setHeldPiece(int type, byte[] colors, boolean display) {
        heldType = type;
        heldColors = colors;
        // Same timer rule as the previews: 24 frames of blinking, or a single repaint.
        heldTimer = display ? 24 : 1;
    }

    void drawHeldPiece(Graphics g) {
        if (heldTimer == 0)
            return;
        // Repaints the top 26 rows of the left panel, wiping the old held piece.
        g.setClip(0, 0, images[0].getWidth(), 26);
        g.drawImage(images[0], 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 128, 128);
        heldTimer--;
        // Blinking: skipped while bit 2 of the timer is set.
        if ((heldTimer & 4) != 0)
            return;
        // Type 0 leaves the box empty after the repaint.
        if (heldType == 0)
            return;
        int t = heldType;
        byte[] value = heldColors;
        byte[] shape = pieceShapes[t][0];
        int i = 0;
        int x0 = 14;
        int y0 = 17;
        if (t == 6) {
            x0 -= 2;
            y0 -= 1;
        }
        if (t == 7) {
            x0 -= 2;
        }
        for (int n = 0; n < 4; n++) {
            int x = x0 + shape[i++] * 3;
            int y = y0 + shape[i++] * 3;
            int sx = 3 * (value[n] - 1);
            int sy = 0;
            g.setClip(x, y, 3, 3);
            g.drawImage(images[8], x - sx, y - sy,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    void showLevel(int level, boolean display) {
        levelValue = level;
        levelTimer = display ? 24 : 1;
    }

    void drawLevel(Graphics g) {
        if (levelTimer == 0)
            return;
        // The digit anchor is the ones place: x 13 for one digit, 15 for two, so the tens digit
        // lands at 10.
        g.setClip(0, 60, images[0].getWidth(), 20);
        g.drawImage(images[0], 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 128, 128);
        levelTimer--;
        if ((levelTimer & 4) == 0)
            drawNumber(g, levelValue < 10 ? 13 : 15, 69, levelValue, 2, true);
    }

    void showCount(int count, boolean display) {
        countValue = count;
        countTimer = display ? 24 : 1;
    }

    void drawCount(Graphics g) {
        if (countTimer == 0)
            return;
        g.setClip(0, 81, images[0].getWidth(), 20);
        g.drawImage(images[0], 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 128, 128);
        countTimer--;
        if ((countTimer & 4) == 0) {
            // Three-digit values put the ones digit at 17, so the hundreds digit lands at 7.
            if (countValue >= 100)
                drawNumber(g, 17, 90, countValue, 3, true);
            else
                drawNumber(g, countValue < 10 ? 13 : 15, 90, countValue, 2,
                        true);
        }
    }

    void showBonus(int value, boolean display) {
        bonusValue = value;
        // Runs 40 frames rather than 24.
        bonusTimer = display ? 40 : 1;
    }

    void drawBonus(Graphics g) {
        if (bonusTimer == 0)
            return;
        g.setClip(0, 102, images[0].getWidth(), 20);
        g.drawImage(images[0], 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 128, 128);
        bonusTimer--;
        // Blink phase is inverted compared with the other boxes.
        if ((bonusTimer & 4) != 0)
            drawNumber(g, bonusValue < 10 ? 13 : 15, 111, bonusValue, 2, true);
    }

    void showLines(int lines, boolean display) {
        linesValue = lines;
        linesTimer = display ? 24 : 1;
    }

    void drawLines(Graphics g) {
        if (linesTimer == 0)
            return;
        g.setClip(87, 68, images[2].getWidth() - 1, 17);
        g.drawImage(images[2], 86, 0, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 128, 128);
        linesTimer--;
        // Up to eight digits, right-aligned at x 118, with no leading zeros.
        if ((linesTimer & 4) == 0)
            drawSmallNumber(g, 118, 77, linesValue, 8, true);
    }

    void setElapsedTime(long seconds) {
        // Storing seconds+1 makes the equality test in updateTime fail, forcing one recalculation
        // and a single repaint.
        elapsedSeconds = seconds + 1;
        updateTime(seconds, false);
    }

    void updateTime(long seconds, boolean display) {
        // An unchanged time returns early, so the panel is not repainted on every call.
        if (elapsedSeconds == seconds)
            return;
        elapsedSeconds = seconds;
        // For example, 3725 s gives 1 h, 2 min and 5 s. Hours wrap at 99.
        hours = (int) (seconds / 3600 % 99);
        minutes = (int) (seconds / 60 % 60);
        this.seconds = (int) (seconds % 60);
        timeTimer = display ? 24 : 1;
    }

    void drawTime(Graphics g) {
        if (timeTimer == 0)
            return;
        g.setClip(87, 87, images[2].getWidth() - 1, 16);
        g.drawImage(images[2], 86, 0, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 128, 128);
        timeTimer--;
        if ((timeTimer & 4) != 0)
            return;
        // Each field is two zero-padded digits whose ones place is at x 94, 106 and 118.
        drawSmallNumber(g, 94, 95, hours, 2, false);
        drawSmallNumber(g, 106, 95, minutes, 2, false);
        drawSmallNumber(g, 118, 95, seconds, 2, false);
        int x = 98;
        int y = 95;
        // sx 40 picks cell 10 of the 4-pixel sheet, the cell after digit 9, drawn as the separator
        // at x 98 and x 110.
        int sx = 40;
        g.setClip(x, y, 4, 5);
        g.drawImage(images[9], x - sx, y, Graphics.TOP | Graphics.LEFT);
        x += 6 * 2;
        g.setClip(x, y, 4, 5);
        g.drawImage(images[9], x - sx, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 128, 128);
    }

    void showScore(int score, boolean display) {
        scoreValue = score;
        scoreTimer = display ? 24 : 1;
    }

    void drawScore(Graphics g) {
        if (scoreTimer == 0)
            return;
        g.setClip(87, 105, images[2].getWidth() - 1, 16);
        g.drawImage(images[2], 86, 0, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 128, 128);
        scoreTimer--;
        if ((scoreTimer & 4) == 0)
            drawSmallNumber(g, 118, 113, scoreValue, 8, true);
    }

    // Queues an event label in a ring buffer; each one slides in and stays
    // for eventLifetime frames unless the next event pushes it out.
    void enqueueEvent(int kind, int value) {
        // Writes at the tail and wraps modulo 32; it does not check the head, so the slot is
        // overwritten whatever it held.
        eventKinds[eventTail] = kind;
        eventValues[eventTail] = value;
        eventTtl[eventTail] = eventLifetime;
        eventTail = (eventTail + 1) % limit;
    }

    void drawEvents(Graphics g) {
        // Horizontal slide offsets over the event's lifetime.
        int[] slideOffsets = { 16, 8, 4, 2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 1, 2, 4, 8, 16, 32 };
        // Head equal to tail means nothing is queued.
        if (eventHead == eventTail)
            return;
        int nextEvent = (eventHead + 1) % limit;
        // If the next slot is live and the current one is under half its 30 frames, the current
        // one is cut short. Otherwise the head only advances once its ttl has reached 0.
        if (eventTtl[nextEvent] > 0 && eventTtl[eventHead] < eventLifetime / 2) {
            // Skip straight to the next event.
            eventTtl[eventHead] = 0;
            eventHead = nextEvent;
        } else if (eventTtl[eventHead] == 0) {
            eventHead = nextEvent;
        }
        if (eventTtl[eventHead] == 0)
            return;
        g.setClip(87, 58, images[2].getWidth() - 1, 17);
        g.drawImage(images[2], 86, 0, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 128, 128);
        // The panel is repainted before the decrement, so the call that brings ttl to 0 leaves the
        // box blank.
        if (--eventTtl[eventHead] == 0)
            return;
        // A fresh event has ttl 29 after the decrement, giving index 30 - 30 = 0 and x = 91 + 16 =
        // 107.
        int x = 91 + slideOffsets[eventLifetime - (eventTtl[eventHead] + 1)];
        int y = 58;
        int sx = 0;
        // Each label is a 17-pixel row of images[11], selected by the event kind.
        int sy = 17 * eventKinds[eventHead];
        // The clip width of 128 - x keeps a sliding label from drawing past the right screen edge.
        g.setClip(x, y, 128 - x, 17);
        g.drawImage(images[11], x - sx, y - sy, Graphics.TOP
                | Graphics.LEFT);
        if (eventKinds[eventHead] == 1) {
            // Kind 1 shows its value as a number after the label.
            int number = eventValues[eventHead];
            // Digits go right to left from 26 pixels past the label; a single digit moves 2 pixels
            // left.
            x += 26;
            y += 2;
            if (number < 10)
                x -= 2;
            do {
                // The sheet has 6-pixel cells starting at row 11, but digits are placed 5 pixels
                // apart on screen.
                sx = 6 * (number % 10);
                sy = 11;
                int clipWidth = 128 - x;
                // Clipped at the screen edge, and skipped when fully off screen during the slide.
                if (clipWidth > 5)
                    clipWidth = 5;
                if (clipWidth > 0) {
                    g.setClip(x, y, clipWidth, 11);
                    g.drawImage(images[5], x - sx, y - sy, Graphics.TOP
                            | Graphics.LEFT);
                }
                x -= 5;
                number /= 10;
            } while (number != 0);
        }
        g.setClip(0, 0, 128, 128);
    }

    // Queues a number to be drawn at a board row; rows above the visible
    // area are ignored.
    void startHint(int value, int x, int y) {
        // Rows above 4 are hidden, so the call changes nothing.
        if (y < 4)
            return;
        hintIndexValue = value;
        // x is only offset by 4, while the row is converted to a pixel y one pixel below the cell
        // top.
        hintX = 4 + x;
        hintY = 0 + 6 * (y - 4) + 1;
        hintState = 2;
    }

    /**
     * True only in state 2, while the number is still being drawn.
     */
    boolean hasPendingHint() {
        return hintState > 1;
    }

    /**
     * Moves to state 1, so the next drawPendingHint draws the underline once and goes idle.
     */
    void clearPendingHint() {
        hintState = 1;
    }

    void drawPendingHint(Graphics g) {
        switch (hintState) {
        case 1:
            int px1 = 27;
            // The line spans 60 pixels from x 27, the ten 6-pixel columns of the board, on the
            // last pixel row of the hint cell (hintY + 5).
            int px2 = px1 + 60 - 1;
            int py = 0 + hintY + 6 - 1;
            g.setColor(0x000000);
            g.drawLine(px1, py, px2, py);
            hintState = 0;
            break;
        case 2:
            // State 2 is not cleared here, so the number is redrawn on every call until
            // clearPendingHint.
            drawSmallNumber(g, hintX, hintY, hintIndexValue, 8, true);
            break;
        }
    }
}
