#!/usr/bin/env python3
"""Writes src/main/resources/r/131079, the level file of the driving stages.

Layout (read by Listener.onLoad(2, 2)):
  u8 count, then one s32 per stage 0..N-1. The reader skips stage*4 bytes, reads offset_k and
  skips offset_k bytes, so offset_k is measured from the end of entry k.
  body: u8 cols, u8 rows, rows*cols u8 tiles (row-major; 0..20 road, 21..40 blocked),
        u8 nodes, u8 checkpoints, u8 buildings, u8 regions, s16 objects, then the objects:
        0 start   x y heading model traffic enemy time mode goal
        1 node    x y idx link0 link1 link2 link3   (1-based, 0 = none)
        2 checkpoint id x y
        3 building x y w h tone base palette style   (tiles; palette and style swapped in the file)
        4 region  x y w h type                       (tiles; type 0..15)
Stages that are not driving stages point at the first body; they never read it.

Run from the repository root: python3 tools/levels.py
"""
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'r', '131079')
STAGES = 26

# Tile values: walkable 0..20, blocked 21..40.
ROAD_H, ROAD_V, CROSS, PLAZA = 1, 2, 3, 4
WALL, BLOCK, PARK = 21, 22, 23


class Level:
    def __init__(self, size, roads, opens=()):
        """A square city: a border wall, two-tile-wide roads starting at the given rows and
        columns, closed blocks between them (except the blocks listed in opens, paved over)."""
        self.size = size
        self.roads = roads
        t = [[BLOCK] * size for _ in range(size)]
        lanes = set()
        for r in roads:
            lanes.add(r)
            lanes.add(r + 1)
        for y in range(size):
            for x in range(size):
                if x in (0, size - 1) or y in (0, size - 1):
                    t[y][x] = WALL
                elif x in lanes and y in lanes:
                    t[y][x] = CROSS
                elif y in lanes:
                    t[y][x] = ROAD_H
                elif x in lanes:
                    t[y][x] = ROAD_V
        self.blocks = []
        for j in range(len(roads) - 1):
            for i in range(len(roads) - 1):
                x0, y0 = roads[i] + 2, roads[j] + 2
                self.blocks.append((x0, y0, roads[i + 1] - x0, roads[j + 1] - y0))
        for b in opens:
            x0, y0, w, h = self.blocks[b]
            for y in range(y0, y0 + h):
                for x in range(x0, x0 + w):
                    t[y][x] = PLAZA
        self.tiles = t
        self.nodes = []        # (x, y, [1-based links])
        self.checkpoints = []  # (x, y)
        self.buildings = []    # (x, y, w, h, tone, base, style, palette)
        self.regions = []      # (x, y, w, h, type)
        self.start = None

    def grid_nodes(self):
        """One node per crossing, linked to its neighbours along the roads."""
        n = len(self.roads)
        for j in range(n):
            for i in range(n):
                links = []
                for di, dj in ((0, -1), (1, 0), (0, 1), (-1, 0)):
                    if 0 <= i + di < n and 0 <= j + dj < n:
                        links.append((j + dj) * n + i + di + 1)
                self.nodes.append((self.roads[i], self.roads[j], links))

    def loop_nodes(self, points):
        """Nodes in course order, each linked to the one before and after it."""
        n = len(points)
        for k, (x, y) in enumerate(points):
            self.nodes.append((x, y, [(k - 1) % n + 1, (k + 1) % n + 1]))

    def park(self, b):
        """Trees over a closed block (no building)."""
        x0, y0, w, h = self.blocks[b]
        for y in range(y0, y0 + h):
            for x in range(x0, x0 + w):
                self.tiles[y][x] = PARK

    def building(self, b, tone, style, palette):
        x0, y0, w, h = self.blocks[b]
        self.buildings.append((x0, y0, w, h, tone, 0, style, palette))

    def body(self):
        s = self.size
        out = bytearray([s, s])
        for row in self.tiles:
            out += bytes(row)
        out += bytes([len(self.nodes), len(self.checkpoints), len(self.buildings), len(self.regions)])
        objects = bytearray()
        x, y, heading, model, traffic, enemy, time, mode, goal = self.start
        objects += bytes([0, x, y, heading, model, traffic, enemy & 255, time, mode, goal])
        for k, (nx, ny, links) in enumerate(self.nodes):
            links = (links + [0, 0, 0, 0])[:4]
            objects += bytes([1, nx, ny, k + 1] + links)
        for k, (cx, cy) in enumerate(self.checkpoints):
            objects += bytes([2, k, cx, cy])
        for (bx, by, bw, bh, tone, base, style, palette) in self.buildings:
            objects += bytes([3, bx, by, bw, bh, tone, base, palette, style])
        for r in self.regions:
            objects += bytes([4] + list(r))
        count = 1 + len(self.nodes) + len(self.checkpoints) + len(self.buildings) + len(self.regions)
        out += struct.pack('>h', count) + objects
        return bytes(out)


