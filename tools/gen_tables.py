"""Item, equipment, quest and travel tables of the game; build(res_dir) writes them.

Resources (big-endian; packs and text table format A as in tools/gendata.py). Each loading class
documents its own format at its top:
  /IT  ItemCatalog (Game.items): pack of 4 entries: 0 catalog rows, 1 item names (by item id),
       2 full names (by catalog row), 3 descriptions (by catalog row)
  /GI  GoodsTable(0) (Game.playerItems, the item bag): pack of 3 entries: 0 rows, 1 names, 2 descriptions
  /GE  GoodsTable(1) (Game.equipment): the same
  /PY  PlayerTable (Game.playerTable): the side quest of each player id
  /IV  Inventory (Game.inventory): the travel entries of the MenuScreen map (UI text ids 126..133)
  /QT  QuestTable (GameCanvas.questTable): the place, map and event scripts of each quest

Placeholder data. Sizes: 260 bag items (251..496), 250 equipment rows (245 or more),
420 item names (catalog-only ids 300..402 above the bag), at most 100 non-hidden catalog rows.
"""
import os

from gendata import u8, u16, s16, u32, pack, text_table, write_files

BAG_ITEMS = 260
ITEM_NAMES = 420
EQUIPMENT = 250
POUCHES = range(250, 260)

# bag items with a name of their own; the others are "Item <id>"
NAMED_ITEMS = {0: 'Herb', 1: 'Bread', 143: 'Potion', 144: 'Ether', 159: 'Antidote', 160: 'Repel'}
# catalog-only items
EXTRA_ITEMS = {5: 'Door Key', 300: 'Lantern', 302: 'Map Piece', 303: 'Compass', 310: 'Seal',
               400: 'Sun Crest', 401: 'Moon Crest', 402: 'Star Crest'}

# catalog rows: id, kind (0 used up, 1 equipped by use, 2 key item, 3 hidden), locked, required,
# effect ((walk notice code << 16) | steps; 0 none). Row 0 is locked: the bestiary judges items
# the catalog does not list by row 0.
CATALOG = [
    (143, 0, 1, 0, 0),
    (144, 0, 1, 0, 0),
    (159, 0, 1, 0, 0),
    (160, 0, 1, 0, (0xC000 << 16) | 100),
    (300, 1, 0, 0, 0),
    (5, 2, 0, 0, 0),
    (302, 2, 0, 5, 0),
    (303, 1, 0, 0, 0),
    (310, 3, 0, 0, 0),
    (400, 2, 0, 1, 0),
    (401, 2, 0, 1, 0),
    (402, 2, 0, 1, 0),
]
KIND_LABELS = ['item', 'equipped by use', 'key item', 'hidden']
# UI text ids shown as the item's type: 109 "key item", 110 "item"
KIND_TEXT = [110, 110, 109, 110]

EQUIP_KINDS = ['Helmet', 'Armor', 'Shield', 'Boots', 'Sword', 'Ring']

# player id: kind (2: treasure hunt), item index, map id of the hunt
PLAYERS = [(0, 0, 0), (2, 302, 11), (2, 302, 12), (2, 302, 13), (2, 302, 14)]

# place text ids of the MenuScreen map's travel entries
TRAVEL = list(range(126, 134))

# the maps where the quests are played: the dungeon, then the rooms of map files 2..8
QUEST_MAPS = [10, 14, 22, 28, 34, 40, 46, 54]
# quest number, its place (travel entry text), its map, its event scripts (dialogue lines) in the
# order they open
QUESTS = [(100 + q, TRAVEL[q], QUEST_MAPS[q], [21 + 2 * q, 22 + 2 * q]) for q in range(8)]














def item_name(i):
    if i in NAMED_ITEMS:
        return NAMED_ITEMS[i]
    if i in EXTRA_ITEMS:
        return EXTRA_ITEMS[i]
    if i in POUCHES:
        return 'Gold Pouch %d' % (i - POUCHES[0] + 1)
    return 'Item %d' % i


def item_table():
    rows = u16(len(CATALOG))
    fulls = []
    descs = []
    for item, kind, locked, required, effect in CATALOG:
        rows += u16(item) + u8(kind) + u8(locked) + u16(KIND_TEXT[kind]) + u8(required) + u32(effect)
        fulls.append('%s (%s)' % (item_name(item), KIND_LABELS[kind]))
        descs.append('' if kind == 3 else 'The %s, a placeholder.' % item_name(item).lower())
    names = [item_name(i) for i in range(ITEM_NAMES)]
    return pack([rows, text_table(names), text_table(fulls), text_table(descs)])


def goods_row(price, flags, category, attack, defense, bonus, kind, users, tier, components):
    out = u16(price) + u8(flags) + u8(category) + s16(attack) + s16(defense) + u8(bonus) + u8(kind)
    out += u8(users) + u8(tier) + u8(len(components))
    return out + bytes(components + [0] * (3 - len(components)))


def bag_table():
    rows = u16(BAG_ITEMS)
    descs = []
    for i in range(BAG_ITEMS):
        flags, bonus, components = 0, 0, []
        if i in (143, 144, 159) or i % 10 == 3:
            flags |= 4
        if 200 <= i < 250:
            flags |= 8 << (i % 3)
            bonus = 1 + i % 3
        if 60 <= i < 90:
            components = [200 + i % 50, 201 + i % 50]
        if i in POUCHES:
            flags, price, tier = 64, 50 * (i - POUCHES[0] + 1), 2
        else:
            price, tier = 10 + (i % 50) * 8, 0 if i < 90 else (1 if i < 170 else 2)
        rows += goods_row(price, flags, 0, 0, 0, bonus, 0, 0, tier, components)
        descs.append('%s: a placeholder item.' % item_name(i))
    names = [item_name(i) for i in range(BAG_ITEMS)]
    return pack([rows, text_table(names), text_table(descs)])


def equipment_table():
    rows = u16(EQUIPMENT)
    names = []
    descs = []
    for i in range(EQUIPMENT):
        category = i % 6
        weapon = category == 4
        attack = 5 + (i // 6) * 2 if weapon else 0
        defense = 0 if weapon else 2 + i // 6
        users = (1 << (i % 5)) | (1 if i % 3 == 0 else 0)
        components = [200 + i % 40, 241 + i % 9] if i >= 200 else []
        rows += goods_row(100 + i * 10, 0, category, attack, defense, i % 4, 0 if weapon else 2, users,
                          i // 100, components)
        names.append('%s %d' % (EQUIP_KINDS[category], i))
        descs.append('%s %d: placeholder equipment.' % (EQUIP_KINDS[category], i))
    return pack([rows, text_table(names), text_table(descs)])


def player_table():
    out = u8(len(PLAYERS))
    for kind, item, slot in PLAYERS:
        out += u8(kind) + u16(item) + u8(slot)
    return out


def travel_table():
    return u8(len(TRAVEL)) + b''.join(u16(t) for t in TRAVEL)


def quest_table():
    out = u8(len(QUESTS))
    for number, place, map_id, events in QUESTS:
        out += u16(number) + u16(place) + u8(map_id) + u8(len(events)) + bytes(events)
    return out


def build(res_dir):
    """Writes /IT, /GI, /GE, /PY, /IV and /QT into res_dir."""
    os.makedirs(res_dir, exist_ok=True)
    files = {
        'IT': item_table(),
        'GI': bag_table(),
        'GE': equipment_table(),
        'PY': player_table(),
        'IV': travel_table(),
        'QT': quest_table(),
    }
    write_files(res_dir, files)
