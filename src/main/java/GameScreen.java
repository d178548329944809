/*
 * Holds the game's shared state as static fields of a GameCanvas subclass, together with constant
 * lookup tables for keypad text entry, levels, items, status entries, stages and nine actor slots.
 * Apart from subAction, every field is static, so every GameScreen object shares one copy, and any
 * class that can see a field can change it. Nothing here orders or guards that access. No methods
 * are declared, so the only rules the tables keep are the layouts visible in their data. Several
 * byte and int fields start at -1, which is never a valid array index, so code that uses them as
 * indexes must assign them first.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * GameScreen is declared final, so it cannot be subclassed. GameCanvas is not imported and the
 * file has no package statement, so the name resolves to a class in the same default package
 * rather than to javax.microedition.lcdui.game.GameCanvas.
 */
public final class GameScreen extends GameCanvas {

    static int frameCounter2;
    static int tickCounter;

    public static boolean running;
    public static boolean paused;
    public static boolean shown;
    public static boolean interrupted;
    public static boolean exiting;

    static int currentKey;
    static int previousKey;
    static int keyRepeat;

    // characters cycled through by each numeric key
    public static final char[][] keypadLetters = {
        {'0'}, {'1'}, {'A','B','C','2'}, {'D','E','F','3'}, {'G','H','I','4'},
        {'J','K','L','5'}, {'M','N','O','6'}, {'P','Q','R','S','7'},
        {'T','U','V','8'}, {'W','X','Y','Z','9'}
    };

    /**
     * Six rows of eight ints. Column 0 runs from 6 to 11, so row i starts with i + 6, and column 1
     * rises from 10 to 100. Column 3 is 0 in rows 0 and 1 and 1 afterwards. The last column is
     * always twice the one before it, for example 1 and 2 in row 0 and 500 and 1000 in row 5.
     */
    public static final int[][] levelConfig = {
        {6,   10,  4, 0, 50,   200,    1,   2},
        {7,   30,  5, 0, 100,  500,    5,   10},
        {8,   50,  7, 1, 1000, 5000,   10,  20},
        {9,   70,  8, 1, 4000, 8000,   100, 200},
        {10,  90,  8, 1, 6000, 100000, 300, 600},
        {11, 100,  8, 1, 50000,250000, 500, 1000}
    };

    /**
     * Rows differ in length, and the value at index 6 gives how many pairs follow from index 7.
     * Row 0 has 2 there, followed by the pairs (100, 258) and (50, 258), for 7 + 2 × 2 = 11
     * entries. Row 4 has 5 there and ends at 17 entries. In every row, the first value of each
     * pair falls from one pair to the next, and index 5 rises down the rows from 0 to 1000000.
     * Code that reads a row must stop after the counted pairs rather than assume 17 entries.
     */
    public static final int[][] itemConfig = {
        {12,  10,  1, 0, 1,      0,      2,  100,    258,  50,     258},
        {13,  20,  2, 0, 1,      100,    3,  300,    516,  150,    516, 75,    0},
        {14,  30,  3, 1, 3,      250,    4,  3500,   1032, 2000,   1032, 1000,  1024, 500, 0},
        {15,  50,  5, 1, 1,      2000,   3,  10000,  16,   5000,   16,   2500,  0},
        {16,  60,  3, 1, 3,      7500,   5,  100000, 6176, 50000,  6176, 25000, 6144, 10000, 2048, 5000, 0},
        {17,  70,  4, 1, 4,      50000,  5,  1000000, 8256, 500000, 8256, 250000, 8256, 100000, 8192, 50000, 8192},
        {18,  90,  3, 1, 3,      500000, 5,  7500000, 128,  3500000, 0,   1500000, 0,   750000, 0, 500000, 0},
        {19,  100, 6, 1, 3,      1000000, 5, 20000000, 0,   5000000,  0,   2500000, 0,   1000000, 0, 500000, 0}
    };

    /**
     * Each row holds an id, a count n, then n pairs, so its length is 2 + 2n. For example,
     * {1,3,0,1,1,0,1,1} has n = 3 and the pairs (0,1), (1,0) and (1,1). Every row's first pair
     * begins with 0, and its second value counts from 0 to 7 down the rows. The ids skip 7 and end
     * at 8, so after row 6 an id no longer equals its row index.
     */
    public static final int[][] statusConfig = {
        {0,1,0,0}, {1,3,0,1,1,0,1,1}, {2,1,0,2}, {3,2,0,3,1,2},
        {4,1,0,4}, {5,3,0,5,1,3,1,4}, {6,2,0,6,1,5}, {8,1,0,7}
    };

