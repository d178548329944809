/*
 * Runs the turn-by-turn flow of a card round shared by the seats in players, keeping nearly all
 * game state in static fields that every method reads and writes. updateTurnState is called once
 * per pass for activeIndex, and branches on cursorY (the stage, 1 to 4) and cursorDir (1 chooses
 * an action, 2 settles an amount). Each action is taken on one pass and the next menu is prepared
 * on the following pass, with actionPending linking the two. updateAim commits an animated action,
 * and startRound shows the result until a key press or a timeout. paintHud draws the hint lines,
 * and handleAction maps focusIndex to a game state.
 */
package unnamed;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements GameListener, Runnable {
	/**
	 * Reference time for the result screen: startRound ends it once more than 2000 ms have passed
	 * since this value.
	 */
	static long startTime = 0L;
	static boolean autoplay = false;
	static boolean initialized = false;
	static int blinkLimit = 0;
	static boolean playSound = false;
	/**
	 * Copy of the active seat's pendingAmount, taken after it has been clamped to that seat's
	 * getRemaining().
	 */
	static int currentBet;
	static int blinkCounter3 = 0;
	/**
	 * Shared x,y pair handed to setFrame; every caller overwrites both entries just before the
	 * call.
	 */
	public static int[] cursorPosition = new int[2];
	static boolean paused;
	static boolean loadStarted;
	static int blinkPhase;
	public static Sprite titleFont;
	public static Random random = new Random();
	public static int playerIndex;
	public static Graphics graphics;
	static int keyState = 0;
	static int extraCount2 = 0;
	public static boolean needsRedraw;
	public static boolean bonusRound;
	public static int selectedLevel;
	public static int menuIndex;
	public static int menuState2;
	public static int cursorX;
	static int turnSeat;
	static int cursorY;
	static int cursorDir;
	/**
	 * Per-seat pass counter used by updateTurnState: 0 means the prompt pass is still due, 1 means
	 * the analysing seat decides on this pass, and 2 means both are done. The array holds five
	 * entries, so seat indexes must stay below 5.
	 */
	static byte[] discardFlags = new byte[5];
	/**
	 * counters[0] and counters[1] are the thresholds startRound compares with the amount left
	 * below bankLimit.
	 */
	static int[] counters = new int[3];
	static boolean aiMode;
	static int cursor2;
	static int focusIndex;
	static boolean isMusicOn;
	static boolean isPlayerTurn;
	static boolean resultPending;
	static boolean gameOver;
	static boolean skipAnimations;
	static boolean isLinesCleared;
	static boolean raised;
	static boolean actionPending;
	static int actionKind;
	static int activeIndex;
	/**
	 * Seat that opened the current stage, or -1 while nobody has acted yet; the first seat to act
	 * claims it.
	 */
	static int firstIndex;
	static int comboCount;
	/**
	 * Action code of the current turn: 1, 3 and 4 take effect at once, 2 and 5 lead to the amount
	 * step, and 0 means no action.
	 */
	static int cursor;
	static int lastAction;
	static int balance;
	static int scrollOffset;
	static String hintText;
	String hintText2;
	static int menuState;
	static Animation actionMenu;
	static int blinkCounter;
	/**
	 * Indexed by cursor2 in updateAim, which plays the bonus-round frames on one of these four
	 * animators.
	 */
	static Animation[] animators = new Animation[4];
	int frameCount;
	/**
	 * Frame numbers that updateAim plays in order, indexed by frameCount; a -1 entry stops the
	 * sequence early.
	 */
	int[] frameSeq = new int[3];
	static boolean isBlinking;
	static boolean isFlickering;
	static boolean isDragging;
	static long dragStartTime;
	int hoverSlot = -1;
	static int bitIndex;
	static int hintStep;
	static String helpText = new String();
	static int fadeTimer;
	public static int highScore;
	static String aboutText = new String();
	static boolean gameOverFlag;
	static HandRank[] items;
	static byte playerCount;
	static byte dealerSeat;
	static byte followingIndex;
	static int bobOffset;
	static int[] roundScores = new int[5];
	static int bankLimit;
	static int bottomY;
	static int bonus;
	boolean flashing;
	static byte lastSeat;
	static int cellSize;
	static int pendingBalance;
	static CardPlayer[] players;
	/**
	 * Indexed by turnSeat - 1, so turnSeat must lie between 1 and 4; for example, turnSeat 2 reads
	 * entry 57.
	 */
	static final int[] levelMessages = {0, 57, 58, 59};
	static final int[] hintIds;
	static final int[] idTable;
	static final int boardTop;
	static final int boardBottom;
	static final int finalLevel;
	static boolean showBidHint;

	/**
	 * Advances the active seat by one step per call. When play returns to the opener, it restarts
	 * the stage; otherwise it dispatches on stage and direction. The human seat acts on keyState,
	 * and analysing seats act through computeSeatResult.
	 */
	private void updateTurnState() {
		// Clears a pending sound or game-over flag exactly once, and only when the seat at
		// playerIndex comes up.
		if (activeIndex == playerIndex && (playSound || gameOver)) {
			playSound = false;
			gameOver = false;
			setLabels(readText(0, 217), readText(0, 215));
		}

		// each seat gets a prompt pass first, then its AI decides on the next pass
		if (!gameOver) {
			if (discardFlags[activeIndex] == 0) {
				isFlickering = true;
				discardFlags[activeIndex]++;
				return;
			}

			if (discardFlags[activeIndex] == 1) {
				isFlickering = false;
				// The seat's own decision runs only on its second pass, and only for analysing
				// seats that are neither doubled nor redoubled.
				if (players[activeIndex].isAnalysing
					&& !players[activeIndex].isRedoubled
					&& !players[activeIndex].isDoubled) {
					players[activeIndex].evaluateContract((short) turnSeat);
				}

				discardFlags[activeIndex]++;
			}
		}

		if (activeIndex == playerIndex && keyState != 0) {
			flushCache();
		}

		// hintStep allows two hint passes for the human seat: the first also loads stage 8, and
		// from turnSeat 2 on the chosen card is described.
		if (activeIndex == playerIndex && hintStep < 2) {
			if (turnSeat > 1) {
				CardPlayer player = players[playerIndex];
				player.selectCard();

				String cardText = describeCards(player.chosenCard, player);

				String message = formatTemplate("%s%s%s", readText(0, 141),
						readText(0, idTable[player.chosenCard - 1]), cardText,
						"", "");

				aboutText.compareTo(message);
			}

			if (hintStep == 0) {
				loadStage(8);
			}

			hintStep++;
		}

		// the round went back to the seat that opened it: start the next betting round
		if (activeIndex == firstIndex && cursorDir == 1) {
			// The new stage starts from zero: action state, plus every seat's pendingAmount and
			// trickWins.
			cursor = 0;
			lastAction = 0;
			actionKind = 0;
			comboCount = 0;

			for (int seat = 0; seat < playerCount; seat++) {
				players[seat].pendingAmount = 0;
				players[seat].trickWins = 0;
			}

			titleFont.setText(readText(0, levelMessages[turnSeat - 1]));
			blinkCounter = -Sprite.lineHeight;
			setGameState(3);

			// Frame position depends on the mode: (12,77) in a bonus round, (26,51) otherwise.
			if (!gameOver) {
				if (bonusRound) {
					cursorPosition[0] = 12;
					cursorPosition[1] = 77;
				} else {
					cursorPosition[0] = 26;
					cursorPosition[1] = 51;
				}
			}

			// cursorY 1 to 3 moves turnSeat to 2 to 4 and picks a matching frame (0 to 2 in a
			// bonus round, 3 to 5 otherwise); any other cursorY ends the round with state 5 and
			// marks isLinesCleared for startRound's statistics.
			if (cursorY == 1) {
				turnSeat = 2;
				if (!gameOver) {
					if (bonusRound) {
						actionMenu.setFrame(0, cursorPosition);
					} else if (!skipAnimations) {
						actionMenu.setFrame(3, cursorPosition);
					}
				}
			} else if (cursorY == 2) {
				turnSeat = 3;
				if (!gameOver) {
					if (bonusRound) {
						actionMenu.setFrame(1, cursorPosition);
					} else if (!skipAnimations) {
						actionMenu.setFrame(4, cursorPosition);
					}
				}
			} else if (cursorY == 3) {
				turnSeat = 4;
				if (!gameOver) {
					if (bonusRound) {
						actionMenu.setFrame(2, cursorPosition);
					} else if (!skipAnimations) {
						actionMenu.setFrame(5, cursorPosition);
					}
				}
			} else {
				isLinesCleared = true;
				gameOverFlag = true;
				setGameState(5);
			}

			// firstIndex is set to dealerSeat only so that updateTargetSeat starts from the
			// dealer. It is then cleared to -1 so the next acting seat claims it, and bottomY is
			// reset so nothing is owed yet.
			firstIndex = dealerSeat;
			updateTargetSeat(dealerSeat);
			firstIndex = -1;
			bottomY = 0;
			menuState2 = 3;
			return;
		}

		// Labelled so that inner cases can leave both switches at once; a plain break leaves only
		// the inner switch and then reaches the return that follows it.
		turn: switch (cursorY) {
		case 1:
			switch (cursorDir) {
			case 1:
				// The pass after an action only sets actionKind for the menu and clears the flag.
				// For example, with three seats, one other seat at 0 remaining, bottomY 10 and
				// trickWins 4, the seat owes 6. That gives 3 if its remaining is 8, and 4 if its
				// remaining is 5.
				if (actionPending) {
					if (activeIndex != followingIndex) {
						int j = 0;
						for (int k = 0; k < playerCount; k++) {
							if (k != activeIndex && players[k].getRemaining() == 0) {
								j++;
							}
						}
						if (j != playerCount - 1 && bottomY - players[activeIndex].trickWins < players[activeIndex].getRemaining()) {
							actionKind = 3;
						} else {
							actionKind = 4;
						}
					} else if (bottomY == cellSize) {
						actionKind = 2;
					} else {
						int m = 0;
						for (int n = 0; n < playerCount; n++) {
							if (n != activeIndex && players[n].getRemaining() == 0) {
								m++;
							}
						}
						if (m != playerCount - 1 && bottomY < players[activeIndex].getRemaining()) {
							actionKind = 3;
						} else {
							actionKind = 4;
						}
					}
					if (activeIndex == playerIndex && (actionKind != 2 || actionKind != 1)) {
						formatTemplate(readText(0, 126), ("" + (bottomY - players[playerIndex].trickWins)), "", "", "", "");
					}
					actionPending = false;
					break turn;
				}
				if (aboutText.compareTo("") == 0 && activeIndex == playerIndex
						&& (actionKind != 2 || actionKind != 1)) {
					formatTemplate(readText(0, 126), ("" + (bottomY - players[playerIndex].trickWins)), "", "", "", "");
				}
				// Human branch: this seat is neither analysing nor a dummy, so it waits for
				// keyState.
				if (!players[activeIndex].isAnalysing && !players[activeIndex].hasDummy) {
					if (keyState != 0) {
						handleInput();
						if (cursor != 5 && cursor != 2) {
							if (cursor == 3 || cursor == 4 || cursor == 1) {
								// The opener recorded here is what the stage-restart check above
								// compares with activeIndex.
								if (firstIndex == -1) {
									firstIndex = activeIndex;
								}
								players[activeIndex].discardCount++;
								updateTargetSeat(activeIndex);
								if (activeIndex != firstIndex) {
									setGameState(4);
								}
								actionPending = true;
								needsRedraw = true;
							}
							if (cursor != 3 && cursor != 4) {
								if (cursor == 1) {
									// Counts the seats still in (neither doubled nor redoubled);
									// if only one is left, the hand ends at once with state 5.
									int i2 = 0;
									for (int i3 = 0; i3 < playerCount; i3++) {
										if (!players[i3].isRedoubled && !players[i3].isDoubled) {
											i2++;
										}
									}
									if (i2 == 1) {
										if (players[playerIndex].isDoubled) {
										}
										isPlayerTurn = false;
										cursor = 0;
										gameOverFlag = true;
										setGameState(5);
										return;
									}
									lastAction = cursor;
									cursor = 0;
									cursorDir = 1;
									readText(0, 35);
									// Each action bumps a per-stage tally in history, indexed by
									// turnSeat.
									players[playerIndex].turnsLeft++;
									players[playerIndex].history[turnSeat]++;
									break turn;
								}
								break;
							}
							if (cursor == 3) {
								readText(0, 34);
							} else {
								readText(0, 36);
							}
							if (cursor == 3) {
								players[playerIndex].trickCount++;
							} else {
								players[playerIndex].playedCount++;
							}
							lastAction = cursor;
							cursor = 0;
							cursorDir = 1;
							break turn;
						}
						// Action 2 bets a fixed size: cellSize in stages 1 and 2, twice cellSize
						// later. Other amount actions match instead. For example, bottomY 10,
						// bonus 5 and trickWins 4 give 11, and a remaining of 8 then clamps it to
						// 8.
						if (cursor == 2) {
							if (cursorY != 1 && cursorY != 2) {
								players[activeIndex].pendingAmount = (cellSize << 1);
							} else {
								players[activeIndex].pendingAmount = cellSize;
							}
							currentBet = players[activeIndex].pendingAmount;
							readText(0, 37);
						} else {
							players[activeIndex].pendingAmount = ((bottomY + bonus) - players[activeIndex].trickWins);
							currentBet = players[activeIndex].pendingAmount;
							readText(0, 38);
						}
						if (players[activeIndex].pendingAmount > players[activeIndex].getRemaining()) {
							players[activeIndex].pendingAmount = players[activeIndex].getRemaining();
							currentBet = players[activeIndex].pendingAmount;
						}
						// Moving to direction 2 hands the amount to the settlement branch on a
						// later pass.
						cursorDir = 2;
						readText(0, 133);
						actionPending = true;
						break turn;
					}
					break;
				}
				// Analysing seats get their action from computeSeatResult. Any non-amount action
				// then finishes the turn via chooseAction (bonus rounds only), the hint and state
				// 6.
				if (players[activeIndex].isAnalysing) {
					computeSeatResult(1);
				}
				if (cursor != 5 && cursor != 2) {
					if (cursor != 3 && cursor != 4) {
						if (cursor == 1) {
							if (!gameOver && bonusRound) {
								chooseAction(cursorY, cursor, players[activeIndex]);
							}
							maybeShowHint();
							setGameState(6);
							break turn;
						}
						break;
					}
					if (cursor == 3) {
						if (!gameOver && bonusRound) {
							chooseAction(cursorY, cursor, players[activeIndex]);
						}
					} else if (!gameOver && bonusRound) {
						chooseAction(cursorY, cursor, players[activeIndex]);
					}
					maybeShowHint();
					setGameState(6);
					break turn;
				}
				// An amount action (2 or 5) from an analysing seat goes through the same amount
				// step as a human one.
				cursorDir = 2;
				actionPending = true;
				break turn;
			case 2:
				// First pass of the amount step: it sets actionKind 5, and human seats get labels
				// that depend on autoplay.
				if (actionPending) {
					actionKind = 5;
					if (!players[activeIndex].isAnalysing && !players[activeIndex].hasDummy) {
						setLabels(readText(0, autoplay ? 217 : 214), readText(0, 215));
					}
					actionPending = false;
					break turn;
				}
				if (!players[activeIndex].isAnalysing && !players[activeIndex].hasDummy) {
					// While dragging, the amount is applied only after 200 ms, clamped to the
					// seat's remaining, and then dragging stops.
					if (isDragging) {
						if (System.currentTimeMillis() - dragStartTime >= 200L) {
							players[activeIndex].pendingAmount = ((bottomY + bonus) - players[activeIndex].trickWins);
							if (players[activeIndex].pendingAmount > players[activeIndex].getRemaining()) {
								players[activeIndex].pendingAmount = players[activeIndex].getRemaining();
							}
							isDragging = false;
							break turn;
						}
						break;
					}
					if (aboutText.compareTo("") == 0) {
						readText(0, 133);
					}
					// With no extraCount2 and no autoplay, balance is reset from pendingBalance
					// and the pass ends without moving the cursor.
					if (extraCount2 == 0 && !autoplay) {
						balance = pendingBalance;
						break;
					}
					moveCursor();
					break turn;
				}
				if (players[activeIndex].pendingAmount != bottomY) {
					if (!gameOver && bonusRound) {
						chooseAction(cursorY, cursor, players[activeIndex]);
					}
					maybeShowHint();
					setGameState(6);
					break turn;
				}
				if (!gameOver && bonusRound) {
					chooseAction(cursorY, cursor, players[activeIndex]);
				}
				maybeShowHint();
				setGameState(6);
				break turn;
			default:
				break;
			}
			return;
		case 2:
		case 3:
		case 4:
			switch (cursorDir) {
			case 1:
				if (actionPending) {
					// In later stages, a bottomY of 0 means nothing is owed, so the kind is 1.
					// Otherwise the same 3 or 4 rule as in stage 1 applies.
					if (bottomY == 0) {
						actionKind = 1;
					} else {
						int j = 0;
						for (int k = 0; k < playerCount; k++) {
							if (k != activeIndex && players[k].getRemaining() == 0) {
								j++;
							}
						}
						if (j != playerCount - 1 && bottomY - players[activeIndex].trickWins < players[activeIndex].getRemaining()) {
							actionKind = 3;
						} else {
							actionKind = 4;
						}
					}
					if (activeIndex == playerIndex && actionKind != 1) {
						formatTemplate(readText(0, 126), ("" + (bottomY - players[playerIndex].trickWins)), "", "", "", "");
					}
					actionPending = false;
					break turn;
				}
				// In stages 2 to 4, the owed-amount hint also needs showBidHint.
				if (aboutText.compareTo("") == 0 && activeIndex == playerIndex
						&& actionKind != 1 && showBidHint) {
					formatTemplate(readText(0, 126), ("" + (bottomY - players[playerIndex].trickWins)), "", "", "", "");
				}
				if (!players[activeIndex].isAnalysing && !players[activeIndex].hasDummy) {
					if (keyState != 0) {
						handleInput();
						if (cursor != 5 && cursor != 2) {
							// Codes other than 1, 2, 3, 4 and 5 leave the turn unchanged on this
							// pass.
							if (cursor != 3 && cursor != 4 && cursor != 1) {
								break;
							}
							if (firstIndex == -1) {
								firstIndex = activeIndex;
							}
							players[activeIndex].discardCount++;
							updateTargetSeat(activeIndex);
							if (activeIndex != firstIndex) {
								setGameState(4);
							}
							actionPending = true;
							needsRedraw = true;
							if (cursor == 3) {
								readText(0, 34);
							} else {
								readText(0, 36);
							}
							// Tallies by code: 4 counts playedCount, 3 counts trickCount, and 1
							// counts turnsLeft plus history[turnSeat].
							if (cursor == 4) {
								players[playerIndex].playedCount++;
							} else if (cursor == 3) {
								players[playerIndex].trickCount++;
							} else {
								players[playerIndex].turnsLeft++;
								players[playerIndex].history[turnSeat]++;
							}
							if (cursor == 1) {
								int i2 = 0;
								for (int i3 = 0; i3 < playerCount; i3++) {
									if (!players[i3].isRedoubled && !players[i3].isDoubled) {
										i2++;
									}
								}
								if (i2 == 1) {
									if (players[playerIndex].isDoubled) {
									}
									isPlayerTurn = false;
									gameOverFlag = true;
									cursor = 0;
									setGameState(5);
									return;
								}
								readText(0, 35);
							}
							lastAction = cursor;
							cursor = 0;
							cursorDir = 1;
							break turn;
						}
						if (cursor == 2) {
							if (cursorY != 1 && cursorY != 2) {
								players[activeIndex].pendingAmount = (cellSize << 1);
							} else {
								players[activeIndex].pendingAmount = cellSize;
							}
							currentBet = players[activeIndex].pendingAmount;
							readText(0, 37);
						} else {
							// Unlike stage 1, the matching amount here is bottomY + bonus, with
							// nothing subtracted for trickWins.
							players[activeIndex].pendingAmount = (bottomY + bonus);
							currentBet = players[activeIndex].pendingAmount;
							readText(0, 38);
						}
						if (players[activeIndex].pendingAmount > players[activeIndex].getRemaining()) {
							players[activeIndex].pendingAmount = players[activeIndex].getRemaining();
							currentBet = players[activeIndex].pendingAmount;
						}
						needsRedraw = true;
						cursorDir = 2;
						readText(0, 133);
						actionPending = true;
						break turn;
					}
					break;
				}
				if (players[activeIndex].isAnalysing) {
					// The analysing seat decides with the current stage passed in, rather than a
					// fixed 1.
					computeSeatResult(cursorY);
				}
				if (cursor != 5 && cursor != 2) {
					if (cursor != 3 && cursor != 4) {
						if (cursor == 1) {
							if (!gameOver && bonusRound) {
								chooseAction(cursorY, cursor, players[activeIndex]);
							}
							maybeShowHint();
							setGameState(6);
							break turn;
						}
						break;
					}
					if (!gameOver) {
						if (cursor == 3) {
							if (bonusRound) {
								chooseAction(cursorY, cursor, players[activeIndex]);
							}
						} else if (bonusRound) {
							chooseAction(cursorY, cursor, players[activeIndex]);
						}
					}
					maybeShowHint();
					setGameState(6);
					break turn;
				}
				cursorDir = 2;
				actionPending = true;
				break turn;
			case 2:
				if (actionPending) {
					actionKind = 5;
					if (!players[activeIndex].isAnalysing && !players[activeIndex].hasDummy) {
						setLabels(readText(0, autoplay ? 217 : 214), readText(0, 215));
					}
					actionPending = false;
					break turn;
				}
				if (!players[activeIndex].isAnalysing && !players[activeIndex].hasDummy) {
					if (isDragging) {
						// The amount is worked out on every dragging pass but applied only once
						// 200 ms have passed.
						int value = 0;

						if (cursor == 2) {
							if (cursorY != 1 && cursorY != 2) {
								if (cursorY == 4 || cursorY == 3) {
									value = (cellSize << 1);
								}
							} else {
								value = cellSize;
							}
						} else {
							value = (bottomY + bonus);
						}

						if (System.currentTimeMillis() - dragStartTime >= 200L) {
							players[activeIndex].pendingAmount = value;
							if (players[activeIndex].pendingAmount > players[activeIndex].getRemaining()) {
								players[activeIndex].pendingAmount = players[activeIndex].getRemaining();
							}
							isDragging = false;
							break turn;
						}
						break;
					}
					if (aboutText.compareTo("") == 0) {
						readText(0, 133);
					}
					if (extraCount2 == 0 && !autoplay) {
						balance = pendingBalance;
						break;
					}
					moveCursor();
					break turn;
				}
				if (players[activeIndex].pendingAmount != bottomY) {
					if (!gameOver && bonusRound) {
						chooseAction(cursorY, cursor, players[activeIndex]);
					}
					maybeShowHint();
					setGameState(6);
					break turn;
				}
				if (!gameOver && bonusRound) {
					chooseAction(cursorY, cursor, players[activeIndex]);
				}
				maybeShowHint();
				setGameState(6);
				break turn;
			default:
				break;
			}
			return;
		default:
			// Any stage outside 1 to 4 switches to scene 11.
			setScene(11);
			break;
		}
	}

	/**
	 * Runs the result screen on each call. While menuState is 1, it resolves the hand, pays out
	 * and builds the hint text. It then animates the text, and on a key press or timeout records
	 * statistics, saves and moves to state 10.
	 */
	private void startRound() {
		gameOver = false;

		if (playSound) {
			playSound = false;
			setLabels(readText(0, 217), readText(0, 215));
		}

		hoverSlot = -1;

		if (menuState == 1) {
			resultPending = false;
			// k counts the seats that have dropped out; lastIndex ends up as the last seat still
			// in.
			int k = 0;
			int lastIndex = -1;
			for (int m = 0; m < playerCount; m++) {
				if (!players[m].isRedoubled && !players[m].isDoubled) {
					players[m].selectCard();
					lastIndex = m;
				} else {
					players[m].chosenCard = -1;
					k++;
				}
			}

			showResult();
			distributePot();

			// When the seat at playerIndex won, the text depends on the gap to bankLimit. For
			// example, with counters 100 and 300, bankLimit 500 and trickTotal 250, the gap of 250
			// takes the middle branch. In the top branch, aiMode set true makes paintHud blink the
			// text.
			if (flashing) {
				hintText = readText(0, 201);
			} else if (lastSeat == playerIndex) {
				Math.abs(random.nextInt());
				int remaining;
				if ((remaining = bankLimit - players[playerIndex].trickTotal) <= counters[0]) {
					hintText = readText(0, hintIds[4]);
					fadeTimer = 4;
					aiMode = false;
				} else if (remaining <= counters[1]) {
					hintText = readText(0, hintIds[0]);
					fadeTimer = 0;
					aiMode = false;
				} else {
					hintText = readText(0, hintIds[0]);
					fadeTimer = 0;
					aiMode = true;
				}
				// helpText holds the winnings, shown by paintHud as a second line once fadeTimer
				// reaches 5.
				if (roundScores[lastSeat] != 0) {
					helpText = new StringBuffer().append("$")
							.append(roundScores[lastSeat]).toString();
				}
				blinkCounter = 64;
				loadStage(3);
			} else {
				if (roundScores[lastSeat] != 0) {
					hintText = new StringBuffer().append(players[lastSeat].playerName)
							.append(" ").append(readText(0, 56))
							.append("\n\n").append("$").append(roundScores[lastSeat])
							.toString();
				}
				blinkCounter = -Sprite.lineHeight;
				loadStage(1);
			}

			hintText2 = aboutText;
			// only one seat is left in the hand
			if (k == playerCount - 1) {
				String nameText;
				// With a single seat left, the winner is that seat, so lastSeat is overwritten
				// with lastIndex.
				if (lastSeat != playerIndex) {
					nameText = " ";
				} else {
					nameText = formatTemplate(readText(0, 131), players[lastIndex].playerName, "", "", "", "");
				}
				hintText2 = nameText;
				flashing = false;
				lastSeat = (byte) lastIndex;
			}

			titleFont.setText(hintText);
		}

		// For the winning human seat, the text steps through hintIds[0] to hintIds[4], one per
		// call, until fadeTimer reaches 5. For other winners, blinkCounter climbs by 5 per call up
		// to a cap of 64.
		if (lastSeat == playerIndex && !flashing) {
			if (fadeTimer < 5) {
				hintText = readText(0, hintIds[fadeTimer]);
				fadeTimer++;
			}
		} else if (blinkCounter >= 64) {
			blinkCounter = 64;
		} else if (blinkCounter < 64) {
			blinkCounter += 5;
		}

		if (aboutText.compareTo("") == 0) {
			if (isMusicOn) {
				isMusicOn = false;
			} else {
				new StringBuffer().append(readText(0, 127))
						.append("                      ").append(hintText2)
						.toString();
				Object tickerText = null;
				isMusicOn = true;
			}
		}

		// a key press without the release bit, or two seconds, ends the result screen
		boolean timedOut = false;
		if (keyState != 0 && (keyState & 0x8000) == 0 || System.currentTimeMillis() - startTime > 2000L) {
			timedOut = true;
			keyState = 0;
		}

		if (timedOut) {
			// Statistics are written once per result. Setting menuState to 0 stops the resolution
			// block from running again, and passIndex counts a cleared round only once because
			// isLinesCleared is reset.
			if (isLinesCleared && !players[playerIndex].isDoubled) {
				players[playerIndex].ruffCount++;
			}
			if (lastSeat == playerIndex) {
				players[playerIndex].roundIndex++;

				if (isLinesCleared) {
					players[playerIndex].passIndex++;
					isLinesCleared = false;
				}
			}
			if (!players[playerIndex].isDoubled) {
				players[playerIndex].history[0]++;
			}
			setGameState(10);
			menuState = 0;
			gameOverFlag = true;

			saveGame();

			// Level progress is saved only after the round on finalLevel.
			if (selectedLevel == finalLevel) {
				saveLevels();
			}
		}
	}

	/**
	 * Draws the hands while more than one seat is still in and cursorX is 5. It then draws the
	 * hint line inside a clip band 128 pixels wide, at y 33 in bonus rounds and 15 otherwise. Each
	 * popClip is paired with a pushClip.
	 */
	private static void paintHud() {
		if (menuState == 1) {
			int persistent = 0;
			for (int i = 0; i < playerCount; i++) {
				if (!players[i].isDoubled && !players[i].isRedoubled) {
					persistent++;
				}
			}
			if (persistent != 1 && cursorX == 5) {
				drawHands(items);

				if (players[playerIndex].isDoubled) {
					drawCardValues();
				}
			}
		}
		int lineY;

		if (bonusRound) {
			lineY = 33;
		} else {
			lineY = 15;
		}

		popClip();

		titleFont.setText(hintText);
		setClipRect(0, lineY - 2, 128, Sprite.lineGap + 6);

		if (bonusRound) {
			drawSeatChips();
		}

		// blinkPhase flips on every paint, so text drawn with it as the flag alternates each
		// frame; for the main line this happens only while aiMode is set.
		blinkPhase = (blinkPhase == 0) ? 1 : 0;
		titleFont.setFlag(aiMode ? blinkPhase : 0);
		if (hintText != null) {
			titleFont.drawWrapped(graphics, hintText, 64, lineY + 1, 1);
		}

		// The winnings line goes 8 pixels below the hint, and only for the seat at playerIndex
		// after the fade sequence ends.
		if (lastSeat == playerIndex && fadeTimer >= 5) {
			titleFont.setFlag(blinkPhase);

			lineY += 8;

			popClip();
			setClipRect(0, lineY + Sprite.lineGap, 128, Sprite.lineGap + 3);
			titleFont.drawText(graphics, helpText, 64, lineY + Sprite.lineGap + 1, 1);

			pushClip();
		}
		pushClip();
	}

	/**
	 * Waits for an action's animation, then commits it for seat. blinkCounter3 cycles from 0 to
	 * 15, and the pass where it wraps counts as a finished animation outside bonus rounds. In a
	 * bonus round it waits on animators[cursor2], then plays up to three frameSeq frames before
	 * committing.
	 */
	private void updateAim(int seat) {
		System.currentTimeMillis();
		boolean animationComplete = true;
		if (bonusRound && blinkCounter3 > blinkLimit) {
			blinkCounter3 = blinkLimit;
		}

		if (blinkCounter3 == 15) {
			blinkCounter3 = 0;
			animationComplete = false;
		} else {
			blinkCounter3++;
		}

		boolean shouldTick = bonusRound ? animators[cursor2].playing : animationComplete;

		if (gameOver || skipAnimations) {
			shouldTick = false;
		}

		if (!shouldTick) {
			frameCount++;

			if (bonusRound && frameCount < 3 && frameSeq[frameCount] != -1) {
				cursorPosition[0] = 64;
				cursorPosition[1] = 66;
				animators[cursor2].setFrame(frameSeq[frameCount], cursorPosition);
				return;
			}
			if (!bonusRound || !animationComplete) {
				if (cursor != 5 && cursor != 2 && cursor != 4) {
					if (cursor == 3) {
						readText(0, 34);
					} else if (cursor == 1) {
						readText(0, 35);
					}
				} else {
					int newBottomY = 0;
					int oldBottomY = bottomY;

					// Action 4 caps the seat's saved amount at what it owes. commitSaved's result
					// is added to bankLimit.
					if (cursor == 4) {
						players[seat].limitSaved(bottomY - players[activeIndex].trickWins);
						newBottomY = bottomY;
					}

					int gained = players[seat].commitSaved();

					// For 2 and 5, the stage's amount becomes the seat's trickWins after the
					// commit, and bonus records the increase. For example, bottomY 10 becoming 25
					// gives a bonus of 15.
					if (cursor == 2 || cursor == 5) {
						newBottomY = players[seat].trickWins;
					}

					bankLimit += gained;

					bottomY = newBottomY;

					if (cursor == 2) {
						readText(0, 37);
					} else if (cursor == 5) {
						readText(0, 38);
						raised = true;
					} else {
						readText(0, 36);
					}

					if (cursor == 5 || cursor == 2) {
						bonus = bottomY - oldBottomY;
					}
				}

				// A raise (2 or 5) moves firstIndex to this seat, so the stage ends only when play
				// comes back to the last raiser.
				if (activeIndex != firstIndex) {
					if (firstIndex == -1 || cursor == 2 || cursor == 5) {
						firstIndex = activeIndex;
					}

					if (cursor == 1) {
						players[activeIndex].isDoubled = true;
					}

					updateTargetSeat(activeIndex);

					if (cursor != 3 && cursor != 4 && cursor != 5 && cursor != 2) {
						if (cursor == 1) {
							int persistent = 0;
							for (int i = 0; i < playerCount; i++) {
								if (!players[i].isRedoubled && !players[i].isDoubled) {
									persistent++;
								}
							}
							if (persistent == 1) {
								if (players[playerIndex].isDoubled) {
								}
								isPlayerTurn = false;
								setGameState(5);
							} else {
								setGameState(4);
							}
						}
					} else {
						setGameState(4);
					}

					// Resets the turn fields for the next seat. actionPending makes the next
					// updateTurnState pass compute that seat's actionKind.
					lastAction = cursor;
					cursor = 0;
					actionKind = 0;
					cursorDir = 1;
					actionPending = true;
					needsRedraw = true;
				}
			}
		}
	}

	/**
	 * Focus 2 redraws and enters state 2. Focus 4 or 5 enters that state and resets the turn
	 * fields as a finished action does, also stopping the blink; any other focus does nothing.
	 */
	private static void handleAction() {
		switch (focusIndex) {
			case 2:
				needsRedraw = true;
				setGameState(focusIndex);
				break;
			case 4:
			case 5:
				setGameState(focusIndex);
				lastAction = cursor;
				cursor = 0;
				actionKind = 0;
				cursorDir = 1;
				actionPending = true;
				needsRedraw = true;
				isBlinking = false;
				return;
			default:
				break;
		}
	}
}
