/**
 * Holds one seat's chips, cards and betting state at a table and decides the computer's move for
 * it. tick dispatches on the table stage to planMove, chooseAction or planSecond. Every path ends
 * by staging a mode and pending amount through setAmount, revertPlan, skipTurn or fillToCapacity,
 * and advance later moves those chips. Hand strength comes from classifyHand, from countWaits
 * (score and wait flags) and from recomputeScore (rating), so those must be current before tick.
 * lastMode and savedLimit are captured at the start of tick so revertPlan can restore the staged
 * move, and activate, loadTexture, update and deactivate run the seat's sprite and animation.
 */
final class UnitAi {
    /**
     * Indexed as [seatedCount - 2][table position] by lookupRank; each entry is the position row
     * used by planMove and rollChance and as the record row in planFromTable.
     */
    public static int[][] costTable;
    /**
     * Shared table read by planFromTable: 3-byte match rows run from tableStart up to tableBase,
     * then four 7-byte records per row start at tableBase (three percentages, then start and count
     * shorts), and 2-byte weight and multiplier entries start at dataOffset.
     */
    public static byte[] tableBytes;
    public static int tableStart;
    public static int tableBase;
    public static int dataOffset;
    /**
     * Weight of each opposing two-card holding, indexed [high][low] as recomputeScore orders them:
     * suited holdings put the larger rank first, offsuit ones and pocket pairs the smaller;
     * weights under 600 go to bucket 0 without evaluating the hand.
     */
    public static int[][] pairEquity;
    /**
     * Set by countWaits when a hole-card pair has exactly one or two straight outs; hasQuad is set
     * when some suit reaches exactly four cards.
     */
    public boolean singleWait;
    public boolean doubleWait;
    public boolean hasQuad;
    /**
     * Draw points from countWaits, four per out plus nine per four-card suit; chooseAction treats
     * 12 or more as a strong draw at levels 0 and 1, and 8 or more at levels 2 and 3.
     */
    public int score;
    /**
     * Per-thousand value from recomputeScore; levelFromRating cuts it into levels 0 to 4.
     */
    public int rating;
    /**
     * Read by threshold() while the stage is 2 or lower, and by rollChance, which acts only above
     * 50 and widens its masks above 65.
     */
    public int threshold;
    /**
     * Compared against 0..100 rolls in applyBoost: at 50 or more it can enlarge staged amounts,
     * below 50 it can shrink them, with 25 and 75 as further cut points.
     */
    public int aggression;
    /**
     * Replaces threshold in threshold() once the stage is past 2, and sets the chance of staying
     * in within fallBack.
     */
    public int progress;
    /**
     * Compared against rolls in scheduleBet: 50 or more can enlarge bets, less can trim them.
     */
    public int strength;
    /**
     * Below 65 it gates shouldRisk, shouldCallEarly and shouldPush; at 50 it guards actHigh and
     * actRandomLow; its bands choose the bluff rolls in tick.
     */
    public int confidence;
    /**
     * Percentage a 0..100 roll must stay within for risky plays; shouldRisk, shouldCallEarly and
     * shouldPush also need it above 7.
     */
    public int riskLimit;
    /**
     * Sticky choice to keep betting; the planners set it, drop it at their start once there are
     * two or more raises or another player has no chips, and while it holds scheduleBet keeps or
     * enlarges bets and tick never bluffs.
     */
    public boolean committed;
    /**
     * Set together with actSafe at level 4 so scheduleBet won't double that call or raise;
     * chooseAction keeps it only while the level stays 4, and planSecond always clears it.
     */
    public boolean riskFlag;
    /**
     * Snapshot of mode and pending taken at the start of tick; revertPlan restores it, and
     * setAmount picks mode 0 over 1 when the snapshot was 2.
     */
    public byte lastMode;
    public int savedLimit;
    public Table owner;
    /**
     * 9 marks the human player's seat: it uses the player's character sprite, drives the player's
     * stack display and has no portrait.
     */
    public byte kind;
    public String label;
    public int seat;
    /**
     * 0 makes isNewborn true so refresh recomputes the rating; 1 makes isKnown true, which stops
     * queueMove and dequeue from animating.
     */
    public byte type;
    /**
     * Hole cards, two in variant 0 and four otherwise; tileMask keeps one rank bit per suit for
     * every card added, including cards beyond tiles.
     */
    public Card[] tiles;
    public int[] tileMask;
    /**
     * Five slots passed to Table.evaluateHand and compareKickers; containsTile matches a card's
     * rank against pairFirst and its suit against pairSecond in the same slot, and reset sets
     * every slot to -1.
     */
    public int[] pairFirst;
    public int[] pairSecond;
    /**
     * Number of addTile calls since reset, which can exceed tiles.length.
     */
    public byte tileCount;
    /**
     * Stack; adjustSize can drive it below zero, which getSize and isEmpty treat as zero.
     */
    public int size;
    public int reserve;
    /**
     * Chips put in during the current betting round; owner.currentBet minus spent is the call
     * amount used throughout.
     */
    public int spent;
    /**
     * Amount staged for advance; setAmount lifts it to call plus minimum raise, and both setAmount
     * and revertPlan turn two thirds of the stack or more into the whole stack.
     */
    public int pending;
    public int taken;
    public byte flags;
    public byte state;
    /**
     * Staged action applied by advance: 0 and 1 pay pending (capped in variant 1), 2 pays pending,
     * 3 pays nothing, 4 sets state 4 and drops out, 5 pays the whole stack, and 6, the reset
     * value, makes advance return false.
     */
    public byte mode;
    /**
     * Three codes where 6 means none: hasPlan needs one that isn't 6, slot 0 equal to 6 makes
     * setAmount fall back to revertPlan, and slot 1 equal to 3 is what isFlagged tests.
     */
    public byte[] slots;
    /**
     * Animation for this seat; null until activate and after deactivate, and every animation
     * method checks it first.
     */
    public Animation link;
    /**
     * Palette index written to the sprite before drawing; -1 for non-player kinds and for the
     * first five sprites, while spanEnd selects the palette in update.
     */
    public int spanStart;
    public int spanEnd;
    public int baseIndex;
    /**
     * Set by advance; countActive skips seats with it set and carrierFinished reports it.
     */
    public boolean dirty;
    /**
     * Count of advance calls since reset; hasValue is true once it is non-zero.
     */
    public int updates;
    /**
     * Six flags cleared by reset; only index 2 is read, by hasMarkedTwo and findCarrier.
     */
    public boolean[] hasMarked;
    /**
     * Indexed by table stage 0 to 5; any value above zero blocks doubling in applyBoost, and 2 or
     * more blocks it in scheduleBet.
     */
    public int[] limits;
    /**
     * Made-hand value from Table.evaluateHand or optimizeSplit; chooseAction compares it with 4, 5
     * and highestBit, and advance zeroes it on mode 4.
     */
    public byte rank;
    /**
     * Weighted win share per thousand from recomputeScore, copied into rating.
     */
    public int ratio;
    /**
     * Two entries per seat for seats 0 to 8: the first is the base animation frame, the second the
     * flags ORed into the animation.
     */
    static final int[] kindTable = {36, 0, 0, 0, 9, 0, 18, 0, 27, 0, 27, 1, 18, 1, 9, 1, 0, 1};
    static final int[] rowCycle = {0, 1, 2, 0, 1};
    static final int[] columnCycle = {0, 1, 2, 0, 1};
    /**
     * Elapsed time added in update while the animation is moving; on reaching the clip length the
     * clip steps, and queueMove and dequeue reset it.
     */
    int turnsWaiting;