def walkable(lv, x, y):
    return 0 <= x < lv.size and 0 <= y < lv.size and lv.tiles[y][x] <= 20


def check(stage, lv):
    """The rules GameWorld relies on; a broken level stops the script."""
    x, y, heading, model, traffic, enemy, time, mode, goal = lv.start
    where = 'stage %d' % stage
    assert all(0 <= v <= 40 for row in lv.tiles for v in row), where
    assert all(walkable(lv, x - i, y - j) for i in (0, 1) for j in (0, 1)), where + ': start on a road'
    assert 1 <= len(lv.nodes) < 256 and len(lv.checkpoints) < 256, where
    assert 0 <= traffic <= 30 and 0 <= model <= 9 and 0 <= enemy <= 9 and 0 <= heading <= 3, where
    # Every node keeps at least one link after Listener's direction pass (pickNextGoal's random pick).
    for k, (nx, ny, links) in enumerate(lv.nodes):
        assert walkable(lv, nx, ny), where + ': node %d on a road' % k
        kept = [l for l in links if (lv.nodes[l - 1][0], lv.nodes[l - 1][1]) != (nx, ny)]
        assert kept, where + ': node %d has a link' % k
        for l in links:
            lx, ly = lv.nodes[l - 1][0], lv.nodes[l - 1][1]
            assert lx == nx or ly == ny, where + ': straight links'
            for tx in range(min(lx, nx), max(lx, nx) + 1):
                for ty in range(min(ly, ny), max(ly, ny) + 1):
                    assert walkable(lv, tx, ty), where + ': link %d-%d on the road' % (k, l - 1)
    for (cx, cy) in lv.checkpoints:
        assert walkable(lv, cx, cy), where + ': checkpoint on a road'
    for (bx, by, bw, bh, tone, base, style, palette) in lv.buildings:
        assert 0 <= style <= 4 and 0 <= palette <= 3
        for ty in range(by, by + bh):
            for tx in range(bx, bx + bw):
                assert not walkable(lv, tx, ty), where + ': building over blocked tiles'
    for r in lv.regions:
        assert 0 <= r[4] <= 15
    if mode in (1, 2, 3, 6):
        assert lv.checkpoints, where + ': mode %d needs checkpoints' % mode
    if mode in (0, 1, 2, 3, 6):
        assert len(lv.nodes) >= 2, where + ': traffic needs two nodes'
    if mode == 5:
        assert goal >= 1 and 1 + traffic < goal * len(lv.nodes) + 1, where + ': racers fit the course'
    if mode in (1, 3, 4):
        assert time >= 30 and goal >= 1, where
    if mode == 4:
        assert goal < time, where + ': tag goal shorter than the time'


def stage2():
    # Mode 1, first stage: four corners of a small town, one lap (about 17 s clean).
    lv = Level(16, [1, 7, 13])
    lv.grid_nodes()
    lv.checkpoints = [(13, 1), (13, 13), (1, 13), (1, 1)]
    lv.park(0)
    lv.building(1, 3, 0, 0)
    lv.building(2, 2, 3, 3)
    lv.building(3, 3, 2, 1)
    lv.regions = [(7, 3, 2, 1, 7), (3, 7, 1, 2, 8), (9, 1, 2, 2, 9), (3, 13, 2, 2, 11)]
    lv.start = (3, 2, 0, 0, 2, 1, 45, 1, 4)
    return lv


