/**
 * Builds a game stage step by step and tears it down again, all through static fields shared with
 * the rest of the canvas. Step 1 sets stage parameters in gameState according to mode, sub-mode,
 * stage and tier. It then creates the Player and its actors and can overwrite them from a byte
 * array in saveSlots. The later steps open a resource bundle with loadResource, create sprites or
 * read frames from it, and close it with endLoad. Steps 2, 3, 7 and 15 read the player that step 1
 * creates, so step 1 must run before them. resetAll undoes this work, in part or in full.
 */
public final class GameScreen extends GameCanvas {
    public static boolean active;
    static Sprite[] menuSprites;
    static Sprite[] battleSprites;
    static Sprite[] bulletSprites;
    static Sprite[] textSprites;
    static Sprite[] animSprites;
    static Sprite[] dialogSprites;
    static Sprite[] chipSprites;
    public static int variant;
    public static byte playerType;
    public static int[] loadout;
    /**
     * Indexed stage parameters: index 4 picks the mode branch, 5 the sub-mode, 1 the stage, 7 the
     * tier and 6 the config row, while step 1 writes derived values into indexes 2, 3, 8 to 12 and
     * 16.
     */
    public static int[] gameState;
    /**
     * Together with selectedType this gives typeChoices[selectedType], the type that reduced loads
     * and some restored slots use; both are refilled from save bytes 566 onward and 571.
     */
    public static int[] typeChoices;
    public static int selectedType;
    public static int nextState;
    public static boolean hasFocus;
    public static int stageTimer;
    /**
     * -1 means no slot is selected; step 1 sets it back to -1 whenever it builds a new player.
     */
    public static byte selectedSlot = -1;
    /**
     * A fresh mode-1, sub-mode-1 stage lowers this by entryCost, and restoring a purchased slot
     * sets it to minus that slot's saved value.
     */
    public static int moneyChange;
    public static Player player;
    public static int stageFee;
    public static int stageScore;
    public static int stageKills;
    public static Actor2 mainActor;
    public static Actor2 enemy;
    public static boolean busy2;
    public static boolean autoFire;
    public static boolean loadFromSave;
    public static boolean canContinue;
    static int loadCounter = 0;
    public static int[] itemValues;
    /**
     * The three lead values start at -1 and are copied into slot 0 of the player, both when a
     * stage is built and when an existing player is kept.
     */
    public static byte leadType = -1;
    public static byte leadRank = -1;
    public static byte leadShield = -1;
    public static Animation soundPlayer;
    public static int firstListSize;
    public static int[] firstListKeys;
    public static int[] firstListValues;
    public static int firstListTotal;
    public static int secondListSize;
    public static int[] secondListKeys;
    public static int[] secondListValues;
    public static int secondListTotal;
    public static int thirdListSize;
    public static int[] thirdListKeys;
    public static int[] thirdListValues;
    /**
     * One byte array per save slot, chosen by currentSlot; step 1 reads fixed offsets in it, from
     * 389 up to the bonus ints at 914 and beyond.
     */
    public static byte[][] saveSlots;
    public static int historyLength;
    public static int[] history;
    /**
     * Step 0 clears this flag at the start of every load.
     */
    static boolean stageReady;
    public static int currentSlot = 0;
    static int frameTicks;
    static int tickLimit;
    static int pendingMode;
    static int lastMode;
    static int entryCost;
    static String dataPrefix;
    /**
     * If any of these three flags is set, step 1 keeps the existing player and resetAll keeps the
     * actors instead of rebuilding them.
     */
    public static boolean inBattle = false;
    public static boolean inMenu = false;
    public static boolean flagAd = false;
    public static boolean exitRequested2 = false;
    public static boolean paused;
    public static int spriteState;
    public static Sprite[] uiSprites;
    public static int difficulty2;

