/*
 * Tests that key codes become input bits and that Blink's touch areas live only while something
 * keeps registering them. The registration tests call Blink.nextFrame between paints and check
 * what addWidget returns: a fresh id for a new widget, -1 for one already live. The touch tests
 * stack two Blink instances, send press, drag and release at chosen points, and read the held keys
 * and the recorded tap. Each test calls reset on every Blink it made, so no area carries into the
 * next test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Key codes to key bits, and Blink's touch areas: registration, hits, holds and taps. */
public class InputTest
{
  @Test
  public void keyCodesBecomeTheBitsTheScreensTest()
  {
    // Digit keys map by their character code; '0' gives bit 0x1 even though FIRE is passed with
    // it, so the digit decides over the game action, while -5 with FIRE gives 0x4000.
    assertEquals(0x20, GameCanvas.keyBits('5', 0));
    assertEquals(0x1, GameCanvas.keyBits('0', Canvas.FIRE));
    assertEquals(0x10000, GameCanvas.keyBits(-6, 0));
    assertEquals(0x8000, GameCanvas.keyBits(-7, 0));
    assertEquals(0x40000, GameCanvas.keyBits('*', 0));
    assertEquals(0x80000, GameCanvas.keyBits('#', 0));
    assertEquals(0x400, GameCanvas.keyBits(-1, Canvas.UP));
    assertEquals(0x800, GameCanvas.keyBits(-2, Canvas.DOWN));
    assertEquals(0x1000, GameCanvas.keyBits(-3, Canvas.LEFT));
    assertEquals(0x2000, GameCanvas.keyBits(-4, Canvas.RIGHT));
    assertEquals(0x4000, GameCanvas.keyBits(-5, Canvas.FIRE));
    // An unknown code with no game action yields no bits at all.
    assertEquals(0, GameCanvas.keyBits(-20, 0));
  }

  @Test
  public void aWidgetLivesWhileEachPaintRegistersIt()
  {
    Blink b = new Blink(this);
    Blink.nextFrame();
    // The returned id is also left in b.index.
    int id = b.addWidget(1, 14, 0, -1, -1, -1, 7, 2);
    assertTrue(id >= 0);
    assertEquals(id, b.index);
    // A second registration in the same frame returns -1 because the widget is already live.
    assertEquals(-1, b.addWidget(1, 14, 0, -1, -1, -1, 7, 2));
    Blink.nextFrame();
    // Registering it again in the next frame keeps it live and still returns -1.
    assertEquals(-1, b.addWidget(1, 14, 0, -1, -1, -1, 7, 2));
    Blink.nextFrame();
    Blink.nextFrame();
    // After a whole frame with no registration the entry is gone, so the same arguments get a new
    // id, larger than the old one.
    int again = b.addWidget(1, 14, 0, -1, -1, -1, 7, 2);
    assertTrue(again > id);
    b.reset();
  }

  @Test
  public void aPressHoldsTheTopmostLiveCellAndAReleaseTaps()
  {
    Blink under = new Blink(this);
    Blink over = new Blink(this);
    Blink.nextFrame();
    int list = under.addWidget(1, 14, 0, -1, -1, -1, 7, 2);
    // The list's grid cells sit from y 100 in rows 40 high; its held key is 7.
    under.layoutGrid(1, list, 3, 0, 100, 360, 40, 0, 0, 40);
    // Registered after the list, the 90x40 button at (0,140) with key 9 lies on top of the list's
    // row at y 140.
    int button = over.addWidget(1, 0, 140, 90, 40, 0, -1, 0, -1, -1, -1, 9, 2);

    // (50,150) falls inside both the button and a list cell; only the topmost, the button, is
    // held.
    Blink.press(50, 150);
    assertTrue(Blink.isOn(9));
    assertTrue(over.isHeld(1, button));
    assertFalse(under.isSelected(1, list, 0));
    Blink.release(50, 150);
    assertFalse(Blink.isOn(9));
    assertTrue(Blink.wasTapped());
    assertTrue(Blink.wasTappedIn(0, 140, 90, 40));
    Blink.forgetTap(new int[] { 0, 140, 90, 40 }, 0);
    assertFalse(Blink.wasTapped());

    // x 200 is past the button's right edge at 90, so this press reaches the list and turns on key
    // 7.
    Blink.press(200, 125);
    assertTrue(Blink.isOn(7));
    assertTrue(Blink.hitTest(150, 100, 100, 40));
    // Dragging out of the pressed area drops key 7 before any release.
    Blink.drag(200, 300);
    assertFalse(Blink.isOn(7));
    Blink.release(200, 300);
    // Clears the tap left by the release so it does not leak into the checks that follow.
    Blink.clearTap();

    // A frame later neither widget was registered again: nothing answers a press.
    Blink.nextFrame();
    Blink.press(200, 125);
    assertFalse(Blink.isOn(7));
    Blink.release(200, 125);
    Blink.clearTap();
    under.reset();
    over.reset();
  }

  @Test
  public void aButtonRegisteredOnceAfterANewListLivesWithTheList()
  {
    Blink b = new Blink(this);
    Blink.nextFrame();
    int list = b.addWidget(1, 0, 0, -1, -1, -1, 7, 2);
    b.layoutGrid(1, list, 2, 0, 100, 360, 40, 0, 0, 40);
    // Registered once and never again; key 8.
    int once = b.addWidget(1, 0, 300, 40, 40, 0, -1, 0, -1, -1, -1, 8, 2);
    b.addWidget(1, 100, 300, 40, 40, 0, -1, 0, -1, -1, -1, 9, 2);
    // Each frame re-registers the list and button 9, and both answer -1 because they are still
    // live.
    for (int i = 0; i < 2; ++i) {
      Blink.nextFrame();
      assertEquals(-1, b.addWidget(1, 0, 0, -1, -1, -1, 7, 2));
      assertEquals(-1, b.addWidget(1, 100, 300, 40, 40, 0, -1, 0, -1, -1, -1, 9, 2));
    }
    // a paint leaves out the button it registered each time: that one goes, the other stays
    Blink.nextFrame();
    assertEquals(-1, b.addWidget(1, 0, 0, -1, -1, -1, 7, 2));
    Blink.press(120, 320);
    // (120,320) is inside button 9's 100..140 span, yet key 9 stays off because that button was
    // dropped.
    assertFalse(Blink.isOn(9));
    Blink.release(120, 320);
    Blink.press(20, 320);
    // The button registered only once is still held, because its list was registered this frame.
    assertTrue(b.isHeld(1, once));
    Blink.release(20, 320);
    // without its list the button goes too, and a reset registers everything afresh
    Blink.nextFrame();
    Blink.nextFrame();
    Blink.press(20, 320);
    assertFalse(Blink.isOn(8));
    Blink.release(20, 320);
    Blink.clearTap();
    b.reset();
    // Ids keep growing across a reset.
    assertTrue(b.addWidget(1, 0, 0, -1, -1, -1, 7, 2) > once);
    b.reset();
  }
}
