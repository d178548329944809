/*
 * Static drawing and state helpers built on GameState's shared fields: they paint graphs, item
 * rows, text panels, dialogs, banners, the bottom bar, the stats table and result screens onto
 * Display.g or the offscreen buffer, and they update shared counters such as delay, drawnCells,
 * timer, bannerPos and the derived stat fields. Most routines read and write inherited static
 * state instead of taking parameters, so the order in which the frame loop calls them decides what
 * each one sees. drawItemList reveals one cell per completed wait, drawBanner moves one step per
 * call, and drawFrame and drawResults clear needsRedraw once they have repainted. Several routines
 * change a sprite's mode or the clip and set it back before returning.
 */
import javax.microedition.lcdui.Graphics;

/*
 * ******************************************************************
 * Extra screen draw routines
 * ******************************************************************
 */
public final class GameScreens extends GameState {

    /**
     * Plots the heights array as a line graph in a 94 by 55 pixel box whose left edge is at x 8
     * and whose top sits one title line below y 4. The x axis gets labels at 0, halfway and full
     * width. Only entries up to the first -1 are joined by line segments.
     */
    public static void drawGraph() {
        drawText(sprites[0], 0, Display.getText(317), 4 + 4, 1, 20);
        // top is the plot's upper edge and top + 55 is the baseline, used by both the axes and the
        // point positions.
        int top = 4 + sprites[0].getHeight();
        Display.setColor(0);
        Display.fillRect(8, top, 94, 55);
        Display.setColor(16777215);
        Display.drawLine(8, top + 55, 8 + 94, top + 55);
        drawText(sprites[0], 0, "0", 8, top + 55 + 1, 17);
        for (int tick = 1; tick <= 2; ++tick) {
            // Tick 1 lands 47 pixels and tick 2 lands 94 pixels across the plot, before the 8
            // pixel left margin is added.
            int tickX = tick * 94 / 2;
            tickX += 8;
            Display.drawLine(tickX, top + 55, tickX, top + 55 - 3);
            // columns - 1 >> 1 parses as (columns - 1) >> 1 because shift binds looser than
            // subtraction, so with 7 columns the two labels read 3 and 6.
            drawText(sprites[0], 0, "" + tick * (columns - 1 >> 1), tickX, top + 55 + 1, 17);
        }

        Display.drawLine(5, top, 5 + 3, top);
        Display.drawLine(8, top, 8, top + 55);
        // A single column would make the divisor for step zero, so the line plot is skipped and
        // only the axes and labels are drawn.
        if (columns != 1) {
            // step splits Display.getSpacing(94) evenly over columns - 1 gaps, so column 0 sits on
            // the y axis and the last column sits at the far end; each position then passes
            // through Display.scaleX.
            int step = (Display.getSpacing(94)) / (columns - 1);
            int prevX = -1;
            int prevY = -1;
            int maxHeight = -1;

            int col;
            for (col = 0; col < columns; ++col) {
                // The maximum is taken over all columns entries, including any after the first -1;
                // it starts at -1, so an array of only -1 values leaves it at -1.
                if (heights[col] > maxHeight) {
                    maxHeight = heights[col];
                }
            }

            Display.setColor(16711680);
            // The clip starts one pixel right of the y axis, so the red line cannot draw over the
            // axis or the labels; it is reset to the full 320 by 240 screen after the loop.
            Display.g.setClip(8 + 1, 4 + sprites[0].getHeight(), 93, 55);

            for (col = 0; col < columns; ++col) {
                // an unfilled column ends the graph
                if (heights[col] == -1) {
                    break;
                }

                int x = 8 + Display.scaleX(col * step);
                // Each height is scaled so the tallest column reaches the full 55 pixel plot
                // height. If every height is 0 or -1, maxHeight is not positive, and the point is
                // placed on the baseline.
                int y = maxHeight > 0 ? top + 55 - heights[col] * 55 / maxHeight : top + 55;
                // No segment is drawn for the first point, where prevX is still -1; each later
                // point is joined to the one before it.
                if (prevX != -1 && prevY != -1 && x != -1 && y != -1) {
                    Display.drawLine(prevX, prevY, x, y);
                }

                prevX = x;
                prevY = y;
            }

            Display.g.setClip(0, 0, 320, 240);
        }
    }

    /**
     * The sprite is drawn 13 pixels left of and 3 pixels above x, y. Its mode is set to 0 first,
     * so a mode left on the shared effects[6] sprite by another routine does not carry over.
     */
    public static void drawCursor(int x, int y) {
        effects[6].setMode(0);
        effects[6].drawFrame(Display.g, 0, x - 13, y - 3, 0, 0, 0);
    }

    /**
     * Reveals menu cells one at a time across repeated calls. Cells already counted in drawnCells
     * are drawn at once; the next one waits while delay grows each call, then is drawn and
     * counted. finished is set once drawnCells reaches the array length or hits a null cell.
     * Nothing is drawn while paused.
     */
    public static void drawItemList() {
        if (paused) {
            return;
        }
        final Cell[] cells = menu.getCells();
        // The row is centred on x 160 with 21 pixel steps: with 6 cells it starts at 160 - 3 * 21
        // = 97.
        int cellX = 160 - (cells.length >> 1) * 21;
        int cellY = menu.open ? 172 : 91;

        // After this loop cellX is the position of the next cell to be revealed.
        for (int index = 0; index < drawnCells; ++index) {
            ItemRenderer.draw(Display.g, cells[index], 0, cellX, cellY);
            cellX += 21;
        }

        boolean slowReveal = false;
        // If any selected slot holds kind 5, delay grows by 8 instead of 15 per call, so each
        // reveal takes longer.
        for (int slot = 0; slot < 9; ++slot) {
            if (menu.isSelected(slot) && menu.slots[slot].kind == 5) {
                slowReveal = true;
            }
        }

        // The length check runs before cells[drawnCells] is read, so the || order keeps the index
        // inside the array.
        if (drawnCells >= cells.length || cells[drawnCells] == null) {
            finished = true;
            return;
        }
        // delay is compared with the x of the cell about to appear, so cells further right wait
        // longer. For the first of 6 cells at x 97, delay runs 0, 15, ... 90 over seven calls that
        // draw frame 3 of effects[4] as a placeholder, and the eighth call, with delay 105, draws
        // the cell.
        if (delay < cellX) {
            effects[4].drawFrame(Display.g, 3, cellX, cellY, 0, 0, 0);
            if (slowReveal) {
                delay += 8;
                return;
            }

            delay += 15;
            return;
        }
        ItemRenderer.draw(Display.g, cells[drawnCells], 0, cellX, cellY);
        // delay restarts at 0, and the next cell is 21 pixels further right, so it waits a little
        // longer than this one did.
        delay = 0;
        ++drawnCells;
        // An animation is started as a cell lands only in menu states 3, 4 and 5; its volume
        // argument is 100 when soundOn is set and 0 otherwise.
        if (menu.getState() == 4 || menu.getState() == 5 || menu.getState() == 3) {
            startAnim(0, 26, 1, soundOn ? 100 : 0, 0);
        }
    }