    /**
     * Decides a move at stages 3 and 4 from the rating level, the draw state and the table; every
     * branch calls one action helper and returns, so no case falls through to the next.
     */
    private void chooseAction() {
        int level = this.levelFromRating();
        int callPercent = this.progressPercent();
        int limit = this.threshold();
        int score = this.score;
        // Divisor for finishIfSafe, which turns score into a percentage of it: score 12 at stage 3
        // gives 12 * 100 / 47 = 25, which must reach the pot percentage to call for actSafe.
        int activeLimit = this.owner.stage == 3 ? 47 : 46;
        boolean multi = this.owner.activePlayers > 2;
        boolean none = this.countActive() == 0;
        // True when more than half the active players are seated with chips and have dirty clear:
        // 3 of 5 counts, 2 of 4 does not.
        boolean active = this.countActive() > this.owner.activePlayers / 2;
        boolean early = false,
            early2 = false;
        // early: made-hand rank 4 or lower while Table.drawPossible is set and this hand has no
        // straight out of its own.
        if(this.rank <= 4 && isReady() && !this.hasWait()) {
            early = true;
        }
        // early2: rank 5 or lower while some suit in Table.suitCounts has two or more and this
        // hand has no four-card suit.
        if(this.rank <= 5 && hasTriple() && !this.hasQuad) {
            early2 = true;
        }
        boolean commit = true;
        // commit goes false only on the call that drops committed, so this same call cannot commit
        // again through shouldCallEarly, shouldRisk or shouldPush.
        if(this.committed) {
            if(this.owner.raises >= 2 || this.anyFinished()) {
                this.committed = false;
                commit = false;
            }
        }
        // riskFlag survives only from one level-4 decision to the next.
        if(this.riskFlag && level != 4) {
            this.riskFlag = false;
        }
        switch(level) {
            case 0:
            case 1:
                // Levels 0 and 1 with a draw of 12 or more: a flagged seat bets half to a full
                // pot, a committed seat raises, and otherwise finishIfSafe weighs the draw against
                // the price.
                if(this.hasMeld() && score >= 12) {
                    if(this.isFlagged()) {
                        this.actMid();
                        return;
                    } else if(this.committed || commit && this.shouldCallEarly()) {
                        this.committed = true;
                        this.actHigher();
                        return;
                    } else {
                        this.finishIfSafe(score, activeLimit);
                        return;
                    }
                } else if(this.isFlagged()) {
                    // Holding mark 2 at stage 3 with at most three active players, a roll under
                    // riskLimit bets 40 to 60 percent of the pot; otherwise actSafe proposes a
                    // call.
                    if(this.hasMarkedTwo() && this.owner.stage == 3 && this.owner.activePlayers <= 3) {
                        int roll = Game.randomRange(0, 100);
                        if(roll < this.riskLimit) {
                            this.actRandomLow();
                            return;
                        } else {
                            this.actSafe();
                            return;
                        }
                    } else if(!this.committed && (this.countActive() > 2 || !commit || !this.shouldRisk())) {
                        this.actSafe();
                        return;
                    } else {
                        this.committed = true;
                        this.actMid();
                        return;
                    }
                } else if(!this.committed && (!none || !commit || !this.shouldRisk())) {
                    // A draw of 4 or more still stays in when the call is at most 15 percent of
                    // the stack, for example 60 out of 400.
                    if(score >= 4 && this.margin() <= 15) {
                        this.actSafe();
                        return;
                    } else {
                        this.fallBack();
                        return;
                    }
                } else {
                    this.committed = true;
                    this.actHigher();
                    return;
                }
            case 2:
            case 3: {
                // Where levels 2 and 3 share a branch, action selects level 3's more forceful
                // option.
                boolean action = level == 3;
                // With neither board condition, play depends on whether more than two players are
                // active (multi) and on how many are yet to act.
                if(!early && !early2) {
                    if(multi) {
                        if(active) {
                            if(this.isFlagged()) {
                                if(this.hasMarkedTwo() && this.owner.stage == 3 && this.owner.activePlayers <= 3) {
                                    int roll = Game.randomRange(0, 100);
                                    if(roll < this.riskLimit) {
                                        this.actRandomLow();
                                        return;
                                    } else {
                                        this.actSafe();
                                        return;
                                    }
                                } else if(score >= 8) {
                                    this.actHigh();
                                    return;
                                } else if(action) {
                                    this.actLow();
                                    return;
                                } else {
                                    this.actSafe();
                                    return;
                                }
                            } else if(this.owner.raises == 1) {
                                if(this.strength >= 50 && this.margin() <= 10) {
                                    this.actHigher();
                                    return;
                                } else if(this.margin() <= 15) {
                                    this.actSafe();
                                    return;
                                } else {
                                    this.finishIfSafe(score, activeLimit);
                                    return;
                                }
                            } else {
                                this.finishIfSafe(score, activeLimit);
                                return;
                            }
                        } else if(this.isFlagged()) {
                            if(this.hasMarkedTwo() && this.owner.stage == 3 && this.owner.activePlayers <= 3) {
                                int roll = Game.randomRange(0, 100);
                                if(roll < this.riskLimit) {
                                    this.actRandomLow();
                                    return;
                                } else {
                                    this.actSafe();
                                    return;
                                }
                            } else if(score >= 8) {
                                this.actMid();
                                return;
                            } else {
                                this.actLow();
                                return;
                            }
                        } else {
                            this.finishIfSafe(score, activeLimit);
                            return;
                        }
                    } else if(none && this.owner.raises == 1 && action) {
                        this.actHigher();
                        return;
                    } else if(this.isFlagged()) {
                        // Unlike the multiway branch, this roll has no limit on the number of
                        // active players.
                        if(this.hasMarkedTwo() && this.owner.stage == 3) {
                            int roll = Game.randomRange(0, 100);
                            if(roll < this.riskLimit) {
                                this.actRandomLow();
                                return;
                            } else {
                                this.actSafe();
                                return;
                            }
                        } else if(score >= 8 && !none) {
                            this.actHigh();
                            return;
                        } else if(action) {
                            this.actMid();
                            return;
                        } else {
                            this.actSafe();
                            return;
                        }
                    } else if(score >= 8) {
                        this.finishIfSafe(score, activeLimit);
                        return;
                    } else {
                        this.fallBack();
                        return;
                    }
                } else if(this.isFlagged()) {
                    if(!action && !this.hasMarkedTwo() && this.findCarrier() != null && active) {
                        this.actSafe();
                        return;
                    } else if(!multi && (action || none)) {
                        this.actMid();
                        return;
                    } else if(this.hasMarkedTwo() && action) {
                        this.actMid();
                        return;
                    } else if(multi) {
                        this.actLow();
                        return;
                    } else {
                        this.actSafe();
                        return;
                    }
                } else if(none) {
                    if(!multi && this.owner.raises == 1 && action) {
                        this.actHigher();
                        return;
                    } else if(callPercent <= limit) {
                        if(!action && this.margin() > 10) {
                            this.finishIfSafe(score, activeLimit);
                            return;
                        } else {
                            this.actSafe();
                            return;
                        }
                    } else if(!multi && this.owner.raises == 1 && this.strength >= 50 && this.owner.stage == 3 && this.margin() <= 10) {
                        this.actHigher();
                        return;
                    } else {
                        this.fallBack();
                        return;
                    }
                } else if(!active) {
                    if(action) {
                        if(this.margin() <= 10) {
                            this.actHigher();
                            return;
                        } else if(this.margin() <= 20) {
                            this.actSafe();
                            return;
                        } else {
                            this.fallBack();
                            return;
                        }
                    } else if(this.carrierFinished() && this.margin() <= 10) {
                        this.actSafe();
                        return;
                    } else {
                        this.fallBack();
                        return;
                    }
                } else if(action) {
                    if(this.margin() <= 15) {
                        this.actSafe();
                        return;
                    } else {
                        this.fallBack();
                        return;
                    }
                } else if(this.carrierFinished() && this.margin() <= 10) {
                    this.actSafe();
                    return;
                } else {
                    this.fallBack();
                    return;
                }
            }
            // Level 4: flagged seats mostly bet, switching to actSafe with riskFlag set when
            // committed or when shouldPush succeeds.
            case 4:
                if(this.isFlagged()) {
                    if(!early && !early2) {
                        if(active) {
                            this.actMid();
                            return;
                        } else if(this.committed || commit && this.shouldPush()) {
                            this.riskFlag = true;
                            this.actSafe();
                            return;
                        } else {
                            this.actLow();
                            return;
                        }
                    } else if(active) {
                        if(this.owner.activePlayers > 3) {
                            if(this.committed || commit && this.shouldPush()) {
                                this.riskFlag = true;
                                this.actSafe();
                                return;
                            } else {
                                this.actLow();
                                return;
                            }
                        } else if(this.owner.stage == 3) {
                            this.riskFlag = true;
                            this.actSafe();
                            return;
                        } else if(this.committed || commit && this.shouldPush()) {
                            this.riskFlag = true;
                            this.actLow();
                            return;
                        } else {
                            this.actMid();
                            return;
                        }
                    } else if(this.committed || commit && this.shouldPush()) {
                        this.riskFlag = true;
                        this.actSafe();
                        return;
                    } else {
                        this.actLow();
                        return;
                    }
                } else if(!this.hasValue()) {
                    if(this.committed || commit && this.shouldPush()) {
                        this.riskFlag = true;
                        this.actSafe();
                        return;
                    } else {
                        this.actHigher();
                        return;
                    }
                } else if(this.owner.raises >= 2) {
                    if(!this.canFormPair() && this.rank != highestBit()) {
                        if(this.confidence >= 50 && this.progress >= 25) {
                            this.actHigher();
                            return;
                        } else {
                            this.actSafe();
                            return;
                        }
                    } else {
                        this.actHigher();
                        return;
                    }
                } else if(this.committed || commit && this.shouldPush()) {
                    this.riskFlag = true;
                    this.actSafe();
                    return;
                } else {
                    this.actHigher();
                    return;
                }
            default:
                break;
        }
    }

    /**
     * Proposes a call when score as a percentage of max is at least the pot percentage to call,
     * otherwise defers to fallBack; score 8 and max 46 give 17, so a call costing 20 percent of
     * the pot goes to fallBack.
     */
    private void finishIfSafe(int score, int max) {
        if(percent(score, max) >= this.progressPercent()) {
            this.actSafe();
        } else {
            this.fallBack();
        }
    }

    /**
     * Draws an amount between a third and a half of the pot, rounds it to small-blind units and
     * lets scheduleBet adjust it by strength; with pot 300 and small blind 10, a draw of 127
     * becomes 130.
     */
    private void actLow() {
        int pot = this.owner.pot;
        this.scheduleBet(1, this.roundToUnit(Game.randomRange(pot / 3, pot / 2)), this.levelFromRating());
    }

    /**
     * Same as actLow with a range of half a pot to a full pot.
     */
    private void actMid() {
        int pot = this.owner.pot;
        this.scheduleBet(1, this.roundToUnit(Game.randomRange(pot / 2, pot)), this.levelFromRating());
    }

    /**
     * Bets 40 to 60 percent of the pot only when the stack covers more than ten rounds of blinds
     * and confidence is 50 or more; otherwise the earlier staged move is restored.
     */
    private void actRandomLow() {
        if(this.ratioToRound() > 10 && this.confidence >= 50) {
            int pot = this.owner.pot;
            this.scheduleBet(1, this.roundToUnit(Game.randomRange(pot * 40 / 100, pot * 60 / 100)), this.levelFromRating());
        } else {
            this.revertPlan();
        }
    }

    /**
     * Same guard as actRandomLow, with a range of a third to two thirds of the pot.
     */
    private void actHigh() {
        if(this.ratioToRound() > 10 && this.confidence >= 50) {
            int pot = this.owner.pot;
            this.scheduleBet(1, this.roundToUnit(Game.randomRange(pot / 3, pot * 2 / 3)), this.levelFromRating());
        } else {
            this.revertPlan();
        }
    }

    /**
     * Range runs from twice the call to the larger of two thirds of the pot and three times the
     * call: call 50 and pot 300 give 100 to 200, call 100 and pot 300 give 200 to 300.
     */
    private void actHigher() {
        int toCall = this.owner.currentBet - this.spent;
        int pot = this.owner.pot;
        this.scheduleBet(1, this.roundToUnit(Game.randomRange(2 * toCall, 2 * pot / 3 > 3 * toCall ? 2 * pot / 3 : 3 * toCall)), this.levelFromRating());
    }

    /**
     * setAmount turns the whole stack into mode 5, or reverts when slot 0 is 6.
     */
    private void fillToCapacity() {
        this.setAmount(this.getSize());
    }

    /**
     * Skips when progress is 50 or less or the level is 0; otherwise the chance to stay is
     * progress, halved after stage 3 and divided by the raise count, and only while the pot
     * percentage to call is within threshold(). Progress 80 at stage 4 with two raises gives 40 /
     * 2 = 20.
     */
    private void fallBack() {
        if(this.progress <= 50 || this.levelFromRating() < 1) {
            this.skipTurn();
        } else {
            int roll = Game.randomRange(0, 100);
            int chance = this.owner.stage > 3 ? this.progress / 2 : this.progress;
            if(this.owner.raises > 0) {
                chance /= this.owner.raises;
            }
            if(this.progressPercent() > this.threshold() || roll > chance) {
                this.skipTurn();
            } else {
                this.actSafe();
            }
        }
    }

    /**
     * Proposes the bare call under mode 2 when the staged mode is already 2, else call plus
     * minimum raise under mode 3; scheduleBet then enlarges it or restores the earlier move.
     */
    private void actSafe() {
        int level = this.levelFromRating();
        if(this.mode == 2) {
            this.scheduleBet(2, this.owner.currentBet - this.spent, level);
        } else {
            this.scheduleBet(3, this.owner.currentBet - this.spent + this.owner.minRaise, level);
        }
    }

    /**
     * The mode argument only selects a rule here: 1 comes from the pot-based helpers, 2 and 3 from
     * actSafe, and the staged mode itself is chosen by setAmount or revertPlan.
     */
    private void scheduleBet(int mode, int amount, int level) {
        // Strong players: bets grow by a third, or by two thirds above 75, when the roll is within
        // strength at level 3 or 4, or when committed; 90 at strength 80 becomes 150.
        if(this.strength >= 50) {
            if(mode != 3 && mode != 2) {
                int roll = Game.randomRange(0, 100);
                if(roll <= this.strength && level > 2 || this.committed) {
                    if(this.strength > 75) {
                        this.setAmount(this.roundToUnit(amount + 2 * amount / 3));
                    } else {
                        this.setAmount(this.roundToUnit(amount + amount / 3));
                    }
                } else {
                    this.setAmount(amount);
                }
                return;
            }
            // Calls and minimum raises are doubled, or multiplied by 8/3 above 75, only with fewer
            // than two chain steps this stage and no riskFlag; 60 at strength 80 gives 120 plus
            // 40, so 160. Otherwise the earlier move stands.
            int roll = Game.randomRange(0, 100);
            if(this.chainLimit() < 2 && !this.riskFlag && (roll <= this.strength && level > 2 || this.committed)) {
                if(this.strength > 75) {
                    int doubled = amount * 2;
                    this.setAmount(this.roundToUnit(doubled + doubled / 3));
                } else {
                    this.setAmount(this.roundToUnit(amount * 2));
                }
            } else {
                this.revertPlan();
            }
            return;
        }
        // Weaker players: a roll above 100 minus strength, or commitment, keeps the bet; otherwise
        // low levels cut it to a third (strength under 25) or two thirds, but only if that still
        // reaches call plus minimum raise.
        int minimum = this.owner.currentBet - this.spent + this.owner.minRaise;
        if(mode == 1 || mode == 0) {
            int roll = Game.randomRange(0, 100);
            if(roll > 100 - this.strength || this.committed) {
                this.setAmount(amount);
                return;
            }
            if(this.strength < 25) {
                if(level >= 4) {
                    this.setAmount(amount);
                    return;
                }
                int part = amount / 3;
                if(part >= minimum) {
                    this.setAmount(this.roundToUnit(part));
                    return;
                }
            } else {
                if(level >= 3) {
                    this.setAmount(amount);
                    return;
                }
                int part = 2 * amount / 3;
                if(part >= minimum) {
                    this.setAmount(this.roundToUnit(part));
                    return;
                }
            }
        }
        // Calls and minimum raises from weaker players, and any cut that falls below the minimum,
        // restore the earlier move.
        this.revertPlan();
    }

