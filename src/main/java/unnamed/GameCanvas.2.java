/*
 * Runs a 128 by 128 pixel MIDP canvas for a game with four players, keeping nearly all state in
 * static fields that every method reads and writes. Key presses become single bit flags that feed
 * held-key masks and a four-key combination checker. Data comes from a resource pack, which
 * loadResources reads into memory and getResourceData hands out entry by entry, while readText
 * decodes zero-terminated UTF-8 strings from the text slot filled by setTextData. Drawing helpers
 * share the static graphics and clip fields, so graphics must be assigned before any of them run.
 * changeState and setGameState switch screens, set soft-key labels and reset counters.
 */
package unnamed;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements GameListener, Runnable {
    static long startTime = 0L;
    boolean running;
    static boolean paused = false;
    static boolean initialized = false;
    /**
     * Selects which slot isFreshGame checks; drawMenu2 sets it to 1 and then 0, and leaves it at
     * 0.
     */
    public static int activeSlot = 1;
    static String statusText = "";
    /**
     * Cleared when setGameState enters state 6.
     */
    static String pendingMessage = null;
    static int blinkLimit = 0;
    static boolean soundOn = false;
    static int blinkCounter3 = 0;
    static int frameCounter;
    static int pressedKey;
    static boolean busy2;
    static boolean aimLocked;
    public static Sprite font;
    public static Sprite titleFont;
    static Image background;
    static int phase;
    static int lifeCount;
    public static Random random = new Random();
    public static int playerIndex;
    public static Graphics graphics;
    /**
     * Bit masks built from mapKey values: heldKeys tracks keys that are down, and changeState uses
     * latchedKeys to choose between clearing a soft-key bit in heldKeys and setting it in
     * cursorPos.
     */
    static int latchedKeys = 0;
    static int keyState = 0;
    static int heldKeys = 0;
    static int cursorPos = 0;
    static int inputDelay = 0;
    /**
     * Pack header data: dialogIndex holds the offset count, and levelOrder holds the offsets, so
     * the pack has dialogIndex - 1 entries in resourceData.
     */
    static String currentResource;
    static int dialogIndex;
    static int[] levelOrder;
    static byte[][] resourceData;
    /**
     * One text slot: the raw bytes, plus the offset just past each string's terminator, stored as
     * shorts and read back masked to 0..65535.
     */
    static byte[][] spriteData = new byte[1][];
    static short[][] animData = new short[1][];
    /**
     * Saved clip rectangles in the same six-int layout as clipRect, which is x, y, right, bottom,
     * width, height; at most ten are kept.
     */
    static int[][] clipStack = new int[10][6];
    static int clipDepth;
    static int[] clipRect = new int[6];
    public static boolean needsRedraw;
    public static boolean dirty;
    public static boolean bonusRound;
    public static int currentScreen;
    public static int coins;
    public static int selectedLevel;
    public static int menuState2;
    public static int cursorX;
    static int cursorY;
    static int gameMode;
    static boolean gameOver;
    static int actionKind;
    static int menuState;
    static Sprite menuOptions;
    static Sprite bannerSprite;
    static Sprite dealerMarker;
    static int lastSpeed;
    static int elapsed;
    /**
     * The last released keys, filled in order; -1 marks an empty place.
     */
    static int[] inputBuffer = new int[4];
    public static int betAmount = 0;
    static int bankedGold;
    static int bankLimit;
    static CardPlayer[] players;
    static final int[] colorPalette;
    static final int[][] comboPatterns2;
    static final int[] altTable;
    static final int[][] hintTable;
    static final int hintLeft;
    static final int hintRight;
    static final int columnX;
    public static int selectedIndex;
    public static int bannerY;
    static int bonusStage;
    static int bonusIndex;
    public static int[] bestTimes;
    static boolean hasOptionA;
    static boolean gameOver2;

    private static void drawMenu2() {
        // Highlight bar for the selected row; rows are 10 pixels apart, so row 2 starts 20 pixels
        // below columnX.
        fillRectColor(0, columnX + 10 * selectedIndex, 128, 9, colorPalette[2]);
        // needsRedraw repaints the whole list; otherwise only the previously highlighted row
        // (bannerY) and the new one are drawn again.
        if (needsRedraw) {
            // Anchor 1 centres text horizontally at x 64, the middle of the 128-pixel screen;
            // anchor 4 used below aligns text to its left edge.
            titleFont.drawString(graphics, readText(0, 171), 64, hintLeft, 1);
            for (int i = bonusIndex; i <= bonusStage; i++) {
                if (selectedIndex == i) {
                    font.setFrame(5);
                } else {
                    font.setFrame(0);
                }
                if (hintTable[i][0] != -1) {
                    if (selectedIndex == i) {
                    }
                    // bestTimes[i] chooses which text index from the row's hintTable entry gets
                    // shown as that row's value; a -1 in the first entry means the row has no
                    // value text.
                    String s3 = readText(0, hintTable[i][bestTimes[i]]);
                    font.drawString(graphics, s3, 108, hintRight + 10 * i, 1);
                }
                if (selectedIndex == 0) {
                    font.setFrame(5);
                } else {
                    font.setFrame(0);
                }
                // Rows 0 and 1 are labelled here on each pass of the loop, so they get drawn even
                // when bonusIndex is above 1.
                String s4 = readText(0, altTable[0]);
                font.drawString(graphics, s4, 5, hintRight, 4);

                if (selectedIndex == 1) {
                    font.setFrame(5);
                } else {
                    font.setFrame(0);
                }
                // isFreshGame is asked about slot 1 and then slot 0; row 1 uses font frame 3 only
                // when both answers are true.
                activeSlot = 1;
                hasOptionA = isFreshGame();
                activeSlot = 0;
                gameOver2 = isFreshGame();
                if (hasOptionA && gameOver2) {
                    font.setFrame(3);
                }
                s4 = readText(0, altTable[1]);
                font.drawString(graphics, s4, 5, hintRight + 10, 4);
            }
        } else {
            if (dirty) {
                // Paints over the old row with a plain bar and an unhighlighted label before the
                // new selection is drawn.
                fillRectColor(0, columnX + 10 * bannerY, 128, 9, 1513268);
                font.setFrame(0);
                String s5 = readText(0, altTable[bannerY]);
                font.drawString(graphics, s5, 5, hintRight + 10 * bannerY, 4);
                if (hintTable[bannerY][0] != -1) {
                    s5 = readText(0, hintTable[bannerY][bestTimes[bannerY]]);
                    font.drawString(graphics, s5, 108, hintRight + 10 * bannerY, 1);
                }
            }
            font.setFrame(5);
            String s6 = readText(0, altTable[selectedIndex]);
            font.drawString(graphics, s6, 5, hintRight + 10 * selectedIndex, 4);
            if (hintTable[selectedIndex][0] != -1) {
                s6 = readText(0, hintTable[selectedIndex][bestTimes[selectedIndex]]);
                font.drawString(graphics, s6, 108, hintRight + 10 * selectedIndex, 1);
            }
        }
        // The marker sprite is loaded only once, from entry 0 of pack "/3". loadResources first
        // drops whatever pack was loaded, and clearCache then frees "/3", so no pack is held after
        // this block.
        if (dealerMarker == null) {
            loadResources("/3");
            dealerMarker = new Sprite();
            dealerMarker.loadData(getResourceData(0), 0, false);
            clearCache();
        }
        if (dealerMarker != null) {
            // Frames 11 and 12 are drawn at x 95 and 117 on row 0's line.
            dealerMarker.drawFrame(graphics, 11, 95, hintRight, 0);
            dealerMarker.drawFrame(graphics, 12, 117, hintRight, 0);
        }
    }

    public final void keyPressed(int key) {
        // Presses are ignored while inputDelay is positive, so no bits get added to heldKeys.
        if (inputDelay > 0) {
            return;
        }
        int mapped = mapKey(key);
        heldKeys |= mapped;
        keyState = mapped;
        // 0x4020 combines the bits mapKey returns for codes -5 (16384) and 53 (32); in phase 14,
        // either of these keys resets the state and moves to phase 2.
        if (phase == 14 && (keyState & 0x4020) != 0) {
            setState((byte) 0);
            setPhase(2);
        }
    }

    protected final void keyRepeated(int key) {
    }

    protected final void keyReleased(int key) {
        int mapped = mapKey(key);
        // Only this key's bit is cleared from heldKeys, but keyState is cleared completely.
        heldKeys &= ~mapped;
        keyState = 0;
        // pressedKey records the release only for bits 1, 2, 4, 8, 16, 64, 128, 256 and 512,
        // meaning number keys 0 to 4 and 6 to 9. Key 5 (bit 32) and the negative and 23 codes give
        // -1, which makes processInput2 clear its buffer.
        if (((mapped = mapKey(key)) & 1) != 0 || (mapped & 2) != 0 || (mapped & 4) != 0 || (mapped & 8) != 0 || (mapped & 0x10) != 0 || (mapped & 0x40) != 0 || (mapped & 0x80) != 0 || (mapped & 0x100) != 0 || (mapped & 0x200) != 0) {
            pressedKey = mapped;
        } else {
            pressedKey = -1;
        }
        // Marks that a release has just happened.
        busy2 = true;
    }

    /**
     * Gives each key code its own bit; number keys 48 to 57 become bits 1 through 512, so 53 maps
     * to 32. Codes not listed return 0, which changes no mask.
     */
    private static int mapKey(int i) {
        switch (i) {
            case 48:
                return 1;

            case 49:
                return 2;

            case 50:
                return 4;

            case 51:
                return 8;

            case 52:
                return 16;

            case 53:
                return 32;

            case 54:
                return 64;

            case 55:
                return 128;

            case 56:
                return 256;

            case 57:
                return 512;

            case -7:
                return 32768;

            case -6:
                return 65536;

            case -5:
                return 16384;

            case -4:
                return 8192;

            case -3:
                return 4096;

            case -2:
                return 2048;

            case 23:
                return 131072;

            case -1:
                return 1024;
        }
        return 0;
    }

    private static void drawBackground() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        if (background != null) {
            // Anchor 3 centres the image on the screen's midpoint.
            graphics.drawImage(background, 64, 64, 3);
        }
    }

    private static void drawProgressBar() {
        // Draws nothing when lifeCount is zero or less. The fill is 8 pixels per life after the
        // first: lifeCount 1 gives width 0, and lifeCount 4 gives 24.
        if (lifeCount > 0) {
            graphics.setColor(-16777216);
            graphics.fillRect(19, 118, 90, 4);
            graphics.setColor(-1);
            graphics.drawRect(20, 118, 88, 4);
            graphics.drawRect(19, 118, 90, 4);
            graphics.setColor(-3530235);
            graphics.fillRect(21, 119, 8 * (lifeCount - 1), 3);
        }
    }

    // Resource pack: 16-bit entry count, then 32-bit offsets, then the entry bytes
    private static boolean loadResources(String path) {
        // The old pack is released before anything is read. On failure currentResource still names
        // the new path, while the pack data may be only partly set.
        clearCache();
        currentResource = path;
        try {
            System.gc();
            // Class.getResourceAsStream treats the leading slash as an absolute jar path. A
            // missing resource makes the first read throw, which the catch turns into false.
            InputStream s = "".getClass().getResourceAsStream(path);
            System.gc();
            // The count and offsets are little-endian. For example, bytes 03 00 give a count of 3.
            dialogIndex = s.read() & 255;
            dialogIndex += (s.read() & 255) << 8;
            levelOrder = new int[dialogIndex];
            for (int i = 0; i < dialogIndex; i++) {
                levelOrder[i] = s.read() & 255;
                levelOrder[i] += (s.read() & 255) << 8;
                levelOrder[i] += (s.read() & 255) << 16;
                levelOrder[i] += (s.read() & 255) << 24;
            }
            resourceData = new byte[dialogIndex][];

            // Entries are read one after another right after the header, so only the differences
            // between offsets matter. With offsets 10, 14 and 20, entry 0 is 4 bytes and entry 1
            // is 6 bytes. The last offset only ends the previous entry, so resourceData[count - 1]
            // stays null.
            for (int i = 0; i < dialogIndex - 1; i++) {
                int len = levelOrder[i + 1] - levelOrder[i];
                if (len > 0) {
                    resourceData[i] = new byte[len];
                    // read may return fewer bytes than asked, so the loop continues until the
                    // entry is full. End of stream stops it, leaving the rest of the entry zero.
                    for (int off = 0, n; off < len; off += n) {
                        if ((n = s.read(resourceData[i], off, len - off)) < 0) {
                            break;
                        }
                    }
                }
            }
            s.close();
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    private static void clearCache() {
        currentResource = null;
        levelOrder = null;
        resourceData = (byte[][]) null;
        dialogIndex = 0;
        System.gc();
    }

    private static byte[] getResourceData(int idx) {
        // The valid range is 0 to dialogIndex - 2. Indexes outside it, zero-length entries and a
        // pack that isn't loaded all give null, so initMenus and drawMenu2 need the right pack
        // loaded first.
        if (idx >= 0 && idx < dialogIndex - 1) {
            int length = levelOrder[idx + 1] - levelOrder[idx];
            if (length == 0) {
                return null;
            }
            return resourceData[idx];
        } else {
            return null;
        }
    }

    private static boolean setTextData(int slot, byte[] textData, byte[] indexData) {
        // Only slot 0 exists. A bad slot or null textData throws, and an occupied slot is kept as
        // it is, with false returned.
        if (slot >= 0 && slot < 1 && textData != null) {
            if (spriteData[slot] != null) {
                return false;
            }
            spriteData[slot] = textData;
            if (indexData != null) {
                // A prebuilt index starts with a little-endian 16-bit count, followed by that many
                // 16-bit end offsets. Each offset points just past a terminator, as buildTextIndex
                // would compute.
                int len = (indexData[0] & 255) | ((indexData[1] & 255) << 8);
                animData[slot] = new short[len];
                for (int i = 0; i < len; ++i) {
                    animData[slot][i] = (short) ((indexData[i * 2 + 2] & 255) + ((indexData[i * 2 + 3] & 255) << 8));
                }
            } else {
                buildTextIndex(slot);
            }
            return true;
        } else {
            throw new IllegalArgumentException();
        }
    }

    // Each string ends with a zero byte; the index keeps the offset just past each terminator
    private static void buildTextIndex(int slot) {
        int count = 0;
        // The first pass only counts terminators so the array can be sized; bytes after the last
        // zero are not part of any string.
        for (int i = 0; i < spriteData[slot].length; ++i) {
            if (spriteData[slot][i] == 0) {
                ++count;
            }
        }
        animData[slot] = new short[count];
        int index = 0;
        for (int i = 0; i < spriteData[slot].length; ++i) {
            if (spriteData[slot][i] == 0) {
                // For the bytes "AB\0C\0" this stores 3 and 5.
                animData[slot][index++] = (short) (i + 1);
            }
        }
    }

    private static String readText(int slot, int idx) {
        if (slot >= 0 && slot < 1) {
            // An empty slot or an index out of range gives "" instead of failing.
            if (spriteData[slot] == null) {
                return "";
            }
            if (idx >= 0 && idx < animData[slot].length) {
                // A string starts where the previous one's offset points and stops one byte before
                // its own offset, so the terminator is left out. With offsets 3 and 5, index 0
                // spans bytes 0 to 1 ("AB") and index 1 is byte 3 ("C").
                int start = (idx == 0) ? 0 : (animData[slot][idx - 1] & 65535);
                int length = (animData[slot][idx] & 65535) - start - 1;
                if (length == 0) {
                    return "";
                } else {
                    // The 18 entries from 298 to 315 have their newlines turned into spaces and
                    // are then passed through wrapText with a width of 28.
                    if (idx >= 298 && idx < 316) {
                        byte[] arr = new byte[length];
                        System.arraycopy(spriteData[slot], start, arr, 0, length);
                        Object obj = null;
                        String decoded;
                        try {
                            decoded = new String(arr, "UTF-8");
                        } catch (UnsupportedEncodingException x) {
                            x.printStackTrace();
                            return null;
                        }
                        String text = decoded.replace('\n', ' ');
                        return wrapText(text, 28);
                    } else {
                        byte[] arr = new byte[length];
                        System.arraycopy(spriteData[slot], start, arr, 0, length);
                        try {
                            return new String(arr, "UTF-8");
                        } catch (UnsupportedEncodingException x) {
                            x.printStackTrace();
                            return null;
                        }
                    }
                }
            } else {
                return "";
            }
        } else {
            return "";
        }
    }

    private static void pushClip() {
        // When the stack is full, the entries are shifted down and the oldest one is dropped, so
        // pushing never runs past the ten-entry array.
        if (clipDepth == 9) {
            for (int i = 0; i < 9; ++i) {
                System.arraycopy(clipStack[i + 1], 0, clipStack[i], 0, 6);
            }
            --clipDepth;
        }
        // The new entry goes one place above clipDepth, and popClip reads back the place at
        // clipDepth.
        System.arraycopy(clipRect, 0, clipStack[clipDepth + 1], 0, 6);
        ++clipDepth;
    }

    private static void popClip() {
        // Stops once the depth has gone below zero, so extra pops do nothing.
        if (clipDepth < 0) {
            return;
        }
        System.arraycopy(clipStack[clipDepth], 0, clipRect, 0, 6);
        --clipDepth;
        // setClip takes x, y, width and height, which is why places 4 and 5 are used here rather
        // than the right and bottom edges.
        graphics.setClip(clipRect[0], clipRect[1], clipRect[4], clipRect[5]);
    }

    private static void setClipRect(int x, int y, int w, int h) {
        // A rectangle that starts off screen, or is left empty after clamping, zeroes clipRect. In
        // that case setClip is not called and the old Graphics clip stays.
        if (x >= 128 || y >= 128) {
            for (int i = 0; i < clipRect.length; ++i) {
                clipRect[i] = 0;
            }
            return;
        }
        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }
        // Width and height are cut at the screen edge; x 100 with width 50 gives width 28.
        if (x + w > 128) {
            w = 128 - x;
        }
        if (y + h > 128) {
            h = 128 - y;
        }
        if (w <= 0 || h <= 0) {
            for (int i = 0; i < clipRect.length; ++i) {
                clipRect[i] = 0;
            }
            return;
        }
        clipRect[4] = w;
        clipRect[5] = h;
        clipRect[0] = x;
        clipRect[1] = y;
        clipRect[2] = x + w;
        clipRect[3] = y + h;
        graphics.setClip(x, y, w, h);
    }

    private static void fillRectColor(int x, int y, int w, int h, int color) {
        int col = graphics.getColor();
        // -1 means the current color is used, and the caller's color is restored afterwards, so
        // the call leaves no color change behind.
        if (color == -1) {
            color = col;
        }
        graphics.setColor(color);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(col);
    }

    private static void drawFramedRect(int x, int y, int w, int h, int fill, int border) {
        int col = graphics.getColor();
        if (fill == -1) {
            fill = col;
        }
        // The clip is set to the box grown by one pixel on each side and isn't restored, so
        // callers have to reset the clip themselves.
        graphics.setClip(x - 1, y - 1, w + 2, h + 2);
        graphics.setColor(fill);
        graphics.fillRect(x + 1, y, w - 1, h);
        // A border of -1 reuses the fill color.
        if (border == -1) {
            border = fill;
        }
        graphics.setColor(border);
        // The corner pixels are drawn one line at a time, giving a box with cut corners one pixel
        // wide around the fill.
        graphics.drawLine(x + 1, y, x + w, y);
        graphics.drawLine(x + 1, y + 1, x + 1, y + 1);
        graphics.drawLine(x, y + 1, x + 1, y + 1);
        graphics.drawLine(x + w - 1, y + 1, x + w, y + 1);
        graphics.drawLine(x + 1, y + h, x + w, y + h);
        graphics.drawLine(x + w + 1, y + 1, x + w + 1, y + 1);
        graphics.drawLine(x, y + h - 1, x + 1, y + h - 1);
        graphics.drawLine(x + w - 1, y + h - 1, x + w, y + h - 1);
        graphics.drawLine(x, y + 1, x, y + h - 1);
        graphics.drawLine(x + w, y + 1, x + w, y + h - 1);
        graphics.setColor(col);
    }

    private static void drawTab(int type, int x, int y) {
        int fill = 0;
        int accent = 0;
        boolean isAlt = false;
        // Types 1 and 3 draw a wider tab with black edges on both sides; types 0 and 2 draw a
        // narrower one whose right edge uses the accent color. Any other type falls through with
        // black fill and the narrow shape.
        switch (type) {
            case 0:
                fill   = 0xDDDDDD;
                accent = 0xAAAAAA;
                isAlt  = false;
                break;
            case 1:
                fill = 0xDDDDDD;
                isAlt = true;
                break;
            case 2:
                fill   = 0x778888;
                accent = 0x666666;
                isAlt  = false;
                break;
            case 3:
                fill = 0x778888;
                isAlt = true;
                break;
        }
        if (isAlt) {
            graphics.setColor(fill);
            graphics.fillRoundRect(x + 1, y + 1, 15, 20, 3, 3);
            graphics.setColor(0);
            // The side lines run down to y 128, the bottom of the screen.
            graphics.drawLine(x, y + 2, x, 128);
            graphics.drawLine(x + 1, y + 1, x + 1, y + 1);
            graphics.drawLine(x + 2, y, x + 16 - 2, y);
            graphics.drawLine(x + 16 - 1, y + 1, x + 16 - 1, y + 1);
            graphics.drawLine(x + 16, y + 2, x + 16, 128);
        } else {
            graphics.setColor(fill);
            graphics.fillRoundRect(x + 1, y + 1, 14, 20, 3, 3);
            graphics.setColor(0);
            graphics.drawLine(x, y + 2, x, 128);
            graphics.drawLine(x + 1, y + 1, x + 1, y + 1);
            graphics.drawLine(x + 2, y, x + 15 - 1, y);
            graphics.setColor(accent);
            graphics.drawLine(x + 15 - 2, y + 1, x + 15 - 2, y + 1);
            graphics.drawLine(x + 15 - 3, y + 2, x + 15 - 3, 128);
        }
    }

    private static void resetCanvas() {
        setClipRect(0, 0, 128, 128);
        // Sets the color first and then passes -1, so fillRectColor fills with it and puts back
        // the same color.
        graphics.setColor(1513268);
        fillRectColor(0, 0, 128, 128, -1);
    }

    static void changeState(int newState) {
        // The new state is kept in coins, and menuState, keyState and needsRedraw are reset for
        // the new screen.
        coins = newState;
        menuState = 0;
        keyState = 0;
        needsRedraw = true;
        int mask;
        // Except in state 3, each of the two soft-key bits (codes -7 and -6) is either cleared
        // from heldKeys when latched, or set in cursorPos when not.
        if (newState != 3) {
            mask = mapKey(-7);
            if ((latchedKeys & mask) != 0) {
                heldKeys &= ~mask;
            } else {
                cursorPos |= mask;
            }
            mask = mapKey(-6);
            if ((latchedKeys & mask) != 0) {
                heldKeys &= ~mask;
            } else {
                cursorPos |= mask;
            }
        }
        if (newState == 1) {
            flushCache();
        }
        switch (newState) {
            case 2:
                // Screen 2 with menuState2 4 and actionKind 8 or 5 only gets its labels; the other
                // screen 2 cases also fill an 11 by 8 corner box whose color depends on
                // bonusRound.
                if (menuState2 == 4 && (actionKind == 8 || actionKind == 5)) {
                    setLabels(readText(0, 214), readText(0, 215));
                    return;
                }
                setLabels(readText(0, 217), readText(0, 215));
                if (bonusRound) {
                    fillRectColor(0, 120, 11, 8, 1106047);
                    return;
                }
                fillRectColor(0, 120, 11, 8, 1118498);
                return;
            case 3:
                setLabels(readText(0, 214), readText(0, 213));
                return;
            case 5:
            case 6:
                setLabels(readText(0, 217), readText(0, 217));
                // States 5, 6 and 13 also reset bankedGold and bankLimit to zero.
                bankedGold = 0;
                bankLimit = 0;
                return;
            case 7:
                setLabels(readText(0, 217), readText(0, 216));
                return;
            case 9:
                setLabels(readText(0, 217), readText(0, 213));
                return;
            case 10:
                setLabels(readText(0, 217), readText(0, 217));
                return;
            case 11:
                setLabels(readText(0, 217), readText(0, 216));
                return;
            case 13:
                setLabels(readText(0, 217), readText(0, 216));
                bankedGold = 0;
                bankLimit = 0;
                return;
            case 14:
            case 15:
                setLabels(readText(0, 217), readText(0, 213));
                return;
        }
    }

    private static void setGameState(int newState) {
        // The new state is kept in cursorX, and menuState is always reset.
        cursorX = newState;
        if (cursorX == 6) {
            pendingMessage = null;
            blinkLimit = 0;
            blinkCounter3 = 0;
            // Entering state 6 turns soundOn on only outside a bonus round, when the current
            // player isn't doubled and the game isn't over; nothing here turns it off.
            if (!bonusRound && !players[playerIndex].isDoubled && !gameOver && !soundOn) {
                soundOn = true;
            }
        } else if (cursorX == 3) {
            needsRedraw = false;
        }
        menuState = 0;
        if (cursorX == 5) {
            // State 5 records its start time for later elapsed-time checks.
            startTime = System.currentTimeMillis();
            setLabels(readText(0, 217), readText(0, 215));
        }
    }

    private static void setSubPhase(int subPhase) {
        lastSpeed = subPhase;
        elapsed = 0;
    }

    // Collects four released keys and checks them against the cheat combinations
    private static boolean processInput2() {
        // A release that pressedKey does not record (-1) throws away the partial sequence.
        if (pressedKey == -1) {
            for (int i = 0; i < 4; ++i) {
                inputBuffer[i] = -1;
            }
            return false;
        }
        // Each call adds pressedKey to the first empty place, whether or not a new key has been
        // released since the last call. When the fourth place fills, the sequence is checked and
        // the buffer is cleared either way, so the next attempt starts empty.
        for (int p = 0; p < 4; ++p) {
            if (inputBuffer[p] == -1) {
                inputBuffer[p] = pressedKey;
                if (p == 3) {
                    boolean ok = false;
                    for (int i = 0; i < 6; ++i) {
                        // The first of the six patterns that matches is applied, and the loop
                        // stops there.
                        if (inputBuffer[0] == comboPatterns2[i][0]
                                && inputBuffer[1] == comboPatterns2[i][1]
                                && inputBuffer[2] == comboPatterns2[i][2]
                                && inputBuffer[3] == comboPatterns2[i][3]) {
                            // Cases 0, 4 and 5 move other players' remaining counts onto the
                            // current player and zero them; case 2 zeroes the current player, and
                            // case 1 marks all four players doubled. Case 3 only toggles aimLocked
                            // and leaves ok false, so the method returns true for every other
                            // match.
                            switch (i) {
                                case 0:
                                    for (int j = 0; j < 4; ++j) {
                                        players[playerIndex].addRemaining(players[j].getRemaining());
                                        players[j].setRemaining(0);
                                    }
                                    setGameState(1);
                                    ok = true;
                                    break;
                                case 1:
                                    for (int j = 0; j < 4; ++j) {
                                        players[j].isDoubled = true;
                                    }
                                    setGameState(5);
                                    ok = true;
                                    break;
                                case 2:
                                    players[playerIndex].setRemaining(0);
                                    setGameState(1);
                                    ok = true;
                                    break;
                                case 3:
                                    aimLocked = !aimLocked;
                                    if (!aimLocked) {
                                        needsRedraw = true;
                                    }
                                    break;
                                case 4:
                                    for (int j = 0; j < 4; ++j) {
                                        players[playerIndex].addRemaining(players[j].getRemaining());
                                        players[j].setRemaining(0);
                                    }
                                    if (bonusRound) {
                                        changeState(11);
                                    } else {
                                        setGameState(1);
                                    }
                                    ok = true;
                                    break;
                                case 5:
                                    // Math.abs of nextInt() % 4 gives 0 to 3, picking one player
                                    // whose count is not moved.
                                    int opponent = Math.abs(random.nextInt() % 4);
                                    for (int j = 0; j < 4; ++j) {
                                        if (opponent != j) {
                                            players[playerIndex].addRemaining(players[j].getRemaining());
                                            players[j].setRemaining(0);
                                        }
                                    }
                                    setGameState(1);
                                    ok = true;
                                    break;
                            }
                            break;
                        }
                    }
                    for (int i = 0; i < 4; ++i) {
                        inputBuffer[i] = -1;
                    }
                    return ok;
                }
                break;
            }
        }
        return false;
    }

    private static void resetRound2() {
        lifeCount = 0;
        elapsed = 1;
        needsRedraw = true;
    }

    private static void initMenus() {
        if (bannerSprite == null) {
            bannerSprite = new Sprite();
            // Entries 12 and 13 come from the pack loaded at the time of the call, and each sprite
            // is created only once.
            bannerSprite.loadData(getResourceData(12), 0, true);
        }
        if (menuOptions == null) {
            menuOptions = new Sprite();
            menuOptions.looping = true;
            menuOptions.loadData(getResourceData(13), 0, true);
        }
        // The remainder lies between -7 and 7, so abs makes betAmount fall between 0 and 7.
        betAmount = Math.abs(random.nextInt() % 8);
    }
}
