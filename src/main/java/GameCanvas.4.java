import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas for the 128×160 game screen. Nearly all state is static and shared by every instance.
 * paintScreen repaints the whole board only when flagged, and otherwise draws the per-state
 * overlay over what is already on screen.
 */
public final class GameCanvas extends Canvas implements Runnable, GameListener {

    boolean paused;
    static boolean gameOver = false;
    public static int gameMode = 1;
    static boolean paused2 = false;
    static String errorText = null;
    static int tickCount = 0;
    static int frameCount = 0;
    static boolean busy = false;

    static int frameCounter = 0;

    public static GameCanvas instance = null;
    public static boolean hidden = false;

    static boolean needsFlush;
    static boolean hasPlayedSound;
    public static Sprite2 smallFont;
    public static Sprite2 largeFont;
    static Image backgroundImage;

    static long startTime;
    static int frameCount2;

    public static int currentSlot2;

    public static Graphics graphics;

    public static boolean needsFullRedraw;

    public static boolean isTitleShown;

    public static Player player;

    public static boolean bonusRound;
    public static int currentPlayerId;
    public static int currentStep;
    public static int currentState;

    public static int menuState;

    public static int cameraY;

    static String comboName;
    static int cursorIndex;
    static int activeIndex;

    static boolean bonusFlag;

    static boolean drawDown;

    static boolean bettingOpen;
    static boolean aborted;
    static boolean allowAttack;
    static boolean flipFlag;
    static int attack;
    static int activeSeat;
    static int distance;
    static int actionResult;
    static String errorText2;
    static int frameStep;
    static Sprite2 buttonUp = null;
    static Sprite2 badgeSprite;

    static Sprite2 boardImage = null;
    static Sprite animator;
    static int cooldown;
    static short[][] cardPixels = new short[4][];
    static byte[] cardWidths = new byte[4];
    static byte[] cardHeights = new byte[4];
    static Sprite[] animations = new Sprite[4];
    int lastKeyMask;

    static boolean[] activeFlags = new boolean[4];

    static boolean hasMoved;

    static boolean finishFlag;
    static boolean awaitingMove;

    static String statusText;

    static int targetSeat;
    static long delayStart;
    static int scrollOffset;

    static int clipTop ;

    public static int keyPressCount = 0;

    static int lastIndex = -1;

    static int dealCount;

    static boolean bossEnraged;
    static int combo;
    static int autoTimer = -1;

    static String lastMessage = new String();

    static int animFrame2;

    public static int fontIndex = 0;

    public static int cameraStepX = 0;

    public static int pairRank;

    static HandRank[] handRanks;
    static byte playerTotal;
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

    static final int[] codeTable = {0, 57, 58, 59};

    static final int[] dealCosts;
    static final int[][] levelPrices;
    static final int[] anchorY;
    static final int[] clipX;
    static final int[] slotX;
    static final int[] hitX;
    static final int[] cardXs;
    static final int[] cardYs;
    static final int[] cardIconXs;
    static final int[] boxX;
    static final int[] boxY;
    static final int[] boxW;
    static final int[] pixelXs;
    static final int[] bannerY;

    static int itemSecond;

    static int altMode;

    static final int actionA;

