/*
 * Drives a handheld game's screen flow as a frame-by-frame state machine: update() runs once per
 * frame, dispatches on gameState, and then always advances animations and key handling. States
 * move only through changeState, which records the previous state, zeroes the shared step counter
 * cameraY and starts or stops sound channel 0. A typical path runs from a splash (0, 3) through
 * text and sprite loading (4, 5, 6) to a counted loading screen (8), then a press-key screen (7)
 * or the main screen (9), and on to play (12, 13, 15, 16). Static fields hold all shared state, so
 * helpers such as tickTimer, handleTextInput and the %Y/%H/%E markup filter act on the same
 * globals that update() reads.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas
{
    static int frameIndex;
    static int layoutCount;
    public static boolean soundPlaying;
    public static boolean fireHeld;
    static int delay2;
    static int delay;
    static GloftTHM2 midlet;
    static Sprite[] menuSprites;
    static Sprite[] overlaySprites;
    static Sprite[] textSprites;
    static Sprite[] dialogSprites;
    public static String[] labels;
    public static boolean fastMode;
    public static byte difficulty;
    public static boolean attackPending;
    public static StringBuffer textBuffer;
    public static int panX;
    public static int cameraY;
    public static boolean paused;
    public static int keyCode;
    public static byte gameMode;
    public static byte dealerId;
    public static byte frameRate;
    public static int menuIndex;
    public static Party player;
    public static int bankCount;
    public static Actor2 currentActor;
    public static boolean needsRedraw;
    public static boolean animating;
    public static int mode;
    public static boolean busy2;
    public static boolean busy3;
    public static boolean confirmed;
    public static boolean canContinue;
    public static boolean resuming;
    public static boolean hasDoubleJump;
    static int delayFrames;
    static boolean blinkOn;
    static int animFrames;
    static int maxLevel;
    static int bossHp;
    static int bossPhase;
    public static int frameCounter2;
    public static int endFrame;
    public static int gems;
    public static int bonusCount3;
    public static int cameraY2;
    public static int cameraZoom;
    public static int cameraX2;
    public static String lastMessage;
    public static boolean blocked;
    public static int actionCount;
    static boolean backRequested = false;
    /**
     * Stack of menu entries; stackTop indexes the current one, and state 13 pops it with
     * --stackTop when returning from a menu.
     */
    static int[] menuStack;
    /**
     * Only ever set to 0 or 1 when leaving the loading screen, and decremented when state 13
     * returns from a menu.
     */
    static int stackTop;
    static int cursorEntry;
    static int fadeSteps = 0;
    static int dirtyFlags;
    static int bufferD;
    static int bufferE;
    /**
     * Starts with bit 0 set; states 12 and 15 set bit 0 again, and state 15 also sets bit 3.
     */
    static int redrawFlags = 1;
    static int cardRowId;
    static int cheatLevel;
    static boolean menuEntered = false;
    static int frameCounter;
    static String bannerText;
    static String suffixText;
    static String labelText;
    /**
     * True until the first loading screen completes, so the first load takes 30 steps (10
     * prepareSlot plus 20 initCostAt) and every later load takes 20.
     */
    static boolean soundsReady = true;
    static String hintText;
    static int selectedLanguage;
    static boolean canRetreat;
    static String dataPrefix;
    static int cursorY;
    /**
     * Set by the loading screen as a table from key index to virtual keyboard code; state 21 reads
     * it, so that state needs the table to have been built first.
     */
    static int[] dirtyRects = null;
    static int dialogCharIndex;
    public static int initialPhase = 0;
    public static int selectorIndex = 0;
    public static int menuColumn;
    public static int dialogPage;
    public static boolean inBattle = false;
    public static boolean inMenu = false;
    public static boolean exitRequested2 = false;
    public static byte pendingAbility = -1;
    public static int focusedButton;
    public static int lockMask;
    public static int levelIndex;
    public static int scoreBonus;
    private static int updateFlags;
    protected static Image background;
    protected static Graphics screenGraphics;
    public static int startTime;
    public static int retryDelay;
    public static int moveCount;
    public static boolean hardMode;
    public static int inputIndex;
    public static Sprite[] uiSprites;
    public static int selectionIndex;
    /**
     * The state that was active before the last changeState call.
     */
    static int previousState;
    static int pendingSelection;

    // Markup: %Y...%H...%E; option 0 keeps the %Y part, option 1 keeps the %H part
    private static final String removeCode(String text, int pos, int option) throws Exception
    {
        // Handles the single code at pos, where the character after '%' is 'E', 'H' or 'Y'. For
        // 'E' only the two marker characters are removed. For 'H', option 0 cuts from %H up to but
        // not including the next %E, and option 1 drops only the %H marker. For 'Y', option 0
        // drops only the marker, and option 1 cuts up to the next %H, or up to %E if there is no
        // %H. The %E left behind is removed on a later pass. A null text becomes the four-letter
        // string "null".
        if(text == null) {
            return "null";
        }
        switch(charAtIndex(text, pos+1)) {
            case 69:
                if(text.length() > pos + 2) {
                    text = text.substring(0, pos) + text.substring(pos+2);
                } else {
                    text = text.substring(0, pos);
                }
                break;
            case 72:
                if(option == 0) {
                    // Relies on a matching %E after pos; the substring call depends on it.
                    int end = text.indexOf("%E", pos+1);
                    text = text.substring(0, pos) + text.substring(end);
                    break;
                }
                text = text.substring(0, pos) + text.substring(pos+2);
                break;
            case 89:
                if(option == 0) {
                    text = text.substring(0, pos) + text.substring(pos+2);
                    break;
                }
                // Prefers the %H split point and falls back to %E when the text has no else
                // branch.
                int i = text.indexOf("%H", pos+1);
                if(i == -1) {
                    i = text.indexOf("%E", pos+1);
                }
                text = text.substring(0, pos) + text.substring(i);
                break;
            default:
                break;
        }
        return text;
    }

    /**
     * Repeatedly removes the first markup code until findCode finds none. keep=true selects option
     * 0, which keeps %Y sections. Example: "a%Yb%Hc%Ed" with keep=true gives "ab%Hc%Ed", then
     * "ab%Ed", then "abd". With keep=false it gives "a%Hc%Ed", then "ac%Ed", then "acd". Each pass
     * searches from the start of the string, because removing text shifts every later position.
     */
    private static final String processCodes(String text, boolean keep) throws Exception
    {
        int pos = text.indexOf("%");
        for(int option = keep ? 0 : 1; pos != -1; pos = findCode(text))
        {
            int type;
            if(((type = charAtIndex(text, pos+1)) != 89) && (type != 72) && (type != 69)) {
                continue;
            }
            text = removeCode(text, pos, option);
        }
        return text;
    }

    /**
     * Returns the position of a '%' followed by 'Y', 'H' or 'E', or -1 when the search runs out of
     * '%' characters.
     */
    private static final int findCode(String text)
    {
        int pos = text.indexOf("%");
        // Guards the character read so that a '%' at the very end of the text is not followed past
        // the string's length.
        int type = text.length() > (pos+1) ? charAtIndex(text, pos+1) : 0;
        while(pos != -1)
        {
            if(type == 89 || type == 72 || type == 69) {
                break;
            }
            pos = text.indexOf("%", pos+1);
            type = text.length() > (pos+1) ? charAtIndex(text, pos+1) : 0;
        }
        return pos;
    }

    /**
     * Runs one frame for the current gameState. Many states use cameraY as a step counter, and
     * that works because changeState resets it to 0. Any exception thrown inside the frame is
     * caught, which ends the frame early and skips the animation and key updates for it.
     */
    public final void update()
        throws Exception
    {
        try {
            switch(gameState)
            {
            case 0:
                // Splash setup: loads resource "/7", builds the single splash sprite, clears the
                // screen, draws the sprite centred, and waits in state 3.
                Sprite.setLayer(2);
                Sprite.setRegion(0, 52);
                Sprite.setRegion(1, 70);
                loadResource("/7");
                menuSprites[0] = createSprite(0, 0);
                releaseCache();
                frameCounter2 = 0;
                cameraY = 0;
                needsRedraw = true;
                setSelection(-1, -1);
                changeState(3);
                setViewport(true, -8 , 17);
                dirtyFlags |= 1;
                dirtyFlags |= 2;
                clearScreen(0);
                menuSprites[0].draw(graphics, 0, getWidth() >> 1, getHeight() >> 1, 0, 0, 0);
                break;

            case 3:
                if(needsRedraw) {
                    clearScreen(0);
                    menuSprites[0].draw(graphics, 0, getWidth() >> 1, getHeight() >> 1, 0, 0, 0);
                }
                // frameCounter2 adds up the frame time, so the splash stays up until about 2700
                // units have passed, whatever the frame rate.
                frameCounter2 += frameDelta;
                if(frameCounter2 >= 2700) {
                    // Language setup always uses the "/EN" prefix with UTF-8, and caches the first
                    // 18 strings of text set 0 in labels.
                    initGameData();
                    selectedLanguage = -1;
                    canRetreat = true;
                    dataPrefix = "/EN";
                    setEncoding("UTF-8");
                    loadText(dataPrefix, 0);
                    for(int i = 0; i < 18; i++) {
                        labels[i] = getString(i);
                    }
                    Animation.load(28);
                    loadData("/0");
                    loadResource("/13");
                    uiSprites[18] = createSprite(8, 0);
                    releaseCache();
                    loadResource("/2");
                    textSprites[0] = createSprite(0, 0);
                    // Shares textSprites[0] as textSprites[2] after giving it frame data from data
                    // block 5 and a height of 3, so both slots draw with the same font.
                    short[] frameData = (short[]) getData(5);
                    textSprites[0].setData(frameData);
                    textSprites[0].height = 3;
                    textSprites[2] = textSprites[0];
                    releaseCache();
                    loadResource("/8");
                    overlaySprites[0] = createSprite(0, 0);
                    // Draws overlay sprite 0 once while its resource is still loaded, before
                    // releaseCache frees that resource.
                    drawSprite(overlaySprites[0], 0, 0, -1, true);
                    overlaySprites[6] = createSprite(6, 0);
                    releaseCache();
                    changeState(4);
                }
                break;

            case 4:
                canRetreat = false;
                needsRedraw = true;
                animating = true;
                setSelection(1, -1);
                loadText(dataPrefix, 5);
                labelText = getString(0);
                loadText(dataPrefix, 2);
                changeState(5);
                break;

            case 5:
                // A press or a back request forces a full redraw and resets the highlighted choice
                // to the first option, with fastMode false.
                if(pressed || backRequested) {
                    backRequested = false;
                    clearKeys();
                    attackPending = false;
                    needsRedraw = true;
                    animating = true;
                    fastMode = false;
                }
                if(needsRedraw) {
                    overlaySprites[6].draw(graphics, 0, getWidth() / 2 , getHeight() / 2, 0);
                    drawSelections();
                    needsRedraw = false;
                    animating = true;
                }
                // fastMode decides which of the two choices, strings 232 and 233, is highlighted
                // in the message box.
                showMessageBox(getString(0), getString(232), getString(233), fastMode);
                // Key states below zero mean held. Any of keys 1, 8, 2 or 14 moves the highlight
                // by toggling fastMode. With none of those held, any of keys 18, 5 or 11 confirms
                // the choice, and with no key held the frame ends.
                if((keyStates[1] >= 0) && (keyStates[8] >= 0) && (keyStates[2] >= 0) && (keyStates[14] >= 0)) {
                    if((keyStates[18] >= 0) && (keyStates[5] >= 0) && (keyStates[11] >= 0)) {
                        break;
                    }
                    needsRedraw = true;
                    // On confirm, the splash sprite is released and the game moves to the loading
                    // screen through state 6.
                    fightGame();
                    menuSprites[0] = null;
                    changeState(6);
                    cameraY = 0;
                    break;
                }
                fastMode = !fastMode;
                animating = true;
                break;

            case 6:
                resetTimer();
                needsRedraw = true;
                setSelection(1, -1);
                changeState(8);
                break;

            case 7:
            {
                int h = 0, l = 0;
                if(needsRedraw) {
                    graphics.drawImage(background, 0, 0, 0);
                    needsRedraw = false;
                }
                graphics.drawImage(background, h, l, 0);
                repaintArea(h, l, getWidth(), getHeight());
                if(tickTimer(500)) {
                    textSprites[2].setFrame(0);
                    textSprites[2].draw(graphics, getString(346), getWidth() >> 1, 290, 33);
                }
                if((keyStates[5] >= 0) && (keyStates[11] >= 0)) {
                    break;
                }
                clearKeys();
                mode = 0;
                needsRedraw = true;
                changeState(9);
                break;
            }

            case 8:
                gameMode = -1;
                // Loading progress, one step per frame. With soundsReady, steps 0 to 9 call
                // prepareSlot and steps 10 to 29 call initCostAt with cameraY minus 10; for
                // example, cameraY 12 calls initCostAt(2). Without soundsReady, each of the 20
                // steps calls initCostAt(cameraY) directly.
                if((cameraY < 10) && soundsReady) {
                    prepareSlot(cameraY++);
                } else {
                    initCostAt(soundsReady ? (cameraY++) - 10 : cameraY++);
                }
                // At step 10 of the first load, the virtual key table is built only when
                // Inventory.findItem() finds something.
                if((cameraY == 10) && soundsReady) {
                    mode = 0;
                    if(Inventory.findItem() != -1) {
                        // Key index to virtual keyboard code
                        dirtyRects = new int[]{
                            0, 21, 32, 23, 24, 25,
                            0, 0, 21, 0, 23, 25,
                            24, 0, 32, 0, 0, 0,
                            25, 26, 0, 0, 0, 0
                        };
                    }
                }
                // The clip is fixed at 240 by 320 rather than taken from getWidth and getHeight.
                graphics.setClip(0, 0, 240, 320);
                if(needsRedraw) {
                    if(background != null) {
                        if(!soundsReady && overlaySprites[6] != null) {
                            overlaySprites[6].draw(screenGraphics, 0, getWidth() >> 1, getHeight() >> 1, 0);
                        }
                        graphics.drawImage(background, 0, 0, 0);
                    } else {
                        overlaySprites[0].draw(graphics, 0, getWidth() >> 1, getHeight() >> 1, 0);
                        overlaySprites[0].draw(graphics, 2, getWidth() >> 1, getHeight() >> 1, 0);
                        overlaySprites[0].draw(graphics, 1, getWidth() >> 1, getHeight() >> 1, 0);
                        textSprites[0].draw(graphics, getString(453), getWidth() >> 1, getHeight() - 2, 33);
                    }
                    needsRedraw = false;
                }
                if(soundsReady) {
                    drawProgressBar(cameraY, 30);
                } else {
                    drawProgressBar(cameraY, 20);
                    if((labelText != null) && (cameraY < 20)) {
                        textSprites[0].draw(graphics, new StringBuffer().append(labelText).append("...").toString(), getWidth() >> 1, 290, 3);
                    }
                }
                // The load ends at 30 steps on the first run and at 20 steps afterwards. Clearing
                // soundsReady here makes every later load take the shorter path.
                if(((cameraY == 20) && !soundsReady) || ((cameraY == 30) && soundsReady)) {
                    if(soundsReady) {
                        uiSprites[18].setFrame(1);
                        soundsReady = false;
                    }
                    // mode selects where the finished load goes: 2 goes to action state 22, 5
                    // resets resources and reselects a menu target before state 9, any other
                    // positive value goes to state 9, and 0 goes to the press-key screen 7.
                    if(mode > 0) {
                        if(mode == 2) {
                            resetActionState();
                            changeState(22);
                        } else {
                            if(mode == 5) {
                                resetResources();
                                if(hardMode) {
                                    // In hard mode, coming from state 28 restarts the menu stack
                                    // at its bottom; otherwise the stack top becomes entry 1.
                                    if(previousState == 28) {
                                        stackTop = 0;
                                        selectTarget(0);
                                    } else {
                                        selectTarget(menuStack[stackTop = 1]);
                                    }
                                } else {
                                    // Outside hard mode, keyCode is set to 50 before reselecting,
                                    // so changeState(9) takes the path that does not start the
                                    // effect on sound channel 0.
                                    keyCode = 50;
                                    selectTarget(menuStack[stackTop = 1]);
                                }
                            }
                            changeState(9);
                            menuEntered = false;
                        }
                    } else {
                        changeState(7);
                    }
                    menuSprites[0] = null;
                    needsRedraw = true;
                    resetState();
                }
                break;

            case 9:
                updateScreen();
                break;

            case 12:
                // Prepares the play loading screen. A fresh session picks a random banner string,
                // from strings 158 onward when the seed is even and from 119 onward when it is
                // odd. A return from battle or menu only resets resources.
                if(!busy2 && !busy3) {
                    if(!inBattle && !inMenu) {
                        startSession();
                        if((seed & 1) == 0) {
                            bannerText = getString(158 + randomInt(0, 10));
                            suffixText = getString(118);
                        } else {
                            bannerText = getString(119 + randomInt(0, 35));
                            suffixText = getString(118);
                        }
                    } else {
                        resetResources();
                    }
                    cameraY = 0;
                } else {
                    cameraY = 0;
                }
                loadText(dataPrefix, 5);
                labelText = getString(0);
                hintText = getString(4);
                needsRedraw = true;
                if(overlaySprites[6] != null) {
                    overlaySprites[6].draw(screenGraphics, 0, getWidth() >> 1, getHeight() >> 1, 0);
                }
                redrawFlags |= 1;
                setSelection(-1, -1);
                changeState(13);
                break;

            case 13:
                // Runs applyState for steps 0 to 23. The bar is drawn with cameraY plus 2 out of
                // 24, so it looks partly filled from the first frame. While paused, cameraY stops
                // and the current step repeats.
                if(cameraY < 24) {
                    applyState(cameraY);
                }
                if(!paused) {
                    cameraY++;
                }
                if(needsRedraw) {
                    graphics.setClip(0, 0, 240, 320);
                    needsRedraw = false;
                }

                if(!busy2 && !busy3) {
                    // The banner and loading art are painted into the off-screen background only
                    // during the first two steps, by swapping graphics to screenGraphics for a
                    // moment, and are then copied to the screen.
                    if(cameraY <= 1) {
                        Graphics saveGraphics = graphics;
                        graphics = screenGraphics;
                        overlaySprites[6].draw(screenGraphics, 0, getWidth() >> 1, getHeight() >> 1, 0);
                        if(bannerText != null) {
                            textSprites[3].setFrame(5);
                            if(suffixText != null) {
                                textSprites[3].draw(graphics, suffixText, 120, 12, 17);
                            }
                            drawLabelAligned(textSprites[0], 0, bannerText, getWidth() >> 1, (getHeight() >> 1) + (getHeight() >> 4) - 18, getWidth() + 0, getHeight(), 0, 3);
                        }
                        graphics = saveGraphics;
                        graphics.drawImage(background, 0, 0, 0);
                    }
                    drawBackground();
                } else {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    // While busy2 or busy3 is set, a list of each active member's label and cost
                    // is shown instead, with rows advancing two line spacings each.
                    int rowY = 80 + textSprites[2].spacing;
                    textSprites[0].setFrame(0);
                    for(int i = 0; i < player.count; i++) {
                        if(player.hasItem(i) && player.getActor(i).isActive()) {
                            rowY += textSprites[2].spacing;
                            rowY += textSprites[2].spacing;
                            textSprites[0].setFrame(0);
                            textSprites[0].draw(graphics, player.getActor(i).label, 20, rowY, 20);
                            textSprites[0].draw(graphics, String.valueOf(player.getActor(i).getCost()), 140, rowY, 20);
                        }
                    }
                }
                if(cameraY < 24) {
                    drawProgressBar(cameraY + 2, 24);
                    textSprites[0].draw(graphics, new StringBuffer().append(labelText).append("...").toString(), getWidth() >> 1, 290, 3);
                }
                if(cameraY < 24) {
                    if(busy2) {
                        if(tickTimer(500)) {
                            textSprites[0].setFrame(0);
                        } else {
                            textSprites[0].setFrame(2);
                        }
                    } else if(!busy3) {
                    }
                }
                else
                {
                    // After all 24 steps, the hint blinks every 500 units of frame time, and any
                    // key ends the loading screen.
                    if(tickTimer(500)) {
                        drawLabelFramed(textSprites[0], 0, hintText, getWidth() >> 1, 290, getWidth(), 20, 0, 2, 3);
                    }
                    if(hasKeyInput()) {
                        clearKeys();
                        // Saves the game state when the step is not yet confirmed and the player
                        // is at stage 1.
                        if(!confirmed && (player.stage == 1)) {
                            packGameState(true);
                        }
                        hintText = null;
                        cameraX2 = -1;
                        lastMessage = null;
                        blocked = false;
                        actionCount = 0;
                        // A return from battle, menu or exit request pops the menu stack if
                        // needed, restores pendingAbility as the phase and goes straight to play
                        // state 16. resuming stays true only for a menu return, which stops
                        // updateGame2 from running in state 16.
                        if(inBattle || inMenu || exitRequested2) {
                            if(inBattle) {
                                inBattle = false;
                            }
                            if(inMenu) {
                                selectEntry(menuStack[--stackTop]);
                                loadText(dataPrefix, 2);
                                resuming = true;
                            }
                            if(exitRequested2) {
                                exitRequested2 = false;
                            }
                            if(!inMenu) {
                                resuming = false;
                            } else {
                                inMenu = false;
                            }
                            needsRedraw = true;
                            setPhase(pendingAbility);
                            changeState(16);
                            confirmed = false;
                            canContinue = false;
                        } else {
                            // Otherwise phase 1 goes straight to play after updateLevelState, and
                            // any other phase goes through setup state 15.
                            if(player.phase == 1) {
                                updateLevelState(true, true);
                                changeState(16);
                                confirmed = false;
                                canContinue = false;
                            } else {
                                changeState(15);
                            }
                        }
                    }
                }
                graphics.setClip(0, 0, 240, 320);
                flush();
                // Sleeps 20 ms every frame of the loading screen, on top of the normal frame
                // timing.
                Thread.sleep(20L);
                break;

            case 15:
                redrawFlags |= 8;
                redrawFlags |= 1;
                // Only one of the busy flags is cleared per pass, busy2 first.
                if(busy2 || busy3) {
                    if(busy2) {
                        busy2 = false;
                    } else if(busy3) {
                        busy3 = false;
                    }
                } else if(!confirmed && !canContinue) {
                    resetStats();
                    hasDoubleJump = true;
                    setState((byte)0, getString(7));
                } else {
                    hasDoubleJump = false;
                }
                resuming = false;
                needsRedraw = true;
                setSelection(4, -1);
                setPhase((byte)1);
                changeState(16);
                pendingSelection = -1;
                confirmed = false;
                playEffect(0, 4, 1, fastMode ? 100 : 0, 0);
                canContinue = false;
                break;

            case 16:
                if(!resuming)
                    updateGame2();
                updateGame();
                break;

            case 19:
                loadStrings();
                changeState(4);
                break;

            case 20:
                quitGame();
                break;

            case 21:
            {
                // Map pressed keys to virtual keyboard codes
                int keyValue = 0;
                // Scans every mapped key index, consuming each pressed one. When several are down
                // at once, the highest index wins.
                for(int index = 0; index != dirtyRects.length; index++)
                {
                    if(isKeyDown(index))
                    {
                        keyValue = dirtyRects[index];
                        consumeKey(index);
                    }
                }

                // Key 18 overrides the table with code 25 and also consumes key 5. Otherwise key
                // 19 gives code 26.
                if(!isKeyDown(18))
                {
                    if(isKeyDown(19))
                    {
                        keyValue = 26;
                        consumeKey(19);
                    }
                } else {
                    keyValue = 25;
                    consumeKey(5);
                    consumeKey(18);
                }

                Inventory.draw(graphics);

                if(Inventory.getCount() == 0)
                {
                    textSprites[0].draw(graphics, getString(0), getWidth()/2, getHeight()/2 - textSprites[0].height - 2, 33);
                }

                // When the inventory accepts the code, the game runs the loading screen again with
                // mode 1, which sends it to state 9 when done, and resets the cursor and
                // selection.
                if(Inventory.consume(keyValue))
                {
                    cameraY = 0;
                    mode = 1;
                    changeState(8);
                    needsRedraw = true;
                    cursorEntry = 0;
                    selectionIndex = 0;
                }
                break;
            }

            case 22:
                advanceAction();
                break;

            case 25:
                resetState();
                updateCompletion();
                drawProgress();
                break;

            case 26:
                updateFrame();
                drawProgress();
                break;

            case 27:
                startGame();
                break;

            case 28:
                startLoading();
                break;

            case 34:
                paintScreen();
                handleSelection();
                break;

            case 42:
                showIntro();
                break;

            case 44:
                handleInput();
                drawHeader2();
                break;

            default:
                break;
            }
            // Clears bit 0 of updateFlags after every handled frame.
            updateFlags &= -2;
            Animation.update();
            handleKeys();

            // On the loading screen, free and total heap are printed in KB at the top-left corner,
            // and then garbage collection is requested 20 times.
            if(gameState == 8) {
                // Memory readout on the loading screen
                int freeKb = (int)(Runtime.getRuntime().freeMemory() / 1024L);
                int totalKb = (int)(Runtime.getRuntime().totalMemory() / 1024L);
                graphics.drawString("FREE=" + freeKb + "K | TOTAL:" + totalKb + "K", 0, 0, 20);

                for(int i = 0; i < 20; i++)
                {
                    System.gc();
                }
            }
        } catch(Exception e) {
        }
    }

    /**
     * Every state switch passes through here. It zeroes cameraY, records previousState, and
     * manages sound channel 0: states 8, 26, 13 and 3 stop it. Entering state 7, or entering state
     * 9 with keyCode 0 while the channel is silent and the previous state was not 7, starts effect
     * 0, first setting animation slot 0 if it is empty. States 16, 37 and 34 set menuEntered.
     */
    private static final void changeState(int toState)
    {
        cameraY = 0;
        previousState = gameState;
        gameState = toState;
        if(gameState == 8) {
            pendingSelection = -1;
        }
        if(gameState == 12) {
            needsRedraw = true;
            setSelection(-1, -1);
        } else
        if((gameState != 8) && (gameState != 26) && (gameState != 13) && (gameState != 3)) {
            if((gameState != 7) && ((gameState != 9) || (keyCode != 0) || isSoundPlaying(0) || (previousState == 7))) {
                if((gameState == 16) || (gameState == 37) || (gameState == 34)) {
                    menuEntered = true;
                }
            } else {
                if(Animation.getSlot(0) == -1) {
                    Animation.set(0, 0, 0);
                }
                playEffect(0, 0, 1, fastMode ? 100 : 0, 0);
            }
        } else {
            stopSound(0);
        }
    }

    /**
     * Multi-tap text entry of up to 8 characters, using keys 6 to 15 with keypadLetters[key - 6].
     * A press appends that key's first letter when it is a different key from the last, when the
     * key has one letter, or when more than 800 units have passed since the last press. Otherwise
     * it cycles the last character. Example with a three-letter key pressed quickly: the first
     * press appends letter 0 and maxLevel becomes 1; the next two presses replace it with letters
     * 1 and 2; a fourth press wraps back to letter 0. Returns true when the buffer changed.
     */
    private static boolean handleTextInput()
    {
        boolean result = false;
        animFrames += frameDelta;
        bossHp = readKey();
        if((bossHp >= 6) && (bossHp <= 15)) {
            if((textBuffer.length() < 8) && ((bossHp != bossPhase) || (keypadLetters[bossHp - 6].length == 1) || (animFrames > 800))) {
                textBuffer.append(keypadLetters[bossHp - 6][0]);
                animFrames = 0;
                maxLevel = 0;
            } else if(textBuffer.length() <= 8) {
                if(maxLevel >= keypadLetters[bossHp - 6].length) {
                    maxLevel = 0;
                }
                if(textBuffer.length() > 0) {
                    textBuffer.setCharAt(textBuffer.length() - 1, keypadLetters[bossHp - 6][maxLevel]);
                }
            }
            bossPhase = bossHp;
            maxLevel = (maxLevel + 1) % keypadLetters[bossHp - 6].length;
            animFrames = 0;
            result = true;
        } else if(keyStates[17] < 0) {
            animFrames = 0;
            if(textBuffer.length() > 0) {
                textBuffer.deleteCharAt(textBuffer.length() - 1);
                bossPhase = 0;
                maxLevel = 0;
                result = true;
            }
        }
        // Reaching a length of 3 enables selection 1 and a length of 2 disables it. Both use
        // column 5 of the current stage entry in stageTable.
        if(result && ((textBuffer.length() == 2) || (textBuffer.length() == 3))) {
            needsRedraw = true;
            if(textBuffer.length() == 3) {
                setSelection(1, stageTable[menuStack[stackTop]][5]);
            } else {
                setSelection(-1, stageTable[menuStack[stackTop]][5]);
            }
        }
        return result;
    }

    /**
     * Does nothing while player.state is 2. Every present actor is reset, and only the actors that
     * can act are also updated.
     */
    private static void updateUnits()
    {
        if(player.state == 2) {
            return;
        }
        for(int index = 0; index < player.count; index++) {
            if(!player.isPresent(index)) {
                continue;
            }
            Actor2 actor;
            if((actor = player.getActor(index)).canAct()) {
                actor.reset();
                actor.update();
            } else {
                actor.reset();
            }
        }
    }

    /**
     * Restarts the shared blink used by tickTimer, beginning in the off phase.
     */
    private static void resetTimer()
    {
        delayFrames = 0;
        blinkOn = false;
    }

    // Toggles every incrementtime ms of frame time
    private static boolean tickTimer(int incrementtime)
    {
        // delayFrames and blinkOn are shared by every caller. With a 500 limit and 50 units per
        // frame, the phase flips on the 11th frame, because the test is strictly greater than 500.
        delayFrames += frameDelta;
        if(delayFrames > incrementtime) {
            delayFrames = 0;
            blinkOn = !blinkOn;
        }
        return blinkOn;
    }

    protected final void resetView()
    {
        super.resetView();
    }

    /**
     * Any key action other than -1 or 0 counts as input.
     */
    private static boolean hasKeyInput()
    {
        int keyAction;
        if((keyAction = getKeyAction()) == -1 || keyAction == 0) {
            return false;
        }
        return true;
    }

    /**
     * Stores the effect type in cameraX2, a fixed value of 600 in cameraY2, and the effect value
     * in cameraZoom. State 13 clears cameraX2 back to -1.
     */
    private static void setHitEffect(int effectType, int effectValue)
    {
        cameraX2 = effectType;
        cameraY2 = 600;
        cameraZoom = effectValue;
    }

    /**
     * Always reports ready.
     */
    private static boolean isReady()
    {
        return true;
    }
}
