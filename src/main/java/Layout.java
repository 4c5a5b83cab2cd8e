import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A set of frames and animations. A frame is a list of parts: filled boxes (type 0), box outlines
 * (type 1) and anchor points (type 5); "point p of frame f" is the p-th anchor of f. An animation
 * is a list of (frame, dx, dy, duration). Every frame is drawn into the static target set by
 * setTarget. Draw flag bit 1 mirrors horizontally; the higher flag bits belong to the sprites.
 */
public final class Layout
{
  private static Graphics target;
  private static boolean tintOn;
  private static int tintR;
  private static int tintG;
  private static int tintB;
  static boolean reloadFlag;
  static int focusX = -1;
  static int focusY = -1;

  /** Frames per animation; its length is the animation count. */
  int[] animations;
  /** First entry of each animation in the flat animation-frame tables. */
  int[] frameStart;
  int[] offsetX;
  int[] offsetY;
  private int[] animFrames;
  private int[] durations;

  private int[] partStart;
  private int[] partCount;
  byte[] entryTypes;
  private short[] partX;
  private short[] partY;
  private short[] partW;
  private short[] partH;
  private int[] partColor;
  private int[] colors;

  private int[] clip = { 0, 0, -1, -1 };
  private Image[] cache;
  private int[][] cacheOrigin;
  private boolean changed;
  private final int[] scratch = new int[4];

  public static void setTarget(Graphics g)
  {
    target = g;
  }

  /** While on, the colours of every Layout loaded are scaled by (r,g,b)/255. */
  public static void setTint(boolean on, int r, int g, int b)
  {
    tintOn = on;
    tintR = r & 0xFF;
    tintG = g & 0xFF;
    tintB = b & 0xFF;
  }

  public final int load(byte[] data, int off)
  {
    int frames = ByteReader.readShort(data, off) & 0xFFFF;
    off += 2;
    this.partStart = new int[frames];
    this.partCount = new int[frames];
    int parts = 0;
    int p = off;
    for (int f = 0; f < frames; ++f) {
      int n = data[p] & 0xFF;
      parts += n;
      p += 1 + 10 * n;
    }
    this.entryTypes = new byte[parts];
    this.partX = new short[parts];
    this.partY = new short[parts];
    this.partW = new short[parts];
    this.partH = new short[parts];
    this.partColor = new int[parts];
    int k = 0;
    for (int f = 0; f < frames; ++f) {
      int n = data[off++] & 0xFF;
      this.partStart[f] = k;
      this.partCount[f] = n;
      for (int i = 0; i < n; ++i, ++k, off += 10) {
        this.entryTypes[k] = data[off];
        this.partX[k] = (short) ByteReader.readShort(data, off + 1);
        this.partY[k] = (short) ByteReader.readShort(data, off + 3);
        this.partW[k] = (short) ByteReader.readShort(data, off + 5);
        this.partH[k] = (short) ByteReader.readShort(data, off + 7);
        this.partColor[k] = data[off + 9] & 0xFF;
      }
    }
    int anims = ByteReader.readShort(data, off) & 0xFFFF;
    off += 2;
    this.animations = new int[anims];
    this.frameStart = new int[anims];
    int total = 0;
    p = off;
    for (int a = 0; a < anims; ++a) {
      int n = data[p] & 0xFF;
      total += n;
      p += 1 + 7 * n;
    }
    this.animFrames = new int[total];
    this.offsetX = new int[total];
    this.offsetY = new int[total];
    this.durations = new int[total];
    k = 0;
    for (int a = 0; a < anims; ++a) {
      int n = data[off++] & 0xFF;
      this.animations[a] = n;
      this.frameStart[a] = k;
      for (int i = 0; i < n; ++i, ++k, off += 7) {
        this.animFrames[k] = ByteReader.readShort(data, off) & 0xFFFF;
        this.offsetX[k] = ByteReader.readShort(data, off + 2);
        this.offsetY[k] = ByteReader.readShort(data, off + 4);
        this.durations[k] = data[off + 6] & 0xFF;
      }
    }
    int count = data[off++] & 0xFF;
    this.colors = new int[count];
    for (int i = 0; i < count; ++i, off += 3) {
      this.colors[i] = tint(((data[off] & 0xFF) << 16) | ((data[off + 1] & 0xFF) << 8) | (data[off + 2] & 0xFF));
    }
    this.cache = null;
    this.changed = true;
    return off;
  }