    public static void drawTextPanel() {
        // Nothing is drawn while paused or when pendingText is null.
        if (pendingText != null && !paused) {
            Sprite frameSprite = icons[18];
            int screenHeight = Display.getHeight();
            short[] lines;
            // The text is wrapped to 240 pixels, and the first element of the returned array sets
            // the box height below.
            lines = sprites[4].wrap(pendingText, 240, screenHeight);
            int lineHeight;
            lineHeight = sprites[4].getHeight();
            // With lines[0] 2, font height 10 and line spacing 2, the box is 3 * 12 = 36 pixels
            // tall and starts at y 91 - 18 = 73, so the text stays centred on y 91.
            int boxHeight = (lines[0] + 1) * (lineHeight + sprites[4].getLineSpacing());
            int boxY = 91 - (boxHeight >> 1);
            Display.setColor(0);
            Display.fillRect(0, boxY, Display.getWidth(), boxHeight);
            Display.setColor(16777215);
            // Frames 6 and 7 of icons[18] are drawn centred on the top and bottom edges of the
            // box.
            frameSprite.setMode(1);
            frameSprite.drawFrame(Display.g, 6, Display.getWidth() >> 1, boxY, 1);
            frameSprite.drawFrame(Display.g, 7, Display.getWidth() >> 1, boxY + boxHeight, 1);
            drawText(sprites[4], 0, pendingText, Display.getWidth() >> 1, 91, 240, Display.getHeight(), 0, 3);
        }
    }

    /*
     * ******************************************************************
     * Draw a dialog prompt with custom text and two choices
     *
     * @param msg - dialog text
     * @param choice0 - choice 0 text
     * @param choice1 - choice 1 text
     * @param align - true puts the cursor on choice 0, false on choice 1
     * ******************************************************************
     */
    public static void showDialog(String msg, String choice0, String choice1, boolean align) {
            // A newline and a space are appended before wrapping and drawing, so both the box size
            // and the drawn text include that extra line.
            msg = msg + "\n ";
        // All drawing happens only while dialogOpen is set, and the flag is cleared at the end, so
        // one call paints the dialog once and later calls do nothing until the flag is set again.
        if (dialogOpen) {

            Sprite font = sprites[2];
            Sprite frameSprite = icons[18];
            int lineHeight = font.getHeight();
            // Dialog rows are spaced 7 pixels wider than the font's own line spacing.
            int spacing = font.getLineSpacing() + 7;

            // dialogLines is shared state; the message is wrapped to the screen width minus an 8
            // pixel margin on each side.
            dialogLines = font.wrap(msg, Display.getWidth() - 8 * 2, Display.getHeight());

            // offset first holds the box height: the wrapped line count plus 4 rows, leaving room
            // for the two choices. With dialogLines[0] 2, height 10 and spacing 9, it is 6 * 19 =
            // 114.
            int offset = (dialogLines[0] + 4) * (lineHeight + spacing);
            // Shift binds looser than subtraction, so this is (screen height - offset) / 2; for a
            // 240 pixel screen and a 114 pixel box, boxY is 63.
            int boxY = Display.getHeight() - offset >> 1;

            Display.clearRect(0, boxY, Display.getWidth(), offset);
            Display.g.setColor(1180977);
            Display.g.fillRect(0, boxY, Display.getWidth(), offset);

            frameSprite.setMode(1);
            frameSprite.drawFrame(Display.g, 6, Display.getWidth() >> 1, boxY, 1);
            frameSprite.drawFrame(Display.g, 7, Display.getWidth() >> 1, boxY + offset - 1, 1);
            // offset is reused as the y of the first text row, half a row below the box top.
            offset = boxY + (lineHeight + spacing >> 1);

            int choiceY;
            // choiceY sits below all message rows plus two extra spacings; the second choice is
            // drawn lineHeight + 2 * spacing further down.
            choiceY = offset + (lineHeight + spacing) * dialogLines[0] + (spacing << 1);

            // align picks which choice the cursor is placed beside, 7 pixels above that choice's
            // y, and which choice text font.setText receives.
            if (align) {
                font.setText(choice0);
                setCursorY(choiceY - 7);
            } else {
                font.setText(choice1);
                setCursorY(choiceY + (lineHeight + spacing * 2) - 7);
            }

            // The message is drawn centred in a width 16 pixels narrower than the screen, with a
            // height argument of three rows.
            drawText(sprites[2], 0, msg, Display.getWidth() >> 1, offset, Display.getWidth() - 16, (lineHeight + spacing) * 3, 0, 17);
            font.setMode(0);
            font.drawText(Display.g, choice0, Display.getWidth() >> 1, choiceY, 17);
            font.setMode(0);
            font.drawText(Display.g, choice1, Display.getWidth() >> 1, choiceY + (lineHeight + spacing * 2), 17);
            // Clearing the flag here is what limits the dialog to a single paint per opening.
            dialogOpen = false;
            Display.clearRect(0, 0, Display.getWidth(), Display.getHeight());
            font.setMode(0);
        }
    }

    /*
     * ******************************************************************
     * Draw and blit frame to the screen
     * ******************************************************************
     */
    public static void drawFrame() {
        // originalGraphics holds Display.g whenever it is temporarily pointed at another target,
        // so it can be put back.
        Graphics originalGraphics;

        // Nothing is drawn unless needsRedraw is set or some dirty bit is set; both are cleared at
        // the end of a full pass.
        if (!needsRedraw && dirty == 0) {
            return;
        }
        // Dirty bit 0x10 rebuilds slots 0, 2 and 7 on the offscreen buffer: Display.g is swapped
        // to offscreen so the GameScreen helpers, which are handed Display.g, draw there, and it
        // is restored afterwards.
        if ((dirty & 0x10) != 0) {
            originalGraphics = Display.g;
            Display.g = offscreen;

            GameScreen.releaseResources(Display.g);

            for (int slot = 0; slot < 9; ++slot) {
                if (slot == 0 || slot == 2 || slot == 7) {
                    // drawnFlags records each slot by its bit, e.g. slot 7 sets 1 << 7 = 128.
                    drawnFlags |= 1 << slot;
                    GameScreen.drawSlotBox(Display.g, slot, false);
                }
            }

            Display.g = originalGraphics;
        }

        Display.g.drawImage(background, 0, 0, 0);
        effects[8].drawFrame(Display.g, 0, 160 - 2, 20, 0, 0, 0);
        originalGraphics = Display.g;
        // The cell row is centred on 160 with 22 pixel steps; cellX only advances for cells that
        // were drawn, so null or invisible cells leave no gap.
        int cellX = 160 - (cells.length >> 1) * 22;

        // lockFadeAlpha here is only the index into cells.
        for (int lockFadeAlpha = 0; lockFadeAlpha < cells.length; ++lockFadeAlpha) {
            Cell cell;
            if ((cell = cells[lockFadeAlpha]) != null && cell.isVisible()) {
                // Active cells use frame row * 4 + col of icons[21]; a cell at row 1, col 2 gives
                // frame 6. Inactive cells use frame 3 of icons[22].
                int frame = cell.isActive() ? (cell.getRow() << 2) + cell.getCol() : 3;
                // Hidden cells are drawn 5 pixels higher than the others.
                int offsetY = cell.isHidden() ? -5 : 0;
                int iconIndex = cell.isActive() ? 21: 22;
                icons[iconIndex].drawFrame(originalGraphics, frame, cellX, offsetY + 64 + 3, 0, 0, 0);
                cellX += 22;
            }
        }

        // With a popup, slots are drawn with true. In phase 0 they are drawn with false only on
        // subPhase 0 before page 6; otherwise with true plus one effects[0] frame per slot. In
        // other phases no slot drawing happens here.
        if (showingPopup) {
            GameScreen.drawSlots(Display.g, true);
        } else if (phase == 0) {
            if (subPhase == 0 &&  pageIndex < 6) {
                GameScreen.drawSlots(Display.g, false);
            } else {
                GameScreen.drawSlots(Display.g, true);
                Graphics target = Display.g;

                for (int slot = 0; slot < 9; ++slot) {
                    // positions holds x, y pairs, so slot 3 reads entries 6 and 7.
                    final int x = positions[slot << 1];
                    final int y = positions[(slot << 1) + 1];

                    sprites[0].setMode(0);
                    effects[0].drawFrame(target, itemIndex[slot], x, y, 0);
                }

                effects[0].drawFrame(target, 0, 160, 60, 0);
            }
        }

        int slot;

        // For slots 0, 2 and 7, a positive item count is drawn as formatted money text at base
        // offset plus offset.
        for (slot = 0; slot < 9; ++slot) {
            if (slot == 0 || slot == 2 || slot == 7) {
                drawnFlags |= 1 << slot;
                Graphics target = Display.g;
                int index = slot;

                if (GameState.itemCounts[index] > 0) {
                    // baseOffsets and offsets are both x, y pairs indexed like positions, so slot
                    // 2 reads entries 4 and 5 of each.
                    int x = baseOffsets[index << 1] + offsets[index << 1];
                    final int y = baseOffsets[(index << 1) + 1] + offsets[(index << 1) + 1];

                    sprites[0].setMode(0);
                    String text = GameScreen.formatMoney(GameState.itemCounts[index]);
                    sprites[0].drawText(target, text, x, y, 33);
                }
            }
        }

        // The button frame is shown only in phase 0, subPhase 0.
        if (phase == 0 && subPhase == 0) {
            buttons[3].drawFrame(Display.g, 5, 228, 111, 0, 0, 0);
        }

        // The lower strip from y 141 is clipped, repainted with the background, then filled with a
        // solid colour before the label and page text go on it; the clip returns to the full
        // screen only at the end.
        Display.g.setClip(0, 141, 320, 99);
        Display.g.drawImage(background, 0, 0, 0);
        Display.g.setColor(1180977);
        Display.g.fillRect(0, 141, 320, 99);

        // Popups use label index 13; otherwise the index is 519 plus pageOffset. The 512 argument
        // is not read by drawLabel.
        if (showingPopup) {
            drawLabel(Display.g, 512, 13);
        } else {
            drawLabel(Display.g, 512, 519 + pageOffset);
        }

        // Exceptions from flushPage are swallowed, so the rest of the frame still draws and the
        // redraw flags still clear.
        try {
            flushPage();
        } catch (Exception ignored) {
        }

        // The next-page marker is drawn only when a later page exists.
        if (pageIndex < pages.length - 1) {
            effects[0].drawFrame(Display.g, 24, 180, 225, 0);
        }

        // The counter is 1-based: pageIndex 0 of 3 pages reads 1/3.
        sprites[0].drawText(Display.g, pageIndex + 1 + "/" + pages.length, 320 / 2, 239, 33);
        // setNextState(4, -1) runs before the overlay is drawn; any exception from either call is
        // swallowed for the same reason as above.
        try {
            GameScreens2.setNextState(4, -1);
            GameScreens2.drawOverlay();
        } catch (Exception ignored) {
        }

        // Clearing both flags here makes the early return at the top skip later calls until
        // something marks the frame again.
        needsRedraw = false;
        dirty = 0;
        Display.g.setClip(0, 0, 320, 240);
    }

