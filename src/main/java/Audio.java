/**
 * The in-game scene: the field (MapView and FieldController, the dialogue box, the monsters) and
 * the screens opened from it, which report to it through play(event, arg). Requests are acted on
 * after the update that made them. The left soft key opens the inventory and the right one the
 * bestiary while the field is free. An encounter (event 0 from the field) starts a Battle.
 */
public final class Audio
{
  /** The scene, for the map it stands on (getMapId) and its mode (getMode). */
  static Audio stage;

  final FieldController field;
  /** The open screen (MenuScreen, TradeScreen, InventoryScreen or CollectionScreen), or null. */
  private Screen screen;
  /** 0 on the field, 1 while a screen is open. */
  private int mode;
  private int mapId;
  private int event = -1;
  private int arg;
  /** A touch was down at the last update: a new one on the free field walks there. */
  private boolean touched;
  /**
   * The player's cell (MapView.getSelectedCell), and the cell (column << 8 | row) where the last
   * event line showed, -1 once the player left it: a cell shows its line once per visit.
   */
  private final int[] cell = new int[4];
  private int eventCell = -1;
  /** The battle that runs, or null. */
  private Battle battle;

  /** Starts where a new or loaded game begins ({map, entrance, x, y} of Session.getResult). */
  Audio(int[] start)
  {
    stage = this;
    World.scene = this;
    this.mapId = start[0];
    new MapView();
    MapView.instance.audio = this;
    MapView.instance.loadMap(this.mapId, start[1] < 0 ? 0 : start[1]);
    this.field = new FieldController();
    this.field.audio = this;
    if (start[2] >= 0) {
      MapView.instance.selectCell(start[2], start[3]);
      this.field.applyPosition(new int[] { start[2], start[3] });
    }
    FieldState.player = this.field.getActiveLayer();
    if (GameCanvas.dialogue.getLineCount() == 0) {
      GameCanvas.dialogue.setWriter(TextMeasure.font);
      GameCanvas.dialogue.loadText(ByteReader.readResource("/DT"));
    }
    Game.hud.setVisible(true);
    flush();
  }

  /** A request from the field or the open screen. */
  void play(int event, int arg)
  {
    this.event = event;
    this.arg = arg;
  }

  /** The field's soft-key labels: items on the left, the bestiary on the right. */
  void flush()
  {
    Game.hud.setItems(223, 153);
  }

  /** The HUD header: 2 (title only) while a screen is open, else the field header. */
  int type()
  {
    return this.mode == 1 ? 2 : 0;
  }

  /** The current map id, for the HUD, the map's save flags and the field rules. */
  int getMapId()
  {
    return this.mapId;
  }

  int getMode()
  {
    return this.mode;
  }

  void update()
  {
    if (this.battle != null) {
      updateBattle();
      return;
    }
    if (this.screen instanceof MenuScreen) {
      ((MenuScreen) this.screen).update();
    } else if (this.screen instanceof TradeScreen) {
      ((TradeScreen) this.screen).tick();
    } else if (this.screen instanceof InventoryScreen) {
      ((InventoryScreen) this.screen).update();
    } else if (this.screen instanceof CollectionScreen) {
      ((CollectionScreen) this.screen).update();
    } else {
      this.field.update();
      MapView.instance.updateObjects();
      MapView.instance.getSelectedCell(this.cell);
      if (this.eventCell != (this.cell[0] << 8 | this.cell[1])) {
        this.eventCell = -1;
      } else if (this.event == 1) {
        this.event = -1;
      }
      GameCanvas.dialogue.update();
      Game.monsters.update();
      boolean free = this.event < 0 && this.field.isIdle() && !GameCanvas.dialogue.hasActivity() && Game.session.hasControl();
      if (free && InputFlags.touching && !this.touched && GameCanvas.pointerY < 540) {
        MapView.instance.startScroll();
      }
      this.touched = InputFlags.touching;
      if (free && (Game.lastKey & 0x10000) != 0) {
        open(new InventoryScreen());
      } else if (free && (Game.lastKey & 0x8000) != 0) {
        open(new CollectionScreen());
      }
    }
    int e = this.event;
    this.event = -1;
    if (this.screen != null && (e == 4 || e == 6 || e == 12 || e == 0)) {
      close();
    } else if (e == 1) {
      // the line of a quest's next event marks that event done
      GameCanvas.dialogue.queueText(this.arg, 0, 0, true);
      int quest = Game.session.getQuestNo();
      if (this.arg == GameCanvas.questTable.findOpenEvent(quest)) {
        Game.session.markDone(quest, this.arg);
      }
      this.eventCell = this.cell[0] << 8 | this.cell[1];
    } else if (e == 5) {
      open(new MenuScreen(this.mapId));
    } else if (e == 9) {
      changeMap(this.arg);
    } else if (e == 11) {
      open(new TradeScreen(this.arg, true));
    } else if (e == 0) {
      encounter();
    }
    if (e == 4 && this.arg >= 100) {
      // a confirmed place (the first or second marked entry): its quest, played on its map
      int slot = this.arg == 100 ? Game.session.getFirstSlot() : Game.session.getSecondSlot();
      int quest = GameCanvas.questTable.findQuest(Game.inventory.getPlaceText(slot));
      Game.session.startQuest(true, quest);
      changeMap(GameCanvas.questTable.getMap(quest));
    } else if (e == 4 && this.arg == 2) {
      // "Travel" on the town's entry: to the town's square (entrance 0)
      changeMap(1);
    }
  }

