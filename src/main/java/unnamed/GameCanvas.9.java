/*
 * Runs a poker table screen whose state lives almost entirely in static fields that its methods
 * share. runLoadStep rebuilds the table graphics one numbered step per call, and releaseResources
 * drops them again. animateSlide and advanceReveal move timed phases forward and then hand control
 * back through setGameState. computeDecision packages the pot, the amount to call and seat flags
 * for the current seat's decide method and keeps the answer in decision. rankHand turns per-suit
 * rank bit masks into a category and five ordered cards, passing results between its helpers
 * through static scratch fields, so two evaluations must not run at the same time; compareRanks
 * and betterHand then order two hands position by position.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * hoverSlot is the only instance field; everything else is static, so all instances read and write
 * one shared table state.
 */
public final class GameCanvas extends Canvas implements GameListener, Runnable {
    static long lastTick = 0L;
    static boolean paused = false;
    public static int activeSlot = 1;
    static String statusText = "";
    static int blinkLimit = 0;
    static int frameCycleIndex;
    static boolean busy = false;
    static int gameState = 0;
    static int subPhase;
    static boolean handsRevealed = false;
    static boolean blinking;
    public static Sprite titleFont;
    public static Sprite bottomPanel;
    static Image background;
    /**
     * Step counter for runLoadStep: it selects which step runs next and is held at 0 while
     * menuState is 1.
     */
    static int lifeCount;
    public static int playerSeat;
    public static Graphics graphics;
    public static boolean needsRedraw;
    public static boolean bonusRound;
    public static int stage;
    public static int layoutX;
    public static int layoutY;
    public static int layoutWidth;
    static int bettingRound;
    /**
     * Seat whose card pile runLoadStep rebuilds: the first seat with isRedoubled false, or -1 when
     * every seat has it set.
     */
    static int activeBlockSlot;
    static boolean fadingOut;
    static boolean autoplay;
    static int actionKind;
    static int currentSeat;
    static int raiseCount;
    static int decision;
    static int lastAction;
    static int menuState;
    static Sprite menuOptions;
    static Sprite bannerSprite;
    static Sprite dealerMarker;
    static Sprite boardSprite;
    static Sprite bannerSprite2;
    static Sprite[] chipStacks = new Sprite[5];
    static Animation actionMenu;
    /**
     * Progress of animateSlide: it rises by 5 per call to 64 in the first half and to 128 or more
     * in the second.
     */
    static int blinkCounter;
    /**
     * cardPiles, frameData, iconSprites and animators hold four entries indexed by seat;
     * runLoadStep refills only the entry at activeBlockSlot, while releaseResources clears all
     * four.
     */
    static Sprite[] cardPiles = new Sprite[4];
    static short[][] frameData = new short[4][];
    static Sprite[] iconSprites = new Sprite[4];
    static Animation[] animators = new Animation[4];
    /**
     * Seat whose hand advanceReveal shows next, or -1 once none is left; revealTime is when that
     * seat's wait began.
     */
    static int revealSeat;
    static long revealTime;
    int hoverSlot = -1;
    /**
     * coinCount through bonusCount, together with bestIndex and tripsRank, are scratch results of
     * the hand evaluator. hasStraight sets coinCount (top rank of the highest straight) and
     * bonusCount (ranks held in any suit). hasFlush sets bestIndex (the flush suit) and keyCount
     * (its top rank). hasTrips sets tripsRank. bitIndex records the top rank of a straight, flush
     * or straight flush once one is found.
     */
    public static int coinCount = 0;
    public static short bestIndex;
    public static int keyCount = 0;
    public static int bitIndex = 0;
    public static int tripsRank;
    public static short bonusCount = 0;
    static byte playerCount;
    static byte dealerSeat;
    static byte smallBlindSeat;
    static byte bigBlindSeat;
    static int bankedGold;
    /**
     * Sized for five seats; resetSeatTotals clears only the first playerCount entries.
     */
    static int[] roundScores = new int[5];
    static int pot;
    static int currentBet;
    static int raiseAmount;
    public static int panelX = 80;
    public static int panelY = 115;
    static int bigBlind;
    static int smallBlind;
    static Seat[] players;
    /**
     * Maps a seat's playIndex to the resource index that step 6 of runLoadStep loads that seat's
     * card pile from.
     */
    static final int[] fromTable;
    /**
     * advanceReveal calls endRound after the last reveal only while stage equals this value.
     */
    static final int finalStage;

