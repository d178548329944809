/*
 * Renders a battle screen and runs its small state machines, all through static fields that the
 * draw and update methods share. drawBattle paints the board into an off-screen buffer, redrawing
 * only when dirtyFlags asks, then copies it to the canvas and adds the HUD. The counter, status
 * and unit-stack methods draw numbers and cells on top of it. The costs array holds four-slot
 * counters with a per-slot limit of 8. A message box runs on a timer with one queued follow-up
 * message, and a chain of title pages ends by calling endMode.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas {
    public static boolean active;
    public static boolean visible;
    static int backgroundColor = 0;
    /**
     * Starts at -1, so the first switchView always picks side 1; after that it only ever holds 1
     * or 8.
     */
    static int activeSide = -1;
    static Sprite[] iconSprites;
    static Sprite[] hudSprites;
    static Sprite[] backgroundSprites;
    static Sprite[] fonts;
    static Sprite[] portraits;
    public static boolean soundOn;
    public static boolean loaded;
    public static int viewX;
    public static int viewY;
    public static boolean ready;
    public static int[] settings;
    public static int cursorX;
    public static int cursorY;
    public static int menuItem;
    public static int cursorIndex;
    public static byte gameState;
    public static byte inputState;
    public static byte turnMode;
    public static int scrollX;
    public static int scrollY;
    public static Battle battle;
    public static int areaX;
    public static int areaY;
    public static int areaWidth;
    public static int areaHeight;
    public static Actor2 player;
    public static Actor2 opponent;
    /**
     * Sixteen bytes in four blocks of four, made by initCosts: blocks 0 and 8 are set or changed
     * by the cost methods, and blocks 4 and 12 are filled by spendResources and tested by
     * isCostEmpty.
     */
    public static byte[] costs;
    public static boolean stackOpen;
    public static int stackLevel;
    public static byte dialogState;
    public static boolean repaintNeeded;
    public static int nextScreen;
    public static boolean hudHidden;
    static int counter;
    static boolean hintReady;
    static int step = 0;
    static int targetX;
    static int targetY;
    static int targetIndex;
    public static boolean bannerSkipped;
    /**
     * Number of cells in battle.units that drawUnitRow has already placed.
     */
    public static int unitsShown;
    /**
     * Per-frame counter that drawUnitRow measures against the next cell's x position to delay
     * placing that cell.
     */
    public static int unitSlide;
    public static boolean sequenceDone;
    public static byte subState = 0;
    public static int turnCount;
    public static boolean sideSwitched;
    public static int pendingAction;
    public static byte[][] saveData;
    public static String message;
    public static boolean messageVisible;
    public static int messageTimer;
    public static int titleType;
    public static int titleTimer;
    public static String titleText;
    public static String subtitleText;
    /**
     * Only one message can wait: a second queued message replaces the first before it is shown.
     */
    static boolean messageQueued;
    static String queuedMessage;
    static boolean blinkHint;
    static int lastKey;
    static int holdTime;
    // Bit 0: Hintergrund neu zeichnen, Bit 5: Rahmen neu zeichnen
    static int dirtyFlags = 1;
    public static int saveSlot = 0;
    public static short[] textLines;
    public static int idleTimer = 0;
    public static boolean hintSuppressed = false;
    /**
     * Off-screen image that screenGraphics draws into; drawBattle copies it to the canvas each
     * frame.
     */
    protected static Image screenBuffer;
    protected static Graphics screenGraphics;
    public static boolean menuOpen;
    public static Sprite[] frameSprites;
    public static int layoutMode;

    private static void drawBattle() throws Exception {
        if (!battle.splitView) {
            // The background is redrawn only while bit 0 is set, and the bit is then cleared, so
            // later frames reuse the buffer until someone sets the bit again.
            if ((dirtyFlags & 1) == 1) {
                drawBackLayer();
                hudSprites[8].drawFrame(screenGraphics, 0, 121, 74, 0, 0, 0);
                battle.drawBoard(GameCanvas.graphics, 1, -1);
                dirtyFlags &= ~1;
            }
            // While something is selected in phase 1, only a 40x50 area of the back layer is
            // repainted each frame. The clip must be reset to the full 240x320 screen afterwards,
            // or later drawing into the buffer would be cut off.
            if (battle.phase == 1 && battle.selection != -1) {
                screenGraphics.setClip(98, 30, 40, 50);
                drawBackLayer();
                screenGraphics.setClip(0, 0, 240, 320);
            }
            if ((dirtyFlags & 0x20) == 32) {
                hudSprites[8].drawFrame(screenGraphics, 0, 121, 74, 0, 0, 0);
                dirtyFlags &= ~0x20;
            }
            GameCanvas.graphics.drawImage(screenBuffer, 0, 0, 0);
        } else {
            // drawFrame draws through GameCanvas.graphics, so it is pointed at the buffer for the
            // background pass. It must be restored before drawImage, or the buffer would be drawn
            // into itself instead of onto the screen.
            Graphics g3 = GameCanvas.graphics;
            GameCanvas.graphics = screenGraphics;
            if ((dirtyFlags & 1) == 1) {
                dirtyFlags &= ~1;
                Sprite top = backgroundSprites[6];
                Sprite bottom = backgroundSprites[2];
                top.drawFrame(GameCanvas.graphics, 0, GameCanvas.screenWidth() / 2, 0, 0, 0, 0);
                // The bottom sprite's palette index becomes the fill colour for the area below y
                // 167, so the 153-pixel strip (167 + 153 = 320) matches the sprite's edge.
                backgroundColor = bottom.paletteIndex;
                // Places the bottom sprite so that its lower edge lands exactly on y 167, where
                // the solid fill begins.
                bottom.drawFrame(GameCanvas.graphics, 0, GameCanvas.screenWidth() / 2, 167 - bottom.getFrameHeight(0), 0, 0, 0);
            }
            GameCanvas.graphics = g3;
            GameCanvas.graphics.drawImage(screenBuffer, 0, 0, 0);
            GameCanvas.graphics.setColor(Palette.colors[backgroundColor]);
            GameCanvas.graphics.fillRect(0, 167, 240, 153);
        }
        // The HUD is skipped for game states 18 to 22. The overlay also needs a settled battle in
        // phases 3 to 6, outside states 5 and 6.
        if (!hudHidden && (gameState < 18 || gameState > 22)) {
            if (gameState != 6 && gameState != 5 && !battle.busy && battle.phase >= 3 && battle.phase <= 6) {
                battle.drawOverlay(GameCanvas.graphics);
            }
            battle.draw(GameCanvas.graphics);
        }
    }

    private static void drawStatus() throws Exception {
        if (gameState == 12) {
            return;
        }
        // The blinking hint changes the drawLabel argument between 0 and 2 every 500 ms; in state
        // 12 nothing is drawn at all.
        if (blinkHint && gameState <= 5 && battle.phase <= 2) {
            int a;
            if (blinkPhase(500)) {
                a = 0;
            } else {
                a = 2;
            }
            drawLabel(fonts[0], a, GameCanvas.getString(339), 238, 8, 10);
            return;
        }
        drawLabel(fonts[4], 0, formatText(41), 238, 8, 10);
    }

    private static void drawCounters() throws Exception {
        Sprite sprite = fonts[4];
        // Each counter is drawn only when it is positive. drawHeroAt shifts its point by (-152,
        // -281), so (373, 548) puts the icon at (221, 267), next to the number at x 210.
        if (player.total() > 0) {
            drawHeroAt(373, 548);
            drawLabel(sprite, 0, formatScore(player.total()), 210, 267, 10);
        }
        // The player's stock is shown only in split view, in phases 1 to 5, outside states 4 and
        // 12, and only while block 4 of costs holds something.
        if (battle.splitView && battle.phase >= 1 && battle.phase <= 5 && gameState != 12 && gameState != 4 && player.stock > 0 && !isCostEmpty(0)) {
            drawHeroAt(243, 544);
            drawLabel(sprite, 0, formatScore(player.stock), 103, 258, 20);
        }
        if (battle.splitView) {
            if (opponent.total() > 0) {
                drawHeroAt(326, 469);
                drawLabel(sprite, 0, formatScore(opponent.total()), 185, 184, 20);
                if (gameState != 12 && gameState != 13 && gameState != 14 && !menuOpen) {
                    drawUnitStack(149, 313, stackOpen, stackLevel);
                    if (battle.stackMode) {
                        for (int m = 0; m < battle.actorCount; m++) {
                            if (battle.isStackShown(m)) {
                                Cell[] arrayOfCell = battle.actors[m].cells;
                                // Stacked cells run in a row 17 pixels apart, starting at (112,
                                // 173) for an upper actor and (116, 294) otherwise.
                                int xOff = battle.actors[m].isUpper() ? 112 : 116;
                                int yOff = battle.actors[m].isUpper() ? 173 : 294;
                                for (int k = 0; k < arrayOfCell.length; k++) {
                                    Battle.drawCell(GameCanvas.graphics, arrayOfCell[k], 0, xOff, yOff);
                                    xOff += 17;
                                }
                            }
                        }
                    }
                }
            }
            // Same test as for the player's stock, but it reads block 12 of costs through
            // isCostEmpty(8).
            if (battle.phase >= 1 && battle.phase <= 5 && gameState != 12 && gameState != 4 && opponent.stock > 0 && !isCostEmpty(8)) {
                drawHeroAt(195, 469);
                drawLabel(sprite, 0, formatScore(opponent.stock), 55, 183, 20);
                if (gameState != 12 && gameState != 13 && gameState != 14 && !menuOpen) {
                    drawUnitStack(149, 313, stackOpen, stackLevel);
                    if (battle.stackMode) {
                        for (int m = 0; m < battle.actorCount; m++) {
                            if (battle.isStackShown(m)) {
                                Cell[] arrayOfCell = battle.actors[m].cells;
                                int xOff = battle.actors[m].isUpper() ? 112 : 116;
                                int yOff = battle.actors[m].isUpper() ? 173 : 294;
                                for (int k = 0; k < arrayOfCell.length; k++) {
                                    Battle.drawCell(GameCanvas.graphics, arrayOfCell[k], 0, xOff, yOff);
                                    xOff += 17;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sums costs[r+4] to costs[r+7]: r = 0 checks indices 4 to 7 and r = 8 checks 12 to 15. It
     * returns true only when all four are zero.
     */
    private static boolean isCostEmpty(int r) {
        int ergebnis = 0;
        for (int loop = r + 4 - 1; loop > r - 1; --loop) {
            ergebnis += costs[4 + loop];
        }
        if (ergebnis == 0) {
            return true;
        }
        return false;
    }

    /**
     * Zeroes the same four slots that isCostEmpty sums, so isCostEmpty(r) is true right after this
     * call.
     */
    private static void clearCosts(int r) {
        int loop = r + 4 - 1;
        while (loop > r - 1) {
            costs[4 + loop] = 0;
            --loop;
        }
    }

    /**
     * Goes from the highest slot down, counting how many units of Constants.values[loop-r] fit
     * into the cost. Each count is capped at what costs[loop] holds and added to the matching slot
     * four places higher. A cost of zero empties that block instead. For example, with a value of
     * 5, a cost of 23 and 3 held, the count is min(4, 3) = 3 and 15 is taken off the cost.
     */
    public static void spendResources(int r, int kosten) {
        if (kosten == 0) {
            clearCosts(r);
            return;
        }

        for (int loop = r + 4 - 1; loop > r - 1; --loop) {
            int zz = 4 + loop;
            int an = kosten / Constants.values[loop - r];
            if (costs[loop] < an) {
                // This subtraction leaves an equal to costs[loop], so a slot never gives more than
                // it holds.
                an -= (an - costs[loop]);
            }
            costs[zz] += (byte) an;
            kosten -= an * Constants.values[loop - r];
        }

        // Whatever the held amounts could not cover is added straight into the spent block at r +
        // 4, with the per-slot cap of 8.
        if (kosten > 0) {
            adjustCosts(r + 4, kosten, 1);
        }
    }

    // c: 0 = setzen, 1 = addieren, 2 = abziehen (höchstens 8 je Stelle)
    private static void adjustCosts(int r, int kosten, int c) {
        // Each pass walks slots r+3 down to r. It takes at most 8 units of each value and leaves
        // in kosten whatever the cap, or the floor at 0, stopped it from applying.
        int loop;
        int erh;
        while (kosten > 0) {
            for (loop = 3; loop > -1; --loop) {
                int z = r + loop;
                if ((erh = kosten / Constants.values[loop]) > 8) {
                    erh = 8;
                }
                if (c == 0) {
                    costs[z] = (byte) erh;
                }
                if (c == 1) {
                    costs[z] = (byte) (costs[z] + erh);
                    // Any overflow above 8 is handed back to erh, so the remaining cost still
                    // includes the part that did not fit.
                    if (costs[z] > 8) {
                        erh -= costs[z] - 8;
                        costs[z] = 8;
                    }
                }
                if (c == 2) {
                    costs[z] = (byte) (costs[z] - erh);
                    if (costs[z] < 0) {
                        // costs[z] is negative here, so adding it to erh cuts the amount taken to
                        // what the slot actually had.
                        erh += costs[z];
                        costs[z] = 0;
                    }
                }
                kosten -= erh * Constants.values[loop];
            }
            // If any cost is left after an add or subtract pass, the block is rebuilt once in set
            // mode from a total: the opponent's when r is 8, the player's for any other base. A
            // set pass never repeats, so there are at most two passes.
            if (kosten > 0) {
                if (c != 0) {
                    c = 0;
                    if (r == 8) {
                        kosten = opponent.total();
                    } else {
                        kosten = player.total();
                    }
                } else {
                    break;
                }
            } else {
                break;
            }
        }
    }

    /**
     * A positive amount adds to block 0 and a negative one subtracts its size; zero does nothing.
     */
    public static void changeCost(int kosten) {
        if (kosten > 0) {
            adjustCosts(0, kosten, 1);
        }
        if (kosten < 0) {
            adjustCosts(0, -kosten, 2);
        }
    }

    public static void setCost(int kosten) {
        adjustCosts(0, kosten, 0);
    }

    /**
     * Same as changeCost, but works on block 8 and so falls back to the opponent's total.
     */
    public static void changeHeroCost(int kosten) {
        if (kosten > 0) {
            adjustCosts(8, kosten, 1);
        }
        if (kosten < 0) {
            adjustCosts(8, -kosten, 2);
        }
    }

    public static void setHeroCost(int kosten) {
        adjustCosts(8, kosten, 0);
    }

    private static void initCosts() {
        costs = new byte[4 * 4];
    }

    private static void drawHeroAt(int x, int y) throws Exception {
        // The palette is reset to 0 before every draw, because other code changes the palette of
        // the same sprite.
        hudSprites[6].setPalette(0);
        hudSprites[6].drawFrame(GameCanvas.graphics, 0, x - 152, y - 281, 0, 0, 0);
    }

    private static void drawScene() {
        drawBanner(GameCanvas.graphics);
    }

    private static void drawUnitRow() {
        if (hudHidden) {
            return;
        }

        Cell[] armee = battle.units;

        // Centres the row on x 120 using 28-pixel cells: five units start at 120 - 2*28 = 64.
        int x = 120 - ((armee.length >> 1) * 28);
        int y = battle.splitView ? 228 : 131;

        for (int loop = 0; loop < unitsShown; ++loop) {
            Battle.drawCell(GameCanvas.graphics, armee[loop], 0, x, y);
            x += 28;
        }

        int w = 0;
        // If any of actor slots 0 to 8 has rank 5, unitSlide grows by 8 instead of 15 per frame,
        // so each cell takes longer to appear.
        for (int loop = 0; loop < 9; ++loop) {
            if (battle.hasActor(loop) && battle.actors[loop].rank == 5) {
                w = 1;
            }
        }

        if (unitsShown < armee.length && armee[unitsShown] != null) {
            // The placeholder stays at x until unitSlide reaches x. For x = 64 at +15 per frame,
            // that is five frames (0, 15, 30, 45, 60), and the cell is placed on the sixth.
            if (unitSlide < x) {
                hudSprites[4].drawFrame(GameCanvas.graphics, 3, x, y, 0, 0, 0);
                if (w != 0) {
                    unitSlide += 8;
                } else {
                    unitSlide += 15;
                }
            } else {
                Battle.drawCell(GameCanvas.graphics, armee[unitsShown], 0, x, y);
                unitSlide = 0;
                ++unitsShown;

                if (battle.phase == 4 || battle.phase == 5 || battle.phase == 3) {
                    playEffect(0, 26, 1, soundOn ? 100 : 0, 0);
                }
            }
        } else {
            // Set once every cell is shown or the next slot is empty; the row keeps drawing after
            // that.
            sequenceDone = true;
        }
    }

    private static void drawUnitStack(int x, int y, boolean mirrorY, int unitSequence) throws Exception {
        Sprite s = fonts[4];

        // Draws nothing when the player has no stack but battle.stackMode is on. The stack branch
        // below is the same flow, except that it draws with palette 1 and puts the old palette
        // back at the end.
        if (!player.hasStack() && !battle.stackMode) {
            Cell[] arrayOfCell = player.cells;
            if (!mirrorY) {
                if (inputState != 2 && inputState != 3 && inputState != 4) {
                    // Idle time builds up only outside input states 2 to 4, and stops once it
                    // passes 2000 ms. Entering those states clears hintReady instead.
                    if (idleTimer <= 2000) {
                        idleTimer += GameCanvas.frameTime;
                    }
                    if (idleTimer >= 2000) {
                        blinkPhase(1000);
                    }
                } else {
                    hintReady = false;
                }
                if (layoutMode == 1) {
                    hudSprites[3].drawFrame(GameCanvas.graphics, 54, x, y, 0, 0, 0);
                } else {
                    hudSprites[3].drawFrame(GameCanvas.graphics, 0, x, y, 0, 0, 0);
                }
                if (pendingAction == -1 && dialogState == 0 && idleTimer >= 2000 && hintReady && !menuOpen && gameState != 1 && !hudHidden && !hintSuppressed && !Battle.locked) {
                    int h = s.lineSpacing;
                    // The hint text needs at least two idle seconds plus a long list of quiet
                    // conditions. lineSpacing is put back afterwards, so the font has the same
                    // spacing after the hint as before.
                    drawLabelAligned(s, 0, GameCanvas.getString(13), x, 296, 85, 65, 0, 3);
                    s.lineSpacing = h;
                }
            } else {
                // In this branch the idle timer is reset only once the sequence has run out. The
                // stack branch resets it whenever the stack is open.
                if (unitSequence <= 0 && idleTimer > 0) {
                    idleTimer = 0;
                }

                if (layoutMode == 1) {
                    hudSprites[3].drawFrame(GameCanvas.graphics, unitSequence > 0 ? 55 : 54, x, y, 0, 0, 0);
                } else {
                    hudSprites[3].drawFrame(GameCanvas.graphics, unitSequence > 0 ? 1 : 0, x, y, 0, 0, 0);
                }
                if (unitSequence > 0 && arrayOfCell != null) {
                    for (int loop = 0; loop < player.cells.length; loop++) {
                        if ((layoutMode != 0 || loop <= 1) && arrayOfCell[loop] != null) {
                            // Frame = 2 + type*4 + (sequence - 1): type 2 at sequence 3 gives
                            // frame 12. The cells sit at x - 15, x, x + 15 for indices 0, 1, 2,
                            // and layout mode 0 shows only the first two.
                            int a = 2 + (arrayOfCell[loop].type << 2) + (unitSequence - 1);
                            hudSprites[3].variant = arrayOfCell[loop].level - 1;
                            hudSprites[3].drawFrame(GameCanvas.graphics, a, x - ((1 - loop) * 15), y, 0, 0, 0);
                        }
                    }
                }
            }
        } else if (player.hasStack()) {
            Cell[] arrayOfCell = player.cells;
            int m = hudSprites[3].paletteIndex;
            hudSprites[3].setPalette(1);
            if (!mirrorY) {
                if (inputState != 2 && inputState != 3 && inputState != 4) {
                    if (idleTimer <= 2000) {
                        idleTimer += GameCanvas.frameTime;
                    }
                    if (idleTimer >= 2000) {
                        blinkPhase(1000);
                    }
                } else {
                    hintReady = false;
                }
                if (layoutMode == 1) {
                    hudSprites[3].drawFrame(GameCanvas.graphics, 54, x, y, 0, 0, 0);
                } else {
                    hudSprites[3].drawFrame(GameCanvas.graphics, 0, x, y, 0, 0, 0);
                }
                if (pendingAction == -1 && dialogState == 0 && idleTimer >= 2000 && hintReady && !menuOpen && gameState != 1 && !hudHidden && !hintSuppressed && !Battle.locked) {
                    int h = s.lineSpacing;
                    drawLabelAligned(s, 0, GameCanvas.getString(13), x, 296, 85, 65, 0, 3);
                    s.lineSpacing = h;
                }
            } else {
                if (idleTimer > 0) {
                    idleTimer = 0;
                }
                if (layoutMode == 1) {
                    hudSprites[3].drawFrame(GameCanvas.graphics, unitSequence > 0 ? 55 : 54, x, y, 0, 0, 0);
                } else {
                    hudSprites[3].drawFrame(GameCanvas.graphics, unitSequence > 0 ? 1 : 0, x, y, 0, 0, 0);
                }
                if (unitSequence > 0) {
                    for (int loop = 0; loop < player.cells.length; loop++) {
                        if (layoutMode != 0 || loop <= 1) {
                            // Unlike the branch above, this one assumes every shown cell is
                            // present.
                            int a = 2 + (arrayOfCell[loop].type << 2) + (unitSequence - 1);
                            hudSprites[3].variant = arrayOfCell[loop].level - 1;
                            hudSprites[3].drawFrame(GameCanvas.graphics, a, x - ((1 - loop) * 15), y, 0, 0, 0);
                        }
                    }
                }
            }
            hudSprites[3].setPalette(m);
        }
    }

    private static void switchView() {
        turnCount = 0;
        sideSwitched = true;

        // Flips between sides 1 and 8, resetting turnCount each time. Any value other than 1,
        // including the starting -1, goes to side 1.
        if (activeSide != 1) {
            battle.currentActor().setSide(1);
            scrollUp(1);
            activeSide = 1;
            return;
        }
        battle.currentActor().setSide(8);
        scrollUp(8);
        activeSide = 8;
    }

    private static void addTurns(int turns) throws Exception {
        // Only the first call after clearFlag changes side; later calls just add to turnCount.
        if (!sideSwitched) {
            switchView();
        }

        turnCount += turns;
    }

    private static void clearFlag() {
        sideSwitched = false;
    }

    private static void showBanner() throws Exception {
        Sprite sprite = frameSprites[18];
        sprite.setPalette(1);

        // A skipped banner still sets sequenceDone, so whatever waits on it can move on either
        // way.
        if (bannerSkipped) {
            sequenceDone = true;
            return;
        }

        drawInfoPanel();
        sequenceDone = true;
    }

    // Info Panel anzeige
    private static void drawInfoPanel() throws Exception {
        Sprite sprite = frameSprites[18];
        sprite.setPalette(1);

        // The panel is a 42-pixel band centred on y 46, or on y 128 in split view. With 46, it
        // runs from 25 to 67.
        int offsetY = 46;
        if (battle.splitView) {
            offsetY = 128;
        }

        GameCanvas.setDrawColor(1064527);
        GameCanvas.fillArea(0, offsetY - 21, 240, 42);
        // The constants added and taken away cancel out, so the two edge pieces sit exactly at
        // offsetY - 21 and offsetY + 21.
        sprite.drawAnchored(GameCanvas.graphics, 6, (GameCanvas.screenWidth() >> 1) + 0, offsetY - 21 + 137 - 137, 1);
        sprite.drawAnchored(GameCanvas.graphics, 7, (GameCanvas.screenWidth() >> 1) + 0, offsetY + 21 + 81 - 81, 1);

        if (!battle.splitView) {
            // The current clip is saved so the portrait can be clipped to the band's rows and the
            // caller's clip put back afterwards.
            int c = GameCanvas.clipX();
            int d = GameCanvas.clipY();
            int r = GameCanvas.clipWidth();
            int b = GameCanvas.clipHeight();

            GameCanvas.graphics.setClip(0, 26, 240, 41);
            int d3 = clampIndex(battle.currentActor().portrait);

            // Portrait hinter dem Panel
            portraits[d3].drawFrame(GameCanvas.graphics, 0, 0, offsetY - 10, 0, 0, 0);
            GameCanvas.graphics.setClip(c, d, r, b);
        }

        sprite = fonts[4];
        String str = battle.currentActor().name;

        sprite.setPalette(0);
        // Text appears only in state 9. Rank strings start at index 19, and the stock number is
        // left out for ranks 3 and 4.
        if (gameState == 9) {
            Actor2 b2 = battle.currentActor();
            byte level = b2.rank;
            int power = b2.stock;
            String str2 = str + " " + GameCanvas.getString(19 + level);

            if (level != 4 && level != 3) {
                str2 += " " + formatScore(power);
            }

            try {
                str2 = decorateTitle(str2, b2.hasTitle());
            } catch (Exception e2) {
                // Titel bleibt unverändert
            }
            sprite.setPalette(0);

            // Without split view, the text gets 200 pixels centred at x 140, beside the portrait.
            // In split view it gets the full 240 pixels, centred at x 120.
            int offsetText = 0x28;
            if (battle.splitView) {
                offsetText = 0x00;
            }
            textLines = sprite.wrapText(str2, 0xf0 - offsetText, 42);
            sprite.drawText(GameCanvas.graphics, str2, textLines, (0xf0 - offsetText) / 2 + offsetText, offsetY - 3, 0, 0xffffffff, 3);
        }
    }

    private static void clearMessage() {
        message = null;
    }

    private static String getMessage() {
        return message;
    }

    // mergeIfSame: Nachricht erst nach der aktuellen anzeigen
    public static void showMessage(String s, boolean mergeIfSame) {
        // When true, s waits for the current message to close. Otherwise it is joined to the shown
        // message by a newline, unless that message is empty or only a newline. Either way the
        // timer restarts.
        if (mergeIfSame) {
            messageQueued = true;
            queuedMessage = s;
        } else {
            if (message != null && !message.equals("\n") && message.length() >= 1) {
                message = message + "\n" + s;
            } else {
                message = s;
            }
        }
        messageVisible = true;
        messageTimer = 0;
        repaintNeeded = true;
    }

    private static void updateMessage() {
        // A message closes after 1800 ms of frame time or on one of the listed keys. Which keys
        // count depends on gameState and menuItem.
        messageTimer += GameCanvas.frameTime;
        // Nachricht schließen nach Zeitablauf oder Tastendruck
        if ((messageTimer >= 1800) || (message == null)
                || (GameCanvas.keys[5] > 0) || (GameCanvas.keys[11] > 0)
                || ((GameCanvas.keys[19] < 0) && ((gameState == 0) || (gameState == 21) || (gameState == 22) || (gameState == 17)))
                || ((GameCanvas.keys[18] < 0) && (gameState == -1) && (menuItem == 4))) {
            repaintNeeded = true;
            GameCanvas.clearKeys();

            // wartende Nachricht anzeigen
            if (messageQueued) {
                // message is cleared first so that showMessage starts fresh with the queued text
                // instead of joining it to the old one.
                message = null;
                showMessage(queuedMessage, false);
                messageQueued = false;
                queuedMessage = null;
            } else {
                messageVisible = false;
                message = null;
            }
        } else if (GameCanvas.keys[18] < 0) {
            GameCanvas.clearKeys();
        }
    }

    private static void drawMessage() throws Exception {
        short a2[];
        if (message != null) {
            if (!hudHidden) {
                Sprite sprite = frameSprites[18];
                int num = GameCanvas.screenHeight();
                a2 = fonts[4].wrapText(message, 180, num);
                // Height = (a2[0] + 1) rows of charHeight + lineSpacing, centred on y 131. A
                // 40-pixel box runs from 111 to 151.
                int h = (a2[0] + 1) * (fonts[4].charHeight + fonts[4].lineSpacing);
                int y = 46 + 45 + 40;
                y -= h >> 1;
                GameCanvas.setDrawColor(0);
                GameCanvas.fillArea(0, y, GameCanvas.screenWidth(), h);
                GameCanvas.setDrawColor(0xffffff);
                sprite.setPalette(1);
                // The offsets cancel to y and y + h, so the edge pieces frame the black box
                // exactly.
                sprite.drawAnchored(GameCanvas.graphics, 6, 0 + (GameCanvas.screenWidth() >> 1), (y + 6) + 131 - 137, 1);
                sprite.drawAnchored(GameCanvas.graphics, 7, 0 + (GameCanvas.screenWidth() >> 1), y + h + 81 - 81, 1);
                drawLabelAligned(fonts[4], 0, message, GameCanvas.screenWidth() >> 1, 46 + 45 + 40, 180, GameCanvas.screenHeight(), 0, 3);
            }
        }
    }

    private static void refresh() throws Exception {
        drawBonusPanel();
    }

    private static void startTurn() throws Exception {
        titleTimer = 0;
        if (battle.mode == 1) {
            // In mode 1, every stage except stage 1 first refreshes the stats and clears byte 369
            // of the current save slot.
            if (battle.stage != 1) {
                updateCardStats();
                saveData[saveSlot][369] = 0;
                redrawAll();
            }
        }
        if (gameState != 14) {
            setTitle(1);
        } else {
            setTitle(0);
        }
    }

    /**
     * Types 3 and any unlisted value leave both texts null; type 4 sets only the title.
     */
    private static void setTitle(int type) throws Exception {
        titleType = type;
        titleText = null;
        subtitleText = null;

        switch (titleType) {
            case 0: {
                titleText = GameCanvas.getString(330);
                subtitleText = GameCanvas.getString(334);
                break;
            }

            case 1: {
                titleText = GameCanvas.getString(331);
                if (settings[4] == 1) {
                    subtitleText = formatText(323);
                } else if (settings[4] == 2) {
                    subtitleText = formatText(324);
                } else {
                    subtitleText = formatText(325);
                }
                break;
            }

            case 2: {
                titleText = GameCanvas.getString(331);
                if (settings[4] != 0) {
                    subtitleText = GameCanvas.getString(332);
                } else {
                    subtitleText = GameCanvas.getString(333);
                }
                break;
            }

            case 4: {
                titleText = GameCanvas.getString(335);
                break;
            }
        }

    }

    private static void updateTurn() throws Exception {
        titleTimer += GameCanvas.frameTime;

        if (GameCanvas.keys[5] > 0 || GameCanvas.keys[11] > 0 || GameCanvas.keys[18] < 0) {
            GameCanvas.clearKeys();
            repaintNeeded = true;
            titleTimer = 0;

            // A key moves along the title pages: 0 goes to 4 or ends, 1 goes to 2 or 4 or ends, 2
            // goes to 4, and 4 ends. With settings[4] of 2, page 0 calls kititle(false) before
            // ending. Other types just use up the key.
            switch (titleType) {
                case 0: {
                    if (settings[4] == 1) {
                        setTitle(4);
                        return;
                    } else if (settings[4] == 2) {
                        kititle(false);
                    }
                    endMode();
                    break;
                }

                case 1: {
                    if (canPickChapter()) {
                        setTitle(2);
                    } else if (settings[4] == 1) {
                        setTitle(4);
                    } else {
                        endMode();
                    }
                    break;
                }

                case 2: {
                    setTitle(4);
                    break;
                }

                case 4: {
                    endMode();
                    break;
                }
            }
        }
    }

    /**
     * Leaves through nextScreen 2, clearing the selection and entering turn phase 8, and asks for
     * a repaint.
     */
    private static void endMode() {
        nextScreen = 2;
        setSelection(-1, -1);
        repaintNeeded = true;
        setTurnPhase(8);
    }

}
