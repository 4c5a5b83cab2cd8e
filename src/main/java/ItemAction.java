/**
 * A field monster or NPC, made from a type-14 map event: its key names its Layout (an entry of
 * /TVC). It wanders a few steps at a time where MapView.checkWalkable allows, and talks when the
 * player confirms next to it (two dialogue lines, 40 + 2 * key and the one after, in turn).
 */
public final class ItemAction
{
  private static final int TALK_LINES = 40;
  /** A speaker id of 40 or more shows neither a face nor a name plate. */
  private static final int NO_SPEAKER = 40;
  private static final int[][] STEPS = { { 0, 1 }, { -1, 0 }, { 0, -1 }, { 1, 0 } };
  /** Which of the two talk lines comes next; select resets it before another text. */
  private static int choice;

  MapView map;
  final AnimatedSprite sprite;
  private final int key;
  private final Layout layout;
  private final int[] position = new int[2];
  private boolean paused;
  private int direction = 4;
  private int stepsLeft;

  static void select(int index)
  {
    choice = index;
  }

  /**
   * Writes for each of the n monster ids the key of its Layout, or -1 when /TVC holds none for
   * it; returns how many monsters have a key.
   */
  static int resolveKeys(int[] ids, int[] keysOut, int n)
  {
    byte[] tvc = MapView.instance.getTvcData();
    int count = 0;
    for (int i = 0; i < n; ++i) {
      keysOut[i] = ByteReader.readSection(tvc, ids[i]) != null ? ids[i] : -1;
      if (keysOut[i] >= 0) {
        ++count;
      }
    }
    return count;
  }

  ItemAction(int key, int x, int y, Layout shared)
  {
    this.key = key;
    if (shared == null) {
      shared = new Layout();
      shared.load(ByteReader.readSection(MapView.instance.getTvcData(), key), 0);
    }
    this.layout = shared;
    this.position[0] = x;
    this.position[1] = y;
    this.sprite = new AnimatedSprite(shared, x, y);
    this.sprite.setAnimIfChanged(0);
    this.sprite.computeBounds();
  }

  /** Its Layout, if it was loaded for key. */
  Layout find(int key)
  {
    return this.key == key ? this.layout : null;
  }

  void getPosition(int[] out)
  {
    out[0] = this.position[0];
    out[1] = this.position[1];
  }

  void setPaused(boolean paused)
  {
    this.paused = paused;
  }

  /**
   * Walks for the given number of ticks, one pixel a tick, turning now and then; returns whether
   * it moved. The bounds it leaves and enters are marked for redrawing.
   */
  boolean tryStep(int ticks)
  {
    if (this.paused || ticks <= 0) {
      return false;
    }
    boolean moved = false;
    this.map.invalidateWorld(this.sprite.bounds);
    for (int t = 0; t < ticks; ++t) {
      if (this.stepsLeft <= 0) {
        this.direction = ByteReader.randomInt(5);
        this.stepsLeft = 18 + ByteReader.randomInt(19);
      }
      --this.stepsLeft;
      if (this.direction < 4) {
        int x = this.position[0] + STEPS[this.direction][0];
        int y = this.position[1] + STEPS[this.direction][1];
        if (this.map.checkWalkable(x, y) == 0) {
          this.position[0] = x;
          this.position[1] = y;
          moved = true;
        } else {
          this.stepsLeft = 0;
        }
      }
    }
    this.sprite.setAnimIfChanged(moved ? 1 : 0);
    if (this.direction == 3) {
      this.sprite.addDrawFlags(1);
    } else if (this.direction == 1) {
      this.sprite.clearDrawFlags(1);
    }
    this.sprite.setPositionFrom(this.position);
    this.sprite.advanceFrame();
    this.sprite.computeBounds();
    this.map.invalidateWorld(this.sprite.bounds);
    return moved;
  }

  /** Talks: shows its next line in the dialogue box. */
  void execute()
  {
    GameCanvas.dialogue.queueText(TALK_LINES + 2 * this.key + choice, NO_SPEAKER, 0, true);
    choice = 1 - choice;
  }
}
