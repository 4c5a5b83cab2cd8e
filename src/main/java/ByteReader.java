import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Static helpers: resources and packs, record stores, big-endian numbers, LTRB rectangles,
 * arrays, numbers and text, and the battle state that the battle screens read.
 */
public final class ByteReader
{
  private static final Random random = new Random();
  private static final char[] textBuffer = new char[128];

  // ---- resources ----

  /** A whole jar resource, or null. */
  static byte[] readResource(String name)
  {
    InputStream in = null;
    try {
      in = ByteReader.class.getResourceAsStream(name);
      if (in == null) {
        return null;
      }
      byte[] data = new byte[4096];
      int len = 0;
      int n;
      while ((n = in.read(data, len, data.length - len)) > 0) {
        len += n;
        if (len == data.length) {
          byte[] bigger = new byte[data.length * 2];
          System.arraycopy(data, 0, bigger, 0, len);
          data = bigger;
        }
      }
      byte[] out = new byte[len];
      System.arraycopy(data, 0, out, 0, len);
      return out;
    } catch (Exception e) {
      return null;
    } finally {
      try {
        if (in != null) {
          in.close();
        }
      } catch (Exception e) {
      }
    }
  }

  /** Entry n of a pack (u16 count, count u32 offsets, bodies), or null. */
  static byte[] readSection(byte[] pack, int n)
  {
    if (pack == null || n < 0) {
      return null;
    }
    int count = readShort(pack, 0) & 0xFFFF;
    if (n >= count) {
      return null;
    }
    int start = readInt(pack, 2 + 4 * n);
    int end = n + 1 < count ? readInt(pack, 2 + 4 * (n + 1)) : pack.length;
    if (end <= start) {
      return null;
    }
    byte[] out = new byte[end - start];
    System.arraycopy(pack, start, out, 0, out.length);
    return out;
  }

  /** Loads entry variant of a pack into the Layout. */
  static void load(Layout layout, byte[] pack, int variant)
  {
    layout.load(readSection(pack, variant), 0);
  }

