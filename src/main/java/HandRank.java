/**
 * One seat's hand at the showdown: the seat index, the hand category (Player.comboType, 1 high
 * card .. 9 straight flush) and the five ranks that decide ties (Player.cards).
 */
public final class HandRank {
    byte seat;
    byte comboType;
    int[] cards;
}