    /**
     * Eight entries with repeats: indexes 0 and 2 match, indexes 1, 5 and 6 match, and indexes 3
     * and 7 match, so different indexes can give the same colour. colorIndex starts at the first
     * entry.
     */
    static int[] colorPalette = { 0x18B070, 0xA01010, 0x18B070, 0x305098, 0xA07840, 0xA01010, 0xA01010, 0x305098 };
    static int colorIndex = 0;

    /**
     * Starts at -1, so it matches no levelConfig row; used as a row index before being set, it
     * would throw ArrayIndexOutOfBoundsException.
     */
    static int currentLevel = -1;
    static GloftTHM2  midlet;

    /**
     * These Sprite arrays start null, and each must be assigned before its elements are read.
     */
    static Sprite[] menuSprites;
    static Sprite[] battleSprites;
    static Sprite[] bulletSprites;
    static Sprite[] overlaySprites;
    static Sprite[] textSprites;
    static Sprite[] animSprites;
    static Sprite[] dialogSprites;
    static Sprite[] chipSprites;
    
    public static String[] labels;

    public static boolean   fastMode;
    public static boolean   soundEnabled;
    public static int     cameraX;
    public static byte      difficulty;
    public static int     cursorIndex;
    public static boolean   attackPending;

    
    public static int[]      highScores;
    public static StringBuffer textBuffer;
    /**
     * As a byte, inputLength can count only up to 127; incrementing it past that wraps it to -128.
     * textBuffer has no such limit because a StringBuffer grows as text is appended.
     */
    public static byte      inputLength;

    public static int[] gameState;
    public static int[]      enemyX;
    public static int cameraX2;
    public static int     cameraY;
    public static boolean   hasFocus;
    public static int     keyCode;
    public static int     actionTimer;
    public static byte gameMode;
    /**
     * nextState is the only field in this block with an initializer. The others start at 0, false
     * or null by Java's defaults.
     */
    public static byte   nextState      = -1;
    public static byte   inputPhase;
    public static byte   armorType;
    public static byte   frameRate;
    public static byte   dealerId;
    public static byte   blindLevel;
    public static int score;
    public static int    gems;
    public static Battle player;
    public static int     callAmount;
    public static int   energy;
    public static int     costPaid;
    public static int     costLimit;
    public static Actor2 player2;
    public static Actor2 enemy;
    public static byte[]      costBuffer;
    public static boolean             atRisk;
    public static boolean             pendingFlag;
    public static int           cursorX;
    public static byte            choice;
    public static boolean             dialogOpen;
    public static String          message;
    public static String          dialogText;
    public static boolean             hintShown;
    public static boolean             needsRedraw;
    public static boolean             animating;
    public static int          mode;
    public static boolean             busy2;
    public static boolean             autoFire;
    public static boolean             confirmed;
    public static boolean             canContinue;
    public static boolean             busy3;
    public static boolean             hasDoubleJump;
    static int          delay;
    static boolean            attackReady;

    static int frameCounter = 0;

    static int animFrames;
    static int maxLevel;
    static int bossHp;
    static int bossPhase;
    public  static boolean             forceDrop;
    public  static boolean             bonusActive;
    public  static boolean             introDone;
    public static byte              difficulty3;
    public  static int            elapsed;
    public  static int              coins;
    public  static int             rankIndex;
    public  static int                ammo;
    public  static int                ammoMax;
    public  static int                keys;
    public  static int              columnCount;
    public  static boolean             exitRequested;
    public  static int[]              stats;

    /**
     * cardSlot, cardCount and cardLimit start at 0, while the five bytes after them start at -1.
     * All are bytes, so their values stay within -128 to 127, and -1 cannot serve as an array
     * index.
     */
    public static byte cardSlot = 0;
    public static byte cardCount = 0;
    public static byte cardLimit = 0;
    public static byte leftKey = -1;
    public static byte cardLevel = -1;
    public static byte cardSlotX = -1;
    public static byte cardSlotY = -1;
    public static byte cardFlag = -1;