  /** Record slot (0..2) of a record store, or null. */
  static byte[] loadRecord(String store, int slot)
  {
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore(store, false);
      return rs.getRecord(slot + 1);
    } catch (Exception e) {
      return null;
    } finally {
      try {
        if (rs != null) {
          rs.closeRecordStore();
        }
      } catch (Exception e) {
      }
    }
  }

  /** Writes record slot (0..2) of a record store, made if missing, adding empty records before it as needed. */
  static void saveRecord(String store, int slot, byte[] data)
  {
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore(store, true);
      while (rs.getNextRecordID() <= slot + 1) {
        rs.addRecord(null, 0, 0);
      }
      rs.setRecord(slot + 1, data, 0, data.length);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      try {
        if (rs != null) {
          rs.closeRecordStore();
        }
      } catch (Exception e) {
      }
    }
  }

  /** A switch set to "true" among the MIDlet's attributes. */
  static boolean hasFlag(String name)
  {
    return GloftNNJA.midlet != null && "true".equals(GloftNNJA.midlet.getAppProperty(name));
  }

  // ---- binary reading ----

  /** 16 bits, big-endian, sign-extended. */
  static int readShort(byte[] data, int off)
  {
    return (short) (((data[off] & 0xFF) << 8) | (data[off + 1] & 0xFF));
  }

  static int readInt(byte[] data, int off)
  {
    return ((data[off] & 0xFF) << 24) | ((data[off + 1] & 0xFF) << 16) | ((data[off + 2] & 0xFF) << 8) | (data[off + 3] & 0xFF);
  }

  /** One unsigned byte. */
  static int readByte(byte[] data, int off)
  {
    return data[off] & 0xFF;
  }

  static char readChar(byte[] data, int off)
  {
    return (char) readShort(data, off);
  }

  /**
   * Prepares a text table's index before use. The tables of this build are written plain, so
   * the index stays as stored.
   */
  static void transformIndex(byte[] index, int off, short seed)
  {
  }

  // ---- rectangles {left, top, right, bottom} ----

  static boolean containsPoint(int[] r, int x, int y)
  {
    return x >= r[0] && x < r[2] && y >= r[1] && y < r[3];
  }

  static boolean rectsOverlap(int[] a, int[] b)
  {
    return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
  }

  /** Grows acc to the union of acc and r. */
  static void unionRect(int[] acc, int[] r)
  {
    acc[0] = Math.min(acc[0], r[0]);
    acc[1] = Math.min(acc[1], r[1]);
    acc[2] = Math.max(acc[2], r[2]);
    acc[3] = Math.max(acc[3], r[3]);
  }

  /** Intersects r with bounds in place. */
  static void fitRect(int[] r, int[] bounds)
  {
    r[0] = Math.max(r[0], bounds[0]);
    r[1] = Math.max(r[1], bounds[1]);
    r[2] = Math.min(r[2], bounds[2]);
    r[3] = Math.min(r[3], bounds[3]);
  }

  /** Empties r: no point is inside, and a union with it gives the other rectangle. */
  static void clearRect(int[] r)
  {
    r[0] = Integer.MAX_VALUE;
    r[1] = Integer.MAX_VALUE;
    r[2] = Integer.MIN_VALUE;
    r[3] = Integer.MIN_VALUE;
  }

  static boolean isValidRect(int[] r)
  {
    return r[0] < r[2] && r[1] < r[3];
  }

  /** Orders the corners and clips the rectangle to the screen. */
  static void normalizeBounds(int[] r)
  {
    if (r[0] > r[2]) {
      int t = r[0];
      r[0] = r[2];
      r[2] = t;
    }
    if (r[1] > r[3]) {
      int t = r[1];
      r[1] = r[3];
      r[3] = t;
    }
    fitRect(r, MapView.screenBounds);
  }

  /** Marks a screen rectangle for redrawing. */
  static void invalidate(int[] r)
  {
    if (MapView.instance != null) {
      MapView.instance.invalidate(r);
    }
  }

  /** Marks the sprite's old bounds, then advances its animation. */
  static void track(AnimatedSprite sprite)
  {
    invalidate(sprite.computeBounds());
    sprite.advanceFrame();
  }

  // ---- arrays ----

  static void fillInts(int[] a, int from, int to, int v)
  {
    for (int i = from; i < to; ++i) {
      a[i] = v;
    }
  }

  static void fillObjects(Object[] a, int from, int to, Object o)
  {
    for (int i = from; i < to; ++i) {
      a[i] = o;
    }
  }

  static void fill(char[] a, int from, int to, char c)
  {
    for (int i = from; i < to; ++i) {
      a[i] = c;
    }
  }

  // ---- numbers ----

  /** In [0, n). */
  static int randomInt(int n)
  {
    return n <= 0 ? 0 : (random.nextInt() >>> 1) % n;
  }

  /** A chance of n in 100. */
  static boolean roll(int n)
  {
    return randomInt(100) < n;
  }

  static int sign(int v)
  {
    return v > 0 ? 1 : (v < 0 ? -1 : 0);
  }

  /** A linear slide from from to to over steps ticks, clamped at to. */
  static int moveBy(int t, int steps, int from, int to)
  {
    if (t >= steps) {
      return to;
    }
    return from + (to - from) * t / steps;
  }

  /** The default height of a status icon above the sprite's bottom: the sprite's height. */
  static int computeOffset(AnimatedSprite sprite)
  {
    int[] bounds = sprite.computeBounds();
    return bounds[3] - bounds[1];
  }

  /**
   * Treasure of this kind waits locked in its chest on the first visit of a map: every kind but
   * the hidden one (3), whose chests stand open and empty.
   */
  static boolean isItemLocked(int kind)
  {
    return kind != 3;
  }

  // ---- text ----

  /** A shared scratch buffer for labels. */
  static char[] getTextBuffer()
  {
    return textBuffer;
  }

  /** Writes v (at most maxDigits digits, clamped) at pos; returns the number of chars written. */
  static int writeNumber(int v, int maxDigits, char[] buf, int pos)
  {
    int max = 1;
    for (int i = 0; i < maxDigits; ++i) {
      max *= 10;
    }
    v = Math.max(0, Math.min(v, max - 1));
    int digits = 1;
    for (int p = 10; p <= v; p *= 10) {
      ++digits;
    }
    for (int i = digits - 1; i >= 0; --i, v /= 10) {
      buf[pos + i] = (char) ('0' + v % 10);
    }
    return digits;
  }

  /** A number in the text font at (x, y), zero-padded to digits when pad is set. */
  static void drawNumber(int v, int x, int y, int digits, int style, boolean pad)
  {
    char[] buf = new char[12];
    int len = writeNumber(v, digits, buf, 0);
    if (pad && len < digits) {
      System.arraycopy(buf, 0, buf, digits - len, len);
      fill(buf, 0, digits - len, '0');
      len = digits;
    }
    Game.text.drawChars(buf, 0, len, x, y, style, 0);
  }

  /** A number in the digit frames 9..18 of a Layout; align 4 left, 8 right, else right within digits cells. */
  static void drawNumber(Layout layout, int v, int x, int y, int align, int digits)
  {
    drawNumber(layout, v, x, y, align, digits, 9);
  }

  /** The same with the digit frames starting at base. */
  static void drawNumber(Layout layout, int v, int x, int y, int align, int digits, int base)
  {
    char[] buf = new char[12];
    int len = writeNumber(v, digits, buf, 0);
    int cell = layout.getWidth(9);
    if (align == 8) {
      x -= len * cell;
    } else if (align != 4) {
      x += (digits - len) * cell;
    }
    for (int i = 0; i < len; ++i) {
      layout.drawFrame(base + buf[i] - '0', x + i * cell, y, 0);
    }
  }

  /** A bar w wide filled to value / max in rgb, with a dark frame. */
  static void drawBar(Graphics g, int x, int y, int w, int value, int max, int rgb)
  {
    g.setColor(0x202020);
    g.fillRect(x, y, w, 4);
    if (max > 0 && value > 0) {
      g.setColor(rgb);
      g.fillRect(x, y, w * Math.min(value, max) / max, 4);
    }
  }

  // ---- battle state ----

  /**
   * The battle data pack /BT: entry 0 the enemy types (EnemyType), 1 the skills and 2 the battle
   * items (SkillTable), 3 the enemy action templates (ActionSelector.loadTemplates, ActionNames),
   * 4 + character id the party battler Layouts (Assets), 9 and 10 DialGauge's digitFont and
   * sceneLayout (Battle), 15 the status-icon Layout (StatusEffects). Entries 11..14 are empty.
   */
  static byte[] archive = readResource("/BT");

  /** The sides, the player's command input and the turn limit (null: none) of the battle that runs. */
  static Assets playerSide;
  static Assets enemySide;
  static Deck commands;
  static Score turnLimit;
  /** The action being carried out. */
  static BattleCommand command = new BattleCommand();
  /** The start banner: text 234 (pre-emptive) or 235 (ambushed), shown until the first turn is chosen. */
  static final Banner banner = new Banner();
  /** A scripted battle: no pre-emptive roll. */
  static boolean forced;
  /** The step CardBattle asks of the battle scene at the turn limit: 6 (Score.outcome 0) or 7. */
  static int sceneState;
  /** The battle tutorial is on, and its step. */
  static boolean battleMode;
  static int battlePhase;
  /** The EXP points and the gold won in this battle, paid out by the results screen. */
  static int expWon;
  static int goldWon;

  /**
   * Per party slot (5): the character id (-1: empty), the level, the EXP counter and 13 stats:
   * 0 level-up mark, 1 HP, 2 max HP, 3 MP, 4 max MP, 5 attack, 6 defense, 7 magic, 8 spirit,
   * 9 speed, 10 luck, 11 hit, 12 evasion. Slots 0..2 are the front line.
   */
  private static final int[] members = new int[5];
  private static final int[] levels = new int[5];
  private static final int[] counts = new int[5];
  private static final int[][] stats = new int[5][13];
  /** The gains rolled by the last levelUp: value and stat id (-1: none) per roll. */
  private static final int[] bonusValues = new int[13];
  private static final int[] bonusStats = new int[13];
  /** The level-1 stats of the characters 0..4. */
  private static final int[][] BASE_STATS = {
    { 0, 120, 120, 20, 20, 14, 10, 6, 6, 12, 8, 10, 8 },
    { 0, 90, 90, 40, 40, 10, 8, 10, 10, 16, 10, 12, 12 },
    { 0, 80, 80, 60, 60, 7, 7, 15, 14, 10, 12, 10, 10 },
    { 0, 140, 140, 10, 10, 16, 14, 4, 5, 8, 6, 9, 6 },
    { 0, 100, 100, 30, 30, 12, 9, 9, 9, 14, 14, 11, 11 }
  };

  static {
    seedParty();
  }

  /** The starting party: characters 0, 1 and 2 at level 1 in slots 0..2; slots 3 and 4 empty. */
  static void seedParty()
  {
    for (int slot = 0; slot < 5; ++slot) {
      levels[slot] = 1;
      counts[slot] = 0;
      if (slot < 3) {
        members[slot] = slot;
        System.arraycopy(BASE_STATS[slot], 0, stats[slot], 0, 13);
      } else {
        members[slot] = -1;
        fillInts(stats[slot], 0, 13, 0);
      }
    }
  }

  static Assets firstSide()
  {
    return playerSide;
  }

  static Assets secondSide()
  {
    return enemySide;
  }

  static Deck deck()
  {
    return commands;
  }

  static AnimatedSprite[] firstSprites()
  {
    return playerSide.sprites;
  }

  static AnimatedSprite[] secondSprites()
  {
    return enemySide.sprites;
  }

  /** The living player battlers. */
  static int livingPlayers()
  {
    return living(playerSide);
  }

  /** The living enemies. */
  static int livingEnemies()
  {
    return living(enemySide);
  }

  private static int living(Assets side)
  {
    int n = 0;
    for (int i = 0; i < side.cardCount(); ++i) {
      if (!side.isPlayed(i)) {
        ++n;
      }
    }
    return n;
  }

  /** The turn counter of player battler i. */
  static void setPlayerScore(int i, int v)
  {
    playerSide.setCardScore(i, v);
  }

  static int getPlayerTotal(int i)
  {
    return playerSide.cardValue(i);
  }

  /** The head start of a battler whose speed leads the slowest by lead: half of it, at most 15. */
  static int headStart(int lead)
  {
    return Math.min(lead, 30) / 2;
  }

  /**
   * What acting costs a turn counter: 100 less the speed lead, at least 50
   * (the fastest act twice a round).
   */
  static int actionCost(int lead)
  {
    return 100 - Math.min(lead, 50);
  }

  static boolean isForced()
  {
    return forced || battleMode;
  }

  static Score score()
  {
    return turnLimit;
  }

  static void goTo(int step)
  {
    sceneState = step;
  }

  /** The category of the action being carried out: 1 a skill, 3 a battle item. */
  static int mode()
  {
    return command.mode;
  }

  /** The side that acts: 0 the player, 1 the enemy. */
  static int side()
  {
    return command.side;
  }

  /** The acting enemy. */
  static int currentIndex()
  {
    return enemySide.activeSlot();
  }

  /** A random living player battler (0..2), the target of a random-target action; 0 if none lives. */
  static int randomLivingPlayer()
  {
    int pick = randomInt(living(playerSide));
    for (int i = 0; i < 3; ++i) {
      if (!playerSide.isPlayed(i) && pick-- == 0) {
        return i;
      }
    }
    return 0;
  }

  // battle results and the party

  /** Confirm pressed or tapped this frame. */
  static boolean confirmPressed()
  {
    return Blink.wasTapped() || (Game.lastKey & 0x4020) != 0;
  }

  static int getExpWon()
  {
    return expWon;
  }

  /** Takes n from the EXP won. */
  static void takeExpWon(int n)
  {
    expWon = Math.max(0, expWon - n);
  }

  static int getGoldWon()
  {
    return goldWon;
  }

  /** Takes n from the gold won. */
  static void takeGoldWon(int n)
  {
    goldWon = Math.max(0, goldWon - n);
  }

  /** The front line (slots 0..2) takes the bigger EXP share. */
  static boolean isBonus(int slot)
  {
    return slot < 3;
  }

  /** Starts the slot's results: no level gained yet. */
  static void clearSlot(int slot)
  {
    stats[slot][0] = 0;
  }

  /** Ends the slot's results: a member who gained a level is refilled to the new maxima. */
  static void resetSlot(int slot)
  {
    if (stats[slot][0] != 0) {
      stats[slot][1] = stats[slot][2];
      stats[slot][3] = stats[slot][4];
      stats[slot][0] = 0;
    }
  }

  static int getLevel(int slot)
  {
    return levels[slot];
  }

  static void setLevel(int slot, int level)
  {
    levels[slot] = level;
  }

  /** The character id in the slot, -1 when empty. */
  static int getCharId(int slot)
  {
    return members[slot];
  }

  /** The slot's EXP counter. */
  static int getExp(int slot)
  {
    return counts[slot];
  }

  static void setExp(int slot, int exp)
  {
    counts[slot] = exp;
  }

  /**
   * Rolls the gains of a level-up of the slot's character: every stat but the mark, HP and MP
   * grows by 1 up to an eighth of its level-1 value more.
   */
  static void levelUp(int slot)
  {
    int[] base = BASE_STATS[members[slot]];
    for (int i = 0; i < 13; ++i) {
      boolean grows = i != 0 && i != 1 && i != 3;
      bonusStats[i] = grows ? i : -1;
      bonusValues[i] = grows ? 1 + randomInt(base[i] / 8 + 1) : 0;
    }
  }

  static int getBonusValue(int i)
  {
    return bonusValues[i];
  }

  static int getStatId(int i)
  {
    return bonusStats[i];
  }

  static int getStat(int slot, int stat)
  {
    return stats[slot][stat];
  }

  static void setStat(int slot, int stat, int v)
  {
    stats[slot][stat] = v;
  }
}
