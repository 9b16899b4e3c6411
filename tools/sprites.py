#!/usr/bin/env python3
"""Writes the placeholder art: flat-colour sprite data files src/main/resources/r/<id> and
PNG images src/main/resources/r/<id>.png.

Sprite data (big-endian signed shorts, the whole file is the sprite's short[]):
  [0] width, [1] height, [2] anchorX, [3] anchorY, [4] frame count, [5] red,
  [6] green<<8|blue, [7] frame duration ms (0 = not timed), [8] loops (0 = forever),
  [9] animation count, [10..] index of each frame's record list;
  record list: n, then n records (module, x, y, w, h) relative to the pivot.
Run from anywhere: python3 tools/sprites.py
"""
import math
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'r')


def sprite(w, h, ax, ay, rgb, frames=1, duration=0, loops=0, anims=1, records=None):
    """records: one list of (x, y, w, h) per frame, or None for no records."""
    if records is None:
        records = [[] for _ in range(frames)]
    assert len(records) == frames and frames % anims == 0
    head = [w, h, ax, ay, frames, rgb >> 16, rgb & 0xFFFF, duration, loops, anims]
    body = []
    offsets = []
    at = len(head) + frames
    for recs in records:
        offsets.append(at)
        body.append(len(recs))
        for (x, y, rw, rh) in recs:
            body += [0, x, y, rw, rh]
        at = len(head) + frames + len(body)
    return head + offsets + body


def write_sprite(rid, shorts):
    with open(os.path.join(OUT, str(rid)), 'wb') as f:
        f.write(b''.join(struct.pack('>H', v & 0xFFFF) for v in shorts))


def write_png(rid, w, h, rgb):
    def chunk(kind, data):
        c = kind + data
        return struct.pack('>I', len(data)) + c + struct.pack('>I', zlib.crc32(c) & 0xFFFFFFFF)
    row = b'\x00' + bytes([rgb >> 16, (rgb >> 8) & 0xFF, rgb & 0xFF]) * w
    png = (b'\x89PNG\r\n\x1a\n'
           + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
           + chunk(b'IDAT', zlib.compress(row * h))
           + chunk(b'IEND', b''))
    with open(os.path.join(OUT, '%d.png' % rid), 'wb') as f:
        f.write(png)


def car_outline(frame, length=20, width=12):
    """Corners top, right, bottom, left of a length x width car for heading frame 0..7, as 2x2
    boxes centred on the corner (the reader takes x + w/2, y + h/2). Frame f faces
    270 - 45 f degrees (frame 0 up, 2 left, 4 down, 6 right), as Kart.frameIndex maps headings."""
    a = math.radians(270 - 45 * frame)
    dx, dy = math.cos(a), math.sin(a)
    px, py = -dy, dx
    hl, hw = length / 2.0, width / 2.0
    pts = [(int(round(sl * hl * dx + sw * hw * px)), int(round(sl * hl * dy + sw * hw * py)))
           for sl in (1, -1) for sw in (1, -1)]
    top = min(pts, key=lambda p: (p[1], p[0]))
    right = min(pts, key=lambda p: (-p[0], p[1]))
    bottom = min(pts, key=lambda p: (-p[1], -p[0]))
    left = min(pts, key=lambda p: (p[0], -p[1]))
    return [(x - 1, y - 1, 2, 2) for (x, y) in (top, right, bottom, left)]


