/*
 * Builds and draws a two-column item list on a sliding panel taken from frame 56 of the session
 * layout. The constructor collects into itemIds the ids of held items that carry flag 4. scrollBy
 * moves the panel's horizontal offset in or out. draw paints according to the inherited state:
 * states 1, 2, 4 and 5 draw the panel at the current offset, state 3 draws one text line, and
 * state 7 draws the page starting at scrollPos with highlight, description, cursor and page
 * arrows. getSelectedItem and draw both treat the inherited pending index as a position in
 * itemIds.
 */
import javax.microedition.lcdui.Graphics;

public final class InventoryScreen2 extends CardBattle implements ItemListener {
  private AnimatedSprite cursorSprite;
  AnimatedSprite[] buttons;
  int visibleRows;
  /**
   * Horizontal shift of the panel, written by scrollBy and read by draw in states 1, 2, 4 and 5.
   */
  int offset;
  /**
   * Index in itemIds of the first item on the visible page; draw shows at most four items from
   * here.
   */
  int scrollPos;
  /**
   * Scratch rectangle that fillBounds refills before each use, so nothing in it carries over
   * between calls.
   */
  private int[] bounds;
  int pageStart;
  int pageSize;
  int itemTotal;
  /**
   * Listed item ids; only the first itemTotal entries are filled.
   */
  private int[] itemIds;
  /**
   * In battle mode, holds at 0, 1 and 2 the counts of ids 143, 144 and 159 as they were before the
   * constructor overwrote them.
   */
  public int[] savedCounts;

  InventoryScreen2() {
    Layout layout;
    bounds = new int[4];
    itemIds = new int[100];
    savedCounts = new int[3];

    // The counts of 143, 144 and 159 are saved in savedCounts before they are forced to 3, 1 and
    // 1, and only those three can be listed.
    if (ByteReader.battleMode) {
      savedCounts[0] = Game.session.getPlayerCount(143);
      savedCounts[1] = Game.session.getPlayerCount(144);
      savedCounts[2] = Game.session.getPlayerCount(159);

      Game.session.setPlayerCount(143, 3);
      Game.session.setPlayerCount(144, 1);
      Game.session.setPlayerCount(159, 1);

      int i = 0;
      itemTotal = 0;

      int[] legacyIds = {143, 144, 159};

      // Walks the three ids in order, so itemIds keeps the order 143, 144, 159 among those that
      // pass both tests.
      while (i < 3) {
        int id = legacyIds[i];
        if (Game.session.getPlayerCount(id) > 0) {
          if (Game.playerItems.hasFlag(id, 4)) {
            itemIds[itemTotal++] = id;
          }
        }
        ++i;
      }
    } else {
      itemTotal = 0;

      // Scans ids 0 to 250 in ascending order, so the list is sorted by id; an id enters only if
      // its count is above zero and it has flag 4.
      for (int i = 0; i < 251; ++i) {
        if (Game.session.getPlayerCount(i) > 0) {
          if (Game.playerItems.hasFlag(i, 4)) {
            itemIds[itemTotal++] = i;
          }
        }
      }

      // The empty list gets a different second hud argument, 72 instead of 73; this choice is made
      // only outside battle mode.
      if (itemTotal == 0) {
        Game.hud.setItems(84, 72);
      } else {
        Game.hud.setItems(84, 73);
      }
    }

    // The cursor and both button sprites use the same session layout that draw uses for frame 56.
    layout = Game.session.getLayout();
    cursorSprite = new AnimatedSprite(layout, 0, 0);
    cursorSprite.setAnimIfChanged(4);

    buttons = new AnimatedSprite[2];

    for (int i = 0; i < 2; ++i) {
      buttons[i] = new AnimatedSprite(layout, 0, 0);
    }

    buttons[0].setAnimIfChanged(12);
    buttons[1].setAnimIfChanged(11);
    // draw registers its touch widgets and areas on this object on each state 7 frame.
    menu = new Blink(this);
  }

  /**
   * Maps the inherited pending index to an item id; the same index picks the highlighted row and
   * the description in draw.
   */
  public final int getSelectedItem() {
    return itemIds[getPending()];
  }

