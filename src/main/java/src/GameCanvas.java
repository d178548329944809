import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen and game loop for the card game. Nearly all state is static and shared across the class;
 * only lastKeyMask, firstFrame and currentScene belong to an instance.
 */
public final class GameCanvas extends Canvas implements Runnable, GameListener {
    static boolean dealDone = false;
    static boolean gameOver = false;
    public static int gameMode = 1;
    static boolean paused2 = false;
    static boolean running = true;
    static boolean musicOn = true;
    static String statusText = "";
    static String messageText = "";
    static int tickCount = 0;
    static int frameCount = 0;
    static int bonusValue;
    static boolean busy = false;
    public static GameCanvas instance = null;
    public static boolean ready;
    static int lives;
    static boolean dirty = false;
    public static Sprite2 smallFont;
    public static Sprite2 largeFont;
    static Image backgroundImage;
    static int gameState2;
    static int frameCount2;
    public static Random random = new Random();
    public static int currentSlot2;
    public static Graphics graphics;
    static int keyMask = 0;
    static int hitCount = 0;
    public static boolean needsFullRedraw;
    public static boolean isTitleShown;
    public static Player player;
    public static boolean bonusRound;
    public static int currentPlayerId;
    public static int currentStep;
    public static int currentState;
    public static int menuState;
    public static int cameraY;
    static int cursorIndex;
    static int moveTimer;
    static int actionState;
    static int accum;
    static int activeIndex;
    static boolean bonusFlag;
    static boolean drawDown;
    static boolean actionLocked;
    static boolean allowAttack;
    static boolean bonusMode;
    static boolean cleared;
    static int attack;
    static int activeSeat;
    static int firstUnit;
    static int actionResult;
    static int deaths;
    static int dragDelta;
    static int blink;
    static int frameStep;
    static Sprite2 badgeSprite;
    static Sprite2[] buttons = new Sprite2[5];
    static int cooldown;
    static Sprite2[] cardImages = new Sprite2[4];
    static short[][] cardPixels = new short[4][];
    static byte[] cardWidths = new byte[4];
    static byte[] cardHeights = new byte[4];
    static Sprite2[] bullets = new Sprite2[4];
    static Sprite[] animations = new Sprite[4];
    int lastKeyMask;
    static boolean chargeActive;
    static long chargeStart;
    static int roundTimer;
    static int scrollOffset;
    static int delayFrames;
    public static int keyPressCount = 0;
    static int forcedSlot = -1;
    static int bestScore;
    boolean firstFrame = true;
    int currentScene = -1;
    static int lastIndex = -1;
    static boolean messageDone;
    static int cursorRow;
    static int cursorCol;
    static int bonusPoints;
    static int attackRange;
    static Player[] players;
    static final int[] leftEdges;
    static final int[] rightEdges;
    static final int[] slotVariants;
    static final int[][] gridLayout;
    static final int[] cardOffsets;
    static final int[] cardTypes;
    static final int[] arrowIds;
    static final int[] dealCosts;
    static final int[][] easyMoveTable;
    static final int[][] hardMoveTable;
    static int fontHeight2;
    static final int barLength;
    static final int hudBottom;
    static final int hudGap;
    static int activeSlot;
    static final int buttonX;
    static final int bonusLimit;
    static int altMode;
    static final int actionA;
    static final int actionB;

