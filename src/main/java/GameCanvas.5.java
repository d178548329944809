import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Draws the card table screens through the shared static graphics. A screen that owns
 * needsFullRedraw clears it after its full paint, so later frames skip the repaint until the flag
 * is set again.
 */
public final class GameCanvas extends Canvas implements Runnable, GameListener {

	public static int gameMode = 1;

	/* Game state */
	static boolean paused2 = false;
	static int frameCount = 0;
	static boolean busy = false;

	/* Game objects */
	public static GameCanvas instance = null;
	public static Sprite2 smallFont;
	public static Sprite2 largeFont;
	static long lastTime;
	public static int currentSlot2;
	public static Graphics graphics;
	public static boolean needsFullRedraw;
	public static Player player;
	public static boolean bonusRound;
	public static int currentStep;
	public static int menuState;
	public static int cameraY;
	static int cursorIndex;
	static int labelIndex;
	static int activeIndex;
	static String scoreText;
	static int activeSeat;
	static int frameStep;
	static Sprite2 buttonLeft;
	static Sprite2 bottomIcon;
	static Sprite2 buttonDown;
	static Sprite2 badgeSprite;
	static Sprite2 boardImage = null;
	static Sprite2 buttonBack = null;
	static Sprite2 buttonFace = null;
	static Sprite2 buttonLabel = null;
	static Sprite2 buttonCancel;
	static Sprite2[] buttons = new Sprite2[5];
	static Sprite animator;
	static Sprite2[] cardImages = new Sprite2[4];
	static short[][] cardPixels = new short[4][];
	static byte[] cardWidths = new byte[4];
	static byte[] cardHeights = new byte[4];
	public static int keyPressCount = 0;
	static int previousState = -1;
	static int tickCount;
	boolean firstFrame = true;
	int currentScene = -1;
	static int previousScene = -1;
	static int dealCount;
	static boolean bossAlive;
	static boolean bossEnraged;
	static int bestScore;
	static int selectedCard = -1;
	static int combo;
	public static int roundNumber = 0;

	/* Game data state */
	static int[] cardRanks = new int[5];
	static short[] cardSuits = new short[5];
	static byte currentSlot;
	static boolean dealDone;
	static byte activePlayer;
	static Player[] players;

	/* Game data arrays */
	static final int[] unitLimits = {2, 2, 2, 3, 4};
	static final int[] arrowIds;
	static final int[] edgeOffsets;
	static final int[] hitXs;
	static final int[] slotIdsC;
	static final int[] slotLabelX;
	static final int[] slotIconX;
	static final int[] slotIconY;
	static final int[] heightOffsets;
	static final int[] anchorX;
	static final int[] clipY;
	static final int[] clipW;
	static final int[] arrowXs;
	static final int[] arrowYs;
	static final int[] spriteY;
	static final int[] spriteW;
	static final int[][] boxTable;
	static final int[] hitYs;
	static final int[] hitX2s;
	static final int[] hitY2s;
	static final int[] bannerY;

