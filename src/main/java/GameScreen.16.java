/**
 * Runs one frame of game logic as a state machine on gameMode, keeping all shared state in static
 * fields. Each call first handles pause and back/action input; either can open event 43 and set
 * busy3, and while busy3 is set only updateScreen runs. Otherwise it updates the charge meter and
 * dialog flag, runs the step for the current mode, and finally recomputes canAct from the action
 * keys and delayFrames. Transitions are made by calling setPhase with the next phase number, and
 * they depend on the phase, ready and current-action state of player and player2.
 */
public final class GameScreen extends GameCanvas {
	static int tickCount;
	public static boolean active;
	static int cursorX2;
	static int cursorY;
	static int offsetY;
	static int selectedIndex = -1;
	static Sprite[] textSprites;
	public static boolean fastMode;
	public static int stepCount;
	public static boolean attackPending;
	public static int[] gameState;
	public static int menuState;
	public static int menuIndex;
	public static byte gameMode;
	/**
	 * -1 means no pending mode; case 1 copies any other value into gameMode and then resets it to
	 * -1.
	 */
	public static byte nextState = -1;
	public static byte inputPhase;
	public static byte armorType;
	public static Battle player;
	public static int roundCount;
	public static Actor2 player2;
	public static boolean atRisk;
	public static boolean forceHold;
	public static int cursorX;
	public static boolean dialogOpen;
	public static boolean hintShown;
	public static boolean needsRedraw;
	public static boolean animating;
	public static int mode;
	public static boolean helpRequested;
	public static boolean busy3;
	public static boolean hasDoubleJump;
	static int frameCounter = 0;
	static int layoutIndex;
	public static boolean finalPhase;
	public static boolean bonusActive;
	public static boolean introDone;
	public static byte difficulty3;
	public static int elapsed;
	public static int coins;
	public static int waitLimit;
	public static boolean exitRequested;
	public static int waitCount = 0;
	public static int animFrames;
	public static int[] slotValues;
	public static boolean blocked;
	public static boolean lastModeSaved;
	static int hintCount;
	static boolean didRepeat;
	public static boolean resumePending;
	static boolean backRequested = false;
	static int pauseTicks = 0;
	static int dirtyFlags = 1;
	public static int[][] scoreTable;
	public static int currentSlot = 0;
	static int backgroundIndex;
	static int savedX;
	static int savedY;
	static int pendingCost;
	static int bonusCount = 0;
	public static int stageNumber;
	static boolean busy2 = false;
	static int queueLength;
	static int rowCount;
	static String dataPrefix;
	static int slotCount;
	static int turnCount;
	static int baseOffset = 120;
	static int soundLevel;
	static int itemCount;
	static int timeoutCount;
	/**
	 * Phase handed to setPhase when case 4 finishes; -1 instead makes case 4 animate the player
	 * and makes isWaiting return true.
	 */
	byte subAction;
	public static int bankCount = 0;
	public static boolean canAct = true;
	public static int delayFrames;
	public static int endFrame;
	public static boolean inputLocked = false;
	public static int queuedCount;
	public static boolean aiPaused;

