/*
 * Keeps three save slots as byte buffers in saveData, chosen by currentSlot. packSlotData and
 * packGameState copy static game fields to fixed offsets and write the buffer to a record through
 * saveSlotRecord; the unpack, match and resume methods read those bytes back. Bytes 369, 370 and
 * 950 act as flags for a stored game, a resumable game and stored seat data. A second path parses
 * a layout resource into colorMap, loads and colours sprites, builds animations and draws entries
 * in a back and a front layer. A last group resolves %-codes in looked-up texts into current game
 * values.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * All fields and methods are static, so every caller reads and writes one shared set of state; a
 * slot or layout loaded here stays in effect until another call replaces it.
 */
public final class GameScreen extends GameCanvas {
    public static boolean paused;
    static int[] colorPalette = {1618032, 10489872, 1618032, 3166360, 10516544, 10489872, 10489872, 3166360};
    /**
     * Read only by expandFormatCode, which asks it for the application's version property.
     */
    static GloftTHM2 midlet;
    /**
     * Indexed by the sprite byte of a layout entry. loadSpriteSheets fills only indices 0 to 8 and
     * releaseSprites clears the same range, so layout sprite bytes must stay below 9.
     */
    static Sprite[] bulletSprites;
    static Sprite[] chipSprites;
    public static boolean soundEnabled;
    public static byte difficulty;
    /**
     * Seventeen values saved byte by byte at 371 to 387; entry 4 controls resumability, and
     * entries 0, 4, 5 and 6 are compared by matchSlotState.
     */
    public static int[] gameState;
    /**
     * Each entry is saved as one byte from 566 on, so the array must stay short enough to end
     * before byte 571.
     */
    public static int[] enemyX;
    public static int cameraX2;
    public static boolean hasFocus;
    public static int keyCode;
    public static byte gameMode;
    public static byte armorType;
    public static byte dealerId;
    public static byte blindLevel;
    public static int score;
    public static Battle player;
    public static int callAmount;
    public static int energy;
    public static int costLimit;
    public static Actor2 player2;
    public static boolean atRisk;
    public static boolean needsRedraw;
    public static boolean animating;
    public static int mode;
    public static boolean confirmed;
    public static boolean canContinue;
    static int delay;
    static int frameCounter = 0;
    static int animFrames;
    /**
     * Saved as ints from byte 572, four bytes apiece, ahead of bestTotal at 632, which leaves room
     * for at most fifteen entries.
     */
    public static int[] stats;
    public static byte cardLimit = 0;
    public static byte leftKey = -1;
    public static byte cardLevel = -1;
    public static byte cardSlotX = -1;
    public static byte cardFlag = -1;
    public static int bestTotal;
    public static int[] bestValues;
    public static int[] ammoCounts;
    public static int attackBase;
    public static int bigBlind;
    public static int[] handRanks;
    public static int[] handSuits;
    public static int ante;
    public static int bestTimeB;
    public static int[] bestValuesB;
    public static int[] bestValuesB2;
    public static int animFrame;
    public static int critPct;
    public static int clearRate;
    public static int currentHp;
    public static int focusIndex;
    public static int bonusCount2;
    /**
     * One buffer per slot, three slots in all; loadSlotRecords puts a zeroed 986-byte buffer in
     * any slot with no stored record, so every flag in a fresh slot reads 0.
     */
    public static byte[][] saveData;
    /**
     * Sixty ints written at 673 to 912, four bytes each.
     */
    public static int[] cellStates;
    /**
     * Saved as four bytes at offsets 5 to 8, lowest byte first.
     */
    static int cheatLevel;
    static int bufferG;
    static int bufferL;
    static int dirtyFlags = 1;
    /**
     * Per-slot label. A null label makes packSlotData skip the score table; an empty one makes
     * unpackSlotCards skip its 112 bytes.
     */
    public static String[] customLabels;
    public static int levelCount;
    /**
     * Twenty-eight ints per slot, stored as 112 bytes after the label.
     */
    public static int[][] scoreTable;
    /**
     * Picks the slot that every pack, unpack, meta and clear method works on; it is also written
     * at byte 388 so matchSlotState can check it.
     */
    public static int currentSlot = 0;
    static int lastKey;
    static int dealerSeat;
    static int friction;
    static int airDrag;
    static int bounce;
    static int elasticity;
    static int lastFrame;
    static int density;
    static int damping;
    /**
     * Stored inverted at byte 3 of every slot: 0 when continuing is allowed, 1 when it is not.
     */
    static boolean continueAllowed = true;
    static boolean flagU = false;
    static boolean exitPending = false;
    /**
     * Three ints per layout entry, filled by parseLayoutData; its length bounds how many entries a
     * layout resource may hold.
     */
    static int[] colorMap;
    static int layoutCount;
    /**
     * Counts layout entries whose animation byte is not 255; it sizes animations and the shared
     * index walked by both draw methods.
     */
    static int animatedCount;
    /**
     * Holds one Animation per animated layout entry, in layout order, so position k is the k-th
     * entry whose animation byte is not 255.
     */
    static Animation[] animations;
    /**
     * Line widths from the last wrapText call in drawLabelFramed, overwritten on every framed
     * draw.
     */
    public static short[] textWidths;
    static int cardRowId;
    public static boolean showHud = false;
    public static boolean inBattle = false;
    public static boolean inMenu = false;
    public static boolean exitRequested2 = false;
    /**
     * Used by drawBackLayer for static frames; drawFrontLayer draws static frames on
     * GameCanvas.graphics instead.
     */
    protected static Graphics screenGraphics;
    public static int difficulty2;