    /**
     * Draws a 160 by 3 pixel bar at 80, 207 and fills the part for progress out of max: progress 3
     * of max 4 fills 160 * 3 / 4 = 120 pixels. At or past max the full width is filled. The
     * outline is drawn last so it sits on top of the fill.
     */
    public static void drawProgressBar(int progress, int max) {
        Display.setColor(16777215);
        Display.fillRect(80, 207, 160, 3); //progress bar width: 160, height 3
        if (progress < max) {
            Display.setColor(3653832);
            // The multiply happens before the integer division, so the fill grows in proportion
            // to progress for any max. A max of 0 or less throws here unless progress is already
            // at or past max.
            Display.fillRect(80, 207, 160 * progress / max, 3);
        } else {
            Display.setColor(3653832);
            Display.fillRect(80, 207, 160, 3);
        }
        Display.setColor(0);
        Display.drawRect(80, 207, 160, 3);
    }

    public static void drawBackground() {
        // Copies the background image to the top-left corner of the current target.
        Display.g.drawImage(background, 0, 0, 0);
    }

    /*
     * ****************************************************************** Draw bottom bar sign
     * ******************************************************************
     */
    public static void drawBottomBar(int y, int speed, boolean confirm, int animPart) {
        // Two branches: while the inventory is busy or the menu is locked, drawing happens only if
        // the inventory is busy, with effects[3] switched to mode 1 and restored at the end;
        // otherwise the same steps run with the sprite's current mode. y and speed are not read.
        Cell[] cells;
        Sprite sprite;
        int savedMode;

        sprite = sprites[4];

        if (inventory.isBusy() || menu.locked) {
            if (inventory.isBusy()) {
                cells = inventory.getCells();
                savedMode = effects[3].getMode();
                effects[3].setMode(1);

                // Without confirm, timer counts up by the frame delta, unless dialogMode is 2, 3
                // or 4, which instead clears canContinue. The increment stops once timer passes
                // 2000, so it never grows more than one frame delta past that.
                if (!confirm) {
                    if (dialogMode == 2 || dialogMode == 3 || dialogMode == 4) {
                        canContinue = false;
                    } else {
                        if (timer <= 2000) {
                            timer += Display.frameDelta;
                        }
                        // From 2000 on, GameScreen.toggleBlink(1000) is called on every frame.
                        if (timer >= 2000) {
                            GameScreen.toggleBlink(1000);
                        }
                    }

                    // style 1 uses frame 54 of effects[3] and other styles frame 0, both at 160,
                    // 238.
                    if (style == 1) {
                        effects[3].drawFrame(Display.g, 54, 160, 238, 0, 0, 0);
                    } else {
                        effects[3].drawFrame(Display.g, 0, 160, 238, 0, 0, 0);
                    }

                    // Prompt text 13 is shown only after timer reaches 2000 with nothing selected,
                    // canContinue set, not ready, subScreen other than 1 and not paused. The
                    // font's line spacing is saved and put back around drawText.
                    if (selected == -1 && timer >= 2000 && canContinue && !ready && subScreen != 1 && !paused) {
                        int spacing = sprite.getLineSpacing();
                        drawText(sprite, 0, Display.getText(13), 160, 225, 5 + 80, 64 + 1, 0, 3);
                        sprite.setLineSpacing(spacing);
                    }
                } else {
                    // With confirm, timer goes back to zero, so the prompt wait starts over the
                    // next time confirm is false.
                    if (timer > 0) {
                        timer = 0;
                    }

                    if (style == 1) {
                        // A positive animPart moves to the next frame: 55 instead of 54, or 1
                        // instead of 0.
                        effects[3].drawFrame(Display.g, animPart > 0 ? 55 : 54, 160, 238, 0, 0, 0);
                    } else {
                        effects[3].drawFrame(Display.g, animPart > 0 ? 1 : 0, 160, 238, 0, 0, 0);
                    }

                    if (animPart > 0) {
                        // Each cell's frame is 2 + row * 4 + animPart - 1, so row 1 with animPart
                        // 2 gives frame 7. Cells are placed 15 pixels apart around 160: index 0 at
                        // 145, index 1 at 160, index 2 at 175. Style 0 draws only indexes 0 and 1.
                        for (int index = 0; index < inventory.cells.length; ++index) {
                            if (style != 0 || index <= 1) {
                                int frame = 2 + (cells[index].getRow() << 2) + (animPart - 1);
                                // The column, minus one, is passed to setFrame before each draw.
                                effects[3].setFrame(cells[index].getCol() - 1);
                                effects[3].drawFrame(Display.g, frame, 160 - (1 - index) * 15, 238, 0, 0, 0);
                            }
                        }
                    }
                }

                // Restoring the saved mode keeps the mode 1 switch from affecting later users of
                // effects[3].
                effects[3].setMode(savedMode);
            }
        } else {
            // Same sequence as the busy branch, but with effects[3] in its current mode, an early
            // return in place of the nested prompt check, a null check on cells, and the timer
            // reset only when animPart is not positive.
            cells = inventory.getCells();
            if (!confirm) {
                if (dialogMode == 2 || dialogMode == 3 || dialogMode == 4) {
                    canContinue = false;
                } else {
                    if (timer <= 2000) {
                        timer += Display.frameDelta;
                    }

                    if (timer >= 2000) {
                        GameScreen.toggleBlink(1000);
                    }
                }

                if (style == 1) {
                    // 218 + 20 is the same y of 238 used by the other bottom bar frames.
                    effects[3].drawFrame(Display.g, 54, 160, 218 + 20, 0, 0, 0);
                } else {
                    effects[3].drawFrame(Display.g, 0, 160, 218 + 20, 0, 0, 0);
                }

                if (selected != -1 || timer < 2000 || !canContinue || ready || subScreen == 1 || paused) {
                    return;
                }

                int spacing = sprite.getLineSpacing();
                drawText(sprite, 0, Display.getText(13), 160, 225, 5 + 80, 64 + 1, 0, 3);
                sprite.setLineSpacing(spacing);
            } else {
                if (animPart <= 0) {
                    if (timer > 0) {
                        timer = 0;
                    }
                }

                if (style == 1) {
                    effects[3].drawFrame(Display.g, animPart > 0 ? 55 : 54, 160, 238, 0, 0, 0);
                } else {
                    effects[3].drawFrame(Display.g, animPart > 0 ? 1 : 0, 160, 238, 0, 0, 0);
                }

                // Without a positive animPart or any cells, only the base frame above is shown.
                if (animPart <= 0 || cells == null) {
                    return;
                }

                for (int index = 0; index < inventory.cells.length; ++index) {
                    if ((style != 0 || index <= 1) && cells[index] != null) {
                        int frame = 2 + (cells[index].getRow() << 2) + (animPart - 1);
                        effects[3].setFrame(cells[index].getCol() - 1);
                        effects[3].drawFrame(Display.g, frame, 160 - (1 - index) * 15, 238, 0, 0, 0);
                    }
                }
            }
        }
    }

