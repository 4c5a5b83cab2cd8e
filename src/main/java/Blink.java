import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Touch areas and blink timing. Screens register their widgets while painting: a list widget
 * (whose cells are placed by layoutGrid, addArea or layoutRow) or a button. A widget that was
 * registered in the last painted frame stays alive and its registration returns -1; otherwise it
 * gets a new id. A widget that a paint registers once, after a list that was new in that paint,
 * stays alive with that list until reset or release: screens register their buttons so, beside
 * a list they register every paint. A tap on an area calls the owner's setter for the area's
 * callback id with the cell index, then injects the area's key into the canvas.
 */
public class Blink
{
  /** The canvas, which takes injected key presses. */
  static GameCanvas canvas;
  /** Rises once a frame; highlights flash on timer % 20 >= 10. */
  static int timer;
  static boolean pending;
  static int phase;

  /** Frame number of the paint that registers areas now. */
  private static int frame;
  private static int sequence;
  private static final Vector live = new Vector();

  /** Pointer state in translated coordinates, written by the canvas. */
  private static boolean down;
  private static int pointerX;
  private static int pointerY;
  private static boolean tapped;
  private static int tapX;
  private static int tapY;
  private static Blink heldOwner;
  private static int[] heldWidget;
  private static int heldCell = -1;
  private static boolean injecting;

  private final Object owner;
  private final Vector widgets = new Vector();
  private int nextId;
  /** The last list that got a new id, and the frame it got it in. */
  private int list = -1;
  private int listFrame = -1;
  /** Id of the last widget registered. */
  int index = -1;

  // A widget: args, then id, last frame seen, paint order, blink id, press callback, release
  // callback, key index, the list it was registered after (or -1), registered again (1) or not;
  // then the cells as x, y, w, h.
  private static final int ID = 0;
  private static final int SEEN = 1;
  private static final int ORDER = 2;
  private static final int BLINK = 3;
  private static final int PRESS = 4;
  private static final int RELEASE = 5;
  private static final int KEY = 6;
  private static final int PARENT = 7;
  private static final int REPEATED = 8;

  Blink(Object owner)
  {
    this.owner = owner;
  }

  // ---- frame and pointer handling, driven by the canvas ----

  static void update()
  {
    ++timer;
  }

  /** Starts a new paint: widgets registered from now on belong to this frame. */
  static void nextFrame()
  {
    for (int i = live.size() - 1; i >= 0; --i) {
      Blink b = (Blink) live.elementAt(i);
      b.tick();
      if (b.widgets.isEmpty()) {
        live.removeElementAt(i);
      }
    }
    ++frame;
  }

  /**
   * A widget answers touches while a paint since frame since registered it, or, registered only
   * once, its list; the "tap to continue" area of a dialogue box while the box is shown.
   */
  private boolean isLive(Object[] widget, int since)
  {
    int[] info = (int[]) widget[1];
    Object[] list = info[REPEATED] == 0 && info[PARENT] >= 0 ? find(info[PARENT]) : null;
    return info[SEEN] >= since || list != null && ((int[]) list[1])[SEEN] >= since
        || ((int[]) widget[0])[0] == -2 && this.owner instanceof TextDialog && ((TextDialog) this.owner).hasActivity();
  }

  static boolean isInjecting()
  {
    return injecting;
  }

  /** A press at (x, y): the topmost live area there is held, and its press callback runs. */
  static void press(int x, int y)
  {
    down = true;
    pointerX = x;
    pointerY = y;
    heldOwner = null;
    heldWidget = null;
    heldCell = -1;
    int best = -1;
    for (int i = 0; i < live.size(); ++i) {
      Blink b = (Blink) live.elementAt(i);
      for (int w = 0; w < b.widgets.size(); ++w) {
        Object[] widget = (Object[]) b.widgets.elementAt(w);
        int[] info = (int[]) widget[1];
        if (!b.isLive(widget, frame) || info[ORDER] < best) {
          continue;
        }
        int cell = cellAt(widget, x, y);
        if (cell >= 0) {
          best = info[ORDER];
          heldOwner = b;
          heldWidget = info;
          heldCell = cell;
        }
      }
    }
    if (heldOwner != null) {
      heldOwner.call(heldWidget[PRESS], heldCell, false);
    }
  }

