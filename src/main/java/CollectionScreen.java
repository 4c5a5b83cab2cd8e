/**
 * Shows a two-view collection screen for enemy entries: a paged list of sixteen slots per page,
 * split into two columns of eight, and a detail view for one entry. update reads Game.lastKey and
 * Game.repeated to move cursorCol and pageRow or to switch state, while paint and paintButtons
 * draw whichever view state selects. The selected entry is pages[0][cursorCol + pageRow * 16]; a
 * null slot is drawn as uncollected. Opening the detail view, or stepping through it, calls
 * loadPage, which builds detailPanel and itemIds for that entry. paint recounts itemCount, which
 * update then uses to clamp detailScroll and paintButtons uses to show the scroll arrows, and
 * dirty marks a view change until the next paint.
 */
public final class CollectionScreen extends Screen {

    /**
     * Screen-wide layout; its frames 73, 74 and 75 draw the list background, the slot highlight
     * and the detail background.
     */
    private Layout layout;
    /**
     * Slot within the current page, 0 to 15; slots 0 to 7 form the left column and 8 to 15 the
     * right one.
     */
    int cursorCol;
    private int pageRow;         // Current page of enemy list
    private int pageScroll;
    /**
     * Only pages[0] is read when drawing and navigating; pages[1] is loaded and reloaded alongside
     * it.
     */
    private EnemyType[][] pages; // List of enemies available in collection
    private AnimatedSprite cursor;
    private AnimatedSprite detailPanel;
    private int state;
    /**
     * Animation ids for detailPanel; index 0 is the idle animation that update returns to whenever
     * another one reaches its last frame.
     */
    private int[] frameIds; // Frame IDs
    private int rightButton;
    private int leftButton;
    private int downButton;
    private int upButton;
    /**
     * Number of detail rows scrolled up, kept between 0 and itemCount - 2 by update.
     */
    private int detailScroll;
    /**
     * Extra item ids for the selected entry; paint reads them up to the first 0.
     */
    private int[] itemIds;
    /**
     * Rows counted by the last detail paint: one per distinct action plus one per listed item.
     */
    private int itemCount;
    /**
     * Set by update when state changes and cleared by paint.
     */
    private boolean dirty;
    
    /**
     * Starts in the list view on slot 0 of page 0 and loads both enemy pages before the first
     * update.
     */
    CollectionScreen() {
        this.pageRow = 0;
        this.state = 0;    // 0: list view, 1: detail view
        this.cursorCol = 0;
        this.pageScroll = 0;
        this.itemCount = 0;
        this.dirty = false;
        // -1 means no button has been picked yet. The paint code keeps the last id that addWidget
        // returned.
        this.rightButton = this.leftButton = this.downButton = this.upButton = -1;
        this.pages = new EnemyType[2][];
        // Initialize pages.
        this.pages[0] = Assets.loadPageA();
        this.pages[1] = Assets.loadPageB();
        this.layout = Game.session.getLayout();
        // The list cursor sprite shares the screen layout and plays animation 4.
        this.cursor = new AnimatedSprite(this.layout, 0, 0);
        this.cursor.setAnimIfChanged(4);
        this.blink = new Blink(this);
    }

