/*
 * Draws the menu, option, language and statistics screens of a canvas game, taking every input
 * from shared static fields rather than parameters. Most entry drawers look up a row of stageTable
 * by index. Column 1 holds a string id, where -1 hides the row and -2 takes the text from
 * getEntryLabel. Columns 0, 2 and 3 pick special handling, a description and value styling.
 * drawMenuItems and drawFrame paint only while needsRedraw is set and then clear it, and
 * drawSlotRow also paints only while it is set, so callers set it to force a repaint. Layout comes
 * from each text sprite's fontHeight and lineGap.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so one set of screen state is shared by all callers.
 */
public final class GameScreen extends GameCanvas
{
	public static boolean debugMode2;
	public static boolean leftHeld;
	public static boolean paused;

	static int menuIndex;
	
	static Sprite[] menuSprites;
	static Sprite[] battleSprites;
	static Sprite[] overlaySprites;
	static Sprite[] textSprites;
	static Sprite[] animSprites;

	public static String[] labels;
	public static boolean fastMode;
	public static boolean soundEnabled;
	public static byte difficulty;
	public static StringBuffer textBuffer;
	public static byte inputLength;
	public static int[] gameState;
	public static int keyCode;
	public static byte frameRate;
	public static int energy;
	public static boolean needsRedraw;

	/**
	 * Shown one-based by drawValueEntry, so the default -1 displays as "< 0 >".
	 */
	public static byte leftKey = -1;
	public static byte cardSlotX = -1;
	public static byte cardSlotY = -1;
	public static byte cardFlag = -1;

	public static int frameIndex;
	public static int animStep;
	public static int hitCount;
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
	public static int statTotal;
	public static int critPct;
	public static int clearRate;
	public static int currentHp;
	public static int focusIndex;
	public static int bonusCount2;

	/**
	 * menuStack[stackTop] is the stageTable row of the current screen; drawItemDescription and
	 * drawMessage index with it.
	 */
	static int[] menuStack;
	static int stackTop;
	/**
	 * Selected row of the language list; selectLanguage copies it into cardRowId, and drawPopup
	 * checks it for the value 2.
	 */
	static int cursorEntry;
	/**
	 * Y of the popup marker; -1 turns drawPopup off.
	 */
	static int costA;
	/**
	 * Horizontal scroll offset subtracted from the clip's left edge when a scrollable label is
	 * wider than its box.
	 */
	static int bottomY;
	
	/**
	 * itemCount is the page total and comboCount the zero-based current page, shown by
	 * drawPageTitle as "comboCount+1/itemCount".
	 */
	static int itemCount = 0;
	static int comboCount = 0;
	static int bonusCount = 0;
	
	/**
	 * Text and y of the last column-0 type 5 entry drawn by drawSelectableItem (its y goes in
	 * bonusCount).
	 */
	static String infoText = "";
	public static String[] customLabels;
	/**
	 * Y at which drawCursor last painted the cursor.
	 */
	static int damping;
	
	static int animTick = 0;
	static boolean continueAllowed = true;
	
	/**
	 * Element 0 is read as the line count of the last wrapped text; drawEntryRows and
	 * drawStatsPanel multiply the line height by it.
	 */
	public static short[] textWidths;
	
	static int cardRowId;
	static String dataPrefix;
	/**
	 * Pairs per language: labels2[2i] is the name of entry i, and labels2[2i+1] is the title shown
	 * while entry i is selected.
	 */
	static String[] labels2;
	/**
	 * With one entry here, 0 is the only valid cardRowId.
	 */
	static String[] dataFiles = {"/EN"};

	protected static Image background;
	protected static Graphics screenGraphics;

	public static int cursorMode;
	public static Sprite[] uiSprites;
	public static int difficulty2;
	
	/**
	 * Copies strings 0..17 into labels while pack 0 is loaded, before pack 2 is loaded. labels
	 * must already hold at least 18 slots.
	 */
	private static void loadStrings() throws Exception
	{
		dataPrefix = dataFiles[cardRowId];
		GameCanvas.loadStringPack(dataPrefix, 0);
		for (int i = 0; i < 18; i++)
			labels[i] = GameCanvas.getString(0 + i);
		GameCanvas.loadStringPack(dataPrefix, 2);
	}
	
