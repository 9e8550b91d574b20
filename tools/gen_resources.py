#!/usr/bin/env python3
# Writes the game's placeholder resources into src/main/resources/: /data.bin (the packed table),
# /img/*.png, /lvl/*.map, /lvl/<stage>.lvl, /lvl/tbx.bin, /lvl/enm.bin and /snd/*.mid.
# Every picture is one flat colour (no art); the MIDI files hold a few notes. Standard library only.
# Run by hand from the repository root:  python3 tools/gen_resources.py
import os
import re
import struct
import zlib

OUT = 'src/main/resources'

# Tables read from GameCanvas.java, so that the data follows the code.
with open('src/main/java/GameCanvas.java') as _src:
    _JAVA = _src.read()


def java_table(name):
    body = re.search(r'\b' + name + r'\s*=\s*(?:new int\[\]\s*)?\{([^}]*)\}', _JAVA).group(1)
    return [int(v) for v in re.findall(r'-?\d+', body)]


LEVEL_TABLE = java_table('levelTable')
HIT_TABLE = java_table('hitTable')
LEVEL_CODES = java_table('levelCodes')
LEVEL_DATA = java_table('levelData')  # stage, left x, right x, floor y, exit x, start x
ROWS = [LEVEL_DATA[i:i + 6] for i in range(0, len(LEVEL_DATA), 6)]
KIND_ANIMS = {}
for _k, _a in zip(HIT_TABLE[0::2], HIT_TABLE[1::2]):
    KIND_ANIMS.setdefault(_k, [])
    if _a not in KIND_ANIMS[_k]:
        KIND_ANIMS[_k].append(_a)

# Sprites drawn as plain pictures: id -> (width, height). 161/521/708/968 share the boss's frames.
PICTURES = {1295: (176, 208), 374: (176, 11), 1403: (174, 40), 633: (176, 32), 638: (176, 16),
            643: (7, 10), 648: (12, 12), 803: (160, 56), 151: (64, 72), 511: (64, 72), 698: (64, 72),
            958: (64, 72), 1166: (64, 72), 861: (152, 120), 866: (150, 60), 871: (320, 40),
            87: (176, 160), 92: (176, 160), 1398: (68, 12)}
SAME_AS = {161: 151, 521: 511, 708: 698, 968: 958}
PLAYER = [3606, 3613, 3620, 3663, 3709, 3754, 3812, 3854, 3905, 3925, 3987, 4103, 4126, 4249, 4278,
          4381, 4451, 4547, 4658, 5087, 5127]
EFFECTS = [2745, 2774, 2792, 5229]
BOSSES = (18, 19, 20, 23)
PICKUPS = (130, 134, 135, 137, 140, 143, 144, 66, 36, 32)
FRAMES = {1432: 3, 2184: 9, 2271: 3, 2289: 10, 1488: 2, 1517: 2, 2434: 1, 3854: 3}  # others: 2

# ---------------------------------------------------------------- the packed table
data = {}          # word index -> 32-bit word
spans = []         # (first, last, name) of every named record
HELPERS = max(HIT_TABLE[1::2] + LEVEL_TABLE[0::3] + PLAYER + [5229, 2434]) + 2  # helper records go here
next_free = [HELPERS]
images = []        # (image id, width, height, rgb, what)


def put(i, w):
    assert i not in data and 0 <= i < 32768, i
    data[i] = w & 0xffffffff


def alloc(words):
    i = next_free[0]
    next_free[0] += len(words)
    for k, w in enumerate(words):
        put(i + k, w)
    return i


def named(i, size, what, words):
    for a, b, n in spans:
        assert i + size - 1 < a or i > b, (i, what, n)
    spans.append((i, i + size - 1, what))
    for k, w in enumerate(words):
        put(i + k, w)


def hlist(items):  # count in the high half of word 0, items read with readHalfWord(L, i)
    halves = [len(items)] + list(items) + [0] * (len(items) % 2 == 0)
    return alloc([halves[k] << 16 | halves[k + 1] for k in range(0, len(halves), 2)])


