/**
 * Glue between loading and the field: the start of a loaded game, and the extra event cells of
 * each map (pack /EV, entry = map id: u8 count, then count 10-byte event records).
 */
public final class Helper
{
  /** Where the loaded game starts: {map id, entrance index or -1, x, y}; null for a new game. */
  static int[] start;

  /** Takes what the session made of a loaded slot: the place where the game goes on. */
  static void setStart(Object result)
  {
    start = (int[]) result;
  }

  /** The extra event records of a map; out[0] = their count, out[1] = offset of the first. */
  static byte[] readMapCells(int mapId, int[] out)
  {
    byte[] cells = ByteReader.readSection(ByteReader.readResource("/EV"), mapId);
    out[0] = cells == null ? 0 : cells[0] & 0xFF;
    out[1] = 1;
    return out[0] == 0 ? null : cells;
  }
}
