import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The career (main-menu row 2): stage intro (state 5), stage start (6), the stage's table, the
 * boss duel after it, stage 5 ending the career (11), losing (14), and a saved career continued.
 * Each test writes the saved game it starts from (2-card slots THM2_G55_Data, THM2_C55_Data).
 */
public class CareerJobsTest extends TableHarness {

    /** A saved career: the player record and the seat record (player's stake, then seats 0-3). */
    static void saveCareer(int stage, int money, boolean newGame, boolean bossPending, boolean started, int[] stakes) {
        toMainMenu();
        byte[] game = new byte[42];
        game[0] = 1;
        game[2] = (byte) stage;
        game[3] = (byte) (money >> 8);
        game[4] = (byte) money;
        game[31] = (byte) (newGame ? 1 : 0);
        game[32] = (byte) (bossPending ? 1 : 0);
        game[33] = (byte) (started ? 1 : 0);
        game[34] = 1;
        for (int i = 35; i < 41; i++) {
            game[i] = 1;
        }
        writeRecord("THM2_G55_Data", game);
        byte[] seats = new byte[17];
        seats[0] = 1;
        for (int i = 0; i < 5; i++) {
            seats[3 + (i == 0 ? 0 : 2 + 3 * (i - 1))] = (byte) (stakes[i] >> 8);
            seats[4 + (i == 0 ? 0 : 2 + 3 * (i - 1))] = (byte) stakes[i];
        }
        writeRecord("THM2_C55_Data", seats);
    }

    static int u16(byte[] b, int at) {
        return (b[at] & 255) << 8 | b[at + 1] & 255;
    }

    @Test
    public void newCareerShowsTheStageThenPlaysAtTheStageStakes() {
        saveCareer(0, 500, true, false, false, new int[5]);
        newGame(2, 0, 21);
        assertEquals(GameCanvas.careerMode, GameCanvas.playMode);
        // Stage intro, then the stage start screen; Fire moves on from each.
        assertEquals(5, GameCanvas.currentState);
        press(FIRE);
        frameUntil("no stage start", () -> GameCanvas.currentState == 6, 20);
        // The entry, 500 for stage 1, is paid from the bank.
        assertEquals(0, GameCanvas.player.money);
        press(FIRE);
        toHumanTurn();
        // Everybody starts with the stage's stake; the blinds are the stage's, 5 and 10.
        assertEquals(2500, chips());
        assertEquals(5, GameCanvas.players[2].committed);
        assertEquals(10, GameCanvas.players[3].committed);
        // The started stage is saved: a later "continue" resumes it.
        byte[] saved = readRecord("THM2_G55_Data");
        assertEquals(0, u16(saved, 1));
        assertEquals(1, saved[33]);
        assertEquals(0, saved[31]);
    }

    @Test
    public void stageWonLeadsToTheBossDuelAndItsStatistics() {
        saveCareer(1, 1500, false, false, false, new int[5]);
        newGame(2, 0, 22);
        assertEquals(6, GameCanvas.currentState);
        press(FIRE);
        toHumanTurn();
        assertEquals(5000, chips());
        // Code 1111 takes every opponent's chips: the stage's table is won.
        type("1111");
        frameUntil("no result", () -> GameCanvas.currentState == 7, 200);
        assertEquals(500 + 4970, GameCanvas.player.money);
        // The result shows the statistics: chips won, hands, chips per hand, showdowns won.
        String text = paintedText();
        assertTrue(text, text.contains("T314 4970 1 4970"));
        assertTrue(text, text.contains("T315 0"));
        press(LEFT_SOFT);
        // The boss of stage 2 is introduced, then the duel starts at the stage's 1000 each.
        frameUntil("no duel intro", () -> GameCanvas.currentState == 10 && GameCanvas.frameStep > 6, 40);
        assertTrue(GameCanvas.bossPending);
        byte[] saved = readRecord("THM2_G55_Data");
        assertEquals(1, saved[32]);
        // The statistics are kept in the saved game: the hands played so far.
        assertEquals(1, u16(saved, 19));
        assertEquals(500 + 4970, u16(saved, 3));
        press(LEFT_SOFT);
        frameUntil("no duel", () -> GameCanvas.bonusRound && GameCanvas.currentState == 2, 100);
        toHumanTurn();
        assertEquals(GameCanvas.bossCharacters[1], GameCanvas.players[0].character);
        assertEquals(2000, chips());
        for (int i = 1; i < 4; i++) {
            assertTrue(GameCanvas.players[i].out);
        }
    }

    @Test
    public void savedCareerContinuesWhereItWasLeft() {
        // Stage 3 under way: the seats' stakes are in the seat record.
        saveCareer(2, 3000, false, false, true, new int[] {1234, 1500, 1600, 1700, 1466});
        newGame(2, 0, 23);
        // No intro, no entry paid again: straight back to the table.
        assertEquals(2, GameCanvas.currentState);
        assertEquals(3000, GameCanvas.player.money);
        assertEquals(1234 + 1500 + 1600 + 1700 + 1466, chips());
        toHumanTurn();
        assertEquals(15, GameCanvas.players[2].committed);
        assertEquals(30, GameCanvas.players[3].committed);
    }

    @Test
    public void bossBeatenOnTheLastStageEndsTheCareer() {
        // First a quick game down to a duel against seat 1 (code 9731 leaves one opponent).
        newGame(1, 0, 5);
        toHumanTurn();
        type("9731");
        frameUntil("no duel", () -> GameCanvas.bonusRound && GameCanvas.menuState == 4, 400);
        assertEquals(1, GameCanvas.activeIndex);
        // Stage 5's boss duel was pending when the career was left.
        saveCareer(4, 2500, false, true, true, new int[] {2500, 2500, 0, 0, 0});
        newGame(2, 0, 24);
        assertTrue(GameCanvas.bonusRound);
        toHumanTurn();
        assertEquals(GameCanvas.bossCharacters[4], GameCanvas.players[0].character);
        type("1111");
        frameUntil("no result", () -> GameCanvas.currentState == 7, 200);
        press(LEFT_SOFT);
        frameUntil("career not complete", () -> GameCanvas.currentState == 11, 20);
        assertEquals(5, GameCanvas.player.stage);
        assertEquals(5, u16(readRecord("THM2_G55_Data"), 1));
        frames(2);
        press(LEFT_SOFT);
        if (GameCanvas.gameState2 == 3) {
            // With music on the first press only redraws.
            press(LEFT_SOFT);
        }
        // The credits (the About pages) follow; the left soft key leaves them for the menu.
        frameUntil("no credits", () -> GameCanvas.gameState2 == 2 && GameCanvas.gameMode2 == 4, 100);
        assertTrue(GameCanvas.busy);
        press(LEFT_SOFT);
        frameUntil("not back at the main menu", GameHarness::atMainMenu, 10);
    }

    @Test
    public void careerLostOffersToPlayOnInAQuickGame() {
        saveCareer(0, 500, false, false, false, new int[5]);
        newGame(2, 0, 25);
        press(FIRE);
        toHumanTurn();
        // Code 7777 empties the player's stake; with the bank below the entry the career is lost.
        type("7777");
        frameUntil("no restart question", () -> GameCanvas.currentState == 14, 50);
        assertTrue(GameCanvas.confirmed);
        press(FIRE);
        frameUntil("no new table", () -> GameCanvas.currentState == 2 && GameCanvas.players != null, 300);
        assertEquals(GameCanvas.quickMode, GameCanvas.playMode);
        toHumanTurn();
        assertEquals(2500, chips());
    }
}