def colour(n):
    return ((n * 97 + 30) % 256, (n * 57 + 80) % 256, (n * 151 + 40) % 256)


def image_record(w, h, what):
    iid = len(images) + 1
    while iid in (12, 19) or iid in [i[0] for i in images]:
        iid += 1  # 12 would be read as hit.png; 19.png is the soft-key strip
    assert iid < 150
    images.append((iid, w, h, colour(iid), what))
    return alloc([iid << 16])


ZERO_OFFSETS = None


def look(w, h, xoff, yoff, what):
    """One image, one frame cutting (0,0,w,h) from it, one sprite; returns (sprite, list word)."""
    global ZERO_OFFSETS
    if ZERO_OFFSETS is None:
        ZERO_OFFSETS = hlist([alloc([0])])
    img = image_record(w, h, what)
    frame = alloc([xoff << 16 | (yoff & 0xffff), w << 16 | h, img << 16 | 0, 0 << 16])
    lists = hlist([frame]) << 16 | ZERO_OFFSETS
    return alloc([150, lists]), lists


def anim(a, sprite, what):
    named(a, 1, what, [hlist([sprite] * FRAMES.get(a, 2)) << 16])


for g, (w, h) in PICTURES.items():
    _, lists = look(w, h, 0, 0, 'sprite %d' % g)
    named(g, 2, 'sprite %d' % g, [100, lists])
for g, src in SAME_AS.items():
    named(g, 2, 'sprite %d' % g, [100, data[src + 1]])

player, _ = look(24, 40, -12, -40, 'player (anims %s)' % PLAYER)
for a in PLAYER:
    anim(a, player, 'player anim %d' % a)
effects, _ = look(16, 16, -8, -8, 'effects %s' % EFFECTS)
for a in EFFECTS:
    anim(a, effects, 'effect anim %d' % a)
done = set()
for kind, anims in KIND_ANIMS.items():
    anims = [a for a in anims if a not in done]
    if not anims:
        continue
    if kind in BOSSES:
        sprite, _ = look(32, 48, -16, -48, 'kind %d (boss) %s' % (kind, anims))
    elif kind in PICKUPS:
        sprite, _ = look(12, 12, -6, -12, 'kind %d (pickup/object) %s' % (kind, anims))
    else:
        sprite, _ = look(24, 40, -12, -40, 'kind %d %s' % (kind, anims + [3389] * (kind == 162)))
    for a in anims + [3389] * (kind == 162):
        anim(a, sprite, 'kind %d anim %d' % (kind, a))
        done.add(a)
for a, (w, h, xo, yo) in {1432: (16, 16, -8, -8), 2184: (16, 16, -8, -8), 2271: (40, 12, -20, -6),
                          2289: (8, 10, -4, -5), 1488: (24, 8, 0, 0), 1517: (16, 8, 0, 0),
                          2434: (8, 8, 0, 0)}.items():
    sprite, _ = look(w, h, xo, yo, 'anim %d' % a)
    anim(a, sprite, 'anim %d' % a)

tileset = image_record(128, 16, 'tile set (8 tiles, all flat)')
maps = {}  # stage -> (map record, width tiles, height tiles, rows)
for s in range(11):
    rows = [r for r in ROWS if r[0] == s]
    right = max(max(r[2], r[4], r[5]) for r in rows) + 16
    bottom = max(r[3] for r in rows) + 24  # the rows' floors (the table's 3rd value is unread)
    w, h = (right + 15) // 16, (bottom + 15) // 16
    m = LEVEL_TABLE[3 * s]
    named(m, 2, 'map stage %d' % s, [w << 16 | h, s << 24 | tileset])
    maps[s] = (m, w, h, rows)

size = max(data) + 1
table = [data.get(i, 0) for i in range(size)]


# ---------------------------------------------------------------- files
def write(path, blob):
    path = os.path.join(OUT, path.lstrip('/'))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(blob)


