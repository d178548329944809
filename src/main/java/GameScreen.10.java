/*
 * Turns key presses on the menu screens into menu navigation, setting changes and game starts, all
 * through static state. processMenuKeys handles select and back. It finds the current menu row in
 * stageTable through menuStack[stackTop] and cursorEntry. From there it pushes or pops menus,
 * charges costs, writes records and hands control to other game states through changeState.
 * adjustSetting handles left and right on setting rows: it toggles sound, vibration and the
 * profile option, or steps the appearance indices, using cycleValue and cycleGameMode for wrapping
 * values. setPendingCodes fills the three dialog code fields that many branches set before asking
 * for a confirmation.
 */
import javax.microedition.lcdui.Graphics;

/**
 * All state is static. The methods communicate only through these fields and through tables such
 * as stageTable, stageOptions, unitTable and itemTable, which are used here unqualified.
 */
public final class GameScreen extends GameCanvas {
    public static boolean paused;
    public static boolean animating;
    static int screenId;
    static int screenParam;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static byte gameMode;
    public static int selectedRow;
    public static boolean promptActive;
    public static StringBuffer textBuffer;
    public static byte profileOption;
    /**
     * Slots used here: 0 is the chosen stageOptions row, 1 is cycled over 3 values, 3 is set to 1
     * on a fresh start, 4 is set to 0, 1 or 2, and 5 and 6 hold the chosen kind and index.
     */
    public static int[] gameSetup;
    public static int menuType;
    public static int menuParam;
    public static byte currentView;
    public static byte pendingAction;
    /**
     * Reduced by pendingCost when menu 42 is confirmed in game state 16.
     */
    public static int money;
    public static Battle battle;
    public static int moneySpent;
    public static int extraValue;
    public static Actor actor;
    public static boolean waiting;
    public static boolean needsRedraw;
    public static boolean confirmPending;
    public static boolean sameSelection;
    public static boolean restoreScreen;
    static int scrollOffset;
    public static int posX;
    public static int posY;
    public static int frameIndex;
    /**
     * Appearance picker counts start at 0 and indices at -1 until adjustSetting entry 427 sets the
     * counts to 2 styles, 1 variant and 6 colors.
     */
    public static byte styleCount = 0;
    public static byte variantCount = 0;
    public static byte colorCount = 0;
    public static byte appearance = -1;
    public static byte appliedStyle = -1;
    public static byte styleIndex = -1;
    public static byte variantIndex = -1;
    public static byte colorIndex = -1;
    static Animation cursorAnimation = null;
    public static int listOffset;
    /**
     * Per-slot bytes; when byte 950 is zero, a slot that already has a name is sent to the
     * appearance menu 58 instead of being loaded.
     */
    public static byte[][] saveData;
    public static boolean aborted;
    /**
     * Indexed by the hint offset shifted right by one, so offsets 0, 2, 4, 6 and 10 use flags 0,
     * 1, 2, 3 and 5.
     */
    static boolean[] hintPending;
    /**
     * menuStack[stackTop] is the id of the current menu. Back pops by decrementing stackTop and
     * showing the entry below it.
     */
    static int[] menuStack;
    static int stackTop;
    /**
     * -1 means no pending return. It holds the slot or entry row while name entry or appearance
     * setup runs, and is cleared on back from menus 11 and 13.
     */
    static int returnMenu = -1;
    /**
     * Index into the current menu's entry list, which starts at column 6 of its stageTable row.
     * Select acts only while it is below entryCount.
     */
    static int cursorEntry;
    static int entryCount;
    static int firstVisible;
    static int visibleCount;
    static int scrollPos;
    /**
     * page wraps within 0 to pageCount - 1 on menu 3.
     */
    static int pageCount = 0;
    static int page = 0;
    static int listSize;
    /**
     * Chooses a column pair in a stageOptions row: the kind sits at 2 + 2 * tableColumn and the
     * index right after it. On row 0 it picks menu 32 or 34 instead.
     */
    static int tableColumn;
    /**
     * Bit flags raised by processMenuKeys: 1 for most menus, 0x10 on every call, 8 on back.
     */
    static int dirtyFlags = 1;
    public static String[] slotNames;
    public static int slotCount;
    /**
     * profileData[currentSlot][1] is compared against item and unit requirements before a stage
     * choice is accepted.
     */
    public static int[][] profileData;
    public static int currentSlot = 0;
    /**
     * Negative means no key. Key 19 is back; keys 18, 5 and 11 are select; keys 3 and 10 are left;
     * keys 4 and 12 are right.
     */
    static int lastKey;
    static int keyRepeat;
    /**
     * These three are always written together, through setPendingCodes.
     */
    static int dialogText;
    static int dialogFirstOption;
    static int dialogSecondOption;
    /**
     * Screen saved before a message is shown on screen 1. Back at the bottom of the stack brings
     * it back when restoreScreen is set.
     */
    static int savedScreenId;
    static int savedScreenParam;
    static boolean previewActive = false;
    /**
     * Set when a new unit choice is accepted on the stage menu, and spent when menu 42 is
     * confirmed.
     */
    static int pendingCost;
    /**
     * One-shot flag that is cleared right after its sound plays, and also on menu 41.
     */
    static boolean playBackSound = false;
    /**
     * Passed to GameCanvas.saveRecord with codes 2, 3 or 5, depending on where the player leaves.
     */
    static String recordName;
    public static boolean fromMenu = false;
    public static boolean skipRestore = false;
    public static boolean slotDirty = false;
    public static byte previousView = -1;
    public static int loadStep;
    private static int redrawMask;
    protected static Graphics screenGraphics;
    public static int effectTimer;
    public static boolean screenCleared;
    public static int hintPage;
    public static int tab;
    static int nextState;
    /**
     * State to go back to from menu 87 or entry 88. It is reset to -1 after use, and set to 8 when
     * entry 18 is chosen in state 9.
     */
    static int returnState;
    /**
     * Filled by the entries 65 to 85 before state 33 is loaded through state 25.
     */
    private static int pendingIndex;
    private static int pendingValue;

