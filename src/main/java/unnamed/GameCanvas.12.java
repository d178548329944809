/*
 * Drives the menu screens of a card game: updateMenu reads the pressed-key bitmask in keyState
 * and, depending on the screen id in fadeMode, moves a selection index or switches screens.
 * fadeMode is written only by setState, which also clears keyState, sets the selection bounds
 * bonusIndex..bonusStage for list screens and passes two text entries to setLabels. All state
 * lives in static fields shared by every method, so each screen's key handler depends on the
 * bounds and flags that its setState case prepared. drawTitleBar, drawMessage, wrapText,
 * scrollLevel and the small helpers support those screens by drawing into a 128-pixel-wide area
 * and stepping page indexes.
 */
package unnamed;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Nearly every field is static, so every method reads and writes the same shared menu and game
 * state no matter which instance it runs on.
 */
public final class GameCanvas extends Canvas implements GameListener, Runnable {
    static long startTime = 0L;
    boolean running;
    static boolean initialized = false;
    /**
     * Selects the slot that checkSlot and clearSlotData act on; callers set it to 1 or 0 just
     * before each call, and setDifficulty also sets it.
     */
    public static int activeSlot = 1;
    /**
     * Right-hand bottom label; drawMessage draws a button sprite frame instead of the text when it
     * equals one of five text entries.
     */
    static String statusText = "";
    /**
     * Left-hand bottom label, matched against the same five text entries as statusText.
     */
    static String bottomLabel = "";
    /**
     * Counts drawTitleBar calls; drawing stops once it reaches 15.
     */
    static int blinkTimer = 0;
    static boolean menuShown = false;
    /**
     * In page screen 4 this decides which labels are set and which key leaves the screen; it is
     * cleared when that screen is left with the 0x10000 key.
     */
    static boolean busy = false;
    public static boolean gameOver;
    static boolean continuing = false;
    static boolean paused;
    static boolean resumed;
    public static Sprite font;
    public static Sprite buttonSprite;
    static int gameMode;
    public static Random random = new Random();
    public static Graphics graphics;
    public boolean repaintPending = false;
    /**
     * Bitmask of pressed keys tested with masks in updateMenu; setState zeroes it.
     */
    static int keyState = 0;
    static int tickCount = 0;
    public static boolean needsRedraw;
    public static boolean dirty;
    public static CardPlayer player;
    public static boolean bonusRound;
    public static int selectedMode;
    public static int currentScreen;
    public static int subScreen;
    public static int menuState2;
    static int bidMode;
    static int bonusTime;
    static boolean actionActive;
    static boolean resultPending;
    static int resultAction;
    static int activeIndex;
    static int levelSelects;
    static int bidLevel;
    static int coins;
    /**
     * Four icons, indexed by bonusTime or levelSelects in drawTitleBar, so both must stay within
     * 0..3.
     */
    static Sprite[] iconSprites = new Sprite[4];
    static int endState;
    static int powerState = -1;
    static int stateTimer;
    static boolean newGame = true;
    static CardPlayer[] players;
    static int activeSeatCount;
    /**
     * Indexed by round % 5 in screen 17, so it needs at least five entries.
     */
    static final int[] levelThresholds;
    /**
     * Index of the first visible main-menu row; kept between 0 and itemCount - 4.
     */
    static int scrollTop;
    /**
     * Always set to twice scrollTop after each scroll step.
     */
    static int scrollOffset;
    static int itemCount;
    static int SPEED_MAX;
    /**
     * Vertical offset of the main-menu list: 79 when scrollTop is 0, and 12 less for each row
     * scrolled.
     */
    static int scrollY;
    static final int LAYOUT_TOP;
    static final int LAYOUT_LEFT;
    static final int LAYOUT_ROW_HEIGHT;
    static final int LAYOUT_WIDTH;
    static final int LAYOUT_BOTTOM;
    static final int helpPageCount;
    /**
     * Main-menu row indexes compared against selectedIndex; ITEM_FIRST, ITEM_CONTINUE and
     * ITEM_BONUS all start a game, the others open sub-screens.
     */
    static int ITEM_FIRST;
    static int ITEM_CONTINUE;
    static int ITEM_BONUS;
    static int ITEM_OPTIONS;
    static int ITEM_HELP;
    static int ITEM_ABOUT;
    static int ITEM_QUIT;
    /**
     * selectedMode values for which the round's winnings are added to the player's money on the
     * quit and screen-12 confirmations.
     */
    static final int MODE_REWARD;
    static final int MODE_REWARD_ALT;
    /**
     * One row per options entry; a first column of -1 marks an entry that a key press does not
     * toggle.
     */
    static final int[][] optionTable;
    /**
     * Current menu screen id, the value updateMenu switches on.
     */
    static byte fadeMode;
    public static int selectedIndex;
    public static int previousIndex;
    /**
     * Upper bound of selectedIndex on the current list screen; moving past it wraps to bonusIndex.
     */
    static int bonusStage;
    /**
     * Lower bound of selectedIndex; moving below it wraps to bonusStage, except on the main menu
     * where it clamps.
     */
    static int bonusIndex;
    /**
     * Yes/no choice on the confirmation screens, toggled by the 0xd04 mask; true means the confirm
     * key carries out the action.
     */
    static boolean isPausedByUser;
    /**
     * 0/1 flags flipped with 1 - value; entry 0 is kept in step with musicLabel.
     */
    public static int[] optionsMadeFalse;
    /**
     * Current page, kept by scrollLevel within the inclusive range levelFloor..levelCeil.
     */
    static int levelIndex;
    static int levelFloor;
    static int levelCeil;
    /**
     * Flipped together with optionsMadeFalse[0]; turning it off calls flushCache and turning it on
     * calls loadStage(6).
     */
    static boolean musicLabel;
    static int lastMenuIndex;
    /**
     * When set, the options screen calls checkSlot again for both slots before using the cached
     * results below.
     */
    static boolean recheckSlots;
    static boolean slotOneState;
    static boolean slotZeroState;

