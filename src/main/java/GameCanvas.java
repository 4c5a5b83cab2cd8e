import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas and the game loop (20 ticks a second: update, then paint). Keys become
 * bits: digit d is 1 << d, UP/DOWN/LEFT/RIGHT/FIRE bits 10..14, the right soft key 0x8000, the
 * left soft key 0x10000, '*' 0x40000 and '#' 0x80000. Every press is latched, so a press and
 * release between two ticks still shows for one tick. Touch points are kept in the translated
 * coordinates of Game.graphics (canvas y - 47), and are -1 while nothing touches.
 */
public final class GameCanvas extends Canvas implements Runnable
{
  private static final int TICK = 50;
  private static final int REPEAT_MASK = 0x3C00 | 0x154;

  /** Keys held now. */
  static int keys;
  static int pointerX = -1;
  static int pointerY = -1;
  /** The dialogue box, a second TextDialog with the dialogue text. */
  static TextDialog dialogue;
  static QuestTable questTable;
  /** Debug: with Game.cheatActivated, no random encounters. */
  static boolean noEncounters;

  private static GameCanvas instance;
  private int pressed;
  private int held;
  private int heldTicks;
  private final int[] pointerEvents = new int[64];
  private int pointerCount;
  private Thread thread;
  private volatile boolean running;

  GameCanvas()
  {
    instance = this;
    Blink.canvas = this;
  }

  void start()
  {
    if (this.thread == null) {
      this.running = true;
      this.thread = new Thread(this);
      this.thread.start();
    }
  }

  void stop()
  {
    this.running = false;
  }

  /** Lets go of every key and of the pointer, so the player stops walking and this frame's keys are spent. */
  static void reset()
  {
    Game.lastKey = 0;
    Game.repeated = 0;
    if (instance != null) {
      synchronized (instance) {
        instance.held = 0;
        instance.pressed = 0;
      }
    }
    keys = 0;
    pointerX = -1;
    pointerY = -1;
  }

  static int keyBits(int code, int action)
  {
    if (code >= KEY_NUM0 && code <= KEY_NUM9) {
      return 1 << (code - KEY_NUM0);
    }
    switch (code) {
    case -6:
      return 0x10000;
    case -7:
      return 0x8000;
    case KEY_STAR:
      return 0x40000;
    case KEY_POUND:
      return 0x80000;
    default:
      break;
    }
    switch (action) {
    case UP:
      return 0x400;
    case DOWN:
      return 0x800;
    case LEFT:
      return 0x1000;
    case RIGHT:
      return 0x2000;
    case FIRE:
      return 0x4000;
    default:
      return 0;
    }
  }

  private int bitsOf(int code)
  {
    int action = 0;
    if (code < KEY_NUM0 || code > KEY_NUM9) {
      try {
        action = getGameAction(code);
      } catch (Exception e) {
        action = 0;
      }
    }
    return keyBits(code, action);
  }

  public synchronized void keyPressed(int code)
  {
    int bits = bitsOf(code);
    this.pressed |= bits;
    this.held |= bits;
    if (!Blink.isInjecting() && !InputFlags.touching) {
      InputFlags.keyMode = true;
    }
  }

  public synchronized void keyReleased(int code)
  {
    this.held &= ~bitsOf(code);
  }

  protected synchronized void pointerPressed(int x, int y)
  {
    queuePointer(0, x, y);
  }

  protected synchronized void pointerDragged(int x, int y)
  {
    queuePointer(1, x, y);
  }

  protected synchronized void pointerReleased(int x, int y)
  {
    queuePointer(2, x, y);
  }

  private void queuePointer(int kind, int x, int y)
  {
    if (kind == 1 && this.pointerCount > 0 && this.pointerEvents[this.pointerCount - 3] == 1) {
      this.pointerCount -= 3;
    }
    if (this.pointerCount == this.pointerEvents.length) {
      // full (a long frame): the newest event takes the last place, so a release is never lost
      this.pointerCount -= 3;
    }
    this.pointerEvents[this.pointerCount++] = kind;
    this.pointerEvents[this.pointerCount++] = x;
    this.pointerEvents[this.pointerCount++] = y - 47;
  }

  /**
   * Hands the touches since the last tick to Blink, on the game thread. A release that follows a
   * press of the same tick waits for the next one, so every touch is seen down for a tick.
   */
  private void dispatchPointer()
  {
    int[] events;
    int count = 0;
    synchronized (this) {
      boolean pressed = false;
      while (count < this.pointerCount && !(this.pointerEvents[count] == 2 && pressed)) {
        pressed |= this.pointerEvents[count] == 0;
        count += 3;
      }
      events = new int[count];
      System.arraycopy(this.pointerEvents, 0, events, 0, count);
      System.arraycopy(this.pointerEvents, count, this.pointerEvents, 0, this.pointerCount - count);
      this.pointerCount -= count;
    }
    Blink.clearTap();
    for (int i = 0; i < count; i += 3) {
      int x = events[i + 1];
      int y = events[i + 2];
      if (events[i] >= 2) {
        // 2 a release (a tap), 3 a touch dropped while the canvas was hidden
        if (events[i] == 2) {
          Blink.release(x, y);
        } else {
          Blink.drag(x, y);
        }
        InputFlags.touching = false;
        pointerX = -1;
        pointerY = -1;
      } else {
        if (events[i] == 0) {
          Blink.press(x, y);
          InputFlags.keyMode = false;
        } else {
          Blink.drag(x, y);
        }
        InputFlags.touching = true;
        pointerX = x;
        pointerY = y;
      }
    }
  }

  /** Copies the latched keys into this tick's words. */
  private synchronized void latchKeys()
  {
    Game.lastKey = this.pressed;
    keys = this.held | this.pressed;
    this.pressed = 0;
    if ((this.held & REPEAT_MASK) != 0) {
      ++this.heldTicks;
    } else {
      this.heldTicks = 0;
    }
    Game.repeated = Game.lastKey;
    if (this.heldTicks > 8 && this.heldTicks % 4 == 0) {
      Game.repeated |= this.held & REPEAT_MASK;
    }
    Game.softLeft = (keys & 0x10000) != 0 || (InputFlags.touching && pointerY >= 540 && pointerX < 90);
    Game.softRight = (keys & 0x8000) != 0 || (InputFlags.touching && pointerY >= 540 && pointerX >= 270);
  }

  public void run()
  {
    Game.start();
    long next = System.currentTimeMillis();
    while (this.running) {
      dispatchPointer();
      latchKeys();
      ++Game.tickCounter;
      if (Game.busyCount > 0) {
        --Game.busyCount;
      }
      Blink.update();
      Blink.nextFrame();
      Game.tick();
      repaint();
      serviceRepaints();
      Game.started = true;
      next += TICK;
      long wait = next - System.currentTimeMillis();
      if (wait > 0) {
        try {
          Thread.sleep(wait);
        } catch (InterruptedException e) {
        }
      } else {
        next = System.currentTimeMillis();
      }
    }
  }

  protected void paint(Graphics g)
  {
    if (Game.screen != null) {
      g.drawImage(Game.screen, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
  }

  /** Hidden: keys and touches let go of meanwhile would stay held, so all are dropped. */
  protected synchronized void hideNotify()
  {
    this.held = 0;
    this.pressed = 0;
    this.pointerCount = 0;
    queuePointer(3, -1000, -1000);
  }

  /** Back from an interruption: the screens register their areas afresh, and prompts wait a moment. */
  protected void showNotify()
  {
    Blink.pending = true;
    Game.busyCount = 10;
  }
}