    // Staged loading: each call performs the step selected by frameStep
    private static void handleState() {
        System.gc();
        switch (frameStep) {
            case 1: {
                freeCaches();
                setLabels(
                        readText(0, 217),
                        readText(0, 217));
                removeHand(0);
                int cardType = cardTypes[arrowIds[player.selection]];
                Player target;
                addHand(
                        target = new Player("", cardType, true));
                break;
            }
            case 2: {
                players[0].slot = arrowIds[player.selection];
                players[0].label = readText(0, leftEdges[arrowIds[player.selection]]);
                readText(0, rightEdges[arrowIds[player.selection]]);
                // Picks one of the slotVariants entries for the selected slot at random. That
                // index selects the column of gridLayout used as the pick.
                int variant = Math.abs(random.nextInt()) % slotVariants[arrowIds[player.selection]];
                players[0].pick = gridLayout[arrowIds[player.selection]][variant];
                players[0].locked = false;
                // Under actionB the speed comes from dealCosts for the current selection;
                // otherwise it is 500. Seat 0 and currentSlot2 always get the same speed.
                players[0].setSpeed(currentPlayerId == actionB
                        ? dealCosts[player.selection]
                        : 500);
                players[currentSlot2].locked = false;
                players[currentSlot2].setSpeed(currentPlayerId == actionB
                        ? dealCosts[player.selection]
                        : 500);
                ready = true;
                saveGame();
                saveProgress();
                break;
            }
            case 3: {
                // Drops every sprite, pixel buffer and image reference before collecting, so step
                // 4 has room to allocate the card sprite.
                allowAttack = false;
                backgroundImage = null;
                badgeSprite = null;
                for (int i = 0; i < 5; ++i) {
                    buttons[i] = null;
                }
                for (int i = 0; i < 4; ++i) {
                    animations[i] = null;
                    cardImages[i] = null;
                    cardPixels[i] = null;
                    bullets[i] = null;
                }
                System.gc();
                break;
            }
            case 4: {
                // The resource must be loaded here, one step before step 5 reads bytes from it at
                // the card's offset.
                loadResource("/3");
                cardImages[0] = null;
                cardImages[0] = new Sprite2();
                System.gc();
                break;
            }
            case 5: {
                System.gc();
                int offset = cardOffsets[arrowIds[player.selection]];
                cardImages[0].load(getResourceBytes(offset), 0);
                break;
            }
            case 6: {
                System.gc();
                setLabels(
                        readText(0, 217),
                        readText(0, 216));
                animations[0] = new Sprite(cardImages[0]);
                activeIndex = 0;
                clearResources();
                needsFullRedraw = true;
                break;
            }
        }
        // Only reachable after the last loading step. It switches to mode 1, resets frameCount2
        // and saves with ready set.
        if (frameStep > 6 && (keyMask & 65536) != 0) {
            releaseResources(false);
            bonusRound = true;
            freeCaches();
            changeMode(1);
            frameCount2 = 0;
            dirty = true;
            ready = true;
            saveGame();
            saveProgress();
        }
    }

    /**
     * The first 65536 press after step 1 only forces a redraw while music is on. A second press
     * moves to state 11. Reaching step 1 again re-arms this.
     */
    private void handleKeyPress() {
        if (frameStep == 1) {
            needsFullRedraw = true;
            firstFrame = true;
        }
        if ((keyMask & 65536) != 0) {
            if (musicOn && firstFrame) {
                firstFrame = false;
                needsFullRedraw = true;
                return;
            }
            setState(11);
            busy = true;
            freeCaches();
        }
    }

    private static void loadLevelData() {
        if (frameStep == 1) {
            cardImages[0] = new Sprite2();
            loadResource("/3");
            int offset = cardOffsets[accum];
            cardImages[0].load(getResourceBytes(offset), 0, false);
            clearResources();
            // Width and height are kept as bytes, so the card must be at most 127 pixels in each
            // direction. The pixel buffer is width times height shorts.
            cardWidths[0] = (byte) cardImages[0].getWidth(0);
            cardHeights[0] = (byte) cardImages[0].getHeight(0);
            cardPixels[0] = new short[cardWidths[0] * cardHeights[0]];
            short[] pixels;
            System.arraycopy(pixels = cardImages[0].getPixels(0, 0), 0, cardPixels[0], 0,
                    cardPixels[0].length);
            // Only the copied pixels are kept; the sprite is dropped so its memory can be
            // reclaimed.
            cardImages[0] = null;
            needsFullRedraw = true;
        }
        if ((keyMask & 65536) != 0) {
            setState(11);
        }
    }

    private void applyScene() {
        // Repeated calls with the same cursorIndex do nothing, so each scene's deal runs once per
        // change.
        if (currentScene == cursorIndex) {
            return;
        }
        currentScene = cursorIndex;
        switch (cursorIndex) {
            case 1: {
                computeTotals();
                dealTricks();
                break;
            }
            case 2: {
                drawCard();
                dealFirstThree();
                break;
            }
            case 3: {
                drawCard();
                dealSeatThree();
                break;
            }
            case 4: {
                drawCard();
                dealSeatFour();
                break;
            }
        }
        // Every scene except 1 resets lastIndex and then waits through 35 pause calls.
        if (cursorIndex != 1) {
            lastIndex = 0;
            for (int step = 0; step < 35; ++step) {
                pause();
            }
        }
    }

