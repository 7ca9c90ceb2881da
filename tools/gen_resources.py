#!/usr/bin/env python3
"""Writes every binary resource of the game into src/main/resources/ (placeholders).

  /sprite0-3, /sprite5-17, /sprite28, /death  sprite packs (7 blocks each, as Sprite.java reads them)
  /mapData0-3      tile grids, one block per level (20 rows)
  /text            loading tips (blocks 0-3) and stories (blocks 4-8)
  /F0-2.png, /UI/*.png, /aNumber.png, /light.png, /bg.png, /arrow.png, /talk.png
  /mid/0.mid, /mid/1.mid   silent Standard MIDI Files

Art is flat colour, music is silent. Formats follow ResourceReader.java.
Run from the repository root:  python3 tools/gen_resources.py   (stdlib only)
"""
import itertools
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# ---------------------------------------------------------------- pack encoding (ResourceReader)

def u24(v):
    assert 0 <= v < 1 << 23
    return struct.pack('<I', v)[:3]


def pack(blocks):
    """00 FF 01, count n+1, n+1 offsets, then each block behind a skipped prefix byte."""
    blocks = [b'\x01' + b for b in blocks]
    offsets = [0] + list(itertools.accumulate(len(b) for b in blocks))
    return b'\x00\xff\x01' + u24(len(offsets)) + b''.join(map(u24, offsets)) + b''.join(blocks)


def encode_values(values):
    """Signed bytes; -128 starts a run: kind 2 = one byte repeated, kind 3 = one short repeated."""
    out = bytearray()
    for v, group in itertools.groupby(values):
        n = len(list(group))
        small = -127 <= v <= 127
        while n:
            k = min(n, 0xFFF)
            if k >= 4 or not small:
                out += struct.pack('>BH', 0x80, (2 if small else 3) << 12 | k)
                out += struct.pack('>b' if small else '>h', v)
            else:
                out += struct.pack('b', v) * k
            n -= k
    return bytes(out)


def arrays(rows, fixed=False):
    """Short/byte arrays block: fixed form (equal rows) or variable form (row lengths first)."""
    data = [v for row in rows for v in row]
    if fixed:
        assert all(len(r) == len(rows[0]) for r in rows) and len(rows[0]) < 0x8000
        return struct.pack('>I', len(rows) << 16 | len(rows[0])) + encode_values(data)
    assert len(data) < 0x8000
    return struct.pack('>I', len(rows) << 16 | 0x8000 | len(data)) + encode_values([len(r) for r in rows] + data)


def string_block(s):
    return b'\0\0' + bytes(b ^ 0xAA for b in s.encode('utf-16-le'))  # each UTF-16 unit XOR 0xAAAA

# ---------------------------------------------------------------- PNG images

class Img:
    def __init__(self, w, h, bg=(0, 0, 0), alpha=False):
        self.w, self.h, self.alpha = w, h, alpha
        self.px = [[bg] * w for _ in range(h)]

    def rect(self, x, y, w, h, c):
        for row in self.px[y:y + h]:
            row[x:x + w] = [c] * w
        return self

    def chunks(self):
        n = 4 if self.alpha else 3
        raw = b''.join(b'\0' + b''.join(bytes((p + (255,))[:n]) for p in row) for row in self.px)
        z = zlib.compress(raw, 9)
        ihdr = struct.pack('>IIBBBBB', self.w, self.h, 8, 6 if self.alpha else 2, 0, 0, 0)
        return [(b'IHDR', ihdr)] + [(b'IDAT', z[i:i + 32768]) for i in range(0, len(z), 32768)]

    def png(self):
        chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
        return b'\x89PNG\r\n\x1a\n' + b''.join(chunk(t, d) for t, d in self.chunks() + [(b'IEND', b'')])

    def block(self):
        """Pack form: chunk count, then per chunk 2-byte length, type index (0 = 4 type bytes), data, CRC."""
        types = {b'IHDR': 1, b'PLTE': 2, b'tRNS': 3, b'IDAT': 4}
        chunks = self.chunks()
        out = bytearray([len(chunks)])
        for t, d in chunks:
            out += struct.pack('>HB', len(d), types.get(t, 0)) + (b'' if t in types else t)
            out += d + struct.pack('>I', zlib.crc32(t + d))
        return bytes(out)


