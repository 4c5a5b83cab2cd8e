/*
 * Checks field rules on the generated maps of one game that is started once for all tests. Each
 * test first moves with goTo(map, entrance) and places the player on cell midpoints (36-px cells,
 * mid(n) = 36n + 18), because test order is not fixed. Items, keys and chest flags a test gains
 * stay in the session for the tests that follow.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the field rests on, on the generated maps: walls, ledges of level and event cells,
 * sliding along a wall, start positions, chests and their saved flag, the locked door and its
 * key, a message over a closing dialogue box, teleporting onto the upper level, and a map smaller
 * than the screen.
 */
public class FieldRulesTest
{
  /**
   * Cell size in world pixels, the same 36 that Emulator.mid uses.
   */
  private static final int C = 36;

  @BeforeClass
  public static void town() throws Exception
  {
    Emulator.newGame();
  }

  @Test
  public void wallsAndEventCellsBlockAndTheWalkSlidesAlongAWall() throws Exception
  {
    Emulator.goTo(1, 0);
    MapView map = MapView.instance;
    Emulator.place(Emulator.mid(10), Emulator.mid(10));
    // Results seen here: 0 for a free point, 1 for column 0 and for x = -1 outside the map, and 2
    // for cell (9, 5), at world point (342, 198).
    assertEquals(0, map.checkMovable(Emulator.mid(10), Emulator.mid(9)));
    assertEquals(1, map.checkMovable(Emulator.mid(0), Emulator.mid(9)));
    assertEquals(2, map.checkMovable(Emulator.mid(9), Emulator.mid(5)));
    assertEquals(1, map.checkMovable(-1, Emulator.mid(9)));

    // up-left ('1') under the top wall: y stays, x goes on
    Emulator.place(Emulator.mid(5), C + 12);
    // The player starts at y = C + 12 = 48 under the top wall; after 10 ticks y may drop by at
    // most 2 px while x decreases.
    Emulator.hold('1', 10);
    int[] p = Emulator.playerAt();
    assertTrue(p[0] < Emulator.mid(5));
    assertTrue(p[1] >= C + 12 - 2);
  }

  @Test
  public void aTapWalksThePlayerToItAndStraightBelowStaysInLine() throws Exception
  {
    Emulator.goTo(1, 0);
    Emulator.place(Emulator.mid(10), Emulator.mid(10));
    int[] view = new int[2];
    MapView.instance.getCameraOffset(view);
    // World point (378, 450) minus the camera offset gives the screen point to tap.
    Emulator.tap(Emulator.mid(10) - view[0], Emulator.mid(12) - view[1]);
    Emulator.ticks(20);
    int[] p = Emulator.playerAt();
    assertEquals(Emulator.mid(10), p[0]);
    assertTrue(p[1] > Emulator.mid(11));
  }

  @Test
  public void startPositionsFollowTheEntranceKey() throws Exception
  {
    Emulator.goTo(1, 0);
    int[] p = new int[2];
    // Key (entrance << 16 | map) = 65537 gives (378, 54); the unknown key 7 << 16 | 99 gives (378,
    // 378).
    MapView.instance.findStartPosition(p, 1 << 16 | 1);
    assertArrayEquals(new int[] { Emulator.mid(10), Emulator.mid(1) }, p);
    MapView.instance.findStartPosition(p, 7 << 16 | 99);
    assertArrayEquals(new int[] { Emulator.mid(10), Emulator.mid(10) }, p);
  }

  @Test
  public void aChestGivesItsItemOnceAndStaysOpen() throws Exception
  {
    Emulator.goTo(10, 1);
    final int before = Game.session.getPlayerCount(1);
    // The chest's interaction point is (126, 768), 6 px above the middle of cell 21.
    Emulator.place(Emulator.mid(3), Emulator.mid(21) - 6);
    Emulator.key(-5);
    Emulator.waitUntil("the chest's item", new Emulator.Check() {
      public boolean ok() { return Game.session.getPlayerCount(1) == before + 1; }
    });
    assertTrue(Game.session.isOpenedItem(1));
    Emulator.key(-5);
    Emulator.goTo(1, 1);
    Emulator.goTo(10, 1);
    // Leaving for map 1 and coming back rebuilds map 10; the opened chest is no longer found
    // there.
    assertEquals(-1, MapView.instance.findChestAt(new int[] { Emulator.mid(3), Emulator.mid(21) - 6 }));
    Emulator.place(Emulator.mid(3), Emulator.mid(21) - 6);
    Emulator.key(-5);
    Emulator.ticks(5);
    assertEquals(before + 1, Game.session.getPlayerCount(1));
  }

