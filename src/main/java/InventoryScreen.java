/**
 * Inventory screen: a tabbed item list with an item detail panel and a use confirmation.
 * States: list(0), item detail(1), use confirmation(2), messages(3, 4)
 */
public final class InventoryScreen extends Screen {

    /**
     * Holds the heading line that the constructor copies into textBuffer; render draws it at
     * layout frame 71, part 0, with a width of 300.
     */
    private TextMeasure textRenderer = new TextMeasure();

    Layout layout;
    /**
     * Shared cursor for two layouts: list rows at y = 129 + 55 * selectedIndex, and confirmation
     * rows at layout 68, part 15, plus 43 * actionRow. Every change of state or row must
     * reposition it.
     */
    AnimatedSprite cursorSprite;
    private AnimatedSprite highlightSprite;
    private int state;

    /**
     * Cycles 0, 1, 2. Tab 0 lists owned items that are not equipped, tab 1 lists owned equipped
     * items, and tab 2 lists every item that is not hidden.
     */
    int selectedTab;
    /**
     * The highlighted entry is itemIds[scrollOffset + selectedIndex]. selectedIndex is the visible
     * row, 0 to 3, and scrollOffset is the entry shown in row 0.
     */
    int scrollOffset;
    private int selectedIndex;
    int actionRow; // 0=use, 1=back
    /**
     * Receives the amount line built in render. Everything written into it must fit in 20 chars.
     */
    private char[] amountBuffer = new char[20];
    private char[] textBuffer = new char[60];

    /**
     * Only the first itemCount entries of itemIds are valid. filterItems expects no more than 100
     * listed items.
     */
    private int itemCount;
    private int[] itemIds = new int[100];

    // Touch ids of the scroll arrows
    private int leftButtonId;
    /**
     * Both ids start at -1 and are replaced only when blink.addWidget returns an id of 0 or more.
     * A frame that gets no id keeps the previous one.
     */
    private int rightButtonId;

    /**
     * Set by update whenever the state changes, cleared at the end of render, and read through
     * isDirty.
     */
    private boolean dirty = false;

    InventoryScreen() {
        rightButtonId = -1;
        leftButtonId = -1;

        // The layout must be fetched first, because both sprites are built on it.
        layout = Game.session.getLayout();

        cursorSprite = new AnimatedSprite(layout, 0, 0);
        cursorSprite.setAnimIfChanged(4);

        highlightSprite = new AnimatedSprite(layout, 0, 0);
        highlightSprite.setAnimIfChanged(13);

        // selectedIndex is still 0 here, so the cursor starts on the first row at y 129.
        cursorSprite.setPosition(31, 129 + 55 * selectedIndex);

        // copyLine returns the number of chars written, and that length limits the text handed to
        // the renderer.
        int textLength = Game.text.copyLine(223, textBuffer, 0);
        textRenderer.setText(textBuffer, 0, textLength);

        // selectedTab is 0 at construction, so the screen opens on the owned, not-equipped list.
        filterItems(selectedTab);
        Game.hud.setTitle(146, 1);

        blink = new Blink(this);
    }

    /**
     * Rebuilds the list from scratch: itemCount is reset to 0 and ids are appended in the order
     * Game.items reports them. Hidden items are skipped on every tab. Callers must reset
     * selectedIndex and scrollOffset themselves, as the tab switch does.
     */
    void filterItems(int tab) {
        int count = Game.items.count();
        itemCount = 0;

        for (int i = 0; i < count; ++i) {
            int itemId = Game.items.idAt(i);
            if (Game.isItemHidden(itemId)) continue;

            if (tab == 0) {
                if (Game.items.isOwned(itemId) && !Game.session.isEquipped(itemId))
                    itemIds[itemCount++] = itemId;
            } else if (tab == 1) {
                if (Game.items.isOwned(itemId) && Game.session.isEquipped(itemId))
                    itemIds[itemCount++] = itemId;
            } else {
                // Any other tab lists every item
                itemIds[itemCount++] = itemId;
            }
        }
    }

