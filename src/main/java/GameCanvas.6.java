import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable, GameListener {

  static boolean dealDone = false;
  public static int gameMode = 1;
  static boolean paused = false;
  static boolean soundOn = true;
  static boolean vibrationOn = true;
  static String statusText = "";
  static String messageText = "";
  static String errorText = null;
  static int menuIndex = 0;
  static int bonusValue;
  public static boolean hidden = false;
  public static boolean isTitleShown;
  public static int[] visualValues = new int[2];
  static boolean statusTimer;
  public static Sprite2 smallFont;
  public static Sprite2 largeFont;
  static int tickCount;
  public static Random random = new Random();
  public static int currentSlot2;
  public static Graphics graphics;
  public static boolean overlayShown = false;
  static int keyMask = 0;
  public static boolean needsFullRedraw;
  public static boolean roundActive;
  public static Player player;
  public static boolean bonusRound;
  public static int currentPlayerId;
  public static int menuState;
  public static int lastAction;
  static String comboName;
  static int pairRank;
  static int roundMode;
  static int activeIndex;
  static boolean bettingOpen;
  static boolean aborted;
  static int activeSeat;
  static int distance;
  static int opening;
  static int actionResult;
  static int betStep;
  String name;
  static int frameStep;
  static Sprite2 buttonUp = null;
  static Sprite2 badgeSprite;
  static Sprite2 boardImage = null;
  static Sprite[] animations = new Sprite[4];
  int lastKeyMask;
  int[] moveQueue = new int[3];
  static short[] cooldowns = new short[4];
  static boolean[] frameBytes = new boolean[4];
  static short revealChance;
  static boolean revealPending;
  static int currentSignState;
  static long frameStart;
  static int forcedSlot = -1;
  static int combo;
  public static int scrollX = 0;
  public static int scrollY = 0;
  public static int selectedItem;
  static int listStart;
  static int listEnd;
  static int[] cardRanks = new int[5];
  static short[] cardSuits = new short[5];
  static byte playerCount;
  static int cursorRow;
  static int cursorCol;
  static Player[] players;
  static int fontIndex2;
  static final int[][] comboPatterns;
  static final int[] comboNameIds;
  static final int[] dealCosts;
  static final int[] goodMoves;
  static final int[] badMoves;
  static final int[] COMMUNAL_CARD;
  static final int[] COMMUNAL_CARD_OFF;
  static final int[][] altTileIds;
  static final int[][] navLeft;
  static final int[] slotX;
  static final int[] hitX;
  static final int[] cardXs;
  static final int[] cardYs;
  static final int[] cardIconXs;
  static final int[] boxX;
  static final int[] hitYs;
  static final int[] hitX2s;
  static final int[] hitY2s;
  static int frameIndexCounter2;
  static final int stageCount;
  static int itemSecond;
  static final int finalLevel;
  static boolean lostGame;

  /**
   * row is 1-based, so row 1 reads entry 0 of navLeft or altTileIds. The pushClip here is matched
   * by popClip on both exits.
   */
  private static void drawHandHeader(int row) {
    pushClip();
    if (!bonusRound) {
      graphics.setColor(34398);
      graphics.fillRect(0, 127, 57, 34);
    } else {
      setClipRect(0, 138, 58, 22);
      drawBackground(0);
      setClipRect(0, 127, 47, 34);
      drawBackground(0);
    }

    if (dealDone) {
      popClip();
      return;
    }

    setClipRect(0, 127, 57, 34);
    buttonUp.drawRegion(graphics, 0, 28, 144, 0, 0, 0);

    smallFont.setFrame(0);

    for (int col = 0; col < 4; col++) {

      int tileId;
      if (gameMode == 1) {
        tileId = navLeft[row - 1][col];
      } else {
        tileId = altTileIds[row - 1][col];
      }

      // Tile -1 is an empty slot. Tile 49 is hidden when the bet already equals the player's value
      // or one more betStep would exceed it. In gameMode 1 it is also hidden when the bet equals
      // cursorCol + cursorRow.
      if (tileId != -1
          && (tileId != 49 || players[activeSeat].currentBet
          != players[activeSeat].getValue()
          && players[activeSeat].currentBet
          + betStep <= players[activeSeat].getValue())
          && (gameMode != 1 || tileId != 49
          || players[activeSeat].currentBet != cursorCol + cursorRow)) {
        // Tile 50 is replaced by a large-font frame once the bet reaches bonusValue.
        if (tileId == 50
            && players[activeSeat].currentBet == bonusValue) {
          largeFont.setFrame(3);
          largeFont.draw(graphics, 28, GameListener.slotOffsets[col][0] - 3,
              GameListener.slotOffsets[col][1], 0);
        } else {
          smallFont.drawText(graphics, readText(0, tileId),
              GameListener.slotOffsets[col][0],
              GameListener.slotOffsets[col][1], 1);
        }
      }
    }
    if (row == 5) {
      setLabels(readText(0, 214), readText(0, 215));
      smallFont.drawText(graphics, "" + players[activeSeat].currentBet, 28,
          140, 1);
    }
    popClip();

  }

  private static void drawHands() {
    int col;
    if (bonusRound) {
      Player player = players[activeIndex];

      boardImage.draw(graphics, 13, 3, 9, 0);
      drawCard(player.kinds[0], 10, 20,
          player.values[0], 10, 11);

      boardImage.draw(graphics, 13, 18, 9, 0);
      drawCard(player.kinds[1], 25, 20,
          player.values[1], 25, 11);

      // gameMode 1 hands have four cards; other modes show two.
      if (gameMode == 1) {
        boardImage.draw(graphics, 13, 33, 9, 0);
        drawCard(player.kinds[2], 40, 20,
            player.values[2], 40, 11);

        boardImage.draw(graphics, 13, 48, 9, 0);
        drawCard(player.kinds[3], 55, 20,
            player.values[3], 55, 11);
      }


    } else {
      // Opponent columns start at the seat after the local one and wrap after seat 4. With
      // currentSlot2 2, columns 0-3 show seats 3, 4, 0, 1.
      int id = currentSlot2 == 4 ? 0 : currentSlot2 + 1;

      for (col = 0; col < 4; col++) {
        // A folded or out seat leaves its column empty. id still advances, so every seat keeps its
        // column.
        if ((!players[id].folded) && (!players[id].out)) {
          boardImage.draw(graphics, 13, slotX[col], hitX[col], 0);

          drawCard(players[id].kinds[0], cardIconXs[col],
              boxX[col], players[id].values[0],
              cardXs[col], cardYs[col]);

          boardImage.draw(graphics, 13, slotX[col] + 15, hitX[col], 0);
          drawCard(players[id].kinds[1],
              cardIconXs[col] + 15, boxX[col],
              players[id].values[1], cardXs[col] + 15, cardYs[col]);

          if (gameMode == 1) {
            boardImage.draw(graphics, 13, slotX[col] + 30, hitX[col], 0);
            drawCard(players[id].kinds[2],
                cardIconXs[col] + 30, boxX[col],
                players[id].values[2], cardXs[col] + 30, cardYs[col]);

            boardImage.draw(graphics, 13, slotX[col] + 45, hitX[col], 0);
            drawCard(players[id].kinds[3],
                cardIconXs[col] + 45, boxX[col],
                players[id].values[3], cardXs[col] + 45, cardYs[col]);
          }
        }
        id = id == 4 ? 0 : id + 1;
      }
    }
  }

  /**
   * handSet[0] is the reference hand: its player's shown cards are lit on the board, and every
   * other hand is compared against it.
   */
  private static void drawCardSlots(HandRank[] handSet) {

    byte b = handSet[0].seat;
    Player player = players[b];
    boolean flag = true;

    int[] coords = {63, 78, 93, 108};

    int[] xCoords = {63, 78, 93, 108};
    int[] yCoords = {3, 18, 33, 48};

    int[][] nextLeft = {{10, 20}, {25, 20}, {40, 20}, {55, 20}};
    int[][] altLeft = {{10, 11}, {25, 11}, {40, 11}, {55, 11}};

    //Row 0
    for (int i = 0; i < 5; i++) {
      for (int j = 0; j < 5; j++) {

        // A community card is lit with frame 13 when its rank and suit match one of the reference
        // player's shown cards; otherwise it is drawn with frame 14.
        if (player.shownValues[j] == cardRanks[i]
            && player.shownKinds[j] == cardSuits[i]) {
          if (bonusRound) {
            boardImage.draw(graphics, COMMUNAL_CARD[i], hitYs[i], 93,
                0);
          } else {
            boardImage.draw(graphics, 13, 26 + (15 * i), 71, 0);
          }
          flag = false;
          break;
        }
      }
      if (flag) {
        if (bonusRound) {
          boardImage.draw(graphics, COMMUNAL_CARD_OFF[i], hitYs[i], 93, 0);
        } else {
          boardImage.draw(graphics, 14, 26 + (15 * i), 71, 0);
        }
      }

      if (bonusRound) {
        drawCard(cardSuits[i], hitY2s[i], 102, cardRanks[i],
            hitX2s[i], 94);
      } else {
        drawCard(cardSuits[i], 33 + (15 * i), 83,
            cardRanks[i], 33 + (15 * i), 74);
      }
      // flag must be reset for each card, or one match would keep every later card from being
      // drawn dimmed.
      flag = true;
    }

    //Row 1-4
    for (int i = 0; i < 5; i++) {
      if (!((players[handSet[i].seat].out)
          || (players[handSet[i].seat].folded))) {

        player = players[handSet[i].seat];

        for (int j = 0; j < fontIndex2; j++) {
          boolean flag1 = true;

          int x;
          int y;
          int cardX;
          int cardY;
          int iconX;
          int iconY;

          //Player Row
          if (handSet[i].seat == currentSlot2) {
            x = 58 + (15 * j);
            y = 140;
            cardX = coords[j];
            cardY = 151;
            iconX = xCoords[j];
            iconY = 142;

          } else if (bonusRound) {

            //Bonus Row
            x = yCoords[j];
            y = 9;
            cardX = nextLeft[j][0];
            cardY = nextLeft[j][1];
            iconX = altLeft[j][0];
            iconY = altLeft[j][1];

          } else {

            //Off-Card Rows
            x = slotX[handSet[i].seat]
                + (15 * j);
            y = hitX[handSet[i].seat];
            cardX = cardIconXs[handSet[i].seat]
                + (15 * j);
            cardY = boxX[handSet[i].seat];
            iconX = cardXs[handSet[i].seat]
                + (15 * j);
            iconY = cardYs[handSet[i].seat];

          }

          // When selectBestHand returns null, the cards used in the player's shown hand are lit;
          // otherwise all of that player's cards are drawn dimmed.
          if (selectBestHand(handSet[0], handSet[i]) == null) {

            for (int t = 0; t < 5; t++) {
              if (player.shownValues[t] == player.values[j]
                  && player.shownKinds[t] == player.kinds[j]) {
                flag1 = false;
                break;
              }
            }

            if (flag1) {
              if (handSet[i].seat == currentSlot2) {
                drawButton(3, x, y);
              } else {
                boardImage.draw(graphics, 14, x, y, 0);
              }
            } else {
              if (handSet[i].seat == currentSlot2) {
                if (!bonusRound) {
                  drawButton(1, x, y);
                }
              } else {
                boardImage.draw(graphics, 13, x, y, 0);
              }
            }

            drawCard(player.kinds[j], cardX, cardY,
                player.values[j], iconX, iconY);

          } else {
            if (handSet[i].seat == currentSlot2) {
              drawButton(3, x, y);
            } else {
              boardImage.draw(graphics, 14, x, y, 0);
            }

            drawCard(player.kinds[j], cardX, cardY,
                player.values[j], iconX, iconY);
          }
        }
      }
    }
  }

  private static void updateTarget(int k) {

    activeSeat = findNextPlayer(k);

    // Example for seat 0: with currentSlot2 2, opponents sit at 3, 4, 0, so distance is 4 - 2 = 2.
    if (activeSeat == 0) {
      distance = 4 - currentSlot2;
    } else {
      int idx = currentSlot2 == 4 ? 0
          : currentSlot2 + 1;
      // Otherwise distance is the absolute gap between activeSeat and the seat after currentSlot2;
      // for instance, 4 and 1 give 3.
      if (idx > activeSeat) {
        distance = idx
            - activeSeat;
      } else {
        distance = activeSeat
            - idx;
      }
    }

    // combo restarts whenever the turn comes back to the local seat.
    if (activeSeat == currentSlot2) {
      combo = 0;
    }

  }

  /**
   * Returns the first seat after k that is not out, not folded and has a nonzero value, wrapping
   * from playerCount - 1 to 0.
   */
  private static int findNextPlayer(int k) {
    int id = 0;
    if (k == playerCount - 1) {
      id = 0;
    } else {
      id = k + 1;
    }

    while (players[id].out
        || players[id].folded
        || players[id].getValue() == 0) {
      // Reaching opening ends the search even when that seat is inactive. The loop therefore ends
      // within one lap, and the result may be an unplayable seat.
      if (id == opening) {
        break;
      }

      id = id == playerCount - 1 ? 0 : id + 1;
    }
    return id;
  }

  /**
   * Passes the local player's values and kinds to copyCards of every AI player. An AI is skipped
   * only when roundMode is 1 and that player is both folded and out.
   */
  private static void syncPlayerState() {
    for (int i = 0; i < playerCount; i++) {
      if (players[i].isAi) {
        if (roundMode != 1
            || !players[i].folded
            || !players[i].out) {
          players[i].copyCards(players[currentSlot2].values,
              players[currentSlot2].kinds);
        }
      }
    }
  }

  private static void drawFormattedValue(String value, int currentBet) {

    // The last three characters shift right behind a '.', the final one drops off, and K is
    // appended. For example, "12345" becomes "12.34K", so value needs at least three characters.
    if (currentBet >= 10000) {
      int beginKey = value.length() - 3;

      char aChar = '.';
      char[] buf = value.toCharArray();
      for (int i = beginKey; i < value.length(); i++) {
        char tempChar = buf[i];
        buf[i] = aChar;
        aChar = tempChar;
      }
      value = new String(buf) + "K";
    }
  }

  private static void checkLevelEnd() {
    if (aborted) {
      return;
    }
    if (bonusRound) {
      return;
    }

    // Action results 2, 4 and 5 start stage 6, except in an aborted round or the bonus round.
    if (actionResult == 2 || actionResult == 5 || actionResult == 4) {
      startStage(6);
    }
  }

  /**
   * Fills the three-slot moveQueue in this order: 13 for action 1, then a random reaction for a
   * very weak or very strong hand, then the move for mode.
   */
  private void prepareShot(int action, int mode, Player player) {

    int direction = 0;

    statusTimer = false;

    if (action == 1) {
      moveQueue[0] = 13;
      direction++;
    }

    player.sortHand();

    // Strength 17 or less draws from the five badMoves, and 83 or more from the seven goodMoves.
    // Strengths in between add nothing.
    if (player.strength <= 17) {
      moveQueue[direction] = badMoves[Math.abs(random.nextInt()) % 5];
      direction++;
    } else if (player.strength >= 83) {
      moveQueue[direction] = goodMoves[Math.abs(random.nextInt()) % 7];
      direction++;
    }

    switch (mode) {
      case 1:
        moveQueue[direction] = 0;
        direction++;
        break;
      case 2:
      case 4:
      case 5:
        moveQueue[direction] = 2;
        direction++;
        break;
      case 3:
        moveQueue[direction] = 1;
        direction++;
        break;
      default:
        break;
    }

    // Unused slots become -1. If nothing was queued, the animation starts with -1.
    if (direction < 3) {
      for (int i = direction; i < 3; i++) {
        moveQueue[i] = -1;
      }
    }

    visualValues[0] = 64;
    visualValues[1] = 66;
    animations[activeIndex].start(moveQueue[0], visualValues);
    lastKeyMask = 0;
  }

  /**
   * Matches the first two card values against the 12 comboPatterns in order, and the first match
   * decides. comboName is set only on a true result.
   */
  private static boolean isNamedCombo(int index) {
    boolean result = false;
    Player p = players[index];
    if (p == null)
      return result;
    for (int i = 0; i < 12; i++) {
      if (p.values[0] == comboPatterns[i][0]
          && p.values[1] == comboPatterns[i][1]) {
        // Patterns 10 and 11 count only when the two cards differ in kind. A same-kind match
        // returns false without trying later patterns.
        if ((i == 10 || i == 11) && p.kinds[0] == p.kinds[1]) {
          result = false;
          break;
        } else {
          comboName = readText(0, comboNameIds[i]);
          result = true;
          break;
        }
      }
    }
    return result;
  }

  private void updateTurn() {
    syncPlayerState();

    int outID = 0;
    boolean switchTurn = false;

    for (int i = 0; i < playerCount; i++) {
      // A zero-value seat is picked as the one seat to wait on when it is a non-waiting opponent,
      // no seat is picked yet and this is not the bonus round. Any other zero-value seat is marked
      // out and counted in outID.
      if (players[i].getValue() == 0) {
        if (!players[i].waiting
            && currentSignState == -1
            && !bonusRound
            && i != currentSlot2) {
          currentSignState = i;
          switchTurn = true;
          // The break leaves later seats unchecked, and the picked seat is not marked out on this
          // call.
          break;
        }
        players[i].out = true;
        readText(0, 39);
        outID++;
      }
    }

    // Play goes on while more than one seat remains and the local seat is in. With exactly two
    // left, outside the final level, the round finishes into phase 11.
    if (outID != playerCount - 1 && !players[currentSlot2].out) {
      if (!bonusRound && outID == playerCount - 2
          && currentPlayerId != finalLevel) {
        finishRound();
        setPhase(11);
        setLabels(readText(0, 217), readText(0, 217));
        tickCount = 0;
      }
    } else {
      drawBackground(0);
      // If the local seat is out, the next mode depends on its total. At itemSecond the total is
      // compared with dealCosts for the player level; at other levels it is compared with 500.
      if (players[currentSlot2].out) {
        if (players[currentSlot2].total < dealCosts[player.level]
            && currentPlayerId == itemSecond) {
          lostGame = true;
          changeMode(14);
        } else if (players[currentSlot2].total < 500
            && currentPlayerId != itemSecond) {
          lostGame = true;
          forcedSlot = players[activeIndex].slot;
          changeMode(15);
        } else {
          lostGame = true;
          forcedSlot = players[activeIndex].slot;
          changeMode(9);
          setClipRect(0, 0, 128, 160);
          lostGame = true;
        }
        startStage(2);

        if (players[currentSlot2].out) {
          players[currentSlot2].wins++;
        }
        return;
      }
      // Otherwise the local seat is the only one left, and its value is added to total and
      // recorded as lastBet.
      startStage(4);
      players[currentSlot2].losses++;
      players[currentSlot2].total +=
          players[currentSlot2].getValue();
      player.lastBet =
          players[currentSlot2].getValue();
      players[currentSlot2].setState(0);
      changeMode(7);
      setClipRect(0, 0, 128, 160);
    }

    // A picked zero-value seat pauses the turn: the time is recorded and phase 15 is shown.
    if (switchTurn) {
      frameStart = System.currentTimeMillis();
      setPhase(15);
      return;
    }

    // frameStep 1 ends the hand at once, unless betting is open and the local player has folded,
    // which leads to the choice below instead.
    if (frameStep == 1 && !(bettingOpen && players[currentSlot2].folded)) {
      resetRound();
      for (int i = 0; i < playerCount; i++) {
        if (!players[i].out) {
          players[i].finish();
        }
      }
      needsFullRedraw = true;
      setPhase(2);
      return;
    }

    // This only runs while a key is held. Choice 9 rolls which AI players reveal, and choice 10
    // starts the next hand.
    if (bettingOpen && players[currentSlot2].folded && keyMask != 0) {
      int actions = getSlotValue(6);
      if (actions >= 0) {
        if (actions == 9) {
          readText(0, 127);
          setPhase(8);
          if (bonusRound) {
            if (players[activeIndex].out) {
              frameBytes[activeIndex] = false;
              return;
            }
            int roll = Math.abs(random.nextInt()) % 1000;
            Player p = players[activeIndex];
            cooldowns[activeIndex] = 600;
            if (p.fast) {
              cooldowns[activeIndex] = 300;
            }
            // cooldowns holds the reveal threshold out of 1000. A threshold of 600 gives about a
            // 60 percent chance, and fast players get 300, about 30 percent.
            if (roll <= cooldowns[activeIndex]) {
              frameBytes[activeIndex] = true;
              return;
            }
          } else {
            // This loop stops before seat playerCount - 1, so that seat gets no roll and no
            // cleared flag here.
            for (int i = 0; i < playerCount - 1; i++) {
              if (!players[i].out) {
                int roll = Math.abs(random.nextInt()) % 1000;
                Player p = players[i];
                cooldowns[i] = 600;
                if (p.fast) {
                  cooldowns[i] = 300;
                }
                if (roll <= cooldowns[i]) {
                  frameBytes[i] = true;
                }
              } else {
                frameBytes[i] = false;
              }
            }
          }
        } else if (actions == 10) {
          resetRound();
          for (int i = 0; i < playerCount; i++) {
            if (!players[i].out) {
              players[i].finish();
            }
          }
          needsFullRedraw = true;
          setPhase(2);
          return;
        }
      }
    } else if (bonusRound && players[activeIndex].folded) {
      // The reveal chance only grows when cardRanks[activeIndex] is dealt; -1 marks an undealt
      // card.
      if (cardRanks[activeIndex] != -1) {
        // one rank bit mask per suit for the community cards
        short[] suitMasks = {0, 0, 0, 0};
        for (int i = 0; i < 5; i++) {
          if (cardRanks[i] != -1) {
            suitMasks[cardSuits[i]] |= (short) (1 << cardRanks[i]);
          }
        }
        // A bit set in all four suit masks means one rank shows in every suit. That scores 100 and
        // skips the draw checks.
        if ((suitMasks[0] & suitMasks[1] & suitMasks[2] & suitMasks[3]) != 0) {
          revealChance += 100;
        } else if (cardRanks[3] != -1) {
          int rankMask = suitMasks[0] | suitMasks[1] | suitMasks[2] | suitMasks[3];
          // four of five consecutive ranks
          for (int shift = 8; shift >= 0; shift--) {
            // Each mask tests a five-rank window starting at bit shift, from bits 8-12 down to
            // 0-4, and matches when exactly four of those ranks are present: 0x1e needs bits 1-4,
            // and 0x0f needs bits 0-3.
            if ((rankMask >> shift & 0x1e) == 30) {
              revealChance += 100;
              break;
            }
            if ((rankMask >> shift & 0x1d) == 29) {
              revealChance += 100;
              break;
            }
            if ((rankMask >> shift & 0x1b) == 27) {
              revealChance += 100;
              break;
            }
            if ((rankMask >> shift & 0x17) == 23) {
              revealChance += 100;
              break;
            }
            if ((rankMask >> shift & 0xf) == 15) {
              revealChance += 100;
              break;
            }
          }
          // same, with the top rank counted as the lowest
          if ((rankMask & 0x100e) == 4110) {
            revealChance += 100;
          } else if ((rankMask & 0x100d) == 4109) {
            revealChance += 100;
          } else if ((rankMask & 0x100b) == 4107) {
            revealChance += 100;
          } else if ((rankMask & 0x1007) == 4103) {
            revealChance += 100;
          }
          // four cards of one suit
          boolean found = false;
          for (int suit = 0; suit < 4; suit++) {
            short count = 0;
            // Rank bits go no higher than bit 12, so a non-empty short mask is positive.
            if (suitMasks[suit] > 0) {
              for (int rank = 0; rank < 13; rank++) {
                if (((short) (1 << rank) & suitMasks[suit]) != 0) {
                  count++;
                }
                if (count == 4) {
                  revealChance += 100;
                  found = true;
                  break;
                }
              }
              if (found) {
                break;
              }
            }
          }
        }
        // These add 20 for each dealt fourth and fifth card. The additions go on top of any draw
        // bonus and whatever revealChance already holds, and nothing here lowers it.
        if (cardRanks[3] != -1) {
          revealChance += 20;
        }
        if (cardRanks[4] != -1) {
          revealChance += 20;
        }
        // With revealChance 140, rolls 0 to 140 reveal, which is 141 of the 1000 usual outcomes.
        if (Math.abs(random.nextInt()) % 1000 <= revealChance) {
          formatText(readText(0, 140), players[activeIndex].displayName,
              "", "", "", "");
          setPhase(8);
          revealPending = true;
          return;
        }
      }
      players[currentSlot2].finish();
      players[activeIndex].finish();
      needsFullRedraw = true;
      setPhase(2);
    }
  }

  /**
   * While a reveal is offered, key bit 0x1000 or 0x10 accepts and 0x2000 or 0x40 declines. With no
   * such key the method returns and waits.
   */
  private void handleRevealInput() {
    if (revealPending) {
      if ((keyMask & 0x1000) == 0 && (keyMask & 0x10) == 0) {
        if ((keyMask & 0x2000) == 0 && (keyMask & 0x40) == 0) {
          return;
        }

        players[currentSlot2].finish();
        players[activeIndex].finish();

        needsFullRedraw = true;
        setPhase(2);
        revealPending = false;
        return;
      }
      updatePlayer();
      readText(0, 127);
      players[currentSlot2].finish();
      players[activeIndex].finish();
    } else {
      // Without a pending offer, updatePlayer runs on every call while any seat is flagged in
      // frameBytes, or the active seat in the bonus round. This continues until a key in 0x4020
      // arrives.
      if (!bonusRound || !frameBytes[activeIndex]) {
        for (int i = 0; i < 4; i++) {
          if (frameBytes[i]) {
            updatePlayer();
            break;
          }
        }
      } else {
        updatePlayer();
      }

      if ((keyMask & 0x4020) == 0) {
        return;
      }

      resetRound();

      for (int i = 0; i < playerCount; i++) {
        if (!(players[i].out)) {
          players[i].finish();
        }
      }
    }

    needsFullRedraw = true;
    setPhase(2);
  }
}