	private void updateGame() throws Exception {
		// Pause is honoured only in modes 7 to 9, and only when no event is open and input is not
		// locked.
		if (Battle.pauseRequested && !busy3 && !inputLocked && gameMode >= 7 && gameMode <= 9) {
			setSelectedBottom(11);
			drawSelections();
		}
		if (GameCanvas.actionPressed || backRequested) {
			backRequested = false;
			resetState2();
			// The cursor is saved before event 43 opens so that it can be restored later. Modes 1,
			// 13 to 16 and 18 to 20 never open it, and neither does mode 8 with armorType 2, 3 or
			// 4.
			if (gameMode != 13 && gameMode != 14 && gameMode != 15 && gameMode != 16
					&& gameMode != 18 && gameMode != 19 && gameMode != 20 && gameMode != 1
					&& !blocked
					&& !(gameMode == 8
							&& (armorType == 2 || armorType == 3 || armorType == 4))
					&& !busy3) {
				hintShown = true;
				savedX = cursorX2;
				savedY = cursorY;
				busy3 = true;
				// Records the blocked flag before it is cleared.
				lastModeSaved = blocked;
				blocked = false;
				beginEvent(43);
			}
			// Timers are kept only for menu states 24, 2, 27 and 25.
			if (busy3 && menuState != 24 && menuState != 2 && menuState != 27 && menuState != 25) {
				clearTimers();
			}
			endFrame = 0;
			attackPending = false;
			needsRedraw = true;
			needsRedraw = false;
			animating = true;
		}
		if (!busy3) {
			if (introDone && isSoundPlaying(0) && Animation.getPhase(0) == 3) {
				stopSound(0);
			}
			if (!blocked) {
				// Charge meter: rises while the charge keys are held, falls otherwise
				if ((gameMode > 1 && gameMode < 11 || gameMode == 12)
						&& player.phase >= 2 && player.phase <= 6
						&& (armorType == -1 || armorType == 0 || armorType == 5 || armorType == 1)) {
					// A positive key state counts as held. Holding from 0 climbs 0→1→2→3→4 and
					// stays clamped at 4. On release the value falls one step per frame down to -1
					// and then stays there, because a negative value is first reset to 0 and then
					// decremented again.
					if (GameCanvas.keyStates[5] > 0 || GameCanvas.keyStates[11] > 0 || forceHold) {
						if (!forceHold && cursorX == 0 && !player.isQuiet) {
							playEffect(0, 26, 1, fastMode ? 100 : 0, 0);
						}
						if (cursorX < 4) {
							needsRedraw = true;
						}
						cursorX++;
						if (cursorX > 4) {
							cursorX = 4;
						}
					} else {
						if (cursorX > 0) {
							needsRedraw = true;
						}
						if (cursorX < 0) {
							cursorX = 0;
						}
						cursorX--;
					}
					// atRisk stays true until the meter has fully drained, and it stays true for
					// as long as the player is stalled. The sound here plays once, on the frame
					// atRisk drops from true to false.
					if (cursorX < 0 && !player.stalled) {
						if (atRisk && !player.isQuiet) {
							playEffect(0, 26, 1, fastMode ? 100 : 0, 0);
						}
						atRisk = false;
					} else {
						atRisk = true;
					}
					if (gameMode != 3 && gameMode != 6) {
						if (GameCanvas.isHeld(6)) {
							dialogOpen = true;
							needsRedraw = true;
						} else if (GameCanvas.isPressed(6) && dialogOpen) {
							dialogOpen = false;
							needsRedraw = true;
						}
					}
				}
				// A negative state in key slot 18 opens event 43 and returns at once. The mode
				// step and the canAct update are skipped for this frame, and bit 8 is set in
				// dirtyFlags.
				if (gameMode > 1 && gameMode <= 12 && GameCanvas.keyStates[18] < 0 && !aiPaused) {
					busy3 = true;
					needsRedraw = true;
					savedX = cursorX2;
					savedY = cursorY;
					beginEvent(43);
					resetState2();
					dirtyFlags |= 8;
					return;
				}
				if (armorType == -1 || armorType == 1 || armorType == 0) {
					initAnimationSpeeds();
				}
			} else {
				updateMessage();
			}
			switch (gameMode) {
			case 1: {
				// Waits until loading finishes, then ticks the player once and moves to phase 2.
				// The wait-state counter is reset while this runs.
				if ((hasDoubleJump)) {
					if (!isLoadingPending()) {
						showMessage();
						player.tick();
						setPhase((byte) 2);
						hasDoubleJump = false;
					} else {
						if (!exitRequested && inputPhase != 5) {
							needsRedraw = true;
						}
					}
					hintCount = 0;
					didRepeat = false;
				} else {
					if (player.waitState == 1) {
						// With waitState 1, the state is packed on every fifth call: hintCount
						// goes 0→1→2→3→4, and the next call packs and resets it to 0.
						if (hintCount == 4) {
							packGameState(true);
							hintCount = 0;
							didRepeat = true;
						} else {
							hintCount++;
							didRepeat = false;
						}
					}
					if (nextState != -1) {
						gameMode = nextState;
						nextState = -1;
					}
					if (player.tick()) {
						setPhase((byte) 2);
					}
				}
				break;
			}
			case 2:
				// A negative state on key 4 or 12 here sets introDone, which later lets rounds be
				// resolved without waiting. elapsed is reset for the timed phases that follow.
				if (GameCanvas.keyStates[4] < 0 || GameCanvas.keyStates[12] < 0) {
					introDone = true;
				}
				setPhase((byte) 3);
				elapsed = 0;
				break;
			case 3: {
				player.stalled = false;
				updateMessage2();
				// Returns early, which also skips the final canAct block, until player.phase is 2
				// or an exit has been requested.
				if (player.phase != 2 && !exitRequested) {
					return;
				}
				if (player.tick()) {
					if (!player.ready) {
						setPhase((byte) 5);
					} else {
						player.stop();
						setPhase((byte) 6);
					}
				}
				break;
			}
			case 4: {
				if (subAction == -1) {
					player.animate(GameCanvas.frameDelta);
				} else {
					player.update();
				}
				// Stays here while the player is not busy and neither key 4 nor key 12 is
				// negative. It then goes to subAction, or, when subAction is -1, updates the level
				// state; resumePending picks the (true, false) form that case 12 asked for.
				if (!player.isBusy() && GameCanvas.keyStates[4] >= 0 && GameCanvas.keyStates[12] >= 0) {
					needsRedraw = true;
				} else if (subAction != -1) {
					setPhase(subAction);
				} else if (resumePending) {
					updateLevelState(true, false);
					resumePending = false;
				} else {
					updateLevelState(true, true);
				}
				break;
			}
			case 5: {
				// The step animation runs only while keys 4 and 12 are not negative, and it moves
				// on once the player leaves phase 1. A press stops the player at once, clears
				// introDone and canAct, and returns.
				if (GameCanvas.keyStates[4] >= 0 && GameCanvas.keyStates[12] >= 0) {
					player.animateStep(GameCanvas.frameDelta);
					if (player.phase != 1) {
						setPhase((byte) 6);
					} else {
						needsRedraw = true;
					}
					break;
				}
				introDone = false;
				canAct = false;
				player.stop();
				setPhase((byte) 6);
				return;
			}
			case 6: {
				// Unless the player is in phase 2 or a key is pressed, both elapsed reaching
				// waitLimit and exitRequested are needed to go on. A new round (7) starts only
				// when power is at least 1 and finalPhase is not set; otherwise the game goes to
				// 10.
				if (player.phase != 2) {
					elapsed += GameCanvas.frameDelta;
					if (GameCanvas.keyStates[4] >= 0 && GameCanvas.keyStates[12] >= 0) {
						if (elapsed < waitLimit) {
							return;
						}
						if (!exitRequested) {
							return;
						}
					}
				}
				refreshCounts();
				if (!finalPhase && player.power >= 1) {
					player.prepareRound();
					setPhase((byte) 7);
				} else {
					setPhase((byte) 10);
				}
				break;
			}
			case 7: {
				// A running action always forces exitRequested. A finished action is restarted; a
				// running one sets armorType to 0 and player2.state to 6.
				if (player.getCurrentAction().isRunning()) {
					exitRequested = true;
				}
				if (exitRequested) {
					if (player.getCurrentAction().isDone()) {
						player.getCurrentAction().start();
					} else if (player.getCurrentAction().isRunning()) {
						armorType = 0;
						player2.state = 6;
						playEffect(0, 16, 1, fastMode ? 100 : 0, 0);
					}
					setPhase((byte) 8);
				}
				break;
			}
			case 8: {
				// A finished action waits until elapsed exceeds coins or introDone is set. The
				// final block sets coins to 0 when key 4 or 12 is pressed, so the wait then ends
				// on the next frame.
				if (player.getCurrentAction().isDone()) {
					elapsed += GameCanvas.frameDelta;
					if (elapsed > coins || introDone) {
						player.finishRound();
						elapsed = 0;
						handleItemUse();
						setPhase((byte) 9);
					}
				} else if (player.getCurrentAction().isRunning()) {
					needsRedraw = true;
					// Without busy2 the running action hands over to phase 18 and returns, so
					// handleInput2 is never reached in that case.
					if (!busy2) {
						setPhase((byte) 18);
						return;
					}
					boolean b = handleInput2();
					if (!b) {
						// A player2 with positive capacity that is exactly full is marked as state
						// 5, unless it is already in state 4.
						if (player2.getCapacity() > 0 && player2.count == player2.getCapacity()
								&& player2.state != 4) {
							player2.state = 5;
						}

						player.finishRound();
						tallyResult();
						if (player2.state == 4) {
							playEffect(0, 27, 1, fastMode ? 100 : 0, 0);
						}
						introDone = false;
						armorType = -1;
						setPhase((byte) 9);
					}
				}
				break;
			}
			case 9:
				// Without introDone the screen holds until elapsed reaches 1000, and any exit
				// request made during that time is discarded.
				if (!introDone) {
					elapsed += GameCanvas.frameDelta;
					if (elapsed < 1000) {
						exitRequested = false;
						break;
					}
					boolean canTransitionToFight = true;
					if (player.getCurrentAction().item != null) {
						// With an item present, the fight can go on only when its index is a
						// multiple of 9, for example 0, 9 or 18.
						canTransitionToFight = player.getCurrentAction().item.index % 9 == 0;
					}
					if (exitRequested && canTransitionToFight) {
						if (player.depth <= 1) {
							setPhase((byte) 11);
							break;
						}
						if (player.canAdvance()) {
							if (player.getCurrentAction().isRunning()) {
								difficulty3 = player2.state;
							}
							player.prepareRound();
							setPhase((byte) 7);
							break;
						}
						if (player.power <= 1) {
							finalPhase = true;
						}
						setPhase((byte) 10);
					}
					break;
				}
				if (player.getCurrentAction().isDone() && player.ready) {
					clearFlag();
				}
				// With introDone set, rounds are resolved in a loop without stopping. Finished
				// actions are started and finished at once, and the loop continues. The first
				// action that is not finished opens phase 7, running out of player2 turns leads to
				// phase 10, and a depth of 1 or less leads to phase 11. The returns skip the
				// canAct block.
				while (player.depth > 1) {
					if (!finalPhase && player.canAdvance()) {
						player.prepareRound();
						if (player.getCurrentAction().isDone()) {
							player.getCurrentAction().start();
							player.finishRound();
							continue;
						}
						difficulty3 = player2.state;
						introDone = false;
						setPhase((byte) 7);
						return;
					}
					if (player.power <= 1) {
						if (!player2.hasNext()) {
							introDone = false;
							finalPhase = false;
							setPhase((byte) 10);
							return;
						}
						finalPhase = true;
					}
					player.nextTurn();
					tallyStatus();
					if (player.phase != 6) {
						player.tick();
						refreshCounts();
						if (!player.canContinue()) {
							finalPhase = true;
							continue;
						}
						player.prepareRound();
						if (player.getCurrentAction().isDone()) {
							player.getCurrentAction().start();
							player.finishRound();
							continue;
						}
						difficulty3 = player2.state;
						introDone = false;
						finalPhase = false;
						setPhase((byte) 7);
						return;
					}
					setPhase((byte) 11);
					return;
				}
				setPhase((byte) 11);
				return;
			case 10: {
				player.endRound();
				player.finishGame();
				player.nextTurn();
				tallyStatus();
				if (player.phase != 6) {
					// subAction 3 is used when the player is not in phase 6, and 11 when it is. A
					// player that is not ready goes through phase 4 first, and case 4 later calls
					// setPhase with this subAction.
					if (!player.canContinue()) {
						finalPhase = true;
					}
					bonusActive = finalPhase || introDone;
					subAction = 3;
				} else {
					player.tick();
					subAction = 11;
				}
				if (player.ready) {
					setPhase(subAction);
				} else {
					setPhase((byte) 4);
				}
				break;
			}
			case 11: {
				// When the player is ready, the action index and scroll are reset before phase 12
				// begins.
				if (player.ready) {
					player.getCurrentAction().setIndex(0);
					scrollUp(0);
				}
				setPhase((byte) 12);
				updateLevelState(false, true);
				if (player.waitState == 1) {
					packGameState(true);
				}
				break;
			}
			case 12:
				// elapsed does not grow while the player is stalled, so the 3000 limit below only
				// counts frames in which the player is not stalled.
				if (!player.stalled) {
					elapsed += GameCanvas.frameDelta;
				}
				if (player2.hasNext() && player.phase < 5) {
					if ((GameCanvas.keyStates[2] < 0 || GameCanvas.keyStates[14] < 0 || GameCanvas.isPressedOnce(14))
							&& !player.stalled) {
						needsRedraw = true;
						player.stalled = true;
						byte phase = player.phase;
						// The stall pose depends on the phase: 2 gives (0,5), 3 gives (3,2) and 4
						// gives (4,1).
						if (phase == 2) {
							player.setPose(0, 5);
						} else if (phase == 3) {
							player.setPose(3, 2);
						} else if (phase == 4) {
							player.setPose(4, 1);
						}
					}
					if (!player.stalled) {
						Sprite numb = null;
						numb = textSprites[4];
						String str = GameCanvas.getString(35);
						numb.draw(GameCanvas.bgImage, str, 48, 309, 3);
						setSelection(4, 11);
						armorType = 5;
					}
				}
				if (player.stalled) {
					setSelection(4, 11);
					armorType = 5;
				}
				// Stays until key 4 or 12 is pressed, a charge key is pressed while not stalled,
				// or elapsed reaches 3000.
				if (GameCanvas.keyStates[4] >= 0 && GameCanvas.keyStates[12] >= 0
						&& (GameCanvas.keyStates[5] >= 0 && GameCanvas.keyStates[11] >= 0 || player.stalled)
						&& elapsed < 3000) {
					break;
				}
				player.stalled = false;
				player.refresh();
				// With no pending item the game restarts, and subAction -1 makes case 4 animate. A
				// pending item instead resets elapsed so the wait starts over.
				if (player.pendingItem == null) {
					player.endRound();
					player.restartGame();
					subAction = -1;
					dirtyFlags |= 1;
					if (player.ready) {
						updateLevelState(true, false);
					} else {
						setPhase((byte) 4);
						resumePending = true;
					}
				} else {
					elapsed = 0;
					needsRedraw = true;
				}
				break;
			case 13:
			case 14:
				updateTurn();
				break;
			case 15: {
				// Any of these four keys flips attackPending, so pressing one twice cancels the
				// choice.
				if (GameCanvas.keyStates[1] < 0 || GameCanvas.keyStates[8] < 0 || GameCanvas.keyStates[2] < 0
						|| GameCanvas.keyStates[14] < 0) {
					attackPending = !attackPending;
					animating = true;
				} else if (GameCanvas.keyStates[18] < 0 || GameCanvas.keyStates[5] < 0
						|| GameCanvas.keyStates[11] < 0) {
					if (attackPending) {
						dirtyFlags |= 1;
						int n = levelConfig[gameState[6]][4];
						// In the paid path the cost comes from levelConfig[gameState[6]][4]. If
						// slot value [1] of the current score row covers it, event 82 opens with
						// that cost; otherwise the game goes to mode 8.
						if (gameState[4] == 1) {
							if (scoreTable[currentSlot][1] >= n) {
								busy3 = true;
								needsRedraw = true;
								savedX = cursorX2;
								pendingCost = levelConfig[gameState[6]][4];
								GameCanvas.playClip(dataPrefix, 2);
								beginEvent(82);
							} else {
								mode = 2;
								setNextMode(8);
							}
						} else {
							needsRedraw = true;
							// The opponent's amount grows with the player's level; for example,
							// level 3 gives 300.
							player2.setAmount(100 * player.level);
							player2.reset();
							player2.lane = 1;
							player.attachActor(player2, 0);
							player.resetBattle();
							setPhase((byte) 1);
						}
					} else {
						mode = 2;
						setSelection(-1, -1);
						needsRedraw = true;
						computeStats();
						setNextMode(8);
					}
				} else if (GameCanvas.keyStates[19] < 0) {
					computeStats();
					mode = 2;
					needsRedraw = true;
					setSelection(-1, -1);
					setNextMode(8);
				}
				break;
			}
			case 16:
				if (!blocked) {
					setPhase((byte) 1);
					helpRequested = true;
					needsRedraw = true;
					resetHistoryFlag();
					setNextMode(12);
				}
				break;
			case 18:
				checkTimeout();
				break;
			default:
				break;
			}
			// Together these conditions only hold in modes 7 to 9 with player.phase from 2 to 6.
			// With the action keys released, canAct is true only in mode 8 or 9, with a finished
			// action and no delay running. A press on a finished action starts a 2-frame delay
			// instead.
			if (!blocked) {
				if ((gameMode > 1 && gameMode < 11 || gameMode == 12)
						&& player.phase >= 2 && player.phase <= 6 && gameMode >= 7
						&& gameMode <= 9) {
					boolean b = GameCanvas.keyStates[4] >= 0 && GameCanvas.keyStates[12] >= 0;
					if (b) {
						if (player.getCurrentAction().isDone() && gameMode > 7 && delayFrames <= 0) {
								canAct = true;
						} else {
							canAct = false;
						}
					} else if (player.getCurrentAction().isDone()) {
						delayFrames = 2;
						coins = 0;
						exitRequested = true;
					}
				}
				// delayFrames counts down 2→1→0 over two frames, and reaching 0 sets introDone,
				// which keeps canAct false from then on.
				if (delayFrames > 0) {
					canAct = false;
					delayFrames--;
					if (delayFrames == 0) {
						introDone = true;
					}
				}
				if (introDone) {
					canAct = false;
				}
			}
		} else {
			updateScreen();
			// While busy3 is set only updateScreen runs. hintShown asks for a single redraw on the
			// first frame after event 43 opened.
			if (hintShown) {
				needsRedraw = true;
				hintShown = false;
			}
		}
	}