def strip(fw, fh, colours, vertical=False):
    """Frames of fw x fh side by side (or stacked), one colour each."""
    n = len(colours)
    img = Img(fw, fh * n) if vertical else Img(fw * n, fh)
    for i, c in enumerate(colours):
        img.rect(0, i * fh, fw, fh, c) if vertical else img.rect(i * fw, 0, fw, fh, c)
    return img

# ---------------------------------------------------------------- colours

PALETTE = [(230, 25, 75), (60, 180, 75), (255, 225, 25), (0, 130, 200), (245, 130, 48), (145, 30, 180),
           (70, 240, 240), (240, 50, 230), (210, 245, 60), (250, 190, 212), (0, 128, 128), (220, 190, 255),
           (170, 110, 40), (255, 250, 200), (128, 0, 0), (170, 255, 195), (128, 128, 0)]
BLUE, WHITE, YELLOW, ORANGE = (40, 80, 220), (255, 255, 255), (255, 230, 40), (255, 140, 0)
MUTED = [(90, 80, 110), (70, 90, 100), (110, 95, 75), (80, 100, 80), (100, 80, 80), (85, 85, 85)]
TILE_COLOURS = {1: (120, 72, 30), 2: (210, 180, 140), 3: (0, 170, 60), 4: (0, 120, 40), 5: (220, 30, 30),
                6: (150, 60, 190), 7: (128, 128, 128), 8: (150, 240, 150), 10: (170, 140, 40), 99: (80, 45, 15)}

# ---------------------------------------------------------------- sprites

def F(*parts, body=None, attack=None):
    """A frame: parts (rect, transform, dx, dy) relative to the feet point, body box, attack box."""
    return parts, body, attack


def sprite_pack(rects, frames, seqs, img):
    hits, parts = [], []
    for fparts, body, attack in frames:
        boxes = []
        for r, t, dx, dy in fparts:
            w, h = rects[r][2:] if t < 4 else rects[r][:1:-1]  # rotated parts swap w and h
            boxes.append((dx, dy, dx + w, dy + h))
        bbox = [min(b[0] for b in boxes), min(b[1] for b in boxes), max(b[2] for b in boxes), max(b[3] for b in boxes)]
        hits.append(bbox + list(body or bbox) + list(attack or []))
        parts.append([v for p in fparts for v in p])
    return pack([arrays([[v for r in rects for v in r]], fixed=True), arrays(hits), arrays(parts), arrays(seqs),
                 b'', b'', img.block()])


def sprite(rects, frames, seqs):
    """rects: (w, h, colour), laid out in shelves on one image."""
    width = max(256, max(w for w, h, c in rects))
    x = y = shelf = 0
    placed = []
    for w, h, c in rects:
        if x + w > width:
            x, y, shelf = 0, y + shelf, 0
        placed.append((x, y, w, h))
        x, shelf = x + w, max(shelf, h)
    img = Img(max(px + w for px, py, w, h in placed), y + shelf)
    for (px, py, w, h), (_, _, c) in zip(placed, rects):
        img.rect(px, py, w, h, c)
    return sprite_pack(placed, frames, seqs, img)


def hero():
    b = (-10, -40, 10, 0)
    stand = (0, 0, -12, -40)
    frames = [F(stand, body=b), F(stand, (1, 0, 10, -28), body=b, attack=(8, -36, 40, -16)),
              F((0, 5, -20, -24), body=b), F(stand, (2, 0, 10, -40), body=b, attack=(8, -44, 72, 0)),
              F(stand, (3, 0, -80, -80), body=b, attack=(-80, -80, 80, 0))]
    seqs = [[0], [0, 0], [0], [0, 1, 0, 0], [0], [0, 0], [0, 1, 0, 0], [0, 0, 1, 0, 0], [0, 3, 0, 0],
            [0, 3, 0, 3, 0], [0, 0, 3, 3, 0], [0, 0, 4, 0, 0, 0], [0, 0, 0], [2], [2] * 8, [0]]
    return sprite([(24, 40, BLUE), (30, 6, WHITE), (60, 30, YELLOW), (160, 80, ORANGE)], frames, seqs)