	/**
	 * cursorEntry must index dataFiles, or loadStrings throws.
	 */
	private static void selectLanguage() throws Exception
	{
		cardRowId = cursorEntry;
		loadStrings();
	}
	
	private static void drawPageTitle(String title)
	{
		// Pages step 15 units per page, so page 2 (comboCount 1) passes 15.
		int headerY = comboCount * 15;
		textSprites[0].drawPagedText(GameCanvas.mainGraphics, title, textWidths, GameCanvas.getScreenWidth() >> 1, 46, headerY, 15, 17);
		textSprites[0].setPalette(0);
		textSprites[0].drawString(GameCanvas.mainGraphics, comboCount + 1 + "/" + itemCount, 120, 321, 33);
		// The arrows sit 24 pixels each side of the counter at x 120.
		drawArrow(0, 96, 311, 7, 0xffffff);
		drawArrow(1, 144, 311, 7, 0xffffff);
	}
	
	/**
	 * Both side arrows alternate frames every 15 ticks. At tick 20, 20 % 30 = 20 > 14 picks frames
	 * 2 and 4, and at tick 40 (remainder 10) frames 3 and 5. On a 240-wide screen the left arrow
	 * sits at 240/8/4 = 7 and the right at 240 - 15 = 225. The tick advances even when cursorMode
	 * is 0 and nothing is drawn.
	 */
	private static void drawArrows() throws Exception
	{
		int screenW = GameCanvas.getScreenWidth();
		int leftX = screenW >> 3;
		int rightX = screenW - (screenW >> 4);
		int arrowY = 0;
		animTick = (animTick + 1) % 120;
		int midY = (GameCanvas.getScreenHeight() >> 1) - 10;
		if (cursorMode != 0)
		{
			if (animTick % 30 > 14)
				menuSprites[2].paint(GameCanvas.mainGraphics, 2, leftX >> 2, midY, 0);
			else
				menuSprites[2].paint(GameCanvas.mainGraphics, 3, leftX >> 2, midY, 0);
		}
		if (cursorMode != 0)
		{
			if (animTick % 30 > 14)
				menuSprites[2].paint(GameCanvas.mainGraphics, 4, rightX, midY, 0);
			else
				menuSprites[2].paint(GameCanvas.mainGraphics, 5, rightX, midY, 0);
		}
	}
	
	private static void drawBackground() throws Exception
	{
		GameCanvas.mainGraphics.drawImage(background, 0, 0, 0);
	}
	
	private static void drawCursorAt(int y) throws Exception
	{
		drawCursor(y, false);
	}
	
	/**
	 * Centres the cursor on a text row. The y offset is (fontHeight - lineGap) / 2 + 1, so
	 * fontHeight 16 and lineGap 4 give y + 7. Frame 10 is used when flag is set, otherwise frame
	 * 9. The result is kept in damping.
	 */
	private static void drawCursor(int y, boolean flag) throws Exception
	{
		int cellW = textSprites[2].fontHeight;
		int cellH = textSprites[2].lineGap;
		int frame;
		if (flag)
			frame = 10;
		else
			frame = 9;
		damping = y + (cellW - cellH >> 1) + 1;
		uiSprites[18].paint(GameCanvas.mainGraphics, frame, (GameCanvas.getScreenWidth() >> 1) + 0, damping, 0);
	}
	