    // Handles the pressed keys for the menu screen that is currently shown.
    private static void updateMenu() {
        // Each case handles one screen; in most paths the method returns as soon as one key has
        // been acted on, so one call performs at most one action.
        switch( fadeMode ) {
            case 0:
                // Moving up also scrolls the list when the selection would leave fewer than one
                // row above it; for example scrollTop 2 and selection 3→2 gives 2 - 1 < 2, so
                // scrollTop becomes 1 and scrollY grows by one 12-pixel row.
                if( (keyState & 0x404) != 0 ) {
                    previousIndex = selectedIndex;
                    selectedIndex--;
                    if( selectedIndex - 1 < scrollTop ) {
                        scrollTop--;
                        scrollY += 12;
                        needsRedraw = true;
                    }
                    // Unlike the other list screens, the main menu clamps at its lower bound
                    // instead of wrapping.
                    if( selectedIndex <= bonusIndex ) {
                        selectedIndex = bonusIndex;
                        needsRedraw = true;
                    }
                    if( scrollTop < 0 ) {
                        scrollTop = 0;
                    }
                    // 79 is the offset for scrollTop 0, so scrollY cannot move past the top of the
                    // list.
                    if( scrollY > 79 ) {
                        scrollY = 79;
                    }
                    scrollOffset = scrollTop + scrollTop;
                    dirty = true;
                    return;
                }
                if( (keyState & 0x900) != 0 ) {
                    previousIndex = selectedIndex;
                    selectedIndex++;
                    // The list scrolls once the selection goes past the fifth visible row
                    // (scrollTop + 4).
                    if( selectedIndex > scrollTop + 4 ) {
                        scrollTop++;
                        scrollY -= 12;
                        needsRedraw = true;
                    }
                    if( selectedIndex >= bonusStage ) {
                        selectedIndex = bonusStage;
                        needsRedraw = true;
                    }
                    // Keeps the last page full: with itemCount 7, scrollTop stops at 3.
                    if( scrollTop > itemCount - 4 ) {
                        scrollTop = itemCount - 4;
                    }
                    // Recomputes scrollY from scrollTop so the two stay consistent; for scrollTop
                    // 3 this gives 79 - 36 = 43.
                    if( scrollY < 79 ) {
                        scrollY = 79 - scrollTop * 12;
                    }
                    scrollOffset = scrollTop + scrollTop;
                    dirty = true;
                    return;
                }
                // The three game-start rows share one path through difficulty screen 17; every
                // other row opens its own screen, and a row matching none of them does nothing.
                if( (keyState & 0x14020) != 0 ) {
                    lastMenuIndex = selectedIndex;
                    if( selectedIndex != ITEM_FIRST && selectedIndex != ITEM_CONTINUE && selectedIndex != ITEM_BONUS ) {
                        if( selectedIndex == ITEM_OPTIONS ) {
                            recheckSlots = true;
                            setState( (byte) 1 );
                            return;
                        }
                        if( selectedIndex == ITEM_ABOUT ) {
                            setState( (byte) 4 );
                            return;
                        }
                        if( selectedIndex == ITEM_HELP ) {
                            setState( (byte) 2 );
                            return;
                        }
                        if( selectedIndex == ITEM_QUIT ) {
                            isPausedByUser = false;
                            setState( (byte) 6 );
                            return;
                        }
                        break;
                    }
                    // selectedMode remembers which start row was chosen, and screen 17 and later
                    // checks read it.
                    newGame = true;
                    selectedMode = selectedIndex;
                    setState( (byte) 17 );
                    return;
                }
                break;
            case 1:
                {
                    // Set to 0 when both slots report true, which blocks moving the selection.
                    int navigable = 1;
                    // checkSlot is called only when recheckSlots is set, with activeSlot switched
                    // to each slot in turn; activeSlot is left at 0 afterwards.
                    if( recheckSlots ) {
                        activeSlot = 1;
                        slotOneState = checkSlot();
                        activeSlot = 0;
                        slotZeroState = checkSlot();
                        recheckSlots = false;
                    }
                    // With both slots true the bounds collapse to one entry; otherwise the upper
                    // bound is 1 in gameMode 2 and 0 otherwise.
                    if( slotOneState && slotZeroState ) {
                        bonusStage = bonusIndex;
                        navigable = 0;
                    } else {
                        bonusStage = gameMode == 2 ? 1 : 0;
                        bonusIndex = 0;
                    }
                    // Settings are stored before leaving; goBack returns to screen 0 or 9
                    // depending on gameMode.
                    if( (keyState & 0x8000) != 0 ) {
                        storeSettings();
                        goBack();
                        return;
                    }
                    // Wraps around: with bounds 0..1, moving up from 0 gives -1, which becomes 1.
                    if( (keyState & 0x404) != 0 && navigable != 0 ) {
                        previousIndex = selectedIndex;
                        if( --selectedIndex < bonusIndex ) {
                            selectedIndex = bonusStage;
                        }
                        dirty = true;
                        return;
                    }
                    if( (keyState & 0x900) != 0 && navigable != 0 ) {
                        previousIndex = selectedIndex;
                        if( ++selectedIndex > bonusStage ) {
                            selectedIndex = bonusIndex;
                        }
                        dirty = true;
                        return;
                    }
                    if( keyState != 0 ) {
                        // Row 1 opens the screen-7 confirmation only while at least one slot
                        // reports false.
                        if( selectedIndex == 1 ) {
                            if( (keyState & 0x14020) != 0 && (!slotOneState || !slotZeroState) ) {
                                setState( (byte) 7 );
                                return;
                            }
                            break;
                        }
                        // Toggle rows flip their flag on any key in 0x17070; row 0 also switches
                        // musicLabel and calls flushCache or loadStage(6) to match.
                        if( optionTable[selectedIndex][0] != -1 && (keyState & 0x17070) != 0 ) {
                            optionsMadeFalse[selectedIndex] = 1 - optionsMadeFalse[selectedIndex];
                            if( selectedIndex == 0 ) {
                                musicLabel = !musicLabel;
                                if( !musicLabel ) {
                                    flushCache();
                                }
                                if( musicLabel ) {
                                    loadStage( 6 );
                                    return;
                                }
                            }
                        }
                    }
                    break;
                }
            // Topic list with bounds 0..7 set by setState(2); the back key returns to the main
            // menu or the in-game menu, according to gameMode.
            case 2:
                if( (keyState & 0x8000) != 0 ) {
                    if( gameMode == 2 ) {
                        goBack();
                        return;
                    }
                    if( gameMode == 3 ) {
                        setState( (byte) 9 );
                        return;
                    }
                    break;
                }
                if( (keyState & 0x404) != 0 ) {
                    previousIndex = selectedIndex;
                    if( --selectedIndex < bonusIndex ) {
                        selectedIndex = bonusStage;
                    }
                    dirty = true;
                    return;
                }
                if( (keyState & 0x900) != 0 ) {
                    previousIndex = selectedIndex;
                    if( ++selectedIndex > bonusStage ) {
                        selectedIndex = bonusIndex;
                    }
                    dirty = true;
                    return;
                }
                if( (keyState & 0x14020) != 0 ) {
                    // Page range of the chosen help topic
                    switch( selectedIndex ) {
                        // Topic 0 covers every page (0..24); the others cover consecutive
                        // subranges of it, and an index outside 0..7 keeps the previous range.
                        case 0:
                            levelFloor = 0;
                            levelCeil = 24;
                            break;
                        case 1:
                            levelFloor = 0;
                            levelCeil = 5;
                            break;
                        case 2:
                            levelFloor = 6;
                            levelCeil = 12;
                            break;
                        case 3:
                            levelFloor = 13;
                            levelCeil = 16;
                            break;
                        case 4:
                            levelFloor = 17;
                            levelCeil = 18;
                            break;
                        case 5:
                            levelFloor = 19;
                            levelCeil = 20;
                            break;
                        case 6:
                            levelFloor = 21;
                            levelCeil = 22;
                            break;
                        case 7:
                            levelFloor = 23;
                            levelCeil = 24;
                            break;
                        default:
                            break;
                    }
                    // setState(3) starts at levelFloor, so the range must be set before this call.
                    setState( (byte) 3 );
                    return;
                }
                break;
            // Page screens: 0x2040 steps forward and 0x1010 back; scrollLevel keeps the page
            // inside levelFloor..levelCeil.
            case 3:
            case 4:
                if( (keyState & 0x2040) != 0 ) {
                    scrollLevel( true );
                    return;
                }
                if( (keyState & 0x1010) != 0 ) {
                    scrollLevel( false );
                    return;
                }
                // From screen 3 the back key returns to the topic list; from screen 4 it leaves
                // only when busy is false.
                if( (keyState & 0x8000) != 0 ) {
                    if( fadeMode == 3 ) {
                        setState( (byte) 2 );
                        return;
                    }
                    if( !busy ) {
                        setState( (byte) 0 );
                        return;
                    }
                    break;
                }
                // While busy, screen 4 is left only with this key, which also clears busy.
                if( (keyState & 0x10000) != 0 && fadeMode == 4 && busy ) {
                    setState( (byte) 0 );
                    busy = false;
                    return;
                }
                break;
            // Confirmation reached from screen 17 when round is 5 or more; choosing yes resets the
            // round to 0 and starts play through enterScreen(12).
            case 5:
                if( (keyState & 0x14020) != 0 ) {
                    if( isPausedByUser ) {
                        player.round = 0;
                        player.fresh = true;
                        bonusRound = selectedMode == ITEM_BONUS;
                        enterScreen( 12 );
                        storeSettings();
                        prepareGame();
                        flushCache();
                        return;
                    }
                    setState( (byte) 0 );
                    return;
                }
                if( (keyState & 0x8000) != 0 ) {
                    setState( (byte) 0 );
                    return;
                }
                if( (keyState & 0xd04) != 0 ) {
                    isPausedByUser = !isPausedByUser;
                    dirty = true;
                    return;
                }
                break;
            // Quit confirmation; in the reward modes the round's winnings are added to money
            // before the settings are stored and continuing is set.
            case 6:
                if( (keyState & 0x14020) != 0 ) {
                    if( isPausedByUser ) {
                        if( selectedMode == MODE_REWARD || selectedMode == MODE_REWARD_ALT ) {
                            player.money += player.roundWinnings();
                        }
                        continuing = true;
                        flushCache();
                        storeSettings();
                        enterScreen( 6 );
                        return;
                    }
                    goBack();
                    return;
                }
                if( (keyState & 0x8000) != 0 ) {
                    goBack();
                    return;
                }
                if( (keyState & 0xd04) != 0 ) {
                    isPausedByUser = !isPausedByUser;
                    dirty = true;
                    return;
                }
                break;
            // Choosing yes calls clearSlotData for slot 1 and then slot 0, requests garbage
            // collection and shows screen 8; choosing no or going back returns to options and
            // forces the slot checks to run again.
            case 7:
                if( (keyState & 0x14020) != 0 ) {
                    if( isPausedByUser ) {
                        activeSlot = 1;
                        clearSlotData();
                        activeSlot = 0;
                        clearSlotData();
                        System.gc();
                        setState( (byte) 8 );
                        return;
                    }
                    recheckSlots = true;
                    setState( (byte) 1 );
                    return;
                }
                if( (keyState & 0x8000) != 0 ) {
                    recheckSlots = true;
                    setState( (byte) 1 );
                    return;
                }
                if( (keyState & 0xd04) != 0 ) {
                    isPausedByUser = !isPausedByUser;
                    dirty = true;
                    return;
                }
                break;
            // Only the back key acts here, and it returns to options with a fresh slot check.
            case 8:
                if( (keyState & 0x8000) != 0 ) {
                    recheckSlots = true;
                    setState( (byte) 1 );
                    return;
                }
                break;
            // In-game menu with bounds 0..4: row 0 and the back key call handleLevelEnd, row 1
            // toggles the musicLabel setting, row 2 opens help, row 3 opens screen 12 and row 4
            // opens the quit confirmation.
            case 9:
                if( (keyState & 0x404) != 0 ) {
                    previousIndex = selectedIndex;
                    if( --selectedIndex < bonusIndex ) {
                        selectedIndex = bonusStage;
                    }
                    dirty = true;
                    return;
                }
                if( (keyState & 0x900) != 0 ) {
                    previousIndex = selectedIndex;
                    if( ++selectedIndex > bonusStage ) {
                        selectedIndex = bonusIndex;
                    }
                    dirty = true;
                    return;
                }
                // Any key in 0x3050 toggles the setting only on row 1; on other rows it ends
                // handling, so the confirm test below is skipped for that call.
                if( (keyState & 0x3050) != 0 ) {
                    if( selectedIndex == 1 ) {
                        needsRedraw = true;
                        dirty = true;
                        musicLabel = !musicLabel;
                        optionsMadeFalse[0] = 1 - optionsMadeFalse[0];
                        if( !musicLabel ) {
                            flushCache();
                            return;
                        }
                        if( musicLabel ) {
                            loadStage( 6 );
                            return;
                        }
                    }
                    break;
                }
                if( (keyState & 0x14020) != 0 ) {
                    if( selectedIndex == 0 ) {
                        handleLevelEnd();
                        return;
                    }
                    if( selectedIndex == 3 ) {
                        setState( (byte) 12 );
                        return;
                    }
                    if( selectedIndex == 1 ) {
                        needsRedraw = true;
                        musicLabel = !musicLabel;
                        optionsMadeFalse[0] = 1 - optionsMadeFalse[0];
                        if( !musicLabel ) {
                            flushCache();
                            return;
                        }
                        if( musicLabel ) {
                            loadStage( 6 );
                            return;
                        }
                        break;
                    }
                    if( selectedIndex == 4 ) {
                        setState( (byte) 6 );
                        return;
                    }
                    if( selectedIndex == 2 ) {
                        setState( (byte) 2 );
                        return;
                    }
                    break;
                }
                if( (keyState & 0x8000) != 0 ) {
                    handleLevelEnd();
                }
                break;
            // Choosing yes adds reward-mode winnings, stores settings, enters screen 11 and resets
            // powerState to -1; choosing no or going back returns to the in-game menu.
            case 12:
                if( (keyState & 0x14020) != 0 ) {
                    if( isPausedByUser ) {
                        if( selectedMode == MODE_REWARD || selectedMode == MODE_REWARD_ALT ) {
                            player.money += player.roundWinnings();
                        }
                        storeSettings();
                        enterScreen( 11 );
                        powerState = -1;
                        return;
                    }
                    setState( (byte) 9 );
                    return;
                }
                if( (keyState & 0x8000) != 0 ) {
                    setState( (byte) 9 );
                    return;
                }
                if( (keyState & 0xd04) != 0 ) {
                    isPausedByUser = !isPausedByUser;
                    dirty = true;
                    return;
                }
                break;
            // Shown when money is below the required amount; setState starts these screens with
            // yes selected.
            case 13:
            case 14:
                if( (keyState & 0x14020) != 0 ) {
                    if( isPausedByUser ) {
                        // A continue request is turned into a first-row start here, so the game
                        // that follows begins as a new one.
                        if( selectedMode == ITEM_CONTINUE ) {
                            selectedMode = ITEM_FIRST;
                        }
                        bonusRound = selectedMode == ITEM_BONUS;
                        enterScreen( 12 );
                        flushCache();
                        return;
                    }
                    setState( (byte) 0 );
                    return;
                }
                if( (keyState & 0x8000) != 0 ) {
                    setState( (byte) 0 );
                    return;
                }
                if( (keyState & 0xd04) != 0 ) {
                    isPausedByUser = !isPausedByUser;
                    dirty = true;
                    return;
                }
                break;
            // Difficulty choice with bounds 0..1 set by setState(17).
            case 17:
                if( (keyState & 0x404) != 0 ) {
                    previousIndex = selectedIndex;
                    if( --selectedIndex < bonusIndex ) {
                        selectedIndex = bonusStage;
                    }
                    dirty = true;
                    return;
                }
                if( (keyState & 0x900) != 0 ) {
                    previousIndex = selectedIndex;
                    if( ++selectedIndex > bonusStage ) {
                        selectedIndex = bonusIndex;
                    }
                    dirty = true;
                    return;
                }
                if( (keyState & 0x14020) != 0 ) {
                    // The fields are reset before loadPlayerData, so the checks below see whatever
                    // it leaves in round and money.
                    setDifficulty( selectedIndex );
                    player = null;
                    player = new CardPlayer( readText( 0, 202 ), 0, false );
                    continuing = false;
                    gameOver = false;
                    player.round = 0;
                    player.streak = 0;
                    player.fresh = true;
                    loadPlayerData();
                    if( selectedMode == ITEM_CONTINUE ) {
                        // For a continue, the threshold comes from round % 5; round 7, for
                        // example, reads levelThresholds[2]. Too little money opens screen 14,
                        // round 5 or more opens screen 5, and otherwise play starts at once.
                        if( player.money < levelThresholds[player.round % 5] ) {
                            setState( (byte) 14 );
                        } else if( player.round >= 5 ) {
                            setState( (byte) 5 );
                        } else {
                            enterScreen( 12 );
                            flushCache();
                        }
                        // Screen 5 keeps the "no" default that setState gave it; in the other two
                        // cases yes is preselected.
                        if( fadeMode != 5 ) {
                            isPausedByUser = true;
                        }
                        return;
                    }
                    // A new game needs at least 500 money; below that the screen-13 confirmation
                    // is shown instead.
                    if( player.money < 500 ) {
                        setState( (byte) 13 );
                        break;
                    }
                    bonusRound = selectedMode == ITEM_BONUS;
                    enterScreen( 12 );
                    flushCache();
                    return;
                }
                if( (keyState & 0x8000) != 0 ) {
                    setState( (byte) 0 );
                    return;
                }
                break;
            default:
                break;
        }
    }