    public static Sprite      cardSprite    = null;
    public static Sprite[] cardSprites;
    static Animation        cardList     = null;

    public  static int             animTimer     = 0;
    public static int             bgOffsetY     = 0;
    public static int         frameIndex;
    public static int         animStep;
    public  static boolean             mirrored;

    public static Animation        soundPlayer;

    public  static int            hitCount;
    public  static int            bestTotal;
    public  static int[]            bestValues;
    public  static int[]            ammoCounts;
    public  static int           attackBase;

    public  static int           bigBlind;
    public  static int[]            handRanks;
    public  static int[]           handSuits;
    public  static int             ante;

    public  static int           bestTimeB;
    public  static int[]            bestValuesB;
    public  static int[]            bestValuesB2;
    public  static int          animFrame;
    public  static int           critPct;
    public  static int         clearRate;
    public  static int         currentHp;
    public  static int        focusIndex;
    public  static int          bonusCount2;
    public  static int         attackPower;
    public  static int         averageRate;
    public  static int[]            damageTable;
    public  static int     actionTimer2;
    public  static int         damageTaken;
    public  static int          iconIndex;
    /**
     * A static reference of the class's own type. It starts null and no code shown here assigns
     * it, so readers must allow for null until it is set.
     */
    public  static GameScreen       instance;
    public  static byte[][]         mapData;
    public  static int             gridCols;
    public  static int[]           gridValues;
    public  static boolean         showGrid;
    public  static String          statusText;
    public  static boolean         cursorVisible;
    public  static boolean         cursorMoved;
    public  static int           actionCount;
    public  static int        cursorAnim;
    public  static int        cursorFrame;
    public  static String          titleText;
    public  static String          subtitleText;
    public  static boolean         textReady;
    static boolean                 hintPending;
    static String                  hintMessage;


    static int             hintCount;
    static boolean             holding;
    static int            holdCounter;
    public  static boolean         stackEnabled;
    /**
     * stackFlags, stackValues and stackIds start null and stackTop starts at 0. stackFull is set
     * to false explicitly, which matches its default.
     */
    static boolean             stackFull = false;
    static boolean[]           stackFlags;
    static int[]               stackValues;
    static int[]               stackIds;
    static int             stackTop;
    /**
     * Starts at -1, while tickCounter starts at its default of 0, so the two are unequal at
     * startup.
     */
    static int          lastInputTick = -1;
    static int          cursorEntry;
    static int             entryCount;
    static int            headerY;
    static int              costA;
    static int           bottomY;

    static boolean             flashDirection;
    static int          flashTimer;

    static int itemCount = 0;
    static int comboCount = 0;
    static int lastTextY = 0;
    static int bonusCount= 0;
    static String              infoText  = "";
    static boolean             isLoading = false;

