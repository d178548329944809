import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, GameListener {
    boolean active;
    public static int gameMode = 1;
    static boolean debugFlag = false;
    static boolean soundEnabled = true;
    static boolean vibrationEnabled = true;
    static String statusText = "";
    static String errorText = null;
    static int tickCount = 0;
    static boolean flagged = false;
    static int frameCounter = 0;
    public static boolean ready;
    static boolean levelLoaded = false;
    static int lastKey;
    static boolean keyWasReleased;
    static boolean stateChanged;
    static boolean redrawRequested;
    public static Sprite2 smallFont;
    public static Sprite2 largeFont;
    static Image backgroundImage;
    static int gameState;
    static long lastTime;
    static int frameCount2;
    public static int currentSlot2;
    public static Graphics graphics;
    static boolean quitRequested = false;
    public boolean running = false;
    public static boolean suspended = false;
    static int bonusCount = 0;
    static int currentKey = 0;
    static int hitCount = 0;
    static int missCount = 0;
    static int inputDelay = 0;
    static String loadedLevel;
    static int cursorX;
    static int[] resourceOffsets;
    static byte[][] pixelData;
    static byte[][] textBlocks = new byte[1][];
    static short[][] spriteData = new short[1][];
    static int[][] clipStack = new int[10][6];
    static int stepCounter;
    static int[] clipRect = new int[6];
    public static boolean needsFullRedraw;
    public static boolean isTitleShown;
    public static Player player;
    public static boolean bonusRound;
    public static int currentStep;
    public static int menuState;
    public static int cameraY;
    static boolean aborted;
    static int attack;
    static int frameStep;
    static Sprite2 buttonDown;
    static int scrollOffset;
    static int delayFrames;
    static boolean endSequence = false;
    static int aliveCount;
    static int cursorRow;
    static Player[] players;
    static final int[] colorsA;
    static final int buttonX;
    static final int buttonWidth2;
    static final int titleMenuY;
    static final int[] effectIds;
    static final int[][] hudLayout;
    static final int optionsTitleY;
    static final int optionsY;
    static final int highlightY;
    static final int[] menuTextIds;
    public static int coinScore;
    public static int lifeCount;
    static int bestWave;
    static int optionsFirstRow;
    public static int[] bufferSizes;
    static boolean canSave;
    static boolean hasSaveA;
    static boolean hasSaveB;

    protected final void keyReleased(int keyCode) {
        int keyMask = keyToMask(keyCode);
        // XOR with -1 is a bitwise NOT, so only the released key's bit is cleared from the held
        // mask.
        hitCount &= (keyMask ^ -1);
        currentKey = 0;
        int keyMask2 = keyToMask(keyCode);
        // Only the digit keys other than 5 are remembered here. Releasing 5, a soft key or a
        // direction key stores -1.
        if ((keyMask2 & 1) != 0 || (keyMask2 & 2) != 0 || (keyMask2 & 4) != 0 || (keyMask2 & 8) != 0 || (keyMask2 & 16) != 0 || (keyMask2 & 64) != 0 || (keyMask2 & 128) != 0 || (keyMask2 & 256) != 0 || (keyMask2 & 512) != 0) {
            lastKey = keyMask2;
        } else {
            lastKey = -1;
        }
        keyWasReleased = true;
    }

    // Maps a device key code to its bit in the key mask
    private static int keyToMask(int keyCode) {
        // Each key maps to a single bit so that held keys can be ORed into one mask. Unknown codes
        // give 0, which leaves any mask unchanged. Codes 48 to 57 are the '0' to '9' keypad keys.
        switch (keyCode) {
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
            case -1:
                return 1024;
            case 23:
                return 131072;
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
            default:
                return 0;
        }
    }

    // Record layout: version byte, two 16-bit values for the player, then per slot a 16-bit value and a flag byte
    private static void loadProgress() {
        byte[] tmp = new byte[100];
        int p = 0;
        RecordStore record;
        try {
            // gameMode selects which of the two record stores is read.
            if (gameMode == 1) {
                record = RecordStore.openRecordStore("THM2_CO55_Data", true);
            } else {
                record = RecordStore.openRecordStore("THM2_C55_Data", true);
            }
            if (record.getNumRecords() <= 0) {
                record.closeRecordStore();
                return;
            }
            record.getRecord(1, tmp, 0);
            p++;
            // A record with any other version byte is ignored and leaves the player's values
            // unchanged. So is any exception, which is swallowed below.
            if (tmp[0] != (byte) 1) {
                record.closeRecordStore();
                return;
            }
            // The value is big-endian and unsigned: bytes 0x01, 0x2C give 300.
            int score = ((tmp[1] & 255) << 8) | (tmp[2] & 255);
            player.totalScore = score;
            p += 2;
            int best = ((tmp[3] & 255) << 8) | (tmp[4] & 255);
            player.setHighScore(best);
            p += 2;
            // Only non-null slots consume bytes, each taking a 16-bit value and a flag byte. The
            // record layout therefore depends on which slots exist when it is read.
            for (int i = 0; i < 4; i++) {
                if (players[i] != null) {
                    players[i].setHighScore(((tmp[p] & 255) << 8) | (tmp[p + 1] & 255));
                    p += 2;
                    players[i].unlocked = tmp[p++] == (byte) 1;
                }
            }
            record.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private static void startNewGame() {
        // loadGame may overwrite canSave, so the current value is kept across the load.
        boolean _canSave = canSave;
        loadGame();
        canSave = _canSave;
        player = null;
        player = new Player(readText(0, 202), 0, false);
        levelLoaded = false;
        ready = false;
        player.x = 0;
        player.stage = 0;
        player.firstRun = true;
        // This saved state is exactly what isFreshStart tests for.
        saveGame();
    }

    private static boolean isFreshStart() {
        boolean b = false;
        loadGame();
        if (player.x == 0 && player.stage == 0 && player.firstRun) {
            b = true;
        }
        return b;
    }

    private static void drawTitleMenu() {
        int i;
        if (needsFullRedraw) {
            // Rows are 10 pixels apart, so row 3's highlight bar starts at titleMenuY + 32.
            fillRectColored(0, (titleMenuY + 2) + 10 * coinScore, 128, 9, colorsA[2]);
            largeFont.setPalette(4);
            largeFont.drawString(graphics, readText(0, 174), 64, buttonX, 1);
            for (i = 0; i < 8; i++) {
                if (coinScore == i) {
                    smallFont.setPalette(5);
                } else {
                    smallFont.setPalette(0);
                }
                smallFont.drawString(graphics, readText(0, menuTextIds[i]), 10, buttonWidth2 + 2 + 10 * i, 4);
            }
        } else if (isTitleShown) {
            fillRectColored(0, (titleMenuY + 2) + 10 * coinScore, 128, 9, colorsA[2]);
            fillRectColored(0, (titleMenuY + 2) + 10 * lifeCount, 128, 9, 1513268);
            smallFont.setPalette(0);
            smallFont.drawString(graphics, readText(0, menuTextIds[lifeCount]), 10, buttonWidth2 + 2 + 10 * lifeCount, 4);
            smallFont.setPalette(5);
            smallFont.drawString(graphics, readText(0, menuTextIds[coinScore]), 10, buttonWidth2 + 2 + 10 * coinScore, 4);
        }
    }

    private static void drawOptionMenu() {
        int i;
        if (needsFullRedraw) {
            fillRectColored(0, highlightY + 10 * coinScore, 128, 9, colorsA[2]);
            largeFont.drawString(graphics, readText(0, 171), 64, optionsTitleY, 1);
            for (i = optionsFirstRow; i <= bestWave; i++) {
                if (coinScore == i) {
                    smallFont.setPalette(5);
                } else {
                    smallFont.setPalette(0);
                }
                // A -1 in column 0 marks a row with no value text. bufferSizes[i] picks which of
                // the row's text ids is shown.
                if (hudLayout[i][0] != -1) {
                    String s;
                    if (coinScore == i) {
                        s = readText(0, hudLayout[i][bufferSizes[i]]);
                    } else {
                        s = readText(0, hudLayout[i][bufferSizes[i]]);
                    }
                    smallFont.drawString(graphics, s, 108, optionsY + 10 * i, 1);
                }
                if (coinScore == 0) {
                    smallFont.setPalette(5);
                } else {
                    smallFont.setPalette(0);
                }
                smallFont.drawString(graphics, readText(0, effectIds[0]), 5, optionsY, 4);
                if (coinScore == 1) {
                    smallFont.setPalette(5);
                } else {
                    smallFont.setPalette(0);
                }
                // gameMode is left at 0 after both checks. Each isFreshStart call reloads the game
                // into player as a side effect.
                gameMode = 1;
                hasSaveA = isFreshStart();
                gameMode = 0;
                hasSaveB = isFreshStart();
                // Palette 3 marks this row when neither store holds progress past a fresh start.
                if (hasSaveA && hasSaveB) {
                    smallFont.setPalette(3);
                }
                smallFont.drawString(graphics, readText(0, effectIds[1]), 5, optionsY + 10, 4);
            }
            if (buttonDown == null) {
                loadResource("/" + 3);
                buttonDown = new Sprite2();
                buttonDown.load(getResourceBytes(0), 0, false);
                clearResources();
            }
            if (buttonDown != null) {
                buttonDown.drawFrame(graphics, 11, 95, optionsY, 0);
                buttonDown.drawFrame(graphics, 12, 117, optionsY, 0);
            }
        } else if (isTitleShown) {
            // Only rows 0 and 1 exist in this view, so the previously highlighted row is folded
            // into that range.
            lifeCount %= 2;
            fillRectColored(0, highlightY + 10 * coinScore, 128, 9, colorsA[2]);
            fillRectColored(0, highlightY + 10 * lifeCount, 128, 9, 1513268);
            if (coinScore == 0) {
                fillRectColored(0, highlightY + 10 * coinScore, 128, 9, colorsA[2]);
            }
            smallFont.setPalette(0);
            if (hasSaveA && hasSaveB) {
                smallFont.setPalette(3);
            }
            smallFont.drawString(graphics, readText(0, effectIds[lifeCount]), 5, optionsY + 10 * lifeCount, 4);
            if (hudLayout[lifeCount][0] != -1) {
                smallFont.drawString(graphics, readText(0, hudLayout[lifeCount][bufferSizes[lifeCount]]), 108, optionsY + 10 * lifeCount, 1);
            }
            smallFont.setPalette(5);
            smallFont.drawString(graphics, readText(0, effectIds[coinScore]), 5, optionsY + 10 * coinScore, 4);
            if (hudLayout[coinScore][0] != -1) {
                smallFont.drawString(graphics, readText(0, hudLayout[coinScore][bufferSizes[coinScore]]), 108, optionsY + 10 * coinScore, 1);
            }
            if (buttonDown == null) {
                // (char)47 is '/', so this is the same path as in the full redraw.
                loadResource((char)47 + "" + 3);
                buttonDown = new Sprite2();
                buttonDown.load(getResourceBytes(0), 0, false);
                clearResources();
            }
            if (buttonDown != null) {
                buttonDown.drawFrame(graphics, 11, 95, optionsY, 0);
                buttonDown.drawFrame(graphics, 12, 117, optionsY, 0);
            }
        }
    }

    public final void keyPressed(int keyCode) {
        // While inputDelay is positive, presses are dropped entirely and never enter the held
        // mask.
        if (inputDelay > 0) {
            return;
        }
        int keyMask = keyToMask(keyCode);
        hitCount |= keyMask;
        currentKey = keyMask;
        // 0x4020 combines the masks of key code -5 and key '5'; either one leaves state 14.
        if (gameState == 14 && (currentKey & 0x4020) != 0) {
            leaveState(0);
            setGameState(2);
        }
    }

    /**
     * Repeats are ignored. A held key stays set in hitCount until it is released.
     */
    protected final void keyRepeated(int keyCode) {
    }

    private static void clearScreen() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 160);
        if (backgroundImage != null) {
            // Anchor 3 is HCENTER | VCENTER, so the image is centred on the 128x160 screen.
            graphics.drawImage(backgroundImage, 64, 80,  3);
        }
    }

    private static void drawProgressBar() {
        if (frameCount2 > 0) {
            // The frame is 88 pixels wide inside. The fill grows 8 pixels per step after the
            // first, so frameCount2 = 11 draws 80 pixels. Nothing is drawn at 0.
            graphics.setColor(-16777216);
            graphics.fillRect(19, 150, 90, 4);
            graphics.setColor(-1);
            graphics.drawRect(20, 150, 88, 4);
            graphics.drawRect(19, 150, 90, 4);
            graphics.setColor(-3530235);
            graphics.fillRect(21, 151, ((frameCount2 - 1) * 8), 3);
        }
    }

    // Resource pack: 16-bit entry count, 32-bit offsets, then the entry data
    private static boolean loadResource(String strName) {
        boolean status = false;
        // Any previously loaded pack is dropped first. After a failed read, the method returns
        // false and the fields may hold a partial table.
        clearResources();
        loadedLevel = strName;
        try {
            System.gc();
            InputStream in = "".getClass().getResourceAsStream(strName);
            System.gc();
            // The header values are little-endian, low byte first. This differs from the
            // big-endian save record.
            cursorX = in.read() & 255;
            cursorX += (in.read() & 255) << 8;
            resourceOffsets = new int[cursorX];
            for (int j = 0; j < cursorX; j++) {
                resourceOffsets[j] = in.read() & 255;
                int[] iArr = resourceOffsets;
                iArr[j] = iArr[j] + ((in.read() & 255) << 8);
                iArr = resourceOffsets;
                iArr[j] = iArr[j] + ((in.read() & 255) << 16);
                iArr = resourceOffsets;
                iArr[j] = iArr[j] + ((in.read() & 255) << 24);
            }
            pixelData = new byte[cursorX][];
            // The last offset only marks the end of the data, so a pack of count entries yields
            // count - 1 blobs. Each blob's size is the difference between neighbouring offsets,
            // and blobs are read back to back in table order.
            for (int j = 0; j < cursorX - 1; j++) {
                int resourceSize = resourceOffsets[j + 1] - resourceOffsets[j];
                if (resourceSize > 0) {
                    pixelData[j] = new byte[resourceSize];
                    in.read(pixelData[j]);
                }
            }
            in.close();
            status = true;
        } catch (Exception e) {
        }
        return status;
    }

    private static void clearResources() {
        loadedLevel = null;
        resourceOffsets = null;
        pixelData = (byte[][]) null;
        cursorX = 0;
        System.gc();
    }

    private static byte[] getResourceBytes(int i) {
        // Valid indexes run from 0 to cursorX - 2 because the last offset is an end marker.
        // Zero-length entries also return null.
        if (i < 0 || i >= cursorX - 1) {
            return null;
        }
        if (resourceOffsets[i + 1] - resourceOffsets[i] == 0) {
            return null;
        }
        return pixelData[i];
    }

    private static boolean setTextBlock(int id, byte[] text, byte[] index) {
        // Only block 0 exists. A block is set once; later calls return false and keep the first
        // text.
        if (id < 0 || id >= 1 || text == null) {
            throw new IllegalArgumentException();
        } else if (textBlocks[id] != null) {
            return false;
        } else {
            textBlocks[id] = text;
            if (index != null) {
                // The optional index holds a little-endian count followed by that many 16-bit end
                // offsets. Without it, offsets are found by scanning for zero bytes.
                int count = (index[0] & 255) | ((index[1] & 255) << 8);
                spriteData[id] = new short[count];
                for (int i = 0; i < count; i++) {
                    spriteData[id][i] = (short) (((index[(i * 2) + 2] & 255) + ((index[(i * 2) + 3] & 255) << 8)) & 65535);
                }
            } else {
                buildTextOffsets(id);
            }
            return true;
        }
    }

    // Records the end offset (one past each zero terminator) of every string in the block
    private static void buildTextOffsets(int id) {
        int count = 0;
        for (int i = 0; i < textBlocks[id].length; i++) {
            if (textBlocks[id][i] == (byte) 0) {
                count++;
            }
        }
        spriteData[id] = new short[count];
        int n = 0;
        for (int i2 = 0; i2 < textBlocks[id].length; i2++) {
            if (textBlocks[id][i2] == (byte) 0) {
                // Offsets are stored in shorts, so any above 32767 read back negative and every
                // reader masks them with 65535. A block therefore cannot address more than 65535
                // bytes.
                spriteData[id][n] = (short) (65535 & (i2 + 1));
                n++;
            }
        }
    }

    private static String readText(int id, int i) {
        if (id < 0 || id >= 1 || textBlocks[id] == null) {
            return "";
        }
        if (i < 0 || i >= spriteData[id].length) {
            return "";
        }
        // Text offsets are end positions one past each terminator, so a string starts at the
        // previous end and its length drops the zero byte. With ends {3, 5}, string 1 starts at 3
        // and is 1 byte long.
        int start = i == 0 ? 0 : spriteData[id][i - 1] & 65535;
        int length = ((spriteData[id][i] & 65535) - start) - 1;
        if (length == 0) {
            return "";
        }
        byte[] result;
        // Strings 299 to 316 get their newlines turned into spaces and are passed to wrapText with
        // a width of 28. All other strings are returned as stored.
        if (i < 299 || i >= 317) {
            result = new byte[length];
            System.arraycopy(textBlocks[id], start, result, 0, length);
            try {
                return new String(result, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            result = new byte[length];
            System.arraycopy(textBlocks[id], start, result, 0, length);
            String tmp = null;
            try {
                tmp = new String(result, "UTF-8");
            } catch (UnsupportedEncodingException e2) {
                UnsupportedEncodingException e3 = e2;
                e2.printStackTrace();
                return null;
            }
            return wrapText(tmp.replace('\n', ' '), 28);
        }
    }

    private static void pushClip() {
        int i;
        // The stack has 10 slots. When stepCounter reaches 9, it is lowered before the push so the
        // write stays inside the array.
        if (stepCounter == 9) {
            for (i = 0; i < 9; i++) {
                System.arraycopy(clipStack[i], 0, clipStack[i + 1], 0, 6);
            }
            stepCounter--;
        }
        System.arraycopy(clipRect, 0, clipStack[stepCounter + 1], 0, 6);
        stepCounter++;
    }

    private static void popClip() {
        // A negative counter means nothing is saved, and the current clip is kept.
        if (stepCounter < 0) {
            return;
        }
        System.arraycopy(clipStack[stepCounter], 0, clipRect, 0, 6);
        stepCounter--;
        // Slots 4 and 5 hold width and height, so the saved rectangle is restored in the form
        // setClip expects.
        graphics.setClip(clipRect[0], clipRect[1], clipRect[4], clipRect[5]);
    }

    private static void setClipRect(int x, int y, int w, int h) {
        // The clip is stored as x, y, right, bottom, width, height. An off-screen or empty area
        // zeroes all six and leaves the device clip as it was.
        if (x >= 128 || y >= 160) {
            for (int i = 0; i < clipRect.length; i++) {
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
        // The size is trimmed to the 128x160 screen: x = 100 with w = 50 becomes w = 28.
        if (x + w > 128) {
            w = 128 - x;
        }
        if (y + h > 160) {
            h = 160 - y;
        }
        if (w <= 0 || h <= 0) {
            for (int i = 0; i < clipRect.length; i++) {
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

    private static void fillRectColored(int x, int y, int w, int h, int clr) {
        int oldColor = graphics.getColor();
        // -1 means keep the current colour, so opaque white must be passed as 0xFFFFFF. The
        // caller's colour is always restored afterwards.
        if (clr == -1) {
            clr = oldColor;
        }
        graphics.setColor(clr);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(oldColor);
    }

    private static void drawFramedBox(int x, int y, int w, int h, int fill, int outline) {
        int oldColor = graphics.getColor();
        if (fill == -1) {
            fill = oldColor;
        }
        // The clip is widened by one pixel on each side for the outline and is not restored
        // afterwards.
        graphics.setClip(x - 1, y - 1, w + 2, h + 2);
        graphics.setColor(fill);
        graphics.fillRect(x + 1, y, w - 1, h);
        // An outline of -1 reuses the fill colour.
        if (outline == -1) {
            outline = fill;
        }
        graphics.setColor(outline);
        drawLine(x + 1, y, x + w, y);
        drawLine(x + 1, y + 1, x + 1, y + 1);
        drawLine(x, y + 1, x + 1, y + 1);
        drawLine((x + w) - 1, y + 1, x + w, y + 1);
        drawLine(x + 1, y + h, x + w, y + h);
        drawLine((x + w) + 1, y + 1, (x + w) + 1, y + 1);
        drawLine(x, (y + h) - 1, x + 1, (y + h) - 1);
        drawLine((x + w) - 1, (y + h) - 1, x + w, (y + h) - 1);
        drawLine(x, y + 1, x, (y + h) - 1);
        drawLine(x + w, y + 1, x + w, (y + h) - 1);
        graphics.setColor(oldColor);
    }

    // Types 1 and 3 draw a raised tab, types 0 and 2 a shaded one
    private static void drawButton(int type, int x, int y) {
        int edge;
        int fill;
        int color = 0;
        int l = 0;
        int k = 0;
        switch (type) {
            case 0:
                color = 14540253;
                l = 11184810;
                k = 0;
                break;
            case 1:
                color = 14540253;
                k = 1;
                break;
            case 2:
                color = 7833736;
                l = 6710886;
                k = 0;
                break;
            case 3:
                color = 7833736;
                k = 1;
                break;
        }
        // The raised tab is 16 pixels wide. Its side lines run to the bottom of the screen at y =
        // 160.
        if (k != 0) {
            graphics.setColor(color);
            graphics.fillRoundRect(x + 1, y + 1, 15, 20, 3, 3);
            edge = 0;
            fill = 16 - 2;
            graphics.setColor(edge);
            drawLine(x, y + 2, x, 160);
            drawLine(x + 1, y + 1, x + 1, y + 1);
            drawLine(x + 2, y, x + fill, y);
            drawLine((x + 16) - 1, y + 1, (x + 16) - 1, y + 1);
            drawLine(x + 16, y + 2, x + 16, 160);
            return;
        }
        // Any type outside 0 to 3 falls through to this shaded path with colour 0.
        graphics.setColor(color);
        graphics.fillRoundRect(x + 1, y + 1, 15 - 1, 20, 3, 3);
        edge = 0;
        fill = 15 - 1;
        graphics.setColor(edge);
        drawLine(x, y + 2, x, 160);
        drawLine(x + 1, y + 1, x + 1, y + 1);
        drawLine(x + 2, y, x + fill, y);
        graphics.setColor(l);
        drawLine((x + 15) - 2, y + 1, (x + 15) - 2, y + 1);
        drawLine((x + 15) - 3, y + 2, (x + 15) - 3, 160);
    }

    private static void resetScreen() {
        setClipRect(0, 0, 128, 160);
        graphics.setColor(1513268);
        // Passing -1 fills with the colour set on the line above. That colour stays set when the
        // method returns.
        fillRectColored(0, 0, 128, 160, -1);
        fillRectColored(0, 0, 1, 1, 0);
        fillRectColored(0, 128, 1, 1, 0);
    }

    private static void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    private static void changeMode(int mode) {
        currentStep = mode;
        frameStep = 0;
        currentKey = 0;
        needsFullRedraw = true;
        // Outside mode 3, each soft key either leaves the held mask when set in bonusCount or is
        // marked in missCount.
        if (mode != 3) {
            int k = keyToMask(-7);
            if ((bonusCount & k) != 0) {
                hitCount &= k ^ -1;
            } else {
                missCount |= k;
            }
            k = keyToMask(-6);
            if ((bonusCount & k) != 0) {
                hitCount &= k ^ -1;
            } else {
                missCount |= k;
            }
        }
        if (mode == 1) {
            freeCaches();
        }
        switch (mode) {
            case 2:
                // This branch sets the labels but returns before painting the corner patches.
                if (menuState == 4 && (attack == 8 || attack == 5)) {
                    setLabels(readText(0, 217), readText(0, 217));
                    return;
                }
                setLabels(readText(0, 217), readText(0, 217));
                if (bonusRound) {
                    fillRectColored(0, 152, 11, 8, 1106047);
                    fillRectColored(117, 152, 11, 8, 1106047);
                    return;
                }
                fillRectColored(0, 152, 11, 8, 1118498);
                fillRectColored(117, 152, 11, 8, 1118498);
                return;
            case 3:
                setLabels(readText(0, 214), readText(0, 213));
                return;
            case 5:
            case 6:
                setLabels(readText(0, 217), readText(0, 217));
                aliveCount = 0;
                cursorRow = 0;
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
                aliveCount = 0;
                cursorRow = 0;
                return;
            case 14:
            case 15:
                setLabels(readText(0, 217), readText(0, 217));
                return;
            default:
                setLabels(readText(0, 217), readText(0, 217));
                return;
        }
    }

    private static void setPhase(int phase) {
        cameraY = phase;
        if (phase == 6) {
            errorText = null;
            tickCount = 0;
            frameCounter = 0;
            // flagged is only set, never cleared, by this method.
            if (!bonusRound && !players[currentSlot2].completed && !aborted && !flagged) {
                flagged = true;
            }
        } else if (phase == 3) {
            needsFullRedraw = false;
        } else if (phase == 5) {
            endSequence = true;
        }
        // Every phase change restarts frameStep. Phase 5 also swaps the soft labels.
        frameStep = 0;
        if (phase == 5) {
            System.currentTimeMillis();
            setLabels(readText(0, 217), readText(0, 215));
        }
    }

    private static void setScroll(int stringToDraw) {
        scrollOffset = stringToDraw;
        // A new scroll target restarts its frame delay.
        delayFrames = 0;
    }
}