    /**
     * Writes settings and, when includeCards is set, the label, score table, dealer, blind and
     * score into the current slot, then stores only that slot's record.
     */
    private static void packSlotData(final boolean includeCards) {
        // Bytes 0 to 2 take the row id and two flags, one byte each; booleans are stored as 1 or
        // 0.
        GameScreen.saveData[GameScreen.currentSlot][0] = (byte)GameScreen.cardRowId;
        GameScreen.saveData[GameScreen.currentSlot][1] = (byte)(GameScreen.flagU ? 1 : 0);
        GameScreen.saveData[GameScreen.currentSlot][2] = (byte)(GameScreen.exitPending ? 1 : 0);
        // the continue flag is shared by all three slots
        final byte[] firstSlot = GameScreen.saveData[0];
        final boolean allowed = GameScreen.continueAllowed;
        final byte continueIndex = 3;
        firstSlot[continueIndex] = (byte)(allowed ? (byte)0 : 1);
        // The same byte is set in slots 1 and 2 in memory, but only the current slot is stored at
        // the end, so the other slots keep the new value only until they are saved or reloaded.
        GameScreen.saveData[1][continueIndex] = (byte)(GameScreen.continueAllowed ? ((byte)0) : 1);
        GameScreen.saveData[2][continueIndex] = (byte)(GameScreen.continueAllowed ? ((byte)0) : 1);
        GameScreen.saveData[GameScreen.currentSlot][4] = (byte)(GameScreen.soundEnabled ? 1 : 0);
        // Splits cheatLevel lowest byte first: 0x01020304 gives bytes 4, 3, 2, 1 at offsets 5, 6,
        // 7 and 8.
        GameScreen.saveData[GameScreen.currentSlot][5] = (byte)(GameScreen.cheatLevel & 0xFF);
        GameScreen.saveData[GameScreen.currentSlot][6] = (byte)((GameScreen.cheatLevel & 0xFF00) >> 8);
        GameScreen.saveData[GameScreen.currentSlot][7] = (byte)((GameScreen.cheatLevel & 0xFF0000) >> 16);
        GameScreen.saveData[GameScreen.currentSlot][8] = (byte)((GameScreen.cheatLevel & 0xFF000000) >> 24);
        GameCanvas.putInt(GameScreen.saveData[GameScreen.currentSlot], 980, 0);
        if (includeCards) {
            // The label begins at byte 9. Bytes are copied as getBytes returns them, then zero
            // bytes are added until eight have been counted, so "ACE" fills 9 to 11 and zeros fill
            // 12 to 16.
            int offset = 9;
            int charIndex = 0;
            if (GameScreen.customLabels[GameScreen.currentSlot] != null) {
                final byte[] bytes = GameScreen.customLabels[GameScreen.currentSlot].getBytes();
                while (charIndex < bytes.length) {
                    GameScreen.saveData[GameScreen.currentSlot][offset++] = bytes[charIndex++];
                }
            }
            while (charIndex < 8) {
                GameScreen.saveData[GameScreen.currentSlot][offset++] = 0;
                ++charIndex;
            }
            // Only a slot with a label gets its score table, dealer, blind and score written; a
            // null label leaves those bytes as they were.
            if (GameScreen.customLabels[GameScreen.currentSlot] != null) {
                for (int i = 0; i < 28; ++i) {
                    // Each table int goes out lowest byte first, four bytes per entry, 112 bytes
                    // for the 28 entries; with an eight-byte label they occupy 17 to 128.
                    GameScreen.saveData[GameScreen.currentSlot][offset++] = (byte)(GameScreen.scoreTable[GameScreen.currentSlot][i] & 0xFF);
                    GameScreen.saveData[GameScreen.currentSlot][offset++] = (byte)((GameScreen.scoreTable[GameScreen.currentSlot][i] & 0xFF00) >> 8);
                    GameScreen.saveData[GameScreen.currentSlot][offset++] = (byte)((GameScreen.scoreTable[GameScreen.currentSlot][i] & 0xFF0000) >> 16);
                    GameScreen.saveData[GameScreen.currentSlot][offset++] = (byte)((GameScreen.scoreTable[GameScreen.currentSlot][i] & 0xFF000000) >> 24);
                }
                GameScreen.saveData[GameScreen.currentSlot][974] = GameScreen.dealerId;
                GameScreen.saveData[GameScreen.currentSlot][975] = GameScreen.blindLevel;
                GameCanvas.putInt(GameScreen.saveData[GameScreen.currentSlot], 976, GameScreen.score);
            }
        }
        // Runs in both cases, so a settings-only call still writes the whole buffer, including any
        // older table bytes.
        saveSlotRecord(GameScreen.currentSlot);
    }

    /**
     * Reads the 28-int table for a slot from data, starting at offset and lowest byte first, and
     * returns the offset just past the block. With an empty label the table is left as it was and
     * the offset still moves on by 112 (28 times 4), so a caller reading fields that follow stays
     * aligned: offset 17 returns 129 either way. The label must be non-null here, since length()
     * is called on it.
     */
    private static int unpackSlotCards(int slot, int offset, final byte[] data) {
        if (GameScreen.customLabels[slot].length() != 0) {
            for (int i = 0; i < 28; ++i) {
                // Masking with 0xFF stops sign extension, so a stored byte of -1 adds 255 rather
                // than setting all higher bits.
                GameScreen.scoreTable[slot][i] = (data[offset++] & 0xFF);
                final int[] row2 = GameScreen.scoreTable[slot];
                row2[i] |= (data[offset++] & 0xFF) << 8;
                final int[] row3 = GameScreen.scoreTable[slot];
                row3[i] |= (data[offset++] & 0xFF) << 16;
                final int[] row4 = GameScreen.scoreTable[slot];
                row4[i] |= (data[offset++] & 0xFF) << 24;
            }
        }
        else {
            offset += 112;
        }
        return offset;
    }

