/*
 * Runs the menu and message-box front end of the game as one set of static routines that share
 * static fields. updateScreen is called once per frame: it reads the key for this frame into
 * lastKey, runs the blocking message overlay, then switches on keyCode to a per-screen routine,
 * and most of those routines end in handleGameKeys. applyChoice draws the yes/no message box and
 * acts on a confirm key by branching on the message id in friction and on keyCode. Menu depth is
 * kept in menuStack/stackTop. Save slots live in saveData and scoreTable, both indexed by
 * currentSlot. The card-pile routines share cardList, cardSprites and the animation timers.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so these routines pass data through fields, not parameters. keyCode picks
 * the screen branch in updateScreen, and lastKey holds the key polled this frame or a key that the
 * code injects itself.
 */
public final class GameScreen extends GameCanvas {

	static int frameCounter2;
	public static boolean autoScroll;
	public static boolean paused;

	static int cursorX2;
	static int cursorY;
	static int menuIndex;
	static Sprite[] battleSprites;
	static Sprite[] overlaySprites;
	static Sprite[] textSprites;
	static Sprite[] dialogSprites;
	public static boolean fastMode;
	public static boolean soundEnabled;
	public static int cursorIndex;

	/**
	 * Holds the yes/no choice shown in the message box. The navigation keys in applyChoice flip
	 * it, and any new key press resets it to false.
	 */
	public static boolean attackPending;
	public static StringBuffer textBuffer;
	public static byte inputLength;

	public static int[] gameState;
	public static int cameraY;
	public static int keyCode;
	public static int actionTimer;
	public static byte gameMode;
	public static byte dealerId;
	public static byte blindLevel;
	public static int score;
	public static int gems;
	public static Battle player;
	public static int callAmount;
	public static int energy;
	public static int costPaid;
	public static int costLimit;
	public static Actor2 player2;
	public static boolean flagP;
	public static int cursorX;
	public static String dialogText;
	public static boolean needsRedraw;
	public static boolean animating;
	public static int mode;
	public static boolean confirmed;
	public static boolean canContinue;
	public static boolean busy3;

	static int frameCounter = 0;
	static int animFrames;

	public static int keys;

	public static byte cardSlot = 0;
	public static byte cardCount = 0;
	public static byte cardLimit = 0;
	public static byte leftKey = -1;
	public static byte cardLevel = -1;
	public static byte cardSlotX = -1;
	public static byte cardSlotY = -1;
	public static byte cardFlag = -1;
	public static Sprite cardSprite = null;
	public static Sprite[] cardSprites;
	/**
	 * Shared by initCardPile, placeCard, updateCardPile and clearCardPile. It is null after
	 * clearCardPile until it is set again.
	 */
	static Animation cardList = null;

	public static int animTimer = 0;

	public static int bgOffsetY = 0;

	public static int runTotal;
	public static int attackBase;
	public static int[] bestValues;
	public static int[] ammoCounts;
	public static int bigBlind;
	public static int bigBlindLevel;
	public static int[] handRanks;
	public static int[] handSuits;
	public static int ante;
	public static int bestTimeB;
	public static int[] bestValuesB;
	public static int[] bestValuesB2;
	public static int resultBase;
	public static int resultExtra;
	public static int resultLimit;
	public static int attackPower;
	public static int averageRate;
	/**
	 * Holds one byte array per save slot, indexed by currentSlot (0 to 2). Fields are stored at
	 * fixed byte offsets, as loadSlotData shows.
	 */
	public static byte[][] saveData;
	public static boolean blocked;
	public static int actionCount;

	/** Deferred back-key pending. */
	static boolean backRequested = false;