def enemy(w, h, colour):
    body = (-w // 2 + 2, -h, w // 2 - 2, 0)
    frames = [F((0, 0, -w // 2, -h), body=body),
              F((0, 0, -w // 2, -h), (1, 0, w // 2, -(2 * h // 3)), body=body, attack=(w // 2 - 4, -h + 4, w // 2 + 20, -8))]
    seqs = [[0], [0, 0], [0, 0, 1, 0], [0, 0], [0], [0, 0, 0, 0], [0, 0, 0, 0, 0, 0, 1, 1, 0]]
    return sprite([(w, h, colour), (20, 6, (200, 200, 210))], frames, seqs)


def ground(maps):
    """Slot 3: one frame per area; each vertical run of a tile code is one 16 x 16*n part."""
    codes = sorted(TILE_COLOURS)
    img = Img(16 * len(codes), 320)
    for i, c in enumerate(codes):
        img.rect(16 * i, 0, 16, 320, TILE_COLOURS[c])
    rects, index, frames = [], {}, []
    for grid in maps:
        parts = []
        for col in range(len(grid[0])):
            row = 0
            for code, run in itertools.groupby(r[col] for r in grid):
                n = len(list(run))
                if code:
                    if (code, n) not in index:
                        index[code, n] = len(rects)
                        rects.append((16 * codes.index(code), 0, 16, 16 * n))
                    parts.append((index[code, n], 0, col * 16, row * 16 - 288))
                row += n
        frames.append(F(*parts, body=(0, 0, 0, 0)))
    return sprite_pack(rects, frames, [[i] for i in range(len(maps))], img)

# ---------------------------------------------------------------- maps

# per area: (tile, first row, last row, first col, last col), all inclusive
EXTRAS = {0: [(2, 12, 12, 20, 26), (6, 14, 15, 40, 41)],
          1: [(8, 15, 15, 16, 16), (5, 15, 15, 20, 23), (10, 10, 15, 40, 40), (2, 10, 10, 41, 48)],
          2: [(1, 15, 15, 12, 19), (99, 15, 15, 20, 20), (1, 13, 15, 28, 28), (8, 15, 15, 33, 33),
              (5, 15, 15, 38, 47), (7, 14, 14, 50, 50)]}
for a in (4, 7, 12):
    EXTRAS[a] = [(6, 14, 15, 60, 61)]
for a in (3, 6, 8, 11, 13):
    EXTRAS[a] = [(2, 12, 12, 30, 36)]
BOSS_AREAS = (5, 10, 15)


def area_map(area):
    w = 60 if area < 3 else 75
    grid = [[0] * w for _ in range(16)] + [[1] * w for _ in range(4)]
    fills = EXTRAS.get(area, [])
    if area:
        fills = fills + [(4, 12, 15, 0, 1)]
    if area not in BOSS_AREAS:
        fills = fills + [(3, 12, 15, w - 3, w - 1)]
    for code, r0, r1, c0, c1 in fills:
        for r in range(r0, r1 + 1):
            grid[r][c0:c1 + 1] = [code] * (c1 - c0 + 1)
    return grid

# ---------------------------------------------------------------- text

TIPS = ["提示：按5键或确定键攻击，按2键或上键跳跃。",
        "提示：站在平台上时，按8键或下键可以跳下平台。",
        "提示：按左软键打开属性菜单，再按一次关闭。",
        "提示：技能要在属性菜单的背包页中用材料合成。"]
STORIES = ["少年告别了师父，独自踏上了修真之路。\n刚走出山门，一位村民便拦住了他：\n“少侠，村外妖物作乱，求你帮我们打败5个敌人吧！”\n少年点头答应，握紧了手中的剑。",
           "山路旁，一位采药人正愁眉不展。\n“我要炼一炉丹药，却还差3种材料。\n少侠若能帮我找来，必有重谢。”",
           "云雾深处住着一位隐士。\n“你的剑法尚欠火候。去打败10个敌人，再来见我。”\n少年谢过隐士，继续前行。",
           "四周妖气越来越浓，远处的山峰笼罩在黑云之中。\n那里就是最后一个敌人的巢穴。\n少年深吸一口气，向山顶走去。",
           "最后的敌人倒下了，黑云散去，阳光重新洒满大地。\n村民们欢呼着迎接少年归来。\n他望向远方，知道修真之路才刚刚开始。\n（全剧终）"]

# ---------------------------------------------------------------- small images

DIGITS = ['111101101101111', '010110010010111', '111001111100111', '111001111001111', '101101111001001',
          '111100111001111', '111100111101111', '111001010010010', '111101111101111', '111101111001111']


def numbers():
    """70x10: digit d at x = 7d, a 3x5 glyph drawn at double size."""
    img = Img(70, 10, (0, 0, 0, 0), alpha=True)
    for d, bits in enumerate(DIGITS):
        for i, bit in enumerate(bits):
            if bit == '1':
                img.rect(7 * d + 2 * (i % 3), 2 * (i // 3), 2, 2, (255, 255, 255, 255))
    return img


def light():
    """46x22: two 23x22 frames, a small and a larger pale yellow disc."""
    img = Img(46, 22, (0, 0, 0, 0), alpha=True)
    for f, r in enumerate((6, 9)):
        for y in range(22):
            for x in range(23):
                if (x - 11) ** 2 + (y - 11) ** 2 <= r * r:
                    img.px[y][23 * f + x] = (255, 250, 190, 255)
    return img


def arrow():
    """17x14: right-pointing arrow, shaft then a triangular head."""
    img = Img(17, 14, (0, 0, 0, 0), alpha=True).rect(0, 5, 8, 4, (255, 255, 0, 255))
    for x in range(8, 17):
        half = max(1, (17 - x) * 7 // 9)
        img.rect(x, 7 - half, 1, 2 * half, (255, 255, 0, 255))
    return img


def ui_images():
    p = PALETTE
    imgs = {
        0: Img(240, 304, MUTED[0]),           # attribute panel, centred (tabs at y 8)
        1: Img(60, 60, MUTED[2]),             # portrait at (30, 74)
        2: Img(110, 30, MUTED[3]),            # name plate at (97, 77)
        3: Img(90, 20, MUTED[1]),             # value box, 5 times at (110, 140 + 25i)
        4: strip(36, 15, p[:6], True),        # 6 stat labels, stacked
        5: Img(120, 20, MUTED[4]),            # gold bar
        6: strip(14, 23, p[6:8]),             # tab brackets: left, right
        7: Img(180, 200, MUTED[1]),           # skill page
        8: strip(24, 22, p[:5]),              # 5 skill icons
        9: Img(200, 70, MUTED[3]),            # crafting header
        10: Img(200, 70, MUTED[4]),           # crafting header, second stage
        11: Img(180, 65, MUTED[2]),           # bag box
        12: strip(18, 19, [WHITE, YELLOW]),   # selection cursor, 2 frames
        13: Img(200, 40, MUTED[5]),           # description box
        14: Img(130, 50, MUTED[3]),           # quest description box
        15: Img(130, 20, MUTED[4]),           # quest name / goal box
        16: strip(29, 13, p[8:11], True),     # 3 quest labels, stacked
        17: strip(40, 20, p[11:14], True),    # 3 buttons, stacked
        18: Img(220, 220, MUTED[0]),          # shop panel
        19: strip(105, 23, p[14:16], True),   # shop titles buy / sell, stacked
        20: Img(150, 100, MUTED[5]),          # quantity dialog
    }
    files = {'UI/attributeImg%d.png' % i: img for i, img in imgs.items()}
    files['UI/menu0.png'] = Img(64, 100, MUTED[1])  # system menu, slides in from the left
    return files

# ---------------------------------------------------------------- music

def silent_midi():
    """Format 0, 1 track, 96 ticks per quarter; tempo 120 bpm, end of track after one 4/4 bar."""
    track = b'\x00\xff\x51\x03\x07\xa1\x20' + b'\x83\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track

# ---------------------------------------------------------------- main

def build():
    files = {}
    maps = [area_map(a) for a in range(16)]
    for loc, (first, count) in enumerate([(0, 3), (3, 3), (6, 5), (11, 5)]):
        files['mapData%d' % loc] = pack([arrays(m, fixed=True) for m in maps[first:first + count]])
    files['text'] = pack([string_block(s) for s in TIPS + STORIES])

    files['sprite0'] = hero()
    files['sprite1'] = sprite([(8, 8, YELLOW), (16, 16, WHITE), (24, 24, ORANGE)],
                              [F((i, 0, -s // 2, -24 - s // 2)) for i, s in enumerate((8, 16, 24))], [[0]] * 4 + [[0, 1, 2]])
    files['sprite2'] = sprite([(200, 120, MUTED[0]), (120, 20, PALETTE[0]), (120, 20, PALETTE[1]), (120, 20, PALETTE[3])],
                              [F((0, 0, -100, -60))] + [F((i, 0, -60, 20)) for i in (1, 2, 3)], [[0]] * 8 + [[1], [2], [3]])
    files['sprite3'] = ground(maps)
    for slot, colour in zip(range(5, 10), [PALETTE[i] for i in (0, 1, 5, 10, 12)]):
        files['sprite%d' % slot] = enemy(24, 40, colour)
    files['sprite10'] = enemy(40, 64, (100, 0, 0))
    files['sprite11'] = sprite([(24, 4, (200, 160, 100))], [F((0, 0, -12, -4))], [[0]])
    files['sprite12'] = sprite([(16, 16, (110, 100, 90)), (24, 6, (160, 150, 140))],
                               [F((0, 0, -8, -16)), F((1, 0, -12, -6), body=(-8, -16, 8, 0))], [[0], [1, 1, 1]])
    files['sprite13'] = sprite([(24, 16, PALETTE[7])], [F((0, 0, -12, -16))], [[0, 0]] * 3)
    files['sprite14'] = sprite([(20, 24, PALETTE[8])], [F((0, 0, -10, -24))], [[0, 0]] * 2)
    files['sprite15'] = sprite([(24, 40, PALETTE[6])], [F((0, 0, -12, -40))], [[0]])
    files['sprite16'] = sprite([(24, 8, PALETTE[4]), (24, 4, PALETTE[2])],
                               [F((0, 0, -12, -8)), F((1, 0, -12, -4), body=(-12, -8, 12, 0))], [[0], [1, 1, 1]])
    files['sprite17'] = sprite([(48, 8, (140, 140, 160))], [F((0, 0, -24, -8))], [[0, 0, 0, 0]])
    files['sprite28'] = sprite([(16, 16, c) for c in PALETTE[:13]], [F((t, 0, -8, -8)) for t in range(13)],
                               [[t] for t in range(13)])
    heights = (40, 30, 20, 10)
    files['death'] = sprite([(24, h, (200 - 30 * i,) * 3) for i, h in enumerate(heights)],
                            [F((i, 0, -12, -h)) for i, h in enumerate(heights)], [[0, 1, 2, 3]])

    images = {'F0.png': Img(240, 320, (30, 40, 70)), 'F2.png': Img(240, 32, (60, 50, 40)),
              'F1.png': strip(91, 17, PALETTE[:6], True), 'aNumber.png': numbers(), 'light.png': light(),
              'bg.png': Img(240, 320, (135, 190, 235)), 'arrow.png': arrow(), 'talk.png': Img(240, 60, MUTED[2])}
    images.update(ui_images())
    files.update((name, img.png()) for name, img in images.items())
    files['mid/0.mid'] = files['mid/1.mid'] = silent_midi()
    return files


if __name__ == '__main__':
    for name, data in sorted(build().items()):
        path = os.path.normpath(os.path.join(OUT, name))
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, 'wb') as f:
            f.write(data)
        print('%7d  %s' % (len(data), os.path.relpath(path)))
