/*
 * Drives a menu-based game screen: moving the cursor through data-driven menu entries, giving each
 * entry its label, suffix and left/right action, starting the chosen level, and drawing a two-line
 * history graph. Menus are rows of stageTable, and the open menu is menuStack[stackTop], whose
 * entry ids start at column 6. Per-slot records in scoreTable hold a running value in column 1, a
 * push count in column 2 and five packed history entries at columns 23 to 27. Everything is
 * static, so these methods share the cursor, counters and the needsRedraw flag, and nothing else
 * stops them from running at the same time.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas {
   public static boolean leftHeld;
   public static boolean paused;
   static int cursorX2;
   static int cursorY;
   static int menuIndex;
   static Sprite[] textSprites;
   static Sprite[] animSprites;
   public static int cursorIndex;
   public static StringBuffer textBuffer;
   public static int[] gameState;
   public static int keyCode;
   public static byte frameRate;
   public static byte dealerId;
   public static byte blindLevel;
   public static int score;
   public static Battle player;
   public static int costPaid;
   public static int costLimit;
   public static boolean needsRedraw;
   public static int mode;
   public static boolean confirmed;
   static int delay;
   static int animFrames;
   public static int attackBase;
   public static int animFrame;
   public static byte[][] saveData;
   public static boolean blocked;
   static int holdCounter;
   static int[] keyHoldTime;
   static int[] menuStack;
   /**
    * Index into menuStack of the open menu; stageTable[menuStack[stackTop]] is the row of entry
    * ids that moveCursor walks.
    */
   static int stackTop;
   static int lastInputTick = -1;
   /**
    * Position of the cursor among the open menu's entries, from 0 to entryCount - 1.
    */
   static int cursorEntry;
   static int entryCount;
   static int headerY;
   static int costA;
   static int bufferI;
   /**
    * Row of scoreTable and saveData that all slot reads and writes use.
    */
   public static int currentSlot = 0;
   static int lastKey;
   static int dealerSeat;
   static int savedX;
   static int savedY;
   static int menuCounter;
   /**
    * Recursion depth of moveCursor. When it is above zero, running off either end of the list
    * wraps around instead of stopping.
    */
   public static int shakeCount;
   static boolean flagU = false;
   static boolean exitPending = false;
   public static boolean flagAd = false;
   public static boolean exitRequested2 = false;
   /**
    * Rows are slots: column 1 caps the amount adjustable in applyEntryAction, column 2 counts
    * pushes and columns 23 to 27 hold packed history.
    */
   public static int[][] scoreTable;
   protected static Image background;
   public static boolean aiPaused;
   public static int cursorMode;
   /**
    * First entry of the scrolled window, moved only when keyCode is 0.
    */
   public static int dialogPage;
   public static String[] customLabels;

   // Each history entry packs two 16-bit values: low half and high half.
   private static int getPackedValue(int idx, boolean high) {
      // When gameState[4] is 0 or 2, every entry reads as 0. A non-negative value is never -1, so
      // the graph loops draw all five points.
      if (gameState[4] == 0 || gameState[4] == 2) {
         return 0;
      } else {
         // An entry stored as -1 marks an unused place and returns -1. For any other entry, high
         // true returns the bits written from pushPackedValue's low argument, and high false
         // returns the bits from its high argument. The mask followed by >> 16 sign-extends, so a
         // high half of 0xFFFF comes back as -1. Indexes outside 0 to 4 also give -1.
         return scoreTable[currentSlot][23 + idx] == -1 ? -1 : (high && idx >= 0 && idx < 5 ? scoreTable[currentSlot][23 + idx] & '\uffff' : (!high && idx >= 0 && idx < 5 ? (scoreTable[currentSlot][23 + idx] & -65536) >> 16 : -1));
      }
   }

   // Appends a packed entry; once five are stored the older ones shift back.
   private static void pushPackedValue(int low, int high) {
      int index;
      // Column 2 counts every push and keeps growing past 5. drawStatsGraph only checks whether it
      // is at most 1.
      if ((index = scoreTable[currentSlot][2]) < 5) {
         scoreTable[currentSlot][23 + index] = low & '\uffff' | (high & '\uffff') << 16;
      } else {
         int value = low & '\uffff' | (high & '\uffff') << 16;

         // Shifts left by one place: with [A,B,C,D,E] and new N, i=4 stores N and carries E, then
         // i=3 stores E and carries D, and so on. This ends as [B,C,D,E,N], with A dropped.
         for(int i = 4; i >= 0; --i) {
            int tmp = scoreTable[currentSlot][23 + i];
            scoreTable[currentSlot][23 + i] = value;
            value = tmp;
         }
      }

      scoreTable[currentSlot][2]++;
   }

   private static void resetLevel(int levelIdx) {
      // Shared slot data is only cleared when the level being reset is the active slot. The label
      // and the record are reset for any index.
      if (levelIdx == currentSlot) {
         clearSlotData();
      }

      customLabels[levelIdx] = "";
      dealerId = 0;
      blindLevel = 0;
      score = 0;
      flagU = false;
      exitPending = false;
      exitRequested2 = false;
      flagAd = false;
      aiPaused = false;
      // The record is reset before it is saved, so what gets saved is the cleared record.
      resetSlotRecord(levelIdx);
      saveSlotRecord(levelIdx);
   }

   private static void drawHeader() throws Exception {
      int align;
      // The style argument is 2 once hasElapsed(500) is true and 0 before that. The label is
      // centred on the screen and wrapped to the width minus 16.
      if (hasElapsed(500)) {
         align = 2;
      } else {
         align = 0;
      }

      drawLabelAligned(textSprites[0], align, GameCanvas.getString(356), GameCanvas.getWidth() >> 1, GameCanvas.getHeight() >> 1, GameCanvas.getWidth() - 16, GameCanvas.getHeight(), 0, 3);
   }

   private static void drawStatsGraph() throws Exception {
      int topY = GameCanvas.getHeight() / 3;
      // When nothing is dirty, only the header is repainted, and only while the history has at
      // most one entry. That keeps it drawn on every frame.
      if (!needsRedraw) {
         if (scoreTable[currentSlot][2] <= 1) {
            drawHeader();
         }

      } else {
         int colW = GameCanvas.getWidth() / 6;
         int graphH = GameCanvas.getHeight() >> 1;
         int tickH = graphH / 10;
         // Key code 4 repaints the stored background image instead of the usual backdrop.
         if (keyCode != 4) {
            drawScreenBackdrop();
         } else if (keyCode == 4) {
            GameCanvas.graphics.drawImage(background, 0, 0, 0);
         }

         drawSelections();
         // With fewer than two pushes there is no line to draw, so only the header is shown.
         if (scoreTable[currentSlot][2] <= 1) {
            drawHeader();
            needsRedraw = false;
         } else {
            drawCredits();
            drawLabel(textSprites[0], 3, GameCanvas.getString(354), 120, 50, 3);
            drawLabel(textSprites[0], 2, GameCanvas.getString(353), 120, 73, 3);
            GameCanvas.setColor(6710886);

            // Columns are one sixth of the width. These lines mark x = 2..5 columns; the y axis at
            // x = 1 column is drawn further down.
            for(int i = 1; i < 5; ++i) {
               GameCanvas.drawLine(colW + i * colW, topY + graphH + 8, colW + i * colW, topY + 8);
            }

            int prevY = -1;
            int prevX = -1;
            int curX = 0;
            int curY = 0;
            GameCanvas.setColor(65280);

            int redPrevX;
            // Draws the green line. prevY holds the previous x and prevX the previous y. The value
            // is multiplied by graphH before dividing by 100, so a screen 320 high gives graphH
            // 160, and a value of 50 plots 80 pixels above the baseline at topY + 160.
            for(int i = 0; i < 5 && getPackedValue(i, true) != -1; ++i) {
               curX = colW + i * colW;
               curY = topY + graphH - graphH * getPackedValue(i, true) / 100;
               if (prevY != -1 && prevX != -1 && curX != -1 && curY != -1) {
                  GameCanvas.drawLine(prevY, prevX + 8, curX, curY + 8);
               }

               prevY = curX;
               prevX = curY;
            }

            redPrevX = -1;
            int redPrevY = -1;
            int redCurX = 0;
            int redCurY = 0;
            GameCanvas.setColor(16711680);

            // Draws the red line from the other half of each entry. It sits one pixel above a
            // green point of the same value.
            for(int i = 0; i < 5 && getPackedValue(i, false) != -1; ++i) {
               redCurX = colW + i * colW;
               redCurY = topY + graphH - graphH * getPackedValue(i, false) / 100 - 1;
               if (redPrevX != -1 && redPrevY != -1 && redCurX != -1 && redCurY != -1) {
                  GameCanvas.drawLine(redPrevX, redPrevY + 8, redCurX, redCurY + 8);
               }

               redPrevX = redCurX;
               redPrevY = redCurY;
            }

            GameCanvas.setColor(0);

            // Eleven ticks spaced graphH / 10 apart, labelled 10 at the top down to 0 at the
            // baseline.
            for(int i = 0; i <= 10; ++i) {
               GameCanvas.drawLine(colW, topY + i * tickH + 8, colW - (colW >> 3), topY + i * tickH + 8);
               drawLabel(textSprites[0], 0, "" + (10 - i), colW - (colW >> 2), topY + i * tickH + 8, 10);
            }

            drawLabel(textSprites[0], 0, GameCanvas.getString(275), GameCanvas.getWidth() - colW, topY + graphH + tickH + 8 + 0, 3);
            GameCanvas.drawLine(colW, topY + graphH + 8, GameCanvas.getWidth() - colW, topY + graphH + 8);
            GameCanvas.drawLine(colW, topY + graphH + 8, colW, topY + 8);
            drawLabel(textSprites[0], 3, GameCanvas.getString(349), 20, 98, 3);
            drawLabel(textSprites[0], 0, " / ", 30, 98, 3);
            drawLabel(textSprites[0], 2, GameCanvas.getString(352), 40, 98, 3);
            drawLabel(textSprites[0], 3, GameCanvas.getString(351), 20, 288, 3);
            drawLabel(textSprites[0], 0, " / ", 30, 288, 3);
            drawLabel(textSprites[0], 2, GameCanvas.getString(350), 40, 288, 3);
            needsRedraw = false;
         }
      }
   }

   private static void moveCursor() {
      int hasActiveEntry = 0;
      int resetDialogPage = 0;

      int hasToggle;
      // hasToggle is only the loop index. The cursor moves only if at least one entry in the open
      // menu has type 0 or 2 in column 3.
      for(hasToggle = 0; hasActiveEntry == 0 && hasToggle < entryCount; ++hasToggle) {
         short entryType;
         if ((entryType = stageTable[stageTable[menuStack[stackTop]][6 + hasToggle]][3]) == 0 || entryType == 2) {
            hasActiveEntry = 1;
         }
      }

      if (hasActiveEntry != 0) {
         // Moving up skips one entry of kind 6 whose column 1 is -2 when Extras.hasItemA() is
         // false, and the same for kind 5 with hasItemB(). It also skips a type 3 entry, clamping
         // at 0.
         if (lastKey == 1 || lastKey == 8) {
            if (cursorEntry > 0) {
               --cursorEntry;
               if (stageTable[stageTable[menuStack[stackTop]][6 + cursorEntry]][1] == -2 && stageTable[stageTable[menuStack[stackTop]][6 + cursorEntry]][0] == 6 && !Extras.hasItemA()) {
                  --cursorEntry;
               }

               if (stageTable[stageTable[menuStack[stackTop]][6 + cursorEntry]][1] == -2 && stageTable[stageTable[menuStack[stackTop]][6 + cursorEntry]][0] == 5 && !Extras.hasItemB()) {
                  --cursorEntry;
               }

               if (stageTable[stageTable[menuStack[stackTop]][6 + cursorEntry]][3] == 3) {
                  --cursorEntry;
                  if (cursorEntry < 0) {
                     cursorEntry = 0;
                  }
               }
            } else if (shakeCount == 0) {
               cursorEntry = 0;
            } else {
               cursorEntry = entryCount - 1;
            }

            needsRedraw = true;
            // With keyCode 0, the window scrolls up when the cursor leaves its top or has wrapped
            // to the last entry. It wraps to entryCount - 3 when it goes below zero.
            if (keyCode == 0 && (cursorEntry < dialogPage || cursorEntry == entryCount - 1)) {
               --dialogPage;
               if (dialogPage < 0) {
                  dialogPage = entryCount - 3;
               }

               if (stageTable[stageTable[menuStack[stackTop]][6 + dialogPage]][1] == -2 && stageTable[stageTable[menuStack[stackTop]][6 + dialogPage]][0] == 6) {
                  --dialogPage;
               }

               if (stageTable[stageTable[menuStack[stackTop]][6 + dialogPage]][1] == -2 && stageTable[stageTable[menuStack[stackTop]][6 + dialogPage]][0] == 5) {
                  --dialogPage;
               }
            }

            // Key codes 37 and 39 return before the skip and before the selection update below.
            if (keyCode == 37 || keyCode == 39) {
               return;
            }

            // Skip entries that cannot be selected by moving on recursively.
            if (stageTable[stageTable[menuStack[stackTop]][6 + cursorEntry]][1] == -1 || stageTable[stageTable[menuStack[stackTop]][6 + cursorEntry]][3] == 4 || stageTable[stageTable[menuStack[stackTop]][6 + cursorEntry]][3] == 10 || stageTable[stageTable[menuStack[stackTop]][6 + cursorEntry]][3] == 5 || stageTable[stageTable[menuStack[stackTop]][6 + cursorEntry]][3] == 6 || stageTable[stageTable[menuStack[stackTop]][6 + cursorEntry]][3] == 13 || stageTable[stageTable[menuStack[stackTop]][6 + cursorEntry]][3] == 1 || stageTable[stageTable[menuStack[stackTop]][6 + cursorEntry]][3] == 14) {
               // The depth counter is raised around the recursive call, so the nested call wraps
               // at the ends, and restored afterwards.
               ++shakeCount;
               moveCursor();
               --shakeCount;
            }
         }

         if (lastKey == 2 || lastKey == 14) {
            // In menu 58 the cursor stops within the last 5 entries. It stops within the last 6
            // when stageTable[58][9] is 53.
            if ((cursorEntry >= entryCount - 6 && stageTable[58][9] == 53 || cursorEntry >= entryCount - 5) && menuStack[stackTop] == 58) {
               return;
            }

            if (keyCode == 0 && cursorEntry >= entryCount - 1) {
               return;
            }

            // The window scrolls down once the cursor is two past its top. Reaching the last entry
            // pins it at entryCount - 4.
            if (keyCode == 0 && cursorEntry >= dialogPage + 2) {
               ++dialogPage;
               if (cursorEntry >= entryCount - 1) {
                  dialogPage = entryCount - 3 - 1;
               }

               if (stageTable[stageTable[menuStack[stackTop]][6 + dialogPage]][1] == -2 && stageTable[stageTable[menuStack[stackTop]][6 + dialogPage]][0] == 5) {
                  ++dialogPage;
               }

               if (stageTable[stageTable[menuStack[stackTop]][6 + dialogPage]][1] == -2 && stageTable[stageTable[menuStack[stackTop]][6 + dialogPage]][0] == 6) {
                  ++dialogPage;
               }
            }

            if (cursorEntry < entryCount - 1) {
               ++cursorEntry;
               if (cursorEntry < entryCount - 1 && stageTable[stageTable[menuStack[stackTop]][6 + cursorEntry]][1] == -2 && stageTable[stageTable[menuStack[stackTop]][6 + cursorEntry]][0] == 5 && !Extras.hasItemB()) {
                  ++cursorEntry;
               }

               if (cursorEntry < entryCount - 1 && stageTable[stageTable[menuStack[stackTop]][6 + cursorEntry]][1] == -2 && stageTable[stageTable[menuStack[stackTop]][6 + cursorEntry]][0] == 6 && !Extras.hasItemA()) {
                  ++cursorEntry;
               }

               if (cursorEntry < entryCount - 1 && stageTable[stageTable[menuStack[stackTop]][6 + cursorEntry]][3] == 3) {
                  ++cursorEntry;
               }
            } else if (shakeCount == 0) {
               cursorEntry = entryCount - 1;
            } else {
               cursorEntry = 0;
            }

            needsRedraw = true;
            if (keyCode == 37 || keyCode == 39) {
               return;
            }

            if (stageTable[stageTable[menuStack[stackTop]][6 + cursorEntry]][1] == -1 || stageTable[stageTable[menuStack[stackTop]][6 + cursorEntry]][3] == 4 || stageTable[stageTable[menuStack[stackTop]][6 + cursorEntry]][3] == 10 || stageTable[stageTable[menuStack[stackTop]][6 + cursorEntry]][3] == 5 || stageTable[stageTable[menuStack[stackTop]][6 + cursorEntry]][3] == 6 || stageTable[stageTable[menuStack[stackTop]][6 + cursorEntry]][3] == 13 || stageTable[stageTable[menuStack[stackTop]][6 + cursorEntry]][3] == 1 || stageTable[stageTable[menuStack[stackTop]][6 + cursorEntry]][3] == 14) {
               ++shakeCount;
               moveCursor();
               --shakeCount;
            }
         }

         if (needsRedraw) {
            if (keyCode != 37) {
               // A type 9 entry selects 1 or -1 depending on whether textBuffer holds more than
               // two characters. Other entries use the menu's columns 4 and 5 unless blocked is
               // set.
               if (cursorEntry < entryCount && stageTable[stageTable[menuStack[stackTop]][6 + cursorEntry]][3] == 9) {
                  if (textBuffer.length() > 2) {
                     setSelection(1, stageTable[menuStack[stackTop]][5]);
                  } else {
                     setSelection(-1, stageTable[menuStack[stackTop]][5]);
                  }

               } else {
                  if (!blocked) {
                     setSelection(stageTable[menuStack[stackTop]][4], stageTable[menuStack[stackTop]][5]);
                  }

               }
            }
         }
      }
   }

   private static String getEntryLabel(int entryId) {
      String entryLabel;
      // Column 0 of the entry row chooses the label. Some cases also change other rows' types, so
      // drawing labels affects what moveCursor treats as selectable.
      switch(stageTable[entryId][0]) {
      case 7:
         if (gameState[5] != 1) {
            entryLabel = GameCanvas.getString(245);
         } else {
            entryLabel = GameCanvas.getString(244);
         }
         break;
      case 15:
      case 16:
      case 17:
         // Kinds 15 to 17 map to labels 0 to 2 and fall back to string 87 when a label is null or
         // empty.
         entryLabel = getLabel(stageTable[entryId][0] - 15);
         if (entryLabel == null || entryLabel.length() == 0) {
            entryLabel = GameCanvas.getString(87);
         }
         break;
      case 18:
         entryLabel = GameCanvas.getString(110);
         // Showing this label sets row 23 to type 0, which moveCursor counts as an active entry.
         stageTable[23][3] = 0;
         break;
      case 20:
         if ((entryLabel = getLabel(dealerSeat)).length() == 0) {
            // A blank seat label becomes string 89 plus the seat number counted from 1, so seat 0
            // shows as 1.
            entryLabel = GameCanvas.getString(89) + " " + (dealerSeat + 1);
         }
         break;
      case 21:
      case 22:
      case 23:
         entryLabel = getLabel(stageTable[entryId][0] - 21);
         if (entryLabel == null || entryLabel.length() == 0) {
            entryLabel = GameCanvas.getString(89);
         }
         break;
      case 30:
         entryLabel = "(LEVEL INFO)";
         break;
      case 31:
         entryLabel = formatScore(getSlotValue(1));
         break;
      case 32:
         entryLabel = formatScore(getSlotValue(3));
         break;
      case 33:
         entryLabel = formatScore(getSlotValue(4));
         break;
      case 42:
         if (gameState[5] == 0){
            entryLabel = GameCanvas.getString(300) + menuCounter;
         }else{
            entryLabel = GameCanvas.getString(321);
         }
         break;
      case 44:
         entryLabel = "(" + formatScore(levelConfig[gameState[6]][4]) + " - " + formatScore(levelConfig[gameState[6]][5]) + ")";
         break;
      case 45:
         if (GameCanvas.keyMode != 16) {
            entryLabel = GameCanvas.getString(303) + " " + formatScore(scoreTable[currentSlot][1]);
         } else {
            entryLabel = GameCanvas.getString(303) + " " + formatScore(scoreTable[currentSlot][1]);
         }
         break;
      case 49:
         switch(keyCode) {
         case 51:
            entryLabel = GameCanvas.getString(361);
            break;
         case 53:
            entryLabel = GameCanvas.getString(362);
            break;
         case 55:
            entryLabel = GameCanvas.getString(363);
            break;
         case 59:
            entryLabel = GameCanvas.getString(364);
            break;
         default:
            entryLabel = GameCanvas.getString(360);
         }
         break;
      case 63:
         // The subtraction happens before the shift. With keyCode 56 and cursorMode 1, (56 - 52)
         // >> 1 = 2, which picks string 393 + 6 + 1 = 400.
         entryLabel = GameCanvas.getString(393 + (keyCode - 52 >> 1) * 3 + cursorMode);
         break;
      case 64:
         entryLabel = GameCanvas.getString(366 + (keyCode - 52 >> 1) * 3 + cursorMode);
         break;
      case 65:
         entryLabel = GameCanvas.getString(414);
         // Row 109 becomes type 0 when available and 14 otherwise. Type 14 is one of the types
         // moveCursor skips.
         if (isAvailable()) {
            stageTable[109][3] = 0;
         } else {
            stageTable[109][3] = 14;
         }
         break;
      case 66:
         entryLabel = GameCanvas.getString(413);
         break;
      case 93:
         entryLabel = getStageTitle();
         break;
      default:
         entryLabel = "(DYNAMIC ENTRY)";
      }

      return entryLabel;
   }

   private static String getEntrySuffix(int entryId) {
      String s = "";
      switch(stageTable[entryId][0]) {
      case 7:
         if (gameState[5] != 1) {
            // The value shown comes from gameState[3] or gameState[7], following the same
            // gameState[5] test used for the kind 7 label.
            s = s + " < " + GameCanvas.getString(252 + gameState[3]) + " >";
         } else {
            s = s + " < " + GameCanvas.getString(254 + gameState[7]) + " >";
         }
         break;
      case 42:
         s = s + " < " + formatScore(menuCounter) + " >";
         // While the player is in phase 1, drawing the counter suffix also clears the message.
         if (player != null && player.phase == 1){
            clearMessage();
         }
         break;
      default:
         s = s + " <(TBD)>";
      }

      return s;
   }

   private static void applyEntryAction(int entryId) {
      int value;
      int minVal;
      int maxVal;
      switch(stageTable[entryId][0]) {
      case 7:
         // A negative lastKey leaves the value unchanged.
         if (lastKey >= 0) {
            if (gameState[5] != 1) {
               cycleCursor(3, 2);
            } else {
               cycleCursor(7, 3);
            }
         }
         break;
      case 42:
         // The counter range is levelConfig columns 4 to 5 for the current level. The upper limit
         // is lowered further to the slot's column 1 value.
         minVal = levelConfig[gameState[6]][4];
         maxVal = levelConfig[gameState[6]][5];
         // holdCounter counts calls while any of keys 3, 10, 4 or 12 is held. A negative
         // holdCounter stops the count and also blocks the increase branch.
         if ((GameCanvas.isKeyHeld(3) || GameCanvas.isKeyHeld(10) || GameCanvas.isKeyHeld(4) || GameCanvas.isKeyHeld(12)) && holdCounter >= 0) {
            ++holdCounter;
         }

         // The step grows the longer a key is held.
         if (holdCounter < 10) {
            // For example, with a base step of 5 and holdCounter at 25, the step is 5 << 2 = 20.
            value = levelConfig[gameState[6]][7];
         } else if (holdCounter < 20) {
            value = levelConfig[gameState[6]][7] << 1;
         } else if (holdCounter < 40) {
            value = levelConfig[gameState[6]][7] << 2;
         } else if (holdCounter < 80) {
            value = levelConfig[gameState[6]][7] << 3;
         } else {
            value = levelConfig[gameState[6]][7] << 4;
         }

         if (maxVal > scoreTable[currentSlot][1]) {
            maxVal = scoreTable[currentSlot][1];
         }

         // A key counts as active when its state is non-zero and either negative or has both low
         // bits clear. If key 3 or key 10 is active, the counter decreases; otherwise keys 4 or 12
         // increase it.
         if ((GameCanvas.keyStates[3] == 0 || GameCanvas.keyStates[3] >= 0 && (GameCanvas.keyStates[3] & 3) != 0) && (GameCanvas.keyStates[10] == 0 || GameCanvas.keyStates[10] >= 0 && (GameCanvas.keyStates[10] & 3) != 0) || holdCounter < 0) {
            if ((GameCanvas.keyStates[4] != 0 && (GameCanvas.keyStates[4] < 0 || (GameCanvas.keyStates[4] & 3) == 0) || GameCanvas.keyStates[12] != 0 && (GameCanvas.keyStates[12] < 0 || (GameCanvas.keyStates[12] & 3) == 0)) && holdCounter >= 0) {
               // A negative state on the key resets holdCounter, so the step starts again at the
               // base size.
               if (GameCanvas.keyStates[4] < 0 || GameCanvas.keyStates[12] < 0) {
                  holdCounter = 0;
               }

               GameCanvas.consumeKey();
               menuCounter += value;
               if (menuCounter > maxVal) {
                  menuCounter = maxVal;
               }

               needsRedraw = true;
            }
         } else {
            if (GameCanvas.keyStates[3] < 0 || GameCanvas.keyStates[10] < 0) {
               holdCounter = 0;
            }

            GameCanvas.consumeKey();
            menuCounter -= value;
            if (menuCounter < minVal) {
               menuCounter = minVal;
            }

            needsRedraw = true;
         }

         // Any fresh press resets the acceleration after this call's step has been applied.
         if (GameCanvas.isKeyPressed(3) || GameCanvas.isKeyPressed(10) || GameCanvas.isKeyPressed(4) || GameCanvas.isKeyPressed(12)) {
            holdCounter = 0;
         }
      }

   }

   private static void loadSelectedLevel() {
      // The level index comes from cursorIndex counted from 1. bufferI picks a column pair in
      // statusConfig: with bufferI 1 these are columns 4 and 5, giving the kind and the config
      // index.
      gameState[0] = cursorIndex - 1;
      int tmpLevel = gameState[0];
      gameState[5] = statusConfig[tmpLevel][2 + (bufferI << 1)];
      gameState[6] = statusConfig[tmpLevel][2 + (bufferI << 1) + 1];
      if (gameState[5] == 0) {
         // For kind 0, gameState[6] indexes itemConfig, and column 5 is the cost. The cost is only
         // deducted from slot value 1 when confirmed is false.
         if (itemConfig[gameState[6]][5] <= scoreTable[currentSlot][1] || confirmed) {
            saveData[currentSlot][369] = 0;
            menuCounter = itemConfig[gameState[6]][5];
            matchSlotState();
            if (!confirmed) {
               setSlotValue(1, getSlotValue(1) - menuCounter);
            }

            advanceTurn(12);
         } else if (cursorIndex == 1) {
            saveData[currentSlot][369] = 0;
            menuCounter = itemConfig[gameState[6]][5];
            matchSlotState();
            advanceTurn(12);
         } else {
            // The cursor position is saved before the message is shown, so the current spot can be
            // restored later.
            savedX = cursorX2;
            savedY = cursorY;
            setSelection(1, -1);
            showMessage(GameCanvas.getString(305), false);
            needsRedraw = true;
         }
      } else {
         // Any exception while loading stage 74 is dropped, and the counter is still set up at the
         // level's minimum.
         try {
            loadStage(74);
         } catch (Exception ignored) {
         }

         saveData[currentSlot][369] = 0;
         needsRedraw = true;
         menuCounter = levelConfig[gameState[6]][4];
      }

   }
}
