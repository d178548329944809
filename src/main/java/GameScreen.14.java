/*
 * Drives one actor's turn in a betting round and the message sequence that walks through the
 * remaining actors. updateActionPanel reads keys each frame and moves panelState between choosing
 * an option (0), entering an amount (1) and three yes/no dialogs (2–4). Some choices are deferred
 * through pendingAction and actionDelay, then applied by resolvePendingAction. drawActionPanel
 * redraws from the same static fields whenever panelDirty is set. updateMessages steps
 * messagePhase on timers and keys, with selectNextActor and advanceMessages scanning battle.actors
 * through scanIndex.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Every field is static, so there is a single panel and message sequence. The update methods and
 * drawActionPanel talk to each other only through these fields.
 */
public final class GameScreen extends GameCanvas {
    static int auxValue;
    public static boolean textVisible;
    public static boolean initialized;
    static int stateId;
    static int subStateId;
    static int selectedSlot = -1;
    static Sprite[] arrowSprites;
    static Sprite[] panelSprites;
    static Sprite[] fontSprites;
    static Sprite[] effectSprites;
    public static String[] menuLabels;
    public static boolean soundEnabled;
    public static boolean loaded;
    public static int viewMode;
    public static boolean confirmChoice;
    public static int[] settings;
    public static int y;
    public static int z;
    public static byte sceneId;
    public static byte messagePhase;
    /**
     * Panel mode read by both the update and draw switches. resolvePendingAction copies
     * pendingAction into it, and folds actions 6, 8 and 9 back to 0.
     */
    public static byte panelState;
    /**
     * The mode to return to when dialog 2 is cancelled, since that dialog is opened from the
     * option screen.
     */
    public static byte savedPanelState;
    public static byte subPhase;
    public static int totalAmount;
    public static Battle battle;
    public static Actor2 actor;
    public static boolean panelOpen;
    public static boolean detailKeyHeld;
    public static String messageText;
    public static boolean panelDirty;
    public static boolean dialogDirty;
    public static boolean overlayVisible;
    public static boolean popupVisible;
    public static byte gameMode;
    public static int messageTimer;
    public static int roundNumber;
    public static int scoreTotal;
    public static boolean messageFinished;
    public static Sprite[] iconSprites;
    public static int[] slotValues;
    public static int[] slotOffsets;
    /**
     * Milliseconds left before the queued action runs. It counts down by GameCanvas.frameTime on
     * each call to resolvePendingAction.
     */
    public static int actionDelay;
    public static int pendingArgument;
    /**
     * -1 means nothing is queued. resolvePendingAction sets it back to -1 after applying an
     * action, and dialog cancels clear it too.
     */
    public static int pendingAction;
    public static int[] slotStates;
    public static boolean labelHidden;
    public static boolean backgroundHidden;
    /**
     * Frames a direction key has been held in amount entry. It is set to -1 on entering that mode,
     * which blocks the +/- branches until a direction key release sets it back to 0.
     */
    static int holdTicks;
    /**
     * Bit 1 is set when the message sequence ends or is skipped. Bit 8 is set when advanceMessages
     * restarts the actor scan.
     */
    static int updateFlags = 1;
    static int lastKey;
    static int extraCounter = 0;
    static int extraValue;
    static int extraIndex;
    /**
     * Index in battle.actors where the next scan starts. 0 means no scan is under way.
     */
    static int scanIndex;
    static int revealStep;
    /**
     * State of the actor last announced, passed to resetActorView when the state changes or the
     * sequence ends.
     */
    static int lastActorState;
    public static boolean showMenuLabel = true;
    public static int labelDelay;
    protected static Graphics panelGraphics;
    public static boolean dialogOpen;
    public static int inputMode;

