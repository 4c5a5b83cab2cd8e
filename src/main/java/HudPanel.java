/**
 * Draws a heads-up panel: a top strip whose title text depends on the scene type and map id, and a
 * bottom bar with a left and a right item, each given a touch widget through blink. The item
 * setters store text line ids and set dirty. While dirty they release blink's widgets and reset
 * both hit handles to -1, so draw registers fresh widgets. The draw method returns at once until
 * metrics is set and uses painter unchecked. It clears dirty at its end, so isDirty reports
 * changes made since the last draw.
 */
public final class HudPanel extends Screen
{
    Layout painter;
    /**
     * Text line id drawn as the left label; 72 means no left widget or icon, and 84 means no
     * widget, icon or label.
     */
    private int leftItem;
    private int rightItem;
    /**
     * Item ids last drawn on the bottom bar, compared against the current items to decide whether
     * the bar is drawn again.
     */
    int shownLeft;
    int shownRight;
    private int titleStyle;
    int title;
    boolean needsRedraw;
    private boolean visible;
    Layout metrics;
    /**
     * Handle returned by blink.addWidget for each side, or -1 while none is registered.
     */
    private int rightHit;
    private int leftHit;
    /**
     * Set by any setter that changes state and cleared only at the end of draw.
     */
    private boolean dirty;
    
    /**
     * Both items start at 72, so no side gets a widget until a setter gives it another id.
     */
    HudPanel() {
        this.leftItem = 72;
        this.rightItem = 72;
        this.dirty = false;
        this.blink = new Blink(this);
        this.leftHit = -1;
        this.rightHit = -1;
    }
    
    public final void setModeOn(final int mode) {
        // Because dirty is not cleared here, an earlier change in the same frame still forces a
        // release on every later call until draw runs.
        if (this.rightItem != 73) {
            this.dirty = true;
        }
        if (this.dirty) {
            // Dropping the widgets made for the old items makes the next visible draw register new
            // ones and store their handles.
            this.blink.release();
            this.leftHit = -1;
            this.rightHit = -1;
        }
        this.rightItem = 73;
    }
    
    /**
     * Marks dirty when the left item changes, as setModeOn does for the right one.
     */
    public final void setModeOff(final int mode) {
        if (this.leftItem != 72) {
            this.dirty = true;
        }
        if (this.dirty) {
            this.blink.release();
            this.leftHit = -1;
            this.rightHit = -1;
        }
        this.leftItem = 72;
    }
    
    public final void setItems(final int left, final int right) {
        if (this.leftItem != left || this.rightItem != right) {
            this.dirty = true;
        }
        if (this.dirty) {
            this.blink.release();
            this.leftHit = -1;
            this.rightHit = -1;
        }
        this.leftItem = left;
        this.rightItem = right;
    }
    
    /**
     * A title of zero or more takes priority over the scene-based text in draw; a style other than
     * 0 or 1 leaves the title frame with no text.
     */
    public final void setTitle(final int title, final int titleStyle) {
        this.title = title;
        this.titleStyle = titleStyle;
        this.needsRedraw = true;
    }
    
    public final void onEnter() {
    }
    
