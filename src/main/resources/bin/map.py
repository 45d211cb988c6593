#!/usr/bin/env python3
"""Writes map.bin beside this file: two maps, their terrain and decor sets, and the tile sprites.

Layout, as TileMap.loadMap reads it (ints and shorts big-endian, offsets relative to the end of
their table): a spare table (count byte, count + 1 ints); the map table (count byte, count + 1
offsets) and the maps (width, height, tile width, tile height, terrain set, decor set, then the
terrain, decor and attribute layers); the terrain sets and the decor sets, each a table and the
sets (id count, the tile ids, a list of shorts an id, then the sprite refs (tile, palette) and the
sprite args (ref, flags), each a pair count and the pairs); then tileCount + 1 sprite offsets and
the sprites (width, height, colours, palette count, the ARGB palettes, a palette index a pixel).
Solid cells carry raw attribute 15. Run: python3 map.py
"""
import os
import struct


def table(blocks):
    offsets, at = [], 0
    for b in blocks:
        offsets.append(at)
        at += len(b)
    offsets.append(at)
    return bytes([len(blocks)]) + b"".join(struct.pack(">i", o) for o in offsets) + b"".join(blocks)


def tile_set(ids, refs, args):
    out = bytes([len(ids)]) + b"".join(struct.pack(">h", i) for i in ids)
    out += b"".join(struct.pack(">h", 0) for _ in ids)
    for pairs in (refs, args):
        out += bytes([len(pairs)]) + b"".join(bytes([a, b]) for a, b in pairs)
    return out


def sprite(palettes, rows):
    out = bytes([16, 16, len(palettes[0]), len(palettes)])
    out += b"".join(struct.pack(">I", c) for p in palettes for c in p)
    return out + bytes(int(ch) for r in rows for ch in r)


def grid(pattern):
    return [pattern[y % len(pattern)] * (16 // len(pattern[0])) for y in range(16)]


SKY = [[0xff80c0ff, 0xff90d0ff], [0xff6090e0, 0xff70a0f0]]
TILES = [
    sprite(SKY, grid(["0000000000000000", "0000000100000000"])),
    sprite([[0xff805020, 0xff30a030, 0xff603810], [0xff604018, 0xff208020, 0xff402808]],
           ["1111111111111111", "1111111111111111", "1010101010101010"] + grid(["0020", "0000", "2000", "0000"])[:13]),
    sprite([[0xffa03020, 0xffe0d0c0]], grid(["0000000100000001", "1111111111111111", "0001000000010000", "1111111111111111"])),
    sprite([[0xff707070, 0xff909090, 0xff505050]], grid(["0012", "1200", "0021", "2100"])),
    sprite([[0x00000000, 0xff20c020]], ["0" * 16] * 10 + grid(["0100000100010000", "0101001100110100"])[:6]),
    sprite([[0x00000000, 0xffff4040, 0xff20a020], [0x00000000, 0xffffff40, 0xff20a020]],
           ["0" * 16] * 8 + ["0000000110000000", "0000001111000000", "0000000110000000"] + ["0000000220000000"] * 5),
    sprite([[0xff404858, 0xff606878]], grid(["0001", "0000", "0100", "0000"])),
    sprite([[0x00000000, 0xffffffff]], ["0" * 16] * 4 + ["0001111111100000", "0111111111111100", "1111111111111111", "0011111111111000"] + ["0" * 16] * 8),
]


def build_map(width, height, tset, dset, raw_attr, cell, decor):
    terrain, dec, attr = bytearray(), bytearray(), bytearray()
    for r in range(height):
        for c in range(width):
            terrain.append(cell(c, r))
            dec.append(decor(c, r) & 0xFF)
            attr.append(raw_attr(c, r))
    return bytes([width, height, 16, 16, tset, dset]) + bytes(terrain) + bytes(dec) + bytes(attr)


def map0():
    blocks = [(40, 41, 25), (83, 88, 21), (96, 97, 15), (120, 123, 25), (124, 127, 23), (128, 131, 21), (132, 135, 19)]

    def solid(c, r):
        if r >= 27:
            return not (30 <= c <= 32 and r <= 28)
        return any(a <= c <= b and r >= top for a, b, top in blocks)

    def top(c):
        return next(r for r in range(30) if solid(c, r))

    def cell(c, r):
        if not solid(c, r):
            return 0
        if r == top(c) and r >= 27:
            return 1
        if r >= 27:
            return 4
        if 83 <= c <= 88:
            return (3, 6, 7)[(c + r) % 3]
        return 2 if (c + r) % 2 else 5

    def decor(c, r):
        if solid(c, r) or r != top(c) - 1 or top(c) < 27:
            return -1
        return (-1, 0, 1, -1, 2, 3, -1)[c * 7 % 11 % 7]

    return build_map(200, 30, 0, 0, lambda c, r: 15 if solid(c, r) else 0, cell, decor)


def map1():
    def solid(c, r):
        return r >= 17

    # Row 10 holds raw attributes 12, 20, 17, 21 and 18, which loadMap converts.
    marks = {2: 12, 3: 20, 4: 17, 5: 21, 6: 18}
    return build_map(40, 20, 1, 1, lambda c, r: 15 if solid(c, r) else marks.get(c, 0) if r == 10 else 0,
                     lambda c, r: (1 if r == 17 else 2) if solid(c, r) else 0,
                     lambda c, r: 0 if r in (3, 5) and c % 9 == r else 1 if r == 16 and c % 5 == 2 else -1)


maps = table([map0(), map1()])
terrain = table([
    tile_set([0, 1, 2, 3], [(0, 0), (1, 0), (2, 0), (3, 0), (1, 1)],
             [(0, 0), (1, 0), (2, 0), (3, 0), (4, 0), (2, 1), (3, 2), (3, 3)]),
    tile_set([0, 1, 6], [(0, 1), (6, 0), (1, 0)], [(0, 0), (1, 0), (2, 0)]),
])
decor = table([
    tile_set([4, 5], [(4, 0), (5, 0), (5, 1)], [(0, 0), (1, 0), (2, 0), (0, 1)]),
    tile_set([5, 7], [(7, 0), (5, 1)], [(0, 0), (1, 0)]),
])
offsets, at = [], 0
for t in TILES:
    offsets.append(at)
    at += len(t)
offsets.append(at)
sprites = b"".join(struct.pack(">i", o) for o in offsets) + b"".join(TILES)

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "map.bin"), "wb") as f:
    f.write(bytes([0]) + struct.pack(">i", 0) + maps + terrain + decor + sprites)