    // Moves the shown page one step within levelFloor..levelCeil.
    private static void scrollLevel( boolean forward ) {
        // The redraw is requested even when the page cannot move; the bounds are inclusive, so
        // with range 6..12, stepping forward from 12 stays at 12.
        needsRedraw = true;
        if( levelIndex < levelCeil && forward || levelIndex > levelFloor && !forward ) {
            levelIndex = forward ? levelIndex + 1 : levelIndex - 1;
        }
    }

    // Switches to the given menu screen and sets its soft-key labels.
    private static void setState( byte newMode ) {
        // Clearing keyState here means the key that caused the switch is not handled again by the
        // new screen.
        fadeMode = newMode;
        needsRedraw = true;
        keyState = 0;
        switch( newMode ) {
            // Main menu bounds run from ITEM_FIRST to SPEED_MAX, and the selection restarts at the
            // first row.
            case 0:
                selectedIndex = ITEM_FIRST;
                bonusStage = SPEED_MAX;
                bonusIndex = ITEM_FIRST;
                setLabels( readText( 0, 217 ), readText( 0, 213 ) );
                return;
            case 1:
                selectedIndex = 0;
                // The options bound matches the one updateMenu recomputes when the slots do not
                // both report true.
                bonusStage = gameMode == 2 ? 1 : 0;
                bonusIndex = 0;
                setLabels( readText( 0, 214 ), readText( 0, 213 ) );
                return;
            case 2:
                selectedIndex = 0;
                bonusStage = 7;
                bonusIndex = 0;
                setLabels( readText( 0, 214 ), readText( 0, 213 ) );
                return;
            case 3:
                // Starts the page at the floor of the topic range chosen in screen 2.
                levelIndex = levelFloor;
                setLabels( readText( 0, 214 ), readText( 0, 217 ) );
                return;
            // Screen 4 shows pages 0..helpPageCount, and its labels depend on busy.
            case 4:
                levelFloor = 0;
                levelIndex = 0;
                levelCeil = helpPageCount;
                if( busy ) {
                    setLabels( readText( 0, 217 ), readText( 0, 213 ) );
                    return;
                }
                setLabels( readText( 0, 214 ), readText( 0, 217 ) );
                return;
            case 5:
            // Confirmation screens open with "no" selected.
            case 6:
            case 7:
            case 12:
                isPausedByUser = false;
                setLabels( readText( 0, 214 ), readText( 0, 213 ) );
                return;
            case 8:
            case 11:
                setLabels( readText( 0, 214 ), readText( 0, 217 ) );
                return;
            // Same effect as the other cases: bounds 0..4 with the selection on row 0.
            case 9:
                setLabels( readText( 0, 214 ), readText( 0, 213 ) );
                bonusStage = 4;
                bonusIndex = 0;
                selectedIndex = 0;
                break;
            // Screen 10 is a three-page view (pages 0..2).
            case 10:
                levelFloor = 0;
                levelIndex = 0;
                levelCeil = 2;
                setLabels( readText( 0, 214 ), readText( 0, 217 ) );
                return;
            // These two confirmations open with "yes" selected.
            case 13:
            case 14:
                isPausedByUser = true;
                setLabels( readText( 0, 214 ), readText( 0, 213 ) );
                return;
            case 17:
                selectedIndex = 0;
                bonusStage = 1;
                bonusIndex = 0;
                setLabels( readText( 0, 214 ), readText( 0, 213 ) );
                return;
            // Any other id still changes fadeMode, requests a redraw and clears keys, but leaves
            // the bounds and labels as they were.
            default:
                break;
        }
    }

