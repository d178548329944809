/**
 * An evaluator written apart from the game's, to check its showdowns. A card is rank 0..12
 * (2..ace) and suit 0..3. A value orders hands: category (1 high card .. 9 straight flush, as
 * the game numbers them) in the top bits, then the ranks that break ties.
 */
final class HandValues {

    private HandValues() {
    }

    /** Value of exactly five cards. */
    static int five(int[] r, int[] s) {
        int[] count = new int[13];
        boolean flush = true;
        for (int i = 0; i < 5; i++) {
            count[r[i]]++;
            flush &= s[i] == s[0];
        }
        int top = -1;
        for (int hi = 12; hi >= 4 && top < 0; hi--) {
            boolean run = true;
            for (int k = 0; k < 5; k++) {
                run &= count[hi - k] == 1;
            }
            if (run) {
                top = hi;
            }
        }
        if (top < 0 && count[12] == 1 && count[0] == 1 && count[1] == 1 && count[2] == 1 && count[3] == 1) {
            top = 3;
        }
        // Ranks ordered by how often they occur, then by rank.
        int[] order = new int[5];
        int n = 0;
        for (int c = 4; c >= 1; c--) {
            for (int rank = 12; rank >= 0; rank--) {
                if (count[rank] == c) {
                    order[n++] = rank;
                }
            }
        }
        int category;
        if (top >= 0) {
            category = flush ? 9 : 5;
            order = new int[] {top, 0, 0, 0, 0};
        } else if (flush) {
            category = 6;
        } else if (count[order[0]] == 4) {
            category = 8;
        } else if (count[order[0]] == 3) {
            category = count[order[1]] == 2 ? 7 : 4;
        } else if (count[order[0]] == 2) {
            category = count[order[1]] == 2 ? 3 : 2;
        } else {
            category = 1;
        }
        int value = category;
        for (int i = 0; i < 5; i++) {
            value = value * 16 + order[i];
        }
        return value;
    }

    static int category(int value) {
        return value >> 20;
    }

    /** Best value of any five of the given cards. */
    static int best(int[] r, int[] s) {
        int best = 0;
        for (int mask = 0; mask < 1 << r.length; mask++) {
            if (Integer.bitCount(mask) == 5) {
                int[] fr = new int[5];
                int[] fs = new int[5];
                int k = 0;
                for (int i = 0; i < r.length; i++) {
                    if ((mask >> i & 1) != 0) {
                        fr[k] = r[i];
                        fs[k++] = s[i];
                    }
                }
                best = Math.max(best, five(fr, fs));
            }
        }
        return best;
    }

    /** Best value using exactly two of the hole cards and three of the board. */
    static int bestTwoPlusThree(int[] hr, int[] hs, int[] br, int[] bs) {
        int best = 0;
        for (int a = 0; a < hr.length; a++) {
            for (int b = a + 1; b < hr.length; b++) {
                for (int x = 0; x < 5; x++) {
                    for (int y = x + 1; y < 5; y++) {
                        for (int z = y + 1; z < 5; z++) {
                            best = Math.max(best, five(new int[] {hr[a], hr[b], br[x], br[y], br[z]},
                                    new int[] {hs[a], hs[b], bs[x], bs[y], bs[z]}));
                        }
                    }
                }
            }
        }
        return best;
    }
}
