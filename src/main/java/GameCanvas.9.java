import java.util.Random;

import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable, GameConstants {
    public static int gameMode = 1;
    static boolean paused2 = false;
    static boolean sfx = true;
    public static Sprite2 smallFont;
    public static Sprite2 largeFont;
    public static Random random = new Random();
    public static int currentSlot2;
    static HandRank[] handRanks;
    static int[] cardRanks = new int[5];
    static short[] cardSuits = new short[5];
    static byte playerTotal;
    static byte currentSlot;
    static int aliveCount;
    static int[] pageOffsets = new int[5];
    static int cursorRow;
    static int[] endScores = new int[5];
    static boolean dealt;
    static byte activePlayer;
    public static int screenWidth = 80;
    public static int screenHeight = 115;
    /**
     * Holds screenWidth preset records of screenHeight bytes each, 80 × 115 = 9200 bytes, as read
     * by shuffleDeck.
     */
    public static byte[] dataBuffer = new byte[screenWidth * screenHeight];
    /**
     * -1 means no record has been picked yet. Picks are never negative, so -1 excludes nothing.
     */
    public static short currentIndex2 = -1;
    public static short noSprite = -1;
    public static byte[][] paletteData = new byte[5][4];
    public static byte[][][] frameTable = new byte[5][3][5];
    public static byte[][] animTable = new byte[5][3];
    public static byte[] animSteps = new byte[5];
    static int[] pathSteps = {0, 1, 2, 3, 4};
    static Player[] players;
    String[] rankNames = new String[13];
    static int fontIndex2;
    static int cursor;
    static final int barStart;
    static final int barLength;
    static final int hudBottom;
    static final int hudGap;
    static int activeSlot;
    static final int hudPosY;
    static final int buttonRowY;
    static final int buttonRowEnd;

  // Loads a random preset deal from dataBuffer, never one of the last two used.
  private static void shuffleDeck() {
    // One record is screenHeight bytes. Each of the 5 rows takes 4 palette bytes plus 3 × (5 + 1)
    // frame and anim bytes, 22 in all, giving 5 × 22 = 110. The 5 animSteps bytes at the end bring
    // it to 115.
    byte[] buf = new byte[screenHeight];
    short index = -2;
    // Starting at -2 forces at least one draw. Math.abs returns a negative for Integer.MIN_VALUE,
    // which gives a negative remainder, and the index < 0 test rejects it and draws again.
    while (index < 0 || index == currentIndex2 || index == noSprite) {
      index = (short)(Math.abs(random.nextInt()) % screenWidth);
    }
    // Shifts the history so the next call excludes both this record and the one before it.
    noSprite = currentIndex2;
    currentIndex2 = index;
    System.arraycopy(dataBuffer, index * screenHeight, buf, 0, screenHeight);
    int pos = 0;
    for (int i2 = 0; i2 < 5; i2++) {
      paletteData[i2][0] = buf[pos++];
      paletteData[i2][1] = buf[pos++];
      paletteData[i2][2] = buf[pos++];
      paletteData[i2][3] = buf[pos++];
      for (int j = 0; j < 3; j++) {
        frameTable[i2][j][0] = buf[pos++];
        frameTable[i2][j][1] = buf[pos++];
        frameTable[i2][j][2] = buf[pos++];
        frameTable[i2][j][3] = buf[pos++];
        frameTable[i2][j][4] = buf[pos++];
        animTable[i2][j] = buf[pos++];
      }
    }
    animSteps[0] = buf[pos++];
    animSteps[1] = buf[pos++];
    animSteps[2] = buf[pos++];
    animSteps[3] = buf[pos++];
    // This is the last byte: pos reaches 114, which fills the 115-byte record exactly.
    animSteps[4] = buf[pos];
  }

  /**
   * Permutes pathSteps in place. Only swaps are made, so it stays a permutation of 0..4.
   */
  private static void shuffleSeatOrder() {
    int i = 0;
    for (int pos = 0; pos < pathSteps.length; pos++) {
      i = Math.abs(random.nextInt()) % 5;
      int tmp = pathSteps[pos];
      pathSteps[pos] = pathSteps[i];
      pathSteps[i] = tmp;
    }
  }

  // Deals the hole cards round by round, starting with the seat after currentSlot.
  private void dealTricks() {
    shuffleSeatOrder();
    // fontIndex2 is the number of cards each player gets.
    for (int round = 0; round < fontIndex2; round++) {
      // Dealing starts one seat after currentSlot. The wrap check runs before use, so when
      // currentSlot is the last seat, dealing starts at seat 0.
      int slot = currentSlot + 1;
      // k counts seats visited, not players dealt to, so a folded seat still uses up its pathSteps
      // entry.
      for (int k = 0; k < playerTotal; k++) {
        if (slot == playerTotal) {
          slot = 0;
        }
        if (!players[slot].folded) {
          if (gameMode == 1) {
            // Mode 1 hands out preset rows in the shuffled order, and seat records which row this
            // player got. round must stay below 4, the width of a paletteData row.
            players[slot].seat = pathSteps[k];
            players[slot].dealCard(paletteData[pathSteps[k]][round], round);
          } else {
            players[slot].dealCard(drawCard(), round);
          }
        }
        slot++;
      }
    }
  }

  /**
   * Puts the first three board cards into cardRanks and cardSuits and gives them to every player.
   * drawCard runs in every mode; in mode 1 an animSteps byte replaces its value.
   */
  private void dealFirstThree() {
    int i = 0;
    for (int round = 0; round < 3; round++) {
      i = drawCard();
      if (gameMode == 1) {
        i = animSteps[round];
      }
      // A card byte holds the rank in the low four bits and the suit in bits 4-5. For example,
      // 0x2C gives rank 12, suit 2.
      cardRanks[round] = i & 0xF;
      cardSuits[round] = (short)(i >> 4 & 0x3);
      for (int j = 0; j < playerTotal; j++) {
        if (gameMode == 1) {
          // Mode 1 uses card positions two higher than the other modes.
          players[j].dealCard(i, j + 3 + 2);
        } else {
          players[j].dealCard(i, j + 3);
        }
      }
    }
  }

  private void dealSeatThree() {
    int i = drawCard();
    if (gameMode == 1) {
      i = animSteps[3];
    }
    cardRanks[3] = i & 0xF;
    cardSuits[3] = (short)(i >> 4 & 0x3);
    for (int j = 0; j < playerTotal; j++) {
      if (gameMode == 1) {
        players[j].dealCard(i, j + 3 + 2);
      } else {
        players[j].dealCard(i, j + 3);
      }
    }
  }

  private void dealSeatFour() {
    int i = drawCard();
    if (gameMode == 1) {
      i = animSteps[4];
    }
    cardRanks[4] = i & 0xF;
    cardSuits[4] = (short)(i >> 4 & 0x3);
    for (int j = 0; j < playerTotal; j++) {
      if (gameMode == 1) {
        players[j].dealCard(i, j + 3 + 2);
      } else {
        players[j].dealCard(i, j + 3);
      }
    }
  }

  /**
   * Fills only board slots still marked -1, and only players 0 and 1 receive these cards.
   */
  private void dealRemaining() {
    int i = 0;
    for (i = 0; i < 5; i++) {
      if (cardRanks[i] == -1) {
        int card = drawCard();
        cardRanks[i] = card & 0xF;
        cardSuits[i] = (short)(card >> 4 & 0x3);
        if (gameMode == 1) {
          players[0].dealCard(card, i + 3 + 2);
          players[1].dealCard(card, i + 3 + 2);
        } else {
          players[0].dealCard(card, i + 3);
          players[1].dealCard(card, i + 3);
        }
      }
    }
  }

  // Sorts the hands best first, detects a tie and builds the result message.
  private void announceResult() {
    for (int i = 0; i < playerTotal; i++) {
      // cards is given the player's own array, not a copy, so later changes to players[i].cards
      // show through.
      handRanks[i].seat = (byte)i;
      handRanks[i].comboType = players[i].comboType;
      handRanks[i].cards = players[i].cards;
    }
    boolean tie = false;
    // Bubble sort with the best hand first. betterHand returns null for equal hands, and a pair is
    // swapped only when the later hand wins.
    for (int pass = 0; pass < playerTotal - 1; pass++) {
      for (int k = 0; k < playerTotal - pass - 1; k++) {
        HandRank winner;
        if ((winner = betterHand(handRanks[k], handRanks[k + 1])) == null) {
          // Any equal pair met while sorting sets this, not only a pair at the top.
          tie = true;
        } else if (winner.seat != handRanks[k].seat) {
          handRanks[k + 1] = handRanks[k];
          handRanks[k] = winner;
        }
      }
    }
    dealt = false;
    activePlayer = -1;
    // So the check is repeated: only a tie between the two best hands sets dealt.
    if (tie && betterHand(handRanks[0], handRanks[1]) == null) {
      dealt = true;
    }
    activePlayer = handRanks[0].seat;
    int count = 0;
    // Counts players still in contention and stops at two. With fewer than two, no result text is
    // built. The loop reads five players entries.
    for (int m = 0; m < 5; m++) {
      if (!players[m].folded && !players[m].out) {
       count++;
       if (count == 2) {
          break;
        } else {
          continue;
        }
      }
    }
    if (count < 2) {
      return;
    }
    Object obj = null;
    Player player = players[handRanks[0].seat];
   String title;
    if (dealt) {
      title = readText(0, 132);
    } else if (activePlayer == currentSlot2) {
      title = readText(0, 128);
    } else {
      title = readText(0, 129);
    }
   String desc = describeCombo(player.comboType, player);
    int roll = 0;
    int articleId;
    switch (player.comboType) {
      case 1:
        if (dealt) {
          new StringBuffer().append(readText(0, 152)).append(desc).toString();
          return;
        } else {
          formatString(title, readText(0, 152), desc, "", "", "");
        }
        break;
      case 2:
        if (dealt) {
          formatString(title, readText(0, 151), desc, "", "", "");
          return;
        } else {
          formatString(title, readText(0, 151), desc, "", "", "");
          return;
        }
      case 3:
        if (dealt) {
          formatString(title, readText(0, 150), desc, "", "", "");
          return;
        } else {
          formatString(title, readText(0, 150), desc, "", "", "");
          return;
        }
      case 4:
        // & 3 gives 0..3, so text 149 is chosen half the time and 154 and 155 a quarter each.
        if ((roll = Math.abs(random.nextInt()) & 3) == 0 || roll == 1) {
          articleId = 149;
        } else if (roll == 2) {
          articleId = 154;
        } else {
          articleId = 155;
        }
        if (dealt) {
          formatString(title, readText(0, articleId), desc, "", "", "");
          return;
        } else {
          formatString(title, readText(0, articleId), desc, "", "", "");
          return;
        }
      case 5:
        if (dealt) {
          formatString(title, readText(0, 148), desc, "", "", "");
          return;
        } else {
          formatString(title, readText(0, 148), desc, "", "", "");
          return;
        }
      case 6:
        if (dealt) {
          formatString(title, readText(0, 147), desc, "", "", "");
          return;
        } else {
          formatString(title, readText(0, 147), desc, "", "", "");
          return;
        }
      case 7:
        // & 1 picks text 146 or 153 with equal odds.
        if ((roll = Math.abs(random.nextInt()) & 1) != 0) {
          articleId = 146;
        } else {
          articleId = 153;
        }
        if (dealt) {
          formatString(title, readText(0, articleId), desc, "", "", "");
          return;
        } else {
          formatString(title, readText(0, articleId), desc, "", "", "");
          return;
        }
      case 8:
        if (dealt) {
          formatString(title, readText(0, 145), desc, "", "", "");
          return;
        } else {
          formatString(title, readText(0, 145), desc, "", "", "");
          return;
        }
      case 9:
        // Rank index 12, the last entry of rankNames, gets its own text without the combo
        // description.
        if (player.cards[0] == 12) {
          if (dealt) {
            formatString(title, readText(0, 143), "", "", "", "");
            return;
          } else {
            formatString(title, readText(0, 143), "", "", "", "");
            return;
          }
        } else if (dealt) {
          formatString(title, readText(0, 144), desc, "", "", "");
          return;
        } else {
          formatString(title, readText(0, 144), desc, "", "", "");
          return;
        }
      default:
        break;
    }
  }

  // Pays the pot out to the players in hand order, splitting it among tied hands.
  private static void settlePoints() {
    int tied = 0;
    for (int i = 0; i < playerTotal; i++) {
      // Points are recorded before any chips move, so pageOffsets can hold the net change for each
      // seat.
      endScores[handRanks[i].seat] = players[handRanks[i].seat].points();
    }
    for (int pos = 0; pos < playerTotal; pos++) {
      // cursorRow is the pot still to be paid out. Once it reaches zero, the remaining players get
      // nothing and their pageOffsets are not updated.
      if (cursorRow == 0) {
        return;
      }
      // Each player, in rank order, takes back what is left of its own bet. Better hands have
      // already taken their shares out of it.
      players[handRanks[pos].seat].takeChips(players[handRanks[pos].seat].bet);
      cursorRow -= players[handRanks[pos].seat].bet;
      tied = 1;
      // Counts this hand plus every later hand that betterHand rates equal. These hands share the
      // winnings from the lower hands.
      for (int other = pos + 1; other < playerTotal; other++) {
        if (betterHand(handRanks[other], handRanks[pos]) == null) {
          tied++;
        }
      }
      // Only lower, non-folded hands pay in. The tied hands are skipped because the loop starts
      // past them.
      for (int other = pos + tied; other < playerTotal; other++) {
        if (!players[handRanks[other].seat].folded) {
          // Read once before paying, so every tied winner's share comes from the same starting
          // stake, not from what earlier winners left.
          int pool = players[handRanks[other].seat].bet;
          for (int k = 0; k < tied; k++) {
            if (pool > players[handRanks[pos + k].seat].bet) {
              // A winner whose own bet is below the stake takes a share capped by its bet.
              // Example: two tied winners betting 40 against a loser's 100 take 40 / 2 = 20 each,
              // which leaves 60 of the loser's bet.
              int share = players[handRanks[pos + k].seat].bet / tied;
              players[handRanks[pos + k].seat].takeChips(share);
              cursorRow -= share;
              players[handRanks[other].seat].bet -= share;
            } else {
              // Otherwise the stake is split evenly. Integer division leaves the remainder in the
              // loser's bet: 61 between two winners pays 30 each and keeps 1.
              int share = pool / tied;
              players[handRanks[pos + k].seat].takeChips(share);
              cursorRow -= share;
              players[handRanks[other].seat].bet -= share;
            }
          }
        }
      }
      if (pos == playerTotal - 1 && players[handRanks[pos].seat].bet != 0) {
        players[handRanks[pos].seat].takeChips(players[handRanks[pos].seat].bet);
      }
      players[handRanks[pos].seat].bet = 0;
      // This is the net gain of the seat for this hand; aliveCount sums these over seats.
      pageOffsets[handRanks[pos].seat] = players[handRanks[pos].seat].points() - endScores[handRanks[pos].seat];
      aliveCount += pageOffsets[handRanks[pos].seat];
    }
  }

  /**
   * Highest points among the first playerTotal players. players[0] is always read, so at least one
   * player must exist.
   */
  private static int maxPlayerPoints() {
    int best = 0;
    best = players[0].points();
    for (int i = 1; i < playerTotal; i++) {
      int score;
      if ((score = players[i].points()) > best) {
        best = score;
      }
    }
    return best;
  }

  /**
   * Builds the text for a combination from the rank names in player.cards. For several kinds a
   * coin flip chooses between two forms. One is a special phrase for ranks A, K, Q, J, 8 and 2,
   * where 2 has two alternatives. The other is template 204 filled with the rank name. Unknown
   * kinds give "".
   */
  private String describeCombo(int kind, Player player) {
   String result = "";
    switch (kind) {
      case 1:
        return rankNames[player.cards[0]];
      case 2:
        int i = 0;
        if ((i = Math.abs(random.nextInt()) & 1) != 0) {
          // rankNames must be filled before this runs; compareTo == 0 here is plain string
          // equality.
          if (rankNames[player.cards[0]].compareTo("A") == 0) {
            result = readText(0, 156);
          } else if (rankNames[player.cards[0]].compareTo("K") == 0) {
            result = readText(0, 157);
          } else if (rankNames[player.cards[0]].compareTo("Q") == 0) {
            result = readText(0, 158);
          } else if (rankNames[player.cards[0]].compareTo("J") == 0) {
            result = readText(0, 159);
          } else if (rankNames[player.cards[0]].compareTo("8") == 0) {
            result = readText(0, 160);
          } else if (rankNames[player.cards[0]].compareTo("2") == 0) {
            int roll = 0;
            if ((roll = Math.abs(random.nextInt()) & 1) != 0) {
              result = readText(0, 161);
            } else {
              result = readText(0, 162);
            }
          } else {
            result = formatString(readText(0, 204), rankNames[player.cards[0]], "", "", "", "");
          }
        } else {
          result = formatString(readText(0, 204), rankNames[player.cards[0]], "", "", "", "");
        }
        return result;
      case 3:
        int flip = 0;
        if ((flip = Math.abs(random.nextInt()) & 1) != 0) {
          String left;
         if (rankNames[player.cards[0]].compareTo("A") == 0) {
            left = readText(0, 156);
          } else if (rankNames[player.cards[0]].compareTo("K") == 0) {
            left = readText(0, 157);
          } else if (rankNames[player.cards[0]].compareTo("Q") == 0) {
            left = readText(0, 158);
          } else if (rankNames[player.cards[0]].compareTo("J") == 0) {
            left = readText(0, 159);
          } else if (rankNames[player.cards[0]].compareTo("8") == 0) {
            left = readText(0, 160);
          } else if (rankNames[player.cards[0]].compareTo("2") == 0) {
            int tmp = 0;
            if ((tmp = Math.abs(random.nextInt()) & 1) != 0) {
              left = readText(0, 161);
            } else {
              left = readText(0, 162);
            }
          } else {
            left = formatString(readText(0, 204), rankNames[player.cards[0]], "", "", "", "");
          }
          String right;
          // The second rank comes from cards[2]. Kind 7 uses cards[3] instead, and kinds 5 and 9
          // use cards[4].
          if (rankNames[player.cards[2]].compareTo("A") == 0) {
            right = readText(0, 156);
          } else if (rankNames[player.cards[2]].compareTo("K") == 0) {
            right = readText(0, 157);
          } else if (rankNames[player.cards[2]].compareTo("Q") == 0) {
            right = readText(0, 158);
          } else if (rankNames[player.cards[2]].compareTo("J") == 0) {
            right = readText(0, 159);
          } else if (rankNames[player.cards[2]].compareTo("8") == 0) {
            right = readText(0, 160);
          } else if (rankNames[player.cards[2]].compareTo("2") == 0) {
            int tmp = 0;
            if ((tmp = Math.abs(random.nextInt()) & 1) != 0) {
              right = readText(0, 161);
            } else {
              right = readText(0, 162);
            }
          } else {
            right = formatString(readText(0, 204), rankNames[player.cards[2]], "", "", "", "");
          }
          result = new StringBuffer().append(left).append(readText(0, 207)).append(right).toString();
        } else {
          result = new StringBuffer().append(formatString(readText(0, 204), rankNames[player.cards[0]], "", "", "", "")).append(readText(0, 207)).append(formatString(readText(0, 204), rankNames[player.cards[2]], "", "", "", "")).toString();
        }
        return result;
      case 4:
        int coin = 0;
        if ((coin = Math.abs(random.nextInt()) & 1) != 0) {
          if (rankNames[player.cards[0]].compareTo("A") == 0) {
            result = readText(0, 156);
          } else if (rankNames[player.cards[0]].compareTo("K") == 0) {
            result = readText(0, 157);
          } else if (rankNames[player.cards[0]].compareTo("Q") == 0) {
            result = readText(0, 158);
          } else if (rankNames[player.cards[0]].compareTo("J") == 0) {
            result = readText(0, 159);
          } else if (rankNames[player.cards[0]].compareTo("8") == 0) {
            result = readText(0, 160);
          } else if (rankNames[player.cards[0]].compareTo("2") == 0) {
            int state = 0;
            if ((state = Math.abs(random.nextInt()) & 1) != 0) {
              result = readText(0, 161);
            } else {
              result = readText(0, 162);
            }
          } else {
            result = formatString(readText(0, 204), rankNames[player.cards[0]], "", "", "", "");
          }
        } else {
          result = formatString(readText(0, 204), rankNames[player.cards[0]], "", "", "", "");
        }
        return result;
      case 5:
        result = formatString(readText(0, 203), rankNames[player.cards[0]], rankNames[player.cards[4]], "", "", "");
        return result;
      case 6:
        result = formatString(readText(0, 191), rankNames[player.cards[0]], "", "", "", "");
        return result;
      case 7:
        int var = 0;
        String label;
        if ((var = Math.abs(random.nextInt()) & 1) != 0) {
          label = readText(0, 205);
        } else {
          label = readText(0, 206);
        }
        int line = 0;
        if ((line = Math.abs(random.nextInt()) & 1) != 0) {
          String lineA;
          if (rankNames[player.cards[0]].compareTo("A") == 0) {
            lineA = readText(0, 156);
          } else if (rankNames[player.cards[0]].compareTo("K") == 0) {
            lineA = readText(0, 157);
          } else if (rankNames[player.cards[0]].compareTo("Q") == 0) {
            lineA = readText(0, 158);
          } else if (rankNames[player.cards[0]].compareTo("J") == 0) {
            lineA = readText(0, 159);
          } else if (rankNames[player.cards[0]].compareTo("8") == 0) {
            lineA = readText(0, 160);
          } else if (rankNames[player.cards[0]].compareTo("2") == 0) {
            int roll = 0;
            if ((roll = Math.abs(random.nextInt()) & 1) != 0) {
              lineA = readText(0, 161);
            } else {
              lineA = readText(0, 162);
            }
          } else {
            lineA = formatString(readText(0, 204), rankNames[player.cards[0]], "", "", "", "");
          }
          String lineB;
          if (rankNames[player.cards[3]].compareTo("A") == 0) {
            lineB = readText(0, 156);
          } else if (rankNames[player.cards[3]].compareTo("K") == 0) {
            lineB = readText(0, 157);
          } else if (rankNames[player.cards[3]].compareTo("Q") == 0) {
            lineB = readText(0, 158);
          } else if (rankNames[player.cards[3]].compareTo("J") == 0) {
            lineB = readText(0, 159);
          } else if (rankNames[player.cards[3]].compareTo("8") == 0) {
            lineB = readText(0, 160);
          } else if (rankNames[player.cards[3]].compareTo("2") == 0) {
            int roll = 0;
            if ((roll = Math.abs(random.nextInt()) & 1) != 0) {
              lineB = readText(0, 161);
            } else {
              lineB = readText(0, 162);
            }
          } else {
            lineB = formatString(readText(0, 204), rankNames[player.cards[3]], "", "", "", "");
          }
          result = new StringBuffer().append(lineA).append(" ").append(label).append(" ").append(lineB).toString();
        } else {
          result = new StringBuffer().append(formatString(readText(0, 204), rankNames[player.cards[0]], "", "", "", "")).append(label).append(formatString(readText(0, 204), rankNames[player.cards[3]], "", "", "", "")).toString();
        }
        return result;
      case 8:
        int rando = 0;
        if ((rando = Math.abs(random.nextInt()) & 1) != 0) {
          if (rankNames[player.cards[0]].compareTo("A") == 0) {
            result = readText(0, 156);
          } else if (rankNames[player.cards[0]].compareTo("K") == 0) {
            result = readText(0, 157);
          } else if (rankNames[player.cards[0]].compareTo("Q") == 0) {
            result = readText(0, 158);
          } else if (rankNames[player.cards[0]].compareTo("J") == 0) {
            result = readText(0, 159);
          } else if (rankNames[player.cards[0]].compareTo("8") == 0) {
            result = readText(0, 160);
          } else if (rankNames[player.cards[0]].compareTo("2") == 0) {
            int rnd = 0;
            if ((rnd = Math.abs(random.nextInt()) & 1) != 0) {
              result = readText(0, 161);
            } else {
              result = readText(0, 162);
            }
          } else {
            result = formatString(readText(0, 204), rankNames[player.cards[0]], "", "", "", "");
          }
        } else {
          result = formatString(readText(0, 204), rankNames[player.cards[0]], "", "", "", "");
        }
        return result;
      case 9:
        result = new StringBuffer().append(rankNames[player.cards[0]]).append(readText(0, 203)).append(rankNames[player.cards[4]]).toString();
        return result;
    }
    return "";
  }

  // Packs big-endian groups of four bytes into ints.
  private static int[] bytesToInts(byte[] bytes) {
    int count;
    // Trailing bytes beyond a multiple of four are ignored, and an array shorter than 4 gives an
    // empty result.
    int[] ints = new int[count = bytes.length / 4];
    int i = 0;
    int j = 0;
    while (i < count) {
      // & 0xFF stops negative bytes from sign-extending. {0x12, 0x34, 0x56, 0x78} becomes
      // 0x12345678, and a leading 0xFF yields a negative int.
      ints[i] = (bytes[j] & 0xFF) << 24;
      j++;
      ints[i] += (bytes[j] & 0xFF) << 16;
      j++;
      ints[i] += (bytes[j] & 0xFF) << 8;
      j++;
      ints[i] += bytes[j] & 0xFF;
      i++;
      j++;
    }
    return ints;
  }

}
