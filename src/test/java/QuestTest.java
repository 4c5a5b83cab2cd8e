/*
 * Tests quests driven through the emulated game: the notice board, quest cells, event lines and
 * the board's results. All tests share the session of one new game started before the class, and
 * several first move to the town with goTo. Map commands are either reached by walking and keys,
 * or sent straight through Audio.stage.play with a command and a parameter. Dialogue text is read
 * from TextDialog's private fields, and done events are checked through the session and the quest
 * table.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Quests: the notice board's place takes the player to its quest's map, where the quest cells
 * show the quest's events in order and mark them done; an event line shows once per visit of its
 * cell; the board's results; the quest a new game from the quest list plays, and where.
 */
public class QuestTest
{
  @BeforeClass
  public static void town() throws Exception
  {
    Emulator.newGame();
  }

  /** The dialogue line the box shows. */
  private static String shown() throws Exception
  {
    // rangeBuffer holds the start and the length of the shown line inside textChars.
    int[] range = (int[]) Emulator.get(TextDialog.class, GameCanvas.dialogue, "rangeBuffer");
    return new String((char[]) Emulator.get(TextDialog.class, GameCanvas.dialogue, "textChars"), range[0], range[1]);
  }

  private static void closeText() throws Exception
  {
    // Lets the dialogue run 30 ticks before the tap that closes it.
    Emulator.ticks(30);
    Emulator.tap(180, 300);
    Emulator.waitUntil("the text closed", new Emulator.Check() {
      public boolean ok() { return !GameCanvas.dialogue.hasActivity(); }
    });
  }

  @Test
  public void aPlaceOnTheBoardStartsItsQuestWhoseCellsShowItsEventsInOrder() throws Exception
  {
    Emulator.goTo(1, 0);
    // Stands at the board, tile (16,13), and presses fire (-5) to read it.
    Emulator.place(Emulator.mid(16), Emulator.mid(13));
    Emulator.key(-5);
    closeText();
    Emulator.waitUntil("the board", new Emulator.Check() {
      public boolean ok()
      {
        try {
          return Emulator.screen() instanceof MenuScreen;
        } catch (Exception e) {
          return false;
        }
      }
    });
    // Fire, two presses of '6', the left soft key and fire pick the board's place that leads to
    // map 14.
    Emulator.key(-5);
    Emulator.key('6');
    Emulator.key('6');
    Emulator.key(-6);
    Emulator.key(-5);
    Emulator.waitUntil("the forest", Emulator.onMap(14));
    assertEquals(101, Game.session.getQuestNo());

    // Moves onto the quest cell, 8 pixels below the middle of tile (2,3).
    Emulator.place(Emulator.mid(2), Emulator.mid(3) + 8);
    Emulator.holdUntil('2', "the quest's line", new Emulator.Check() {
      public boolean ok() { return GameCanvas.dialogue.hasActivity(); }
    });
    assertEquals("Broken branches mark a trail.", shown());
    // Showing event 23 marks it done, so 24 becomes the first open event.
    assertTrue(Game.session.isDone(101, 23));
    assertEquals(24, GameCanvas.questTable.findOpenEvent(101));
    closeText();
    Emulator.ticks(10);
    // Ten more ticks on the same cell bring no new line.
    assertFalse(GameCanvas.dialogue.hasActivity());
    // off the cell, whose requests would take the place of the next test's map change
    Emulator.place(Emulator.mid(4), Emulator.mid(8));
  }

  @Test
  public void aLineShowsOncePerVisitAndOnlyTheNextEventOfTheQuestIsMarkedDone() throws Exception
  {
    Emulator.goTo(1, 0);
    // Starting quest 102 makes 25 its first open event.
    Game.session.startQuest(true, 102);
    assertEquals(25, GameCanvas.questTable.findOpenEvent(102));
    // Event 26 is not the next open one: its line shows but it is not marked done.
    Audio.stage.play(1, 26);
    Emulator.ticks(2);
    assertTrue(GameCanvas.dialogue.hasActivity());
    assertFalse(Game.session.isDone(102, 26));
    closeText();
    // The same cell again in the same visit shows nothing.
    Audio.stage.play(1, 26);
    Emulator.ticks(2);
    assertFalse(GameCanvas.dialogue.hasActivity());

    // Moving to another cell begins a new visit.
    Emulator.place(Emulator.mid(12), Emulator.mid(10));
    Audio.stage.play(1, 25);
    Emulator.ticks(2);
    assertEquals("Ripples on the lake... something below.", shown());
    assertTrue(Game.session.isDone(102, 25));
    assertEquals(26, GameCanvas.questTable.findOpenEvent(102));
    closeText();
    Game.session.markDone(102, 26);
    // With every event done, findOpenEvent gives -1; an unknown quest gives -1 too.
    assertEquals(-1, GameCanvas.questTable.findOpenEvent(102));
    assertEquals(-1, GameCanvas.questTable.findOpenEvent(99));
  }

  @Test
  public void theBoardsResultsCloseItTravelToTheTownOrToAPlacesQuest() throws Exception
  {
    // Pairs of a board result and the map it should end on: 0, 3 and 2 stay in town, 100 goes to
    // map 10.
    int[][] results = { { 0, 1 }, { 3, 1 }, { 2, 1 }, { 100, 10 } };
    for (int i = 0; i < results.length; ++i) {
      Emulator.goTo(1, 1);
      int[] at = Emulator.playerAt();
      // Command 5 opens the board menu and command 4 delivers its result.
      Audio.stage.play(5, 0);
      Emulator.ticks(2);
      assertTrue(Emulator.screen() instanceof MenuScreen);
      Audio.stage.play(4, results[i][0]);
      Emulator.waitUntil("the board's result", Emulator.onMap(results[i][1]));
      Emulator.ticks(3);
      // After the result, no screen remains open.
      assertNull(Emulator.screen());
      if (results[i][0] == 2) {
        // Result 2 moves the player to the middle of tile (10,10); the others under 100 leave the
        // player where they stood.
        assertArrayEquals(new int[] { Emulator.mid(10), Emulator.mid(10) }, Emulator.playerAt());
      } else if (results[i][0] < 100) {
        assertArrayEquals(at, Emulator.playerAt());
      }
    }
    // The last result, 100, leaves quest 100 as the current quest.
    assertEquals(100, Game.session.getQuestNo());
  }

  @Test
  public void theQuestListsQuestIsPlayedFromItsMapAndANewGameAfterItIsQuest100InTown() throws Exception
  {
    Session s = new Session();
    s.startQuest(false, 105);
    s.newGame();
    assertEquals(105, s.getQuestNo());
    // Started with false, the new game keeps quest 105, and its result starts on map 40.
    assertEquals(40, ((int[]) s.getResult())[0]);
    s.startQuest(true, 103);
    s.newGame();
    assertEquals(100, s.getQuestNo());
    // Started with true, the new game falls back to quest 100 in town, map 1.
    assertEquals(1, ((int[]) s.getResult())[0]);
  }
}
