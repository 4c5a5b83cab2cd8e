import javax.microedition.lcdui.Graphics;

/**
 * A battle, owned by Audio from an encounter to its results. It hands ByteReader the two sides,
 * the player's command input (Deck) and the turn limit, and every tick drives the turn order
 * (CardBattle), the player's commands by keys and taps (attack, a skill in ItemMenu, a battle item
 * in InventoryScreen2, then a target), the enemy's actions (ActionSelector), and each action applied
 * with its numbers (DialGauge), status effects (1 poisoned, 3 weakened) and poses; a won battle
 * ends in the results (GameScreen2).
 */
final class Battle
{
  /** Steps of the player's input and of an action. */
  private static final int WAIT = 0;
  private static final int COMMAND = 1;
  private static final int OPEN = 2;
  private static final int LIST = 3;
  private static final int CLOSE = 4;
  private static final int TARGET = 5;
  private static final int ACT = 6;
  private static final int SHOW = 7;
  private static final int OVER = 8;

  private final CardBattle turns = new CardBattle(0);
  /** Per side (0 the player's, 1 the enemy's) and battler. */
  private final StatusEffects[][] effects = new StatusEffects[2][];
  private final DialGauge[] gauges = new DialGauge[6];
  /** The open ItemMenu or InventoryScreen2, or null. */
  private CardBattle panel;
  private GameScreen2 results;
  private int step;
  private int ticks;
  /** The command under the cursor: 0 attack (at each turn's start), 1 skills, 2 items. */
  private int choice;
  private int target;
  /** The battler whose action is under way. */
  private int actor;
  /** The action aims at the enemy side. */
  private boolean atEnemies;
  /** Ticks before the first turn, while the start banner shows. */
  private int intro = 20;

  Battle(int[] ids, int[] variants)
  {
    ByteReader.sceneState = 0;
    ByteReader.playerSide = new Assets();
    ByteReader.enemySide = new Assets(ids, variants);
    ByteReader.commands = new Deck();
    ByteReader.turnLimit = new Score();
    DialGauge.digitFont = Game.session.findLayout(9);
    DialGauge.sceneLayout = Game.session.findLayout(10);
    for (int s = 0; s < 2; ++s) {
      Assets side = side(s);
      this.effects[s] = new StatusEffects[side.cardCount()];
      for (int i = 0; i < side.cardCount(); ++i) {
        if (side.sprites[i] != null) {
          this.effects[s][i] = new StatusEffects(side.sprites[i]);
        }
      }
    }
    pose();
    this.turns.assignScores();
    Game.hud.setItems(72, 72);
  }

  private static Assets side(int s)
  {
    return s == 0 ? ByteReader.playerSide : ByteReader.enemySide;
  }

