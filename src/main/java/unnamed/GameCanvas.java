/*
 * Runs a card game's screen flow as a state machine. `run` repaints and throttles frames. `paint`
 * dispatches on `gameMode`, and `setScene` switches modes and restarts the per-scene step counter
 * `lifeCount`. Loading is split into one step per frame, so progress screens can draw between
 * steps. Nearly all state is static and shared between the frame loop, `paint` and the helpers.
 * Settings, game progress and per-seat data are saved in separate record stores as one record
 * each: a marker byte of 1, then 16-bit big-endian values and 0/1 flags, which the load methods
 * read back in the same order.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The `run` loop and `paint` both read and write the static fields below, so a change of mode made
 * in `paint` is seen by the loop on its next iteration.
 */
public final class GameCanvas extends Canvas implements GameListener, Runnable {
    static long startTime = 0L;

    boolean needsRepaint;
    static boolean paused = false;
    /**
     * A value of 1 selects the "...O55_Data" game and seat stores; any other value selects the
     * other pair, so the two slots keep independent saves.
     */
    public static int activeSlot = 1;
    static String statusText = "";
    static boolean soundOn = false;
    static boolean busy = false;
    public static boolean suspended = false;
    public static boolean gameOver3;
    public static int[] cursorPosition = new int[2];
    static boolean cheatsOn = false;
    static boolean busy2;
    static boolean aimLocked;
    static boolean initialized;
    public static Sprite font;
    public static Sprite titleFont;
    public static Sprite buttonSprite;
    public static Sprite bottomPanel;
    static Image background;
    /**
     * Current scene: `paint` dispatches on it, `run` exits when it becomes 6, and `setScene` is
     * the way it is changed.
     */
    static int gameMode;
    static long frameCount2;
    /**
     * Used as a step counter within the current scene rather than a count of lives: `setScene`
     * resets it to 1, and `loadStep`, `runLoadStep2` and scene 14 advance it once per frame.
     */
    static int lifeCount;
    /**
     * End time of the previous frame; the throttle in `run` measures the 142 ms budget from here.
     */
    static long frameTimer = 0L;
    public static Graphics graphics;

    static boolean initialized2 = false;

    /**
     * Highest loading step reached in scene 1, so the loading screen is redrawn only when progress
     * actually advances.
     */
    public int bestStep = 0;
    /**
     * Taken at construction; scene 23 holds the splash until 2000 ms after this moment.
     */
    public long startMillis = System.currentTimeMillis();
    public boolean audioOn = false;
    public static boolean isFirstFrame = false;
    /**
     * Bit set of key events, tested with masks in `paint` and cleared at the end of every `paint`,
     * so a press is acted on in at most one frame.
     */
    static int keyState = 0;
    /**
     * Bits 0x10000 and 0x8000 make every `paint` end with a synthetic `keyReleased(-6)` or
     * `keyReleased(-7)` respectively.
     */
    static int extraCount2 = 0;
    static int cursorPos = 0;
    static int blockInput = 0;
    static int clipDepth;
    public static boolean needsRedraw;
    public static boolean dirty;

    public static CardPlayer player;
    public static boolean bonusRound;
    public static int selectedLevel;
    public static int coins;
    public static int currentScreen;
    public static int cursorX;
    static int cursorX2;
    static int animTick;
    static int activeBlockSlot;
    static int blinkCounter;
    static int animY = -1;

    public static int screenWidth = 80;
    public static int screenHeight = 115;
    /**
     * 80 * 115 = 9200 bytes, filled in one read by `loadScreenBuffer`.
     */
    public static byte[] imageData = new byte[screenWidth * screenHeight];
    static CardPlayer[] players;

    static final int[] colorPalette;

    static final int cellBaseY;
    static int highlightFrom;
    static final int boardInner;
    static final int boardCell;
    static final int titleY;
    static final int menuTextY;
    static final int menuBarY;
    static final int layoutOffset;

