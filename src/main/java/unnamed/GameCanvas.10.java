/*
 * Runs the table logic of a card game on an lcdui Canvas for the five seats that initState
 * creates: dealing, tracking the shared board cards, ranking hands at showdown, choosing result
 * text and splitting the pot. A card is an int holding its suit in bits 4–5 and its rank 0–12 in
 * the low four bits. A hand's cards of each suit are kept as a 13-bit short, so planTwoPair and
 * planThreeCards read four suit masks, pick five ranks with highestBit and name each card's suit
 * with firstSuitWithBit. distributePot relies on showResult having filled and sorted items. When
 * activeSlot is 1, cards come from a record that loadDeal copies out of imageData; otherwise
 * drawRandomCard draws unused cards at random.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Most state is static and shared by every instance; only flashing, cellSizes and cardNames belong
 * to the instance.
 */
public final class GameCanvas extends Canvas implements GameListener, Runnable {

//  Returns -1 if no second pair is found
    private static short planTwoPair(short[] arr, int[] arr2, short[] from, int i, int i2) {
        if(i2 == -1) return -1;
        // Clearing bit i2 leaves the other candidate ranks; if none remain there is no second rank
        // to pair.
        if(((i &= ~(1 << i2)) != 0))
        {
            int second = highestBit(i);
            // The kicker is the highest rank held in any suit once both pair ranks are masked out;
            // with pairs at 9 and 4 and other ranks 11 and 2, the kicker is 11.
            int kicker = highestBit((arr[1] | arr[0] | arr[3] | arr[2]) & (~(1 << i2)) & (~(1 << second)));
    
            arr2[0] = i2;
            arr2[1] = i2;
    
            arr2[2] = second;
            arr2[3] = second;
    
            arr2[4] = kicker;
    
            // This ladder expects the rank in exactly two suits. Each test names the two suits
            // that lack it and stores the other two; the five tests plus the else cover all six
            // suit pairs, the else meaning suits 1 and 0 hold it.
            if((arr[1] & (1 << i2)) == 0 && (arr[0] & (1 << i2)) == 0)
            {
                from[0] = (short) 3;
                from[1] = (short) 2;
            } else
            if((arr[1] & (1 << i2)) == 0 && (arr[3] & (1 << i2)) == 0)
            {
                from[0] = (short) 0;
                from[1] = (short) 2;
            } else
            if((arr[1] & (1 << i2)) == 0 && (arr[2] & (1 << i2)) == 0)
            {
                from[0] = (short) 0;
                from[1] = (short) 3;
            } else
            if((arr[0] & (1 << i2)) == 0 && (arr[3] & (1 << i2)) == 0)
            {
                from[0] = (short) 1;
                from[1] = (short) 2;
            } else
            if((arr[0] & (1 << i2)) == 0 && (arr[2] & (1 << i2)) == 0)
            {
                from[0] = (short) 1;
                from[1] = (short) 3;
            } else
            {
                from[0] = (short) 1;
                from[1] = (short) 0;
            }
            // Same ladder for the second rank, writing slots 2 and 3.
            if((arr[1] & (1 << second)) == 0 && (arr[0] & (1 << second)) == 0)
            {
                from[2] = (short) 3;
                from[3] = (short) 2;
            } else
            if((arr[1] & (1 << second)) == 0 && (arr[3] & (1 << second)) == 0)
            {
                from[2] = (short) 0;
                from[3] = (short) 2;
            } else
            if((arr[1] & (1 << second)) == 0 && (arr[2] & (1 << second)) == 0)
            {
                from[2] = (short) 0;
                from[3] = (short) 3;
            }else
            if((arr[0] & (1 << second)) == 0 && (arr[3] & (1 << second)) == 0)
            {
                from[2] = (short) 1;
                from[3] = (short) 2;
            } else
            if((arr[0] & (1 << second)) == 0 && (arr[2] & (1 << second)) == 0)
            {
                from[2] = (short) 1;
                from[3] = (short) 3;
            } else
            {
                from[2] = (short) 1;
                from[3] = (short) 0;
            }

            from[4] = firstSuitWithBit(arr, kicker);
            return 3;
        }
        return -1;
    }