	/** In-game menu ID stack. */
	static int[] menuStack;
	/** Current stack depth (index into menuStack). */
	static int stackTop;
	static int cursorEntry;
	static int entryCount;
	static int headerY;
	static int costA;
	static int bottomY;
	static int itemCount = 0;
	static int comboCount = 0;
	static int lastTextY = 0;
	static int bonusCount = 0;
	static int cheatLevel;
	static int boldCount;
	static int bufferB;
	static int animState;
	static int bufferD;
	static int bufferE;
	static int bufferF;
	static int bufferG;
	static int brightness;
	static int bufferI;
	static int bufferJ;
	static int blinkPhase;
	static int bufferL;
	/** Dirty flag bitmask (accumulated across ticks). */
	static int dirtyFlags = 1;
	public static String[] customLabels;
	public static int levelCount;
	/**
	 * Holds one int record per slot. Entries 5 to 22 store three best-result groups, each with a
	 * header word and five packed words, written by updateCardStats.
	 */
	public static int[][] scoreTable;
	public static int currentSlot = 0;
	static int lastKey;
	static int dealerSeat;
	static int friction;
	static int airDrag;
	static int bounce;
	static int elasticity;
	static int lastFrame;
	static int density;
	static int savedX;
	static int savedY;
	static int actionStep;
	static boolean canRetreat = false;
	public static String buildId;
	static boolean continueAllowed = true;
	static boolean flagU = false;
	static boolean exitPending = false;
	static int animatedCount;
	static int cardRowId;
	static boolean compactMode;
	public static boolean gameLoaded;
	public static boolean inBattle = false;
	public static boolean inMenu = false;
	public static boolean flagAd = false;
	public static boolean exitRequested2 = false;
	public static byte pendingAbility = -1;
	/**
	 * Nonzero only for the frame in which screen 3 asks drawTitle to repaint.
	 */
	private static int delayCounter;
	/** Background image. */
	protected static Image background;
	protected static Graphics screenGraphics;
	public static boolean bannerSmall = false;
	public static boolean hardMode;
	public static boolean allCleared;
	public static boolean aiPaused;
	public static int dialogPage;

	/**
	 * Draws the message box and handles its confirm / cancel input.
	 */
	private static void applyChoice() throws Exception {
		// friction, airDrag and bounce hold the ids of the body text and the two button texts. On
		// screens 89 to 91 the body goes through formatText and the buttons through
		// GameCanvas.getText; otherwise all three come from getString.
		if (keyCode != 89 && keyCode != 90 && keyCode != 91) {
			String wagerInfo = new StringBuffer().append("").append(getString(friction)).toString();
			showMessageBox(wagerInfo, getString(airDrag),
					getString(bounce), attackPending);
		} else {
			showMessageBox(formatText(friction), GameCanvas.getText(airDrag),
					GameCanvas.getText(bounce), attackPending);
		}
		drawSelections();
		// Screen 4 keeps animating set, so updateScreen's case 4 calls applyChoice again on later
		// frames. On other screens the box is drawn once and needsRedraw is cleared.
		if (keyCode == 4) {
			animating = true;
		} else {
			needsRedraw = false;
		}

		// These are the same up/down codes that the list screens use. Here they flip the yes/no
		// choice and force a repaint, and nothing else happens this frame.
		if (lastKey == 0x01 || lastKey == 0x02
				|| lastKey == 0x08 || lastKey == 0x0E) {
			attackPending = !attackPending;
			animating = true;
			needsRedraw = true;
			return;
		}

		// These are the confirm keys. lastKey is cleared at once so that no later code in the same
		// frame acts on the same press.
		if (lastKey == 0x12 || lastKey == 0x05 || lastKey == 0x0B) {
			lastKey = -1;

			// For message 335 with "yes" chosen, the saved game resumes only if saveData byte 375
			// matches gameState[4] and, when gameState[4] is 1, byte 388 equals currentSlot. Any
			// other mismatch returns to menu 0. Message 358, or 335 with "no", chains to message
			// 347 shown in dialog 35.
			if (friction == 335 || friction == 358) {
				if (attackPending && friction == 335) {
					if (saveData[currentSlot][375] == gameState[4]) {
						if (gameState[4] == 1
								&& saveData[currentSlot][388] != currentSlot) {
							switchMenu(0);
							needsRedraw = true;
						} else {
							resumeSavedGame();
						}
					} else {
						switchMenu(0);
						needsRedraw = true;
					}
					return;
				}
				setPendingCodes(347, 232, 233);
				openDialog(35);
				needsRedraw = true;
				return;
			} else if (friction == 347) {
				if (!attackPending) {
					stackTop -= 2;
					pushMenu(menuStack[stackTop]);
					needsRedraw = true;
					return;
				}
				saveData[currentSlot][369] = 0;
				redrawAll();
				stackTop--;
				if (getLabel(currentSlot).length() == 0) {
					textBuffer = new StringBuffer();
					inputLength = 0;
					pushMenu(54);
				} else {
					pushMenu(27);
				}
				needsRedraw = true;
				return;
			}

			if (attackPending) {
				switch (keyCode) {
					// When gameState[5] is 1, energy is taken from player2 and computeStats runs
					// with mode 2; otherwise energy is 0 and mode is 3. Screen 48 then forces mode
					// 4 in both cases. For example, gameState[5] = 1 on screen 48 still computes
					// stats but ends with mode = 4.
					case 26:
					case 48:
						frameCounter = 0;
						if (gameState[5] == 1) {
							energy = player2.getEnergy();
							mode = 2;
							computeStats();
						} else {
							energy = 0;
							mode = 3;
						}

						if (keyCode == 48)
							mode = 4;

						// exitRequested2 is set only for an active, unfinished player in gameMode
						// 3 to 10, 21 or 22. pendingAbility records the mode only for the 3 to 10
						// range.
						if (player.active == 1) {
							packGameState(true);
							if (player.finished != 1) {
								if ((gameMode >= 3 && gameMode <= 10)
										|| gameMode == 22 || gameMode == 21) {
									exitRequested2 = true;
									if (gameMode != 22 && gameMode != 21)
										pendingAbility = gameMode;
								}
							}
						}

						cameraY = 0;
						needsRedraw = true;
						if (!exitRequested2 && aiPaused) {
							aiPaused = false;
						}
						if (flagAd) flagAd = false;
						setStage(8);
						return;

					case 89:
					case 90:
						// Screen 90 sets hardMode. Screen 89 clears it and marks allCleared. Both
						// paths then leave battle and menu state and go to stage 8 with mode 5.
						if (keyCode == 90) {
							hardMode = true;
						} else {
							hardMode = false;
							allCleared = true;
						}
						if (inBattle) {
							inBattle = false;
							if (player.active == 1) {
								if (player.finished != 1) {
									if (gameMode >= 3 && gameMode <= 10) {
										exitRequested2 = true;
									}
								}
							}
						}
						if (inMenu)
							inMenu = false;
						if (bannerSmall)
							bannerSmall = false;
						mode = 5;
						needsRedraw = true;
						setStage(8);
						return;

					case 91:
						setStage(20);
						break;

					// packSlotData works on currentSlot, so the loop writes each of the three
					// slots in turn and leaves currentSlot at 2. The menu stack is then rebuilt
					// from menu 0.
					case 19:
						currentSlot = 0;
						packSlotData(true);
						currentSlot = 1;
						packSlotData(true);
						currentSlot = 2;
						packSlotData(true);
						stackTop = 0;
						pushMenu(0);
						needsRedraw = true;
						break;

					case 20:
					case 21:
					case 22:
					case 23:
						// Every slot's level is reset first, then currentSlot goes back to 0 and a
						// synthetic key 19 is sent through handleGameKeys.
						for (int slot = 0; slot < 3; slot++) {
							currentSlot = slot;
							resetLevel(currentSlot);
						}
						currentSlot = 0;
						lastKey = 19;
						handleGameKeys();
						GameCanvas.refresh();
						break;

					case 4:
						animating = false;
						confirmed = false;
						loadSelectedLevel();
						break;

					case -1:
						setStage(20);
						break;

					// Menu 141 is pushed before the slot is cleared. stackTop is forced to 1
					// afterwards, whatever depth pushMenu left.
					case 102:
						pushMenu(141);
						clearCurrentSlot();
						needsRedraw = true;
						resetLevel(currentSlot);
						stackTop = 1;
						break;
				}
			} else {
				// With "no" chosen, screen 4 just stops the dialog. Other screens reset dialogPage
				// and send a synthetic key 19 on.
				if (keyCode == 4) {
					animating = false;
					needsRedraw = true;
				} else {
					dialogPage = 0;
					lastKey = 19;
					handleGameKeys();
					GameCanvas.refresh();
				}
			}
			return;
		}

		// Key 19, real or injected, takes the same path as confirming "no".
		if (lastKey == 19) {
			if (keyCode == 4) {
				animating = false;
				needsRedraw = true;
			} else {
				dialogPage = 0;
				handleGameKeys();
			}
		}
	}

