/**
 * Holds one seat's chips and cards and, for computer players, rates the hand and picks an action,
 * using fixed point numbers where 1024 stands for 1.0. Cards arrive through dealCard as per-suit
 * rank bit masks. addCard fills shared static tables with the hand value for each pair of unknown
 * cards, and sortHand and deal compare those values with the seat's own hand to get a win share;
 * deal weights each pair by learned pair weights. chooseAction turns that estimate, the flags from
 * updateFlags and the int tables held in the static textN arrays into an action code and possibly
 * a bet, which gainValue then commits. The result tables are static and shared by every Player.
 */
public final class Player {

	/**
	 * Cards held per suit. dealCard increments the entry for each card dealt, finish zeroes the
	 * entries, and they are passed with the holdings to GameCanvas.selectBestHand.
	 */
	public byte[] suitCounts = new byte[4];
	// AI tables, textN = int entry N of pack "/0" (GameCanvas boot steps 1 and 2)
	static int[] text12;
	static int[] text13;
	static int[] text9;
	static int[] text8;
	static int[] text10;
	static int[] text6;
	static int[] text7;
	static int[] text4;
	static int[] text5;
	static int[] text11;
	static int[] text17;
	static int[] text2;
	static int[] text3;
	static int[] text15;
	static int[] text16;
	static int[] text14;
	static int[] text1;
	/**
	 * Learned weight of each rank pair in fixed point, always pairTotals divided by pairCounts.
	 * deal skips pairs whose weight is under 50, about 0.05.
	 */
	int[][] pairScores = new int[13][13];
	/**
	 * Observation count per rank pair, starting at 10. copyCards adds one, which lowers the
	 * weight: a total of 20 over a count of 10 gives 2048 (2.0), and gives 1861 once the count is
	 * 11.
	 */
	int[][] pairCounts = new int[13][13];
	/**
	 * Pair totals copied from text17 by the constructor; no other method in this class changes
	 * them.
	 */
	int[][] pairTotals = new int[13][13];
	/**
	 * Bit mask rebuilt from zero on each updateFlags call: 2 means little stake is left, 8 much
	 * stake, 4 level 10, and 0x40, 0x20 and 0x10 come from the estimate tests. Several selectors
	 * test flags == 16, which holds only when 0x10 is the single bit set.
	 */
	int flags;
	int level;
	/**
	 * Raises counted by updateFlags; each one doubles the raise factor there. Only the constructor
	 * sets it back to zero.
	 */
	int raiseCount;
	/**
	 * Row of the textN tables used for every lookup; -1 until chooseAction picks a value.
	 * chooseAction draws a new one whenever it is 6, or when it is -1 on a first pass.
	 */
	int contract = -1;
	/**
	 * When set, chooseAction draws the contract from 1 to 3 instead of 0 to 4.
	 */
	boolean randomizeContract;
	/**
	 * Set once flag 0x10 has been raised; from then on it lowers each raise factor by 4.
	 */
	boolean fast;
	/**
	 * Set by analyzeSuitPattern when four of five neighbouring ranks occur across all suits. The
	 * early exit in chooseAction is taken only when this is false.
	 */
	boolean hasFitSuit;
	boolean hasLongHolding;
	boolean forcedFlag;
	boolean firstPass;
	/**
	 * Fixed point share set by analyzeSuitPattern. deal moves the estimate that share of the way
	 * from expectedScore toward 1.0. Example: expectedScore 512 and scoreAdjust 102 give 512 +
	 * (512 * 102 >> 10) = 563.
	 */
	int scoreAdjust;
	/**
	 * Fixed point hand rating read by updateFlags and chooseAction. In phase 1 it comes straight
	 * from text13 and in later phases from deal; 819 is about 0.8.
	 */
	int estimate;
	/**
	 * Win share in fixed point: wins plus half the ties, over all compared pairs. It is 0 when
	 * nothing was compared, because fixedDivide returns 0 for a zero divisor.
	 */
	public int expectedScore;
	/**
	 * Whole percentage derived from expectedScore by sortHand.
	 */
	public int strength;
	int handCount;
	int count;
	int progress;
	int stat4;
	int[] phaseCounts = new int[6];
	int folds;
	int raises;
	int calls;
	int kills;
	int shots;
	int fails;
	int wins;
	int losses;
	int money;
	int character;
	int stat14;
	int actions;
	int stage;
	boolean newGame;
	/**
	 * The constructor sets entries 0 to 5 true and entry 6 false in all three arrays.
	 */
	boolean[] unlocked = new boolean[7];
	boolean[] usedAsBoss = new boolean[7];
	boolean[] usedAsOpponent = new boolean[7];

	public int seat;
	int lastBet;

	String name = null;
	int variant;
	/**
	 * Hole card ranks and suits, sized by GameCanvas.holeCardCount at construction. dealCard fills
	 * them and finish marks entries 0 and 1 with -1.
	 */
	public int[] cardRanks;
	public short[] cardSuits;
	/**
	 * Amount of the next commit. It is set by reset, moveTo or the action selectors, and gainValue
	 * moves it out of remaining.
	 */
	public int bet;
	/**
	 * committed and extra both grow by each commit in gainValue. scoreFor overwrites both and
	 * finish clears both.
	 */
	public int committed;
	public int extra;
	public boolean folded;
	public boolean out;
	public boolean waiting;
	public boolean isAi;
	public boolean spectator;
	public byte comboType;
	/**
	 * Five card ranks, whose suits are in shownKinds, passed to selectBestHand and
	 * compareHandRanks. lookupCard replaces both arrays with new ones, so references taken earlier
	 * still hold the old cards.
	 */
	public int[] cards = new int[5];
	/**
	 * Chips left to the seat. scoreFor and moveTo never take more than this; gainValue subtracts
	 * bet without that check.
	 */
	protected int remaining;
	/**
	 * Bit r of entry s is set when the card of rank r and suit s is known to this seat, hole cards
	 * included. Subtracting the hole cards from these masks leaves the other known cards.
	 */
	protected short[] suitHoldings = new short[4];
	public short[] shownKinds = new short[5];
	/**
	 * Shared by all players and indexed by suit * 13 + rank of each card of a pair. Table A holds
	 * the hand value for that pair, B and C hold two packed nibbles each, and D holds one byte;
	 * addCard writes all four.
	 */
	static byte[][] resultTableA = new byte[52][52];
	static byte[][] resultTableB = new byte[52][52];
	static byte[][] resultTableC = new byte[52][52];
	static byte[][] resultTableD = new byte[52][52];
	/**
	 * Input to addCard: the fixed first card (dealSuit, dealRank) and the suit dealDeck whose
	 * ranks are tried as the second card.
	 */
	public static int dealSuit;
	public static int dealRank;
	public static int dealDeck;
	/**
	 * Scratch holdings. clearHand loads them with the holdings minus the hole cards, and addCard
	 * adds a pair to them and restores them after each step.
	 */
	public static short[] suitMasks = new short[4];
	/**
	 * Five values packed by addCard. Entries 0 to 3 must fit in four bits, since each one shares a
	 * byte with a neighbour.
	 */
	public static int[] packedFields = new int[5];
	/**
	 * Copies that let addCard restore the two masks it changes.
	 */
	private static short savedMaskA;
	private static short savedMaskB;

