/*
 * Drives a card-table screen: a stepwise loader, then routines that draw the table. updateIntro
 * runs one loading step per call and fills the shared sprite arrays (uiSprites, battleSprites,
 * overlaySprites, cachedMenus). initSlots then builds nine Actor slots from the static tables, and
 * the draw routines (banner, top bar, card icons, card groups, slot labels, counts, title,
 * progress) read those sprites and the per-slot arrays. resetResources releases what the loader
 * created. The order is fixed: sprites must exist before initSlots and before any drawing, and
 * after a reset the loader has to run again before anything is drawn.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas {

    public static boolean debugMode2;
    public static boolean paused;
    static int colorIndex = 0;
    static Sprite[] battleSprites;
    static Sprite[] bulletSprites;
    static Sprite[] overlaySprites;
    static Sprite[] textSprites;
    public static byte difficulty;
    public static int activeIndex;
    public static Actor2 player2;
    public static boolean needsRedraw;
    static int animFrames;
    public static int ammoMax;
    public static int keys;
    public static byte leftKey = -1;
    public static byte cardLevel = -1;
    public static byte cardFlag = -1;
    public static Sprite[] cardSprites;
    public static int[] bestValuesB2;
    static int lastTextY = 0;
    public static String buildId;
    static String bannerText;
    static String suffixText;
    static String labelText;
    static String dataPrefix;
    static int delay2;
    public static int bonusCount3 = 0;
    public static int itemCount2;
    public static int bankGold = 0;
    public static int bankCount = 0;
    public static int delayFrames;
    public static int endFrame;
    public static boolean inBattle = false;
    public static boolean inMenu = false;
    public static boolean exitRequested2 = false;
    public static int cameraZoom;
    public static int panX;
    public static int menuColumn;
    public static int initialPhase;
    public static boolean minimapOn;
    public static boolean inMenu2;
    public static boolean inGame;
    public static boolean inShop;
    private static int delayCounter;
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
     * Per-slot state for the nine table positions, indexed 0 to 8; drawCell uses actorHp as the
     * sprite variant and actorMaxHp as the palette index.
     */
    public static Actor[] actorSlots = new Actor[9];
    public static int[] actorHp = new int[9];
    public static int[] actorMaxHp = new int[9];
    public static Sprite activeDialog = null;
    public static boolean bannerShown = false;
    public static boolean bannerHiding;
    public static boolean bannerSmall = false;
    public static int bannerTimer;
    public static String bannerText2;
    public static String bannerTextA;
    public static String bannerTextB;
    public static int bannerRow;
    public static int bannerDuration;
    /**
     * Slot type per position, added to 37 in initSlots to pick uiSprites[37] or uiSprites[39];
     * slot 0 ignores this entry.
     */
    static final int[] actorTypes = {0, 2, 0, 2, 0, 2, 0, 2, 0};
    static final int[] actorFrames = {0, 0, 1, 0, 3, 2, 0, 2, 0};
    static final int[] actorStartA = {0, 1, 0, 1, 0, 1, 0, 0, 1};
    /**
     * Pairs of (x, y) per slot, added to actorPositions to place the slot label in drawCell.
     */
    static final int[] actorOffsets = {0, 6, 0, 0, 4, 12, 0, 0, 0, 0, 0, 0, 0, 0, -6, 12, 0, 0};
    /**
     * Pairs of (x, y) per slot, added to actorPositions to place the count text in drawCount.
     */
    static final int[] countOffsets = {35, -29, 2, -36, 57, 5, 5, 31, 7, 29, -7, 31, -7, 31, -25, -24, -6, -38};
    static final int[] actorAnchors;
    public static int stageCounter;
    public static boolean aiPaused;
    public static byte[][] decorMap;
    static boolean bonusStage;
    static int levelIndex;
    static byte[][] stageData;
    static final int[] actorPositions;
    static final int[] gridW;
    static final int[] alphaTable;
    static final int[] colorTable;
    public static Sprite[] uiSprites;
    public static Sprite[] cachedMenus;
    static int dialogDelay;
    static int dialogCharIndex;

    // Performs one loading step per call; panX counts the steps up to menuColumn.
    private static void updateIntro() {
        // When cameraZoom is not 1 no resource work happens, but panX below still advances, so the
        // loader finishes without loading anything.
        if (cameraZoom != 1) {
        } else {
            // Step numbers with no case (1 to 3, 10, 19, 21, 23, 28 and those past 30) only flush
            // and sleep, which spaces out the heavy steps.
            switch (panX) {
                case 0:
                    // Clears any pending exit request and unpauses the AI before the session is
                    // reset or created.
                    if (exitRequested2) {
                        exitRequested2 = false;
                        if (aiPaused) {
                            aiPaused = false;
                        }
                    }
                    // Both branches swallow exceptions, so a failing reset or session start never
                    // stops the remaining loading steps.
                    if (inBattle || inMenu) try {
                        resetAll(true);
                    } catch (Exception e) {
                    }
                    else try {
                        initNewSession();
                    } catch (Exception e) {
                    }
                    GameCanvas.openResource("/2");
                    break;
                case 4:
                    // Stores the same Sprite object in three places, so a palette or text change
                    // on any one of them shows in all three.
                    uiSprites[2] = textSprites[0];
                    textSprites[4] = textSprites[0];
                    break;
                case 5:
                    GameCanvas.freeMemory();
                    break;
                case 6:
                    GameCanvas.openResource("/17");
                    cachedMenus[3] = createSprite(1, 0);
                    break;
                case 7:
                    GameCanvas.freeMemory();
                    break;
                case 8:
                    GameCanvas.openResource("/13");
                    uiSprites[14] = createSprite(0, 0);
                    uiSprites[14].setPalette(0);
                    break;
                case 9:
                    uiSprites[15] = createSprite(4, 0);
                    uiSprites[15].setPalette(1);
                    uiSprites[16] = createSprite(3, 0);
                    uiSprites[16].setPalette(0);
                    break;
                case 11:
                    uiSprites[18] = createSprite(8, 0);
                    GameCanvas.freeMemory();
                    break;
                case 12:
                    GameCanvas.openResource("/9");
                    uiSprites[22] = createSprite(4, 0);
                    break;
                case 13:
                    battleSprites[8] = createSprite(8, 0);
                    break;
                case 14:
                    uiSprites[23] = createSprite(1, 0);
                    uiSprites[23].setPalette(0);
                    break;
                case 15:
                    uiSprites[24] = createSprite(2, 0);
                    break;
                case 16:
                    battleSprites[0] = createSprite(0, 0);
                    break;
                case 17:
                    uiSprites[20] = createSprite(6, 0);
                    uiSprites[20].setPalette(0);
                    GameCanvas.freeMemory();
                    break;
                case 18:
                    GameCanvas.openResource("/10");
                    uiSprites[37] = createSprite(5, 0);
                    break;
                case 20:
                    uiSprites[39] = createSprite(7, 0);
                    break;
                case 22:
                    // Loads palettes 0 and 1 for sprite 37 from data entries 9 and 10; the step is
                    // skipped when step 18 left the sprite null.
                    if (uiSprites[37] != null) {
                        int i = 0;
                        while (i < 2) {
                            byte[] data = GameCanvas.loadData((9 + i));
                            uiSprites[37].loadPalette(i, data);
                            ++i;
                        }
                    }
                    break;
                case 24:
                    // Loads palettes 0 and 1 for sprite 39 from data entries 19 and 20; the step
                    // is skipped when step 20 left the sprite null.
                    if (uiSprites[39] != null) {
                        int i = 0;
                        while (i < 2) {
                            byte[] data = GameCanvas.loadData((19 + i));
                            uiSprites[39].loadPalette(i, data);
                            ++i;
                        }
                    }
                    break;
                case 25:
                    GameCanvas.freeMemory();
                    break;
                case 26:
                    // Needs uiSprites[37] and [39] from steps 18 and 20, because the slots take
                    // those sprites.
                    initSlots();
                    break;
                case 27:
                    GameCanvas.openResource("/7");
                    uiSprites[21] = createSprite(1, 0);
                    uiSprites[21].setPalette(0);
                    GameCanvas.freeMemory();
                    break;
                case 29:
                    GameCanvas.openResource("/8");
                    overlaySprites[5] = createSprite(5, 0);
                    GameCanvas.freeMemory();
                    break;
                case 30:
                    try {
                        GameCanvas.loadPack(dataPrefix, 1);

                        // Only in this mode is the table pre-rendered into the off-screen buffer:
                        // the stage is loaded, then the top bar and slots 0, 2 and 7 are drawn.
                        if (dialogDelay == 33) {

                            loadStage();

                            Graphics savedGraphics = GameCanvas.currentGraphics;

                            // Helpers such as fillClippedRect draw through
                            // GameCanvas.currentGraphics rather than their parameter, so it is
                            // pointed at the buffer and restored afterwards.
                            GameCanvas.currentGraphics = screenGraphics;
                            drawTopBar(GameCanvas.currentGraphics);
                            for (int i = 0; i < 9; i++) {
                                if (i != 0 && i != 2 && i != 7) continue;

                                // Setting the bit first is required, because drawCell returns at
                                // once for slots missing from activeMask.
                                activeMask |= 1 << i;
                                drawCell(GameCanvas.currentGraphics, i, false);
                            }
                            GameCanvas.currentGraphics = savedGraphics;
                        }
                    } catch (Exception e) {
                    }
                    break;
            }
            try {
                // Each step ends with a screen flush and a 20 ms sleep, so the progress display
                // updates between steps.
                GameCanvas.flushScreen();
                Thread.sleep(20L);
            } catch (Exception e) {
            }
        }
        // Once inMenu2 is set, panX stops counting and later calls repeat the final step number.
        if (!inMenu2) {
            ++panX;
            if (panX >= menuColumn) {
                inMenu2 = true;
            }
        }
    }

    /**
     * Undoes updateIntro: drops the sprites it created, clears the card lists and empties all nine
     * actor slots. After this, drawing calls that index these arrays would meet nulls until
     * loading runs again.
     */
    private static void resetResources() {
        int i;
        cachedMenus[3] = null;
        releaseFrame(uiSprites[18], 0);
        releaseFrame(uiSprites[18], 2);
        releaseFrame(uiSprites[18], 3);
        releaseFrame(overlaySprites[5], 1);
        battleSprites[8] = null;
        battleSprites[0] = null;
        uiSprites[22] = null;
        uiSprites[23] = null;
        uiSprites[24] = null;
        uiSprites[37] = null;
        uiSprites[38] = null;
        uiSprites[39] = null;
        uiSprites[40] = null;
        uiSprites[21] = null;
        uiSprites[20] = null;
        uiSprites[14] = null;
        uiSprites[15] = null;
        uiSprites[16] = null;
        clearLists();
        i = 0;
        while (i < 9) {
            actorSlots[i] = null;
            ++i;
        }
        // A failing flush is ignored; the method simply returns.
        try {
            GameCanvas.flushScreen();
        } catch (Exception e) {
            return;
        }
    }

    private static String getString(int index) {
        return GameCanvas.getText(index);
    }

    private static String getLocalizedString(int index) {
        // Looks up the same text table shifted by 543, so index 0 here reads text entry 543.
        return GameCanvas.getText(index + 542 + 1);
    }

    private static int charAtIndex(String text, int index) {
        return text.charAt(index);
    }

    private static String formatCurrency(int amount) {
        String result;
        // The magnitude is grouped and the minus sign written before the dollar sign, so -1500
        // becomes "-$1,500" and 1500 becomes "$1,500".
        if (amount < 0) {
            result = new StringBuffer().append("-$").append(addThousandsSeparators(Math.abs(amount))).toString();
        } else {
            result = new StringBuffer().append("$").append(addThousandsSeparators(amount)).toString();
        }
        return result;
    }

    private static String addThousandsSeparators(int value) {
        String result;
        // Inserts a comma every three digits from the right: for 1234567 the length is 7, so
        // commas go in at 4 and then 1, giving "1,234,567"; values of three digits or fewer come
        // back unchanged.
        int index = (result = new StringBuffer().append("").append(value).toString()).length() - 3;
        while (index > 0) {
            result = new StringBuffer().append(result.substring(0, index)).append(",").append(result.substring(index)).toString();
            index -= 3;
        }
        return result;
    }

    private static int fillColor;

    private static void setColor(int color) {
        // Only the low 24 bits are kept, so the top byte of the colors passed from drawCell is
        // dropped.
        fillColor = color & 0xFFFFFF;
    }

    // Fills a rectangle in fillColor, limited to the current clip, then restores clip and color.
    private static void fillClippedRect(int x, int y, int width, int height) {
        int oldClipX = GameCanvas.getClipX();
        int oldClipY = GameCanvas.getClipY();
        int oldClipWidth = GameCanvas.getClipWidth();
        int oldClipHeight = GameCanvas.getClipHeight();
        // The new clip is the overlap of the rectangle and the old clip: with clip (0,0,240,320)
        // and rectangle (-5,10,20,10) it becomes (0,10,15,10).
        GameCanvas.currentGraphics.setClip(
                x > oldClipX ? x : oldClipX,
                y > oldClipY ? y : oldClipY,
                (x + width < oldClipX + oldClipWidth ? x + width : oldClipX + oldClipWidth) - (x > oldClipX ? x : oldClipX),
                (y + height < oldClipY + oldClipHeight ? y + height : oldClipY + oldClipHeight) - (y > oldClipY ? y : oldClipY)
        );
        int oldColor = GameCanvas.getColor();
        GameCanvas.currentGraphics.setColor(fillColor);
        GameCanvas.currentGraphics.fillRect(x, y, width, height);
        GameCanvas.currentGraphics.setColor(oldColor);
        GameCanvas.currentGraphics.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
    }

    private static void createBuffer(int width, int height) {
        // Both are made only once; later calls with a different size keep the first image and its
        // Graphics.
        if (background == null)
            background = Image.createImage(width, height);

        if (screenGraphics == null)
            screenGraphics = background.getGraphics();
    }

    private static void initSlots() {
        // With leftKey 5, getSlotType returns 0 for slot 0, and cardLevel and cardFlag 0 become
        // slot 0's variant and palette.
        leftKey = ((byte) 5);
        cardFlag = ((byte) 0);
        cardLevel = ((byte) 0);
        int i = 0;
        while (i < 9) {
            // getSlotType also fills actorHp and actorMaxHp for this slot, so they are set before
            // the second loop reads them.
            int slotType = getSlotType(i);
            int slot = i;
            actorSlots[i] = new Actor();
            actorSlots[i].setSprite(uiSprites[37 + slotType]);
            // actorAnchors holds (animation, flags) pairs per slot and actorPositions holds (x, y)
            // pairs.
            actorSlots[i].playAnimation(actorAnchors[slot * 2 + 0], -1);
            actorSlots[i].setFlags(0 | actorAnchors[slot * 2 + 1]);
            actorSlots[i].setPosition(actorPositions[i * 2 + 0] + 0, actorPositions[i * 2 + 1]);
            ++i;
        }
        i = 0;
        while (i < 9) {
            int hp = actorHp[i];
            if (i == 0) {
                // For slot 0 this is the same value getSlotType already stored in actorHp[0].
                hp = (int) cardLevel;
            }
            actorSlots[i].getSprite().variant = hp;
            ++i;
        }
    }

    // Slot 0 takes its values from the player's current settings, the others from the tables.
    private static int getSlotType(int index) {
        int type;
        if (index != 0) {
            type = actorTypes[index];
            // The values are stored as bytes, so only the low 8 bits of each table entry are kept.
            actorHp[index] = (byte) actorStartA[index];
            actorMaxHp[index] = (byte) actorFrames[index];
        } else {
            int zero = 0;
            actorHp[index] = (byte) actorStartA[index];
            actorMaxHp[index] = (byte) actorFrames[index];
            // leftKey is 5 when called from initSlots, so slot 0 type is 0 and uses uiSprites[37].
            type = leftKey - 5;
            // The table values just written for slot 0 are replaced by the player's cardLevel and
            // cardFlag.
            actorHp[index] = cardLevel;
            actorMaxHp[index] = cardFlag;
        }
        return type;
    }

    private static void showBanner(String text, Sprite sprite) {
        // The short form uses row 0 and duration 8.
        showBanner(text, 0, 8, sprite);
    }

    private static void showBanner(String text, int row, int duration, Sprite sprite) {
        // The sprite must not be null, since setText is called on it right away.
        activeDialog = sprite;
        bannerShown = true;
        bannerHiding = false;
        bannerTimer = 0;
        bannerText2 = text;
        bannerRow = row;
        activeDialog.setText(bannerText2);
        bannerDuration = duration;
    }

    // The banner opens over a few frames, stays, then closes again.
    private static void drawBanner(Graphics graphics) {
        Sprite sprite = uiSprites[18];
        if (!bannerShown) {
            return;
        }
        if (bannerHiding) {
            // While hiding, the timer counts down; once it drops below 0 it is clamped to 0 and
            // the banner is hidden after this last frame.
            bannerTimer--;
            if (bannerTimer < 0) {
                bannerTimer = 0;
                bannerShown = false;
            }
        } else {
            bannerTimer++;
            // With duration 8 the timer climbs 1 to 10 and then starts hiding; bannerSmall doubles
            // the limit to 20.
            int limit = 2 + bannerDuration;
            if (bannerSmall) limit <<= 1;
            if (bannerTimer > limit) {
                bannerTimer = limit;
                bannerHiding = true;
            }
        }
        int y = 100 + bannerRow + 10;
        // The timer is 0 only on the final hiding frame, because showBanner starts it at 0 and the
        // first draw raises it to 1. The two edge frames are then placed half a screen beyond each
        // side.
        if (bannerTimer < 1) {
            int offset = bannerTimer * 120 / 1;
            if (GameCanvas.currentState == 34) {
                sprite.setPalette(3);
            } else {
                sprite.setPalette(1);
            }
            int half = GameCanvas.getScreenWidth() >> 1;
            sprite.drawFrame(graphics, 6, offset - half, y + 1, 1);
            sprite.drawFrame(graphics, 7, half + GameCanvas.getScreenWidth() - offset, y + 3, 1);
        } else {
            int height;
            // Half-height is 0 at timer 1 and capped at 15 from timer 2 on (30 for small banners),
            // so the band opens in one step.
            if ((height = (bannerTimer - 1) * 120 / 1) > 15) {
                height = 15;
            }
            if (bannerSmall) {
                height <<= 1;
            }
            graphics.setColor(1064527);
            // The band runs from y - height - 2 down to y + height + 2 across 240 pixels, with the
            // edge frames drawn just outside it.
            graphics.fillRect(0, y - height - 2, 240, (height << 1) + 4);
            if (GameCanvas.currentState == 34) {
                sprite.setPalette(3);
            } else {
                sprite.setPalette(1);
            }
            sprite.drawFrame(graphics, 6, (GameCanvas.getScreenWidth() >> 1) + 0, y - height - 3, 1);
            sprite.drawFrame(graphics, 7, (GameCanvas.getScreenWidth() >> 1) + 0, y + height + 2, 1);
        }
        // Text appears only after timer 2, once the band is open.
        if (bannerTimer > 2) {
            if (bannerSmall) {
                activeDialog.setPalette(2);
                // Small banners show line A after timer 22 while opening, and at every timer while
                // hiding. When bannerTextB is the " " literal, A is centered at y + 5; otherwise A
                // goes up to y - 5 and B is placed below.
                if (!bannerHiding && bannerTimer > 22 || bannerHiding) {
                    if (bannerTextB == " ")
                        activeDialog.drawString(graphics, bannerTextA, 120, 5 + y, 3);
                    else
                        activeDialog.drawString(graphics, bannerTextA, 120, y - 5, 3);
                }
                // Line B shows only while hiding, with the timer below 35.
                if (bannerHiding && bannerTimer < 35 && bannerTextB != " ")
                    activeDialog.drawString(graphics, bannerTextB, 120, y + 15, 3);
            } else {
                activeDialog.setPalette(0);
                activeDialog.drawString(graphics, bannerText2, 120, -2 + y, 3);
            }
        }
    }

    private static void drawTopBar(Graphics graphics) {
        // Clips drawing to the top 194 rows so the layers do not spill over the lower part of the
        // screen.
        graphics.setClip(0, 0, GameCanvas.getScreenWidth(), 194);
        // The two branches differ only in the x of the uiSprites[16] layer, 118 here and 120
        // otherwise.
        if (GameCanvas.currentState == 33 || GameCanvas.currentState == 34 || GameCanvas.currentState == 27 && dialogCharIndex == 33) {
            uiSprites[14].drawFrame(graphics, 0, 0, 0, 0);
            uiSprites[15].setPalette(1);
            uiSprites[15].drawFrame(graphics, 0, 120, 102, 0);
            uiSprites[16].drawFrame(graphics, 0, 118, 100, 0);
        } else {
            uiSprites[14].drawFrame(graphics, 0, 0, 0, 0);
            uiSprites[15].setPalette(1);
            uiSprites[15].drawFrame(graphics, 0, 120, 102, 0);
            uiSprites[16].drawFrame(graphics, 0, 120, 100, 0);
        }
        // Restores a full-screen clip so later drawing is not cut to the bar.
        graphics.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
    }

    private static void clearLists() {
        cells = ((Cell[][]) null);
        buttons = ((Cell[]) null);
        buttonY = null;
    }

    private static void drawIcons(Graphics graphics) {
        // Centers the row on x = 120 with 28 pixels per card: 5 buttons start at 120 - 2*28 = 64.
        // Inactive or null buttons take no space.
        int x = 120 - (buttons.length >> 1) * 28;
        int i = 0;
        while (i < buttons.length) {
            Cell button;
            if ((button = buttons[i]) != null && button.isActive()) {
                int frame = 3;
                if (button.isFaceUp()) {
                    // A face-up card's frame is rank*4 + suit, so rank 2 and suit 3 give frame 11;
                    // face-down cards use frame 3 of uiSprites[22].
                    frame = button.rank * 4 + button.suit;
                }
                int dy = 0;
                if (button.isRaised()) {
                    dy = -5;
                }
                int spriteIndex = 21;
                if (!button.isFaceUp()) {
                    spriteIndex = 22;
                }
                uiSprites[spriteIndex].drawFrameTransformed(graphics, frame, x, 87 + dy, 0, 0, 0);
                x += 28;
            }
            ++i;
        }
    }

    private static void drawGrid(Graphics graphics, boolean flag) {
        int column = 0;
        int stepWide = uiSprites[22].getFrameWidth(5);
        int stepNarrow = uiSprites[22].getFrameWidth(0);
        int i = 0;
        while (i < 9) {
            // Only slots 0, 2 and 7 hold card groups, and column numbers them 1, 2 and 3.
            if (i == 0 || i == 2 || i == 7) {
                column++;
                int prevState = -1;
                Cell prevCell = null;
                int count = 2;
                if (bonusStage) {
                    count = 4;
                }
                int slot = 0;
                while (slot < count) {
                    int x = alphaTable[i * 2 + 0];
                    int y = alphaTable[i * 2 + 1];
                    Cell cell = cells[i][slot];
                    if (bonusStage) {
                        // In bonus stages the caller's flag is replaced per group by decorMap
                        // entry column*4 - 1, which is entry 3, 7 or 11.
                        if ((decorMap[levelIndex][column * 4 - 1] & 0xff) == 0)
                            flag = false;
                        else
                            flag = true;
                    }
                    int state = -1;
                    // With flag set, face-up cards are drawn at gridW positions (state 1 when the
                    // cell has flag 2, else state 0). Without flag, face-down cards are drawn at
                    // the alphaTable positions as state 2. Any other cell is skipped.
                    if (flag && cell != null && cell.isFaceUp()) {
                        x = gridW[i * 2 + 0];
                        y = gridW[i * 2 + 1];
                        if (cell.hasFlag(2)) {
                            state = 1;
                        } else {
                            state = 0;
                        }
                    } else if (!flag && cell != null && !cell.isFaceUp())
                        state = 2;
                    if (state != -1) {
                        // x is taken fresh from the table for each slot, so offsets count from the
                        // group's base. In bonus stages face-up slot 0 moves left by stepNarrow
                        // and slot n sits at base + (n-1)*stepNarrow; otherwise slot 1 is base +
                        // stepNarrow.
                        if (slot != 0) {
                            if (bonusStage)
                                x = x + (prevState == 2 ? (slot - 1) * stepWide : (slot - 1) * stepNarrow);
                            else
                                x += stepNarrow;
                            // A selected card, or one following a selected card, moves 1 pixel so
                            // the highlight border below stays visible.
                            if (cell.isSelected())
                                ++x;
                            if (prevCell != null && prevCell.isSelected())
                                ++x;
                        } else {
                            if (cell.isSelected())
                                --x;
                            if (bonusStage)
                                x -= state == 2 ? 0 : stepNarrow;
                        }
                        if (cell.isSelected()) {
                            GameCanvas.setDrawColor(16776960);
                            // The highlight is frame 0's size plus 1 pixel on each side, drawn
                            // before the card so it shows as a border.
                            graphics.fillRect(x - (uiSprites[22].getFrameWidth(0) >> 1) - 1, y - (uiSprites[22].getFrameHeight(0) >> 1) - 1, 2 * 1 + uiSprites[22].getFrameWidth(0), 2 * 1 + uiSprites[22].getFrameHeight(0));
                        }
                        if (slot == 1 && state == 2)
                            x -= (uiSprites[22].getFrameWidth(5) * 1 / 2);
                        drawSlot(graphics, cell, state, x, y);
                        // Only one face-down card is drawn per group; the loop stops at the first
                        // one.
                        if (state == 2)
                            break;
                    }
                    prevState = state;
                    prevCell = cell;
                    ++slot;
                }
            }
            ++i;
        }
    }

    // state 0 and 1 draw a face-up card, state 2 draws its back.
    private static void drawSlot(Graphics graphics, Cell cell, int state, int x, int y) {
        // Null or inactive cells draw nothing.
        if (cell != null && cell.isActive()) {
            Sprite sprite = uiSprites[22];
            Sprite sprite1 = uiSprites[23];
            Sprite sprite2 = uiSprites[24];
            if (state == 0 || state == 1) {
                sprite.drawFrameTransformed(graphics, 0 + state, x, y, 0, 0, 0);
                // Suits 1 and 2 draw the rank with palette 1, other suits with palette 0; the rank
                // sits 5 pixels above the center and the suit 6 pixels below.
                if (cell.suit == 2 || cell.suit == 1)
                    sprite1.setPalette(1);
                else
                    sprite1.setPalette(0);
                sprite1.drawFrameTransformed(graphics, cell.rank, x, -6 + 1 + y, 0, 0, 0);
                sprite2.drawFrameTransformed(graphics, cell.suit, x, 6 + 0 + y, 0, 0, 0);
            } else if (state == 2) {
                // In bonus stages a second back is drawn 7 pixels toward the screen center:
                // underneath on the right half, on top on the left half.
                if (bonusStage && x > GameCanvas.getScreenWidth() / 2)
                    sprite.drawFrameTransformed(graphics, 5, x - 7, y, 0, 0, 0);
                sprite.drawFrameTransformed(graphics, 0 + 5, x, y, 0, 0, 0);
                if (bonusStage && x <= GameCanvas.getScreenWidth() / 2)
                    sprite.drawFrameTransformed(graphics, 5, x + 7, y, 0, 0, 0);
            }
        }
    }

    private static void drawStats(Graphics graphics) {
        int i;
        int x;
        int y;
        i = 0;
        // Each slot draws buttonY[i] as a frame of battleSprites[0] at its colorTable position, so
        // buttonY must hold nine entries and be non-null, which clearLists does not leave it.
        while (i < 9) {
            x = colorTable[i * 2 + 0];
            y = colorTable[i * 2 + 1];
            textSprites[0].setPalette(0);
            battleSprites[0].drawFrame(graphics, buttonY[i], x, y, 0);
            ++i;
        }
        battleSprites[0].drawFrame(graphics, bonus, 120, 60, 0);
    }

    private static void drawCell(Graphics graphics, int index, boolean flag) {
        // Slots whose bit is clear in activeMask are not drawn at all.
        if ((activeMask & 1 << index) == 0) {
            return;
        }
        if ((focusedButton & 1 << index) != 0) {
            actorSlots[index].getSprite().setPalette(actorSlots[index].getSprite().paletteCount - 1);
        } else {
            actorSlots[index].getSprite().setPalette(actorMaxHp[index]);
        }
        actorSlots[index].getSprite().variant = actorHp[index];
        // Passing true skips the animation step and only repaints the current frame.
        if (!flag) {
            actorSlots[index].update();
        }
        actorSlots[index].paint(1);
        // Restarting the slot's animation when it ends makes it loop.
        if (actorSlots[index].isFinished()) {
            int anchorX = actorAnchors[index * 2 + 0];
            actorSlots[index].playAnimation(anchorX + 0, -1);
        }
        int x = actorPositions[index * 2 + 0] + actorOffsets[index * 2 + 0];
        int y = actorPositions[index * 2 + 1] + actorOffsets[index * 2 + 1];
        String label = getString(155 + index);
        textSprites[0].setText(label);
        // The label box is the text size plus 2 pixels in width and 4 in height.
        int width = Sprite.getTextWidth() + 1 + 1;
        int height = Sprite.getTextHeight() + 2 + 2;
        // The box color follows lockMask first, then focusedButton, then the default.
        if ((lockMask & 1 << index) != 0)
            setColor(-1342177536);
        else if ((focusedButton & 1 << index) != 0)
            setColor(-1346651205);
        else
            setColor(-1356241759);
        // Slot 3's label moves 4 pixels right and slot 7's moves 4 pixels left.
        if (index == 3) {
            ++x;
            x += 2;
            x += 1;
        }
        if (index == 7) {
            --x;
            x += -2;
            x -= 1;
        }
        // The box is centered on x and ends 3 pixels below the text's y.
        fillClippedRect(-(width >> 1) + x, -height + y + 2 + 1, width, height);
        textSprites[0].drawString(graphics, label, x, y, 33);
    }

    private static void drawCount(Graphics graphics, int index) {
        // Zero or negative counts are not shown; 2500 is shown as "$2,500".
        if (buttonX[index] > 0) {
            int x = actorPositions[index * 2 + 0] + countOffsets[index * 2 + 0];
            int y = actorPositions[index * 2 + 1] + countOffsets[index * 2 + 1];
            textSprites[0].setPalette(0);
            textSprites[0].drawString(graphics, formatCount(buttonX[index]), x, y, 33);
        }
    }

    private static String formatCount(int value) {
        return formatCurrency(value);
    }

    private static void drawTitle(Graphics graphics, int state, int labelIndex, int subIndex) {
        uiSprites[18].setPalette(state);
        uiSprites[18].drawFrame(graphics, 0, 120, 166, 0);
        // A subIndex of -1 or lower draws only the frame, with no text. In bonus stages the text
        // comes from the shifted table.
        if (subIndex > -1) {
            textSprites[3].setText(getString(labelIndex));
            int half = GameCanvas.getScreenWidth() >> 1;
            Sprite sprite;
            String text = bonusStage ? getLocalizedString(subIndex) : getString(subIndex);
            (sprite = textSprites[0]).setPalette(0);
            sprite.drawString(graphics, text, half + 0, 208, 3);
        }
    }

    private static int getRank(int value) {
        // Values of 80 or more give 3, 40 to 79 give 2, 20 to 39 give 1, 1 to 19 give 4, and 0 or
        // less give 0; for example 45 gives 2.
        int rank = 3;
        if (value >= 80)
            rank = 3;
        else if (value >= 40)
            rank = 2;
        else if (value >= 20)
            rank = 1;
        else if (value > 0)
            rank = 4;
        else
            rank = 0;
        return rank;
    }

    private static void resetState() {
        // Clears the selection before the transition starts and state 26 takes over.
        setSelection(-1, -1);
        startTransition(initialPhase);
        changeState(26);
    }

    private static void drawProgress() throws Exception {
        // Drawn only while inGame, with the clip reset to a full 240x320 screen.
        if (inGame) {
            GameCanvas.currentGraphics.setClip(0, 0, 240, 320);
            if (inShop) {
                overlaySprites[6].drawFrame(GameCanvas.currentGraphics, 0, GameCanvas.getScreenWidth() / 2, GameCanvas.getScreenHeight() / 2, 0);
            }
            if (inGame) {
                int pan;
                // pan is capped at menuColumn and advanced by 2 before being drawn: with
                // menuColumn 31 and panX 10 the bar gets (12, 31).
                if ((pan = panX) > menuColumn)
                    pan = menuColumn;
                drawProgressBar(pan + 2, menuColumn);
                if (labelText != null && pan < 120)
                    textSprites[0].drawString(GameCanvas.currentGraphics, new StringBuffer().append(labelText).append("...").toString(), GameCanvas.getScreenWidth() >> 1, 290, 3);
            }
        }
    }

    private static void updateFrame() {
        updateIntro();
        // When loading has finished and minimapOn is set, the state held in dialogDelay is entered
        // once, and clearing minimapOn prevents a repeat.
        if (minimapOn && inMenu2) {
            minimapOn = false;
            changeState(dialogDelay);
        }
    }

    private static void startGame() {
        setMode(130);
        needsRedraw = true;
        resetState2();
        changeState(28);
        // ORing with 0xffffffff sets every bit, so delayCounter ends up -1 whatever it held
        // before.
        delayCounter |= 0xffffffff;
        delayCounter |= 4;
    }

    private static void startLoading() {
        // A failing screen update is ignored, so drawSelectionsSafe always runs.
        try {
            updateScreen();
        } catch (Exception exception) {
        }
        drawSelectionsSafe();
    }

}
