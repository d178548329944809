/**
 * Holds one playing card as a rank byte and a suit byte, where -1 means unset, plus a small bit
 * set of display states. toString joins rankName with a suit letter, and each flag getter or
 * setter tests or changes one bit of flags.
 */
final class Card
{
	/**
	 * Indexes 0 to 12 follow the rank value; index 13 is the symbol shown for rank -1.
	 */
	private static String[] rankSymbols = {"2", "3", "4", "5", "6", "7", "8", "9", "T", "J", "Q", "K", "A", "X"};
	/**
	 * Index 4 is the symbol shown when suit is -1.
	 */
	private static String[] suitSymbols = {"s", "h", "d", "c", "x"};
	private byte rank;
	private byte suit;
	/**
	 * Bit 1 means face down, 2 locked, 4 held, 8 winning and 0x10 highlighted; all start clear, so
	 * a new card is face up.
	 */
	private short flags;

	public Card()
	{
		rank = -1;
		suit = -1;
	}

	public Card(byte rank, byte suit)
	{
		this.rank = rank;
		this.suit = suit;
	}

	public final byte getRank()
	{
		return rank;
	}

	public final byte getSuit()
	{
		return suit;
	}

	public final void setRank(byte rank)
	{
		this.rank = rank;
	}

	public final void setSuit(byte suit)
	{
		this.suit = suit;
	}

	public final String toString()
	{
		StringBuffer buffer = new StringBuffer();
		// Example: rank 0 and suit 1 give "2h".
		return buffer.append(rankName(rank)).append(suit == -1 ? suitSymbols[4] : suitSymbols[suit]).toString();
	}

	// ranks T to A come from the localized text table
	public static String rankName(int rank)
	{
		if (rank == -1)
			return rankSymbols[13];
		// Example: rank 9 reads text entry 3184 + 1 = 3185.
		if (rank >= 8 && rank <= 12)
			return Game.getString(3184 + (rank - 8));
		return rankSymbols[rank];
	}

	public final boolean isFaceUp()
	{
		// Bit 1 is inverted: a clear bit means face up.
		if ((flags & 1) == 0)
			return true;
		return false;
	}

	public final void setFaceUp(boolean faceUp)
	{
		if (faceUp)
		{
			flags &= ~1;
			return;
		}
		flags |= 1;
	}

	public final boolean isHeld()
	{
		if ((flags & 4) != 0)
			return true;
		return false;
	}

	public final void setHeld(boolean held)
	{
		if (!held)
		{
			flags &= ~4;
			return;
		}
		flags |= 4;
	}

	public final void setLocked(boolean locked)
	{
		if (!locked)
		{
			flags &= ~2;
			return;
		}
		flags |= 2;
	}

	public final boolean isWinning()
	{
		if ((flags & 8) != 0)
			return true;
		return false;
	}

	public final boolean isHighlighted()
	{
		if ((flags & 0x10) != 0)
			return true;
		return false;
	}

	public final void setWinning(boolean winning)
	{
		if (!winning)
		{
			flags &= ~8;
			return;
		}
		flags |= 8;
	}

	/**
	 * addFlags and removeFlags change several bits at once, including 0x10, which has no setter of
	 * its own.
	 */
	public final void addFlags(int mask)
	{
		flags |= mask;
	}

	public final void removeFlags(int mask)
	{
		flags &= ~mask;
	}

	/**
	 * Tests bit 2 alone, the bit setLocked sets or clears.
	 */
	public final boolean isLocked(int mask)
	{
		if ((flags & 2) != 0)
			return true;
		return false;
	}
}