    /**
     * Paint order matters. The optional full redraw comes first, then the overlay for menuState,
     * then the top score strip and the hands. Later steps draw over earlier ones.
     */
    private void paintScreen() {
        // && binds tighter than ||, so flipFlag or paused forces the full redraw whatever
        // menuState and cameraY are. needsFullRedraw alone only counts when neither menuState nor
        // cameraY is 11.
        if (needsFullRedraw && menuState != 11 && cameraY != 11 || flipFlag || paused) {
            drawBackground(0);
            drawBackground(0);
            drawUnitSlots();
            drawCursor();
            drawTurnMarkers();
            drawSlotIcons();
            drawPriceTags();
            if (!bonusRound) {
                // The bottom panel spans y 126 to 160, the screen bottom, with a white line along
                // its top edge.
                graphics.setColor(34398);
                graphics.fillRect(0, 126, 128, 34);
                graphics.setColor(0xFFFFFF);
                drawLine(0, 126, 128, 126);
                buttonUp.drawRegion(graphics, 0, 28, 128 + 16, 0, 0, 0);
            }
            // A suit of -1 marks an empty card, so the icons need both of the first two cards
            // present.
            if (players[currentSlot2].cardSuits[1] != -1 && players[currentSlot2].cardSuits[0] != -1) {
                drawWeaponIcons();
            }

            // States 10 and 5 show endScores. Otherwise slots are drawn without scores, and not at
            // all when aborted.
            if (menuState == 10 || menuState == 5) {
                drawPlayerSlots(endScores, true);
            } else {
                if (!aborted) {
                    drawPlayerSlots(null, true);
                }
            }
            showScore(cursorRow + aliveCount);

            // Clearing both flags here means the next frames draw only the overlays. Any code that
            // needs the board rebuilt must set needsFullRedraw again.
            needsFullRedraw = false;
            flipFlag = false;
        }
        switch (menuState) {
            case 1:
                if (bettingOpen) {
                    drawRow(6);
                }
                break;

            case 2:
                // Only autoTimer values 1 to 9 draw the overlay, so the initial -1 means it is
                // off.
                if (autoTimer < 10 && autoTimer > 0) {
                    graphics.setColor(0x00000000);
                    // s runs from -128 to 126 in steps of 2. Each pass draws one line of each
                    // diagonal direction across the full 128×160 screen.
                    for (int s = -128; s < 128; s += 2) {
                        drawLine(s, 0, s + 160, 160);
                        drawLine(128 - s, 0, 128 - s - 160, 160);
                    }
                    largeFont.setStyle(0);
                    largeFont.draw(graphics, readText(0, 199), 64, 50, 1);
                    largeFont.setStyle(4);
                    largeFont.draw(graphics, new StringBuffer().append("$").append(bonus).append(" / $").append(attackRange).toString(), 64, 60, 1);
                }
                break;
            case 3:
                // On frameStep 1 every player's bet and totalBet are reset before anything else in
                // this state is drawn.
                if (frameStep == 1) {
                    for (int index = 0; index < playerTotal; ++index) {
                        players[index].bet = 0;
                        players[index].totalBet = 0;
                    }
                }
                if (!aborted) {
                    // players that are out of this hand
                    int outCount = 0;
                    for (int index = 0; index < playerTotal; ++index) {
                        if (players[index].getScore() == 0 || players[index].folded || players[index].eliminated) {
                            ++outCount;
                        }
                    }

                    // "At most one player left" triggers the showdown drawing. For example, with
                    // playerTotal 5 it fires once 4 players are out through a zero score, folding
                    // or elimination.
                    if (outCount >= playerTotal - 1) {
                        drawHands();
                        drawWeaponIcons();
                        drawPlayerSlots(null, true);

                        if (frameStep == 0) {
                            needsFullRedraw = true;
                        }
                    }
                    // The animation is only advanced once cooldown reaches 64.
                    if (cooldown >= 64) {

                        if (animator != null && animator.active) {
                            pushClip();
                            if (bonusRound) {
                                if (cursorIndex == 2) {
                                    setClipRect(animator.bounds[0], animator.bounds[1], 66, 17);
                                } else {
                                    setClipRect(animator.bounds[0], animator.bounds[1], 22, 17);
                                }
                            } else {
                                if (cursorIndex == 2) {
                                    setClipRect(animator.bounds[0], animator.bounds[1], 45, 22);
                                } else {
                                    setClipRect(animator.bounds[0], animator.bounds[1], 15, 22);
                                }
                            }
                            // Repainting the background inside the clip erases the previous
                            // animation frame before update draws the next one.
                            drawBackground(0);
                            animator.update();
                            animator.setPosition(0, 0);
                            popClip();
                        }

                        if (!animator.active) {
                            drawUnitSlots();
                        }
                    }
                    if (outCount < playerTotal - 1) {
                        if (cursorIndex != 1) {
                            pushClip();
                            int textY = 31;
                            if (bonusRound) {
                                textY = textY + 2;
                            }

                            // Only cursorIndex 2 to 4 reach this line, because 1 is excluded
                            // above, so codeTable[1..3] are read here. A value outside 1..4 would
                            // throw ArrayIndexOutOfBoundsException.
                            largeFont.setText(readText(0, codeTable[cursorIndex - 1]));
                            // Sprite2.height is read right after setText, which is the measuring
                            // pattern this class relies on. The clip is one pixel taller than the
                            // text line.
                            setClipRect(0, textY + 2, 128, Sprite2.height + 1);
                            largeFont.setStyle(0);
                            // The text for cursorIndex 4 is hidden while cooldown is negative.
                            // Every other index is always drawn.
                            if (cooldown >= 0 || cursorIndex != 4) {
                                largeFont.draw(graphics, readText(0, codeTable[cursorIndex - 1]), 128 / 2, textY + 2, 1);
                            }
                            popClip();
                        }
                    }
                }
                break;
            case 4:

                if (!aborted && !players[activeSeat].skipped && !players[activeSeat].waiting) {

                    if (bonusFlag) {
                        if (isTitleShown) {

                            drawRow(attack);
                            isTitleShown = false;
                            drawFramedBox(19, 30, 90, 60, 0, 0x00ffffff);
                            smallFont.setStyle(0);
                            if (gameOver) {
                                smallFont.drawCentered(graphics, wrapText(readText(0, 293), 21), 128 / 2, 39, 1);
                            } else {
                                smallFont.drawCentered(graphics, wrapText(readText(0, 40), 20), 128 / 2, 39, 1);
                            }
                            // The option chosen by drawDown is drawn in style 2 and the other in
                            // style 1. The second setStyle swaps them for the right-hand label.
                            largeFont.setStyle(drawDown ? 2 : 1);
                            largeFont.draw(graphics, readText(0, 192), 36, 75, 4);

                            largeFont.setStyle(!drawDown ? 2 : 1);
                            largeFont.draw(graphics, readText(0, 193), 92, 75, 8);

                            // Both labels are measured through setText and the static
                            // Sprite2.width. The widths must be read right after each setText,
                            // before the next one overwrites them.
                            largeFont.setText(readText(0, 192));
                            int leftWidth = Sprite2.width;
                            largeFont.setText(readText(0, 193));
                            int rightWidth = Sprite2.width;
                            largeFont.setStyle(4);
                            if (drawDown) {
                                // The markers sit just outside the selected label. With leftWidth
                                // = 20 the right marker of the left option lands at x = 57. For
                                // the right option it lands at 85 - rightWidth.
                                largeFont.drawImage(graphics, 30, 37 + leftWidth + 0, 75, 0);
                                largeFont.drawImage(graphics, 28, 29, 75, 0);
                            } else {
                                largeFont.drawImage(graphics, 30, 93, 75, 0);
                                largeFont.drawImage(graphics, 28, 85 - rightWidth + 0, 75, 0);
                            }
                        }
                    } else {
                        if (attack != 0) {
                            drawRow(attack);
                        }
                    }
                }
                break;

            case 5:
                paintResults();
                break;
            case 6:
                if (allowAttack) {
                    drawPriceTags();
                } else {

                    if (!allowAttack) {
                        if (bonusRound) {

                            if (animations[activeIndex] != null) {

                                if (animations[activeIndex].active) {
                                    pushClip();
                                    setClipRect(animations[activeIndex].bounds[0], animations[activeIndex].bounds[1], 128 - animations[activeIndex].bounds[0], animations[activeIndex].bounds[3] - 15);
                                    animations[activeIndex].nextFrame();
                                    drawBackground(0);
                                    // This clip nests inside the previous one. The two pushClip
                                    // calls here are matched by the two popClip calls after
                                    // showScore.
                                    pushClip();
                                    setClipRect(animations[activeIndex].bounds[0], animations[activeIndex].bounds[1], animations[activeIndex].bounds[2], animations[activeIndex].bounds[3]);

                                    animations[activeIndex].setPosition(0, 0);
                                    animations[activeIndex].update();
                                    drawTurnMarkers();
                                    drawPriceTags();
                                    // hasPlayedSound makes startStage(6) run once per animation
                                    // instead of on every frame. Flag values 0, 1 and 2 all lead
                                    // to it.
                                    if (!hasPlayedSound) {
                                        if (!aborted) {

                                            if (animations[activeIndex].flags[0] == 2) {
                                                startStage(6);
                                                hasPlayedSound = true;
                                            } else if (animations[activeIndex].flags[0] == 1) {
                                                hasPlayedSound = true;
                                                startStage(6);
                                            } else if (animations[activeIndex].flags[0] == 0) {
                                                hasPlayedSound = true;
                                                startStage(6);
                                            }
                                        }
                                    }
                                    bossEnraged = true;
                                    showScore(cursorRow);
                                    popClip();
                                    popClip();
                                } else {
                                    needsFullRedraw = true;
                                }
                            }
                        } else {
                            if (!awaitingMove && cameraY == 6) {
                                setClipRect(0, 8, 128, 152);
                                drawPriceTags();
                            }
                            if (cameraY == 6) {
                                smallFont.setStyle(0);
                                smallFont.draw(graphics, readText(0, 139), GameListener.textAnchors[3][0], GameListener.textAnchors[3][1], 1);
                            }
                        }
                        String amountText = "";

                        // Outside the bonus round the action text needs awaitingMove to be false.
                        // Inside it, the animation flag must be 0, 1 or 2 and cameraY must be 6.
                        if ((!bonusRound && !awaitingMove) || (bonusRound && (animations[activeIndex].flags[0] == 0 || animations[activeIndex].flags[0] == 2 || animations[activeIndex].flags[0] == 1) && cameraY == 6)) {
                            smallFont.setStyle(0);
                            String actionText;
                            if (finishFlag) {
                                actionText = new String(statusText);
                                if (actionResult == 2) {
                                    amountText = (new StringBuffer()).append("$").append(players[activeSeat].bet).toString();
                                } else if (actionResult == 5) {
                                    amountText = (new StringBuffer()).append("$").append(players[activeSeat].bet).toString();
                                }
                            } else if (actionResult == 2) {
                                actionText = readText(0, 208);
                                amountText = (new StringBuffer()).append("$").append(players[activeSeat].bet).toString();
                            } else if (actionResult == 5) {
                                actionText = readText(0, 209);
                                amountText = (new StringBuffer()).append("$").append(players[activeSeat].bet).toString();
                            } else if (actionResult == 1) {
                                actionText = readText(0, 210);
                            } else if (actionResult == 4) {
                                actionText = readText(0, 211);
                            } else if (actionResult == 3) {
                                actionText = readText(0, 212);
                            } else {
                                // This break leaves the whole switch, not just the if chain. An
                                // unrecognised actionResult (with finishFlag false) therefore also
                                // skips the name line, the tickCount handling and checkLevelEnd
                                // below.
                                break;
                            }

                            actionText = actionText.toUpperCase();
                            // errorText is only filled while null, so the first action text of a
                            // turn sticks until errorText is cleared elsewhere. A later
                            // actionResult does not replace it.
                            if (errorText == null) {
                                errorText = actionText;
                                if (amountText.compareTo("") != 0) {
                                    errorText = (new StringBuffer()).append(errorText).append(" ").append(amountText).toString();
                                }
                            }
                        }

                        // In the bonus round, when currentPlayerId equals itemSecond, the name
                        // comes from seat 0. Otherwise it comes from seat distance.
                        String message = (new StringBuffer()).append(players[currentPlayerId == itemSecond && bonusRound ? 0 : distance].name).append(" ... ").toString();
                        // In the bonus round, tickCount is pinned at 8 while errorText is still
                        // null. That makes the checkLevelEnd call below run on every such frame
                        // instead of once.
                        if (bonusRound && tickCount >= 8 && errorText == null) {
                            tickCount = 8;
                        }
                        // The action text is appended to the name only from tick 8 onwards. Before
                        // that only "name ..." is shown.
                        if (tickCount >= 8 && errorText != null) {
                            message = (new StringBuffer()).append(message).append(errorText).toString();
                        }
                        if (tickCount == 8) {
                            checkLevelEnd();
                        }

                        drawMessage(message);
                    }
                }
                break;

            case 8:
                if (hasMoved) {
                    drawRow(6);
                } else if (cameraY == 8) {
                    if (bonusRound) {
                        if (!players[activeIndex].eliminated) {
                            if (activeFlags[activeIndex]) {
                                boardImage.drawImage(graphics, 13, 3, 9, 0);
                                drawButton(players[activeIndex].cardRanks[0], 10, 20, players[activeIndex].cardSuits[0], 10, 11);
                                boardImage.drawImage(graphics, 13, 18, 9, 0);
                                drawButton(players[activeIndex].cardRanks[1], 25, 20, players[activeIndex].cardSuits[1], 25, 11);
                                if (gameMode == 1) {
                                    boardImage.drawImage(graphics, 13, 33, 9, 0);
                                    drawButton(players[activeIndex].cardRanks[2], 40, 20, players[activeIndex].cardSuits[2], 40, 11);
                                    boardImage.drawImage(graphics, 13, 48, 9, 0);
                                    drawButton(players[activeIndex].cardRanks[3], 55, 20, players[activeIndex].cardSuits[3], 55, 11);
                                }
                                drawUnitSlots();
                            } else {
                                boardImage.drawImage(graphics, 15, 3, 9, 0);
                                boardImage.drawImage(graphics, 15, 18, 9, 0);

                                smallFont.draw(graphics, readText(0, 29), 18, 39, 3);
                            }
                        }

                    } else {
                        // The loop stops before seat playerTotal - 1, so that seat's cards are
                        // never drawn here.
                        for (int seat = 0; seat < playerTotal - 1; ++seat) {
                            if (!players[seat].eliminated && activeFlags[seat]) {
                                // Cards step 15 px apart. gameMode 1 draws four cards per seat and
                                // any other mode draws two.
                                boardImage.drawImage(graphics, 13, slotX[seat], hitX[seat], 0);
                                drawButton(players[seat].cardRanks[0], cardIconXs[seat], boxX[seat], players[seat].cardSuits[0], cardXs[seat], cardYs[seat]);
                                boardImage.drawImage(graphics, 13, slotX[seat] + 15, hitX[seat], 0);
                                drawButton(players[seat].cardRanks[1], cardIconXs[seat] + 15, boxX[seat], players[seat].cardSuits[1], cardXs[seat] + 15, cardYs[seat]);
                                if (gameMode == 1) {
                                    boardImage.drawImage(graphics, 13, slotX[seat] + 30, hitX[seat], 0);
                                    drawButton(players[seat].cardRanks[2], cardIconXs[seat] + 30, boxX[seat], players[seat].cardSuits[2], cardXs[seat] + 30, cardYs[seat]);
                                    boardImage.drawImage(graphics, 13, slotX[seat] + 45, hitX[seat], 0);
                                    drawButton(players[seat].cardRanks[3], cardIconXs[seat] + 45, boxX[seat], players[seat].cardSuits[3], cardXs[seat] + 45, cardYs[seat]);
                                }

                                drawUnitSlots();
                            }
                        }

                        for (int seat = 0; seat < playerTotal - 1; ++seat) {
                            if (!players[seat].eliminated) {
                                if (!activeFlags[seat]) {
                                    smallFont.setStyle(2);
                                    // Seats 0 and 1 use anchor 4 and the remaining seats use
                                    // anchor 8.
                                    if (seat < 2) {
                                        smallFont.draw(graphics, readText(0, 29), boxY[seat], boxW[seat], 4);
                                    } else {
                                        smallFont.draw(graphics, readText(0, 29), boxY[seat], boxW[seat], 8);
                                    }
                                }
                            }
                        }
                    }

                    pushClip();
                    setClipRect(0, 0, 128, 160);
                    smallFont.setStyle(0);
                    smallFont.draw(graphics, wrapText(readText(0, 127), 20), 1, 1, 0);
                    popClip();
                }
                break;
            case 10: {
                showScore(aliveCount);
                int[] scores = new int[playerTotal];

                for (int index = 0; index < playerTotal; ++index) {
                    // Each score is shown relative to pageOffsets. playerTotal must not exceed 5,
                    // the length of pageOffsets.
                    scores[index] = players[index].getScore() - pageOffsets[index];
                }

                drawPlayerSlots(scores, true);
                break;
            }
            case 11:
                resetScreen();
                // Progress frames 1..10 return early, so the score strip and hand drawing at the
                // end of the method are skipped while the bar is shown.
                if (frameCount2 > 0 && frameCount2 < 11) {
                    drawProgressBar(frameCount2, 11);
                    return;
                }
                break;
            case 14:
                pushClip();

                if (bonusRound) {
                    drawSlotIcons();
                }
                largeFont.setStyle(0);

                largeFont.draw(graphics, comboName, 64, 31, 1);
                popClip();
                break;
            case 15:
                if (cameraY == 15) {
                    smallFont.setStyle(0);
                    smallFont.setText(readText(0, players[targetSeat].labelId));
                    // seat position on screen, counted from the local player
                    int seatPos = targetSeat == 0 ? 4 - currentSlot2 : (currentSlot2 == 4 ? 0 : currentSlot2 + 1) > targetSeat ? (currentSlot2 == 4 ? 0 : currentSlot2 + 1) - targetSeat : targetSeat - (currentSlot2 == 4 ? 0 : currentSlot2 + 1);
                    int boxWidth = Sprite2.width + 5;
                    int boxHeight = Sprite2.height + 6;
                    int left;
                    // The bubble is text width + 5 by text height + 6. Its left edge is clamped to
                    // 0 so a long name never starts off-screen.
                    if ((left = anchorY[seatPos] - boxWidth) < 0) {
                        left = 0;
                    }
                    drawFramedBox(left, clipX[seatPos] - boxHeight, boxWidth, boxHeight, 15012884, 9309710);
                    // The tail sits 10 px left of the anchor. It moves 5 px right for seat
                    // position 0 and a further 10 px left for seat position 1.
                    int tailX = anchorY[seatPos] - 10;
                    if (seatPos == 0) {
                        tailX += 5;
                    }
                    if (seatPos == 1) {
                        tailX -= 10;
                    }
                    drawCardBack(tailX, clipX[seatPos], seatPos == 0 ? 1 : 0, 15012884, 9309710);
                    smallFont.draw(graphics, readText(0, players[targetSeat].labelId), left + 3, clipX[seatPos] - boxHeight + 3, 4);
                }
                break;

            case 16:
                if (cameraY == 16 && !bonusRound && !dealt) {

                    if (frameStep == 1) {
                        int inPlay = 0;
                        for (int index = 0; index < playerTotal; ++index) {
                            if (!players[index].folded && !players[index].eliminated) {
                                ++inPlay;
                            }
                        }
                        // The card slots are drawn only when more than one player is still in the
                        // hand.
                        if (inPlay != 1 && cameraY == 16) {
                            drawCardSlots(handRanks);
                            if (players[currentSlot2].folded) {
                                drawWeaponIcons();
                            }
                        }
                    }

                    if (errorText2 != null) {
                        String text = (new StringBuffer()).append(errorText2).append(" ").append(lastMessage).toString();

                        smallFont.setStyle(1);
                        smallFont.setText(text);

                        // The white rectangle is one pixel wider and taller than the dark one on
                        // top of it. This leaves a 1 px border on the right and bottom edges only.
                        fillRectColored(0, 0, Sprite2.width + 7, Sprite2.height + 5, 0xffffff);
                        fillRectColored(0, 0, Sprite2.width + 6, Sprite2.height + 4, 0x171734);

                        smallFont.drawCentered(graphics, text, (Sprite2.width >> 1) + 3, 2, 1);
                    }

                    // The win bubble appears only once 2000 ms have passed since delayStart.
                    if ((System.currentTimeMillis() - delayStart) >= 2000L) {
                        smallFont.setStyle(0);
                        smallFont.setText("I WIN");
                        // Same seat-to-screen mapping as the name bubble, applied to activePlayer.
                        // For example, currentSlot2 = 4 and activePlayer = 3 give a next slot of
                        // 0, so seatPos is 3.
                        int seatPos = activePlayer == 0 ? 4 - currentSlot2 : (currentSlot2 == 4 ? 0 : currentSlot2 + 1) > activePlayer ? (currentSlot2 == 4 ? 0 : currentSlot2 + 1) - activePlayer : activePlayer - (currentSlot2 == 4 ? 0 : currentSlot2 + 1);

                        int boxWidth = Sprite2.width + 5;
                        int boxHeight = Sprite2.height + 6;
                        int left;
                        if ((left = anchorY[seatPos] - boxWidth) < 0) {
                            left = 0;
                        }
                        drawFramedBox(left, clipX[seatPos] - boxHeight, boxWidth, boxHeight, 15012884, 9309710);
                        int tailX = anchorY[seatPos] - 10;
                        if (seatPos == 0) {
                            tailX += 5;
                        }
                        if (seatPos == 1) {
                            tailX -= 10;
                        }
                        drawCardBack(tailX, clipX[seatPos], seatPos == 0 ? 1 : 0, 15012884, 9309710);
                        badgeSprite.drawImage(graphics, 11, left + 7, clipX[seatPos] - boxHeight + 3, 0);
                    }
                }
                break;
            default:
                break;
        }
        // Any frame where cameraY has moved off menuState (other than into 6) schedules a full
        // redraw for the next paint.
        if (cameraY != menuState && cameraY != 6) {
            needsFullRedraw = true;
        }

        if (isPaused()) {
            pushClip();
            // The score strip is limited to the top 8 pixel rows.
            setClipRect(0, 0, 128, 8);
            if (!aborted) {
                if (menuState == 5 || menuState == 10 || menuState == 16) {
                    showScore(aliveCount);
                } else {
                    showScore(cursorRow);
                }
            }
            popClip();
        }

        if (!aborted && needsFlush) {
            drawHands();
        }
        if (needsFlush) {
            drawHands();
        }
    }