    static final int[] labelIds;
    static byte fadeMode;
    public static int selectedIndex;
    /**
     * Row that was highlighted before; `drawMenu` repaints it in the normal style when `dirty` is
     * set.
     */
    public static int bannerY;
    static int bonusStage;
    static boolean isPausedByUser;
    /**
     * Element 0 mirrors the audio choice: 0 when audio is on, 1 when it is off.
     */
    public static int[] bestTimes;
    /**
     * Persisted as byte 1 of the settings record; `loadOptions` overwrites it whenever a valid
     * record exists.
     */
    static boolean audioEnabled;
    static boolean loadFailed;
    static boolean loadStarted;

    public final void run() {
        Thread.yield();
        frameCount2 = 0L;
        frameTimer = System.currentTimeMillis();
        // The loop runs until some scene sets mode 6, then the application is destroyed from this
        // thread.
        while (gameMode != 6) {
            Thread.yield();
            // Below 40000 free bytes a collection is requested before drawing, because the loading
            // steps allocate large sprite and text buffers.
            if (Runtime.getRuntime().freeMemory() < 40000L) System.gc();
            frameCount2 += 1L;
            // While suspended, nothing is drawn, but the loop keeps timing frames and animating.
            if (!suspended) {
                repaint();
                this.serviceRepaints();
            }
            if (animY >= 0) animateDropping();
            // Modes 1, 15, 10, 11, and 3 with screen 1 run as fast as possible so loading and
            // transitions finish quickly. Every other mode busy-waits until 142 ms have passed
            // since `frameTimer`, which is about 7 frames per second.
            if (gameMode != 1 && gameMode != 15 && gameMode != 10 && gameMode != 11
                    && !(gameMode == 3 && currentScreen == 1)) {
                while (System.currentTimeMillis() - frameTimer < 142L) {
                    Thread.yield();
                }
            } else {
                Thread.yield();
            }
            // Stamped after the wait, so the next frame's repaint time counts against its own 142
            // ms budget.
            frameTimer = System.currentTimeMillis();
        }
        AppHolder.app.destroyApp(true);
    }

    /**
     * Each unescaped `%` consumes itself and the character after it (idx + 2), so the specifier
     * letter is dropped whatever it is. Arguments fill the placeholders in order. Trace: "A%sB%d"
     * with "x", "7" gives "A"+"x", then "B"+"7", returning "AxB7".
     */
    private static String formatTemplate(String template, String a1, String a2, String a3, String a4, String a5) {
        String[] args = {a1, a2, a3, a4, a5};
        String s = "";
        int idx;
        int argIdx = 0;
        while ((idx = template.indexOf("%")) >= 0) {
            // A backslash before `%` emits a literal `%` and drops the backslash, without
            // consuming an argument.
            if (idx != 0 && template.charAt(idx - 1) == '\\') {
                s = s + template.substring(0, idx - 1) + "%";
                template = template.substring(idx + 1, template.length());
            } else {
                // A null argument prints one space and does not advance `argIdx`, so every later
                // placeholder also hits the same null slot and prints a space.
                if (args[argIdx] != null) {
                    s = s + template.substring(0, idx) + args[argIdx++];
                } else {
                    s = s + template.substring(0, idx) + " ";
                }
                template = template.substring(idx + 2, template.length());
            }
        }
        return s + template;
    }

    /**
     * Performs one loading step per call, chosen by `lifeCount` and then advancing it; values
     * without a case only advance the counter. Scene 11 calls it once per frame until the counter
     * passes 11.
     */
    private static void runLoadStep2() {
        switch (lifeCount) {
            case 3:
                // `initialized2` records whether step 3 opened the sprite pack itself. Step 5 then
                // decodes the panel from that pack and frees it only in that case, and skips both
                // when the panel already existed.
                initialized2 = false;
                if (bottomPanel == null) {
                    loadResources("/1");
                    initialized2 = true;
                }
                break;
            case 4:
                if (bottomPanel == null) bottomPanel = new Sprite();
                break;
            case 5:
                if (initialized2) {
                    bottomPanel.load(getResourceData(3), 0, false);
                    clearCache();
                    initialized2 = false;
                }
                break;
            case 7:
                bonusRound = false;
                break;
            case 10:
                keyState = 0;
                break;
        }
        lifeCount++;
    }