    /*
     * ******************************************************************
     * Draw stats table
     * ******************************************************************
     */
    public static void drawStatsTable() {
        // Draws a half-width table in the top-left corner: a header with text 336, then one row
        // per slot with a positive level or count, walking ItemRenderer.order from index 8 down to
        // 0. Nothing is drawn when state[4] is 2.
        if (state[4] == 2) {
            return;
        }

        int width;
        Sprite font;
        font = sprites[0];
        int textHeight = font.getTextHeight();
        int spacing = font.getLineSpacing();
        int rowHeight = textHeight + spacing;
        // The menu is refreshed before its selection is counted, so the count reflects the current
        // slots.
        menu.refresh();

        // The body is sized by the number of selected slots: 3 selected with a row height of 12
        // and spacing 2 gives 3 * 12 + 2 = 38 pixels below the header.
        int selectedCount = 0;
        for (int index = 0; index < menu.slots.length; ++index) {
            if (menu.isSelected(index)) {
                ++selectedCount;
            }
        }

        width = Display.getWidth() / 2;
        // The header height is the text height plus spacing above and below; its text is centred
        // at headerMid.
        int headerHeight = textHeight + spacing * 2;
        int headerMid = headerHeight / 2;

        Display.g.setColor(0);
        Display.g.fillRect(0, 0, width, headerHeight);
        Display.g.setColor(28800);
        Display.g.fillRect(0, headerHeight, width, rowHeight * selectedCount + spacing);
        Display.g.setColor(16776960);
        Display.g.drawRect(0, 0, width, headerHeight + rowHeight * selectedCount + spacing);
        drawText(font, 2, Display.getText(336), width / 2, headerMid, 3);

        // Rows start one spacing below the header and move down by rowHeight for each row actually
        // drawn.
        int rowY = headerHeight + spacing;

        for (int index = 8; index >= 0; --index) {
            int slot = ItemRenderer.order[index];
            if (menu.slots[slot] != null && (menu.slots[slot].getLevel() > 0 || menu.slots[slot].getCount() > 0)) {
                int color;
                // Locked slots use colour 2 and the others colour 0, for both the name and the
                // value.
                if (menu.slots[slot].isLocked()) {
                    color = 2;
                } else {
                    color = 0;
                }

                // The name is drawn near the left edge at x 2 and the formatted value 2 pixels
                // inside the table's right edge.
                drawText(font, color, menu.slots[slot].getName(), 2, rowY, 20);
                String text = formatNumber(menu.slots[slot].value);

                char lastChar = text.charAt(text.length() - 1);

                drawText(font, color, text, width - 2, rowY, 24);
                rowY += rowHeight;
            }
        }
    }

    /**
     * Animates a horizontal banner across calls. While bannerActive, bannerPos rises by one each
     * call until it passes bannerMax + 2, then bannerClosing makes it fall, and once it drops
     * below zero the banner turns off. Position 0 draws the frame pieces at the sides; from 1 up a
     * band opens around cx, up to 15 pixels each way; above 2 frame bannerId of banner is drawn.
     */
    public static void drawBanner() {
        Graphics g;
        g = Display.g;
        Sprite frameSprite;
        frameSprite = icons[18];
        if (bannerActive) {
            if (bannerClosing) {
                --bannerPos;
                if (bannerPos < 0) {
                    bannerPos = 0;
                    bannerActive = false;
                }
            } else {
                ++bannerPos;
                // With bannerMax 10 the position climbs to 13, is clamped back to 12 and closing
                // starts on the same call.
                if (bannerPos > bannerMax + 1 + 1) {
                    bannerPos = bannerMax + 1 + 1;
                    bannerClosing = true;
                }
            }

            int extent;
            // cx is the band's vertical centre: 85 plus bannerOffset.
            int cx = 75 + bannerOffset;
            cx += 10;

            // bannerPos is never negative here, so this branch runs at 0 and extent is 0; on a 320
            // pixel screen the pieces are then drawn at x -160 and 480.
            if (bannerPos < 1) {
                extent = bannerPos * 160;
                // Screen 34 uses mode 3 for the frame pieces, all other screens mode 1.
                if (Display.currentScreen == 34) {
                    frameSprite.setMode(3);
                } else {
                    frameSprite.setMode(1);
                }
                int half = Display.getWidth() >> 1;
                frameSprite.drawFrame(g, 6, extent - half, cx - 1 + 4, 1);
                frameSprite.drawFrame(g, 7, half + Display.getWidth() - extent, cx + 1 + 4, 1);
            } else {
                // Each step past 1 adds 160 pixels, so at bannerPos 1 the band has zero height and
                // from 2 onward its half-height is already clamped to 15, giving a 30 pixel band.
                extent = (bannerPos - 1) * 160;
                if (extent > 15) {
                    extent = 15;
                }

                g.setColor(1064527);
                g.fillRect(0, cx - extent, 320, extent << 1);

                if (Display.currentScreen == 34) {
                    frameSprite.setMode(3);
                } else {
                    frameSprite.setMode(1);
                }
                frameSprite.drawFrame(g, 6, Display.getWidth() >> 1, cx - extent - 4, 1);
                frameSprite.drawFrame(g, 7, Display.getWidth() >> 1, cx + extent + 4, 1);
            }

            // The banner frame appears only once the band is fully open.
            if (bannerPos > 2) {
                banner.setMode(0);
                banner.drawFrame(g, bannerId, 320 >> 1, cx - 2, 3);
            }
        }

    }