	/**
	 * Screen 4 shows a message (string 4 when gameState[4] is 1, else string 5) on the plain
	 * background. Screens 24 and 25 paint overlay 6 straight onto mainGraphics. Both return early.
	 * Every other screen is layered through screenGraphics and then the background image is drawn
	 * onto mainGraphics.
	 */
	private static void drawScreenBackdrop() throws Exception
	{
		if (keyCode == 4)
		{
			String title = null;
			if (gameState[4] == 1)
				title = GameCanvas.getString(4);
			else
				title = GameCanvas.getString(5);
			GameCanvas.mainGraphics.drawImage(background, 0, 0, 0);
			drawMessage(title);
			return;
		}
		if (keyCode == 24 || keyCode == 25)
		{
			overlaySprites[6].paint(GameCanvas.mainGraphics, 0, GameCanvas.getScreenWidth() >> 1, GameCanvas.getScreenHeight() >> 1, 0);
			return;
		}
		if (keyCode == 0)
		{
			overlaySprites[0].paint(screenGraphics, 0, GameCanvas.getScreenWidth() >> 1, GameCanvas.getScreenHeight() >> 1, 0);
			overlaySprites[0].paint(screenGraphics, 2, GameCanvas.getScreenWidth() >> 1, GameCanvas.getScreenHeight() >> 1, 0);
			overlaySprites[0].paint(screenGraphics, 1, GameCanvas.getScreenWidth() >> 1, GameCanvas.getScreenHeight() >> 1, 0);
			screenGraphics.setColor(0x120531);
			// The height works out to screenHeight - 165, so the band runs from y 165 to the
			// bottom; at height 320 it is 155 tall.
			screenGraphics.fillRect(0, 165, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight() - 175 + 10);
			screenGraphics.setColor(0xffffff);
			screenGraphics.drawLine(0, 165, GameCanvas.getScreenWidth(), 165);
		}
		else
		{
			overlaySprites[6].paint(screenGraphics, 0, GameCanvas.getScreenWidth() >> 1, GameCanvas.getScreenHeight() >> 1, 0);
		}
		// These screens get a header overlay and a band from y 98 to the bottom under a white
		// rule.
		if (keyCode == 1 || keyCode == 24 || keyCode == 96 || keyCode == 100 || keyCode == 50 || keyCode == 9 || keyCode == 25 || (keyCode == 7 && GameCanvas.screenMode != 22)
				|| keyCode == 13 || keyCode == 11 || keyCode == 49 || keyCode == 52 || keyCode == 54 || keyCode == 56 || keyCode == 58)
		{
			overlaySprites[7].paint(screenGraphics, 0, GameCanvas.getScreenWidth() >> 1, 60, 0);
			screenGraphics.setColor(0x120531);
			screenGraphics.fillRect(0, 98, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight() - 98);
			screenGraphics.setColor(0xffffff);
			screenGraphics.drawLine(0, 98, GameCanvas.getScreenWidth(), 98);
		}
		GameCanvas.mainGraphics.drawImage(background, 0, 0, 0);
	}
	
	/**
	 * Places the text below a top margin plus its own measured height. When the current stack
	 * entry is 54, a trailing space is added for measuring only. The default margin is fontHeight
	 * / 2 + 96; the listed screens use lineGap instead. With fontHeight 16 and a 32-high text, it
	 * draws at 104 + 32 = 136.
	 */
	private static void drawMessage(String text) throws Exception
	{
		int lineH;
		if (menuStack != null && menuStack[stackTop] == 54)
		{
			textSprites[3].measure(text + " ");
		}
		else
		{
			textSprites[3].measure(text);
		}
		lineH = Sprite.lastTextHeight;
		int doubleGap = textSprites[3].lineGap << 1;
		int labelY = (textSprites[3].fontHeight >> 1) + 96;
		GameCanvas.setDrawColor(0);
		if (keyCode == 4 || keyCode == 2 || keyCode == 18 || keyCode == 46 || keyCode == 28 || keyCode == 27 || keyCode == 22
				|| (keyCode == 7 && GameCanvas.screenMode == 22) || keyCode == 36 || keyCode == 42 || keyCode == 47 || keyCode == 35)
		{
			labelY = doubleGap >> 1;
		}
		drawLabel(textSprites[3], 5, text, 120, labelY + lineH, 17);
	}
	
	private static void drawItemDescription() throws Exception
	{
		// Column 2 is the description string id; zero or below shows nothing, and screen 36 shows
		// string 279 instead.
		if (stageTable[menuStack[stackTop]][2] > 0)
		{
			String desc = GameCanvas.getString(stageTable[menuStack[stackTop]][2]);
			if (keyCode == 36)
			{
				drawCredits();
				return;
			}
			drawMessage(desc);
		}
	}
	