  /** Loads and marks the Layout for a reset() before use (its cache is rebuilt there). */
  public final void load(byte[] data, int off, boolean prepared)
  {
    load(data, off);
    this.changed = !prepared;
  }

  /**
   * Several Layouts stand back to back from off: skips the first skip of them and loads the next.
   * info receives its frame, part, animation and animation-frame counts and its end offset.
   */
  public final void load(byte[] data, int off, int skip, int[] info, boolean prepared)
  {
    for (int i = 0; i < skip; ++i) {
      off = load(data, off);
    }
    load(data, off, prepared);
    info[0] = this.partStart.length;
    info[1] = this.entryTypes.length;
    info[2] = this.animations.length;
    info[3] = this.animFrames.length;
    info[4] = skipLayout(data, off);
  }

  private static int skipLayout(byte[] data, int off)
  {
    int frames = ByteReader.readShort(data, off) & 0xFFFF;
    off += 2;
    for (int f = 0; f < frames; ++f) {
      off += 1 + 10 * (data[off] & 0xFF);
    }
    int anims = ByteReader.readShort(data, off) & 0xFFFF;
    off += 2;
    for (int a = 0; a < anims; ++a) {
      off += 1 + 7 * (data[off] & 0xFF);
    }
    return off + 1 + 3 * (data[off] & 0xFF);
  }

  /** The font extra: u8 count, then count style colours (rgb). They replace the colour table. */
  public final void loadExtra(byte[] data)
  {
    if (data == null) {
      return;
    }
    int count = data[0] & 0xFF;
    this.colors = new int[count];
    for (int i = 0; i < count; ++i) {
      this.colors[i] = ((data[1 + 3 * i] & 0xFF) << 16) | ((data[2 + 3 * i] & 0xFF) << 8) | (data[3 + 3 * i] & 0xFF);
    }
  }

  /** Colour of style s of a font Layout (its colour table), white past the end. */
  final int getColor(int s)
  {
    return s >= 0 && s < this.colors.length ? this.colors[s] : 0xFFFFFF;
  }

  private static int tint(int rgb)
  {
    if (!tintOn) {
      return rgb;
    }
    return (((rgb >> 16 & 0xFF) * tintR / 255) << 16) | (((rgb >> 8 & 0xFF) * tintG / 255) << 8) | ((rgb & 0xFF) * tintB / 255);
  }

  /** The part of each frame that build() keeps, relative to the frame bounds; w or h < 0 keeps all. */
  public final void setBounds(int x, int y, int w, int h)
  {
    this.clip = new int[] { x, y, w, h };
  }

  /** Renders every frame once into an image, so drawFrame only copies it. */
  public final void build()
  {
    int frames = this.partStart.length;
    this.cache = new Image[frames];
    this.cacheOrigin = new int[frames][];
    for (int f = 0; f < frames; ++f) {
      fillBounds(this.scratch, f, 0, 0, 0);
      int left = this.scratch[0] + this.clip[0];
      int top = this.scratch[1] + this.clip[1];
      int w = this.clip[2] < 0 ? this.scratch[2] - left : Math.min(this.clip[2], this.scratch[2] - left);
      int h = this.clip[3] < 0 ? this.scratch[3] - top : Math.min(this.clip[3], this.scratch[3] - top);
      if (w <= 0 || h <= 0) {
        continue;
      }
      int[] rgb = new int[w * h];
      for (int k = this.partStart[f], end = k + this.partCount[f]; k < end; ++k) {
        int type = this.entryTypes[k];
        if (type != 0 && type != 1) {
          continue;
        }
        int color = 0xFF000000 | this.colors[this.partColor[k]];
        for (int yy = 0; yy < this.partH[k]; ++yy) {
          int py = this.partY[k] + yy - top;
          if (py < 0 || py >= h) {
            continue;
          }
          for (int xx = 0; xx < this.partW[k]; ++xx) {
            int px = this.partX[k] + xx - left;
            if (px >= 0 && px < w && (type == 0 || yy == 0 || xx == 0 || yy == this.partH[k] - 1 || xx == this.partW[k] - 1)) {
              rgb[py * w + px] = color;
            }
          }
        }
      }
      this.cache[f] = Image.createRGBImage(rgb, w, h, true);
      this.cacheOrigin[f] = new int[] { left, top };
    }
    this.changed = true;
  }

