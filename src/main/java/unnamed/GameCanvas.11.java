/*
 * Draws the screens of a card game on a 128-pixel-wide MIDP canvas: paged text screens, selection
 * lists and two-choice prompts. It also builds text that names the ranks a CardPlayer holds.
 * renderState does the drawing: it picks a screen by fadeMode, repaints everything when
 * needsRedraw is set and only the old and new highlighted rows when dirty is set, then clears both
 * flags. Screen text comes from readText(0, id) and is drawn with the shared font and titleFont
 * sprites. Backgrounds come from drawStateHeader, drawDefaultPanel and drawAt. Most state is
 * static and shared, so the selection, page and flag fields must be set before renderState runs.
 */
package unnamed;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas whose drawing state is held in static fields; its screen methods draw through the static
 * graphics field rather than a paint argument, so graphics must be set before any of them runs.
 */
public final class GameCanvas extends Canvas implements GameListener, Runnable {

    static long startTime = 0L;

    static boolean paused = false;

    static String statusText = "";

    /**
     * Body text sprite; setPalette and setStyle change it for every later draw, so each screen
     * sets the palette it needs before drawing.
     */
    public static Sprite font;

    /**
     * Title sprite, which also supplies the arrow frames 28 and 30 drawn beside choices and page
     * titles.
     */
    public static Sprite titleFont;

    /**
     * Drawn by drawDialog behind gameMode 2 screens; while it is null nothing is drawn there.
     */
    public static Sprite bottomPanel;

    /**
     * Chooses the background drawAt repaints: 2 draws the bottom panel, 3 draws the table, and any
     * other value draws nothing.
     */
    static int gameMode;

    /**
     * Shared generator for the coin flips in getCardSuit.
     */
    public static Random random = new Random();

    /**
     * Target of all drawing in this class; it must be non-null before renderState runs.
     */
    public static Graphics graphics;
    static int frameSkip = 0;

    static int blockInput;

    /**
     * Full repaint request: screens redraw all their text when it is set, and renderState clears
     * it at the end.
     */
    public static boolean needsRedraw;

    /**
     * Partial repaint request: list screens redraw only the rows at titleVar and selectedIndex,
     * and drawPrompt sets it itself after a full redraw so its choices are painted in the same
     * call.
     */
    public static boolean dirty;

    public static int coins;

    public static int currentScreen;

    public static int menuState2;

    static String message;

    /**
     * Offset stepped by renderState in modes 1, 2 and 17; bobUp holds the current direction.
     */
    static int bobOffset;
    static boolean bobUp;

    /**
     * Loaded from resource /3 the first time mode 0 or 9 is drawn; its frames 9 to 12 serve as
     * list markers.
     */
    static Sprite dealerMarker;

    /**
     * Thirteen rank names indexed by the values in CardPlayer.holdingLengths; getCardSuit compares
     * them with A, K, Q, J, 8 and 2.
     */
    String[] cardNames = new String[13];

    /**
     * Entry 2 fills the highlight bar in mode 17.
     */
    static final int[] colorTable;

    /**
     * Start of the main menu window: up to four rows from this index are drawn, capped by
     * menuItemCount.
     */
    static int firstVisibleItem;
    static int lastVisibleItem;
    static int menuItemCount;
    // menu entries at or past this index are drawn greyed out
    static int unlockedItemCount;

    /**
     * Base y of the main menu rows; row i sits at menuTop + 12 * i - 10.
     */
    static int menuTop;
    /**
     * Base y of the option rows in modes 9 and 17.
     */
    static final int optionsTop;
    /**
     * Y of the body text on paged screens in mode 3.
     */
    static final int pageTextY;
    /**
     * Y of the page titles and arrows in modes 3 and 4.
     */
    static final int pageTitleY;

    /**
     * For each about page, the text ids of its lines; GameListener.lineOffsets gives each line's y
     * offset at the same indices.
     */
    static final int[][] groupTable2;
    static final int aboutPageCount;
    /**
     * Text ids of the two choices in mode 17, indexed from 0 by selectedIndex.
     */
    static final int[] MENU_ITEMS_99;
    /**
     * Text ids of the five option rows in mode 9; the row holding 172 also shows the audio
     * setting.
     */
    static final int[] STATE_MENU_ITEMS;

    /**
     * Selects the screen renderState draws.
     */
    static byte fadeMode;

    /**
     * Highlighted entry: it is 1-based in mode 0 and 0-based in modes 9 and 17, and in mode 3 a
     * value of zero switches the page counter to the 25-page total.
     */
    public static int selectedIndex;
    // previously highlighted entry, repainted in the normal colour
    public static int titleVar;

    /**
     * In drawPrompt, picks the highlighted choice: true marks text 192 on the boardBottom row, and
     * false marks text 193 on the boardInner row.
     */
    static boolean isPausedByUser;

    /**
     * Current page in modes 3 and 4; the page arrows show while it is above levelFloor (above 0 in
     * mode 4) or below levelCeil.
     */
    static int levelIndex;
    static int levelFloor;
    static int levelCeil;