  @Test
  public void aShopkeepersTextClosesWithATapAndOpensTheShop() throws Exception
  {
    Emulator.goTo(1, 0);
    Emulator.place(Emulator.mid(4), Emulator.mid(19) + 4);
    Emulator.key(-5);
    assertTrue(GameCanvas.dialogue.hasActivity());
    // The 30 ticks come before the tap at (180, 300), which must both close the text and lead to
    // the shop.
    Emulator.ticks(30);
    Emulator.tap(180, 300);
    Emulator.waitUntil("the shop", new Emulator.Check() {
      public boolean ok()
      {
        try {
          return Emulator.get(Audio.class, Audio.stage, "screen") instanceof TradeScreen;
        } catch (Exception e) {
          return false;
        }
      }
    });
    Audio.stage.play(12, 0);
    Emulator.ticks(3);
  }

  @Test
  public void aMessageDropsTheLineWaitingForTheClosingBox() throws Exception
  {
    Emulator.goTo(1, 0);
    Emulator.place(Emulator.mid(10), Emulator.mid(10));
    final TextDialog hud = GameCanvas.dialogue;
    hud.queueText(18, 0, 0, true);
    Emulator.waitUntil("the box", new Emulator.Check() {
      public boolean ok()
      {
        try {
          // State 3 of slot 0 is what the test waits for before hiding the box.
          return ((int[]) Emulator.get(TextDialog.class, hud, "slotStates"))[0] == 3;
        } catch (Exception e) {
          return false;
        }
      }
    });
    hud.hideSlot(0);
    hud.queueText(19, 0, 0, true);
    hud.showSystemText(1, true);
    Emulator.key('5');
    Emulator.ticks(5);
    assertFalse(hud.hasActivity());
  }

  @Test
  public void theLockedDoorOpensOnlyWithItsKey() throws Exception
  {
    Emulator.goTo(10, 1);
    // (378, 474) is 6 px into row 13, below the door.
    int[] below = { Emulator.mid(10), 13 * C + 6 };
    int[] side = new int[1];
    assertEquals(-1, MapView.instance.findDoorAt(below, side));
    // One of item 5 is enough for the door to be found; it stays in the session for later tests.
    Game.session.addItem(5, 1);
    assertTrue(MapView.instance.findDoorAt(below, side) >= 0);
  }

  @Test
  public void aTeleportOntoTheUpperLevelLetsThePlayerWalkThere() throws Exception
  {
    Emulator.goTo(10, 1);
    Emulator.place(Emulator.mid(14), Emulator.mid(16));
    // Standing on the pad at (522, 594) sends the player to y = mid(4) = 162; walking needs
    // control back after the fade.
    Emulator.waitUntil("the other pad", new Emulator.Check() {
      public boolean ok() { return Emulator.playerAt()[1] == Emulator.mid(4); }
    });
    Emulator.waitUntil("the fade", new Emulator.Check() {
      public boolean ok() { return Game.session.hasControl(); }
    });
    Emulator.hold(-2, 12);
    assertTrue(Emulator.playerAt()[1] > Emulator.mid(4));
  }

  @Test
  public void aOneTileLadderMovesThePlayerOneTileDown() throws Exception
  {
    Emulator.goTo(10, 1);
    Emulator.place(Emulator.mid(17), Emulator.mid(7) + 10);
    Emulator.holdUntil(-2, "the ladder", new Emulator.Check() {
      public boolean ok() { return !Audio.stage.field.isIdle(); }
    });
    Emulator.waitUntil("the end of the move", new Emulator.Check() {
      public boolean ok() { return Audio.stage.field.isIdle(); }
    });
    // y must reach at least 324, the top edge of cell 9.
    assertTrue(Emulator.playerAt()[1] >= Emulator.mid(9) - 18);
  }

  @Test
  public void aMapSmallerThanTheScreenShowsNothingBesideIt() throws Exception
  {
    Emulator.goTo(14, 0);
    Emulator.ticks(3);
    // Emulator.pixel adds 47 to y; black at (340, 200) and (100, 500) and not at (100, 100) bound
    // the drawn map.
    assertEquals(0, Emulator.pixel(340, 200));
    assertEquals(0, Emulator.pixel(100, 500));
    assertFalse(Emulator.pixel(100, 100) == 0);
  }
}