    private static void paintHelp() {
        if (!needsFullRedraw) {
            return;
        }

        drawBackground(1);
        largeFont.setStyle(4);
        largeFont.drawCentered(graphics, readText(0, 220), 64, 8, 1);
        largeFont.drawCentered(graphics, readText(0, 221), 64, 8 + 10, 1);
        smallFont.setUnderline(1);
        smallFont.setStyle(0);
        smallFont.drawCentered(graphics, readText(0, 316), 64, 30, 1);
        smallFont.setUnderline(0);
        smallFont.setStyle(2);
        smallFont.drawCentered(graphics, readText(0, 127), 64, 150, 1);
        // needsFullRedraw is cleared only once currentStep reaches currentState. Until then the
        // help page repaints on every frame.
        if (currentStep == currentState) {
            needsFullRedraw = false;
        }
    }

    private static void paintLevelSelect() {
        if (needsFullRedraw && currentStep == 6) {
            drawBackground(1);
            // The stored level is 0-based and is shown 1-based. levelPrices[level] needs two
            // entries and dealCosts one entry per level.
            String text = (new StringBuffer()).append(readText(0, 198)).append(" ").append(player.level + 1).toString();
            largeFont.setStyle(4);
            largeFont.draw(graphics, text, 64, 5, 1);
            text = (new StringBuffer()).append("$").append(levelPrices[player.level][0]).append(" / $").append(levelPrices[player.level][1]).toString();
            largeFont.setStyle(0);
            largeFont.draw(graphics, readText(0, 199), 64, 19, 1);
            largeFont.setStyle(4);
            largeFont.draw(graphics, text, 64, 19 + Sprite2.height + 3, 1);

            for (int card = 0; card < 4; ++card) {
                // DirectGraphics.drawPixels with format 4444 reads ARGB 4444 shorts, and the true
                // argument keeps their alpha. Scanlength equals the width, so each cardPixels
                // entry must hold at least width × height values. The y value bottom-aligns each
                // card at bannerY + 9: for example, bannerY 60 and height 7 give a top of 62.
                DirectUtils.getDirectGraphics(graphics).drawPixels(cardPixels[card], true, 0, cardWidths[card], pixelXs[card], bannerY[card] + 9 - cardHeights[card], cardWidths[card], cardHeights[card], 0, 4444);
            }

            text = (new StringBuffer()).append("$").append(dealCosts[player.level]).toString();
            largeFont.setStyle(0);
            largeFont.draw(graphics, readText(0, 23), 64, 97, 1);
            largeFont.setStyle(4);

            largeFont.draw(graphics, text, 64, 110, 1);
            smallFont.setUnderline(0);
            smallFont.setStyle(2);

            smallFont.drawCentered(graphics, readText(0, 127), 64, 150, 1);

            needsFullRedraw = false;
        }
    }