  /** One tick; 1 once the results are over, 2 some time after a defeat, else 0. */
  int update()
  {
    Assets player = ByteReader.playerSide;
    Assets enemy = ByteReader.enemySide;
    MapView.instance.invalidate(MapView.screenBounds);
    if (this.results != null && this.results.advance() == -1) {
      this.results.menu.reset();
      return 1;
    } else if (this.results != null) {
      return 0;
    }
    if (this.step == OVER) {
      if (++this.ticks < 40) {
        return 0;
      }
      if (player.getState() == 60 || ByteReader.sceneState == 6) {
        return 2;
      }
      this.results = new GameScreen2();
      this.results.restart();
      return 0;
    }
    if (this.intro > 0) {
      --this.intro;
    } else {
      this.turns.update();
    }
    player.update();
    enemy.update();
    ByteReader.commands.update();
    for (int s = 0; s < 2; ++s) {
      for (int i = 0; i < this.effects[s].length; ++i) {
        if (this.effects[s][i] != null) {
          this.effects[s][i].apply();
        }
      }
    }
    boolean shown = false;
    for (int k = 0; k < this.gauges.length; ++k) {
      if (this.gauges[k] != null && this.gauges[k].advance()) {
        this.gauges[k].release();
        this.gauges[k] = null;
      }
      shown |= this.gauges[k] != null;
    }
    int keys = Game.lastKey;
    int moves = Game.repeated;
    if (player.getState() == 59 || player.getState() == 60 || ByteReader.sceneState != 0) {
      for (int i = 0; i < 3; ++i) {
        if (player.getState() != 60 && !player.isPlayed(i)) {
          player.sprites[i].setAnim(Assets.frameSetA[8]);
        }
      }
      this.step = OVER;
      this.ticks = 0;
    } else if (this.step == WAIT && ByteReader.commands.getState() == 2) {
      turnStarts(0, player.activeSlot());
      this.choice = 0;
      this.step = COMMAND;
    } else if (this.step == WAIT && enemy.getState() == 26) {
      enemyActs(enemy.activeSlot());
    } else if (this.step == COMMAND) {
      command(keys, moves);
    } else if (this.step == OPEN || this.step == CLOSE) {
      boolean in = this.step == OPEN;
      if (this.panel instanceof ItemMenu ? ((ItemMenu) this.panel).scrollBy(++this.ticks, in, false) : ((InventoryScreen2) this.panel).scrollBy(++this.ticks, in, false)) {
        if (in) {
          this.panel.setState(count() == 0 ? 3 : 7);
          this.step = LIST;
        } else {
          closed();
        }
      }
    } else if (this.step == LIST) {
      list(keys, moves);
    } else if (this.step == TARGET) {
      aim(keys, moves);
    } else if (this.step == ACT && ++this.ticks == 8) {
      apply();
      this.step = SHOW;
      this.ticks = 0;
    } else if (this.step == SHOW && ++this.ticks > 12 && !shown) {
      pose();
      this.step = WAIT;
      if (ByteReader.command.side == 0) {
        ByteReader.commands.discard();
      } else {
        enemy.setState(3);
      }
    }
    return 0;
  }

  /** Every battler takes its idle pose, or the fallen one. */
  private static void pose()
  {
    for (int s = 0; s < 2; ++s) {
      Assets side = side(s);
      for (int i = 0; i < side.cardCount(); ++i) {
        if (side.sprites[i] != null) {
          side.sprites[i].setAnimIfChanged((s == 0 ? Assets.frameSetA : Assets.frameSetB)[side.isPlayed(i) ? 3 : 0]);
        }
      }
    }
  }

  /** A battler's turn starts: its status effects age; poison takes a tenth of its HP, but never the last. */
  private void turnStarts(int s, int i)
  {
    StatusEffects e = this.effects[s][i];
    e.tick();
    if (s == 1) {
      ByteReader.enemySide.unitAt(i).weakened = e.hasEffect(3);
    } else if (e.hasEffect(1)) {
      int loss = Math.min(ByteReader.getStat(i, 2) / 10, ByteReader.getStat(i, 1) - 1);
      ByteReader.setStat(i, 1, ByteReader.getStat(i, 1) - loss);
      gauge(0, i, loss, 0);
    }
  }

  /** The command menu: left and right move, fire or a tap on a command chooses it. */
  private void command(int keys, int moves)
  {
    if ((moves & 0x1010) != 0) {
      this.choice = (this.choice + 2) % 3;
    } else if ((moves & 0x2040) != 0) {
      this.choice = (this.choice + 1) % 3;
    }
    for (int c = 0; c < 3; ++c) {
      if (Blink.wasTappedIn(10 + 116 * c, 470, 108, 50)) {
        this.choice = c;
        keys |= 0x4020;
      }
    }
    if ((keys & 0x4020) == 0) {
      return;
    }
    if (this.choice == 0) {
      ByteReader.command.mode = 0;
      choose(true);
      return;
    }
    this.panel = this.choice == 1 ? (CardBattle) new ItemMenu(ByteReader.getCharId(ByteReader.playerSide.activeSlot())) : new InventoryScreen2();
    this.panel.setState(2);
    this.step = OPEN;
    this.ticks = 0;
  }

  private int count()
  {
    return this.panel instanceof ItemMenu ? ((ItemMenu) this.panel).count : ((InventoryScreen2) this.panel).itemTotal;
  }

