/*
 * Tests binary layout loading, frame bounds, points and drawing, pack reading, and the ByteReader
 * number and rectangle helpers. The sample builder writes a small layout byte by byte into a
 * shared stream, so the expected numbers can be traced from its fields. Bounds come back as left,
 * top, right, bottom, with a mirror flag that reflects x about the anchor. The drawing test checks
 * single pixels on a mutable image and shows that a tint in force during load stays in the layout
 * after the tint is switched off.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Layout loading, bounds, points and drawing; packs; the rectangle and number helpers. */
public class LayoutTest
{
  @BeforeClass
  public static void device() throws Exception
  {
    Device.init();
  }

  /**
   * Shared by the byte writers; sample() and the pack test each replace it before writing.
   */
  private static ByteArrayOutputStream out;

  private static void u8(int v) { out.write(v); }
  /**
   * Writes big-endian: high byte first, and write(int) keeps only the low 8 bits of each.
   */
  private static void s16(int v) { out.write(v >> 8); out.write(v); }
  private static void part(int type, int x, int y, int w, int h, int color)
  {
    // A 10-byte part: type, four signed 16-bit values, then a color index.
    u8(type); s16(x); s16(y); s16(w); s16(h); u8(color);
  }

  /**
   * Frame 0: a red box (-10,-20,20x20) with points (3,4) and (13,-6); frame 1: empty. Animation 0:
   * frame 0 for 2 ticks at (0,0), then frame 0 held at (5,1).
   */
  static byte[] sample()
  {
    out = new ByteArrayOutputStream();
    // Frame count 2, then 3 parts in frame 0: a type-0 box and two type-5 points; the first
    // point's 7 is what getHeight(0, 0) returns.
    s16(2);
    u8(3);
    part(0, -10, -20, 20, 20, 0);
    part(5, 3, 4, 0, 7, 0);
    part(5, 13, -6, 0, 0, 0);
    // Frame 1 has zero parts.
    u8(0);
    // One animation with 2 steps, each written as frame, dx, dy, ticks.
    s16(1);
    u8(2);
    s16(0); s16(0); s16(0); u8(2);
    s16(0); s16(5); s16(1); u8(0);
    // One color follows: 0xFF, 0, 0.
    u8(1);
    u8(0xFF); u8(0); u8(0);
    return out.toByteArray();
  }

  @Test
  public void framesGiveTheirBoundsAndPoints()
  {
    Layout l = new Layout();
    l.load(sample(), 0);
    int[] r = new int[4];
    l.fillBounds(r, 0, 100, 50, 0);
    // The box (-10,-20,20x20) placed at (100,50) spans 90..110 across and 30..50 down.
    assertArrayEquals(new int[] { 90, 30, 110, 50 }, r);
    assertEquals(20, l.getWidth(0));
    assertEquals(-20, l.getTop(0));
    assertEquals(13, l.getX(0, 1));
    assertEquals(-6, l.getY(0, 1));
    // Step and gap are the differences between points 0 and 1: 13 - 3 = 10 and -6 - 4 = -10.
    assertEquals(10, l.getStep(0, 0, 1));
    assertEquals(-10, l.getGap(0, 0, 1));
    assertEquals(7, l.getHeight(0, 0));
    assertEquals(2, l.getCount(0));
    // Asking for a point past the last one returns 0.
    assertEquals(0, l.getX(0, 2));
    assertEquals(-3, l.getOffsetX(0, 0, 1));
    // mirrored: x -> -x - w
    l.fillBounds(r, 0, 0, 0, 1);
    // Mirrored, left = -(-10) - 20 = -10 and right = 10.
    assertArrayEquals(new int[] { -10, -20, 10, 0 }, r);
    l.fillBounds(r, 1, 7, 7, 0);
    // An empty frame collapses to the anchor point.
    assertArrayEquals(new int[] { 7, 7, 7, 7 }, r);
  }

  @Test
  public void animationsPlaceTheirFrames()
  {
    Layout l = new Layout();
    l.load(sample(), 0);
    assertEquals(1, l.animations.length);
    assertEquals(2, l.frameCount(0));
    assertEquals(2, l.frameDuration(0, 0));
    // The last step's tick count is 0, as written in the sample.
    assertEquals(0, l.frameDuration(0, 1));
    // An animation index past the end has no frames.
    assertEquals(0, l.frameCount(5));
    int[] r = new int[4];
    l.computeAnimBounds(r, 0, 1, 0, 0, 0);
    // Step 1 moves frame 0 by (5,1): -10+5, -20+1, 10+5, 0+1.
    assertArrayEquals(new int[] { -5, -19, 15, 1 }, r);
    l.computeAnimBounds(r, 0, 1, 0, 0, 1);
    // With the mirror flag the step's x offset flips too: -10-5 = -15 and 10-5 = 5.
    assertArrayEquals(new int[] { -15, -19, 5, 1 }, r);
    l.computeAnimBoundsAll(r, 0, 0, 0, 0);
    // Union of both steps: (-10,-20,10,0) with (-5,-19,15,1).
    assertArrayEquals(new int[] { -10, -20, 15, 1 }, r);
  }

