#!/usr/bin/env python3
"""Writes the screen graph (r/131077), the "more games" id table (r/131082) and the placeholder
sounds (r/<id>.wav, silent) under src/main/resources. Run from the repository root."""
import os
import struct

OUT = os.path.join('src', 'main', 'resources', 'r')

NONE, BACK = 255, 253
# Entry flags: load group in bits 0..3 (15 keeps the current group), then these.
KEEP, PUSH, ROOT, TRANSIT, EXIT = 15, 0x10, 0x20, 0x40, 0x80

# Command -> target entry (screens 0..41, nodes 42..55); None = no navigation.
COMMANDS = {
    0: 0, 1: 30, 3: 45, 5: 5, 6: 41, 7: 52, 8: 0, 9: 53, 12: 0, 14: 14, 15: 41, 16: 52,
    17: 0, 18: 50, 19: 19, 20: 15, 21: 45, 22: 33, 23: 46, 24: 22, 25: 23, 26: 24, 27: 25,
    28: 21, 29: 52, 30: 15, 33: 0, 35: 4, 36: 0, 37: 30, 38: 28, 39: 28, 40: 7, 41: 29,
    42: 43, 43: 0, 44: 49, 45: 52, 46: 34, 47: 38, 48: 40, 49: 4, 50: 27, 51: 3, 52: 1,
    53: 26, 54: 9, 55: 11, 56: 10, 57: 12, 58: 2, 59: 44,
}
T = 60

# Display kinds of menu entries: 0 item, 1 paragraph, 2 toggle.
ITEM, TEXT, TOGGLE = 0, 1, 2
H = None  # a hidden entry (Listener.canAct hides it; any text does)


def e(text, kind=ITEM, cmd=NONE):
    return (text, kind, cmd)


# Static screens: (kind, flags, soft-key set, back command, title text, entries).
STATIC = {
    0: (8, 0 | ROOT | PUSH, 0, NONE, -1, [
        e(400, cmd=22), e(401, cmd=1), e(401), e(6, cmd=3), e(402, cmd=30), e(402),
        e(405, cmd=49), e(401, cmd=37), e(406, cmd=28), e(407, cmd=50), e(406),
        e(408, cmd=51), e(409, cmd=52)]),
    1: (4, KEEP, 0, BACK, 410, [e(411, cmd=53), e(412, cmd=BACK)]),
    2: (9, KEEP, 0, BACK, 413, [e(414, cmd=BACK), e(415, TEXT), e(416, TOGGLE, 2)]),
    3: (9, KEEP | PUSH, 0, BACK, 408, [
        e(417, TEXT), e(413, cmd=58), e(428, cmd=59), e(414, cmd=BACK)]),
    4: (9, KEEP | PUSH, 0, BACK, 405, [
        e(418, TOGGLE, 31), e(418), e(418), e(419, TOGGLE, 34), e(420, cmd=54),
        e(421, cmd=55), e(414, cmd=BACK)]),
    5: (9, KEEP | PUSH, 0, 9, 422, [
        e(423, cmd=9), e(424, cmd=7), e(406, cmd=28), e(405, cmd=56), e(425, cmd=8)]),
    6: (1, KEEP, 5, BACK, -1, []),
    7: (4, KEEP, 0, NONE, 426, [e(411, cmd=38), e(412, cmd=39)]),
    8: (4, KEEP, 0, NONE, 420, []),
    9: (9, KEEP, 0, BACK, 420, []),
    10: (9, KEEP | PUSH, 0, BACK, 405, [
        e(414, cmd=BACK), e(421, cmd=57), e(418, TOGGLE, 10), e(418), e(418),
        e(419, TOGGLE, 11)]),
    11: (4, KEEP, 0, BACK, 427, [e(411, cmd=33), e(429, cmd=36), e(412, cmd=BACK)]),
    12: (4, KEEP, 0, BACK, 427, [e(411, cmd=12), e(412, cmd=BACK)]),
    13: (1, KEEP, 5, BACK, -1, []),
    14: (9, KEEP | PUSH, 0, 9, 422, [
        e(423, cmd=9), e(424, cmd=16), e(406, cmd=28), e(405, cmd=56), e(425, cmd=17)]),
    15: (9, 0, 0, BACK, 402, [e(430 + m, cmd=23) for m in range(30)]),
    16: (9, KEEP, 0, NONE, -1, [
        e(460, TEXT), e(461, TEXT), e(462, TEXT), e(463, TEXT), e(464, cmd=29)]),
    17: (1, KEEP, 5, BACK, -1, []),
    18: (9, 0, 0, 43, 465, [e(466, cmd=21), e(425, cmd=43)]),
    19: (1, 0, 5, 43, 407, []),
    20: (9, 0, 0, 43, 468, [e(469, TEXT), e(470, TEXT), e(471, TEXT), e(472, cmd=43)]),
    26: (1, KEEP | EXIT, 5, NONE, -1, []),
    27: (1, KEEP, 5, BACK, 407, []),
}
for page in range(5):  # help pages 21..25: e0 locked text, e1, (e2 hidden), e3
    STATIC[21 + page] = (9, KEEP, 5, BACK, -1, [
        e(473 + 3 * page, TEXT), e(474 + 3 * page, TEXT), e(474 + 3 * page, TEXT),
        e(475 + 3 * page, TEXT)])