    private void handleInput2() {
        int count = 0;
        allowAttack = false;
        // While bonusFlag is set, input answers a two-choice prompt. Keys 16/4096 choose down,
        // 64/8192 choose up, and 16384/32 confirm.
        if (bonusFlag) {
            if ((keyMask & 16) != 0 || (keyMask & 4096) != 0) {
                drawDown = true;
                isTitleShown = true;
                return;
            }
            if ((keyMask & 64) != 0 || (keyMask & 8192) != 0) {
                isTitleShown = true;
                drawDown = false;
                return;
            }
            if ((keyMask & 16384) != 0 || (keyMask & 32) != 0) {
                needsFullRedraw = true;
                // A prompt opened by button 6 takes its result from column 3 of the move table.
                // The row is attack - 1, so attack must be at least 1.
                if (gameOver) {
                    gameOver = false;
                    if (drawDown) {
                        if (gameMode == 1) {
                            actionResult = hardMoveTable[attack - 1][3];
                        } else {
                            actionResult = easyMoveTable[attack - 1][3];
                        }
                        dealDone = true;
                    } else {
                        dealDone = false;
                        startLevel();
                    }
                } else if (drawDown) {
                    actionResult = 1;
                    players[activeSeat].selected = true;
                    actionLocked = false;
                } else {
                    startLevel();
                }
                bonusFlag = false;
                return;
            }
        } else {
            int button;
            // A negative value means no direction key is held this frame.
            if ((button = getSlotValue(attack)) >= 0) {
                if (button == 5 || button == 2) {
                    actionResult = button;
                    actionLocked = false;
                    startStage(6);
                }
                if (button == 4 || button == 3) {
                    actionResult = button;
                    if (actionResult == 4) {
                        // Button 4 moves the active seat so its width reaches cursorCol, then adds
                        // the seat's gain to cursorRow.
                        int delta = cursorCol - players[activeSeat].width;
                        players[activeSeat].moveTo(delta);
                        int gain = players[activeSeat].gainValue();
                        cursorRow += gain;
                    }
                    actionLocked = false;
                    messageDone = true;
                    startStage(6);
                }
                if (button == 1) {
                    // The confirmation prompt is offered only for attack 1 or 2 while unlocked.
                    // Otherwise the seat is selected straight away.
                    if (actionLocked || attack != 1 && attack != 2) {
                        actionResult = 1;
                        players[activeSeat].selected = true;
                        actionLocked = false;
                        messageDone = true;
                    } else {
                        bonusFlag = true;
                        isTitleShown = true;
                        drawDown = false;
                    }
                    startStage(6);
                }
                if (button == 6) {
                    gameOver = true;
                    bonusFlag = true;
                    isTitleShown = true;
                    drawDown = false;
                    startStage(6);
                }
            }
        }
    }

    /**
     * Maps the held direction in hitCount to an entry of the current mode's move table. When
     * several directions are held, the later check wins: 64/8192 beats 16/4096, which beats
     * 256/2048, which beats 4/1024. attackLevel is 1-based. Returns -1 with no direction.
     */
    private static int getSlotValue(int attackLevel) {
        int keys = hitCount;
        int result = -1;
        int dir = -1;
        if ((keys & 4) != 0 || (keys & 1024) != 0) {
            dir = 0;
        }
        if ((keys & 256) != 0 || (keys & 2048) != 0) {
            dir = 1;
        }
        if ((keys & 16) != 0 || (keys & 4096) != 0) {
            dir = 2;
        }
        if ((keys & 64) != 0 || (keys & 8192) != 0) {
            dir = 3;
        }
        if (dir >= 0) {
            if (gameMode == 1) {
                result = hardMoveTable[attackLevel - 1][dir];
            } else {
                result = easyMoveTable[attackLevel - 1][dir];
            }
        }
        return result;
    }

