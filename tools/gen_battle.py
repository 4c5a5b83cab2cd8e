"""Battle data for the game: writes /BT (the battle pack, ByteReader.archive) and the enemy Layouts /SC<id>.

Formats (big-endian; packs and Layouts as in tools/gendata.py):
  /BT  pack of 16 entries: 0 enemy types (EnemyType.java), 1 skills and 2 battle items (SkillTable.java),
       3 enemy action templates (ActionSelector.loadTemplates), 4..8 party battler Layouts of
       characters 0..4 (Assets.java), 9 DialGauge's digits (frames 0..9 damage, 10..19 healing, 20..29 MP),
       10 DialGauge's scene (animations 0 and 1: the rise of a number, 12 ticks), 11..14 empty, 15 the status-icon
       Layout (animation = effect id, 0..9: 1 poisoned, 3 weakened).
  /SC<id>  pack, entry = variant: the enemy's Layout, animations 0..8 in the order of Assets.frameSetB
       (idle, portrait, hurt, down, attack, skill, guard, step, victory).
Placeholder art: plain boxes.
"""
import os

from gendata import u8, u16, s16, pack, layout_bytes, write_files, SEGMENTS, DIGITS








def chars(s):
    """u8 length, then UTF-16 big-endian chars."""
    return u8(len(s)) + s.encode('utf-16-be')






def pose_anims(idle, poses, hold):
    """Idle bobs; a pose plays once (its last step lasts 1 tick); a held pose stays."""
    anims = [[(idle, 0, 0, 12), (idle, 0, -2, 12)]]
    for f in poses:
        anims.append([(f, 0, 0, 0)] if f in hold else [(f, 0, 0, 10), (f, 0, 0, 1)])
    return anims