    /**
     * Below confidence 65, except at stage 2, a roll under 100 minus confidence refuses at once;
     * confidence 40 refuses on rolls under 60. Then two rolls, the second scaled to two thirds,
     * must both be within the limit, and with two or fewer players a third as well.
     */
    private boolean shouldRisk() {
        if(this.owner.stage != 2 && Game.randomRange(0, 100) < 100 - this.confidence && this.confidence < 65) {
            return false;
        } else {
            int first = Game.randomRange(0, 100);
            int second = Game.randomRange(0, 100) * 2 / 3;
            int limit = this.riskLimit;
            // A committed seat past stage 3 cuts its limit to a third, so riskLimit 30 becomes 10,
            // still above 7.
            if(this.owner.stage > 3 && this.committed) {
                limit /= 3;
            }
            if(this.owner.activePlayers <= 2) {
                int third = Game.randomRange(0, 100);
                return limit > 7 && first <= limit && second <= limit && third <= limit;
            } else {
                return limit > 7 && first <= limit && second <= limit;
            }
        }
    }

    /**
     * Same confidence gate as shouldRisk but at every stage, then a single roll within riskLimit;
     * a riskLimit of 7 or less always refuses.
     */
    private boolean shouldCallEarly() {
        if(Game.randomRange(0, 100) < 100 - this.confidence && this.confidence < 65) {
            return false;
        } else {
            int roll = Game.randomRange(0, 100);
            return this.riskLimit > 7 && roll <= this.riskLimit;
        }
    }

    /**
     * The gate is skipped at stage 2 as in shouldRisk, followed by one roll as in shouldCallEarly.
     */
    private boolean shouldPush() {
        if(this.owner.stage != 2 && Game.randomRange(0, 100) < 100 - this.confidence && this.confidence < 65) {
            return false;
        } else {
            int roll = Game.randomRange(0, 100);
            return this.riskLimit > 7 && roll <= this.riskLimit;
        }
    }

    /**
     * Pot percentage the seat will call: a base under 25 gives 33, under 50 gives 40, under 75
     * gives 45, otherwise 50; every int falls in one band, so -1 is never returned.
     */
    private int threshold() {
        int base = this.owner.stage > 2 ? this.progress : this.threshold;
        int result = -1;
        if(base < 25) {
            result = 33;
        } else if(base >= 25 && base < 50) {
            result = 40;
        } else if(base >= 50 && base < 75) {
            result = 45;
        } else if(base >= 75) {
            result = 50;
        }
        return result;
    }

    /**
     * Stage-2 decision. With more than two players and no bets or no raises yet, planFromTable
     * reads the starting-hand table; with two or fewer players and only blind seats left, planAlt
     * takes over; otherwise a mask of playable classes is built and tested against 1 << handClass.
     */
    private void planMove() {
        int handClass = this.classifyHand();
        int position = this.lookupRank();
        int pressure = this.pressureLevel();
        int handBit = 1 << handClass;
        boolean fewActive = this.countActive() <= 1;
        boolean manyActive = this.countActive() >= this.owner.activePlayers / 2;
        if(this.owner.activePlayers > 2 && (this.owner.betsPlaced == 0 || this.owner.raises == 0)) {
            this.planFromTable(this.tiles, position, handClass);
        } else if(this.owner.activePlayers <= 2 && this.allSameGroup()) {
            this.planAlt();
        } else {
            int callPercent = this.progressPercent();
            int limit = this.threshold();
            int playable;
            // Variant 0 picks the mask by position; variant 1 picks it by stack pressure first,
            // then by position. Two or more raises with confidence 50 narrow it, so position 0 in
            // variant 0 keeps only class 21 (0x200000).
            if(Game.variant == 0) {
                if(position != 0 && position != 3) {
                    if(position == 1) {
                        if(this.owner.raises > 1 && this.confidence >= 50) {
                            playable = 0x220000;
                        } else {
                            playable = 0x3b00a0;
                        }
                    } else if(this.owner.raises > 1 && this.confidence >= 50) {
                        playable = 0x230000;
                    } else {
                        playable = 0x3f81a0;
                    }
                } else if(this.owner.raises > 1 && this.confidence >= 50) {
                    playable = 0x200000;
                } else {
                    playable = 0x330080;
                }
            } else if(pressure == 1) {
                playable = 0x1f801e;
            } else if(pressure == 2) {
                playable = 0x1f819e;
            } else if(pressure == 3) {
                playable = 0x1ffe79e;
            } else if(pressure == 4) {
                playable = 0x1fffffe;
            } else if(position != 0 && position != 3) {
                if(position == 1) {
                    if(this.owner.raises > 1 && this.confidence >= 50) {
                        playable = 0x38186;
                    } else {
                        playable = 0x1f81fe;
                    }
                } else if(this.owner.raises > 1 && this.confidence >= 50) {
                    playable = 0x1fe1fe;
                } else {
                    playable = 0x1f81fe;
                }
            } else if(this.owner.raises > 1 && this.confidence >= 50) {
                playable = 0x18082;
            } else {
                playable = 0x38186;
            }
            // Cheap calls widen the mask; in variant 0 a call of half the pot or more narrows it
            // instead, further with low confidence and a call of 15 percent of the stack or more.
            if(Game.variant == 0) {
                if(callPercent < 25) {
                    playable |= 0x3fe3ea;
                } else if(callPercent < 33) {
                    playable |= 0x3ba1e8;
                } else if(callPercent < 50) {
                    playable |= 0x3300a0;
                } else if(this.confidence >= 50) {
                    playable &= ~0xcffff;
                } else {
                    playable &= ~0x41f5f;
                    if(this.margin() >= 15) {
                        playable &= ~0xcffff;
                    }
                }
            } else if(callPercent < 20) {
                playable |= 0x1ffe1fe;
            } else if(callPercent < 25) {
                playable |= 0x1f81fe;
            } else if(callPercent < 33) {
                playable |= 0x1fe1fe;
            }
            // One or no other player yet to act widens the mask while the call is under half the
            // pot.
            if(Game.variant == 0) {
                if(fewActive && callPercent < 50) {
                    playable |= 0x3c0000;
                }
            } else if(fewActive && callPercent < 50) {
                playable |= 0x1f81fe;
            }
            // Variant 0 applies stack pressure last: levels 1 and 2 remove classes, 3 and 4 add
            // them.
            if(Game.variant == 0) {
                if(pressure == 1) {
                    playable &= ~0xc0016;
                } else if(pressure == 2) {
                    playable &= ~0xc0216;
                } else if(pressure == 3) {
                    playable |= 0x3fc3fe;
                } else if(pressure == 4) {
                    playable |= 0x3fffff;
                }
            }
            // An unplayable, unflagged hand keeps the earlier move when rollChance succeeds
            // against at most one raise with an affordable call, otherwise skips; no return
            // follows, so the raise and pressure steps below still run.
            if((playable & handBit) == 0 && !this.isFlagged()) {
                if(this.owner.raises <= 1 && this.rollChance(handBit) && (callPercent <= limit || this.anyFinished()) && this.margin() <= 15) {
                    this.revertPlan();
                } else {
                    this.skipTurn();
                }
            }
            // Raise classes re-raise to two to four times call plus minimum raise when facing
            // exactly one raise with fewer than half the players yet to act; otherwise the earlier
            // move stands.
            if(this.mode != 4) {
                int raiseHands;
                if(Game.variant == 0) {
                    raiseHands = 0x230000;
                } else {
                    raiseHands = 0x18082;
                }
                if((raiseHands & handBit) != 0) {
                    if(this.owner.raises == 1 && !manyActive) {
                        int minimum = this.owner.currentBet - this.spent + this.owner.minRaise;
                        this.setAmount(this.roundToUnit(Game.randomRange(2 * minimum, 4 * minimum)));
                    } else {
                        this.revertPlan();
                    }
                }
            }
        }
        // applyBoost reshapes the staged amount by aggression unless the seat skipped or went all
        // in.
        if(this.mode != 4 && this.mode != 5) {
            this.applyBoost(this.mode, this.pending, handBit);
        }
        // Pressure 3 or 4 means five rounds of blinds or fewer: the seat goes all in on an
        // unraised pot unless the staged mode is 2, 3 or 4; facing raises only the all-in classes
        // do, and the rest skip unless the mode is 3.
        if(pressure == 3 || pressure == 4) {
            if(this.owner.raises == 0 && this.mode != 4 && this.mode != 3 && this.mode != 2) {
                this.fillToCapacity();
                return;
            }
            int allInHands;
            if(Game.variant == 0) {
                allInHands = 0x3bf1e0;
            } else {
                allInHands = 0x1fe1fe;
            }
            if((allInHands & handBit) != 0) {
                this.fillToCapacity();
                return;
            }
            if(this.mode != 3) {
                this.skipTurn();
            }
        }
    }

    /**
     * Returns a class of 0 to 21 for two cards or 0 to 24 for four; each class is a bit position
     * in the masks of planMove, planAlt, rollChance, applyBoost and tick.
     */
    private int classifyHand() {
        return Game.variant == 0 ? this.classifyPair() : this.classifyFour();
    }

    /**
     * Ranks run 0 to 12, with 12 and 11 tested as the top two. Pairs take 18 to 21 by rank band,
     * suited top-rank hands 15 or 17, other top-two hands 12 to 16, and the rest are graded by the
     * gap between the ranks.
     */
    private int classifyPair() {
        Card first = this.tiles[0];
        Card second = this.tiles[1];
        boolean equal = first.rank == second.rank;
        boolean suited = first.suit == second.suit;
        boolean hasAce = first.rank == 12 || second.rank == 12;
        boolean hasKing = first.rank == 11 || second.rank == 11;
        byte high = first.rank >= second.rank ? first.rank : second.rank;
        byte low = first.rank >= second.rank ? second.rank : first.rank;
        // A pair of rank 5 returns 19; a pair of rank 10 returns 21.
        if(equal) {
            if(first.rank <= 3) {
                return 18;
            } else if(first.rank <= 6) {
                return 19;
            } else if(first.rank <= 9) {
                return 20;
            } else {
                return 21;
            }
        } else if(hasAce && suited && low >= 0) {
            return low >= 9 ? 17 : 15;
        } else if(hasAce && !suited && low >= 6) {
            return low >= 9 ? 16 : 14;
        } else if(hasKing && suited && low >= 3 && low <= 8) {
            return 13;
        } else if(hasKing && !suited && low >= 6 && low <= 8) {
            return 12;
        } else {
            // Bit 0 stands for the ace played low
            int gaps = 0;
            boolean started = false;
            // The loop finds the first set bit and counts clear bits up to the next one: ranks 7
            // and 9 set bits 8 and 10 for one gap, while rank 12 with rank 0 sets bits 0, 1 and 13
            // and counts none.
            int bits = 1 << first.rank + 1 | 1 << second.rank + 1;
            if(hasAce) {
                bits |= 1;
            }
            for(int bit = 0; bit < 13; ++bit) {
                if((bits & 1 << bit) != 0) {
                    if(started) {
                        break;
                    }
                    started = true;
                } else if(started) {
                    ++gaps;
                }
            }
            // No gap, one gap or two suited gaps give classes 1 to 9 by height; two ranks of 9 or
            // more otherwise give 11, other suited hands 10, and anything else 0.
            if(gaps == 0) {
                if(high >= 9 && low >= 8) {
                    return suited ? 7 : 5;
                } else if(high >= 3 && low >= 2) {
                    return suited ? 3 : 1;
                } else {
                    return 0;
                }
            } else if(gaps == 1) {
                if(high >= 9 && low >= 7) {
                    return suited ? 8 : 6;
                } else if(high >= 5 && low >= 3) {
                    return suited ? 4 : 2;
                } else {
                    return 0;
                }
            } else if(gaps == 2 && suited && high >= 9 && low >= 6) {
                return 9;
            } else if(first.rank >= 9 && second.rank >= 9) {
                return 11;
            } else {
                return suited ? 10 : 0;
            }
        }
    }