    /**
     * Copies the running game into fixed offsets of the current slot and, when store is set,
     * redraws first and then writes the record. Byte 369 marks a stored game, 950 marks seat data,
     * and 370 marks a game that can be resumed. Called with store false, it only updates memory,
     * which lets a caller change more bytes before saving.
     */
    private static void packGameState(final boolean store) {
        int firstEmpty = 0;
        if (store) {
            redrawAll();
        }
        // The flag is set first and cleared again further down if the first opponent turns out to
        // have no chips.
        GameScreen.saveData[GameScreen.currentSlot][369] = 1;
        GameScreen.saveData[GameScreen.currentSlot][950] = 1;
        // Resumable only if the player says so and gameState[4] is not 2; resumeSavedGame later
        // also requires gameState[4] to be 1.
        GameScreen.saveData[GameScreen.currentSlot][370] = (byte)(GameScreen.player.resumable && GameScreen.gameState[4] != 2 ? 1 : 0);
        for (int i = 0; i < 17; ++i) {
            GameScreen.saveData[GameScreen.currentSlot][371 + i] = (byte)GameScreen.gameState[i];
        }
        GameScreen.saveData[GameScreen.currentSlot][388] = (byte)GameScreen.currentSlot;
        GameScreen.saveData[GameScreen.currentSlot][389] = GameScreen.player.seat;
        GameScreen.saveData[GameScreen.currentSlot][390] = GameScreen.player.avatar;
        GameCanvas.putInt(GameScreen.saveData[GameScreen.currentSlot], 955, GameScreen.player.winnings);
        // nine opponent records of ten bytes each: six attribute bytes and the chip count
        for (int j = 0; j < 9; ++j) {
            final int base = j * 10;
            if (GameScreen.player.opponents[j] != null) {
                int chips;
                // Mode 12 takes the stack from getStack(); every other mode reads the chips field
                // directly.
                if (GameScreen.gameMode != 12) {
                    chips = GameScreen.player.opponents[j].chips;
                }
                else {
                    chips = GameScreen.player.opponents[j].getStack();
                }
                // An opponent with no chips is saved like an empty seat: six zero bytes and a chip
                // count of -1. Seat 0 is the exception; its record is left alone and the slot's
                // 369 flag is cleared.
                if (chips == 0) {
                    if (j == 0) {
                        firstEmpty = 1;
                    }
                    else {
                        for (int k = 0; k < 6; ++k) {
                            GameScreen.saveData[GameScreen.currentSlot][392 + base + k] = 0;
                        }
                        GameCanvas.putInt(GameScreen.saveData[GameScreen.currentSlot], 392 + base + 6, -1);
                    }
                }
                else {
                    GameScreen.saveData[GameScreen.currentSlot][392 + base + 0] = (byte)GameScreen.player.opponents[j].character;
                    GameScreen.saveData[GameScreen.currentSlot][392 + base + 1] = (byte)GameScreen.player.opponents[j].color;
                    GameScreen.saveData[GameScreen.currentSlot][392 + base + 2] = (byte)GameScreen.player.opponents[j].skill;
                    GameScreen.saveData[GameScreen.currentSlot][392 + base + 3] = (byte)GameScreen.player.opponents[j].aggression;
                    // Tilt goes to byte 5 and bluffing to byte 4; a reader has to use these
                    // offsets, not the order in which the lines appear.
                    GameScreen.saveData[GameScreen.currentSlot][392 + base + 5] = (byte)GameScreen.player.opponents[j].tilt;
                    GameScreen.saveData[GameScreen.currentSlot][392 + base + 4] = (byte)GameScreen.player.opponents[j].bluffing;
                    GameCanvas.putInt(GameScreen.saveData[GameScreen.currentSlot], 392 + base + 6, chips);
                }
            }
            else {
                for (int l = 0; l < 6; ++l) {
                    GameScreen.saveData[GameScreen.currentSlot][392 + base + l] = 0;
                }
                GameCanvas.putInt(GameScreen.saveData[GameScreen.currentSlot], 392 + base + 6, -1);
            }
        }
        // Example: if opponent 0 has 0 chips, byte 369 ends as 0, so isSlotSaved reports no game
        // while 950 and the other bytes are still written.
        if (firstEmpty != 0) {
            GameScreen.saveData[GameScreen.currentSlot][369] = 0;
        }
        final int tableId = GameScreen.player.tableId;
        GameScreen.saveData[GameScreen.currentSlot][482] = (byte)tableId;
        GameScreen.saveData[GameScreen.currentSlot][483] = (byte)GameScreen.player.roundNumber;
        GameScreen.saveData[GameScreen.currentSlot][484] = (byte)GameScreen.player.buttonSeat;
        // Three parallel rows of one byte per seat at 485, 494 and 503, nine bytes apart, so up to
        // nine seats fit before 512.
        for (int i = 0; i < GameScreen.player.seatStates.length; ++i) {
            GameScreen.saveData[GameScreen.currentSlot][485 + i] = GameScreen.player.seatStates[i];
            GameScreen.saveData[GameScreen.currentSlot][494 + i] = GameScreen.player.seatActions[i];
            GameScreen.saveData[GameScreen.currentSlot][503 + i] = GameScreen.player.seatBets[i];
        }
        // Best hands and hand counts are six ints each, at 512 to 535 and 536 to 559.
        for (int i = 0; i < 6; ++i) {
            GameCanvas.putInt(GameScreen.saveData[GameScreen.currentSlot], 512 + i * 4, GameScreen.player.bestHands[i]);
        }
        for (int i = 0; i < 6; ++i) {
            GameCanvas.putInt(GameScreen.saveData[GameScreen.currentSlot], 536 + i * 4, GameScreen.player.handCounts[i]);
        }
        // Unlocked flags from 560 up to the stage byte at 565, so five at most.
        for (int i = 0; i < GameScreen.player.unlocked.length; ++i) {
            GameScreen.saveData[GameScreen.currentSlot][560 + i] = (byte)(GameScreen.player.unlocked[i] ? 1 : 0);
        }
        GameScreen.saveData[GameScreen.currentSlot][565] = (byte)GameScreen.player.stage;
        for (int i = 0; i < GameScreen.enemyX.length; ++i) {
            GameScreen.saveData[GameScreen.currentSlot][566 + i] = (byte)GameScreen.enemyX[i];
        }
        GameScreen.saveData[GameScreen.currentSlot][571] = (byte)GameScreen.cameraX2;
        for (int i = 0; i < GameScreen.stats.length; ++i) {
            GameCanvas.putInt(GameScreen.saveData[GameScreen.currentSlot], 572 + i * 4, GameScreen.stats[i]);
        }
        // Best values and ammo counts are five bytes each, at 633 and 638; the single bytes and
        // ints around them fill the space up to 673 with no gaps.
        GameScreen.saveData[GameScreen.currentSlot][632] = (byte)GameScreen.bestTotal;
        for (int i = 0; i < 5; ++i) {
            GameScreen.saveData[GameScreen.currentSlot][633 + i] = (byte)GameScreen.bestValues[i];
            GameScreen.saveData[GameScreen.currentSlot][638 + i] = (byte)GameScreen.ammoCounts[i];
        }
        GameCanvas.putInt(GameScreen.saveData[GameScreen.currentSlot], 643, GameScreen.attackBase);
        GameScreen.saveData[GameScreen.currentSlot][647] = (byte)GameScreen.bigBlind;
        for (int i = 0; i < 5; ++i) {
            GameScreen.saveData[GameScreen.currentSlot][648 + i] = (byte)GameScreen.handRanks[i];
            GameScreen.saveData[GameScreen.currentSlot][653 + i] = (byte)GameScreen.handSuits[i];
        }
        GameCanvas.putInt(GameScreen.saveData[GameScreen.currentSlot], 658, GameScreen.ante);
        GameScreen.saveData[GameScreen.currentSlot][662] = (byte)GameScreen.bestTimeB;
        for (int i = 0; i < 5; ++i) {
            GameScreen.saveData[GameScreen.currentSlot][663 + i] = (byte)GameScreen.bestValuesB[i];
            GameScreen.saveData[GameScreen.currentSlot][668 + i] = (byte)GameScreen.bestValuesB2[i];
        }
        // Sixty ints fill 673 to 912; the table number at 913 and the nine table records at 914 to
        // 949 end just before the 950 seat-data flag.
        for (int i = 0; i < 60; ++i) {
            GameCanvas.putInt(GameScreen.saveData[GameScreen.currentSlot], 673 + i * 4, GameScreen.cellStates[i]);
        }
        GameScreen.saveData[GameScreen.currentSlot][913] = (byte)Battle.currentTable;
        for (int i = 0; i < 9; ++i) {
            GameCanvas.putInt(GameScreen.saveData[GameScreen.currentSlot], 914 + i * 4, Battle.tableRecords[i]);
        }
        if (store) {
            saveSlotRecord(GameScreen.currentSlot);
        }
    }

