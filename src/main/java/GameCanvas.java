import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import java.io.UnsupportedEncodingException;
import java.util.Random;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.DirectGraphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, GameListener {


    /**
     * These are record store names. Renaming any of them leaves data saved under the old name
     * unread.
     */
    final static String RECORD_STORE_SETTINGS = "THM2_S55_Data";

    final static String RECORD_STORE_CAMPAIGN = "THM2_G55_Data";

    final static String RECORD_STORE_ENDLESS = "THM2_GO55_Data";

    final static String RECORD_STORE_CHALLENGE = "THM2_C55_Data";

    final static String RECORD_STORE_ENDLESS_CHALLENGE = "THM2_CO55_Data";


    //Variables
    public static int gameMode = 1;

    static boolean debugMode = false;

    static boolean musicOn = true;

    static boolean running = true;

    static String statusText = "";

    static boolean busy = false;

    public static GameCanvas instance = null;

    public static boolean hidden = false;

    public static int[] counters = new int[2];

    static boolean paused = false;

    static boolean waiting;

    public static Sprite2 smallFont;

    public static Sprite2 largeFont;

    public static Sprite2 frameSprite;

    public static Sprite2 endPanel;

    static Image backgroundImage;

    private static Image barImage;

    static int gameState2;

    static int tickCount = 0;

    static int frameCount2;

    static long lastFrameTime = 0L;

    public static Graphics graphics;

    static boolean dirty2 = false;

    public int highestStage = 0;

    public long startTime = System.currentTimeMillis();

    public boolean dirty3 = false;

    public static boolean debugMode2 = false;

    static int bonusCount = 0;

    static int keyMask = 0;

    static int hitCount = 0;

    static int stepCounter;

    public static boolean needsFullRedraw;

    public static boolean isTitleShown;

    public static Player player;

    public static boolean bonusRound;

    public static int playMode;

    public static int currentStep;

    public static int currentState;

    public static int menuState;

    public static int cameraY;

    static int street = 1;

    static int accum;

    static int activeIndex;

    static boolean drawDown;

    static int cooldown;

    static int menuPage;

    static int lastIndex = -1;

    static boolean firstRun = true;

    static boolean endSequence = false;

    public static int screenWidth = 80;

    public static int screenHeight = 115;

    // filled from the "/cl" resource
    public static byte[] dataBuffer = new byte[screenWidth * screenHeight];

    static Player[] players;

    static final int fontHeight = 10;

    static int cursor;

    static final int barStart = 115;

    static final int barLength = 20;

    static final int buttonWidth = 50;

    static final int buttonX = 27;

    static final int buttonWidth2 = 43;

    static final int buttonBottom = 152;

    static final int itemScores = 56;

    static int cursorLeft;

    static byte gameMode2;

    static int lastMenuRow;

    static boolean confirmed;

    public static int[] bufferSizes = new int[2];

    static boolean soundSetting;

    static boolean canLoad;

    static boolean canLoadPrefs;

    boolean active;

    static boolean debugFlag = false;

    static boolean soundEnabled = true;

    static boolean vibrationEnabled = true;

    static String errorText = null;

    static boolean flagged = false;

    static int frameCounter = 0;

    static boolean levelLoaded = false;

    static int lastKey;

    static boolean keyWasReleased;

    static boolean stateChanged;

    static boolean redrawRequested;

    static long lastTime;

    public static int humanSeat;

    static boolean quitRequested = false;

    public static boolean suspended = false;

    static int missCount = 0;

    static int inputDelay = 0;

    static String loadedLevel;

    static int cursorX;

    static int[] resourceOffsets;

    static byte[][] pixelData;

    static byte[][] textBlocks = new byte[1][];

    static short[][] spriteData = new short[1][];

    static int[][] clipStack = new int[10][6];

    static int[] clipRect = new int[6];

    static boolean aborted;

    static int actionMenu;

    static int frameStep;

    static Sprite2 buttonDown;

    static int scrollOffset;

    static int delayFrames;

    static int aliveCount;

    static int potSize;

    static final int[] colorsA = {0x171734, 0xffffff, 0x4a4a8a};

    static final int titleMenuY = 42;

    static final int[] effectIds = {172, 173};

    static final int[][] hudLayout = {{189, 190}, {-1, -1}};

    static final int optionsTitleY = 97;

    static final int optionsY = 115;

    static final int highlightY = 114;

    static final int[] menuTextIds = {175, 262, 263, 264, 265, 266, 348, 294};

    public static int menuRow;

    public static int previousMenuRow;

    static int firstMenuRow;

    static boolean hasSaveA;

    static boolean hasSaveB;


	boolean roundStarted;


	static boolean introShown = false;


	static boolean roundOver = false;


	static boolean vibrationOn = false;


	static boolean soundOn = true;


	static boolean statusTimer;


	static boolean forceReveal = false;


	public static boolean bossPending;


	public static int[] softKeyIds = new int[2];


	static boolean hudToggled;


	public static Sprite2 titleSprite;


	public static Sprite2 logoSprite;


	static int previousScreen;


	static int loadStep;


	public static Random random = new Random();


	static int menuX;


	static int menuY;


	static int menuCount;


	static int[] chipValues = new int[3];


	static int newUnlock;


	static int dealer;


	static boolean loaded;


	static boolean awaitingMove;


	static boolean actionDone;


	static boolean choiceMade;


	static boolean turnDone;


	static boolean labelBlinking;


	static boolean labelShown;


	static boolean revealRequested;


	static long lastBlinkTime;


	static int blinkFrame;


	static boolean showHint;


	static boolean hintShown;


	static boolean dealing;






	static int highlightIndex;


	static int turnCounter;


	static int roundCounter;


	static int bonusCounter;


	static int blinkCounter;


	static boolean blinkUp;


	static String messageText = "";


	String titleText;


	static Sprite2 buttonLeft;


	static Sprite2 bottomIcon;


	static Sprite2 buttonUp = null;


	static Sprite2 badgeSprite;


	static Sprite2 boardImage = null;


	static Sprite2 buttonBack = null;


	static Sprite2 buttonFace = null;


	static Sprite2 buttonLabel = null;


	static Sprite2 buttonCancel;


	static Sprite2[] buttons = new Sprite2[5];


	static Sprite animator;


	static int pot;


	static Sprite2[] cardImages = new Sprite2[4];


	static short[][] cardPixels = new short[4][];


	static byte[] cardWidths = new byte[4];


	static byte[] cardHeights = new byte[4];


	static Sprite2[] bullets = new Sprite2[4];


	static Sprite[] animations = new Sprite[4];


	static short[] opponentTimers = new short[4];


	static boolean[] opponentDone = new boolean[4];


	static short minBet;


	static boolean dealFinished;


	static boolean showdown;




	static long frameStart;






	static int frameCount;


	static int[] comboKeys = new int[4];


	public static int tableVariant = 0;


	static int forcedCharacter = -1;


	static int selectedCard = -1;


	static int selectedAction;




	static final int[] boxX = {55, 29, 29, 55};


	static final int[] boxY = {3, 3, 125, 125};


	static int boxWidth;


	static int boxHeight;


	static int[] slotCards = new int[5];


	static byte playerTotal;


	static int scrollX;


	static int scrollY;


	static int scrollMax;


	public static int tableX = 80;


	public static int tableY = 115;


	static int cardX;


	static int cardY;


	static int winner;


	static final int[] nameTextIds = {60, 61, 62, 63, 64, 65, 66};


	static final int[] descriptionTextIds = {67, 68, 69, 70, 71, 72, 73};


	static final int[] variantCounts = {3, 3, 3, 3, 3, 3, 3};


	static final int[][] variants = {{74, 75, 76}, {77, 78, 79}, {80, 81, 82}, {83, 84, 85}, {86, 87, 88}, {89, 90, 91}, {92, 93, 94}};


	static final int[] faceResources = {2, 3, 4, 5, 6, 7, 8};


	static final int[] portraitResources = {0, 1, 2, 3, 4, 5, 6};


	static final int[] seatResources = {14, 15, 16, 17, 18, 19, 20};


	static final int[] characterTypes = {0, 1, 2, 3, 4, 0, 1};


	static final int[] outerCharacters = {0, 2, 3};


	static final int[] innerCharacters = {1, 4};


	static final int[][] stageCharacters = {{0, 1, 4, 2}, {2, 1, 4, 3}, {3, 1, 4, 5}, {5, 1, 4, 6}, {6, 1, 4, 0}};


	static final int[] bossCharacters = {0, 2, 3, 5, 6};


	static final int[] stageStakes = {500, 1000, 1500, 2000, 2500};


	static final int[] chipDivisors = {10, 20, 50};


	static final int[] unlockScores = {0, 0, 0, 0, 0, 0, 2000};


	static final int[] slotIndices = {0, 1, 2, 3, 4};


	static final int[] blinkTextIds = {25, 26, 27, 28};


	static final int layoutWidth = 128;


	static final int layoutHeight = 160;


	static final int[][] comboCodes = {{2, 2, 2, 2}, {8, 8, 8, 8}, {128, 128, 128, 128}, {512, 512, 512, 512}, {2, 8, 128, 512}, {512, 128, 8, 2}};


	static final int cardTotal = 52;


	static int bossLevel;


	static int practiceMode = 3;


	static final int quickMode = 1;


	static final int careerMode = 2;


	static byte dealSpeed;


	static boolean fastLoad;


	static int currentLevel;

    static boolean dealDone = false;

    static boolean gameOver = false;

    static boolean paused2 = false;

    static int bonusValue;

    static int lives;

    static int bettingStreet;

    static int actionState;

    static boolean bonusFlag;
    static int bonusSeat;

    static boolean actionLocked;

    static boolean allowAttack;

    static boolean bonusMode;

    static boolean cleared;

    static int activeSeat;

    static int firstUnit;

    static int actionResult;

    static int previousAction;


    static int blink;

    int lastKeyMask;

    static boolean chargeActive;

    static long chargeStart;

    static int roundTimer;

    public static int keyPressCount = 0;



    boolean firstFrame = true;

    int currentScene = -1;

    static boolean messageDone;

    static int currentBet;

    static int lastRaise;

    static int bigBlind;

    static final int[] dealCosts = {500, 1000, 1500, 2000, 2500};

    static final int[][] easyMoveTable = {{3, 6, 1, 2}, {3, 6, 1, 5}, {4, 6, 1, 5}, {4, -1, 1, -1}, {7, 8, -1, -1}, {9, 10, -1, -1}, {-1, -1, -1, -1}};

    static final int[][] hardMoveTable = {{3, 6, 1, 2}, {3, 6, 1, 5}, {4, 6, 1, 5}, {4, -1, 1, -1}, {7, 8, -1, -1}, {9, 10, -1, -1}, {-1, -1, -1, -1}};

    static int fontHeight2;

    static final int hudBottom = 152;

    static final int hudGap = 8;

    static int activeSlot;

    static final int bonusLimit = 27;

    static int altMode = 3;

    static final int actionA = 1;

    static final int actionB = 2;

    static boolean hasPlayedSound;


    static String comboName;


    static boolean bettingOpen;

    static boolean flipFlag;

    static int distance;

    static String errorText2;


    static boolean[] activeFlags = new boolean[4];


    static boolean hasMoved;


    static boolean finishFlag;


    static int currentSignState;

    static long delayStart;


    static int clipTop ;


    static int dealCount;


    static boolean bossEnraged;

    static int combo;

    static int autoTimer = -1;


    static String accountName = new String();


    static int animFrame2;


    public static int straightTopRank = 0;


    public static int flushTopRank = 0;


    public static int tripsRank;


    static HandRank[] handRanks;

    static int[] pageOffsets = new int[5];

    static int[] endScores = new int[5];

    static boolean dealt;

    static byte winnerSeat;

    static int smallBlind;


    static final int[] codeTable = {0, 57, 58, 59};

    static final int[][] levelPrices = {{5, 10}, {10, 20}, {15, 30}, {20, 40}, {25, 50}};

    static final int[] anchorY = {30, 52, 112, 124, 118};

    static final int[] clipX = {42, 14, 14, 42, 108};

    static final int[] slotX = {3, 3, 65, 65};

    static final int[] hitX = {44, 18, 18, 44};

    static final int[] cardXs = {10, 10, 72, 72};

    static final int[] cardYs = {46, 20, 20, 46};

    static final int[] cardIconXs = {10, 10, 72, 72};

    static final int[] boxW = {50, 24, 24, 50};

    static final int[] pixelXs = {6, 38, 70, 102};

    static final int[] bannerY = {81, 81, 81, 81};


    static int itemSecond = 2;

	static String scoreText;

	static int previousState = -1;

	static int previousScene = -1;

	static boolean bossAlive;

	public static int roundNumber = 0;


	/* Game data state */
	static int[] cardRanks = new int[5];

	static short[] cardSuits = new short[5];

	static byte dealerSeat;


	/* Game data arrays */
	static final int[] unitLimits = {2, 2, 2, 3, 4};

	static final int[] arrowIds = {0, 2, 3, 5, 6};

	static final int[] edgeOffsets = {60, 61, 62, 63, 64, 65, 66};

	static final int[] hitXs = {16, 16, 16, 16, 16};

	static final int[] slotIdsC = {0, 1, 2, 3, 4};

	static final int[] slotLabelX = {26, 41, 56, 71, 86};

	static final int[] slotIconX = {0, 16, 88, 104, 70};

	static final int[] slotIconY = {40, 12, 12, 40, 98};

	static final int[] heightOffsets = {1, 28, 100, 127};

	static final int[] anchorX = {65, 37, 37, 65};

	static final int[] clipY = {27, 42, 76, 91};

	static final int[] clipW = {48, 26, 26, 48};

	static final int[] arrowXs = {28, 44, 84, 100, 64};

	static final int[] arrowYs = {42, 16, 16, 42, 100};

	static final int[] spriteY = {27, 42, 86, 101, 46};

	static final int[] spriteW = {57, 36, 36, 57, 104};

	static final int[][] boxTable = {{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};

	static final int[] hitYs = {12, 34, 56, 78, 100};

	static final int[] hitX2s = {23, 45, 67, 89, 111};

	static final int[] hitY2s = {23, 45, 67, 89, 111};

  static int menuIndex = 0;

  public static boolean overlayShown = false;

  public static boolean roundActive;

  public static int lastAction;

  String name;

  int[] moveQueue = new int[3];

  static short[] cooldowns = new short[4];

  static boolean[] frameBytes = new boolean[4];

  static short revealChance;

  static boolean revealPending;

  public static int selectedItem;

  static int listStart;

  static int listEnd;

  static int holeCardCount;

  static final int[][] comboPatterns = {{12, 12}, {11, 11}, {10, 10}, {9, 9}, {6, 6}, {0, 0}, {12, 11}, {11, 12}, {12, 10}, {10, 12}, {5, 0}, {0, 5}};

  static final int[] comboNameIds = {10, 11, 12, 13, 14, 15, 16, 16, 17, 17, 18, 18};

  static final int[] goodMoves = {3, 4, 5, 6, 7, 8, 9};

  static final int[] badMoves = {10, 11, 12, 14, 15};

  static final int[] COMMUNAL_CARD = {16, 16, 16, 16, 16};

  static final int[] COMMUNAL_CARD_OFF = {17, 17, 17, 17, 17};

  static final int[][] altTileIds = {{43, 46, 41, 42}, {43, 46, 41, 45}, {44, 46, 41, 45}, {44, -1, 41, -1}, {49, 50, -1, -1}, {47, 48, -1, -1}, {-1, -1, -1, -1}};

  static final int[][] navLeft = {{43, 46, 41, 42}, {43, 46, 41, 45}, {44, 46, 41, 45}, {44, -1, 41, -1}, {49, 50, -1, -1}, {47, 48, -1, -1}, {-1, -1, -1, -1}};

  static int frameIndexCounter2;

  static final int stageCount = 5;

  static final int finalLevel = 2;

    boolean initialized;

    static boolean mute = false;

    static String promptText = "";

    public static boolean enabled;

    static boolean pending = false;

    public boolean shown = false;

    static int counter = 0;

    /**
     * One entry per seat, indexed by activeSeat.
     */
    static byte[] inputBuffer = new byte[5];

    static int dragDuration;

    static int fadeDuration;

    static boolean jumping;

    static boolean doubleRequested;

    static int actionCount;

    static int gameState;

    String title;

    static Sprite2 overlaySprite = null;

    static boolean hudDirty;

    static boolean autoFire = true;

    static boolean announceRound = false;

    static int posX;

    static int posY;

    static byte smallBlindSeat;

    static byte bigBlindSeat;

    static int step;

    static final int[] levelIds = {1, 2, 3, 4, 5, 6, 7, 8, 9};

    static int tick;

    static final int bonusPlayerId = 2;

	
	static boolean menuFromEscape = false;

	public static short flushSuit;

	public static int handTopRank = 0;

	public static short heldRanks = 0;

	static boolean hasSave;

	static int messageTimer;

	static int messageTimeout;

	static int messageFrames;


	short[] dealtMasks = new short[4];

	
	String[] rankNames = new String[13];


	static final int JOKER_INDEX = 52;

	static final int JOKER_SUIT = 4;

	static final int JOKER_RANK = 13;


	static int auxCounter;

	static int auxTimer;

	static int auxOffset;

	static int auxLimit;

    static boolean sfx = true;

    /**
     * -1 means no record has been picked yet. Picks are never negative, so -1 excludes nothing.
     */
    public static short currentIndex2 = -1;

    public static short noSprite = -1;

    public static byte[][] paletteData = new byte[5][4];

    public static byte[][][] frameTable = new byte[5][3][5];

    public static byte[][] animTable = new byte[5][3];

    public static byte[] animSteps = new byte[5];

    static int[] pathSteps = {0, 1, 2, 3, 4};

    static int hudPosY = 109;

    static final int buttonRowY = 97;

    static final int buttonRowEnd = 110;


    static boolean exitPending = false;

    public boolean started = false;

    public static boolean repaintPending;

    public static int viewState;

    static int sceneId;

    static int menuItemLimit;

    static final int menuTopY = 60;

    static final int rowY1 = 44;

    static final int rowY2 = 89;

    static final int rowY3 = 119;

    static final int infoY = 45;

    static final int[][] keyPairs = {{222, 223, 231}, {224, 225}};

    static final int itemLast = 2;

    static int cursorRight;

    static int[] mMenuItem;

    static final int[] musicIds = {345, 346};

    static final int[] menuIds = {270, 172, 168, 271, 170};

    static int levelIndex;

    static int brightness;

    static int contrast;

    static int retryCount;

    static int exitCode;

    static boolean firstBoot;

    static boolean sawIntro;

    static boolean pendingQuit;

    static int lastCursor;

    static boolean resumePending;


    public static int stateParam;

    static boolean promptVisible;

    static int stepCount;

    static String pendingText;

    static int screenCounter;

    static final int introPageLast = 5;

    static final int rulesPageLast = 12;

    static final int itemsPageLast = 16;

    static final int tipsPageLast = 18;

    static int itemFirst = 1;

    static int cursorLeft2 = 2;

    static int itemFourth;

    static int itemFifth;

    static int itemSixth;

    static int itemSeventh;

    static final int actionC = 3;

    static final int[][] cursorData2 = {{189, 190}, {-1, -1}};

    static boolean needsRefresh2;


    static String hintText = "";
    static String helpText = new String();
    static int fadeTimer;
    static boolean aiMode;
    static int blinkPhase;
    static int[] hintLimits = new int[3];
    static final int[] hintIds = {51, 52, 53, 54, 55};
    static boolean fadingOut;

    private static void freeCaches(){
        CacheManager.clear();
    }


    /**
     * Caches are cleared before the collection, so their contents can be reclaimed by it.
     */
    private static void resetMemory(){
        freeCaches();
        gcNow();
    }


    private static void gcNow(){
        System.gc();
    }


    /**
     * Does nothing unless the canvas was hidden first, so repeated notifications have no effect.
     * On return it forces a full redraw and sets the resume flags.
     */
    protected final void showNotify() {
        if(!hidden){
            return;
        }
        hidden = false;
        if(gameMode2 == 13 || gameMode2 == 14 || currentStep == 15 || currentStep == 14 || currentStep == 9){
            confirmed = true;
        } else {
            confirmed = false;
        }
        drawDown = false;
        needsFullRedraw = true;
        endSequence = true;
        firstRun = false;
        if(gameState2 == 8){
            soundSetting = false;
        }
        if(gameState2 == 3 && currentState == 2 && currentStep == 2 && menuState != 11){
            changeMode(3);
            menuPage = 2;
            setState((byte) 9);
        }
        // In mode 3 the bands above and below the bar, from 0 to barLength and from barLength +
        // barStart to 160, are redrawn.
        if(gameMode2 == 3){
            drawBand(barLength + barStart, 160 - (barLength + barStart));
            drawBand(0, barLength);
        }
        repaint();
    }


    /**
     * Guarded so the work is done once per hide. Cached data is dropped, and input counters are
     * cleared so that keys held at the moment of hiding do not stay pressed.
     */
    protected final void hideNotify(){
        if(hidden){
            return;
        }
        hidden = true;
        freeCaches();
        bonusCount = 0;
        keyMask = 0;
        hitCount = 0;
    }


    static void runGc(){
        System.gc();
    }


    final void pause(){
        hideNotify();
    }


    public final void run(){
        Thread.yield();
        tickCount = 0;
        lastFrameTime = System.currentTimeMillis();
        // The loop ends only when gameState2 becomes 6, and then the application is destroyed.
        while(gameState2 != 6){
            Thread.yield();
            // A collection is forced whenever less than 40000 bytes of heap are free.
            if(Runtime.getRuntime().freeMemory() < 40000L){
                System.gc();
            }
            tickCount++;
            // While the canvas is hidden no repaint is asked for, but the loop and its pacing keep
            // running.
            if(!hidden){
                repaint();
            }
            if(lastIndex >= 0){
                dealNextCard();
            }
            // loading states run unthrottled, the others wait out a 142 ms frame
            if(gameState2 == 1 || gameState2 == 15 || gameState2 == 10 || gameState2 == 11 || gameState2 == 3 && currentState == 1){
                Thread.yield();
            } else {
                while(System.currentTimeMillis() - lastFrameTime < 142L){
                    Thread.yield();
                }
            }
            lastFrameTime = System.currentTimeMillis();
        }
        GloftTHM2.instance.destroyApp(true);
    }


    // Replaces each two-character "%" placeholder with the next argument; "\%" yields a literal "%"
    private static String formatString(String text, String arg1, String arg2, String arg3, String arg4, String arg5){
        String[] args = {arg1, arg2, arg3, arg4, arg5};
        String result = "";
        int argIndex = 0;
        int percent;
        while((percent = text.indexOf("%")) >= 0){
            if(percent != 0 && text.charAt(percent - 1) == '\\'){
                result = new StringBuffer().append(result).append(text.substring(0, percent - 1)).append("%").toString();
                text = text.substring(percent + 1, text.length());
                continue;
            }
            // When this test fails, a single space replaces the placeholder and argIndex stays
            // where it is.
            if(args[argIndex] != null){
                result = new StringBuffer().append(result).append(text.substring(0, percent)).append(args[argIndex++]).toString();
            } else {
                result = new StringBuffer().append(result).append(text.substring(0, percent)).append(" ").toString();
            }
            text = text.substring(percent + 2, text.length());
        }
        return new StringBuffer().append(result).append(text).toString();
    }


    /**
     * A shortened loader for state 11. Steps 3 and 5 only reload the panel through "/1" when
     * endPanel was null, and dirty2 carries that decision from step 3 to step 5.
     */
    private static void loadStep(){
        switch(frameCount2)
        {
            case 3:
                dirty2 = false;
                if(endPanel == null){
                    loadResource("/1");
                    dirty2 = true;
                }
                break;
            case 4:
                if(endPanel == null){
                    endPanel = new Sprite2();
                }
                break;
            case 5:
                if(dirty2){
                    endPanel.load(getResourceBytes(3), 0, false);
                    clearResources();
                    dirty2 = false;
                }
            break;
            case 7:
                bonusRound = false;
                break;
            case 10:
                keyMask = 0;
                break;
            default:
                break;
        }
        ++frameCount2;
    }


    public final void paint(Graphics paintCallback){
        graphics = paintCallback;

        try{
            switch(gameState2){
                case 1:
                    initStep();
                    drawOverlay2();
                    if(frameCount2 > highestStage){
                        highestStage = frameCount2;
                        drawProgressBar();
                    }
                break;

                case 2:
                    handleInput3();
                    updateScreen();
                    break;

                case 12:
                    backgroundImage = null;
                    endPanel = null;
                    gcNow();
                    initHands();
                    resetState();
                    setState(3);

                // No break above: state 12 drops images, resets and switches to 3, then falls
                // through so the first state-3 frame is drawn in the same paint call.
                case 3:
                    updateFrame();
                    drawOverlay();
                    break;

                case 8:
                    confirmed = soundSetting;
                    if(needsFullRedraw){
                        resetScreen();
                        loadResource("/0");
                        setTextBlock(0, getResourceBytes(0), null);
                        String captionText = readText(0, 195);
                        String str2 = readText(0, 196);
                        clearResources();
                        loadResource("/1");
                        frameSprite = new Sprite2();
                        frameSprite.loadImage(getResourceBytes(6), 0);
                        largeFont = new Sprite2();
                        largeFont.load(getResourceBytes(1), 0, false);
                        smallFont = new Sprite2();
                        smallFont.load(getResourceBytes(0), 0, false);
                        smallFont.setPalette(0);
                        smallFont.drawString(graphics, new StringBuffer().append(captionText).append(" ").append(str2).toString(), 64, 60, 17);
                        setLabels(readText(0, 217), readText(0, 213));
                        needsFullRedraw = false;
                        isTitleShown = true;

                        clearResources();
                    }
                    drawPrompt(-1, -1);
                    if((keyMask & 3332) != 0){
                        soundSetting = !soundSetting;
                        isTitleShown = true;
                    } else if((keyMask & 81952) != 0){
                        dirty3 = soundSetting;
                        bufferSizes[0] = (soundSetting? 0 : 1);
                        setLabels(readText(0, 217), readText(0, 217));
                        frameCount2 = 0;
                        debugMode2 = true;
                        setState(21);
                        keyMask = 0;
                        clearResources();
                    }
                    break;

                case 10:
                    byte[] imageData;
                    barImage = Image.createImage(imageData = getResourceBytes(5), 0, imageData.length);
                    clearResources();
                    keyMask = 0;
                    setState(8);
                    clearScreen();
                    break;

                case 11:
                    if(busy && Platform.isPending()){
                        musicOn = false;
                        saveGame();
                        resolveKeyState();
                        setState(30);
                        busy = false;
                        return;
                    }
                    loadStep();
                    // While frameCount2 is between 1 and 11 only the progress is drawn. After
                    // that, busy chooses between mode 4 and starting stage 0.
                    if(frameCount2 > 0 && frameCount2 <= 11){
                        drawProgressBar(frameCount2, 11);
                        break;
                    }
                    if(busy){
                        freeCaches();
                        setState((byte) 4);
                    } else {
                        setState((byte) 0);
                        startStage(0);
                    }
                    setState(2);
                    break;

                case 14:
                    soundSetting = dirty3;
                    if(debugMode2){
                        startStage(0);
                        debugMode2 = false;
                    }
                    fillRectColored(0, 0, layoutWidth, layoutHeight, -15724480);
                    drawOverlay2();
                    smallFont.drawString(graphics, readText(0, 261), 64, 151, 1);
                    smallFont.setPalette(0);
                    // The prompt is shown for three frames out of every six, which makes it blink.
                    if(frameCount2++ % 6 < 3)
                    {
                        smallFont.drawString(graphics, readText(0, 127), 64, 80, 1);
                    }
                    if((keyMask & 16416) != 0){
                        if(debugMode2){
                            startStage(0);
                            debugMode2 = false;
                        }
                        setState((byte) 0);
                        setState(2);
                    }
                    break;

                case 15:
                    loadResource("/1");
                    byte[] backgroundData;
                    backgroundImage = Image.createImage(backgroundData = getResourceBytes(2), 0, backgroundData.length);
                    frameCount2 = 0;
                    clearScreen();
                    setState(23);
                    break;

                case 21:
                    clearScreen();
                    loadResource("/1");
                    endPanel = new Sprite2();
                    endPanel.load(getResourceBytes(3), 0, false);
                    drawOverlay2();
                    clearResources();
                    setState(1);
                    break;

                case 22:
                    drawOverlay2();
                    Platform.init(GloftTHM2.instance, instance, layoutWidth, layoutHeight);
                    setState(14);
                    break;

                case 23:
                    clearScreen();
                    // Stays in this state until two seconds have passed since startTime, then
                    // moves on to state 10.
                    if(System.currentTimeMillis() - startTime > 2000L){
                        setState(10);
                    }
                    break;

                case 30:
                    preparePlatformScreen();
                    int x = 0;
                    Platform.paint(paintCallback);
                    if(debugMode){
                        setState(11);
                    }
                    break;

                default:
                    break;
            }
            // In state 30 drawing is left to Platform.paint, so the header is not drawn over it.
            if(gameState2 != 30){
                drawHeader();
            }
        }catch(Exception e){}
        // Keys are cleared after every paint, so a press is seen by only one frame. This also
        // happens when the state code above threw, because exceptions are swallowed.
        keyMask = 0;
        // These hitCount bits turn into key releases for the -6 and -7 soft keys after every
        // paint.
        if((hitCount&0x010000) !=0) keyReleased(-6);
        if((hitCount&0x008000) !=0) keyReleased(-7);
    }


    /**
     * Loading is spread over paint calls, one step per frame, so the progress bar can advance.
     * Step order matters: "/0" is loaded in step 1, read in step 2 and released in step 3. "/1" is
     * loaded in step 5, read in steps 6 and 7 and released in step 7.
     */
    private void initStep(){
        switch(frameCount2)
        {
            case 1:
                loadResource("/0");
                setTextBlock(0, getResourceBytes(0), null);
                Player.text12 = bytesToInts(getResourceBytes(12));
                Player.text13 = bytesToInts(getResourceBytes(13));
                Player.text9 = bytesToInts(getResourceBytes(9));
                Player.text8 = bytesToInts(getResourceBytes(8));
                Player.text10 = bytesToInts(getResourceBytes(10));
                Player.text6 = bytesToInts(getResourceBytes(6));
                Player.text7 = bytesToInts(getResourceBytes(7));
                Player.text4 = bytesToInts(getResourceBytes(4));
                Player.text5 = bytesToInts(getResourceBytes(5));
            break;
            case 2:
                Player.text11 = bytesToInts(getResourceBytes(11));
                Player.text17 = bytesToInts(getResourceBytes(17));
                Player.text2 = bytesToInts(getResourceBytes(2));
                Player.text3 = bytesToInts(getResourceBytes(3));
                Player.text15 = bytesToInts(getResourceBytes(15));
                Player.text16 = bytesToInts(getResourceBytes(16));
                Player.text14 = bytesToInts(getResourceBytes(14));
                Player.text1 = bytesToInts(getResourceBytes(1));
            break;
            case 3:
                clearResources();
                soundSetting = false;
                canLoad = true;
                canLoadPrefs = true;
                break;

            case 4:
               loadCodeData();
            break;
            case 5:
                loadResource("/1");
                endPanel = new Sprite2();
                endPanel.load(getResourceBytes(3), 0, false);
                break;
            case 6:
                smallFont = new Sprite2();
                smallFont.load(getResourceBytes(0), 0, true);
                frameSprite = new Sprite2();
                frameSprite.loadImage(getResourceBytes(6), 0);
                break;
            case 7:
                largeFont = new Sprite2();
                largeFont.load(getResourceBytes(1), 0, false);
                clearResources();
            break;
            case 8:
                break;
            case 9:
                bonusRound = false;
            break;
            case 10:
                resetMemory();
                loadResources3();
            break;
            // The player has to exist before loadGame, which writes saved values straight into its
            // fields.
            case 11:
                player = new Player(readText(0, 202), 0, false);
                loadGame();
                bufferSizes[0] = (dirty3? 0 : 1);
                soundSetting = dirty3;
                saveSettings();
                Platform.init(GloftTHM2.instance, instance, layoutWidth, layoutHeight);
                break;
            // This runs once frameCount2 is past 11, and it ends loading by moving to state 14.
            default:
                playMode = -1;
                bonusRound = false;
                stepCounter = 0;
                needsFullRedraw = true;
                isTitleShown = true;
                setState(14);
            break;
        }
        ++frameCount2;
        System.gc();
    }


    /**
     * Fills dataBuffer from "/cl" with a single read of at most screenWidth * screenHeight bytes,
     * which is 80 * 115 = 9200. On an exception the trace is printed and the buffer keeps its
     * earlier contents.
     */
    private static void loadCodeData(){
        try{
            System.gc();
            InputStream in = GameCanvas.class.getResourceAsStream("/cl");
            System.gc();
            in.read(dataBuffer, 0, screenWidth * screenHeight);
            in.close();
        }catch(Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Every state change restarts frameCount2 at 1, so step-based loaders and blink counters begin
     * again from their first step.
     */
    private static void setState(int newState){
        frameCount2 = 1;
        gameState2 = newState;
        switch(gameState2){
            case 1:
                configureState(1, 0, 0, 0, 0, 0);
            break;
            case 2:
                if(gameMode2 != 4){
                    setLabels(readText(0, 217), readText(0, 217));
                }
                configureState(2, 0, 0, 0, 0, 0);
                lastMenuRow = menuItemLimit;
            break;
            case 3:
                configureState(3, 1, 1, 1, 1, 1);
            break;
            case 8:
                configureState(8, 0, 0, 0, 0, 0);
            break;
            case 11:
                setLabels(readText(0, 217), readText(0, 217));
                resetGame(true);
                // Set again after resetGame, so state 11 begins its steps at 1.
                frameCount2 = 1;
            break;
            default:
        }
    }


    /**
     * Writes data as record 1 of the store, adding it when the store is empty, and closes the
     * store also when the write throws.
     */
    private static void writeRecord(RecordStore store, byte[] data, int length) throws Exception {
        try {
            if(store.getNumRecords() == 0){
                store.addRecord(data, 0, length);
            } else {
                store.setRecord(1, data, 0, length);
            }
        } finally {
            store.closeRecordStore();
        }
    }


    /**
     * Layout: a format byte of 1, then soundSetting, canLoad and musicOn as 0 or 1. Four of the five
     * buffer bytes are written.
     */
    private static void saveSettings(){
        byte[] data = new byte[5];
        int dataIndex = 0;
        data[dataIndex ++] = 1;
        data[dataIndex ++] = (byte) (soundSetting? 1 : 0);
        data[dataIndex ++] = (byte) (canLoad? 1 : 0);
        data[dataIndex ++] = (byte) (musicOn? 1 : 0);
        RecordStore settings;
        try {
            settings = RecordStore.openRecordStore(RECORD_STORE_SETTINGS, true);
            writeRecord(settings, data, dataIndex);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Record layout: a format byte of 1, then 15 stats at two big-endian bytes each, then four
     * flag bytes, then seven player flags, for 42 bytes in all. Only the low 16 bits of each stat
     * are kept, so 300 is stored as 0x01, 0x2C.
     */
    private static void saveGame(){
        byte[] data = new byte[100];
        int dataIndex = 0;
        data[dataIndex ++] = 1;
        data[dataIndex ++] = (byte) ((player.stage & 0xFF00) >> 8);
        data[dataIndex ++] = (byte) (player.stage & 0xff);
        data[dataIndex ++] = (byte) ((player.money & 0xFF00) >> 8);
        data[dataIndex ++] = (byte) (player.money & 0xff);
        data[dataIndex ++] = (byte) ((player.progress & 0xFF00) >> 8);
        data[dataIndex ++] = (byte) (player.progress & 0xff);
        data[dataIndex ++] = (byte) ((player.stat4 & 0xFF00) >> 8);
        data[dataIndex ++] = (byte) (player.stat4 & 0xff);
        data[dataIndex ++] = (byte) ((player.kills & 0xFF00) >> 8);
        data[dataIndex ++] = (byte) (player.kills & 0xff);
        data[dataIndex ++] = (byte) ((player.wins & 0xFF00) >> 8);
        data[dataIndex ++] = (byte) (player.wins & 0xff);
        data[dataIndex ++] = (byte) ((player.calls & 0xFF00) >> 8);
        data[dataIndex ++] = (byte) (player.calls & 0xff);
        data[dataIndex ++] = (byte) ((player.raises & 0xFF00) >> 8);
        data[dataIndex ++] = (byte) (player.raises & 0xff);
        data[dataIndex ++] = (byte) ((player.folds & 0xFF00) >> 8);
        data[dataIndex ++] = (byte) (player.folds & 0xff);
        data[dataIndex ++] = (byte) ((player.handCount & 0xFF00) >> 8);
        data[dataIndex ++] = (byte) (player.handCount & 0xff);
        data[dataIndex ++] = (byte) ((player.shots & 0xFF00) >> 8);
        data[dataIndex ++] = (byte) (player.shots & 0xff);
        data[dataIndex ++] = (byte) ((player.fails & 0xFF00) >> 8);
        data[dataIndex ++] = (byte) (player.fails & 0xff);
        data[dataIndex ++] = (byte) ((player.character & 0xFF00) >> 8);
        data[dataIndex ++] = (byte) (player.character & 0xff);
        data[dataIndex ++] = (byte) ((player.stat14 & 0xFF00) >> 8);
        data[dataIndex ++] = (byte) (player.stat14 & 0xff);
        data[dataIndex ++] = (byte) ((player.actions & 0xFF00) >> 8);
        data[dataIndex ++] = (byte) (player.actions & 0xff);
        data[dataIndex ++] = (byte) (player.newGame? 1 : 0);
        data[dataIndex ++] = (byte) (bossPending? 1 : 0);
        data[dataIndex ++] = (byte) (levelLoaded? 1 : 0);
        data[dataIndex ++] = (byte) (canLoadPrefs? 1 : 0);
        for(int i = 0; i < 7; ++i){
            data[dataIndex++] = (byte) (player.unlocked[i] ? 1 : 0);
        }
        RecordStore levelStore = null;
        try {
            // gameMode 1 saves to the endless store and every other mode saves to the campaign
            // store. loadGame picks its store the same way.
            if(gameMode == 1){
                levelStore = RecordStore.openRecordStore(RECORD_STORE_ENDLESS, true);
            } else {
                levelStore = RecordStore.openRecordStore(RECORD_STORE_CAMPAIGN, true);
            }
            // The store keeps a single record. It is added on first save and overwritten as record
            // 1 afterwards.
            writeRecord(levelStore, data, dataIndex);
        } catch (Exception ex) {
        }
        // Settings are written on every game save, and also when writing the game record failed.
        saveSettings();
    }


    /**
     * Layout: a format byte of 1, the challenge stat and the rating at two bytes each, then three
     * bytes for each non-null entry in players[0..3]. Null entries take no space, so later players
     * move forward. The record is at most 17 bytes long.
     */
    private static void saveProgress(){
        byte[] data = new byte[100];
        int dataIndex = 0;
        data[dataIndex ++] = 1;

        int temp = player.count;
        data[dataIndex ++] = (byte) ((temp & 0xFF00) >> 8);
        data[dataIndex ++] = (byte) (temp & 0xff);
        temp = player.getStake();
        data[dataIndex ++] = (byte) ((temp & 0xFF00) >> 8);
        data[dataIndex ++] = (byte) (temp & 0xff);

        for(int i = 0; i < 4; ++i){
            if(players[i] == null)
                continue;
            temp = players[i].getStake();
            data[dataIndex ++] = (byte) ((temp & 0xFF00) >> 8);
            data[dataIndex ++] = (byte) (temp & 0xff);
            data[dataIndex++] = (byte) (players[i].waiting ? 1 : 0);
        }
        RecordStore levelStore = null;
        try {
            if(gameMode == 1){
                levelStore = RecordStore.openRecordStore(RECORD_STORE_ENDLESS_CHALLENGE, true);
            } else {
                levelStore = RecordStore.openRecordStore(RECORD_STORE_CHALLENGE, true);
            }
            writeRecord(levelStore, data, dataIndex);
        } catch (Exception ex) {
        }
    }


    /**
     * Values are applied only when the format byte is 1. An empty store leaves the current
     * settings unchanged.
     */
    private static void loadSettings(){
        byte[] data = new byte[5];
        RecordStore settings;
        try {
            settings = RecordStore.openRecordStore(RECORD_STORE_SETTINGS, true);
            if(settings.getNumRecords() <= 0){
                settings.closeRecordStore();
                return;
            }
            settings.getRecord(1, data, 0);
            if(data[0] == 1){
                soundSetting  = data[1] == 1;
                canLoad = data[2] == 1;
                musicOn = data[3] == 1;
                settings.closeRecordStore();
            } else {
                settings.closeRecordStore();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Reads the layout written by saveGame in the same order. Each pair of bytes gives back an
     * unsigned value, so 0x01, 0x2C becomes 300, and every stat comes back between 0 and 65535.
     */
    private static void loadGame(){
        byte[] data = new byte[100];
        int dataIndex = 0;
        RecordStore levelStore = null;
        try {
            if(gameMode == 1){
                levelStore = RecordStore.openRecordStore(RECORD_STORE_ENDLESS, true);
            } else {
                levelStore = RecordStore.openRecordStore(RECORD_STORE_CAMPAIGN, true);
            }
            if(levelStore.getNumRecords() > 0){
                levelStore.getRecord(1, data, 0);
                // A record whose first byte is not 1 returns here, so loadSettings further down is
                // not reached either.
                if(data[dataIndex++] != 1){
                    levelStore.closeRecordStore();
                    return;
                }

                player.stage = ((0xFF & data[dataIndex ++]) << 8) | (data[dataIndex ++] & 0xFF);
                player.money = ((0xFF & data[dataIndex ++]) << 8) | (data[dataIndex ++] & 0xFF);
                player.progress = ((0xFF & data[dataIndex ++]) << 8) | (data[dataIndex ++] & 0xFF);
                player.stat4 = ((0xFF & data[dataIndex ++]) << 8) | (data[dataIndex ++] & 0xFF);
                player.kills = ((0xFF & data[dataIndex ++]) << 8) | (data[dataIndex ++] & 0xFF);
                player.wins = ((0xFF & data[dataIndex ++]) << 8) | (data[dataIndex ++] & 0xFF);
                player.calls = ((0xFF & data[dataIndex ++]) << 8) | (data[dataIndex ++] & 0xFF);
                player.raises = ((0xFF & data[dataIndex ++]) << 8) | (data[dataIndex ++] & 0xFF);
                player.folds = ((0xFF & data[dataIndex ++]) << 8) | (data[dataIndex ++] & 0xFF);
                player.handCount = ((0xFF & data[dataIndex ++]) << 8) | (data[dataIndex ++] & 0xFF);
                player.shots = ((0xFF & data[dataIndex ++]) << 8) | (data[dataIndex ++] & 0xFF);
                player.fails = ((0xFF & data[dataIndex ++]) << 8) | (data[dataIndex ++] & 0xFF);
                player.character = ((0xFF & data[dataIndex ++]) << 8) | (data[dataIndex ++] & 0xFF);
                player.stat14 = ((0xFF & data[dataIndex ++]) << 8) | (data[dataIndex ++] & 0xFF);
                player.actions = ((0xFF & data[dataIndex ++]) << 8) | (data[dataIndex ++] & 0xFF);
                player.newGame = data[dataIndex ++] == 1;
                bossPending = data[dataIndex ++] == 1;
                levelLoaded = data[dataIndex ++] == 1;
                canLoadPrefs = data[dataIndex ++] == 1;
                for(int i = 0; i < 7; ++i){
                    player.unlocked[i] = data[dataIndex ++] == 1;
                }
                levelStore.closeRecordStore();
            } else {
                levelStore.closeRecordStore();
            }
        } catch (Exception ex) {
        }
        // Runs after any successful load, and also when the store is empty or an exception was
        // swallowed.
        loadSettings();
    }


    protected final void keyReleased(int keyCode) {
        int keyMask = keyToMask(keyCode);
        // XOR with -1 is a bitwise NOT, so only the released key's bit is cleared from the held
        // mask.
        hitCount &= (keyMask ^ -1);
        GameCanvas.keyMask = 0;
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
            if (tmp[0] != 1) {
                record.closeRecordStore();
                return;
            }
            // The value is big-endian and unsigned: bytes 0x01, 0x2C give 300.
            int score = ((tmp[1] & 255) << 8) | (tmp[2] & 255);
            player.count = score;
            p += 2;
            int best = ((tmp[3] & 255) << 8) | (tmp[4] & 255);
            player.setStake(best);
            p += 2;
            // Only non-null slots consume bytes, each taking a 16-bit value and a flag byte. The
            // record layout therefore depends on which slots exist when it is read.
            for (int i = 0; i < 4; i++) {
                if (players[i] != null) {
                    players[i].setStake(((tmp[p] & 255) << 8) | (tmp[p + 1] & 255));
                    p += 2;
                    players[i].waiting = tmp[p++] == 1;
                }
            }
            record.closeRecordStore();
        } catch (Exception e) {
        }
    }


    private static void startNewGame() {
        // loadGame may overwrite soundSetting, so the current value is kept across the load.
        boolean soundBefore = soundSetting;
        loadGame();
        soundSetting = soundBefore;
        player = null;
        player = new Player(readText(0, 202), 0, false);
        levelLoaded = false;
        bossPending = false;
        player.stage = 0;
        player.handCount = 0;
        player.newGame = true;
        // This saved state is exactly what isFreshStart tests for.
        saveGame();
    }


    private static boolean isFreshStart() {
        boolean b = false;
        loadGame();
        if (player.stage == 0 && player.handCount == 0 && player.newGame) {
            b = true;
        }
        return b;
    }


    private static void drawTitleMenu() {
        int i;
        if (needsFullRedraw) {
            // Rows are 10 pixels apart, so row 3's highlight bar starts at titleMenuY + 32.
            fillRectColored(0, (titleMenuY + 2) + 10 * menuRow, 128, 9, colorsA[2]);
            largeFont.setPalette(4);
            largeFont.drawString(graphics, readText(0, 174), 64, buttonX, 1);
            for (i = 0; i < 8; i++) {
                if (menuRow == i) {
                    smallFont.setPalette(5);
                } else {
                    smallFont.setPalette(0);
                }
                smallFont.drawString(graphics, readText(0, menuTextIds[i]), 10, buttonWidth2 + 2 + 10 * i, 4);
            }
        } else if (isTitleShown) {
            fillRectColored(0, (titleMenuY + 2) + 10 * menuRow, 128, 9, colorsA[2]);
            fillRectColored(0, (titleMenuY + 2) + 10 * previousMenuRow, 128, 9, 1513268);
            smallFont.setPalette(0);
            smallFont.drawString(graphics, readText(0, menuTextIds[previousMenuRow]), 10, buttonWidth2 + 2 + 10 * previousMenuRow, 4);
            smallFont.setPalette(5);
            smallFont.drawString(graphics, readText(0, menuTextIds[menuRow]), 10, buttonWidth2 + 2 + 10 * menuRow, 4);
        }
    }


    private static void drawOptionMenu() {
        int i;
        if (needsFullRedraw) {
            fillRectColored(0, highlightY + 10 * menuRow, 128, 9, colorsA[2]);
            largeFont.drawString(graphics, readText(0, 171), 64, optionsTitleY, 1);
            for (i = firstMenuRow; i <= lastMenuRow; i++) {
                if (menuRow == i) {
                    smallFont.setPalette(5);
                } else {
                    smallFont.setPalette(0);
                }
                // A -1 in column 0 marks a row with no value text. bufferSizes[i] picks which of
                // the row's text ids is shown.
                if (hudLayout[i][0] != -1) {
                    String s;
                    if (menuRow == i) {
                        s = readText(0, hudLayout[i][bufferSizes[i]]);
                    } else {
                        s = readText(0, hudLayout[i][bufferSizes[i]]);
                    }
                    smallFont.drawString(graphics, s, 108, optionsY + 10 * i, 1);
                }
                if (menuRow == 0) {
                    smallFont.setPalette(5);
                } else {
                    smallFont.setPalette(0);
                }
                smallFont.drawString(graphics, readText(0, effectIds[0]), 5, optionsY, 4);
                if (menuRow == 1) {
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
            previousMenuRow %= 2;
            fillRectColored(0, highlightY + 10 * menuRow, 128, 9, colorsA[2]);
            fillRectColored(0, highlightY + 10 * previousMenuRow, 128, 9, 1513268);
            if (menuRow == 0) {
                fillRectColored(0, highlightY + 10 * menuRow, 128, 9, colorsA[2]);
            }
            smallFont.setPalette(0);
            if (hasSaveA && hasSaveB) {
                smallFont.setPalette(3);
            }
            smallFont.drawString(graphics, readText(0, effectIds[previousMenuRow]), 5, optionsY + 10 * previousMenuRow, 4);
            if (hudLayout[previousMenuRow][0] != -1) {
                smallFont.drawString(graphics, readText(0, hudLayout[previousMenuRow][bufferSizes[previousMenuRow]]), 108, optionsY + 10 * previousMenuRow, 1);
            }
            smallFont.setPalette(5);
            smallFont.drawString(graphics, readText(0, effectIds[menuRow]), 5, optionsY + 10 * menuRow, 4);
            if (hudLayout[menuRow][0] != -1) {
                smallFont.drawString(graphics, readText(0, hudLayout[menuRow][bufferSizes[menuRow]]), 108, optionsY + 10 * menuRow, 1);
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
        GameCanvas.keyMask = keyMask;
        // 0x4020 combines the masks of key code -5 and key '5'; either one leaves state 14.
        if (gameState2 == 14 && (keyMask & 0x4020) != 0) {
            setState((byte) 0);
            setState(2);
        }
    }


    /**
     * Repeats are ignored. A held key stays set in hitCount until it is released.
     */
    protected final void keyRepeated(int keyCode) {
    }


    private static void clearScreen() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, layoutWidth, layoutHeight);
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
            InputStream in = GameCanvas.class.getResourceAsStream(strName);
            System.gc();
            // The header values are little-endian, low byte first. This differs from the
            // big-endian save record.
            cursorX = in.read() & 255;
            cursorX += (in.read() & 255) << 8;
            resourceOffsets = new int[cursorX];
            for (int j = 0; j < cursorX; j++) {
                resourceOffsets[j] = in.read() & 255;
                resourceOffsets[j] += (in.read() & 255) << 8;
                resourceOffsets[j] += (in.read() & 255) << 16;
                resourceOffsets[j] += (in.read() & 255) << 24;
            }
            pixelData = new byte[cursorX][];
            // The last offset only marks the end of the data, so a pack of count entries yields
            // count - 1 blobs. Each blob's size is the difference between neighbouring offsets,
            // and blobs are read back to back in table order.
            for (int j = 0; j < cursorX - 1; j++) {
                int resourceSize = resourceOffsets[j + 1] - resourceOffsets[j];
                if (resourceSize > 0) {
                    pixelData[j] = new byte[resourceSize];
                    for (int off = 0, n; off < resourceSize; off += n) {
                        if ((n = in.read(pixelData[j], off, resourceSize - off)) < 0) {
                            break;
                        }
                    }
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
        pixelData = null;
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
            if (textBlocks[id][i] == 0) {
                count++;
            }
        }
        spriteData[id] = new short[count];
        int n = 0;
        for (int i2 = 0; i2 < textBlocks[id].length; i2++) {
            if (textBlocks[id][i2] == 0) {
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
                e2.printStackTrace();
                return null;
            }
            return wrapText(tmp.replace('\n', ' '), 28);
        }
    }


    private static void pushClip() {
        int i;
        // The stack has 10 slots. When stepCounter reaches 9, the oldest clip is dropped and it is
        // lowered before the push so the write stays inside the array.
        if (stepCounter == 9) {
            for (i = 0; i < 9; i++) {
                System.arraycopy(clipStack[i + 1], 0, clipStack[i], 0, 6);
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
        setClipRect(0, 0, layoutWidth, layoutHeight);
        graphics.setColor(1513268);
        // Passing -1 fills with the colour set on the line above. That colour stays set when the
        // method returns.
        fillRectColored(0, 0, layoutWidth, layoutHeight, -1);
        fillRectColored(0, 0, 1, 1, 0);
        fillRectColored(0, 128, 1, 1, 0);
    }


    private static void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }


    private static void changeMode(int mode) {
        currentStep = mode;
        frameStep = 0;
        keyMask = 0;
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
                if (menuState == 4 && (actionMenu == 8 || actionMenu == 5)) {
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
                potSize = 0;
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
                potSize = 0;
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
            if (!bonusRound && !players[humanSeat].folded && !aborted && !flagged) {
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
            setLabels(readText(0, 217), readText(0, 215));
        }
    }


    private static void setScroll(int stringToDraw) {
        scrollOffset = stringToDraw;
        // A new scroll target restarts its frame delay.
        delayFrames = 0;
    }


	// Collects four key presses and applies the cheat that matches them, if any.
	private static boolean checkCombo() {
		// A key value of -1 empties the buffer. It never completes a code.
		if (lastKey == -1) {
			for (int i = 0; i < 4; i++)
				comboKeys[i] = -1;
			return false;
		}
		int i;
		for (i = 0; i < 4; i++) {
			if (comboKeys[i] == -1) {
				comboKeys[i] = lastKey;
				break;
			}
		}

		// i is the slot just filled, so the code check runs only on the fourth key; the buffer is
		// then cleared whether or not a code matched.
		if (i == 3) {

			boolean flag = false;
			for (int j = 0; j < 6; j++) {
				if (comboKeys[0] == comboCodes[j][0] && comboKeys[1] == comboCodes[j][1]
						&& comboKeys[2] == comboCodes[j][2] && comboKeys[3] == comboCodes[j][3]) {
					switch (j) {
					case 0:
						// Seats 0 to 3 are the opponents, because humanSeat is 4 once a round is
						// loaded.
						for (int l = 0; l < 4; l++) {

							players[humanSeat].addStake(players[l].getStake());

							players[l].setStake(0);
						}

						setPhase(1);
						flag = true;
						break;
					case 1:
						// Every opponent folds, and the hand closes with the player alone in it.
						for (int i1 = 0; i1 < 4; i1++)
							players[i1].folded = true;

						announceRound = true;
						delayStart = System.currentTimeMillis();
						setPhase(16);
						flag = true;
						break;
					case 2:
						players[humanSeat].setStake(0);
						setPhase(1);
						flag = true;
						break;
					case 3:
						// This code returns false, so the key that completed it is still handled
						// by the caller.
						hudToggled = !hudToggled;
						if (!hudToggled)
							needsFullRedraw = true;
						break;
					case 4:
						for (int j1 = 0; j1 < 4; j1++) {

							players[humanSeat].addStake(players[j1].getStake());
							players[j1].setStake(0);
						}

						if (bonusRound)
							changeMode(11);
						else
							setPhase(1);
						flag = true;
						break;
					case 5:
						// The seat drawn here, 0 to 3, keeps its stake. Every other opponent's
						// stake goes to the player.
						int l1 = Math.abs(random.nextInt() % 4);
						for (int k1 = 0; k1 < 4; k1++)
							if (l1 != k1) {
								players[humanSeat].addStake(players[k1].getStake());
								players[k1].setStake(0);
							}

						setPhase(1);
						flag = true;
						break;
					}
					break;
				}
			}

			for (int k = 0; k < 4; k++)
				comboKeys[k] = -1;

			return flag;
		} else {
			return false;
		}
	}


	private static void resetState() {
		// The table starts at its loader, currentState 1, from step 0. currentState is set as well:
		// a table left from the pause menu keeps currentState 3, and updateFrame holds a pending
		// load (currentStep 1) while currentState is 3.
		changeMode(1);
		currentState = 1;
		loadStep = 0;
		// delayFrames of 1 restarts the transition delay count in updateFrame.
		delayFrames = 1;
		needsFullRedraw = true;
	}


	private static void loadResources4() {
		if (bottomIcon == null) {
			bottomIcon = new Sprite2();
			bottomIcon.load(getResourceBytes(12), 0, true);
		}
		if (buttonLeft == null) {
			buttonLeft = new Sprite2();
			buttonLeft.flipped = true;
			buttonLeft.load(getResourceBytes(13), 0, true);
		}
		// This picks one of eight table layouts, 0 to 7.
		tableVariant = Math.abs(random.nextInt() % 8);
	}


	// Performs one step of loading a round; each call advances loadStep by one.
	private void runStep() {
		switch (loadStep) {
		case 0:
			break;

		case 1:
			runGc();
			setLabels(readText(0, 217), readText(0, 217));
			dealSpeed = 12;
			hintShown = false;
			showHint = false;
			labelBlinking = false;
			forceReveal = false;
			revealRequested = false;
			activeSeat = 0;
			firstUnit = activeSeat;
			highlightIndex = -1;
			selectedAction = -1;
			awaitingMove = false;
			currentScene = -1;
			turnCounter = 0;
			minBet = 50;
			// Timers are kept only for the playerTotal - 1 opponents.
			for (int i = 0; i < playerTotal - 1; i++) {
				opponentTimers[i] = 600;
				opponentDone[i] = false;
			}
			roundStarted = false;
			actionDone = false;
			choiceMade = false;
			turnDone = false;
			roundOver = false;
			pot = 0;
			lastBlinkTime = 0L;
			blinkFrame = 0;
			bonusCounter = 0;
			dealFinished = false;
			showdown = false;
			blinkCounter = 0;
			blinkUp = true;
			currentSignState = -1;
			frameStart = 0L;
			hudToggled = false;
			for (int i = 0; i < 4; i++)
				comboKeys[i] = -1;
			break;

		case 2:
			for (int seat = 0; seat < 4; seat++) {
				// Only empty seats are filled, so an opponent kept from an earlier round keeps its
				// character.
				if (players[seat] == null) {
					int character;
					if (playMode != careerMode) {
						if (bonusRound && seat == 0) {
							character = -1;
							// The boss seat takes the first unlocked character not yet used as a
							// boss, skipping 1 and 4. If every such character has been used, one
							// is drawn at random. That retry loop needs at least one unlocked
							// character other than 1 and 4.
							for (int candidate = 0; candidate < 7; candidate++) {
								if (player.unlocked[candidate] && !player.usedAsBoss[candidate]
										&& candidate != 1 && candidate != 4) {
									player.usedAsBoss[candidate] = true;
									character = candidate;
									break;
								}
							}
							if (character == -1) {
								do {
									character = Math.abs(random.nextInt()) % 7;
								} while (!player.unlocked[character] || character == 1 || character == 4);
							}
							// The boss seat is the one whose animation the duel plays.
							activeIndex = seat;
						} else if (seat != 0 && seat != 3) {
							character = -1;
							for (int k = 0; k < 2; k++) {
								if (player.unlocked[innerCharacters[k]]
										&& !player.usedAsOpponent[innerCharacters[k]]) {
									player.usedAsOpponent[innerCharacters[k]] = true;
									character = innerCharacters[k];
									break;
								}
							}
							// The random fallback stops seat 2 from repeating the character at
							// seat 1.
							if (character == -1) {
								do {
									character = innerCharacters[Math.abs(random.nextInt()) % 2];
								} while (!player.unlocked[character]
										|| seat != 1 && players[1].character == character);
							}
						} else {
							character = -1;
							for (int k = 0; k < 3; k++) {
								if (player.unlocked[outerCharacters[k]]
										&& !player.usedAsOpponent[outerCharacters[k]]) {
									player.usedAsOpponent[outerCharacters[k]] = true;
									character = outerCharacters[k];
									break;
								}
							}
							// The random fallback stops seat 3 from repeating the character at
							// seat 0.
							if (character == -1) {
								do {
									character = outerCharacters[Math.abs(random.nextInt()) % 3];
								} while (!player.unlocked[character]
										|| seat != 0 && players[0].character == character);
							}
						}
					} else {
						character = stageCharacters[player.stage][seat];
					}
					// Later overrides win. The stage table comes first, then the career boss for
					// the stage, then the forced character on the boss level.
					if (bossPending && playMode == careerMode) {
						character = bossCharacters[player.stage];
					}
					if (forcedCharacter != -1 && currentLevel == bossLevel && bonusRound) {
						character = forcedCharacter;
					}
					int type = characterTypes[character];
					addHand(new Player("", type, true));
					players[seat].character = character;
					players[seat].name = readText(0, nameTextIds[character]);
					// The description text is read, but its result is not used here.
					readText(0, descriptionTextIds[character]);
					int variant = Math.abs(random.nextInt()) % variantCounts[character];
					players[seat].variant = variants[character][variant];
					players[seat].out = false;
					// Outside career mode every opponent starts with 500.
					players[seat].setStake(playMode == careerMode ? stageStakes[player.stage] : 500);
				}
			}
			break;

		case 3: {
			// The human player always sits in slot 4, after the four opponents.
			humanSeat = 4;
			if (players[humanSeat] == null)
				addHand(player);
			players[humanSeat].out = false;
			int stake = playMode == careerMode ? stageStakes[player.stage] : 500;
			players[humanSeat].setStake(stake);
			players[humanSeat].bet = 0;
			if (playMode == careerMode) {
				players[humanSeat].bet = 0;
				if (bossPending) {
					bonusRound = true;
					// The boss sits in seat 0, whose animation the duel plays (handleState sets
					// the same when the duel follows the stage's table).
					activeIndex = 0;
				}
			} else if (players[humanSeat].money > stake) {
				players[humanSeat].money -= stake;
			} else {
				players[humanSeat].money = 0;
			}
			for (int seat = 0; seat < 4; seat++) {
				if (!bonusRound) {
					players[seat].finish();
				} else if (bonusRound && seat != 0) {
					players[seat].out = true;
					players[seat].setStake(0);
				}
			}
			if (playMode == careerMode) {
				// In career mode the stake is charged only when the stage starts, not when a
				// loaded stage is reloaded.
				if (levelLoaded) {
					loadProgress();
				} else {
					if (players[humanSeat].money > stake) {
						players[humanSeat].money -= stake;
					} else {
						players[humanSeat].money = 0;
					}
					saveProgress();
				}
			}
			for (int i = 0; i < 3; i++)
				chipValues[i] = stake / chipDivisors[i];

			updateMessage();
			break;
		}

		case 4:
			// A boss round loads from pack "/3", while a normal table loads from "/2".
			if (bonusRound) {
				if (badgeSprite != null)
					badgeSprite = null;
				loadResource("/3");
				buttonCancel = new Sprite2();
				buttonCancel.load(getResourceBytes(1), 0, true);
				clearResources();
				break;
			}
			if (buttonDown != null)
				buttonDown = null;
			loadResource("/2");
			loadResources4();
			for (int seat = 0; seat < 4; seat++) {
				buttons[seat] = new Sprite2();
				// Seats 2 and 3 are drawn mirrored.
				if (seat == 3 || seat == 2)
					buttons[seat].flipped = true;
				buttons[seat].load(getResourceBytes(seatResources[players[seat].character]), 0, false);
			}
			buttons[4] = new Sprite2();
			buttons[4].load(getResourceBytes(11), 0, false);
			clearResources();
			break;

		case 5:
			// This runs in boss mode every time. In career mode outside a boss round, it runs only
			// when a notice is pending or the stage is not yet loaded. In other modes it never
			// runs.
			if ((playMode != careerMode || bonusRound || player.newGame || !levelLoaded)
					&& (playMode == careerMode || bonusRound)) {
				loadResource("/3");
				for (int seat = 0; seat < 4 && (!bonusRound || seat == 0); seat++) {
					int resource = faceResources[players[seat].character];
					cardImages[seat] = new Sprite2();
					cardImages[seat].load(getResourceBytes(resource), 0, true);
					if (!bonusRound) {
						// The sizes are kept in bytes, so a face must be at most 127 pixels per
						// side. The pixels are copied out so that the sprite itself can be
						// dropped.
						cardWidths[seat] = (byte) cardImages[seat].getWidth(0);
						cardHeights[seat] = (byte) cardImages[seat].getHeight(0);
						cardPixels[seat] = new short[cardWidths[seat] * cardHeights[seat]];
						System.arraycopy(cardImages[seat].getPixels(0, 0), 0, cardPixels[seat], 0,
								cardPixels[seat].length);
						cardImages[seat] = null;
					} else {
						animations[seat] = new Sprite(cardImages[seat]);
					}
				}
				clearResources();
			}
			if (!bonusRound) {
				loadResources4();
			}
			break;

		case 6:
			if (bonusRound) {
				loadResource("/3");
				badgeSprite = null;
				buttonDown = new Sprite2();
				buttonDown.load(getResourceBytes(0), 0, false);
				clearResources();
			}
			if (boardImage == null) {
				loadResource("/2");
				boardImage = new Sprite2();
				boardImage.load(getResourceBytes(0), 0, false);
			}
			// The card sheet is loaded once and kept, but the card sprite over it is rebuilt every
			// round.
			animator = new Sprite(boardImage);
			if (!bonusRound) {
				buttonDown = null;
				if (loadedLevel == null)
					loadResource("/2");
				badgeSprite = new Sprite2();
				badgeSprite.load(getResourceBytes(3), 0, false);
			}
			break;

		case 7:
			if (buttonUp == null) {
				if (loadedLevel == null)
					loadResource("/2");
				buttonUp = new Sprite2();
				buttonUp.load(getResourceBytes(2), 0, false);
			}
			break;

		case 8:
			// Fonts are loaded once and kept, but only if both are present.
			if (buttonFace != null && buttonLabel != null) {
				break;
			}
			if (loadedLevel == null)
				loadResource("/2");
			buttonFace = new Sprite2();
			buttonFace.loadFrames(getResourceBytes(4), 0);
			buttonLabel = new Sprite2();
			buttonLabel.loadFrames(getResourceBytes(5), 0);
			break;

		case 9:
			if (buttonBack == null) {
				if (loadedLevel == null)
					loadResource("/2");
				buttonBack = new Sprite2();
				buttonBack.load(getResourceBytes(1), 0, false);
			}
			clearResources();
			break;

		case 10:
			loadResource("/6");
			// In a boss round only seat 0 has a portrait.
			for (int seat = 0; seat < (bonusRound ? 1 : 4); seat++) {
				bullets[seat] = new Sprite2();
				int resource = portraitResources[players[seat].character];
				bullets[seat].loadFrames(getResourceBytes(resource), 0);
			}
			clearResources();
			frameStep = 0;
			needsFullRedraw = false;
			// The extra step lands on 12 instead of 11; both values reach the default branch.
			if (fastLoad) {
				loadStep++;
			}
			break;

		default:
			if (playMode == careerMode && !bonusRound) {
				if (player.newGame) {
					changeMode(5);
					player.newGame = false;
				} else if (!levelLoaded) {
					changeMode(6);
				} else {
					changeMode(2);
				}
			} else {
				changeMode(2);
			}
			setPhase(1);
			// This relies on buttonUp having been loaded in step 7.
			buttonUp.cacheFrame(0);
			// Set to -1 so the increment at the end of this method leaves loadStep at 0.
			loadStep = -1;
			loaded = true;
			freeCaches();
			for (int i = 0; i < 5; i++) {
				// All five table slots start empty with -1, as does the player's two-card
				// selection.
				slotCards[slotIndices[i]] = -1;
			}
			players[humanSeat].cardRanks[0] = -1;
			players[humanSeat].cardRanks[1] = -1;
			break;
		}
		System.gc();
		loadStep++;
	}


	// Adds the card for lastIndex (suit, rank and deck taken from the index) to the current player's hand.
	private static void dealNextCard() {
		if (lastIndex == 0) {
			players[humanSeat].clearHand();
		}
		// Indices 0 to 207 cover four 52-card decks; index 57 gives suit 1, rank 14 % 13 = 1 and
		// deck 1. Past 207 nothing is dealt and lastIndex stops advancing.
		if (lastIndex >= 0 && lastIndex < 208) {
			Player.dealSuit = lastIndex % 4;
			Player.dealRank = lastIndex / 4 % 13;
			Player.dealDeck = lastIndex / 52;
			players[humanSeat].addCard();
			lastIndex++;
		}
	}


	private void updateFrame() {
		if (currentStep != 1 || currentState != 3) {
			if (currentState == 2) {
				drawFormattedValueFrame();
			}
			// A pending currentState change waits scrollOffset frames. In currentState 2 key 0x10000 cuts the wait
			// short. Going from currentState 3 to currentState 1 skips the wait.
			if (delayFrames <= scrollOffset && (currentState != 2 || (keyMask & 0x10000) == 0)) {
				delayFrames++;
				return;
			}
			frameStep++;
			menuState = cameraY;
			currentState = currentStep;
		}
		switch (currentState) {
		case 1:
			runStep();
			return;
		case 2:
			updatePlaying();
			return;
		case 3:
			handleInput3();
			return;
		case 5:
			checkTimer();
			return;
		case 6:
			resetBoard();
			return;
		case 7:
			handleRound();
			return;
		case 9:
			handleInput();
			return;
		case 10:
			handleState();
			return;
		case 11:
			handleKeyPress();
			return;
		case 13:
			loadLevelData();
			break;
		case 14:
		case 15:
			handleMenu();
			return;
		default:
			break;
		}
	}


	private void updatePlaying() {
		setLabels(readText(0, 217), readText(0, 215));
		// The pause menu cannot open on the first frame of the currentState or during the summary
		// substate 11.
		if ((keyMask & 0x10000) != 0 && frameStep > 0 && menuState != 11) {
			freeCaches();
			if (bonusRound) {
				fillRectColored(0, 152, 10, 8, 1106047);
			} else {
				fillRectColored(0, 152, 10, 8, 34398);
			}
			changeMode(3);
			setMenuIndex(0);
			menuPage = 2;
			setState((byte) 9);
			return;
		}
		if (keyWasReleased) {
			keyWasReleased = false;
			if (checkCombo())
				return;
		}
		// The label cycles through four frames, 0 to 3, advancing at most once every 200 ms.
		if (labelBlinking && System.currentTimeMillis() - lastBlinkTime > 200L) {
			readText(0, blinkTextIds[blinkFrame]);
			blinkFrame = blinkFrame == 3 ? 0 : blinkFrame + 1;
			lastBlinkTime = System.currentTimeMillis();
		}
		// Cards can be revealed only once the player has folded or a reveal is forced, never in a
		// boss round, and never in the listed substates.
		if ((keyMask & 0x2040) != 0 && (players[humanSeat].folded || forceReveal) && menuState != 5
				&& menuState != 1 && menuState != 2 && menuState != 8 && menuState != 10 && menuState != 16
				&& !bonusRound) {
			labelBlinking = true;
			labelShown = true;
			forceReveal = false;
			setLabels(readText(0, 217), readText(0, 215));
			readText(0, blinkTextIds[0]);
			animator.visible = false;
			revealRequested = true;
			lastBlinkTime = System.currentTimeMillis();
		}
		switch (menuState) {
		case 1:
			updateTurn();
			return;
		case 2:
			beginTurn();
			return;
		case 3:
			advanceStage();
			return;
		case 4:
			handleInput5();
			return;
		case 5:
			updateRound();
			return;
		case 6:
			resetScores(activeSeat);
			return;
		case 7:
			handleAction();
			return;
		case 8:
			handleRevealInput();
			return;
		case 10:
			handleRoundEnd();
			return;
		case 11:
			handleSummary();
			return;
		case 12:
			return;
		case 14:
			animateMeter();
			return;
		case 15:
			advanceWaitingPlayer();
			break;
		case 16:
			prepareRound();
			return;
		default:
			break;
		}
	}


	private static void checkTimer() {
		if ((keyMask & 0x4020) != 0) {
			needsFullRedraw = true;
			changeMode(6);
		}
	}


	private static void resetBoard() {
		if ((keyMask & 0x4020) != 0) {
			for (int i = 0; i < 5; i++) {
				// All five seats, the player included, restart with the stage stake. The face
				// pixels are dropped so that step 5 reloads them.
				players[i].setStake(stageStakes[player.stage]);
				players[i].folded = false;
				players[i].out = false;
			}

			for (int i = 0; i < 4; i++)
				cardPixels[i] = null;

			bossPending = false;
			// levelLoaded is set before saving so that the saved game records the stage as
			// started.
			levelLoaded = true;
			saveGame();
			saveProgress();
			changeMode(2);
		}
	}


	private static void handleRound() {
		if (frameStep == 1)
			needsFullRedraw = true;
		if (playMode != quickMode && playMode != practiceMode) {
			if ((keyMask & 0x10000) != 0) {
				if (bonusRound) {
					player.stage++;
					levelLoaded = false;
					// Winning the boss of stage 4 moves the stage to 5, which ends the career in
					// mode 11. Any other boss win loads the next stage from step 0.
					if (player.stage == stageCount) {
						needsFullRedraw = true;
						changeMode(11);
					} else {
						freeCaches();
						changeMode(1);
						resetGame(true);
						loadStep = 0;
						bonusRound = false;
					}
					bossPending = false;
					levelLoaded = false;
				} else {
					changeMode(10);
				}
				player.bet = 0;
				// The stake left on the table goes back into the player's money before saving.
				player.money += player.getStake();
				saveGame();
				saveProgress();
			}
		} else if ((keyMask & 0x10000) != 0) {
			if (playMode != careerMode) {
				// At most one character is unlocked per round. It is the lowest index whose score
				// threshold has been reached.
				for (int i = 0; i < 7; i++) {
					if (player.money >= unlockScores[i] && !player.unlocked[i]) {
						newUnlock = i;
						player.unlocked[newUnlock] = true;
						// The unlock screen (state 13) shows the new character before the menu.
						changeMode(13);
						break;
					}
				}
			}
			player.money += player.getStake();
			saveGame();
			if (currentStep != 13) {
				freeCaches();
				setState(11);
				return;
			}
		}
	}


	private static void handleMenu() {
		setLabels(readText(0, 217), readText(0, 213));
		if ((keyMask & 0xd04) != 0) {
			// Any of these keys flips the choice between confirm and cancel. confirmed is the
			// answer drawPrompt highlights, and isTitleShown makes it redraw the two buttons.
			confirmed = !confirmed;
			isTitleShown = true;
			return;
		}
		if ((keyMask & 0x14020) != 0) {
			if (confirmed) {
				resetGame(true);
				freeCaches();
				if (previousScreen != 3)
					setState(12);
				changeMode(1);
				currentState = 1;
				loadStep = 0;
				playMode = quickMode;
				return;
			}
			forcedCharacter = -1;
			freeCaches();
			setState(11);
		}
	}


	private static void handleInput() {
		if (frameStep == 1) {
			needsFullRedraw = true;
			players[humanSeat].bet = 0;
		}
		if ((keyMask & 0x4000) == 0 && (keyMask & 0x20) == 0 && (keyMask & 0x10000) == 0) {
			if (keyMask != 0) {
				// Unlike handleMenu, these keys set the choice to a fixed value instead of
				// flipping it.
				if (!confirmed && ((keyMask & 0x400) != 0 || (keyMask & 4) != 0)) {
					confirmed = true;
					isTitleShown = true;
					return;
				}
				if (confirmed && ((keyMask & 0x800) != 0 || (keyMask & 0x100) != 0)) {
					confirmed = false;
					isTitleShown = true;
				}
			}
		} else {
			if (!confirmed) {
				forcedCharacter = -1;
				freeCaches();
				setState(11);
				return;
			}
			if (playMode == quickMode || playMode == practiceMode) {
				resetGame(true);
				freeCaches();
				changeMode(1);
				currentState = 1;
				loadStep = 0;
				return;
			}
			resetGame(true);
			bonusRound = false;
			bossPending = false;
			// A career restart clears the stage flags so that step 3 charges the stake again, and
			// the cleared currentState is saved.
			levelLoaded = false;
			freeCaches();
			changeMode(1);
			currentState = 1;
			loadStep = 0;
			if (playMode == careerMode) {
				levelLoaded = false;
				saveGame();
				return;
			}
		}
	}


    // Staged loading: each call performs the step selected by frameStep
    private static void handleState() {
        System.gc();
        switch (frameStep) {
            case 1: {
                freeCaches();
                setLabels(
                        readText(0, 217),
                        readText(0, 217));
                removeHand(0);
                int cardType = characterTypes[bossCharacters[player.stage]];
                Player target;
                addHand(
                        target = new Player("", cardType, true));
                break;
            }
            case 2: {
                players[0].character = bossCharacters[player.stage];
                players[0].name = readText(0, nameTextIds[bossCharacters[player.stage]]);
                readText(0, descriptionTextIds[bossCharacters[player.stage]]);
                // Picks one of the variantCounts entries for the selected slot at random. That
                // index selects the column of variants used as the pick.
                int variant = Math.abs(random.nextInt()) % variantCounts[bossCharacters[player.stage]];
                players[0].variant = variants[bossCharacters[player.stage]][variant];
                players[0].out = false;
                // Under actionB the speed comes from dealCosts for the current selection;
                // otherwise it is 500. Seat 0 and humanSeat always get the same speed.
                players[0].setStake(playMode == actionB
                        ? dealCosts[player.stage]
                        : 500);
                players[humanSeat].out = false;
                players[humanSeat].setStake(playMode == actionB
                        ? dealCosts[player.stage]
                        : 500);
                // Saving with bossPending set lets a continued career return to this duel.
                bossPending = true;
                saveGame();
                saveProgress();
                break;
            }
            case 3: {
                // Drops every sprite, pixel buffer and image reference before collecting, so step
                // 4 has room to allocate the card sprite.
                allowAttack = false;
                backgroundImage = null;
                badgeSprite = null;
                for (int i = 0; i < 5; ++i) {
                    buttons[i] = null;
                }
                for (int i = 0; i < 4; ++i) {
                    animations[i] = null;
                    cardImages[i] = null;
                    cardPixels[i] = null;
                    bullets[i] = null;
                }
                System.gc();
                break;
            }
            case 4: {
                // The resource must be loaded here, one step before step 5 reads bytes from it at
                // the card's offset.
                loadResource("/3");
                cardImages[0] = null;
                cardImages[0] = new Sprite2();
                System.gc();
                break;
            }
            case 5: {
                System.gc();
                int offset = faceResources[bossCharacters[player.stage]];
                cardImages[0].load(getResourceBytes(offset), 0);
                break;
            }
            case 6: {
                System.gc();
                setLabels(
                        readText(0, 217),
                        readText(0, 216));
                animations[0] = new Sprite(cardImages[0]);
                activeIndex = 0;
                clearResources();
                needsFullRedraw = true;
                break;
            }
        }
        // Only reachable after the last loading step. It switches to mode 1, resets loadStep
        // and saves with levelLoaded and bossPending set.
        if (frameStep > 6 && (keyMask & 65536) != 0) {
            resetGame(false);
            bonusRound = true;
            freeCaches();
            changeMode(1);
            loadStep = 0;
            levelLoaded = true;
            bossPending = true;
            saveGame();
            saveProgress();
        }
    }


    /**
     * The first 65536 press after step 1 only forces a redraw while music is on. A second press
     * moves to state 11. Reaching step 1 again re-arms this.
     */
    private void handleKeyPress() {
        if (frameStep == 1) {
            needsFullRedraw = true;
            firstFrame = true;
        }
        if ((keyMask & 65536) != 0) {
            if (musicOn && firstFrame) {
                firstFrame = false;
                needsFullRedraw = true;
                return;
            }
            setState(11);
            busy = true;
            freeCaches();
        }
    }


    private static void loadLevelData() {
        if (frameStep == 1) {
            cardImages[0] = new Sprite2();
            loadResource("/3");
            int offset = faceResources[newUnlock];
            cardImages[0].load(getResourceBytes(offset), 0, false);
            clearResources();
            // Width and height are kept as bytes, so the card must be at most 127 pixels in each
            // direction. The pixel buffer is width times height shorts.
            cardWidths[0] = (byte) cardImages[0].getWidth(0);
            cardHeights[0] = (byte) cardImages[0].getHeight(0);
            cardPixels[0] = new short[cardWidths[0] * cardHeights[0]];
            short[] pixels;
            System.arraycopy(pixels = cardImages[0].getPixels(0, 0), 0, cardPixels[0], 0,
                    cardPixels[0].length);
            // Only the copied pixels are kept; the sprite is dropped so its memory can be
            // reclaimed.
            cardImages[0] = null;
            needsFullRedraw = true;
        }
        if ((keyMask & 65536) != 0) {
            setState(11);
        }
    }


    private void applyScene() {
        // Repeated calls with the same street do nothing, so each scene's deal runs once per
        // change.
        if (currentScene == street) {
            return;
        }
        currentScene = street;
        switch (street) {
            case 1: {
                postBlinds();
                dealHoleCards();
                break;
            }
            case 2: {
                drawCard();
                dealFlop();
                break;
            }
            case 3: {
                drawCard();
                dealTurn();
                break;
            }
            case 4: {
                drawCard();
                dealRiver();
                break;
            }
        }
        // Every scene except 1 resets lastIndex and then deals the first 35 of its 208 steps.
        if (street != 1) {
            lastIndex = 0;
            for (int step = 0; step < 35; ++step) {
                dealNextCard();
            }
        }
    }


    private void handleInput2() {
        int count = 0;
        allowAttack = false;
        // While bonusFlag is set, input answers a two-choice prompt. Keys 16/4096 choose down,
        // 64/8192 choose up, and 16384/32 confirm.
        if (bonusFlag) {
            if ((keyMask & 16) != 0 || (keyMask & 4096) != 0) {
                drawDown = true;
                isTitleShown = true;
                return;
            }
            if ((keyMask & 64) != 0 || (keyMask & 8192) != 0) {
                isTitleShown = true;
                drawDown = false;
                return;
            }
            if ((keyMask & 16384) != 0 || (keyMask & 32) != 0) {
                needsFullRedraw = true;
                // A prompt opened by button 6 takes its result from column 3 of the move table.
                // The row is actionMenu - 1, so actionMenu must be at least 1.
                if (gameOver) {
                    gameOver = false;
                    if (drawDown) {
                        if (gameMode == 1) {
                            actionResult = hardMoveTable[actionMenu - 1][3];
                        } else {
                            actionResult = easyMoveTable[actionMenu - 1][3];
                        }
                        dealDone = true;
                    } else {
                        dealDone = false;
                        startLevel();
                    }
                } else if (drawDown) {
                    actionResult = 1;
                    players[activeSeat].folded = true;
                    actionLocked = false;
                } else {
                    startLevel();
                }
                bonusFlag = false;
                return;
            }
        } else {
            int button;
            // A negative value means no direction key is held this frame.
            if ((button = getSlotValue(actionMenu)) >= 0) {
                if (button == 5 || button == 2) {
                    actionResult = button;
                    actionLocked = false;
                    startStage(6);
                }
                if (button == 4 || button == 3) {
                    actionResult = button;
                    if (actionResult == 4) {
                        // Button 4 moves the active seat so its width reaches currentBet, then adds
                        // the seat's gain to potSize.
                        int delta = currentBet - players[activeSeat].committed;
                        players[activeSeat].moveTo(delta);
                        int gain = players[activeSeat].gainValue();
                        potSize += gain;
                    }
                    actionLocked = false;
                    messageDone = true;
                    startStage(6);
                }
                if (button == 1) {
                    // The confirmation prompt is offered only for actionMenu 1 or 2 while unlocked.
                    // Otherwise the seat is selected straight away.
                    if (actionLocked || actionMenu != 1 && actionMenu != 2) {
                        actionResult = 1;
                        players[activeSeat].folded = true;
                        actionLocked = false;
                        messageDone = true;
                    } else {
                        bonusFlag = true;
                        isTitleShown = true;
                        drawDown = false;
                    }
                    startStage(6);
                }
                if (button == 6) {
                    gameOver = true;
                    bonusFlag = true;
                    isTitleShown = true;
                    drawDown = false;
                    startStage(6);
                }
            }
        }
    }


    /**
     * Maps the held direction in hitCount to an entry of the current mode's move table. When
     * several directions are held, the later check wins: 64/8192 beats 16/4096, which beats
     * 256/2048, which beats 4/1024. menu is 1-based. Returns -1 with no direction.
     */
    private static int getSlotValue(int menu) {
        int keys = hitCount;
        int result = -1;
        int dir = -1;
        if ((keys & 4) != 0 || (keys & 1024) != 0) {
            dir = 0;
        }
        if ((keys & 256) != 0 || (keys & 2048) != 0) {
            dir = 1;
        }
        if ((keys & 16) != 0 || (keys & 4096) != 0) {
            dir = 2;
        }
        if ((keys & 64) != 0 || (keys & 8192) != 0) {
            dir = 3;
        }
        if (dir >= 0) {
            if (gameMode == 1) {
                result = hardMoveTable[menu - 1][dir];
            } else {
                result = easyMoveTable[menu - 1][dir];
            }
        }
        return result;
    }


    private void handleDrag() {
        setLabels(
                readText(0, 214),
                readText(0, 215));
        Player target;
        // The end position before this frame's move; commitMove uses it to choose the rejection
        // message.
        int oldEnd = (target = players[activeSeat]).bet + target.committed;
        int button = getSlotValue(actionMenu);
        boolean blocked = false;
        if (button >= 0 && !dealDone) {
            int next;
            // Button 7 steps right by accum. In mode 1 the offset is clamped to maxOffset and
            // to currentBet + potSize. In the other mode a step past maxOffset is ignored.
            if (button == 7) {
                next = target.bet + accum;
                if (gameMode == 1) {
                    if (next > target.getStake()) {
                        target.bet = target.getStake();
                    } else if (next >= currentBet + potSize) {
                        target.bet = currentBet + potSize;
                    } else {
                        target.bet = next;
                    }
                } else if (next <= target.getStake()) {
                    target.bet = next;
                }
            } else if (button == 8) {
                next = target.bet - accum;
                if (actionResult == 2) {
                    if (bettingStreet != 1 && bettingStreet != 2 || next < bigBlind) {
                        if (bettingStreet != 4 && bettingStreet != 3 || next < bigBlind << 1) {
                            blocked = true;
                        } else {
                            target.bet = next;
                        }
                    } else {
                        target.bet = next;
                    }
                } else if (next + target.committed >= currentBet + lastRaise && next >= bonusValue) {
                    target.bet = next;
                } else {
                    blocked = true;
                }
            }
        }
        // Without a confirm key, cancel (32768) or a refused step returns to startLevel. With one,
        // the move is committed; a pending dealDone first resets the seat.
        if ((keyMask & 32) == 0 && (keyMask & 16384) == 0 && !dealDone) {
            if ((keyMask & 32768) != 0 || blocked) {
                startLevel();
            }
        } else {
            if (dealDone) {
                target.reset();
                dealDone = false;
            }
            commitMove(target, oldEnd);
            startStage(6);
        }
    }


    /**
     * Accepts the move when the seat covers the required span, or sits at maxOffset when the span
     * cannot be reached. The offset must also not exceed maxOffset. Otherwise the rejection
     * message depends on value and a timed charge starts.
     */
    private static void commitMove(Player target, int value) {
        if ((actionResult == 5 && target.bet + target.committed >= currentBet + lastRaise
                        || actionResult == 2
                        && ((bettingStreet == 1 || bettingStreet == 2) && target.bet >= bigBlind
                                || (bettingStreet == 4 || bettingStreet == 3) && target.bet >= bigBlind << 1)
                        || actionResult == 5 && target.getStake() + target.committed < currentBet + lastRaise
                                && target.getStake() == target.bet
                        || actionResult == 2 && target.getStake() == target.bet)
                && target.bet <= target.getStake()) {
            int prevCol = currentBet;
            int gain = target.gainValue();
            potSize += gain;
            currentBet = target.committed;
            if (actionResult == 5 || actionResult == 2) {
                // Result 2 or 5 stores how far the covered width grew. For example, currentBet 20
                // with width 30 gives lastRaise 10.
                lastRaise = currentBet - prevCol;
            }
            // Results 2 and 5 always take over firstUnit; other results only set it while it is
            // -1.
            if (firstUnit == -1 || actionResult == 2 || actionResult == 5) {
                firstUnit = activeSeat;
            }
            players[activeSeat].actions++;
            updateTarget(activeSeat);
            setPhase(4);
            if (actionResult == 2) {
                // Exactly one counter of the humanSeat player grows per accepted move: kills
                // for result 2, shots in bonus mode, fails otherwise.
                ++players[humanSeat].kills;
            } else if (bonusMode) {
                players[humanSeat].shots++;
            } else {
                players[humanSeat].fails++;
            }
            previousAction = actionResult;
            actionResult = 0;
            actionState = 1;
            actionMenu = 7;
            cleared = true;
            needsFullRedraw = true;
            setLabels(
                    readText(0, 217),
                    readText(0, 215));
            messageDone = true;
        } else {
            if (actionResult == 2) {
                // The threshold is bigBlind under bettingStreet 1 or 2 and twice bigBlind
                // otherwise, matching the limits used while dragging.
                if (value <= (bettingStreet != 1 && bettingStreet != 2 ? bigBlind << 1 : bigBlind)) {
                    if (bettingStreet != 1 && bettingStreet != 2) {
                        String format = readText(0, 138);
                        String arg0 = "" + (bigBlind << 1);
                        formatString(format, arg0, "", "", "", "");
                    } else {
                        String format = readText(0, 137);
                        String arg0 = "" + bigBlind;
                        formatString(format, arg0, "", "", "", "");
                    }
                } else {
                    readText(0, 136);
                }
            } else if (value <= currentBet + lastRaise && lastRaise == bigBlind) {
                if (bettingStreet != 1 && bettingStreet != 2) {
                    String format = readText(0, 138);
                    String arg0 = "" + (bigBlind << 1);
                    formatString(format, arg0, "", "", "", "");
                } else {
                    String format = readText(0, 137);
                    String arg0 = "" + bigBlind;
                    formatString(format, arg0, "", "", "", "");
                }
            } else if (value > target.getStake()) {
                readText(0, 136);
            } else {
                readText(0, 135);
            }
            chargeActive = true;
            // Records when the charge began, in milliseconds since the epoch.
            chargeStart = System.currentTimeMillis();
        }
    }


    /**
     * Draws a 90-pixel bar split into segments. Integer division makes each segment 90 / 11 = 8
     * pixels with 11 segments, so value 11 fills 80 pixels and value 1 fills none. Zero or less
     * fills the full 88-pixel interior.
     */
    private static void drawProgressBar(int value, int segments) {
        fillRectColored(0, 0, layoutWidth, layoutHeight, 1513268);
        largeFont.setStyle(4);
        largeFont.drawText(graphics,
                readText(0, 197),
                64, 80, 1);
        int color = graphics.getColor();
        graphics.setColor(-16777216);
        graphics.fillRect(19, 92, 90, 4);
        graphics.setColor(-1);
        graphics.drawRect(20, 92, 88, 4);
        graphics.drawRect(19, 92, 90, 4);
        graphics.setColor(-3530235);
        if (value > 0) {
            graphics.fillRect(21, 93, 90 / segments * (value - 1), 3);
        } else {
            graphics.fillRect(21, 93, 88, 3);
        }
        graphics.setColor(color);
    }


    private void drawOverlay() {
        // Nothing is drawn until delayFrames exceeds scrollOffset.
        if (delayFrames > scrollOffset) {
            switch (currentState) {
                case 1: {
                    resetScreen();
                    // Skips the text when loadStep is negative, or when it is zero during step
                    // 1.
                    if (loadStep <= 0 && (loadStep != 0 || currentStep == 1)) {
                        return;
                    }
                    drawProgressBar(loadStep, 11);
                    if (gameState2 == 5) {
                        return;
                    }
                    if (loadStep < 3 && currentStep == 1) {
                        // During the first two progress values of step 1, a zero cash balance
                        // shows as 500.
                        lives = player.money == 0 ? 500 : player.money;
                    }
                    largeFont.setStyle(4);
                    largeFont.drawText(graphics,
                            readText(0, 194),
                            64, 20, 1);
                    largeFont.setStyle(1);
                    largeFont.drawText(graphics,
                            new StringBuffer().append("$").append(lives).toString(),
                            64, 20 + Sprite2.lineHeight + 2, 1);
                    if (playMode == actionA || playMode == altMode) {
                        String label = "$500";
                        largeFont.setStyle(0);
                        largeFont.drawText(graphics,
                                readText(0, 23),
                                64, 127, 1);
                        largeFont.setStyle(4);
                        largeFont.drawText(graphics,
                                label,
                                64, 140, 1);
                    }
                    return;
                }
                case 2: {
                    if (currentStep != 2) {
                        return;
                    }
                    paintScreen();
                    // The alert blinks on a 5-frame countdown while bit 1 is held or the countdown
                    // runs. Menu states 5 and 15 and the bonus prompt stop it.
                    if ((hitCount & 1) == 0 && frameCount <= 0 || menuState == 5 || menuState == 15
                            || bonusFlag) {
                        frameCount = 0;
                        return;
                    }
                    if (frameCount > 0) {
                        --frameCount;
                        if (frameCount == 0) {
                            needsFullRedraw = true;
                        }
                    } else {
                        frameCount = 5;
                        showAlert(null, true);
                    }
                    // Any direction bit cancels the countdown so the alert does not persist after
                    // moving.
                    if ((hitCount & 4) != 0 || (hitCount & 16) != 0 || (hitCount & 64) != 0
                            || (hitCount & 256) != 0) {
                        frameCount = 0;
                        return;
                    }
                    return;
                }
                case 3: {
                    if (currentStep != 3) {
                        return;
                    }
                    updateScreen();
                    return;
                }

                case 5: {
                    paintHelp();
                    return;
                }
                case 6: {
                    paintLevelSelect();
                    return;
                }
                case 7: {
                    paintStats();
                    return;
                }
                case 9: {
                    showStatus();
                    return;
                }
                case 10: {
                    drawResultScreen();
                    return;
                }
                case 11: {
                    drawConfirmScreen();
                    return;
                }
                case 13: {
                    drawBannerScreen();
                    return;
                }
                case 14: {
                    showMessage(301);
                    return;
                }
                case 15: {
                    showMessage(302);
                    return;
                }
            }
        }
    }


    /**
     * Paint order matters. The optional full redraw comes first, then the overlay for menuState,
     * then the top score strip and the hands. Later steps draw over earlier ones.
     */
    private void paintScreen() {
        // && binds tighter than ||, so flipFlag or paused forces the full redraw whatever
        // menuState and cameraY are. needsFullRedraw alone only counts when neither menuState nor
        // cameraY is 11.
        if (needsFullRedraw && menuState != 11 && cameraY != 11 || flipFlag || paused) {
            drawBackground(0);
            drawBackground(0);
            drawBoardCards();
            drawDealerButton();
            drawChipStacks();
            drawSlotIcons();
            drawBets();
            if (!bonusRound) {
                // The bottom panel spans y 126 to 160, the screen bottom, with a white line along
                // its top edge.
                graphics.setColor(34398);
                graphics.fillRect(0, 126, 128, 34);
                graphics.setColor(0xFFFFFF);
                drawLine(0, 126, 128, 126);
                buttonUp.drawRegion(graphics, 0, 28, 128 + 16, 0, 0, 0);
            }
            // A suit of -1 marks an empty card, so the icons need both of the first two cards
            // present.
            if (players[humanSeat].cardRanks[1] != -1 && players[humanSeat].cardRanks[0] != -1) {
                drawHumanCards();
            }

            // States 10 and 5 show endScores. Otherwise slots are drawn without scores, and not at
            // all when aborted.
            if (menuState == 10 || menuState == 5) {
                drawPlayerSlots(endScores, true);
            } else {
                if (!aborted) {
                    drawPlayerSlots(null, true);
                }
            }
            drawPot(potSize + aliveCount);

            // Clearing both flags here means the next frames draw only the overlays. Any code that
            // needs the board rebuilt must set needsFullRedraw again.
            needsFullRedraw = false;
            flipFlag = false;
        }
        switch (menuState) {
            case 1:
                if (bettingOpen) {
                    drawActionMenu(6);
                }
                break;

            case 2:
                // Only autoTimer values 1 to 9 draw the overlay, so the initial -1 means it is
                // off.
                if (autoTimer < 10 && autoTimer > 0) {
                    graphics.setColor(0x00000000);
                    // s runs from -128 to 126 in steps of 2. Each pass draws one line of each
                    // diagonal direction across the full 128×160 screen.
                    for (int s = -128; s < 128; s += 2) {
                        drawLine(s, 0, s + 160, 160);
                        drawLine(128 - s, 0, 128 - s - 160, 160);
                    }
                    largeFont.setStyle(0);
                    largeFont.draw(graphics, readText(0, 199), 64, 50, 1);
                    largeFont.setStyle(4);
                    largeFont.draw(graphics, new StringBuffer().append("$").append(smallBlind).append(" / $").append(bigBlind).toString(), 64, 60, 1);
                }
                break;
            case 3:
                // On frameStep 1 every player's bet and totalBet are reset before anything else in
                // this state is drawn.
                if (frameStep == 1) {
                    for (int index = 0; index < playerTotal; ++index) {
                        players[index].bet = 0;
                        players[index].committed = 0;
                    }
                }
                if (!aborted) {
                    // players that are out of this hand
                    int outCount = 0;
                    for (int index = 0; index < playerTotal; ++index) {
                        if (players[index].getStake() == 0 || players[index].folded || players[index].out) {
                            ++outCount;
                        }
                    }

                    // "At most one player left" triggers the showdown drawing. For example, with
                    // playerTotal 5 it fires once 4 players are out through a zero score, folding
                    // or elimination.
                    if (outCount >= playerTotal - 1) {
                        drawOpponentCards();
                        drawHumanCards();
                        drawPlayerSlots(null, true);

                        if (frameStep == 0) {
                            needsFullRedraw = true;
                        }
                    }
                    // The animation is only advanced once cooldown reaches 64.
                    if (cooldown >= 64) {

                        if (animator != null && animator.active) {
                            pushClip();
                            if (bonusRound) {
                                if (street == 2) {
                                    setClipRect(animator.bounds[0], animator.bounds[1], 66, 17);
                                } else {
                                    setClipRect(animator.bounds[0], animator.bounds[1], 22, 17);
                                }
                            } else {
                                if (street == 2) {
                                    setClipRect(animator.bounds[0], animator.bounds[1], 45, 22);
                                } else {
                                    setClipRect(animator.bounds[0], animator.bounds[1], 15, 22);
                                }
                            }
                            // Repainting the background inside the clip erases the previous
                            // animation frame before update draws the next one.
                            drawBackground(0);
                            animator.update();
                            animator.setPosition(0, 0);
                            popClip();
                        }

                        if (!animator.active) {
                            drawBoardCards();
                        }
                    }
                    if (outCount < playerTotal - 1) {
                        if (street != 1) {
                            pushClip();
                            int textY = 31;
                            if (bonusRound) {
                                textY = textY + 2;
                            }

                            // Only street 2 to 4 reach this line, because 1 is excluded
                            // above, so codeTable[1..3] are read here. A value outside 1..4 would
                            // throw ArrayIndexOutOfBoundsException.
                            largeFont.setText(readText(0, codeTable[street - 1]));
                            // Sprite2.height is read right after setText, which is the measuring
                            // pattern this class relies on. The clip is one pixel taller than the
                            // text line.
                            setClipRect(0, textY + 2, 128, Sprite2.height + 1);
                            largeFont.setStyle(0);
                            // The text for street 4 is hidden while cooldown is negative.
                            // Every other index is always drawn.
                            if (cooldown >= 0 || street != 4) {
                                largeFont.draw(graphics, readText(0, codeTable[street - 1]), 128 / 2, textY + 2, 1);
                            }
                            popClip();
                        }
                    }
                }
                break;
            case 4:

                if (!aborted && !players[activeSeat].isAi && !players[activeSeat].spectator) {

                    if (bonusFlag) {
                        if (isTitleShown) {

                            drawActionMenu(actionMenu);
                            isTitleShown = false;
                            drawFramedBox(19, 30, 90, 60, 0, 0x00ffffff);
                            smallFont.setStyle(0);
                            if (gameOver) {
                                smallFont.drawCentered(graphics, wrapText(readText(0, 293), 21), 128 / 2, 39, 1);
                            } else {
                                smallFont.drawCentered(graphics, wrapText(readText(0, 40), 20), 128 / 2, 39, 1);
                            }
                            // The option chosen by drawDown is drawn in style 2 and the other in
                            // style 1. The second setStyle swaps them for the right-hand label.
                            largeFont.setStyle(drawDown ? 2 : 1);
                            largeFont.draw(graphics, readText(0, 192), 36, 75, 4);

                            largeFont.setStyle(!drawDown ? 2 : 1);
                            largeFont.draw(graphics, readText(0, 193), 92, 75, 8);

                            // Both labels are measured through setText and the static
                            // Sprite2.width. The widths must be read right after each setText,
                            // before the next one overwrites them.
                            largeFont.setText(readText(0, 192));
                            int leftWidth = Sprite2.width;
                            largeFont.setText(readText(0, 193));
                            int rightWidth = Sprite2.width;
                            largeFont.setStyle(4);
                            if (drawDown) {
                                // The markers sit just outside the selected label. With leftWidth
                                // = 20 the right marker of the left option lands at x = 57. For
                                // the right option it lands at 85 - rightWidth.
                                largeFont.drawImage(graphics, 30, 37 + leftWidth + 0, 75, 0);
                                largeFont.drawImage(graphics, 28, 29, 75, 0);
                            } else {
                                largeFont.drawImage(graphics, 30, 93, 75, 0);
                                largeFont.drawImage(graphics, 28, 85 - rightWidth + 0, 75, 0);
                            }
                        }
                    } else {
                        if (actionMenu != 0) {
                            drawActionMenu(actionMenu);
                        }
                    }
                }
                break;

            case 5:
                paintResults();
                break;
            case 6:
                if (allowAttack) {
                    drawBets();
                } else {

                    if (!allowAttack) {
                        if (bonusRound) {

                            if (animations[activeIndex] != null) {

                                if (animations[activeIndex].active) {
                                    pushClip();
                                    setClipRect(animations[activeIndex].bounds[0], animations[activeIndex].bounds[1], 128 - animations[activeIndex].bounds[0], animations[activeIndex].bounds[3] - 15);
                                    animations[activeIndex].nextFrame();
                                    drawBackground(0);
                                    // This clip nests inside the previous one. The two pushClip
                                    // calls here are matched by the two popClip calls after
                                    // drawPot.
                                    pushClip();
                                    setClipRect(animations[activeIndex].bounds[0], animations[activeIndex].bounds[1], animations[activeIndex].bounds[2], animations[activeIndex].bounds[3]);

                                    animations[activeIndex].setPosition(0, 0);
                                    animations[activeIndex].update();
                                    drawChipStacks();
                                    drawBets();
                                    // hasPlayedSound makes startStage(6) run once per animation
                                    // instead of on every frame. Flag values 0, 1 and 2 all lead
                                    // to it.
                                    if (!hasPlayedSound) {
                                        if (!aborted) {

                                            if (animations[activeIndex].flags[0] == 2) {
                                                startStage(6);
                                                hasPlayedSound = true;
                                            } else if (animations[activeIndex].flags[0] == 1) {
                                                hasPlayedSound = true;
                                                startStage(6);
                                            } else if (animations[activeIndex].flags[0] == 0) {
                                                hasPlayedSound = true;
                                                startStage(6);
                                            }
                                        }
                                    }
                                    bossEnraged = true;
                                    drawPot(potSize);
                                    popClip();
                                    popClip();
                                } else {
                                    needsFullRedraw = true;
                                }
                            }
                        } else {
                            if (!awaitingMove && cameraY == 6) {
                                setClipRect(0, 8, 128, 152);
                                drawBets();
                            }
                            if (cameraY == 6) {
                                smallFont.setStyle(0);
                                smallFont.draw(graphics, readText(0, 139), GameListener.textAnchors[3][0], GameListener.textAnchors[3][1], 1);
                            }
                        }
                        String amountText = "";

                        // Outside the bonus round the action text needs awaitingMove to be false.
                        // Inside it, the animation flag must be 0, 1 or 2 and cameraY must be 6.
                        if ((!bonusRound && !awaitingMove) || (bonusRound && animations[activeIndex] != null && (animations[activeIndex].flags[0] == 0 || animations[activeIndex].flags[0] == 2 || animations[activeIndex].flags[0] == 1) && cameraY == 6)) {
                            smallFont.setStyle(0);
                            String actionText;
                            if (finishFlag) {
                                actionText = new String(statusText);
                                if (actionResult == 2) {
                                    amountText = (new StringBuffer()).append("$").append(players[activeSeat].bet).toString();
                                } else if (actionResult == 5) {
                                    amountText = (new StringBuffer()).append("$").append(players[activeSeat].bet).toString();
                                }
                            } else if (actionResult == 2) {
                                actionText = readText(0, 208);
                                amountText = (new StringBuffer()).append("$").append(players[activeSeat].bet).toString();
                            } else if (actionResult == 5) {
                                actionText = readText(0, 209);
                                amountText = (new StringBuffer()).append("$").append(players[activeSeat].bet).toString();
                            } else if (actionResult == 1) {
                                actionText = readText(0, 210);
                            } else if (actionResult == 4) {
                                actionText = readText(0, 211);
                            } else if (actionResult == 3) {
                                actionText = readText(0, 212);
                            } else {
                                // This break leaves the whole switch, not just the if chain. An
                                // unrecognised actionResult (with finishFlag false) therefore also
                                // skips the name line, the tickCount handling and checkLevelEnd
                                // below.
                                break;
                            }

                            actionText = actionText.toUpperCase();
                            // errorText is only filled while null, so the first action text of a
                            // turn sticks until errorText is cleared elsewhere. A later
                            // actionResult does not replace it.
                            if (errorText == null) {
                                errorText = actionText;
                                if (amountText.compareTo("") != 0) {
                                    errorText = (new StringBuffer()).append(errorText).append(" ").append(amountText).toString();
                                }
                            }
                        }

                        // In the bonus round, when playMode equals itemSecond, the name
                        // comes from seat 0. Otherwise it comes from seat distance.
                        String message = (new StringBuffer()).append(players[playMode == itemSecond && bonusRound ? 0 : distance].name).append(" ... ").toString();
                        // In the bonus round, tickCount is pinned at 8 while errorText is still
                        // null. That makes the checkLevelEnd call below run on every such frame
                        // instead of once.
                        if (bonusRound && tickCount >= 8 && errorText == null) {
                            tickCount = 8;
                        }
                        // The action text is appended to the name only from tick 8 onwards. Before
                        // that only "name ..." is shown.
                        if (tickCount >= 8 && errorText != null) {
                            message = (new StringBuffer()).append(message).append(errorText).toString();
                        }
                        if (tickCount == 8) {
                            checkLevelEnd();
                        }

                        drawMessage(message);
                    }
                }
                break;

            case 8:
                if (hasMoved) {
                    drawActionMenu(6);
                } else if (cameraY == 8) {
                    if (bonusRound) {
                        if (!players[activeIndex].out) {
                            if (activeFlags[activeIndex]) {
                                boardImage.drawImage(graphics, 13, 3, 9, 0);
                                drawButton(players[activeIndex].cardSuits[0], 10, 20, players[activeIndex].cardRanks[0], 10, 11);
                                boardImage.drawImage(graphics, 13, 18, 9, 0);
                                drawButton(players[activeIndex].cardSuits[1], 25, 20, players[activeIndex].cardRanks[1], 25, 11);
                                if (gameMode == 1) {
                                    boardImage.drawImage(graphics, 13, 33, 9, 0);
                                    drawButton(players[activeIndex].cardSuits[2], 40, 20, players[activeIndex].cardRanks[2], 40, 11);
                                    boardImage.drawImage(graphics, 13, 48, 9, 0);
                                    drawButton(players[activeIndex].cardSuits[3], 55, 20, players[activeIndex].cardRanks[3], 55, 11);
                                }
                                drawBoardCards();
                            } else {
                                boardImage.drawImage(graphics, 15, 3, 9, 0);
                                boardImage.drawImage(graphics, 15, 18, 9, 0);

                                smallFont.draw(graphics, readText(0, 29), 18, 39, 3);
                            }
                        }

                    } else {
                        // The loop stops before seat playerTotal - 1, so that seat's cards are
                        // never drawn here.
                        for (int seat = 0; seat < playerTotal - 1; ++seat) {
                            if (!players[seat].out && activeFlags[seat]) {
                                // Cards step 15 px apart. gameMode 1 draws four cards per seat and
                                // any other mode draws two.
                                boardImage.drawImage(graphics, 13, slotX[seat], hitX[seat], 0);
                                drawButton(players[seat].cardSuits[0], cardIconXs[seat], boxX[seat], players[seat].cardRanks[0], cardXs[seat], cardYs[seat]);
                                boardImage.drawImage(graphics, 13, slotX[seat] + 15, hitX[seat], 0);
                                drawButton(players[seat].cardSuits[1], cardIconXs[seat] + 15, boxX[seat], players[seat].cardRanks[1], cardXs[seat] + 15, cardYs[seat]);
                                if (gameMode == 1) {
                                    boardImage.drawImage(graphics, 13, slotX[seat] + 30, hitX[seat], 0);
                                    drawButton(players[seat].cardSuits[2], cardIconXs[seat] + 30, boxX[seat], players[seat].cardRanks[2], cardXs[seat] + 30, cardYs[seat]);
                                    boardImage.drawImage(graphics, 13, slotX[seat] + 45, hitX[seat], 0);
                                    drawButton(players[seat].cardSuits[3], cardIconXs[seat] + 45, boxX[seat], players[seat].cardRanks[3], cardXs[seat] + 45, cardYs[seat]);
                                }

                                drawBoardCards();
                            }
                        }

                        for (int seat = 0; seat < playerTotal - 1; ++seat) {
                            if (!players[seat].out) {
                                if (!activeFlags[seat]) {
                                    smallFont.setStyle(2);
                                    // Seats 0 and 1 use anchor 4 and the remaining seats use
                                    // anchor 8.
                                    if (seat < 2) {
                                        smallFont.draw(graphics, readText(0, 29), boxY[seat], boxW[seat], 4);
                                    } else {
                                        smallFont.draw(graphics, readText(0, 29), boxY[seat], boxW[seat], 8);
                                    }
                                }
                            }
                        }
                    }

                    pushClip();
                    setClipRect(0, 0, layoutWidth, layoutHeight);
                    smallFont.setStyle(0);
                    smallFont.draw(graphics, wrapText(readText(0, 127), 20), 1, 1, 0);
                    popClip();
                }
                break;
            case 10: {
                drawPot(aliveCount);
                int[] scores = new int[playerTotal];

                for (int index = 0; index < playerTotal; ++index) {
                    // Each score is shown relative to pageOffsets. playerTotal must not exceed 5,
                    // the length of pageOffsets.
                    scores[index] = players[index].getStake() - pageOffsets[index];
                }

                drawPlayerSlots(scores, true);
                break;
            }
            case 11:
                resetScreen();
                // Progress frames 1..10 return early, so the score strip and hand drawing at the
                // end of the method are skipped while the bar is shown.
                if (frameCount2 > 0 && frameCount2 < 11) {
                    drawProgressBar(frameCount2, 11);
                    return;
                }
                break;
            case 14:
                pushClip();

                if (bonusRound) {
                    drawSlotIcons();
                }
                largeFont.setStyle(0);

                largeFont.draw(graphics, comboName, 64, 31, 1);
                popClip();
                break;
            case 15:
                if (cameraY == 15) {
                    smallFont.setStyle(0);
                    smallFont.setText(readText(0, players[currentSignState].variant));
                    // seat position on screen, counted from the local player
                    int seatPos = currentSignState == 0 ? 4 - humanSeat : (humanSeat == 4 ? 0 : humanSeat + 1) > currentSignState ? (humanSeat == 4 ? 0 : humanSeat + 1) - currentSignState : currentSignState - (humanSeat == 4 ? 0 : humanSeat + 1);
                    int boxWidth = Sprite2.width + 5;
                    int boxHeight = Sprite2.height + 6;
                    int left;
                    // The bubble is text width + 5 by text height + 6. Its left edge is clamped to
                    // 0 so a long name never starts off-screen.
                    if ((left = anchorY[seatPos] - boxWidth) < 0) {
                        left = 0;
                    }
                    drawFramedBox(left, clipX[seatPos] - boxHeight, boxWidth, boxHeight, 15012884, 9309710);
                    // The tail sits 10 px left of the anchor. It moves 5 px right for seat
                    // position 0 and a further 10 px left for seat position 1.
                    int tailX = anchorY[seatPos] - 10;
                    if (seatPos == 0) {
                        tailX += 5;
                    }
                    if (seatPos == 1) {
                        tailX -= 10;
                    }
                    drawArrow(tailX, clipX[seatPos], seatPos == 0 ? 1 : 0, 15012884, 9309710);
                    smallFont.draw(graphics, readText(0, players[currentSignState].variant), left + 3, clipX[seatPos] - boxHeight + 3, 4);
                }
                break;

            case 16:
                if (cameraY == 16 && !bonusRound && !dealt) {

                    if (frameStep == 1) {
                        int inPlay = 0;
                        for (int index = 0; index < playerTotal; ++index) {
                            if (!players[index].folded && !players[index].out) {
                                ++inPlay;
                            }
                        }
                        // The card slots are drawn only when more than one player is still in the
                        // hand.
                        if (inPlay != 1 && cameraY == 16) {
                            drawShowdownCards(handRanks);
                            if (players[humanSeat].folded) {
                                drawHumanCards();
                            }
                        }
                    }

                    if (errorText2 != null) {
                        String text = (new StringBuffer()).append(errorText2).append(" ").append(accountName).toString();

                        smallFont.setStyle(1);
                        smallFont.setText(text);

                        // The white rectangle is one pixel wider and taller than the dark one on
                        // top of it. This leaves a 1 px border on the right and bottom edges only.
                        fillRectColored(0, 0, Sprite2.width + 7, Sprite2.height + 5, 0xffffff);
                        fillRectColored(0, 0, Sprite2.width + 6, Sprite2.height + 4, 0x171734);

                        smallFont.drawCentered(graphics, text, (Sprite2.width >> 1) + 3, 2, 1);
                    }

                    // The win bubble appears only once 2000 ms have passed since delayStart.
                    if ((System.currentTimeMillis() - delayStart) >= 2000L) {
                        smallFont.setStyle(0);
                        smallFont.setText("I WIN");
                        // Same seat-to-screen mapping as the name bubble, applied to winnerSeat.
                        // For example, humanSeat = 4 and winnerSeat = 3 give a next slot of
                        // 0, so seatPos is 3.
                        int seatPos = winnerSeat == 0 ? 4 - humanSeat : (humanSeat == 4 ? 0 : humanSeat + 1) > winnerSeat ? (humanSeat == 4 ? 0 : humanSeat + 1) - winnerSeat : winnerSeat - (humanSeat == 4 ? 0 : humanSeat + 1);

                        int boxWidth = Sprite2.width + 5;
                        int boxHeight = Sprite2.height + 6;
                        int left;
                        if ((left = anchorY[seatPos] - boxWidth) < 0) {
                            left = 0;
                        }
                        drawFramedBox(left, clipX[seatPos] - boxHeight, boxWidth, boxHeight, 15012884, 9309710);
                        int tailX = anchorY[seatPos] - 10;
                        if (seatPos == 0) {
                            tailX += 5;
                        }
                        if (seatPos == 1) {
                            tailX -= 10;
                        }
                        drawArrow(tailX, clipX[seatPos], seatPos == 0 ? 1 : 0, 15012884, 9309710);
                        badgeSprite.drawImage(graphics, 11, left + 7, clipX[seatPos] - boxHeight + 3, 0);
                    }
                }
                break;
            default:
                break;
        }
        // Any frame where cameraY has moved off menuState (other than into 6) schedules a full
        // redraw for the next paint.
        if (cameraY != menuState && cameraY != 6) {
            needsFullRedraw = true;
        }

        if (isPaused()) {
            pushClip();
            // The score strip is limited to the top 8 pixel rows.
            setClipRect(0, 0, 128, 8);
            if (!aborted) {
                if (menuState == 5 || menuState == 10 || menuState == 16) {
                    drawPot(aliveCount);
                } else {
                    drawPot(potSize);
                }
            }
            popClip();
        }

        if (!aborted && hudToggled) {
            drawOpponentCards();
        }
        if (hudToggled) {
            drawOpponentCards();
        }
    }


    private static void paintHelp() {
        if (!needsFullRedraw) {
            return;
        }

        drawBackground(1);
        largeFont.setStyle(4);
        largeFont.drawCentered(graphics, readText(0, 220), 64, 8, 1);
        largeFont.drawCentered(graphics, readText(0, 221), 64, 8 + 10, 1);
        smallFont.setUnderline(1);
        smallFont.setStyle(0);
        smallFont.drawCentered(graphics, readText(0, 316), 64, 30, 1);
        smallFont.setUnderline(0);
        smallFont.setStyle(2);
        smallFont.drawCentered(graphics, readText(0, 127), 64, 150, 1);
        // needsFullRedraw is cleared only once currentStep reaches currentState. Until then the
        // help page repaints on every frame.
        if (currentStep == currentState) {
            needsFullRedraw = false;
        }
    }


    private static void paintLevelSelect() {
        if (needsFullRedraw && currentStep == 6) {
            drawBackground(1);
            // The stored level is 0-based and is shown 1-based. levelPrices[level] needs two
            // entries and dealCosts one entry per level.
            String text = (new StringBuffer()).append(readText(0, 198)).append(" ").append(player.stage + 1).toString();
            largeFont.setStyle(4);
            largeFont.draw(graphics, text, 64, 5, 1);
            text = (new StringBuffer()).append("$").append(levelPrices[player.stage][0]).append(" / $").append(levelPrices[player.stage][1]).toString();
            largeFont.setStyle(0);
            largeFont.draw(graphics, readText(0, 199), 64, 19, 1);
            largeFont.setStyle(4);
            largeFont.draw(graphics, text, 64, 19 + Sprite2.height + 3, 1);

            for (int card = 0; card < 4; ++card) {
                // DirectGraphics.drawPixels with format 4444 reads ARGB 4444 shorts, and the true
                // argument keeps their alpha. Scanlength equals the width, so each cardPixels
                // entry must hold at least width × height values. The y value bottom-aligns each
                // card at bannerY + 9: for example, bannerY 60 and height 7 give a top of 62.
                DirectUtils.getDirectGraphics(graphics).drawPixels(cardPixels[card], true, 0, cardWidths[card], pixelXs[card], bannerY[card] + 9 - cardHeights[card], cardWidths[card], cardHeights[card], 0, 4444);
            }

            text = (new StringBuffer()).append("$").append(dealCosts[player.stage]).toString();
            largeFont.setStyle(0);
            largeFont.draw(graphics, readText(0, 23), 64, 97, 1);
            largeFont.setStyle(4);

            largeFont.draw(graphics, text, 64, 110, 1);
            smallFont.setUnderline(0);
            smallFont.setStyle(2);

            smallFont.drawCentered(graphics, readText(0, 127), 64, 150, 1);

            needsFullRedraw = false;
        }
    }


    private static void paintStats() {
        String text;
        if (currentStep == 7 && needsFullRedraw) {
            // Players matching actionA or altMode get the one-line total screen instead of the
            // statistics page.
            if (playMode != actionA && playMode != altMode) {
                drawBackground(1);
                smallFont.setUnderline(1);
                smallFont.setStyle(0);
                largeFont.setStyle(4);
                largeFont.draw(graphics, readText(0, 219), 64, (13 * 2) + 2, 1);

                // The zero guard keeps an empty record from dividing by zero. Integer division
                // truncates, so total 250 over count 3 shows 83.
                int average = player.count == 0 ? 0 : player.lastBet / player.count;
                text = formatString(readText(0, 314), (new StringBuffer()).append("").append(player.lastBet).toString(),
                        (new StringBuffer()).append("").append(player.count).toString(),
                        (new StringBuffer()).append("").append(average).toString(), "", "");
                largeFont.setStyle(0);

                smallFont.drawCentered(graphics, text, 64, 50, 1);
                // A zero goal shows 0%. Otherwise 100 × progress / goal truncates: progress 3 of 8
                // shows 37. 100 × progress overflows int once progress passes about 21 million.
                int percent = player.handCount == 0 ? 0 : (100 * player.progress) / player.handCount;
                text = formatString(readText(0, 315), (new StringBuffer()).append("").append(percent).toString(), "", "", "", "");
                smallFont.drawCentered(graphics, text, 64, 91, 1);
                smallFont.setUnderline(0);
                setLabels(readText(0, 217), readText(0, 216));
            } else {
                drawBackground(0);
                drawBackground(1);
                largeFont.setText(readText(0, 119));
                smallFont.setText(readText(0, 305));
                smallFont.setStyle(0);
                largeFont.setStyle(4);
                largeFont.draw(graphics, readText(0, 119), 64, 22 + 12, 1);
                smallFont.setText(readText(0, 305));
                smallFont.setStyle(0);
                text = formatString(readText(0, 305),
                        (new StringBuffer()).append("").append(player.lastBet).toString(), "", "", "", "");
                smallFont.drawCentered(graphics, text, 64, 54, 1);
            }
            needsFullRedraw = false;
        }
    }


    private static void showMessage(int textId) {
        // The prompt sits on the title strip that drawTitle paints on a full redraw.
        drawTitle();
        drawPrompt(115, textId);
    }


    private static void showStatus() {
        drawTitle();
        // Same test as paintStats: those two players get prompt 299 and everyone else 300.
        drawPrompt(115, playMode != actionA && playMode != altMode ? 300 : 299);
    }


	private static void drawResultScreen() {
		// The full paint runs once, when frameStep reaches 7 with a redraw pending. Before that,
		// the step shows a progress bar of frameStep out of 7.
		if ( frameStep >= 7 && needsFullRedraw && currentStep == 10 ) {
			drawBackground(1);
			largeFont.setPalette( 4 );
			graphics.translate( 0, 10 );
			largeFont.drawString( graphics, readText( 0, edgeOffsets[arrowIds[player.stage]] ), 64, 11, Graphics.HCENTER );
			largeFont.drawString( graphics, readText( 0, 218 ), 64, 22, Graphics.HCENTER );
			drawFramedBox( 5, 37, 118, 43, 2034791, 5854945 );
			drawArrow( 50, 80, 1, 2034791, 5854945 );
			smallFont.setPalette( 0 );
			smallFont.drawString( graphics, readText( 0, 308 + player.stage ), 10, 42, Graphics.LEFT );
			graphics.translate( 0, 8 );
			cardImages[0].drawFrame( graphics, 0, 30, 160, 0, 0, 0 );

			String s;
			// a wrapped caption is shifted right and up to fit two lines
			int textYOffset = (s = wrapText(readText( 0, 194 ), 10)).indexOf( "\n" ) != -1 ? 10 : 0;
			// A wrapped caption is lifted by 12 so both lines sit above the amount at y 105. For
			// example, one line is drawn at y 95 and two lines start at y 83.
			int n2 = s.indexOf( "\n" ) != -1 ? 12 : 0;
			largeFont.drawString( graphics, s, 89 + textYOffset, 95 - n2, Graphics.HCENTER );
			largeFont.setPalette( 1 );
			largeFont.drawString( graphics, new StringBuffer().append( "$" ).append( player.money ).toString(), 89 + textYOffset, 105, Graphics.HCENTER );
			graphics.translate( 0, -18 );
			needsFullRedraw = false;
		}
		else if ( frameStep < 7 && currentStep == 10 ) {
			resetScreen();
			drawProgressBar( frameStep, 7 );
		}
	}


	private void drawConfirmScreen() {
		if ( currentStep == 11 && needsFullRedraw ) {
			bonusRound = true;
			drawBackground(1);
			String text = null;
			// The first frame shows the title and message 306. Later frames show message 298
			// wrapped at 30.
			if ( firstFrame ) {
				largeFont.measure(readText(0, 120));
				largeFont.setPalette(4);
				largeFont.drawString( graphics, readText(0, 120), 64, 28, Graphics.HCENTER );
				text = readText(0, 306);
			}
			else {
				text = wrapText(readText(0, 298), 30);
			}
			smallFont.measure(text);
			smallFont.setPalette(0);
			smallFont.setTextMode(1);
			// Text mode 1 is used only for this wrapped draw and is reset to 0, so later strings
			// use the default mode.
			smallFont.drawWrapped(graphics, text, 64, 48, Graphics.HCENTER);
			smallFont.setTextMode(0);
			needsFullRedraw = false;
		}
	}


	private static void drawBannerScreen() {
		if ( needsFullRedraw && currentStep == 13 ) {
			drawBackground(1);
			// Undone at the end of the text block, so the pixel blit below uses untranslated
			// coordinates.
			graphics.translate( 0, -7 );
			largeFont.drawWrapped(graphics, readText(0, 125), 64, 8, Graphics.HCENTER);
			smallFont.setPalette(0);
			largeFont.drawString( graphics, readText(0, edgeOffsets[newUnlock]), 64, 30, Graphics.HCENTER);
			smallFont.drawWrapped(graphics, readText(0, 307), 64, 38 + Sprite2.textHeight, Graphics.HCENTER);
			graphics.translate( 0, 7 );

			DirectGraphics dg = DirectUtils.getDirectGraphics( graphics );
			// The image is 4444 ARGB with transparency, and its row length is its own width. Its
			// bottom edge lands at bannerY[0] + 35.
			dg.drawPixels( cardPixels[0], true, 0, cardWidths[0], 54, bannerY[0] + 35 - cardHeights[0], cardWidths[0], cardHeights[0], 0, DirectGraphics.TYPE_USHORT_4444_ARGB );
			needsFullRedraw = false;
		}
	}


	/**
	 * A value of 1 paints the normal background with palette 0 and then hatches it. Any other
	 * value is used as the bonus background palette.
	 */
	private static void drawBackground(int dimmed) {
		int mode = dimmed;
		boolean b3 = false;
		if (mode == 1) {
			mode = 0;
			b3 = true;
		}
		if (bonusRound) {
			buttonCancel.setPalette( mode );
			buttonCancel.drawFrame( graphics, 0, 0, 0, 0, 0, 0 );
			graphics.setColor( 1106047 );
			graphics.fillRect( 0, 125, 128, 35 );
		}
		else {
			graphics.setColor(1118498);
			graphics.fillRect( 0, 78, 128, 82 );
			if (bottomIcon != null) {
				// The current colour is saved and restored, so the caller's colour survives this
				// fill.
				int color = graphics.getColor();
				graphics.setColor(1118498);
				graphics.fillRect( 0, 50, 128, 40 );
				graphics.setColor( color );
				bottomIcon.drawFrame(graphics, 0, 0, 0, 0, 0, 0);
			}
			if (buttonLeft != null) {
				buttonLeft.setPalette( keyPressCount );
				buttonLeft.drawFrame(graphics, 0, 0, 39, 0, 0, 0);
			}
		}
		if (b3) {
			// darken the screen with diagonal hatching
			graphics.setColor(0);
			// There are 128 lines in each direction, each running 160 across for 160 down. That
			// gives 45 degree strokes over the whole 128 by 160 screen.
			for (int n7 = -128; n7 < 128; n7 += 2) {
				drawLine( n7, 0, n7 + 160, 160 );
				drawLine( 128 - n7, 0, 128 - n7 - 160, 160 );
			}
		}
	}


	/**
	 * When array is given, it replaces each seat's chip count and is indexed by seat. When it is
	 * null, the players' chips are read. When b is set, the area behind each amount is repainted
	 * before the text is drawn.
	 */
	private static void drawPlayerSlots(int[] array, boolean b) {
		int n = 0;
		String text = new String();
		int n3;
		if (array != null) {
			n3 = array[humanSeat];
		}
		else {
			n3 = players[humanSeat].getStake();
		}
		largeFont.setPalette( 4 );
		if (n3 != 0) {
			text = drawFormattedValue(new StringBuffer().append("$").append(n3).toString(), n3);
			if (menuState == 10) {
				pushClip();
				setClipRect( 87, 127, 29, 10 );
				if (bonusRound) {
					drawBackground( 0 );
				}
				else {
					graphics.setColor(34398);
					graphics.fillRect( 87, 127, 29, 10 );
				}
				popClip();
				if (bonusRound) {
					drawHumanCards();
				}
			}
			int n4;
			// amounts of 10000 and more are shown in thousands
			if ((n4 = n3 / 10000) > 0) {
				text = new StringBuffer().append("$").append(n3 / 1000).append("K").toString();
			}
			if (bonusRound) {
				if (b && (menuState == 5 || menuState == 10)) {
					setClipRect( 78, 117, 50, 21 );
					drawBackground( 0 );
					// The clip is reset to the full 128 by 160 screen, not popped.
					setClipRect( 0, 0, layoutWidth, layoutHeight );
				}
				int n5;
				// These are the chip stack frames: below 75 gives frame 2, 75 to 149 gives frame
				// 1, and 150 and above gives frame 0. The same limits pick the badge tiles in
				// drawChipStacks.
				if (n3 < 75) {
					n5 = 2;
				}
				else if (n3 >= 75 && n3 < 150) {
					n5 = 1;
				}
				else {
					n5 = 0;
				}
				buttonBack.drawFrame( graphics, n5, 106, 114, 0, 0, 0 );
				// Palette 2 highlights the seat whose turn it is while cameraY is 5 and the deal
				// is not done.
				if (winnerSeat == humanSeat && cameraY == 5 && !dealDone) {
					smallFont.setPalette( 2 );
				}
				else {
					smallFont.setPalette( 0 );
				}
				smallFont.drawString(graphics, text, 104, 124, Graphics.RIGHT);
			}
			else {
				if (b && (menuState == 5 || menuState == 10)) {
					setClipRect( 78, 119, 50, 21 );
					drawBackground( 0 );
					graphics.setColor(34398);
					graphics.fillRect( 0, 126, 128, 34 );
					graphics.setColor( 16777215 );
					drawLine( 0, 126, 128, 126 );
					setClipRect( 0, 0, layoutWidth, layoutHeight );
				}
				if (n3 < 75) {
					n = 2;
				}
				else if (n3 >= 75 && n3 < 150) {
					n = 1;
				}
				else {
					n = 0;
				}
				buttonBack.drawFrame(graphics, n, 106, 116, 0, 0, 0);
				if (winnerSeat == humanSeat && cameraY == 5 && !dealDone) {
					smallFont.setPalette(2);
				} else {
					smallFont.setPalette(0);
				}
				smallFont.drawString(graphics, text, 104, 128, Graphics.RIGHT);
			}
		}
		else {
			// With no chips, "$0" is shown in menu state 5. Otherwise text 22 is shown further
			// right.
			smallFont.setPalette(1);
			if (menuState == 5) {
				smallFont.setPalette(0);
				if (bonusRound) {
					smallFont.drawString(graphics, "$0", 104, 124, Graphics.RIGHT);
				}
				else {
					smallFont.drawString(graphics, "$0", 104, 128, Graphics.RIGHT);
				}
			}
			else {
				smallFont.setPalette(1);
				if (bonusRound) {
					smallFont.drawString(graphics, readText(0, 22), 121, 124, Graphics.RIGHT);
				}
				else {
					smallFont.drawString(graphics, readText(0, 22), 121, 128, Graphics.RIGHT);
				}
			}
		}
		// This holds in the bonus round, or whenever menuState is not 1, 2 or 7.
		if ((menuState != 1 && menuState != 7 && menuState != 2 && menuState != 5) || bonusRound || (menuState == 5 && !bonusRound)) {
			if (bonusRound) {
				Player player = players[activeIndex];
				if (!player.out) {
					if (array != null) {
						n3 = array[activeIndex];
					}
					else {
						n3 = player.getStake();
					}
					if (n3 != 0) {
						if (b && (menuState == 5 || menuState == 10)) {
							setClipRect( 0, 47, 35, 30 );
							drawBackground( 0 );
							drawSlotIcons();
							setClipRect( 0, 0, layoutWidth, layoutHeight );
						}
						if (n3 < 75) {
							n = 2;
						}
						else if (n3 >= 75 && n3 < 150) {
							n = 1;
						}
						else {
							n = 0;
						}
						buttonBack.drawFrame(graphics, n, 4, 47, 0, 0, 0);
						text = drawFormattedValue(new StringBuffer().append("$").append(n3).toString(), n3);
						int n4;
						if ((n4 = n3 / 10000) > 0) {
							text = new StringBuffer().append("$").append(n3 / 1000).append("K").toString();
						}
						if (winnerSeat == activeIndex && cameraY == 5 && !dealDone) {
							smallFont.setPalette(2);
						}
						else {
							smallFont.setPalette(0);
						}
						smallFont.drawString(graphics, text, 4, 68, Graphics.LEFT);
					}
					else {
						if (menuState == 5) {
							smallFont.setPalette(0);
							smallFont.drawString(graphics, "$0", 4, 68, Graphics.LEFT);
						}
						else {
							pushClip();
							if (b) {
								smallFont.measure(readText(0, 22));
								setClipRect( 4, 61, Sprite2.textWidth + 4, Sprite2.textHeight );
								drawBackground( 0 );
								drawSlotIcons();
							}
							smallFont.setPalette(2);
							smallFont.drawString(graphics, readText(0, 22), 4, 61, Graphics.LEFT);
							smallFont.setPalette(0);
							popClip();
						}
						return;
					}
				}
			}
			else if (menuState != 3) {
				// seats are visited starting after the current player, wrapping after the fifth
				int n6;
				if ((n6 = humanSeat) == 4) {
					n6 = 0;
				}
				else {
					++n6;
				}
				// i is the screen position from 0 to 3 and selects the layout tables. n6 is the
				// seat shown there.
				for (int i = 0; i < 4; ++i) {
					Player player2 = players[n6];
					pushClip();
					if (((activeSeat == n6 || menuState == 5 || menuState == 10 || menuState == 1 || menuState == 2 || menuState == 8 || frameCount > 0) && !player2.out)) {
						if (array != null) {
							n3 = array[n6];
						}
						else {
							n3 = player2.getStake();
						}
						int n7 = 1;
						int n8 = heightOffsets[i];
						// Position 0 is left aligned (Graphics.LEFT is 4) and position 3 is right
						// aligned (Graphics.RIGHT is 8). The others use HCENTER.
						if (i == 0) {
							n7 = 4;
						}
						else if (i == 3) {
							n7 = 8;
						}
						if (n3 != 0) {
							text = drawFormattedValue(new StringBuffer().append("$").append(n3).toString(), n3);
							if (b) {
								smallFont.measure(readText(0, 22));
								int n9 = Sprite2.textWidth;
								smallFont.measure(text);
								// The erase box is as wide as the wider of text 22 and the amount,
								// plus 2 pixels on each side.
								if (n9 <= Sprite2.textWidth) {
									n9 = Sprite2.textWidth;
								}
								if (n7 == Graphics.LEFT) {
									setClipRect( n8 - 2, anchorX[i], n9 + 4, Sprite2.textHeight );
								}
								else if (n7 == Graphics.RIGHT) {
									setClipRect( n8 - 2 - n9, anchorX[i], n9 + 4, Sprite2.textHeight );
								}
								else {
									// For centred text, the box starts half its width left of the
									// anchor.
									setClipRect( n8 - 2 - (n9 >> 1), anchorX[i], n9 + 4, Sprite2.textHeight );
								}
								drawBackground( 0 );
								drawSlotIcons();
							}
							if (winnerSeat == i && cameraY == 5 && !dealDone) {
								smallFont.setPalette(2);
							}
							else {
								smallFont.setPalette(0);
							}
							smallFont.drawString(graphics, text, n8, anchorX[i], n7);
						}
						else {
							if (b) {
								smallFont.measure(readText(0, 22));
								int n10 = Sprite2.textWidth;
								if (n7 == Graphics.LEFT) {
									setClipRect( n8 - 2, anchorX[i], n10 + 4, Sprite2.textHeight );
								}
								else if (n7 == Graphics.RIGHT) {
									setClipRect( n8 - n10 - 2, anchorX[i], n10 + 4, Sprite2.textHeight );
								}
								else {
									setClipRect( n8 - (n10 >> 1) - 2, anchorX[i], n10 + 4, Sprite2.textHeight );
								}
								drawBackground( 0 );
								drawSlotIcons();
							}
							if (menuState == 5) {
								smallFont.setPalette(0);
								smallFont.drawString(graphics, "$0", n8, anchorX[i], n7);
							}
							else {
								smallFont.setPalette(2);
								smallFont.drawString(graphics, readText(0, 22), n8, anchorX[i], n7);
								smallFont.setPalette(0);
							}
						}
					}
					popClip();
					n6 = ((n6 == 4) ? 0 : (n6 + 1));
				}
			}
		}
	}


	private static void drawChipStacks() {
		if (bonusRound) {
			if (players[activeIndex].committed != 0) {
				int n10 = boxTable[players[activeIndex].seat][0];
				int n11 = boxTable[players[activeIndex].seat][1];
				// Bet stacks: below 120 use tile 5, 120 to 239 use tile 4, and 240 and above use
				// tile 3. Taller tiles are raised by 1 or 6 pixels.
				if (players[activeIndex].committed < 120) {
					buttonBack.drawTile(graphics, 5, 74 + n10, 70 + n11, 0);
				}
				else if (players[activeIndex].committed >= 120 && players[activeIndex].committed < 240) {
					buttonBack.drawTile(graphics, 4, 74 + n10, 70 + n11 - 1, 0);
				}
				else {
					buttonBack.drawTile(graphics, 3, 74 + n10, 70 + n11 - 6, 0);
				}
			}
		}
		else {
			int n = 0;
			// This visits the four other seats in turn order. n is their screen position in clipY
			// and clipW.
			int n2 = humanSeat == 4 ? 0 : humanSeat + 1;
			while (n2 != humanSeat) {
				Player player = players[n2];
				if (!player.out) {
					if (player.getStake() >= 150) {
						badgeSprite.drawTile(graphics, 0, clipY[n], clipW[n], 0);
					}
					else if (player.getStake() >= 75) {
						badgeSprite.drawTile(graphics, 1, clipY[n], clipW[n], 0);
					}
					else {
						badgeSprite.drawTile(graphics, 2, clipY[n], clipW[n], 0);
					}
				}
				n2 = ((n2 == 4) ? 0 : (n2 + 1));
				++n;
			}
		}
	}


	private static void drawSlotIcons() {
		if (bonusRound) {
			cardImages[activeIndex].drawFrame(graphics, 0, 64, 66, 0, 0, 0);
			drawBets();
		}
		else {
			int i;
			int n = humanSeat == 4 ? 0 : humanSeat + 1;
			// This covers all five seats starting after humanSeat, so humanSeat itself comes
			// at i = 4.
			for (i = 0; i < 5; ++i) {
				if (!players[n].out) {
					if (players[n].folded) {
						buttons[i].setPalette(1);
					}
					else if (menuState != 5 && menuState != 16 || dealDone) {
						buttons[i].setPalette(0);
					}
					else {
						if (winnerSeat != i) {
							buttons[i].setPalette(1);
						}
						else {
							buttons[i].setPalette(0);
						}
					}
					int n2;
					int n3 = n2 = 0;
					if (i != 3 && i != 2) {
						buttons[i].drawFrame(graphics, 0, slotIconX[i], slotIconY[i], n2, n3, 0);
					}
					else {
						// the two seats on the right side are drawn mirrored
						n2 = 1;
						buttons[i].drawFrame(graphics, 0, slotIconX[i], slotIconY[i], n2, n3, 0);
					}
				}
				n = n == 4 ? 0 : n + 1;
			}
		}
	}


	private static void drawPot(int score) {
		// dealCount holds the last score shown. The label is repainted only when the score
		// changes, a full redraw is pending, or bossEnraged forces it once.
		if (dealCount != score) {
			bossAlive = true;
		}
		else {
			bossAlive = false;
		}
		if (bossAlive || needsFullRedraw || bossEnraged) {
			scoreText = new StringBuffer().append("").append(score).toString();
			scoreText = drawFormattedValue(scoreText, score);

			String text = new StringBuffer().append(readText(0, 24)).append(":$").append(scoreText).toString();
			pushClip();
			smallFont.measure(text);
			// The erase box is right aligned to end at x 127 and is 10 pixels high.
			setClipRect( 127 - Sprite2.textWidth, 1, Sprite2.textWidth, 10 );
			drawBackground( 0 );
			smallFont.setPalette( 4 );
			smallFont.drawString(graphics, text, 127, 1, Graphics.RIGHT);
			popClip();
			bossEnraged = false;
		}
		dealCount = score;
	}


	/**
	 * The face frame arg1 is drawn at (arg2, arg3). The label frame arg4 is drawn at (arg5, arg6).
	 */
	private static void drawButton(int arg1, int arg2, int arg3, int arg4, int arg5, int arg6) {
		buttonFace.drawFrame(graphics, arg1, arg2, arg3, 0, 0, 0);
		// the first two suits use the second palette
		if (arg1 == 0 || arg1 == 1) {
			buttonLabel.setPalette(1);
		}
		else {
			buttonLabel.setPalette(0);
		}
		buttonLabel.drawFrame(graphics, arg4, arg5, arg6, 0, 0, 0);
	}


	private static void drawHumanCards() {
		Player player = players[humanSeat];
		// A rank of -1 marks an empty card. Two cards are used, or four when gameMode is 1, spaced
		// 15 pixels apart from x 63 to x 108.
		if (player.cardRanks[0] != -1 || player.cardRanks[1] != -1) {
			if (player.folded) {
				drawButton(3, 58, 140);
				drawButton(3, 73, 140);
				if (gameMode == 1) {
					drawButton(3, 88, 140);
					drawButton(3, 103, 140);
				}
			}
			else {
				drawButton(1, 58, 140);
				drawButton(1, 73, 140);
				if (gameMode == 1) {
					drawButton(1, 88, 140);
					drawButton(1, 103, 140);
				}
			}
		}
		if (player.cardRanks[0] != -1) {
			drawButton(player.cardSuits[0], 63, 151, player.cardRanks[0], 63, 142);
		}
		if (player.cardRanks[1] != -1) {
			drawButton(player.cardSuits[1], 78, 151, player.cardRanks[1], 78, 142);
		}
		if (gameMode == 1) {
			if (player.cardRanks[2] != -1) {
				drawButton(player.cardSuits[2], 93, 151, player.cardRanks[2], 93, 142);
			}
			if (player.cardRanks[3] != -1) {
				drawButton(player.cardSuits[3], 108, 151, player.cardRanks[3], 108, 142);
			}
		}
	}


	private static void drawBets() {
		// Bets are not drawn in menu state 5.
		if (menuState != 5) {
			String text = new String();
			smallFont.setPalette(0);
			if (bonusRound) {
				if (buttonBack != null) {
					if (players[humanSeat].committed != 0) {
						if (players[humanSeat].committed < 120) {
							buttonBack.drawTile(graphics, 5, 63, 129, 0);
						}
						else if (players[humanSeat].committed >= 120 && players[humanSeat].committed < 240) {
							buttonBack.drawTile(graphics, 4, 63, 128, 0);
						}
						else {
							buttonBack.drawTile(graphics, 3, 63, 124, 0);
						}
						text = drawFormattedValue(new StringBuffer().append("$").append(players[humanSeat].committed).toString(), players[humanSeat].committed);
						smallFont.setPalette(1);
						smallFont.drawString(graphics, text, 54, 126, Graphics.HCENTER);
					}
					if (players[activeIndex].committed != 0) {
						int n5 = boxTable[players[activeIndex].seat][0];
						int n6 = boxTable[players[activeIndex].seat][1];
						text = drawFormattedValue(new StringBuffer().append("$").append(players[activeIndex].committed).toString(), players[activeIndex].committed);
						smallFont.setPalette(1);
						smallFont.drawString(graphics, text, 85 + n5 + 4, 70 + n6 - 6, Graphics.HCENTER);
					}
				}
			}
			else {
				int n7 = humanSeat == 4 ? 0 : humanSeat + 1;

				smallFont.setPalette(1);
				for (int i = 0; i < 5; ++i) {
					Player player = players[n7];
					if (!player.out) {
						if (player.committed != 0) {
							text = drawFormattedValue(new StringBuffer().append( "$" ).append( player.committed ).toString(), player.committed );
							// Positions 2 and 3 are on the right side, so their amounts are right
							// aligned.
							if ( i >= 2 && i < 4 ) {
								smallFont.drawString( graphics, text, spriteY[i], spriteW[i], Graphics.RIGHT );
							}
							else {
								smallFont.drawString( graphics, text, spriteY[i], spriteW[i], Graphics.LEFT );
							}
						}
					}
					n7 = ((n7 == 4) ? 0 : (n7 + 1));
				}
			}
		}
	}


	private static void drawBoardCards() {
		if (bonusRound) {
			for (int i = 0; i < 5; ++i) {
				if (cardRanks[slotIdsC[i]] != -1) {
					// A card is drawn once street passes its unitLimits entry, or when
					// nothing is animating. For example, slot 4 appears once street exceeds
					// 4.
					if (street > unitLimits[slotIdsC[i]] || !animator.animating) {
						boardImage.drawTile(graphics, hitXs[slotIdsC[i]], hitYs[i], 93, 0);
						drawButton(cardSuits[slotIdsC[i]], hitY2s[i], 102, cardRanks[slotIdsC[i]], hitX2s[i], 94);
					}
				}
			}
		}
		else {
			pushClip();
			for (int j = 0; j < 5; ++j) {
				if (cardRanks[slotIdsC[j]] != -1) {
					if (street > unitLimits[slotIdsC[j]] || !animator.animating) {
						// Each card cell is 15 by 22, starting at x 26. For example, j = 4 gives x
						// 86.
						setClipRect( 26 + 15 * j, 71, 15, 22 );
						boardImage.drawTile( graphics, 13, 26 + 15 * j, 71, 0 );
						drawButton( cardSuits[slotIdsC[j]], 33 + 15 * j, 83, cardRanks[slotIdsC[j]], 33 + 15 * j, 74 );
						badgeSprite.drawTile( graphics, 4, slotLabelX[slotIdsC[j]], 65, 0 );
					}
				}
			}
			popClip();
		}
	}


	private static void drawDealerButton() {
		// The cursor is hidden in menu states 1, 2 and 7.
		if (1 != menuState && menuState != 2 && 7 != menuState) {
			if (bonusRound) {
				if (dealerSeat == humanSeat) {
					buttonDown.drawTile( graphics, 6, 41, 113, 0 );
				}
				else {
					buttonDown.drawTile( graphics, 5, 48, 78, 0 );
				}
			}
			else {
				int n;
				int n2 = humanSeat == 4 ? 0 : humanSeat + 1;
				// The arrow index is the plain difference between dealerSeat and the seat after
				// humanSeat, with no wrap. For example, humanSeat = 4 and dealerSeat = 3
				// give index 3.
				n = n2 > dealerSeat ? n2 - dealerSeat : dealerSeat - n2;
				badgeSprite.drawTile( graphics, 10, arrowXs[n] - 2, arrowYs[n] - 2, 0 );
			}
		}
	}


  /**
   * row is 1-based, so row 1 reads entry 0 of navLeft or altTileIds. The pushClip here is matched
   * by popClip on both exits.
   */
  private static void drawActionMenu(int row) {
    pushClip();
    if (!bonusRound) {
      graphics.setColor(34398);
      graphics.fillRect(0, 127, 57, 34);
    } else {
      setClipRect(0, 138, 58, 22);
      drawBackground(0);
      setClipRect(0, 127, 47, 34);
      drawBackground(0);
    }

    if (dealDone) {
      popClip();
      return;
    }

    setClipRect(0, 127, 57, 34);
    buttonUp.drawRegion(graphics, 0, 28, 144, 0, 0, 0);

    smallFont.setFrame(0);

    for (int col = 0; col < 4; col++) {

      int tileId;
      if (gameMode == 1) {
        tileId = navLeft[row - 1][col];
      } else {
        tileId = altTileIds[row - 1][col];
      }

      // Tile -1 is an empty slot. Tile 49 is hidden when the bet already equals the player's value
      // or one more accum would exceed it. In gameMode 1 it is also hidden when the bet equals
      // currentBet + potSize.
      if (tileId != -1
          && (tileId != 49 || players[activeSeat].bet
          != players[activeSeat].getStake()
          && players[activeSeat].bet
          + accum <= players[activeSeat].getStake())
          && (gameMode != 1 || tileId != 49
          || players[activeSeat].bet != currentBet + potSize)) {
        // Tile 50 is replaced by a large-font frame once the bet reaches bonusValue.
        if (tileId == 50
            && players[activeSeat].bet == bonusValue) {
          largeFont.setFrame(3);
          largeFont.draw(graphics, 28, GameListener.slotOffsets[col][0] - 3,
              GameListener.slotOffsets[col][1], 0);
        } else {
          smallFont.drawText(graphics, readText(0, tileId),
              GameListener.slotOffsets[col][0],
              GameListener.slotOffsets[col][1], 1);
        }
      }
    }
    if (row == 5) {
      setLabels(readText(0, 214), readText(0, 215));
      smallFont.drawText(graphics, "" + players[activeSeat].bet, 28,
          140, 1);
    }
    popClip();

  }


  private static void drawOpponentCards() {
    int col;
    if (bonusRound) {
      Player player = players[activeIndex];

      boardImage.draw(graphics, 13, 3, 9, 0);
      drawButton(player.cardSuits[0], 10, 20,
          player.cardRanks[0], 10, 11);

      boardImage.draw(graphics, 13, 18, 9, 0);
      drawButton(player.cardSuits[1], 25, 20,
          player.cardRanks[1], 25, 11);

      // gameMode 1 hands have four cards; other modes show two.
      if (gameMode == 1) {
        boardImage.draw(graphics, 13, 33, 9, 0);
        drawButton(player.cardSuits[2], 40, 20,
            player.cardRanks[2], 40, 11);

        boardImage.draw(graphics, 13, 48, 9, 0);
        drawButton(player.cardSuits[3], 55, 20,
            player.cardRanks[3], 55, 11);
      }


    } else {
      // Opponent columns start at the seat after the local one and wrap after seat 4. With
      // humanSeat 2, columns 0-3 show seats 3, 4, 0, 1.
      int id = humanSeat == 4 ? 0 : humanSeat + 1;

      for (col = 0; col < 4; col++) {
        // A folded or out seat leaves its column empty. id still advances, so every seat keeps its
        // column.
        if ((!players[id].folded) && (!players[id].out)) {
          boardImage.draw(graphics, 13, slotX[col], hitX[col], 0);

          drawButton(players[id].cardSuits[0], cardIconXs[col],
              boxX[col], players[id].cardRanks[0],
              cardXs[col], cardYs[col]);

          boardImage.draw(graphics, 13, slotX[col] + 15, hitX[col], 0);
          drawButton(players[id].cardSuits[1],
              cardIconXs[col] + 15, boxX[col],
              players[id].cardRanks[1], cardXs[col] + 15, cardYs[col]);

          if (gameMode == 1) {
            boardImage.draw(graphics, 13, slotX[col] + 30, hitX[col], 0);
            drawButton(players[id].cardSuits[2],
                cardIconXs[col] + 30, boxX[col],
                players[id].cardRanks[2], cardXs[col] + 30, cardYs[col]);

            boardImage.draw(graphics, 13, slotX[col] + 45, hitX[col], 0);
            drawButton(players[id].cardSuits[3],
                cardIconXs[col] + 45, boxX[col],
                players[id].cardRanks[3], cardXs[col] + 45, cardYs[col]);
          }
        }
        id = id == 4 ? 0 : id + 1;
      }
    }
  }


  /**
   * handSet[0] is the reference hand: its player's shown cards are lit on the board, and every
   * other hand is compared against it.
   */
  private static void drawShowdownCards(HandRank[] handSet) {

    byte b = handSet[0].seat;
    Player player = players[b];
    boolean flag = true;

    int[] coords = {63, 78, 93, 108};

    int[] xCoords = {63, 78, 93, 108};
    int[] yCoords = {3, 18, 33, 48};

    int[][] nextLeft = {{10, 20}, {25, 20}, {40, 20}, {55, 20}};
    int[][] altLeft = {{10, 11}, {25, 11}, {40, 11}, {55, 11}};

    //Row 0
    for (int i = 0; i < 5; i++) {
      for (int j = 0; j < 5; j++) {

        // A community card is lit with frame 13 when its rank and suit match one of the reference
        // player's shown cards; otherwise it is drawn with frame 14.
        if (player.cards[j] == cardRanks[i]
            && player.shownKinds[j] == cardSuits[i]) {
          if (bonusRound) {
            boardImage.draw(graphics, COMMUNAL_CARD[i], hitYs[i], 93,
                0);
          } else {
            boardImage.draw(graphics, 13, 26 + (15 * i), 71, 0);
          }
          flag = false;
          break;
        }
      }
      if (flag) {
        if (bonusRound) {
          boardImage.draw(graphics, COMMUNAL_CARD_OFF[i], hitYs[i], 93, 0);
        } else {
          boardImage.draw(graphics, 14, 26 + (15 * i), 71, 0);
        }
      }

      if (bonusRound) {
        drawButton(cardSuits[i], hitY2s[i], 102, cardRanks[i],
            hitX2s[i], 94);
      } else {
        drawButton(cardSuits[i], 33 + (15 * i), 83,
            cardRanks[i], 33 + (15 * i), 74);
      }
      // flag must be reset for each card, or one match would keep every later card from being
      // drawn dimmed.
      flag = true;
    }

    //Row 1-4
    for (int i = 0; i < 5; i++) {
      if (!((players[handSet[i].seat].out)
          || (players[handSet[i].seat].folded))) {

        player = players[handSet[i].seat];

        for (int j = 0; j < holeCardCount; j++) {
          boolean flag1 = true;

          int x;
          int y;
          int cardX;
          int cardY;
          int iconX;
          int iconY;

          //Player Row
          if (handSet[i].seat == humanSeat) {
            x = 58 + (15 * j);
            y = 140;
            cardX = coords[j];
            cardY = 151;
            iconX = xCoords[j];
            iconY = 142;

          } else if (bonusRound) {

            //Bonus Row
            x = yCoords[j];
            y = 9;
            cardX = nextLeft[j][0];
            cardY = nextLeft[j][1];
            iconX = altLeft[j][0];
            iconY = altLeft[j][1];

          } else {

            //Off-Card Rows
            x = slotX[handSet[i].seat]
                + (15 * j);
            y = hitX[handSet[i].seat];
            cardX = cardIconXs[handSet[i].seat]
                + (15 * j);
            cardY = boxX[handSet[i].seat];
            iconX = cardXs[handSet[i].seat]
                + (15 * j);
            iconY = cardYs[handSet[i].seat];

          }

          // When selectBestHand returns null, the cards used in the player's shown hand are lit;
          // otherwise all of that player's cards are drawn dimmed.
          if (betterHand(handSet[0], handSet[i]) == null) {

            for (int t = 0; t < 5; t++) {
              if (player.cards[t] == player.cardRanks[j]
                  && player.shownKinds[t] == player.cardSuits[j]) {
                flag1 = false;
                break;
              }
            }

            if (flag1) {
              if (handSet[i].seat == humanSeat) {
                drawButton(3, x, y);
              } else {
                boardImage.draw(graphics, 14, x, y, 0);
              }
            } else {
              if (handSet[i].seat == humanSeat) {
                if (!bonusRound) {
                  drawButton(1, x, y);
                }
              } else {
                boardImage.draw(graphics, 13, x, y, 0);
              }
            }

            drawButton(player.cardSuits[j], cardX, cardY,
                player.cardRanks[j], iconX, iconY);

          } else {
            if (handSet[i].seat == humanSeat) {
              drawButton(3, x, y);
            } else {
              boardImage.draw(graphics, 14, x, y, 0);
            }

            drawButton(player.cardSuits[j], cardX, cardY,
                player.cardRanks[j], iconX, iconY);
          }
        }
      }
    }
  }


  private static void updateTarget(int k) {

    activeSeat = findNextPlayer(k);

    // Example for seat 0: with humanSeat 2, opponents sit at 3, 4, 0, so distance is 4 - 2 = 2.
    if (activeSeat == 0) {
      distance = 4 - humanSeat;
    } else {
      int idx = humanSeat == 4 ? 0
          : humanSeat + 1;
      // Otherwise distance is the absolute gap between activeSeat and the seat after humanSeat;
      // for instance, 4 and 1 give 3.
      if (idx > activeSeat) {
        distance = idx
            - activeSeat;
      } else {
        distance = activeSeat
            - idx;
      }
    }

    // combo restarts whenever the turn comes back to the local seat.
    if (activeSeat == humanSeat) {
      combo = 0;
    }

  }


  /**
   * Returns the first seat after k that is not out, not folded and has a nonzero value, wrapping
   * from playerTotal - 1 to 0.
   */
  private static int findNextPlayer(int k) {
    int id = 0;
    if (k == playerTotal - 1) {
      id = 0;
    } else {
      id = k + 1;
    }

    while (players[id].out
        || players[id].folded
        || players[id].getStake() == 0) {
      // Reaching firstUnit ends the search even when that seat is inactive. The loop therefore ends
      // within one lap, and the result may be an unplayable seat.
      if (id == firstUnit) {
        break;
      }

      id = id == playerTotal - 1 ? 0 : id + 1;
    }
    return id;
  }


  /**
   * Passes the local player's values and kinds to copyCards of every AI player. An AI is skipped
   * only when bettingStreet is 1 and that player is both folded and out.
   */
  private static void syncPlayerState() {
    for (int i = 0; i < playerTotal; i++) {
      if (players[i].isAi) {
        if (bettingStreet != 1
            || !players[i].folded
            || !players[i].out) {
          players[i].copyCards(players[humanSeat].cardRanks,
              players[humanSeat].cardSuits);
        }
      }
    }
  }


  private static String drawFormattedValue(String value, int amount) {

    // The last three characters shift right behind a '.', the final one drops off, and K is
    // appended. For example, "12345" becomes "12.34K", so value needs at least three characters.
    // Returns the text.
    if (amount >= 10000) {
      int beginKey = value.length() - 3;

      char aChar = '.';
      char[] buf = value.toCharArray();
      for (int i = beginKey; i < value.length(); i++) {
        char tempChar = buf[i];
        buf[i] = aChar;
        aChar = tempChar;
      }
      value = new String(buf) + "K";
    }
    return value;
  }


  private static void checkLevelEnd() {
    if (aborted) {
      return;
    }
    if (bonusRound) {
      return;
    }

    // Action results 2, 4 and 5 start stage 6, except in an aborted round or the bonus round.
    if (actionResult == 2 || actionResult == 5 || actionResult == 4) {
      startStage(6);
    }
  }


  /**
   * Fills the three-slot moveQueue in this order: 13 for action 1, then a random reaction for a
   * very weak or very strong hand, then the move for mode.
   */
  private void prepareShot(int action, int mode, Player player) {

    int direction = 0;

    statusTimer = false;

    if (action == 1) {
      moveQueue[0] = 13;
      direction++;
    }

    player.sortHand();

    // Strength 17 or less draws from the five badMoves, and 83 or more from the seven goodMoves.
    // Strengths in between add nothing.
    if (player.strength <= 17) {
      moveQueue[direction] = badMoves[Math.abs(random.nextInt()) % 5];
      direction++;
    } else if (player.strength >= 83) {
      moveQueue[direction] = goodMoves[Math.abs(random.nextInt()) % 7];
      direction++;
    }

    switch (mode) {
      case 1:
        moveQueue[direction] = 0;
        direction++;
        break;
      case 2:
      case 4:
      case 5:
        moveQueue[direction] = 2;
        direction++;
        break;
      case 3:
        moveQueue[direction] = 1;
        direction++;
        break;
      default:
        break;
    }

    // Unused slots become -1. If nothing was queued, the animation starts with -1.
    if (direction < 3) {
      for (int i = direction; i < 3; i++) {
        moveQueue[i] = -1;
      }
    }

    counters[0] = 64;
    counters[1] = 66;
    animations[activeIndex].start(moveQueue[0], counters);
    lastKeyMask = 0;
  }


  /**
   * Matches the first two card values against the 12 comboPatterns in order, and the first match
   * decides. comboName is set only on a true result.
   */
  private static boolean isNamedCombo(int index) {
    boolean result = false;
    Player p = players[index];
    if (p == null)
      return result;
    for (int i = 0; i < 12; i++) {
      if (p.cardRanks[0] == comboPatterns[i][0]
          && p.cardRanks[1] == comboPatterns[i][1]) {
        // Patterns 10 and 11 count only when the two cards differ in kind. A same-kind match
        // returns false without trying later patterns.
        if ((i == 10 || i == 11) && p.cardSuits[0] == p.cardSuits[1]) {
          result = false;
          break;
        } else {
          comboName = readText(0, comboNameIds[i]);
          result = true;
          break;
        }
      }
    }
    return result;
  }


  private void updateTurn() {
    syncPlayerState();

    int outID = 0;
    boolean switchTurn = false;

    for (int i = 0; i < playerTotal; i++) {
      // A zero-value seat is picked as the one seat to wait on when it is a non-waiting opponent,
      // no seat is picked yet and this is not the bonus round. Any other zero-value seat is marked
      // out and counted in outID.
      if (players[i].getStake() == 0) {
        if (!players[i].waiting
            && currentSignState == -1
            && !bonusRound
            && i != humanSeat) {
          currentSignState = i;
          switchTurn = true;
          // The break leaves later seats unchecked, and the picked seat is not marked out on this
          // call.
          break;
        }
        players[i].out = true;
        readText(0, 39);
        outID++;
      }
    }

    // Play goes on while more than one seat remains and the local seat is in. With exactly two
    // left, outside the final level, the round finishes into phase 11.
    if (outID != playerTotal - 1 && !players[humanSeat].out) {
      if (!bonusRound && outID == playerTotal - 2
          && playMode != finalLevel) {
        resetMessageState();
        setPhase(11);
        setLabels(readText(0, 217), readText(0, 217));
        tickCount = 0;
      }
    } else {
      drawBackground(0);
      // If the local seat is out, the next mode depends on its total. At itemSecond the total is
      // compared with dealCosts for the player level; at other levels it is compared with 500.
      if (players[humanSeat].out) {
        if (players[humanSeat].money < dealCosts[player.stage]
            && playMode == itemSecond) {
          confirmed = true;
          changeMode(14);
        } else if (players[humanSeat].money < 500
            && playMode != itemSecond) {
          confirmed = true;
          forcedCharacter = players[activeIndex].character;
          changeMode(15);
        } else {
          confirmed = true;
          forcedCharacter = players[activeIndex].character;
          changeMode(9);
          setClipRect(0, 0, layoutWidth, layoutHeight);
          confirmed = true;
        }
        startStage(2);

        if (players[humanSeat].out) {
          players[humanSeat].wins++;
        }
        return;
      }
      // Otherwise the local seat is the only one left, and its value is added to total and
      // recorded as lastBet.
      startStage(4);
      players[humanSeat].losses++;
      players[humanSeat].money +=
          players[humanSeat].getStake();
      player.lastBet =
          players[humanSeat].getStake();
      players[humanSeat].setStake(0);
      changeMode(7);
      setClipRect(0, 0, layoutWidth, layoutHeight);
    }

    // A picked zero-value seat pauses the turn: the time is recorded and phase 15 is shown.
    if (switchTurn) {
      frameStart = System.currentTimeMillis();
      setPhase(15);
      return;
    }

    // frameStep 1 ends the hand at once, unless betting is open and the local player has folded,
    // which leads to the choice below instead.
    if (frameStep == 1 && !(bettingOpen && players[humanSeat].folded)) {
      resetRound();
      for (int i = 0; i < playerTotal; i++) {
        if (!players[i].out) {
          players[i].finish();
        }
      }
      needsFullRedraw = true;
      setPhase(2);
      return;
    }

    // This only runs while a key is held. Choice 9 rolls which AI players reveal, and choice 10
    // starts the next hand.
    if (bettingOpen && players[humanSeat].folded && keyMask != 0) {
      int actions = getSlotValue(6);
      if (actions >= 0) {
        if (actions == 9) {
          readText(0, 127);
          setPhase(8);
          if (bonusRound) {
            if (players[activeIndex].out) {
              frameBytes[activeIndex] = false;
              return;
            }
            int roll = Math.abs(random.nextInt()) % 1000;
            Player p = players[activeIndex];
            cooldowns[activeIndex] = 600;
            if (p.fast) {
              cooldowns[activeIndex] = 300;
            }
            // cooldowns holds the reveal threshold out of 1000. A threshold of 600 gives about a
            // 60 percent chance, and fast players get 300, about 30 percent.
            if (roll <= cooldowns[activeIndex]) {
              frameBytes[activeIndex] = true;
              return;
            }
          } else {
            // This loop stops before seat playerTotal - 1, so that seat gets no roll and no
            // cleared flag here.
            for (int i = 0; i < playerTotal - 1; i++) {
              if (!players[i].out) {
                int roll = Math.abs(random.nextInt()) % 1000;
                Player p = players[i];
                cooldowns[i] = 600;
                if (p.fast) {
                  cooldowns[i] = 300;
                }
                if (roll <= cooldowns[i]) {
                  frameBytes[i] = true;
                }
              } else {
                frameBytes[i] = false;
              }
            }
          }
        } else if (actions == 10) {
          resetRound();
          for (int i = 0; i < playerTotal; i++) {
            if (!players[i].out) {
              players[i].finish();
            }
          }
          needsFullRedraw = true;
          setPhase(2);
          return;
        }
      }
    } else if (bonusRound && players[activeIndex].folded) {
      // The reveal chance only grows when cardRanks[activeIndex] is dealt; -1 marks an undealt
      // card.
      if (cardRanks[activeIndex] != -1) {
        // one rank bit mask per suit for the community cards
        short[] suitMasks = {0, 0, 0, 0};
        for (int i = 0; i < 5; i++) {
          if (cardRanks[i] != -1) {
            suitMasks[cardSuits[i]] |= (short) (1 << cardRanks[i]);
          }
        }
        // A bit set in all four suit masks means one rank shows in every suit. That scores 100 and
        // skips the draw checks.
        if ((suitMasks[0] & suitMasks[1] & suitMasks[2] & suitMasks[3]) != 0) {
          revealChance += 100;
        } else if (cardRanks[3] != -1) {
          int rankMask = suitMasks[0] | suitMasks[1] | suitMasks[2] | suitMasks[3];
          // four of five consecutive ranks
          for (int shift = 8; shift >= 0; shift--) {
            // Each mask tests a five-rank window starting at bit shift, from bits 8-12 down to
            // 0-4, and matches when exactly four of those ranks are present: 0x1e needs bits 1-4,
            // and 0x0f needs bits 0-3.
            if ((rankMask >> shift & 0x1e) == 30) {
              revealChance += 100;
              break;
            }
            if ((rankMask >> shift & 0x1d) == 29) {
              revealChance += 100;
              break;
            }
            if ((rankMask >> shift & 0x1b) == 27) {
              revealChance += 100;
              break;
            }
            if ((rankMask >> shift & 0x17) == 23) {
              revealChance += 100;
              break;
            }
            if ((rankMask >> shift & 0xf) == 15) {
              revealChance += 100;
              break;
            }
          }
          // same, with the top rank counted as the lowest
          if ((rankMask & 0x100e) == 4110) {
            revealChance += 100;
          } else if ((rankMask & 0x100d) == 4109) {
            revealChance += 100;
          } else if ((rankMask & 0x100b) == 4107) {
            revealChance += 100;
          } else if ((rankMask & 0x1007) == 4103) {
            revealChance += 100;
          }
          // four cards of one suit
          boolean found = false;
          for (int suit = 0; suit < 4; suit++) {
            short count = 0;
            // Rank bits go no higher than bit 12, so a non-empty short mask is positive.
            if (suitMasks[suit] > 0) {
              for (int rank = 0; rank < 13; rank++) {
                if (((short) (1 << rank) & suitMasks[suit]) != 0) {
                  count++;
                }
                if (count == 4) {
                  revealChance += 100;
                  found = true;
                  break;
                }
              }
              if (found) {
                break;
              }
            }
          }
        }
        // These add 20 for each dealt fourth and fifth card. The additions go on top of any draw
        // bonus and whatever revealChance already holds, and nothing here lowers it.
        if (cardRanks[3] != -1) {
          revealChance += 20;
        }
        if (cardRanks[4] != -1) {
          revealChance += 20;
        }
        // With revealChance 140, rolls 0 to 140 reveal, which is 141 of the 1000 usual outcomes.
        if (Math.abs(random.nextInt()) % 1000 <= revealChance) {
          formatString(readText(0, 140), players[activeIndex].name,
              "", "", "", "");
          setPhase(8);
          revealPending = true;
          return;
        }
      }
      players[humanSeat].finish();
      players[activeIndex].finish();
      needsFullRedraw = true;
      setPhase(2);
    }
  }


  /**
   * While a reveal is offered, key bit 0x1000 or 0x10 accepts and 0x2000 or 0x40 declines. With no
   * such key the method returns and waits.
   */
  private void handleRevealInput() {
    if (revealPending) {
      if ((keyMask & 0x1000) == 0 && (keyMask & 0x10) == 0) {
        if ((keyMask & 0x2000) == 0 && (keyMask & 0x40) == 0) {
          return;
        }

        players[humanSeat].finish();
        players[activeIndex].finish();

        needsFullRedraw = true;
        setPhase(2);
        revealPending = false;
        return;
      }
      dealRemaining();
      readText(0, 127);
      players[humanSeat].finish();
      players[activeIndex].finish();
    } else {
      // Without a pending offer, dealRemaining runs on every call while any seat is flagged in
      // frameBytes, or the active seat in the bonus round. This continues until a key in 0x4020
      // arrives.
      if (!bonusRound || !frameBytes[activeIndex]) {
        for (int i = 0; i < 4; i++) {
          if (frameBytes[i]) {
            dealRemaining();
            break;
          }
        }
      } else {
        dealRemaining();
      }

      if ((keyMask & 0x4020) == 0) {
        return;
      }

      resetRound();

      for (int i = 0; i < playerTotal; i++) {
        if (!(players[i].out)) {
          players[i].finish();
        }
      }
    }

    needsFullRedraw = true;
    setPhase(2);
  }


    private static void beginTurn() {
        // autoTimer is -1 when idle. Once it is set to 0 below, the next ten calls only count it
        // up to 10 and return. The call after that sets it back to -1 and goes on at the jump
        // check, skipping the stake calculation, so oldSmallBlind is not compared a second time.
        if (autoTimer >= 0) {
            if (autoTimer < 10) {
                autoTimer++;
                return;
            } else {
                autoTimer = -1;
            }
        } else {
            // Stakes step up every ten levels and use the level from before this hand's increment
            // at the end of the method. Level 25 gives mult 3, so a seat other than bonusPlayerId
            // gets bigBlind 18 and smallBlind 9.
            int mult = player.count / 10 + 1;
            int oldSmallBlind = smallBlind;

            if (playMode == bonusPlayerId) {
                // Column 1 of the tier's row feeds bigBlind and column 0 feeds smallBlind, so
                // player.stage must be a valid row of levelPrices.
                bigBlind = levelPrices[player.stage][1] * mult;
                smallBlind = levelPrices[player.stage][0] * mult;
            } else {
                bigBlind = 6 * mult;
                smallBlind = 3 * mult;
            }

            lastRaise = bigBlind;

            // The message appears only when smallBlind rises. autoFire starts true, so the first
            // rise goes straight on and clears it; every later rise waits out the autoTimer delay
            // before the turn starts.
            if (oldSmallBlind < smallBlind) {
                if (player.count == 0) {
                    formatString(readText(0, 268), "" + smallBlind, "" + bigBlind, "", "", "");
                } else {
                    formatString(readText(0, 267), "" + player.count, "" + smallBlind, "" + bigBlind, "", "");
                }

                if (!autoFire) {
                    autoTimer = 0;
                    return;
                }

                autoFire = false;
            }
        }

        // A pending jump uses up this call: phase 7 runs first and the turn starts on the next
        // call. The stakes are already set by then, so that call finds no rise and shows no
        // message.
        if (jumping && !bonusRound) {
            fadeDuration = 2;
            setPhase(7);
            jumping = false;
            return;
        }

        int active = 0;
        hasMoved = false;
        bonusMode = false;
        aborted = false;
        flagged = false;
        bettingOpen = false;

        for ( int i = 0; i < activeFlags.length; ++i) {
            activeFlags[i] = false;
        }

        // Only seats still in the game are reset. Out seats keep their old values and are not
        // counted in active.
        for (int i = 0; i < playerTotal; ++i) {
            if (!players[i].out) {
                players[i].folded = false;
                players[i].committed = 0;
                players[i].bet = 0;
                players[i].extra = 0;
                ++active;
            }
        }

        accum = smallBlind;
        moveDealerButton();

        // With two seats left, the current slot acts first. Otherwise the turn passes to the seat
        // after dealerSeat, wrapping from playerTotal - 1 to 0 and skipping seats that are out.
        // The skip loops end only if at least one seat is not out.
        if (active == 2) {
            smallBlindSeat = dealerSeat;
        } else {
            if (dealerSeat == playerTotal - 1) {
                smallBlindSeat = 0;
            } else {
                smallBlindSeat = (byte) (dealerSeat + 1);
            }

            // skip players who are out of the game
            while (players[smallBlindSeat].out) {
                if (smallBlindSeat == playerTotal - 1) {
                    smallBlindSeat = 0;
                } else {
                    ++smallBlindSeat;
                }
            }
        }

        // bigBlindSeat is the first seat after smallBlindSeat that is not out, using the same wrap.
        if (smallBlindSeat == playerTotal - 1) {
            bigBlindSeat = 0;
        } else {
            bigBlindSeat = (byte) (smallBlindSeat + 1);
        }

        while (players[bigBlindSeat].out) {
            if (bigBlindSeat == playerTotal - 1) {
                bigBlindSeat = 0;
            } else {
                ++bigBlindSeat;
            }
        }

        // firstUnit holds bigBlindSeat only for the updateTarget call and is -1 afterwards, so the
        // first seat to act in the betting sets it anew.
        firstUnit = bigBlindSeat;
        updateTarget(bigBlindSeat);
        firstUnit = -1;
        previousAction = 0;
        needsFullRedraw = true;
        // This reads street before it is reset to 1 below, so the text comes from the
        // previous stage. street must be 1 to 4 here, since codeTable has four entries.
        largeFont.setText(readText(0, codeTable[street - 1]));
        cooldown = -Sprite2.textWidth;
        setPhase(3);
        street = 1;
        bettingStreet = 0;
        // These are counted after mult was taken, so the new level only affects the next hand's
        // stakes.
        ++players[humanSeat].handCount;
        ++players[humanSeat].count;
    }


    private void advanceStage() {

        // Past the first stage lastRaise drops to 0, so later bets add nothing on top of
        // currentBet.
        if (frameStep == 1) {
            applyScene();
            if (street != 1) {
                lastRaise = 0;
            }

            awaitingMove = false;
        }

        // Counts the seats that can still act: not out, not folded and with chips left.
        int active = playerTotal;

        for (int i = 0; i < playerTotal; ++i) {
            if (players[i].out || players[i].folded || players[i].getStake() == 0) {
                --active;
            }
        }

        if (!animator.done || aborted || street == 1) {
            largeFont.setText(readText(0, codeTable[street - 1]));
            // The stage closes at once on the first stage, when at most one seat can act, after an
            // abort, or once cooldown reaches 128 + Sprite2.textWidth.
            if (street == 1 || active <= 1 || aborted || cooldown >= 128 + Sprite2.textWidth) {
                // bettingStreet copies street for values 1 to 4 and is left unchanged for any
                // other value.
                switch (street) {
                case 1:
                    bettingStreet = 1;
                    break;
                case 2:
                    bettingStreet = 2;
                    break;
                case 3:
                    bettingStreet = 3;
                    break;
                case 4:
                    bettingStreet = 4;
                }

                // inputBuffer holds one entry per seat, so each seat repeats its deal step in the
                // new stage. Seat indexes must stay below 5.
                for (int i = 0; i < 5; ++i) {
                    inputBuffer[i] = 0;
                }

                if (street != 1) {
                    // This loop ends only once lastIndex reaches 208; lastIndex then returns to
                    // its idle value -1.
                    while (lastIndex < 208) {
                        dealNextCard();
                    }

                    lastIndex = -1;
                    players[humanSeat].sortHand();
                } else {
                    players[humanSeat].deal((short) street);
                    players[humanSeat].strength = Player.pick(Player.scramble(players[humanSeat].estimate, 102400));
                }

                boolean dealt;
                if (street == 1) {
                    if (dealt = isNamedCombo(humanSeat)) {
                        largeFont.setText(comboName);
                        cooldown = -Sprite2.textWidth;
                        setPhase(14);
                        awaitingMove = false;
                    } else {
                        setPhase(4);
                    }
                } else {
                    setPhase(4);
                }

                bonusMode = false;
                cleared = true;
                actionState = 1;
                // With one seat or none able to act there is no betting, so the stage advances at
                // once. bettingStreet 1 to 3 move street to 2 to 4 and play an animation: 0 to 2
                // in a bonus round, otherwise 3 to 5 unless allowAttack is set. bettingStreet 4
                // records delayStart and enters phase 16.
                if (active <= 1) {
                    largeFont.setText(readText(0, codeTable[street - 1]));
                    cooldown = -Sprite2.textWidth;
                    setPhase(3);
                    if (bonusRound) {
                        counters[0] = 12;
                        counters[1] = 93;
                    } else {
                        counters[0] = 26;
                        counters[1] = 71;
                    }

                    if (bettingStreet == 1) {
                        street = 2;
                        if (!aborted) {
                            if (bonusRound) {
                                animator.play(0, counters);
                            } else if (!allowAttack) {
                                animator.play(3, counters);
                            }
                        }
                    } else if (bettingStreet == 2) {
                        street = 3;
                        if (!aborted) {
                            if (bonusRound) {
                                animator.play(1, counters);
                            } else if (!allowAttack) {
                                animator.play(4, counters);
                            }
                        }
                    } else if (bettingStreet == 3) {
                        street = 4;
                        if (!aborted) {
                            if (bonusRound) {
                                animator.play(2, counters);
                            } else if (!allowAttack) {
                                animator.play(5, counters);
                            }
                        }
                    } else {
                        actionResult = 0;
                        previousAction = 0;
                        actionCount = 0;
                        doubleRequested = true;
                        announceRound = true;
                        delayStart = System.currentTimeMillis();
                        setPhase(16);
                    }
                }
            }
        }

        // Without canLoadPrefs, cooldown is pinned at the closing threshold tested above, and the
        // deal steps below are skipped.
        if (!canLoadPrefs) {
            largeFont.setText(readText(0, codeTable[street - 1]));
            cooldown = 128 + Sprite2.textWidth;
            return;
        }

        if (!aborted) {
            if (active > 1) {
                // While a move is awaited, cooldown grows by 256 per call. The 85 deal steps run
                // only on the call that starts the wait.
                if (awaitingMove) {
                    largeFont.setText(readText(0, codeTable[street - 1]));
                    cooldown += 256;
                    return;
                }

                cooldown = 64;
                awaitingMove = true;

                for (int i = 0; i < 85; ++i) {
                    dealNextCard();
                }
            } else {
                cooldown = 64;
            }
        }

    }


    /**
     * Runs one step of the betting for activeSeat on each call. Many branches return early, so the
     * next step happens on a later call.
     */
    private void handleInput5() {
 
        if (activeSeat == humanSeat && (flagged || aborted)) {
            flagged = false;
            aborted = false;
            setLabels(readText(0, 217), readText(0, 215));
        }

        // inputBuffer[activeSeat] goes 0, 1, 2. The first call only marks the HUD dirty, the
        // second deals to a human seat still in the hand, and after that this block does nothing
        // until advanceStage clears the buffer.
        if (!aborted) {
            if (inputBuffer[activeSeat] == 0) {
                hudDirty = true;
                inputBuffer[activeSeat]++;
                return;
            }

            if (inputBuffer[activeSeat] == 1) {
                hudDirty = false;

                if (players[activeSeat].isAi && !players[activeSeat].out && !players[activeSeat].folded) {
                    players[activeSeat].deal((short) street);
                }

                ++inputBuffer[activeSeat];
            }
        }

        if (activeSeat == humanSeat && keyMask != 0) {
            freeCaches();
        }

        // combo counts the local seat's first two passes; stage 7 starts only on the first.
        if (activeSeat == humanSeat && combo < 2) {
            if (street > 1) {
                Player p = players[humanSeat];
                p.resetHand();
                String desc = describeCombo(p.comboType, p);
                String msg = formatString("%s%s%s", readText(0, 141), readText(0, levelIds[p.comboType - 1]), desc, "", "");
                accountName.compareTo(msg);
            }

            if (combo == 0) {
                startStage(7);
            }

            ++combo;
        }

        // Betting has come back round to the seat that opened it. Bets and committed amounts are
        // cleared for every seat, and the stage advances the same way advanceStage does when one
        // seat or none can act.
        if (activeSeat == firstUnit && actionState == 1) {
            actionResult = 0;
            previousAction = 0;
            actionMenu = 0;
            actionCount = 0;

            for (int i = 0; i < playerTotal; ++i) {
                players[i].bet = 0;
                players[i].committed = 0;
            }

            largeFont.setText(readText(0, codeTable[street - 1]));
            cooldown = -Sprite2.textWidth;
            setPhase(3);
            if (!aborted) {
                if (bonusRound) {
                    counters[0] = 12;
                    counters[1] = 93;
                } else {
                    counters[0] = 26;
                    counters[1] = 71;
                }
            }

            if (bettingStreet == 1) {
                street = 2;
                if (!aborted) {
                    if (bonusRound) {
                        animator.play(0, counters);
                    } else if (!allowAttack) {
                        animator.play(3, counters);
                    }
                }
            } else if (bettingStreet == 2) {
                street = 3;
                if (!aborted) {
                    if (bonusRound) {
                        animator.play(1, counters);
                    } else if (!allowAttack) {
                        animator.play(4, counters);
                    }
                }
            } else if (bettingStreet == 3) {
                street = 4;
                if (!aborted) {
                    if (bonusRound) {
                        animator.play(2, counters);
                    } else if (!allowAttack) {
                        animator.play(5, counters);
                    }
                }
            } else {
                doubleRequested = true;
                messageDone = true;
                announceRound = true;
                delayStart = System.currentTimeMillis();
                setPhase(16);
            }

            // As in beginTurn, firstUnit is set only for the updateTarget call.
            firstUnit = dealerSeat;
            updateTarget(dealerSeat);
            firstUnit = -1;
            currentBet = 0;
            menuState = 3;
            return;
        }

        switch (bettingStreet) {
        case 1:
            switch (actionState) {
            case 1:
                // cleared marks the first call in a state. The options are set and shown on that
                // call, and input is handled from the next one.
                if (cleared) {
                    if (activeSeat != bigBlindSeat) {
                        // Counts the other seats with no chips left. If every other seat is broke,
                        // or the amount still owed (currentBet minus committed) is not below this
                        // seat's chips, actionMenu is 4 instead of 3.
                        int alive = 0;

                        for (int i = 0; i < playerTotal; ++i) {
                            if (i != activeSeat && players[i].getStake() == 0) {
                                ++alive;
                            }
                        }

                        if (alive != playerTotal - 1 && currentBet - players[activeSeat].committed < players[activeSeat].getStake()) {
                            actionMenu = 3;
                        } else {
                            actionMenu = 4;
                        }
                    } else if (currentBet == bigBlind) {
                        actionMenu = 2;
                    } else {
                        int alive = 0;

                        for (int i = 0; i < playerTotal; ++i) {
                            if (i != activeSeat && players[i].getStake() == 0) {
                                ++alive;
                            }
                        }

                        if (alive != playerTotal - 1 && currentBet < players[activeSeat].getStake()) {
                            actionMenu = 3;
                        } else {
                            actionMenu = 4;
                        }
                    }

                    if (activeSeat == humanSeat && (actionMenu != 2 || actionMenu != 1)) {
                        formatString(readText(0, 126), "" + (currentBet - players[humanSeat].committed), "", "", "", "");
                    }

                    cleared = false;
                    return;
                }

                if (accountName.compareTo("") == 0 && activeSeat == humanSeat && (actionMenu != 2 || actionMenu != 1)) {
                    formatString(readText(0, 126), "" + (currentBet - players[humanSeat].committed), "", "", "", "");
                }

                // Human seats choose through decideMove; spectator seats read the same
                // actionResult codes without it. Codes 5 and 2 move to amount entry, while 1, 3
                // and 4 end the seat's action in phase 6.
                if (players[activeSeat].isAi || players[activeSeat].spectator) {
                    if (players[activeSeat].isAi) {
                        decideMove(1);
                    }

                    if (actionResult == 5 || actionResult == 2) {
                        actionState = 2;
                        cleared = true;
                        return;
                    }

                    if (actionResult == 3 || actionResult == 4) {
                        if (actionResult == 3) {
                            if (!aborted && bonusRound) {
                                prepareShot(bettingStreet, actionResult, players[activeSeat]);
                            }

                            setPhase(6);
                            return;
                        }

                        if (!aborted && bonusRound) {
                            prepareShot(bettingStreet, actionResult, players[activeSeat]);
                        }

                        setPhase(6);
                        return;
                    }

                    if (actionResult == 1) {
                        if (!aborted && bonusRound) {
                            prepareShot(bettingStreet, actionResult, players[activeSeat]);
                        }

                        setPhase(6);
                        return;
                    }
                    return;
                }

                if (keyMask != 0) {
                    handleInput2();
                    if (actionResult == 5 || actionResult == 2) {
                        if (actionResult == 2) {
                            // Code 2 bets bigBlind in stages 1 and 2 and twice that in stages 3
                            // and 4, for example 6 or 12. Code 5 bets currentBet + lastRaise
                            // minus committed: currentBet 6, lastRaise 6 and committed 3 give 9.
                            // Both are capped at the seat's chips.
                            if (bettingStreet != 1 && bettingStreet != 2) {
                                players[activeSeat].bet = bigBlind << 1;
                            } else {
                                players[activeSeat].bet = bigBlind;
                            }

                            bonusValue = players[activeSeat].bet;
                            readText(0, 37);
                        } else {
                            players[activeSeat].bet = currentBet + lastRaise - players[activeSeat].committed;
                            bonusValue = players[activeSeat].bet;
                            readText(0, 38);
                        }

                        if (players[activeSeat].bet > players[activeSeat].getStake()) {
                            players[activeSeat].bet = players[activeSeat].getStake();
                            bonusValue = players[activeSeat].bet;
                        }

                        actionState = 2;
                        readText(0, 133);
                        cleared = true;
                        return;
                    }

                    if (actionResult == 3 || actionResult == 4 || actionResult == 1) {
                        // The first seat to finish an action becomes firstUnit; play reaching that
                        // seat again with actionState 1 closes the round.
                        if (firstUnit == -1) {
                            firstUnit = activeSeat;
                        }

                        ++players[activeSeat].actions;
                        updateTarget(activeSeat);
                        if (activeSeat != firstUnit) {
                            setPhase(4);
                        }

                        cleared = true;
                        needsFullRedraw = true;
                    }

                    if (actionResult != 3 && actionResult != 4) {
                        if (actionResult == 1) {
                            int alive = 0;

                            // Counts the seats still in the hand. With more than one left play
                            // goes on; with one left the hand closes through phase 16.
                            for (int i = 0; i < playerTotal; ++i) {
                                if (!players[i].out && !players[i].folded) {
                                    ++alive;
                                }
                            }

                            if (alive != 1) {
                                previousAction = actionResult;
                                actionResult = 0;
                                actionState = 1;
                                readText(0, 35);
                                ++players[humanSeat].folds;
                                ++players[humanSeat].phaseCounts[street];
                                return;
                            }

                            bettingOpen = false;
                            actionResult = 0;
                            announceRound = true;
                            messageDone = true;
                            delayStart = System.currentTimeMillis();
                            setPhase(16);
                            return;
                        }
                        return;
                    }

                    if (actionResult == 3) {
                        readText(0, 34);
                    } else {
                        readText(0, 36);
                    }

                    if (actionResult == 3) {
                        ++players[humanSeat].raises;
                    } else {
                        ++players[humanSeat].calls;
                    }

                    // previousAction keeps the last action code, and actionResult is cleared so the
                    // next seat does not reuse it.
                    previousAction = actionResult;
                    actionResult = 0;
                    actionState = 1;
                    return;
                }
                return;
            case 2:
                if (cleared) {
                    actionMenu = 5;
                    if (!players[activeSeat].isAi && !players[activeSeat].spectator) {
                        setLabels(readText(0, dealDone ? 217 : 214), readText(0, 215));
                    }

                    cleared = false;
                    return;
                }

                if (!players[activeSeat].isAi && !players[activeSeat].spectator) {
                    // apply the bet once the short delay has passed
                    if (chargeActive) {
                        // Computer seats apply the bet only once 200 ms have passed since
                        // chargeStart, capped at the seat's chips.
                        if (System.currentTimeMillis() - chargeStart >= 200L) {
                            players[activeSeat].bet = currentBet + lastRaise - players[activeSeat].committed;
                            if (players[activeSeat].bet > players[activeSeat].getStake()) {
                                players[activeSeat].bet = players[activeSeat].getStake();
                            }

                            chargeActive = false;
                            return;
                        }
                        return;
                    }

                    if (accountName.compareTo("") == 0) {
                        readText(0, 133);
                    }

                    // Until hitCount is nonzero or dealDone is set, this call only restores accum
                    // to bonus and waits.
                    if (hitCount == 0 && !dealDone) {
                        accum = smallBlind;
                        return;
                    }

                    handleDrag();
                    return;
                }

                if (players[activeSeat].bet == currentBet) {
                    if (!aborted && bonusRound) {
                        prepareShot(bettingStreet, actionResult, players[activeSeat]);
                    }
                    setPhase(6);
                    return;
                }

                if (!aborted && bonusRound) {
                    prepareShot(bettingStreet, actionResult, players[activeSeat]);
                }

                setPhase(6);
                return;
            default:
                return;
            }
        case 2:
        case 3:
        case 4:
            switch (actionState) {
            case 1:
                if (cleared) {
                    // In stages 2 to 4, when currentBet is 0 there is nothing to call and
                    // actionMenu is 1.
                    if (currentBet == 0) {
                        actionMenu = 1;
                    } else {
                        int alive = 0;

                        for (int i = 0; i < playerTotal; ++i) {
                            if (i != activeSeat && players[i].getStake() == 0) {
                                ++alive;
                            }
                        }

                        if (alive != playerTotal - 1 && currentBet - players[activeSeat].committed < players[activeSeat].getStake()) {
                            actionMenu = 3;
                        } else {
                            actionMenu = 4;
                        }
                    }

                    if (activeSeat == humanSeat && actionMenu != 1) {
                        formatString(readText(0, 126), "" + (currentBet - players[humanSeat].committed), "", "", "", "");
                    }

                    cleared = false;
                    return;
                }

                if (accountName.compareTo("") == 0 && activeSeat == humanSeat && actionMenu != 1 && canLoadPrefs) {
                    formatString(readText(0, 126), "" + (currentBet - players[humanSeat].committed), "", "", "", "");
                }

                if (players[activeSeat].isAi || players[activeSeat].spectator) {
                    if (players[activeSeat].isAi) {
                        decideMove(bettingStreet);
                    }

                    if (actionResult == 5 || actionResult == 2) {
                        actionState = 2;
                        cleared = true;
                        return;
                    }

                    if (actionResult == 3 || actionResult == 4) {
                        if (!aborted) {
                            if (actionResult == 3) {
                                if (bonusRound) {
                                    prepareShot(bettingStreet, actionResult, players[activeSeat]);
                                }
                            } else if (bonusRound) {
                                prepareShot(bettingStreet, actionResult, players[activeSeat]);
                            }
                        }

                        setPhase(6);
                        return;
                    }

                    if (actionResult != 1) {
                        return;
                    }

                    if (!aborted && bonusRound) {
                        prepareShot(bettingStreet, actionResult, players[activeSeat]);
                    }

                    setPhase(6);
                    return;
                }

                if (keyMask != 0) {
                    handleInput2();
                    if (actionResult == 5 || actionResult == 2) {
                        if (actionResult == 2) {
                            if (bettingStreet != 1 && bettingStreet != 2) {
                                players[activeSeat].bet = bigBlind << 1;
                            } else {
                                players[activeSeat].bet = bigBlind;
                            }

                            bonusValue = players[activeSeat].bet;
                            readText(0, 37);
                        } else {
                            // Unlike stage 1, committed is not subtracted in this amount.
                            players[activeSeat].bet = currentBet + lastRaise;
                            bonusValue = players[activeSeat].bet;
                            readText(0, 38);
                        }

                        if (players[activeSeat].bet > players[activeSeat].getStake()) {
                            players[activeSeat].bet = players[activeSeat].getStake();
                            bonusValue = players[activeSeat].bet;
                        }

                        needsFullRedraw = true;
                        actionState = 2;
                        readText(0, 133);
                        cleared = true;
                        return;
                    }

                    if (actionResult != 3 && actionResult != 4 && actionResult != 1) {
                        return;
                    }

                    if (firstUnit == -1) {
                        firstUnit = activeSeat;
                    }

                    ++players[activeSeat].actions;
                    updateTarget(activeSeat);
                    if (activeSeat != firstUnit) {
                        setPhase(4);
                    }

                    cleared = true;
                    needsFullRedraw = true;
                    if (actionResult == 3) {
                        readText(0, 34);
                    } else {
                        readText(0, 36);
                    }

                    if (actionResult == 4) {
                        ++players[humanSeat].calls;
                    } else if (actionResult == 3) {
                        ++players[humanSeat].raises;
                    } else {
                        ++players[humanSeat].folds;
                        ++players[humanSeat].phaseCounts[street];
                    }

                    if (actionResult == 1) {
                        int alive = 0;

                        for (int i = 0; i < playerTotal; ++i) {
                            if (!players[i].out && !players[i].folded) {
                                ++alive;
                            }
                        }

                        if (alive == 1) {
                            bettingOpen = false;
                            messageDone = true;
                            actionResult = 0;
                            announceRound = true;
                            delayStart = System.currentTimeMillis();
                            setPhase(16);
                            return;
                        }

                        readText(0, 35);
                    }

                    previousAction = actionResult;
                    actionResult = 0;
                    actionState = 1;
                    return;
                }
                return;
            case 2:
                if (cleared) {
                    actionMenu = 5;
                    if (!players[activeSeat].isAi && !players[activeSeat].spectator) {
                        setLabels(readText(0, dealDone ? 217 : 214), readText(0, 215));
                    }

                    cleared = false;
                    return;
                }

                if (!players[activeSeat].isAi && !players[activeSeat].spectator) {
                    if (chargeActive) {
                        int alive = 0;
                        // The amount follows the same rules as for input: code 2 gives
                        // bigBlind, or twice it in stages 3 and 4, and any other code gives
                        // currentBet + lastRaise.
                        if (actionResult == 2) {
                            if (bettingStreet != 1 && bettingStreet != 2) {
                                if (bettingStreet == 4 || bettingStreet == 3) {
                                    alive = bigBlind << 1;
                                }
                            } else {
                                alive = bigBlind;
                            }
                        } else {
                            alive = currentBet + lastRaise;
                        }

                        if (System.currentTimeMillis() - chargeStart >= 200L) {
                            players[activeSeat].bet = alive;
                            if (players[activeSeat].bet > players[activeSeat].getStake()) {
                                players[activeSeat].bet = players[activeSeat].getStake();
                            }

                            chargeActive = false;
                            return;
                        }
                        return;
                    }

                    if (accountName.compareTo("") == 0) {
                        readText(0, 133);
                    }

                    if (hitCount == 0 && !dealDone) {
                        accum = smallBlind;
                        return;
                    }

                    handleDrag();
                    return;
                }

                if (!aborted && bonusRound) {
                    prepareShot(bettingStreet, actionResult, players[activeSeat]);
                }

                setPhase(6);
                return;
            default:
                return;
            }
        default:
            // Any bettingStreet outside 1 to 4 ends here in state 11.
            setState(11);
        }
    }


	// Finds the best five-card hand from per-suit rank bitmasks.
	// Returns the hand category (1 high card .. 9 straight flush) or -1.
    // Sub-state 5: the hand result. Seats still in the hand choose their best hand, the result is
    // announced and the pot is settled on the first frame; a key or two seconds end the screen.
    private void updateRound() {
        aborted = false;

        if (flagged) {
            flagged = false;
            setLabels(readText(0, 217), readText(0, 215));
        }

        selectedCard = -1;

        if (frameStep == 1) {
            // setPhase(5) does not stamp the time in this build, so the two seconds count from
            // the first frame of the sub-state.
            lastTime = System.currentTimeMillis();
            awaitingMove = false;
            int k = 0;
            int lastIndex = -1;
            // Seats neither out nor folded choose a hand. The others get -1 and are counted in k,
            // so k == playerTotal - 1 leaves exactly one chooser.
            for (int m = 0; m < playerTotal; m++) {
                if (!players[m].out && !players[m].folded) {
                    players[m].resetHand();
                    lastIndex = m;
                } else {
                    players[m].comboType = -1;
                    k++;
                }
            }

            announceResult();
            settlePot();

            if (dealt) {
                hintText = readText(0, 201);
            } else if (winnerSeat == humanSeat) {
                Math.abs(random.nextInt());
                int remaining;
                // The margin, potSize minus the player's extra, is tested against
                // hintLimits[0] before hintLimits[1]. The first match sets the starting hint,
                // fadeTimer and aiMode.
                if ((remaining = potSize - players[humanSeat].extra) <= hintLimits[0]) {
                    hintText = readText(0, hintIds[4]);
                    fadeTimer = 4;
                    aiMode = false;
                } else if (remaining <= hintLimits[1]) {
                    hintText = readText(0, hintIds[0]);
                    fadeTimer = 0;
                    aiMode = false;
                } else {
                    hintText = readText(0, hintIds[0]);
                    fadeTimer = 0;
                    aiMode = true;
                }
                if (pageOffsets[winnerSeat] != 0) {
                    helpText = new StringBuffer().append("$")
                            .append(pageOffsets[winnerSeat]).toString();
                }
                cooldown = 64;
                startStage(3);
            } else {
                if (pageOffsets[winnerSeat] != 0) {
                    hintText = new StringBuffer().append(players[winnerSeat].name)
                            .append(" ").append(readText(0, 56))
                            .append("\n\n").append("$").append(pageOffsets[winnerSeat])
                            .toString();
                }
                cooldown = -Sprite2.textWidth;
                startStage(1);
            }

            title = accountName;
            // only one seat is left in the hand
            if (k == playerTotal - 1) {
                String nameText;
                if (winnerSeat != humanSeat) {
                    nameText = " ";
                } else {
                    nameText = formatString(readText(0, 131), players[lastIndex].name, "", "", "", "");
                }
                title = nameText;
                dealt = false;
                // lastIndex is the highest seat index that chose a hand, and that seat takes
                // winnerSeat.
                winnerSeat = (byte) lastIndex;
            }

            largeFont.setText(hintText);
        }

        if (winnerSeat == humanSeat && !dealt) {
            // fadeTimer steps through hintIds one per call, up to index 4. Starting at 0 it shows
            // five hints; starting at 4 it shows one. Once it reaches 5, paintResults also draws
            // helpText.
            if (fadeTimer < 5) {
                hintText = readText(0, hintIds[fadeTimer]);
                fadeTimer++;
            }
        } else if (cooldown >= 64) {
            cooldown = 64;
        } else if (cooldown < 64) {
            cooldown += 5;
        }

        if (accountName.compareTo("") == 0) {
            if (jumping) {
                jumping = false;
            } else {
                new StringBuffer().append(readText(0, 127))
                        .append("                      ").append(title)
                        .toString();
                jumping = true;
            }
        }

        // any key but the right soft key, or two seconds, ends the result screen
        boolean timedOut = false;
        // && binds tighter than ||, so the two-second timeout ends the screen even when no key is
        // pending; keyMask is cleared so the same press is not handled again on the next call.
        if (keyMask != 0 && (keyMask & 0x8000) == 0 || System.currentTimeMillis() - lastTime > 2000L) {
            timedOut = true;
            keyMask = 0;
        }

        if (timedOut) {
            if (doubleRequested && !players[humanSeat].folded) {
                players[humanSeat].stat14++;
            }
            if (winnerSeat == humanSeat) {
                players[humanSeat].progress++;

                if (doubleRequested) {
                    players[humanSeat].stat4++;
                    doubleRequested = false;
                }
            }
            if (!players[humanSeat].folded) {
                players[humanSeat].phaseCounts[0]++;
            }
            setPhase(10);
            frameStep = 0;
            messageDone = true;

            saveGame();

            // The seat store is saved only in the finalLevel mode.
            if (playMode == finalLevel) {
                saveProgress();
            }
        }
    }

    private static void paintResults() {
        if (frameStep == 1) {
            int persistent = 0;
            for (int i = 0; i < playerTotal; i++) {
                if (!players[i].folded && !players[i].out) {
                    persistent++;
                }
            }
            // Hands are drawn only while more than one seat is neither folded nor out and
            // cameraY is 5.
            if (persistent != 1 && cameraY == 5) {
                drawShowdownCards(handRanks);

                if (players[humanSeat].folded) {
                    drawHumanCards();
                }
            }
        }
        int lineY;

        if (bonusRound) {
            lineY = 33;
        } else {
            lineY = 15;
        }

        // popClip and pushClip calls stay paired on both paths through this method.
        popClip();

        largeFont.setText(hintText);
        setClipRect(0, lineY - 2, 128, Sprite2.height + 6);

        if (bonusRound) {
            drawSlotIcons();
        }

        // blinkPhase flips on every paint, so text drawn with this flag alternates each frame. The
        // main hint blinks only in aiMode.
        blinkPhase = (blinkPhase == 0) ? 1 : 0;
        largeFont.setTextMode(aiMode ? blinkPhase : 0);
        if (hintText != null) {
            largeFont.drawWrapped(graphics, hintText, 64, lineY + 1, 1);
        }

        if (winnerSeat == humanSeat && fadeTimer >= 5) {
            largeFont.setTextMode(blinkPhase);

            lineY += 8;

            popClip();
            setClipRect(0, lineY + Sprite2.height, 128, Sprite2.height + 3);
            largeFont.drawText(graphics, helpText, 64, lineY + Sprite2.height + 1, 1);

            pushClip();
        }
        pushClip();
    }

    // Sub-state 6: applies the action in actionResult for the acting seat once its animation or
    // the 16-frame wait is over.
    private void resetScores(int seat) {
        boolean animationComplete = true;
        if (bonusRound && frameCounter > tickCount) {
            frameCounter = tickCount;
        }

        // frameCounter wraps every 16 calls, and only that call clears animationComplete. Outside
        // the bonus round, the action below therefore fires once per 16 calls. In the bonus round,
        // the counter is capped at tickCount first.
        if (frameCounter == 15) {
            frameCounter = 0;
            animationComplete = false;
        } else {
            frameCounter++;
        }

        boolean shouldTick = bonusRound ? animations[activeIndex].active : animationComplete;

        // With the round aborted or animations skipped, the action is applied on every call
        // without waiting.
        if (aborted || allowAttack) {
            shouldTick = false;
        }

        if (!shouldTick) {
            lastKeyMask++;

            // lastKeyMask is bumped before the lookup, so only moveQueue[1] and moveQueue[2] can
            // play here. A -1 entry falls through to the action check below.
            if (bonusRound && lastKeyMask < 3 && moveQueue[lastKeyMask] != -1) {
                counters[0] = 64;
                counters[1] = 66;
                animations[activeIndex].play(moveQueue[lastKeyMask], counters);
                return;
            }
            if (!bonusRound || !animationComplete) {
                if (actionResult != 5 && actionResult != 2 && actionResult != 4) {
                    if (actionResult == 3) {
                        readText(0, 34);
                    } else if (actionResult == 1) {
                        readText(0, 35);
                    }
                } else {
                    int newCursorCol = 0;
                    int oldCursorCol = currentBet;

                    if (actionResult == 4) {
                        // With action 4, the seat's bet is limited to currentBet minus the acting
                        // seat's committed, and currentBet itself is kept.
                        players[seat].moveTo(currentBet - players[activeSeat].committed);
                        newCursorCol = currentBet;
                    }

                    int gained = players[seat].gainValue();

                    if (actionResult == 2 || actionResult == 5) {
                        newCursorCol = players[seat].committed;
                    }

                    potSize += gained;

                    currentBet = newCursorCol;

                    if (actionResult == 2) {
                        readText(0, 37);
                    } else if (actionResult == 5) {
                        readText(0, 38);
                        bonusMode = true;
                    } else {
                        readText(0, 36);
                    }

                    if (actionResult == 5 || actionResult == 2) {
                        // lastRaise holds the size of the last raise, which the next raise
                        // target adds on. currentBet moving from 20 to 30 makes it 10.
                        lastRaise = currentBet - oldCursorCol;
                    }
                }

                if (activeSeat != firstUnit) {
                    // The opener moves to whoever acts with 2 or 5, so the round closes only when
                    // play comes back to the last such seat (the activeSeat == firstUnit check in
                    // handleInput5).
                    if (firstUnit == -1 || actionResult == 2 || actionResult == 5) {
                        firstUnit = activeSeat;
                    }

                    if (actionResult == 1) {
                        players[activeSeat].folded = true;
                    }

                    updateTarget(activeSeat);

                    if (actionResult != 3 && actionResult != 4 && actionResult != 5 && actionResult != 2) {
                        if (actionResult == 1) {
                            int persistent = 0;
                            for (int i = 0; i < playerTotal; i++) {
                                if (!players[i].out && !players[i].folded) {
                                    persistent++;
                                }
                            }
                            // With one seat left the hand closes through phase 16, as in
                            // handleInput5.
                            if (persistent == 1) {
                                bettingOpen = false;
                                announceRound = true;
                                delayStart = System.currentTimeMillis();
                                setPhase(16);
                            } else {
                                setPhase(4);
                            }
                        }
                    } else {
                        setPhase(4);
                    }

                    previousAction = actionResult;
                    actionResult = 0;
                    actionMenu = 0;
                    actionState = 1;
                    cleared = true;
                    needsFullRedraw = true;
                }
            }
        }
    }

    /**
     * Only fadeDuration 2, 4 and 5 act. 4 and 5 reset the turn fields the same way resetScores
     * does after an action.
     */
    private static void handleAction() {
        switch (fadeDuration) {
            case 2:
                needsFullRedraw = true;
                setPhase(fadeDuration);
                break;
            case 4:
            case 5:
                setPhase(fadeDuration);
                previousAction = actionResult;
                actionResult = 0;
                actionMenu = 0;
                actionState = 1;
                cleared = true;
                needsFullRedraw = true;
                hasMoved = false;
                return;
            default:
                break;
        }
    }

    /**
     * Clears the first playerTotal entries of pageOffsets, which has room for five, then enters
     * sub-state 1.
     */
    private static void resetSeatTotals() {
        for (int i = 0; i < playerTotal; i++)
            pageOffsets[i] = 0;
        aliveCount = 0;
        setPhase(1);
    }

    // Sub-state 11: loads the duel table one step per call once two seats are left.
    private void handleSummary() {
        // frameCount2 is the step counter. Each call performs one step and advances it, and
        // frameStep 1 restarts at step 0.
        if (frameStep == 1) {
            frameCount2 = 0;
        } else {
            switch (frameCount2) {
                case 0:
                    setLabels(readText(0, 217), readText(0, 217));
                    selectedCard = -1;
                    activeIndex = -1;
                    // activeIndex becomes the first seat that is not out and stays -1 when there
                    // is none. This path advances frameCount2 once before returning.
                    for (int i = 0; i < playerTotal; i++) {
                        if (!players[i].out) {
                            activeIndex = i;
                            frameCount2++;
                            return;
                        }
                    }
                    frameCount2++;
                    return;
                case 1:
                    // Steps 1 and 2 drop the old images before step 3 loads resource set "/3", so
                    // the old ones can be collected first.
                    cardImages[activeIndex] = null;
                    animations[activeIndex] = null;

                    badgeSprite = null;
                    break;
                case 2:
                    for (int i = 0; i < 5; i++) {
                        buttons[i] = null;
                    }
                    endPanel = null;
                    backgroundImage = null;
                    bottomIcon = null;
                    buttonLeft = null;
                    allowAttack = false;
                    buttonCancel = null;
                    break;
                case 3:
                    loadResource("/3");
                    buttonCancel = new Sprite2();
                    buttonCancel.load(getResourceBytes(1), 0);
                    break;
                case 4:
                    break;
                case 5:
                    cardImages[activeIndex] = new Sprite2();
                    break;
                case 6:
                    cardImages[activeIndex].load(getResourceBytes(faceResources[players[activeIndex].character]), 0);
                    break;
                // The Sprite wraps the Sprite2, so it must come after the load in step 6.
                case 7:
                    animations[activeIndex] = new Sprite(cardImages[activeIndex]);
                    break;
                case 8:
                    buttonDown = new Sprite2();
                    break;
                case 9:
                    buttonDown.load(getResourceBytes(0), 0, false);
                    break;
                case 10:
                    clearResources();
                    setLabels(readText(0, 217), readText(0, 215));
                    break;
                // After the last step bonusRound is set and sub-state 1 entered. frameCount2 keeps
                // counting, so any further call lands here again.
                default:
                    bonusRound = true;
                    setPhase(1);
                    break;
            }
            frameCount2++;
        }
    }

    // Sub-state 14: the combo banner slides in and fades out, then betting starts.
    private static void animateMeter() {
        // cooldown rises by 5 up to 64, then flips to the fade half, which runs from 64 to 128
        // before sub-state 4.
        if (fadingOut) {
            if (cooldown >= 128) {
                setPhase(4);
                fadingOut = false;
                return;
            }
            // 40 >> 3 is 5, the same step as the rise.
            cooldown += 40 >> 3;
        } else {
            if (cooldown >= 64) {
                cooldown = 64;
                setScroll(5);
                fadingOut = true;
                return;
            }
            if (cooldown < 64) {
                cooldown += 5;
            }
        }
    }

    // Sub-state 15: shows the bubbles of the seats that ran out, one after another, 2.5 seconds
    // apart.
    private static void advanceWaitingPlayer() {
        // currentSignState must hold a valid seat while a bubble shows; it becomes -1 once every
        // such seat is shown.
        if (System.currentTimeMillis() - frameStart >= 2500L) {
            players[currentSignState].waiting = true;
            // Only later seats up to seat 4 are searched, skipping the player's own seat, seats
            // already shown and seats that are not out.
            for (int seat = currentSignState + 1; seat < 5; seat++) {
                if (players[seat].out && !players[seat].waiting && seat != humanSeat) {
                    currentSignState = seat;
                    frameStart = System.currentTimeMillis();
                    needsFullRedraw = true;
                    return;
                }
            }
            currentSignState = -1;
            frameStart = 0L;
            setPhase(1);
            // The round ends after the last bubble only at finalLevel.
            if (playMode == finalLevel) {
                resetMessageState();
            }
        }
    }

    private static void decideMove(int mode) {
        Player seat = players[activeSeat];
        int amount = potSize;
        int chips = largestStake();
        // A previous action of kind 5 counts as a raise before the seat decides.
        if (previousAction == 5) {
            actionCount++;
        }
        if (mode == 1) {
            // The blinds already paid count towards the call.
            int toCall;
            if (activeSeat == smallBlindSeat) {
                toCall = currentBet - smallBlind;
            } else if (activeSeat == bigBlindSeat) {
                toCall = currentBet - bigBlind;
            } else {
                toCall = currentBet;
            }
            // total is the call plus any raise. With currentBet 20, bigBlind 10 and lastRaise
            // 10, the big blind seat gets 20.
            int total = toCall + lastRaise;
            boolean isKind2 = actionMenu == 2;
            boolean isKind4 = actionMenu == 4;
            boolean isDealer = activeSeat == dealerSeat;
            boolean isSmallBlind = activeSeat == smallBlindSeat;
            actionResult = seat.chooseAction(amount, chips, total, isKind2, isKind4, (short) street, isDealer, actionCount,
                    isSmallBlind);
            return;
        }
        int bet;
        // With no bet yet, the stake is one big blind in stage 2 and two in any other stage, so
        // bigBlind 10 gives 10 or 20. actionMenu 3 adds the raise.
        if ((bet = currentBet) == 0) {
            if (street == 2) {
                bet = bigBlind;
            } else {
                bet = bigBlind * 2;
            }
        }
        if (actionMenu == 3) {
            bet += lastRaise;
        }
        boolean isKind2Or1 = actionMenu == 2 || actionMenu == 1;
        boolean isKind4 = actionMenu == 4;
        boolean isDealer = activeSeat == dealerSeat;
        // This path never passes the small-blind flag.
        actionResult = seat.chooseAction(amount, chips, bet, isKind2Or1, isKind4, (short) street, isDealer, actionCount, false);
    }

    // Draws a small 6x5 arrow; direction 1 points one way, any other value the other.
    private static void drawArrow(int x, int y, int direction, int fillColor, int edgeColor) {
        // Everything is drawn inside a 6x5 clip that is restored afterwards, so pushClip and
        // popClip must stay paired.
        pushClip();
        setClipRect(x, y, 6, 5);
        int offset = 0;
        // The two branches mirror each other: the edge column is at x for direction 1 and at x + 5
        // otherwise.
        if (direction == 1) {
            fillRectColored(x + 1, y, 4, 1, fillColor);
            fillRectColored(x + 1, y + 1, 3, 1, fillColor);
            fillRectColored(x + 1, y + 2, 2, 1, fillColor);
            // The color is read before the raw Graphics calls and set back after them.
            int color = graphics.getColor();
            graphics.setColor(fillColor);
            graphics.fillRect(x + 1, y + 3, 1, 1);
            graphics.setColor(edgeColor);
            graphics.drawLine(x + 5, y, x + 1, y + 4);
            graphics.drawLine(x + 1, y + 4, x + 1, y + 4);
            graphics.setColor(color);
            fillRectColored(x, y, 1, 5, edgeColor);
        } else {
            fillRectColored(x + 1, y, 4, 1, fillColor);
            fillRectColored(x + 2, y + 1, 3, 1, fillColor);
            fillRectColored(x + 3, y + 2, 2, 1, fillColor);
            int color = graphics.getColor();
            graphics.setColor(fillColor);
            graphics.fillRect(x + 4, y + 3, 1, 1);
            graphics.setColor(edgeColor);
            graphics.drawLine(x, y, x + 4, y + 4);
            graphics.drawLine(x + 4, y + 4, x + 4, y + 4);
            graphics.setColor(color);
            fillRectColored(x + 5, y, 1, 5, edgeColor);
        }
        popClip();
    }

    /**
     * Drops every table image and animation so System.gc can reclaim them. freeSeats also frees
     * all five seats.
     */
    private static void resetGame(boolean freeSeats) {
        bottomIcon = null;
        buttonLeft = null;
        endPanel = null;
        backgroundImage = null;
        buttonCancel = null;
        for (int i = 0; i < 5; i++) {
            buttons[i] = null;
            if (freeSeats) {
                removeHand(i);
            }
        }
        animator = null;
        for (int i = 0; i < 4; i++) {
            animations[i] = null;
            cardImages[i] = null;
            cardPixels[i] = null;
            bullets[i] = null;
        }
        buttonDown = null;
        badgeSprite = null;
        System.gc();
    }

    // Returns the stronger of two hands, or null when they tie.
    private static HandRank betterHand(HandRank first, HandRank second) {
        if (first.comboType > second.comboType) {
            return first;
        }
        if (first.comboType < second.comboType) {
            return second;
        }
        if (first.cards[0] > second.cards[0]) {
            return first;
        }
        if (first.cards[0] < second.cards[0]) {
            return second;
        }
        // cards uses the same layout as compareHandRanks; index 0 was already compared above.
        switch (first.comboType) {
            case 1:
            case 5:
            case 6:
            case 9:
                for (byte j = 1; j < 5; j++) {
                    if (first.cards[j] > second.cards[j]) {
                        return first;
                    }
                    if (first.cards[j] < second.cards[j]) {
                        return second;
                    }
                }
                return null;
            case 2:
                if (first.cards[2] > second.cards[2]) {
                    return first;
                }
                if (first.cards[2] < second.cards[2]) {
                    return second;
                }
                if (first.cards[3] > second.cards[3]) {
                    return first;
                }
                if (first.cards[3] < second.cards[3]) {
                    return second;
                }
                if (first.cards[4] > second.cards[4]) {
                    return first;
                }
                if (first.cards[4] < second.cards[4]) {
                    return second;
                }
                return null;
            case 3:
                if (first.cards[2] > second.cards[2]) {
                    return first;
                }
                if (first.cards[2] < second.cards[2]) {
                    return second;
                }
                if (first.cards[4] > second.cards[4]) {
                    return first;
                }
                if (first.cards[4] < second.cards[4]) {
                    return second;
                }
                return null;
            case 4:
                if (first.cards[3] > second.cards[3]) {
                    return first;
                }
                if (first.cards[3] < second.cards[3]) {
                    return second;
                }
                if (first.cards[4] > second.cards[4]) {
                    return first;
                }
                if (first.cards[4] < second.cards[4]) {
                    return second;
                }
                return null;
            case 7:
                if (first.cards[3] > second.cards[3]) {
                    return first;
                }
                if (first.cards[3] < second.cards[3]) {
                    return second;
                }
                return null;
            case 8:
                if (first.cards[4] > second.cards[4]) {
                    return first;
                }
                if (first.cards[4] < second.cards[4]) {
                    return second;
                }
                return null;
            default:
                return null;
        }
    }

    // Sub-state 10: pays the pot out over ten frames. Each seat's winnings (pageOffsets) leave
    // the pot shown from aliveCount and join the money shown at the seat; then the next hand
    // starts through sub-state 1.
    private static void handleRoundEnd() {
        int framesLeft = 11 - frameStep;
        if (framesLeft < 1) {
            framesLeft = 1;
        }
        for (int i = 0; i < playerTotal; i++) {
            int share = pageOffsets[i] / framesLeft;
            pageOffsets[i] -= share;
            aliveCount -= share;
        }
        if (framesLeft == 1) {
            resetSeatTotals();
        }
    }

    // Sub-state 16: the hands still in play are shown and the winner's bubble appears 2 s after
    // delayStart (paintScreen); FIRE/5 or 3 s go on to the result in sub-state 5.
    private void prepareRound() {
        if (frameStep == 1) {
            // Seats neither out nor folded choose a hand; the others rank below every hand.
            for (int i = 0; i < playerTotal; i++) {
                if (!players[i].out && !players[i].folded) {
                    players[i].resetHand();
                } else {
                    players[i].comboType = -1;
                }
            }
            announceResult();
        }
        if ((keyMask & 0x4020) != 0 || System.currentTimeMillis() - delayStart >= 3000L) {
            setPhase(5);
        }
    }


	static short selectBestHand(short[] suits, int[] highRanks,
			short[] highSuits, byte[] suitCounts)
	{
		int res = -1;
		// A rank bit is set in combined when that rank is held in at least two suits, so h is the
		// highest paired rank, or -1 when nothing pairs. Example: suits[0] with bits 12 and 5 and
		// suits[1] with bit 12 give combined 1<<12 and h 12, a pair of aces.
		int combined = (suits[1] & suits[0] | suits[1] & suits[3]
				| suits[1] & suits[2] | suits[0] & suits[3] | suits[0]
				& suits[2] | suits[3] & suits[2]);
		int h = highestBitIndex(combined);

		// The helpers report through these statics: the straight top goes in straightTopRank,
		// the flush top in flushTopRank and the reported top in handTopRank. Values left from an
		// earlier hand must be cleared first.
		straightTopRank = flushTopRank = handTopRank = 0;

		int nextPhase = 9;

		// Phases run from category 9 downward and the first phase that yields a result wins, so
		// reordering the cases changes which category a hand gets. Six iterations let phases 9, 8,
		// 7, 3, 2 and 1 each run once. A failing phase names the next one, and t counts the
		// attempt.
		for (int t = 0, phase = nextPhase; t < 6;)
		{
			switch (phase)
			{
			case 9:
			{
				if ((res = classifyHand(suits, highRanks, highSuits,
						suitCounts)) == 9)
					break;

				if (res == 6)
				{
					handTopRank = flushTopRank;

					highRanks[0] = flushTopRank;

					highSuits[0] = flushSuit;

					// The top flush card is removed first, so the loop fills the four remaining
					// slots with the next highest ranks of that suit.
					int suit = suits[flushSuit] & (1 << flushTopRank ^ 0xFFFFFFFF);

					for (int i = 1; i < 5; i++)
					{

						highRanks[i] = highestBitIndex(suit);

						highSuits[i] = flushSuit;

						suit &= 1 << highRanks[i] ^ 0xFFFFFFFF;
					}

					break;
				}

				if (res == 5)
				{
					handTopRank = straightTopRank;

					highRanks[0] = straightTopRank;
					highRanks[1] = straightTopRank - 1;
					highRanks[2] = straightTopRank - 2;
					highRanks[3] = straightTopRank - 3;
					// A top rank of 3 comes only from the ace-low straight, whose fifth card is
					// the ace (rank 12).
					if (straightTopRank == 3)
					{
						highRanks[4] = 12;
					} else
					{
						highRanks[4] = straightTopRank - 4;
					}

					highSuits[0] = suitAt(suits, straightTopRank);
					highSuits[1] = suitAt(suits, straightTopRank - 1);
					highSuits[2] = suitAt(suits, straightTopRank - 2);
					highSuits[3] = suitAt(suits, straightTopRank - 3);

					if (straightTopRank == 3)
					{
						highSuits[4] = suitAt(suits, 12);
					} else
					{
						highSuits[4] = suitAt(suits, straightTopRank - 4);
					}

					break;
				}

				phase = 8;
				break;
			}
			case 8:
			{
				// Four of a kind means the rank is in at least two suits, so this phase can be
				// skipped when h is -1.
				if (h != -1)
				{

					res = findFourOfAKind(suits, highRanks, highSuits);
					if (res == -1)
					{
						phase = 7;
					}
				} else
				{
					phase = 7;
				}
				break;
			}
			case 7:
			{
				res = findThreeOfAKind(suits, highRanks, highSuits, combined);
				if (res == -1)
				{
					phase = 3;
				}
				break;
			}
			case 3:
			{
				if (h != -1)
				{
					res = findTwoPair(suits, highRanks, highSuits, combined, h);

					if (res == -1)
					{
						phase = 2;
					}
				} else
				{
					phase = 2;
				}
				break;
			}
			case 2:
			{
				if (h != -1)
				{
					res = findOnePair(suits, highRanks, highSuits, combined, h);
					if (res == -1)
					{
						phase = 1;
					}
				} else
				{
					phase = 1;
				}

				break;
			}
			case 1:
			{

				res = 1;
				int cardCount = 0;

				// This is reached only when nothing pairs, so each rank appears once. Suits are
				// preferred in the same 1, 0, 3, 2 order that suitAt uses.
				for (int i = 12; i >= 0 && cardCount < 5; i--)
				{
					if ((suits[1] >> i & 0x01) == 1)
					{
						highRanks[cardCount] = i;
						highSuits[cardCount++] = 1;
					} else if ((suits[0] >> i & 0x01) == 1)
					{
						highRanks[cardCount] = i;
						highSuits[cardCount++] = 0;
					} else if ((suits[3] >> i & 0x01) == 1)
					{
						highRanks[cardCount] = i;
						highSuits[cardCount++] = 3;
					} else if ((suits[2] >> i & 0x01) == 1)
					{
						highRanks[cardCount] = i;
						highSuits[cardCount++] = 2;
					}

				}
				break;
			}
			}

			if (res != -1)
			{
				return (short) res;
			} else
			{
				t++;
			}
		}

		return -1;
	}


	// Compares two hands of the same category; -1 if a is better, 1 if b is better, 0 on a tie.
	static short compareHandRanks(int[] a, int[] b, int handCategory)
	{
		// This relies on the slot layout the finders write. Category 8 has the quad rank in slot 0
		// and the kicker in 4. Category 7 has trips in 0..2 and the pair in 3..4. Category 4 has
		// trips, then kickers in 3 and 4. Category 3 has pairs in 0..1 and 2..3 with the kicker in
		// 4. Category 2 has the pair in 0..1 and kickers in 2..4. Slots holding repeats are
		// skipped. For an ace-low straight (3,2,1,0,12), slot 0 decides against any higher
		// straight before the ace in slot 4 is reached.
		switch (handCategory)
		{
		case 9:
		case 6:
		case 5:
		case 1:
			for (int i = 0; i < 5; i++)
			{
				if (a[i] > b[i])
				{
					return -1;
				} else if (a[i] < b[i])
				{
					return 1;
				}
			}

			return 0;
		case 8:
			if (a[0] > b[0])
			{
				return -1;
			} else if (a[0] < b[0])
			{
				return 1;
			}

			if (a[4] > b[4])
			{
				return -1;
			} else if (a[4] < b[4])
			{
				return 1;
			}
			return 0;
		case 7:
			if (a[0] > b[0])
			{
				return -1;
			} else if (a[0] < b[0])
			{
				return 1;
			}

			if (a[3] > b[3])
			{
				return -1;
			} else if (a[3] < b[3])
			{
				return 1;
			}
			return 0;
		case 4:
			if (a[0] > b[0])
			{
				return -1;
			} else if (a[0] < b[0])
			{
				return 1;
			}

			if (a[3] > b[3])
			{
				return -1;
			} else if (a[3] < b[3])
			{
				return 1;
			}

			if (a[4] > b[4])
			{
				return -1;
			} else if (a[4] < b[4])
			{
				return 1;
			}

			return 0;
		case 3:
			if (a[0] > b[0])
			{
				return -1;
			} else if (a[0] < b[0])
			{
				return 1;
			}

			if (a[2] > b[2])
			{
				return -1;
			} else if (a[2] < b[2])
			{
				return 1;
			}

			if (a[4] > b[4])
			{
				return -1;
			} else if (a[4] < b[4])
			{
				return 1;
			}

			return 0;
		case 2:
			if (a[0] > b[0])
			{
				return -1;
			} else if (a[0] < b[0])
			{
				return 1;
			}

			if (a[2] > b[2])
			{
				return -1;
			} else if (a[2] < b[2])
			{
				return 1;
			}

			if (a[3] > b[3])
			{
				return -1;
			} else if (a[3] < b[3])
			{
				return 1;
			}

			if (a[4] > b[4])
			{
				return -1;
			} else if (a[4] < b[4])
			{
				return 1;
			}

			return 0;
		default:
			return 0;
		}
	}


	// Detects straight flush (9), flush (6) or straight (5).
	private static short classifyHand(short[] suits, int[] highRanks,
			short[] highSuits, byte[] suitCounts)
	{
		boolean isStraight = hasStraight(suits);
		boolean isFlush = findFlush(suits, suitCounts);

		if (isStraight && isFlush)
		{
			int high = straightTopRank;
			// heldRanks was filled by hasStraight just above. Masking it with the flush suit
			// keeps only straights that lie within that suit, searched from the highest straight
			// top downward.
			int combined = heldRanks & suits[flushSuit];

			for (; high >= 3; high--)
			{
				if ((combined >> high - 4 & 0x1F) == 31)
				{
					handTopRank = high;
					for (int i = 0; i < 5; i++)
					{
						highRanks[i] = handTopRank - i;
						highSuits[i] = flushSuit;
					}
					return 9;
				}
			}
			// ace-low straight flush (A, 2, 3, 4, 5)
			if ((combined & 0x100F) == 4111)
			{
				handTopRank = 3;
				highRanks[0] = 3;
				highSuits[0] = flushSuit;
				highRanks[1] = 2;
				highSuits[1] = flushSuit;
				highRanks[2] = 1;
				highSuits[2] = flushSuit;
				highRanks[3] = 0;
				highSuits[3] = flushSuit;
				highRanks[4] = 12;
				highSuits[4] = flushSuit;
				return 9;
			}

			// isFlush is known to be true here, so a straight and a flush that do not coincide are
			// reported as a flush.
			if (isFlush)
				return 6;
			if (isStraight)
				return 5;
			return 0;

		}
		if (isFlush)
			return 6;
		if (isStraight)
			return 5;

		return -1;
	}


	private static short findFourOfAKind(short[] suits, int[] highRanks,
			short[] highSuits)
	{
		int combined = suits[0] & suits[1] & suits[2] & suits[3];

		if (combined != 0)
		{
			int index = highestBitIndex(combined);

			highRanks[0] = index;
			highRanks[1] = index;
			highRanks[2] = index;
			highRanks[3] = index;

			highSuits[0] = 0;
			highSuits[1] = 1;
			highSuits[2] = 2;
			highSuits[3] = 3;

			combined = (suits[0] | suits[1] | suits[2] | suits[3]);
			combined &= 1 << index ^ 0xFFFFFFFF;

			highRanks[4] = highestBitIndex(combined);

			highSuits[4] = suitAt(suits, highRanks[4]);

			return 8;
		}

		return -1;
	}


	// Detects full house (7) or three of a kind (4).
	private static short findThreeOfAKind(short[] suits, int[] highRanks,
			short[] highSuits, int combined)
	{
		if (hasThreeOfFourSuits(suits))
		{
			// Removing the trips rank leaves the ranks held in two or more suits. Any such rank
			// completes a full house, and the highest is taken.
			combined &= 1 << tripsRank ^ 0xFFFFFFFF;
			if (combined != 0)
			{
				int high = highestBitIndex(combined);
				highRanks[0] = tripsRank;
				highRanks[1] = tripsRank;
				highRanks[2] = tripsRank;
				highRanks[3] = high;
				highRanks[4] = high;

				// Quads are found in phase 8 before this runs, so exactly one suit lacks tripsRank,
				// and the three suits listed are the other three.
				if ((suits[1] & 1 << tripsRank) == 0)
				{
					highSuits[0] = 0;
					highSuits[1] = 3;
					highSuits[2] = 2;
				} else if ((suits[0] & 1 << tripsRank) == 0)
				{
					highSuits[0] = 1;
					highSuits[1] = 3;
					highSuits[2] = 2;
				} else if ((suits[3] & 1 << tripsRank) == 0)
				{
					highSuits[0] = 0;
					highSuits[1] = 1;
					highSuits[2] = 2;
				} else
				{
					highSuits[0] = 0;
					highSuits[1] = 3;
					highSuits[2] = 1;
				}

				int cardCount = 3;

				// If the pair rank is itself held in three suits, only the first two suits found
				// are kept.
				for (short s = 0; s < 4; s++)
				{
					if ((suits[s] & 1 << high) != 0)
					{
						highSuits[cardCount] = s;
						cardCount++;
					}
					if (cardCount == 5)
					{
						break;
					}
				}

				return 7;
			}

			highRanks[0] = tripsRank;
			highRanks[1] = tripsRank;
			highRanks[2] = tripsRank;

			combined = (suits[0] | suits[1] | suits[2] | suits[3]);
			combined &= 1 << tripsRank ^ 0xFFFFFFFF;

			highRanks[3] = highestBitIndex(combined);

			combined &= 1 << highRanks[3] ^ 0xFFFFFFFF;
			highRanks[4] = highestBitIndex(combined);

			if ((suits[1] & 1 << tripsRank) == 0)
			{
				highSuits[0] = 0;
				highSuits[1] = 3;
				highSuits[2] = 2;
			} else if ((suits[0] & 1 << tripsRank) == 0)
			{
				highSuits[0] = 1;
				highSuits[1] = 3;
				highSuits[2] = 2;
			} else if ((suits[3] & 1 << tripsRank) == 0)
			{
				highSuits[0] = 0;
				highSuits[1] = 1;
				highSuits[2] = 2;
			} else
			{
				highSuits[0] = 0;
				highSuits[1] = 3;
				highSuits[2] = 1;
			}

			highSuits[3] = suitAt(suits, highRanks[3]);
			highSuits[4] = suitAt(suits, highRanks[4]);

			return 4;
		}

		return -1;

	}


	private static boolean findFlush(short[] suits, byte[] suitCounts)
	{
		int suit;
		// In mode 0 a flush needs a suit count of at least five. In other modes every card must
		// share one suit, which means exactly three suit masks are empty.
		if (gameMode == 0)
		{
			for (suit = 0; suit < 4; suit++)
			{
				if (suitCounts[suit] >= 5)
				{
					flushSuit = (short) suit;
					for (int rank = 13; rank >= 0; rank--)
					{
						if ((suits[flushSuit] >> rank & 1) == 1)
						{
							flushTopRank = rank;
							break;
						}
					}

					return true;
				}
			}
		} else
		{
			// count the empty suits, remembering the last non-empty one
			int zeroSuitCount = 0;
			int suitIndex = 0;
			for (int i = 0; i < suits.length; i++)
			{
				if (suits[i] == 0)
				{
					zeroSuitCount++;
				} else
				{
					suitIndex = i;
				}
			}

			// three suits have zero cards
			if (zeroSuitCount == 3)
			{
				flushSuit = (short) suitIndex;
				for (int i = 13; i >= 0; i--)
				{
					if ((suits[flushSuit] >> i & 1) == 1)
					{
						flushTopRank = i;
						break;
					}
				}

				return true;
			}
		}
		return false;

	}


	private static boolean hasStraight(short[] suits)
	{
		heldRanks = (short) (suits[0] | suits[1] | suits[2] | suits[3]);
		// Windows are tested from top rank 12 down to top rank 4, so the highest straight wins.
		// 0x1F (31) means five consecutive bits are set. Example: bits 4..8 set match at i=4 and
		// give straightTopRank 8.
		for (int i = 8; i >= 0; i--)
		{
			if ((heldRanks >> i & 0x1F) == 31)
			{
				straightTopRank = i + 4;
				return true;
			}
		}
		// 0x100F equals 4111, so the test needs all five bits: ranks 0 to 3 and the ace at 12. The
		// reported top is 3.
		if ((heldRanks & 0x100F) == 4111)
		{
			straightTopRank = 3;
			return true;
		}
		return false;
	}


	private static boolean hasThreeOfFourSuits(short[] suits)
	{
		// A rank bit survives when it is in at least three of the four suits, and tripsRank becomes
		// the highest such rank.
		int combinedThreeAndFour = (suits[1] & suits[0] & suits[3]
				| suits[1] & suits[3] & suits[2] | suits[1] & suits[0]
				& suits[2] | suits[0] & suits[3] & suits[2]);

		if (combinedThreeAndFour != 0)
		{
			tripsRank = highestBitIndex(combinedThreeAndFour);
			return true;
		}
		return false;
	}


	private static short findTwoPair(short[] suits, int[] highRanks,
			short[] highSuits, int combined, int pair1)
	{
		int h1 = pair1;
		int h2 = 0;
		int h3 = 0;

		if (pair1 != -1)
		{
			// This is kept separate from combined so the second pair is sought among paired ranks
			// while the kicker comes from all held ranks.
			int combined2 = combined;

			combined2 &= 1 << h1 ^ 0xFFFFFFFF;
			if (combined2 != 0)
			{
				h2 = highestBitIndex(combined2);
				combined2 = (suits[1] | suits[0] | suits[3] | suits[2]);
				combined2 &= 1 << h1 ^ 0xFFFFFFFF;
				combined2 &= 1 << h2 ^ 0xFFFFFFFF;

				h3 = highestBitIndex(combined2);

				highRanks[0] = h1;
				highRanks[1] = h1;

				highRanks[2] = h2;
				highRanks[3] = h2;

				highRanks[4] = h3;

				// Trips are handled in phase 7, so each pair rank is in exactly two suits. The six
				// branches cover the six ways two suits can lack it, and the last one covers suits
				// 3 and 2.
				if ((suits[1] & 1 << h1) == 0 && (suits[0] & 1 << h1) == 0)
				{
					highSuits[0] = 3;
					highSuits[1] = 2;
				} else
				{
					if ((suits[1] & 1 << h1) == 0
							&& (suits[3] & 1 << h1) == 0)
					{
						highSuits[0] = 0;
						highSuits[1] = 2;
					} else
					{
						if ((suits[1] & 1 << h1) == 0
								&& (suits[2] & 1 << h1) == 0)
						{
							highSuits[0] = 0;
							highSuits[1] = 3;
						} else
						{
							if ((suits[0] & 1 << h1) == 0
									&& (suits[3] & 1 << h1) == 0)
							{
								highSuits[0] = 1;
								highSuits[1] = 2;
							} else
							{
								if ((suits[0] & 1 << h1) == 0
										&& (suits[2] & 1 << h1) == 0)
								{
									highSuits[0] = 1;
									highSuits[1] = 3;
								} else
								{
									highSuits[0] = 1;
									highSuits[1] = 0;
								}
							}
						}
					}
				}

				if ((suits[1] & 1 << h2) == 0 && (suits[0] & 1 << h2) == 0)
				{
					highSuits[2] = 3;
					highSuits[3] = 2;
				} else
				{
					if ((suits[1] & 1 << h2) == 0
							&& (suits[3] & 1 << h2) == 0)
					{
						highSuits[2] = 0;
						highSuits[3] = 2;
					} else
					{
						if ((suits[1] & 1 << h2) == 0
								&& (suits[2] & 1 << h2) == 0)
						{
							highSuits[2] = 0;
							highSuits[3] = 3;
						} else
						{
							if ((suits[0] & 1 << h2) == 0
									&& (suits[3] & 1 << h2) == 0)
							{
								highSuits[2] = 1;
								highSuits[3] = 2;
							} else
							{
								if ((suits[0] & 1 << h2) == 0
										&& (suits[2] & 1 << h2) == 0)
								{
									highSuits[2] = 1;
									highSuits[3] = 3;
								} else
								{
									highSuits[2] = 1;
									highSuits[3] = 0;
								}
							}
						}
					}
				}

				highSuits[4] = suitAt(suits, h3);

			} else
			{
				h1 = -1;
			}
		}

		if (h1 != -1)
		{
			return 3;
		}
		return -1;
	}


	private static short findOnePair(short[] suits, int[] highRanks,
			short[] highSuits, int combined, int pair1)
	{
		int h1 = pair1;
		int h2 = 0;
		int h3 = 0;
		int h4 = 0;

		if (pair1 != -1)
		{
			int combined2;
			combined2 = (suits[1] | suits[0] | suits[3] | suits[2]);

			combined2 &= 1 << h1 ^ 0xFFFFFFFF;
			h2 = highestBitIndex(combined2);

			combined2 &= 1 << h2 ^ 0xFFFFFFFF;
			h3 = highestBitIndex(combined2);

			combined2 &= 1 << h3 ^ 0xFFFFFFFF;
			h4 = highestBitIndex(combined2);

			highRanks[0] = h1;
			highRanks[1] = h1;
			highRanks[2] = h2;
			highRanks[3] = h3;
			highRanks[4] = h4;

			if ((suits[1] & 1 << h1) == 0 && (suits[0] & 1 << h1) == 0)
			{
				highSuits[0] = 3;
				highSuits[1] = 2;
			} else
			{
				if ((suits[1] & 1 << h1) == 0 && (suits[3] & 1 << h1) == 0)
				{
					highSuits[0] = 0;
					highSuits[1] = 2;
				} else
				{
					if ((suits[1] & 1 << h1) == 0
							&& (suits[2] & 1 << h1) == 0)
					{
						highSuits[0] = 0;
						highSuits[1] = 3;
					} else
					{
						if ((suits[0] & 1 << h1) == 0
								&& (suits[3] & 1 << h1) == 0)
						{
							highSuits[0] = 1;
							highSuits[1] = 2;
						} else
						{
							if ((suits[0] & 1 << h1) == 0
									&& (suits[2] & 1 << h1) == 0)
							{
								highSuits[0] = 1;
								highSuits[1] = 3;
							} else
							{
								highSuits[0] = 1;
								highSuits[1] = 0;
							}
						}
					}
				}
			}

			highSuits[2] = suitAt(suits, h2);
			highSuits[3] = suitAt(suits, h3);
			highSuits[4] = suitAt(suits, h4);

		} else
		{
			h1 = -1;
		}
		if (h1 != -1)
		{
			return 2;
		}

		return -1;
	}


	/**
	 * This scans ranks 12 down to 0 only and returns -1 when none is set. Bits above 12 are
	 * ignored.
	 */
	private static int highestBitIndex(int mask)
	{
		for (int i = 12; i >= 0; i--)
		{
			if ((mask >> i & 0x01) == 1)
			{
				return i;
			}
		}
		return -1;
	}


	/**
	 * When a rank is held in several suits, suits are preferred in the order 1, 0, 3, 2. The
	 * result is -1 if no suit holds the rank.
	 */
	private static short suitAt(short[] suits, int rank)
	{
		if ((suits[1] & 1 << rank) != 0)
		{
			return 1;
		}
		if ((suits[0] & 1 << rank) != 0)
		{
			return 0;
		}
		if ((suits[3] & 1 << rank) != 0)
		{
			return 3;
		}
		if ((suits[2] & 1 << rank) != 0)
		{
			return 2;
		}
		return -1;
	}


	private static void resetMessageState()
	{
		messageFrames = 0;
		messageTimeout = 148;
		messageTimer = 0;
		lastAction = 0;
		accountName = "";
	}


	private static void updateMessage()
	{
		if (accountName.compareTo("") != 0)
		{
			// messageTimer drops by 5 per call. Once it and lastAction sum to zero or below, a
			// pending save restarts the countdown from messageTimeout; otherwise the message is
			// dropped. Example: with lastAction 0, 148 reaches -2 after 30 calls, and the 31st
			// call acts on it.
			if (messageTimer + lastAction <= 0)
			{
				if (hasSave)
				{
					messageTimer = messageTimeout;
				} else
				{
					accountName = "";
				}

			} else
			{
				messageTimer -= 5;
			}
			if (!messageDone || !hasSave)
			{
				return;
			}
			accountName = "";
			hasSave = false;
			messageDone = false;
		} else if (keyMask != 0)
		{
			// messageFrames counts consecutive calls with a key held while no message is shown. A
			// call with no key held resets it.
			messageFrames++;
			return;
		}
		messageFrames = 0;
	}


	private static boolean isPaused()
	{
		return false;
	}


	private void initHands()
	{
		// The per-seat arrays and several loops below use a fixed 5, so playerTotal must not
		// exceed 5.
		playerTotal = 5;
		dealerSeat = 0;
		potSize = 0;
		currentBet = 0;
		dealt = false;

		winnerSeat = 0;
		bigBlind = 0;
		smallBlind = 0;
		for (int i = 0; i < 5; i++)
		{
			endScores[i] = 0;
		}
		for (int i = 0; i < playerTotal; i++)
		{
			pageOffsets[i] = 0;
		}
		aliveCount = 0;

		for (int i = 0; i < 4; i++)
		{
			dealtMasks[i] = 0;
		}

		players = new Player[playerTotal];

		handRanks = new HandRank[playerTotal];
		for (int i = 0; i < 5; i++)
		{
			// A null seat is empty, and addHand fills the first one.
			players[i] = null;
			handRanks[i] = new HandRank();
		}
		// The index matches the rank bit used in the suit masks: 0 is the 2 and 12 is the ace.
		rankNames[0] = "2";
		rankNames[1] = "3";
		rankNames[2] = "4";
		rankNames[3] = "5";
		rankNames[4] = "6";
		rankNames[5] = "7";
		rankNames[6] = "8";
		rankNames[7] = "9";
		rankNames[8] = "10";
		rankNames[9] = "J";
		rankNames[10] = "Q";
		rankNames[11] = "K";
		rankNames[12] = "A";
	}


	private static byte addHand(Player handInfo)
	{

		for (int handIndex = 0; handIndex < playerTotal; handIndex++)
		{
			if (players[handIndex] == null)
			{
				players[handIndex] = handInfo;
				return (byte) handIndex;
			}
		}
		return -1;
	}


	private static boolean removeHand(int handIndex)
	{
		if (handIndex >= playerTotal)
		{
			return false;
		}
		players[handIndex] = null;

		return true;
	}


	// Moves to the next seat whose player is still able to play.
	private static void moveDealerButton()
	{

		int startSlot = dealerSeat;
		if (dealerSeat == playerTotal - 1)
		{
			dealerSeat = 0;
		} else
		{
			dealerSeat += 1;
		}

		// Every seat must hold a Player here. If no other seat can play, the loop stops back at
		// the starting seat, which may itself be unable to play.
		while ((players[dealerSeat].out
				|| players[dealerSeat].folded
				|| players[dealerSeat].getStake() == 0))
		{
			if (startSlot == dealerSeat)
			{
				return;
			}
			if (dealerSeat == playerTotal - 1)
			{
				dealerSeat = 0;
			} else
			{
				dealerSeat += 1;
			}

		}
	}


	private void resetRound()
	{
		for (int suitIdx = 0; suitIdx < 4; suitIdx++)
		{
			dealtMasks[suitIdx] = 0;
		}
		for (int suitIdx = 0; suitIdx < 5; suitIdx++)
		{
			// -1 marks a slot with no card yet.
			cardRanks[suitIdx] = -1;
			cardSuits[suitIdx] = -1;
		}
		for (int handIndex = 0; handIndex < playerTotal; handIndex++)
		{
			handRanks[handIndex].seat = -1;
			handRanks[handIndex].comboType = -1;
			handRanks[handIndex].cards = null;
		}
		// A hand that ends before the flop leaves street at 1, so applyScene would skip the
		// next hand's blinds and hole cards.
		currentScene = -1;
		shuffleDeck();
	}


	private static void postBlinds()
	{
		potSize = players[smallBlindSeat].scoreFor(smallBlind);
		potSize += players[bigBlindSeat].scoreFor(bigBlind);
		currentBet = bigBlind;
	}


	// Deals a random card not dealt yet; returns the rank in the low bits and the suit shifted left by 4.
	private int drawCard()
	{
		while (true)
		{
			// This redraws until it hits a card whose bit is clear, so it never returns once all
			// 52 bits are set. resetRound clears them.
			int suit = Math.abs(random.nextInt()) % 4;
			int rank = Math.abs(random.nextInt()) % 13;

			if ((dealtMasks[suit] >> rank & 1) == 0)
			{
				dealtMasks[suit] |= (1 << rank);
				// Example: suit 2 and rank 12 give 2<<4 | 12 = 44. The rank is value & 0xF and the
				// suit is value >> 4.
				return suit << 4 | rank;
			}

		}
	}


  // Loads a random preset deal from dataBuffer, never one of the last two used.
  private static void shuffleDeck() {
    // One record is screenHeight bytes. Each of the 5 rows takes 4 palette bytes plus 3 × (5 + 1)
    // frame and anim bytes, 22 in all, giving 5 × 22 = 110. The 5 animSteps bytes at the end bring
    // it to 115.
    byte[] buf = new byte[screenHeight];
    short index = -2;
    // Starting at -2 forces at least one draw. Math.abs returns a negative for Integer.MIN_VALUE,
    // which gives a negative remainder, and the index < 0 test rejects it and draws again.
    while (index < 0 || index == currentIndex2 || index == noSprite) {
      index = (short)(Math.abs(random.nextInt()) % screenWidth);
    }
    // Shifts the history so the next call excludes both this record and the one before it.
    noSprite = currentIndex2;
    currentIndex2 = index;
    System.arraycopy(dataBuffer, index * screenHeight, buf, 0, screenHeight);
    int pos = 0;
    for (int i2 = 0; i2 < 5; i2++) {
      paletteData[i2][0] = buf[pos++];
      paletteData[i2][1] = buf[pos++];
      paletteData[i2][2] = buf[pos++];
      paletteData[i2][3] = buf[pos++];
      for (int j = 0; j < 3; j++) {
        frameTable[i2][j][0] = buf[pos++];
        frameTable[i2][j][1] = buf[pos++];
        frameTable[i2][j][2] = buf[pos++];
        frameTable[i2][j][3] = buf[pos++];
        frameTable[i2][j][4] = buf[pos++];
        animTable[i2][j] = buf[pos++];
      }
    }
    animSteps[0] = buf[pos++];
    animSteps[1] = buf[pos++];
    animSteps[2] = buf[pos++];
    animSteps[3] = buf[pos++];
    // This is the last byte: pos reaches 114, which fills the 115-byte record exactly.
    animSteps[4] = buf[pos];
  }


  /**
   * Permutes pathSteps in place. Only swaps are made, so it stays a permutation of 0..4.
   */
  private static void shuffleSeatOrder() {
    int i = 0;
    for (int pos = 0; pos < pathSteps.length; pos++) {
      i = Math.abs(random.nextInt()) % 5;
      int tmp = pathSteps[pos];
      pathSteps[pos] = pathSteps[i];
      pathSteps[i] = tmp;
    }
  }


  // Deals the hole cards round by round, starting with the seat after dealerSeat.
  private void dealHoleCards() {
    shuffleSeatOrder();
    // holeCardCount is the number of cards each player gets.
    for (int round = 0; round < holeCardCount; round++) {
      // Dealing starts one seat after dealerSeat. The wrap check runs before use, so when
      // dealerSeat is the last seat, dealing starts at seat 0.
      int slot = dealerSeat + 1;
      // k counts seats visited, not players dealt to, so a folded seat still uses up its pathSteps
      // entry.
      for (int k = 0; k < playerTotal; k++) {
        if (slot == playerTotal) {
          slot = 0;
        }
        if (!players[slot].out) {
          if (gameMode == 1) {
            // Mode 1 hands out preset rows in the shuffled order, and seat records which row this
            // player got. round must stay below 4, the width of a paletteData row.
            players[slot].currentIndex = pathSteps[k];
            players[slot].dealCard(paletteData[pathSteps[k]][round], round);
          } else {
            players[slot].dealCard(drawCard(), round);
          }
        }
        slot++;
      }
    }
  }


  /**
   * Puts the first three board cards into cardRanks and cardSuits and gives them to every player.
   * drawCard runs in every mode; in mode 1 an animSteps byte replaces its value.
   */
  private void dealFlop() {
    int i = 0;
    for (int round = 0; round < 3; round++) {
      i = drawCard();
      if (gameMode == 1) {
        i = animSteps[round];
      }
      // A card byte holds the rank in the low four bits and the suit in bits 4-5. For example,
      // 0x2C gives rank 12, suit 2.
      cardRanks[round] = i & 0xF;
      cardSuits[round] = (short)(i >> 4 & 0x3);
      for (int j = 0; j < playerTotal; j++) {
        if (gameMode == 1) {
          // Mode 1 uses card positions two higher than the other modes.
          players[j].dealCard(i, j + 3 + 2);
        } else {
          players[j].dealCard(i, j + 3);
        }
      }
    }
  }


  private void dealTurn() {
    int i = drawCard();
    if (gameMode == 1) {
      i = animSteps[3];
    }
    cardRanks[3] = i & 0xF;
    cardSuits[3] = (short)(i >> 4 & 0x3);
    for (int j = 0; j < playerTotal; j++) {
      if (gameMode == 1) {
        players[j].dealCard(i, j + 3 + 2);
      } else {
        players[j].dealCard(i, j + 3);
      }
    }
  }


  private void dealRiver() {
    int i = drawCard();
    if (gameMode == 1) {
      i = animSteps[4];
    }
    cardRanks[4] = i & 0xF;
    cardSuits[4] = (short)(i >> 4 & 0x3);
    for (int j = 0; j < playerTotal; j++) {
      if (gameMode == 1) {
        players[j].dealCard(i, j + 3 + 2);
      } else {
        players[j].dealCard(i, j + 3);
      }
    }
  }


  /**
   * Fills only board slots still marked -1, and only players 0 and 1 receive these cards.
   */
  private void dealRemaining() {
    int i = 0;
    for (i = 0; i < 5; i++) {
      if (cardRanks[i] == -1) {
        int card = drawCard();
        cardRanks[i] = card & 0xF;
        cardSuits[i] = (short)(card >> 4 & 0x3);
        if (gameMode == 1) {
          players[0].dealCard(card, i + 3 + 2);
          players[1].dealCard(card, i + 3 + 2);
        } else {
          players[0].dealCard(card, i + 3);
          players[1].dealCard(card, i + 3);
        }
      }
    }
  }


  // Sorts the hands best first, detects a tie and builds the result message.
  private void announceResult() {
    for (int i = 0; i < playerTotal; i++) {
      // cards is given the player's own array, not a copy, so later changes to players[i].cards
      // show through.
      handRanks[i].seat = (byte)i;
      handRanks[i].comboType = players[i].comboType;
      handRanks[i].cards = players[i].cards;
    }
    boolean tie = false;
    // Bubble sort with the best hand first. betterHand returns null for equal hands, and a pair is
    // swapped only when the later hand wins.
    for (int pass = 0; pass < playerTotal - 1; pass++) {
      for (int k = 0; k < playerTotal - pass - 1; k++) {
        HandRank winner;
        if ((winner = betterHand(handRanks[k], handRanks[k + 1])) == null) {
          // Any equal pair met while sorting sets this, not only a pair at the top.
          tie = true;
        } else if (winner.seat != handRanks[k].seat) {
          handRanks[k + 1] = handRanks[k];
          handRanks[k] = winner;
        }
      }
    }
    dealt = false;
    winnerSeat = -1;
    // So the check is repeated: only a tie between the two best hands sets dealt.
    if (tie && betterHand(handRanks[0], handRanks[1]) == null) {
      dealt = true;
    }
    winnerSeat = handRanks[0].seat;
    int count = 0;
    // Counts players still in contention and stops at two. With fewer than two, no result text is
    // built. The loop reads five players entries.
    for (int m = 0; m < 5; m++) {
      if (!players[m].out && !players[m].folded) {
       count++;
       if (count == 2) {
          break;
        } else {
          continue;
        }
      }
    }
    if (count < 2) {
      return;
    }
    Player player = players[handRanks[0].seat];
   String title;
    if (dealt) {
      title = readText(0, 132);
    } else if (winnerSeat == humanSeat) {
      title = readText(0, 128);
    } else {
      title = readText(0, 129);
    }
   String desc = describeCombo(player.comboType, player);
    int roll = 0;
    int articleId;
    switch (player.comboType) {
      case 1:
        if (dealt) {
          new StringBuffer().append(readText(0, 152)).append(desc).toString();
          return;
        } else {
          formatString(title, readText(0, 152), desc, "", "", "");
        }
        break;
      case 2:
        if (dealt) {
          formatString(title, readText(0, 151), desc, "", "", "");
          return;
        } else {
          formatString(title, readText(0, 151), desc, "", "", "");
          return;
        }
      case 3:
        if (dealt) {
          formatString(title, readText(0, 150), desc, "", "", "");
          return;
        } else {
          formatString(title, readText(0, 150), desc, "", "", "");
          return;
        }
      case 4:
        // & 3 gives 0..3, so text 149 is chosen half the time and 154 and 155 a quarter each.
        if ((roll = Math.abs(random.nextInt()) & 3) == 0 || roll == 1) {
          articleId = 149;
        } else if (roll == 2) {
          articleId = 154;
        } else {
          articleId = 155;
        }
        if (dealt) {
          formatString(title, readText(0, articleId), desc, "", "", "");
          return;
        } else {
          formatString(title, readText(0, articleId), desc, "", "", "");
          return;
        }
      case 5:
        if (dealt) {
          formatString(title, readText(0, 148), desc, "", "", "");
          return;
        } else {
          formatString(title, readText(0, 148), desc, "", "", "");
          return;
        }
      case 6:
        if (dealt) {
          formatString(title, readText(0, 147), desc, "", "", "");
          return;
        } else {
          formatString(title, readText(0, 147), desc, "", "", "");
          return;
        }
      case 7:
        // & 1 picks text 146 or 153 with equal odds.
        if ((Math.abs(random.nextInt()) & 1) != 0) {
          articleId = 146;
        } else {
          articleId = 153;
        }
        if (dealt) {
          formatString(title, readText(0, articleId), desc, "", "", "");
          return;
        } else {
          formatString(title, readText(0, articleId), desc, "", "", "");
          return;
        }
      case 8:
        if (dealt) {
          formatString(title, readText(0, 145), desc, "", "", "");
          return;
        } else {
          formatString(title, readText(0, 145), desc, "", "", "");
          return;
        }
      case 9:
        // Rank index 12, the last entry of rankNames, gets its own text without the combo
        // description.
        if (player.cards[0] == 12) {
          if (dealt) {
            formatString(title, readText(0, 143), "", "", "", "");
            return;
          } else {
            formatString(title, readText(0, 143), "", "", "", "");
            return;
          }
        } else if (dealt) {
          formatString(title, readText(0, 144), desc, "", "", "");
          return;
        } else {
          formatString(title, readText(0, 144), desc, "", "", "");
          return;
        }
      default:
        break;
    }
  }


  // Pays the pot out to the players in hand order, splitting it among tied hands.
  private static void settlePot() {
    int tied = 0;
    for (int i = 0; i < playerTotal; i++) {
      // Points are recorded before any chips move, so pageOffsets can hold the net change for each
      // seat.
      endScores[handRanks[i].seat] = players[handRanks[i].seat].getStake();
    }
    for (int pos = 0; pos < playerTotal; pos++) {
      // potSize is the pot still to be paid out. Once it reaches zero, the remaining players get
      // nothing and their pageOffsets are not updated.
      if (potSize == 0) {
        return;
      }
      // Each player, in rank order, takes back what is left of its own bet. Better hands have
      // already taken their shares out of it.
      players[handRanks[pos].seat].addStake(players[handRanks[pos].seat].extra);
      potSize -= players[handRanks[pos].seat].extra;
      tied = 1;
      // Counts this hand plus every later hand that betterHand rates equal. These hands share the
      // winnings from the lower hands.
      for (int other = pos + 1; other < playerTotal; other++) {
        if (betterHand(handRanks[other], handRanks[pos]) == null) {
          tied++;
        }
      }
      // Only lower, non-folded hands pay in. The tied hands are skipped because the loop starts
      // past them.
      for (int other = pos + tied; other < playerTotal; other++) {
        if (!players[handRanks[other].seat].out) {
          // Read once before paying, so every tied winner's share comes from the same starting
          // stake, not from what earlier winners left.
          int pool = players[handRanks[other].seat].extra;
          for (int k = 0; k < tied; k++) {
            if (pool > players[handRanks[pos + k].seat].extra) {
              // A winner whose own bet is below the stake takes a share capped by its bet.
              // Example: two tied winners betting 40 against a loser's 100 take 40 / 2 = 20 each,
              // which leaves 60 of the loser's bet.
              int share = players[handRanks[pos + k].seat].extra / tied;
              players[handRanks[pos + k].seat].addStake(share);
              potSize -= share;
              players[handRanks[other].seat].extra -= share;
            } else {
              // Otherwise the stake is split evenly. Integer division leaves the remainder in the
              // loser's bet: 61 between two winners pays 30 each and keeps 1.
              int share = pool / tied;
              players[handRanks[pos + k].seat].addStake(share);
              potSize -= share;
              players[handRanks[other].seat].extra -= share;
            }
          }
        }
      }
      // What is left of the last seat's bet went back to it at the top of the loop; paying it a
      // second time here made chips out of nothing.
      players[handRanks[pos].seat].extra = 0;
      // This is the net gain of the seat for this hand; aliveCount sums these over seats.
      pageOffsets[handRanks[pos].seat] = players[handRanks[pos].seat].getStake() - endScores[handRanks[pos].seat];
      aliveCount += pageOffsets[handRanks[pos].seat];
    }
  }


  /**
   * Highest points among the first playerTotal players. players[0] is always read, so at least one
   * player must exist.
   */
  private static int largestStake() {
    int best = 0;
    best = players[0].getStake();
    for (int i = 1; i < playerTotal; i++) {
      int score;
      if ((score = players[i].getStake()) > best) {
        best = score;
      }
    }
    return best;
  }


  /**
   * Builds the text for a combination from the rank names in player.cards. For several kinds a
   * coin flip chooses between two forms. One is a special phrase for ranks A, K, Q, J, 8 and 2,
   * where 2 has two alternatives. The other is template 204 filled with the rank name. Unknown
   * kinds give "".
   */
  private String describeCombo(int kind, Player player) {
   String result = "";
    switch (kind) {
      case 1:
        return rankNames[player.cards[0]];
      case 2:
        if ((Math.abs(random.nextInt()) & 1) != 0) {
          // rankNames must be filled before this runs; compareTo == 0 here is plain string
          // equality.
          if (rankNames[player.cards[0]].compareTo("A") == 0) {
            result = readText(0, 156);
          } else if (rankNames[player.cards[0]].compareTo("K") == 0) {
            result = readText(0, 157);
          } else if (rankNames[player.cards[0]].compareTo("Q") == 0) {
            result = readText(0, 158);
          } else if (rankNames[player.cards[0]].compareTo("J") == 0) {
            result = readText(0, 159);
          } else if (rankNames[player.cards[0]].compareTo("8") == 0) {
            result = readText(0, 160);
          } else if (rankNames[player.cards[0]].compareTo("2") == 0) {
            if ((Math.abs(random.nextInt()) & 1) != 0) {
              result = readText(0, 161);
            } else {
              result = readText(0, 162);
            }
          } else {
            result = formatString(readText(0, 204), rankNames[player.cards[0]], "", "", "", "");
          }
        } else {
          result = formatString(readText(0, 204), rankNames[player.cards[0]], "", "", "", "");
        }
        return result;
      case 3:
        if ((Math.abs(random.nextInt()) & 1) != 0) {
          String left;
         if (rankNames[player.cards[0]].compareTo("A") == 0) {
            left = readText(0, 156);
          } else if (rankNames[player.cards[0]].compareTo("K") == 0) {
            left = readText(0, 157);
          } else if (rankNames[player.cards[0]].compareTo("Q") == 0) {
            left = readText(0, 158);
          } else if (rankNames[player.cards[0]].compareTo("J") == 0) {
            left = readText(0, 159);
          } else if (rankNames[player.cards[0]].compareTo("8") == 0) {
            left = readText(0, 160);
          } else if (rankNames[player.cards[0]].compareTo("2") == 0) {
            if ((Math.abs(random.nextInt()) & 1) != 0) {
              left = readText(0, 161);
            } else {
              left = readText(0, 162);
            }
          } else {
            left = formatString(readText(0, 204), rankNames[player.cards[0]], "", "", "", "");
          }
          String right;
          // The second rank comes from cards[2]. Kind 7 uses cards[3] instead, and kinds 5 and 9
          // use cards[4].
          if (rankNames[player.cards[2]].compareTo("A") == 0) {
            right = readText(0, 156);
          } else if (rankNames[player.cards[2]].compareTo("K") == 0) {
            right = readText(0, 157);
          } else if (rankNames[player.cards[2]].compareTo("Q") == 0) {
            right = readText(0, 158);
          } else if (rankNames[player.cards[2]].compareTo("J") == 0) {
            right = readText(0, 159);
          } else if (rankNames[player.cards[2]].compareTo("8") == 0) {
            right = readText(0, 160);
          } else if (rankNames[player.cards[2]].compareTo("2") == 0) {
            if ((Math.abs(random.nextInt()) & 1) != 0) {
              right = readText(0, 161);
            } else {
              right = readText(0, 162);
            }
          } else {
            right = formatString(readText(0, 204), rankNames[player.cards[2]], "", "", "", "");
          }
          result = new StringBuffer().append(left).append(readText(0, 207)).append(right).toString();
        } else {
          result = new StringBuffer().append(formatString(readText(0, 204), rankNames[player.cards[0]], "", "", "", "")).append(readText(0, 207)).append(formatString(readText(0, 204), rankNames[player.cards[2]], "", "", "", "")).toString();
        }
        return result;
      case 4:
        if ((Math.abs(random.nextInt()) & 1) != 0) {
          if (rankNames[player.cards[0]].compareTo("A") == 0) {
            result = readText(0, 156);
          } else if (rankNames[player.cards[0]].compareTo("K") == 0) {
            result = readText(0, 157);
          } else if (rankNames[player.cards[0]].compareTo("Q") == 0) {
            result = readText(0, 158);
          } else if (rankNames[player.cards[0]].compareTo("J") == 0) {
            result = readText(0, 159);
          } else if (rankNames[player.cards[0]].compareTo("8") == 0) {
            result = readText(0, 160);
          } else if (rankNames[player.cards[0]].compareTo("2") == 0) {
            if ((Math.abs(random.nextInt()) & 1) != 0) {
              result = readText(0, 161);
            } else {
              result = readText(0, 162);
            }
          } else {
            result = formatString(readText(0, 204), rankNames[player.cards[0]], "", "", "", "");
          }
        } else {
          result = formatString(readText(0, 204), rankNames[player.cards[0]], "", "", "", "");
        }
        return result;
      case 5:
        result = formatString(readText(0, 203), rankNames[player.cards[0]], rankNames[player.cards[4]], "", "", "");
        return result;
      case 6:
        result = formatString(readText(0, 191), rankNames[player.cards[0]], "", "", "", "");
        return result;
      case 7:
        String label;
        if ((Math.abs(random.nextInt()) & 1) != 0) {
          label = readText(0, 205);
        } else {
          label = readText(0, 206);
        }
        if ((Math.abs(random.nextInt()) & 1) != 0) {
          String lineA;
          if (rankNames[player.cards[0]].compareTo("A") == 0) {
            lineA = readText(0, 156);
          } else if (rankNames[player.cards[0]].compareTo("K") == 0) {
            lineA = readText(0, 157);
          } else if (rankNames[player.cards[0]].compareTo("Q") == 0) {
            lineA = readText(0, 158);
          } else if (rankNames[player.cards[0]].compareTo("J") == 0) {
            lineA = readText(0, 159);
          } else if (rankNames[player.cards[0]].compareTo("8") == 0) {
            lineA = readText(0, 160);
          } else if (rankNames[player.cards[0]].compareTo("2") == 0) {
            if ((Math.abs(random.nextInt()) & 1) != 0) {
              lineA = readText(0, 161);
            } else {
              lineA = readText(0, 162);
            }
          } else {
            lineA = formatString(readText(0, 204), rankNames[player.cards[0]], "", "", "", "");
          }
          String lineB;
          if (rankNames[player.cards[3]].compareTo("A") == 0) {
            lineB = readText(0, 156);
          } else if (rankNames[player.cards[3]].compareTo("K") == 0) {
            lineB = readText(0, 157);
          } else if (rankNames[player.cards[3]].compareTo("Q") == 0) {
            lineB = readText(0, 158);
          } else if (rankNames[player.cards[3]].compareTo("J") == 0) {
            lineB = readText(0, 159);
          } else if (rankNames[player.cards[3]].compareTo("8") == 0) {
            lineB = readText(0, 160);
          } else if (rankNames[player.cards[3]].compareTo("2") == 0) {
            if ((Math.abs(random.nextInt()) & 1) != 0) {
              lineB = readText(0, 161);
            } else {
              lineB = readText(0, 162);
            }
          } else {
            lineB = formatString(readText(0, 204), rankNames[player.cards[3]], "", "", "", "");
          }
          result = new StringBuffer().append(lineA).append(" ").append(label).append(" ").append(lineB).toString();
        } else {
          result = new StringBuffer().append(formatString(readText(0, 204), rankNames[player.cards[0]], "", "", "", "")).append(" ").append(label).append(" ").append(formatString(readText(0, 204), rankNames[player.cards[3]], "", "", "", "")).toString();
        }
        return result;
      case 8:
        if ((Math.abs(random.nextInt()) & 1) != 0) {
          if (rankNames[player.cards[0]].compareTo("A") == 0) {
            result = readText(0, 156);
          } else if (rankNames[player.cards[0]].compareTo("K") == 0) {
            result = readText(0, 157);
          } else if (rankNames[player.cards[0]].compareTo("Q") == 0) {
            result = readText(0, 158);
          } else if (rankNames[player.cards[0]].compareTo("J") == 0) {
            result = readText(0, 159);
          } else if (rankNames[player.cards[0]].compareTo("8") == 0) {
            result = readText(0, 160);
          } else if (rankNames[player.cards[0]].compareTo("2") == 0) {
            if ((Math.abs(random.nextInt()) & 1) != 0) {
              result = readText(0, 161);
            } else {
              result = readText(0, 162);
            }
          } else {
            result = formatString(readText(0, 204), rankNames[player.cards[0]], "", "", "", "");
          }
        } else {
          result = formatString(readText(0, 204), rankNames[player.cards[0]], "", "", "", "");
        }
        return result;
      case 9:
        result = new StringBuffer().append(rankNames[player.cards[0]]).append(readText(0, 203)).append(rankNames[player.cards[4]]).toString();
        return result;
    }
    return "";
  }


  // Packs big-endian groups of four bytes into ints.
  private static int[] bytesToInts(byte[] bytes) {
    int count;
    // Trailing bytes beyond a multiple of four are ignored, and an array shorter than 4 gives an
    // empty result.
    int[] ints = new int[count = bytes.length / 4];
    int i = 0;
    int j = 0;
    while (i < count) {
      // & 0xFF stops negative bytes from sign-extending. {0x12, 0x34, 0x56, 0x78} becomes
      // 0x12345678, and a leading 0xFF yields a negative int.
      ints[i] = (bytes[j] & 0xFF) << 24;
      j++;
      ints[i] += (bytes[j] & 0xFF) << 16;
      j++;
      ints[i] += (bytes[j] & 0xFF) << 8;
      j++;
      ints[i] += bytes[j] & 0xFF;
      i++;
      j++;
    }
    return ints;
  }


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
     * previous clip is restored afterwards. Only gameState2 2 and 3 draw anything.
     */
    private static void drawBand(int i, int j) {
        pushClip();
        setClipRect(0, i, 128, i + j);
        if (gameState2 == 2) {
            drawOverlay2();
        } else if (gameState2 == 3) {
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
                    menuRow = lastCursor;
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
                if (buttonDown != null && menuRow > 1) {
                    buttonDown.drawFrame(graphics, 9, 60, 91, 0);
                }
                if (buttonDown != null && menuRow < fontHeight2) {
                    buttonDown.drawFrame(graphics, 10, 60, 145, 0);
                }
                if (needsFullRedraw) {
                    k = cursor;
                    sceneId = cursor + 4;
                    // This draws a window of at most four rows starting at cursor, cut off at
                    // fontHeight2, with rows 12 px apart. menuRow is 1-based in this mode.
                    for (int i = cursor; i < sceneId && i < fontHeight2; i++) {
                        // k stays equal to cursor through the loop, so every row sets sawIntro to
                        // cursor < 4. The value is kept between frames and gates drawBar below.
                        if (k < 4) {
                            sawIntro = true;
                        } else {
                            sawIntro = false;
                        }
                        // Rows at or past menuItemLimit get palette 3 before any marking check.
                        if (i >= menuItemLimit) {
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
                    smallFont.drawText(graphics, readText(0, mMenuItem[menuRow - 1]), 64, j1 + 12 * (menuRow - 1) - 10, 1);
                    if (menuRow == cursorLeft && musicOn) {
                    }
                } else if (isTitleShown) {
                    smallFont.setPalette(5);
                    smallFont.drawText(graphics, readText(0, mMenuItem[menuRow - 1]), 64, j1 + 12 * (menuRow - 1) - 10, 1);
                    smallFont.setPalette(0);
                    smallFont.drawText(graphics, readText(0, mMenuItem[previousMenuRow - 1]), 64, j1 + 12 * (previousMenuRow - 1) - 10, 1);
                    if (previousMenuRow == cursorLeft && musicOn ||
                            previousMenuRow == cursorRight && exitPending) {
                        smallFont.setPalette(4);
                        smallFont.drawText(graphics, readText(0, mMenuItem[previousMenuRow - 1]), 64, j1 + 12 * (previousMenuRow - 1) - 10, 1);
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
                    // When menuRow is 0, the counter spans all levels instead, so levelIndex 8
                    // shows "9/25".
                    if (menuRow == 0) {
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
                        // In this menu menuRow is 0-based, unlike mode 0. There are five rows,
                        // 11 px apart.
                        if (menuRow == i4) {
                            smallFont.setPalette(5);
                        } else {
                            smallFont.setPalette(0);
                        }
                        // Entry 172 shifts 12 px left to leave room for its value text, 189 or 190
                        // depending on soundSetting, at x 81.
                        smallFont.drawText(graphics, readText(0, menuIds[i4]), 64 - (menuIds[i4] == 172 ? 12 : 0), j2 + 11 * i4 + 3, 1);
                        if (menuIds[i4] == 172) {
                            smallFont.drawText(graphics, readText(0, soundSetting ? 189 : 190), 81, j2 + 11 * i4 + 3, 1);
                        }
                    }
                    needsFullRedraw = false;
                } else if (isTitleShown) {
                    smallFont.setPalette(0);
                    smallFont.drawText(graphics, readText(0, menuIds[previousMenuRow]), 64 - (menuIds[previousMenuRow] == 172 ? 12 : 0), j2 + 11 * previousMenuRow + 3, 1);
                    if (menuIds[previousMenuRow] == 172) {
                        smallFont.drawText(graphics, readText(0, soundSetting ? 189 : 190), 81, j2 + 11 * previousMenuRow + 3, 1);
                    }
                    smallFont.setPalette(5);
                    smallFont.drawText(graphics, readText(0, menuIds[menuRow]), 64 - (menuIds[menuRow] == 172 ? 12 : 0), j2 + 11 * menuRow + 3, 1);
                    if (menuIds[menuRow] == 172) {
                        smallFont.drawText(graphics, readText(0, soundSetting ? 189 : 190), 81, j2 + 11 * menuRow + 3, 1);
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
                    // 15 and are 15 px apart, so menuRow 0 fills y from k5 + 14 to k5 + 22.
                    fillRectColored(0, k5 + 15 * (menuRow + 1) - 1, 128, 9, colorsA[2]);
                    largeFont.setPalette(4);
                    largeFont.drawText(graphics, readText(0, 163), 64, 97, 1);
                    smallFont.setPalette(0);
                    smallFont.drawText(graphics, readText(0, 345), 64, k5 + 15, 1);
                    smallFont.drawText(graphics, readText(0, 346), 64, k5 + 30, 1);
                    smallFont.setPalette(5);
                    smallFont.drawText(graphics, readText(0, musicIds[menuRow]), 64, k5 + 15 * (menuRow + 1), 1);
                    needsFullRedraw = false;
                } else if (isTitleShown) {
                    // The new highlight is painted first. Then the panel color goes back under the
                    // previousMenuRow row, and both texts are redrawn.
                    fillRectColored(0, k5 + 15 * (menuRow + 1) - 1, 128, 9, colorsA[2]);
                    fillRectColored(0, k5 + 15 * (previousMenuRow + 1) - 1, 128, 9, 0x171734);
                    smallFont.setPalette(0);
                    smallFont.drawText(graphics, readText(0, musicIds[previousMenuRow]), 64, k5 + 15 * (previousMenuRow + 1), 1);
                    smallFont.setPalette(5);
                    smallFont.drawText(graphics, readText(0, musicIds[menuRow]), 64, k5 + 15 * (menuRow + 1), 1);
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

        debugMode = Platform.selectMusic(key);
    }


    /**
     * Handles the keys for the current menu screen, gameMode2. menuRow is the cursor, kept
     * between firstMenuRow and lastMenuRow, and previousMenuRow keeps its previous value. Bits
     * 0x404 move back, 0x900 move forward, 0x14020 select and 0x8000 go back.
     */
    private static void handleInput3() {
        switch (gameMode2) {
            case 9: {
                setLabels(readText(0, 214), readText(0, 213));
                if ((keyMask & 0x404) != 0x0) {
                    previousMenuRow = menuRow;
                    // Moving past either end wraps the cursor to the other end.
                    if (--menuRow < firstMenuRow) {
                        menuRow = lastMenuRow;
                    }
                    isTitleShown = true;
                    break;
                }
                if ((keyMask & 0x900) != 0x0) {
                    previousMenuRow = menuRow;
                    if (++menuRow > lastMenuRow) {
                        menuRow = firstMenuRow;
                    }
                    isTitleShown = true;
                    break;
                }
                // On this screen only item 1 reacts to these keys, with the same toggle that
                // select performs below.
                if ((keyMask & 0x3050) != 0x0) {
                    if (menuRow != 1) {
                        break;
                    }
                    needsFullRedraw = true;
                    isTitleShown = true;
                    soundSetting = !soundSetting;
                    // 1 - x flips the flag between 0 and 1 in step with soundSetting.
                    bufferSizes[0] = 1 - bufferSizes[0];
                    if (!soundSetting) {
                        freeCaches();
                        break;
                    }
                    if (soundSetting) {
                        startStage(5);
                        break;
                    }
                    break;
                }
                if ((keyMask & 0x14020) != 0x0) {
                    if (menuRow == 0) {
                        checkUnlock();
                        break;
                    }
                    if (menuRow == 3) {
                        setState((byte)12);
                        break;
                    }
                    if (menuRow == 1) {
                        needsFullRedraw = true;
                        soundSetting = !soundSetting;
                        bufferSizes[0] = 1 - bufferSizes[0];
                        if (!soundSetting) {
                            freeCaches();
                            break;
                        }
                        if (soundSetting) {
                            startStage(5);
                            break;
                        }
                        break;
                    }
                    else if (menuRow == 4) {
                        setState((byte)6);
                        break;
                    }
                    else if (menuRow == 2) {
                        setState((byte)2);
                        break;
                    }
                    break;
                }
                else if ((keyMask & 0x8000) != 0x0) {
                    checkUnlock();
                    break;
                }
                break;
            }
            case 0: {
                setLabels(readText(0, 217), readText(0, 213));
                if ((keyMask & 0x404) != 0x0) {
                    previousMenuRow = menuRow;
                    --menuRow;
                    // Scrolls the five-row window up once the cursor reaches its top row:
                    // cursor is the first visible row, and each row moves hudPosY by 12
                    // pixels.
                    if (menuRow - 1 < cursor) {
                        --cursor;
                        hudPosY += 12;
                        needsFullRedraw = true;
                    }
                    if (menuRow <= firstMenuRow) {
                        menuRow = firstMenuRow;
                        needsFullRedraw = true;
                    }
                    if (cursor < 0) {
                        cursor = 0;
                    }
                    if (hudPosY > 109) {
                        hudPosY = 109;
                    }
                    // sceneId is always twice the top row, e.g. row 2 gives 4.
                    sceneId = cursor + cursor;
                    isTitleShown = true;
                    break;
                }
                if ((keyMask & 0x900) != 0x0) {
                    previousMenuRow = menuRow;
                    ++menuRow;
                    // The window shows five rows, cursor to cursor + 4; moving past the last
                    // of them scrolls down by one row.
                    if (menuRow > cursor + 4) {
                        ++cursor;
                        hudPosY -= 12;
                        needsFullRedraw = true;
                    }
                    if (menuRow >= lastMenuRow) {
                        menuRow = lastMenuRow;
                        needsFullRedraw = true;
                    }
                    // fontHeight2 is the item count (8 or 9 from loadResources), so the top row
                    // stops at count - 4.
                    if (cursor > fontHeight2 - 4) {
                        cursor = fontHeight2 - 4;
                    }
                    if (hudPosY < 109) {
                        // Rebuilds hudPosY from the row so it stays in step with cursor,
                        // e.g. cursor 2 gives 109 - 24 = 85.
                        hudPosY = 109 - cursor * 12;
                    }
                    sceneId = cursor + cursor;
                    isTitleShown = true;
                    break;
                }
                if ((keyMask & 0x14020) != 0x0) {
                    lastCursor = menuRow;
                    // The exit entries are checked first. When musicOn is true, cursorLeft always
                    // leaves through here, and only that entry saves before exiting.
                    if ((menuRow == cursorLeft && musicOn) || (menuRow == cursorRight && exitPending)) {
                        cursor = 0;
                        sceneId = 4;
                        hudPosY = 109;
                        // The end panel is dropped and the menu unloaded before exiting.
                        endPanel = null;
                        unloadMenu();
                        if (menuRow == cursorLeft) {
                            running = false;
                            saveGame();
                        }
                        exitGame();
                        setState(30);
                        break;
                    }
                    if (menuRow == itemFirst || menuRow == cursorLeft2 || menuRow == altMode) {
                        autoFire = true;
                        playMode = menuRow;
                        setState((byte)17);
                        break;
                    }
                    if (menuRow == itemFourth) {
                        needsRefresh2 = true;
                        setState((byte)1);
                        break;
                    }
                    // Reachable only when musicOn is false, since the exit branch above takes
                    // cursorLeft otherwise.
                    if (menuRow == cursorLeft) {
                        setState((byte)15);
                        break;
                    }
                    if (menuRow == itemSixth) {
                        setState((byte)4);
                        break;
                    }
                    if (menuRow == itemFifth) {
                        setState((byte)2);
                        break;
                    }
                    if (menuRow == itemSeventh) {
                        confirmed = false;
                        setState((byte)6);
                        break;
                    }
                    break;
                }
                break;
            }
            case 17: {
                if ((keyMask & 0x404) != 0x0) {
                    previousMenuRow = menuRow;
                    if (--menuRow < firstMenuRow) {
                        menuRow = lastMenuRow;
                    }
                    isTitleShown = true;
                    break;
                }
                if ((keyMask & 0x900) != 0x0) {
                    previousMenuRow = menuRow;
                    if (++menuRow > lastMenuRow) {
                        menuRow = firstMenuRow;
                    }
                    isTitleShown = true;
                    break;
                }
                if ((keyMask & 0x14020) != 0x0) {
                    setVariant(menuRow);
                    player = null;
                    player = new Player(readText(0, 202), 0, false);
                    levelLoaded = false;
                    hasPlayedSound = false;
                    player.stage = 0;
                    player.handCount = 0;
                    player.newGame = true;
                    loadGame();
                    if (playMode == cursorLeft2) {
                        // This entry needs enough points for the deal cost of the current stage;
                        // dealCosts is indexed by stage mod 5, so it repeats every 5 stages.
                        if (player.money < dealCosts[player.stage % stageCount]) {
                            setState((byte)14);
                        }
                        else if (player.stage >= stageCount) {
                            setState((byte)5);
                        }
                        else {
                            setState(12);
                            freeCaches();
                        }
                        // Screen 14 keeps the confirmed = true set by setState; any other outcome
                        // except screen 5 also ends with confirmed set.
                        if (gameMode2 != 5) {
                            confirmed = true;
                        }
                        break;
                    }
                    // The other entries need at least 500 points to start.
                    if (player.money < 500) {
                        setState((byte)13);
                        break;
                    }
                    bonusRound = (playMode == altMode);
                    setState(12);
                    freeCaches();
                    break;
                }
                else if ((keyMask & 0x8000) != 0x0) {
                    setState((byte)0);
                    break;
                }
                break;
            }
            case 1: {
                int n = 1;
                if (needsRefresh2) {
                    gameMode = 1;
                    // Probes both save slots by switching gameMode to each one in turn; gameMode
                    // is left at 0 afterwards.
                    hasSaveA = isFreshStart();
                    gameMode = 0;
                    hasSaveB = isFreshStart();
                    needsRefresh2 = false;
                }
                // When both slots are fresh, the cursor range shrinks to one entry and n = 0 turns
                // off up and down.
                if (hasSaveA && hasSaveB) {
                    lastMenuRow = firstMenuRow;
                    n = 0;
                }
                else {
                    lastMenuRow = ((gameState2 == 2) ? 1 : 0);
                    firstMenuRow = 0;
                }
                if ((keyMask & 0x8000) != 0x0) {
                    saveGame();
                    goBack();
                    break;
                }
                if ((keyMask & 0x404) != 0x0 && n != 0) {
                    previousMenuRow = menuRow;
                    if (--menuRow < firstMenuRow) {
                        menuRow = lastMenuRow;
                    }
                    isTitleShown = true;
                    break;
                }
                if ((keyMask & 0x900) != 0x0 && n != 0) {
                    previousMenuRow = menuRow;
                    if (++menuRow > lastMenuRow) {
                        menuRow = firstMenuRow;
                    }
                    isTitleShown = true;
                    break;
                }
                if (keyMask != 0x0) {
                    if (menuRow == 1) {
                        // Item 1 opens the erase confirmation, and only when at least one slot is
                        // not fresh.
                        if ((keyMask & 0x14020) != 0x0 && (!hasSaveA || !hasSaveB)) {
                            setState((byte)7);
                            break;
                        }
                        break;
                    }
                    // Entries whose cursorData2 row starts with -1 cannot be toggled; 1 - x flips
                    // the flag between 0 and 1.
                    if (cursorData2[menuRow][0] != -1 && (keyMask & 0x17070) != 0x0) {
                        bufferSizes[menuRow] = 1 - bufferSizes[menuRow];
                        isTitleShown = true;
                        // Item 0 also drives soundSetting and is written out at once: turning it off
                        // frees caches, turning it on starts stage 5.
                        if (menuRow == 0) {
                            soundSetting = !soundSetting;
                            saveSettings();
                            if (!soundSetting) {
                                freeCaches();
                            }
                            if (soundSetting) {
                                startStage(5);
                                break;
                            }
                        }
                    }
                }
                break;
            }
            case 2: {
                if ((keyMask & 0x8000) != 0x0) {
                    if (gameState2 == 2) {
                        goBack();
                        break;
                    }
                    if (gameState2 == 3) {
                        setState((byte)9);
                        break;
                    }
                    break;
                }
                else if ((keyMask & 0x404) != 0x0) {
                    previousMenuRow = menuRow;
                    if (--menuRow < firstMenuRow) {
                        menuRow = lastMenuRow;
                    }
                    isTitleShown = true;
                    break;
                }
                else if ((keyMask & 0x900) != 0x0) {
                    previousMenuRow = menuRow;
                    if (++menuRow > lastMenuRow) {
                        menuRow = firstMenuRow;
                    }
                    isTitleShown = true;
                    break;
                }
                else {
                    if ((keyMask & 0x14020) == 0x0) {
                        break;
                    }
                    // Each preset sets the range the slider may move in, as brightness..contrast.
                    // Item 2, for example, allows 6 to 12.
                    switch (menuRow) {
                        case 0: {
                            brightness = 0;
                            contrast = 24;
                            break;
                        }
                        case 1: {
                            brightness = 0;
                            contrast = 5;
                            break;
                        }
                        case 2: {
                            brightness = 6;
                            contrast = 12;
                            break;
                        }
                        case 3: {
                            brightness = 13;
                            contrast = 16;
                            break;
                        }
                        case 4: {
                            brightness = 17;
                            contrast = 18;
                            break;
                        }
                        case 5: {
                            brightness = 19;
                            contrast = 20;
                            break;
                        }
                        case 6: {
                            brightness = 21;
                            contrast = 22;
                            break;
                        }
                        case 7: {
                            brightness = 23;
                            contrast = 24;
                            break;
                        }
                    }
                    setState((byte)3);
                    break;
                }
            }
            case 3:
            case 4: {
                if ((keyMask & 0x2040) != 0x0) {
                    adjustSlider(true);
                    break;
                }
                if ((keyMask & 0x1010) != 0x0) {
                    adjustSlider(false);
                    break;
                }
                if ((keyMask & 0x8000) != 0x0) {
                    if (gameMode2 == 3) {
                        setState((byte)2);
                        break;
                    }
                    // While busy, back is ignored in state 4; the exit above is the only way out.
                    if (!busy) {
                        setState((byte)0);
                        break;
                    }
                    break;
                }
                else {
                    // In state 4, this key leaves only while busy, and it clears busy on the way
                    // out.
                    if ((keyMask & 0x10000) == 0x0 || gameMode2 != 4 || !busy) {
                        break;
                    }
                    setState((byte)0);
                    busy = false;
                    break;
                }
            }
            case 5: {
                if ((keyMask & 0x14020) != 0x0) {
                    if (confirmed) {
                        player.stage = 0;
                        player.newGame = true;
                        bonusRound = (menuRow == altMode);
                        setState(12);
                        saveGame();
                        saveProgress();
                        freeCaches();
                        break;
                    }
                    setState((byte)0);
                    break;
                }
                else if ((keyMask & 0x8000) != 0x0) {
                    setState((byte)0);
                    break;
                }
                else if ((keyMask & 0xD04) != 0x0) {
                    // Any of these direction keys flips the yes/no answer.
                    confirmed = !confirmed;
                    isTitleShown = true;
                    break;
                }
                break;
            }
            case 7: {
                if ((keyMask & 0x14020) != 0x0) {
                    if (confirmed) {
                        gameMode = 1;
                        // Resets both slots by pointing gameMode at each in turn; gameMode ends at
                        // 0.
                        startNewGame();
                        gameMode = 0;
                        startNewGame();
                        System.gc();
                        setState((byte)8);
                        break;
                    }
                    needsRefresh2 = true;
                    setState((byte)1);
                    break;
                }
                else if ((keyMask & 0x8000) != 0x0) {
                    needsRefresh2 = true;
                    setState((byte)1);
                    break;
                }
                else if ((keyMask & 0xD04) != 0x0) {
                    confirmed = !confirmed;
                    isTitleShown = true;
                    break;
                }
                break;
            }
            case 8: {
                if ((keyMask & 0x8000) != 0x0) {
                    needsRefresh2 = true;
                    setState((byte)1);
                    break;
                }
                break;
            }
            case 6: {
                if ((keyMask & 0x14020) != 0x0) {
                    if (confirmed) {
                        // Pending points are added before saving, so the saved game includes them.
                        if (playMode == actionA || playMode == actionC) {
                            player.money += player.getStake();
                        }
                        levelLoaded = true;
                        freeCaches();
                        saveGame();
                        setState(6);
                        break;
                    }
                    goBack();
                    break;
                }
                else if ((keyMask & 0x8000) != 0x0) {
                    goBack();
                    break;
                }
                else if ((keyMask & 0xD04) != 0x0) {
                    confirmed = !confirmed;
                    isTitleShown = true;
                    break;
                }
                break;
            }
            case 12: {
                if ((keyMask & 0x14020) != 0x0) {
                    if (confirmed) {
                        if (playMode == actionA || playMode == actionC) {
                            player.money += player.getStake();
                        }
                        saveGame();
                        setState(11);
                        // Resets the last index so the next screen starts with nothing selected.
                        lastIndex = -1;
                        break;
                    }
                    setState((byte)9);
                    break;
                }
                else if ((keyMask & 0x8000) != 0x0) {
                    setState((byte)9);
                    break;
                }
                else if ((keyMask & 0xD04) != 0x0) {
                    confirmed = !confirmed;
                    isTitleShown = true;
                    break;
                }
                break;
            }
            case 13:
            case 14: {
                if ((keyMask & 0x14020) != 0x0) {
                    if (confirmed) {
                        // This entry falls back to itemFirst when the player confirms despite
                        // lacking points.
                        if (playMode == cursorLeft2) {
                            playMode = itemFirst;
                        }
                        bonusRound = (playMode == altMode);
                        setState(12);
                        freeCaches();
                        break;
                    }
                    setState((byte)0);
                    break;
                }
                else if ((keyMask & 0x8000) != 0x0) {
                    setState((byte)0);
                    break;
                }
                else if ((keyMask & 0xD04) != 0x0) {
                    confirmed = !confirmed;
                    isTitleShown = true;
                    break;
                }
                break;
            }
        }
    }


    /**
     * Moves levelIndex by one and keeps it within brightness..contrast; a step at either end is
     * ignored.
     */
    private static void adjustSlider(final boolean b) {
        needsFullRedraw = true;
        if ((levelIndex < contrast && b) || (levelIndex > brightness && !b)) {
            levelIndex = (b ? (levelIndex + 1) : (levelIndex - 1));
        }
    }


    /**
     * The parameter hides the field, so the field is written through the class name.
     */
    private static void setState(final byte gameMode2) {
        // Runs first so that cursorLeft, itemFourth and the other indices are up to date before
        // the cursor defaults below use them.
        loadResources();
        GameCanvas.gameMode2 = gameMode2;
        needsFullRedraw = true;
        // Clears the keys so the press that caused the change is not handled again by the new
        // screen.
        keyMask = 0;
        switch (gameMode2) {
            case 0: {
                menuRow = itemFirst;
                // The main menu cursor runs from itemFirst to menuItemLimit, which is the item
                // count.
                lastMenuRow = menuItemLimit;
                firstMenuRow = itemFirst;
                setLabels(readText(0, 217), readText(0, 217));
                break;
            }
            case 2: {
                menuRow = 0;
                lastMenuRow = 7;
                firstMenuRow = 0;
                setLabels(readText(0, 214), readText(0, 213));
                break;
            }
            case 1: {
                menuRow = 0;
                lastMenuRow = ((gameState2 == 2) ? 1 : 0);
                firstMenuRow = 0;
                setLabels(readText(0, 214), readText(0, 213));
                break;
            }
            case 3: {
                levelIndex = brightness;
                setLabels(readText(0, 214), readText(0, 217));
                break;
            }
            case 10: {
                brightness = 0;
                levelIndex = 0;
                contrast = 2;
                setLabels(readText(0, 214), readText(0, 217));
                break;
            }
            case 4: {
                brightness = 0;
                levelIndex = 0;
                contrast = itemLast;
                if (busy) {
                    setLabels(readText(0, 217), readText(0, 213));
                    break;
                }
                setLabels(readText(0, 214), readText(0, 217));
                break;
            }
            case 12: {
                confirmed = false;
                setLabels(readText(0, 214), readText(0, 213));
                break;
            }
            case 6: {
                confirmed = false;
                setLabels(readText(0, 214), readText(0, 213));
                break;
            }
            case 5: {
                confirmed = false;
                setLabels(readText(0, 214), readText(0, 213));
                break;
            }
            case 17: {
                menuRow = 0;
                lastMenuRow = 1;
                firstMenuRow = 0;
                setLabels(readText(0, 214), readText(0, 213));
                break;
            }
            case 15: {
                menuRow = cursorLeft;
                break;
            }
            case 11:
            case 8: {
                setLabels(readText(0, 214), readText(0, 217));
                break;
            }
            case 9: {
                setLabels(readText(0, 217), readText(0, 217));
                lastMenuRow = 4;
                firstMenuRow = 0;
                menuRow = 0;
                break;
            }
            case 7: {
                confirmed = false;
                setLabels(readText(0, 214), readText(0, 213));
                break;
            }
            case 14:
            case 13: {
                // Unlike the other confirmations, screens 13 and 14 start with the answer set to
                // yes.
                confirmed = true;
                setLabels(readText(0, 214), readText(0, 213));
                break;
            }
        }
    }


    /**
     * Only gameState2 values 2 and 3 have somewhere to go back to; any other value leaves the
     * screen as it is.
     */
    private static void goBack() {
        if (gameState2 == 2) {
            setState((byte)0);
        }
        else if (gameState2 == 3) {
            setState((byte)9);
        }
    }


    private static void drawMessage(final String s) {
        // The banner is drawn for 15 calls only, until tickCount is reset.
        if (tickCount >= 15) {
            return;
        }
        int n = 0;
        // In the bonus round the banner sits 35 pixels lower.
        if (bonusRound) {
            n = 35;
        }
        ++tickCount;
        final int n2 = 0 + n;
        pushClip();
        // On the last two ticks outside the bonus round, the background and slot icons are redrawn
        // under the strip first.
        if (tickCount >= 13 && !bonusRound) {
            setClipRect(0, n, 128, 17);
            drawBackground(0);
            drawSlotIcons();
        }
        setClipRect(0, n2, 128, 17);
        graphics.setColor(7405895);
        graphics.fillRect(0, n, 128, 16);
        // The icon comes from distance in the bonus round and from bonusSeat otherwise.
        bullets[bonusRound ? distance : bonusSeat].draw(graphics, 0, 106, n + 1, 0, 0, 0);
        smallFont.setAnchor(0);
        smallFont.drawText(graphics, s, 3, n + 5, 4);
        // 16777215 is white; it is used for the border lines.
        graphics.setColor(16777215);
        if (bonusRound) {
            drawLine(0, n2, 128, n2);
        }
        drawLine(0, n2 + 16, 128, n2 + 16);
        popClip();
    }


    // Breaks the text into lines of about n characters at spaces; '_' turns into a space.
    private static String wrapText(final String s, final int n) {
        final int length = s.length();
        int n2 = 0;
        int n3 = 0;
        String string = "";
        // At most 99 lines are produced; extra text is dropped.
        for (int n4 = 0; n4 < 99 && n2 < length; n2 = n3) {
            if ((n3 += n) < length) {
                final int n5 = n3;
                // Backs up from the limit to the nearest space so a word is not cut.
                for (n3 = n3; n3 > n2 && s.charAt(n3) != ' '; --n3) {}
                // No space in this line: runs forward to the next space instead, so one long word
                // gives a line longer than n.
                if (n3 == n2) {
                    n3 = n5;
                    while (n3 < length && s.charAt(n3) != ' ') {
                        ++n3;
                    }
                }
            }
            else {
                n3 = length;
            }
            string += s.substring(n2, n3);
            if (n3 < length) {
                string += "\n";
            }
            // Skips the space the line was broken on, so the next line does not start with it.
            if (n3 > n2) {
                ++n3;
            }
            ++n4;
        }
        // Underscores are turned into spaces only after wrapping, so "a_b" is never split between
        // lines. Example: "ab cd ef" with n = 4 gives "ab\ncd\nef".
        return string.replace('_', ' ');
    }


    private static void startLevel() {
        final Player player = players[activeSeat];
        player.bet = 0;
        // Back to the action menu: actionState 1, the same step handleInput5 starts a seat in,
        // with the cancelled action dropped so the next key does not reopen amount entry.
        actionState = 1;
        needsFullRedraw = true;
        cleared = true;
        actionMenu = 0;
        actionResult = 0;
        stepCount = 0;
        setLabels(readText(0, 217), readText(0, 215));
    }


    private static void drawHeader() {
        setClipRect(0, 0, layoutWidth, layoutHeight);
        // Nothing is drawn until the font is loaded.
        if (smallFont == null) {
            return;
        }
        smallFont.setAnchor(0);
        // Labels that match one of the known soft-key strings are drawn as frame icons 0 to 4; any
        // other text is drawn as text. messageText goes at the left, statusText at the right.
        if (messageText != null) {
            if (messageText.equals(readText(0, 213))) {
                frameSprite.draw(graphics, 0, 1, 152, 0, 0, 0);
            }
            else if (messageText.equals(readText(0, 214))) {
                frameSprite.draw(graphics, 1, 1, 152, 0, 0, 0);
            }
            else if (messageText.equals(readText(0, 215))) {
                frameSprite.draw(graphics, 2, 1, 152, 0, 0, 0);
            }
            else if (messageText.equals(readText(0, 216))) {
                frameSprite.draw(graphics, 3, 1, 152, 0, 0, 0);
            }
            else if (messageText.equals(readText(0, 139))) {
                frameSprite.draw(graphics, 4, 1, 152, 0, 0, 0);
            }
            else {
                smallFont.drawText(graphics, messageText, 1, 152, 0);
            }
        }
        if (statusText != null) {
            if (statusText.equals(readText(0, 213))) {
                frameSprite.draw(graphics, 0, 118, 152, 0, 0, 0);
            }
            else if (statusText.equals(readText(0, 214))) {
                frameSprite.draw(graphics, 1, 118, 152, 0, 0, 0);
            }
            else if (statusText.equals(readText(0, 215))) {
                frameSprite.draw(graphics, 2, 118, 152, 0, 0, 0);
            }
            else if (statusText.equals(readText(0, 216))) {
                frameSprite.draw(graphics, 3, 118, 152, 0, 0, 0);
            }
            else if (statusText.equals(readText(0, 139))) {
                frameSprite.draw(graphics, 4, 118, 152, 0, 0, 0);
            }
            else {
                smallFont.drawText(graphics, statusText, 128, 152, 8);
            }
        }
    }


    private static void checkUnlock() {
        // Does nothing until frameStep passes 5.
        if (frameStep <= 5) {
            return;
        }
        if (menuPage == 2) {
            changeMode(2);
        }
        if (menuPage == 2 && menuState != 5) {
            if (menuPage == 2) {
                changeMode(2);
            }
        }
        else if (menuPage == 2 && menuState == 5) {
            currentState = 2;
            keyMask = 0;
            needsFullRedraw = true;
            endSequence = true;
            firstRun = false;
            setLabels(readText(0, 217), readText(0, 217));
        }
        if (promptVisible) {
            isTitleShown = true;
        }
    }


    private static void exitGame() {
        // A failure while freeing caches is ignored so that the exit still goes ahead.
        try {
            freeCaches();
        }
        catch (Exception ex) {}
        // The cursorRight entry exists only when exitPending is set.
        if (menuRow == cursorRight && exitPending) {
            Platform.releaseAll();
            Platform.setMode(0);
            Platform.draw(graphics);
        }
        else {
            Platform.showMessage(readText(0, 197), 0);
        }
    }


    private static void drawBar(final int n, final int n2) {
        // If the bar image cannot be drawn, a filled 30x7 box is drawn instead; that path leaves
        // the clip set to the box.
        if (!Platform.drawImage(graphics, barImage, n, n2 + 3, 6)) {
            graphics.setColor(1513268);
            graphics.setClip(n, n2, 30, 7);
            graphics.fillRect(n, n2, 30, 7);
        }
    }


    private static void loadResources() {
        musicOn = Platform.isSoundOn();
        if (musicOn) {
            // The menu indices follow on from altMode, and cursorRight exists only when
            // exitPending is set. For example, altMode 3 gives cursorLeft 4, cursorRight 5, then
            // itemFourth to itemSeventh 6 to 9.
            exitPending = Platform.isCompact();
            cursorLeft = altMode + 1;
            if (exitPending) {
                cursorRight = cursorLeft + 1;
                itemFourth = cursorRight + 1;
            }
            else {
                itemFourth = cursorLeft + 1;
            }
            itemFifth = itemFourth + 1;
            itemSixth = itemFifth + 1;
            itemSeventh = itemSixth + 1;
            if (exitPending) {
                // fontHeight2 is the menu item count, and mMenuItem must have the same length: 9
                // with the extra entry, 8 without it.
                fontHeight2 = 9;
                mMenuItem = new int[] { 164, 166, 165, 295, 349, 167, 168, 169, 170 };
            }
            else {
                fontHeight2 = 8;
                mMenuItem = new int[] { 164, 166, 165, 295, 167, 168, 169, 170 };
            }
            final int layout = Platform.getLayout();
            // Entry 3 is replaced to suit the platform layout, and its text width is measured into
            // exitCode.
            if (layout == 1) {
                GameCanvas.mMenuItem[3] = 296;
            }
            else if (layout == 2) {
                GameCanvas.mMenuItem[3] = 297;
            }
            exitCode = smallFont.measure(readText(0, GameCanvas.mMenuItem[3]));
        }
        // Also runs when sound is off; in that case it keeps the last fontHeight2 and the indices
        // are not recomputed.
        menuItemLimit = fontHeight2;
    }


    private static void setVariant(final int n) {
        // Item 1 selects gameMode 1 with holeCardCount 4; any other value selects gameMode 0 with
        // holeCardCount 2.
        if (n == 1) {
            gameMode = 1;
            holeCardCount = 4;
        }
        else {
            gameMode = 0;
            holeCardCount = 2;
        }
    }

    /**
     * Sets the soft-key labels drawn by drawHeader: left at the left, right at the right.
     */
    private static void setLabels(String left, String right) {
        messageText = left;
        statusText = right;
    }


    /**
     * Plays sound n as a short tone while sound is on (soundSetting).
     */
    private static void startStage(int n) {
        if (!soundSetting) {
            return;
        }
        try {
            javax.microedition.media.Manager.playTone(60 + n * 2, 120, 80);
        }
        catch (Exception ex) {}
    }


    /**
     * A scene set up here is drawn in full on its first frame.
     */
    private static void configureState(int state, int a, int b, int c, int d, int e) {
        needsFullRedraw = true;
    }


    // The hooks below have no work to do in this build.

    private static void drawFormattedValueFrame() {
    }

    private static void loadResources3() {
    }

    private static void preparePlatformScreen() {
        resolveKeyState();
    }

    private static void unloadMenu() {
    }

    private static void setMenuIndex(int index) {
    }

    private static void showAlert(String text, boolean show) {
    }
}
