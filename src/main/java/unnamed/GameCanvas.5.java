/*
 * Draws the screens of a card-table game with the static graphics context and two bitmap fonts,
 * laid out on a 128 by 128 pixel area. drawGameScreen runs in three steps. It repaints the whole
 * table only when a redraw flag is set. It then draws the overlay chosen by menuState2. It
 * finishes with the top bankroll strip and the hand values. Most other screen methods draw only
 * when needsRedraw is set and coins holds their screen code, then clear the flag so later frames
 * skip the work. Shared flags such as needsRedraw, forceRedraw and dirty link these methods to the
 * code that changes game state.
 */
package unnamed;

import com.nokia.mid.ui.DirectUtils;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// This file shows part of the class GameCanvas: the drawing routines for the game, pause, level, stats, scene, intro and credits screens, with their helpers. The rest of the class is in other files. Members used here and declared elsewhere:
// private static void setLabels(String top, String bottom)
// private static void loadStage(int stage)
// private static String formatTemplate(String s1, String s2, String s3, String s4, String s5, String s6)
// private static void pushClip()
// private static void popClip()
// private static void drawFramedRect(int x, int y, int w, int h, int c1, int c2)
// private static void resetCanvas()
// static void drawProgressBar(int value, int max)
// private static void drawTable(int mode)
// private static void drawSeatStatus()
// private static void drawSeatChips()
// private static void showBankroll(int amount)
// private static void drawChipValue(int a, int b, int c, int d, int e, int f)
// private static void drawCardValues()
// private static void drawBets()
// private static void drawSideBets()
// private static void drawDealerMarker()
// private static void drawActionMenu(int kind)
// private static void drawHandValues()
// private static void paintHud()
// private static void drawSuitIcon(int a, int b, int c, int d, int e)
// private static void drawPrompt(int a, int b)
// private static boolean drawDefaultPanel()
// private static void drawTitleBar(String title)
// private static String wrapText(String text, int width)
// private static boolean isOver()
// getText(int, int), setClipRect(int, int, int, int), fillRectColor(int, int, int, int, int), drawSeatValues(int[], boolean)
public final class GameCanvas extends Canvas implements GameListener, Runnable {
    static long timestamp = 0L;
    boolean needsRepaint;
    static boolean paused = false;
    public static int activeSlot = 1;
    static String inputText = "";
    static String promptText = "";
    /**
     * Set once in state 6 from the upper-cased action label plus an optional dollar amount, and
     * kept while non-null so later frames reuse the first text.
     */
    static String pendingMessage = null;
    /**
     * In the state 6 banner, pendingMessage is appended only once this has reached 8; in the bonus
     * layout it is pinned at 8 while no message is pending.
     */
    static int blinkLimit = 0;
    static int frameCount = 0;
    public static int[] keyState = new int[2];
    static boolean soundEnabled;
    static boolean aimLocked;
    static boolean initialized;
    public static Sprite font;
    public static Sprite titleFont;
    static Image backgroundImage;
    static int lifeCount;
    public static Random random = new Random();
    public static int playerIndex;
    public static Graphics graphics;
    /**
     * When true, the next draw call repaints the full screen instead of only its overlay; most
     * screen methods here reset it after drawing.
     */
    public static boolean needsRedraw;
    public static boolean dirty;
    public static Player player;
    public static boolean bonusRound;
    public static int selectedLevel;
    /**
     * Screen code checked by the screen methods here: 6 level info, 7 stats, 10 scene, 11 intro,
     * 13 the last screen; drawPauseOverlay compares it with currentScreen.
     */
    public static int coins;
    public static int currentScreen;
    /**
     * Picks the overlay drawn after the table repaint in drawGameScreen; values 5 and 10 also
     * switch the seat figures to resultScores and the header to bankedGold.
     */
    public static int menuState2;
    /**
     * Compared with menuState2 after each frame; when the two differ and this is not 6, a full
     * repaint is requested.
     */
    public static int cursorX;
    static String message;
    static int cursorX2;
    static int roundNumber;
    static boolean waitingInput;
    static int animTick;
    static int activeBlockSlot;
    static boolean actionActive;
    static boolean selectionConfirmed;
    static boolean isPlayerTurn;
    static boolean gameOver;
    static boolean autoplay;
    static boolean forceRedraw;
    static int actionKind;
    static int activeIndex;
    static int colorIdxB;
    static int cursor;
    String statusText;
    static int menuState;
    static Sprite dealerCardsSprite = null;
    static Sprite chipSprite;
    static Sprite cardImage = null;
    static Sprite iconSprite = null;
    static Sprite arrowSprite = null;
    static Animator actionMenu;
    /**
     * The action menu animation in state 3 only runs once this reaches 64; a negative value hides
     * the state 3 message when cursorX2 is 4.
     */
    static int blinkCounter;
    /**
     * The four-element arrays below are indexed by pile or seat slot 0 to 3.
     */
    static Sprite[] cardPiles = new Sprite[4];
    /**
     * Raw 16-bit ARGB 4444 pixel rows, one array per frame, blitted with the widths and heights in
     * the next two arrays.
     */
    static short[][] frameData = new short[4][];
    static byte[] frameWidths = new byte[4];
    static byte[] frameHeights = new byte[4];
    /**
     * Per-slot animators; in the bonus layout the one at activeBlockSlot is clipped, restored,
     * painted and stepped in state 6.
     */
    static Animator[] animators = new Animator[4];
    int selection;
    /**
     * Per-seat flag that chooses, in state 8, between drawing the seat's cards and drawing text 29
     * in their place.
     */
    static boolean[] isSelected = new boolean[4];
    static boolean isGameOver;
    static boolean isBlinking;
    static boolean isFlickering;
    static String playerName;
    static int focusSeat;
    static int scrollOffset;
    static int scrollLimit;
    public static int totalWins = 0;
    static int lastKey = -1;
    static int keyRepeat;
    int pressedKey = -1;
    static int selectedIndex = -1;
    static int selectedCount;
    static boolean forceRedraw2;
    static int menuIndex;
    static int anchorY = -1;
    static int menuTop;
    public static int scoreLow = 0;
    public static int scoreHigh = 0;
    static byte playerCount;
    static int bankedGold;
    /**
     * Subtracted from each player's remaining amount in state 10 to show the change for the round.
     */
    static int[] roundScores = new int[5];
    static int bankLimit;
    static int bankStart;
    /**
     * Shown at the seats instead of live values while menuState2 is 5 or 10.
     */
    static int[] resultScores = new int[5];
    static int cellSize;
    static int balance;
    static Player[] players;
    /**
     * Text ids for the state 3 message, indexed by cursorX2 - 1; entry 0 (cursorX2 == 1) is never
     * drawn because that case is skipped.
     */
    static final int[] levelMessages = {0, 57, 58, 59};
    /**
     * Maps player.discardLimit to an index into heightTable, which gives the scene title text id.
     */
    static final int[] pathTable;
    /**
     * Dollar amount printed under text 23 on the level screen, indexed by player.discardLimit.
     */
    static final int[] dropSpeeds;
    /**
     * One row per player.discardLimit; the two entries are printed as "$first / $second" under
     * text 199.
     */
    static final int[][] betTable;
    /**
     * Holds text ids passed to getText, indexed through pathTable or directly by animTick.
     */
    static final int[] heightTable;
    /**
     * Anchor points indexed by the seat distance computed in state 15; the label box sits left of
     * and above the point.
     */
    static final int[] slotX;
    static final int[] slotY;
    /**
     * Per-seat card frame origins for state 8; each further card is drawn 15 pixels to the right,
     * so four cards span 0, 15, 30 and 45.
     */
    static final int[] cellX;
    static final int[] cellY;
    static final int[] priceX;
    static final int[] priceY;
    static final int[] bidX;
    static final int[] bidY;
    /**
     * Per-seat anchor for text 29 in state 8; seats 0 and 1 use anchor 4 and the others anchor 8.
     */
    static final int[] iconX;
    static final int[] iconY;
    /**
     * Frame positions on the level screen; each frame's bottom edge is placed at pixelY + 9.
     */
    static final int[] pixelX;
    static final int[] pixelY;
    static int ITEM_SECOND;
    static int ITEM_THIRD;
    static final int TYPE_A;