    /**
     * Zeroes the score of each seat in play and the banked gold, then switches to state 1. Entries
     * past playerCount keep their old scores.
     */
    private static void resetSeatTotals() {
        for (int i = 0; i < playerCount; i++)
            roundScores[i] = 0;
        bankedGold = 0;
        setGameState(1);
    }

    // Loads the table resources one step per call.
    private void runLoadStep() {
        // While menuState is 1 the counter stays at 0, so loading starts over from step 0 once
        // menuState changes.
        if (menuState == 1) {
            lifeCount = 0;
        } else {
            // Each step runs once and the counter then moves on. Step 0 increments and returns on
            // its own, so the counter still moves by exactly one there. Resource data is read in
            // steps 3, 6 and 9, all at or after the loadResources call in step 3.
            switch (lifeCount) {
                case 0:
                    setLabels(getText(0, 217), getText(0, 217));
                    hoverSlot = -1;
                    activeBlockSlot = -1;
                    // Picks the first seat whose isRedoubled is false; if every seat has it set,
                    // activeBlockSlot stays -1.
                    for (int i = 0; i < playerCount; i++) {
                        if (!players[i].isRedoubled) {
                            activeBlockSlot = i;
                            lifeCount++;
                            return;
                        }
                    }
                    lifeCount++;
                    return;
                case 1:
                    // Drops that seat's old card pile and animator before steps 5 to 7 build new
                    // ones.
                    cardPiles[activeBlockSlot] = null;
                    animators[activeBlockSlot] = null;

                    boardSprite = null;
                    break;
                case 2:
                    // Clears all five chip stacks along with the panel, background, banner and
                    // menu sprites, so their memory can be reclaimed before step 3 loads the "/3"
                    // resources.
                    for ( int i = 0; i < 5; i++ ) {
                        chipStacks[i] = null;
                    }
                    bottomPanel = null;
                    background = null;
                    bannerSprite = null;
                    menuOptions = null;
                    autoplay = false;
                    bannerSprite2 = null;
                    break;
                case 3:
                    // Runs before every getResourceData call in the sequence, both the one here
                    // and the ones in steps 6 and 9.
                    loadResources("/3");
                    bannerSprite2 = new Sprite();
                    bannerSprite2.load(getResourceData(1), 0);
                    break;
                // Does nothing; this call only uses up one step.
                case 4:
                    break;
                case 5:
                    cardPiles[activeBlockSlot] = new Sprite();
                    break;
                case 6:
                    // The resource index comes from fromTable, looked up by the seat's playIndex.
                    cardPiles[activeBlockSlot].load(getResourceData(fromTable[players[activeBlockSlot].playIndex]),
                            0);
                    break;
                case 7:
                    // Wraps the sprite loaded in step 6, so it has to come after that step.
                    animators[activeBlockSlot] = new Animation(cardPiles[activeBlockSlot]);
                    break;
                case 8:
                    dealerMarker = new Sprite();
                    break;
                case 9:
                    dealerMarker.load(getResourceData(0), 0, false);
                    break;
                case 10:
                    clearCache();
                    setLabels(getText(0, 217), getText(0, 215));
                    break;
                default:
                    // Every count past 10 lands here and sets bonusRound and state 1. The counter
                    // keeps rising afterwards, so any later call repeats this step.
                    bonusRound = true;
                    setGameState(1);
                    break;
            }
            lifeCount++;
        }
    }

    /**
     * Two-half slide driven by blinkCounter, which rises by 5 per call in each half. Starting from
     * 0, the first half reaches 65 on the 13th call. The 14th call clamps it to 64, sets sub-phase
     * 5 and starts the second half. That half reaches 129 after 13 more calls, and the next call
     * sets state 4 and clears fadingOut.
     */
    private static void animateSlide() {
        if ( fadingOut ) {
            if ( blinkCounter >= 128 ) {
                setGameState(4);
                fadingOut = false;
                return;
            }
            // 40 >> 3 is 5, the same step size as the first half.
            blinkCounter += 40 >> 3;
        } else {
            if ( blinkCounter >= 64 ) {
                blinkCounter = 64;
                setSubPhase(5);
                fadingOut = true;
                return;
            }
            if ( blinkCounter < 64 ) {
                blinkCounter += 5;
            }
        }
    }

