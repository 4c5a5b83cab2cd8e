/**
 * A battle side, and the enemy data behind every side.
 *
 * The statics hold the enemy types (entry 0 of ByteReader.archive, format in EnemyType), the
 * bestiary pages and the pose tables; loading them also loads the enemy action templates (entry 3,
 * ActionSelector.loadTemplates).
 *
 * An instance is one side: the player's (party slots 0..2, the front line) or the enemy's (up to 5
 * units). Each battler has a sprite, a turn counter and a row of cardTable: {id, variant, portrait
 * animation}. A party battler's Layout is entry 4 + character id of the archive: animations 0 idle,
 * 1 hurt, 2 down, 3 attack, 4 skill, 5 item, 6 guard, 7 step, 8 victory, 9..17 the idle pose again,
 * 18 the portrait (frame 0 fits a turn-order slot). An enemy's Layout is entry variant of the pack
 * /SC id (also the bestiary picture): animations 0..8 in the pose order of frameSetB.
 * States: 2 idle, 3 idle after acting, 26 the enemy side acts, 59 victory, 60 defeat.
 */
final class Assets extends CardBattle
{
  static EnemyType[] enemyTypes;
  /**
   * Animations by role (0 idle, 1 portrait, 2 hurt, 3 down, 4 attack, 5 skill, 6 guard, 7 step,
   * 8 victory) in a party battler Layout, which enemy 210 shares.
   */
  static int[] frameSetA = { 0, 18, 1, 2, 3, 4, 6, 7, 8 };
  /** The same roles in an enemy Layout. */
  static int[] frameSetB = { 0, 1, 2, 3, 4, 5, 6, 7, 8 };
  /** Set when the bestiary pages must be rebuilt. */
  static boolean reloadPages;
  /** Per enemy type: met in a battle (the bestiary shows it). */
  static boolean[] seen;
  private static EnemyType[] pageA;
  private static EnemyType[] pageB;

  static {
    byte[] data = ByteReader.readSection(ByteReader.archive, 0);
    enemyTypes = new EnemyType[ByteReader.readShort(data, 0)];
    int off = 2;
    for (int i = 0; i < enemyTypes.length; ++i) {
      enemyTypes[i] = new EnemyType();
      off = enemyTypes[i].load(data, off);
    }
    seen = new boolean[enemyTypes.length];
    ActionSelector.loadTemplates(ByteReader.readSection(ByteReader.archive, 3), 0);
  }

  AnimatedSprite[] sprites;
  int[][] cardTable;
  /** The enemy units; null on the player side. */
  private UnitState[] units;
  private ActionSelector[] selectors;
  /** Per enemy: its rewards were counted. */
  private boolean[] rewarded;
  private int[] turns;
  private final Party party = new Party();
  private int hover = -1;
  private int selected = -1;

  /** The player side: the members of party slots 0..2. */
  Assets()
  {
    this.sprites = new AnimatedSprite[3];
    this.cardTable = new int[3][];
    this.turns = new int[3];
    for (int i = 0; i < 3; ++i) {
      int charId = ByteReader.getCharId(i);
      if (charId >= 0) {
        Layout layout = new Layout();
        layout.load(ByteReader.readSection(ByteReader.archive, 4 + charId), 0);
        this.sprites[i] = new AnimatedSprite(layout, 270, 190 + 100 * i);
        this.sprites[i].setAnim(frameSetA[0]);
        this.cardTable[i] = new int[] { charId, 0, frameSetA[1] };
      }
    }
    this.setState(2);
    this.menu = new Blink(this);
  }

  /**
   * The enemy side: one unit per (id, variant), at most 5, each now seen in the bestiary. It
   * starts the tally of the EXP and gold won.
   */
  Assets(int[] ids, int[] variants)
  {
    int n = Math.min(ids.length, 5);
    this.units = new UnitState[n];
    this.selectors = new ActionSelector[n];
    this.sprites = new AnimatedSprite[n];
    this.cardTable = new int[n][];
    this.rewarded = new boolean[n];
    this.turns = new int[n];
    for (int i = 0; i < n; ++i) {
      UnitState unit = new UnitState(ids[i], variants[i]);
      EnemyType type = unit.template;
      this.units[i] = unit;
      this.selectors[i] = new ActionSelector(i, type.actionIds);
      Layout layout = new Layout();
      ByteReader.load(layout, ByteReader.readResource("/SC" + type.id), type.variant);
      this.sprites[i] = new AnimatedSprite(layout, 90, 150 + 90 * i);
      this.sprites[i].setAnim(frameSetB[0]);
      this.cardTable[i] = new int[] { type.id, type.variant, frameSetB[1] };
      if (!seen[unit.templateIndex]) {
        seen[unit.templateIndex] = true;
        reloadPages = true;
      }
    }
    ByteReader.expWon = 0;
    ByteReader.goldWon = 0;
    this.setState(2);
    this.menu = new Blink(this);
  }

