import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The table jobs of a quick game (main-menu row 1) and a duel (row 3), driven by keys. The
 * player sits in seat 4. Keys at the table: Up/2 check or call, Right/6 bet or raise (then
 * Up/Down change the amount, Fire confirms, right soft cancels), Left/4 fold, Down/8 all-in;
 * left soft pauses; digit codes are cheats.
 */
public class TableJobsTest extends TableHarness {

    @Test
    public void quickGameSeatsFiveWith500AndPostsTheBlinds() {
        newGame(1, 0, 1);
        assertEquals(GameCanvas.quickMode, GameCanvas.playMode);
        assertEquals(0, GameCanvas.gameMode);
        assertFalse(GameCanvas.bonusRound);
        assertEquals(4, GameCanvas.humanSeat);
        assertEquals(2500, chips());
        toHumanTurn();
        // First hand: seat 1 deals, seats 2 and 3 post the blinds 3 and 6.
        assertEquals(3, GameCanvas.players[2].committed);
        assertEquals(6, GameCanvas.players[3].committed);
        assertEquals(9, GameCanvas.potSize);
        assertEquals(500, human().getStake());
        assertEquals(2, human().cardRanks.length);
        assertTrue(human().cardRanks[0] >= 0 && human().cardRanks[1] >= 0);
    }

    @Test
    public void wholeHandKeepsTheChipsAndPaysTheBestHand() {
        newGame(1, 0, 2);
        int handsBefore = human().handCount;
        boolean showdown = false;
        for (int hand = 0; hand < 8 && !showdown; hand++) {
            // The player checks or calls (Up) to the end of the hand; chips never appear or vanish.
            while (GameCanvas.menuState != 5) {
                assertEquals(2500, chips());
                if (holds(TableHarness::humanToAct)) {
                    press(UP);
                } else if (GameCanvas.menuState == 16) {
                    press(FIRE);
                }
                frames(1);
            }
            // Sub-state 5 has ranked the hands and paid the pot.
            assertEquals(0, GameCanvas.potSize);
            assertEquals(2500, chips());
            showdown = (Boolean) onEventThread(() -> checkShowdown(false));
            press(FIRE);
            frameUntil("no next hand", () -> GameCanvas.menuState == 3 || GameCanvas.menuState == 4, 100);
        }
        assertTrue("no showdown in 8 hands", showdown);
        // The next hand is dealt: new blinds, fresh cards, nobody folded.
        frameUntil("next hand not dealt", () -> GameCanvas.menuState == 4, 100);
        assertTrue(human().handCount > handsBefore);
        assertTrue(GameCanvas.potSize > 0);
        for (int i = 0; i < 5; i++) {
            assertFalse(GameCanvas.players[i].folded);
            assertEquals(-1, GameCanvas.cardRanks[i]);
        }
    }

    /**
     * At a showdown with two or more hands: every hand's category is the one HandValues finds,
     * and the winner holds the best hand and took chips. Returns false when only one hand was
     * left.
     */
    static boolean checkShowdown(boolean fourCards) {
        int best = -1;
        int contenders = 0;
        int[] value = new int[5];
        for (int i = 0; i < 5; i++) {
            Player p = GameCanvas.players[i];
            if (p.out || p.folded) {
                continue;
            }
            contenders++;
            if (fourCards) {
                value[i] = HandValues.bestTwoPlusThree(p.cardRanks, toInts(p.cardSuits), GameCanvas.cardRanks,
                        toInts(GameCanvas.cardSuits));
            } else {
                value[i] = HandValues.best(
                        new int[] {p.cardRanks[0], p.cardRanks[1], GameCanvas.cardRanks[0], GameCanvas.cardRanks[1],
                            GameCanvas.cardRanks[2], GameCanvas.cardRanks[3], GameCanvas.cardRanks[4]},
                        new int[] {p.cardSuits[0], p.cardSuits[1], GameCanvas.cardSuits[0], GameCanvas.cardSuits[1],
                            GameCanvas.cardSuits[2], GameCanvas.cardSuits[3], GameCanvas.cardSuits[4]});
            }
            assertEquals("category of seat " + i, HandValues.category(value[i]), p.comboType);
            best = Math.max(best, value[i]);
        }
        if (contenders < 2) {
            return false;
        }
        int winner = GameCanvas.winnerSeat;
        assertEquals("winner's hand", best, value[winner]);
        assertTrue("winner paid", GameCanvas.pageOffsets[winner] > 0);
        return true;
    }

