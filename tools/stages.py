#!/usr/bin/env python3
"""Writes the on-foot stage file src/main/resources/r/131083 and the placeholder sprite banks
(src/main/resources/r/327680+n, n = 600..622) that GameStats draws through TileMap.

Stage file (read like the level file 131079): u8 count; s32 rel[count], where rel[s] is the
distance from the end of entry s to stage s's record (0 for drive stages, which have no record);
then the records:
  u8 cols, rows, groundTile
  u8 regionCount; per region: u8 col, row, width, depth, levels, floorTile, backWallTile,
      frontWallTile, roofDef, doorCount, doorCount x (u8 col, row)
  u8 playerCol, playerRow, playerHealth
  u8 exitCol, exitRow
  u8 objectCount; per object: u8 kind, col, row   (kind 1 = guard, 19/20/21 = item)

Every stage is checked before it is written: the start is out of sight, each guard can be shot
down from a cell it cannot see (player range 6, guard sight 5, both with a clear line), and then
every item and the exit are reachable. Run from anywhere: python3 tools/stages.py
"""
import os
import random
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'r')

STAGE_FILE = 131083
ONFOOT = [0, 1, 3, 5, 7, 8, 9, 11, 12, 14, 16, 18, 19, 22, 23, 24, 26, 27, 28, 29]
GROUND, FLOOR, BACK_WALL, FRONT_WALL = 0, 1, 3, 4
GUARD = 1
HEALTH = 10
SIGHT2 = 25   # guard sight, squared cells
RANGE2 = 36   # player range, squared cells

# Hand-made endings: short and winnable. Same shape as a generated stage.
ENDINGS = {
    27: dict(size=10, rooms=[(4, 4, 4, 4, [(4, 6)])], start=(1, 1), exit=(8, 1),
             guards=[(1, 8)], items=[(19, 3, 1), (20, 5, 5), (21, 6, 6)]),
    28: dict(size=10, rooms=[(4, 4, 5, 4, [(6, 4)])], start=(1, 1), exit=(8, 1),
             guards=[(1, 8)], items=[(19, 3, 1), (19, 6, 6), (20, 2, 5)]),
    29: dict(size=10, rooms=[(3, 4, 5, 5, [(3, 6)])], start=(1, 1), exit=(8, 1),
             guards=[(1, 9)], items=[(19, 3, 1), (20, 5, 6), (21, 6, 7), (21, 8, 8)]),
}


def tdiv(a, b):
    q = abs(a) // abs(b)
    return q if (a >= 0) == (b > 0) else -q


