import javax.microedition.lcdui.Canvas;

/**
 * Game screen and turn logic. The game state lives in static fields, and each method call moves it
 * forward by one step.
 */
public final class GameCanvas extends Canvas implements Runnable, GameListener {
    boolean initialized;
    static boolean dealDone = false;
    static boolean mute = false;
    static boolean running = true;
    static String messageText = "";
    static String promptText = "";
    static boolean flagged = false;
    static int bonusValue;
    public static boolean enabled;
    public static int[] counters = new int[2];
    static boolean pending = false;
    public static Sprite2 largeFont;
    static long lastTime;
    public static int currentSlot2;
    public boolean shown = false;
    static int counter = 0;
    static int keyMask = 0;
    static int hitCount = 0;
    public static boolean needsFullRedraw;
    public static Player player;
    public static boolean bonusRound;
    public static int currentPlayerId;
    public static int menuState;
    static String comboName;
    static int cursorIndex;
    static int moveTimer;
    static int actionState;
    /**
     * One entry per seat, indexed by activeSeat.
     */
    static byte[] inputBuffer = new byte[5];
    static int dragDelta;
    static int dragDuration;
    static int fadeDuration;
    static boolean jumping;
    static boolean bettingOpen;
    static boolean awaitingMove;
    static boolean aborted;
    static boolean allowAttack;
    static boolean doubleRequested;
    static boolean bonusMode;
    static boolean cleared;
    static int attack;
    static int activeSeat;
    static int firstUnit;
    static int actionCount;
    static int actionResult;
    static int deaths;
    static int accum;
    static int gameState;
    String title;
    static int entryMode;
    static Sprite2 badgeSprite;
    static Sprite2 buttonBack = null;
    static Sprite2 overlaySprite = null;
    static Sprite animator;
    static int cooldown;
    static boolean[] activeFlags = new boolean[4];
    static boolean hasMoved;
    static boolean hudDirty;
    static boolean chargeActive;
    static long chargeStart;
    static long delayStart;
    /**
     * -1 means no deal sweep is in progress.
     */
    static int lastIndex = -1;
    static int combo;
    static int autoTimer = -1;
    static boolean autoFire = true;
    static boolean announceRound = false;
    static String statusText = new String();
    static int posX;
    static int posY;
    static boolean messageDone;
    static byte playerTotal;
    static byte currentSlot;
    static byte currentIndex;
    static byte nextIndex;
    static int step;
    static int cursorCol;
    static int bonusPoints;
    static int attackRange;
    static int bonus;
    static Player[] players;
    static final int[] codeTable = {0, 57, 58, 59};
    static final int[][] levelPrices;
    static final int[] levelIds;
    static int tick;
    static final int bonusPlayerId;
    static boolean canLoadPrefs;