    /**
     * Reports whether the current slot holds a game. Any null along the way gives false instead of
     * an exception, and so does a 369 flag cleared by packGameState.
     */
    private static boolean isSlotSaved() {
        if (GameScreen.saveData == null || GameScreen.saveData[GameScreen.currentSlot] == null || GameScreen.saveData[GameScreen.currentSlot][369] == 0) {
            return false;
        }
        return true;
    }

    /**
     * Byte values come back sign-extended, so an entry saved as 200 reads back as -56; only values
     * from -128 to 127 survive a save and load unchanged.
     */
    private static void unpackGameState() {
        for (int i = 0; i < 17; ++i) {
            GameScreen.gameState[i] = GameScreen.saveData[GameScreen.currentSlot][371 + i];
        }
    }

    /**
     * Returns dealer, blind level, score and the current slot's second table entry, in that order,
     * as one four-int array.
     */
    private static int[] getSlotSummary() {
        final int[] array;
        (array = new int[4])[0] = GameScreen.dealerId;
        array[1] = GameScreen.blindLevel;
        array[2] = GameScreen.score;
        array[3] = GameScreen.scoreTable[GameScreen.currentSlot][1];
        return array;
    }

    /**
     * Loads the saved game state unless a battle, menu or exit request is active. It then sets
     * canContinue from the saved flags and the current gameState[4], asks for a redraw, and enters
     * mode 12 when a menu is open.
     */
    private static void resumeSavedGame() {
        if (!GameScreen.inBattle && !GameScreen.inMenu && !GameScreen.exitRequested2) {
            unpackGameState();
            GameScreen.confirmed = true;
            GameScreen.showHud = true;
        }
        // Uses gameState as it stands after the optional unpack, so with a battle running the
        // check is against live values, not saved ones.
        GameScreen.canContinue = (GameScreen.saveData[GameScreen.currentSlot][369] == 1 && GameScreen.saveData[GameScreen.currentSlot][370] != 0 && GameScreen.gameState[4] == 1);
        GameScreen.needsRedraw = true;
        if (GameScreen.inMenu) {
            enterMode(12);
        }
    }