    // Runs the queued action once its delay has elapsed; returns false when the turn is finished.
    private static boolean resolvePendingAction() {
        // Stays true unless the applied action completes the actor's choice. Dialogs and amount
        // entry keep it true.
        boolean keepRunning = true;
        actionDelay -= GameCanvas.frameTime;
        // Until the delay runs out, the panel is only marked dirty so it keeps redrawing.
        if (actionDelay < 0) {
            panelState = (byte) pendingAction;
            switch (panelState) {
                case 0:
                    // An argument of 1 ends the turn without applying an option.
                    if (pendingArgument != 1) {
                        byte option;
                        // When the second option is 5, nothing is applied and the turn goes on.
                        // Any other value becomes the action.
                        if ((option = actor.getOption(1)) != 5) {
                            actor.action = option;
                            if (option == 2) {
                                // A call never exceeds the balance. For example, requiredAmount
                                // 200, roundBet 50 and balance 100 give callAmount 150 > 100, so
                                // amount 100.
                                int callAmount = battle.requiredAmount - actor.roundBet;
                                int balance = actor.getBalance();
                                int amount;
                                if (callAmount > balance) {
                                    amount = balance;
                                } else {
                                    amount = callAmount;
                                }
                                actor.amount = amount;
                            }
                            keepRunning = false;
                        }
                        panelDirty = true;
                        break;
                    }
                    keepRunning = false;
                    break;
                case 1:
                    // Argument 4 ends the turn. Argument 1 sets the minimum raise and opens dialog
                    // mode 4. Any other argument uses battle.suggestedAmount.
                    if (pendingArgument == 4) {
                        keepRunning = false;
                    } else if (pendingArgument != 1) {
                        int suggested = battle.suggestedAmount;
                        // The suggestion is raised to at least the minimum raise. For example,
                        // requiredAmount 200, roundBet 50 and minRaise 100 make any suggestion
                        // below 250 become 250.
                        if (suggested < battle.requiredAmount - actor.roundBet + battle.minRaise) {
                            suggested = battle.requiredAmount - actor.roundBet + battle.minRaise;
                        }
                        int remaining = actor.getBalance() - suggested;
                        if (remaining >= 0) {
                            actor.amount = suggested;
                        } else {
                            actor.amount = actor.getBalance();
                        }
                    } else {
                        // When the minimum raise reaches the whole balance, the whole balance is
                        // bet instead. With a minimum of 250, balance 240 gives 240 and balance
                        // 400 gives 250.
                        int minimum = battle.requiredAmount - actor.roundBet + battle.minRaise;
                        if (actor.getBalance() <= minimum) {
                            actor.amount = actor.getBalance();
                        } else {
                            actor.amount = minimum;
                        }
                        setPanelMode(4);
                    }
                    panelDirty = true;
                    break;
                case 2:
                    // Cases 2–4 open their confirm dialog with confirmChoice false, and
                    // dialogDirty forces it to be drawn.
                    confirmChoice = false;
                    panelDirty = true;
                    dialogDirty = true;
                    dialogOpen = true;
                    break;
                case 3:
                    confirmChoice = false;
                    panelDirty = true;
                    dialogDirty = true;
                    dialogOpen = true;
                    break;
                case 4:
                    confirmChoice = false;
                    panelDirty = true;
                    dialogDirty = true;
                    dialogOpen = true;
                    break;
                // Same as case 0 without the argument check, and the panel returns to option mode.
                case 6:
                    {
                        byte option;
                        if ((option = actor.getOption(1)) != 5) {
                            actor.action = option;
                            if (option == 2) {
                                int callAmount = battle.requiredAmount - actor.roundBet;
                                int balance = actor.getBalance();
                                int amount;
                                if (callAmount > balance) {
                                    amount = balance;
                                } else {
                                    amount = callAmount;
                                }
                                actor.amount = amount;
                            }
                            keepRunning = false;
                        }
                        panelDirty = true;
                        panelState = 0;
                        break;
                    }
                case 8:
                    {
                        // Unlike case 6, the second option is applied even when it is 5, so this
                        // always ends the turn.
                        byte option = actor.getOption(1);
                        actor.action = option;
                        if (option == 2) {
                            int callAmount = battle.requiredAmount - actor.roundBet;
                            int balance = actor.getBalance();
                            int amount;
                            if (callAmount > balance) {
                                amount = balance;
                            } else {
                                amount = callAmount;
                            }
                            actor.amount = amount;
                        }
                        keepRunning = false;
                        panelDirty = true;
                        panelState = 0;
                        break;
                    }
                case 9:
                    panelState = 0;
                    keepRunning = false;
                    break;
                default:
                    break;
            }
            pendingAction = -1;
        } else {
            panelDirty = true;
        }
        return keepRunning;
    }