    /**
     * Rows run from 5 to 14 entries. Most rows have six leading columns followed by a tail of up
     * to eight more numbers, but {0,-1,-1,15,-2} stops at five entries, so index 5 cannot be read
     * without checking the row length. -1 appears in columns 0, 1, 2, 4 and 5, and -2 appears only
     * in columns 1 and 4, so code reading those columns must handle negative values. Column 0
     * repeats across rows (8 occurs many times) and is not the row index. For first values 67 to
     * 86, the rows alternate between one whose columns 1 and 2 count up from 393 to 402 and one
     * with 413 in both. All values fit in a short, the largest being 487, and the final modifier
     * still leaves every row writable.
     */
    static final short[][] stageTable = {
      { 0, (short)-1,(short)-1, 0, 1, (short)-1, 1, 27, 5, 6, 91, 4, 3, 8 },     
      { 7, 3, 3, 0, 1, 5, 9, 89, 10, 11 },
      { 46, 5, 5, 0, 1, 5, 10, 11 },
      { 9, 11, 11, 0, 1, 5, 20, 21, 22, 23 },
      { 1, 7, 7, 0, 1, 5, 18, 7, 35 },
      { 5, (short)-2,(short)-1, 0, 1, 5 },
      { 6, (short)-2,(short)-1, 0, 1, 5 },
      { 3, 12,(short)-1, 0,(short)-1, 5 },
      { (short)-1, 13,(short)-1, 0, 1, 5 },
      { 7, 14,(short)-1, 2, 1, 5 },
      { 7,(short)-2,(short)-1, 2, 1, 5 },
      { 7, 241,(short)-1, 2, 1, 5 },
      { 8, 86,(short)-1, 10, 1, 5 },
      { 8,(short)-1,(short)-1, 0, 1, 5 },
      { 15,(short)-2, 4, 0, 1, 5 },
      { 16,(short)-2, 4, 0, 1, 5 },
      { 17,(short)-2, 4, 0, 1, 5 },
      { 8,(short)-1,(short)-1, 0, 1, 5 },
      { 1, 100,(short)-1, 2, 1, 5 },
      { 37, 264, 264, 2, 1, 5 },
      { 2, 106, 106, 0,(short)-1, 5 },
      { 27, 107, 107, 0,(short)-1, 5 },
      { 28, 168, 168, 0,(short)-1, 5 },
      { 18,(short)-2,(short)-1, 0,(short)-1, 5 },
      { 30,(short)-2,(short)-1, 4, 1, 5 },
      { 31,(short)-2,(short)-1, 4, 1, 5 },
      { 8,(short)-1,(short)-1, 4, 1, 5 },
      { 4, 4, 4, 0, 1, 5 },
      { 8,(short)-1,(short)-1, 0, 1, 5 },
      { 8, 90, 90, 0, 1, 5, 53, 32, 53, 33, 53, 34 },
      { 8,(short)-1,(short)-1, 0, 1, 5 },
      { 19, 94,(short)-1, 0, 1, 5},
      { 36, 90, 90, 0,(short)-1, 5 },
      { 8,(short)-1,(short)-1, 0,(short)-1, 5, 45, 46, 47, 47, 48, 47, 49, 50 },
      { 35, 91, 91, 0,(short)-1, 5 },
      { 20, 116,(short)-1, 0, 1, 5 },
      { 24, 100,(short)-1, 4, 1, 5 },
      { 24,(short)-1,(short)-1, 0, 1, 5},
      { 24, 101,(short)-1, 0, 1, 5 },
      { 24, 104,(short)-1, 2, 1, 5 },
      { 25, 106,(short)-1, 0, 1, 5, 20, 21, 22, 23 },
      { 26, 107,(short)-1, 0, 1, 5 },
      { (short)-1, 108,(short)-1, 0, 1, 5 },
      { 24, 100, 100, 0, 1, 5, 38, 39, 40, 87, 42 },
      { 24, 100,(short)-1, 0, 1, 5, 38, 39, 88, 42 },
      { 8,(short)-1,(short)-1, 4, 1, 5 },
      { 32,(short)-2,(short)-1, 4, 1, 5 },
      { 8,(short)-1,(short)-1, 4, 1, 5 },
      { 33,(short)-2,(short)-1, 4, 1, 5 },
      { 8,(short)-1,(short)-1, 4, 1, 5 },
      { 34,(short)-2,(short)-1, 4, 1, 5 },
      { 29, 235,(short)-1, 10, 1, 5 },
      { 29,(short)-2,(short)-1, 9, 1, 5},
      { 29,(short)-1,(short)-1, 4, 1, 5 },
      { 29,(short)-1, 87, 0, 1, 5, 51, 53, 52 },
      { 8,(short)-1, 4, 0, 1, 5, 24, 25, 26, 27, 27, 29, 30, 31 },
      { 39,(short)-1, 4, 4, 1, 5 },
      { 10, 37, 37, 0, 1, 5, 66, 58 },
      { 11,(short)-1,(short)-1, 0, 1, 5, 59, 60, 62, 63, 64, 53, 53, 53 },
      { 11, 427,(short)-1, 2, 1, 5 },
      { 11, 428,(short)-1, 2, 1, 5 },
      { 11, 429,(short)-1, 2, 1, 5 },
      { 11, 430,(short)-1, 2, 1, 5 },
      { 11, 14,(short)-1, 2, 1, 5 },
      { 11,(short)-2,(short)-1, 1, 1, 5 },
      { 12, 40, 40, 12, 1, 5 },
      { 13, 41, 41, 0, 1, 5, 67, 69, 68 },
      { 13, 42,(short)-1, 10, 1, 5 },
      { 13,(short)-2,(short)-1, 9, 1, 5},
      { 13,(short)-1,(short)-1, 4, 1, 5 },
      { 41,(short)-2, 296, 0, 3,(short)-1, 71 },
      {  5, 297,(short)-1, 5, 1,(short)-1 },
      { 42,(short)-2, 298, 4, 1, 5, 53, 79, 53, 73 },
      { 42,(short)-2,(short)-1, 0, 1, 5},

      { 42,(short)-2, 248, 4, 1, 5, 75, 77, 53, 78, 53, 84 },
      { 42, 304,(short)-1, 10, 1, 5 },
      { 43,(short)-2,(short)-1, 4, 1, 5 },
      { 44,(short)-2,(short)-1, 4, 1, 5 },
      { 42,(short)-2,(short)-1, 2, 1, 5 },
      { 42, 299,(short)-1, 5, 1, 5 },
      { 42,(short)-2,(short)-1, 4,(short)-1, 5, 81 },
      { 42, 305,(short)-1, 5, 1, 5 },
      { 42,(short)-2, 248, 4, 1,(short)-1, 75, 77, 53, 78, 53, 84 },
      { 45,(short)-2,(short)-1, 10, 1, 5 },
      { 45,(short)-2,(short)-1, 10, 1, 5 },
      { 47, 295,(short)-1, 5, 1, 5 },
      { 47,(short)-2, 296, 0, 3,(short)-1, 85 },
      { 48, 337,(short)-1, 0, 1, 5 },
      { 48, 338,(short)-1, 0, 1, 5 },
      {  7, 242,(short)-1, 2, 1, 5 },
      {  0,(short)-1,(short)-1, 15,(short)-2 },

      { 49, 386, 386, 0, 1, 5, 92, 53, 53, 53, 53 },
      { 49,(short)-2,(short)-1, 6, 1, 5, 93 },
      { 50, 386, 386, 0, 1, 5, 95, 97, 99, 101 },
      { 51, 387, 387, 0, 1, 5, 92 },
      { 52, 387, 387, 0, 1, 5, 53, 106, 53, 107, 108 },
      { 53, 388, 388, 0, 1, 5, 92 },
      { 54, 388, 388, 0, 1, 5, 53, 106, 53, 107, 108 },
      { 55, 389, 389, 0, 1, 5, 92 },
      { 56, 389, 389, 0, 1, 5, 53, 106, 53, 107, 108 },
      { 57, 390, 390, 0, 1, 5, 92 },
      { 58, 390, 390, 0, 1, 5, 53, 53, 53, 107, 108 },
      { 59, 391, 391, 0, 1, 5, 92, 53, 53, 53, 53 },
      { 60, 391, 391, 0, 1, 5, 53, 106, 53, 107, 108, 109 },
      { 61, 392, 392, 0, 1, 5, 92, 53, 53, 53, 53 },
      { 62, 392, 392, 0, 1, 5, 53, 106, 53, 107, 108 },
      { 63,(short)-2,(short)-1, 4, 1, 5 },
      { 64,(short)-2,(short)-1, 13, 1, 5 },
      { 65,(short)-2,(short)-1, 0, 1, 5 },
      { 66,(short)-2,(short)-1, 0, 1, 5 },
      { 67, 393, 393, 0, 1, 5 },
      { 68, 413, 413, 5, 1, 5 },
      { 69, 394, 394, 0, 1, 5 },
      { 70, 413, 413, 5, 1, 5 },
      { 71, 395, 395, 0, 1, 5 },
      { 72, 413, 413, 5, 1, 5 },
      { 73, 396, 396, 0, 1, 5 },
      { 74, 413, 413, 5, 1, 5 },
      { 75, 397, 397, 0, 1, 5 },
      { 76, 413, 413, 5, 1, 5 },
      { 77, 398, 398, 0, 1, 5 },
      { 78, 413, 413, 5, 1, 5 },
      { 79, 399, 399, 0, 1, 5 },
      { 80, 413, 413, 5, 1, 5 },
      { 81, 400, 400, 0, 1, 5 },
      { 82, 413, 413, 5, 1, 5 },
      { 83, 401, 401, 0, 1, 5 },
      { 84, 413, 413, 5, 1, 5 },
      { 85, 402, 402, 0, 1, 5 },
      { 86, 413, 413, 5, 1, 5 },

      { 87, 487,(short)-1, 0, 1, 5, 132, 133, 134, 135, 136 },
      { 87, 487,(short)-1, 4, 1, 5 },
      { 88,  39,(short)-1, 0,1,5 },
      { 89,  41,(short)-1, 0,1,5 },
      { 87,  15,(short)-1, 2, 1, 5 },
      { 90,  31,(short)-1, 0, 1, 5 },
      { 91,  38,(short)-1, 0, 1, 5 },
      { 92, 285,(short)-1, 0, 1,(short)-1, 138, 139, 140, 135 },
      { 92, 279,(short)-1, 4, 1,(short)-1 },
      { 93,(short)-2,(short)-1, 0, 1,(short)-1 },
      { 94, 87,(short)-1, 0, 1,(short)-1 },

      { 96,  17,(short)-1,0,1,5,142,143,144 },
      { 97, 277,(short)-1, 0,(short)-1,(short)-1 },
      { 98, 277,(short)-1, 0,(short)-1,(short)-1 },
      { 99, 277,(short)-1, 0,(short)-1,(short)-1 },
      {100,(short)-1,(short)-1, 0,1,5,148,146,147 },
      {101,  18,(short)-1,0,(short)-1,(short)-1},
      {102, 19,(short)-1,0,(short)-1,(short)-1},
      {103,  20,(short)-1,0,(short)-1,(short)-1},
  };

