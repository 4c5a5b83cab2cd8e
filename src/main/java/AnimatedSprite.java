/*
 * Keeps one sprite drawn from a Layout in one of two modes, chosen by the constructor. State 1
 * shows the fixed frame frameId, with bounds worked out once at construction. State 0 plays
 * animations: advanceFrame steps through frames by tick counts, computeBounds refreshes bounds
 * from the current frame, and drawIfHit or drawAt shift by a view offset and cull against
 * MapView's screen rectangles. Bounds are four ints, with x values at indices 0 and 2 and y values
 * at 1 and 3. The pinned flag lets a fixed sprite into the culled draw pass.
 */
import javax.microedition.lcdui.Graphics;

public final class AnimatedSprite {
    /**
     * Supplies frames, animations, durations and bounds; draw, advanceFrame and computeBounds do
     * nothing while this is null.
     */
    Layout animSet;
    /**
     * Bit 32768 hides the sprite and zeroes its bounds, bit 16384 freezes advanceFrame, and the
     * whole value is passed on to every Layout draw and bounds call.
     */
    private int drawFlags;
    int animIndex;
    public int frameId;
    public int[] bounds;
    /**
     * Set on every animation switch and consumed by the next advanceFrame, so a switch still
     * reports a redraw on a hold frame.
     */
    private boolean changed;
    int frameIndex;
    /**
     * Lets a state 1 sprite pass drawIfHit's gate; set by clipToBounds or pin.
     */
    private boolean pinned;
    /**
     * Ticks already spent on the current frame; the draw and bounds methods take their per-frame
     * branch only while this is zero or more.
     */
    private int tickCount;
    /**
     * 1 for fixed-frame sprites from the four-argument constructor, 0 for animated ones.
     */
    private int state;
    /**
     * Bit 1 makes drawIfHit ignore the view offset for state 0 sprites.
     */
    private byte flags;
    int posX;
    int posY;
    /**
     * Scratch rectangle shared by every instance; its contents only matter inside a single
     * drawIfHit call.
     */
    private static int[] clipBounds = new int[4];

    public final void deactivate(int value) {
        // State 0 sends drawAt down the animated path and lets drawIfHit draw without needing
        // pinned.
        this.state = 0;
    }

    public final int getState() {
        return this.state;
    }

    public final void addFlags(int mask) {
        this.flags = (byte) (this.flags | mask);
    }

    public final int getFlags() {
        // Masking with 255 reads the byte as unsigned, so a flag in bit 7 does not give a negative
        // int.
        return this.flags & 255;
    }

    AnimatedSprite(Layout layout, int x, int y, int frameId) {
        this.bounds = new int[4];
        this.animSet = layout;
        this.posX = x;
        this.posY = y;
        this.frameId = frameId;
        // Bounds come from the frame placed at 0,0 with no flags and are then shifted by the
        // position; setPosition does not move them afterwards.
        this.animSet.fillBounds(this.bounds, this.frameId, 0, 0, 0);
        this.bounds[0] = this.bounds[0] + this.posX;
        this.bounds[2] = this.bounds[2] + this.posX;
        this.bounds[1] = this.bounds[1] + this.posY;
        this.bounds[3] = this.bounds[3] + this.posY;
        this.state = 1;
    }

    public final void drawAt(Graphics graphics, int offsetX, int offsetY) {
        // State 1 draws the fixed frame directly; state 0 shifts the position by the offset
        // because draw reads posX and posY itself, then restores it.
        if (this.state != 0) {
            Layout.setTarget(graphics);
            this.animSet.drawFrame(this.frameId, this.posX - offsetX, this.posY - offsetY, 0);
            return;
        }
        int savedX = this.posX;
        int savedY = this.posY;
        this.posX -= offsetX;
        this.posY -= offsetY;
        draw(graphics);
        this.posX = savedX;
        this.posY = savedY;
    }

    public final boolean drawIfHit(Graphics graphics, int offsetX, int offsetY, boolean useClip) {
        // The test uses the stored bounds, so an animated sprite needs computeBounds after it
        // moves or changes frame.
        if (this.state == 0 || this.pinned) {
            System.arraycopy(this.bounds, 0, clipBounds, 0, 4);
            if (this.state == 0 && (getFlags() & 1) != 0) {
                offsetX = 0;
                offsetY = 0;
            }
            // Moves the rectangle into screen space, e.g. bounds 100,50,140,90 with offset 80,0
            // become 20,50,60,90.
            clipBounds[0] = clipBounds[0] - offsetX;
            clipBounds[2] = clipBounds[2] - offsetX;
            clipBounds[1] = clipBounds[1] - offsetY;
            clipBounds[3] = clipBounds[3] - offsetY;
            if (useClip ? ByteReader.rectsOverlap(clipBounds, MapView.screenClipBounds) : ByteReader.rectsOverlap(clipBounds, MapView.screenBounds)) {
                drawAt(graphics, offsetX, offsetY);
                // Reports true only for an animated sprite that was drawn; a pinned fixed sprite
                // is drawn but returns false.
                return this.state == 0;
            }
        }
        return false;
    }

