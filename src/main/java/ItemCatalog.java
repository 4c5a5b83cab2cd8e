/**
 * The item catalog (Game.items): the items the inventory screen lists, and the names of every
 * item id. How many of an item the player holds is kept by the Session (getPlayerCount).
 *
 * Resource /IT, a pack (ByteReader.readSection), big-endian:
 *   entry 0  u16 count, then count rows of 11 bytes: u16 id, u8 kind (see CatalogEntry), u8 locked,
 *            u16 type text id, u8 required count, u32 effect
 *   entry 1  item names, text table format A, line = item id (the item bag ids of Game.playerItems
 *            first, the catalog-only ids above them)
 *   entry 2  full names, format A, line = catalog row
 *   entry 3  descriptions, format A, line = catalog row (an empty line: none)
 */
public final class ItemCatalog
{
  CatalogEntry[] entries;
  /** The item names by item id. */
  NameList names;
  private NameList fullNames;
  private NameList descriptions;

  ItemCatalog()
  {
    byte[] pack = ByteReader.readResource("/IT");
    byte[] rows = ByteReader.readSection(pack, 0);
    int count = rows == null ? 0 : ByteReader.readShort(rows, 0) & 0xFFFF;
    this.entries = new CatalogEntry[count];
    for (int i = 0, off = 2; i < count; ++i, off += 11) {
      CatalogEntry e = new CatalogEntry();
      e.id = ByteReader.readShort(rows, off) & 0xFFFF;
      e.kind = ByteReader.readByte(rows, off + 2);
      e.locked = rows[off + 3] != 0;
      e.typeText = ByteReader.readShort(rows, off + 4) & 0xFFFF;
      e.required = ByteReader.readByte(rows, off + 6);
      e.effect = ByteReader.readInt(rows, off + 7);
      this.entries[i] = e;
    }
    this.names = new NameList(ByteReader.readSection(pack, 1));
    this.fullNames = new NameList(ByteReader.readSection(pack, 2));
    this.descriptions = new NameList(ByteReader.readSection(pack, 3));
  }

  /** The row of item id, or -1 when the catalog does not list it. */
  private int find(int id)
  {
    for (int i = 0; i < this.entries.length; ++i) {
      if (this.entries[i].id == id) {
        return i;
      }
    }
    return -1;
  }

  int count()
  {
    return this.entries.length;
  }

  int idAt(int i)
  {
    return this.entries[i].id;
  }

  /** Takes a row index, not an item id. */
  boolean isLocked(int entryIndex)
  {
    return this.entries[entryIndex].locked;
  }

  boolean isOwned(int id)
  {
    return Game.session.getPlayerCount(id) > 0;
  }

  /** The kind of a listed item; 0 (an item used up by use) for any other id. */
  int getKind(int id)
  {
    int i = find(id);
    return i < 0 ? 0 : this.entries[i].kind;
  }

  /** The name of any item id; null for an id past the name list. */
  char[] nameOf(int id)
  {
    return id >= 0 && id < this.names.count() ? this.names.getText(id) : null;
  }

  /** The full name of a listed item; its name otherwise. */
  char[] getFullName(int id)
  {
    int i = find(id);
    char[] full = i < 0 ? null : this.fullNames.getText(i);
    return full == null || full.length == 0 ? nameOf(id) : full;
  }

  /** null when the item has none. */
  char[] getDescription(int id)
  {
    int i = find(id);
    char[] text = i < 0 ? null : this.descriptions.getText(i);
    return text == null || text.length == 0 ? null : text;
  }

  /** A UI text id: the item's type label; 110 ("item") for an id the catalog does not list. */
  int getTypeText(int id)
  {
    int i = find(id);
    return i < 0 ? 110 : this.entries[i].typeText;
  }

  /** How many the player holds. */
  int getAmount(int id)
  {
    return Game.session.getPlayerCount(id);
  }

  int getRequired(int id)
  {
    int i = find(id);
    return i < 0 ? 0 : this.entries[i].required;
  }

  int getEffect(int id)
  {
    int i = find(id);
    return i < 0 ? 0 : this.entries[i].effect;
  }
}