    /**
     * These stage fields are plain ints with no range check of their own. If stageId is used as a
     * stageTable row index, it must stay below the table's length. All of them start at 0 except
     * stagePage, which starts at 1.
     */
    static int stageId;
    static int stageTextId;
    static int stageTitleId;
    static int stageType;
    static int stageDirection;
    static int stageBackground;
    static int stageSelection;
    static int stageItemCount;
    static int stageTop;
    static int stageScroll;
    static int stageVisibleCount;
    static int stageTimer;
    static int stageCursor;
    static int stagePage = 1;

    public static String gameTitle = "";
    public static boolean busy = false;
	public static String[] customLabels;

    public static int levelCount;

    public static int[][] scoreTable;

    public static int currentSlot    = 0;
    
    static int lastKey;
    static int dealerSeat;
    static int friction;
    static int airDrag;
    static int bounce;
    static int elasticity;
    static int lastFrame;

    static int density;
    static int damping;
    static int savedX;
    static int savedY;
    static int animTick     = 0;

    static boolean comboActive = false;
    
    static int actionStep;
    static int menuCounter;
    static int frame = 0;
    static boolean canRetreat = false;

    public static int shakeCount;
    
    public static String buildId;
   
    static boolean continueAllowed = true; 
    
    static boolean resumePending = false;
    static boolean exitPending = false;

