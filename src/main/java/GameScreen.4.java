/**
 * Static screen state and drawing helpers for the game canvas. Nearly all state sits in static
 * fields that the constructor and initGameData fill, so every helper reads the same globals and
 * not the instance. The drawing helpers paint through GameCanvas.graphics using sprite tables
 * chosen by index. The scroll methods drive soundPlayer: scrollUp or scrollDown restarts it, and
 * updateScroll advances it on a counter each frame. Lifecycle hooks react to pause and resume:
 * onStop releases audio, and onResume re-arms animating so that a pending message box is redrawn
 * once.
 */
public final class GameScreen
extends GameCanvas {
    public static boolean paused;
    static int cursorX2;
    static int cursorY;
    static int menuIndex;
    static GloftTHM2 midlet;
    static Sprite[] menuSprites;
    static Sprite battleSprites[];
    static Sprite[] bulletSprites;
    static Sprite[] overlaySprites;
    static Sprite[] textSprites;
    static Sprite animSprites[];
    static Sprite[] dialogSprites;
    static Sprite[] chipSprites;
    public static String[] labels;
    public static boolean fastMode;
    public static boolean soundEnabled;
    public static byte difficulty;
    public static boolean attackPending;
    public static int[] highScores;
    public static int[] gameState;
    public static int[] enemyX;
    public static int cameraX2;
    public static boolean backRequested;
    public static int keyCode;
    public static byte gameMode;
    public static byte frameRate;
    public static Battle player;
    public static int energy;
    public static Actor2 enemy;
    public static boolean needsRedraw;
    public static boolean animating;
    public static int mode;
    public static boolean busy2;
    public static boolean autoFire;
    static int animFrames;
    static int bossHp;
    static int bossPhase;
    public static int elapsed;
    public static int coins;
    public static int lives;
    public static int ammo;
    public static int ammoMax;
    public static int[] stats;
    public static Animation soundPlayer;
    /**
     * Counter that updateScroll adds to while soundPlayer is ready; scrollUp and scrollDown set it
     * back to zero.
     */
    public static int hitCount;
    public static int[] bestValues;
    public static int[] ammoCounts;
    public static int[] handRanks;
    public static int[] handSuits;
    public static int[] bestValuesB;
    public static int[] bestValuesB2;
    public static int[] damageTable;
    public static GameScreen activeCanvas;
    public static boolean isTutorial;
    public static int cursorAnim;
    public static String languageCode;
    public static String languageName;
    public static boolean debugMode;
    /**
     * Set by onStop whenever the stop happens outside GameCanvas state 26.
     */
    static boolean interrupted = false;
    /**
     * Bit 8 is OR-ed in on every resume. Other bits are kept as they are.
     */
    static int dirtyFlags = 1;
    public static int currentSlot = 0;
    static int lastKey;
    static boolean continueAllowed = true;
    static int[] colorMap;
    public static short[] textWidths;
    private static int delayCounter;
    public static int difficultyLevel;
    public static int cursorMode;
    public static Sprite[] uiSprites;
    public static int difficulty2;

    private static void drawBonusPanel() throws Exception {
        Sprite sprite = uiSprites[18];
        Sprite sprite2 = textSprites[0];
        int n = sprite2.lineWidth;
        int n2 = sprite2.lineHeight;
        Sprite sprite3 = overlaySprites[6];
        int n3;
        int n4;
        // Mode 14 uses palette 5 with frame 2; every other mode uses palette 2 with frame 1.
        if (gameMode == 14) {
            sprite3.setFrame(0);
            n3 = 5;
            n4 = 2;
        } else {
            sprite3.setFrame(0);
            n3 = 2;
            n4 = 1;
        }
        // Clipping to the band from y 175 to y 259 keeps the overlay inside the panel area. The
        // full-screen clip is restored right after.
        GameCanvas.graphics.setClip(0, 175, GameCanvas.getWidth(), 84);
        sprite3.paint(GameCanvas.graphics, 0, 120, 160, 0, 0, 0);
        GameCanvas.graphics.setClip(0, 0, GameCanvas.getWidth(), GameCanvas.getHeight());
        sprite.setFrame(n4);
        sprite.paint(GameCanvas.graphics, 2, 120, 64, 0, 0, 0);
        sprite.paint(GameCanvas.graphics, 5, 120, 151, 0, 0, 0);
        if (languageCode != null) {
            drawLabel(textSprites[3], n3, languageCode, 120, 127, 33);
        }
        // Any cursorAnim other than 4 shows only languageName, or an empty string if it is null,
        // and skips the score rows.
        if (cursorAnim != 4) {
            String string = "";
            if (languageName != null) {
                string = new StringBuffer().append(string).append(languageName).toString();
            }
            drawLabelAligned(sprite2, 0, string, 25, 216, GameCanvas.getWidth() - 50, 100, 0, 6);
            return;
        }
        // Three rows: previous total, bonus, new total
        int n5 = 195 + n + n2;
        // Phase 1 means energy has not yet been added to slot 1. For any other phase it is already
        // included, so it is subtracted to get the old total. For example, with slot 1 at 500,
        // energy 120 and phase 2, the rows read 380, +120 and 500.
        String string = player.phase == 1 ? formatScore(getSlotValue(1)) : formatScore(getSlotValue(1) - energy);
        drawLabel(sprite2, 0, GameCanvas.getText(328), 25, n5, 6);
        drawLabel(sprite2, 0, string, 215, n5, 10);
        int n6 = n5 + (n + n2);
        String string2 = new StringBuffer().append("+").append(formatScore(energy)).toString();
        drawLabel(sprite2, 2, GameCanvas.getText(327), 25, n6, 6);
        drawLabel(sprite2, 2, string2, 215, n6, 10);
        int n7 = n6 + (n + n2);
        String string3 = player.phase == 1 ? formatScore(getSlotValue(1) + energy) : formatScore(getSlotValue(1));
        drawLabel(sprite2, 0, GameCanvas.getText(329), 25, n7, 6);
        drawLabel(sprite2, 0, string3, 215, n7, 10);
    }

    private static void drawMessageBox(String string, String string2, String string3, boolean bl) throws Exception {
        // The appended newline and space add a trailing line below the message text before
        // wrapping.
        String string4 = new StringBuffer().append(string).append("\n ").toString();
        // Drawing happens only while animating is true, and the flag is cleared at the end. The
        // box is therefore painted once until something such as onResume sets the flag again.
        if (GameScreen.animating) {
            Sprite sprite = textSprites[2];
            Sprite sprite2 = uiSprites[18];
            int n = sprite.lineWidth;
            int n2 = sprite.lineHeight + 4;
            // wrapText fills textWidths; element 0 is read as the wrapped line count.
            GameScreen.textWidths = sprite.wrapText(string4, GameCanvas.getWidth() - 16, GameCanvas.getHeight());
            // Box height is (lines + 4) rows of n + n2, plus 10. With n + n2 = 20 and 2 lines,
            // that is 130. On a screen 320 high, the box is centered at y 95.
            int n3 = (GameScreen.textWidths[0] + 4) * (n + n2) + 10;
            int n4 = GameCanvas.getHeight() - n3 >> 1;
            GameCanvas.clearRect(0, n4, GameCanvas.getWidth(), n3);
            GameCanvas.graphics.setColor(1180977);
            GameCanvas.graphics.fillRect(0, n4, GameCanvas.getWidth(), n3);
            sprite2.setFrame(1);
            sprite2.paint(GameCanvas.graphics, 6, 0 + (GameCanvas.getWidth() >> 1), n4 + 137 - 137, 1);
            sprite2.paint(GameCanvas.graphics, 7, 0 + (GameCanvas.getWidth() >> 1), n4 + n3 + 81 - 82, 1);
            int n5 = n4 + (n + n2 >> 1);
            // The option rows start below the wrapped message, spaced n + 2 * n2 apart.
            int n6 = n5 + (n + n2) * GameScreen.textWidths[0] + (n2 << 1) + 2;
            // Cursor goes beside the selected option
            if (bl) {
                sprite.setText(string2);
                GameScreen.drawCursorAt(n6 - 4 - 4);
            } else {
                sprite.setText(string3);
                GameScreen.drawCursorAt(n6 + (n + 2 * n2) - 4);
            }
            drawLabelAligned(GameScreen.textSprites[2], 0, string4, GameCanvas.getWidth() >> 1, n5 + 0, GameCanvas.getWidth() - 16, (n + n2) * 3, 0, 17);
            sprite.setFrame(0);
            sprite.drawString(GameCanvas.graphics, string2, GameCanvas.getWidth() >> 1, n6 + 0 - 4, 17);
            sprite.setFrame(0);
            sprite.drawString(GameCanvas.graphics, string3, GameCanvas.getWidth() >> 1, n6 + (n + 2 * n2) + 0, 17);
            GameScreen.animating = false;
            GameCanvas.clearRect(0, 0, GameCanvas.getWidth(), GameCanvas.getHeight());
            sprite.setFrame(0);
        }
    }

    private static void showMessageBox(String string, String string2, String string3, boolean bl) throws Exception {
        drawMessageBox(string, string2, string3, bl);
    }

    private static void drawMarker(int n, int n2, int n3) {
        // The marker is drawn only during the "on" half of a 500 blink period, so repeated calls
        // make it flash.
        if (GameScreen.isBlinkOn(500)) {
            GameCanvas.setColor(0xFFFFFF);
            GameCanvas.drawLine(n, n2, n, n2 + n3);
        }
    }

    private static void drawArrow(int n, int n2, int n3, int n4, int n5) {
        int n6;
        // A size below 1 draws nothing.
        if (n4 < 1) {
            return;
        }
        GameCanvas.setColor(n5);
        switch (n) {
            case 0: {
                n6 = 1;
                n3 += n4 >> 1;
                while (n6 <= n4) {
                    GameCanvas.drawLine(n2, n3, n2, n3 + n6);
                    n6 += 2;
                    --n3;
                    ++n2;
                }
                break;
            }
            case 1: {
                n6 = n4;
                while (n6 > 0) {
                    GameCanvas.drawLine(n2, n3, n2, n3 + n6);
                    n6 -= 2;
                    ++n3;
                    ++n2;
                }
                break;
            }
            case 2: {
                n6 = 1;
                n2 += n4 >> 1;
                while (n6 <= n4) {
                    GameCanvas.drawLine(n2, n3, n2 + n6, n3);
                    n6 += 2;
                    --n2;
                    ++n3;
                }
                break;
            }
            case 3: {
                n6 = n4;
                while (n6 > 0) {
                    GameCanvas.drawLine(n2, n3, n2 + n6, n3);
                    n6 -= 2;
                    ++n3;
                    ++n2;
                }
            }
        }
    }

    public static void scrollUp(int n) {
        if (GameScreen.soundPlayer == null) {
            return;
        }
        // The player is called with (-1, -1) before the new track starts.
        GameScreen.soundPlayer.play(-1, -1);
        // When difficulty2 is 1, track numbers are shifted by 9 into a second bank.
        if (GameScreen.difficulty2 == 1) {
            GameScreen.soundPlayer.play(n + 9, 1);
        } else {
            GameScreen.soundPlayer.play(n, 1);
        }
        GameScreen.hitCount = 0;
    }

    public static void scrollDown(int n) {
        if (GameScreen.soundPlayer == null) {
            return;
        }
        GameScreen.soundPlayer.play(-1, -1);
        if (GameScreen.difficulty2 == 1) {
            GameScreen.soundPlayer.play(n + 9, -1);
        } else {
            GameScreen.soundPlayer.play(n, -1);
        }
        GameScreen.hitCount = 0;
    }

    private static boolean isScrollReady() {
        if (GameScreen.soundPlayer == null) {
            return false;
        }
        // Ready means either a pending value is set, or hitCount has just been reset to zero.
        return GameScreen.soundPlayer.pending != 0 || hitCount == 0;
    }

    public static void updateScroll(int n, int n2, int n3) {
        if (GameScreen.soundPlayer == null) {
            return;
        }
        GameScreen.soundPlayer.update(n, n2);
        if (GameScreen.isScrollReady()) {
            GameScreen.hitCount += n3;
            // The limit scales with the track length. At length 3 the limit is 240, so adding 16
            // per call advances after 15 ready calls.
            if (GameScreen.hitCount >= GameScreen.soundPlayer.length() * 80) {
                GameScreen.hitCount = 0;
                GameScreen.soundPlayer.advance(1);
            }
        }
        // Stepping applies only in game modes 3 through 11 and after stage 1. An idle enemy steps
        // only when the scroll is also ready.
        if (gameMode >= 3 && GameScreen.gameMode <= 11 && player.stage > 1 && (!GameScreen.enemy.isIdle() || GameScreen.enemy.isIdle() && GameScreen.isScrollReady())) {
            GameScreen.soundPlayer.step();
        }
        // A finished player restarts at track 0 through scrollDown.
        if (GameScreen.soundPlayer.isDone()) {
            GameScreen.scrollDown(0);
        }
    }

    public GameScreen(Object object, Object object2) {
        super(object, object2);
        // Exposed through getInstance. Later construction replaces the reference.
        activeCanvas = this;
        midlet = (GloftTHM2)object;
        menuSprites = new Sprite[5];
        // -1 marks the cursor, menu index and last key as unset.
        cursorX2 = -1;
        cursorY = -1;
        menuIndex = -1;
        lastKey = -1;
        isTutorial = false;
        debugMode = false;
    }

    private static void initGameData() {
        GameScreen.battleSprites = new Sprite[14];
        GameScreen.bulletSprites = new Sprite[9];
        GameScreen.overlaySprites = new Sprite[9];
        GameScreen.animSprites = new Sprite[29];
        GameScreen.dialogSprites = new Sprite[29];
        GameScreen.chipSprites = new Sprite[7];
        GameScreen.textSprites = new Sprite[8];
        GameScreen.labels = new String[18];
        GameScreen.gameState = new int[17];
        GameScreen.stats = new int[15];
        GameScreen.mode = 0;
        GameScreen.busy2 = false;
        GameScreen.autoFire = false;
        GameScreen.difficulty = 9;
        GameScreen.fastMode = false;
        GameScreen.soundEnabled = true;
        GameScreen.needsRedraw = true;
        GameScreen.animating = true;
        GameScreen.highScores = new int[54];
        GameScreen.colorMap = new int[60];
        GameScreen.textWidths = new short[400];
        GameScreen.enemyX = new int[5];
        GameScreen.bestValues = new int[5];
        GameScreen.ammoCounts = new int[5];
        GameScreen.damageTable = new int[5];
        GameScreen.handRanks = new int[5];
        GameScreen.handSuits = new int[5];
        GameScreen.bestValuesB = new int[5];
        GameScreen.bestValuesB2 = new int[5];
        GameCanvas.resetInput();
        // The first argument is true only for codes -1 to -5, which map to actions 1 to 5. Codes
        // -6 and -7 map to 18 and 19.
        GameCanvas.mapKey(true, -1, 1);
        GameCanvas.mapKey(true, -2, 2);
        GameCanvas.mapKey(true, -3, 3);
        GameCanvas.mapKey(true, -4, 4);
        GameCanvas.mapKey(true, -5, 5);
        GameCanvas.mapKey(false, -6, 18);
        GameCanvas.mapKey(false, -7, 19);
        // Digit keys '0'..'9'
        for (int i = 0; i < 10; ++i) {
            GameCanvas.mapKey(false, 48 + i, 6 + i);
        }
        // The ASCII codes for '*' and '#' map to actions 16 and 17, right after the digits 6 to
        // 15.
        GameCanvas.mapKey(false, 42, 16);
        GameCanvas.mapKey(false, 35, 17);
    }

    public static GameScreen getInstance() {
        return activeCanvas;
    }

    public static String formatScore(int value) {
        return formatCurrency(value);
    }

    public final void onStop() {
        // State 26 is the one stop that does not set interrupted.
        if (GameCanvas.currentState != 26) {
            interrupted = true;
        }
        super.onStop();
        GameScreen.releaseAudio();
    }

    public final void onResume() {
        super.onResume();
        GameScreen.needsRedraw = true;
        dirtyFlags |= 8;
        // Key codes 4, 36, 35 and 42 resume without re-arming animating, so a message box is not
        // repainted in those cases.
        if (keyCode != 4 && GameScreen.keyCode != 36 && GameScreen.keyCode != 35 && GameScreen.keyCode != 42) {
            animating = true;
        }
        delayCounter |= 1;
    }

    private static void quitGame() {
        // packSlotData is called once for each of slots 0, 1 and 2, with currentSlot switched
        // before each call. currentSlot is left at 2 when the app is destroyed.
        GameScreen.currentSlot = 0;
        packSlotData(true);
        GameScreen.currentSlot = 1;
        packSlotData(true);
        GameScreen.currentSlot = 2;
        packSlotData(true);
        GloftTHM2.app.destroyApp(false);
    }

    private static void releaseResources() {
        GameScreen.resetState2();
        Inventory.reset();
        Inventory.setMode(0);
        Inventory.paint(GameCanvas.graphics);
    }

    private static void resetGame() throws Exception {
        // A failing Inventory.load is ignored so that the reset still runs to the end.
        try {
            Inventory.load(" ", 0);
        }
        catch (Exception exception) {
        }
        GameScreen.resetState2();
        GameScreen.loadLevel(21);
        GameScreen.loadResources();
        // continueAllowed is cleared before packSlotData(false) runs.
        GameScreen.continueAllowed = false;
        packSlotData(false);
        GameScreen.needsRedraw = false;
        System.gc();
    }

    public static byte getGameMode() {
        return GameScreen.gameMode;
    }

    // Picks five distinct random entries from Actor2.indices
    private static void shuffleIndices() {
        int n = Actor2.indices.length;
        int n2 = 0;
        for (int i = 0; i < 5; ++i) {
            int n4;
            // n starts at the length of Actor2.indices and shrinks by one per pick, so the random
            // range narrows as positions are used.
            int n5 = GameCanvas.randomInt(0, n);
            int n6 = 0;
            // This loop walks positions 0 to 4, skipping bits already set in n2, and turns the
            // random rank into the n5-th unused position. For example, with positions 0 and 2 used
            // and n5 = 1, the free positions are 1, 3 and 4, so the result is position 3.
            for (n4 = 0; n4 < 5; ++n4) {
                if ((n2 & 1 << n4) != 0) continue;
                if (n5 == n6) {
                    n5 = n4;
                    break;
                }
                ++n6;
            }
            n2 |= 1 << n5;
            --n;
            GameScreen.enemyX[i] = Actor2.indices[n5];
        }
        // cameraX2 goes back to 0 after each new selection.
        GameScreen.cameraX2 = 0;
    }
}