    /**
     * Sets confirmed when the stored slot matches the running game. That means a saved game, saved
     * gameState[4] (byte 375) equal to 1, a stored slot number that is this slot, and saved
     * entries 0, 5 and 6 (bytes 371, 376, 377) equal to the live ones.
     */
    private static void matchSlotState() {
        if (isSlotSaved() && GameScreen.saveData[GameScreen.currentSlot][375] == 1 && GameScreen.currentSlot == GameScreen.saveData[GameScreen.currentSlot][388] && GameScreen.saveData[GameScreen.currentSlot][371] == GameScreen.gameState[0] && GameScreen.saveData[GameScreen.currentSlot][377] == GameScreen.gameState[6] && GameScreen.saveData[GameScreen.currentSlot][376] == GameScreen.gameState[5]) {
            GameScreen.confirmed = true;
            GameScreen.needsRedraw = true;
        }
    }

    /**
     * Key code 7, or a slot with no seat data at 950, gives a fresh random setup followed by
     * placeCard. Otherwise leftKey, cardFlag, cardLevel and difficulty2 are read from bytes 951 to
     * 954, where saveSlotMeta wrote them.
     */
    private static void initRandomSeats() {
        if (GameScreen.keyCode == 7 || GameScreen.saveData == null || GameScreen.saveData[GameScreen.currentSlot] == null || GameScreen.saveData[GameScreen.currentSlot][950] != 1) {
            GameScreen.leftKey = 5;
            GameScreen.cardFlag = (byte)GameCanvas.randomInt(0, 6);
            GameScreen.cardLevel = (byte)GameCanvas.randomInt(0, 2);
            // cardSlotX always starts equal to cardLevel, in both branches.
            GameScreen.cardSlotX = GameScreen.cardLevel;
            placeCard();
        }
        else {
            GameScreen.leftKey = GameScreen.saveData[GameScreen.currentSlot][953];
            GameScreen.cardFlag = GameScreen.saveData[GameScreen.currentSlot][951];
            GameScreen.cardLevel = GameScreen.saveData[GameScreen.currentSlot][952];
            GameScreen.difficulty2 = GameScreen.saveData[GameScreen.currentSlot][954];
            GameScreen.cardSlotX = GameScreen.cardLevel;
        }
    }

    /**
     * Reads byte 950 of all three slots, so all three buffers must exist; loadSlotRecords ensures
     * that.
     */
    private static boolean hasAnySavedSlot() {
        if (GameScreen.saveData[0][950] == 0 && GameScreen.saveData[1][950] == 0 && GameScreen.saveData[2][950] == 0) {
            return false;
        }
        return true;
    }

    /**
     * Clears the label and seat data of the current slot in memory only; nothing is stored until a
     * later save of this slot.
     */
    private static void clearCurrentSlot() {
        GameScreen.customLabels[GameScreen.currentSlot] = "";
        GameScreen.saveData[GameScreen.currentSlot][950] = 0;
        GameScreen.saveData[GameScreen.currentSlot][953] = 0;
        GameScreen.saveData[GameScreen.currentSlot][952] = 0;
        GameScreen.saveData[GameScreen.currentSlot][951] = 0;
        GameScreen.saveData[GameScreen.currentSlot][954] = 0;
    }

    /**
     * Marks the slot as having seat data and stores the four values that initRandomSeats reads
     * back, using the same offsets, then writes the record.
     */
    private static void saveSlotMeta() {
        GameScreen.saveData[GameScreen.currentSlot][950] = 1;
        GameScreen.saveData[GameScreen.currentSlot][953] = GameScreen.leftKey;
        GameScreen.saveData[GameScreen.currentSlot][952] = GameScreen.cardLevel;
        GameScreen.saveData[GameScreen.currentSlot][951] = GameScreen.cardFlag;
        GameScreen.saveData[GameScreen.currentSlot][954] = (byte)GameScreen.difficulty2;
        saveSlotRecord(GameScreen.currentSlot);
    }

    private static void saveSlotRecord(final int slot) {
        // The record name is a fixed prefix plus the slot number, so slot 2 is stored under
        // "poker102", the name loadSlotRecords reads.
        GameCanvas.saveRecord(new StringBuffer().append("poker10").append(slot).toString(), GameScreen.saveData[slot]);
    }

    /**
     * Loads all three slot records and replaces any missing one with a zeroed 986-byte buffer, so
     * all three slots exist afterwards. An existing array is reused and its three entries are
     * overwritten.
     */
    private static void loadSlotRecords() {
        if (GameScreen.saveData == null) {
            GameScreen.saveData = new byte[3][];
        }
        GameScreen.saveData[0] = GameCanvas.loadRecord("poker100");
        if (GameScreen.saveData[0] == null) {
            GameScreen.saveData[0] = new byte[986];
        }
        GameScreen.saveData[1] = GameCanvas.loadRecord("poker101");
        if (GameScreen.saveData[1] == null) {
            GameScreen.saveData[1] = new byte[986];
        }
        GameScreen.saveData[2] = GameCanvas.loadRecord("poker102");
        if (GameScreen.saveData[2] == null) {
            GameScreen.saveData[2] = new byte[986];
        }
    }

