import java.io.UnsupportedEncodingException;

/**
 * A list of text lines (item or equipment names and descriptions), read from a text table in the
 * form TextDialog.loadText reads: u16 N, u16 index[N+1] (index[0] = N, index[k] = end char offset
 * of line k-1), then the UTF-8 text of all lines back to back.
 */
public final class NameList
{
  private static final char[] EMPTY = new char[0];

  private final char[][] lines;

  /** data may be null, which gives an empty list. */
  NameList(byte[] data)
  {
    int n = data == null ? 0 : ByteReader.readShort(data, 0) & 0xFFFF;
    this.lines = new char[n][];
    if (n == 0) {
      return;
    }
    int textOff = 2 * (n + 1);
    char[] text;
    try {
      text = new String(data, textOff, data.length - textOff, "UTF-8").toCharArray();
    } catch (UnsupportedEncodingException e) {
      text = EMPTY;
    }
    int start = 0;
    for (int k = 0; k < n; ++k) {
      int end = Math.min(ByteReader.readShort(data, 2 * (k + 1)) & 0xFFFF, text.length);
      this.lines[k] = new char[Math.max(0, end - start)];
      System.arraycopy(text, start, this.lines[k], 0, this.lines[k].length);
      start = Math.max(start, end);
    }
  }

  int count()
  {
    return this.lines.length;
  }

  /** Line id; an empty line for an id outside the list. Callers must not change the array. */
  char[] getText(int id)
  {
    return id >= 0 && id < this.lines.length ? this.lines[id] : EMPTY;
  }
}
