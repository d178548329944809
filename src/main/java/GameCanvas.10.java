import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas
    implements Runnable, GameListener {

    static boolean ready = false;
    static boolean musicPlaying = false;
    static boolean running = true;
    static boolean musicOn = true;
    static boolean exitPending = false;
    static String statusText = "";
    static int frameCounter = 0;
    public static Sprite2 smallFont;
    public static Sprite2 largeFont;
    public static Sprite2 endPanel;
    static int gameState;
    static long lastTime;
    public static Graphics graphics;               // графический контекст
    static boolean paused = false;
    public boolean started = false;
    static int keyMask = 0;                        // маска нажатых кнопок
    public static boolean needsFullRedraw;         // полная перерисовка
    public static boolean isTitleShown;
    public static boolean repaintPending;
    public static int viewState;
    static int blink;
    static boolean blinkUp;
    static Sprite2 buttonDown;
    static final int[] colorsA;
    static int cursor;
    static int sceneId;
    static int fontHeight2;
    static int activeSlot;
    static final int barStart;
    static final int barLength;
    static int hudPosY;
    static final int menuTopY;
    static final int buttonRowY;
    static final int buttonRowEnd;
    static final int rowY1;
    static final int rowY2;
    static final int rowY3;
    static final int infoY;
    static final int bonusLimit;
    static final int itemScores;
    static final int[][] keyPairs;
    static final int itemLast;
    static int cursorLeft;
    static int cursorRight;
    static int[] mMenuItem;
    static final int[] musicIds;
    static final int[] menuIds;
    static byte gameMode2;
    public static int coinScore;
    public static int lifeCount;
    static boolean confirmed;
    static int levelIndex;
    static int brightness;
    static int contrast;
    static boolean canSave;
    static int retryCount;
    static int exitCode;
    static boolean firstBoot;
    static boolean sawIntro;
    static boolean pendingQuit;
    static int lastCursor;

    private static void drawPrompt(int i, int i1) {
        // The first pass draws the title and body. Passing -1 for either skips it. Text 182 is
        // rewrapped at 20.
        if (needsFullRedraw) {
            if (i != -1) {
                largeFont.setPalette(4);
                String s = readText(0, i);
                if (i == 182) {
                    s = wrapText(s, 20);
                }
                largeFont.drawTextBlock(graphics, s, 64, 7 + barLength, 1);
            }
            if (i1 != -1) {
                smallFont.setPalette(0);
                smallFont.setText(readText(0, i1));
                smallFont.drawTextBlock(graphics, readText(0, i1), 64, 80 - (Sprite2.height >> 1) - 10, 1);
            }
            isTitleShown = true;
            needsFullRedraw = false;
        }
        // This also runs right after the first pass, because that pass sets isTitleShown. Later
        // calls redraw only the two buttons.
        if (isTitleShown) {
            fillRectColored(39, buttonRowY + 3, 50, 26, 0x171734);
            largeFont.setPalette(confirmed ? 2 : 0);
            largeFont.drawText(graphics, readText(0, 192), 65, buttonRowY + 3, 1);
            largeFont.setPalette(!confirmed ? 2 : 0);
            largeFont.drawText(graphics, readText(0, 193), 65, buttonRowEnd + 3, 1);
            largeFont.setText(readText(0, 192));
            // Half of Sprite2.width plus 2, read after each setText, places frame 30 right of the
            // 192 label and frame 28 left of the 193 label.
            int j = (Sprite2.width >> 1) + 2;
            largeFont.setText(readText(0, 193));
            int k = (Sprite2.width >> 1) + 2;
            largeFont.setPalette(2);
            // Both side frames sit on the highlighted button row: buttonRowY when confirmed,
            // otherwise buttonRowEnd.
            largeFont.drawFrame(graphics, 30, 64 + j + 3, confirmed ? buttonRowY + 0 + 3 : buttonRowEnd + 0 + 3, 0);
            largeFont.drawFrame(graphics, 28, 64 - k - 10, confirmed ? buttonRowY + 0 + 3 : buttonRowEnd + 0 + 3, 0);
            isTitleShown = false;
        }
    }

    private static void drawOverlay2() {
        if (endPanel != null) {
            endPanel.drawPanel(graphics, 0, 0, 0, 0, 0, 0);
        }
    }

    /**
     * This repaints the background only inside a horizontal strip starting at y i, and the
     * previous clip is restored afterwards. Only gameState 2 and 3 draw anything.
     */
    private static void drawBand(int i, int j) {
        pushClip();
        setClipRect(0, i, 128, i + j);
        if (gameState == 2) {
            drawOverlay2();
        } else if (gameState == 3) {
            drawBackground(0);  // отрисовка заднего фона
        }
        popClip();
    }

    /**
     * This always returns false.
     */
    private static boolean drawHeader2() {
        if (needsFullRedraw) {
            // Modes 17, 1 and 0 use a panel from y 89 down to 160. Mode 9 uses one from 44 to 120,
            // with border lines at 44 and 119.
            if (gameMode2 == 17 ||
                    gameMode2 == 1 ||
                    gameMode2 == 0) {
                drawBand(0, 160);
                fillRectColored(0, 89, 128, 71, 0x171734);
                graphics.setColor(0xffffff);
                drawLine(0, 89, 128, 89);
            } else if (gameMode2 == 9) {
                drawBand(0, 160);
                fillRectColored(0, 44, 128, 76, 0x171734);
                graphics.setColor(0xffffff);
                drawLine(0, 44, 128, 44);
                drawLine(0, 119, 128, 119);
            } else {
                drawTitle();
            }
        }
        return false;
    }

    private static boolean drawTitle() {
        if (needsFullRedraw) {
            // The bands above and below the title strip are repainted. The strip is then filled
            // from barLength - 5 to barLength + barStart + 7, with a white line on each edge.
            drawBand(barStart + barLength, 160 - (barStart + barLength));
            drawBand(0, barLength);
            fillRectColored(0, barLength - 5, 128, barStart + 5 + 7, 0x171734);
            graphics.setColor(0xffffff);
            drawLine(0, barLength - 5, 128, barLength - 5);
            drawLine(0, barLength + barStart + 7, 128, barLength + barStart + 7);
        }
        return false;
    }

    private static void updateScreen() {
        int k = 0;
        drawHeader2();
        if (gameMode2 == 2 ||
                gameMode2 == 1 ||
                gameMode2 == 17) {
            // blink bounces between 1 and 5. Reaching 6 or 0 steps back one and flips direction,
            // so each end value is held for two frames.
            blink = blinkUp ? blink + 1 : blink - 1;
            if (blink >= 6) {
                blink--;
                blinkUp = false;
            } else if (blink <= 0) {
                blink++;
                blinkUp = true;
            }
        }
        switch (gameMode2) {
            case 0:
                int j1 = hudPosY;
                // A positive lastCursor is taken over as the selection once and then cleared.
                if (lastCursor > 0) {
                    coinScore = lastCursor;
                    lastCursor = 0;
                }
                if (musicOn && exitCode > 66) {
                    if (firstBoot) {
                        retryCount--;
                        // While musicOn holds and exitCode is above 66, retryCount swings between
                        // two bounds and turns at each. With exitCode 80 it falls until 104 +
                        // retryCount drops below 93 (at -12), then climbs until 24 + retryCount
                        // exceeds 37 (at 14).
                        if (((128 + exitCode) >> 1) + retryCount < 93) {
                            firstBoot = !firstBoot;
                        }
                    } else {
                        retryCount++;
                        if (((128 - exitCode) >> 1) + retryCount > 37) {
                            firstBoot = !firstBoot;
                        }
                    }
                }
                // The sprite sheet is loaded from "/3" on first use and kept afterwards. The
                // resource buffer is cleared right after loading.
                if (buttonDown == null) {
                    loadResource("/3");
                    buttonDown = new Sprite2();
                    buttonDown.load(getResourceBytes(0), 0, false);
                    clearResources();
                }
                // Frame 9 is drawn only when the selection is not the first row. Frame 10 is drawn
                // only when it is before fontHeight2.
                if (buttonDown != null && coinScore > 1) {
                    buttonDown.drawFrame(graphics, 9, 60, 91, 0);
                }
                if (buttonDown != null && coinScore < fontHeight2) {
                    buttonDown.drawFrame(graphics, 10, 60, 145, 0);
                }
                if (needsFullRedraw) {
                    k = cursor;
                    sceneId = cursor + 4;
                    // This draws a window of at most four rows starting at cursor, cut off at
                    // fontHeight2, with rows 12 px apart. coinScore is 1-based in this mode.
                    for (int i = cursor; i < sceneId && i < fontHeight2; i++) {
                        // k stays equal to cursor through the loop, so every row sets sawIntro to
                        // cursor < 4. The value is kept between frames and gates drawBar below.
                        if (k < 4) {
                            sawIntro = true;
                        } else {
                            sawIntro = false;
                        }
                        // Rows at or past activeSlot get palette 3 before any marking check.
                        if (i >= activeSlot) {
                            smallFont.setPalette(3);
                        } else if (i == cursorLeft - 1 && musicOn) {
                            smallFont.setPalette(4);
                            retryCount = 0;
                            // This sets where that swing starts. For example, exitCode 80 gives
                            // (80 - 66) >> 1 = 7.
                            if (exitCode > 66) {
                                retryCount = (exitCode - 66) >> 1;
                            }
                        } else if (i == cursorRight - 1 && exitPending) {
                            smallFont.setPalette(4);
                        } else {
                            smallFont.setPalette(0);
                        }
                        smallFont.drawText(graphics, readText(0, mMenuItem[i]), 64, j1 + 12 * i - 10, 1);
                    }
                    // The selected row is drawn a second time, over its first pass, in palette 5.
                    smallFont.setPalette(5);
                    smallFont.drawText(graphics, readText(0, mMenuItem[coinScore - 1]), 64, j1 + 12 * (coinScore - 1) - 10, 1);
                    if (coinScore == cursorLeft && musicOn) {
                    }
                } else if (isTitleShown) {
                    smallFont.setPalette(5);
                    smallFont.drawText(graphics, readText(0, mMenuItem[coinScore - 1]), 64, j1 + 12 * (coinScore - 1) - 10, 1);
                    smallFont.setPalette(0);
                    smallFont.drawText(graphics, readText(0, mMenuItem[lifeCount - 1]), 64, j1 + 12 * (lifeCount - 1) - 10, 1);
                    if (lifeCount == cursorLeft && musicOn ||
                            lifeCount == cursorRight && exitPending) {
                        smallFont.setPalette(4);
                        smallFont.drawText(graphics, readText(0, mMenuItem[lifeCount - 1]), 64, j1 + 12 * (lifeCount - 1) - 10, 1);
                    }
                }
                if (running && musicOn) {
                    int k1 = j1 + 12 * (cursorLeft - 1) - 10;
                    if (sawIntro) {
                        drawBar(97, k1);
                    }
                }
                break;

            case 1:
                drawOptionMenu();
                break;
            case 2:
                drawTitleMenu();
                break;

            case 3:
                int l1 = bonusLimit;
                if (needsFullRedraw) {
                    largeFont.setPalette(4);
                    // Frame 30 is drawn on the right while levelIndex is below contrast. Frame 28
                    // is drawn on the left while it is above brightness.
                    if (levelIndex < contrast) {
                        largeFont.drawFrame(graphics, 30, 118, l1, 0);
                    }
                    if (levelIndex > brightness) {
                        largeFont.drawFrame(graphics, 28, 3, l1, 0);
                    }
                    int k2 = 0;
                    int j3 = 0;
                    int i5 = 0;
                    int k6;
                    // Levels are split into groups. k2 is the group title, and j3/k6 is the
                    // position inside the group. For example, levelIndex 8 falls in the second
                    // group (6..12) and shows "3/7".
                    if (levelIndex < 6) {
                        k2 = 262;
                        k6 = 6;
                        j3 = levelIndex + 1;
                    } else if (levelIndex < 13) {
                        k2 = 263;
                        k6 = 7;
                        j3 = (levelIndex - 6) + 1;
                    } else if (levelIndex < 17) {
                        k2 = 264;
                        k6 = 4;
                        j3 = (levelIndex - 13) + 1;
                    } else if (levelIndex < 19) {
                        k2 = 265;
                        k6 = 2;
                        j3 = (levelIndex - 17) + 1;
                    } else if (levelIndex < 21) {
                        k2 = 266;
                        k6 = 2;
                        j3 = (levelIndex - 19) + 1;
                    } else if (levelIndex < 23) {
                        k2 = 348;
                        k6 = 2;
                        j3 = (levelIndex - 21) + 1;
                    } else {
                        k2 = 294;
                        k6 = 2;
                        j3 = (levelIndex - 23) + 1;
                    }
                    // When coinScore is 0, the counter spans all levels instead, so levelIndex 8
                    // shows "9/25".
                    if (coinScore == 0) {
                        k6 = 25;
                        j3 = levelIndex + 1;
                    }
                    if (k6 > 0) {
                        smallFont.setPalette(1);
                        smallFont.drawText(graphics, new StringBuffer().append(j3).append("/").append(k6).toString(), 64, 127, 1);
                    }
                    String s = readText(0, k2);
                    largeFont.drawText(graphics, s, 64, l1, 1);
                    smallFont.setPalette(0);
                    smallFont.setBold(1);
                    // Description text ids run consecutively from 317, one for each levelIndex.
                    smallFont.drawTextBlock(graphics, readText(0, 317 + levelIndex), 64, infoY, 1);
                    smallFont.setBold(0);
                    needsFullRedraw = false;
                }
                break;

            case 4:
                int i2 = bonusLimit;
                if (needsFullRedraw) {
                    // Pages run from 0 to itemLast - 1. This overwrites contrast, which mode 3
                    // also reads as its upper bound.
                    contrast = itemLast - 1;
                    largeFont.setPalette(4);
                    if (levelIndex < contrast) {
                        largeFont.drawFrame(graphics, 30, 118, i2, 0);
                    }
                    if (levelIndex > 0) {
                        largeFont.drawFrame(graphics, 28, 3, i2, 0);
                    }
                    largeFont.drawText(graphics, readText(0, 181), 64, i2, 1);
                    smallFont.setPalette(1);
                    smallFont.drawText(graphics, new StringBuffer().append(levelIndex + 1).append("/").append(itemLast).toString(), 64, 127, 1);
                    smallFont.setPalette(0);
                    // keyPairs and GameListener.itemOffsets must share one shape, with one y
                    // offset per text id on each page.
                    for (int l3 = 0; l3 < keyPairs[levelIndex].length; l3++) {
                        // Entry 231 is followed by the MIDlet-Version property from the
                        // application descriptor.
                        if (keyPairs[levelIndex][l3] == 231) {
                            smallFont.drawText(graphics, new StringBuffer().append(readText(0, 231)).append(" ").append(((MIDlet) (GloftTHM2.midlet))
                                    .getAppProperty("MIDlet-Version")).toString(), 64, itemScores + GameListener.itemOffsets[levelIndex][l3] - 11, 1);
                        } else {
                            smallFont.drawTextBlock(graphics, readText(0, keyPairs[levelIndex][l3]), 64, itemScores + GameListener.itemOffsets[levelIndex][l3] - 11, 1);
                        }
                    }
                    needsFullRedraw = false;
                }
                break;

            case 5:
                drawPrompt(182, 183);
                break;

            case 6:
                drawPrompt(184, 185);
                break;

            case 7:
                drawPrompt(186, 187);
                break;

            case 8:
                if (needsFullRedraw) {
                    largeFont.setPalette(4);
                    largeFont.drawText(graphics, readText(0, 186), 64, 7 + barLength, 1);
                    smallFont.setPalette(0);
                    smallFont.drawText(graphics, readText(0, 188), 64, 80, 1);
                    needsFullRedraw = false;
                }
                break;

            case 9:
                int j2 = menuTopY;
                if (needsFullRedraw) {
                    largeFont.setPalette(4);
                    largeFont.drawText(graphics, readText(0, 269), 64, 49, 1);
                    for (int i4 = 0; i4 < 5; i4++) {
                        // In this menu coinScore is 0-based, unlike mode 0. There are five rows,
                        // 11 px apart.
                        if (coinScore == i4) {
                            smallFont.setPalette(5);
                        } else {
                            smallFont.setPalette(0);
                        }
                        // Entry 172 shifts 12 px left to leave room for its value text, 189 or 190
                        // depending on canSave, at x 81.
                        smallFont.drawText(graphics, readText(0, menuIds[i4]), 64 - (menuIds[i4] == 172 ? 12 : 0), j2 + 11 * i4 + 3, 1);
                        if (menuIds[i4] == 172) {
                            smallFont.drawText(graphics, readText(0, canSave ? 189 : 190), 81, j2 + 11 * i4 + 3, 1);
                        }
                    }
                    needsFullRedraw = false;
                } else if (isTitleShown) {
                    smallFont.setPalette(0);
                    smallFont.drawText(graphics, readText(0, menuIds[lifeCount]), 64 - (menuIds[lifeCount] == 172 ? 12 : 0), j2 + 11 * lifeCount + 3, 1);
                    if (menuIds[lifeCount] == 172) {
                        smallFont.drawText(graphics, readText(0, canSave ? 189 : 190), 81, j2 + 11 * lifeCount + 3, 1);
                    }
                    smallFont.setPalette(5);
                    smallFont.drawText(graphics, readText(0, menuIds[coinScore]), 64 - (menuIds[coinScore] == 172 ? 12 : 0), j2 + 11 * coinScore + 3, 1);
                    if (menuIds[coinScore] == 172) {
                        smallFont.drawText(graphics, readText(0, canSave ? 189 : 190), 81, j2 + 11 * coinScore + 3, 1);
                    }
                }
                if (buttonDown == null) {
                    loadResource("/3");
                    buttonDown = new Sprite2();
                    buttonDown.load(getResourceBytes(0), 0, false);
                    clearResources();
                }
                if (buttonDown != null) {
                    // Frames 11 and 12 are drawn on the second row every frame, not only on full
                    // redraws.
                    buttonDown.drawFrame(graphics, 11, 0x45, j2 + 11 + 3, 0);
                    buttonDown.drawFrame(graphics, 12, 0x58, j2 + 11 + 3, 0);
                }
                break;

            case 12:
                drawPrompt(97, 98);
                break;

            case 13:
                drawPrompt(116, 304);
                break;

            case 14:
                drawPrompt(116, 303);
                break;

            case 17:
                int k5 = menuTopY + 40;
                if (needsFullRedraw) {
                    // The highlight strip starts one px above the selected row. Rows begin at k5 +
                    // 15 and are 15 px apart, so coinScore 0 fills y from k5 + 14 to k5 + 22.
                    fillRectColored(0, k5 + 15 * (coinScore + 1) - 1, 128, 9, colorsA[2]);
                    largeFont.setPalette(4);
                    largeFont.drawText(graphics, readText(0, 163), 64, 97, 1);
                    smallFont.setPalette(0);
                    smallFont.drawText(graphics, readText(0, 345), 64, k5 + 15, 1);
                    smallFont.drawText(graphics, readText(0, 346), 64, k5 + 30, 1);
                    smallFont.setPalette(5);
                    smallFont.drawText(graphics, readText(0, musicIds[coinScore]), 64, k5 + 15 * (coinScore + 1), 1);
                    needsFullRedraw = false;
                } else if (isTitleShown) {
                    // The new highlight is painted first. Then the panel color goes back under the
                    // lifeCount row, and both texts are redrawn.
                    fillRectColored(0, k5 + 15 * (coinScore + 1) - 1, 128, 9, colorsA[2]);
                    fillRectColored(0, k5 + 15 * (lifeCount + 1) - 1, 128, 9, 0x171734);
                    smallFont.setPalette(0);
                    smallFont.drawText(graphics, readText(0, musicIds[lifeCount]), 64, k5 + 15 * (lifeCount + 1), 1);
                    smallFont.setPalette(5);
                    smallFont.drawText(graphics, readText(0, musicIds[coinScore]), 64, k5 + 15 * (coinScore + 1), 1);
                }
        }
        if (pendingQuit) {
            pendingQuit = false;
        }
        // Both flags are cleared after every frame, so the next call only draws once a caller sets
        // one again.
        if (needsFullRedraw || isTitleShown) {
            needsFullRedraw = false;
            isTitleShown = false;
        }
    } 

    private static void resolveKeyState() {
        int key = 0;
        // Each mask tests two key bits. The first matching group wins, so holding several keys
        // picks the one listed earliest. If nothing matches, key stays 0.
        if ((keyMask & 0x1010) != 0) {
            key = 23;
        } else if ((keyMask & 0x2040) != 0) {
            key = 24;
        } else if ((keyMask & 0x404) != 0) {
            key = 21;
        } else if ((keyMask & 0x900) != 0) {
            key = 32;
        } else if ((keyMask & 0x4020) != 0) {
            key = 25;
        } else if ((keyMask & 0x8000) != 0) {
            key = 26;
        } else if ((keyMask & 0x10000) != 0) {
            key = 25;
        }

        musicPlaying = Platform.selectMusic(key);
    }
}