    public final void update() {
        // Saved so that the end of the frame can set dirty if any branch changed the state.
        int prevState = state;

        if (state == 0) {
            // Browsing list
            int prevIndex = selectedIndex;
            int prevScroll = scrollOffset;

            if ((Game.lastKey & 0x8000) != 0) {
                audio.play(6, 0);
            }
            else if ((Game.lastKey & 0x4020) != 0) {
                // Detail opens only when the list has entries, so states 1 and 2 can index
                // itemIds.
                if (itemCount > 0) state = 1;
            }
            else if ((Game.repeated & 0x404) != 0) {
                // Scroll up
                if (selectedIndex > 0) selectedIndex--;
                else if (itemCount >= 4) {
                    if (scrollOffset > 0) scrollOffset--;
                    else { scrollOffset = itemCount - 4; selectedIndex = 3; }
                }
                // On a short list that cannot scroll, reaching the first entry resets the blink.
                if (itemCount <= 4 && selectedIndex + scrollOffset == 0) blink.reset();
            }
            else if ((Game.repeated & 0x900) != 0) {
                // Scroll down
                if (selectedIndex < 3) selectedIndex++;
                else if (itemCount >= 4) {
                    // At row 3, moving down scrolls while entries remain below. With 6 items,
                    // scrollOffset 2 and row 3, the sum 2 + 3 + 1 = 6 is not below 6, so it wraps
                    // to 0, 0.
                    if (scrollOffset + selectedIndex + 1 < itemCount) scrollOffset++;
                    else { scrollOffset = 0; selectedIndex = 0; }
                }
                if (itemCount <= 4 && selectedIndex + scrollOffset == itemCount - 1) blink.reset();
            }
            else if ((Game.lastKey & 0x10000) != 0) {
                blink.reset();
                // Switching tab rebuilds the list and moves to its top, since old positions would
                // index a different list.
                if (++selectedTab >= 3) selectedTab = 0;
                filterItems(selectedTab);
                selectedIndex = 0; scrollOffset = 0;
                // Tab 0 passes 135, tab 1 passes 136, and tab 2 passes 134.
                Game.hud.setItems(134 + (selectedTab < 2 ? selectedTab + 1 : 0), 73);
            }
            else if (Game.cheatActivated) {
                // With the cheat active, a Blink.check(0) hit or key bit 0x40000 rebuilds the
                // current tab and forces a redraw.
                if (Blink.check(0) || (Game.lastKey & 0x40000) != 0) {
                    Format.needsRedraw = true;
                    filterItems(selectedTab);
                }
            }

            // Undoes a move that left the list. With 2 items at row 1, moving down gives row 2,
            // and 0 + 2 >= 2, so row 1 is restored. An empty list is pinned to 0, 0.
            if (prevIndex != selectedIndex || prevScroll != scrollOffset) {
                if (itemCount == 0) { selectedIndex = 0; scrollOffset = 0; }
                else if (scrollOffset + selectedIndex >= itemCount) {
                    selectedIndex = prevIndex; scrollOffset = prevScroll;
                }
            }

            // The cursor moves only when the row changed; a pure scroll keeps it on the same row.
            if (prevIndex != selectedIndex)
                cursorSprite.setPosition(31, 129 + 55 * selectedIndex);

            Game.hud.setItems(134 + (selectedTab < 2 ? selectedTab + 1 : 0), 73);
        }
        else if (state == 1) {
            // Item detail
            int prevIndex = selectedIndex;
            int prevScroll = scrollOffset;

            // Going back resets the cursor to the list row, because state 2 may have moved it to
            // the action rows. The whole map view is then invalidated to clear the panel.
            if ((Game.lastKey & 0x8000) != 0) {
                cursorSprite.setPosition(31, 129 + 55 * selectedIndex);
                state = 0;
                MapView.instance.invalidate(MapView.screenBounds);
            }
            else if (selectedIndex + scrollOffset < itemCount &&
                     ((Game.lastKey & 0x4020) != 0 ||
                      (Game.lastKey & 0x10000) != 0)) {
                // The bounds check in the condition above guarantees this index is inside the
                // list.
                int itemId = itemIds[selectedIndex + scrollOffset];
                if (Game.items.isOwned(itemId)) {
                    // Equipped items of kind 1 go to message state 4. Other owned items open the
                    // confirmation with the back row preselected.
                    if (Game.items.getKind(itemId) == 1 && Game.session.isEquipped(itemId)) {
                        state = 4;
                    } else {
                        actionRow = 1;
                        cursorSprite.setPosition(layout.getX(68, 15),
                                                 layout.getY(68, 15) + 43 * actionRow);
                        state = 2;
                    }
                } else {
                    state = 3; // Item not owned
                }
            }
            else if ((Game.repeated & 0x404) != 0) {
                // Detail mode keeps the same up and down navigation as the list, so the panel
                // follows the new entry.
                if (selectedIndex > 0) selectedIndex--;
                else if (itemCount >= 4) {
                    if (scrollOffset > 0) scrollOffset--;
                    else { scrollOffset = itemCount - 4; selectedIndex = 3; }
                }
                if (itemCount <= 4 && selectedIndex + scrollOffset == 0) blink.reset();
            }
            else if ((Game.repeated & 0x900) != 0) {
                if (selectedIndex < 3) selectedIndex++;
                else if (itemCount >= 4) {
                    if (scrollOffset + selectedIndex + 1 < itemCount) scrollOffset++;
                    else { scrollOffset = 0; selectedIndex = 0; }
                }
                if (itemCount <= 4 && selectedIndex + scrollOffset == itemCount - 1) blink.reset();
            }

            if (selectedTab > 0) Game.hud.setItems(84, 73);
            else if (selectedTab == 0) Game.hud.setItems(84, 73);
            if (selectedIndex + scrollOffset >= itemCount) Game.hud.setItems(84, 73);

            // The same clamp as in the list keeps the index inside the list after a move.
            if (prevIndex != selectedIndex || prevScroll != scrollOffset) {
                if (itemCount == 0) { selectedIndex = 0; scrollOffset = 0; }
                else if (scrollOffset + selectedIndex >= itemCount) {
                    selectedIndex = prevIndex; scrollOffset = prevScroll;
                }
            }
        }
        else if (state == 2) {
            // Use confirmation
            int prevAction = actionRow;
            // While Game.busyCount is positive, the back row is forced, so confirming cannot use the
            // item.
            if (Game.busyCount > 0) actionRow = 1;

            // The back key returns to detail without using the item.
            if ((Game.lastKey & 0x8000) != 0) {
                state = 1;
            }
            else if ((Game.lastKey & 0x4020) != 0 ||
                     (Game.lastKey & 0x10000) != 0) {
                // Row 0 selects, consumes and applies the effect of the same item, in that order,
                // and then stays in the confirmation state. Row 1 returns to detail.
                if (actionRow == 0) {
                    Game.session.selectItem(itemIds[selectedIndex + scrollOffset]);
                    Game.session.consumeItem(itemIds[selectedIndex + scrollOffset]);
                    Game.session.applyEffect(Game.items.getEffect(itemIds[selectedIndex + scrollOffset]));
                    audio.play(6, 0);
                } else {
                    state = 1;
                }
            }
            else if ((Game.lastKey & 0x404) != 0) {
                // These branches read lastKey rather than repeated, so each press moves one row.
                // The row is held within 0 and 1 with no wrap.
                if (actionRow > 0) actionRow--;
            }
            else if ((Game.lastKey & 0x900) != 0) {
                if (actionRow < 1) actionRow++;
            }

            if (prevAction != actionRow)
                cursorSprite.setPosition(layout.getX(68, 15),
                                         layout.getY(68, 15) + 43 * actionRow);
        }
        else if (state == 3 || state == 4) {
            // Either message closes on confirm and returns to detail. The back key is not checked
            // here.
            Game.hud.setItems(84, 72);
            if ((Game.lastKey & 0x4020) != 0 ||
                (Game.lastKey & 0x10000) != 0) {
                state = 1;
            }
        }

        // The old bounds are invalidated before the frame advances and the new bounds after, so
        // both the area the cursor left and the one it now covers are repainted.
        MapView.instance.invalidate(cursorSprite.bounds);
        cursorSprite.advanceFrame();
        cursorSprite.computeBounds();
        MapView.instance.invalidate(cursorSprite.bounds);
        highlightSprite.advanceFrame();

        if (prevState != state) dirty = true;
        // Ticks every frame, whatever the state.
        blink.tick();
    }

