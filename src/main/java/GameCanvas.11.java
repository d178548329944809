import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, GameListener {
    boolean paused;
    public static int gameMode = 1;
    static boolean introShown = false;
    static boolean running = true;
    static boolean musicOn = true;
    static boolean exitPending = false;
    static String statusText = "";
    static String messageText = "";
    static int tickCount = 0;
    static boolean busy = false;
    public static boolean enabled = false;
    public static boolean hasPlayedSound;
    static boolean dirty = false;
    static boolean hidden;
    static boolean resumePending;
    public static Sprite2 smallFont;
    public static Sprite2 frameSprite;
    public static Sprite2 endPanel;
    static Image backgroundImage;
    private static Image barImage;
    static int gameState2;
    static long startTime;
    public static Graphics graphics;
    static int keyMask = 0;
    static byte[][] pixelData;
    public static boolean needsFullRedraw;
    public static boolean isTitleShown;
    public static Player player;
    public static boolean bonusRound;
    public static int currentPlayerId;
    public static int cursor2;
    public static int menuState;
    public static int stateParam;
    static int actionResult;
    static int distance;
    static boolean promptVisible;
    static boolean cleared;
    static int attack;
    static int activeSeat;
    static int bonusFlag;
    static int stepCount;
    static String pendingText;
    static int frameStep;
    static Sprite2[] bullets = new Sprite2[4];
    static int resultMode;
    static int lastIndex = -1;
    static int screenCounter;
    static boolean autoFire = true;
    static boolean firstRun = true;
    static boolean endSequence = false;
    static Player[] players;
    static int fontIndex2;
    static final int[] dealCosts;
    static int gameState;
    static int cameraY;
    static int fontHeight2;
    static int menuItemLimit;
    static int activeSlot;
    static final int introPageLast;
    static final int rulesPageLast;
    static final int itemsPageLast;
    static final int tipsPageLast;
    static final int itemLast;
    static int cursorLeft;
    static int cursorRight;
    static int itemFirst;
    static int cursorLeft2;
    static int altMode;
    static int itemFourth;
    static int itemFifth;
    static int itemSixth;
    static int itemSeventh;
    static final int actionA;
    static final int actionC;
    static int[] itemIds;
    static final int[][] cursorData2;
    static byte gameMode2;
    public static int coinScore;
    public static int lifeCount;
    static int bestWave;
    static int cursorMin;
    static boolean confirmed;
    public static int[] bufferSizes;
    static int levelIndex;
    static int brightness;
    static int contrast;
    static boolean canSave;
    static int itemScores;
    static int bestScore;
    static boolean needsRefresh2;
    static boolean hasSaveA;
    static boolean hasSaveB;

    /**
     * Handles the keys for the current menu screen, gameMode2. coinScore is the cursor, kept
     * between cursorMin and bestWave, and lifeCount keeps its previous value. Bits 0x404 move
     * back, 0x900 move forward, 0x14020 select and 0x8000 go back.
     */
    private static void handleInput3() {
        switch (gameMode2) {
            case 9: {
                setLabels(readText(0, 214), readText(0, 213));
                if ((keyMask & 0x404) != 0x0) {
                    lifeCount = coinScore;
                    // Moving past either end wraps the cursor to the other end.
                    if (--coinScore < cursorMin) {
                        coinScore = bestWave;
                    }
                    isTitleShown = true;
                    break;
                }
                if ((keyMask & 0x900) != 0x0) {
                    lifeCount = coinScore;
                    if (++coinScore > bestWave) {
                        coinScore = cursorMin;
                    }
                    isTitleShown = true;
                    break;
                }
                // On this screen only item 1 reacts to these keys, with the same toggle that
                // select performs below.
                if ((keyMask & 0x3050) != 0x0) {
                    if (coinScore != 1) {
                        break;
                    }
                    needsFullRedraw = true;
                    isTitleShown = true;
                    canSave = !canSave;
                    // 1 - x flips the flag between 0 and 1 in step with canSave.
                    bufferSizes[0] = 1 - bufferSizes[0];
                    if (!canSave) {
                        freeCaches();
                        break;
                    }
                    if (canSave) {
                        startStage(5);
                        break;
                    }
                    break;
                }
                if ((keyMask & 0x14020) != 0x0) {
                    if (coinScore == 0) {
                        checkUnlock();
                        break;
                    }
                    if (coinScore == 3) {
                        setState((byte)12);
                        break;
                    }
                    if (coinScore == 1) {
                        needsFullRedraw = true;
                        canSave = !canSave;
                        bufferSizes[0] = 1 - bufferSizes[0];
                        if (!canSave) {
                            freeCaches();
                            break;
                        }
                        if (canSave) {
                            startStage(5);
                            break;
                        }
                        break;
                    }
                    else if (coinScore == 4) {
                        setState((byte)6);
                        break;
                    }
                    else if (coinScore == 2) {
                        setState((byte)2);
                        break;
                    }
                    break;
                }
                else if ((keyMask & 0x8000) != 0x0) {
                    checkUnlock();
                    break;
                }
                break;
            }
            case 0: {
                setLabels(readText(0, 217), readText(0, 213));
                if ((keyMask & 0x404) != 0x0) {
                    lifeCount = coinScore;
                    --coinScore;
                    // Scrolls the five-row window up once the cursor reaches its top row:
                    // gameState is the first visible row, and each row moves activeSlot by 12
                    // pixels.
                    if (coinScore - 1 < gameState) {
                        --gameState;
                        activeSlot += 12;
                        needsFullRedraw = true;
                    }
                    if (coinScore <= cursorMin) {
                        coinScore = cursorMin;
                        needsFullRedraw = true;
                    }
                    if (gameState < 0) {
                        gameState = 0;
                    }
                    if (activeSlot > 109) {
                        activeSlot = 109;
                    }
                    // cameraY is always twice the top row, e.g. row 2 gives 4.
                    cameraY = gameState + gameState;
                    isTitleShown = true;
                    break;
                }
                if ((keyMask & 0x900) != 0x0) {
                    lifeCount = coinScore;
                    ++coinScore;
                    // The window shows five rows, gameState to gameState + 4; moving past the last
                    // of them scrolls down by one row.
                    if (coinScore > gameState + 4) {
                        ++gameState;
                        activeSlot -= 12;
                        needsFullRedraw = true;
                    }
                    if (coinScore >= bestWave) {
                        coinScore = bestWave;
                        needsFullRedraw = true;
                    }
                    // fontHeight2 is the item count (8 or 9 from loadResources), so the top row
                    // stops at count - 4.
                    if (gameState > fontHeight2 - 4) {
                        gameState = fontHeight2 - 4;
                    }
                    if (activeSlot < 109) {
                        // Rebuilds activeSlot from the row so it stays in step with gameState,
                        // e.g. gameState 2 gives 109 - 24 = 85.
                        activeSlot = 109 - gameState * 12;
                    }
                    cameraY = gameState + gameState;
                    isTitleShown = true;
                    break;
                }
                if ((keyMask & 0x14020) != 0x0) {
                    bestScore = coinScore;
                    // The exit entries are checked first. When musicOn is true, cursorLeft always
                    // leaves through here, and only that entry saves before exiting.
                    if ((coinScore == cursorLeft && musicOn) || (coinScore == cursorRight && exitPending)) {
                        gameState = 0;
                        cameraY = 4;
                        activeSlot = 109;
                        // The end panel is dropped and the menu unloaded before exiting.
                        endPanel = null;
                        unloadMenu();
                        if (coinScore == cursorLeft) {
                            running = false;
                            saveGame();
                        }
                        exitGame();
                        setScreen(30);
                        break;
                    }
                    if (coinScore == itemFirst || coinScore == cursorLeft2 || coinScore == altMode) {
                        autoFire = true;
                        currentPlayerId = coinScore;
                        setState((byte)17);
                        break;
                    }
                    if (coinScore == itemFourth) {
                        needsRefresh2 = true;
                        setState((byte)1);
                        break;
                    }
                    // Reachable only when musicOn is false, since the exit branch above takes
                    // cursorLeft otherwise.
                    if (coinScore == cursorLeft) {
                        setState((byte)15);
                        break;
                    }
                    if (coinScore == itemSixth) {
                        setState((byte)4);
                        break;
                    }
                    if (coinScore == itemFifth) {
                        setState((byte)2);
                        break;
                    }
                    if (coinScore == itemSeventh) {
                        confirmed = false;
                        setState((byte)6);
                        break;
                    }
                    break;
                }
                break;
            }
            case 17: {
                if ((keyMask & 0x404) != 0x0) {
                    lifeCount = coinScore;
                    if (--coinScore < cursorMin) {
                        coinScore = bestWave;
                    }
                    isTitleShown = true;
                    break;
                }
                if ((keyMask & 0x900) != 0x0) {
                    lifeCount = coinScore;
                    if (++coinScore > bestWave) {
                        coinScore = cursorMin;
                    }
                    isTitleShown = true;
                    break;
                }
                if ((keyMask & 0x14020) != 0x0) {
                    setSoundMode(coinScore);
                    player = null;
                    player = new Player(readText(0, 202), 0, false);
                    dirty = false;
                    hasPlayedSound = false;
                    player.stage = 0;
                    player.progress = 0;
                    player.newGame = true;
                    prepareNewGame();
                    if (currentPlayerId == cursorLeft2) {
                        // This entry needs enough points for the deal cost of the current stage;
                        // dealCosts is indexed by stage mod 5, so it repeats every 5 stages.
                        if (player.points < dealCosts[player.stage % 5]) {
                            setState((byte)14);
                        }
                        else if (player.stage >= 5) {
                            setState((byte)5);
                        }
                        else {
                            setScreen(12);
                            freeCaches();
                        }
                        // Screen 14 keeps the confirmed = true set by setState; any other outcome
                        // except screen 5 also ends with confirmed set.
                        if (gameMode2 != 5) {
                            confirmed = true;
                        }
                        break;
                    }
                    // The other entries need at least 500 points to start.
                    if (player.points < 500) {
                        setState((byte)13);
                        break;
                    }
                    bonusRound = (currentPlayerId == altMode);
                    setScreen(12);
                    freeCaches();
                    break;
                }
                else if ((keyMask & 0x8000) != 0x0) {
                    setState((byte)0);
                    break;
                }
                break;
            }
            case 1: {
                int n = 1;
                if (needsRefresh2) {
                    gameMode = 1;
                    // Probes both save slots by switching gameMode to each one in turn; gameMode
                    // is left at 0 afterwards.
                    hasSaveA = isFreshStart();
                    gameMode = 0;
                    hasSaveB = isFreshStart();
                    needsRefresh2 = false;
                }
                // When both slots are fresh, the cursor range shrinks to one entry and n = 0 turns
                // off up and down.
                if (hasSaveA && hasSaveB) {
                    bestWave = cursorMin;
                    n = 0;
                }
                else {
                    bestWave = ((gameState2 == 2) ? 1 : 0);
                    cursorMin = 0;
                }
                if ((keyMask & 0x8000) != 0x0) {
                    saveGame();
                    goBack();
                    break;
                }
                if ((keyMask & 0x404) != 0x0 && n != 0) {
                    lifeCount = coinScore;
                    if (--coinScore < cursorMin) {
                        coinScore = bestWave;
                    }
                    isTitleShown = true;
                    break;
                }
                if ((keyMask & 0x900) != 0x0 && n != 0) {
                    lifeCount = coinScore;
                    if (++coinScore > bestWave) {
                        coinScore = cursorMin;
                    }
                    isTitleShown = true;
                    break;
                }
                if (keyMask != 0x0) {
                    if (coinScore == 1) {
                        // Item 1 opens the erase confirmation, and only when at least one slot is
                        // not fresh.
                        if ((keyMask & 0x14020) != 0x0 && (!hasSaveA || !hasSaveB)) {
                            setState((byte)7);
                            break;
                        }
                        break;
                    }
                    // Entries whose cursorData2 row starts with -1 cannot be toggled; 1 - x flips
                    // the flag between 0 and 1.
                    if (cursorData2[coinScore][0] != -1 && (keyMask & 0x17070) != 0x0) {
                        bufferSizes[coinScore] = 1 - bufferSizes[coinScore];
                        isTitleShown = true;
                        // Item 0 also drives canSave and is written out at once: turning it off
                        // frees caches, turning it on starts stage 5.
                        if (coinScore == 0) {
                            canSave = !canSave;
                            saveSettings();
                            if (!canSave) {
                                freeCaches();
                            }
                            if (canSave) {
                                startStage(5);
                                break;
                            }
                        }
                    }
                }
                break;
            }
            case 2: {
                if ((keyMask & 0x8000) != 0x0) {
                    if (gameState2 == 2) {
                        goBack();
                        break;
                    }
                    if (gameState2 == 3) {
                        setState((byte)9);
                        break;
                    }
                    break;
                }
                else if ((keyMask & 0x404) != 0x0) {
                    lifeCount = coinScore;
                    if (--coinScore < cursorMin) {
                        coinScore = bestWave;
                    }
                    isTitleShown = true;
                    break;
                }
                else if ((keyMask & 0x900) != 0x0) {
                    lifeCount = coinScore;
                    if (++coinScore > bestWave) {
                        coinScore = cursorMin;
                    }
                    isTitleShown = true;
                    break;
                }
                else {
                    if ((keyMask & 0x14020) == 0x0) {
                        break;
                    }
                    // Each preset sets the range the slider may move in, as brightness..contrast.
                    // Item 2, for example, allows 6 to 12.
                    switch (coinScore) {
                        case 0: {
                            brightness = 0;
                            contrast = 24;
                            break;
                        }
                        case 1: {
                            brightness = 0;
                            contrast = 5;
                            break;
                        }
                        case 2: {
                            brightness = 6;
                            contrast = 12;
                            break;
                        }
                        case 3: {
                            brightness = 13;
                            contrast = 16;
                            break;
                        }
                        case 4: {
                            brightness = 17;
                            contrast = 18;
                            break;
                        }
                        case 5: {
                            brightness = 19;
                            contrast = 20;
                            break;
                        }
                        case 6: {
                            brightness = 21;
                            contrast = 22;
                            break;
                        }
                        case 7: {
                            brightness = 23;
                            contrast = 24;
                            break;
                        }
                    }
                    setState((byte)3);
                    break;
                }
            }
            case 3:
            case 4: {
                if ((keyMask & 0x2040) != 0x0) {
                    adjustSlider(true);
                    break;
                }
                if ((keyMask & 0x1010) != 0x0) {
                    adjustSlider(false);
                    break;
                }
                if ((keyMask & 0x8000) != 0x0) {
                    if (gameMode2 == 3) {
                        setState((byte)2);
                        break;
                    }
                    // While busy, back is ignored in state 4; the exit above is the only way out.
                    if (!busy) {
                        setState((byte)0);
                        break;
                    }
                    break;
                }
                else {
                    // In state 4, this key leaves only while busy, and it clears busy on the way
                    // out.
                    if ((keyMask & 0x10000) == 0x0 || gameMode2 != 4 || !busy) {
                        break;
                    }
                    setState((byte)0);
                    busy = false;
                    break;
                }
            }
            case 5: {
                if ((keyMask & 0x14020) != 0x0) {
                    if (confirmed) {
                        player.stage = 0;
                        player.newGame = true;
                        bonusRound = (coinScore == altMode);
                        setScreen(12);
                        saveGame();
                        saveProgress();
                        freeCaches();
                        break;
                    }
                    setState((byte)0);
                    break;
                }
                else if ((keyMask & 0x8000) != 0x0) {
                    setState((byte)0);
                    break;
                }
                else if ((keyMask & 0xD04) != 0x0) {
                    // Any of these direction keys flips the yes/no answer.
                    confirmed = !confirmed;
                    isTitleShown = true;
                    break;
                }
                break;
            }
            case 7: {
                if ((keyMask & 0x14020) != 0x0) {
                    if (confirmed) {
                        gameMode = 1;
                        // Resets both slots by pointing gameMode at each in turn; gameMode ends at
                        // 0.
                        startNewGame();
                        gameMode = 0;
                        startNewGame();
                        System.gc();
                        setState((byte)8);
                        break;
                    }
                    needsRefresh2 = true;
                    setState((byte)1);
                    break;
                }
                else if ((keyMask & 0x8000) != 0x0) {
                    needsRefresh2 = true;
                    setState((byte)1);
                    break;
                }
                else if ((keyMask & 0xD04) != 0x0) {
                    confirmed = !confirmed;
                    isTitleShown = true;
                    break;
                }
                break;
            }
            case 8: {
                if ((keyMask & 0x8000) != 0x0) {
                    needsRefresh2 = true;
                    setState((byte)1);
                    break;
                }
                break;
            }
            case 6: {
                if ((keyMask & 0x14020) != 0x0) {
                    if (confirmed) {
                        // Pending points are added before saving, so the saved game includes them.
                        if (currentPlayerId == actionA || currentPlayerId == actionC) {
                            player.points += player.pendingPoints();
                        }
                        dirty = true;
                        freeCaches();
                        saveGame();
                        setScreen(6);
                        break;
                    }
                    goBack();
                    break;
                }
                else if ((keyMask & 0x8000) != 0x0) {
                    goBack();
                    break;
                }
                else if ((keyMask & 0xD04) != 0x0) {
                    confirmed = !confirmed;
                    isTitleShown = true;
                    break;
                }
                break;
            }
            case 12: {
                if ((keyMask & 0x14020) != 0x0) {
                    if (confirmed) {
                        if (currentPlayerId == actionA || currentPlayerId == actionC) {
                            player.points += player.pendingPoints();
                        }
                        saveGame();
                        setScreen(11);
                        // Resets the last index so the next screen starts with nothing selected.
                        lastIndex = -1;
                        break;
                    }
                    setState((byte)9);
                    break;
                }
                else if ((keyMask & 0x8000) != 0x0) {
                    setState((byte)9);
                    break;
                }
                else if ((keyMask & 0xD04) != 0x0) {
                    confirmed = !confirmed;
                    isTitleShown = true;
                    break;
                }
                break;
            }
            case 13:
            case 14: {
                if ((keyMask & 0x14020) != 0x0) {
                    if (confirmed) {
                        // This entry falls back to itemFirst when the player confirms despite
                        // lacking points.
                        if (currentPlayerId == cursorLeft2) {
                            currentPlayerId = itemFirst;
                        }
                        bonusRound = (currentPlayerId == altMode);
                        setScreen(12);
                        freeCaches();
                        break;
                    }
                    setState((byte)0);
                    break;
                }
                else if ((keyMask & 0x8000) != 0x0) {
                    setState((byte)0);
                    break;
                }
                else if ((keyMask & 0xD04) != 0x0) {
                    confirmed = !confirmed;
                    isTitleShown = true;
                    break;
                }
                break;
            }
        }
    }

    /**
     * Moves levelIndex by one and keeps it within brightness..contrast; a step at either end is
     * ignored.
     */
    private static void adjustSlider(final boolean b) {
        needsFullRedraw = true;
        if ((levelIndex < contrast && b) || (levelIndex > brightness && !b)) {
            levelIndex = (b ? (levelIndex + 1) : (levelIndex - 1));
        }
    }

    /**
     * The parameter hides the field, so the field is written through the class name.
     */
    private static void setState(final byte gameMode2) {
        // Runs first so that cursorLeft, itemFourth and the other indices are up to date before
        // the cursor defaults below use them.
        loadResources();
        GameCanvas.gameMode2 = gameMode2;
        needsFullRedraw = true;
        // Clears the keys so the press that caused the change is not handled again by the new
        // screen.
        keyMask = 0;
        switch (gameMode2) {
            case 0: {
                coinScore = itemFirst;
                // The main menu cursor runs from itemFirst to menuItemLimit, which is the item
                // count.
                bestWave = menuItemLimit;
                cursorMin = itemFirst;
                setLabels(readText(0, 217), readText(0, 217));
                break;
            }
            case 2: {
                coinScore = 0;
                bestWave = 7;
                cursorMin = 0;
                setLabels(readText(0, 214), readText(0, 213));
                break;
            }
            case 1: {
                coinScore = 0;
                bestWave = ((gameState2 == 2) ? 1 : 0);
                cursorMin = 0;
                setLabels(readText(0, 214), readText(0, 213));
                break;
            }
            case 3: {
                levelIndex = brightness;
                setLabels(readText(0, 214), readText(0, 217));
                break;
            }
            case 10: {
                brightness = 0;
                levelIndex = 0;
                contrast = 2;
                setLabels(readText(0, 214), readText(0, 217));
                break;
            }
            case 4: {
                brightness = 0;
                levelIndex = 0;
                contrast = itemLast;
                if (busy) {
                    setLabels(readText(0, 217), readText(0, 213));
                    break;
                }
                setLabels(readText(0, 214), readText(0, 217));
                break;
            }
            case 12: {
                confirmed = false;
                setLabels(readText(0, 214), readText(0, 213));
                break;
            }
            case 6: {
                confirmed = false;
                setLabels(readText(0, 214), readText(0, 213));
                break;
            }
            case 5: {
                confirmed = false;
                setLabels(readText(0, 214), readText(0, 213));
                break;
            }
            case 17: {
                coinScore = 0;
                bestWave = 1;
                cursorMin = 0;
                setLabels(readText(0, 214), readText(0, 213));
                break;
            }
            case 15: {
                coinScore = cursorLeft;
                break;
            }
            case 11:
            case 8: {
                setLabels(readText(0, 214), readText(0, 217));
                break;
            }
            case 9: {
                setLabels(readText(0, 217), readText(0, 217));
                bestWave = 4;
                cursorMin = 0;
                coinScore = 0;
                break;
            }
            case 7: {
                confirmed = false;
                setLabels(readText(0, 214), readText(0, 213));
                break;
            }
            case 14:
            case 13: {
                // Unlike the other confirmations, screens 13 and 14 start with the answer set to
                // yes.
                confirmed = true;
                setLabels(readText(0, 214), readText(0, 213));
                break;
            }
        }
    }

    /**
     * Only gameState2 values 2 and 3 have somewhere to go back to; any other value leaves the
     * screen as it is.
     */
    private static void goBack() {
        if (gameState2 == 2) {
            setState((byte)0);
        }
        else if (gameState2 == 3) {
            setState((byte)9);
        }
    }

    private static void drawMessage(final String s) {
        // The banner is drawn for 15 calls only, until tickCount is reset.
        if (tickCount >= 15) {
            return;
        }
        int n = 0;
        // In the bonus round the banner sits 35 pixels lower.
        if (bonusRound) {
            n = 35;
        }
        ++tickCount;
        final int n2 = 0 + n;
        pushClip();
        // On the last two ticks outside the bonus round, the background and slot icons are redrawn
        // under the strip first.
        if (tickCount >= 13 && !bonusRound) {
            setClipArea(0, n, 128, 17);
            drawBackground(0);
            drawSlotIcons();
        }
        setClipArea(0, n2, 128, 17);
        graphics.setColor(7405895);
        graphics.fillRect(0, n, 128, 16);
        // The icon comes from distance in the bonus round and from bonusFlag otherwise.
        bullets[bonusRound ? distance : bonusFlag].draw(graphics, 0, 106, n + 1, 0, 0, 0);
        smallFont.setAnchor(0);
        smallFont.drawText(graphics, s, 3, n + 5, 4);
        // 16777215 is white; it is used for the border lines.
        graphics.setColor(16777215);
        if (bonusRound) {
            drawLine(0, n2, 128, n2);
        }
        drawLine(0, n2 + 16, 128, n2 + 16);
        popClip();
    }

    // Breaks the text into lines of about n characters at spaces; '_' turns into a space.
    private static String wrapText(final String s, final int n) {
        final int length = s.length();
        int n2 = 0;
        int n3 = 0;
        String string = "";
        // At most 99 lines are produced; extra text is dropped.
        for (int n4 = 0; n4 < 99 && n2 < length; n2 = n3) {
            if ((n3 += n) < length) {
                final int n5 = n3;
                // Backs up from the limit to the nearest space so a word is not cut.
                for (n3 = n3; n3 > n2 && s.charAt(n3) != ' '; --n3) {}
                // No space in this line: runs forward to the next space instead, so one long word
                // gives a line longer than n.
                if (n3 == n2) {
                    n3 = n5;
                    while (n3 < length && s.charAt(n3) != ' ') {
                        ++n3;
                    }
                }
            }
            else {
                n3 = length;
            }
            string += s.substring(n2, n3);
            if (n3 < length) {
                string += "\n";
            }
            // Skips the space the line was broken on, so the next line does not start with it.
            if (n3 > n2) {
                ++n3;
            }
            ++n4;
        }
        // Underscores are turned into spaces only after wrapping, so "a_b" is never split between
        // lines. Example: "ab cd ef" with n = 4 gives "ab\ncd\nef".
        return string.replace('_', ' ');
    }

    private static void startLevel() {
        final Player player = players[activeSeat];
        player.bonus = 0;
        actionResult = 1;
        needsFullRedraw = true;
        cleared = true;
        attack = 0;
        actionResult = 1;
        stepCount = 0;
        setLabels(readText(0, 217), readText(0, 215));
    }

    private static void drawHeader() {
        setClipArea(0, 0, 128, 160);
        // Nothing is drawn until the font is loaded.
        if (smallFont == null) {
            return;
        }
        smallFont.setAnchor(0);
        // Labels that match one of the known soft-key strings are drawn as frame icons 0 to 4; any
        // other text is drawn as text. messageText goes at the left, statusText at the right.
        if (messageText != null) {
            if (messageText.equals(readText(0, 213))) {
                frameSprite.draw(graphics, 0, 1, 152, 0, 0, 0);
            }
            else if (messageText.equals(readText(0, 214))) {
                frameSprite.draw(graphics, 1, 1, 152, 0, 0, 0);
            }
            else if (messageText.equals(readText(0, 215))) {
                frameSprite.draw(graphics, 2, 1, 152, 0, 0, 0);
            }
            else if (messageText.equals(readText(0, 216))) {
                frameSprite.draw(graphics, 3, 1, 152, 0, 0, 0);
            }
            else if (messageText.equals(readText(0, 139))) {
                frameSprite.draw(graphics, 4, 1, 152, 0, 0, 0);
            }
            else {
                smallFont.drawText(graphics, messageText, 1, 152, 0);
            }
        }
        if (statusText != null) {
            if (statusText.equals(readText(0, 213))) {
                frameSprite.draw(graphics, 0, 118, 152, 0, 0, 0);
            }
            else if (statusText.equals(readText(0, 214))) {
                frameSprite.draw(graphics, 1, 118, 152, 0, 0, 0);
            }
            else if (statusText.equals(readText(0, 215))) {
                frameSprite.draw(graphics, 2, 118, 152, 0, 0, 0);
            }
            else if (statusText.equals(readText(0, 216))) {
                frameSprite.draw(graphics, 3, 118, 152, 0, 0, 0);
            }
            else if (statusText.equals(readText(0, 139))) {
                frameSprite.draw(graphics, 4, 118, 152, 0, 0, 0);
            }
            else {
                smallFont.drawText(graphics, statusText, 128, 152, 8);
            }
        }
    }

    private static void checkUnlock() {
        // Does nothing until frameStep passes 5.
        if (frameStep <= 5) {
            return;
        }
        if (resultMode == 2) {
            changeMode(2);
        }
        if (resultMode == 2 && menuState != 5) {
            if (resultMode == 2) {
                changeMode(2);
            }
        }
        else if (resultMode == 2 && menuState == 5) {
            cursor2 = 2;
            keyMask = 0;
            needsFullRedraw = true;
            endSequence = true;
            firstRun = false;
            setLabels(readText(0, 217), readText(0, 217));
        }
        if (promptVisible) {
            isTitleShown = true;
        }
    }

    private static void exitGame() {
        // A failure while freeing caches is ignored so that the exit still goes ahead.
        try {
            freeCaches();
        }
        catch (Exception ex) {}
        // The cursorRight entry exists only when exitPending is set.
        if (coinScore == cursorRight && exitPending) {
            Platform.releaseAll();
            Platform.setMode(0);
            Platform.draw(graphics);
        }
        else {
            Platform.showMessage(readText(0, 197), 0);
        }
    }

    private static void drawBar(final int n, final int n2) {
        // If the bar image cannot be drawn, a filled 30x7 box is drawn instead; that path leaves
        // the clip set to the box.
        if (!Platform.drawImage(graphics, barImage, n, n2 + 3, 6)) {
            graphics.setColor(1513268);
            graphics.setClip(n, n2, 30, 7);
            graphics.fillRect(n, n2, 30, 7);
        }
    }

    private static void loadResources() {
        musicOn = Platform.isSoundOn();
        if (musicOn) {
            // The menu indices follow on from altMode, and cursorRight exists only when
            // exitPending is set. For example, altMode 3 gives cursorLeft 4, cursorRight 5, then
            // itemFourth to itemSeventh 6 to 9.
            exitPending = Platform.isCompact();
            cursorLeft = altMode + 1;
            if (exitPending) {
                cursorRight = cursorLeft + 1;
                itemFourth = cursorRight + 1;
            }
            else {
                itemFourth = cursorLeft + 1;
            }
            itemFifth = itemFourth + 1;
            itemSixth = itemFifth + 1;
            itemSeventh = itemSixth + 1;
            if (exitPending) {
                // fontHeight2 is the menu item count, and itemIds must have the same length: 9
                // with the extra entry, 8 without it.
                fontHeight2 = 9;
                itemIds = new int[] { 164, 166, 165, 295, 349, 167, 168, 169, 170 };
            }
            else {
                fontHeight2 = 8;
                itemIds = new int[] { 164, 166, 165, 295, 167, 168, 169, 170 };
            }
            final int layout = Platform.getLayout();
            // Entry 3 is replaced to suit the platform layout, and its text width is measured into
            // itemScores.
            if (layout == 1) {
                GameCanvas.itemIds[3] = 296;
            }
            else if (layout == 2) {
                GameCanvas.itemIds[3] = 297;
            }
            itemScores = smallFont.measure(readText(0, GameCanvas.itemIds[3]));
        }
        // Also runs when sound is off; in that case it keeps the last fontHeight2 and the indices
        // are not recomputed.
        menuItemLimit = fontHeight2;
    }

    private static void setSoundMode(final int n) {
        // Item 1 selects gameMode 1 with fontIndex2 4; any other value selects gameMode 0 with
        // fontIndex2 2.
        if (n == 1) {
            gameMode = 1;
            fontIndex2 = 4;
        }
        else {
            gameMode = 0;
            fontIndex2 = 2;
        }
    }
}