    private static void beginTurn() {
        // autoTimer is -1 when idle. Once it is set to 0 below, the next ten calls only count it
        // up to 10 and return. The call after that sets it back to -1 and goes on at the jump
        // check, skipping the stake calculation, so oldBonus is not compared a second time.
        if (autoTimer >= 0) {
            if (autoTimer < 10) {
                autoTimer++;
                return;
            } else {
                autoTimer = -1;
            }
        } else {
            // Stakes step up every ten levels and use the level from before this hand's increment
            // at the end of the method. Level 25 gives mult 3, so a seat other than bonusPlayerId
            // gets attackRange 18 and bonus 9.
            int mult = player.level / 10 + 1;
            int oldBonus = bonus;

            if (currentPlayerId == bonusPlayerId) {
                // Column 1 of the tier's row feeds attackRange and column 0 feeds bonus, so
                // player.tier must be a valid row of levelPrices.
                attackRange = levelPrices[player.tier][1] * mult;
                bonus = levelPrices[player.tier][0] * mult;
            } else {
                attackRange = 6 * mult;
                bonus = 3 * mult;
            }

            bonusPoints = attackRange;

            // The message appears only when bonus rises. autoFire starts true, so the first rise
            // goes straight on and clears it; every later rise waits out the autoTimer delay
            // before the turn starts.
            if (oldBonus < bonus) {
                if (player.level == 0) {
                    formatString(readText(0, 268), "" + bonus, "" + attackRange, "", "", "");
                } else {
                    formatString(readText(0, 267), "" + player.level, "" + bonus, "" + attackRange, "", "");
                }

                if (!autoFire) {
                    autoTimer = 0;
                    return;
                }

                autoFire = false;
            }
        }

        // A pending jump uses up this call: phase 7 runs first and the turn starts on the next
        // call. The stakes are already set by then, so that call finds no rise and shows no
        // message.
        if (jumping && !bonusRound) {
            fadeDuration = 2;
            setPhase(7);
            jumping = false;
            return;
        }

        int active = 0;
        hasMoved = false;
        bonusMode = false;
        aborted = false;
        flagged = false;
        bettingOpen = false;

        for ( int i = 0; i < activeFlags.length; ++i) {
            activeFlags[i] = false;
        }

        // Only seats still in the game are reset. Out seats keep their old values and are not
        // counted in active.
        for (int i = 0; i < playerTotal; ++i) {
            if (!players[i].out) {
                players[i].folded = false;
                players[i].committed = 0;
                players[i].bet = 0;
                players[i].extra = 0;
                ++active;
            }
        }

        accum = bonus;
        advanceCurrentHand();

        // With two seats left, the current slot acts first. Otherwise the turn passes to the seat
        // after currentSlot, wrapping from playerTotal - 1 to 0 and skipping seats that are out.
        // The skip loops end only if at least one seat is not out.
        if (active == 2) {
            currentIndex = currentSlot;
        } else {
            if (currentSlot == playerTotal - 1) {
                currentIndex = 0;
            } else {
                currentIndex = (byte) (currentSlot + 1);
            }

            // skip players who are out of the game
            while (players[currentIndex].out) {
                if (currentIndex == playerTotal - 1) {
                    currentIndex = 0;
                } else {
                    ++currentIndex;
                }
            }
        }

        // nextIndex is the first seat after currentIndex that is not out, using the same wrap.
        if (currentIndex == playerTotal - 1) {
            nextIndex = 0;
        } else {
            nextIndex = (byte) (currentIndex + 1);
        }

        while (players[nextIndex].out) {
            if (nextIndex == playerTotal - 1) {
                nextIndex = 0;
            } else {
                ++nextIndex;
            }
        }

        // firstUnit holds nextIndex only for the updateTarget call and is -1 afterwards, so the
        // first seat to act in the betting sets it anew.
        firstUnit = nextIndex;
        updateTarget(nextIndex);
        firstUnit = -1;
        deaths = 0;
        needsFullRedraw = true;
        // This reads cursorIndex before it is reset to 1 below, so the text comes from the
        // previous stage. cursorIndex must be 1 to 4 here, since codeTable has four entries.
        largeFont.setText(readText(0, codeTable[cursorIndex - 1]));
        cooldown = -Sprite2.cooldownStep;
        setPhase(3);
        cursorIndex = 1;
        moveTimer = 0;
        // These are counted after mult was taken, so the new level only affects the next hand's
        // stakes.
        ++players[currentSlot2].handCount;
        ++players[currentSlot2].level;
    }