def stage4():
    # Mode 1: four checkpoints through night traffic in 60 s.
    lv = Level(20, [1, 9, 17], opens=(3,))
    lv.grid_nodes()
    lv.checkpoints = [(17, 1), (17, 17), (9, 17), (9, 9)]
    lv.building(0, 3, 0, 1)
    lv.building(1, 4, 4, 2)
    lv.park(2)
    lv.regions = [(9, 3, 2, 1, 7), (3, 9, 1, 2, 8), (8, 8, 1, 1, 1), (11, 11, 1, 1, 3),
                  (11, 13, 6, 4, 13)]
    lv.start = (3, 2, 0, 1, 6, 2, 60, 1, 4)
    return lv


def stage6():
    # Mode 3: ram two slow trucks to wrecks.
    lv = Level(20, [1, 9, 17], opens=(0,))
    lv.grid_nodes()
    lv.checkpoints = [(17, 17), (17, 1), (1, 17)]
    lv.building(1, 3, 1, 3)
    lv.building(2, 2, 2, 0)
    lv.building(3, 4, 0, 2)
    lv.regions = [(9, 3, 2, 1, 7), (1, 11, 2, 2, 10), (17, 11, 2, 2, 12), (3, 3, 6, 6, 14)]
    lv.start = (3, 2, 0, 2, 3, 9, 150, 3, 2)
    return lv


