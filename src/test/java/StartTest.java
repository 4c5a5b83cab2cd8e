import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The start job: intro and sound prompt, title, main menu moved with keys and taps, the help
 * tabs, the music row, the HUD's soft-key area, and leaving the game from the quit prompt.
 */
public class StartTest
{
  @Test
  public void fromTheSoundPromptThroughTheMenusToTheEnd() throws Exception
  {
    Emulator.start();
    assertEquals(0, SaveMenuScreen.screen);
    // the prompt takes a tap on the left soft-key corner as "sound on"
    while (SaveMenuScreen.screen == 0) {
      Emulator.tap(30, 560);
    }
    assertTrue(Game.session.isMusicOn());
    Emulator.waitUntil("title", new Emulator.Check() {
      public boolean ok() { return SaveMenuScreen.screen == 3; }
    });
    Emulator.key(-5);
    Emulator.waitUntil("main menu", new Emulator.Check() {
      public boolean ok() { return SaveMenuScreen.screen == 4; }
    });
    // no save: the menu opens on row 1, and row 0 cannot be reached
    assertEquals(1, Emulator.menu("selection"));
    Emulator.key(-1);
    assertEquals(1, Emulator.menu("selection"));
    Emulator.key(-2);
    assertEquals(2, Emulator.menu("selection"));

    // in key mode the selected row is drawn lit (frame 5), the others plain (frame 4)
    Layout ui = Game.session.getLayout();
    int x = ui.getX(123, 1) + Game.icons.getWidth(4) / 2;
    int y = ui.getY(123, 1) - 10 + 4;
    assertFalse(Emulator.pixel(x, y + 2 * 39) == Emulator.pixel(x, y + 3 * 39));

    // a tap on the help row picks and opens it; the help tabs turn with the keys
    Emulator.tap(x, y + 5 * 39);
    assertEquals(2, Emulator.menu("mode"));
    assertEquals(155, Game.hud.title);
    Emulator.key(-4);
    assertEquals(1, Emulator.menu("subIndex"));
    Emulator.key(-2);
    assertEquals(1, Emulator.menu("innerIndex"));
    // the right soft-key area of the HUD is back
    Emulator.tap(320, 560);
    assertEquals(0, Emulator.menu("mode"));

    // the music row turns the music off
    while (Emulator.menu("selection") > 4) {
      Emulator.key(-1);
    }
    Emulator.key(-5);
    assertFalse(Game.session.isMusicOn());

    // the second key sequence unlocks row 8, the quest list; back returns to the menu
    int[] sequence = { '*', '1', '7', '9', '3' };
    for (int i = 0; i < sequence.length; ++i) {
      Emulator.key(sequence[i]);
    }
    assertTrue(Game.cheatActivated);
    while (Emulator.menu("selection") < 8) {
      Emulator.key(-2);
    }
    Emulator.key(-5);
    assertEquals(7, SaveMenuScreen.screen);
    Emulator.key(-7);
    assertEquals(4, SaveMenuScreen.screen);

    // row 3 asks with its own text; backing out, row 7 asks to quit again
    while (Emulator.menu("selection") > 3) {
      Emulator.key(-1);
    }
    Emulator.key(-5);
    assertEquals(1, Emulator.menu("mode"));
    assertEquals(Boolean.TRUE, Emulator.get(SaveMenuScreen.class, null, "confirmed"));
    Emulator.key(-7);
    assertEquals(0, Emulator.menu("mode"));

    // exit: the prompt opens on "no"; "yes" leaves the game
    while (Emulator.menu("selection") < 7) {
      Emulator.key(-2);
    }
    Emulator.key(-5);
    assertEquals(1, Emulator.menu("mode"));
    assertEquals(1, Emulator.menu("subSelection"));
    assertEquals(Boolean.FALSE, Emulator.get(SaveMenuScreen.class, null, "confirmed"));
    Emulator.key(-1);
    Emulator.send(-5);
    Emulator.waitUntil("the end", new Emulator.Check() {
      public boolean ok() { return SaveMenuScreen.screen == 9; }
    });
    Thread.sleep(200);
    final int tick = Game.tickCounter;
    Thread.sleep(300);
    assertEquals(tick, Game.tickCounter);
  }
}