    public final void paint(Graphics g) {
        // Stored statically so the drawing helpers can use the current frame's `Graphics` without
        // taking a parameter.
        graphics = g;
        try {
            switch (gameMode) {
                case 1:
                    // Boot loading: one `loadStep` per frame, so each heavy step gets its own
                    // repaint.
                    loadStep();
                    drawDialog();
                    if (lifeCount > bestStep) {
                        bestStep = lifeCount;
                        drawLoadingScreen();
                    }
                    break;

                case 2:
                    processInput();
                    renderState();
                    break;

                case 12:
                    // Releases the large images before reinitialising. `setScene(3)` then resets
                    // `lifeCount` and sets mode 3, and control falls through to run the first
                    // frame of scene 3 immediately.
                    background = null;
                    bottomPanel = null;
                    collectGarbage();
                    initState();
                    drawSeatStatus();
                    setScene(3);
                    // falls through into state 3

                case 3:
                    updateScreen();
                    updateState();
                    break;

                case 8:
                    isPausedByUser = audioEnabled;
                    // Builds the screen once on entry. It loads the text pack "/0" for two
                    // strings, frees it, then loads the sprites from pack "/1" and frees that pack
                    // in turn, so only one pack is cached at a time.
                    if (needsRedraw) {
                        resetCanvas();
                        loadResources("/0");
                        setTextData(0, getResourceData(0), null);
                        String first = readText(0, 195);
                        String second = readText(0, 196);
                        clearCache();
                        loadResources("/1");
                        buttonSprite = new Sprite();
                        buttonSprite.loadDefault(getResourceData(6), 0);
                        titleFont = new Sprite();
                        titleFont.load(getResourceData(1), 0, false);
                        font = new Sprite();
                        font.load(getResourceData(0), 0, false);
                        font.setFrame(0);
                        font.drawText(graphics, first + " " + second, 64, 44, 17);
                        setLabels(readText(0, 217), readText(0, 213));
                        needsRedraw = false;
                        dirty = true;
                        clearCache();
                    }
                    drawPrompt(-1, -1);
                    // One mask group toggles the choice and redraws; the other confirms it. On
                    // confirm, the choice is stored in `audioOn` and `bestTimes[0]`, and the flow
                    // moves to scene 21 with `isFirstFrame` set.
                    if ((keyState & 0xd04) != 0) {
                        audioEnabled = !audioEnabled;
                        dirty = true;
                    } else if ((keyState & 0x14020) != 0) {
                        audioOn = audioEnabled;
                        bestTimes[0] = audioEnabled ? 0 : 1;
                        setLabels(readText(0, 217), readText(0, 217));
                        lifeCount = 0;
                        isFirstFrame = true;
                        setScene(21);
                        keyState = 0;
                        clearCache();
                    }
                    break;

                case 10:
                    // Transition scene: clears the cache and pending keys, then enters scene 8 on
                    // the same frame.
                    clearCache();
                    keyState = 0;
                    setScene(8);
                    drawBackground();
                    break;

                case 11:
                    runLoadStep2();
                    // `runLoadStep2` has already advanced the counter, so this finishes on the
                    // call where it reaches 12. Trace: counter 1 becomes 2 and draws 2/11, and so
                    // on, until counter 11 becomes 12 and hands over to scene 2. That is 11 frames
                    // in all.
                    if (lifeCount <= 0 || lifeCount > 11) {
                        // If `busy` is set, the cache is flushed and state 4 is entered. Otherwise
                        // state 0 is entered and stage 0 is loaded fresh.
                        if (busy) {
                            flushCache();
                            setState((byte) 4);
                        } else {
                            setState((byte) 0);
                            loadStage(0);
                        }
                        setScene(2);
                    } else {
                        drawProgressBar(lifeCount, 11);
                    }
                    break;

                case 14:
                    audioEnabled = audioOn;
                    // `isFirstFrame` ensures stage 0 is loaded only once, whether on entry or on
                    // the confirming key press.
                    if (isFirstFrame) {
                        loadStage(0);
                        isFirstFrame = false;
                    }
                    fillRectColor(0, 0, 128, 128, -15724480);
                    drawDialog();
                    font.drawText(graphics, readText(0, 260), 64, 119, 1);
                    font.setFrame(0);
                    // The counter also drives the blink: the prompt shows on 3 of every 6 frames,
                    // about 0.43 s on and 0.43 s off at the 142 ms frame rate.
                    if (lifeCount++ % 6 < 3) {
                        font.drawText(graphics, readText(0, 127), 64, 64, 1);
                    }
                    if ((keyState & 0x4020) != 0) {
                        if (isFirstFrame) {
                            loadStage(0);
                            isFirstFrame = false;
                        }
                        setState((byte) 0);
                        setScene(2);
                    }
                    break;

                case 15:
                    loadResources("/1");
                    byte[] bs = getResourceData(2);
                    // Decodes the background from entry 2 of pack "/1" before the splash scene 23
                    // starts drawing it.
                    background = Image.createImage(bs, 0, bs.length);
                    lifeCount = 0;
                    drawBackground();
                    setScene(23);
                    break;

                case 21:
                    drawBackground();
                    loadResources("/1");
                    bottomPanel = new Sprite();
                    bottomPanel.load(getResourceData(3), 0, false);
                    drawDialog();
                    clearCache();
                    // Reloads the bottom panel, then enters the boot loading scene 1 with its step
                    // counter at 1.
                    setScene(1);
                    break;

                case 22:
                    drawDialog();
                    setScene(14);
                    break;

                case 23:
                    drawBackground();
                    // Waits on wall-clock time since construction rather than frames, so the
                    // splash lasts 2 s regardless of frame rate.
                    if (System.currentTimeMillis() - startMillis > 2000L) {
                        setScene(10);
                    }
                    break;
            }
            // Runs after every mode so any pending message overlays the scene.
            drawMessage();
        } catch (Exception ex) {
            // swallowed
        }
        // Cleared even when the scene threw, since the exception is swallowed above; a failing
        // frame just draws partially and the loop keeps going.
        keyState = 0;
        if ((extraCount2 & 0x10000) != 0) keyReleased(-6);
        if ((extraCount2 & 0x8000) != 0) keyReleased(-7);
    }