    /**
     * Handles the select and back keys of the current menu.
     */
    private static void processMenuKeys() throws Exception {
        // Bit 1 is raised for every menu except 24, 48, 26, 25 and -1; bit 0x10 is raised
        // unconditionally.
        if (menuType != 24 && menuType != 48 && menuType != 26 && menuType != -1 && menuType != 25) {
            dirtyFlags |= 1;
        }
        dirtyFlags |= 0x10;
        // The preview is updated on every call, before any key is looked at.
        if (previewActive) {
            updatePreview();
        }
        // left/right keys switch the page of this menu
        if (menuType == 3) {
            // Keys 3 and 10 step back a page and keys 4 and 12 step forward; because the back test
            // comes first, back wins when both are held. Pages wrap: with pageCount 3, forward
            // from page 2 gives 0 and back from 0 gives 2.
            if (GameCanvas.keyStates[3] <= 0 && GameCanvas.keyStates[10] <= 0) {
                if (GameCanvas.keyStates[4] > 0 || GameCanvas.keyStates[12] > 0) {
                    GameCanvas.consumeKeys();
                    page++;
                    if (page >= pageCount) {
                        page = 0;
                    }
                    redrawMask |= 1;
                }
            } else {
                GameCanvas.consumeKeys();
                page--;
                if (page < 0) {
                    page = pageCount - 1;
                }
                redrawMask |= 1;
            }
        }
        // The page handling above still runs when no key was pressed; everything below needs a
        // key.
        if (lastKey < 0) {
            return;
        }
        // Keys 18, 5 and 11 count as select only while stackTop is below 10. At depth 10 or more
        // they fall into this branch, which reacts only to key 19, so selection is ignored there.
        if (lastKey != 18 && lastKey != 5 && lastKey != 11 || stackTop >= 10) {
            // back key
            if (lastKey == 19) {
                dirtyFlags |= 8;
                previewActive = false;
                // The sound plays only in game state 9, on menus 7, 46 or 4, while channel 0 is
                // idle and the one-shot flag is set. The volume argument is 100 only while sound
                // is enabled.
                if (GameCanvas.gameState == 9 && (menuType == 7 || menuType == 46 || menuType == 4) && !isChannelBusy(0)
                        && playBackSound) {
                    playSound(0, 0, 1, soundEnabled ? 100 : 0, 0);
                    playBackSound = false;
                }
                // Back from menu 11 refreshes the slot and drops any pending return menu.
                if (menuType == 11) {
                    refreshSlot();
                    returnMenu = -1;
                }
                if (menuType == 13) {
                    returnMenu = -1;
                    textBuffer = null;
                }
                if (menuType == 102) {
                    showMenu(141);
                }
                // Menu 4 skips the normal pop: it returns straight to menu 141 with stackTop 1 and
                // menu 0 at the bottom of the stack.
                if (menuType == 4) {
                    stackTop = 1;
                    showMenu(141);
                    menuStack[0] = 0;
                    needsRedraw = true;
                    return;
                }
                // Menu 87 leaves by restoring returnState, with the same redrawMask setup as entry
                // 88 below.
                if (menuType == 87) {
                    redrawMask |= 0xffffffff;
                    redrawMask |= 0x300;
                    redrawMask |= 0x100;
                    redrawMask |= 0x200;
                    redrawMask &= ~0x2000;
                    redrawMask |= 2;
                    changeState(returnState);
                    returnState = -1;
                    return;
                }
                // In game state 16, back does nothing on menu 42.
                if (menuType == 42 && GameCanvas.gameState == 16) {
                    return;
                }
                // A pop happens only above the stack bottom, and only when column 5 of the current
                // menu's row is not -1. Rows whose column 0 is 2 or 25 first save recordName with
                // code 2 or 3.
                if (stackTop > 0 && stageTable[menuStack[stackTop]][5] != -1) {
                    if (stageTable[menuStack[stackTop]][0] == 2) {
                        GameCanvas.saveRecord(recordName, 2);
                    }
                    if (stageTable[menuStack[stackTop]][0] == 25) {
                        GameCanvas.saveRecord(recordName, 3);
                    }
                    stackTop--;
                    showMenu(menuStack[stackTop]);
                    needsRedraw = true;
                } else if (restoreScreen && stackTop == 0) {
                    setScreen(savedScreenId, savedScreenParam);
                    restoreScreen = false;
                    needsRedraw = true;
                }
                keyRepeat = 0;
            }
        } else {
            // select key
            if (GameCanvas.gameState == 9 && menuType == 47 && !isChannelBusy(0) && playBackSound) {
                playSound(0, 0, 1, soundEnabled ? 100 : 0, 0);
                playBackSound = false;
            }
            // Select on menu 47 ignores cursorEntry: it forces stackTop to 2, opens menu 27 and
            // puts the cursor on its first entry.
            if (menuType == 47) {
                stackTop = 2;
                openMenu(27);
                setCursor(0);
                needsRedraw = true;
                return;
            }
            // An empty menu or a cursor past the last entry makes select do nothing, which keeps
            // the column-6 lookups below inside the entry list.
            if (entryCount == 0 || entryCount <= cursorEntry) {
                return;
            }
            // Becomes a stageTable row index that the dispatch after the if-chain reads through
            // columns 3 and 0. Branches that never set it leave 0.
            short selected = 0;
            switch (menuType) {
                case 49:
                case 51:
                case 53:
                case 55:
                case 59:
                    {
                        // Menus 49, 51, 53, 55 and 59 map to hint menus at 93 plus the offset. For
                        // example, menu 53 gives offset 4, opens menu 97 and clears
                        // hintPending[2]. stackTop drops by one before the hint opens.
                        int hintIndex = menuType - 49;
                        stackTop--;
                        openMenu(93 + hintIndex);
                        needsRedraw = true;
                        hintPending[hintIndex >> 1] = false;
                        hintPage = 0;
                        return;
                    }
                default:
                    // On menu 10, an entry whose row has 11 in column 0 reloads and reapplies the
                    // appearance before the dispatch opens it.
                    if (menuType == 10) {
                        short entry = stageTable[menuStack[stackTop]][6 + cursorEntry];
                        if (stageTable[entry][0] == 11) {
                            loadAppearance();
                            applyAppearance();
                        }
                    }
                    if (menuType == 4) {
                        // Row 0 opens menu 32 or 34 depending on tableColumn, and selectedRow is
                        // then set to -15.
                        if (selectedRow == 0) {
                            if (tableColumn == 0) {
                                selected = 32;
                            } else {
                                selected = 34;
                            }
                            selectedRow = -15;
                        } else {
                            // Stage rows are 1-based: selectedRow 3 reads stageOptions[2], and
                            // tableColumn 1 reads its entries 4 and 5. In mode 1 with a saved
                            // game, a choice that differs from the saved row, kind or index sets
                            // up confirmation codes 117, 232, 233 instead of starting.
                            if (gameSetup[4] == 1 && hasSavedGame() && (gameSetup[0] != selectedRow - 1
                                    || gameSetup[5] != stageOptions[selectedRow - 1][2 + (tableColumn << 1)]
                                    || gameSetup[6] != stageOptions[selectedRow - 1][2 + (tableColumn << 1) + 1])) {
                                int kind = stageOptions[selectedRow - 1][2 + (tableColumn << 1)];
                                int index = stageOptions[selectedRow - 1][2 + (tableColumn << 1) + 1];
                                // Kind 0 takes its requirement from itemTable column 5 and kind 1
                                // from unitTable column 4. If the requirement exceeds
                                // profileData[currentSlot][1], and the row is not 1, the screen is
                                // saved and text 305 is shown on screen 1.
                                if ((kind == 0 && itemTable[index][5] > profileData[currentSlot][1]
                                        || kind == 1 && unitTable[index][4] > profileData[currentSlot][1])
                                        && selectedRow != 1) {
                                    savedScreenId = screenId;
                                    savedScreenParam = screenParam;
                                    setScreen(1, -1);
                                    showMessage(GameCanvas.getText(305), false);
                                    needsRedraw = true;
                                    return;
                                }
                                setPendingCodes(117, 232, 233);
                                promptActive = false;
                                confirmPending = true;
                                needsRedraw = true;
                                return;
                            }
                            // Mode 0 goes straight to state 12 without storing the choice.
                            if (gameSetup[4] == 0) {
                                changeState(12);
                                return;
                            }
                            // sameSelection is only set here, and only reset when a save slot is
                            // picked.
                            if (hasSavedGame() && gameSetup[0] == selectedRow - 1
                                    && gameSetup[5] == stageOptions[selectedRow - 1][2 + (tableColumn << 1)]
                                    && gameSetup[6] == stageOptions[selectedRow - 1][2 + (tableColumn << 1) + 1]) {
                                sameSelection = true;
                            }
                            int row = selectedRow - 1;
                            // The chosen kind and index are stored before branching. Kind 0 starts
                            // the stage at once and stops if startStage set aborted.
                            gameSetup[5] = stageOptions[row][2 + (tableColumn << 1)];
                            gameSetup[6] = stageOptions[row][2 + (tableColumn << 1) + 1];
                            if (gameSetup[5] == 0) {
                                startStage();
                                if (aborted) {
                                    return;
                                }
                            } else {
                                // For kind 1, a new choice is checked against the same
                                // requirement. A choice equal to the saved one skips that check,
                                // restores progress and enters state 12.
                                if (!sameSelection && unitTable[gameSetup[6]][4] > profileData[currentSlot][1]) {
                                    savedScreenId = screenId;
                                    savedScreenParam = screenParam;
                                    setScreen(1, -1);
                                    showMessage(GameCanvas.getText(305), false);
                                    needsRedraw = true;
                                    return;
                                }
                                if (sameSelection) {
                                    restoreProgress();
                                    changeState(12);
                                } else {
                                    // An accepted new unit opens menu 74 and keeps its cost in
                                    // pendingCost, which is charged only when menu 42 is
                                    // confirmed.
                                    selected = 74;
                                    gameSetup[0] = row;
                                    pendingCost = unitTable[gameSetup[6]][4];
                                }
                            }
                        }
                    } else {
                        // Menu 46 sets mode 2, prepares the versus setup and enters state 12.
                        if (menuType == 46) {
                            gameSetup[4] = 2;
                            setupVersus();
                            changeState(12);
                            return;
                        }
                        if (menuType == 42) {
                            // In game state 16, confirming spends pendingCost three ways: it is
                            // added to moneySpent, subtracted from stat 1 and subtracted from
                            // money. The cost is also given to the actor, which is reset, put in
                            // state 1 and added to battle before screen 4 opens. Outside state 16
                            // only stat 1 is charged.
                            if (GameCanvas.gameState == 16) {
                                GameCanvas.saveRecord(recordName, 3);
                                restoreScreen = false;
                                needsRedraw = true;
                                moneySpent += pendingCost;
                                actor.setCost(pendingCost);
                                actor.reset();
                                actor.state = 1;
                                setStat(1, getStat(1) - pendingCost);
                                money -= pendingCost;
                                battle.addActor(actor, 0);
                                battle.refresh();
                                pendingAction = -1;
                                setScreen(4, -1);
                                startTransition((byte) 1);
                                return;
                            }
                            setStat(1, getStat(1) - pendingCost);
                            changeState(12);
                            return;
                        }
                        if (menuType == 41) {
                            // When Inventory.isPending() is true, record code 5 is written and
                            // finishSave runs; otherwise the stack is reset to menu 0.
                            if (Inventory.isPending()) {
                                GameCanvas.saveRecord(recordName, 5);
                                finishSave();
                            } else {
                                stackTop = 0;
                                showMenu(0);
                                needsRedraw = true;
                            }
                            playBackSound = false;
                        } else if (menuType == 11) {
                            // Menu 11 confirms the action, resets the stack and lets the dispatch
                            // open menu 141.
                            confirmAction();
                            stackTop = 0;
                            selected = 141;
                            returnMenu = -1;
                        } else {
                            // Other menus take the row id listed at column 6 + cursorEntry of the
                            // current menu's row.
                            selected = stageTable[menuStack[stackTop]][6 + cursorEntry];
                        }
                    }
                    // Column 3 of the chosen row decides the handling. Types 0, 8 and 11 do per-id
                    // work on column 0 and then open the row as a menu, type 7 only redraws, and
                    // the remaining types are actions tested below.
                    switch (stageTable[selected][3]) {
                        case 0:
                        case 8:
                        case 11:
                            switch (stageTable[selected][0]) {
                                case -1:
                                    // Outside game state 16 the dialog codes are 231, 232, 233; in
                                    // state 16 they are 1, 5, 6.
                                    if (GameCanvas.gameState != 16) {
                                        setPendingCodes(231, 232, 233);
                                        break;
                                    }
                                    setPendingCodes(1, 5, 6);
                                    break;
                                case 4:
                                    // Entry 4 opened from menu 0 is redirected to menu 141 with
                                    // tab 0 and gameMode 9.
                                    if (menuStack[stackTop] == 0) {
                                        selected = 141;
                                        tab = 0;
                                        gameMode = 9;
                                    }
                                    break;
                                case 5:
                                    // Returns before openMenu, so the current menu stays on the
                                    // stack.
                                    GameCanvas.saveRecord(recordName, 5);
                                    finishSave();
                                    return;
                                case 6:
                                    needsRedraw = true;
                                    showInfo();
                                    return;
                                case 13:
                                    textBuffer = new StringBuffer(getSlotName(currentSlot));
                                    openMenu(selected);
                                    needsRedraw = true;
                                    return;
                                case 18:
                                    // Loads state 42 through state 25. Outside state 9 the current
                                    // view is kept in previousView, unless it is view 21 or
                                    // skipRestore was set; a set skipRestore is consumed here. In
                                    // state 9, returnState 8 is kept instead.
                                    nextState = 42;
                                    loadStep = 1;
                                    if (GameCanvas.gameState != 9) {
                                        fromMenu = true;
                                        if (skipRestore) {
                                            skipRestore = false;
                                        } else if (currentView != 21) {
                                            previousView = currentView;
                                        }
                                    } else {
                                        returnState = 8;
                                    }
                                    changeState(25);
                                    break;
                                case 19:
                                    setPendingCodes(230, 232, 233);
                                    break;
                                case 20:
                                    setPendingCodes(117, 232, 233);
                                    break;
                                case 26:
                                    setPendingCodes(4, 5, 6);
                                    break;
                                case 48:
                                    setPendingCodes(0, 5, 6);
                                    break;
                                case 49:
                                case 51:
                                case 53:
                                case 55:
                                case 59:
                                    {
                                        // Uses the same 93-plus-offset mapping as above. The hint
                                        // menu opens only when its hintPending flag is clear;
                                        // otherwise the entry row itself is opened.
                                        int hintIndex = stageTable[selected][0] - 49;
                                        if (!hintPending[hintIndex >> 1]) {
                                            openMenu(93 + hintIndex);
                                            needsRedraw = true;
                                            hintPage = 0;
                                            return;
                                        }
                                        break;
                                    }
                                case 65:
                                case 67:
                                case 69:
                                case 71:
                                case 73:
                                case 75:
                                case 77:
                                case 79:
                                case 81:
                                case 83:
                                case 85:
                                    // Entry 65 passes the menu's own position, for example
                                    // menuType 56 gives (56 - 52) >> 1 = 2, together with
                                    // hintPage. The other entries pass indexForType and
                                    // currentLevel. All of them load state 33 through state 25 and
                                    // paint the 240 by 320 area black at once.
                                    if (stageTable[selected][0] == 65) {
                                        pendingIndex = menuType - 52 >> 1;
                                        pendingValue = hintPage;
                                        nextState = 33;
                                    } else {
                                        pendingIndex = indexForType(stageTable[selected][0]);
                                        pendingValue = currentLevel();
                                        nextState = 33;
                                    }
                                    loadStep = 1;
                                    previewActive = false;
                                    changeState(25);
                                    screenCleared = true;
                                    screenGraphics.setColor(0);
                                    screenGraphics.fillRect(0, 0, 240, 320);
                                    break;
                                case 88:
                                    redrawMask |= 0xffffffff;
                                    redrawMask |= 0x300;
                                    redrawMask |= 0x100;
                                    redrawMask |= 0x200;
                                    redrawMask &= ~0x2000;
                                    redrawMask |= 2;
                                    changeState(returnState);
                                    returnState = -1;
                                    break;
                                case 89:
                                    setPendingCodes(539, 540, 541);
                                    break;
                                case 90:
                                    setPendingCodes(538, 540, 541);
                                    break;
                                case 91:
                                    setPendingCodes(25, 540, 541);
                                    break;
                                case 97:
                                case 98:
                                case 99:
                                    // save slot chosen
                                    currentSlot = cursorEntry;
                                    slotDirty = false;
                                    sameSelection = false;
                                    if (slotNames[cursorEntry].trim().length() <= 0) {
                                        returnMenu = selected;
                                        selected = 66;
                                        textBuffer = new StringBuffer();
                                        tab = 0;
                                        break;
                                    }
                                    // A named slot whose byte 950 is zero goes to appearance menu
                                    // 58, with its column 9 set to 63. Any other named slot is
                                    // refreshed, loaded and opens menu 145.
                                    if (saveData[currentSlot][950] == 0) {
                                        returnMenu = selected;
                                        selected = 58;
                                        stageTable[58][9] = 63;
                                        loadAppearance();
                                        refreshSlot();
                                        applyAppearance();
                                        tab = 0;
                                        break;
                                    }
                                    refreshSlot();
                                    loadSlot();
                                    selected = 145;
                                    break;
                                case 101:
                                    // Entry 101 opens appearance menu 58 with column 9 set to 53.
                                    // It places the cursor animation at 120, 293 with flag bit 1
                                    // set, and starts an empty name buffer.
                                    returnMenu = selected;
                                    loadAppearance();
                                    refreshSlot();
                                    applyAppearance();
                                    cursorAnimation.setPosition(120, 293);
                                    cursorAnimation.flags |= 1;
                                    selected = 58;
                                    stageTable[58][9] = 53;
                                    textBuffer = new StringBuffer();
                                    break;
                                case 102:
                                    setPendingCodes(117, 232, 233);
                                    promptActive = false;
                                    confirmPending = true;
                                    break;
                                case 103:
                                    confirmPending = false;
                                    // Entry 103 sets mode 1. With a saved game it loads the slot,
                                    // and continues at once when the saved kind is 0. Menu 27
                                    // opens either way.
                                    gameSetup[4] = 1;
                                    if (hasSavedGame()) {
                                        loadSlot();
                                        if (gameSetup[4] == 1 && gameSetup[5] == 0) {
                                            continueGame();
                                        }
                                    }
                                    selected = 27;
                                    break;
                                default:
                                    if (selected == 1) {
                                        tab = 0;
                                        gameMode = 9;
                                        if (selected != 1) {
                                            gameSetup[4] = 2;
                                        } else {
                                            gameSetup[4] = 0;
                                        }
                                        gameSetup[5] = 0;
                                        gameSetup[3] = 1;
                                        gameSetup[1] = 0;
                                    }
                                    break;
                            }
                            // Reached by every type 0, 8 and 11 entry that did not return, so
                            // selected may have been replaced by one of the branches above.
                            openMenu(selected);
                            needsRedraw = true;
                            return;
                        case 7:
                            needsRedraw = true;
                            return;
                        default:
                            // Type 2 rows whose column 1 is 88 or 264 are opened as menus too.
                            if (stageTable[selected][3] == 2 && (stageTable[selected][1] == 88 || stageTable[selected][1] == 264)) {
                                openMenu(selected);
                                needsRedraw = true;
                                return;
                            }
                            if (stageTable[selected][0] == 7) {
                                if (gameMode == 2) {
                                    gameSetup[4] = 2;
                                    setupVersus();
                                    changeState(12);
                                } else {
                                    // The clock gives a row from 0 to 7; for example, a time
                                    // ending in ...13 ms gives 13 % 8 = 5.
                                    gameSetup[0] = (int) (System.currentTimeMillis() % 8L);
                                    changeState(12);
                                    gameSetup[4] = 0;
                                }
                                refreshSlot();
                                needsRedraw = true;
                                return;
                            }
                            // Stores the 0-based stage row before opening the entry.
                            if (stageTable[selected][0] == 39) {
                                gameSetup[0] = selectedRow - 1;
                                openMenu(selected);
                                needsRedraw = true;
                                return;
                            }
                            // Entry 5 follows the same pending-save test as menu 41, but otherwise
                            // jumps to menu 27 like menu 47.
                            if (stageTable[selected][0] == 5) {
                                if (Inventory.isPending()) {
                                    GameCanvas.saveRecord(recordName, 5);
                                    finishSave();
                                    return;
                                }
                                stackTop = 2;
                                openMenu(27);
                                setCursor(0);
                                needsRedraw = true;
                                return;
                            }
                            if (stageTable[selected][0] == 42) {
                                openMenu(selected);
                                needsRedraw = true;
                                return;
                            }
                            // name entry is confirmed once it holds more than two characters
                            if (stageTable[selected][3] == 9 && textBuffer.length() > 2) {
                                // Entry 13 creates the slot with profileOption when it has no name
                                // yet, and renames it otherwise. With returnMenu set, appearance
                                // menu 58 follows as in slot selection; otherwise the name menu is
                                // popped.
                                if (stageTable[selected][0] == 13) {
                                    if (getSlotName(currentSlot).length() == 0) {
                                        createSlot(currentSlot, textBuffer.toString(), profileOption);
                                    } else {
                                        renameSlot(textBuffer.toString(), currentSlot);
                                    }
                                    if (returnMenu != -1) {
                                        showMenu(58);
                                        stageTable[58][9] = 63;
                                        loadAppearance();
                                        refreshSlot();
                                        applyAppearance();
                                    } else {
                                        stackTop--;
                                        showMenu(menuStack[stackTop]);
                                    }
                                }
                                needsRedraw = true;
                                return;
                            }
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Steps gameSetup[index] back on left keys and forward on right keys, wrapping at count.
     */
    private static void cycleValue(int index, int count) {
        // Adding count before the step keeps the remainder non-negative. For count 3, left from 0
        // gives (0 + 3 - 1) % 3 = 2, and right from 2 gives (2 + 3 + 1) % 3 = 0. Any other key
        // changes nothing and does not redraw.
        if (lastKey != 3 && lastKey != 10) {
            if (lastKey == 4 || lastKey == 12) {
                gameSetup[index] = (gameSetup[index] + count + 1) % count;
                needsRedraw = true;
            }
            return;
        }
        gameSetup[index] = (gameSetup[index] + count - 1) % count;
        needsRedraw = true;
    }

    /**
     * Cycles the game mode through 2, 6 and 9 in the direction of the pressed key.
     */
    private static void cycleGameMode() {
        // Right keys go 2 to 6 to 9 to 2, and left keys go the reverse way. Any other mode value
        // is kept, but it still redraws and plays sound 17.
        if (lastKey != 3 && lastKey != 10) {
            if (lastKey == 4 || lastKey == 12) {
                switch (gameMode) {
                    case 2:
                        gameMode = 6;
                        break;
                    case 6:
                        gameMode = 9;
                        break;
                    case 9:
                        gameMode = 2;
                        break;
                    default:
                        break;
                }
                needsRedraw = true;
                playSound(0, 17, 1, soundEnabled ? 100 : 0, 0);
            }
            return;
        }
        switch (gameMode) {
            case 2:
                gameMode = 9;
                break;
            case 6:
                gameMode = 2;
                break;
            case 9:
                gameMode = 6;
                break;
            default:
                break;
        }
        needsRedraw = true;
        playSound(0, 17, 1, soundEnabled ? 100 : 0, 0);
    }

    /**
     * Changes the setting under the cursor with the left and right keys.
     */
    private static void adjustSetting() {
        // Acts only on a valid cursor entry of type 2 or 8. Entries whose column 1 is -2 go to
        // handleCustomEntry even when no key is pressed.
        if (entryCount != 0 && cursorEntry < entryCount) {
            short entry = stageTable[menuStack[stackTop]][6 + cursorEntry];
            if ((stageTable[entry][3] == 2 || stageTable[entry][3] == 8) && (lastKey >= 0 || stageTable[entry][1] == -2)) {
                switch (stageTable[entry][1]) {
                    case -2:
                        handleCustomEntry(entry);
                        break;
                    case 14:
                        if (lastKey != 3 && lastKey != 10 && lastKey != 4 && lastKey != 12) {
                            break;
                        }
                        // Any left or right key flips tab between 0 and 1.
                        tab = 1 - tab;
                        needsRedraw = true;
                        return;
                    case 15:
                    case 100:
                    case 104:
                        if (lastKey != 4 && lastKey != 3 && lastKey != 10 && lastKey != 12 && lastKey != 11 && lastKey != 5
                                && lastKey != 11 && lastKey != 5 && lastKey != 18) {
                            break;
                        }
                        // This is the only place lastKey is reset to -1; processMenuKeys returns
                        // early for a negative lastKey.
                        lastKey = -1;
                        soundEnabled = !soundEnabled;
                        needsRedraw = true;
                        // Turning sound off stops it. Turning it on plays sound 0 for entry 100
                        // and sound 18 for the others.
                        if (!soundEnabled) {
                            stopSound();
                            return;
                        }
                        if (stageTable[entry][1] == 100) {
                            playSound(0, 0, 1, soundEnabled ? 100 : 0, 0);
                            return;
                        }
                        playSound(0, 18, 1, soundEnabled ? 100 : 0, 0);
                        return;
                    case 101:
                    case 105:
                        if (lastKey != 4 && lastKey != 3 && lastKey != 10 && lastKey != 12 && lastKey != 11 && lastKey != 5
                                && lastKey != 11 && lastKey != 5 && lastKey != 18) {
                            break;
                        }
                        vibrationEnabled = !vibrationEnabled;
                        needsRedraw = true;
                        // Vibration feedback is given only when vibration is switched on; sound 17
                        // plays either way.
                        if (vibrationEnabled) {
                            GameCanvas.vibrate(100);
                        }
                        playSound(0, 17, 1, soundEnabled ? 100 : 0, 0);
                        return;
                    case 236:
                        if (lastKey != 4 && lastKey != 3 && lastKey != 10 && lastKey != 12 && lastKey != 11 && lastKey != 5
                                && lastKey != 18) {
                            break;
                        }
                        // (profileOption + 1) & 1 flips between 0 and 1; from 1, 2 & 1 gives 0.
                        profileOption = (byte) (profileOption + 1 & 1);
                        needsRedraw = true;
                        return;
                    case 240:
                        // gameSetup[5] cycles over 2 values and gameSetup[1] over 3.
                        cycleValue(5, 2);
                        return;
                    case 241:
                        cycleValue(1, 3);
                        return;
                    case 242:
                        cycleGameMode();
                        return;
                    case 427:
                        if (lastKey != 4 && lastKey != 12 && lastKey != 3 && lastKey != 10) {
                            break;
                        }
                        // appearance moves up or down by 2, depending on hasAltStyle. The counts
                        // are then set to 2 styles, 1 variant and 6 colors, and each index is
                        // reduced modulo its count before being applied.
                        appearance = (byte) (Actor.hasAltStyle(appearance) ? appearance + 2 : appearance - 2);
                        if (Actor.hasAltStyle(appearance)) {}
                        styleCount = 2;
                        if (Actor.hasAltStyle(appearance)) {}
                        variantCount = 1;
                        colorCount = 6;
                        styleIndex %= styleCount;
                        variantIndex %= variantCount;
                        colorIndex %= colorCount;
                        appliedStyle = styleIndex;
                        applyAppearance();
                        playSound(0, 17, 1, soundEnabled ? 100 : 0, 0);
                        return;
                    case 428:
                        if (lastKey != 4 && lastKey != 12) {
                            if (lastKey != 3 && lastKey != 10) {
                                break;
                            }
                            // Style steps wrap: with styleCount 2, back from 0 gives -1, which is
                            // replaced by 1.
                            styleIndex--;
                            if (styleIndex == -1) {
                                styleIndex = (byte) (styleCount - 1);
                            }
                            styleIndex %= styleCount;
                            appliedStyle = styleIndex;
                            applyAppearance();
                            playSound(0, 17, 1, soundEnabled ? 100 : 0, 0);
                            return;
                        }
                        styleIndex++;
                        styleIndex %= styleCount;
                        appliedStyle = styleIndex;
                        applyAppearance();
                        playSound(0, 17, 1, soundEnabled ? 100 : 0, 0);
                        return;
                    case 429:
                        if (lastKey != 4 && lastKey != 12) {
                            if (lastKey != 3 && lastKey != 10) {
                                break;
                            }
                            // The variant sets appearance directly: 5 plus the index when
                            // hasAltStyle holds, 7 plus it otherwise. With variantCount 1 the
                            // index stays 0, giving 5 or 7.
                            variantIndex--;
                            if (variantIndex == -1) {
                                variantIndex = (byte) (variantCount - 1);
                            }
                            if (Actor.hasAltStyle(appearance)) {
                                appearance = (byte) (5 + variantIndex);
                            } else {
                                appearance = (byte) (7 + variantIndex);
                            }
                            appliedStyle = styleIndex;
                            applyAppearance();
                            playSound(0, 17, 1, soundEnabled ? 100 : 0, 0);
                            return;
                        }
                        variantIndex++;
                        variantIndex %= variantCount;
                        if (Actor.hasAltStyle(appearance)) {
                            appearance = (byte) (5 + variantIndex);
                        } else {
                            appearance = (byte) (7 + variantIndex);
                        }
                        appliedStyle = styleIndex;
                        applyAppearance();
                        playSound(0, 17, 1, soundEnabled ? 100 : 0, 0);
                        return;
                    case 430:
                        if (lastKey != 4 && lastKey != 12) {
                            if (lastKey != 3 && lastKey != 10) {
                                break;
                            }
                            // With colorCount 6, back from 0 gives 5 and forward from 5 gives 0.
                            colorIndex--;
                            if (colorIndex == -1) {
                                colorIndex = (byte) (colorCount - 1);
                            }
                            colorIndex %= colorCount;
                            appliedStyle = styleIndex;
                            applyAppearance();
                            playSound(0, 17, 1, soundEnabled ? 100 : 0, 0);
                            return;
                        }
                        colorIndex++;
                        colorIndex %= colorCount;
                        appliedStyle = styleIndex;
                        applyAppearance();
                        playSound(0, 17, 1, soundEnabled ? 100 : 0, 0);
                        return;
                    default:
                        break;
                }
            }
            return;
        }
    }

    /**
     * None of the methods here read these fields back. Callers set them, often together with
     * confirmPending, before a confirmation.
     */
    private static void setPendingCodes(int text, int firstOption, int secondOption) {
        dialogText = text;
        dialogFirstOption = firstOption;
        dialogSecondOption = secondOption;
    }
}