    public final void getBounds(int[] out) {
        System.arraycopy(this.bounds, 0, out, 0, 4);
    }

    /**
     * Returns the live array, so writes by the caller change this sprite's bounds.
     */
    public final int[] getBoundsRef() {
        return this.bounds;
    }

    public final boolean clipToBounds(int[] rect, int[] out) {
        // Only fixed sprites take part; on overlap it passes rect and the bounds to unionRect,
        // copies the bounds to out and pins the sprite so drawIfHit will draw it.
        if (this.state == 0) {
            return false;
        }
        if (ByteReader.rectsOverlap(this.bounds, rect)) {
            ByteReader.unionRect(rect, this.bounds);
            System.arraycopy(this.bounds, 0, out, 0, 4);
            this.pinned = true;
            return true;
        }
        return false;
    }

    public final void unpin() {
        // Animated sprites ignore pinning, since drawIfHit already admits them.
        if (this.state == 0) {
            return;
        }
        this.pinned = false;
    }

    public final void pin() {
        if (this.state == 0) {
            return;
        }
        this.pinned = true;
    }

    AnimatedSprite(Layout layout, int x, int y) {
        this.bounds = new int[4];
        this.posX = x;
        this.posY = y;
        this.animSet = layout;
        this.state = 0;
    }

    public final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    public final void setPositionFrom(int[] position) {
        this.posX = position[0];
        this.posY = position[1];
    }

    public final void resetX(int value) {
        // Sets x to -1 whatever the argument is.
        this.posX = -1;
    }

    public final void setY(int y) {
        this.posY = y;
    }

    public final void getPosition(int[] out) {
        out[0] = this.posX;
        out[1] = this.posY;
    }

    public final int fetchPosX() {
        return this.posX;
    }

    public final int getPosY() {
        return this.posY;
    }

    public final void addDrawFlags(int mask) {
        this.drawFlags |= mask;
    }

    public final void clearDrawFlags(int mask) {
        // mask ^ -1 equals ~mask, so only the bits set in mask are cleared: drawFlags 0b1011 with
        // mask 0b0010 becomes 0b1001.
        this.drawFlags &= mask ^ -1;
    }

    public final void resetDrawFlags(int value) {
        // Replaces every flag with exactly 1, whatever the argument is.
        this.drawFlags = 1;
    }

    public final int getDrawFlags() {
        return this.drawFlags;
    }

    final void setAnimIfChanged(int anim) {
        // An index out of range is logged and ignored; asking for the animation already playing
        // does not restart it.
        if (anim < 0 || anim >= this.animSet.animations.length) {
            System.out.println("ERROR0: Anim out of range ! No=" + anim);
        } else if (anim != this.animIndex) {
            this.animIndex = anim;
            this.frameIndex = 0;
            this.tickCount = 0;
            this.changed = true;
        }
    }

    final void setAnim(int anim) {
        // Unlike setAnimIfChanged, this restarts even the animation already playing.
        if (anim < 0 || anim >= this.animSet.animations.length) {
            System.out.println("ERROR1: Anim out of range ! No=" + anim);
            return;
        }
        this.animIndex = anim;
        this.frameIndex = 0;
        this.tickCount = 0;
        this.changed = true;
    }

    final void setAnimLast(int anim) {
        if (anim < 0 || anim >= this.animSet.animations.length) {
            System.out.println("ERROR2: Anim out of range ! No=" + anim);
            return;
        }
        this.animIndex = anim;
        // Jumps to the final tick of the final frame; e.g. 4 frames with a last duration of 5 give
        // frameIndex 3 and tickCount 4; an empty animation clamps to frame 0.
        this.frameIndex = this.animSet.frameCount(this.animIndex) - 1;
        if (this.frameIndex < 0) {
            this.frameIndex = 0;
        }
        int frameDuration = this.animSet.frameDuration(this.animIndex, this.frameIndex);
        if (frameDuration != 0) {
            this.tickCount = frameDuration - 1;
        } else {
            this.tickCount = 0;
        }
        this.changed = true;
    }

    final int getAnim() {
        return this.animIndex;
    }