    /**
     * Draws two text rows for one item, at y and y + 22: label 111 then the name, and label 117
     * then the type text. An index of -1 means the single-item form used outside the list.
     */
    private void drawItem(int itemId, int y, int index) {
        int left = layout.getX(71, 3);
        int x = left;

        // First row label and separator
        Game.text.drawLine(111, x, y, 3, 0);
        // The x position moves past the label plus 1, then past the separator by 6. Label 117 on
        // the second row uses the same spacing.
        x += 1 + Game.text.measureText(111);
        Game.text.drawLine(43, x, y, 3, 0);
        x += 6;

        // Second row label and separator
        Game.text.drawLine(117, layout.getX(71, 3), y + 22, 3, 0);
        int typeX = left + 1 + Game.text.measureText(117);
        Game.text.drawLine(43, typeX, y + 22, 3, 0);
        typeX += 6;

        boolean hasItem = Game.items.isOwned(itemId);
        // Owned items, and any id of 400 or more, show their real name and type. Tier 0 is passed
        // for owned items and tier 4 for the rest.
        if (hasItem || itemId >= 400) {
            int tier = hasItem ? 0 : 4;
            char[] name = Game.items.nameOf(itemId);
            // In the list only the selected row blinks; other rows are ellipsized at width 243.
            // The single-item form always blinks.
            if (index > -1) {
                if (index == selectedIndex)
                    Game.text.drawBlinkingChars(name, 0, name.length, x, y,
                                                 tier, 0, 243, 18, 0);
                else
                    Game.text.drawEllipsized(name, 0, name.length, x, y,
                                                 tier, 0, 243);
            } else {
                Game.text.drawBlinkingChars(name, 0, name.length, x, y,
                                             tier, 0, 243, 18, 0);
            }

            int typeTextId = Game.items.getTypeText(itemId);
            Game.text.drawLine(typeTextId, typeX, y + 22, tier, 0);

            if (hasItem) {
                // The badge stays -1 and is not drawn when nothing applies. Frame 80 is used when
                // the item is not usable; otherwise an equipped item gets 81 for kind 2 and 120
                // for other kinds.
                int badgeFrame = -1;
                if (!Game.session.isUsable(itemId)) badgeFrame = 80;
                else if (Game.session.isEquipped(itemId))
                    badgeFrame = (Game.items.getKind(itemId) == 2) ? 81 : 120;

                if (badgeFrame >= 0)
                    layout.drawFrame(badgeFrame,
                                layout.getX(71, 6),
                                y + layout.getGap(71, 3, 6), 0);
            }
        } else {
            // Unowned items below id 400 show a placeholder
            Game.text.drawLine(39, layout.getX(71, 7) + 20,
                                 y + layout.getGap(71, 3, 7), 0, 0);
        }
    }

