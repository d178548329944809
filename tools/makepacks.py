#!/usr/bin/env python3
"""Writes the resource packs that GameCanvas reads ("/0" "/1" "/2" "/3" "/6" "/cl") into
src/main/resources: placeholder texts, the computer player's tables, blank art, preset deals.

Pack file (GameCanvas.loadResource): u16 LE count N, N u32 LE offsets, entries back to back;
entry i = bytes [off[i], off[i+1]), so a pack holds N - 1 entries.
Sprite entry (Sprite2 loaders), big-endian: u16 frame count F, F x (u16 width, u16 height),
then if F > 0 one PNG with the frames side by side, left to right, top-aligned.

Values of the static final tables (resource entries, frames, text ids) are read from the
"static final" lines of GameCanvas.java, else from /tmp/merge/finals_*.txt, else the defaults below.
Usage: python3 tools/makepacks.py [output dir]
"""
import ast
import os
import random
import re
import struct
import sys
import zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = sys.argv[1] if len(sys.argv) > 1 else os.path.join(ROOT, "src", "main", "resources")
FINALS = ["/tmp/merge/finals_menu.txt", "/tmp/merge/finals_game.txt",
          os.path.join(ROOT, "src", "main", "java", "GameCanvas.java")]

# ---------------------------------------------------------------- finals

DEFAULTS = {
    "faceResources": [2, 3, 4, 5, 6, 7, 8],          # "/3" entries (0 and 1 are taken)
    "portraitResources": [0, 1, 2, 3, 4, 5, 6],      # "/6" entries
    "seatResources": [14, 15, 16, 17, 18, 19, 20],   # "/2" entries (0..5, 11..13 are taken)
    "goodMoves": [3, 4, 5, 6, 7, 8, 9],              # face animation sequences (Sprite2: seq s = frame s)
    "badMoves": [10, 11, 12, 14, 15],
    "COMMUNAL_CARD": [16, 16, 16, 16, 16],           # "/2"#0 frames of the duel table's cards
    "COMMUNAL_CARD_OFF": [17, 17, 17, 17, 17],
    "hitXs": [16, 16, 16, 16, 16],
}
# tables whose values are text ids of "/0"#0
TEXT_TABLES = ["nameTextIds", "descriptionTextIds", "variants", "blinkTextIds", "edgeOffsets",
               "levelIds", "comboNameIds", "menuTextIds", "effectIds", "hudLayout", "cursorData2",
               "keyPairs", "musicIds", "menuIds", "navLeft", "altTileIds", "codeTable",
               "leftEdges", "rightEdges", "gridLayout", "mMenuItem", "itemIds"]


def read_finals():
    found = {}
    text_ids = set()
    for path in FINALS:
        if not os.path.exists(path):
            continue
        src = open(path, encoding="utf-8").read()
        if path.endswith(".java"):
            src = "\n".join(l for l in src.splitlines() if "static final" in l)
        for line in src.splitlines():
            if re.match(r"\s*text\s*ids?\s*[:=]", line, re.I):
                text_ids.update(int(v) for v in re.findall(r"-?\d+", line.split(":", 1)[-1]))
        for m in re.finditer(r"\b([A-Za-z_]\w*)\s*(?:\[\s*\]\s*)*=\s*(\{[^;]*\}|-?\d+)", src):
            try:
                found[m.group(1)] = ast.literal_eval(m.group(2).replace("{", "[").replace("}", "]"))
            except (ValueError, SyntaxError):
                pass
    return found, text_ids


def flat(v):
    if isinstance(v, list):
        for x in v:
            yield from flat(x)
    else:
        yield v


FOUND, EXTRA_TEXT_IDS = read_finals()


def table(name):
    return FOUND.get(name, DEFAULTS.get(name))

# ---------------------------------------------------------------- bytes


def pack(entries):
    """entries: list of bytes (b"" = empty entry, read back as null)."""
    n = len(entries) + 1
    off = 2 + 4 * n
    offsets = []
    for e in entries:
        offsets.append(off)
        off += len(e)
    offsets.append(off)
    return struct.pack("<H", n) + b"".join(struct.pack("<I", o) for o in offsets) + b"".join(entries)


