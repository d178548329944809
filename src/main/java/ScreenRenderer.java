/*
 * Draws the screens of a Java ME card-table game: page headers, a value graph, dealt item rows,
 * name banners, dialogs, help pages, resource counters and a result chart. All of it goes through
 * the shared GameCanvas.graphics and the sprite arrays inherited from GameState. The drawing
 * methods read flags set elsewhere, such as needsRedraw, redrawMask, dirtyFlags, paused and
 * screenId, and several clear them once drawn, so they are called repeatedly rather than once.
 * drawHelpScreen and showHint point GameCanvas.graphics at backGraphics to paint into backBuffer,
 * then restore it before copying the buffer to the screen. The rest are state helpers: scene
 * changes, statistics ratios, packed profile values, menu entry labels, cached language strings
 * and player unit setup.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Every member is static. Unqualified fields such as player, textSprites, effects and screenId are
 * inherited rather than declared here, so the drawing code shares its state with the rest of the
 * game through them.
 */
public final class ScreenRenderer extends GameState {

    public static void drawPageNumber(String text) {
        int offset = pageIndex * 15;
        // textBounds must already hold the measurement of text, because it is passed in rather
        // than recomputed here.
        textSprites[0].draw(GameCanvas.graphics, text, textBounds, GameCanvas.getWidth() >> 1, 46, offset, 15, 17);
        textSprites[0].setFrame(0);
        // Java evaluates the concatenation from the left, so pageIndex + 1 is an integer sum
        // before "/" is appended: index 1 of 5 shows "2/5", not "11/5".
        textSprites[0].draw(GameCanvas.graphics, pageIndex + 1 + "/" + pageCount, 120, 321, 33);
        // The two arrows sit 24 px on each side of the page label centred at x 120. Directions 0
        // and 1 of drawArrow point left and right, and 16777215 is white.
        drawArrow(0, 96, 311, 7, 16777215);
        drawArrow(1, 144, 311, 7, 16777215);
    }

