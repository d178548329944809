/*
 * Static state and drawing routines for a game screen. A small state machine keyed on inputPhase
 * is set by setState and advanced by updateState, and it draws either a bottom message strip or a
 * paged info screen over a cached background image. Info screens show a preview sprite loaded
 * lazily from a resource pack, headings, option lines and scrollable text split into nine-line
 * pages. A second group of methods tallies results into stats, keeps best and ranking records, and
 * derives display percentages. All state lives in shared static fields, so setState must run
 * before updateState for a phase's fields to be initialised.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas
{
	public static boolean paused;

	/**
	 * Indexed by player.level in drawScreen when not on a bonus stage, so the level must stay
	 * within 0..7.
	 */
	static int[] colorPalette = {0x18B070, 0xA01010, 0x18B070, 0x305098, 0xA07840, 0xA01010, 0xA01010, 0x305098};
	static int colorIndex = 0;

	// sprites
	static Sprite[] battleSprites;
	static Sprite[] overlaySprites;
	static Sprite[] textSprites;
	static Sprite[] dialogSprites;

	public static byte inputPhase;
	public static byte blindLevel;
	public static Battle player;
	public static Actor2 player2;

	public static String message;
	public static boolean needsRedraw;
	public static boolean busy3;
	static int maxLevel;

	static int bossHp;
	static int bossPhase;
	public static byte difficulty3;

	public static int elapsed;
	public static int coins;
	public static int score;
	public static int ammo;
	public static boolean exitRequested;

	// statistics and best results
	public static int[] stats;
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
	public static int attackPower;
	public static int averageRate;

	public static boolean isTutorial;
	public static boolean blocked;

	/**
	 * The bit with value 8 asks drawTitleScreen to repaint the cached background, and it clears
	 * the bit afterwards.
	 */
	static int dirtyFlags = 1;

	/**
	 * moveCursor treats 1 or 8 as page up and 2 or 14 as page down.
	 */
	static int lastKey;

	static int frame = 0;
	public static int shakeCount;
	static int layoutCount;
	static int animatedCount;

	public static short[] textWidths;
	static int cardRowId;
	static int fadeB;
	/**
	 * Layouts are 240 pixels wide and placed at an offset of centerX - 120, which is 0 at the
	 * default 120.
	 */
	static int centerX = 120;
	static int fadeSteps;
	static int exitFrames;
	static int delay2;

	public static int bonusCount3 = 0; // current page of the scrolled text
	public static int itemCount2; // number of pages

	// cached background and its graphics
	protected static Image background;
	protected static Graphics screenGraphics;

    public static boolean bannerShown = false;

    public static Sprite[] uiSprites;

	// calculates the number of pages of a text
	private static int countPages(int menu)
	{
		// Recounting always returns to the first page.
		bonusCount3 = 0;
		// Menu 2 shares text with menu 4, so it reads text 310 instead of 308.
		if (menu == 2)
			menu += 2;
		
		String txt = GameCanvas.getText (306 + menu);

		// The first element of the wrapped result is used as the line count; for example, 20 lines
		// give 2 full pages plus a remainder, so 3 pages.
		short[] wrapped = textSprites[0].wrapText(txt, 165, 160);
		int size = wrapped[0];
		int pages = size / 9; // nine lines per page
		if (size % 9 != 0)
		pages += 1;
		
		return pages;
	}
	// handles cursor moves
	private static void moveCursor(int menu) throws Exception
	{
		if (menu < 2)
		{
			dialogSprites[0 + menu].getFrameWidth(
					dialogSprites[0 + menu].getFrameId(9, 0));
		} else
		{
			dialogSprites[0 + menu - 2].getFrameWidth(
					dialogSprites[0 + menu - 2].getFrameId(9, 0));
		}

		String txt = GameCanvas.getText(306 + menu);

		// move cursor up
		if ( (lastKey == 1) || (lastKey == 8))
		{
			// Going up needs an earlier page; the upper bound also keeps an out-of-range page from
			// moving.
			if ((bonusCount3 > 0) && (bonusCount3 < itemCount2))
			{
				bonusCount3--;
			}
		} else // move down
		if ( (lastKey == 2) || (lastKey == 14))
		{
			// Going down stops at the last page, itemCount2 - 1; with 3 pages the page goes 0, 1,
			// 2 and then stays at 2.
			if ((bonusCount3 >= 0) && (bonusCount3 < itemCount2 - 1))
			{
				bonusCount3++;
			}
		}
		drawItems(txt, bonusCount3, itemCount2);
	}
	// draws the text and arrows
	private static void drawItems(String txt, int page, int size) throws Exception
	{
		// The up arrow at y 55 appears only when an earlier page exists, and the down arrow at y
		// 220 only when a later one does.
		if ((page > 0) && (page < size))
			drawArrow(2, 92, 55, 7, 0xffffff);
		if ((page >= 0) && (page < size - 1))
			drawArrow(3, 92, 220, 7, 0xffffff);

		drawTextPage(textSprites[0], 0, txt, 5, 70, 165, 160, page * 9, 9, 20);
	}
	// updates the current state
	private static void updateState(boolean reset) throws Exception
	{
        // No phase advances while busy3 or blocked is set.
        if (busy3 || blocked)
		{
			return;
		}

		switch (inputPhase)
		{
			case 0:
				// Phase 0 recounts the pages for delay2 and moves the strip offset to 0.
				itemCount2 = countPages(delay2);
				ammo = 0;
				exitRequested = true;
				drawScreen(null, reset);
				break;

			case 1:
				drawScreen(message, reset);
				break;

			// exitFrames 0, 2 and 3 advance here, and 5 also requests exit; 1 and 4 are not
			// advanced here. On a 320-pixel screen, fadeSteps becomes 40 + 4 line heights.
			case 5:
				int height = textSprites[0].lineHeight;
				if ( (exitFrames == 0) || (exitFrames == 3) ||	(exitFrames == 2))
				{
					fadeSteps = (GameCanvas.getScreenHeight() >> 3) + height * 4;
					exitFrames++;
				} else if (exitFrames == 5)
				{
					fadeSteps = (GameCanvas.getScreenHeight() >> 3) + height * 4;
					exitFrames++;
					exitRequested = true;
				}
				// drawPage draws option lines while exitFrames is below 3, and the scrolled text
				// from 3 on.
				drawPage(delay2);
				break;

			case 3:
				// Phase 3 parks the strip offset at -80.
				ammo = -80;
				exitRequested = true;
				break;
		}
	}

	// draws screen depending on the state
	private static void drawScreen(String txt, boolean reset)
			throws Exception
	{
		
		// background
		if (reset)
		{
			// A reset repaints the 65-pixel strip at y 255, using the bonus palette or the colour
			// for the level.
			if (player.bonusStage)
				graphics.setColor(Palette.colors[colorIndex]);
			else
				graphics.setColor(colorPalette[player.level]);

			graphics.fillRect(0, 255, 240, 65);
		}

		// ammo serves as the sprite's x position, so setState's -80 or 0 decides where the strip
		// is drawn.
		battleSprites[9].drawAnimation(
				graphics,
				0,
				ammo,
				getScreenHeight(),
				0,
				0,
				20);

		if (txt != null)
		{
			// The text area starts right of frame 0 of the sprite and takes the remaining width.
			drawText(
					txt,
					battleSprites[9].getFrameWidth(0),
					250,
					getScreenWidth() - battleSprites[9].getFrameWidth(0),
					70,
					0,
					3);
		}

	}

	// sets new game state
	private static void setState(byte state, String msg)
	{
		// Each state resets the fields its phase uses; inputPhase is assigned afterwards even for
		// values with no case.
		switch (state)
		{
			case 0:
				message = msg; // text
				ammo = -80;
				exitRequested = false;
				break;
			case 1:
				elapsed = 0;
				message = msg; // text
				ammo = 0;
				break;
			case 3:
				needsRedraw = true;
				ammo = 0;
				exitRequested = false;
				break;
			case 5:
				elapsed = 0;
				exitFrames = 0;
				// For a 320-pixel screen this gives 320 - 40 - 15 = 265.
				fadeSteps = GameCanvas.getScreenHeight() - (GameCanvas.getScreenHeight() >> 3) - 15;
				exitRequested = false;
				break;
		}
		inputPhase = state;
	}

	// draws the item's heading texts
	private static void drawDetail(int item) throws Exception
	{
		Sprite lightning = uiSprites[18];

		int mW = GameCanvas.getScreenWidth();
		int centerX2 = centerX - 120;
		
		graphics.setClip(centerX2, 0, mW, getScreenHeight() );
		lightning.setPalette(1);
		lightning.drawAnimation(graphics, 8, centerX, 21, 0, 0, 0);

		graphics.setClip(centerX2, 0, mW, getScreenHeight() );

		// get texts
		String items = GameCanvas.getText(251 + item * 5 + 0);
		int p;
		// The first newline becomes two spaces so the heading fits on one line.
		if ( (p = items.indexOf("\n")) != -1 )
			items = items.substring(0, p) + "  " + items.substring(p + 1);
		String creator = GameCanvas.getText(251 + item * 5 + 3);

		// display text
		drawLabel(textSprites[3], 2,
			items, centerX2 + 3, 36, 36);
		drawLabel(textSprites[0], 0,
			creator, mW - 3, 25, 24);
	}

	// draws text
	private static void drawOptions(int item) throws Exception
	{
		// Despite the names, width holds the line height and height holds the line spacing.
		int width = textSprites[0].lineHeight;
		int height = textSprites[0].lineSpacing;

		int y = fadeSteps + width * 4 - 48;
		int mW = centerX - width * 2 - 27;

		for (int i = 1; i < 5; i++)
		{
			// The loop visits entries 1, 2 and 4, each drawn as a label from 246 + i followed by
			// its body text.
			if (i == 3)
				i++; // entry 3 is skipped

			drawLabel (textSprites[0], 2, 
				GameCanvas.getText (246 + i), mW, y, 20);

			y += width + height;

			drawLabelAligned ( 
				textSprites[0], 0, 
				GameCanvas.getText (251 + item * 5 + i), mW, y, getScreenWidth () - mW, 
				(GameCanvas.getScreenHeight () << 1) / 3, 0, 20 );

			// The advance uses textWidths[0] as it stands after the drawLabelAligned call.
			y += (width + height) * (textWidths[0] + 1); 
		}
	}

	private static void drawPreview(int item) throws Exception
	{
		// prepare
		if (dialogSprites[0 + item] == null)
		{
			// load from the resource pack
			GameCanvas.openPack("/12");
			dialogSprites[0 + item] = createSprite(0 + item, 0);
			GameCanvas.closePack();
			return;
		}
		
		// determine dimensions
		int y = 42;
		// The frame's height and width are swapped into these names, and the preview is placed 2
		// pixels from the right edge.
		int width = dialogSprites[0 + item].getFrameHeight(dialogSprites[0 + item].getFrameId(9, 0));
		int height = dialogSprites[0 + item].getFrameWidth(dialogSprites[0 + item].getFrameId(9, 0));
		int x = GameCanvas.getScreenWidth() - height - 2;

		graphics.setClip(x, y, height, width);

		// display preview sprite
		dialogSprites[0 + item].drawAnimationFrame(graphics, 9, 0, x + 0, y + width / 2, 0);

		graphics.setColor(0xffffff);
		// The outline is drawn on the last pixel row and column inside the clip.
		graphics.drawRect(x, y, height - 1, width - 1);
	}

	private static void clearPreview(int item)
	{
		// Dropping the sprite makes the next drawPreview load it again from the pack.
		dialogSprites[0 + item] = null;
	}

	// draws the cached background and the preview
	private static void drawTitleScreen(int item) throws Exception
	{
		int mW = centerX;

		Sprite rays2 = overlaySprites[6];
		Sprite lightning = uiSprites[18];

		lightning.setPalette(1);

		// redraw the cached background when flagged
		if ( (dirtyFlags & 8) == 8)
		{
		
			rays2.setPalette(0);
			rays2.drawFrame(screenGraphics, 0, GameCanvas.getScreenWidth() >> 1,GameCanvas.getScreenHeight() / 2, 0);
			lightning.drawFrame(screenGraphics, 6, mW, 34, Graphics.HCENTER);
			screenGraphics.setColor(0x000000);
			screenGraphics.fillRect(mW - 120, 35, 240, 208);
			lightning.drawFrame(screenGraphics, 7, mW, 229, Graphics.HCENTER);
			
			screenGraphics.setClip(0, 0, getScreenWidth(), background.getHeight());
			dirtyFlags &= ~8;	
		}

		graphics.drawImage(background, 0, 0, 0);

		graphics.setClip(0, 0, GameCanvas.getScreenWidth (), 35);

		// A preview is drawn only for items 0 to 4 in phase 5, using the item before drawPage maps
		// 2 to 4.
		if ( (item != -1) && (item < 5) && 	(inputPhase == 5))
		{
			drawPreview(item);
		}
		
		graphics.setClip(0, 0, GameCanvas.getScreenWidth (), GameCanvas.getScreenHeight ());
		
	}

	// draw info screen
	private static void drawPage(int item) throws Exception
	{
		drawTitleScreen(item);

		// Item 2 shares detail texts with item 4, but only after the title screen has used the
		// unmapped value.
		if (item == 2)
		item += 2;

		if ((item != -1) && (item < 5) && (inputPhase == 5))
		{

			drawDetail(item);

			GameCanvas.setClipArea(0, 45, 240, 205);
			if (exitFrames < 3)
			{
				drawOptions(item);
			} else
			{
				moveCursor(item);
			}
			GameCanvas.setClipArea(0, 0, GameCanvas.getScreenWidth (), GameCanvas.getScreenHeight ());

		}

		// The bottom sprite is always drawn at x 0 on this screen.
		battleSprites[9].drawAnimation(graphics, 0, 0, GameCanvas.getScreenHeight (),0, 0, 20);
	}
	
	// counts the result by its type
	private static void tallyResult()
	{
		// Each result type bumps one counter plus the total in stats[14]; type 6 returns before
		// the total. Type 0 is split by difficulty3.
		switch (player2.resultType)
		{
			case 0:
				if (difficulty3 != 0)
					stats[5]++;
				else
					stats[6]++;
				break;
			case 1:
				stats[4]++;
				break;
			case 2:
				stats[3]++;
				break;
			case 3:
				stats[2]++;
				break;
			case 4:
				stats[1]++;
				break;
			case 5:
				stats[7]++;
				break;
			case 6:
				return;
		}
		stats[14]++;
	}

	// counts the cleared state
	private static void tallyStatus()
	{
		// Only state 3 with player2 not defeated counts as a clear in stats[10], split by
		// primaryCount and secondaryCount into stats 11 to 13.
		if (player.state == 3)
		{
			if (!player2.isDefeated())
			{
				stats[10]++;
				if (player.primaryCount == 0)
				{
					stats[11]++;
				}
				else
				{
					if (player.secondaryCount == 0)
						stats[12]++;
					else
						stats[13]++;
				}
			}
		}
	}

	// saves ranking A
	public static void storeRanking(int score, int time, int[] values, int[] texts)
	{
		// Keeps the highest score, and ties replace the record; values and texts must have at
		// least five entries.
		if (score < attackBase)
			return;
		
		attackBase = score;
		bigBlind = time;
		for (int i = 0; i < 5; i++)
		{
			handRanks[i] = values[i];
			handSuits[i] = texts[i];
		}
	}

	public static void storeRankingSecond(int score, int time, int[] values, int[] texts)
	{
		// Keeps the lowest score, and ties replace the record.
		if (score > ante)
			return;
		
		ante = score;
		bestTimeB = time;
		for (int i = 0; i < 5; i++)
		{
			bestValuesB[i] = values[i];
			bestValuesB2[i] = texts[i];
		}
	}

	// stores the hand if it beats the best one
	public static void storeBest(int score, int[] hand, int[] suits)
	{
		// Lower totals are rejected at once; equal scores fall back to compareHands, and the
		// record is replaced only when comp is negative.
		if (score < bestTotal)
			return;

		int comp;
		if ((comp = Battle.compareScores(bestTotal, score)) == 0)
			comp = Battle.compareHands(bestValues, hand, bestTotal);

		if (comp < 0)
		{
			bestTotal = score;
			for (int i = 0; i < 5; i++)
			{
				bestValues[i] = hand[i];
				ammoCounts[i] = suits[i];
			}
		}
	}

	// reset the results
	private static void resetStats()
	{

		for (int i = 0; i < stats.length; i++)
			stats[i] = 0;

		bestTotal = 0;

		for (int i = 0; i < 5; i++)
		{
			// -1 marks an empty slot in every record array.
			bestValues[i] = -1;
			ammoCounts[i] = -1;
		}

		attackBase = 0;
		bigBlind = 0;
		for (int i = 0; i < 5; i++)
		{
			handRanks[i] = -1;
			handSuits[i] = -1;
		}

		ante = 0;
		bestTimeB = 0;
		for (int i = 0; i < 5; i++)
		{
			bestValuesB[i] = -1;
			bestValuesB2[i] = -1;
		}
	}

	// calculates derived stats
	private static void computeStats()
	{
		animFrame = stats[0];
		if (stats[8] > 0)
		{
			// Integer division truncates: 3 of 8 gives 37.
			critPct = (stats[9] * 100) / stats[8];
			
		}
		else
		{
			critPct = 0;
		}
		if (stats[10] > 0)
		{
			clearRate = (stats[10] * 100) / stats[0];
		}
		else
		{
			clearRate = 0;
		}
		if (stats[10] > 0)
		{
			// Shares of clears; when truncation loses points, for example 1, 1 and 1 of 3 giving
			// 33 each for 99, the missing 1 goes to bonusCount2, making 34.
			currentHp = (stats[11] * 100) / stats[10];
			focusIndex = (stats[12] * 100) / stats[10];
			bonusCount2 = (stats[13] * 100) / stats[10];
			int total = currentHp + focusIndex + bonusCount2;
			// rounding correction up to 100 percent
			if (total < 100)
			{
				if (bonusCount2 > 0)
					bonusCount2 += (100 - total);
				else
					focusIndex += (100 - total);
			}
		}
		else
		{
			currentHp = 0;
			focusIndex = 0;
			bonusCount2 = 0;
		}
		attackPower = clearRate;
		if (stats[14] > 0)
		{
			int total14 = stats[14];
			// Type 4 results in stats[1] are excluded from the divisor; 6 wins over 12 remaining
			// results give 50.
			int losses =  total14 - stats[1];
			int wins = stats[4] + stats[5] + stats[6] + stats[7];
			if (losses > 0)
				averageRate = (wins * 100) / losses;
			else
				averageRate = 0;
		}
		else
		{
			averageRate = 0;
		}
	}
	
	// shows the result message
	private static void showMessage()
	{
		if (player.bonusStage)
		{
			// The text id is 15 + state - 3, so state 3 reads text 15; bonus stages place the
			// banner at a fixed position.
			showBannerAt(
					GameCanvas.getText(15 + (player.state - 3)), 16, 8,
					textSprites[4]);
		} else
		{
			showBanner(
					 GameCanvas.getText(15 + (player.state - 3)),
					textSprites[4]);
		}
		isTutorial = true;
	}

	private static void updateMessage2()
	{
		// Only states 3 to 5 show a banner, and isTutorial keeps it from being shown again each
		// frame.
		if ((player.state > 2) && (player.state < 6)) 
		{
			// shows the message once
			if (!isTutorial)
				showMessage();			

			if (!bannerShown)
			{
				// Once the banner is gone, the flag resets and the screen asks to exit.
				isTutorial = false;
				needsRedraw = true;
				exitRequested = true;
			} else
			{
				needsRedraw = true;
				exitRequested = false;
			}
		}
	}


}
