/*
 * Runs one game screen on shared static state: a wrapping pager over paired title and body
 * strings, and a staged layout viewer, plus sound and sprite-cache helpers. The viewer chooses
 * layout tables from the stage selector in drawX, decodes each layout's bytes into button and grid
 * Cells, and pages that layout's event text five lines at a time. handleSelection moves through
 * layouts and text pages, and sets needsRedraw so paintScreen repaints. advanceStage chains the
 * stages. fadeB serves as the current page and lineHeight as the page count, so the pager and the
 * viewer must not run at the same time.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas {
    static int frameCounter2;
    public static boolean debugMode2;
    public static boolean paused;
    static int menuIndex;
    static int colorIndex = 0;
    static Sprite[] battleSprites;
    static Sprite[] bulletSprites;
    static Sprite[] overlaySprites;
    static Sprite[] textSprites;
    public static StringBuffer textBuffer;
    public static int cameraY;
    public static Battle player;
    public static Actor2 player2;
    public static boolean needsRedraw;
    public static int mode;
    static int animFrames;
    public static int columnCount;
    public static Sprite[] cardSprites;
    static boolean backRequested = false;
    static int[] keyHoldTime;
    static int dirtyFlags = 1;
    public static int levelCount;
    public static String buildId;
    static String bannerText;
    static String dataPrefix;
    static int fadeB;
    static int lineHeight;
    public static boolean inMenu = false;
    public static int menuColumn;
    public static int initialPhase;
    private static int delayCounter;
    protected static Image background;
    protected static Graphics screenGraphics;
    public static int bonus;
    public static Cell[][] cells;
    public static Cell[] buttons;
    public static int[] buttonX;
    public static int[] buttonY;
    public static int activeMask;
    public static int focusedButton;
    public static int lockMask;
    public static int bannerTimer;
    public static int bannerRow;
    public static int bannerDuration;
    public static int difficultyLevel;
    public static boolean hardMode;
    public static boolean allCleared;
    public static int cursorMode;
    final static short[][] iconSizes;
    public static byte[][] easyLayoutsA;
    public static byte[][] easyLayoutsB;
    public static byte[][] collisionMap;
    public static byte[][] backgroundMap;
    public static byte[][] foregroundMap;
    public static byte[][] decorMap;
    static boolean bonusStage;
    public static int animFrame2;
    static int levelIndex;
    static int eventIndex;
    static String eventScript;
    static byte[][] currentLayouts;
    static byte[][] currentCells;
    public static Sprite[] uiSprites;
    public static Sprite[] cachedMenus;
    public static String dialogText2;
    static int dialogCharIndex;
    private static int drawX;
    private static int drawY;
    public static int currentSoundId;

    /**
     * Starts the pager on page 1 of 55 and draws frame 0 of overlay sprite 6 at screen centre,
     * when that sprite is loaded, before switching to screen 44.
     */
    private static void showIntro() {
        fadeB = 1;
        lineHeight = 55;
        if (overlaySprites[6] != null) {
            overlaySprites[6].drawFrame(screenGraphics, 0, GameCanvas.getScreenWidth() >> 1,
                    GameCanvas.getScreenHeight() >> 1, 0);
        }
        setSelection(-1, 5);
        changeScreen(44);
    }

    /**
     * Each page uses two strings: the title at 372 + 2*page - 1 and the body at 372 + 2*page, so
     * page 1 shows strings 373 and 374. The body is wrapped to 222 pixels, and a "page/total"
     * counter sits between the two arrows.
     */
    private static void drawHeader2() {
        GameCanvas.graphics.drawImage(background, 0, 0, 0);
        // If the message fails, the exception is swallowed so the rest of the page still draws.
        try {
            drawMessage(getString(45));
        } catch (Exception e) {
        }
        textSprites[3].setStyle(2);
        textSprites[3].drawString(GameCanvas.graphics, getString(372 + ((fadeB << 1) - 1)),
                120, 80, 33);
        dialogText2 = textSprites[0].wrapText(getString(372 + (fadeB << 1)), 222);
        textSprites[0].prepareText(dialogText2);
        textSprites[0].setStyle(0);
        textSprites[0].drawString(GameCanvas.graphics, dialogText2, 120, 170, 3);
        drawArrow(0, 90, 310, 7, 16777215);
        textSprites[0].drawString(GameCanvas.graphics,
                new StringBuffer().append("").append(fadeB).append("/").append(
                        lineHeight).append("").toString(), 120, 313, 3);
        drawArrow(1, 150, 310, 7, 16777215);
        drawSelectionsSafe();
    }

    private static void handleInput() {
        int key;
        if ((key = GameCanvas.readKey()) == 4 || key == 12) {
            // Forward keys wrap from the last page to the first, so 55 becomes 1; the back keys
            // below wrap 1 to 55.
            if (fadeB < lineHeight) {
                fadeB++;
            } else if (fadeB == lineHeight) {
                fadeB = 1;
            }
        }
        if (key == 3 || key == 10) {
            if (fadeB > 1) {
                fadeB--;
            } else if (fadeB == 1) {
                fadeB = lineHeight;
            }
        }
        if (key == 19) {
            if (inMenu) {
                resumeSavedGame();
            } else {
                // When the target screen is 8, mode 5 and hardMode are set before the screen
                // changes.
                if (dialogCharIndex == 8) {
                    mode = 5;
                    hardMode = true;
                }
                changeScreen(dialogCharIndex);
            }
            dirtyFlags |= 8;
        }
    }

    // High nibble holds the kind; 7 means none.
    private static byte decodeKind(byte value) {
        // For example 0x35 gives kind 3, and 0x73 gives -1.
        return (byte) ((value >> 4 & 0xf) == 7 ? -1 : value >> 4 & 0xf);
    }

    // Low nibble minus two; -1 wraps to 12 and -2 means none.
    private static byte decodeSlot(byte value) {
        byte masked;
        byte result;
        // Only the low nibble counts, so the result lies in -2..13: low nibble 5 gives 3, 1 gives
        // 12, and 0 gives -1.
        if ((result = (byte) ((masked = (byte) (value & 0xf)) - 2)) == -1) {
            result = 12;
        }
        if (result == -2) {
            result = -1;
        }
        return result;
    }

    private static boolean isFilled(byte value) {
        // 127 marks an empty slot; every other value, zero included, counts as filled.
        if (value == 127) {
            return false;
        }
        return true;
    }

    private static void loadStage() {
        bonusStage = false;
        // drawX enters as the stage number 0..3 and is overwritten with the iconSizes row, paired
        // with drawY as the column; stage 2, for example, becomes drawX 1 and drawY 0 using
        // collisionMap. Any other value matches no branch and keeps the previous tables.
        if (drawX == 0) {
            drawY = 0;
            drawX = 0;
            currentLayouts = easyLayoutsA;
            animFrame2 = 0;
        } else if (drawX == 1) {
            drawY = 1;
            drawX = 0;
            currentLayouts = easyLayoutsB;
            animFrame2 = 2;
        } else if (drawX == 2) {
            drawY = 0;
            drawX = 1;
            currentLayouts = collisionMap;
            animFrame2 = 4;
        } else if (drawX == 3) {
            drawY = 0;
            drawX = 2;
            currentLayouts = backgroundMap;
            animFrame2 = 4;
            bonusStage = true;
        }
        try {
            // A failed resource load is ignored, and the stage goes on with whatever is already
            // loaded.
            GameCanvas.loadResource(dataPrefix, 1, iconSizes[drawX][drawY]);
        } catch (Exception e) {
        }
        buttonY = new int[9];
        buttonX = new int[9];
        // Bonus stages keep four rows per grid column, the others two, which matches how many cell
        // bytes buildLayout reads.
        if (bonusStage) {
            eventIndex = 0;
            cells = new Cell[9][4];
        } else {
            eventIndex = 0;
            cells = new Cell[9][2];
        }
        buttons = new Cell[5];
        levelIndex = 0;
        // Only non-bonus stages with drawY 0 seed these two values; the rest stay 0, and every
        // slot's buttonY is then filled from getRank.
        if (drawY == 0 && !bonusStage) {
            buttonX[0] = 10;
            buttonX[2] = 20;
        }
        for (int slot = 0; slot < 9; slot++) {
            if (drawY == 0) {
                buttonY[slot] = getRank(buttonX[slot]);
            }
        }
        // Order matters: buildLayout needs the arrays allocated above, and computePageCount lays
        // out eventScript, so the script must be set first.
        buildLayout(levelIndex);
        changeScreen(34);
        eventScript = getLocalizedString(eventIndex);
        setSelection(4, -1);
        computePageCount();
        needsRedraw = true;
    }

    private static void paintScreen() {
        // Nothing is drawn unless a redraw was requested or delayCounter holds some bit.
        if (!needsRedraw && delayCounter == 0) {
            return;
        }
        // Bit 0x10 repaints the top bar and the used columns into the offscreen screenGraphics.
        // GameCanvas.graphics is swapped so the helpers draw there, then restored.
        if ((delayCounter & 0x10) != 0) {
            Graphics savedGraphics = GameCanvas.graphics;
            GameCanvas.graphics = screenGraphics;
            drawTopBar(GameCanvas.graphics);
            for (int index = 0; index < 9; index++) {
                // Only columns 0, 2 and 7 are ever filled by buildLayout.
                if (index == 0 || index == 2 || index == 7) {
                    activeMask |= 1 << index;
                    drawCell(GameCanvas.graphics, index, false);
                }
            }
            GameCanvas.graphics = savedGraphics;
        }
        GameCanvas.graphics.drawImage(background, 0, 0, 0);
        battleSprites[8].drawFrameRegion(GameCanvas.graphics, 0, 119, 44, 0, 0, 0);
        drawIcons(GameCanvas.graphics);
        // drawGrid gets false only for the first stage's layouts below 6; later non-bonus layouts
        // with drawY 0 also draw stats, and drawY 1 draws no grid.
        if (bonusStage) {
            drawGrid(GameCanvas.graphics, true);
        } else if (drawY == 0) {
            if (drawX == 0 && levelIndex < 6) {
                drawGrid(GameCanvas.graphics, false);
            } else {
                drawGrid(GameCanvas.graphics, true);
                drawStats(GameCanvas.graphics);
            }
        }
        for (int index = 0; index < 9; index++) {
            if (index == 0 || index == 2 || index == 7) {
                activeMask |= 1 << index;
                drawCount(GameCanvas.graphics, index);
            }
        }
        if (drawY == 0 && drawX == 0) {
            cachedMenus[3].drawFrameRegion(GameCanvas.graphics, 5, 189, 144, 0, 0, 0);
        }
        // The lower text panel (y 194 to 320) is clipped, cleared and filled so the page text
        // redraws without touching the area above.
        GameCanvas.graphics.setClip(0, 194, 240, 126);
        GameCanvas.graphics.drawImage(background, 0, 0, 0);
        GameCanvas.graphics.setColor(1180977);
        GameCanvas.graphics.fillRect(0, 194, 240, 126);
        if (bonusStage) {
            drawTitle(GameCanvas.graphics, 1, 512, 13);
        } else {
            // The title frame shifts with animFrame2, giving 519, 521 or 523 by stage; bonus
            // stages use 13.
            drawTitle(GameCanvas.graphics, 1, 512, 519 + animFrame2);
        }
        try {
            drawPageArrows();
        } catch (Exception e) {
        }
        // The continue arrow is hidden on the last layout.
        if (levelIndex < currentLayouts.length - 1) {
            battleSprites[0].drawFrame(GameCanvas.graphics, 24, 140, 305, 0);
        }
        textSprites[0].drawString(GameCanvas.graphics,
                new StringBuffer().append(levelIndex + 1).append("/").append(
                        currentLayouts.length).toString(), 120, 319, 33);
        try {
            setSelection(4, -1);
            drawSelections();
        } catch (Exception e) {
        }
        // Both triggers are cleared and the full 240x320 clip restored for the next frame.
        needsRedraw = false;
        delayCounter = 0;
        GameCanvas.graphics.setClip(0, 0, 240, 320);
    }

    private static void handleSelection() {
        int key = GameCanvas.readKey();
        setSelection(4, -1);
        // Cancel, key 18 or a pending back request leaves to screen 27; all other keys are handled
        // in the branches below.
        if (key != 18 && !GameCanvas.cancelPressed && !backRequested) {
            if (key != 12 && key != 4 && key != 5 && key != 11) {
                if (key != 8 && key != 1) {
                    // Text pages are clamped to 0..lineHeight-1 here with no wrap. With zero pages
                    // lineHeight is 0, so moving down never triggers.
                    if ((key == 14 || key == 2) && fadeB < lineHeight - 1) {
                        fadeB++;
                        needsRedraw = true;
                    }
                } else if (fadeB > 0) {
                    fadeB--;
                    needsRedraw = true;
                    return;
                }
            } else {
                if (key != 5 && key != 11) {
                    // Stepping past the last layout is undone, so on the last layout the same
                    // layout is rebuilt and its text reset to page 0 without setting needsRedraw.
                    levelIndex++;
                    if (levelIndex >= currentLayouts.length) {
                        levelIndex--;
                    } else {
                        needsRedraw = true;
                    }
                    buildLayout(levelIndex);
                    eventScript = getLocalizedString(levelIndex);
                    computePageCount();
                    return;
                } else if (levelIndex == currentLayouts.length - 1) {
                    advanceStage();
                    return;
                }
            }
            return;
        }
        backRequested = false;
        dialogCharIndex = 34;
        changeScreen(27);
        // ORing with all ones sets every bit, 0x10 included, so the next paintScreen runs and also
        // repaints the offscreen top bar.
        delayCounter |= 0xffffffff;
        delayCounter |= 4;
    }

    private static void advanceStage() {
        // From the first stage the chain runs 0, 1, 2, 3. Stage 0 leaves drawX 0 and drawY 0,
        // giving stage 1. Stage 1 leaves drawY 1, giving stage 2. Stage 2 leaves drawX 1, giving
        // stage 3. Stage 3 leaves drawX 2 and falls through to the ending.
        if (drawX == 0) {
            if (drawY == 0) {
                drawX = 1;
            } else {
                drawX = 2;
            }
            loadStage();
            return;
        } else if (drawX == 1) {
            drawX = 3;
            loadStage();
            return;
        }
        // After the bonus stage the flags are reset and play moves to screen 8 in mode 5.
        dialogCharIndex = -1;
        hardMode = false;
        allCleared = false;
        mode = 5;
        needsRedraw = true;
        changeScreen(8);
    }

    private static void buildLayout(int layoutIndex) {
        if (bonusStage) {
            currentCells = decorMap;
        } else {
            currentCells = foregroundMap;
        }
        // The first five bytes of a layout row become buttons; a 127 byte makes a button both
        // inactive and hidden.
        for (int slot = 0; slot < 5; slot++) {
            buttons[slot] = new Cell(decodeSlot(currentLayouts[layoutIndex][slot]),
                    decodeKind(currentLayouts[layoutIndex][slot]));
            buttons[slot].setActive(isFilled(currentLayouts[layoutIndex][slot]));
            buttons[slot].setRevealed(isFilled(currentLayouts[layoutIndex][slot]));
        }
        int cellIndex = 0;
        boolean revealed = false;
        // Non-bonus cells start revealed only for drawY 0 when the stage is past the first or the
        // layout is the seventh.
        if (drawY == 0 && (drawX != 0 || levelIndex == 6)) {
            revealed = true;
        }
        // Cell bytes are read in order through cellIndex. Bonus layouts use 12 bytes, four for
        // each of columns 0, 2 and 7. Others use two per column: column 0 always, and columns 2
        // and 7 only when drawX is 0, giving 6 or 2 bytes.
        for (int column = 0; column < 9; column++) {
            if (bonusStage) {
                if (column == 0 || column == 2 || column == 7) {
                    for (int row = 0; row < 4; row++) {
                        cells[column][row] = new Cell(decodeSlot(
                            currentCells[layoutIndex][cellIndex]),
                            decodeKind(currentCells[layoutIndex][cellIndex]));
                        // In bonus layouts, 0 and 127 stay hidden, and only 127 is inactive.
                        if ((currentCells[layoutIndex][cellIndex] & 255) != 0
                                && (currentCells[layoutIndex][cellIndex] & 255) != 127) {
                            cells[column][row].setRevealed(true);
                        } else {
                            cells[column][row].setRevealed(false);
                        }
                        if ((currentCells[layoutIndex][cellIndex] & 255) == 127) {
                            cells[column][row].setActive(false);
                        } else {
                            cells[column][row].setActive(true);
                        }
                        cellIndex++;
                    }
                }
            } else if (column == 0 || drawX == 0
                    && (column == 2 || column == 7)) {
                cells[column][0] = new Cell(decodeSlot(
                    currentCells[layoutIndex][cellIndex]),
                    decodeKind(currentCells[layoutIndex][cellIndex]));
                cells[column][0].setRevealed(revealed);
                cells[column][0].setActive(true);
                cellIndex++;
                cells[column][1] = new Cell(decodeSlot(
                    currentCells[layoutIndex][cellIndex]),
                    decodeKind(currentCells[layoutIndex][cellIndex]));
                cells[column][1].setRevealed(revealed);
                cells[column][1].setActive(true);
                cellIndex++;
            }
        }
    }

    private static String getStageTitle() {
        GameCanvas.getText(489);
        // The title index is 490 + drawX*3 + drawY + 1, so drawX 1 and drawY 0 give 494; drawX 3
        // or drawY 2 give 489.
        if (drawX != 3 && drawY != 2) {
            return GameCanvas.getText(490 + (drawX * 3 + drawY + 1));
        }
        return GameCanvas.getText(489);
    }

    private static boolean isAvailable() {
        return true;
    }

    private static void computePageCount() {
        fadeB = 0;
        short totalLines;
        // Five lines make a page: 12 lines give 2 full pages plus a partial one, so 3, while 10
        // give exactly 2. Paging restarts at page 0.
        int fullPages = (totalLines = textSprites[0].layoutText(eventScript, 226, 46)[0])
                / 5;
        lineHeight = totalLines % 5 == 0 ? fullPages : fullPages + 1;
    }

    private static void drawPageArrows() throws Exception {
        // arrowX lies the height of frame 0 of uiSprites[18] plus 3 below the panel top, and sets
        // both the up arrow and the text position; arrowY, 15 above the screen bottom, places the
        // down arrow.
        int arrowX = 194 + uiSprites[18].getHeight(0) + 3;
        int arrowY = GameCanvas.getScreenHeight() - 15;
        if (fadeB > 0 && fadeB < lineHeight) {
            drawArrow(2, 228, arrowX, 7, 16777215);
        }
        if (fadeB >= 0 && fadeB < lineHeight - 1) {
            drawArrow(3, 228, arrowY, 7, 16777215);
        }
        int page;
        int offset = (page = fadeB) * 5;
        drawLabelFramed(textSprites[0], 0, eventScript, 7, arrowX + 7, 226, 46,
                offset, 5, 20);
    }

    public static void playEffect(int channel, int soundId, int volume,
                                  int loopCount, int priority) {
        // A negative channel or sound id does nothing.
        if (channel >= 0 && soundId >= 0) {
            try {
                // Only channel 0 is checked. While it plays, a request for an id above 12 is
                // ignored if that id is already current or if the current id is 12 or below: with
                // 5 playing, 20 is ignored, and with 20 playing, 20 is ignored but 30 restarts.
                if ((isSoundPlaying(0) && soundId == currentSoundId && soundId > 12)
                        || (isSoundPlaying(0) && soundId > 12 && currentSoundId <= 12)) {
                    return;
                }
                stopSound(channel);
                // currentSoundId is cleared first, so if play throws it stays -1 instead of naming
                // a sound that never started.
                currentSoundId = -1;
                Animation.play(channel, soundId, volume, loopCount, priority);
                currentSoundId = soundId;
            } catch (Exception e) {
            }
            return;
        }
    }

    public static boolean isSoundPlaying(int channel) {
        // A negative channel or any exception reports not playing.
        try {
            if (channel < 0) {
                return false;
            }
            return Animation.isPlaying(channel);
        } catch (Exception e) {
            return false;
        }
    }

    public static void stopSound(int channel) {
        if (channel < 0) {
            return;
        }
        try {
            // Stop errors are swallowed so callers can stop freely before playing.
            Animation.stop(channel);
        } catch (Exception e) {
        }
    }

    private static void resetState2() {
        stopSound(0);
        stopSound(0);
    }

    private static void releaseAudio() {
        try {
            Animation.release();
        } catch (Exception e) {
        }
    }

    private static Sprite createSprite(int imageIndex, int frameIndex) {
        Sprite sprite;
        (sprite = new Sprite()).load(GameCanvas.getSpriteData(imageIndex), frameIndex);
        // Mode 0 is chosen on screen state 8 when cameraY is 6 or 16, or on state 3 for image 0;
        // every other sprite gets mode 1.
        if ((GameCanvas.screenState == 8
                && (cameraY - 10 == 6 || cameraY == 6) || GameCanvas.screenState == 3
                && imageIndex == 0)) {
            sprite.setMode(0);
        } else {
            sprite.setMode(1);
        }
        return sprite;
    }

    private static void drawSprite(Sprite sprite, int index, int x, int y,
                                   boolean flush) {
        // Index -1 places every frame at the same point; flush commits the placed frames right
        // away.
        if (index == -1) {
            for (int frame = 0; frame < sprite.frameCount; frame++) {
                sprite.placeFrame(frame, x, y, -1);
            }
        } else {
            sprite.placeFrame(index, x, y, -1);
        }
        if (flush) {
            sprite.commit();
        }
    }

    private static void releaseCache() {
        for (int group = 0; group < Sprite.cacheCounts.length; group++) {
            for (int entry = 0; entry < Sprite.cacheKeys[group].length; entry++) {
                // Packed key: row in the upper bits, column in the low 10 bits.
                short packed;
                // For example 2053 gives row 2 and column 5; negative keys mark empty entries and
                // are skipped.
                int row = (packed = Sprite.cacheKeys[group][entry]) >> 10;
                int col = packed & 1023;
                Sprite sprite;
                if (packed >= 0
                        && (sprite = Sprite.cacheSprites[group][entry]) != null) {
                    sprite.cachedFrames[row][col] = null;
                }
                // Every entry is reset to empty even when no frame was cleared, and the per-group
                // counts are zeroed before collection is requested.
                Sprite.cacheKeys[group][entry] = -1;
                Sprite.cacheSprites[group][entry] = null;
            }
            Sprite.cacheCounts[group] = 0;
        }
        System.gc();
    }
}