  static void drag(int x, int y)
  {
    pointerX = x;
    pointerY = y;
    if (heldOwner != null && !inCell(heldOwner.find(heldWidget[ID]), heldCell, x, y)) {
      heldOwner = null;
      heldWidget = null;
      heldCell = -1;
    }
  }

  /** A release: a tap. Released over the held area, its callback runs and its key is injected. */
  static void release(int x, int y)
  {
    drag(x, y);
    down = false;
    tapped = true;
    tapX = x;
    tapY = y;
    if (heldOwner != null) {
      Blink b = heldOwner;
      int[] info = heldWidget;
      int cell = heldCell;
      heldOwner = null;
      heldWidget = null;
      heldCell = -1;
      Object[] widget = b.find(info[ID]);
      if (widget != null && b.isLive(widget, frame)) {
        b.call(info[RELEASE], cell, true);
        inject(info[KEY]);
      }
    }
  }

  /** Ends the frame's tap: wasTapped and its kin answer for one update only. */
  static void clearTap()
  {
    tapped = false;
  }

  private static void inject(int key)
  {
    int code;
    if (key >= 0 && key <= 8) {
      code = 49 + key;
    } else if (key == 12) {
      code = -6;
    } else if (key == 13) {
      code = -7;
    } else {
      return;
    }
    injecting = true;
    canvas.keyPressed(code);
    canvas.keyReleased(code);
    injecting = false;
  }

  private void call(int callback, int cell, boolean released)
  {
    Object o = this.owner;
    switch (callback) {
    case 25:
      ((MenuScreen) o).setColumn(cell);
      break;
    case 26:
      ((MenuScreen) o).selectItem(cell);
      break;
    case 27:
      ((SaveMenuScreen) o).setSelection(cell);
      break;
    case 28:
      ((SaveMenuScreen) o).setSubSelection(cell);
      break;
    case 49:
      ((SaveMenuScreen) o).setSubIndex(cell);
      break;
    case 36:
    case 39:
      ((CardBattle) o).setPending(cell);
      break;
    case 55:
      CollectionScreen c = (CollectionScreen) o;
      if (released && c.cursorCol == cell) {
        c.pressFire();
      } else if (released) {
        c.cursorCol = cell;
      }
      break;
    case 56:
      ((TradeScreen) o).setSelection(cell);
      break;
    case 57:
      ((TradeScreen) o).setCursor(cell);
      break;
    case 58:
      ((TradeScreen) o).setStage(cell);
      break;
    case 59:
      ((TradeScreen) o).setCategory(cell);
      break;
    case 61:
      ((InventoryScreen) o).setSelectedIndex(cell);
      break;
    case 62:
      if (released) {
        inject(12);
      }
      break;
    case 63:
      // the row's key on the press, so that FIRE on the release confirms that row
      if (!released) {
        inject(cell == 0 ? 1 : 7);
      }
      break;
    default:
      break;
    }
  }

  // ---- registration ----

  private Object[] find(int id)
  {
    for (int w = 0; w < this.widgets.size(); ++w) {
      Object[] widget = (Object[]) this.widgets.elementAt(w);
      if (((int[]) widget[1])[ID] == id) {
        return widget;
      }
    }
    return null;
  }