    /**
     * Boot sequence, one step per frame, starting at 1 after `setScene(1)`. Steps 1–2 decode the
     * `CardPlayer` tables from text pack "/0". Step 3 sets defaults that `loadGame` in step 11 may
     * overwrite. Steps 5–7 read sprites from pack "/1" and free it only after the last one.
     */
    private void loadStep() {
        switch (lifeCount) {
            case 1:
                loadResources("/0");
                setTextData(0, getResourceData(0), null);
                CardPlayer.lowThresholds  = applyBytesToText(getResourceData(12));
                CardPlayer.pairTable      = applyBytesToText(getResourceData(13));
                CardPlayer.strongTable    = applyBytesToText(getResourceData(9));
                CardPlayer.mediumTable    = applyBytesToText(getResourceData(8));
                CardPlayer.moderateTable  = applyBytesToText(getResourceData(10));
                CardPlayer.weakTable      = applyBytesToText(getResourceData(6));
                CardPlayer.lightTable     = applyBytesToText(getResourceData(7));
                CardPlayer.minimalTable   = applyBytesToText(getResourceData(4));
                CardPlayer.valueTable     = applyBytesToText(getResourceData(5));
                break;
            case 2:
                CardPlayer.alternateTable = applyBytesToText(getResourceData(11));
                CardPlayer.cardTable      = applyBytesToText(getResourceData(17));
                CardPlayer.reserveTable   = applyBytesToText(getResourceData(2));
                CardPlayer.shiftTable     = applyBytesToText(getResourceData(3));
                CardPlayer.riskTable      = applyBytesToText(getResourceData(15));
                CardPlayer.randomTable    = applyBytesToText(getResourceData(16));
                CardPlayer.limitTable     = applyBytesToText(getResourceData(14));
                CardPlayer.penaltyTable   = applyBytesToText(getResourceData(1));
                break;
            case 3:
                clearCache();
                // Defaults for a first run: if no saved records exist, `loadGame` and
                // `loadOptions` leave these values as set here.
                audioEnabled = false;
                loadFailed = true;
                loadStarted = true;
                break;
            case 4:
                loadScreenBuffer();
                break;
            case 5:
                loadResources("/1");
                bottomPanel = new Sprite();
                bottomPanel.load(getResourceData(3), 0, false);
                break;
            case 6:
                font = new Sprite();
                font.load(getResourceData(0), 0, true);
                buttonSprite = new Sprite();
                buttonSprite.loadDefault(getResourceData(6), 0);
                break;
            case 7:
                titleFont = new Sprite();
                titleFont.load(getResourceData(1), 0, false);
                clearCache();
                break;
            case 8:
                break;
            case 9:
                bonusRound = false;
                break;
            case 10:
                cleanup();
                prepareResources();
                break;
            case 11:
                // The player must exist before `loadGame`, which writes the saved fields into it.
                // The audio choice made earlier then overrides the stored one and is saved
                // straight away.
                player = new CardPlayer(readText(0, 202), 0, false);
                loadGame();
                bestTimes[0] = audioOn ? 0 : 1;
                audioEnabled = audioOn;
                saveOptions();
                break;
            // Any counter past 11 ends loading. `setScene(14)` sets the counter to 1, and the
            // increment below makes it 2, so scene 14 starts with counter 2.
            default:
                selectedLevel = -1;
                bonusRound = false;
                clipDepth = 0;
                needsRedraw = true;
                dirty = true;
                setScene(14);
                break;
        }
        lifeCount++;
        // Runs after every step because each step allocates and drops large buffers.
        System.gc();
    }

