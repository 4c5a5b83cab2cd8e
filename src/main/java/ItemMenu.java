/*
 * Shows a character's entries in a paged panel of two columns and draws it according to the
 * current state. The constructor fills items, and draw shows four of them at a time from index
 * page. State 7 renders the icons, names, costs, a description, a cursor sprite and the slot chain
 * for the selected kind, and registers widgets and areas with the Blink menu. The other states
 * invalidate or draw the panel background, shifted by the offset that scrollBy updates.
 * getSelectedItem maps the menu's pending index to an item id, and draw uses the same index for
 * the cursor.
 */
import javax.microedition.lcdui.Graphics;

final public class ItemMenu extends CardBattle implements ItemListener
{
  private AnimatedSprite cursorSprite;
  int count;
  /**
   * Item ids in list order, with room for 100. Battle mode fills 5 of them, and otherwise at most
   * 75 are used.
   */
  int[] items;
  int cursor;
  int slotCount;
  /**
   * Horizontal slide of the panel, set by scrollBy and added to the panel rectangle in draw.
   */
  int offset;
  private int[] rect;
  int pageStart;
  /**
   * Index in items of the first visible entry; draw compares it with 4 and with count to decide
   * which arrows to show.
   */
  int page;
  
  ItemMenu( int charId )
  {
    this.rect = new int[4];
    this.items = new int[100];
    
    // In battle mode the list is always ids 0 to 4. Otherwise it holds every id below 75 unlocked
    // for charId, and the message depends on whether any were found.
    if ( ByteReader.battleMode ) {
      
      this.count = 0;
      for ( int i = 0; i < 5; i++ )
        this.items[this.count++] = i;
      
    } else {
      this.count = 0;
      for ( int id = 0; id < 75; id++ ) {
        if ( Game.skills.isUnlocked(charId, id) )
          this.items[this.count++] = id;
      }
      if ( this.count == 0 )
        Game.hud.setItems( 84, 72 );
      else
        Game.hud.setItems( 84, 73 );
    }
    Layout layout = Game.session.getLayout();
    this.cursorSprite = new AnimatedSprite(layout, 0, 0);
    this.cursorSprite.setAnimIfChanged( 4 );
    // The Blink menu created here collects the widgets and areas that draw registers on each frame
    // of state 7.
    this.menu = new Blink(this);
  }
  
  public final int getSelectedItem()
  {
    // The pending index counts from the start of items, not from page.
    return this.items[this.getPending()];
  }
  
  public static boolean isAffordable(int itemId)
  {
    // Affordable only when the active unit of the first side is not downed (a downed value of 0 or
    // less) and the cost is at most that unit's stat 3.
    Party party = ByteReader.firstSide().party();
    int activeSlot = ByteReader.firstSide().activeSlot();
    return (party.downed[activeSlot] <= 0 && Game.skills.costOf(itemId) <= ByteReader.getStat(activeSlot, 3));
  }
  
  /**
   * Draws three icons joined by two connectors: before, then the kind, then after. before and
   * after are fixed companions per kind. Kind 5 draws nothing. Icons are 22 wide and connectors 7,
   * so the icons land at x, x+29 and x+58.
   */
  public static void drawSlots(int kind, int x, int y)
  {
    int before = 0;
    int after = 0;
    switch (kind)
    {
    case 5:
      return;
    case 0:
      before = 3;
      after = 2;
      break;
    case 1:
      before = 2;
      after = 4;
      break;
    case 2:
      before = 0;
      after = 1;
      break;
    case 3:
      before = 4;
      after = 0;
      break;
    case 4:
      before = 1;
      after = 3;
      break;
    }
    Layout layout = Game.session.getLayout();
    // Constants.icons maps a kind to an offset from base frame 37; connector frame 29 is drawn 9
    // pixels lower, between the icons.
    layout.drawFrame(37 + Constants.icons[before], x, y, 0);
    x += 22;
    layout.drawFrame(29, x, y + 9, 0);
    x += 7;
    layout.drawFrame( 37 + Constants.icons[kind], x, y, 0);
    x += 22;
    layout.drawFrame(29, x, y + 9, 0);
    x += 7;
    layout.drawFrame(37 + Constants.icons[after], x, y, 0);
  }
  