	/**
	 * Per-frame update: handles pending keys and the message box, then
	 * dispatches on the current screen.
	 */
	private static void updateScreen() throws Exception {
		if (keyCode == 102) {
			needsRedraw = true;
		}

		// On the listed keys, and only on screens outside the exclusion list, overlay sprite 6 is
		// painted at the screen centre and dirty bit 0x1 is set.
		if ((lastKey == 19 || lastKey == 5 || lastKey == 11 || lastKey == 18) &&
				keyCode != 24 && keyCode != 48 && keyCode != 26 && keyCode != -1 && keyCode != 25 && keyCode != 4) {
			if (overlaySprites[6] != null && keyCode != 0) {
				overlaySprites[6].paint(screenGraphics, 0,
						GameCanvas.screenWidth() >> 1, GameCanvas.screenHeight() >> 1, 0);
			}
			dirtyFlags |= 0x1;
		}

		// Back-key pending or fresh keyPending
		if (GameCanvas.keyPending || backRequested) {
			// A fresh key or a deferred back press resets the message-box choice to "no" and
			// forces a repaint. Animation stays off only for screens 4, 35, 36 and 42.
			backRequested = false;
			attackPending = false;
			needsRedraw = true;
			if (keyCode != 4 && keyCode != 36
					&& keyCode != 35 && keyCode != 42) {
				animating = true;
			}
		}

		// Poll the key for this frame
		lastKey = GameCanvas.pollKey();

		// While the overlay blocks input, only the message updates. If it finishes in this call,
		// the saved selection comes back, and screens 21 to 23 with the cursor at (1, -1) get an
		// injected key 19. The screen below runs only when a key is pending.
		if (blocked) {
			actionCount = 0;
			updateMessage();
			if (!blocked) {
				if (keyCode >= 21 && keyCode <= 23) {
					if (cursorX2 == 1 && cursorY == -1) {
						lastKey = 19;
						handleGameKeys();
						GameCanvas.refresh();
					}
				}
				setSelection(savedX, savedY);
			}
			if (!GameCanvas.keyPending && !backRequested) return;
		}

		// Here keyCode acts as the screen id, and each case draws its screen and then handles
		// input.
		switch (keyCode) {

			case -1:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 26:
			case 48:
			case 89:
			case 90:
			case 91:
			case 102: {
				// These screens all use the message box. The background under it depends on
				// screenId: the stage background, the full screen for 89 to 91 on screen 28, or
				// overlay sprite 6 otherwise.
				dirtyFlags |= 0x8;
				if (needsRedraw) {
					if (GameCanvas.screenId == 9) {
						drawStageBackground();
					} else if (GameCanvas.screenId == 28 && (keyCode == 89 || keyCode == 90 || keyCode == 91)) {
						drawCurrentScreen();
					} else {
						overlaySprites[6].paint(GameCanvas.backBuffer, 0,
								GameCanvas.screenWidth() >> 1, GameCanvas.screenHeight() >> 1, 0);
					}
				}
				setSelection(1, 5);
				applyChoice();
				if (keyCode == 102) {
					needsRedraw = true;
					animating = true;
					return;
				}
				// Returns early after applyChoice has pushed dialog 35, which skips the blocking
				// overlay for this frame.
				if (needsRedraw && menuStack[stackTop] == 35) {
					return;
				}
				break;
			}

			case 2: {
				drawListPrimary();
				handleGameKeys();
				break;
			}

			case 3: {
				// If any of these item counts is positive, drawTitle repaints this frame.
				// drawTitle then clears delayCounter, so each such frame triggers one repaint.
				if (GameCanvas.itemCounts[3] > 0 || GameCanvas.itemCounts[10] > 0 ||
						GameCanvas.itemCounts[4] > 0 || GameCanvas.itemCounts[12] > 0) {
					delayCounter = 1;
				}
				handleGameKeys();
				drawTitle();
				break;
			}

			case 4: {
				updateConfirmDialog();
				if (animating) {
					applyChoice();
				}
				break;
			}

			case 27: {
				drawListSecondary();
				handleGameKeys();
				break;
			}

			case 28: {
				drawButtonBar();
				handleGameKeys();
				break;
			}

			case 35: {
				drawScene();
				handleGameKeys();
				break;
			}

			case 36: {
				drawResultList();
				handleGameKeys();
				break;
			}

			case 37: {
				drawMenuItems();
				drawStatsGraph();

				// A non-confirm key 19 pops one level, but only when the stack is not at the root
				// and column 5 of the current entry is not -1. A confirm key acts only while
				// stackTop is below 10.
				if (lastKey != 0x12 && lastKey != 0x05 && lastKey != 0x0B) {
					if (lastKey == 19) {
						if (stackTop > 0 && stageTable[menuStack[stackTop]][5] != -1) {
							stackTop--;
							pushMenu(menuStack[stackTop]);
							needsRedraw = true;
						}
					}
				} else {
					if (stackTop < 10) {
						checkCardLimit();
						// compactMode saves the battle, returns to menu 0 and stage 4, and clears
						// itself so that this happens once. Otherwise a key 19 is injected.
						if (compactMode == true) {
							saveBattle();
							switchMenu(0);
							needsRedraw = true;
							setStage(4);
							compactMode = false;
						} else {
							lastKey = 19;
							handleGameKeys();
							GameCanvas.refresh();
						}
					}
				}
				break;
			}

			case 39: {
				drawOptionList();
				drawStatsGraph();
				handleGameKeys();
				break;
			}

			case 40: {
				drawFrame(false);
				handleGameKeys();
				break;
			}

			default: {
				checkTrigger();
				handleSoftKey();
				drawStatsGraph();
				handleGameKeys();
				// Because && binds tighter than ||, busy3 only gates screens 24 and 42, and 42
				// only counts on screenId 16. All the listed screens return without the generic
				// redraw, and screen 4 also resets the cursor.
				if (!busy3 && keyCode == 24 ||
						(!busy3 && keyCode == 42 && GameCanvas.screenId == 16) ||
						keyCode == 4 || keyCode == 35 ||
						keyCode == 38 || keyCode == 40 || keyCode == 39 || keyCode == 36) {
					if (keyCode == 4) {
						resetCursor();
					}
					return;
				}
				// These screens are not repainted here, so needsRedraw stays as it was.
				if (keyCode == 2 || keyCode == 27 || keyCode == 28 ||
						keyCode == 37 || keyCode == 18 || keyCode == -1 || keyCode == 48) {
					// skip
				} else {
					drawCurrentScreen();
					needsRedraw = false;
				}
				if (keyCode == 18) {
					// Covers the whole 240×320 back buffer with one colour, over whatever was
					// drawn this frame.
					GameCanvas.backBuffer.setColor(524288);
					GameCanvas.backBuffer.fillRect(0, 0, 240, 320);
				}
				break;
			}
		}

		// The overlay is drawn last so that it sits above the screen drawn this frame.
		if (blocked) {
			drawMessageOverlay();
		}
	}