    // Update Collection screen.
    // Test key is pressed (input)
    public void update() {
        // Kept so a change of view can be detected after the switch and reported through dirty.
        final int prevState = this.state;
        switch (this.state) {
            case 0:
                // List view
                // Next page
                if ((Game.lastKey & 0x10000) != 0) {
                    // Next page; the last page index is length / 16, so with 40 entries pages 0, 1
                    // and 2 exist and pageRow 3 wraps to 0.
                    Game.session.playSound(5, false);
                    ++this.pageRow;
                    if (this.pageRow > this.pages[0].length / 16) {
                        this.pageRow = 0;
                        this.pageScroll = 0;
                    }
                }
                // Back
                if ((Game.lastKey & 0x8000) != 0) {
                    Game.session.playSound(4, false);
                    this.audio.play(0, 0);
                    this.blink.reset();
                } 
                // Open detail view of the selected enemy
                if ((Game.lastKey & 0x4020) != 0) {
                    Game.session.playSound(3, false);
                    
                    // Only a collected (non-null) entry opens the detail view; cursorCol here is
                    // still the value clamped by the previous update.
                    if (this.pages[0][this.cursorCol + (this.pageRow << 4)] != null) {
                        this.state = 1;   // Switch to Detailed screen
                        this.blink.reset();
                        // loadPage builds detailPanel, which the state 1 branch of update uses
                        // without a null check, so it must run whenever state becomes 1.
                        this.loadPage();
                        // The whole screen is invalidated because the detail view replaces every
                        // part of the list view.
                        MapView.instance.invalidate(MapView.screenBounds);
                    }
                }
                // The four direction groups form one else-if chain, so at most one of them is
                // handled per update.
                if ((Game.lastKey & 0x900) != 0) {
                    Game.session.playSound(5, false);
                    ++this.cursorCol;
                } else if ((Game.lastKey & 0x404) != 0) {
                    Game.session.playSound(5, false);
                    --this.cursorCol;
                } else if ((Game.lastKey & 0x1010) != 0) {
                    Game.session.playSound(5, false);
                    this.blink.reset();
                    --this.pageRow;
                    if (this.pageRow < 0) {
                        // Stepping back from page 0 wraps to the last page, length / 16.
                        this.pageRow = this.pages[0].length / 16;
                        this.pageScroll = 0;
                    }
                } else if ((Game.lastKey & 0x2040) != 0) {
                    Game.session.playSound(5, false);
                    this.blink.reset();
                    ++this.pageRow;
                    if (this.pageRow > this.pages[0].length / 16) {
                        this.pageRow = 0;
                        this.pageScroll = 0;
                    }
                }
                // Reload enemy pages
                if (Game.cheatActivated 
                    && (Blink.check(0) || (Game.lastKey & 0x40000) != 0)) {
                    // With the cheat flag on, blink widget 0 or key bit 0x40000 raises
                    // Assets.reloadPages and loads both pages again.
                    Assets.reloadPages = true;
                    this.pages[0] = Assets.loadPageA();
                    this.pages[1] = Assets.loadPageB();
                }
                // Clamping runs after every move, so cursorCol never stays outside 0 to 15 or past
                // the final entry; with 40 entries, pageRow 2 and cursorCol 12 becomes 40 % 16 - 1
                // = 7.
                if (this.cursorCol < 0) {
                    this.cursorCol = 0;
                } else if (this.cursorCol > 15) {
                    this.cursorCol = 15;
                }
                if (this.pageRow == this.pages[0].length / 16 
                    && this.cursorCol >= this.pages[0].length % 16) {
                    this.cursorCol = this.pages[0].length % 16 - 1;
                }
                // The cursor animation advances only while the list view is shown.
                this.cursor.advanceFrame();
                break;
            case 1:
                // Show Detailed information.
                // Back to the list view
                if ((Game.lastKey & 0x8000) != 0) {
                    Game.session.playSound(4, false);
                    this.state = 0;
                    MapView.instance.invalidate(MapView.screenBounds);
                } 
                // Next entry
                else if ((Game.lastKey & 0x10000) != 0 || (Game.lastKey & 0x2040) != 0) {
                    // Next entry takes either of two key groups; moveNext skips uncollected slots
                    // and loadPage rebuilds the panel for the new entry.
                    Game.session.playSound(5, false);
                    this.moveNext();
                    this.loadPage();
                } 
                // Previous entry
                else if ((Game.lastKey & 0x1010) != 0) {
                    Game.session.playSound(5, false);
                    this.movePrevious();
                    this.loadPage();
                } else if ((Game.lastKey & 0x2) != 0) {
                    // These four keys start other detailPanel animations; the check below puts
                    // back frameIds[0] once one of them ends.
                    this.detailPanel.setAnimIfChanged(this.frameIds[8]);
                } else if ((Game.lastKey & 0x8) != 0) {
                    this.detailPanel.setAnimIfChanged(this.frameIds[7]);
                } else if ((Game.lastKey & 0x80) != 0) {
                    this.detailPanel.setAnimIfChanged(this.frameIds[4]);
                } else if ((Game.lastKey & 0x200) != 0) {
                    this.detailPanel.setAnimIfChanged(this.frameIds[5]);
                } else if ((Game.repeated & 0x900) != 0) {
                    // Scrolling reads Game.repeated rather than lastKey and stops at itemCount - 2
                    // from the last paint; with itemCount 5 detailScroll tops out at 3, and with
                    // fewer than 2 rows it never grows.
                    if (this.itemCount >= 2) {
                        ++this.detailScroll;
                        if (this.detailScroll > this.itemCount - 2) {
                            this.detailScroll = this.itemCount - 2;
                        }
                    }
                } else if ((Game.repeated & 0x404) != 0) {
                    --this.detailScroll;
                    if (this.detailScroll < 0) {
                        this.detailScroll = 0;
                    }
                }
                // Any animation that reaches its last frame falls back to the idle one,
                // frameIds[0].
                if (this.detailPanel.isAtLastFrame()) {
                    this.detailPanel.setAnimIfChanged(this.frameIds[0]);
                }
                this.detailPanel.advanceFrame();
                break;
        }
        // A view switch marks the screen dirty until paint runs.
        if (prevState != this.state) {
            this.dirty = true;
        }
    }