    // Reveals the other seats' hands one after another, 2.5 seconds apart.
    private static void advanceReveal() {
        // The wait is measured from revealTime; when revealTime is 0 the difference is the whole
        // clock value, so the check passes at once.
        if (System.currentTimeMillis() - revealTime >= 2500L) {
            players[revealSeat].revealed = true;
            handsRevealed = true;
            // Only higher indices are scanned, so seats are shown in ascending order. The player's
            // own seat, seats already revealed and seats whose isRedoubled is false are skipped.
            // players[seat] is read for each index up to 4.
            for (int seat = revealSeat + 1; seat < 5; seat++) {
                if (players[seat].isRedoubled && !players[seat].revealed && seat != playerSeat) {
                    revealSeat = seat;
                    revealTime = System.currentTimeMillis();
                    needsRedraw = true;
                    return;
                }
            }
            // No seat is left to show: the reveal state is cleared, the game returns to state 1
            // and, on the final stage, the round ends.
            revealSeat = -1;
            revealTime = 0L;
            setGameState(1);
            if (stage == finalStage) {
                endRound();
            }
        }
    }

    private static void computeDecision(int mode) {
        // Gathers the betting context for players[currentSeat] and keeps the seat's answer in
        // decision. In mode 1 it passes the amount still owed plus the raise; in any other mode it
        // passes an opening bet size. When lastAction is 5, raiseCount goes up before either path,
        // so the value passed on already includes that raise.
        Seat seat = players[currentSeat];
        int amount = pot;
        int chips = availableChips();
        if (lastAction == 5) {
            raiseCount++;
        }
        if (mode == 1) {
            // The blinds already paid count towards the call.
            int toCall;
            // Example: with currentBet 40 and bigBlind 20, the big-blind seat gets toCall 20; with
            // raiseAmount 20 the total passed is 40.
            if (currentSeat == smallBlindSeat) {
                toCall = currentBet - smallBlind;
            } else if (currentSeat == bigBlindSeat) {
                toCall = currentBet - bigBlind;
            } else {
                toCall = currentBet;
            }
            int total = toCall + raiseAmount;
            boolean isKind2 = actionKind == 2;
            boolean isKind4 = actionKind == 4;
            boolean isDealer = currentSeat == dealerSeat;
            boolean isSmallBlind = currentSeat == smallBlindSeat;
            // The small-blind flag is passed only on this path; the other path always passes
            // false.
            decision = seat.decide(amount, chips, total, isKind2, isKind4, (short) bettingRound, isDealer, raiseCount,
                    isSmallBlind);
            return;
        }
        int bet;
        // No bet yet: the size defaults to one big blind when bettingRound is 2 and to two big
        // blinds otherwise. For example, bigBlind 10 in round 3 gives 20.
        if ((bet = currentBet) == 0) {
            if (bettingRound == 2) {
                bet = bigBlind;
            } else {
                bet = bigBlind * 2;
            }
        }
        if (actionKind == 3) {
            bet += raiseAmount;
        }
        // On this path kinds 1 and 2 share one flag, whereas mode 1 flags kind 2 alone.
        boolean isKind2Or1 = actionKind == 2 || actionKind == 1;
        boolean isKind4 = actionKind == 4;
        boolean isDealer = currentSeat == dealerSeat;
        decision = seat.decide(amount, chips, bet, isKind2Or1, isKind4, (short) bettingRound, isDealer, raiseCount, false);
    }

    // Draws a small 6x5 arrow; direction 1 points one way, any other value the other.
    private static void drawArrow(int x, int y, int direction, int fillColor, int edgeColor) {
        // Clipping to the 6x5 box keeps every stroke inside it, and the caller's clip is put back
        // at the end.
        saveClip();
        clipArea(x, y, 6, 5);
        int offset = 0;
        // Direction 1: filled rows of width 4, 3, 2 and 1, aligned at x+1, form a triangle whose
        // long side is the top row. An edge column sits at x, and a diagonal runs from the top
        // right corner to the bottom left.
        if (direction == 1) {
            fillArea(x + 1, y, 4, 1, fillColor);
            fillArea(x + 1, y + 1, 3, 1, fillColor);
            fillArea(x + 1, y + 2, 2, 1, fillColor);
            // The Graphics color is saved and restored around the direct Graphics calls so the
            // caller's color is left unchanged.
            int color = graphics.getColor();
            graphics.setColor(fillColor);
            graphics.fillRect(x + 1, y + 3, 1, 1);
            graphics.setColor(edgeColor);
            graphics.drawLine(x + 5, y, x + 1, y + 4);
            graphics.drawLine(x + 1, y + 4, x + 1, y + 4);
            graphics.setColor(color);
            fillArea(x, y, 1, 5, edgeColor);
        } else {
            // Mirror image: the rows end at x+4, the diagonal runs from the top left to the bottom
            // right, and the edge column sits at x+5.
            fillArea(x + 1, y, 4, 1, fillColor);
            fillArea(x + 2, y + 1, 3, 1, fillColor);
            fillArea(x + 3, y + 2, 2, 1, fillColor);
            int color = graphics.getColor();
            graphics.setColor(fillColor);
            graphics.fillRect(x + 4, y + 3, 1, 1);
            graphics.setColor(edgeColor);
            graphics.drawLine(x, y, x + 4, y + 4);
            graphics.drawLine(x + 4, y + 4, x + 4, y + 4);
            graphics.setColor(color);
            fillArea(x + 5, y, 1, 5, edgeColor);
        }
        restoreClip();
    }