	private static void drawTitle() throws Exception {
		if (delayCounter == 0) {
			return;
		}
		Graphics g = GameCanvas.backBuffer;
		// Paints the full background, the label and dialogText, then the selections over them.
		g.drawImage(background, 0, 0, 0);

		Sprite tpl1 = textSprites[3];
		String registerText = GameCanvas.getText(12);
		int val1 = 5;
		int registerIndex = 120;
		int midX = 26;
		int baseX = 33;
		drawLabel(tpl1, val1, registerText, registerIndex, midX, baseX);
		drawMessage(dialogText);
		delayCounter = 0;
		drawSelections();
	}

	/**
	 * elasticity is the entry count that bounds cursorIndex, lastFrame is the text id of the list
	 * title, and density goes straight to drawList or drawDialog.
	 */
	private static void setListParams(int be1, int bf1, int bg1) {
		elasticity = be1;
		lastFrame = bf1;
		density = bg1;
	}

	/**
	 * Handle input for list menu mode – move cursor up/down and render.
	 */
	private static void drawListPrimary() throws Exception {
		// Keys 1/8 move up and 2/14 move down, with cursorIndex clamped to 0..elasticity-1. The
		// sound plays only when the cursor actually moves, but a repaint is flagged either way.
		// For example, with elasticity 4 and the cursor at 3, pressing down keeps it at 3 and
		// plays no sound.
		if (lastKey == 1 || lastKey == 8) {
			if (cursorIndex > 0) {
				cursorIndex--;
				playEffect(0, 17, 1, fastMode ? 100 : 0, 0);
			}
			needsRedraw = true;
		} else if (lastKey == 2 || lastKey == 14) {
			if (cursorIndex < elasticity - 1) {
				cursorIndex++;
				playEffect(0, 17, 1, fastMode ? 100 : 0, 0);
			}
			needsRedraw = true;
		}
		if (needsRedraw) {
			Graphics g = GameCanvas.backBuffer;
			g.drawImage(background, 0, 0, 0);
			drawSelections();
		}
		drawList(GameCanvas.getText(lastFrame), dialogText, cursorIndex, density);
		needsRedraw = false;
	}