# Dynamic screens 28..41: (flags, command list fired by -2).
DYNAMIC = {
    28: (4, [41]), 29: (KEEP, [42]), 30: (KEEP, []), 31: (5, [43]), 32: (KEEP, [43]),
    33: (KEEP, []), 34: (2, []), 35: (KEEP, [44]), 36: (KEEP, [45]), 37: (2 | TRANSIT, [46]),
    38: (6, []), 39: (2 | TRANSIT, [48]), 40: (2, []), 41: (6 | TRANSIT, [47]),
}
# Nodes 42..55: (true, false) targets; 255 = stay.
NODES = {
    42: (8, 7), 43: (31, 0), 44: (32, NONE), 45: (35, 49), 46: (36, 52), 47: (NONE, NONE),
    48: (NONE, NONE), 49: (16, 52), 50: (20, 18), 51: (NONE, NONE), 52: (39, 37),
    53: (40, 34), 54: (NONE, NONE), 55: (NONE, NONE),
}
START = 42


def s16(v):
    return struct.pack('>h', v)


def graph():
    S, D, P = 28, 14, 14
    bodies = []
    flags = []
    for s in range(S):
        kind, fl, soft, back, title, entries = STATIC[s]
        b = bytes([kind, soft, back]) + s16(title) + bytes([0, len(entries)])
        for text, dkind, cmd in entries:
            b += s16(text) + bytes([dkind, cmd, 0])
        bodies.append(b)
        flags.append(fl)
    for d in range(28, 42):
        fl, cmds = DYNAMIC[d]
        bodies.append(bytes([len(cmds)] + cmds))
        flags.append(fl)
    for n in range(42, 56):
        bodies.append(bytes(NODES[n]))
        flags.append(0)
    head = bytes([T, 0])
    for c in range(T):
        head += s16(COMMANDS.get(c, -1))
    head += bytes([0, S, D, P]) + bytes(flags)
    start = len(head) + 2 * len(bodies) + 1
    offsets = b''
    for b in bodies:
        offsets += s16(start)
        start += len(b)
    return head + offsets + bytes([START]) + b''.join(bodies)


def ad_table():
    # n entries of four ints: label text, title text, label icon image, title icon image
    items = [(375, 3, -1, -1), (375, 3, -1, -1), (377, 3, -1, -1)]
    return struct.pack('>b', len(items)) + b''.join(struct.pack('>iiii', *i) for i in items)


def silent_wav():
    rate, n = 8000, 800
    data = b'\x80' * n
    return (b'RIFF' + struct.pack('<I', 36 + n) + b'WAVEfmt ' +
            struct.pack('<IHHIIHH', 16, 1, 1, rate, rate, 1, 8) + b'data' +
            struct.pack('<I', n) + data)


def main():
    os.makedirs(OUT, exist_ok=True)
    with open(os.path.join(OUT, '131077'), 'wb') as f:
        f.write(graph())
    with open(os.path.join(OUT, '131082'), 'wb') as f:
        f.write(ad_table())
    for sound in (65544, 65545, 65546, 65547, 65548, 131072, 131073, 131074, 131075, 131076):
        with open(os.path.join(OUT, '%d.wav' % sound), 'wb') as f:
            f.write(silent_wav())


if __name__ == '__main__':
    main()