    private void handleDrag() {
        setLabels(
                readText(0, 214),
                readText(0, 215));
        Player target;
        // The end position before this frame's move; commitMove uses it to choose the rejection
        // message.
        int oldEnd = (target = players[activeSeat]).offset + target.width;
        int button = getSlotValue(attack);
        boolean blocked = false;
        if (button >= 0 && !dealDone) {
            int next;
            // Button 7 steps right by dragDelta. In mode 1 the offset is clamped to maxOffset and
            // to cursorCol + cursorRow. In the other mode a step past maxOffset is ignored.
            if (button == 7) {
                next = target.offset + dragDelta;
                if (gameMode == 1) {
                    if (next > target.maxOffset()) {
                        target.offset = target.maxOffset();
                    } else if (next >= cursorCol + cursorRow) {
                        target.offset = cursorCol + cursorRow;
                    } else {
                        target.offset = next;
                    }
                } else if (next <= target.maxOffset()) {
                    target.offset = next;
                }
            } else if (button == 8) {
                next = target.offset - dragDelta;
                if (actionResult == 2) {
                    if (moveTimer != 1 && moveTimer != 2 || next < attackRange) {
                        if (moveTimer != 4 && moveTimer != 3 || next < attackRange << 1) {
                            blocked = true;
                        } else {
                            target.offset = next;
                        }
                    } else {
                        target.offset = next;
                    }
                } else if (next + target.width >= cursorCol + bonusPoints && next >= bonusValue) {
                    target.offset = next;
                } else {
                    blocked = true;
                }
            }
        }
        // Without a confirm key, cancel (32768) or a refused step returns to startLevel. With one,
        // the move is committed; a pending dealDone first resets the seat.
        if ((keyMask & 32) == 0 && (keyMask & 16384) == 0 && !dealDone) {
            if ((keyMask & 32768) != 0 || blocked) {
                startLevel();
            }
        } else {
            if (dealDone) {
                target.reset();
                dealDone = false;
            }
            commitMove(target, oldEnd);
            startStage(6);
        }
    }

    /**
     * Accepts the move when the seat covers the required span, or sits at maxOffset when the span
     * cannot be reached. The offset must also not exceed maxOffset. Otherwise the rejection
     * message depends on value and a timed charge starts.
     */
    private static void commitMove(Player target, int value) {
        if ((actionResult == 5 && target.offset + target.width >= cursorCol + bonusPoints
                        || actionResult == 2
                        && ((moveTimer == 1 || moveTimer == 2) && target.offset >= attackRange
                                || (moveTimer == 4 || moveTimer == 3) && target.offset >= attackRange << 1)
                        || actionResult == 5 && target.maxOffset() + target.width < cursorCol + bonusPoints
                                && target.maxOffset() == target.offset
                        || actionResult == 2 && target.maxOffset() == target.offset)
                && target.offset <= target.maxOffset()) {
            int prevCol = cursorCol;
            int gain = target.gainValue();
            cursorRow += gain;
            cursorCol = target.width;
            if (actionResult == 5 || actionResult == 2) {
                // Result 2 or 5 stores how far the covered width grew. For example, cursorCol 20
                // with width 30 gives bonusPoints 10.
                bonusPoints = cursorCol - prevCol;
            }
            // Results 2 and 5 always take over firstUnit; other results only set it while it is
            // -1.
            if (firstUnit == -1 || actionResult == 2 || actionResult == 5) {
                firstUnit = activeSeat;
            }
            players[activeSeat].wins++;
            updateTarget(activeSeat);
            setPhase(4);
            if (actionResult == 2) {
                // Exactly one counter of the currentSlot2 player grows per accepted move: kills
                // for result 2, shots in bonus mode, fails otherwise.
                ++players[currentSlot2].kills;
            } else if (bonusMode) {
                players[currentSlot2].shots++;
            } else {
                players[currentSlot2].fails++;
            }
            deaths = actionResult;
            actionResult = 0;
            actionState = 1;
            attack = 7;
            cleared = true;
            needsFullRedraw = true;
            setLabels(
                    readText(0, 217),
                    readText(0, 215));
            messageDone = true;
        } else {
            if (actionResult == 2) {
                // The threshold is attackRange under moveTimer 1 or 2 and twice attackRange
                // otherwise, matching the limits used while dragging.
                if (value <= (moveTimer != 1 && moveTimer != 2 ? attackRange << 1 : attackRange)) {
                    if (moveTimer != 1 && moveTimer != 2) {
                        String format = readText(0, 138);
                        String arg0 = "" + (attackRange << 1);
                        formatString(format, arg0, "", "", "", "");
                        Object dummy = null;
                    } else {
                        String format = readText(0, 137);
                        String arg0 = "" + attackRange;
                        formatString(format, arg0, "", "", "", "");
                        Object dummy = null;
                    }
                } else {
                    readText(0, 136);
                }
            } else if (value <= cursorCol + bonusPoints && bonusPoints == attackRange) {
                if (moveTimer != 1 && moveTimer != 2) {
                    String format = readText(0, 138);
                    String arg0 = "" + (attackRange << 1);
                    formatString(format, arg0, "", "", "", "");
                    Object dummy = null;
                } else {
                    String format = readText(0, 137);
                    String arg0 = "" + attackRange;
                    formatString(format, arg0, "", "", "", "");
                    Object dummy = null;
                }
            } else if (value > target.maxOffset()) {
                readText(0, 136);
            } else {
                readText(0, 135);
            }
            chargeActive = true;
            // Records when the charge began, in milliseconds since the epoch.
            chargeStart = System.currentTimeMillis();
        }
    }