    // Handles key input for the action panel; returns false once the actor's choice is made.
    private static boolean updateActionPanel() {
        // While an action is queued, keys are ignored. Once it ends the turn, the menu label is
        // shown again.
        if (pendingAction != -1) {
            if (resolvePendingAction()) {
                return true;
            }
            showMenuLabel = true;
            return false;
        }
        // An actor with nothing left is forced to action 5 without any input.
        if (actor.getBalance() <= 0) {
            actor.action = 5;
            return false;
        }
        byte firstOption = actor.getOption(0);
        byte secondOption = actor.getOption(1);
        byte thirdOption = actor.getOption(2);
        // Option value 6 marks an empty slot. With all three empty there is nothing to choose.
        if (firstOption == 6 && secondOption == 6 && thirdOption == 6) {
            return false;
        }
        switch (panelState) {
            case 0:
                {
                    // Runs once on entering option mode. It hides the menu label and forces a
                    // redraw.
                    if (!panelOpen) {
                        showMenuLabel = false;
                        panelDirty = true;
                        panelOpen = true;
                        int cleared1 = 0;
                        int cleared2 = 0;
                        int cleared3 = 0;
                    }
                    int keyHandled = 0;
                    // The code acts on a negative keyStates entry. This branch covers the case
                    // where neither key 1 nor key 8 is negative. Otherwise the first option is
                    // taken.
                    if (GameCanvas.keyStates[1] >= 0 && GameCanvas.keyStates[8] >= 0) {
                        // A nonzero holdTicks skips the key 3/10 test. battle.confirmedFlag sends
                        // control to the second-option path.
                        if ((GameCanvas.keyStates[3] >= 0 && GameCanvas.keyStates[10] >= 0 || holdTicks != 0) && !battle.confirmedFlag) {
                            if (GameCanvas.keyStates[4] >= 0 && GameCanvas.keyStates[12] >= 0) {
                                if (GameCanvas.keyStates[2] < 0 || GameCanvas.keyStates[14] < 0) {
                                    actor.action = 4;
                                    // When the actor still owes a call and isn't marked, the
                                    // choice is deferred. Otherwise dialog mode 3 is queued,
                                    // asking for confirmation first.
                                    if (battle.requiredAmount - actor.roundBet != 0 && !actor.isMarked()) {
                                        if (panelOpen) {
                                            panelOpen = false;
                                        }
                                        queueAction(0, 1);
                                    } else {
                                        confirmChoice = false;
                                        queueAction(3, 1);
                                    }
                                    GameCanvas.clearKeys();
                                }
                            } else {
                                keyHandled = 1;
                                // Keys 4/12 begin amount entry, but only when the first option is
                                // 0 or 1. For example, requiredAmount 200, roundBet 50 and
                                // minRaise 100 start the amount at 250, or at the whole balance as
                                // action 5 when the balance is 250 or less.
                                if (firstOption == 0 || firstOption == 1) {
                                    int minimum = battle.requiredAmount - actor.roundBet + battle.minRaise;
                                    if (actor.getBalance() <= minimum) {
                                        actor.action = 5;
                                        actor.amount = actor.getBalance();
                                    } else {
                                        actor.action = firstOption;
                                        actor.amount = minimum;
                                    }
                                    panelState = 1;
                                    // totalAmount is the running total shown under the amount. For
                                    // example, minimum 250 with totalBet 300 gives 550, capped at
                                    // the balance.
                                    totalAmount = minimum + actor.totalBet;
                                    if (totalAmount > actor.getBalance()) {
                                        totalAmount = actor.getBalance();
                                        actor.action = 5;
                                    }
                                    // Blocks the key still held from changing the amount right
                                    // away, until a release resets holdTicks.
                                    holdTicks = -1;
                                    setPanelMode(4);
                                }
                                panelDirty = true;
                            }
                        } else {
                            // Only the second option 3 plays this sound. Any other value counts as
                            // handled and plays the shared click at the end.
                            if (secondOption == 3) {
                                playSound(0, 13, 1, soundEnabled ? 100 : 0, 0);
                            } else {
                                keyHandled = 1;
                            }
                            if (secondOption != 6) {
                                // When the battle is restricted or limited, the confirm dialog 4
                                // is queued instead. Confirming it sets confirmedFlag, which lets
                                // the next attempt bypass the dialog and clears the flag.
                                if (!battle.restricted && !battle.limited || battle.confirmedFlag) {
                                    if (panelOpen) {
                                        panelOpen = false;
                                    }
                                    battle.confirmedFlag = false;
                                    queueAction(panelState, 2);
                                } else {
                                    queueAction(4, 2);
                                }
                            }
                        }
                    } else if (firstOption != 6) {
                        // In inputMode 1, the first option goes straight to amount entry, with
                        // totalAmount built as in the keys 4/12 path. Otherwise dialog 2 is
                        // queued.
                        if (inputMode == 1) {
                            queueAction(1, 0);
                            totalAmount = battle.requiredAmount - actor.roundBet + battle.minRaise + actor.totalBet;
                            if (totalAmount > actor.getBalance()) {
                                totalAmount = actor.getBalance();
                                actor.action = 5;
                            } else {
                                actor.action = firstOption;
                            }
                        } else {
                            // Remembered so that cancelling dialog 2 returns to this mode.
                            savedPanelState = panelState;
                            queueAction(2, 0);
                        }
                    }
                    if (keyHandled != 0) {
                        playSound(0, 24, 1, soundEnabled ? 100 : 0, 0);
                    }
                    break;
                }
            case 1:
                {
                    if (!panelOpen) {
                        panelOpen = true;
                    }
                    // The step grows the longer a direction key is held.
                    int step;
                    // For example, with stepSize 10: ticks 0–1 use firstStep, 2–9 give 0, 15 gives
                    // 10, 30 gives 20, 60 gives 40, and 100 gives 10 × 60 = 600.
                    if (holdTicks < 10) {
                        if (holdTicks <= 1) {
                            step = battle.firstStep;
                        } else {
                            step = 0;
                        }
                    } else if (holdTicks < 20) {
                        step = battle.stepSize;
                    } else if (holdTicks < 40) {
                        step = battle.stepSize << 1;
                    } else if (holdTicks < 80) {
                        step = battle.stepSize << 2;
                    } else {
                        step = battle.stepSize * (holdTicks - 40);
                    }
                    int keyHandled = 0;
                    // A key counts when its entry is negative, or nonzero with the low two bits
                    // clear, so a held key triggers only on some frames. A negative holdTicks
                    // disables both direction branches.
                    if ((GameCanvas.keyStates[3] != 0 && (GameCanvas.keyStates[3] < 0 || (GameCanvas.keyStates[3] & 3) == 0)
                            || GameCanvas.keyStates[10] != 0 && (GameCanvas.keyStates[10] < 0 || (GameCanvas.keyStates[10] & 3) == 0)) && holdTicks >= 0) {
                        keyHandled = 1;
                        // A fresh press restarts the step acceleration.
                        if (GameCanvas.keyStates[3] < 0 || GameCanvas.keyStates[10] < 0) {
                            holdTicks = 0;
                        }
                        GameCanvas.clearKeys();
                        // Decrease stops at the minimum raise. With a minimum of 250, amount 300
                        // and step 100, 200 is not above 250, so the amount clamps to 250. A
                        // further press at 250 leaves amount entry.
                        int minimum = battle.requiredAmount - actor.roundBet + battle.minRaise;
                        if (actor.amount - step > minimum) {
                            actor.addAmount(-step);
                        } else if (actor.amount <= minimum) {
                            cancelAmountInput();
                        } else {
                            actor.amount = minimum;
                        }
                        panelDirty = true;
                    } else if ((GameCanvas.keyStates[4] != 0 && (GameCanvas.keyStates[4] < 0 || (GameCanvas.keyStates[4] & 3) == 0)
                            || GameCanvas.keyStates[12] != 0 && (GameCanvas.keyStates[12] < 0 || (GameCanvas.keyStates[12] & 3) == 0)) && holdTicks >= 0) {
                        keyHandled = 1;
                        if (GameCanvas.keyStates[4] < 0 || GameCanvas.keyStates[12] < 0) {
                            holdTicks = 0;
                        }
                        GameCanvas.clearKeys();
                        // Increase is bounded by maximum, requiredAmount − roundBet + maxRaise,
                        // and by the balance. In inputMode 1 the step is also cut so the amount
                        // does not pass getLimit, never going negative.
                        int limit = battle.getLimit(actor);
                        int maximum = battle.requiredAmount - actor.roundBet + battle.maxRaise;
                        if (actor.amount + step < maximum && actor.amount + step < actor.getBalance()) {
                            int increment = step;
                            if (inputMode == 1 && actor.amount + step > limit && (increment = limit - actor.amount) < 0) {
                                increment = 0;
                            }
                            actor.addAmount(increment);
                            // When the second option is 2, the amount is lifted to the minimum
                            // raise, or to the balance if that is smaller.
                            if (secondOption == 2) {
                                int minimum = battle.requiredAmount - actor.roundBet + battle.minRaise;
                                if (actor.amount < minimum) {
                                    if (actor.getBalance() < minimum) {
                                        minimum = actor.getBalance();
                                    }
                                    actor.amount = minimum;
                                }
                            }
                        } else if (actor.amount + step < actor.getBalance()) {
                            int increment = 0;
                            actor.amount = maximum;
                        } else {
                            int increment = 0;
                            actor.amount = actor.getBalance();
                        }
                        panelDirty = true;
                    } else if (GameCanvas.keyStates[1] >= 0 && GameCanvas.keyStates[8] >= 0) {
                        if (GameCanvas.keyStates[2] >= 0 && GameCanvas.keyStates[14] >= 0) {
                            // Keys 5/11 back out of amount entry to the option screen. Keys 2/14
                            // instead queue the entered amount.
                            if (GameCanvas.keyStates[5] < 0 || GameCanvas.keyStates[11] < 0) {
                                keyHandled = 1;
                                changeState(4, -1);
                                if (panelOpen) {
                                    panelOpen = false;
                                }
                                queueAction(1, 4);
                            }
                        } else {
                            queueAction(1, 1);
                        }
                    } else {
                        // With no key pressed, a suggestion above stepSize + firstStep that meets
                        // the minimum raise is queued automatically. The pendingAction check at
                        // the top keeps it from being queued twice.
                        int minimum = battle.requiredAmount - actor.roundBet + battle.minRaise;
                        if (battle.suggestedAmount > battle.stepSize + battle.firstStep && battle.suggestedAmount >= minimum) {
                            queueAction(1, 0);
                        }
                    }
                    // Key 6 sets a flag while held and clears it on release, redrawing each time.
                    if (GameCanvas.isKeyDown(6)) {
                        detailKeyHeld = true;
                        panelDirty = true;
                    } else if (GameCanvas.isKeyReleased(6) && detailKeyHeld) {
                        detailKeyHeld = false;
                        panelDirty = true;
                    }
                    if (keyHandled != 0) {
                        playSound(0, 24, 1, soundEnabled ? 100 : 0, 0);
                    }
                    break;
                }
            case 2:
                // Keys 1, 8, 2 or 14 toggle confirmChoice. Keys 18, 5 or 11 accept the current
                // choice. Key 19 alone cancels back to savedPanelState.
                if (GameCanvas.keyStates[1] >= 0 && GameCanvas.keyStates[8] >= 0 && GameCanvas.keyStates[2] >= 0 && GameCanvas.keyStates[14] >= 0) {
                    if (GameCanvas.keyStates[18] >= 0 && GameCanvas.keyStates[5] >= 0 && GameCanvas.keyStates[11] >= 0) {
                        if (GameCanvas.keyStates[19] < 0) {
                            playSound(0, 19, 1, soundEnabled ? 100 : 0, 0);
                            pendingAction = -1;
                            panelState = savedPanelState;
                            panelDirty = true;
                            dialogOpen = false;
                        }
                        break;
                    }
                    dialogOpen = false;
                    if (confirmChoice) {
                        if (panelOpen) {
                            panelOpen = false;
                        }
                        showMenuLabel = true;
                        panelState = 0;
                        // Confirming dialog 2 bets the whole balance as action 5 and increments
                        // Battle.confirmCount.
                        actor.amount = actor.getBalance();
                        actor.action = 5;
                        Battle.confirmCount++;
                        return false;
                    }
                    playSound(0, 19, 1, soundEnabled ? 100 : 0, 0);
                    pendingAction = -1;
                    panelState = savedPanelState;
                    panelDirty = true;
                    break;
                }
                confirmChoice = !confirmChoice;
                dialogDirty = true;
                playSound(0, 17, 1, soundEnabled ? 100 : 0, 0);
                break;
            case 3:
                // Same key handling as dialog 2. Cancelling returns to option mode, and confirming
                // ends the turn without changing action or amount.
                if (GameCanvas.keyStates[1] >= 0 && GameCanvas.keyStates[8] >= 0 && GameCanvas.keyStates[2] >= 0 && GameCanvas.keyStates[14] >= 0) {
                    if (GameCanvas.keyStates[18] >= 0 && GameCanvas.keyStates[5] >= 0 && GameCanvas.keyStates[11] >= 0) {
                        if (GameCanvas.keyStates[19] < 0) {
                            playSound(0, 19, 1, soundEnabled ? 100 : 0, 0);
                            pendingAction = -1;
                            panelState = 0;
                            panelDirty = true;
                            dialogOpen = false;
                        }
                        break;
                    }
                    dialogOpen = false;
                    if (confirmChoice) {
                        if (panelOpen) {
                            panelOpen = false;
                        }
                        showMenuLabel = true;
                        return false;
                    }
                    playSound(0, 19, 1, soundEnabled ? 100 : 0, 0);
                    pendingAction = -1;
                    panelState = 0;
                    panelDirty = true;
                    break;
                }
                confirmChoice = !confirmChoice;
                dialogDirty = true;
                playSound(0, 17, 1, soundEnabled ? 100 : 0, 0);
                break;
            case 4:
                if (GameCanvas.keyStates[1] >= 0 && GameCanvas.keyStates[8] >= 0 && GameCanvas.keyStates[2] >= 0 && GameCanvas.keyStates[14] >= 0) {
                    if (GameCanvas.keyStates[18] >= 0 && GameCanvas.keyStates[5] >= 0 && GameCanvas.keyStates[11] >= 0) {
                        if (GameCanvas.keyStates[19] < 0) {
                            playSound(0, 19, 1, soundEnabled ? 100 : 0, 0);
                            pendingAction = -1;
                            panelState = 0;
                            panelDirty = true;
                            dialogOpen = false;
                        }
                        break;
                    }
                    dialogOpen = false;
                    if (confirmChoice) {
                        if (panelOpen) {
                            panelOpen = false;
                        }
                        // Confirming dialog 4 records confirmedFlag, which lets the option screen
                        // skip this dialog next time, and ends the turn with action 2.
                        battle.confirmedFlag = true;
                        showMenuLabel = true;
                        actor.action = 2;
                        return false;
                    }
                    playSound(0, 19, 1, soundEnabled ? 100 : 0, 0);
                    pendingAction = -1;
                    panelState = 0;
                    panelDirty = true;
                    break;
                }
                confirmChoice = !confirmChoice;
                dialogDirty = true;
                playSound(0, 17, 1, soundEnabled ? 100 : 0, 0);
                break;
            default:
                break;
        }
        // Any release of a direction key resets holdTicks. This restarts acceleration and also
        // clears the -1 block set on entering amount entry.
        if (GameCanvas.isKeyReleased(3) || GameCanvas.isKeyReleased(10) || GameCanvas.isKeyReleased(4) || GameCanvas.isKeyReleased(12)) {
            holdTicks = 0;
        }
        return true;
    }