    /**
     * Draw order: background frame 71, heading, scroll arrows, list background, items, the state
     * overlay, then the tabs.
     */
    public final void render() {
        layout.drawFrame(71, 0, 0, 0);
        textRenderer.drawAt(Game.graphics,
                           textBuffer, 0,
                           layout.getX(71, 0),
                           layout.getY(71, 0), 300);

        int visibleItems = itemCount;

        // Scroll arrows
        if (itemCount > 1 && state != 2) {
            int id;

            // The left arrow appears when the entry is not the first, or when the list holds more
            // than 4 items. The right arrow below uses the mirror test.
            if (selectedIndex + scrollOffset > 0 || itemCount > 4) {
                id = blink.addWidget(1, 100, 75, 40, 40, 0, 1, 0, 64, 1, 64);
                if (id >= 0) leftButtonId = id;
            }
            if (selectedIndex + scrollOffset < itemCount - 1 || itemCount > 4) {
                id = blink.addWidget(1, 220, 75, 40, 40, 0, 7, 0, 65, 7, 65);
                if (id >= 0) rightButtonId = id;
            }

            if (selectedIndex + scrollOffset > 0 || itemCount > 4) {
                // The button is drawn pressed, with frames 41 and 42, while blink reports its
                // widget as selected; otherwise frames 37 and 38 are used.
                if (blink.isSelected(1, leftButtonId, 0))
                    Game.icons.drawFrame(41, 100 + 20, 75 + 20, 0);
                else
                    Game.icons.drawFrame(37, 100 + 20, 75 + 20, 0);
            }
            if (selectedIndex + scrollOffset < itemCount - 1 || itemCount > 4) {
                if (blink.isSelected(1, rightButtonId, 1))
                    Game.icons.drawFrame(42, 220 + 20, 75 + 20, 0);
                else
                    Game.icons.drawFrame(38, 220 + 20, 75 + 20, 0);
            }
        }

        // The list grid gets 4 rows when it can scroll: more than 4 items in the list, or more
        // than 1 item in detail.
        if (state == 0 && itemCount > 4 || state == 1 && itemCount > 1)
            visibleItems = 4;

        if (state == 0 && itemCount > 4 || state == 1 && itemCount > 1)
            visibleItems = 4;

        // Item list background and selection
        if (state == 0) {
            {
                // Touch rows are laid out from layout 72 with a pitch of 55, matching the cursor
                // rows.
                int id = blink.addWidget(1, 14, 0, 61, 4, 61, 1, 2);
                if (id != -1)
                    blink.layoutGrid(1, id, visibleItems, 1,
                                      layout.getTop(72), 358, layout.getHeight(72), 0, 0, 55);
            }
            // The highlight offset adds selectedIndex / 2 to the 55-unit pitch. Row 3 gives 165 +
            // 1 = 166.
            if (itemCount > 0)
                layout.drawFrame(72, 1, selectedIndex * 55 + selectedIndex / 2, 0);
        } else {
            layout.drawFrame(72, 1, 0, 0);
        }

        // Draw items
        if (state == 0) {
            // Up to 4 rows are drawn, starting at scrollOffset, and the loop stops at the end of
            // the list.
            for (int i = 0; i < 4 && i + scrollOffset < itemCount; ++i)
                drawItem(itemIds[i + scrollOffset],
                         layout.getY(71, 3) + i * 55, i);
        } else if (selectedIndex + scrollOffset < itemCount) {
            // Outside the list only the current item is drawn, in the first row, in its blinking
            // single-item form.
            int itemId = itemIds[selectedIndex + scrollOffset];
            drawItem(itemId, layout.getY(71, 3), -1);
        }

        // State-specific overlays
        if (state == 1) {
            layout.drawFrame(68, 0, 0, 0); // Selected item detail panel

            blink.addWidget(1, 1, layout.getTop(68), 358, layout.getHeight(68),
                            0, 4, 0, -1, 4, -1);

            highlightSprite.drawAt(Game.graphics,
                                        -layout.getX(68, 14),
                                        -layout.getY(68, 14));

            // Becomes -1 when the index is past the list, which skips all item text below.
            int itemId = (selectedIndex + scrollOffset < itemCount)
                ? itemIds[selectedIndex + scrollOffset] : -1;

            int contentX = layout.getX(68, 6);
            int contentY = layout.getY(68, 6);

            // Row labels
            Game.text.drawLine(112, contentX, contentY, 3, 0);
            Game.text.drawLine(114, contentX, contentY + 88, 3, 0);
            Game.text.drawLine(116, contentX, contentY + 110, 3, 0);

            // Value columns start after each label plus 1; the separator goes there and the value
            // 6 further on, as in drawItem.
            int nameX = contentX + 1 + Game.text.measureText(112);
            int amountX = contentX + 1 + Game.text.measureText(114);
            int tooltipX = contentX + 1 + Game.text.measureText(116);

            Game.text.drawLine(43, nameX, contentY, 3, 0);
            Game.text.drawLine(43, amountX, contentY + 88, 3, 0);
            Game.text.drawLine(43, tooltipX, contentY + 110, 3, 0);

            nameX += 6;
            amountX += 6;
            tooltipX += 6;

            if (itemId >= 0) {
                boolean hasItem = Game.items.isOwned(itemId);
                if (hasItem || itemId >= 400) {
                    int tier = hasItem ? 0 : 4;
                    char[] name = Game.items.getFullName(itemId);
                    Game.text.drawAligned(name, 0, name.length, nameX, contentY,
                                                tier, 0, 247);

                    char[] tooltip = Game.items.getDescription(itemId);
                    if (tooltip != null)
                        Game.text.drawBlinkingChars(tooltip, 0, tooltip.length,
                                                     tooltipX, contentY + 110, tier, 0, 225, 18, 1);

                    int qty = Game.items.getAmount(itemId);
                    int qtyReq = Game.items.getRequired(itemId);
                    int charCount = 0;

                    charCount += Game.text.copyLine(41, amountBuffer, charCount);
                    charCount += ByteReader.writeNumber(qty, 2, amountBuffer, charCount);

                    if (qtyReq > 0) {
                        charCount += TextDialog.writeSpace(1, amountBuffer, charCount);
                        charCount += Game.text.copyLine(45, amountBuffer, charCount);
                        charCount += TextDialog.writeSpace(1, amountBuffer, charCount);
                        charCount += Game.text.copyLine(41, amountBuffer, charCount);
                        charCount += ByteReader.writeNumber(qtyReq, 2, amountBuffer, charCount);
                    }
                    Game.text.drawChars(amountBuffer, 0, charCount,
                                          amountX, contentY + 88, tier, 0);
                } else {
                    // An unowned item below id 400 shows the placeholder line.
                    Game.text.drawLine(39, 110, contentY + 22, 0, 0);
                }
            }
        }
        else if (state == 2) {
            layout.drawFrame(68, 0, 0, 0); // Two-option confirmation

            // Centers icon frame 4 on the panel's x.
            int yesX = layout.getX(68, 1) - Game.icons.getWidth(4) / 2;
            int yesY = layout.getY(68, 3);
            int yesId = blink.addWidget(1, 14, 0, 63, 4, 63, 0, 2);
            if (yesId != -1)
                blink.layoutGrid(1, yesId, 2, yesX, yesY,
                                  Game.icons.getWidth(4), Game.icons.getHeight(4), 0, 0, 43);

            // Both option backgrounds are drawn at the 43-unit pitch that actionRow uses.
            for (int i = 0; i < 2; i++)
                Game.icons.drawFrame(4, yesX, yesY + i * 43, 0);

            // Cursor
            if (Blink.isOn(0) && Blink.timer % 20 >= 10 || !InputFlags.keyMode) {
                // Frame 4 is shown while blink 0 is on and in the second half of each 20-tick
                // cycle (timer % 20 from 10 to 19), or when not in key mode. Otherwise frame 5 is
                // shown unless a touch is in progress.
                Game.icons.drawFrame(4,
                                layout.getX(68, 1) - Game.icons.getWidth(4) / 2,
                                layout.getY(68, 3) + actionRow * 43, 0);
            } else if (!InputFlags.touching) {
                Game.icons.drawFrame(5,
                                layout.getX(68, 1) - Game.icons.getWidth(5) / 2,
                                layout.getY(68, 3) + actionRow * 43, 0);
            }

            Game.text.drawLine(143, layout.getX(68, 1), layout.getY(68, 1), 0, 1);
            Game.text.drawLine(49, layout.getX(68, 1),
                                 layout.getY(68, 3) + Game.icons.getHeight(4) / 3, 0, 1);
            Game.text.drawLine(50, layout.getX(68, 1),
                                 layout.getY(68, 3) + Game.icons.getHeight(4) / 3 + 43, 0, 1);
        }
        else if (state == 3 || state == 4) {
            layout.drawFrame(68, 0, 0, 0);

            // State 3 shows message 138 and state 4 shows message 142.
            int messageId = (state == 3) ? 138 : 142;
            Game.text.drawIcon(messageId, layout.getX(68, 3), layout.getY(68, 3), 0, 1);

            highlightSprite.drawAt(Game.graphics,
                                        -layout.getX(68, 14),
                                        -layout.getY(68, 14));
            // The blink is reset on every frame a message is shown.
            blink.reset();
        }

        // Tab labels
        if (state == 0) {
            int id = blink.addWidget(1, 17, 0, 62, -1, 62);
            if (id != -1)
                blink.layoutGrid(1, id, 3,
                                  45, layout.getTop(71) + 6, 90, 42, 0, 90, 0);
        }

        // i * 360 is computed before the division by 4, so the tabs sit at x 45, 135 and 225.
        for (int i = 0; i < 3; i++) {
            if (selectedTab == i)
                Game.drawSelectedTab(Game.graphics,
                                     45 + i * 360 / 4,
                                     layout.getTop(71) + 6,
                                     90, 42);
            else
                Game.drawTab(Game.graphics,
                             45 + i * 360 / 4,
                             layout.getTop(71) + 6,
                             90, 42);
        }

        // Each tab label uses color 4 when selected and 3 otherwise, drawn at x 90, 180 and 270.
        int tab0Color = (selectedTab == 0) ? 4 : 3;
        Game.text.drawLine(134, 90, 19, tab0Color, 1);

        int tab1Color = (selectedTab == 1) ? 4 : 3;
        Game.text.drawLine(135, 90*2, 19, tab1Color, 1);

        int tab2Color = (selectedTab == 2) ? 4 : 3;
        Game.text.drawLine(136, 90*3, 19, tab2Color, 1);

        // Cleared after a full draw, so isDirty reports only state changes made since the last
        // render.
        dirty = false;
    }

