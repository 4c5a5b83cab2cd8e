import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The player's game state, Game.session: the shared Layouts, the sound, the field's buffers and
 * sprite list, and what a save holds (the map and the place, the gold, the items and equipment,
 * the shop tiers, the quest, the map and chest flags, and the party, whose values live in
 * ByteReader's party slots).
 *
 * A save record ("SaveData", one record per slot) is big-endian:
 * <pre>
 *   0  'S'                      13  u16 quest number
 *   1  u8 version (1)           15  u8 player id
 *   2  u8 map id                16  s16 chosen item (-1: none)
 *   3  s16 x, 5 s16 y: pixels;  18  s8 first, 19 s8 second marked travel entry (-1: none)
 *      x -1: at entrance 0      20  u16 walk notice code, 22 u16 its steps left
 *   7  u32 gold                 24  u8 Session.hintFlags, 25 u8 abilities (isSideUnlocked bits)
 *  11  u8 item shop tier        26  s16 side-quest chest row (-1: none)
 *  12  u8 equipment shop tier
 *  28  u16 n, n x u8 item counts (by item id); u16 m, m x u8 equipment counts (by equipment row);
 *      30 x u8 equipped rows (character c, slot s at 6c + s; 255: none);
 *      bit sets in u32 words (bit i is bit i & 31 of word i >> 5): 8 words chests opened (chest item
 *      id), 2 words maps visited (map id), 256 words doors opened, 256 words treasure chests holding
 *      something, 256 words treasure chests opened (these three: map id * 128 + event row), 256 words
 *      quest flags (quest number * 64 + event);
 *      party slots 0..4: u8 level, u32 EXP counter, 13 x s16 stats.
 * </pre>
 * After loadSave and prepare, getResult() gives where the game goes on: an int[] {map id,
 * entrance index (-1 when x, y place the player), x, y}. After newGame() it is {start map, 0, -1, -1}.
 */
public final class Session
{
  /** "Tips seen" bits; bit 1 is the shop tip (MenuScreen keeps bit 0 in its own field). Saved. */
  static int hintFlags;

  /** Offsets in a save record, read by GameScreen's slot summaries. */
  static final int SAVE_MAP = 2;
  static final int SAVE_GOLD = 7;

  private static final int VERSION = 1;
  private static final int MAX_COUNT = 99;
  private static final int MAX_GOLD = 9999999;
  private static final int TOP_TIER = 2;
  private static final int MAP_SLOTS = 64;
  private static final int ROWS = 128;
  private static final int QUESTS = 128;
  private static final int QUEST_FLAGS = 64;
  private static final int CHARACTERS = 5;
  private static final int EQUIP_SLOTS = 6;
  private static final int FADE_TICKS = 10;
  private static final int FIRST_QUEST = 100;
  /** Flag 5 of quest 100 lets random encounters happen. */
  private static final int ENCOUNTER_FLAG = 5;
  private static final int START_MAP = 1;
  /** The key item that opens locked doors (type-8 events). */
  private static final int DOOR_KEY = 5;
  private static final int START_GOLD = 500;
  /** The bag of a new game: item id, count. */
  private static final int[] START_ITEMS = { 0, 3, 1, 2, 143, 3, 144, 1, 160, 1, 300, 1 };
  /** The equipment of a new game: equipment row, count. */
  private static final int[] START_EQUIPMENT = { 0, 1, 40, 1 };
  /** Party stat ids (ByteReader): HP, max HP, MP, max MP, attack, defense. */
  private static final int HP = 1;
  private static final int MAX_HP = 2;
  private static final int MP = 3;
  private static final int MAX_MP = 4;
  private static final int ATTACK = 5;
  private static final int DEFENSE = 6;
  private static final int STATS = 13;

  private Layout ui;
  private Layout portraits;
  private byte[] playerData;
  private final Layout[] layouts = new Layout[16];

  private Player player;
  private boolean music;

  private Image backImage;
  private Image overlayImage;
  private Graphics backGraphics;
  private Graphics overlayGraphics;
  private AnimatedSprite[] sprites = new AnimatedSprite[32];
  private int spriteCount;
  private boolean fading;
  private boolean fadeOut;
  private int fadeStart;
  private final byte[] components = new byte[3];

  /** The "SaveData" record this game is written to (0..2). */
  int saveSlot;
  private int mapId;
  private int entrance;
  private int posX;
  private int posY;
  private int gold;
  private int playerTier;
  private int shopTier;
  private int questNo;
  /** The quest the next newGame() starts with, on its map; -1: quest 100 in the town. */
  private int startQuestNo = -1;
  private int playerId;
  /** The item chosen in the inventory screen (Inventory.selectedItem), -1 for none. */
  int selectedItem = -1;
  private int firstSlot;
  private int secondSlot;
  private int noticeCode;
  private int noticeSteps;
  private int abilities;
  private int subQuestRow;
  private int[] counts;
  private int[] equipCounts;
  private int[] equipped;
  private int[] openedItems;
  private int[] visited;
  private int[] consumed;
  private int[] armed;
  private int[] opened;
  private int[] questFlags;

  // ---- Layouts ----

  /** The UI Layout /UI, shared by every screen; loaded on first use. */
  Layout getLayout()
  {
    if (this.ui == null) {
      this.ui = new Layout();
      this.ui.load(ByteReader.readResource("/UI"), 0);
    }
    return this.ui;
  }

  /** The portraits /PT: frames 0..19 the speakers, character id + 20 the party. */
  Layout getPortraits()
  {
    if (this.portraits == null) {
      this.portraits = new Layout();
      this.portraits.load(ByteReader.readResource("/PT"), 0);
    }
    return this.portraits;
  }

  /** The bytes of the player Layout /PL. */
  byte[] getData()
  {
    if (this.playerData == null) {
      this.playerData = ByteReader.readResource("/PL");
    }
    return this.playerData;
  }

  /** Layout n of the battle pack (ByteReader.archive), loaded once; null when the pack has no entry n. */
  Layout findLayout(int n)
  {
    if (n < 0 || n >= this.layouts.length) {
      return null;
    }
    if (this.layouts[n] == null) {
      byte[] data = ByteReader.readSection(ByteReader.archive, n);
      if (data == null) {
        return null;
      }
      this.layouts[n] = new Layout();
      this.layouts[n].load(data, 0);
    }
    return this.layouts[n];
  }

  // ---- sound ----

  /**
   * Plays the MIDI resource "/s" + id + ".mid", stopping the sound before it. Nothing plays while
   * music is off or the resource is missing, and a request for the sound that is playing now is
   * ignored.
   */
  void playSound(int id, boolean loop)
  {
    if (!this.music || (id == Game.currentSound && this.player != null && this.player.getState() == Player.STARTED)) {
      return;
    }
    stopAll();
    InputStream in = Session.class.getResourceAsStream("/s" + id + ".mid");
    if (in == null) {
      return;
    }
    try {
      this.player = Manager.createPlayer(in, "audio/midi");
      this.player.realize();
      this.player.prefetch();
      this.player.setLoopCount(loop ? -1 : 1);
      this.player.start();
      Game.currentSound = id;
    } catch (Exception e) {
      e.printStackTrace();
      stopAll();
    }
  }

  void stopSound(int id)
  {
    if (id == Game.currentSound) {
      stopAll();
    }
  }

  /** Stops and frees the one player. */
  void stopAll()
  {
    if (this.player != null) {
      try {
        this.player.stop();
      } catch (Exception e) {
        e.printStackTrace();
      }
      this.player.close();
      this.player = null;
    }
    Game.currentSound = -1;
  }

  /** Stops the current sound (one player plays at a time, so this is stopAll). */
  void reset()
  {
    stopAll();
  }

  void setMusic(boolean on)
  {
    this.music = on;
    if (!on) {
      stopAll();
    }
  }

  boolean isMusicOn()
  {
    return this.music;
  }

  // ---- input ----

  /**
   * Input is switched off only for the frame of a scene switch: the keys of this frame are dropped.
   * Switching it on needs nothing, as the next frame latches new keys.
   */
  void setInput(boolean on)
  {
    if (!on) {
      clearInput();
    }
  }

  /** Lets go of every key and the pointer, and forgets this frame's keys. */
  void clearInput()
  {
    GameCanvas.reset();
    Game.lastKey = 0;
    Game.repeated = 0;
  }

  // ---- new game, loading ----

  /** The state of a fresh game, sized from the tables; it takes the first empty slot, slot 0 when all hold a game. */
  void newGame()
  {
    this.saveSlot = 0;
    for (int i = 2; i >= 0; --i) {
      if (!Game.hasSaveData(ByteReader.loadRecord("SaveData", i))) {
        this.saveSlot = i;
      }
    }
    this.mapId = this.startQuestNo < 0 ? START_MAP : GameCanvas.questTable.getMap(this.startQuestNo);
    this.entrance = 0;
    this.posX = -1;
    this.posY = -1;
    this.gold = START_GOLD;
    this.playerTier = 0;
    this.shopTier = 0;
    this.questNo = this.startQuestNo < 0 ? FIRST_QUEST : this.startQuestNo;
    this.startQuestNo = -1;
    this.playerId = 0;
    this.selectedItem = -1;
    this.firstSlot = 0;
    this.secondSlot = 1;
    this.noticeCode = 0;
    this.noticeSteps = 0;
    this.abilities = 7;
    this.subQuestRow = -1;
    this.counts = new int[Math.max(Game.items.names.count(), Game.playerItems.prices.length)];
    this.equipCounts = new int[Game.equipment.prices.length];
    this.equipped = new int[CHARACTERS * EQUIP_SLOTS];
    ByteReader.fillInts(this.equipped, 0, this.equipped.length, 255);
    this.openedItems = new int[8];
    this.visited = new int[MAP_SLOTS / 32];
    this.consumed = new int[MAP_SLOTS * ROWS / 32];
    this.armed = new int[MAP_SLOTS * ROWS / 32];
    this.opened = new int[MAP_SLOTS * ROWS / 32];
    this.questFlags = new int[QUESTS * QUEST_FLAGS / 32];
    setBit(this.questFlags, questBit(FIRST_QUEST, ENCOUNTER_FLAG));
    for (int i = 0; i < START_ITEMS.length; i += 2) {
      this.counts[START_ITEMS[i]] = START_ITEMS[i + 1];
    }
    for (int i = 0; i < START_EQUIPMENT.length; i += 2) {
      this.equipCounts[START_EQUIPMENT[i]] = START_EQUIPMENT[i + 1];
    }
    ByteReader.seedParty();
    prepare();
  }

  /** Reads a save record (format at the top); a damaged record leaves a new game. */
  void loadSave(byte[] data)
  {
    newGame();
    try {
      this.mapId = ByteReader.readByte(data, SAVE_MAP);
      this.posX = ByteReader.readShort(data, 3);
      this.posY = ByteReader.readShort(data, 5);
      this.entrance = this.posX < 0 ? 0 : -1;
      this.gold = ByteReader.readInt(data, SAVE_GOLD);
      this.playerTier = ByteReader.readByte(data, 11);
      this.shopTier = ByteReader.readByte(data, 12);
      this.questNo = ByteReader.readShort(data, 13) & 0xFFFF;
      this.playerId = ByteReader.readByte(data, 15);
      this.selectedItem = ByteReader.readShort(data, 16);
      this.firstSlot = data[18];
      this.secondSlot = data[19];
      this.noticeCode = ByteReader.readShort(data, 20) & 0xFFFF;
      this.noticeSteps = ByteReader.readShort(data, 22) & 0xFFFF;
      hintFlags = ByteReader.readByte(data, 24);
      this.abilities = ByteReader.readByte(data, 25);
      this.subQuestRow = ByteReader.readShort(data, 26);
      int off = readBytes(data, 28, this.counts);
      off = readBytes(data, off, this.equipCounts);
      for (int i = 0; i < this.equipped.length; ++i) {
        this.equipped[i] = ByteReader.readByte(data, off++);
      }
      off = readWords(data, off, this.openedItems);
      off = readWords(data, off, this.visited);
      off = readWords(data, off, this.consumed);
      off = readWords(data, off, this.armed);
      off = readWords(data, off, this.opened);
      off = readWords(data, off, this.questFlags);
      for (int slot = 0; slot < CHARACTERS; ++slot) {
        ByteReader.setLevel(slot, ByteReader.readByte(data, off));
        ByteReader.setExp(slot, ByteReader.readInt(data, off + 1));
        off += 5;
        for (int s = 0; s < STATS; ++s, off += 2) {
          ByteReader.setStat(slot, s, ByteReader.readShort(data, off));
        }
      }
    } catch (RuntimeException e) {
      e.printStackTrace();
      newGame();
    }
  }

  /** u16 n, then n counts; the first ones that fit go into to. Returns the offset after them. */
  private static int readBytes(byte[] data, int off, int[] to)
  {
    int n = ByteReader.readShort(data, off) & 0xFFFF;
    off += 2;
    for (int i = 0; i < n; ++i) {
      if (i < to.length) {
        to[i] = ByteReader.readByte(data, off + i);
      }
    }
    return off + n;
  }

  private static int readWords(byte[] data, int off, int[] to)
  {
    for (int i = 0; i < to.length; ++i, off += 4) {
      to[i] = ByteReader.readInt(data, off);
    }
    return off;
  }

  /** Writes the game into its slot (format at the top), the player standing where FieldState.player is. */
  void save()
  {
    int[] at = new int[2];
    FieldState.player.getPosition(at);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    try {
      out.writeByte('S');
      out.writeByte(VERSION);
      out.writeByte(this.mapId);
      out.writeShort(at[0]);
      out.writeShort(at[1]);
      out.writeInt(this.gold);
      out.writeByte(this.playerTier);
      out.writeByte(this.shopTier);
      out.writeShort(this.questNo);
      out.writeByte(this.playerId);
      out.writeShort(this.selectedItem);
      out.writeByte(this.firstSlot);
      out.writeByte(this.secondSlot);
      out.writeShort(this.noticeCode);
      out.writeShort(this.noticeSteps);
      out.writeByte(hintFlags);
      out.writeByte(this.abilities);
      out.writeShort(this.subQuestRow);
      writeBytes(out, this.counts);
      writeBytes(out, this.equipCounts);
      for (int i = 0; i < this.equipped.length; ++i) {
        out.writeByte(this.equipped[i]);
      }
      writeWords(out, this.openedItems);
      writeWords(out, this.visited);
      writeWords(out, this.consumed);
      writeWords(out, this.armed);
      writeWords(out, this.opened);
      writeWords(out, this.questFlags);
      for (int slot = 0; slot < CHARACTERS; ++slot) {
        out.writeByte(ByteReader.getLevel(slot));
        out.writeInt(ByteReader.getExp(slot));
        for (int s = 0; s < STATS; ++s) {
          out.writeShort(ByteReader.getStat(slot, s));
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    ByteReader.saveRecord("SaveData", this.saveSlot, bytes.toByteArray());
  }

  private static void writeBytes(DataOutputStream out, int[] from) throws IOException
  {
    out.writeShort(from.length);
    for (int i = 0; i < from.length; ++i) {
      out.writeByte(from[i]);
    }
  }

  private static void writeWords(DataOutputStream out, int[] from) throws IOException
  {
    for (int i = 0; i < from.length; ++i) {
      out.writeInt(from[i]);
    }
  }

  /** Set-up after a load or a new game: the field starts with no sprites and no fade. */
  void prepare()
  {
    ByteReader.fillObjects(this.sprites, 0, this.spriteCount, null);
    this.spriteCount = 0;
    this.fading = false;
  }

  /** {map id, entrance index or -1, x, y}: where the game loaded (or started) goes on. */
  Object getResult()
  {
    return new int[] { this.mapId, this.entrance, this.posX, this.posY };
  }

  /**
   * Chooses the quest a game plays. With now false (the title's debug list) the next newGame()
   * starts on it; with now true the running game switches to it at once.
   */
  void startQuest(boolean now, int questId)
  {
    if (now) {
      this.questNo = questId;
    } else {
      this.startQuestNo = questId;
    }
  }

  // ---- the travel entries (MenuScreen) and the inventory screen ----

  /** The first marked entry of Game.inventory, or -1. */
  int getFirstSlot()
  {
    return this.firstSlot;
  }

  int getSecondSlot()
  {
    return this.secondSlot;
  }

  /** The chosen item counts as equipped. */
  boolean isEquipped(int id)
  {
    return id >= 0 && id == this.selectedItem;
  }

  /** An item can be used when it is equipped by use (kind 1) or has a walking effect. */
  boolean isUsable(int id)
  {
    return Game.items.getKind(id) == 1 || Game.items.getEffect(id) != 0;
  }

  void selectItem(int id)
  {
    this.selectedItem = id;
  }

  /** Items of kind 0 are used up one at a time; the others stay. */
  void consumeItem(int id)
  {
    if (Game.items.getKind(id) == 0 && getPlayerCount(id) > 0) {
      --this.counts[id];
      if (this.counts[id] == 0 && this.selectedItem == id) {
        this.selectedItem = -1;
      }
    }
  }

  /**
   * Starts a walking effect: 0 is none, else (code << 16) | steps. The code is the walk notice the
   * field shows when the steps have run out; while it runs, bit 0x8000 keeps encounters away.
   */
  void applyEffect(int effect)
  {
    if (effect != 0) {
      this.noticeCode = effect >>> 16;
      this.noticeSteps = effect & 0xFFFF;
    }
  }

  /** When the inventory screen closes, a used item of kind 0 is no longer the chosen one. */
  void releaseItem(int id)
  {
    if (id == this.selectedItem && Game.items.getKind(id) == 0) {
      this.selectedItem = -1;
    }
  }

  // ---- the bag ----

  /** How many of item id the player holds (0..99). */
  int getPlayerCount(int id)
  {
    return id >= 0 && id < this.counts.length ? this.counts[id] : 0;
  }

  void setPlayerCount(int id, int n)
  {
    if (id >= 0 && id < this.counts.length) {
      this.counts[id] = Math.max(0, Math.min(MAX_COUNT, n));
    }
  }

  /**
   * Adds n of item id; false when they do not fit (the bag keeps at most 99 of an item). A gold
   * pouch adds its price to the wallet instead.
   */
  boolean addItem(int id, int n)
  {
    if (id < 0 || id >= this.counts.length) {
      return false;
    }
    if (id < Game.playerItems.prices.length && Game.playerItems.hasFlag(id, 64)) {
      addGold(Game.playerItems.price(id) * n);
      return true;
    }
    if (this.counts[id] + n > MAX_COUNT) {
      return false;
    }
    this.counts[id] += n;
    return true;
  }

  boolean hasItem(int id)
  {
    return getPlayerCount(id) > 0;
  }

  /** The number of bag items the item shop sells at its tier (the tiers rise with the id). */
  int getStockCount()
  {
    int n = 0;
    for (int i = 0; i < Game.playerItems.tiers.length; ++i) {
      if (Game.playerItems.tiers[i] <= this.playerTier) {
        ++n;
      }
    }
    return n;
  }

  // ---- the shops ----

  /** The party rows: the filled party slots (they fill from slot 0). */
  int getMemberCount()
  {
    int n = 0;
    for (int slot = 0; slot < CHARACTERS; ++slot) {
      if (hasMember(slot)) {
        ++n;
      }
    }
    return n;
  }

  /** How many of equipment row i the player holds. */
  int getEquipmentCount(int i)
  {
    return i >= 0 && i < this.equipCounts.length ? this.equipCounts[i] : 0;
  }

  /** The item shop sells bag item i at its tier; gold pouches are not for sale. */
  boolean isBuyable(int i)
  {
    return Game.playerItems.tiers[i] <= this.playerTier && !Game.playerItems.hasFlag(i, 64);
  }

  /** The equipment shop sells equipment i: a premium shop up to its tier, a plain one tier 0. */
  boolean isTradable(int i, boolean premium)
  {
    return Game.equipment.tiers[i] <= (premium ? this.shopTier : 0);
  }

  /** The item shop crafts bag item i: it has components and its tier is reached. */
  boolean canCraftItem(int i)
  {
    return Game.playerItems.readComponents(i, this.components) > 0 && Game.playerItems.tiers[i] <= this.playerTier;
  }

  /** The equipment shop crafts equipment i. */
  boolean canCraftEquipment(int i)
  {
    return Game.equipment.readComponents(i, this.components) > 0 && Game.equipment.tiers[i] <= this.shopTier;
  }

  /** True when the item shop is at its top tier, so no upgrade is offered. */
  boolean isItemShopAtTop()
  {
    return this.playerTier >= TOP_TIER;
  }

  boolean isEquipmentShopAtTop()
  {
    return this.shopTier >= TOP_TIER;
  }

  /** 0 or 1 while an upgrade is offered. */
  int getPlayerTier()
  {
    return this.playerTier;
  }

  int getShopTier()
  {
    return this.shopTier;
  }

  void upgradePlayer()
  {
    this.playerTier = Math.min(TOP_TIER, this.playerTier + 1);
  }

  void upgradeShop()
  {
    this.shopTier = Math.min(TOP_TIER, this.shopTier + 1);
  }

  int getGold()
  {
    return this.gold;
  }

  void spendGold(int n)
  {
    this.gold = Math.max(0, this.gold - n);
  }

  void addGold(int n)
  {
    this.gold = Math.min(MAX_GOLD, this.gold + n);
  }

  /** Adds n of equipment row i. */
  void addEquipment(int i, int n)
  {
    if (i >= 0 && i < this.equipCounts.length) {
      this.equipCounts[i] = Math.min(MAX_COUNT, this.equipCounts[i] + n);
    }
  }

  /** Removes n of bag item i. */
  void removeItems(int i, int n)
  {
    setPlayerCount(i, getPlayerCount(i) - n);
  }

  /** Removes n of equipment row i. */
  void removeEquipment(int i, int n)
  {
    if (i >= 0 && i < this.equipCounts.length) {
      this.equipCounts[i] = Math.max(0, this.equipCounts[i] - n);
    }
  }

  /** Grants the bag item just crafted. */
  void grantCraftedItem(int item)
  {
    setPlayerCount(item, getPlayerCount(item) + 1);
  }

  /** Base attack of the member in party slot member. */
  int getAttack(int member)
  {
    return hasMember(member) ? ByteReader.getStat(member, ATTACK) : 0;
  }

  /** Base defense of the member in party slot member. */
  int getDefense(int member)
  {
    return hasMember(member) ? ByteReader.getStat(member, DEFENSE) : 0;
  }

  /** The equipment row worn in slot (the category 0..5) by the member of party slot member; 255 for none. */
  int getEquip(int member, int slot)
  {
    int charId = ByteReader.getCharId(member);
    return charId < 0 ? 255 : this.equipped[charId * EQUIP_SLOTS + slot];
  }

  // ---- the field: buffers and sprites ----

  /** The field's back buffer (396 x 576), made on first use. */
  Image getBackImage()
  {
    if (this.backImage == null) {
      this.backImage = Image.createImage(396, 576);
      this.backGraphics = this.backImage.getGraphics();
    }
    return this.backImage;
  }

  /** The back buffer's Graphics, with the clip reset to the whole buffer. */
  Graphics getBackGraphics()
  {
    getBackImage();
    this.backGraphics.setClip(0, 0, 396, 576);
    return this.backGraphics;
  }

  /** The field's second buffer, separate from the back buffer. */
  Image getOverlayImage()
  {
    if (this.overlayImage == null) {
      this.overlayImage = Image.createImage(396, 576);
      this.overlayGraphics = this.overlayImage.getGraphics();
    }
    return this.overlayImage;
  }

  Graphics getOverlayGraphics()
  {
    getOverlayImage();
    this.overlayGraphics.setClip(0, 0, 396, 576);
    return this.overlayGraphics;
  }

  /** A sprite already listed is not added twice. */
  void addSprite(AnimatedSprite s)
  {
    if (s != null && indexOf(s) < 0) {
      if (this.spriteCount == this.sprites.length) {
        AnimatedSprite[] more = new AnimatedSprite[2 * this.spriteCount];
        System.arraycopy(this.sprites, 0, more, 0, this.spriteCount);
        this.sprites = more;
      }
      this.sprites[this.spriteCount++] = s;
    }
  }

  private int indexOf(AnimatedSprite s)
  {
    for (int i = 0; i < this.spriteCount; ++i) {
      if (this.sprites[i] == s) {
        return i;
      }
    }
    return -1;
  }

  /** Absent and null sprites are ignored. */
  void removeSprite(AnimatedSprite s)
  {
    int i = indexOf(s);
    if (i >= 0) {
      System.arraycopy(this.sprites, i + 1, this.sprites, i, --this.spriteCount - i);
      this.sprites[this.spriteCount] = null;
    }
  }

  /** Orders the sprites by y, so lower ones draw over higher ones. */
  void updateSprites()
  {
    Game.sortObjects(this.sprites, 0, this.spriteCount - 1);
  }

  void drawSprites(Graphics g, int ox, int oy, boolean intoBuffer)
  {
    for (int i = 0; i < this.spriteCount; ++i) {
      this.sprites[i].drawIfHit(g, ox, oy, intoBuffer);
    }
  }

  // ---- the field: player, map and flags ----

  int getPlayerId()
  {
    return this.playerId;
  }

  /** The player holds at least one of item id. */
  boolean hasKeyItem(int id)
  {
    return getPlayerCount(id) > 0;
  }

  /** The map id of the current player's side quest (Game.playerTable). */
  int getCurrentMapSlot()
  {
    return Game.playerTable.getMapSlot(this.playerId);
  }

  /** The map was loaded before, so its treasure chests were set up. */
  boolean isSlotDone(int slot)
  {
    return testBit(this.visited, slot);
  }

  /** The side quest's chest is row of the quest map. */
  void markTreasure(int row)
  {
    this.subQuestRow = row;
  }

  /** The side quest's chest row, -1 for none. */
  int getSubQuestTarget()
  {
    return this.subQuestRow;
  }

  /** An event of the current quest that is done no longer opens (the owner is checked by the map). */
  boolean isPortalLocked(int owner, int id)
  {
    return isDone(this.questNo, id);
  }

  /** The catalog kind of a chest's item; kind 2 needs the key item first. */
  int getItemKind(int itemId)
  {
    return Game.items.getKind(itemId);
  }

  /** The item a chest holds: the map stores its item id. */
  int getItemValue(int itemId)
  {
    return itemId;
  }

  /** A treasure chest holds gold: its value v picks gold pouch v (modulo their number) of the bag. */
  int getGoldValue(int value)
  {
    int pouches = 0;
    for (int i = 0; i < Game.playerItems.prices.length; ++i) {
      if (Game.playerItems.hasFlag(i, 64)) {
        ++pouches;
      }
    }
    int pick = pouches == 0 ? 0 : value % pouches;
    for (int i = 0; i < Game.playerItems.prices.length; ++i) {
      if (Game.playerItems.hasFlag(i, 64) && pick-- == 0) {
        return i;
      }
    }
    return -1;
  }

  /** The map with this id is loaded: it is the current map, and counts as visited. */
  void onMapLoaded(int slot)
  {
    this.mapId = slot;
    setBit(this.visited, slot);
  }

  /** n = 0 slides, 1 ledges (type 7), 2 type-9 moves, 3 doors; doors open once the door key is held. */
  boolean isSideUnlocked(int n)
  {
    return (this.abilities & (1 << n)) != 0 || n == 3 && hasKeyItem(DOOR_KEY);
  }

  void markItemOpened(int item)
  {
    setBit(this.openedItems, item);
  }

  boolean isOpenedItem(int item)
  {
    return testBit(this.openedItems, item);
  }

  /** A door (event type 8) was opened. */
  void markDoorOpened(int slot, int row)
  {
    setBit(this.consumed, cell(slot, row));
  }

  boolean isDoorOpened(int slot, int row)
  {
    return testBit(this.consumed, cell(slot, row));
  }

  /** A treasure chest (type 10) holds something. */
  void markChestFilled(int slot, int row)
  {
    setBit(this.armed, cell(slot, row));
  }

  boolean isChestFilled(int slot, int row)
  {
    return testBit(this.armed, cell(slot, row));
  }

  /** A treasure chest was opened. */
  void markTreasureOpened(int slot, int row)
  {
    setBit(this.opened, cell(slot, row));
  }

  boolean isTreasureOpened(int slot, int row)
  {
    return testBit(this.opened, cell(slot, row));
  }

  private static int cell(int slot, int row)
  {
    return slot >= 0 && slot < MAP_SLOTS && row >= 0 && row < ROWS ? slot * ROWS + row : -1;
  }

  private static int questBit(int quest, int id)
  {
    return quest >= 0 && quest < QUESTS && id >= 0 && id < QUEST_FLAGS ? quest * QUEST_FLAGS + id : -1;
  }

  private static boolean testBit(int[] bits, int i)
  {
    return i >= 0 && (i >> 5) < bits.length && (bits[i >> 5] & (1 << (i & 31))) != 0;
  }

  private static void setBit(int[] bits, int i)
  {
    if (i >= 0 && (i >> 5) < bits.length) {
      bits[i >> 5] |= 1 << (i & 31);
    }
  }

  /** The player has control: no teleport fade runs. */
  boolean hasControl()
  {
    return !isLocked();
  }

  /** A teleport fade (out, or back in) runs. */
  boolean isLocked()
  {
    return this.fading && Game.tickCounter - this.fadeStart < FADE_TICKS;
  }

  /**
   * Starts a fade of FADE_TICKS ticks: out (the player is then moved) or back in. The field asks
   * only for kind 2, the teleport; both directions hold the field alike.
   */
  void startFade(int kind, boolean out)
  {
    this.fading = true;
    this.fadeOut = out;
    this.fadeStart = Game.tickCounter;
  }

  /** How dark the field is, in percent: rising while fading out, falling while fading back in. */
  int fadeLevel()
  {
    if (!this.fading) {
      return 0;
    }
    int t = Math.min(Game.tickCounter - this.fadeStart, FADE_TICKS) * 100 / FADE_TICKS;
    return this.fadeOut ? t : 100 - t;
  }

  int getQuestNo()
  {
    return this.questNo;
  }

  /** Flag id (0..63) of quest number quest (0..127). */
  boolean isDone(int quest, int id)
  {
    return testBit(this.questFlags, questBit(quest, id));
  }

  void markDone(int quest, int id)
  {
    setBit(this.questFlags, questBit(quest, id));
  }

  /** The pending walk notice code, 0 for none. */
  int getNoticeCode()
  {
    return this.noticeCode;
  }

  /** One step walked: the effect's steps run down, and the code is cleared when they run out. */
  void stepNotice()
  {
    if (this.noticeSteps > 1) {
      --this.noticeSteps;
      return;
    }
    this.noticeSteps = 0;
    this.noticeCode = 0;
  }

  /** A rest: every member's HP is refilled to v, at most to the member's maximum. */
  void refillHp(int v)
  {
    refill(HP, MAX_HP, v);
  }

  /** A rest: every member's MP is refilled to v, at most to the member's maximum. */
  void refillMp(int v)
  {
    refill(MP, MAX_MP, v);
  }

  private static void refill(int stat, int max, int v)
  {
    for (int slot = 0; slot < CHARACTERS; ++slot) {
      if (ByteReader.getCharId(slot) >= 0) {
        ByteReader.setStat(slot, stat, Math.min(v, ByteReader.getStat(slot, max)));
      }
    }
  }

  // ---- the party (its values are ByteReader's party slots) ----

  /** Party slot i (0..4) holds a character. */
  boolean hasMember(int i)
  {
    return ByteReader.getCharId(i) >= 0;
  }

  /** The EXP counter a character needs for its next level: 10 * level * (level + 1). */
  int getLimit(int charId)
  {
    int level = 1;
    for (int slot = 0; slot < CHARACTERS; ++slot) {
      if (ByteReader.getCharId(slot) == charId) {
        level = ByteReader.getLevel(slot);
      }
    }
    return 10 * level * (level + 1);
  }
}