    /**
     * Draws one frame of the main table. A full repaint happens first when any redraw flag asks
     * for it. The overlay for menuState2 follows. Last come the top header strip and the hand
     * values. State 11 returns early from inside the switch while its progress bar is still
     * filling.
     */
    private void drawGameScreen() {
        // needsRedraw alone does not trigger the full repaint while state 11 is active, since that
        // state clears the canvas and shows a progress bar instead; forceRedraw or needsRepaint
        // still force it.
        if ((needsRedraw && menuState2 != 11 && cursorX != 11) || this.forceRedraw || this.needsRepaint) {
            drawTable(0);
            drawTable(0);

            drawSideBets();
            drawDealerMarker();

            drawSeatStatus();
            drawSeatChips();

            drawBets();

            // The standard layout fills a bottom panel from y 94 to the 128 edge, separates it
            // with a white line at its top and draws the dealer card strip at y 112; the bonus
            // layout skips the panel.
            if (!this.bonusRound) {
                graphics.setColor(34398);
                graphics.fillRect(0, 94, 128, 34);
                graphics.setColor(16777215);
                graphics.drawLine(0, 94, 128, 94);
                dealerCardsSprite.drawRegion(graphics, 0, 28, 112, 0x00000000, 0, 0);
            }

            // A rank of -1 marks an empty card slot, so card values are drawn only once the
            // current player has both of the first two cards.
            if (players[playerIndex].cardRanks[1] != -1 && players[playerIndex].cardRanks[0] != -1) {
                drawCardValues();
            }

            // States 10 and 5 show the stored resultScores; otherwise live values are shown, and
            // not at all once the game is over.
            if ((menuState2 == 10) || (menuState2 == 5)) {
                drawSeatValues(resultScores, true);
            } else {
                if (!GameCanvas.gameOver) {
                    drawSeatValues(null, true);
                }
            }
            // The header shows the sum of both amounts during the full repaint; the strip redraw
            // at the end of the method shows only one of them.
            showBankroll(bankLimit + bankedGold);

            // Clearing both flags makes the next frames draw only the overlay until something
            // requests a repaint again.
            this.needsRedraw = false;
            this.forceRedraw = false;
        }

        // menuState2 values with no case here, such as 7, 9, 12 and 13, get only the common
        // repaint and the end-of-frame steps.
        switch (this.menuState2) {
            case 1:
                if (GameCanvas.isPlayerTurn) {
                    drawActionMenu(6);
                }
                break;

            case 2:
                // Drawn only while anchorY is between 1 and 9 inclusive. Offsets run from -128 to
                // 126 in steps of 2, and each draws two opposite diagonals across the whole area,
                // giving a black crosshatch behind the text.
                if (GameCanvas.anchorY < 10 && GameCanvas.anchorY > 0) {
                    graphics.setColor(0);
                    for (int offset = -128; offset < 128; offset += 2) {
                        graphics.drawLine(offset, 0, offset + 128, 128);
                        graphics.drawLine(128 - offset, 0, 128 - offset - 128, 128);
                    }
                    titleFont.setPalette(0x00000000);
                    titleFont.drawString(graphics, getText(0, 199), 64, 50, 1);
                    titleFont.setPalette(0x00000004);
                    // Prints "$balance / $cellSize", for example "$40 / $200".
                    titleFont.drawString(graphics, new StringBuffer().append("$").append(GameCanvas.balance).append(" / $").append(GameCanvas.cellSize).toString(), 64,
                            60, 1);
                }
                break;

            case 3:
                // With menuState 1, every player's pending amount and trick wins are reset each
                // time this overlay is drawn.
                if (this.menuState == 1) {
                    for (int i = 0; i < GameCanvas.playerCount; i++) {
                        GameCanvas.players[i].pendingAmount = 0;
                        GameCanvas.players[i].trickWins = 0;
                    }
                }

                if (!GameCanvas.gameOver) {
                    // Counts players who are out of play: nothing remaining, doubled or redoubled.
                    int waiting = 0;
                    for (int i = 0; i < GameCanvas.playerCount; i++) {
                        if (GameCanvas.players[i].getRemaining() == 0 || GameCanvas.players[i].isDoubled || GameCanvas.players[i].isRedoubled) {
                            waiting++;
                        }
                    }

                    // When all but at most one player are waiting (for example 3 of 4), the hand
                    // and card values are shown, and in menuState 0 a full repaint is queued for
                    // the next frame.
                    if (waiting >= GameCanvas.playerCount - 1) {
                        drawHandValues();
                        drawCardValues();
                        drawSeatValues(null, true);
                        if (this.menuState == 0) {
                            this.needsRedraw = true;
                        }
                    }

                    if (GameCanvas.blinkCounter >= 64) {
                        // Redrawing the table inside the clip erases the previous animation frame
                        // before the animator steps and paints; without it the moving menu would
                        // leave trails.
                        if (actionMenu != null && actionMenu.active) {
                            pushClip();
                            int clipW;
                            int clipH;
                            if (this.bonusRound) {
                                // The clip width is three times larger when cursorX2 is 2 (66
                                // against 22 in the bonus layout, 45 against 15 otherwise); the
                                // bonus layout also uses a shorter clip height.
                                clipW = (cursorX2 == 2) ? 66 : 22;
                                clipH = 17;
                            } else {
                                clipW = (cursorX2 == 2) ? 45 : 15;
                                clipH = 22;
                            }
                            setClipRect(actionMenu.bounds[0], actionMenu.bounds[1], clipW, clipH);
                            drawTable(0);
                            actionMenu.step();
                            actionMenu.paint(0, 0);
                            popClip();
                        }
                        // Once the menu animation is absent or finished, the side bets are redrawn
                        // in the area it used.
                        if (actionMenu == null || !actionMenu.active) {
                            drawSideBets();
                        }
                    }

                    // The message is shown only while two or more players are still active, and
                    // never for cursorX2 1.
                    if (waiting < GameCanvas.playerCount - 1 && cursorX2 != 1) {
                        pushClip();
                        int textY = 31;
                        if (this.bonusRound) {
                            textY += 2;
                        }
                        // measure sets Sprite.textHeight, which sizes the clip band that the
                        // message is drawn into.
                        titleFont.measure(getText(0, levelMessages[cursorX2 - 1]));
                        setClipRect(0, textY + 2, 128, Sprite.textHeight + 1);
                        titleFont.setPalette(0x00000000);
                        // For cursorX2 4 the text disappears while blinkCounter is negative, which
                        // makes it blink; other values draw it every frame.
                        if (GameCanvas.blinkCounter >= 0 || cursorX2 != 4) {
                            titleFont.drawString(graphics, getText(0, levelMessages[cursorX2 - 1]), 64, textY + 2, 1);
                        }
                        popClip();
                    }
                }
                break;

            case 4:
                // Skipped when the game is over or the active player is analysing or has a dummy.
                if (!GameCanvas.gameOver && !GameCanvas.players[GameCanvas.activeIndex].isAnalysing && !GameCanvas.players[GameCanvas.activeIndex].hasDummy) {
                    if (GameCanvas.actionActive) {
                        // dirty makes the dialog box and its wrapped text draw only once; the two
                        // option labels below are redrawn every frame so the highlight follows
                        // selectionConfirmed.
                        if (GameCanvas.dirty) {
                            drawActionMenu(GameCanvas.actionKind);
                            GameCanvas.dirty = false;
                            drawFramedRect(19, 30, 90, 60, 0x00000000, 0x00ffffff);
                            font.setPalette(0x00000000);
                            if (GameCanvas.paused) {
                                // paused chooses text 292 wrapped at 21 or text 40 wrapped at 20.
                                font.drawText(graphics, wrapText(getText(0, 292), 21), 64, 39, 1);
                            } else {
                                font.drawText(graphics, wrapText(getText(0, 40), 20), 64, 39, 1);
                            }
                        }
                        // The chosen option uses palette 2 and the other palette 1.
                        titleFont.setPalette((GameCanvas.selectionConfirmed ? 0x00000002 : 0x00000001));
                        titleFont.drawString(graphics, getText(0, 192), 36, 75, 4);
                        titleFont.setPalette(((!GameCanvas.selectionConfirmed) ? 0x00000002 : 0x00000001));
                        titleFont.drawString(graphics, getText(0, 193), 92, 75, 8);
                        titleFont.measure(getText(0, 192));
                        int firstWidth = Sprite.textWidth;
                        titleFont.measure(getText(0, 193));
                        int secondWidth = Sprite.textWidth;
                        titleFont.setPalette(0x00000004);
                        // Marker frames 28 and 30 bracket the highlighted label. Text 192 is
                        // anchored at x 36 and text 193 ends at x 92. With a width of 20, the left
                        // pair sits at 29 and 57, and the right pair at 65 and 93.
                        if (GameCanvas.selectionConfirmed) {
                            titleFont.drawFrame(graphics, 30, 37 + firstWidth + 0, 75, 0);
                            titleFont.drawFrame(graphics, 28, 29, 75, 0);
                        } else {
                            titleFont.drawFrame(graphics, 30, 93, 75, 0);
                            titleFont.drawFrame(graphics, 28, 85 - secondWidth + 0, 75, 0);
                        }
                    } else {
                        // Without an active dialog, only the action menu is drawn, and action kind
                        // 0 draws nothing.
                        if (GameCanvas.actionKind != 0) {
                            drawActionMenu(GameCanvas.actionKind);
                        }
                    }
                }
                break;

            case 5:
                paintHud();
                break;

            case 6:
                // In autoplay only the bets are refreshed; the banner below is not drawn.
                if (GameCanvas.autoplay) {
                    drawBets();
                    break;
                }
                if (!GameCanvas.autoplay) {
                    if (this.bonusRound) {
                        if (animators[activeBlockSlot] != null) {
                            if (animators[activeBlockSlot].active) {
                                pushClip();
                                // The outer clip spans from the animator's left edge to the screen
                                // edge, and its height is its bounds[3] less 15. restore and the
                                // table redraw clear the old frame before the inner clip limits
                                // painting to the animator's own bounds.
                                setClipRect(animators[activeBlockSlot].bounds[0], animators[activeBlockSlot].bounds[1], 128 - animators[activeBlockSlot].bounds[0], animators[activeBlockSlot].bounds[3] - 15);
                                animators[activeBlockSlot].restore();
                                drawTable(0);
                                pushClip();
                                setClipRect(animators[activeBlockSlot].bounds[0], animators[activeBlockSlot].bounds[1], animators[activeBlockSlot].bounds[2], animators[activeBlockSlot].bounds[3]);
                                animators[activeBlockSlot].paint(0, 0);
                                animators[activeBlockSlot].step();
                                drawSeatStatus();
                                drawBets();
                                // loadStage(7) runs once per round: initialized is set as soon as
                                // the animator reports state 0, 1 or 2, and nothing happens after
                                // game over.
                                if (!GameCanvas.initialized && !GameCanvas.gameOver) {
                                    if (animators[activeBlockSlot].state[0] == 2) {
                                        loadStage(7);
                                        loadStage(7);
                                        GameCanvas.initialized = true;
                                    } else if (animators[activeBlockSlot].state[0] == 1) {
                                        GameCanvas.initialized = true;
                                        loadStage(7);
                                    } else if (animators[activeBlockSlot].state[0] == 0) {
                                        GameCanvas.initialized = true;
                                        loadStage(7);
                                    }
                                }
                                this.forceRedraw2 = true;
                                showBankroll(bankLimit);
                                // The two pops match the two pushClip calls above; leaving either
                                // out would keep a stale clip for later drawing.
                                popClip();
                                popClip();
                            } else {
                                // An inactive animator queues a full repaint for the next frame.
                                this.needsRedraw = true;
                            }
                        }
                    } else {
                        // The clip keeps the top 8-pixel header strip untouched while the bets are
                        // redrawn.
                        if (!GameCanvas.isFlickering && cursorX == 6) {
                            setClipRect(0, 8, 128, 120);
                            drawBets();
                        }
                        if (cursorX == 6) {
                            font.setPalette(0x00000000);
                            font.drawString(graphics, getText(0, 139), GameListener.POSITIONS[3][0], GameListener.POSITIONS[3][1], 1);
                        }
                    }
                    if ((!this.bonusRound && !GameCanvas.isFlickering)
                            || (this.bonusRound && animators[activeBlockSlot] != null && (animators[activeBlockSlot].state[0] == 0 || animators[activeBlockSlot].state[0] == 2 || animators[activeBlockSlot].state[0] == 1)
                            && cursorX == 6)) {
                        String label = null;
                        String detail = "";
                        font.setPalette(0x00000000);
                        int spare1 = 0;
                        int spare2 = 0;
                        // With isBlinking, the label is the player's name and only cursor 2 or 5
                        // adds a "$amount" detail. Otherwise cursor 2, 5, 1, 4 and 3 pick texts
                        // 208 to 212, with the amount only for 2 and 5.
                        if (GameCanvas.isBlinking) {
                            label = new String(GameCanvas.playerName);
                            if (GameCanvas.cursor == 2) {
                                detail = new StringBuffer().append("$").append(players[activeIndex].pendingAmount).toString();
                            } else if (GameCanvas.cursor == 5) {
                                detail = new StringBuffer().append("$").append(players[activeIndex].pendingAmount).toString();
                            } else if (GameCanvas.cursor == 1 || GameCanvas.cursor != 4 && GameCanvas.cursor != 3) {
                            }
                        } else if (GameCanvas.cursor == 2) {
                            label = getText(0, 208);
                            detail = new StringBuffer().append("$").append(players[activeIndex].pendingAmount).toString();
                        } else if (GameCanvas.cursor == 5) {
                            label = getText(0, 209);
                            detail = new StringBuffer().append("$").append(players[activeIndex].pendingAmount).toString();
                        } else if (GameCanvas.cursor == 1) {
                            label = getText(0, 210);
                        } else if (GameCanvas.cursor == 4) {
                            label = getText(0, 211);
                        } else {
                            if (GameCanvas.cursor != 3) {
                                // Any other cursor value leaves the switch here, so no title bar
                                // is drawn in that frame.
                                break;
                            }
                            label = getText(0, 212);
                        }
                        String upper = label.toUpperCase();
                        // The message is built only while none is pending. An upper-cased label
                        // with detail "$50" becomes the label, a space and "$50"; an empty detail
                        // adds nothing.
                        if (pendingMessage == null) {
                            pendingMessage = upper;
                            if (detail.compareTo("") != 0) {
                                pendingMessage = new StringBuffer().append(pendingMessage).append(" ").append(detail).toString();
                            }
                        }
                    }
                    // The banner starts with a player name followed by " ... ": player 0's when
                    // selectedLevel is ITEM_SECOND in the bonus layout, otherwise the player at
                    // colorIdxB.
                    String banner = new StringBuffer().append(GameCanvas.players[(GameCanvas.selectedLevel == GameCanvas.ITEM_SECOND && this.bonusRound) ? 0 : colorIdxB].playerName)
                            .append(" ... ").toString();
                    if (this.bonusRound && GameCanvas.blinkLimit >= 8 && GameCanvas.pendingMessage == null) {
                        GameCanvas.blinkLimit = 8;
                    }
                    if (GameCanvas.blinkLimit >= 8 && GameCanvas.pendingMessage != null) {
                        banner = new StringBuffer().append(banner).append(GameCanvas.pendingMessage).toString();
                    }
                    drawTitleBar(banner);
                }
                break;

            case 8:
                // With isGameOver set, only action menu 6 is drawn for this state.
                if (GameCanvas.isGameOver) {
                    drawActionMenu(6);
                    break;
                }
                if (cursorX == 8) {
                    // The bonus layout shows a single seat, activeBlockSlot, at fixed positions:
                    // cards at x 3 and 18, plus 33 and 48 when activeSlot is 1, all at y 9.
                    if (this.bonusRound) {
                        if (!players[activeBlockSlot].isRedoubled) {
                            if (isSelected[activeBlockSlot]) {
                                cardImage.drawFrame(graphics, 13, 3, 9, 0x00000000);
                                drawChipValue(players[activeBlockSlot].cardSuits[0], 10, 20, players[activeBlockSlot].cardRanks[0], 10, 11);
                                cardImage.drawFrame(graphics, 13, 18, 9, 0x00000000);
                                drawChipValue(players[activeBlockSlot].cardSuits[1], 25, 20, players[activeBlockSlot].cardRanks[1], 25, 11);
                                if (GameCanvas.activeSlot == 1) {
                                    cardImage.drawFrame(graphics, 13, 33, 9, 0x00000000);
                                    drawChipValue(players[activeBlockSlot].cardSuits[2], 40, 20, players[activeBlockSlot].cardRanks[2], 40, 11);
                                    cardImage.drawFrame(graphics, 13, 48, 9, 0x00000000);
                                    drawChipValue(players[activeBlockSlot].cardSuits[3], 55, 20, players[activeBlockSlot].cardRanks[3], 55, 11);
                                }
                                drawSideBets();
                            } else {
                                // An unselected seat gets two frame-15 images and text 29 in place
                                // of its cards.
                                cardImage.drawFrame(graphics, 15, 3, 9, 0x00000000);
                                cardImage.drawFrame(graphics, 15, 18, 9, 0x00000000);
                                font.drawString(graphics, getText(0, 29), 18, 39, 3);
                            }
                        }
                    } else {
                        // Seats 0 to playerCount - 2 are drawn; the last player index is not part
                        // of this loop.
                        for (int i = 0; i < GameCanvas.playerCount - 1; i++) {
                            if (!GameCanvas.players[i].isRedoubled && isSelected[i]) {
                                cardImage.drawFrame(graphics, 13, cellX[i], cellY[i], 0x00000000);
                                drawChipValue(players[i].cardSuits[0], bidX[i], bidY[i], players[i].cardRanks[0], priceX[i], priceY[i]);
                                cardImage.drawFrame(graphics, 13, cellX[i] + 15, cellY[i], 0x00000000);
                                drawChipValue(players[i].cardSuits[1], bidX[i] + 15, bidY[i], players[i].cardRanks[1], priceX[i] + 15, priceY[i]);
                                if (GameCanvas.activeSlot == 1) {
                                    cardImage.drawFrame(graphics, 13, cellX[i] + 30, cellY[i], 0x00000000);
                                    drawChipValue(players[i].cardSuits[2], bidX[i] + 30, bidY[i], players[i].cardRanks[2], priceX[i] + 30, priceY[i]);
                                    cardImage.drawFrame(graphics, 13, cellX[i] + 45, cellY[i], 0x00000000);
                                    drawChipValue(players[i].cardSuits[3], bidX[i] + 45, bidY[i], players[i].cardRanks[3], priceX[i] + 45, priceY[i]);
                                }
                                drawSideBets();
                            }
                        }
                        // A second pass labels each unselected, non-redoubled seat with text 29,
                        // so these labels are drawn on top of the cards from the first loop.
                        for (int i = 0; i < GameCanvas.playerCount - 1; i++) {
                            if (!GameCanvas.players[i].isRedoubled && !isSelected[i]) {
                                font.setPalette(0x00000002);
                                if (i < 2) {
                                    font.drawString(graphics, getText(0, 29), iconX[i], iconY[i], 4);
                                } else {
                                    font.drawString(graphics, getText(0, 29), iconX[i], iconY[i], 8);
                                }
                            }
                        }
                    }
                    pushClip();
                    // Full-screen clip so the wrapped text 127 at the top-left corner is not cut
                    // by an earlier clip.
                    setClipRect(0, 0, 128, 128);
                    font.setPalette(0x00000000);
                    font.drawString(graphics, wrapText(getText(0, 127), 20), 1, 1, 0);
                    popClip();
                }
                break;

            case 10:
                showBankroll(bankedGold);
                // Each entry is the player's remaining amount minus the stored round score; for
                // example 120 - 100 shows 20.
                int[] diffs = new int[playerCount];
                for (int i = 0; i < playerCount; i++) {
                    diffs[i] = GameCanvas.players[i].getRemaining() - roundScores[i];
                }
                drawSeatValues(diffs, true);
                break;

            case 11:
                resetCanvas();
                fillRectColor(0, 0, 1, 1, 0x00000000);
                fillRectColor(0, 128, 1, 1, 0x00000000);
                // For lifeCount 1 to 10 the bar shows lifeCount of 11, and the early return skips
                // the header, hand values and redraw request; at 0 or 11 the method goes on as
                // usual.
                if (GameCanvas.lifeCount > 0 && GameCanvas.lifeCount < 11) {
                    drawProgressBar(GameCanvas.lifeCount, 11);
                    return;
                }
                break;

            case 14:
                pushClip();
                if (this.bonusRound) {
                    drawSeatChips();
                }
                titleFont.setPalette(0x00000000);
                titleFont.drawString(graphics, GameCanvas.message, 64, 31, 1);
                popClip();
                break;

            case 15:
                if (cursorX == 15) {
                    font.setPalette(0x00000000);
                    font.measure(getText(0, GameCanvas.players[GameCanvas.focusSeat].seatIndex));
                    int nextSeat;
                    // Seat distance. When focusSeat is 0 it is 4 - playerIndex, so playerIndex 1
                    // gives 3. Otherwise nextSeat is playerIndex + 1, wrapping 4 to 0, and the
                    // distance is its gap from focusSeat: playerIndex 2 and focusSeat 1 give 3 - 1
                    // = 2.
                    int seatDist = (GameCanvas.focusSeat == 0)
                            ? 4 - GameCanvas.playerIndex
                            : ((nextSeat = (GameCanvas.playerIndex == 4) ? 0 : GameCanvas.playerIndex + 1) > GameCanvas.focusSeat
                            ? nextSeat - GameCanvas.focusSeat
                            : (GameCanvas.focusSeat - nextSeat));
                    // The box is the measured text size plus margins (5 wide, 6 high) and ends at
                    // the slot anchor; its left edge is clamped at 0 so it stays on screen.
                    int boxX = Sprite.textWidth + 5;
                    int boxY = Sprite.textHeight + 6;
                    int pad1 = 0;
                    int pad2 = 0;
                    int boxLeft;
                    if ((boxLeft = GameCanvas.slotX[seatDist] - boxX) < 0) {
                        boxLeft = 0;
                    }
                    drawFramedRect(boxLeft, GameCanvas.slotY[seatDist] - boxY, boxX, boxY, 15012884, 9309710);
                    // The icon sits 10 pixels left of the anchor, moved 5 right for distance 0 and
                    // 10 further left for distance 1; only distance 0 passes 1 as its third
                    // argument.
                    int labelX = GameCanvas.slotX[seatDist] - 10;
                    if (seatDist == 0) {
                        labelX += 5;
                    }
                    if (seatDist == 1) {
                        labelX -= 10;
                    }
                    drawSuitIcon(labelX, GameCanvas.slotY[seatDist], (seatDist == 0) ? 1 : 0, 15012884, 9309710);
                    font.drawString(graphics, getText(0, players[focusSeat].seatIndex), boxLeft + 3, GameCanvas.slotY[seatDist] - boxY + 3, 4);
                }
                break;
        }

        // A state change not yet mirrored in cursorX queues a full repaint; state 6 is exempt so
        // its animation is not interrupted.
        if (cursorX != this.menuState2 && cursorX != 6) {
            this.needsRedraw = true;
        }

        if (isOver()) {
            pushClip();
            // Only the top 8-pixel strip is redrawn. It shows bankedGold in states 5 and 10,
            // matching the seat figures, and bankLimit otherwise.
            setClipRect(0, 0, 128, 8);
            if (!gameOver) {
                if (menuState2 != 5 && menuState2 != 10) {
                    showBankroll(bankLimit);
                } else {
                    showBankroll(bankedGold);
                }
            }
            popClip();
        }

        if (!gameOver && aimLocked) {
            drawHandValues();
        }
        // Hand values are drawn whenever aimLocked is set, after all overlays so they stay on top.
        if (aimLocked) {
            drawHandValues();
        }
    }

