/**
 * A table of battle actions by id: the skills (which 0, Game.skills) or the battle items
 * (which 1, Game.battleItems, keyed by their item id).
 *
 * Entry 1 (skills) or 2 (battle items) of ByteReader.archive, big-endian: u16 count, then per
 * action u8 id, u8 owner (character id, 255: none), u8 level at which the owner learns it, u16 MP
 * cost, u8 kind (0..4 an element, 5 none), u8 class (a skill of class 3 or an item of class 4
 * shows no number when used), u8 flags (bit 0: usable in battle), u8 L + L x u16 name chars,
 * u8 D + D x u16 description chars.
 */
final class SkillTable
{
  /** Record index by id, -1 for none. */
  private final int[] index = new int[256];
  private final int[] ids;
  private final int[] owners;
  private final int[] levels;
  private final int[] costs;
  private final int[] kinds;
  private final int[] classes;
  private final int[] flags;
  private final char[][] names;
  private final char[][] descriptions;

  SkillTable(int which)
  {
    byte[] data = ByteReader.readSection(ByteReader.archive, which + 1);
    int n = ByteReader.readShort(data, 0);
    this.ids = new int[n];
    this.owners = new int[n];
    this.levels = new int[n];
    this.costs = new int[n];
    this.kinds = new int[n];
    this.classes = new int[n];
    this.flags = new int[n];
    this.names = new char[n][];
    this.descriptions = new char[n][];
    ByteReader.fillInts(this.index, 0, 256, -1);
    int off = 2;
    for (int i = 0; i < n; ++i) {
      this.ids[i] = ByteReader.readByte(data, off);
      this.owners[i] = ByteReader.readByte(data, off + 1);
      this.levels[i] = ByteReader.readByte(data, off + 2);
      this.costs[i] = ByteReader.readShort(data, off + 3);
      this.kinds[i] = ByteReader.readByte(data, off + 5);
      this.classes[i] = ByteReader.readByte(data, off + 6);
      this.flags[i] = ByteReader.readByte(data, off + 7);
      off += 8;
      this.names[i] = new char[ByteReader.readByte(data, off++)];
      off = readChars(data, off, this.names[i]);
      this.descriptions[i] = new char[ByteReader.readByte(data, off++)];
      off = readChars(data, off, this.descriptions[i]);
      this.index[this.ids[i]] = i;
    }
  }

  private static int readChars(byte[] data, int off, char[] out)
  {
    for (int i = 0; i < out.length; ++i, off += 2) {
      out[i] = ByteReader.readChar(data, off);
    }
    return off;
  }

  /** The level of the character in the party, 0 when it is not in it. */
  private static int levelOf(int charId)
  {
    for (int slot = 0; slot < 5; ++slot) {
      if (ByteReader.getCharId(slot) == charId) {
        return ByteReader.getLevel(slot);
      }
    }
    return 0;
  }

  /** Character charId has learned skill id. */
  final boolean isUnlocked(int charId, int id)
  {
    int i = this.index[id];
    return i >= 0 && this.owners[i] == charId && this.levels[i] <= levelOf(charId);
  }

  final int costOf(int id)
  {
    return this.costs[this.index[id]];
  }

  final char[] nameOf(int id)
  {
    return this.names[this.index[id]];
  }

  final char[] descOf(int id)
  {
    return this.descriptions[this.index[id]];
  }

  final int kindOf(int id)
  {
    return this.kinds[this.index[id]];
  }

  final boolean isUsable(int id)
  {
    return (this.flags[this.index[id]] & 1) != 0;
  }

  /** The class of an action; 0 for an id the table does not hold. */
  final int classOf(int id)
  {
    int i = id >= 0 && id < 256 ? this.index[id] : -1;
    return i >= 0 ? this.classes[i] : 0;
  }

  /** The skills the character learns at its present level, or null when none. */
  final int[] newSkillsOf(int charId)
  {
    int level = levelOf(charId);
    int n = 0;
    for (int i = 0; i < this.ids.length; ++i) {
      if (this.owners[i] == charId && this.levels[i] == level) {
        ++n;
      }
    }
    if (n == 0) {
      return null;
    }
    int[] out = new int[n];
    n = 0;
    for (int i = 0; i < this.ids.length; ++i) {
      if (this.owners[i] == charId && this.levels[i] == level) {
        out[n++] = this.ids[i];
      }
    }
    return out;
  }
}