def battler_layout(color, w, h, facing):
    """Frames 0 idle, 1 hurt, 2 down, 3 attack, 4 skill, 5 item, 6 guard, 7 step, 8 victory, 9 portrait.
    Colours: 0 body, 1 face, 2 hurt, 3 glow, 4 item, 5 shield. facing is -1 (left) or 1 (right)."""
    body = (0, -w // 2, -h, w, h, 0)
    face = (0, -w // 2 + w // 4 + facing * w // 8, -h + h // 6, w // 2, h // 4, 1)
    reach = w // 2 if facing > 0 else -w // 2 - 20
    frames = [
        [body, face],
        [(0, -w // 2 - facing * 6, -h, w, h, 2), face],
        [(0, -h // 2, -w // 2, h, w // 2, 0)],
        [body, face, (0, reach, -h * 2 // 3, 20, 8, 0)],
        [body, face, (1, -w // 2 - 6, -h - 6, w + 12, h + 12, 3)],
        [body, face, (0, reach, -h // 2, 10, 10, 4)],
        [body, face, (0, (w // 2 if facing > 0 else -w // 2 - 8), -h + 8, 8, h - 16, 5)],
        [(0, -w // 2 + facing * 4, -h, w, h, 0), face],
        [body, face, (0, -4, -h - 16, 8, 16, 0)],
        [(0, 0, 0, 28, 28, 0), (0, 6, 4, 16, 16, 1)],
    ]
    return frames, [color, 0xF0C090, 0xC03030, 0x80C0FF, 0x40C040, 0xA0A0A0]


def party_layout(color):
    """Animations 0..8 the poses, 9..17 the idle pose again, 18 the portrait."""
    frames, colors = battler_layout(color, 32, 72, -1)
    anims = pose_anims(0, range(1, 9), (2, 6))
    anims += [anims[0]] * 9 + [[(9, 0, 0, 0)]]
    return layout_bytes(frames, anims, colors)


def enemy_layout(color, w, h):
    """Animations in the pose order of Assets.frameSetB; 1 is the portrait."""
    frames, colors = battler_layout(color, w, h, 1)
    anims = pose_anims(0, (9, 1, 2, 3, 4, 6, 7, 8), (9, 2, 6))
    return layout_bytes(frames, anims, colors)


def status_layout():
    """Animation k (0..9) blinks icon k above the battler."""
    colors = [0xFFFFFF, 0xFF4040, 0x40FF40, 0x8040C0, 0xFFFF40,
              0x4080FF, 0x808080, 0xFF8000, 0x00C0C0, 0xC000C0]
    frames = [[(0, -8, -16, 16, 16, k), (1, -8, -16, 16, 16, 6)] for k in range(10)]
    anims = [[(k, 0, 0, 10), (k, 0, -2, 10)] for k in range(10)]
    return layout_bytes(frames, anims, colors)


def digit_font():
    """Three banks of ten 11 x 16 digits: white (damage), green (healing), blue (MP)."""
    frames = [[(0, 0, 0, 11, 16, 0)] + [(0, x, y, w, h, 1 + bank) for x, y, w, h in (SEGMENTS[c] for c in DIGITS[d])]
              for bank in range(3) for d in range(10)]
    return layout_bytes(frames, [], [0x101010, 0xFFFFFF, 0x60FF60, 0x60A0FF])


def gauge_scene():
    """Animations 0 and 1: an unseen box 40 px over the battler's feet that rises 8 px in 12 ticks."""
    rise = [(0, 0, -2 * k, 3) for k in range(4)]
    return layout_bytes([[(1, -16, -40, 32, 40, 0)]], [rise, rise], [0xFFFFFF])


# Encounters draw from the types whose tier is at most the party leader's level.
# id, variant, tier, flags, HP min/max, MP min/max, power, defense, health, magic, luck, range (speed),
# gold, EXP, drop, action ids, rarer drops, name, colour, width, height
ENEMIES = [
    (201, 0, 1, 0, 30, 40, 0, 0, 8, 4, 5, 2, 3, 6, 5, 4, 143, [0, 1, 0], [], 'Slime', 0x40A0E0, 40, 28),
    (201, 1, 2, 0, 50, 60, 10, 12, 11, 6, 8, 8, 4, 8, 9, 8, 144, [0, 1, 5], [143], 'Red Slime', 0xE04040, 40, 28),
    (204, 0, 1, 1, 36, 44, 6, 8, 10, 3, 5, 4, 8, 18, 8, 7, 0, [1, 2, 5], [], 'Bat', 0x604080, 36, 24),
    (205, 0, 3, 1, 70, 80, 8, 10, 16, 8, 10, 4, 6, 14, 14, 12, 143, [1, 3, 2], [159], 'Wolf', 0x808890, 56, 36),
    (206, 0, 3, 1, 90, 100, 12, 14, 15, 12, 12, 6, 5, 10, 18, 15, 159, [0, 2, 6], [144], 'Goblin', 0x50A040, 32, 52),
    (207, 0, 4, 2, 80, 90, 30, 40, 10, 10, 10, 18, 8, 12, 24, 20, 144, [5, 4, 0], [], 'Ghost', 0xD0D0F0, 36, 56),
    (209, 0, 6, 2, 200, 240, 20, 24, 24, 22, 20, 8, 4, 5, 40, 36, 159, [6, 7, 0], [143, 144], 'Golem', 0x907050, 64, 80),
]

# id, owner (character), level learned, MP cost, kind (0..4 element, 5 none), class (what it does: 0 hits one
# foe, 1 heals one ally, 2 hits every foe, 3 weakens one foe and shows no number, 4 heals every ally), flags
# (1: usable in battle), name, description
SKILLS = [
    (0, 0, 1, 3, 0, 0, 1, 'Slash', 'A quick cut at one foe.'),
    (1, 1, 1, 4, 2, 0, 1, 'Fire', 'Burns one foe.'),
    (2, 2, 1, 5, 1, 1, 1, 'Heal', 'Restores HP to one ally.'),
    (3, 1, 1, 4, 4, 0, 1, 'Bolt', 'Strikes one foe with lightning.'),
    (4, 2, 1, 3, 5, 3, 1, 'Hex', 'Weakens one foe.'),
    (5, 0, 3, 5, 3, 3, 1, 'War Cry', 'Weakens one foe.'),
    (6, 1, 2, 7, 2, 2, 1, 'Fireball', 'Burns every foe.'),
    (7, 2, 2, 6, 1, 4, 1, 'Heal All', 'Restores HP to the party.'),
    (8, 0, 5, 9, 0, 2, 1, 'Whirlwind', 'Cuts every foe.'),
    (9, 2, 4, 4, 5, 3, 0, 'Warp', 'Returns to town. Not in battle.'),
    (10, 3, 1, 4, 3, 0, 1, 'Crush', 'A heavy blow at one foe.'),
    (11, 4, 1, 3, 4, 0, 1, 'Arrow', 'Shoots one foe.'),
]

# battle items: item id, class (1 restores 50 HP, 2 restores 20 MP, 4 cures poison and shows no number; the
# bag's other battle items restore HP)
BATTLE_ITEMS = [(143, 1), (144, 2), (159, 4)]

# id, name, tier, rank (4: fallback), cost (MP), reward (power: added to the enemy's; 0 poisons; with mode 6 the HP
# it gives back to every ally), mode (target type)
TEMPLATES = [
    (0, 'Attack', 0, 4, 0, 10, 0),
    (1, 'Bite', 1, 1, 0, 14, 0),
    (2, 'Tackle', 1, 1, 0, 16, 7),
    (3, 'Howl', 2, 2, 4, 15, 6),
    (4, 'Flame', 3, 3, 6, 20, 4),
    (5, 'Curse', 2, 2, 5, 0, 3),
    (6, 'Crush', 4, 3, 8, 30, 8),
    (7, 'Quake', 5, 3, 10, 24, 10),
]

PARTY_COLORS = [0x3060C0, 0xC04040, 0x40A060, 0x806030, 0xA040A0]


def enemy_table():
    out = u16(len(ENEMIES))
    for e in ENEMIES:
        (eid, var, tier, flags, hp0, hp1, mp0, mp1, pw, df, he, mg, lk, rg,
         gold, exp, drop, acts, extra, name) = e[:20]
        out += u16(eid) + u8(var) + u8(tier) + u8(flags)
        out += b''.join(s16(v) for v in (hp0, hp1, mp0, mp1, pw, df, he, mg, lk, rg))
        out += u16(gold) + u16(exp) + u16(drop)
        out += u8(len(acts)) + bytes(acts)
        out += u8(len(extra)) + b''.join(u16(v) for v in extra)
        out += chars(name)
    return out


def action_table(rows):
    out = u16(len(rows))
    for aid, owner, level, cost, kind, cls, flags, name, desc in rows:
        out += u8(aid) + u8(owner) + u8(level) + u16(cost) + u8(kind) + u8(cls) + u8(flags)
        out += chars(name) + chars(desc)
    return out


def templates():
    out = u16(len(TEMPLATES))
    for tid, name, tier, rank, cost, reward, mode in TEMPLATES:
        out += u8(tid) + chars(name) + u8(tier) + u8(rank) + u8(0) + u16(cost) + u16(reward)
        out += bytes(7) + u8(mode) + u8(0)
    return out


def build(res_dir):
    os.makedirs(res_dir, exist_ok=True)
    entries = [None] * 16
    entries[0] = enemy_table()
    entries[1] = action_table(SKILLS)
    entries[2] = action_table([(i, 255, 0, 0, 5, c, 1, '', '') for i, c in BATTLE_ITEMS])
    entries[3] = templates()
    for char, color in enumerate(PARTY_COLORS):
        entries[4 + char] = party_layout(color)
    entries[9] = digit_font()
    entries[10] = gauge_scene()
    entries[15] = status_layout()
    files = {'BT': pack(entries)}
    variants = {}
    for e in ENEMIES:
        variants.setdefault(e[0], {})[e[1]] = enemy_layout(e[20], e[21], e[22])
    for eid, by_variant in variants.items():
        files['SC%d' % eid] = pack([by_variant.get(v) for v in range(max(by_variant) + 1)])
    write_files(res_dir, files)
