/**
 * One party member's card in the shop's left column (TradeScreen), one 30-px row per party slot:
 * the character's name and level, greyed while the shop compares equipment the member cannot use.
 */
public final class SlotCard
{
  /** The level label. */
  private static final int LEVEL_TEXT = 248;

  static void drawSlotCard(int member, int x, int y, boolean usable, boolean comparing)
  {
    int charId = ByteReader.getCharId(member);
    if (charId < 0) {
      return;
    }
    boolean grey = comparing && !usable;
    Game.text.drawLine(charId, x + 4, y + 5, grey ? 4 : 0, 0);
    char[] buf = ByteReader.getTextBuffer();
    int len = Game.text.copyLine(LEVEL_TEXT, buf, 0);
    len += ByteReader.writeNumber(ByteReader.getLevel(member), 2, buf, len);
    Game.text.drawChars(buf, 0, len, x + 12 + Game.text.measureText(charId), y + 5, grey ? 4 : 3, 0);
  }
}