    private static void releaseResources(boolean freeSeats) {
        // Nulls the table sprites, the action menu and every per-seat array entry so they can be
        // collected; titleFont is kept. When freeSeats is true, freeSeatResources is also called
        // for seats 0 to 4. System.gc at the end asks the VM to collect right away.
        bannerSprite = null;
        menuOptions = null;
        bottomPanel = null;
        background = null;
        bannerSprite2 = null;
        for (int i = 0; i < 5; i++) {
            chipStacks[i] = null;
            if (freeSeats) {
                freeSeatResources(i);
            }
        }
        actionMenu = null;
        for (int i = 0; i < 4; i++) {
            animators[i] = null;
            cardPiles[i] = null;
            frameData[i] = null;
            iconSprites[i] = null;
        }
        dealerMarker = null;
        boardSprite = null;
        System.gc();
    }

    // Returns the stronger of two hands, or null when they tie.
    private static Hand betterHand(Hand first, Hand second) {
        // The category decides first, then values[0] for every category. Ties go on to the
        // remaining positions that compareRanks also checks for that category. Unlike
        // compareRanks, it returns one of its two arguments rather than a sign.
        if (first.category > second.category) {
            return first;
        }
        if (first.category < second.category) {
            return second;
        }
        if (first.values[0] > second.values[0]) {
            return first;
        }
        if (first.values[0] < second.values[0]) {
            return second;
        }
        switch (first.category) {
            case 1:
            case 5:
            case 6:
            case 9:
                for (byte j = 1; j < 5; j++) {
                    if (first.values[j] > second.values[j]) {
                        return first;
                    }
                    if (first.values[j] < second.values[j]) {
                        return second;
                    }
                }
                return null;
            case 2:
                if (first.values[2] > second.values[2]) {
                    return first;
                }
                if (first.values[2] < second.values[2]) {
                    return second;
                }
                if (first.values[3] > second.values[3]) {
                    return first;
                }
                if (first.values[3] < second.values[3]) {
                    return second;
                }
                if (first.values[4] > second.values[4]) {
                    return first;
                }
                if (first.values[4] < second.values[4]) {
                    return second;
                }
                return null;
            case 3:
                if (first.values[2] > second.values[2]) {
                    return first;
                }
                if (first.values[2] < second.values[2]) {
                    return second;
                }
                if (first.values[4] > second.values[4]) {
                    return first;
                }
                if (first.values[4] < second.values[4]) {
                    return second;
                }
                return null;
            case 4:
                if (first.values[3] > second.values[3]) {
                    return first;
                }
                if (first.values[3] < second.values[3]) {
                    return second;
                }
                if (first.values[4] > second.values[4]) {
                    return first;
                }
                if (first.values[4] < second.values[4]) {
                    return second;
                }
                return null;
            case 7:
                if (first.values[3] > second.values[3]) {
                    return first;
                }
                if (first.values[3] < second.values[3]) {
                    return second;
                }
                return null;
            case 8:
                if (first.values[4] > second.values[4]) {
                    return first;
                }
                if (first.values[4] < second.values[4]) {
                    return second;
                }
                return null;
            default:
                return null;
        }
    }