    /**
     * Only replaces the in-memory buffer; the stored record stays until saveSlotRecord runs for
     * that slot.
     */
    private static void resetSlotRecord(final int slot) {
        GameScreen.saveData[slot] = new byte[986];
    }

    /**
     * Reads a layout from resource pack "/14" into colorMap, three ints per entry, and sizes
     * animations for the animated ones. Each record is a count byte followed by that many 16-bit
     * values, low byte first, and a zero count is skipped as padding. Only values 1 to 5, 7 and 8
     * are used. Call it before loadSpriteSheets and buildAnimations, which walk layoutCount
     * entries.
     */
    private static void parseLayoutData(final int resourceIndex) throws Exception {
        int offset = 0;
        GameScreen.layoutCount = 0;
        GameScreen.animatedCount = 0;
        GameCanvas.openResourcePack("/14");
        final byte[] data = GameCanvas.readResource(0 + resourceIndex);
        // The pack is closed before parsing, because the whole resource is already in the data
        // array.
        GameCanvas.closeResourcePack();
        final short[] values = new short[20];
        while (offset < data.length) {
            final int count;
            if ((count = (data[offset++] & 0xFF)) == 0) {
                continue;
            }
            for (int i = 0; i < count; ++i) {
                values[i] = (short)((data[offset++] & 0xFF) | (data[offset++] & 0xFF) << 8);
            }
            // three ints per entry: x | y << 16; sprite | animation << 8 | frame << 16 | flags << 24; palette
            GameScreen.colorMap[GameScreen.layoutCount * 3] = ((values[2] & 0xFFFF) << 16 | (values[1] & 0xFFFF));
            GameScreen.colorMap[GameScreen.layoutCount * 3 + 1] = (values[3] & 0xFF);
            // An animation value of -1 becomes 255, the value that marks a static entry everywhere
            // else; such entries are not counted as animated.
            if (values[4] == -1) {
                values[4] = 255;
            }
            GameScreen.colorMap[GameScreen.layoutCount * 3 + 1] |= (values[4] & 0xFF) << 8;
            GameScreen.colorMap[GameScreen.layoutCount * 3 + 1] |= (values[5] & 0xFF) << 16;
            GameScreen.colorMap[GameScreen.layoutCount * 3 + 1] |= (values[8] & 0xFF) << 24;
            GameScreen.colorMap[GameScreen.layoutCount * 3 + 2] = (values[7] & 0xFF);
            if ((GameScreen.colorMap[GameScreen.layoutCount * 3 + 1] >> 8 & 0xFF) != 0xFF) {
                ++GameScreen.animatedCount;
            }
            ++GameScreen.layoutCount;
        }
        // The array is sized here but filled only by buildAnimations.
        GameScreen.animations = new Animation[GameScreen.animatedCount];
    }

    /**
     * First places an empty Sprite at each index the layout uses, as a marker. Then, with pack
     * "/13" open, it replaces every marked index from 0 to 8 with a loaded sprite, so sprites the
     * layout never uses are not loaded.
     */
    private static void loadSpriteSheets() throws Exception {
        for (int i = 0; i < GameScreen.layoutCount; ++i) {
            final int spriteIndex = GameScreen.colorMap[i * 3 + 1] & 0xFF;
            if (GameScreen.bulletSprites[spriteIndex] == null) {
                GameScreen.bulletSprites[spriteIndex] = new Sprite();
            }
        }
        GameCanvas.openResourcePack("/13");
        for (int j = 0; j < 9; ++j) {
            if (GameScreen.bulletSprites[j] != null) {
                GameScreen.bulletSprites[j] = createSprite(j, 0);
            }
        }
        GameCanvas.closeResourcePack();
    }

    /**
     * Sets a palette on each sprite the layout uses. Sprite 2 takes getLevel(); the rest take the
     * entry's palette byte. When several entries share a sprite, the last entry in layout order
     * decides its palette.
     */
    private static void applySpriteFrames() throws Exception {
        for (int i = 0; i < GameScreen.layoutCount; ++i) {
            final int spriteIndex = GameScreen.colorMap[i * 3 + 1] & 0xFF;
            if (GameScreen.bulletSprites[spriteIndex] != null) {
                if (spriteIndex == 2) {
                    final int level = getLevel();
                    GameScreen.bulletSprites[spriteIndex].setPalette(level);
                }
                else {
                    GameScreen.bulletSprites[spriteIndex].setPalette(GameScreen.colorMap[i * 3 + 2] & 0xFF);
                }
            }
        }
    }

    /**
     * Creates animations in layout order, skipping static entries, so animations[k] belongs to the
     * k-th animated entry; both draw methods count the same way.
     */
    private static void buildAnimations() {
        int index = 0;
        for (int i = 0; i < GameScreen.layoutCount; ++i) {
            if (((GameScreen.colorMap[i * 3 + 1] >> 8) & 0xFF) != 0xFF) {
                (GameScreen.animations[index] = new Animation()).setSprite(GameScreen.bulletSprites[GameScreen.colorMap[i * 3 + 1] & 0xFF]);
                GameScreen.animations[index].setFlags((GameScreen.colorMap[i * 3 + 1] >> 24) & 0xFF);
                GameScreen.animations[index].setAnimation((GameScreen.colorMap[i * 3 + 1] >> 8) & 0xFF, -1);
                // A y of 32768 or more is read as negative, using -~v, which equals v + 1, on the
                // arithmetic shift of the word: a stored 0xFFFE gives -1 and 0xFFFF gives 0.
                GameScreen.animations[index].setPosition(GameScreen.colorMap[i * 3] & 0xFFFF, ((GameScreen.colorMap[i * 3] >> 16) & 0xFFFF) >= 32768 ? -~(GameScreen.colorMap[i * 3] >> 16) : ((GameScreen.colorMap[i * 3] >> 16) & 0xFFFF));
                ++index;
            }
        }
    }