    private static void loadScreenBuffer() {
        try {
            System.gc();
            // Any exception, including a missing "/cl" resource, is printed and ignored, leaving
            // `imageData` as it was.
            InputStream is = "".getClass().getResourceAsStream("/cl");
            System.gc();
            is.read(imageData, 0, screenWidth * screenHeight);
            is.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void setScene(int scene) {
        // Reset before the mode changes, so every scene starts its step counter at 1 regardless of
        // where the previous scene stopped.
        lifeCount = 1;
        gameMode = scene;
        switch (scene) {
            case 1:
                resetState(1, 0, 0, 0, 0, 0);
                break;
            case 2:
                if (fadeMode != 4) {
                    setLabels(readText(0, 217), readText(0, 213));
                }
                resetState(2, 0, 0, 0, 0, 0);
                // Copies `highlightFrom` on each entry to scene 2, so later changes to
                // `highlightFrom` do not affect the current visit.
                bonusStage = highlightFrom;
                break;
            case 3:
                resetState(3, 1, 1, 1, 1, 1);
                break;
            case 8:
                resetState(8, 0, 0, 0, 0, 0);
                break;
            case 11:
                // Re-sets the counter after `clearAssets`, so scene 11 still starts at step 1.
                setLabels(readText(0, 217), readText(0, 217));
                clearAssets(true);
                lifeCount = 1;
                break;
        }
    }

    /**
     * Writes 3 bytes of the 5-byte buffer: marker 1, audio flag, `loadFailed` flag.
     */
    private static void saveOptions() {
        byte[] data = new byte[5];
        data[0] = 1;
        data[1] = (byte) (audioEnabled ? 1 : 0);
        data[2] = (byte) (loadFailed ? 1 : 0);
        try {
            RecordStore rs;
            rs = RecordStore.openRecordStore("THM2_S55_Data", true);
            try {
                // An empty store gets a new record, and later saves overwrite record id 1, which
                // is the id the record store assigns to the first record added. Failures are
                // printed and the store is closed in either case.
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(data, 0, 3);
                } else {
                    rs.setRecord(1, data, 0, 3);
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Layout of 42 bytes: marker, fifteen 16-bit fields high byte first (30 bytes), four flags,
     * then seven level flags. It must stay in the same order as `loadGame`.
     */
    private static void saveGame() {
        byte[] data = new byte[100];
        int i = 0;
        data[i++] = 1;
        // Only the low 16 bits survive. For example, a score of 70000 (0x11170) is stored as
        // 0x1170 and reads back as 4464, and -1 reads back as 65535.
        data[i++] = (byte) ((player.score & 0xFF00) >> 8);
        data[i++] = (byte)  (player.score & 0x00FF);
        data[i++] = (byte) ((player.maxBudget & 0xFF00) >> 8);
        data[i++] = (byte)  (player.maxBudget & 0x00FF);
        data[i++] = (byte) ((player.roundIndex & 0xFF00) >> 8);
        data[i++] = (byte)  (player.roundIndex & 0x00FF);
        data[i++] = (byte) ((player.passIndex & 0xFF00) >> 8);
        data[i++] = (byte)  (player.passIndex & 0x00FF);
        data[i++] = (byte) ((player.winCount & 0xFF00) >> 8);
        data[i++] = (byte)  (player.winCount & 0x00FF);
        data[i++] = (byte) ((player.minTricks & 0xFF00) >> 8);
        data[i++] = (byte)  (player.minTricks & 0x00FF);
        data[i++] = (byte) ((player.playedCount & 0xFF00) >> 8);
        data[i++] = (byte)  (player.playedCount & 0x00FF);
        data[i++] = (byte) ((player.trickCount & 0xFF00) >> 8);
        data[i++] = (byte)  (player.trickCount & 0x00FF);
        data[i++] = (byte) ((player.turnsLeft & 0xFF00) >> 8);
        data[i++] = (byte)  (player.turnsLeft & 0x00FF);
        data[i++] = (byte) ((player.sequenceIndex & 0xFF00) >> 8);
        data[i++] = (byte)  (player.sequenceIndex & 0x00FF);
        data[i++] = (byte) ((player.lossCount & 0xFF00) >> 8);
        data[i++] = (byte)  (player.lossCount & 0x00FF);
        data[i++] = (byte) ((player.passCount & 0xFF00) >> 8);
        data[i++] = (byte)  (player.passCount & 0x00FF);
        data[i++] = (byte) ((player.cutIndex & 0xFF00) >> 8);
        data[i++] = (byte)  (player.cutIndex & 0x00FF);
        data[i++] = (byte) ((player.ruffCount & 0xFF00) >> 8);
        data[i++] = (byte)  (player.ruffCount & 0x00FF);
        data[i++] = (byte) ((player.discardCount & 0xFF00) >> 8);
        data[i++] = (byte)  (player.discardCount & 0x00FF);
        data[i++] = (byte) (player.isDefending ? 1 : 0);
        data[i++] = (byte) (gameOver3 ? 1 : 0);
        data[i++] = (byte) (cheatsOn ? 1 : 0);
        data[i++] = (byte) (loadStarted ? 1 : 0);
        for (int j = 0; j < 7; j++) {
            data[i++] = (byte) (player.levelEnabledA[j] ? 1 : 0);
        }
        try {
            RecordStore rs = activeSlot == 1
                ? RecordStore.openRecordStore("THM2_GO55_Data", true)
                : RecordStore.openRecordStore("THM2_G55_Data", true);
            try {
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(data, 0, i);
                } else {
                    rs.setRecord(1, data, 0, i);
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            // swallowed
        }
        // Saving the game also rewrites the settings record, so the two stay in step.
        saveOptions();
    }

    /**
     * Layout: marker, `leadIndex`, then the player's remaining value, then 3 bytes (remaining,
     * vulnerable flag) for each non-null seat. That is 17 bytes when all four seats exist.
     */
    private static void saveLevels() {
        byte[] data = new byte[100];
        int i = 0;
        data[i++] = 1;
        int val = player.leadIndex;
        data[i++] = (byte) ((val & 0xFF00) >> 8);
        data[i++] = (byte) (val & 0x00FF);
        val = player.getRemaining();
        data[i++] = (byte) ((val & 0xFF00) >> 8);
        data[i++] = (byte) (val & 0x00FF);
        for (int j = 0; j < 4; j++) {
            // Empty seats are skipped without a placeholder, so `loadLevels` decodes correctly
            // only when the same seats are non-null at load time.
            if (players[j] != null) {
                val = players[j].getRemaining();
                data[i++] = (byte) ((val & 0xFF00) >> 8);
                data[i++] = (byte) (val & 0x00FF);
                data[i++] = (byte) (players[j].isVulnerable ? 1 : 0);
            }
        }
        try {
            RecordStore rs = activeSlot == 1
                ? RecordStore.openRecordStore("THM2_CO55_Data", true)
                : RecordStore.openRecordStore("THM2_C55_Data", true);
            try {
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(data, 0, i);
                } else {
                    rs.setRecord(1, data, 0, i);
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            // swallowed
        }
    }

    private static void loadOptions() {
        byte[] data = new byte[5];
        try {
            RecordStore rs;
            // An empty store or a wrong marker leaves `audioEnabled` and `loadFailed` unchanged,
            // keeping whatever defaults the caller set.
            if ((rs = RecordStore.openRecordStore("THM2_S55_Data", true)).getNumRecords() <= 0) {
                rs.closeRecordStore();
                return;
            }
            rs.getRecord(1, data, 0);
            if (data[0] == 1) {
                audioEnabled = data[1] == 1;
                loadFailed = data[2] == 1;
                rs.closeRecordStore();
            } else {
                rs.closeRecordStore();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Mirrors `saveGame` field for field and writes into the existing `player`. Each 16-bit pair
     * is decoded as unsigned, from 0 to 65535.
     */
    private static void loadGame() {
        byte[] data = new byte[100];
        int i = 0;
        try {
            RecordStore rs = activeSlot == 1
                ? RecordStore.openRecordStore("THM2_GO55_Data", true)
                : RecordStore.openRecordStore("THM2_G55_Data", true);
            if (rs.getNumRecords() > 0) {
                rs.getRecord(1, data, 0);
                // A record without the marker byte 1 is ignored, and the method returns without
                // reading options.
                if (data[i++] != 1) {
                    rs.closeRecordStore();
                    return;
                } else {
                    player.score       = (data[i++] & 0xFF) << 8 | data[i++] & 0xFF;
                    player.maxBudget   = (data[i++] & 0xFF) << 8 | data[i++] & 0xFF;
                    player.roundIndex  = (data[i++] & 0xFF) << 8 | data[i++] & 0xFF;
                    player.passIndex   = (data[i++] & 0xFF) << 8 | data[i++] & 0xFF;
                    player.winCount    = (data[i++] & 0xFF) << 8 | data[i++] & 0xFF;
                    player.minTricks   = (data[i++] & 0xFF) << 8 | data[i++] & 0xFF;
                    player.playedCount = (data[i++] & 0xFF) << 8 | data[i++] & 0xFF;
                    player.trickCount  = (data[i++] & 0xFF) << 8 | data[i++] & 0xFF;
                    player.turnsLeft   = (data[i++] & 0xFF) << 8 | data[i++] & 0xFF;
                    player.sequenceIndex = (data[i++] & 0xFF) << 8 | data[i++] & 0xFF;
                    player.lossCount   = (data[i++] & 0xFF) << 8 | data[i++] & 0xFF;
                    player.passCount   = (data[i++] & 0xFF) << 8 | data[i++] & 0xFF;
                    player.cutIndex    = (data[i++] & 0xFF) << 8 | data[i++] & 0xFF;
                    player.ruffCount   = (data[i++] & 0xFF) << 8 | data[i++] & 0xFF;
                    player.discardCount = (data[i++] & 0xFF) << 8 | data[i++] & 0xFF;
                    player.isDefending = data[i++] == 1;
                    gameOver3 = data[i++] == 1;
                    cheatsOn = data[i++] == 1;
                    loadStarted = data[i++] == 1;
                    for (int j = 0; j < 7; j++) {
                        player.levelEnabledA[j] = data[i++] == 1;
                    }
                    rs.closeRecordStore();
                }
            } else {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            // swallowed
        }
        // Reached after a load or when the store is empty, so settings are refreshed in both
        // cases.
        loadOptions();
    }

    private static void loadLevels() {
        byte[] data = new byte[100];
        int i = 0;
        try {
            RecordStore rs = activeSlot == 1
                ? RecordStore.openRecordStore("THM2_CO55_Data", true)
                : RecordStore.openRecordStore("THM2_C55_Data", true);
            if (rs.getNumRecords() <= 0) {
                rs.closeRecordStore();
                return;
            }
            rs.getRecord(1, data, 0);
            if (data[i++] != 1) {
                rs.closeRecordStore();
                return;
            }
            int val = (data[i++] & 0xFF) << 8 | data[i++] & 0xFF;
            player.leadIndex = val;
            val = (data[i++] & 0xFF) << 8 | data[i++] & 0xFF;
            player.setRemaining(val);
            // Walks seats in the same order and with the same null skipping as `saveLevels`. The
            // explicit `i` and `i + 1` indexing consumes the same two bytes as the `i++` form used
            // above.
            for (int j = 0; j < 4; j++) {
                if (players[j] != null) {
                    val = (data[i] & 0xFF) << 8 | data[i + 1] & 0xFF;
                    players[j].setRemaining(val);
                    i += 2;
                    players[j].isVulnerable = data[i++] == 1;
                }
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            // swallowed
        }
    }

    /**
     * `loadGame` ends by reloading settings, so the in-memory audio choice is saved first and
     * restored afterwards.
     */
    private static void resetGame2() {
        int i = 0;
        boolean tempAudio = audioEnabled;
        loadGame();
        audioEnabled = tempAudio;
        // The loaded player is discarded. `loadStarted` keeps its saved value, but `cheatsOn` and
        // `gameOver3` are reset.
        player = null;
        player = new CardPlayer(readText(0, 202), 0, false);
        cheatsOn = false;
        gameOver3 = false;
        // Score 0, sequence 0 and defending are exactly the markers `isFreshGame` tests, so a game
        // reset here reads as fresh until it is played.
        player.score = 0;
        player.sequenceIndex = 0;
        player.isDefending = true;
        saveGame();
    }

    /**
     * Side effect: the stored slot and settings replace the in-memory player fields. When no
     * record exists, the test runs on the player as it is.
     */
    private static boolean isFreshGame() {
        boolean result = false;
        loadGame();
        if (player.score == 0 && player.sequenceIndex == 0 && player.isDefending) {
            result = true;
        }
        return result;
    }

    /**
     * The highlight bar for row n is 9 px tall on a 10 px pitch at `menuBarY + 3 + 10 * n`; for
     * example, row 2 starts 23 px below `menuBarY`.
     */
    private static void drawMenu() {
        fillRectColor(0, menuBarY + 3 + 10 * selectedIndex, 128, 9, colorPalette[2]);
        // A full redraw draws the title and all eight labels, with the selected row in frame 5 and
        // the rest in frame 0.
        if (needsRedraw) {
            titleFont.setFrame(4);
            titleFont.drawText(graphics, readText(0, 174), 64, titleY, 1);
            for (int i = 0; i < 8; i++) {
                if (selectedIndex == i) {
                    font.setFrame(5);
                } else {
                    font.setFrame(0);
                }
                font.drawText(graphics, readText(0, labelIds[i]), 10, menuTextY + 3 + 10 * i, 4);
            }
        } else {
            // The incremental path repaints only the previous row, in a fixed fill colour and the
            // normal frame, and then the selected row. Leaving `dirty` unset keeps the old row's
            // highlight until a full redraw.
            if (dirty) {
                fillRectColor(0, menuBarY + 3 + 10 * bannerY, 128, 9, 1513268);
                font.setFrame(0);
                font.drawText(graphics, readText(0, labelIds[bannerY]), 10, menuTextY + 3 + 10 * bannerY, 4);
            }
            font.setFrame(5);
            font.drawText(graphics, readText(0, labelIds[selectedIndex]), 10, menuTextY + 3 + 10 * selectedIndex, 4);
        }
    }
}