    /**
     * Builds a pair hand: arr3 gets rank i2 twice, then the three highest other ranks found in any
     * suit, and from gets their suits; returns 2. Example: i2 = 7 with other ranks 12, 9, 5 and 3
     * gives 7, 7, 12, 9, 5.
     */
    private static short planThreeCards(short[] arr2, int[] arr3, short[] from, int i, int i2) {
        if(i2 == -1) return -1;
        // Each highestBit call takes the top rank left and the next line clears it, so first >
        // second > third; if ranks run out, highestBit yields -1.
        int rest = (arr2[1] | arr2[0] | arr2[3] | arr2[2]) & ~(1 << i2);
        int first = highestBit(rest);
        rest &= ~(1 << first);
        int second = highestBit(rest);
        rest &= ~(1 << second);
        int third = highestBit(rest);

        arr3[0] = i2;
        arr3[1] = i2;
        arr3[2] = first;
        arr3[3] = second;
        arr3[4] = third;

        // Pair suits use the same two-missing-suits ladder as planTwoPair.
        if((arr2[1] & (1 << i2)) == 0 && (arr2[0] & (1 << i2)) == 0)
        {
            from[0] = (short) 3;
            from[1] = (short) 2;
        }else
        if((arr2[1] & (1 << i2)) == 0 && (arr2[3] & (1 << i2)) == 0)
        {
            from[0] = (short) 0;
            from[1] = (short) 2;
        } else
        if((arr2[1] & (1 << i2)) == 0 && (arr2[2] & (1 << i2)) == 0)
        {
            from[0] = (short) 0;
            from[1] = (short) 3;

        } else
        if((arr2[0] & (1 << i2)) == 0 && (arr2[3] & (1 << i2)) == 0)
        {
            from[0] = (short) 1;
            from[1] = (short) 2;

        } else
        if((arr2[0] & (1 << i2)) == 0 && (arr2[2] & (1 << i2)) == 0)
        {
            from[0] = (short) 1;
            from[1] = (short) 3;
        }else
        {
            from[0] = (short) 1;
            from[1] = (short) 0;
        }
        from[2] = firstSuitWithBit(arr2, arr3[2]);
        from[3] = firstSuitWithBit(arr2, arr3[3]);
        from[4] = firstSuitWithBit(arr2, arr3[4]);
        return 2;
    }

	/**
	 * Scans bits 12 down to 0 and returns the first set one, so bits above 12 are ignored; 0x0204
	 * (bits 9 and 2) gives 9, and 0 gives -1.
	 */
	private static int highestBit(int arr) {
        int i = 12;

        while(i >= 0)
        if((arr >> i & 1) == 1)
            return i;
        else
            i--;

        return -1;
    }

    /**
     * Returns the first suit, checked in the order 1, 0, 3, 2, whose mask has the rank bit, or -1
     * when none does.
     */
    private static short firstSuitWithBit(short[] arr, int bit) {
        if((arr[1] & (1 << bit)) != 0) return (short) 1;
        if((arr[0] & (1 << bit)) != 0) return (short) 0;
        if((arr[3] & (1 << bit)) != 0) return (short) 3;
        if((arr[2] & (1 << bit)) != 0) return (short) 2;
        return -1;
    }

	static long startTime = 0L;
	static boolean paused = false;

	/**
	 * 1 selects the scripted deal read from imageData; any other value deals random cards.
	 */
	public static int activeSlot = 1;

	static int streamEnd = 0;

	static int streamEnd2 = 0;

	static int cursor2;

	static boolean busy = false;

	public static Sprite titleFont;

	static Image background;

	public static Random random = new Random();

    /**
     * Seat compared with the winner in showResult to choose the headline text.
     */
    public static int playerIndex;

	/**
	 * Non-zero makes tickCountdown add to colOffset; zero resets colOffset.
	 */
	static int keyState = 0;

	/**
	 * A non-empty string switches tickCountdown to its countdown branch.
	 */
	static String aboutText = new String();

    static boolean roundOver;
    static boolean gameOverFlag;

	/**
	 * countdown plus maxRounds is the timer that tickCountdown lowers by 5 per call; bonusCounter
	 * is the value it reloads into countdown.
	 */
	static int maxRounds;
	static int countdown;
	static int bonusCounter;
	static int colOffset;
    /**
     * One HandRank per seat; showResult sorts them best first and distributePot pays in that
     * order.
     */
    static HandRank[] items;

