/*
 * Runs the game's loading sequence and its stack-based menu system, all through static state
 * shared by every method. loadStep and initStep each do one numbered stage per call; several
 * stages open a resource pack that a later stage reads from and then closes, so the steps must run
 * in ascending order. Menus are rows of stageTable: column 0 is the menu type, columns 4 and 5 are
 * the soft keys, and columns from 6 on list entry rows, whose own column 3 gives the entry kind.
 * setMenu puts a row on menuStack and setupMenu derives the cursor and entry count from it.
 * paintMenu then lays out and draws the top row each frame.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends GameCanvas {

  public static boolean activeFlag;

  public static boolean readyFlag;

  static int stateValue;

  static Sprite[] menuSprites;

  static Sprite[] battleSprites;

  static Sprite[] overlaySprites;

  static Sprite[] textSprites;

  public static boolean loadedFlag;

  public static int inputState;

  public static boolean menuActive;

  public static StringBuffer inputBuffer;

  public static int[] gameState;

  public static int retryCount;

  public static int tickCount;

  public static int menuType;

  public static int returnMenu;

  public static byte statusByte;

  public static int bonusPoints;

  public static int comboPoints;

  public static int depth;

  public static int cash;

  public static int selection;

  public static Actor2 player2;

  public static int hintIndex;

  public static String dialogText;

  public static boolean needsRedraw;

  public static boolean exitRequested;

  public static int mode;

  public static boolean loading;

  public static int scrollY;

  public static int scrollTick;

  public static int viewX;

  public static int viewY;

  public static boolean scrollDone;

  public static Sprite cardSprite = null;

  public static Sprite[] uiSprites;

  static Animation cardList = null;

  public static int offsetX = 0;

  public static int offsetY = 0;

  public static int statBase;

  public static int statCurrent;

  public static int statExtra;

  public static int statBest;

  public static int statFinal;

  public static int[] scores;

  public static int turnCount;

  public static int roundCount;

  public static int levelCount;

  public static byte[][] saveData;

  public static boolean softKeysShown;

  public static boolean savedSoftKeys;

  static int menuTimer;

  static boolean[] optionEnabled;

  static int[] menuCursors;

  static int[] menuStack;

  static int stackTop;

  static int selectedItem;

  static int entryCount;

  static int lineSpacing;

  static int marqueeY;

  static int marqueeOffset;

  static boolean marqueeForward;

  static int marqueeDelay;

  static int pageCount = 0;

  static int pageIndex = 0;

  static int inputY = 0;

  static int marqueeBaseY = 0;

  static String marqueeText = "";

  static boolean marqueeSelected = false;

  static int unlockFlags;

  static int pendingAction;

  static int reward;

  static int targetScore;

  static int upgradeLevel;

  static int victories;

  public static int currentSlot = 0;

  static int clearTimer;

  static int bonusCounter;

  static int savedLeftKey;

  static int savedRightKey;

  static int listHighlight = 0;

  static boolean listDrawn = false;

  static int creditsOffset = 0;

  public static String titleText;

  public static short[] textLines;

  static int languageIndex;

  static String languagePath;

  static String[] languageNames;

  static String[] languagePaths = {"/EN"};

  public static int bonusLevel = 0;

  private static int creditsSpeed;

  protected static Graphics screenGraphics;

  public static boolean startAtMain;

  public static int bestScore;

  public static Sprite[] cardSprites;

  public static int firstVisible;

  /**
   * For each module slot of the given frame, passes that module's id as both range ends to
   * mapModules on sprite 0 with -1, so the frame index must be valid for the sprite.
   */
  static void resetFrameModules(Sprite sprite, int frame) {
    int frameIndex = frame;
    for (int i = 0; i < sprite.getFrameModuleCount(frameIndex); i++) {
      int module = sprite.getFrameModule(frameIndex, i);
      sprite.mapModules(0, module, module, -1);
    }
  }

  /**
   * Stages must run in order, because packs stay open across calls: "/10" is opened at 2 and
   * closed at 5, "/2" at 6 and 8, "/8" at 9 and 11, "/7" at 14 and 16. Step numbers without a case
   * (3, 7, 12, 18) still reach the flush and sleep at the end.
   */
  private static void loadStep(int step) throws Exception {
    switch (step) {
      case 0:
        loadSettings();
        // Mode 3 only restores, mode 5 only resumes, and modes 7 and above do both; modes 0, 1 and
        // 6 skip the restore.
        if (mode >= 2 && mode != 5 && mode != 6) {
          restoreGame(true);
        }
        if (mode >= 5) {
          resumeGame();
        }
        GameCanvas.loadText(languagePath, 3);
        titleText = GameCanvas.getText(32);
        // Forty back-to-back collection requests run before the next stage starts opening sprite
        // packs.
        for (int i = 0; i < 40; i++) {
          System.gc();
        }
        break;

      case 1:
        GameCanvas.openPack("/13");
        cardSprite = loadSprite(5, 0);
        cardSprite.setPalette(0);
        GameCanvas.closePack();
        break;

      case 2:
        // Only slots 0 and 2 are filled in this method; slot 2 is loaded at step 4 from the same
        // still-open "/10" pack.
        uiSprites = new Sprite[4];
        GameCanvas.openPack("/10");
        uiSprites[0] = loadSprite(5, 0);
        // Pack records 9 and 10 become palettes 0 and 1 of the first UI sprite.
        for (int i = 0; i < 2; i++) {
          byte[] palette = GameCanvas.readPackData(9 + i);
          uiSprites[0].setPaletteData(i, palette);
        }
        break;

      case 4:
        uiSprites[2] = loadSprite(7, 0);
        // Palettes from records 19 and 20 are applied only when the sprite was actually returned.
        if (uiSprites[2] != null) {
          for (int i = 0; i < 2; i++) {
            byte[] palette = GameCanvas.readPackData(19 + i);
            uiSprites[2].setPaletteData(i, palette);
          }
        }
        break;

      case 5:
        GameCanvas.closePack();
        cardList = new Animation();
        break;

      case 6:
        GameCanvas.openPack("/2");
        textSprites[3] = loadSprite(3, 0);
        // Slot 4 is another reference to the same Sprite object as slot 0, not a separate copy.
        textSprites[4] = textSprites[0];
        break;

      case 8:
        {
          // Reads from pack "/2", which step 6 left open; this step also sets the line gap used by
          // paintMenu's textSprites[3] layout.
          short[] charMap = (short[]) GameCanvas.readPackObject(5);
          textSprites[3].setCharMap(charMap);
          textSprites[3].lineGap = 3;
          GameCanvas.closePack();
          break;
        }

      case 9:
        GameCanvas.openPack("/8");
        overlaySprites[2] = loadSprite(2, 0);
        break;

      case 10:
        overlaySprites[3] = loadSprite(3, 0);
        overlaySprites[4] = loadSprite(4, 0);
        break;

      case 11:
        overlaySprites[7] = loadSprite(7, 0);
        // Loaded only when absent, so a second pass keeps the existing sprite; unloadMenuResources
        // clears this slot, which makes the next pass load it again.
        if (overlaySprites[0] == null) {
          overlaySprites[0] = loadSprite(0, 0);
          applyPalette(overlaySprites[0], 0, 0, -1, true);
        }
        GameCanvas.closePack();
        prepareMenus();
        break;

      case 13:
        // Each language takes two slots, at i<<1 and (i<<1)+1, holding texts 263 and 264; with the
        // one entry in languagePaths that fills indices 0 and 1. After the loop languagePath is
        // left on the last path.
        languageNames = new String[2];
        for (int i = 0; i < languagePaths.length; i++) {
          languagePath = languagePaths[i];
          GameCanvas.loadText(languagePath, 2);
          languageNames[i << 1] = GameCanvas.getText(263);
          languageNames[(i << 1) + 1] = GameCanvas.getText(264);
        }
        applyLanguage();
        initLanguageMenu();
        languageIndex = 0;
        break;

      case 14:
        GameCanvas.openPack("/7");
        menuSprites[1] = loadSprite(1, 0);
        break;

      case 15:
        menuSprites[2] = loadSprite(2, 0);
        break;

      case 16:
        GameCanvas.closePack();
        break;

      case 17:
        GameCanvas.openPack("/9");
        battleSprites[4] = loadSprite(4, 0);
        battleSprites[7] = loadSprite(7, 0);
        GameCanvas.closePack();
        break;

      // The last stage picks the first menu. Mode 5 opens 0 or 93 depending on startAtMain. Modes
      // 2, 3 and 6 and above branch on gameState[4]. Mode 4 and modes below 2 only reset
      // selection, with a checkpoint restore in one case.
      case 19:
        initMenuState();
        openRootMenu(0);
        if (mode == 5) {
          if (startAtMain) {
            showMenu(0);
          } else {
            showMenu(93);
          }
        } else if (mode >= 2 && mode != 4) {
          if (gameState[4] == 1) {
            if (cash == 20000000 && gameState[5] == 0 && gameState[6] == stages.length - 1) {
              // Shift binds looser than addition, so this sets bit levels.length - 1; with five
              // levels it ORs in 16.
              unlockFlags |= 1 << 0 + levels.length - 1;
              openRootMenu(86);
            } else {
              // A checkpoint is restored only when gameState[5] is 1; menu 27 is shown either way.
              if (gameState[5] == 1) {
                restoreCheckpoint();
                resumeLevel();
              }
              showMenu(27);
            }
          } else if (gameState[4] == 0) {
            showMenu(returnMenu);
          } else if (gameState[4] == 2) {
            showMenu(2);
          } else if (cash == 0) {
            showMenu(2);
          } else if (retryCount < 4) {
            retryCount++;
            openRootMenu(27);
          } else {
            saveData[currentSlot][369] = 0;
            endRun(false);
            openRootMenu(86);
          }
        } else {
          // In mode 4, when both flags are 1, restores the checkpoint before ending the run with
          // true.
          if (mode == 4 && gameState[5] == 1 && gameState[4] == 1) {
            restoreCheckpoint();
            endRun(true);
          }
          selection = 0;
        }
        // Loading is switched off and a full redraw requested, so the next paintMenu redraws the
        // whole screen.
        finishLoading();
        loading = false;
        needsRedraw = true;
        break;

      default:
        break;
    }
    // Every call, including empty stages, pushes the screen and pauses 20 ms before the next step.
    GameCanvas.flushScreen();
    Thread.sleep(20L);
  }

  /**
   * A palette of -1 recurses once for each palette index; any other value builds the cache of
   * every module for that one palette.
   */
  static void cachePalette(Sprite sprite, int palette) {
    if (palette == -1) {
      for (int i = 0; i < sprite.paletteCount; i++) {
        cachePalette(sprite, i);
      }
    } else {
      for (int i = 0; i < sprite.moduleCount; i++) {
        sprite.buildCache(palette, i);
      }
    }
  }

  /**
   * Builds palette 0's cache for menuSprites[2], then drops three sprite references; clearing
   * overlaySprites[0] forces loadStep 11 to reload it.
   */
  private static void unloadMenuResources() throws Exception {
    releaseGameResources();
    releaseSounds();
    cachePalette(menuSprites[2], 0);
    menuSprites[3] = null;
    battleSprites[7] = null;
    overlaySprites[0] = null;
    GameCanvas.flushScreen();
  }

  /**
   * Stages 0 and 6 to 8 do nothing. Stage 2 draws the splash, so overlaySprites[0] and
   * textSprites[0] must already be loaded and text 453 available.
   */
  private static void initStep(int step) throws Exception {
    switch (step) {
      case 0:
        return;

      case 1:
        Animation.load("/6", 0);
        break;

      case 2:
        prepareScreen(240, 320);
        // Three frames of the same sprite are stacked at the screen centre in the order 0, 2, 1,
        // so the later frames paint over the earlier ones.
        overlaySprites[0].paintFrame(screenGraphics, 0, GameCanvas.getScreenWidth() >> 1, GameCanvas.getScreenHeight() >> 1, 0);
        overlaySprites[0].paintFrame(screenGraphics, 2, GameCanvas.getScreenWidth() >> 1, GameCanvas.getScreenHeight() >> 1, 0);
        overlaySprites[0].paintFrame(screenGraphics, 1, GameCanvas.getScreenWidth() >> 1, GameCanvas.getScreenHeight() >> 1, 0);
        textSprites[0].drawString(screenGraphics, GameCanvas.getText(453), GameCanvas.getScreenWidth() >> 1, GameCanvas.getScreenHeight() - 2, 33);
        return;

      case 3:
        {
          GameCanvas.openPack("/15");
          // Pack "/15" records are read by fixed index into the static tables, and initTables runs
          // only after all of them are assigned.
          Actor2.animTable = (int[][]) GameCanvas.readPackObject(0);
          GameData.maps = (byte[][]) GameCanvas.readPackObject(1);
          GameCanvas.readPackObject(2);
          GameData.values = (int[]) GameCanvas.readPackObject(3);
          GameData.types = (byte[]) GameCanvas.readPackObject(4);
          GameData.widths = (byte[]) GameCanvas.readPackObject(5);
          GameData.heights = (byte[]) GameCanvas.readPackObject(6);
          GameData.speeds = (byte[]) GameCanvas.readPackObject(7);
          GameData.powers = (byte[]) GameCanvas.readPackObject(8);
          GameData.flags = (byte[]) GameCanvas.readPackObject(9);
          GameCanvas.closePack();
          initTables();
          return;
        }

      case 4:
        Extras.init(GameCanvas.display, GloftTHM2.midlet, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
        return;

      case 5:
        // Puts a fresh empty Sprite in menuSprites[2]; loadStep 15 later replaces that slot with a
        // loaded sprite.
        menuSprites[2] = new Sprite();
        GameCanvas.openPack("/8");
        overlaySprites[5] = loadSprite(5, 0);
        GameCanvas.closePack();
        return;

      case 6:
        return;

      case 7:
        return;

      case 8:
        return;

      case 9:
        Animation.load("/6", 17);
        Animation.load("/6", 18);
        return;

      default:
        break;
    }
  }

  /**
   * Runs only once, with the non-null menuStack as the guard. It allows ten stack levels and
   * enables all six options. setupMenu(0) works here because stackTop is 0 and the new stack's
   * slot 0 already holds 0.
   */
  private static void initMenuState() {
    if (menuStack != null) {
      return;
    }
    menuCursors = new int[10];
    menuStack = new int[10];
    stackTop = 0;
    optionEnabled = new boolean[6];
    for (int i = 0; i < 6; i++) {
      optionEnabled[i] = true;
    }
    marqueeY = -1;
    setupMenu(0);
    marqueeOffset = 0;
    marqueeForward = true;
    marqueeDelay = 0;
  }

  /**
   * Discards the whole stack and makes the given menu the only level.
   */
  private static void openRootMenu(int menu) {
    stackTop = 0;
    setMenu(menu);
  }

  /**
   * Handles menus that have no entries, which pushMenu sends here. An inputState of -15 survives,
   * and every other value is reset. The first group of types ends the menu loop by requesting
   * exit.
   */
  private static void onMenuEnter() throws Exception {
    if (inputState != -15) {
      inputState = 0;
    }
    switch (menuType) {
      case -1:
      case 0:
      case 19:
      case 20:
      case 26:
      case 48:
      case 89:
      case 90:
      case 91:
        exitRequested = true;
        menuActive = false;
        return;

      // Loads text group 4 and joins texts 1 to 12 with blank lines between them. pushMenu reloads
      // group 2 when leaving a type 2 menu.
      case 2:
        GameCanvas.loadText(languagePath, 4);
        dialogText = "";
        for (int i = 0; i < 12; i++) {
          dialogText = new StringBuffer().append(dialogText).append(GameCanvas.getText(1 + i)).append("\n\n").toString();
        }
        textLines = textSprites[0].wrapText(dialogText, 220, 258);
        setupPages(5, 0, 5);
        inputState = 0;
        setSoftKeys(stageTable[menuStack[stackTop]][4], stageTable[menuStack[stackTop]][5]);
        needsRedraw = true;
        return;

      case 3:
        {
          dialogText = "";
          for (int i = 0; i < 8; i++) {
            dialogText = new StringBuffer().append(dialogText).append(getCreditLine(222 + i)).append("\n\n").toString();
          }
          textLines = textSprites[0].wrapText(dialogText, 220, 160);
          // 15 lines per page; a remainder of fewer than 3 lines does not open a new page
          int pages = textLines[0] / 15;
          pageCount = textLines[0] % 15 < 3 ? pages : pages + 1;
          pageIndex = 0;
          // The start offset is the total text height, negated and then raised by 100: 30 lines at
          // line height 10 and gap 2 gives -360 + 100 = -260.
          creditsOffset = -(textLines[0] * (textSprites[0].lineHeight + textSprites[0].lineGap));
          creditsOffset -= -100;
          scrollDone = false;
          scrollTick = 0;
          scrollY = 0;
          needsRedraw = true;
          setSoftKeys(stageTable[menuStack[stackTop]][4], stageTable[menuStack[stackTop]][5]);
          creditsSpeed = 15;
          return;
        }

      case 18:
        clearTimer = 0;
        return;

      case 24:
        setSoftKeys(savedLeftKey, savedRightKey);
        softKeysShown = savedSoftKeys;
        loading = false;
        needsRedraw = true;
        return;

      case 27:
        {
          dialogText = "";
          int count = 0;
          for (int i = 0; i < 10; i++) {
            // Texts 194 to 203 each get a literal backslash-zero marker. Every third one (i = 2,
            // 5, 8) is followed by seven newlines instead of four.
            if ((i + 1) % 3 != 0) {
              dialogText = new StringBuffer().append(dialogText).append(GameCanvas.getText(194 + i)).append("\\0\n\n\n\n")
                  .toString();
            } else {
              dialogText = new StringBuffer().append(dialogText).append(GameCanvas.getText(194 + i)).append("\\0\n\n\n\n\n\n\n")
                  .toString();
            }
          }
          textLines = textSprites[0].wrapText(dialogText, 220, 258);
          setupPages(4, 193, 4);
          setSoftKeys(stageTable[menuStack[stackTop]][4], stageTable[menuStack[stackTop]][5]);
          needsRedraw = true;
          return;
        }

      case 28:
        setSoftKeys(stageTable[menuStack[stackTop]][4], stageTable[menuStack[stackTop]][5]);
        needsRedraw = true;
        return;

      // Negative stats are clamped to zero. The second check still matters because Math.abs of
      // Integer.MIN_VALUE stays negative.
      case 36:
        statCurrent = getStat(3);
        statBest = Math.abs(getStat(4));
        if (statCurrent < 0) {
          statCurrent = 0;
        }
        if (statBest < 0) {
          statBest = 0;
        }
        break;

      default:
        break;
    }
  }

  /**
   * The test reads the type of the menu being left, before stackTop is raised: leaving a type 2
   * screen, which loaded group 4, brings text group 2 back.
   */
  private static void pushMenu(int menu) throws Exception {
    if (stageTable[menuStack[stackTop]][0] == 2 || GameCanvas.screenState == 16 && menu == 74) {
      GameCanvas.loadText(languagePath, 2);
    }
    if (stackTop < 9) {
      stackTop++;
      setMenu(menu);
    }
    // A menu without entries is a screen rather than a list, so its setup is run by onMenuEnter.
    if (entryCount == 0) {
      onMenuEnter();
      return;
    }
    if (loading && menuType == 25) {
      GameCanvas.loadText(languagePath, 2);
    }
  }

  /**
   * Advances past entries that cannot take the cursor: those with column 1 equal to -1, and kinds
   * 1, 3, 4, 5, 6, 10, 13, 14 and 15. If none is selectable, the cursor falls back to 0. Example:
   * kinds 14, 2 give selectedItem 1.
   */
  private static void selectFirstItem() {
    selectedItem = 0;
    if (inputState != -15) {
      inputState = 0;
    }
    // skip entries that cannot take the cursor
    while (entryCount > selectedItem && (stageTable[stageTable[menuStack[stackTop]][6 + selectedItem]][1] == -1
        || stageTable[stageTable[menuStack[stackTop]][6 + selectedItem]][3] == 4
        || stageTable[stageTable[menuStack[stackTop]][6 + selectedItem]][3] == 10
        || stageTable[stageTable[menuStack[stackTop]][6 + selectedItem]][3] == 5
        || stageTable[stageTable[menuStack[stackTop]][6 + selectedItem]][3] == 6
        || stageTable[stageTable[menuStack[stackTop]][6 + selectedItem]][3] == 3
        || stageTable[stageTable[menuStack[stackTop]][6 + selectedItem]][3] == 15
        || stageTable[stageTable[menuStack[stackTop]][6 + selectedItem]][3] == 14
        || stageTable[stageTable[menuStack[stackTop]][6 + selectedItem]][3] == 13
        || stageTable[stageTable[menuStack[stackTop]][6 + selectedItem]][3] == 1)) {
      selectedItem++;
    }
    if (selectedItem == entryCount) {
      selectedItem = 0;
    }
  }

  /**
   * menuType comes from the menu argument, but the entries come from the row on top of the stack,
   * so callers must store menu in menuStack[stackTop] first, as setMenu does. The six header
   * columns are subtracted to give entryCount.
   */
  private static void setupMenu(int menu) {
    GameCanvas.resetKeys();
    menuTimer = 0;
    int lineHeight = textSprites[3].lineHeight;
    menuType = stageTable[menu][0];
    entryCount = stageTable[menuStack[stackTop]].length - 6;
    selectFirstItem();
    lineSpacing = lineHeight << 1;
    // When the cursor starts on a text-input entry (kind 9), the left soft key becomes 1 once the
    // buffer holds more than two characters, and -1 until then.
    if (entryCount > 0 && selectedItem < entryCount && stageTable[stageTable[menuStack[stackTop]][6 + selectedItem]][3] == 9) {
      if (inputBuffer.length() > 2) {
        setSoftKeys(1, stageTable[menuStack[stackTop]][5]);
      } else {
        setSoftKeys(-1, stageTable[menuStack[stackTop]][5]);
      }
    } else {
      setSoftKeys(stageTable[menuStack[stackTop]][4], stageTable[menuStack[stackTop]][5]);
    }
    if (menuType == 4) {
      initOptions();
    } else if (menuType == 39) {
      entryCount = countUnlocked(gameState[0]);
      selectedItem = 0;
    }
    if (menu == 0) {
      selection = 0;
    }
    // These writes go into the shared stageTable row, so they persist. When any record exists, the
    // third entry becomes row 35. Otherwise it becomes row 90 and the last entry is hidden by
    // shrinking entryCount.
    if (menuType == 1) {
      if (getRecordName(0).length() > 0 || getRecordName(1).length() > 0 || getRecordName(2).length() > 0 || hasRecords()) {
        stageTable[menuStack[stackTop]][8] = 35;
        return;
      }
      entryCount--;
      stageTable[menuStack[stackTop]][8] = 90;
    }
  }

  /**
   * Every newly shown level starts with its cursor at 0 and no marquee entry.
   */
  private static void setMenu(int menu) {
    menuStack[stackTop] = menu;
    menuCursors[stackTop] = 0;
    marqueeY = -1;
    setupMenu(menu);
  }

  /**
   * The full layout is redrawn only when needsRedraw is set; types 11 and 47 force it on every
   * frame. Without a redraw, only the selected input field is repainted.
   */
  private static void paintMenu() throws Exception {
    int lineHeight = textSprites[3].lineHeight;
    int lineGap = textSprites[3].lineGap;
    if (menuType == 11 || menuType == 47) {
      needsRedraw = true;
    }
    if (needsRedraw) {
      if (GameCanvas.screenState == 21) {
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.fillRect(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
        return;
      }
      drawBackground();
      // The extra gap is a local change for these types; textSprites[3].lineGap itself stays
      // untouched.
      if (menuType == 1 || menuType == 24 || menuType == 96 || menuType == 100 || menuType == 50 || menuType == 9
          || menuType == 0 || menuType == 25 || menuType == 7 || menuType == 11 || menuType == 87 || menuType == 46) {
        lineGap += 4;
      }
      if (menuType != 24 && menuType != 25 && menuType != 87 && menuType != 88 && menuType != 89 && menuType != 90
          && menuType != 91) {
        drawTitle();
      } else if (stageTable[menuStack[stackTop]].length - 6 != 0) {
        Sprite font = textSprites[3];
        Sprite header = overlaySprites[6];
        Object previous = null;
        header.setPalette(0);
        GameCanvas.graphics.setClip(0, 34, GameCanvas.getScreenWidth(), 116);
        GameCanvas.graphics.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
        String title;
        if (menuType == 24) {
          title = GameCanvas.getText(100);
        } else if (menuType == 25) {
          title = GameCanvas.getText(11);
        } else {
          title = GameCanvas.getText(487);
        }
        drawText(font, 5, title, GameCanvas.getScreenWidth() / 2, 37, 17);
      }
      drawSoftKeys();
      // Draws four label and value rows 25 pixels apart from y 60. The first two values are plain
      // numbers and the last two go through formatTime. Returns before any list layout.
      if (menuType == 47) {
        drawBackground();
        int[] stats = getStats();
        Sprite font = textSprites[0];
        int y = 60;
        for (int i = 0; i < 4; i++) {
          font.setPalette(2);
          String label = GameCanvas.getText(446 + i);
          font.drawString(GameCanvas.graphics, label, 10, y, 20);
          font.setPalette(0);
          String value;
          if (i < 2) {
            value = new StringBuffer().append("").append(stats[i]).toString();
          } else {
            value = formatTime(stats[i]);
          }
          font.drawString(GameCanvas.graphics, value, GameCanvas.getScreenWidth() - 10, y, 24);
          y += 25;
        }
        drawWrappedText(font, 0, GameCanvas.getText(450), 10, 175, 220, GameCanvas.getScreenHeight() >> 1, 0, 20);
        drawSoftKeys();
        return;
      }
      // On the root level, when Extras.getStatus() is not -1, the last entry is left out of the
      // height budget.
      int visibleCount = stageTable[menuStack[stackTop]].length - 6;
      if (stackTop == 0 && Extras.getStatus() != -1) {
        visibleCount--;
      }
      int freeHeight = GameCanvas.getScreenHeight();
      for (int i = 0; i < visibleCount; i++) {
        short item = stageTable[menuStack[stackTop]][6 + i];
        // Addition binds tighter than the shift, so a kind 13 entry costs four full rows. Kind 15
        // costs nothing.
        if (stageTable[item][3] == 13) {
          freeHeight -= lineHeight + lineGap << 2;
        } else if (stageTable[item][3] != 15) {
          freeHeight -= lineHeight + lineGap;
        }
      }
      // Example: a 320 pixel screen with five 16 pixel rows leaves 240, so itemY starts at 140.
      int itemY = (freeHeight >> 1) + 20;
      if (menuType == 0) {
        int rows = stageTable[menuStack[stackTop]].length - 6;
        // Centres the rows on 180 and moves them down 95: four rows of 20 give 180 - 40 + 95 =
        // 235.
        itemY = 180 - (rows * (lineHeight + lineGap) >> 1) + 95;
      } else if (menuType != 24 && menuType != 25 && menuType != 88 && menuType != 87 && menuType != 89
          && menuType != 90 && menuType != 91) {
        if (menuType != 50) {
          if (menuType == 7 || menuType == 11 || menuType == 1 || menuType == 10 || menuType == 46 || menuType == 9
              || menuType == 96 || menuType == 100 || menuType == 13) {
            if (menuType == 11) {
              itemY += 38;
            } else {
              itemY += 20;
            }
          } else if (menuType == 42 || menuType == 53 || menuType == 51) {
            itemY += 0;
          }
        } else {
          itemY += 0;
        }
      } else {
        int rows = stageTable[menuStack[stackTop]].length - 6;
        // These header-style types centre the rows on y 160 instead.
        itemY = 160 - (rows * (lineHeight + lineGap) >> 1);
      }
      int highlightY = itemY - 5;
      if (menuType == 13) {
        highlightY += 0;
      }
      int shown = 0;
      if (menuType != 0) {
        firstVisible = 0;
      }
      // find the y position of the selected entry
      for (int index = firstVisible; index < selectedItem; index++) {
        short item = stageTable[menuStack[stackTop]][6 + index];
        if (stageTable[item][3] != 15 && (stageTable[item][1] != -2 || stageTable[item][0] != 5 || Extras.isFeatureAvailable())
            && (stageTable[item][1] != -2 || stageTable[item][0] != 6 || Extras.isBonusAvailable())) {
          if (menuType == 0 && shown > 2) {
            break;
          }
          shown++;
          if (stageTable[item][3] == 13) {
            highlightY += 92;
          } else {
            highlightY += lineHeight + lineGap + 7;
          }
          // When the entry's row is 107, the highlight is pinned at y 300 no matter where it falls
          // in the list.
          if (item + 1 == 108) {
            highlightY = 300;
          }
        }
      }
      int drawn = 0;
      if (highlightY - marqueeBaseY == -5) {
        marqueeSelected = true;
      } else {
        marqueeSelected = false;
      }
      // Draws each visible entry in order and advances itemY by a fixed row height after each one;
      // paragraph and list kinds add their own extra height on top.
      for (int index = firstVisible; index < entryCount; index++) {
        short item = stageTable[menuStack[stackTop]][6 + index];
        if (stageTable[item][3] != 15 && (stageTable[item][1] != -2 || stageTable[item][0] != 5 || Extras.isFeatureAvailable())
            && (stageTable[item][1] != -2 || stageTable[item][0] != 6 || Extras.isBonusAvailable())) {
          if (menuType == 0 && drawn > 2) {
            break;
          }
          drawn++;
          // The highlight bar goes only on a selected entry that has column 1 of 0 or more, or is
          // row 5, 6, 10 or 23, and never on row 71.
          if (selectedItem == index && (stageTable[item][1] >= 0 || item == 10 || item == 23 || item == 5 || item == 6)
              && item != 71) {
            drawHighlight(highlightY + 0 + 2);
          }
          switch (stageTable[item][3]) {
            case 1:
              drawSeparator();
              break;

            case 2:
            case 3:
              drawOption(item, itemY + 0, 0);
              break;

            case 4:
              if (menuType == 42) {
                drawToggle(item, itemY + 0, 0);
                break;
              }
              drawToggle(item, itemY + 20, 0);
              break;

            case 5:
            case 6:
              if (menuType == 41) {
                itemY += 0;
              }
              // drawParagraph returns the height it used, which pushes the following entries down.
              // For types 9 and 18, itemY is reset to 245 after the paragraph.
              itemY += drawParagraph(item, itemY + 37, GameCanvas.getScreenWidth() - 8, stageTable[item][3] == 6);
              if (menuType != 9 && menuType != 18) {
                break;
              }
              itemY = 245;
              break;

            case 8:
              drawSlider(item, itemY, 0);
              break;

            case 9:
              drawInputField(itemY + 2, selectedItem == index);
              // The input field's y is stored so the no-redraw path below can repaint just that
              // field.
              inputY = itemY;
              break;

            case 10:
              if (menuType == 42) {
                drawIcon(item, itemY);
                break;
              }
              drawIcon(item, itemY + 2);
              break;

            case 11:
              drawValue(item, itemY, 0);
              break;

            case 13:
              {
                int width = GameCanvas.getScreenWidth() - 4;
                listHighlight = -1;
                resetList();
                listDrawn = true;
                drawParagraph(item, itemY + 0, width, false);
                itemY += 75;
                break;
              }

            case 14:
              drawHeader(item, itemY - 10);
              break;

            default:
              drawItem(item, itemY - 0, 0);
              if (stageTable[item][0] == 5) {
                // Recording marqueeY turns on the scrolling text block after the list.
                marqueeY = itemY;
              }
              break;
          }
          itemY += lineHeight + lineGap + 7 + 0;
        }
      }
      // In the root list, the up arrow shows unless the first entry is selected, and the down
      // arrow unless the last one is.
      if (menuType == 0) {
        if (selectedItem > 0) {
          drawArrow(2, GameCanvas.getScreenWidth() / 2 - 4, 175, 7, 16776960);
        }
        if (selectedItem < entryCount - 1) {
          drawArrow(3, GameCanvas.getScreenWidth() / 2 - 4, 288, 7, 16776960);
        }
      }
    } else if (entryCount > 0 && selectedItem < entryCount) {
      short item = stageTable[menuStack[stackTop]][6 + selectedItem];
      if (stageTable[item][3] == 9) {
        drawInputField(inputY + 2, true);
      }
    }
    if (marqueeY != -1) {
      Sprite font = textSprites[3];
      font.measure(marqueeText);
      int textWidth = Sprite.stringWidth;
      // Example: text 200 pixels wide overflows by 24. After more than ten waiting frames it moves
      // 5 pixels per frame: 5, 10, 15, 20, 25. It then reverses, and the delay counter restarts
      // before the trip back to 0.
      int overflow = textWidth - 176;
      // text wider than the 176 pixel box scrolls back and forth
      if (overflow > 0) {
        marqueeDelay++;
        if (marqueeDelay > 10) {
          if (marqueeForward) {
            marqueeOffset += 5;
            if (marqueeOffset >= overflow) {
              marqueeDelay = 0;
              marqueeForward = !marqueeForward;
            }
          } else {
            marqueeOffset -= 5;
            if (marqueeOffset <= 0) {
              marqueeDelay = 0;
              marqueeForward = !marqueeForward;
            }
          }
        }
        if (marqueeSelected) {
          cardSprites[18].paintFrame(GameCanvas.graphics, 9, (GameCanvas.getScreenWidth() >> 1) + 0, marqueeBaseY + 8, 0);
        }
        // Drawing is limited to the 176 pixel box from x 32 and then restored to the full screen,
        // so later drawing is not clipped.
        GameCanvas.clipArea(32, 0, 176, GameCanvas.getScreenHeight());
        drawText(font, 3, marqueeText, 32 - marqueeOffset, marqueeBaseY + 0, 20);
        GameCanvas.clipArea(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
      }
    }
    // The scroll bar is drawn only when the menu has entries and the list starts within its first
    // three.
    if (entryCount > 0 && firstVisible < 3) {
      drawScrollBar();
    }
  }
}