  /**
   * Slides the panel by the width of element 56. Returns true once offset reaches the end value: 0
   * when scrollRight, minus the width otherwise. Returns false when there is no layout.
   */
  boolean scrollBy(int tick, boolean scrollRight, boolean scrollUp)
  {
    Layout layout = Game.session.getLayout();
    if ( layout != null )
    {
      int width = layout.getWidth(56);
      int scrollCheck = 0;
      int end = 0;
      int start;
      if (scrollRight) {
        start = -width;
        // moveBy gives the offset for this tick between the start and end values.
        offset = ByteReader.moveBy(tick, 4, start, 0);
      }
      else {
        start = 0;
        end = -width;
        offset = ByteReader.moveBy(tick, 4, 0, end);
      }
      // The finish test follows the slide direction: a rightward slide ends when offset rises to
      // 0, and a leftward slide ends when it falls to minus width.
      if (start < end)
        scrollCheck = offset >= end ? 1 : 0;
      else {
        scrollCheck = offset <= end ? 1 : 0;
      }
      if (scrollCheck != 0)
        return true;
    }
    return false;
  }
  
  public final void draw(Graphics g)
  {
    Layout layout = Game.session.getLayout();
    
    switch (this.getState()) {
    // States 1 and 4 only invalidate the shifted panel area; states 2 and 5 also draw the panel at
    // the offset.
    case 1:
    case 4:
      if (layout == null)
        break;
      layout.fillBounds(this.rect, 56, 0, 0, 0);
      this.rect[0] += this.offset;
      this.rect[2] += this.offset;
      ByteReader.invalidate(this.rect);
      break;
    case 2:
    case 5:
      layout.fillBounds(this.rect, 56, 0, 0, 0);
      this.rect[0] += this.offset;
      this.rect[2] += this.offset;
      ByteReader.invalidate(this.rect);
      
      layout.drawFrame(56, this.offset, 0, 0);
      break;
      
    case 3:
      layout.drawFrame(56, 0, 0, 0);
      
      char[] c = ByteReader.getTextBuffer();
      int i = Game.text.copyLine(228, c, 0);
      Game.text.drawChars(c, 0, i, 12, 105, 0, 0);
      Game.hud.setItems( 72, 72 );
      break;
      
    case 7:
      
      layout.drawFrame(56, 0, 0, 0);
      int cur = this.getPending();
      int columnX = 0;
      int spacing = columnX = layout.getStep(56, 3, 6);
      int highlight = -1;
      
      // The entry widget is added outside battle, or in any battle phase except 5 and 6. Its
      // index, highlight, stays -1 otherwise, and then no entry areas are added.
      if ( !ByteReader.battleMode 
          || ( ByteReader.battlePhase != 5 && ByteReader.battlePhase != 6 )
         ) {
        
        highlight = this.menu.addWidget( 1, 15, 2, 36, 4, 36 );
      } 
      
      // Four entries per page in two columns. columnX alternates between 0 and spacing, and every
      // second entry moves down 50 pixels. Example: entries 0 to 3 sit at (0,0), (spacing,0), (0,50) and
      // (spacing,50).
      for (i = 0; i < 4 && this.page + i < this.count; i++)
      {
        if (columnX == 0)
          columnX = spacing;
        else
          columnX = 0;
        int id = this.items[this.page + i];
        c = Game.skills.nameOf(id);
        int type = Game.skills.kindOf(id);
        int cost = Game.skills.costOf(id);
        int entryX = layout.getX(56, 2) + columnX;
        int entryY = layout.getY(56, 2);
        
        if (( !ByteReader.battleMode || ByteReader.battlePhase > 6 ) &&  ( highlight != -1 )) {
	        {
	              // Areas in the right column start 20 pixels further in, and every area is 20
	              // pixels narrower than icon frame 22.
	              this.menu.addArea(1, highlight, entryX + (columnX == 0 ? 0 : 20), entryY + i/2*50, Game.icons.getWidth(22) - 20, Game.icons.getHeight(22), 0);
	        }
        }
         
         int nameY = entryY + Game.icons.getY( 22, 0) - 2;
         int frame;
	     // Entries the unit cannot afford or cannot use get frames 34 and 28 and never show the
	     // selection backlight.
	     if ( isAffordable(id) && Game.skills.isUsable(id) )
	       frame = 0;
	     else
	       frame = 3;
         switch (frame) {
           default:
           case 0:
                // draw the item icon
                if ( type != 5 ) 
                  Game.icons.drawFrame( 22 + Constants.icons[ type ], entryX, entryY+i/2*50, 0 );
                else
                  Game.icons.drawFrame( 34, entryX, entryY+i/2*50, 0 );
               // draw the selection backlight
               if ( this.page + i == cur )
                 Game.icons.drawFrame( 27, entryX, entryY+i/2*50, 0 );
               
               break;
            case 3:
                Game.icons.drawFrame( 34, entryX, entryY+i/2*50, 0 );
                Game.icons.drawFrame( 28, entryX, entryY+i/2*50, 0 );
                
                break;
         }
        
        // Draw item name
        Game.text.drawBlinkingChars(c, 0, c.length, entryX + Game.icons.getX(22, 0), nameY + i / 2 * 50, 0, 0, 94, 18, i);
        // Draw item cost
        c = String.valueOf( cost ).toCharArray();
        Game.text.drawChars(c, 0, c.length, layout.getX(56, 2) + Game.icons.getX(22, 1) + columnX, nameY + 
            i / 2 * 50, 0, 8);
      }
	  int kind;
	  {
		  c = Game.skills.descOf(this.items[cur]);
		  kind =  Game.skills.kindOf( this.getSelectedItem() );
		  	
		  // Kind 5 gets a text box 322 wide instead of 247. Only in battle phase 5 does kind 5
		  // pass 1 as the last argument instead of 4.
		  if ( !ByteReader.battleMode || ByteReader.battlePhase != 5 ) { 
			  if ( kind != 5 )
 		    	Game.text.drawBlinkingChars(c, 0, c.length, layout.getX( 56, 5 ), layout.getY( 56, 5 ), 5, 0, 247, 18, 4);
	  		  else
              	Game.text.drawBlinkingChars(c, 0, c.length, layout.getX( 56, 5 ), layout.getY( 56, 5 ), 5, 0, 322, 18, 4);
		  } else { 
            if ( kind != 5 )
            	Game.text.drawBlinkingChars(c, 0, c.length, layout.getX( 56, 5 ), layout.getY( 56, 5 ), 5, 0, 247, 18, 4);
	 		else
              	Game.text.drawBlinkingChars(c, 0, c.length, layout.getX( 56, 5 ), layout.getY( 56, 5 ), 5, 0, 322, 18, 1); 
		  }
	  }
	   
	  // The row parity within the page picks the cursor column, and the row divided by 2 picks the
	  // line. Example: cur 6 with page 4 gives row 2, which is the left column on the second line,
	  // 50 pixels down.
	  int visibleRow = cur - this.page;
      if ( ( visibleRow % 2) == 0 )
        columnX = 0;
      else
        columnX = spacing;
      layout.fillBounds(this.rect, 56, 0, 0, 0);
      // The cursor is drawn only when the selection lies within the four entries on screen.
      if ( visibleRow < 4 ) {
    	  int px = layout.getX( 56, 0 ) + columnX - 6;  
    	  int py = layout.getY(56, 0) + 50 * ( visibleRow/2 );
          this.cursorSprite.setPosition(px, py);
          ByteReader.track(this.cursorSprite);
          ByteReader.invalidate( this.cursorSprite.computeBounds() );
          this.cursorSprite.draw(g);
      }
      // In battle phase 6 the slot chain blinks: it is drawn only when tickCounter mod 20 is above
      // 9, which is 10 ticks out of every 20.
      if ( !ByteReader.battleMode || ByteReader.battlePhase != 6 || Game.tickCounter % 20 > 9 ) 
    	  drawSlots( kind, layout.getX( 56, 9 ), layout.getY( 56, 9 ));
      
      if ( !ByteReader.battleMode ) {
        this.menu.addWidget(1, layout.getX( 56, 7 ) - 20, layout.getY( 56, 7 ) - 20, 40, 40, 0, 0, 2, 35, 35, 35);
        this.menu.addWidget(1, layout.getX( 56, 8 ) - 20, layout.getY( 56, 8 ) - 20, 40, 40, 0, 2, 2, 34, 34, 34);
      }
      
      if ( !ByteReader.battleMode ) 
      {
        // The previous-page arrow appears from the second page on; when selected, it uses the
        // highlight frame 41 instead of 37.
        if ( this.page >= 4 ) {
          if ( this.menu.isSelected(1, this.menu.index - 1, 0) )
            Game.icons.drawFrame(41, layout.getX(56, 7), layout.getY(56, 7), 0);
          else
            Game.icons.drawFrame(37, layout.getX(56, 7), layout.getY(56, 7), 0);
        }
        
        // The next-page arrow appears while entries remain beyond the four shown; when selected,
        // it uses frame 42 instead of 38.
        if ( 4 + this.page < this.count ) 
        {
          if ( this.menu.isSelected(1, this.menu.index, 1) )
            Game.icons.drawFrame(42, layout.getX(56, 8), layout.getY(56, 8), 0);
          else 
             Game.icons.drawFrame(38, layout.getX(56, 8), layout.getY(56, 8), 0);
        }
      }
      
      break;  
    }
    // Clears the redraw flag after any state has been drawn.
    this.dirty = false;
    
  }
  
}