    /**
     * Chooses text 189 or 190 beside option 172 in mode 9.
     */
    static boolean audioEnabled;

    // selection to restore when the main menu is shown again
    static int pendingSelection;

    /**
     * Builds a line naming the ranks in a player's holding for hand type id 1 to 9, reading each
     * rank as cardNames[player.holdingLengths[k]]; any other id yields an empty string. Several
     * branches flip a coin, so the same hand can be worded differently on each call.
     */
    private String getCardSuit(int id, CardPlayer player) {
        String s = "";

        switch (id) {
            case 1:
                // Type 1 is the bare rank name of slot 0.
                s = cardNames[player.holdingLengths[0]];
                break;

            case 2:
                int rnd = 0;
                // Math.abs stays negative for Integer.MIN_VALUE, but masking with 1 still gives 0
                // or 1; for example, nextInt() returning -7 gives 7 and rnd 1, which picks the
                // named wording.
                rnd = Math.abs(random.nextInt()) & 1;
                if (rnd != 0) {
                    // On heads, ranks A, K, Q, J and 8 each get their own text (156 to 160), and
                    // rank 2 takes 161 or 162 by a second flip; any other rank falls back to
                    // template 204 filled with the rank name.
                    if (cardNames[player.holdingLengths[0]].compareTo("A") == 0) {
                        s = readText(0, 156);
                    } else if (cardNames[player.holdingLengths[0]].compareTo("K") == 0) {
                        s = readText(0, 157);
                    } else if (cardNames[player.holdingLengths[0]].compareTo("Q") == 0) {
                        s = readText(0, 158);
                    } else if (cardNames[player.holdingLengths[0]].compareTo("J") == 0) {
                        s = readText(0, 159);
                    } else if (cardNames[player.holdingLengths[0]].compareTo("8") == 0) {
                        s = readText(0, 160);
                    } else if (cardNames[player.holdingLengths[0]].compareTo("2") == 0) {
                        rnd = Math.abs(random.nextInt()) & 1;
                        if (rnd != 0) {
                            s = readText(0, 161);
                        } else {
                            s = readText(0, 162);
                        }
                    } else {
                        s = formatTemplate(readText(0, 204),
                                cardNames[player.holdingLengths[0]], "", "", "", "");
                    }
                } else {
                    // Tails always uses the template, even for ranks that have their own text.
                    s = formatTemplate(readText(0, 204),
                            cardNames[player.holdingLengths[0]], "", "", "", "");
                }
                break;

            // Type 3 names two ranks, slots 0 and 2, joined by text 207; a single flip decides the
            // wording of both.
            case 3:
                rnd = 0;
                rnd = Math.abs(random.nextInt()) & 1;
                if (rnd != 0) {
                    String s1 = "";
                    if (cardNames[player.holdingLengths[0]].compareTo("A") == 0) {
                        s = readText(0, 156);
                    } else if (cardNames[player.holdingLengths[0]].compareTo("K") == 0) {
                        s = readText(0, 157);
                    } else if (cardNames[player.holdingLengths[0]].compareTo("Q") == 0) {
                        s = readText(0, 158);
                    } else if (cardNames[player.holdingLengths[0]].compareTo("J") == 0) {
                        s = readText(0, 159);
                    } else if (cardNames[player.holdingLengths[0]].compareTo("8") == 0) {
                        s = readText(0, 160);
                    } else if (cardNames[player.holdingLengths[0]].compareTo("2") == 0) {
                        rnd = Math.abs(random.nextInt()) & 1;
                        if (rnd != 0) {
                            s = readText(0, 161);
                        } else {
                            s = readText(0, 162);
                        }
                    } else {
                        s = formatTemplate(readText(0, 204),
                                cardNames[player.holdingLengths[0]], "", "", "", "");
                    }

                    // The second rank, slot 2, is worded by the same rule as the first.
                    if (cardNames[player.holdingLengths[2]].compareTo("A") == 0) {
                        s1 = readText(0, 156);
                    } else if (cardNames[player.holdingLengths[2]].compareTo("K") == 0) {
                        s1 = readText(0, 157);
                    } else if (cardNames[player.holdingLengths[2]].compareTo("Q") == 0) {
                        s1 = readText(0, 158);
                    } else if (cardNames[player.holdingLengths[2]].compareTo("J") == 0) {
                        s1 = readText(0, 159);
                    } else if (cardNames[player.holdingLengths[2]].compareTo("8") == 0) {
                        s1 = readText(0, 160);
                    } else if (cardNames[player.holdingLengths[2]].compareTo("2") == 0) {
                        rnd = Math.abs(random.nextInt()) & 1;
                        if (rnd != 0) {
                            s1 = readText(0, 161);
                        } else {
                            s1 = readText(0, 162);
                        }
                    } else {
                        s1 = formatTemplate(readText(0, 204),
                                cardNames[player.holdingLengths[2]], "", "", "", "");
                    }

                    // For example, ranks K and 5 on heads give text 157, then 207, then template
                    // 204 filled with 5.
                    s = s + readText(0, 207) + s1;

                } else {
                    s = formatTemplate(readText(0, 204),
                            cardNames[player.holdingLengths[0]], "", "", "", "")
                            + readText(0, 207)
                            + formatTemplate(readText(0, 204),
                            cardNames[player.holdingLengths[2]], "", "", "", "");
                }
                break;

            // Type 4 words slot 0 exactly as type 2 does.
            case 4:
                rnd = 0;
                rnd = Math.abs(random.nextInt()) & 1;
                if (rnd != 0) {
                    if (cardNames[player.holdingLengths[0]].compareTo("A") == 0) {
                        s = readText(0, 156);
                    } else if (cardNames[player.holdingLengths[0]].compareTo("K") == 0) {
                        s = readText(0, 157);
                    } else if (cardNames[player.holdingLengths[0]].compareTo("Q") == 0) {
                        s = readText(0, 158);
                    } else if (cardNames[player.holdingLengths[0]].compareTo("J") == 0) {
                        s = readText(0, 159);
                    } else if (cardNames[player.holdingLengths[0]].compareTo("8") == 0) {
                        s = readText(0, 160);
                    } else if (cardNames[player.holdingLengths[0]].compareTo("2") == 0) {
                        rnd = Math.abs(random.nextInt()) & 1;
                        if (rnd != 0) {
                            s = readText(0, 161);
                        } else {
                            s = readText(0, 162);
                        }
                    } else {
                        s = formatTemplate(readText(0, 204),
                                cardNames[player.holdingLengths[0]], "", "", "", "");
                    }
                } else {
                    s = formatTemplate(readText(0, 204),
                            cardNames[player.holdingLengths[0]], "", "", "", "");
                }
                break;

            // Type 5 fills template 203 with the ranks of slots 0 and 4, with no random choice.
            case 5:
                s = formatTemplate(readText(0, 203),
                        cardNames[player.holdingLengths[0]],
                        cardNames[player.holdingLengths[4]], "", "", "");
                break;

            // Type 6 fills template 191 with the slot 0 rank.
            case 6:
                s = formatTemplate(readText(0, 191),
                        cardNames[player.holdingLengths[0]], "", "", "", "");
                break;

            // Type 7 names slots 0 and 3 and joins them, padded with spaces, by text 205 or 206;
            // that joiner is chosen by its own flip before the wording flip.
            case 7:
                rnd = 0;
                String ty = "";
                rnd = Math.abs(random.nextInt()) & 1;
                if (rnd != 0) {
                    ty = readText(0, 205);
                } else {
                    ty = readText(0, 206);
                }
                rnd = 0;
                rnd = Math.abs(random.nextInt()) & 1;
                if (rnd != 0) {
                    String s1 = "";
                    if (cardNames[player.holdingLengths[0]].compareTo("A") == 0) {
                        s = readText(0, 156);
                    } else if (cardNames[player.holdingLengths[0]].compareTo("K") == 0) {
                        s = readText(0, 157);
                    } else if (cardNames[player.holdingLengths[0]].compareTo("Q") == 0) {
                        s = readText(0, 158);
                    } else if (cardNames[player.holdingLengths[0]].compareTo("J") == 0) {
                        s = readText(0, 159);
                    } else if (cardNames[player.holdingLengths[0]].compareTo("8") == 0) {
                        s = readText(0, 160);
                    } else if (cardNames[player.holdingLengths[0]].compareTo("2") == 0) {
                        rnd = Math.abs(random.nextInt()) & 1;
                        if (rnd != 0) {
                            s = readText(0, 161);
                        } else {
                            s = readText(0, 162);
                        }
                    } else {
                        s = formatTemplate(readText(0, 204),
                                cardNames[player.holdingLengths[0]], "", "", "", "");
                    }
                    // Slot 3 is worded by the same rule as slot 0.
                    if (cardNames[player.holdingLengths[3]].compareTo("A") == 0) {
                        s1 = readText(0, 156);
                    } else if (cardNames[player.holdingLengths[3]].compareTo("K") == 0) {
                        s1 = readText(0, 157);
                    } else if (cardNames[player.holdingLengths[3]].compareTo("Q") == 0) {
                        s1 = readText(0, 158);
                    } else if (cardNames[player.holdingLengths[3]].compareTo("J") == 0) {
                        s1 = readText(0, 159);
                    } else if (cardNames[player.holdingLengths[3]].compareTo("8") == 0) {
                        s1 = readText(0, 160);
                    } else if (cardNames[player.holdingLengths[3]].compareTo("2") == 0) {
                        rnd = Math.abs(random.nextInt()) & 1;
                        if (rnd != 0) {
                            s1 = readText(0, 161);
                        } else {
                            s1 = readText(0, 162);
                        }
                    } else {
                        s1 = formatTemplate(readText(0, 204),
                                cardNames[player.holdingLengths[3]], "", "", "", "");
                    }
                    s = s + " " + ty + " " + s1;
                } else {
                    s = formatTemplate(readText(0, 204),
                            cardNames[player.holdingLengths[0]], "", "", "", "")
                            + " " + ty + " "
                            + formatTemplate(readText(0, 204),
                            cardNames[player.holdingLengths[3]], "", "", "", "");
                }
                break;

            // Type 8 words slot 0 as types 2 and 4 do.
            case 8:
                rnd = 0;
                rnd = Math.abs(random.nextInt()) & 1;
                if (rnd != 0) {
                    if (cardNames[player.holdingLengths[0]].compareTo("A") == 0) {
                        s = readText(0, 156);
                    } else if (cardNames[player.holdingLengths[0]].compareTo("K") == 0) {
                        s = readText(0, 157);
                    } else if (cardNames[player.holdingLengths[0]].compareTo("Q") == 0) {
                        s = readText(0, 158);
                    } else if (cardNames[player.holdingLengths[0]].compareTo("J") == 0) {
                        s = readText(0, 159);
                    } else if (cardNames[player.holdingLengths[0]].compareTo("8") == 0) {
                        s = readText(0, 160);
                    } else if (cardNames[player.holdingLengths[0]].compareTo("2") == 0) {
                        rnd = Math.abs(random.nextInt()) & 1;
                        if (rnd != 0) {
                            s = readText(0, 161);
                        } else {
                            s = readText(0, 162);
                        }
                    } else {
                        s = formatTemplate(readText(0, 204),
                                cardNames[player.holdingLengths[0]], "", "", "", "");
                    }
                } else {
                    s = formatTemplate(readText(0, 204),
                            cardNames[player.holdingLengths[0]], "", "", "", "");
                }
                break;

            // Type 9 places the raw rank names of slots 0 and 4 around text 203, rather than
            // filling 203 as a template as type 5 does.
            case 9:
                s = cardNames[player.holdingLengths[0]]
                        + readText(0, 203)
                        + cardNames[player.holdingLengths[4]] + "";
                break;

            default:
                s = "";
                break;
        }
        return s;
    }