    /**
     * Steps forward through pages[0] in reading order, wrapping from the last entry to index 0,
     * until it lands on a non-null entry; it needs at least one such entry to stop, which holds
     * because the detail view only opens on one. With 40 entries, from index 39 (pageRow 2,
     * cursorCol 7) cursorCol becomes 8, index 40 is past the end, so it restarts at pageRow 0,
     * cursorCol 0.
     */
    private void moveNext() {
        do {
            ++this.cursorCol;
            if (this.cursorCol > 15) {
                this.cursorCol = 0;
                ++this.pageRow;
            }
            if (this.cursorCol + (this.pageRow << 4) >= this.pages[0].length) {
                this.pageRow = 0;
                this.cursorCol = 0;
            }
        } while (this.pages[0][this.cursorCol + (this.pageRow << 4)] == null);
    }

    /**
     * Walks backward like moveNext; stepping back from index 0 jumps to the last entry, with 40
     * entries pageRow 40 / 16 = 2 and cursorCol 40 % 16 - 1 = 7, which is index 39.
     */
    private void movePrevious() {
        do {
            --this.cursorCol;
            if (this.cursorCol < 0) {
                this.cursorCol = 15;
                --this.pageRow;
                if (this.pageRow < 0) {
                    this.pageRow = this.pages[0].length / 16;
                    this.cursorCol = this.pages[0].length % 16 - 1;
                }
            }
        } while (this.pages[0][this.cursorCol + (this.pageRow << 4)] == null);
    }

    /**
     * Builds detailPanel, frameIds and itemIds for the entry under the cursor, which must be
     * non-null, and resets detailScroll. Id 210 uses layout 4, and every other id loads the
     * resource "/SC" plus the id after aliasing.
     */
    private void loadPage() {
        final int index = this.cursorCol + (this.pageRow << 4);
        byte variant = this.pages[0][index].variant;
        short id = this.pages[0][index].id;
        Layout layout = null;
        // A layout 4 already held by the session is reset and reused instead of being read again.
        if (id == 210) {
            layout = Game.session.findLayout(4);
            if (layout != null) {
                layout.reset();
            } else {
                
                // Character 5 of the shared path buffer is overwritten with '4' so the path names
                // layout 4's resource.
                Game.pathBuffer[5] = '4';
                final byte[] layoutData = ByteReader.readResource(new String(Game.pathBuffer));
                layout = new Layout();
                layout.load(layoutData, 0);
            }
            this.frameIds = Assets.frameSetA;
        } else {
            switch (id) {
                // Some enemies use the layout of another enemy
                case 200:
                case 203:
                case 202: {
                    id = 201;
                    break;
                }
                // 208 borrows 207's layout and forces variant 3 instead of the entry's own
                // variant.
                case 208: {
                    id = 207;
                    variant = 3;
                    break;
                }
            }
            final byte[] pack = ByteReader.readResource("/SC" + id);
            layout = new Layout();
            ByteReader.load(layout, pack, variant);
            this.frameIds = Assets.frameSetB;
        }
        this.detailPanel = new AnimatedSprite(layout, 60, 320);
        // Id 210 is never aliased, so this matches the branch taken above.
        if (id == 210) {
            this.detailPanel.resetDrawFlags(1);
        }
        this.detailPanel.setAnimIfChanged(this.frameIds[0]);
        // Items shown in the detail view.
        this.itemIds = Stage2.getItemIds(this.pages[0][index].id, this.pages[0][index].variant);
        this.detailScroll = 0;
        // Asks the VM to collect the previous panel and layout, which this screen no longer
        // references.
        System.gc();
    }

