/*
 * Runs the game's per-tick logic as a two-level state machine over shared static fields.
 * updateState copies nextState and nextSubState into state and subState once a frame delay has
 * passed, then calls one handler per state, and updateGame dispatches again on subState.
 * loadNextStep spreads the loading of a table over many ticks, one slice per call, so each tick
 * stays short and System.gc runs between slices. Story, duel, quick and free-play flows move
 * between the result, intro, confirm and unlock screens by calling setState and then restarting
 * loading at loadingStep 0. Chips, bankroll and unlocks live on the profile player and are stored
 * through saveProfile and saveProgress.
 */
package unnamed;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements GameListener, Runnable {
    static long lastTime = 0L;
    boolean roundStarted;
    static boolean muted = false;
    static boolean bidMade = false;
    static String statusText = "";
    static int scrollOffset = 0;
    static boolean menuRequested = false;
    static boolean gameCompleted = false;
    static int menuIndex = 0;
    public static boolean suspended = false;
    public static boolean storyDuel;
    static boolean storyContinued = false;
    static boolean checkPending;
    static boolean cardsDealt;
    static boolean vibration;
    public static Sprite font;
    public static Sprite titleFont;
    static Image backgroundImage;
    static int mode;
    /**
     * Index of the next loadNextStep case. Setting it to 0 starts a load, and the default case
     * leaves it at 0 again because it sets -1 just before the shared increment.
     */
    static int loadingStep;
    public static Random randomGen = new Random();
    /**
     * Seat of the human player; loading step 3 sets it to 4, after the opponent seats 0 to 3.
     */
    public static int humanIndex;
    static long pauseTime = 0L;
    public static boolean exitRequested = false;
    /**
     * Input bits read by the handlers through masks such as 0x10000 and 0x4020; resetKeys is
     * called right before most screen changes.
     */
    static int keyState = 0;
    /**
     * Loading steps 6 to 9 open "/2" only while this is null, so they share one open resource
     * until step 9 closes it.
     */
    static String currentResource;
    public static boolean fullRepaint;
    public static boolean repaintRequested;
    public static CardPlayer profile;
    public static boolean duelMode;
    public static int gameType;
    /**
     * Requested screen; updateState copies it into state, and nextSubState into subState, once the
     * frame delay has run out.
     */
    public static int nextState;
    public static int state;
    public static int subState;
    public static int nextSubState;
    static int tableStyle;
    static int rowCount;
    static int selectedIndex;
    /**
     * Three stake sizes, each the start chips divided by the matching stakeDivisors entry using
     * integer division.
     */
    static int[] betLevels = new int[3];
    static boolean showHelp;
    static int unlockedIndex;
    static int opponentIndex;
    static int dealerIndex;
    static boolean gameLoaded;
    static boolean cardSelected;
    static boolean trumpChosen;
    static boolean passed;
    static boolean knocked;
    static boolean blinking;
    static boolean menuOpened;
    static boolean menuActive;
    static long blinkTime;
    static int blinkFrame;
    static boolean dealAnimating;
    static boolean collecting;
    static boolean autoPlay;
    static int selectedCard;
    static int previousCard;
    static int highlightedCard;
    static int cursorX;
    static int turnCount;
    static int cursorY;
    static int trickCount;
    static int passCount;
    static boolean firstRound;
    static String messageText;
    /**
     * Counts ticks on which promotion ran; the handlers treat 1 as the first frame of a screen and
     * do one-time setup and repaint there.
     */
    static int stateFrames;
    static Sprite cardsSprite = null;
    static Sprite duelTableSprite;
    static Sprite tableSprite;
    static Sprite dealerSprite = null;
    static Sprite iconSprite = null;
    static Sprite arrowSprite = null;
    static Sprite buttonSprite = null;
    static Sprite duelOverlay;
    static Sprite[] playerFrames = new Sprite[5];
    static Animation dealerAnimation;
    static int potAmount;
    static Sprite[] portraitSprites = new Sprite[4];
    /**
     * Raw portrait pixels kept after the portrait sprite is dropped, sized width times height from
     * portraitWidths and portraitHeights.
     */
    static short[][] portraitPixels = new short[4][];
    static byte[] portraitWidths = new byte[4];
    static byte[] portraitHeights = new byte[4];
    static Sprite[] faceSprites = new Sprite[4];
    static Animation[] portraitAnimations = new Animation[4];
    /**
     * Per-opponent countdowns, set to 600 at the start of each game for seats 0 to playerCount -
     * 2.
     */
    static short[] playerTimers = new short[4];
    static boolean[] playerTimedOut = new boolean[4];
    static short turnTimer;
    static boolean showScore;
    static boolean showResult;
    static int winnerIndex;
    static long resultTime;
    static int frameDelay;
    /**
     * updateState holds back promotion while this is at most frameDelay, counting it up by one per
     * held tick.
     */
    static int delayCounter;
    static int[] playerBids = new int[4];
    /**
     * Character forced into seat 0 on a duel-mode rematch; -1 means none, and declining a confirm
     * screen sets it back to -1.
     */
    static int chosenOpponent = -1;
    static int dialogType;
    /**
     * Last tableStyle built by applyTableStyle; -1 forces a rebuild, and loading step 1 sets -1 so
     * each new game applies the style again.
     */
    int appliedTableStyle = -1;
    /**
     * Next card index for preloadNextCard; a negative value, or 208 and above, makes the call do
     * nothing.
     */
    static int preloadIndex = -1;
    static int focusCard;
    static int scoreX;
    static int scoreY;
    static int scoreWidth;
    static int scoreHeight;
    /**
     * Five table slots; when loading ends, each is set to -1 through slotOrder.
     */
    static int[] cardSlots = new int[5];
    static byte playerCount;
    static int menuScroll;
    static int menuTop;
    static int menuBottom;
    public static int dialogWidth = 80;
    public static int dialogHeight = 115;
    static int dialogX;
    static int dialogY;
    /**
     * Seats 0 to 3 hold opponents and seat 4 the human. Loops over 0..3 or 0..4 read every seat
     * without null checks, so loading steps 2 and 3 must fill them first.
     */
    static CardPlayer[] players;
    static int activePlayers;
    static final int[] opponentNameTexts;
    static final int[] opponentGreetingTexts;
    static final int[] opponentPhraseCounts;
    static final int[][] opponentPhrases;
    static final int[] portraitResources;
    static final int[] faceResources;
    static final int[] frameResources;
    static final int[] opponentStyles;
    static final int[] outerSeatCharacters;
    static final int[] innerSeatCharacters;
    static final int[][] storyLineups;
    static final int[] storyRivals;
    static final int[] stageStartChips;
    static final int[] stakeDivisors;
    static final int[] unlockThresholds;
    static final int[] slotOrder;
    static final int[] blinkTexts;
    static final int deckCount;
    static int layoutMode;
    static final int screenWidth;
    static final int screenHeight;
    static final int marginTop;
    static final int marginBottom;
    static final int lineHeight;
    static int rematchMode;
    static int freePlayGame;
    static final int quickGame;
    static final int storyGame;
    static byte dealSpeed;
    static boolean confirmChoice;
    static boolean skipFaces;
    static int launchMode;

    // Loads one step of a new game per call; loadingStep advances after each call.
    private void loadNextStep() {
        // Each case does one slice of work and breaks to the shared System.gc and loadingStep++ at
        // the end. Step 0 does nothing, which gives one idle tick after loadingStep is set to 0.
        switch (loadingStep) {
            case 0:
                break;
            case 1:
                clearTable();
                setSoftKeys(loadText(0, 217), loadText(0, 217));
                dealSpeed = 12;
                collecting = false;
                dealAnimating = false;
                blinking = false;
                menuRequested = false;
                menuActive = false;
                selectedCard = 0;
                previousCard = selectedCard;
                highlightedCard = -1;
                focusCard = -1;
                cardSelected = false;
                appliedTableStyle = -1;
                turnCount = 0;
                turnTimer = 50;
                // Only the opponent timers are reset: playerCount - 1 entries, starting at seat 0.
                for (int i = 0; i < playerCount - 1; i++) {
                    playerTimers[i] = 600;
                    playerTimedOut[i] = false;
                }
                roundStarted = false;
                trumpChosen = false;
                passed = false;
                knocked = false;
                bidMade = false;
                potAmount = 0;
                blinkTime = 0L;
                blinkFrame = 0;
                trickCount = 0;
                showScore = false;
                showResult = false;
                passCount = 0;
                firstRound = true;
                winnerIndex = -1;
                resultTime = 0L;
                cardsDealt = false;
                // -1 marks a seat that has not bid yet.
                for (int i = 0; i < 4; i++) {
                    playerBids[i] = -1;
                }
                break;
            case 2:
                // Only empty seats get a new opponent, so a seat that is already filled keeps its
                // character.
                for (int seat = 0; seat < 4; seat++) {
                    if (players[seat] == null) {
                        int character;
                        if (gameType != storyGame) {
                            // In a non-story duel, seat 0 takes the first unlocked character from
                            // 0 to 6 that has not been used in a duel, skipping 1 and 4, and marks
                            // it used. If every such character is used, a random unlocked one
                            // other than 1 and 4 is drawn. Seats 1 to 3 still go through the
                            // branches below.
                            if (duelMode && seat == 0) {
                                character = -1;
                                for (int candidate = 0; candidate < 7; candidate++) {
                                    if (profile.unlockedCharacters[candidate] && !profile.usedDuelCharacters[candidate] && candidate != 1 && candidate != 4) {
                                        profile.usedDuelCharacters[candidate] = true;
                                        character = candidate;
                                        break;
                                    }
                                }
                                if (character == -1) {
                                    do {
                                        character = Math.abs(randomGen.nextInt()) % 7;
                                    } while (!profile.unlockedCharacters[character] || character == 1 || character == 4);
                                }
                                opponentIndex = seat;
                            } else if (seat != 0 && seat != 3) {
                                // Seats 1 and 2 draw from the two inner characters. They take an
                                // unlocked, unused one first and mark it used; otherwise they draw
                                // a random unlocked one, and seat 2 rejects the character already
                                // at seat 1.
                                character = -1;
                                for (int candidate = 0; candidate < 2; candidate++) {
                                    if (profile.unlockedCharacters[innerSeatCharacters[candidate]] && !profile.usedCharacters[innerSeatCharacters[candidate]]) {
                                        profile.usedCharacters[innerSeatCharacters[candidate]] = true;
                                        character = innerSeatCharacters[candidate];
                                        break;
                                    }
                                }
                                if (character == -1) {
                                    do {
                                        character = innerSeatCharacters[Math.abs(randomGen.nextInt()) % 2];
                                    } while (!profile.unlockedCharacters[character] || seat != 1 && players[1].character == character);
                                }
                            } else {
                                // Seats 0 and 3 draw from the three outer characters the same way,
                                // and seat 3 rejects the character at seat 0.
                                character = -1;
                                for (int candidate = 0; candidate < 3; candidate++) {
                                    if (profile.unlockedCharacters[outerSeatCharacters[candidate]] && !profile.usedCharacters[outerSeatCharacters[candidate]]) {
                                        profile.usedCharacters[outerSeatCharacters[candidate]] = true;
                                        character = outerSeatCharacters[candidate];
                                        break;
                                    }
                                }
                                if (character == -1) {
                                    do {
                                        character = outerSeatCharacters[Math.abs(randomGen.nextInt()) % 3];
                                    } while (!profile.unlockedCharacters[character] || seat != 0 && players[0].character == character);
                                }
                            }
                        } else {
                            // Story games use the fixed lineup for the current stage and seat.
                            character = storyLineups[profile.stage][seat];
                        }
                        // In a story duel every empty seat gets the stage rival, which overrides
                        // the lineup.
                        if (storyDuel && gameType == storyGame) {
                            character = storyRivals[profile.stage];
                        }
                        // A duel-mode rematch forces the chosen opponent over every choice above.
                        if (chosenOpponent != -1 && launchMode == rematchMode && duelMode) {
                            character = chosenOpponent;
                        }
                        int style = opponentStyles[character];
                        // The lines below read players[seat], so addPlayer is expected to place
                        // the new player in this seat.
                        addPlayer(new CardPlayer("", style, true));
                        players[seat].character = character;
                        players[seat].displayName = loadText(0, opponentNameTexts[character]);
                        loadText(0, opponentGreetingTexts[character]);
                        // Picks one of the character's phrase ids at random, modulo that
                        // character's phrase count.
                        int phraseIndex = Math.abs(randomGen.nextInt()) % opponentPhraseCounts[character];
                        players[seat].phrase = opponentPhrases[character][phraseIndex];
                        players[seat].eliminated = false;
                        // Story opponents start with the stage's chip count, and all other
                        // opponents with 500.
                        players[seat].setChips(gameType == storyGame ? stageStartChips[profile.stage] : 500);
                    }
                }
                break;
            case 3:
                {
                    humanIndex = 4;
                    if (players[humanIndex] == null) {
                        addPlayer(profile);
                    }
                    players[humanIndex].eliminated = false;
                    int startChips = gameType == storyGame ? stageStartChips[profile.stage] : 500;
                    players[humanIndex].setChips(startChips);
                    players[humanIndex].bet = 0;
                    // Story games settle the bankroll further below. Other games take the start
                    // chips from the bankroll, which drops to 0 when it cannot cover them: a
                    // bankroll of 1200 with 500 start chips leaves 700, and a bankroll of 300
                    // leaves 0.
                    if (gameType == storyGame) {
                        players[humanIndex].bet = 0;
                        if (storyDuel) {
                            duelMode = true;
                        }
                    } else if (players[humanIndex].bankroll > startChips) {
                        players[humanIndex].bankroll -= startChips;
                    } else {
                        players[humanIndex].bankroll = 0;
                    }
                    // In duel mode only seat 0 plays: seats 1 to 3 are marked out with no chips,
                    // and hands are reset only in the non-duel branch.
                    for (int i = 0; i < 4; i++) {
                        if (!duelMode) {
                            players[i].resetHand();
                        } else if (duelMode && i != 0) {
                            players[i].eliminated = true;
                            players[i].setChips(0);
                        }
                    }
                    // A continued story restores saved progress instead of paying the stake again.
                    // A fresh story pays the stake from the bankroll like the other modes and
                    // saves at once.
                    if (gameType == storyGame) {
                        if (storyContinued) {
                            restoreProgress();
                        } else {
                            if (players[humanIndex].bankroll > startChips) {
                                players[humanIndex].bankroll -= startChips;
                            } else {
                                players[humanIndex].bankroll = 0;
                            }
                            saveProgress();
                        }
                    }
                    // Integer division: if a divisor were 20, 500 start chips would give a level
                    // of 25.
                    for (int i = 0; i < 3; i++) {
                        betLevels[i] = startChips / stakeDivisors[i];
                    }
                    initRound();
                    break;
                }
            case 4:
                {
                    // Duel mode swaps the table sprite for the overlay from "/3" and skips the
                    // per-seat frames below.
                    if (duelMode) {
                        if (tableSprite != null) {
                            tableSprite = null;
                        }
                        openResource("/3");
                        duelOverlay = new Sprite();
                        duelOverlay.load(readResource(1), 0, true);
                        closeResource();
                        break;
                    }
                    if (duelTableSprite != null) {
                        duelTableSprite = null;
                    }
                    openResource("/2");
                    loadTableGraphics();
                    for (int i = 0; i < 4; i++) {
                        playerFrames[i] = new Sprite();
                        // Seats 2 and 3 use mirrored frames.
                        if (i == 3 || i == 2) {
                            playerFrames[i].mirrored = true;
                        }
                        playerFrames[i].load(readResource(frameResources[players[i].character]), 0, false);
                    }
                    // The fifth frame comes from resource 11 and is not tied to a character.
                    playerFrames[4] = new Sprite();
                    playerFrames[4].load(readResource(11), 0, false);
                    closeResource();
                    break;
                }
            case 5:
                // Portraits load in every duel. In a non-duel story game they load only on a new
                // unlock or when the story is not being continued, and quick and free-play tables
                // skip them.
                if ((gameType != storyGame || duelMode || profile.newUnlock || !storyContinued) && (gameType == storyGame || duelMode)) {
                    openResource("/3");
                    // In duel mode the loop stops after seat 0.
                    for (int i = 0; i < 4 && (!duelMode || i == 0); i++) {
                        int resource = portraitResources[players[i].character];
                        portraitSprites[i] = new Sprite();
                        portraitSprites[i].load(readResource(resource), 0, true);
                        // Outside duels only the pixels are kept: they are copied into
                        // portraitPixels and the sprite is dropped. In a duel the sprite stays and
                        // drives an Animation.
                        if (!duelMode) {
                            portraitWidths[i] = (byte) portraitSprites[i].frameWidth(0);
                            portraitHeights[i] = (byte) portraitSprites[i].frameHeight(0);
                            portraitPixels[i] = new short[portraitWidths[i] * portraitHeights[i]];
                            System.arraycopy(portraitSprites[i].getPixels(0, 0), 0, portraitPixels[i], 0, portraitPixels[i].length);
                            portraitSprites[i] = null;
                        } else {
                            portraitAnimations[i] = new Animation(portraitSprites[i]);
                        }
                    }
                    closeResource();
                }
                if (!duelMode) {
                    loadTableGraphics();
                }
                break;
            case 6:
                if (duelMode) {
                    // The duel table comes from resource 0 of "/3", and the normal table sprite is
                    // released.
                    openResource("/3");
                    tableSprite = null;
                    duelTableSprite = new Sprite();
                    duelTableSprite.load(readResource(0), 0, false);
                    closeResource();
                }
                // The dealer sprite is cached across games, but its Animation is rebuilt every
                // time. A "/2" resource opened here stays open for the following steps.
                if (dealerSprite == null) {
                    openResource("/2");
                    dealerSprite = new Sprite();
                    dealerSprite.load(readResource(0), 0, false);
                }
                dealerAnimation = new Animation(dealerSprite);
                if (!duelMode) {
                    duelTableSprite = null;
                    // Opens "/2" only if the dealer load above did not already open it.
                    if (currentResource == null) {
                        openResource("/2");
                    }
                    tableSprite = new Sprite();
                    tableSprite.load(readResource(3), 0, false);
                }
                break;
            case 7:
                // The card sprite is loaded once and then reused by later games.
                if (cardsSprite == null) {
                    if (currentResource == null) {
                        openResource("/2");
                    }
                    cardsSprite = new Sprite();
                    cardsSprite.load(readResource(2), 0, false);
                }
                break;
            case 8:
                // If both sprites are already cached there is nothing to load, and the break still
                // reaches the gc and the step increment.
                if (arrowSprite != null && buttonSprite != null) {
                    break;
                }
                if (currentResource == null) {
                    openResource("/2");
                }
                arrowSprite = new Sprite();
                arrowSprite.load(readResource(4), 0);
                buttonSprite = new Sprite();
                buttonSprite.load(readResource(5), 0);
                break;
            case 9:
                if (iconSprite == null) {
                    if (currentResource == null) {
                        openResource("/2");
                    }
                    iconSprite = new Sprite();
                    iconSprite.load(readResource(1), 0, false);
                }
                // Closes the "/2" resource left open by steps 6 to 9, whether or not this step
                // loaded anything.
                closeResource();
                break;
            case 10:
                {
                    // Faces come from "/6": one in a duel, four otherwise.
                    openResource("/6");
                    for (int i = 0; i < (duelMode ? 1 : 4); i++) {
                        faceSprites[i] = new Sprite();
                        int resource = faceResources[players[i].character];
                        faceSprites[i].load(readResource(resource), 0);
                    }
                    closeResource();
                    stateFrames = 0;
                    fullRepaint = false;
                    // skipFaces moves loadingStep two ahead. Since 11 and 12 both fall to the
                    // default branch, either path finishes on the next call.
                    if (skipFaces) {
                        loadingStep++;
                    }
                    break;
                }
            default:
                // Picks the first screen. A new story unlock goes to state 5 and a fresh story to
                // state 6; a continued story, a duel or any other game goes straight to play in
                // state 2.
                if (gameType == storyGame && !duelMode) {
                    if (profile.newUnlock) {
                        setState(5);
                        profile.newUnlock = false;
                    } else if (!storyContinued) {
                        setState(6);
                    } else {
                        setState(2);
                    }
                } else {
                    setState(2);
                }
                playMusic(1);
                // cardsSprite must already have been loaded by step 7.
                cardsSprite.selectFrame(0);
                // -1 plus the increment below leaves loadingStep at 0 for the next load.
                loadingStep = -1;
                gameLoaded = true;
                resetKeys();
                // Every table slot and both of the human's held cards start empty (-1).
                for (int i = 0; i < 5; i++) {
                    cardSlots[slotOrder[i]] = -1;
                }
                players[humanIndex].heldCards[0] = -1;
                players[humanIndex].heldCards[1] = -1;
                break;
        }
        System.gc();
        loadingStep++;
    }

    // Adds the next of the 208 cards (four decks) to the human player's hand.
    private static void preloadNextCard() {
        // A fresh pass starting at index 0 clears the human hand first.
        if (preloadIndex == 0) {
            players[humanIndex].clearCards();
        }
        // Index i maps to suit i % 4, rank (i / 4) % 13 and deck i / 52, so 57 gives suit 1, rank
        // 1, deck 1, and the 208 indices cover four 52-card decks.
        if (preloadIndex >= 0 && preloadIndex < 208) {
            CardPlayer.nextSuit = preloadIndex % 4;
            CardPlayer.nextRank = preloadIndex / 4 % 13;
            CardPlayer.nextDeck = preloadIndex / 52;
            players[humanIndex].addNextCard();
            preloadIndex++;
        }
    }

    /**
     * Runs once per tick: first advances the screen state machine, then runs the handler for the
     * current state.
     */
    private void updateState() {
        // While a message (state 3) has loading (state 1) queued, promotion is skipped and the
        // message handler keeps running.
        if (nextState != 1 || state != 3) {
            // The state-2 transition update runs on every tick, even while the frame delay is
            // holding.
            if (state == 2) {
                updateTransition();
            }
            // Ticks are held until delayCounter passes frameDelay, and during play (state 2) the
            // 0x10000 bit cuts the wait short. delayCounter is not reset here, so once the delay
            // is past, every tick promotes and advances stateFrames.
            if (delayCounter <= frameDelay && (state != 2 || (keyState & 0x10000) == 0)) {
                delayCounter++;
                return;
            }
            stateFrames++;
            subState = nextSubState;
            state = nextState;
        }
        // States without a case, such as 4, 8 and 12, do nothing.
        switch (state) {
            case 1:
                loadNextStep();
                return;
            case 2:
                updateGame();
                return;
            case 3:
                updateMessage();
                return;
            case 5:
                updateStoryIntro();
                return;
            case 6:
                updateStoryStart();
                return;
            case 7:
                updateRoundResult();
                return;
            case 9:
                updateNewGameConfirm();
                return;
            case 10:
                updateDuelIntro();
                return;
            case 11:
                updateGameComplete();
                return;
            case 13:
                updateUnlock();
                break;
            case 14:
            case 15:
                updateRestartConfirm();
                return;
            default:
                break;
        }
    }

    /**
     * Per-tick play logic: handles the dialog key, pending checks, the blinking prompt and the
     * in-game menu, then dispatches on subState.
     */
    private void updateGame() {
        // The 0x10000 bit opens a dialog in state 3 with a duel or table text, except on the first
        // frame and inside subState 11; the return skips the rest of the tick.
        if ((keyState & 0x10000) != 0 && stateFrames > 0 && subState != 11) {
            resetKeys();
            if (duelMode) {
                showPopup(0, 120, 10, 8, 1106047);
            } else {
                showPopup(0, 120, 10, 8, 34398);
            }
            setState(3);
            setMenuIndex(0);
            dialogType = 2;
            playSound((byte) 9);
            return;
        }
        // The flag is cleared before the check, so the check runs once per request, and a true
        // result ends the tick.
        if (checkPending) {
            checkPending = false;
            if (processPendingCheck()) {
                return;
            }
        }
        // Every 200 ms the prompt text cycles through blinkTexts 0, 1, 2, 3 and back to 0.
        if (blinking && System.currentTimeMillis() - blinkTime > 200L) {
            loadText(0, blinkTexts[blinkFrame]);
            blinkFrame = blinkFrame == 3 ? 0 : blinkFrame + 1;
            blinkTime = System.currentTimeMillis();
        }
        // The 0x2040 bits open the menu once the human's turn is over or a menu was requested.
        // This is blocked during subStates 1, 2, 5, 8 and 10 and in duel mode. Opening it stops
        // the dealer animation and starts the blink at frame 0.
        if ((keyState & 0x2040) != 0 && (players[humanIndex].turnOver || menuRequested) && subState != 5 && subState != 1 && subState != 2 && subState != 8 && subState != 10 && !duelMode) {
            blinking = true;
            menuOpened = true;
            menuRequested = false;
            setSoftKeys(loadText(0, 217), loadText(0, 215));
            loadText(0, blinkTexts[0]);
            dealerAnimation.active = false;
            menuActive = true;
            blinkTime = System.currentTimeMillis();
        }
        // SubState 12 and any unlisted subState do nothing this tick.
        switch (subState) {
            case 1:
                updateDealing();
                return;
            case 2:
                updateShuffle();
                return;
            case 3:
                updateBetting();
                return;
            case 4:
                updateDiscard();
                return;
            case 5:
                updateShowdown();
                return;
            case 6:
                updateCardSelection(selectedCard);
                return;
            case 7:
                updateTrick();
                return;
            case 8:
                updateCollect();
                return;
            case 10:
                updatePayout();
                return;
            case 11:
                updateMenu();
                return;
            case 12:
                return;
            case 14:
                updateHelp();
                return;
            case 15:
                updateOptions();
                break;
            default:
                break;
        }
    }

    /**
     * Any bit in 0x4020 leaves the story intro for the story start screen (state 6) with a full
     * repaint.
     */
    private static void updateStoryIntro() {
        if ((keyState & 0x4020) != 0) {
            fullRepaint = true;
            setState(6);
        }
    }

    /**
     * On any bit in 0x4020, all five seats restart with the stage's chips and the portrait pixel
     * buffers are freed. The story is then marked continued and not a duel, both saves run, and
     * play begins in state 2.
     */
    private static void updateStoryStart() {
        if ((keyState & 0x4020) != 0) {
            for (int i = 0; i < 5; i++) {
                players[i].setChips(stageStartChips[profile.stage]);
                players[i].turnOver = false;
                players[i].eliminated = false;
            }
            for (int i = 0; i < 4; i++) {
                portraitPixels[i] = null;
            }
            storyDuel = false;
            storyContinued = true;
            saveProfile();
            saveProgress();
            setState(2);
        }
    }

    /**
     * Settles a finished game when the 0x10000 bit arrives, moving the chips left on the table
     * into the profile bankroll and saving.
     */
    private static void updateRoundResult() {
        if (stateFrames == 1) {
            fullRepaint = true;
        }
        // Game types other than quick and free play take the story path.
        if (gameType != quickGame && gameType != freePlayGame) {
            if ((keyState & 0x10000) != 0) {
                // Winning the stage duel advances the stage. Stage 5 ends the story in state 11;
                // any other stage reloads the next table outside duel mode.
                if (duelMode) {
                    profile.stage++;
                    storyContinued = false;
                    if (profile.stage == 5) {
                        fullRepaint = true;
                        setState(11);
                    } else {
                        resetKeys();
                        setState(1);
                        resetGame(true);
                        loadingStep = 0;
                        duelMode = false;
                    }
                    storyDuel = false;
                    storyContinued = false;
                } else {
                    // Finishing a stage table leads to the rival duel intro (state 10).
                    setState(10);
                }
                profile.bet = 0;
                profile.bankroll += profile.getChips();
                saveProfile();
                saveProgress();
            }
        } else if ((keyState & 0x10000) != 0) {
            // At most one character is unlocked per result: the lowest index from 0 to 6 whose
            // threshold the bankroll reaches before this game's chips are added.
            if (gameType != storyGame) {
                for (int i = 0; i < 7; i++) {
                    if (profile.bankroll >= unlockThresholds[i] && !profile.unlockedCharacters[i]) {
                        unlockedIndex = i;
                        profile.unlockedCharacters[unlockedIndex] = true;
                        break;
                    }
                }
            }
            profile.bankroll += profile.getChips();
            saveProfile();
            // Returns to menu 11 unless state 13, the unlock screen, is already queued as
            // nextState.
            if (nextState != 13) {
                resetKeys();
                showMenu(11);
            }
        }
    }

    /**
     * Confirm screen for states 14 and 15: bits in 0xd04 toggle the choice, and bits in 0x14020
     * act on it.
     */
    private static void updateRestartConfirm() {
        if ((keyState & 0xd04) != 0) {
            confirmChoice = !confirmChoice;
            repaintRequested = true;
            return;
        }
        if ((keyState & 0x14020) != 0) {
            if (confirmChoice) {
                // Yes resets the game and reloads it as a quick game, showing menu 12 first unless
                // mode is 3.
                resetGame(true);
                resetKeys();
                if (mode != 3) {
                    showMenu(12);
                }
                setState(1);
                // state is also written directly, so it reads 1 at once rather than only after
                // updateState promotes nextState.
                state = 1;
                loadingStep = 0;
                gameType = quickGame;
                return;
            }
            // No clears any rematch opponent and returns to menu 11.
            chosenOpponent = -1;
            resetKeys();
            showMenu(11);
        }
    }

    /**
     * Yes/no screen for state 9; the first frame repaints and clears the human's bet.
     */
    private static void updateNewGameConfirm() {
        if (stateFrames == 1) {
            fullRepaint = true;
            players[humanIndex].bet = 0;
        }
        // Without a bit from 0x4000, 0x20 or 0x10000, the keys only move the choice: 0x400 or 4
        // select yes and 0x800 or 0x100 select no, each only when it changes the current choice.
        if ((keyState & 0x4000) == 0 && (keyState & 0x20) == 0 && (keyState & 0x10000) == 0) {
            if (keyState != 0) {
                if (!confirmChoice && ((keyState & 0x400) != 0 || (keyState & 4) != 0)) {
                    confirmChoice = true;
                    repaintRequested = true;
                    return;
                }
                if (confirmChoice && ((keyState & 0x800) != 0 || (keyState & 0x100) != 0)) {
                    confirmChoice = false;
                    repaintRequested = true;
                }
            }
        } else {
            if (!confirmChoice) {
                chosenOpponent = -1;
                resetKeys();
                showMenu(11);
                return;
            }
            // Quick and free-play games simply reload.
            if (gameType == quickGame || gameType == freePlayGame) {
                resetGame(true);
                resetKeys();
                setState(1);
                state = 1;
                loadingStep = 0;
                return;
            }
            // Other game types drop the duel and story progress flags before reloading. With
            // storyContinued false, loading step 3 charges the stake and saves fresh progress, and
            // the default step then opens the story start screen unless an unlock is pending.
            resetGame(true);
            duelMode = false;
            storyDuel = false;
            storyContinued = false;
            resetKeys();
            setState(1);
            state = 1;
            loadingStep = 0;
            if (gameType == storyGame) {
                storyContinued = false;
                saveProfile();
            }
        }
    }

    /**
     * Builds the rival duel over six frames, one piece per tick with garbage collection between
     * them, then waits for the 0x10000 bit to load the duel table.
     */
    private static void updateDuelIntro() {
        System.gc();
        switch (stateFrames) {
            // Frame 1 clears the table down to seat 0 and adds a player with the rival's style.
            case 1:
                {
                    resetKeys();
                    setSoftKeys(loadText(0, 217), loadText(0, 217));
                    resetPlayers(0);
                    int style = opponentStyles[storyRivals[profile.stage]];
                    addPlayer(new CardPlayer("", style, true));
                    break;
                }
            case 2:
                {
                    // Frame 2 sets up players[0] as the stage rival, gives both sides the stage's
                    // chips, marks a story duel and saves.
                    players[0].character = storyRivals[profile.stage];
                    players[0].displayName = loadText(0, opponentNameTexts[storyRivals[profile.stage]]);
                    loadText(0, opponentGreetingTexts[storyRivals[profile.stage]]);
                    int phraseIndex = Math.abs(randomGen.nextInt()) % opponentPhraseCounts[storyRivals[profile.stage]];
                    players[0].phrase = opponentPhrases[storyRivals[profile.stage]][phraseIndex];
                    players[0].eliminated = false;
                    players[0].setChips(gameType == storyGame ? stageStartChips[profile.stage] : 500);
                    players[humanIndex].eliminated = false;
                    players[humanIndex].setChips(gameType == storyGame ? stageStartChips[profile.stage] : 500);
                    storyDuel = true;
                    saveProfile();
                    saveProgress();
                    break;
                }
            case 3:
                // Frame 3 frees the table, frame, face and portrait graphics to make room for the
                // duel portrait.
                backgroundImage = null;
                tableSprite = null;
                for (int i = 0; i < 5; i++) {
                    playerFrames[i] = null;
                }
                for (int i = 0; i < 4; i++) {
                    portraitAnimations[i] = null;
                    portraitSprites[i] = null;
                    portraitPixels[i] = null;
                    faceSprites[i] = null;
                }
                System.gc();
                break;
            case 4:
                {
                    // The "/3" resource opened in frame 4 stays open until frame 6 closes it.
                    openResource("/3");
                    portraitSprites[0] = null;
                    portraitSprites[0] = new Sprite();
                    System.gc();
                    break;
                }
            case 5:
                {
                    System.gc();
                    // Frame 5 loads the rival's portrait into the sprite made in frame 4.
                    int resource = portraitResources[storyRivals[profile.stage]];
                    portraitSprites[0].load(readResource(resource), 0);
                    break;
                }
            case 6:
                System.gc();
                setSoftKeys(loadText(0, 217), loadText(0, 216));
                portraitAnimations[0] = new Animation(portraitSprites[0]);
                opponentIndex = 0;
                closeResource();
                fullRepaint = true;
                break;
            default:
                break;
        }
        // Only after all six frames does the 0x10000 bit start loading. storyContinued set here
        // makes loading step 3 restore progress rather than charge the stake.
        if (stateFrames > 6 && (keyState & 0x10000) != 0) {
            resetGame(false);
            duelMode = true;
            resetKeys();
            setState(1);
            loadingStep = 0;
            storyContinued = true;
            storyDuel = true;
            saveProfile();
            saveProgress();
        }
    }

    /**
     * Final story screen for state 11: the 0x10000 bit returns to menu 11 and records the game as
     * completed.
     */
    private static void updateGameComplete() {
        if (stateFrames == 1) {
            fullRepaint = true;
        }
        if ((keyState & 0x10000) != 0) {
            showMenu(11);
            gameCompleted = true;
            resetKeys();
        }
    }

    /**
     * State 13 shows the newly unlocked character. Its first frame loads that portrait from "/3",
     * copies the pixels into portraitPixels[0] and drops the sprite, the same way loading step 5
     * keeps non-duel portraits.
     */
    private static void updateUnlock() {
        if (stateFrames == 1) {
            portraitSprites[0] = new Sprite();
            openResource("/3");
            int resource = portraitResources[unlockedIndex];
            portraitSprites[0].load(readResource(resource), 0, false);
            closeResource();
            portraitWidths[0] = (byte) portraitSprites[0].frameWidth(0);
            portraitHeights[0] = (byte) portraitSprites[0].frameHeight(0);
            portraitPixels[0] = new short[portraitWidths[0] * portraitHeights[0]];
            System.arraycopy(portraitSprites[0].getPixels(0, 0), 0, portraitPixels[0], 0, portraitPixels[0].length);
            portraitSprites[0] = null;
            fullRepaint = true;
        }
        if ((keyState & 0x10000) != 0) {
            showMenu(11);
        }
    }

    // Rebuilds the table graphics only when the chosen style has changed.
    private void applyTableStyle() {
        if (appliedTableStyle == tableStyle) {
            return;
        }
        appliedTableStyle = tableStyle;
        switch (tableStyle) {
            // Style 1 uses the default table, styles 2 to 4 share loadTableImage and then apply
            // their own look, and other values load nothing.
            case 1:
                loadDefaultTable();
                applyClassicTable();
                break;
            case 2:
                {
                    loadTableImage();
                    applyFeltTable();
                    break;
                }
            case 3:
                {
                    loadTableImage();
                    applyVelvetTable();
                    break;
                }
            case 4:
                {
                    loadTableImage();
                    applyWoodTable();
                    break;
                }
            default:
                break;
        }
        // Every style except 1 refills the human hand with card indices 0 to 34: deck 0, ranks 0
        // to 8, with rank 8 only in suits 0 to 2.
        if (tableStyle != 1) {
            preloadIndex = 0;
            for (int i = 0; i < 35; i++) {
                preloadNextCard();
            }
        }
    }
}
