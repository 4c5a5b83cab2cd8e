/**
 * Runs a selection menu drawn over the map layout loaded from the "/MB" resource, with points of
 * frame 12 giving marker positions. Marker 0 is always shown; the second and third markers appear
 * only when the session's first or second slot is set. update works in the three phases held in
 * phase: 0 moves selected among the present markers, 1 chooses between two rows held in column,
 * and 2 confirms the slot chosen in subIndex, with choices passed on as audio.play(4, code). draw
 * paints the map layers, markers, text and the current phase's panel, and registers touch areas on
 * blink. Until bit 0 of the static hintFlags is set, a hint overlay covers the screen and update
 * accepts only its dismissal.
 */
public final class MenuScreen extends Screen {
  private Layout tiles;
  private Layout ui;
  private AnimatedSprite cursor;
  private AnimatedSprite hint;
  private AnimatedSprite[] itemSprites;
  private AnimatedSprite[] arrowSprites;
  private int stageId;
  private int phase;
  private int selected;
  private int column;
  /**
   * In phase 2, 0 when the first slot's marker was chosen and 1 for the second slot's.
   */
  private int subIndex;
  /**
   * Position index of the first slot's marker, or -1 when the session has no first slot;
   * thirdIndex does the same for the second slot.
   */
  private int secondIndex;
  private int thirdIndex;
  private int[] xPositions;
  private int[] yPositions;
  /**
   * Maps each position index 0 to 8 to a point of frame 12; positions 5, 6, 7 and 8 take points 8,
   * 5, 7 and 6.
   */
  private static final int[] CURSOR_ORDER = {0, 1, 2, 3, 4, 8, 5, 7, 6};
  static int hintFlags = 0;
  /**
   * Set when phase 0 accepts a confirm key, cleared only by reset, and read through isConfirmed.
   */
  private boolean confirmed = false;
  /**
   * Set by selectItem when it accepts an index; only then do keys in 0x4020 confirm in phase 0.
   */
  private boolean moveRequested = false;

  MenuScreen(int stageId) {
    this.stageId = stageId;

    byte[] bytes = ByteReader.readResource("/MB");
    tiles = new Layout();
    tiles.load(bytes, 0);

    arrowSprites = new AnimatedSprite[3];
    for (int i = 0; i < arrowSprites.length; ++i) {
      arrowSprites[i] = new AnimatedSprite(tiles, 0, 0);
    }
    arrowSprites[0].setAnimIfChanged(3);
    arrowSprites[1].setAnimIfChanged(7);
    arrowSprites[2].setAnimIfChanged(9);

    itemSprites = new AnimatedSprite[4];
    for (int i = 0; i < itemSprites.length; ++i) {
      itemSprites[i] = new AnimatedSprite(tiles, 0, 0);
      itemSprites[i].setAnimIfChanged(8);
    }

    xPositions = new int[9];
    yPositions = new int[9];
    for (int i = 0; i < xPositions.length; ++i) {
      xPositions[i] = tiles.getX(12, CURSOR_ORDER[i]);
      // The map layers are drawn 47 pixels up (drawFrame at y -47), so marker positions subtract
      // the same 47, and then 10 more.
      yPositions[i] = tiles.getY(12, CURSOR_ORDER[i]) - 47 - 10;
    }

    ui = Game.session.getLayout();
    cursor = new AnimatedSprite(ui, 0, 0);
    cursor.setAnimIfChanged(4);
    hint = new AnimatedSprite(ui, 0, 0);
    hint.setAnimIfChanged(13);

    selected = 0;
    // In effect, mode 1 gives column 0, mode 2 gives column 3, and every other mode gives column
    // 2.
    int mode = Audio.stage.getMode();
    if (1 <= mode && mode < 2) {
      column = 0;
    } else if (2 <= mode && mode < 3) {
      column = 3;
    } else if (3 <= mode && mode < 1) {
      phase = 0;
      selected = 3;
    } else if (1 <= mode && mode < 1) {
      column = 1;
    } else {
      column = 2;
    }

    itemSprites[0].setPosition(xPositions[0], yPositions[0]);

    thirdIndex = -1;
    secondIndex = -1;

    int slotA;
    if ((slotA = Game.session.getFirstSlot()) >= 0) {
      // Converts a place text id to a position index: text 126 gives 1 and text 130 gives 5. draw
      // turns the index back into the text id with 126 + index - 1, and index 0 stays the position
      // of marker 0.
      secondIndex = Game.inventory.getPlaceText(slotA) - 126 + 1;
      itemSprites[1].setPosition(xPositions[secondIndex], yPositions[secondIndex]);
    }

    int slotB;
    if ((slotB = Game.session.getSecondSlot()) >= 0) {
      thirdIndex = Game.inventory.getPlaceText(slotB) - 126 + 1;
      // When both slots share a position, the second slot's marker is drawn 31 pixels lower so the
      // two markers do not overlap.
      if (thirdIndex == secondIndex) {
        itemSprites[2].setPosition(xPositions[thirdIndex], yPositions[thirdIndex] + 31);
      } else {
        itemSprites[2].setPosition(xPositions[thirdIndex], yPositions[thirdIndex]);
      }
    }

    Game.hud.setTitle(86, 0);
    blink = new Blink(this);
  }