	/**
	 * Rank of each of the five shared cards, -1 until dealt; cardSuits holds the matching suit.
	 */
	static int[] cardValues = new int[5];

	static short[] cardSuits = new short[5];

	/**
	 * Set to 5 by initState and used as the length of players and items.
	 */
	static byte playerCount;

	/**
	 * Seat moved by advanceTurn; dealCards starts with the seat after it.
	 */
	static byte dealerSeat;
	/**
	 * activeIndex2 and followingIndex are the two seats charged by computeBidTotals.
	 */
	static byte activeIndex2;
	static byte followingIndex;
	/**
	 * Running sum of every seat's net change added by distributePot.
	 */
	static int bankedGold;

    /**
     * Each seat's net change from its last distributePot payout.
     */
    static int[] roundScores = new int[5];
	/**
	 * Pot still to pay out; computeBidTotals sets it, and distributePot lowers it and stops paying
	 * once it is 0.
	 */
	static int bankLimit;

	static int bottomY;
	/**
	 * Balances snapshotted before distributePot pays out.
	 */
	static int[] resultScores = new int[5];

    /**
     * True when showResult finds the top two hands tied.
     */
    boolean flashing;
	/**
	 * Seat of the best hand after showResult.
	 */
	static byte lastSeat;

	/**
	 * With screenHeight, this sizes imageData as 80 records of 115 bytes; loadDeal copies record i
	 * from offset i * screenHeight.
	 */
	public static int screenWidth = 80;
	public static int screenHeight = 115;

	public static byte[] imageData = new byte[screenWidth*screenHeight];
	/**
	 * currentImage and emptyTile are the last two records loadDeal used, -1 before any, so each
	 * new pick differs from both.
	 */
	public static short currentImage = -1;
	public static short emptyTile = -1;

	// 纸牌解析数据
	public static byte[][] paletteIndex = new byte[5][4];
	/**
	 * For each scripted hand, three groups of five bytes, each with one handFlags byte.
	 */
	public static byte[][][] frameTable = new byte[5][3][5];
	public static byte[][] handFlags = new byte[5][3];
	/**
	 * The five shared cards of the loaded record, encoded as (suit << 4) | rank.
	 */
	public static byte[] fixedCards = new byte[5];

	/**
	 * Permutation of the five scripted hands; shuffleSeatOrder mixes it, and dealCards gives hand
	 * orderTable[m] to the m-th seat position.
	 */
	static int[] orderTable = new int[] { 0, 1, 2, 3, 4 };

	/**
	 * cellSize and balance are the amounts passed to takeRemaining in computeBidTotals; cellSize
	 * also becomes bottomY.
	 */
	static int cellSize;

	static int balance;

    static CardPlayer[] players;
    /**
     * One 13-bit mask per suit of cards already drawn; drawRandomCard sets bits and
     * clearRoundState clears them.
     */
    short[] cellSizes = new short[4];
    /**
     * Rank label by index, filled by initState from "2" at 0 to "A" at 12.
     */
    String[] cardNames = new String[13];

	/**
	 * Number of cards dealCards gives each seat.
	 */
	static int activeSeatCount;

	static final int cellBase;

	static final int cellBaseY;
	static final int boardWidth;
	static int cardIndex;
	static int bidWinner;
	static int listSize;

	static int highlightFrom;

	static final int boardLeft;
	static final int boardLeft2;
	static final int boardRight;
	static final int boardHeight;
	static int extraCount;

	static final int boardTop;
	static final int boardBottom;

    /**
     * Resets the message timer: clears the text and counters and sets the reload value
     * bonusCounter to 148.
     */
    private static void resetSeatTotals() {
		colOffset = 0;
        bonusCounter = 148;
		countdown = 0;
        maxRounds = 0;
        aboutText = "";
	}

