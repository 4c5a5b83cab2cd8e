import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text writer: measures and draws text in the device font, in the colour of the current style
 * (the colour table of the font Layout). Font and style are shared by every writer. A writer also
 * holds a range of text and pages through it: a page is at most PAGE_LINES lines wrapped to the
 * width last used. A line may start with a speaker tag (TAB and two digits), which is not drawn.
 */
public final class TextMeasure
{
  private static final int PAGE_LINES = 3;
  private static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
  static Layout font;
  private static int style;

  /** Paging state: position of the page shown, and of the page after it (relative to the range). */
  int position;
  int endPos;
  private char[] chars;
  private int start;
  private int length;
  private int cap = Integer.MAX_VALUE;
  private int width = 300;
  private final int[] lineStarts = new int[PAGE_LINES + 1];
  private int lines;

  /** Makes the Layout the text font of every writer. */
  public final void register(Layout layout)
  {
    setLayout(layout);
  }

  public final void setLayout(Layout layout)
  {
    font = layout;
  }

  public final void setStyle(int s)
  {
    style = s;
  }

  public final void setText(char[] text, int from, int len)
  {
    setWrapped(text, from, len, Integer.MAX_VALUE);
  }

  /** A range to page through; no page holds more than maxChars chars. */
  public final void setWrapped(char[] text, int from, int len, int maxChars)
  {
    this.chars = text;
    this.start = from;
    this.length = len;
    this.cap = maxChars;
    this.position = 0;
    this.endPos = 0;
    if (len >= 3 && text[from] == '\t') {
      this.start += 3;
      this.length -= 3;
    }
  }

  /** Start of the page after the one at pos, or -1 when that page is the last. */
  public final int advance(int pos)
  {
    int next = layout(pos, this.width);
    return next < this.length ? next : -1;
  }

  public final int advanceChars(char[] text, int pos)
  {
    this.chars = text;
    return advance(pos);
  }

  /** Height of the page at pos wrapped to width; endPos becomes the start of the next page. */
  public final int layoutChars(char[] text, int pos, int x, int w)
  {
    this.chars = text;
    this.width = w;
    this.endPos = layout(pos, w);
    return lines * FONT.getHeight();
  }

  /** Breaks the page at pos into lines (lineStarts, relative); returns the start of the next page. */
  private int layout(int pos, int w)
  {
    int p = Math.max(0, pos);
    int pageEnd = (int) Math.min((long) p + this.cap, this.length);
    this.lines = 0;
    while (this.lines < PAGE_LINES && p < pageEnd) {
      this.lineStarts[this.lines++] = p;
      int lineEnd = p;
      int lastSpace = -1;
      int x = 0;
      while (lineEnd < pageEnd && this.chars[this.start + lineEnd] != '\n') {
        char c = this.chars[this.start + lineEnd];
        x += FONT.charWidth(c);
        if (x > w && lineEnd > p) {
          break;
        }
        if (c == ' ') {
          lastSpace = lineEnd;
        }
        ++lineEnd;
      }
      char stop = lineEnd < pageEnd ? this.chars[this.start + lineEnd] : '\n';
      if (stop != '\n' && stop != ' ' && lastSpace > p) {
        lineEnd = lastSpace;
      }
      p = lineEnd;
      if (p < pageEnd && (this.chars[this.start + p] == '\n' || this.chars[this.start + p] == ' ')) {
        ++p;
      }
    }
    this.lineStarts[this.lines] = p;
    return p;
  }

  private int lineLength(int i)
  {
    int end = this.lineStarts[i + 1];
    while (end > this.lineStarts[i] && (this.chars[this.start + end - 1] == '\n' || this.chars[this.start + end - 1] == ' ')) {
      --end;
    }
    return end - this.lineStarts[i];
  }

  /** The page at pos, placed by a Graphics anchor (HCENTER 1, VCENTER 2, RIGHT 8) around (x, y). */
  public final void draw(Graphics g, char[] text, int pos, int x, int y, int anchor)
  {
    draw(g, text, pos, x, y, anchor, this.width, 0);
  }

  /** The same, wrapped to maxW; extra is added between lines. */
  public final void draw(Graphics g, char[] text, int pos, int x, int y, int anchor, int maxW, int extra)
  {
    this.chars = text;
    this.width = maxW;
    this.endPos = layout(pos, maxW);
    int lineHeight = FONT.getHeight() + extra;
    if ((anchor & Graphics.VCENTER) != 0) {
      y -= this.lines * lineHeight / 2;
    } else if ((anchor & Graphics.BOTTOM) != 0) {
      y -= this.lines * lineHeight;
    }
    for (int i = 0; i < this.lines; ++i) {
      int len = lineLength(i);
      int lx = x;
      if ((anchor & Graphics.HCENTER) != 0) {
        lx -= measureWidth(text, this.start + this.lineStarts[i], len) / 2;
      } else if ((anchor & Graphics.RIGHT) != 0) {
        lx -= measureWidth(text, this.start + this.lineStarts[i], len);
      }
      paintChars(g, text, this.start + this.lineStarts[i], len, lx, y + i * lineHeight);
    }
  }

  /** The page at pos wrapped to maxW, from its top-left corner. */
  public final void drawAt(Graphics g, char[] text, int pos, int x, int y, int maxW)
  {
    draw(g, text, pos, x, y, Graphics.TOP | Graphics.LEFT, maxW, 0);
  }

  /** One line, from its top-left corner. */
  public final void drawChars(char[] text, int from, int len, int x, int y)
  {
    drawText(text, from, len, x, y);
  }

  // ---- static measuring and drawing in the shared font and style ----

  static int measureWidth(char[] text, int from, int len)
  {
    if (text == null || len <= 0) {
      return 0;
    }
    if (len >= 3 && text[from] == '\t') {
      from += 3;
      len -= 3;
    }
    return FONT.charsWidth(text, from, len);
  }

  static void drawText(char[] text, int from, int len, int x, int y)
  {
    paintChars(Game.graphics, text, from, len, x, y);
  }

  /** Text wrapped to maxW and placed by a Graphics anchor around (x, y). */
  static void drawText(char[] text, int from, int len, int x, int y, int anchor, int maxW)
  {
    TextMeasure writer = new TextMeasure();
    writer.setText(text, from, len);
    writer.draw(Game.graphics, text, 0, x, y, anchor, maxW, 0);
  }

  /** Text wrapped to maxW, centred on x, in the given style. */
  static void drawText(Graphics g, char[] text, int from, int len, int x, int y, int maxW, int s, int extra)
  {
    style = s;
    TextMeasure writer = new TextMeasure();
    writer.setText(text, from, len);
    writer.draw(g, text, 0, x, y, Graphics.TOP | Graphics.HCENTER, maxW, extra);
  }

  private static void paintChars(Graphics g, char[] text, int from, int len, int x, int y)
  {
    if (text == null || len <= 0) {
      return;
    }
    if (len >= 3 && text[from] == '\t') {
      from += 3;
      len -= 3;
    }
    g.setFont(FONT);
    g.setColor(font != null ? font.getColor(style) : 0xFFFFFF);
    g.drawChars(text, from, len, x, y, Graphics.TOP | Graphics.LEFT);
  }
}