    static int[] toInts(short[] s) {
        int[] out = new int[s.length];
        for (int i = 0; i < s.length; i++) {
            out[i] = s[i];
        }
        return out;
    }

    @Test
    public void actionMenuAndAmountEntryMoveTheBet() {
        newGame(1, 0, 3);
        toHumanTurn();
        // Facing the big blind of 6: Right opens amount entry at the smallest raise, 6 + 6.
        assertEquals(3, GameCanvas.actionMenu);
        press(RIGHT);
        frameUntil("no amount entry", () -> GameCanvas.actionState == 2 && GameCanvas.actionMenu == 5, 5);
        assertEquals(12, human().bet);
        press(UP);
        assertEquals(15, human().bet);
        // Right soft cancels back to the action menu without betting.
        press(RIGHT_SOFT);
        frameUntil("not back at the action menu", TableHarness::humanToAct, 5);
        assertEquals(500, human().getStake());
        // Raise again, one step up, and confirm.
        press(RIGHT);
        frameUntil("no amount entry", () -> GameCanvas.actionMenu == 5, 5);
        press(UP);
        press(FIRE);
        assertEquals(485, human().getStake());
        assertEquals(15, human().committed);
        assertEquals(15, GameCanvas.currentBet);
        assertEquals(2500, chips());
        assertNotEquals(GameCanvas.humanSeat, GameCanvas.activeSeat);
        // At the next turn Left folds: the hand goes on without the player.
        toHumanTurn();
        int stake = human().getStake();
        press(LEFT);
        if (GameCanvas.bonusFlag) {
            // Nothing to call: fold asks first; Left picks yes.
            press(LEFT);
            press(FIRE);
        }
        assertTrue(human().folded);
        assertEquals(stake, human().getStake());
        playUntil("hand did not end", () -> GameCanvas.menuState == 2 || GameCanvas.menuState == 3 && GameCanvas.street == 1);
        assertEquals(2500, chips());
    }

    @Test
    public void computerSeatsActOnTheirOwnCards() {
        newGame(1, 0, 4);
        boolean[] seen = new boolean[4];
        int acted = 0;
        for (int i = 0; i < 400 && GameCanvas.street == 1 && acted < 4; i++) {
            final int seat = GameCanvas.activeSeat;
            // Taken at once with the decision: the game's own loop paints between these calls.
            int[] before = (int[]) onEventThread(() -> GameCanvas.menuState == 4 && seat < 4
                    && GameCanvas.inputBuffer[seat] == 2 && GameCanvas.actionState == 1 ? new int[] {
                    GameCanvas.currentBet - GameCanvas.players[seat].committed, GameCanvas.players[seat].getStake()} : null);
            if (before != null && !seen[seat]) {
                seen[seat] = true;
                acted++;
                Player p = GameCanvas.players[seat];
                // Before the flop a computer seat rates its own two cards in the pair table.
                int hi = Math.max(p.cardRanks[0], p.cardRanks[1]);
                int lo = Math.min(p.cardRanks[0], p.cardRanks[1]);
                int[] t = Player.text13;
                int expected = p.cardSuits[0] == p.cardSuits[1] ? t[t[0] * hi + lo + 2] : t[t[0] * lo + hi + 2];
                assertEquals("estimate of seat " + seat, expected, p.estimate);
                frameUntil("seat " + seat + " did not act", () -> GameCanvas.activeSeat != seat
                        || GameCanvas.menuState != 4 && GameCanvas.menuState != 6, 100);
                // The stake shows the call: the street's close clears committed.
                assertTrue("seat " + seat + " neither folded nor called",
                        p.folded || before[1] - p.getStake() >= before[0] || p.getStake() == 0);
            }
            if (holds(TableHarness::humanToAct)) {
                press(UP);
            }
            frames(1);
        }
        assertEquals(4, acted);
        assertEquals(2500, chips());
        // After the flop, a computer raise that comes to the bet already made still ends its turn.
        final int[] seat = {-1};
        playUntil("no computer seat after the flop", () -> {
            if (seat[0] < 0 && GameCanvas.street >= 2 && GameCanvas.menuState == 4
                    && GameCanvas.activeSeat < 4 && GameCanvas.inputBuffer[GameCanvas.activeSeat] == 2
                    && GameCanvas.actionState == 1 && !GameCanvas.cleared) {
                seat[0] = GameCanvas.activeSeat;
                GameCanvas.actionResult = 2;
                GameCanvas.actionState = 2;
                GameCanvas.players[seat[0]].bet = GameCanvas.currentBet;
            }
            return seat[0] >= 0;
        });
        frameUntil("seat " + seat[0] + " stays in its raise", () -> GameCanvas.activeSeat != seat[0], 100);
    }

