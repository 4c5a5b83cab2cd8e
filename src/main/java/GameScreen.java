import javax.microedition.lcdui.Graphics;

/**
 * Static painters for the title menu and the MenuScreen map: the help pages (SaveMenuScreen mode 2),
 * the three save-slot summaries (state 5), and the panel of the two marked travel entries
 * (MenuScreen phase 2). Their words are lines of the UI text table (Game.text), from id 350 on.
 */
public final class GameScreen
{
  /** UI text ids: the five help tab labels, then the pages of tab 0, 1, ... back to back. */
  private static final int TAB_TEXT = 350;
  /** Pages per help tab. */
  private static final int[] PAGES = { 7, 2, 3, 3, 2 };
  private static final int TAB_HEIGHT = 30;
  /** UI text ids of the slot summaries: "Slot", "Empty", and "Map" before a map number. */
  private static final int SLOT_TEXT = 372;
  private static final int EMPTY_TEXT = 373;
  private static final int MAP_TEXT = 374;
  /** The panel's hint under an entry's name. */
  private static final int PANEL_TEXT = 375;
  /** The shop's money prefix, and the "list empty" line. */
  private static final int GOLD_TEXT = 40;
  private static final int NONE_TEXT = 44;
  private static final int SLOT_PITCH = 123;
  /** The two boxes of the panel; MenuScreen's cursor stands at y 50 and 287. */
  private static final int PANEL_X = 10;
  private static final int PANEL_W = 340;
  private static final int PANEL_H = 220;
  private static final int[] PANEL_Y = { 35, 272 };

  /** The last page index of the help tab drawn last (the down arrow shows while the page differs). */
  static int lastPage = PAGES[0] - 1;
  /** The last touch point seen by the panel; -1000 when none since it opened. */
  static int lastX = -1000;
  static int lastY = -1000;

  private static final char[] buffer = new char[40];

  /** The help screen: five tabs along the top, tab lit, and page of it below. */
  static void drawTabs(int tab, int page)
  {
    Graphics g = Game.graphics;
    g.setColor(0);
    g.fillRect(0, 0, 360, 540);
    int w = Game.icons.getWidth(44);
    int text = TAB_TEXT + PAGES.length;
    for (int i = 0; i < PAGES.length; ++i) {
      if (i == tab) {
        Game.drawSelectedTab(g, i * w, 0, w, TAB_HEIGHT);
      } else {
        Game.drawTab(g, i * w, 0, w, TAB_HEIGHT);
      }
      Game.text.drawLine(TAB_TEXT + i, i * w + w / 2, 7, i == tab ? 1 : 0, 1);
      if (i < tab) {
        text += PAGES[i];
      }
    }
    lastPage = PAGES[tab] - 1;
    Game.text.drawBubble(text + page, 180, 130, 0, 0);
  }

  /** The three save slots, 123 px apart from point 0 of UI frame 66; the selected one lit when lit. */
  static void drawSaveSlots(byte[][] slots, boolean lit, int selected)
  {
    Graphics g = Game.graphics;
    int top = Game.session.getLayout().getY(66, 0);
    g.setColor(0);
    g.fillRect(0, 0, 360, 540);
    for (int n = 0; n < 3; ++n) {
      int y = top + n * SLOT_PITCH;
      Blink.draw(g, 8, y + 4, 344, SLOT_PITCH - 8, lit && n == selected);
      int len = Game.text.copyLine(SLOT_TEXT, buffer, 0);
      len += TextDialog.writeSpace(1, buffer, len);
      len += TextDialog.writeChar((char) ('1' + n), buffer, len);
      Game.text.drawChars(buffer, 0, len, 180, y + 14, n == selected ? 1 : 0, 1);
      byte[] data = slots == null ? null : slots[n];
      if (Game.hasSaveData(data) && data.length >= Session.SAVE_GOLD + 4) {
        int map = data[Session.SAVE_MAP] & 0xFF;
        if (map < 10) {
          Game.text.drawLine(Digits.areaNameText(map), 180, y + 46, 0, 1);
        } else {
          len = Game.text.copyLine(MAP_TEXT, buffer, 0);
          len += TextDialog.writeSpace(1, buffer, len);
          len += ByteReader.writeNumber(map, 3, buffer, len);
          Game.text.drawChars(buffer, 0, len, 180, y + 46, 0, 1);
        }
        len = Game.text.copyLine(GOLD_TEXT, buffer, 0);
        len += ByteReader.writeNumber(ByteReader.readInt(data, Session.SAVE_GOLD), 7, buffer, len);
        Game.text.drawChars(buffer, 0, len, 180, y + 78, 0, 1);
      } else {
        Game.text.drawLine(EMPTY_TEXT, 180, y + 60, 3, 1);
      }
    }
  }

  /**
   * MenuScreen's phase-2 panel: a box for each marked travel entry (Session.getFirstSlot and
   * getSecondSlot) with the name of its place; the box last touched is lit.
   */
  static void drawPanel()
  {
    Graphics g = Game.graphics;
    if (InputFlags.touching) {
      lastX = GameCanvas.pointerX;
      lastY = GameCanvas.pointerY;
    }
    for (int i = 0; i < PANEL_Y.length; ++i) {
      int y = PANEL_Y[i];
      int slot = i == 0 ? Game.session.getFirstSlot() : Game.session.getSecondSlot();
      boolean touched = lastX >= PANEL_X && lastX < PANEL_X + PANEL_W && lastY >= y && lastY < y + PANEL_H;
      Blink.draw(g, PANEL_X, y, PANEL_W, PANEL_H, touched ? 0x3060C0 : 0x182030, 0x8090A0, -1, touched);
      if (slot >= 0) {
        Game.text.drawLine(Game.inventory.getPlaceText(slot), PANEL_X + 50, y + 15, 0, 0);
        Game.text.drawBubble(PANEL_TEXT, 180, y + 60, 0, 3);
      } else {
        Game.text.drawLine(NONE_TEXT, PANEL_X + 50, y + 15, 3, 0);
      }
    }
  }
}