	/**
	 * Handle input for dialog list menu mode – move cursor up/down and render.
	 */
	private static void drawListSecondary() throws Exception {
		// Works like drawListPrimary except that the list is drawn with drawDialog.
		if (lastKey == 1 || lastKey == 8) {
			if (cursorIndex > 0) {
				cursorIndex--;
				playEffect(0, 17, 1, fastMode ? 100 : 0, 0);
			}
			needsRedraw = true;
		} else if (lastKey == 2 || lastKey == 14) {
			if (cursorIndex < elasticity - 1) {
				cursorIndex++;
				playEffect(0, 17, 1, fastMode ? 100 : 0, 0);
			}
			needsRedraw = true;
		}
		if (needsRedraw) {
			Graphics g = GameCanvas.backBuffer;
			g.drawImage(background, 0, 0, 0);
			drawSelections();
		}
		drawDialog(GameCanvas.getText(lastFrame), dialogText, cursorIndex, density);
		needsRedraw = false;
	}

	/**
	 * Draws the screen with four text labels and a text box below them.
	 */
	private static void drawButtonBar() throws Exception {
		// The background and header text are repainted only when needsRedraw is set. The bar and
		// its labels below are repainted every frame.
		if (needsRedraw) {
			Graphics g = GameCanvas.backBuffer;
			g.drawImage(background, 0, 0, 0);
			drawText(GameCanvas.getText(168));
			drawSelections();
		}

		// The labels sit at fixed positions around x = 120, the centre of the 240-pixel width used
		// elsewhere in this class.
		Sprite fontSpr = textSprites[4];
		battleSprites[7].paintFull(GameCanvas.backBuffer, 0, 120, 266, 0, 0, 0);

		String leftLabel = GameCanvas.getText(45);
		fontSpr.paintText(GameCanvas.backBuffer, leftLabel, 92, 265, 3);

		String centerLabel = GameCanvas.getText(46);
		fontSpr.paintText(GameCanvas.backBuffer, centerLabel, 150, 265, 3);

		String cryptoLabel = new StringBuffer().append(GameCanvas.getText(47)).append("/").append(buildId).toString();
		fontSpr.paintText(GameCanvas.backBuffer, cryptoLabel, 120, 241, 3);

		String exitLabel = GameCanvas.getText(48);
		fontSpr.paintText(GameCanvas.backBuffer, exitLabel, 120, 290, 3);

		drawLabelAligned(textSprites[0], 0, GameCanvas.getText(119), (GameCanvas.screenWidth() >> 1), 138,
				GameCanvas.screenWidth() - 0, GameCanvas.screenHeight(), 0, 3);
		needsRedraw = false;
	}