	// Index into lookup data for current hand
	int currentIndex = -1;

	/**
	 * A learning player needs text17 already loaded, since every pair total is read from it, and
	 * takes its contract from val. Both kinds of player need GameCanvas.holeCardCount set first,
	 * because it sizes the hole card arrays, and both start with 500 money.
	 */
	public Player(String name, int val, boolean learning) {
		cardRanks = new int[GameCanvas.holeCardCount];
		cardSuits = new short[GameCanvas.holeCardCount];
		this.name = name;
		remaining = 0;
		folded = false;
		out = false;
		waiting = false;
		comboType = 0;
		bet = 0;
		committed = 0;
		extra = 0;
		expectedScore = 0;
		for (int x = 0; x < 4; x++)
			suitHoldings[x] = 0;
		if (!learning) {
			isAi = false;
			spectator = false;
			strength = 0;
		} else {
			this.flags = 0;
			this.isAi = true;
			for (int x = 0; x < 13; x++) {
				for (int y = 0; y < 13; y++) {
					// Each pair total is taken from the flat text17, whose first element gives
					// the row width and whose data start at index 2. Every count starts at 10, so
					// the starting weight is total / 10 in fixed point.
					this.pairTotals[x][y] = Player.text17[Player.text17[0] * x
							+ y + 2];
					this.pairCounts[x][y] = 10;
					this.pairScores[x][y] = Player.fixedDivide(
							Player.intToFixed(this.pairTotals[x][y]),
							Player.intToFixed(this.pairCounts[x][y]));
				}
			}
			this.fast = false;
			this.scoreAdjust = 0;
			this.estimate = 0;
			this.raiseCount = 0;
			if (this.contract == 6) {
				this.firstPass = true;
				this.contract = -1;
			} else {
				this.firstPass = false;
				this.contract = val;
			}
			this.randomizeContract = false;
		}

		// The statistics start from zero for both kinds of player.
		this.money = 500;
		this.progress = 0;
		this.stat4 = 0;
		this.kills = 0;
		this.wins = 0;
		this.calls = 0;
		this.raises = 0;
		this.folds = 0;
		this.handCount = 0;
		this.count = 0;
		this.shots = 0;
		this.fails = 0;
		this.character = 0;
		this.stat14 = 0;
		this.actions = 0;
		this.stage = 0;
		this.newGame = true;

		for (int x = 0; x < 6; x++)
			this.phaseCounts[x] = 0;

		this.unlocked[0] = true;
		this.usedAsBoss[0] = true;
		this.usedAsOpponent[0] = true;
		this.unlocked[1] = true;
		this.usedAsBoss[1] = true;
		this.usedAsOpponent[1] = true;
		this.unlocked[2] = true;
		this.usedAsBoss[2] = true;
		this.usedAsOpponent[2] = true;
		this.unlocked[3] = true;
		this.usedAsBoss[3] = true;
		this.usedAsOpponent[3] = true;
		this.unlocked[4] = true;
		this.usedAsBoss[4] = true;
		this.usedAsOpponent[4] = true;
		this.unlocked[5] = true;
		this.usedAsBoss[5] = true;
		this.usedAsOpponent[5] = true;
		this.unlocked[6] = false;
		this.usedAsBoss[6] = false;
		this.usedAsOpponent[6] = false;

	}

	/**
	 * Only phases 2, 3 and 4 read a column of the lookup data, and they also replace the
	 * cards and shownKinds arrays. Any other phase returns 0 and leaves them as they are.
	 * currentIndex must be set first; its starting value of -1 would throw.
	 */
	private byte lookupCard() {
		byte lookupCard = 0;
		switch (GameCanvas.street) {
		case 2:
			// Row currentIndex of animTable holds one byte per phase, in columns 0 to 2 for phases
			// 2 to 4. frameTable holds the matching five packed cards, with the rank in the low
			// nibble and the suit in bits 4 and 5.
			lookupCard = GameCanvas.animTable[ (currentIndex)][0];
			cards = lowNibbles(GameCanvas.frameTable[currentIndex][0], 5);
			shownKinds = suitBits(GameCanvas.frameTable[currentIndex][0], 5);
			break;
		case 3:
			lookupCard = GameCanvas.animTable[ (currentIndex)][1];
			cards = lowNibbles(GameCanvas.frameTable[currentIndex][1], 5);
			shownKinds = suitBits(GameCanvas.frameTable[currentIndex][1], 5);
			break;
		case 4:
			lookupCard = GameCanvas.animTable[ (currentIndex)][2];
			cards = lowNibbles(GameCanvas.frameTable[currentIndex][2], 5);
			shownKinds = suitBits(GameCanvas.frameTable[currentIndex][2], 5);
			break;
		default:
		}
		return lookupCard;
	}

	/**
	 * In gameMode 1 the value comes from the lookup data for the current phase; otherwise
	 * selectBestHand rates the holdings and cards.
	 */
	public final void resetHand() {
		if (GameCanvas.gameMode == 1) {
			comboType = lookupCard();
			return;
		}
		// otherwise evaluate the hand directly
		else
			comboType = (byte) GameCanvas.selectBestHand(suitHoldings, cards, shownKinds,
					suitCounts);
	}

	/**
	 * Example: the byte 0x2B gives rank 11 here and suit 2 in suitBits. Both masks also strip the
	 * sign extension of bytes above 0x7F.
	 */
	private static int[] lowNibbles(byte[] span, int depth) {
		int[] cards = new int[depth];
		for (int x = 0; x < depth; x++)
			cards[x] = span[x] & 0x0F;
		return cards;
	}

	private static short[] suitBits(byte[] span, int depth) {
		short[] suitNum = new short[depth];
		for (int x = 0; x < depth; x++)
			suitNum[x] = (short) ((span[x] >> 4) & 0x03);
		return suitNum;
	}

	public final void setStake(int val) {
		this.remaining = val;
	}

	public final int getStake() {
		return this.remaining;
	}

	public final void addStake(int val) {
		this.remaining += val;
	}

	/**
	 * Takes at most what remains, so remaining never drops below zero. committed and extra
	 * are overwritten with the amount taken, not added to.
	 */
	public final int scoreFor(int amount) {
		int took;
		// Example: with remaining 30, an amount of 50 takes 30 and leaves 0, while an amount of 20
		// takes 20 and leaves 10.
		if (amount >= this.remaining) {
			took = this.remaining;
			this.remaining = 0;
		} else {
			remaining -= amount;
			took = amount;
		}
		this.committed = took;
		this.extra = took;
		return took;
	}

	/**
	 * Sets the bet to every chip left, so a following gainValue commits all of them.
	 */
	public final void reset() {
		bet = remaining;
	}