def png(w, h, fill):
    """fill(x, y) -> (r, g, b, a); RGBA, 8 bits per channel."""
    rows = b"".join(b"\0" + b"".join(bytes(fill(x, y)) for x in range(w)) for y in range(h))

    def chunk(kind, data):
        return (struct.pack(">I", len(data)) + kind + data
                + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows, 9)) + chunk(b"IEND", b""))


def image(w, h, rgb):
    return png(w, h, lambda x, y: rgb + (255,))


def sprite(sizes, rgb, alpha=255):
    """sizes: list of (w, h), one per frame; every frame a plain rgb block."""
    head = struct.pack(">H", len(sizes)) + b"".join(struct.pack(">HH", w, h) for w, h in sizes)
    if not sizes:
        return head
    lefts = [sum(w for w, _ in sizes[:i]) for i in range(len(sizes) + 1)]
    heights = [h for _, h in sizes]

    def fill(x, y):
        i = max(j for j in range(len(sizes)) if lefts[j] <= x)
        return rgb + (alpha if y < heights[i] else 0,)
    return head + png(lefts[-1], max(heights), fill)


def ints(values):
    return b"".join(struct.pack(">i", v) for v in values)

# ---------------------------------------------------------------- "/0": texts and AI tables

# text id -> number of values formatString puts in (one "%s" slot each)
SLOTS = {126: 1, 128: 2, 129: 2, 132: 2, 137: 1, 138: 1, 140: 1, 191: 1, 203: 2, 204: 1,
         267: 3, 268: 2, 305: 1, 314: 3, 315: 1}
# highest text id the code reads itself (help pages 317..341, menu entries 345, 346, 348, 349)
MAX_TEXT_ID = 349


def texts():
    ids = set(EXTRA_TEXT_IDS)
    for name in TEXT_TABLES:
        if name in FOUND:
            ids.update(v for v in flat(FOUND[name]) if isinstance(v, int))
    count = max([MAX_TEXT_ID] + list(ids)) + 1
    return b"".join(("T%d" % i + " %s" * SLOTS.get(i, 0)).encode("utf-8") + b"\0"
                    for i in range(count)), count


CONTRACTS = 7  # AI types 0..6 (type 6 is re-drawn as 0..4 before any table is read)


def rows(width, row):
    """Flat table read as t[t[0] * contract + k + 2]: width, row count, then one row per type."""
    return [width, CONTRACTS] + row * CONTRACTS


def pair_table():
    """Pre-flop strength of two hole cards, 1024 = 1.0; suited at [hi][lo], offsuit at [lo][hi]."""
    t = [13, 13] + [0] * 169
    for a in range(13):
        for b in range(13):
            hi, lo = max(a, b), min(a, b)
            if a == b:
                v = 0.50 + 0.035 * a
            else:
                v = 0.30 + 0.022 * hi + 0.010 * lo + (0.03 if a > b else 0) + (0.02 if hi - lo == 1 else 0)
            t[2 + 13 * a + b] = int(v * 1024)
    return t


# cumulative cut-offs per action kind (slots 0..4), slot 5 unused, slot 6 = range of the draw
AI_TABLES = [
    [8] * CONTRACTS,                           # text1  penaltyTable: bluff factor (percent)
    [100] * CONTRACTS,                         # text2  reserveTable: threshold cut when pressed
    [100] * CONTRACTS,                         # text3  shiftTable: same, pre-flop
    rows(7, [5, 5, 8, 8, 8, 0, 100]),          # text4  minimalTable
    rows(4, [870, 700, 550, 400]),             # text5  valueTable: band limits after the flop
    rows(7, [50, 50, 60, 62, 62, 0, 100]),     # text6  weakTable
    rows(7, [30, 30, 35, 35, 35, 0, 100]),     # text7  lightTable
    rows(7, [30, 31, 60, 80, 90, 0, 100]),     # text8  mediumTable
    rows(7, [20, 22, 45, 70, 100, 0, 100]),    # text9  strongTable
    rows(7, [45, 45, 70, 80, 82, 0, 100]),     # text10 moderateTable
    rows(4, [750, 620, 520, 420]),             # text11 alternateTable: band limits pre-flop
    rows(4, [256, 512, 1024, 3072]),           # text12 lowThresholds: pot share per strength band
    pair_table(),                              # text13 pairTable
    [4096] * CONTRACTS,                        # text14 limitTable (4.0)
    [2048] * CONTRACTS,                        # text15 riskTable (2.0)
    [0x20000000] * CONTRACTS,                  # text16 randomTable (vs full int range: 25%)
    [13, 13] + [10] * 169,                     # text17 cardTable: opponent hand weights
]