  private int selected()
  {
    return this.panel instanceof ItemMenu ? ((ItemMenu) this.panel).getSelectedItem() : ((InventoryScreen2) this.panel).getSelectedItem();
  }

  /**
   * The open list: the arrows move the cursor over two columns, 1 3 (skills) or 7 9 (items) turn
   * the page; fire takes a skill the member can afford or an item it holds, the right soft key goes
   * back.
   */
  private void list(int keys, int moves)
  {
    int n = count();
    if (this.panel.getState() == 7) {
      int p = this.panel.getPending();
      int page = this.panel instanceof ItemMenu ? ((ItemMenu) this.panel).page : ((InventoryScreen2) this.panel).scrollPos;
      if (p < page) {
        // a tap gives the row on the page shown
        p += page;
      }
      p += ((moves & 0x2040) != 0 ? 1 : 0) - ((moves & 0x1010) != 0 ? 1 : 0) + ((moves & 0x900) != 0 ? 2 : 0) - ((moves & 0x404) != 0 ? 2 : 0);
      p += ((moves & 0x208) != 0 ? 4 : 0) - ((moves & 0x82) != 0 ? 4 : 0);
      p = Math.max(0, Math.min(n - 1, p));
      this.panel.setPending(p);
      if (this.panel instanceof ItemMenu) {
        ((ItemMenu) this.panel).page = p - p % 4;
      } else {
        ((InventoryScreen2) this.panel).scrollPos = p - p % 4;
      }
      int id = selected();
      if ((keys & 0x4020) != 0 && (this.panel instanceof ItemMenu ? ItemMenu.isAffordable(id) && Game.skills.isUsable(id) : Game.playerItems.isUsableInBattle(id))) {
        this.panel.confirmSelection();
      }
    } else if ((keys & 0x4020) != 0 || Blink.wasTapped()) {
      // "nothing usable": fire or a tap closes it
      this.panel.cancelSelection();
    }
    if ((keys & 0x8000) != 0) {
      this.panel.cancelSelection();
    }
    if (this.panel.isFinished()) {
      this.panel.setState(5);
      this.step = CLOSE;
      this.ticks = 0;
    }
  }

  /** The list has slid away: on to the target of what was chosen, or back to the commands. */
  private void closed()
  {
    CardBattle p = this.panel;
    BattleCommand c = ByteReader.command;
    c.itemId = selected();
    c.mode = p instanceof ItemMenu ? 1 : 3;
    this.panel = null;
    p.menu.reset();
    Game.hud.setItems(72, 72);
    this.step = COMMAND;
    if (!p.hasSelection()) {
      return;
    }
    int kind = c.mode == 1 ? Game.skills.classOf(c.itemId) : 1;
    if (kind == 2 || kind == 4) {
      // every foe (2) or every ally (4)
      this.atEnemies = kind == 2;
      Assets side = side(this.atEnemies ? 1 : 0);
      for (int i = 0; i < side.cardCount(); ++i) {
        c.targets[i] = !side.isPlayed(i);
      }
      act(0, ByteReader.playerSide.activeSlot(), 5);
    } else {
      choose(kind != 1);
    }
  }

  private void choose(boolean enemies)
  {
    this.atEnemies = enemies;
    this.target = next(side(enemies ? 1 : 0), -1, 1);
    this.step = TARGET;
    Game.hud.setItems(72, 73);
  }

  /** The next battler standing after i in direction d, or i when none is. */
  private static int next(Assets side, int i, int d)
  {
    int n = side.cardCount();
    for (int k = 1; k <= n; ++k) {
      int j = ((i + d * k) % n + n) % n;
      if (!side.isPlayed(j)) {
        return j;
      }
    }
    return i;
  }

