/*
 * Tests save slots: writing at a map change, continuing from the main menu, round-tripping a
 * record, and choosing a slot for a new game. The first test plays through the emulator from the
 * one new game the class starts, then returns to the title to load the slot just written. The
 * other tests drive Session directly and read records from the SaveData store through ByteReader.
 * Comparing bytes after a load and a second save shows that a record survives the round trip.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Save slots: a map change writes the game to its slot and the main menu's row 0 continues it;
 * a written record reads back as the same game; empty and missing slots; the slot a new game takes.
 */
public class SaveTest
{
  @BeforeClass
  public static void town() throws Exception
  {
    Emulator.newGame();
  }

  @Test
  public void aGameWrittenAtAMapChangeContinuesFromItsSlot() throws Exception
  {
    // Counts item 1 before opening the dungeon chest.
    final int items = Game.session.getPlayerCount(1);
    Game.session.spendGold(123);
    // Entering the dungeon is the map change that writes the save.
    Emulator.holdUntil('2', "the dungeon", Emulator.onMap(10));
    // Stands 6 pixels above the middle of tile (3,21) and presses fire to open the chest.
    Emulator.place(Emulator.mid(3), Emulator.mid(21) - 6);
    Emulator.key(-5);
    Emulator.waitUntil("the chest's item", new Emulator.Check() {
      public boolean ok() { return Game.session.getPlayerCount(1) == items + 1; }
    });
    Emulator.key(-5);
    // Walking from (10,22) holding '8' leads back to the town, another map change.
    Emulator.place(Emulator.mid(10), Emulator.mid(22));
    Emulator.holdUntil('8', "the town", Emulator.onMap(1));
    int slot = Game.session.saveSlot;

    // back to the title, as after a restart
    Game.changeScene(0, false);
    Emulator.ticks(3);
    // With a save present the main menu opens on row 0, where it continues the game.
    assertEquals(0, Emulator.menu("selection"));
    Emulator.key(-5);
    // Moves down once per slot number to reach the written slot.
    for (int i = 0; i < slot; ++i) {
      Emulator.key(-2);
    }
    Emulator.key(-5);
    Emulator.key(-5);
    Emulator.waitUntil("the field", new Emulator.Check() {
      public boolean ok() { return World.scene != null; }
    });
    Emulator.ticks(3);
    assertEquals(1, Audio.stage.getMapId());
    // Continuing puts the player at tile (10,1) in town, where the walk back arrived.
    assertArrayEquals(new int[] { Emulator.mid(10), Emulator.mid(1) }, Emulator.playerAt());
    // A new game starts with 500 gold, so 377 shows the spent gold was saved.
    assertEquals(500 - 123, Game.session.getGold());
    assertEquals(items + 1, Game.session.getPlayerCount(1));
    assertEquals(slot, Game.session.saveSlot);
  }

  @Test
  public void aWrittenRecordReadsBackAsTheSameGame() throws Exception
  {
    Session s = new Session();
    s.newGame();
    s.addGold(77);
    s.addItem(143, 5);
    s.addEquipment(3, 2);
    s.markTreasureOpened(10, 4);
    s.startQuest(true, 103);
    s.selectItem(143);
    ByteReader.setLevel(0, 7);
    s.saveSlot = 1;
    s.save();
    byte[] written = ByteReader.loadRecord("SaveData", 1);
    Session t = new Session();
    t.loadSave(written);
    t.saveSlot = 1;
    t.save();
    // Saving the loaded game writes identical bytes.
    assertArrayEquals(written, ByteReader.loadRecord("SaveData", 1));
    assertEquals(577, t.getGold());
    // 5 added to the 3 a new game holds gives 8.
    assertEquals(8, t.getPlayerCount(143));
    assertEquals(103, t.getQuestNo());
  }

  @Test
  public void emptyAndMissingSlotsAreNoneAndANewGameTakesTheFirstEmptySlot() throws Exception
  {
    // Empties every slot; deleting a store that does not exist throws, which is ignored.
    try {
      RecordStore.deleteRecordStore("SaveData");
    } catch (Exception e) {
      // no store yet
    }
    assertNull(ByteReader.loadRecord("SaveData", 0));
    Session s = new Session();
    s.newGame();
    assertEquals(0, s.saveSlot);
    s.saveSlot = 2;
    s.save();
    assertNull(ByteReader.loadRecord("SaveData", 0));
    assertNull(ByteReader.loadRecord("SaveData", 1));
    // Writing slot 2 leaves slots 0 and 1 empty.
    assertTrue(Game.hasSaveData(ByteReader.loadRecord("SaveData", 2)));
    s.newGame();
    assertEquals(0, s.saveSlot);
    s.save();
    s.newGame();
    // A new game takes the lowest empty slot: 0 first, then 1 once 0 is written.
    assertEquals(1, s.saveSlot);
    s.save();
    s.newGame();
    // With slots 0, 1 and 2 all written, a new game goes back to slot 0.
    assertEquals(0, s.saveSlot);
  }
}
