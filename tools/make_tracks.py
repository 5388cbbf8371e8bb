"""Writes the track data."""
import math
import os

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")

# One closed circuit per group k (tracks 2k and 2k + 1): grid size (rows, cols), start cell
# (row, col) and the moves from it (R col+1, L col-1, U row+1, D row-1), then the cells that get
# a ramp (type 6), spectators (type 7) or only scenery (type 9).
CIRCUITS = [
    dict(size=(3, 6), start=(0, 2), moves="RRRUULLLLLDDRR",
         ramp=[(2, 3)], crowd=[(0, 4), (2, 1)], scenery=[(1, 2), (1, 3)]),
    dict(size=(3, 5), start=(0, 1), moves="RRRULLULLDDR",
         ramp=[(0, 3)], crowd=[(2, 1)], scenery=[(1, 1), (2, 4)]),
    dict(size=(3, 5), start=(0, 1), moves="RRRUULDLLULDDR",
         ramp=[(0, 3)], crowd=[(1, 2)], scenery=[(2, 2)]),
    dict(size=(4, 5), start=(0, 1), moves="RRRUUULLDLDLDR",
         ramp=[(0, 3)], crowd=[(3, 3)], scenery=[(1, 3), (3, 0)]),
    dict(size=(5, 5), start=(0, 1), moves="RRRUULUULLDDLDDR",
         ramp=[(0, 3)], crowd=[(4, 2)], scenery=[(2, 2), (1, 2)]),
]

MOVE = {"R": (0, 1), "L": (0, -1), "U": (1, 0), "D": (-1, 0)}  # (row, col) steps
OPPOSITE = {"R": "L", "L": "R", "U": "D", "D": "U"}
# Segment type of a cell joining two sides (sorted letters), and the side its sign +1 leaves by.
JOIN = {"DU": 0, "LU": 1, "DL": 2, "DR": 3, "RU": 4, "LR": 5}
SIDES = {t: s for s, t in JOIN.items()}
SIDES.update({6: "LR", 7: "LR", 8: "LR", 9: ""})
PLUS_EXIT = "UUDRRR"
# The side each direction code leads to, as the game steps it.
STEP = {-2: "L", -3: "L", -6: "L", -1: "D", -4: "D", 3: "D", 1: "U", 2: "U", -5: "U",
        4: "R", 5: "R", 6: "R"}
CORNER = {1: (0, 8), 2: (0, 0), 3: (8, 0), 4: (8, 8)}  # corner point P as (x = col, y = row)


def build(c):
    rows, cols = c["size"]
    grid = [[-1] * cols for _ in range(rows)]
    dirs = [[0] * cols for _ in range(rows)]
    moves, (r, col), loop = c["moves"], c["start"], []
    for i, m in enumerate(moves):
        t = JOIN["".join(sorted(OPPOSITE[moves[i - 1]] + m))]
        grid[r][col], dirs[r][col] = t, 1 if m == PLUS_EXIT[t] else -1
        loop.append((r, col))
        r, col = r + MOVE[m][0], col + MOVE[m][1]
    assert (r, col) == c["start"] and len(set(loop)) == len(loop)
    assert rows <= 7 and cols <= 8 and 10 <= len(loop) <= 16
    sr, sc = c["start"]
    assert sr == 0 and grid[sr][sc] == 5 and dirs[sr][sc] == 1
    grid[sr][sc] = 8
    for key, t in (("ramp", 6), ("crowd", 7)):
        for r, col in c[key]:
            assert grid[r][col] == 5 and (r, col) not in (loop[1], loop[-1])
            grid[r][col] = t
    for r, col in c["scenery"]:
        assert grid[r][col] == -1
        grid[r][col] = 9
    assert walk(grid, dirs, c["start"], 1) == loop
    assert walk(grid, dirs, c["start"], -1) == loop[:1] + loop[:0:-1]
    return grid, dirs, loop


def walk(grid, dirs, start, flip):
    """The cells met following the direction codes from the start until it comes back."""
    seen, (r, c) = [], start
    while True:
        assert (r, c) not in seen
        seen.append((r, c))
        code = min(grid[r][c] + 1, 6) * dirs[r][c] * flip
        r, c = r + MOVE[STEP[code]][0], c + MOVE[STEP[code]][1]
        assert 0 <= r < len(grid) and 0 <= c < len(grid[0]) and grid[r][c] not in (-1, 9)
        if (r, c) == start:
            return seen