    /**
     * Advances each animation once by the frame time and marks the screen as animating and dirty;
     * with no animated entries neither flag is set.
     */
    private static void initAnimationSpeeds() {
        for (int i = 0; i < GameScreen.animatedCount; ++i) {
            GameScreen.animations[i].update(GameCanvas.frameTime);
            GameScreen.needsRedraw = true;
            GameScreen.animating = true;
        }
    }

    /**
     * Draws entries without flag bit 8, the back layer: animated ones through animations and
     * static ones as a single sprite frame. An animated entry in the front layer still moves the
     * index on, so that the index stays in step with buildAnimations.
     */
    public static void drawBackLayer() {
        int index = 0;
        for (int i = 0; i < GameScreen.layoutCount; ++i) {
            if ((((GameScreen.colorMap[i * 3 + 1] >> 24) & 0xFF) & 0x8) != 0x8) {
                if (((GameScreen.colorMap[i * 3 + 1] >> 8) & 0xFF) != 0xFF) {
                    if (GameScreen.animations[index] != null) {
                        GameScreen.animations[index].draw();
                    }
                    ++index;
                }
                else {
                    // Static entries whose sprite was never loaded are skipped here, while
                    // drawFrontLayer has no such check.
                    if (GameScreen.bulletSprites[GameScreen.colorMap[i * 3 + 1] & 0xFF] == null) {
                        continue;
                    }
                    GameScreen.bulletSprites[GameScreen.colorMap[i * 3 + 1] & 0xFF].drawFrame(GameScreen.screenGraphics, (GameScreen.colorMap[i * 3 + 1] >> 16) & 0xFF, (GameScreen.colorMap[i * 3] & 0xFFFF) + 0, (((GameScreen.colorMap[i * 3] >> 16) & 0xFFFF) >= 32768) ? -~(GameScreen.colorMap[i * 3] >> 16) : ((GameScreen.colorMap[i * 3] >> 16) & 0xFFFF), ((GameScreen.colorMap[i * 3 + 1] >> 24) & 0xFF));
                }
            }
            else if (((GameScreen.colorMap[i * 3 + 1] >> 8) & 0xFF) != 0xFF) {
                ++index;
            }
        }
    }

    /**
     * Draws the entries drawBackLayer leaves out, those with flag bit 8 set, advancing the
     * animation index in the same way.
     */
    public static void drawFrontLayer() {
        int index = 0;
        for (int i = 0; i < GameScreen.layoutCount; ++i) {
            if ((((GameScreen.colorMap[i * 3 + 1] >> 24) & 0xFF) & 0x8) == 0x8) {
                if (((GameScreen.colorMap[i * 3 + 1] >> 8) & 0xFF) != 0xFF) {
                    GameScreen.animations[index].draw();
                    ++index;
                }
                else {
                    GameScreen.bulletSprites[GameScreen.colorMap[i * 3 + 1] & 0xFF].drawFrame(GameCanvas.graphics, (GameScreen.colorMap[i * 3 + 1] >> 16) & 0xFF, GameScreen.colorMap[i * 3] & 0xFFFF, (((GameScreen.colorMap[i * 3] >> 16) & 0xFFFF) >= 32768) ? -~(GameScreen.colorMap[i * 3] >> 16) : ((GameScreen.colorMap[i * 3] >> 16) & 0xFFFF), ((GameScreen.colorMap[i * 3 + 1] >> 24) & 0xFF));
                }
            }
            else if (((GameScreen.colorMap[i * 3 + 1] >> 8) & 0xFF) != 0xFF) {
                ++index;
            }
        }
    }

    /**
     * Drops every animation and sprite reference; loadSpriteSheets and buildAnimations must run
     * again before the layout is drawn.
     */
    private static void releaseSprites() {
        GameScreen.animations = null;
        for (int i = 0; i < 9; ++i) {
            GameScreen.bulletSprites[i] = null;
        }
    }

    private static void drawLabel(final Sprite sprite, final int palette, final String text, final int x, final int y, final int anchor) throws Exception {
        sprite.setPalette(palette);
        sprite.drawString(GameCanvas.graphics, text, x, y, anchor);
    }

    /**
     * Passes -1 as the start line and draws with the given line limit.
     */
    private static void drawLabelAligned(final Sprite sprite, final int palette, final String text, final int x, final int y, final int width, final int height, final int anchor, final int maxLines) throws Exception {
        drawLabelFramed(sprite, palette, text, x, y, width, height, anchor, -1, maxLines);
    }

    /**
     * Does nothing for null text; otherwise wraps the text to the box and draws the wrapped lines,
     * leaving the widths in textWidths for later callers.
     */
    private static void drawLabelFramed(final Sprite sprite, final int palette, final String text, final int x, final int y, final int width, final int height, final int anchor, final int startLine, final int maxLines) throws Exception {
        if (text == null) {
            return;
        }
        sprite.setPalette(palette);
        GameScreen.textWidths = sprite.wrapText(text, width, height);
        sprite.drawWrappedText(GameCanvas.graphics, text, GameScreen.textWidths, x, y, anchor, startLine, maxLines);
    }