    /**
     * Leaves amount entry. It restores the second option with the plain call amount,
     * requiredAmount − roundBet, and returns to option mode.
     */
    private static void cancelAmountInput() {
        actor.action = actor.getOption(1);
        actor.amount = battle.requiredAmount - actor.roundBet;
        panelState = 0;
        panelDirty = true;
        changeState(4, -1);
    }

    /**
     * Draws only while no overlay or popup is up and sceneId is outside the listed set. The
     * background and menu label are redrawn only when panelDirty is set.
     */
    private static void drawActionPanel() throws Exception {
        Sprite arrows = panelSprites[0];
        Sprite background = panelSprites[7];
        Sprite font = fontSprites[4];
        if (!overlayVisible && !popupVisible && sceneId != 15 && sceneId != 13 && sceneId != 4 && sceneId != 14 && sceneId != 21 && sceneId != 22 && sceneId != 18
                && sceneId != 19 && sceneId != 20) {
            if (panelDirty) {
                if (!backgroundHidden) {
                    // With battle.directRendering the background goes straight to the screen
                    // graphics. Otherwise it goes to panelGraphics.
                    if (!battle.directRendering) {
                        background.drawRegion(panelGraphics, 0, 48, 290, 0, 0, 0);
                    } else {
                        background.drawRegion(GameCanvas.graphics, 0, 48, 290, 0, 0, 0);
                    }
                }
                // The menu label waits for labelDelay to reach 0 and for labelHidden to be clear.
                if (showMenuLabel && !labelHidden && labelDelay <= 0) {
                    fontSprites[4].setColor(0);
                    fontSprites[4].drawText(GameCanvas.graphics, menuLabels[2], 79, 287, 3);
                }
            }
            font.setColor(0);
            switch (panelState) {
                case 0:
                    if (panelDirty) {
                        byte[] options;
                        // Option value 6 means an empty slot. Each text draw is also gated by
                        // canDrawText.
                        if ((options = actor.options)[0] != 6 && canDrawText()) {
                            String text = GameCanvas.getText(31);
                            if (inputMode == 1) {
                                text = GameCanvas.getText(32);
                            }
                            font.drawText(GameCanvas.graphics, text, 48, 266, 3);
                        }
                        if ((options[0] == 0 || options[0] == 1) && canDrawText()) {
                            String text = GameCanvas.getText(26 + options[0]);
                            font.drawText(GameCanvas.graphics, text, 79, 289, 3);
                        }
                        if (options[1] != 6) {
                            String label = GameCanvas.getText(26 + options[1]);
                            int wide = 0;
                            font.measureText(label);
                            // A label whose half width is 25 or more is drawn at the left edge
                            // with a different anchor.
                            if (Sprite.getTextWidth() >> 1 >= 25) {
                                wide = 1;
                            }
                            // Option 2 also shows the call amount, clamped to the balance as in
                            // resolvePendingAction. Amounts above 9999 are drawn from the left
                            // edge.
                            if (options[1] == 2) {
                                if (canDrawText()) {
                                    int callAmount = battle.requiredAmount - actor.roundBet;
                                    int balance = actor.getBalance();
                                    int amount;
                                    if (callAmount > balance) {
                                        amount = balance;
                                    } else {
                                        amount = callAmount;
                                    }
                                    font.measureText(formatNumber(amount));
                                    int halfWidth;
                                    if ((halfWidth = Sprite.getTextWidth() >> 1) < 25) {
                                        if (wide != 0) {
                                            font.drawText(GameCanvas.graphics, label, 1, 289, 36);
                                        } else {
                                            font.drawText(GameCanvas.graphics, label, 25, 289, 33);
                                        }
                                        font.drawText(GameCanvas.graphics, formatNumber(amount), 25, 291, 17);
                                    } else {
                                        if (wide != 0) {
                                            font.drawText(GameCanvas.graphics, label, 1, 289, 36);
                                        } else {
                                            font.drawText(GameCanvas.graphics, label, 25, 289, 33);
                                        }
                                        String amountText = formatNumber(amount);
                                        if (amount > 9999) {
                                            font.drawText(GameCanvas.graphics, amountText, 1, 290, 20);
                                        } else {
                                            font.drawText(GameCanvas.graphics, amountText, 25, 290, 17);
                                        }
                                    }
                                }
                            } else if (canDrawText()) {
                                if (wide != 0) {
                                    font.drawText(GameCanvas.graphics, label, 1, 289, 6);
                                } else {
                                    font.drawText(GameCanvas.graphics, label, 25, 287, 3);
                                }
                            }
                        }
                        if (options[2] != 6 && canDrawText()) {
                            String text = GameCanvas.getText(26 + options[2]);
                            font.drawText(GameCanvas.graphics, text, 48, 309, 3);
                            return;
                        }
                    }
                    break;
                case 1:
                    if (panelDirty) {
                        int minimum = battle.requiredAmount - actor.roundBet + battle.minRaise;
                        String title = GameCanvas.getText(32);
                        String totalLabel = GameCanvas.getText(34);
                        GameCanvas.getText(39);
                        Object unusedLabel = null;
                        GameCanvas.getText(37);
                        Object unusedHint = null;
                        String amountText = formatNumber(actor.amount + actor.totalBet);
                        if ((battle.suggestedAmount > battle.stepSize + battle.firstStep && battle.suggestedAmount >= minimum || inputMode == 1) && canDrawText()) {
                            font.drawText(GameCanvas.graphics, title, 48, 266, 3);
                        }
                        font.measureText(amountText);
                        int padding;
                        // Amounts wider than 37 push the two arrows further apart, leftX 18 and
                        // rightX 81 instead of 20 and 75.
                        if (Sprite.getTextWidth() > 37) {
                            padding = 8;
                        } else {
                            padding = 2;
                        }
                        int leftX = 26 - padding;
                        int rightX = 73 + padding;
                        // At or below the minimum raise, the left arrow is drawn from
                        // arrowSprites[2] instead of frame 8.
                        if (actor.amount > minimum) {
                            arrows.drawFrame(GameCanvas.graphics, 8, leftX, 293, 0);
                        } else {
                            arrowSprites[2].drawFrame(GameCanvas.graphics, 0, leftX + 0, 293, 0);
                        }
                        // The right arrow shows only while the amount can still grow: short of the
                        // balance in inputMode 0, or short of both getLimit and the balance in
                        // inputMode 1.
                        if (actor.amount != actor.getBalance() && inputMode == 0 || inputMode == 1 && actor.amount < battle.getLimit(actor) && actor.amount < actor.getBalance()) {
                            arrows.drawFrame(GameCanvas.graphics, 7, rightX, 293, 0);
                        }
                        if (canDrawText()) {
                            font.drawText(GameCanvas.graphics, amountText, 48, 291, 3);
                            font.measureText(amountText);
                        }
                        if (canDrawText()) {
                            font.drawText(GameCanvas.graphics, totalLabel, 48, 309, 3);
                            font.drawText(GameCanvas.graphics, formatNumber(totalAmount), 59, 303, 20);
                            return;
                        }
                    }
                    break;
                case 2:
                    // Dialog 2 draws its question with two answer texts. confirmChoice selects
                    // which one is highlighted.
                    drawConfirmDialog(GameCanvas.getText(60), GameCanvas.getText(5), GameCanvas.getText(6), confirmChoice);
                    return;
                case 4:
                    {
                        String question;
                        // Dialog 4's question depends on battle.restricted.
                        if (battle.restricted) {
                            question = GameCanvas.getText(62);
                        } else {
                            question = GameCanvas.getText(61);
                        }
                        drawConfirmDialog(question, GameCanvas.getText(5), GameCanvas.getText(6), confirmChoice);
                    }
                case 3:
                    {
                        String question;
                        // Dialog 3's question depends on whether the actor is marked.
                        if (actor.isMarked()) {
                            question = GameCanvas.getText(59);
                        } else {
                            question = GameCanvas.getText(58);
                        }
                        drawConfirmDialog(question, GameCanvas.getText(5), GameCanvas.getText(6), confirmChoice);
                        break;
                    }
                default:
                    break;
            }
            return;
        }
    }

