/*
 * Runs a stage-select map screen with an info panel and option list, draws a three-row records
 * screen and a requirements list, and keeps three save slots of 28 ints each. initMap must run
 * first: it counts the type-8 entries of mapSprites[2] as stage nodes and records firstNode, which
 * setupMap and every later node lookup add to cursorIndex. setupMap then uses the mode in
 * gameState[4] to choose how many nodes are reachable and where the cursor starts. updateMap runs
 * once per frame: it reads lastKey, eases the marker, refreshes the cached map and panel layers
 * named by dirtyFlags, and draws the header, map and crosshair. Requirement checks read bits of
 * word 0 of the slot chosen by currentSlot.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas {
   static int tickCounter;
   public static boolean active;
   public static boolean visible;
   static int cursorX;
   static int cursorY;
   static int cursorZ;
   static Sprite[] iconSprites;
   static Sprite[] miscSprites;
   static Sprite[] mapSprites;
   static Sprite[] fonts;
   public static boolean fastMode;
   /**
    * Selected map node. Node 0 is an extra entry ahead of the stages, so stage s sits at
    * cursorIndex s + 1 and per-stage lookups use cursorIndex - 1; setupMap treats -15 as a request
    * to start on node 0.
    */
   public static int cursorIndex;
   /**
    * Element 4 is the map mode. In mode 2 the map walks automatically toward targetStage. Mode 0
    * keeps node 0 out of reach and passes select to handleGameKeys, and mode 1 opens the option
    * list on select. drawRequirements reads element 0 as the stage to list.
    */
   public static int[] gameState;
   public static int targetStage;
   public static int unlockState;
   public static boolean needsRedraw;
   public static boolean inputLocked;
   static int levelNumber;
   public static int menuTop;
   public static int menuLeft;
   public static int hudX;
   public static int hudY;
   public static int hudWidth;
   public static int hudHeight;
   public static int panelX;
   public static int panelY;
   public static int panelWidth;
   public static int panelHeight;
   public static int gridX;
   public static int gridY;
   public static int gridColumns;
   public static boolean continuousRedraw;
   public static int gridRows;
   public static int scrollX;
   public static int scrollY;
   static int viewX;
   static int viewY;
   static int viewWidth;
   static int pendingSlot = -1;
   static int selectedRow;
   /**
    * Number of reachable map nodes, node 0 included; nodes at or past it are drawn locked.
    * drawRequirements uses it as its row count.
    */
   static int entryCount;
   static int headerY;
   static int actionState;
   static int nodeCount;
   static int firstNode;
   /**
    * 0 idle, 1 marker easing toward targetX/targetY, 2 snap onto the target, 3 option list
    * requested, 4 option list taking input.
    */
   static int moveState;
   /**
    * Marker position in screen pixels: a node's sprite offset plus half the screen width
    * horizontally and plus 136 vertically, the same offsets drawMap uses.
    */
   static int markerX;
   static int markerY;
   static int targetX;
   static int targetY;
   static int optionCount;
   static int optionIndex;
   /**
    * Sum of GameCanvas.frameDelta in mode 2; each time it reaches 300 the walk advances.
    */
   static int autoTimer;
   /**
    * Cycles 0 to 3 each frame; halved, it shifts the header arrows by 0 or 1 pixel.
    */
   static int arrowPhase;
   static int lastOption;
   // bit 0x01: redraw the map layer, bit 0x10: redraw the info panel
   static int dirtyFlags = 1;
   public static String entryText = "";
   public static boolean controlsVisible = false;
   public static String[] slotNames;
   /**
    * Per slot 28 ints. Word 0 holds requirement bits and the bit-24 flag, and word 1 is the score
    * shown in the header. Words 5, 11 and 17 each start a records row whose next five words are
    * icon values. Words 23 to 27 are reset to -1.
    */
   public static int[][] slotData;
   public static int currentSlot = 0;
   /**
    * Key code read by updateMap; -1 marks it consumed so later checks in the same frame ignore it.
    */
   static int lastKey;
   static int savedX;
   static int savedY;
   /**
    * Page of the info text being shown and the page count from paginateInfo.
    */
   static int scrollLine;
   static int scrollPages;
   /**
    * Copied to the back buffer by drawMap, drawHeader and updateMap to restore the map strip,
    * header line and panel; bufferGraphics is what those layers are repainted through when their
    * dirtyFlags bit is set.
    */
   protected static Image background;
   protected static Graphics bufferGraphics;

   private static void drawRecords() throws Exception {
      int width = fonts[0].width;
      int height = fonts[0].height;
      // Nothing is drawn until needsRedraw is set, and it is cleared at the end, so the screen is
      // painted once per request.
      if (!needsRedraw) {
         return;
      }
      drawBackground();
      drawSelections();
      drawOverlay();
      int y = fonts[2].width << 1;
      y += 10;
      // Five icons plus four gaps of a quarter icon width; startX centres that row on screen and
      // adds half an icon width to the first position.
      int rowWidth = iconSprites[1].frameWidth(0) * 5 + (iconSprites[1].frameWidth(0) >> 2) * 4;
      int startX = (GameCanvas.screenWidth() - rowWidth >> 1) + (iconSprites[1].frameWidth(0) >> 1);
      iconSprites[1].setFrame(0);
      for (int row = 0; row < 3; row++) {
         int x = startX;
         drawLabel(fonts[0], 2, getMenuText(95 + row), GameCanvas.screenWidth() >> 1, y, 17);
         int labelY = y + (width + height);
         int iconY;
         int rank;
         // A row's first word is stored as 10 - rank. A stored 0 gives rank 10 and the row is
         // drawn empty, with string 278 and five placeholder tiles. With no slot selected
         // getSlotValue returns -1, giving rank 11, which is empty too.
         if ((rank = 10 - getSlotValue(5 + row * 6)) >= 10) {
            drawLabel(fonts[0], 0, GameCanvas.getString(278), GameCanvas.screenWidth() >> 1, labelY, 17);
            iconY = labelY + ((iconSprites[1].frameHeight(0) >> 1) + width + height - 3);
            for (int slot = 1; slot <= 5; slot++) {
               iconSprites[1].paintTile(GameCanvas.backBuffer, 0, 1, x, iconY + 9, 0, 0, 0);
               x += iconSprites[1].frameWidth(0) + (iconSprites[1].frameWidth(0) >> 2);
            }
         } else {
            // Otherwise the rank picks string 194 + rank; a stored 3 gives rank 7 and string 201.
            drawLabel(fonts[0], 0, GameCanvas.getString(194 + rank), GameCanvas.screenWidth() >> 1, labelY, 17);
            iconY = labelY + ((iconSprites[1].frameHeight(0) >> 1) + width - 3);
            for (int slot = 1; slot <= 5; slot++) {
               int value;
               // Values below 32767 hold an icon. The low 13 bits pick a group of four frames and
               // bits 13 and 14 pick the frame within it, so 0x2005 draws frame 5 * 4 + 1 = 21.
               // Larger values draw frame 3 of miscSprites[4].
               if ((value = getSlotValue(5 + row * 6 + slot)) < 32767) {
                  iconSprites[1].paintFrame(GameCanvas.backBuffer, (value & 0x1fff) * 4 + (value >> 13 & 3), x,
                        iconY + 9, 0, 0, 0);
               } else {
                  miscSprites[4].paintFrame(GameCanvas.backBuffer, 3, x, iconY + 9, 0, 0, 0);
               }
               x += iconSprites[1].frameWidth(0) + (iconSprites[1].frameWidth(0) >> 2);
            }
         }
         // The next row starts below this row's icons; the empty branch places its icons one font
         // height lower than the other.
         y = iconY + (width + height + (iconSprites[1].frameHeight(0) >> 1) - 5);
      }
      needsRedraw = false;
   }

   private static int countUnlocked() {
      int count = 0;
      int mode = gameState[4];
      // A stage counts when at least one of its requirement bits is set, whether or not earlier
      // stages count.
      for (int stage = 0; stage < statusConfig.length; stage++) {
         if (countRequirementsMet(stage) != 0) {
            count++;
         }
      }
      // Mode 0 always reports at least two stages, so setupMap gives that mode three nodes at
      // minimum.
      if (mode == 0 && count < 2) {
         count = 2;
      }
      return count;
   }

   // Counts the requirements of a stage whose bit is set in the slot's first word
   private static int countRequirementsMet(int stage) {
      int met = 0;
      for (int req = 0; req < statusConfig[stage][1]; req++) {
         // Each requirement is a pair (a, b) at 2 + 2*req and 3 + 2*req, and the bit tested is a *
         // 8 + b, since + binds tighter than >> and >> tighter than &; the pair (1, 3) tests bit
         // 11. resetSlot sets bit 0, so a pair (0, 0) is met in any fresh slot.
         if ((slotData[currentSlot][0] >> statusConfig[stage][2 + (req << 1)] * 8
               + statusConfig[stage][2 + (req << 1) + 1] & 1) == 1) {
            met++;
         }
      }
      return met;
   }

   private static void drawRequirements() throws Exception {
      int width = fonts[3].width;
      int height = fonts[3].height;
      if (needsRedraw) {
         int top = headerY;
         // gameState[0] picks both the title string 265 + stage and the statusConfig row whose
         // pairs are listed.
         int stage = gameState[0];
         drawBackground();
         drawLabel(fonts[2], 0, GameCanvas.getString(265 + stage), GameCanvas.screenWidth() >> 1,
               GameCanvas.screenHeight() >> 4, 17);
         drawSelections();
         int y = top + (width + height);
         for (int row = 0; row < entryCount; row++) {
            int selected = 0;
            if (selectedRow == row) {
               selected = 1;
            }
            // The first value of a pair selects the label: 0 uses string 247 and 1 uses string
            // 248, followed by the pair's second value. Any other value draws nothing, but the row
            // still takes its space.
            if (statusConfig[stage][2 + (row << 1)] == 0) {
               drawMenuItem(GameCanvas.getString(247) + " " + statusConfig[stage][2 + (row << 1) + 1], y,
                     selected, false);
            }
            if (statusConfig[stage][2 + (row << 1)] == 1) {
               drawMenuItem(GameCanvas.getString(248) + " " + statusConfig[stage][2 + (row << 1) + 1], y,
                     selected, false);
            }
            // Rows are two lines apart; the shift applies to width + height as a whole.
            y += width + height << 1;
         }
         needsRedraw = false;
      }
   }

   private static void initMap() {
      nodeCount = 0;
      firstNode = -1;
      arrowPhase = 0;
      // entries of type 8 are the stage nodes on the map
      for (int index = 0; index < mapSprites[2].getCount(0); index++) {
         if (mapSprites[2].getType(0, index) == 8) {
            nodeCount++;
            // Later lookups address node n as entry firstNode + n, which reaches the right entry
            // only while node entries follow each other without gaps.
            if (firstNode == -1) {
               firstNode = index;
            }
         }
      }
      // Both layers are marked dirty so the next updateMap repaints the whole cached map and
      // panel.
      resetInfo();
      dirtyFlags |= 1;
      dirtyFlags |= 0x10;
   }

   private static void releaseMapSprites() {
      // initMap, setupMap, drawMap and updateMap dereference these entries, so none of them may
      // run after this until the entries are set again.
      mapSprites[2] = null;
      mapSprites[3] = null;
      mapSprites[4] = null;
   }

   private static void setupMap() {
      // In mode 2 nodes up to targetStage + 1 are reachable and the walk starts on targetStage.
      // updateMap then steps once to targetStage + 1 and changes state on the next timer period.
      if (gameState[4] == 2) {
         entryCount = targetStage + 2;
         cursorIndex = targetStage;
         autoTimer = 0;
      } else {
         // Otherwise one node more than the unlocked stage count is reachable. Mode 0 starts on
         // node 1, a cursorIndex of -15 starts on node 0, and anything else starts on the last
         // reachable node.
         entryCount = countUnlocked() + 1;
         if (gameState[4] == 0) {
            cursorIndex = 1;
         } else if (cursorIndex == -15) {
            cursorIndex = 0;
         } else {
            cursorIndex = entryCount - 1;
         }
         updateOptionCount();
      }
      // The marker is placed directly on the start node, so no easing happens on entry.
      markerX = mapSprites[2].getX(0, cursorIndex + firstNode) + (GameCanvas.screenWidth() >> 1);
      markerY = mapSprites[2].getY(0, cursorIndex + firstNode) + 136;
      moveState = 0;
      resetInfo();
   }

   private static void updateOptionCount() {
      // Node 0 always offers two options; a stage offers one per met requirement. optionIndex
      // returns to the top whenever the node changes.
      if (cursorIndex == 0) {
         optionCount = 2;
      } else {
         optionCount = countRequirementsMet(cursorIndex - 1);
      }
      optionIndex = 0;
   }

   private static void drawMap() throws Exception {
      int centerX = GameCanvas.screenWidth() >> 1;
      int node = 0;
      int selectedX = 0;
      int selectedY = 0;
      // Nodes and glyphs are painted only while bit 0x01 of dirtyFlags is set, but the walk over
      // entries runs on every call so the selected node's position is always found.
      for (int index = 0; index < mapSprites[2].getCount(0); index++) {
         int type = mapSprites[2].getType(0, index);
         int x = mapSprites[2].getX(0, index);
         int y = mapSprites[2].getY(0, index);
         if (type == 8) {
            // Node 0 uses mapSprites[4], nodes at or past entryCount use frame 2 of mapSprites[3],
            // and all other nodes use frame 0.
            if (node == 0) {
               if ((dirtyFlags & 1) == 1) {
                  mapSprites[4].paint(bufferGraphics, 0, centerX + x, 136 + y, 0);
               }
            } else if (node >= entryCount) {
               if ((dirtyFlags & 1) == 1) {
                  mapSprites[3].paint(bufferGraphics, 2, centerX + x, 136 + y, 0);
               }
            } else if (node == cursorIndex) {
               if ((dirtyFlags & 1) == 1) {
                  mapSprites[3].paint(bufferGraphics, 0, centerX + x, 136 + y, 0);
               }
               selectedX = centerX + x;
               selectedY = 136 + y;
            } else if ((dirtyFlags & 1) == 1) {
               mapSprites[3].paint(bufferGraphics, 0, centerX + x, 136 + y, 0);
            }
            node++;
         } else {
            // Non-node glyphs are clipped to the map strip from y 106 to 196; the clip goes back
            // to 240 by 320 after each one.
            bufferGraphics.setClip(0, 106, 240, 90);
            if ((dirtyFlags & 1) == 1) {
               mapSprites[2].paintGlyph(bufferGraphics, type, centerX + x, 136 + y, 0);
            }
            bufferGraphics.setClip(0, 0, 240, 320);
         }
      }
      dirtyFlags &= ~1;
      // Copies the background into the map strip of the back buffer, then draws the selection
      // frame over it everywhere except on node 0.
      GameCanvas.backBuffer.setClip(0, 106, GameCanvas.screenWidth(), 90);
      GameCanvas.backBuffer.drawImage(background, 0, 0, 0);
      if (cursorIndex != 0) {
         GameCanvas.backBuffer.setClip(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
         mapSprites[3].paint(GameCanvas.backBuffer, 1, selectedX, selectedY, 0);
      }
   }

   private static void drawInfoPanel() throws Exception {
      // Mode 2 has no info panel. While the option details are hidden, string 308 is drawn as a
      // heading just below the map sprite's height.
      if (gameState[4] == 2) {
         return;
      }
      int top = 89 + mapSprites[2].frameHeight(0);
      GameCanvas.setClip(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
      if (!controlsVisible) {
         drawLabel(fonts[3], 2, GameCanvas.getString(308), 120, top + 12, 17);
      }
      drawInfoText();
   }

   private static void drawCrosshair() throws Exception {
      int x = markerX;
      int y = markerY;
      int boxWidth = mapSprites[3].frameWidth(0);
      int boxHeight = mapSprites[3].frameHeight(0);
      GameCanvas.setClip(0, 106, GameCanvas.screenWidth(), mapSprites[2].frameHeight(0) - 12);
      GameCanvas.setColor(12255232);
      // Four lines run from the screen edges to the edge of a box one pixel larger than a
      // mapSprites[3] frame, centred on the marker, all clipped to the map area starting at y 106.
      GameCanvas.drawLine(0, y, x - 1 - (boxWidth >> 1), y);
      GameCanvas.drawLine(x + (boxWidth >> 1) + 1, y, GameCanvas.screenWidth(), y);
      GameCanvas.drawLine(x, 1, x, y - 1 - (boxHeight >> 1));
      GameCanvas.drawLine(x, y + (boxHeight >> 1) + 1, x, GameCanvas.screenHeight() + 1);
      GameCanvas.drawRect(x - 1 - (boxWidth >> 1), y - 1 - (boxHeight >> 1), boxWidth + 1, boxHeight + 1);
      GameCanvas.setClip(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
   }

   private static void drawOptions() throws Exception {
      int width = fonts[0].width;
      int height = fonts[0].height;
      // The box fits optionCount rows plus two more rows and one font height of margin; 3 options
      // with width 4 and height 12 give 5 * 16 + 12 = 92 pixels.
      int boxHeight = (optionCount + 2) * (width + height) + height;
      GameCanvas.setColor(6144);
      GameCanvas.fillRect(10, 201, 220, boxHeight);
      GameCanvas.setColor(14344);
      GameCanvas.drawRect(10, 201, 220, boxHeight);
      // In state 3 only the empty box shows; the rows appear once updateMap moves to state 4.
      if (moveState != 4) {
         return;
      }
      // x is the left edge of the 220-pixel box plus four thirds of the pointer icon's height;
      // labels sit half an icon height further right.
      int x = (GameCanvas.screenWidth() - 220 >> 1) + (iconSprites[2].frameHeight(1) << 2) / 3;
      int y = 201 + height;
      for (int option = 0; option < optionCount; option++) {
         int style = 0;
         if (optionIndex == option) {
            style = 2;
            iconSprites[2].paint(GameCanvas.backBuffer, 1, x, y, 0);
         }
         String label;
         // On node 0 the labels are strings 90 and up. On a stage the first value of each
         // requirement pair picks string 247 or 248, and any other value leaves the label blank.
         if (cursorIndex != 0) {
            if (statusConfig[cursorIndex - 1][2 + (option << 1)] == 0) {
               label = GameCanvas.getString(247);
               GameCanvas.getString(309 + statusConfig[cursorIndex - 1][2 + (option << 1) + 1]);
            } else if (statusConfig[cursorIndex - 1][2 + (option << 1)] == 1) {
               label = GameCanvas.getString(248);
               GameCanvas.getString(315 + statusConfig[cursorIndex - 1][2 + (option << 1) + 1]);
            } else {
               label = "";
            }
         } else {
            label = GameCanvas.getString(90 + option);
         }
         // Only the highlighted option shows extra text: its item details while controlsVisible is
         // set, which state 4 always has, or else the info text.
         if (optionIndex == option) {
            int top = 89 + mapSprites[2].frameHeight(0);
            if (!controlsVisible) {
               drawLabel(fonts[3], 2, GameCanvas.getString(308), 120, top + 12, 17);
            }
            if (controlsVisible) {
               drawOptionDetails(option, x + (iconSprites[2].frameHeight(1) >> 1),
                     201 + height + optionCount * (width + height));
            } else {
               drawInfoText();
            }
         }
         drawLabel(fonts[0], style, label, x + (iconSprites[2].frameHeight(1) >> 1), y, 20);
         y += width + height;
      }
   }

   private static void drawHeader() throws Exception {
      Sprite font = fonts[0];
      int width = font.width;
      int height = font.height;
      // The full background is painted only on a full redraw; otherwise only the stage line is
      // restored below.
      if (needsRedraw) {
         drawBackground();
      }
      int x = GameCanvas.screenWidth() >> 4;
      int y = 59;
      // Mode 1 adds the slot name and a score line from slotData word 1, which pushes the stage
      // line down one line.
      if (gameState[4] == 1) {
         if (needsRedraw) {
            drawLabel(fonts[0], 0, getSlotName(currentSlot), x, 59, 6);
         }
         int lineY = 59 + (width + height);
         String label = GameCanvas.getString(98) + ": ";
         font.measure(label);
         if (needsRedraw) {
            drawLabel(fonts[0], 0, label, x, lineY, 6);
            // Values are placed Sprite.spaceWidth right of x, as left by the measure call on the
            // label.
            drawLabel(fonts[0], 0, formatScore(slotData[currentSlot][1]), x + Sprite.spaceWidth, lineY, 6);
         }
         y = lineY + (width + height);
      }
      String label = GameCanvas.getString(99) + ": ";
      font.measure(label);
      int arrowX = Sprite.spaceWidth + x;
      // Between full redraws the stage line is wiped by copying its strip of the background, so a
      // changed name or moved arrow leaves no trace.
      if (!needsRedraw) {
         GameCanvas.setClip(0, y - 5, GameCanvas.screenWidth(), width + height);
         GameCanvas.backBuffer.drawImage(background, 0, 0, 0);
         GameCanvas.setClip(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
      }
      drawLabel(fonts[0], 0, label, x, y - 5, 20);
      String stageName;
      if (cursorIndex == 0) {
         stageName = GameCanvas.getString(333);
      } else {
         stageName = GameCanvas.getString(265 + cursorIndex - 1);
      }
      font.measure(stageName);
      // The left arrow uses the same test as the left key in updateMap. Each arrow is drawn at
      // size 10 in black and again at 7 in white to give an outline, and arrowPhase >> 1 moves it
      // outward by 0 or 1 pixel.
      if (cursorIndex > 0 && gameState[4] != 0 || cursorIndex > 1 && gameState[4] == 0) {
         drawArrow(0, arrowX - (arrowPhase >> 1), y - 5, 10, 0);
         drawArrow(0, arrowX - (arrowPhase >> 1), y - 5, 7, 16777215);
      }
      arrowX += 7;
      drawLabel(fonts[0], 3, stageName, arrowX, y - 5, 20);
      int rightX = arrowX + (Sprite.spaceWidth + 3);
      // The right arrow shows while a higher reachable node exists; its position uses the width
      // measured for stageName.
      if (cursorIndex != entryCount - 1) {
         drawArrow(1, rightX + (arrowPhase >> 1), y - 5, 10, 0);
         drawArrow(1, rightX + (arrowPhase >> 1), y - 5, 7, 16777215);
      }
   }

   private static void updateMap() throws Exception {
      if (gameState[4] == 2) {
         // automatic walk along the stages
         if (cursorIndex != targetStage || moveState == 0) {
            autoTimer += GameCanvas.frameDelta;
            if (autoTimer >= 300) {
               autoTimer = 0;
               if (cursorIndex - 1 == targetStage || cursorIndex >= nodeCount - 1) {
                  changeState(12);
                  return;
               }
               cursorIndex++;
               moveState = 1;
               targetX = mapSprites[2].getX(0, cursorIndex + firstNode) + (GameCanvas.screenWidth() >> 1);
               targetY = mapSprites[2].getY(0, cursorIndex + firstNode) + 136;
               needsRedraw = true;
            }
         }
      } else {
         // Key codes 3 or 10 move left, 4 or 12 move right, 5, 11 or 18 select and 19 closes the
         // list; inputLocked blocks moving. Left stops at node 0, or at node 1 in mode 0.
         arrowPhase = arrowPhase + 1 & 3;
         if ((lastKey == 3 || lastKey == 10) && !inputLocked) {
            if (cursorIndex > 0 && gameState[4] != 0 || cursorIndex > 1 && gameState[4] == 0) {
               cursorIndex--;
               moveState = 1;
               targetX = mapSprites[2].getX(0, cursorIndex + firstNode) + (GameCanvas.screenWidth() >> 1);
               targetY = mapSprites[2].getY(0, cursorIndex + firstNode) + 136;
               updateOptionCount();
               dirtyFlags |= 0x10;
               needsRedraw = true;
               resetInfo();
            }
         } else if ((lastKey == 4 || lastKey == 12) && !inputLocked) {
            if (cursorIndex < entryCount - 1) {
               cursorIndex++;
               moveState = 1;
               targetX = mapSprites[2].getX(0, cursorIndex + firstNode) + (GameCanvas.screenWidth() >> 1);
               targetY = mapSprites[2].getY(0, cursorIndex + firstNode) + 136;
               updateOptionCount();
               needsRedraw = true;
               dirtyFlags |= 0x10;
               resetInfo();
            }
         } else if (moveState == 0 && (lastKey == 5 || lastKey == 11 || lastKey == 18)) {
            dirtyFlags |= 0x10;
            if (gameState[4] == 0) {
               handleGameKeys();
            } else if (gameState[4] == 1) {
               lastOption = optionCount - 1;
               moveState = 3;
               needsRedraw = true;
               lastKey = -1;
            }
            resetInfo();
         } else if (lastKey == 19) {
            dirtyFlags |= 0x10;
            resetInfo();
            if (moveState < 3) {
               handleGameKeys();
               return;
            }
            moveState = 0;
            needsRedraw = true;
         }
      }
      switch (moveState) {
         case 1:
            // Each frame the marker covers half its remaining distance: with a gap of 10 it moves
            // 5, 2, 1, 1. Once the next half step is 0 on both axes, state 2 snaps it onto the
            // target.
            markerX += targetX - markerX >> 1;
            markerY += targetY - markerY >> 1;
            if (targetX - markerX >> 1 == 0 && targetY - markerY >> 1 == 0) {
               moveState = 2;
            }
            needsRedraw = true;
            break;
         case 2:
            markerX = targetX;
            markerY = targetY;
            moveState = 0;
            needsRedraw = true;
            break;
         case 3:
            // An empty option list, where lastOption is -1, closes at once; otherwise state 4
            // starts with the details shown.
            if (lastOption == -1) {
               moveState = 0;
               break;
            }
            moveState = 4;
            controlsVisible = true;
            needsRedraw = true;
            break;
         case 4:
            if (inputLocked) {
               break;
            }
            if (lastKey == 1 || lastKey == 8) {
               if (optionIndex > 0) {
                  dirtyFlags |= 0x10;
                  optionIndex--;
                  needsRedraw = true;
               }
            } else if (lastKey == 2 || lastKey == 14) {
               if (optionIndex < optionCount - 1) {
                  dirtyFlags |= 0x10;
                  optionIndex++;
                  needsRedraw = true;
                  playEffect(0, 17, 1, fastMode ? 100 : 0, 0);
               }
            } else if (lastKey == 5 || lastKey == 11 || lastKey == 18) {
               // When handleGameKeys locks input, pending keys are flushed and the rest of the
               // frame, drawing included, is skipped; without continuousRedraw the drawing is
               // skipped as well.
               handleGameKeys();
               if (inputLocked) {
                  GameCanvas.flush();
                  lastKey = -1;
                  return;
               }
               if (!continuousRedraw) {
                  return;
               }
            }
            break;
         default:
            break;
      }
      // While the details are hidden, up and down scroll the info text one page; the panel redraws
      // even when the page is already at a limit.
      if (!controlsVisible) {
         if (lastKey == 2 || lastKey == 14) {
            if (scrollLine < scrollPages - 1) {
               scrollLine++;
            }
            needsRedraw = true;
            dirtyFlags |= 0x10;
         }
         if (lastKey == 1 || lastKey == 8) {
            if (scrollLine > 0) {
               scrollLine--;
            }
            needsRedraw = true;
            dirtyFlags |= 0x10;
         }
      }
      // After a stage unlock in mode 0, the cursor is saved to savedX/savedY and a message naming
      // the last counted stage is shown. unlockState becomes -1 at the end of the frame, so this
      // happens once.
      if (gameState[4] == 0 && unlockState == 1) {
         savedX = cursorX;
         savedY = cursorY;
         setCursor(1, -1);
         showMessage(GameCanvas.getString(306) + " \\3" + GameCanvas.getString(265 + countUnlocked() - 1), false);
      }
      // GameCanvas.backBuffer is pointed at bufferGraphics so drawInfoPanel draws into the cache.
      // The clip covers the whole screen when the map is also dirty and only the panel strip from
      // y 196 otherwise. The old target is restored before the copy, since later drawing this
      // frame goes to GameCanvas.backBuffer.
      if ((dirtyFlags & 0x10) == 16) {
         Graphics previous = GameCanvas.backBuffer;
         GameCanvas.backBuffer = bufferGraphics;
         if ((dirtyFlags & 1) == 1) {
            bufferGraphics.setClip(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
         } else {
            bufferGraphics.setClip(0, 196, 240, 105);
         }
         mapSprites[6].paint(bufferGraphics, 0, GameCanvas.screenWidth() >> 1, GameCanvas.screenHeight() >> 1, 0);
         if (!controlsVisible) {
            drawInfoPanel();
         }
         bufferGraphics.setClip(0, 0, 240, 320);
         GameCanvas.backBuffer = previous;
         GameCanvas.backBuffer.drawImage(background, 0, 0, 0);
         dirtyFlags &= ~0x10;
      }
      // The header is drawn every frame so its arrows animate. Map, crosshair, option box and
      // selections are drawn only while needsRedraw is set, which continuousRedraw keeps set.
      drawHeader();
      if (needsRedraw) {
         drawMap();
         drawCrosshair();
         if (moveState >= 3 && gameState[4] == 1) {
            drawOptions();
         }
         if (gameState[4] != 2) {
            drawSelections();
         }
         if (!continuousRedraw) {
            needsRedraw = false;
         }
      }
      if (gameState[4] == 0 && unlockState == 1) {
         needsRedraw = true;
         unlockState = -1;
      }
   }

   private static void resetInfo() {
      // Runs on every node change, select and key 19, so the current node's text always starts on
      // its first page with the details hidden.
      scrollLine = 0;
      controlsVisible = false;
      loadInfoText();
   }

   private static void loadInfoText() {
      entryText = "";
      // Node 0 uses string 334; stage nodes use strings 323 onward, one per stage.
      if (cursorIndex == 0) {
         entryText = GameCanvas.getString(334);
      } else {
         entryText = GameCanvas.getString(323 + cursorIndex - 1);
      }
      paginateInfo();
   }

   // Five lines of the info text make one page
   private static void paginateInfo() {
      scrollLine = 0;
      // Element 0 of the wrap result is taken as the line count at the same 230-pixel width
      // drawInfoText uses. 12 lines give 12 / 5 = 2 with remainder 2, so 3 pages; 10 lines give 2
      // pages and an empty text 0.
      short lines = fonts[0].wrapText(entryText, 230, 54)[0];
      int pages = lines / 5;
      scrollPages = lines % 5 == 0 ? pages : pages + 1;
   }

   private static void drawOptionDetails(int option, int x, int y) throws Exception {
      int width = fonts[0].width;
      int height = fonts[0].height;
      // entryText serves as a scratch string here and loses the info text until resetInfo reloads
      // it.
      if (cursorIndex != 0 && optionIndex == option) {
         entryText = GameCanvas.getString(321) + " : ";
         drawLabel(fonts[0], 2, entryText, x, y, 20);
         int valueX = x + (Sprite.spaceWidth + fonts[0].charSpacing + 2);
         // Pairs of kind 0 show words 5 and 7 of the primaryItems row on two lines; any other kind
         // shows word 4 of the secondaryItems row on one line.
         if (statusConfig[cursorIndex - 1][2 + (option << 1)] == 0) {
            int item = statusConfig[cursorIndex - 1][2 + (option << 1) + 1];
            entryText = formatScore(primaryItems[item][5]);
            drawLabel(fonts[0], 0, entryText, valueX + 18, y, 20);
            int nextY = y + (width + height);
            entryText = GameCanvas.getString(322) + " : ";
            drawLabel(fonts[0], 2, entryText, x, nextY, 20);
            int nextValueX = x + (Sprite.spaceWidth + fonts[0].charSpacing + 2);
            entryText = formatScore(primaryItems[item][7]);
            drawLabel(fonts[0], 0, entryText, nextValueX, nextY, 20);
            return;
         }
         int item = statusConfig[cursorIndex - 1][2 + (option << 1) + 1];
         entryText = formatScore(secondaryItems[item][4]);
         drawLabel(fonts[0], 0, entryText, valueX, y, 20);
      }
   }

   private static void drawInfoText() throws Exception {
      int arrowX = (GameCanvas.screenWidth() >> 1) + 110;
      // The up arrow shows on any page after the first and the down arrow on any page before the
      // last, so with 0 pages neither shows.
      if (scrollLine > 0 && scrollLine < scrollPages) {
         drawArrow(2, arrowX, 215, 7, 16777215);
      }
      if (scrollLine >= 0 && scrollLine < scrollPages - 1) {
         drawArrow(3, arrowX, 280, 7, 16777215);
      }
      int firstLine = scrollLine * 5;
      drawWrappedText(fonts[0], 0, entryText, 5, 221, 230, 54, firstLine, 5, 20);
   }

   private static void initSlots() {
      slotNames = new String[3];
      for (int slot = 0; slot < 3; slot++) {
         slotNames[slot] = "";
      }
      // Every slot starts as 28 zero words with an empty name; resetSlot fills in word 0, words 23
      // to 27 and the records rows when a slot is created.
      slotData = new int[3][];
      for (int slot = 0; slot < 3; slot++) {
         slotData[slot] = new int[28];
      }
      currentSlot = 0;
   }

   private static void createSlot(int slot, String name, byte flag) {
      setSlotName(name, slot);
      currentSlot = slot;
      resetSlot();
      // bit 24 of the first word holds the slot flag
      slotData[currentSlot][0] = slotData[currentSlot][0] & 0xffffff | (flag & 1) << 24;
      saveSlots();
   }

   private static void resetSlot() {
      for (int index = 0; index < 28; index++) {
         slotData[currentSlot][index] = 0;
      }
      slotData[currentSlot][1] = 0;
      slotData[currentSlot][2] = 0;
      // Bit 0 of word 0 is the only requirement bit set in a new slot. The records rows start at
      // 0, which drawRecords shows as empty.
      slotData[currentSlot][0] |= 1;
      for (int index = 0; index < 5; index++) {
         slotData[currentSlot][23 + index] = -1;
      }
      for (int row = 0; row < 3; row++) {
         slotData[currentSlot][5 + 6 * row] = 0;
      }
   }

   private static void setSlotName(String name, int slot) {
      slotNames[slot] = name;
   }

   private static String getSlotName(int slot) {
      return slotNames[slot];
   }

   private static int getSlotValue(int index) {
      int value = 0;
      // -1 means no slot is selected; indexes outside 0 to 27 read as 0 instead of failing.
      if (currentSlot == -1) {
         return -1;
      }
      if (index >= 0 && index < 28) {
         value = slotData[currentSlot][index];
      }
      return value;
   }

   private static void setSlotValue(int index, int value) {
      // Writes with no slot selected or an index outside 0 to 27 are dropped without notice.
      if (currentSlot == -1) {
         return;
      }
      if (index >= 0 && index < 28) {
         slotData[currentSlot][index] = value;
      }
   }
}