def png(w, h, rgb):
    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))
    raw = (b'\0' + bytes(rgb) * w) * h
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0)) +
            chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def midi(notes):
    track = b''
    for n in notes:
        track += bytes([0, 0x90, n, 100, 96, 0x80, n, 0])
    track += b'\0\xff\x2f\0'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


write('/data.bin', struct.pack('>i', 4 * size) + struct.pack('>%dI' % size, *table))
for iid, w, h, rgb, what in images:
    write('/img/%d.png' % iid, png(w, h, rgb))
write('/img/19.png', png(176, 11, (60, 60, 60)))        # soft-key strip (icons up to x 154)
write('/img/logo1.png', png(120, 60, (200, 30, 30)))
write('/img/logo2.png', png(120, 60, (30, 30, 200)))
write('/img/about.png', png(176, 300, (40, 90, 60)))

zones, enemies = [], []
for s, (m, w, h, rows) in maps.items():
    cells = bytearray([0xFF]) * (w * h)
    windows, solids = [], []
    for r in rows:
        floor = r[3]
        top = floor // 16 * 16  # the floor line lies inside this tile row
        for ty in (top // 16, top // 16 + 1):
            cells[ty * w:(ty + 1) * w] = bytes(w)  # tile 0
        windows.append((0, floor - 136, w * 16, top - (floor - 136)))
        solids.append((0, top, w * 16, floor + 24 - top))
    write('/lvl/%d.map' % s, struct.pack('>i', len(cells)) + bytes(cells))
    blocks = windows + solids
    write('/lvl/%d.lvl' % s, struct.pack('>3b', len(windows), len(solids), 0) +
          b''.join(struct.pack('>4h', *b) for b in blocks))
    if s not in (0, 1, 3, 5, 7, 9):
        continue
    loaded = [LEVEL_CODES[i + 1] for i in range(0, len(LEVEL_CODES), 2) if LEVEL_CODES[i] == s]
    foes = [k for k in (16, 17, 24, 25, 26, 27) if k in loaded and k in KIND_ANIMS]
    goods = [k for k in (36, 134, 140, 143, 144) if k in loaded and k in KIND_ANIMS]
    for r in rows:
        _, left, right, floor, exit_x, start = r
        way = 1 if exit_x > start else -1
        # stage 0's first zone lies before its tutorial's steps (x 272-432), so that the attack
        # lesson, which waits for an enemy to come near, comes first
        for f in ((0.05, 0.6, 0.8) if s == 0 else (0.4, 0.6, 0.8) if len(rows) == 1 else (0.3, 0.6)):
            cx = int(start + (exit_x - start) * f)
            z = len(zones)
            zones.append((s, (cx - 20) << 16 | (floor - 40), (cx + 20) << 16 | (floor + 10)))
            for n in range(1 + z % 2):
                x = min(max(cx + way * (110 + 20 * n), left + 16), right - 16)
                enemies.append((foes[(z + n) % len(foes)], x << 16 | floor, z))
            if z % 3 == 0:
                enemies.append((goods[z % len(goods)], (cx + way * 60) << 16 | floor, z))
write('/lvl/tbx.bin', struct.pack('>i', 9 * len(zones)) +
      b''.join(struct.pack('>bii', *z) for z in zones))
write('/lvl/enm.bin', struct.pack('>i', 6 * len(enemies)) +
      b''.join(struct.pack('>BiB', *e) for e in enemies))

for name, notes in (('levelstart', (60, 64, 67)), ('levelcomplete', (67, 72)), ('samuraidies', (55, 50)),
                    ('menu', (57, 60, 64)), ('endgame', (60, 67, 72))):
    write('/snd/%s.mid' % name, midi(notes))

print('data.bin: %d words, helpers at %d..%d; %d images, %d zones, %d enemies'
      % (size, HELPERS, next_free[0] - 1, len(images), len(zones), len(enemies)))
for iid, w, h, rgb, what in images:
    print('  img/%d.png %dx%d #%02x%02x%02x %s' % ((iid, w, h) + rgb + (what,)))
