import java.util.Random;

import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable, GameListener {

	boolean roundStarted;

	static boolean introShown = false;

	static boolean roundOver = false;

	static boolean vibrationOn = false;

	static boolean musicOn = true;

	static boolean soundOn = true;

	static String statusText = "";

	static int statusTimer = 0;

	static boolean forceReveal = false;

	public static boolean bossPending;

	public static int[] softKeyIds = new int[2];

	static boolean stageLoaded = false;

	static int lastKey;

	static boolean keyPressed;

	static boolean hudToggled;

	public static Sprite2 titleSprite;

	public static Sprite2 logoSprite;

	static int previousScreen;

	static int loadStep;

	public static Random random = new Random();

	public static int playerIndex;

	public long startTime = System.currentTimeMillis();

	static int keyMask = 0;

	static String packName;

	static int scrollOffset;

	public static boolean repaintAll;

	public static boolean repaintMenu;

	public static Player player;

	public static boolean bossMode;

	public static int gameMode;

	public static int nextState;

	public static int state;

	public static int subState;

	public static int nextSubState;

	static int menuX;

	static int menuY;

	static int menuCount;

	static int[] chipValues = new int[3];

	static int newUnlock;

	static int bossSeat;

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

	static int scoreIndex;

	static int previousScoreIndex;

	static int highlightIndex;

	static int turnCounter;

	static int roundCounter;

	static int bonusCounter;

	static int blinkCounter;

	static boolean blinkUp;

	static String messageText;

	String titleText;

	static int stateFrames;

	static Sprite2 tableMirrorSprite;

	static Sprite2 tableSprite;

	static Sprite2 panelSprite = null;

	static Sprite2 bossBackgroundSprite;

	static Sprite2 backgroundSprite;

	static Sprite2 cardsSprite = null;

	static Sprite2 iconSprite = null;

	static Sprite2 fontSprite = null;

	static Sprite2 smallFontSprite = null;

	static Sprite2 bossSprite;

	static Sprite2[] seatSprites = new Sprite2[5];

	static Sprite cardSprite;

	static int pot;

	static Sprite2[] faceSprites = new Sprite2[4];

	static short[][] facePixels = new short[4][];

	static byte[] faceWidths = new byte[4];

	static byte[] faceHeights = new byte[4];

	static Sprite2[] portraitSprites = new Sprite2[4];

	static Sprite[] faceAnimations = new Sprite[4];

	static short[] opponentTimers = new short[4];

	static boolean[] opponentDone = new boolean[4];

	static short minBet;

	static boolean dealFinished;

	static boolean showdown;

	static int lastMoveIndex;

	static long frameStart;

	static long revealTime;

	static int frameDelay;

	static int frameCount;

	static int[] comboKeys = new int[4];

	public static int tableVariant = 0;

	static int forcedCharacter = -1;

	static int menuPage;

	int selectedCard = -1;

	static int dealIndex = -1;

	static int selectedAction;

	static boolean allRevealed = false;

	static int boxX;

	static int boxY;

	static int boxWidth;

	static int boxHeight;

	static int[] slotCards = new int[5];

	static byte playerCount;

	static int scrollX;

	static int scrollY;

	static int scrollMax;

	public static int tableX = 80;

	public static int tableY = 115;

	static int cardX;

	static int cardY;

	static Player[] players;

	static int winner;

	static final int[] nameTextIds;

	static final int[] descriptionTextIds;

	static final int[] variantCounts;

	static final int[][] variants;

	static final int[] faceResources;

	static final int[] portraitResources;

	static final int[] seatResources;

	static final int[] characterTypes;

	static final int[] outerCharacters;

	static final int[] innerCharacters;

	static final int[][] stageCharacters;

	static final int[] bossCharacters;

	static final int[] stageStakes;

	static final int[] chipDivisors;

	static final int[] unlockScores;

	static final int[] slotIndices;

	static final int[] blinkTextIds;

	static final int layoutWidth;

	static final int layoutHeight;

	static final int[][] comboCodes;

	static final int cardTotal;

	static int bossLevel;

	static int practiceMode;

	static final int quickMode;

	static final int careerMode;

	static byte dealSpeed;

	static boolean confirmSelected;

	static boolean fastLoad;

	static int currentLevel;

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
						// Seats 0 to 3 are the opponents, because playerIndex is 4 once a round is
						// loaded.
						for (int l = 0; l < 4; l++) {

							players[playerIndex].addStake(players[l].getStake());

							players[l].setStake(0);
						}

						setPhase(1);
						flag = true;
						break;
					case 1:
						for (int i1 = 0; i1 < 4; i1++)
							players[i1].showCards = true;

						allRevealed = true;
						revealTime = System.currentTimeMillis();
						setPhase(16);
						flag = true;
						break;
					case 2:
						players[playerIndex].setStake(0);
						setPhase(1);
						flag = true;
						break;
					case 3:
						// This code returns false, so the key that completed it is still handled
						// by the caller.
						hudToggled = !hudToggled;
						if (!hudToggled)
							repaintAll = true;
						break;
					case 4:
						for (int j1 = 0; j1 < 4; j1++) {

							players[playerIndex].addStake(players[j1].getStake());
							players[j1].setStake(0);
						}

						if (bossMode)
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
								players[playerIndex].addStake(players[k1].getStake());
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
		loadStep = 0;
		// frameCount of 1 restarts the transition delay count in updateFrame.
		frameCount = 1;
		repaintAll = true;
	}

	private static void loadResources4() {
		if (tableSprite == null) {
			tableSprite = new Sprite2();
			tableSprite.load(getResourceBytes(12), 0, true);
		}
		if (tableMirrorSprite == null) {
			tableMirrorSprite = new Sprite2();
			tableMirrorSprite.flipped = true;
			tableMirrorSprite.load(getResourceBytes(13), 0, true);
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
			scoreIndex = 0;
			previousScoreIndex = scoreIndex;
			highlightIndex = -1;
			selectedAction = -1;
			awaitingMove = false;
			selectedCard = -1;
			turnCounter = 0;
			minBet = 50;
			// Timers are kept only for the playerCount - 1 opponents.
			for (int i = 0; i < playerCount - 1; i++) {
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
			lastMoveIndex = -1;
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
					if (gameMode != careerMode) {
						if (bossMode && seat == 0) {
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
							bossSeat = seat;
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
					if (bossPending && gameMode == careerMode) {
						character = bossCharacters[player.stage];
					}
					if (forcedCharacter != -1 && currentLevel == bossLevel && bossMode) {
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
					players[seat].inactive = false;
					// Outside career mode every opponent starts with 500.
					players[seat].setStake(gameMode == careerMode ? stageStakes[player.stage] : 500);
				}
			}
			break;

		case 3: {
			// The human player always sits in slot 4, after the four opponents.
			playerIndex = 4;
			if (players[playerIndex] == null)
				addHand(player);
			players[playerIndex].inactive = false;
			int stake = gameMode == careerMode ? stageStakes[player.stage] : 500;
			players[playerIndex].setStake(stake);
			players[playerIndex].roundState = 0;
			if (gameMode == careerMode) {
				players[playerIndex].roundState = 0;
				if (bossPending) {
					bossMode = true;
				}
			} else if (players[playerIndex].money > stake) {
				players[playerIndex].money -= stake;
			} else {
				players[playerIndex].money = 0;
			}
			for (int seat = 0; seat < 4; seat++) {
				if (!bossMode) {
					players[seat].resetRound();
				} else if (bossMode && seat != 0) {
					players[seat].inactive = true;
					players[seat].setStake(0);
				}
			}
			if (gameMode == careerMode) {
				// In career mode the stake is charged only when the stage starts, not when a
				// loaded stage is reloaded.
				if (stageLoaded) {
					reloadStage();
				} else {
					if (players[playerIndex].money > stake) {
						players[playerIndex].money -= stake;
					} else {
						players[playerIndex].money = 0;
					}
					startStage();
				}
			}
			for (int i = 0; i < 3; i++)
				chipValues[i] = stake / chipDivisors[i];

			updateMessage();
			break;
		}

		case 4:
			// A boss round loads from pack "/3", while a normal table loads from "/2".
			if (bossMode) {
				if (backgroundSprite != null)
					backgroundSprite = null;
				loadResource("/3");
				bossSprite = new Sprite2();
				bossSprite.load(getResourceBytes(1), 0, true);
				clearResources();
				break;
			}
			if (bossBackgroundSprite != null)
				bossBackgroundSprite = null;
			loadResource("/2");
			loadResources4();
			for (int seat = 0; seat < 4; seat++) {
				seatSprites[seat] = new Sprite2();
				// Seats 2 and 3 are drawn mirrored.
				if (seat == 3 || seat == 2)
					seatSprites[seat].flipped = true;
				seatSprites[seat].load(getResourceBytes(seatResources[players[seat].character]), 0, false);
			}
			seatSprites[4] = new Sprite2();
			seatSprites[4].load(getResourceBytes(11), 0, false);
			clearResources();
			break;

		case 5:
			// This runs in boss mode every time. In career mode outside a boss round, it runs only
			// when a notice is pending or the stage is not yet loaded. In other modes it never
			// runs.
			if ((gameMode != careerMode || bossMode || player.pendingNotice || !stageLoaded)
					&& (gameMode == careerMode || bossMode)) {
				loadResource("/3");
				for (int seat = 0; seat < 4 && (!bossMode || seat == 0); seat++) {
					int resource = faceResources[players[seat].character];
					faceSprites[seat] = new Sprite2();
					faceSprites[seat].load(getResourceBytes(resource), 0, true);
					if (!bossMode) {
						// The sizes are kept in bytes, so a face must be at most 127 pixels per
						// side. The pixels are copied out so that the sprite itself can be
						// dropped.
						faceWidths[seat] = (byte) faceSprites[seat].getWidth(0);
						faceHeights[seat] = (byte) faceSprites[seat].getHeight(0);
						facePixels[seat] = new short[faceWidths[seat] * faceHeights[seat]];
						System.arraycopy(faceSprites[seat].getPixels(0, 0), 0, facePixels[seat], 0,
								facePixels[seat].length);
						faceSprites[seat] = null;
					} else {
						faceAnimations[seat] = new Sprite(faceSprites[seat]);
					}
				}
				clearResources();
			}
			if (!bossMode) {
				loadResources4();
			}
			break;

		case 6:
			if (bossMode) {
				loadResource("/3");
				backgroundSprite = null;
				bossBackgroundSprite = new Sprite2();
				bossBackgroundSprite.load(getResourceBytes(0), 0, false);
				clearResources();
			}
			if (cardsSprite == null) {
				loadResource("/2");
				cardsSprite = new Sprite2();
				cardsSprite.load(getResourceBytes(0), 0, false);
			}
			// The card sheet is loaded once and kept, but the card sprite over it is rebuilt every
			// round.
			cardSprite = new Sprite(cardsSprite);
			if (!bossMode) {
				bossBackgroundSprite = null;
				if (packName == null)
					loadResource("/2");
				backgroundSprite = new Sprite2();
				backgroundSprite.load(getResourceBytes(3), 0, false);
			}
			break;

		case 7:
			if (panelSprite == null) {
				if (packName == null)
					loadResource("/2");
				panelSprite = new Sprite2();
				panelSprite.load(getResourceBytes(2), 0, false);
			}
			break;

		case 8:
			// Fonts are loaded once and kept, but only if both are present.
			if (fontSprite != null && smallFontSprite != null) {
				break;
			}
			if (packName == null)
				loadResource("/2");
			fontSprite = new Sprite2();
			fontSprite.loadFrames(getResourceBytes(4), 0);
			smallFontSprite = new Sprite2();
			smallFontSprite.loadFrames(getResourceBytes(5), 0);
			break;

		case 9:
			if (iconSprite == null) {
				if (packName == null)
					loadResource("/2");
				iconSprite = new Sprite2();
				iconSprite.load(getResourceBytes(1), 0, false);
			}
			clearResources();
			break;

		case 10:
			loadResource("/6");
			// In a boss round only seat 0 has a portrait.
			for (int seat = 0; seat < (bossMode ? 1 : 4); seat++) {
				portraitSprites[seat] = new Sprite2();
				int resource = portraitResources[players[seat].character];
				portraitSprites[seat].loadFrames(getResourceBytes(resource), 0);
			}
			clearResources();
			stateFrames = 0;
			repaintAll = false;
			// The extra step lands on 12 instead of 11; both values reach the default branch.
			if (fastLoad) {
				loadStep++;
			}
			break;

		default:
			if (gameMode == careerMode && !bossMode) {
				if (player.pendingNotice) {
					changeMode(5);
					player.pendingNotice = false;
				} else if (!stageLoaded) {
					changeMode(6);
				} else {
					changeMode(2);
				}
			} else {
				changeMode(2);
			}
			setPhase(1);
			// This relies on panelSprite having been loaded in step 7.
			panelSprite.cacheFrame(0);
			// Set to -1 so the increment at the end of this method leaves loadStep at 0.
			loadStep = -1;
			loaded = true;
			freeCaches();
			for (int i = 0; i < 5; i++) {
				// All five table slots start empty with -1, as does the player's two-card
				// selection.
				slotCards[slotIndices[i]] = -1;
			}
			players[playerIndex].selection[0] = -1;
			players[playerIndex].selection[1] = -1;
			break;
		}
		System.gc();
		loadStep++;
	}

	// Adds the card for dealIndex (suit, rank and deck taken from the index) to the current player's hand.
	private static void dealNextCard() {
		if (dealIndex == 0) {
			players[playerIndex].clearHand();
		}
		// Indices 0 to 207 cover four 52-card decks; index 57 gives suit 1, rank 14 % 13 = 1 and
		// deck 1. Past 207 nothing is dealt and dealIndex stops advancing.
		if (dealIndex >= 0 && dealIndex < 208) {
			Player.dealSuit = dealIndex % 4;
			Player.dealRank = dealIndex / 4 % 13;
			Player.dealDeck = dealIndex / 52;
			players[playerIndex].addCard();
			dealIndex++;
		}
	}

	private void updateFrame() {
		if (nextState != 1 || state != 3) {
			if (state == 2) {
				drawFormattedValueFrame();
			}
			// A pending state change waits frameDelay frames. In state 2 key 0x10000 cuts the wait
			// short. Going from state 3 to state 1 skips the wait.
			if (frameCount <= frameDelay && (state != 2 || (keyMask & 0x10000) == 0)) {
				frameCount++;
				return;
			}
			stateFrames++;
			subState = nextSubState;
			state = nextState;
		}
		switch (state) {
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
		// The pause menu cannot open on the first frame of the state or during the summary
		// substate 11.
		if ((keyMask & 0x10000) != 0 && stateFrames > 0 && subState != 11) {
			freeCaches();
			if (bossMode) {
				drawBox(0, 152, 10, 8, 1106047);
			} else {
				drawBox(0, 152, 10, 8, 34398);
			}
			changeMode(3);
			setMenuIndex(0);
			menuPage = 2;
			setState((byte) 9);
			return;
		}
		if (keyPressed) {
			keyPressed = false;
			if (checkCombo())
				return;
		}
		// The label cycles through four frames, 0 to 3, advancing at most once every 200 ms.
		if (labelBlinking && System.currentTimeMillis() - lastBlinkTime > 200L) {
			readText(0, blinkTextIds[blinkFrame]);
			blinkFrame = blinkFrame == 3 ? 0 : blinkFrame + 1;
			lastBlinkTime = System.currentTimeMillis();
		}
		// Cards can be revealed only when they are showing or a reveal is forced, never in a boss
		// round, and never in the listed substates.
		if ((keyMask & 0x2040) != 0 && (players[playerIndex].showCards || forceReveal) && subState != 5
				&& subState != 1 && subState != 2 && subState != 8 && subState != 10 && subState != 16
				&& !bossMode) {
			labelBlinking = true;
			labelShown = true;
			forceReveal = false;
			setLabels(readText(0, 217), readText(0, 215));
			readText(0, blinkTextIds[0]);
			cardSprite.visible = false;
			revealRequested = true;
			lastBlinkTime = System.currentTimeMillis();
		}
		switch (subState) {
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
			resetScores(scoreIndex);
			return;
		case 7:
			handleAction();
			return;
		case 8:
			handleInput4();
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
			repaintAll = true;
			changeMode(6);
		}
	}

	private static void resetBoard() {
		if ((keyMask & 0x4020) != 0) {
			for (int i = 0; i < 5; i++) {
				// All five seats, the player included, restart with the stage stake. The face
				// pixels are dropped so that step 5 reloads them.
				players[i].setStake(stageStakes[player.stage]);
				players[i].showCards = false;
				players[i].inactive = false;
			}

			for (int i = 0; i < 4; i++)
				facePixels[i] = null;

			bossPending = false;
			// stageLoaded is set before saving so that the saved game records the stage as
			// started.
			stageLoaded = true;
			saveGame();
			startStage();
			changeMode(2);
		}
	}

	private static void handleRound() {
		if (stateFrames == 1)
			repaintAll = true;
		if (gameMode != quickMode && gameMode != practiceMode) {
			if ((keyMask & 0x10000) != 0) {
				if (bossMode) {
					player.stage++;
					stageLoaded = false;
					// Winning the boss of stage 4 moves the stage to 5, which ends the career in
					// mode 11. Any other boss win loads the next stage from step 0.
					if (player.stage == 5) {
						repaintAll = true;
						changeMode(11);
					} else {
						freeCaches();
						changeMode(1);
						resetGame(true);
						loadStep = 0;
						bossMode = false;
					}
					bossPending = false;
					stageLoaded = false;
				} else {
					changeMode(10);
				}
				player.roundState = 0;
				// The stake left on the table goes back into the player's money before saving.
				player.money += player.getStake();
				saveGame();
				startStage();
			}
		} else if ((keyMask & 0x10000) != 0) {
			if (gameMode != careerMode) {
				// At most one character is unlocked per round. It is the lowest index whose score
				// threshold has been reached.
				for (int i = 0; i < 7; i++) {
					if (player.money >= unlockScores[i] && !player.unlocked[i]) {
						newUnlock = i;
						player.unlocked[newUnlock] = true;
						break;
					}
				}
			}
			player.money += player.getStake();
			saveGame();
			if (nextState != 13) {
				freeCaches();
				switchScreen(11);
				return;
			}
		}
	}

	private static void handleMenu() {
		setLabels(readText(0, 217), readText(0, 213));
		if ((keyMask & 0xd04) != 0) {
			// Any of these keys flips the choice between confirm and cancel.
			confirmSelected = !confirmSelected;
			repaintMenu = true;
			return;
		}
		if ((keyMask & 0x14020) != 0) {
			if (confirmSelected) {
				resetGame(true);
				freeCaches();
				if (previousScreen != 3)
					switchScreen(12);
				changeMode(1);
				state = 1;
				loadStep = 0;
				gameMode = quickMode;
				return;
			}
			forcedCharacter = -1;
			freeCaches();
			switchScreen(11);
		}
	}

	private static void handleInput() {
		if (stateFrames == 1) {
			repaintAll = true;
			players[playerIndex].roundState = 0;
		}
		if ((keyMask & 0x4000) == 0 && (keyMask & 0x20) == 0 && (keyMask & 0x10000) == 0) {
			if (keyMask != 0) {
				// Unlike handleMenu, these keys set the choice to a fixed value instead of
				// flipping it.
				if (!confirmSelected && ((keyMask & 0x400) != 0 || (keyMask & 4) != 0)) {
					confirmSelected = true;
					repaintMenu = true;
					return;
				}
				if (confirmSelected && ((keyMask & 0x800) != 0 || (keyMask & 0x100) != 0)) {
					confirmSelected = false;
					repaintMenu = true;
				}
			}
		} else {
			if (!confirmSelected) {
				forcedCharacter = -1;
				freeCaches();
				switchScreen(11);
				return;
			}
			if (gameMode == quickMode || gameMode == practiceMode) {
				resetGame(true);
				freeCaches();
				changeMode(1);
				state = 1;
				loadStep = 0;
				return;
			}
			resetGame(true);
			bossMode = false;
			bossPending = false;
			// A career restart clears the stage flags so that step 3 charges the stake again, and
			// the cleared state is saved.
			stageLoaded = false;
			freeCaches();
			changeMode(1);
			state = 1;
			loadStep = 0;
			if (gameMode == careerMode) {
				stageLoaded = false;
				saveGame();
				return;
			}
		}
	}

}