    /**
     * Paints the pause screen: texts 220 and 221 as a title, text 315 in style 1, and text 127
     * near the bottom. needsRedraw is cleared only once coins equals currentScreen, so until then
     * the screen is repainted on every call.
     */
    private static void drawPauseOverlay() {
        if (GameCanvas.needsRedraw) {
            drawTable(1);
            titleFont.setPalette(0x00000004);
            titleFont.drawText(graphics, getText(0, 220), 64, 8, 1);
            titleFont.drawText(graphics, getText(0, 221), 64, 18, 1);
            font.setStyle(1);
            font.setPalette(0x00000000);
            font.drawText(graphics, getText(0, 315), 64, 30, 1);
            font.setStyle(0);
            font.setPalette(0x00000002);
            font.drawText(graphics, getText(0, 127), 64, 118, 1);
            if (GameCanvas.coins == GameCanvas.currentScreen) {
                GameCanvas.needsRedraw = false;
            }
        }
    }

    /**
     * Draws the level screen for screen code 6 from player.discardLimit. It shows the level
     * number, the betTable range, four pixel frames and the dropSpeeds amount, then clears
     * needsRedraw.
     */
    private static void drawLevelInfo() {
        if (GameCanvas.needsRedraw && GameCanvas.coins == 6) {
            drawTable(1);
            // discardLimit is zero-based, so a limit of 2 is shown as text 198 followed by 3.
            String title = new StringBuffer().append(getText(0, 198)).append(" ").append(GameCanvas.player.discardLimit + 1).toString();
            titleFont.setPalette(0x00000004);
            titleFont.drawString(graphics, title, 64, 5, 1);
            String range = new StringBuffer().append("$").append(betTable[GameCanvas.player.discardLimit][0]).append(" / $")
                    .append(betTable[GameCanvas.player.discardLimit][1]).toString();
            titleFont.setPalette(0x00000000);
            titleFont.drawString(graphics, getText(0, 199), 64, 19, 1);
            titleFont.setPalette(0x00000004);
            // Sprite.textHeight comes from the previous string drawn, so the range sits one text
            // line plus 3 pixels below text 199.
            titleFont.drawString(graphics, range, 64, 19 + Sprite.textHeight + 3, 1);
            for (int i = 0; i < 4; i++) {
                // Each frame is blitted from its short array with transparency, offset 0 and a
                // scan length equal to its width, in ARGB 4444 format. The top is pixelY + 9 -
                // height, so a frame 8 high at pixelY 40 spans y 41 to 48 and ends at 49.
                DirectUtils.getDirectGraphics(graphics).drawPixels(GameCanvas.frameData[i], true, 0, GameCanvas.frameWidths[i], GameCanvas.pixelX[i],
                        GameCanvas.pixelY[i] + 9 - GameCanvas.frameHeights[i], GameCanvas.frameWidths[i], GameCanvas.frameHeights[i], 0, 4444);
            }
            String cost = new StringBuffer().append("$").append(GameCanvas.dropSpeeds[GameCanvas.player.discardLimit]).toString();
            titleFont.setPalette(0x00000000);
            titleFont.drawString(graphics, getText(0, 23), 64, 85, 1);
            titleFont.setPalette(0x00000004);
            titleFont.drawString(graphics, cost, 64, 98, 1);
            font.setStyle(0);
            font.setPalette(0x00000002);
            font.drawText(graphics, getText(0, 127), 64, 118, 1);
            GameCanvas.needsRedraw = false;
        }
    }