	/**
	 * Commits the amount set by reset, moveTo or an action selector. It is not checked
	 * against remaining here.
	 */
	public final int gainValue() {
		// Example: remaining 100 and bet 30 leave 70 and add 30 to committed and extra. bet itself
		// is not cleared, so a second call commits it again.
		remaining -= bet;
		committed += bet;
		extra += bet;
		return bet;
	}

	/**
	 * Caps the bet at remaining: an amount of 80 with 50 left sets the bet to 50.
	 */
	public final void moveTo(int amount) {
		if (amount >= remaining)
			bet = remaining;
		else
			bet = amount;
	}

	/**
	 * Clears the per-hand state but keeps remaining. copyCards ignores the -1 hole marks set here.
	 */
	final void finish() {
		comboType = 0;
		cardRanks[0] = -1;
		cardSuits[0] = -1;
		cardRanks[1] = -1;
		cardSuits[1] = -1;
		for (int i = 0; i < 5; i++) {
			cards[i] = 0;
			shownKinds[i] = 0;
		}
		suitHoldings[0] = 0;
		suitHoldings[1] = 0;
		suitHoldings[2] = 0;
		suitHoldings[3] = 0;
		suitCounts[0] = 0;
		suitCounts[1] = 0;
		suitCounts[2] = 0;
		suitCounts[3] = 0;
		committed = 0;
		extra = 0;
		bet = 0;
	}

	/**
	 * Loads the static suitMasks with the known cards other than the hole cards. It must run only
	 * after every hole entry has been dealt: a -1 left by finish would index suitMasks at -1, and
	 * subtracting a bit that is not set in suitHoldings would borrow from higher ranks.
	 */
	public final void clearHand() {
		for (int i = 0; i < 4; i++)
			suitMasks[i] = suitHoldings[i];
		for (int i = 0; i < GameCanvas.holeCardCount; i++)
			suitMasks[cardSuits[i]] -= 1 << cardRanks[i];
	}

	/**
	 * Fills row dealSuit * 13 + dealRank of the four result tables for second cards of suit
	 * dealDeck. It rates one rank and copies the result to up to five higher ranks, so only every
	 * sixth rank is rated. With different suits it rates 0, copies to 1 to 5, jumps to 6 through x
	 * += 5 and the loop step, rates 6, copies to 7 to 11, and rates 12.
	 */
	public final void addCard() {
		for (int x = 0; x < 13; x++) {
			// The condition works only through side effects. In the first step with both suits
			// equal it moves x to dealRank + 1, so the pairs stay ordered and a card is never
			// paired with itself. If that gives 13, no rank remains and the whole body is skipped.
			if (dealDeck != dealSuit || x != 0 || (x = dealRank + 1) != 13) {
				// The masks are saved before the pair is added and restored at the end of the
				// step, so each step sees only its own pair.
				savedMaskA = suitMasks[dealSuit];
				savedMaskB = suitMasks[dealDeck];
				suitMasks[dealSuit] |= 1 << dealRank;
				suitMasks[dealDeck] |= 1 << x;

				// In gameMode 1 the stored value is the lookup value for the current phase, which
				// is the same for every pair.
				if (GameCanvas.gameMode == 1) {
					resultTableA[dealSuit * 13 + dealRank][dealDeck * 13
							+ x] = lookupCard();
				} else {
					resultTableA[dealSuit * 13 + dealRank][dealDeck * 13
							+ x] = (byte) GameCanvas.selectBestHand(suitHoldings,
							cards, shownKinds, suitCounts);
				}

				// packedFields[0] goes to the low nibble and packedFields[1] to the high nibble. C
				// packs entries 2 and 3 the same way, and D keeps entry 4 whole.
				resultTableB[dealSuit * 13 + dealRank][dealDeck * 13
						+ x] = (byte) (packedFields[0] & 0xFF);
				resultTableB[dealSuit * 13 + dealRank][dealDeck * 13
						+ x] |= (byte) ((packedFields[1] << 4) & 0xFF);
				resultTableC[dealSuit * 13 + dealRank][dealDeck * 13
						+ x] = (byte) (packedFields[2] & 0xFF);
				resultTableC[dealSuit * 13 + dealRank][dealDeck * 13
						+ x] |= (byte) ((packedFields[3] << 4) & 0xFF);
				resultTableD[dealSuit * 13 + dealRank][dealDeck * 13
						+ x] = (byte) (packedFields[4] & 0xFF);

				// reuse this result for up to five following ranks
				int y = 0;
				for (int z = x + 1; y < 5 && z < 13; z++, y++) {
					resultTableA[dealSuit * 13 + dealRank][dealDeck * 13
							+ z] = resultTableA[dealSuit * 13 + dealRank][dealDeck
							* 13 + x];
					resultTableB[dealSuit * 13 + dealRank][dealDeck * 13
							+ z] = resultTableB[dealSuit * 13 + dealRank][dealDeck
							* 13 + x];
					resultTableC[dealSuit * 13 + dealRank][dealDeck * 13
							+ z] = resultTableC[dealSuit * 13 + dealRank][dealDeck
							* 13 + x];
					resultTableD[dealSuit * 13 + dealRank][dealDeck * 13
							+ z] = resultTableD[dealSuit * 13 + dealRank][dealDeck
							* 13 + x];
				}
				// Together with the loop's own x++, this moves x past every rank that just
				// received a copy.
				x += y;
				suitMasks[dealSuit] = savedMaskA;
				suitMasks[dealDeck] = savedMaskB;
			}
		}
	}

	/**
	 * Unpacks the five fields that addCard packed for the card pair (first, second): two nibbles
	 * each from resultTableB and resultTableC, then the byte of resultTableD.
	 */
	private static void unpackFields(int[] pbn, int first, int second) {
		pbn[0] = resultTableB[first][second] & 0x0F;
		pbn[1] = (resultTableB[first][second] & 0xF0) >> 4;
		pbn[2] = resultTableC[first][second] & 0x0F;
		pbn[3] = (resultTableC[first][second] & 0xF0) >> 4;
		// The byte is widened with its sign, so a stored value above 127 comes back negative.
		pbn[4] = resultTableD[first][second];
	}