  /** The target: the arrows move it, fire or a tap on a battler takes it, the right soft key goes back. */
  private void aim(int keys, int moves)
  {
    Assets side = side(this.atEnemies ? 1 : 0);
    if ((moves & 0x1414) != 0) {
      this.target = next(side, this.target, -1);
    } else if ((moves & 0x2940) != 0) {
      this.target = next(side, this.target, 1);
    }
    for (int i = 0; i < side.cardCount(); ++i) {
      int[] b = side.sprites[i] == null ? null : side.sprites[i].computeBounds();
      if (b != null && !side.isPlayed(i) && Blink.wasTappedIn(b[0], b[1], b[2] - b[0], b[3] - b[1])) {
        this.target = i;
        keys |= 0x4020;
      }
    }
    side.setHover(this.target);
    if ((keys & 0x8000) != 0) {
      side.setHover(-1);
      this.step = COMMAND;
      Game.hud.setItems(72, 72);
    } else if ((keys & 0x4020) != 0) {
      side.setHover(-1);
      Game.hud.setItems(72, 72);
      ByteReader.command.targets[this.target] = true;
      act(0, ByteReader.playerSide.activeSlot(), ByteReader.command.mode == 0 ? 4 : 5);
    }
  }

  /** The enemy picks its action and targets, and acts. */
  private void enemyActs(int i)
  {
    turnStarts(1, i);
    ActionSelector a = ByteReader.enemySide.selectorAt(i);
    a.chooseSlot();
    BattleCommand c = new BattleCommand();
    c.side = 1;
    c.itemId = a.getSelected().id;
    ByteReader.command = c;
    a.assignTargets(c);
    this.atEnemies = a.getSelected().getType() == 6;
    act(1, i, a.getSelected().cost > 0 ? 5 : 4);
  }

  /** The actor takes its pose (role of Assets.frameSetA), and the action lands 8 ticks later. */
  private void act(int s, int i, int role)
  {
    side(s).sprites[i].setAnim((s == 0 ? Assets.frameSetA : Assets.frameSetB)[role]);
    this.actor = i;
    this.step = ACT;
    this.ticks = 0;
  }

  /** A hit of attack against defense, give or take a quarter of the attack; at least 1. */
  static int damage(int attack, int defense)
  {
    return Math.max(1, attack - defense / 2 + ByteReader.randomInt(attack / 4 + 1));
  }

  /** The action of ByteReader.command lands on its targets. */
  private void apply()
  {
    BattleCommand c = ByteReader.command;
    int actor = this.actor;
    int s = this.atEnemies ? 1 : 0;
    int cost = 0;
    int kind = 0;
    if (c.side == 1) {
      UnitState unit = ByteReader.enemySide.unitAt(actor);
      Stage action = ByteReader.enemySide.selectorAt(actor).getSelected();
      unit.setMp(unit.mp - action.cost);
      for (int t = 0; t < 5; ++t) {
        if (!c.targets[t]) {
          continue;
        } else if (s == 1) {
          heal(1, t, action.power);
        } else if (action.power == 0) {
          if (!this.effects[0][t].hasEffect(1)) {
            this.effects[0][t].addEffect(1);
          }
        } else {
          hit(0, t, damage(unit.getPower() + action.power / 2, ByteReader.getStat(t, 6)));
        }
      }
      return;
    }
    if (c.mode == 1) {
      cost = Game.skills.costOf(c.itemId);
      kind = Game.skills.classOf(c.itemId);
      ByteReader.setStat(actor, 3, ByteReader.getStat(actor, 3) - cost);
    } else if (c.mode == 3) {
      kind = Game.battleItems.classOf(c.itemId);
      Game.session.removeItems(c.itemId, 1);
    }
    int power = c.mode == 0 ? ByteReader.getStat(actor, 5) : ByteReader.getStat(actor, 7) + 2 * cost;
    for (int t = 0; t < 5; ++t) {
      if (!c.targets[t]) {
        continue;
      } else if (c.mode == 3 && kind == 2) {
        ByteReader.setStat(t, 3, Math.min(ByteReader.getStat(t, 4), ByteReader.getStat(t, 3) + 20));
        gauge(0, t, 20, 2);
      } else if (c.mode == 3 && kind == 4) {
        this.effects[0][t].remove(1);
      } else if (c.mode == 3) {
        heal(0, t, 50);
      } else if (s == 0) {
        heal(0, t, power + 2 * cost);
      } else if (kind == 3) {
        this.effects[1][t].addEffect(3);
        ByteReader.enemySide.unitAt(t).weakened = true;
      } else {
        hit(1, t, damage(power, ByteReader.enemySide.unitAt(t).getDefense()));
      }
    }
  }