  /**
   * To the map of key's low 16 bits, the player at the entrance key picks
   * (FieldController.centerOnTile); the game is then written to its save slot.
   */
  private void changeMap(int key)
  {
    this.mapId = key & 0xFFFF;
    MapView.instance.loadMap(this.mapId, 0);
    this.field.centerOnTile(key);
    FieldState.player = this.field.getActiveLayer();
    Game.session.save();
  }

  /** A random encounter: 1-3 enemies of the types whose tier is at most the party leader's level. */
  private void encounter()
  {
    int n = 1 + ByteReader.randomInt(3);
    int[] ids = new int[n];
    int[] variants = new int[n];
    for (int i = 0; i < n; ++i) {
      EnemyType type;
      do {
        type = Assets.enemyTypes[ByteReader.randomInt(Assets.enemyTypes.length)];
      } while (type.tier > ByteReader.getLevel(0));
      ids[i] = type.id;
      variants[i] = type.variant;
    }
    startBattle(ids, variants);
  }

  /** Freezes the field and starts a battle against the enemies (id, variant); the header is the battle's. */
  void startBattle(int[] ids, int[] variants)
  {
    MapView.instance.setState(2, -1);
    this.field.setMode(1);
    this.mode = 1;
    World.scene = null;
    this.battle = new Battle(ids, variants);
  }

  /** After a won battle the field resumes where it was; a lost one goes back to the title. */
  private void updateBattle()
  {
    int end = this.battle.update();
    if (end == 1) {
      this.battle = null;
      World.scene = this;
      this.field.resetStepCount();
      close();
    } else if (end == 2) {
      Game.changeScene(0, false);
    }
  }

  void paint()
  {
    MapView.instance.paintScreen();
    if (this.battle != null) {
      this.battle.paint();
      return;
    }
    if (this.screen == null) {
      int[] view = new int[2];
      MapView.instance.getCameraOffset(view);
      Game.session.updateSprites();
      Game.session.drawSprites(Game.graphics, view[0], view[1], false);
      MapView.instance.paintObjectsLayer();
      Layout.setTarget(Game.graphics);
      this.field.drawOverlay();
      GameCanvas.dialogue.render();
      int dark = Game.session.fadeLevel();
      if (dark > 0) {
        // a teleport fade closes the view from the top and the bottom, and opens it again
        Game.graphics.setColor(0);
        Game.graphics.fillRect(0, 0, 360, 270 * dark / 100);
        Game.graphics.fillRect(0, 540 - 270 * dark / 100, 360, 270 * dark / 100);
        MapView.instance.invalidate(MapView.screenBounds);
      }
    } else if (this.screen instanceof MenuScreen) {
      ((MenuScreen) this.screen).draw();
    } else if (this.screen instanceof TradeScreen) {
      ((TradeScreen) this.screen).render();
    } else if (this.screen instanceof InventoryScreen) {
      ((InventoryScreen) this.screen).render();
      ((InventoryScreen) this.screen).refreshCursor();
    } else {
      ((CollectionScreen) this.screen).paint();
      // its detail view leaves the clip narrowed; the buttons lie outside it
      Game.resetClip();
      ((CollectionScreen) this.screen).paintButtons();
    }
  }

  /** Freezes the field behind a screen and hands it the request channel. */
  private void open(Screen s)
  {
    MapView.instance.setState(1, -1);
    this.field.setMode(1);
    MapView.instance.invalidate(MapView.screenBounds);
    s.audio = this;
    this.screen = s;
    this.mode = 1;
  }

  private void close()
  {
    if (this.screen instanceof MenuScreen) {
      ((MenuScreen) this.screen).release();
    } else if (this.screen instanceof TradeScreen) {
      ((TradeScreen) this.screen).release();
    } else if (this.screen instanceof InventoryScreen) {
      ((InventoryScreen) this.screen).releaseItems();
    }
    this.screen = null;
    this.mode = 0;
    MapView.instance.setState(0, 0);
    this.field.setMode(0);
    flush();
  }
}