    private void advanceStage() {

        // Past the first stage bonusPoints drops to 0, so later bets add nothing on top of
        // cursorCol.
        if (entryMode == 1) {
            applyScene();
            if (cursorIndex != 1) {
                bonusPoints = 0;
            }

            awaitingMove = false;
        }

        // Counts the seats that can still act: not out, not folded and with chips left.
        int active = playerTotal;

        for (int i = 0; i < playerTotal; ++i) {
            if (players[i].out || players[i].folded || players[i].getChips() == 0) {
                --active;
            }
        }

        if (!animator.done || aborted || cursorIndex == 1) {
            largeFont.setText(readText(0, codeTable[cursorIndex - 1]));
            // The stage closes at once on the first stage, when at most one seat can act, after an
            // abort, or once cooldown reaches 128 + Sprite2.cooldownStep.
            if (cursorIndex == 1 || active <= 1 || aborted || cooldown >= 128 + Sprite2.cooldownStep) {
                // moveTimer copies cursorIndex for values 1 to 4 and is left unchanged for any
                // other value.
                switch (cursorIndex) {
                case 1:
                    moveTimer = 1;
                    break;
                case 2:
                    moveTimer = 2;
                    break;
                case 3:
                    moveTimer = 3;
                    break;
                case 4:
                    moveTimer = 4;
                }

                // inputBuffer holds one entry per seat, so each seat repeats its deal step in the
                // new stage. Seat indexes must stay below 5.
                for (int i = 0; i < 5; ++i) {
                    inputBuffer[i] = 0;
                }

                if (cursorIndex != 1) {
                    // This loop ends only once lastIndex reaches 208; lastIndex then returns to
                    // its idle value -1.
                    while (lastIndex < 208) {
                        stepDeal();
                    }

                    lastIndex = -1;
                    players[currentSlot2].reset();
                } else {
                    players[currentSlot2].deal((short) cursorIndex);
                    players[currentSlot2].deck = Player.pick(Player.scramble(players[currentSlot2].name, 102400));
                }

                boolean dealt;
                if (cursorIndex == 1) {
                    if (dealt = isNamedCombo(currentSlot2)) {
                        largeFont.setText(comboName);
                        cooldown = -Sprite2.cooldownStep;
                        setPhase(14);
                        awaitingMove = false;
                    } else {
                        setPhase(4);
                    }
                } else {
                    setPhase(4);
                }

                bonusMode = false;
                cleared = true;
                actionState = 1;
                // With one seat or none able to act there is no betting, so the stage advances at
                // once. moveTimer 1 to 3 move cursorIndex to 2 to 4 and play an animation: 0 to 2
                // in a bonus round, otherwise 3 to 5 unless allowAttack is set. moveTimer 4
                // records delayStart and enters phase 16.
                if (active <= 1) {
                    largeFont.setText(readText(0, codeTable[cursorIndex - 1]));
                    cooldown = -Sprite2.cooldownStep;
                    setPhase(3);
                    if (bonusRound) {
                        counters[0] = 12;
                        counters[1] = 93;
                    } else {
                        counters[0] = 26;
                        counters[1] = 71;
                    }

                    if (moveTimer == 1) {
                        cursorIndex = 2;
                        if (!aborted) {
                            if (bonusRound) {
                                animator.play(0, counters);
                            } else if (!allowAttack) {
                                animator.play(3, counters);
                            }
                        }
                    } else if (moveTimer == 2) {
                        cursorIndex = 3;
                        if (!aborted) {
                            if (bonusRound) {
                                animator.play(1, counters);
                            } else if (!allowAttack) {
                                animator.play(4, counters);
                            }
                        }
                    } else if (moveTimer == 3) {
                        cursorIndex = 4;
                        if (!aborted) {
                            if (bonusRound) {
                                animator.play(2, counters);
                            } else if (!allowAttack) {
                                animator.play(5, counters);
                            }
                        }
                    } else {
                        actionResult = 0;
                        deaths = 0;
                        actionCount = 0;
                        doubleRequested = true;
                        announceRound = true;
                        delayStart = System.currentTimeMillis();
                        setPhase(16);
                    }
                }
            }
        }

        // Without canLoadPrefs, cooldown is pinned at the closing threshold tested above, and the
        // deal steps below are skipped.
        if (!canLoadPrefs) {
            largeFont.setText(readText(0, codeTable[cursorIndex - 1]));
            cooldown = 128 + Sprite2.cooldownStep;
            return;
        }

        if (!aborted) {
            if (active > 1) {
                // While a move is awaited, cooldown grows by 256 per call. The 85 deal steps run
                // only on the call that starts the wait.
                if (awaitingMove) {
                    largeFont.setText(readText(0, codeTable[cursorIndex - 1]));
                    cooldown += 256;
                    return;
                }

                cooldown = 64;
                awaitingMove = true;

                for (int i = 0; i < 85; ++i) {
                    stepDeal();
                }
            } else {
                cooldown = 64;
            }
        }

    }