# ---------------------------------------------------------------- "/cl": preset deals


def best_of(cards):
    """cards: 5 (rank, suit). Returns (category, ranks[5], suits[5]) in GameCanvas's slot layout."""
    ranks = sorted((r for r, _ in cards), reverse=True)
    suit_of = {}
    for r, s in cards:
        suit_of.setdefault(r, []).append(s)
    counts = sorted(((len(v), r) for r, v in suit_of.items()), reverse=True)
    flush = len(set(s for _, s in cards)) == 1
    distinct = sorted(suit_of, reverse=True)
    top = None
    if len(distinct) == 5:
        if distinct[0] - distinct[4] == 4:
            top = distinct[0]
        elif distinct == [12, 3, 2, 1, 0]:
            top = 3
    pref = [1, 0, 3, 2]

    def pair_suits(r):
        return sorted(suit_of[r], key=pref.index)
    if top is not None:
        rr = [top - i for i in range(4)] + [12 if top == 3 else top - 4]
        return (9 if flush else 5), rr, [suit_of[r][0] for r in rr]
    if counts[0][0] == 4:
        q, k = counts[0][1], counts[1][1]
        return 8, [q] * 4 + [k], [0, 1, 2, 3, suit_of[k][0]]
    if counts[0][0] == 3:
        t = counts[0][1]
        ts = sorted(suit_of[t])
        if counts[1][0] == 2:
            p = counts[1][1]
            return 7, [t] * 3 + [p] * 2, ts + sorted(suit_of[p])
        k = [r for r in distinct if r != t]
        return 4, [t] * 3 + k, ts + [suit_of[r][0] for r in k]
    if flush:
        return 6, ranks, [cards[0][1]] * 5
    if counts[0][0] == 2 and counts[1][0] == 2:
        h1, h2 = counts[0][1], counts[1][1]
        k = counts[2][1]
        return 3, [h1, h1, h2, h2, k], pair_suits(h1) + pair_suits(h2) + [suit_of[k][0]]
    if counts[0][0] == 2:
        p = counts[0][1]
        k = [r for r in distinct if r != p]
        return 2, [p, p] + k, pair_suits(p) + [suit_of[r][0] for r in k]
    return 1, ranks, [suit_of[r][0] for r in ranks]


# which slots compareHandRanks looks at, per category
CMP = {9: [0, 1, 2, 3, 4], 6: [0, 1, 2, 3, 4], 5: [0, 1, 2, 3, 4], 1: [0, 1, 2, 3, 4],
       8: [0, 4], 7: [0, 3], 4: [0, 3, 4], 3: [0, 2, 4], 2: [0, 2, 3, 4]}


def key(hand):
    cat, rr, _ = hand
    return (cat, [rr[i] for i in CMP[cat]])


def omaha_best(hole, board):
    """Best hand from exactly two of the four hole cards and three board cards."""
    best = None
    for i in range(4):
        for j in range(i + 1, 4):
            for a in range(len(board)):
                for b in range(a + 1, len(board)):
                    for c in range(b + 1, len(board)):
                        h = best_of([hole[i], hole[j], board[a], board[b], board[c]])
                        if best is None or key(h) > key(best):
                            best = h
    return best


def card(rank, suit):
    return suit << 4 | rank


def deals(count=80):
    """count x 115 bytes: 5 rows of (4 hole cards, 3 x (5 best-hand cards, category) for
    flop/turn/river), then 5 board cards. A card byte is suit << 4 | rank."""
    rnd = random.Random(2024)
    out = b""
    for _ in range(count):
        deck = [(r, s) for s in range(4) for r in range(13)]
        rnd.shuffle(deck)
        holes = [deck[4 * i:4 * i + 4] for i in range(5)]
        board = deck[20:25]
        for hole in holes:
            out += bytes(card(r, s) for r, s in hole)
            for street in (3, 4, 5):
                cat, rr, ss = omaha_best(hole, board[:street])
                out += bytes(card(r, s) for r, s in zip(rr, ss)) + bytes([cat])
        out += bytes(card(r, s) for r, s in board)
    return out