  /**
   * update and draw read the sprites and layout dropped here, so release belongs after the last
   * call to either.
   */
  public final void release() {
    Game.hud.setTitle(-1, 0);
    cursor = null;
    arrowSprites = null;
    tiles = null;
  }

  public final void update() {
    AnimatedSprite sprite;
    int x;
    int y;

    // The cursor is placed on every call, before the hint check, so it follows the selection even
    // while input is blocked: 6 pixels left of and 12 pixels below the selected marker in phase 0,
    // at x 264 with a 67 pixel step per row in phase 1, and at x 26 with y 50 or 287 in phase 2.
    if (phase == 0) {
      int frameX = itemSprites[selected].getPosX();
      int frameY = itemSprites[selected].getPosY();
      sprite = cursor;
      x = frameX - 6;
      y = frameY + 12;
      sprite.setPosition(x, y);
    } else if (phase == 1) {
      sprite = cursor;
      x = 264;
      y = 165 + column * 67;
      sprite.setPosition(x, y);
    } else if (phase == 2) {
      sprite = cursor;
      x = 26;
      y = subIndex == 0 ? 50 : 287;
      sprite.setPosition(x, y);
    }

    for (int i = 0; i < arrowSprites.length; ++i) {
      arrowSprites[i].advanceFrame();
    }

    for (int i = 0; i < itemSprites.length; ++i) {
      itemSprites[i].advanceFrame();
    }

    cursor.advanceFrame();

    // Until bit 0 of hintFlags is set, only the hint animates and input can only dismiss it. The
    // flag is static, so once dismissed it stays dismissed for later menus.
    if ((hintFlags & 1) == 0) {
      hint.advanceFrame();

      // A tap or a key in 0x4020 dismisses the hint and sets the same hud items as leaving phase
      // 2.
      if (Blink.wasTapped() || (Game.lastKey & 0x4020) != 0) {
        Game.hud.setItems(72, 73);
        hintFlags |= 1;
      }
      return;
    }

    if (phase == 0) {
      // Key bit 0x8000 in phase 0 calls audio.play(4, 0) and plays session sound 4 without
      // changing phase or selection.
      if ((Game.lastKey & 0x8000) != 0) {
        audio.play(4, 0);
        Game.session.playSound(4, false);
        return;
      }

      // Keys in 0x4020 confirm only after selectItem has set moveRequested, while bit 0x10000
      // confirms on its own. Marker 0 opens phase 1 at row 0, and markers 1 and 2 open phase 2 for
      // the first or second slot.
      if ((moveRequested && (Game.lastKey & 0x4020) != 0) || (Game.lastKey & 0x10000) != 0) {
        confirmed = true;
        blink.reset();

        if (selected == 0) {
          column = 0;
          phase = 1;
          Game.session.playSound(3, false);
          return;
        } else if (selected == 1 || selected == 2) {
          Game.hud.setItems(243, 73);
          phase = 2;
          subIndex = selected - 1;
          GameScreen.lastX = GameScreen.lastY = -1000;
          Game.session.playSound(3, false);
          return;
        }
      } else if ((Game.lastKey & 0x1010) != 0 || (Game.lastKey & 0x404) != 0) {
        // Moving back wraps around and skips absent markers, and marker 3 is never kept. From 0
        // with both slots the value goes -1, 3, then 2; with only the first slot it ends at 1;
        // with neither slot it ends at 0.
        --selected;
        if (selected < 0) {
          selected = 3;
        }
        if (selected == 3) {
          selected = 2;
        }
        if (selected == 2 && thirdIndex < 0) {
          --selected;
        }
        if (selected == 1 && secondIndex < 0) {
          selected = 0;
        }
        Game.session.playSound(5, false);
        return;
      } else if ((Game.lastKey & 0x2040) != 0 || (Game.lastKey & 0x900) != 0) {
        // Moving forward mirrors this: from 0 with neither slot the value goes 1, 2, 3 and wraps
        // to 0, and from 2 it goes to 3 and wraps to 0.
        ++selected;

        if (selected > 3) {
          selected = 0;
        }
        if (selected == 1 && secondIndex < 0) {
          ++selected;
        }
        if (selected == 2 && thirdIndex < 0) {
          ++selected;
        }
        if (selected == 3) {
          selected = 0;
        }
        Game.session.playSound(5, false);
        return;
      }
    } else if (phase == 1) {
      if ((Game.lastKey & 0x8000) != 0) {
        phase = 0;
        blink.reset();
        return;
      }

      if ((Game.lastKey & 0x4020) != 0 || (Game.lastKey & 0x10000) != 0) {
        int choice;
        // Row 0 sends code 2 and any other row sends code 3 through audio.play(4, ...); the phase
        // stays 1.
        if (column == 0) {
          choice = 1;
        } else {
          choice = 2;
        }
        audio.play(4, choice + 1);
        return;
      } else if ((Game.lastKey & 0x404) != 0) {
        if (column == 0) {
          column = 1;
        } else {
          column = 0;
        }
        return;
      } else if ((Game.lastKey & 0x900) != 0) {
        if (column == 0) {
          column = 1;
        } else {
          column = 0;
        }
        return;
      } else if ((Game.lastKey & 0x1010) != 0 || (Game.lastKey & 0x2040) != 0) {
        phase = 0;
        return;
      }
    } else if (phase == 2) {
      if ((Game.lastKey & 0x8000) != 0) {
        Game.hud.setItems(72, 73);
        phase = 0;
        return;
      }

      // Confirming needs the chosen slot to still be set. A tap anywhere in the 360 by 540 box
      // counts as a confirm, and the code sent is 100 for the first slot and 101 for the second.
      if ((subIndex == 0 && Game.session.getFirstSlot() >= 0 || subIndex == 1 && Game.session.getSecondSlot() >= 0)
          && (Blink.wasTappedIn(0, 0, 360, 540)
          || (Game.lastKey & 0x4020) != 0
          || (Game.lastKey & 0x10000) != 0)) {
        audio.play(4, subIndex + 100);
        Game.session.playSound(3, false);
        return;
      }
    }
  }

