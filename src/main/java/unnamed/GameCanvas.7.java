/*
 * Runs the round flow and table drawing for a multi-seat card game that keeps all of its state in
 * static fields. startNewRound sets the stakes, picks the opening seats and resets per-seat flags.
 * updatePhase then moves the phase counter cursorX2 through values 1 to 4, and updateTurn settles
 * players who are out, folds and opponents' random decisions. drawHands paints the five shared
 * cards and each remaining hand, marking cards found in a reference holding. Progress is reported
 * only by setting numbered game states and texts, so these methods must run inside the canvas's
 * repeated update cycle.
 */
package unnamed;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements GameListener, Runnable {
    static long startTime = 0L;
    static boolean paused = false;
    static String bottomLabel = "";
    static String pendingMessage = null;
    static boolean soundOn = false;
    static boolean busy = false;
    static int blinkCounter3 = 0;
    public static boolean suspended = false;
    /**
     * Reused as the start point passed to every Animation.start call here; each caller writes both
     * entries just before starting.
     */
    public static int[] cursorPosition = new int[2]; // this is x,y
    static boolean aimLocked;
    static boolean initialized;

    public static Sprite font;

    public static Sprite titleFont;
    static int lifeCount;

    /** Random generator */
    public static Random random = new Random();

    public static int playerIndex;

    /** Graphics context */
    public static Graphics graphics;

    /** Key state bitmask */
    static int keyState = 0;

    /**
     * Fixed room for ten entries of six ints each.
     */
    static int[][] clipStack = new int[10][6];

    public static boolean needsRedraw;

    public static CardPlayer player;

    public static boolean bonusRound;

    public static int selectedLevel;

    static String message;

    static int cursorX2;

    static int cursorY;

    static int cursorDir;

    /**
     * One flag per shared card; updatePhase zeroes all five each time the phase advances.
     */
    static byte[] discardFlags = new byte[5];

    static boolean aiMode;

    static int animTick;

    static int activeBlockSlot;

    static int focusIndex;

    static boolean canReplay;

    static boolean isPlayerTurn;

    static boolean hasMoved;

    static boolean gameOver;

    static boolean autoplay;

    static boolean isLinesCleared;

    static boolean fallen;

    static boolean actionPending;

    /**
     * Seat found by findNextActiveSeat after the seat handed to updateTargetSeat.
     */
    static int targetSeat;

    /**
     * Seat gap computed by updateTargetSeat between targetSeat and the seat after playerIndex.
     */
    static int seatDistance;

    /**
     * Stop seat for findNextActiveSeat; startNewRound sets it only for the duration of one search
     * and then puts it back to -1.
     */
    static int firstIndex;

    static int lastAction;

    static int cursor;

    static int comboCount;

    static int currentBet;

    /**
     * Per-instance field, unlike the static game state around it.
     */
    String hintText2;

    static int menuState;

    static Sprite boardSprite;

    static Sprite cardImage = null;

    static Animation actionMenu;

    static int blinkCounter;

    static Animation[] animators = new Animation[4];

    int frameCount;

    /**
     * Up to three animation frame indices built by chooseAction; unused trailing slots hold -1.
     */
    int[] frameSeq = new int[3];

    /**
     * Per-seat acceptance thresholds on a 0..999 roll: 600, or 300 once a seat has sacrificeTried
     * set.
     */
    static short[] stepDelays = new short[4];

    /**
     * Per-seat flags set by a successful roll in updateTurn; any true entry makes
     * handlePlayerInput call dealRemaining.
     */
    static boolean[] isSelected = new boolean[4];

    /**
     * Acceptance threshold, also out of 1000, that the bonus-round hand check in updateTurn adds
     * to.
     */
    static short dropDelay;

    static boolean isGameOver;

    /**
     * Only while this is -1 can updateTurn record a zero-chip seat here instead of marking it out.
     */
    static int nextSeat;

    static long lastTimestamp;

    static int forcedPiece = -1;

    static int animY = -1;

    static int anchorX;

    /**
     * -1 means no pause; 0 and up counts calls in startNewRound until the pause ends at 10.
     */
    static int roundDelay = -1;

    /**
     * While true, the first stake increase in startNewRound clears this and goes on without
     * pausing; later increases pause.
     */
    static boolean autoSave = true;

    public static int chosenBit = 0;

    public static int bitIndex;

    static int maxRounds;

    static int countdown;

    static int bonusCounter;

    static int colOffset;

    /** 5 cards for the hand */
    static int[] cardValues = new int[5];

    /** Suits for the 5 cards */
    static short[] cardSuits = new short[5];

    static byte playerCount;

    static byte dealerSeat;

    static byte activeIndex2;

    static byte followingIndex;

    static int cellSize;

    static int bonus;

    static int balance;

    static CardPlayer[] players;

    /**
     * Indexed by cursorX2 - 1, so cursorX2 must be 1 to 4 wherever a title is read from it.
     */
    static final int[] levelMessages = {
        0, 57, 58, 59
    };

    static int activeSeatCount;

    static final int[][] comboPatterns;

    static final int[] comboNameIds;

    static final int[] dropSpeeds;

    static final int[][] betTable;

    static final int[] groupTable;

    static final int[] kindTable;

    static final int[] iconFrames;

    static final int[] bankTable;

    static final int boardWidth;

    static final int[] cellX;

    static final int[] cellY;

    static final int[] priceX;

    static final int[] priceY;

    static final int[] bidX;

    static final int[] bidY;

    static final int[] cardYs;

    static final int[] cardXs;

    static final int[] cardXAlt;

    static int cardIndex;

    static int extraCount;

    static int ITEM_SECOND;

    static final int finalLevel;

    static boolean isPausedByUser;

    static boolean loadStarted;

    /**
     * hands must hold at least five entries, and hands[0].seat selects the holding that marks the
     * shared cards. The first loop draws the shared cards, and the second loop draws every hand
     * whose seat has neither isRedoubled nor isDoubled set.
     */
    private static void drawHands(HandRank[] hands) {

        byte firstSeat = hands[0].seat;
        CardPlayer hand = players[firstSeat];
        int unmatched = 1;

        // Screen positions for the local seat's cards and for the bonus-round top row, one per
        // card index j; they cap j at 3.
        int[] ownDestX = {63, 78, 93, 108};
        int[] ownValueX = {63, 78, 93, 108};
        int[] bonusStartX = {3, 18, 33, 48};
        int[][] bonusDest = {{10, 20}, {25, 20}, {40, 20}, {55, 20}};
        int[][] bonusValue = {{10, 11}, {25, 11}, {40, 11}, {55, 11}};

        // For each shared card i, scan the reference holding's five entries; a value-and-suit
        // match draws frame 13, otherwise frame 14 is drawn below.
        for (int i = 0; i < 5; i++) {
            for (int k = 0; k < 5; k++) {
                if (hand.holdingLengths[k] == cardValues[i]
                        && hand.cardPoints[k] == cardSuits[i]) {
                    if (bonusRound) {
                        cardImage.drawFrame(graphics, iconFrames[i], cardYs[i], 77, 0);
                    } else {
                        // Normal layout steps cards 15 pixels apart from x = 26, so card 2 is
                        // drawn at x = 56, y = 51.
                        cardImage.drawFrame(graphics, 13, 26 + 15 * i, 51, 0);
                    }

                    // A match clears the flag and stops the scan. The flag is set back to 1 at the
                    // end of each card so the next card starts as unmatched.
                    unmatched = 0;
                    break;
                }
            }
            if (unmatched != 0) {
                if (bonusRound) {
                    cardImage.drawFrame(graphics, bankTable[i], cardYs[i], 77, 0);
                } else {
                    cardImage.drawFrame(graphics, 14, 26 + 15 * i, 51, 0);
                }
            }
            // The value is drawn beside its card: at x = 33 + 15 * i in the normal layout, or from
            // the cardXAlt/cardXs tables in the bonus round.
            int x1;
            int y1;
            int x2;
            int y2;
            if (bonusRound) {
                x1 = cardXAlt[i];
                y1 = 86;
                x2 = cardXs[i];
                y2 = 78;
            } else {
                x1 = 33 + 15 * i;
                y1 = 63;
                x2 = 33 + 15 * i;
                y2 = 54;
            }
            drawChipValue(cardSuits[i], x1, y1, cardValues[i], x2, y2);
            unmatched = 1;
        }

        // j runs up to activeSeatCount and indexes the seat's cardRanks/cardSuits, so those arrays
        // must be at least that long.
        for (int i = 0; i < 5; i++) {
            if (!players[hands[i].seat].isRedoubled
                    && !players[hands[i].seat].isDoubled) {
                hand = players[hands[i].seat];
                for (int j = 0; j < activeSeatCount; j++) {
                    int destY;
                    int destX;
                    int startY;
                    int startX;
                    int x;
                    int y;

                    int next = 1;
                    // The local seat uses fixed positions. Other seats use the bonus-round row, or
                    // the per-seat tables shifted 15 pixels per card; for example, card 1 is drawn
                    // at cellX[seat] + 15.
                    if (hands[i].seat == playerIndex) {
                        startX = 58 + 15 * j;
                        startY = 108;
                        destX = ownDestX[j];
                        destY = 119;
                        x = ownValueX[j];
                        y = 110;
                    } else if (bonusRound) {
                        startX = bonusStartX[j];
                        startY = 9;
                        destX = bonusDest[j][0];
                        destY = bonusDest[j][1];
                        x = bonusValue[j][0];
                        y = bonusValue[j][1];
                    } else {
                        startX = cellX[hands[i].seat] + 15 * j;
                        startY = cellY[hands[i].seat];
                        destX = bidX[hands[i].seat] + 15 * j;
                        destY = bidY[hands[i].seat];
                        x = priceX[hands[i].seat] + 15 * j;
                        y = priceY[hands[i].seat];
                    }

                    // When compareHands returns null for this hand against hands[0], each card is
                    // marked by whether it appears in the seat's own five holdings. In every other
                    // case the cards are drawn unmarked.
                    if (compareHands(hands[0], hands[i]) == null) {
                        for (int k = 0; k < 5; k++) {
                            if (hand.holdingLengths[k] == hand.cardRanks[j]
                                    && hand.cardPoints[k] == hand.cardSuits[j]) {
                                next = 0;
                                break;
                            }
                        }
                        // next stays 1 when no holding matched, giving the unmarked tab 3 or frame
                        // 14. In the bonus round a matched local card gets no tab.
                        if (next != 0) {
                            if (hands[i].seat == playerIndex) {
                                drawTab(3, startX, startY);
                            } else {
                                cardImage.drawFrame(graphics, 14, startX, startY, 0);
                            }
                        } else {
                            if (hands[i].seat == playerIndex) {
                                if (!bonusRound) {
                                    drawTab(1, startX, startY);
                                }
                            } else {
                                cardImage.drawFrame(graphics, 13, startX, startY, 0);
                            }
                        }
                        drawChipValue(hand.cardSuits[j], destX, destY, hand.cardRanks[j], x, y);
                    } else {
                        if (hands[i].seat == playerIndex) {
                            drawTab(3, startX, startY);
                        } else {
                            cardImage.drawFrame(graphics, 14, startX, startY, 0);
                        }
                        drawChipValue(hand.cardSuits[j], destX, destY, hand.cardRanks[j], x, y);
                    }
                }
            }
        }
    }

    /**
     * Example: with playerIndex 2 and targetSeat 4, the seat after the player is 3, so
     * seatDistance is 1. A targetSeat of 0 uses 4 - playerIndex instead, and the wrap at 4 assumes
     * five seats.
     */
    private static void updateTargetSeat(int slot) {
        targetSeat = findNextActiveSeat(slot);
        int next = 0, s;
        if (targetSeat == 0) {
            s = 4 - playerIndex;
        } else {
            next = playerIndex == 4 ? 0 : playerIndex + 1;
            s = next > targetSeat ? next - targetSeat : targetSeat - next;
        }
        seatDistance = s;
        // The anchor is reset to 0 whenever the target turns out to be the local player.
        if (targetSeat == playerIndex) {
            anchorX = 0;
        }
    }

    /**
     * Starts one seat past slot, wrapping from playerCount - 1 to 0; for example, slot 3 with four
     * seats starts at 0. It skips seats that are out, folded or without chips.
     */
    private static int findNextActiveSeat(int slot) {
        int s = slot == playerCount - 1 ? 0 : slot + 1;
        while (players[s].isRedoubled || players[s].isDoubled
                || players[s].getChips() == 0) {
            // Reaching firstIndex ends the search and returns that seat even if it is ineligible,
            // so a full lap with no eligible seat still ends.
            if (s == firstIndex) {
                break;
            }
            s = s == playerCount - 1 ? 0 : s + 1;
        }
        return s;
    }

    /**
     * Each analysing seat is given the local player's card ranks and suits. The update is skipped
     * only when cursorY is 1 and that seat has both isDoubled and isRedoubled set.
     */
    private static void refreshPlayers() {
        CardPlayer hand;
        for (int i = 0; i < playerCount; i++) {
            if (players[i].isAnalysing) {
                hand = players[i];
                if (cursorY != 1 || !players[i].isDoubled
                        || !players[i].isRedoubled) {
                    hand.updateKnownCards(players[playerIndex].cardRanks, players[playerIndex].cardSuits);
                }
            }
        }
    }

    /**
     * For 10000 and above, a '.' is inserted before the last three characters and the last
     * character is dropped, then K is appended; e.g. "12345" becomes "12.34K". Returns the text.
     */
    private static String formatScore(String s, int i) {

        // i is tested instead of s, so s must be the digits of i. Each character from length - 3
        // onward moves one place right, with '.' entering first and the final character falling
        // off. For example, "123456" becomes "123.45K".
        if (i >= 10000) {
            int start;
            int j;
            char temp;
            char temp2 = '.';
            start = s.length() - 3;
            char chars[] = s.toCharArray();
            for (j = start; j < s.length(); j++) {
                temp = chars[j];
                chars[j] = temp2;
                temp2 = temp;
            }
            s = new String(chars);
            s = new StringBuffer().append(s).append("K").toString();
        }
        return s;
    }

    /**
     * Stage 7 is loaded only outside the bonus round and before game over, and only when cursor is
     * 2, 4 or 5.
     */
    private static void maybeShowHint() {
        if (gameOver || bonusRound) {
            return;
        }
        if (cursor == 2 || cursor == 5 || cursor == 4) {
            loadStage(7);
        }
    }

    /**
     * Builds frameSeq in order: an optional 13 when i is 1, then a random entry from kindTable or
     * groupTable when the seat's tricksEstimate is at most 17 or at least 83, then the frame for
     * action j. For example, with i = 1, an estimate of 50 and j = 3, frameSeq becomes {13, 1,
     * -1}.
     */
    private void chooseAction(int i, int j, CardPlayer hand) {
        int frameIdx = 0;
        initialized = false;
        if (i == 1) {
            frameSeq[0] = 13;
            frameIdx++;
        }
        CardPlayer h = hand;
        // evaluateBids must run first so that tricksEstimate is current before it is tested.
        hand.evaluateBids();
        if (h.tricksEstimate <= 17) {
            // The modulus of 5 (or 7 below) keeps the random index inside kindTable (or
            // groupTable).
            frameSeq[frameIdx] = kindTable[Math.abs(random.nextInt()) % 5];
            frameIdx++;
        } else if (h.tricksEstimate >= 83) {
            frameSeq[frameIdx] = groupTable[Math.abs(random.nextInt()) % 7];
            frameIdx++;
        }

        switch (j) {
            case 1:
                frameSeq[frameIdx] = 0;
                frameIdx++;
                break;

            case 2:
            case 4:
            case 5:
                frameSeq[frameIdx] = 2;
                frameIdx++;
                break;

            case 3:
                frameSeq[frameIdx] = 1;
                frameIdx++;
                break;

            default:
                break;
        }
        // Unused trailing slots are set to -1 so a shorter sequence does not replay frames left
        // from the previous call.
        if (frameIdx < 3) {
            for (int idx = frameIdx; idx < 3; idx++) {
                frameSeq[idx] = -1;
            }

        }
        cursorPosition[0] = 64;
        cursorPosition[1] = 66;
        // Plays the first frame at (64, 66) on the active seat's animator; frameCount 0 marks the
        // sequence as starting from its first entry.
        animators[activeBlockSlot].start(frameSeq[0], cursorPosition);
        frameCount = 0;
    }

    private static boolean detectCombo(int playerIdx) {
        CardPlayer hand;
        if ((hand = players[playerIdx]) == null) {
            return false;
        }
        // The seat's first two card ranks must equal a pattern's two entries in that exact order.
        // The first of the twelve patterns to match decides the result, and its name text is
        // stored in message.
        for (int i = 0; i < 12; ++i) {
            if (hand.cardRanks[0] == comboPatterns[i][0]
                    && hand.cardRanks[1] == comboPatterns[i][1]) {
                // Patterns 10 and 11 require two different suits; a suited match returns false at
                // once instead of trying later patterns.
                if (i == 10 || i == 11) {

                    if (hand.cardSuits[0] == hand.cardSuits[1]) {
                        return false;
                    }
                }

                // Found a match; load message
                message = readText(0, comboNameIds[i]);
                return true;
            }
        }

        return false;
    }

    /**
     * Called once per update during play. It marks seats that ran out of chips, ends the game for
     * the player on a loss or a win, and otherwise handles folds. The numbered steps below return
     * early, so only one outcome applies per call.
     */
    private void updateTurn() {
        refreshPlayers();

        int autoPassCount = 0;
        boolean foundNext = false;
        // A zero-chip seat goes into nextSeat and stops the scan only when it is not vulnerable,
        // nextSeat is -1, it is not the bonus round and it is not the local seat. Every other
        // zero-chip seat is marked out and counted.
        for (int i = 0; i < playerCount; i++) {
            if (players[i].getChips() == 0) {
                if (!players[i].isVulnerable && nextSeat == -1 && !bonusRound && i != playerIndex) {
                    nextSeat = i;
                    foundNext = true;
                    break;
                }
                players[i].isRedoubled = true;

                readText(0, 39);
                autoPassCount++;
            }
        }

        // Either every other seat is out, or the local seat is. For example, with four seats and
        // three of them out, the local player wins in the else branch.
        if (autoPassCount == playerCount - 1 || players[playerIndex].isRedoubled) {
            drawTable(0);

            if (players[playerIndex].isRedoubled) {
                // Which end state follows a loss depends on the banked maxBudget: below
                // dropSpeeds[tableLevel] on level ITEM_SECOND, below 500 on other levels,
                // otherwise state 9.
                if (players[playerIndex].maxBudget < dropSpeeds[player.tableLevel] && selectedLevel == ITEM_SECOND) {
                    isPausedByUser = true;
                    changeState(14);

                } else if (players[playerIndex].maxBudget < 500 && selectedLevel != ITEM_SECOND) {
                    isPausedByUser = true;
                    forcedPiece = players[activeBlockSlot].cutIndex;
                    changeState(15);

                } else {
                    isPausedByUser = true;
                    forcedPiece = -1;
                    changeState(9);
                    setClipRect(0, 0, 128, 128);
                    isPausedByUser = true;
                }
                loadStage(2);
                if (players[playerIndex].isRedoubled) {
                    players[playerIndex].minTricks++;
                }
                return;
            } else {

                loadStage(4);
                players[playerIndex].roundsWon++;
                // On a win the remaining chips move into maxBudget and pendingPlay, and the table
                // amount is set to 0.
                players[playerIndex].maxBudget += players[playerIndex].getChips();
                player.pendingPlay = players[playerIndex].getChips();

                players[playerIndex].setAmount(0);
                changeState(7);
                setClipRect(0, 0, 128, 128);
            }
        } else if (!bonusRound && autoPassCount == playerCount - 2 && selectedLevel != finalLevel) {
            pendingMessageClear();
            setGameState(11);

            setLabels(readText(0, 217), readText(0, 217));
            lifeCount = 0;
        }
        if (foundNext) {
            lastTimestamp = System.currentTimeMillis();
            setGameState(15);
            return;
        }
        // In menu state 1, unless the local seat folded on its own turn, the round is cleared and
        // the hands of seats still in play are emptied. State 2 then starts a new deal.
        if (menuState == 1 && !(isPlayerTurn && players[playerIndex].isDoubled)) {
            clearRoundState();
            for (int i = 0; i < playerCount; i++) {
                if (!players[i].isRedoubled) {
                    players[i].clearHand();
                }
            }
            needsRedraw = true;
            setGameState(2);
            return;
        }

        // After the local seat folds on its turn, a pressed key reads choice 6. A negative value
        // waits, 9 lets opponents decide by random roll, and 10 goes straight to a new deal.
        if (isPlayerTurn && players[playerIndex].isDoubled && keyState != 0) {
            int choice = getTableValue(6);
            if (choice < 0) {
                return;
            } else {
                if (choice == 9) {
                    int randVal;
                    readText(0, 127);
                    setGameState(8);
                    if (bonusRound) {
                        if (players[activeBlockSlot].isRedoubled) {
                            isSelected[activeBlockSlot] = false;
                            return;
                        }
                        // The roll is 0..999 against the threshold, so 600 accepts 601 of 1000
                        // values and 300 accepts 301.
                        randVal = Math.abs(random.nextInt()) % 1000;
                        CardPlayer cp = players[activeBlockSlot];
                        stepDelays[activeBlockSlot] = 600;
                        if (cp.sacrificeTried) {
                            stepDelays[activeBlockSlot] = 300;
                        }
                        if (randVal <= stepDelays[activeBlockSlot]) {
                            isSelected[activeBlockSlot] = true;
                        } else {
                            return;
                        }
                    } else {
                        // Only seats 0 to playerCount - 2 roll here; seats that are out get their
                        // flag cleared.
                        for (int i = 0; i < playerCount - 1; i++) {
                            if (!players[i].isRedoubled) {
                                randVal = Math.abs(random.nextInt()) % 1000;
                                CardPlayer cp = players[i];
                                stepDelays[i] = 600;
                                if (cp.sacrificeTried) {
                                    stepDelays[i] = 300;
                                }
                                if (randVal <= stepDelays[i]) {
                                    isSelected[i] = true;
                                }
                            } else {
                                isSelected[i] = false;
                            }
                        }
                    }
                } else if (choice == 10) {
                    clearRoundState();
                    for (int i = 0; i < playerCount; i++) {
                        if (!players[i].isRedoubled) {
                            players[i].clearHand();
                        }
                    }
                    needsRedraw = true;
                    setGameState(2);
                    return;
                }
            }
        } else {
            // In the bonus round, when the opponent in activeBlockSlot has folded, the chance
            // grows with the shared cards. That chance then decides between a state-8 reveal and a
            // fresh deal.
            if (bonusRound && players[activeBlockSlot].isDoubled) {
                if (cardValues[activeBlockSlot] != -1) {
                    // Suit masks of the shared cards, one bit per rank
                    short[] suitMasks = {0, 0, 0, 0};
                    // cardSuits values must be 0 to 3 to index suitMasks; bit n of a suit mask is
                    // set for a dealt card of value n.
                    for (int j = 0; j < 5; ++j) {
                        if (cardValues[j] != -1) {
                            suitMasks[cardSuits[j]] |= (short) (1 << cardValues[j]);
                        }
                    }

                    // A bit set in all four masks means one value appears in every suit; it adds
                    // 100 and skips the other checks.
                    if ((suitMasks[0] & suitMasks[1] & suitMasks[2] & suitMasks[3]) != 0) {
                        dropDelay += 100;
                    } else if (cardValues[3] != -1) {
                        int s = suitMasks[0] | suitMasks[1] | suitMasks[2] | suitMasks[3];
                        // Each mask tests a five-bit window starting at bit k with one bit
                        // ignored. For example, bits 3 to 6 set match 0x1e at k = 2. The first hit
                        // adds 100.
                        for (int k = 8; k >= 0; k--) {
                            if ((s >> k & 0x1e) == 30) {
                                dropDelay += 100;
                                break;
                            }
                            if ((s >> k & 0x1d) == 29) {
                                dropDelay += 100;
                                break;
                            }
                            if ((s >> k & 0x1b) == 27) {
                                dropDelay += 100;
                                break;
                            }
                            if ((s >> k & 0x17) == 23) {
                                dropDelay += 100;
                                break;
                            }
                            if ((s >> k & 0xf) == 15) {
                                dropDelay += 100;
                                break;
                            }
                        }

                        // Bit 12 combined with three of bits 0 to 3 is checked separately, adding
                        // at most 100.
                        if ((s & 0x100e) == 4110) {
                            dropDelay += 100;
                        } else if ((s & 0x100d) == 4109) {
                            dropDelay += 100;
                        } else if ((s & 0x100b) == 4107) {
                            dropDelay += 100;
                        } else if ((s & 0x1007) == 4103) {
                            dropDelay += 100;
                        }

                        boolean breakOuter = false;
                        // A suit mask with four set bits adds 100 once and ends both loops.
                        for (int l = 0; l < 4; l++) {
                            short bits = 0;
                            if (suitMasks[l] > 0) {
                                for (int bit = 0; bit < 13; bit++) {
                                    if (((short) (1 << bit) & suitMasks[l]) != 0) {
                                        bits++;
                                    }
                                    if (bits == 4) {
                                        dropDelay += 100;
                                        breakOuter = true;
                                        break;
                                    }
                                }

                                if (breakOuter) {
                                    break;
                                }
                            }
                        }
                    }
                    // The fourth and fifth shared cards, once dealt, each add 20.
                    if (cardValues[3] != -1) {
                        dropDelay += 20;
                    }
                    if (cardValues[4] != -1) {
                        dropDelay += 20;
                    }
                    // On success the opponent's text 140 is shown and isGameOver is set, which
                    // hands control to handlePlayerInput's isGameOver branch.
                    if (Math.abs(random.nextInt()) % 1000 <= dropDelay) {
                        formatTemplate(readText(0, 140), players[activeBlockSlot].playerName, "", "", "", "");

                        setGameState(8);
                        isGameOver = true;
                        return;
                    }
                }
                players[playerIndex].clearHand();
                players[activeBlockSlot].clearHand();

                needsRedraw = true;
                setGameState(2);
            }
        }
    }

    private void handlePlayerInput() {

        // Keys 12 or 4 deal the rest, clear both hands and fall through to state 2 with isGameOver
        // still set. Keys 13 or 6 clear it and start a new deal; any other key waits.
        if (isGameOver) {
            if ((keyState & (1 << 12)) != 0 || (keyState & (1 << 4)) != 0) {
                dealRemaining();
                readText(0, 127);
                players[playerIndex].clearHand();
                players[activeBlockSlot].clearHand();

            } else {
                if ((keyState & (1 << 13)) != 0 || (keyState & (1 << 6)) != 0) {
                    players[playerIndex].clearHand();
                    players[activeBlockSlot].clearHand();
                    needsRedraw = true;
                    setGameState(2);
                    isGameOver = false;
                    return;
                }
                return;
            }
        } else {
            // dealRemaining runs on every call while any seat is selected, even before the key
            // check below lets the round end.
            if (bonusRound && isSelected[activeBlockSlot]) {
                dealRemaining();
            } else {
                for (int i = 0; i < 4; i++) {
                    if (isSelected[i]) {
                        dealRemaining();
                        break;
                    }
                }
            }
            if ((keyState & ((1 << 14) | (1 << 5))) == 0) {
                return;
            }
            clearRoundState();
            for (int i = 0; i < playerCount; i++) {
                if (!players[i].isRedoubled) {
                    players[i].clearHand();
                }
            }
        }
        needsRedraw = true;
        setGameState(2);
    }

    private static void startNewRound() {

        // A pending pause returns on ten calls and resumes on the eleventh, skipping the stake
        // update. For example, roundDelay 0 is raised to 10 over ten calls, then set back to -1.
        if (roundDelay >= 0) {
            if (roundDelay < 10) {
                roundDelay++;
                return;
            } else {
                roundDelay = -1;
            }
        } else {
            // Stakes grow every ten hands. For example, leadIndex 23 gives a multiplier of 3, so
            // off the final level bonus is 60 and balance is 30. The final level reads both values
            // from betTable[tableLevel].
            int multiplier = player.leadIndex / 10 + 1;
            int prevBalance = balance;

            if (selectedLevel == finalLevel) {
                bonus = betTable[player.tableLevel][1] * (multiplier);
                balance = betTable[player.tableLevel][0] * (multiplier);
            } else {
                bonus = 20 * (multiplier);
                balance = 10 * (multiplier);
            }

            cellSize = bonus;
            // An increase in balance shows text 267 on the first hand and text 266 with the hand
            // count after that. Because balance starts at 0, the first call counts as an increase.
            if (prevBalance < balance) {
                if (player.leadIndex == 0) {
                    formatTemplate(readText(0, 267), "" + balance, "" + bonus, "", "", "");
                } else {
                    formatTemplate(readText(0, 266), "" + player.leadIndex, "" + balance, "" + bonus, "", "");

                }

                if (!autoSave) {
                    roundDelay = 0;
                    return;
                } else {
                    autoSave = false;
                }

            }
        }

        // A pending replay shows state 7 instead and returns, so the new round starts on a later
        // call.
        if (canReplay && !bonusRound) {
            focusIndex = 2;
            setGameState(7);
            canReplay = false;
            return;

        }
        isGameOver = false;
        fallen = false;

        gameOver = false;
        soundOn = false;
        isPlayerTurn = false;

        for (int i = 0; i < isSelected.length; i++) {
            isSelected[i] = false;
        }
        int activeCount = 0;

        // Per-seat round fields are reset only for seats still in the game; the count of those
        // seats decides the opening seats below.
        for (int i = 0; i < playerCount; i++) {
            if (!players[i].isRedoubled) {
                players[i].isDoubled = false;
                players[i].trickWins = 0;
                players[i].pendingAmount = 0;
                players[i].trickTotal = 0;
                activeCount++;
            }
        }
        currentBet = balance;
        advanceTurn();
        // With two seats left the dealer takes activeIndex2. Otherwise it is the next seat after
        // the dealer that is not out. For example, with four seats and dealer 3, it is seat 0 and
        // followingIndex is 1.
        if (activeCount == 2) {
            activeIndex2 = dealerSeat;
        } else {
            if (dealerSeat == playerCount - 1) {
                activeIndex2 = 0;
            } else {
                activeIndex2 = (byte) (dealerSeat + 1);
            }

            while (players[activeIndex2].isRedoubled) {

                if (activeIndex2 == playerCount - 1) {

                    activeIndex2 = 0;
                    continue;
                }
                activeIndex2++;
            }
        }
        if (activeIndex2 == playerCount - 1) {
            followingIndex = 0;

        } else {
            followingIndex = (byte) (activeIndex2 + 1);

        }
        while (players[followingIndex].isRedoubled) {
            if (followingIndex == playerCount - 1) {
                followingIndex = 0;
                continue;

            }
            followingIndex++;

        }
        // firstIndex is set only for this search so findNextActiveSeat stops after one lap; it is
        // reset to -1 right after.
        firstIndex = followingIndex;
        updateTargetSeat(followingIndex);
        firstIndex = -1;

        comboCount = 0;
        needsRedraw = true;

        // The title is read with the previous cursorX2, before it is reset to phase 1 below.
        titleFont.setText(readText(0, levelMessages[cursorX2 - 1]));

        blinkCounter = -Sprite.threshold;
        setGameState(3);

        cursorX2 = 1;
        cursorY = 0;

        players[playerIndex].handsPlayed++;

        // The raised leadIndex feeds the stake multiplier on the next round.
        players[playerIndex].leadIndex++;
    }

    /**
     * Advances cursorX2 from phase 1 to phase 4. It moves on at once in phase 1, when one or no
     * seats can act, on game over, or once blinkCounter reaches 128 + Sprite.threshold. Otherwise
     * blinkCounter keeps counting up.
     */
    private void updatePhase() {

        if (menuState == 1) {
            collectGarbage();
            if (cursorX2 != 1) {
                cellSize = 0;
            }
            hasMoved = false;
        }

        // Starts from all seats and subtracts those that are out, folded or without chips.
        int activeCount = playerCount;
        for (int i = 0; i < playerCount; i++) {
            if (players[i].isRedoubled || players[i].isDoubled || players[i].getChips() == 0) {
                activeCount--;
            }
        }

        if (!actionMenu.needsRepaint || gameOver || cursorX2 == 1) {
            titleFont.setText(readText(0, levelMessages[cursorX2 - 1]));

            if (cursorX2 == 1 || activeCount <= 1 || gameOver || blinkCounter >= 128 + Sprite.threshold) {
                switch (cursorX2) {
                    case 1:
                        cursorY = 1;
                        break;

                    case 2:
                        cursorY = 2;
                        break;

                    case 3:
                        cursorY = 3;
                        break;

                    case 4:
                        cursorY = 4;
                        break;

                    default:
                        break;
                }
                for (int i = 0; i < 5; i++) {
                    discardFlags[i] = 0;
                }
                // After phase 1 the drop animation is run to its end at animY 208 before bids are
                // evaluated again. Phase 1 uses evaluateContract and a fixed-point estimate
                // instead.
                if (cursorX2 != 1) {
                    while (animY < 208) {
                        animateDropping();
                    }
                    animY = -1;

                    players[playerIndex].evaluateBids();
                } else {
                    players[playerIndex].evaluateContract((short) cursorX2);

                    players[playerIndex].tricksEstimate = CardPlayer.fixedToInt(
                            CardPlayer.fixedMultiply(players[playerIndex].estimate, 102400));

                }
                // Only in phase 1 can a matched starting pattern switch to state 14 and show its
                // name.
                if (cursorX2 == 1) {
                    if (detectCombo(playerIndex)) {

                        titleFont.setText(message);
                        blinkCounter = -Sprite.threshold;
                        setGameState(14);

                        hasMoved = false;
                    } else {
                        setGameState(4);
                    }
                } else {
                    setGameState(4);
                }

                fallen = false;

                actionPending = true;
                cursorDir = 1;

                // With one or no seats left to act, phases are pushed forward without waiting.
                // Phases 1 to 3 advance cursorX2 and start the matching menu animation, chosen by
                // layout and autoplay, at the layout's first card position. Phase 4 moves to state
                // 5.
                if (activeCount <= 1) {
                    titleFont.setText(readText(0, levelMessages[cursorX2 - 1]));
                    blinkCounter = -Sprite.threshold;
                    setGameState(3);

                    if (bonusRound) {
                        cursorPosition[0] = 12;
                        cursorPosition[1] = 77;

                    } else {
                        cursorPosition[0] = 26;
                        cursorPosition[1] = 51;

                    }

                    if (cursorY == 1) {
                        cursorX2 = 2;

                        if (!gameOver) {
                            if (bonusRound) {
                                actionMenu.start(0, cursorPosition);
                            } else if (!autoplay) {
                                actionMenu.start(3, cursorPosition);
                            }
                        }
                    } else if (cursorY == 2) {
                        cursorX2 = 3;
                        if (!gameOver) {
                            if (bonusRound) {
                                actionMenu.start(1, cursorPosition);
                            } else if (!autoplay) {
                                actionMenu.start(4, cursorPosition);
                            }
                        }
                    } else if (cursorY == 3) {
                        cursorX2 = 4;
                        if (!gameOver) {
                            if (bonusRound) {
                                actionMenu.start(2, cursorPosition);
                            } else if (!autoplay) {
                                actionMenu.start(5, cursorPosition);
                            }
                        }

                    } else {
                        cursor = 0;
                        comboCount = 0;
                        lastAction = 0;
                        isLinesCleared = true;
                        setGameState(5);
                    }
                }
            }
        }
        // Until loading has started, blinkCounter is parked at the advance threshold and nothing
        // else runs.
        if (!loadStarted) {
            titleFont.setText(readText(0, levelMessages[cursorX2 - 1]));
            blinkCounter = 128 + Sprite.threshold;

            return;
        }
        if (!gameOver) {
            if (activeCount > 1) {

                // After the first pass, each call adds 256 to blinkCounter. The first pass sets it
                // to 64 and runs 85 drop-animation steps.
                if (hasMoved) {
                    titleFont.setText(readText(0, levelMessages[cursorX2 - 1]));
                    blinkCounter += 1 << 8;
                    return;
                }
                blinkCounter = 64;
                hasMoved = true;
                for (int i = 0; i < 85; i++) {
                    animateDropping();
                }
            } else {
                blinkCounter = 64;
            }
        }
    }

}