    // Each suits[] entry is a bit mask of the ranks held in that suit. Fills the five best
    // cards into ranks/compressedSuits and returns the hand category (1 high card .. 9 straight flush).
    static short rankHand(short[] suits, int[] ranks, short[] compressedSuits, byte[] uniqueMatches) {
        // The phase starts at 9 and steps down each time a check fails: 9 (straight flush, flush
        // or straight), 8 quads, 7 full house or trips, 3 two pair, 2 one pair, 1 high card. Six
        // passes of the loop are exactly enough to walk from 9 down to 1, and phase 1 always sets
        // rank 1 and returns.
        int phase = 9;
        short rank = -1;

        // Ranks held in at least two suits.
        int sPairs = (suits[1] & suits[0]) | (suits[1] & suits[3]) | (suits[1] & suits[2]) | (suits[0] & suits[3]) | (suits[0] & suits[2]) | (suits[3] & suits[2]);

        // Highest rank held in two or more suits; a value of -1 is treated as no pair, which lets
        // phases 8, 3 and 2 be skipped.
        int sUnique = findHighestBit(sPairs);

        // The scratch results are cleared so values from an earlier hand cannot carry into this
        // one.
        coinCount = 0;
        keyCount = 0;
        bitIndex = 0;

        for (int i = 0; i < 6; i++) {
            switch (phase) {
                case 1:
                    // High card: walks the ranks from the ace (12) down and, for each rank held,
                    // takes the first suit in the order 1, 0, 3, 2, stopping after five cards.
                    // With fewer than five distinct ranks, the remaining entries keep their old
                    // contents.
                    rank = 1;

                    for (int j = 12, pos = 0; j >= 0 && pos < 5; j--) {
                        if (((suits[1] >> j) & 1) == 1) {
                            ranks[pos] = j;
                            compressedSuits[pos++] = 1;
                        } else if (((suits[0] >> j) & 1) == 1) {
                            ranks[pos] = j;
                            compressedSuits[pos++] = 0;
                        } else if (((suits[3] >> j) & 1) == 1) {
                            ranks[pos] = j;
                            compressedSuits[pos++] = 3;
                        } else if (((suits[2] >> j) & 1) == 1) {
                            ranks[pos] = j;
                            compressedSuits[pos++] = 2;
                        }
                    }
                    break;
                case 2:
                    // Without any pair, these phases drop to the next lower phase without calling
                    // the planner.
                    if (sUnique == -1) {
                        phase = 1;
                    } else {
                        rank = planOnePair(suits, ranks, compressedSuits, sPairs, sUnique);
                        if (rank == -1) {
                            phase = 1;
                        }
                    }
                    break;
                case 3:
                    if (sUnique == -1) {
                        phase = 2;
                    } else {
                        rank = planTwoPair(suits, ranks, compressedSuits, sPairs, sUnique);
                        if (rank == -1) {
                            phase = 2;
                        }
                    }
                    break;
                case 7:
                    // Runs without the sUnique guard: with no pair, hasTrips finds nothing and
                    // checkTrips returns -1.
                    rank = checkTrips(suits, ranks, compressedSuits, sPairs);
                    if (rank == -1) {
                        phase = 3;
                    }
                    break;
                case 8:
                    if (sUnique == -1) {
                        phase = 7;
                    } else {
                        rank = checkQuads(suits, ranks, compressedSuits);
                        if (rank == -1) {
                            phase = 7;
                        }
                    }
                    break;
                case 9:
                    // classifyHand fills in the cards itself only for 9. For 6 and 5 it sets just
                    // the static results, so the five cards are laid out below.
                    rank = classifyHand(suits, ranks, compressedSuits, uniqueMatches);

                    if (rank != 9) {
                        if (rank == 6) {
                            // Flush: the top card is keyCount in suit bestIndex, followed by the
                            // next four highest ranks of that suit. Example: a suit mask holding
                            // 12, 9, 7, 4, 2 and 0 gives 12, 9, 7, 4, 2.
                            bitIndex = keyCount;
                            ranks[0] = keyCount;
                            compressedSuits[0] = bestIndex;

                            int tempMask = suits[bestIndex] & ~(1 << keyCount);

                            for (int j = 1; j < 5; j++) {
                                ranks[j] = findHighestBit(tempMask);
                                compressedSuits[j] = bestIndex;
                                tempMask &= ~(1 << ranks[j]);
                            }
                            break;
                        }
                        if (rank == 5) {
                            // Straight: coinCount is the top rank and the cards go down one rank
                            // at a time, so coinCount 8 gives 8, 7, 6, 5, 4. Each card's suit is
                            // the first suit found holding that rank.
                            bitIndex = coinCount;
                            ranks[0] = coinCount;
                            ranks[1] = coinCount - 1;
                            ranks[2] = coinCount - 2;
                            ranks[3] = coinCount - 3;

                            // Ace-low straight ends with the ace.
                            if (coinCount == 3)
                                ranks[4] = 12;
                            else
                                ranks[4] = coinCount - 4;

                            compressedSuits[0] = firstSuitWithBit(suits, coinCount);
                            compressedSuits[1] = firstSuitWithBit(suits, coinCount - 1);
                            compressedSuits[2] = firstSuitWithBit(suits, coinCount - 2);
                            compressedSuits[3] = firstSuitWithBit(suits, coinCount - 3);

                            if (coinCount == 3) {
                                compressedSuits[4] = firstSuitWithBit(suits, 12);
                                break;
                            }
                            compressedSuits[4] = firstSuitWithBit(suits, coinCount - 4);
                            break;
                        }
                        // Neither a flush nor a straight was found, so the next pass tries quads.
                        phase = 8;
                    }
                    break;
                default:
                    break;
            }

            if (rank != -1)
                return rank;
        }

        return -1;
    }

