/**
 * Runs one battle screen as a state machine kept entirely in static fields. setPhase moves
 * gameMode to a numbered phase and resets the flags, counters and soft-key selection that phase
 * needs. updateGame2 then repaints according to gameMode and the needsRedraw/needsFullRedraw
 * flags. endTurn reads unit health after player.update to choose the next phase and to take
 * rewards from rewardTable/stageTable rows chosen by gameState[6]. handleItemUse steps the active
 * unit's status and marks Battle.unitFlags, and startEffect arms a timed effect. Nothing is
 * synchronized, and setPhase has to run before any mode-specific drawing can appear.
 */
public final class GameScreen extends GameCanvas {

    static int tick;
    public static boolean forceWin;
    public static boolean paused;
    static int menuIndex;
    static int cursorX2;
    static Sprite[] battleSprites;
    static Sprite[] overlaySprites;
    static Sprite[] textSprites;
    public static boolean fastMode;
    public static int cameraX;
    public static int cursorIndex;
    public static boolean attackPending;
    /**
     * Only indexes 4 and 6 are read here: gameState[6] picks the row of rewardTable and
     * stageTable, and endTurn compares gameState[4] with 1 and 2 to decide rewards.
     */
    public static int[] gameState;
    public static int cameraX2;
    public static int cameraY;
    public static int resultState;
    /**
     * Current phase number, written only by setPhase. Values 1 to 22 appear in the switches, and
     * updateGame2 chooses its extra drawing from it.
     */
    public static byte gameMode;
    /**
     * setPhase sets this to -1 together with setSelectedTop(4), or to 5 together with
     * setSelection(4, 11). Phase 8 compares it with 1 before changing the selection.
     */
    public static byte armorType;
    /**
     * Incremented by endTurn whenever a reward row is taken. As a byte it wraps to -128 after 127
     * increments, and failCount behaves the same way.
     */
    public static byte successCount;
    public static byte failCount;
    public static int score;
    public static Battle player;
    /**
     * Set from rewardTable by endTurn. In battleType 2 it is also forced to 1 or 0 depending on
     * the alternate flag and unit health.
     */
    public static int rewardId;
    public static int rewardValue;
    /**
     * Reset to 1 by endTurn's first outcome on side 0. endTurn then uses it as a 1-based index
     * into the reward pairs and also as the cap of 3 rounds.
     */
    public static int roundNumber;
    public static Actor2 player2;
    public static boolean atRisk;
    public static boolean flagP;
    public static int cursorX;
    public static byte choice;
    public static boolean showOverlay;
    /**
     * Set by setPhase and by state checks to request a repaint. updateGame2 clears it at its end,
     * except in mode 1 and when it returns early on signal.
     */
    public static boolean needsRedraw;
    public static boolean needsFullRedraw;
    public static int actionTimer;
    public static boolean busy2;
    public static boolean autoFire;
    public static boolean signal;
    public static boolean hasDoubleJump;
    static int frameCounter;
    static int frameCounter2 = 0;
    static int animFrames;
    public static boolean bonusActive;
    public static boolean dialogOpen;
    public static boolean introDone;
    public static byte difficulty3;
    public static int elapsed;
    public static int coins;
    public static int itemDuration;
    /**
     * Phases 7 and 9 load it with 0 or 52. Mode 9 of updateGame2 subtracts 10 per call while the
     * active unit is active, so 52 falls through 42, 32, 22, 12, 2 and -8. The seventh call then
     * sees a negative value and sets exitRequested.
     */
    public static int ammo;
    public static int keys;
    public static int columnCount;
    public static boolean exitRequested;
    /**
     * stats[0] counts entries into phase 1 from another mode, and a value of 1 or less is treated
     * as the first entry. stats[8] and stats[9] count stage-6 finishes and stage-6 wins.
     */
    public static int[] stats;
    public static int frameIndex;
    public static boolean blocked;
    public static boolean abortFlag;
    /**
     * Indexed by currentSlot. Column 1 is compared with the stage's required score in endTurn.
     */
    public static int[][] scoreTable;
    public static int currentSlot = 0;
    static int fadeSteps;
    static boolean flagU = false;
    static int fadeTimer;
    static int exitFrames;
    static int centerX = 120;
    static int scrollOffset;
    static int abilityTimer;
    static int scrollLimit;
    public static boolean canAct = true;
    public static int delayFrames;
    /**
     * Counts up by frameDelta in checkTimeout. Phases 18, 21 and 22 reset it to 0.
     */
    public static int endFrame;
    public static boolean roundWon;
    /**
     * -1 means no ability is pending, and only then does phase 1 clear abilityTimer.
     */
    public static byte pendingAbility = -1;
    public static int effectType;
    public static int effectFrame;
    /**
     * startEffect sets this to 32 only for type 1. Any other type keeps whatever duration was
     * stored before.
     */
    public static int effectDuration;
    public static boolean effectActive;
    public static boolean effectFinished;
    public static boolean effectStarted;
    public static boolean effectVisible;
    public static boolean aiPaused;
    public static Sprite[] uiSprites;