    /**
     * Returns to screen 0 in gameMode 2 and to screen 9 in gameMode 3; any other gameMode leaves
     * the screen unchanged.
     */
    private static void goBack() {
        if( gameMode == 2 )
            setState( (byte) 0 );
        else if( gameMode == 3 )
            setState( (byte) 9 );
    }

    /**
     * Draws the title band during the first 15 calls counted by blinkTimer, and draws nothing
     * after that.
     */
    private static void drawTitleBar( String title ) {
        if( blinkTimer >= 15 ) {
            return;
        }
        // The band sits at y 35 in a bonus round and at the top otherwise; lineY always equals
        // barY.
        int barY = bonusRound ? 35 : 0;
        blinkTimer++;
        int lineY = barY + 0;
        pushClip();
        // From the 13th call on, outside bonus rounds, the table and seat chips are redrawn under
        // the band area first.
        if( blinkTimer >= 13 && !bonusRound ) {
            setClipRect( 0, barY, 128, 17 );
            drawTable( 0 );
            drawSeatChips();
        }
        setClipRect( 0, lineY, 128, 17 );
        graphics.setColor( 7405895 );
        graphics.fillRect( 0, barY, 128, 16 );
        // The icon comes from bonusTime in a bonus round and from levelSelects otherwise, drawn at
        // x 106 inside the band.
        iconSprites[bonusRound ? bonusTime : levelSelects].draw( graphics, 0, 106, barY + 1, 0, 0, 0 );
        font.setStyle( 0 );
        font.drawString( graphics, title, 3, barY + 5, 4 );
        graphics.setColor( 0xffffff );
        // The top border line is drawn only in a bonus round; the bottom line at barY + 16 is
        // drawn every time.
        if( bonusRound ) {
            graphics.drawLine( 0, lineY, 128, lineY );
        }
        graphics.drawLine( 0, lineY + 16, 128, lineY + 16 );
        popClip();
    }