# ---------------------------------------------------------------- art


def n_frames(minimum, *tables):
    vals = [v for t in tables for v in flat(table(t)) if isinstance(v, int)]
    return max([minimum - 1] + vals) + 1


CARD = (14, 22)          # table cards step 15 px, cell 15 x 22
DUEL_CARD = (20, 17)     # duel table cards step 22 px, clip 22 x 17


def pack1():
    arrows = [(7, 9)] * 31                                   # largeFont frames 28 (left), 30 (right)
    return [
        sprite([], (0, 0, 0)),                               # 0 smallFont: system font, no frames
        sprite(arrows, (255, 220, 0)),                       # 1 largeFont
        image(128, 160, (24, 40, 72)),                       # 2 background (centred on screen)
        sprite([(128, 160)], (16, 24, 64)),                  # 3 endPanel: menu backdrop
        b"",                                                 # 4 unused
        image(30, 7, (96, 160, 255)),                        # 5 menu bar (drawBar)
        sprite([(10, 8)] * 5, (200, 200, 200)),              # 6 soft-key icons at y 152
    ]


def pack2():
    entries = [
        sprite([CARD if f < 16 else DUEL_CARD
                for f in range(n_frames(16, "COMMUNAL_CARD", "COMMUNAL_CARD_OFF", "hitXs"))],
               (240, 240, 230)),                             # 0 cards: 0..5 deal animation, 13 lit, 14 dim, 15 hidden
        sprite([(20, 10)] * 3 + [(10, 12), (10, 7), (10, 6)], (220, 180, 40)),  # 1 chips, bets
        sprite([(57, 34)], (40, 40, 90)),                    # 2 action panel (drawRegion at 28,144)
        sprite([(12, 8)] * 3 + [(8, 6)] * 7 + [(9, 9), (8, 8)], (250, 120, 40)),  # 3 badges, 10 turn, 11 bubble
        sprite([(6, 7)] * 13, (200, 30, 30)),                # 4 suit icons (13 frames: callers also pass ranks)
        sprite([(6, 8)] * 13, (20, 20, 20)),                 # 5 rank glyphs
    ]
    seat = sprite([(24, 24)], (150, 110, 80))
    ids = list(table("seatResources")) + [11]
    entries += [b""] * (max(ids + [13]) + 1 - len(entries))
    for i in ids:
        entries[i] = seat                                    # seat sprites, 11 = human seat
    entries[12] = sprite([(128, 39)], (20, 110, 50))         # table, top half
    entries[13] = sprite([(128, 39)], (20, 100, 45))         # table, lower half (drawn flipped)
    return entries


def pack3():
    marks = [(8, 8)] * 9 + [(8, 5)] * 2 + [(5, 7)] * 2       # 5, 6 duel cursors; 9, 10 up/down; 11, 12 left/right
    entries = [sprite(marks, (255, 255, 255)),
               sprite([(128, 125)], (60, 20, 20))]           # 1 duel background
    face = sprite([(20, 26)] * n_frames(14, "goodMoves", "badMoves"), (230, 190, 150))
    ids = list(table("faceResources"))
    entries += [b""] * (max(ids) + 1 - len(entries))
    for i in ids:
        entries[i] = face
    return entries


def pack6():
    ids = list(table("portraitResources"))
    entries = [b""] * (max(ids) + 1)
    for i in ids:
        entries[i] = sprite([(20, 15)], (210, 170, 140))     # speaker portrait in the 16 px strip
    return entries


def main():
    os.makedirs(OUT, exist_ok=True)
    text, count = texts()
    packs = {
        "0": [text] + [ints(t) for t in AI_TABLES],
        "1": pack1(), "2": pack2(), "3": pack3(), "6": pack6(),
    }
    for name, entries in packs.items():
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(pack(entries))
    with open(os.path.join(OUT, "cl"), "wb") as f:
        f.write(deals())
    print("texts: %d, packs written to %s" % (count, OUT))


if __name__ == "__main__":
    main()
