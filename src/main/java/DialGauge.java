import javax.microedition.lcdui.Graphics;

final public class DialGauge extends CardBattle implements ItemListener
{
  AnimatedSprite scene;
  private int[] origin;
  private int[] bounds;
  private int anchor;
  
  private TextLayout layout;
  private int value;
  private int tier;
  private boolean mirrored;
  static Layout digitFont;
  AnimatedSprite sceneView;
  static Layout sceneLayout;
  
  static boolean unlocked;
  
  DialGauge(AnimatedSprite scene, int mode, int editing, int eVal, int fontAnchor) 
  {
    this.setup(scene, editing, 1, false, fontAnchor);
  }
  
  DialGauge(AnimatedSprite scene, int mode, int editingTemp, int editingTemp2, boolean mirrored, int fontAnchor) 
  {
    this.setup(scene, editingTemp, editingTemp2, mirrored, fontAnchor);
  }
  
  DialGauge(int textId, int x, int y)
  {
    this.layout = new TextLayout();
    this.layout.text = new char[16];
    this.layout.xs = new int[16];
    this.layout.ys = new int[16];
    this.bounds = new int[4];
    this.layout.count = Game.text.copyLine(textId, this.layout.text, 0);
    this.layout.startX = x - this.layout.count * this.layout.charWidth / 2;
    if ( this.layout.startX < 3 )
      this.layout.startX = 3;
    this.layout.startY = y - this.layout.span / 2;
    this.layout.charWidth = 9;
    layoutLines();
  }
  
  DialGauge(int textId, PathWalker walker)
  {
    this.layout = new TextLayout();
    this.layout.text = new char[16];
    this.layout.xs = new int[16];
    this.layout.ys = new int[16];
    this.bounds = new int[4];
    this.layout.count = Game.text.copyLine(textId, this.layout.text, 0);
    this.layout.walker = walker;
    this.layout.shadow = 3;
    updateCursor();
  }
  
  /**
   * State 4 plays the dial animation. State 6 skips it when the item, card or stage class read
   * from ByteReader matches the listed value, and unlocked is set at once.
   */
  private void setup(AnimatedSprite scene, int editingTemp, int editingTemp2, boolean mirrored, int fontAnchor)
  {
    this.mirrored = mirrored;
    this.anchor = fontAnchor;
    boolean dialWatch = true;
    int mode = ByteReader.mode();
    int eType = ByteReader.kind();
    if ( 1 == mode && eType == 0 ) {
      int etid = ByteReader.firstItem().id();
      int cat = Game.itemTable.classOf(etid);
      if ( cat == 3 ) {
        dialWatch = false;
        unlocked = true;
      }
    } else if ( 3 == mode && eType == 0 ) {
      int etid = ByteReader.secondItem().id();
      int cat = Game.cardTable.classOf(etid);
      if ( cat == 4 ) {
        dialWatch = false;
        unlocked = true;
      }
    } else if ( eType == 1 ) {
      int index = ByteReader.currentIndex();
      Assets p = ByteReader.secondSide();
      if ( p.stageSlot( index ).getSelected().getType() == 3 ) {
        dialWatch = false;
        unlocked = true;
      }
    }
    
    if ( dialWatch != false ) {
      try {
        this.tier = editingTemp2;
        this.value = editingTemp;
        this.setState(4);
        this.scene = scene;
        this.sceneView = new AnimatedSprite(DialGauge.sceneLayout,0,0);
        this.bounds = new int[4];
        this.origin = new int[2];
        // Anchors 1 and 3 use animation 1 of the scene view, and every other anchor uses animation
        // 0.
        if (this.anchor != 1 && this.anchor != 3 )
          this.sceneView.setAnim(0);
        else
          this.sceneView.setAnim(1);
        this.sceneView.computeBounds();
      } catch (Exception e) {
      }
    } else {
      try {
        this.tier = editingTemp2;
        this.value = editingTemp;
        this.scene = scene;
        this.setState(6);
        this.bounds = new int[4];
        this.origin = new int[2];
      } catch (Exception e) {
      }
    }
  }

  
  final public void update()
  {
  }
  