  /**
   * Returns true once offset reaches the end of its slide, which is 0 when scrollRight is set
   * and minus the width of frame 56 otherwise.
   */
  public final boolean scrollBy(int tick, boolean scrollRight, boolean clampToMax) {
    Layout layout;

    // With no session layout, offset is not changed and the call reports the slide as unfinished.
    if ((layout = Game.session.getLayout()) != null) {
      int pageWidth;
      int start;
      int target = 0;
      pageWidth = layout.getWidth(56);

      // target starts at 0, so the rightward slide runs from minus the frame width to 0, and the
      // leftward slide runs from 0 to minus the width.
      if (scrollRight) {
        start = -pageWidth;
        offset = ByteReader.moveBy(tick, 4, start, 0);
      } else {
        start = 0;
        target = -pageWidth;
        offset = ByteReader.moveBy(tick, 4, 0, target);
      }

      // The slide direction picks the finishing test. Example with width 240: sliding right, start
      // -240 is below target 0, so the call returns true once offset is at least 0; sliding left,
      // start 0 is above target -240, so it returns true once offset is at most -240.
      if (start < target) {
        if (offset >= target) {
          return true;
        }
      } else if (offset <= target) {
        return true;
      }
    }

    return false;
  }

  public final void draw(Graphics graphics) {
    char[] text;
    int len;
    int pendingIdx;

    int state = getState();
    Layout layout = Game.session.getLayout();

    switch (state) {
      case 1:
      case 4:
        if (layout != null) {
          layout.fillBounds(bounds, 56, 0, 0, 0);
          // Shifting both edges of the bounds by offset keeps the clip on the sliding frame.
          bounds[0] += offset;
          bounds[2] += offset;
          // The shifted rectangle is marked for redraw before the frame is painted at the same
          // offset.
          ByteReader.invalidate(bounds);
          layout.drawFrame(56, offset, 0, 0);
        }
        break;

      case 2:
      case 5:
        layout.fillBounds(bounds, 56, 0, 0, 0);
        bounds[0] += offset;
        bounds[2] += offset;
        ByteReader.invalidate(bounds);
        layout.drawFrame(56, offset, 0, 0);
        break;

      case 3:
        layout.drawFrame(56, 0, 0, 0);
        text = ByteReader.getTextBuffer();
        len = Game.text.copyLine(228, text, 0);

        Game.text.drawChars(
            text,
            0,
            len,
            12,
            105,
            0,
            0);
        break;

      case 7:
        Layout layout1;
        (layout1 = Game.session.getLayout()).drawFrame(56, 0, 0, 0);
        pendingIdx = getPending();
        int spacing;
        // spacing is the step between the two columns; columnX starts at that value so that the
        // first toggle in the loop sets it to 0.
        int columnX = spacing = layout1.getStep(56, 3, 6);

        int highlight;
        int row;
        int itemId;
        int nameY;

        // A result other than -1 means the widget was registered this frame; the loop then adds a
        // touch area for each row instead of drawing frame 31 under it.
        highlight = menu.addWidget(1, 15, 2, 39, 4, 39);

        // Rows alternate columns and pair up vertically. columnX toggles 0, spacing, 0, spacing
        // and row / 2 is 0, 0, 1, 1, so rows 0 and 1 sit left and right at the top, and rows 2 and
        // 3 do the same 40 pixels lower.
        for (row = 0; row < 4 && scrollPos + row < itemTotal; ++row) {
          if (columnX == 0) {
            columnX = spacing;
          } else {
            columnX = 0;
          }

          if (highlight != -1) {
            // Right-column areas start 20 pixels further in, and every area is 20 pixels narrower
            // than icon frame 31.
            menu.addArea(
                1,
                highlight,
                layout1.getX(56, 2)
                    + columnX + (columnX == 0
                    ? 0
                    : 20),
                layout1.getY(56, 2)
                    + 20
                    + Game.icons.getTop(31)
                    + row / 2 * 40,
                Game.icons.getWidth(31) - 20,
                Game.icons.getHeight(31),
                0);
          } else {
            Game.icons.drawFrame(31,
                layout1.getX(56, 2) + columnX,
                layout1.getY(56, 2) + 20
                    + row / 2 * 40,
                0);
          }

          itemId = itemIds[scrollPos + row];

          int nameX = layout1.getX(56, 3) + columnX - 5;

          nameY = layout1.getY(56, 3) + 20 - 2;

          int style;
          // Items not usable in battle get style 3, which selects frame 33 and the style 3 name
          // text; usable items get frame 32 when pending and frame 31 otherwise.
          if (Game.playerItems.isUsableInBattle(itemId)) {
            style = 0;
          } else {
            style = 3;
          }

          if (style == 0) {
            if ((scrollPos + row) == pendingIdx) {
              Game.icons.drawFrame(32,
                  layout1.getX(56, 2) + columnX,
                  layout1.getY(56, 2)
                      + 20 + row / 2 * 40,
                  0);
            } else {
              Game.icons.drawFrame(31,
                  layout1.getX(56, 2) + columnX,
                  layout1.getY(56, 2)
                      + 20 + row / 2 * 40,
                  0);
            }
          } else {
            Game.icons.drawFrame(33,
                layout1.getX(56, 2) + columnX,
                layout1.getY(56, 2) + 20
                    + row / 2 * 40,
                0);
          }

          char[] name = Game.playerItems.getName(itemId);

          layout1.drawFrame(42,
              layout1.getX(56, 2) + columnX + 3,
              layout1.getY(56,
                  2)
                  + 20 + row / 2
                  * 40,
              0);

          Game.text.drawBlinkingChars(
              name,
              0,
              name.length,
              nameX,
              nameY + row / 2 * 40,
              style,
              0,
              94,
              18,
              row);

          // The count shown is the session's current count, so in battle mode it is the forced
          // value, not the one kept in savedCounts.
          char[] countText = String.valueOf(Game.session.getPlayerCount(itemId)).toCharArray();

          Game.text.drawChars(
              countText,
              0,
              countText.length,
              layout1.getX(56, 4) + columnX,
              layout1.getY(56, 4) + 20
                  + row / 2 * 40,
              0,
              8);
        }

        int visibleRow;
        // The description always follows the pending item, even when that item lies off the
        // visible page.
        char[] description = Game.playerItems.getDescription(itemIds[pendingIdx]);

        Game.text.drawBlinkingChars(
            description,
            0,
            description.length,
            layout1.getX(56, 5),
            layout1.getY(56, 5),
            5,
            0,
            200,
            18,
            4);

        int cursorX;
        // The cursor uses the same column and row rule as the list. For pending index 7 and
        // scrollPos 4, visibleRow is 3, which is odd, so the cursor sits in the right column and
        // 40 pixels down (3 / 2 = 1).
        if ((visibleRow = pendingIdx - scrollPos) % 2 == 0) {
          cursorX = 0;
        } else {
          cursorX = spacing;
        }

        layout1.fillBounds(bounds, 56, 0, 0, 0);

        // Rows 4 and beyond lie past the page, so no cursor is drawn for them.
        if (visibleRow < 4) {
          cursorSprite.setPosition(layout1.getX(56, 0) + cursorX,
              layout1.getY(56, 0)
                  + 5
                  + 40 * (visibleRow / 2));

          ByteReader.track(cursorSprite);
          ByteReader.invalidate(cursorSprite.computeBounds());
          cursorSprite.draw(graphics);
        }

        // Each arrow widget is a 40 by 40 box centered 2 pixels right of point 7 or 8 of frame 56,
        // which is where the arrow frames are drawn below.
        menu.addWidget(
            1,
            layout.getX(56, 7) - 20 + 2,
            layout.getY(56, 7)
                - 20,
            40,
            40,
            0,
            6,
            2,
            38,
            38,
            38);

        menu.addWidget(
            1,
            layout.getX(56, 8) - 20 + 2,
            layout.getY(56, 8)
                - 20,
            40,
            40,
            0,
            8,
            2,
            37,
            37,
            37);

        // The up arrow appears only when a previous page exists, that is when scrollPos is at
        // least 4.
        if (scrollPos >= 4) {
          if (menu.isSelected(
              1,
              menu.index - 1,
              0)) {
            Game.icons.drawFrame(41,
                layout.getX(56, 7) + 2,
                layout.getY(56, 7),
                0);
          } else {
            Game.icons.drawFrame(37,
                layout.getX(56, 7) + 2,
                layout.getY(56, 7),
                0);
          }
        }

        // The down arrow appears only when items remain past this page. With 9 items and scrollPos
        // 4, 8 < 9 shows it; with scrollPos 8, 12 < 9 fails and it is hidden.
        if (4 + scrollPos < itemTotal) {
          if (menu.isSelected(
              1,
              menu.index,
              1)) {
            Game.icons.drawFrame(42,
                layout.getX(56, 8) + 2,
                layout.getY(56, 8),
                0);
          } else {
            Game.icons.drawFrame(38,
                layout.getX(56, 8) + 2,
                layout.getY(56, 8),
                0);
          }
        }
        break;

      default:
        break;
    }

    // The inherited dirty flag is cleared after every draw, whatever the state.
    dirty = false;
  }
}