    // expands the character after a '%' in a text into its value
    private static String expandFormatCode(final int code) {
        // An unknown code yields the empty string, so the '%' and its code letter disappear from
        // the text.
        String s = "";
        switch (code) {
            case 120: {
                // Only 'x' (120) and 'd' (100) check for a missing player, giving "0" and
                // formatCurrency(0); the other player codes need player to be set.
                if (GameScreen.player == null) {
                    return "0";
                }
                s = new StringBuffer().append(s).append(formatCurrency(GameScreen.player.money)).toString();
                break;
            }
            case 80: {
                s = new StringBuffer().append(s).append(GameScreen.player.getHandName()).toString();
                break;
            }
            case 104: {
                s = GameScreen.player.getOpponentName();
                break;
            }
            case 119: {
                s = GameScreen.player.getPlayerName();
                break;
            }
            case 100: {
                int money = 0;
                if (GameScreen.player != null) {
                    money = GameScreen.player.money;
                }
                s = formatCurrency(money);
                break;
            }
            case 103: {
                s = "HE/SHE";
                break;
            }
            case 99: {
                s = "CARDS";
                break;
            }
            case 112: {
                s = new StringBuffer().append("(").append(getLabel(GameScreen.dealerSeat)).append(")").toString();
                break;
            }
            case 66: {
                s = new StringBuffer().append(s).append(formatCurrency(GameScreen.player.betAmount)).toString();
                break;
            }
            case 83: {
                s = new StringBuffer().append(s).append(formatCurrency(GameScreen.player.stakeAmount)).toString();
                break;
            }
            case 110: {
                // Example: slot value 500, energy 100 and call amount 40 give formatCurrency(560).
                s = new StringBuffer().append(s).append(formatCurrency(getSlotValue(1) + GameScreen.energy - GameScreen.callAmount)).toString();
                break;
            }
            case 109: {
                // Shows the absolute difference from the call when gameState[5] is 1 and
                // gameState[4] is not 1; otherwise it shows energy alone.
                if (GameScreen.gameState[5] == 1 && GameScreen.gameState[4] != 1) {
                    s = new StringBuffer().append(s).append(formatCurrency(Math.abs(GameScreen.energy - GameScreen.callAmount))).toString();
                    break;
                }
                s = new StringBuffer().append(s).append(formatCurrency(GameScreen.energy)).toString();
                break;
            }
            case 98: {
                s = new StringBuffer().append(s).append(formatCurrency(getSlotValue(1))).toString();
                break;
            }
            case 56: {
                s = new StringBuffer().append(s).append(formatCurrency(Math.abs(GameScreen.ante))).toString();
                break;
            }
            case 114: {
                // The clamp is written back to costLimit, so a cost limit of 0 stays 1 afterwards;
                // a limit of 3 selects text 415.
                if (GameScreen.costLimit < 1) {
                    GameScreen.costLimit = 1;
                }
                s = new StringBuffer().append(s).append(GameCanvas.getText(413 + (GameScreen.costLimit - 1))).toString();
                break;
            }
            case 118: {
                s = ((MIDlet) GameScreen.midlet).getAppProperty("MIDlet-Version");
                break;
            }
            case 49: {
                s = new StringBuffer().append(s).append(GameScreen.animFrame).toString();
                break;
            }
            case 55: {
                s = new StringBuffer().append(s).append(formatCurrency(GameScreen.attackBase)).toString();
                break;
            }
            case 50: {
                s = new StringBuffer().append(s).append(GameScreen.critPct).toString();
                break;
            }
            case 51: {
                s = new StringBuffer().append(s).append(GameScreen.clearRate).toString();
                break;
            }
            case 52: {
                s = new StringBuffer().append(s).append(GameScreen.currentHp).toString();
                break;
            }
            case 53: {
                s = new StringBuffer().append(s).append(GameScreen.focusIndex).toString();
                break;
            }
            case 54: {
                s = new StringBuffer().append(s).append(GameScreen.bonusCount2).toString();
                break;
            }
        }
        return s;
    }

    /**
     * Uses gender -1 when no player exists and passes it on to formatPlaceholders.
     */
    public static String formatText(final int textId) throws Exception {
        int gender = -1;
        if (GameScreen.player != null) {
            gender = GameScreen.player.gender;
        }
        return formatPlaceholders(textId, gender);
    }

    /**
     * Looks up the text and returns the literal "null" when it is missing. It then replaces each
     * '%' with the expansion of the character after it, one at a time from left to right.
     */
    private static String formatPlaceholders(final int textId, final int gender) throws Exception {
        int i = 0;
        String text;
        if ((text = GameCanvas.getText(textId)) == null) {
            return "null";
        }
        int index = text.indexOf("%");
        while (index != -1) {
            final int code;
            // %Y, %H and %E are resolved by formatPercent, every other code by expandFormatCode
            if ((code = charAtIndex(text, index + 1)) == 89 || code == 72 || code == 69) {
                text = formatPercent(text, index, gender);
            }
            else {
                // Cuts out the two characters "%" plus the code and puts the expansion in their
                // place.
                text = new StringBuffer().append(text.substring(0, index)).append(expandFormatCode(code)).append(text.substring(index + 2)).toString();
            }
            // The search starts again at the same index, so the loop moves forward only because
            // each replacement removes the '%' at that position, and any '%' inside an expansion
            // gets expanded in turn.
            index = text.indexOf("%", index);
        }
        return text;
    }
}
