/*
 * Static drawing, menu, save and loading routines for a poker game on the MIDP lcdui Graphics API,
 * all reading and writing shared static fields of GameState. Most drawing methods run only while
 * GameState.needsRedraw is set, and paint either straight to Display.graphics or into a back
 * buffer that is then copied to the screen. Menus form a stack of page indices into
 * GameState.menuData, moved through by enterMenu, pushMenu and loadMenuPage, while play follows
 * the phases set by setGameState and drawn by updateDisplay. The loaders run one numbered step per
 * call, so an archive opened in one step is closed in a later one. saveGame and loadResources
 * share one byte layout per save slot.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreens2 extends GameState {
    /**
     * Reports whether the four chip counts from chipCounts[slotIdx + 4] to chipCounts[slotIdx + 7]
     * are all zero. With slotIdx 0 that is entries 4 to 7, and with slotIdx 8 entries 12 to 15.
     * updateDisplay calls it with 0 for the player and 8 for the opponent before drawing a bet
     * amount. The test sums the counts, so a negative count could cancel a positive one; the
     * result relies on counts staying non-negative, which adjustBudget ensures in removal mode.
     */
    public static boolean isSlotClear(int slotIdx) {
        int sum = 0;
        // pos runs from slotIdx + 3 down to slotIdx, and the + 4 in the index moves each read into
        // the upper half of that eight-entry group.
        for (int pos = slotIdx + 4 - 1; pos > slotIdx - 1; pos--) {
            sum += GameState.chipCounts[pos + 4];
        }
        if (sum == 0) {
            return true;
        }
        return false;
    }

    /**
     * Fills slotData[slot] with 28 ints read little-endian from data starting at pos, and returns
     * the offset just past them. A slot whose name is empty is not read, but pos still advances by
     * 112, which is 28 × 4, so a caller walking several slots through one buffer stays aligned.
     * loadStep calls it once per slot with pos 17, right after the eight name bytes that start at
     * offset 9.
     */
    private static int readSlotData(int slot, int pos, byte[] data) {
        if (GameState.slotNames[slot].length() != 0) {
            for (int field = 0; field < 28; field++) {
                // Each field takes four bytes, lowest first: bytes 0x10, 0x27, 0x00, 0x00 give
                // 0x2710, which is 10000. The & 0xff masks stop Java's signed bytes from
                // sign-extending, so a byte of 0x80 adds 128 rather than -128.
                GameState.slotData[slot][field] = data[pos++] & 0xff;
                GameState.slotData[slot][field] |= (data[pos++] & 0xff) << 8;
                GameState.slotData[slot][field] |= (data[pos++] & 0xff) << 16;
                GameState.slotData[slot][field] |= (data[pos++] & 0xff) << 24;
            }
        } else {
            pos += 112;
        }
        return pos;
    }

    // Splits the budget into chip stacks (max 8 per stack); mode 0 sets, 1 adds, 2 removes.
    public static void adjustBudget(int base, int budget, int mode) {
        // Each pass walks the denominations from chipValues[3] down to chipValues[0]. It takes as
        // many of each as the remaining budget covers, never more than eight, and subtracts only
        // the value actually applied to the stack. If anything is left after chipValues[0] in add
        // or remove mode, the method switches to set mode and restarts with the owner's whole
        // money, rebuilding the stacks from scratch; in set mode any leftover is dropped. For
        // example, a budget of nine times chipValues[3] puts eight chips on stack 3 and leaves one
        // chipValues[3]'s worth for the smaller stacks.
        while (budget > 0) {
            for (int chip = 3; chip > -1; chip--) {
                int idx = base + chip;
                int amount;
                // The division gives how many chips of this value fit; the cap of eight is the
                // stack height limit that add mode also enforces below.
                if ((amount = budget / Constants.chipValues[chip]) > 8) {
                    amount = 8;
                }
                if (mode == 0) {
                    GameState.chipCounts[idx] = (byte) amount;
                }
                if (mode == 1) {
                    GameState.chipCounts[idx] += amount;
                    if (GameState.chipCounts[idx] > 8) {
                        // When adding pushes the stack past eight, the excess is taken back off
                        // amount, so the budget is charged only for chips that fit. A stack of 6
                        // plus 5 reaches 11; 3 chips are excess, so amount becomes 2 and the stack
                        // stays at 8.
                        amount -= GameState.chipCounts[idx] - 8;
                        GameState.chipCounts[idx] = 8;
                    }
                }
                if (mode == 2) {
                    GameState.chipCounts[idx] -= amount;
                    if (GameState.chipCounts[idx] < 0) {
                        // Removing more chips than the stack holds leaves a negative count, and
                        // adding it to amount counts only the chips really removed. A stack of 2
                        // minus 5 is -3, so amount becomes 2 and the stack is reset to 0.
                        amount += GameState.chipCounts[idx];
                        GameState.chipCounts[idx] = 0;
                    }
                }
                // The subtraction comes after the clamps, so budget always tracks what is still
                // owed; the remainder check after the pass reads that value.
                budget -= amount * Constants.chipValues[chip];
            }
            // A leftover after all four denominations means the stacks could not absorb the
            // change. In add and remove modes this triggers a full rebuild in set mode from the
            // owner's money.
            if (budget > 0) {
                if (mode != 0) {
                    mode = 0;
                    // Base 8 addresses the opponent's half of chipCounts, so its stacks are
                    // rebuilt from the opponent's money; every other base uses the player's.
                    if (base == 8) {
                        budget = GameState.opponent.getMoney();
                        continue;
                    }
                    budget = GameState.player.getMoney();
                    continue;
                }
                // In set mode a leftover remains when it is smaller than chipValues[0], or when
                // eight of every chip were not enough. It is discarded and the method ends.
                return;
            }
        }
    }

    /**
     * Draws a centred row of five card frames from uiSprites[1], only while needsRedraw is set. It
     * does not clear that flag, so the caller must. Slots from len onward show frame 3 of
     * hudSprites[4] instead of a card. A card whose computed frame index is negative is skipped,
     * which leaves its slot blank.
     */
    public static void drawItemList(int top, Cell[] cards, int len) {
        if (GameState.needsRedraw) {
            // Both y here and x below start half a card past the row's edge, the same offsets
            // drawStatsPanel and drawResultPanel use for their card rows.
            int y = top + (GameState.uiSprites[1].getFrameHeight(0) >> 1);
            // The row is five card widths plus four gaps of a quarter card, because (w >> 2) << 2
            // equals four times w >> 2. With w = 40 that is 200 + 40 = 240 pixels, and on a 320
            // pixel screen x starts at (320 - 240) / 2 + 20 = 60.
            int box_width = GameState.uiSprites[1].getFrameWidth(0) * 5 + (GameState.uiSprites[1].getFrameWidth(0) >> 2 << 2);
            int x = (Display.getWidth() - box_width >> 1) + (GameState.uiSprites[1].getFrameWidth(0) >> 1);
            for (int slot = 0; slot < 5; slot++) {
                if (slot >= len) {
                    GameState.hudSprites[4].drawFrame(Display.graphics, 3, x, y, 0, 0, 0);
                } else {
                    int el_idx;
                    // Card frames are laid out four per rank, one per suit, so rank 3 of suit 2 is
                    // frame 14. A card whose rank and suit give a negative index is not drawn.
                    if ((el_idx = (cards[slot].getRank() << 2) + cards[slot].getSuit()) >= 0) {
                        GameState.uiSprites[1].drawFrame(Display.graphics, el_idx, x, y, 0, 0, 0);
                    }
                }
                // Each step is one card width plus a quarter-card gap, so with w = 40 the five
                // slots are 50 pixels apart.
                x += GameState.uiSprites[1].getFrameWidth(0) + (GameState.uiSprites[1].getFrameWidth(0) >> 2);
            }
        }
    }

    /**
     * Draws the language choice screen. The title is the odd slotTitles entry of the selected
     * language, followed by one line per language from the even entries, with the selected line in
     * font colour 1. loadStep fills slotTitles two strings per language, so this screen needs that
     * step to have run first. needsRedraw is cleared after a full paint, so later frames draw
     * nothing until the flag is set again.
     */
    public static void drawSelector() {
        int STATS_SPACE = GameState.fonts[3].getLineHeight();
        int STATS_MARGIN = GameState.fonts[3].getLineSpacing();
        if (GameState.needsRedraw) {
            drawBackground();
            GameState.drawString(GameState.fonts[2], 0, GameState.slotTitles[(GameState.selectedEntry << 1) + 1], Display.getWidth() >> 1, Display.getHeight() >> 4, 17);
            drawOverlay();
            int y = Display.getHeight() >> 2;
            for (int SLOT = 0; SLOT < GameState.languages.length; SLOT++) {
                int FONT_IDX = 0;
                if (GameState.selectedEntry == SLOT) {
                    FONT_IDX = 1;
                }
                GameState.drawMenuItem(GameState.slotTitles[SLOT << 1], y, FONT_IDX, false);
                y += STATS_SPACE + STATS_MARGIN;
            }
            GameState.needsRedraw = false;
        }
    }

    /**
     * Paints the current menu page: the background, the page message or title, the soft keys, then
     * every visible entry drawn by its kind in menuData[entry][3]. It also draws the scrolling
     * ticker and the blinking marker tied to highlightY. Entry visibility and spacing are worked
     * out twice, once to place the selection cursor and once to draw, and both loops must use the
     * same filter for the cursor to line up with its row. When needsRedraw is clear, only a text
     * input box on the selected entry is refreshed.
     */
    public static void drawScreen() {
        int LABEL_SPACE = GameState.fonts[3].getLineHeight();
        int LABEL_MARGIN = GameState.fonts[3].getLineSpacing();
        // Menu types 11 and 47 repaint on every frame, and so does any page with an active ticker
        // (highlightY not -1).
        if (GameState.menuType == 11 || GameState.menuType == 47) {
            GameState.needsRedraw = true;
        }
        if (GameState.highlightY != -1) {
            GameState.needsRedraw = true;
        }
        if (GameState.needsRedraw) {
            // Screen mode 21 blanks the whole display in colour 0 and returns before any menu
            // content is drawn.
            if (Display.screenMode == 21) {
                Display.graphics.setColor(0);
                Display.graphics.fillRect(0, 0, Display.getWidth(), Display.getHeight());
                return;
            }
            drawBackground();
            // These menu types get four extra pixels between entries. LABEL_MARGIN feeds both the
            // freeHeight calculation and the per-row advance below.
            if (GameState.menuType == 1 || GameState.menuType == 24 || GameState.menuType == 96 || GameState.menuType == 100
                    || GameState.menuType == 50 || GameState.menuType == 9 || GameState.menuType == 0 || GameState.menuType == 25
                    || GameState.menuType == 7 || GameState.menuType == 11 || GameState.menuType == 87 || GameState.menuType == 46) {
                LABEL_MARGIN += 4;
            }
            // Most pages show a message: a positive menuData[page][2] is a text id, drawn by
            // showMessage, or replaced by the fixed prompt on type 36. The types in this list show
            // a title instead, picked by type, but only when the page has at least one entry.
            if (GameState.menuType != 24 && GameState.menuType != 25 && GameState.menuType != 87 && GameState.menuType != 88
                    && GameState.menuType != 89 && GameState.menuType != 90 && GameState.menuType != 91) {
                if (GameState.menuData[GameState.menuStack[GameState.menuDepth]][2] > 0) {
                    String s_onLoadMessage = Display.getText(GameState.menuData[GameState.menuStack[GameState.menuDepth]][2]);
                    if (GameState.menuType == 36) {
                        drawPrompt();
                    } else {
                        showMessage(s_onLoadMessage);
                    }
                }
            } else if (GameState.menuData[GameState.menuStack[GameState.menuDepth]].length - 6 != 0) {
                Sprite titleFont = GameState.fonts[3];
                GameState.backgroundSprites[6].setPalette(0);
                Display.graphics.setClip(0, 34, Display.getWidth(), 116);
                Display.graphics.setClip(0, 0, Display.getWidth(), Display.getHeight());
                String s_oldPage;
                if (GameState.menuType == 24) {
                    s_oldPage = Display.getText(100);
                } else if (GameState.menuType == 25) {
                    s_oldPage = Display.getText(11);
                } else {
                    s_oldPage = Display.getText(487);
                }
                GameState.drawString(titleFont, 5, s_oldPage, Display.getWidth() / 2, 37, 17);
            }
            drawOverlay();
            // Type 47 is a stats page. It draws four label and value rows 18 pixels apart from y
            // 45, with the first two values as plain integers and the last two through
            // GameScreen.formatStat, then a wrapped footer. It returns before the entry list, so
            // entries on such a page are never drawn.
            if (GameState.menuType == 47) {
                drawBackground();
                int[] g_stats = GameState.getSessionStats();
                Sprite SPRITE_LUX_FONT = GameState.fonts[0];
                int y = 45;
                for (int stat = 0; stat < 4; stat++) {
                    SPRITE_LUX_FONT.setPalette(2);
                    String ITEM_LABEL = Display.getText(stat + 446);
                    SPRITE_LUX_FONT.drawText(Display.graphics, ITEM_LABEL, 13, y, 20);
                    SPRITE_LUX_FONT.setPalette(0);
                    String s_stat;
                    if (stat < 2) {
                        s_stat = new StringBuffer().append("").append(g_stats[stat]).toString();
                    } else {
                        s_stat = GameScreen.formatStat(g_stats[stat]);
                    }
                    SPRITE_LUX_FONT.drawText(Display.graphics, s_stat, Display.getWidth() - 13, y, 24);
                    y += 18;
                }
                GameState.drawStringBox(SPRITE_LUX_FONT, 0, Display.getText(450), 10, 128, 300, Display.getHeight() >> 1, 0, 20);
                drawOverlay();
                return;
            }
            // The first six values of a page row are header fields, so entries start at index 6.
            // On the root page, an available resume slot removes one entry from the count.
            int NUM_ENTRIES = GameState.menuData[GameState.menuStack[GameState.menuDepth]].length - 6;
            if (GameState.menuDepth == 0 && Input.getResumeSlot() != -1) {
                NUM_ENTRIES--;
            }
            int freeHeight = Display.getHeight();
            // Sums the height the entries need. Kind 13 counts as four rows, because (LABEL_SPACE
            // + LABEL_MARGIN) << 2 multiplies the whole row by four; kind 15 takes no space, and
            // any other kind takes one row.
            for (int FIRST = 0; FIRST < NUM_ENTRIES; FIRST++) {
                short O_PAGE = GameState.menuData[GameState.menuStack[GameState.menuDepth]][FIRST + 6];
                if (GameState.menuData[O_PAGE][3] == 13) {
                    freeHeight -= LABEL_SPACE + LABEL_MARGIN << 2;
                } else if (GameState.menuData[O_PAGE][3] != 15) {
                    freeHeight -= LABEL_SPACE + LABEL_MARGIN;
                }
            }
            // Centres the list in the space left over, shifted 28 pixels down. With a 240 pixel
            // screen and three plain entries of a 20 pixel row, freeHeight is 180 and y starts at
            // 90 + 28 = 118.
            int y = (freeHeight >> 1) + 28;
            // Type 0 ignores the measured height and centres on a fixed line: with four entries
            // and a 20 pixel row, y = 122 - 40 + 75 = 157. Its count includes every entry in the
            // row, hidden or not.
            if (GameState.menuType == 0) {
                y = 122 - ((GameState.menuData[GameState.menuStack[GameState.menuDepth]].length - 6) * (LABEL_SPACE + LABEL_MARGIN) >> 1) + 75;
            } else if (GameState.menuType != 24 && GameState.menuType != 25 && GameState.menuType != 88 && GameState.menuType != 87
                    && GameState.menuType != 89 && GameState.menuType != 90 && GameState.menuType != 91) {
                if (GameState.menuType == 50) {
                    y += 10;
                } else if (GameState.menuType == 11) {
                    y += 26;
                }
            } else {
                // These title-style types centre the whole entry count, hidden entries included,
                // around y 120: four entries of 20 pixels start at 120 - 40 = 80.
                y = 120 - ((GameState.menuData[GameState.menuStack[GameState.menuDepth]].length - 6) * (LABEL_SPACE + LABEL_MARGIN) >> 1);
            }
            // cursorY tracks y five pixels higher. It is advanced over every visible entry before
            // the selected one, which gives the selection bar's position without drawing anything.
            int cursorY = y - 5;
            int shown = 0;
            // Only type 0 scrolls; every other type draws from the first entry.
            if (GameState.menuType != 0) {
                GameState.firstVisibleEntry = 0;
            }
            // The filter skips kind 15 entries, and skips the computed-label entries 5 and 6 while
            // Input reports them hidden. The drawing loop below applies the same test, so any
            // change must be made in both places.
            for (int LOWER = GameState.firstVisibleEntry; LOWER < GameState.selectedEntry; LOWER++) {
                short ENTRY_IDX = GameState.menuData[GameState.menuStack[GameState.menuDepth]][LOWER + 6];
                if (GameState.menuData[ENTRY_IDX][3] != 15
                        && (GameState.menuData[ENTRY_IDX][1] != -2 || GameState.menuData[ENTRY_IDX][0] != 5 || Input.isEntryFiveVisible())
                        && (GameState.menuData[ENTRY_IDX][1] != -2 || GameState.menuData[ENTRY_IDX][0] != 6 || Input.isEntrySixVisible())) {
                    // Type 0 shows at most three entries, so the cursor walk stops where the
                    // drawing loop stops.
                    if (GameState.menuType == 0 && shown > 2) {
                        break;
                    }
                    shown++;
                    // For the cursor, kind 13 rows are a fixed 92 pixels tall; other rows use the
                    // same pitch the drawing loop adds after each entry.
                    if (GameState.menuData[ENTRY_IDX][3] == 13) {
                        cursorY += 92;
                    } else {
                        cursorY += LABEL_SPACE + LABEL_MARGIN + 7;
                    }
                    if (ENTRY_IDX + 1 == 108) {
                        cursorY = 300;
                    }
                }
            }
            int LARGE = 0;
            // cursorY began five pixels above y, so the difference is -5 exactly when the selected
            // entry's row sits at scrollTextY, the ticker's line. Only then is the scroll arrow
            // shown.
            if (cursorY - GameState.scrollTextY == -5) {
                GameState.scrollArrowVisible = true;
            } else {
                GameState.scrollArrowVisible = false;
            }
            for (int LOWER = GameState.firstVisibleEntry; LOWER < GameState.entryCount; LOWER++) {
                short ENTRY_IDX = GameState.menuData[GameState.menuStack[GameState.menuDepth]][LOWER + 6];
                if (GameState.menuData[ENTRY_IDX][3] != 15
                        && (GameState.menuData[ENTRY_IDX][1] != -2 || GameState.menuData[ENTRY_IDX][0] != 5 || Input.isEntryFiveVisible())
                        && (GameState.menuData[ENTRY_IDX][1] != -2 || GameState.menuData[ENTRY_IDX][0] != 6 || Input.isEntrySixVisible())) {
                    if (GameState.menuType == 0 && LARGE > 2) {
                        break;
                    }
                    LARGE++;
                    // The drawing pass moves the selection bar only for the selected entry, and
                    // only if that entry has a text id of its own or is entry 10, 23, 5 or 6.
                    // Entry 71 never gets the bar. The bar is placed two pixels above the
                    // precomputed cursorY.
                    if (GameState.selectedEntry == LOWER && (GameState.menuData[ENTRY_IDX][1] >= 0 || ENTRY_IDX == 10 || ENTRY_IDX == 23
                            || ENTRY_IDX == 5 || ENTRY_IDX == 6) && ENTRY_IDX != 71) {
                        GameState.setCursorY(cursorY - 2);
                    }
                    // Each entry is drawn by its kind in menuData[entry][3]; unlisted kinds fall
                    // to the default, which draws a plain menu entry.
                    switch (GameState.menuData[ENTRY_IDX][3]) {
                        case 1:
                            // Kind 1 is an animated logo. Once it has rested on frame 27 for more
                            // than 1000 milliseconds, the animation restarts. Otherwise it
                            // advances one frame whenever frameTimer reaches the frame's duration
                            // times 80 milliseconds; a duration of 2 steps every 160 milliseconds.
                            if (GameState.idleTimer > 1000) {
                                GameState.spinAnimation.setAnimation(0, 1);
                                GameState.idleTimer = 0;
                            }
                            if (GameState.spinAnimation.isFinished()) {
                                GameState.spinAnimation.setAnimation(0, 1);
                            } else if (GameState.spinAnimation.getFrame() != 27
                                    && (GameState.frameTimer += Display.frameDelta) >= GameState.spinAnimation.getFrameDuration() * 80) {
                                GameState.frameTimer = 0;
                                GameState.spinAnimation.step(1);
                            }
                            // Idle time builds up only while frame 27 is showing, so the 1000
                            // millisecond pause before a restart counts from when that frame is
                            // reached.
                            if (GameState.spinAnimation.getFrame() == 27) {
                                GameState.idleTimer += Display.frameDelta;
                            }
                            // The logo and its animation are clipped to a band starting at y 135
                            // and 107 pixels tall, and the clip is restored to the full 320 × 240
                            // area afterwards.
                            Display.graphics.setClip(0, 135, 320, 107);
                            GameState.logoSprite.paint(Display.graphics, 0, 42, 216, 0);
                            GameState.spinAnimation.draw();
                            Display.graphics.setClip(0, 0, 320, 240);
                            break;
                        case 2:
                        case 3:
                            // Kinds 2 and 3 are label and value rows. A label id of -1 hides the
                            // row, and -2 asks GameScreens.getEntryLabel for a computed label. Any
                            // other value is a text id, which also selects which setting is shown
                            // as the value.
                            if (GameState.menuData[ENTRY_IDX][1] != -1) {
                                String ITEM_LABEL;
                                if (GameState.menuData[ENTRY_IDX][1] == -2) {
                                    ITEM_LABEL = GameScreens.getEntryLabel(ENTRY_IDX);
                                } else {
                                    ITEM_LABEL = Display.getText(GameState.menuData[ENTRY_IDX][1]);
                                }
                                GameState.fonts[3].measure(ITEM_LABEL);
                                String ITEM_DATA;
                                // The value is chosen by the label's text id, or for computed
                                // labels by menuData[entry][0], and is wrapped in arrow markers.
                                switch (GameState.menuData[ENTRY_IDX][1]) {
                                    case -2:
                                        switch (GameState.menuData[ENTRY_IDX][0]) {
                                            case 7:
                                                // settings[5] selects which of two text ranges is
                                                // used and which setting feeds the value:
                                                // settings[3] when settings[5] is not 1, settings[7]
                                                // when it is.
                                                if (GameState.settings[5] != 1) {
                                                    ITEM_DATA = " < " + Display.getText(252 + GameState.settings[3]) + " >";
                                                    break;
                                                }
                                                ITEM_DATA = " < " + Display.getText(254 + GameState.settings[7]) + " >";
                                                break;
                                            case 42:
                                                ITEM_DATA = " < " + GameState.formatMoney(GameState.buyIn) + " >";
                                                // On a table of type 1, the buy-in display is
                                                // refreshed every time this row is painted.
                                                if (GameState.table != null && GameState.table.tableType == 1) {
                                                    GameState.updateBuyInDisplay();
                                                }
                                                break;
                                            default:
                                                ITEM_DATA = " <(TBD)>";
                                                break;
                                        }
                                        break;
                                    case 14:
                                        ITEM_DATA = " < " + Display.getText(15 + GameState.betMode) + " >";
                                        break;
                                    case 15:
                                        ITEM_DATA = " < " + (GameState.soundOn ? Display.getText(20) : Display.getText(21)) + " >";
                                        break;
                                    case 100:
                                        ITEM_DATA = " < " + (GameState.soundOn ? Display.getText(104) : Display.getText(105)) + " >";
                                        break;
                                    case 101:
                                        ITEM_DATA = " < " + (GameState.vibrationOn ? Display.getText(104) : Display.getText(105)) + " >";
                                        break;
                                    case 104:
                                        ITEM_DATA = " < " + (GameState.soundOn ? Display.getText(109) : Display.getText(110)) + " >";
                                        break;
                                    case 105:
                                        ITEM_DATA = " < " + (GameState.vibrationOn ? Display.getText(109) : Display.getText(110)) + " >";
                                        break;
                                    case 236:
                                        ITEM_DATA = " < " + (GameState.displayMode == 0 ? Display.getText(237) : Display.getText(238)) + " >";
                                        break;
                                    case 240:
                                        ITEM_DATA = " < " + Display.getText(247 + GameState.settings[5]) + " >";
                                        break;
                                    case 241:
                                        ITEM_DATA = " < " + Display.getText(249 + GameState.settings[1]) + " >";
                                        break;
                                    case 242:
                                        ITEM_DATA = " < " + GameState.playerCount + " >";
                                        break;
                                    case 427:
                                        ITEM_DATA = " < " + (Bits.isAvatarUnlocked(GameState.avatarModel) ? Display.getText(433) : Display.getText(434)) + " >";
                                        break;
                                    case 428:
                                        ITEM_DATA = " < " + (GameState.avatarFace + 1) + " >";
                                        break;
                                    case 429:
                                        ITEM_DATA = " < " + (GameState.avatarHair + 1) + " >";
                                        break;
                                    case 430:
                                        ITEM_DATA = " < " + (GameState.avatarColor + 1) + " >";
                                        break;
                                    default:
                                        ITEM_DATA = "";
                                        break;
                                }
                                if (GameState.menuData[ENTRY_IDX][3] == 3) {
                                    // Kind 3 rows drop the arrow markers: " < 5 >" becomes "5"
                                    // once both markers are blanked and the ends trimmed.
                                    ITEM_DATA = ITEM_DATA.replace('<', ' ').replace('>', ' ').trim();
                                }
                                // A row with an empty label draws only the value, at y; a labelled
                                // row joins label and value and is drawn one pixel lower.
                                if (!"".equals(ITEM_LABEL)) {
                                    GameState.drawString(GameState.fonts[3], 0, ITEM_LABEL + " " + ITEM_DATA, Display.getWidth() / 2, y + 1, 17);
                                    break;
                                }
                                GameState.drawString(GameState.fonts[3], 0, ITEM_DATA, Display.getWidth() / 2, y, 17);
                            }
                            break;
                        case 4:
                            // Kind 4 is a wrapped, centred label. On menu 42 it sits at the row's
                            // y; elsewhere it sits 20 pixels lower.
                            if (GameState.menuType == 42) {
                                drawCenteredLabel(ENTRY_IDX, y, 0);
                                break;
                            }
                            drawCenteredLabel(ENTRY_IDX, y + 20, 0);
                            break;
                        case 5:
                        case 6:
                            // Kinds 5 and 6 are wrapped text blocks 37 pixels below the row, with
                            // kind 6 centred. y grows by the extra lines drawLabelLine reports, so
                            // later rows start below the block. Menus 9 and 18 then set y to 245,
                            // so anything after the block is placed at that height.
                            y += drawLabelLine(ENTRY_IDX, y + 37, Display.getWidth() - 8, GameState.menuData[ENTRY_IDX][3] == 6);
                            if (GameState.menuType != 9 && GameState.menuType != 18) {
                                break;
                            }
                            y = 245;
                            break;
                        case 8:
                            // Kind 8 draws the entry between two wedges set seven pixels from its
                            // text. The wedge positions read the static text width, so they use
                            // whatever was measured most recently before this point.
                            GameState.drawMenuEntry(ENTRY_IDX, y, 0);
                            GameScreens.fillWedge(0, (Display.getWidth() - Sprite.getTextWidth() >> 1) - 7, y + (GameState.fonts[2].getLineSpacing() >> 2), 7, 16777215);
                            GameScreens.fillWedge(1, Display.getWidth() + Sprite.getTextWidth() + 7 >> 1, y + (GameState.fonts[2].getLineSpacing() >> 2), 7, 16777215);
                            break;
                        case 9:
                            // Kind 9 is a text input box. Its y is saved in inputBoxY so that
                            // frames without a full redraw can repaint just the box.
                            GameScreens.drawInputBox(y + 2, GameState.selectedEntry == LOWER);
                            GameState.inputBoxY = y;
                            break;
                        case 10:
                            // Kind 10 widgets sit at the row's y on menu 42 and two pixels lower
                            // elsewhere.
                            if (GameState.menuType == 42) {
                                GameScreens.drawEntryWidget(ENTRY_IDX, y);
                                break;
                            }
                            GameScreens.drawEntryWidget(ENTRY_IDX, y + 2);
                            break;
                        // Kind 11 is a centred label in font 2, with no value part.
                        case 11:
                            if (GameState.menuData[ENTRY_IDX][1] != -1) {
                                String ITEM2_LABEL;
                                if (GameState.menuData[ENTRY_IDX][1] == -2) {
                                    ITEM2_LABEL = GameScreens.getEntryLabel(ENTRY_IDX);
                                } else {
                                    ITEM2_LABEL = Display.getText(GameState.menuData[ENTRY_IDX][1]);
                                }
                                GameState.drawString(GameState.fonts[2], 0, ITEM2_LABEL, Display.getWidth() >> 1, y, 17);
                            }
                            break;
                        // Kind 13 resets the preview state on every full redraw and marks it
                        // active. It draws its label across the full width less four pixels and
                        // reserves 75 extra pixels below it.
                        case 13:
                            {
                                int MAX_WIDTH = Display.getWidth() - 4;
                                GameState.previewIndex = -1;
                                GameScreens.resetPreview();
                                GameState.previewActive = true;
                                drawLabelLine(ENTRY_IDX, y, MAX_WIDTH, false);
                                y += 75;
                                break;
                            }
                        case 14:
                            {
                                // Kind 14 draws its label at x 57, ten pixels above the row, and
                                // frame 14 of uiSprites[2] near the right edge. On a 320 pixel
                                // screen INPUT_X is 320 - 20 = 300, so the frame goes to x 290.
                                int labelY = y - 10;
                                if (GameState.menuData[ENTRY_IDX][1] != -1) {
                                    String ITEM_LABEL;
                                    if (GameState.menuData[ENTRY_IDX][1] == -2) {
                                        ITEM_LABEL = GameScreens.getEntryLabel(ENTRY_IDX);
                                    } else {
                                        ITEM_LABEL = Display.getText(GameState.menuData[ENTRY_IDX][1]);
                                    }
                                    int width = Display.getWidth();
                                    int INPUT_X = width - (width >> 4);
                                    GameState.fonts[2].measure(ITEM_LABEL);
                                    GameState.drawString(GameState.fonts[3], 0, ITEM_LABEL, 57, labelY, 20);
                                    GameState.uiSprites[2].paint(Display.graphics, 14, INPUT_X - 10, labelY, 0);
                                }
                                break;
                            }
                        default:
                            // An entry whose first value is 5 also saves its y as highlightY. That
                            // turns on the ticker and the blinking marker drawn after the list,
                            // and makes later frames repaint.
                            GameState.drawMenuEntry(ENTRY_IDX, y, 0);
                            if (GameState.menuData[ENTRY_IDX][0] == 5) {
                                GameState.highlightY = y;
                            }
                            break;
                    }
                    // Every visible entry advances y by one row plus seven pixels, the same pitch
                    // the cursor walk uses.
                    y += LABEL_SPACE + LABEL_MARGIN + 7;
                }
            }
            // On type 0, the up and down wedges appear only when there are entries above or below
            // the selected one.
            if (GameState.menuType == 0) {
                if (GameState.selectedEntry > 0) {
                    GameScreens.fillWedge(2, Display.getWidth() / 2 - 4, 100, 7, 16776960);
                }
                if (GameState.selectedEntry < GameState.entryCount - 1) {
                    GameScreens.fillWedge(3, Display.getWidth() / 2 - 4, 212, 7, 16776960);
                }
            }
        } else if (GameState.entryCount > 0 && GameState.selectedEntry < GameState.entryCount) {
            // Without a full redraw only the selected entry is checked. If it is a kind 9 input
            // box, it is repainted at the y saved during the last full paint.
            short idx = GameState.menuData[GameState.menuStack[GameState.menuDepth]][6 + GameState.selectedEntry];
            if (GameState.menuData[idx][3] == 9) {
                GameScreens.drawInputBox(GameState.inputBoxY + 2, true);
            }
        }
        // The ticker runs while highlightY is set. It measures tickerText and slides it when the
        // text is wider than the window.
        if (GameState.highlightY != -1) {
            Sprite SPRITE_STR_AD = GameState.fonts[3];
            SPRITE_STR_AD.measure(GameState.tickerText);
            int overflow;
            // Text wider than the 280 pixel window scrolls back and forth.
            if ((overflow = Sprite.textWidth - 280) > 0) {
                // scrollDelay counts frames. The text holds for ten frames, then moves five pixels
                // per frame until it reaches the overflow or zero; there the delay resets and the
                // direction flips. Text 380 pixels wide overflows by 100, so each sweep takes 20
                // moving frames after a ten-frame pause.
                if (++GameState.scrollDelay > 10) {
                    if (GameState.scrollForward) {
                        if ((GameState.scrollOffset += 5) >= overflow) {
                            GameState.scrollDelay = 0;
                            GameState.scrollForward = !GameState.scrollForward;
                        }
                    } else if ((GameState.scrollOffset -= 5) <= 0) {
                        GameState.scrollDelay = 0;
                        GameState.scrollForward = !GameState.scrollForward;
                    }
                }
                if (GameState.scrollArrowVisible) {
                    GameState.commonSprites[18].paint(Display.graphics, 9, Display.getWidth() >> 1, GameState.scrollTextY + 8, 0);
                }
                // The clip keeps the scrolled text inside the 280 pixel window that starts at x
                // 57, and is reset to the full screen right afterwards.
                Display.setClip(57, 0, 280, Display.getHeight());
                GameState.drawString(SPRITE_STR_AD, 2, GameState.tickerText, 57 - GameState.scrollOffset, GameState.scrollTextY, 20);
                Display.setClip(0, 0, Display.getWidth(), Display.getHeight());
            }
        }
        // The blinking marker shows only while the list is within its first three positions,
        // entries exist, a highlight row is set and blinking is enabled in the save. When the
        // blink phase is off, frame 12 is painted at x 260. Then the area at x 293 on the
        // highlight row, one pixel wider and three pixels taller than the frame, is copied back
        // from the back buffer.
        if (GameState.entryCount > 0 && GameState.firstVisibleEntry < 3 && GameState.highlightY != -1 && GameState.blinkEnabled) {
            if (!GameScreen.isBlinkOn(500)) {
                GameState.uiSprites[2].paint(Display.graphics, 12, 260, GameState.highlightY, 0);
            }
            int INPUT_X = GameState.uiSprites[2].getFrameWidth(12) + 1;
            int INPUT_Y = GameState.uiSprites[2].getFrameHeight(12) + 3;
            Display.graphics.setClip(293, GameState.highlightY, INPUT_X, INPUT_Y);
            Display.graphics.drawImage(GameState.backBuffer, 0, 0, 0);
            GameScreen.isBlinkOn(500);
            Display.graphics.setClip(0, 0, Display.getWidth(), Display.getHeight());
        }
    }

    /**
     * Shows the three best-hand records kept in the slot stats. Record ITEM uses stat 5 + ITEM × 6
     * for its rank and the five stats after it for its cards, so the records occupy stats 5 to 10,
     * 11 to 16 and 17 to 22. Each record gets a title, a rank line and a row of five cards laid
     * out as in drawItemList. It draws only while needsRedraw is set and clears the flag at the
     * end.
     */
    public static void drawStatsPanel() {
        int STATS_SPACE_SPECIAL = GameState.fonts[0].getLineHeight();
        int STATS_MARGIN_SPECIAL = GameState.fonts[0].getLineSpacing();
        if (!GameState.needsRedraw) {
            return;
        }
        drawBackground();
        drawOverlay();
        int y = GameState.fonts[2].getLineHeight() << 1;
        y -= 16;
        int box_width = GameState.uiSprites[1].getFrameWidth(0) * 5 + (GameState.uiSprites[1].getFrameWidth(0) >> 2 << 2);
        int left = (Display.getWidth() - box_width >> 1) + (GameState.uiSprites[1].getFrameWidth(0) >> 1);
        GameState.uiSprites[1].setPalette(0);
        for (int ITEM = 0; ITEM < 3; ITEM++) {
            int cursor = left;
            GameState.drawString(GameState.fonts[0], 2, GameState.getLongText(ITEM + 95), Display.getWidth() >> 1, y, 17);
            int rankY = y + (STATS_SPACE_SPECIAL + STATS_MARGIN_SPECIAL + 4);
            int RANK;
            int cardY;
            // The stored rank counts down from 10. A stored 0, which clearSlotCards writes, gives
            // RANK 10 and takes the empty branch, showing text 278 and five placeholder frames; a
            // stored 7 gives RANK 3 and text 197.
            if ((RANK = 10 - GameScreens.getStat(5 + ITEM * 6)) >= 10) {
                GameState.drawString(GameState.fonts[0], 0, Display.getText(278), Display.getWidth() >> 1, rankY, 17);
                cardY = rankY + ((GameState.uiSprites[1].getFrameHeight(0) >> 1) + STATS_SPACE_SPECIAL + STATS_MARGIN_SPECIAL - 3);
                for (int SINGLE_RANK_ICON = 1; SINGLE_RANK_ICON <= 5; SINGLE_RANK_ICON++) {
                    GameState.uiSprites[1].drawFrameRange(Display.graphics, 0, 1, cursor, cardY + 7, 0, 0, 0);
                    cursor += GameState.uiSprites[1].getFrameWidth(0) + (GameState.uiSprites[1].getFrameWidth(0) >> 2);
                }
            } else {
                GameState.drawString(GameState.fonts[0], 0, Display.getText(RANK + 194), Display.getWidth() >> 1, rankY, 17);
                // The two branches place the card row differently: the empty record adds the line
                // spacing and the filled one does not, so record heights differ slightly.
                cardY = rankY + ((GameState.uiSprites[1].getFrameHeight(0) >> 1) + STATS_SPACE_SPECIAL - 3);
                for (int card = 1; card <= 5; card++) {
                    int SUIT;
                    // Stored card: low 13 bits rank, next 2 bits suit; 32767 marks an empty slot.
                    if ((SUIT = GameScreens.getStat(5 + ITEM * 6 + card)) < 32767) {
                        // A stored card of rank 3 and suit 2 is 3 | 2 << 13 = 16387, which maps to
                        // frame 3 × 4 + 2 = 14.
                        GameState.uiSprites[1].drawFrame(Display.graphics, ((SUIT & 0x1fff) << 2) + (SUIT >> 13 & 3), cursor, cardY + 7, 0, 0, 0);
                    } else {
                        GameState.hudSprites[4].drawFrame(Display.graphics, 3, cursor, cardY + 7, 0, 0, 0);
                    }
                    cursor += GameState.uiSprites[1].getFrameWidth(0) + (GameState.uiSprites[1].getFrameWidth(0) >> 2);
                }
            }
            // The next record starts below this card row by one text row plus half a card, less
            // five pixels.
            y = cardY + (STATS_SPACE_SPECIAL + STATS_MARGIN_SPECIAL + (GameState.uiSprites[1].getFrameHeight(0) >> 1) - 5);
        }
        GameState.needsRedraw = false;
    }

    /**
     * Paints the menu backdrop. Type 4 reuses whatever is in the back buffer and shows one of two
     * prompts chosen by settings[4]. Types 24 and 25 paint background frame 6 straight onto the
     * screen. Every other type is composed in the back buffer, which is then copied to the screen.
     * Type 0 layers three frames and a filled band below y 90, and the listed header types add a
     * header sprite and a band below y 82.
     */
    public static void drawBackground() {
        if (GameState.menuType == 4) {
            String prompt;
            if (GameState.settings[4] == 1) {
                prompt = Display.getText(4);
            } else {
                prompt = Display.getText(5);
            }
            // The back buffer is copied as it is, so type 4 shows whatever an earlier frame left
            // in it.
            Display.graphics.drawImage(GameState.backBuffer, 0, 0, 0);
            showMessage(prompt);
            return;
        }
        if (GameState.menuType != 24 && GameState.menuType != 25) {
            if (GameState.menuType == 0) {
                GameState.backgroundSprites[0].paint(GameState.backGraphics, 0, Display.getWidth() >> 1, Display.getHeight() >> 1, 0);
                GameState.backgroundSprites[0].paint(GameState.backGraphics, 1, Display.getWidth() >> 1, Display.getHeight() >> 1, 0);
                GameState.backgroundSprites[0].paint(GameState.backGraphics, 2, Display.getWidth() >> 1, Display.getHeight() >> 1, 0);
                GameState.backGraphics.setColor(1180977);
                GameState.backGraphics.fillRect(0, 90, Display.getWidth(), Display.getHeight() - 100 + 10);
                GameState.backGraphics.setColor(16777215);
                GameState.backGraphics.drawLine(0, 90, Display.getWidth(), 90);
            } else {
                GameState.backgroundSprites[6].paint(GameState.backGraphics, 0, Display.getWidth() >> 1, Display.getHeight() >> 1, 0);
            }
            // Type 7 gets the header only outside screen mode 22; in that mode showMessage moves
            // the type 7 message to the top instead.
            if (GameState.menuType == 1 || GameState.menuType == 24 || GameState.menuType == 96 || GameState.menuType == 100
                    || GameState.menuType == 50 || GameState.menuType == 9 || GameState.menuType == 25
                    || GameState.menuType == 7 && Display.screenMode != 22 || GameState.menuType == 13 || GameState.menuType == 11
                    || GameState.menuType == 49 || GameState.menuType == 52 || GameState.menuType == 54
                    || GameState.menuType == 56 || GameState.menuType == 58) {
                // The header band runs from y 82 to the bottom. It is drawn after the base frame
                // so it covers it, with a line along its top edge.
                GameState.backgroundSprites[7].paint(GameState.backGraphics, 0, Display.getWidth() >> 1, 50, 0);
                GameState.backGraphics.setColor(1180977);
                GameState.backGraphics.fillRect(0, 82, Display.getWidth(), Display.getHeight() - 82);
                GameState.backGraphics.setColor(16777215);
                GameState.backGraphics.drawLine(0, 82, Display.getWidth(), 82);
            }
            Display.graphics.drawImage(GameState.backBuffer, 0, 0, 0);
            return;
        }
        // Types 24 and 25 bypass the back buffer, so later frames that copy the buffer do not
        // include this background.
        GameState.backgroundSprites[6].paint(Display.graphics, 0, Display.getWidth() >> 1, Display.getHeight() >> 1, 0);
    }

    /**
     * Draws an entry's label as a centred, wrapped block, up to the screen width less ten pixels
     * and 28 pixels high. A label id of -1 draws nothing, -2 uses a computed label, and anything
     * else is a text id.
     */
    private static void drawCenteredLabel(int entry, int y, int flags) {
        if (GameState.menuData[entry][1] == -1) {
            return;
        }
        String s_item_label;
        if (GameState.menuData[entry][1] == -2) {
            s_item_label = GameScreens.getEntryLabel(entry);
        } else {
            s_item_label = Display.getText(GameState.menuData[entry][1]);
        }
        GameState.fonts[2].measure(s_item_label);
        GameState.drawStringBox(GameState.fonts[2], 0, s_item_label, Display.getWidth() >> 1, y, Display.getWidth() - 10, 28, 0, 3);
    }

    /**
     * Draws the level path from the modules of frame 0 of backgroundSprites[2]. Modules with id 8
     * are level markers, counted in order: marker 0 uses backgroundSprites[4], markers at or past
     * entryCount use frame 2 of backgroundSprites[3], and the rest use frame 0. Other modules are
     * scenery drawn inside a band from y 66. All of this goes into the back buffer only while bit
     * 0 of redrawFlags is set. Every call then copies the band to the screen and paints the focus
     * frame on top.
     */
    public static void drawItemListEntries() {
        int TEXT_LEFT = Display.getWidth() >> 1;
        int ITEMS_SHOWN = 0;
        int FOCUS_X = 0;
        int FOCUS_Y = 0;
        for (int activeItem = 0; activeItem < GameState.backgroundSprites[2].getModuleCount(0); activeItem++) {
            int TYPE = GameState.backgroundSprites[2].getModuleId(0, activeItem);
            int ITEM_X = GameState.backgroundSprites[2].getModuleX(0, activeItem);
            int ITEM_Y = GameState.backgroundSprites[2].getModuleY(0, activeItem);
            if (TYPE == 8) {
                if (ITEMS_SHOWN == 0) {
                    if ((GameState.redrawFlags & 1) == 1) {
                        GameState.backgroundSprites[4].paint(GameState.backGraphics, 0, TEXT_LEFT + ITEM_X, ITEM_Y + 96, 0);
                    }
                } else if (ITEMS_SHOWN >= GameState.entryCount) {
                    // Markers at or past entryCount use a different frame from the ones below it;
                    // initPaging sets entryCount to the owned count plus one.
                    if ((GameState.redrawFlags & 1) == 1) {
                        GameState.backgroundSprites[3].paint(GameState.backGraphics, 2, TEXT_LEFT + ITEM_X, ITEM_Y + 96, 0);
                    }
                } else if (ITEMS_SHOWN == GameState.currentLevel) {
                    if ((GameState.redrawFlags & 1) == 1) {
                        GameState.backgroundSprites[3].paint(GameState.backGraphics, 0, TEXT_LEFT + ITEM_X, ITEM_Y + 96, 0);
                    }
                    // The current level's marker position is recorded even when nothing is
                    // repainted, because the focus frame is drawn on the screen on every call.
                    // Module positions are relative to the screen centre horizontally and shifted
                    // 96 pixels down, the same mapping initPaging uses for the cursor.
                    FOCUS_X = TEXT_LEFT + ITEM_X;
                    FOCUS_Y = ITEM_Y + 96;
                } else if ((GameState.redrawFlags & 1) == 1) {
                    GameState.backgroundSprites[3].paint(GameState.backGraphics, 0, TEXT_LEFT + ITEM_X, ITEM_Y + 96, 0);
                }
                ITEMS_SHOWN++;
            } else {
                // Scenery modules are clipped to the band from y 66, 100 pixels tall, so they
                // cannot paint over the rest of the buffer.
                GameState.backGraphics.setClip(0, 66, 320, 100);
                if ((GameState.redrawFlags & 1) == 1) {
                    GameState.backgroundSprites[2].drawModule(GameState.backGraphics, TYPE, TEXT_LEFT + ITEM_X, ITEM_Y + 96, 0);
                }
                GameState.backGraphics.setClip(0, 0, 320, 240);
            }
        }
        // Clearing bit 0 means the static path is drawn into the buffer only once; loadStep sets
        // the bit again when the sprites are loaded.
        GameState.redrawFlags &= ~1;
        Display.graphics.setClip(0, 66, Display.getWidth(), 100);
        Display.graphics.drawImage(GameState.backBuffer, 0, 0, 0);
        // Level 0's marker has its own sprite, so the focus frame is painted only for later
        // levels, after the full-screen clip is restored.
        if (GameState.currentLevel != 0) {
            Display.graphics.setClip(0, 0, Display.getWidth(), Display.getHeight());
            GameState.backgroundSprites[3].paint(Display.graphics, 1, FOCUS_X, FOCUS_Y, 0);
        }
    }

    /**
     * Draws the header of the level screen. When settings[4] is 1 it adds the slot name and the
     * slot's money from slotData field 1. It always draws a label and the current level's name
     * between left and right wedges. On frames without a full redraw it first restores the level
     * line from the back buffer, so only that line changes.
     */
    public static void drawInfoLine() {
        Sprite font = GameState.fonts[0];
        int FONT_SIZE = font.getLineHeight();
        int spacing = font.getLineSpacing();
        if (GameState.needsRedraw) {
            drawBackground();
        }
        int x = Display.getWidth() >> 4;
        int text_ypos = 30;
        if (GameState.settings[4] == 1) {
            if (GameState.needsRedraw) {
                GameState.drawString(GameState.fonts[0], 0, GameState.slotNames[GameState.currentSlot], x, 30, 6);
            }
            int lineY = 30 + (FONT_SIZE + spacing);
            String s_money = Display.getText(98) + ": ";
            font.measure(s_money);
            if (GameState.needsRedraw) {
                GameState.drawString(GameState.fonts[0], 0, s_money, x, lineY, 6);
                GameState.drawString(GameState.fonts[0], 0, GameState.formatMoney(GameState.slotData[GameState.currentSlot][1]), x + Sprite.textWidth, lineY, 6);
            }
            text_ypos = lineY + (FONT_SIZE + spacing);
        }
        String s_faps = Display.getText(99) + ": ";
        font.measure(s_faps);
        int valueX = Sprite.textWidth + x;
        if (!GameState.needsRedraw) {
            // The restored area starts four pixels above text_ypos and is one text row tall, which
            // covers the label and value drawn seven pixels above text_ypos.
            Display.setClip(0, text_ypos - 4, Display.getWidth(), FONT_SIZE + spacing);
            Display.graphics.drawImage(GameState.backBuffer, 0, 0, 0);
            Display.setClip(0, 0, Display.getWidth(), Display.getHeight());
        }
        GameState.drawString(GameState.fonts[0], 0, s_faps, x, text_ypos - 7, 20);
        String s_live_num;
        // Level 0 uses text 333, and level n uses text 265 + n - 1, so level 1 shows text 265.
        if (GameState.currentLevel == 0) {
            s_live_num = Display.getText(333);
        } else {
            s_live_num = Display.getText(265 + GameState.currentLevel - 1);
        }
        font.measure(s_live_num);
        // The left wedge appears when there is a lower level to move to: above level 0 in most
        // modes, but above level 1 when settings[4] is 0, where initPaging starts at level 1. Each
        // wedge is drawn twice, a size 10 wedge in colour 0 under a size 7 one, which gives it a
        // dark edge.
        if (GameState.currentLevel > 0 && GameState.settings[4] != 0 || GameState.currentLevel > 1 && GameState.settings[4] == 0) {
            GameScreens.fillWedge(0, valueX - (GameState.arrowOffset >> 1), text_ypos - 4, 10, 0);
            GameScreens.fillWedge(0, valueX - (GameState.arrowOffset >> 1), text_ypos - 4, 7, 16777215);
        }
        valueX += 7;
        GameState.drawString(GameState.fonts[0], 3, s_live_num, valueX, text_ypos - 7, 20);
        // rightX uses the width just measured for the level name, so the measure call above must
        // stay before this line.
        int rightX = valueX + (Sprite.textWidth + 3);
        // The right wedge is hidden on the last entry, entryCount - 1. As arrowOffset grows, both
        // wedges move outward by half of it.
        if (GameState.currentLevel != GameState.entryCount - 1) {
            GameScreens.fillWedge(1, rightX + (GameState.arrowOffset >> 1), text_ypos - 4, 10, 0);
            GameScreens.fillWedge(1, rightX + (GameState.arrowOffset >> 1), text_ypos - 4, 7, 16777215);
        }
    }

    /**
     * Draws the level options box at y 170, 280 pixels wide. Its height is one text row per
     * option, plus the line spacing and 30 pixels; a single option still gets two rows. With a 16
     * pixel font, 2 pixel spacing and three options that is 3 × 18 + 2 + 30 = 86. Text appears
     * only once animState reaches 4; before that only the filled and outlined box is drawn.
     */
    public static void drawOptionsBox() {
        int FONT_SIZE = GameState.fonts[0].getLineHeight();
        int spacing = GameState.fonts[0].getLineSpacing();
        int boxHeight = (GameState.optionCount == 1 ? 2 : GameState.optionCount) * (FONT_SIZE + spacing) + spacing + 30;
        Display.setColor(6144);
        Display.fillRect(20, 170, 280, boxHeight);
        Display.setColor(14344);
        Display.drawRect(20, 170, 280, boxHeight);
        if (GameState.animState != 4) {
            return;
        }
        // The text column starts where a centred 280 pixel box begins, plus four thirds of the
        // marker frame's height. On a 320 pixel screen with a 12 pixel frame that is 20 + 16 = 36.
        int textX = (Display.getWidth() - 280 >> 1) + (GameState.uiSprites[2].getFrameHeight(1) << 2) / 3;
        int textY = spacing + 170 + 30;
        for (int SPOT = 0; SPOT < GameState.optionCount; SPOT++) {
            int TEXT_COLOR = 0;
            if (GameState.selectedOption == SPOT) {
                TEXT_COLOR = 2;
                GameState.uiSprites[2].paint(Display.graphics, 1, textX, textY, 0);
            }
            String prompt;
            // Level 0 shows texts 90 onward. Other levels read a pair of bytes per option from
            // levelData[level - 1], starting at index 2; the first byte of the pair selects text
            // 247 for 0, 248 for 1, or an empty line for anything else.
            if (GameState.currentLevel != 0) {
                if (GameState.levelData[GameState.currentLevel - 1][2 + (SPOT << 1)] == 0) {
                    prompt = Display.getText(247);
                    Display.getText(309 + GameState.levelData[GameState.currentLevel - 1][2 + (SPOT << 1) + 1]);
                } else if (GameState.levelData[GameState.currentLevel - 1][2 + (SPOT << 1)] == 1) {
                    prompt = Display.getText(248);
                    Display.getText(315 + GameState.levelData[GameState.currentLevel - 1][2 + (SPOT << 1) + 1]);
                } else {
                    prompt = "";
                }
            } else {
                prompt = Display.getText(SPOT + 90);
            }
            // Only the selected option shows extra detail: hint text 308 while optionConfirm is
            // off, or drawOptionDetail once it is on. While it is off, the detail state is reset
            // every frame.
            if (GameState.selectedOption == SPOT) {
                int hintY = 50 + GameState.backgroundSprites[2].getFrameHeight(0);
                if (!GameState.optionConfirm) {
                    GameState.drawString(GameState.fonts[3], 2, Display.getText(308), 160, hintY + 16, 17);
                }
                if (GameState.optionConfirm) {
                    GameState.drawOptionDetail(SPOT, 160, spacing + 170);
                } else {
                    GameState.resetOptionDetail();
                }
            }
            // Text is indented by half the marker frame's height so it clears the marker painted
            // at textX.
            GameState.drawString(GameState.fonts[0], TEXT_COLOR, prompt, textX + (GameState.uiSprites[2].getFrameHeight(1) >> 1), textY, 20);
            textY += FONT_SIZE + spacing;
        }
    }

    /**
     * Draws an entry's label as a wrapped block in font 0 and returns how much taller than one row
     * it turned out. Label id -2 is computed, id 50 comes from the long text table, and any other
     * id from the normal text table. Centred blocks use anchor 3 and others anchor 17.
     */
    private static int drawLabelLine(int entry, int y, int max_width, boolean centered) {
        Sprite SPRITE_STR_AD = GameState.fonts[0];
        int FONT_SIZE = SPRITE_STR_AD.getLineHeight();
        int spacing = SPRITE_STR_AD.getLineSpacing();
        int extra = 0;
        String s_item_label;
        if (GameState.menuData[entry][1] == -2) {
            s_item_label = GameScreens.getEntryLabel(entry);
        } else if (GameState.menuData[entry][1] == 50) {
            s_item_label = GameState.getLongText(GameState.menuData[entry][1]);
        } else {
            s_item_label = Display.getText(GameState.menuData[entry][1]);
        }
        int anchor = 17;
        if (centered) {
            anchor = 3;
        }
        GameState.drawStringBox(SPRITE_STR_AD, 0, s_item_label, Display.getWidth() >> 1, y, max_width, Display.getHeight() - y, 0, anchor);
        // After drawStringBox, wrapInfo[0] is used as the line count. Three lines on a 14 pixel
        // row add 28 pixels; a centred block adds half of that, 14, because it extends both up and
        // down. If wrapInfo is null the block counts as one row.
        if (GameState.wrapInfo != null) {
            extra = (FONT_SIZE + spacing) * (GameState.wrapInfo[0] - 1);
            if (centered) {
                extra >>= 1;
            }
        }
        return extra;
    }

    /**
     * Fills tournamentOpponents with five distinct entries of Bits.deckOrder in random order and
     * restarts at round 0. A bitmask records which of the five positions are taken, and each pick
     * draws a random index among the positions still free.
     */
    public static void dealCards() {
        int MAX_CARDS = Bits.deckOrder.length;
        int picked = 0;
        for (int slot = 0; slot < 5; slot++) {
            // MAX_CARDS shrinks by one per pick, so the random range matches how many positions
            // remain.
            int RANDOM_CARD = Display.random(0, MAX_CARDS);
            int r_off = 0;
            // Map the random index onto the still unpicked entries.
            for (int candidate = 0; candidate < 5; candidate++) {
                // Free positions are counted in order. With positions 0 and 2 taken, a random
                // value of 1 passes position 1 as free index 0 and picks position 3 as free index
                // 1.
                if ((picked & 1 << candidate) == 0) {
                    if (RANDOM_CARD == r_off) {
                        RANDOM_CARD = candidate;
                        break;
                    }
                    r_off++;
                }
            }
            picked |= 1 << RANDOM_CARD;
            MAX_CARDS--;
            GameState.tournamentOpponents[slot] = Bits.deckOrder[RANDOM_CARD];
        }
        GameState.tournamentRound = 0;
    }

    /**
     * Starts a new game from GameState.difficulty, which on entry holds a menu choice from 0 to 3
     * and is then rewritten to a text-table row. Choice 1 becomes row 0 with subMode 1, choice 2
     * becomes row 1, and choice 3 becomes row 2 with hardMode. Because difficulty is overwritten,
     * calling this again treats the stored row as a choice. The method then loads the matching
     * text, builds fresh grids, derives grade levels, starts the first level, and sets screen 34,
     * the timer and the soft keys.
     */
    public static void startNewGame() {
        GameState.hardMode = false;
        if (GameState.difficulty == 0) {
            GameState.subMode = 0;
            GameState.difficulty = 0;
            GameState.levelLayout = GameState.layoutEasy;
            GameState.bonusCount = 0;
        } else if (GameState.difficulty == 1) {
            GameState.subMode = 1;
            GameState.difficulty = 0;
            GameState.levelLayout = GameState.layoutNormal;
            GameState.bonusCount = 2;
        } else if (GameState.difficulty == 2) {
            GameState.subMode = 0;
            GameState.difficulty = 1;
            GameState.levelLayout = GameState.layoutHard;
            GameState.bonusCount = 4;
        } else if (GameState.difficulty == 3) {
            GameState.subMode = 0;
            GameState.difficulty = 2;
            GameState.levelLayout = GameState.layoutExpert;
            GameState.bonusCount = 4;
            GameState.hardMode = true;
        }
        // A failed text load is ignored, and the game starts with whatever text is already loaded.
        try {
            Display.loadText(GameState.currentLanguage, 1, GameState.textFiles[GameState.difficulty][GameState.subMode]);
        } catch (Exception ignored) {
        }
        GameState.gradeLevels = new int[9];
        GameState.gradeScores = new int[9];
        if (GameState.hardMode) {
            GameState.gridFill = 0;
            // hardMode gives each of the nine grid rows four cells instead of two; gridFill starts
            // at zero either way.
            GameState.cellGrid = new Cell[9][4];
        } else {
            GameState.gridFill = 0;
            GameState.cellGrid = new Cell[9][2];
        }
        GameState.handCells = new Cell[5];
        GameState.bonusIndex = 0;
        // Only choices 0 and 2 (subMode 0 without hardMode) start with preset scores, 10 in grade
        // 0 and 20 in grade 2; all other games start at zero.
        if (GameState.subMode == 0 && !GameState.hardMode) {
            GameState.gradeScores[0] = 10;
            GameState.gradeScores[2] = 20;
        }
        for (int LEVEL = 0; LEVEL < 9; LEVEL++) {
            if (GameState.subMode == 0) {
                int score;
                // Scores map to grade levels: 80 or more gives 3, 40 or more gives 2, 20 or more
                // gives 1, any other positive score gives 4, and zero gives 0. The preset 10
                // therefore becomes 4 and 20 becomes 1. Games with subMode 1 keep every level at
                // 0.
                GameState.gradeLevels[LEVEL] = (score = GameState.gradeScores[LEVEL]) >= 80 ? 3 : score >= 40 ? 2 : score >= 20 ? 1 : score > 0 ? 4 : 0;
            }
        }
        GameScreen.startLevel(GameState.bonusIndex);
        GameScreens.setScreen(34);
        GameState.levelTimer = GameState.computeTimer(0);
        setNextState(4, -1);
        GameState.resetInput();
        GameState.needsRedraw = true;
    }

    /**
     * Creates the menu stack once; a non-null menuStack means it already exists, and nothing is
     * reset. The ten slots cap the stack depth, which is why enterMenu stops at depth 9. Page 0 is
     * loaded at depth 0, where the fresh stack already holds 0, so the page type and the entry
     * count that loadMenuPage reads from different places agree.
     */
    public static void initMenuState() {
        if (GameState.menuStack != null) {
            return;
        }
        GameState.menuSelections = new int[10];
        GameState.menuStack = new int[10];
        GameState.menuDepth = 0;
        GameState.menuFlags = new boolean[6];
        for (int i = 0; i < 6; i++) {
            GameState.menuFlags[i] = true;
        }
        GameState.highlightY = -1;
        loadMenuPage(0);
        GameState.scrollOffset = 0;
        GameState.scrollForward = true;
        GameState.scrollDelay = 0;
    }

    /**
     * Shows the hint text for the current betting round, 15 + round - 3, so round 3 shows text 15
     * and round 5 text 17. Two-player tables place it at the fixed position 16, 8.
     */
    public static void showRankHint() {
        if (GameState.table.twoPlayer) {
            GameState.showHintAt(Display.getText(15 + (GameState.table.getRound() - 3)), 16, 8, GameState.fonts[4]);
        } else {
            GameState.showHint(Display.getText(15 + (GameState.table.getRound() - 3)), GameState.fonts[4]);
        }
        GameState.hintShown = true;
    }

    /**
     * Draws the records page. With r false it shows three wrapped texts, 282 to 284, each followed
     * by a rank line and five cards from the best-hand, tournament or duel record. With r true it
     * shows six stat lines, 285 to 290, with right-aligned values, starting one row lower. It
     * draws only while needsRedraw is set, and clears it.
     */
    public static void drawResultPanel(boolean r) {
        if (GameState.needsRedraw) {
            int FONT_SIZE = GameState.fonts[0].getLineHeight();
            int top = (Display.getHeight() >> 2) - (FONT_SIZE << 1) - 16;
            // Type 4 copies the back buffer as it is instead of repainting a backdrop.
            if (GameState.menuType != 4) {
                drawBackground();
            } else if (GameState.menuType == 4) {
                Display.graphics.drawImage(GameState.backBuffer, 0, 0, 0);
            }
            drawOverlay();
            drawPrompt();
            int li = top;
            int lineHeight = GameState.fonts[0].getLineHeight();
            int FONT_LUX = GameState.fonts[0].getLineSpacing();
            int FONT_TINY;
            int line;
            if (!r) {
                FONT_TINY = 282;
                line = 3;
            } else {
                li += lineHeight + FONT_LUX;
                FONT_TINY = 285;
                line = 6;
            }
            for (int ii = 0; ii < line; ii++) {
                String s = GameState.getLongText(FONT_TINY + ii);
                // Stat lines are followed by a blank row, since (lineHeight + FONT_LUX) << 1 adds
                // two rows.
                if (line == 6) {
                    GameState.drawString(GameState.fonts[0], 0, s, lineHeight, li, 20);
                    String RANK_STAR_CONDENSED = "";
                    switch (FONT_TINY + ii) {
                        case 285:
                            RANK_STAR_CONDENSED = RANK_STAR_CONDENSED + GameState.statHands;
                            break;
                        case 286:
                            RANK_STAR_CONDENSED = RANK_STAR_CONDENSED + GameState.statFlopRate + "%";
                            break;
                        case 287:
                            RANK_STAR_CONDENSED = RANK_STAR_CONDENSED + GameState.statTurnRate + "%";
                            break;
                        case 288:
                            RANK_STAR_CONDENSED = RANK_STAR_CONDENSED + GameState.statRiverRate + "%";
                            break;
                        case 289:
                            RANK_STAR_CONDENSED = RANK_STAR_CONDENSED + GameState.statShowdownRate + "%";
                            break;
                        case 290:
                            RANK_STAR_CONDENSED = RANK_STAR_CONDENSED + GameState.statWinRate + "%";
                            break;
                        default:
                            break;
                    }
                    GameState.drawString(GameState.fonts[0], 2, RANK_STAR_CONDENSED, Display.getWidth() - lineHeight, li, 24);
                    li += lineHeight + FONT_LUX << 1;
                } else {
                    // Wrapped texts advance by their line count from wrapInfo, plus four pixels.
                    GameState.drawStringBox(GameState.fonts[0], 0, s, Display.getWidth() >> 1, li, Display.getWidth(), Display.getHeight() - li, 0, 17);
                    li += (lineHeight + FONT_LUX) * GameState.wrapInfo[0] + 4;
                }
                // Text 283 goes with the tournament record, 282 with the best hand and 284 with
                // the duel record. Each stored rank counts down from 10, so a stored 0 gives 10
                // and no rank line is shown.
                if (FONT_TINY + ii == 282 || FONT_TINY + ii == 284 || FONT_TINY + ii == 283) {
                    int RANK;
                    if (FONT_TINY + ii == 283) {
                        RANK = 10 - GameState.bestTournamentRank;
                    } else if (FONT_TINY + ii == 282) {
                        RANK = 10 - GameState.bestHandRank;
                    } else {
                        RANK = 10 - GameState.bestDuelRank;
                    }
                    // Rank text 194 + RANK is shown only for a rank from 0 to 9.
                    if (RANK < 10 && RANK >= 0) {
                        GameState.drawString(GameState.fonts[0], 0, Display.getText(RANK + 194), Display.getWidth() >> 1, li, 17);
                    }
                    int rowTop = li + (lineHeight + FONT_LUX);
                    int spin_local = rowTop + (GameState.uiSprites[1].getFrameHeight(0) >> 1);
                    int BOX_WIDTH = GameState.uiSprites[1].getFrameWidth(0) * 5 + (GameState.uiSprites[1].getFrameWidth(0) >> 2 << 2);
                    int cardX = (Display.getWidth() - BOX_WIDTH >> 1) + (GameState.uiSprites[1].getFrameWidth(0) >> 1);
                    // Palette 1 marks a missing record. Every card in it is then drawn as a
                    // placeholder, because the frame check below also requires palette 0.
                    if (RANK < 10 && RANK >= 0) {
                        GameState.uiSprites[1].setPalette(0);
                    } else {
                        GameState.uiSprites[1].setPalette(1);
                    }
                    // The clip is half a card high and 240 pixels wide, so only that band of each
                    // card in the row is shown. It is reset to the full screen after the row.
                    Display.graphics.setClip(0, spin_local + 2 - (GameState.uiSprites[1].getFrameHeight(0) >> 1), 240, GameState.uiSprites[1].getFrameHeight(0) >> 1);
                    for (int card = 0; card < 5; card++) {
                        int RANK_STAR;
                        if (FONT_TINY + ii == 283) {
                            RANK_STAR = (GameState.tournamentHandRanks[card] << 2) + GameState.tournamentHandSuits[card];
                        } else if (FONT_TINY + ii == 282) {
                            RANK_STAR = (GameState.bestHandRanks[card] << 2) + GameState.bestHandSuits[card];
                        } else {
                            RANK_STAR = (GameState.duelHandRanks[card] << 2) + GameState.duelHandSuits[card];
                        }
                        if (RANK_STAR >= 0 && GameState.uiSprites[1].getPalette() == 0) {
                            GameState.uiSprites[1].drawFrame(Display.graphics, RANK_STAR, cardX, spin_local + 2, 0, 0, 0);
                        } else {
                            GameState.uiSprites[1].drawFrameRange(Display.graphics, 0, 1, cardX, spin_local + 2, 0, 0, 0);
                        }
                        cardX += GameState.uiSprites[1].getFrameWidth(0) + (GameState.uiSprites[1].getFrameWidth(0) >> 2);
                    }
                    Display.graphics.setClip(0, 0, Display.getWidth(), Display.getHeight());
                    // The next text starts below the card row by half a card, the line spacing and
                    // four pixels.
                    li = rowTop + ((GameState.uiSprites[1].getFrameHeight(0) >> 1) + FONT_LUX + 4);
                }
            }
            GameState.needsRedraw = false;
        }
    }

    /**
     * Shows the fixed prompt text 279 through showMessage, which positions it by menu type.
     */
    public static void drawPrompt() {
        showMessage(Display.getText(279));
    }

    /**
     * Draws the soft key labels in the bottom corners. While the stats panel is open, or a
     * tutorial screen is running, it swaps in temporary keys for this paint only and puts the real
     * ones back afterwards. Key 4 is drawn as an icon, keys 9 and 11 draw nothing, and any other
     * non-negative key is text from softKeyLabels; -1 means no key.
     */
    public static void drawOverlay() {
        // A pending soft key refresh is applied first, before the keys are saved, so the saved
        // values include it.
        if (GameState.softKeysDirty) {
            GameState.refreshSoftKeys(false);
            GameState.softKeysDirty = false;
        }
        int savedLeft = -1;
        int savedRight = -1;
        if (GameState.statsVisible) {
            savedLeft = GameState.leftSoftKey;
            savedRight = GameState.rightSoftKey;
            // With the stats panel open, game states 0, 21, 22 and 17 show keys -1 and 2. In other
            // states the overlay is skipped unless gameState is -1 or actionMode is 1. That early
            // return happens before any key is changed, so there is nothing to restore.
            if (GameState.gameState != 0 && GameState.gameState != 21 && GameState.gameState != 22 && GameState.gameState != 17) {
                if (GameState.gameState != -1 && GameState.actionMode != 1) {
                    return;
                }
            } else {
                setNextState(-1, 2);
            }
        } else if (GameState.tutorialMode && Display.screenMode == 16 && !GameState.paused) {
            // Tutorial screen 16, when not paused, shows keys 1 and 5 for this paint only.
            savedLeft = GameState.leftSoftKey;
            savedRight = GameState.rightSoftKey;
            setNextState(1, 5);
        }
        // clearSoftKeys clears both keys for good, not only for this paint, and the flag is reset
        // here.
        if (GameState.clearSoftKeys) {
            setNextState(-1, -1);
            GameState.clearSoftKeys = false;
        }
        if (GameState.leftSoftKey > -1) {
            if (GameState.leftSoftKey == 4) {
                // The key 4 icon is hidden in game states 18 to 20, whose screens updateDisplay
                // draws itself.
                if (GameState.gameState != 18 && GameState.gameState != 19 && GameState.gameState != 20) {
                    GameState.hudSprites[0].drawFrame(Display.graphics, 12, 1, Display.getHeight() - 1, 0, 0, 0);
                }
            } else if (GameState.leftSoftKey != 9 && GameState.leftSoftKey != 11) {
                GameState.drawString(GameState.fonts[0], 0, GameState.softKeyLabels[GameState.leftSoftKey], 2, Display.getHeight() - 12, 20);
            }
        }
        if (GameState.rightSoftKey > -1) {
            if (GameState.rightSoftKey == 4) {
                if (GameState.gameState != 18 && GameState.gameState != 19 && GameState.gameState != 20) {
                    GameState.hudSprites[0].drawFrame(Display.graphics, 12, Display.getWidth() - (GameState.hudSprites[0].getFrameWidth(12) + 1), Display.getHeight() - 1, 0, 0, 0);
                }
            } else if (GameState.rightSoftKey != 9 && GameState.rightSoftKey != 11) {
                GameState.drawString(GameState.fonts[0], 0, GameState.softKeyLabels[GameState.rightSoftKey], Display.getWidth() - 2, Display.getHeight() - 12, 24);
            }
        }
        // The saved keys are restored after drawing, so the temporary stats or tutorial keys last
        // only for this paint.
        if (GameState.statsVisible) {
            GameState.leftSoftKey = savedLeft;
            GameState.rightSoftKey = savedRight;
            return;
        }
        if (GameState.tutorialMode && Display.screenMode == 16 && !GameState.paused) {
            GameState.leftSoftKey = savedLeft;
            GameState.rightSoftKey = savedRight;
        }
    }

    /**
     * Draws a one-line message centred at x 160. The text is measured first because the vertical
     * offset and block height read next come from that measurement; page 54 is measured with a
     * trailing space. Most types place the message at block height / 2 + 70, but the listed types
     * move it near the top: with a line spacing of 3, y = 6 / 2 - 10 = -7 before the offset is
     * added.
     */
    public static void showMessage(String s) {
        if (GameState.menuStack != null && GameState.menuStack[GameState.menuDepth] == 54) {
            GameState.fonts[3].measure(s + " ");
        } else {
            GameState.fonts[3].measure(s);
        }
        int offsetY = Sprite.textOffsetY;
        int doubleSpacing = GameState.fonts[3].getLineSpacing() << 1;
        int y = (GameState.fonts[3].getBlockHeight() >> 1) + 70;
        Display.setColor(0);
        if (GameState.menuType == 4 || GameState.menuType == 2 || GameState.menuType == 18 || GameState.menuType == 46
                || GameState.menuType == 28 || GameState.menuType == 27 || GameState.menuType == 22
                || GameState.menuType == 7 && Display.screenMode == 22 || GameState.menuType == 36 || GameState.menuType == 42
                || GameState.menuType == 47 || GameState.menuType == 35) {
            y = doubleSpacing >> 1;
            y -= 10;
        }
        GameState.drawString(GameState.fonts[3], 5, s, 160, y + offsetY, 17);
    }

    /**
     * Shows text 356 centred, switching between colours 2 and 0 every 500 milliseconds as
     * GameScreen.isBlinkOn changes.
     */
    public static void drawBlinkingNotice() {
        int spin_local;
        if (GameScreen.isBlinkOn(500)) {
            spin_local = 2;
        } else {
            spin_local = 0;
        }
        GameState.drawStringBox(GameState.fonts[0], spin_local, Display.getText(356), Display.getWidth() >> 1, Display.getHeight() >> 1, Display.getWidth() - 16, Display.getHeight(), 0, 3);
    }

    /**
     * Resets the current slot's stats. Every field is zeroed and bit 0 of field 0 is set. The five
     * recent entries in fields 23 to 27 are marked empty with -1. The record ranks in fields 5, 11
     * and 17 end at 0, which drawStatsPanel reads as no record. Field 2 is the count addEntry
     * uses, so new entries start again at field 23.
     */
    public static void clearSlotCards() {
        for (int CARD = 0; CARD < 28; CARD++) {
            GameState.slotData[GameState.currentSlot][CARD] = 0;
        }
        GameState.slotData[GameState.currentSlot][1] = 0;
        GameState.slotData[GameState.currentSlot][2] = 0;
        GameState.slotData[GameState.currentSlot][0] |= 1;
        for (int CARD = 0; CARD < 5; CARD++) {
            GameState.slotData[GameState.currentSlot][CARD + 23] = -1;
        }
        for (int CARD = 0; CARD < 3; CARD++) {
            GameState.slotData[GameState.currentSlot][5 + CARD * 6] = 0;
        }
    }

    /**
     * Prepares the level path. In mode settings[4] == 2 the number of levels follows the
     * tournament round: round 2 gives four entries with level 2 current. In other modes it counts
     * owned levels plus one and starts at level 1 in mode 0, at level 0 when currentLevel holds
     * -15, and at the last level otherwise; it then refreshes the option count. The cursor is
     * placed on the current level's marker, which assumes markers follow one another from
     * firstLevelModule, and its animation restarts.
     */
    public static void initPaging() {
        if (GameState.settings[4] == 2) {
            GameState.entryCount = GameState.tournamentRound + 2;
            GameState.currentLevel = GameState.tournamentRound;
            GameState.pageScroll = 0;
        } else {
            GameState.entryCount = GameScreens.countOwned() + 1;
            if (GameState.settings[4] == 0) {
                GameState.currentLevel = 1;
            } else if (GameState.currentLevel == -15) {
                GameState.currentLevel = 0;
            } else {
                GameState.currentLevel = GameState.entryCount - 1;
            }
            // updatePageCount is not called in tournament mode, so optionCount and selectedOption
            // keep their previous values there.
            updatePageCount();
        }
        // Same position mapping as drawItemListEntries: module x plus half the screen width, and
        // module y plus 96.
        GameState.cursorX = GameState.backgroundSprites[2].getModuleX(0, GameState.currentLevel + GameState.firstLevelModule) + (Display.getWidth() >> 1);
        GameState.cursorY = GameState.backgroundSprites[2].getModuleY(0, GameState.currentLevel + GameState.firstLevelModule) + 96;
        GameState.animState = 0;
        GameState.startCursorAnimation();
    }

    /**
     * Level 0 always has two options; other levels take their count from GameScreens.countFlags
     * for level - 1. The selection returns to the first option.
     */
    public static void updatePageCount() {
        if (GameState.currentLevel == 0) {
            GameState.optionCount = 2;
        } else {
            GameState.optionCount = GameScreens.countFlags(GameState.currentLevel - 1);
        }
        GameState.selectedOption = 0;
    }

    /**
     * Writes the running table into the current slot's save bytes and then stores them. The
     * layout: 369 and 950 flags, 370 two-player flag, 371 to 387 the seventeen settings, 388 to
     * 390 slot, dealer and blind level, and nine ten-byte seat records from 392. Then come betting
     * state at 482, seat looks at 485, 494 and 503, pots at 512 and 536, seat flags at 560,
     * opponents at 566, counters from 572, hand records from 632, history from 673 and seat scores
     * from 914. The hand number is at 955. loadResources reads the same offsets back.
     */
    public static void saveGame(boolean FULL_SAVE) {
        boolean GAME_WAS_LEGAL = false;
        GameState.prepareSave();
        byte[] save = GameState.saveData[GameState.currentSlot];
        // Bytes 369 and 950 start as 1. Byte 369 is cleared again below when the human player's
        // money is 0, the same value setGameState and loadStep write when a game ends.
        GameState.saveData[GameState.currentSlot][369] = 1;
        GameState.saveData[GameState.currentSlot][950] = 1;
        // The two-player flag is stored as 0 in mode settings[4] == 2, even on a two-player table.
        GameState.saveData[GameState.currentSlot][370] = (byte) (GameState.table.twoPlayer && GameState.settings[4] != 2 ? 1 : 0);
        for (int item = 0; item < 17; item++) {
            // Settings are stored one byte each, so each must fit in -128 to 127 to read back
            // unchanged in loadSettings.
            GameState.saveData[GameState.currentSlot][item + 371] = (byte) GameState.settings[item];
        }
        GameState.saveData[GameState.currentSlot][388] = (byte) GameState.currentSlot;
        GameState.saveData[GameState.currentSlot][389] = GameState.table.dealerIndex;
        GameState.saveData[GameState.currentSlot][390] = GameState.table.blindLevel;
        Display.writeInt(GameState.saveData[GameState.currentSlot], 955, GameState.table.handNumber);
        // Each seat record is ten bytes from 392 + seat × 10: six stat bytes, with calls at +4 and
        // all-ins at +5, then a four-byte money value at +6. Seat 3, for instance, starts at byte
        // 422 and its money at 428.
        for (int item = 0; item < 9; item++) {
            int base = item * 10;
            if (GameState.table.players[item] != null) {
                int money;
                // Outside showdown state 12, the seat's startMoney is saved rather than its
                // current money; in state 12 the current amount is used.
                if (GameState.gameState != 12) {
                    money = GameState.table.players[item].startMoney;
                } else {
                    money = GameState.table.players[item].getMoney();
                }
                // A broke opponent is written as an empty seat, with money -1, which loadResources
                // turns back into null. A broke human in seat 0 instead clears byte 369.
                if (money == 0) {
                    if (item == 0) {
                        GAME_WAS_LEGAL = true;
                    } else {
                        for (int b = 0; b < 6; b++) {
                            GameState.saveData[GameState.currentSlot][base + 392 + b] = 0;
                        }
                        Display.writeInt(GameState.saveData[GameState.currentSlot], base + 392 + 6, -1);
                    }
                } else {
                    // Stats are cast to single bytes, so any count above 127 comes back changed
                    // when read.
                    GameState.saveData[GameState.currentSlot][base + 392] = (byte) GameState.table.players[item].wins;
                    GameState.saveData[GameState.currentSlot][base + 392 + 1] = (byte) GameState.table.players[item].losses;
                    GameState.saveData[GameState.currentSlot][base + 392 + 2] = (byte) GameState.table.players[item].folds;
                    GameState.saveData[GameState.currentSlot][base + 392 + 3] = (byte) GameState.table.players[item].raises;
                    GameState.saveData[GameState.currentSlot][base + 392 + 5] = (byte) GameState.table.players[item].allIns;
                    GameState.saveData[GameState.currentSlot][base + 392 + 4] = (byte) GameState.table.players[item].calls;
                    Display.writeInt(GameState.saveData[GameState.currentSlot], base + 392 + 6, money);
                }
            } else {
                for (int b = 0; b < 6; b++) {
                    GameState.saveData[GameState.currentSlot][base + 392 + b] = 0;
                }
                Display.writeInt(GameState.saveData[GameState.currentSlot], base + 392 + 6, -1);
            }
        }
        if (GAME_WAS_LEGAL) {
            GameState.saveData[GameState.currentSlot][369] = 0;
        }
        // Bytes 482 to 484 hold the current bettor and this round's bet and raise counts;
        // loadResources reads them back in the same order.
        GameState.saveData[GameState.currentSlot][482] = (byte) GameState.table.currentBettor;
        GameState.saveData[GameState.currentSlot][483] = (byte) GameState.table.betsThisRound;
        GameState.saveData[GameState.currentSlot][484] = (byte) GameState.table.raisesThisRound;
        // Seat looks are copied for every seat, empty ones included, in three parallel blocks nine
        // bytes apart.
        for (int item = 0; item < GameState.table.seatAvatars.length; item++) {
            GameState.saveData[GameState.currentSlot][item + 485] = GameState.table.seatAvatars[item];
            GameState.saveData[GameState.currentSlot][item + 494] = GameState.table.seatSkins[item];
            GameState.saveData[GameState.currentSlot][item + 503] = GameState.table.seatColors[item];
        }
        for (int item = 0; item < 6; item++) {
            // Pots and side pots are six four-byte values each, at 512 to 535 and 536 to 559.
            Display.writeInt(GameState.saveData[GameState.currentSlot], 512 + (item << 2), GameState.table.potAmounts[item]);
        }
        for (int item = 0; item < 6; item++) {
            Display.writeInt(GameState.saveData[GameState.currentSlot], 536 + (item << 2), GameState.table.sidePots[item]);
        }
        for (int item = 0; item < GameState.table.seatActive.length; item++) {
            GameState.saveData[GameState.currentSlot][item + 560] = (byte) (GameState.table.seatActive[item] ? 1 : 0);
        }
        GameState.saveData[GameState.currentSlot][565] = (byte) GameState.table.dealerSeat;
        // Tournament opponents and the round follow at 566 to 571, the fields dealCards fills.
        for (int item = 0; item < GameState.tournamentOpponents.length; item++) {
            GameState.saveData[GameState.currentSlot][item + 566] = (byte) GameState.tournamentOpponents[item];
        }
        GameState.saveData[GameState.currentSlot][571] = (byte) GameState.tournamentRound;
        // Counters are four bytes each from 572; the next field starts at 632, which leaves room
        // for at most fifteen.
        for (int item = 0; item < GameState.counters.length; item++) {
            Display.writeInt(GameState.saveData[GameState.currentSlot], 572 + (item << 2), GameState.counters[item]);
        }
        // Each hand record is a rank byte followed by five card-rank bytes and five suit bytes.
        // The tournament and duel records are each preceded by a four-byte score, at 643 and 658.
        GameState.saveData[GameState.currentSlot][632] = (byte) GameState.bestHandRank;
        for (int item = 0; item < 5; item++) {
            GameState.saveData[GameState.currentSlot][item + 633] = (byte) GameState.bestHandRanks[item];
            GameState.saveData[GameState.currentSlot][item + 638] = (byte) GameState.bestHandSuits[item];
        }
        Display.writeInt(GameState.saveData[GameState.currentSlot], 643, GameState.tournamentScore);
        GameState.saveData[GameState.currentSlot][647] = (byte) GameState.bestTournamentRank;
        for (int item = 0; item < 5; item++) {
            GameState.saveData[GameState.currentSlot][item + 648] = (byte) GameState.tournamentHandRanks[item];
            GameState.saveData[GameState.currentSlot][item + 653] = (byte) GameState.tournamentHandSuits[item];
        }
        Display.writeInt(GameState.saveData[GameState.currentSlot], 658, GameState.duelScore);
        GameState.saveData[GameState.currentSlot][662] = (byte) GameState.bestDuelRank;
        for (int item = 0; item < 5; item++) {
            GameState.saveData[GameState.currentSlot][item + 663] = (byte) GameState.duelHandRanks[item];
            GameState.saveData[GameState.currentSlot][item + 668] = (byte) GameState.duelHandSuits[item];
        }
        // Sixty four-byte history values fill 673 to 912. The history index byte follows at 913,
        // and nine seat scores fill 914 to 949.
        for (int item = 0; item < 60; item++) {
            Display.writeInt(GameState.saveData[GameState.currentSlot], 673 + (item << 2), GameState.history[item]);
        }
        GameState.saveData[GameState.currentSlot][913] = (byte) ItemRenderer.historyIndex;
        for (int item = 0; item < 9; item++) {
            Display.writeInt(GameState.saveData[GameState.currentSlot], 914 + (item << 2), ItemRenderer.seatScores[item]);
        }
        GameState.writeSave(GameState.currentSlot);
    }

    /**
     * Picks the first entry on the page that can take the selection, skipping entries with label
     * -1 and kinds 1, 3, 4, 5, 6, 10, 13, 14 and 15. If none qualifies, the index reaches
     * entryCount and falls back to 0. currentLevel is reset to 0 unless it holds the -15 value
     * that initPaging also checks.
     */
    public static void advanceSelection() {
        GameState.selectedEntry = 0;
        if (GameState.currentLevel != -15) {
            GameState.currentLevel = 0;
        }
        while (GameState.entryCount > GameState.selectedEntry
                && (GameState.menuData[GameState.menuData[GameState.menuStack[GameState.menuDepth]][6 + GameState.selectedEntry]][1] == -1
                || GameState.menuData[GameState.menuData[GameState.menuStack[GameState.menuDepth]][6 + GameState.selectedEntry]][3] == 4
                || GameState.menuData[GameState.menuData[GameState.menuStack[GameState.menuDepth]][6 + GameState.selectedEntry]][3] == 10
                || GameState.menuData[GameState.menuData[GameState.menuStack[GameState.menuDepth]][6 + GameState.selectedEntry]][3] == 5
                || GameState.menuData[GameState.menuData[GameState.menuStack[GameState.menuDepth]][6 + GameState.selectedEntry]][3] == 6
                || GameState.menuData[GameState.menuData[GameState.menuStack[GameState.menuDepth]][6 + GameState.selectedEntry]][3] == 3
                || GameState.menuData[GameState.menuData[GameState.menuStack[GameState.menuDepth]][6 + GameState.selectedEntry]][3] == 15
                || GameState.menuData[GameState.menuData[GameState.menuStack[GameState.menuDepth]][6 + GameState.selectedEntry]][3] == 14
                || GameState.menuData[GameState.menuData[GameState.menuStack[GameState.menuDepth]][6 + GameState.selectedEntry]][3] == 13
                || GameState.menuData[GameState.menuData[GameState.menuStack[GameState.menuDepth]][6 + GameState.selectedEntry]][3] == 1)) {
            GameState.selectedEntry++;
        }
        if (GameState.selectedEntry == GameState.entryCount) {
            GameState.selectedEntry = 0;
        }
    }

    /**
     * Switches the table to play phase state_idx and sets the flags, timers and soft keys that
     * phase needs; updateDisplay then draws according to gameState. Most cases assign gameState
     * themselves, and phase 1 may be redirected to phase 2. Ids without a case, such as 17, 19 or
     * 20, change nothing.
     */
    public static void setGameState(byte state_idx) {
        // Leaving showdown state 12 stops sound channel 0 if it is still playing in sound state 3.
        // This runs before the new phase is set, whatever the target.
        if (GameState.gameState == 12 && GameState.isSoundPlaying(0) && Animation.getSoundState(0) == 3) {
            GameState.stopSound(0);
        }
        switch (state_idx) {
            case 1:
                GameState.showHelpKey = false;
                // Phase 1 stays phase 1 only for gameType 1. Other game types go straight to phase
                // 2 and lose the first-hand flag, though the setup below still runs.
                if (GameState.table.gameType != 1) {
                    state_idx = 2;
                    GameState.firstHand = false;
                }
                GameState.bottomBarFlag = false;
                GameState.bottomBarValue = 0;
                GameState.dealing = false;
                GameState.paused = false;
                GameState.needsRedraw = true;
                GameState.resultShown = false;
                GameState.raising = false;
                GameState.skipAnimation = false;
                GameState.betStep = 0;
                GameState.actionMode = -1;
                GameState.turnTimer = 2000;
                // counters[0] counts entries into a new phase. It is compared against the possibly
                // redirected state, so repeating the same phase does not count twice.
                if (GameState.gameState != state_idx) {
                    GameState.counters[0]++;
                }
                GameState.animSteps = 6;
                // The first hand gets special keys: -1 and 2 while firstHand is still set, and 4
                // and 11 otherwise.
                if (GameState.counters[0] <= 1) {
                    if (GameState.firstHand) {
                        setNextState(-1, 2);
                    } else {
                        setNextState(4, 11);
                    }
                }
                if (GameState.tipIndex < 0) {
                    GameState.tipTimer = 0;
                }
                GameState.gameState = state_idx;
                return;
            case 2:
                GameState.raising = false;
                GameState.skipAnimation = false;
                GameState.actionTimer = 0;
                GameState.roundStarted = true;
                GameState.animTimer = 0;
                GameState.needsRedraw = true;
                GameState.gameState = state_idx;
                setNextState(4, 11);
                return;
            case 3:
                GameState.dealIndex = 0;
                GameState.actionShown = true;
                // communityShown is raised to at least 0, 3 or 4 for rounds 3, 4 and 5, but never
                // lowered within those rounds. Any other round resets it to 0.
                if (GameState.table.getRound() == 3) {
                    if (GameState.communityShown < 0) {
                        GameState.communityShown = 0;
                    }
                } else if (GameState.table.getRound() == 4) {
                    if (GameState.communityShown < 3) {
                        GameState.communityShown = 3;
                    }
                } else if (GameState.table.getRound() == 5) {
                    if (GameState.communityShown < 4) {
                        GameState.communityShown = 4;
                    }
                } else {
                    GameState.communityShown = 0;
                }
                GameState.drawTableCards = false;
                if (GameState.table.getRound() > 1) {
                    GameState.showHelpKey = false;
                }
                GameState.animTimer = 0;
                GameState.needsRedraw = true;
                showRankHint();
                if (GameState.table.getRound() >= 3) {
                    GameState.actionMode = -1;
                    GameState.leftSoftKey = 4;
                }
                GameState.gameState = state_idx;
                return;
            case 4:
                GameState.needsRedraw = true;
                // When at most one player is still active and the player is not all in, no action
                // is needed: the action bar is turned off and only the key 4 icon shows. Otherwise
                // actionMode 5 is set with keys 4 and 11.
                if (GameState.table.countActivePlayers() <= 1 && !GameState.player.isAllIn()) {
                    GameState.actionMode = -1;
                    GameState.leftSoftKey = 4;
                } else {
                    GameState.actionMode = 5;
                    setNextState(4, 11);
                }
                GameState.gameState = state_idx;
                return;
            case 5:
                // Phase 5 applies the same active-player check, but only in round 1.
                if (GameState.table.getRound() == 1) {
                    if (GameState.table.countActivePlayers() <= 1 && !GameState.player.isAllIn()) {
                        GameState.actionMode = -1;
                        GameState.leftSoftKey = 4;
                    } else {
                        GameState.actionMode = 5;
                        setNextState(4, 11);
                    }
                }
                GameState.showHelpKey = true;
                GameState.needsRedraw = true;
                GameState.gameState = state_idx;
                return;
            case 6:
                GameState.animTimer = 0;
                GameState.actionShown = true;
                GameState.drawTableCards = false;
                GameState.needsRedraw = true;
                if (GameState.table.getRound() >= 3) {
                    if (GameState.table.countActivePlayers() <= 1 && !GameState.player.isAllIn()) {
                        GameState.actionMode = -1;
                        GameState.leftSoftKey = 4;
                    } else {
                        GameState.actionMode = 5;
                        setNextState(4, 11);
                    }
                }
                GameState.gameState = state_idx;
                return;
            case 7:
                // On an opponent's turn, unless skipAnimation is set, the action banner restarts
                // at offset 0 and waits to be shown; a random taunt index from Display.random(0,
                // 3) is picked either way. On the player's own turn only the banner is reset.
                if (GameState.table.getCurrentPlayer().isOpponent()) {
                    if (!GameState.skipAnimation) {
                        GameState.bannerOffset = 0;
                        GameState.actionShown = false;
                        GameState.actionMode = 5;
                        setNextState(4, 11);
                    } else {
                        GameState.actionShown = true;
                    }
                    GameState.randomTaunt = Display.random(0, 3);
                    GameState.actionTimer = 0;
                } else {
                    GameState.bannerOffset = 0;
                    GameState.actionTimer = 0;
                    GameState.actionShown = false;
                }
                GameState.needsRedraw = true;
                GameState.gameState = state_idx;
                return;
            case 8:
                GameState.animTimer = 0;
                // In phase 8 on the player's turn, the help key is hidden and the key 4 icon is
                // shown unless actionMode is 1.
                if (GameState.table.getCurrentPlayer().isOpponent()) {
                    if (!GameState.skipAnimation) {
                        GameState.actionMode = 5;
                        setNextState(4, 11);
                    }
                } else {
                    GameState.showHelpKey = false;
                    if (GameState.actionMode != 1) {
                        GameState.leftSoftKey = 4;
                    }
                }
                GameState.needsRedraw = true;
                GameState.gameState = state_idx;
                return;
            case 9:
                if (GameState.table.getCurrentPlayer().isOpponent()) {
                    if (!GameState.skipAnimation) {
                        // Phase 9 starts the banner at offset 52. updateDisplay lowers it by 10
                        // per frame while it is at least 0, so 52, 42, 32, 22, 12 and 2 take six
                        // frames before actionShown is set.
                        GameState.bannerOffset = 52;
                        GameState.actionShown = false;
                        GameState.actionMode = 5;
                        setNextState(4, 11);
                    } else {
                        GameState.actionShown = true;
                    }
                } else {
                    GameState.bannerOffset = 52;
                    GameState.actionShown = false;
                }
                GameState.needsRedraw = true;
                GameState.gameState = state_idx;
                return;
            case 10:
                GameState.needsRedraw = true;
                // After round 5, phase 10 turns the action bar off.
                if (GameState.table.getRound() > 5) {
                    GameState.actionMode = -1;
                    GameState.leftSoftKey = 4;
                }
                GameState.gameState = state_idx;
                return;
            case 11:
                GameState.drawTableCards = false;
                GameState.needsRedraw = true;
                GameState.actionMode = -1;
                GameState.leftSoftKey = 4;
                GameState.gameState = state_idx;
                GameState.skipAnimation = false;
                GameState.showHelpKey = true;
                GameState.helpDelay = 0;
                return;
            case 12:
                // The hand is settled only on the first entry into phase 12, so entering it again
                // repaints without ending the hand, counting or playing the sound again.
                // counters[8] counts hands reaching round 6 without the player all in, and
                // counters[9] the ones of those the player won.
                if (GameState.gameState != 12) {
                    GameState.animTimer = 0;
                    GameState.table.endHand();
                    if (GameState.table.getRound() == 6 && !GameState.player.isAllIn()) {
                        GameState.counters[8]++;
                    }
                    if (GameState.player.hasWon()) {
                        if (GameState.table.getRound() == 6) {
                            GameState.counters[9]++;
                        }
                        // Sound 21 plays on a win and 22 on a loss, at volume 100 when sound is on
                        // and 0 otherwise.
                        GameState.playSound(0, 21, 1, GameState.soundOn ? 100 : 0, 0);
                    } else {
                        GameState.playSound(0, 22, 1, GameState.soundOn ? 100 : 0, 0);
                    }
                }
                if (GameState.table.twoPlayer) {
                    GameState.showHelpKey = true;
                }
                GameState.needsRedraw = true;
                GameState.actionMode = 5;
                setNextState(4, 11);
                GameState.gameState = state_idx;
                return;
            case 13:
            case 14:
                GameState.showHelpKey = false;
                GameState.needsRedraw = true;
                GameState.gameState = state_idx;
                GameState.resultTimer = 0;
                // On a gameType 1 table that is not of type 1, the slot's saved table is cleared
                // and byte 369 reset.
                if (GameState.table.gameType == 1 && GameState.table.tableType != 1) {
                    GameScreen.clearSave();
                    GameState.saveData[GameState.currentSlot][369] = 0;
                    GameState.prepareSave();
                }
                // gameState was set above, so this picks dialog 0 for phase 14 and dialog 1 for
                // phase 13.
                if (GameState.gameState == 14) {
                    setDialogText(0);
                } else {
                    setDialogText(1);
                }
                GameState.actionMode = -1;
                setNextState(1, -1);
                GameState.resultShown = true;
                GameScreens.computeStats();
                return;
            case 15:
                GameState.needsRedraw = true;
                GameState.forceRedraw = true;
                GameState.statsVisible = false;
                setNextState(1, 6);
                GameState.gameState = state_idx;
                return;
            case 16:
                {
                    GameState.needsRedraw = true;
                    GameState.showHelpKey = false;
                    GameState.actionMode = -1;
                    GameState.gameState = state_idx;
                    setNextState(-1, -1);
                    String s_sell;
                    // The popup uses text 66 when there are several winners and 65 for one, with a
                    // leading newline when messageQueue already holds text.
                    if (GameState.table.getWinnerCount() > 1) {
                        s_sell = Display.getText(66);
                    } else {
                        s_sell = Display.getText(65);
                    }
                    if (GameState.messageQueue != null && GameState.messageQueue.length() >= 1) {
                        GameState.showPopup("\n" + s_sell, false);
                        return;
                    }
                    GameState.showPopup(s_sell, false);
                    return;
                }
            case 18:
                // Phases 18, 21 and 22 restart the tutorial step and force a full repaint. They
                // differ in soft keys, and 21 also clears pending key input.
                GameState.tutorialStep = 0;
                setNextState(-1, -1);
                GameState.gameState = state_idx;
                GameState.needsRedraw = true;
                GameState.forceRedraw = true;
                return;
            case 21:
                GameState.tutorialStep = 0;
                setNextState(1, -1);
                GameState.gameState = state_idx;
                GameState.needsRedraw = true;
                GameState.forceRedraw = true;
                Display.resetKeys();
                return;
            case 22:
                GameState.tutorialStep = 0;
                setNextState(1, 5);
                GameState.gameState = state_idx;
                GameState.needsRedraw = true;
                GameState.forceRedraw = true;
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds the menu stack as root page 0 with one page above it, and loads that page. For
     * target 1, page 27 is stacked on top as a third page when the last game was won and the owned
     * level count plus one does not exceed levelData's length. Unknown targets, 0 included, reset
     * to the root page. Unlike pushMenu, these paths leave menuSelections unchanged.
     */
    private static void openMenu(int menu_idx) {
        switch (menu_idx) {
            case 1:
                {
                    GameState.menuDepth = 0;
                    GameState.menuStack[GameState.menuDepth++] = 0;
                    GameState.menuStack[GameState.menuDepth] = 1;
                    int NUM_SHOWTIME_PAGES = GameScreens.countOwned() + 1;
                    if (GameState.lastGameWon == 1 && NUM_SHOWTIME_PAGES <= GameState.levelData.length) {
                        GameState.menuDepth++;
                        GameState.menuStack[GameState.menuDepth] = 27;
                    }
                    loadMenuPage(GameState.menuStack[GameState.menuDepth]);
                    return;
                }
            case 2:
                GameState.menuDepth = 0;
                GameState.menuStack[GameState.menuDepth++] = 0;
                GameState.menuStack[GameState.menuDepth] = 2;
                loadMenuPage(GameState.menuStack[GameState.menuDepth]);
                return;
            case 27:
                GameState.menuDepth = 0;
                GameState.menuStack[GameState.menuDepth++] = 0;
                GameState.menuStack[GameState.menuDepth] = 27;
                loadMenuPage(GameState.menuStack[GameState.menuDepth]);
                return;
            case 93:
                GameState.menuDepth = 0;
                GameState.menuStack[GameState.menuDepth++] = 0;
                GameState.menuStack[GameState.menuDepth] = 93;
                loadMenuPage(GameState.menuStack[GameState.menuDepth]);
                return;
            default:
                resetMenu(0);
                return;
        }
    }

    /**
     * Stores the three target values exactly as given, without checks.
     */
    public static void setTarget(int MENU_STATE_TYPE, int MENU_STATE_SUBTYPE, int MENU_STATE_CHECK) {
        GameState.targetType = MENU_STATE_TYPE;
        GameState.targetSubtype = MENU_STATE_SUBTYPE;
        GameState.targetCheck = MENU_STATE_CHECK;
    }

    /**
     * Replaces the page at the current depth, so callers set menuDepth first: enterMenu increments
     * it and resetMenu sets it to 0. The page's saved selection and the ticker row are reset
     * before loadMenuPage reads the new page.
     */
    public static void pushMenu(int new_menu) {
        GameState.menuStack[GameState.menuDepth] = new_menu;
        GameState.menuSelections[GameState.menuDepth] = 0;
        GameState.highlightY = -1;
        loadMenuPage(new_menu);
    }

    /**
     * Opens new_menu one level deeper. Pages with no entries are full-screen views, set up by type
     * after the push: text pages are built and wrapped, type 24 restores the keys saved when
     * pausing, and type 36 loads two scores. Pages with entries need nothing more, except a
     * language reload for a paused type 25.
     */
    public static void enterMenu(int new_menu) {
        // Leaving a type 2 page, or opening page 74 in screen mode 16, reloads language section 2
        // before the push; type 2 pages load section 4 below.
        if (GameState.menuData[GameState.menuStack[GameState.menuDepth]][0] == 2 || Display.screenMode == 16 && new_menu == 74) {
            Display.loadLanguage(GameState.currentLanguage, 2);
        }
        // The stack has 10 slots, so a push from depth 9 is reported and nothing is pushed.
        if (GameState.menuDepth < 9) {
            GameState.menuDepth++;
            pushMenu(new_menu);
        } else {
            System.out.println(">@--- WRONG: m_currentMenuDepth > MENU_IDX.MAX_DEPTH!");
        }
        // entryCount now belongs to the new page, because pushMenu reloaded it.
        if (GameState.entryCount == 0) {
            if (GameState.currentLevel != -15) {
                GameState.currentLevel = 0;
            }
            switch (GameState.menuType) {
                case -1:
                case 0:
                case 19:
                case 20:
                case 26:
                case 48:
                case 89:
                case 90:
                case 91:
                    GameState.forceRedraw = true;
                    GameState.confirmChoice = false;
                    return;
                case 2:
                    Display.loadLanguage(GameState.currentLanguage, 4);
                    GameState.scrollText = "";
                    // Type 2 joins texts 1 to 12 with blank lines and wraps them to 300 × 204
                    // pixels; setScrollInfo then sets the scroll state with base text 0.
                    for (int i = 0; i < 12; i++) {
                        GameState.scrollText = GameState.scrollText + Display.getText(i + 1) + "\n\n";
                    }
                    GameState.wrapInfo = GameState.fonts[0].wrapText(GameState.scrollText, 300, 204);
                    setScrollInfo(4, 0, 4);
                    GameState.currentLevel = 0;
                    setNextState(GameState.menuData[GameState.menuStack[GameState.menuDepth]][4], GameState.menuData[GameState.menuStack[GameState.menuDepth]][5]);
                    GameState.needsRedraw = true;
                    return;
                case 3:
                    {
                        GameState.scrollText = "";
                        for (int screen = 0; screen < 8; screen++) {
                            GameState.scrollText = GameState.scrollText + GameState.getLongText(screen + 222) + "\n\n";
                        }
                        // Type 3 joins long texts 222 to 229 and splits the wrapped lines into
                        // pages of 13, counting a final partial page only when it has three or
                        // more lines. 30 lines give 2 full pages plus 4 lines, so 3 pages; 28
                        // lines give 2. scrollLimit is the negative height of all lines plus 100:
                        // 30 lines of 16 pixels give -380.
                        int pages = (GameState.wrapInfo = GameState.fonts[0].wrapText(GameState.scrollText, 300, 120))[0] / 13;
                        GameState.scrollPages = GameState.wrapInfo[0] % 13 < 3 ? pages : pages + 1;
                        GameState.scrollPage = 0;
                        GameState.scrollLimit = -(GameState.wrapInfo[0] * (GameState.fonts[0].getLineHeight() + GameState.fonts[0].getLineSpacing())) + 100;
                        GameState.actionShown = false;
                        GameState.bannerOffset = 0;
                        GameState.animTimer = 0;
                        GameState.needsRedraw = true;
                        setNextState(GameState.menuData[GameState.menuStack[GameState.menuDepth]][4], GameState.menuData[GameState.menuStack[GameState.menuDepth]][5]);
                        GameState.scrollSpeed = 15;
                        return;
                    }
                case 18:
                    GameState.inputLength = 0;
                    return;
                case 24:
                    // Type 24 restores the soft keys and stats flag saved when the game was
                    // paused, and unpauses.
                    setNextState(GameState.savedLeftKey, GameState.savedRightKey);
                    GameState.statsVisible = GameState.savedStatsVisible;
                    GameState.paused = false;
                    GameState.needsRedraw = true;
                    return;
                case 27:
                    GameState.scrollText = "";
                    for (int BONUS_QUANTITY = 0; BONUS_QUANTITY < 10; BONUS_QUANTITY++) {
                        // Type 27 lists the ten rank texts 194 to 203, each followed by the same
                        // marker and blank lines. Every third text gets three extra newlines, so
                        // texts 196, 199 and 202 are followed by wider gaps.
                        if ((BONUS_QUANTITY + 1) % 3 != 0) {
                            GameState.scrollText = GameState.scrollText + Display.getText(BONUS_QUANTITY + 194) + "\\0\n\n\n\n";
                        } else {
                            GameState.scrollText = GameState.scrollText + Display.getText(BONUS_QUANTITY + 194) + "\\0\n\n\n\n\n\n\n";
                        }
                    }
                    GameState.wrapInfo = GameState.fonts[0].wrapText(GameState.scrollText, 300, 204);
                    setScrollInfo(4, 193, 4);
                    setNextState(GameState.menuData[GameState.menuStack[GameState.menuDepth]][4], GameState.menuData[GameState.menuStack[GameState.menuDepth]][5]);
                    GameState.needsRedraw = true;
                    return;
                case 28:
                    setNextState(GameState.menuData[GameState.menuStack[GameState.menuDepth]][4], GameState.menuData[GameState.menuStack[GameState.menuDepth]][5]);
                    GameState.needsRedraw = true;
                    return;
                case 36:
                    // Type 36 loads two scores from stats 3 and 4. The clamps turn a negative
                    // value into 0; Math.abs already makes the second non-negative except for
                    // Integer.MIN_VALUE.
                    GameState.tournamentScore = GameScreens.getStat(3);
                    GameState.duelScore = Math.abs(GameScreens.getStat(4));
                    if (GameState.tournamentScore < 0) {
                        GameState.tournamentScore = 0;
                    }
                    if (GameState.duelScore < 0) {
                        GameState.duelScore = 0;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        if (GameState.paused && GameState.menuType == 25) {
            Display.loadLanguage(GameState.currentLanguage, 2);
        }
    }

    /**
     * Writes one field of the current slot. Nothing happens when no slot is chosen (-1) or when
     * slotPos is outside 0 to 27.
     */
    public static void setSlot(int slotPos, int item) {
        if (GameState.currentSlot == -1) {
            return;
        }
        if (slotPos >= 0 && slotPos < 28) {
            GameState.slotData[GameState.currentSlot][slotPos] = item;
        }
    }

    // Keeps the last five entries in slots 23..27; once full, shifts older ones out.
    public static void addEntry(int suitHex, int rankHex) {
        int spp;
        // Field 2 counts every entry added and keeps growing past 5. Each entry packs suitHex in
        // the low 16 bits and rankHex in the high 16, so 2 and 12 give 2 | 12 << 16 = 786434.
        // While fewer than five are stored, the entry goes into field 23 + count.
        if ((spp = GameState.slotData[GameState.currentSlot][2]) < 5) {
            GameState.slotData[GameState.currentSlot][spp + 23] = suitHex & 0xffff | (rankHex & 0xffff) << 16;
        } else {
            int item = suitHex & 0xffff | (rankHex & 0xffff) << 16;
            // Once full, the walk from field 27 downward writes the new entry into 27 and moves
            // each older entry down one field, so the entry in field 23 is dropped.
            for (int i = 4; i >= 0; i--) {
                int newItem = GameState.slotData[GameState.currentSlot][i + 23];
                GameState.slotData[GameState.currentSlot][i + 23] = item;
                item = newItem;
            }
        }
        GameState.slotData[GameState.currentSlot][2]++;
    }

    /**
     * Clears the stack to depth 0 and loads new_menu as the only page.
     */
    public static void resetMenu(int new_menu) {
        GameState.menuDepth = 0;
        pushMenu(new_menu);
    }

    /**
     * Sets the left and right soft keys, where -1 means no key. When noRightKey is set, the right
     * key is always -1.
     */
    static void setNextState(int next_state, int next_submenu_state) {
        if (GameState.noRightKey) {
            next_submenu_state = -1;
        }
        GameState.leftSoftKey = next_state;
        GameState.rightSoftKey = next_submenu_state;
    }

    /**
     * Loads page new_menu into the menu state. The page type is read from new_menu, but the entry
     * count from the page on top of the stack, so new_menu must already be stored there, as
     * pushMenu does. It resets keys and the menu timer, picks the first selectable entry, sets the
     * soft keys from the page's fields 4 and 5, and runs setup for the page type.
     */
    public static void loadMenuPage(int new_menu) {
        Display.resetKeys();
        GameState.menuTimer = 0;
        int FONT_SIZE = GameState.fonts[3].getLineHeight();
        GameState.menuType = GameState.menuData[new_menu][0];
        GameState.entryCount = GameState.menuData[GameState.menuStack[GameState.menuDepth]].length - 6;
        advanceSelection();
        GameState.entryHeight = FONT_SIZE << 1;
        // When the chosen entry is a kind 9 text input, the left key stays hidden until playerName
        // has more than two characters.
        if (GameState.entryCount > 0 && GameState.selectedEntry < GameState.entryCount
                && GameState.menuData[GameState.menuData[GameState.menuStack[GameState.menuDepth]][6 + GameState.selectedEntry]][3] == 9) {
            if (GameState.playerName.length() > 2) {
                setNextState(1, GameState.menuData[GameState.menuStack[GameState.menuDepth]][5]);
            } else {
                setNextState(-1, GameState.menuData[GameState.menuStack[GameState.menuDepth]][5]);
            }
        } else {
            setNextState(GameState.menuData[GameState.menuStack[GameState.menuDepth]][4], GameState.menuData[GameState.menuStack[GameState.menuDepth]][5]);
        }
        // Type 4 sets up the level path. Type 39 replaces the entry count with a count derived
        // from settings[0] and selects the first entry.
        if (GameState.menuType == 4) {
            initPaging();
        } else if (GameState.menuType == 39) {
            GameState.entryCount = GameScreens.countFlags(GameState.settings[0]);
            GameState.selectedEntry = 0;
        }
        // Opening the root page clears lastGameWon, so openMenu(1) stops stacking page 27 on top.
        if (new_menu == 0) {
            GameState.lastGameWon = 0;
        }
        // Type 1 edits its own row in menuData. Its third entry (field 8) points to page 35 when
        // any slot has a name or byte 950 set; otherwise it points to page 90 and the last entry
        // is hidden. The change stays in the shared table.
        if (GameState.menuType == 1) {
            if (GameState.slotNames[0].length() > 0 || GameState.slotNames[1].length() > 0 || GameState.slotNames[2].length() > 0
                    || !(GameState.saveData[0][950] == 0 && GameState.saveData[1][950] == 0 && GameState.saveData[2][950] == 0)) {
                GameState.menuData[GameState.menuStack[GameState.menuDepth]][8] = 35;
                return;
            }
            GameState.entryCount--;
            GameState.menuData[GameState.menuStack[GameState.menuDepth]][8] = 90;
        }
    }

    /**
     * Stores the scroll base text id and sets both the step and the line count to 4.
     */
    private static void setScrollInfo(int speed, int type, int dir) {
        GameState.scrollStep = 4;
        GameState.scrollTextBase = type;
        GameState.scrollLines = 4;
    }

    /**
     * Sets the end-of-game dialog: both texts are cleared, then the title and body for dialog_id
     * are filled in. Dialog 1's body depends on settings[4], and dialog 2's on whether settings[4]
     * is 0. Dialog 4 has no body, which makes updateDisplay show money lines instead. Ids without
     * a case leave both texts null.
     */
    public static void setDialogText(int dialog_id) {
        GameState.dialogType = dialog_id;
        GameState.dialogTitle = null;
        GameState.dialogBody = null;
        switch (GameState.dialogType) {
            case 0:
                GameState.dialogTitle = Display.getText(330);
                GameState.dialogBody = Display.getText(334);
                return;
            case 1:
                GameState.dialogTitle = Display.getText(331);
                if (GameState.settings[4] == 1) {
                    GameState.dialogBody = GameState.getLongText(323);
                    return;
                }
                if (GameState.settings[4] == 2) {
                    GameState.dialogBody = GameState.getLongText(324);
                    return;
                }
                GameState.dialogBody = GameState.getLongText(325);
                return;
            case 2:
                GameState.dialogTitle = Display.getText(331);
                if (GameState.settings[4] != 0) {
                    GameState.dialogBody = Display.getText(332);
                    return;
                }
                GameState.dialogBody = Display.getText(333);
                return;
            case 4:
                GameState.dialogTitle = Display.getText(335);
                break;
            default:
                break;
        }
    }

    // Handles one %E, %H or %Y marker at index; mode selects which alternative is kept.
    public static String removeMarker(String str, int index, int mode) {
        // A null string gives the text "null". Otherwise the character after index selects the
        // action. %E is deleted, or the string is cut at index when it ends there. %H in mode 0
        // deletes everything up to the next %E but keeps that marker; in mode 1 it deletes only
        // the two marker characters. %Y in mode 0 deletes only the marker; in mode 1 it deletes up
        // to the next %H, or up to %E when there is no %H.
        if (str == null) {
            return "null";
        }
        // A % as the last character makes charAt throw, and so does substring when no closing
        // marker is found; the only caller in this class catches exceptions.
        switch (str.charAt(index + 1)) {
            case 'E':
                if (str.length() > index + 2) {
                    str = str.substring(0, index) + str.substring(index + 2);
                    break;
                }
                str = str.substring(0, index);
                break;
            case 'H':
                if (mode == 0) {
                    // In mode 0, "a%Yx%Hy%Eb" loses %Y, then the %H part up to %E, then %E, ending
                    // as "axb". Mode 1 keeps the other part and ends as "ayb".
                    int n = str.indexOf("%E", index + 1);
                    str = str.substring(0, index) + str.substring(n);
                    break;
                }
                str = str.substring(0, index) + str.substring(index + 2);
                break;
            case 'Y':
                {
                    if (mode == 0) {
                        str = str.substring(0, index) + str.substring(index + 2);
                        break;
                    }
                    int n;
                    if ((n = str.indexOf("%H", index + 1)) == -1) {
                        n = str.indexOf("%E", index + 1);
                    }
                    str = str.substring(0, index) + str.substring(n);
                    break;
                }
            default:
                break;
        }
        return str;
    }

    /**
     * Resolves every %Y, %H and %E marker in s. winner true uses mode 0 and false uses mode 1,
     * which keeps one of the two alternative parts as removeMarker describes. After each removal
     * it searches again from the start; the handled marker is gone, so this finds the next one.
     * Other % signs are left in place.
     */
    public static String processMarkers(String s, boolean winner) {
        int mode;
        if (winner) {
            mode = 0;
        } else {
            mode = 1;
        }
        int next;
        // A string without % skips the loop. A first % that starts no marker is not handled, and
        // the search below passes over it.
        for (int LOSER_INDEX = s.indexOf("%"); LOSER_INDEX != -1; LOSER_INDEX = next) {
            char CUR_CHAR;
            if ((CUR_CHAR = s.charAt(LOSER_INDEX + 1)) == 'Y' || CUR_CHAR == 'H' || CUR_CHAR == 'E') {
                s = removeMarker(s, LOSER_INDEX, mode);
            }
            String scanned = s;
            next = s.indexOf("%");
            char markerChar = '\0';
            if (scanned.length() > next + 1) {
                markerChar = scanned.charAt(next + 1);
            }
            // Moves past % signs that start no marker.
            while (next != -1 && markerChar != 'Y' && markerChar != 'H' && markerChar != 'E') {
                next = scanned.indexOf("%", next + 1);
                markerChar = scanned.length() > next + 1 ? scanned.charAt(next + 1) : '\0';
            }
        }
        return s;
    }

    /**
     * Drops references to table resources so they can be collected, then asks for garbage
     * collection. Table animations, decoration sprites and two shared sprites are released every
     * time. With the flag set it also releases HUD sprites, the chip animation, the hand and odds
     * tables and the loaded sounds, and, unless the table is kept or resumed, the deck, the
     * players and the table itself. Without the flag it frees only the players' card data and the
     * avatar sprites, again unless the table is kept or resumed.
     */
    private static void releaseResources(boolean isSansei) {
        GameState.tableAnimations = null;
        for (int i = 0; i < 9; i++) {
            GameState.decorSprites[i] = null;
        }
        GameScreen.releaseSprite(GameState.commonSprites[18], 2);
        GameScreen.releaseSprite(GameState.uiSprites[2], 0);
        if (isSansei) {
            GameState.hudSprites[8] = null;
            GameState.hudSprites[0] = null;
            GameState.hudSprites[1] = null;
            GameState.hudSprites[2] = null;
            GameState.hudSprites[3] = null;
            GameState.hudSprites[4] = null;
            GameState.hudSprites[6] = null;
            GameState.hudSprites[7] = null;
            GameState.hudSprites[9] = null;
            GameState.hudSprites[5] = null;
            GameState.hudSprites[11] = null;
            GameState.chipAnimation = null;
        }
        if (isSansei) {
            Bits.handTable = null;
            for (int i = 0; i < 13; i++) {
                if (Bits.oddsTable != null) {
                    Bits.oddsTable[i] = null;
                }
            }
            Bits.oddsTable = null;
        }
        if (GameState.table != null) {
            if (isSansei) {
                // When keepTable or resumeTable is set, the deck, community cards and players stay
                // in place.
                if (!GameState.keepTable && !GameState.resumeTable) {
                    GameState.table.deck = null;
                    GameState.table.communityCards = null;
                    for (int i = 0; i < GameState.table.players.length; i++) {
                        GameState.table.players[i] = null;
                    }
                    GameState.player = null;
                    GameState.opponent = null;
                }
                for (int i = 0; i < 29; i++) {
                    GameState.avatarSprites[i] = null;
                }
            } else if (!GameState.keepTable && !GameState.resumeTable) {
                for (int i = 0; i < GameState.table.players.length; i++) {
                    if (GameState.table.players[i] != null) {
                        GameState.table.players[i].cardData = null;
                    }
                }
                for (int i = 0; i < 29; i++) {
                    GameState.avatarSprites[i] = null;
                }
            }
            // Tournament and portrait sprites are released whenever a table exists, whatever the
            // flag.
            for (int i = 0; i < 29; i++) {
                GameState.tournamentSprites[i] = null;
            }
            for (int i = 0; i < 7; i++) {
                GameState.portraitSprites[i] = null;
            }
            if (isSansei && !GameState.keepTable && !GameState.resumeTable) {
                ItemRenderer.tableData = null;
                GameState.table = null;
            }
        }
        if (isSansei) {
            // Unloads the round-start sound 4 that step 13 loads, plus the shared effects.
            Animation.unloadSound(4);
            Animation.unloadSound(3);
            Animation.unloadSound(1);
            Animation.unloadSound(2);
            Animation.unloadSound(13);
            Animation.unloadSound(14);
            Animation.unloadSound(15);
            Animation.unloadSound(16);
            Animation.unloadSound(20);
            Animation.unloadSound(21);
            Animation.unloadSound(22);
            Animation.unloadSound(23);
            Animation.unloadSound(24);
            Animation.unloadSound(25);
            Animation.unloadSound(26);
            Animation.unloadSound(27);
        }
        Display.collectGarbage();
    }

    /**
     * Counts round 3 decisions for the stats and skips them when the player is all in.
     * counters[10] counts every call, and exactly one of counters[11], [12] and [13] is added: no
     * bets yet, bets without raises, or at least one raise.
     */
    public static void recordStat() {
        if (GameState.table.getRound() == 3 && !GameState.player.isAllIn()) {
            GameState.counters[10]++;
            if (GameState.table.betsThisRound == 0) {
                GameState.counters[11]++;
                return;
            }
            if (GameState.table.raisesThisRound == 0) {
                GameState.counters[12]++;
                return;
            }
            GameState.counters[13]++;
        }
    }

    /**
     * Resets every active seat's hand except in round 2; opponents' cards are also revealed.
     */
    public static void updateCards() {
        if (GameState.table.getRound() == 2) {
            return;
        }
        for (int lava = 0; lava < GameState.table.getSeatCount(); lava++) {
            if (GameState.table.isSeatActive(lava)) {
                Bits ITEM_LAVA;
                if ((ITEM_LAVA = GameState.table.getPlayer(lava)).isOpponent()) {
                    ITEM_LAVA.resetHand();
                    ITEM_LAVA.revealCards();
                } else {
                    ITEM_LAVA.resetHand();
                }
            }
        }
    }

    /**
     * Settles the table after a round and chooses what comes next. The player has won when they
     * still have money and every other non-human seat has none. They have lost when their money is
     * 0. Otherwise play goes on. Prize, win and loss counts and nextMenu are set whatever
     * ignore_confirmation is, but phase changes, sounds, table closing and screen changes happen
     * only when it is true.
     */
    public static void onRoundEnd(boolean ignore_confirmation, boolean stone_active) {
        // finishRound receives true only when confirmation is not skipped and stone_active is set.
        GameState.table.finishRound(!ignore_confirmation && stone_active);
        boolean can_cash_in = true;
        for (int lava = 0; lava < GameState.table.getSeatCount(); lava++) {
            if (GameState.table.players[lava] != null && GameState.table.players[lava].getMoney() > 0 && !GameState.table.players[lava].isHuman()) {
                can_cash_in = false;
                break;
            }
        }
        if (GameState.player.getMoney() > 0 && can_cash_in) {
            GameState.playerWon = true;
            // On a table of type 0, a win sets lastGameWon to 1. A gameType 1 win takes prize and
            // bonus from columns 7 and 8 of the careerLevels row for settings[6] and counts a win;
            // gameType 2 sets prize 1 when seat 1 is broke and stone_active holds. A gameType 1
            // table of type 1 awards the player's whole stack as the prize.
            if (GameState.table.tableType == 0) {
                GameState.lastGameWon = 1;
                if (GameState.table.gameType == 1) {
                    int IDX = GameState.settings[6];
                    GameState.prize = GameState.careerLevels[IDX][7];
                    GameState.prizeBonus = GameState.careerLevels[IDX][8];
                    GameState.winCount++;
                }
                if (GameState.table.gameType == 2 && GameState.table.players[1].getMoney() == 0 && stone_active) {
                    GameState.prize = 1;
                }
            } else if (GameState.table.gameType == 1 && GameState.table.tableType == 1) {
                GameState.prize = GameState.player.getMoney();
            }
            if (ignore_confirmation) {
                setGameState((byte) 13);
                GameState.playSound(0, 1, 1, GameState.soundOn ? 100 : 0, 0);
            }
            GameState.nextMenu = 1;
            return;
        }
        if (GameState.player.getMoney() <= 0) {
            boolean advance = false;
            GameState.playerWon = false;
            if (GameState.table.tableType == 0) {
                if (GameState.table.gameType == 1) {
                    if (!stone_active) {
                        int level = GameState.settings[6];
                        int stages = GameState.careerLevels[level][6];
                        // A loss still pays out when lastGameWon is between 1 and the level's
                        // stage count in column 6. With lastGameWon 2, prize and bonus come from
                        // columns 9 and 10, since 7 + ((2 - 1) << 1) is 9. Such a payout counts as
                        // a win, and otherwise a loss is counted; with stone_active neither is
                        // counted.
                        if (GameState.lastGameWon > 0 && GameState.lastGameWon <= stages) {
                            GameState.prize = GameState.careerLevels[level][7 + (GameState.lastGameWon - 1 << 1)];
                            GameState.prizeBonus = GameState.careerLevels[level][7 + (GameState.lastGameWon - 1 << 1) + 1];
                            advance = true;
                        }
                        if (advance) {
                            GameState.winCount++;
                        } else {
                            GameState.lossCount++;
                        }
                    }
                } else {
                    if (GameState.table.gameType == 2 && stone_active) {
                        GameState.prize = 0;
                    }
                    // For other game types the player advances when lastGameWon is at most 3,
                    // except in mode settings[4] == 2, which requires it to be exactly 1.
                    if (GameState.lastGameWon <= 3) {
                        if (GameState.settings[4] != 2) {
                            advance = true;
                        } else if (GameState.lastGameWon == 1) {
                            advance = true;
                        } else {
                            advance = false;
                        }
                    }
                }
                // Advancing leads to phase 13 with sound 1; not advancing leads to phase 14 with
                // sound 2.
                if (advance) {
                    if (ignore_confirmation) {
                        setGameState((byte) 13);
                        GameState.playSound(0, 1, 1, GameState.soundOn ? 100 : 0, 0);
                    }
                } else if (ignore_confirmation) {
                    setGameState((byte) 14);
                    GameState.playSound(0, 2, 1, GameState.soundOn ? 100 : 0, 0);
                }
                GameState.nextMenu = 1;
                return;
            }
            // On tables not of type 0, a broke player in mode 1 whose slot money (field 1) is
            // below the requirement in column 4 of the tournamentLevels row loses. Otherwise the
            // table is closed and phase 15 follows.
            int required = GameState.tournamentLevels[GameState.settings[6]][4];
            if (GameState.settings[4] == 1 && GameState.slotData[GameState.currentSlot][1] < required) {
                if (ignore_confirmation) {
                    setGameState((byte) 14);
                    GameState.playSound(0, 2, 1, GameState.soundOn ? 100 : 0, 0);
                }
                return;
            }
            GameState.firstHand = false;
            if (ignore_confirmation) {
                GameState.table.closeTable();
                setGameState((byte) 15);
                return;
            }
        } else {
            // Play continues: the table is closed for this hand, and phase 16 follows when the
            // tournament is over. Otherwise the next hand starts in phase 1, with an immediate
            // repaint and screen 12.
            GameState.firstHand = false;
            if (ignore_confirmation) {
                GameState.table.closeTable();
                if (GameState.table.isTournamentOver()) {
                    setGameState((byte) 16);
                    return;
                }
            }
            if (GameState.table.hasNextHand()) {
                if (ignore_confirmation) {
                    setGameState((byte) 1);
                }
                GameState.continuing = true;
                GameState.needsRedraw = true;
                updateDisplay();
                if (ignore_confirmation) {
                    GameScreens.setScreen(12);
                    return;
                }
            } else if (ignore_confirmation) {
                setGameState((byte) 1);
            }
        }
    }

    private static void drawSeatCards() {
        throw new UnsupportedOperationException();
    }

    /**
     * Paints the table on every frame. A full repaint, when needsRedraw is set and the game is not
     * paused, draws the money and bet readouts, shown cards, community cards, the opponent's
     * action banner, the top-right text and the bottom bar. After that the current phase draws its
     * own layer, then the action bar or a confirmation dialog, and last the periodic charts and
     * soft keys. needsRedraw is cleared at the end except in phase 1.
     */
    public static void updateDisplay() {
        // While an opponent acts in phases 7 to 9, or when the table asks for it, every frame is a
        // full repaint.
        if (GameState.gameState >= 7 && GameState.gameState <= 9 && GameState.table.getCurrentPlayer().isOpponent()) {
            GameState.needsRedraw = true;
            GameState.forceRedraw = true;
        }
        if (GameState.table.needsRefresh()) {
            GameState.needsRedraw = true;
            GameState.forceRedraw = true;
        }
        if (GameState.needsRedraw) {
            if (GameState.paused) {
                return;
            }
            if (GameState.paused) {
                return;
            }
            // forceRedraw stays set for the rest of the frame, so the action bar below also counts
            // this as a repaint frame.
            GameState.forceRedraw = true;
            GameScreens.moveFocus();
            if (!GameState.minimalMode && !GameState.continuing) {
                Sprite SPRITE_STR_AD = GameState.fonts[4];
                // Player money is drawn only while it is above 0. The bet readout in two-player
                // rounds 1 to 5 is hidden in phases 4 and 12, and while the player's stacks in
                // chipCounts 4 to 7 are empty.
                if (GameState.player.getMoney() > 0) {
                    GameScreens.drawCursor(318, 205);
                    GameState.drawString(SPRITE_STR_AD, 0, GameState.formatMoney(GameState.player.getMoney()), 294, 200, 10);
                }
                if (GameState.table.twoPlayer && GameState.table.getRound() >= 1 && GameState.table.getRound() <= 5 && GameState.gameState != 12
                        && GameState.gameState != 4 && GameState.player.getBet() > 0 && !isSlotClear(0)) {
                    GameScreens.drawCursor(160, 195);
                    GameState.drawString(SPRITE_STR_AD, 0, GameState.formatMoney(GameState.player.getBet()), 160, 188, 20);
                }
                if (GameState.table.twoPlayer) {
                    // The opponent's money and bet follow the same rules using stacks 12 to 15.
                    // Each readout also brings the bottom bar and shown cards outside phases 12 to
                    // 14 and the tutorial.
                    if (GameState.opponent.getMoney() > 0) {
                        GameScreens.drawCursor(318, 146);
                        GameState.drawString(SPRITE_STR_AD, 0, GameState.formatMoney(GameState.opponent.getMoney()), 295, 139, 24);
                        if (GameState.gameState != 12 && GameState.gameState != 13 && GameState.gameState != 14 && !GameState.tutorialMode) {
                            GameScreens.drawBottomBar(160, 238, GameState.bottomBarFlag, GameState.bottomBarValue);
                            if (GameState.table.showCards) {
                                for (int lava = 0; lava < GameState.table.getSeatCount(); lava++) {
                                    if (GameState.table.isSeatActive(lava)) {
                                        Cell[] CARDS_ARRAY = GameState.table.players[lava].getCards();
                                        // Shown cards are spaced 11 pixels apart, the opponent's
                                        // row from 153, 122 and the player's from 160, 218.
                                        int BASE_X = GameState.table.players[lava].isOpponent() ? 153 : 160;
                                        int BASE_Y = GameState.table.players[lava].isOpponent() ? 122 : 218;
                                        for (int card = 0; card < CARDS_ARRAY.length; card++) {
                                            ItemRenderer.drawCard(Display.graphics, CARDS_ARRAY[card], 0, BASE_X, BASE_Y);
                                            BASE_X += 11;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (GameState.table.getRound() >= 1 && GameState.table.getRound() <= 5 && GameState.gameState != 12 && GameState.gameState != 4
                            && GameState.opponent.getBet() > 0 && !isSlotClear(8)) {
                        GameScreens.drawCursor(160, 148);
                        GameState.drawString(SPRITE_STR_AD, 0, GameState.formatMoney(GameState.opponent.getBet()), 160, 141, 20);
                        if (GameState.gameState != 12 && GameState.gameState != 13 && GameState.gameState != 14 && !GameState.tutorialMode) {
                            GameScreens.drawBottomBar(160, 238, GameState.bottomBarFlag, GameState.bottomBarValue);
                            if (GameState.table.showCards) {
                                for (int lava = 0; lava < GameState.table.getSeatCount(); lava++) {
                                    if (GameState.table.isSeatActive(lava)) {
                                        Cell[] CARDS_ARRAY = GameState.table.players[lava].getCards();
                                        int BASE_X = GameState.table.players[lava].isOpponent() ? 153 : 160;
                                        int BASE_Y = GameState.table.players[lava].isOpponent() ? 122 : 218;
                                        for (int card = 0; card < CARDS_ARRAY.length; card++) {
                                            ItemRenderer.drawCard(Display.graphics, CARDS_ARRAY[card], 0, BASE_X, BASE_Y);
                                            BASE_X += 11;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (GameState.drawTableCards && GameState.needsRedraw) {
                GameState.table.drawCommunity(Display.graphics);
            }
            // The action banner shows while an opponent acts in phases 7 to 9 and the action has
            // not been shown yet, and always in phase 8.
            if ((GameState.gameState == 7 || GameState.gameState == 8 || GameState.gameState == 9) && GameState.table.getCurrentPlayer().isOpponent()
                    && (!GameState.actionShown || GameState.gameState == 8)) {
                if (GameState.table.twoPlayer) {
                    int dt = Display.frameDelta;
                    // On a two-player table, the first frame of each opponent action switches the
                    // highlight and emotion between 1 and 8; elapsed time is then added up from
                    // frameDelta.
                    if (!GameState.actionStarted) {
                        GameState.actionElapsed = 0;
                        GameState.actionStarted = true;
                        if (GameState.highlightSeat != 1) {
                            GameState.table.getCurrentPlayer().setEmotion(1);
                            GameState.setSeatHighlight(1);
                            GameState.highlightSeat = 1;
                        } else {
                            GameState.table.getCurrentPlayer().setEmotion(8);
                            GameState.setSeatHighlight(8);
                            GameState.highlightSeat = 8;
                        }
                    }
                    GameState.actionElapsed += dt;
                }
                GameState.commonSprites[18].setPalette(1);
                if (GameState.skipAnimation) {
                    GameState.actionShown = true;
                } else {
                    Sprite SPRITE_BACKING = GameState.commonSprites[18];
                    SPRITE_BACKING.setPalette(1);
                    // The banner is a 40 pixel band centred on y 42, or on y 87 for a two-player
                    // table, with caps painted at its top and bottom edges.
                    int ctsp_y = 42;
                    if (GameState.table.twoPlayer) {
                        ctsp_y = 87;
                    }
                    Display.setColor(1064527);
                    Display.fillRect(0, ctsp_y - 20, 320, 40);
                    SPRITE_BACKING.paint(Display.graphics, 6, Display.getWidth() >> 1, ctsp_y - 20, 1);
                    SPRITE_BACKING.paint(Display.graphics, 7, Display.getWidth() >> 1, ctsp_y + 20, 1);
                    // Multi-player tables also show the acting opponent's portrait, clipped to the
                    // band, and the previous clip is restored afterwards.
                    if (!GameState.table.twoPlayer) {
                        int OLD_CIP_X = Display.getClipX();
                        int OLD_CIP_Y = Display.getClipY();
                        int OLD_CIP_W = Display.getClipWidth();
                        int OLD_CIP_H = Display.getClipHeight();
                        Display.graphics.setClip(0, 23, 320, 39);
                        int ctsp_cur = GameScreen.clampLevel(GameState.table.getCurrentPlayer().getCharacter());
                        GameState.portraitSprites[ctsp_cur].drawFrame(Display.graphics, 0, 7, ctsp_y - 10, 0, 0, 0);
                        Display.graphics.setClip(OLD_CIP_X, OLD_CIP_Y, OLD_CIP_W, OLD_CIP_H);
                    }
                    Sprite SPRITE_BUTTONS = GameState.fonts[4];
                    String ctsp_pstr = GameState.table.getCurrentPlayer().getName();
                    SPRITE_BUTTONS.setPalette(0);
                    if (GameState.gameState == 9) {
                        Bits ITEM_ACTING_PLAYER = GameState.table.getCurrentPlayer();
                        byte ctsp_pidx = ITEM_ACTING_PLAYER.getLastAction();
                        int ctsp_spc = ITEM_ACTING_PLAYER.getBet();
                        // Phase 9 writes the player's name, action text 19 + action and, for
                        // actions other than 3 and 4, the bet amount. Markers are then resolved
                        // according to whether the acting player is human. A failure leaves the
                        // text unresolved instead of stopping the frame.
                        String ctsp_sstr = ctsp_pstr + " " + Display.getText(ctsp_pidx + 19);
                        if (ctsp_pidx != 4 && ctsp_pidx != 3) {
                            ctsp_sstr = ctsp_sstr + " " + GameState.formatMoney(ctsp_spc);
                        }
                        try {
                            ctsp_sstr = processMarkers(ctsp_sstr, ITEM_ACTING_PLAYER.isHuman());
                        } catch (Exception ignored) {
                        }
                        SPRITE_BUTTONS.setPalette(0);
                        int padd = 40;
                        if (GameState.table.twoPlayer) {
                            padd = 0;
                        }
                        // On multi-player tables the text avoids the 40 pixel portrait strip: it
                        // wraps to 280 pixels and is centred at 140 + 40 = 180.
                        GameState.wrapInfo = SPRITE_BUTTONS.wrapText(ctsp_sstr, 320 - padd, 40);
                        SPRITE_BUTTONS.drawWrapped(Display.graphics, ctsp_sstr, GameState.wrapInfo, (320 - padd) / 2 + padd, ctsp_y, 0, -1, 3);
                    }
                    // Marking the action as shown stops the banner being drawn on later frames,
                    // except in phase 8.
                    GameState.actionShown = true;
                }
            }
            if (GameState.gameState != 12) {
                // The top-right corner shows blinking text 339 while timerWarning is set in phases
                // up to 5 and rounds up to 2, and long text 41 otherwise. Nothing is drawn there
                // in phase 12.
                if (GameState.timerWarning && GameState.gameState <= 5 && GameState.table.getRound() <= 2) {
                    int TIMER_FONT;
                    if (GameScreen.isBlinkOn(500)) {
                        TIMER_FONT = 0;
                    } else {
                        TIMER_FONT = 2;
                    }
                    GameState.drawString(GameState.fonts[0], TIMER_FONT, Display.getText(339), 320, 9, 10);
                } else {
                    GameState.drawString(GameState.fonts[4], 0, GameState.getLongText(41), 320, 9, 10);
                }
            }
            // The bottom bar appears for a seated, non-tutorial player in phases 3 to 11 except 4,
            // from round 2 on, or when the player is all in during phases 11 and 12.
            if (!GameState.player.isSittingOut() && !GameState.tutorialMode && (GameState.gameState >= 3 && GameState.gameState <= 11
                    && GameState.table.getRound() > 1 && GameState.gameState != 4
                    || GameState.player.isAllIn() && (GameState.gameState == 11 || GameState.gameState == 12))) {
                GameScreens.drawBottomBar(160, 238, GameState.bottomBarFlag, GameState.bottomBarValue);
            }
        }
        // Each phase then draws its own layer on every frame, unless its case checks needsRedraw
        // itself.
        switch (GameState.gameState) {
            case 1:
                if (GameState.firstHand) {
                    GameState.drawIntro(true);
                    drawOverlay();
                }
                break;
            case 3:
                if (!GameState.paused && GameState.table.getRound() > 2 && GameState.table.getRound() < 6) {
                    // In phase 3 the action menu is redrawn every frame until roundStarted is set,
                    // and after that only on full repaints.
                    if (!GameState.roundStarted) {
                        GameScreens.drawActionMenu();
                        break;
                    }
                    if (GameState.needsRedraw) {
                        GameScreens.drawActionMenu();
                    }
                }
                break;
            case 5:
            case 6:
                if (GameState.table.getRound() > 2 && GameState.table.getRound() < 6) {
                    if (GameState.needsRedraw) {
                        GameScreens.drawActionMenu();
                    }
                    GameScreens.updateActionMenu();
                }
                break;
            case 9:
                if (GameState.table.getCurrentPlayer().isOpponent()) {
                    // The banner offset drops by 10 per frame until it goes below 0, and only then
                    // is the action marked as shown.
                    if (GameState.bannerOffset >= 0) {
                        GameState.bannerOffset -= 10;
                        break;
                    }
                    GameState.actionShown = true;
                    break;
                }
                GameState.actionShown = true;
                break;
            case 12:
                if (GameState.needsRedraw) {
                    // Phase 12 draws the result band from y 5 to 60 on full repaints. Results that
                    // wrap to more than two lines are drawn with an eighth of the normal line
                    // spacing, which is restored afterwards.
                    Sprite SPRITE_DIALOG = GameState.commonSprites[18];
                    Display.graphics.setClip(0, 5, Display.getWidth(), 55);
                    Display.graphics.setColor(1064527);
                    Display.graphics.fillRect(0, 5, Display.getWidth(), 55);
                    Display.graphics.setClip(0, 0, Display.getWidth(), Display.getHeight());
                    SPRITE_DIALOG.setPalette(1);
                    SPRITE_DIALOG.paint(Display.graphics, 6, Display.getWidth() >> 1, 5, 1);
                    SPRITE_DIALOG.paint(Display.graphics, 7, Display.getWidth() >> 1, 60, 1);
                    int str_width = Display.getWidth();
                    String DIALOG_BG_STR;
                    if ((DIALOG_BG_STR = GameState.table.getResultText()) != null) {
                        short[] str_ad_buf = GameState.fonts[4].wrapText(DIALOG_BG_STR, str_width, 55);
                        int FONT_BASE = GameState.fonts[4].getLineSpacing();
                        if (str_ad_buf[0] > 2) {
                            GameState.fonts[4].setLineSpacing(FONT_BASE >> 3);
                        }
                        GameState.drawStringBox(GameState.fonts[4], 0, DIALOG_BG_STR, Display.getWidth() >> 1, 29, str_width, 55, 0, 3);
                        if (str_ad_buf[0] > 2) {
                            GameState.fonts[4].setLineSpacing(FONT_BASE);
                        }
                        GameState.table.drawResult(Display.graphics);
                    }
                }
                break;
            case 13:
            case 14:
                if (!GameState.statsVisible) {
                    Sprite SPRITE_BANNER = GameState.commonSprites[18];
                    Sprite font = GameState.fonts[0];
                    int FONT_HEAD = font.getLineHeight();
                    int FONT_TINY = font.getLineSpacing();
                    Sprite SPRITE_GUIDE = GameState.backgroundSprites[6];
                    int bg;
                    int bm;
                    // Phase 14 uses banner palette 2 and title colour 5; phase 13 uses palette 1
                    // and colour 2.
                    if (GameState.gameState == 14) {
                        SPRITE_GUIDE.setPalette(0);
                        bg = 5;
                        bm = 2;
                    } else {
                        SPRITE_GUIDE.setPalette(0);
                        bg = 2;
                        bm = 1;
                    }
                    Display.graphics.setClip(0, 124, Display.getWidth(), 87);
                    SPRITE_GUIDE.drawFrame(Display.graphics, 0, 160, 120, 0, 0, 0);
                    Display.graphics.setClip(0, 0, Display.getWidth(), Display.getHeight());
                    SPRITE_BANNER.setPalette(bm);
                    SPRITE_BANNER.drawFrame(Display.graphics, 2, 160, 56, 0, 0, 0);
                    SPRITE_BANNER.drawFrame(Display.graphics, 5, 160, 91, 0, 0, 0);
                    if (GameState.dialogTitle != null) {
                        GameState.drawString(GameState.fonts[3], bg, GameState.dialogTitle, 160, 116, 33);
                    }
                    // Dialogs other than type 4 show their body text. Type 4 shows three money
                    // lines that differ by the prize. With stat 1 at 5000 and a prize of 1000, a
                    // type 1 table shows 5000, +1000 and 6000, while other tables show 4000, +1000
                    // and 5000.
                    if (GameState.dialogType != 4) {
                        String text = "";
                        if (GameState.dialogBody != null) {
                            text = text + GameState.dialogBody;
                        }
                        GameState.drawStringBox(font, 0, text, 10, 167, Display.getWidth() - 20, 100, 0, 6);
                        break;
                    }
                    int rty = FONT_HEAD + 153 + FONT_TINY;
                    String COINS_TOTAL;
                    if (GameState.table.tableType == 1) {
                        COINS_TOTAL = GameState.formatMoney(GameScreens.getStat(1));
                    } else {
                        COINS_TOTAL = GameState.formatMoney(GameScreens.getStat(1) - GameState.prize);
                    }
                    GameState.drawString(font, 0, Display.getText(328), 10, rty, 6);
                    GameState.drawString(font, 0, COINS_TOTAL, 306, rty, 10);
                    rty += FONT_HEAD + FONT_TINY;
                    String COINS_WON = "+" + GameState.formatMoney(GameState.prize);
                    GameState.drawString(font, 2, Display.getText(327), 10, rty, 6);
                    GameState.drawString(font, 2, COINS_WON, 306, rty, 10);
                    rty += FONT_HEAD + FONT_TINY;
                    String COINS_NEW;
                    if (GameState.table.tableType == 1) {
                        COINS_NEW = GameState.formatMoney(GameScreens.getStat(1) + GameState.prize);
                    } else {
                        COINS_NEW = GameState.formatMoney(GameScreens.getStat(1));
                    }
                    GameState.drawString(font, 0, Display.getText(329), 10, rty, 6);
                    GameState.drawString(font, 0, COINS_NEW, 306, rty, 10);
                }
                break;
            case 15:
                if (!GameState.paused) {
                    GameScreens.showDialog(Display.getText(64), Display.getText(5), Display.getText(6), GameState.confirmChoice);
                }
                break;
            case 18:
                // Phases 18 to 20 set soft keys 1 and -1 on every frame, then draw their
                // full-screen tutorial layouts only on repaints and clear needsRedraw themselves.
                setNextState(1, -1);
                if (GameState.needsRedraw) {
                    Sprite SPRITE_LUX_FONT = GameState.fonts[0];
                    Sprite SPRITE_AD_STR = GameState.fonts[4];
                    Sprite SPRITE_TITLE = GameState.fonts[3];
                    Sprite SPRITE_BG = GameState.backgroundSprites[6];
                    Sprite SPRITE_BUTTON = GameState.commonSprites[18];
                    SPRITE_BG.setPalette(0);
                    SPRITE_BG.drawFrame(Display.graphics, 0, 160, 120, 0, 0, 0);
                    SPRITE_BUTTON.setPalette(1);
                    SPRITE_BUTTON.drawFrame(Display.graphics, 4, 160, 112, 0, 0, 0);
                    SPRITE_BUTTON.drawFrame(Display.graphics, 5, 160, 113, 0, 0, 0);
                    GameState.hudSprites[7].drawFrame(Display.graphics, 0, 197, 90, 0, 0, 0);
                    String DEAL_STR = Display.getText(28);
                    SPRITE_AD_STR.drawText(Display.graphics, DEAL_STR, 159, 86, 3);
                    String FOLD_STR = Display.getText(26);
                    SPRITE_AD_STR.drawText(Display.graphics, FOLD_STR, 237, 86, 3);
                    String BET_STR = Display.getText(31) + "/" + Display.getText(32);
                    SPRITE_AD_STR.drawText(Display.graphics, BET_STR, 197, 68, 3);
                    String CALL_STR = Display.getText(30);
                    SPRITE_AD_STR.drawText(Display.graphics, CALL_STR, 197, 105, 3);
                    GameState.drawString(SPRITE_TITLE, 2, Display.getText(10), 160, 24, 33);
                    GameState.drawStringBox(SPRITE_LUX_FONT, 2, Display.getText(11), 5, 34, 315, Display.getHeight(), 0, 20);
                    GameState.drawStringBox(SPRITE_LUX_FONT, 0, Display.getText(12), 5, 117, 315, Display.getHeight(), 0, 20);
                    if (!GameState.minimalMode && !GameState.continuing) {
                        drawOverlay();
                    }
                    GameState.needsRedraw = false;
                }
                break;
            case 19:
                setNextState(1, -1);
                if (GameState.needsRedraw) {
                    Sprite SPRITE_AFTER = GameState.fonts[0];
                    Sprite SPRITE_FUNCTION = GameState.fonts[3];
                    Sprite SPRITE_BG = GameState.backgroundSprites[6];
                    Sprite SPRITE_BUTTON = GameState.commonSprites[18];
                    Display.setColor(0);
                    Display.fillRect(0, 58, Display.getWidth(), 128);
                    SPRITE_BG.setPalette(0);
                    Display.setClip(0, 58, Display.getWidth(), 132);
                    SPRITE_BG.drawFrame(Display.graphics, 0, 160, 120, 0, 0, 0);
                    Display.setClip(0, 0, Display.getWidth(), Display.getHeight());
                    SPRITE_BUTTON.setPalette(1);
                    SPRITE_BUTTON.drawFrame(Display.graphics, 4, 160, 83, 0, 0, 0);
                    SPRITE_BUTTON.drawFrame(Display.graphics, 5, 160, 80, 0, 0, 0);
                    GameState.drawString(SPRITE_FUNCTION, 2, Display.getText(243), 7, 37, 36);
                    GameState.drawStringBox(SPRITE_AFTER, 0, Display.getText(244), 16, 33, 286, 97, 0, 3);
                    if (!GameState.minimalMode && !GameState.continuing) {
                        drawOverlay();
                    }
                    GameState.needsRedraw = false;
                }
                break;
            case 20:
                setNextState(1, -1);
                if (GameState.needsRedraw) {
                    Sprite SPRITE_AFTER = GameState.fonts[0];
                    Sprite SPRITE_FUNCTION = GameState.fonts[3];
                    Sprite SPRITE_BG = GameState.backgroundSprites[6];
                    Sprite SPRITE_BUTTON = GameState.commonSprites[18];
                    Display.setColor(0);
                    Display.fillRect(0, 58, Display.getWidth(), 128);
                    SPRITE_BG.setPalette(0);
                    Display.setClip(0, 58, Display.getWidth(), 132);
                    SPRITE_BG.drawFrame(Display.graphics, 0, 160, 120, 0, 0, 0);
                    Display.setClip(0, 0, Display.getWidth(), Display.getHeight());
                    SPRITE_BUTTON.setPalette(1);
                    SPRITE_BUTTON.drawFrame(Display.graphics, 4, 160, 83, 0, 0, 0);
                    SPRITE_BUTTON.drawFrame(Display.graphics, 5, 160, 80, 0, 0, 0);
                    GameState.drawString(SPRITE_FUNCTION, 2, Display.getText(243), 7, 37, 36);
                    GameState.drawStringBox(SPRITE_AFTER, 0, Display.getText(245), 16, 33, 286, 97, 0, 3);
                    if (!GameState.minimalMode && !GameState.continuing) {
                        drawOverlay();
                    }
                    GameState.needsRedraw = false;
                }
                break;
            default:
                break;
        }
        // The labelled block holds the action bar. Breaking out of the label skips the
        // confirmation dialog at its end; actionModes 3 and 4 leave the switch normally and reach
        // that dialog.
        actionBar: {
            // The bar is drawn on repaint frames once gameState is past 1 or more than one phase
            // entry has been counted. It is never drawn in minimal or continuing mode.
            if ((GameState.needsRedraw || GameState.forceRedraw) && (GameState.gameState > 1 || GameState.counters[0] > 1)
                    && !GameState.minimalMode && !GameState.continuing) {
                Sprite SPRITE_CARD = GameState.hudSprites[0];
                Sprite SPRITE_GUIDELINE = GameState.hudSprites[7];
                Sprite SPRITE_GUIDE = GameState.fonts[4];
                if (!GameState.paused && !GameState.firstHand && GameState.gameState != 15 && GameState.gameState != 13 && GameState.gameState != 4
                        && GameState.gameState != 14 && GameState.gameState != 21 && GameState.gameState != 22 && GameState.gameState != 18
                        && GameState.gameState != 19 && GameState.gameState != 20) {
                    if (GameState.needsRedraw) {
                        if (!GameState.resultShown) {
                            // On multi-player tables the bar background goes into the back buffer;
                            // on two-player tables it goes straight to the screen.
                            if (!GameState.table.twoPlayer) {
                                SPRITE_GUIDELINE.drawFrame(GameState.backGraphics, 0, 62, 209, 0, 0, 0);
                            } else {
                                SPRITE_GUIDELINE.drawFrame(Display.graphics, 0, 62, 209, 0, 0, 0);
                            }
                        }
                        if (GameState.showHelpKey && !GameState.statsVisible && GameState.helpDelay <= 0) {
                            GameState.fonts[4].setPalette(0);
                            GameState.fonts[4].drawText(Display.graphics, GameState.softKeyLabels[2], 87, 209, 3);
                        }
                    }
                    SPRITE_GUIDE.setPalette(0);
                    // actionMode 0 shows the action buttons, 1 the raise editor, 2 and 4
                    // confirmation dialogs, and 3 only the check or fold dialog below; other modes
                    // draw nothing more.
                    switch (GameState.actionMode) {
                        case 0:
                            if (GameState.needsRedraw) {
                                byte[] act;
                                // getActions returns three slots, where 6 means an empty slot. The
                                // top label is the bet or raise text, chosen by betMode. Slot 0
                                // gives the bottom button only when its action is 0 or 1.
                                if ((act = GameState.player.getActions())[0] != 6) {
                                    String act_str = Display.getText(31);
                                    if (GameState.betMode == 1) {
                                        act_str = Display.getText(32);
                                    }
                                    SPRITE_GUIDE.drawText(Display.graphics, act_str, 62, 184, 3);
                                }
                                if (act[0] == 0 || act[0] == 1) {
                                    String act_str = Display.getText(26 + act[0]);
                                    SPRITE_GUIDE.drawText(Display.graphics, act_str, 87, 207, 3);
                                }
                                if (act[1] != 6) {
                                    String act_str = Display.getText(26 + act[1]);
                                    boolean los_big = false;
                                    SPRITE_GUIDE.measure(act_str);
                                    // A label at least 78 pixels wide counts as big and is
                                    // left-aligned at x 1 instead of centred at x 39.
                                    if (Sprite.getTextWidth() >> 1 >= 39) {
                                        los_big = true;
                                    }
                                    if (act[1] == 2) {
                                        // A call is capped by the player's money: with a current
                                        // bet of 200, 50 already put in and 100 left, the call
                                        // shown is 100.
                                        int diff = GameState.table.getCurrentBet() - GameState.player.getRoundBet();
                                        int post_gain = GameState.player.getMoney();
                                        int callAmount;
                                        if (diff > post_gain) {
                                            callAmount = post_gain;
                                        } else {
                                            callAmount = diff;
                                        }
                                        SPRITE_GUIDE.measure(GameState.formatMoney(callAmount));
                                        if (Sprite.getTextWidth() >> 1 < 39) {
                                            if (los_big) {
                                                SPRITE_GUIDE.drawText(Display.graphics, act_str, 1, 204, 36);
                                            } else {
                                                SPRITE_GUIDE.drawText(Display.graphics, act_str, 39, 204, 33);
                                            }
                                            SPRITE_GUIDE.drawText(Display.graphics, GameState.formatMoney(callAmount), 39, 206, 17);
                                        } else {
                                            if (los_big) {
                                                SPRITE_GUIDE.drawText(Display.graphics, act_str, 1, 204, 36);
                                            } else {
                                                SPRITE_GUIDE.drawText(Display.graphics, act_str, 39, 204, 33);
                                            }
                                            String money = GameState.formatMoney(callAmount);
                                            if (callAmount > 9999) {
                                                SPRITE_GUIDE.drawText(Display.graphics, money, 1, 205, 20);
                                            } else {
                                                SPRITE_GUIDE.drawText(Display.graphics, money, 39, 205, 17);
                                            }
                                        }
                                    } else if (los_big) {
                                        SPRITE_GUIDE.drawText(Display.graphics, act_str, 1, 204, 6);
                                    } else {
                                        SPRITE_GUIDE.drawText(Display.graphics, act_str, 39, 202, 3);
                                    }
                                }
                                if (act[2] != 6) {
                                    String act_str = Display.getText(26 + act[2]);
                                    SPRITE_GUIDE.drawText(Display.graphics, act_str, 62, 228, 3);
                                }
                            }
                            break actionBar;
                        case 1:
                            if (GameState.needsRedraw) {
                                // The minimum raise target is the amount to call plus the table's
                                // minimum raise: a current bet of 200, 50 already put in and a
                                // minimum raise of 100 give 250.
                                int go_baf = GameState.table.getCurrentBet() - GameState.player.getRoundBet() + GameState.table.getMinRaise();
                                String INPUT_BUY_LABEL = Display.getText(32);
                                String INPUT_EBET_LABEL = Display.getText(34);
                                Display.getText(39);
                                Display.getText(37);
                                String INPUT_MAX_IN_STR = GameState.formatMoney(GameState.player.getRaiseAmount() + GameState.player.getBet());
                                // The raise label shows when the table's maximum raise is larger
                                // than both blinds together and reaches that minimum; in betMode 1
                                // it always shows.
                                if (GameState.table.getMaxRaise() > GameState.table.bigBlind + GameState.table.smallBlind
                                        && GameState.table.getMaxRaise() >= go_baf || GameState.betMode == 1) {
                                    SPRITE_GUIDE.drawText(Display.graphics, INPUT_BUY_LABEL, 62, 184, 3);
                                }
                                SPRITE_GUIDE.measure(INPUT_MAX_IN_STR);
                                int CONVERT_MOD;
                                // An amount wider than 37 pixels moves both arrows outward by 8
                                // pixels instead of 2: the left arrow goes to x 32 instead of 38
                                // and the right arrow to x 89 instead of 83.
                                if (Sprite.getTextWidth() > 37) {
                                    CONVERT_MOD = 8;
                                } else {
                                    CONVERT_MOD = 2;
                                }
                                int LEFT_CONVERT_X = 40 - CONVERT_MOD;
                                int RIGHT_CONVERT_X = CONVERT_MOD + 81;
                                // The left arrow uses its active frame only while the raise
                                // exceeds the minimum. The right arrow appears only while the
                                // raise can still grow: up to the player's money in betMode 0, or
                                // below both the table's raise limit and the money in betMode 1.
                                if (GameState.player.getRaiseAmount() > go_baf) {
                                    SPRITE_CARD.paint(Display.graphics, 8, LEFT_CONVERT_X, 208, 0);
                                } else {
                                    GameState.uiSprites[2].paint(Display.graphics, 0, LEFT_CONVERT_X, 208, 0);
                                }
                                if (GameState.player.getRaiseAmount() != GameState.player.getMoney() && GameState.betMode == 0
                                        || GameState.betMode == 1 && GameState.player.getRaiseAmount() < GameState.table.getRaiseLimit(GameState.player)
                                        && GameState.player.getRaiseAmount() < GameState.player.getMoney()) {
                                    SPRITE_CARD.paint(Display.graphics, 7, RIGHT_CONVERT_X, 208, 0);
                                }
                                SPRITE_GUIDE.drawText(Display.graphics, INPUT_MAX_IN_STR, 62, 210, 3);
                                SPRITE_GUIDE.measure(INPUT_MAX_IN_STR);
                                SPRITE_GUIDE.drawText(Display.graphics, INPUT_EBET_LABEL, 62, 228, 3);
                                SPRITE_GUIDE.drawText(Display.graphics, GameState.formatMoney(GameState.lastRaise), 76, 223, 20);
                            }
                            break actionBar;
                        case 2:
                            GameScreens.showDialog(Display.getText(60), Display.getText(5), Display.getText(6), GameState.confirmChoice);
                            break actionBar;
                        case 3:
                            break;
                        case 4:
                            GameScreens.showDialog(Display.getText(61), Display.getText(5), Display.getText(6), GameState.confirmChoice);
                            break;
                        default:
                            break actionBar;
                    }
                    String reason;
                    if (GameState.player.canCheck()) {
                        reason = Display.getText(59);
                    } else {
                        reason = Display.getText(58);
                    }
                    GameScreens.showDialog(reason, Display.getText(5), Display.getText(6), GameState.confirmChoice);
                }
            }
        }
        // On every third hand after the first, where handCount - 1 is a multiple of 3, a chart is
        // shown in round 1: drawChart for multiples of 6 and drawStatsTable for the others. Hand 4
        // gets the stats table and hand 7 the chart. In other rounds chartTimer is reset to 0;
        // once it is at or below 0 there, chartState 2 moves to 3 on non-chart hands.
        if (GameState.needsRedraw) {
            if (GameState.statsVisible) {
                GameScreens.drawStatsPanel();
            } else if (GameState.handCount > 1 && (GameState.handCount - 1) % 3 == 0) {
                if (GameState.table.getRound() != 1 && GameState.chartTimer <= 0) {
                    if ((GameState.handCount - 1) % 6 != 0 && GameState.chartState == 2) {
                        GameState.chartState = 3;
                    }
                } else {
                    GameState.chartTimer--;
                    if ((GameState.handCount - 1) % 6 == 0) {
                        if (GameState.table.getRound() == 1) {
                            GameScreens.drawChart();
                        } else {
                            GameState.chartTimer = 0;
                        }
                    } else {
                        if (GameState.chartState == 4) {
                            GameState.chartState = 0;
                        }
                        if (GameState.table.getRound() == 1) {
                            GameScreens.drawStatsTable();
                        } else {
                            GameState.chartTimer = 0;
                        }
                    }
                }
            }
        }
        if (GameState.needsRedraw) {
            if (!GameState.minimalMode && !GameState.continuing) {
                drawOverlay();
            }
            // needsRedraw stays set in phase 1 so the intro keeps repainting.
            if (GameState.gameState != 1) {
                GameState.needsRedraw = false;
            }
        }
    }

    /**
     * Runs one numbered step of table loading per call, clearing loadDone each time. Values above
     * 15 are clamped to 15 but kept in qri_tag, so each step from 15 up sets up seat qri_tag - 15,
     * seats 0 to 8. Some steps jump ahead by setting nextLoadStep and loadDone. gpd_despread is
     * true in mode settings[4] == 2, when continuing, or for a quick match, and it selects the
     * two-player paths.
     */
    public static void loadResources(int state) {
        int qri_tag = state;
        if (state > 15) {
            state = 15;
        }
        boolean gpd_despread = !(GameState.settings[4] != 2 && !GameState.continuing && !GameState.quickMatch);
        GameState.loadDone = false;
        switch (state) {
            case 0:
                GameState.timerWarning = false;
                // Continuing releases only the smaller set of resources. Minimal or continuing
                // play then skips ahead to step 2.
                if (GameState.continuing) {
                    releaseResources(false);
                }
                Display.loadLanguage(GameState.currentLanguage, 3);
                if (!GameState.minimalMode && !GameState.continuing) {
                    break;
                }
                GameState.nextLoadStep = 2;
                GameState.loadDone = true;
                return;
            case 1:
                {
                    int NUM_LOADED_FROM = GameState.settings[4];
                    int BUY_IN_PRICE_MOD = GameState.settings[5];
                    // A resumed table is kept only in mode 1; in other modes the resume request
                    // and tutorial mode are dropped.
                    if (GameState.resumeTable && NUM_LOADED_FROM != 1) {
                        GameState.resumeTable = false;
                        if (GameState.tutorialMode) {
                            GameState.tutorialMode = false;
                        }
                    }
                    // A kept or resumed table skips all of this and only refreshes the player's
                    // look below.
                    if (!GameState.keepTable && !GameState.resumeTable) {
                        if (NUM_LOADED_FROM == 0) {
                            int stakes = GameState.settings[7];
                            int BLIND_LEVEL = GameState.settings[1];
                            // Mode 0 with settings[5] set picks fixed pairs for settings[9] and
                            // [10] by stakes: 10 and 20, 50 and 100, or 100 and 200 for any higher
                            // value; the table index settings[2] is then the blind level itself.
                            // Otherwise the index is blind level + 3, and settings[8] is 1.
                            if (BUY_IN_PRICE_MOD == 1) {
                                if (stakes == 0) {
                                    GameState.settings[9] = 10;
                                    GameState.settings[10] = 20;
                                } else if (stakes == 1) {
                                    GameState.settings[9] = 50;
                                    GameState.settings[10] = 100;
                                } else {
                                    GameState.settings[9] = 100;
                                    GameState.settings[10] = 200;
                                }
                                GameState.settings[2] = BLIND_LEVEL + 0;
                            } else {
                                GameState.settings[2] = BLIND_LEVEL + 3;
                                GameState.settings[8] = 1;
                            }
                            // settings[11] follows the blind level: 30, 60, or 100 for level 2 and
                            // above.
                            if (BLIND_LEVEL == 0) {
                                GameState.settings[11] = 30;
                            } else if (BLIND_LEVEL == 1) {
                                GameState.settings[11] = 60;
                            } else {
                                GameState.settings[11] = 100;
                            }
                            GameState.settings[12] = 8;
                            GameState.settings[16] = 1;
                            GameState.entryFee = 0;
                            GameState.prize = 0;
                            GameState.prizeBonus = 0;
                        } else if (NUM_LOADED_FROM == 1) {
                            int BUY_IN_PRICE = GameState.settings[6];
                            // Mode 1 with settings[5] set copies a tournamentLevels row and,
                            // unless a save is loading, charges the buy-in to the bankroll.
                            // Otherwise a careerLevels row is applied when there is no career
                            // progress yet, and the first career level seats 6 players while later
                            // ones seat 9.
                            if (BUY_IN_PRICE_MOD == 1) {
                                GameState.settings[2] = GameState.tournamentLevels[BUY_IN_PRICE][0];
                                GameState.settings[9] = GameState.tournamentLevels[BUY_IN_PRICE][6];
                                GameState.settings[10] = GameState.tournamentLevels[BUY_IN_PRICE][7];
                                GameState.settings[11] = GameState.tournamentLevels[BUY_IN_PRICE][1];
                                GameState.settings[12] = GameState.tournamentLevels[BUY_IN_PRICE][2];
                                GameState.settings[16] = GameState.tournamentLevels[BUY_IN_PRICE][3];
                                if (!GameState.loadingSave) {
                                    GameState.entryFee = GameState.buyIn;
                                    GameState.bankroll -= GameState.buyIn;
                                }
                            } else {
                                if (!GameState.hasCareerProgress()) {
                                    GameState.settings[2] = GameState.careerLevels[BUY_IN_PRICE][0];
                                    GameState.settings[8] = GameState.careerLevels[BUY_IN_PRICE][4];
                                    GameState.settings[11] = GameState.careerLevels[BUY_IN_PRICE][1];
                                    GameState.settings[12] = GameState.careerLevels[BUY_IN_PRICE][2];
                                    GameState.settings[16] = GameState.careerLevels[BUY_IN_PRICE][3];
                                    GameState.settings[3] = 0;
                                    GameState.entryFee = GameState.careerLevels[BUY_IN_PRICE][5];
                                }
                                if (BUY_IN_PRICE == 0) {
                                    GameState.playerCount = 6;
                                } else {
                                    GameState.playerCount = 9;
                                }
                            }
                            GameState.prize = 0;
                            GameState.prizeBonus = 0;
                        } else {
                            int BLIND_LEVEL;
                            if ((BLIND_LEVEL = GameState.settings[1]) == 0) {
                                GameState.settings[11] = 30;
                            } else if (BLIND_LEVEL == 1) {
                                GameState.settings[11] = 60;
                            } else {
                                GameState.settings[11] = 100;
                            }
                            GameState.settings[8] = 1;
                            GameState.settings[2] = BLIND_LEVEL + 3;
                        }
                        // The table data is object settings[2] of archive /16. chipCounts is
                        // recreated with sixteen entries, the player's stacks at 0 and the
                        // opponent's from 8, as adjustBudget and isSlotClear expect. The human
                        // player object is then created and seated.
                        int tableIndex = GameState.settings[2];
                        Display.openArchive("/16");
                        ItemRenderer.tableData = (byte[]) Display.readObject(tableIndex);
                        Display.closeArchive();
                        GameState.chipCounts = new byte[16];
                        GameState.table = new ItemRenderer(GameState.settings);
                        GameState.selectedSeat = -1;
                        GameState.player = new Bits((byte) 9, GameState.table, 0);
                        // The table is filled with starting chips only outside the gpd_despread
                        // modes, or for a quick match.
                        if (!gpd_despread || GameState.quickMatch) {
                            GameState.table.setup(GameState.startingChips);
                        }
                        // A loading save restores the looks of seats 1 to 8 from bytes 485, 494
                        // and 503 and keeps the current player look for seat 0; a new game sets
                        // the player count instead.
                        if (GameState.loadingSave) {
                            GameState.table.seatAvatars[0] = GameState.avatarModel;
                            GameState.table.seatColors[0] = GameState.avatarColor;
                            GameState.table.seatSkins[0] = GameState.avatarSkin;
                            for (int seat = 1; seat < GameState.table.seatAvatars.length; seat++) {
                                GameState.table.seatAvatars[seat] = GameState.saveData[GameState.currentSlot][seat + 485];
                                GameState.table.seatSkins[seat] = GameState.saveData[GameState.currentSlot][seat + 494];
                                GameState.table.seatColors[seat] = GameState.saveData[GameState.currentSlot][seat + 503];
                            }
                        } else {
                            GameState.table.setPlayerCount(GameState.playerCount);
                        }
                        GameState.table.seatPlayer(GameState.player, GameState.startingChips, GameState.buyIn);
                        for (int seat = 0; seat < 5; seat++) {
                            GameState.seatOrder[seat] = -1;
                        }
                        if (GameState.loadingSave) {
                            GameState.table.dealerIndex = GameState.saveData[GameState.currentSlot][389];
                            GameState.table.blindLevel = GameState.saveData[GameState.currentSlot][390];
                            GameState.table.handNumber = Display.readInt(GameState.saveData[GameState.currentSlot], 955);
                            if (GameState.table.tableType == 0) {
                                GameState.table.smallBlind = ItemRenderer.blindLevels[GameState.table.blindLevel << 1];
                                GameState.table.bigBlind = ItemRenderer.blindLevels[(GameState.table.blindLevel << 1) + 1];
                            }
                            for (int i = 0; i < GameState.tournamentOpponents.length; i++) {
                                GameState.tournamentOpponents[i] = GameState.saveData[GameState.currentSlot][i + 566];
                            }
                            GameState.tournamentRound = GameState.saveData[GameState.currentSlot][571];
                            for (int RANK = 0; RANK < 9; RANK++) {
                                int SLOT_INDEX = RANK * 10;
                                int EQUIPPED;
                                // A saved money value of -1 marks an empty seat, as saveGame
                                // writes it, and that seat's look is cleared.
                                if ((EQUIPPED = Display.readInt(GameState.saveData[GameState.currentSlot], SLOT_INDEX + 392 + 6)) == -1) {
                                    GameState.table.players[RANK] = null;
                                }
                                if (GameState.table.players[RANK] == null) {
                                    GameState.table.seatAvatars[RANK] = -1;
                                    GameState.table.seatSkins[RANK] = 0;
                                    GameState.table.seatColors[RANK] = 0;
                                } else {
                                    Bits ITEM_LEVITATOR = GameState.table.players[RANK];
                                    ITEM_LEVITATOR.wins = GameState.saveData[GameState.currentSlot][SLOT_INDEX + 392];
                                    ITEM_LEVITATOR.losses = GameState.saveData[GameState.currentSlot][SLOT_INDEX + 392 + 1];
                                    ITEM_LEVITATOR.folds = GameState.saveData[GameState.currentSlot][SLOT_INDEX + 392 + 2];
                                    ITEM_LEVITATOR.raises = GameState.saveData[GameState.currentSlot][SLOT_INDEX + 392 + 3];
                                    ITEM_LEVITATOR.allIns = GameState.saveData[GameState.currentSlot][SLOT_INDEX + 392 + 5];
                                    ITEM_LEVITATOR.calls = GameState.saveData[GameState.currentSlot][SLOT_INDEX + 392 + 4];
                                    ITEM_LEVITATOR.setMoney(EQUIPPED);
                                    // Opponent looks are rebuilt from the saved bytes, but
                                    // gameType 2 and quick matches take the avatar from the
                                    // current tournament opponent instead.
                                    if (RANK != 0) {
                                        byte CARD_SUIT = GameState.table.seatAvatars[RANK];
                                        byte CARD_NUM = GameState.table.seatSkins[RANK];
                                        byte IS_WILD = GameState.table.seatColors[RANK];
                                        if (GameState.table.gameType == 2 || GameState.quickMatch) {
                                            CARD_SUIT = (byte) GameState.tournamentOpponents[GameState.tournamentRound];
                                        }
                                        ITEM_LEVITATOR.look = ItemRenderer.createLook(CARD_NUM, IS_WILD, CARD_SUIT);
                                        ITEM_LEVITATOR.avatar = CARD_SUIT;
                                        ITEM_LEVITATOR.skin = CARD_NUM;
                                        ITEM_LEVITATOR.color = IS_WILD;
                                    }
                                    // Character 9 takes the player's own skin and colour.
                                    // Characters outside 5 to 8 get skin -1 and colour 0.
                                    if (ITEM_LEVITATOR.getCharacter() == 9) {
                                        ITEM_LEVITATOR.skin = GameState.avatarSkin;
                                        ITEM_LEVITATOR.color = GameState.avatarColor;
                                    } else if (ITEM_LEVITATOR.getCharacter() < 5 || ITEM_LEVITATOR.getCharacter() > 8) {
                                        ITEM_LEVITATOR.skin = -1;
                                        ITEM_LEVITATOR.color = 0;
                                    }
                                }
                                // In settings[5] mode, the human seat's saved money becomes the
                                // entry fee and is taken off the slot money (field 1) and the
                                // bankroll.
                                if (BUY_IN_PRICE_MOD == 1 && GameState.table.players[RANK] != null && GameState.table.players[RANK].isHuman()) {
                                    GameState.entryFee = EQUIPPED;
                                    setSlot(1, GameScreens.getStat(1) - EQUIPPED);
                                    GameState.bankroll -= EQUIPPED;
                                }
                            }
                            GameState.table.currentBettor = GameState.saveData[GameState.currentSlot][482];
                            GameState.table.betsThisRound = GameState.saveData[GameState.currentSlot][483];
                            GameState.table.raisesThisRound = GameState.saveData[GameState.currentSlot][484];
                            for (int i = 0; i < 6; i++) {
                                GameState.table.potAmounts[i] = Display.readInt(GameState.saveData[GameState.currentSlot], 512 + (i << 2));
                            }
                            for (int i = 0; i < 6; i++) {
                                GameState.table.sidePots[i] = Display.readInt(GameState.saveData[GameState.currentSlot], 536 + (i << 2));
                            }
                            for (int i = 0; i < GameState.table.seatActive.length; i++) {
                                GameState.table.seatActive[i] = GameState.saveData[GameState.currentSlot][i + 560] != 0;
                            }
                            GameState.table.dealerSeat = GameState.saveData[GameState.currentSlot][565];
                            for (int i = 0; i < GameState.counters.length; i++) {
                                GameState.counters[i] = Display.readInt(GameState.saveData[GameState.currentSlot], 572 + (i << 2));
                            }
                            GameState.bestHandRank = GameState.saveData[GameState.currentSlot][632];
                            for (int i = 0; i < 5; i++) {
                                GameState.bestHandRanks[i] = GameState.saveData[GameState.currentSlot][i + 633];
                                GameState.bestHandSuits[i] = GameState.saveData[GameState.currentSlot][i + 638];
                            }
                            GameState.tournamentScore = Display.readInt(GameState.saveData[GameState.currentSlot], 643);
                            GameState.bestTournamentRank = GameState.saveData[GameState.currentSlot][647];
                            for (int i = 0; i < 5; i++) {
                                GameState.tournamentHandRanks[i] = GameState.saveData[GameState.currentSlot][i + 648];
                                GameState.tournamentHandSuits[i] = GameState.saveData[GameState.currentSlot][i + 653];
                            }
                            GameState.duelScore = Display.readInt(GameState.saveData[GameState.currentSlot], 658);
                            GameState.bestDuelRank = GameState.saveData[GameState.currentSlot][662];
                            for (int i = 0; i < 5; i++) {
                                GameState.duelHandRanks[i] = GameState.saveData[GameState.currentSlot][i + 663];
                                GameState.duelHandSuits[i] = GameState.saveData[GameState.currentSlot][i + 668];
                            }
                            // The hand count is capped at 60, the number of saved history values.
                            if (GameState.table.handNumber > 60) {
                                GameState.handCount = 60;
                            } else {
                                GameState.handCount = GameState.table.handNumber;
                            }
                            for (int i = 0; i < 60; i++) {
                                GameState.history[i] = Display.readInt(GameState.saveData[GameState.currentSlot], 673 + (i << 2));
                            }
                            ItemRenderer.historyIndex = GameState.saveData[GameState.currentSlot][913];
                            for (int i = 0; i < 9; i++) {
                                ItemRenderer.seatScores[i] = Display.readInt(GameState.saveData[GameState.currentSlot], 914 + (i << 2));
                            }
                        }
                        break;
                    }
                    // For a kept or resumed table, only seat 0 gets the player's current avatar,
                    // colour and skin before it is refreshed.
                    if (GameState.table != null) {
                        GameState.table.seatAvatars[0] = GameState.avatarModel;
                        GameState.table.seatColors[0] = GameState.avatarColor;
                        GameState.table.seatSkins[0] = GameState.avatarSkin;
                        GameState.table.players[0].skin = GameState.avatarSkin;
                        GameState.table.players[0].color = GameState.avatarColor;
                        GameState.table.players[0].refresh();
                        return;
                    }
                    break;
                }
            case 2:
                {
                    // In the gpd_despread modes, only the current tournament opponent's sprite is
                    // loaded, from archive /12.
                    if (gpd_despread) {
                        Display.openArchive("/12");
                        int MANG = GameState.tournamentOpponents[GameState.tournamentRound];
                        GameState.tournamentSprites[MANG + 0] = GameState.loadSprite(MANG + 0, "/12", 0);
                        Display.closeArchive();
                        return;
                    }
                    byte[] g_hand;
                    int[] values = new int[(g_hand = GameState.table.getSeatAvatars()).length];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = g_hand[i];
                    }
                    // Avatar sprites are loaded in ascending avatar order. Avatar 9 stands for the
                    // player's own model, 6 shares 5's sprite and 8 shares 7's, and a sprite that
                    // is already loaded is not loaded again.
                    int[] Card_set = Display.sortIndices(values);
                    Display.openArchive("/10");
                    for (int RANK = 0; RANK < g_hand.length; RANK++) {
                        byte suit;
                        if ((suit = g_hand[Card_set[RANK]]) != -1) {
                            if (suit == 9) {
                                suit = GameState.avatarModel;
                            }
                            if (suit == 6) {
                                suit = 5;
                            } else if (suit == 8) {
                                suit = 7;
                            }
                            if (GameState.avatarSprites[suit + 0] == null) {
                                GameState.avatarSprites[suit + 0] = GameState.loadSprite(suit + 0, "/10", 0);
                            }
                        }
                    }
                    // Sprites 5 and 7 get two extra palettes each, from records 9 and 10 and
                    // records 19 and 20 of the archive, read while it is still open.
                    if (GameState.avatarSprites[5] != null) {
                        for (int i = 0; i < 2; i++) {
                            byte[] t = Display.readBytes(i + 9);
                            GameState.avatarSprites[5].setPaletteData(i, t);
                        }
                    }
                    if (GameState.avatarSprites[7] != null) {
                        for (int i = 0; i < 2; i++) {
                            byte[] t = Display.readBytes(i + 19);
                            GameState.avatarSprites[7].setPaletteData(i, t);
                        }
                    }
                    Display.closeArchive();
                    return;
                }
            case 3:
                if (!gpd_despread) {
                    byte[] g_hand;
                    int[] values = new int[(g_hand = GameState.table.getSeatAvatars()).length];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = g_hand[i];
                    }
                    int[] Card_set = Display.sortIndices(values);
                    boolean needPortraitA = false;
                    boolean needPortraitB = false;
                    Display.openArchive("/12");
                    for (int RANK = 0; RANK < g_hand.length; RANK++) {
                        byte mang;
                        // Portraits for clampLevel 5 and 6 come from entries 0 and 1 of archive
                        // /11, which is opened only when needed, after /12 is closed. Other levels
                        // load from /12 and are prepared and cached. Avatar 9, the player, gets no
                        // portrait.
                        if ((mang = g_hand[Card_set[RANK]]) != -1 && mang != 9) {
                            int p_x;
                            if ((p_x = GameScreen.clampLevel(mang)) == 5) {
                                needPortraitA = true;
                            } else if (p_x == 6) {
                                needPortraitB = true;
                            } else if (GameState.portraitSprites[p_x] == null) {
                                GameState.portraitSprites[p_x] = GameState.loadSprite(p_x, "/12", 0);
                                GameState.prepareSprite(GameState.portraitSprites[p_x], 0);
                                GameState.portraitSprites[p_x].buildCache();
                            }
                        }
                    }
                    Display.closeArchive();
                    if (needPortraitA || needPortraitB) {
                        Display.openArchive("/11");
                        if (needPortraitA && GameState.portraitSprites[5] == null) {
                            GameState.portraitSprites[5] = GameState.loadSprite(0, "/11", 0);
                        }
                        if (needPortraitB && GameState.portraitSprites[6] == null) {
                            GameState.portraitSprites[6] = GameState.loadSprite(1, "/11", 0);
                        }
                        Display.closeArchive();
                    }
                }
                // Minimal mode jumps to step 15, while continuing jumps to step 7. Continuing is
                // checked last, so it wins when both are set.
                if (GameState.minimalMode) {
                    GameState.nextLoadStep = 15;
                    GameState.loadDone = true;
                }
                if (GameState.continuing) {
                    GameState.nextLoadStep = 7;
                    GameState.loadDone = true;
                    return;
                }
                break;
            case 4:
                // Font 4 becomes the same object as font 0, so a palette or spacing change to one
                // affects the other.
                GameState.fonts[4] = GameState.fonts[0];
                return;
            case 5:
                return;
            case 6:
                Display.closeArchive();
                return;
            case 7:
                {
                    // Decorations for table index GAME_MANG come from archive /14. In the
                    // gpd_despread modes only decor sprites 2 and 6 are loaded, and continuing
                    // then skips to step 11.
                    byte GAME_MANG = GameState.table.getTableIndex();
                    if (gpd_despread) {
                        Display.openArchive("/13");
                        int PLAYER_MANG = GameScreens.currentCount();
                        if (GameState.decorSprites[2] == null) {
                            GameState.decorSprites[2] = GameState.loadSprite(2, "/13", 0);
                            GameState.decorSprites[2].setPalette(PLAYER_MANG);
                        }
                        if (GameState.decorSprites[6] == null) {
                            GameState.decorSprites[6] = GameState.loadSprite(6, "/13", 0);
                            GameState.decorSprites[6].setPalette(0);
                        }
                        Display.closeArchive();
                        if (GameState.continuing) {
                            GameState.nextLoadStep = 11;
                            GameState.loadDone = true;
                            return;
                        }
                        break;
                    }
                    int pos = 0;
                    GameState.decorCount = 0;
                    GameState.animCount = 0;
                    Display.openArchive("/14");
                    byte[] t = Display.readBytes(GAME_MANG + 0);
                    Display.closeArchive();
                    short[] T = new short[20];
                    // Each record: count byte, then count little-endian shorts describing one decoration.
                    while (pos < t.length) {
                        int count;
                        // A zero count byte is skipped. Values 1 to 8 of a record are packed into
                        // three ints per decoration: the first holds value 1 in its low half and
                        // value 2 in its high half, the second holds values 3, 4, 5 and 8 in its
                        // four bytes from the lowest, and the third holds value 7.
                        if ((count = t[pos++] & 0xff) != 0) {
                            for (int SPRITESHEET_INDEX = 0; SPRITESHEET_INDEX < count; SPRITESHEET_INDEX++) {
                                T[SPRITESHEET_INDEX] = (short) (t[pos++] & 0xff | (t[pos++] & 0xff) << 8);
                            }
                            GameState.decorData[GameState.decorCount * 3] = T[1] & 0xffff | (T[2] & 0xffff) << 16;
                            GameState.decorData[GameState.decorCount * 3 + 1] = T[3] & 0xff;
                            // A -1 in value 4 becomes 255, the value this step and step 10 test
                            // for; every decoration whose byte is not 255 counts as an animation.
                            if (T[4] == -1) {
                                T[4] = 255;
                            }
                            GameState.decorData[GameState.decorCount * 3 + 1] |= (T[4] & 0xff) << 8;
                            GameState.decorData[GameState.decorCount * 3 + 1] |= (T[5] & 0xff) << 16;
                            GameState.decorData[GameState.decorCount * 3 + 1] |= (T[8] & 0xff) << 24;
                            GameState.decorData[GameState.decorCount * 3 + 2] = T[7] & 0xff;
                            if ((GameState.decorData[GameState.decorCount * 3 + 1] >> 8 & 0xff) != 255) {
                                GameState.animCount++;
                            }
                            GameState.decorCount++;
                        }
                    }
                    // The animation array is sized here and filled in step 10, so steps 7 to 10
                    // must run in order.
                    GameState.tableAnimations = new Animation[GameState.animCount];
                    return;
                }
            case 8:
                Display.openArchive("/7");
                GameState.uiSprites[2] = GameState.loadSprite(2, "/7", 0);
                Display.closeArchive();
                if (!gpd_despread) {
                    // Each decoration's sprite index, the low byte of its second int, gets a
                    // placeholder; then every marked index from 0 to 8 is loaded from /13. A
                    // sprite therefore loads once, however many decorations share it.
                    for (int SORT_ITEM = 0; SORT_ITEM < GameState.decorCount; SORT_ITEM++) {
                        int SORT_ITEM_MOD = GameState.decorData[SORT_ITEM * 3 + 1] & 0xff;
                        if (GameState.decorSprites[SORT_ITEM_MOD] == null) {
                            GameState.decorSprites[SORT_ITEM_MOD] = new Sprite();
                        }
                    }
                    Display.openArchive("/13");
                    for (int i = 0; i < 9; i++) {
                        if (GameState.decorSprites[i] != null) {
                            GameState.decorSprites[i] = GameState.loadSprite(i, "/13", 0);
                        }
                    }
                    Display.closeArchive();
                    return;
                }
                break;
            case 9:
                Display.openArchive("/13");
                GameState.commonSprites[18] = GameState.loadSprite(8, "/13", 0);
                Display.closeArchive();
                if (!gpd_despread) {
                    // Decoration palettes: sprite 2 takes GameScreens.currentCount(), as in step
                    // 7, and the others take the palette stored in their third int.
                    for (int RANK = 0; RANK < GameState.decorCount; RANK++) {
                        int MANG = GameState.decorData[RANK * 3 + 1] & 0xff;
                        if (GameState.decorSprites[MANG] != null) {
                            if (MANG == 2) {
                                int GAME_MANG_CLONE = GameScreens.currentCount();
                                GameState.decorSprites[MANG].setPalette(GAME_MANG_CLONE);
                            } else {
                                GameState.decorSprites[MANG].setPalette(GameState.decorData[RANK * 3 + 2] & 0xff);
                            }
                        }
                    }
                    return;
                }
                break;
            case 10:
                if (!gpd_despread) {
                    int CUR_PRESET = 0;
                    // One animation is created per animated decoration, in decoration order. It
                    // gets its sprite, flags from the top byte, the animation from byte 1 and a
                    // position from the first int; high halves of 32768 or more go through the
                    // sign-keeping shift.
                    for (int MANG = 0; MANG < GameState.decorCount; MANG++) {
                        if ((GameState.decorData[MANG * 3 + 1] >> 8 & 0xff) != 255) {
                            GameState.tableAnimations[CUR_PRESET] = new Animation();
                            GameState.tableAnimations[CUR_PRESET].setSprite(GameState.decorSprites[GameState.decorData[MANG * 3 + 1] & 0xff]);
                            GameState.tableAnimations[CUR_PRESET].setFlags(GameState.decorData[MANG * 3 + 1] >>> 24);
                            GameState.tableAnimations[CUR_PRESET].setAnimation(GameState.decorData[MANG * 3 + 1] >> 8 & 0xff, -1);
                            GameState.tableAnimations[CUR_PRESET].setPosition(GameState.decorData[MANG * 3] & 0xffff,
                                    (GameState.decorData[MANG * 3] >> 16 & 0xffff) >= 32768 ? -~(GameState.decorData[MANG * 3] >> 16)
                                    : GameState.decorData[MANG * 3] >> 16 & 0xffff);
                            CUR_PRESET++;
                        }
                    }
                    return;
                }
                break;
            case 11:
                Display.openArchive("/9");
                // Continuing keeps the HUD sprites already loaded and loads only the variant
                // sprite, plus uiSprites[2] again afterwards.
                if (!GameState.continuing) {
                    GameState.hudSprites[0] = GameState.loadSprite(0, "/9", 0);
                    GameState.hudSprites[1] = GameState.loadSprite(1, "/9", 0);
                    GameState.hudSprites[2] = GameState.loadSprite(2, "/9", 0);
                    GameState.hudSprites[3] = GameState.loadSprite(3, "/9", 0);
                    GameState.hudSprites[4] = GameState.loadSprite(4, "/9", 0);
                    GameState.hudSprites[6] = GameState.loadSprite(6, "/9", 0);
                    GameState.hudSprites[7] = GameState.loadSprite(7, "/9", 0);
                    GameState.hudSprites[11] = GameState.loadSprite(11, "/9", 0);
                }
                // Multi-player tables load HUD sprite 8; the gpd_despread modes load sprite 5 as
                // the chip animation instead.
                if (!gpd_despread) {
                    GameState.hudSprites[8] = GameState.loadSprite(8, "/9", 0);
                } else {
                    GameState.hudSprites[5] = GameState.loadSprite(5, "/9", 0);
                    (GameState.chipAnimation = new Animation()).setSprite(GameState.hudSprites[5]);
                    GameState.chipAnimation.setAnimation(0, -1);
                }
                if (!GameState.continuing) {
                    GameState.hudSprites[9] = GameState.loadSprite(9, "/9", 0);
                    byte[] paletteA = Display.readBytes(12);
                    byte[] paletteB = Display.readBytes(13);
                    byte[] paletteC = Display.readBytes(14);
                    // HUD sprite 3 gets three palettes, from records 12 to 14 of archive /9.
                    GameState.hudSprites[3].setPaletteData(0, paletteA);
                    GameState.hudSprites[3].setPaletteData(1, paletteB);
                    GameState.hudSprites[3].setPaletteData(2, paletteC);
                }
                Display.closeArchive();
                if (GameState.continuing) {
                    Display.openArchive("/7");
                    GameState.uiSprites[2] = GameState.loadSprite(2, "/7", 0);
                    Display.closeArchive();
                    return;
                }
                break;
            case 12:
                // Continuing jumps straight to step 15.
                if (GameState.continuing) {
                    GameState.nextLoadStep = 15;
                    GameState.loadDone = true;
                    return;
                }
                break;
            case 13:
                // musicVariant is 0 or 1, the parity of GameScreens.currentCount(). The sounds
                // loaded here are the same ones releaseResources unloads.
                GameState.musicVariant = GameScreens.currentCount() % 2;
                Animation.loadSound("/6", 4);
                Animation.loadSound("/6", 1);
                Animation.loadSound("/6", 2);
                Animation.loadSound("/6", 3);
                Animation.loadSound("/6", 13);
                Animation.loadSound("/6", 14);
                Animation.loadSound("/6", 15);
                Animation.loadSound("/6", 16);
                Animation.loadSound("/6", 20);
                Animation.loadSound("/6", 21);
                Animation.loadSound("/6", 22);
                Animation.loadSound("/6", 23);
                Animation.loadSound("/6", 24);
                Animation.loadSound("/6", 25);
                Animation.loadSound("/6", 26);
                Animation.loadSound("/6", 27);
                return;
            case 14:
                Display.openArchive("/1");
                Bits.handTable = Display.readBytes(0);
                // The hand table's first two ints, at bytes 0 and 4, give its rows and columns.
                // Each odds entry becomes oddsBase × 1024 × 1000 / 10240, which is exactly
                // oddsBase × 100, so 7 gives 700.
                Bits.handSize = 8;
                Bits.tableRows = Display.readInt(Bits.handTable, 0);
                Bits.tableCols = Display.readInt(Bits.handTable, 4);
                Display.closeArchive();
                Bits.oddsTable = new int[13][13];
                for (int RANK = 0; RANK < 13; RANK++) {
                    for (int SUIT = 0; SUIT < 13; SUIT++) {
                        Bits.oddsTable[RANK][SUIT] = (ItemRenderer.oddsBase[RANK][SUIT] << 10) * 1000 / 10240;
                    }
                }
                break;
            case 15:
                {
                    Bits[] ALL_CARDS = GameState.table.players;
                    // Only the first seat step, in the gpd_despread modes with a fresh table, sets
                    // up the two-player layout. For game types other than 2, the first opponent
                    // found is moved into seat 1 and its old seat's look is cleared.
                    if (gpd_despread && qri_tag == 15 && !GameState.keepTable && !GameState.resumeTable) {
                        // Move the opponent into seat 1 for the two-player layout.
                        if (GameState.table.gameType != 2) {
                            Bits ITEM_MASCOT = null;
                            for (int UNO_ID = 0; UNO_ID < ALL_CARDS.length; UNO_ID++) {
                                if (ALL_CARDS[UNO_ID] != null && ALL_CARDS[UNO_ID].isOpponent()) {
                                    ITEM_MASCOT = ALL_CARDS[UNO_ID];
                                    ALL_CARDS[UNO_ID] = null;
                                    break;
                                }
                            }
                            ALL_CARDS[1] = ITEM_MASCOT;
                            int oldSeat = ITEM_MASCOT.seat;
                            GameState.table.seatAvatars[oldSeat] = -1;
                            GameState.table.seatSkins[oldSeat] = 0;
                            GameState.table.seatColors[oldSeat] = 0;
                            GameState.table.seatAvatars[1] = ITEM_MASCOT.avatar;
                            GameState.table.seatSkins[1] = (byte) ITEM_MASCOT.skin;
                            GameState.table.seatColors[1] = (byte) ITEM_MASCOT.color;
                            ITEM_MASCOT.seat = 1;
                        }
                        // After this the table is two-player, opponent refers to seat 1, and that
                        // player's state is set to 32.
                        GameState.table.twoPlayer = true;
                        GameState.opponent = ALL_CARDS[1];
                        GameState.opponent.setMoney(GameState.opponent.getMoney());
                        GameState.opponent.setState((byte) 32);
                    }
                    // Each later step handles seat qri_tag - 15. A seated player is refreshed, put
                    // in state 1 on a fresh table, and has its money copied to startMoney, which
                    // saveGame stores outside phase 12.
                    int MASCOT_ID = qri_tag - 15;
                    if (ALL_CARDS[MASCOT_ID] != null && ALL_CARDS[MASCOT_ID].isSeated()) {
                        ALL_CARDS[MASCOT_ID].refresh();
                        if (!GameState.keepTable && !GameState.resumeTable) {
                            ALL_CARDS[MASCOT_ID].setState((byte) 1);
                        }
                        ALL_CARDS[MASCOT_ID].startMoney = ALL_CARDS[MASCOT_ID].getMoney();
                    }
                    // The last seat step, seat 8, restores the table's saved state when a save is
                    // loading on a fresh table.
                    if (GameState.loadingSave && MASCOT_ID == 8 && !GameState.keepTable && !GameState.resumeTable) {
                        GameState.table.restoreState();
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Runs one step of menu loading per call while menuLoadPhase is 1, then collects garbage and
     * sleeps 20 milliseconds. Step numbers without a case do nothing, but menuLoadStep still
     * advances until it reaches menuLoadSteps, at which point menuLoaded is set. The step counter
     * advances even when the phase is not 1.
     */
    public static void loadMenuResources() {
        if (GameState.menuLoadPhase == 1) {
            switch (GameState.menuLoadStep) {
                case 0:
                    // Step 0 drops the resume request and tutorial mode, then releases the table
                    // resources, the full set through releaseResources when keepTable is set and
                    // GameScreen.release() otherwise. Failures there are ignored, and archive /2
                    // is opened.
                    if (GameState.resumeTable) {
                        GameState.resumeTable = false;
                        if (GameState.tutorialMode) {
                            GameState.tutorialMode = false;
                        }
                    }
                    if (GameState.keepTable) {
                        try {
                            releaseResources(true);
                        } catch (Exception ignored) {
                        }
                    } else {
                        try {
                            GameScreen.release();
                        } catch (Exception ignored) {
                        }
                    }
                    Display.openArchive("/2");
                    break;
                case 4:
                    // Step 4 makes font 0 the shared object behind commonSprites[2] and font 4.
                    GameState.commonSprites[2] = GameState.fonts[0];
                    GameState.fonts[4] = GameState.fonts[0];
                    break;
                case 5:
                    Display.closeArchive();
                    break;
                case 6:
                    Display.openArchive("/17");
                    GameState.extraSprites[3] = GameState.loadSprite(1, "/17", 0);
                    break;
                case 7:
                    Display.closeArchive();
                    break;
                case 8:
                    Display.openArchive("/13");
                    GameState.commonSprites[14] = GameState.loadSprite(0, "/13", 0);
                    GameState.commonSprites[14].setPalette(0);
                    break;
                case 9:
                    GameState.commonSprites[15] = GameState.loadSprite(4, "/13", 0);
                    GameState.commonSprites[15].setPalette(1);
                    GameState.commonSprites[16] = GameState.loadSprite(3, "/13", 0);
                    GameState.commonSprites[16].setPalette(0);
                    break;
                case 11:
                    GameState.commonSprites[18] = GameState.loadSprite(8, "/13", 0);
                    Display.closeArchive();
                    break;
                case 12:
                    Display.openArchive("/9");
                    GameState.commonSprites[22] = GameState.loadSprite(4, "/9", 0);
                    break;
                case 13:
                    GameState.hudSprites[8] = GameState.loadSprite(8, "/9", 0);
                    break;
                case 14:
                    GameState.commonSprites[23] = GameState.loadSprite(1, "/9", 0);
                    GameState.commonSprites[23].setPalette(0);
                    break;
                case 15:
                    GameState.commonSprites[24] = GameState.loadSprite(2, "/9", 0);
                    break;
                case 16:
                    GameState.hudSprites[0] = GameState.loadSprite(0, "/9", 0);
                    break;
                case 17:
                    GameState.commonSprites[20] = GameState.loadSprite(6, "/9", 0);
                    GameState.commonSprites[20].setPalette(0);
                    Display.closeArchive();
                    break;
                case 18:
                    Display.openArchive("/10");
                    GameState.commonSprites[37] = GameState.loadSprite(5, "/10", 0);
                    break;
                case 20:
                    GameState.commonSprites[39] = GameState.loadSprite(7, "/10", 0);
                    break;
                case 22:
                    if (GameState.commonSprites[37] != null) {
                        for (int BORDER = 0; BORDER < 2; BORDER++) {
                            byte[] BORDER_ST = Display.readBytes(BORDER + 9);
                            GameState.commonSprites[37].setPaletteData(BORDER, BORDER_ST);
                        }
                    }
                    break;
                case 24:
                    if (GameState.commonSprites[39] != null) {
                        for (int titleIndex = 0; titleIndex < 2; titleIndex++) {
                            byte[] paletteData = Display.readBytes(titleIndex + 19);
                            GameState.commonSprites[39].setPaletteData(titleIndex, paletteData);
                        }
                    }
                    break;
                case 25:
                    Display.closeArchive();
                    break;
                case 26:
                    // Step 26 resets the player look to model 5, colour 0 and skin 0, and builds
                    // nine preview figures. Preview 0 is the player, whose model 5 - 5 = 0 maps to
                    // commonSprites[37]; the others use previewModels, so model 2 maps to
                    // commonSprites[39]. Animation, flags and position come from the pairs in
                    // previewAnims and previewPositions at index 2 × preview.
                    GameState.avatarModel = 5;
                    GameState.avatarColor = 0;
                    GameState.avatarSkin = 0;
                    for (int loop = 0; loop < 9; loop++) {
                        int MENU_NUM;
                        if (loop != 0) {
                            MENU_NUM = GameState.previewModels[loop];
                            GameState.previewSkins[loop] = (byte) GameState.previewSkinDefaults[loop];
                            GameState.previewColors[loop] = (byte) GameState.previewColorDefaults[loop];
                        } else {
                            GameState.previewSkins[loop] = (byte) GameState.previewSkinDefaults[loop];
                            GameState.previewColors[loop] = (byte) GameState.previewColorDefaults[loop];
                            MENU_NUM = GameState.avatarModel - 5;
                            GameState.previewSkins[loop] = GameState.avatarSkin;
                            GameState.previewColors[loop] = GameState.avatarColor;
                        }
                        GameState.menuPreviews[loop] = new MenuItem();
                        MenuItem MENU_ITEM = GameState.menuPreviews[loop];
                        Sprite MENU_SPRITE = GameState.commonSprites[MENU_NUM + 37];
                        MENU_ITEM.animation.setSprite(MENU_SPRITE);
                        GameState.menuPreviews[loop].setAnimation(GameState.previewAnims[loop << 1], -1);
                        MenuItem flagged = GameState.menuPreviews[loop];
                        flagged.animation.flags |= GameState.previewAnims[(loop << 1) + 1];
                        MenuItem placed = GameState.menuPreviews[loop];
                        placed.x = GameState.previewPositions[loop << 1];
                        placed.y = GameState.previewPositions[(loop << 1) + 1];
                        placed.animation.setPosition(placed.x, placed.y);
                    }
                    // Sprite variants are set after all previews exist, and preview 0 always takes
                    // the player's skin.
                    for (int i = 0; i < 9; i++) {
                        int SPR_IDX = GameState.previewSkins[i];
                        if (i == 0) {
                            SPR_IDX = GameState.avatarSkin;
                        }
                        GameState.menuPreviews[i].animation.getSprite().setVariant(SPR_IDX);
                    }
                    break;
                case 27:
                    Display.openArchive("/7");
                    GameState.commonSprites[21] = GameState.loadSprite(1, "/7", 0);
                    GameState.commonSprites[21].setPalette(0);
                    Display.closeArchive();
                    break;
                case 29:
                    Display.openArchive("/8");
                    GameState.backgroundSprites[5] = GameState.loadSprite(5, "/8", 0);
                    Display.closeArchive();
                    break;
                case 30:
                    try {
                        Display.loadLanguage(GameState.currentLanguage, 1);
                        // Step 30 loads text. When launchMenu is 33 it also starts a game at once
                        // and paints its base and panels 0, 2 and 7 into the back buffer, setting
                        // bits 1 + 4 + 128 = 133 in drawnMask. Display.graphics points at the back
                        // buffer for the painting and is restored afterwards.
                        if (GameState.launchMenu == 33) {
                            startNewGame();
                            Graphics oldGraphics = Display.graphics;
                            GameScreen.paintBase(Display.graphics = GameState.backGraphics);
                            for (int c = 0; c < 9; c++) {
                                if (c == 0 || c == 2 || c == 7) {
                                    GameState.drawnMask |= 1 << c;
                                    GameScreen.drawPanel(Display.graphics, c, false);
                                }
                            }
                            Display.graphics = oldGraphics;
                        }
                        break;
                    } catch (Exception ex) {
                        // A failure in this step is printed, and loading continues with the next
                        // step.
                        System.out.println("Error loading text : " + ex.getMessage());
                        break;
                    }
                default:
                    break;
            }
            try {
                Display.collectGarbage();
                Thread.sleep(20L);
            } catch (Exception ignored) {
            }
        }
        if (!GameState.menuLoaded && ++GameState.menuLoadStep >= GameState.menuLoadSteps) {
            GameState.menuLoaded = true;
        }
    }

    /**
     * Runs one numbered step of menu screen loading, each followed by a garbage collection and a
     * 20 millisecond sleep. Any failure, including an InterruptedException from the sleep, is
     * rethrown unchecked. Archives opened in one step stay open for the following ones: /7 from
     * steps 1 to 3, /10 from 6 to 9, /2 from 10 to 12, and /8 from 13 to 15.
     */
    public static void loadStep(int v) {
        try {
            switch (v) {
                case 0:
                    // Step 0 releases table resources when coming from screen 2 or later, except
                    // screens 5 and 6, and releases everything when coming from screen 5 or later.
                    if (GameState.previousScreen >= 2 && GameState.previousScreen != 5 && GameState.previousScreen != 6) {
                        releaseResources(true);
                    }
                    if (GameState.previousScreen >= 5) {
                        GameScreen.releaseAll();
                    }
                    Display.loadLanguage(GameState.currentLanguage, 3);
                    GameState.raiseLabel = Display.getText(32);
                    break;
                case 1:
                    Display.openArchive("/7");
                    GameState.uiSprites[1] = GameState.loadSprite(1, "/7", 0);
                    break;
                case 2:
                    GameState.uiSprites[2] = GameState.loadSprite(2, "/7", 0);
                    break;
                case 3:
                    Display.closeArchive();
                    break;
                case 4:
                    Display.openArchive("/9");
                    GameState.hudSprites[4] = GameState.loadSprite(4, "/9", 0);
                    GameState.hudSprites[7] = GameState.loadSprite(7, "/9", 0);
                    Display.closeArchive();
                    break;
                case 5:
                    Display.openArchive("/13");
                    (GameState.logoSprite = GameState.loadSprite(5, "/13", 0)).setPalette(0);
                    Display.closeArchive();
                    break;
                case 6:
                    GameState.chipSprites = new Sprite[4];
                    Display.openArchive("/10");
                    GameState.chipSprites[0] = GameState.loadSprite(5, "/10", 0);
                    for (int i = 0; i < 2; i++) {
                        byte[] paletteData = Display.readBytes(i + 9);
                        GameState.chipSprites[0].setPaletteData(i, paletteData);
                    }
                    break;
                case 8:
                    GameState.chipSprites[2] = GameState.loadSprite(7, "/10", 0);
                    if (GameState.chipSprites[2] != null) {
                        for (int stat = 0; stat < 2; stat++) {
                            byte[] statst = Display.readBytes(stat + 19);
                            GameState.chipSprites[2].setPaletteData(stat, statst);
                        }
                    }
                    break;
                case 9:
                    Display.closeArchive();
                    GameState.spinAnimation = new Animation();
                    break;
                case 10:
                    Display.openArchive("/2");
                    GameState.fonts[3] = GameState.loadSprite(3, "/2", 0);
                    GameState.fonts[4] = GameState.fonts[0];
                    break;
                case 12:
                    {
                        short[] gpcal = (short[]) Display.readObject(5);
                        GameState.fonts[3].setCharWidths(gpcal);
                        // Font 3 gets its character widths from object 5 of /2 and a line spacing
                        // of 3.
                        GameState.fonts[3].setLineSpacing(3);
                        Display.closeArchive();
                        break;
                    }
                case 13:
                    Display.openArchive("/8");
                    GameState.backgroundSprites[2] = GameState.loadSprite(2, "/8", 0);
                    break;
                case 14:
                    GameState.backgroundSprites[3] = GameState.loadSprite(3, "/8", 0);
                    GameState.backgroundSprites[4] = GameState.loadSprite(4, "/8", 0);
                    break;
                case 15:
                    GameState.backgroundSprites[7] = GameState.loadSprite(7, "/8", 0);
                    if (GameState.backgroundSprites[0] == null) {
                        GameState.backgroundSprites[0] = GameState.loadSprite(0, "/8", 0);
                        GameState.setupSprite(GameState.backgroundSprites[0], 0, 0, -1, true);
                    }
                    Display.closeArchive();
                    // Counts the level markers, which are the modules with id 8 in frame 0 of
                    // backgroundSprites[2], and records the first one's index for initPaging. It
                    // then sets bits 0 and 4 of redrawFlags; bit 0 makes drawItemListEntries
                    // repaint the path.
                    GameState.levelCount = 0;
                    GameState.firstLevelModule = -1;
                    GameState.arrowOffset = 0;
                    for (int FIRST_ENTRY = 0; FIRST_ENTRY < GameState.backgroundSprites[2].getModuleCount(0); FIRST_ENTRY++) {
                        if (GameState.backgroundSprites[2].getModuleId(0, FIRST_ENTRY) == 8) {
                            GameState.levelCount++;
                            if (GameState.firstLevelModule == -1) {
                                GameState.firstLevelModule = FIRST_ENTRY;
                            }
                        }
                    }
                    GameState.startCursorAnimation();
                    GameState.redrawFlags = (GameState.redrawFlags | 1) | 0x10;
                    break;
                case 17:
                    GameState.slotTitles = new String[2];
                    // Each language is loaded in turn to read its two titles into slotTitles at 2
                    // × language, so currentLanguage ends up as the last language in the list.
                    for (int lang = 0; lang < GameState.languages.length; lang++) {
                        Display.loadLanguage(GameState.currentLanguage = GameState.languages[lang], 2);
                        GameState.slotTitles[lang << 1] = Display.getText(263);
                        GameState.slotTitles[(lang << 1) + 1] = Display.getText(264);
                    }
                    if (GameState.saveData == null) {
                        GameState.saveData = new byte[3][];
                    }
                    // Three save records are loaded, and a missing one becomes 986 zero bytes.
                    GameState.saveData[0] = Display.loadRecord("poker100");
                    if (GameState.saveData[0] == null) {
                        GameState.saveData[0] = new byte[986];
                    }
                    GameState.saveData[1] = Display.loadRecord("poker101");
                    if (GameState.saveData[1] == null) {
                        GameState.saveData[1] = new byte[986];
                    }
                    GameState.saveData[2] = Display.loadRecord("poker102");
                    if (GameState.saveData[2] == null) {
                        GameState.saveData[2] = new byte[986];
                    }
                    // Header bytes of the current slot: 0 version, 1 tutorial done, 2 intro seen,
                    // 3 blink (0 enables it), 4 vibration, 5 to 8 a little-endian unlock mask, 974
                    // and 975 the win and loss counts, and 976 the bankroll.
                    GameState.saveVersion = GameState.saveData[GameState.currentSlot][0];
                    GameState.tutorialDone = GameState.saveData[GameState.currentSlot][1] == 1;
                    GameState.introSeen = GameState.saveData[GameState.currentSlot][2] == 1;
                    GameState.blinkEnabled = GameState.saveData[GameState.currentSlot][3] == 0;
                    GameState.unlockMask = GameState.saveData[GameState.currentSlot][5] & 0xff;
                    GameState.unlockMask |= (GameState.saveData[GameState.currentSlot][6] & 0xff) << 8;
                    GameState.unlockMask |= (GameState.saveData[GameState.currentSlot][7] & 0xff) << 16;
                    GameState.unlockMask |= (GameState.saveData[GameState.currentSlot][8] & 0xff) << 24;
                    GameState.winCount = GameState.saveData[GameState.currentSlot][974];
                    GameState.lossCount = GameState.saveData[GameState.currentSlot][975];
                    GameState.bankroll = Display.readInt(GameState.saveData[GameState.currentSlot], 976);
                    GameState.vibrationOn = GameState.saveData[GameState.currentSlot][4] == 1;
                    // Each slot's name is bytes 9 to 16, decoded with the platform's default
                    // charset and trimmed. A name made only of spaces or control characters trims
                    // to empty, and readSlotData then skips that slot's stats.
                    for (int slot = 0; slot < 3; slot++) {
                        GameState.slotNames[slot] = new String(GameState.saveData[slot], 9, 8).trim();
                    }
                    for (int slot = 0; slot < 3; slot++) {
                        readSlotData(slot, 17, GameState.saveData[slot]);
                    }
                    GameState.loadingSave = false;
                    GameState.quickMatch = false;
                    GameState.saveVersion = 0;
                    break;
                case 19:
                    // Step 19 sets up the menu stack and picks the opening page from where play
                    // ended and from settings[4].
                    initMenuState();
                    resetMenu(0);
                    if (GameState.previousScreen == 5) {
                        if (GameState.returnToMain) {
                            openMenu(0);
                        } else {
                            openMenu(93);
                        }
                    } else if (GameState.previousScreen >= 2 && GameState.previousScreen != 4) {
                        if (GameState.settings[4] == 1) {
                            // Winning the top prize of 20000000 on the last career level, with
                            // settings[5] at 0, unlocks bit levelData.length - 1 (1 << 0 + n
                            // shifts by n) and opens page 86.
                            if (GameState.prize == 20000000 && GameState.settings[5] == 0 && GameState.settings[6] == GameState.careerLevels.length - 1) {
                                GameState.unlockMask |= 1 << 0 + GameState.levelData.length - 1;
                                resetMenu(86);
                            } else {
                                if (GameState.settings[5] == 1) {
                                    GameScreen.clearSave();
                                    GameState.prepareSave();
                                }
                                openMenu(27);
                            }
                        } else if (GameState.settings[4] == 0) {
                            openMenu(GameState.nextMenu);
                        } else if (GameState.settings[4] == 2) {
                            openMenu(2);
                        } else if (GameState.prize == 0) {
                            openMenu(2);
                        } else if (GameState.tournamentRound < 4) {
                            GameState.tournamentRound++;
                            resetMenu(27);
                        } else {
                            GameState.saveData[GameState.currentSlot][369] = 0;
                            GameState.finishTournament(false);
                            resetMenu(86);
                        }
                    } else {
                        if (GameState.previousScreen == 4 && GameState.settings[5] == 1 && GameState.settings[4] == 1) {
                            GameScreen.clearSave();
                            GameState.finishTournament(true);
                        }
                        GameState.lastGameWon = 0;
                    }
                    GameScreen.resetScreen();
                    GameState.paused = false;
                    GameState.needsRedraw = true;
                    break;
                default:
                    break;
            }
            Display.collectGarbage();
            Thread.sleep(20L);
        } catch (Throwable thrown) {
            // sneakyThrow rethrows the original exception unchanged; the throw keyword only marks
            // the path as ending, since sneakyThrow itself always throws.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Copies the seventeen settings back from bytes 371 to 387 of the current slot, the reverse of
     * saveGame. Bytes are sign-extended, so a stored 200 reads back as -56.
     */
    public static void loadSettings() {
        for (int suit = 0; suit < 17; suit++) {
            GameState.settings[suit] = GameState.saveData[GameState.currentSlot][suit + 371];
        }
    }

    /**
     * Draws three rule sections for rule_group, skipping index 3: headings 247, 248 and 250, with
     * bodies 251 + 5 × group + 1, 2 and 4, so group 1 uses texts 257, 258 and 260. Each section
     * starts below the previous body by that body's wrapped line count plus one row.
     */
    public static void drawRules(int rule_group) {
        int FONT_SIZE = GameState.fonts[0].getLineHeight();
        int spacing = GameState.fonts[0].getLineSpacing();
        int y = GameState.rulesY + (FONT_SIZE << 2) - 28;
        int x = GameState.rulesX - (FONT_SIZE << 1) - 12;
        for (int idx = 1; idx < 5; idx++) {
            if (idx == 3) {
                idx++;
            }
            GameState.drawString(GameState.fonts[0], 2, Display.getText(idx + 246), x, y, 20);
            int textY = y + (FONT_SIZE + spacing);
            GameState.drawStringBox(GameState.fonts[0], 0, Display.getText(251 + rule_group * 5 + idx), x, textY, Display.getWidth() - x, (Display.getHeight() << 1) / 3, 0, 20);
            y = textY + (FONT_SIZE + spacing) * (GameState.wrapInfo[0] + 1);
        }
    }

    /**
     * Rethrows any Throwable without declaring it. T is inferred as an unchecked type at the call,
     * so checked exceptions pass out of loadStep unwrapped.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