    // reads big-endian 32-bit values
    private static int[] read32BitInts(byte[] d) {
        // Only whole groups of four bytes are read, so up to three trailing bytes are ignored and
        // an input shorter than four bytes gives an empty result.
        int l = d.length / 4;
        int ret[] = new int[l];

        int j = 0;
        for (int i = 0; i < l; ++i) {
            // Each byte is masked to 0..255 before shifting, so sign extension cannot spill into
            // the higher bytes; the four parts do not overlap, so += acts as OR. Bytes 00 00 01 02
            // give 258.
            ret[i] += ((int) (d[j] & 0xff)) << 24;
            j++;
            ret[i] += ((int) (d[j] & 0xff)) << 16;
            j++;
            ret[i] += ((int) (d[j] & 0xff)) << 8;
            j++;
            ret[i] += ((int) (d[j] & 0xff));
            j++;
        }

        return ret;
    }

    static final int boardLeft;
    static final int boardLeft2;
    static final int boardTop;
    static final int boardBottom;
    static final int boardInner;
    static final int boardMidY;

    static int[] MENU_ITEMS;

    /**
     * Draws a title, a message and two choices with arrows. The text is drawn only on needsRedraw
     * and the choices on dirty, so moving between choices repaints just the choice band. Either id
     * may be -1 to skip that text.
     */
    private static void drawPrompt(int titleId, int messageId) {
        if (needsRedraw) {

            if (titleId != -1) {
                titleFont.setPalette(4);
                String s = readText(0, titleId);
                if (titleId == 182) {
                    // Only title 182 is passed through wrapText with a limit of 20.
                    s = wrapText(s, 20);
                }
                titleFont.drawWrapped(graphics, s, 64, 0 + boardLeft2 + 7,
                        Graphics.HCENTER);
            }

            if (messageId != -1) {
                font.setPalette(0);
                // measure is called first so that Sprite.textHeight holds this message's height;
                // with a height of 20 the text starts at 64 - 10 - 10 = 44.
                font.measure(
                        readText(0, messageId));

                font.drawWrapped(graphics,
                        readText(0, messageId), 64,
                        64 - (Sprite.textHeight >> 1) - 10,
                        Graphics.HCENTER);
            }

            // Forces the choice band below to be painted in this same call.
            dirty = true;
            needsRedraw = false;
        }

        if (dirty) {
            // Clears the band behind both choice rows before redrawing them, so the old highlight
            // and arrows disappear.
            fillRectColor(39, boardBottom + 3, 50, 26,
                    1513268);

            titleFont.setPalette(isPausedByUser ? 2
                    : 0);
            titleFont.drawString(graphics, readText(0, 192),
                    64 + 1, boardBottom + 3, Graphics.HCENTER);

            titleFont.setPalette(!isPausedByUser ? 2
                    : 0);
            titleFont.drawString(graphics, readText(0, 193),
                    64 + 1, boardInner + 3, Graphics.HCENTER);

            titleFont.measure(readText(0, 192));
            // Half the width of each label plus 2 places the arrows: frame 30 sits right of centre
            // by the width of text 192, and frame 28 sits left of centre by the width of text 193.
            int hL = (Sprite.textWidth >> 1) + 2;
            titleFont.measure(readText(0, 193));
            int hR = (Sprite.textWidth >> 1) + 2;
            titleFont.setPalette(2);

            // Both arrows sit on the highlighted row: boardBottom when isPausedByUser is set,
            // otherwise boardInner.
            titleFont.drawFrame(graphics, 30, 64 + hL
                            + 3, (isPausedByUser ? boardBottom : boardInner)
                            + 0 + 3,
                    0);

            titleFont.drawFrame(graphics, 28, 64
                            - hR - 10, (isPausedByUser ? boardBottom : boardInner)
                            + 0 + 3,
                    0);

            dirty = false;
        }
    }

