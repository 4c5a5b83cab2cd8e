/**
 * The travel items (Game.inventory): the entries the MenuScreen map can mark, each naming one of
 * its eight places by a UI text id 126..133 (text t marks place t - 125 of the map). The Session
 * holds which entries are marked (getFirstSlot, getSecondSlot) and the item chosen for the HUD.
 *
 * Resource /IV, big-endian: u8 count, then count x u16 text id.
 */
public final class Inventory
{
  private int[] textIds;

  Inventory()
  {
    byte[] data = ByteReader.readResource("/IV");
    int count = data == null ? 0 : ByteReader.readByte(data, 0);
    this.textIds = new int[count];
    for (int i = 0; i < count; ++i) {
      this.textIds[i] = ByteReader.readShort(data, 1 + 2 * i) & 0xFFFF;
    }
  }

  /** The place text id (126..133) of entry slot. */
  int getPlaceText(int slot)
  {
    return this.textIds[slot];
  }

  /** The item chosen in the inventory screen (Session.selectItem), -1 for none. */
  int selectedItem()
  {
    return Game.session.selectedItem;
  }
}
