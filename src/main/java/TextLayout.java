/**
 * The text of a DialGauge popup: its chars, where each is drawn, and the wave (span, step, spacing)
 * or the path (walker) that moves them.
 */
final class TextLayout
{
  char[] text;
  int[] xs;
  int[] ys;
  int count;
  int startX;
  int startY;
  int charWidth = 9;
  /** The wave's height in pixels. */
  int span = 8;
  /** The pixels a character moves per tick. */
  int step = 2;
  /** The ticks between two characters' starts. */
  int spacing = 2;
  int shift;
  int shadow;
  int color;
  PathWalker walker;
  /** The text is shown. */
  boolean ready = true;
}