    public final void refreshCursor() {
        // The cursor is drawn only on a non-empty list or in the confirmation state.
        if (state == 0 && itemCount == 0) return;
        if (state == 1 || state == 3 || state == 4) return;
        cursorSprite.draw(Game.graphics);
    }

    /**
     * Clears the title and releases every owned item that is not hidden, whatever tab is shown.
     */
    public final void releaseItems() {
        Game.hud.setTitle(-1, 0);
        int count = Game.items.count();
        for (int i = 0; i < count; ++i) {
            int itemId = Game.items.idAt(i);
            if (!Game.isItemHidden(itemId) && Game.items.isOwned(itemId))
                Game.session.releaseItem(itemId);
        }
    }

    public final void onEvent(int event, int data) {}

    /**
     * Sets the row directly, without clamping and without changing scrollOffset. The end-of-list
     * blink rule is the same as in update.
     */
    public final void setSelectedIndex(int index) {
        if (selectedIndex != index) {
            selectedIndex = index;
            cursorSprite.setPosition(31, 129 + 55 * selectedIndex);

            if (itemCount <= 4 &&
                (selectedIndex + scrollOffset == 0 ||
                 selectedIndex + scrollOffset == itemCount - 1))
                blink.reset();
        }
    }

    public final boolean isDirty() { return dirty; }
}