	/**
	 * Clears the key when the selected entry leads to a type-9 item that is triggered.
	 */
	private static void checkTrigger() {
		// A menu row lists its entry ids from column 6 on, and column 3 of an entry's row holds
		// its type. The bounds check stops the lookup from reading past the entries. Setting
		// lastKey to -1 swallows the key before handleSoftKey and handleGameKeys see it.
		if (entryCount != 0 && cursorEntry < entryCount) {
			int menuItemIdx = menuStack[stackTop];
			short[] currentItem = stageTable[menuItemIdx];
			short itemId = currentItem[6 + cursorEntry];
			short[] targetItem = stageTable[itemId];
			if (targetItem[3] == 9 && isTriggered()) {
				lastKey = -1;
			}
		}
	}

	/**
	 * Reset the menu stack and push the starting menu item for the given id.
	 */
	private static void resetMenu(int ioMenuId) {
		// Each case leaves menu 0 at the bottom of the stack and the target above it, so "back"
		// returns to menu 0. Unknown ids fall back to switchMenu(0).
		switch (ioMenuId) {
			case 93:
				stackTop = 0;
				menuStack[stackTop++] = 0;
				menuStack[stackTop] = 93;
				showMenuItem(menuStack[stackTop]);
				return;
			case 2:
				stackTop = 0;
				menuStack[stackTop++] = 0;
				menuStack[stackTop] = 2;
				showMenuItem(menuStack[stackTop]);
				return;
			case 1:
				stackTop = 0;
				menuStack[stackTop++] = 0;
				menuStack[stackTop] = 1;
				// Menu 1 gets an extra level, 27, when costLimit is 1 and the active slot count
				// plus one fits within statusConfig.
				int slotCount = countActiveSlots() + 1;
				if (costLimit == 1 &&
						slotCount <= statusConfig.length) {
					stackTop++;
					menuStack[stackTop] = 27;
				}
				showMenuItem(menuStack[stackTop]);
				return;
			case 27:
				stackTop = 0;
				menuStack[stackTop++] = 0;
				menuStack[stackTop] = 27;
				showMenuItem(menuStack[stackTop]);
				return;
			default:
				switchMenu(0);
				return;
		}
	}

	/**
	 * Reset the action sequence to its initial state.
	 */
	private static void resetActionState() {
		// With step 0, the next advanceAction call starts again from drawFrame(false).
		actionStep = 0;
		setSelection(3, -1);
	}

	/**
	 * Check whether a bit of costPaid is not yet set in levelCount.
	 */
	private static boolean hasFlagBit() {
		// By precedence this is costPaid ^ (levelCount & costPaid), which equals costPaid &
		// ~levelCount. For example, costPaid 0b0110 with levelCount 0b0010 gives 0b0100, which is
		// nonzero, so the result is true. It always returns false when gameState[4] is 0 or 2.
		if (gameState[4] == 0 || gameState[4] == 2) return false;
		if ((costPaid ^ levelCount & costPaid) != 0) return true;
		return false;
	}

