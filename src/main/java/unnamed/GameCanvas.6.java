/*
 * Draws a five-seat card table onto the shared static Graphics: the table background, each seat's
 * bankroll and chip pile, the bets on the table, the hand cards, the shared cards, the dealer
 * marker and the action menu. There are two layouts. When bonusRound is set, only the local player
 * and the seat in activeBlockSlot are shown. Otherwise the other four seats are drawn around the
 * table, visited clockwise from the seat after playerIndex. All state is static, so graphics, the
 * sprites and players must be set before any draw method runs. Partial updates clip a small
 * rectangle, repaint the table under it with drawTable and then draw the new text.
 */
package unnamed;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements GameListener, Runnable {

    static long startTime = 0;
    boolean needsRepaint;

    static boolean altMode = false;
    static boolean paused = false;

    /**
     * Chooses between two hand sizes: with value 1, four card slots per hand are drawn and the
     * leftMoveTable menu rows are used; with any other value, two slots and hardActions are used.
     */
    public static int activeSlot = 1;

    static String statusText = "";

    static int blinkCounter2 = 0;

    static int cursor2;
    static boolean busy2;

    public static Sprite font;
    public static Sprite titleFont;

    public static Random random = new Random();

    public static int playerIndex;

    public static Graphics graphics;

    public static boolean needsRedraw;

    public static boolean bonusRound;

    public static int currentScreen;

    public static int menuState2;

    static int cursorX2;

    static boolean aiMode;

    static int activeBlockSlot;

    static String scoreText;

    static int activeIndex;

    static int currentBet;

    String hintText2;

    static Sprite menuOptions;

    static Sprite bannerSprite;

    static Sprite dealerCardsSprite = null;

    static Sprite dealerMarker;

    static Sprite boardSprite;

    static Sprite cardImage = null;

    static Sprite bankIcons = null;

    static Sprite chipSprite = null;

    static Sprite nameSprite = null;

    static Sprite bannerSprite2;

    static Sprite[] chipStacks = new Sprite[5];

    static Animation actionMenu;

    static Sprite[] cardPiles = new Sprite[4];

    public static int betAmount = 0;

    static int animY = -1;

    static int animTimer;

    static boolean valueChanged;

    static boolean forceRedraw2;

    static int anchorX;

    static int anchorY = -1;

    static int fadeTimer;

    public static int coinCount = 0;

    public static int keyCount = 0;

    static int[] cardValues = new int[5];

    static short[] cardSuits = new short[5];

    static byte dealerSeat;

    static int bankLimit;

    static int bottomY;

    static byte lastSeat;

    /**
     * Indexed by seat from 0 to 4; every seat loop wraps from 4 back to 0.
     */
    static CardPlayer[] players;

    /**
     * Indexed by shared-card number. A card is hidden while actionMenu is active and cursorX2 is
     * at or below its entry. For example, cursorX2 = 3 hides cards 3 and 4 (limits 3 and 4) and
     * shows cards 0 to 2.
     */
    static final int[] seatLimits = new int[] { 2, 2, 2, 3, 4 };

    static final int[] iconFrames;

    /**
     * Maps a display position from 0 to 4 to a shared-card index into cardValues and cardSuits.
     */
    static final int[] keyOrder;

    static final int[][] hardActions;

    static final int[][] leftMoveTable;

    static final int[] labelX;

    static final int[] chipX;

    static final int[] chipY;

    static final int[] columnTable3;

    static final int[] columnTable4;

    static final int[] pileX;

    static final int[] pileY;

    static final int[] markerX;

    static final int[] markerY;

    static final int[] betX;

    static final int[] betY;

    static final int[] cellX;

    static final int[] cellY;

    static final int[] priceX;

    static final int[] priceY;

    static final int[] bidX;

    static final int[] bidY;

    /**
     * Indexed by a player's playIndex; each row holds the x and y offsets for that opponent's pile
     * in the bonus layout.
     */
    static final int[][] pileOffsets;

    static final int[] cardYs;

    static final int[] cardXs;

    static final int[] cardXAlt;

    /**
     * Repaints the table background, or the part of it inside the current clip. Every clipped
     * redraw in this class calls it first so that text can be drawn over a fresh background.
     */
    private static void drawTable(int mode) {
        // mode 1 draws the table like mode 0 and then overlays a diagonal hatch
        boolean redraw = false;
        // Mode 1 is turned into mode 0 so the banner uses frame 0, and the flag remembers to add
        // the hatch afterwards.
        if (mode == 1) {
            mode = 0;
            redraw = true;
        }
        if (bonusRound) {
            bannerSprite2.setFrame(mode);
            bannerSprite2.draw(graphics, 0, 0, 0, 0, 0, 0);
        } else {
            graphics.setColor(1118498);
            graphics.fillRect(0, 78, 128, 50);
            if (bannerSprite != null) {
                int prevColor = graphics.getColor();
                graphics.setColor(1118498);
                graphics.fillRect(0, 50, 128, 40);
                graphics.setColor(prevColor);
                bannerSprite.draw(graphics, 0, 0, 0, 0, 0, 0);
            }
            if (menuOptions != null) {
                // The banner frame follows betAmount, so betAmount must be a valid frame index for
                // menuOptions.
                menuOptions.setFrame(betAmount);
                menuOptions.draw(graphics, 0, 0, 19, 0, 0, 0);
            }
        }
        if (redraw) {
            graphics.setColor(0);
            // Draws pairs of opposite diagonals two pixels apart across the 128 by 128 area. With
            // i = -128, the lines run from (-128,0) to (0,128) and from (256,0) to (128,128). The
            // start at -128 makes the lines cover the corners.
            for (int i = -128; i < 128; i += 2) {
                graphics.drawLine(i, 0, i + 128, 128);
                graphics.drawLine(128 - i, 0, 128 - i - 128, 128);
            }
        }
    }

    /**
     * Draws the bankroll readouts. The player's own amount is drawn first, at the right edge; then
     * either the bonus opponent or the other four seats. When bankOverride is non-null, its
     * entries, indexed by seat, replace getRemaining(). When dirty is set, each label area is
     * cleared first.
     */
    private static void drawSeatValues(int[] bankOverride, boolean dirty) {
        int drawnPile = 0;
        String bankStr = new String();
        int _bank;
        if (bankOverride != null) {
            _bank = bankOverride[playerIndex];
        } else {
            _bank = players[playerIndex].getRemaining();
        }
        titleFont.setFrame(4);
        // A zero bankroll shows text 22 in place of an amount.
        if (_bank != 0) {
            bankStr = "$" + _bank;
            bankStr = formatScore(bankStr, _bank);
            // In menu state 10, the 29 by 10 area under the amount is cleared first, so a shorter
            // new amount does not leave old digits behind.
            if (menuState2 == 10) {
                pushClip();
                setClipRect(87, 95, 29, 10);
                if (bonusRound) {
                    drawTable(0);
                } else {
                    graphics.setColor(34398);
                    graphics.fillRect(87, 95, 29, 10);
                }
                popClip();
                if (bonusRound) {
                    drawCardValues();
                }
            }
            // Amounts of 10000 or more are replaced by whole thousands. For example, 25300 gives
            // 25300 / 1000 = 25, shown as "$25K".
            int comp = _bank / 10000;
            if (comp > 0) {
                bankStr = "$" + _bank / 1000 + "K";
            }
            // Picks the icon frame by amount: below 75 gives frame 2, 75 to 149 gives frame 1, and
            // 150 or more gives frame 0. For example, 120 gives frame 1.
            if (_bank < 75) {
                bankIcons.draw(graphics, 2, 106, 86, 0, 0, 0);
            } else if (_bank >= 75 && _bank < 150) {
                bankIcons.draw(graphics, 1, 106, 86, 0, 0, 0);
            } else {
                bankIcons.draw(graphics, 0, 106, 86, 0, 0, 0);
            }
            font.setFrame(0);
            font.drawText(graphics, bankStr, 104, 96, 8);
        } else {
            font.setFrame(1);
            font.drawText(graphics, readText(0, 22), 121, 96, 8);
        }
        // Other seats are drawn unless the menu state is 1, 2, 5 or 7. The exceptions are the
        // bonus layout, and state 5 outside the bonus layout when lastSeat is not the player.
        if (menuState2 != 1 && menuState2 != 7 && menuState2 != 2 && menuState2 != 5 || bonusRound || menuState2 == 5 && !bonusRound && lastSeat != playerIndex) {
            if (bonusRound) {
                int index = 0;
                CardPlayer player = players[activeBlockSlot];
                // A redoubled opponent gets no readout at all.
                if (!player.isRedoubled) {
                    if (bankOverride != null) {
                        index = bankOverride[activeBlockSlot];
                    } else {
                        index = player.getRemaining();
                    }
                    if (index != 0) {
                        if (index < 75) {
                            bankIcons.draw(graphics, 2, 4, 47, 0, 0, 0);
                        } else if (index >= 75 && index < 150) {
                            bankIcons.draw(graphics, 1, 4, 47, 0, 0, 0);
                        } else {
                            bankIcons.draw(graphics, 0, 4, 47, 0, 0, 0);
                        }
                        bankStr = "$" + index;
                        bankStr = formatScore(bankStr, index);
                        int comp = index / 10000;
                        if (comp > 0) {
                            bankStr = "$" + index / 1000 + "K";
                        }
                        font.setFrame(0);
                        font.drawText(graphics, bankStr, 4, 68, 4);
                    } else {
                        // When the opponent has no money, the text-22 label is drawn in frame 2
                        // and the method returns early. The font frame is set back to 0 first, so
                        // later text uses the normal frame.
                        pushClip();
                        if (dirty) {
                            font.setText(readText(0, 22));
                            setClipRect(4, 61, Sprite.textWidth + 4, Sprite.textHeight);
                            drawTable(0);
                            drawSeatChips();
                        }
                        font.setFrame(2);
                        font.drawText(graphics, readText(0, 22), 4, 61, 4);
                        font.setFrame(0);
                        popClip();
                        return;
                    }
                }
            } else if (menuState2 != 3) {
                // seats are visited clockwise, starting with the one after the player
                int seat = playerIndex == 4 ? 0 : playerIndex + 1;
                for (int i = 0; i < 4; i++) {
                    CardPlayer player = players[seat];
                    pushClip();
                    // Skips the seat when it is not activeIndex, the menu state is not 5, 10, 1, 2
                    // or 8, and blinkCounter2 has run out. A redoubled seat is always skipped. The
                    // seat still advances, so column i stays tied to the seat's position after the
                    // player.
                    if (activeIndex != seat && menuState2 != 5 && menuState2 != 10 && menuState2 != 1 && menuState2 != 2 && menuState2 != 8 && blinkCounter2 <= 0 || player.isRedoubled) {
                        popClip();
                        seat = seat == 4 ? 0 : seat + 1;
                        continue;
                    }
                    if (bankOverride != null) {
                        _bank = bankOverride[seat];
                    } else {
                        _bank = player.getRemaining();
                    }
                    // Anchor values match the Graphics constants: column 0 is left-aligned (4),
                    // column 3 is right-aligned (8), and the middle columns are centred (1).
                    int align = 1;
                    int x = columnTable3[i];
                    if (i == 0) {
                        align = 4;
                    } else if (i == 3) {
                        align = 8;
                    }
                    if (_bank != 0) {
                        bankStr = "$" + _bank;
                        bankStr = formatScore(bankStr, _bank);
                        // The clip is as wide as the wider of the text-22 label and the new
                        // amount, plus 2 pixels on each side. This lets the repaint wipe whichever
                        // of the two was shown before. For example, with a width of 20, align 8
                        // and x = 120, the clip starts at 98 and is 24 wide.
                        if (dirty) {
                            font.setText(readText(0, 22));
                            int other = Sprite.textWidth;
                            font.setText(bankStr);
                            if (other <= Sprite.textWidth) {
                                other = Sprite.textWidth;
                            }
                            if (align == 4) {
                                setClipRect(x - 2, columnTable4[i], other + 4, Sprite.textHeight);
                            } else if (align == 8) {
                                setClipRect(x - 2 - other, columnTable4[i], other + 4, Sprite.textHeight);
                            } else {
                                setClipRect(x - 2 - (other >> 1), columnTable4[i], other + 4, Sprite.textHeight);
                            }
                            drawTable(0);
                            drawSeatChips();
                        }
                        font.setFrame(0);
                        font.drawText(graphics, bankStr, x, columnTable4[i], align);
                    } else {
                        if (dirty) {
                            font.setText(readText(0, 22));
                            int other = Sprite.textWidth;
                            if (align == 4) {
                                setClipRect(x - 2, columnTable4[i], other + 4, Sprite.textHeight);
                            } else if (align == 8) {
                                setClipRect(x - other - 2, columnTable4[i], other + 4, Sprite.textHeight);
                            } else {
                                setClipRect(x - (other >> 1) - 2, columnTable4[i], other + 4, Sprite.textHeight);
                            }
                            drawTable(0);
                            drawSeatChips();
                        }
                        font.setFrame(2);
                        font.drawText(graphics, readText(0, 22), x, columnTable4[i], align);
                        font.setFrame(0);
                    }
                    popClip();
                    seat = seat == 4 ? 0 : seat + 1;
                }
            }
        }
    }

    /**
     * Draws the chip piles for remaining money. In the bonus layout it draws only the pile of the
     * seat in activeBlockSlot, sized by trickWins. Otherwise it draws one pile for each of the
     * other four seats.
     */
    private static void drawSeatStatus() {
        if (bonusRound) {
            if (players[activeBlockSlot].trickWins != 0) {
                int dx = pileOffsets[players[activeBlockSlot].playIndex][0];
                int dy = pileOffsets[players[activeBlockSlot].playIndex][1];
                // Below 400 uses frame 5, 400 to 799 uses frame 4 raised by 1 pixel, and 800 or
                // more uses frame 3 raised by 6 pixels. The raise keeps the base of the larger
                // stacks on the same line.
                if (players[activeBlockSlot].trickWins < 400) {
                    bankIcons.draw(graphics, 5, 74 + dx, 62 + dy, 0);
                } else if (players[activeBlockSlot].trickWins >= 400 && players[activeBlockSlot].trickWins < 800) {
                    bankIcons.draw(graphics, 4, 74 + dx, 62 + dy - 1, 0);
                } else {
                    bankIcons.draw(graphics, 3, 74 + dx, 62 + dy - 6, 0);
                }
            }
        } else {
            int seat = playerIndex == 4 ? 0 : playerIndex + 1;
            int drawnPile = 0;
            // Stops when the loop wraps back to the player, so drawnPile runs from 0 to 3 and
            // picks the screen position in pileX and pileY.
            while (seat != playerIndex) {
                CardPlayer player = players[seat];
                if (!player.isRedoubled) {
                    // Uses the same thresholds as the bankroll icons: 150 and 75.
                    if (player.getRemaining() >= 150) {
                        boardSprite.draw(graphics, 0, pileX[drawnPile], pileY[drawnPile], 0);
                    } else if (player.getRemaining() >= 75) {
                        boardSprite.draw(graphics, 1, pileX[drawnPile], pileY[drawnPile], 0);
                    } else {
                        boardSprite.draw(graphics, 2, pileX[drawnPile], pileY[drawnPile], 0);
                    }
                }
                seat = seat == 4 ? 0 : seat + 1;
                drawnPile++;
            }
        }
    }

    /**
     * Draws chip stacks for the seats, skipping any seat that is redoubled. Frame 1 marks a
     * doubled seat. The bonus layout instead draws the pile of the seat in activeBlockSlot and
     * then the bets.
     */
    private static void drawSeatChips() {
        if (bonusRound) {
            cardPiles[activeBlockSlot].draw(graphics, 0, 64, 66, 0, 0, 0);
            drawBets();
        } else {
            int seat = playerIndex == 4 ? 0 : playerIndex + 1;
            // Runs five times starting after the player, so the last pass (frame 4) is the
            // player's own seat.
            for (int frame = 0; frame < 5; frame++) {
                if (!players[seat].isRedoubled) {
                    if (players[seat].isDoubled) {
                        chipStacks[frame].setFrame(1);
                    } else {
                        chipStacks[frame].setFrame(0);
                    }
                    // Stacks 2 and 3 are drawn with a different value in the fifth draw argument
                    // from the other stacks.
                    if (frame == 3 || frame == 2) {
                        chipStacks[frame].draw(graphics, 0, chipX[frame], chipY[frame], 1, 0, 0);
                    } else {
                        chipStacks[frame].draw(graphics, 0, chipX[frame], chipY[frame], 0, 0, 0);
                    }
                }
                seat = seat == 4 ? 0 : seat + 1;
            }
        }
    }

    /**
     * Redraws the "text 24:$amount" label at the top right only when bank differs from the last
     * value shown, or when needsRedraw or forceRedraw2 is set. For example, calling with 500 twice
     * redraws once, unless a redraw is forced.
     */
    private static void showBankroll(int bank) {
        if (animTimer != bank) {
            valueChanged = true;
        } else {
            valueChanged = false;
        }
        if (valueChanged || needsRedraw || forceRedraw2) {
            scoreText = "" + bank;
            scoreText = formatScore(scoreText, bank);
            String text = readText(0, 24) + ":$" + scoreText;
            pushClip();
            setClipRect(92, 1, 35, 10);
            drawTable(0);
            font.setFrame(4);
            font.drawText(graphics, text, 127, 1, 8);
            popClip();
            // Clears the one-shot forced redraw; needsRedraw is left for its owner to clear.
            forceRedraw2 = false;
        }
        // Always records the value, so the next call can compare against it.
        animTimer = bank;
    }

    /**
     * Draws one card face: the suit frame at (cx, cy), then the value at (lx, ly). Suits 0 and 1
     * use name frame 1, and the other suits use frame 0.
     */
    private static void drawChipValue(int suit, int cx, int cy, int value, int lx, int ly) {
        chipSprite.draw(graphics, suit, cx, cy, 0, 0, 0);
        nameSprite.setFrame(suit != 0 && suit != 1 ? 0 : 1);
        nameSprite.draw(graphics, value, lx, ly, 0, 0, 0);
    }

    /**
     * Draws the local player's hand along the bottom, with cards 15 pixels apart at x = 63, 78, 93
     * and 108. A rank of -1 marks an empty slot.
     */
    private static void drawCardValues() {
        CardPlayer player = players[playerIndex];
        // The backing tabs are drawn when either of the first two slots is filled. They use frame
        // 3 when the player has doubled and frame 1 otherwise.
        if (player.cardRanks[0] != -1 || player.cardRanks[1] != -1) {
            if (player.isDoubled) {
                drawTab(3, 58, 108);
                drawTab(3, 73, 108);
                if (activeSlot == 1) {
                    drawTab(3, 88, 108);
                    drawTab(3, 103, 108);
                }
            } else {
                drawTab(1, 58, 108);
                drawTab(1, 73, 108);
                if (activeSlot == 1) {
                    drawTab(1, 88, 108);
                    drawTab(1, 103, 108);
                }
            }
        }
        if (player.cardRanks[0] != -1) {
            drawChipValue(player.cardSuits[0], 63, 119, player.cardRanks[0], 63, 110);
        }
        if (player.cardRanks[1] != -1) {
            drawChipValue(player.cardSuits[1], 78, 119, player.cardRanks[1], 78, 110);
        }
        if (activeSlot == 1) {
            if (player.cardRanks[2] != -1) {
                drawChipValue(player.cardSuits[2], 93, 119, player.cardRanks[2], 93, 110);
            }
            if (player.cardRanks[3] != -1) {
                drawChipValue(player.cardSuits[3], 108, 119, player.cardRanks[3], 108, 110);
            }
        }
    }

    /**
     * Draws the bet amounts (trickWins) as text. The bonus layout shows the player and the seat in
     * activeBlockSlot, and only while bankIcons is loaded. The other layout shows all five seats.
     */
    private static void drawBets() {
        String betStr = new String();
        font.setFrame(0);
        if (bonusRound) {
            if (bankIcons != null) {
                if (players[playerIndex].trickWins != 0) {
                    if (players[playerIndex].trickWins < 400) {
                        bankIcons.draw(graphics, 5, 72, 100, 0);
                    } else if (players[playerIndex].trickWins >= 400 && players[playerIndex].trickWins < 800) {
                        bankIcons.draw(graphics, 4, 72, 99, 0);
                    } else {
                        bankIcons.draw(graphics, 3, 72, 95, 0);
                    }
                    betStr = "$" + players[playerIndex].trickWins;
                    betStr = formatScore(betStr, players[playerIndex].trickWins);
                    font.setFrame(1);
                    font.drawText(graphics, betStr, 63, 97, 1);
                }
                if (players[activeBlockSlot].trickWins != 0) {
                    int dx = pileOffsets[players[activeBlockSlot].playIndex][0];
                    int dy = pileOffsets[players[activeBlockSlot].playIndex][1];
                    betStr = "$" + players[activeBlockSlot].trickWins;
                    betStr = formatScore(betStr, players[activeBlockSlot].trickWins);
                    font.setFrame(1);
                    // Places the text to the right of the opponent's pile icon, using the same
                    // pileOffsets row as drawSeatStatus.
                    font.drawText(graphics, betStr, 85 + dx + 4, 62 + dy - 6, 1);
                }
            }
        } else {
            int seat = playerIndex == 4 ? 0 : playerIndex + 1;
            font.setFrame(1);
            for (int i = 0; i < 5; i++) {
                CardPlayer player = players[seat];
                if (!player.isRedoubled && player.trickWins != 0) {
                    betStr = "$" + player.trickWins;
                    betStr = formatScore(betStr, player.trickWins);
                    // Positions 2 and 3 are right-aligned and the rest left-aligned, so the
                    // amounts sit beside their stacks.
                    if (i >= 2 && i < 4) {
                        font.drawText(graphics, betStr, betX[i], betY[i], 8);
                    } else {
                        font.drawText(graphics, betStr, betX[i], betY[i], 4);
                    }
                }
                seat = seat == 4 ? 0 : seat + 1;
            }
        }
    }

    /**
     * Draws the shared cards in the order given by keyOrder. A value of -1 means the card is not
     * dealt. While actionMenu is active, seatLimits holds cards back.
     */
    private static void drawSideBets() {
        if (bonusRound) {
            for (int i = 0; i < 5; i++) {
                if (cardValues[keyOrder[i]] == -1 || cursorX2 <= seatLimits[keyOrder[i]] && actionMenu.active) {
                    continue;
                }
                cardImage.draw(graphics, iconFrames[keyOrder[i]], cardYs[i], 77, 0);
                drawChipValue(cardSuits[keyOrder[i]], cardXAlt[i], 86, cardValues[keyOrder[i]], cardXs[i], 78);
            }
        } else {
            pushClip();
            for (int i = 0; i < 5; i++) {
                if (cardValues[keyOrder[i]] == -1 || cursorX2 <= seatLimits[keyOrder[i]] && actionMenu.active) {
                    continue;
                }
                // Each card is clipped to its own 15 by 22 cell. For example, position 2 starts at
                // x = 26 + 30 = 56.
                setClipRect(26 + 15 * i, 51, 15, 22);
                cardImage.draw(graphics, 13, 26 + 15 * i, 51, 0);
                drawChipValue(cardSuits[keyOrder[i]], 33 + 15 * i, 63, cardValues[keyOrder[i]], 33 + 15 * i, 54);
                boardSprite.draw(graphics, 4, labelX[keyOrder[i]], 45, 0);
            }
            popClip();
        }
    }

    /**
     * Draws the dealer button. Nothing is drawn in menu states 1, 2 and 7.
     */
    private static void drawDealerMarker() {
        if (1 == menuState2 || menuState2 == 2 || 7 == menuState2) {
            return;
        }
        if (bonusRound) {
            if (dealerSeat == playerIndex) {
                dealerMarker.draw(graphics, 5, 48, 98, 0);
            } else {
                dealerMarker.draw(graphics, 5, 118, 65, 0);
            }
        } else {
            int seat = playerIndex == 4 ? 0 : playerIndex + 1;
            int index = 0;
            // The marker slot is the distance between the seat after the player and dealerSeat.
            // For example, playerIndex 1 and dealerSeat 4 give seat 2, so the slot is 2.
            index = seat > dealerSeat ? seat - dealerSeat : dealerSeat - seat;
            boardSprite.draw(graphics, 10, markerX[index] - 2, markerY[index] - 2, 0);
        }
    }

    /**
     * Draws the four-button action menu in the bottom-left corner. mode picks row mode - 1 of the
     * action table, so mode must be at least 1. Each entry is a text index, with -1 meaning an
     * empty button.
     */
    private static void drawActionMenu(int mode) {
        pushClip();
        if (!bonusRound) {
            graphics.setColor(34398);
            graphics.fillRect(0, 95, 57, 34);
        } else {
            setClipRect(0, 106, 58, 22);
            drawTable(0);
            setClipRect(0, 95, 47, 34);
            drawTable(0);
        }
        // In altMode, the menu area is cleared and nothing is drawn on it.
        if (altMode) {
            popClip();
            return;
        }
        setClipRect(0, 95, 57, 34);
        dealerCardsSprite.draw(graphics, 0, 28, 112, 0, 0, 0);
        font.setFrame(0);
        for (int i = 0; i < 4; i++) {
            int value;
            if (activeSlot == 1) {
                value = leftMoveTable[mode - 1][i];
            } else {
                value = hardActions[mode - 1][i];
            }
            // Entry 49 is hidden when the pending amount equals the remaining bankroll, or when
            // adding currentBet would go past it. With four-card hands, it is also hidden when the
            // pending amount equals bottomY + bankLimit.
            if (value == -1 || value == 49 && (players[activeIndex].pendingAmount == players[activeIndex].getRemaining() || players[activeIndex].pendingAmount + currentBet > players[activeIndex].getRemaining()) || activeSlot == 1 && value == 49 && players[activeIndex].pendingAmount == bottomY + bankLimit) {
                continue;
            }
            // When the pending amount equals cursor2, entry 50 is drawn as a glyph from titleFont
            // instead of text.
            if (value == 50 && players[activeIndex].pendingAmount == cursor2) {
                titleFont.setFrame(3);
                titleFont.draw(graphics, 28, GameListener.buttonPoints[i][0] - 3, GameListener.buttonPoints[i][1], 0);
            } else {
                font.drawText(graphics, readText(0, value), GameListener.buttonPoints[i][0] + 0, GameListener.buttonPoints[i][1], 1);
            }
        }
        // Mode 5 also shows the pending amount in the middle of the menu.
        if (mode == 5) {
            font.drawText(graphics, "" + players[activeIndex].pendingAmount, 28, 108, 1);
        }
        popClip();
    }

    /**
     * Shows hand cards face up. In the bonus layout it shows the opponent in activeBlockSlot at
     * the top left. Otherwise it shows each of the other four seats that has neither doubled nor
     * redoubled.
     */
    private static void drawHandValues() {
        if (bonusRound) {
            CardPlayer player = players[activeBlockSlot];
            cardImage.draw(graphics, 13, 3, 9, 0);
            drawChipValue(player.cardSuits[0], 10, 20, player.cardRanks[0], 10, 11);
            cardImage.draw(graphics, 13, 18, 9, 0);
            drawChipValue(player.cardSuits[1], 25, 20, player.cardRanks[1], 25, 11);
            if (activeSlot == 1) {
                cardImage.draw(graphics, 13, 33, 9, 0);
                drawChipValue(player.cardSuits[2], 40, 20, player.cardRanks[2], 40, 11);
                cardImage.draw(graphics, 13, 48, 9, 0);
                drawChipValue(player.cardSuits[3], 55, 20, player.cardRanks[3], 55, 11);
            }
        } else {
            int seat = playerIndex == 4 ? 0 : playerIndex + 1;
            // index is the screen position after the player. Each further card is shifted 15
            // pixels right from the cellX, bidX and priceX base values.
            for (int index = 0; index < 4; index++) {
                if (!players[seat].isDoubled && !players[seat].isRedoubled) {
                    CardPlayer player = players[seat];
                    cardImage.draw(graphics, 13, cellX[index], cellY[index], 0);
                    drawChipValue(player.cardSuits[0], bidX[index], bidY[index], player.cardRanks[0], priceX[index], priceY[index]);
                    cardImage.draw(graphics, 13, cellX[index] + 15, cellY[index], 0);
                    drawChipValue(player.cardSuits[1], bidX[index] + 15, bidY[index], player.cardRanks[1], priceX[index] + 15, priceY[index]);
                    if (activeSlot == 1) {
                        cardImage.draw(graphics, 13, cellX[index] + 30, cellY[index], 0);
                        drawChipValue(player.cardSuits[2], bidX[index] + 30, bidY[index], player.cardRanks[2], priceX[index] + 30, priceY[index]);
                        cardImage.draw(graphics, 13, cellX[index] + 45, cellY[index], 0);
                        drawChipValue(player.cardSuits[3], bidX[index] + 45, bidY[index], player.cardRanks[3], priceX[index] + 45, priceY[index]);
                    }
                }
                seat = seat == 4 ? 0 : seat + 1;
            }
        }
    }
}
