/**
 * Holds a game screen's shared static state and draws its interface pieces: the soft-key labels
 * along the bottom, a line graph of recorded values, a unit stats panel, a progress bar and paged
 * message and dialog text. It also reads five-digit cheat codes from key presses: handleKeys feeds
 * digits into a rolling buffer, and key 16 hands the buffer to applyCheat, which sets flags and
 * then clears it. Input is collected only after resetCheatInput has set tickCounter.
 * drawSelections reads cursorX2, cursorY and menuIndex, which setSelection and its variants write.
 * addHistory needs resetHistory to allocate cellStates first. Drawing uses GameCanvas helpers and
 * the textSprites[0] font.
 */
public final class GameScreen extends GameCanvas {
    /**
     * Codes that applyCheat compares with frameCounter2. Each is entered as five digits, the first
     * one first, so 19731 is typed as 1, 9, 7, 3, 1.
     */
    private static final int CHEAT_INVINCIBLE = 19731;
    private static final int CHEAT_PAUSE = 35719;
    private static final int CHEAT_SCORES = 12341;
    private static final int CHEAT_HOLD = 14321;
    private static final int CHEAT_AUTO_SCROLL = 13137;
    private static final int CHEAT_SUPER_GUN = 71398;
    private static final int CHEAT_PASSWORD = 13339;
    /**
     * Rolling buffer holding the last five digits typed, from 0 to 99999.
     */
    static int frameCounter2;
    /**
     * Modulus that trims the buffer to its last four digits before a new digit is added. It is
     * 10000 after resetCheatInput and 0 before, and handleKeys ignores keys while it is 0.
     */
    static int tickCounter;
    public static boolean debugMode2;
    public static boolean leftHeld;
    public static boolean autoScroll;
    public static boolean fireHeld;
    public static boolean paused;
    static int cursorX2;
    static int cursorY;
    static int menuIndex;
    static int idleTicks = 0;
    static int lastSelection = -1;
    static Sprite[] menuSprites;
    static Sprite[] battleSprites;
    static Sprite[] textSprites;
    public static String[] labels;
    public static int cameraX;
    public static byte difficulty;
    public static boolean attackPending;
    /**
     * Index 4 is read by drawStatsPanel, which draws nothing when that slot equals 2.
     */
    public static int[] gameState;
    public static byte gameMode;
    public static byte armorType;
    public static int score;
    public static Battle player;
    public static boolean needsRedraw;
    public static boolean busy3;
    public static int gridCols;
    /**
     * History values with gridCols as their count. resetHistory allocates 60 slots and fills them
     * with -1, and drawHistoryGraph stops plotting at the first -1.
     */
    public static int[] cellStates;
    public static boolean blocked;
    static int cheatLevel;
    public static int[][] scoreTable;
    static boolean canRetreat = false;
    public static short[] textWidths;
    /**
     * When set, setSelection and setSelectedBottom force cursorY to -1, so drawSelections draws no
     * right-hand label.
     */
    static boolean compactMode;
    static final int[] actorAnchors = new int[] { 0, 0, 0, 0, 9, 0, 18, 0, 27, 0, 27, 1, 18, 1, 9, 1, 0, 1 };
    public static int difficultyLevel = 0;
    public static boolean hardMode = false;
    public static boolean allCleared = false;
    public static boolean aiPaused = false;
    static final short[][] iconSizes = new short[][] { { 6, 8 }, { 10 }, { 11 } };
    public static byte[][] easyLayoutsA = new byte[][] { { 127, 127, 127, 127, 127 }, { 127, 127, 127, 127, 127 }, { 127, 127, 127, 127, 127 },
            { 20, 12, 38, 127, 127 }, { 20, 12, 38, 35, 127 }, { 20, 12, 38, 35, 26 }, { 20, 12, 38, 35, 26 },
            { 20, 12, 38, 35, 26 } };
    public static byte[][] easyLayoutsB = new byte[][] { { 33, 45, 44, 43, 42 }, { 27, 26, 25, 24, 23 }, { 33, 1, 49, 17, 42 }, { 29, 61, 45, 41, 9 },
            { 28, 26, 23, 22, 18 }, { 27, 26, 41, 8, 55 }, { 26, 10, 42, 22, 18 }, { 9, 25, 38, 54, 18 },
            { 29, 61, 23, 22, 18 }, { 13, 26, 23, 22, 18 }, { 13, 26, 23, 22, 18 } };
    public static byte[][] collisionMap = new byte[][] { { 127, 127, 127, 127, 127 }, { 3, 4, 5, 127, 127 }, { 3, 4, 5, 127, 127 }, { 3, 4, 5, 127, 127 },
            { 17, 41, 51, 127, 127 }, { 17, 41, 51, 127, 127 }, { 17, 41, 51, 127, 127 }, { 28, 59, 3, 127, 127 },
            { 45, 11, 55, 127, 127 }, { 17, 27, 51, 127, 127 }, { 17, 1, 61, 50, 127 }, { 17, 1, 61, 50, 127 } };
    public static byte[][] backgroundMap = new byte[][] { { 127, 127, 127, 127, 127 }, { 127, 127, 127, 127, 127 }, { 28, 25, 54, 21, 18 },
            { 28, 25, 54, 21, 18 }, { 9, 44, 56, 127, 127 }, { 9, 44, 56, 127, 127 }, { 9, 44, 56, 127, 127 },
            { 9, 44, 56, 127, 127 }, { 9, 44, 56, 127, 127 }, { 127, 127, 127, 127, 127 }, { 127, 127, 127, 127, 127 },
            { 127, 127, 127, 127, 127 }, { 127, 127, 127, 127, 127 } };
    public static byte[][] foregroundMap = new byte[][] { { 17, 29, 23, 59, 25, 40 }, { 17, 29, 17, 17, 17, 17 }, { 6, 7, 17, 17, 17, 17 },
            { 6, 7, 17, 17, 17, 17 }, { 33, 18, 17, 17, 17, 17 }, { 9, 18, 29, 60, 33, 11 }, { 35, 18, 21, 55, 41, 27 },
            { 58, 25, 17, 17, 17, 17 }, { 42, 24, 17, 17, 17, 17 }, { 22, 21, 17, 17, 17, 17 }, { 33, 49, 17, 17, 17, 17 },
            { 33, 49, 17, 17, 17, 17 } };
    public static byte[][] decorMap = new byte[][] { { 127, 127, 127, 127, 127, 127, 127, 127, 127, 127, 127, 127 },
            { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
            { 17, 43, 8, 7, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
            { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
            { 3, 51, 35, 58, 0, 0, 0, 0, 0, 0, 0, 0 }, { 127, 127, 127, 127, 0, 0, 0, 0, 0, 0, 0, 0 },
            { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 33, 1, 45, 13, 0, 0, 0, 0, 0, 0, 0, 0 },
            { 18, 34, 50, 2, 0, 0, 0, 0, 0, 0, 0, 0 }, { 18, 34, 50, 2, 0, 0, 0, 0, 0, 0, 0, 0 } };
    public static int animFrame2 = 0;
    static final int[] gravityTable = { 88, 118, 52, 118, 13, 97, 24, 35, 58, 26, 115, 26, 153, 35, 162, 97, 123, 118 };
    static final int[] spawnPoints = { 120, 166, 49, 167, 17, 145, 18, 56, 69, 27, 167, 28, 220, 56, 225, 150, 172, 168 };
    static final int[] markerPoints = { 115, 133, 70, 133, 42, 120, 37, 68, 70, 52, 160, 52, 200, 70, 194, 125, 108, 133 };
    static final int[] markerPointsAlt = { 115, 133, 70, 133, 40, 121, 37, 68, 70, 52, 160, 52, 194, 69, 194, 125, 108, 133 };
    static final int[] labelPoints = { 144, 142, 84, 134, 54, 137, 27, 76, 61, 46, 145, 46, 190, 55, 203, 113, 182, 142 };
    public static Sprite[] uiSprites = new Sprite[41];
    public static Sprite[] cachedMenus = new Sprite[6];

    static {
        int[] baseOffsets = { -25, -55, 12, -40, 24, -35, 24, 29, 12, 39, -12, 39, -24, 29, -24, -35, -12, -40 };
        int[] altPositions = { 101, 137, 54, 136, 26, 118, 48, 60, 92, 53, 179, 55, 209, 82, 190, 141, 149, 143 };
    }

    // Clears all cheat flags and prepares the input buffer for five-digit codes.
    private static void resetCheatInput() {
        leftHeld = false;
        paused = false;
        autoScroll = false;
        debugMode2 = false;
        fireHeld = false;
        frameCounter2 = 0;
        // tickCounter ends as 10 raised to codeLength - 1, which is 10000, so appendCheatDigit
        // keeps exactly codeLength digits.
        int codeLength = 5;
        tickCounter = 1;
        for (int i = 1; i < codeLength; i++) {
            tickCounter *= 10;
        }
    }

    private static void appendCheatDigit(final int digit) {
        // Dropping the leading digit before shifting keeps the buffer at five digits at most. With
        // buffer 19731 and digit 4: 19731 % 10000 = 9731, and 9731 * 10 + 4 = 97314.
        frameCounter2 %= tickCounter;
        frameCounter2 = frameCounter2 * 10 + digit;
    }

    private static void applyCheat() {
        // Only an exact match with the last five digits does anything. The buffer is cleared at
        // the end either way, so a wrong code must be typed again from scratch.
        switch (frameCounter2) {
            case CHEAT_INVINCIBLE:
                debugMode2 = true;
                break;
            case CHEAT_PAUSE:
                paused = !paused;
                final StringBuffer sb = new StringBuffer();
                sb.append("CHEAT :: ALL_IN: ").append(paused);
                break;
            case CHEAT_SCORES:
                // The loop needs scoreTable to have at least three rows, each with at least two
                // entries. It sets the low 24 bits of entry 0 in each row and sets entry 1 to
                // 10,000,000.
                cheatLevel = -1;
                for (int i = 0; i < 3; i++) {
                    final int[] array = scoreTable[i];
                    final int n = 0;
                    array[n] |= 16777215;
                    scoreTable[i][1] = 10000000;
                }
                break;
            case CHEAT_HOLD:
                // CHEAT_HOLD and CHEAT_AUTO_SCROLL each clear the other's flag, so leftHeld and
                // autoScroll are never both set by these codes.
                leftHeld = true;
                autoScroll = false;
                break;
            case CHEAT_AUTO_SCROLL:
                leftHeld = false;
                autoScroll = true;
                break;
            case CHEAT_SUPER_GUN:
                fireHeld = true;
                // Any exception from updateLevelState is swallowed, so fireHeld stays set even if
                // the level update fails.
                try {
                    updateLevelState(true, true);
                } catch (Exception ex) {
                }
                break;
            case CHEAT_PASSWORD:
                // needsRedraw and canRetreat are set only if setUnitRow returns normally. On an
                // exception they keep their old values and the stack trace is printed.
                try {
                    setUnitRow(70);
                    needsRedraw = true;
                    canRetreat = true;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
        }
        // The buffer is cleared after every attempt, whether or not a code matched.
        frameCounter2 = 0;
    }

    private void handleKeys() {
        // Keys are ignored until resetCheatInput has set tickCounter, and whenever GameCanvas has
        // no input state.
        if (tickCounter == 0 || GameCanvas.inputState == null) {
            return;
        }
        // Key codes 6 to 15 give digits 0 to 9 in order. Keys 1, 3, 4 and 2 also give 2, 4, 6 and
        // 8. The checks run in fixed order, so when several keys are pressed in one call, their
        // digits are appended from lowest to highest.
        if (GameCanvas.isKeyPressed(6)) {
            appendCheatDigit(0);
        }
        if (GameCanvas.isKeyPressed(7)) {
            appendCheatDigit(1);
        }
        if (GameCanvas.isKeyPressed(8) || GameCanvas.isKeyPressed(1)) {
            appendCheatDigit(2);
        }
        if (GameCanvas.isKeyPressed(9)) {
            appendCheatDigit(3);
        }
        if (GameCanvas.isKeyPressed(10) || GameCanvas.isKeyPressed(3)) {
            appendCheatDigit(4);
        }
        if (GameCanvas.isKeyPressed(11)) {
            appendCheatDigit(5);
        }
        if (GameCanvas.isKeyPressed(12) || GameCanvas.isKeyPressed(4)) {
            appendCheatDigit(6);
        }
        if (GameCanvas.isKeyPressed(13)) {
            appendCheatDigit(7);
        }
        if (GameCanvas.isKeyPressed(14) || GameCanvas.isKeyPressed(2)) {
            appendCheatDigit(8);
        }
        if (GameCanvas.isKeyPressed(15)) {
            appendCheatDigit(9);
        }
        // Key 16 is checked after the digit keys, so a digit pressed in the same call is already
        // in the buffer when the code is tested.
        if (GameCanvas.isKeyPressed(16)) {
            applyCheat();
        }
    }

    private static void setSelection(int cursorX2, int cursorY) {
        if (compactMode) {
            // -3 + 2 is -1. drawSelections treats -1 as no right-hand label, so compactMode hides
            // it whatever value was passed.
            cursorY = -3 + 2;
        }
        GameScreen.cursorX2 = cursorX2;
        GameScreen.cursorY = cursorY;
    }

    /**
     * Only the left-hand label changes. Unlike setSelection, compactMode has no effect here.
     */
    private static void setSelectedTop(final int cursorX3) {
        GameScreen.cursorX2 = cursorX3;
    }

    private static void setSelectedBottom(final int n) {
        int cursorY = n;
        if (compactMode) {
            cursorY = -3 + 2;
        }
        GameScreen.cursorY = cursorY;
    }

    // Draws the soft-key labels; some modes temporarily override the selection and restore it afterwards.
    private static void drawSelections() throws Exception {
        // The saved cursors are put back at the end, so any override made below lasts for this
        // draw only.
        int cursorX3 = -1;
        int cursorY2 = -1;
        if (GameScreen.blocked) {
            cursorX3 = GameScreen.cursorX2;
            cursorY2 = GameScreen.cursorY;
            // While blocked, modes 0, 17, 21 and 22 draw with the left label hidden and label 2 on
            // the right. Any other mode draws nothing, unless gameMode is -1 or armorType is 1.
            // The early return happens before the cursors change, so nothing needs restoring.
            if (GameScreen.gameMode == 0 || GameScreen.gameMode == 21 || GameScreen.gameMode == 22 || GameScreen.gameMode == 17) {
                setSelection(-1, 2);
            }
            else if (GameScreen.gameMode != -1 && GameScreen.armorType != 1) {
                return;
            }
        }
        else if (GameScreen.aiPaused && GameCanvas.currentState == 16 && !GameScreen.busy3) {
            cursorX3 = GameScreen.cursorX2;
            cursorY2 = GameScreen.cursorY;
            setSelection(1, 5);
        }
        // allCleared is a one-shot request to hide both labels. It is cleared as soon as it has
        // been applied.
        if (GameScreen.allCleared) {
            setSelection(-1, -1);
            GameScreen.allCleared = false;
        }
        if (GameScreen.cursorX2 > -1) {
            // Value 4 draws frame 12 of battleSprites[0] instead of a text label, except in modes
            // 18 to 20. Values 9 and 11 draw nothing. Any other value of 0 or more indexes labels.
            if (GameScreen.cursorX2 == 4) {
                if (GameScreen.gameMode != 18 && GameScreen.gameMode != 19 && GameScreen.gameMode != 20) {
                    GameScreen.battleSprites[0].drawFrame(GameCanvas.graphics, 12, 1, GameCanvas.getScreenHeight() - 1, 0, 0, 0);
                }
            }
            else if (GameScreen.cursorX2 != 9 && GameScreen.cursorX2 != 11) {
                drawLabel(GameScreen.textSprites[0], 0, labels[GameScreen.cursorX2], 2, GameCanvas.getScreenHeight() - 15, 20);
            }
        }
        if (GameScreen.cursorY > -1) {
            if (GameScreen.cursorY == 4) {
                if (GameScreen.gameMode != 18 && GameScreen.gameMode != 19 && GameScreen.gameMode != 20) {
                    // The frame is placed at the screen width minus its own width minus 1, so its
                    // right side sits one pixel from the right edge.
                    GameScreen.battleSprites[0].drawFrame(GameCanvas.graphics, 12, GameCanvas.getScreenWidth() - (GameScreen.battleSprites[0].getFrameWidth(12) + 1), GameCanvas.getScreenHeight() - 1, 0, 0, 0);
                }
            }
            else if (GameScreen.cursorY != 9 && GameScreen.cursorY != 11) {
                drawLabel(GameScreen.textSprites[0], 0, labels[GameScreen.cursorY], GameCanvas.getScreenWidth() - 2, GameCanvas.getScreenHeight() - 15, 24);
            }
        }
        // menuIndex draws a third label centred under the screen, 15 pixels above the bottom like
        // the side labels.
        if (menuIndex > -1) {
            drawLabel(GameScreen.textSprites[0], 0, labels[menuIndex], GameCanvas.getScreenWidth() / 2, GameCanvas.getScreenHeight() - 15, 17);
        }
        // The same two conditions are tested again here, so the saved cursors are restored only in
        // the branches that saved them. The conditions are read anew at this point rather than
        // remembered from the start.
        if (GameScreen.blocked) {
            GameScreen.cursorX2 = cursorX3;
            GameScreen.cursorY = cursorY2;
        }
        else if (GameScreen.aiPaused && GameCanvas.currentState == 16 && !GameScreen.busy3) {
            GameScreen.cursorX2 = cursorX3;
            GameScreen.cursorY = cursorY2;
        }
    }

    /**
     * Wraps drawSelections so a failed lookup or draw, for example a cursor index outside labels,
     * skips the labels instead of reaching the caller.
     */
    private static void drawSelectionsSafe() {
        try {
            drawSelections();
        } catch (Exception ex) {
        }
    }

    private static void clearScreen(int color) {
        GameCanvas.setDrawColor(color);
        // The clip is reset to the full screen first, so an earlier narrower clip cannot stop the
        // fill from covering the whole screen.
        GameCanvas.setClipRect(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
        GameCanvas.fillRect(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
    }

    public static void resetHistory() {
        // Allocated once and then reused. Each call refills it with -1, since -65536 + 65535 = -1,
        // and resets the count to zero.
        if (cellStates == null) {
            cellStates = new int[60];
        }
        for (int i = 0; i < 60; i++) {
            cellStates[i] = -65536 + 65535;
        }
        gridCols = 0;
    }

    // Appends a value to the history, dropping the oldest entry once 60 are stored.
    public static void addHistory(int value) {
        // Once 60 values are stored, the oldest is dropped by shifting the other 59 down one slot,
        // and the count goes to 59. The new value then lands in slot 59 and the count returns to
        // 60. Requires resetHistory to have run first.
        if (gridCols == 60) {
            System.arraycopy(cellStates, 1, cellStates, 0, 59);
            gridCols += -3 + 2;
        }
        cellStates[gridCols] = value;
        gridCols++;
    }

    // Plots the recorded history values as a line graph.
    private static void drawHistoryGraph() throws Exception {
        drawLabel(GameScreen.textSprites[0], 0, GameCanvas.getText(317), 8, 16, 20);
        // The plot area starts 3 pixels below the text baseline offset: a 104 by 55 box whose left
        // edge is at x = 8 and whose bottom is at top + 55.
        int top = 19 + GameScreen.textSprites[0].charHeight;
        GameCanvas.setDrawColor(0);
        GameCanvas.fillRect(8, top, 104, 55);
        GameCanvas.setDrawColor(16777215);
        GameCanvas.drawLine(8, top + 55, 112, top + 55);
        drawLabel(GameScreen.textSprites[0], 0, "0", 8, top + 55 + 1, 17);
        // Two ticks are drawn, at x = 60 and x = 112, labelled with multiples of half the last
        // index, rounded down. With 11 values they read 5 and 10. With 10 values, (9 >> 1) = 4
        // gives 4 and 8.
        for (int i = 1; i <= 2; i++) {
            int tickX = i * 104 / 2;
            tickX += 8;
            GameCanvas.drawLine(tickX, top + 55, tickX, top + 55 - 3);
            drawLabel(GameScreen.textSprites[0], 0, "" + i * (gridCols - 1 >> 1), tickX, top + 55 + 1, 17);
        }
        GameCanvas.drawLine(5, top, 8, top);
        GameCanvas.drawLine(8, top, 8, top + 55);
        // A single value leaves nothing to connect. Returning here also stops the step calculation
        // below from dividing by zero.
        if (gridCols == 1) {
            return;
        }
        // Fixed-point spacing, so the points spread over the 104-pixel width without losing the
        // fraction per step. With 5 values each step is a quarter of the width, putting the points
        // 26 pixels apart.
        final int step = GameCanvas.toFixed(104) / (gridCols - 1);
        int lastX = -1;
        int lastY = -1;
        int maxValue = -1;
        // The largest stored value is scaled to the top of the box. An all-zero history uses a
        // maxValue of 1, so its points lie on the baseline.
        for (int j = 0; j < gridCols; ++j) {
            if (cellStates[j] > maxValue) {
                maxValue = cellStates[j];
            }
        }
        if (maxValue == 0) {
            maxValue = 1;
        }
        GameCanvas.setDrawColor(16711680);
        // The clip starts at x = 9, so the line cannot overdraw the vertical axis at x = 8.
        GameCanvas.graphics.setClip(9, 19 + GameScreen.textSprites[0].charHeight, 103, 55);
        for (int j = 0; j < gridCols; ++j) {
            // A stored -1 ends the plot at that point.
            if (cellStates[j] == -1) {
                break;
            }
            final int x = 8 + GameCanvas.fromFixed(j * step);
            // Values are scaled to 55 pixels from the baseline. With maxValue 200, the value 100
            // is drawn at top + 55 - 27, since 100 * 55 / 200 is 27 after truncation.
            final int y = top + 55 - cellStates[j] * 55 / maxValue;
            if (lastX != -1 && lastY != -1 && x != -1 && y != -1) {
                GameCanvas.drawLine(lastX, lastY, x, y);
            }
            lastX = x;
            lastY = y;
        }
        // Restores a fixed 240 by 320 clip, not one taken from the screen size.
        GameCanvas.graphics.setClip(0, 0, 240, 320);
    }

    private static void drawStatsPanel() throws Exception {
        if (GameScreen.gameState[4] == 2) {
            return;
        }
        final Sprite textSprite = GameScreen.textSprites[0];
        final int charHeight = textSprite.charHeight;
        final int lineGap = textSprite.lineGap;
        final int rowHeight = charHeight + lineGap;
        // Player data is refreshed before it is read, so the active count and the rows below match
        // the current state.
        GameScreen.player.refresh();
        int activeCount = 0;
        // The panel height comes from this count of units that isActive reports. The rows drawn
        // below use their own test on getCount and reserve.
        for (int i = 0; i < GameScreen.player.units.length; ++i) {
            if (GameScreen.player.isActive(i)) {
                ++activeCount;
            }
        }
        final int panelWidth = GameCanvas.getScreenWidth() / 2;
        // The header is one text line tall with a lineGap above and below it. The body adds one
        // row per active unit plus a trailing gap.
        final int headerHeight = charHeight + 2 * lineGap;
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.fillRect(0, 0, panelWidth, headerHeight);
        GameCanvas.graphics.setColor(28800);
        GameCanvas.graphics.fillRect(0, headerHeight, panelWidth, rowHeight * activeCount + lineGap);
        GameCanvas.graphics.setColor(16776960);
        GameCanvas.graphics.drawRect(0, 0, panelWidth, headerHeight + rowHeight * activeCount + lineGap);
        drawLabel(textSprite, 2, GameCanvas.getText(336), panelWidth / 2, headerHeight / 2, 3);
        int rowY = headerHeight + lineGap;
        // Rows follow Battle.displayOrder from its last entry to its first. Only units that exist
        // and have a count or reserve above zero get a row. Highlighted units use text colour 2.
        for (int j = 8; j >= 0; --j) {
            final int unitIndex = Battle.displayOrder[j];
            if (GameScreen.player.units[unitIndex] != null && (GameScreen.player.units[unitIndex].getCount() > 0 || GameScreen.player.units[unitIndex].reserve > 0)) {
                int color;
                if (GameScreen.player.units[unitIndex].isHighlighted()) {
                    color = 2;
                }
                else {
                    color = 0;
                }
                drawLabel(textSprite, color, GameScreen.player.units[unitIndex].name, 2, rowY, 20);
                final String formatScore = formatScore(GameScreen.player.units[unitIndex].amount);
                if (codeAt(formatScore, formatScore.length() - 1) == 36) {}
                drawLabel(textSprite, color, formatScore, panelWidth - 2, rowY, 24);
                rowY += rowHeight;
            }
        }
    }

    private static void drawProgressBar(final int progress, final int total) throws Exception {
        GameCanvas.setDrawColor(16777215);
        // 2 * 3 * 4 * 5 is 120, so the bar runs from x = 60 to x = 180.
        GameCanvas.fillRect(60, 300, 2 * 3 * 4 * 5, 4);
        if (progress < total) {
            GameCanvas.setDrawColor(3653832);
            // The multiply runs before the division, so with total 7 and progress 6 the fill is
            // 102 pixels. Full width is drawn once progress reaches total.
            GameCanvas.fillRect(60, 300, 120 * progress / total, 4);
        }
        else {
            GameCanvas.setDrawColor(3653832);
            GameCanvas.fillRect(60, 300, 2 * 3 * 4 * 5, 4);
        }
        GameCanvas.setDrawColor(0);
        GameCanvas.drawRect(60, 300, 2 * 3 * 4 * 5, 4);
    }

    private static void drawMessage(final String title, final String text, final int page, final int pageCount) throws Exception {
        // Nothing is drawn unless needsRedraw is set, so callers must set it to refresh the page.
        if (!GameScreen.needsRedraw) {
            return;
        }
        // The arrow at y = 62 appears on every page after the first, and the arrow at y = 294 on
        // every page before the last. With 3 pages, page 0 shows only the lower arrow, page 1
        // both, and page 2 only the upper one.
        if (page > 0 && page < pageCount) {
            drawArrow(2, 230, 62, 7, 16777215);
        }
        if (page >= 0 && page < pageCount - 1) {
            drawArrow(3, 230, 294, 7, 16777215);
        }
        // Each page starts 14 lines further into the text. drawDialog uses 15 per page instead.
        final int offset = page * 14;
        drawTitle(title);
        drawLabelFramed(GameScreen.textSprites[0], 0, text, 10, 65, 220, 238, offset, 14, 20);
    }

    private static void drawDialog(final String title, final String text, final int page, final int pageCount) throws Exception {
        if (!GameScreen.needsRedraw) {
            return;
        }
        if (page > 0 && page < pageCount) {
            drawArrow(2, 230, 62, 7, 16777215);
        }
        if (page >= 0 && page < pageCount - 1) {
            drawArrow(3, 230, 294, 7, 16777215);
        }
        final int offset = page * 15;
        drawTitle(title);
        // The text is clipped 80 pixels above the bottom, so it cannot overdraw that strip. The
        // full clip is restored before the slot rows are drawn.
        GameCanvas.graphics.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight() - 80);
        drawLabelAligned(GameScreen.textSprites[0], 0, text, 10, 77, 220, 258, offset, 20);
        GameCanvas.graphics.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
        GameScreen.menuSprites[1].setFrame(0);
        // The line offset doubles as the page key for showPage. Offsets 0, 15, 30 and 45
        // correspond to pages 0 to 3.
        showPage(offset);
    }

    private static void showPage(final int offset) throws Exception {
        // Each known page draws its rows at y = 92, 148 and 204, 56 pixels apart, with its own
        // entry counts. An offset other than 0, 15, 30 or 45 draws no rows.
        switch (offset) {
            case 0: {
                drawSlotRow(92, getLayoutTable(204), 5);
                drawSlotRow(148, getLayoutTable(205), 5);
                drawSlotRow(204, getLayoutTable(206), 4);
                return;
            }
            case 15: {
                drawSlotRow(92, getLayoutTable(207), 5);
                drawSlotRow(148, getLayoutTable(208), 5);
                drawSlotRow(204, getLayoutTable(209), 5);
                return;
            }
            case 30: {
                drawSlotRow(92, getLayoutTable(210), 3);
                drawSlotRow(148, getLayoutTable(211), 4);
                drawSlotRow(204, getLayoutTable(212), 2);
                return;
            }
            case 45: {
                drawSlotRow(92, getLayoutTable(213), 1);
                break;
            }
        }
    }

    /**
     * Returns a new five-element array on every call, so callers may keep or change it. An unknown
     * id returns five nulls rather than null.
     */
    private static Cell[] getLayoutTable(final int n) {
        Cell[] array = null;
        switch (n) {
            default: {
                array = new Cell[] { null, null, null, null, null };
                break;
            }
            case 204: {
                array = new Cell[] { new Cell((byte)12, (byte)2), new Cell((byte)11, (byte)2), new Cell((byte)10, (byte)2), new Cell((byte)9, (byte)2), new Cell((byte)8, (byte)2) };
                break;
            }
            case 205: {
                array = new Cell[] { new Cell((byte)9, (byte)2), new Cell((byte)8, (byte)2), new Cell((byte)7, (byte)2), new Cell((byte)6, (byte)2), new Cell((byte)5, (byte)2) };
                break;
            }
            case 206: {
                array = new Cell[] { new Cell((byte)12, (byte)2), new Cell((byte)12, (byte)0), new Cell((byte)12, (byte)1), new Cell((byte)12, (byte)3), new Cell((byte)11, (byte)2) };
                break;
            }
            case 207: {
                array = new Cell[] { new Cell((byte)12, (byte)2), new Cell((byte)12, (byte)0), new Cell((byte)12, (byte)1), new Cell((byte)11, (byte)3), new Cell((byte)11, (byte)0) };
                break;
            }
            case 208: {
                array = new Cell[] { new Cell((byte)10, (byte)1), new Cell((byte)8, (byte)1), new Cell((byte)5, (byte)1), new Cell((byte)4, (byte)1), new Cell((byte)0, (byte)1) };
                break;
            }
            case 209: {
                array = new Cell[] { new Cell((byte)9, (byte)2), new Cell((byte)8, (byte)0), new Cell((byte)7, (byte)0), new Cell((byte)6, (byte)1), new Cell((byte)5, (byte)3) };
                break;
            }
            case 210: {
                array = new Cell[] { new Cell((byte)11, (byte)2), new Cell((byte)11, (byte)0), new Cell((byte)11, (byte)1), new Cell((byte)5, (byte)3), new Cell((byte)6, (byte)3) };
                break;
            }
            case 211: {
                array = new Cell[] { new Cell((byte)11, (byte)1), new Cell((byte)11, (byte)2), new Cell((byte)10, (byte)0), new Cell((byte)10, (byte)3), new Cell((byte)8, (byte)1) };
                break;
            }
            case 212: {
                array = new Cell[] { new Cell((byte)10, (byte)2), new Cell((byte)10, (byte)1), new Cell((byte)7, (byte)0), new Cell((byte)3, (byte)3), new Cell((byte)2, (byte)0) };
                break;
            }
            case 213: {
                array = new Cell[] { new Cell((byte)11, (byte)1), new Cell((byte)6, (byte)0), new Cell((byte)4, (byte)3), new Cell((byte)2, (byte)3), new Cell((byte)1, (byte)0) };
                break;
            }
        }
        return array;
    }

    private static void drawText(final String s, final int x, final int y, final int width, final int height, final int scroll, final int visibleLines) throws Exception {
        final Sprite textSprite = GameScreen.textSprites[0];
        // -2 + 3 is 1, so the text is centred inside the box both ways. The measurement is kept in
        // textWidths, shared with other code.
        final int centerY = y + (height >> -2 + 3);
        GameScreen.textWidths = textSprite.measureText(s, width, height);
        drawLabelFramed(textSprite, 0, s, x + (width >> -2 + 3), centerY, width, height, GameScreen.textWidths[0] > visibleLines ? scroll * visibleLines : scroll, visibleLines, -2 + 5);
    }
}
