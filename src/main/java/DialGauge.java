/*
 * Shows a number, or a line of text, during battle, and advance reports when it has finished. When
 * built from a scene sprite, state 4 plays a companion sprite's animation while draw lays digit
 * glyphs beside the scene's position. The gauge then passes through state 5 to state 6, where
 * advance returns the shared static unlocked flag. When built from a text id, the characters
 * either rise and fall one after another or follow a PathWalker. draw uses the positions that
 * advance last computed and paints each glyph twice: first in color 0 offset by one pixel, then in
 * the layout color.
 */
import javax.microedition.lcdui.Graphics;

final public class DialGauge extends CardBattle implements ItemListener
{
  /**
   * The sprite the number follows. State 5 sets it to null, so later calls of advance return true
   * and draw returns early.
   */
  AnimatedSprite scene;
  /**
   * Scratch holder for the scene position, x then y, filled by getPosition.
   */
  private int[] origin;
  /**
   * Rectangle scratch as left, top, right, bottom; it is filled before each ByteReader.invalidate
   * call.
   */
  private int[] bounds;
  /**
   * Passed to drawGlyph as the anchor; the values 1 and 3 also pick animation 1 of sceneView in
   * setup.
   */
  private int anchor;
  
  private TextLayout layout;
  private int value;
  /**
   * Selects the digit glyph set: 0 uses glyphs 0 to 9, 1 uses glyphs 10 to 19, and anything above
   * 1 uses glyphs 20 to 29.
   */
  private int tier;
  private boolean mirrored;
  static Layout digitFont;
  AnimatedSprite sceneView;
  static Layout sceneLayout;
  
  /**
   * Shared by every gauge. It is set when any gauge's animation reaches its last frame or when
   * setup skips the dial, and advance returns it in states 5 and 6.
   */
  static boolean unlocked;
  
  /**
   * Same as the six-argument form with tier 1 and no mirroring.
   */
  DialGauge(AnimatedSprite scene, int mode, int value, int eVal, int fontAnchor) 
  {
    this.setup(scene, value, 1, false, fontAnchor);
  }
  
  DialGauge(AnimatedSprite scene, int mode, int value, int tier, boolean mirrored, int fontAnchor) 
  {
    this.setup(scene, value, tier, mirrored, fontAnchor);
  }
  
  /**
   * Text gauge whose characters ripple around the point (x, y).
   */
  DialGauge(int textId, int x, int y)
  {
    this.layout = new TextLayout();
    this.layout.text = new char[16];
    this.layout.xs = new int[16];
    this.layout.ys = new int[16];
    this.bounds = new int[4];
    this.layout.count = Game.text.copyLine(textId, this.layout.text, 0);
    // Centers the text horizontally on x from its estimated width, with a left margin of at least
    // 3.
    this.layout.startX = x - this.layout.count * this.layout.charWidth / 2;
    if ( this.layout.startX < 3 )
      this.layout.startX = 3;
    // Centers the text vertically on y by half of span.
    this.layout.startY = y - this.layout.span / 2;
    this.layout.charWidth = 9;
    // Computes the first set of character positions so there is something to draw before the first
    // advance.
    updateWave();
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
    // Takes the first point so that startX and startY are set; ready stays false if the walker has
    // no point yet.
    updatePath();
  }
  