    /**
     * Draws the stats screen for screen code 7. selectedLevel TYPE_A or ITEM_THIRD shows text 119
     * and template 304 filled with pendingPlay. Any other value shows templates 313 and 314 with
     * derived figures and sets the two labels.
     */
    private static void drawStatsScreen() {
        if (GameCanvas.coins == 7 && GameCanvas.needsRedraw) {
            if (GameCanvas.selectedLevel == GameCanvas.TYPE_A || GameCanvas.selectedLevel == GameCanvas.ITEM_THIRD) {
                drawTable(0);
                drawTable(1);
                titleFont.measure(getText(0, 119));
                titleFont.setPalette(0x00000004);
                titleFont.drawString(graphics, getText(0, 119), 64, 34, 1);
                font.measure(getText(0, 304));
                font.setPalette(0x00000000);
                String line = formatTemplate(getText(0, 304), new StringBuffer().append("").append(GameCanvas.player.pendingPlay).toString(), "", "",
                        "", "");
                font.drawText(graphics, line, 64, 54, 1);
            } else {
                drawTable(1);
                font.setStyle(1);
                font.setPalette(0x00000000);
                titleFont.setPalette(0x00000004);
                titleFont.drawString(graphics, getText(0, 219), 64, 12, 1);
                // Integer average with a zero guard; pendingPlay 250 over leadIndex 4 gives 62,
                // and leadIndex 0 gives 0 instead of a division error.
                int average = (GameCanvas.player.leadIndex == 0) ? 0 : GameCanvas.player.pendingPlay / GameCanvas.player.leadIndex;
                String line1 = formatTemplate(getText(0, 313), new StringBuffer().append("").append(GameCanvas.player.pendingPlay).toString(),
                        new StringBuffer().append("").append(GameCanvas.player.leadIndex).toString(),
                        new StringBuffer().append("").append(average).toString(), "", "");
                titleFont.setPalette(0x00000000);
                font.drawText(graphics, line1, 64, 34, 1);
                // Whole-number percentage, truncated: roundIndex 3 of sequenceIndex 8 gives 300 /
                // 8 = 37; a zero sequenceIndex gives 0.
                int percent = (GameCanvas.player.sequenceIndex == 0) ? 0
                        : (100 * GameCanvas.player.roundIndex / GameCanvas.player.sequenceIndex);
                String line2 = formatTemplate(getText(0, 314), new StringBuffer().append("").append(percent).toString(), "", "", "", "");
                font.drawText(graphics, line2, 64, 75, 1);
                // Resets the style to 0 after the style-1 text so later screens are not drawn
                // bold.
                font.setStyle(0);
                setLabels(getText(0, 217), getText(0, 216));
            }
            GameCanvas.needsRedraw = false;
        }
    }

