/**
 * A table of goods: the item bag (which 0, Game.playerItems) or the equipment (which 1,
 * Game.equipment). The counts the player holds are kept by the Session.
 *
 * Resource /GI (which 0) or /GE (which 1), a pack (ByteReader.readSection), big-endian:
 *   entry 0  u16 count, then count rows of 16 bytes:
 *            u16 price (0: not sold), u8 flags, u8 category, s16 attack, s16 defense, u8 bonus,
 *            u8 type, u8 users, u8 tier, u8 component count (0..3), 3 x u8 component ids
 *   entry 1  names, text table format A, line = row
 *   entry 2  descriptions, format A, line = row
 * flags: 4 usable in battle, 8/16/32 a material (the shop's second sell tab), 64 a gold pouch (adding
 * one adds its price to the wallet). category (equipment): 0..5 = equipment slot, 4 the weapon.
 * bonus: an item's material rank (icon 89 + bonus); an equipment's extra attack (type 0) or
 * defense (type 2). users: bit c set when character c may use the equipment. tier: the shop tier
 * (0..2) from which the shop sells or crafts it. Components are item bag ids.
 */
public final class GoodsTable
{
  /** One price per row; its length is the row count. */
  int[] prices;
  /** The shop tier of each row (read by the Session's shop rules). */
  int[] tiers;
  NameList names;
  private NameList descriptions;
  private int[] flags;
  private int[] categories;
  private int[] attacks;
  private int[] defenses;
  private int[] bonuses;
  private int[] types;
  private int[] users;
  private byte[][] components;

  GoodsTable(int which)
  {
    byte[] pack = ByteReader.readResource(which == 0 ? "/GI" : "/GE");
    byte[] rows = ByteReader.readSection(pack, 0);
    int count = rows == null ? 0 : ByteReader.readShort(rows, 0) & 0xFFFF;
    this.prices = new int[count];
    this.tiers = new int[count];
    this.flags = new int[count];
    this.categories = new int[count];
    this.attacks = new int[count];
    this.defenses = new int[count];
    this.bonuses = new int[count];
    this.types = new int[count];
    this.users = new int[count];
    this.components = new byte[count][];
    for (int i = 0, off = 2; i < count; ++i, off += 16) {
      this.prices[i] = ByteReader.readShort(rows, off) & 0xFFFF;
      this.flags[i] = ByteReader.readByte(rows, off + 2);
      this.categories[i] = ByteReader.readByte(rows, off + 3);
      this.attacks[i] = ByteReader.readShort(rows, off + 4);
      this.defenses[i] = ByteReader.readShort(rows, off + 6);
      this.bonuses[i] = ByteReader.readByte(rows, off + 8);
      this.types[i] = ByteReader.readByte(rows, off + 9);
      this.users[i] = ByteReader.readByte(rows, off + 10);
      this.tiers[i] = ByteReader.readByte(rows, off + 11);
      int n = Math.min(3, ByteReader.readByte(rows, off + 12));
      this.components[i] = new byte[n];
      System.arraycopy(rows, off + 13, this.components[i], 0, n);
    }
    this.names = new NameList(ByteReader.readSection(pack, 1));
    this.descriptions = new NameList(ByteReader.readSection(pack, 2));
  }

  int price(int i)
  {
    return this.prices[i];
  }

  /** What the shop pays: half the price. */
  int sellPrice(int i)
  {
    return this.prices[i] / 2;
  }

  boolean hasFlag(int i, int mask)
  {
    return (this.flags[i] & mask) != 0;
  }

  char[] getName(int i)
  {
    return this.names.getText(i);
  }

  /** Never null. */
  char[] getDescription(int i)
  {
    return this.descriptions.getText(i);
  }

  /** Copies the description into buf (100 chars); returns its length. */
  int writeDescription(int i, char[] buf)
  {
    char[] text = this.descriptions.getText(i);
    int len = Math.min(text.length, buf.length);
    System.arraycopy(text, 0, buf, 0, len);
    return len;
  }

  /** Writes the component ids (unsigned bytes) into out; returns their count, 0..3. */
  int readComponents(int i, byte[] out)
  {
    byte[] c = this.components[i];
    System.arraycopy(c, 0, out, 0, c.length);
    return c.length;
  }

  /** An item's material rank. */
  int bonus(int i)
  {
    return this.bonuses[i];
  }

  /** An item usable in battle that the player still holds. */
  boolean isUsableInBattle(int i)
  {
    return hasFlag(i, 4) && Game.session.getPlayerCount(i) > 0;
  }

  int category(int i)
  {
    return this.categories[i];
  }

  /** The character in party slot member may use the equipment. */
  boolean isUsableBy(int i, int member)
  {
    int charId = ByteReader.getCharId(member);
    return charId >= 0 && (this.users[i] & (1 << charId)) != 0;
  }

  int getAttack(int i)
  {
    return this.attacks[i];
  }

  int getDefense(int i)
  {
    return this.defenses[i];
  }

  /** An equipment's extra attack or defense, by getType. */
  int getBonus(int i)
  {
    return this.bonuses[i];
  }

  /** 0: the bonus adds to attack, 2: to defense. */
  int getType(int i)
  {
    return this.types[i];
  }
}