	/**
	 * Draws the entry centred in a box the size of the whole screen.
	 */
	private static void drawEntryAt(int i, int yPos) throws Exception
	{
		if (stageTable[i][1] == -1)
			return;
		String label;
		if (stageTable[i][1] == -2)
			label = getEntryLabel(i);
		else
			label = GameCanvas.getString(stageTable[i][1]);
		drawLabelBox(textSprites[2], 0, label, GameCanvas.getScreenWidth() >> 1, yPos, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight(), 0, 17);
	}
	
	private static void drawAlignedEntry(int i, int y, int align) throws Exception
	{
		if (stageTable[i][1] == -1)
			return;
		String label;
		if (stageTable[i][1] == -2)
			label = getEntryLabel(i);
		else
			label = GameCanvas.getString(stageTable[i][1]);
		drawLabel(textSprites[2], align, label, GameCanvas.getScreenWidth() >> 1, y, 17);
	}
	
	/**
	 * Row 108 is never drawn. Column-0 types 5 and 6 appear only when their Inventory check
	 * passes; they are shown upper-cased and may scroll. On screen 96 a non-blank customLabels[i -
	 * 142] replaces the string, so row 143 reads customLabels[1]. Rows drawn there must be at
	 * least 142.
	 */
	private static void drawSelectableItem(int i, int y, int align) throws Exception
	{
		if (stageTable[i][1] == -1)
			return;
		if (i == 108)
			return;
		boolean scrollable = false;
		String text = null;
		if (stageTable[i][1] == -2)
		{
			if (stageTable[i][0] == 5)
			{
				if (!Inventory.isEntryAvailable())
					return;
				text = GameCanvas.getString(8).toUpperCase();
				scrollable = true;
				bonusCount = y;
				infoText = text;
			}
			else if (stageTable[i][0] == 6)
			{
				if (!Inventory.isAltEntryAvailable())
					return;
				text = GameCanvas.getString(21).toUpperCase();
				scrollable = true;
			}
			else
			{
				text = getEntryLabel(i);
			}
		}
		else
		{
			if (keyCode == 96 && customLabels[i - 142].trim().length() > 0)
				text = customLabels[i - 142].trim();
			else
				text = GameCanvas.getString(stageTable[i][1]);
		}
		drawTextBox(text, y, align, scrollable);
	}
	
	private static void drawItemHeader(int i, int y) throws Exception
	{
		if (stageTable[i][1] == -1)
			return;
		String label;
		if (stageTable[i][1] == -2)
			label = getEntryLabel(i);
		else
			label = GameCanvas.getString(stageTable[i][1]);
		int screenW = GameCanvas.getScreenWidth();
		int rightX = screenW - (screenW >> 4);
		textSprites[2].measure(label);
		drawLabel(textSprites[3], 0, label, 32, y, 20);
		menuSprites[2].paint(GameCanvas.mainGraphics, 14, rightX - 10, y, 0);
	}
	