    @Test
    public void seatsOutOfChipsLeaveAndTheLastTwoPlayADuel() {
        newGame(1, 0, 5);
        toHumanTurn();
        // Code 9731: one computer seat keeps its chips, the others' go to the player.
        type("9731");
        frameUntil("no duel", () -> GameCanvas.bonusRound && GameCanvas.menuState == 4, 400);
        int in = 0;
        for (int i = 0; i < 4; i++) {
            if (!GameCanvas.players[i].out) {
                in++;
            } else {
                assertEquals(0, GameCanvas.players[i].getStake());
            }
        }
        assertEquals(1, in);
        assertFalse(human().out);
        // Only the two seats left post the blinds.
        int blinds = 0;
        for (int i = 0; i < 5; i++) {
            if (!GameCanvas.players[i].out) {
                blinds += GameCanvas.players[i].committed;
            }
        }
        assertEquals(GameCanvas.potSize, blinds);
        assertFalse(GameCanvas.players[GameCanvas.smallBlindSeat].out);
        assertFalse(GameCanvas.players[GameCanvas.bigBlindSeat].out);
    }

    @Test
    public void quickGameWonShowsTheResultAndBanksTheChips() {
        newGame(1, 0, 6);
        toHumanTurn();
        onEventThread(() -> { GameCanvas.player.unlocked[6] = false; return null; });
        int money = GameCanvas.player.money;
        // Code 1111: every computer seat's chips go to the player; they all run out.
        type("1111");
        frameUntil("no result", () -> GameCanvas.currentState == 7, 200);
        // The player's stake, 2491 (the blinds 9 stay in the pot), is banked.
        assertEquals(money + 2491, GameCanvas.player.money);
        press(LEFT_SOFT);
        // 2000 or more unlocks character 6, shown before the menu.
        frameUntil("no unlock screen", () -> GameCanvas.currentState == 13, 20);
        assertTrue(GameCanvas.player.unlocked[6]);
        assertEquals(6, GameCanvas.newUnlock);
        press(LEFT_SOFT);
        frameUntil("not back at the main menu", GameHarness::atMainMenu, 100);
        byte[] saved = readRecord("THM2_G55_Data");
        assertEquals(money + 2491, (saved[3] & 255) << 8 | saved[4] & 255);
    }