    /**
     * Draws the default panel, then prompt text index with 115 as the first argument; the panel's
     * boolean result is not used.
     */
    private static void showMessage(int index) {
        drawDefaultPanel();
        drawPrompt(115, index);
    }

    /**
     * Uses the same selectedLevel grouping as drawStatsScreen: prompt 298 for TYPE_A or
     * ITEM_THIRD, 299 otherwise.
     */
    private static void drawResultMessage() {
        drawDefaultPanel();
        drawPrompt(115, (GameCanvas.selectedLevel == GameCanvas.TYPE_A || GameCanvas.selectedLevel == GameCanvas.ITEM_THIRD) ? 298 : 299);
    }

    /**
     * For screen code 10 with menuState below 7, shows a progress bar of menuState out of 7. Once
     * menuState reaches 7 it draws the scene page once: title, description panel, pile image and
     * prize.
     */
    private static void drawSceneInfo() {
        if (GameCanvas.menuState >= 7 && GameCanvas.needsRedraw && GameCanvas.coins == 10) {
            drawTable(1);
            titleFont.setPalette(0x00000004);
            // The translations of +10, +8 and -18 must stay balanced so the origin returns to 0;
            // an unbalanced edit would shift everything drawn afterwards.
            graphics.translate(0, 10);
            // The title id goes through two tables: discardLimit indexes pathTable, and that value
            // indexes heightTable.
            titleFont.drawString(graphics, getText(0, heightTable[pathTable[GameCanvas.player.discardLimit]]), 64, -5, 1);
            titleFont.drawString(graphics, getText(0, 218), 64, 6, 1);
            drawFramedRect(5, 21, 118, 43, 2034791, 5854945);
            drawSuitIcon(50, 64, 1, 2034791, 5854945);
            font.setPalette(0x00000000);
            // One description text per level, starting at id 307 for discardLimit 0.
            font.drawString(graphics, getText(0, 307 + GameCanvas.player.discardLimit), 10, 26, 4);
            graphics.translate(0, 8);
            GameCanvas.cardPiles[0].drawRegion(graphics, 0, 30, 128, 0x00000000, 0, 0);
            String text;
            // When text 194 wraps onto two lines at width 10, it moves 10 pixels right and 12 up
            // so it stays above the prize at y 89.
            int xShift = ((text = wrapText(getText(0, 194), 10)).indexOf("\n") != -1) ? 10 : 0;
            int yShift = (text.indexOf("\n") != -1) ? 12 : 0;
            titleFont.drawString(graphics, text, 89 + xShift, 79 - yShift, 1);
            titleFont.setPalette(0x00000001);
            titleFont.drawString(graphics, new StringBuffer().append("$").append(GameCanvas.player.prize).toString(), 89 + xShift, 89, 1);
            graphics.translate(0, -18);
            GameCanvas.needsRedraw = false;
        } else if (GameCanvas.menuState < 7 && GameCanvas.coins == 10) {
            resetCanvas();
            drawProgressBar(GameCanvas.menuState, 7);
        }
    }