    static int[] colorMap;
    static int layoutCount;
    static int animatedCount;
    static Animation[] animations;
    public static short[] textWidths;
    static String bannerText;
    static String suffixText;
    static String labelText;

    static boolean soundsReady = true;
    static String hintText;
    static int cardRowId;
    static boolean compactMode;

    static String dataPrefix;
    static String[] labels2;
    static int fadeB;
    static int lineHeight;

    static int[] dirtyRects = null;
    /**
     * dataFiles holds a single path, so index 0 is its only valid entry.
     */
    static String[] dataFiles = { "/EN" };

	static int centerX = 120;
	static int fadeSteps;
	static int fadeTimer;
	static int exitFrames;
    static int delay2;
	public static int bonusCount3 = 0;
	public static int itemCount2;

    /**
     * subAction is the only instance field in the class, so it alone can differ between GameScreen
     * objects; as a byte, it starts at 0.
     */
    byte subAction;

    public static int bankGold   = 0;
    public static int bankCount  = 0;
    
    /**
     * canAct starts true, as do soundsReady and continueAllowed above, unlike the other booleans,
     * which take Java's default of false.
     */
    public static boolean canAct    = true;
    public static boolean showHud   = false;

    public static int delayFrames;
    public static int endFrame;
    public static boolean gameLoaded;
    
    public static boolean inBattle = false;
    public static boolean inMenu = false;
    public static boolean adjustPending = false;
    public static boolean exitRequested2 = false;
    /**
     * Starts at -1, like the card bytes above, so it is not a valid index until assigned.
     */
    public static byte    pendingAbility  = -1;
    public static int      cameraZoom;
    public static int      panX;