    /**
     * Runs one step of the betting for activeSeat on each call. Many branches return early, so the
     * next step happens on a later call.
     */
    private void handleInput5() {
 
        if (activeSeat == currentSlot2 && (flagged || aborted)) {
            flagged = false;
            aborted = false;
            setLabels(readText(0, 217), readText(0, 215));
        }

        // inputBuffer[activeSeat] goes 0, 1, 2. The first call only marks the HUD dirty, the
        // second deals to a human seat still in the hand, and after that this block does nothing
        // until advanceStage clears the buffer.
        if (!aborted) {
            if (inputBuffer[activeSeat] == 0) {
                hudDirty = true;
                inputBuffer[activeSeat]++;
                return;
            }

            if (inputBuffer[activeSeat] == 1) {
                hudDirty = false;

                if (players[activeSeat].human && !players[activeSeat].out && !players[activeSeat].folded) {
                    Player p;
                    (p = players[activeSeat]).deal((short) cursorIndex);
                }

                ++inputBuffer[activeSeat];
            }
        }

        if (activeSeat == currentSlot2 && keyMask != 0) {
            freeCaches();
        }

        // combo counts the local seat's first two passes; stage 7 starts only on the first.
        if (activeSeat == currentSlot2 && combo < 2) {
            if (cursorIndex > 1) {
                Player p; 
                (p = players[currentSlot2]).resetHand();
                String desc = describeCombo(p.rank, p);
                String msg = formatString("%s%s%s", readText(0, 141), readText(0, levelIds[p.rank - 1]), desc, "", "");
                statusText.compareTo(msg);
            }

            if (combo == 0) {
                startStage(7);
            }

            ++combo;
        }

        // Betting has come back round to the seat that opened it. Bets and committed amounts are
        // cleared for every seat, and the stage advances the same way advanceStage does when one
        // seat or none can act.
        if (activeSeat == firstUnit && actionState == 1) {
            actionResult = 0;
            deaths = 0;
            attack = 0;
            actionCount = 0;

            for (int i = 0; i < playerTotal; ++i) {
                players[i].bet = 0;
                players[i].committed = 0;
            }

            largeFont.setText(readText(0, codeTable[cursorIndex - 1]));
            cooldown = -Sprite2.cooldownStep;
            setPhase(3);
            if (!aborted) {
                if (bonusRound) {
                    counters[0] = 12;
                    counters[1] = 93;
                } else {
                    counters[0] = 26;
                    counters[1] = 71;
                }
            }

            if (moveTimer == 1) {
                cursorIndex = 2;
                if (!aborted) {
                    if (bonusRound) {
                        animator.play(0, counters);
                    } else if (!allowAttack) {
                        animator.play(3, counters);
                    }
                }
            } else if (moveTimer == 2) {
                cursorIndex = 3;
                if (!aborted) {
                    if (bonusRound) {
                        animator.play(1, counters);
                    } else if (!allowAttack) {
                        animator.play(4, counters);
                    }
                }
            } else if (moveTimer == 3) {
                cursorIndex = 4;
                if (!aborted) {
                    if (bonusRound) {
                        animator.play(2, counters);
                    } else if (!allowAttack) {
                        animator.play(5, counters);
                    }
                }
            } else {
                doubleRequested = true;
                messageDone = true;
                announceRound = true;
                delayStart = System.currentTimeMillis();
                setPhase(16);
            }

            // As in beginTurn, firstUnit is set only for the updateTarget call.
            firstUnit = currentSlot;
            updateTarget(currentSlot);
            firstUnit = -1;
            cursorCol = 0;
            menuState = 3;
            return;
        }

        switch (moveTimer) {
        case 1:
            switch (actionState) {
            case 1:
                // cleared marks the first call in a state. The options are set and shown on that
                // call, and input is handled from the next one.
                if (cleared) {
                    if (activeSeat != nextIndex) {
                        // Counts the other seats with no chips left. If every other seat is broke,
                        // or the amount still owed (cursorCol minus committed) is not below this
                        // seat's chips, attack is 4 instead of 3.
                        int alive = 0;

                        for (int i = 0; i < playerTotal; ++i) {
                            if (i != activeSeat && players[i].getChips() == 0) {
                                ++alive;
                            }
                        }

                        if (alive != playerTotal - 1 && cursorCol - players[activeSeat].committed < players[activeSeat].getChips()) {
                            attack = 3;
                        } else {
                            attack = 4;
                        }
                    } else if (cursorCol == attackRange) {
                        attack = 2;
                    } else {
                        int alive = 0;

                        for (int i = 0; i < playerTotal; ++i) {
                            if (i != activeSeat && players[i].getChips() == 0) {
                                ++alive;
                            }
                        }

                        if (alive != playerTotal - 1 && cursorCol < players[activeSeat].getChips()) {
                            attack = 3;
                        } else {
                            attack = 4;
                        }
                    }

                    if (activeSeat == currentSlot2 && (attack != 2 || attack != 1)) {
                        formatString(readText(0, 126), "" + (cursorCol - players[currentSlot2].committed), "", "", "", "");
                    }

                    cleared = false;
                    return;
                }

                if (statusText.compareTo("") == 0 && activeSeat == currentSlot2 && (attack != 2 || attack != 1)) {
                    formatString(readText(0, 126), "" + (cursorCol - players[currentSlot2].committed), "", "", "", "");
                }

                // Human seats choose through decideMove; spectator seats read the same
                // actionResult codes without it. Codes 5 and 2 move to amount entry, while 1, 3
                // and 4 end the seat's action in phase 6.
                if (players[activeSeat].human || players[activeSeat].spectator) {
                    if (players[activeSeat].human) {
                        decideMove(1);
                    }

                    if (actionResult == 5 || actionResult == 2) {
                        actionState = 2;
                        cleared = true;
                        return;
                    }

                    if (actionResult == 3 || actionResult == 4) {
                        if (actionResult == 3) {
                            if (!aborted && bonusRound) {
                                prepareShot(moveTimer, actionResult, players[activeSeat]);
                            }

                            setPhase(6);
                            return;
                        }

                        if (!aborted && bonusRound) {
                            prepareShot(moveTimer, actionResult, players[activeSeat]);
                        }

                        setPhase(6);
                        return;
                    }

                    if (actionResult == 1) {
                        if (!aborted && bonusRound) {
                            prepareShot(moveTimer, actionResult, players[activeSeat]);
                        }

                        setPhase(6);
                        return;
                    }
                    return;
                }

                if (keyMask != 0) {
                    handleInput2();
                    if (actionResult == 5 || actionResult == 2) {
                        if (actionResult == 2) {
                            // Code 2 bets attackRange in stages 1 and 2 and twice that in stages 3
                            // and 4, for example 6 or 12. Code 5 bets cursorCol + bonusPoints
                            // minus committed: cursorCol 6, bonusPoints 6 and committed 3 give 9.
                            // Both are capped at the seat's chips.
                            if (moveTimer != 1 && moveTimer != 2) {
                                players[activeSeat].bet = attackRange << 1;
                            } else {
                                players[activeSeat].bet = attackRange;
                            }

                            bonusValue = players[activeSeat].bet;
                            readText(0, 37);
                        } else {
                            players[activeSeat].bet = cursorCol + bonusPoints - players[activeSeat].committed;
                            bonusValue = players[activeSeat].bet;
                            readText(0, 38);
                        }

                        if (players[activeSeat].bet > players[activeSeat].getChips()) {
                            players[activeSeat].bet = players[activeSeat].getChips();
                            bonusValue = players[activeSeat].bet;
                        }

                        actionState = 2;
                        readText(0, 133);
                        cleared = true;
                        return;
                    }

                    if (actionResult == 3 || actionResult == 4 || actionResult == 1) {
                        // The first seat to finish an action becomes firstUnit; play reaching that
                        // seat again with actionState 1 closes the round.
                        if (firstUnit == -1) {
                            firstUnit = activeSeat;
                        }

                        ++players[activeSeat].actions;
                        updateTarget(activeSeat);
                        if (activeSeat != firstUnit) {
                            setPhase(4);
                        }

                        cleared = true;
                        needsFullRedraw = true;
                    }

                    if (actionResult != 3 && actionResult != 4) {
                        if (actionResult == 1) {
                            int alive = 0;

                            // Counts the seats still in the hand. With more than one left play
                            // goes on; with one left the hand closes through phase 16.
                            for (int i = 0; i < playerTotal; ++i) {
                                if (!players[i].out && !players[i].folded) {
                                    ++alive;
                                }
                            }

                            if (alive != 1) {
                                deaths = actionResult;
                                actionResult = 0;
                                actionState = 1;
                                readText(0, 35);
                                ++players[currentSlot2].folds;
                                ++players[currentSlot2].phaseCounts[cursorIndex];
                                return;
                            }

                            if (players[currentSlot2].folded) {
                                ;
                            }

                            bettingOpen = false;
                            actionResult = 0;
                            announceRound = true;
                            messageDone = true;
                            delayStart = System.currentTimeMillis();
                            setPhase(16);
                            return;
                        }
                        return;
                    }

                    if (actionResult == 3) {
                        readText(0, 34);
                    } else {
                        readText(0, 36);
                    }

                    if (actionResult == 3) {
                        ++players[currentSlot2].raises;
                    } else {
                        ++players[currentSlot2].calls;
                    }

                    // deaths keeps the last action code, and actionResult is cleared so the next
                    // seat does not reuse it.
                    deaths = actionResult;
                    actionResult = 0;
                    actionState = 1;
                    return;
                }
                return;
            case 2:
                if (cleared) {
                    attack = 5;
                    if (!players[activeSeat].human && !players[activeSeat].spectator) {
                        setLabels(readText(0, dealDone ? 217 : 214), readText(0, 215));
                    }

                    cleared = false;
                    return;
                }

                if (!players[activeSeat].human && !players[activeSeat].spectator) {
                    // apply the bet once the short delay has passed
                    if (chargeActive) {
                        // Computer seats apply the bet only once 200 ms have passed since
                        // chargeStart, capped at the seat's chips.
                        if (System.currentTimeMillis() - chargeStart >= 200L) {
                            players[activeSeat].bet = cursorCol + bonusPoints - players[activeSeat].committed;
                            if (players[activeSeat].bet > players[activeSeat].getChips()) {
                                players[activeSeat].bet = players[activeSeat].getChips();
                            }

                            chargeActive = false;
                            return;
                        }
                        return;
                    }

                    if (statusText.compareTo("") == 0) {
                        readText(0, 133);
                    }

                    // Until hitCount is nonzero or dealDone is set, this call only restores accum
                    // to bonus and waits.
                    if (hitCount == 0 && !dealDone) {
                        accum = bonus;
                        return;
                    }

                    handleDrag();
                    return;
                }

                if (players[activeSeat].bet == cursorCol) {
                    if (!aborted && bonusRound) {
                        prepareShot(moveTimer, actionResult, players[activeSeat]);
                    }
                    setPhase(6);
                    return;
                }

                if (!aborted && bonusRound) {
                    prepareShot(moveTimer, actionResult, players[activeSeat]);
                }

                setPhase(6);
                return;
            default:
                return;
            }
        case 2:
        case 3:
        case 4:
            switch (actionState) {
            case 1:
                if (cleared) {
                    // In stages 2 to 4, when cursorCol is 0 there is nothing to call and attack is
                    // 1.
                    if (cursorCol == 0) {
                        attack = 1;
                    } else {
                        int alive = 0;

                        for (int i = 0; i < playerTotal; ++i) {
                            if (i != activeSeat && players[i].getChips() == 0) {
                                ++alive;
                            }
                        }

                        if (alive != playerTotal - 1 && cursorCol - players[activeSeat].committed < players[activeSeat].getChips()) {
                            attack = 3;
                        } else {
                            attack = 4;
                        }
                    }

                    if (activeSeat == currentSlot2 && attack != 1) {
                        formatString(readText(0, 126), "" + (cursorCol - players[currentSlot2].committed), "", "", "", "");
                    }

                    cleared = false;
                    return;
                }

                if (statusText.compareTo("") == 0 && activeSeat == currentSlot2 && attack != 1 && canLoadPrefs) {
                    formatString(readText(0, 126), "" + (cursorCol - players[currentSlot2].committed), "", "", "", "");
                }

                if (players[activeSeat].human || players[activeSeat].spectator) {
                    if (players[activeSeat].human) {
                        decideMove(moveTimer);
                    }

                    if (actionResult == 5 || actionResult == 2) {
                        actionState = 2;
                        cleared = true;
                        return;
                    }

                    if (actionResult == 3 || actionResult == 4) {
                        if (!aborted) {
                            if (actionResult == 3) {
                                if (bonusRound) {
                                    prepareShot(moveTimer, actionResult, players[activeSeat]);
                                }
                            } else if (bonusRound) {
                                prepareShot(moveTimer, actionResult, players[activeSeat]);
                            }
                        }

                        setPhase(6);
                        return;
                    }

                    if (actionResult != 1) {
                        return;
                    }

                    if (!aborted && bonusRound) {
                        prepareShot(moveTimer, actionResult, players[activeSeat]);
                    }

                    setPhase(6);
                    return;
                }

                if (keyMask != 0) {
                    handleInput2();
                    if (actionResult == 5 || actionResult == 2) {
                        if (actionResult == 2) {
                            if (moveTimer != 1 && moveTimer != 2) {
                                players[activeSeat].bet = attackRange << 1;
                            } else {
                                players[activeSeat].bet = attackRange;
                            }

                            bonusValue = players[activeSeat].bet;
                            readText(0, 37);
                        } else {
                            // Unlike stage 1, committed is not subtracted in this amount.
                            players[activeSeat].bet = cursorCol + bonusPoints;
                            bonusValue = players[activeSeat].bet;
                            readText(0, 38);
                        }

                        if (players[activeSeat].bet > players[activeSeat].getChips()) {
                            players[activeSeat].bet = players[activeSeat].getChips();
                            bonusValue = players[activeSeat].bet;
                        }

                        needsFullRedraw = true;
                        actionState = 2;
                        readText(0, 133);
                        cleared = true;
                        return;
                    }

                    if (actionResult != 3 && actionResult != 4 && actionResult != 1) {
                        return;
                    }

                    if (firstUnit == -1) {
                        firstUnit = activeSeat;
                    }

                    ++players[activeSeat].actions;
                    updateTarget(activeSeat);
                    if (activeSeat != firstUnit) {
                        setPhase(4);
                    }

                    cleared = true;
                    needsFullRedraw = true;
                    if (actionResult == 3) {
                        readText(0, 34);
                    } else {
                        readText(0, 36);
                    }

                    if (actionResult == 4) {
                        ++players[currentSlot2].calls;
                    } else if (actionResult == 3) {
                        ++players[currentSlot2].raises;
                    } else {
                        ++players[currentSlot2].folds;
                        ++players[currentSlot2].phaseCounts[cursorIndex];
                    }

                    if (actionResult == 1) {
                        int alive = 0;

                        for (int i = 0; i < playerTotal; ++i) {
                            if (!players[i].out && !players[i].folded) {
                                ++alive;
                            }
                        }

                        if (alive == 1) {
                            if (players[currentSlot2].folded) {
                                ;
                            }

                            bettingOpen = false;
                            messageDone = true;
                            actionResult = 0;
                            announceRound = true;
                            delayStart = System.currentTimeMillis();
                            setPhase(16);
                            return;
                        }

                        readText(0, 35);
                    }

                    deaths = actionResult;
                    actionResult = 0;
                    actionState = 1;
                    return;
                }
                return;
            case 2:
                if (cleared) {
                    attack = 5;
                    if (!players[activeSeat].human && !players[activeSeat].spectator) {
                        setLabels(readText(0, dealDone ? 217 : 214), readText(0, 215));
                    }

                    cleared = false;
                    return;
                }

                if (!players[activeSeat].human && !players[activeSeat].spectator) {
                    if (chargeActive) {
                        int alive = 0;
                        // The amount follows the same rules as for input: code 2 gives
                        // attackRange, or twice it in stages 3 and 4, and any other code gives
                        // cursorCol + bonusPoints.
                        if (actionResult == 2) {
                            if (moveTimer != 1 && moveTimer != 2) {
                                if (moveTimer == 4 || moveTimer == 3) {
                                    alive = attackRange << 1;
                                }
                            } else {
                                alive = attackRange;
                            }
                        } else {
                            alive = cursorCol + bonusPoints;
                        }

                        if (System.currentTimeMillis() - chargeStart >= 200L) {
                            players[activeSeat].bet = alive;
                            if (players[activeSeat].bet > players[activeSeat].getChips()) {
                                players[activeSeat].bet = players[activeSeat].getChips();
                            }

                            chargeActive = false;
                            return;
                        }
                        return;
                    }

                    if (statusText.compareTo("") == 0) {
                        readText(0, 133);
                    }

                    if (hitCount == 0 && !dealDone) {
                        accum = bonus;
                        return;
                    }

                    handleDrag();
                    return;
                }

                // In later stages a seat stays in amount entry while its bet equals cursorCol.
                if (players[activeSeat].bet == cursorCol) {
                    return;
                }

                if (!aborted && bonusRound) {
                    prepareShot(moveTimer, actionResult, players[activeSeat]);
                }

                setPhase(6);
                return;
            default:
                return;
            }
        default:
            // Any moveTimer outside 1 to 4 ends here in state 11.
            setState(11);
        }
    }
}