  private void setup(AnimatedSprite scene, int value, int tier, boolean mirrored, int fontAnchor)
  {
    this.mirrored = mirrored;
    this.anchor = fontAnchor;
    // The dial is skipped for these cases: skill class 3 in mode 1 on side 0, battle item class 4
    // in mode 3 on side 0, or a type-3 selection of the acting enemy on side 1. A skipped gauge
    // unlocks immediately.
    boolean playDial = true;
    int mode = ByteReader.mode();
    int side = ByteReader.side();
    if ( 1 == mode && side == 0 ) {
      int skillId = ByteReader.command.id();
      int actionClass = Game.skills.classOf(skillId);
      if ( actionClass == 3 ) {
        playDial = false;
        unlocked = true;
      }
    } else if ( 3 == mode && side == 0 ) {
      int itemId = ByteReader.command.id();
      int actionClass = Game.battleItems.classOf(itemId);
      if ( actionClass == 4 ) {
        playDial = false;
        unlocked = true;
      }
    } else if ( side == 1 ) {
      int actor = ByteReader.currentIndex();
      Assets enemies = ByteReader.secondSide();
      if ( enemies.selectorAt( actor ).getSelected().getType() == 3 ) {
        playDial = false;
        unlocked = true;
      }
    }
    
    if ( playDial ) {
      try {
        this.tier = tier;
        this.value = value;
        // State 4 animates sceneView and draws the digits; the branch that skips the dial enters
        // state 6 directly.
        this.setState(4);
        this.scene = scene;
        this.sceneView = new AnimatedSprite(DialGauge.sceneLayout,0,0);
        this.bounds = new int[4];
        this.origin = new int[2];
        if (this.anchor != 1 && this.anchor != 3 )
          this.sceneView.setAnim(0);
        else
          this.sceneView.setAnim(1);
        // Computes sceneView's bounds up front so advance can read them on its first call.
        this.sceneView.computeBounds();
      } catch (Exception e) {
      }
    } else {
      try {
        this.tier = tier;
        this.value = value;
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
   * Returns true when the gauge is finished. Text gauges defer to updateWave or updatePath, and
   * scene gauges report done once scene is null.
   */
  public final boolean advance()
  {
    if ( this.layout != null ) {
      if ( this.layout.walker == null )
        return updateWave();
      else
        return updatePath();
    } else if ( this.scene == null )
     return true;
    
    boolean done = false;
    int s = this.getState();
    this.scene.getPosition(this.origin);
    
    switch (s) {
    
        case 4:
          {
            this.scene.getPosition( this.origin );
            this.sceneView.getBounds( this.bounds );
            int i = 0;
            int len = 0;
            int j = 0;
            String str = String.valueOf( this.value );
            // Reaches 24 pixels above the scene's top so that the raised digits fall inside the
            // rectangle being invalidated.
            int boundY = this.bounds[ 1 ] + this.origin[ 1 ] - 24;
            // Sums the widths of the digit glyphs and skips any other character such as a minus
            // sign. Example: value 123 at tier 2 adds the widths of glyphs 21, 22 and 23.
            for ( j = 0; j < str.length(); j++ ) {
              char c = str.charAt( j );
              if (c < '0' || c > '9' )
                continue;
              i = c - '0';
              if ( this.tier > 1 )
                i += 20;
              else if ( this.tier > 0 )
                i += 10;
              len = len + digitFont.getWidth( i );
            }
            // Without mirroring, the dirty area starts len pixels left of the scene x; when
            // mirrored, it grows len pixels to the right instead.
            if (!this.mirrored) {
              this.bounds[ 0 ] = len * -1 + this.origin[ 0 ];
            } else {
              this.bounds[ 0 ] = this.bounds[ 0 ] + this.origin[ 0 ];
              this.bounds[ 2 ] = this.bounds[ 2 ] + len;
            }
            this.bounds[ 3 ] += boundY;
            // Orders the corners so that left is at most right and top is at most bottom before
            // invalidating.
            if (this.bounds[ 0 ] > this.bounds[ 2 ]) {
              i = this.bounds[ 0 ];
              this.bounds[ 0 ] = this.bounds[ 2 ];
              this.bounds[ 2 ] = i;
            }
            if (this.bounds[ 1 ] > this.bounds[ 3 ]) {
              i = this.bounds[ 1 ];
              this.bounds[ 1 ] = this.bounds[ 3 ];
              this.bounds[ 3 ] = i;
            }
            
            ByteReader.invalidate(this.bounds);
            this.sceneView.advanceFrame();
            this.sceneView.computeBounds();
            // The last frame unlocks every gauge and hands over to state 5.
            if ( this.sceneView.isAtLastFrame() ) {
              unlocked = true;
              this.setState(5);
            }
          }
    			break;
    			
        // Drops the scene so that the next advance returns true at the null check; until then,
        // this call reports the shared flag.
        case 5:
          this.scene = null;
          this.setState(6);
            done = unlocked;
          break;
          
        case 6:
          done = unlocked;
          break;
    }
    return done;
  }
  
  /**
   * Returns true once shift, which grows by one per call, exceeds totalSpan. half is twice span,
   * step is half divided by layout.step, and totalSpan is the point where the last character's
   * motion would end. Example: span 8 and layout.step 4 give step 4; with count 3 and spacing 2,
   * totalSpan is 2*2+4=8.
   */
  private boolean updateWave()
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
      // A character moves only while delta is from 0 to step-1. Example with span 8 and
      // layout.step 4: delta 1 gives startY-4, delta 2 gives startY-8, and delta 3 gives
      // startY-8+(3-2)*4, which is startY-4 again.
      if ( delta >= 0 && delta < step ) {
        if ( delta * layout.step <= layout.span )
          y = layout.startY - delta * layout.step;
        else
          y = layout.startY - layout.span + (delta - (step >>> 1)) * layout.step;
      }
      layout.ys[i] = y;
      // x is startX plus the measured width of all preceding characters, so the glyphs stay packed
      // even as their y values differ.
      layout.xs[i] = layout.startX + TextMeasure.measureWidth(layout.text, 0, i );
      bounds[0] = layout.xs[i];
      bounds[1] = layout.ys[i];
      bounds[2] = layout.xs[i] +  TextMeasure.measureWidth(layout.text, i, 1 );
      bounds[3] = layout.ys[i] + layout.span;
      
      ByteReader.invalidate(bounds);    // track the text bounds
    }
    ++layout.shift;
    
    return false;
  }
  
  /**
   * Returns true when the walker is finished. A null point hides the text for that frame by
   * clearing ready.
   */
  private boolean updatePath() 
  {
    if ( layout.walker.isFinished() )
      return true;
    
    int[] point = null;
    if (( point = layout.walker.nextPoint()) == null )
    {
      layout.ready = false;
      return false;
    }
    
    layout.ready = true;
    layout.startX = point[0];
    // Keeps the text, estimated at 12 pixels per character, inside the range 0 to 360 around
    // startX. Example: count 10 gives a half width of 60, so startX stays between 60 and 300.
    int left = layout.startX - layout.count * 12 / 2;
    int right = layout.startX + layout.count * 12 / 2;
    if (left < 0)
      layout.startX = layout.count * 12 / 2;
    else if (right > 360)
      layout.startX = 360 - layout.count * 12 / 2;
    
    layout.startY = point[1];
    
    return false;
  }
  
  final public void release()
  {
    this.sceneView = null;
    this.scene = null;
    this.bounds = null;
    this.origin = null;
    
    if ( this.layout != null ) {
      this.layout.text = null;            // Nullify the character text array
      this.layout = null;                 // Nullify the text glue
    }
    // Asks the VM to collect the references that were just dropped.
    System.gc();
  }
  
  final public void draw(Graphics g)
  {
    if (this.layout != null) {
      if ( !this.layout.ready )
        return;
      
      if ( this.layout.walker != null ) {      // draw the text on the path
        // First the color-0 copy one pixel down and right, then the colored text over it.
        Game.text.drawChars( this.layout.text, 0, this.layout.count, this.layout.startX + 1, this.layout.startY + 1, 0, this.layout.shadow );
        Game.text.drawChars( this.layout.text, 0, this.layout.count, this.layout.startX, this.layout.startY, this.layout.color, this.layout.shadow );
      } else 
        for (int i = 0; i < this.layout.count; i++) {
          Game.text.drawChars( this.layout.text, i, 1, this.layout.xs[i] + 1, this.layout.ys[i] + 1, 0, this.layout.shadow );
          Game.text.drawChars( this.layout.text, i, 1, this.layout.xs[i], this.layout.ys[i], this.layout.color, this.layout.shadow );
        }
      
      return;
    } else if (this.scene == null)
      return;
    
    int s = this.getState();
    int x = 0;
    int j = 0;
    int y = 0;
    int i = 0;
    int s50;
    String str;
    switch (s) {

    case 4:
      this.scene.getPosition(this.origin);
      this.sceneView.getBounds(this.bounds);
      s50 = 0;
      str = String.valueOf(this.value);
      // Starts at the left edge where the digits will be drawn, then adds each glyph width to find
      // their right edge.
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
      // If that right edge passes 360, the origin moves left by the overflow; for example, an edge
      // of 380 shifts it 20 pixels.
      if ((s50 = 360 - j) < 0)
        this.origin[0]+=s50;
      
      if (!this.mirrored)
      {
        x = this.bounds[0] + this.origin[0];
        // Digits sit 44 pixels above the scene's top; mirrored digits start 40 pixels left of the
        // negated bounds.
        y = this.bounds[1] + this.origin[1] - 44;
      }
      else
      {
        x = -1 * this.bounds[0] + this.origin[0] - 40;
        y = this.bounds[1] + this.origin[1] - 44;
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
        digitFont.drawGlyph(i, x, y, 0, 0, this.anchor );
        // Advances by each glyph's own width, so the digits are laid out proportionally.
        x += digitFont.getWidth(i);
      }
      break;

    }

  }
}