	/**
	 * Rates the hand against every pair of unknown cards, each pair counting one unit of 1024 as a
	 * win, tie or loss, and stores the win share in expectedScore and strength. It uses the same
	 * visiting order and tie handling as deal, but without weights.
	 */
	public final void sortHand() {
		int hcpWeight = 0;
		short hand = 0;
		// build holding masks
		short[] h = new short[4];
		short[] f = new short[4];
		for (int i = 0; i < 4; i++)
			h[i] = 0;
		int[] pbn = new int[5];
		if (GameCanvas.gameMode == 1) // if lookup tables then use table values
		{
			hand = (short) lookupCard();

		} else
			hand = GameCanvas.selectBestHand(suitHoldings, cards, shownKinds,
					suitCounts);

		int[][] tally = new int[4][4];
		int[] score = new int[4];
		// remove the known cards from the holdings
		for (int i = 0; i < 4; i++)
			h[i] = suitHoldings[i];
		for (int i = 0; i < GameCanvas.holeCardCount; i++)
			h[cardSuits[i]] -= 1 << cardRanks[i];

		// Every unknown pair (i, j), (k, l) is visited once: k starts at i and the guard on l
		// starts the first inner row after j, in the same way as addCard. Cards already in
		// suitHoldings are skipped by the bit tests.
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 13; j++) {
				// Totals are taken when the scan reaches card (3, 12). That card starts no pair of
				// its own, because the guard moves l straight to 13, so every pair has already
				// been counted.
				if (i == 3 && j == 12) {
					tally[0][3] = tally[0][0] + tally[0][1] + tally[0][2];
					tally[1][3] = tally[1][0] + tally[1][1] + tally[1][2];
					tally[2][3] = tally[2][0] + tally[2][1] + tally[2][2];
					tally[3][0] = tally[0][0] + tally[1][0] + tally[2][0];
					tally[3][1] = tally[0][1] + tally[1][1] + tally[2][1];
					tally[3][2] = tally[0][2] + tally[1][2] + tally[2][2];

					// Example: 600 wins, 200 ties and 200 losses, in units of 1024, give (614400 +
					// 102400) << 10 / 1024000 = 716, about 0.7.
					expectedScore = fixedDivide(score[0] + (score[1] / 2),
							(score[0] + score[1] + score[2]));
					// Turns the fixed ratio into a whole percentage. Example: expectedScore 512
					// (0.5) times 102400 (100.0) gives 51200, which pick makes 50.
					strength = pick(scramble(expectedScore, 1024 * 100));
				}
				// Only a card not yet known to this seat can be the first card of an unknown pair.
				// The same test screens the second card below.
				if (((suitHoldings[i] >> j) & 0x01) == 0) {
					for (int k = i; k < 4; k++) {
						for (int l = 0; l < 13; l++) {
							if (k != i || l != 0 || (l = j + 1) != 13) {
								if (((suitHoldings[k] >> l) & 0x01) == 0) {

									for (int n = 0; n < 4; n++)
										f[n] = h[n];

									f[i] = (short) (h[i] | (1 << j));
									f[k] |= 1 << l;

									// compare the stored result with our own hand;
									// ties are settled on the packed holdings
									short result = (short) resultTableA[i * 13 + j][k * 13
											+ l];
									int whoWins;

									// A result below hand means our hand rates higher and counts
									// in score[0]; a result above hand means the pair wins and
									// counts in score[2].
									if (result > hand)
										whoWins = 2;
									else if (result < hand)
										whoWins = 0;
									else {
										// On an equal result the five packed fields are unpacked
										// from their nibbles and passed to GameCanvas.compareHandRanks to
										// settle the tie.
										unpackFields(pbn, i * 13 + j, k * 13 + l);
										short compared = GameCanvas.compareHandRanks(
												cards, pbn, hand);
										if (compared < 0)
											whoWins = 0;
										else if (compared > 0)
											whoWins = 2;
										else
											whoWins = 1;
									}

									// There are at most 1326 pairs of 52 cards, 1357824 units in
									// all, which stays under the 2097151 limit of the int path in
									// fixedDivide.
									switch (whoWins) {
									case 0:
										score[0] += 1024;
										break;
									case 1:
										score[1] += 1024;
										break;
									case 2:
										score[2] += 1024;
										break;
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * val packs the rank in its low nibble and the suit in bits 4 and 5. Every dealt card enters
	 * the holdings and suit counts. Only indexes 0 and 1, or 0 to 3 in gameMode 1, are kept as
	 * hole cards, and index 2 or 3 needs holeCardCount of at least 4.
	 */
	final void dealCard(int val, int index) {
		int rank = val & 0x0F;
		int suit = (val >> 4) & 0x03;
		suitHoldings[suit] |= 1 << rank;
		suitCounts[suit]++;

		// if using lookup tables we get all four cards
		if (GameCanvas.gameMode == 1) {
			if (index == 0 || index == 1 || index == 2 || index == 3) {
				cardRanks[index] = rank;
				cardSuits[index] = (short) suit;
			}
		} else if (index == 0 || index == 1) {
			cardRanks[index] = rank;
			cardSuits[index] = (short) suit;
		}

	}

	/**
	 * The pair is ordered the same way as in deal: for equal count entries the larger
	 * value goes first, otherwise the smaller one. A negative value, such as the -1 left by finish,
	 * leaves the tables unchanged.
	 */
	final void copyCards(int[] cry, short[] count) {
		int min = 0, max = 0;
		if (count[0] == count[1]) {
			if (cry[0] <= cry[1]) {
				max = cry[1];
				min = cry[0];
			} else {
				max = cry[0];
				min = cry[1];
			}
		} else {
			if (cry[0] > cry[1]) {
				max = cry[1];
				min = cry[0];
			} else {
				max = cry[0];
				min = cry[1];
			}
		}
		if (min < 0 || max < 0)
			return;
		// Only the count grows and the total stays the same, so each observation lowers that
		// pair's weight.
		this.pairCounts[max][min]++;
		this.pairScores[max][min] = Player.fixedDivide(
				Player.intToFixed(this.pairTotals[max][min]),
				Player.intToFixed(this.pairCounts[max][min]));
	}

	/**
	 * Sets estimate for the given phase. Phase 1 reads text13 using the two hole ranks alone.
	 * Later phases rate the hand against each unknown pair like sortHand, but each pair counts
	 * with its learned weight and pairs under 50 are skipped. At the end, outside phase 4, the
	 * pattern share from analyzeSuitPattern is added.
	 */
	final void deal(short phase) {
		if (phase == 1) {
			int maxj = 0;
			int minj = 1;
			if (cardRanks[1] > cardRanks[0]) {
				minj = 0;
				maxj = 1;
			}
			// Suited cards read the row of the high rank and the column of the low rank, and other
			// cards the reverse. With ranks 12 and 3 suited the index is text13[0] * 12 + 3 + 2;
			// unsuited it is text13[0] * 3 + 12 + 2.
			if (cardSuits[0] == cardSuits[1]) {
				this.estimate = Player.text13[Player.text13[0]
						* cardRanks[maxj] + cardRanks[minj] + 2];
			} else {
				this.estimate = Player.text13[Player.text13[0]
						* cardRanks[minj] + cardRanks[maxj] + 2];
			}
			return;
		} else {
			// build holding masks
			short[] h = new short[4];
			short[] f = new short[4];
			int[] pbn = new int[5];

			short hand = 0;
			if (GameCanvas.gameMode == 1) // if lookup tables then use table values
			{
				hand = (short) lookupCard();

			} else
				hand = GameCanvas.selectBestHand(suitHoldings, cards, shownKinds,
						suitCounts);

			int[][] tally = new int[4][4];
			int[] score = new int[4];
			// remove the known cards from the holdings
			for (int i = 0; i < 4; i++)
				h[i] = suitHoldings[i];
			for (int i = 0; i < GameCanvas.holeCardCount; i++)
				h[cardSuits[i]] -= 1 << cardRanks[i];
			for (int i = 0; i < 4; i++) {
				for (int j = 0; j < 13; j++) {
					if (i == 3 && j == 12) {
						tally[0][3] = tally[0][0] + tally[0][1] + tally[0][2];
						tally[1][3] = tally[1][0] + tally[1][1] + tally[1][2];
						tally[2][3] = tally[2][0] + tally[2][1] + tally[2][2];
						tally[3][0] = tally[0][0] + tally[1][0] + tally[2][0];
						tally[3][1] = tally[0][1] + tally[1][1] + tally[2][1];
						tally[3][2] = tally[0][2] + tally[1][2] + tally[2][2];
						this.expectedScore = Player.fixedDivide(
								score[0] + (score[1] / 2),
								(score[0] + score[1] + score[2]));
						// Both pattern flags are cleared here. In phase 4, where
						// analyzeSuitPattern is skipped, they stay false.
						this.hasLongHolding = false;
						this.hasFitSuit = false;
						if (phase != 4) {
							this.analyzeSuitPattern(phase);
							this.estimate = this.expectedScore
									+ Player.scramble(
											Player.intToFixed(1)
													- this.expectedScore,
											this.scoreAdjust);
						} else
							this.estimate = this.expectedScore;

					}

					if (((suitHoldings[i] >> j) & 0x01) == 0) {
						for (int k = i; k < 4; k++) {
							for (int l = 0; l < 13; l++) {
								if (k != i || l != 0 || (l = j + 1) != 13) {
									if (((suitHoldings[k] >> l) & 0x01) == 0) {

										for (int n = 0; n < 4; n++) {
											f[n] = h[n];
										}
										f[i] = (short) (h[i] | (1 << j));
										f[k] |= 1 << l;
										short result = (short) resultTableA[i * 13 + j][k * 13
												+ l];
										// Orders the ranks as copyCards does: two cards of one
										// suit put the higher rank first and different suits put
										// the lower rank first, so both methods address the same
										// weight cell.
										int transposedRank = j;
										int pairedRank = l;

										if (i == k) {
											if (transposedRank < pairedRank) {
												int swapValue = transposedRank;
												transposedRank = pairedRank;
												pairedRank = swapValue;
											}
										} else {
											if (transposedRank > pairedRank) {
												int swapValue = transposedRank;
												transposedRank = pairedRank;
												pairedRank = swapValue;
											}
										}
										// only pairs with a large enough weight are counted
										if (this.pairScores[transposedRank][pairedRank] >= 50) {
											int whoWins;
											if (result > hand)
												whoWins = 2;
											else if (result < hand)
												whoWins = 0;
											else {
												// On an equal result the five packed fields are
												// unpacked from their nibbles to settle the tie.
												unpackFields(pbn, i * 13 + j, k * 13 + l);
												short compared = GameCanvas.compareHandRanks(
														cards, pbn, hand);
												if (compared < 0)
													whoWins = 0;
												else if (compared > 0)
													whoWins = 2;
												else
													whoWins = 1;
											}
											switch (whoWins) {
											case 0:
												// Unlike in sortHand, each pair adds its weight
												// instead of 1024, so heavier pairs count for more.
												score[0] += this.pairScores[transposedRank][pairedRank];
												break;
											case 1:
												score[1] += this.pairScores[transposedRank][pairedRank];
												break;
											case 2:
												score[2] += this.pairScores[transposedRank][pairedRank];
												break;
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Reads the ranks present in any suit and the four suit holdings, sets hasFitSuit and
	 * hasLongHolding, and turns them and the hole cards into scoreAdjust.
	 */
	private void analyzeSuitPattern(int phase) {
		short bridgeSuits = 0;
		int tlow = 0;
		int thigh = 0;
		short[] h = new short[4];
		short hs;
		for (int i = 0; i < 4; i++) {
			h[i] = this.suitHoldings[i];
		}
		for (int i = 0; i < GameCanvas.holeCardCount; i++) {
			h[this.cardSuits[i]] -= 1 << this.cardRanks[i];
		}
		for (int i = 0; i < 4; i++) {
			bridgeSuits |= this.suitHoldings[i];
		}
		// Slides a five-rank window from ranks 8 to 12 down to ranks 0 to 4 over the union of all
		// suits. Four of the five ranks set, or four in a row at the bottom of the window, set the
		// pattern and its bounds tlow and thigh. Lower windows overwrite higher ones, and the
		// four-in-a-row case stops the scan. Example: ranks 5 to 8 alone match 0x0F at i = 5,
		// giving tlow 5 and thigh 8.
		for (int i = 8; i >= 0; i--) {
			hs = (short) (bridgeSuits >> i);
			if ((hs & 0x1E) == 0x1E) {

				thigh = i + 4;
				tlow = i + 1;
				this.hasFitSuit = true;

			} else if ((hs & 0x1D) == 0x1D) {

				thigh = i + 4;
				tlow = i;
				this.hasFitSuit = true;

			} else if ((hs & 0x1B) == 0x1B) {

				thigh = i + 4;
				tlow = i;
				this.hasFitSuit = true;

			} else if ((hs & 0x17) == 0x17) {

				thigh = i + 4;
				tlow = i;
				this.hasFitSuit = true;

			} else if ((hs & 0x0F) == 0x0F) {
				thigh = i + 3;
				tlow = i;
				this.hasFitSuit = true;

				break;

			}
		}
		// Rank 12 together with three of ranks 0 to 3 also counts as a pattern. It overrides any
		// window found above.
		hs = bridgeSuits;
		if ((hs & 0x100E) == 0x100E) {
			thigh = 3;
			tlow = 12;
			this.hasFitSuit = true;

		} else if ((hs & 0x100D) == 0x100D) {
			thigh = 3;
			tlow = 12;
			this.hasFitSuit = true;

		} else if ((hs & 0x100B) == 0x100B) {
			thigh = 3;
			tlow = 12;
			this.hasFitSuit = true;
		} else if ((hs & 0x1007) == 0x1007) {
			thigh = 2;
			tlow = 12;
			this.hasFitSuit = true;
		}

		// look for a suit of four cards that holds a card above rank 5

		short hl = 0;

		// hl is overwritten by each suit that reaches four cards, until a suit also has a card
		// above rank 5. After that, hasLongHolding makes every loop break at once, so hl keeps
		// that suit.
		for (int i = 0; i < 4; i++) {
			short cu = 0;
			if (this.suitHoldings[i] <= 0) {
			} else {
				for (int j = 0; j < 13; j++) {
					if (this.hasLongHolding) {
						break;
					} else {
						short a = (short) (1 << j);
						if ((a & this.suitHoldings[i]) != 0) {
							cu++;
						}
						switch (cu) {
						case 4: {
							hl = (short) i;
							for (int k = 13; k > 5; k--) {
								if ((((this.suitHoldings[i] >> k) & 1) == 1)) {
									this.hasLongHolding = true;
									break;
								}
							}
							continue;
						}
						}
					}
				}
			}
		}
		// Starts at 274 when there is a pattern, then adds or takes away for hole cards at thigh,
		// inside tlow to thigh, and strictly inside. Example: tlow 5, thigh 8 and hole ranks 8 and
		// 6 give 274 + 20 + 51 + 41 = 386, about 0.38.
		this.scoreAdjust = 0;
		if (this.hasFitSuit) {

			this.scoreAdjust = 274;

			if (this.cardRanks[0] == thigh || this.cardRanks[1] == thigh) {
				this.scoreAdjust += (int) ((12 * 1.7));
			} else {
				this.scoreAdjust -= (int) ((12));

			}
			int a = 0;
			int b = 0;
			if ((this.cardRanks[0] >= tlow) && (this.cardRanks[0] <= thigh)) {
				a = 1;
			}
			if ((this.cardRanks[1] >= tlow) && (this.cardRanks[1] <= thigh)) {
				b = 1;
			}
			if ((a != 0) && (b != 0)) {

				this.scoreAdjust += 51;

			} else if ((a != 0) || (b != 0)) {

				this.scoreAdjust -= 12;

			} else {

				this.scoreAdjust -= (int) ((2.0 * 51));

			}
			if ((a != 0) || (b != 0)) {

				if (((this.cardRanks[0] < thigh) && (this.cardRanks[0] > tlow))
						|| ((this.cardRanks[1] < thigh) && (this.cardRanks[1] > tlow))) {

					this.scoreAdjust += 41;

				} else {

					this.scoreAdjust -= (7 * 2);

				}

			}
		}

		// A hole card in the long suit adds 307. Both hole cards in it add 49 more; otherwise
		// subtracting -25 adds 25.
		if (this.hasLongHolding) {
			boolean a = false;
			boolean b = false;
			if (this.cardSuits[0] == hl) {
				a = true;
			}
			if (this.cardSuits[1] == hl) {
				b = true;
			}
			if (a || b) {

				this.scoreAdjust += 307;

			}
			if (a && b) {

				this.scoreAdjust += 49;

			} else {

				this.scoreAdjust -= -25;

			}
		}

		// With neither feature the share is fixed at 102, about 0.1. In phase 2, 205 is added to
		// the share of a pattern.
		if (this.hasLongHolding || this.hasFitSuit) {
			if (phase == 2)
				this.scoreAdjust += 205;
		} else
			this.scoreAdjust = 102;
		return;
	}

	/**
	 * chooseAction passes its tricksRemaining as tricksLeft and its tricksLeft as tricksRemain.
	 * Each call may draw random numbers, so calling it changes the draws that follow.
	 */
	private void updateFlags(int tricksLeft, int tricksRemain, int roundLimit,
			int phase, boolean fitSuit2, boolean isLastRound2) {
		this.flags = 0;

		if ((this.level == 10)) {
			this.flags |= 4;
		}
		// flag 2 means little remains compared with tricksLeft scaled by text15, and flag 8
		// means a lot remains. text15 is read as fixed point and indexed by contract, so
		// contract must already be valid.
		if (Player.intToFixed(this.remaining) < Player
				.fixedDivide(Player.intToFixed(tricksLeft),
						Player.text15[this.contract])) {
			// Example with a text15 entry of 2048 (2.0): tricksLeft 40 gives a bound of 20.0 for
			// flag 2 and 80.0 for flag 8, so remaining 100 sets flag 8.
			this.flags |= 2;
		} else if (Player.intToFixed(this.remaining) > Player
				.scramble(Player.intToFixed(tricksLeft),
						Player.text15[this.contract])) {
			this.flags |= 8;
		}
		// At or above the first text5 column, outside phase 4, flag 0x40 is set by chance, with a
		// non-negative random int compared against text16. It is always set when forcedFlag is
		// set.
		if ((this.estimate >= Player.text5[Player.text5[0]
				* this.contract + 0 + 2]) && (phase != 4)) {
			if (((Math.abs(GameCanvas.random.nextInt())) < Player.text16[this.contract])
					|| (this.forcedFlag == true)) {
				this.flags |= 0x40;
			}
		} else {
			// Otherwise flag 0x20 is set when roundLimit exceeds remaining divided by text14. It
			// is also set after phase 1 when roundLimit is more than half of tricksRemain and
			// fitSuit2 is false.
			if (Player.intToFixed(roundLimit) > Player
					.fixedDivide(Player.intToFixed(this.remaining),
							Player.text14[this.contract])) {
				this.flags |= 0x20;
			} else if (roundLimit > (tricksRemain / 2) && (phase > 1)
					&& (fitSuit2 == false)) {
				this.flags |= 0x20;
			} else {
				// Only below 819 can flag 0x10 be drawn. The factor starts from text1, goes down
				// by 4 for flag 2 or for fast, and goes up by 4 for flag 8.
				if (this.estimate < 819) {
					int developingRaiseFactor = 0;
					developingRaiseFactor = Player.text1[this.contract];
					if ((this.flags & 2) != 0) {
						developingRaiseFactor -= 4;
					} else if ((this.flags & 8) != 0) {
						developingRaiseFactor += 4;
					}
					if ((this.flags & 0x20) != 0) {
						developingRaiseFactor -= 4;
					}
					if (this.fast) {
						developingRaiseFactor -= 4;
					}
					if (fitSuit2 && isLastRound2 && (phase != 1)) {
						this.raiseCount++;
					}
					// The raise factor doubles for each raise so far and is capped at 60; it is
					// the percent chance that flag 0x10 is set.
					if ((developingRaiseFactor *= 1 << this.raiseCount) > 60) {
						developingRaiseFactor = 60;
					}
					// Example: a factor of 20 after two raises becomes 80 and is capped to 60, so
					// 60 of the 100 draw values set the flag. tricksLeft must also be positive.
					if ((Math.abs(GameCanvas.random.nextInt()) % 100) < developingRaiseFactor
							&& tricksLeft > 0) {
						this.flags |= 0x10;
						this.fast = true;
					}
				}
			}
		}
	}

	/**
	 * Returns an action code from 1 to 5 and may set bet for gainValue. It draws a contract if
	 * needed, rebuilds the flags and takes the early exits. It then picks a band table by
	 * comparing the estimate with four thresholds from text11 in phase 1 or text5 later. Finally
	 * it rolls against the band's cumulative columns to choose a selector.
	 */
	final short chooseAction(int tricksLeft, int tricksRemaining,
			int roundLimit, boolean fitSuit, boolean isLastRound,
			short phase, boolean isLastHand,
			int playLimit, boolean isCashHand) {
		if (((this.firstPass == true) && this.contract == -1)
				|| (this.contract == 6)) {
			if (this.randomizeContract) {
				// Draws 1 to 3 here or 0 to 4 below. Once set, the contract is no longer -1, so
				// later calls keep it unless it is 6.
				this.contract = (Math.abs(GameCanvas.random.nextInt())) % 3 + 1;
			} else {
				this.contract = (Math.abs(GameCanvas.random.nextInt())) % 5;
			}

		}
		this.updateFlags(tricksRemaining, tricksLeft, roundLimit, phase,
				fitSuit, isLastHand);
		short result = 0;
		int[] currTable;
		boolean tryAsyncPass = playLimit > 0;
		int coversRemaining = 0;
		// coversRemaining is 1 when roundLimit reaches every chip left.
		if (roundLimit >= this.remaining) {
			coversRemaining = 1;
		}

		// A weak hand facing a round limit that covers everything left, with comboType 1 or less
		// and neither pattern feature, returns at once. The table logic below is then never
		// reached.
		boolean condition2 = (phase != 1)
				&& (this.estimate < 819)
				&& (coversRemaining != 0)
				&& (this.comboType <= 1)
				&& !hasFitSuit
				&& !hasLongHolding;

		if (condition2) {
			if (fitSuit) {
				return 3;
			} else {
				return 1;
			}
		}

		// Flag 0x40, set only for an estimate at or above the first text5 column, skips the
		// tables.
		if ((this.flags & 0x40) != 0) {
			result = optimisedAction(fitSuit);
			return result;
		}
		if (phase == 1) {
			currTable = Player.text11;
		} else {
			currTable = Player.text5;
		}
		// threshold starts as the estimate and may be moved by the flags before the band choice.
		// factor0 to factor3 are the first four columns of this contract's row and are tested in
		// that order.
		int threshold = this.estimate;
		int factor0 = currTable[currTable[0] * this.contract + 0 + 2];
		int factor1 = currTable[currTable[0] * this.contract + 1 + 2];
		int factor2 = currTable[currTable[0] * this.contract + 2 + 2];
		int factor3 = currTable[currTable[0] * this.contract + 3 + 2];

		// 1014 and 1013 lie just under 1.0. A flag 2 or 0x20 test below can replace the 1014.
		if ((this.flags & 0x10) != 0) {
			threshold = 1014;
		}
		if (((this.flags & 2) != 0) || ((this.flags & 0x20) != 0)) {
			if (this.estimate > factor1) {
				threshold = 1013;
			} else {
				// Otherwise the threshold is lowered by text3 in phase 1 or by text2 later.
				if (phase == 1) {
					threshold -= text3[this.contract];
				} else {
					threshold -= text2[this.contract];
				}
			}
		}

		// The first threshold the value reaches picks the band table; phase 4 uses text9 for the
		// top band.
		if ((threshold >= factor0) && (phase == 4)) {
			currTable = Player.text9;
		} else if (threshold >= factor0) {
			currTable = Player.text8;
		} else if (threshold >= factor1) {
			currTable = Player.text10;
		} else if (threshold >= factor2) {
			currTable = Player.text6;
		} else if (threshold >= factor3) {
			currTable = Player.text7;
		} else {
			currTable = Player.text4;

		}

		int factor0a = currTable[currTable[0] * this.contract + 0 + 2];
		int factor1a = currTable[currTable[0] * this.contract + 1 + 2];
		int factor2a = currTable[currTable[0] * this.contract + 2 + 2];
		int factor3a = currTable[currTable[0] * this.contract + 3 + 2];
		int factor4a = currTable[currTable[0] * this.contract + 4 + 2];
		int factor5a = currTable[currTable[0] * this.contract + 6 + 2];

		// Columns 0 to 4 of the band row are cumulative bounds, and column 6 is the range of the
		// roll, which must be positive. Example with bounds 20, 40, 60, 80, 90 and range 100: a
		// roll of 45 falls in the third branch and calls selectScaledAction.
		int localRand = Math.abs((GameCanvas.random.nextInt())) % factor5a;
		if (localRand < factor0a) {
			// In phase 4 the first branch falls back when the threshold is below factor3.
			if ((phase != 4) || (threshold >= factor3)) {
				result = optimisedAction(fitSuit);
			} else {
				result = selectFallbackAction(fitSuit,
						roundLimit, phase, tricksLeft, playLimit,
						isCashHand);
			}
		} else if (localRand < factor1a) {

			// The split halves for each play beyond the first. A range of 40 with playLimit 3
			// becomes 10, so 10 of 100 draws give selectBasicAction and the rest give
			// selectScaledAction.
			if (playLimit > 1) {
				int finalRangeA = factor4a - factor3a;
				finalRangeA >>= playLimit - 1;
				localRand = (Math.abs((GameCanvas.random.nextInt()))) % 100;
				if (localRand >= finalRangeA) {
					result = selectScaledAction(fitSuit,
							isLastRound, roundLimit, phase, tricksLeft);
				} else {
					result = selectBasicAction(fitSuit, isLastRound, roundLimit, phase);
				}
			} else {
				result = selectBasicAction(fitSuit,
						isLastRound, roundLimit, phase);
			}
		} else if (localRand < factor2a) {

			result = selectScaledAction(fitSuit,
					isLastRound, roundLimit, phase,
					tricksLeft);

		} else if (localRand < factor3a) {

			result = selectGuardedAction(
					fitSuit, isLastRound, tryAsyncPass,
					roundLimit, phase, tricksLeft);

		} else if (localRand < factor4a) {

			// Same split, but draws under it take selectRaisedAction.
			if (playLimit > 1) {
				int finalRangeA = factor4a - factor3a;
				finalRangeA >>= playLimit - 1;
				localRand = (Math.abs((GameCanvas.random.nextInt()))) % 100;
				if (localRand < finalRangeA) {
					result = selectRaisedAction(fitSuit, isLastRound,
							roundLimit, phase, tricksLeft);

				} else {
					result = selectScaledAction(fitSuit, isLastRound,
							roundLimit, phase, tricksLeft);
				}
			} else {
				result = selectRaisedAction(fitSuit, isLastRound,
						roundLimit, phase, tricksLeft);
			}
		} else {

			result = selectFallbackAction(fitSuit,
					roundLimit, phase, tricksLeft, playLimit,
					isCashHand);
		}
		return result;
	}

	/**
	 * Returns 3 with fitSuit and 4 otherwise; it sets no bet.
	 */
	private static short optimisedAction(boolean fitSuit) {
		return (fitSuit ? (short) 3 : (short) 4);
	}

	/**
	 * On the last round it returns 1 only when flags is exactly 0x10, and 4 otherwise. Otherwise,
	 * with fitSuit it bets all remaining and returns 5 in phase 1 or 2 later. Without fitSuit it
	 * bets all remaining and returns 5 when remaining exceeds roundLimit.
	 */
	private short selectBasicAction(boolean fitSuit, boolean isLastRound,
			int roundLimit, int phase) {
		if (isLastRound) {
			if ((this.flags == 16)) {
				return 1;
			} else {
				return 4;
			}
		} else {
			if (fitSuit) {
				this.bet = this.remaining;
				if ((phase == 1)) {
					return 5;
				} else {
					return 2;
				}
			} else {
				if ((this.remaining > roundLimit) && !isLastRound) {
					this.bet = this.remaining;
					return 5;
				} else {
					if ((this.flags == 16)) {
						return 1;
					} else {
						return 4;
					}
				}
			}
		}
	}

	/**
	 * The bet is a quarter of tricksLeft, raised to roundLimit and then capped at remaining, so
	 * remaining wins when roundLimit is larger. Example: tricksLeft 100, roundLimit 10 and 200
	 * left give a bet of 25.
	 */
	private short selectScaledAction(boolean fitSuit, boolean isLastRound,
			int roundLimit, int phase, int tricksLeft) {
		if (isLastRound) {
			if ((this.flags == 16)) {
				return 1;
			} else {
				return 4;
			}
		} else {
			if (fitSuit) {
				this.bet = (tricksLeft / 4);
				if (this.bet < roundLimit) {
					this.bet = roundLimit;
				}
				if (this.bet > this.remaining) {
					this.bet = this.remaining;
				}
				if ((phase == 1)) {
					return 5;
				} else {
					return 2;
				}
			} else {
				return 4;
			}
		}
	}

	/**
	 * Bets roundLimit plus half of tricksLeft, rounded down to a multiple of roundLimit:
	 * roundLimit 10 and tricksLeft 35 give 27, then 20. roundLimit must not be zero here, since
	 * the remainder would throw. When tryAsyncPass is set or on the last round, it returns 1 or 4
	 * without a bet.
	 */
	private short selectGuardedAction(boolean fitSuit, boolean isLastRound,
			boolean tryAsyncPass, int roundLimit, int phase, int tricksLeft) {
		if (!tryAsyncPass && !isLastRound) {
			this.bet = (roundLimit + (tricksLeft / 2));
			if ((this.bet % roundLimit) != 0) {
				this.bet -= this.bet % roundLimit;
			}
			if (this.bet > this.remaining) {
				this.bet = this.remaining;
			}
			if (fitSuit) {
				if (this.bet < roundLimit) {
					this.bet = roundLimit;
				}
				if (this.bet > this.remaining) {
					this.bet = this.remaining;
				}
				if ((phase == 1)) {
					return 5;
				} else {
					return 2;
				}
			} else {
				// Without fitSuit, 5 comes only when the bet ended below roundLimit.
				if (roundLimit <= this.bet) {
					if ((this.flags == 16)) {
						return 1;
					} else {
						return 4;
					}
				} else {
					return 5;
				}
			}
		} else {
			if ((this.flags == 16)) {
				return 1;
			} else {
				return 4;
			}
		}
	}

	/**
	 * Bets roundLimit plus tricksLeft, capped at remaining: 10 and 30 with 25 left give 25.
	 * Without fitSuit, a bet no larger than roundLimit gives 1 or 4 instead of 5.
	 */
	private short selectRaisedAction(boolean fitSuit, boolean isLastRound,
			int roundLimit, int phase, int tricksLeft) {
		if (isLastRound) {
			if ((this.flags == 16)) {
				return 1;
			} else {
				return 4;
			}
		} else {
			this.bet = (roundLimit + tricksLeft);
			if (this.bet > this.remaining) {
				this.bet = this.remaining;
			}
			if (fitSuit) {
				if ((phase == 1)) {
					return 5;
				} else {
					return 2;
				}
			} else {
				if (this.bet <= roundLimit) {
					if ((this.flags == 16)) {
						return 1;
					} else {
						return 4;
					}
				} else {
					return 5;
				}
			}
		}
	}

	/**
	 * roundLimit becomes the threshold that selectByThreshold compares.
	 */
	private short selectFallbackAction(boolean fitSuit, int roundLimit,
			int phase, int tricksLeft, int playLimit, boolean isCashHand) {
		if (fitSuit) {
			return 3;

		} else {
			return selectByThreshold(roundLimit, phase,
					tricksLeft, playLimit, isCashHand);
		}
	}


	/**
	 * Returns 4 or 1. In phase 1 with no plays and a cash hand it draws: estimate 512 gives
	 * pick(51200) = 50, so 4 comes in 60 of 100 draws. In all other cases the threshold is
	 * compared in fixed point with tricksLeft divided by a text12 entry.
	 */
	private short selectByThreshold(int threshold, int phase, int tricksLeft,
			int playLimit, boolean isCashHand) {
		if ((phase == 1) && (playLimit == 0) && isCashHand) {
			int localRand = pick(this.estimate * 100);
			if ((Math.abs((GameCanvas.random.nextInt())) % 100) < (localRand + 10)) {
				return 4;
			} else {
				return 1;
			}
		} else if (this.estimate > 819) {
			// Each band of estimate (above 819, above 512, above 307, otherwise) uses its own
			// column of text12 to compare the threshold with a share of tricksLeft.
			if (Player.intToFixed(threshold) <= Player.fixedDivide(
					Player.intToFixed(tricksLeft),
					Player.text12[Player.text12[0]
							* this.contract + 0 + 2])) {
				return 4;
			} else {
				return 1;
			}
		} else if (this.estimate > 512) {
			if (Player.intToFixed(threshold) <= Player.fixedDivide(
					Player.intToFixed(tricksLeft),
					Player.text12[Player.text12[0]
							* this.contract + 1 + 2])) {
				return 4;
			} else {
				return 1;
			}
		} else if (this.estimate > 3 * 102 + 1) {
			if (Player.intToFixed(threshold) <= Player.fixedDivide(
					Player.intToFixed(tricksLeft),
					Player.text12[Player.text12[0]
							* this.contract + 2 + 2])) {
				return 4;
			} else {
				return 1;
			}
		} else if (Player.intToFixed(threshold) <= Player.fixedDivide(
				Player.intToFixed(tricksLeft),
				Player.text12[Player.text12[0]
						* this.contract + 3 + 2])) {
			return 4;
		} else {
			return 1;
		}
	}

	final void clearContractFlag() {
		this.randomizeContract = false;
	}

	/**
	 * Divides two fixed point values and keeps ten fraction bits: 3072 (3.0) over 2048 (2.0) gives
	 * 1536 (1.5). Below 2097151, a << 10 fits in an int; a larger a is shifted as a long. A zero
	 * divisor gives 0.
	 */
	private static int fixedDivide(int a, int b) {
		if (b == 0)
			return 0;
		if (a < 2097151)
			return (a << 10) / b;
		else
			return (int) (((long) a << 10) / b);
	}

	/**
	 * Multiplies two fixed point values: 512 times 512 gives 256, so 0.5 times 0.5 is 0.25. When
	 * either value has a bit between 15 and 30 set, the product is taken as a long before the
	 * shift.
	 */
	static int scramble(int a, int b) {
		if (((a | b) & 0x7FFF8000) != 0) {
			return (int) (((long) a * b) >> 10);
		} else
			return (a * b) >> 10;
	}

	/**
	 * Drops the fraction with an arithmetic shift, so 51200 gives 50 and negative values round
	 * down.
	 */
	static int pick(int a) {
		return a >> 10;
	}

	/**
	 * 5 becomes 5120; values above 2097151 overflow.
	 */
	private static int intToFixed(int a) {
		return a << 10;
	}
}