    // Breaks the text into lines of about charsPerLine characters at spaces; '_' becomes a space.
    private static String wrapText( String str, int charsPerLine ) {
        // index holds the text length and marks the end of the scan.
        int index = str.length();
        int start = 0;
        int end = 0;
        String result = "";
        // Stops after 99 lines at most, even if text remains.
        for( int depth = 0; depth < 99; depth++ ) {
            // Tries to end the line charsPerLine characters further on, then moves back to the
            // nearest space after start.
            if( (end += charsPerLine) < index ) {
                int linmax = end;
                for( ; end > start && str.charAt( end ) != ' '; end-- ) {
                }
                // If no space is found going back, the scan goes forward to the next space, so a
                // long word is kept whole on an overlong line.
                if( end == start ) {
                    for( end = linmax; end < index && str.charAt( end ) != ' '; end++ ) {
                    }
                }
            } else {
                end = index;
            }
            // Worked example: "ab cd ef" with charsPerLine 4 breaks at the spaces at 2 and 5,
            // giving "ab\ncd\nef".
            result = result.concat( str.substring( start, end ) );
            if( end < index ) {
                result = result.concat( "\n" );
            }
            // Skips the space at the break so the next line does not start with it.
            if( end > start ) {
                end++;
            }
            start = end;
            if( end >= index ) {
                break;
            }
        }
        // Underscores are replaced only after wrapping, so words joined by '_' are never split
        // across lines.
        return result.replace( '_', ' ' );
    }