    public void onShow() {
    }

    // Draws the current view.
    public void paint() {
        // Clearing dirty here means isDirty reports a view change only until the next paint.
        this.dirty = false;
        switch (this.state) {
            case 0: {
                // State: Showing Collection
                Game.hud.setModeOff(72);
                Game.hud.setModeOn(73);
                this.layout.drawFrame(73, 0, 0, 0);
                int offsetX = 0, offsetY = 0;
                // The highlight uses layout point 9 for the right column and point 8 for the left,
                // moving 48 pixels per row; cursorCol 10 sits at point 9's x and 96 below point
                // 8's y.
                offsetX = this.cursorCol >= 8 ? this.layout.getX(73, 9) : this.layout.getX(73, 8);
                offsetY = this.layout.getY(73, 8) + 48 * (this.cursorCol % 8);
                this.layout.drawFrame(74, offsetX, offsetY, 0);
                Game.text.drawLine(153, 180, this.layout.getY(73, 0), 4, 1);

                // Draw the item backgrounds of the current page.
                int listId = -1;
                // Touch areas are added only when addWidget returns a widget id; each slot gets a
                // 48-pixel-high area, filling the left column and moving to the right one after
                // slot 7.
                if ((listId = this.blink.addWidget(1, 1, 0, 55, 54, 55)) != -1) {
                    offsetX = 0;
                    offsetY = this.layout.getWidth(143) + this.layout.getY(73, 65);
                    final int areaWidth = this.layout.getHeight(74);
                    for (int i = 0; i < 16; ++i) {
                        final int enemyIndex;
                        // A partial last page stops at the end of pages[0].
                        if ((enemyIndex = i + 16 * this.pageRow) >= this.pages[0].length) {
                            break;
                        }
                        this.blink.addArea(1, listId, offsetX, offsetY, areaWidth, 48, 0);
                        offsetY += 48;
                        if (i == 7) {
                            offsetX += this.layout.getStep(73, 1, 3);
                            offsetY = this.layout.getWidth(143) + this.layout.getY(73, 65);
                        }
                    }
                }

                // Draw number and name of each enemy on the current page.
                for (int i = 0; i < 16; ++i) {
                    offsetX = 0;
                    offsetY = 0;
                    final int enemyIndex;
                    if ((enemyIndex = i + 16 * this.pageRow) >= this.pages[0].length) {
                        break;
                    }
                    // Slots 8 to 15 move right by the column step and restart at the top, 48
                    // pixels per row.
                    if (i >= 8) {
                        offsetX = this.layout.getStep(73, 1, 3);
                        offsetY = 48 * (i - 8);
                    } else {
                        offsetY = i * 48;
                    }
                    // Entry numbers shown are 1-based.
                    ByteReader.drawNumber(enemyIndex + 1, this.layout.getX(73, 1) + offsetX, this.layout.getY(73, 1) + offsetY, 3, 0, true);
                    
                    // A collected entry shows its name, animated when selected and cut to width
                    // 112 otherwise; an uncollected one shows icon 39.
                    if (this.pages[0][enemyIndex] != null) {
                        if (i == this.cursorCol) {
                            Game.text.drawShakingChars(this.pages[0][enemyIndex].name, 0, this.pages[0][enemyIndex].name.length, this.layout.getX(73, 2) + offsetX, this.layout.getY(73, 1) + offsetY, 0, 0, 112, 18);
                        } else {
                            Game.text.drawEllipsized(this.pages[0][enemyIndex].name, 0, this.pages[0][enemyIndex].name.length, this.layout.getX(73, 2) + offsetX, this.layout.getY(73, 1) + offsetY, 0, 0, 112);
                        }
                    } else {
                        Game.text.drawIcon(39, this.layout.getX(73, 2) + offsetX, this.layout.getY(73, 1) + offsetY, 4, 0);
                    }
                }

                // Collected count, total and percentage.
                int collected = 0;
                final EnemyType[] entries = this.pages[0];
                // Counts collected entries across all pages, not only the page shown.
                for (int j = 0; j < entries.length; ++j) {
                    if (entries[j] != null) {
                        ++collected;
                    }
                }
                char[] chars = String.valueOf(collected).toCharArray();
                Game.text.drawChars(chars, 0, chars.length, this.layout.getX(73, 5) - 6, this.layout.getY(73, 5), 0, 8);
                Game.text.drawIcon(237, this.layout.getX(73, 5) - 6, this.layout.getY(73, 5), 0, 0);
                chars = String.valueOf(this.pages[0].length).toCharArray();
                Game.text.drawChars(chars, 0, chars.length, this.layout.getX(73, 5), this.layout.getY(73, 5), 0, 0);
                // Integer percentage, rounded down: 13 of 40 gives 1300 / 40 = 32.
                final int progress = collected * 100 / this.pages[0].length;
                chars = String.valueOf(progress).toCharArray();
                Game.text.drawChars(chars, 0, chars.length, this.layout.getX(73, 6), this.layout.getY(73, 6), 0, 8);
                Game.text.drawIcon(239, this.layout.getX(73, 6), this.layout.getY(73, 6), 0, 0);

                break;
            }
            case 1: {
                // State: Showing detail information of selected monster.
                Game.hud.setModeOff(72);
                Game.hud.setModeOn(73);
                final int index = this.cursorCol + (this.pageRow << 4);
                // itemCount is rebuilt on every detail paint, so update and paintButtons always
                // see the count for the entry last drawn.
                this.itemCount = 0;
                this.layout.drawFrame(75, 0, 0, 0);
                ByteReader.drawNumber(index + 1, 75, 48, 3, 0, true);
                Game.text.drawBlinkingChars(this.pages[0][index].name, 0, this.pages[0][index].name.length, 120, 48, 0, 0, 140, 18, 0);
                // rowY is the y coordinate of each row here. Rows are 21 pixels apart and
                // scroll up by 21 per detailScroll step. The clip keeps the rows inside y 144 to
                // 376.
                int rowY = 150 - 21 * this.detailScroll;
                String value;
                Game.graphics.setClip(0, 144, 360, 232);
                Game.text.drawLine(240, 186, rowY, 3, 0);
                Game.text.drawLine(43, 186 + Game.text.measureText(240) + 1, rowY, 3, 0);
                // Only the low 16 bits are shown, read as unsigned, so a stored -1 prints as
                // 65535.
                value = String.valueOf(this.pages[0][index].stats.hp & 0xFFFF);
                char[] chars = value.toCharArray();
                Game.text.drawChars(chars, 0, chars.length, 339, rowY, 0, 8);
                rowY += 21;
                Game.text.drawLine(241, 186, rowY, 3, 0);
                Game.text.drawLine(43, 186 + Game.text.measureText(241) + 1, rowY, 3, 0);
                value = String.valueOf(this.pages[0][index].stats.defense);
                chars = value.toCharArray();
                Game.text.drawChars(chars, 0, chars.length, 339, rowY, 0, 8);
                rowY += 21;
                Game.text.drawLine(244, 186, rowY, 3, 0);
                Game.text.drawLine(43, 186 + Game.text.measureText(244) + 1, rowY, 3, 0);
                value = String.valueOf(this.pages[0][index].exp & 0xFFFF);
                chars = value.toCharArray();
                Game.text.drawChars(chars, 0, chars.length, 339, rowY, 0, 8);
                rowY += 21;
                Game.text.drawLine(245, 186, rowY, 3, 0);
                Game.text.drawLine(43, 186 + Game.text.measureText(245) + 1, rowY, 3, 0);
                value = String.valueOf(this.pages[0][index].gold);
                chars = value.toCharArray();
                Game.text.drawChars(chars, 0, chars.length, 339, rowY, 0, 8);
                // Text 40 is placed left of the gold value by the widths of the value and of text
                // 40 itself.
                Game.text.drawLine(40, 339 - Game.text.measureChars(chars) - Game.text.measureText(40), rowY, 0, 0);
                // A double gap separates the stats from the action heading.
                rowY += 42;
                Game.text.drawLine(276, 186, rowY, 3, 0);
                // Each distinct action takes one row and one itemCount; actionIds {5, 9, 5} show 5
                // and 9 and add 2.
                for (int i = 0; i < this.pages[0][index].actionIds.length; ++i) {
                    // Masking gives the action id as 0 to 255 for the name lookup.
                    final int actionId = this.pages[0][index].actionIds[i] & 0xFF;
                    boolean duplicate = false;
                    for (int j = i - 1; j >= 0; --j) {
                        // The duplicate test compares the unmasked values against every earlier
                        // action.
                        if (this.pages[0][index].actionIds[i] == this.pages[0][index].actionIds[j]) {
                            duplicate = true;
                        }
                    }
                    if (!duplicate) {
                        rowY += 21;
                        chars = Game.names.nameOf(actionId);
                        Game.text.drawChars(chars, 0, chars.length, 339, rowY, 0, 8);
                        ++this.itemCount;
                    }
                }


                // A gap of 33 separates the actions from the item heading.
                rowY += 33;
                Game.text.drawLine(277, 186, rowY, 3, 0);

                // An itemId of 0 means no item row at all.
                if (this.pages[0][index].itemId != 0) {
                    rowY += 21;
                    int visibility;
                    // Visibility 0 draws the name with frame 0 and visibility 1 with frame 4. An
                    // unknown item (-1) shows icon 39 instead, but still takes a row. A null name
                    // takes no row and adds nothing to itemCount, but rowY has already moved
                    // down.
                    if ((visibility = classifyItem(this.pages[0][index].itemId)) >= 0) {
                        chars = Game.items.nameOf(this.pages[0][index].itemId);
                        if (chars != null) {
                            int frame = 0;
                            if (visibility == 0) {
                                frame = 0;
                            } else {
                                frame = 4;
                            }
                            Game.text.drawChars(chars, 0, chars.length, 339, rowY, frame, 8);
                            ++this.itemCount;
                        }
                    } else {
                        Game.text.drawIcon(39, 339, rowY, 0, 8);
                        ++this.itemCount;
                    }
                }

                // A null itemIds shows no extra rows; otherwise the list ends at the first 0 or at
                // the array end.
                if (this.itemIds != null) {
                    for (int i = 0; i < this.itemIds.length; ++i) {
                        if (this.itemIds[i] == 0) {
                            break;
                        }
                        rowY += 21;
                        int visibility;
                        if ((visibility = classifyItem(this.itemIds[i])) >= 0) {
                            chars = Game.items.nameOf(this.itemIds[i]);
                            if (chars != null) {
                                int frame = 0;
                                if (visibility == 0) {
                                    frame = 0;
                                } else {
                                    frame = 4;
                                }
                                Game.text.drawChars(chars, 0, chars.length, 339, rowY, frame, 8);
                                ++this.itemCount;
                            }
                        } else {
                            Game.text.drawIcon(39, 339, rowY, 0, 8);
                            ++this.itemCount;
                        }
                    }
                        
                }

                // The panel is drawn last, with the detail clip set above still in force.
                if (this.detailPanel != null) {
                    this.detailPanel.draw(Game.graphics);
                }

                break;
            }
        }
    }