  /** The bestiary: every enemy type in order, null while not yet seen. */
  static EnemyType[] loadPageA()
  {
    dropStalePages();
    if (pageA == null) {
      pageA = new EnemyType[enemyTypes.length];
      for (int i = 0; i < enemyTypes.length; ++i) {
        pageA[i] = seen[i] ? enemyTypes[i] : null;
      }
    }
    return pageA;
  }

  /** Every enemy type, seen or not. */
  static EnemyType[] loadPageB()
  {
    dropStalePages();
    if (pageB == null) {
      pageB = new EnemyType[enemyTypes.length];
      System.arraycopy(enemyTypes, 0, pageB, 0, enemyTypes.length);
    }
    return pageB;
  }

  private static void dropStalePages()
  {
    if (reloadPages) {
      pageA = null;
      pageB = null;
      reloadPages = false;
    }
  }

  /** A party slot takes part in the results: it holds a member still standing. */
  static boolean isSlotActive(int slot)
  {
    return ByteReader.getCharId(slot) >= 0 && ByteReader.getStat(slot, 1) > 0;
  }

  final int cardCount()
  {
    return this.sprites.length;
  }

  /** Battler i is out: knocked out, or an empty party slot. */
  final boolean isPlayed(int i)
  {
    if (this.units != null) {
      return this.units[i].hp <= 0;
    }
    return ByteReader.getCharId(i) < 0 || ByteReader.getStat(i, 1) <= 0;
  }

  /** Every battler is out. */
  final boolean isDone()
  {
    for (int i = 0; i < this.sprites.length; ++i) {
      if (!this.isPlayed(i)) {
        return false;
      }
    }
    return true;
  }

  /** A battler still stands. */
  final boolean hasCards()
  {
    return !this.isDone();
  }

  /** The side waits for its next turn. */
  final boolean isReady()
  {
    return this.getState() == 2 || this.getState() == 3;
  }

  /** The raw speed of battler i: the party stat 9, or the enemy's speed. */
  final int cardScore(int i)
  {
    if (this.units != null) {
      return this.units[i].getSpeed();
    }
    return ByteReader.getStat(i, 9);
  }

  /** The turn counter of battler i. */
  final void setCardScore(int i, int v)
  {
    this.turns[i] = v;
  }

  final int cardValue(int i)
  {
    return this.turns[i];
  }

  /** The battler under the target cursor is marked in the turn-order bar. */
  final boolean isHovered(int i)
  {
    return i == this.hover && !this.isPlayed(i);
  }

  final void setHover(int i)
  {
    this.hover = i;
  }

  /** The battler whose turn it is. */
  final void setSelected(int i)
  {
    this.selected = i;
  }

  final int activeSlot()
  {
    return this.selected;
  }

  /** The side's touch areas, forgotten at every new turn. */
  final Blink getMenu()
  {
    return this.menu;
  }

  final Party party()
  {
    return this.party;
  }

  final UnitState unitAt(int i)
  {
    return this.units[i];
  }

  final ActionSelector selectorAt(int i)
  {
    return this.selectors[i];
  }

  /** The enemy's weight row for picking actions and targets: bits 0-1 of its flags, at most 2. */
  final int getClassWeightRow(int i)
  {
    return Math.min(this.units[i].template.flags & 3, 2);
  }

  /** The enemy's level, which an action's tier must not exceed. */
  final int getLevel(int i)
  {
    return this.units[i].getTier();
  }

  /** A weakened enemy keeps to its basic action. */
  final boolean isLocked(int i)
  {
    return this.units[i].weakened;
  }

  /** The action just picked for the enemy costs more MP than it has left. */
  final boolean cannotAfford(int i)
  {
    return this.selectors[i].getSelected().cost > this.units[i].mp;
  }

  /**
   * Per tick: the standing battlers animate and the fallen are marked in party().downed; the enemy
   * side adds the EXP, gold and drop of each newly fallen enemy to the tally.
   */
  public void update()
  {
    for (int i = 0; i < this.sprites.length; ++i) {
      boolean out = this.isPlayed(i);
      this.party.downed[i] = out ? 1 : 0;
      if (!out) {
        ByteReader.track(this.sprites[i]);
      } else if (this.units != null && !this.rewarded[i]) {
        this.rewarded[i] = true;
        EnemyType type = this.units[i].template;
        ByteReader.expWon += type.exp & 0xFFFF;
        ByteReader.goldWon += type.gold;
        Party won = ByteReader.firstSide().party();
        if (type.itemId != 0 && won.size < won.items.length) {
          won.items[won.size++] = type.itemId;
        }
      }
    }
  }
}