  /** Registers a widget from its arguments; returns its new id, or -1 while it is alive. */
  private int register(int[] args, int blinkId, int press, int release, int key)
  {
    if (!live.contains(this)) {
      live.addElement(this);
    }
    for (int w = 0; w < this.widgets.size(); ++w) {
      Object[] widget = (Object[]) this.widgets.elementAt(w);
      int[] info = (int[]) widget[1];
      if (sameArgs((int[]) widget[0], args)) {
        boolean alive = isLive(widget, frame - 1);
        info[SEEN] = frame;
        info[ORDER] = ++sequence;
        if (alive) {
          info[REPEATED] = 1;
          return -1;
        }
        this.widgets.removeElementAt(w);
        break;
      }
    }
    int[] info = new int[REPEATED + 1];
    info[ID] = this.nextId++;
    info[SEEN] = frame;
    info[PARENT] = this.listFrame == frame ? this.list : -1;
    info[ORDER] = ++sequence;
    info[BLINK] = blinkId;
    info[PRESS] = press;
    info[RELEASE] = release;
    info[KEY] = key;
    this.widgets.addElement(new Object[] { args, info, new Vector() });
    this.index = info[ID];
    return info[ID];
  }

  private static boolean sameArgs(int[] a, int[] b)
  {
    if (a.length != b.length) {
      return false;
    }
    for (int i = 0; i < a.length; ++i) {
      if (a[i] != b[i]) {
        return false;
      }
    }
    return true;
  }

  /** A list: (group, a, b, press callback, key index, release callback). */
  public final int addWidget(int group, int a, int b, int press, int key, int release)
  {
    return newList(register(new int[] { group, a, b, press, key, release }, -1, press, release, key));
  }

  /** A list whose held cells light the blink id. */
  public final int addWidget(int group, int a, int b, int press, int key, int release, int blinkId, int mode)
  {
    return newList(register(new int[] { group, a, b, press, key, release, blinkId, mode }, blinkId, press, release, key));
  }

  /** Notes a list that got a new id: buttons registered after it in this paint belong to it. */
  private int newList(int id)
  {
    if (id >= 0) {
      this.list = id;
      this.listFrame = frame;
    }
    return id;
  }

  /** A button: (group, x, y, w, h, 0, key index, mode, press callback, release key, release callback); a tap injects the key index. */
  public final int addWidget(int group, int x, int y, int w, int h, int z, int pressKey, int mode, int press, int key, int release)
  {
    return addWidget(group, x, y, w, h, z, pressKey, mode, press, key, release, -1, 0);
  }

  public final int addWidget(int group, int x, int y, int w, int h, int z, int pressKey, int mode, int press, int key, int release, int blinkId, int mode2)
  {
    int id = register(new int[] { group, x, y, w, h, z, pressKey, mode, press, key, release, blinkId, mode2 }, blinkId, press, release, pressKey);
    if (id >= 0) {
      addArea(group, id, x, y, w, h, z);
    }
    return id;
  }

  /** Places count cells of w x h from (x, y), each stepX, stepY from the last. */
  public final void layoutGrid(int group, int id, int count, int x, int y, int w, int h, int z, int stepX, int stepY)
  {
    for (int i = 0; i < count; ++i) {
      addArea(group, id, x + i * stepX, y + i * stepY, w, h, z);
    }
  }

  /** Adds one cell to widget id. */
  public final void addArea(int group, int id, int x, int y, int w, int h, int z)
  {
    Object[] widget = find(id);
    if (widget != null) {
      ((Vector) widget[2]).addElement(new int[] { x, y, w, h });
    }
  }

  /** A row of count tabs, each w x h and step apart; a tap calls the callback with the tab index. */
  public final void layoutRow(int count, int x, int y, int w, int h, int step, int callback, int blinkId)
  {
    int id = newList(register(new int[] { -1, count, x, y, w, h, step, callback, blinkId }, blinkId, callback, callback, -1));
    if (id >= 0) {
      layoutGrid(1, id, count, x, y, w, h, 0, step, 0);
    }
  }

  /** A "tap to continue" area over the whole screen, which pages like FIRE. */
  public final void show()
  {
    int id = register(new int[] { -2 }, -1, -1, -1, 4);
    if (id >= 0) {
      addArea(1, id, 0, -47, 360, 640, 0);
    }
  }

