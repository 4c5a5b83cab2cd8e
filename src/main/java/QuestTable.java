/**
 * The quest table (GameCanvas.questTable): per quest number, its place on the notice board, the
 * map where it is played, and its event scripts in the order they open. An event is done once the
 * Session's flag (quest, event) is set.
 *
 * Resource /QT, big-endian: u8 count, then per quest: u16 quest number, u16 place (UI text id of
 * its travel entry), u8 map id, u8 n, n x u8 event id.
 */
public final class QuestTable
{
  private int[] questNos;
  private int[] places;
  private int[] maps;
  private byte[][] events;

  QuestTable()
  {
    byte[] data = ByteReader.readResource("/QT");
    int count = data == null ? 0 : ByteReader.readByte(data, 0);
    this.questNos = new int[count];
    this.places = new int[count];
    this.maps = new int[count];
    this.events = new byte[count][];
    int off = 1;
    for (int i = 0; i < count; ++i) {
      this.questNos[i] = ByteReader.readShort(data, off) & 0xFFFF;
      this.places[i] = ByteReader.readShort(data, off + 2) & 0xFFFF;
      this.maps[i] = ByteReader.readByte(data, off + 4);
      this.events[i] = new byte[ByteReader.readByte(data, off + 5)];
      System.arraycopy(data, off + 6, this.events[i], 0, this.events[i].length);
      off += 6 + this.events[i].length;
    }
  }

  /** The first event of the quest not yet done, or -1 when all are done or the quest is unknown. */
  int findOpenEvent(int questNo)
  {
    int i = indexOf(questNo);
    for (int k = 0; i >= 0 && k < this.events[i].length; ++k) {
      int event = this.events[i][k] & 0xFF;
      if (!Game.session.isDone(questNo, event)) {
        return event;
      }
    }
    return -1;
  }

  /** The row of quest questNo in the table, or -1. */
  private int indexOf(int questNo)
  {
    for (int i = 0; i < this.questNos.length; ++i) {
      if (this.questNos[i] == questNo) {
        return i;
      }
    }
    return -1;
  }

  /** The number of the quest whose place is the UI text id place, or -1. */
  int findQuest(int place)
  {
    for (int i = 0; i < this.places.length; ++i) {
      if (this.places[i] == place) {
        return this.questNos[i];
      }
    }
    return -1;
  }

  /** The map where quest questNo is played, or -1 for an unknown quest. */
  int getMap(int questNo)
  {
    int i = indexOf(questNo);
    return i < 0 ? -1 : this.maps[i];
  }
}