    /**
     * Draws the screen for code 11 once per redraw request. It also sets bonusRound to true, so
     * the table layouts drawn afterwards use the bonus variant.
     */
    private static void drawIntroScreen() {
        if (GameCanvas.coins == 11 && GameCanvas.needsRedraw) {
            GameCanvas.bonusRound = true;
            drawTable(1);
            titleFont.measure(getText(0, 120));
            titleFont.setPalette(0x00000004);
            titleFont.drawString(graphics, getText(0, 120), 64, 12, 1);
            font.measure(getText(0, 305));
            font.setPalette(0x00000000);
            font.drawText(graphics, getText(0, 305), 64, 32, 1);
            GameCanvas.needsRedraw = false;
        }
    }

    /**
     * Draws the screen for code 13: text 125, a title picked by animTick through heightTable, text
     * 306 and pixel frame 0. The vertical shift of -7 is undone before the frame is blitted.
     */
    private static void drawCredits() {
        if (GameCanvas.needsRedraw && GameCanvas.coins == 13) {
            drawTable(1);
            graphics.translate(0, -7);
            titleFont.drawText(graphics, getText(0, 125), 64, 8, 1);
            font.setPalette(0x00000000);
            // heightTable is indexed directly by animTick here, unlike the scene screen, which
            // goes through pathTable.
            titleFont.drawString(graphics, getText(0, heightTable[GameCanvas.animTick]), 64, 30, 1);
            font.drawText(graphics, getText(0, 306), 64, 38 + Sprite.textHeight, 1);
            graphics.translate(0, 7);
            // Frame 0 is placed at x 54 with its bottom edge at pixelY[0] + 35, using the same
            // ARGB 4444 blit as the level screen.
            DirectUtils.getDirectGraphics(graphics).drawPixels(GameCanvas.frameData[0], true, 0, GameCanvas.frameWidths[0], 54,
                    GameCanvas.pixelY[0] + 35 - GameCanvas.frameHeights[0], GameCanvas.frameWidths[0], GameCanvas.frameHeights[0], 0, 4444);
            GameCanvas.needsRedraw = false;
        }
    }
}