    /**
     * While aboutText is set, runs down the message timer; otherwise tracks a held key in
     * colOffset. After resetSeatTotals with roundOver set, the sum is 0, so countdown reloads to
     * 148, then falls by 5 per call to -2 after 30 calls and reloads again; with roundOver false
     * the text is cleared instead.
     */
    private static void tickCountdown() {
        if (aboutText.compareTo("") != 0) {
            if (countdown + maxRounds <= 0) {
                if (!roundOver) {
                    aboutText = "";
                } else {
                    countdown = bonusCounter;
                }
            } else {
                countdown -= 5;
            }
            // Text and both flags are cleared only when gameOverFlag and roundOver are both set;
            // otherwise the message stays.
            if (!gameOverFlag || !roundOver) {
                return;
            }
            aboutText = "";
            roundOver = false;
            gameOverFlag = false;
		} else {
			// A held key adds one to colOffset per call; no key resets it to 0.
			if (keyState != 0) {
				colOffset += 1;
				if (colOffset >= 2) {
					return;
				}
				return;
			}
			colOffset = 0;
			return;
		}
		// Reached only after the flags were cleared above.
		colOffset = 0;
	}

	/**
	 * Always returns false.
	 */
	private static boolean isOver() {
        return false;
	}

    /**
     * Sets up empty seats, a fresh HandRank per seat, zeroed scores and draw masks, and the rank
     * labels. Seats must be filled with addHand before dealCards or advanceTurn, which read seats
     * without null checks.
     */
    private void initState() {
        playerCount = 5;
		dealerSeat = 0;
		bankLimit = 0;
        bottomY = 0;
        flashing = false;
		cellSize = 0;
		balance = 0;
        lastSeat = 0;

        for(int i=0; i<resultScores.length; i++) {
            resultScores[i] = 0;
        }

        for(int i=0; i<playerCount; i++) {
            roundScores[i] = 0;
        }

		bankedGold = 0;

        for(int i=0; i<cellSizes.length; i++) {
            cellSizes[i] = 0;
        }
        players = new CardPlayer[playerCount];
        items = new HandRank[playerCount];
        for(int i=0; i<playerCount; i++) {
				players[i] = null;
                items[i] = new HandRank();
			}

        cardNames[0] = "2";cardNames[1] = "3";cardNames[2] = "4";cardNames[3] = "5";cardNames[4] = "6";
        cardNames[5] = "7";cardNames[6] = "8";cardNames[7] = "9";cardNames[8] = "10";cardNames[9] = "J";
        cardNames[10] = "Q";cardNames[11] = "K";cardNames[12] = "A";
	}

    /**
     * Puts p into the lowest empty seat and returns that seat, or -1 when all playerCount seats
     * are taken.
     */
    private static byte addHand(CardPlayer p) {
        for (int i = 0; i < playerCount; i++) {
			if (players[i] == null) {
				players[i] = p;
				return (byte) i;
			}
		}
		return -1;
	}

    /**
     * Empties a seat; an index at or past playerCount returns false and changes nothing.
     */
    private static boolean removeHand(int index) {
        if (index >= playerCount) {
            return false;
        }
        players[index] = null;
        return true;
    }

    /**
     * Moves dealerSeat to the next seat, wrapping from playerCount-1 to 0, and skips seats that
     * are redoubled, doubled or have nothing remaining. Example with five seats, dealerSeat 3 and
     * seat 4 doubled: it lands on 0 if seat 0 qualifies.
     */
    private static void advanceTurn() {
        byte i = dealerSeat;
        if(dealerSeat == playerCount-1) {
            dealerSeat = 0;
        } else {
            dealerSeat++;
        }
        while (true) {
            if(!players[dealerSeat].isRedoubled && !players[dealerSeat].isDoubled
                    && players[dealerSeat].getRemaining() != 0) {
            break;
            }
            // Back at the start means a full circle found no qualifying seat, so it stops there
            // even if that seat fails the test.
            if(i == dealerSeat) {
                break;
            }
            if (dealerSeat == playerCount - 1) {
                dealerSeat = 0;
            } else {
                dealerSeat++;
            }
        }
    }

    /**
     * Empties the drawn-card masks, marks all five shared cards undealt and blanks each seat's
     * ranking, then loads the next scripted record for the coming deal.
     */
    private void clearRoundState() {
        for(int i=0; i<cellSizes.length; i++) {
            cellSizes[i] = 0;
        }

        for(int i=0; i<cardValues.length; i++) {
            cardValues[i] = -1;
            cardSuits[i] = -1;
        }

        for(int i=0; i<playerCount; i++) {
            items[i].index = -1;
            items[i].value = -1;
            items[i].lengths = null;
        }
        loadDeal();
    }

