import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, Constants {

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
    public static boolean ready;
    public static int[] counters = new int[2];
    static boolean dirty = false;
    static boolean paused = false;
    static boolean waiting;
    public static Sprite2 smallFont;
    public static Sprite2 largeFont;
    public static Sprite2 frameSprite;
    public static Sprite2 endPanel;
    static Image backgroundImage;
    private static Image barImage;
    static int gameState2;
    static long tickCount;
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
    public static int currentPlayerId;
    public static int currentStep;
    public static int currentState;
    public static int menuState;
    public static int cameraY;
    static int cursorIndex;
    static int accum;
    static int activeIndex;
    static boolean drawDown;
    static int cooldown;
    static int bestScore;
    static int lastIndex = -1;
    static boolean firstRun = true;
    static boolean endSequence = false;
    public static int screenWidth = 80;
    public static int screenHeight = 115;
    // filled from the "/cl" resource
    public static byte[] dataBuffer = new byte[screenWidth * screenHeight];
    static Player[] players;
    static final int fontHeight;
    static int cursor;
    static final int barStart;
    static final int barLength;
    static final int buttonWidth;
    static final int buttonX;
    static final int buttonWidth2;
    static final int buttonBottom;
    static final int itemScores;
    static int cursorLeft;
    static byte gameMode2;
    static int bestWave;
    static boolean confirmed;
    public static int[] bufferSizes;
    static boolean canSave;
    static boolean canLoad;
    static boolean canLoadPrefs;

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
        System.currentTimeMillis();
        if(gameState2 == 8){
            canSave = false;
        }
        if(gameState2 == 3 && currentState == 2 && currentStep == 2 && menuState != 11){
            changeMode(3);
            bestScore = 2;
            setGameMode((byte) 9);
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
        tickCount = 0L;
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
                stepDeal();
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
            if(args[argIndex + 1] != null){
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
                    confirmed = canSave;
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
                        canSave = !canSave;
                        isTitleShown = true;
                    } else if((keyMask & 81952) != 0){
                        dirty3 = canSave;
                        bufferSizes[0] = (canSave? 0 : 1);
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
                        drawLoadProgress(frameCount2, 11);
                        break;
                    }
                    if(busy){
                        freeCaches();
                        setGameMode((byte) 4);
                    } else {
                        setGameMode((byte) 0);
                        startStage(0);
                    }
                    setState(2);
                    break;

                case 14:
                    canSave = dirty3;
                    if(debugMode2){
                        startStage(0);
                        debugMode2 = false;
                    }
                    fillRectColored(0, 0, 128, 160, -15724480);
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
                        setGameMode((byte) 0);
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
                    Platform.init(GloftTHM2.instance, instance, 128, 160);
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
                Player.text12 = loadStrings(getResourceBytes(12));
                Player.text13 = loadStrings(getResourceBytes(13));
                Player.text9 = loadStrings(getResourceBytes(9));
                Player.text8 = loadStrings(getResourceBytes(8));
                Player.text10 = loadStrings(getResourceBytes(10));
                Player.text6 = loadStrings(getResourceBytes(6));
                Player.text7 = loadStrings(getResourceBytes(7));
                Player.text4 = loadStrings(getResourceBytes(4));
                Player.text5 = loadStrings(getResourceBytes(5));
            break;
            case 2:
                Player.text11 = loadStrings(getResourceBytes(11));
                Player.text17 = loadStrings(getResourceBytes(17));
                Player.text2 = loadStrings(getResourceBytes(2));
                Player.text3 = loadStrings(getResourceBytes(3));
                Player.text15 = loadStrings(getResourceBytes(15));
                Player.text16 = loadStrings(getResourceBytes(16));
                Player.text14 = loadStrings(getResourceBytes(14));
                Player.text1 = loadStrings(getResourceBytes(1));
            break;
            case 3:
                clearResources();
                canSave = false;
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
                canSave = dirty3;
                saveSettings();
                Platform.init(GloftTHM2.instance, instance, 128, 160);
                break;
            // This runs once frameCount2 is past 11, and it ends loading by moving to state 14.
            default:
                currentPlayerId = -1;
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
            InputStream in = "".getClass().getResourceAsStream("/cl");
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
                bestWave = cursor;
            break;
            case 3:
                configureState(3, 1, 1, 1, 1, 1);
            break;
            case 8:
                configureState(8, 0, 0, 0, 0, 0);
            break;
            case 11:
                setLabels(readText(0, 217), readText(0, 217));
                releaseResources(true);
                // Set again after releaseResources, so state 11 begins its steps at 1.
                frameCount2 = 1;
            break;
            default:
        }
    }

    /**
     * Layout: a format byte of 1, then canSave, canLoad and musicOn as 0 or 1. Four of the five
     * buffer bytes are written.
     */
    private static void saveSettings(){
        byte[] data = new byte[5];
        int dataIndex = 0;
        data[dataIndex ++] = 1;
        data[dataIndex ++] = (byte) (canSave? 1 : 0);
        data[dataIndex ++] = (byte) (canLoad? 1 : 0);
        data[dataIndex ++] = (byte) (musicOn? 1 : 0);
        RecordStore settings;
        try {
            settings = RecordStore.openRecordStore(RECORD_STORE_SETTINGS, true);
            if(settings.getNumRecords() == 0){
                settings.addRecord(data, 0, dataIndex);
            } else {
                settings.setRecord(1, data, 0, dataIndex);
            }
            settings.closeRecordStore();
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
        data[dataIndex ++] = (byte) ((player.stat1 & 0xFF00) >> 8);
        data[dataIndex ++] = (byte) (player.stat1 & 0xff);
        data[dataIndex ++] = (byte) ((player.stat2 & 0xFF00) >> 8);
        data[dataIndex ++] = (byte) (player.stat2 & 0xff);
        data[dataIndex ++] = (byte) ((player.stat3 & 0xFF00) >> 8);
        data[dataIndex ++] = (byte) (player.stat3 & 0xff);
        data[dataIndex ++] = (byte) ((player.stat4 & 0xFF00) >> 8);
        data[dataIndex ++] = (byte) (player.stat4 & 0xff);
        data[dataIndex ++] = (byte) ((player.stat5 & 0xFF00) >> 8);
        data[dataIndex ++] = (byte) (player.stat5 & 0xff);
        data[dataIndex ++] = (byte) ((player.stat6 & 0xFF00) >> 8);
        data[dataIndex ++] = (byte) (player.stat6 & 0xff);
        data[dataIndex ++] = (byte) ((player.stat7 & 0xFF00) >> 8);
        data[dataIndex ++] = (byte) (player.stat7 & 0xff);
        data[dataIndex ++] = (byte) ((player.stat8 & 0xFF00) >> 8);
        data[dataIndex ++] = (byte) (player.stat8 & 0xff);
        data[dataIndex ++] = (byte) ((player.stat9 & 0xFF00) >> 8);
        data[dataIndex ++] = (byte) (player.stat9 & 0xff);
        data[dataIndex ++] = (byte) ((player.stat10 & 0xFF00) >> 8);
        data[dataIndex ++] = (byte) (player.stat10 & 0xff);
        data[dataIndex ++] = (byte) ((player.stat11 & 0xFF00) >> 8);
        data[dataIndex ++] = (byte) (player.stat11 & 0xff);
        data[dataIndex ++] = (byte) ((player.stat12 & 0xFF00) >> 8);
        data[dataIndex ++] = (byte) (player.stat12 & 0xff);
        data[dataIndex ++] = (byte) ((player.stat13 & 0xFF00) >> 8);
        data[dataIndex ++] = (byte) (player.stat13 & 0xff);
        data[dataIndex ++] = (byte) ((player.stat14 & 0xFF00) >> 8);
        data[dataIndex ++] = (byte) (player.stat14 & 0xff);
        data[dataIndex ++] = (byte) ((player.stat15 & 0xFF00) >> 8);
        data[dataIndex ++] = (byte) (player.stat15 & 0xff);
        data[dataIndex ++] = (byte) (player.statFlag? 1 : 0);
        data[dataIndex ++] = (byte) (ready? 1 : 0);
        data[dataIndex ++] = (byte) (dirty? 1 : 0);
        data[dataIndex ++] = (byte) (canLoadPrefs? 1 : 0);
        for(int i = 0; i < 7; ++i){
            data[dataIndex++] = (byte) (player.flags[i] ? 1 : 0);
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
            if(levelStore.getNumRecords() == 0){
                levelStore.addRecord(data, 0, dataIndex);
            } else {
                levelStore.setRecord(1, data, 0, dataIndex);
            }
            levelStore.closeRecordStore();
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

        int temp = player.challengeStat;
        data[dataIndex ++] = (byte) ((temp & 0xFF00) >> 8);
        data[dataIndex ++] = (byte) (temp & 0xff);
        temp = player.getRating();
        data[dataIndex ++] = (byte) ((temp & 0xFF00) >> 8);
        data[dataIndex ++] = (byte) (temp & 0xff);

        for(int i = 0; i < 4; ++i){
            if(players[i] == null)
                continue;
            temp = players[i].getRating();
            data[dataIndex ++] = (byte) ((temp & 0xFF00) >> 8);
            data[dataIndex ++] = (byte) (temp & 0xff);
            data[dataIndex++] = (byte) (players[i].selected ? 1 : 0);
        }
        RecordStore levelStore = null;
        try {
            if(gameMode == 1){
                levelStore = RecordStore.openRecordStore(RECORD_STORE_ENDLESS_CHALLENGE, true);
            } else {
                levelStore = RecordStore.openRecordStore(RECORD_STORE_CHALLENGE, true);
            }
            if(levelStore.getNumRecords() == 0){
                levelStore.addRecord(data, 0, dataIndex);
            } else {
                levelStore.setRecord(1, data, 0, dataIndex);
            }
            levelStore.closeRecordStore();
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
                return;
            }
            settings.getRecord(1, data, 0);
            if(data[0] == 1){
                canSave  = data[1] == 1;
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

                player.stat1 = ((0xFF & data[dataIndex ++]) << 8) | (data[dataIndex ++] & 0xFF);
                player.stat2 = ((0xFF & data[dataIndex ++]) << 8) | (data[dataIndex ++] & 0xFF);
                player.stat3 = ((0xFF & data[dataIndex ++]) << 8) | (data[dataIndex ++] & 0xFF);
                player.stat4 = ((0xFF & data[dataIndex ++]) << 8) | (data[dataIndex ++] & 0xFF);
                player.stat5 = ((0xFF & data[dataIndex ++]) << 8) | (data[dataIndex ++] & 0xFF);
                player.stat6 = ((0xFF & data[dataIndex ++]) << 8) | (data[dataIndex ++] & 0xFF);
                player.stat7 = ((0xFF & data[dataIndex ++]) << 8) | (data[dataIndex ++] & 0xFF);
                player.stat8 = ((0xFF & data[dataIndex ++]) << 8) | (data[dataIndex ++] & 0xFF);
                player.stat9 = ((0xFF & data[dataIndex ++]) << 8) | (data[dataIndex ++] & 0xFF);
                player.stat10 = ((0xFF & data[dataIndex ++]) << 8) | (data[dataIndex ++] & 0xFF);
                player.stat11 = ((0xFF & data[dataIndex ++]) << 8) | (data[dataIndex ++] & 0xFF);
                player.stat12 = ((0xFF & data[dataIndex ++]) << 8) | (data[dataIndex ++] & 0xFF);
                player.stat13 = ((0xFF & data[dataIndex ++]) << 8) | (data[dataIndex ++] & 0xFF);
                player.stat14 = ((0xFF & data[dataIndex ++]) << 8) | (data[dataIndex ++] & 0xFF);
                player.stat15 = ((0xFF & data[dataIndex ++]) << 8) | (data[dataIndex ++] & 0xFF);
                player.statFlag = data[dataIndex ++] == 1;
                ready = data[dataIndex ++] == 1;
                dirty = data[dataIndex ++] == 1;
                canLoadPrefs = data[dataIndex ++] == 1;
                for(int i = 0; i < 7; ++i){
                    player.flags[i] = data[dataIndex ++] == 1;
                }
                levelStore.closeRecordStore();
            }
        } catch (Exception ex) {
        }
        // Runs after any successful load, and also when the store is empty or an exception was
        // swallowed.
        loadSettings();
    }
}