    // Compares two hands of the same category: -1 if the first is stronger, 1 if the second, 0 on a tie.
    static short compareRanks(int[] ranks, int[] otherRanks, int category) {
        // Matches the layout rankHand writes: for full house (7), positions 0 and 3 are the trips
        // rank and the pair rank; for quads (8), positions 0 and 4 are the quad rank and the
        // kicker; for trips (4), position 0 is followed by kickers at 3 and 4.
        switch (category) {
            case 1:
            case 5:
            case 6:
            case 9:
                // All five positions are compared from the top. An ace-low straight from rankHand
                // reads 3, 2, 1, 0, 12, so a 7-high straight already wins at position 0, before
                // the ace at position 4 is reached.
                for (int i = 0; i < 5; i++) {
                    if (ranks[i] > otherRanks[i]) {
                        return -1;
                    }
                    if (ranks[i] < otherRanks[i]) {
                        return 1;
                    }
                }
                return 0;
            case 2:
                if (ranks[0] > otherRanks[0]) {
                    return -1;
                }
                if (ranks[0] < otherRanks[0]) {
                    return 1;
                }
                if (ranks[2] > otherRanks[2]) {
                    return -1;
                }
                if (ranks[2] < otherRanks[2]) {
                    return 1;
                }
                if (ranks[3] > otherRanks[3]) {
                    return -1;
                }
                if (ranks[3] < otherRanks[3]) {
                    return 1;
                }
                if (ranks[4] > otherRanks[4]) {
                    return -1;
                }
                if (ranks[4] < otherRanks[4]) {
                    return 1;
                }
                return 0;
            case 3:
                if (ranks[0] > otherRanks[0]) {
                    return -1;
                }
                if (ranks[0] < otherRanks[0]) {
                    return 1;
                }
                if (ranks[2] > otherRanks[2]) {
                    return -1;
                }
                if (ranks[2] < otherRanks[2]) {
                    return 1;
                }
                if (ranks[4] > otherRanks[4]) {
                    return -1;
                }
                if (ranks[4] < otherRanks[4]) {
                    return 1;
                }
                return 0;
            case 4:
                if (ranks[0] > otherRanks[0]) {
                    return -1;
                }
                if (ranks[0] < otherRanks[0]) {
                    return 1;
                }
                if (ranks[3] > otherRanks[3]) {
                    return -1;
                }
                if (ranks[3] < otherRanks[3]) {
                    return 1;
                }
                if (ranks[4] > otherRanks[4]) {
                    return -1;
                }
                if (ranks[4] < otherRanks[4]) {
                    return 1;
                }
                return 0;
            case 7:
                if (ranks[0] > otherRanks[0]) {
                    return -1;
                }
                if (ranks[0] < otherRanks[0]) {
                    return 1;
                }
                if (ranks[3] > otherRanks[3]) {
                    return -1;
                }
                if (ranks[3] < otherRanks[3]) {
                    return 1;
                }
                return 0;
            case 8:
                if (ranks[0] > otherRanks[0]) {
                    return -1;
                }
                if (ranks[0] < otherRanks[0]) {
                    return 1;
                }
                if (ranks[4] > otherRanks[4]) {
                    return -1;
                }
                if (ranks[4] < otherRanks[4]) {
                    return 1;
                }
                return 0;
            default:
                return 0;
        }
    }