    /**
     * Starts the pot with what takeRemaining returns for seat activeIndex2 given balance, plus
     * seat followingIndex given cellSize.
     */
    private static void computeBidTotals() {
		bankLimit = players[activeIndex2].takeRemaining(balance);
		bankLimit += players[followingIndex].takeRemaining(cellSize);
        bottomY = cellSize;
    }

	// 生成一个随机牌
    private int drawRandomCard() {
        int i,j;
        do {
            i = Math.abs(random.nextInt())%4;
            j = Math.abs(random.nextInt())%13;
        } while((cellSizes[i] >> j & 1) != 0);
        cellSizes[i] = (short)(cellSizes[i] | (1 << j));
        return (i << 4) | j;
    }

	// 读取一副牌
    private static void loadDeal() {
        short i;
        byte abyte0[] = new byte[screenHeight];
        do {
            do {
                i = (short) (Math.abs(random.nextInt()) % screenWidth);
            } while (i < 0);
        } while (i == currentImage || i == emptyTile);
        // Shift the history so the next call avoids both this record and the previous one.
        emptyTile = currentImage;
        currentImage = i;
        System.arraycopy(imageData, i * screenHeight, abyte0, 0, screenHeight);
        int j = 0;
        for (int k = 0; k < 5; k++) {
            paletteIndex[k][0] = abyte0[j++];
            paletteIndex[k][1] = abyte0[j++];
            paletteIndex[k][2] = abyte0[j++];
            paletteIndex[k][3] = abyte0[j++];
            for (int i1 = 0; i1 < 3; i1++) {
                frameTable[k][i1][0] = abyte0[j++];
                frameTable[k][i1][1] = abyte0[j++];
                frameTable[k][i1][2] = abyte0[j++];
                frameTable[k][i1][3] = abyte0[j++];
                frameTable[k][i1][4] = abyte0[j++];
                handFlags[k][i1] = abyte0[j++];
            }
        }
        fixedCards[0] = abyte0[j++];
        fixedCards[1] = abyte0[j++];
        fixedCards[2] = abyte0[j++];
        fixedCards[3] = abyte0[j++];
        fixedCards[4] = abyte0[j];
    }

	// 随机打乱发牌的顺序
    private static void shuffleSeatOrder() {
		for (int i = 0; i < orderTable.length; i++) {
			int j = Math.abs(random.nextInt()) % 5;
			int i2 = orderTable[i];
			orderTable[i] = orderTable[j];
			orderTable[j] = i2;
		}

	}

	// 按顺序给所有人发牌
    private void dealCards() {
        shuffleSeatOrder();
        for(int k=0; k<activeSeatCount; k++) {
            // dealerSeat+1 can equal playerCount; the check inside the loop wraps it to 0 before
            // use.
            int i = dealerSeat+1;
            for(int m=0; m < playerCount; m++) {
                if(i == playerCount) i=0;
                if(!players[i].isRedoubled) {
                    if (activeSlot == 1) {
                        players[i].currentIndex = orderTable[m];
                        players[i].addCard(paletteIndex[orderTable[m]][k], k);
                    } else {
                        players[i].addCard(drawRandomCard(), k);
                    }
                }
                // The seat counter moves on even for skipped seats, so m counts positions, not
                // cards dealt.
                i++;
            }
        }
    }

    /**
     * Fills shared cards 0 to 2 and passes each one to every seat; in scripted mode the fixedCards
     * entry replaces the random draw.
     */
    private void dealFirstThree() {
        for(int i=0; i<3; i++) {
            int j = drawRandomCard();
            if(activeSlot == 1) {
                j = fixedCards[i];
            }

            // The low four bits are the rank and bits 4–5 the suit, so 44 splits into rank 12 and
            // suit 2.
            cardValues[i] = (j & 15);
            cardSuits[i] = (short) ((j >> 4) & 3);
            for(int k = 0; k < playerCount; k++) {
                // Scripted mode stores the card two positions further along than random mode.
                if(activeSlot == 1) players[k].addCard(j, k + 3 + 2);
                else players[k].addCard(j, k + 3);
            }
        }
    }

    /**
     * Same as dealFirstThree, for shared card 3 only.
     */
    private void dealFourthCard() {
        int i = drawRandomCard();
        if(activeSlot == 1) i = fixedCards[3];
        cardValues[3] = (i & 0xf);
        cardSuits[3] = (short) ((i >> 4) & 3);
        for(int k = 0; k < playerCount; k++) {
            if(activeSlot == 1) players[k].addCard(i, k + 3 + 2);
            else players[k].addCard(i, k + 3);
        }
    }