def segment(t):
    s = [[0] * 8 for _ in range(8)]
    if t in (0, 5, 6, 7, 8):
        for r in range(8):
            for c in range(8):
                s[r][c] = 1 if 2 <= r <= 5 else 2 if r in (1, 6) else 0
        if t == 7:
            for c in range(8):
                s[0][c] = s[7][c] = 21 + c % 2
        else:
            s[0][1] = s[7][5] = 24
            s[0][6] = 23
        for r in range(2, 6):
            if t == 6:
                s[r][3:6] = [15, 16, 17]
            if t == 8:
                s[r][3] = 25
        if t == 0:
            s = [[3 if s[c][r] == 2 else s[c][r] for c in range(8)] for r in range(8)]
    elif t <= 4:
        px, py = CORNER[t]
        for r in range(8):
            for c in range(8):
                d = math.hypot(c + 0.5 - px, r + 0.5 - py)
                s[r][c] = 1 if 2 <= d < 6 else 4 if 1 <= d < 7 else 0
        fr, fc = (0 if py else 7), (0 if px else 7)  # the sub-cell farthest from P
        s[fr][fc] = s[fr][1 if fc == 0 else 6] = 24
    else:
        for r, c in ((1, 2), (2, 6), (5, 1), (6, 5)):
            s[r][c] = 24
        for r, c in ((4, 3), (1, 6)):
            s[r][c] = 23
    for side in "LRDU":
        edge = {"L": [row[0] for row in s], "R": [row[7] for row in s], "D": s[0], "U": s[7]}[side]
        road = [i for i, v in enumerate(edge) if v in (1, 15, 16, 17, 25)]
        assert road == ([2, 3, 4, 5] if side in SIDES[t] else []), (t, side)
    return s


def heading(vx, vy):
    return int(math.floor(math.degrees(math.atan2(vy, vx)) / 15 + 0.5)) % 24


def movement(t, sign):
    out = [[0] * 8 for _ in range(8)]
    for r in range(8):
        for c in range(8):
            if t in (0, 5):
                h = (6 if t == 0 else 0) + (0 if sign > 0 else 12)
                across = c if t == 0 else r
                if across < 2 or across > 5:
                    centre = (0 if t == 0 else 6) + (0 if across < 2 else 12)
                    h = (h + (2 if (centre - h) % 24 == 6 else -2)) % 24
                out[r][c] = (100 << 8) | h
            else:
                px, py = CORNER[t]
                entry = SIDES[t].replace(PLUS_EXIT[t], "")
                mx = MOVE[OPPOSITE[entry]][1] + MOVE[PLUS_EXIT[t]][1]
                my = MOVE[OPPOSITE[entry]][0] + MOVE[PLUS_EXIT[t]][0]
                turn = sign * (1 if (4 - px) * my - (4 - py) * mx > 0 else -1)
                x, y = c + 0.5 - px, r + 0.5 - py
                d = math.hypot(x, y)
                rx, ry = x / d, y / d
                k = (4 - d) * 0.35
                out[r][c] = (75 << 8) | heading(-ry * turn + rx * k, rx * turn + ry * k)
    return out


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(bytes(data))


def main():
    os.makedirs(OUT, exist_ok=True)
    chars = {-1: ".", 0: "|", 1: "+", 2: "+", 3: "+", 4: "+", 5: "-", 6: "r", 7: "s", 8: "S", 9: "*"}
    for k, c in enumerate(CIRCUITS):
        grid, dirs, loop = build(c)
        for name, g in (("map", grid), ("dir", dirs)):
            write("%s%d.bin" % (name, k), [len(g), len(g[0])] + [v & 0xFF for row in g for v in row])
        print("circuit %d (tracks %d, %d): %d cells, start %s" % (k, 2 * k, 2 * k + 1, len(loop), c["start"]))
        for row in reversed(grid):
            print("  " + "".join(chars[v] for v in row))
    for t in range(10):
        write("area%d.seg" % t, [v for row in segment(t) for v in row])
    for t in range(6):
        for name, sign in (("area%d.mov", 1), ("area_m%d.mov", -1)):
            write(name % t, [b for row in movement(t, sign) for v in row for b in (0, v >> 8, v & 0xFF)])
    write("height_maps.bin", [0 if x % 2 == 0 else 6 - r // 2
                              for _ in range(13) for r in range(4) for x in range(8)])


if __name__ == "__main__":
    main()