    // Returns 9 for a straight flush, 6 for a flush, 5 for a straight, -1 for none of these.
    private static short classifyHand(short[] suits, int[] ranks, short[] compressedSuits, byte[] uniqueMatches) {
        int start = 0;
        int end = 0;
        // Both helpers always run, because each sets static results that later code reads:
        // coinCount and bonusCount from hasStraight, bestIndex and keyCount from hasFlush.
        boolean straight = hasStraight(suits);
        boolean flush = hasFlush(suits, uniqueMatches);
        if (straight && flush) {
            // Ranks of the flush suit. Runs of five are searched from coinCount down, since no
            // straight flush can top the highest straight overall. For example, coinCount 9 checks
            // bits 5 to 9 first, and a value of 31 means all five are set.
            int flushRanks = bonusCount & suits[bestIndex];
            for (int high = coinCount; high >= 3; high--) {
                int run = flushRanks >> high - 4 & 0x1f;
                if (run == 31) {
                    bitIndex = high;
                    for (int j = 0; j < 5; j++) {
                        ranks[j] = bitIndex - j;
                        compressedSuits[j] = bestIndex;
                    }
                    return 9;
                }
            }
            // Ace-low straight flush.
            if ((flushRanks & 0x100f) == 4111) {
                // Bits 12, 3, 2, 1 and 0 in the flush suit: a five-high straight flush with the
                // ace laid out last and bitIndex 3.
                bitIndex = 3;
                ranks[0] = 3;
                compressedSuits[0] = bestIndex;
                ranks[1] = 2;
                compressedSuits[1] = bestIndex;
                ranks[2] = 1;
                compressedSuits[2] = bestIndex;
                ranks[3] = 0;
                compressedSuits[3] = bestIndex;
                ranks[4] = 12;
                compressedSuits[4] = bestIndex;
                return 9;
            }
            // A straight and a flush made from different cards: the flush, 6, is returned.
            if (flush) {
                return 6;
            }
            if (straight) {
                return 5;
            }
            return 0;
        }
        if (flush) {
            return 6;
        }
        if (straight) {
            return 5;
        }
        return -1;
    }

    private static short checkQuads(short[] suits, int[] ranks, short[] compressedSuits) {
        int quads;
        // A rank held in all four suit masks is quads. The first four cards take suits 0 to 3, and
        // the kicker is the highest other rank in any suit, placed in the first suit that holds
        // it. The method returns 8, or -1 with the arrays left untouched.
        if ((quads = suits[0] & suits[1] & suits[2] & suits[3]) != 0) {
            int quadRank = findHighestBit(quads);
            ranks[0] = quadRank;
            ranks[1] = quadRank;
            ranks[2] = quadRank;
            ranks[3] = quadRank;
            compressedSuits[0] = 0;
            compressedSuits[1] = 1;
            compressedSuits[2] = 2;
            compressedSuits[3] = 3;
            ranks[4] = findHighestBit((suits[0] | suits[1] | suits[2] | suits[3]) & ~(1 << quadRank));
            compressedSuits[4] = firstSuitWithBit(suits, ranks[4]);
            return 8;
        }
        return -1;
    }

    // Returns 7 for a full house, 4 for three of a kind, -1 otherwise.
    private static short checkTrips(short[] suits, int[] ranks, short[] compressedSuits, int sPairs) {
        if (hasTrips(suits)) {
            int pairs;
            // The pair is the highest rank other than the trips that is held in two or more suits.
            // A second trips rank also counts, and only two of its suits are taken because filling
            // stops at position 5. Example: trips of 9 with a pair of 4 give 9, 9, 9, 4, 4.
            if ((pairs = sPairs & ~(1 << tripsRank)) != 0) {
                int pairRank = findHighestBit(pairs);
                ranks[0] = tripsRank;
                ranks[1] = tripsRank;
                ranks[2] = tripsRank;
                ranks[3] = pairRank;
                ranks[4] = pairRank;
                // Picks three suits holding the trips rank by finding a suit that lacks it: a
                // missing suit 1 gives 0, 3, 2; a missing 0 gives 1, 3, 2; a missing 3 gives 0, 1,
                // 2; any other case gives 0, 3, 1.
                if ((suits[1] & 1 << tripsRank) == 0) {
                    compressedSuits[0] = 0;
                    compressedSuits[1] = 3;
                    compressedSuits[2] = 2;
                } else if ((suits[0] & 1 << tripsRank) == 0) {
                    compressedSuits[0] = 1;
                    compressedSuits[1] = 3;
                    compressedSuits[2] = 2;
                } else if ((suits[3] & 1 << tripsRank) == 0) {
                    compressedSuits[0] = 0;
                    compressedSuits[1] = 1;
                    compressedSuits[2] = 2;
                } else {
                    compressedSuits[0] = 0;
                    compressedSuits[1] = 3;
                    compressedSuits[2] = 1;
                }
                int pos = 3;
                // The pair's suits are the first two, in order 0 to 3, that hold pairRank.
                for (short suit = 0; suit < 4; suit++) {
                    if ((suits[suit] & 1 << pairRank) != 0) {
                        compressedSuits[pos] = suit;
                        pos++;
                    }
                    if (pos == 5) {
                        break;
                    }
                }
                return 7;
            }
            // No pair beside the trips: three of a kind, with the two highest other ranks in any
            // suit as kickers.
            ranks[0] = tripsRank;
            ranks[1] = tripsRank;
            ranks[2] = tripsRank;
            int others = (suits[0] | suits[1] | suits[2] | suits[3]) & ~(1 << tripsRank);
            ranks[3] = findHighestBit(others);
            ranks[4] = findHighestBit(others & ~(1 << ranks[3]));
            if ((suits[1] & 1 << tripsRank) == 0) {
                compressedSuits[0] = 0;
                compressedSuits[1] = 3;
                compressedSuits[2] = 2;
            } else if ((suits[0] & 1 << tripsRank) == 0) {
                compressedSuits[0] = 1;
                compressedSuits[1] = 3;
                compressedSuits[2] = 2;
            } else if ((suits[3] & 1 << tripsRank) == 0) {
                compressedSuits[0] = 0;
                compressedSuits[1] = 1;
                compressedSuits[2] = 2;
            } else {
                compressedSuits[0] = 0;
                compressedSuits[1] = 3;
                compressedSuits[2] = 1;
            }
            compressedSuits[3] = firstSuitWithBit(suits, ranks[3]);
            compressedSuits[4] = firstSuitWithBit(suits, ranks[4]);
            return 4;
        }
        return -1;
    }