    /**
     * Draws a 90-pixel bar split into segments. Integer division makes each segment 90 / 11 = 8
     * pixels with 11 segments, so value 11 fills 80 pixels and value 1 fills none. Zero or less
     * fills the full 88-pixel interior.
     */
    private static void drawProgressBar(int value, int segments) {
        setClipRect(0, 0, 128, 160, 1513268);
        largeFont.setStyle(4);
        largeFont.drawText(graphics,
                readText(0, 197),
                64, 80, 1);
        int color = graphics.getColor();
        graphics.setColor(-16777216);
        graphics.fillRect(19, 92, 90, 4);
        graphics.setColor(-1);
        graphics.drawRect(20, 92, 88, 4);
        graphics.drawRect(19, 92, 90, 4);
        graphics.setColor(-3530235);
        if (value > 0) {
            graphics.fillRect(21, 93, 90 / segments * (value - 1), 3);
        } else {
            graphics.fillRect(21, 93, 88, 3);
        }
        graphics.setColor(color);
    }

    private void drawOverlay() {
        // Nothing is drawn until delayFrames exceeds scrollOffset.
        if (delayFrames > scrollOffset) {
            switch (currentState) {
                case 1: {
                    resetScreen();
                    // Skips the text when frameCount2 is negative, or when it is zero during step
                    // 1.
                    if (frameCount2 <= 0 && (frameCount2 != 0 || currentStep == 1)) {
                        return;
                    }
                    drawProgressBar(frameCount2, 11);
                    if (gameState2 == 5) {
                        return;
                    }
                    if (frameCount2 < 3 && currentStep == 1) {
                        // During the first two progress values of step 1, a zero cash balance
                        // shows as 500.
                        lives = player.cash == 0 ? 500 : player.cash;
                    }
                    largeFont.setStyle(4);
                    largeFont.drawText(graphics,
                            readText(0, 194),
                            64, 20, 1);
                    largeFont.setStyle(1);
                    largeFont.drawText(graphics,
                            new StringBuffer().append("$").append(lives).toString(),
                            64, 20 + Sprite2.lineHeight + 2, 1);
                    if (currentPlayerId == actionA || currentPlayerId == altMode) {
                        String label = "$500";
                        largeFont.setStyle(0);
                        largeFont.drawText(graphics,
                                readText(0, 23),
                                64, 127, 1);
                        largeFont.setStyle(4);
                        largeFont.drawText(graphics,
                                label,
                                64, 140, 1);
                    }
                    return;
                }
                case 2: {
                    if (currentStep != 2) {
                        return;
                    }
                    paintScreen();
                    // The alert blinks on a 5-frame countdown while bit 1 is held or the countdown
                    // runs. Menu states 5 and 15 and the bonus prompt stop it.
                    if ((hitCount & 1) == 0 && frameCount <= 0 || menuState == 5 || menuState == 15
                            || bonusFlag) {
                        frameCount = 0;
                        return;
                    }
                    if (frameCount > 0) {
                        --frameCount;
                        if (frameCount == 0) {
                            needsFullRedraw = true;
                        }
                    } else {
                        frameCount = 5;
                        showAlert(null, true);
                    }
                    // Any direction bit cancels the countdown so the alert does not persist after
                    // moving.
                    if ((hitCount & 4) != 0 || (hitCount & 16) != 0 || (hitCount & 64) != 0
                            || (hitCount & 256) != 0) {
                        frameCount = 0;
                        return;
                    }
                    return;
                }
                case 3: {
                    if (currentStep != 3) {
                        return;
                    }
                    updateScreen();
                    return;
                }

                case 5: {
                    drawHelpScreen();
                    return;
                }
                case 6: {
                    paintLevelSelect();
                    return;
                }
                case 7: {
                    paintStats();
                    return;
                }
                case 9: {
                    showStatus();
                    return;
                }
                case 10: {
                    drawResultScreen();
                    return;
                }
                case 11: {
                    drawConfirmScreen();
                    return;
                }
                case 13: {
                    drawBannerScreen();
                    return;
                }
                case 14: {
                    showMessage(301);
                    return;
                }
                case 15: {
                    showMessage(302);
                    return;
                }
            }
        }
    }
}