class Stage:
    def __init__(self, size, rooms, start, exit, guards, items):
        self.cols = self.rows = size
        self.rooms = rooms          # (col, row, w, d, [doors])
        self.start = start
        self.exit = exit
        self.guards = guards
        self.items = items          # (kind, col, row)
        self.walls = set()
        self.inside = set()
        for (c, r, w, d, doors) in rooms:
            for x in range(c, c + w):
                for y in range(r, r + d):
                    if x in (c, c + w - 1) or y in (r, r + d - 1):
                        self.walls.add((x, y))
                    else:
                        self.inside.add((x, y))
            for door in doors:
                self.walls.discard(door)

    def clear_line(self, a, b):
        """GameStats.clearLine: the cells between the two cell centres hold no wall."""
        dc, dr = b[0] - a[0], b[1] - a[1]
        n = max(abs(dc), abs(dr))
        for i in range(1, n):
            c = ((a[0] << 16) + 0x8000 + tdiv((dc << 16) * i, n)) >> 16
            r = ((a[1] << 16) + 0x8000 + tdiv((dr << 16) * i, n)) >> 16
            if (c, r) in self.walls:
                return False
        return True

    def sees(self, g, p, reach2):
        return (g[0] - p[0]) ** 2 + (g[1] - p[1]) ** 2 <= reach2 and self.clear_line(g, p)

    def free(self, p, alive):
        return (0 <= p[0] < self.cols and 0 <= p[1] < self.rows
                and p not in self.walls and p not in alive)

    def reach(self, pos, alive):
        seen = set([pos])
        todo = [pos]
        while todo:
            c, r = todo.pop()
            for n in ((c + 1, r), (c - 1, r), (c, r + 1), (c, r - 1)):
                if n in seen or not self.free(n, alive):
                    continue
                if any(self.sees(g, n, SIGHT2) for g in alive):
                    continue
                seen.add(n)
                todo.append(n)
        return seen

    def check(self):
        """True when the stage can be cleared without an alarm."""
        cells = [self.start, self.exit] + self.guards + [(c, r) for (k, c, r) in self.items]
        if len(set(cells)) != len(cells):
            return False
        if any(p in self.walls or not self.free(p, ()) for p in cells):
            return False
        alive = list(self.guards)
        pos = self.start
        if any(self.sees(g, pos, SIGHT2) for g in alive):
            return False
        while alive:
            area = self.reach(pos, alive)
            shot = None
            for p in sorted(area):
                near = [g for g in alive if self.sees(p, g, RANGE2)]
                if near:
                    near.sort(key=lambda g: (g[0] - p[0]) ** 2 + (g[1] - p[1]) ** 2)
                    shot = (p, near[0])
                    break
            if shot is None:
                return False
            pos = shot[0]
            alive.remove(shot[1])
        area = self.reach(pos, [])
        return all(p in area for p in cells if p not in self.guards)

    def record(self):
        b = [self.cols, self.rows, GROUND, len(self.rooms)]
        for (c, r, w, d, doors) in self.rooms:
            b += [c, r, w, d, 1, FLOOR, BACK_WALL, FRONT_WALL, 0, len(doors)]
            for door in doors:
                b += list(door)
        b += [self.start[0], self.start[1], HEALTH, self.exit[0], self.exit[1]]
        objs = [(GUARD, c, r) for (c, r) in self.guards] + list(self.items)
        b.append(len(objs))
        for o in objs:
            b += list(o)
        return bytes(b)


def generate(stage, order):
    """A random stage from a fixed seed: 2-4 rooms with doorways, 2-3 guards, 3-6 items."""
    rng = random.Random(7919 * stage + 11)
    size = 14 + 2 * (order % 3)
    nrooms = 2 + order % 3
    nguards = 3 if order % 2 == 0 else 2
    kinds = [19, 19] + [20] * (1 + order % 2) + [21] * (order % 3)
    while True:
        rooms = []
        taken = set()
        for _ in range(200):
            if len(rooms) == nrooms:
                break
            w, d = rng.randint(4, 6), rng.randint(4, 6)
            c, r = rng.randint(2, size - w - 1), rng.randint(2, size - d - 1)
            box = set((x, y) for x in range(c - 1, c + w + 1) for y in range(r - 1, r + d + 1))
            if box & taken:
                continue
            taken |= box
            sides = ([(x, r) for x in range(c + 1, c + w - 1)] + [(x, r + d - 1) for x in range(c + 1, c + w - 1)]
                     + [(c, y) for y in range(r + 1, r + d - 1)] + [(c + w - 1, y) for y in range(r + 1, r + d - 1)])
            doors = rng.sample(sides, rng.randint(1, 2))
            rooms.append((c, r, w, d, doors))
        if len(rooms) < nrooms:
            continue
        st = Stage(size, rooms, (0, 0), (0, 0), [], [])
        open_cells = [(x, y) for x in range(size) for y in range(size)
                      if (x, y) not in st.walls and (x, y) not in st.inside]
        inside = sorted(st.inside)
        start = (rng.randint(0, 1), rng.randint(0, 1))
        far = [p for p in open_cells if p[0] + p[1] >= 2 * size - 5]
        exit = rng.choice(far)
        guards = rng.sample(inside + open_cells, nguards)
        spots = rng.sample(inside, len(kinds)) if len(inside) >= len(kinds) else None
        if spots is None:
            continue
        items = [(k, p[0], p[1]) for k, p in zip(kinds, spots)]
        st = Stage(size, rooms, start, exit, guards, items)
        if st.check():
            return st