def main():
    os.makedirs(OUT, exist_ok=True)
    s = {}

    # GameWorld.loadSprites: tiles 197544..197583 (tile byte = id - 197544), 40x40 pivot centre.
    for i in range(40):
        s[197544 + i] = sprite(40, 40, 20, 20, 0x808080 if i <= 20 else 0x3C3C3C)

    # sprites[0..9]: car models, 8 headings, 4 collision corner records per frame.
    cars = [197584, 197585, 197586, 197587, 197588, 262144, 262145, 262146, 262147, 262148]
    colours = [0xD02020, 0x2040D0, 0x20A040, 0xD0C020, 0xA020C0,
               0x20B0C0, 0xE07020, 0xF0F0F0, 0x605040, 0xC06080]
    for rid, rgb in zip(cars, colours):
        s[rid] = sprite(20, 20, 10, 10, rgb, frames=8, records=[car_outline(f) for f in range(8)])

    s[262150] = sprite(4, 4, 2, 2, 0x705030)                  # sprites[10] debris particle
    s[262149] = sprite(6, 6, 3, 3, 0xB0B0B0)                  # sprites[11] exhaust puff
    for rid in range(262152, 262157):                         # sprites[12..16] route arrows, target
        s[rid] = sprite(16, 16, 8, 8, 0x30E030)
    for rid in range(262157, 262161):                         # sprites[17..20] off-screen arrows
        s[rid] = sprite(12, 12, 6, 6, 0xF0E020)
    s[262162] = sprite(10, 10, 5, 5, 0xF08020)                # sprites[21] off-screen marker 1
    s[262161] = sprite(10, 10, 5, 5, 0x20C0F0)                # sprites[22] off-screen marker 2
    s[262165] = sprite(16, 16, 8, 8, 0xFF40FF)                # sprites[23] focus marker
    s[262166] = sprite(16, 16, 8, 8, 0xFF2020, frames=8)      # sprites[24] penalty gauge
    s[262163] = sprite(26, 26, 13, 13, 0xFF6060)              # sprites[25] AI marker
    s[262164] = sprite(26, 26, 13, 13, 0x6060FF)              # sprites[26] AI marker
    s[262151] = sprite(24, 24, 12, 12, 0x402010, frames=4, duration=150, loops=1)  # [27] wreck
    s[262167] = sprite(16, 16, 8, 8, 0xFFD700, frames=2)      # sprites[28] ring
    s[262168] = sprite(16, 16, 8, 8, 0x00E0A0, frames=4)      # sprites[29] pickups
    # sprites[30] HUD panel at the top left: timer digit slots 0..3, speed digit slots 4..6.
    s[262169] = sprite(110, 30, 0, 0, 0x202040, records=[[
        (4, 4, 8, 12), (13, 4, 8, 12), (26, 4, 8, 12), (35, 4, 8, 12),
        (62, 4, 8, 12), (71, 4, 8, 12), (80, 4, 8, 12)]])
    # sprites[31] lap panel, pivot top centre: slot 0 done laps, slot 1 total.
    s[262170] = sprite(50, 20, 25, 0, 0x202040, records=[[(-16, 4, 8, 12), (8, 4, 8, 12)]])
    s[262171] = sprite(8, 12, 0, 0, 0xFFFFFF, frames=10)      # sprites[32] digit font
    s[262172] = sprite(8, 12, 0, 0, 0xFFE060, frames=10)      # sprites[33] digit font
    s[262173] = sprite(100, 6, -4, -20, 0x40FF40, frames=10)  # sprites[34] speed gauge at (4, 20)
    s[197528] = sprite(40, 16, 20, 8, 0xFFFF80)               # sprites[35] event pop-up

    s[131100] = sprite(100, 40, 50, 20, 0x3060C0)             # splash sprite

    # SceneLoader group 0: logo, header art, corner, bar left/right/middle.
    s[262174] = sprite(120, 40, 60, 20, 0xC03030)
    s[262175] = sprite(240, 30, 120, 0, 0x603020)
    s[262176] = sprite(16, 16, 16, 0, 0x806040)
    s[262177] = sprite(8, 12, 0, 0, 0x907050)
    s[262178] = sprite(8, 12, 8, 0, 0x907050)
    s[262179] = sprite(8, 12, 0, 0, 0xA08060)
    # Group 1 (results): back art, title caps and middle, ornament, score bar, marker.
    s[262180] = sprite(200, 200, 100, 100, 0x182838)
    s[262181] = sprite(8, 16, 0, 8, 0x806040)
    s[262182] = sprite(8, 16, 8, 8, 0x806040)
    s[262183] = sprite(8, 16, 0, 8, 0xA08060)
    s[262184] = sprite(12, 20, 6, 10, 0xE0C040)
    s[262185] = sprite(160, 16, 80, 0, 0x404060, records=[[(-80, 0, 160, 16)]])
    s[262186] = sprite(6, 16, 3, 0, 0xFFD040)
    # Group 2 (menu frame): centre, corners and edges, each edge pivoted on the screen side.
    s[262187] = sprite(64, 64, 32, 32, 0xE0D8C8)
    s[262188] = sprite(8, 8, 0, 0, 0x705030)
    s[262189] = sprite(8, 8, 8, 0, 0x705030)
    s[262190] = sprite(8, 8, 0, 0, 0x8A6A48)
    s[262191] = sprite(8, 8, 0, 8, 0x705030)
    s[262192] = sprite(8, 8, 8, 8, 0x705030)
    s[262193] = sprite(8, 8, 0, 8, 0x8A6A48)
    s[262194] = sprite(8, 8, 0, 0, 0x8A6A48)
    s[262195] = sprite(8, 8, 8, 0, 0x8A6A48)
    # Group 3: help-page arrows, drawn at (width, height) and (screen width - width, height):
    # 2 frames, animation 0 normal, 1 pressed.
    s[262196] = sprite(12, 16, 12, 16, 0xF0C020, frames=2, anims=2)
    s[262197] = sprite(12, 16, 0, 16, 0xF0C020, frames=2, anims=2)

    for rid in sorted(s):
        write_sprite(rid, s[rid])
    write_png(131088, 120, 60, 0x3060C0)   # splash image
    write_png(131080, 10, 16, 0xF0C020)    # ad arrow left
    write_png(131081, 10, 16, 0xF0C020)    # ad arrow right


if __name__ == '__main__':
    main()