  @Test
  public void framesDrawTheirBoxesTintedAndFromTheBuiltCache()
  {
    Image img = Image.createImage(60, 60);
    Graphics g = img.getGraphics();
    Layout.setTarget(g);
    Layout l = new Layout();
    l.load(sample(), 0);
    l.drawFrame(0, 30, 30, 0);
    int[] px = new int[1];
    // At (30,30) the box covers x 20..40 and y 10..30, so (25,15) is red and (25,35) below it
    // keeps the image's white.
    img.getRGB(px, 0, 1, 25, 15, 1, 1);
    assertEquals(0xFF0000, px[0] & 0xFFFFFF);
    img.getRGB(px, 0, 1, 25, 35, 1, 1);
    assertEquals(0xFFFFFF, px[0] & 0xFFFFFF);

    Layout.setTint(true, 128, 255, 255);
    Layout tinted = new Layout();
    tinted.load(sample(), 0);
    // The tint is switched off before build, yet the drawn red is 0x80, so the tint in force at
    // load time is the one applied.
    Layout.setTint(false, 0, 0, 0);
    tinted.build();
    g.setColor(0);
    g.fillRect(0, 0, 60, 60);
    tinted.drawFrame(0, 30, 30, 0);
    img.getRGB(px, 0, 1, 25, 15, 1, 1);
    assertEquals(0x800000, px[0] & 0xFFFFFF);
    assertTrue(tinted.advance());
    assertFalse(tinted.advance());
  }

  @Test
  public void packsHandOutTheirEntries()
  {
    byte[] a = sample();
    out = new ByteArrayOutputStream();
    s16(3);
    // Three entries of two 16-bit words after a 14-byte header (2 + 3 × 4); entries 0 and 1 both
    // start at offset 14, so entry 0 is empty and reads as null, entry 1 runs to entry 2's start
    // at 14 + a.length, and entry 2 runs to the end.
    s16(0); s16(14);
    s16(0); s16(14);
    s16(0); s16(14 + a.length);
    out.write(a, 0, a.length);
    out.write(a, 0, a.length);
    byte[] pack = out.toByteArray();
    assertNull(ByteReader.readSection(pack, 0));
    assertArrayEquals(a, ByteReader.readSection(pack, 1));
    assertArrayEquals(a, ByteReader.readSection(pack, 2));
    assertNull(ByteReader.readSection(pack, 3));
    assertNull(ByteReader.readSection(null, 0));

    byte[] two = new byte[2 * a.length];
    System.arraycopy(a, 0, two, 0, a.length);
    System.arraycopy(a, 0, two, a.length, a.length);
    int[] info = new int[5];
    new Layout().load(two, 0, 1, info, true);
    // The last info value equals the combined length of both copies.
    assertArrayEquals(new int[] { 2, 3, 1, 2, two.length }, info);
  }

  @Test
  public void numbersAndRectanglesFollowTheirRules()
  {
    // 0xFFFE reads as signed -2.
    assertEquals(-2, ByteReader.readShort(new byte[] { (byte) 0xFF, (byte) 0xFE }, 0));
    char[] buf = new char[8];
    // 1234 does not fit in 2 digits and is written as the largest value that does, 99; the digit
    // count is returned.
    assertEquals(2, ByteReader.writeNumber(1234, 2, buf, 1));
    assertEquals("99", new String(buf, 1, 2));
    // A negative number is written as a single 0.
    assertEquals(1, ByteReader.writeNumber(-5, 3, buf, 0));
    assertEquals('0', buf[0]);

    int[] acc = new int[4];
    ByteReader.clearRect(acc);
    // A cleared rectangle is invalid, so the first union takes the next rectangle whole.
    assertFalse(ByteReader.isValidRect(acc));
    ByteReader.unionRect(acc, new int[] { 10, 10, 20, 20 });
    ByteReader.unionRect(acc, new int[] { 0, 15, 5, 30 });
    assertArrayEquals(new int[] { 0, 10, 20, 30 }, acc);
    ByteReader.fitRect(acc, new int[] { 5, 0, 360, 25 });
    // Clipping to (5,0,360,25) raises the left edge to 5 and lowers the bottom to 25.
    assertArrayEquals(new int[] { 5, 10, 20, 25 }, acc);
    assertTrue(ByteReader.containsPoint(acc, 5, 10));
    // Left and top edges count as inside, the right edge does not.
    assertFalse(ByteReader.containsPoint(acc, 20, 10));
    // Rectangles that only share the edge x = 20 do not overlap.
    assertFalse(ByteReader.rectsOverlap(acc, new int[] { 20, 10, 30, 20 }));
    assertTrue(ByteReader.rectsOverlap(acc, new int[] { 19, 24, 30, 40 }));
  }
}