  /** Re-prepares after load(..., true): a built cache is rebuilt and the Layout counts as changed. */
  public final void reset()
  {
    if (this.cache != null) {
      build();
    }
    this.changed = true;
  }

  /** True once after each load, build or reset: what is drawn from this Layout has changed. */
  public final boolean advance()
  {
    boolean was = this.changed;
    this.changed = false;
    return was;
  }

  public final int frameCount(int anim)
  {
    if (anim < 0 || anim >= this.animations.length) {
      return 0;
    }
    return this.animations[anim];
  }

  public final int frameDuration(int anim, int i)
  {
    if (anim < 0 || anim >= this.animations.length || i < 0 || i >= this.animations[anim]) {
      return 0;
    }
    return this.durations[this.frameStart[anim] + i];
  }

  public final int getChild(int anim, int i)
  {
    return this.animFrames[this.frameStart[anim] + i];
  }

  public final int getEntryCount(int frame)
  {
    return frame >= 0 && frame < this.partCount.length ? this.partCount[frame] : 0;
  }

  /** Index of part k of a frame in the flat part tables (entryTypes), or -1. */
  public final int getEntry(int frame, int k)
  {
    if (k < 0 || k >= getEntryCount(frame)) {
      return -1;
    }
    return this.partStart[frame] + k;
  }

  /** Number of anchor points of a frame. */
  public final int getCount(int frame)
  {
    int n = 0;
    for (int k = 0; k < getEntryCount(frame); ++k) {
      if (this.entryTypes[this.partStart[frame] + k] == 5) {
        ++n;
      }
    }
    return n;
  }

  private int point(int frame, int p)
  {
    if (frame < 0 || frame >= this.partCount.length) {
      return -1;
    }
    for (int k = this.partStart[frame], end = k + this.partCount[frame]; k < end; ++k) {
      if (this.entryTypes[k] == 5 && p-- == 0) {
        return k;
      }
    }
    return -1;
  }

  public final int getX(int frame, int p)
  {
    int k = point(frame, p);
    return k < 0 ? 0 : this.partX[k];
  }

  public final int getY(int frame, int p)
  {
    int k = point(frame, p);
    return k < 0 ? 0 : this.partY[k];
  }

  public final int getOffsetX(int frame, int p, int flags)
  {
    return (flags & 1) != 0 ? -getX(frame, p) : getX(frame, p);
  }

  public final int getOffsetY(int frame, int p, int flags)
  {
    return getY(frame, p);
  }

  /** Height of point p of a frame (the size stored with the anchor). */
  public final int getHeight(int frame, int p)
  {
    int k = point(frame, p);
    return k < 0 ? 0 : this.partH[k];
  }

  public final int getStep(int frame, int a, int b)
  {
    return getX(frame, b) - getX(frame, a);
  }

  public final int getGap(int frame, int a, int b)
  {
    return getY(frame, b) - getY(frame, a);
  }

  public final int getWidth(int frame)
  {
    fillBounds(this.scratch, frame, 0, 0, 0);
    return this.scratch[2] - this.scratch[0];
  }

  public final int getHeight(int frame)
  {
    fillBounds(this.scratch, frame, 0, 0, 0);
    return this.scratch[3] - this.scratch[1];
  }

  public final int getTop(int frame)
  {
    fillBounds(this.scratch, frame, 0, 0, 0);
    return this.scratch[1];
  }