    public static void advanceTick() {
        final int CYCLE = 120;

        // blinkTick counts 0 to 119 and wraps back to 0 on the next call.
        blinkTick = (blinkTick + 1) % CYCLE;
    }

    /**
     * Draws the page in one of two ways depending on menu.open, then the menu on top. With the
     * menu closed, redraw bit 1 repaints the buffer and effects[8] onto offscreen and draws the
     * menu once, and bit 32 redraws only the effects frame. With it open, bit 1 draws two
     * menuSprites onto offscreen and stores the lower sprite's mode in bgColor. Each bit is
     * cleared once handled.
     */
    public static void drawPage() {
        if (!menu.open) {
            if ((GameState.redrawFlags & 1) == 1) {
                drawBuffer();
                GameState.effects[8].drawFrame(offscreen, 0, 160 - 2, 28 + 6, 0, 0, 0);
                menu.draw(Display.g, 1, -1);
                GameState.redrawFlags &= ~1;
            }

            // In menu state 1 with a cursor set, a 54 by 42 area at x 133 of the buffer is
            // refreshed under a clip that goes back to the full screen afterwards.
            if (menu.getState() == 1 && menu.cursor != -1) {
                offscreen.setClip(133, 0, 54, 42);
                GameState.drawBuffer();
                offscreen.setClip(0, 0, 320, 240);
            }

            if ((redrawFlags & 32) == 32) {
                effects[8].drawFrame(offscreen, 0, 158, 28 + 6, 0, 0, 0);
                redrawFlags &= ~32;
            }

            Display.g.drawImage(GameState.background, 0, 0, 0);
        } else {
            Graphics previousGraphics = Display.g;
            // Display.g points at offscreen only while the two sprites are drawn, then it is
            // restored.
            Display.g = offscreen;

            if ((redrawFlags & 1) == 1) {
                redrawFlags &= ~1;
                Sprite topSprite = GameState.menuSprites[6];
                Sprite bottomSprite = GameState.menuSprites[2];

                topSprite.drawFrame(Display.g, 0, Display.getWidth() / 2, 0, 0, 0, 0);
                // bgColor indexes Colors.palette for the lower fill below, so it keeps its last
                // value on calls where bit 1 is clear.
                bgColor = bottomSprite.getMode();
                bottomSprite.drawFrame(Display.g, 0, Display.getWidth() / 2, 140 - bottomSprite.getFrameWidth(0), 0, 0, 0);
            }

            Display.g = previousGraphics;

            previousGraphics.drawImage(background, 0, 0, 0);

            Display.g.setColor(Colors.palette[bgColor]);
            Display.g.fillRect(0, 140, 320, 180);
        }

        // The menu is drawn only when not paused and subScreen is outside 18 to 22; its overlay is
        // added first in menu states 3 to 6, while not animating, and when subScreen is neither 5
        // nor 6.
        if (!paused && (subScreen < 18 || subScreen > 22)) {
            if (subScreen != 6 && subScreen != 5 && !menu.isAnimating() && menu.getState() >= 3 && menu.getState() <= 6) {
                menu.drawOverlay(Display.g);
            }

            menu.draw(Display.g);
        }
    }

    /**
     * Fills a triangle with one-pixel lines whose length changes by 2 per step while moving one
     * pixel at a time. Directions 0 and 2 grow from length 1 up to height as the start moves back
     * one pixel, keeping the lines centred; directions 1 and 3 shrink from height toward 0 as the
     * start moves forward. Other direction values and a height below 1 draw nothing.
     */
    public static void fillWedge(int direction, int x, int y, int height, int color) {
        if (height < 1) {
            return;
        }

        Display.setColor(color);

        int length;
        int pos;
        switch (direction) {
        case 0:
            length = 1;

            // For height 5, vertical lines at x, x + 1 and x + 2 span y + 2 to y + 3, y + 1 to y +
            // 4 and y to y + 5; the loop stops when length reaches 7.
            for (pos = y + (height >> 1); length <= height; pos -= 1) {
                Display.drawLine(x, pos, x, pos + length);
                length += 2;
                x += 1;
            }

            return;
        case 1:
            // For height 5, lines of length 5, 3 and 1 start at y, y + 1 and y + 2 while x moves
            // right, so both ends close in by one pixel per column.
            for (length = height; length > 0; y += 1) {
                Display.drawLine(x, y, x, y + length);
                length -= 2;
                x += 1;
            }

            return;
        case 2:
            length = 1;

            // Same as direction 0 turned sideways: horizontal lines that grow downward from y,
            // starting at x plus half the height.
            for (pos = x + (height >> 1); length <= height; y += 1) {
                Display.drawLine(pos, y, pos + length, y);
                length += 2;
                pos -= 1;
            }

            return;
        case 3:
            // Same as direction 1 turned sideways: horizontal lines that shrink as y moves down.
            for (length = height; length > 0; x += 1) {
                Display.drawLine(x, y, x + length, y);
                length -= 2;
                y += 1;
            }
            break;
        }
    }

    /*
     * ******************************************************************
     * Restart current level
     * ******************************************************************
     */
    public static void restartLevel() {
        // pendingScreen is set before setScreen(8), which resets lastSlot and calls beginLevel(0);
        // needsRedraw makes the next drawFrame pass repaint.
        pendingScreen = 2;
        GameScreens2.setNextState(-1, -1);
        needsRedraw = true;
        setScreen(8);
    }

    public static void checkCompletion() {
        // checkpoint and needsRedraw are set only when data exists, levelData entry 375 is 1,
        // entry 388 equals current, and entries 371, 377 and 376 match state 0, 6 and 5. Otherwise
        // nothing changes, and neither flag is cleared here.
        if (hasData() && GameState.levelData[current][375] == 1 && current == GameState.levelData[current][388]
                && GameState.levelData[current][371] == GameState.state[0] && GameState.levelData[current][377] == GameState.state[6]
                && GameState.levelData[current][376] == GameState.state[5]) {
            checkpoint = true;
            needsRedraw = true;
        }
    }

    // cursor
    public static void setupCursor() {
        // levelSlot is offset by 5, so it must be at least 5 and menuItems needs an entry at
        // levelSlot - 5; loadSettings sets levelSlot to 5 before calling this, which gives index
        // 0.
        int slot = levelSlot - 5;

        menuItems[slot].setSlot(GameState.stepIndex);
        menuItems[slot].setValue(slotCount);

        cursorMenu.setItem(menuItems[slot]);
        // cursorPos is reset to 0 after the focus is set, so the cursor starts on the first
        // position.
        cursorMenu.setFocus(0, 1);
        cursorPos = 0;
    }

    public static void loadImages() {
        // The font at fonts[fontIndex] is set and stored in currentFont, texts 0 to 17 are cached
        // into labels, then the same font is set again with 2 as its second argument.
        Display.setFont(GameState.currentFont = fonts[GameState.fontIndex], 0);

        for (int i = 0; i < 18; i++) {
            labels[i] = Display.getText(i);
        }

        Display.setFont(GameState.currentFont, 2);
    }

    /**
     * Clears and fills the whole screen; index is not read.
     */
    public static void clearScreen(int index) {
        Display.setColor(0);
        Display.clearRect(0, 0, Display.getWidth(), Display.getHeight());
        Display.fillRect(0, 0, Display.getWidth(), Display.getHeight());
    }