    /**
     * Same again, for shared card 4.
     */
    private void dealFifthCard() {
        int i = drawRandomCard();
        if(activeSlot == 1) i = fixedCards[4];
        cardValues[4] = (i & 0xf);
        cardSuits[4] = (short) ((i >> 4) & 3);
        for(int k = 0; k < playerCount; k++) {
            if(activeSlot == 1) {
                players[k].addCard(i, k + 3 + 2);
            } else {
                players[k].addCard(i, k + 3);
            }
        }
    }

    /**
     * Draws any shared card still at -1 and gives it to seats 0 and 1 only; with slots 3 and 4
     * empty, they go to positions 6 and 7, or 8 and 9 in scripted mode.
     */
    private void dealRemaining() {
		for (int i = 0; i < 5; i++)
			if (cardValues[i] == -1) {
                int j = drawRandomCard();
				cardValues[i] = (j & 0xf);
				cardSuits[i] = (short) ((j >> 4) & 3);

				if (activeSlot == 1) {
                    players[0].addCard(j, i + 3 + 2);
                    players[1].addCard(j, i + 3 + 2);
				} else {
                    players[0].addCard(j, i + 3);
                    players[1].addCard(j, i + 3);
				}
			}
	}

	// 排出名次并生成结果文字
    private void showResult() {
		for (int i = 0; i < playerCount; i++) {
            items[i].index = (byte) i;
            items[i].value = players[i].chosenCard;
            items[i].lengths = players[i].holdingLengths;
		}
		boolean flag = false;
		for (int k = 0; k < playerCount - 1; k++) {
			for (int j = 0; j < playerCount - k - 1; j++) {
                HandRank c1;
                if((c1 = compare(items[j], items[j+1])) == null) {
                    flag = true;
                } else if(c1.index != items[j].index) {
                    items[j+1] = items[j];
                    items[j] = c1;
                }
            }
		}

        flashing = false;
        lastSeat = (byte) -1;
		// flashing is set only when the top two tie, not for ties lower down.
		if (flag && compare(items[0] ,items[1]) == null) {
            flashing = true;
        }
        lastSeat = (byte) items[0].index;
        int j = 0;
        // Counts seats still in play, stopping at two; fewer than two returns without building
        // text.
        for(int k=0; k < 5; k++) {
            if(!players[k].isRedoubled && !players[k].isDoubled) {
                j++;
                if(j == 2) {
                    break;
                }
            }
        }
        if (j < 2) {
			return;
		}
        String str2 = null;
        CardPlayer oc = null;
        oc = players[items[0].index];
        // The headline is text 132 for a tie, 128 when the winner is playerIndex, and 129
        // otherwise.
        String str = flashing ? readText(0, 132) : (lastSeat == playerIndex) ? readText(0, 128) : readText(0, 129);
        str2 = describeCards(oc.chosenCard, oc);
        
        switch (oc.chosenCard) {
            case 1:
                if (flashing) {
                    new StringBuffer().append(readText(0, 152)).append(str2).toString();
                } else {
                    formatTemplate(str, readText(0, 152), str2, "", "", "");
                }
                break;
            case 2:
                if (flashing) {
                    formatTemplate(str, readText(0, 151), str2, "", "", "");
                } else {
                    formatTemplate(str, readText(0, 151), str2, "", "", "");
                }
                break;
            case 3:
                if (flashing) {
                    formatTemplate(str, readText(0, 150), str2, "", "", "");
                } else {
                    formatTemplate(str, readText(0, 150), str2, "", "", "");
                }
                break;
            case 4:
                // Two random bits pick text 149 for values 0 and 1, and 154 or 155 for 2 and 3, so
                // 149 comes up half the time.
                int xxx = Math.abs(random.nextInt()) & 3;
                int txt_index = (xxx == 0 || xxx == 1) ? 149 : ((xxx == 2) ? 154 : 155);
                if (flashing) {
                    formatTemplate(str, readText(0, txt_index), str2, "", "", "");
                } else {
                    formatTemplate(str, readText(0, txt_index), str2, "", "", "");
                }
                break;
            case 5:
                if (flashing) {
                    formatTemplate(str, readText(0, 148), str2, "", "", "");
                } else {
                    formatTemplate(str, readText(0, 148), str2, "", "", "");
                }
                break;
            case 6:
                if (flashing) {
                    formatTemplate(str, readText(0, 147), str2, "", "", "");
                } else {
                    formatTemplate(str, readText(0, 147), str2, "", "", "");
                }
                break;
            case 7:
                // One random bit chooses text 146 or 153 with equal odds.
                xxx = Math.abs(random.nextInt()) & 1;
                txt_index = (xxx != 0) ? 146 : 153;
                if (flashing) {
                    formatTemplate(str, readText(0, txt_index), str2, "", "", "");
                } else {
                    formatTemplate(str, readText(0, txt_index), str2, "", "", "");
                }
                break;
            case 8:
                if (flashing) {
                    formatTemplate(str, readText(0, 145), str2, "", "", "");
                } else {
                    formatTemplate(str, readText(0, 145), str2, "", "", "");
                }
                break;
            case 9:
                // When holdingLengths[0] is 12, text 143 is used without the card description;
                // otherwise text 144 with it.
                if(oc.holdingLengths[0] == 12) {
                    if (flashing) {
                        formatTemplate(str, readText(0, 143), "", "", "", "");
                    } else {
                        formatTemplate(str, readText(0, 143), "", "", "", "");
                    }
                } else {
                    if (flashing) {
                        formatTemplate(str, readText(0, 144), str2, "", "", "");
                    } else {
                        formatTemplate(str, readText(0, 144), str2, "", "", "");
                    }
                }
                break;
            default:
                break;
        }
	}