    /**
     * Draws the list cursor and the touch arrows on top of the current view. Cursor example:
     * cursorCol 10 gives x 181 + 39 = 220 and y 48 * 2 + 79 = 175.
     */
    public void paintButtons() {
        // Draw cursor
        if (this.state == 0) {
            final int offsetX = ((this.cursorCol >= 8) ? 181 : 0);
            final int offsetY = 48 * (this.cursorCol - ((this.cursorCol >= 8) ? 8 : 0));
            this.cursor.setPosition(offsetX + 24 + 15, offsetY - 20 + 69 + 30);
            this.cursor.draw(Game.graphics);
        }
        int filled = 0;
        // Counts collected entries to decide whether stepping in the detail view can reach another
        // entry.
        for (int i = 0; i < this.pages[0].length; ++i) {
            if (this.pages[0][i] != null) {
                ++filled;
            }
        }
        // Arrows always show in the list view; in the detail view only with more than one
        // collected entry, since moveNext and movePrevious would otherwise come back to the same
        // one.
        if (filled > 1 || this.state != 1) {
            // Draw prev & next button
            int buttonY = this.layout.getY(73, 10);
            if (this.state == 1) {
                // In the detail view the arrows sit at a fixed y of 54, near the entry name drawn
                // at y 48.
                buttonY = 54;
            }
            int control;
            // The last picked id is kept when addWidget returns a negative value, so isSelected
            // keeps working across frames.
            if ((control = this.blink.addWidget(1, 32, buttonY - 20, 40, 40, 0, 3, 0, 66, 3, 66)) >= 0) {
                this.leftButton = control;
            }
            if ((control = this.blink.addWidget(1, 288, buttonY - 20, 40, 40, 0, 5, 0, 67, 5, 67)) >= 0) {
                this.rightButton = control;
            }
            // A selected arrow swaps to its pressed frame: 40 instead of 36 on the left, 39
            // instead of 35 on the right.
            if (this.blink.isSelected(1, this.leftButton, 2)) {
                Game.icons.drawFrame(40, 52, buttonY, 0);
            } else {
                Game.icons.drawFrame(36, 52, buttonY, 0);
            }
            if (this.blink.isSelected(1, this.rightButton, 3)) {
                Game.icons.drawFrame(39, 308, buttonY, 0);
            } else {
                Game.icons.drawFrame(35, 308, buttonY, 0);
            }
        }
    
        if (this.state == 1) {

            // The up arrow appears only once the rows have been scrolled.
            if (this.detailScroll > 0) {
                int control;
                if ((control = this.blink.addWidget(1, 160, 88, 40, 40, 0, 1, 0, 64, 1, 64)) >= 0) {
                    this.upButton = control;
                }
                if (this.blink.isSelected(1, this.upButton, 0)) {
                    Game.icons.drawFrame(41, 180, 108, 0);
                } else {
                    Game.icons.drawFrame(37, 180, 108, 0);
                }
            }
            // The down arrow follows update's clamp: it shows while detailScroll is below
            // itemCount - 2.
            if (this.itemCount - 2 > this.detailScroll) {
                int control;
                if ((control = this.blink.addWidget(1, 160, 385, 40, 40, 0, 7, 0, 65, 7, 65)) >= 0) {
                    this.downButton = control;
                }
                if (this.blink.isSelected(1, this.downButton, 1)) {
                    Game.icons.drawFrame(42, 180, 405, 0);
                } else {
                    Game.icons.drawFrame(38, 180, 405, 0);
                }
            }
        }
    }