    public final void draw() {
        if (this.metrics == null) {
            return;
        }
        // Every title text call uses this y, taken from element 55, the same element drawn as the
        // title frame.
        final int y = this.metrics.getY(55, 2);
        this.needsRedraw = true;
        if (this.needsRedraw) {
            if (World.scene != null) {
                // Scene type 3 gets a strip filled with color 0, 360 by 47 pixels, above the
                // origin instead of any title.
                if (World.scene.type() == 3) {
                    Game.graphics.setColor(0);
                    Game.graphics.fillRect(0, -47, 360, 47);
                }
                else if (World.scene.type() == 2) {
                    if (this.title >= 0) {
                        this.painter.drawFrame(55, 0, 0, 0);
                        if (this.titleStyle == 0) {
                            Game.text.drawLine(this.title, 180, y, 0, 1);
                        }
                        else if (this.titleStyle == 1) {
                            Game.text.drawLineAligned(this.title, 180, y, 4, 1);
                        }
                    }
                    else {
                        Game.graphics.setColor(0);
                        Game.graphics.fillRect(0, -47, 360, 47);
                    }
                }
                else {
                    this.painter.drawFrame(55, 0, 0, 0);
                    // With no title, map ids of 10 and above show the selected item's label, and
                    // lower ids show the area name.
                    if (World.scene.getMapId() >= 10) {
                        if (this.title >= 0) {
                            if (this.titleStyle == 0) {
                                Game.text.drawLine(this.title, 180, y, 0, 1);
                            }
                            else if (this.titleStyle == 1) {
                                Game.text.drawLineAligned(this.title, 180, y, 4, 1);
                            }
                        }
                        else {
                            // Compose the label text, then append the selected item's name
                            final char[] text = ByteReader.getTextBuffer();
                            final int selectedItem = Game.inventory.selectedItem();
                            final int startIndex = Game.text.copyLine(Game.isKeyItem(selectedItem) ? 109 : 110, text, 0);
                            final int nameIndex = startIndex + Game.text.copyLine(43, text, startIndex);
                            final char[] itemName;
                            if ((itemName = Game.items.nameOf(selectedItem)) != null) {
                                System.arraycopy(itemName, 0, text, nameIndex, itemName.length);
                                Game.text.drawChars(text, 0, nameIndex + itemName.length, 180, y, 0, 1);
                            }
                        }
                    }
                    else if (this.title >= 0) {
                        if (this.titleStyle == 0) {
                            Game.text.drawLine(this.title, 180, y, 0, 1);
                        }
                        else if (this.titleStyle == 1) {
                            Game.text.drawLineAligned(this.title, 180, y, 4, 1);
                        }
                    }
                    else {
                        Game.text.drawLine(Digits.areaNameText(World.scene.getMapId()), 180, y, 0, 1);
                    }
                }
            }
            else if (this.title >= 0) {
                this.painter.drawFrame(55, 0, 0, 0);
                Game.text.drawLine(this.title, 180, y, 0, 1);
            }
            if (Game.showHint) {
                this.painter.drawFrame(86, 0, -47, 0);
            }
        }
        this.needsRedraw = true;
        // The bar is drawn only while visible, and then when a redraw is flagged or an item
        // differs from the last drawn one.
        if (this.visible && (this.needsRedraw || this.shownLeft != this.leftItem || this.shownRight != this.rightItem)) {
            Game.graphics.clipRect(0, Game.graphics.getTranslateY(), 360, 640);
            this.painter.drawFrame(129, 0, -13, 0);
            if (72 != this.leftItem && 84 != this.leftItem) {
                final int leftHandle;
                // A negative result keeps the previous handle. The left widget covers x 0, y 540,
                // 90 by 53 pixels with id 12. The right one starts at x 270 with id 13.
                if ((leftHandle = this.blink.addWidget(1, 0, 540, 90, 53, 0, 12, 0, -1, 12, -1, 12, 2)) >= 0) {
                    this.leftHit = leftHandle;
                }
                // Blink.timer % 20 switches the frame every 10 ticks: timer 15 gives frame 3 and
                // timer 25 gives frame 2.
                if (Blink.isOn(12) && Blink.timer % 20 >= 10) {
                    // The icon y is 640 minus the height of frame 2, minus 47, minus 2, and frame
                    // 2's height serves for every frame.
                    Game.icons.drawFrame(3, 0, 640 - Game.icons.getHeight(2) - 47 - 2, 0);
                }
                else {
                    Game.icons.drawFrame(2, 0, 640 - Game.icons.getHeight(2) - 47 - 2, 0);
                }
            }
            if (72 != this.rightItem) {
                final int rightHandle;
                if ((rightHandle = this.blink.addWidget(1, 270, 540, 90, 53, 0, 13, 0, -1, 13, -1, 13, 2)) >= 0) {
                    this.rightHit = rightHandle;
                }
                if (Blink.isOn(13) && Blink.timer % 20 >= 10) {
                    Game.icons.drawFrame(1, 360 - Game.icons.getWidth(2), 640 - Game.icons.getHeight(2) - 47 - 2, 0);
                }
                else {
                    Game.icons.drawFrame(0, 360 - Game.icons.getWidth(2), 640 - Game.icons.getHeight(2) - 47 - 2, 0);
                }
            }
            this.shownLeft = this.leftItem;
            this.shownRight = this.rightItem;
            if (84 != this.leftItem) {
                Game.text.drawLine(this.leftItem, this.metrics.getX(128, 0), this.metrics.getY(128, 0) - 7, 0, 1);
            }
            // The right label is drawn whenever the bar is drawn, even while rightItem is 72.
            Game.text.drawLine(this.rightItem, 360 - this.metrics.getX(105, 0), this.metrics.getY(105, 0) - 7, 0, 1);
        }
        // Press state is refreshed only for sides with a handle; otherwise the InputFlags value
        // stays as it was.
        if (this.leftHit >= 0) {
            InputFlags.leftPressed = this.blink.isHeld(1, this.leftHit);
        }
        if (this.rightHit >= 0) {
            InputFlags.rightPressed = this.blink.isHeld(1, this.rightHit);
        }
        // Input is blocked while either side is held.
        InputFlags.blocked = (InputFlags.leftPressed || InputFlags.rightPressed);
        // A held side is redrawn with its pressed frame (3 left, 1 right), then its label on top.
        if (this.leftHit >= 0 && InputFlags.leftPressed) {
            Game.icons.drawFrame(3, 0, 640 - Game.icons.getHeight(2) - 47 - 2, 0);
            Game.text.drawLine(this.leftItem, this.metrics.getX(128, 0), this.metrics.getY(128, 0) - 7, 0, 1);
        }
        if (this.rightHit >= 0 && InputFlags.rightPressed) {
            Game.icons.drawFrame(1, 360 - Game.icons.getWidth(2), 640 - Game.icons.getHeight(2) - 47 - 2, 0);
            Game.text.drawLine(this.rightItem, 360 - this.metrics.getX(105, 0), this.metrics.getY(105, 0) - 7, 0, 1);
        }
        // This blink overlay runs even on frames where the bar is skipped, so the animation keeps
        // going.
        if (this.leftHit >= 0 && Blink.isOn(12) && 84 != this.leftItem) {
            if (Blink.timer % 20 >= 10) {
                Game.icons.drawFrame(3, 0, 640 - Game.icons.getHeight(2) - 47 - 2, 0);
            }
            else {
                Game.icons.drawFrame(2, 0, 640 - Game.icons.getHeight(2) - 47 - 2, 0);
            }
            Game.text.drawLine(this.leftItem, this.metrics.getX(128, 0), this.metrics.getY(128, 0) - 7, 0, 1);
        }
        if (this.rightHit >= 0 && Blink.isOn(13)) {
            if (Blink.timer % 20 >= 10) {
                Game.icons.drawFrame(1, 360 - Game.icons.getWidth(2), 640 - Game.icons.getHeight(2) - 47 - 2, 0);
            }
            else {
                Game.icons.drawFrame(0, 360 - Game.icons.getWidth(2), 640 - Game.icons.getHeight(2) - 47 - 2, 0);
            }
            Game.text.drawLine(this.rightItem, 360 - this.metrics.getX(105, 0), this.metrics.getY(105, 0) - 7, 0, 1);
        }
        // After this, isDirty stays false until a setter or setVisible changes something.
        this.needsRedraw = false;
        this.dirty = false;
    }
    
    public final void onHide() {
    }
    
    public final void release() {
    }
    
    public final void onResize(final int width, final int height) {
    }
    
    /**
     * A change in visibility sets dirty but, unlike the item setters, releases no widgets.
     */
    public final void setVisible(final boolean visible) {
        if (this.visible != visible) {
            this.dirty = true;
        }
        this.visible = visible;
    }
    
    public final boolean isDirty() {
        return this.dirty;
    }
}
