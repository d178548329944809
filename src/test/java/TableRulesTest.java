import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;

/**
 * The rules the table jobs rest on, grouped by job: ranking the hands, dealing, bet amounts and
 * limits, the pot split, and a mistake the table refuses.
 */
public class TableRulesTest extends TableHarness {

    // ---------------------------------------------------------------- ranking the hands

    /** A seat holding the given cards, e.g. "As", "Td" (ranks 23456789TJQKA, suits s h d c). */
    static Player holding(String... cards) {
        Player p = new Player("", 0, false);
        for (int i = 0; i < cards.length; i++) {
            int rank = "23456789TJQKA".indexOf(cards[i].charAt(0));
            int suit = "shdc".indexOf(cards[i].charAt(1));
            p.dealCard(suit << 4 | rank, i);
        }
        p.resetHand();
        return p;
    }

    static HandRank rankOf(Player p, int seat) {
        HandRank h = new HandRank();
        h.seat = (byte) seat;
        h.comboType = p.comboType;
        h.cards = p.cards;
        return h;
    }

    /** The game's comparison at the showdown: the better hand's seat, or -1 on a tie. */
    static int better(Player a, Player b) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod("betterHand", HandRank.class, HandRank.class);
        m.setAccessible(true);
        HandRank w = (HandRank) m.invoke(null, rankOf(a, 0), rankOf(b, 1));
        return w == null ? -1 : w.seat;
    }

    /** Runs a ranking check on the event thread in the 2-card variant, whose evaluator ranks flushes by count. */
    static void inTwoCardVariant(Job job) {
        onEventThread(() -> {
            int mode = GameCanvas.gameMode;
            int holeCards = GameCanvas.holeCardCount;
            GameCanvas.gameMode = 0;
            GameCanvas.holeCardCount = 2;
            try {
                return job.run();
            } finally {
                GameCanvas.gameMode = mode;
                GameCanvas.holeCardCount = holeCards;
            }
        });
    }

    @Test
    public void categoriesRankFromHighCardToStraightFlush() {
        toMainMenu();
        inTwoCardVariant(() -> {
            Player high = holding("As", "Qd", "9h", "7c", "4s", "3d", "2h");
            Player pair = holding("As", "Ad", "9h", "7c", "4s", "3d", "Jh");
            Player twoPair = holding("As", "Ad", "9h", "9c", "4s", "3d", "Jh");
            Player trips = holding("9s", "9d", "9h", "Ac", "4s", "3d", "Jh");
            Player straight = holding("5s", "6d", "7h", "8c", "9s", "Kd", "2h");
            Player flush = holding("2h", "7h", "9h", "Jh", "Kh", "As", "Ad");
            Player fullHouse = holding("9s", "9d", "9h", "Ac", "As", "3d", "Jh");
            Player quads = holding("9s", "9d", "9h", "9c", "As", "3d", "Jh");
            Player straightFlush = holding("5h", "6h", "7h", "8h", "9h", "Ad", "Ac");
            Player[] order = {high, pair, twoPair, trips, straight, flush, fullHouse, quads, straightFlush};
            for (int i = 0; i < order.length; i++) {
                assertEquals("category", i + 1, order[i].comboType);
                if (i > 0) {
                    assertEquals(1, better(order[i - 1], order[i]));
                }
            }
            // A flush beats a straight even when the straight's cards are higher.
            assertEquals(0, better(holding("2d", "5d", "7d", "9d", "Jd", "Ks", "Qh"),
                    holding("9s", "Td", "Jh", "Qc", "Ks", "2d", "3h")));
            // The lowest flush names its seven as the top card.
            assertEquals(5, holding("7h", "5h", "4h", "3h", "2h", "Ks", "9d").cards[0]);
            // A straight flush's five cards are all of the flush suit, though a 9 of hearts is held too.
            Player diamonds = holding("9d", "8d", "7d", "6d", "5d", "9h", "As");
            for (int i = 0; i < 5; i++) {
                assertEquals(2, diamonds.shownKinds[i]);
            }
            return null;
        });
    }

    @Test
    public void sameCategoryComparesRanksThenKickers() {
        toMainMenu();
        inTwoCardVariant(() -> {
            // Pairs compare by rank: kings beat queens whatever the kickers.
            assertEquals(0, better(holding("Ks", "Kd", "2h", "3c", "5s", "7d", "8h"),
                    holding("Qs", "Qd", "Ah", "Jc", "9s", "7d", "8h")));
            // The same pair: the kicker decides.
            assertEquals(1, better(holding("Ks", "Kd", "Jh", "3c", "5s", "7d", "8h"),
                    holding("Kh", "Kc", "Ah", "3d", "5c", "7s", "8d")));
            // Two pairs with the same top pair: the second pair decides.
            assertEquals(0, better(holding("As", "Ad", "9h", "9c", "4s", "3d", "2h"),
                    holding("Ah", "Ac", "8h", "8c", "Ks", "3s", "2d")));
            // The ace-low straight is the lowest straight.
            assertEquals(1, better(holding("As", "2d", "3h", "4c", "5s", "Jd", "Kh"),
                    holding("2s", "3d", "4h", "5c", "6s", "Jd", "Kh")));
            // The same ranks in other suits tie.
            assertEquals(-1, better(holding("As", "Kd", "9h", "7c", "4s", "3d", "2h"),
                    holding("Ad", "Ks", "9c", "7h", "4d", "3s", "2c")));
            return null;
        });
    }

    // ---------------------------------------------------------------- dealing

    /** Plays to the last betting round of a hand and returns every card dealt as suit * 13 + rank. */
    @SuppressWarnings("unchecked")
    static Set<Integer> cardsOnTheTable(int holeCards) {
        playUntil("no last round", () -> humanToAct() && GameCanvas.street == 4);
        return (Set<Integer>) onEventThread(() -> {
            Set<Integer> cards = new HashSet<Integer>();
            for (int i = 0; i < 5; i++) {
                Player p = GameCanvas.players[i];
                for (int c = 0; c < holeCards; c++) {
                    assertTrue(cards.add(p.cardSuits[c] * 13 + p.cardRanks[c]));
                }
                assertTrue(cards.add(GameCanvas.cardSuits[i] * 13 + GameCanvas.cardRanks[i]));
            }
            return cards;
        });
    }

    @Test
    public void noCardIsDealtTwiceAcrossSeatsAndBoard() {
        newGame(1, 0, 31);
        assertEquals(5 * 2 + 5, cardsOnTheTable(2).size());
        newGame(1, 1, 32);
        assertEquals(5 * 4 + 5, cardsOnTheTable(4).size());
    }

    // ---------------------------------------------------------------- bet amounts and limits

    @Test
    public void raiseStepsByTheSmallBlindAndAllInIsCappedAtTheStake() {
        newGame(1, 0, 33);
        toHumanTurn();
        // Facing the big blind 6 after a raise of 0: the smallest raise is to 6 + 6.
        press(RIGHT);
        frameUntil("no amount entry", () -> GameCanvas.actionMenu == 5, 5);
        assertEquals(12, human().bet);
        // Each step is the small blind, 3.
        press(UP);
        press(UP);
        assertEquals(18, human().bet);
        press(RIGHT_SOFT);
        frameUntil("no action menu", TableHarness::humanToAct, 5);
        // All-in (Down, then yes with Left, then Fire) bets exactly the stake, never more.
        int pot = GameCanvas.potSize;
        press(DOWN);
        press(LEFT);
        press(FIRE);
        frameUntil("all-in not taken", () -> human().getStake() == 0, 10);
        assertEquals(500, human().committed);
        assertEquals(pot + 500, GameCanvas.potSize);
        assertEquals(2500, chips());
    }

    @Test
    public void potOf10000OrMoreIsShownInThousands() throws Exception {
        newGame(1, 0, 35);
        toHumanTurn();
        Method m = GameCanvas.class.getDeclaredMethod("drawPot", int.class);
        m.setAccessible(true);
        onEventThread(() -> m.invoke(null, 12345));
        assertEquals("12.34K", GameCanvas.scoreText);
    }

    // ---------------------------------------------------------------- computer play

    @Test
    public void weakComputerHandSometimesPlaysStrong() throws Exception {
        newGame(1, 0, 36);
        Method m = Player.class.getDeclaredMethod("updateFlags",
                int.class, int.class, int.class, int.class, boolean.class, boolean.class);
        m.setAccessible(true);
        Player p = new Player("", 0, false);
        p.contract = 1;
        p.estimate = 100;
        p.remaining = 20;
        int strong = 0;
        for (int i = 0; i < 300; i++) {
            p.fast = false;
            m.invoke(p, 10, 10, 0, 1, false, false);
            strong += (p.flags & 0x10) != 0 ? 1 : 0;
        }
        // Flag 0x10 comes at the pack's bluff factor of 8 percent.
        assertTrue("flag 0x10 in " + strong + " of 300", strong > 5 && strong < 60);
    }

    // ---------------------------------------------------------------- the pot split

    /**
     * Settles a pot with the seats in showdown order (best first): contributions, categories
     * (-1 for a folded seat) and kicker ranks; returns every seat's stake afterwards.
     */
    static int[] settle(int[] bets, int[] categories, int[] tops, boolean[] folded) {
        return (int[]) onEventThread(() -> {
            Player[] saved = GameCanvas.players;
            HandRank[] savedRanks = GameCanvas.handRanks;
            int pot = GameCanvas.potSize;
            byte seats = GameCanvas.playerTotal;
            try {
                GameCanvas.playerTotal = 5;
                GameCanvas.players = new Player[5];
                GameCanvas.handRanks = new HandRank[5];
                GameCanvas.potSize = 0;
                for (int i = 0; i < 5; i++) {
                    Player p = new Player("", 0, false);
                    p.setStake(1000 - bets[i]);
                    p.extra = bets[i];
                    p.folded = folded[i];
                    p.comboType = (byte) categories[i];
                    p.cards = new int[] {tops[i], 0, 0, 0, 0};
                    GameCanvas.players[i] = p;
                    GameCanvas.handRanks[i] = rankOf(p, i);
                    GameCanvas.potSize += bets[i];
                }
                Method m = GameCanvas.class.getDeclaredMethod("settlePot");
                m.setAccessible(true);
                m.invoke(null);
                assertEquals("pot left", 0, GameCanvas.potSize);
                int[] stakes = new int[5];
                int sum = 0;
                for (int i = 0; i < 5; i++) {
                    stakes[i] = GameCanvas.players[i].getStake();
                    sum += stakes[i];
                }
                assertEquals("chips made or lost", 5000, sum);
                return stakes;
            } finally {
                GameCanvas.players = saved;
                GameCanvas.handRanks = savedRanks;
                GameCanvas.potSize = pot;
                GameCanvas.playerTotal = seats;
            }
        });
    }

    static final boolean[] NONE_FOLDED = new boolean[5];

    @Test
    public void winnerTakesThePotWithTheFoldedSeatsBets() {
        toMainMenu();
        // Seat 0 wins against seat 1; seats 2 to 4 folded after betting 10, 20 and 40.
        int[] stakes = settle(new int[] {100, 100, 10, 20, 40}, new int[] {5, 2, -1, -1, -1},
                new int[] {9, 12, 12, 12, 12}, new boolean[] {false, false, true, true, true});
        assertEquals(1000 - 100 + 270, stakes[0]);
        assertEquals(900, stakes[1]);
        assertEquals(990, stakes[2]);
        assertEquals(980, stakes[3]);
        assertEquals(960, stakes[4]);
    }

    @Test
    public void tiedHandsSplitAndAShortAllInWinsOnlyWhatItCovered() {
        toMainMenu();
        // Two equal best hands split the losers' bets.
        int[] tie = settle(new int[] {50, 50, 50, 0, 0}, new int[] {4, 4, 2, 1, 1}, new int[] {7, 7, 12, 5, 5}, NONE_FOLDED);
        assertEquals(1000 + 25, tie[0]);
        assertEquals(1000 + 25, tie[1]);
        assertEquals(950, tie[2]);
        // The best hand went all-in for 30: it wins 30 from each caller, the rest goes to the next.
        int[] side = settle(new int[] {30, 200, 200, 0, 0}, new int[] {6, 3, 2, 1, 1}, new int[] {9, 9, 9, 5, 5}, NONE_FOLDED);
        assertEquals(970 + 90, side[0]);
        assertEquals(800 + 340, side[1]);
        assertEquals(800, side[2]);
        // A bet nobody covered goes back to its seat, once, even from the last place.
        int[] back = settle(new int[] {20, 0, 0, 0, 50}, new int[] {3, 1, 1, 1, -1}, new int[] {9, 5, 5, 5, 5},
                new boolean[] {false, false, false, false, true});
        assertEquals(980 + 40, back[0]);
        assertEquals(950 + 30, back[4]);
    }

    // ---------------------------------------------------------------- a refused mistake

    @Test
    public void raisePastThePlayersChipsIsRefused() {
        newGame(1, 0, 34);
        toHumanTurn();
        // The player has 20 chips left.
        onEventThread(() -> { human().setStake(20); return null; });
        press(RIGHT);
        frameUntil("no amount entry", () -> GameCanvas.actionMenu == 5, 5);
        press(UP);
        press(UP);
        assertEquals(18, human().bet);
        // 21 would be more than the 20 chips: the step is not taken.
        press(UP);
        assertEquals(18, human().bet);
        press(FIRE);
        assertEquals(2, human().getStake());
        assertEquals(18, human().committed);
    }
}