    public void onMove(final int offsetX, final int offsetY) {
    }

    // Returns 1 or 0 for a known item, -1 for an unknown one.
    private static int classifyItem(final int id) {
        // Linear search by id; an id with no matching entry leaves j at 0, so entry 0's lock state
        // and kind decide the result.
        int j = 0;
        for (int i = 0; i < Game.items.entries.length; ++i) {
            if (Game.items.entries[i].id == id) {
                j = i;
                break;
            }
        }
        // For a locked entry the result is 1 only when the id is below both 200 and the session's
        // stock count, otherwise 0.
        if (Game.items.isLocked(j)) {
            if (id < 200 && id < Game.session.getStockCount()) {
                return 1;
            }
            return 0;
        } else {
            // For an unlocked entry only kind 1 items the session holds count as known; everything
            // else is -1.
            if (Game.items.entries[j].kind == 1) {
                if (Game.session.hasItem(id)) {
                    return 1;
                }
                return -1;
            } else {
                return -1;
            }
        }
    }

    /**
     * True after update switched views and before paint has drawn the new one.
     */
    public boolean isDirty() {
        return this.dirty;
    }

    public void pressFire() {
        // Simulates a full press of key 53 on Blink.canvas, releasing it right after the press.
        Blink.canvas.keyPressed(53);
        Blink.canvas.keyReleased(53);
    }
}