  public final void draw() {
    // Layers are drawn in order, so later frames and sprites cover earlier ones; every map layer
    // is shifted up 47 pixels.
    tiles.drawFrame(0, 0, -47, 0);
    tiles.drawFrame(1, 0, -47, 0);

    arrowSprites[0].drawAt(Game.graphics, 0, 47);

    tiles.drawFrame(3, 0, -47, 0);

    int slotA;
    // Frame 4 is drawn when there is no first slot or it is 106 or more, and frame 5 when it is
    // 107 or more: slot 50 draws neither frame, 106 draws only frame 4, and 107 draws both.
    if ((slotA = Game.session.getFirstSlot()) < 0 || slotA >= 106) {
      tiles.drawFrame(4, 0, -47, 0);
    }

    if (slotA < 0 || slotA >= 107) {
      tiles.drawFrame(5, 0, -47, 0);
    }

    arrowSprites[1].drawAt(Game.graphics, 0, 47);

    // A marker uses anim 10 instead of 8 only when it is the selection in phase 0, the hint is
    // gone, and input comes from keys without a touch.
    if (phase == 0
        && (hintFlags & 1) != 0
        && selected == 0
        && InputFlags.keyMode
        && !InputFlags.touching) {
      itemSprites[0].setAnimIfChanged(10);
    } else {
      itemSprites[0].setAnimIfChanged(8);
    }
    itemSprites[0].draw(Game.graphics);

    int itemX = itemSprites[0].getPosX();
    int itemY = itemSprites[0].getPosY();

    tiles.drawFrame(22, itemX, itemY, 0);

    if (secondIndex >= 0) {
      if (phase == 0
          && (hintFlags & 1) != 0
          && selected == 1
          && InputFlags.keyMode
          && !InputFlags.touching) {
        itemSprites[1].setAnimIfChanged(10);
      } else {
        itemSprites[1].setAnimIfChanged(8);
      }
      itemSprites[1].draw(Game.graphics);

      int secondX = itemSprites[1].getPosX();
      int secondY = itemSprites[1].getPosY();

      tiles.drawFrame(21, secondX, secondY, 0);
    }

    if (thirdIndex >= 0) {
      if (phase == 0
          && (hintFlags & 1) != 0
          && selected == 2
          && InputFlags.keyMode
          && !InputFlags.touching) {
        itemSprites[2].setAnimIfChanged(10);
      } else {
        itemSprites[2].setAnimIfChanged(8);
      }
      itemSprites[2].draw(Game.graphics);

      int thirdX = itemSprites[2].getPosX();
      int thirdY = itemSprites[2].getPosY();

      tiles.drawFrame(20, thirdX, thirdY, 0);
    }

    arrowSprites[2].drawAt(Game.graphics, 0, 47);

    ui.drawFrame(93, 0, 0, 0);

    int textId = -1;
    // Selection 0 shows text 125, and markers 1 and 2 show their place text, so index 5 gives 130;
    // any other selection shows no text.
    if (selected == 0) {
      textId = 125;
    } else if (selected == 1) {
      textId = 126 + secondIndex - 1;
    } else if (selected == 2) {
      textId = 126 + thirdIndex - 1;
    }

    if (textId >= 0) {
      Game.text.drawLine(textId, 13, 60, 0, 0);
    }

    if (phase == 1) {
      // The row panel, and further down the cursor, wait until arrowSprites[2] reaches its last
      // frame.
      if (arrowSprites[2].isAtLastFrame()) {
        ui.drawFrame(94, 0, 0, 0);

        int index = blink.addWidget(1, 15, 0, 25, 4, 25, 1, 2);

        int row = 0;
        while (row < 2) {
          if (index != -1) {
            // Rows are 67 pixels apart, the same step update uses for the cursor; each touch area
            // starts 16 pixels above its row.
            blink.addArea(1, index, 220, ui.getY(94, 0) + row * 67 - 16, ui.getWidth(94), 67, 0);
          }

          // The focused row is drawn with true only in key mode, with no touch, and outside the
          // off half of the blink. While Blink.isOn(1), a timer whose value mod 20 is 10 to 19
          // draws it with false; for example, timer 35 gives 15 and draws false.
          if (row == column) {
            if ((Blink.isOn(1) && (Blink.timer % 20) >= 10)
                || !InputFlags.keyMode
                || InputFlags.touching) {
              Blink.draw(Game.graphics, 220, ui.getY(94, 0) + row * 67, 115, 30, false);
            } else {
              Blink.draw(Game.graphics, 220, ui.getY(94, 0) + row * 67, 115, 30, true);
            }
          } else {
            Blink.draw(Game.graphics, 220, ui.getY(94, 0) + row * 67, 115, 30, false);
          }

          ++row;
        }

        Game.text.drawLine(120, ui.getX(94, 0), ui.getY(94, 0), 0, 0);
        Game.text.drawLine(123, ui.getX(94, 0), ui.getY(94, 0) + 67, 0, 0);
      }
    } else if (phase == 2) {
      GameScreen.drawPanel();
    }

    int index;
    // Each marker's touch area grows its sprite bounds by a quarter of frame 7's size on every
    // side: for a frame 7 that is 40 pixels wide, the area starts 10 pixels to the left and is 60
    // pixels wide.
    if (phase == 0 && (hintFlags & 1) != 0 && (index = blink.addWidget(1, 14, 0, 26, 4, 26)) != -1) {
      int frameW = tiles.getWidth(7);
      int frameH = tiles.getHeight(7);

      int slot = 0;
      while (slot < 4) {
        blink.addArea(1, index,
            itemSprites[slot].computeBounds()[0] - frameW / 4,
            itemSprites[slot].computeBounds()[1] - frameH / 4,
            frameW * 3 / 2,
            frameH * 3 / 2,
            0);
        ++slot;
      }
    }

    if (arrowSprites[2].isAtLastFrame()) {
      cursor.draw(Game.graphics);
    }

    // The hint overlay is drawn last, so it covers everything else until it is dismissed.
    if ((hintFlags & 1) == 0) {
      ui.drawFrame(68, 0, 0, 0);
      Game.text.drawLine(334, 180, ui.getY(68, 0) + ui.getHeight(68) / 2, 0, 3);

      Game.text.drawLine(335, ui.getX(140, 10), ui.getY(140, 10), 1, 1);
      hint.setPosition(ui.getX(68, 14), ui.getY(68, 14));
      hint.draw(Game.graphics);
    }
  }

  /**
   * Only confirmed is cleared; phase and selection stay as they are.
   */
  public final void reset() {
    confirmed = false;
  }

  public final void onEvent(int event, int arg) {
  }

  public final int getStage() {
    return stageId;
  }

  /**
   * moveRequested is cleared first, so a rejected index (an absent marker, or 3) also withdraws
   * any earlier request, and keys in 0x4020 then do not confirm in phase 0.
   */
  public final void selectItem(int index) {
    moveRequested = false;
    if (secondIndex < 0 && index == 1) {
      return;
    }
    if (thirdIndex < 0 && index == 2) {
      return;
    }
    if (index == 3) {
      return;
    }
    moveRequested = true;
    selected = index;
  }

  public final void setColumn(int column) {
    this.column = column;
  }

  public final boolean isConfirmed() {
    return confirmed;
  }
}