    public static int      menuColumn;
    public static int      initialPhase;
    public static boolean        minimapOn;
    public static boolean        inMenu2;
	public static boolean inGame;
	public static boolean inShop;

	private static int fillColor;
    private static int delayCounter;
	/**
	 * Image and Graphics are imported solely for background and screenGraphics, and both fields
	 * start null. Because the class is final and cannot be subclassed, protected here gives no
	 * more access than package visibility.
	 */
	protected static Image background;
	protected static Graphics screenGraphics;
	public static int bonus;

	public static Cell[][] cells;
    public static Cell[] buttons;
    public static int[] buttonX;
    public static int[] buttonY;
    public static int activeMask;
	public static int focusedButton;
    public static int lockMask;


    /**
     * Nine actor slots, with hit-point arrays of the same length. actorTypes, actorFrames and
     * actorStartA below also have nine entries each, so one index from 0 to 8 reaches all of them.
     * The slots start null and both hit-point arrays start at 0.
     */
    public static Actor[] actorSlots = new Actor[9];
    public static int[] actorHp    = new int[9];
    public static int[] actorMaxHp = new int[9];


    public static Sprite activeDialog = null;
    public static boolean        bannerShown  = false;
    public static boolean        bannerHiding;
    public static boolean        bannerSmall  = false;

    public static int      bannerTimer;
    public static String   bannerText2;
    public static String   bannerTextA;
    public static String   bannerTextB;
    public static int             bannerRow;
    public static int             bannerDuration;

    /**
     * Alternates across the nine slots, so even slots hold 0 and odd slots hold 2.
     */
    static final int[] actorTypes = {
        0, 2, 0, 2, 0, 2, 0, 2, 0
    };

    /**
     * Values range from 0 to 3, and slot 4 is the only one holding 3.
     */
    static final int[] actorFrames = {
        0, 0, 1, 0, 3, 2, 0, 2, 0
    };

    /**
     * Not a strict alternation: slots 6 and 7 both hold 0, breaking the 0, 1 pattern of the first
     * six slots.
     */
    static final int[] actorStartA = {
        0, 1, 0, 1, 0, 1, 0, 0, 1
    };

    /**
     * Eighteen entries, twice the nine slots, laid out as three rows of six. Most are 0; the
     * nonzero ones sit at indexes 1, 4, 5, 14 and 15, and index 14 is the only negative one.
     */
    static final int[] actorOffsets = {
            0,   6,   0,   0,   4,  12,
            0,   0,   0,   0,   0,   0,
            0,   0,  -6,  12,   0,   0
    };

    /**
     * Also eighteen entries, but signed and never zero, ranging from -38 to 57. Unlike
     * actorOffsets, every position carries a value.
     */
    static final int[] countOffsets = {
         35, -29,    2, -36,   57,    5,
          5,  31,    7,  29,   -7,   31,
         -7,  31,  -25, -24,   -6,  -38
    };

    static int[] actorAnchors;

    public static int difficultyLevel;
    public static boolean hardMode;
    public static boolean allCleared;


    public static boolean aiPaused;
    public static int cursorMode;

    static short[][] widthTable;

    /**
     * Each of these maps stores byte cells, so any value held in them is limited to -128 to 127.
     * All of them start null until assigned.
     */
    public static byte[][] easyLayoutsA;
    public static byte[][] easyLayoutsB;
    public static byte[][] collisionMap;
    public static byte[][] backgroundMap;
    public static byte[][] foregroundMap;
    public static byte[][] decorMap;

    static boolean bonusStage;

    public static int animFrame2;
    static int levelIndex;
    static int eventIndex;
    static String eventScript;
    static byte[][] currentLayouts;
    static byte[][] currentCells;

    static int[] gravityTable;
    static int[] speedTable;
    static int[] offsetTable;
    static int[] alphaTable;
    static int[] colorTable;

    public static Sprite[] uiSprites;
    public static Sprite[] cachedMenus;

    public static String dialogText2;
    public static int difficulty2;
    public static int dialogPage;
    static int dialogSpeed;
    static int dialogDelay;
    static int dialogCharIndex;

    /**
     * Private, like fillColor and delayCounter, so only GameScreen itself can reach these, unlike
     * the public and package fields around them.
     */
    private static int drawX;
    private static int drawY;

    public static int       currentSoundId;
}
