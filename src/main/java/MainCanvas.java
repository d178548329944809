/*
 * Drives a menu screen on a shared back buffer: a cursor that glides between map points, a detail
 * view, paged description text, per-slot score histories drawn as a line graph, and list-cursor
 * movement. All state is held in static fields, and the methods call one another through them
 * rather than through parameters. updateCursor is the per-tick entry point; counters2[4] picks its
 * mode (0 and 1 react to keys, 2 advances on a timer). Each slot is a 28-int row of textTable2
 * whose last five cells hold packed score pairs, written by addStat and read back by getStat and
 * drawStats. moveSelection steps the list cursor through itemTable, recursing to skip entries that
 * cannot be selected.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends Canvas implements Runnable {

    public static boolean paused;
    static int cursorX2;
    static int cursorY;
    /**
     * Column 4 of a row is the value drawInfo prints for a non-stage entry.
     */
    public static final int[][] itemStats;
    /**
     * Columns 5 and 7 of a row are the two values drawInfo prints for a stage entry.
     */
    public static final int[][] stageData;
    /**
     * Indexed by menuIndex - 1; from column 2 on, each entry takes a pair of cells: a type flag (0
     * means stageData) and a row number.
     */
    public static final int[][] bitLayout;
    static int[] colorPalette;
    static int bgColorIndex;
    static Sprite[] backSprites;
    static Sprite[] menuSprites;
    static Sprite[] fontSprites;    // sprite 0 is the text font
    public static String[] labels;
    public static boolean fastMode;
    public static int fontAscent;
    public static int menuIndex;
    public static boolean actionPending;
    public static StringBuffer textBuffer;
    /**
     * Element 4 is the mode read by updateCursor, drawStats and getStat: 0, 1 or 2.
     */
    public static int[] counters2;
    public static int menuIndex2;
    public static boolean fontHeight;
    public static int screenId;              // current screen/scene id
    public static int level3;
    public static byte hits;
    public static byte gameMode;
    public static int gameMode2;
    public static int pendingAction2;
    public static boolean needsRedraw;       // redraw needed
    public static boolean changed;
    static int timer2;
    public static int maxTime;
    public static int dataD;
    public static int cursorStep;
    public static int colorValue;
    public static int fadeStep;
    public static int countdown;
    public static boolean animating;
    public static int levelIndex;
    static int idleTicks;
    static int blinkState;
    static int[] menuPath;                   // current menu ids, one slot per nesting depth
    static int menuDepth;                    // index into menuPath
    static int returnAction;
    /**
     * Row index of the highlighted list entry, kept in 0..itemCount-1 by moveSelection.
     */
    static int animTicks;
    static int itemCount;                    // number of entries in the current menu/list
    static int itemWidth;
    static int confirmState;
    static int cursorDepth;
    static int menuCursor;
    static int pageIndex;
    static int pageIndex2;
    static int lastY;
    static int hintY;
    /**
     * Each menu row lists its child entry ids from column 6 on, with soft-key ids in columns 4 and
     * 5; each entry row stores a type in column 0, a marker in column 1 and a kind in column 3.
     */
    static final short[][] itemTable;
    static int actionTimer;
    /**
     * Upper bound for menuIndex when the cursor advances on the timer.
     */
    static int levelCount;
    /**
     * Added to menuIndex to choose the frame of menuSprites[2] whose offsets place the cursor.
     */
    static int colOffset;
    static int hoverSlot;                    // cursor state: 0 settled, 1 moving, 2 snapping, 3/4 detail view
    static int posX;                         // cursor posX along animation path
    static int posY;                         // cursor posY along animation path
    static int loadStep;
    static int lastSelection;
    static int bonusCount;
    /**
     * Selected entry in the detail view, kept within 0..bonusCount-1.
     */
    static int facing;
    /**
     * Milliseconds-style accumulator for the timed mode; the cursor advances each time it reaches
     * 300.
     */
    static int helpPage;
    static int animFrame;
    /**
     * Last entry index for the detail view, or -1 when it has nothing to show.
     */
    static int pendingPhase;
    /**
     * Bit 0x10 asks updateCursor to repaint the back buffer, and bit 1 widens that repaint to the
     * whole screen.
     */
    static int dirtyFlags2;
    /**
     * Used as a scratch string by the title, paging and info routines, so its content only lasts
     * until the next of them runs.
     */
    public static String playerName;
    /**
     * True while the detail view is open; it hides the paged text and disables page turning.
     */
    public static boolean hideOptions;
    public static String[] levelNames;
    /**
     * One 28-int row per slot: cell 0 carries flag bits (bit 0 set on clear, bit 24 from
     * setSlotText), cell 2 counts added scores, cells 23-27 hold packed score pairs with -1 for
     * empty.
     */
    public static int[][] textTable2;
    public static int activeSlot;
    static int inputAction;
    static int fadeState;
    static int returnX;
    static int returnY;
    /**
     * Recursion depth of moveSelection; while it is non-zero, hitting either end of the list wraps
     * around instead of stopping.
     */
    public static int spawnCounter;
    static boolean flagO;
    static boolean flagP;
    /**
     * Current page of the description text, starting at 0.
     */
    static int currentLevel;
    /**
     * Number of four-line pages in the description text, set by measureTitle.
     */
    static int levelCount2;
    public static boolean bonusC;
    public static boolean bonusD;
    protected static Image backBuffer;
    protected static Graphics backGraphics;
    public static boolean creditsShown;
    /**
     * First row of a three-row window that scrolls with the cursor on screen 0.
     */
    public static int bonusLimit;
    public static Graphics screenGraphics = null;
    static int stepDelta;                    // frame-time delta in ticks
    static int lastTick;

    /**
     * Runs one tick: reads inputAction, moves or animates the cursor, opens or closes the detail
     * view, pages text, then repaints the back buffer and overlays as the dirty flags require.
     * Call it once per frame after inputAction and stepDelta are set.
     */
    private static void updateCursor() throws Exception {
        // Timed mode: no keys are read, and the cursor steps forward by itself.
        if(counters2[4] == 2) {
            if(menuIndex != menuIndex2 || hoverSlot == 0) {
                // stepDelta builds up until 300 is reached; the surplus is dropped because the
                // counter resets to 0.
                if((helpPage += stepDelta) >= 300) {
                    helpPage = 0;
                    // Stops advancing one point before menuIndex2, or at the last of levelCount
                    // points, and then switches to phase 12.
                    if(menuIndex - 1 != menuIndex2 && menuIndex < levelCount - 1) {
                        menuIndex++;
                        hoverSlot = 1;
                        // The target sits at the frame's offsets measured from the horizontal
                        // centre of the canvas and 89 pixels down; case 1 below eases posX/posY
                        // toward it.
                        loadStep = menuSprites[2].getFrameX(0, menuIndex + colOffset) + (getCanvasWidth() >> 1);
                        lastSelection = menuSprites[2].getFrameY(0, menuIndex + colOffset) + 89;
                        needsRedraw = true;
                    } else {
                        setPhase(12);
                        return;
                    }
                }
            }
        } else {
            // Steps animFrame through 0..3.
            animFrame = animFrame + 1 & 3;
            if(inputAction == 3 || inputAction == 10) {
                // Moving back is ignored while changed is set; in mode 0 the lowest reachable
                // point is 1, in the other modes it is 0.
                if((menuIndex > 0 && counters2[4] != 0 || menuIndex > 1 && counters2[4] == 0) && !changed) {
                    menuIndex--;
                    hoverSlot = 1;
                    loadStep = menuSprites[2].getFrameX(0, menuIndex + colOffset) + (getCanvasWidth() >> 1);
                    lastSelection = menuSprites[2].getFrameY(0, menuIndex + colOffset) + 89;
                    updateOptionCursor();
                    dirtyFlags2 |= 0x10;
                    needsRedraw = true;
                    resetMenu();
                }
            } else if((inputAction == 4 || inputAction == 12) && menuIndex < itemCount - 1 && !changed) {
                menuIndex++;
                hoverSlot = 1;
                loadStep = menuSprites[2].getFrameX(0, menuIndex + colOffset) + (getCanvasWidth() >> 1);
                lastSelection = menuSprites[2].getFrameY(0, menuIndex + colOffset) + 89;
                updateOptionCursor();
                needsRedraw = true;
                dirtyFlags2 |= 0x10;
                resetMenu();
            } else if((inputAction == 5 || inputAction == 11 || inputAction == 18) && hoverSlot == 0) {
                dirtyFlags2 |= 0x10;
                if(counters2[4] != 0) {
                    if(counters2[4] == 1) {
                        // Mode 1 opens the detail view on the last entry; case 3 then checks
                        // pendingPhase, so a bonusCount of 0 gives -1 and the view does not open.
                        pendingPhase = bonusCount - 1;
                        hoverSlot = 3;
                        needsRedraw = true;
                        inputAction = -1;
                    }
                } else {
                    handleInput();
                }
                resetMenu();
            } else if(inputAction == 19) {
                dirtyFlags2 |= 0x10;
                resetMenu();
                if(hoverSlot < 3) {
                    handleInput();
                    return;
                }
                hoverSlot = 0;
                needsRedraw = true;
            }
        }
        switch(hoverSlot) {
        default:
            break;

        case 1:
            // Each tick covers half the remaining distance. Example from 0 to 100: 50, 75, 87, 93,
            // 96, 98, 99; the halved gap is then 0, so the snap state follows.
            posX += loadStep - posX >> 1;
            posY += lastSelection - posY >> 1;
            if(loadStep - posX >> 1 == 0 && lastSelection - posY >> 1 == 0)
                hoverSlot = 2;
            needsRedraw = true;
            break;

        // Puts the cursor exactly on the target, because the halving in case 1 can stop one pixel
        // short.
        case 2:
            posX = loadStep;
            posY = lastSelection;
            hoverSlot = 0;
            needsRedraw = true;
            break;

        // Moves into the detail view only when there is an entry to show.
        case 3:
            if(pendingPhase == -1)
                hoverSlot = 0;
            else {
                hoverSlot = 4;
                hideOptions = true;
                needsRedraw = true;
            }
            break;

        // Left and right change facing within 0..bonusCount-1, and only right plays the effect;
        // nothing is handled while changed is set.
        case 4:
            if(changed)
                break;
            if(inputAction == 1 || inputAction == 8) {
                if(facing > 0) {
                    dirtyFlags2 |= 0x10;
                    facing--;
                    needsRedraw = true;
                }
                break;
            }
            if(inputAction == 2 || inputAction == 14) {
                if(facing < bonusCount - 1) {
                    dirtyFlags2 |= 0x10;
                    facing++;
                    needsRedraw = true;
                    playEffect(0, 17, 1, fastMode ? 100 : 0, 0);
                }
                break;
            }
            // After select, a set changed flag draws the second crosshair and consumes the input
            // so later code cannot act on it again.
            if(inputAction == 5 || inputAction == 11 || inputAction == 18) {
                handleInput();
                if(changed) {
                    drawCrosshair2();
                    inputAction = -1;
                    return;
                }
                if(!animating)
                    return;
            }
            break;

        }
        // Page turning only works outside the detail view, so left and right there do not also
        // change the text page.
        if(!hideOptions) {
            if(inputAction == 2 || inputAction == 14) {
                if(currentLevel < levelCount2 - 1)
                    currentLevel++;
                needsRedraw = true;
                dirtyFlags2 |= 0x10;
            }
            if(inputAction == 1 || inputAction == 8) {
                if(currentLevel > 0)
                    currentLevel--;
                needsRedraw = true;
                dirtyFlags2 |= 0x10;
            }
        }
        // In mode 0 a pending action saves the cursor coordinates and shows a status line; the
        // block at the end clears the request so it shows only once.
        if(counters2[4] == 0 && pendingAction2 == 1) {
            returnX = cursorY;
            returnY = cursorX2;
            setSoftKeys(1, -1);
            showStatus(new StringBuffer().append(getStringAt(306)).append(" \\3").append(getStringAt(countVisibleOptions() + 264)).toString(), false);
        }
        if((dirtyFlags2 & 0x10) == 16) {
            // render into the back buffer, then copy it to the screen
            Graphics graphics = screenGraphics;
            // Helpers draw through screenGraphics, so it points at the back buffer for the
            // duration and the real screen graphics is restored before the blit.
            screenGraphics = backGraphics;
            // Without bit 1, only the lower panel (y from 118, 77 pixels high) is repainted.
            if((dirtyFlags2 & 1) == 1)
                backGraphics.setClip(0, 0, getCanvasWidth(), getScreenHeight());
            else
                backGraphics.setClip(0, 118, 176, 77);
            menuSprites[6].drawFrame(backGraphics, 0, getCanvasWidth() >> 1, getScreenHeight() >> 1, 0);
            if(!hideOptions)
                drawHeader2();
            backGraphics.setClip(0, 0, 176, 204);
            screenGraphics = graphics;
            screenGraphics.drawImage(backBuffer, 0, 0, 0);
            // Clearing the bit means the back buffer is redrawn only when a change asks for it.
            dirtyFlags2 &= ~0x10;
        }
        // The info panel is drawn every tick; the remaining overlays are drawn only when
        // needsRedraw is set.
        drawInfoPanel();
        if(needsRedraw) {
            drawOptionIcons();
            drawCrosshair();
            if(hoverSlot >= 3 && counters2[4] == 1)
                drawDetailPanel();
            if(counters2[4] != 2)
                drawSoftKeys();
            // While animating, needsRedraw stays set so the overlays keep repainting every frame.
            if(!animating)
                needsRedraw = false;
        }
        // Forces one more redraw so the status line from above appears, and marks the request as
        // handled.
        if(counters2[4] == 0 && pendingAction2 == 1) {
            needsRedraw = true;
            pendingAction2 = -1;
        }
    }

    /**
     * Returns to page 0, shows the options again, and reloads the description text for the new
     * menuIndex.
     */
    private static void resetMenu() {
        currentLevel = 0;
        hideOptions = false;
        updateTitle();
    }

    /**
     * Point 0 has its own string (334), and point n uses string 323 + n - 1, so point 1 reads 323.
     */
    private static void updateTitle() {
        playerName = "";
        if(menuIndex == 0)
            playerName = getStringAt(334);
        else
            playerName = getStringAt(323 + menuIndex - 1);
        measureTitle();
    }

    /**
     * Counts the pages of playerName laid out in the 166x54 box used by drawSelector2.
     */
    private static void measureTitle() {
        currentLevel = 0;
        // element 0 of the layout result is the line count; four lines per page
        short lineCount;
        int pages = (lineCount = fontSprites[0].layoutText(playerName, 166, 54)[0]) / 4;
        // Rounds up: 9 lines gives 9 / 4 = 2 with remainder 1, so 3 pages; 8 lines gives 2; 0
        // lines gives 0 pages and no arrows.
        levelCount2 = lineCount % 4 == 0 ? pages : pages + 1;
    }

    /**
     * Draws labelled values only for the entry at facing, and only away from point 0; it reads the
     * pair of cells for index from the bitLayout row of the current point.
     */
    private static void drawInfo(int index, int x, int y) throws Exception {
        int word0 = fontSprites[0].lineHeight;
        int word2 = fontSprites[0].lineGap;
        int i1 = x;
        if(menuIndex != 0 && facing == index) {
            playerName = new StringBuffer().append(getStringAt(321)).append(" : ").toString();
            drawText(fontSprites[0], 2, playerName, i1, y, 20);
            // Moves the value to the right of the label just drawn, using the width that drawText
            // left in Sprite.lastTextWidth plus 2 pixels.
            i1 += Sprite.lastTextWidth + fontSprites[0].charSpacing + 2;
            // A stage entry prints two lines (columns 5 and 7), and any other entry prints one
            // value from itemStats column 4.
            if(bitLayout[menuIndex - 1][2 + (index << 1)] == 0) {
                int j = bitLayout[menuIndex - 1][2 + (index << 1) + 1];
                playerName = formatNumber(stageData[j][5]);
                drawText(fontSprites[0], 0, playerName, i1, y, 20);
                y += word0 + word2;
                i1 = x;
                playerName = new StringBuffer().append(getStringAt(322)).append(" : ").toString();
                drawText(fontSprites[0], 2, playerName, i1, y, 20);
                i1 += Sprite.lastTextWidth + fontSprites[0].charSpacing + 2;
                playerName = formatNumber(stageData[j][7]);
                drawText(fontSprites[0], 0, playerName, i1, y, 20);
            } else {
                int k = bitLayout[menuIndex - 1][2 + (index << 1) + 1];
                playerName = formatNumber(itemStats[k][4]);
                drawText(fontSprites[0], 0, playerName, i1, y, 20);
            }
        }
    }

    /**
     * Draws the up arrow when an earlier page exists and the down arrow when a later one exists,
     * then the four lines of the current page.
     */
    private static void drawSelector2() throws Exception {
        int x = (getCanvasWidth() >> 1) + 0;
        if(currentLevel > 0 && currentLevel < levelCount2)
            drawArrow(2, x, 135, 7, 0xffffff);
        if(currentLevel >= 0 && currentLevel < levelCount2 - 1)
            drawArrow(3, x, 187, 7, 0xffffff);
        int i;
        int j = (i = currentLevel) * 4;
        drawTextPage(fontSprites[0], 0, playerName, 5, 141, 166, 54, j, 4, 20);
    }

    /**
     * Sets up three empty slots of 28 cells each, with slot 0 active. Call it before any other
     * slot routine, because they all index these arrays.
     */
    private static void initLists() {
        levelNames = new String[3];
        for(int i = 0; i < 3; i++)
            levelNames[i] = "";

        textTable2 = new int[3][];
        for(int j = 0; j < 3; j++)
            textTable2[j] = new int[28];

        activeSlot = 0;
    }

    /**
     * Names slot x, makes it active, wipes it, then puts the low bit of y into bit 24 of cell 0
     * while keeping bits 0-23.
     */
    private static void setSlotText(int x, String text, byte y) {
        setLabel(text, x);
        activeSlot = x;
        clearSlot();
        textTable2[activeSlot][0] = textTable2[activeSlot][0] & 0xffffff | (y & 1) << 24;
        onSlotChanged();
    }

    /**
     * Wipes the active slot; bit 0 of cell 0 ends up set, the count in cell 2 is 0, and all five
     * history cells read -1 (empty).
     */
    private static void clearSlot() {
        for(int i = 0; i < 28; i++)
            textTable2[activeSlot][i] = 0;

        textTable2[activeSlot][1] = 0;
        textTable2[activeSlot][2] = 0;
        textTable2[activeSlot][0] |= 1;
        for(int j = 0; j < 5; j++)
            textTable2[activeSlot][23 + j] = -1;

        for(int k = 0; k < 3; k++)
            textTable2[activeSlot][5 + 6 * k] = 0;

    }

    private static void setLabel(String textx, int x) {
        levelNames[x] = textx;
    }

    private static String getCategoryName(int x) {
        return levelNames[x];
    }

    /**
     * Returns -1 when no slot is active and 0 for an index outside 0..27.
     */
    private static int getCellValue(int x) {
        int i = 0;
        if(activeSlot == -1)
            return -1;
        if(x >= 0 && x < 28)
            i = textTable2[activeSlot][x];
        return i;
    }

    /**
     * Writes nothing when no slot is active or the index is outside 0..27.
     */
    private static void setSlot(int x, int i) {
        if(activeSlot == -1)
            return;
        if(x >= 0 && x < 28)
            textTable2[activeSlot][x] = i;
    }

    /**
     * Reads history entry x of the active slot: -1 when it is empty, else the low half (flag true)
     * or the high half (flag false). Modes 0 and 2 always return 0.
     */
    private static int getStat(int x, boolean flag) {
        int j = -1;
        if(counters2[4] != 0 && counters2[4] != 2) {
            if(textTable2[activeSlot][23 + x] == -1) {
                j = -1;
                return j;
            }
            if(x >= 0 && x < 5) {
                // low half and high half of the packed entry
                if(flag)
                    j = textTable2[activeSlot][23 + x] & 0xffff;
                else
                    j = (textTable2[activeSlot][23 + x] & 0xffff0000) >> 16;
                return j;
            }
        } else {
            j = 0;
        }
        return j;
    }

    /**
     * Stores x in the low 16 bits and y in the high 16 bits; for example x=70, y=40 packs to
     * 0x00280046.
     */
    private static void addStat(int x, int y) {
        int k;
        // Cell 2 is the count of pairs added, so the first five go into cells 23 to 27 in order.
        if((k = textTable2[activeSlot][2]) < 5) {
            textTable2[activeSlot][23 + k] = (x & 0xffff) | (y & 0xffff) << 16;
        } else {
            // history is full: shift the older entries down and keep the newest five
            int i = (x & 0xffff) | (y & 0xffff) << 16;
            // Each entry moves one cell toward 23 and the new pair lands in 27; the pair in 23 is
            // dropped, so the oldest stays first.
            for(int i1 = 4; i1 >= 0; i1--) {
                int j = textTable2[activeSlot][23 + i1];
                textTable2[activeSlot][23 + i1] = i;
                i = j;
            }

        }
        // The count keeps growing past 5; getStat and drawStats read the cells, not this number,
        // once it is above 1.
        textTable2[activeSlot][2]++;
    }

    /**
     * Empties slot x and also resets the shared game flags and counters. It clears the cell data
     * only when x is the active slot.
     */
    private static void resetSlot(int x) {
        if(x == activeSlot)
            clearSlot();
        levelNames[x] = "";
        hits = 0;
        gameMode = 0;
        gameMode2 = 0;
        flagO = false;
        flagP = false;
        bonusD = false;
        bonusC = false;
        creditsShown = false;
        clearSlotRecord(x);
        clearSlotProgress(x);
    }

    /**
     * Alternates the text style between 2 and 0 according to tickBlink(500), centred and wrapped
     * 16 pixels narrower than the canvas.
     */
    private static void drawNotice() throws Exception {
        int i;
        if(tickBlink(500))
            i = 2;
        else
            i = 0;
        drawWrappedText(fontSprites[0], i, getStringAt(356), getCanvasWidth() >> 1, getScreenHeight() >> 1, getCanvasWidth() - 16, getScreenHeight(), 0, 3);
    }

    /**
     * Draws the active slot's history as two line series on a grid: the low halves as the green
     * line and the high halves as the red line.
     */
    private static void drawStats() throws Exception {
        int word0 = getScreenHeight() / 3;
        // Between full redraws only the blinking notice is refreshed, and only when fewer than two
        // scores exist.
        if(!needsRedraw) {
            if(textTable2[activeSlot][2] <= 1)
                drawNotice();
            return;
        }
        // Plot columns are a sixth of the width apart; the graph is half the screen height tall
        // and starts a third of the way down.
        int word1 = getCanvasWidth() / 6;
        int i = getScreenHeight() >> 1;
        int j = i / 10;
        if(screenId != 4)
            drawBackdrop();
        else if(screenId == 4)
            screenGraphics.drawImage(backBuffer, 0, 0, 0);
        drawSoftKeys();
        // One score or none cannot form a line, so the notice is shown instead of the graph.
        if(textTable2[activeSlot][2] <= 1) {
            drawNotice();
            needsRedraw = false;
            return;
        }
        drawTitle();
        String s = getStringAt(354);
        drawText(fontSprites[0], 3, s, 88, 39, 3);
        s = getStringAt(353);
        drawText(fontSprites[0], 2, s, 88, 49, 3);
        setColor(0x666666);
        // Four vertical grid lines at columns 2 to 5; on a 176-wide canvas word1 is 29, giving x =
        // 58, 87, 116 and 145.
        for(int k = 1; k < 5; k++)
            drawLineOnScreen(word1 + k * word1, word0 + i + 4, word1 + k * word1, word0 + 4);

        int k1 = -1;
        int i2 = -1;
        int i4 = 0;
        int k5 = 0;
        setColor(65280);
        // Stops at the first empty entry; a segment is drawn only from the second point on,
        // because k1 starts at -1.
        for(int j2 = 0; j2 < 5; j2++) {
            if(getStat(j2, true) == -1)
                break;
            int l = word1 + j2 * word1;
            // Value v is drawn i * v / 100 pixels above the baseline. With a 204-pixel-high
            // screen, i = 102, so v = 50 sits at 68 + 102 - 51 = 119, plus the 4-pixel offset.
            int i1 = word0 + i - i * getStat(j2, true) / 100;
            if(k1 != -1 && i2 != -1 && l != -1 && i1 != -1)
                drawLineOnScreen(k1, i2 + 4, l, i1 + 4);
            k1 = l;
            i2 = i1;
        }

        int k2 = -1;
        int l2 = -1;
        setColor(0xff0000);
        for(int j3 = 0; j3 < 5; j3++) {
            if(getStat(j3, false) == -1)
                break;
            int j1 = word1 + j3 * word1;
            // Same mapping as the green line, but one pixel higher.
            int j4 = word0 + i - i * getStat(j3, false) / 100 - 1;
            if(k2 != -1 && l2 != -1 && j1 != -1 && j4 != -1)
                drawLineOnScreen(k2, l2 + 4, j1, j4 + 4);
            k2 = j1;
            l2 = j4;
        }

        setColor(0);
        // Eleven tick marks labelled 10 down to 0, i / 10 pixels apart along the left axis.
        for(int k3 = 0; k3 <= 10; k3++) {
            drawLineOnScreen(word1, word0 + k3 * j + 4, word1 - (word1 >> 3), word0 + k3 * j + 4);
            drawText(fontSprites[0], 0, (new StringBuffer()).append("").append(10 - k3).toString(), word1 - (word1 >> 2), word0 + k3 * j + 4, 10);
        }

        drawText(fontSprites[0], 0, getStringAt(275), getCanvasWidth() - word1, word0 + i + j + 4 + 0, 3);
        drawLineOnScreen(word1, word0 + i + 4, getCanvasWidth() - word1, word0 + i + 4);
        drawLineOnScreen(word1, word0 + i + 4, word1, word0 + 4);
        String s1 = getStringAt(349);
        drawText(fontSprites[0], 3, s1, 20, 61, 3);
        String separator = " / ";
        drawText(fontSprites[0], 0, separator, 30, 61, 3);
        s1 = getStringAt(352);
        drawText(fontSprites[0], 2, s1, 40, 61, 3);
        s1 = getStringAt(351);
        drawText(fontSprites[0], 3, s1, 20, 182, 3);
        drawText(fontSprites[0], 0, separator, 30, 182, 3);
        s1 = getStringAt(350);
        drawText(fontSprites[0], 2, s1, 40, 182, 3);
        needsRedraw = false;
    }

    /**
     * Moves the list highlight (animTicks) up or down for inputAction and skips entries that
     * cannot be chosen, recursing with spawnCounter raised so that running off an end wraps
     * around. It then updates the soft keys.
     */
    private static void moveSelection() {
        boolean flag = false;
        int x = 0;
        // Searches for at least one entry of kind 0 or 2; without one the method returns, so
        // skipping cannot recurse forever.
        for(int flag1; !flag && x < itemCount; x++) {
            if((flag1 = itemTable[itemTable[menuPath[menuDepth]][6 + x]][3]) == 0 || flag1 == 2)
                flag = true;
        }

        if(!flag)
            return;
        // Up: step back once, plus one extra step for each disabled type-5 or type-6 entry and for
        // a kind-3 entry, never going below 0.
        if(inputAction == 1 || inputAction == 8) {
            if(animTicks > 0) {
                animTicks--;
                if(itemTable[itemTable[menuPath[menuDepth]][6 + animTicks]][1] == -2 && itemTable[itemTable[menuPath[menuDepth]][6 + animTicks]][0] == 6 && !MenuController.isTypeSixItemEnabled())
                    animTicks--;
                if(itemTable[itemTable[menuPath[menuDepth]][6 + animTicks]][1] == -2 && itemTable[itemTable[menuPath[menuDepth]][6 + animTicks]][0] == 5 && !MenuController.isTypeFiveItemEnabled())
                    animTicks--;
                if(itemTable[itemTable[menuPath[menuDepth]][6 + animTicks]][3] == 3) {
                    animTicks--;
                    if(animTicks < 0)
                        animTicks = 0;
                }
            } else if(spawnCounter == 0)
                animTicks = 0;
            else
                animTicks = itemCount - 1;
            needsRedraw = true;
            // Scrolls the three-row window on screen 0 up when the cursor leaves it or wraps to
            // the end; below 0 it wraps to itemCount - 3.
            if(screenId == 0 && (animTicks < bonusLimit || animTicks == itemCount - 1)) {
                bonusLimit--;
                if(bonusLimit < 0)
                    bonusLimit = itemCount - 3;
                if(itemTable[itemTable[menuPath[menuDepth]][6 + bonusLimit]][1] == -2 && itemTable[menuPath[menuDepth]][6 + bonusLimit] == 6)
                    bonusLimit--;
                if(itemTable[itemTable[menuPath[menuDepth]][6 + bonusLimit]][1] == -2 && itemTable[menuPath[menuDepth]][6 + bonusLimit] == 5)
                    bonusLimit--;
            }
            // Screens 37 and 39 let the cursor rest on any entry.
            if(screenId == 37 || screenId == 39)
                return;
            // skip entries that cannot be selected
            if(itemTable[itemTable[menuPath[menuDepth]][6 + animTicks]][1] == -1 || itemTable[itemTable[menuPath[menuDepth]][6 + animTicks]][3] == 4 || itemTable[itemTable[menuPath[menuDepth]][6 + animTicks]][3] == 10 || itemTable[itemTable[menuPath[menuDepth]][6 + animTicks]][3] == 5 || itemTable[itemTable[menuPath[menuDepth]][6 + animTicks]][3] == 6 || itemTable[itemTable[menuPath[menuDepth]][6 + animTicks]][3] == 13 || itemTable[itemTable[menuPath[menuDepth]][6 + animTicks]][3] == 1 || itemTable[itemTable[menuPath[menuDepth]][6 + animTicks]][3] == 14) {
                // Repeats the same move one level deeper; inputAction is unchanged, so the
                // direction stays the same until a selectable entry is reached.
                spawnCounter++;
                moveSelection();
                spawnCounter--;
            }
        }
        if(inputAction == 2 || inputAction == 14) {
            // Menu 58 stops the cursor five entries from its end, or six when its fourth child id
            // is 53.
            if((animTicks >= itemCount - 6 && itemTable[58][9] == 53 || animTicks >= itemCount - 5) && menuPath[menuDepth] == 58)
                return;
            if(screenId == 0 && animTicks >= itemCount - 1)
                return;
            // The three-row window on screen 0 scrolls down once the cursor passes its last row;
            // at the final entry it is pinned to itemCount - 4.
            if(screenId == 0 && animTicks >= bonusLimit + 2) {
                bonusLimit++;
                if(animTicks >= itemCount - 1)
                    bonusLimit = itemCount - 3 - 1;
                if(itemTable[itemTable[menuPath[menuDepth]][6 + bonusLimit]][1] == -2 && itemTable[menuPath[menuDepth]][6 + bonusLimit] == 5)
                    bonusLimit++;
                if(itemTable[itemTable[menuPath[menuDepth]][6 + bonusLimit]][1] == -2 && itemTable[menuPath[menuDepth]][6 + bonusLimit] == 6)
                    bonusLimit++;
            }
            // Down mirrors up: one step, plus extra steps for disabled type-5 or type-6 entries
            // and kind-3 entries. At the end it stays, or wraps to 0 during recursion.
            if(animTicks < itemCount - 1) {
                animTicks++;
                if(itemTable[itemTable[menuPath[menuDepth]][6 + animTicks]][1] == -2 && itemTable[itemTable[menuPath[menuDepth]][6 + animTicks]][0] == 5 && !MenuController.isTypeFiveItemEnabled())
                    animTicks++;
                if(itemTable[itemTable[menuPath[menuDepth]][6 + animTicks]][1] == -2 && itemTable[itemTable[menuPath[menuDepth]][6 + animTicks]][0] == 6 && !MenuController.isTypeSixItemEnabled())
                    animTicks++;
                if(itemTable[itemTable[menuPath[menuDepth]][6 + animTicks]][3] == 3)
                    animTicks++;
            } else if(spawnCounter == 0)
                animTicks = itemCount - 1;
            else
                animTicks = 0;
            needsRedraw = true;
            if(screenId == 37 || screenId == 39)
                return;
            // skip entries that cannot be selected
            if(itemTable[itemTable[menuPath[menuDepth]][6 + animTicks]][1] == -1 || itemTable[itemTable[menuPath[menuDepth]][6 + animTicks]][3] == 4 || itemTable[itemTable[menuPath[menuDepth]][6 + animTicks]][3] == 10 || itemTable[itemTable[menuPath[menuDepth]][6 + animTicks]][3] == 5 || itemTable[itemTable[menuPath[menuDepth]][6 + animTicks]][3] == 6 || itemTable[itemTable[menuPath[menuDepth]][6 + animTicks]][3] == 13 || itemTable[itemTable[menuPath[menuDepth]][6 + animTicks]][3] == 1 || itemTable[itemTable[menuPath[menuDepth]][6 + animTicks]][3] == 14) {
                spawnCounter++;
                moveSelection();
                spawnCounter--;
            }
        }
        if(needsRedraw) {
            if(screenId == 37)
                return;
            // A kind-9 entry enables the left soft key only when textBuffer holds more than two
            // characters.
            if(animTicks < itemCount && itemTable[itemTable[menuPath[menuDepth]][6 + animTicks]][3] == 9) {
                if(textBuffer.length() > 2)
                    setSoftKeys(1, itemTable[menuPath[menuDepth]][5]);
                else
                    setSoftKeys(-1, itemTable[menuPath[menuDepth]][5]);
                return;
            }
            // Otherwise the soft keys come from columns 4 and 5 of the current menu row, and they
            // are left alone while animating.
            if(!animating)
                setSoftKeys(itemTable[menuPath[menuDepth]][4], itemTable[menuPath[menuDepth]][5]);
        }
    }


}
