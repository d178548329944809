/*
 * Runs a MIDP card-table game from one Display subclass whose static fields hold nearly all shared
 * state, which GameScreens, GameScreens2, GameScreen and ItemRenderer read and write directly.
 * Each frame runStateMachine switches on Display.state to drive the splash, loader, menu, result
 * and help screens. On the table screen 16 it calls updateTable, which switches on phase to deal,
 * run betting turns, show the showdown and announce winners against the shared gameTable. Player
 * choices reach the table through queueAction, which delays them by 600 ms before phase 8 applies
 * them. Save data lives in three 986-byte slots written by saveGameData and stored by persistSlot,
 * and every sound goes through playCommand on channel 0.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameState extends Display {
  /**
   * Copied into savedLastSeat (and lastCard into savedLastCard) whenever a pause menu or dialog
   * opens; phase 8 writes 4 here when the minimum raise is set.
   */
  static int lastSeat;
  static int lastCard;
  public static final char[][] DIGIT_CHARS = {{'0'}, {'1'}, {'2'}, {'3'}, {'4'}, {'5'}, {'6'}, {'7'}, {'8'}, {'9'}};
  /**
   * Rows are picked by the second value of a SEAT_TABLE seat pair when its first value is not 0.
   * Column 4 is the entry cost that setupBet records, phase 15 compares with stat 1, and
   * drawPayout shows. Example: SEAT_TABLE row 1, seat 1 holds the pair (1, 0), so the cost is
   * LEVEL_TABLE[0][4] = 50.
   */
  public static final int[][] LEVEL_TABLE = {{6, 10, 4, 0, 50, 200, 1, 2}, {7, 30, 5, 0, 100, 500, 5, 10},
      {8, 50, 7, 1, 1000, 5000, 10, 20}, {9, 70, 8, 1, 4000, 8000, 100, 200},
      {10, 90, 8, 1, 6000, 100000, 300, 600}, {11, 100, 8, 1, 50000, 250000, 500, 1000}};
  /**
   * Rows of differing length are picked when a seat pair's first value is 0. Column 5 is the cost
   * setupBet deducts and column 7 is the second amount drawPayout shows under string 322. Example:
   * SEAT_TABLE row 1, seat 0 holds (0, 1), so the cost is STAKE_TABLE[1][5] = 100 and the second
   * amount is 300.
   */
  public static final int[][] STAKE_TABLE = {{12, 10, 1, 0, 1, 0, 2, 100, 258, 50, 258},
      {13, 20, 2, 0, 1, 100, 3, 300, 516, 150, 516, 75, 0},
      {14, 30, 3, 1, 3, 250, 4, 3500, 1032, 2000, 1032, 1000, 1024, 500, 0},
      {15, 50, 5, 1, 1, 2000, 3, 10000, 16, 5000, 16, 2500, 0},
      {16, 60, 3, 1, 3, 7500, 5, 100000, 6176, 50000, 6176, 25000, 6144, 10000, 2048, 5000, 0},
      {17, 70, 4, 1, 4, 50000, 5, 1000000, 8256, 500000, 8256, 250000, 8256, 100000, 8192, 50000, 8192},
      {18, 90, 3, 1, 3, 500000, 5, 7500000, 128, 3500000, 0, 1500000, 0, 750000, 0, 500000, 0},
      {19, 100, 6, 1, 3, 1000000, 5, 20000000, 0, 5000000, 0, 2500000, 0, 1000000, 0, 500000, 0}};
  /**
   * One row per level, indexed by levelIndex - 1. From index 2 on, seat s owns a pair at 2 + 2s
   * (table kind) and 3 + 2s (row): kind 0 selects STAKE_TABLE, any other kind LEVEL_TABLE.
   * currentSeat must name a pair the row holds; row 0 has one pair, row 1 three.
   */
  public static final int[][] SEAT_TABLE = {{0, 1, 0, 0}, {1, 3, 0, 1, 1, 0, 1, 1}, {2, 1, 0, 2}, {3, 2, 0, 3, 1, 2},
      {4, 1, 0, 4}, {5, 3, 0, 5, 1, 3, 1, 4}, {6, 2, 0, 6, 1, 5}, {8, 1, 0, 7}};
  /**
   * Fill colors for the speech-box strip, indexed by gameTable.getTableStyle() outside special
   * mode, so the style must stay below 8.
   */
  private static int[] BOARD_COLORS = {1618032, 10489872, 1618032, 3166360, 10516544, 10489872, 10489872, 3166360};
  /**
   * Index into Colors.palette for the speech-box strip while the table is in special mode.
   */
  static int colorIndex = 0;
  static int pendingKey = -1;
  /**
   * Owning midlet, cast from the constructor's owner; formatMessage reads its application
   * properties for the v marker.
   */
  static GloftTHM2 midlet;
  static Sprite[] sprites;
  static Sprite[] menuSprites;
  static Sprite[] boardSprites;
  static Sprite[] tableSprites;
  static Sprite[] textSprites;
  static Sprite[] cardSprites;
  static Sprite[] optionSprites;
  static Sprite[] buttonSprites;
  /**
   * Strings 0 to 17 of the first text bank, copied once after the splash.
   */
  public static String[] labels;
  public static boolean blinkOn;
  public static boolean defaultLayout;
  public static int menuCounter;
  public static byte defaultDelay;
  public static int levelIndex;
  public static boolean actionPending;
  public static int[] cardBuffer;
  public static StringBuffer textBuffer;
  public static byte pendingMode;
  /**
   * Round descriptor of 17 ints: setupBet writes index 0 (levelIndex - 1), 5 (seat table kind) and
   * 6 (table row); index 4 is read as a mode that picks result pages, save behaviour and rebuy
   * handling.
   */
  public static int[] roundInfo;
  public static int[] stakeAmounts;
  public static int frameCount;
  public static int introStep;
  public static boolean holdStage;
  public static int screenId;
  public static int pendingDelay;
  public static byte phase;
  /**
   * Phase that the next phase-1 pass switches to; -1 means none, and it is reset to -1 once taken.
   */
  public static byte nextPhase = -1;
  public static byte subPhase;
  public static byte actionType;
  public static byte savedAction;
  public static byte tableId;
  public static byte handIndex;
  /**
   * Written into the active slot at offset 976 by saveGameData and returned by getSaveStats.
   */
  public static int pot;
  public static int betLimit;
  public static ItemRenderer gameTable;
  public static int playerBet;
  public static int dealerBet;
  public static int oddsValue;
  public static int rankIndex;
  public static PlayerSeat playerHand;
  public static PlayerSeat dealerHand;
  /**
   * Byte counts used by addBetOdds: four source counts from a base index and their four targets
   * four places later.
   */
  public static byte[] saveBuffer;
  /**
   * Whether betCounter was non-negative on the previous frame, so updateTable plays sound 26 only
   * once when the counter drops below zero.
   */
  public static boolean wasInDebt;
  public static boolean actionLocked;
  /**
   * Hold counter for the confirm keys during betting: climbs to at most 4 while a confirm key
   * state is positive and falls by one each frame otherwise, passing below zero.
   */
  public static int betCounter;
  public static byte savedPhase;
  public static boolean keyHeld;
  private static String promptText;
  public static String statusText;
  private static boolean needsRedraw;
  public static boolean needsRepaint;
  public static boolean needsUpdate;
  public static int subStep;
  public static boolean pendingLoad;
  public static boolean pendingSave;
  public static boolean noBet;
  public static boolean skipRound;
  public static boolean dialogOpen;
  public static boolean resultShown;
  static int tickRate;
  static boolean exitRequested;
  static int idleTicks = 0;
  static int statA;
  static int statB;
  static int statC;
  static int statD;
  public static boolean holdAll;
  public static boolean roundEnded;
  public static boolean forceStand;
  public static byte lastMove;
  /**
   * Milliseconds summed from Display.frameTime by whichever phase or subphase is running; each one
   * resets it before reuse.
   */
  public static int phaseTimer;
  public static int timeLimit;
  public static int minTimer;
  private static int promptY;
  public static int spareB;
  public static int spareC;
  public static int spareD;
  /**
   * Gate shared by drawing and the phase machine: prompt drawing and phase 3 set it when their
   * part is done, and phases 1, 6, 7 and 9 wait for it before moving on.
   */
  public static boolean timerExpired;
  /**
   * Fifteen action counters cleared by resetRecords; after each local move index 14 counts every
   * action except 6, and indices 1 to 7 count single actions.
   */
  public static int[] statCounts;
  public static byte rankA = 0;
  public static byte rankB = 0;
  public static byte rankC = 0;
  public static byte suitA = -1;
  public static byte suitB = -1;
  public static byte suitC = -1;
  public static byte suitD = -1;
  public static byte suitE = -1;
  public static Sprite activeSprite = null;
  public static Sprite[] iconSprites;
  static MediaClip gameHelper = null;
  public static int spareE = 0;
  public static int spareF = 0;
  public static int spareG;
  public static int spareH;
  public static boolean finished;
  /**
   * Animation driven by showActionPrompt, hideActionPrompt and tickTimer; each of them returns at
   * once while it is null.
   */
  public static MediaClip promptAnim;
  /**
   * Milliseconds since promptAnim last advanced; zeroed whenever a prompt is shown, hidden or
   * stepped.
   */
  private static int holdTicks;
  /**
   * Best, top and low records are filled by recordBest, recordTop and recordLow and cleared by
   * resetRecords when a round starts.
   */
  public static int bestScore;
  public static int[] bestValues;
  public static int[] bestExtras;
  public static int topScore;
  public static int topExtra;
  public static int[] topValues;
  public static int[] topExtras;
  public static int lowScore;
  public static int lowExtra;
  public static int[] lowValues;
  public static int[] lowExtras;
  public static int amount1;
  public static int amount2;
  public static int amount3;
  public static int amount4;
  public static int amount5;
  public static int amount6;
  public static int targetX;
  public static int targetY;
  public static int[] seatIds;
  /**
   * Countdown in ms before a queued action fires; queueAction sets it to 600.
   */
  private static int actionTimer;
  private static int actionParam;
  /**
   * Action queued for phase 8, or -1 when none; cleared once it fires.
   */
  public static int pendingAction;
  private static GameState instance;
  /**
   * Three 986-byte save images, one per player slot; byte 369 nonzero marks a saved game, and
   * saveGameData lays out the rest.
   */
  public static byte[][] saveSlots;
  public static int logCount;
  /**
   * Holds the last 60 logged values, managed by resetLog and pushLog.
   */
  public static int[] logBuffer;
  public static boolean logDirty;
  public static String messageText;
  public static boolean messageVisible;
  public static boolean savedMessageVisible;
  public static int messageTicks;
  public static int dialogState;
  public static int dialogTicks;
  public static String statusLine;
  public static String infoLine;
  public static boolean needsFullRedraw;
  static boolean hasMessage;
  static String queuedMessage;
  /**
   * Counts phase-1 waiting frames in game mode 1 so that every fifth one autosaves.
   */
  private static int roundCounter;
  static boolean autoFold;
  /**
   * Key-hold counter that grows the raise step in phase 8; raise mode opens with -1, and the raise
   * keys do nothing until a left or right release puts it back to 0.
   */
  static int raiseCount;
  /**
   * Set when phase 12 finishes its last winner outside special mode, so phase 4 ends the round
   * once with onRoundEnd(true, false) instead of (true, true).
   */
  private static boolean needsDeal;
  public static boolean hideBoard = false;
  static boolean[] flags;
  static int[] levelOrder;
  static int[] pageOrder;
  static int menuIndex;
  static int ackIndex = -1;
  static int rowIndex;
  static int colIndex;
  static int dealCount;
  static int flopCount;
  static int textOffset;
  static boolean isFinal;
  static int turnCount;
  static int spareAj = 0;
  static int spareAk = 0;
  static int spareAl = 0;
  static int pendingAmount = 0;
  static String pendingText = "";
  static boolean spareFlag = false;
  /**
   * Entry rows read by showHint: column 1 is a string id, -1 for no hint and -2 for a label chosen
   * by column 0 (5 uses string 8 when the primary input is on, 6 uses string 21 when the secondary
   * input is on, any other value asks GameScreens.getEntryLabel). Rows differ in length; every row
   * has at least five columns.
   */
  static final short[][] SPRITE_TABLE = {{0, -1, -1, 0, 1, -1, 1, 27, 5, 6, 91, 4, 3, 8}, {7, 3, 3, 0, 1, 5, 9, 89, 10, 11},
      {46, 5, 5, 0, 1, 5, 10, 11}, {9, 11, 11, 0, 1, 5, 20, 21, 22, 23}, {1, 7, 7, 0, 1, 5, 18, 7, 35},
      {5, -2, -1, 0, 1, 5}, {6, -2, -1, 0, 1, 5}, {3, 12, -1, 0, -1, 5}, {-1, 13, -1, 0, 1, 5},
      {7, 14, -1, 2, 1, 5}, {7, -2, -1, 2, 1, 5}, {7, 241, -1, 2, 1, 5}, {8, 86, -1, 10, 1, 5},
      {8, -1, -1, 0, 1, 5}, {15, -2, 4, 0, 1, 5}, {16, -2, 4, 0, 1, 5}, {17, -2, 4, 0, 1, 5},
      {8, -1, -1, 0, 1, 5}, {1, 100, -1, 2, 1, 5}, {37, 264, 264, 2, 1, 5}, {2, 106, 106, 0, -1, 5},
      {27, 107, 107, 0, -1, 5}, {28, 168, 168, 0, -1, 5}, {18, -2, -1, 0, -1, 5}, {30, -2, -1, 4, 1, 5},
      {31, -2, -1, 4, 1, 5}, {8, -1, -1, 4, 1, 5}, {4, 4, 4, 0, 1, 5}, {8, -1, -1, 0, 1, 5},
      {8, 90, 90, 0, 1, 5, 53, 32, 53, 33, 53, 34}, {8, -1, -1, 0, 1, 5}, {19, 94, -1, 0, 1, 5},
      {36, 90, 90, 0, -1, 5}, {8, -1, -1, 0, -1, 5, 45, 46, 47, 47, 48, 47, 49, 50}, {35, 91, 91, 0, -1, 5},
      {20, 116, -1, 0, 1, 5}, {24, 100, -1, 4, 1, 5}, {24, -1, -1, 0, 1, 5}, {24, 101, -1, 0, 1, 5},
      {24, 104, -1, 2, 1, 5}, {25, 106, -1, 0, 1, 5, 20, 21, 22, 23}, {26, 107, -1, 0, 1, 5},
      {-1, 108, -1, 0, 1, 5}, {24, 100, 100, 0, 1, 5, 38, 39, 40, 87, 42}, {24, 100, -1, 0, 1, 5, 38, 39, 88, 42},
      {8, -1, -1, 4, 1, 5}, {32, -2, -1, 4, 1, 5}, {8, -1, -1, 4, 1, 5}, {33, -2, -1, 4, 1, 5},
      {8, -1, -1, 4, 1, 5}, {34, -2, -1, 4, 1, 5}, {29, 235, -1, 10, 1, 5}, {29, -2, -1, 9, 1, 5},
      {29, -1, -1, 4, 1, 5}, {29, -1, 87, 0, 1, 5, 51, 53, 52},
      {8, -1, 4, 0, 1, 5, 24, 25, 26, 27, 27, 29, 30, 31}, {39, -1, 4, 4, 1, 5}, {10, 37, 37, 0, 1, 5, 66, 58},
      {11, -1, -1, 0, 1, 5, 59, 60, 62, 63, 64, 53, 53, 53}, {11, 427, -1, 2, 1, 5}, {11, 428, -1, 2, 1, 5},
      {11, 429, -1, 2, 1, 5}, {11, 430, -1, 2, 1, 5}, {11, 14, -1, 2, 1, 5}, {11, -2, -1, 1, 1, 5},
      {12, 40, 40, 12, 1, 5}, {13, 41, 41, 0, 1, 5, 67, 69, 68}, {13, 42, -1, 10, 1, 5}, {13, -2, -1, 9, 1, 5},
      {13, -1, -1, 4, 1, 5}, {41, -2, 296, 0, 3, -1, 71}, {5, 297, -1, 5, 1, -1},
      {42, -2, 298, 4, 1, 5, 53, 79, 53, 73}, {42, -2, -1, 0, 1, 5},
      {42, -2, 248, 4, 1, 5, 75, 77, 53, 78, 53, 84}, {42, 304, -1, 10, 1, 5}, {43, -2, -1, 4, 1, 5},
      {44, -2, -1, 4, 1, 5}, {42, -2, -1, 2, 1, 5}, {42, 299, -1, 5, 1, 5}, {42, -2, -1, 4, -1, 5, 81},
      {42, 305, -1, 5, 1, 5}, {42, -2, 248, 4, 1, -1, 75, 77, 53, 78, 53, 84}, {45, -2, -1, 10, 1, 5},
      {45, -2, -1, 10, 1, 5}, {47, 295, -1, 5, 1, 5}, {47, -2, 296, 0, 3, -1, 85}, {48, 337, -1, 0, 1, 5},
      {48, 338, -1, 0, 1, 5}, {7, 242, -1, 2, 1, 5}, {0, -1, -1, 15, -2}, {49, 386, 386, 0, 1, 5, 92, 53, 53, 53, 53},
      {49, -2, -1, 6, 1, 5, 93}, {50, 386, 386, 0, 1, 5, 95, 97, 99, 101}, {51, 387, 387, 0, 1, 5, 92},
      {52, 387, 387, 0, 1, 5, 53, 106, 53, 107, 108}, {53, 388, 388, 0, 1, 5, 92},
      {54, 388, 388, 0, 1, 5, 53, 106, 53, 107, 108}, {55, 389, 389, 0, 1, 5, 92},
      {56, 389, 389, 0, 1, 5, 53, 106, 53, 107, 108}, {57, 390, 390, 0, 1, 5, 92},
      {58, 390, 390, 0, 1, 5, 53, 53, 53, 107, 108}, {59, 391, 391, 0, 1, 5, 92, 53, 53, 53, 53},
      {60, 391, 391, 0, 1, 5, 53, 106, 53, 107, 108, 109}, {61, 392, 392, 0, 1, 5, 92, 53, 53, 53, 53},
      {62, 392, 392, 0, 1, 5, 53, 106, 53, 107, 108}, {63, -2, -1, 4, 1, 5}, {64, -2, -1, 13, 1, 5},
      {65, -2, -1, 0, 1, 5}, {66, -2, -1, 0, 1, 5}, {67, 393, 393, 0, 1, 5}, {68, 413, 413, 5, 1, 5},
      {69, 394, 394, 0, 1, 5}, {70, 413, 413, 5, 1, 5}, {71, 395, 395, 0, 1, 5}, {72, 413, 413, 5, 1, 5},
      {73, 396, 396, 0, 1, 5}, {74, 413, 413, 5, 1, 5}, {75, 397, 397, 0, 1, 5}, {76, 413, 413, 5, 1, 5},
      {77, 398, 398, 0, 1, 5}, {78, 413, 413, 5, 1, 5}, {79, 399, 399, 0, 1, 5}, {80, 413, 413, 5, 1, 5},
      {81, 400, 400, 0, 1, 5}, {82, 413, 413, 5, 1, 5}, {83, 401, 401, 0, 1, 5}, {84, 413, 413, 5, 1, 5},
      {85, 402, 402, 0, 1, 5}, {86, 413, 413, 5, 1, 5}, {87, 487, -1, 0, 1, 5, 132, 133, 134, 135, 136},
      {87, 487, -1, 4, 1, 5}, {88, 39, -1, 0, 1, 5}, {89, 41, -1, 0, 1, 5}, {87, 15, -1, 2, 1, 5},
      {90, 31, -1, 0, 1, 5}, {91, 38, -1, 0, 1, 5}, {92, 285, -1, 0, 1, -1, 138, 139, 140, 135},
      {92, 279, -1, 4, 1, -1}, {93, -2, -1, 0, 1, -1}, {94, 87, -1, 0, 1, -1},
      {96, 17, -1, 0, 1, 5, 142, 143, 144}, {97, 277, -1, 0, -1, -1}, {98, 277, -1, 0, -1, -1},
      {99, 277, -1, 0, -1, -1}, {100, -1, -1, 0, 1, 5, 148, 146, 147}, {101, 18, -1, 0, -1, -1},
      {102, 19, -1, 0, -1, -1}, {103, 20, -1, 0, -1, -1} };
  /**
   * Flag word saved little-endian in bytes 5 to 8 of the active slot; state 0 sets bits 0 and 1.
   */
  static int saveFlags;
  static int frameA;
  static int frameB;
  static int frameC;
  static int frameD;
  static int frameE;
  static int frameF;
  static int frameG;
  static int frameH;
  static int currentSeat;
  static int scrollX;
  static int scrollY;
  static int scrollMax;
  static int uiFlags = 1;
  private static String sharedText = "";
  public static boolean hasSaved = false;
  public static String[] playerNames;
  public static int oddsMask;
  /**
   * Per slot, 28 ints saved from byte 17 on; index 1 is compared with entry costs and index 2
   * decides whether result page 2 is shown.
   */
  public static int[][] playerStats;
  public static int activePlayer = 0;
  static int keyAction;
  static int lastBlinkX;
  static int blinkPos;
  static int animFrame;
  static int animDelay;
  static int cursorX;
  static int cursorY;
  static int hoverIndex;
  private static int titleY;
  static int savedLastSeat;
  static int savedLastCard;
  static int menuDepth = 0;
  static boolean showingRules = false;
  static int resultPage;
  static int pendingCost;
  static int pendingReward = 0;
  static boolean blockInput = false;
  public static int lastTickTime;
  public static String bannerText;
  static boolean musicOn = true;
  static boolean tutorialDone = false;
  static boolean rulesShown = false;
  /**
   * Three ints per object: x in the low 16 bits and y in the high 16 bits of the first; in the
   * second, the boardSprites index (bits 0 to 7), an animator marker (bits 8 to 15, 255 for none),
   * the frame (bits 16 to 23) and flags (top byte, bit 3 selecting the overlay pass).
   */
  static int[] objectData;
  static int objectCount;
  static int animCount;
  /**
   * One animator per objectData entry whose marker is not 255, in object order; drawSeats and
   * drawSeatsOverlay keep a running count to find each object's animator.
   */
  static MediaClip[] animators;
  /**
   * Line table from the latest wrapText call; shared, so each wrap overwrites the one before.
   */
  public static short[] measureBuffer;
  private static String infoPrimary;
  private static String infoSecondary;
  private static String introText;
  /**
   * True until the first loading run completes; decides whether screen 8 runs its ten load steps
   * with a 30-step bar or only a 20-step bar.
   */
  private static boolean introRunning = true;
  private static String resultText;
  static int selectedSeat;
  static boolean introShown;
  static String languageCode;
  static String[] menuItems;
  static int pageIndex;
  static int pageCount;
  /**
   * Maps a key action index to an Input action for text-entry screen 21; built at load step 10
   * only when Input reports a state other than -1.
   */
  private static int[] actionTable = null;
  static String[] languageFiles = {"/EN"};
  public static boolean hasSound = false;
  static int offsetX = 160;
  static int offsetY;
  static int playerIndex;
  static int titleStage;
  private static int lastPlayerType;
  /**
   * Phase that phase 4 switches to after its animation, or -1 to animate fully and then end the
   * round through onRoundEnd.
   */
  private byte pendingPhase;
  public static int retryCount = 0;
  public static int spareBc = 0;
  public static boolean allowInput = true;
  public static boolean autoDeal = false;
  /**
   * Frames left before forceStand is set; holding a right key during a computer turn sets it to 2.
   */
  public static int timeoutTicks;
  public static int waitTicks;
  public static boolean roundLocked;
  public static boolean hideMenu = false;
  public static boolean retryFlag = false;
  public static boolean spareR = false;
  public static boolean spareS = false;
  public static byte lastStatus = -1;
  public static int startType;
  public static int drawPos;
  public static int drawMax;
  public static int startArg;
  public static boolean transitionReady;
  public static boolean transitionDone;
  public static boolean transitionActive;
  public static boolean transitionDrawn;
  public static int spareBj;
  /**
   * Bit 0 is set by onPause and cleared after every completed runStateMachine pass; screens 27, 28
   * and 34 set every bit.
   */
  public static int flagsSave;
  /**
   * Off-screen buffer: many screens paint backgrounds into screenGraphics and then blit
   * screenImage onto Display.graphics.
   */
  protected static Image screenImage;
  protected static Graphics screenGraphics;
  public static Card[][] cellGrid;
  public static Card[] cellRow;
  public static int[] rowValues;
  public static int[] colValues;
  public static int spareBl;
  public static MenuEntry[] menuItemsArr = new MenuEntry[9];
  public static int[] itemX = new int[9];
  public static int[] itemY = new int[9];
  public static Sprite dialogSprite = null;
  public static boolean dialogVisible = false;
  public static boolean dialogDone;
  public static boolean dialogClosing = false;
  public static int dialogTimer;
  public static String dialogText;
  public static int dialogArg;
  public static int dialogDuration;
  static final int[] ROW_OFFSET = {0, 2, 0, 2, 0, 2, 0, 2, 0};
  static final int[] COL_OFFSET = {0, 0, 1, 0, 3, 2, 0, 2, 0};
  static final int[] FLIP_TABLE = {0, 1, 0, 1, 0, 1, 0, 0, 1};
  static final int[] SPRITE_X = {27, -4, 0, 0, 4, 12, 0, 0, 0, 0, 0, 0, 0, 0, -6, 12, 0, 0};
  static final int[] SPRITE_Y = {35, -29, 2, -36, 57, 5, 5, 31, 7, 29, -7, 31, -7, 31, -25, -24, -6, -38};
  static final int[] SPRITE_POS = {0, 0, 0, 0, 9, 0, 18, 0, 27, 0, 27, 1, 18, 1, 9, 1, 0, 1};
  private static int spareBN = 0;
  public static boolean tutorialMode = false;
  public static boolean retryRequested = false;
  public static boolean forceFold = false;
  public static int spareBp;
  static final short[][] SPRITE_SIZES = {{6, 8}, {10}, {11}};
  public static byte[][] POS_TABLE_A = {{127, 127, 127, 127, 127}, {127, 127, 127, 127, 127}, {127, 127, 127, 127, 127},
      {20, 12, 38, 127, 127}, {20, 12, 38, 35, 127}, {20, 12, 38, 35, 26}, {20, 12, 38, 35, 26},
      {20, 12, 38, 35, 26}};
  public static byte[][] POS_TABLE_B = {{33, 45, 44, 43, 42}, {27, 26, 25, 24, 23}, {33, 1, 49, 17, 42}, {29, 61, 45, 41, 9},
      {28, 26, 23, 22, 18}, {27, 26, 41, 8, 55}, {26, 10, 42, 22, 18}, {9, 25, 38, 54, 18},
      {29, 61, 23, 22, 18}, {13, 26, 23, 22, 18}, {13, 26, 23, 22, 18}};
  public static byte[][] POS_TABLE_C = {{127, 127, 127, 127, 127}, {3, 4, 5, 127, 127}, {3, 4, 5, 127, 127}, {3, 4, 5, 127, 127},
      {17, 41, 51, 127, 127}, {17, 41, 51, 127, 127}, {17, 41, 51, 127, 127}, {28, 59, 3, 127, 127},
      {45, 11, 55, 127, 127}, {17, 27, 51, 127, 127}, {17, 1, 61, 50, 127}, {17, 1, 61, 50, 127}};
  public static byte[][] POS_TABLE_D = {{127, 127, 127, 127, 127}, {127, 127, 127, 127, 127}, {28, 25, 54, 21, 18},
      {28, 25, 54, 21, 18}, {9, 44, 56, 127, 127}, {9, 44, 56, 127, 127}, {9, 44, 56, 127, 127},
      {9, 44, 56, 127, 127}, {9, 44, 56, 127, 127}, {127, 127, 127, 127, 127}, {127, 127, 127, 127, 127},
      {127, 127, 127, 127, 127}, {127, 127, 127, 127, 127}};
  public static byte[][] POS_TABLE_E = {{17, 29, 23, 59, 25, 40}, {17, 29, 17, 17, 17, 17}, {6, 7, 17, 17, 17, 17},
      {6, 7, 17, 17, 17, 17}, {33, 18, 17, 17, 17, 17}, {9, 18, 29, 60, 33, 11}, {35, 18, 21, 55, 41, 27},
      {58, 25, 17, 17, 17, 17}, {42, 24, 17, 17, 17, 17}, {22, 21, 17, 17, 17, 17}, {33, 49, 17, 17, 17, 17},
      {33, 49, 17, 17, 17, 17}};
  public static byte[][] POS_TABLE_F = {{127, 127, 127, 127, 127, 127, 127, 127, 127, 127, 127, 127},
      {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
      {17, 43, 8, 7, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
      {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
      {3, 51, 35, 58, 0, 0, 0, 0, 0, 0, 0, 0}, {127, 127, 127, 127, 0, 0, 0, 0, 0, 0, 0, 0},
      {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {33, 1, 45, 13, 0, 0, 0, 0, 0, 0, 0, 0},
      {18, 34, 50, 2, 0, 0, 0, 0, 0, 0, 0, 0}, {18, 34, 50, 2, 0, 0, 0, 0, 0, 0, 0, 0}};
  static boolean hasBoard;
  public static int spareBq = 0;
  static int roundIndex;
  static int spareBs;
  static String tableText;
  /**
   * Rows of round data paged through on screen 34; roundIndex is kept below its length.
   */
  static byte[][] roundTable;
  static byte[][] roundSlots;
  private static int[] pixelA = {48, 118, 12, 118, 2, 95, 2, 35, 18, 26, 75, 26, 113, 35, 142, 97, 83, 118};
  static final int[] POS_X_A = {159, 142, 105, 148, 58, 122, 59, 47, 105, 26, 220, 25, 265, 53, 268, 124, 207, 149};
  static final int[] POS_Y_A = {157, 95, 121, 107, 91, 94, 89, 70, 120, 52, 208, 59, 231, 74, 224, 95, 197, 103};
  static final int[] POS_X_B = {148, 209, 110, 208, 72, 196, 76, 137, 131, 131, 229, 119, 252, 147, 240, 200, 211, 206};
  static final int[] POS_Y_B = {160, 123, 104, 116, 75, 106, 67, 79, 109, 46, 192, 46, 242, 62, 249, 106, 195, 132};
  /**
   * Raw code of the last key release, taken before mapKeyCode folds it; keyToAction reads it.
   */
  public static int lastKey = 0;
  public static Sprite[] hudSprites = new Sprite[41];
  public static Sprite[] extraSprites = new Sprite[6];
  private static String buttonText;
  public static int roundMode;
  public static int overlayTimer;
  static int maxSlot;
  /**
   * Screen that screen 26 returns to once transitionDone is set.
   */
  static int returnScreen;
  /**
   * Screen that help and exit screens return to; -1 when none.
   */
  static int pendingScreen;
  /**
   * Step counter for the last round of screen 34: 0 goes to 1 (or 2 when stageB is nonzero), 1
   * goes to 3, and any other value ends the sequence.
   */
  public static int stageA;
  public static int stageB;
  /**
   * Command most recently started by playCommand, read by its priority rules.
   */
  public static int lastCommand;

  static {
    int[] unusedOffsets = {-25, -55, 12, -40, 24, -35, 24, 29, 12, 39, -12, 39, -24, 29, -24, -35, -12, -40};
    int[] unusedPositions = {173, 132, 103, 126, 84, 123, 87, 49, 140, 44, 221, 45, 256, 80, 247, 113, 242, 127};
  }

  /**
   * Allocates the 60-entry log on first use and marks every entry empty with -1; pushLog writes
   * into logBuffer without a null check, so this must run first.
   */
  public static void resetLog() {
    if (logBuffer == null) {
      logBuffer = new int[60];
    }

    for (int index = 0; index < 60; index++) {
      logBuffer[index] = -1;
    }

    logCount = 0;
  }

  public static void pushLog(int value) {
    // Keeps only the last 60 entries.
    if (logCount == 60) {
      // Moves entries 1 to 59 down one place and drops the oldest at index 0, so the new value
      // lands at index 59. Example: a full log a, b, ..., z becomes b, ..., z, new.
      System.arraycopy(logBuffer, 1, logBuffer, 0, 59);
      logCount--;
    }

    logBuffer[logCount] = value;
    logCount++;
  }

  /**
   * Builds a fixed five-card layout for hand ids 204 to 213; any other id returns five null cells.
   * The first Card value runs up to 12 and the second up to 3; id 204, for example, holds first
   * values 12 down to 8, all with second value 2. Each call creates new Card objects.
   */
  public static Card[] buildHandSlots(int handId) {
    Card[] cells = {null, null, null, null, null};
    switch (handId) {
      case 204:
        cells[0] = new Card((byte)12, (byte)2);
        cells[1] = new Card((byte)11, (byte)2);
        cells[2] = new Card((byte)10, (byte)2);
        cells[3] = new Card((byte)9, (byte)2);
        cells[4] = new Card((byte)8, (byte)2);
        break;
      case 205:
        cells[0] = new Card((byte)9, (byte)2);
        cells[1] = new Card((byte)8, (byte)2);
        cells[2] = new Card((byte)7, (byte)2);
        cells[3] = new Card((byte)6, (byte)2);
        cells[4] = new Card((byte)5, (byte)2);
        break;
      case 206:
        cells[0] = new Card((byte)12, (byte)2);
        cells[1] = new Card((byte)12, (byte)0);
        cells[2] = new Card((byte)12, (byte)1);
        cells[3] = new Card((byte)12, (byte)3);
        cells[4] = new Card((byte)11, (byte)2);
        break;
      case 207:
        cells[0] = new Card((byte)12, (byte)2);
        cells[1] = new Card((byte)12, (byte)0);
        cells[2] = new Card((byte)12, (byte)1);
        cells[3] = new Card((byte)11, (byte)3);
        cells[4] = new Card((byte)11, (byte)0);
        break;
      case 208:
        cells[0] = new Card((byte)10, (byte)1);
        cells[1] = new Card((byte)8, (byte)1);
        cells[2] = new Card((byte)5, (byte)1);
        cells[3] = new Card((byte)4, (byte)1);
        cells[4] = new Card((byte)0, (byte)1);
        break;
      case 209:
        cells[0] = new Card((byte)9, (byte)2);
        cells[1] = new Card((byte)8, (byte)0);
        cells[2] = new Card((byte)7, (byte)0);
        cells[3] = new Card((byte)6, (byte)1);
        cells[4] = new Card((byte)5, (byte)3);
        break;
      case 210:
        cells[0] = new Card((byte)11, (byte)2);
        cells[1] = new Card((byte)11, (byte)0);
        cells[2] = new Card((byte)11, (byte)1);
        cells[3] = new Card((byte)5, (byte)3);
        cells[4] = new Card((byte)6, (byte)3);
        break;
      case 211:
        cells[0] = new Card((byte)11, (byte)1);
        cells[1] = new Card((byte)11, (byte)2);
        cells[2] = new Card((byte)10, (byte)0);
        cells[3] = new Card((byte)10, (byte)3);
        cells[4] = new Card((byte)8, (byte)1);
        break;
      case 212:
        cells[0] = new Card((byte)10, (byte)2);
        cells[1] = new Card((byte)10, (byte)1);
        cells[2] = new Card((byte)7, (byte)0);
        cells[3] = new Card((byte)3, (byte)3);
        cells[4] = new Card((byte)2, (byte)0);
        break;
      case 213:
        cells[0] = new Card((byte)11, (byte)1);
        cells[1] = new Card((byte)6, (byte)0);
        cells[2] = new Card((byte)4, (byte)3);
        cells[3] = new Card((byte)2, (byte)3);
        cells[4] = new Card((byte)1, (byte)0);
        break;
      default:
        break;
    }

    return cells;
  }

  /**
   * Moves counts from four source bytes of saveBuffer (index to index + 3) into targets four
   * places later, walking Chips.denominations from offset 3 down to 0, and sends whatever cannot
   * be covered to GameScreens2.adjustBudget. An amount of 0 instead clears the four targets.
   * saveBuffer must reach index + 7.
   */
  public static void addBetOdds(int index, int amount) {
    if (amount == 0) {
      int start = index;

      // Clears targets index + 4 to index + 7; the sources keep their counts.
      for (int slot = index + 4 - 1; slot > start - 1; slot--) {
        saveBuffer[slot + 4] = 0;
      }

      return;
    }

    for (int slot = index + 4 - 1; slot > index - 1; slot--) {
      int target = slot + 4;
      // Whole units of this slot's denomination that fit in what is left, capped at the source
      // count. Example: were the denomination 25 with 110 left and the source holding 3, share is
      // 4, cut to 3, so 3 is added to the target and 35 remains.
      int share = amount / Chips.denominations[slot - index];
      if (saveBuffer[slot] < share) {
        share -= share - saveBuffer[slot];
      }

      saveBuffer[target] += (byte) share;
      amount -= share * Chips.denominations[slot - index];
    }

    // Any remainder left after the four slots goes to budget bucket index + 4 in mode 1.
    if (amount > 0) {
      GameScreens2.adjustBudget(index + 4, amount, 1);
    }
  }

  /**
   * Sends the magnitude of a signed amount to budget bucket 0: mode 1 when positive, mode 2 when
   * negative, nothing for zero. Example: -40 calls adjustBudget(0, 40, 2).
   */
  public static void addHalfTenths(int amount) {
    if (amount > 0) {
      GameScreens2.adjustBudget(0, amount, 1);
    }

    if (amount < 0) {
      GameScreens2.adjustBudget(0, -amount, 2);
    }
  }

  /**
   * Passes the signed amount to bucket 0 in mode 0, with no sign split and no zero check.
   */
  public static void addWhole(int amount) {
    GameScreens2.adjustBudget(0, amount, 0);
  }

  /**
   * Same sign split as addHalfTenths, on bucket 8.
   */
  public static void addHalfPoints(int amount) {
    if (amount > 0) {
      GameScreens2.adjustBudget(8, amount, 1);
    }

    if (amount < 0) {
      GameScreens2.adjustBudget(8, -amount, 2);
    }
  }

  /**
   * Passes the signed amount to bucket 8 in mode 0.
   */
  public static void addPoints(int amount) {
    GameScreens2.adjustBudget(8, amount, 0);
  }

  /**
   * Drops the message text; messageVisible and the tick count are left as they are.
   */
  public static void clearMessage() {
    messageText = null;
  }

  /**
   * With replace, only queues the text in queuedMessage and sets hasMessage; otherwise shows it
   * now, appended on a new line when the visible message has real content. Example: a current Call
   * plus Raise gives Call, a newline, then Raise, while null, empty or a lone newline is simply
   * replaced. Both paths make the message visible and restart its ticks.
   */
  public static void showMessage(String text, boolean replace) {
    if (replace) {
      hasMessage = true;
      queuedMessage = text;
    } else if (messageText != null && !messageText.equals("\n") && messageText.length() >= 1) {
      messageText = new StringBuffer().append(messageText).append("\n").append(text).toString();
    } else {
      messageText = text;
    }

    messageVisible = true;
    messageTicks = 0;
    needsRepaint = true;
  }

  /**
   * Restarts promptAnim on animation value, or value + 9 when roundMode is 1, so each mode has its
   * own range; the -1 call stops whatever played before, and holdTicks is reset so tickTimer times
   * the new animation from zero.
   */
  public static void showActionPrompt(int value) {
    if (promptAnim == null) {
      return;
    }
    promptAnim.setAnimation(-1, -1);
    if (roundMode == 1) {
      promptAnim.setAnimation(value + 9, 1);
    } else {
      promptAnim.setAnimation(value, 1);
    }

    holdTicks = 0;
  }

  /**
   * Sets promptAnim to base animation 0, or 9 in roundMode 1, with -1 as the second argument;
   * tickTimer calls this when an animation finishes.
   */
  public static void hideActionPrompt(int value) {
    if (promptAnim == null) {
      return;
    }
    promptAnim.setAnimation(-1, -1);
    if (roundMode == 1) {
      promptAnim.setAnimation(9, -1);
    } else {
      promptAnim.setAnimation(0, -1);
    }

    holdTicks = 0;
  }

  /**
   * True while promptAnim is past its first frame, or on frame 0 with holdTicks still 0 right
   * after a reset; tickTimer uses it to decide whether to keep advancing and whether a human
   * dealer's prompt is painted.
   */
  private static boolean hasActiveCard() {
    if (promptAnim != null && (promptAnim.getFrame() != 0 || holdTicks == 0)) {
      return true;
    }

    return false;
  }

  /**
   * Advances promptAnim one frame each time holdTicks reaches 80 ms per animation frame, paints it
   * only in phases 3 to 11 once the table stage is past 1, and hides it when it finishes. Example:
   * a 5-frame animation steps once every 400 ms of summed elapsed time.
   */
  public static void tickTimer(int x, int y, int elapsed) {
    if (promptAnim == null) {
      return;
    }
    promptAnim.setPosition(x, y);
    // The short-circuit lets holdTicks grow only while hasActiveCard is true, so timing stops once
    // the animation is back on frame 0 with time already counted there.
    if (hasActiveCard() && (holdTicks += elapsed) >= promptAnim.getFrameCount() * 80) {
      holdTicks = 0;
      promptAnim.advance(1);
    }

    // A computer dealer's prompt is painted whenever phase and stage allow; a human dealer's only
    // while the animation is active.
    if (phase >= 3 && phase <= 11 && gameTable.getStage() > 1 && (!dealerHand.isHuman() || dealerHand.isHuman() && hasActiveCard())) {
      promptAnim.paint();
    }

    if (promptAnim.isFinished()) {
      hideActionPrompt(0);
    }
  }

  /**
   * Publishes this object through getInstance and casts owner to the midlet class, so owner must
   * be that class or the cast throws. Only the six-entry sprites array and a few markers are set
   * here; the rest waits for initAssets, which state 3 calls after the splash.
   */
  public GameState(Object owner, Object arg) {
    super(owner, arg);
    instance = this;
    midlet = (GloftTHM2) owner;
    sprites = new Sprite[6];
    lastSeat = -1;
    lastCard = -1;
    keyAction = -1;
    logDirty = false;
    needsDeal = false;
  }

  /**
   * Allocates the fixed-size arrays used across the game and builds the key map: codes -1 to -5
   * become actions 1 to 5, the two soft keys 18 and 19, and digit codes 48 to 57 actions 6 to 15.
   * That is why the phase code tests pairs such as 5 with 11, 4 with 12 and 3 with 10, a direction
   * action and its digit twin. Must run before anything reads labels, roundInfo or statCounts.
   */
  private static void initAssets() {
    menuSprites = new Sprite[15];
    boardSprites = new Sprite[9];
    tableSprites = new Sprite[9];
    cardSprites = new Sprite[29];
    optionSprites = new Sprite[29];
    buttonSprites = new Sprite[7];
    textSprites = new Sprite[8];
    labels = new String[18];
    roundInfo = new int[17];
    statCounts = new int[15];
    subStep = 0;
    pendingLoad = false;
    pendingSave = false;
    defaultDelay = 9;
    blinkOn = false;
    defaultLayout = true;
    needsRepaint = true;
    needsUpdate = true;
    cardBuffer = new int[54];
    objectData = new int[60];
    measureBuffer = new short[400];
    stakeAmounts = new int[5];
    bestValues = new int[5];
    bestExtras = new int[5];
    seatIds = new int[5];
    topValues = new int[5];
    topExtras = new int[5];
    lowValues = new int[5];
    lowExtras = new int[5];
    Display.resetKeyMap();
    Display.mapKey(true, -1, 1);
    Display.mapKey(true, -2, 2);
    Display.mapKey(true, -3, 3);
    Display.mapKey(true, -4, 4);
    Display.mapKey(true, -5, 5);
    Display.mapKey(false, -6, 18);
    Display.mapKey(false, -7, 19);
    setKeyMap(false);
    Display.mapKey(false, 37, 6);
    Display.mapKey(false, 119, 7);
    Display.mapKey(false, 101, 8);
    Display.mapKey(false, 114, 9);
    Display.mapKey(false, 115, 10);
    Display.mapKey(false, 100, 11);
    Display.mapKey(false, 102, 12);
    Display.mapKey(false, 122, 13);
    Display.mapKey(false, 120, 14);
    Display.mapKey(false, 99, 15);
    Display.mapKey(false, 97, 16);
    Display.mapKey(false, 113, 17);

    // Digit code 48 + i maps to action 6 + i, so 53 gives 11 and 54 gives 12.
    for (int index = 0; index < 10; index++) {
      Display.mapKey(false, index + 48, index + 6);
    }

    Display.mapKey(false, 42, 16);
    Display.mapKey(false, 35, 17);
  }

  /**
   * With enabled, binds digits 48 to 57 to actions 6 to 15 and codes 97 to 122 to actions 33 to
   * 58; without it, binds a fixed set of letter codes to actions 7 to 17. initAssets calls it with
   * false between its own bindings.
   */
  public static void setKeyMap(boolean enabled) {
    if (enabled) {
      for (int index = 0; index < 10; index++) {
        Display.mapKey(false, index + 48, index + 6);
      }

      for (int index = 0; index < 26; index++) {
        // index + 33 + 64 runs from 97 to 122 while the action runs from 33 to 58.
        Display.mapKey(false, index + 33 + 64, index + 33);
      }
    } else {
      Display.mapKey(false, 101, 7);
      Display.mapKey(false, 114, 8);
      Display.mapKey(false, 116, 9);
      Display.mapKey(false, 100, 10);
      Display.mapKey(false, 102, 11);
      Display.mapKey(false, 103, 12);
      Display.mapKey(false, 120, 13);
      Display.mapKey(false, 99, 14);
      Display.mapKey(false, 118, 15);
      Display.mapKey(false, 122, 16);
      Display.mapKey(false, 98, 17);
      Display.mapKey(false, 35, 17);
    }
  }

  /**
   * Returns the object constructed most recently, or null before any construction.
   */
  public static GameState getInstance() {
    return instance;
  }

  public static String formatAmount(int amount) {
    return GameScreen.formatMoney(amount);
  }

  /**
   * Lets MediaClip refresh after the superclass resumes; any failure is swallowed so resuming
   * never throws.
   */
  public final void onResume() {
    super.onResume();

    try {
      MediaClip.refresh();
      return;
    } catch (Exception ex) {
      return;
    }
  }

  /**
   * Forces a full repaint, sets bit 3 of uiFlags and bit 0 of flagsSave, and sets needsUpdate
   * except on screens 4, 35, 36 and 42. Bit 0 of flagsSave stays set until a runStateMachine pass
   * completes.
   */
  public final void onPause() {
    super.onPause();
    needsRepaint = true;
    uiFlags |= 8;
    if (screenId != 4 && screenId != 36 && screenId != 35 && screenId != 42) {
      needsUpdate = true;
    }

    flagsSave |= 1;
  }

  /**
   * Stops sound, resets Input, sends it action 0 and paints it once on the current display
   * graphics.
   */
  public static void saveAndExit() {
    stopAll();
    Input.reset();
    Input.handleAction(0);
    Input.paint(Display.graphics);
  }

  /**
   * Order matters: sound stops, screen 21 is chosen and menu resources freed before musicOn is
   * cleared, and musicOn is cleared before saveGameData(false), so byte 3 of all three slots is
   * saved as 1. A failure while sending the blank text to Input is ignored.
   */
  public static void shutdown() {
    try {
      Input.sendText(" ", 0);
    } catch (Exception ex) {}

    stopAll();
    GameScreens.setScreen(21);
    GameScreen.freeMenuResources();
    musicOn = false;
    saveGameData(false);
    needsRepaint = false;
    System.gc();
  }

  public static byte getPhase() {
    return phase;
  }

  /**
   * Builds cache entry value for every image of every module used by frame group group, mapping
   * each image through the sprite's palette map when it has a current palette (0 or above). Images
   * already cached are skipped, so repeated calls cost only the lookups.
   */
  static void markTiles(Sprite sprite, int group, int value) {
    int palette = sprite.getPalette();

    for (int i = 0; i < sprite.getFrameModuleCount(group); i++) {
      int entry = sprite.getFrameModule(group, i);

      for (int j = 0; j < sprite.getModuleImageCount(entry); j++) {
        int tile = sprite.getModuleImage(entry, j);
        if (palette >= 0) {
          tile = sprite.paletteMap[palette][tile];
        }

        if (sprite.getCachedImage(tile, value) == null) {
          sprite.buildCache(value, tile, tile, -1);
        }
      }
    }
  }

  /**
   * Inverse of markTiles: releases cache entry value for every image of the group that has one.
   */
  static void clearTiles(Sprite sprite, int group, int value) {
    int palette = sprite.getPalette();

    for (int i = 0; i < sprite.getFrameModuleCount(group); i++) {
      int entry = sprite.getFrameModule(group, i);

      for (int j = 0; j < sprite.getModuleImageCount(entry); j++) {
        int tile = sprite.getModuleImage(entry, j);
        if (palette >= 0) {
          tile = sprite.paletteMap[palette][tile];
        }

        if (sprite.getCachedImage(tile, value) != null) {
          sprite.releaseCache(value, tile);
        }
      }
    }
  }

  /**
   * Builds cache 0 for every image of module 0.
   */
  static void resetTiles(Sprite sprite, int group) {
    for (int j = 0; j < sprite.getModuleImageCount(0); j++) {
      int tile = sprite.getModuleImage(0, j);
      sprite.buildCache(0, tile, tile, -1);
    }
  }

  /**
   * Sets titleY to y plus half of font height minus line spacing, plus 8, then paints frame 9 of
   * hudSprites[18] centered across the screen at that height. Example: a 14 px font, 2 px spacing
   * and y = 20 give titleY = 34.
   */
  public static void drawTitle(int y) {
    int start = 0;
    titleY = y + (textSprites[2].getFontHeight() - textSprites[2].getLineSpacing() >> 1) + 8;
    hudSprites[18].paintFrame(Display.graphics, 9, Display.screenWidth() >> 1, titleY, 0);
  }

  /**
   * Draws the hint for SPRITE_TABLE row index at y = amount in palette extra. Rows with string id
   * -1, and row 108, draw nothing, and soft-key rows draw nothing while their input is off. Row
   * 5's upper-cased label is also kept in pendingAmount and pendingText.
   */
  public static void showHint(int index, int amount, int extra) {
    if (SPRITE_TABLE[index][1] == -1) {
      return;
    }
    if (index == 108) {
      return;
    }
    boolean isCard = false;
    String text;
    if (SPRITE_TABLE[index][1] == -2) {
      if (SPRITE_TABLE[index][0] == 5) {
        if (!Input.isPrimaryEnabled()) {
          return;
        }
        text = Display.getString(8).toUpperCase();
        isCard = true;
        pendingAmount = amount;
        pendingText = text;
      } else if (SPRITE_TABLE[index][0] == 6) {
        if (!Input.isSecondaryEnabled()) {
          return;
        }
        text = Display.getString(21).toUpperCase();
        isCard = true;
      } else {
        text = GameScreens.getEntryLabel(index);
      }
    } else if (screenId == 96 && playerNames[index - 142].trim().length() > 0) {
      text = playerNames[index - 142].trim();
    } else {
      text = Display.getString(SPRITE_TABLE[index][1]);
    }

    drawTextBox(text, amount, extra, isCard);
  }

  /**
   * Draws text with textSprites[3]: soft-key labels always use palette 2, and ones wider than 280
   * px are drawn inside a 280 px clip from the left margin shifted left by textOffset; all other
   * text is centered on the screen. The margin is 57, or a sixteenth of the screen width on screen
   * 1 (20 on a 320 px screen).
   */
  public static void drawTextBox(String text, int amount, int extra, boolean isCard) {
    Sprite sprite;
    (sprite = textSprites[3]).measureText(text);
    if (isCard) {
      extra = 2;
    }

    int left = 57;
    if (screenId == 1) {
      left = Display.screenWidth() >> 4;
    }

    sprite.measureText(text);
    int width;
    // Sprite.textWidth holds the width from the measureText call just above; overflow is how far
    // it passes 280 px.
    int overflow = (width = Sprite.textWidth) - 280;
    // Long texts are clipped and shifted by the scroll offset.
    if (isCard && overflow > 0) {
      Display.clipArea(left, 0, 280, Display.screenHeight());
      drawText(sprite, extra, text, left - textOffset, amount, 20);
      // Restores the full-screen clip so later drawing is not cut to the strip.
      Display.clipArea(0, 0, Display.screenWidth(), Display.screenHeight());
      return;
    }

    drawText(sprite, extra, text, Display.screenWidth() >> 1, amount, 17);
  }

  /**
   * Loads the info text for the current level (string 334 for level 0, else 322 + levelIndex) into
   * sharedText and counts pages of four wrapped lines. Example: 9 lines give 2 full pages plus one
   * partial, so pageCount is 3; 8 lines give 2.
   */
  public static void updatePage() {
    pageIndex = 0;
    hasSaved = false;
    sharedText = "";
    if (levelIndex == 0) {
      sharedText = Display.getString(334);
    } else {
      sharedText = Display.getString(323 + levelIndex - 1);
    }

    pageIndex = 0;
    short lines;
    // wrapText returns a line table whose first entry is the number of lines for a 310 by 54 px
    // box.
    int pages = (lines = textSprites[0].wrapText(sharedText, 310, 54)[0]) / 4;
    pageCount = lines % 4 == 0 ? pages : pages + 1;
  }

  /**
   * For the selected seat only, and never on level 0, draws the cost and, for seat kind 0, a
   * second STAKE_TABLE amount on the next line. Each value is placed after its label using
   * Sprite.textWidth read right after the label is drawn, plus character spacing and 2 px.
   */
  public static void drawPayout(int seat, int x, int y) {
    int textHeight = textSprites[0].getFontHeight();
    int lineHeight = textSprites[0].getLineSpacing();
    int lineY = y + 30;
    if (levelIndex != 0 && currentSeat == seat) {
      sharedText = new StringBuffer().append(Display.getString(321)).append(" : ").toString();
      drawText(textSprites[0], 2, sharedText, 160, lineY, 20);
      int valueX = 160 + (Sprite.textWidth + textSprites[0].getCharSpacing() + 2);
      int stakeRow;
      // Kind 0 reads STAKE_TABLE columns 5 and 7 on two lines; any other kind reads one
      // LEVEL_TABLE column 4 value below.
      if (SEAT_TABLE[levelIndex - 1][2 + (seat << 1)] == 0) {
        stakeRow = SEAT_TABLE[levelIndex - 1][2 + (seat << 1) + 1];
        int stake;
        sharedText = GameScreen.formatMoney(stake = STAKE_TABLE[stakeRow][5]);
        drawText(textSprites[0], 0, sharedText, valueX, lineY, 20);
        int nextY = lineY + (textHeight + lineHeight);
        sharedText = new StringBuffer().append(Display.getString(322)).append(" : ").toString();
        drawText(textSprites[0], 2, sharedText, 160, nextY, 20);
        int nextValueX = 160 + (Sprite.textWidth + textSprites[0].getCharSpacing() + 2);
        int win;
        sharedText = GameScreen.formatMoney(win = STAKE_TABLE[stakeRow][7]);
        drawText(textSprites[0], 0, sharedText, nextValueX, nextY, 20);
        return;
      }

      stakeRow = SEAT_TABLE[levelIndex - 1][2 + (seat << 1) + 1];
      int value;
      sharedText = GameScreen.formatMoney(value = LEVEL_TABLE[stakeRow][4]);
      drawText(textSprites[0], 0, sharedText, valueX, lineY, 20);
    }
  }

  public static void drawScrollArrows() {
    int centerX = Display.screenWidth() >> 1;
    if (pageIndex > 0 && pageIndex < pageCount) {
      GameScreens.fillWedge(2, centerX, 135, 7, 16777215);
    }

    if (pageIndex >= 0 && pageIndex < pageCount - 1) {
      GameScreens.fillWedge(3, centerX, 187, 7, 16777215);
    }

    int page;
    int firstLine = (page = pageIndex) << 2;
    drawWrapped(textSprites[0], 0, sharedText, 5, 181, 310, 54, firstLine, 4, 20);
  }

  /**
   * Resolves the chosen seat to a table kind and row, stores both in roundInfo and sets
   * pendingCost. For kind 0 the cost is STAKE_TABLE column 5: when playerStats[activePlayer][1]
   * covers it or noBet is set, the saved-game marker at byte 369 is cleared, the cost is deducted
   * from stat 1 unless noBet, and screen 12 starts loading. Other kinds open menu 74 and only
   * record the LEVEL_TABLE cost.
   */
  public static void setupBet() {
    roundInfo[0] = levelIndex - 1;
    int level = roundInfo[0];
    roundInfo[5] = SEAT_TABLE[level][2 + (currentSeat << 1)];
    roundInfo[6] = SEAT_TABLE[level][2 + (currentSeat << 1) + 1];
    if (roundInfo[5] == 0) {
      // Cost not covered: level 1 still proceeds to screen 12 without deducting, while higher
      // levels keep the last seat and card, set next state 1 and show message 305.
      if (STAKE_TABLE[roundInfo[6]][5] > playerStats[activePlayer][1] && !noBet) {
        if (levelIndex == 1) {
          saveSlots[activePlayer][369] = 0;
          pendingCost = STAKE_TABLE[roundInfo[6]][5];
          GameScreens.checkCompletion();
          GameScreens.setScreen(12);
          return;
        }

        savedLastSeat = lastSeat;
        savedLastCard = lastCard;
        GameScreens2.setNextState(1, -1);
        showMessage(Display.getString(305), false);
        needsRepaint = true;
        return;
      }

      saveSlots[activePlayer][369] = 0;
      pendingCost = STAKE_TABLE[roundInfo[6]][5];
      GameScreens.checkCompletion();
      if (!noBet) {
        // Example: level 2, seat 0 costs STAKE_TABLE[1][5] = 100, so a stat 1 of 500 becomes 400.
        GameScreens2.setSlot(1, GameScreens.getStat(1) - pendingCost);
      }

      GameScreens.setScreen(12);
      return;
    }

    // A failure while entering menu 74 is ignored; the marker and cost are set regardless.
    try {
      GameScreens2.enterMenu(74);
    } catch (Exception ex) {}

    saveSlots[activePlayer][369] = 0;
    needsRepaint = true;
    pendingCost = LEVEL_TABLE[roundInfo[6]][4];
  }

  public static void saveCurrentGame() {
    saveGameData(true);
  }

  /**
   * Writes the active slot image and stores it. Bytes 0 to 8 always hold the selected seat,
   * tutorial and rules flags, the sound-off flag (copied into all three slots), the layout flag
   * and saveFlags least significant byte first, so 0x01020304 gives bytes 04 03 02 01. With
   * withName the name and stats follow, and the table id, hand index and pot at 974 to 976 are
   * written only when a name exists.
   */
  public static void saveGameData(boolean withName) {
    saveSlots[activePlayer][0] = (byte) selectedSeat;
    saveSlots[activePlayer][1] = (byte) (tutorialDone ? 1 : 0);
    saveSlots[activePlayer][2] = (byte) (rulesShown ? 1 : 0);
    saveSlots[0][3] = (byte) (musicOn ? 0 : 1);
    saveSlots[1][3] = (byte) (musicOn ? 0 : 1);
    saveSlots[2][3] = (byte) (musicOn ? 0 : 1);
    saveSlots[activePlayer][4] = (byte) (defaultLayout ? 1 : 0);
    saveSlots[activePlayer][5] = (byte) saveFlags;
    saveSlots[activePlayer][6] = (byte) (saveFlags >> 8 & 0xff);
    saveSlots[activePlayer][7] = (byte) (saveFlags >> 16 & 0xff);
    saveSlots[activePlayer][8] = (byte) (saveFlags >> 24);
    Display.writeValue(saveSlots[activePlayer], 980, 0);
    if (withName) {
      // Name takes 8 bytes from offset 9, followed by 28 little-endian stats.
      int pos = 9;
      int i = 0;
      if (playerNames[activePlayer] != null) {
        byte[] bytes = playerNames[activePlayer].getBytes();

        while (i < bytes.length) {
          saveSlots[activePlayer][pos++] = bytes[i++];
        }
      }

      // Pads the name area with zeros up to 8 bytes.
      for (; i < 8; i++) {
        saveSlots[activePlayer][pos++] = 0;
      }

      if (playerNames[activePlayer] != null) {
        // 28 stats of four bytes each fill bytes 17 to 128, least significant byte first.
        for (int stat = 0; stat < 28; stat++) {
          saveSlots[activePlayer][pos++] = (byte) playerStats[activePlayer][stat];
          saveSlots[activePlayer][pos++] = (byte) (playerStats[activePlayer][stat] >> 8 & 0xff);
          saveSlots[activePlayer][pos++] = (byte) (playerStats[activePlayer][stat] >> 16 & 0xff);
          saveSlots[activePlayer][pos++] = (byte) (playerStats[activePlayer][stat] >> 24);
        }

        saveSlots[activePlayer][974] = tableId;
        saveSlots[activePlayer][975] = handIndex;
        Display.writeValue(saveSlots[activePlayer], 976, pot);
      }
    }

    persistSlot(activePlayer);
  }

  /**
   * Byte 369 of the active slot marks a saved game; setupBet clears it when a new round is paid. A
   * missing array counts as no save.
   */
  public static boolean hasSavedGame() {
    if (saveSlots != null && saveSlots[activePlayer] != null && saveSlots[activePlayer][369] != 0) {
      return true;
    }
    return false;
  }

  /**
   * Packs table id, hand index, pot and playerStats[activePlayer][1] into a new four-int array.
   */
  public static int[] getSaveStats() {
    int[] stats;
    (stats = new int[]{0, 0, 0, 0})[0] = tableId;
    stats[1] = handIndex;
    stats[2] = pot;
    stats[3] = playerStats[activePlayer][1];
    return stats;
  }

  /**
   * Stores the slot under a record name made of a fixed prefix and the slot number, so each slot
   * has its own record.
   */
  public static void persistSlot(int slot) {
    Display.saveRecord(new StringBuffer().append("poker10").append(slot).toString(), saveSlots[slot]);
  }

  /**
   * Replaces the slot with 986 zero bytes in memory only; byte 369 is then 0, so hasSavedGame is
   * false for it.
   */
  public static void clearSlot(int slot) {
    saveSlots[slot] = new byte[986];
  }

  /**
   * First pass over objectData: paints each object whose flag byte lacks bit 3 onto the off-screen
   * buffer, through its animator or as a boardSprites frame, with the flag byte also passed to
   * paintFrame. It then fills a rounded rectangle on the buffer in the current color.
   */
  public static void drawSeats() {
    int count = 0;

    // count tracks how many animated objects have been passed, so animators[count] stays matched
    // to its object even where the other pass paints it; that is why skipped animated objects
    // still advance count.
    for (int i = 0; i < objectCount; i++) {
      if ((objectData[i * 3 + 1] >>> 24 & 8) != 8) {
        if ((objectData[i * 3 + 1] >> 8 & 0xff) != 255) {
          if (animators[count] != null) {
            animators[count].paint();
          }

          count++;
        } else if (boardSprites[objectData[i * 3 + 1] & 0xff] != null) {
          // A high half with its top bit set gives a negative y through -~ on the sign-extended
          // shift, so 0xFFFE gives -1; otherwise the high half is used as an unsigned 16-bit y.
          boardSprites[objectData[i * 3 + 1] & 0xff]
              .paintFrame(screenGraphics, objectData[i * 3 + 1] >> 16 & 0xff, objectData[i * 3] & 0xffff,
              (objectData[i * 3] >> 16 & 0xffff) >= 32768 ? -~(objectData[i * 3] >> 16) : objectData[i * 3] >> 16 & 0xffff,
              objectData[i * 3 + 1] >>> 24);
        }
      } else if ((objectData[i * 3 + 1] >> 8 & 0xff) != 255) {
        count++;
      }
    }

    screenGraphics.fillRoundRect(32, 179, 60, 60, 90, 90);
  }

  /**
   * Second pass: paints only objects with bit 3 of the flag byte set, onto Display.graphics
   * instead of the buffer; animators and boardSprites entries are used here without null checks.
   */
  public static void drawSeatsOverlay() {
    int count = 0;

    for (int i = 0; i < objectCount; i++) {
      if ((objectData[i * 3 + 1] >>> 24 & 8) == 8) {
        if ((objectData[i * 3 + 1] >> 8 & 0xff) != 255) {
          animators[count].paint();
          count++;
        } else {
          boardSprites[objectData[i * 3 + 1] & 0xff]
              .paintFrame(Display.graphics, objectData[i * 3 + 1] >> 16 & 0xff, objectData[i * 3] & 0xffff,
              (objectData[i * 3] >> 16 & 0xffff) >= 32768 ? -~(objectData[i * 3] >> 16) : objectData[i * 3] >> 16 & 0xffff,
              objectData[i * 3 + 1] >>> 24);
        }
      } else if ((objectData[i * 3 + 1] >> 8 & 0xff) != 255) {
        count++;
      }
    }
  }

  /**
   * The palette stays selected on the sprite after the call.
   */
  public static void drawText(Sprite sprite, int palette, String text, int x, int y, int anchor) {
    sprite.setCurrentPalette(palette);
    sprite.drawString(Display.graphics, text, x, y, anchor);
  }

  /**
   * Draws every wrapped line from firstLine on (line count -1).
   */
  public static void drawTextArea(Sprite sprite, int palette, String text, int x, int y, int width, int height, int firstLine, int anchor) {
    drawWrapped(sprite, palette, text, x, y, width, height, firstLine, -1, anchor);
  }

  /**
   * Rewraps text for a width by height box on every call, storing the line table in the shared
   * measureBuffer, then draws lineCount lines from firstLine. A null text draws nothing and leaves
   * measureBuffer as it was.
   */
  public static void drawWrapped(Sprite sprite, int palette, String text, int x, int y, int width, int height, int firstLine, int lineCount, int anchor) {
    if (text == null) {
      return;
    }
    sprite.setCurrentPalette(palette);
    measureBuffer = sprite.wrapText(text, width, height);
    sprite.drawWrappedString(Display.graphics, text, measureBuffer, x, y, firstLine, lineCount, anchor);
  }

  /**
   * Returns string resId with each two-character marker replaced: 1 to 6 give amount1 to amount6
   * as plain numbers, 7 and 8 the top score and the absolute low score as money, letters read the
   * live table, stat 1 or the application version. Y, H and E go to GameScreens2.removeMarker with
   * the table's current seat (-1 without a table). A missing string returns the text null, an
   * unknown marker is removed, and every % must be followed by a marker character.
   */
  public static String formatMessage(int resId) {
    int stage;
    if (gameTable != null) {
      stage = gameTable.getCurrentSeat();
    } else {
      stage = -1;
    }

    int stageValue = stage;
    int key = resId;
    String text;
    if ((text = Display.getString(resId)) == null) {
      return "null";
    }

    // Replaces %-markers with the current game values.
    for (int index = text.indexOf("%"); index != -1; index = text.indexOf("%", index)) {
      int next = index + 1;
      String original = text;
      char code;
      if ((code = text.charAt(next)) != 'Y' && code != 'H' && code != 'E') {
        StringBuffer buffer = new StringBuffer().append(text.substring(0, index));
        char marker = code;
        String piece = "";
        String result;
        switch (marker) {
          case '1':
            piece = new StringBuffer().append(piece).append(amount1).toString();
            result = piece;
            break;
          case '2':
            piece = new StringBuffer().append(piece).append(amount2).toString();
            result = piece;
            break;
          case '3':
            piece = new StringBuffer().append(piece).append(amount3).toString();
            result = piece;
            break;
          case '4':
            piece = new StringBuffer().append(piece).append(amount4).toString();
            result = piece;
            break;
          case '5':
            piece = new StringBuffer().append(piece).append(amount5).toString();
            result = piece;
            break;
          case '6':
            piece = new StringBuffer().append(piece).append(amount6).toString();
            result = piece;
            break;
          case '7':
            piece = new StringBuffer().append(piece).append(GameScreen.formatMoney(topScore)).toString();
            result = piece;
            break;
          case '8':
            piece = new StringBuffer().append(piece).append(GameScreen.formatMoney(Math.abs(lowScore))).toString();
            result = piece;
            break;
          case 'B':
            piece = new StringBuffer().append(piece).append(GameScreen.formatMoney(gameTable.bigBlind)).toString();
            result = piece;
            break;
          case 'P':
            // Unlike d and x, P inserts getPot() as a plain number without money formatting.
            piece = new StringBuffer().append(piece).append(gameTable.getPot()).toString();
            result = piece;
            break;
          case 'S':
            piece = new StringBuffer().append(piece).append(GameScreen.formatMoney(gameTable.smallBlind)).toString();
            result = piece;
            break;
          case 'b':
            piece = new StringBuffer().append(piece).append(GameScreen.formatMoney(GameScreens.getStat(1))).toString();
            result = piece;
            break;
          case 'c':
            piece = "CARDS";
            result = piece;
            break;
          case 'd':
            {
              int count = 0;
              if (gameTable != null) {
                count = gameTable.getPotSize();
              }
              piece = GameScreen.formatMoney(count);
              result = piece;
              break;
            }
          case 'g':
            piece = "HE/SHE";
            result = piece;
            break;
          case 'h':
            piece = gameTable.getHandName();
            result = piece;
            break;
          case 'm':
            // When roundInfo[5] is 1 and roundInfo[4] is not 1 this shows the gap between
            // dealerBet and playerBet; otherwise dealerBet itself.
            if (roundInfo[5] == 1 && roundInfo[4] != 1) {
              piece = new StringBuffer().append(piece).append(GameScreen.formatMoney(Math.abs(dealerBet - playerBet))).toString();
              result = piece;
              break;
            }
            piece = new StringBuffer().append(piece).append(GameScreen.formatMoney(dealerBet)).toString();
            result = piece;
            break;
          case 'n':
            piece = new StringBuffer().append(piece).append(GameScreen.formatMoney(GameScreens.getStat(1) + dealerBet - playerBet)).toString();
            result = piece;
            break;
          case 'p':
            piece = new StringBuffer().append("(").append(playerNames[activePlayer]).append(")").toString();
            result = piece;
            break;
          case 'r':
            // Clamps the shared rankIndex to at least 1, not just for this text, so rank strings
            // start at 413.
            if (rankIndex < 1) {
              rankIndex = 1;
            }
            piece = new StringBuffer().append(piece).append(Display.getString(413 + (rankIndex - 1))).toString();
            result = piece;
            break;
          case 'v':
            piece = ((MIDlet) midlet).getAppProperty("MIDlet-Version");
            result = piece;
            break;
          case 'w':
            piece = gameTable.getWinnerName();
            result = piece;
            break;
          case 'x':
            // x falls back to 0 without a table, while B, P, S, h and w require gameTable to
            // exist.
            if (gameTable == null) {
              result = "0";
              break;
            }
            piece = new StringBuffer().append(piece).append(GameScreen.formatMoney(gameTable.getPotSize())).toString();
            result = piece;
            break;
          default:
            result = piece;
            break;
        }

        // Searching resumes at the start of the inserted piece, so a piece containing % would be
        // expanded again. Example: Pot: %d with pot size 1500 becomes Pot: followed by
        // formatMoney(1500).
        text = buffer.append(result).append(text.substring(index + 2)).toString();
      } else {
        text = GameScreens2.removeMarker(text, index, stageValue);
      }
    }

    return text;
  }

  /**
   * Runs one frame of the screen whose id is in Display.state; screens hand over with
   * GameScreens.setScreen. Any exception ends the frame early and skips both the flagsSave reset
   * and MediaClip.update at the bottom.
   */
  public final void runStateMachine() {
    try {
      switch (Display.state) {
        case 0:
          // Splash: loads one sprite from pack /7 inside an open and close pair, paints it
          // centered and moves to screen 3, which keeps it up.
          Display.openPack("/7");
          sprites[0] = createSprite(0, "/7", 0);
          Display.closePack();
          phaseTimer = 0;
          introStep = 0;
          needsRepaint = true;
          GameScreens2.setNextState(-1, -1);
          GameScreens.setScreen(3);
          Display.mapKey(true, 8, 17);
          // Sets bits 0 and 1 of saveFlags.
          saveFlags = (saveFlags |= 1) | 2;
          GameScreens.clearScreen(0);
          sprites[0].paintAnimFrame(Display.graphics, 0, Display.screenWidth() >> 1, Display.screenHeight() >> 1, 0, 0, 0);
          break;
        case 3:
          if (needsRepaint) {
            GameScreens.clearScreen(0);
            sprites[0].paintAnimFrame(Display.graphics, 0, Display.screenWidth() >> 1, Display.screenHeight() >> 1, 0, 0, 0);
          }

          // Holds the splash for 2700 ms of summed frame time, then loads what the menus need: the
          // key map, the /EN text bank, labels 0 to 17, 28 sound channels and the hud, font and
          // table sprites. textSprites[2] becomes the same object as textSprites[0], so palette
          // changes on one affect both.
          if ((phaseTimer += Display.frameTime) >= 2700) {
            initAssets();
            selectedSeat = -1;
            introShown = true;
            languageCode = "/EN";
            Display.setEncoding("UTF-8");
            Display.loadTexts(languageCode, 0);

            for (int index = 0; index < 18; index++) {
              labels[index] = Display.getString(index + 0);
            }

            MediaClip.initChannels(28);
            Display.preloadPack("/0");
            Display.openPack("/13");
            hudSprites[18] = createSprite(8, "/13", 0);
            Display.closePack();
            Display.openPack("/2");
            textSprites[0] = createSprite(0, "/2", 0);
            // Pack object 5 is the font map textSprites[0] needs before it can draw text.
            short[] sizes = (short[]) Display.loadPackObject(5);
            textSprites[0].setFontMap(sizes);
            textSprites[0].setTextSpacing(3);
            textSprites[2] = textSprites[0];
            Display.closePack();
            Display.openPack("/8");
            tableSprites[0] = createSprite(0, "/8", 0);
            initSprite(tableSprites[0], 0, 0, -1, true);
            tableSprites[6] = createSprite(6, "/8", 0);
            Display.closePack();
            GameScreens.setScreen(4);
          }
          break;
        // Text bank 5 is loaded just long enough to read the intro line, then bank 2 replaces it
        // for the dialog on screen 5.
        case 4:
          introShown = false;
          needsRepaint = true;
          needsUpdate = true;
          GameScreens2.setNextState(1, -1);
          Display.loadTexts(languageCode, 5);
          introText = Display.getString(0);
          Display.loadTexts(languageCode, 2);
          GameScreens.setScreen(5);
          break;
        // Start dialog: up and down keys toggle blinkOn, and confirm or soft key 18 accepts and
        // moves to screen 6. blinkOn later sets the volume of every playCommand call (100 when
        // true, 0 when false), so this choice switches sound on or off.
        case 5:
          {
            // After an interruption stale keys are dropped and the screen is repainted from
            // scratch.
            if (Display.interrupted) {
              Display.clearKeys();
              actionPending = false;
              needsRepaint = true;
              needsUpdate = true;
              blinkOn = false;
            }

            if (needsRepaint) {
              tableSprites[6].paintFrame(Display.graphics, 0, Display.screenWidth() / 2, Display.screenHeight() / 2, 0);
              GameScreens2.drawScreen();
              needsRepaint = false;
              needsUpdate = true;
            }

            String title = Display.getString(0);
            String yesLabel = Display.getString(232);
            String noLabel = Display.getString(233);
            boolean selection = blinkOn;
            String secondLabel = noLabel;
            String firstLabel = yesLabel;
            String titleCopy = title;
            GameScreens.showDialog(title, firstLabel, secondLabel, selection);
            if (Display.keyStates[1] >= 0 && Display.keyStates[8] >= 0 && Display.keyStates[2] >= 0 && Display.keyStates[14] >= 0) {
              if (Display.keyStates[18] >= 0 && Display.keyStates[5] >= 0 && Display.keyStates[11] >= 0) {
                break;
              }
              needsRepaint = true;
              sprites[0] = null;
              GameScreens.setScreen(6);
              introStep = 0;
              break;
            }
            blinkOn = !blinkOn;
            needsUpdate = true;
            break;
          }
        case 6:
          GameScreen.resetTick();
          needsRepaint = true;
          GameScreens2.setNextState(1, -1);
          GameScreens.setScreen(8);
          break;
        // Title prompt: the buffer is blitted each frame and string 346 blinks every 500 ms; a
        // confirm key (5 or 11) clears keys and subStep and opens the menu screen 9.
        case 7:
          if (needsRepaint) {
            Display.graphics.drawImage(screenImage, 0, 0, 0);
            needsRepaint = false;
          }

          Display.graphics.drawImage(screenImage, 0, 0, 0);
          Display.clipArea(0, 0, Display.screenWidth(), Display.screenHeight());
          if (GameScreen.toggleBlink(500)) {
            textSprites[2].setCurrentPalette(0);
            textSprites[2].drawString(Display.graphics, Display.getString(346), Display.screenWidth() >> 1, 196, 33);
          }
          if (Display.keyStates[5] >= 0 && Display.keyStates[11] >= 0) {
            break;
          }
          Display.clearKeys();
          subStep = 0;
          needsRepaint = true;
          GameScreens.setScreen(9);
          break;
        // Loader. On the first run (introRunning) steps 0 to 9 each load one resource per frame
        // and the bar runs to 30; later runs only count introStep up to 20. When the bar
        // completes, subStep picks the next screen: 0 the title prompt 7, 2 the result pages 22,
        // anything else the menu 9, with 5 also releasing resources and choosing the menu page.
        case 8:
          phase = -1;
          if (introStep < 10 && introRunning) {
            int step = introStep;
            introStep = step + 1;
            int loadStep = step;
            // Each step runs on its own frame so the bar redraws between loads; steps 0, 6, 7 and
            // 8 load nothing.
            switch (step) {
              case 1:
                MediaClip.loadSound("/6", 0);
                break;
              case 2:
                GameScreen.initBuffers(320, 240);
                tableSprites[0].paintFrame(screenGraphics, 0, Display.screenWidth() >> 1, Display.screenHeight() >> 1, 0);
                tableSprites[0].paintFrame(screenGraphics, 1, Display.screenWidth() >> 1, Display.screenHeight() >> 1, 0);
                tableSprites[0].paintFrame(screenGraphics, 2, Display.screenWidth() >> 1, Display.screenHeight() >> 1, 0);
                textSprites[0].drawString(screenGraphics, Display.getString(453), Display.screenWidth() >> 1, Display.screenHeight() - 2, 33);
                break;
              case 3:
                {
                  Display.openPack("/15");
                  PlayerSeat.aiWeights = (int[][]) Display.loadPackObject(0);
                  ItemRenderer.behaviorTable = (byte[][]) Display.loadPackObject(1);
                  Display.loadPackObject(2);
                  ItemRenderer.scoreTable = (int[]) Display.loadPackObject(3);
                  ItemRenderer.betTable = (byte[]) Display.loadPackObject(4);
                  ItemRenderer.raiseTable = (byte[]) Display.loadPackObject(5);
                  ItemRenderer.foldTable = (byte[]) Display.loadPackObject(6);
                  ItemRenderer.callTable = (byte[]) Display.loadPackObject(7);
                  ItemRenderer.bluffTable = (byte[]) Display.loadPackObject(8);
                  ItemRenderer.styleTable = (byte[]) Display.loadPackObject(9);
                  Display.closePack();
                  // Three player slots start with empty names and 28 zeroed stats each.
                  playerNames = new String[3];

                  for (int index = 0; index < 3; index++) {
                    playerNames[index] = "";
                  }

                  playerStats = new int[3][];

                  for (int index = 0; index < 3; index++) {
                    playerStats[index] = new int[28];
                  }

                  activePlayer = 0;
                  break;
                }
              case 4:
                Input.init(Display.appDisplay, GloftTHM2.appInstance, Display.screenWidth(), Display.screenHeight());
                break;
              case 5:
                sprites[2] = new Sprite();
                Display.openPack("/8");
                tableSprites[5] = createSprite(5, "/8", 0);
                Display.closePack();
                break;
              case 9:
                MediaClip.loadSound("/6", 17);
                MediaClip.loadSound("/6", 18);
                break;
              default:
                break;
            }
          } else {
            GameScreens2.drawLoadProgress(introRunning ? introStep - 10 : introStep);
            introStep++;
          }

          // At step 10 of the first run, builds the action table for text-entry screen 21, only
          // when Input's state is not -1.
          if (introStep == 10 && introRunning) {
            subStep = 0;
            if (Input.getState() != -1) {
              (actionTable = new int[24])[0] = 0;
              actionTable[1] = 21;
              actionTable[2] = 32;
              actionTable[3] = 23;
              actionTable[4] = 24;
              actionTable[5] = 25;
              actionTable[6] = 0;
              actionTable[7] = 0;
              actionTable[8] = 21;
              actionTable[9] = 0;
              actionTable[10] = 23;
              actionTable[11] = 25;
              actionTable[12] = 24;
              actionTable[13] = 0;
              actionTable[14] = 32;
              actionTable[15] = 0;
              actionTable[16] = 0;
              actionTable[17] = 0;
              actionTable[18] = 25;
              actionTable[19] = 26;
            }
          }

          Display.graphics.setClip(0, 0, 320, 240);
          if (needsRepaint) {
            if (screenImage != null) {
              if (!introRunning && tableSprites[6] != null) {
                tableSprites[6].paintFrame(screenGraphics, 0, Display.screenWidth() >> 1, Display.screenHeight() >> 1, 0);
              }

              Display.graphics.drawImage(screenImage, 0, 0, 0);
            } else {
              tableSprites[0].paintFrame(Display.graphics, 0, Display.screenWidth() >> 1, Display.screenHeight() >> 1, 0);
              tableSprites[0].paintFrame(Display.graphics, 1, Display.screenWidth() >> 1, Display.screenHeight() >> 1, 0);
              tableSprites[0].paintFrame(Display.graphics, 2, Display.screenWidth() >> 1, Display.screenHeight() >> 1, 0);
              textSprites[0].drawString(Display.graphics, Display.getString(453), Display.screenWidth() >> 1, Display.screenHeight() - 2, 33);
            }

            needsRepaint = false;
          }

          if (introRunning) {
            GameScreens.drawProgressBar(introStep, 30);
          } else {
            GameScreens.drawProgressBar(introStep, 20);
            if (introText != null && introStep < 20) {
              textSprites[0].drawString(Display.graphics, new StringBuffer().append(introText).append("...").toString(), Display.screenWidth() >> 1, 196, 3);
            }
          }

          // Ends the load; the first run also switches hudSprites[18] to palette 1 and clears
          // introRunning, so later runs take the short 20-step path.
          if (introStep == 20 && !introRunning || introStep == 30 && introRunning) {
            if (introRunning) {
              hudSprites[18].setCurrentPalette(1);
              introRunning = false;
            }

            if (subStep > 0) {
              if (subStep == 2) {
                resultPage = 0;
                GameScreens2.setNextState(3, -1);
                GameScreens.setScreen(22);
              } else {
                // subStep 5 goes back to the menu: in tutorial mode page 0 when maxSlot is 28,
                // else the page at pageOrder[1]; outside tutorial mode screenId is first set to
                // 50.
                if (subStep == 5) {
                  GameScreen.releaseResources();
                  if (tutorialMode) {
                    if (maxSlot == 28) {
                      menuIndex = 0;
                      GameScreens2.loadMenuPage(0);
                    } else {
                      menuIndex = 1;
                      GameScreens2.loadMenuPage(pageOrder[menuIndex]);
                    }
                  } else {
                    screenId = 50;
                    menuIndex = 1;
                    GameScreens2.loadMenuPage(pageOrder[menuIndex]);
                  }
                }

                GameScreens.setScreen(9);
                blockInput = false;
              }
            } else {
              GameScreens.setScreen(7);
            }

            sprites[0] = null;
            needsRepaint = true;
          }
          break;
        case 9:
          GameScreen.updateScreen();
          break;
        // Before an in-game load, unless a load or save is pending, frees the menu and picks a
        // random tip, from the block at 158 on even frames and at 119 on odd ones; a retry
        // releases resources instead. Loading texts come from bank 5, then screen 13 runs.
        case 12:
          if (!pendingLoad && !pendingSave) {
            if (!retryFlag) {
              GameScreen.freeMenuResources();
              if ((Display.frameCounter & 1) == 0) {
                infoPrimary = Display.getString(Display.random(0, 10) + 158);
                infoSecondary = Display.getString(118);
              } else {
                infoPrimary = Display.getString(Display.random(0, 35) + 119);
                infoSecondary = Display.getString(118);
              }
            } else {
              GameScreen.releaseResources();
            }

            introStep = 0;
          } else {
            introStep = 0;
          }

          Display.loadTexts(languageCode, 5);
          introText = Display.getString(0);
          resultText = Display.getString(4);
          needsRepaint = true;
          if (tableSprites[6] != null) {
            tableSprites[6].paintFrame(screenGraphics, 0, Display.screenWidth() >> 1, Display.screenHeight() >> 1, 0);
          }

          uiFlags |= 1;
          GameScreens2.setNextState(-1, -1);
          GameScreens.setScreen(13);
          break;
        // Loading screen: loadResources runs once per frame for steps 0 to 23, and holdStage
        // freezes the step. While a load or save is pending, the seated players and their chips
        // replace the tip. After step 24 a prompt blinks and any key continues: normally to screen
        // 15 (or straight to 16 via onRoundEnd when one player is left), after a retry or spareS
        // back to table screen 16.
        case 13:
          if (introStep < 24) {
            GameScreens2.loadResources(introStep);
          }

          if (!holdStage) {
            introStep++;
          }

          if (needsRepaint) {
            Display.graphics.setClip(0, 0, 320, 240);
            needsRepaint = false;
          }

          if (!pendingLoad && !pendingSave) {
            // The tip is painted into the buffer only on the first two steps; later frames just
            // blit the buffer.
            if (introStep <= 1) {
              Graphics previous = Display.graphics;
              Display.graphics = screenGraphics;
              tableSprites[6].paintFrame(screenGraphics, 0, Display.screenWidth() >> 1, Display.screenHeight() >> 1, 0);
              if (infoPrimary != null) {
                textSprites[3].setCurrentPalette(5);
                if (infoSecondary != null) {
                  textSprites[3].drawString(Display.graphics, infoSecondary, 160, 8, 17);
                }

                drawTextArea(textSprites[0], 0, infoPrimary, Display.screenWidth() >> 1, (Display.screenHeight() >> 1) + (Display.screenHeight() >> 4) - 44, Display.screenWidth() - 30, Display.screenHeight(), 0, 3);
              }

              Display.graphics = previous;
              previous.drawImage(screenImage, 0, 0, 0);
            }

            GameScreens.drawBackground();
          } else {
            Display.graphics.setColor(0);
            Display.graphics.fillRect(0, 0, 320, 240);
            int y = 60 + textSprites[2].getLineGap();
            textSprites[0].setCurrentPalette(0);

            for (int index = 0; index < gameTable.getSeatCount(); index++) {
              if (gameTable.isSeatTaken(index) && gameTable.getSeat(index).isInGame()) {
                y += textSprites[2].getLineGap() + textSprites[2].getFontHeight();
                textSprites[0].setCurrentPalette(0);
                textSprites[0].drawString(Display.graphics, gameTable.getSeat(index).getName(), 20, y, 20);
                textSprites[0].drawString(Display.graphics, String.valueOf(gameTable.getSeat(index).getChips()), 180, y, 20);
              }
            }
          }

          if (introStep < 24) {
            GameScreens.drawProgressBar(introStep, 24);
            textSprites[0].drawString(Display.graphics, new StringBuffer().append(introText).append("...").toString(), Display.screenWidth() >> 1, 196, 3);
          }

          if (introStep < 24) {
            if (pendingLoad) {
              if (GameScreen.toggleBlink(500)) {
                textSprites[0].setCurrentPalette(0);
              } else {
                textSprites[0].setCurrentPalette(2);
              }
            } else if (!pendingSave) {}
          } else {
            if (GameScreen.toggleBlink(500)) {
              drawWrapped(textSprites[0], 0, resultText, Display.screenWidth() >> 1, 196, Display.screenWidth(), 20, 0, 2, 3);
            }

            int key;
            if (((key = Display.pollKey()) != -1 && key != 0 ? 1 : 0) != 0) {
              Display.clearKeys();
              // Game mode 1 saves as the player leaves the loading screen, unless noBet.
              if (!noBet && gameTable.gameMode == 1) {
                GameScreens2.saveGame(true);
              }

              resultText = null;
              pendingAction = -1;
              messageText = null;
              messageVisible = false;
              messageTicks = 0;
              if (!retryFlag && !spareS) {
                if (gameTable.getRemainingPlayers() == 1) {
                  GameScreens2.onRoundEnd(true, true);
                  GameScreens.setScreen(16);
                  noBet = false;
                  skipRound = false;
                } else {
                  GameScreens.setScreen(15);
                }
              } else {
                if (retryFlag) {
                  menuIndex--;
                  GameScreens2.pushMenu(pageOrder[menuIndex]);
                  Display.loadTexts(languageCode, 2);
                  dialogOpen = true;
                }

                if (spareS) {
                  spareS = false;
                }

                if (!retryFlag) {
                  dialogOpen = false;
                } else {
                  retryFlag = false;
                }

                needsRepaint = true;
                GameScreens2.setGameState(lastStatus);
                GameScreens.setScreen(16);
                noBet = false;
                skipRound = false;
              }
            }
          }

          Display.graphics.setClip(0, 0, 320, 240);
          Display.flush();
          // Adds a fixed 20 ms pause to every pass of this screen.
          Thread.sleep(20L);
          break;
        // Starts a round: unless a load or save just finished or the round is free or skipped,
        // records are reset and intro subphase 0 is armed with string 7; then table screen 16
        // opens in game state 1 and sound 4 plays.
        case 15:
          uiFlags = (uiFlags |= 8) | 1;
          if (!pendingLoad && !pendingSave) {
            if (!noBet && !skipRound) {
              resetRecords();
              resultShown = true;
              setSubPhase((byte) 0, Display.getString(7));
            } else {
              resultShown = false;
            }
          } else if (pendingLoad) {
            pendingLoad = false;
          } else if (pendingSave) {
            pendingSave = false;
          }

          dialogOpen = false;
          needsRepaint = true;
          GameScreens2.setNextState(4, -1);
          GameScreens2.setGameState((byte) 1);
          GameScreens.setScreen(16);
          pendingScreen = -1;
          noBet = false;
          playCommand(0, 4, 1, blinkOn ? 100 : 0, 0);
          skipRound = false;
          break;
        // Table screen: updateDisplay paints unless a dialog is open, then updateTable runs the
        // phase machine.
        case 16:
          if (!dialogOpen) {
            GameScreens2.updateDisplay();
          }

          updateTable();
          break;
        case 19:
          GameScreens.resetMenus();
          GameScreens.setScreen(4);
          break;
        // Saves all three slots by making each active in turn, because saveGameData writes only
        // the active slot; activePlayer is left at 2, and sound stops before the application
        // exits.
        case 20:
          {
            Display self = this;
            activePlayer = 0;
            saveGameData(true);
            activePlayer = 1;
            saveGameData(true);
            activePlayer = 2;
            saveGameData(true);
            stopAll();
            GameState state = (GameState) self;
            ((GameState) self).superExitApp();
            Display.quit();
            break;
          }
        // Text entry: the last pressed key found in actionTable wins, soft keys override it with
        // 25 and 26, and once Input accepts the action the loader runs again with subStep 1.
        case 21:
          {
            int action = 0;

            for (int index = 0; index != actionTable.length; index++) {
              if (Display.isKeyPressed(index)) {
                action = actionTable[index];
                Display.consumeKey(index);
              }
            }

            if (Display.isKeyPressed(18)) {
              action = 25;
              Display.consumeKey(5);
              Display.consumeKey(18);
            } else if (Display.isKeyPressed(19)) {
              action = 26;
              Display.consumeKey(19);
            }

            Input.paint(Display.graphics);
            if (Input.getStatus() == 0) {
              textSprites[0].drawString(Display.graphics, Display.getString(0), Display.screenWidth() / 2, Display.screenHeight() / 2 - textSprites[0].getLineSpacing() - 2, 33);
            }

            boolean accepted;
            if (accepted = Input.handleAction(action)) {
              introStep = 0;
              subStep = 1;
              GameScreens.setScreen(8);
              needsRepaint = true;
              rowIndex = 0;
              overlayTimer = 0;
            }
            break;
          }
        // Result pages 0 to 3, advanced by confirm or soft key 18. Page 2 is shown only when
        // roundInfo[4] is 1 and stat 2 is above 1; page 3 draws nothing and advances at once. Past
        // page 3 the menu returns, in mode 1 after saving.
        case 22:
          keyAction = Display.pollAction();
          if (resultPage == 0) {
            GameScreens2.drawResultPanel(false);
          } else if (resultPage == 1) {
            GameScreens2.drawResultPanel(true);
          } else if (resultPage == 2) {
            GameScreens.drawResults();
          } else {
            keyAction = 18;
          }

          if (keyAction != 5 && keyAction != 11 && keyAction != 18) {
            break;
          }

          keyAction = -1;
          needsRepaint = true;
          if (++resultPage == 2) {
            if (roundInfo[4] == 1) {
              GameScreens2.setTarget(targetX, targetY);
              if (playerStats[activePlayer][2] <= 1) {
                resultPage++;
              }
            } else {
              resultPage++;
            }
          }

          if (resultPage > 3) {
            needsUpdate = false;
            if (roundInfo[4] == 1) {
              GameScreens.setScreen(9);
              // Levels from index 7 on, with seat kind 0 and roundLocked, push menu 70 instead of
              // reloading the current page.
              if (roundInfo[0] >= 7 && roundInfo[5] == 0 && roundLocked) {
                menuIndex = 0;
                GameScreens2.pushMenu(70);
              } else {
                blockInput = false;
                GameScreens2.loadMenuPage(pageOrder[menuIndex]);
              }

              saveGameData(true);
              break;
            }
            GameScreens.setScreen(9);
            blockInput = false;
            menuIndex = 1;
            GameScreens2.pushMenu(1);
            pageOrder[0] = 0;
          }
          break;
        // Starts a transition: startArg 1 sets a 32-step bar, other values keep the previous
        // drawMax. Screen 26 then processes the load queue until transitionDone is set and returns
        // to returnScreen.
        case 25:
          {
            GameScreens2.setNextState(-1, -1);
            int arg = startArg;
            transitionDone = false;
            transitionReady = true;
            drawPos = 0;
            startType = arg;
            switch (arg) {
              case 1:
                drawMax = 32;
                break;
              default:
                break;
            }

            transitionActive = true;
            transitionDrawn = true;
            GameScreens.setScreen(26);
            drawIntroOverlay();
            break;
          }
        case 26:
          GameScreens2.processLoadQueue();
          if (transitionReady && transitionDone) {
            transitionReady = false;
            GameScreens.setScreen(returnScreen);
          }

          drawIntroOverlay();
          break;
        // Opens menu 130 with sound stopped, moves to screen 28 and sets every bit of flagsSave,
        // since any value OR -1 is -1.
        case 27:
          {
            GameScreens2.resetMenu(130);
            needsRepaint = true;
            stopAll();
            GameScreens.setScreen(28);
            int previousFlags = flagsSave;
            flagsSave = -1;
            flagsSave = 0xffffffff | 4;
            break;
          }
        // Paints the background into the buffer and updates the menu each frame; failures are
        // printed or ignored so the screen keeps running.
        case 28:
          try {
            needsRepaint = true;
            needsUpdate = true;
            int previousFlags = flagsSave;
            flagsSave = -1;
            flagsSave = 0xffffffff | 4;
            if (tableSprites[6] != null) {
              tableSprites[6].paintFrame(screenGraphics, 0, Display.screenWidth() >> 1, Display.screenHeight() >> 1, 0);
            }

            GameScreen.updateScreen();
          } catch (Exception ex) {
            System.out.println(new StringBuffer().append("Error : ").append(ex.getMessage()).toString());
          }

          try {
            GameScreens2.drawScreen();
            break;
          } catch (Exception ex) {
            break;
          }
        // Round table viewer: up and down keys page the text four lines at a time, right keys move
        // to the next round, and confirm on the last round steps stageA and finally returns to the
        // menu through the loader with subStep 5. Soft key 18 or an interruption opens exit screen
        // 27 with this screen as the return target.
        case 34:
          {
            GameScreens.drawFrame();
            int key = Display.pollAction();
            GameScreens2.setNextState(4, -1);
            if (key != 18 && !Display.interrupted) {
              if (key != 12 && key != 4 && key != 5 && key != 11) {
                if (key != 8 && key != 1) {
                  if (key != 14 && key != 2 || pageIndex >= pageCount - 1) {
                    break;
                  }
                  pageIndex++;
                  needsRepaint = true;
                  break;
                }
                if (pageIndex > 0) {
                  pageIndex--;
                  needsRepaint = true;
                }
                break;
              }
              if (key != 5 && key != 11) {
                // Stepping past the last round undoes the step, so roundIndex stays on the last
                // row; slots and text reload either way.
                if (++roundIndex >= roundTable.length) {
                  roundIndex--;
                } else {
                  needsRepaint = true;
                }
                GameScreen.loadSlots(roundIndex);
                tableText = getRoundLabel(roundIndex);
                updatePages();
                break;
              }
              if (roundIndex == roundTable.length - 1) {
                // stageA 0 goes to 1, or to 2 when stageB is set; 1 goes to 3; any other value
                // finishes.
                if (stageA == 0) {
                  if (stageB == 0) {
                    stageA = 1;
                  } else {
                    stageA = 2;
                  }
                  GameScreens2.advanceStage();
                  break;
                }
                if (stageA == 1) {
                  stageA = 3;
                  GameScreens2.advanceStage();
                  break;
                }
                pendingScreen = -1;
                tutorialMode = false;
                retryRequested = false;
                subStep = 5;
                needsRepaint = true;
                GameScreens.setScreen(8);
              }
              break;
            }
            pendingScreen = 34;
            GameScreens.setScreen(27);
            int previousFlags = flagsSave;
            flagsSave = -1;
            flagsSave = 0xffffffff | 4;
            break;
          }
        // Help starts on page 1 of 55, shown by screen 44.
        case 42:
          pageIndex = 1;
          pageCount = 55;
          if (tableSprites[6] != null) {
            tableSprites[6].paintFrame(screenGraphics, 0, Display.screenWidth() >> 1, Display.screenHeight() >> 1, 0);
          }

          GameScreens2.setNextState(-1, 5);
          GameScreens.setScreen(44);
          break;
        // Right keys move forward and left keys back, wrapping between 1 and pageCount. Page p
        // shows title string 372 + 2p - 1 and body 372 + 2p, so page 1 uses 373 and 374. Soft key
        // 19 returns to pendingScreen, or calls updateState during a retry.
        case 44:
          {
            int key;
            if ((key = Display.pollAction()) == 4 || key == 12) {
              if (pageIndex < pageCount) {
                pageIndex++;
              } else if (pageIndex == pageCount) {
                pageIndex = 1;
              }
            }

            if (key == 3 || key == 10) {
              if (pageIndex > 1) {
                pageIndex--;
              } else if (pageIndex == 1) {
                pageIndex = pageCount;
              }
            }

            if (key == 19) {
              if (retryFlag) {
                GameScreens.updateState();
              } else {
                // Returning to the loader sets subStep 5 and tutorial mode, so it reopens the
                // menu.
                if (pendingScreen == 8) {
                  subStep = 5;
                  tutorialMode = true;
                }

                GameScreens.setScreen(pendingScreen);
              }

              uiFlags |= 8;
            }

            Display.graphics.drawImage(screenImage, 0, 0, 0);

            try {
              int titleId = 45;
              GameScreens2.showMessage(Display.getString(45));
            } catch (Exception ex) {}

            textSprites[3].setCurrentPalette(2);
            int labelId;
            textSprites[3].drawString(Display.graphics, Display.getString(labelId = 372 + ((pageIndex << 1) - 1)), 160, 60, 33);
            int valueId;
            buttonText = textSprites[0].wrapToWidth(Display.getString(valueId = 372 + (pageIndex << 1)), 302);
            textSprites[0].measureText(buttonText);
            textSprites[0].setCurrentPalette(0);
            textSprites[0].drawString(Display.graphics, buttonText, 160, 130, 3);
            GameScreens.fillWedge(0, 130, 230, 7, 16777215);
            textSprites[0].drawString(Display.graphics,
                new StringBuffer().append("").append(pageIndex).append("/").append(pageCount).append("").toString(),
                160, 233, 3);
            GameScreens.fillWedge(1, 190, 230, 7, 16777215);

            try {
              GameScreens2.drawScreen();
              break;
            } catch (Exception ex) {
              break;
            }
          }
        default:
          break;
      }

      // Clears onPause's marker once a full pass has run, then lets MediaClip advance.
      flagsSave &= ~1;
      MediaClip.update();
      return;
    } catch (Exception ex) {
      return;
    }
  }

  protected final void exitApp() {
    super.exitApp();
  }

  /**
   * Queues action for phase 8 to apply after 600 ms with param as its variant; a second call
   * before it fires replaces the first.
   */
  public static void queueAction(int action, int param) {
    pendingAction = action;
    actionTimer = 600;
    actionParam = param;
  }

  /**
   * Scans seats from playerIndex for the next one whose type is neither 9 nor 5 to 8, stores the
   * position after it in playerIndex and arms subphase 5 to show it. Outside special mode, moving
   * to a different type drops the previous type's option sprite. Returns false when no such seat
   * remains.
   */
  private boolean advanceTurn() {
    PlayerSeat[] seats = gameTable.seats;

    for (int index = playerIndex; index < seats.length; index++) {
      byte type;
      if (seats[index] != null && (type = seats[index].getType()) != 9 && (type < 5 || type > 8)) {
        playerIndex = index + 1;
        if (!gameTable.specialMode && lastPlayerType != type) {
          clearPlayer(lastPlayerType);
        }

        lastPlayerType = type;
        setSubPhase((byte) 5, null);
        return true;
      }
    }

    return false;
  }

  /**
   * Draws the bottom area for the intro subphase: 0 and 1 draw the speech box (1 with promptText),
   * 3 moves it off and marks the timer done, and 5 shows the current seat type's title, subtitle
   * and rules. Nothing is drawn while a dialog or message is up.
   */
  public static void updateBetDisplay(boolean flag) {
    if (!dialogOpen && !messageVisible) {
      switch (subPhase) {
        case 0:
          promptY = 10;
          timerExpired = true;
          drawSpeechBox(null, true);
          return;
        case 1:
          drawSpeechBox(promptText, true);
          return;
        case 3:
          promptY = -80;
          timerExpired = true;
          return;
        case 5:
          {
            int fontHeight = textSprites[0].getFontHeight();
            // titleStage 0, 2 and 3 advance by one per draw while 1 and 4 wait for updateTable's
            // 8500 ms timer; stage 5 also sets timerExpired so updateTable moves to the next seat.
            if (titleStage != 0 && titleStage != 3 && titleStage != 2) {
              if (titleStage == 5) {
                offsetY = (Display.screenHeight() >> 3) + (fontHeight << 2);
                titleStage++;
                timerExpired = true;
              }
            } else {
              offsetY = (Display.screenHeight() >> 3) + (fontHeight << 2);
              titleStage++;
            }

            int lastType;
            // Type 2 is shown with the strings and sprites of type 4.
            if ((lastType = lastPlayerType) == 2) {
              lastType += 2;
            }

            if (lastType != -1 && lastType < 5 && subPhase == 5) {
              int type = lastType;
              Sprite sprite = hudSprites[18];
              int clipX = offsetX - 160;
              Display.graphics.setClip(clipX, 0, Display.screenWidth(), Display.screenHeight());
              sprite.setCurrentPalette(1);
              sprite.paintAnimFrame(Display.graphics, 8, offsetX, 18, 0, 0, 0);
              Display.graphics.setClip(clipX, 0, Display.screenWidth(), Display.screenHeight());
              int textId;
              String title;
              int newline;
              // Title is string 251 + 5 * type with its first newline turned into two spaces, and
              // the subtitle is three strings later; type 1 uses 256 and 259.
              if ((newline = (title = Display.getString(textId = 251 + type * 5)).indexOf("\n")) != -1) {
                title = new StringBuffer().append(title.substring(0, newline)).append("  ")
                    .append(title.substring(newline + 1)).toString();
              }

              String subtitle = Display.getString(textId + 3);
              drawText(textSprites[3], 2, title, clipX + 3, 28, 36);
              drawText(textSprites[0], 0, subtitle, Display.screenWidth() - 3, 17, 24);
              Display.clipArea(0, 50, 320, 150);
              // Before stage 3 the rules are drawn; from stage 3 on, description string 306 + type
              // wrapped to the screen width minus 54 px.
              if (titleStage < 3) {
                GameScreens2.drawRules(lastType);
              } else {
                int option = lastType;
                int lineSpacing = textSprites[0].getLineSpacing();
                if (option < 2) {
                  optionSprites[option + 0].getModuleWidth(optionSprites[option + 0].getFrameModule(9, 0));
                } else {
                  optionSprites[option + 0 - 2].getModuleWidth(optionSprites[option + 0 - 2].getFrameModule(9, 0));
                }

                String description = Display.getString(option + 306);
                measureBuffer = textSprites[0].wrapText(description, Display.screenWidth() - 48 - 6, 157);
                textSprites[0].drawWrappedString(Display.graphics, description, measureBuffer, 2, lineSpacing + 48, 0, -1, 20);
              }

              Display.clipArea(0, 0, Display.screenWidth(), Display.screenHeight());
            }

            menuSprites[9].paintAnimFrame(Display.graphics, 0, 10, Display.screenHeight(), 0, 0, 20);
            break;
          }
        default:
          break;
      }
      return;
    }
  }

  /**
   * When clear is set, fills the strip from y 180 to 240 with the table color; then draws the box
   * sprite at promptY and, with text, wraps it into up to three lines of a 60 px box right of the
   * sprite, centered at y 210.
   */
  private static void drawSpeechBox(String text, boolean clear) {
    if (clear) {
      if (gameTable.specialMode) {
        Display.graphics.setColor(Colors.palette[colorIndex]);
      } else {
        Display.graphics.setColor(BOARD_COLORS[gameTable.getTableStyle()]);
      }

      Display.graphics.fillRect(0, 180, 320, 60);
    }

    menuSprites[9].paintAnimFrame(Display.graphics, 0, promptY, Display.screenHeight(), 0, 0, 20);
    if (text != null) {
      int left = menuSprites[9].getModuleWidth(0);
      int width = Display.screenWidth() - menuSprites[9].getModuleWidth(0);
      int lines = 3;
      int firstLine = 0;
      int height = 60;
      int boxWidth = width;
      int top = 180;
      int boxLeft = left;
      String message = text;
      Sprite sprite;
      measureBuffer = (sprite = textSprites[0]).wrapText(message, boxWidth, 60);
      drawWrapped(sprite, 0, message, boxLeft + (boxWidth >> 1), 210, boxWidth, 60, 0, 3, 3);
    }
  }

  /**
   * Arms a subphase: 0 and 3 reset timerExpired so drawing must set it again, 0 and 1 store the
   * prompt text with the box off-screen (-80) for 0 and shown (10) for 1, and 5 restarts the title
   * sequence. Other values only set subPhase.
   */
  private static void setSubPhase(byte newPhase, String text) {
    switch (newPhase) {
      case 0:
        promptText = text;
        promptY = -80;
        timerExpired = false;
        break;
      case 1:
        phaseTimer = 0;
        promptText = text;
        promptY = 10;
        break;
      case 3:
        needsRepaint = true;
        promptY = 10;
        timerExpired = false;
        break;
      case 5:
        phaseTimer = 0;
        titleStage = 0;
        offsetY = Display.screenHeight() - (Display.screenHeight() >> 3) - 35;
        timerExpired = false;
        break;
      default:
        break;
    }

    subPhase = newPhase;
  }

  /**
   * Drops the option sprite for a seat type; advanceTurn and phase 1 call it when the type shown
   * changes.
   */
  private static void clearPlayer(int index) {
    optionSprites[index + 0] = null;
  }

  /**
   * Copies the record when score is at least topScore, so ties replace the stored hand; after
   * resetRecords sets topScore to 0, negative scores never record.
   */
  public static void recordTop(int score, int extra, int[] values, int[] extras) {
    if (score < topScore) {
      return;
    }

    topScore = score;
    topExtra = extra;

    for (int index = 0; index < 5; index++) {
      topValues[index] = values[index];
      topExtras[index] = extras[index];
    }
  }

  /**
   * Mirror of recordTop: keeps scores at or below lowScore, so after a reset only zero or negative
   * scores record.
   */
  public static void recordLow(int score, int extra, int[] values, int[] extras) {
    if (score > lowScore) {
      return;
    }

    lowScore = score;
    lowExtra = extra;

    for (int index = 0; index < 5; index++) {
      lowValues[index] = values[index];
      lowExtras[index] = extras[index];
    }
  }

  /**
   * Keeps the new hand only when it ranks strictly above the stored best: a lower score is dropped
   * at once, equal ranks fall back to ItemRenderer.compareHands, and a result of 0 or more keeps
   * the old hand.
   */
  public static void recordBest(int score, int[] values, int[] extras) {
    if (score < bestScore) {
      return;
    }

    int result;
    if ((result = ItemRenderer.compareRanks(bestScore, score)) == 0) {
      result = ItemRenderer.compareHands(bestValues, values, bestScore);
    }

    if (result >= 0) {
      return;
    }

    bestScore = score;

    for (int index = 0; index < 5; index++) {
      bestValues[index] = values[index];
      bestExtras[index] = extras[index];
    }
  }

  /**
   * Clears the counters and resets every record to score 0 with -1 in all five value and extra
   * slots; screen 15 calls it when a round starts.
   */
  private static void resetRecords() {
    for (int index = 0; index < statCounts.length; index++) {
      statCounts[index] = 0;
    }

    bestScore = 0;

    for (int index = 0; index < 5; index++) {
      bestValues[index] = -1;
      bestExtras[index] = -1;
    }

    topScore = 0;
    topExtra = 0;

    for (int index = 0; index < 5; index++) {
      topValues[index] = -1;
      topExtras[index] = -1;
    }

    lowScore = 0;
    lowExtra = 0;

    for (int index = 0; index < 5; index++) {
      lowValues[index] = -1;
      lowExtras[index] = -1;
    }
  }

  /**
   * Runs one table frame: an interruption first stops sound and opens the pause menu unless the
   * phase manages its own screens; then betting key feedback, the soft-key pause and animator
   * ticks run; then the switch on phase moves the hand on; finally allowInput and forceStand are
   * adjusted. While a dialog is open only the screen update runs.
   */
  private void updateTable() {
    if (Display.interrupted) {
      stopAll();
      // No pause menu in phase 1, phases 13 to 16 and 18 to 20, during confirmations (phase 8 with
      // actionType 2 to 4), over a message, or when a dialog is already open.
      if (phase != 13 && phase != 14 && phase != 15 && phase != 16 && phase != 18 && phase != 19 && phase != 20
          && phase != 1 && !messageVisible && (phase != 8 || actionType != 2 && actionType != 3 && actionType != 4) && !dialogOpen) {
        needsRedraw = true;
        savedLastSeat = lastSeat;
        savedLastCard = lastCard;
        dialogOpen = true;
        savedMessageVisible = messageVisible;
        messageVisible = false;
        GameScreens2.resetMenu(43);
      }

      if (dialogOpen && screenId != 24 && screenId != 2 && screenId != 27 && screenId != 25) {
        GameScreens2.refreshPauseMenu();
      }

      waitTicks = 0;
      actionPending = false;
      needsRepaint = true;
      needsRepaint = false;
      needsUpdate = true;
    }

    if (!dialogOpen) {
      // With forceStand, a sound whose channel 0 state is 3 is stopped.
      if (forceStand && isCommandActive(0) && MediaClip.getState(0) == 3) {
        stopCommand(0);
      }

      if (!messageVisible) {
        // In betting phases with table stage 2 to 6 and no confirmation pending, betCounter tracks
        // how long a confirm key is held and sound 26 marks its start and release.
        if ((phase > 1 && phase < 11 || phase == 12) && gameTable.getStage() >= 2 && gameTable.getStage() <= 6
            && (actionType == -1 || actionType == 0 || actionType == 5 || actionType == 1)) {
          if (Display.keyStates[5] <= 0 && Display.keyStates[11] <= 0 && !actionLocked) {
            if (betCounter > 0) {
              needsRepaint = true;
            }

            if (betCounter < 0) {
              betCounter = 0;
            }

            betCounter--;
          } else {
            if (!actionLocked && betCounter == 0 && !gameTable.silent) {
              playCommand(0, 26, 1, blinkOn ? 100 : 0, 0);
            }

            if (betCounter < 4) {
              needsRepaint = true;
            }

            if (++betCounter > 4) {
              betCounter = 4;
            }
          }

          // Because wasInDebt holds whether the counter was non-negative last frame, the release
          // sound plays once when it first drops below zero.
          if (betCounter < 0 && !gameTable.skipRequested) {
            if (wasInDebt && !gameTable.silent) {
              playCommand(0, 26, 1, blinkOn ? 100 : 0, 0);
            }

            wasInDebt = false;
          } else {
            wasInDebt = true;
          }

          if (phase != 3 && phase != 6) {
            if (Display.isKeyPressed(6)) {
              keyHeld = true;
              needsRepaint = true;
            } else if (Display.isKeyReleased(6) && keyHeld) {
              keyHeld = false;
              needsRepaint = true;
            }
          }
        }

        // Soft key 18 opens the pause menu in phases 2 to 12 unless a confirmation (forceFold)
        // owns the keys.
        if (phase > 1 && phase <= 12 && Display.keyStates[18] < 0 && !forceFold) {
          dialogOpen = true;
          needsRepaint = true;
          savedLastSeat = lastSeat;
          savedLastCard = lastCard;
          GameScreens2.resetMenu(43);
          stopAll();
          uiFlags |= 8;
          return;
        }

        // Animators advance only while no choice is being made (actionType -1, 0 or 1).
        if (actionType == -1 || actionType == 1 || actionType == 0) {
          for (int index = 0; index < animCount; index++) {
            animators[index].advance(Display.frameTime);
            needsRepaint = true;
            needsUpdate = true;
          }
        }
      } else {
        GameScreen.checkTimeout();
      }

      switch (phase) {
        // Phase 1 with resultShown runs the seat intro; without it, waits until gameTable.step
        // returns true. In game mode 1 the waiting part saves every fifth frame: roundCounter
        // counts 0 to 4 and the save resets it.
        case 1:
          if (resultShown) {
            GameState self = this;
            int outcome;
            // Soft key 19 skips the intro; a confirm key ends the current prompt timer at once.
            if ((keyAction = Display.pollAction()) == 19) {
              setSubPhase((byte) 7, null);
              GameScreens2.setNextState(4, -1);
              if (!gameTable.specialMode) {
                clearPlayer(lastPlayerType);
              }

              uiFlags |= 1;
              outcome = 0;
            } else {
              if (keyAction == 5 || keyAction == 11) {
                if (subPhase == 1) {
                  phaseTimer = 2500;
                } else if (subPhase == 5) {
                  phaseTimer = 8500;
                }
              }

              switch (subPhase) {
                case 0:
                  if (timerExpired) {
                    setSubPhase((byte) 1, promptText);
                  }
                  Display.flush();
                  outcome = 1;
                  break;
                case 1:
                  // After 2500 ms the next seat is introduced: with playerIndex 0, advanceTurn
                  // finds the first one and a prompt appears (string 8 when roundInfo[4] is 2,
                  // else 9), or subphase 3 closes the intro when none exists; otherwise
                  // playerIndex is reset and the scan starts over.
                  if ((phaseTimer += Display.frameTime) > 2500) {
                    GameState current = self;
                    if (playerIndex == 0) {
                      if (current.advanceTurn()) {
                        if (roundInfo[4] != 2) {
                          setSubPhase((byte) 1, Display.getString(9));
                          Display.flush();
                          outcome = 1;
                          break;
                        }
                        setSubPhase((byte) 1, Display.getString(8));
                        Display.flush();
                        outcome = 1;
                        break;
                      }
                      setSubPhase((byte) 3, null);
                      Display.flush();
                      outcome = 1;
                      break;
                    }
                    playerIndex = 0;
                    current.advanceTurn();
                    uiFlags |= 8;
                  }
                  Display.flush();
                  outcome = 1;
                  break;
                case 3:
                  if (timerExpired) {
                    if (!gameTable.specialMode) {
                      clearPlayer(lastPlayerType);
                    }
                    GameScreens2.setNextState(4, -1);
                    outcome = 0;
                    break;
                  }
                  Display.flush();
                  outcome = 1;
                  break;
                case 5:
                  // titleStage 1 and 4 advance after 8500 ms; once drawing marks the timer done
                  // the next seat is shown, and when none is left subphase 7 leads to 3 and the
                  // end.
                  if ((titleStage == 1 || titleStage == 4) && (phaseTimer += Display.frameTime) > 8500) {
                    titleStage++;
                    phaseTimer = 0;
                  }
                  if (timerExpired && !self.advanceTurn()) {
                    uiFlags |= 1;
                    setSubPhase((byte) 7, null);
                  }
                  Display.flush();
                  outcome = 1;
                  break;
                case 7:
                  setSubPhase((byte) 3, null);
                  Display.flush();
                  outcome = 1;
                  break;
                default:
                  Display.flush();
                  outcome = 1;
                  break;
              }
            }

            // Outcome 0 means the intro has ended: the round is prepared, the table steps and
            // state 2 begins.
            if (outcome == 0) {
              GameScreens2.prepareRound();
              gameTable.step();
              GameScreens2.setGameState((byte) 2);
              resultShown = false;
            } else if (!timerExpired && subPhase != 5) {
              needsRepaint = true;
            }

            roundCounter = 0;
            autoFold = false;
            break;
          }

          if (gameTable.gameMode == 1) {
            if (roundCounter == 4) {
              GameScreens2.saveGame(true);
              roundCounter = 0;
              autoFold = true;
            } else {
              roundCounter++;
              autoFold = false;
            }
          }

          // A requested phase is taken over here, before the table steps.
          if (nextPhase != -1) {
            phase = nextPhase;
            nextPhase = -1;
          }

          if (gameTable.step()) {
            GameScreens2.setGameState((byte) 2);
          }
          break;
        // Phase 2 records a held right key as forceStand, which later skips computer delays, then
        // moves to 3.
        case 2:
          if (Display.keyStates[4] < 0 || Display.keyStates[12] < 0) {
            forceStand = true;
          }

          GameScreens2.setGameState((byte) 3);
          phaseTimer = 0;
          break;
        // Phase 3 in stages 3 to 5 waits for timerExpired, which stays false while a banner dialog
        // shows; stage 2 passes straight through. After step, special mode reveals all cards and
        // jumps to 6, otherwise phase 5 deals.
        case 3:
          gameTable.skipRequested = false;
          if (gameTable.getStage() > 2 && gameTable.getStage() < 6) {
            if (!logDirty) {
              GameScreens2.prepareRound();
            }

            if (!dialogVisible) {
              logDirty = false;
              needsRepaint = true;
              timerExpired = true;
            } else {
              needsRepaint = true;
              timerExpired = false;
            }
          }

          if (gameTable.getStage() != 2 && !timerExpired) {
            return;
          }

          if (gameTable.step()) {
            if (!gameTable.specialMode) {
              GameScreens2.setGameState((byte) 5);
              break;
            }
            gameTable.revealAll();
            GameScreens2.setGameState((byte) 6);
          }
          break;
        // Phase 4 plays the table animation, or finishes it at once when a next phase is set, and
        // waits while it runs unless a right key is held. Then it moves to pendingPhase or ends
        // the round, dealing afresh once when needsDeal is set.
        case 4:
          if (pendingPhase == -1) {
            gameTable.animate(Display.frameTime);
          } else {
            gameTable.finishAnimation();
          }

          if (!gameTable.isAnimating() && Display.keyStates[4] >= 0 && Display.keyStates[12] >= 0) {
            needsRepaint = true;
            break;
          }

          if (pendingPhase != -1) {
            GameScreens2.setGameState(pendingPhase);
            break;
          }

          if (needsDeal) {
            GameScreens2.onRoundEnd(true, false);
            needsDeal = false;
            break;
          }

          GameScreens2.onRoundEnd(true, true);
          break;
        // Phase 5 animates the deal until the stage leaves 1; a right key reveals everything and
        // ends this frame's work.
        case 5:
          if (Display.keyStates[4] >= 0 && Display.keyStates[12] >= 0) {
            gameTable.animateDeal(Display.frameTime);
            if (gameTable.getStage() != 1) {
              GameScreens2.setGameState((byte) 6);
              break;
            }
            needsRepaint = true;
            break;
          }

          forceStand = false;
          allowInput = false;
          gameTable.revealAll();
          GameScreens2.setGameState((byte) 6);
          return;
        // Phase 6, outside stage 2, waits at least minTimer ms and for timerExpired unless a right
        // key is held, then updates the pot and starts the next turn (7), or deals on (10) when
        // holdAll is set or no one can act.
        case 6:
          if (gameTable.getStage() != 2) {
            phaseTimer += Display.frameTime;
            if (Display.keyStates[4] >= 0 && Display.keyStates[12] >= 0) {
              if (phaseTimer < minTimer) {
                return;
              }
              if (!timerExpired) {
                return;
              }
            }
          }

          GameScreens2.updatePot();
          if (!holdAll && gameTable.getActiveCount() >= 1) {
            gameTable.nextTurn();
            GameScreens2.setGameState((byte) 7);
            break;
          }

          GameScreens2.setGameState((byte) 10);
          break;
        // Phase 7 starts a turn: the local player proceeds at once with actionType 0, mood 6 and
        // sound 16, while a computer decides once timerExpired is set.
        case 7:
          if (gameTable.getCurrentPlayer().isLocalPlayer()) {
            timerExpired = true;
          }

          if (timerExpired) {
            if (gameTable.getCurrentPlayer().isComputer()) {
              gameTable.getCurrentPlayer().decide();
            } else if (gameTable.getCurrentPlayer().isLocalPlayer()) {
              actionType = 0;
              playerHand.mood = 6;
              playCommand(0, 16, 1, blinkOn ? 100 : 0, 0);
            }

            GameScreens2.setGameState((byte) 8);
          }
          break;
        // Phase 8, computer: waits timeLimit ms unless forceStand, ends the turn and sets pose and
        // banner from the last action. Actions 0 to 3 and 5 add the avatar frame modulo 9 to the
        // seat flags; action 4 sets bit 18 (0x40000).
        case 8:
          if (gameTable.getCurrentPlayer().isComputer()) {
            if ((phaseTimer += Display.frameTime) <= timeLimit && !forceStand) {
              break;
            }

            gameTable.endTurn();
            phaseTimer = 0;
            switch (gameTable.getCurrentPlayer().getLastAction()) {
              case 0:
              case 1:
              case 2:
                gameTable.getCurrentPlayer().setPose(3);
                gameTable.showAction(Display.graphics, 2, gameTable.getCurrentSeat());
                ItemRenderer.seatFlags[gameTable.getCurrentSeat()] |= gameTable.seats[gameTable.getCurrentSeat()].avatar.getFrame() % 9;
                if (gameTable.specialMode) {
                  showActionPrompt(3);
                }
                break;
              case 3:
                gameTable.getCurrentPlayer().setPose(2);
                gameTable.showAction(Display.graphics, 2, gameTable.getCurrentSeat());
                ItemRenderer.seatFlags[gameTable.getCurrentSeat()] |= gameTable.seats[gameTable.getCurrentSeat()].avatar.getFrame() % 9;
                if (gameTable.specialMode) {
                  showActionPrompt(2);
                }
                break;
              case 4:
                gameTable.getCurrentPlayer().setPose(4);
                gameTable.showAction(Display.graphics, 4, gameTable.getCurrentSeat());
                ItemRenderer.seatFlags[gameTable.getCurrentSeat()] |= 0x40000;
                if (gameTable.specialMode) {
                  showActionPrompt(4);
                }
                break;
              case 5:
                gameTable.getCurrentPlayer().setPose(5);
                gameTable.showAction(Display.graphics, 2, gameTable.getCurrentSeat());
                ItemRenderer.seatFlags[gameTable.getCurrentSeat()] |= gameTable.seats[gameTable.getCurrentSeat()].avatar.getFrame() % 9;
                if (gameTable.specialMode) {
                  showActionPrompt(5);
                }
                break;
              default:
                break;
            }

            GameScreens2.setGameState((byte) 9);
            break;
          }

          // Phase 8, local player: a pending action fires after its delay; with no chips only
          // action 5 is possible; when all three offered actions are 6 the turn passes; otherwise
          // actionType picks the input mode (0 choose, 1 raise, 2 to 4 yes or no). Outcome 0 ends
          // the turn.
          if (gameTable.getCurrentPlayer().isLocalPlayer()) {
            needsRepaint = true;
            // Until the tutorial is done, the turn first shows tutorial phase 18, which returns to
            // this phase.
            if (!tutorialDone) {
              GameScreens2.setGameState((byte) 18);
              return;
            }

            int outcome;
            decision: {
              if (pendingAction != -1) {
                // A queued action fires once its timer has run out.
                int waiting = 1;
                if ((actionTimer -= Display.frameTime) < 0) {
                  // Variants: for 0 and 6 the second offered action is applied unless it is 5
                  // (case 0 with param 1 just ends the turn); 1 with param 4 commits the bet as
                  // set, 1 the minimum raise, 0 a pot-sized bet; 2 to 4 open a confirmation and
                  // set forceFold to hold the pause key; 8 applies the second action regardless
                  // and 9 only ends the turn.
                  switch (actionType = (byte) pendingAction) {
                    case 0:
                      if (actionParam != 1) {
                        byte action;
                        if ((action = playerHand.getAction(1)) != 5) {
                          playerHand.setAction(action);
                          if (action == 2) {
                            // A call pays the gap to the current bet, capped at the chips left.
                            // Example: current bet 200, 50 already in and 100 chips give a call of
                            // 100.
                            int toCall = gameTable.getCurrentBet() - playerHand.getRoundBet();
                            int chips = playerHand.getChips();
                            int amount;
                            if (toCall > chips) {
                              amount = chips;
                            } else {
                              amount = toCall;
                            }
                            playerHand.setBet(amount);
                          }
                          waiting = 0;
                        }
                        needsRepaint = true;
                        break;
                      }
                      waiting = 0;
                      break;
                    case 1:
                      if (actionParam == 4) {
                        waiting = 0;
                      } else if (actionParam != 1) {
                        // Pot-sized bet, raised to at least the minimum raise, or all chips when
                        // the pot exceeds them. Example: pot 300, current bet 50, nothing in,
                        // minimum raise 50: the minimum is 100, so 1000 chips bet 300 while 200
                        // chips go all in.
                        int suggested = gameTable.getPotSize();
                        if (suggested < gameTable.getCurrentBet() - playerHand.getRoundBet() + gameTable.getMinRaise()) {
                          suggested = gameTable.getCurrentBet() - playerHand.getRoundBet() + gameTable.getMinRaise();
                        }
                        int remaining = playerHand.getChips() - suggested;
                        if (remaining >= 0) {
                          playerHand.setBet(suggested);
                        } else {
                          playerHand.setBet(playerHand.getChips());
                        }
                      } else {
                        int minimum = gameTable.getCurrentBet() - playerHand.getRoundBet() + gameTable.getMinRaise();
                        if (playerHand.getChips() <= minimum) {
                          playerHand.setBet(playerHand.getChips());
                        } else {
                          playerHand.setBet(minimum);
                        }
                        int seatMarker = 4;
                        lastSeat = 4;
                      }
                      needsRepaint = true;
                      break;
                    case 2:
                      actionPending = false;
                      needsRepaint = true;
                      needsUpdate = true;
                      forceFold = true;
                      break;
                    case 3:
                      actionPending = false;
                      needsRepaint = true;
                      needsUpdate = true;
                      forceFold = true;
                      break;
                    case 4:
                      actionPending = false;
                      needsRepaint = true;
                      needsUpdate = true;
                      forceFold = true;
                      break;
                    case 6:
                      {
                        byte action;
                        if ((action = playerHand.getAction(1)) != 5) {
                          playerHand.setAction(action);
                          if (action == 2) {
                            int toCall = gameTable.getCurrentBet() - playerHand.getRoundBet();
                            int chips = playerHand.getChips();
                            int amount;
                            if (toCall > chips) {
                              amount = chips;
                            } else {
                              amount = toCall;
                            }
                            playerHand.setBet(amount);
                          }
                          waiting = 0;
                        }
                        needsRepaint = true;
                        actionType = 0;
                        break;
                      }
                    case 8:
                      {
                        byte action = playerHand.getAction(1);
                        playerHand.setAction(action);
                        if (action == 2) {
                          int toCall = gameTable.getCurrentBet() - playerHand.getRoundBet();
                          int chips = playerHand.getChips();
                          int amount;
                          if (toCall > chips) {
                            amount = chips;
                          } else {
                            amount = toCall;
                          }
                          playerHand.setBet(amount);
                        }
                        waiting = 0;
                        needsRepaint = true;
                        actionType = 0;
                        break;
                      }
                    case 9:
                      actionType = 0;
                      waiting = 0;
                      break;
                    default:
                      break;
                  }
                  pendingAction = -1;
                } else {
                  needsRepaint = true;
                }
                // Only a fired action that completed the move re-enables input and ends the turn;
                // otherwise the turn keeps waiting.
                if (waiting == 0) {
                  allowInput = true;
                  outcome = 0;
                } else {
                  outcome = 1;
                }
              } else if (playerHand.getChips() <= 0) {
                playerHand.setAction((byte) 5);
                outcome = 0;
              } else {
                byte firstAction = playerHand.getAction(0);
                byte secondAction = playerHand.getAction(1);
                byte thirdAction = playerHand.getAction(2);
                if (firstAction == 6 && secondAction == 6 && thirdAction == 6) {
                  outcome = 0;
                } else {
                  // Choose mode: down sets action 4 and queues a call (0) when money is owed, else
                  // confirmation 3; right enters raise mode at the minimum raise, all in when
                  // chips fall short; left plays the second offered action after the delay; up
                  // queues a raise in roundMode 1, else confirmation 2. Sound 24 plays when a key
                  // had an effect.
                  switch (actionType) {
                    case 0:
                      {
                        if (!actionLocked) {
                          allowInput = false;
                          needsRepaint = true;
                          actionLocked = true;
                        }
                        int played = 0;
                        if (Display.keyStates[1] >= 0 && Display.keyStates[8] >= 0) {
                          if ((Display.keyStates[3] >= 0 && Display.keyStates[10] >= 0 || raiseCount != 0) && !gameTable.allInPending) {
                            if (Display.keyStates[4] >= 0 && Display.keyStates[12] >= 0) {
                              if (Display.keyStates[2] < 0 || Display.keyStates[14] < 0) {
                                playerHand.setAction((byte) 4);
                                if (gameTable.getCurrentBet() - playerHand.getRoundBet() != 0 && !playerHand.isAllIn()) {
                                  if (actionLocked) {
                                    actionLocked = false;
                                  }
                                  queueAction(0, 1);
                                } else {
                                  actionPending = false;
                                  queueAction(3, 1);
                                }
                                Display.clearKeys();
                              }
                            } else {
                              played = 1;
                              if (firstAction == 0 || firstAction == 1) {
                                int minimum = gameTable.getCurrentBet() - playerHand.getRoundBet() + gameTable.getMinRaise();
                                if (playerHand.getChips() <= minimum) {
                                  playerHand.setAction((byte) 5);
                                  playerHand.setBet(playerHand.getChips());
                                } else {
                                  playerHand.setAction(firstAction);
                                  playerHand.setBet(minimum);
                                }
                                actionType = 1;
                                // betLimit is how far the first raise step reaches; when it passes
                                // the chips it becomes the chips and the action turns to 5.
                                if ((betLimit = minimum + playerHand.getRaiseStep()) > playerHand.getChips()) {
                                  betLimit = playerHand.getChips();
                                  playerHand.setAction((byte) 5);
                                }
                                // With -1 the raise keys do nothing until a left or right key has
                                // been released.
                                raiseCount = -1;
                                int seatMarker = 4;
                                lastSeat = 4;
                              }
                              needsRepaint = true;
                            }
                          } else {
                            if (secondAction == 3) {
                              playCommand(0, 13, 1, blinkOn ? 100 : 0, 0);
                            } else {
                              played = 1;
                            }
                            if (secondAction != 6) {
                              System.out.println(new StringBuffer()
                                  .append("ACTION CALL OR CHECK = ").append(secondAction)
                                  .toString());
                              if (actionLocked) {
                                actionLocked = false;
                              }
                              gameTable.allInPending = false;
                              queueAction(actionType, 2);
                            }
                          }
                        } else if (firstAction != 6) {
                          if (roundMode == 1) {
                            queueAction(1, 0);
                            if ((betLimit = gameTable.getCurrentBet() - playerHand.getRoundBet() + gameTable.getMinRaise() + playerHand.getRaiseStep())
                                > playerHand.getChips()) {
                              betLimit = playerHand.getChips();
                              playerHand.setAction((byte) 5);
                            } else {
                              playerHand.setAction(firstAction);
                            }
                          } else {
                            savedAction = actionType;
                            queueAction(2, 0);
                          }
                        }
                        if (played != 0) {
                          playCommand(0, 24, 1, blinkOn ? 100 : 0, 0);
                        }
                        break;
                      }
                    case 1:
                      {
                        if (!actionLocked) {
                          actionLocked = true;
                        }
                        // The raise step grows the longer a key is held.
                        int step;
                        if (raiseCount < 10) {
                          if (raiseCount <= 1) {
                            step = gameTable.getMinBet();
                          } else {
                            step = 0;
                          }
                        } else if (raiseCount < 20) {
                          step = gameTable.getBetUnit();
                        } else if (raiseCount < 40) {
                          step = gameTable.getBetUnit() << 1;
                        } else if (raiseCount < 80) {
                          step = gameTable.getBetUnit() << 2;
                        } else {
                          // Example: with a bet unit of 10, raiseCount 15 steps by 10, 30 by 20,
                          // 50 by 40 and 100 by 600; counts 2 to 9 step by 0.
                          step = gameTable.getBetUnit() * (raiseCount - 40);
                        }
                        int played = 0;
                        // A key state counts when negative or when positive with its low two bits
                        // clear.
                        if ((Display.keyStates[3] != 0 && (Display.keyStates[3] < 0 || (Display.keyStates[3] & 3) == 0)
                            || Display.keyStates[10] != 0 && (Display.keyStates[10] < 0 || (Display.keyStates[10] & 3) == 0))
                            && raiseCount >= 0) {
                          played = 1;
                          if (Display.keyStates[3] < 0 || Display.keyStates[10] < 0) {
                            raiseCount = 0;
                          }
                          Display.clearKeys();
                          int minimum = gameTable.getCurrentBet() - playerHand.getRoundBet() + gameTable.getMinRaise();
                          // Lowering stops at the minimum raise; one more left press from there
                          // falls back to calling the owed amount in choose mode.
                          if (playerHand.getBet() - step > minimum) {
                            playerHand.changeBet(-step);
                          } else if (playerHand.getBet() <= minimum) {
                            playerHand.setAction(playerHand.getAction(1));
                            playerHand.setBet(gameTable.getCurrentBet() - playerHand.getRoundBet());
                            actionType = 0;
                            needsRepaint = true;
                            GameScreens2.setNextState(4, -1);
                          } else {
                            playerHand.setBet(minimum);
                          }
                          needsRepaint = true;
                        } else if ((Display.keyStates[4] != 0 && (Display.keyStates[4] < 0 || (Display.keyStates[4] & 3) == 0)
                            || Display.keyStates[12] != 0 && (Display.keyStates[12] < 0 || (Display.keyStates[12] & 3) == 0))
                            && raiseCount >= 0) {
                          played = 1;
                          if (Display.keyStates[4] < 0 || Display.keyStates[12] < 0) {
                            raiseCount = 0;
                          }
                          Display.clearKeys();
                          int maxBet = gameTable.getMaxBet(playerHand);
                          int maximum = gameTable.getCurrentBet() - playerHand.getRoundBet() + gameTable.getMaxRaise();
                          // Raising stays below the table maximum and the chips, and roundMode 1
                          // also caps it at getMaxBet. When secondAction is 2, a bet left below
                          // the minimum raise is lifted to it, or to the chips if they are less.
                          if (playerHand.getBet() + step < maximum && playerHand.getBet() + step < playerHand.getChips()) {
                            int amount = step;
                            if (roundMode == 1 && playerHand.getBet() + step > maxBet
                                && (amount = maxBet - playerHand.getBet()) < 0) {
                              amount = 0;
                            }
                            playerHand.changeBet(amount);
                            if (secondAction == 2) {
                              int minimum = gameTable.getCurrentBet() - playerHand.getRoundBet() + gameTable.getMinRaise();
                              if (playerHand.getBet() < minimum) {
                                if (playerHand.getChips() < minimum) {
                                  minimum = playerHand.getChips();
                                }
                                playerHand.setBet(minimum);
                              }
                            }
                          } else if (playerHand.getBet() + step < playerHand.getChips()) {
                            playerHand.setBet(maximum);
                          } else {
                            playerHand.setBet(playerHand.getChips());
                          }
                          needsRepaint = true;
                        } else if (Display.keyStates[1] >= 0 && Display.keyStates[8] >= 0) {
                          if (Display.keyStates[2] >= 0 && Display.keyStates[14] >= 0) {
                            if (Display.keyStates[5] < 0 || Display.keyStates[11] < 0) {
                              played = 1;
                              GameScreens2.setNextState(4, -1);
                              System.out.println(new StringBuffer()
                                  .append("ACTION RAISE OR BET = ").append(firstAction)
                                  .toString());
                              if (actionLocked) {
                                actionLocked = false;
                              }
                              queueAction(1, 4);
                            }
                          } else {
                            queueAction(1, 1);
                          }
                        } else {
                          int minimum = gameTable.getCurrentBet() - playerHand.getRoundBet() + gameTable.getMinRaise();
                          if (gameTable.getPotSize() > gameTable.getBetUnit() + gameTable.getMinBet() && gameTable.getPotSize() >= minimum) {
                            queueAction(1, 0);
                          }
                        }
                        if (Display.isKeyJustPressed(6)) {
                          keyHeld = true;
                          needsRepaint = true;
                        } else if (Display.isKeyJustReleased(6) && keyHeld) {
                          keyHeld = false;
                          needsRepaint = true;
                        }
                        if (played != 0) {
                          playCommand(0, 24, 1, blinkOn ? 100 : 0, 0);
                        }
                        break;
                      }
                    // Confirmation 2: up or down toggles the answer; confirm with yes puts all
                    // chips in as action 5 and counts it in ItemRenderer.foldCount, while no or
                    // soft key 19 restores the mode kept in savedAction. forceFold clears on any
                    // answer.
                    case 2:
                      if (Display.keyStates[1] >= 0 && Display.keyStates[8] >= 0 && Display.keyStates[2] >= 0 && Display.keyStates[14] >= 0) {
                        if (Display.keyStates[18] >= 0 && Display.keyStates[5] >= 0 && Display.keyStates[11] >= 0) {
                          if (Display.keyStates[19] < 0) {
                            playCommand(0, 19, 1, blinkOn ? 100 : 0, 0);
                            pendingAction = -1;
                            actionType = savedAction;
                            needsRepaint = true;
                            forceFold = false;
                          }
                          break;
                        }
                        forceFold = false;
                        if (actionPending) {
                          if (actionLocked) {
                            actionLocked = false;
                          }
                          allowInput = true;
                          actionType = 0;
                          playerHand.setBet(playerHand.getChips());
                          playerHand.setAction((byte) 5);
                          ItemRenderer.foldCount++;
                          outcome = 0;
                          break decision;
                        }
                        playCommand(0, 19, 1, blinkOn ? 100 : 0, 0);
                        pendingAction = -1;
                        actionType = savedAction;
                        needsRepaint = true;
                        break;
                      }
                      actionPending = !actionPending;
                      needsUpdate = true;
                      playCommand(0, 17, 1, blinkOn ? 100 : 0, 0);
                      break;
                    // Confirmation 3: yes ends the turn with the action already set, no returns to
                    // choose mode.
                    case 3:
                      if (Display.keyStates[1] >= 0 && Display.keyStates[8] >= 0 && Display.keyStates[2] >= 0 && Display.keyStates[14] >= 0) {
                        if (Display.keyStates[18] >= 0 && Display.keyStates[5] >= 0 && Display.keyStates[11] >= 0) {
                          if (Display.keyStates[19] < 0) {
                            playCommand(0, 19, 1, blinkOn ? 100 : 0, 0);
                            pendingAction = -1;
                            actionType = 0;
                            needsRepaint = true;
                            forceFold = false;
                          }
                          break;
                        }
                        forceFold = false;
                        if (actionPending) {
                          if (actionLocked) {
                            actionLocked = false;
                          }
                          allowInput = true;
                          outcome = 0;
                          break decision;
                        }
                        playCommand(0, 19, 1, blinkOn ? 100 : 0, 0);
                        pendingAction = -1;
                        actionType = 0;
                        needsRepaint = true;
                        break;
                      }
                      actionPending = !actionPending;
                      needsUpdate = true;
                      playCommand(0, 17, 1, blinkOn ? 100 : 0, 0);
                      break;
                    // Confirmation 4: yes sets action 2 and marks allInPending on the table, no
                    // returns to choose mode.
                    case 4:
                      if (Display.keyStates[1] >= 0 && Display.keyStates[8] >= 0 && Display.keyStates[2] >= 0 && Display.keyStates[14] >= 0) {
                        if (Display.keyStates[18] >= 0 && Display.keyStates[5] >= 0 && Display.keyStates[11] >= 0) {
                          if (Display.keyStates[19] < 0) {
                            playCommand(0, 19, 1, blinkOn ? 100 : 0, 0);
                            pendingAction = -1;
                            actionType = 0;
                            needsRepaint = true;
                            forceFold = false;
                          }
                          break;
                        }
                        forceFold = false;
                        if (actionPending) {
                          if (actionLocked) {
                            actionLocked = false;
                          }
                          gameTable.allInPending = true;
                          allowInput = true;
                          playerHand.setAction((byte) 2);
                          outcome = 0;
                          break decision;
                        }
                        playCommand(0, 19, 1, blinkOn ? 100 : 0, 0);
                        pendingAction = -1;
                        actionType = 0;
                        needsRepaint = true;
                        break;
                      }
                      actionPending = !actionPending;
                      needsUpdate = true;
                      playCommand(0, 17, 1, blinkOn ? 100 : 0, 0);
                      break;
                    default:
                      break;
                  }
                  // Releasing a left or right key restarts the raise-step ladder.
                  if (Display.isKeyJustReleased(3) || Display.isKeyJustReleased(10) || Display.isKeyJustReleased(4) || Display.isKeyJustReleased(12)) {
                    raiseCount = 0;
                  }
                  outcome = 1;
                }
              }
            }
            int result = outcome;
            if (outcome == 0) {
              // A bet equal to all remaining chips becomes action 5 unless the action is 4.
              if (playerHand.getChips() > 0 && playerHand.getBet() == playerHand.getChips() && playerHand.getLastAction() != 4) {
                playerHand.setAction((byte) 5);
              }
              gameTable.endTurn();
              // Counts the move: index 14 counts all but action 6, and action 0 goes to 5 or 6
              // depending on whether the player's previous move was 0.
              switch (playerHand.getLastAction()) {
                case 0:
                  if (lastMove != 0) {
                    statCounts[5]++;
                    statCounts[14]++;
                    break;
                  }
                  statCounts[6]++;
                  statCounts[14]++;
                  break;
                case 1:
                  statCounts[4]++;
                  statCounts[14]++;
                  break;
                case 2:
                  statCounts[3]++;
                  statCounts[14]++;
                  break;
                case 3:
                  statCounts[2]++;
                  statCounts[14]++;
                  break;
                case 4:
                  statCounts[1]++;
                  statCounts[14]++;
                  break;
                case 5:
                  statCounts[7]++;
                  statCounts[14]++;
                  break;
                case 6:
                  break;
                default:
                  statCounts[14]++;
                  break;
              }
              if (playerHand.getLastAction() == 4) {
                playCommand(0, 27, 1, blinkOn ? 100 : 0, 0);
              }
              forceStand = false;
              actionType = -1;
              GameScreens2.setGameState((byte) 9);
            }
          }
          break;
        // Phase 9 after a turn: normally waits 800 ms, timerExpired and an avatar frame that is a
        // multiple of 9, then goes to the showdown (11) with one player left, the next turn (7) or
        // the next street (10). With forceStand it plays out computer turns and streets at once
        // until the local player must act or the hand is over.
        case 9:
          if (!forceStand) {
            if ((phaseTimer += Display.frameTime) < 800) {
              timerExpired = false;
              break;
            }
            int frameReady = 1;
            if (gameTable.getCurrentPlayer().avatar != null) {
              frameReady = gameTable.getCurrentPlayer().avatar.getFrame() % 9 == 0 ? 1 : 0;
            }
            if (timerExpired && frameReady != 0) {
              if (gameTable.getPlayersInHand() <= 1) {
                GameScreens2.setGameState((byte) 11);
                break;
              }
              if (gameTable.hasNextTurn()) {
                if (gameTable.getCurrentPlayer().isLocalPlayer()) {
                  lastMove = playerHand.getLastAction();
                }
                gameTable.nextTurn();
                GameScreens2.setGameState((byte) 7);
                break;
              }
              if (gameTable.getActiveCount() <= 1) {
                holdAll = true;
              }
              GameScreens2.setGameState((byte) 10);
            }
            break;
          }
          if (gameTable.getCurrentPlayer().isComputer() && gameTable.specialMode) {
            finished = false;
          }
          // Fast-forwards computer turns until the local player or the showdown is reached.
          while (gameTable.getPlayersInHand() > 1) {
            if (!holdAll && gameTable.hasNextTurn()) {
              gameTable.nextTurn();
              if (gameTable.getCurrentPlayer().isComputer()) {
                gameTable.getCurrentPlayer().decide();
                gameTable.endTurn();
                continue;
              }
              lastMove = playerHand.getLastAction();
              forceStand = false;
              GameScreens2.setGameState((byte) 7);
              return;
            }
            // When at most one player can act, a hand whose local seat is not human ends at once;
            // otherwise holdAll lets the remaining streets deal without betting.
            if (gameTable.getActiveCount() <= 1) {
              if (!playerHand.isHuman()) {
                forceStand = false;
                holdAll = false;
                GameScreens2.setGameState((byte) 10);
                return;
              }
              holdAll = true;
            }
            gameTable.collectBets();
            GameScreens2.collectRoundBets();
            if (gameTable.getStage() != 6) {
              gameTable.step();
              GameScreens2.updatePot();
              if (!gameTable.canBet()) {
                holdAll = true;
                continue;
              }
              gameTable.nextTurn();
              if (gameTable.getCurrentPlayer().isComputer()) {
                gameTable.getCurrentPlayer().decide();
                gameTable.endTurn();
                continue;
              }
              lastMove = playerHand.getLastAction();
              forceStand = false;
              holdAll = false;
              GameScreens2.setGameState((byte) 7);
              return;
            }
            GameScreens2.setGameState((byte) 11);
            return;
          }
          GameScreens2.setGameState((byte) 11);
          return;
        // Phase 10 gathers bets and deals the next street: at stage 6 it steps to the showdown
        // (11), else back to betting (3), with holdAll when nobody can bet. Outside special mode
        // phase 4 animates first and then moves to pendingPhase.
        case 10:
          gameTable.clearBets();
          gameTable.dealNext();
          gameTable.collectBets();
          GameScreens2.collectRoundBets();
          if (gameTable.getStage() != 6) {
            if (!gameTable.canBet()) {
              holdAll = true;
            }
            roundEnded = holdAll || forceStand;
            pendingPhase = 3;
          } else {
            gameTable.step();
            pendingPhase = 11;
          }
          if (gameTable.specialMode) {
            GameScreens2.setGameState(pendingPhase);
            break;
          }
          GameScreens2.setGameState((byte) 4);
          break;
        // Phase 11 switches to winner display (12), ends the round for scoring and saves in game
        // mode 1.
        case 11:
          if (gameTable.specialMode) {
            gameTable.getCurrentPlayer().setPose(0);
            showActionPrompt(0);
          }
          GameScreens2.setGameState((byte) 12);
          GameScreens2.onRoundEnd(false, true);
          if (gameTable.gameMode == 1) {
            GameScreens2.saveGame(true);
          }
          break;
        // Phase 12 shows winners one by one, each for 3000 ms or until a right or confirm key.
        // Down skips the remaining reveal once, with a fastForward by stage: 2 uses (0, 5), 3 uses
        // (3, 2) and 4 uses (4, 1). After the last winner the next hand is set up and phase 4
        // deals it.
        case 12:
          if (!gameTable.skipRequested) {
            phaseTimer += Display.frameTime;
          }
          if (playerHand.isHuman() && gameTable.getStage() < 5) {
            if ((Display.keyStates[2] < 0 || Display.keyStates[14] < 0 || Display.isKeyJustPressed(14)) && !gameTable.skipRequested) {
              needsRepaint = true;
              gameTable.skipRequested = true;
              byte stage;
              if ((stage = gameTable.getStage()) == 2) {
                gameTable.fastForward(0, 5);
              } else if (stage == 3) {
                gameTable.fastForward(3, 2);
              } else if (stage == 4) {
                gameTable.fastForward(4, 1);
              }
            }
            if (!gameTable.skipRequested) {
              Sprite sprite = textSprites[4];
              String hint = Display.getString(35);
              sprite.drawString(Display.graphics, hint, 62, 228, 3);
              GameScreens2.setNextState(4, 11);
              actionType = 5;
            }
          }
          if (gameTable.skipRequested) {
            GameScreens2.setNextState(4, 11);
            actionType = 5;
          }
          if (Display.keyStates[4] >= 0 && Display.keyStates[12] >= 0 && (Display.keyStates[5] >= 0 && Display.keyStates[11] >= 0 || gameTable.skipRequested) && phaseTimer < 3000) {
            break;
          }
          gameTable.skipRequested = false;
          gameTable.showNextWinner();
          if (gameTable.getNextWinner() == null) {
            gameTable.clearBets();
            gameTable.newHand();
            pendingPhase = -1;
            uiFlags |= 1;
            if (gameTable.specialMode) {
              GameScreens2.onRoundEnd(true, false);
              break;
            }
            GameScreens2.setGameState((byte) 4);
            needsDeal = true;
            break;
          }
          phaseTimer = 0;
          needsRepaint = true;
          break;
        // Phases 13 and 14 wait for confirm or soft key 18, then route by dialogState and
        // roundInfo[4]: mode 1 shows result 4, mode 2 saves first, others go back to the menu.
        // State 1 shows result 2 first when the mode is neither 0 nor 2 and oddsValue has a bit
        // outside oddsMask; for example 6 with mask 2 leaves 4.
        case 13:
        case 14:
          dialogTicks += Display.frameTime;
          if (Display.keyStates[5] <= 0 && Display.keyStates[11] <= 0 && Display.keyStates[18] >= 0) {
            break;
          }
          Display.clearKeys();
          needsRepaint = true;
          dialogTicks = 0;
          switch (dialogState) {
            case 0:
              if (roundInfo[4] == 1) {
                GameScreens2.showResult(4);
                break;
              }
              if (roundInfo[4] == 2) {
                saveGameData(false);
              }
              GameScreens.returnToMenu();
              break;
            case 1:
              if ((roundInfo[4] != 0 && roundInfo[4] != 2 ? (oddsValue ^ oddsMask & oddsValue) != 0 ? 1 : 0 : 0) != 0) {
                GameScreens2.showResult(2);
                break;
              }
              if (roundInfo[4] == 1) {
                GameScreens2.showResult(4);
                break;
              }
              GameScreens.returnToMenu();
              break;
            case 2:
              GameScreens2.showResult(4);
              break;
            case 4:
              GameScreens.returnToMenu();
              break;
            default:
              break;
          }
          break;
        // Phase 15 asks whether to continue: up or down toggles, soft key 19 leaves. Yes in mode 1
        // needs the LEVEL_TABLE cost in stat 1 and opens menu 82, else leaves; other modes rebuy
        // 100 bet units of chips and restart the game.
        case 15:
          if (Display.keyStates[1] >= 0 && Display.keyStates[8] >= 0 && Display.keyStates[2] >= 0 && Display.keyStates[14] >= 0) {
            if (Display.keyStates[18] >= 0 && Display.keyStates[5] >= 0 && Display.keyStates[11] >= 0) {
              if (Display.keyStates[19] < 0) {
                GameScreens.leaveTable();
                subStep = 2;
                needsRepaint = true;
                GameScreens2.setNextState(-1, -1);
                GameScreens.setScreen(8);
              }
              break;
            }
            if (actionPending) {
              uiFlags |= 1;
              int cost = LEVEL_TABLE[roundInfo[6]][4];
              if (roundInfo[4] == 1) {
                if (playerStats[activePlayer][1] >= cost) {
                  dialogOpen = true;
                  needsRepaint = true;
                  savedLastSeat = lastSeat;
                  pendingCost = LEVEL_TABLE[roundInfo[6]][4];
                  Display.loadTexts(languageCode, 2);
                  GameScreens2.resetMenu(82);
                  break;
                }
                subStep = 2;
                GameScreens.setScreen(8);
                break;
              }
              needsRepaint = true;
              playerHand.setChips(100 * gameTable.getBetUnit());
              playerHand.resetStats();
              playerHand.setStatus((byte) 1);
              gameTable.addPlayer(playerHand, 0);
              gameTable.startGame();
              GameScreens2.setGameState((byte) 1);
              break;
            }
            subStep = 2;
            GameScreens2.setNextState(-1, -1);
            needsRepaint = true;
            GameScreens.leaveTable();
            GameScreens.setScreen(8);
            break;
          }
          actionPending = !actionPending;
          needsUpdate = true;
          break;
        // Phase 16 waits for the message to close, then reloads the table through screen 12 with
        // pendingLoad set.
        case 16:
          if (!messageVisible) {
            GameScreens2.setGameState((byte) 1);
            pendingLoad = true;
            needsRepaint = true;
            GameScreens2.updateDisplay();
            GameScreens.setScreen(12);
          }
          break;
        // Phase 18 shows the tutorial: with no confirm or soft key pressed it sets next state 1
        // once 300 ms have passed; any of those keys marks the tutorial done, saves it and returns
        // to phase 8.
        case 18:
          if (Display.keyStates[5] >= 0 && Display.keyStates[11] >= 0 && Display.keyStates[18] >= 0) {
            if ((waitTicks += Display.frameTime) >= 300) {
              GameScreens2.setNextState(1, -1);
            }
            break;
          }
          GameScreens2.setNextState(-1, -1);
          needsUpdate = true;
          waitTicks = 0;
          needsRepaint = true;
          tutorialDone = true;
          saveGameData(false);
          GameScreens2.setGameState((byte) 8);
          break;
        default:
          break;
      }
      // Input is allowed only in a computer's turn past phase 7 with no timeout; holding right
      // during a computer turn cuts timeLimit to 0 and, two frames later, sets forceStand, which
      // also keeps input off.
      if (!messageVisible) {
        if ((phase > 1 && phase < 11 || phase == 12) && gameTable.getStage() >= 2 && gameTable.getStage() <= 6 && phase >= 7
            && phase <= 9) {
          if (Display.keyStates[4] >= 0 && Display.keyStates[12] >= 0) {
            if (gameTable.getCurrentPlayer().isComputer() && phase > 7 && timeoutTicks <= 0) {
              allowInput = true;
            } else {
              allowInput = false;
            }
          } else if (gameTable.getCurrentPlayer().isComputer()) {
            timeoutTicks = 2;
            timeLimit = 0;
            timerExpired = true;
          }
        }
        if (timeoutTicks > 0) {
          allowInput = false;
          if (--timeoutTicks == 0) {
            forceStand = true;
          }
        }
        if (forceStand) {
          allowInput = false;
        }
      }
      return;
    }
    // While a dialog is open only the screen updates; a needsRedraw left by the pause becomes a
    // repaint.
    GameScreen.updateScreen();
    if (needsRedraw) {
      needsRepaint = true;
      needsRedraw = false;
    }
  }

  /**
   * True while phase 4 is animating with no next phase queued.
   */
  public final boolean isWaitingAction() {
    if (phase == 4 && pendingPhase == -1) {
      return true;
    }
    return false;
  }

  /**
   * Round labels start at string 543 for round 0.
   */
  public static String getRoundLabel(int index) {
    return Display.getString(index + 542 + 1);
  }

  public static void showBanner(String text, Sprite sprite) {
    showDialogBox(text, 0, 8, sprite);
  }

  /**
   * Shows sprite-drawn dialog text; sprite must not be null, as measureText is called on it.
   */
  public static void showDialogBox(String text, int arg, int duration, Sprite sprite) {
    dialogSprite = sprite;
    dialogVisible = true;
    dialogDone = false;
    dialogTimer = 0;
    dialogText = text;
    dialogArg = arg;
    dialogSprite.measureText(dialogText);
    dialogDuration = 8;
  }

  /**
   * Draws the transition screen: background when transitionDrawn, then the bar with its position
   * clamped to drawMax and offset by 2, and the intro text while the position is below 160.
   */
  private static void drawIntroOverlay() {
    if (transitionActive) {
      Display.graphics.setClip(0, 0, 320, 240);
      if (transitionDrawn) {
        tableSprites[6].paintFrame(Display.graphics, 0, Display.screenWidth() / 2, Display.screenHeight() / 2, 0);
      }

      if (transitionActive) {
        int position;
        if ((position = drawPos) > drawMax) {
          position = drawMax;
        }

        GameScreens.drawProgressBar(position + 2, drawMax);
        if (introText != null && position < 160) {
          textSprites[0].drawString(Display.graphics, new StringBuffer().append(introText).append("...").toString(), Display.screenWidth() >> 1, 196, 3);
        }
      }
    }
  }

  /**
   * Returns the high nibble of value, with 7 mapped to -1. Example: 0x35 gives 3, 0x72 gives -1,
   * and a negative byte such as 0xF0 gives 15 because the sign-extended shift is masked.
   */
  public static byte phaseOf(byte value) {
    return (byte) ((value >> 4 & 0xf) == 7 ? -1 : value >> 4 & 0xf);
  }

  /**
   * Goes back to page 0 and counts pages of four lines for tableText wrapped to 306 by 46 px; 5
   * lines give 2 pages.
   */
  public static void updatePages() {
    pageIndex = 0;
    short lines;
    int pages = (lines = textSprites[0].wrapText(tableText, 306, 46)[0]) / 4;
    pageCount = lines % 4 == 0 ? pages : pages + 1;
  }

  /**
   * Places the arrows at x 308, the top one 3 px below module 0 of hudSprites[18] measured from y
   * 141, and draws four lines from pageIndex * 4 starting 8 px above it.
   */
  public static void drawPageNumbers() {
    int topY = 141 + hudSprites[18].getModuleHeight(0) + 3;
    int bottomY = Display.screenHeight() - 22;
    if (pageIndex > 0 && pageIndex < pageCount) {
      GameScreens.fillWedge(2, 308, topY, 7, 16777215);
    }

    if (pageIndex >= 0 && pageIndex < pageCount - 1) {
      GameScreens.fillWedge(3, 308, bottomY, 7, 16777215);
    }

    int page;
    int firstLine = (page = pageIndex) << 2;
    drawWrapped(textSprites[0], 0, tableText, 4, topY - 8, 306, 46, firstLine, 4, 20);
  }

  // Folds the letter keys of a QWERTY keypad onto the matching numeric key codes.
  private static int mapKeyCode(int code) {
    // Codes without a twin pass through unchanged. Example: 69 and 101 both become 49, the code of
    // digit 1, while 35 and 42 stay as they are.
    int mapped = code;
    switch (code) {
      case 35:
      case 66:
      case 98:
        mapped = 35;
        break;
      case 42:
      case 89:
      case 121:
        mapped = 42;
        break;
      case 49:
      case 69:
      case 101:
        mapped = 49;
        break;
      case 50:
      case 82:
      case 114:
        mapped = 50;
        break;
      case 51:
      case 84:
      case 116:
        mapped = 51;
        break;
      case 52:
      case 68:
      case 100:
        mapped = 52;
        break;
      case 53:
      case 70:
      case 102:
        mapped = 53;
        break;
      case 54:
      case 71:
      case 103:
        mapped = 54;
        break;
      case 55:
      case 88:
      case 120:
        mapped = 55;
        break;
      case 56:
      case 67:
      case 99:
        mapped = 56;
        break;
      case 57:
      case 86:
      case 118:
        mapped = 57;
        break;
      default:
        break;
    }

    return mapped;
  }

  /**
   * Display only sees the folded code, so a letter key triggers the same action as its digit twin.
   */
  protected void keyPressed(int keyCode) {
    int mapped = mapKeyCode(keyCode);
    System.out.println(new StringBuffer().append("KeyPressed:").append(keyCode).append(" returning:").append(mapped)
        .toString());
    super.keyPressed(mapped);
  }

  /**
   * lastKey keeps the raw code before folding, so keyToAction can tell a letter from its digit
   * twin.
   */
  protected void keyReleased(int keyCode) {
    lastKey = keyCode;
    int mapped = mapKeyCode(keyCode);
    System.out.println(new StringBuffer().append("KeyReleased:").append(keyCode).append(" returning:").append(mapped)
        .toString());
    super.keyReleased(mapped);
  }

  /**
   * Turns the raw last released code into a text-entry action from 33 to 58, 17 for code -8, or -1
   * for anything else; most actions accept a symbol code plus an upper and a lower letter code.
   */
  public static int keyToAction() {
    switch (lastKey) {
      case -42:
      case 73:
      case 105:
        return 41;
      case -8:
        return 17;
      case 34:
      case 77:
      case 109:
        return 45;
      case 35:
      case 66:
      case 98:
        return 34;
      case 36:
      case 85:
      case 117:
        return 53;
      case 38:
      case 74:
      case 106:
        return 42;
      case 39:
      case 78:
      case 110:
        return 46;
      case 40:
      case 79:
      case 111:
        return 47;
      case 41:
      case 80:
      case 112:
        return 48;
      case 42:
      case 89:
      case 121:
        return 58;
      case 43:
      case 87:
      case 119:
        return 55;
      case 45:
      case 83:
      case 115:
        return 51;
      case 47:
      case 81:
      case 113:
        return 49;
      case 49:
      case 69:
      case 101:
        return 37;
      case 50:
      case 82:
      case 114:
        return 50;
      case 51:
      case 84:
      case 116:
        return 52;
      case 52:
      case 68:
      case 100:
        return 36;
      case 53:
      case 70:
      case 102:
        return 38;
      case 54:
      case 71:
      case 103:
        return 39;
      case 55:
      case 88:
      case 120:
        return 56;
      case 56:
      case 67:
      case 99:
        return 35;
      case 57:
      case 86:
      case 118:
        return 54;
      case 58:
      case 76:
      case 108:
        return 44;
      case 59:
      case 75:
      case 107:
        return 43;
      case 64:
      case 72:
      case 104:
        return 40;
      case 65:
      case 95:
      case 97:
        return 33;
      case 90:
      case 122:
      case 8364:
        return 57;
      default:
        return -1;
    }
  }

  /**
   * Plays on channel 0 at the given volume. Commands of 12 or below always restart the channel;
   * higher ones yield as the rule below says. Example: while 4 plays, 24 is dropped; while 24
   * plays, another 24 is dropped but 26 or 5 replaces it. Negative commands and any failure are
   * ignored.
   */
  public static void playCommand(int channel, int command, int loops, int volume, int delay) {
    if (command < 0) {
      return;
    }
    try {
      // Sounds above 12 do not interrupt themselves or a running higher sound.
      if (isCommandActive(0) && command == lastCommand && command > 12 || isCommandActive(0) && command > 12 && lastCommand <= 12) {
        return;
      }
      stopCommand(0);
      MediaClip.play(0, command, 1, volume, 0);
      lastCommand = command;
      return;
    } catch (Exception ex) {
      return;
    }
  }

  /**
   * Reports whether channel 0 is playing; a failure counts as not playing.
   */
  public static boolean isCommandActive(int index) {
    try {
      return MediaClip.isPlaying(0);
    } catch (Exception ex) {
      return false;
    }
  }

  /**
   * Negative indexes are ignored, as is any failure while stopping.
   */
  public static void stopCommand(int index) {
    if (index < 0) {
      return;
    }
    try {
      MediaClip.stop(index);
      return;
    } catch (Exception ex) {
      return;
    }
  }

  public static void stopAll() {
    stopCommand(0);
    stopCommand(0);
  }

  /**
   * Loads from the pack that is currently open, so callers wrap it in openPack and closePack. Most
   * sprites get caches for all palettes built and their raw data freed at once; pack /10, ids 2 to
   * 4 of /13 and ids 1 to 5 of /9 keep their raw data.
   */
  public static Sprite createSprite(int id, String name, int flags) {
    Sprite sprite;
    (sprite = new Sprite()).load(Display.loadPackData(id), 0);
    if (!name.equals("/10") && (!name.equals("/13") || id != 3) && (!name.equals("/13") || id != 4)
        && (!name.equals("/13") || id != 2) && (!name.equals("/9") || id < 1 || id > 5)) {
      initSprite(sprite, -1, 0, -1, true);
    }

    return sprite;
  }

  /**
   * Builds cache entries for one palette, or for every palette when palette is -1, then frees the
   * sprite's raw data.
   */
  public static void initSprite(Sprite sprite, int palette, int first, int last, boolean flag) {
    if (palette == -1) {
      for (int index = 0; index < sprite.paletteCount; index++) {
        sprite.buildCache(index, 0, -1, -1);
      }
    } else {
      sprite.buildCache(palette, 0, -1, -1);
    }

    sprite.freeRawData();
  }

  /**
   * Calls the superclass exitApp directly; screen 20 uses it after saving all slots.
   */
  private void superExitApp() {
    super.exitApp();
  }
}