def write_stages():
    stages = {}
    for order, s in enumerate(ONFOOT):
        if s in ENDINGS:
            e = ENDINGS[s]
            st = Stage(e['size'], e['rooms'], e['start'], e['exit'], e['guards'], e['items'])
            assert st.check(), s
        else:
            st = generate(s, order)
        stages[s] = st.record()
    count = 30
    out = bytearray([count])
    table_end = 1 + 4 * count
    body = bytearray()
    for s in range(count):
        rec = stages.get(s)
        entry_end = 1 + 4 * (s + 1)
        out += struct.pack('>i', table_end + len(body) - entry_end if rec else 0)
        if rec:
            body += rec
    with open(os.path.join(OUT, str(STAGE_FILE)), 'wb') as f:
        f.write(bytes(out + body))
    return stages


def sprite(w, h, ax, ay, rgb):
    """One frame, one record covering the rectangle, relative to the pivot."""
    return [w, h, ax, ay, 1, rgb >> 16, rgb & 0xFFFF, 0, 0, 1, 11, 1, 0, -ax, -ay, w, h]


def write_sprite(n, shorts):
    with open(os.path.join(OUT, str(327680 + n)), 'wb') as f:
        f.write(b''.join(struct.pack('>H', v & 0xFFFF) for v in shorts))


# n: (w, h, anchorX, anchorY, rgb). Ids are 327680 + n; GameStats lists the same n in its banks.
SPRITES = {
    600: (36, 18, 0, 0, 0x3A6B35),    # tile 0: ground
    601: (36, 18, 0, 0, 0x8A7A60),    # tile 1: room floor
    602: (36, 18, 0, 0, 0x5A4A3A),    # tile 5: wall top
    603: (18, 61, 0, 0, 0x9C8C78),    # back wall, face toward +col
    604: (18, 61, 0, 0, 0xB0A08A),    # front wall, face toward +col
    605: (18, 61, 0, 0, 0x7C6C58),    # back wall, face toward +row
    606: (18, 61, 0, 0, 0x908070),    # front wall, face toward +row
    610: (12, 28, 6, 26, 0x2060E0),   # icon 500: player
    611: (12, 28, 6, 26, 0xC02020),   # icon 501: guard
    612: (10, 8, 5, 6, 0xF0F0F0),     # icon 502: item kind 19
    613: (10, 8, 5, 6, 0xF0D020),     # icon 503: item kind 20
    614: (10, 8, 5, 6, 0x40E0E0),     # icon 504: item kind 21
    615: (8, 8, 4, 20, 0xFFA000),     # icon 505: hit
    616: (24, 12, 12, 6, 0x40FF40),   # icon 506: exit marker
    617: (4, 4, 2, 2, 0xFF4040),      # icon 509: guard shot
    618: (4, 4, 2, 2, 0xFFFF80),      # icon 514: player shot
    619: (4, 4, 2, 2, 0xFF4040),      # icon 519
    620: (4, 4, 2, 2, 0xFFFF80),      # icon 520
    621: (20, 8, 10, 4, 0x808080),    # icon 527: ring
    622: (6, 6, 3, 36, 0xFFFF00),     # icon 535: target
}


def main():
    stages = write_stages()
    for n, (w, h, ax, ay, rgb) in SPRITES.items():
        write_sprite(n, sprite(w, h, ax, ay, rgb))
    run = [s for s in ONFOOT if s <= 26] + [27]
    guards = sum(1 for s in run for o in objects(stages[s]) if o[0] == GUARD)
    files = sum(1 for s in run for o in objects(stages[s]) if o[0] == 19)
    print('stages %d, career run: %d guards, %d items of kind 19' % (len(stages), guards, files))


def objects(rec):
    i = 4
    for _ in range(rec[3]):
        i += 10 + 2 * rec[i + 9]
    i += 5
    n = rec[i]
    return [tuple(rec[i + 1 + 3 * k:i + 4 + 3 * k]) for k in range(n)]


if __name__ == '__main__':
    main()