    /**
     * Resets the active player's pending amount and the bid and result fields;
     * players[activeIndex] must exist.
     */
    private static void resetGame2() {
        CardPlayer player;
        (player = players[activeIndex]).pendingAmount = 0;
        bidMode = 1;
        needsRedraw = true;
        resultPending = true;
        resultAction = 0;
        bidMode = 1;
        bidLevel = 0;
        setLabels( readText( 0, 217 ), readText( 0, 215 ) );
    }

    private static void drawMessage() {
        // The full 128x128 clip is set even when the font is not loaded and nothing is drawn.
        setClipRect( 0, 0, 128, 128 );
        if( font == null )
            return;
        font.setStyle( 0 );
        // Each label is compared with five text entries; a match draws button sprite frame 0–4 at
        // the left corner instead of text.
        if( bottomLabel != null ) {
            if( bottomLabel.equals( readText( 0, 213 ) ) ) {
                buttonSprite.draw( graphics, 0, 1, 120, 0, 0, 0 );
            } else if( bottomLabel.equals( readText( 0, 214 ) ) ) {
                buttonSprite.draw( graphics, 1, 1, 120, 0, 0, 0 );
            } else if( bottomLabel.equals( readText( 0, 215 ) ) ) {
                buttonSprite.draw( graphics, 2, 1, 120, 0, 0, 0 );
            } else if( bottomLabel.equals( readText( 0, 216 ) ) ) {
                buttonSprite.draw( graphics, 3, 1, 120, 0, 0, 0 );
            } else if( bottomLabel.equals( readText( 0, 139 ) ) ) {
                buttonSprite.draw( graphics, 4, 1, 120, 0, 0, 0 );
            } else {
                font.drawString( graphics, bottomLabel, 1, 120, 0 );
            }
        }
        // Same matching for the right-hand label at x 118; text that matches none of the entries
        // is drawn at x 128.
        if( statusText != null ) {
            if( statusText.equals( readText( 0, 213 ) ) ) {
                buttonSprite.draw( graphics, 0, 118, 120, 0, 0, 0 );
                return;
            }
            if( statusText.equals( readText( 0, 214 ) ) ) {
                buttonSprite.draw( graphics, 1, 118, 120, 0, 0, 0 );
                return;
            }
            if( statusText.equals( readText( 0, 215 ) ) ) {
                buttonSprite.draw( graphics, 2, 118, 120, 0, 0, 0 );
                return;
            }
            if( statusText.equals( readText( 0, 216 ) ) ) {
                buttonSprite.draw( graphics, 3, 118, 120, 0, 0, 0 );
                return;
            }
            if( statusText.equals( readText( 0, 139 ) ) ) {
                buttonSprite.draw( graphics, 4, 118, 120, 0, 0, 0 );
                return;
            }
            font.drawString( graphics, statusText, 128, 120, 8 );
        }
    }

    private static void handleLevelEnd() {
        // Nothing happens unless coins is above 5, not even the dirty flag.
        if( coins <= 5 )
            return;
        if( endState == 2 )
            changeState( 2 );
        if( endState == 2 && menuState2 != 5 ) {
            if( endState == 2 )
                changeState( 2 );
        } else if( endState == 2 && menuState2 == 5 ) {
            currentScreen = 2;
            keyState = 0;
            needsRedraw = true;
            setLabels( readText( 0, 217 ), readText( 0, 215 ) );
        }
        // A pending action forces a repaint only after the checks above have passed.
        if( actionActive ) {
            dirty = true;
        }
    }

    /**
     * Level 1 uses slot 1 with 4 seats; any other level uses slot 0 with 2 seats.
     */
    private static void setDifficulty( int level ) {
        if( level == 1 ) {
            activeSlot = 1;
            activeSeatCount = 4;
            return;
        }
        activeSlot = 0;
        activeSeatCount = 2;
    }
}