def race(size, roads, grid):
    """A ring course: a short start grid along the top road, then the corners and the middles of
    the ring, clockwise."""
    lo, mid, hi = roads[0], roads[len(roads) // 2], roads[-1]
    points = [(lo + 2 + 2 * k, lo) for k in range(grid)]
    points += [(mid, lo), (hi, lo), (hi, mid), (hi, hi), (mid, hi), (lo, hi), (lo, mid), (lo, lo)]
    lv = Level(size, roads)
    lv.loop_nodes(points)
    lv.checkpoints = [(lo, lo)]
    return lv


def stage10():
    # Mode 5: two laps against two opponents.
    lv = race(20, [1, 9, 17], 3)
    lv.building(0, 3, 0, 0)
    lv.building(1, 2, 1, 1)
    lv.park(2)
    lv.building(3, 3, 3, 2)
    lv.regions = [(1, 3, 2, 1, 7), (17, 11, 2, 2, 12), (1, 11, 2, 2, 10), (11, 17, 2, 2, 11), (9, 9, 2, 2, 0)]
    lv.start = (3, 2, 0, 4, 2, 1, 200, 5, 2)
    return lv


def stage13():
    # Mode 4: keep the chase on you for 30 s out of 90.
    lv = Level(20, [1, 9, 17], opens=(1, 2))
    lv.grid_nodes()
    lv.checkpoints = [(9, 9)]
    lv.building(0, 4, 0, 3)
    lv.building(3, 3, 1, 2)
    lv.regions = [(9, 9, 2, 2, 0), (11, 3, 6, 6, 5), (3, 11, 6, 6, 6), (9, 5, 2, 1, 7)]
    lv.start = (9, 10, 0, 2, 3, 1, 90, 4, 30)
    return lv


def stage15():
    # Mode 6: shadow a slow car through ten crossings, 4..5 tiles behind it.
    lv = Level(22, [1, 7, 13, 19])
    lv.grid_nodes()
    lv.checkpoints = [(13, 7)]
    for b, (tone, style, palette) in enumerate([(3, 0, 0), (2, 1, 1), (4, 2, 2), (3, 3, 3), (0, 0, 0),
                                                (2, 4, 0), (3, 0, 2), (2, 2, 1), (4, 1, 3)]):
        if b == 4:
            lv.park(b)
        else:
            lv.building(b, tone, style, palette)
    lv.regions = [(7, 3, 2, 1, 7), (13, 9, 2, 1, 7), (9, 13, 1, 2, 8), (15, 15, 4, 4, 15), (12, 6, 1, 1, 1)]
    lv.start = (9, 8, 0, 0, 2, 9, 180, 6, 10)
    return lv


def stage17():
    # Mode 2: survive three hunters for 20 s, shake them off, then get back to the garage.
    lv = Level(24, [1, 11, 21], opens=(3,))
    lv.grid_nodes()
    lv.checkpoints = [(2, 21)]
    lv.building(0, 4, 0, 1)
    lv.building(1, 3, 2, 2)
    lv.building(2, 2, 3, 0)
    lv.regions = [(1, 19, 2, 2, 14), (11, 5, 2, 1, 7), (5, 11, 1, 2, 8), (21, 11, 2, 2, 12), (13, 13, 8, 8, 13)]
    lv.start = (3, 22, 0, 2, 3, 6, 120, 2, 20)
    return lv


def stage20():
    # Mode 1: eight checkpoints across a bigger grid.
    lv = Level(22, [1, 7, 13, 19], opens=(4,))
    lv.grid_nodes()
    lv.checkpoints = [(19, 1), (19, 7), (7, 7), (7, 19), (19, 19), (13, 13), (13, 1), (1, 13)]
    for b, (tone, style, palette) in enumerate([(3, 1, 0), (2, 0, 1), (4, 4, 2), (3, 2, 3), (0, 0, 0),
                                                (2, 3, 0), (4, 0, 2), (3, 1, 1), (2, 2, 3)]):
        if b != 4:
            lv.building(b, tone, style, palette)
    lv.regions = [(7, 9, 6, 4, 6), (19, 3, 2, 1, 7), (13, 9, 1, 2, 8), (1, 1, 2, 2, 9), (19, 19, 2, 2, 0)]
    lv.start = (3, 2, 0, 2, 4, 7, 100, 1, 8)
    return lv


def stage21():
    # Mode 5: three laps against three opponents on a bigger ring.
    lv = race(24, [1, 11, 21], 4)
    lv.building(0, 4, 2, 1)
    lv.building(1, 3, 0, 3)
    lv.building(2, 3, 1, 0)
    lv.park(3)
    lv.regions = [(1, 3, 2, 1, 7), (21, 15, 2, 2, 12), (1, 15, 2, 2, 10), (15, 21, 2, 2, 11), (11, 11, 2, 2, 0),
                  (13, 13, 8, 8, 15)]
    lv.start = (3, 2, 0, 4, 3, 2, 240, 5, 3)
    return lv


def stage25():
    # Mode 3: ram three tougher trucks, in traffic.
    lv = Level(24, [1, 11, 21], opens=(0,))
    lv.grid_nodes()
    lv.checkpoints = [(21, 21), (21, 1), (1, 21), (11, 11)]
    lv.building(1, 4, 4, 1)
    lv.building(2, 3, 0, 3)
    lv.building(3, 4, 2, 2)
    lv.regions = [(3, 3, 8, 8, 14), (11, 5, 2, 1, 7), (21, 15, 2, 2, 12), (15, 11, 1, 2, 8)]
    lv.start = (3, 2, 0, 3, 5, 8, 240, 3, 3)
    return lv


LEVELS = {2: stage2, 4: stage4, 6: stage6, 10: stage10, 13: stage13, 15: stage15, 17: stage17,
          20: stage20, 21: stage21, 25: stage25}


def main():
    bodies = []
    start_of = {}
    pos = 0
    for stage in sorted(LEVELS):
        lv = LEVELS[stage]()
        check(stage, lv)
        b = lv.body()
        start_of[stage] = pos
        bodies.append(b)
        pos += len(b)
    first = start_of[min(LEVELS)]
    modes = set(LEVELS[s]().start[7] for s in LEVELS)
    assert modes == set(range(1, 7)), 'every game type 1..6 is used, and 0, which has no goal, is not'
    out = bytearray([STAGES])
    for k in range(STAGES):
        out += struct.pack('>i', 4 * (STAGES - 1 - k) + start_of.get(k, first))
    for b in bodies:
        out += b
    with open(OUT, 'wb') as f:
        f.write(out)


if __name__ == '__main__':
    main()
