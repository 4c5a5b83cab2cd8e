/*
 * Tests the screens the field opens: the shop at its counter, the item list and the bestiary. One
 * new game started before the class is shared by all three tests, and each places the player
 * before pressing keys or tapping. Screen state is read from private fields through Emulator.get,
 * and waitFor polls until the open screen has the expected class. Results are checked in the
 * session: gold and equipment after a purchase, and item counts after use.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The screens opened on the field: the shop from its counter, the items and the bestiary. */
public class ScreensTest
{
  @BeforeClass
  public static void town() throws Exception
  {
    Emulator.newGame();
  }

  private static int field(Object of, String name) throws Exception
  {
    // Reads a private int field by reflection; the value arrives boxed as an Integer.
    return ((Integer) Emulator.get(of.getClass(), of, name)).intValue();
  }

  private static void waitFor(final Class type) throws Exception
  {
    Emulator.waitUntil(type.getName(), new Emulator.Check() {
      public boolean ok()
      {
        try {
          // An exception while reading the screen counts as not yet open.
          return type.isInstance(Emulator.screen());
        } catch (Exception e) {
          return false;
        }
      }
    });
  }

  @Test
  public void theCounterOpensTheShopWhereTapsAndKeysBuy() throws Exception
  {
    // in the west zone, a tap on the counter above the player
    Emulator.place(108, 486);
    // Converts the counter's world point (108,430) to screen coordinates by subtracting the view
    // origin.
    Emulator.tap(108 - MapView.instance.getViewX(), 430 - MapView.instance.getViewY());
    assertTrue(GameCanvas.dialogue.hasActivity());
    Emulator.ticks(30);
    // Closes the counter's text after 30 ticks; the shop opens next.
    Emulator.tap(180, 300);
    waitFor(TradeScreen.class);
    TradeScreen shop = (TradeScreen) Emulator.screen();
    Emulator.key('5');
    // the first visit's tip closes with a tap
    Emulator.tap(180, 300);
    // The first shop visit sets hint bit 2.
    assertTrue((Session.hintFlags & 2) != 0);

    Layout layout = (Layout) Emulator.get(TradeScreen.class, shop, "layout");
    assertEquals(1, field(shop, "quantity"));
    // A tap on point 24 of layout frame 102 raises the quantity from 1 to 2.
    Emulator.tap(layout.getX(102, 24), layout.getY(102, 24));
    assertEquals(2, field(shop, "quantity"));
    Emulator.key(-6);
    // The left soft key switches the shop to category 1.
    assertEquals(1, field(shop, "category"));

    int item = ((int[]) Emulator.get(TradeScreen.class, shop, "itemIndexes"))[0];
    int quantity = field(shop, "quantity");
    int gold = Game.session.getGold();
    int owned = Game.session.getEquipmentCount(item);
    Emulator.key('5');
    Emulator.key('2');
    // '5', '2', '5' buy the first item of the category at the current quantity.
    Emulator.key('5');
    Emulator.ticks(3);
    assertEquals(owned + quantity, Game.session.getEquipmentCount(item));
    // Gold falls by quantity × price.
    assertEquals(gold - quantity * Game.equipment.price(item), Game.session.getGold());
    Audio.stage.play(12, 0);
    Emulator.ticks(3);
  }

  @Test
  public void theLeftSoftKeyOpensTheItemsWhereAnItemIsUsed() throws Exception
  {
    // Stands at (378,378), away from the counter, so soft keys open the menus.
    Emulator.place(378, 378);
    Emulator.key(-6);
    waitFor(InventoryScreen.class);
    int item = ((int[]) Emulator.get(InventoryScreen.class, Emulator.screen(), "itemIds"))[0];
    int count = Game.session.getPlayerCount(item);
    assertTrue(count > 0);
    Emulator.key('5');
    Emulator.key('5');
    Emulator.key('2');
    Emulator.key('5');
    // Using the item spends exactly one, and the screen closes.
    assertEquals(count - 1, Game.session.getPlayerCount(item));
    assertEquals(null, Emulator.screen());
  }

  @Test
  public void theRightSoftKeyOpensTheBestiaryWhereSeenEntriesPage() throws Exception
  {
    // Marks entries 0 and 2 as seen; reloadPages makes the bestiary rebuild its pages.
    Assets.seen[0] = true;
    Assets.seen[2] = true;
    Assets.reloadPages = true;
    Emulator.place(378, 378);
    Emulator.key(-7);
    waitFor(CollectionScreen.class);
    CollectionScreen book = (CollectionScreen) Emulator.screen();
    Emulator.key('5');
    assertEquals(1, field(book, "state"));
    Emulator.key('6');
    // With only entries 0 and 2 seen, one press of '6' puts the cursor at column 2.
    assertEquals(2, book.cursorCol);
    Emulator.key(-7);
    // Two presses of the right soft key back all the way out to the field.
    Emulator.key(-7);
    assertEquals(null, Emulator.screen());
  }
}