    /**
     * Derives the stat fields from rawStats as integer percentages truncated toward zero. statB is
     * entry 9 as a share of entry 8, statC is entry 10 over entry 0, statD, statE and statF split
     * entry 10 into the shares of entries 11, 12 and 13, and statH is entries 4 to 7 over entry 14
     * minus entry 1. Each share is 0 when its guarding count is not positive.
     */
    public static void computeStats() {

        GameState.statA = GameState.rawStats[0];

        if (GameState.rawStats[8] > 0) {
            // With rawStats[9] 3 and rawStats[8] 7, statB is 300 / 7 = 42.
            GameState.statB = GameState.rawStats[9] * 100 / GameState.rawStats[8];
        } else {
            GameState.statB = 0;
        }

        if (GameState.rawStats[10] > 0) {
            GameState.statC = GameState.rawStats[10] * 100 / GameState.rawStats[0];
        } else {
            GameState.statC = 0;
        }

        if (GameState.rawStats[10] > 0) {
            GameState.statD = GameState.rawStats[11] * 100 / GameState.rawStats[10];
            GameState.statE = GameState.rawStats[12] * 100 / GameState.rawStats[10];
            GameState.statF = GameState.rawStats[13] * 100 / GameState.rawStats[10];

            // give the rounding remainder to the last non-zero share
            int sum;
            // Any shortfall below 100 is added to statF, or to statE when statF is 0; a sum of 100
            // or more is left as it is. Shares 33, 33 and 33 sum to 99, so statF becomes 34.
            if ((sum = GameState.statD + GameState.statE + GameState.statF) < 100) {
                if (GameState.statF > 0) {
                    GameState.statF += 100 - sum;
                } else {
                    GameState.statE += 100 - sum;
                }
            }
        } else {
            GameState.statD = GameState.statE = GameState.statF = 0;
        }

        // statG always equals statC after this call.
        GameState.statG = GameState.statC;

        if (GameState.rawStats[14] > 0) {
            int amount = GameState.rawStats[14];
            // remaining is rawStats[14] minus rawStats[1], and amount is reused for the sum of
            // entries 4 to 7. With rawStats[14] 50, rawStats[1] 10 and a sum of 8, statH is 800 /
            // 40 = 20.
            int remaining = amount - GameState.rawStats[1];
            amount = GameState.rawStats[4] + GameState.rawStats[5] + GameState.rawStats[6] + GameState.rawStats[7];
            if (remaining > 0) {
                GameState.statH = amount * 100 / remaining;
            } else {
                GameState.statH = 0;
            }
        } else {
            GameState.statH = 0;
        }
    }

    /*
     * ******************************************************************
     * Reset a save slot
     * ******************************************************************
     */
    public static void resetSlot(int index) {
        // Slot cards are cleared only for the active slot; the name is emptied and the shared
        // flags and counters below are reset whatever the index, before GameState clears the entry
        // and slot data.
        if (index == current) {
            GameScreens2.clearSlotCards();
        }

        slotNames[index] = "";
        entryCount = 0;
        sortMode = 0;
        kind = 0;
        GameState.savedFlag = false;
        GameState.dirtyFlag = false;
        GameState.failedFlag = false;
        GameState.busyFlag = false;
        ready = false;
        GameState.clearEntry(index);
        GameState.clearSlot(index);
    }

    public static void setScreen(int screen) {
        // transition is reset on every switch, and prevScreen keeps the screen being left for the
        // checks below.
        transition = 0;
        prevScreen = Display.currentScreen;
        Display.currentScreen = screen;

        if (screen == 8) {
            lastSlot = -1;
        }

        // Screen 12 forces a redraw and resets the next state; screens 8, 26, 13 and 3 call
        // beginLevel(0); 16, 37 and 34 set needLoad.
        if (Display.currentScreen == 12) {
            needsRedraw = true;
            GameScreens2.setNextState(-1, -1);
        } else if (Display.currentScreen == 8 || Display.currentScreen == 26 || Display.currentScreen == 13 || Display.currentScreen == 3) {
            beginLevel(0);
        } else if (Display.currentScreen == 7 || (Display.currentScreen == 9 && mode == 0 && !isLocked(0) && prevScreen != 7)) {
            startAnim(0, 0, 1, soundOn ? 100 : 0, 0);
        } else if (Display.currentScreen == 16 || Display.currentScreen == 37 || Display.currentScreen == 34) {
            needLoad = true;
        }
    }

    // Count the set flag bits listed for the given slot
    public static int countFlags(int slot) {
        int result = 0;

        // slotMap[slot][1] is the number of bits to test; each bit is a byte, bit pair stored from
        // index 2, and its position in playerStats[current][0] is byte * 8 + bit, so a pair of 1,
        // 3 tests bit 11.
        for (int bit = 0; bit < slotMap[slot][1]; ++bit) {
            if ((GameState.playerStats[current][0] >> (slotMap[slot][2 + (bit << 1)] << 3) + slotMap[slot][2 + (bit << 1) + 1] & 1) == 1) {
                ++result;
            }
        }
        return result;
    }

    /*
     * ******************************************************************
     * Get the label for custom entry type
     *
     * @param index - entry number
     * @return final string
     * ******************************************************************
     */
    public static String getEntryLabel(int index) {
        String label;
        // The entry's kind in column 0 picks how the label is built; kinds without a case get the
        // placeholder text.
        switch (entries[index][0]) {
            case 7:
                // Text 244 is used when state[5] is 1, text 245 otherwise.
                if (state[5] != 1) {
                    label = Display.getText(245);
                } else {
                    label = Display.getText(244);
                }
                break;
            case 15:
            case 16:
            case 17: {
                // Kinds 15 to 17 map to slot names 0 to 2, with text 87 as the fallback for a null
                // or empty name; kinds 21 to 23 do the same with text 89.
                int slot = entries[index][0] - 15;
                label = slotNames[slot];
                if (label == null || label.length() == 0) {
                    label = Display.getText(87);
                }
                break;
            }
            case 18:
                label = Display.getText(110);
                // Building this label also zeroes column 3 of entry 23, so reading the label
                // changes state.
                GameState.entries[23][3] = 0;
                break;
            case 20:
                // Unlike cases 15-17 and 21-23, there is no null check here, so slotNames[current]
                // must be non-null.
                label = slotNames[current];

                if (label.length() == 0) {
                    // An empty name becomes text 89 followed by the 1-based slot number, so slot 2
                    // shows 3.
                    label = Display.getText(89) + " " + (current + 1);
                }
                break;
            case 21:
            case 22:
            case 23: {
                int slot = entries[index][0] - 21;
                label = slotNames[slot];
                if (label == null || label.length() == 0) {
                    label = Display.getText(89);
                }
                break;
            }
            case 30:
                label = "(LEVEL INFO)";
                break;
            case 31:
                label = formatNumber(getStat(1));
                break;
            case 32:
                label = formatNumber(getStat(3));
                break;
            case 33:
                label = formatNumber(getStat(4));
                break;
            case 42:
                if (state[5] == 0) {
                    // money is appended directly after text 300 with no separator.
                    label = Display.getText(300) + money;
                } else {
                    label = Display.getText(321);
                }
                break;
            case 44:
                // Shows columns 4 and 5 of the priceTable row chosen by state[6], formatted and
                // wrapped as (a - b).
                label = "(" + formatNumber(priceTable[GameState.state[6]][4]) + " - " + formatNumber(priceTable[GameState.state[6]][5])
                        + ")";
                break;
            case 45:
                if (Display.currentScreen != 16) {
                    label = Display.getText(303) + " " + formatNumber(playerStats[current][1]);
                    break;
                }
                label = Display.getText(303) + " " + formatNumber(playerStats[current][1]);
                break;
            case 49:
                // Modes 51, 53, 55 and 59 get texts 361 to 364; every other mode gets text 360.
                switch (mode) {
                    case 51:
                        label = Display.getText(361);
                        break;
                    case 53:
                        label = Display.getText(362);
                        break;
                    case 55:
                        label = Display.getText(363);
                        break;
                    case 59:
                        label = Display.getText(364);
                        break;
                    default:
                        label = Display.getText(360);
                }
                break;
            case 63: {
                // Shift binds looser than subtraction, so the id steps by 3 for every 2 modes from
                // 52: modes 52 and 53 give 393, modes 54 and 55 give 396.
                int textId = 393 + (mode - 52 >> 1) * 3;
                label = Display.getText(textId);
                break;
            }
            case 64: {
                // Same stepping as kind 63, starting at text 366.
                int textId = 366 + (mode - 52 >> 1) * 3;
                label = Display.getText(textId);
                break;
            }
            case 65:
                label = Display.getText(414);
                // Like kind 18, this label zeroes column 3 of an entry, here entry 109.
                GameState.entries[109][3] = 0;
                break;
            case 66:
                label = Display.getText(413);
                break;
            case 93: {
                int textId = 489;
                Display.getText(489);

                // Text 489 is used when subPhase is 3 or phase is 2; otherwise the id is 490 +
                // subPhase * 3 + phase + 1, so subPhase 1 with phase 0 gives 494.
                if (GameState.subPhase == 3 || GameState.phase == 2) {
                    textId = 489;
                } else {
                    textId = 490 + (GameState.subPhase * 3 + GameState.phase + 1);
                }

                label = Display.getText(textId);
                break;
            }
            default:
                label = "(DYNAMIC ENTRY)";
        }
        return label;
    }