    public static void drawGraph() throws Exception {
        drawText(textSprites[0], 0, GameCanvas.getText(317), 8, 16, 20);
        // The plot area starts one text row below the title drawn at y 16.
        int top = 19 + textSprites[0].charHeight;
        GameCanvas.setColor(0);
        GameCanvas.fillRect(8, top, 104, 55);
        GameCanvas.setColor(16777215);
        // The x axis runs along the bottom edge of the 104 by 55 black plot area.
        GameCanvas.drawLine(8, top + 55, 112, top + 55);
        drawText(textSprites[0], 0, "0", 8, top + 55 + 1, 17);

        // Two ticks split the axis in halves. With entryCount 11, tick 1 is at x 60 labelled 5 and
        // tick 2 is at x 112 labelled 10; the shift binds after the subtraction, so the label is
        // (entryCount - 1) >> 1.
        for (int tick = 1; tick <= 2; ++tick) {
            int tickX = tick * 104 / 2;
            tickX += 8;
            GameCanvas.drawLine(tickX, top + 55, tickX, top + 55 - 3);
            drawText(textSprites[0], 0, "" + tick * (entryCount - 1 >> 1), tickX, top + 55 + 1, 17);
        }

        GameCanvas.drawLine(5, top, 8, top);
        GameCanvas.drawLine(8, top, 8, top + 55);
        // A single entry has no segment to draw, and returning here keeps the division on the next
        // statement away from a zero divisor.
        if (entryCount == 1) {
            return;
        }

        // Horizontal distance between consecutive points, in scaled units that scaleX converts
        // back for each point.
        int step = GameCanvas.scaleValue(104) / (entryCount - 1);
        int prevX = -1;
        int prevY = -1;
        // maxValue starts at -1, so -1 markers never raise it, and an all-zero series leaves it at
        // 0.
        int maxValue = -1;

        for (int index = 0; index < entryCount; ++index) {
            if (entryValues[index] > maxValue) {
                maxValue = entryValues[index];
            }
        }

        GameCanvas.setColor(16711680);
        // The clip starts one pixel right of the y axis at x 8, so segments cannot draw over the
        // axis line.
        GameCanvas.graphics.setClip(9, 19 + textSprites[0].charHeight, 103, 55);

        for (int index = 0; index < entryCount; ++index) {
            // -1 marks the end of the recorded values
            if (entryValues[index] == -1) {
                break;
            }

            int x = 8 + GameCanvas.scaleX(index * step);
            // Values are scaled so the largest reaches the top of the plot: value 20 with maximum
            // 40 rises 27 px above the axis. When maxValue is 0 every point lies on the axis.
            int y = top + 55 - (maxValue > 0 ? entryValues[index] * 55 / maxValue : 0);
            // prevX and prevY start at -1, so the first point only sets the pen position and no
            // segment is drawn for it.
            if (prevX != -1 && prevY != -1 && x != -1 && y != -1) {
                GameCanvas.drawLine(prevX, prevY, x, y);
            }

            prevX = x;
            prevY = y;
        }

        // Restores the full 240 by 320 clip for whatever is drawn next.
        GameCanvas.graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Callers pass coordinates already offset by (152, 281): drawIcon(373, 548) draws frame 0 of
     * effects[6] at (221, 267).
     */
    private static void drawIcon(int x, int y) throws Exception {
        effects[6].setFrame(0);
        effects[6].draw(GameCanvas.graphics, 0, x - 152, y - 281, 0, 0, 0);
    }

    /**
     * Draws a vertical line of the given length only while GameScreen.tickToggle(500) returns
     * true, so the marker blinks with that toggle.
     */
    private static void drawMarker(int x, int y, int length) {
        if (GameScreen.tickToggle(500)) {
            GameCanvas.setColor(16777215);
            GameCanvas.drawLine(x, y, x, y + length);
        }

    }

    /**
     * Deals player.items one at a time across successive calls. Items below itemIndex are drawn in
     * place, the next one is held back until scrollOffset reaches its x, and finished is set once
     * no item remains.
     */
    public static void drawItemSlots() {
        if (paused) {
            return;
        }

        MenuItem[] items = player.items;
        // The row is centred on x 120 with a 28 px pitch: five items start at 120 - 2 * 28 = 64.
        int x = 120 - (items.length >> 1) * 28;
        int y = player.expanded ? 228 : 131;

        for (int index = 0; index < itemIndex; ++index) {
            ItemPainter.draw(GameCanvas.graphics, items[index], 0, x, y);
            x += 28;
        }

        boolean slowDeal = false;
        // Any set slot whose kind is 5 switches the deal to 8 px per call instead of 15.
        for (int slot = 0; slot < 9; ++slot) {
            if (player.isSlotSet(slot) && player.slots[slot].kind == 5) {
                slowDeal = true;
            }
        }

        if (itemIndex < items.length && items[itemIndex] != null) {
            // the next item slides in until it reaches its place
            if (scrollOffset < x) {
                effects[4].draw(GameCanvas.graphics, 3, x, y, 0, 0, 0);
                if (slowDeal) {
                    scrollOffset += 8;
                    return;
                }
                scrollOffset += 15;
                return;
            }

            ItemPainter.draw(GameCanvas.graphics, items[itemIndex], 0, x, y);
            // scrollOffset goes back to 0 so that the next item starts its own count, and
            // itemIndex moves on to it.
            scrollOffset = 0;
            ++itemIndex;
            // The deal sound plays only in phases 3 to 5, at volume 0 when soundOn is false.
            if (player.phase == 4 || player.phase == 5 || player.phase == 3) {
                playSound(0, 26, 1, soundOn ? 100 : 0, 0);
                return;
            }
        } else {
            // Reached when every item has been placed or the next slot is null.
            finished = true;
        }
    }

    public static void drawNameBanner() throws Exception {
        Sprite panel = panelSprites[18];
        panel.setFrame(1);
        // The band is centred at y 46, or at 128 when player.expanded is set.
        int centerY = 46;
        if (player.expanded) {
            centerY = 128;
        }

        GameCanvas.setColor(1064527);
        // The 42 px band spans 21 px above and below centerY, with panel frames 6 and 7 drawn
        // along its top and bottom edges.
        GameCanvas.fillRect(0, centerY - 21, 240, 42);
        panel.draw(GameCanvas.graphics, 6, (GameCanvas.getWidth() >> 1) + 0, centerY - 21 + 137 - 137, 1);
        panel.draw(GameCanvas.graphics, 7, (GameCanvas.getWidth() >> 1) + 0, centerY + 21 + 81 - 81, 1);
        if (!player.expanded) {
            // The current clip is saved so it can be restored after the icon is clipped to the
            // band at y 26 to 67.
            int clipX = GameCanvas.getClipX();
            int clipY = GameCanvas.getClipY();
            int clipWidth = GameCanvas.getClipWidth();
            int clipHeight = GameCanvas.getClipHeight();
            GameCanvas.graphics.setClip(0, 26, 240, 41);
            int iconIndex = GameScreen.clampIndex(player.currentEntry().iconIndex);
            iconSprites[iconIndex].draw(GameCanvas.graphics, 0, 7, centerY - 10, 0, 0, 0);
            GameCanvas.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }

        Sprite font = textSprites[4];
        String name = player.currentEntry().name;
        font.setFrame(0);
        // The name label is drawn only on screen 9.
        if (screenId == 9) {
            Orientation entry = player.currentEntry();
            byte kind = entry.kind;
            int rank = entry.rank;
            String label = name + " " + GameCanvas.getText(19 + kind);
            // Kinds 3 and 4 show the kind text without a rank.
            if (kind != 4 && kind != 3) {
                label = label + " " + formatNumber(rank);
            }

            // If formatAll throws, the unformatted label is kept.
            try {
                label = GameFlow.formatAll(label, entry.isPlayable());
            } catch (Exception ignored) {
            }

            font.setFrame(0);
            // Collapsed mode leaves 40 px on the left for the icon. The text is centred in the
            // remaining 200 px, at x 100 + 40 = 140; expanded mode centres it at 120.
            int margin = 40;
            if (player.expanded) {
                margin = 0;
            }

            textBounds = font.measure(label, 240 - margin, 42);
            font.draw(GameCanvas.graphics, label, textBounds, (240 - margin) / 2 + margin, centerY - 3, 0, -1, 3);
        }

    }

    public static void drawStatusIcon() throws Exception {
        if (screenId == 12) {
            return;
        }

        // While gameFlag is set on screens up to 5 in phases up to 2, text 339 blinks between
        // styles 0 and 2, right-aligned at x 238. Otherwise text 41 from getHeaderText is shown in
        // its place.
        if (gameFlag && screenId <= 5 && player.phase <= 2) {
            int style;
            if (GameScreen.tickToggle(500)) {
                style = 0;
            } else {
                style = 2;
            }

            drawText(textSprites[0], style, GameCanvas.getText(339), 238, 8, 10);
            return;
        }

        drawText(textSprites[4], 0, getHeaderText(41), 238, 8, 10);
    }

    public static void drawTextPanel() throws Exception {
        // Draws only while there is cached text and the game is not paused.
        if (cachedText != null && !paused) {
            Sprite panel = panelSprites[18];
            int height = GameCanvas.getHeight();
            // The text wraps at 180 px, and bounds[0] is used as a line count.
            short[] bounds = textSprites[4].measure(cachedText, 180, height);
            // One row is added to the count: bounds[0] 2 with charHeight 12 and lineSpacing 2
            // gives 3 * 14 = 42 px.
            int boxHeight = (bounds[0] + 1) * (textSprites[4].charHeight + textSprites[4].lineSpacing);
            // The box is centred vertically on y 131: a 42 px box starts at 110.
            int top = 131 - (boxHeight >> 1);
            GameCanvas.setColor(0);
            GameCanvas.fillRect(0, top, GameCanvas.getWidth(), boxHeight);
            GameCanvas.setColor(16777215);
            panel.setFrame(1);
            panel.draw(GameCanvas.graphics, 6, (GameCanvas.getWidth() >> 1) + 0, top + 137 - 137, 1);
            panel.draw(GameCanvas.graphics, 7, (GameCanvas.getWidth() >> 1) + 0, top + boxHeight + 81 - 81, 1);
            drawText(textSprites[4], 0, cachedText, GameCanvas.getWidth() >> 1, 131, 180, GameCanvas.getHeight(), 0, 3);
        }

    }

    public static void drawResourceCounters() throws Exception {
        Sprite font = textSprites[4];
        // dealer.count() is shown only when positive, next to its icon.
        if (dealer.count() > 0) {
            drawIcon(373, 548);
            drawText(font, 0, formatNumber(dealer.count()), 210, 267, 10);
        }

        // The dealer rank appears only in the expanded layout, in phases 1 to 5, outside screens 4
        // and 12, with a positive rank and a non-empty stack 0.
        if (player.expanded && player.phase >= 1 && player.phase <= 5 && screenId != 12 && screenId != 4 && dealer.rank > 0
                && !GameFlow.isStackEmpty(0)) {
            drawIcon(243, 544);
            drawText(font, 0, formatNumber(dealer.rank), 103, 258, 20);
        }

        if (player.expanded) {
            if (bank.count() > 0) {
                drawIcon(326, 469);
                drawText(font, 0, formatNumber(bank.count()), 185, 184, 20);
                // The counter box and the slot cards are drawn only outside screens 12 to 14 and
                // while input is not locked.
                if (screenId != 12 && screenId != 13 && screenId != 14 && !inputLocked) {
                    drawCounterBox(149, 313, counterActive, counterFrame);
                    if (player.showCards) {
                        for (int slot = 0; slot < player.slotCount; ++slot) {
                            if (player.isSlotActive(slot)) {
                                MenuItem[] cards = player.slots[slot].items;
                                // Wide slots put their cards at (112, 173) and the others at (116,
                                // 294), each card 17 px right of the previous one.
                                int x = player.slots[slot].isWide() ? 112 : 116;
                                int y = player.slots[slot].isWide() ? 173 : 294;

                                for (int card = 0; card < cards.length; ++card) {
                                    ItemPainter.draw(GameCanvas.graphics, cards[card], 0, x, y);
                                    x += 17;
                                }
                            }
                        }
                    }
                }
            }

            // Same conditions as the dealer rank above, using bank.rank and stack 8.
            if (player.phase >= 1 && player.phase <= 5 && screenId != 12 && screenId != 4 && bank.rank > 0 && !GameFlow.isStackEmpty(8)) {
                drawIcon(195, 469);
                drawText(font, 0, formatNumber(bank.rank), 55, 183, 20);
                if (screenId != 12 && screenId != 13 && screenId != 14 && !inputLocked) {
                    drawCounterBox(149, 313, counterActive, counterFrame);
                    if (player.showCards) {
                        for (int slot = 0; slot < player.slotCount; ++slot) {
                            if (player.isSlotActive(slot)) {
                                MenuItem[] cards = player.slots[slot].items;
                                int x = player.slots[slot].isWide() ? 112 : 116;
                                int y = player.slots[slot].isWide() ? 173 : 294;

                                for (int card = 0; card < cards.length; ++card) {
                                    ItemPainter.draw(GameCanvas.graphics, cards[card], 0, x, y);
                                    x += 17;
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    public static void drawListItem(String text, String firstOption, String secondOption, boolean firstSelected) throws Exception {
        // The appended newline adds a blank line to the measured text, so the box height includes
        // room below the message.
        String message = text + "\n ";
        // Draws only while dialogOpen is set, and clears it at the end, so each opening produces a
        // single frame.
        if (dialogOpen) {
            Sprite font = textSprites[2];
            Sprite panel = panelSprites[18];
            int charHeight = font.charHeight;
            // Four extra pixels of line spacing give the dialog looser rows than the font's own
            // spacing.
            int spacing = font.lineSpacing + 4;
            textBounds = font.measure(message, GameCanvas.getWidth() - 16, GameCanvas.getHeight());
            // Four rows beyond the measured lines hold the two options and padding: 2 lines,
            // charHeight 12 and spacing 6 give 6 * 18 = 108 px.
            int boxHeight = (textBounds[0] + 4) * (charHeight + spacing) + 0;
            // The shift binds after the subtraction, so the box is centred: on a 320 px screen a
            // 108 px box starts at 106.
            int top = GameCanvas.getHeight() - boxHeight >> 1;
            // Drawing is clipped to the box until the full-screen clip is restored at the end.
            GameCanvas.setClip(0, top, GameCanvas.getWidth(), boxHeight);
            GameCanvas.graphics.setColor(1180977);
            GameCanvas.graphics.fillRect(0, top, GameCanvas.getWidth(), boxHeight);
            panel.setFrame(1);
            panel.draw(GameCanvas.graphics, 6, (GameCanvas.getWidth() >> 1) + 0, top + 137 - 137, 1);
            panel.draw(GameCanvas.graphics, 7, (GameCanvas.getWidth() >> 1) + 0, top + boxHeight + 81 - 82, 1);
            int textTop = top + (charHeight + spacing >> 1);
            // The options start below the message lines plus two spacings and 2 px.
            int optionsY = textTop + ((charHeight + spacing) * textBounds[0] + (spacing << 1) + 2);
            // The highlight for the chosen option is drawn before any text, so the option text
            // lands on top of it.
            if (firstSelected) {
                font.setText(firstOption);
                drawSelectedItem(optionsY - 4 - 4);
            } else {
                font.setText(secondOption);
                drawSelectedItem(optionsY + (charHeight + 2 * spacing) - 4);
            }

            drawText(textSprites[2], 0, message, GameCanvas.getWidth() >> 1, textTop + 0, GameCanvas.getWidth() - 16, (charHeight + spacing) * 3, 0, 17);
            font.setFrame(0);
            font.draw(GameCanvas.graphics, firstOption, GameCanvas.getWidth() >> 1, optionsY + 0 - 4, 17);
            font.setFrame(0);
            font.draw(GameCanvas.graphics, secondOption, GameCanvas.getWidth() >> 1, optionsY + (charHeight + 2 * spacing) + 0, 17);
            dialogOpen = false;
            GameCanvas.setClip(0, 0, GameCanvas.getWidth(), GameCanvas.getHeight());
            font.setFrame(0);
        }

    }

    public static void drawHelpScreen() {
        // Nothing is drawn unless a full redraw or some redrawMask bit is pending.
        if (!needsRedraw && redrawMask == 0) {
            return;
        }

        // Bit 0x10 of redrawMask repaints the background of slots 0, 2 and 7 into backBuffer.
        // drawnMask records each slot drawn.
        if ((redrawMask & 0x10) != 0) {
            // repaint the slot backgrounds into the back buffer
            Graphics previous = GameCanvas.graphics;
            GameCanvas.graphics = backGraphics;
            GameScreen.clearBackground(GameCanvas.graphics);
            for (int slot = 0; slot < 9; slot++) {
                if (slot == 0 || slot == 2 || slot == 7) {
                    drawnMask |= 1 << slot;
                    GameScreen.drawSlotBackground(GameCanvas.graphics, slot, false);
                }
            }
            // GameCanvas.graphics must point at the screen again before the buffer is copied
            // below.
            GameCanvas.graphics = previous;
        }

        GameCanvas.graphics.drawImage(backBuffer, 0, 0, 0);
        effects[8].draw(GameCanvas.graphics, 0, 119, 44, 0, 0, 0);
        GameScreen.drawTable(GameCanvas.graphics);
        // showCodes draws the dealer with the flag true. Otherwise, with subModeIndex 0, mode 0
        // before help page 6 draws the dealer with the flag false; later pages and other modes
        // draw it with the flag true and add the result.
        if (showCodes) {
            GameScreen.drawDealer(GameCanvas.graphics, true);
        } else if (subModeIndex == 0) {
            if (modeIndex == 0 && helpPage < 6) {
                GameScreen.drawDealer(GameCanvas.graphics, false);
            } else {
                GameScreen.drawDealer(GameCanvas.graphics, true);
                GameScreen.drawResult(GameCanvas.graphics);
            }
        }

        for (int slot = 0; slot < 9; slot++) {
            if (slot == 0 || slot == 2 || slot == 7) {
                drawnMask |= 1 << slot;
                GameScreen.drawSlot(GameCanvas.graphics, slot);
            }
        }

        if (subModeIndex == 0 && modeIndex == 0) {
            hintSprites[3].draw(GameCanvas.graphics, 5, 189, 144, 0, 0, 0);
        }

        // The lower 126 px from y 194 become a text panel: the buffer is copied again under the
        // clip and then filled with the panel colour.
        GameCanvas.graphics.setClip(0, 194, 240, 126);
        GameCanvas.graphics.drawImage(backBuffer, 0, 0, 0);
        GameCanvas.graphics.setColor(1180977);
        GameCanvas.graphics.fillRect(0, 194, 240, 126);
        if (showCodes) {
            drawLabelBox(GameCanvas.graphics, 1, 512, 13);
        } else {
            // Help text ids start at 519 and are shifted by helpTextOffset. showCodes uses id 13
            // instead, shown through getCode.
            drawLabelBox(GameCanvas.graphics, 1, 512, 519 + helpTextOffset);
        }

        // An exception from drawHelpContent is dropped, so the page marker is still drawn and the
        // redraw flags are still cleared.
        try {
            drawHelpContent();
        } catch (Exception ignored) {
        }

        // The continue marker is shown on every page except the last.
        if (helpPage < helpPages.length - 1) {
            effects[0].draw(GameCanvas.graphics, 24, 140, 305, 0);
        }

        textSprites[0].draw(GameCanvas.graphics, helpPage + 1 + "/" + helpPages.length, 120, 319, 33);
        try {
            GameFlow.setCursor(4, -1);
            GameFlow.flushMessages();
        } catch (Exception ignored) {
        }

        // Clearing both flags makes the next call return at once until something requests a
        // redraw.
        needsRedraw = false;
        redrawMask = 0;
        GameCanvas.graphics.setClip(0, 0, 240, 320);
    }

    public static void drawProgressBar(int progress, int total) throws Exception {
        GameCanvas.setColor(16777215);
        // The white track is 120 by 4 px at (60, 300).
        GameCanvas.fillRect(60, 300, 120, 4);
        if (progress < total) {
            GameCanvas.setColor(3653832);
            // The multiply runs before the division, so the fill grows in proportion to progress.
            // Example: total 7 and progress 3 fill 51 px.
            GameCanvas.fillRect(60, 300, 120 * progress / total, 4);
        } else {
            GameCanvas.setColor(3653832);
            GameCanvas.fillRect(60, 300, 120, 4);
        }

        GameCanvas.setColor(0);
        // The black outline is drawn last so it frames the filled bar.
        GameCanvas.drawRect(60, 300, 120, 4);
    }

    public static void drawBackBuffer() throws Exception {
        GameCanvas.graphics.drawImage(backBuffer, 0, 0, 0);
    }

    private static void drawHelpText(int offset) throws Exception {
        // The offset is the first text line of the page that drawSelectedListItem shows, 15 lines
        // per page, so pages 0 to 3 give 0, 15, 30 and 45. Each page labels rows at y 92, 148 and
        // 204 with text ids 204 to 213; any other offset draws nothing.
        switch (offset) {
            case 0:
                GameFlow.drawItemLabel(92, getLabel(204), 5);
                GameFlow.drawItemLabel(148, getLabel(205), 5);
                GameFlow.drawItemLabel(204, getLabel(206), 4);
                return;
            case 15:
                GameFlow.drawItemLabel(92, getLabel(207), 5);
                GameFlow.drawItemLabel(148, getLabel(208), 5);
                GameFlow.drawItemLabel(204, getLabel(209), 5);
                return;
            case 30:
                GameFlow.drawItemLabel(92, getLabel(210), 3);
                GameFlow.drawItemLabel(148, getLabel(211), 4);
                GameFlow.drawItemLabel(204, getLabel(212), 2);
                return;
            case 45:
                GameFlow.drawItemLabel(92, getLabel(213), 1);
                break;
            default:
                break;
        }
    }

    public static void drawCounterBox(int x, int y, boolean active, int frame) throws Exception {
        Sprite font = textSprites[4];
        // Three cases: the dealer holds items while cards are hidden, the dealer is empty, or the
        // dealer holds items while player.showCards is set, which draws nothing.
        if (!dealer.isEmpty() && !player.showCards) {
            MenuItem[] cards = dealer.items;
            if (!active) {
                if (stage != 2 && stage != 3 && stage != 4) {
                    // While idle outside stages 2 to 4, timer adds GameCanvas.tickStep per call
                    // until it reaches 2000, after which tickToggle(1000) is called each frame.
                    if (timer <= 2000) {
                        timer += GameCanvas.tickStep;
                    }

                    if (timer >= 2000) {
                        GameScreen.tickToggle(1000);
                    }
                } else {
                    // Stages 2 to 4 hide the hint.
                    hintVisible = false;
                }

                // hiddenMode 1 uses frames from 54 instead of 0 for the box.
                if (hiddenMode == 1) {
                    effects[3].draw(GameCanvas.graphics, 54, x, y, 0, 0, 0);
                } else {
                    effects[3].draw(GameCanvas.graphics, 0, x, y, 0, 0, 0);
                }

                // Hint text 13 appears only after the 2 s delay when nothing is pending, busy,
                // locked, paused or animating and the screen is not 1. lineSpacing is read before
                // the call and written back after it, so any value drawText leaves there is
                // discarded.
                if (pendingAction == -1 && busyCount == 0 && timer >= 2000 && hintVisible && !inputLocked && screenId != 1 && !paused
                        && !actionPending && !ItemPainter.animating) {
                    int savedSpacing = font.lineSpacing;
                    drawText(font, 0, GameCanvas.getText(13), x, 296, 85, 65, 0, 3);
                    font.lineSpacing = savedSpacing;
                    return;
                }
            } else {
                // A box shown with no frame resets the timer, so the hint delay starts over.
                if (frame <= 0 && timer > 0) {
                    timer = 0;
                }

                if (hiddenMode == 1) {
                    effects[3].draw(GameCanvas.graphics, frame > 0 ? 55 : 54, x, y, 0, 0, 0);
                } else {
                    effects[3].draw(GameCanvas.graphics, frame > 0 ? 1 : 0, x, y, 0, 0, 0);
                }

                if (frame > 0 && cards != null) {
                    for (int card = 0; card < dealer.items.length; ++card) {
                        // In hiddenMode 0 only the first two cards are drawn.
                        if ((hiddenMode != 0 || card <= 1) && cards[card] != null) {
                            // Each kind owns four frames after the first two: kind 2 at frame 3
                            // gives 2 + 8 + 2 = 12. The palette comes from count - 1, and cards 0,
                            // 1 and 2 sit at x - 15, x and x + 15.
                            int cardFrame = 2 + cards[card].kind * 4 + (frame - 1);
                            effects[3].paletteIndex = cards[card].count - 1;
                            effects[3].draw(GameCanvas.graphics, cardFrame, x - (1 - card) * 15, y, 0, 0, 0);
                        }
                    }
                }
            }
        } else if (dealer.isEmpty()) {
            MenuItem[] cards = dealer.items;
            // The frame of effects[3] is saved and restored at the end of this branch, so
            // setFrame(1) here does not affect other users of the sprite.
            int savedFrame = effects[3].frame;
            effects[3].setFrame(1);
            if (!active) {
                if (stage != 2 && stage != 3 && stage != 4) {
                    if (timer <= 2000) {
                        timer += GameCanvas.tickStep;
                    }

                    if (timer >= 2000) {
                        GameScreen.tickToggle(1000);
                    }
                } else {
                    hintVisible = false;
                }

                if (hiddenMode == 1) {
                    effects[3].draw(GameCanvas.graphics, 54, x, y, 0, 0, 0);
                } else {
                    effects[3].draw(GameCanvas.graphics, 0, x, y, 0, 0, 0);
                }

                if (pendingAction == -1 && busyCount == 0 && timer >= 2000 && hintVisible && !inputLocked && screenId != 1 && !paused
                        && !actionPending && !ItemPainter.animating) {
                    int savedSpacing = font.lineSpacing;
                    drawText(font, 0, GameCanvas.getText(13), x, 296, 85, 65, 0, 3);
                    font.lineSpacing = savedSpacing;
                }
            } else {
                if (timer > 0) {
                    timer = 0;
                }

                if (hiddenMode == 1) {
                    effects[3].draw(GameCanvas.graphics, frame > 0 ? 55 : 54, x, y, 0, 0, 0);
                } else {
                    effects[3].draw(GameCanvas.graphics, frame > 0 ? 1 : 0, x, y, 0, 0, 0);
                }

                if (frame > 0) {
                    for (int card = 0; card < dealer.items.length; ++card) {
                        if (hiddenMode != 0 || card <= 1) {
                            int cardFrame = 2 + cards[card].kind * 4 + (frame - 1);
                            effects[3].paletteIndex = cards[card].count - 1;
                            effects[3].draw(GameCanvas.graphics, cardFrame, x - (1 - card) * 15, y, 0, 0, 0);
                        }
                    }
                }
            }

            effects[3].setFrame(savedFrame);
        }

    }

    public static void drawPlayerRoster() throws Exception {
        // Skipped when options[4] is 2.
        if (options[4] == 2) {
            return;
        }

        Sprite font = textSprites[0];
        int charHeight = font.charHeight;
        int spacing = font.lineSpacing;
        int rowHeight = charHeight + spacing;
        // The slots are sorted before the rows are laid out.
        player.sort();
        int activeCount = 0;

        // The panel body is sized from the number of set slots.
        for (int slot = 0; slot < player.slots.length; ++slot) {
            if (player.isSlotSet(slot)) {
                ++activeCount;
            }
        }

        int panelWidth = GameCanvas.getWidth() / 2;
        int headerHeight = charHeight + 2 * spacing;
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.fillRect(0, 0, panelWidth, headerHeight);
        GameCanvas.graphics.setColor(28800);
        // The body is one row per counted slot plus a spacing under the header, and the yellow
        // outline encloses header and body.
        GameCanvas.graphics.fillRect(0, headerHeight, panelWidth, rowHeight * activeCount + spacing);
        GameCanvas.graphics.setColor(16776960);
        GameCanvas.graphics.drawRect(0, 0, panelWidth, headerHeight + rowHeight * activeCount + spacing);
        drawText(font, 2, GameCanvas.getText(336), panelWidth / 2, headerHeight / 2 + 0, 3);
        int rowY = headerHeight + spacing;

        // ItemPainter.order maps display positions to slot indices, read from position 8 down to
        // 0.
        for (int position = 8; position >= 0; --position) {
            int slot = ItemPainter.order[position];
            // A row is drawn for a slot holding items or a stake.
            if (player.slots[slot] != null && (player.slots[slot].count() > 0 || player.slots[slot].stake > 0)) {
                int style;
                // Playable slots use style 2 and the others style 0.
                if (player.slots[slot].isPlayable()) {
                    style = 2;
                } else {
                    style = 0;
                }

                drawText(font, style, player.slots[slot].name, 2, rowY, 20);
                String balance = formatNumber(player.slots[slot].balance);
                if (charAtIndex(balance, balance.length() - 1) == 36) {
                }

                // The balance is right-aligned 2 px inside the panel edge.
                drawText(font, style, balance, panelWidth - 2, rowY, 24);
                rowY += rowHeight;
            }
        }

    }

    public static void paintOverlay() {
        GameScreen.drawBanner(GameCanvas.graphics);
    }

    public static void drawBlinkingIcon() throws Exception {
        int width = GameCanvas.getWidth();
        int leftX = width >> 3;
        int rightX = width - (width >> 4);
        // The counter wraps at 120, and each 30-count cycle shows one frame pair for counts 0 to
        // 14 and the other for 15 to 29: count 47 gives 17, so frames 2 and 4 are shown.
        blinkCounter = (blinkCounter + 1) % 120;
        int y = (GameCanvas.getHeight() >> 1) - 10;
        // Nothing is drawn when variantIndex is 0.
        if (variantIndex != 0) {
            if (blinkCounter % 30 > 14) {
                // On a 240 px screen leftX is 30, drawn at 30 >> 2 = 7, and rightX is 225.
                blinkSprites[2].draw(GameCanvas.graphics, 2, leftX >> 2, y, 0);
            } else {
                blinkSprites[2].draw(GameCanvas.graphics, 3, leftX >> 2, y, 0);
            }
        }

        if (variantIndex != 0) {
            if (blinkCounter % 30 > 14) {
                blinkSprites[2].draw(GameCanvas.graphics, 4, rightX, y, 0);
                return;
            }
            blinkSprites[2].draw(GameCanvas.graphics, 5, rightX, y, 0);
        }

    }

    public static void drawWrappedText(String text, int x, int y, int width, int height, int offset, int lineCount) throws Exception {
        Sprite font = textSprites[0];
        int centerY = y + (height >> 1);
        textBounds = font.measure(text, width, height);
        if (textBounds[0] > lineCount) {
            offset *= lineCount;
        }

        drawText(font, 0, text, x + (width >> 1), centerY, width, height, offset, lineCount, 3);
    }

    public static void drawListItem(String title, String text, int page, int pageTotal) throws Exception {
        // Draws only while needsRedraw is set.
        if (needsRedraw) {
            // The up arrow shows from page 1 on and the down arrow on every page before the last.
            // With pageTotal 3, page 0 shows only the down arrow and page 2 only the up arrow.
            if (page > 0 && page < pageTotal) {
                drawArrow(2, 230, 62, 7, 16777215);
            }

            if (page >= 0 && page < pageTotal - 1) {
                drawArrow(3, 230, 294, 7, 16777215);
            }

            // 14 lines per page.
            int offset = page * 14;
            GameFlow.drawTitle(title);
            drawText(textSprites[0], 0, text, 10, 65, 220, 238, offset, 14, 20);
        }

    }

    public static void drawSelectedListItem(String title, String text, int page, int pageTotal) throws Exception {
        if (needsRedraw) {
            if (page > 0 && page < pageTotal) {
                drawArrow(2, 230, 62, 7, 16777215);
            }

            if (page >= 0 && page < pageTotal - 1) {
                drawArrow(3, 230, 294, 7, 16777215);
            }

            // 15 lines per page; the same offset selects the labels in drawHelpText.
            int offset = page * 15;
            GameFlow.drawTitle(title);
            // The text is clipped to the screen minus its bottom 80 px, and the full clip is
            // restored right after.
            GameCanvas.graphics.setClip(0, 0, GameCanvas.getWidth(), GameCanvas.getHeight() - 80);
            drawText(textSprites[0], 0, text, 10, 77, 220, 258, offset, 20);
            GameCanvas.graphics.setClip(0, 0, GameCanvas.getWidth(), GameCanvas.getHeight());
            blinkSprites[1].setFrame(0);
            drawHelpText(offset);
        }

    }

    public static void showDialog(String text, String firstOption, String secondOption, boolean firstSelected) throws Exception {
        drawListItem(text, firstOption, secondOption, firstSelected);
    }

    public static void showHint() throws Exception {
        if (!player.expanded) {
            // Bit 0 of dirtyFlags rebuilds the back buffer and draws the player with arguments 1
            // and -1. The bit is cleared so that happens once per request.
            if ((dirtyFlags & 1) == 1) {
                refreshBuffer();
                effects[8].draw(backGraphics, 0, 121, 74, 0, 0, 0);
                player.draw(GameCanvas.graphics, 1, -1);
                dirtyFlags &= ~1;
            }

            // While a highlight is active in phase 1, only the 40 by 50 area at (98, 30) of the
            // buffer is refreshed, and the clip is reset afterwards.
            if (player.phase == 1 && player.highlightIndex != -1) {
                backGraphics.setClip(98, 30, 40, 50);
                refreshBuffer();
                backGraphics.setClip(0, 0, 240, 320);
            }

            // Bit 0x20 of dirtyFlags redraws only the effects[8] overlay into the buffer.
            if ((dirtyFlags & 0x20) == 32) {
                effects[8].draw(backGraphics, 0, 121, 74, 0, 0, 0);
                dirtyFlags &= ~0x20;
            }

            GameCanvas.graphics.drawImage(backBuffer, 0, 0, 0);
        } else {
            // In the expanded layout, bit 0 repaints the background and table layers into
            // backBuffer while GameCanvas.graphics points at backGraphics.
            Graphics previous = GameCanvas.graphics;
            GameCanvas.graphics = backGraphics;
            if ((dirtyFlags & 1) == 1) {
                dirtyFlags &= ~1;
                Sprite background = layerSprites[6];
                Sprite table = layerSprites[2];
                background.draw(GameCanvas.graphics, 0, GameCanvas.getWidth() / 2, 0, 0, 0, 0);
                // The table sprite's frame is kept as a palette index, and the area below the
                // table from y 167 is filled with that colour on every call.
                fillColor = table.frame;
                table.draw(GameCanvas.graphics, 0, GameCanvas.getWidth() / 2, 167 - table.measureHeight(0), 0, 0, 0);
            }

            GameCanvas.graphics = previous;
            GameCanvas.graphics.drawImage(backBuffer, 0, 0, 0);
            GameCanvas.graphics.setColor(Palette.colors[fillColor]);
            GameCanvas.graphics.fillRect(0, 167, 240, 153);
        }

        // The player is drawn unless paused or on screens 18 to 22. Its extra layer is added only
        // in phases 3 to 6, outside screens 5 and 6, and when not hidden.
        if (!paused && (screenId < 18 || screenId > 22)) {
            if (screenId != 6 && screenId != 5 && !player.hidden && player.phase >= 3 && player.phase <= 6) {
                player.drawExtra(GameCanvas.graphics);
            }

            player.draw(GameCanvas.graphics);
            return;
        }
    }

    public static void drawArrow(int direction, int x, int y, int size, int color) {
        // A size below 1 draws nothing.
        if (size < 1) {
            return;
        }

        GameCanvas.setColor(color);
        switch (direction) {
            // Points left. Lines of length 1, 3, 5 and so on up to size grow one column at a time
            // to the right: size 7 spans y+3 to y+4 at x, then y+2 to y+5, y+1 to y+6 and y to y+7
            // at x+3.
            case 0: {
                int length = 1;
                int top = y + (size >> 1);
                while (length <= size) {
                    GameCanvas.drawLine(x, top, x, top + length);
                    length += 2;
                    top--;
                    x++;
                }
                break;
            }
            // Points right. Columns shrink by 2 per step and move down by one, so size 7 draws
            // lengths 7, 5, 3 and 1.
            case 1: {
                int length = size;
                while (length > 0) {
                    GameCanvas.drawLine(x, y, x, y + length);
                    length -= 2;
                    y++;
                    x++;
                }
                break;
            }
            // Points up. Rows widen by 2 as they step down, centred on x + size / 2.
            case 2: {
                int length = 1;
                int left = x + (size >> 1);
                while (length <= size) {
                    GameCanvas.drawLine(left, y, left + length, y);
                    length += 2;
                    left--;
                    y++;
                }
                break;
            }
            // Points down. Rows shrink by 2 as they step down and to the right.
            case 3: {
                int length = size;
                while (length > 0) {
                    GameCanvas.drawLine(x, y, x + length, y);
                    length -= 2;
                    y++;
                    x++;
                }
                break;
            }
            default:
                break;
        }
    }

    public static void updateStatistics() throws Exception {
        GameFlow.showStatus();
    }

    public static void startGame() {
        // changeScene(8) also clears selectedEntry and opens menu 0.
        menuState = 2;
        GameFlow.setCursor(-1, -1);
        needsRedraw = true;
        changeScene(8);
    }

    public static void checkLevelComplete() {
        // The stored profile must be flagged and must match the current profile index and options
        // 0, 5 and 6 before the result is marked ready.
        if (hasProfile() && profileData[currentProfile][375] == 1 && currentProfile == profileData[currentProfile][388]
                && profileData[currentProfile][371] == options[0] && profileData[currentProfile][377] == options[6]
                && profileData[currentProfile][376] == options[5]) {
            resultReady = true;
            needsRedraw = true;
        }

    }

    public static void placeUnit() {
        // unitType counts from 5, so type 5 uses unitSprites[0].
        int index = unitType - 5;
        unitSprites[index].paletteIndex = unitPalette;
        unitSprites[index].setFrame(unitFrame);
        unitView.add(unitSprites[index]);
        unitView.setMode(0, 1);
        unitTimer = 0;
    }

    public static void refreshCounters() throws Exception {
        // animData is read in triples. The low byte of the second element picks the layer and the
        // low byte of the third the frame; entry 2 reads animData[7] and animData[8]. Layer 2
        // takes its frame from currentValue() instead.
        for (int index = 0; index < animCount; ++index) {
            int layer = animData[index * 3 + 1] & 255;
            if (layerSprites[layer] != null) {
                if (layer == 2) {
                    int frame = currentValue();
                    layerSprites[layer].setFrame(frame);
                } else {
                    layerSprites[layer].setFrame(animData[index * 3 + 2] & 255);
                }
            }
        }

    }

    public static void restoreSlot() throws Exception {
        languageIndex = selectedLanguage;
        saveSlot();
    }

    public static void saveSlot() throws Exception {
        // Slot 0 of the resource must be active while the first 18 texts, ids 0 to 17, are cached,
        // and slot 2 is selected once caching ends.
        languageResource = languageResources[languageIndex];
        GameCanvas.setSlot(languageResource, 0);

        for (int index = 0; index < 18; ++index) {
            cachedStrings[index] = GameCanvas.getText(0 + index);
        }

        GameCanvas.setSlot(languageResource, 2);
    }

    public static void fillScreen(int color) {
        GameCanvas.setColor(color);
        // The clip is reset first so the fill covers the whole screen whatever clip was set
        // before.
        GameCanvas.setClip(0, 0, GameCanvas.getWidth(), GameCanvas.getHeight());
        GameCanvas.fillRect(0, 0, GameCanvas.getWidth(), GameCanvas.getHeight());
    }

    public static void computeRatios() {
        totalRounds = stats[0];
        // Integer percentages truncate: 7 wins out of 9 give 77.
        if (stats[8] > 0) {
            winPercent = stats[9] * 100 / stats[8];
        } else {
            winPercent = 0;
        }

        if (stats[10] > 0) {
            playedPercent = stats[10] * 100 / stats[0];
        } else {
            playedPercent = 0;
        }

        if (stats[10] > 0) {
            // Each share is truncated, so their sum can fall short of 100.
            firstShare = stats[11] * 100 / stats[10];
            secondShare = stats[12] * 100 / stats[10];
            thirdShare = stats[13] * 100 / stats[10];
            int sum = firstShare + secondShare + thirdShare;
            // rounding leftovers go to the last non-empty share
            if (sum < 100) {
                if (thirdShare > 0) {
                    thirdShare += 100 - sum;
                } else {
                    secondShare += 100 - sum;
                }
            }
        } else {
            firstShare = 0;
            secondShare = 0;
            thirdShare = 0;
        }

        displayedPercent = playedPercent;
        if (stats[14] > 0) {
            // The sum of stats 4 to 7 is taken as a percentage of stats[14] minus stats[1], and is
            // 0 when that difference is not positive.
            int remaining = stats[14] - stats[1];
            int sum = stats[4] + stats[5] + stats[6] + stats[7];
            if (remaining > 0) {
                efficiencyPercent = sum * 100 / remaining;
            } else {
                efficiencyPercent = 0;
            }
        } else {
            efficiencyPercent = 0;
        }

    }

    public static void resetPlayer(int index) {
        // Stored statistics are reset only for the current profile; the name and hand state are
        // cleared for any index.
        if (index == currentProfile) {
            GameFlow.resetPlayerStats();
        }

        playerNames[index] = "";
        roundValue = 0;
        roundBonus = 0;
        roundCount = 0;
        splitActive = false;
        doubleActive = false;
        roundOver = false;
        actionPending = false;
        inputLocked = false;
        resetHand(index);
        resetSeat(index);
    }

    public static void changeScene(int scene) {
        sceneTimer = 0;
        // The old scene is kept in previousScene before the switch, and the scene 9 check below
        // reads it.
        previousScene = GameCanvas.scene;
        GameCanvas.scene = scene;
        // Scene 8 clears selectedEntry.
        if (GameCanvas.scene == 8) {
            selectedEntry = -1;
        }

        // Scene 12 forces a redraw and clears the cursor; scenes 8, 26, 13 and 3 open menu 0.
        // Scene 7 plays sound 0, as does scene 9 in mode 0 without save 0 unless it came from
        // scene 7. Scenes 16, 37 and 34 set sceneChanged.
        if (GameCanvas.scene == 12) {
            needsRedraw = true;
            GameFlow.setCursor(-1, -1);
        } else if (GameCanvas.scene == 8 || GameCanvas.scene == 26 || GameCanvas.scene == 13 || GameCanvas.scene == 3) {
            openMenu(0);
        } else if (GameCanvas.scene == 7 || (GameCanvas.scene == 9 && gameMode == 0 && !hasSave(0) && previousScene != 7)) {
            playSound(0, 0, 1, soundOn ? 100 : 0, 0);
        } else if (GameCanvas.scene == 16 || GameCanvas.scene == 37 || GameCanvas.scene == 34) {
            sceneChanged = true;
        }

    }

    public static int charAtIndex(String text, int index) {
        // Returns the character code, so callers compare it with numbers such as 36.
        return text.charAt(index);
    }

    public static String getString(int id) {
        return GameCanvas.getText(id);
    }

    public static int countSetBits(int group) {
        int count = 0;

        // bitGroups[group][1] gives the number of pairs that follow from index 2. Each pair gives
        // a byte index and a bit, so the pair (1, 3) tests bit 11 of the first profile statistic.
        // Pairs must give shifts below 32, because Java uses only the low five bits of an int
        // shift count.
        for (int index = 0; index < bitGroups[group][1]; ++index) {
            int bits = profileStats[currentProfile][0];
            int shift = bitGroups[group][2 + (index << 1)] * 8 + bitGroups[group][2 + (index << 1) + 1];
            if (((bits >> shift) & 1) == 1) {
                ++count;
            }
        }

        return count;
    }

    public static String entryLabel(int entry) {
        String label;
        // The label depends on the entry kind in menuEntries[entry][0]. Kinds 18 and 65 also write
        // column 3 of entries 23 and 109.
        switch (menuEntries[entry][0]) {
            case 7:
                if (options[5] != 1) {
                    label = getString(245);
                } else {
                    label = getString(244);
                }
                break;
            case 15:
            case 16:
            case 17:
                // Kinds 15 to 17 map to player names 0 to 2, with text 87 shown for an empty name.
                label = getNamedString(menuEntries[entry][0] - 15);
                if (label == null || label.length() == 0) {
                    label = getString(87);
                }
                break;
            case 18:
                label = getString(110);
                menuEntries[23][3] = 0;
                break;
            case 20:
                label = getNamedString(selectedPlayer);
                // An empty name becomes text 89 followed by the player number counted from 1.
                if (label.length() == 0) {
                    label = getString(89) + " " + (selectedPlayer + 1);
                }
                break;
            case 21:
            case 22:
            case 23:
                label = getNamedString(menuEntries[entry][0] - 21);
                if (label == null || label.length() == 0) {
                    label = getString(89);
                }
                break;
            case 30:
                label = "(LEVEL INFO)";
                break;
            case 31:
                label = formatNumber(statValue(1));
                break;
            case 32:
                label = formatNumber(statValue(3));
                break;
            case 33:
                label = formatNumber(statValue(4));
                break;
            case 42:
                if (options[5] == 0) {
                    label = getString(300) + betAmount;
                } else {
                    label = getString(321);
                }
                break;
            case 44:
                // Shows the limits in columns 4 and 5 of the table selected by options[6].
                label = "(" + formatNumber(tableLimits[options[6]][4]) + " - " + formatNumber(tableLimits[options[6]][5]) + ")";
                break;
            case 45:
                if (GameCanvas.scene != 16) {
                    label = getString(303) + " " + formatNumber(profileStats[currentProfile][1]);
                } else {
                    label = getString(303) + " " + formatNumber(profileStats[currentProfile][1]);
                }
                break;
            case 49:
                switch (gameMode) {
                    case 51:
                        label = getString(361);
                        break;
                    case 53:
                        label = getString(362);
                        break;
                    case 55:
                        label = getString(363);
                        break;
                    case 59:
                        label = getString(364);
                        break;
                    default:
                        label = getString(360);
                        break;
                }
                break;
            case 63:
                // Two game modes share each group of three texts, one per variant: gameMode 54
                // with variant 1 gives 393 + 3 + 1 = 397.
                label = getString(393 + (gameMode - 52 >> 1) * 3 + variantIndex);
                break;
            case 64:
                label = getString(366 + (gameMode - 52 >> 1) * 3 + variantIndex);
                break;
            case 65:
                label = getString(414);
                // The unlock state sets column 3 of entry 109 to 0 or 14.
                if (isUnlocked()) {
                    menuEntries[109][3] = 0;
                } else {
                    menuEntries[109][3] = 14;
                }
                break;
            case 66:
                label = getString(413);
                break;
            case 93:
                label = difficultyLabel();
                break;
            default:
                label = "(DYNAMIC ENTRY)";
                break;
        }

        return label;
    }

    public static String entrySuffix(int entry) {
        String suffix;
        switch (menuEntries[entry][0]) {
            case 7:
                // options[5] picks which option indexes the label text: options[3] from 252, or
                // options[7] from 254.
                if (options[5] != 1) {
                    suffix = " < " + getString(252 + options[3]) + " >";
                } else {
                    suffix = " < " + getString(254 + options[7]) + " >";
                }
                break;
            case 42:
                suffix = " < " + formatNumber(betAmount) + " >";
                // While player.state is 1, changing the bet also refreshes the table.
                if (player != null && player.state == 1) {
                    refreshTable();
                }
                break;
            default:
                suffix = " <(TBD)>";
                break;
        }

        return suffix;
    }

    public static String getCachedText() {
        return cachedText;
    }

    static int currentValue() {
        int value;
        // options[4] 2 uses defaultFrame instead of the player's table frame.
        if (options[4] != 2) {
            value = player.tableFrame;
        } else {
            value = defaultFrame;
        }

        return value;
    }

    private static String difficultyLabel() {
        GameCanvas.getText(489);
        // Texts from 491 hold three sub-modes per mode: mode 1 with sub-mode 1 gives 490 + 3 + 1 +
        // 1 = 495. Mode 3 or sub-mode 2 falls back to 489.
        if (modeIndex != 3 && subModeIndex != 2) {
            return getString(490 + (modeIndex * 3 + subModeIndex + 1));
        }

        return getString(489);
    }

    public static int statValue(int index) {
        int value = 0;
        // -1 means no profile is loaded; an index outside 0 to 27 gives 0.
        if (currentProfile == -1) {
            return -1;
        }

        if (index >= 0 && index < 28) {
            value = profileStats[currentProfile][index];
        }

        return value;
    }

    public static String getNamedString(int index) {
        return playerNames[index];
    }

    private static int slotValue(int index, boolean lowHalf) {
        int value = -1;
        // Values exist only when options[4] is neither 0 nor 2, and 0 is returned otherwise. A
        // stored -1 marks a missing entry, and drawResultScreen stops its lines there.
        if (options[4] != 0 && options[4] != 2) {
            if (profileStats[currentProfile][23 + index] == -1) {
                return -1;
            }

            // each entry packs two 16-bit values
            if (index >= 0 && index < 5) {
                if (lowHalf) {
                    // An entry of 0x00280032 gives 50 for the low half and 40 for the high half.
                    // The arithmetic shift keeps the sign, so a high half with its top bit set
                    // comes out negative.
                    value = profileStats[currentProfile][23 + index] & 0xffff;
                } else {
                    value = (profileStats[currentProfile][23 + index] & ~0xffff) >> 16;
                }
            }

            return value;
        }

        return 0;
    }

    public static int mapKeyToIndex(int key) {
        int index = 0;
        // Keys 67, 71 and 75 map to 0, 1 and 2, and any other key also gives 0.
        switch (key) {
            case 67:
                index = 0;
                break;
            case 71:
                index = 1;
                break;
            case 75:
                index = 2;
                break;
            default:
                break;
        }

        return index;
    }

    public static int countActiveEntries() {
        int count = 0;
        int mode = options[4];

        for (int group = 0; group < bitGroups.length; ++group) {
            if (countSetBits(group) != 0) {
                ++count;
            }
        }

        // Mode 0 reports at least two entries even when fewer groups have a set bit.
        if (mode == 0 && count < 2) {
            count = 2;
        }

        return count;
    }

    public static void finishRound() {
        // Cards are loaded and the result marked ready and saved only when the round was not
        // skipped, exited or already over.
        if (!skipSave && !exitToMenu && !roundOver) {
            GameFlow.loadCardsFromSlot();
            resultReady = true;
            saved = true;
        }

        // A reward needs profile field 369 set to 1, a non-zero field 370 and options[4] equal to
        // 1.
        rewardAvailable = profileData[currentProfile][369] == 1 && profileData[currentProfile][370] != 0 && options[4] == 1;
        needsRedraw = true;
        if (exitToMenu) {
            changeScene(12);
        }

    }

    private static void toggleMode() {
        elapsed = 0;
        timerRunning = true;
        // Each call switches between states 1 and 8, resetting elapsed and starting the timer, and
        // timerMode mirrors the state set on the current entry.
        if (timerMode != 1) {
            player.currentEntry().setState(1);
            setTimerMode(1);
            timerMode = 1;
            return;
        }

        player.currentEntry().setState(8);
        setTimerMode(8);
        timerMode = 8;
    }

    public static void clearFlag() {
        timerRunning = false;
    }

    public static void addTime(int amount) throws Exception {
        // After clearFlag, the next addition first flips the mode through toggleMode, which zeroes
        // elapsed, so only this amount counts in the new mode.
        if (!timerRunning) {
            toggleMode();
        }

        elapsed += amount;
    }

    private static void drawLabelBox(Graphics graphics, int frame, int labelId, int textId) {
        panelSprites[18].setFrame(frame);
        panelSprites[18].draw(graphics, 0, 120, 166, 0);
        // A textId of -1 or less draws the panel without text. showCodes shows getCode(textId)
        // instead of the text.
        if (textId > -1) {
            textSprites[3].setText(getString(labelId));
            Sprite font = textSprites[0];
            String text = showCodes ? getCode(textId) : getString(textId);
            font.setFrame(0);
            font.draw(graphics, text, (GameCanvas.getWidth() >> 1) + 0, 208, 3);
        }

    }

    public static void initBuffer() {
        // Each call replaces the buffer with a new zeroed 16-byte array.
        keyBuffer = new byte[16];
    }

    public static void initPlayerUnit() {
        // A stored unit, flagged by profile field 950 equal to 1, is loaded from fields 951 to 954
        // and is not placed here. Mode 7 and the random fallback place a new random unit.
        if (gameMode != 7 && profileData != null && profileData[currentProfile] != null && profileData[currentProfile][950] == 1) {
            unitType = profileData[currentProfile][953];
            unitFrame = profileData[currentProfile][951];
            unitPalette = profileData[currentProfile][952];
            hiddenMode = profileData[currentProfile][954];
            savedPalette = unitPalette;
            return;
        }

        unitType = 5;
        unitFrame = (byte) GameCanvas.randomInt(0, 6);
        unitPalette = (byte) GameCanvas.randomInt(0, 2);
        savedPalette = unitPalette;
        placeUnit();
    }

    public static void resetGame() {
        unitType = 5;
        unitFrame = 1;
        unitPalette = 1;
        unitDelay = 0;
        unitTimer = 0;
        if (Orientation.isLandscape(unitType)) {
        }

        unitCols = 2;
        if (Orientation.isLandscape(unitType)) {
        }

        unitRows = 1;
        unitFrames = 6;
        savedPalette = unitPalette;
        // With unitType 5 the offset is 0 in landscape and -2 otherwise.
        unitOffset = (byte) (unitType - (Orientation.isLandscape(unitType) ? 5 : 7));
        unitView.setPosition(120, 293);
        unitView.add(unitSprites[unitType - 5]);
        // Bit 1 is set on top of whatever flags unitView already has.
        unitView.flags |= 1;
        unitView.setMode(0, 1);
    }

    public static void drawEntryText(int entry, int y, int style) throws Exception {
        // Column 1 holds a text id: -1 means no text and -2 means a label built by entryLabel.
        if (menuEntries[entry][1] == -1) {
            return;
        }

        String text;
        if (menuEntries[entry][1] == -2) {
            text = entryLabel(entry);
        } else {
            text = getString(menuEntries[entry][1]);
        }

        drawText(textSprites[2], style, text, GameCanvas.getWidth() >> 1, y, 17);
    }

    public static void drawResultScreen() throws Exception {
        // On a 240 by 320 screen the chart starts at y 106, is 160 px tall with 16 px rows, and
        // has 40 px columns. Every point is drawn 8 px lower.
        int graphTop = GameCanvas.getHeight() / 3;
        // Without a pending redraw, only the save for a profile with at most one game is done.
        if (!needsRedraw) {
            if (profileStats[currentProfile][2] <= 1) {
                GameFlow.saveSlot();
            }
            return;
        }

        int columnWidth = GameCanvas.getWidth() / 6;
        int graphHeight = GameCanvas.getHeight() >> 1;
        int rowHeight = graphHeight / 10;
        if (gameMode != 4) {
            GameFlow.drawBackground();
        } else if (gameMode == 4) {
            GameCanvas.graphics.drawImage(backBuffer, 0, 0, 0);
        }

        GameFlow.flushMessages();
        // Profiles with at most one game are saved and get no chart.
        if (profileStats[currentProfile][2] <= 1) {
            GameFlow.saveSlot();
            needsRedraw = false;
            return;
        }

        GameFlow.showWelcome();
        String title = getString(354);
        drawText(textSprites[0], 3, title, 120, 50, 3);
        String subtitle = getString(353);
        drawText(textSprites[0], 2, subtitle, 120, 73, 3);
        GameCanvas.setColor(6710886);
        // Grid lines at x 80, 120, 160 and 200.
        for (int column = 1; column < 5; column++) {
            GameCanvas.drawLine(columnWidth + column * columnWidth, graphTop + graphHeight + 8, columnWidth + column * columnWidth, graphTop + 8);
        }

        int prevX = -1;
        int prevY = -1;
        GameCanvas.setColor(65280);
        // Green follows the low halves of the packed slot values and red the high halves, one
        // column each, stopping at the first missing value.
        for (int column = 0; column < 5 && slotValue(column, true) != -1; column++) {
            int x = columnWidth + column * columnWidth;
            // The value is scaled to graphHeight. On a 320 px screen value 50 lands at 186, drawn
            // at 194.
            int y = graphTop + graphHeight - graphHeight * slotValue(column, true) / 100;
            if (prevX != -1 && prevY != -1 && x != -1 && y != -1) {
                GameCanvas.drawLine(prevX, prevY + 8, x, y + 8);
            }
            prevX = x;
            prevY = y;
        }

        prevX = -1;
        prevY = -1;
        GameCanvas.setColor(16711680);
        for (int column = 0; column < 5 && slotValue(column, false) != -1; column++) {
            int x = columnWidth + column * columnWidth;
            // The red line is raised 1 px so it stays visible where it meets the green one.
            int y = graphTop + graphHeight - graphHeight * slotValue(column, false) / 100 - 1;
            if (prevX != -1 && prevY != -1 && x != -1 && y != -1) {
                GameCanvas.drawLine(prevX, prevY + 8, x, y + 8);
            }
            prevX = x;
            prevY = y;
        }

        GameCanvas.setColor(0);
        // Eleven ticks label the y axis from 10 at the top down to 0.
        for (int row = 0; row <= 10; row++) {
            GameCanvas.drawLine(columnWidth, graphTop + row * rowHeight + 8, columnWidth - (columnWidth >> 3), graphTop + row * rowHeight + 8);
            drawText(textSprites[0], 0, "" + (10 - row), columnWidth - (columnWidth >> 2), graphTop + row * rowHeight + 8, 10);
        }

        drawText(textSprites[0], 0, getString(275), GameCanvas.getWidth() - columnWidth, graphTop + graphHeight + rowHeight + 8 + 0, 3);
        GameCanvas.drawLine(columnWidth, graphTop + graphHeight + 8, GameCanvas.getWidth() - columnWidth, graphTop + graphHeight + 8);
        GameCanvas.drawLine(columnWidth, graphTop + graphHeight + 8, columnWidth, graphTop + 8);
        String firstLabel = getString(349);
        drawText(textSprites[0], 3, firstLabel, 20, 98, 3);
        String separator = " / ";
        drawText(textSprites[0], 0, separator, 30, 98, 3);
        String secondLabel = getString(352);
        drawText(textSprites[0], 2, secondLabel, 40, 98, 3);
        String thirdLabel = getString(351);
        drawText(textSprites[0], 3, thirdLabel, 20, 288, 3);
        drawText(textSprites[0], 0, separator, 30, 288, 3);
        String fourthLabel = getString(350);
        drawText(textSprites[0], 2, fourthLabel, 40, 288, 3);
        needsRedraw = false;
    }

    public static void drawSelectedHelp(int entry, int y) throws Exception {
        if (menuEntries[entry][1] == -1) {
            return;
        }

        String text;
        if (menuEntries[entry][1] == -2) {
            text = entryLabel(entry);
        } else {
            text = getString(menuEntries[entry][1]);
        }

        // Unlike drawEntryText, the text gets the full screen as its bounds and always uses style
        // 0.
        drawText(textSprites[2], 0, text, GameCanvas.getWidth() >> 1, y, GameCanvas.getWidth(), GameCanvas.getHeight(), 0, 17);
    }

    public static void drawTitleBar(int y, boolean showCursor) throws Exception {
        int charHeight = textSprites[0].charHeight;
        int spacing = textSprites[0].lineSpacing;
        GameCanvas.setColor(0);
        // The 150 px box is centred: (240 - 150) >> 1 = 45.
        GameCanvas.fillRect(GameCanvas.getWidth() - 150 >> 1, y, 150, charHeight + spacing + 1);
        GameCanvas.setColor(16777215);
        GameCanvas.drawRect(GameCanvas.getWidth() - 150 >> 1, y - 1, 150, charHeight + spacing + 1);
        int textY = y + (spacing >> 1);
        drawText(textSprites[0], 0, inputText.toString(), GameCanvas.getWidth() >> 1, textY + 0, 17);
        textSprites[0].setText(inputText.toString());
        if (showCursor) {
            // Sprite.width() is read after setText with the input text. The cursor sits 2 px past
            // half of the screen width plus that value, so 240 and 60 give 152.
            int cursorX = (GameCanvas.getWidth() + Sprite.width() >> 1) + 2;
            drawMarker(cursorX, textY + 3, textSprites[0].charHeight - 6);
        }

    }

    public static void showEntryHint() throws Exception {
        // Column 2 holds the hint text id, and 0 or less means no hint. Game mode 36 shows the
        // welcome instead of the hint.
        if (menuEntries[visibleEntries[selectedIndex]][2] > 0) {
            String hint = getString(menuEntries[visibleEntries[selectedIndex]][2]);
            if (gameMode == 36) {
                GameFlow.showWelcome();
                return;
            }

            GameFlow.drawTitle(hint);
        }

    }
}