  /**
   * Text gauges hand off to the wave or path update. A gauge with no scene counts as finished.
   * States 5 and 6 return the shared unlocked flag.
   */
  public final boolean update3()
  {
    if ( this.layout != null ) {
      if ( this.layout.walker == null )
        return layoutLines();
      else
        return updateCursor();
    } else if ( this.scene == null )
     return true;
    
    DialGauge gauge = this;
    boolean returnCheck = false;
    int s = gauge.getState();
    gauge.scene.getPosition(gauge.origin);
    
    switch (s) {
    
        case 4:
          {
            gauge.scene.getPosition( gauge.origin );
            gauge.sceneView.getBounds( gauge.bounds );
            int i = 0;
            int len = 0;
            int j = 0;
            String str = String.valueOf( gauge.value );
            int boundY = gauge.bounds[ 1 ] + gauge.origin[ 1 ] - 24;
            for ( j = 0; j < str.length(); j++ ) {
              char c = str.charAt( j );
              // Non-digit characters, such as the minus sign of a negative value, add no width.
              if (c < '0' || c > '9' )
                continue;
              i = c - '0';
              // Tier picks the glyph bank: 0-9 for tier 0, 10-19 for tier 1 and 20-29 for tier 2
              // or more. Example: digit 7 at tier 2 uses glyph 27.
              if ( gauge.tier > 1 )
                i += 20;
              else if ( gauge.tier > 0 )
                i += 10;
              len = len + digitFont.getWidth( i );
            }
            // Unmirrored, the left edge is the origin minus the digit width, so the number grows
            // leftwards. Mirrored, the view bounds are moved by the origin and widened by the
            // digit width.
            if (gauge.mirrored == false) {
              gauge.bounds[ 0 ] = len * -1 + gauge.origin[ 0 ];
            } else {
              gauge.bounds[ 0 ] = gauge.bounds[ 0 ] + gauge.origin[ 0 ];
              gauge.bounds[ 2 ] = gauge.bounds[ 2 ] + len;
            }
            gauge.bounds[ 3 ] += boundY;
            // Corners are reordered so that [0] <= [2] and [1] <= [3] before the box is emitted.
            if (gauge.bounds[ 0 ] > gauge.bounds[ 2 ]) {
              i = gauge.bounds[ 0 ];
              gauge.bounds[ 0 ] = gauge.bounds[ 2 ];
              gauge.bounds[ 2 ] = i;
            }
            if (gauge.bounds[ 1 ] > gauge.bounds[ 3 ]) {
              i = gauge.bounds[ 1 ];
              gauge.bounds[ 1 ] = gauge.bounds[ 3 ];
              gauge.bounds[ 3 ] = i;
            }
            
            ByteReader.emit(gauge.bounds);
            gauge.sceneView.advanceFrame();
            gauge.sceneView.computeBounds();
            // The last frame sets unlocked and moves to state 5, which drops the scene on the next
            // update.
            if ( gauge.sceneView.isAtLastFrame() ) {
              unlocked = true;
              gauge.setState(5);
            }
          }
    			break;
    			
        case 5:
          gauge.scene = null;
          gauge.setState(6);
            returnCheck = unlocked;
          break;
          
        case 6:
          returnCheck = unlocked;
          break;
    }
    return returnCheck;
  }
  
  /**
   * Wave text: each character in turn is lifted and lowered as shift passes over it, starting one
   * character every spacing ticks. Example: span 8 and layout.step 2 give half 16 and step 8
   * ticks. Delta 0 to 4 lifts the character by 0 to 8 pixels, and delta 5 to 7 brings it back to
   * 6, 4 and 2 pixels up. Returns true, ending the gauge, once shift passes totalSpan.
   */
  private boolean layoutLines()
  {
    final int half = layout.span << 1;
    final int step = half / layout.step;
    final int totalSpan = ( layout.count - 1 ) * layout.spacing + step;
    final int position = layout.shift > totalSpan ? ( layout.shift % totalSpan) : layout.shift;
    int y = layout.startY;
    
    for (int i = 0; i < layout.count; ++i) {
      int delta = position - i * layout.spacing;
      if ( layout.shift > totalSpan )
        return true;
      if ( delta >= 0 && delta < step ) {
        if ( delta * layout.step <= layout.span )
          y = layout.startY - delta * layout.step;
        else
          y = layout.startY - layout.span + (delta - (step >>> 1)) * layout.step;
      }
      layout.ys[i] = y;
      layout.xs[i] = layout.startX + TextMeasure.measureWidth(layout.text, 0, i );
      bounds[0] = layout.xs[i];
      bounds[1] = layout.ys[i];
      bounds[2] = layout.xs[i] +  TextMeasure.measureWidth(layout.text, i, 1 );
      bounds[3] = layout.ys[i] + layout.span;
      
      ByteReader.emit(bounds);    // track the text bounds
    }
    ++layout.shift;
    
    return false;
  }
  
