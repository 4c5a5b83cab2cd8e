/**
 * The player table (Game.playerTable): per player id (Session.getPlayerId), the side quest that the
 * player can take on.
 *
 * Resource /PY, big-endian: u8 count, then count rows of 4 bytes: u8 kind (2: a treasure hunt, a
 * random treasure chest is set on the quest map), u16 item index (the item the hunt's chest holds),
 * u8 map slot (the map id of the hunt).
 */
public final class PlayerTable
{
  private int[] kinds;
  private int[] itemIndexes;
  private int[] mapSlots;

  PlayerTable()
  {
    byte[] data = ByteReader.readResource("/PY");
    int count = data == null ? 0 : ByteReader.readByte(data, 0);
    this.kinds = new int[count];
    this.itemIndexes = new int[count];
    this.mapSlots = new int[count];
    for (int i = 0, off = 1; i < count; ++i, off += 4) {
      this.kinds[i] = ByteReader.readByte(data, off);
      this.itemIndexes[i] = ByteReader.readShort(data, off + 1) & 0xFFFF;
      this.mapSlots[i] = ByteReader.readByte(data, off + 3);
    }
  }

  /** 0 for a player id past the table. */
  int getKind(int playerId)
  {
    return playerId >= 0 && playerId < this.kinds.length ? this.kinds[playerId] : 0;
  }

  /** The item of the player's side quest; -1 for a player id past the table. */
  int getItemIndex(int playerId)
  {
    return playerId >= 0 && playerId < this.itemIndexes.length ? this.itemIndexes[playerId] : -1;
  }

  /** The map id of the player's side quest; -1 for a player id past the table. */
  int getMapSlot(int playerId)
  {
    return playerId >= 0 && playerId < this.mapSlots.length ? this.mapSlots[playerId] : -1;
  }
}