    /**
     * Repaints the screen for the current gameMode. It first promotes state changes into redraw
     * flags, then draws the shared battle layers, then mode-specific extras, and last the HUD,
     * message or animation and selections. It clears needsRedraw at the end so the next call skips
     * the heavy layers unless a phase change or state change asks again.
     */
    private static void updateGame2() throws Exception {
        // Modes 7 to 9 with an active unit force a full redraw on every call, so the banner and
        // turn counter keep repainting.
        if (gameMode >= 7 && gameMode <= 9 && player.getActiveUnit().isActive()) {
            needsRedraw = true;
            needsFullRedraw = true;
        }

        if (player.isDirty()) {
            needsRedraw = true;
            needsFullRedraw = true;
        }

        if (needsRedraw) {
            // Returning here leaves needsRedraw set, so the repaint is retried on the next call
            // once signal drops.
            if (signal) {
                return;
            }

            if (signal) {
                return;
            }

            needsFullRedraw = true;
            drawBattle();

            // Counters, and selections further down, are skipped while busy2 or autoFire is set.
            // endTurn sets autoFire just before calling this method.
            if (!busy2 && !autoFire) {
                drawCounters();
            }

            if (showOverlay && needsRedraw) {
                player.drawOverlay(GameCanvas.graphics);
            }
            // The banner shows in modes 7 to 9 while the active unit is active. exitRequested
            // hides it, except in mode 8, which ignores that flag. In autoMode, turns also advance
            // by the frame delta each repaint.
            if ((gameMode == 7 || gameMode == 8 || gameMode == 9) && player.getActiveUnit().isActive() && (!exitRequested || gameMode == 8)) {
                if (player.autoMode) {
                    addTurns(GameCanvas.frameDelta);
                }

                showBanner();
            }

            drawStatus();

            // Soft keys need player2 visible and the AI not paused. They then show in modes 3 and
            // 5 to 11 once stage is above 1, or in modes 11 and 12 against a boss. For example,
            // mode 4 never shows them, and mode 12 shows them only for a boss. autoMode switches
            // the label text from 312 to 313.
            if (!player2.isHidden() && !aiPaused && (((gameMode >= 3 && gameMode <= 11 && player.stage > 1 && gameMode != 4) || (player2.isBoss() && (gameMode == 11 || gameMode == 12))))) {
                int textId = 312;
                if (player.autoMode) {
                    textId = 313;
                }

                drawSoftKeys(149, textId, atRisk, cursorX);
            }
        }
        switch (gameMode) {
            case 1:
                if (hasDoubleJump) {
                    drawTitle(true);
                    drawSelections();
                }
                break;
            case 3:
                // In stages 3 to 5, mode 3 redraws the scene on every call while no dialog is
                // open. With a dialog open it redraws only on a requested repaint, so the dialog
                // is not painted over each frame.
                if (!signal && player.stage > 2 && player.stage < 6) {
                    if (!dialogOpen) {
                        drawScene();
                    } else if (needsRedraw) {
                        drawScene();
                    }
                }
                break;
            case 5:
            case 6:
                // The unit row is drawn on every call, but the scene behind it only when a repaint
                // is requested.
                if (player.stage > 2 && player.stage < 6) {
                    if (needsRedraw) {
                        drawScene();
                    }
                    drawUnitRow();
                }
                break;
            case 9:
                if (player.getActiveUnit().isActive()) {
                    if (ammo >= 0) {
                        ammo -= 10;
                    } else {
                        exitRequested = true;
                    }
                } else {
                    exitRequested = true;
                }
                break;
            case 12:
                if (needsRedraw) {
                    Sprite sprite = uiSprites[18];

                    // Fills the band from y 2 to y 50 for the message panel, then restores a
                    // full-screen clip so later drawing is not cut to that band.
                    GameCanvas.graphics.setClip(0, 2, GameCanvas.screenWidth(), 48);
                    GameCanvas.graphics.setColor(1064527);
                    GameCanvas.graphics.fillRect(0, 2, GameCanvas.screenWidth(), 48);
                    GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());

                    sprite.setPalette(1);
                    sprite.drawFrame(GameCanvas.graphics, 6, GameCanvas.screenWidth() >> 1, 1, 1);
                    sprite.drawFrame(GameCanvas.graphics, 7, GameCanvas.screenWidth() >> 1, 50, 1);

                    int textWidth = GameCanvas.screenWidth() - 8;
                    String text;
                    if ((text = player.message) != null) {
                        // extents[0] is used as the line count. Above two lines, the line height
                        // is halved plus one, so 12 would become 7, to fit the 40-pixel box. It is
                        // restored afterwards because textSprites[4] is shared with other text.
                        short[] extents = textSprites[4].measure(text, textWidth, 40);

                        int hintSave = textSprites[4].lineHeight;
                        // more than two lines: draw with a tighter line height
                        if (extents[0] > 2) {
                            textSprites[4].lineHeight = (hintSave >> 1) + 1;
                        }

                        drawLabelAligned(textSprites[4], 0, text, GameCanvas.screenWidth() >> 1, 22, textWidth, 40, 0, 3);

                        if (extents[0] > 2) {
                            textSprites[4].lineHeight = hintSave;
                        }

                        player.drawMessageBox(GameCanvas.graphics);
                    }
                }
                break;
            case 13:
            case 14:
                if (!blocked) {
                    refresh();
                }
                break;
            case 15:
                if (!signal) {
                    drawDialog(GameCanvas.getText(64), GameCanvas.getText(5), GameCanvas.getText(6), attackPending);
                }
                break;
            case 18:
                // Modes 18 to 20 reapply the selection on every call. They clear needsRedraw
                // themselves, so the tail's message, animation and selection block does nothing
                // for them. The HUD still runs when needsFullRedraw is set.
                setSelection(1, -1);
                if (needsRedraw) {
                    Sprite sprite = textSprites[0];
                    Sprite sprite1 = textSprites[4];
                    Sprite sprite2 = textSprites[3];
                    Sprite sprite3 = overlaySprites[6];
                    Sprite sprite4 = uiSprites[18];
                    sprite3.setPalette(0);
                    sprite3.drawFrameAt(GameCanvas.graphics, 0, 120, 160, 0, 0, 0);
                    sprite4.setPalette(1);

                    sprite4.drawFrameAt(GameCanvas.graphics, 4, 120, 121, 0, 0, 0);
                    sprite4.drawFrameAt(GameCanvas.graphics, 5, 120, 113, 0, 0, 0);
                    battleSprites[7].drawFrameAt(GameCanvas.graphics, 0, 137, 120, 0, 0, 0);
                    String title = GameCanvas.getText(28);
                    sprite1.drawString(GameCanvas.graphics, title, 109, 117, 3);
                    String subtitle = GameCanvas.getText(26);
                    sprite1.drawString(GameCanvas.graphics, subtitle, 167, 117, 3);
                    String ratio = GameCanvas.getText(31) + "/" + GameCanvas.getText(32);
                    sprite1.drawString(GameCanvas.graphics, ratio, 137, 95, 3);

                    String hint = GameCanvas.getText(30);
                    sprite1.drawString(GameCanvas.graphics, hint, 137, 141, 3);
                    drawLabel(sprite2, 2, GameCanvas.getText(10), 120, 35, 33);
                    drawLabelAligned(sprite, 2, GameCanvas.getText(11), 5, 59, 235, GameCanvas.screenHeight(), 0, 20);

                    drawLabelAligned(sprite, 0, GameCanvas.getText(12), 5, 150, 235, GameCanvas.screenHeight(), 0, 20);

                    if (!busy2 && !autoFire) {
                        drawSelections();
                    }
                    needsRedraw = false;
                }
                break;
            case 19:
                setSelection(1, -1);
                if (needsRedraw) {
                    Sprite sprite = textSprites[0];
                    Sprite sprite1 = textSprites[3];
                    Sprite sprite2 = overlaySprites[6];
                    Sprite sprite3 = uiSprites[18];

                    // Modes 19 and 20 share this layout and differ only in the body text (244 or
                    // 245). The clip keeps the background frame inside the band below y 42.
                    GameCanvas.setFillColor(0);
                    GameCanvas.fillArea(0, 42, GameCanvas.screenWidth(), 175);

                    sprite2.setPalette(0);
                    GameCanvas.setClipArea(0, 42, GameCanvas.screenWidth(), 179);
                    sprite2.drawFrameAt(GameCanvas.graphics, 0, 120, 160, 0, 0, 0);
                    GameCanvas.setClipArea(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
                    sprite3.setPalette(1);
                    sprite3.drawFrameAt(GameCanvas.graphics, 4, 120, 115, 0, 0, 0);
                    sprite3.drawFrameAt(GameCanvas.graphics, 5, 120, 112, 0, 0, 0);
                    drawLabel(sprite1, 2, GameCanvas.getText(243), 7, 54, 36);
                    drawLabelAligned(sprite, 0, GameCanvas.getText(244), 16, 53, 215, 130, 0, 3);

                    if (!busy2 && !autoFire) {
                        drawSelections();
                    }
                    needsRedraw = false;
                }
                break;
            case 20:
                setSelection(1, -1);
                if (needsRedraw) {
                    Sprite sprite = textSprites[0];
                    Sprite sprite1 = textSprites[3];
                    Sprite sprite2 = overlaySprites[6];
                    Sprite sprite3 = uiSprites[18];

                    GameCanvas.setFillColor(0);
                    GameCanvas.fillArea(0, 42, GameCanvas.screenWidth(), 175);
                    sprite2.setPalette(0);
                    GameCanvas.setClipArea(0, 42, GameCanvas.screenWidth(), 179);

                    sprite2.drawFrameAt(GameCanvas.graphics, 0, 120, 160, 0, 0, 0);
                    GameCanvas.setClipArea(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
                    sprite3.setPalette(1);

                    sprite3.drawFrameAt(GameCanvas.graphics, 4, 120, 115, 0, 0, 0);
                    sprite3.drawFrameAt(GameCanvas.graphics, 5, 120, 112, 0, 0, 0);
                    drawLabel(sprite1, 2, GameCanvas.getText(243), 7, 54, 36);

                    drawLabelAligned(sprite, 0, GameCanvas.getText(245), 16, 53, 215, 130, 0, 3);

                    if (!busy2 && !autoFire) {
                        drawSelections();
                    }
                    needsRedraw = false;
                }
                break;
            default:
                break;
        }

        // The HUD needs either redraw flag and must be past mode 1, or stats[0] must show a repeat
        // entry. It is suppressed while busy2 or autoFire is set.
        if ((needsRedraw || needsFullRedraw)
                && (gameMode > 1 || stats[0] > 1)
                && !busy2 && !autoFire) {
            drawHud();
        }

        if (needsRedraw) {
            if (blocked) {
                drawMessage();
            } else {
                updateAnimation();
            }
        }

        if (needsRedraw) {
            if (!busy2 && !autoFire) {
                drawSelections();
            }

            // Mode 1 keeps needsRedraw set, so it repaints fully on every call.
            if (gameMode != 1) {
                needsRedraw = false;
            }
        }
    }

    /**
     * Switches to the given phase. It resets the shared flags, counters and selection that phase
     * needs, then stores the phase in gameMode. Phase 1 may be rewritten to 2, and unknown phases
     * leave gameMode unchanged. updateGame2 relies on needsRedraw being set here to paint the new
     * mode.
     */
    private static void setPhase(byte phase) throws Exception {
        // Any call made while in mode 12 stops sound channel 0 if it is still playing and
        // Animation reports state 3.
        if (gameMode == 12 && isSoundPlaying(0) && Animation.getState(0) == 3) {
            stopSound(0);
        }

        switch (phase) {
            case 1:
                canAct = false;
                // Outside battleType 1, phase 1 becomes phase 2. The resets below still run, but
                // case 2's own resets do not, and gameMode ends as 2.
                if (player.battleType != 1) {
                    phase = 2;
                    hasDoubleJump = false;
                }
                atRisk = false;
                cursorX = 0;
                flagP = false;
                signal = false;
                needsRedraw = true;
                abortFlag = false;
                bonusActive = introDone = false;
                choice = 0;
                armorType = -1;
                itemDuration = 2000;
                // Compared after the possible rewrite. Going from mode 2 into a rewritten phase 1,
                // for example, does not count an entry in stats[0].
                if (gameMode != phase) {
                    stats[0]++;
                }
                difficulty3 = 6;
                // The first entry picks its soft keys from hasDoubleJump. Later entries keep the
                // current selection.
                if (stats[0] <= 1) {
                    if (hasDoubleJump) {
                        setSelection(-1, 2);
                    } else {
                        setSelection(4, 11);
                    }
                }
                if (pendingAbility < 0) {
                    abilityTimer = 0;
                }

                gameMode = phase;
                return;
            case 2:
                bonusActive = introDone = false;
                coins = 0;
                dialogOpen = true;
                elapsed = 0;
                needsRedraw = true;

                gameMode = phase;
                setSelection(4, 11);

                return;
            case 3:
                columnCount = 0;
                if (!dialogOpen) {
                }

                exitRequested = true;

                // Sets a per-stage floor on keys. Stage 3 clamps negatives to 0, stage 4 raises
                // keys to at least 3, and stage 5 raises them to at least 4. Other stages reset
                // keys to 0. For example, keys 1 at stage 4 becomes 3, while 6 stays 6.
                if (player.stage == 3) {
                    if (keys < 0) {
                        keys = 0;
                    }

                } else if (player.stage == 4) {
                    if (keys < 3) {
                        keys = 3;
                    }
                } else if (player.stage == 5) {
                    if (keys < 4) {
                        keys = 4;
                    }
                } else {
                    keys = 0;
                }

                showOverlay = false;
                if (player.stage > 1) {
                    canAct = false;
                }

                elapsed = 0;
                needsRedraw = true;
                resetView();
                if (player.stage >= 3) {
                    armorType = -1;
                    setSelectedTop(4);
                }
                gameMode = phase;
                return;
            case 4:
                needsRedraw = true;
                // First-round fights without a boss get the top selection and armorType -1. Later
                // rounds or boss fights get armorType 5 with selection (4, 11). Phases 5 and 6
                // repeat this rule.
                if (player.round <= 1 && !player2.isBoss()) {
                    armorType = -1;
                    setSelectedTop(4);
                } else {
                    armorType = 5;
                    setSelection(4, 11);
                }
                gameMode = phase;
                return;
            case 5:
                if (player.stage == 1) {
                    if (player.round <= 1 && !player2.isBoss()) {
                        armorType = -1;
                        setSelectedTop(4);
                    } else {
                        armorType = 5;
                        setSelection(4, 11);
                    }
                }
                canAct = true;
                needsRedraw = true;

                gameMode = phase;
                return;
            case 6:
                elapsed = 0;
                if (!dialogOpen) {
                }

                exitRequested = true;
                showOverlay = false;
                needsRedraw = true;

                if (player.stage >= 3) {
                    if (player.round <= 1 && !player2.isBoss()) {
                        armorType = -1;
                        setSelectedTop(4);
                    } else {
                        armorType = 5;
                        setSelection(4, 11);
                    }
                }
                gameMode = phase;
                return;
            case 7:
                // Ammo and exitRequested are reset only before introDone is set. Once the intro is
                // done, re-entering the phase just requests exit.
                if (player.getActiveUnit().isActive()) {
                    if (!introDone) {
                        ammo = 0;
                        exitRequested = false;
                        armorType = 5;
                        setSelection(4, 11);
                    } else {
                        exitRequested = true;
                    }
                    frameIndex = GameCanvas.random(0, 3);
                    coins = frameIndex * 0;
                } else {
                    ammo = 0;
                    coins = 0;
                    exitRequested = false;
                }
                needsRedraw = true;
                gameMode = phase;

                return;
            case 8:
                elapsed = 0;
                if (player.getActiveUnit().isActive()) {
                    if (!introDone) {
                        armorType = 5;
                        setSelection(4, 11);
                    }
                } else {
                    canAct = false;
                    if (armorType != 1) {
                        setSelectedTop(4);
                    }
                }
                needsRedraw = true;
                gameMode = phase;
                return;
            case 9:
                if (player.getActiveUnit().isActive()) {
                    if (!introDone) {
                        // 52 seeds the mode-9 countdown in updateGame2, which allows six
                        // decrements of 10 before exit.
                        ammo = 52;
                        exitRequested = false;
                        armorType = 5;
                        setSelection(4, 11);
                    } else {
                        exitRequested = true;
                    }
                } else {
                    ammo = 52;
                    exitRequested = false;
                }
                needsRedraw = true;

                gameMode = phase;
                return;
            case 10:
                needsRedraw = true;
                if (player.stage > 5) {
                    armorType = -1;
                    setSelectedTop(4);
                }
                gameMode = phase;
                return;
            case 11:
                showOverlay = false;
                needsRedraw = true;
                armorType = -1;
                setSelectedTop(4);
                gameMode = phase;
                introDone = false;
                canAct = true;
                delayFrames = 0;
                return;
            case 12:
                // Runs only on entry from another mode. This keeps a repeated setPhase(12) from
                // calling player.finish again, double-counting stats[8] or stats[9], or replaying
                // the effect. Effect 21 plays when player2 has won, 22 otherwise, with 100 passed
                // in fastMode.
                if (gameMode != 12) {
                    elapsed = 0;
                    player.finish();
                    if (player.stage == 6 && !player2.isBoss()) {
                        stats[8]++;
                    }

                    if (player2.hasWon()) {
                        if (player.stage == 6) {
                            stats[9]++;
                        }

                        playEffect(0, 21, 1, fastMode ? 100 : 0, 0);
                    } else {
                        playEffect(0, 22, 1, fastMode ? 100 : 0, 0);
                    }
                }

                if (player.autoMode) {
                    canAct = true;
                }
                needsRedraw = true;

                armorType = 5;
                setSelection(4, 11);
                gameMode = phase;

                return;
            case 13:
            case 14:
                canAct = false;
                needsRedraw = true;
                // gameMode is stored before startTurn and computeStats run, so both see the new
                // mode.
                gameMode = phase;
                startTurn();
                armorType = -1;

                setSelection(1, -1);
                abortFlag = true;
                computeStats();
                return;
            case 15:
                needsRedraw = true;
                needsFullRedraw = true;
                blocked = false;

                setSelection(1, 6);
                gameMode = phase;
                return;
            case 16:
                needsRedraw = true;
                canAct = false;
                armorType = -1;
                gameMode = phase;
                setSelection(-1, -1);

                String message;
                // Picks text 66 when the win count is above 1, otherwise 65. The text is prefixed
                // with a newline when a message is already shown, so it starts on its own line.
                if (player.getWinCount() > 1) {
                    message = GameCanvas.getText(66);
                } else {
                    message = GameCanvas.getText(65);
                }

                if (getMessage() != null && getMessage().length() >= 1) {
                    showMessage("\n" + message, false);
                } else {
                    showMessage(message, false);
                }
                return;
            case 18:
                endFrame = 0;
                setSelection(-1, -1);
                gameMode = phase;
                needsRedraw = true;
                needsFullRedraw = true;
                return;
            case 21:
                endFrame = 0;
                setSelection(1, -1);
                gameMode = phase;
                needsRedraw = true;
                needsFullRedraw = true;
                GameCanvas.reset();
                return;
            case 22:
                endFrame = 0;
                setSelection(1, 5);
                gameMode = phase;
                needsRedraw = true;
                needsFullRedraw = true;
                break;
            default:
                break;
        }
    }

    /**
     * Advances the active unit's status. Statuses 0 to 2 become 3, 3 becomes 2, and 4 and 5 are
     * rewritten unchanged, while other values are ignored. The unit is redrawn and flag bits are
     * ORed into Battle.unitFlags, and in autoMode the view scrolls by the new status. For example,
     * status 1 becomes 3 and calls scrollUp(3).
     */
    private static void handleItemUse() {
        switch (player.getActiveUnit().status) {
            case 0:
            case 1:
            case 2:
                player.getActiveUnit().setStatus(3);
                player.drawUnit(GameCanvas.graphics, 2, player.activeIndex);
                // ORs the unit type modulo 9 into the flags, which is 0 to 8 for a non-negative
                // type. Status 4 ORs a fixed constant instead.
                Battle.unitFlags[player.activeIndex] |= player.units[player.activeIndex].data.type % 9;
                if (player.autoMode) {
                    scrollUp(3);
                }
                break;
            case 3:
                player.getActiveUnit().setStatus(2);
                player.drawUnit(GameCanvas.graphics, 2, player.activeIndex);
                Battle.unitFlags[player.activeIndex] |= player.units[player.activeIndex].data.type % 9;
                if (player.autoMode) {
                    scrollUp(2);
                }
                break;
            case 4:
                player.getActiveUnit().setStatus(4);
                player.drawUnit(GameCanvas.graphics, 4, player.activeIndex);
                Battle.unitFlags[player.activeIndex] |= 262144;
                if (player.autoMode) {
                    scrollUp(4);
                }
                break;
            case 5:
                player.getActiveUnit().setStatus(5);
                player.drawUnit(GameCanvas.graphics, 2, player.activeIndex);
                Battle.unitFlags[player.activeIndex] |= player.units[player.activeIndex].data.type % 9;
                if (player.autoMode) {
                    scrollUp(5);
                }
                break;
            default:
                break;
        }
    }

    /**
     * If any of resources 5, 11 or 18 is negative, it drops the selection, saves the slot data and
     * jumps to phase 8. Otherwise it accumulates frame time in endFrame.
     */
    private static void checkTimeout() throws Exception {
        if (GameCanvas.loadedResources[5] < 0 || GameCanvas.loadedResources[11] < 0 || GameCanvas.loadedResources[18] < 0) {
            setSelection(-1, -1);
            needsFullRedraw = true;
            endFrame = 0;
            needsRedraw = true;
            flagU = true;

            packSlotData(false);
            setPhase((byte) 8);

            return;
        }

        endFrame += GameCanvas.frameDelta;
        // endFrame is not reset here, so once it reaches 300 every later call reapplies the
        // selection. With a frameDelta of 50, the sixth call reaches 300.
        if (endFrame >= 300) {
            setSelection(1, -1);
        }
    }

    /**
     * Settles a turn after player.update. player.update receives true only when the phase is not
     * changing and alternate is set. A changePhase value of false records the result without
     * moving to another phase. The outcome depends on player2's health and on whether every player
     * unit is down.
     */
    private static void endTurn(boolean changePhase, boolean alternate) throws Exception {
        player.update(!changePhase && alternate);
        // Stays 1 unless some unit is non-null, has health above 0 and is not dead. With no units
        // at all, every unit counts as down.
        int allDefeated = 1;
        for (int i = 0; i < player.unitCount; i++) {
            if (player.units[i] != null && player.units[i].getHealth() > 0 && !player.units[i].isDead()) {
                allDefeated = 0;
                break;
            }
        }
        // forceWin takes this branch once and is cleared, so it is consumed by a single call.
        if ((player2.getHealth() > 0 && allDefeated != 0) || forceWin) {
            roundWon = true;
            if (forceWin) {
                forceWin = false;
            }
            if (player.side == 0) {
                roundNumber = 1;
                if (player.battleType == 1) {
                    int stageId = gameState[6];
                    // The first pair of the row, columns 7 and 8, is the reward for this outcome.
                    rewardId = rewardTable[stageId][7];
                    rewardValue = rewardTable[stageId][8];
                    successCount++;
                }
                if (player.battleType == 2 && player.units[1].getHealth() == 0 && alternate) {
                    rewardId = 1;
                }
            } else if (player.battleType == 1 && player.side == 1) {
                rewardId = player2.getHealth();
            }
            if (changePhase) {
                setPhase((byte) 13);
                playEffect(0, 1, 1, fastMode ? 100 : 0, 0);
            }
            resultState = 1;
            return;
        }
        if (player2.getHealth() <= 0) {
            int rewarded = 0;
            roundWon = false;
            if (player.side == 0) {
                if (player.battleType == 1) {
                    if (!alternate) {
                        int stageId = gameState[6];
                        int rewardCount = rewardTable[stageId][6];
                        // rewards are stored as (id, value) pairs starting at column 7
                        if (roundNumber > 0 && roundNumber <= rewardCount) {
                            // Reward pairs start at column 7, and column 6 holds their count. For
                            // example, roundNumber 2 reads columns 9 and 10 and is taken only when
                            // the count is at least 2.
                            rewardId = rewardTable[stageId][7 + (roundNumber - 1) * 2];
                            rewardValue = rewardTable[stageId][7 + (roundNumber - 1) * 2 + 1];
                            rewarded = 1;
                        }
                        if (rewarded != 0) {
                            successCount++;
                        } else {
                            failCount++;
                        }
                    }
                } else {
                    if (player.battleType == 2 && alternate) {
                        rewardId = 0;
                    }
                    // Outside battleType 1, rounds 1 to 3 are rewarded. When gameState[4] is 2,
                    // only round 1 is rewarded. In battleType 1 with alternate set, nothing is
                    // rewarded and failCount is not touched.
                    if (roundNumber <= 3) {
                        if (gameState[4] != 2) {
                            rewarded = 1;
                        } else if (roundNumber == 1) {
                            rewarded = 1;
                        } else {
                            rewarded = 0;
                        }
                    }
                }
                if (rewarded != 0) {
                    if (changePhase) {
                        setPhase((byte) 13);
                        playEffect(0, 1, 1, fastMode ? 100 : 0, 0);
                    }
                } else if (changePhase) {
                    setPhase((byte) 14);
                    playEffect(0, 2, 1, fastMode ? 100 : 0, 0);
                }
                resultState = 1;
                return;
            }
            // Off side 0, the slot's score is checked against column 4 of the stage row. When
            // gameState[4] is 1 and the score falls short, the turn ends in phase 14 and
            // resultState is left as it was.
            int requiredScore = stageTable[gameState[6]][4];
            if (gameState[4] == 1 && scoreTable[currentSlot][1] < requiredScore) {
                if (changePhase) {
                    setPhase((byte) 14);
                    playEffect(0, 2, 1, fastMode ? 100 : 0, 0);
                }
                return;
            }
            hasDoubleJump = false;
            if (changePhase) {
                player.end();
                setPhase((byte) 15);
                return;
            }
        } else {
            hasDoubleJump = false;
            if (changePhase) {
                player.end();
                // A finished battle goes to phase 16, and no next-round setup is done.
                if (player.isFinished()) {
                    setPhase((byte) 16);
                    return;
                }
            }
            if (player.hasNextRound()) {
                if (changePhase) {
                    setPhase((byte) 1);
                }
                // Forces an immediate repaint with counters and selections suppressed. This runs
                // even when changePhase is false, and in that case finishRound is skipped.
                autoFire = true;
                needsRedraw = true;
                updateGame2();
                if (changePhase) {
                    finishRound(12);
                    return;
                }
            } else if (changePhase) {
                setPhase((byte) 1);
            }
        }
    }

    /**
     * Arms an effect from frame 0 and marks it active, started and visible. Only type 1 sets a
     * duration, so any other type reuses the previous effectDuration.
     */
    private static void startEffect(int type) {
        effectFinished = false;
        effectActive = true;
        effectFrame = 0;
        effectType = type;
        switch (effectType) {
            case 1:
                effectDuration = 32;
                break;
            default:
                break;
        }
        effectStarted = true;
        effectVisible = true;
    }
}