    // Finds a flush suit and its highest rank, either from the per-suit card counts
    // or, in the other mode, when only one suit holds cards.
    private static boolean hasFlush(short[] suits, byte[] uniqueMatches) {
        // When activeSlot is 0, the per-suit card counts decide: the first suit from 0 to 3 whose
        // uniqueMatches entry is 5 or more becomes bestIndex.
        if (activeSlot == 0) {
            for (int suit = 0; suit < 4; suit++) {
                if (uniqueMatches[suit] >= 5) {
                    bestIndex = (short) suit;
                    // keyCount takes the highest set bit from 13 down to 0 and keeps its old value
                    // when none of these is set.
                    for (int bit = 13; bit >= 0; bit--) {
                        if ((suits[bestIndex] >> bit & 1) == 1) {
                            keyCount = bit;
                            break;
                        }
                    }
                    return true;
                }
            }
        } else {
            // Other mode: empty suit masks are counted over suits.length. Exactly three empty
            // masks means a flush in the one remaining suit, whatever its card count; for example,
            // masks {0, m, 0, 0} give bestIndex 1.
            int emptySuits = 0;
            int lastSuit = 0;
            for (int suit = 0; suit < suits.length; suit++) {
                if (suits[suit] == 0) {
                    emptySuits++;
                } else {
                    lastSuit = suit;
                }
            }
            if (emptySuits == 3) {
                bestIndex = (short) lastSuit;
                for (int bit = 13; bit >= 0; bit--) {
                    if ((suits[bestIndex] >> bit & 1) == 1) {
                        keyCount = bit;
                        break;
                    }
                }
                return true;
            }
        }
        return false;
    }

    // Looks for five consecutive ranks; 0x100f is the ace-low run.
    private static boolean hasStraight(short[] suits) {
        // bonusCount holds every rank present in any suit; classifyHand later masks it with the
        // flush suit.
        bonusCount = (short) (suits[0] | suits[1] | suits[2] | suits[3]);
        // Low ends are scanned from 8 down, so the highest run wins. With ranks 4 to 9 all held,
        // low 5 matches first and coinCount becomes 9.
        for (int low = 8; low >= 0; low--) {
            if ((bonusCount >> low & 0x1f) == 31) {
                coinCount = low + 4;
                return true;
            }
        }
        // The ace-low run is checked only when no higher run exists, and it gives a top rank of 3.
        if ((bonusCount & 0x100f) == 4111) {
            coinCount = 3;
            return true;
        }
        return false;
    }

    private static boolean hasTrips(short[] suits) {
        int trips;
        // A rank held in three or more suits lies in at least one of the four three-suit
        // intersections; tripsRank takes the highest such rank.
        if ((trips = suits[1] & suits[0] & suits[3] | suits[1] & suits[3] & suits[2] | suits[1] & suits[0] & suits[2]
                | suits[0] & suits[3] & suits[2]) != 0) {
            tripsRank = findHighestBit(trips);
            return true;
        }
        return false;
    }
}