	public final boolean isWaiting() {
		// True only in mode 4 while case 4 is animating the player, meaning subAction is -1.
		if (gameMode == 4 && subAction == -1) {
			return true;
		}
		return false;
	}

	// Every third animation frame advances or rewinds the frame sequence
	private static void updateAnimation() throws Exception {
		// Acts only when animFrames - 1 is a multiple of 3 and animFrames is above 1, for example
		// at 4, 7 and 10.
		if (animFrames > 1 && (animFrames - 1) % 3 == 0) {
			if (player.phase == 1 || bankCount > 0) {
				bankCount--;
				// Values where animFrames - 1 is a multiple of 6, such as 7 and 13, advance the
				// frame; the others, such as 4 and 10, rewind it. Outside phase 1, bankCount is
				// set to zero instead.
				if ((animFrames - 1) % 6 == 0) {
					if (player.phase == 1) {
						advanceFrame();
					} else {
						bankCount = 0;
					}
				} else {
					if (frameCounter == 4) {
						frameCounter = 0;
					}
					if (player.phase == 1) {
						retreatFrame();
					} else {
						bankCount = 0;
					}
				}
			} else {
				// When not banking, a rewind step moves frameCounter from 2 to 3.
				if ((animFrames - 1) % 6 != 0 && frameCounter == 2) {
					frameCounter = 3;
				}
			}
		}
	}

}