	/**
	 * Advance the action sequence by one step once the current step is confirmed.
	 */
	private static void advanceAction() throws Exception {
		lastKey = GameCanvas.pollKey();
		// Step 3 or higher draws nothing and fakes key 18, so the last step passes without input.
		// The step advances only on keys 5, 11 or 18.
		if (actionStep == 0) {
			drawFrame(false);
		} else if (actionStep == 1) {
			drawFrame(true);
		} else if (actionStep == 2) {
			drawScene();
		} else {
			lastKey = 18;
		}
		if (lastKey != 5 && lastKey != 11 && lastKey != 18) {
			return;
		}
		lastKey = -1;
		needsRedraw = true;
		actionStep++;
		// When gameState[4] is 1, step 2 pushes the packed value and is skipped if the slot's
		// entry 2 is at most 1. Otherwise step 2 is always skipped, giving the order 0, 1, 3.
		if (actionStep == 2) {
			if (gameState[4] == 1) {
				pushPackedValue(attackPower, averageRate);
				if (scoreTable[currentSlot][2] <= 1) actionStep++;
			} else {
				actionStep++;
			}
		}
		if (actionStep > 3) {
			animating = false;
			// Menu 70 opens only when gameState[0] is at least 7, gameState[5] is 0 and a game is
			// loaded; otherwise the current menu is shown again. The other branch rebuilds the
			// stack as [0, 1] by writing menuStack[0] after the push.
			if (gameState[4] == 1) {
				setStage(9);
				if (gameState[0] >= 7 && gameState[5] == 0 && gameLoaded) {
					stackTop = 0;
					pushMenu(70);
				} else {
					canRetreat = false;
					showMenuItem(menuStack[stackTop]);
				}
				packSlotData(true);
				return;
			}
			setStage(9);
			canRetreat = false;
			stackTop = 1;
			pushMenu(1);
			menuStack[0] = 0;
		}
	}

	/**
	 * Apply the new stat changes to the current data slot.
	 */
	private static void updateCardStats() {
		cheatLevel |= costPaid;
		// levelCount takes the slot's bits before costPaid is ORed in, so hasFlagBit can still
		// tell which bits are new.
		levelCount = scoreTable[currentSlot][0];
		scoreTable[currentSlot][0] |= costPaid;
		// A negative total clamps slot value 1 to 0 and leaves score unchanged. For example, 30
		// plus an energy of -50 stores 0. score grows only when gameState[5] is 1.
		if (getSlotValue(1) + energy >= 0) {
			setSlotValue(1, getSlotValue(1) + energy);

			if (gameState[5] == 1) {
				score += energy;
			}
		} else {
			setSlotValue(1, 0);
		}

		// Each entry packs a 13-bit value with a 2-bit tag above it.
		int currentData;
		// A higher attackBase replaces the group at 5. The five packed words go to entries 6 to
		// 10. For example, value 100 with tag 2 packs to 100 | 2<<13 = 16484. Values above 8191
		// lose their upper bits.
		if ((currentData = getSlotValue(5)) < attackBase) {
			scoreTable[currentSlot][5] = attackBase;

			for (int index = 0; index < 5; index++) {
				int packed = bestValues[index] & 0x1fff | (ammoCounts[index] & 3) << 13;
				scoreTable[currentSlot][5 + index + 1] = packed;
			}
		}

		// A higher bigBlind replaces this group. The value goes through slot value 3, the level
		// goes to entry 11, and the words go to 12 to 16.
		if ((currentData = getSlotValue(3)) < bigBlind) {
			setSlotValue(3, bigBlind);
			scoreTable[currentSlot][11] = bigBlindLevel;

			for (int index = 0; index < 5; index++) {
				int packed = handRanks[index] & 0x1fff | (handSuits[index] & 3) << 13;
				scoreTable[currentSlot][11 + index + 1] = packed;
			}
		}

		// In this group a lower ante wins. The value goes through slot value 4, bestTimeB goes to
		// entry 17, and the words go to 18 to 22.
		if ((currentData = getSlotValue(4)) > ante) {
			setSlotValue(4, ante);
			scoreTable[currentSlot][17] = bestTimeB;

			for (int index = 0; index < 5; index++) {
				int packed = bestValuesB[index] & 0x1fff | (bestValuesB2[index] & 3) << 13;
				scoreTable[currentSlot][17 + index + 1] = packed;
			}
		}
	}

	/**
	 * Add the current card sprite to the animation and restart it.
	 */
	private static void placeCard() {
		// leftKey counts from 5, so key 5 maps to sprite 0. Adding the sprite restarts the pile
		// and resets the restart timer.
		int index = leftKey - 5;
		cardSprites[index].frame = cardLevel;
		cardSprites[index].setFrame(cardFlag);
		cardList.addSprite(cardSprites[index]);
		cardList.restart(0, 1);
		bgOffsetY = 0;
	}