	// 按名次分配奖池
    private static void distributePot() {
        for(int i=0; i<playerCount; i++) {
            // Snapshot balances before payout so each seat's net change can be computed.
            resultScores[items[i].index] = players[items[i].index].getRemaining();
        }
        for(int i=0; i<playerCount; i++) {
            // 跳出循环:分完了
            if(bankLimit == 0) {
                break;
            }
            players[items[i].index].addRemaining(players[items[i].index].trickTotal);
            bankLimit -= players[items[i].index].trickTotal;
            // k counts this seat plus every later seat that compare reports as tied with it.
            int k = 1;
            for(int l=i+1; l<playerCount; l++) {
                if(compare(items[l], items[i]) == null) {
                    k++;
                }
            }
            for(int i1=(i+k); i1<playerCount; i1++) {
                if(!players[items[i1].index].isRedoubled) {
                    // j1 is read once, so every tied winner's share comes from the loser's stake
                    // before this pass.
                    int j1 = players[items[i1].index].trickTotal;
                    for(int l1=0; l1<k; l1++) {
                        // Each winner takes its own trickTotal / k if the loser put in more, else
                        // j1 / k. With k = 1, a winner stake of 100 and a loser stake of 300, the
                        // winner takes 100 and the loser keeps 200; with k = 2, each tied winner
                        // would take 50 in this pass.
                        if(j1 > players[items[i+l1].index].trickTotal) {
                            int j2 = players[items[i+l1].index].trickTotal / k;
                            players[items[i+l1].index].addRemaining(j2);
                            bankLimit -= j2;
                            players[items[i1].index].trickTotal -= j2;
                        } else {
                            int k2 = j1 / k;
                            players[items[i+l1].index].addRemaining(k2);
                            bankLimit -= k2;
                            players[items[i1].index].trickTotal -= k2;
                        }
                    }
                }
            }
            // The last seat gets back whatever part of its trickTotal was not taken.
            if(i == (playerCount-1) && players[items[i].index].trickTotal != 0) {
                players[items[i].index].addRemaining(players[items[i].index].trickTotal);
            }
            // Clears the stake once the seat is settled.
            players[items[i].index].trickTotal = 0;
            roundScores[items[i].index] = (players[items[i].index].getRemaining()
                    - resultScores[items[i].index]);
            bankedGold += roundScores[items[i].index];
        }
    }

	// 返回玩家中最大的余额
    private static int maxHandScore() {
        int i = players[0].getRemaining();
        for (int j = 1; j < playerCount; j++) {
            int k;
            if((k = players[j].getRemaining()) > i) {
                i = k;
            }
        }
        return i;
	}

}