    /*
     * ******************************************************************
     * Gets the current item count
     *
     * @return item count
     * ******************************************************************
     */
    static int currentCount() {
        // When state[4] is 2 the stored lastCount is returned instead of asking the menu.
        int count;
        if (state[4] != 2) {
            count = menu.getCount();
        } else {
            count = lastCount;
        }
        return count;
    }

    /*
     * ******************************************************************
     * Get stat value
     *
     * @param index - stat index
     * @return stat, or -1 when no player is selected
     * ******************************************************************
     */
    public static int getStat(int index) {
        int value = 0;
        // -1 here means no player is selected, which callers can tell apart from a stat of 0.
        if (current == -1) {
            return -1;
        } else {
            // 20 + 5 + 3 is 28, so indexes outside 0 to 27 return 0 instead of reading the row.
            if (index >= 0 && index < 20 + 5 + 3) {
                value = playerStats[current][index];
            }

            return value;
        }
    }

    /*
     * ******************************************************************
     * Get stat value for stats screen
     *
     * @param index      - stat index
     * @param isLeftPart - get the low 16 bits instead of the high part
     * @return the stat value (low/high part)
     * ******************************************************************
     */
    private static int getStatValue(int index, boolean isLeftPart) {
        // Returns 0 when state[4] is 0 or 2. Otherwise the stat at index + 23 is read: -1 there is
        // passed through, an index outside 0 to 4 gives -1, and other values are split into their
        // low 16 bits when isLeftPart is true or shifted right by 16 otherwise. For a stored
        // 0x00320014 the two parts are 20 and 50.
        int value = -1;
        if (state[4] != 0 && state[4] != 2) {
            // This read happens before the 0 to 4 range check, so index + 23 must still lie inside
            // the stats row.
            if (playerStats[current][index + 23] == -1) {
                return -1;
            } else {
                if (index >= 0 && index < 5) {
                    if (isLeftPart) {
                        value = playerStats[current][index + 23] & 0xFFFF;
                    } else {
                        // The signed shift keeps the sign, so a negative stored value gives a
                        // negative high part.
                        value = playerStats[current][index + 23] >> 16;
                    }
                }

                return value;
            }
        }
        return 0;
    }

    /*
     * ******************************************************************
     * Get number of game maps
     *
     * @return the number of maps
     * ******************************************************************
     */
    public static int countOwned() {
        // Counts slotMap entries with at least one set flag through countFlags; in state[4] mode 0
        // the result is raised to at least 2.
        int count = 0;
        int mapState = state[4];// mode

        for (int i = 0; i < slotMap.length; ++i) {
            if (countFlags(i) != 0) {
                ++count;
            }
        }

        if (mapState == 0 && count < 2) {
            count = 2;
        }

        return count;
    }

    /*
     * ******************************************************************
     * Update state function for game states
     * ******************************************************************
     */
    public static void updateState() {
        // Unless a quit was requested or failedFlag is set, save fields are loaded and checkpoint
        // and needSave are both set.
        if (!quitRequested && !failedFlag) {
            GameScreens2.loadSaveFields();
            GameState.checkpoint = true;
            GameState.needSave = true;
        }

        // flagged needs levelData entry 369 to be 1, entry 370 non-zero and state[4] 1, and it is
        // recomputed on every call.
        GameState.flagged = (GameState.levelData[current][369] == 1 && GameState.levelData[current][370] != 0
                && GameState.state[4] == 1);

        needsRedraw = true;

        // A quit request switches to screen 12, where setScreen forces another redraw and resets
        // the next state.
        if (quitRequested) {
            setScreen(12);
        }
    }

    /*
     * ******************************************************************
     * Draw label text
     *
     * @param graphics - target graphics
     * @param mode     - unused
     * @param index    - label index
     * ******************************************************************
     */
    private static void drawLabel(Graphics graphics, int mode, int index) {
        // An index of -1 or lower draws nothing. Otherwise titleSprite gets text 512, the label
        // comes from lookupText during a popup or Display.getText otherwise, and it is drawn
        // centred at y 153.
        if (index > -1) {
            Sprite titleSprite = sprites[3];
            int titleId = 512;
            titleSprite.setText(Display.getText(titleId));
            Sprite font = sprites[0];
            String text;
            if (showingPopup) {
                text = lookupText(index);
            } else {
                int textId = index;
                text = Display.getText(index);
            }

            String line = text;
            font.setMode(0);
            font.drawText(graphics, line, Display.getWidth() >> 1, 131 + 22, 3);
        }

    }

    // -----------------------------------------------------------------------
    // Init level parameters
    // -----------------------------------------------------------------------

    public static void loadSettings() {
        // The null checks on levelData run before it is indexed, so the || order keeps missing
        // data from being read. Mode 7, missing data, or entry 950 other than 1 use a random slot
        // count and step with levelSlot 5, then bind the cursor; otherwise entries 951 to 954
        // supply the values and setupCursor is not called.
        if (GameState.mode == 7 || GameState.levelData == null || GameState.levelData[GameState.current] == null
                || GameState.levelData[GameState.current][950] != 1) {
            GameState.levelSlot = 5;
            GameState.slotCount = (byte) Display.getRandom(0, 6);
            // savedStep is set together with stepIndex so both start from the same random value of
            // 0 or 1.
            GameState.savedStep = GameState.stepIndex = (byte) Display.getRandom(0, 2);
            setupCursor();
        } else {
            GameState.levelSlot = GameState.levelData[GameState.current][953];
            GameState.slotCount = GameState.levelData[GameState.current][951];
            GameState.stepIndex = GameState.levelData[GameState.current][952];
            GameState.style = GameState.levelData[GameState.current][954];
            // savedStep copies the stored step so it matches stepIndex at the start.
            GameState.savedStep = GameState.stepIndex;
        }
    }