    // Moves the scan to the next actor that is still active.
    private boolean selectNextActor() {
        // Skips null slots and actors in state 9 or 5–8. For example, states {6, null, 2} with
        // scanIndex 0 select index 2 and leave scanIndex 3.
        Actor2[] actors = battle.actors;
        int index = scanIndex;
        while (index < actors.length) {
            byte state;
            if (actors[index] == null || (state = actors[index].state) == 9 || state >= 5 && state <= 8) {
                index++;
                continue;
            }
            // The scan resumes after this actor on the next call. Returning false leaves scanIndex
            // unchanged.
            scanIndex = index + 1;
            // When the state differs from the previous actor's, the old view is reset, but only
            // when battle.directRendering is off.
            if (!battle.directRendering && lastActorState != state) {
                resetActorView(lastActorState);
            }
            lastActorState = state;
            showMessage((byte) 5, null);
            return true;
        }
        return false;
    }

    /**
     * With no scan under way, the scan starts. If an actor is found, phase 1 is shown with text 8
     * or 9 depending on settings[4]. If none is found, phase 3 is shown. Otherwise the scan
     * restarts from index 0 and bit 8 is raised.
     */
    private void advanceMessages() {
        if (scanIndex == 0) {
            if (selectNextActor()) {
                if (settings[4] != 2) {
                    showMessage((byte) 1, GameCanvas.getText(9));
                    return;
                }
                showMessage((byte) 1, GameCanvas.getText(8));
                return;
            }
            showMessage((byte) 3, null);
            return;
        }
        scanIndex = 0;
        selectNextActor();
        updateFlags |= 8;
    }