	private static void drawResultScreen() {
		// The full paint runs once, when frameStep reaches 7 with a redraw pending. Before that,
		// the step shows a progress bar of frameStep out of 7.
		if ( frameStep >= 7 && needsFullRedraw && currentStep == 10 ) {
			drawBackground(1);
			largeFont.setPalette( 4 );
			graphics.translate( 0, 10 );
			largeFont.drawString( graphics, readText( 0, edgeOffsets[arrowIds[player.characterIndex]] ), 64, 11, Graphics.HCENTER );
			largeFont.drawString( graphics, readText( 0, 218 ), 64, 22, Graphics.HCENTER );
			drawFramedBox( 5, 37, 118, 43, 2034791, 5854945 );
			drawGradientLine( 50, 80, 1, 2034791, 5854945 );
			smallFont.setPalette( 0 );
			smallFont.drawString( graphics, readText( 0, 308 + player.characterIndex ), 10, 42, Graphics.LEFT );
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
			graphics.translate( 0, -10 );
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
			largeFont.drawString( graphics, readText(0, edgeOffsets[labelIndex]), 64, 30, Graphics.HCENTER);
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
			n3 = array[currentSlot2];
		}
		else {
			n3 = players[currentSlot2].getChips();
		}
		largeFont.setPalette( 4 );
		if (n3 != 0) {
			drawFormattedValue(text = new StringBuffer().append("$").append(n3).toString(), n3);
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
					drawWeaponIcons();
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
					setClipRect( 0, 0, 128, 160 );
				}
				int n5;
				// These are the chip stack frames: below 75 gives frame 2, 75 to 149 gives frame
				// 1, and 150 and above gives frame 0. The same limits pick the badge tiles in
				// drawTurnMarkers.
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
				if (activePlayer == currentSlot2 && cameraY == 5 && !dealDone) {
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
					setClipRect( 0, 0, 128, 160 );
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
				if (activePlayer == currentSlot2 && cameraY == 5 && !dealDone) {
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
				if (!player.eliminated) {
					if (array != null) {
						n3 = array[activeIndex];
					}
					else {
						n3 = player.getChips();
					}
					if (n3 != 0) {
						if (b && (menuState == 5 || menuState == 10)) {
							setClipRect( 0, 47, 35, 30 );
							drawBackground( 0 );
							drawSlotIcons();
							setClipRect( 0, 0, 128, 160 );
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
						drawFormattedValue(text = new StringBuffer().append("$").append(n3).toString(), n3);
						int n4;
						if ((n4 = n3 / 10000) > 0) {
							text = new StringBuffer().append("$").append(n3 / 1000).append("K").toString();
						}
						if (activePlayer == activeIndex && cameraY == 5 && !dealDone) {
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
				if ((n6 = currentSlot2) == 4) {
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
					if (((activeSeat == n6 || menuState == 5 || menuState == 10 || menuState == 1 || menuState == 2 || menuState == 8 || frameCount > 0) && !player2.eliminated)) {
						if (array != null) {
							n3 = array[n6];
						}
						else {
							n3 = player2.getChips();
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
							drawFormattedValue(text = new StringBuffer().append("$").append(n3).toString(), n3);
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
							if (activePlayer == i && cameraY == 5 && !dealDone) {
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

	private static void drawTurnMarkers() {
		if (bonusRound) {
			if (players[activeIndex].bet != 0) {
				int n10 = boxTable[players[activeIndex].seat][0];
				int n11 = boxTable[players[activeIndex].seat][1];
				// Bet stacks: below 120 use tile 5, 120 to 239 use tile 4, and 240 and above use
				// tile 3. Taller tiles are raised by 1 or 6 pixels.
				if (players[activeIndex].bet < 120) {
					buttonBack.drawTile(graphics, 5, 74 + n10, 70 + n11, 0);
				}
				else if (players[activeIndex].bet >= 120 && players[activeIndex].bet < 240) {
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
			int n2 = currentSlot2 == 4 ? 0 : currentSlot2 + 1;
			while (n2 != currentSlot2) {
				Player player = players[n2];
				if (!player.eliminated) {
					if (player.getChips() >= 150) {
						badgeSprite.drawTile(graphics, 0, clipY[n], clipW[n], 0);
					}
					else if (player.getChips() >= 75) {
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
			drawPriceTags();
		}
		else {
			int i;
			int n = currentSlot2 == 4 ? 0 : currentSlot2 + 1;
			// This covers all five seats starting after currentSlot2, so currentSlot2 itself comes
			// at i = 4.
			for (i = 0; i < 5; ++i) {
				if (!players[n].eliminated) {
					if (players[n].folded) {
						buttons[i].setPalette(1);
					}
					else if (menuState != 5 && menuState != 16 || dealDone) {
						buttons[i].setPalette(0);
					}
					else {
						if (activePlayer != i) {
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

	private static void showScore(int score) {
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
			drawFormattedValue(scoreText, score);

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

	private static void drawWeaponIcons() {
		Player player = players[currentSlot2];
		// A rank of -1 marks an empty card. Two cards are used, or four when gameMode is 1, spaced
		// 15 pixels apart from x 63 to x 108.
		if (player.cardRanks[0] != -1 || player.cardRanks[1] != -1) {
			if (player.folded) {
				setClip3(3, 58, 140);
				setClip3(3, 73, 140);
				if (gameMode == 1) {
					setClip3(3, 88, 140);
					setClip3(3, 103, 140);
				}
			}
			else {
				setClip3(1, 58, 140);
				setClip3(1, 73, 140);
				if (gameMode == 1) {
					setClip3(1, 88, 140);
					setClip3(1, 103, 140);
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

	private static void drawPriceTags() {
		// Bets are not drawn in menu state 5.
		if (menuState != 5) {
			String text = new String();
			smallFont.setPalette(0);
			if (bonusRound) {
				if (buttonBack != null) {
					if (players[currentSlot2].bet != 0) {
						if (players[currentSlot2].bet < 120) {
							buttonBack.drawTile(graphics, 5, 63, 129, 0);
						}
						else if (players[currentSlot2].bet >= 120 && players[currentSlot2].bet < 240) {
							buttonBack.drawTile(graphics, 4, 63, 128, 0);
						}
						else {
							buttonBack.drawTile(graphics, 3, 63, 124, 0);
						}
						drawFormattedValue(text = new StringBuffer().append("$").append(players[currentSlot2].bet).toString(), players[currentSlot2].bet);
						smallFont.setPalette(1);
						smallFont.drawString(graphics, text, 54, 126, Graphics.HCENTER);
					}
					if (players[activeIndex].bet != 0) {
						int n5 = boxTable[players[activeIndex].seat][0];
						int n6 = boxTable[players[activeIndex].seat][1];
						drawFormattedValue(text = new StringBuffer().append("$").append(players[activeIndex].bet).toString(), players[activeIndex].bet);
						smallFont.setPalette(1);
						smallFont.drawString(graphics, text, 85 + n5 + 4, 70 + n6 - 6, Graphics.HCENTER);
					}
				}
			}
			else {
				int n7 = currentSlot2 == 4 ? 0 : currentSlot2 + 1;

				smallFont.setPalette(1);
				for (int i = 0; i < 5; ++i) {
					Player player = players[n7];
					if (!player.eliminated) {
						if (player.bet != 0) {
							drawFormattedValue( text = new StringBuffer().append( "$" ).append( player.bet ).toString(), player.bet );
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

	private static void drawUnitSlots() {
		if (bonusRound) {
			for (int i = 0; i < 5; ++i) {
				if (cardRanks[slotIdsC[i]] != -1) {
					// A card is drawn once cursorIndex passes its unitLimits entry, or when
					// nothing is animating. For example, slot 4 appears once cursorIndex exceeds
					// 4.
					if (cursorIndex > unitLimits[slotIdsC[i]] || !animator.animating) {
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
					if (cursorIndex > unitLimits[slotIdsC[j]] || !animator.animating) {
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

	private static void drawCursor() {
		// The cursor is hidden in menu states 1, 2 and 7.
		if (1 != menuState && menuState != 2 && 7 != menuState) {
			if (bonusRound) {
				if (currentSlot == currentSlot2) {
					buttonDown.drawTile( graphics, 6, 41, 113, 0 );
				}
				else {
					buttonDown.drawTile( graphics, 5, 48, 78, 0 );
				}
			}
			else {
				int n;
				int n2 = currentSlot2 == 4 ? 0 : currentSlot2 + 1;
				// The arrow index is the plain difference between currentSlot and the seat after
				// currentSlot2, with no wrap. For example, currentSlot2 = 4 and currentSlot = 3
				// give index 3.
				n = n2 > currentSlot ? n2 - currentSlot : currentSlot - n2;
				badgeSprite.drawTile( graphics, 10, arrowXs[n] - 2, arrowYs[n] - 2, 0 );
			}
		}
	}
}
