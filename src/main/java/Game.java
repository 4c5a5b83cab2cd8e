import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The static hub: the screen image and its Graphics (translated 47 px down, so the header strip
 * is y -47..0, the play area 0..540 and the soft-key bar 540..593), the keys of this frame, the
 * shared tables, and the current screen or scene.
 */
public final class Game
{
  static Image screen;
  static Graphics graphics;

  /** Keys newly pressed this frame; the same plus auto-repeat; see GameCanvas for the bits. */
  static int lastKey;
  static int repeated;
  /** While above 0 (a few frames after a resume), prompts force their safe row. */
  static int busyCount;
  static int tickCounter;
  static boolean cheatActivated;
  static boolean softLeft;
  static boolean softRight;
  static boolean started;
  static int currentSound = -1;
  static boolean showHint;

  /** The player's game state. */
  static Session session;

  static TextDialog text;
  static HudPanel hud;
  static Layout icons;
  static TextMeasure textWriter;

  static ItemCatalog items;
  static GoodsTable playerItems;
  static GoodsTable equipment;
  static SkillTable skills;
  static SkillTable battleItems;
  static PlayerTable playerTable;
  static MonsterPool monsters;
  static ActionNames names;
  static Inventory inventory;

  /** Per-cell state of TextDialog.drawBlinkingChars and drawShakingChars. */
  static int[] cellFlags = new int[16];
  static int[] cellCounters = new int[16];
  static int shakeX;
  static int shakeDir;

  /** Resources preloaded behind the intro and the loading bar. */
  static String[] pageNames = {
    "MM", "UI", "IC", "MB", "MC", "MOJ", "TVC", "PL", "PT", "SC201",
    "map0", "map1", "map2", "map3", "map4", "map5", "map6", "map7", "map8", "sound.mid"
  };
  /** A bestiary Layout file for enemy 210; char 5 is set before use. */
  static char[] pathBuffer = "/SC21x".toCharArray();

  /** The current screen: a SaveMenuScreen, or the in-game scene. */
  private static Object current;
  /** A scene change asked for during this frame's update: -1 none, else the scene. */
  private static int nextScene = -1;
  private static boolean nextFresh;

  /** Builds everything the title screen needs, then opens it (mode 0: the whole intro). */
  static void start()
  {
    screen = Image.createImage(360, 640);
    graphics = screen.getGraphics();
    graphics.translate(0, 47);
    Layout.setTarget(graphics);
    session = new Session();
    textWriter = new TextMeasure();
    text = new TextDialog();
    text.loadText(ByteReader.readResource("/UT"));
    icons = new Layout();
    icons.load(ByteReader.readResource("/IC"), 0);
    hud = new HudPanel();
    hud.painter = session.getLayout();
    hud.metrics = session.getLayout();
    hud.setTitle(-1, 0);
    items = new ItemCatalog();
    playerItems = new GoodsTable(0);
    equipment = new GoodsTable(1);
    skills = new SkillTable(0);
    battleItems = new SkillTable(1);
    playerTable = new PlayerTable();
    monsters = new MonsterPool();
    names = new ActionNames();
    inventory = new Inventory();
    GameCanvas.dialogue = new TextDialog();
    GameCanvas.dialogue.init();
    GameCanvas.questTable = new QuestTable();
    current = new SaveMenuScreen(0);
  }

  /** One frame of the current screen: update, then paint into the screen image. */
  static void tick()
  {
    resetClip();
    Layout.setTarget(graphics);
    if (current instanceof SaveMenuScreen) {
      SaveMenuScreen s = (SaveMenuScreen) current;
      s.update();
      if (nextScene >= 0) {
        enterScene();
      }
      resetClip();
      Layout.setTarget(graphics);
      if (current == s) {
        s.paint();
      }
    } else {
      updateGame();
      if (nextScene >= 0) {
        enterScene();
      }
      resetClip();
      Layout.setTarget(graphics);
      paintGame();
    }
    resetClip();
    Layout.setTarget(graphics);
    hud.draw();
  }

  static void resetClip()
  {
    graphics.setClip(0, -47, 360, 640);
  }

  /**
   * Scene 1 is the game: once the frame's update is over, the current screen is released and the
   * in-game scene takes over. Any other scene is the title again (after a lost battle).
   */
  static void changeScene(int scene, boolean fresh)
  {
    nextScene = scene;
    nextFresh = fresh;
  }

  private static void enterScene()
  {
    int scene = nextScene;
    boolean fresh = nextFresh;
    nextScene = -1;
    if (current instanceof SaveMenuScreen) {
      ((SaveMenuScreen) current).release();
    }
    if (scene == 1) {
      if (fresh) {
        session.newGame();
      }
      current = new Audio(fresh ? (int[]) session.getResult() : Helper.start);
    } else {
      World.scene = null;
      current = new SaveMenuScreen(1);
    }
  }

  static void updateGame()
  {
    if (current instanceof Audio) {
      ((Audio) current).update();
    } else {
      GloftNNJA.midlet.exit();
    }
  }

  static void paintGame()
  {
    if (current instanceof Audio) {
      ((Audio) current).paint();
    }
  }

  /** A record of the "SaveData" store holds a save. */
  static boolean hasSaveData(byte[] data)
  {
    return data != null && data.length > 1 && data[0] == 'S';
  }

  static boolean isKeyItem(int itemId)
  {
    return items.getKind(itemId) == 2;
  }

  static boolean isItemHidden(int itemId)
  {
    return items.getKind(itemId) == 3;
  }

  /** count tabs of w x h from (x, y), tab i labelled with text base + ids[i], selected lit. */
  static void drawTabs(int count, int selected, int base, int[] ids, int x, int y, int w, int h)
  {
    for (int i = 0; i < count; ++i) {
      if (i == selected) {
        drawSelectedTab(graphics, x + i * w, y, w, h);
      } else {
        drawTab(graphics, x + i * w, y, w, h);
      }
      text.drawLine(base + ids[i], x + i * w + w / 2, y + h / 2 - 8, i == selected ? 1 : 0, 1);
    }
  }

  static void drawTab(Graphics g, int x, int y, int w, int h)
  {
    Blink.draw(g, x, y, w, h, false);
  }

  static void drawSelectedTab(Graphics g, int x, int y, int w, int h)
  {
    Blink.draw(g, x, y, w, h, true);
  }

  /** Sorts a[from..to] by y (insertion sort); an empty range is left as it is. */
  static void sortObjects(AnimatedSprite[] a, int from, int to)
  {
    for (int i = from + 1; i <= to; ++i) {
      AnimatedSprite s = a[i];
      int j = i - 1;
      while (j >= from && a[j].getPosY() > s.getPosY()) {
        a[j + 1] = a[j];
        --j;
      }
      a[j + 1] = s;
    }
  }
}