	/**
	 * A scrollable label always uses alignment 3. Its clip box starts at x 32, or at screenWidth /
	 * 16 on screen 1, and is 176 wide. A 200-wide label overflows by 24, so it is clipped and
	 * drawn at 32 - bottomY. Otherwise the label is centred. The full-screen clip is restored
	 * afterwards.
	 */
	private static void drawTextBox(String text, int y, int align, boolean scrollable) throws Exception
	{
		Sprite marquee = textSprites[3];
		marquee.measure(text);
		if (scrollable)
		{
			align = 3;
		}
		int clipLeft = 32;
		if (keyCode == 1)
		{
			clipLeft = (GameCanvas.getScreenWidth() >> 4) + 0;
		}
		marquee.measure(text);
		int visibleW = 176;
		int textW = Sprite.lastTextWidth - visibleW;
		// Text wider than the box is clipped and drawn shifted by the scroll offset
		if (scrollable && textW > 0)
		{
			GameCanvas.setClipRect(clipLeft, 0, visibleW, GameCanvas.getScreenHeight());
			drawLabel(marquee, align, text, clipLeft - bottomY, y + 0, 20);
			GameCanvas.setClipRect(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
		}
		else
		{
			drawLabel(marquee, align, text, GameCanvas.getScreenWidth() >> 1, y + 0, 17);
		}
	}
	
	/**
	 * Alignment 1 marks the selected row, so the cursor is painted before the label to sit behind
	 * it.
	 */
	private static void drawCenteredEntry(int idx, int y, int align) throws Exception
	{
		if (stageTable[idx][1] == -1)
			return;
		String label;
		if (stageTable[idx][1] == -2)
			label = getEntryLabel(idx);
		else
			label = GameCanvas.getString(stageTable[idx][1]);
		textSprites[2].measure(label);
		if (align == 1)
			drawCursorAt(y);
		drawLabelBox(textSprites[2], align, label, GameCanvas.getScreenWidth() >> 1, y, GameCanvas.getScreenWidth() - 10, 28, 0, 3);
	}
	
	/**
	 * Appends the live setting to the label as " < value > ", chosen by the row's string id. For
	 * example, difficulty2 = 1 reads string 16, and gameState[5] = 1 reads string 248. The card
	 * fields show one-based. Unlisted ids get an empty value.
	 */
	private static void drawValueEntry(int idx, int y, int align) throws Exception
	{
		if (stageTable[idx][1] == -1)
			return;
		String label;
		if (stageTable[idx][1] == -2)
			label = getEntryLabel(idx);
		else
			label = GameCanvas.getString(stageTable[idx][1]);
		textSprites[3].measure(label);
		String value;
		switch (stageTable[idx][1])
		{
			case -2:
				value = getEntrySuffix(idx);
				break;
			case 14:
				value = " < " + GameCanvas.getString(15 + difficulty2) + " >";
				break;
			case 15:
				value = " < " + (fastMode ? GameCanvas.getString(20) : GameCanvas.getString(21)) + " >";
				break;
			case 100:
				value = " < " + (fastMode ? GameCanvas.getString(104) : GameCanvas.getString(105)) + " >";
				break;
			case 101:
				value = " < " + (soundEnabled ? GameCanvas.getString(104) : GameCanvas.getString(105)) + " >";
				break;
			case 104:
				value = " < " + (fastMode ? GameCanvas.getString(109) : GameCanvas.getString(110)) + " >";
				break;
			case 105:
				value = " < " + (soundEnabled ? GameCanvas.getString(109) : GameCanvas.getString(110)) + " >";
				break;
			case 236:
				value = " < " + (inputLength == 0 ? GameCanvas.getString(237) : GameCanvas.getString(238)) + " >";
				break;
			case 240:
				value = " < " + GameCanvas.getString(247 + gameState[5]) + " >";
				break;
			case 241:
				value = " < " + GameCanvas.getString(249 + gameState[1]) + " >";
				break;
			case 242:
				value = " < " + difficulty + " >";
				break;
			case 427:
				value = " < " + (Actor2.isEnabled(leftKey) ? GameCanvas.getString(433) : GameCanvas.getString(434)) + " >";
				break;
			case 428:
				value = " < " + (cardSlotX + 1) + " >";
				break;
			case 429:
				value = " < " + (cardSlotY + 1) + " >";
				break;
			case 430:
				value = " < " + (cardFlag + 1) + " >";
				break;
			default:
				value = "";
				break;
		}
		// Alignment 3 shows the value without the arrow brackets
		if (stageTable[idx][3] == 3)
		{
			// " < 5 >" becomes "5".
			value = value.replace('<', ' ');
			value = value.replace('>', ' ');
			value = value.trim();
		}
		// A label and value are drawn one pixel lower than a value on its own.
		if (!"".equals(label))
			drawLabel(textSprites[3], align, label + " " + value, GameCanvas.getScreenWidth() / 2, y + 1, 17);
		else
			drawLabel(textSprites[3], align, value, GameCanvas.getScreenWidth() / 2, y, 17);
	}
	
	/**
	 * Returns the height the wrapped text takes beyond its first line: (fontHeight + lineGap) *
	 * (lines - 1), halved for multiline. fontHeight 12, lineGap 4 and 3 lines give 32, or 16 when
	 * multiline; it is 0 when textWidths is null. String id 50 goes through formatText rather than
	 * getString.
	 */
	private static int drawEntryRows(int mode, int y, int clipH, boolean multiline) throws Exception
	{
		Sprite font = textSprites[0];
		int cellW = font.fontHeight;
		int cellH = font.lineGap;
		int height = 0;
		String text = null;
		if (stageTable[mode][1] == -2)
			text = getEntryLabel(mode);
		else if (stageTable[mode][1] == 50)
			text = formatText(stageTable[mode][1]);
		else
			text = GameCanvas.getString(stageTable[mode][1]);
		int alignMode = 17;
		if (multiline)
		{
			alignMode = 3;
		}
		drawLabelBox(font, 0, text, GameCanvas.getScreenWidth() >> 1, y, clipH, GameCanvas.getScreenHeight() - y, 0, alignMode);
		if (textWidths != null)
		{
			height = (cellW + cellH) * (textWidths[0] - 1);
			if (multiline)
				height = height >> 1;
		}
		return height;
	}
	
	/**
	 * Draws textBuffer centred in a 150-wide box with a black fill and a white outline one pixel
	 * higher; on a 240-wide screen the box starts at x 45. When highlighted, the text is measured
	 * and a marker is placed 2 pixels past its right end: (240 + 60) / 2 + 2 = 152 for 60-pixel
	 * text.
	 */
	private static void drawHeaderBox(int y, boolean highlighted) throws Exception
	{
		int cellW = textSprites[0].fontHeight;
		int cellH = textSprites[0].lineGap;
		GameCanvas.setDrawColor(0);
		GameCanvas.fillRect(GameCanvas.getScreenWidth() - 150 >> 1, y, 150, cellW + cellH + 1);
		GameCanvas.setDrawColor(0xffffff);
		GameCanvas.drawRect(GameCanvas.getScreenWidth() - 150 >> 1, y - 1, 150, cellW + cellH + 1);
		int textY = y + (cellH >> 1);
		drawLabel(textSprites[0], 0, textBuffer.toString(), GameCanvas.getScreenWidth() >> 1, textY + 0, 17);
		textSprites[0].measure(textBuffer.toString());
		if (highlighted)
		{
			int markerX = (GameCanvas.getScreenWidth() + Sprite.getTextWidth() >> 1) + 2;
			int markerY = textY + 3;
			drawMarker(markerX, markerY, textSprites[0].fontHeight - 6);
		}
	}
	
	/**
	 * Flanks the item with arrows placed from the most recent text measurement. With width 240 and
	 * text 100, they sit at 63 and (240 + 100 + 7) / 2 = 173.
	 */
	private static void drawTabbedEntry(int idx, int y, int align) throws Exception
	{
		drawSelectableItem(idx, y, align);
		drawArrow(0, (GameCanvas.getScreenWidth() - Sprite.getTextWidth() >> 1) - 7, y + (textSprites[2].lineGap >> 2), 7, 0xffffff);
		drawArrow(1, GameCanvas.getScreenWidth() + Sprite.getTextWidth() + 7 >> 1, y + (textSprites[2].lineGap >> 2), 7, 0xffffff);
	}
	
	/**
	 * Language list: the selected entry's title goes at the top, and the rows start at
	 * screenHeight / 4, stepping by fontHeight + lineGap of textSprites[3]. Only the row equal to
	 * cursorEntry gets alignment 1.
	 */
	private static void drawMenuItems() throws Exception
	{
		Sprite headerSprite = textSprites[3];
		int cellW = headerSprite.fontHeight;
		int cellH = headerSprite.lineGap;
		if (GameScreen.needsRedraw)
		{
			drawScreenBackdrop();
			drawLabel(textSprites[2], 0, labels2[(cursorEntry << 1) + 1], GameCanvas.getScreenWidth() >> 1, GameCanvas.getScreenHeight() >> 4,
					17);
			drawSelections();
			int rowY = GameCanvas.getScreenHeight() >> 2;
			for (int i = 0; i < dataFiles.length; i++)
			{
				int isSelected = 0;
				if (cursorEntry == i)
					isSelected = 1;
				drawTextBox(labels2[i << 1], rowY, isSelected, false);
				rowY += cellW + cellH;
			}
			GameScreen.needsRedraw = false;
		}
	}
	
	/**
	 * Repaints only the marker's rectangle at x 213, y costA, sized to frame 12 plus padding. The
	 * background is restored first so the blink leaves no trace, and the cursor is redrawn when
	 * cursorEntry is 2. The clip is reset to the full screen before returning.
	 */
	private static void drawPopup() throws Exception
	{
		if (costA != -1 && continueAllowed)
		{
			int cellW = textSprites[2].fontHeight;
			int cellH = textSprites[2].lineGap;
			int pw = menuSprites[2].getFrameWidth(12) + 1;
			int ph = menuSprites[2].getFrameHeight(12) + 3;
			GameCanvas.mainGraphics.setClip(213, costA, pw, ph);
			GameCanvas.mainGraphics.drawImage(background, 0, 0, 0);
			if (cursorEntry == 2)
				uiSprites[18].paint(GameCanvas.mainGraphics, 9, GameCanvas.getScreenWidth() / 2 + 0, costA + (cellW - cellH >> 1) + 0, 0);
			// Blinking marker
			if (!isTickDue(500))
				menuSprites[2].paint(GameCanvas.mainGraphics, 12, 213, costA + 0, 0);
			GameCanvas.mainGraphics.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
		}
	}
	
	private static void drawCredits() throws Exception
	{
		drawMessage(GameCanvas.getString(279));
	}
	
	/**
	 * Lays out five slots of frame width w with w/4 gaps, centred. For w 20 on a 240 screen the
	 * total is 100, so the slots are drawn at 80, 105, 130, 155 and 180. Slots from pendingIdx
	 * onward show battleSprites[4] frame 3. Earlier slots show frame rank*4 + suit, skipped when
	 * it is negative, so cards needs that many entries.
	 */
	private static void drawSlotRow(int y, Cell[] cards, int pendingIdx) throws Exception
	{
		if (GameScreen.needsRedraw)
		{
			int midY = y + (menuSprites[1].getFrameHeight(0) >> 1);
			int iconW = menuSprites[1].getFrameWidth(0) * 5;
			iconW += (menuSprites[1].getFrameWidth(0) >> 2) * 4;
			int startX = (GameCanvas.getScreenWidth() - iconW >> 1) + (menuSprites[1].getFrameWidth(0) >> 1);
			for (int slot = 0; slot < 5; slot++)
			{
				if (slot >= pendingIdx)
				{
					battleSprites[4].paintTransformed(GameCanvas.mainGraphics, 3, startX, midY, 0, 0, 0);
				}
				else
				{
					int slotFrame;
					if ((slotFrame = cards[slot].rank * 4 + cards[slot].suit) >= 0)
						menuSprites[1].paintTransformed(GameCanvas.mainGraphics, slotFrame, startX, midY, 0, 0, 0);
				}
				startX += menuSprites[1].getFrameWidth(0) + (menuSprites[1].getFrameWidth(0) >> 2);
			}
		}
	}
	
	/**
	 * Mode false draws strings 282..284 as wrapped boxes, each followed by a rank line and a
	 * five-card row. Mode true starts one line lower and draws strings 285..290, each as a left
	 * label and a right-aligned value, stepping two lines per row.
	 */
	private static void drawStatsPanel(int y, boolean mode) throws Exception
	{
		int cellW = textSprites[0].fontHeight;
		int cellH = textSprites[0].lineGap;
		int startRow = 0;
		int baseIndex;
		int lineCount;
		if (!mode)
		{
			baseIndex = 282;
			lineCount = 3;
		}
		else
		{
			y += cellW + cellH;
			baseIndex = 285;
			lineCount = 6;
		}
		for (int elemIdx = startRow; elemIdx < lineCount; elemIdx++)
		{
			String text = formatText(baseIndex + elemIdx);
			if (lineCount == 6)
			{
				drawLabel(textSprites[0], 0, text, cellW + 0, y, 20);
				String suffix = "";
				switch (baseIndex + elemIdx)
				{
					case 285:
						suffix = suffix + statTotal;
						break;
					case 286:
						suffix = suffix + clearRate + "%";
						break;
					case 287:
						suffix = suffix + critPct + "%";
						break;
					case 288:
						suffix = suffix + focusIndex + "%";
						break;
					case 289:
						suffix = suffix + currentHp + "%";
						break;
					case 290:
						suffix = suffix + bonusCount2 + "%";
						break;
					default:
						break;
				}
				drawLabel(textSprites[0], 2, suffix, GameCanvas.getScreenWidth() - (cellW + 0), y, 24);
				y += cellW + cellH << 1;
			}
			else
			{
				drawLabelBox(textSprites[0], 0, text, GameCanvas.getScreenWidth() >> 1, y, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight() - y, 0,
						17);
				y += (cellW + cellH) * textWidths[0] + 0;
			}
			// Reached only in mode false. The rank text is string 194 + (10 - score) when 10 -
			// score is 0..9: bestTotal 3 gives string 201, and a score of 0 shows no text.
			if (baseIndex + elemIdx == 282 || baseIndex + elemIdx == 284 || baseIndex + elemIdx == 283)
			{
				int pct;
				if (baseIndex + elemIdx == 283)
				{
					pct = 10 - bigBlind;
				}
				else if (baseIndex + elemIdx == 282)
				{
					pct = 10 - bestTotal;
				}
				else
				{
					pct = 10 - bestTimeB;
				}
				if (pct < 10 && pct >= 0)
					drawLabel(textSprites[0], 0, GameCanvas.getString(194 + pct), GameCanvas.getScreenWidth() >> 1, y, 17);
				y += cellW + cellH;
				int ty = y + (menuSprites[1].getFrameHeight(0) >> 1);
				int spriteW = menuSprites[1].getFrameWidth(0) * 5;
				spriteW += (menuSprites[1].getFrameWidth(0) >> 2) * 4;
				int slotX = (GameCanvas.getScreenWidth() - spriteW >> 1) + (menuSprites[1].getFrameWidth(0) >> 1);
				// Palette 1 marks a row with no valid rank; its cards are replaced by part 1 of
				// frame 0.
				if (pct < 10 && pct >= 0)
					menuSprites[1].setPalette(0);
				else
					menuSprites[1].setPalette(1);
				for (int slotIdx = 0; slotIdx < 5; slotIdx++)
				{
					int cardFrame;
					if (baseIndex + elemIdx == 283)
						cardFrame = handRanks[slotIdx] * 4 + handSuits[slotIdx];
					else if (baseIndex + elemIdx == 282)
						cardFrame = bestValues[slotIdx] * 4 + ammoCounts[slotIdx];
					else
						cardFrame = bestValuesB[slotIdx] * 4 + bestValuesB2[slotIdx];
					if (cardFrame >= 0 && menuSprites[1].palette == 0)
						menuSprites[1].paintTransformed(GameCanvas.mainGraphics, cardFrame, slotX, ty + 0, 0, 0, 0);
					else
						menuSprites[1].paintPart(GameCanvas.mainGraphics, 0, 1, slotX, ty + 0, 0, 0, 0);
					slotX += menuSprites[1].getFrameWidth(0) + (menuSprites[1].getFrameWidth(0) >> 2);
				}
				y += menuSprites[1].getFrameHeight(0) + cellH + 0;
			}
		}
	}
	
	/**
	 * Draws the statistics screen once per redraw request, putting the header at screenHeight / 4
	 * - 2 * fontHeight + 11; height 320 and fontHeight 12 give 67. Screen 4 uses the bare
	 * background instead of the layered backdrop.
	 */
	private static void drawFrame(boolean flag) throws Exception
	{
		if (GameScreen.needsRedraw)
		{
			int cellW = textSprites[0].fontHeight;
			int headerY = (GameCanvas.getScreenHeight() >> 2) - (cellW << 1) + 11;
			if (keyCode != 4)
				drawScreenBackdrop();
			else if (keyCode == 4)
				GameCanvas.mainGraphics.drawImage(background, 0, 0, 0);
			drawSelections();
			drawCredits();
			drawStatsPanel(headerY, flag);
			GameScreen.needsRedraw = false;
		}
	}
}