	/**
	 * Update the card animation each frame and render it inside the lower clip area.
	 */
	private static void updateCardPile() throws Exception {
		// bgOffsetY builds up frame time only while the animation sits in phase 27. After more
		// than 1000 the pile restarts.
		if (bgOffsetY > 1000) {
			cardList.restart(0, 1);
			bgOffsetY = 0;
		}

		if (cardList.isFinished()) {
			cardList.restart(0, 1);
		} else if (cardList.phase != 27) {
			animTimer += GameCanvas.frameTime;
			// A step lasts 80 per frame of the animation. For example, 5 frames wait until
			// animTimer reaches 400.
			if (animTimer >= cardList.frameCount() * 80) {
				animTimer = 0;
				cardList.step(1);
			}
		}

		if (cardList.phase == 27) {
			bgOffsetY += GameCanvas.frameTime;
		}

		// Drawing is clipped to the band from y = 180 downwards, then the clip is set back to the
		// full 240×320 screen.
		GameCanvas.backBuffer.setClip(0, 180, 240, 142);
		cardSprite.paint(GameCanvas.backBuffer, 0, 120, 288, 0);
		cardList.render();
		GameCanvas.backBuffer.setClip(0, 0, 240, 320);
	}

	/**
	 * Initialize the card animation state and restart the animation.
	 */
	private static void initCardPile() {
		leftKey = 5;
		cardFlag = 1;
		cardLevel = 1;
		animTimer = 0;
		bgOffsetY = 0;

		if (Actor2.isUnlocked(leftKey)) {
		}

		cardSlot = 2;
		if (Actor2.isUnlocked(leftKey)) {
		}

		cardCount = 1;
		cardLimit = 6;
		cardSlotX = cardLevel;
		// With leftKey 5, this gives 0 when that card is unlocked and -2 when it is not.
		cardSlotY = (byte) (leftKey - (Actor2.isUnlocked(leftKey) ? 5 : 7));
		cardList.setOrigin(120, 293);
		cardList.addSprite(cardSprites[leftKey - 5]);
		cardList.flags |= 1;
		cardList.restart(0, 1);
	}

	/**
	 * Release the card animation resources.
	 */
	private static void clearCardPile() {
		cardList = null;
		cardSprite = null;

		// Only the first four sprite references are dropped.
		for (int index = 0; index < 4; ++index) {
			cardSprites[index] = null;
		}
	}

	/**
	 * Map a key code to a slot index; unknown keys map to 0.
	 */
	private static int keyToIndex(int keyCode) {
		// Key 67 and any unknown key both give 0, so callers cannot tell them apart.
		int result = 0;
		switch (keyCode) {
			case 67:
				result = 0;
				break;
			case 71:
				result = 1;
				break;
			case 75:
				result = 2;
				break;
			default:
				break;
		}
		return result;
	}

	/**
	 * Always returns 0.
	 */
	private static int defaultValue() {
		return 0;
	}

	/**
	 * Unpack the current slot's save bytes into the game fields.
	 */
	private static void loadSlotData() {
		cardRowId = saveData[currentSlot][0];
		flagU = saveData[currentSlot][1] == 1;
		exitPending = saveData[currentSlot][2] == 1;
		continueAllowed = saveData[currentSlot][3] == 0;
		// Bytes 5 to 8 form a little-endian int, with byte 5 lowest. The & 255 stops negative
		// bytes from sign-extending into the higher bits. For example, bytes 1, 0, 0, 0 give 1.
		cheatLevel = saveData[currentSlot][5] & 255;
		cheatLevel |= (saveData[currentSlot][6] & 255) << 8;
		cheatLevel |= (saveData[currentSlot][7] & 255) << 16;
		cheatLevel |= (saveData[currentSlot][8] & 255) << 24;
		dealerId = saveData[currentSlot][974];
		blindLevel = saveData[currentSlot][975];
		score = GameCanvas.readInt(saveData[currentSlot], 976);
		soundEnabled = saveData[currentSlot][4] == 1;

		int wordIdx;
		// Labels and cards are read from all three slots, each label from 8 bytes at offset 9 with
		// the padding trimmed. The other fields above come only from currentSlot.
		for (wordIdx = 0; wordIdx < 3; wordIdx++) {
			customLabels[wordIdx] = (new String(saveData[wordIdx], 9, 8)).trim();
		}

		for (wordIdx = 0; wordIdx < 3; wordIdx++) {
			unpackSlotCards(wordIdx, 17, saveData[wordIdx]);
		}

		confirmed = false;
		canContinue = false;
	}

	/**
	 * Shorthand for packSlotData(true).
	 */
	private static void redrawAll() {
		// Draws nothing. It only writes the current slot's data back through packSlotData.
		packSlotData(true);
	}
}
