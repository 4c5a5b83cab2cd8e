#!/usr/bin/env python3
"""Writes the placeholder game data into src/main/resources (run from the project root:
`python3 tools/gendata.py`). Standard library only.

Formats (the readers: Layout.java, ByteReader.readSection, TextDialog, MapView). Big-endian.
  pack    u16 count, count x u32 offset (from the pack start), then the bodies.
  Layout  u16 F, F x (u8 P, P x part), u16 A, A x (u8 N, N x step), u8 C, C x u24 rgb.
          part = u8 type, s16 x, y, w, h, u8 colour; step = u16 frame, s16 dx, dy, u8 duration.
          Types: 0 filled box, 1 outline, 5 anchor point (h kept as the point's height).
  text    format A: u16 N, u16 index[N+1] (index[0] = N, index[k] = end of line k-1, in chars),
          then the UTF-8 text.
  map     the entry MapView.loadMap reads (all 16-bit fields signed).
The screen is 360 x 640; every screen draws translated by +47, so the header strip is y -47..0,
the play area 0..540 and the soft-key bar 540..593. Placeholder art is plain boxes.
"""
import os
import struct
import sys
import zlib

# ---- muted colours ----
INK, BG, PANEL, PANEL2 = 0x10141C, 0x1C2230, 0x2A3448, 0x3A4A66
EDGE, GOLD, WHITE, GREY = 0x7C8AA4, 0xC8A850, 0xE0E0E0, 0x6A6A6A
GREEN, RED, BLUE, BROWN = 0x5A8A5A, 0xA05A50, 0x4A6A9A, 0x7A5A3A
PURPLE, TEAL, SKIN, DARK = 0x7A5A9A, 0x4A8A8A, 0xE0B890, 0x303038
KINDS = [RED, BLUE, GREEN, GOLD, PURPLE, TEAL, BROWN, GREY]


# ---- containers ----

def u8(v):
    return struct.pack('>B', v)


def u16(v):
    return struct.pack('>H', v & 0xFFFF)


def s16(v):
    return struct.pack('>h', v)


def u32(v):
    return struct.pack('>I', v & 0xFFFFFFFF)


def pack(entries):
    """A pack: u16 count, u32 offsets from the pack start, bodies (None or b'' is an empty entry)."""
    entries = [e or b'' for e in entries]
    out = bytearray(u16(len(entries)))
    pos = 2 + 4 * len(entries)
    for e in entries:
        out += u32(pos)
        pos += len(e)
    for e in entries:
        out += e
    return bytes(out)


def layout_bytes(frames, anims, colours):
    """frames: lists of parts (type, x, y, w, h, colour index); anims: lists of steps
    (frame, dx, dy, duration); colours: rgb ints."""
    out = bytearray(u16(len(frames)))
    for parts in frames:
        out += u8(len(parts))
        for p in parts:
            out += struct.pack('>BhhhhB', *p)
    out += u16(len(anims))
    for steps in anims:
        out += u8(len(steps))
        for s in steps:
            out += struct.pack('>HhhB', *s)
    out += u8(len(colours))
    for c in colours:
        out += u32(c)[1:]
    return bytes(out)


def write_files(res, files):
    for name, data in files.items():
        with open(os.path.join(res, name), 'wb') as f:
            f.write(data)


class Layout:
    """Frames of parts (boxes, outlines, anchor points), animations and a colour table."""

    def __init__(self, frames):
        self.frames = [[] for _ in range(frames)]
        self.anims = []
        self.colours = []

    def _colour(self, rgb):
        if rgb not in self.colours:
            self.colours.append(rgb)
        return self.colours.index(rgb)

    def fill(self, f, x, y, w, h, rgb):
        self.frames[f].append((0, x, y, w, h, self._colour(rgb)))

    def rect(self, f, x, y, w, h, rgb):
        self.frames[f].append((1, x, y, w, h, self._colour(rgb)))

    def panel(self, f, x, y, w, h, fill=PANEL, edge=EDGE):
        self.fill(f, x, y, w, h, fill)
        self.rect(f, x, y, w, h, edge)

    def points(self, f, pts):
        """Anchor points in order; a point is (x, y) or (x, y, height)."""
        for p in pts:
            self.frames[f].append((5, p[0], p[1], 0, p[2] if len(p) > 2 else 0, 0))

    def anim(self, *steps):
        """Steps are (frame, duration) or (frame, dx, dy, duration); duration 0 holds."""
        self.anims.append([s if len(s) == 4 else (s[0], 0, 0, s[1]) for s in steps])

    def data(self):
        return layout_bytes(self.frames, self.anims, self.colours)


def arrow(L, f, cx, cy, s, direction, rgb):
    """A triangle of 2 px strips, s strips long, pointing 'r', 'l', 'u' or 'd' with its tip
    s*2 px from (cx, cy) on that side."""
    for k in range(s):
        half = s - k
        if direction in 'rl':
            x = cx - s + 2 * k if direction == 'r' else cx + s - 2 * k - 2
            L.fill(f, x, cy - half, 2, 2 * half, rgb)
        else:
            y = cy - s + 2 * k if direction == 'd' else cy + s - 2 * k - 2
            L.fill(f, cx - half, y, 2 * half, 2, rgb)


SEGMENTS = {'a': (2, 1, 6, 2), 'b': (7, 2, 2, 6), 'c': (7, 8, 2, 6), 'd': (2, 13, 6, 2),
            'e': (1, 8, 2, 6), 'f': (1, 2, 2, 6), 'g': (2, 7, 6, 2)}
DIGITS = ['abcdef', 'bc', 'abdeg', 'abcdg', 'bcfg', 'acdfg', 'acdefg', 'abc', 'abcdefg', 'abcdfg']


def digit(L, f, d, rgb):
    """A 10 x 16 digit cell (dark background, seven segments)."""
    L.fill(f, 0, 0, 10, 16, INK)
    for s in DIGITS[d]:
        L.fill(f, *SEGMENTS[s], rgb)


def text_table(lines):
    """Format A: u16 N, u16 index[N+1] (index[0] = N, index[k] = end char of line k-1), UTF-8."""
    index, end = [len(lines)], 0
    for line in lines:
        end += len(line)
        index.append(end)
    assert end < 65536
    return struct.pack('>%dH' % len(index), *index) + ''.join(lines).encode('utf-8')