  private void hit(int s, int t, int v)
  {
    if (s == 0) {
      ByteReader.setStat(t, 1, Math.max(0, ByteReader.getStat(t, 1) - v));
    } else {
      UnitState unit = ByteReader.enemySide.unitAt(t);
      unit.setHp(unit.hp - v);
    }
    side(s).sprites[t].setAnim((s == 0 ? Assets.frameSetA : Assets.frameSetB)[2]);
    gauge(s, t, v, 0);
  }

  private void heal(int s, int t, int v)
  {
    if (s == 0) {
      ByteReader.setStat(t, 1, Math.min(ByteReader.getStat(t, 2), ByteReader.getStat(t, 1) + v));
    } else {
      UnitState unit = ByteReader.enemySide.unitAt(t);
      unit.setHp(unit.hp + v);
    }
    gauge(s, t, v, 1);
  }

  /** A number rising over a battler: tier 0 damage, 1 healing, 2 MP. */
  private void gauge(int s, int t, int v, int tier)
  {
    for (int k = 0; k < this.gauges.length; ++k) {
      if (this.gauges[k] == null) {
        this.gauges[k] = new DialGauge(side(s).sprites[t], 0, v, tier, false, 0);
        return;
      }
    }
  }

  void paint()
  {
    Graphics g = Game.graphics;
    Layout ui = Game.session.getLayout();
    if (this.results != null) {
      this.results.draw(g);
      return;
    }
    for (int s = 0; s < 2; ++s) {
      Assets side = side(s);
      for (int i = 0; i < side.cardCount(); ++i) {
        if (side.sprites[i] != null) {
          side.sprites[i].draw(g);
          if (this.effects[s][i].isActive()) {
            this.effects[s][i].sprite.draw(g);
          }
        }
      }
    }
    // the party's HP and MP beside each member
    for (int i = 0; i < 3; ++i) {
      AnimatedSprite m = ByteReader.playerSide.sprites[i];
      if (m != null) {
        char[] hp = ByteReader.getTextBuffer();
        int len = ByteReader.writeNumber(ByteReader.getStat(i, 1), 4, hp, 0);
        hp[len++] = '/';
        len += ByteReader.writeNumber(ByteReader.getStat(i, 2), 4, hp, len);
        Game.text.drawChars(hp, 0, len, 292, m.getPosYValue() - 64, 0, 0);
        ByteReader.drawNumber(ByteReader.getStat(i, 3), 292, m.getPosYValue() - 44, 4, 3, false);
      }
    }
    Game.resetClip();
    ui.drawFrame(55, 0, 0, 0);
    this.turns.draw(g);
    for (int k = 0; k < this.gauges.length; ++k) {
      if (this.gauges[k] != null) {
        this.gauges[k].draw(g);
      }
    }
    if (ByteReader.banner.textId >= 0) {
      Game.text.drawLine(ByteReader.banner.textId, 180, 420, 1, 1);
    }
    if (this.panel != null) {
      this.panel.draw(g);
    } else if (this.step == COMMAND) {
      Game.text.drawLine(ByteReader.getCharId(ByteReader.playerSide.activeSlot()), 180, 440, 1, 1);
      for (int c = 0; c < 3; ++c) {
        Blink.draw(g, 10 + 116 * c, 470, 108, 50, c == this.choice);
        Game.text.drawLine(c == 2 ? 223 : 224 + c, 64 + 116 * c, 487, c == this.choice ? 1 : 0, 1);
      }
    } else if (this.step == TARGET) {
      int[] b = side(this.atEnemies ? 1 : 0).sprites[this.target].computeBounds();
      ui.drawFrame(160, b[0] - 2, (b[1] + b[3]) / 2, 0);
    }
  }
}