  /**
   * Path mode: moves the text to the walker's next point and returns true once the walker is
   * finished. A null point hides the text for that frame. The text is taken as 12 pixels per
   * character and kept within x 0 to 360. Example: 10 characters give a half width of 60, so x 30
   * becomes 60 and x 330 becomes 300.
   */
  private boolean updateCursor() 
  {
    if ( layout.walker.isFinished() )
      return true;
    
    int[] cords = null;
    if (( cords = layout.walker.nextPoint()) == null )
    {
      layout.ready = false;
      return false;
    }
    
    layout.ready = true;
    layout.startX = cords[0];
    int agentLeft = layout.startX - layout.count * 12 / 2;
    int agentRight = layout.startX + layout.count * 12 / 2;
    if (agentLeft < 0)
      layout.startX = layout.count * 12 / 2;
    else if (agentRight > 360)
      layout.startX = 360 - layout.count * 12 / 2;
    
    layout.startY = cords[1];
    
    return false;
  }
  
  /**
   * Drops the sprites, boxes and text so that later updates report finished and draw does nothing.
   */
  final public void onStart()
  {
    this.sceneView = null;
    this.scene = null;
    this.bounds = null;
    this.origin = null;
    
    if ( this.layout != null ) {
      this.layout.text = null;            // Nullify the character text array
      this.layout = null;                 // Nullify the text glue
    }
    System.gc();
  }
  
  /**
   * Text is drawn first one pixel down and right in colour 0 as a shadow, then in layout.color.
   * Nothing is drawn until layout.ready is set.
   */
  final public void draw(Graphics g)
  {
    if (this.layout != null) {
      DialGauge gauge = this;
      if ( gauge.layout.ready == false )
        return;
      
      if ( gauge.layout.walker != null ) {      // draw the text on the path
        Game.text.drawChars( gauge.layout.text, 0, gauge.layout.count, gauge.layout.startX + 1, gauge.layout.startY + 1, 0, gauge.layout.shadow );
        Game.text.drawChars( gauge.layout.text, 0, gauge.layout.count, gauge.layout.startX, gauge.layout.startY, gauge.layout.color, gauge.layout.shadow );
      } else 
        for (int i = 0; i < gauge.layout.count; i++) {
          Game.text.drawChars( gauge.layout.text, i, 1, gauge.layout.xs[i] + 1, gauge.layout.ys[i] + 1, 0, gauge.layout.shadow );
          Game.text.drawChars( gauge.layout.text, i, 1, gauge.layout.xs[i], gauge.layout.ys[i], gauge.layout.color, gauge.layout.shadow );
        }
      
      return;
    } else if (this.scene == null)
      return;
    
    int s = this.getState();
    int len = 0;
    int j = 0;
    int py80 = 0;
    int i = 0;
    int s50;
    String str;
    switch (s) {

    case 4:
      this.scene.getPosition(this.origin);
      this.sceneView.getBounds(this.bounds);
      s50 = 0;
      str = String.valueOf(this.value);
      if (!this.mirrored)
        j = this.bounds[0] + this.origin[0];
      else
        j = this.bounds[0] * -1 + this.origin[0] - 20;
      char[] c = String.valueOf(this.value).toCharArray();
      for (i = 0; i < c.length; i++)
      {
        if (c[i] < '0' || c[i] > '9' )
          continue;
        s50 = c[i] - '0';
        if (tier > 1)
          s50 += 20;
        else if (tier > 0)
          s50 += 10;
        j += digitFont.getWidth(s50);
      }
      // If the digits would end past x 360, origin is shifted left by the overflow. Example: a
      // right edge of 380 moves origin by -20.
      if ((s50 = 360 - j) < 0)
        this.origin[0]+=s50;
      
      if (!this.mirrored)
      {
        len = this.bounds[0] + this.origin[0];
        py80 = this.bounds[1] + this.origin[1] - 44;
      }
      else
      {
        len = -1 * this.bounds[0] + this.origin[0] - 40;
        py80 = this.bounds[1] + this.origin[1] - 44;
      }
      for (s50 = 0; s50 < str.length(); s50++)
      {
        if ((j = str.charAt(s50)) < '0' || j > '9')
          continue;
        i = j - '0';
        if (tier > 1)
          i += 20;
        else if (tier > 0)
          i += 10;
        // Glyphs sit 44 pixels above the top of the view bounds, each advancing x by its own
        // width.
        digitFont.drawGlyph(i, len, py80, 0, 0, this.anchor );
        len += digitFont.getWidth(i);
      }
      break;

    }

  }
}