def png(w, h, rgb_at):
    """A small RGB PNG; rgb_at(x, y) gives the pixel colour."""
    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body) & 0xFFFFFFFF)
    raw = b''.join(b'\0' + b''.join(struct.pack('>I', rgb_at(x, y))[1:] for x in range(w)) for y in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def midi(notes, program=0, length=48):
    """A one-track format-0 MIDI file playing the notes one after another."""
    track = b'\x00\xff\x51\x03\x07\xa1\x20' + b'\x00\xc0' + bytes([program])
    for n in notes:
        track += b'\x00\x90' + bytes([n, 100]) + bytes([length]) + b'\x80' + bytes([n, 64])
    track += b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


# ---- the UI Layout (/UI) ----

def ui_layout():
    L = Layout(188)
    # 0: the message box's bounds (its dirty rectangle); point 1 x = 360 - width of the upper text.
    L.rect(0, 0, 425, 360, 115, EDGE)
    L.points(0, [(18, 437), (70, 437)])
    # 1: message box drawn at (0,425). Point 0 centres the text; TextDialog reads it with the
    # mirror flag (getOffsetX(1,0,3) = -x), hence the negative x.
    L.panel(1, 0, 0, 360, 115)
    L.points(1, [(-180, 57)])
    # 2/3: upper dialogue box (slot 1) full / half open; 5/6: lower box (slot 0) half / full.
    L.panel(2, 0, 0, 360, 110)
    L.panel(3, 0, 20, 360, 70)
    L.panel(5, 0, 471, 360, 40)
    L.panel(6, 0, 451, 360, 80)
    # 4: party row background of the shop's left column.
    L.panel(4, 0, 0, 200, 28, PANEL2, PANEL)
    # 8: shop party column: 0 slot card, 1..4 unused, 5 stat arrow, 6 unused, 7 row top.
    L.points(8, [(6, 56), (0, 0), (0, 0), (0, 0), (0, 0), (186, 70), (0, 0), (0, 55)])
    for d in range(10):      # 9..18 and 19..28: the two digit banks of ByteReader.drawNumber
        digit(L, 9 + d, d, WHITE)
        digit(L, 19 + d, d, GOLD)
    L.fill(29, 0, 0, 7, 3, EDGE)                      # connector between element icons
    for i, c in enumerate([RED, BLUE, GREEN, GOLD, PURPLE]):   # 37..41 element icons
        L.panel(37 + i, 0, 0, 20, 20, c, WHITE)
    L.panel(42, 0, 0, 20, 20, BROWN, GOLD)             # item icon
    for f, c in zip((43, 45, 46, 47, 48, 49), [GREY, RED, BLUE, GREEN, GOLD, TEAL]):
        L.panel(f, 0, 0, 20, 20, c, EDGE)           # 45..49 equipment icons (43 unreachable)
    # 55: HUD header at y -47..0. Points 0/1 size a turn-order slot (28 x 38), 2 the title line.
    L.fill(55, 0, -47, 360, 47, PANEL)
    L.fill(55, 0, -3, 360, 3, EDGE)
    L.points(55, [(0, -44), (28, -6), (180, -32)])
    # 56: battle panel (two columns of entries, 164 px apart; its width is the slide distance).
    L.panel(56, 0, 0, 360, 220, BG)
    L.points(56, [(18, 56), (0, 0), (20, 30), (53, 30), (178, 30), (20, 140), (217, 30),
                  (296, 190), (336, 190), (20, 168)])
    L.fill(58, 0, 0, 120, 30, PANEL2)                  # width = shop list row width
    # 64: tip bubble (TradeScreen at (0,0); GameScreen2 draws it 50 lower for the results).
    L.panel(64, 20, 100, 320, 300)
    L.points(64, [(20, 100), (180, 150)] + [(180, 100)] * 7 + [(330, 380), (180, 112)])
    # 66: three save-slot rows of 123 px from y 80; point 8 is the cursor of the first row.
    for n in range(3):
        L.panel(66, 10, 84 + 123 * n, 340, 115)
    L.points(66, [(0, 80), (24, 92), (24, 116), (24, 140), (24, 164), (336, 92), (336, 116),
                  (336, 140), (8, 141)])
    # 67: about pages (drawn over the menu, so it covers the play area): title band (arrows at
    # y 12) and page panel.
    L.fill(67, 0, 0, 360, 540, BG)
    L.fill(67, 0, -2, 360, 30, PANEL)
    L.rect(67, 10, 44, 340, 380, EDGE)
    L.points(67, [(180, 4), (180, 110)])
    # 68: the centred prompt panel shared by every screen. Points: 0 panel top (its height lifts
    # paged text), 1 title, 2 message, 3 and 4 top of the first option box (the second is 43
    # lower), 5 back-marker y, 6 content start, 11..13 stat columns (steps 35, 45), 14 tap
    # marker, 15 option cursor.
    L.panel(68, 20, 150, 320, 260)
    L.points(68, [(20, 150, 40), (180, 166), (180, 200), (180, 252), (180, 252), (330, 390),
                  (40, 190), (40, 340), (180, 340), (330, 340), (180, 360), (40, 370),
                  (75, 370), (120, 370), (330, 390), (98, 270)])
    # 69: battle results party panel, rows of 60 px (row 0 points); 13..16 the totals.
    L.fill(69, 0, 0, 360, 540, BG)
    L.points(69, [(60, 6), (10, 10), (176, 8), (176, 26), (176, 34), (176, 52), (60, 32),
                  (130, 8), (130, 34), (110, 32), (290, 8), (290, 32), (290, 50),
                  (20, 320), (20, 344), (20, 368), (20, 400)])
    # 70: shop list without tabs (list under the party column, details on the right).
    L.fill(70, 0, 0, 360, 540, BG)
    L.rect(70, 14, 214, 132, 216, EDGE)
    L.rect(70, 206, 50, 150, 110, EDGE)
    L.points(70, [(24, 225), (48, 225), (215, 60), (320, 60), (215, 84), (320, 84), (215, 108),
                  (290, 108), (215, 132), (290, 132), (20, 440), (20, 220), (0, 235),
                  (200, 270), (280, 270), (275, 84), (0, 84), (0, 0), (200, 360), (280, 360)])
    # 71/72: inventory screen (tabs at 6..48, arrows at y 95, rows of 55 from 130).
    L.fill(71, 0, 0, 360, 540, BG)
    L.rect(71, 4, 120, 352, 226, EDGE)
    L.rect(71, 4, 430, 352, 70, EDGE)
    L.points(71, [(30, 440), (0, 0), (0, 0), (40, 130), (0, 0), (0, 0), (300, 130), (40, 130)])
    L.rect(72, 0, 124, 358, 50, GOLD)
    L.rect(72, 2, 126, 354, 46, GOLD)
    # 73/74/75: bestiary list (two columns of 8 rows of 48 from y 55) and detail view.
    L.fill(73, 0, 0, 360, 540, BG)
    L.rect(73, 0, 52, 179, 390, EDGE)
    L.rect(73, 181, 52, 179, 390, EDGE)
    pts = [(180, 8), (8, 70), (60, 70), (189, 70), (0, 0), (180, 450), (300, 450), (0, 0),
           (0, 55), (181, 55), (0, 16)]
    L.points(73, pts + [(0, 0)] * (65 - len(pts)) + [(0, 15)])
    L.rect(74, 0, 0, 179, 48, GOLD)
    L.fill(75, 0, 0, 360, 540, BG)
    L.rect(75, 10, 140, 160, 240, EDGE)
    L.rect(75, 176, 140, 178, 240, EDGE)
    # 80/81/120: item badges (not usable / key item equipped / equipped).
    for f, c in ((80, GREY), (81, BLUE), (120, GREEN)):
        L.panel(f, 0, 0, 24, 16, c, WHITE)
    L.panel(84, 20, 200, 320, 110)                     # notice box
    L.points(84, [(20, 200), (330, 300)])
    for i, f in enumerate(range(85, 93)):              # 85..89 member gear icons, 90.. bonus icons
        L.panel(f, 0, 0, 20, 20, KINDS[i], WHITE)
    L.fill(93, 0, 52, 360, 30, PANEL)                  # MenuScreen label bar (text at (13,60))
    # MenuScreen's two town options: rows 67 apart from point 0, the cursor (x 264, y 165 + 67 *
    # row) in the middle of each row's height (30), the text right of it
    L.panel(94, 210, 130, 140, 135)
    L.points(94, [(270, 150)])
    L.panel(98, 0, 0, 30, 40, PANEL2, BLUE)             # turn order: player slot
    L.panel(99, 0, 0, 30, 40, PANEL2, RED)              # enemy slot
    L.fill(100, -2, -2, 34, 44, GOLD)                  # current turn
    L.fill(106, 0, 36, 30, 4, GREEN)                   # playable marker
    # 102: shop list with category tabs (tabs at y 14..44).
    L.fill(102, 0, 0, 360, 540, BG)
    L.rect(102, 14, 214, 132, 216, EDGE)
    L.rect(102, 206, 50, 150, 110, EDGE)
    L.points(102, [(28 + 60 * i, 20) for i in range(6)] + [
        (24, 205), (48, 225), (215, 60), (320, 60), (215, 84), (320, 84), (215, 108),
        (290, 108), (215, 132), (290, 132), (20, 440), (5, 20), (92, 20), (179, 20), (266, 20),
        (20, 200), (18, 215), (200, 270), (280, 270), (300, 84), (0, 84), (0, 0),
        (200, 360), (280, 360)])
    L.fill(103, 0, 0, 120, 30, PANEL2)                 # width = list row width
    L.rect(104, 0, 55, 200, 30, GOLD)                  # compared member row; point 0 its label
    L.points(104, [(100, 62)])
    L.points(105, [(65, 565)])                         # right soft label (x from the right edge)
    # 123: main menu panel, drawn at (10,0). Point 1: left and top of row 0 (rows 39 apart, 10 px
    # higher without a save); point 3: cursor, drawn 50 + 39 * row lower, so y = top - 38
    # centres it within 5 px in both cases.
    L.panel(123, 0, 100, 340, 380, BG)
    L.points(123, [(180, 100), (100, 116), (180, 100), (98, 78)])
    L.points(128, [(65, 565)])                         # left soft label
    L.fill(129, 0, 553, 360, 53, PANEL)                # soft-key bar, drawn at (0,-13)
    L.fill(129, 0, 553, 360, 2, EDGE)
    L.points(140, [(180, 320)] * 11)                   # point 10: MenuScreen hint line
    L.rect(142, 4, 4, 352, 54, EDGE)                   # party row (60 px pitch)
    L.fill(143, 0, 0, 40, 4, PANEL)                    # width = top of the bestiary touch rows
    # 144..148: dialogue box: row tile (20 high), portrait frame, bottom, top, name plate.
    L.fill(144, 0, 0, 360, 20, PANEL)
    L.fill(144, 0, 0, 2, 20, EDGE)
    L.fill(144, 358, 0, 2, 20, EDGE)
    L.rect(145, 15, -22, 44, 44, GOLD)
    L.fill(146, 0, -2, 360, 2, EDGE)
    L.fill(147, 0, 0, 360, 2, EDGE)
    L.panel(148, -360, -8, 368, 30, PANEL2, EDGE)
    # 157..159: level-up window tile, bottom and top edges.
    L.fill(157, 10, 0, 340, 20, PANEL)
    L.fill(157, 10, 0, 2, 20, EDGE)
    L.fill(157, 348, 0, 2, 20, EDGE)
    L.fill(158, 10, 0, 340, 3, EDGE)
    L.fill(159, 10, 0, 340, 3, EDGE)
    # Animation frames: 160 cursor (points right, tip 2 px left of the origin), 162 tap marker,
    # 164/165 stat up/down, 166/168/170 field icons above the player, 172 hidden dot.
    arrow(L, 160, -8, 0, 6, 'r', GOLD)
    arrow(L, 162, 0, -2, 6, 'd', WHITE)
    arrow(L, 164, 0, 0, 5, 'u', GREEN)
    arrow(L, 165, 0, 0, 5, 'd', RED)
    for f, c in ((166, GOLD), (168, BROWN), (170, GREEN)):
        L.panel(f, -11, -52, 22, 22, c, WHITE)
        L.fill(f, -2, -48, 4, 14, WHITE)
    L.fill(172, 0, 0, 2, 2, GREY)
    L.points(187, [(0, y) for y in range(80)])          # getCount(187) = 80 = y of slot row 0

    L.anim((5, 2), (6, 2))                               # 0: lower box opens
    L.anim((6, 2), (5, 2))                               # 1: lower box closes
    L.anim((3, 2), (2, 2))                               # 2: upper box opens
    L.anim((2, 2), (3, 2))                               # 3: upper box closes
    L.anim((160, 0, 0, 6), (160, 2, 0, 6))               # 4: list cursor
    L.anim((160, 6), (160, 2, 0, 6))                     # 5, 6: spare cursors
    L.anim((160, 6), (160, 2, 0, 6))
    L.anim((172, 5), (172, 0, 1, 5))                     # 7, 8: never drawn
    L.anim((172, 5), (172, 0, 1, 5))
    L.anim((165, 8), (165, 0, 2, 8))                     # 9: stat down
    L.anim((164, 8), (164, 0, -2, 8))                    # 10: stat up
    L.anim((172, 5), (172, 0, 1, 5))                     # 11, 12: never drawn
    L.anim((172, 5), (172, 0, 1, 5))
    L.anim((162, 6), (162, 0, 3, 6))                     # 13: tap marker
    for _ in range(14, 24):
        L.anim((172, 5), (172, 0, 1, 5))                 # 14..23: unused
    for f in (166, 168, 170):                            # 24 interact, 25 door, 26 chest
        L.anim((f, 8), (f, 0, -2, 8))
    return L


# ---- the icon sheet (/IC) ----

def icon_layout():
    L = Layout(49)
    for f, lit, d in ((0, False, 'r'), (1, True, 'r'), (2, False, 'l'), (3, True, 'l')):
        L.panel(f, 0, 0, 40, 40, PANEL2 if lit else PANEL, GOLD if lit else EDGE)
        arrow(L, f, 20, 20, 6, d, GOLD if lit else WHITE)
    L.panel(4, 0, 0, 160, 36, PANEL, EDGE)
    L.panel(5, 0, 0, 160, 36, PANEL2, GOLD)
    for k in range(5):                                   # 22..26 skill entries, icon at the left
        L.panel(22 + k, 0, 0, 164, 40, PANEL, EDGE)
        L.panel(22 + k, 4, 8, 20, 24, KINDS[k], WHITE)
    L.points(22, [(28, 12), (158, 12)])
    L.rect(27, 0, 0, 164, 40, GOLD)
    L.rect(27, 1, 1, 162, 38, GOLD)
    L.rect(28, 0, 0, 164, 40, GREY)
    L.fill(28, 0, 19, 164, 2, GREY)
    L.panel(31, 0, 0, 164, 36, PANEL, EDGE)
    L.panel(32, 0, 0, 164, 36, PANEL2, GOLD)
    L.panel(33, 0, 0, 164, 36, DARK, GREY)
    L.panel(34, 0, 0, 164, 40, PANEL, EDGE)
    for i, d in enumerate('rlud'):                       # 35..38 arrows, 39..42 pressed
        for f, lit in ((35 + i, False), (39 + i, True)):
            L.panel(f, -16, -16, 32, 32, PANEL2 if lit else PANEL, GOLD if lit else EDGE)
            arrow(L, f, 0, 0, 6, d, GOLD if lit else WHITE)
    L.panel(44, 0, 0, 72, 30, PANEL, EDGE)
    for f, lit, plus in ((45, False, True), (46, True, True), (47, False, False), (48, True, False)):
        L.panel(f, -16, -16, 32, 32, PANEL2 if lit else PANEL, GOLD if lit else EDGE)
        L.fill(f, -9, -2, 18, 4, WHITE)
        if plus:
            L.fill(f, -2, -9, 4, 18, WHITE)
    return L


# ---- portraits (/PT), the player (/PL), effects (/TVC, /MOJ), tiles (/MC), menus (/MB, /MM) ----

def portraits():
    L = Layout(26)
    for f in range(26):
        c = KINDS[f % 8]
        L.panel(f, 0, 0, 40, 40, PANEL2, c)
        L.fill(f, 10, 6, 20, 18, SKIN)
        L.fill(f, 8, 26, 24, 14, c)
        L.fill(f, 10, 4, 20, 5 + f % 3 * 2, KINDS[(f + 3) % 8])
    return L


def figure(L, f, face, step=0, pose=''):
    """A 24 x 36 person centred on its cell: 'down', 'side' (faces left) or 'up'; step 0..2 moves
    the legs; pose 'push' or 'jump' adds the arms."""
    L.fill(f, -8, -7, 16, 15, BLUE)
    L.fill(f, -8, 3, 16, 2, BROWN)
    L.fill(f, -7, -18, 14, 11, SKIN)
    L.fill(f, *{'down': (-7, -18, 14, 4), 'side': (-1, -18, 8, 7), 'up': (-7, -18, 14, 10)}[face], BROWN)
    for x, y in {'down': [(-4, -13), (2, -13)], 'side': [(-6, -13)], 'up': []}[face]:
        L.fill(f, x, y, 2, 2, INK)
    L.fill(f, -6, 8, 5, 8 if step == 1 else 10, DARK)
    L.fill(f, 1, 8, 5, 8 if step == 2 else 10, DARK)
    if pose == 'push':
        L.fill(f, *((-14, -4, 6, 4) if face == 'side' else (-7, -12, 3, 6)), SKIN)
        if face != 'side':
            L.fill(f, 4, -12, 3, 6, SKIN)
    if pose == 'jump':
        L.fill(f, -11, -14, 3, 7, SKIN)
        L.fill(f, 8, -14, 3, 7, SKIN)


def player_layout():
    """Frames: 0..2 down/side/up, 3..5 and 6..8 the two steps, 9/10 jump side/down. getHeight(0)
    = 36 = the cell size."""
    L = Layout(11)
    for i, face in enumerate(('down', 'side', 'up')):
        figure(L, i, face)
        figure(L, 3 + i, face, 1)
        figure(L, 6 + i, face, 2)
    figure(L, 9, 'side', 0, 'jump')
    figure(L, 10, 'down', 0, 'jump')
    for i in range(3):                                   # 0..2 idle down/side/up
        L.anim((i, 10))
    for d in (4, 2):                                     # 3..5 walk, 6..8 run
        for i in range(3):
            L.anim((3 + i, d), (i, d), (6 + i, d), (i, d))
    L.anim((9, 0, 0, 4), (9, 0, -6, 4), (9, 0, -8, 4), (9, 0, -4, 4))      # 9 ledge up (16)
    L.anim((10, 0, -4, 4), (10, 0, -8, 4), (10, 0, -6, 4), (10, 0, 0, 4))  # 10 ledge down (16)
    L.anim((5, 4), (2, 4), (8, 4), (2, 4))               # 11 vertical move up
    L.anim((3, 4), (0, 4), (6, 4), (0, 4))               # 12 vertical move down
    L.anim(*[(9, 0, dy, 4) for dy in (0, -8, -12, -8, 0)])                 # 13 long jump (20)
    for n in (9, 7, 5):                                  # 14/15/16 horizontal moves (36/28/20)
        L.anim(*[((4, 1, 7, 1)[i % 4], 4) for i in range(n)])
    return L


def push_layout():
    """/TVC entry 3: the player pushing a door; 9 side push (faces left), 10 front push (faces up)."""
    L = Layout(7)
    for i, face in enumerate(('down', 'side', 'up')):
        figure(L, i, face)
    figure(L, 3, 'side', 1, 'push')
    figure(L, 4, 'side', 2, 'push')
    figure(L, 5, 'up', 1, 'push')
    figure(L, 6, 'up', 2, 'push')
    for i in range(9):
        L.anim((i % 3, 10))
    L.anim((3, 0, 0, 5), (4, -2, 0, 5), (3, -4, 0, 5), (4, -4, 0, 5))
    L.anim((5, 0, 0, 5), (6, 0, -2, 5), (5, 0, -4, 5), (6, 0, -4, 5))
    return L


MONSTERS = {0: RED, 1: PURPLE, 4: TEAL}   # /TVC entries that are monsters (ItemAction key = id)


def monster_layout(c):
    """A field monster: a 28 x 24 blob on its cell's centre; animation 0 stands, 1 walks."""
    L = Layout(2)
    for f in range(2):
        L.fill(f, -14, -14 + f, 28, 24 - f, c)
        L.fill(f, -8, -8 + f, 4, 4, WHITE)
        L.fill(f, 4, -8 + f, 4, 4, WHITE)
        L.fill(f, -12 + 4 * f, 10, 6, 4, DARK)
        L.fill(f, 6 - 4 * f, 10, 6, 4, DARK)
    L.anim((0, 10))
    L.anim((0, 6), (1, 6))
    return L


def effect_layout(c):
    """A small looping map effect: four sparkle frames, four animations."""
    L = Layout(4)
    for f in range(4):
        s = 6 + 4 * f
        L.rect(f, -s // 2, -s // 2, s, s, c)
    for a in range(4):
        L.anim(*[((a + i) % 4, 4) for i in range(4)])
    return L


def objects_layout():
    """/MOJ entry 0 (effect 0): doors, chests, quest markers, the anchor and the type-11 door."""
    L = Layout(15)
    L.panel(0, -18, -18, 36, 36, BROWN, GOLD)            # door closed / half / open
    L.fill(0, 8, 0, 4, 4, GOLD)
    L.panel(1, -18, -18, 18, 36, BROWN, GOLD)
    L.rect(2, -18, -18, 36, 36, BROWN)
    L.panel(3, -12, -8, 24, 18, BROWN, GOLD)             # small chest closed / open
    L.panel(4, -12, -2, 24, 12, BROWN, GOLD)
    L.panel(4, -12, -14, 24, 6, GOLD, BROWN)
    L.panel(5, -16, -12, 32, 24, GOLD, BROWN)            # large chest closed / open
    L.panel(6, -16, -4, 32, 16, GOLD, BROWN)
    L.panel(6, -16, -16, 32, 8, BROWN, GOLD)
    L.panel(7, -8, -8, 16, 16, PURPLE, WHITE)            # quest markers
    L.panel(8, -6, -6, 12, 12, WHITE, PURPLE)
    for i in range(3):                                   # 9..11 anchor rings
        s = 12 + 10 * i
        L.rect(9 + i, -s // 2, -s // 2, s, s, GOLD)
    L.panel(14, -18, -18, 36, 36, DARK, BROWN)           # type-11 door (fixed frame)
    for _ in range(4):
        L.anim((7, 8))                                   # 0..3 spare
    L.anim((0, 3), (1, 3), (2, 0))                       # 4 door opening (holds open)
    L.anim((0, 0))                                       # 5 door closed
    L.anim((7, 8), (8, 8))                               # 6 quest object
    L.anim((7, 8))                                       # 7 spare
    L.anim((8, 8), (7, 8))                               # 8 quest object
    for _ in range(3):
        L.anim((7, 8))                                   # 9..11 spare
    L.anim((5, 3), (6, 0))                               # 12 large chest opens
    L.anim((3, 3), (4, 0))                               # 13 small chest opens
    L.anim((3, 0))                                       # 14 small chest closed
    L.anim((5, 0))                                       # 15 large chest closed
    L.anim((9, 3), (10, 3), (11, 3))                     # 16 anchor
    return L


def scale(rgb, k):
    return sum(min(255, int(((rgb >> s) & 255) * k)) << s for s in (16, 8, 0))


def tiles_layout(floor, k):
    """Tile set: 36 x 36 frames 0 floor, 1 wall, 2 water, 3 grass, 4 path, 5 stairs, 6 raised
    ground, 7 counter, 8 notice board, 9 gate, 10 sign, 11/13 ledge up/down, 12 teleport pad;
    k dims it."""
    L = Layout(14)
    c = lambda rgb: scale(rgb, k)
    ground = [(0, floor), (3, 0x3A6A3A), (4, 0x8A7A5A), (5, floor), (6, 0x8A8070), (9, 0x8A7A5A),
              (10, 0x3A6A3A), (11, floor), (12, floor), (13, 0x8A8070)]
    for f, rgb in ground:
        L.fill(f, 0, 0, 36, 36, c(rgb))
    L.rect(0, 0, 0, 36, 36, c(scale(floor, 0.85)))
    L.panel(1, 0, 0, 36, 36, c(0x3A3A44), c(0x24242A))
    L.fill(1, 0, 17, 36, 2, c(0x24242A))
    L.fill(2, 0, 0, 36, 36, c(0x2A4A7A))
    L.fill(2, 6, 10, 12, 2, c(0x5A7AAA))
    L.fill(2, 18, 24, 12, 2, c(0x5A7AAA))
    L.fill(3, 8, 8, 3, 5, c(0x4A8A4A))
    L.fill(3, 24, 20, 3, 5, c(0x4A8A4A))
    L.fill(4, 10, 12, 4, 3, c(0x6A5A40))
    L.fill(4, 22, 26, 4, 3, c(0x6A5A40))
    for i in range(4):
        L.fill(5, 0, 6 + 8 * i, 36, 3, c(scale(floor, 0.7)))
    L.rect(6, 0, 0, 36, 36, c(0xA89A80))
    L.panel(7, 0, 0, 36, 36, c(BROWN), c(0x4A3420))
    L.fill(7, 0, 0, 36, 6, c(0x9A7A4A))
    L.panel(8, 0, 0, 36, 36, c(0x5A4A30), c(0x3A2A1A))
    L.fill(8, 5, 6, 11, 12, c(0xD8D0B0))
    L.fill(8, 20, 12, 11, 14, c(0xD8D0B0))
    L.panel(9, 4, 0, 28, 36, c(0x2A2420), c(0x5A4A3A))
    L.fill(10, 16, 18, 4, 18, c(0x5A4020))
    L.panel(10, 6, 6, 24, 14, c(0xA08050), c(0x5A4020))
    L.fill(11, 0, 0, 36, 4, c(0xB0A080))
    arrow(L, 11, 18, 18, 5, 'u', c(0xB0A080))
    L.fill(13, 0, 32, 36, 4, c(0xB0A080))
    arrow(L, 13, 18, 18, 5, 'd', c(0xB0A080))
    L.rect(12, 6, 6, 24, 24, c(0x9A70C0))
    L.fill(12, 14, 14, 8, 8, c(0xC0A0E0))
    return L


def menu_board_layout():
    """/MB, MenuScreen's board. Frames drawn at (0,-47), so parts use canvas y. Points of frame 12
    are the nine places (canvas y; MenuScreen puts an item 57 above, translated)."""
    L = Layout(23)
    cols, rows = (60, 160, 260), (187, 307, 427)
    L.fill(0, 0, 0, 360, 640, 0x1A1410)
    L.panel(1, 16, 110, 328, 470, 0x6A5238, 0x3A2A1A)
    for r in rows:                                       # 3: paths between the places
        L.fill(3, 80, r + 9, 200, 3, 0x3A2A1A)
    for x in cols:
        L.fill(3, x + 19, rows[0] + 10, 3, 240, 0x3A2A1A)
    L.fill(4, 30, rows[2] - 24, 300, 64, 0x2A2018)       # fog over the lower row
    L.fill(5, 150, rows[1] - 24, 180, 64, 0x2A2018)      # fog over the middle right
    L.fill(7, 0, 0, 40, 40, 0x6A5238)                    # size of one place (touch areas)
    L.panel(8, 0, 0, 40, 40, 0xB89A6A, 0x3A2A1A)         # place / lit place
    L.panel(9, 0, 0, 40, 40, 0xE8C87A, WHITE)
    L.panel(10, 40, 62, 280, 36, 0x4A3A28, GOLD)         # title banner (two shades)
    L.panel(11, 40, 62, 280, 36, 0x5A4A34, GOLD)
    L.rect(13, 300, 120, 30, 30, GOLD)                   # compass (two sizes)
    L.rect(14, 304, 124, 22, 22, GOLD)
    for i, x in enumerate((360, 300, 240)):              # 15..17 side bar sliding in
        L.fill(15 + i, x, 140, 120, 4, GOLD)
    L.points(12, [(x, y) for y in rows for x in cols])
    for f, c in ((20, GREEN), (21, BLUE), (22, RED)):    # entry flags
        L.panel(f, 28, -10, 10, 14, c, WHITE)
    for a in range(11):
        if a == 3:
            L.anim((10, 10), (11, 10))
        elif a == 7:
            L.anim((13, 8), (14, 8))
        elif a == 9:
            L.anim((15, 2), (16, 2), (17, 0))            # last frame holds
        elif a == 10:
            L.anim((9, 5), (8, 5))
        else:
            L.anim((8, 10))
    return L


def logo_layout():
    """/MM section 1, frame 0: a 360 x 300 title picture whose origin is 180 px from its left and
    33 px below its top (drawn at (180,33) in the intro and at (180,273) behind the menu)."""
    L = Layout(1)
    L.fill(0, -180, -33, 360, 300, 0x182030)
    L.fill(0, -180, 207, 360, 60, 0x28402A)
    for x, w, h in ((-170, 90, 40), (-60, 120, 60), (80, 90, 30)):
        L.fill(0, x, 207 - h, w, h, 0x203828)
    L.panel(0, -140, -13, 280, 64, 0x3A5070, GOLD)
    L.fill(0, -120, 5, 240, 10, 0xB0C0D8)
    L.fill(0, -90, 25, 180, 8, 0x8090A8)
    return L


def intro_layout():
    """/MM section 5: frames 2..13 the intro (drawn at (60,100)), 14 the sound prompt at (180,553)."""
    L = Layout(15)
    for i in range(12):
        s = 20 + 20 * i
        L.panel(2 + i, 120 - s // 2, 120 - s // 2, s, s, scale(0x3A5070, 0.5 + i / 22), GOLD)
    L.panel(14, -166, -2, 34, 20, GREEN, WHITE)
    L.panel(14, -60, 2, 120, 12, PANEL2, EDGE)
    L.panel(14, 132, -2, 34, 20, RED, WHITE)
    return L


def font_layout():
    """/MM section 3: frame 0 is one 8 x 16 glyph box (line height 16)."""
    L = Layout(1)
    L.fill(0, 0, 0, 8, 16, WHITE)
    return L


# Text styles 0..7: white, highlight, then readable colours on black.
STYLES = [0xFFFFFF, 0xFFE070, 0x80FF80, 0x80C0FF, 0xFFA040, 0x60E0E0, 0xFF80C0, 0xFF7070]


# ---- maps ----
# Legend: char -> (tile, flag). Flags: 0 wall, 255 ground, 4 upper level.
TERRAIN = {'#': (1, 0), '.': (0, 255), ',': (3, 255), '-': (4, 255), '~': (2, 0), '=': (7, 0),
           'B': (8, 0), 'g': (9, 255), 'S': (10, 255), '^': (6, 4), 'L': (13, 4), 'U': (11, 255),
           'P': (12, 255), 'Q': (12, 4)}

TOWN = """
##########g#########
#,,,,,,,,,-,,,,,,,,#
#,,~~~,,,,-,,,,,,,,#
#,,~~~,,,,-,,,,,,,,#
#,,,,,,,,,-,,,,,,,,#
#,,,,,,,,S-,,,,,,,,#
#,,,,,,,,,-,,,,,,,,#
#------------------#
#,,,,,,,,,-,,,,,,,,#
#,,,,,,,,,-,,,,,,,,#
#,,,,,,,,,-,,,,,,,,#
######,,,,-,,,,,,,,#
#====#,,,,-,,,,,,B,#
#.....-----------B,#
#....#,,,,-,,,,,,B,#
######,,,,-,,,,,,,,#
#,,,,,,,,,-,,,,,,,,#
#####.#,,,-,,,,,,,,#
#..=..#,,,-,,,,,,,,#
#..=..#,,,-,,,,,,,,#
#..=..#,,,-,,,,,,,,#
#..=..#,,,-,,,,,,,,#
####################"""

DUNGEON = """
####################
#..................#
#.^^^^^^^..........#
#.^^Q^^^^..........#
#.^^^^^^^..........#
#.^^^^^^^..........#
#.^^^^L^^..........#
#..................#
#.........U........#
#..................#
#..................#
#..................#
##########.#########
#..................#
#..................#
#..................#
#.............P....#
#..................#
#..~~~.............#
#..~~~.............#
#........S.........#
#..................#
#..................#
##########g#########"""

# smaller than the screen (8 x 11 cells), as a map may be
ROOM = "\n".join(['#' * 8] + ['#' + '.' * 6 + '#'] * 9 + ['###g####'])

KEY_ITEM = 5          # item given by the dungeon's key chest (meant as the locked door's key)


def town_events(map_id):
    """Map 1 (map 0 is the same town). The shop and board zones are FieldController's own
    (south: cell (4,19..20), counter at column 3; west: cells (1..4,13), counter row 12;
    north: cell (16,13), board at column 17). Events (type, col, row, owner, param):"""
    return [
        (3, 10, 10, map_id, 0),   # entrance 0: new-game start (first type 3, the default)
        (3, 10, 1, map_id, 1),    # entrance 1: back from the dungeon (dungeon exit owner/param)
        (2, 10, 0, 10, 1),        # exit: owner = target map 10, param = its entrance number 1
        (1, 9, 5, 0, 40),         # sign (owner unused, param = its dialogue line)
    ]


DUNGEON_EVENTS = [            # map 10 (/map1 entry 0), (type, col, row, owner, param)
    (3, 10, 22, 10, 1),       # entrance 1: from the town gate
    (2, 10, 23, 1, 1),        # exit: owner = target map 1, param = its entrance 1
    (0, 3, 20, 1, 0),         # small chest: owner = chest item id 1, param bits 0.. -> bit 16+
    (0, 16, 20, 2, 1),        # large chest (param 1 = bit 16), chest item id 2
    (0, 2, 14, KEY_ITEM, 0),  # small chest holding the door key item
    (10, 16, 3, 3, 0),        # treasure chest: owner = gold value id 3
    (8, 10, 12, 0, 0),        # locked door in the dividing wall (pushed open from below)
    (13, 14, 16, 1, 0x0102),  # teleport pad 1: param low byte = target pad 2, high byte side 1 (+y)
    (13, 4, 3, 2, 0x0101),    # teleport pad 2, on the upper level -> pad 1, land below it
    (5, 10, 8, 0, 0),         # ledge up (ground, entered from the side): jumps 2 up, 2 left
    (5, 6, 6, 0, 0),          # ledge down (upper level): jumps to (+60, +72) on the ground
    (9, 17, 8, 0x80, 0),      # ladder: owner bit 0x80 = down, low 7 bits = tiles - 1 (one tile)
    (14, 6, 16, 0, 0),        # monster spawns: owner = monster id
    (14, 15, 18, 1, 0),
    (14, 12, 4, 4, 0),
    (1, 9, 20, 0, 41),        # sign
    (4, 10, 20, 0, 50),       # trigger: owner = player id 0, param = its dialogue line
    (12, 12, 20, 0, 0),       # quest cells of quest 100 (they show its next open event)
    (12, 16, 14, 0, 0),
]


def room_events(map_id, line):
    """The small placeholder room of the other map files, where a quest is played: one entrance,
    one exit to the town, a trigger above the entrance with dialogue line `line`, two quest cells."""
    return [(3, 4, 7, map_id, 0), (2, 3, 10, 1, 1), (4, 4, 6, 0, line), (12, 2, 2, 0, 0), (12, 5, 2, 0, 0)]


def map_entry(ascii_map, events, tileset, tint):
    """One map: tint, base events, five empty entrance sections, one tile set, one base layer,
    the flag grid, and effect 0 (needed by signs and chests) with no object records."""
    rows = ascii_map.strip().split('\n')
    cols = len(rows[0])
    assert all(len(r) == cols for r in rows)
    out = bytearray(tint) + struct.pack('>B', len(events))
    for t, c, r, owner, param in events:
        out += struct.pack('>hhhhh', t, c * 36, r * 36, owner, param)
    out += bytes(5)                                      # entrance sections 0..4: empty
    out += bytes([1, tileset, cols, len(rows), 1, 0, 0, 0])
    out += bytes(TERRAIN[ch][0] for r in rows for ch in r)
    out += b'\x01' + bytes(TERRAIN[ch][1] for r in rows for ch in r)
    out += b'\x01\x00' + b'\x00'                         # one effect (id 0), no objects
    return bytes(out)


def maps():
    """/map0../map8. Map id % 62 picks file and entry (MapView.loadMap): file 0 holds ids 0-9, 1 ids 10-13,
    2 ids 14-21 and so on; map 1 is the town, map 10 the dungeon."""
    town = lambda i: map_entry(TOWN, town_events(i), 0, (255, 255, 255))
    files = {0: [town(0), town(1)], 1: [map_entry(DUNGEON, DUNGEON_EVENTS, 1, (230, 230, 255))]}
    for k, first in zip(range(2, 9), (14, 22, 28, 34, 40, 46, 54)):
        files[k] = [map_entry(ROOM, room_events(first, 49 + k), 1, (255, 255, 255))]
    return {'map%d' % k: pack(v) for k, v in files.items()}


# ---- text tables ----

NAMES = ['Aren', 'Mira', 'Tobin', 'Sela', 'Bram', 'Kai', 'Elder', 'Shopkeeper', 'Smith', 'Guard',
         'Villager', 'Stranger', 'Sage', 'Innkeeper', 'Child', 'Merchant', 'Captain', 'Priest',
         'Hunter', 'Scholar', 'Farmer', 'Miner', 'Fisher', 'Baker', 'Knight', 'Thief', 'Bard',
         'Monk', 'Witch', 'Ranger', 'Herald', 'Mayor', 'Nurse', 'Sailor', 'Cook', 'Porter',
         'Pilgrim', 'Hermit', 'Ghost', '???']

UI_TEXT = {
    40: 'G ', 41: 'Lv', 42: 'MP', 43: ': ', 44: 'Nothing here.', 45: '/', 46: ' > ', 47: 'On',
    48: 'Off', 49: 'Yes', 50: 'No', 51: 'MAX', 53: 'Need', 54: 'Slot', 58: '+', 72: '',
    73: 'Back', 84: 'OK', 86: 'Notice board', 87: 'Battle', 88: 'Materials', 90: 'HP', 98: 'Atk',
    100: 'Def', 102: 'Helmets', 103: 'Armor', 104: 'Shields', 105: 'Boots', 106: 'Weapons',
    107: 'Rings', 108: 'Misc', 109: 'Key item', 110: 'Item', 111: 'Name', 112: 'Name',
    114: 'Level', 116: 'Info', 117: 'Type', 120: 'Travel', 121: 'Equipment shop',
    122: 'Item shop', 123: 'Stay', 125: 'Greenvale', 126: 'Old Mine', 127: 'Forest',
    128: 'Lake', 129: 'Ruins', 130: 'Tower', 131: 'Cave', 132: 'Harbor', 133: 'Shrine',
    134: 'All', 135: 'Items', 136: 'Key items', 138: 'You do not own it.',
    142: 'Already equipped.', 143: 'Use this item?', 146: 'Inventory', 148: 'Choose a slot',
    149: 'Music', 153: 'Bestiary', 155: 'Help', 160: 'You got ', 161: '!', 162: 'Found ',
    163: ', but the bag is full.', 164: 'The sign says: rest here. Your party feels better.',
    170: ' loaded.', 175: 'Enable sound?', 176: 'Quit the game?', 179: 'is ready.',
    180: 'Continue', 181: 'New game', 182: 'Quick start', 183: 'More games', 185: 'About',
    186: 'Exit', 188: 'Quest select', 189: 'Press any key', 190: 'Buy', 191: 'Sell',
    192: 'Trade', 193: 'Upgrade', 194: 'Owned', 195: 'Have', 196: 'Gold', 197: 'Qty',
    198: 'Price', 199: 'Qty', 200: 'Price', 201: 'Cost', 203: ' x', 204: ' to buy', 205: ' to sell',
    206: 'Materials', 207: 'Not enough gold.', 208: 'Craft this item?', 209: 'Craft',
    212: 'Crafted!', 215: 'Crafted!', 216: 'Upgrade the shop for ', 217: 'The shop is upgraded!', 218: 'Upgrade the shop for ',
    219: 'Upgraded!', 220: 'Are you sure?', 221: 'New goods ', 222: 'are in stock.', 223: 'Items', 224: 'Attack', 225: 'Skills',
    228: 'Nothing usable.',
    232: 'Level up!', 234: 'First strike!', 235: 'Ambushed!', 237: '/', 239: '%', 240: 'HP',
    241: 'Defense', 243: 'Use', 244: 'EXP', 245: 'Gold', 246: 'Wallet', 248: 'Lv',
    250: 'defeated', 252: 'G', 253: '*', 254: 'learned!', 256: 'HP', 258: 'MP',
    275: 'Items obtained', 276: 'Monsters', 277: 'Drops', 300: 'About', 301: 'Version',
    302: 'A short adventure in a quiet valley.', 303: 'Placeholder art and text.',
    304: 'Walk with the keys or tap where to go.', 305: 'Tap icons to talk, open or read.',
    306: 'Shops sell items and equipment.', 307: 'The notice board lists places.',
    308: 'Chests hold items and gold.', 309: 'Some doors need a key.',
    310: 'Monsters roam the dungeon.', 311: 'Level up to learn skills.',
    312: 'Save slots keep your progress.', 313: 'Music can be turned off in the menu.',
    314: 'Made with a small generator.', 315: 'Thanks to every tester.',
    316: 'Thanks for playing!', 320: 'Greenvale', 321: 'Greenvale', 334: 'Pick a place on the board.', 335: 'Tap to continue',
    337: '>', 338: 'Shop tip', 339: 'Hold + or - to change the amount.',
    340: '(c) Placeholder Games', 346: 'Craft', 348: 'Leave to see more games?',
    # help tabs and their pages (GameScreen), slot summaries, travel panel hint
    350: 'Keys', 351: 'Field', 352: 'Battle', 353: 'Shop', 354: 'Items',
    355: 'Arrows or 2 4 6 8 move; 1 3 7 9 move diagonally.', 356: '5 or fire confirms.',
    357: 'The left soft key opens the items.', 358: 'The right soft key opens the bestiary.',
    359: 'The right soft key also goes back.', 360: 'Tap a row to choose it.',
    361: 'Tap the arrows to turn pages.',
    362: 'Hold a tap to walk toward it.', 363: 'Tap a sign, chest, person or counter to act.',
    364: 'Battles start as you roam the dungeon.', 365: 'Pick a command for each hero.',
    366: 'Win to gain EXP and gold.',
    367: 'Buy items and equipment.', 368: 'Sell what you do not need.', 369: 'Upgrade the shop with gold.',
    370: 'Use items from the item list.', 371: 'Key items open the way.',
    372: 'Slot', 373: 'Empty', 374: 'Map', 375: 'Confirm to travel there',
}

DIALOGUE = {
    0: '...', 1: 'Welcome to Greenvale.', 2: '\t06Be careful out there.', 3: 'The gate leads north.',
    18: '\t07Welcome! Have a look at my wares.', 19: '\t08Need a blade or some armor?',
    20: '\t40The notice board lists places to visit.',
    # what the field monsters say (ItemAction: line 40 + 2 * key, then the next one)
    40: 'Grr... this is my cave.', 41: 'Keys open locked doors.',
    42: 'Mind the ledges and the pads.', 43: 'The pads take you across the wall.',
    44: 'The gate back to town is south.', 45: 'Leave me alone!',
    48: 'Hss... the deep rooms are mine.', 49: 'Chests keep what the miners lost.',
    # the quests' events (tools/gen_tables.py QUESTS: quest 100 + q has lines 21 + 2q, 22 + 2q)
    21: 'Old tracks lead deeper into the mine.', 22: 'A lost lamp! The mine is mapped. Quest done.',
    23: 'Broken branches mark a trail.', 24: 'The trail ends at a shrine stone. Quest done.',
    25: 'Ripples on the lake... something below.', 26: 'A sunken crate, hauled ashore. Quest done.',
    27: 'A carved pillar shows a star.', 28: 'The star fits the door seal. Quest done.',
    29: 'The tower stairs are cracked.', 30: 'From the top you see the valley. Quest done.',
    31: 'Cold air blows from the cave.', 32: 'A spring feeds the town well. Quest done.',
    33: 'A ship waits for its cargo.', 34: 'The cargo is loaded. Quest done.',
    35: 'Candles burn before the altar.', 36: 'The bell rings clear again. Quest done.',
    # the triggers of the quest maps (50 the mine, then map files 2..8)
    50: 'The Old Mine. Mind your step.', 51: 'The Forest. Birds fall silent.', 52: 'The Lake shore.',
    53: 'The Ruins. Old stones everywhere.', 54: 'The Tower.', 55: 'The Cave. It is damp.',
    56: 'The Harbor.', 57: 'The Shrine. It is quiet here.',
}


def ui_text():
    lines = NAMES + ['Text %d' % i for i in range(len(NAMES), 376)]
    for i, t in UI_TEXT.items():
        lines[i] = t
    return text_table(lines)


def dialogue_text():
    lines = ['Line %d' % i for i in range(max(DIALOGUE) + 1)]
    for i, t in DIALOGUE.items():
        lines[i] = t
    return text_table(lines)


# ---- assembly ----

def menu_pack():
    """/MM: 0 unused, 1 logo, 2 a PNG, 3 text font, 4 style colours, 5 intro."""
    image = png(16, 16, lambda x, y: GOLD if (x // 4 + y // 4) % 2 else PANEL)
    styles = bytes([len(STYLES)]) + b''.join(struct.pack('>I', c)[1:] for c in STYLES)
    return pack([b'', logo_layout().data(), image, font_layout().data(), styles, intro_layout().data()])


def build_all(res):
    files = {
        'MM': menu_pack(), 'UI': ui_layout().data(), 'IC': icon_layout().data(),
        'MB': menu_board_layout().data(), 'PT': portraits().data(), 'PL': player_layout().data(),
        'UT': ui_text(), 'DT': dialogue_text(), 'EV': pack([]),
        'MC': pack([tiles_layout(0x6A6458 if e % 2 == 0 else 0x4A4A56, 1.0 - 0.05 * (e // 2)).data()
                    for e in range(10)]),
        'MOJ': pack([objects_layout().data()] + [effect_layout(KINDS[i]).data() for i in range(1, 6)]),
        'TVC': pack([push_layout().data() if i == 3 else monster_layout(MONSTERS[i]).data() if i in MONSTERS
                     else effect_layout(KINDS[i % 8]).data() + (effect_layout(WHITE).data() if i == 10 else b'')
                     for i in range(11)]),
        'sound.mid': midi([60, 64, 67, 72], 0, 96),
    }
    files.update(maps())
    for sid, notes in ((2, [72, 76, 79]), (3, [76]), (4, [64]), (5, [84]), (13, [48, 43]),
                       (18, [60, 62, 64, 65, 67]), (22, [60, 64, 67, 72, 79]), (25, [55, 60, 64, 67])):
        files['s%d.mid' % sid] = midi(notes, 0, 48)
    write_files(res, files)


def main():
    root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
    res = os.path.join(root, 'src', 'main', 'resources')
    os.makedirs(res, exist_ok=True)
    build_all(res)
    sys.dont_write_bytecode = True
    sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
    import gen_tables
    import gen_battle
    gen_tables.build(res)
    gen_battle.build(res)

if __name__ == '__main__':
    main()
