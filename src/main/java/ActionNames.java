/**
 * The names of the enemy actions (Game.names), read from the action templates: entry 3 of
 * ByteReader.archive, in the format of ActionSelector.loadTemplates (u16 count, then per template
 * u8 id, u8 L, L x u16 name chars and 16 bytes more). An id without a template gets the first
 * template's name, as ActionSelector gives it the first template.
 */
final class ActionNames
{
  private final int[] ids;
  private final char[][] names;

  ActionNames()
  {
    byte[] data = ByteReader.readSection(ByteReader.archive, 3);
    int n = ByteReader.readShort(data, 0);
    this.ids = new int[n];
    this.names = new char[n][];
    int off = 2;
    for (int i = 0; i < n; ++i) {
      this.ids[i] = ByteReader.readByte(data, off);
      this.names[i] = new char[ByteReader.readByte(data, off + 1)];
      off += 2;
      for (int k = 0; k < this.names[i].length; ++k, off += 2) {
        this.names[i][k] = ByteReader.readChar(data, off);
      }
      off += 16;
    }
  }

  final char[] nameOf(int id)
  {
    for (int i = 0; i < this.ids.length; ++i) {
      if (this.ids[i] == id) {
        return this.names[i];
      }
    }
    return this.names[0];
  }
}
