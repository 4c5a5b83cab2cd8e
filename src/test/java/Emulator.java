import java.awt.image.BufferedImage;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts the game in MicroEmulator's headless mode inside the test JVM (once per JVM) and plays
 * it with keys and taps; y of a tap is in the game's translated coordinates (canvas y - 47).
 */
final class Emulator
{
  private static boolean started;

  static synchronized void start() throws Exception
  {
    if (!started) {
      started = true;
      Headless.main(new String[] { "--resizableDevice", "360", "640", "--appclassloader", "system", "GloftNNJA" });
    }
    waitUntil("first frame", new Check() {
      public boolean ok() { return Game.started; }
    });
  }

  interface Check
  {
    boolean ok();
  }

  static void waitUntil(String what, Check check) throws Exception
  {
    long end = System.currentTimeMillis() + 20000;
    while (!check.ok()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what);
      }
      Thread.sleep(20);
    }
  }

  /** Waits for n game ticks. */
  static void ticks(int n) throws Exception
  {
    final int until = Game.tickCounter + n;
    waitUntil(n + " ticks", new Check() {
      public boolean ok() { return Game.tickCounter >= until; }
    });
  }

  private static DisplayAccess display()
  {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  static void key(int code) throws Exception
  {
    send(code);
    ticks(3);
  }

  /** A key press and release, without waiting for the game. */
  static void send(int code)
  {
    display().keyPressed(code);
    display().keyReleased(code);
  }

  static void hold(int code, int n) throws Exception
  {
    display().keyPressed(code);
    ticks(n);
    release(code);
  }

  /** Holds a key until the check holds, then lets it go. */
  static void holdUntil(int code, String what, Check check) throws Exception
  {
    display().keyPressed(code);
    waitUntil(what, check);
    release(code);
  }

  private static void release(int code) throws Exception
  {
    display().keyReleased(code);
    ticks(2);
  }

  /** A quick tap: pressed and released at once, as a click gives it. */
  static void tap(int x, int y) throws Exception
  {
    display().pointerPressed(x, y + 47);
    display().pointerReleased(x, y + 47);
    ticks(4);
  }

  /** Through the intro (music off) and the title to the main menu. */
  static void toMainMenu() throws Exception
  {
    start();
    while (SaveMenuScreen.screen == 0) {
      key(-7);
    }
    waitUntil("title", new Check() {
      public boolean ok() { return SaveMenuScreen.screen == 3; }
    });
    while (SaveMenuScreen.screen == 3) {
      key(-5);
    }
    waitUntil("main menu", new Check() {
      public boolean ok() { return SaveMenuScreen.screen == 4; }
    });
  }

  /** From the main menu, "New game" (the first row without saves): the town map. */
  static void newGame() throws Exception
  {
    toMainMenu();
    key(-5);
    waitUntil("the field", new Check() {
      public boolean ok() { return World.scene != null; }
    });
    ticks(3);
  }

  static Check onMap(final int map)
  {
    return new Check() {
      public boolean ok() { return Audio.stage.getMapId() == map; }
    };
  }

  /** To a map's entrance, the way the field asks for it. */
  static void goTo(int map, int entrance) throws Exception
  {
    Audio.stage.play(9, entrance << 16 | map);
    waitUntil("map " + map, onMap(map));
    ticks(3);
  }

  /** The screen open over the field, or null. */
  static Object screen() throws Exception
  {
    return get(Audio.class, Audio.stage, "screen");
  }

  /** The middle of map cell n (cells are 36 px), as a world point. */
  static int mid(int cell)
  {
    return cell * 36 + 18;
  }

  /** Puts the player at world point (x, y), between two ticks. */
  static void place(int x, int y) throws Exception
  {
    ticks(1);
    MapView.instance.selectCell(x, y);
    Audio.stage.field.applyPosition(new int[] { x, y });
    ticks(2);
  }

  static int[] playerAt()
  {
    int[] p = new int[2];
    FieldState.player.getPosition(p);
    return p;
  }

  /** A private field of an object (or of a class, for a null object), read by reflection. */
  static Object get(Class type, Object of, String name) throws Exception
  {
    java.lang.reflect.Field f = type.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(of);
  }

  static int menu(String name) throws Exception
  {
    return ((Integer) get(SaveMenuScreen.class, get(Game.class, null, "current"), name)).intValue();
  }

  /** The colour (rgb) of a canvas pixel, y in translated coordinates. */
  static int pixel(int x, int y)
  {
    BufferedImage img = (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
    return img.getRGB(x, y + 47) & 0xFFFFFF;
  }
}