  /** Bounds {left, top, right, bottom} of a frame drawn at (x, y). */
  public final void fillBounds(int[] out, int frame, int x, int y, int flags)
  {
    int l = Integer.MAX_VALUE;
    int t = Integer.MAX_VALUE;
    int r = Integer.MIN_VALUE;
    int b = Integer.MIN_VALUE;
    if (frame >= 0 && frame < this.partCount.length) {
      for (int k = this.partStart[frame], end = k + this.partCount[frame]; k < end; ++k) {
        if (this.entryTypes[k] == 0 || this.entryTypes[k] == 1) {
          int px = (flags & 1) != 0 ? -this.partX[k] - this.partW[k] : this.partX[k];
          l = Math.min(l, px);
          t = Math.min(t, this.partY[k]);
          r = Math.max(r, px + this.partW[k]);
          b = Math.max(b, this.partY[k] + this.partH[k]);
        }
      }
    }
    if (l > r) {
      l = t = r = b = 0;
    }
    out[0] = x + l;
    out[1] = y + t;
    out[2] = x + r;
    out[3] = y + b;
  }

  public final void computeAnimBounds(int[] out, int anim, int i, int x, int y, int flags)
  {
    if (frameCount(anim) == 0) {
      ByteReader.fillInts(out, 0, 4, 0);
      return;
    }
    int k = this.frameStart[anim] + i;
    int dx = (flags & 1) != 0 ? -this.offsetX[k] : this.offsetX[k];
    fillBounds(out, this.animFrames[k], x + dx, y + this.offsetY[k], flags);
  }

  public final void computeAnimBoundsAll(int[] out, int anim, int x, int y, int flags)
  {
    int[] one = new int[4];
    ByteReader.clearRect(out);
    for (int i = 0; i < frameCount(anim); ++i) {
      computeAnimBounds(one, anim, i, x, y, flags);
      ByteReader.unionRect(out, one);
    }
    if (!ByteReader.isValidRect(out)) {
      ByteReader.fillInts(out, 0, 4, 0);
    }
  }

  public final void drawFrame(int frame, int x, int y, int flags)
  {
    if (target == null || frame < 0 || frame >= this.partCount.length) {
      return;
    }
    if (this.cache != null && this.cache[frame] != null && (flags & 1) == 0) {
      target.drawImage(this.cache[frame], x + this.cacheOrigin[frame][0], y + this.cacheOrigin[frame][1], Graphics.TOP | Graphics.LEFT);
      return;
    }
    for (int k = this.partStart[frame], end = k + this.partCount[frame]; k < end; ++k) {
      int type = this.entryTypes[k];
      if (type != 0 && type != 1) {
        continue;
      }
      int px = (flags & 1) != 0 ? -this.partX[k] - this.partW[k] : this.partX[k];
      target.setColor(this.colors[this.partColor[k]]);
      if (type == 0) {
        target.fillRect(x + px, y + this.partY[k], this.partW[k], this.partH[k]);
      } else {
        target.drawRect(x + px, y + this.partY[k], this.partW[k] - 1, this.partH[k] - 1);
      }
    }
  }

  /** A digit or glyph frame placed by its anchor (Graphics anchor bits: HCENTER, RIGHT, VCENTER, BOTTOM). */
  public final void drawGlyph(int frame, int x, int y, int flags, int style, int anchor)
  {
    fillBounds(this.scratch, frame, 0, 0, flags);
    if ((anchor & Graphics.HCENTER) != 0) {
      x -= (this.scratch[0] + this.scratch[2]) / 2;
    } else if ((anchor & Graphics.RIGHT) != 0) {
      x -= this.scratch[2];
    }
    if ((anchor & Graphics.VCENTER) != 0) {
      y -= (this.scratch[1] + this.scratch[3]) / 2;
    } else if ((anchor & Graphics.BOTTOM) != 0) {
      y -= this.scratch[3];
    }
    drawFrame(frame, x, y, flags);
  }

  public final void drawAnimFrame(int anim, int i, int x, int y, int flags)
  {
    if (frameCount(anim) == 0) {
      return;
    }
    int k = this.frameStart[anim] + i;
    int dx = (flags & 1) != 0 ? -this.offsetX[k] : this.offsetX[k];
    drawFrame(this.animFrames[k], x + dx, y + this.offsetY[k], flags);
  }

  /** Every frame of an animation at once, shifted by (dx, dy). */
  public final void drawAnim(int anim, int x, int y, int flags, int dx, int dy)
  {
    for (int i = 0; i < frameCount(anim); ++i) {
      drawAnimFrame(anim, i, x + dx, y + dy, flags);
    }
  }
}