    private boolean updateMessages() {
        // Key 19 skips the whole sequence. It shows phase 7, changes state, resets the actor view
        // and returns false.
        lastKey = GameCanvas.readKey();
        if (lastKey == 19) {
            showMessage((byte) 7, null);
            changeState(4, -1);
            if (!battle.directRendering) {
                resetActorView(lastActorState);
            }
            updateFlags |= 1;
            return false;
        }
        if (lastKey == 5 || lastKey == 11) {
            if (messagePhase == 1) {
                // Setting the timer to its threshold makes the next += frameTime pass it. Keys
                // 5/11 therefore advance phase 1 or 5 the same frame.
                messageTimer = 2500;
            } else if (messagePhase == 5) {
                messageTimer = 8500;
            }
        }
        switch (messagePhase) {
            case 0:
                if (messageFinished) {
                    showMessage((byte) 1, messageText);
                }
                break;
            case 1:
                messageTimer += GameCanvas.frameTime;
                // After 2500 ms in phase 1, advanceMessages moves to the next actor or ends.
                if (messageTimer > 2500) {
                    advanceMessages();
                }
                break;
            case 3:
                if (messageFinished) {
                    if (!battle.directRendering) {
                        resetActorView(lastActorState);
                    }
                    changeState(4, -1);
                    return false;
                }
                break;
            case 5:
                // Only reveal steps 1 and 4 wait on the 8500 ms timer, and each timeout moves
                // revealStep forward by one.
                if (revealStep == 1 || revealStep == 4) {
                    messageTimer += GameCanvas.frameTime;
                    if (messageTimer > 8500) {
                        revealStep++;
                        messageTimer = 0;
                    }
                }
                // When the text is done and no active actor remains, bit 1 is raised and phase 7
                // follows. Phase 7 then shows phase 3, which ends the sequence once its text
                // finishes.
                if (messageFinished && !selectNextActor()) {
                    updateFlags |= 1;
                    showMessage((byte) 7, null);
                }
                break;
            case 7:
                showMessage((byte) 3, null);
                break;
            default:
                break;
        }
        // Input is reset every frame the sequence continues, so a key is seen only once.
        GameCanvas.resetInput();
        return true;
    }
}