    private static void paintStats() {
        String text;
        if (currentStep == 7 && needsFullRedraw) {
            // Players matching actionA or altMode get the one-line total screen instead of the
            // statistics page.
            if (currentPlayerId != actionA && currentPlayerId != altMode) {
                drawBackground(1);
                smallFont.setUnderline(1);
                smallFont.setStyle(0);
                largeFont.setStyle(4);
                largeFont.draw(graphics, readText(0, 219), 64, (13 * 2) + 2, 1);

                // The zero guard keeps an empty record from dividing by zero. Integer division
                // truncates, so total 250 over count 3 shows 83.
                int average = player.count == 0 ? 0 : player.total / player.count;
                text = formatString(readText(0, 314), (new StringBuffer()).append("").append(player.total).toString(),
                        (new StringBuffer()).append("").append(player.count).toString(),
                        (new StringBuffer()).append("").append(average).toString(), "", "");
                largeFont.setStyle(0);

                smallFont.drawCentered(graphics, text, 64, 50, 1);
                // A zero goal shows 0%. Otherwise 100 × progress / goal truncates: progress 3 of 8
                // shows 37. 100 × progress overflows int once progress passes about 21 million.
                int percent = player.goal == 0 ? 0 : (100 * player.progress) / player.goal;
                text = formatString(readText(0, 315), (new StringBuffer()).append("").append(percent).toString(), "", "", "", "");
                smallFont.drawCentered(graphics, text, 64, 91, 1);
                smallFont.setUnderline(0);
                setLabels(readText(0, 217), readText(0, 216));
            } else {
                drawBackground(0);
                drawBackground(1);
                largeFont.setText(readText(0, 119));
                smallFont.setText(readText(0, 305));
                smallFont.setStyle(0);
                largeFont.setStyle(4);
                largeFont.draw(graphics, readText(0, 119), 64, 22 + 12, 1);
                smallFont.setText(readText(0, 305));
                smallFont.setStyle(0);
                text = formatString(readText(0, 305),
                        (new StringBuffer()).append("").append(player.total).toString(), "", "", "", "");
                smallFont.drawCentered(graphics, text, 64, 54, 1);
            }
            needsFullRedraw = false;
        }
    }

    private static void showMessage(int textId) {
        checkTimer();
        drawPrompt(115, textId);
    }

    private static void showStatus() {
        checkTimer();
        // Same test as paintStats: those two players get prompt 299 and everyone else 300.
        drawPrompt(115, currentPlayerId != actionA && currentPlayerId != altMode ? 300 : 299);
    }

}
