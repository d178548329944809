/*
 * Runs a turn-based betting table on a MIDP Canvas. Key bitmasks in pressedKeys and heldKeys are
 * mapped through two per-mode action tables to action codes, and some codes need a yes/no prompt
 * first. handleInput picks the action. handleBetInput then moves the player's aimRow in step-sized
 * amounts and, on a confirm key, passes it to commitBet, which either accepts the bet (updating
 * pot, lastBid, lastRaise and the leader) or chooses a rejection message. All of this state sits
 * in static fields shared with drawScreen, which draws the loading, table, round or menu screen
 * for the current state.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements GameListener, Runnable {
    static long lastTick = 0L;
    /**
     * Set when the confirmation prompt is answered yes; handleBetInput then calls bank() on the
     * player before committing, and clears it.
     */
    static boolean pendingBank = false;
    /**
     * Marks the open prompt as the confirmation started by action code 6 rather than the finish
     * prompt of code 1, which changes what a yes answer does.
     */
    static boolean confirmPending = false;
    public static int gameMode = 1;
    static String statusText = "";
    /**
     * Frames left before a held key acts again on the table screen; 0 means the next frame with
     * the key held acts at once.
     */
    static int repeatDelay = 0;
    static int minBet;
    static int tickCount = 0;
    public static int[] slots = new int[2];
    static int cash;
    static boolean ready;
    public static BitmapFont font;
    static int loadMode;
    static int loadProgress;
    public static int statsIndex;
    public static Graphics graphics;
    /**
     * pressedKeys is read for prompt answers, confirm (0x20/0x4000) and cancel (0x8000), while
     * heldKeys feeds lookupAction and the key repeat in drawScreen.
     */
    static int pressedKeys = 0;
    static int heldKeys = 0;
    public static boolean needsRedraw;
    public static boolean promptDirty;
    public static CardPlayer currentPlayer;
    public static int gameType;
    public static int loadedState;
    public static int state;
    public static int menuId;
    public static int selection;
    static int tier;
    static int animStep;
    static int cursor;
    static boolean promptActive;
    static boolean promptYes;
    /**
     * While true, action code 1 finishes the player at once without the prompt; each accepted
     * action clears it.
     */
    static boolean firstAction;
    static boolean inputConsumed;
    static boolean altMode;
    static boolean roundOver;
    /**
     * One-based row into the action tables, so 0 would index row -1; commitBet sets it to 7 after
     * a bet is accepted.
     */
    static int actionSet;
    static int activeIndex;
    /**
     * -1 means no leader yet; commitBet fills it on the first accepted bet and on every accepted 2
     * or 5 action.
     */
    static int leaderIndex;
    static int action;
    static int lastAction;
    static int step;
    static int count;
    String label;
    static int roundNumber;
    static int turnNumber;
    int menuIndex;
    static boolean messageShown;
    static long messageTime;
    static int frameCount;
    static int lastFrameTime;
    static int frameTime;
    public static int totalScore = 0;
    static int selectedIndex = -1;
    static int pageIndex;
    int focusIndex = -1;
    static boolean turnDone;
    /**
     * Points taken from players with takeScore are added here, both on action 4 and on each
     * accepted bet.
     */
    static int pot;
    static int lastBid;
    static int lastRaise;
    static int minRaise;
    static CardPlayer[] players;
    /**
     * Rows are action sets and the four columns are the four directions; gameMode 1 uses
     * primaryActionTable, any other mode uses this one.
     */
    static final int[][] secondaryActionTable;
    static final int[][] primaryActionTable;
    static final int firstLimit;
    static final int secondLimit;
    static int bonusTypeAlt;
    static final int bonusType;

    /**
     * Clears inputConsumed, then either answers an open prompt or turns the held direction into an
     * action code. Codes 2 and 5 start a bet that handleBetInput completes. Codes 3 and 4 end the
     * turn at once, and 4 first records the shortfall lastBid - bombRow and banks the player's
     * score into the pot. Code 1 finishes the player, asking first unless this is the first action
     * or the set is 3 or higher. Code 6 opens a confirmation prompt.
     */
    private void handleInput() {
        inputConsumed = false;
        // While a prompt is open, only the yes, no and confirm keys are handled; every other key
        // is ignored and the prompt stays open.
        if (promptActive) {
            // Each key bit is checked together with its number-key equivalent.
            if ((pressedKeys & 0x10) != 0 || (pressedKeys & 0x1000) != 0) {
                promptYes = true;
                promptDirty = true;
                return;
            }
            if ((pressedKeys & 0x40) != 0 || (pressedKeys & 0x2000) != 0) {
                promptDirty = true;
                promptYes = false;
                return;
            }
            // On confirm, a yes to a code 6 prompt takes column 3 of the current row as the action
            // and flags banking; a no, on either kind of prompt, calls cancelAction.
            if ((pressedKeys & 0x4000) != 0 || (pressedKeys & 0x20) != 0) {
                needsRedraw = true;
                if (confirmPending) {
                    confirmPending = false;
                    if (promptYes) {
                        if (gameMode == 1) {
                            action = primaryActionTable[actionSet - 1][3];
                        } else {
                            action = secondaryActionTable[actionSet - 1][3];
                        }
                        pendingBank = true;
                    } else {
                        pendingBank = false;
                        cancelAction();
                    }
                } else if (promptYes) {
                    action = 1;
                    players[activeIndex].finished = true;
                    firstAction = false;
                } else {
                    cancelAction();
                }
                promptActive = false;
                return;
            }
        } else {
            int code;
            // Several code checks follow in sequence, but a single code matches at most one of
            // them.
            if ((code = lookupAction(actionSet)) >= 0) {
                if (code == 5 || code == 2) {
                    action = code;
                    firstAction = false;
                    scheduleEvent(7);
                }
                if (code == 4 || code == 3) {
                    action = code;
                    if (action == 4) {
                        players[activeIndex].recordAttempt(lastBid - players[activeIndex].bombRow);
                        int points = players[activeIndex].takeScore();
                        pot += points;
                    }
                    firstAction = false;
                    turnDone = true;
                    scheduleEvent(7);
                }
                if (code == 1) {
                    // For example, in set 1 after an earlier action, code 1 opens a prompt that
                    // defaults to no instead of ending the turn.
                    if (!firstAction && (actionSet == 1 || actionSet == 2)) {
                        promptActive = true;
                        promptDirty = true;
                        promptYes = false;
                    } else {
                        action = 1;
                        players[activeIndex].finished = true;
                        firstAction = false;
                        turnDone = true;
                    }
                    scheduleEvent(7);
                }
                if (code == 6) {
                    confirmPending = true;
                    promptActive = true;
                    promptDirty = true;
                    promptYes = false;
                    scheduleEvent(7);
                }
            }
        }
    }

    // Maps the held direction key to a column of the current action table; -1 when none is held.
    private static int lookupAction(int actionSet) {
        int keys = heldKeys;
        int result = -1;
        int column = -1;
        if ((keys & 4) != 0 || (keys & 0x400) != 0) {
            column = 0;
        }
        if ((keys & 0x100) != 0 || (keys & 0x800) != 0) {
            column = 1;
        }
        if ((keys & 0x10) != 0 || (keys & 0x1000) != 0) {
            column = 2;
        }
        // The checks run in order without else, so when several directions are held the last match
        // wins, e.g. bits 4 and 0x40 together give column 3.
        if ((keys & 0x40) != 0 || (keys & 0x2000) != 0) {
            column = 3;
        }
        if (column >= 0) {
            if (gameMode == 1) {
                result = primaryActionTable[actionSet - 1][column];
            } else {
                result = secondaryActionTable[actionSet - 1][column];
            }
        }
        return result;
    }

    /**
     * Adjusts the active player's aimRow for codes 7 (up) and 8 (down), unless a bank is pending.
     * Without a confirm key it returns, cancelling only on 0x8000 or a rejected decrease; with one
     * it banks if pending, then commits.
     */
    private void handleBetInput() {
        CardPlayer player = players[activeIndex];
        // Taken before any change, so commitBet's rejection messages compare against the total
        // from before this key press.
        int previousTotal = player.aimRow + player.bombRow;
        int code = lookupAction(actionSet);
        boolean rejected = false;
        if (code >= 0 && !pendingBank) {
            if (code == 7) {
                int newBet = player.aimRow + step;
                // In mode 1 the remaining amount is checked first, then the lastBid + pot cap.
                // Example: aimRow 10, step 5, remaining 100, lastBid 20, pot 30 gives newBet 15
                // below 50, so aimRow becomes 15.
                if (gameMode == 1) {
                    if (newBet > player.getRemaining()) {
                        player.aimRow = player.getRemaining();
                    } else if (newBet >= lastBid + pot) {
                        player.aimRow = lastBid + pot;
                    } else {
                        player.aimRow = newBet;
                    }
                } else if (newBet <= player.getRemaining()) {
                    player.aimRow = newBet;
                }
            } else if (code == 8) {
                int newBet = player.aimRow - step;
                // For action 2 the floor is minRaise in tiers 1 and 2 and twice minRaise in tiers
                // 3 and 4; any other tier rejects every decrease.
                if (action == 2) {
                    if (tier != 1 && tier != 2 || newBet < minRaise) {
                        if (tier != 4 && tier != 3 || newBet < minRaise << 1) {
                            rejected = true;
                        } else {
                            player.aimRow = newBet;
                        }
                    } else {
                        player.aimRow = newBet;
                    }
                } else if (newBet + player.bombRow >= lastBid + lastRaise && newBet >= minBet) {
                    player.aimRow = newBet;
                } else {
                    rejected = true;
                }
            }
        }
        if ((pressedKeys & 0x20) == 0 && (pressedKeys & 0x4000) == 0 && !pendingBank) {
            if ((pressedKeys & 0x8000) != 0 || rejected) {
                cancelAction();
            }
            return;
        }
        if (pendingBank) {
            player.bank();
            pendingBank = false;
        }
        commitBet(player, previousTotal);
        scheduleEvent(7);
    }

    /**
     * Accepts the bet when action 5 meets lastBid + lastRaise, action 2 meets the tier's raise
     * floor, or either one puts in all that remains, and in every case aimRow is not above the
     * remaining amount.
     */
    private static void commitBet(CardPlayer player, int previousTotal) {
        if ((action == 5 && player.aimRow + player.bombRow >= lastBid + lastRaise
                || action == 2 && ((tier == 1 || tier == 2) && player.aimRow >= minRaise || (tier == 4 || tier == 3) && player.aimRow >= minRaise << 1)
                || action == 5 && player.getRemaining() + player.bombRow < lastBid + lastRaise && player.getRemaining() == player.aimRow || action == 2 && player.getRemaining() == player.aimRow)
                && player.aimRow <= player.getRemaining()) {
            // Example: lastBid 20, lastRaise 10, bombRow 0, aimRow 30 gives a total of 30 that
            // meets 30; if bombRow reads 30 after takeScore, lastBid becomes 30 and lastRaise 10.
            int previousBid = lastBid;
            int points = player.takeScore();
            pot += points;
            // Read after takeScore, so the new lastBid is the player's bombRow after the points
            // have moved.
            lastBid = player.bombRow;
            if (action == 5 || action == 2) {
                lastRaise = lastBid - previousBid;
            }
            if (leaderIndex == -1 || action == 2 || action == 5) {
                leaderIndex = activeIndex;
            }
            players[activeIndex].comboCount++;
            updateTargetSeat(activeIndex);
            setGameState(4);
            // Stats go to players[statsIndex], not the active player: winCount for action 2,
            // otherwise lossCount in altMode or passCount.
            if (action == 2) {
                players[statsIndex].winCount++;
            } else if (altMode) {
                players[statsIndex].lossCount++;
            } else {
                players[statsIndex].passCount++;
            }
            lastAction = action;
            action = 0;
            animStep = 1;
            // Resets the action and moves to set 7 with the round marked over, so further input
            // uses that row of the tables.
            actionSet = 7;
            roundOver = true;
            needsRedraw = true;
            setLabels(text(0, 217), text(0, 215));
            turnDone = true;
            return;
        }
        // On rejection, a message is chosen by case: the minimum raise (doubled in tiers 3 and 4),
        // message 136 or message 135, depending on the action, previousTotal and the remaining
        // amount.
        if (action == 2) {
            if (previousTotal <= (tier != 1 && tier != 2 ? minRaise << 1 : minRaise)) {
                if (tier != 1 && tier != 2) {
                    format(text(0, 138), new StringBuffer().append("").append(minRaise << 1).toString(), "", "", "", "");
                } else {
                    format(text(0, 137), new StringBuffer().append("").append(minRaise).toString(), "", "", "", "");
                }
            } else {
                text(0, 136);
            }
        } else if (previousTotal <= lastBid + lastRaise && lastRaise == minRaise) {
            if (tier != 1 && tier != 2) {
                format(text(0, 138), new StringBuffer().append("").append(minRaise << 1).toString(), "", "", "", "");
            } else {
                format(text(0, 137), new StringBuffer().append("").append(minRaise).toString(), "", "", "", "");
            }
        } else if (previousTotal > player.getRemaining()) {
            text(0, 136);
        } else {
            text(0, 135);
        }
        // The time is stored with the flag so that the message's display can later be measured
        // from this moment.
        messageShown = true;
        messageTime = System.currentTimeMillis();
    }

    /**
     * Draws the loading screen on a 128-pixel square: a title, then a framed bar at y 76 filled in
     * proportion to progress out of total.
     */
    static void drawProgress(int progress, int total) {
        fillBox(0, 0, 128, 128, 1513268);
        font.setStyle(4);
        font.drawString(graphics, text(0, 197), 64, 64, 1);
        int color = graphics.getColor();
        graphics.setColor(-16777216);
        graphics.fillRect(19, 76, 90, 4);
        graphics.setColor(-1);
        graphics.drawRect(20, 76, 88, 4);
        graphics.drawRect(19, 76, 90, 4);
        graphics.setColor(-3530235);
        if (progress > 0) {
            // Integer division sets the width: with total 11, 90 / 11 is 8, so progress 5 fills 32
            // pixels; total 0 would throw.
            graphics.fillRect(21, 77, 90 / total * (progress - 1), 3);
        } else {
            // Zero or negative progress draws the bar full at 88 pixels.
            graphics.fillRect(21, 77, 88, 3);
        }
        // The colour saved on entry is restored so callers sharing graphics keep their colour.
        graphics.setColor(color);
    }

    /**
     * Draws only when frameTime has passed lastFrameTime, choosing the screen from state. States 2
     * and 3 draw only once loadedState matches; the other states draw directly.
     */
    private void drawScreen() {
        if (frameTime > lastFrameTime) {
            switch (state) {
                case 1:
                    drawBackground();
                    // The bar is skipped when loadProgress is negative, or when it is 0 and
                    // loadedState is 1.
                    if (loadProgress <= 0 && (loadProgress != 0 || loadedState == 1)) {
                        break;
                    }
                    drawProgress(loadProgress, 11);
                    if (loadMode != 5) {
                        // In the first load steps cash is seeded from the player's stake, with 500
                        // used when the stake is 0.
                        if (loadProgress < 3 && loadedState == 1) {
                            cash = currentPlayer.stake == 0 ? 500 : currentPlayer.stake;
                        }
                        font.setStyle(4);
                        font.drawString(graphics, text(0, 194), 64, 20, 1);
                        font.setStyle(1);
                        font.drawString(graphics, new StringBuffer().append("$").append(cash).toString(), 64, 20 + BitmapFont.lineHeight + 2, 1);
                        // Only the two bonus game types add the price lines below the cash.
                        if (gameType != bonusType && gameType != bonusTypeAlt) {
                            break;
                        }
                        String price = "$500";
                        font.setStyle(0);
                        font.drawString(graphics, text(0, 23), 64, 95, 1);
                        font.setStyle(4);
                        font.drawString(graphics, price, 64, 108, 1);
                        return;
                    }
                    break;
                case 2:
                    if (loadedState == 2) {
                        drawTable();
                        // Key repeat is off unless key bit 1 is held or a repeat is pending, and
                        // it is always off for menus 5 and 15 and while a prompt is open.
                        if ((heldKeys & 1) == 0 && repeatDelay <= 0 || menuId == 5 || menuId == 15 || promptActive) {
                            repeatDelay = 0;
                            return;
                        }
                        // While the key stays held, the action repeats every 8 frames.
                        if (repeatDelay > 0) {
                            repeatDelay--;
                            if (repeatDelay == 0) {
                                needsRedraw = true;
                            }
                        } else {
                            repeatDelay = 8;
                            processAction(null, true);
                        }
                        // With a direction bit also held, the delay is reset to 0, so the next
                        // such frame acts again without the 8-frame wait.
                        if ((heldKeys & 4) == 0 && (heldKeys & 0x10) == 0 && (heldKeys & 0x40) == 0 && (heldKeys & 0x100) == 0) {
                            break;
                        }
                        repeatDelay = 0;
                        return;
                    }
                    break;
                case 3:
                    if (loadedState == 3) {
                        drawRound();
                        return;
                    }
                    break;
                case 5:
                    drawResults();
                    return;
                case 6:
                    drawStats();
                    return;
                case 7:
                    drawOptions();
                    return;
                case 9:
                    drawHelp();
                    return;
                case 10:
                    drawAbout();
                    return;
                case 11:
                    drawScores();
                    return;
                // Unlike the other menu screens this case breaks rather than returns, which has
                // the same effect here since nothing follows the switch.
                case 13:
                    drawConfirm();
                    break;
                case 14:
                    drawTextScreen(300);
                    return;
                case 15:
                    drawTextScreen(301);
                    return;
                default:
                    break;
            }
        }
    }
}
