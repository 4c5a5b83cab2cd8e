/**
 * One enemy type: its stats, level, actions, rewards and name.
 *
 * Entry 0 of ByteReader.archive (/BT) is the table of them, big-endian: u16 count, then per type
 * u16 id, u8 variant, u8 tier (the level), u8 flags (bits 0-1: the weight row of its action
 * picks), s16 x 12 (HP min, HP max, MP min, MP max, power, defense, health, magic, luck,
 * speed), u16 gold, u16 EXP, u16 drop item (0: none), u8 n + n x u8 action ids (n >= 3), u8 m +
 * m x u16 rarer drop ids, u8 L + L x u16 name chars.
 */
final class EnemyType
{
  short id;
  byte variant;
  byte tier;
  int flags;
  EnemyStats stats;
  /** The action template ids, one per ActionSelector slot. */
  byte[] actionIds;
  /** The name. */
  char[] name;
  /** The gold won. */
  int gold;
  /** The EXP won. */
  int exp;
  /** The item won. */
  int itemId;
  /** The rarer drops listed in the bestiary, 0-terminated; null when none. */
  int[] extraItems;

  /** Reads one type at off; returns the offset after it. */
  final int load(byte[] data, int off)
  {
    this.id = (short) ByteReader.readShort(data, off);
    this.variant = data[off + 2];
    this.tier = data[off + 3];
    this.flags = ByteReader.readByte(data, off + 4);
    off += 5;
    EnemyStats s = new EnemyStats();
    s.hpMin = (short) ByteReader.readShort(data, off);
    s.hpMax = (short) ByteReader.readShort(data, off + 2);
    s.mpMin = (short) ByteReader.readShort(data, off + 4);
    s.mpMax = (short) ByteReader.readShort(data, off + 6);
    s.power = (short) ByteReader.readShort(data, off + 8);
    s.defense = (short) ByteReader.readShort(data, off + 10);
    s.health = (short) ByteReader.readShort(data, off + 12);
    s.magic = (short) ByteReader.readShort(data, off + 14);
    s.luck = (short) ByteReader.readShort(data, off + 16);
    s.speed = (short) ByteReader.readShort(data, off + 18);
    s.hp = s.hpMax;
    this.stats = s;
    off += 20;
    this.gold = ByteReader.readShort(data, off) & 0xFFFF;
    this.exp = ByteReader.readShort(data, off + 2) & 0xFFFF;
    this.itemId = ByteReader.readShort(data, off + 4) & 0xFFFF;
    off += 6;
    this.actionIds = new byte[ByteReader.readByte(data, off++)];
    for (int i = 0; i < this.actionIds.length; ++i) {
      this.actionIds[i] = data[off++];
    }
    int m = ByteReader.readByte(data, off++);
    if (m > 0) {
      this.extraItems = new int[m + 1];
      for (int i = 0; i < m; ++i, off += 2) {
        this.extraItems[i] = ByteReader.readShort(data, off) & 0xFFFF;
      }
    }
    this.name = new char[ByteReader.readByte(data, off++)];
    for (int i = 0; i < this.name.length; ++i, off += 2) {
      this.name[i] = ByteReader.readChar(data, off);
    }
    return off;
  }
}
