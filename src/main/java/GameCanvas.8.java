import java.util.Random;

import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable, GameListener
{
	public static int gameMode = 1;
	
	static boolean menuFromEscape = false;
	static boolean musicOn = true;
	static int tickCount = 0;
	static int frameCount = 0;
	
	static int bonusValue;
	
	public static Sprite2 smallFont;

	public static Random random = new Random();
	static int keyMask = 0;

	public static int fontIndex = 0;
	public static short flushSuit;
	public static int cameraStepX = 0;
	public static int cameraStepY = 0;
	public static int pairRank;
	public static short combinedCards = 0;
	
	static String accountName = new String();
	static boolean hasSave;
	static int lastAction;
	static int messageTimer;
	static int messageTimeout;
	static int messageFrames;
	static boolean messageDone;
	
	static HandRank[] handRanks;

	static int[] cardRanks = new int[5];

	static short[] cardSuits = new short[5];
	static byte playerTotal;

	static byte currentSlot;

	static byte currentIndex;

	static byte nextIndex;
	static int aliveCount;

	static int[] pageOffsets = new int[5];

	static int cursorRow;
	static int cursorCol;
	static int[] endScores = new int[5];

	static boolean dealt;

	static byte activePlayer;

	static int attackRange;

	static int bonus;

	static Player[] players;

	short[] dealtMasks = new short[4];
	
	String[] rankNames = new String[13];

	static final int JOKER_INDEX;
	static final int JOKER_SUIT;
	static final int JOKER_RANK;

	static int auxCounter;
	static int auxTimer;
	static int auxOffset;
	static int auxLimit;

	// Finds the best five-card hand from per-suit rank bitmasks.
	// Returns the hand category (1 high card .. 9 straight flush) or -1.
	static short selectBestHand(short[] suits, int[] highRanks,
			short[] highSuits, byte[] suitCounts)
	{
		int res = -1;
		// A rank bit is set in combined when that rank is held in at least two suits, so h is the
		// highest paired rank, or -1 when nothing pairs. Example: suits[0] with bits 12 and 5 and
		// suits[1] with bit 12 give combined 1<<12 and h 12, a pair of aces.
		int combined = (int) (suits[1] & suits[0] | suits[1] & suits[3]
				| suits[1] & suits[2] | suits[0] & suits[3] | suits[0]
				& suits[2] | suits[3] & suits[2]);
		int h = highestBitIndex(combined);

		// The helpers report through these statics: the straight top goes in fontIndex, the flush
		// top in cameraStepX and the reported top in cameraStepY. Values left from an earlier hand
		// must be cleared first.
		fontIndex = cameraStepX = cameraStepY = 0;

		int nextPhase = 9;

		// Phases run from category 9 downward and the first phase that yields a result wins, so
		// reordering the cases changes which category a hand gets. Six iterations let phases 9, 8,
		// 7, 3, 2 and 1 each run once. A failing phase names the next one, and t counts the
		// attempt.
		for (int t = 0, phase = nextPhase; t < 6;)
		{
			switch (phase)
			{
			case 9:
			{
				if ((res = classifyHand(suits, highRanks, highSuits,
						suitCounts)) == 9)
					break;

				if (res == 6)
				{
					cameraStepY = cameraStepX;

					highRanks[0] = cameraStepX;

					highSuits[0] = flushSuit;

					// The top flush card is removed first, so the loop fills the four remaining
					// slots with the next highest ranks of that suit.
					int suit = suits[flushSuit] & (1 << cameraStepX ^ 0xFFFFFFFF);

					for (int i = 1; i < 5; i++)
					{

						highRanks[i] = highestBitIndex(suit);

						highSuits[i] = flushSuit;

						suit &= 1 << highRanks[i] ^ 0xFFFFFFFF;
					}

					break;
				}

				if (res == 5)
				{
					cameraStepY = fontIndex;

					highRanks[0] = fontIndex;
					highRanks[1] = fontIndex - 1;
					highRanks[2] = fontIndex - 2;
					highRanks[3] = fontIndex - 3;
					// A top rank of 3 comes only from the ace-low straight, whose fifth card is
					// the ace (rank 12).
					if (fontIndex == 3)
					{
						highRanks[4] = 12;
					} else
					{
						highRanks[4] = fontIndex - 4;
					}

					highSuits[0] = suitAt(suits, fontIndex);
					highSuits[1] = suitAt(suits, fontIndex - 1);
					highSuits[2] = suitAt(suits, fontIndex - 2);
					highSuits[3] = suitAt(suits, fontIndex - 3);

					if (fontIndex == 3)
					{
						highSuits[4] = suitAt(suits, 12);
					} else
					{
						highSuits[4] = suitAt(suits, fontIndex - 4);
					}

					break;
				}

				phase = 8;
				break;
			}
			case 8:
			{
				// Four of a kind means the rank is in at least two suits, so this phase can be
				// skipped when h is -1.
				if (h != -1)
				{

					res = findFourOfAKind(suits, highRanks, highSuits);
					if (res == -1)
					{
						phase = 7;
					}
				} else
				{
					phase = 7;
				}
				break;
			}
			case 7:
			{
				res = findThreeOfAKind(suits, highRanks, highSuits, combined);
				if (res == -1)
				{
					phase = 3;
				}
				break;
			}
			case 3:
			{
				if (h != -1)
				{
					res = findTwoPair(suits, highRanks, highSuits, combined, h);

					if (res == -1)
					{
						phase = 2;
					}
				} else
				{
					phase = 2;
				}
				break;
			}
			case 2:
			{
				if (h != -1)
				{
					res = findOnePair(suits, highRanks, highSuits, combined, h);
					if (res == -1)
					{
						phase = 1;
					}
				} else
				{
					phase = 1;
				}

				break;
			}
			case 1:
			{

				res = 1;
				int cardCount = 0;

				// This is reached only when nothing pairs, so each rank appears once. Suits are
				// preferred in the same 1, 0, 3, 2 order that suitAt uses.
				for (int i = 12; i >= 0 && cardCount < 5; i--)
				{
					if ((suits[1] >> i & 0x01) == 1)
					{
						highRanks[cardCount] = i;
						highSuits[cardCount++] = 1;
					} else if ((suits[0] >> i & 0x01) == 1)
					{
						highRanks[cardCount] = i;
						highSuits[cardCount++] = 0;
					} else if ((suits[3] >> i & 0x01) == 1)
					{
						highRanks[cardCount] = i;
						highSuits[cardCount++] = 3;
					} else if ((suits[2] >> i & 0x01) == 1)
					{
						highRanks[cardCount] = i;
						highSuits[cardCount++] = 2;
					}

				}
				break;
			}
			}

			if (res != -1)
			{
				return (short) res;
			} else
			{
				t++;
			}
		}

		return -1;
	}

	// Compares two hands of the same category; -1 if a is better, 1 if b is better, 0 on a tie.
	static short compareHandRanks(int[] a, int[] b, int handCategory)
	{
		// This relies on the slot layout the finders write. Category 8 has the quad rank in slot 0
		// and the kicker in 4. Category 7 has trips in 0..2 and the pair in 3..4. Category 4 has
		// trips, then kickers in 3 and 4. Category 3 has pairs in 0..1 and 2..3 with the kicker in
		// 4. Category 2 has the pair in 0..1 and kickers in 2..4. Slots holding repeats are
		// skipped. For an ace-low straight (3,2,1,0,12), slot 0 decides against any higher
		// straight before the ace in slot 4 is reached.
		switch (handCategory)
		{
		case 9:
		case 6:
		case 5:
		case 1:
			for (int i = 0; i < 5; i++)
			{
				if (a[i] > b[i])
				{
					return -1;
				} else if (a[i] < b[i])
				{
					return 1;
				}
			}

			return 0;
		case 8:
			if (a[0] > b[0])
			{
				return -1;
			} else if (a[0] < b[0])
			{
				return 1;
			}

			if (a[4] > b[4])
			{
				return -1;
			} else if (a[4] < b[4])
			{
				return 1;
			}
			return 0;
		case 7:
			if (a[0] > b[0])
			{
				return -1;
			} else if (a[0] < b[0])
			{
				return 1;
			}

			if (a[3] > b[3])
			{
				return -1;
			} else if (a[3] < b[3])
			{
				return 1;
			}
			return 0;
		case 4:
			if (a[0] > b[0])
			{
				return -1;
			} else if (a[0] < b[0])
			{
				return 1;
			}

			if (a[3] > b[3])
			{
				return -1;
			} else if (a[3] < b[3])
			{
				return 1;
			}

			if (a[4] > b[4])
			{
				return -1;
			} else if (a[4] < b[4])
			{
				return 1;
			}

			return 0;
		case 3:
			if (a[0] > b[0])
			{
				return -1;
			} else if (a[0] < b[0])
			{
				return 1;
			}

			if (a[2] > b[2])
			{
				return -1;
			} else if (a[2] < b[2])
			{
				return 1;
			}

			if (a[4] > b[4])
			{
				return -1;
			} else if (a[4] < b[4])
			{
				return 1;
			}

			return 0;
		case 2:
			if (a[0] > b[0])
			{
				return -1;
			} else if (a[0] < b[0])
			{
				return 1;
			}

			if (a[2] > b[2])
			{
				return -1;
			} else if (a[2] < b[2])
			{
				return 1;
			}

			if (a[3] > b[3])
			{
				return -1;
			} else if (a[3] < b[3])
			{
				return 1;
			}

			if (a[4] > b[4])
			{
				return -1;
			} else if (a[4] < b[4])
			{
				return 1;
			}

			return 0;
		default:
			return 0;
		}
	}

	// Detects straight flush (9), flush (6) or straight (5).
	private static short classifyHand(short[] suits, int[] highRanks,
			short[] highSuits, byte[] suitCounts)
	{
		boolean isStraight = hasStraight(suits);
		boolean isFlush = findFlush(suits, suitCounts);

		if (isStraight && isFlush)
		{
			int high = fontIndex;
			// combinedCards was filled by hasStraight just above. Masking it with the flush suit
			// keeps only straights that lie within that suit, searched from the highest straight
			// top downward.
			int combined = combinedCards & suits[flushSuit];

			for (; high >= 3; high--)
			{
				if ((combined >> high - 4 & 0x1F) == 31)
				{
					cameraStepY = high;
					for (int i = 0; i < 5; i++)
					{
						highRanks[i] = cameraStepY - i;
						highSuits[i] = suitAt(suits, highRanks[i]);
					}
					return 9;
				}
			}
			// ace-low straight flush (A, 2, 3, 4, 5)
			if ((combined & 0x100F) == 4111)
			{
				cameraStepY = 3;
				highRanks[0] = 3;
				highSuits[0] = suitAt(suits, highRanks[0]);
				highRanks[1] = 2;
				highSuits[1] = suitAt(suits, highRanks[1]);
				highRanks[2] = 1;
				highSuits[2] = suitAt(suits, highRanks[2]);
				highRanks[3] = 0;
				highSuits[3] = suitAt(suits, highRanks[3]);
				highRanks[4] = 12;
				highSuits[4] = suitAt(suits, highRanks[4]);
				return 9;
			}

			// isFlush is known to be true here, so a straight and a flush that do not coincide are
			// reported as a flush.
			if (isFlush)
				return 6;
			if (isStraight)
				return 5;
			return 0;

		}
		if (isFlush)
			return 6;
		if (isStraight)
			return 5;

		return -1;
	}

	private static short findFourOfAKind(short[] suits, int[] highRanks,
			short[] highSuits)
	{
		int combined = suits[0] & suits[1] & suits[2] & suits[3];

		if (combined != 0)
		{
			int index = highestBitIndex(combined);

			highRanks[0] = index;
			highRanks[1] = index;
			highRanks[2] = index;
			highRanks[3] = index;

			highSuits[0] = 0;
			highSuits[1] = 1;
			highSuits[2] = 2;
			highSuits[3] = 3;

			combined = (int) (suits[0] | suits[1] | suits[2] | suits[3]);
			combined &= 1 << index ^ 0xFFFFFFFF;

			highRanks[4] = highestBitIndex(combined);

			highSuits[4] = suitAt(suits, highRanks[4]);

			return 8;
		}

		return -1;
	}

	// Detects full house (7) or three of a kind (4).
	private static short findThreeOfAKind(short[] suits, int[] highRanks,
			short[] highSuits, int combined)
	{
		if (hasThreeOfFourSuits(suits))
		{
			// Removing the trips rank leaves the ranks held in two or more suits. Any such rank
			// completes a full house, and the highest is taken.
			combined &= 1 << pairRank ^ 0xFFFFFFFF;
			if (combined != 0)
			{
				int high = highestBitIndex(combined);
				highRanks[0] = pairRank;
				highRanks[1] = pairRank;
				highRanks[2] = pairRank;
				highRanks[3] = high;
				highRanks[4] = high;

				// Quads are found in phase 8 before this runs, so exactly one suit lacks pairRank,
				// and the three suits listed are the other three.
				if ((suits[1] & 1 << pairRank) == 0)
				{
					highSuits[0] = 0;
					highSuits[1] = 3;
					highSuits[2] = 2;
				} else if ((suits[0] & 1 << pairRank) == 0)
				{
					highSuits[0] = 1;
					highSuits[1] = 3;
					highSuits[2] = 2;
				} else if ((suits[3] & 1 << pairRank) == 0)
				{
					highSuits[0] = 0;
					highSuits[1] = 1;
					highSuits[2] = 2;
				} else
				{
					highSuits[0] = 0;
					highSuits[1] = 3;
					highSuits[2] = 1;
				}

				int cardCount = 3;

				// If the pair rank is itself held in three suits, only the first two suits found
				// are kept.
				for (short s = 0; s < 4; s++)
				{
					if ((suits[s] & 1 << high) != 0)
					{
						highSuits[cardCount] = s;
						cardCount++;
					}
					if (cardCount == 5)
					{
						break;
					}
				}

				return 7;
			}

			highRanks[0] = pairRank;
			highRanks[1] = pairRank;
			highRanks[2] = pairRank;

			combined = (int) (suits[0] | suits[1] | suits[2] | suits[3]);
			combined &= 1 << pairRank ^ 0xFFFFFFFF;

			highRanks[3] = highestBitIndex(combined);

			combined &= 1 << highRanks[3] ^ 0xFFFFFFFF;
			highRanks[4] = highestBitIndex(combined);

			if ((suits[1] & 1 << pairRank) == 0)
			{
				highSuits[0] = 0;
				highSuits[1] = 3;
				highSuits[2] = 2;
			} else if ((suits[0] & 1 << pairRank) == 0)
			{
				highSuits[0] = 1;
				highSuits[1] = 3;
				highSuits[2] = 2;
			} else if ((suits[3] & 1 << pairRank) == 0)
			{
				highSuits[0] = 0;
				highSuits[1] = 1;
				highSuits[2] = 2;
			} else
			{
				highSuits[0] = 0;
				highSuits[1] = 3;
				highSuits[2] = 1;
			}

			highSuits[3] = suitAt(suits, highRanks[3]);
			highSuits[4] = suitAt(suits, highRanks[4]);

			return 4;
		}

		return -1;

	}

	private static boolean findFlush(short[] suits, byte[] suitCounts)
	{
		int suit;
		// In mode 0 a flush needs a suit count of at least five. In other modes every card must
		// share one suit, which means exactly three suit masks are empty.
		if (gameMode == 0)
		{
			for (suit = 0; suit < 4; suit++)
			{
				if (suitCounts[suit] >= 5)
				{
					flushSuit = (short) suit;
					for (int rank = 13; rank > 5; rank--)
					{
						if ((suits[flushSuit] >> rank & 1) == 1)
						{
							cameraStepX = rank;
							break;
						}
					}

					return true;
				}
			}
		} else
		{
			// count the empty suits, remembering the last non-empty one
			int zeroSuitCount = 0;
			int suitIndex = 0;
			for (int i = 0; i < suits.length; i++)
			{
				if (suits[i] == 0)
				{
					zeroSuitCount++;
				} else
				{
					suitIndex = i;
				}
			}

			// three suits have zero cards
			if (zeroSuitCount == 3)
			{
				flushSuit = (short) suitIndex;
				for (int i = 13; i > 5; i--)
				{
					if ((suits[flushSuit] >> i & 1) == 1)
					{
						cameraStepX = i;
						break;
					}
				}

				return true;
			}
		}
		return false;

	}

	private static boolean hasStraight(short[] suits)
	{
		combinedCards = (short) (suits[0] | suits[1] | suits[2] | suits[3]);
		// Windows are tested from top rank 12 down to top rank 4, so the highest straight wins.
		// 0x1F (31) means five consecutive bits are set. Example: bits 4..8 set match at i=4 and
		// give fontIndex 8.
		for (int i = 8; i >= 0; i--)
		{
			if ((combinedCards >> i & 0x1F) == 31)
			{
				fontIndex = i + 4;
				return true;
			}
		}
		// 0x100F equals 4111, so the test needs all five bits: ranks 0 to 3 and the ace at 12. The
		// reported top is 3.
		if ((combinedCards & 0x100F) == 4111)
		{
			fontIndex = 3;
			return true;
		}
		return false;
	}

	private static boolean hasThreeOfFourSuits(short[] suits)
	{
		// A rank bit survives when it is in at least three of the four suits, and pairRank becomes
		// the highest such rank.
		int combinedThreeAndFour = (int) (suits[1] & suits[0] & suits[3]
				| suits[1] & suits[3] & suits[2] | suits[1] & suits[0]
				& suits[2] | suits[0] & suits[3] & suits[2]);

		if (combinedThreeAndFour != 0)
		{
			pairRank = highestBitIndex(combinedThreeAndFour);
			return true;
		}
		return false;
	}

	private static short findTwoPair(short[] suits, int[] highRanks,
			short[] highSuits, int combined, int pair1)
	{
		int h1 = pair1;
		int h2 = 0;
		int h3 = 0;

		if (pair1 != -1)
		{
			// This is kept separate from combined so the second pair is sought among paired ranks
			// while the kicker comes from all held ranks.
			int combined2 = combined;

			combined2 &= 1 << h1 ^ 0xFFFFFFFF;
			if (combined2 != 0)
			{
				h2 = highestBitIndex(combined2);
				combined2 = (int) (suits[1] | suits[0] | suits[3] | suits[2]);
				combined2 &= 1 << h1 ^ 0xFFFFFFFF;
				combined2 &= 1 << h2 ^ 0xFFFFFFFF;

				h3 = highestBitIndex(combined2);

				highRanks[0] = h1;
				highRanks[1] = h1;

				highRanks[2] = h2;
				highRanks[3] = h2;

				highRanks[4] = h3;

				// Trips are handled in phase 7, so each pair rank is in exactly two suits. The six
				// branches cover the six ways two suits can lack it, and the last one covers suits
				// 3 and 2.
				if ((suits[1] & 1 << h1) == 0 && (suits[0] & 1 << h1) == 0)
				{
					highSuits[0] = 3;
					highSuits[1] = 2;
				} else
				{
					if ((suits[1] & 1 << h1) == 0
							&& (suits[3] & 1 << h1) == 0)
					{
						highSuits[0] = 0;
						highSuits[1] = 2;
					} else
					{
						if ((suits[1] & 1 << h1) == 0
								&& (suits[2] & 1 << h1) == 0)
						{
							highSuits[0] = 0;
							highSuits[1] = 3;
						} else
						{
							if ((suits[0] & 1 << h1) == 0
									&& (suits[3] & 1 << h1) == 0)
							{
								highSuits[0] = 1;
								highSuits[1] = 2;
							} else
							{
								if ((suits[0] & 1 << h1) == 0
										&& (suits[2] & 1 << h1) == 0)
								{
									highSuits[0] = 1;
									highSuits[1] = 3;
								} else
								{
									highSuits[0] = 1;
									highSuits[1] = 0;
								}
							}
						}
					}
				}

				if ((suits[1] & 1 << h2) == 0 && (suits[0] & 1 << h2) == 0)
				{
					highSuits[2] = 3;
					highSuits[3] = 2;
				} else
				{
					if ((suits[1] & 1 << h2) == 0
							&& (suits[3] & 1 << h2) == 0)
					{
						highSuits[2] = 0;
						highSuits[3] = 2;
					} else
					{
						if ((suits[1] & 1 << h2) == 0
								&& (suits[2] & 1 << h2) == 0)
						{
							highSuits[2] = 0;
							highSuits[3] = 3;
						} else
						{
							if ((suits[0] & 1 << h2) == 0
									&& (suits[3] & 1 << h2) == 0)
							{
								highSuits[2] = 1;
								highSuits[3] = 2;
							} else
							{
								if ((suits[0] & 1 << h2) == 0
										&& (suits[2] & 1 << h2) == 0)
								{
									highSuits[2] = 1;
									highSuits[3] = 3;
								} else
								{
									highSuits[2] = 1;
									highSuits[3] = 0;
								}
							}
						}
					}
				}

				highSuits[4] = suitAt(suits, h3);

			} else
			{
				h1 = -1;
			}
		}

		if (h1 != -1)
		{
			return 3;
		}
		return -1;
	}

	private static short findOnePair(short[] suits, int[] highRanks,
			short[] highSuits, int combined, int pair1)
	{
		int h1 = pair1;
		int h2 = 0;
		int h3 = 0;
		int h4 = 0;

		if (pair1 != -1)
		{
			int combined2;
			combined2 = (int) (suits[1] | suits[0] | suits[3] | suits[2]);

			combined2 &= 1 << h1 ^ 0xFFFFFFFF;
			h2 = highestBitIndex(combined2);

			combined2 &= 1 << h2 ^ 0xFFFFFFFF;
			h3 = highestBitIndex(combined2);

			combined2 &= 1 << h3 ^ 0xFFFFFFFF;
			h4 = highestBitIndex(combined2);

			highRanks[0] = h1;
			highRanks[1] = h1;
			highRanks[2] = h2;
			highRanks[3] = h3;
			highRanks[4] = h4;

			if ((suits[1] & 1 << h1) == 0 && (suits[0] & 1 << h1) == 0)
			{
				highSuits[0] = 3;
				highSuits[1] = 2;
			} else
			{
				if ((suits[1] & 1 << h1) == 0 && (suits[3] & 1 << h1) == 0)
				{
					highSuits[0] = 0;
					highSuits[1] = 2;
				} else
				{
					if ((suits[1] & 1 << h1) == 0
							&& (suits[2] & 1 << h1) == 0)
					{
						highSuits[0] = 0;
						highSuits[1] = 3;
					} else
					{
						if ((suits[0] & 1 << h1) == 0
								&& (suits[3] & 1 << h1) == 0)
						{
							highSuits[0] = 1;
							highSuits[1] = 2;
						} else
						{
							if ((suits[0] & 1 << h1) == 0
									&& (suits[2] & 1 << h1) == 0)
							{
								highSuits[0] = 1;
								highSuits[1] = 3;
							} else
							{
								highSuits[0] = 1;
								highSuits[1] = 0;
							}
						}
					}
				}
			}

			highSuits[2] = suitAt(suits, h2);
			highSuits[3] = suitAt(suits, h3);
			highSuits[4] = suitAt(suits, h4);

		} else
		{
			h1 = -1;
		}
		if (h1 != -1)
		{
			return 2;
		}

		return -1;
	}

	/**
	 * This scans ranks 12 down to 0 only and returns -1 when none is set. Bits above 12 are
	 * ignored.
	 */
	private static int highestBitIndex(int mask)
	{
		for (int i = 12; i >= 0; i--)
		{
			if ((mask >> i & 0x01) == 1)
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * When a rank is held in several suits, suits are preferred in the order 1, 0, 3, 2. The
	 * result is -1 if no suit holds the rank.
	 */
	private static short suitAt(short[] suits, int rank)
	{
		if ((suits[1] & 1 << rank) != 0)
		{
			return 1;
		}
		if ((suits[0] & 1 << rank) != 0)
		{
			return 0;
		}
		if ((suits[3] & 1 << rank) != 0)
		{
			return 3;
		}
		if ((suits[2] & 1 << rank) != 0)
		{
			return 2;
		}
		return -1;
	}

	private static void resetMessageState()
	{
		messageFrames = 0;
		messageTimeout = 148;
		messageTimer = 0;
		lastAction = 0;
		accountName = "";
	}

	private static void updateMessage()
	{
		if (accountName.compareTo("") != 0)
		{
			// messageTimer drops by 5 per call. Once it and lastAction sum to zero or below, a
			// pending save restarts the countdown from messageTimeout; otherwise the message is
			// dropped. Example: with lastAction 0, 148 reaches -2 after 30 calls, and the 31st
			// call acts on it.
			if (messageTimer + lastAction <= 0)
			{
				if (hasSave)
				{
					messageTimer = messageTimeout;
				} else
				{
					accountName = "";
				}

			} else
			{
				messageTimer -= 5;
			}
			if (!messageDone || !hasSave)
			{
				return;
			}
			accountName = "";
			hasSave = false;
			messageDone = false;
		} else if (keyMask != 0)
		{
			// messageFrames counts consecutive calls with a key held while no message is shown. A
			// call with no key held resets it.
			messageFrames++;
			return;
		}
		messageFrames = 0;
	}

	private static boolean isPaused()
	{
		return false;
	}

	private void initHands()
	{
		// The per-seat arrays and several loops below use a fixed 5, so playerTotal must not
		// exceed 5.
		this.playerTotal = 5;
		this.currentSlot = 0;
		this.cursorRow = 0;
		this.cursorCol = 0;
		this.dealt = false;

		this.activePlayer = 0;
		this.attackRange = 0;
		this.bonus = 0;
		for (int centxi = 0; centxi < 5; centxi++)
		{
			this.endScores[centxi] = 0;
		}
		for (int centxi = 0; centxi < this.playerTotal; centxi++)
		{
			this.pageOffsets[centxi] = 0;
		}
		this.aliveCount = 0;

		for (int centxi = 0; centxi < 4; centxi++)
		{
			this.dealtMasks[centxi] = 0;
		}

		this.players = new Player[this.playerTotal];

		this.handRanks = new HandRank[this.playerTotal];
		for (int i = 0; i < 5; i++)
		{
			// A null seat is empty, and addHand fills the first one.
			this.players[i] = null;
			this.handRanks[i] = new HandRank();
		}
		// The index matches the rank bit used in the suit masks: 0 is the 2 and 12 is the ace.
		this.rankNames[0] = "2";
		this.rankNames[1] = "3";
		this.rankNames[2] = "4";
		this.rankNames[3] = "5";
		this.rankNames[4] = "6";
		this.rankNames[5] = "7";
		this.rankNames[6] = "8";
		this.rankNames[7] = "9";
		this.rankNames[8] = "10";
		this.rankNames[9] = "J";
		this.rankNames[10] = "Q";
		this.rankNames[11] = "K";
		this.rankNames[12] = "A";
	}

	private static byte addHand(Player handInfo)
	{

		for (int handIndex = 0; handIndex < playerTotal; handIndex++)
		{
			if (players[handIndex] == null)
			{
				players[handIndex] = handInfo;
				return (byte) handIndex;
			}
		}
		return -1;
	}

	private static boolean removeHand(int handIndex)
	{
		if (handIndex >= playerTotal)
		{
			return false;
		}
		players[handIndex] = null;

		return true;
	}

	// Moves to the next seat whose player is still able to play.
	private static void advanceCurrentHand()
	{

		int startSlot = currentSlot;
		if (currentSlot == playerTotal - 1)
		{
			currentSlot = 0;
		} else
		{
			currentSlot += 1;
		}

		// Every seat must hold a Player here. If no other seat can play, the loop stops back at
		// the starting seat, which may itself be unable to play.
		while ((players[currentSlot].sitOut
				|| players[currentSlot].eliminated
				|| players[currentSlot].chips() == 0))
		{
			if (startSlot == currentSlot)
			{
				return;
			}
			if (currentSlot == playerTotal - 1)
			{
				currentSlot = 0;
			} else
			{
				currentSlot += 1;
			}

		}
	}

	private void resetRound()
	{
		for (int suitIdx = 0; suitIdx < 4; suitIdx++)
		{
			this.dealtMasks[suitIdx] = 0;
		}
		for (int suitIdx = 0; suitIdx < 5; suitIdx++)
		{
			// -1 marks a slot with no card yet.
			this.cardRanks[suitIdx] = -1;
			this.cardSuits[suitIdx] = -1;
		}
		for (int handIndex = 0; handIndex < playerTotal; handIndex++)
		{
			this.handRanks[handIndex].rank = -1;
			this.handRanks[handIndex].suit = -1;
			this.handRanks[handIndex].cards = null;
		}
		shuffleDeck();
	}

	private static void computeTotals()
	{
		cursorRow = players[currentIndex].scoreFor(bonus);
		cursorRow += players[nextIndex].scoreFor(attackRange);
		cursorCol = attackRange;
	}

	// Deals a random card not dealt yet; returns the rank in the low bits and the suit shifted left by 4.
	private int drawCard()
	{
		while (true)
		{
			// This redraws until it hits a card whose bit is clear, so it never returns once all
			// 52 bits are set. resetRound clears them.
			int suit = Math.abs(random.nextInt()) % 4;
			int rank = Math.abs(random.nextInt()) % 13;

			if ((dealtMasks[suit] >> rank & 1) == 0)
			{
				dealtMasks[suit] |= (1 << rank);
				// Example: suit 2 and rank 12 give 2<<4 | 12 = 44. The rank is value & 0xF and the
				// suit is value >> 4.
				return suit << 4 | rank;
			}

		}
	}
}