    /**
     * Grades four cards from rank and suit counts; the count arrays also have room for rank 13 and
     * suit 4.
     */
    private int classifyFour() {
        Card first = this.tiles[0];
        Card second = this.tiles[1];
        Card third = this.tiles[2];
        Card fourth = this.tiles[3];
        int[] rankCounts = new int[14];
        int[] suitCounts = new int[5];
        for(int index = 0; index < rankCounts.length; ++index) {
            rankCounts[index] = 0;
        }
        for(int index = 0; index < suitCounts.length; ++index) {
            suitCounts[index] = 0;
        }
        ++rankCounts[first.rank];
        ++rankCounts[second.rank];
        ++rankCounts[third.rank];
        ++rankCounts[fourth.rank];
        ++suitCounts[first.suit];
        ++suitCounts[second.suit];
        ++suitCounts[third.suit];
        ++suitCounts[fourth.suit];
        boolean doubleSuited = false;
        boolean singleSuited = false;
        boolean twoPair = false;
        boolean onePair = false;
        int lowest = -1;
        int highest = -1;
        int secondLowest = -1;
        // One pass finds the lowest and second-lowest ranks from the bottom and the highest from
        // the top: ranks 3, 5, 5, 9 give 3, 5 and 9.
        for(int index = 0; index < rankCounts.length; ++index) {
            if(lowest == -1 && rankCounts[index] != 0) {
                lowest = index;
            } else if(secondLowest == -1 && lowest != -1 && rankCounts[index] != 0) {
                secondLowest = index;
            }
            if(highest == -1 && rankCounts[rankCounts.length - 1 - index] != 0) {
                highest = rankCounts.length - 1 - index;
            }
        }
        // Two suits with two or more cards make the hand double-suited, exactly one makes it
        // single-suited.
        int suitedGroups = 0;
        for(int index = 0; index < suitCounts.length; ++index) {
            if(suitCounts[index] >= 2) {
                ++suitedGroups;
            }
        }
        if(suitedGroups == 2) {
            doubleSuited = true;
        } else if(suitedGroups == 1) {
            singleSuited = true;
        }
        // Only counts of exactly two are pairs, so three or four of a rank fall through to the
        // unpaired classes below.
        int pairs = 0;
        for(int index = 0; index < rankCounts.length; ++index) {
            if(rankCounts[index] == 2) {
                ++pairs;
            }
        }
        if(pairs == 2) {
            twoPair = true;
        } else if(pairs == 1) {
            onePair = true;
        }
        // If the first two cards match, the third gives the other pair's rank, otherwise the
        // second does; both pairs 9 or higher give 15 to 17, lower ones 18 to 20, each split by
        // suitedness.
        if(twoPair) {
            byte upper;
            byte lower;
            if(first.rank == second.rank) {
                upper = first.rank;
                lower = third.rank;
            } else {
                upper = first.rank;
                lower = second.rank;
            }
            if(upper < lower) {
                byte swap = upper;
                upper = lower;
                lower = swap;
            }
            if(upper == lower) {
                return 0;
            } else if(upper >= 9 && lower >= 9) {
                return doubleSuited ? 15 : (singleSuited ? 16 : 17);
            } else {
                return doubleSuited ? 18 : (singleSuited ? 19 : 20);
            }
        } else if(onePair) {
            int pairRank = -1;
            for(int index = 0; pairRank == -1 && index < rankCounts.length; ++index) {
                if(rankCounts[index] == 2) {
                    pairRank = index;
                }
            }
            int firstSingle = -1;
            int secondSingle = -1;
            // The loop stops once both singles are found, so they hold the two single ranks in
            // ascending order.
            for(int index = 0; secondSingle == -1 && index < rankCounts.length; ++index) {
                if(rankCounts[index] == 1) {
                    if(firstSingle == -1) {
                        firstSingle = index;
                    } else {
                        secondSingle = index;
                    }
                }
            }
            // A pair of 9 or higher gives 1 to 4, better with both side cards 8 or more; a lower
            // pair whose cards span exactly two ranks, such as 4, 4, 5, 6, gives 9 or 10, else 21
            // or 22.
            if(pairRank >= 9) {
                if(firstSingle >= 8 && secondSingle >= 8) {
                    return doubleSuited ? 1 : 2;
                } else {
                    return doubleSuited ? 3 : 4;
                }
            } else if(highest - lowest == 2) {
                return doubleSuited ? 9 : 10;
            } else {
                return doubleSuited ? 21 : 22;
            }
        } else if(highest - lowest == 3 && !twoPair && !onePair) {
            if(lowest <= 5) {
                return doubleSuited ? 5 : 6;
            } else {
                return doubleSuited ? 7 : 8;
            }
        } else if(first.rank >= 6 && second.rank >= 6 && third.rank >= 6 && fourth.rank >= 6) {
            return doubleSuited ? 13 : 14;
        } else if(highest - lowest == 4 && !twoPair && !onePair) {
            return doubleSuited ? 11 : 12;
        } else {
            return secondLowest > 7 ? (doubleSuited ? 23 : 24) : 0;
        }
    }

    /**
     * Stage-2 plan with two or fewer players when only blind seats remain. Flagged seats and
     * unraised pots raise with classes in 0x3ff3fe, except that classes also in 0x320000 keep the
     * earlier move when shouldPush succeeds and pressure is under 3; every raise is two to four
     * times call plus minimum raise.
     */
    private void planAlt() {
        int handClass = this.classifyHand();
        int handBit = 1 << handClass;
        boolean open = this.owner.raises < 2 && !this.anyFinished();
        if(this.isFlagged()) {
            if((handBit & 0x3ff3fe) != 0) {
                if((handBit & 0x320000) != 0 && this.shouldPush() && this.pressureLevel() < 3) {
                    this.revertPlan();
                } else {
                    int minimum = this.owner.currentBet - this.spent + this.owner.minRaise;
                    this.setAmount(this.roundToUnit(Game.randomRange(2 * minimum, 4 * minimum)));
                }
            } else if(open && this.shouldRisk()) {
                int minimum = this.owner.currentBet - this.spent + this.owner.minRaise;
                this.setAmount(this.roundToUnit(Game.randomRange(2 * minimum, 4 * minimum)));
            } else {
                this.revertPlan();
            }
        } else if(this.owner.raises == 0) {
            if((handBit & 0x3ff3fe) != 0) {
                if((handBit & 0x320000) != 0 && this.shouldPush() && this.pressureLevel() < 3) {
                    this.revertPlan();
                } else {
                    int minimum = this.owner.currentBet - this.spent + this.owner.minRaise;
                    this.setAmount(this.roundToUnit(Game.randomRange(2 * minimum, 4 * minimum)));
                }
            } else if(open && this.shouldRisk()) {
                int minimum = this.owner.currentBet - this.spent + this.owner.minRaise;
                this.setAmount(this.roundToUnit(Game.randomRange(2 * minimum, 4 * minimum)));
            } else {
                this.revertPlan();
            }
        } else if((handBit & 0x3fe3e0) != 0) {
            if((handBit & 0x3fe3e0) != 0) {
                if(this.margin() <= 20) {
                    int minimum = this.owner.currentBet - this.spent + this.owner.minRaise;
                    this.setAmount(this.roundToUnit(Game.randomRange(2 * minimum, 4 * minimum)));
                } else {
                    this.revertPlan();
                }
            } else if(this.margin() <= 20) {
                this.revertPlan();
            } else {
                this.skipTurn();
            }
        } else if(open && this.shouldRisk() && this.margin() <= 20 && this.pressureLevel() < 3) {
            int minimum = this.owner.currentBet - this.spent + this.owner.minRaise;
            this.setAmount(this.roundToUnit(Game.randomRange(2 * minimum, 4 * minimum)));
        } else {
            this.skipTurn();
        }
    }

    // Picks an opening action from the starting-hand table
    private void planFromTable(Card[] hand, int positionRow, int handClass) {
        // Suitedness is coded 2 for suited and 1 for offsuit so a table byte of 0 matches either,
        // and a table rank of 13 matches any rank.
        int suited = hand[0].suit == hand[1].suit ? 2 : 1;
        byte high = hand[0].rank >= hand[1].rank ? hand[0].rank : hand[1].rank;
        byte low = hand[0].rank <= hand[1].rank ? hand[0].rank : hand[1].rank;
        int row = 0;
        // Rows are scanned in order and the first match wins.
        for(int pos = tableStart; pos < tableBase; pos += 3) {
            boolean highMatches = tableBytes[pos + 0] == 13 ? true : tableBytes[pos + 0] == high;
            boolean lowMatches = tableBytes[pos + 1] == 13 ? true : tableBytes[pos + 1] == low;
            boolean suitMatches = tableBytes[pos + 2] == 0 ? true : tableBytes[pos + 2] == suited;
            if(highMatches && lowMatches && suitMatches) {
                break;
            }
            ++row;
        }
        // Each row owns four 7-byte records, one per position row, so row 2 and position 1 start
        // at tableBase + 56 + 7.
        int offset = tableBase + row * 7 * 4 + positionRow * 7;
        int sum = 0;
        // The roll, randomRange(0, 100) plus one, is compared with the running sum of the record's
        // first three bytes: choice 0 within the first, 1 within the first two, 2 within all
        // three, and 3 if the sum never reaches it.
        int roll = Game.randomRange(0, 100) + 1;
        int choice;
        for(choice = 0; choice < 3; ++choice) {
            sum += tableBytes[offset + choice];
            if(roll <= sum) {
                break;
            }
        }
        // Choice 1 while the staged mode is 2 keeps the earlier move when rollChance succeeds and
        // skips otherwise.
        if(this.mode == 2 && choice == 1) {
            if(this.rollChance(1 << handClass)) {
                this.revertPlan();
            } else {
                this.skipTurn();
            }
        }
        // Only choice 0 stages a bet; other choices leave the move as it stands.
        if(choice != 0) {
            return;
        }
        short start = Game.readShort(tableBytes, offset + 3);
        short count = Game.readShort(tableBytes, offset + 5);
        for(int entry = start; entry < start + count; ++entry) {
            offset = dataOffset + entry * 2;
        }
        // Choice 0 picks one of count 2-byte entries from dataOffset by cumulative weight, ending
        // on the last entry when the roll passes every weight; that entry's second byte times the
        // big blind, less what is already in, is the target.
        int weightSum = 0;
        int pick = Game.randomRange(0, 100);
        for(int entry = start; entry < start + count; ++entry) {
            offset = dataOffset + entry * 2;
            weightSum += tableBytes[offset + 0];
            if(pick <= weightSum) {
                break;
            }
        }
        // Multiplier 3, big blind 20, nothing in yet and three limpers at small blind 10 give 60 +
        // 30 = 90; setAmount then applies the minimum and all-in rules.
        int amount = tableBytes[offset + 1] * this.owner.bigBlind - this.spent;
        if(this.owner.limpers > 2) {
            amount += this.owner.limpers * this.owner.smallBlind;
        }
        this.setAmount(amount);
    }