    public static void initGame() {
        // Sets the cursor and slot fields to fixed starting values and binds cursorMenu to
        // menuItems[levelSlot - 5], which is menuItems[0] here.
        GameState.levelSlot = 5;
        GameState.slotCount = 1;
        GameState.stepIndex = 1;
        GameState.scrollPos = 0;
        GameState.cursorPos = 0;

        Bits.getBit(GameState.levelSlot);
        GameState.menuKind = 2;
        Bits.getBit(GameState.levelSlot);
        GameState.slotMode = 1;
        GameState.slotLimit = (6);

        GameState.savedStep = GameState.stepIndex;
        // slotIndex is levelSlot minus 5 when Bits.getBit(levelSlot) is true and minus 7
        // otherwise, so with levelSlot 5 it is 0 or -2.
        GameState.slotIndex = (byte) (GameState.levelSlot - (Bits.getBit(GameState.levelSlot) ? 5 : 7));
        GameState.cursorMenu.setSize(42, 221);
        GameState.cursorMenu.setItem(GameState.menuItems[ (GameState.levelSlot - 5)]);
        GameState.cursorMenu.flags |= 1;
        GameState.cursorMenu.setFocus(0, 1);
    }

    public static void drawResults() {
        // width is a sixth of the screen, graph height half, top a third and rowStep a tenth of
        // the graph height, so on 320 by 240 these are 53, 120, 80 and 12.
        int width = Display.getWidth() / 6;
        int graphHeight = Display.getHeight() >> 1;
        int rowStep = graphHeight / 10;
        int top = Display.getHeight() / 3;

        // Without needsRedraw nothing is drawn, but computeResults still runs on each call while
        // playerStats[current][2] is 1 or less.
        if (!needsRedraw) {

            if (playerStats[current][2] <= 1) {
                GameScreens2.computeResults();
            }

            return;
        }

        if (mode != 4) {
            GameScreens2.drawScreen();
        } else if (mode == 4) {
            Display.g.drawImage(background, 0, 0, 0);
        }

        GameScreens2.drawOverlay();

        // When that stat is 1 or less, results are computed, the graph is skipped on this pass and
        // needsRedraw is cleared.
        if (playerStats[current][2] <= 1) {
            GameScreens2.computeResults();
            needsRedraw = false;
            return;
        }

        GameScreens2.drawPrompt();

        String title = Display.getText(354);
        drawText(GameState.sprites[0], 3, title, 160, 31, 3);
        String subtitle = Display.getText(353);
        drawText(GameState.sprites[0], 2, subtitle, 160, 31 + 17, 3);

        Display.setColor(6710886);

        // Vertical grid lines sit at 2 to 5 times width, between the y axis at width and the right
        // end at screen width minus width.
        for (int line = 1; line < 5; ++line) {
            Display.drawLine(width + line * width, top + graphHeight, width + line * width, top);
        }

        int prevX = -1;
        int prevY = -1;
        Display.setColor(65280);

        int point;
        // The loop stops at the first -1 value, so missing points end the line instead of dropping
        // it to the baseline. Each value is a percentage of graph height: 50 on a 120 pixel graph
        // places the point 60 pixels above the bottom.
        for (point = 0; point < 5 && getStatValue(point, true) != -1; ++point) {
            int x = width + point * width;
            int y = top + graphHeight - graphHeight * getStatValue(point, true) / 100;
            if (prevX != -1 && prevY != -1 && x != -1 && y != -1) {
                Display.drawLine(prevX, prevY, x, y);
            }

            prevX = x;
            prevY = y;
        }

        int prevX2 = -1;
        prevY = -1;
        Display.setColor(16711680);

        for (point = 0; point < 5 && getStatValue(point, false) != -1; ++point) {
            int x = width + point * width;
            // The second series is offset one pixel up, so equal values from both series are drawn
            // on adjacent rows rather than the same one.
            int y = top + graphHeight - graphHeight * getStatValue(point, false) / 100 - 1;
            if (prevX2 != -1 && prevY != -1 && x != -1 && y != -1) {
                Display.drawLine(prevX2, prevY, x, y);
            }

            prevX2 = x;
            prevY = y;
        }

        Display.setColor(0);

        int pos;
        // Eleven ticks run from 10 at the top down to 0 at the baseline, each rowStep apart.
        for (pos = 0; pos <= 10; ++pos) {
            Display.drawLine(width, top + pos * rowStep, width - (width >> 3), top + pos * rowStep);
            drawText(GameState.sprites[0], 0, 10 - pos + "", width - (width >> 2), top + pos * rowStep, 10);
        }

        drawText(GameState.sprites[0], 0, Display.getText(275), Display.getWidth() - width, top + graphHeight + rowStep + 4, 3);
        Display.drawLine(width, top + graphHeight, Display.getWidth() - width, top + graphHeight);
        Display.drawLine(width, top + graphHeight, width, top);
        // The legend labels start at x 20, with the separators and second labels 10 and 20 pixels
        // to the right, at y 67 and y 214.
        pos = 20;
        String label = Display.getText(349);
        drawText(GameState.sprites[0], 3, label, pos, 67, 3);
        label = " / ";
        drawText(GameState.sprites[0], 0, label, pos + 10, 67, 3);
        label = Display.getText(352);
        drawText(GameState.sprites[0], 2, label, pos + 20, 67, 3);
        label = Display.getText(351);
        drawText(GameState.sprites[0], 3, label, pos, 214, 3);
        label = " / ";
        drawText(GameState.sprites[0], 0, label, pos + 10, 214, 3);
        label = Display.getText(350);
        drawText(GameState.sprites[0], 2, label, pos + 20, 214, 3);
        // Clearing the flag means the next call takes the early branch until something sets
        // needsRedraw again.
        needsRedraw = false;
    }

    /*
     * ******************************************************************
     * Draw entry text
     *
     * @param index - entry index
     * @param y - y coordinate
     * ******************************************************************
     */
    public static void drawEntry(int index, int y) {
        // A text id of -1 means no text; -2 builds the label through getEntryLabel, and any other
        // value is used as a text id.
        if (GameState.entries[index][1] == -1) {
            return;
        }

        String text;

        if (GameState.entries[index][1] == -2) {
            text = getEntryLabel(index);
        } else {
            text = Display.getText(GameState.entries[index][1]);
        }

        drawText(sprites[2], 0, text, Display.getWidth() >> 1, y, Display.getWidth(), Display.getHeight(), 0, 17);
    }

    /*
     * ******************************************************************
     * Draw box for input fields
     *
     * @param y - top of the box
     * @param hasCursor - whether to draw the blinking cursor
     * ******************************************************************
     */
    public static void drawInputBox(int y, boolean hasCursor) {
        int lineHeight = sprites[0].getHeight();
        int spacing = sprites[0].getLineSpacing();
        int boxWidth = 150;
        Display.setColor(0);
        // Shift binds looser than subtraction, so the 150 pixel box starts at (width - 150) / 2,
        // which is 85 on a 320 pixel screen; the outline is drawn one pixel above the fill.
        Display.fillRect(Display.getWidth() - boxWidth >> 1, y, boxWidth, lineHeight + spacing + 1);
        Display.setColor(16777215);
        Display.drawRect(Display.getWidth() - boxWidth >> 1, y - 1, boxWidth, lineHeight + spacing + 1);
        // The text starts half a spacing below the box top, so it sits centred within the padded
        // height.
        y += spacing >> 1;
        drawText(sprites[0], 0, inputText.toString(), Display.getWidth() >> 1, y + 1, 17);
        // The font is given the same text before the cursor x is computed from Sprite.getMargin.
        sprites[0].setText(inputText.toString());
        if (hasCursor) {
            // cursorX is half of the screen width plus the margin, plus 2 pixels.
            int cursorX = (Display.getWidth() + Sprite.getMargin() >> 1) + 2;
            int cursorHeight = sprites[0].getHeight() - 6;
            int cursorY = y + 5;
            // The cursor line is drawn only on calls where GameScreen.toggleBlink(500) returns
            // true.
            if (GameScreen.toggleBlink(500)) {
                Display.setColor(16777215);
                Display.drawLine(cursorX, cursorY, cursorX, cursorY + cursorHeight);
            }
        }

    }
}