    // Runs one loading step; steps above 15 select the actor slot (step - 15).
    private static void runStep(int step) throws Exception {
        // The original value is kept so that case 15 can still work out the actor slot after step
        // has been clamped; step 23 runs case 15 for slot 8.
        int requestedStep = step;
        if (step > 15) {
            step = 15;
        }
        // 1 when the mode is 2, or autoFire or canContinue is set, otherwise 0. For example, mode
        // 0 with both flags false gives 0, which means the full sprite set is loaded.
        int reducedLoad = gameState[4] != 2 && !autoFire && !canContinue ? 0 : 1;
        // Cleared on every call and set true only next to a nextState assignment, so the caller
        // can tell whether this step asked for a state change.
        hasFocus = false;
        switch (step) {
            case 0:
                stageReady = false;
                if (autoFire) {
                    // resetAll(false) drops actor sprite caches and the dialog and chip sprites,
                    // but it keeps the battle sprites, the speed table and the player.
                    resetAll(false);
                }
                GameCanvas.prepareData(dataPrefix, 3);
                // Without busy2 or autoFire the step ends normally; otherwise it asks for state 2
                // and returns.
                if (!busy2 && !autoFire) {
                    break;
                }
                nextState = 2;
                hasFocus = true;
                return;
            case 1:
                {
                    releaseSprites();
                    int gameMode = gameState[4];
                    int subMode = gameState[5];
                    // The exit flag is cleared only outside mode 1, and flagAd and paused are
                    // cleared along with it.
                    if (exitRequested2 && gameMode != 1) {
                        exitRequested2 = false;
                        if (flagAd) {
                            flagAd = false;
                        }
                        if (paused) {
                            paused = false;
                        }
                    }
                    // The stage is rebuilt only when not in battle, in a menu or exiting;
                    // otherwise control skips to the block below, which refreshes slot 0 of the
                    // existing player.
                    if (!inBattle && !inMenu && !exitRequested2) {
                        if (gameMode == 0) {
                            int tier = gameState[7];
                            int stage = gameState[1];
                            // The tier picks the pair stored at indexes 9 and 10: tier 0 gives 10
                            // and 20, tier 1 gives 50 and 100, and any other tier gives 100 and
                            // 200.
                            if (subMode == 1) {
                                if (tier == 0) {
                                    gameState[9] = 10;
                                    gameState[10] = 20;
                                } else if (tier == 1) {
                                    gameState[9] = 50;
                                    gameState[10] = 100;
                                } else {
                                    gameState[9] = 100;
                                    gameState[10] = 200;
                                }
                                // The level id is the stage itself for sub-mode 1 and stage + 3
                                // otherwise; for example, stage 2 in sub-mode 0 gives level 5.
                                gameState[2] = 0 + stage;
                            } else {
                                gameState[2] = 3 + stage;
                                gameState[8] = 1;
                            }
                            // Stage 0 gives 30, stage 1 gives 60, and every higher stage gives
                            // 100.
                            if (stage == 0) {
                                gameState[11] = 30;
                            } else if (stage == 1) {
                                gameState[11] = 60;
                            } else {
                                gameState[11] = 100;
                            }
                            gameState[12] = 8;
                            gameState[16] = 1;
                            stageFee = 0;
                            stageScore = 0;
                            stageKills = 0;
                        } else if (gameMode == 1) {
                            // Mode 1 copies one row, configIndex, from levelConfig or itemConfig,
                            // so that row must exist in the table.
                            int configIndex = gameState[6];
                            if (subMode == 1) {
                                gameState[2] = levelConfig[configIndex][0];
                                gameState[9] = levelConfig[configIndex][6];
                                gameState[10] = levelConfig[configIndex][7];
                                gameState[11] = levelConfig[configIndex][1];
                                gameState[12] = levelConfig[configIndex][2];
                                gameState[16] = levelConfig[configIndex][3];
                                // The entry cost is charged only on a fresh start; on a save load
                                // the fee is taken instead from the purchased slot in the restore
                                // loop below.
                                if (!loadFromSave) {
                                    stageFee = entryCost;
                                    moneyChange -= entryCost;
                                }
                            } else {
                                // If the current slot is already saved, the item config values are
                                // not copied again and gameState keeps the values it already
                                // holds.
                                if (!isSlotSaved()) {
                                    gameState[2] = itemConfig[configIndex][0];
                                    gameState[8] = itemConfig[configIndex][4];
                                    gameState[11] = itemConfig[configIndex][1];
                                    gameState[12] = itemConfig[configIndex][2];
                                    gameState[16] = itemConfig[configIndex][3];
                                    gameState[3] = 0;
                                    stageFee = itemConfig[configIndex][5];
                                }
                                // Config row 0 uses player type 6, and every other row uses type
                                // 9.
                                if (configIndex == 0) {
                                    playerType = 6;
                                } else {
                                    playerType = 9;
                                }
                            }
                            stageScore = 0;
                            stageKills = 0;
                        } else {
                            // Any other mode uses the same stage mapping as mode 0 with sub-mode
                            // 0, but it leaves the fee, score and kill counters as they are.
                            int stage;
                            if ((stage = gameState[1]) == 0) {
                                gameState[11] = 30;
                            } else if (stage == 1) {
                                gameState[11] = 60;
                            } else {
                                gameState[11] = 100;
                            }
                            gameState[8] = 1;
                            gameState[2] = 3 + stage;
                        }
                        int levelId = gameState[2];
                        GameCanvas.loadResource("/16");
                        // The level bytes are read while bundle "/16" is open; endLoad has to come
                        // after the read.
                        Player.levelData = (byte[]) GameCanvas.readObject(levelId);
                        GameCanvas.endLoad();
                        prepareLevel();
                        // The Player is built from gameState, so all the writes above must happen
                        // before this line.
                        player = new Player(gameState);
                        selectedSlot = -1;
                        mainActor = new Actor2((byte) 9, player, 0);
                        // Loadout items are applied on a full load, or when canContinue forces a
                        // reduced load, but not when the reduction comes only from mode 2 or
                        // autoFire.
                        if (reducedLoad == 0 || canContinue) {
                            player.setItems(loadout);
                        }
                        if (loadFromSave) {
                            player.slotTypes[0] = leadType;
                            player.slotFlags[0] = leadShield;
                            player.slotCodes[0] = leadRank;
                            // Slot 0 takes the lead values, and each later slot i reads three
                            // parallel byte runs; slot 1, for example, reads bytes 486, 495 and
                            // 504.
                            for (int index = 1; index < player.slotTypes.length; index++) {
                                player.slotTypes[index] = saveSlots[currentSlot][485 + index];
                                player.slotCodes[index] = saveSlots[currentSlot][494 + index];
                                player.slotFlags[index] = saveSlots[currentSlot][503 + index];
                            }
                        } else {
                            player.setType(playerType);
                        }
                        player.setup(mainActor, loadout, entryCost);
                        // All five pendingSlots entries are set to -1, the empty marker, before
                        // any restoring begins.
                        for (int index = 0; index < 5; index++) {
                            pendingSlots[index] = -1;
                        }
                        // Restore the stage stored in the current save slot
                        if (loadFromSave) {
                            player.facing = saveSlots[currentSlot][389];
                            player.spawnPoint = saveSlots[currentSlot][390];
                            // The turn count is read as an int at byte 955, clear of the slot
                            // records that begin at 392.
                            player.turnCount = GameCanvas.readInt(saveSlots[currentSlot], 955);
                            // spawnCoords holds x,y pairs, so spawn point p uses entries 2p and
                            // 2p+1; point 3, for example, uses entries 6 and 7.
                            if (player.moveState == 0) {
                                player.spawnX = Player.spawnCoords[player.spawnPoint * 2 + 0];
                                player.spawnY = Player.spawnCoords[player.spawnPoint * 2 + 1];
                            }
                            for (int index = 0; index < typeChoices.length; index++) {
                                typeChoices[index] = saveSlots[currentSlot][566 + index];
                            }
                            selectedType = saveSlots[currentSlot][571];
                            // Each of the nine slots has a 10-byte record starting at 392 +
                            // 10·index, with an int at offset 6 holding its frame; slot 2, for
                            // example, starts at 412 and its frame int is at 418.
                            for (int index = 0; index < 9; index++) {
                                int base = index * 10;
                                int savedFrame;
                                // A saved frame of -1 drops the actor from this slot, and the next
                                // branch then clears its type, code and flags.
                                if ((savedFrame = GameCanvas.readInt(saveSlots[currentSlot], 392 + base + 6)) == -1) {
                                    player.slots[index] = null;
                                }
                                if (player.slots[index] == null) {
                                    player.slotTypes[index] = -1;
                                    player.slotCodes[index] = 0;
                                    player.slotFlags[index] = 0;
                                } else {
                                    Actor2 actor;
                                    (actor = player.slots[index]).cellX = saveSlots[currentSlot][392 + base + 0];
                                    actor.cellY = saveSlots[currentSlot][392 + base + 1];
                                    actor.destX = saveSlots[currentSlot][392 + base + 2];
                                    actor.destY = saveSlots[currentSlot][392 + base + 3];
                                    actor.stepSize = saveSlots[currentSlot][392 + base + 5];
                                    actor.heading = saveSlots[currentSlot][392 + base + 4];
                                    actor.setFrame(savedFrame);
                                    // Slot 0 keeps its own values. Other slots are recoloured from
                                    // their type, code and flags, and the type is replaced by
                                    // typeChoices[selectedType] when the player kind is 2 or
                                    // canContinue is set.
                                    if (index != 0) {
                                        byte type = player.slotTypes[index];
                                        byte code = player.slotCodes[index];
                                        byte flags = player.slotFlags[index];
                                        if (player.kind == 2 || canContinue) {
                                            type = (byte) typeChoices[selectedType];
                                        }
                                        actor.color = Player.colorFor(code, flags, type);
                                        actor.kind = type;
                                        actor.rank = code;
                                        actor.shieldCount = flags;
                                    }
                                    // Kind 9 takes the lead rank and shield, and kinds outside
                                    // 5..8 are set to rank -1 and shield 0.
                                    if (actor.kind == 9) {
                                        actor.rank = leadRank;
                                        actor.shieldCount = leadShield;
                                    } else if (actor.kind < 5 || actor.kind > 8) {
                                        actor.rank = -1;
                                        actor.shieldCount = 0;
                                    }
                                }
                                // In sub-mode 1 each purchased slot's saved value is taken off
                                // slot value 1. stageFee keeps the last such slot and moneyChange
                                // falls by each, so a saved value of 40 gives fee 40 and takes 40.
                                if (subMode == 1 && player.slots[index] != null && player.slots[index].isPurchased()) {
                                    stageFee = savedFrame;
                                    setSlotValue(1, getSlotValue(1) - savedFrame);
                                    moneyChange -= savedFrame;
                                }
                            }
                            player.roundCount = saveSlots[currentSlot][482];
                            player.winCount = saveSlots[currentSlot][483];
                            player.lossCount = saveSlots[currentSlot][484];
                            // Six stat values as ints at 512 and six limits at 536, each 4 bytes
                            // apart.
                            for (int index = 0; index < 6; index++) {
                                player.statValues[index] = GameCanvas.readInt(saveSlots[currentSlot], 512 + index * 4);
                            }
                            for (int index = 0; index < 6; index++) {
                                player.statLimits[index] = GameCanvas.readInt(saveSlots[currentSlot], 536 + index * 4);
                            }
                            // Any non-zero byte counts as unlocked.
                            for (int index = 0; index < player.unlocked.length; index++) {
                                player.unlocked[index] = saveSlots[currentSlot][560 + index] != 0;
                            }
                            player.selection = saveSlots[currentSlot][565];
                            for (int index = 0; index < itemValues.length; index++) {
                                itemValues[index] = GameCanvas.readInt(saveSlots[currentSlot], 572 + index * 4);
                            }
                            // Each list is a size byte followed by five keys and five values, at
                            // bases 632, 647 and 662, 15 bytes apart; only the first two lists are
                            // followed by a total int.
                            firstListSize = saveSlots[currentSlot][632];
                            for (int index = 0; index < 5; index++) {
                                firstListKeys[index] = saveSlots[currentSlot][633 + index];
                                firstListValues[index] = saveSlots[currentSlot][638 + index];
                            }
                            firstListTotal = GameCanvas.readInt(saveSlots[currentSlot], 643);
                            secondListSize = saveSlots[currentSlot][647];
                            for (int index = 0; index < 5; index++) {
                                secondListKeys[index] = saveSlots[currentSlot][648 + index];
                                secondListValues[index] = saveSlots[currentSlot][653 + index];
                            }
                            secondListTotal = GameCanvas.readInt(saveSlots[currentSlot], 658);
                            thirdListSize = saveSlots[currentSlot][662];
                            for (int index = 0; index < 5; index++) {
                                thirdListKeys[index] = saveSlots[currentSlot][663 + index];
                                thirdListValues[index] = saveSlots[currentSlot][668 + index];
                            }
                            // historyLength is the smaller of turnCount and 60, though all 60
                            // entries are always read; a turnCount of 25 gives a length of 25.
                            if (player.turnCount > 60) {
                                historyLength = 60;
                            } else {
                                historyLength = player.turnCount;
                            }
                            for (int index = 0; index < 60; index++) {
                                history[index] = GameCanvas.readInt(saveSlots[currentSlot], 673 + index * 4);
                            }
                            // A bonus count byte at 913, then nine bonus ints starting at 914.
                            Player.bonusCount = saveSlots[currentSlot][913];
                            for (int index = 0; index < 9; index++) {
                                Player.slotBonuses[index] = GameCanvas.readInt(saveSlots[currentSlot], 914 + index * 4);
                            }
                        }
                        break;
                    }
                    // When the rebuild was skipped, the existing player's slot 0 gets the lead
                    // values again and its flip flags are reset; this path needs slots[0] to be
                    // non-null.
                    if (player != null) {
                        player.slotTypes[0] = leadType;
                        player.slotFlags[0] = leadShield;
                        player.slotCodes[0] = leadRank;
                        player.slots[0].rank = leadRank;
                        player.slots[0].shieldCount = leadShield;
                        player.slots[0].resetFlipFlags();
                        return;
                    }
                    break;
                }
            case 2:
                {
                    // A reduced load creates only one dialog sprite, for the chosen type, from
                    // bundle "/12", and then returns.
                    if (reducedLoad != 0) {
                        GameCanvas.loadResource("/12");
                        int type = typeChoices[selectedType];
                        dialogSprites[0 + type] = createSprite(0 + type, 0);
                        GameCanvas.endLoad();
                        return;
                    }
                    int count = 0;
                    byte[] slotTypes;
                    int[] types = new int[(slotTypes = player.slotTypes).length];
                    for (int index = 0; index < types.length; index++) {
                        types[index] = slotTypes[index];
                    }
                    // The slots are visited in the order that GameCanvas.shuffle returns, and its
                    // values are used as indexes into slotTypes.
                    int[] order = GameCanvas.shuffle(types);
                    GameCanvas.loadResource("/10");
                    for (int index = 0; index < slotTypes.length; index++) {
                        byte type;
                        if ((type = slotTypes[order[index]]) != -1) {
                            // Type 9 is mapped to leadType, and types 6 and 8 share the sprites of
                            // 5 and 7; the null check below makes sure each shared sprite is
                            // created only once.
                            if (type == 9) {
                                type = leadType;
                            }
                            if (type == 6) {
                                type = 5;
                            } else if (type == 8) {
                                type = 7;
                            }
                            if (animSprites[0 + type] == null) {
                                animSprites[0 + type] = createSprite(0 + type, 0);
                            }
                        }
                    }
                    // Sprites 5 and 7 get two extra frames each, from bundle entries 9–10 and
                    // 19–20, which is why this runs before endLoad.
                    if (animSprites[5] != null) {
                        for (int index = 0; index < 2; index++) {
                            byte[] frameData = GameCanvas.readBytes(9 + index);
                            animSprites[5].loadFrame(index, frameData);
                        }
                    }
                    if (animSprites[7] != null) {
                        for (int index = 0; index < 2; index++) {
                            byte[] frameData = GameCanvas.readBytes(19 + index);
                            animSprites[7].loadFrame(index, frameData);
                        }
                    }
                    GameCanvas.endLoad();
                    return;
                }
            case 3:
                // A full load builds one chip sprite per slot type, skipping empty slots and type
                // 9. clampIndex folds types 5–6 into index 5 and types 7 and up into index 6, and
                // those two are loaded afterwards from a second bundle.
                if (reducedLoad == 0) {
                    byte[] slotTypes;
                    int[] types = new int[(slotTypes = player.slotTypes).length];
                    for (int index = 0; index < types.length; index++) {
                        types[index] = slotTypes[index];
                    }
                    int[] order = GameCanvas.shuffle(types);
                    int needFirst = 0;
                    int needSecond = 0;
                    GameCanvas.loadResource("/12");
                    for (int index = 0; index < slotTypes.length; index++) {
                        byte type;
                        if ((type = slotTypes[order[index]]) != -1 && type != 9) {
                            int spriteIndex;
                            if ((spriteIndex = clampIndex(type)) == 5) {
                                needFirst = 1;
                            } else if (spriteIndex == 6) {
                                needSecond = 1;
                            } else if (chipSprites[spriteIndex] == null) {
                                chipSprites[spriteIndex] = createSprite(spriteIndex, 0);
                                initSprite(chipSprites[spriteIndex], 0);
                                chipSprites[spriteIndex].build();
                            }
                        }
                    }
                    GameCanvas.endLoad();
                    // Bundle "/11" is opened only if an index 5 or 6 chip is needed, and it
                    // supplies them as entries 0 and 1 respectively.
                    if (needFirst != 0 || needSecond != 0) {
                        GameCanvas.loadResource("/11");
                        if (needFirst != 0 && chipSprites[5] == null) {
                            chipSprites[5] = createSprite(0, 0);
                        }
                        if (needSecond != 0 && chipSprites[6] == null) {
                            chipSprites[6] = createSprite(1, 0);
                        }
                        GameCanvas.endLoad();
                    }
                }
                // If both flags are set, the autoFire branch runs second and overrides nextState
                // with 7.
                if (busy2) {
                    nextState = 15;
                    hasFocus = true;
                }
                if (autoFire) {
                    nextState = 7;
                    hasFocus = true;
                    return;
                }
                break;
            case 4:
                // Text sprite 4 becomes the same object as sprite 0, not a copy.
                textSprites[4] = textSprites[0];
                return;
            case 5:
                return;
            case 6:
                GameCanvas.endLoad();
                return;
            case 7:
                {
                    // The level is read before the branch because the full-load path hands it to
                    // loadLevelSprites.
                    byte level = player.level;
                    if (reducedLoad != 0) {
                        GameCanvas.loadResource("/13");
                        // Bullet sprites 2 and 6 are created only once; sprite 2 starts on the
                        // frame given by getLevel and sprite 6 on frame 0.
                        int currentLevel = getLevel();
                        if (bulletSprites[2] == null) {
                            bulletSprites[2] = createSprite(2, 0);
                            bulletSprites[2].setFrame(currentLevel);
                        }
                        if (bulletSprites[6] == null) {
                            bulletSprites[6] = createSprite(6, 0);
                            bulletSprites[6].setFrame(0);
                        }
                        GameCanvas.endLoad();
                        if (autoFire) {
                            nextState = 11;
                            hasFocus = true;
                            return;
                        }
                        break;
                    }
                    loadLevelSprites(level);
                    return;
                }
            case 8:
                // Menu sprite 2 is always recreated; a full load also goes on to the sprite
                // sheets.
                GameCanvas.loadResource("/7");
                menuSprites[2] = createSprite(2, 0);
                GameCanvas.endLoad();
                if (reducedLoad != 0) {
                    return;
                }
                loadSpriteSheets();
                return;
            case 9:
                // UI sprite 18 comes from entry 8 of bundle "/13"; a full load then applies sprite
                // frames as well.
                GameCanvas.loadResource("/13");
                uiSprites[18] = createSprite(8, 0);
                GameCanvas.endLoad();
                if (reducedLoad != 0) {
                    return;
                }
                applySpriteFrames();
                return;
            case 10:
                if (reducedLoad != 0) {
                    return;
                }
                buildAnimations();
                return;
            case 11:
                GameCanvas.loadResource("/9");
                // autoFire skips the main battle sprite set. reducedLoad then picks between sprite
                // 8 and sprite 5, and sprite 5 drives soundPlayer with animation 9 when
                // difficulty2 is 1 and animation 0 otherwise.
                if (!autoFire) {
                    battleSprites[0] = createSprite(0, 0);
                    battleSprites[1] = createSprite(1, 0);
                    battleSprites[2] = createSprite(2, 0);
                    battleSprites[3] = createSprite(3, 0);
                    battleSprites[4] = createSprite(4, 0);
                    battleSprites[6] = createSprite(6, 0);
                    battleSprites[7] = createSprite(7, 0);
                    battleSprites[10] = createSprite(10, 0);
                }
                if (reducedLoad == 0) {
                    battleSprites[8] = createSprite(8, 0);
                } else {
                    battleSprites[5] = createSprite(5, 0);
                    soundPlayer = new Animation();
                    soundPlayer.setSprite(battleSprites[5]);
                    if (difficulty2 == 1) {
                        soundPlayer.play(9, -1);
                    } else {
                        soundPlayer.play(0, -1);
                    }
                }
                // Battle sprite 3 gets three frames from entries 11–13; it was created in the
                // matching !autoFire block above, so these two blocks must keep the same
                // condition.
                if (!autoFire) {
                    battleSprites[9] = createSprite(9, 0);
                    byte[] firstFrame = GameCanvas.readBytes(11);
                    byte[] secondFrame = GameCanvas.readBytes(12);
                    byte[] thirdFrame = GameCanvas.readBytes(13);
                    battleSprites[3].loadFrame(0, firstFrame);
                    battleSprites[3].loadFrame(1, secondFrame);
                    battleSprites[3].loadFrame(2, thirdFrame);
                }
                GameCanvas.endLoad();
                // With autoFire, menu sprite 2 is also loaded here from bundle "/7".
                if (autoFire) {
                    GameCanvas.loadResource("/7");
                    menuSprites[2] = createSprite(2, 0);
                    GameCanvas.endLoad();
                    return;
                }
                break;
            case 12:
                if (autoFire) {
                    nextState = 15;
                    hasFocus = true;
                    return;
                }
                break;
            case 13:
                // The parity of the level picks the variant; level 3, for example, gives variant 1.
                variant = getLevel() % 2;
                Animation.preload("/6", 4);
                Animation.preload("/6", 1);
                Animation.preload("/6", 2);
                Animation.preload("/6", 3);
                Animation.preload("/6", 13);
                Animation.preload("/6", 14);
                Animation.preload("/6", 15);
                Animation.preload("/6", 16);
                Animation.preload("/6", 20);
                Animation.preload("/6", 21);
                Animation.preload("/6", 22);
                Animation.preload("/6", 23);
                Animation.preload("/6", 24);
                Animation.preload("/6", 25);
                Animation.preload("/6", 26);
                Animation.preload("/6", 27);
                return;
            case 14:
                GameCanvas.loadResource("/1");
                // The sheet has an 8-byte header with the width as an int at offset 0 and the
                // height at offset 4.
                Actor2.sheetBytes = GameCanvas.readBytes(0);
                Actor2.headerSize = 8;
                Actor2.sheetW = GameCanvas.readInt(Actor2.sheetBytes, 0);
                Actor2.sheetH = GameCanvas.readInt(Actor2.sheetBytes, 4);
                GameCanvas.endLoad();
                Actor2.speedTable = new int[13][13];
                for (int row = 0; row < 13; row++) {
                    for (int col = 0; col < 13; col++) {
                        // (v << 10) * 1000 / 10240 works out to v * 100; a base speed of 3 gives
                        // 3072 * 1000 / 10240 = 300.
                        Actor2.speedTable[row][col] = (Player.baseSpeeds[row][col] << 10) * 1000 / 10240;
                    }
                }
                break;
            case 15:
                {
                    Actor2[] slots = player.slots;
                    // The swap into slot 1 happens only on the exact step 15, under a reduced
                    // load, for a stage that was rebuilt; player kind 2 skips the move and just
                    // uses the actor already in slot 1.
                    if (reducedLoad != 0 && requestedStep == 15 && !inBattle && !inMenu && !exitRequested2) {
                        if (player.kind != 2) {
                            // Move the first selectable actor into slot 1
                            Actor2 selected = null;
                            for (int index = 0; index < slots.length; index++) {
                                if (slots[index] != null && slots[index].isSelectable()) {
                                    selected = slots[index];
                                    slots[index] = null;
                                    break;
                                }
                            }
                            slots[1] = selected;
                            int oldIndex = selected.slotIdx;
                            player.slotTypes[oldIndex] = -1;
                            player.slotCodes[oldIndex] = 0;
                            player.slotFlags[oldIndex] = 0;
                            player.slotTypes[1] = selected.kind;
                            player.slotCodes[1] = (byte) selected.rank;
                            player.slotFlags[1] = (byte) selected.shieldCount;
                            selected.slotIdx = 1;
                        }
                        // The actor now in slot 1 becomes the enemy, showing the frame for its
                        // anim type, with animState set to 32.
                        player.friendlyEffect = true;
                        enemy = slots[1];
                        enemy.setFrame(enemy.animType());
                        enemy.animState = 32;
                    }
                    // Step 15 handles slot 0 and step 23 handles slot 8, so slots must have at
                    // least requestedStep - 15 + 1 entries.
                    int slotIndex = requestedStep - 15;
                    if (slots[slotIndex] != null && slots[slotIndex].isActive()) {
                        slots[slotIndex].resetFlipFlags();
                        if (!inBattle && !inMenu && !exitRequested2) {
                            slots[slotIndex].animState = 1;
                        }
                        slots[slotIndex].lastAnimType = slots[slotIndex].animType();
                    }
                    // Core data is read only on the step for slot 8, so it comes after every slot
                    // has been restored when the steps run in order.
                    if (loadFromSave && slotIndex == 8 && !inBattle && !inMenu && !exitRequested2) {
                        player.readCoreData();
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * With release true it drops battle sprites, the speed table, animations and, on a rebuilt
     * stage, the player and its actors; with false it keeps those and drops only sprite caches,
     * dialog sprites and chip sprites.
     */
    private static void resetAll(boolean release) throws Exception {
        releaseCache();
        unloadSprite(uiSprites[18], 2);
        unloadSprite(menuSprites[2], 0);
        if (release) {
            battleSprites[8] = null;
            battleSprites[0] = null;
            battleSprites[1] = null;
            battleSprites[2] = null;
            battleSprites[3] = null;
            battleSprites[4] = null;
            battleSprites[6] = null;
            battleSprites[7] = null;
            battleSprites[9] = null;
            battleSprites[5] = null;
            battleSprites[10] = null;
            soundPlayer = null;
        }
        if (release) {
            Actor2.sheetBytes = null;
            for (int index = 0; index < 13; index++) {
                // The null check sits inside the loop, so calling this again after the table has
                // already been set to null does nothing here.
                if (Actor2.speedTable != null) {
                    Actor2.speedTable[index] = null;
                }
            }
            Actor2.speedTable = null;
        }
        if (player != null) {
            if (release) {
                // Actors and path caches are dropped only when the player is not kept for battle,
                // menu or exit.
                if (!inBattle && !inMenu && !exitRequested2) {
                    player.tileCache = null;
                    player.pathCache = null;
                    for (int index = 0; index < player.slots.length; index++) {
                        player.slots[index] = null;
                    }
                    mainActor = null;
                    enemy = null;
                }
                for (int index = 0; index < 29; index++) {
                    animSprites[index] = null;
                }
            } else if (!inBattle && !inMenu && !exitRequested2) {
                for (int index = 0; index < player.slots.length; index++) {
                    if (player.slots[index] != null) {
                        player.slots[index].spriteCache = null;
                    }
                }
                for (int index = 0; index < 29; index++) {
                    animSprites[index] = null;
                }
            }
            for (int index = 0; index < 29; index++) {
                dialogSprites[index] = null;
            }
            for (int index = 0; index < 7; index++) {
                chipSprites[index] = null;
            }
            // The player is nulled last, after the loops above that still read player.slots.
            if (release && !inBattle && !inMenu && !exitRequested2) {
                Player.levelData = null;
                player = null;
            }
        }
        if (release) {
            // Id 4 is the one that step 13 preloads and that the round start plays.
            Animation.unload(4);
            Animation.unload(3);
            Animation.unload(1);
            Animation.unload(2);
            Animation.unload(13);
            Animation.unload(14);
            Animation.unload(15);
            Animation.unload(16);
            Animation.unload(20);
            Animation.unload(21);
            Animation.unload(22);
            Animation.unload(23);
            Animation.unload(24);
            Animation.unload(25);
            Animation.unload(26);
            Animation.unload(27);
        }
        // Memory is released at the end whatever the release flag, after all references above have
        // been dropped.
        GameCanvas.releaseMemory();
    }

    /**
     * Mode 2 uses selectedType as the level; every other mode reads player.level, so those modes
     * need a non-null player.
     */
    private static int getLevel() {
        int level;
        if (gameState[4] != 2) {
            level = player.level;
        } else {
            level = selectedType;
        }
        return level;
    }

    /**
     * Types 0–4 and negative values pass through unchanged, 5 and 6 become 5, and 7 and up become
     * 6; for example 8 gives 6 and 6 gives 5.
     */
    static int clampIndex(int type) {
        int clamped = type;
        if (type >= 7) {
            clamped = 6;
        } else if (clamped >= 5) {
            clamped = 5;
        }
        return clamped;
    }

    // Loads every image of the given frame that is not yet loaded for the layer.
    static void ensureEntries(Sprite sprite, int frame, int layer) {
        // A palette index below 0 means no palette, so module images are used as they are;
        // otherwise each one is remapped through paletteMaps.
        int palette = sprite.paletteIndex;
        for (int frameIndex = 0; frameIndex < sprite.frameCount(frame); frameIndex++) {
            int module = sprite.frameModule(frame, frameIndex);
            for (int part = 0; part < sprite.moduleCount(module); part++) {
                int image = sprite.moduleImage(module, part);
                if (palette >= 0) {
                    image = sprite.paletteMaps[palette][image];
                }
                // The null check means images that are already loaded are not loaded again, so
                // calling this repeatedly for the same frame loads nothing extra.
                if (sprite.getImage(image, layer) == null) {
                    sprite.loadImage(layer, image, image, -1);
                }
            }
        }
    }

    // Frees every loaded image of the given frame for the layer.
    static void clearEntries(Sprite sprite, int frame, int layer) {
        // The palette remapping must match ensureEntries so that the same image indexes are found
        // and freed.
        int palette = sprite.paletteIndex;
        for (int frameIndex = 0; frameIndex < sprite.frameCount(frame); frameIndex++) {
            int module = sprite.frameModule(frame, frameIndex);
            for (int part = 0; part < sprite.moduleCount(module); part++) {
                int image = sprite.moduleImage(module, part);
                if (palette >= 0) {
                    image = sprite.paletteMaps[palette][image];
                }
                // Only images that are loaded get freed, so clearing a frame twice, or one that
                // was never loaded, does nothing.
                if (sprite.getImage(image, layer) != null) {
                    sprite.freeImage(layer, image);
                }
            }
        }
    }
}