  public final void apply()
  {
    show();
  }

  /** Widget id is shown pressed: its area is held now. */
  public final boolean isSelected(int group, int id, int slot)
  {
    return isHeld(group, id);
  }

  public final boolean isHeld(int group, int id)
  {
    return heldOwner == this && heldWidget[ID] == id;
  }

  /** Drops the widgets that are no longer alive. */
  public final void tick()
  {
    for (int w = this.widgets.size() - 1; w >= 0; --w) {
      if (!isLive((Object[]) this.widgets.elementAt(w), frame - 1)) {
        this.widgets.removeElementAt(w);
      }
    }
  }

  /** Forgets every registration and the touch held on them. */
  public final void reset()
  {
    release();
    if (heldOwner == this) {
      heldOwner = null;
      heldWidget = null;
      heldCell = -1;
    }
  }

  /** Forgets the registrations, so changed arrows or labels register afresh. */
  public final void release()
  {
    this.widgets.removeAllElements();
    live.removeElement(this);
  }

  /** Lets go of the held area, as after a dismissed tip. */
  public final void letGo(int x, int y)
  {
    heldOwner = null;
    heldWidget = null;
    heldCell = -1;
  }

  private static int cellAt(Object[] widget, int x, int y)
  {
    Vector cells = (Vector) widget[2];
    for (int c = cells.size() - 1; c >= 0; --c) {
      if (inCell(widget, c, x, y)) {
        return c;
      }
    }
    return -1;
  }

  private static boolean inCell(Object[] widget, int c, int x, int y)
  {
    if (widget == null || c < 0 || c >= ((Vector) widget[2]).size()) {
      return false;
    }
    int[] r = (int[]) ((Vector) widget[2]).elementAt(c);
    return x >= r[0] && x < r[0] + r[2] && y >= r[1] && y < r[1] + r[3];
  }

  // ---- static queries ----

  /** The area with this blink id is held. */
  static boolean isOn(int blinkId)
  {
    return heldOwner != null && heldWidget[BLINK] == blinkId;
  }

  /** Debug corners of the header strip: area 0 on the left, area 2 on the right, tapped now. */
  static boolean check(int area)
  {
    return area == 0 ? wasTappedIn(0, -47, 60, 47) : area == 2 && wasTappedIn(300, -47, 60, 47);
  }

  static boolean hitTest(int x, int y, int w, int h)
  {
    return down && pointerX >= x && pointerX < x + w && pointerY >= y && pointerY < y + h;
  }

  static boolean wasTappedIn(int x, int y, int w, int h)
  {
    return tapped && tapX >= x && tapX < x + w && tapY >= y && tapY < y + h;
  }

  static boolean wasTapped()
  {
    return tapped;
  }

  /** Forgets a tap inside the area (x, y, w, h), so it is not acted on twice. */
  static void forgetTap(int[] area, int id)
  {
    if (wasTappedIn(area[0], area[1], area[2], area[3])) {
      tapped = false;
    }
  }

  /** A row or button box, lit or plain. */
  static void draw(Graphics g, int x, int y, int w, int h, boolean lit)
  {
    draw(g, x, y, w, h, lit ? 0x3060C0 : -1, lit ? 0xFFFFFF : 0x8090A0, -1, lit);
  }

  /** A box with a fill (-1 for none) and a border colour; a lit box gets a second inner border. */
  static void draw(Graphics g, int x, int y, int w, int h, int fill, int border, int inner, boolean lit)
  {
    if (fill >= 0) {
      g.setColor(fill);
      g.fillRect(x, y, w, h);
    }
    g.setColor(border);
    g.drawRect(x, y, w - 1, h - 1);
    if (lit || inner >= 0) {
      g.setColor(inner >= 0 ? inner : border);
      g.drawRect(x + 1, y + 1, w - 3, h - 3);
    }
  }
}