    /**
     * Draws the bottomPanel sprite through drawRegion once it has been loaded; otherwise it draws
     * nothing.
     */
    private static void drawDialog() {
        if (bottomPanel != null) {
            bottomPanel.drawRegion(graphics, 0, 0,
                    0, 0, 0, 0);
        }
    }

    /**
     * Repaints the background for the current gameMode inside a clip. x is passed as the second
     * setClipRect argument and x + y as the fourth, so callers give a start and a length;
     * drawAt(0, 128) spans 0 to 128. pushClip and popClip leave the caller's clip unchanged
     * afterwards.
     */
    private static void drawAt(int x, int y) {
        pushClip();
        setClipRect(0, x, 128, x + y);
        if (gameMode == 2) {
            drawDialog();
        } else if (gameMode == 3) {
            drawTable(0);
        }
        popClip();
    }

    /**
     * On needsRedraw, repaints the background and a ruled panel whose shape depends on fadeMode,
     * and other modes fall through to drawDefaultPanel. It returns false on every path and leaves
     * needsRedraw set for the screen code that follows.
     */
    private static boolean drawStateHeader() {
        if (needsRedraw) {
            if (fadeMode == 17
                    || fadeMode == 1
                    || fadeMode == 0) {
                drawAt(0, 128);
                // In modes 0, 1 and 17 the panel covers y 59 to 128, with a white rule along its
                // top edge.
                fillRectColor(0,
                        59,
                        128,
                        69,
                        1513268);
                graphics.setColor(16777215);
                graphics.drawLine(0,
                        59,
                        128, 59);
            } else if (fadeMode == 9) {
                drawAt(0, 128);
                // In mode 9 the panel covers y 31 to 105, with rules at 31 and 104.
                fillRectColor(0,
                        31, 128, 74, 1513268);
                graphics.setColor(16777215);
                graphics.drawLine(0, 31, 128, 31);
                graphics.drawLine(0,
                        104, 128, 104);
            } else {
                return drawDefaultPanel();
            }
        }
        return false;
    }