    /**
     * A seat whose threshold exceeds 50 gets a chance of up to threshold percent to stay in with a
     * class from a position-dependent mask, widened above 65; at 50 or below it always returns
     * false.
     */
    private boolean rollChance(int handBit) {
        if(this.threshold > 50) {
            int position = this.lookupRank();
            int mask;
            if(position != 0 && position != 3) {
                if(position == 1) {
                    if(Game.variant == 0) {
                        mask = 0x3ff3e8;
                        if(this.threshold > 65) {
                            mask |= 0x16;
                        }
                    } else {
                        mask = 0x1fe1fe;
                        if(this.threshold > 65) {
                            mask |= 0x1fffffe;
                        }
                    }
                } else if(Game.variant == 0) {
                    mask = 0x3ff3fe;
                } else {
                    mask = 0x1fffffe;
                }
            } else if(Game.variant == 0) {
                mask = 0x3fe3e0;
                if(this.threshold > 65) {
                    mask |= 0x1008;
                }
            } else {
                mask = 0x38186;
                if(this.threshold > 65) {
                    mask |= 0x1f81fe;
                }
            }
            if((mask & handBit) != 0) {
                int roll = Game.randomRange(0, 100);
                return roll <= this.threshold;
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * planMove passes the staged mode and pending here, and the result is restaged through
     * setAmount or revertPlan.
     */
    private void applyBoost(int mode, int amount, int handBit) {
        if(this.aggression >= 50) {
            int mask;
            if(Game.variant == 0) {
                mask = 0x33e3e0;
            } else {
                mask = 0x1f81fe;
            }
            // Aggressive seats double calls and minimum raises, or multiply them by 8/3 above 75,
            // for mask classes when the roll is within aggression and no chain is open this stage;
            // otherwise the earlier move is restored.
            if(mode == 3 || mode == 2) {
                int roll = Game.randomRange(0, 100);
                if((mask & handBit) != 0 && roll <= this.aggression && !this.hasChain()) {
                    if(this.aggression > 75) {
                        int doubled = amount * 2;
                        this.setAmount(this.roundToUnit(doubled + doubled / 3));
                    } else {
                        this.setAmount(this.roundToUnit(amount * 2));
                    }
                } else {
                    this.revertPlan();
                }
            } else if(mode == 1 || mode == 0) {
                int roll = Game.randomRange(0, 100);
                if((mask & handBit) != 0 && roll <= this.aggression) {
                    if(this.aggression > 75) {
                        this.setAmount(this.roundToUnit(amount + 2 * amount / 3));
                    } else {
                        this.setAmount(this.roundToUnit(amount + amount / 3));
                    }
                } else {
                    this.setAmount(amount);
                }
            }
        } else {
            // Passive seats keep a bet on a roll above 100 minus aggression; otherwise seats under
            // 25 halve bets of wide-mask classes and the rest cut narrow-mask classes to two
            // thirds, if the result reaches call plus minimum raise. Aggression 20, bet 200,
            // minimum 80 stages 100.
            int wideMask;
            int narrowMask;
            if(Game.variant == 0) {
                wideMask = 0x3fffff;
                narrowMask = 0xcff5f;
            } else {
                wideMask = 0x1ffffff;
                narrowMask = 0x1fe1fe;
            }
            int minimum = this.owner.currentBet - this.spent + this.owner.minRaise;
            // Modes other than 0 to 3 return untouched; modes 2 and 3, and any cut below the
            // minimum, restore the earlier move.
            if(mode != 1 && mode != 0) {
                if(mode != 3 && mode != 2) {
                    return;
                }
            } else {
                int roll = Game.randomRange(0, 100);
                if(roll > 100 - this.aggression) {
                    this.setAmount(amount);
                    return;
                }
                if(this.aggression < 25) {
                    if((wideMask & handBit) == 0) {
                        this.setAmount(amount);
                        return;
                    }
                    int half = amount / 2;
                    if(half >= minimum) {
                        this.setAmount(this.roundToUnit(half));
                        return;
                    }
                } else {
                    if((narrowMask & handBit) == 0) {
                        this.setAmount(amount);
                        return;
                    }
                    int part = 2 * amount / 3;
                    if(part >= minimum) {
                        this.setAmount(this.roundToUnit(part));
                        return;
                    }
                }
            }
            this.revertPlan();
        }
    }

    /**
     * Stage-5 decision without draws: levels 0 and 1 mostly propose a call or fall back unless
     * committed, levels 2 and 3 weigh the pot percentage against threshold(), and level 4 bets or
     * raises. Here active means at least half the players are yet to act.
     */
    private void planSecond() {
        int level = this.levelFromRating();
        int callPercent = this.progressPercent();
        int limit = this.threshold();
        boolean multi = this.owner.activePlayers > 2;
        boolean none = this.countActive() == 0;
        boolean active = this.countActive() >= this.owner.activePlayers / 2;
        boolean commit = true;
        if(this.committed) {
            if(this.owner.raises >= 2 || this.anyFinished()) {
                this.committed = false;
                commit = false;
            }
        }
        if(this.riskFlag) {
            this.riskFlag = false;
        }
        boolean action;
        switch(level) {
            case 0:
            case 1:
                if(multi) {
                    if(this.isFlagged()) {
                        // Multiway, a flagged seat commits and bets half to a full pot only when
                        // already committed, or when at most one other player is yet to act and
                        // shouldRisk passes.
                        if(this.committed || this.countActive() <= 1 && commit && this.shouldRisk()) {
                            this.committed = true;
                            this.actMid();
                        } else {
                            this.actSafe();
                        }
                    } else {
                        this.fallBack();
                    }
                } else if(this.isFlagged()) {
                    if(this.committed || commit && this.shouldRisk()) {
                        this.committed = true;
                        this.actMid();
                    } else if(none && this.confidence > 15) {
                        this.actMid();
                    } else {
                        this.actSafe();
                    }
                } else if(this.committed || commit && this.shouldRisk()) {
                    this.committed = true;
                    this.actHigher();
                } else {
                    this.fallBack();
                }
                break;
            case 2:
            case 3:
                action = level == 3;
                if(multi) {
                    if(this.isFlagged()) {
                        if(active) {
                            if(action) {
                                this.actLow();
                            } else if(callPercent <= limit) {
                                this.actSafe();
                            } else {
                                this.fallBack();
                            }
                        } else if(action) {
                            this.actMid();
                        } else if(callPercent <= limit) {
                            this.actSafe();
                        } else {
                            this.fallBack();
                        }
                    } else if(this.owner.raises == 1) {
                        // Facing one raise in a multiway pot, a call needs level 3 or nobody yet
                        // to act, and a pot percentage within threshold().
                        if((action || none) && callPercent <= limit) {
                            this.actSafe();
                        } else {
                            this.fallBack();
                        }
                    } else if(action && none && callPercent <= limit) {
                        this.actSafe();
                    } else if(this.margin() <= 10) {
                        this.actSafe();
                    } else {
                        this.fallBack();
                    }
                } else if(this.isFlagged()) {
                    if(none) {
                        this.actMid();
                    } else if(action) {
                        this.actLow();
                    } else {
                        this.actSafe();
                    }
                } else if(action && this.owner.raises <= 1) {
                    this.actHigher();
                } else if(action && callPercent <= limit) {
                    this.actSafe();
                } else if(this.margin() <= 10) {
                    this.actSafe();
                } else {
                    this.fallBack();
                }
                break;
            case 4:
                if(multi) {
                    if(this.isFlagged()) {
                        if(active) {
                            this.actLow();
                        } else {
                            this.actMid();
                        }
                    } else if(this.owner.raises == 1) {
                        this.actHigher();
                    } else {
                        this.actSafe();
                    }
                } else if(this.isFlagged()) {
                    if(none) {
                        this.actMid();
                    } else {
                        this.actLow();
                    }
                } else if(this.owner.raises <= 2) {
                    this.actHigher();
                } else {
                    this.actSafe();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Nothing happens while all three slots are 6; otherwise it snapshots the staged move, runs
     * the stage's planner, and may then replace the result with a bluff.
     */
    public final void tick() {
        if(!this.hasPlan()) {
            return;
        }
        // Must precede every planner, since revertPlan restores these two values.
        this.lastMode = this.mode;
        this.savedLimit = this.pending;
        switch(this.owner.stage) {
            case 2:
                this.planMove();
                break;
            case 3:
            case 4:
                this.chooseAction();
                break;
            case 5:
                this.planSecond();
                break;
            default:
                break;
        }
        // Game.autoAllIn stages the whole stack after any planner, though the bluff step below can
        // still change it.
        if(Game.autoAllIn) {
            this.fillToCapacity();
        }
        boolean action = true;
        // At stage 2 no bluff follows for class 0, a call over half the pot, a call of 10 percent
        // of the stack or more, or, in variant 0, a class from a fixed set once another player has
        // no chips; variant 1 leaves that set empty.
        if(this.owner.stage == 2) {
            int blockedHands = 0;
            int handBit = 1 << this.classifyHand();
            if(Game.variant == 0) {
                blockedHands = 23583;
            }
            if(this.classifyHand() == 0) {
                action = false;
            } else if(this.progressPercent() > 50) {
                action = false;
            } else if(this.margin() >= 10) {
                action = false;
            } else if(this.anyFinished() && (blockedHands & handBit) != 0) {
                action = false;
            }
        } else if(this.levelFromRating() != 0 && this.levelFromRating() != 4 && this.levelFromRating() != 3) {
            if(this.progressPercent() > 50) {
                action = false;
            } else if(this.margin() >= 15) {
                action = false;
            } else if(this.owner.stage == 5 && this.anyFinished() && this.levelFromRating() < 2) {
                action = false;
            }
        } else {
            action = false;
        }
        if(this.committed) {
            action = false;
        }
        if(!action) {
            return;
        }
        // Lower confidence bluffs more often: confidence 20 needs a first roll under 80 and a
        // second under 67, while confidence 60 needs a first roll under 28 and two more above 60.
        boolean bluff = false;
        if(this.confidence <= 25) {
            int first = Game.randomRange(0, 100);
            int second = Game.randomRange(0, 100);
            if(first < 100 - this.confidence && second < 67) {
                bluff = true;
            }
        } else if(this.confidence <= 50) {
            int first = Game.randomRange(0, 100);
            int second = Game.randomRange(0, 100);
            if(first < 100 - this.confidence - 25 && second > this.confidence) {
                bluff = true;
            }
        } else if(this.confidence <= 75) {
            int first = Game.randomRange(0, 100);
            int second = Game.randomRange(0, 100);
            int third = Game.randomRange(0, 100);
            if(first < 100 - this.confidence - 12 && second > this.confidence && third > this.confidence) {
                bluff = true;
            }
        } else {
            int first = Game.randomRange(0, 100);
            int second = Game.randomRange(0, 100);
            int third = Game.randomRange(0, 100);
            if(first < 100 - this.confidence && second > this.confidence && third > this.confidence) {
                bluff = true;
            }
        }
        if(!bluff) {
            return;
        }
        // A bluff cuts a bet to a third when confidence is above 50 and the third reaches the
        // minimum, else restores the earlier move; a staged call at stages other than 2 and 5
        // becomes a skip, and a staged skip gives way to the earlier move.
        switch(this.mode) {
            case 0:
            case 1: {
                if(this.confidence <= 50) {
                    this.revertPlan();
                    return;
                }
                int minimum = this.owner.currentBet - this.spent + this.owner.minRaise;
                int third = this.pending / 3;
                if(third < minimum) {
                    this.revertPlan();
                    return;
                }
                this.setAmount(this.roundToUnit(third));
                break;
            }
            case 2:
                if(this.owner.stage == 2) {
                    return;
                }
                if(this.owner.stage == 5) {
                    return;
                }
                this.skipTurn();
                return;
            case 4:
                this.revertPlan();
                return;
            default:
                break;
        }
    }

    /**
     * Stages mode 4 with nothing pending, except that a seat whose stack is a quarter or less of
     * what it has put in, or no more than one big blind, keeps the earlier move: spent 400 with
     * stack 80 is 20 percent, so it reverts.
     */
    private void skipTurn() {
        this.mode = 4;
        this.pending = 0;
        if(this.spent > 0) {
            int remainingPercent = this.size * 100 / this.spent;
            if(remainingPercent <= 25 || this.size <= this.owner.bigBlind) {
                this.revertPlan();
            }
        }
    }

    /**
     * Restores the snapshot from tick, then applies setAmount's all-in rounding: with slot 0 not
     * 6, two thirds of the stack or more becomes the whole stack, and the whole stack is always
     * mode 5. Stack 300 with 210 saved reaches 200, so 300 is staged in mode 5.
     */
    private void revertPlan() {
        this.mode = this.lastMode;
        this.pending = this.savedLimit;
        if(this.getMode(0) != 6) {
            if(this.pending >= 2 * this.size / 3) {
                this.pending = this.size;
            }
        }
        if(this.pending >= this.size) {
            this.mode = 5;
            this.pending = this.size;
        }
    }

    /**
     * Mode is 0 when the snapshot was 2 or for the big blind at stage 2, else 1; pending is lifted
     * to call plus minimum raise and rounded to all in from two thirds of the stack. With stack
     * 900 and minimum 40, 30 becomes 40 in mode 1 and 650 becomes 900 in mode 5.
     */
    private void setAmount(int amount) {
        if(this.getMode(0) == 6) {
            this.revertPlan();
        } else {
            int minimum = this.owner.currentBet - this.spent + this.owner.minRaise;
            this.mode = (byte)(this.lastMode == 2 ? 0 : 1);
            this.pending = amount;
            if(this.owner.stage == 2 && this.owner.bigBlindSeat == this.seat) {
                this.mode = 0;
            }
            if(this.pending < minimum) {
                this.pending = minimum;
            }
            if(this.pending >= 2 * this.size / 3) {
                this.pending = this.size;
            }
            if(this.pending >= this.size) {
                this.mode = 5;
                this.pending = this.size;
            }
        }
    }

    /**
     * Rounds to the nearest multiple of the small blind, with exact halves rounding down: with 10,
     * 125 gives 120 and 127 gives 130. A zero small blind throws ArithmeticException.
     */
    private int roundToUnit(int amount) {
        int unit = this.owner.smallBlind;
        int units = amount / unit;
        int rest = amount % unit;
        int rounded = units * unit;
        if(rest > unit / 2) {
            rounded += unit;
        }
        return rounded;
    }

    /**
     * Falls back to position row 3 with fewer than two seated players or when positionOf returns a
     * negative value.
     */
    private int lookupRank() {
        int row = this.owner.seatedCount - 2;
        int position = this.owner.positionOf(this);
        return row >= 0 && position >= 0 ? costTable[row][position] : 3;
    }

    /**
     * Call amount as a percentage of the pot, 0 for an empty pot: pot 200 and call 50 give 25.
     */
    private int progressPercent() {
        int pot = this.owner.pot;
        int toCall = this.owner.currentBet - this.spent;
        return pot == 0 ? 0 : toCall * 100 / pot;
    }

    /**
     * Call amount as a percentage of the stack, 100 when the call covers the stack or the stack is
     * empty: stack 400 and call 60 give 15.
     */
    private int margin() {
        int stack = this.getSize();
        int toCall = this.owner.currentBet - this.spent;
        return toCall >= stack || stack == 0 ? 100 : toCall * 100 / stack;
    }

    private static int percent(int value, int total) {
        return total == 0 ? 0 : value * 100 / total;
    }

    /**
     * limits has six entries, so any stage from 0 to 5 stays in bounds here and in chainLimit.
     */
    private boolean hasChain() {
        byte stage = this.owner.stage;
        return this.limits[stage] > 0;
    }

    private int chainLimit() {
        byte stage = this.owner.stage;
        return this.limits[stage];
    }

    // Rank 13 and suit 4 act as wildcards in the hand templates
    private static boolean sameRange(Card a, Card b) {
        boolean anyRank = a.rank == 13 || b.rank == 13;
        boolean anySuit = a.suit == 4 || b.suit == 4;
        boolean rankMatches = anyRank || a.rank == b.rank;
        boolean suitMatches = anySuit || a.suit == b.suit;
        return rankMatches && suitMatches;
    }

    /**
     * Checks whether any two hole cards fit the template for the highest set bit of
     * Table.bestHandMask. Each pair is ordered higher rank first, wildcards counting as lowest and
     * ties broken by suit, before sameRange compares it with the two template cards.
     */
    final boolean canFormPair() {
        for(int outer = 0; outer < this.tiles.length; ++outer) {
            for(int inner = outer + 1; inner < this.tiles.length; ++inner) {
                Card first = this.tiles[outer];
                Card second = this.tiles[inner];
                // At stage 2 the first pair examined decides: false in variant 1, and false in
                // variant 0 unless both cards are rank 12.
                if(this.owner.stage == 2) {
                    if(Game.variant != 0) {
                        return false;
                    }
                    if(first.rank != 12) {
                        return false;
                    }
                    if(second.rank != 12) {
                        return false;
                    }
                }
                byte firstRank = first.rank == 13 ? (byte)-1 : first.rank;
                byte secondRank = second.rank == 13 ? (byte)-1 : second.rank;
                if(firstRank != secondRank) {
                    Card higher = firstRank > secondRank ? first : second;
                    Card lower = firstRank > secondRank ? second : first;
                    first = higher;
                    second = lower;
                } else {
                    byte firstSuit = first.suit == 4 ? (byte)-1 : first.suit;
                    byte secondSuit = second.suit == 4 ? (byte)-1 : second.suit;
                    if(firstSuit != secondSuit) {
                        Card higher = firstSuit > secondSuit ? first : second;
                        Card lower = firstSuit > secondSuit ? second : first;
                        first = higher;
                        second = lower;
                    }
                }
                // Scans from bit 10 down and ends at 0 when no bit is set, the same result as
                // highestBit.
                int best = 0;
                for(int step = 0; step < 11; ++step) {
                    best = 10 - step;
                    if((Table.bestHandMask & 1 << best) != 0) {
                        break;
                    }
                }
                Card templateFirst = Table.handTemplates[best][0];
                Card templateSecond = Table.handTemplates[best][1];
                boolean firstMatches = sameRange(first, templateFirst);
                boolean secondMatches = sameRange(second, templateSecond);
                if(firstMatches && secondMatches) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * chooseAction compares rank with this; 0 when none of bits 0 to 10 is set.
     */
    private static int highestBit() {
        for(int bit = 10; bit > -1; --bit) {
            if((Table.bestHandMask & 1 << bit) != 0) {
                return bit;
            }
        }
        return 0;
    }

    /**
     * True when any of the four suits has two or more cards in Table.suitCounts.
     */
    private static boolean hasTriple() {
        for(int suit = 0; suit < 4; ++suit) {
            if(Table.suitCounts[suit] >= 2) {
                return true;
            }
        }
        return false;
    }

    private static boolean isReady() {
        return Table.drawPossible;
    }

    // Counts straight outs and four-card flushes for every pair of hole cards
    final void countWaits() {
        this.score = 0;
        this.hasQuad = false;
        this.singleWait = false;
        this.doubleWait = false;
        Card[] board = this.owner.board;
        byte stage = this.owner.stage;
        int[] boardMask = new int[4];
        // Reads as many board cards as the stage number, three at stage 3 up to five at stage 5,
        // so the board must be filled that far.
        int boardCount = 3 + (stage - 3);
        for(int index = 0; index < boardCount; ++index) {
            byte suit = board[index].suit;
            byte cardRank = board[index].rank;
            // Board ranks go in at bit rank + 1 per suit, with rank 12 also at bit 0, matching the
            // hand masks built below.
            boardMask[suit] |= 1 << cardRank + 1;
            if(cardRank == 12) {
                boardMask[suit] |= 1;
            }
        }
        for(int outer = 0; outer < this.tiles.length; ++outer) {
            for(int inner = outer + 1; inner < this.tiles.length; ++inner) {
                int[] handMask = new int[4];
                byte firstSuit = this.tiles[outer].suit;
                byte firstRank = this.tiles[outer].rank;
                handMask[firstSuit] |= 1 << firstRank + 1;
                byte secondSuit = this.tiles[inner].suit;
                byte secondRank = this.tiles[inner].rank;
                handMask[secondSuit] |= 1 << secondRank + 1;
                // Each hole-card ace is also mirrored into the low-ace bit 0.
                if(firstRank == 12) {
                    handMask[firstSuit] |= 1;
                }
                if(secondRank == 12) {
                    handMask[secondSuit] |= 1;
                }
                int boardBits = boardMask[0] | boardMask[1] | boardMask[2] | boardMask[3];
                int handBits = handMask[0] | handMask[1] | handMask[2] | handMask[3];
                int outs = 0;
                int lastOut = -1;
                // Slides a five-bit window from bits 9 to 13 down to 0 to 4. Windows where the
                // hole cards add nothing are skipped, a full window stops the scan, and a window
                // missing exactly one bit counts that rank as an out. Hole ranks 3 and 4 with 5
                // and 6 on board give outs 7 and 2.
                for(int shift = 9; shift > -1; --shift) {
                    int boardWindow = boardBits >> shift & 0x1f;
                    int handWindow = handBits >> shift & 0x1f;
                    if((boardWindow & handWindow) != handWindow) {
                        int combined = boardWindow | handWindow;
                        if(combined == 31) {
                            break;
                        }
                        for(int gap = 0; gap < 5; ++gap) {
                            int needed = ~(1 << gap) & 0x1f;
                            int outRank;
                            // Bit 0 maps back to rank 12; any other bit is rank plus one, and
                            // lastOut stops one rank counting twice in neighbouring windows.
                            if((combined & needed) == needed && (outRank = shift + gap == 0 ? 12 : shift + gap - 1) != lastOut) {
                                ++outs;
                                lastOut = outRank;
                            }
                        }
                    }
                }
                // singleWait and doubleWait stay set once any hole-card pair tried has one or two
                // outs, while score adds up over all pairs.
                this.singleWait |= outs == 1;
                this.doubleWait |= outs == 2;
                // Four points per out; a suit with exactly four cards adds nine, and once such a
                // suit and a wait both exist the outs are subtracted again, so one pair with two
                // outs and a four-card suit scores 8 + 9 - 2 = 15.
                this.score += outs * 4;
                for(int suit = 0; suit < 4; ++suit) {
                    int suitCount = 0;
                    int suitBits = boardMask[suit] | handMask[suit];
                    // Counts bits 1 to 13 only, so the copy of rank 12 at bit 0 is not counted
                    // twice.
                    for(int bit = 1; bit < 14; ++bit) {
                        if((suitBits & 1 << bit) != 0) {
                            ++suitCount;
                        }
                    }
                    if(suitCount == 4) {
                        this.hasQuad = true;
                        this.score += 9;
                    }
                }
                if(this.hasQuad && (this.singleWait || this.doubleWait)) {
                    this.score -= outs;
                }
            }
        }
    }

    private boolean hasWait() {
        return this.singleWait || this.doubleWait;
    }

    private boolean hasMeld() {
        return this.hasQuad || this.hasWait();
    }

    /**
     * Variant 1 uses higher cut-offs (650, 775, 850, 900) than variant 0 (350, 500, 750, 900):
     * rating 620 is level 2 in variant 0 and level 0 in variant 1.
     */
    private int levelFromRating() {
        int level;
        if(Game.variant == 1) {
            if(this.rating >= 900) {
                level = 4;
            } else if(this.rating >= 850) {
                level = 3;
            } else if(this.rating >= 775) {
                level = 2;
            } else if(this.rating >= 650) {
                level = 1;
            } else {
                level = 0;
            }
        } else if(this.rating >= 900) {
            level = 4;
        } else if(this.rating >= 750) {
            level = 3;
        } else if(this.rating >= 500) {
            level = 2;
        } else if(this.rating >= 350) {
            level = 1;
        } else {
            level = 0;
        }
        return level;
    }

    /**
     * Stack in full rounds of blinds, rounded down: stack 450 with blinds 10 and 20 gives 15.
     */
    private int ratioToRound() {
        int blinds = this.owner.bigBlind + this.owner.smallBlind;
        return this.getSize() / blinds;
    }

    /**
     * 20 or more rounds give 0, 11 to 19 give 1, 6 to 10 give 2, 2 to 5 give 3, and 0 or 1 give 4.
     */
    private int pressureLevel() {
        int ratio = this.ratioToRound();
        return ratio <= 1 ? 4 : (ratio <= 5 ? 3 : (ratio <= 10 ? 2 : (ratio < 20 ? 1 : 0)));
    }

    /**
     * Walks every seat after the table's current seat round to it, leaving the current seat out,
     * and counts seated players with chips whose dirty flag is clear.
     */
    private int countActive() {
        int count = 0;
        int current = this.owner.currentSeat;
        for(int seatIndex = (current + 1) % this.owner.seatCount; seatIndex != current; seatIndex = (seatIndex + 1) % this.owner.seatCount) {
            UnitAi other = this.owner.player(seatIndex);
            if(this.owner.isSeated(seatIndex) && !other.isEmpty() && !other.dirty) {
                ++count;
            }
        }
        return count;
    }

    private boolean isFlagged() {
        return this.slots[1] == 3;
    }

    private boolean hasValue() {
        return this.updates != 0;
    }

    private boolean hasMarkedTwo() {
        return this.hasMarked[2];
    }

    /**
     * Returns this seat when it holds mark 2, else the first other seated player with chips
     * holding it in seat order after the current seat, or null.
     */
    private UnitAi findCarrier() {
        if(this.hasMarkedTwo()) {
            return this;
        }
        int current = this.owner.currentSeat;
        for(int seatIndex = (current + 1) % this.owner.seatCount; seatIndex != current; seatIndex = (seatIndex + 1) % this.owner.seatCount) {
            UnitAi other = this.owner.player(seatIndex);
            if(this.owner.isSeated(seatIndex) && !other.isEmpty() && other.hasMarked[2]) {
                return other;
            }
        }
        return null;
    }

    private boolean carrierFinished() {
        UnitAi carrier = this.findCarrier();
        return carrier == null ? false : carrier.dirty;
    }

    /**
     * True when any other seated player's stack is empty; the planners use it to drop commitment
     * and to limit speculative plays.
     */
    private boolean anyFinished() {
        int current = this.owner.currentSeat;
        for(int seatIndex = (current + 1) % this.owner.seatCount; seatIndex != current; seatIndex = (seatIndex + 1) % this.owner.seatCount) {
            UnitAi other = this.owner.player(seatIndex);
            if(this.owner.isSeated(seatIndex) && other.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when every seated seat other than the current one is the small or big blind seat.
     */
    private boolean allSameGroup() {
        int current = this.owner.currentSeat;
        for(int seatIndex = (current + 1) % this.owner.seatCount; seatIndex != current; seatIndex = (seatIndex + 1) % this.owner.seatCount) {
            UnitAi other = this.owner.player(seatIndex);
            if(this.owner.isSeated(seatIndex) && other.seat != this.owner.smallBlindSeat && other.seat != this.owner.bigBlindSeat) {
                return false;
            }
        }
        return true;
    }

    /**
     * A type-0 seat gets a full recomputeScore, which also sets rank; other seats only re-evaluate
     * rank, through optimizeSplit in variant 1.
     */
    public final void refresh() {
        if(this.isNewborn()) {
            this.rating = 0;
            this.recomputeScore();
        } else {
            if(Game.variant == 1) {
                this.rank = this.optimizeSplit();
            } else {
                this.rank = Table.evaluateHand(this.tileMask, this.pairFirst, this.pairSecond);
            }
        }
    }

    // Weighs every possible opposing hole-card pair as losing, tying or winning
    public final void recomputeScore() {
        int[] buckets = new int[4];
        int[] remaining = new int[4];
        int[] first = new int[5];
        int[] second = new int[5];
        if(Game.variant == 1) {
            this.rank = this.optimizeSplit();
        } else {
            this.rank = Table.evaluateHand(this.tileMask, this.pairFirst, this.pairSecond);
        }
        // remaining starts as tileMask without this seat's hole cards; each candidate pair is
        // added, evaluated and removed again.
        for(int suit = 0; suit < 4; ++suit) {
            remaining[suit] = this.tileMask[suit];
        }
        for(int index = 0; index < this.tiles.length; ++index) {
            remaining[this.tiles[index].suit] -= 1 << this.tiles[index].rank;
        }
        for(int suitA = 0; suitA < 4; ++suitA) {
            for(int rankA = 0; rankA < 13; ++rankA) {
                if((this.tileMask[suitA] >> rankA & 1) == 0) {
                    for(int suitB = suitA; suitB < 4; ++suitB) {
                        for(int rankB = 0; rankB < 13; ++rankB) {
                            // In the same suit, rankB starting at 0 is moved to rankA + 1, so each
                            // suited pair is visited once and rank 12 gets no partner; for rankA 4
                            // the loop runs 5 to 12. Other suits take every rank, and suitB starts
                            // at suitA.
                            if((suitB != suitA || rankB != 0 || (rankB = rankA + 1) != 13) && (this.tileMask[suitB] >> rankB & 1) == 0) {
                                remaining[suitA] |= 1 << rankA;
                                remaining[suitB] |= 1 << rankB;
                                // Suited holdings put the larger rank first and offsuit ones the
                                // smaller, so they index opposite sides of pairEquity's diagonal.
                                int high = rankA;
                                int low = rankB;
                                if(suitA == suitB) {
                                    if(high < low) {
                                        int swap = high;
                                        high = low;
                                        low = swap;
                                    }
                                } else if(high > low) {
                                    int swap = high;
                                    high = low;
                                    low = swap;
                                }
                                if(pairEquity[high][low] < 600) {
                                    buckets[0] += pairEquity[high][low];
                                    remaining[suitA] &= ~(1 << rankA);
                                    remaining[suitB] &= ~(1 << rankB);
                                } else {
                                    // The opponent's cards are ranked, ties go to compareKickers,
                                    // and a negative result feeds bucket 0, a positive one bucket
                                    // 2, equality bucket 1.
                                    byte handRank = Table.evaluateHand(remaining, first, second);
                                    int comparison = Table.compareRanks(handRank, this.rank);
                                    if(comparison == 0) {
                                        comparison = Table.compareKickers(first, this.pairFirst, handRank);
                                    }
                                    int bucket;
                                    if(comparison < 0) {
                                        bucket = 0;
                                    } else if(comparison > 0) {
                                        bucket = 2;
                                    } else {
                                        bucket = 1;
                                    }
                                    buckets[bucket] += pairEquity[high][low];
                                    remaining[suitA] &= ~(1 << rankA);
                                    remaining[suitB] &= ~(1 << rankB);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Bucket 0 counts fully and bucket 1 by half, per thousand of the total weight: 600, 200
        // and 200 give 700.
        this.ratio = (buckets[0] + (buckets[1] >> 1)) * 1000 / (buckets[0] + buckets[1] + buckets[2]);
        this.rating = this.ratio;
    }

    // Tries every three board cards with every two hole cards and keeps the best hand
    private byte optimizeSplit() {
        // this.rank serves as the running best; a combination replaces the saved best when it
        // ranks higher, or ranks equal and either compareKickers returns 1 or no best mask has
        // been saved yet.
        int[] trial = new int[this.tileMask.length];
        int[] best = new int[this.tileMask.length];
        for(int index = 0; index < this.tileMask.length; ++index) {
            trial[index] = 0;
        }
        int boardCount = 0;
        // Counts non-null board entries; with fewer than three no combination is tried.
        for(int index = 0; index < this.owner.board.length; ++index) {
            if(this.owner.board[index] != null) {
                ++boardCount;
            }
        }
        int[] bestFirst = new int[this.pairFirst.length];
        int[] bestSecond = new int[this.pairSecond.length];
        for(int index = 0; index < this.pairFirst.length; ++index) {
            bestFirst[index] = this.pairFirst[index];
        }
        for(int index = 0; index < this.pairSecond.length; ++index) {
            bestSecond[index] = this.pairSecond[index];
        }
        for(int boardA = 0; boardA < boardCount; ++boardA) {
            for(int boardB = boardA + 1; boardB < boardCount; ++boardB) {
                for(int boardC = boardB + 1; boardC < boardCount; ++boardC) {
                    // Bits use 1 << rank as in tileMask, and each card is cleared again after its
                    // trial, so trial is empty before the next combination.
                    trial[this.owner.board[boardA].suit] |= 1 << this.owner.board[boardA].rank;
                    trial[this.owner.board[boardB].suit] |= 1 << this.owner.board[boardB].rank;
                    trial[this.owner.board[boardC].suit] |= 1 << this.owner.board[boardC].rank;
                    for(int handA = 0; handA < this.tiles.length; ++handA) {
                        for(int handB = handA + 1; handB < this.tiles.length; ++handB) {
                            trial[this.tiles[handA].suit] |= 1 << this.tiles[handA].rank;
                            trial[this.tiles[handB].suit] |= 1 << this.tiles[handB].rank;
                            byte handRank;
                            if((handRank = Table.evaluateHand(trial, this.pairFirst, this.pairSecond)) >= this.rank) {
                                boolean better = false;
                                if(handRank == this.rank) {
                                    int comparison;
                                    if((comparison = Table.compareKickers(this.pairFirst, bestFirst, this.rank)) != 1) {
                                        for(int index = 0; index < trial.length; ++index) {
                                            if(best[index] != 0) {
                                                better = false;
                                                break;
                                            }
                                            better = true;
                                        }
                                    } else {
                                        better = true;
                                    }
                                    this.rank = handRank;
                                } else {
                                    better = true;
                                    this.rank = handRank;
                                }
                                if(better) {
                                    for(int index = 0; index < this.pairFirst.length; ++index) {
                                        bestFirst[index] = this.pairFirst[index];
                                    }
                                    for(int index = 0; index < this.pairSecond.length; ++index) {
                                        bestSecond[index] = this.pairSecond[index];
                                    }
                                    for(int index = 0; index < trial.length; ++index) {
                                        best[index] = trial[index];
                                    }
                                }
                            }
                            trial[this.tiles[handA].suit] &= ~(1 << this.tiles[handA].rank);
                            trial[this.tiles[handB].suit] &= ~(1 << this.tiles[handB].rank);
                        }
                    }
                    trial[this.owner.board[boardA].suit] &= ~(1 << this.owner.board[boardA].rank);
                    trial[this.owner.board[boardB].suit] &= ~(1 << this.owner.board[boardB].rank);
                    trial[this.owner.board[boardC].suit] &= ~(1 << this.owner.board[boardC].rank);
                }
            }
        }
        // Copies the winning kicker arrays back and re-evaluates the saved best mask, so rank
        // comes from that mask.
        if(boardCount > 0) {
            for(int index = 0; index < this.pairFirst.length; ++index) {
                this.pairFirst[index] = bestFirst[index];
            }
            for(int index = 0; index < this.pairSecond.length; ++index) {
                this.pairSecond[index] = bestSecond[index];
            }
            this.rank = Table.evaluateHand(best, this.pairFirst, this.pairSecond);
        }
        return this.rank;
    }

    private boolean allSeatsChecked() {
        return false;
    }

    /**
     * Type 1 makes isKnown true, so queueMove and dequeue never animate this seat.
     */
    public UnitAi(byte kind, Table owner, int seat) {
        this(Game.getText(122), kind, (byte)1, owner, seat);
    }

    /**
     * Card, slot, limit and mark arrays must exist before reset, which loops over all of them;
     * owner is set before setSize because setSize reads owner.simpleGraphics for non-player kinds.
     * Every seat starts with 1500 chips and state 32, set after reset writes 1.
     */
    public UnitAi(String label, byte kind, byte type, Table owner, int seat) {
        this.kind = kind;
        this.label = label;
        this.type = type;
        // Only the player's kind takes its palette span from Game; the others use -1 and 0.
        if(kind == 9) {
            this.spanEnd = Game.playerSpanEnd;
            this.spanStart = Game.playerSpanStart;
        } else {
            this.spanStart = -1;
            this.spanEnd = 0;
        }

        if(Game.variant == 0) {
            this.tiles = new Card[2];
            this.tileMask = new int[4];
            this.pairFirst = new int[5];
            this.pairSecond = new int[5];
        } else {
            this.tiles = new Card[4];
            this.tileMask = new int[4];
            this.pairFirst = new int[5];
            this.pairSecond = new int[5];
        }

        this.owner = owner;
        this.setSize(1500);
        this.slots = new byte[3];
        this.limits = new int[6];
        this.hasMarked = new boolean[6];
        this.seat = seat;
        this.reset();
        this.state = 32;
    }

    /**
     * Under full graphics the sprite is loaded once and cached in Game.characterSprites, with two
     * palettes from entries 9 + (sprite - 5) * 2 onward for sprites 5 and up; the base frame and
     * flags come from kindTable by seat, so seat must be 0 to 8. Under simple graphics the
     * player's seat gets no animation.
     */
    public final void activate() {
        if(!this.owner.simpleGraphics) {
            byte sprite = this.kind != 9 ? this.kind : Game.playerCharacter;
            if(sprite == 6) {
                sprite = 5;
            } else if(sprite == 8) {
                sprite = 7;
            }
            if(sprite >= 0) {
                if(Game.characterSprites[0 + sprite] == null) {
                    Game.openArchive("/10");
                    Game.characterSprites[0 + sprite] = new Sprite();
                    Game.characterSprites[0 + sprite].load(Game.readEntry(0 + sprite), 0);
                    if(sprite < 5) {
                        this.spanStart = -1;
                    } else {
                        int paletteOffset = (sprite - 5) * 2;
                        for(int palette = 0; palette < 2; ++palette) {
                            byte[] data = Game.readEntry(9 + paletteOffset + palette);
                            Game.characterSprites[0 + sprite].loadPalette(palette, data);
                        }
                    }
                    Game.closeArchive();
                }
                Sprite body = Game.characterSprites[0 + sprite];
                this.baseIndex = kindTable[this.seat * 2 + 0];
                this.loadTexture();
                this.link = new Animation();
                this.link.setSprite(body);
                // Loops (-1) on the seat's base frame until queueMove plays another clip.
                this.link.play(kindTable[this.seat * 2 + 0], -1);
                this.link.flags = 0;
                this.link.flags |= kindTable[this.seat * 2 + 1];
            }
        } else {
            if(this.kind == 9) {
                return;
            }
            byte sprite = this.kind != 9 ? this.kind : Game.playerCharacter;
            if(sprite == 6) {
                sprite = 5;
            } else if(sprite == 8) {
                sprite = 7;
            }
            if(sprite >= 0) {
                Sprite body = Game.simpleSprites[0 + sprite];
                this.baseIndex = 0;
                this.loadTexture();
                this.link = new Animation();
                this.link.setSprite(body);
                this.link.play(0, -1);
                this.link.flags = 0;
            }
        }
    }

    /**
     * Ensures the body sprite and, for non-player kinds, the portrait from Game.portraitIndex are
     * loaded and cached: portraits under 5 come from archive /12 by index, 5 from entry 0 of /11,
     * higher ones from entry 1. Nothing happens under simple graphics, and only the player's seat
     * gets its frame prepared with spanEnd.
     */
    public final void loadTexture() {
        if(!this.owner.simpleGraphics) {
            byte sprite = this.kind != 9 ? this.kind : Game.playerCharacter;
            // Kinds 6 and 8 share the sprites of 5 and 7, as in activate and deactivate.
            if(sprite == 6) {
                sprite = 5;
            } else if(sprite == 8) {
                sprite = 7;
            }
            if(Game.characterSprites[0 + sprite] == null) {
                Game.openArchive("/10");
                Game.characterSprites[0 + sprite] = new Sprite();
                Game.characterSprites[0 + sprite].load(Game.readEntry(0 + sprite), 0);
                if(sprite < 5) {
                    this.spanStart = -1;
                } else {
                    int paletteOffset = (sprite - 5) * 2;
                    for(int palette = 0; palette < 2; ++palette) {
                        byte[] data = Game.readEntry(9 + paletteOffset + palette);
                        Game.characterSprites[0 + sprite].loadPalette(palette, data);
                    }
                }
                Game.closeArchive();
            }
            Sprite body = Game.characterSprites[0 + sprite];
            if(this.kind != 9) {
                int portrait = Game.portraitIndex(this.kind);
                if(Game.portraitSprites[portrait] == null) {
                    Sprite created;
                    if(portrait < 5) {
                        Game.openArchive("/12");
                        created = new Sprite();
                        created.load(Game.readEntry(portrait), 0);
                        Game.prepareSprite(created, 0);
                    } else {
                        Game.openArchive("/11");
                        created = new Sprite();
                        if(portrait == 5) {
                            created.load(Game.readEntry(0), 0);
                            Game.prepareSprite(created, 0);
                        } else {
                            created.load(Game.readEntry(1), 0);
                            Game.prepareSprite(created, 0);
                        }
                    }
                    created.prepare();
                    Game.portraitSprites[portrait] = created;
                    Game.closeArchive();
                }
            }
            body.paletteIndex = this.spanStart;
            if(this.kind != 9) {
                return;
            }
            Game.prepareFrame(body, this.baseIndex, this.spanEnd);
        }
    }

    /**
     * Portraits under 5 are freed and cleared so loadTexture reloads them, while /11 portraits
     * stay cached; the nine frames from baseIndex are released, plus baseIndex under the last
     * palette when the sprite has more than one.
     */
    public final void deactivate() {
        this.link = null;
        if(!this.owner.simpleGraphics) {
            byte sprite = this.kind != 9 ? this.kind : Game.playerCharacter;
            if(sprite == 6) {
                sprite = 5;
            } else if(sprite == 8) {
                sprite = 7;
            }
            Sprite body = Game.characterSprites[0 + sprite];
            if(this.kind != 9) {
                int portrait = Game.portraitIndex(this.kind);
                if(portrait < 5) {
                    Game.releaseSprite(Game.portraitSprites[portrait], -1);
                    Game.portraitSprites[portrait] = null;
                }
            }
            body.paletteIndex = this.spanStart;
            for(int frame = 0; frame < 9; ++frame) {
                Game.releaseFrame(body, this.baseIndex + frame, this.spanEnd);
            }
            if(body.paletteCount > 1) {
                Game.releaseFrame(body, this.baseIndex, body.paletteCount - 1);
            }
        } else {
            if(this.kind == 9) {
                return;
            }
            byte sprite = this.kind != 9 ? this.kind : Game.playerCharacter;
            if(sprite == 6) {
                sprite = 5;
            } else if(sprite == 8) {
                sprite = 7;
            }
            // Under simple graphics the whole shared sprite is released for non-player kinds.
            Sprite body = Game.simpleSprites[0 + sprite];
            Game.releaseSprite(body, -1);
        }
    }

    /**
     * Clears per-hand state: no cards, kicker slots of -1 so containsTile matches nothing, no
     * limits or marks, mode and every slot 6 so hasPlan is false and advance returns false, and
     * state 1. Stack, seat and graphics are kept.
     */
    public final void reset() {
        for(int index = 0; index < this.tiles.length; ++index) {
            this.tiles[index] = null;
        }
        for(int index = 0; index < this.tileMask.length; ++index) {
            this.tileMask[index] = 0;
        }
        for(int index = 0; index < 5; ++index) {
            this.pairFirst[index] = -1;
            this.pairSecond[index] = -1;
        }
        for(int index = 0; index < 6; ++index) {
            this.limits[index] = 0;
            this.hasMarked[index] = false;
        }
        this.tileCount = 0;
        this.rank = 0;
        this.ratio = 0;
        this.spent = 0;
        this.pending = 0;
        this.taken = 0;
        this.flags = 1;
        this.state = 1;
        this.mode = 6;
        for(int index = 0; index < this.slots.length; ++index) {
            this.slots[index] = 6;
        }
        this.rating = 0;
        this.committed = false;
        this.riskFlag = false;
        this.dirty = false;
        this.updates = 0;
    }

    public final byte getMode(int index) {
        return this.slots[index];
    }

    public final void setModes(byte first, byte second, byte third) {
        this.slots[0] = first;
        this.slots[1] = second;
        this.slots[2] = third;
    }

    private boolean hasPlan() {
        if(this.slots[0] != 6) {
            return true;
        } else if(this.slots[1] != 6) {
            return true;
        } else {
            return this.slots[2] != 6;
        }
    }

    /**
     * dirty and updates change even when it returns false for mode 6 or another unknown mode. Mode
     * 1 with pending 120, stack 500 and spent 40 leaves spent 160, stack 380 and taken 120 higher.
     */
    public final boolean advance() {
        this.dirty = true;
        ++this.updates;
        switch(this.mode) {
            case 0:
            case 1:
                if(Game.variant == 1) {
                    // In variant 1 bets and raises are capped at owner.betCap(owner.capIndex());
                    // calls in mode 2 are not.
                    int cap = this.owner.betCap(this.owner.capIndex());
                    if(this.pending > cap) {
                        this.pending = cap;
                    }
                }
                this.spent += this.pending;
                this.adjustSize(-this.pending);
                this.taken += this.pending;
                break;
            case 2:
                this.spent += this.pending;
                this.adjustSize(-this.pending);
                this.taken += this.pending;
                break;
            case 3:
                break;
            case 4:
                this.state = 4;
                this.pending = 0;
                this.rank = 0;
                break;
            // The whole stack moves in and setSize(0) also refreshes the display.
            case 5:
                this.state = 2;
                this.pending = this.size;
                this.spent += this.size;
                this.setSize(0);
                this.taken += this.pending;
                break;
            default:
                return false;
        }
        return true;
    }

    public final int getSize() {
        return this.size < 0 ? 0 : this.size;
    }

    /**
     * The player's stack display updates for kind 9, opponents' only under simple graphics;
     * adjustSize changes the value without either.
     */
    public final void setSize(int size) {
        if(this.kind == 9) {
            Game.showPlayerStack(size);
        }
        if(this.kind != 9 && this.owner.simpleGraphics) {
            Game.showOpponentStack(size);
        }
        this.size = size;
    }

    public final void adjustSize(int delta) {
        this.size += delta;
    }

    public final void addPending(int delta) {
        this.pending += delta;
    }

    public final void clearTaken() {
        this.taken = 0;
    }

    /**
     * Caps the amount at the stack, sets taken, pending and spent to it rather than adding, lowers
     * the stack and updates stats and displays as setSize does: with stack 15, take(20) gives 15.
     */
    public final int take(int amount) {
        if(amount > this.getSize()) {
            amount = this.getSize();
        }
        this.taken = amount;
        this.pending = amount;
        this.adjustSize(-amount);
        if(this.kind == 9) {
            Game.addStat(0, amount);
            Game.changePlayerStack(-amount);
        }
        if(this.kind != 9 && this.owner.simpleGraphics) {
            Game.addStat(8, amount);
            Game.changeOpponentStack(-amount);
        }
        this.spent = amount;
        return amount;
    }

    public final boolean isNewborn() {
        return this.type == 0;
    }

    public final boolean isKnown() {
        return this.type == 1;
    }

    public final boolean hasPermission() {
        return (this.flags & 16) != 0;
    }

    public final void addFlag(byte flag) {
        this.flags |= flag;
    }

    public final boolean isEmpty() {
        return this.getSize() <= 0;
    }

    /**
     * advance sets state 4 on mode 4, which makes hasBlock true; reset's value 1 clears all four
     * tested bits.
     */
    public final boolean hasShield() {
        return (this.state & 8) != 0;
    }

    public final boolean hasBlock() {
        return (this.state & 4) != 0;
    }

    public final boolean hasEffect32() {
        return (this.state & 32) != 0;
    }

    public final boolean hasEffect16() {
        return (this.state & 16) != 0;
    }

    /**
     * Every card enters tileMask, but only the first tiles.length fill tiles; later cards reach
     * the mask only while tileCount keeps counting.
     */
    public final void addTile(Card card) {
        this.tileMask[card.suit] |= 1 << card.rank;
        if(this.tileCount < this.tiles.length) {
            this.tiles[this.tileCount] = card;
        }
        ++this.tileCount;
    }

    /**
     * Slot i matches when pairFirst[i] equals the rank and pairSecond[i] the suit; after reset
     * every slot is -1 and nothing matches.
     */
    public final boolean containsTile(Card card) {
        byte cardRank = card.rank;
        byte cardSuit = card.suit;
        for(int index = 0; index < 5; ++index) {
            if(cardRank == this.pairFirst[index] && cardSuit == this.pairSecond[index]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stops the current clip and plays baseIndex + offset once; dequeue plays it looped, and
     * update goes back to the base loop when a clip finishes.
     */
    public final void queueMove(int offset) {
        if(this.link != null && !this.isKnown()) {
            this.link.play(-1, -1);
            this.link.play(this.baseIndex + offset, 1);
            this.turnsWaiting = 0;
        }
    }

    public final int getTarget() {
        return this.link == null ? -1 : this.link.frame;
    }

    private void dequeue(int offset) {
        if(this.link != null && !this.isKnown()) {
            this.link.play(-1, -1);
            this.link.play(this.baseIndex + offset, -1);
            this.turnsWaiting = 0;
        }
    }

    /**
     * Moving while the frame is off base or the timer has started.
     */
    public final boolean isMoving() {
        return this.link != null && (this.link.frame != this.baseIndex || this.turnsWaiting != 0);
    }

    /**
     * swap selects the sprite's last palette, otherwise spanEnd. While moving and not paused,
     * elapsed time accumulates until it reaches the clip length, then the clip steps by
     * Game.animationStep; a finished clip returns to the base loop and calls
     * Game.onAnimationEnd(0).
     */
    public final void update(int x, int y, int elapsed, boolean swap) {
        if(this.link == null) {
            return;
        }
        this.link.sprite.paletteIndex = this.spanStart;
        if(swap) {
            this.link.sprite.selectPalette(this.link.sprite.paletteCount - 1);
        } else {
            this.link.sprite.selectPalette(this.spanEnd);
        }
        this.link.draw(x, y);
        if(this.isMoving() && !Game.paused) {
            this.turnsWaiting += elapsed;
            if(this.turnsWaiting >= this.link.length()) {
                this.link.step(Game.animationStep);
            }
        }
        this.link.update();
        if(this.link.isFinished()) {
            this.dequeue(0);
            Game.onAnimationEnd(0);
        }
    }

    /**
     * Ids 1 to 6 are always valid, 9 only when Game.options[4] is not 1 or the top byte of the
     * active save slot's first word is zero, and every other id is invalid.
     */
    public static boolean isValidId(int id) {
        return id == 1 || id == 3 || id == 2 || id == 4 || id == 5 || id == 6 || id == 6 || id == 9 && (Game.options[4] != 1 || (Game.saveSlots[Game.activeSlot][0] & -16777216) >> 24 == 0);
    }
}
