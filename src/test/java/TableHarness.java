import java.util.Random;
import javax.microedition.lcdui.Image;
import org.junit.Assert;

/**
 * Table helpers over GameHarness. The game paces its frames at 142 ms; frames(n) runs n more
 * frames at once on the event thread (the same paint the game's own loop asks for), so a hand
 * takes seconds, not minutes. Waits the game times by the clock are kept, except the 2.5 s
 * bubble of each seat that runs out (sub-state 15), whose start time is moved back.
 */
class TableHarness extends GameHarness {

    private static Image screen;

    /** Paints n frames into an offscreen image, each one a full game step. */
    static void frames(final int n) {
        framesUntil(() -> false, n);
    }

    /** Paints frames, at most max, until the condition holds; all on the event thread. */
    static boolean framesUntil(final Condition c, final int max) {
        return (Boolean) onEventThread(() -> {
            if (screen == null) {
                screen = Image.createImage(128, 160);
            }
            for (int i = 0; i < max; i++) {
                if (c.holds()) {
                    return true;
                }
                GameCanvas.instance.paint(screen.getGraphics());
                if (GameCanvas.menuState == 15) {
                    GameCanvas.frameStart = 0L;
                }
            }
            return c.holds();
        });
    }

    static boolean holds(final Condition c) {
        return (Boolean) onEventThread(() -> c.holds());
    }

    /** Runs frames until the condition holds; fails after maxFrames. */
    static void frameUntil(String what, Condition c, int maxFrames) {
        Assert.assertTrue(what + " at scene " + GameCanvas.gameState2 + " menu " + GameCanvas.gameMode2 + " state "
                + GameCanvas.currentState + "/" + GameCanvas.currentStep + " sub " + GameCanvas.menuState,
                framesUntil(c, maxFrames));
    }

    /** Seeds the game's only Random, so deals and computer moves repeat. */
    static void seed(long seed) {
        onEventThread(() -> { GameCanvas.random = new Random(seed); return null; });
    }

    /**
     * From the main menu: a new game of main-menu row item in variant 0 (2 hole cards) or 1 (4),
     * with the game's Random seeded just before the table loads.
     */
    static void newGame(int item, int variant, long seed) {
        toMainMenu();
        select(item);
        Assert.assertEquals(17, GameCanvas.gameMode2);
        for (int i = 0; i < variant; i++) {
            press(DOWN);
        }
        seed(seed);
        press(FIRE);
        if (GameCanvas.gameMode2 == 13 || GameCanvas.gameMode2 == 14) {
            // Too few points for this game: "yes" plays a quick game anyway.
            press(FIRE);
        }
        frameUntil("table not loaded", () -> GameCanvas.gameState2 == 3 && GameCanvas.currentState != 1
                && GameCanvas.currentState == GameCanvas.currentStep, 300);
    }

    /** To the main menu, from the table too. */
    static void toMainMenu() {
        if (GameCanvas.instance != null && GameCanvas.gameState2 == 3) {
            leaveTable();
        }
        mainMenu();
    }

    static boolean humanToAct() {
        return GameCanvas.gameState2 == 3 && GameCanvas.currentState == 2 && GameCanvas.menuState == 4
                && GameCanvas.activeSeat == GameCanvas.humanSeat && GameCanvas.actionState == 1
                && !GameCanvas.cleared && GameCanvas.actionMenu > 0 && !GameCanvas.bonusFlag;
    }

    /** Plays on (FIRE through the hand's result screens) until it is the player's turn. */
    static void toHumanTurn() {
        playUntil("no turn for the player", TableHarness::humanToAct);
    }

    /**
     * Plays on until the condition holds: the player checks or calls (Up), and Fire ends the
     * showdown (16) and result (5) screens.
     */
    static void playUntil(String what, Condition c) {
        for (int i = 0; i < 300; i++) {
            if (holds(c)) {
                return;
            }
            if (holds(TableHarness::humanToAct)) {
                press(UP);
            }
            if (GameCanvas.currentState == 2 && (GameCanvas.menuState == 16 || GameCanvas.menuState == 5)) {
                press(FIRE);
            }
            framesUntil(() -> c.holds() || humanToAct()
                    || GameCanvas.currentState == 2 && (GameCanvas.menuState == 16 || GameCanvas.menuState == 5), 100);
        }
        Assert.fail(what);
    }

    /** Chips on the table: every seat's stake plus the pot. */
    static int chips() {
        return (Integer) onEventThread(() -> {
            int sum = GameCanvas.potSize;
            for (int i = 0; i < GameCanvas.playerTotal; i++) {
                sum += GameCanvas.players[i].getStake();
            }
            return sum;
        });
    }

    static Player human() {
        return GameCanvas.players[GameCanvas.humanSeat];
    }

    /** Types digit keys, e.g. "1111", as the cheat codes are entered. */
    static void type(String digits) {
        for (int i = 0; i < digits.length(); i++) {
            press(digits.charAt(i));
        }
    }

    /**
     * Back to the main menu from wherever the table is: play goes through the pause menu's
     * "leave" (row 3, yes); a yes/no question is answered no; a result screen is left with the
     * left soft key.
     */
    static void leaveTable() {
        for (int i = 0; i < 200 && !atMainMenu(); i++) {
            int state = GameCanvas.currentState;
            if (GameCanvas.gameState2 != 3 || state != GameCanvas.currentStep) {
                frames(1);
            } else if (state == 2) {
                press(LEFT_SOFT);
                frames(1);
            } else if (state == 3) {
                if (GameCanvas.gameMode2 == 12) {
                    if (!GameCanvas.confirmed) {
                        press(UP);
                    }
                    press(FIRE);
                } else if (GameCanvas.menuRow != 3) {
                    press(GameCanvas.menuRow < 3 ? DOWN : UP);
                } else {
                    press(FIRE);
                }
            } else if (state == 9 || state == 14 || state == 15) {
                if (GameCanvas.confirmed) {
                    press(DOWN);
                }
                press(FIRE);
            } else if (state == 7 || state == 11 || state == 13) {
                press(LEFT_SOFT);
                frames(1);
            } else {
                frames(1);
            }
        }
        Assert.assertTrue("not back at the main menu", atMainMenu());
        // The menu's first frame puts its cursor back on the row last chosen.
        frames(2);
    }
}