    @Test
    public void quickGameLostOffersANewGame() {
        // A player with nothing banked: the table is the last chance.
        toMainMenu();
        byte[] broke = new byte[42];
        broke[0] = 1;
        broke[31] = 1;
        for (int i = 35; i < 41; i++) {
            // characters 0 to 5 unlocked, as in every saved game
            broke[i] = 1;
        }
        writeRecord("THM2_G55_Data", broke);
        newGame(1, 0, 7);
        toHumanTurn();
        // Code 7777 empties the player's stake: out, with under 500 banked.
        type("7777");
        frameUntil("no restart question", () -> GameCanvas.currentState == 15, 50);
        assertTrue(human().out);
        // Yes is highlighted, and Fire takes it: a new table with 500 a seat.
        assertTrue(GameCanvas.confirmed);
        press(FIRE);
        frameUntil("no new table", () -> GameCanvas.currentState == 2 && GameCanvas.players != null, 300);
        toHumanTurn();
        assertEquals(2500, chips());
        for (int i = 0; i < 5; i++) {
            assertFalse(GameCanvas.players[i].out);
        }
    }

    @Test
    public void pauseMenuHoldsTheTableUntilResumed() {
        newGame(1, 0, 8);
        toHumanTurn();
        int pot = GameCanvas.potSize;
        press(LEFT_SOFT);
        frameUntil("no pause menu", () -> GameCanvas.currentState == 3 && GameCanvas.gameMode2 == 9, 10);
        frames(30);
        assertEquals(3, GameCanvas.currentState);
        assertEquals(pot, GameCanvas.potSize);
        assertEquals(GameCanvas.humanSeat, GameCanvas.activeSeat);
        // Row 0, resume.
        assertEquals(0, GameCanvas.menuRow);
        press(FIRE);
        frameUntil("not resumed", TableHarness::humanToAct, 20);
        assertEquals(pot, GameCanvas.potSize);
    }

    @Test
    public void hidingTheGameDuringPlayPausesIt() {
        newGame(1, 0, 9);
        toHumanTurn();
        onEventThread(() -> { GameCanvas.instance.hideNotify(); GameCanvas.instance.showNotify(); return null; });
        frameUntil("no pause menu", () -> GameCanvas.currentState == 3 && GameCanvas.gameMode2 == 9, 10);
        frames(10);
        press(FIRE);
        frameUntil("not resumed", TableHarness::humanToAct, 20);
    }

    @Test
    public void cheatCodeTypedAtTheTableFoldsTheOpponents() {
        newGame(1, 0, 10);
        toHumanTurn();
        // A code with a wrong last digit does nothing.
        type("3331");
        frames(2);
        assertTrue(holds(TableHarness::humanToAct));
        // Code 3333 folds every computer seat: the hand closes with the player its winner.
        type("3333");
        frames(2);
        assertEquals(16, GameCanvas.menuState);
        for (int i = 0; i < 4; i++) {
            assertTrue(GameCanvas.players[i].folded);
        }
        playUntil("no result", () -> GameCanvas.menuState == 5);
        assertEquals(GameCanvas.humanSeat, GameCanvas.winnerSeat);
        assertEquals(2500, chips());
    }

    @Test
    public void fourCardVariantDealsFourAndRanksTwoPlusThree() {
        newGame(1, 1, 11);
        assertEquals(1, GameCanvas.gameMode);
        toHumanTurn();
        for (int i = 0; i < 5; i++) {
            assertEquals(4, GameCanvas.players[i].cardRanks.length);
            for (int c = 0; c < 4; c++) {
                assertTrue(GameCanvas.players[i].cardRanks[c] >= 0);
            }
        }
        boolean showdown = false;
        for (int hand = 0; hand < 8 && !showdown; hand++) {
            playUntil("no result", () -> GameCanvas.menuState == 5);
            showdown = (Boolean) onEventThread(() -> checkShowdown(true));
            press(FIRE);
        }
        assertTrue("no showdown in 8 hands", showdown);
    }

    @Test
    public void duelSeatsOneOpponentAndPlaysHeadsUp() {
        newGame(3, 0, 12);
        assertTrue(GameCanvas.bonusRound);
        toHumanTurn();
        assertEquals(1000, chips());
        for (int i = 1; i < 4; i++) {
            assertTrue(GameCanvas.players[i].out);
        }
        assertFalse(GameCanvas.players[0].out);
        int hands = human().handCount;
        playUntil("no second hand", () -> human().handCount > hands && GameCanvas.menuState == 4);
        assertEquals(1000, chips());
    }
}