    final int getAnimDuration() {
        // Sums durations up to the first hold frame of duration 0, which ends the loop; durations
        // 3,2,0,4 give 5.
        int total = 0;
        int frameCount = this.animSet.frameCount(this.animIndex);
        for (int frame = 0; frame < frameCount; frame++) {
            int frameDuration = this.animSet.frameDuration(this.animIndex, frame);
            total += frameDuration;
            if (frameDuration == 0) {
                break;
            }
        }
        return total;
    }

    final boolean isAtLastFrame() {
        if (this.frameIndex != this.animSet.frameCount(this.animIndex) - 1) {
            return false;
        }
        int frameDuration = this.animSet.frameDuration(this.animIndex, this.frameIndex);
        // A hold frame counts as finished at once; a timed frame only on its final tick.
        return frameDuration == 0 || this.tickCount == frameDuration - 1;
    }

    public final void draw(Graphics graphics) {
        if (this.animSet != null && (this.drawFlags & 32768) == 0) {
            int x = this.posX;
            int y = this.posY;
            int currentFlags = this.drawFlags;
            // A tick count of zero or more draws the current frame; a negative one falls back to
            // the whole animation, or to frameIndex used as a plain frame number.
            if (this.tickCount >= 0) {
                Layout.setTarget(graphics);
                this.animSet.drawAnimFrame(this.animIndex, this.frameIndex, x, y, currentFlags);
            } else if (this.animIndex >= 0) {
                Layout.setTarget(graphics);
                this.animSet.drawAnim(this.animIndex, x, y, currentFlags, 0, 0);
            } else if (this.frameIndex >= 0) {
                Layout.setTarget(graphics);
                this.animSet.drawFrame(this.frameIndex, x, y, currentFlags);
            }
        }
    }

    final boolean advanceFrame() {
        int frameDuration;
        // The changed flag is read and cleared first so each switch is reported exactly once.
        boolean wasChanged = this.changed;
        this.changed = false;
        if (this.animSet != null && (this.drawFlags & 16384) == 0 && this.tickCount >= 0) {
            frameDuration = this.animSet.frameDuration(this.animIndex, this.frameIndex);
            // A duration of 0 holds the frame, so nothing advances and only a pending switch is
            // reported.
            if (frameDuration != 0) {
                this.tickCount++;
                // With duration 3 the ticks go 1, 2, then reach 3, which resets the tick count and
                // moves to the next frame, wrapping to 0 after the last.
                if (frameDuration > this.tickCount) {
                    return true;
                }
                this.tickCount = 0;
                this.frameIndex++;
                if (this.frameIndex >= this.animSet.frameCount(this.animIndex)) {
                    this.frameIndex = 0;
                }
                return true;
            }
        }
        return wasChanged;
    }

    final int getFrame() {
        return this.frameIndex;
    }

    final int[] computeBounds() {
        if (this.animSet != null) {
            // A hidden sprite gets a zero rectangle so it never overlaps anything; the other
            // branches match those in draw.
            if ((this.drawFlags & 32768) != 0) {
                ByteReader.fillInts(this.bounds, 0, 4, 0);
            } else {
                int currentFlags = this.drawFlags;
                int x = this.posX;
                int y = this.posY;
                if (this.tickCount >= 0) {
                    // Overwrites the stored bounds in place; the returned array is that same
                    // field.
                    this.animSet.computeAnimBounds(this.bounds, this.animIndex, this.frameIndex, x, y, currentFlags);
                } else if (this.animIndex >= 0) {
                    this.animSet.computeAnimBoundsAll(this.bounds, this.animIndex, x, y, currentFlags);
                } else if (this.frameIndex >= 0) {
                    this.animSet.fillBounds(this.bounds, this.frameIndex, x, y, currentFlags);
                }
            }
        }
        return this.bounds;
    }

    final int[] computeBoundsLast() {
        if (this.animSet != null) {
            if ((this.drawFlags & 32768) != 0) {
                ByteReader.fillInts(this.bounds, 0, 4, 0);
            } else {
                int currentFlags = this.drawFlags;
                int x = this.posX;
                int y = this.posY;
                if (this.tickCount >= 0) {
                    // Same as computeBounds, except the per-frame branch measures the animation's
                    // final frame, so callers can size a sprite for where the animation ends.
                    this.animSet.computeAnimBounds(this.bounds, this.animIndex, this.animSet.frameCount(this.animIndex) - 1, x, y, currentFlags);
                } else if (this.animIndex >= 0) {
                    this.animSet.computeAnimBoundsAll(this.bounds, this.animIndex, x, y, currentFlags);
                } else if (this.frameIndex >= 0) {
                    this.animSet.fillBounds(this.bounds, this.frameIndex, x, y, currentFlags);
                }
            }
        }
        return this.bounds;
    }

    public final int getPosX() {
        return this.posX;
    }

    public final int getPosYValue() {
        return this.posY;
    }
}