    /**
     * Repaints the background above and below a central band, then fills the band and rules its
     * edges. With boardLeft2 = 40 and boardLeft = 20, the background is redrawn over 0..40 and
     * 60..128, the band spans 35 to 67, and the rules sit at 35 and 67.
     */
    private static boolean drawDefaultPanel() {
        if (needsRedraw) {
            drawAt(boardLeft2
                    + boardLeft,
                    128
                            - (boardLeft2
                            + boardLeft)
            );
            drawAt(0, boardLeft2);

            fillRectColor(0,
                    boardLeft2 - 5,
                    128,
                    (5
                            + 7
                            + boardLeft),
                    1513268);
            graphics.setColor(16777215);
            graphics.drawLine(0,
                    boardLeft2 - 5,
                    128,
                    boardLeft2 - 5);
            graphics.drawLine(0,
                    boardLeft2
                            + boardLeft
                            + 5 + 2,
                    128,
                    boardLeft2
                            + boardLeft
                            + 5 + 2);

        }
        return false;
    }

    /**
     * Draws the screen chosen by fadeMode, where each case keeps the two-flag scheme: full text on
     * needsRedraw, and only the old and new highlight on dirty. Background panels come first from
     * drawStateHeader, so the text drawn afterwards lands on top of them.
     */
    private static void renderState() {
        drawStateHeader();
        if (fadeMode == 2 || fadeMode == 1 || fadeMode == 17) {
            // Steps bobOffset one unit in the direction given by bobUp; reaching 6 or 0 steps back
            // and reverses, so it settles between 1 and 5. For example, 5 rises to 6, reverts to 5
            // and then falls.
            bobOffset = bobUp ? ++bobOffset : --bobOffset;
            if (bobOffset >= 6) {
                --bobOffset;
                bobUp = false;
            } else if (bobOffset <= 0) {
                ++bobOffset;
                bobUp = true;
            }
        }

        switch (fadeMode) {

            case 6:
                drawPrompt(184,
                        185);
                break;

            case 7:
                drawPrompt(186,
                        187);
                break;

            // Mode 3 pages through text 316 + levelIndex, grouped into sections that each have
            // their own title and page counter.
            case 3:
                if (needsRedraw) {
                    titleFont.setPalette(4);
                    if (levelIndex < levelCeil) {
                        titleFont.drawFrame(graphics, 30,
                                118, pageTitleY, 0);
                    }
                    if (levelIndex > levelFloor) {
                        titleFont.drawFrame(graphics, 28, 3,
                                pageTitleY, 0);
                    }

                    int titleId;
                    int pageCount;
                    int pageNumber;
                    // Sections by levelIndex: 0-5 use title 261 with 6 pages, 6-12 use title 262
                    // with 7, 13-16 use title 263 with 4, then come the pairs 17-18, 19-20, 21-22
                    // and 23 upward. For example, levelIndex 14 shows title 263 and the counter
                    // 2/4.
                    if (levelIndex < 6) {
                        titleId = 261;
                        pageCount = 6;
                        pageNumber = levelIndex + 1;
                    } else if (levelIndex < 13) {
                        titleId = 262;
                        pageCount = 7;
                        pageNumber = levelIndex - 6 + 1;
                    } else if (levelIndex < 17) {
                        titleId = 263;
                        pageCount = 4;
                        pageNumber = levelIndex - 13 + 1;
                    } else if (levelIndex < 19) {
                        titleId = 264;
                        pageCount = 2;
                        pageNumber = levelIndex - 17 + 1;
                    } else if (levelIndex < 21) {
                        titleId = 265;
                        pageCount = 2;
                        pageNumber = levelIndex - 19 + 1;
                    } else if (levelIndex < 23) {
                        titleId = 347;
                        pageCount = 2;
                        pageNumber = levelIndex - 21 + 1;
                    } else {
                        titleId = 293;
                        pageCount = 2;
                        pageNumber = levelIndex - 23 + 1;
                    }
                    // When selectedIndex is 0 the counter shows the position among all 25 pages
                    // instead, for example 15/25 for levelIndex 14.
                    if (selectedIndex == 0) {
                        pageCount = 25;
                        pageNumber = levelIndex + 1;
                    }
                    if (pageCount > 0) {
                        font.setPalette(1);
                        font.drawString(graphics, pageNumber + "/" + pageCount,
                                64, 110, Graphics.HCENTER);
                    }
                    String s = readText(0, titleId);
                    titleFont.drawString(graphics, s, 64, pageTitleY, Graphics.HCENTER);
                    font.setPalette(0);
                    // Style 1 applies only to the body text and is reset to 0 afterwards, so later
                    // text is unaffected.
                    font.setStyle(1);
                    font.drawWrapped(graphics, readText(0, 316 + levelIndex),
                            64, pageTextY, Graphics.HCENTER);
                    font.setStyle(0);
                    needsRedraw = false;
                }
                break;

            case 4:

                if (needsRedraw) {
                    // Mode 4 recomputes its own upper bound, so levelIndex runs from 0 to
                    // aboutPageCount - 1.
                    levelCeil = aboutPageCount - 1;
                    titleFont.setPalette(4);
                    if (levelIndex < levelCeil) {
                        titleFont.drawFrame(graphics, 30,
                                128 - 10, 0 + pageTitleY, 0);
                    }
                    if (levelIndex > 0) {
                        titleFont.drawFrame(graphics, 28, 1 + 2,
                                0 + pageTitleY, 0);
                    }
                    titleFont.drawString(graphics, readText(0, 181),
                            64, pageTitleY, Graphics.HCENTER);

                    font.setPalette(1);
                    font.drawString(graphics, (levelIndex + 1) + "/"
                            + aboutPageCount, 64, 110,
                            Graphics.HCENTER);

                    font.setPalette(0);

                    // The lines of the current page come from groupTable2 and are placed at
                    // boardMidY plus the matching lineOffsets entry minus 11. Text 231 gets the
                    // MIDlet-Version application property appended and is drawn on a single line.
                    for (int i = 0; i < groupTable2[levelIndex].length; ++i) {
                        if (groupTable2[levelIndex][i] == 231) {
                            font.drawString(graphics, readText(0, 231)
                                            + " " + ((MIDlet) AppHolder.midlet).getAppProperty("MIDlet-Version"), 64,
                                    boardMidY
                                            + GameListener.lineOffsets[levelIndex][i] - 11,
                                    Graphics.HCENTER);
                        } else {
                            font.drawWrapped(graphics, readText(0, groupTable2[levelIndex][i]),
                                    64, boardMidY
                                            + GameListener.lineOffsets[levelIndex][i] - 11,
                                    Graphics.HCENTER);
                        }
                    }
                    needsRedraw = false;
                }
                break;

            case 9:
                if (needsRedraw) {
                    drawStateHeader();
                    titleFont.setPalette(4);
                    titleFont.drawString(graphics, readText(0, 268),
                            64, 25 + 12, Graphics.HCENTER);

                    // Mode 9 lists five entries 11 pixels apart, starting at optionsTop + 5; entry
                    // 172 is shifted 12 pixels left to leave room for its on/off text at x 81. For
                    // example, index 2 sits at optionsTop + 27.
                    for (int i = 0; i < 5; ++i) {
                        if (selectedIndex == i) {
                            font.setPalette(5);
                        } else {
                            font.setPalette(0);
                        }

                        font.drawString(graphics,
                                readText(0, STATE_MENU_ITEMS[i]),
                                64
                                        - (STATE_MENU_ITEMS[i] == 172 ? 12
                                        : 0),
                                optionsTop + (11 * i)
                                        + 5,
                                Graphics.HCENTER);

                        if (STATE_MENU_ITEMS[i] == 172) {
                            font.drawString(
                                    graphics,
                                    readText(
                                            0,
                                            audioEnabled ? 189
                                                    : 190),
                                    81,
                                    optionsTop + (11 * i)
                                            + 5,
                                    Graphics.HCENTER);
                        }
                    }
                    needsRedraw = false;
                } else if (dirty) {
                    // Partial update: the row at titleVar goes back to palette 0 and the row at
                    // selectedIndex is drawn in palette 5, each with its on/off text if it is
                    // entry 172.
                    font.setPalette(0);
                    font.drawString(graphics, readText(0, STATE_MENU_ITEMS[titleVar]),
                            64 - (STATE_MENU_ITEMS[titleVar] == 172 ? 12
                                    : 0),
                            optionsTop
                                    + (11 * titleVar)
                                    + 5, Graphics.HCENTER);

                    if (STATE_MENU_ITEMS[titleVar] == 172) {
                        font.drawString(
                                graphics,
                                readText(0,
                                        audioEnabled ? 189
                                                : 190), 81, optionsTop
                                        + (11 * titleVar)
                                        + 5,
                                Graphics.HCENTER);
                    }
                    font.setPalette(5);
                    font.drawString(graphics, readText(0, STATE_MENU_ITEMS[selectedIndex]),
                            64 - (STATE_MENU_ITEMS[selectedIndex] == 172 ? 12
                                    : 0),
                            optionsTop
                                    + (11 * selectedIndex)
                                    + 5, Graphics.HCENTER);

                    if (STATE_MENU_ITEMS[selectedIndex] == 172) {
                        font.drawString(
                                graphics,
                                readText(
                                        0,
                                        audioEnabled ? 189
                                                : 190),
                                81,
                                optionsTop
                                        + (11 * selectedIndex)
                                        + 5,
                                Graphics.HCENTER);
                    }

                }
                // The marker sprite is loaded once from /3 and the resource cache is then cleared;
                // after that, modes 0 and 9 reuse it.
                if (dealerMarker == null) {
                    loadResources("/3");
                    dealerMarker = new Sprite();
                    dealerMarker.load(
                            getResourceData(0),
                            0, false);
                    clearCache();
                }
                if (dealerMarker != null) {
                    // Frames 11 and 12 are drawn on every call, at x 69 and 88 on the second row,
                    // which is the row of index 1.
                    dealerMarker.drawFrame(
                            graphics,
                            11,
                            69,
                            optionsTop + 11 + 5,
                            0
                    );
                    dealerMarker.drawFrame(
                            graphics,
                            12,
                            88,
                            optionsTop + 11 + 5,
                            0);
                }
                break;

            case 8:
                // Mode 8 shows title 186 and message 188, with no choices.
                if (needsRedraw) {
                    titleFont.setPalette(4);
                    titleFont.drawString(graphics, readText(0, 186), 64,
                            0 + boardLeft2 + 7,
                            Graphics.HCENTER);
                    font.setPalette(0);
                    font.drawString(graphics, readText(0, 188), 64,
                            64,
                            Graphics.HCENTER);
                    needsRedraw = false;
                }
                break;

            case 0:

                // A stored selection replaces selectedIndex once and is then reset to zero, which
                // means no stored selection.
                if (pendingSelection > 0) {
                    selectedIndex = pendingSelection;
                    pendingSelection = 0;
                }

                if (dealerMarker == null) {
                    loadResources("/3");
                    dealerMarker = new Sprite();
                    dealerMarker.load(
                            getResourceData(0),
                            0, false);
                    clearCache();
                }
                // Marker frame 9 at y 61 shows while selectedIndex is above 1, and frame 10 at y
                // 115 while it is below menuItemCount; both are checked on every call.
                if (dealerMarker != null && selectedIndex > 1) {
                    dealerMarker.drawFrame(
                            graphics,
                            9,
                            60,
                            61,
                            0);
                }
                if (dealerMarker != null && selectedIndex < menuItemCount) {
                    dealerMarker.drawFrame(
                            graphics,
                            10,
                            60,
                            115,
                            0);
                }

                if (needsRedraw) {
                    // Up to four rows from firstVisibleItem are drawn, capped by menuItemCount;
                    // for example, with firstVisibleItem 2 and five items, rows 2 to 4 are drawn.
                    // Each row's y uses its absolute index, so its position also depends on
                    // menuTop.
                    lastVisibleItem = firstVisibleItem + 4;
                    for (int i = firstVisibleItem; i < lastVisibleItem && i < menuItemCount; ++i) {
                        if (i >= unlockedItemCount) {
                            font.setPalette(3);
                        } else {
                            font.setPalette(0);
                        }
                        font.drawString(
                                graphics, readText(0, MENU_ITEMS[i]),
                                64,
                                menuTop
                                        + (12 * (i)) - 10,
                                Graphics.HCENTER);
                    }

                    // The selection is redrawn over its plain row in palette 5; selectedIndex is
                    // 1-based here, hence the - 1.
                    font.setPalette(5);
                    font.drawString(
                            graphics, readText(0, MENU_ITEMS[selectedIndex - 1]),
                            64,
                            menuTop + (12 * (selectedIndex - 1))
                                    - 10,
                            Graphics.HCENTER);
                } else if (dirty) {
                    // The new selection is highlighted and the previous one (titleVar, also
                    // 1-based here) redrawn in palette 0, or palette 3 if it is locked.
                    font.setPalette(5);
                    font.drawString(graphics, readText(0, MENU_ITEMS[selectedIndex - 1]),
                            64,
                            menuTop + (12 * (selectedIndex - 1)) - 10,
                            Graphics.HCENTER);
                    font.setPalette(titleVar - 1 >= unlockedItemCount ? 3 : 0);
                    font.drawString(
                            graphics, readText(0, MENU_ITEMS[titleVar - 1]),
                            64, menuTop + (12 * (titleVar - 1))
                                    - 10, Graphics.HCENTER);
                }
                break;

            case 1:
                drawMenu2();
                break;

            case 2:
                drawMenu();
                break;

            case 12:
                // Each prompt pairs a title id with a message id; modes 13 and 14 share title 116.
                drawPrompt(97, 98);
                break;

            case 14:
                drawPrompt(116, 302);
                break;

            case 13:
                drawPrompt(116, 303);
                break;

            case 5:
                drawPrompt(182, 183);
                break;

            case 17: {
                // Mode 17 fills a 9-pixel highlight bar one pixel above the selected row on every
                // call; for example, index 1 gives a row at optionsTop + 55 and a bar starting at
                // optionsTop + 54.
                fillRectColor(0,
                        ((optionsTop + 25 + (15 * (selectedIndex + 1))) - 1),
                        128,
                        9,
                        colorTable[2]);
                if (needsRedraw) {
                    titleFont.setPalette(4);
                    titleFont.drawString(graphics, readText(0, 163),
                            64, 66, Graphics.HCENTER);
                    font.setPalette(0);
                    font.drawString(graphics, readText(0, 344),
                            64, optionsTop + 25 + 15, Graphics.HCENTER);
                    font.drawString(graphics, readText(0, 345),
                            64, optionsTop + 25 + 30, Graphics.HCENTER);
                    font.setPalette(5);
                    font.drawString(graphics, readText(0, MENU_ITEMS_99[selectedIndex]),
                            64, optionsTop + 25 + (15 * (selectedIndex + 1)),
                            Graphics.HCENTER);
                    needsRedraw = false;
                    // After a full redraw the selection is already highlighted, so the shared tail
                    // below is skipped.
                    break;
                } else if (dirty) {
                    // The previous row is covered with the panel colour before its text is redrawn
                    // unhighlighted.
                    fillRectColor(0,
                            ((optionsTop + 25 + (15 * (titleVar + 1))) - 1),
                            128,
                            9,
                            1513268);
                    font.setPalette(5 - 5);
                    font.drawString(graphics, readText(0, MENU_ITEMS_99[titleVar]),
                            64, optionsTop + 25 + (15 * (titleVar + 1)),
                            Graphics.HCENTER);
                }
                // Reached on dirty, or when neither flag is set, so the selected row is drawn
                // again over the bar filled above.
                font.setPalette(5);
                font.drawString(graphics, readText(0, MENU_ITEMS_99[selectedIndex]),
                        64, optionsTop + 25 + (15 * (selectedIndex + 1)),
                        Graphics.HCENTER);
                break;
            }

            default:
                break;
        }

        if (loadDone) {
            loadDone = false;
        }
        // Both flags are cleared, so the next call draws only what is flagged again; a screen that
        // did not handle a request still loses it here.
        if (needsRedraw || dirty) {
            needsRedraw = false;
            dirty = false;
        }
    }

    /**
     * Cleared at the end of each renderState call.
     */
    static boolean loadDone;
}
