/*
 * Runs the front-end menus as a state machine keyed on the static screen field. Each frame, update
 * reads Game.lastKey, or Game.repeated in the menu list, and moves between these states: intro,
 * music prompt, title, page loading, main menu, save slots, quest list and the running game. paint
 * then draws whichever state is current. Inside the main-menu and save-slot states the mode field
 * picks a sub-view. A change to mode, or any setState call, sets repaintNeeded, which isDirty
 * reports and paint clears. The constructor loads three save slots, the menu resource sections and
 * the sprites, then starts either at the intro or directly at the main menu.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SaveMenuScreen extends Screen
{
  /**
   * The mode argument only chooses where to start: 0 gives the intro, anything else the main menu.
   * It shadows the mode field, which keeps its default of 0 (the menu list) on both paths.
   */
  public SaveMenuScreen(int mode)
  {
    // These static widget indices start at -1 until paint registers the arrows and page buttons
    // with blink.
    rightButtonIndex = -1;
    leftButtonIndex = -1;
    downArrowIndex = -1;
    upArrowIndex = -1;
    this.titleFrames = 0L;
    // introIndex counts the resource pages preloaded one per frame by states 0, 1 and 8. It is
    // static and reset here, but introDone, displayTime, introCounter and confirmed are not reset
    // and keep values from earlier instances.
    introIndex = 0;

    // Each entry is a key mask that must show up in Game.lastKey, in this order, for the sequence
    // to advance. The check is at the end of the main-menu state.
    this.cheatCodeA = new int[] {
      2, 256, 8, 16, 64, 2
    };
    this.cheatCodeB = new int[] {
      262144, 2, 128, 512, 8
    };
    // Scratch space for composing text lines before drawChars: the music toggle label, the version
    // line and the slot dialog line. Each composed line must fit in 40 chars.
    this.stringBuffer = new char[40];

    this.saveSlotData = new byte[3][];
    // One record is loaded per slot. hasSaveData becomes true if any of the three holds a save,
    // and it decides whether row 0 of the menu list can be chosen.
    for (int i = 0; i < 3; ++i) {
      this.saveSlotData[i] = ByteReader.loadRecord("SaveData", i);
      if (Game.hasSaveData(this.saveSlotData[i]))
        hasSaveData = true;
    }

    this.ui = Game.session.getLayout();
    // Animation numbers are set once here. update only advances frames and moves the cursor.
    this.cursor = new AnimatedSprite(this.ui, 0, 0);
    this.cursor.setAnimIfChanged(4);
    this.glftImage = new AnimatedSprite(this.ui, 0, 0);
    this.glftImage.setAnimIfChanged(13);
    this.buttonImages = new AnimatedSprite[2];
    for (int i = 0; i < 2; ++i)
      this.buttonImages[i] = new AnimatedSprite(this.ui, 0, 0);
    this.buttonImages[0].setAnimIfChanged(8);
    this.buttonImages[1].setAnimIfChanged(7);
    this.arrowImages = new AnimatedSprite[2];
    for (int i = 0; i < 2; ++i)
      this.arrowImages[i] = new AnimatedSprite(this.ui, 0, 0);
    this.arrowImages[0].setAnimIfChanged(12);
    this.arrowImages[1].setAnimIfChanged(11);

    try
    {
      // If the lookup throws, for example when the property is absent, a three-char array of
      // default chars is used instead, so page 0 of mode 3 can still copy menuVersionText.
      this.menuVersionText = GloftNNJA.midlet.getAppProperty("MIDlet-Version").toCharArray();
    } catch (Exception e) {
      this.menuVersionText = new char[3];
    }

    // Sections of this resource are read by number below: 1 title layout, 2 an image, 3 and 4 the
    // main layout and its extra data, 5 the intro layout.
    this.menuData = ByteReader.readResource("/MM");

    if (!ByteReader.hasFlag("igp19"))
    {
      byte[] imageFile = ByteReader.readSection(this.menuData, 2);
      // The decoded image is discarded.
      Image.createImage(imageFile, 0, imageFile.length);
    }

    // The main layout is loaded, with its extra data, before it is registered with the text writer
    // and passed to setPaint.
    byte[] mainLayoutFile = ByteReader.readSection(this.menuData, 3);
    this.mainLayout = new Layout();
    this.mainLayout.load(mainLayoutFile, 0);

    mainLayoutFile = ByteReader.readSection(this.menuData, 4);
    this.mainLayout.loadExtra(mainLayoutFile);

    Game.textWriter.register(this.mainLayout);

    Game.text.setPaint(this.mainLayout);
    Game.text.setPaint(this.mainLayout);

    blink = new Blink(this);

    // The intro path needs both the intro and title layouts, because paint state 0 draws from
    // both. The MIDI player is created only when the static midiPlayer is null.
    if (mode == 0)
    {
      setState(0);

      mainLayoutFile = ByteReader.readSection(this.menuData, 5);
      this.introLayout = new Layout();
      this.introLayout.load(mainLayoutFile, 0);

      System.gc();

      mainLayoutFile = ByteReader.readSection(this.menuData, 1);
      this.titleLayout = new Layout();
      this.titleLayout.load(mainLayoutFile, 0);
      try
      {
        if (midiPlayer == null) {
          // If createPlayer throws, midiPlayer stays null and state 0 skips starting it. If
          // realize or prefetch throws, the player that was already assigned is kept.
          midiPlayer = Manager.createPlayer("".getClass().getResourceAsStream("/sound.mid"), "audio/midi");

          midiPlayer.realize();
          midiPlayer.prefetch();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else {
      byte[] titleLayoutFile = ByteReader.readSection(this.menuData, 1);
      this.titleLayout = new Layout();
      this.titleLayout.load(titleLayoutFile, 0);
      // Direct entry to the menu: the cursor starts on row 0 only when some slot holds a save,
      // otherwise on row 1.
      this.selection = this.hasSaveData ? 0 : 1;
      Game.session.playSound(25, false);
      setState(4);
    }
  }

  /**
   * Clears the HUD title and drops the layouts, sprites, slot data and buffers listed here.
   * introLayout, the sprite arrays and all static fields such as mainLayout and midiPlayer keep
   * their values.
   */
  public final void release()
  {
    Game.hud.setTitle(-1, 0);

    this.titleLayout = null;
    this.spareSprite = null;
    this.ui = null;
    this.cursor = null;
    this.glftImage = null;
    this.saveSlotData = null;
    this.stringBuffer = null;
    this.menuData = null;
  }

  public final void update()
  {
    // oldMode is compared at the end, so a mode change anywhere in the switch marks a repaint;
    // setState marks its own.
    int oldMode = this.mode;
    int oldSelection;

    switch (this.screen)
    {
    case 2:
      // Music prompt: confirming with row 0 turns music on, confirming with row 1 leaves it off,
      // then the title follows. While Game.busyCount is above 0, the selection is forced to row 1
      // and no key is read.
      if (Game.busyCount > 0)
      {
        this.selection = 1;
      } else if ((Game.lastKey & 0x14020) != 0) {
        Game.session.setMusic(this.selection == 0);
        Game.session.stopSound(25);
        Game.session.playSound(25, false);
        setState(3);
      } else if ((Game.lastKey & 0x404) != 0) {
        this.selection = 0;
      } else if ((Game.lastKey & 0x900) != 0)
      {
        this.selection = 1;
      }

      // Rows are 43 px apart, the same spacing drawMainMenu uses for its two buttons.
      this.cursor.setPosition(
          this.ui.getX(68, 15),
          this.ui.getY(68, 15) + 43 * this.selection);
      break;
    // titleFrames counts frames in this state. paint uses it to show the prompt text on 10 of
    // every 20 frames.
    case 3:
      this.titleFrames += 1;
      if (Game.busyCount > 0)
        Game.session.playSound(25, false);
      else if ((Game.lastKey & 0x4020) != 0)
      {
        // Picks the menu row the cursor will start on after loading: 0 when a save exists, else 1.
        this.selection = this.hasSaveData ? 0 : 1;
        this.cursor.setPosition(
            this.ui.getX(123, 3),
            this.ui.getY(123, 3) + 39 * this.selection);
        Game.hud.needsRedraw = true;
        // State 8 preloads the remaining pages before showing the menu.
        setState(8);
        Game.session.reset();
      }

      break;
    case 0:
      // Before any input is read, the first 16 pages are read one per frame. Right after the
      // seventh read, the running sounds are stopped.
      if (this.introIndex < 16) {
        ByteReader.readResource("/" + Game.pageNames[this.introIndex]);
        if (++this.introIndex == 7)
        {
          Game.session.stopAll();
          Game.session.stopSound(3);
          Game.session.stopSound(4);
          Game.session.stopSound(5);
          Game.session.stopSound(2);
          Game.session.stopSound(25);
        }
      } else {
        // introCounter climbs to 20 and stays there. paint only needs it above 0 to draw the title
        // art.
        if (this.introCounter < 20) {
          this.introCounter += 1;
        }
        // The left soft key accepts music and the right one declines. introDone makes only the
        // first accepted press count, and both keys need Game.started.
        if ((!this.introDone) && (Game.softLeft) && (Game.started))
        {
          this.introDone = true;
          Game.session.setMusic(true);
          this.selection = 0;
          if (midiPlayer != null) {
            try {
              midiPlayer.start();
            } catch (Exception e) {
              // If start throws, starting is handed to a new SoundStarter thread given this
              // screen.
              new SoundStarter(this).start();
            }
          }
        }
        if ((!this.introDone) && (Game.softRight) && (Game.started))
        {
          Game.session.setMusic(false);
          this.introDone = true;
          this.selection = 1;
        }
        // displayTime is advanced by paint, not here. Once paint has shown frames 2 to 13 it
        // reaches 14. This state then blocks for two seconds, closes and drops the MIDI player,
        // restarts sound 25 and moves to the title (state 3).
        if ((this.introDone) && (this.displayTime >= 14)) {
          try {
            Thread.sleep(2000L);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
          if (midiPlayer != null) {
            midiPlayer.close();
            midiPlayer = null;
          }
          Game.session.stopSound(25);
          Game.session.playSound(25, false);
          setState(3);
        }
      }
      break;
    case 1:
      // introCountdown starts at 20, so this state lasts 20 frames. It preloads a page on each of
      // the first 19, then shows the music prompt (state 2).
      if (--this.introCountdown == 0) {
        setState(2);
        Game.hud.setVisible(true);
        Game.hud.setItems(84, 72);
      } else {
        if (this.introIndex < 16) {
          ByteReader.readResource("/" + Game.pageNames[this.introIndex]);
          this.introIndex += 1;
        }
      }
      break;
    case 8:
      // Reads every remaining page, one per frame, starting from wherever introIndex stopped.
      // paint state 8 shows this progress as a bar.
      if (this.introIndex < Game.pageNames.length) {
        ByteReader.readResource("/" + Game.pageNames[this.introIndex]);
        this.introIndex += 1;
      } else {
        setState(4);
        Game.hud.needsRedraw=true;
      }

      break;
    case 9:
      Game.updateGame();
      break;
    case 5:
      // Slot picker. In mode 0 the player browses slots; mode 1 is set once a save has been
      // loaded, and confirming in mode 1 changes scene.
      if (this.mode == 0)
      {
        // The soft key labels follow whether the highlighted slot holds a save.
        if (Game.hasSaveData(this.saveSlotData[this.subSelection]))
          Game.hud.setItems(84, 73);
        else
        {
          Game.hud.setItems(72, 73);
        }

        oldSelection = this.subSelection;
        if ((Game.lastKey & 0x8000) != 0) {
          Game.session.playSound(4, false);
          Game.hud.setItems(72, 72);
          Game.hud.setTitle(-1, 0);
          // Places the cursor at 180 minus the layout x with 50 px rows before returning to the
          // menu. The next menu-list update moves it back onto 39 px rows.
          this.cursor.setPosition(
              180 - this.ui.getX(123, 3),
              this.ui.getY(123, 3) + this.selection * 50);
          setState(4);
        } else if ((Game.lastKey & 0x14020) != 0)
        {
          // Confirming an empty slot does nothing. A slot with data is loaded, recorded as the
          // session's saveSlot and prepared, and the session result goes to Helper.setStart.
          if (Game.hasSaveData(this.saveSlotData[this.subSelection]))
          {
            Game.session.playSound(3, false);
            Game.session.loadSave(this.saveSlotData[this.subSelection]);
            Game.session.saveSlot = this.subSelection;
            Game.session.prepare();

            Helper.setStart(Game.session.getResult());
            this.mode = 1;
          }
        }
        else
        {
          if ((Game.lastKey & 0x900) != 0) {
            // The slot index is clamped to 0..2 and does not wrap.
            if (this.subSelection + 1 < 3) {
              this.subSelection += 1;
            }
          }
          else if (((Game.lastKey & 0x404) != 0) &&
              (this.subSelection > 0)) {
            this.subSelection -= 1;
          }

        }

        // The move sound plays only when the index actually changed, so pressing past either end
        // is silent.
        if (oldSelection != this.subSelection)
          Game.session.playSound(5, false);
      }
      else if (this.mode == 1) {
        Game.hud.setItems(72, 72);
        if ((Game.lastKey & 0x4020) != 0) {
          Game.session.playSound(3, false);
          Game.changeScene(1, false);

          Game.session.clearInput();
        }
      }

      // Checked again because setState(4) above may already have left this state. Slot rows are
      // 123 px apart.
      if (this.screen == 5)
        this.cursor.setPosition(
            this.ui.getX(66, 8),
            this.ui.getY(66, 8) + 123 * this.subSelection);
      break;
    case 4:
      // Main menu. mode 0 is the option list, 1 a yes/no dialog, 2 tabbed pages and 3 scrolled
      // pages; the back mask 0x8000 returns each of the other modes to 0. introLayout is not drawn
      // here, so it is dropped.
      if (this.introLayout != null)
        this.introLayout = null;
      if (this.mode != 0)
        Game.hud.setVisible(true);
      else {
        Game.hud.setVisible(false);
      }
      // While Game.busyCount is above 0 no keys are handled. Each frame requests sound 18 in mode
      // 3, otherwise sound 25.
      if (Game.busyCount > 0) {
        if (this.mode == 3)
          Game.session.playSound(18, false);
        else {
          Game.session.playSound(25, false);
        }
        if (this.mode == 1) {
          this.subSelection = 1;
        }
      } else if (this.mode == 0) {
        // Sound 18 is looped by mode 3. If it is still current on return to the list, the session
        // is reset.
        if (Game.currentSound == 18)
          Game.session.reset();
        oldSelection = this.selection;

        if ((Game.lastKey & 0x14020) != 0) {
          // Row 4 only toggles music and stays in the list, so it is the one row that does not
          // make the HUD visible.
          if (this.selection != 4)
          {
            Game.hud.setVisible(true);
          }
          Game.session.playSound(3, false);
          // Rows: 0 opens the slot picker; 1 and 2 change scene, and 1 also sets musicRequested; 3
          // and 7 open the yes/no dialog with or without confirmed; 4 toggles music; 5 and 6 open
          // the page views; 8 opens the quest list.
          switch (this.selection) {
          case 0:
            this.subSelection = 0;
            this.cursor.setPosition(
                this.ui.getX(66, 8),
                this.ui.getY(66, 8) + 123 * this.subSelection);
            Game.hud.setTitle(148, 0);
            setState(5);
            break;
          case 1:
            musicRequested = true;
            Game.session.setInput(false);
            Game.changeScene(1, true);
            Game.session.clearInput();

            break;
          case 2:
            Game.session.setInput(false);
            Game.changeScene(1, true);
            Game.session.clearInput();
            break;
          case 3:
            Game.hud.setItems(84, 73);
            Game.hud.needsRedraw = true;
            // Confirmation opens on row 1, so a stray confirm backs out rather than starting.
            // confirmed makes drawMainMenu show text 348 until row 7 clears it.
            this.subSelection = 1;
            this.mode = 1;
            this.confirmed = true;
            break;
          case 4:
            if (Game.session.isMusicOn())
              Game.session.setMusic(false);
            else {
              Game.session.setMusic(true);
              Game.session.playSound(25, false);
            }
            break;
          case 5:
            this.innerIndex = 0;
            this.subIndex = 0;
            this.mode = 2;
            Game.hud.setTitle(155, 0);
            Game.hud.setItems(72, 73);
            break;
          case 6:
            this.scrollIndex = 0;
            this.mode = 3;
            Game.hud.setTitle(185, 0);
            Game.hud.setItems(72, 73);
            Game.session.stopSound(18);
            Game.session.playSound(18, true);
            break;
          case 7:
            Game.hud.setItems(84, 73);
            Game.hud.needsRedraw=true;
            this.subSelection = 1;
            this.mode = 1;
            this.confirmed = false;
            break;
          // Row 8 can only be reached with unlockedExtra, because otherwise the down bound stops
          // at 7.
          case 8:
            Game.session.clearInput();
            Game.hud.setItems(72, 73);
            setState(7);
            break;
          }
        }
        else {
          // Uses Game.repeated rather than lastKey, so holding a key keeps moving. The range runs
          // from 0 (1 without a save) up to 7 (8 with the extra row). For example, with no save
          // and no extra row the range is 1..7.
          if ((Game.repeated & 0x404) != 0)
          {
            int minSelection = this.hasSaveData ? 0 : 1;
            if (this.selection - 1 >= minSelection) {
              this.selection -= 1;
            }
          } else if ((Game.repeated & 0x900) != 0) {
            if (this.selection + 1 < 8 + (unlockedExtra ? 1 : 0)) {
              this.selection += 1;
            }
          }
        }
        if (oldSelection != this.selection)
          Game.session.playSound(5, false);
      }
      else if (this.mode == 1) {
        // Yes/no dialog: either confirm mask on row 0 enters the running game (state 9).
        // Confirming row 1, or pressing back, returns to the list.
        oldSelection = this.subSelection;
        if ((Game.lastKey & 0x8000) != 0) {
          Game.session.playSound(4, false);
          Game.hud.setItems(72, 72);
          this.mode = 0;
        } else if (((Game.lastKey & 0x10000) != 0) || ((Game.lastKey & 0x4020) != 0)) {
          if (this.subSelection == 0)
          {
            Game.session.clearInput();
            setState(9);
          } else {
            Game.session.playSound(4, false);
            Game.hud.setItems(72, 72);
            this.mode = 0;
          }
        }
        else if ((Game.lastKey & 0x404) != 0)
          this.subSelection = 0;
        else if ((Game.lastKey & 0x900) != 0) {
          this.subSelection = 1;
        }

        if (oldSelection != this.subSelection)
          Game.session.playSound(5, false);
      }
      else if (this.mode == 2) {
        // max is the last page index of the current tab: tab 0 has pages 0..6, tabs 2 and 3 have
        // 0..2, and tabs 1 and 4 have 0..1.
        int max = 0;
        if (this.subIndex == 0)
          max = 6;
        else if (this.subIndex == 1)
          max = 1;
        else if (this.subIndex == 2)
          max = 2;
        else if (this.subIndex == 3)
          max = 2;
        else if (this.subIndex == 4) {
          max = 1;
        }
        // Next and previous tab wrap between 0 and 4 and always restart at page 0. Within a tab,
        // the page clamps at 0 and max instead of wrapping.
        if ((Game.lastKey & 0x8000) != 0) {
          this.mode = 0;
          Game.hud.setTitle(-1, 0);
          Game.hud.setItems(72, 72);
          Game.session.playSound(4, false);
        } else if (((Game.lastKey & 0x2040) != 0) || ((Game.lastKey & 0x10000) != 0)) {
          Game.session.playSound(5, false);
          this.subIndex += 1;
          this.innerIndex = 0;
          if (this.subIndex > 4)
            this.subIndex = 0;
        } else if ((Game.lastKey & 0x1010) != 0) {
          Game.session.playSound(5, false);
          this.subIndex -= 1;
          this.innerIndex = 0;
          if (this.subIndex < 0)
            this.subIndex = 4;
        } else if ((Game.lastKey & 0x900) != 0) {
          Game.session.playSound(5, false);
          this.innerIndex += 1;
          if (this.innerIndex > max)
            this.innerIndex = max;
        } else if ((Game.lastKey & 0x404) != 0) {
          Game.session.playSound(5, false);
          this.innerIndex -= 1;
          if (this.innerIndex < 0)
            this.innerIndex = 0;
        }
      }
      else if (this.mode == 3) {
        if ((Game.lastKey & 0x8000) != 0) {
          this.mode = 0;
          Game.hud.setTitle(-1, 0);
          Game.hud.setItems(72, 72);
          Game.session.playSound(4, false);
        } else if ((Game.lastKey & 0x2040) != 0) {
          // scrollIndex runs from 0 to 10 and wraps both ways; for example, previous from 0 gives
          // 10. paint has one branch for each value.
          Game.session.playSound(5, false);
          this.scrollIndex += 1;
          if (this.scrollIndex > 10)
            this.scrollIndex = 0;
        } else if ((Game.lastKey & 0x1010) != 0) {
          Game.session.playSound(5, false);
          this.scrollIndex -= 1;
          if (this.scrollIndex < 0) {
            this.scrollIndex = 10;
          }
        }
      }

      // Checked again because a confirm above may have switched to state 5, 7 or 9. The list uses
      // 39 px rows after a 50 px offset; the dialog uses 43 px rows.
      if (this.screen == 4)
        if (this.mode == 0) {
          this.cursor.setPosition(
              this.ui.getX(123, 3),
              this.ui.getY(123, 3) + this.selection * 39 + 50);

          Blink.update();
        } else if (this.mode == 1) {
          this.cursor.setPosition(
              this.ui.getX(68, 15),
              this.ui.getY(68, 15) + this.subSelection * 43);
        }

      // Two key sequences activate cheats; the second one also unlocks the extra menu entry.
      if (!Game.cheatActivated) {
        // A step advances when lastKey contains its mask, even with other bits set. Any other
        // non-zero key restarts that sequence, and frames with no key leave it as is. Code A
        // therefore needs six matching presses in a row. The whole check stops once
        // Game.cheatActivated is set, so neither index is read past its array.
        if ((Game.lastKey & this.cheatCodeA[this.cheatIndexA]) != 0) {
          this.cheatIndexA += 1;
          if (this.cheatIndexA >= this.cheatCodeA.length) {
            Game.cheatActivated = true;
            Game.session.clearInput();
            Game.session.playSound(2, false);
          }
        }
        else if (Game.lastKey != 0) {
          this.cheatIndexA = 0;
        }if ((Game.lastKey & this.cheatCodeB[this.cheatIndexB]) != 0) {
          this.cheatIndexB += 1;
          if (this.cheatIndexB >= this.cheatCodeB.length) {
            Game.cheatActivated = true;
            unlockedExtra = true;
          }
        }
        else if (Game.lastKey != 0) {
          this.cheatIndexB = 0;
        }
      }

      // frame cycles from 0 to 20 and is advanced only in this state.
      this.frame += 1;
      if (this.frame > 20)
        this.frame = 0;
      break;
    case 7:
      // Quest list of eight rows, clamped to 0..7. Confirming starts quest 100 plus the row (row 3
      // gives 103) and changes scene; back returns to the menu.
      if ((Game.lastKey & 0x404) != 0) {
        if (this.subSelection > 0)
          this.subSelection -= 1;
      } else if ((Game.lastKey & 0x900) != 0) {
        if (this.subSelection < 7)
          this.subSelection += 1;
      } else if ((Game.lastKey & 0x4020) != 0) {
        Game.session.startQuest(false, 100 + this.subSelection);
        Game.changeScene(1, true);
      } else if ((Game.lastKey & 0x8000) != 0) {
        Game.hud.setItems(72, 72);
        Game.hud.setTitle(-1, 0);
        this.cursor.setPosition(
            180 - this.ui.getX(123, 3),
            this.ui.getY(123, 3) + this.selection * 50);
        setState(4);
      }
      break;
    }

    // Catches mode changes made anywhere above, so isDirty reports them.
    if (oldMode != this.mode) {
      this.repaintNeeded = true;
    }

    // release nulls cursor and glftImage, hence these checks. The sprite arrays are not nulled
    // there.
    if (this.cursor != null) {
      this.cursor.advanceFrame();
    }
    if (this.glftImage != null) {
      this.glftImage.advanceFrame();
    }

    for (int i = 0; i < this.buttonImages.length; ++i)
      this.buttonImages[i].advanceFrame();
    for (int i = 0; i < this.arrowImages.length; ++i)
      this.arrowImages[i].advanceFrame();
  }

  /**
   * Draws the two-button yes/no panel used by the music prompt (state 2) and the menu dialog
   * (state 4, mode 1), highlighting the given row. Rows are 43 px apart, matching the cursor
   * placement in update. The heading is text 175 on the prompt and 176 otherwise, or 348 while
   * confirmed is set; the buttons are labelled with texts 49 and 50.
   */
  private void drawMainMenu(int selection)
  {
    int index;
    this.ui.drawFrame(68, 0, 0, 0);

    if (this.mode == 0)
      index = this.blink.addWidget(1, 14, 0, 27, 4, 27, 0, 2);
    else {
      index = this.blink.addWidget(1, 14, 0, 28, 4, 28, 0, 2);
    }
    // Touch areas for the two rows are laid out only when addWidget returned an index.
    if (index != -1) {
      this.blink.layoutGrid(
          1, index, 2, this.ui.getX(68, 3) - Game.icons.getWidth(4) / 2, this.ui
          .getY(68, 3), Game.icons.getWidth(4), Game.icons.getHeight(4), 0, 0, 43);
    }

    for (int n = 0; n < 2; ++n) {
      Game.icons.drawFrame(4, this.ui.getX(68, 3) - Game.icons.getWidth(4) / 2, this.ui
          .getY(68, 3) + n * 43, 0);
    }

    // The chosen row gets frame 4 when blink 0 is on during the second half of its 20-tick cycle,
    // or when not in key mode. Otherwise it gets frame 5, unless touching, in which case nothing
    // extra is drawn.
    if ((Blink.isOn(0) && (Blink.timer % 20 >= 10)) || (!InputFlags
        .keyMode))
    {
      Game.icons.drawFrame(4, this.ui.getX(68, 3) - Game.icons.getWidth(4) / 2, this.ui
          .getY(68, 3) + selection * 43, 0);
    } else if (!InputFlags.touching) {
      Game.icons.drawFrame(5, this.ui.getX(68, 3) - Game.icons.getWidth(5) / 2, this.ui
          .getY(68, 3) + selection * 43, 0);
    }

    int msgIndex = this.screen == 2 ? 175 : 176;

    if (this.confirmed) {
      msgIndex = 348;
    }
    Game.text.drawLine(msgIndex, this.ui.getX(68, 2), this.ui.getY(68, 2), 0, 1);

    Game.text.drawLine(49, this.ui.getX(68, 3), this.ui
        .getY(68, 3) + Game.icons.getHeight(4) / 3, 0, 1);

    Game.text.drawLine(50, this.ui.getX(68, 3), this.ui
        .getY(68, 3) + Game.icons.getHeight(4) / 3 + 43, 0, 1);
  }

  /**
   * Clears repaintNeeded, then draws the current state. Most states clip from y -47. The cursor is
   * drawn at the end for the states that position it.
   */
  public final void paint()
  {
    this.repaintNeeded = false;
    switch (this.screen)
    {
    case 0:
      Game.graphics.setColor(0);
      Game.graphics.fillRect(0, -47, 360, 640);

      // Before the music choice, once introCounter is above 0, the title art is drawn clipped to
      // the top 300 px.
      if ((this.introCounter > 0) && (!this.introDone)) {
        Game.graphics.setClip(0, 0, 360, 300);

        this.titleLayout.drawFrame(0, 180, 33, 0);
        Game.graphics.setClip(0, 0, 360, 640);
      }

      if (!this.introDone) {
        this.introLayout.drawFrame(14, 180, 553, 0);
      }

      // After the choice, each paint shows introLayout frame displayTime and then advances it,
      // covering frames 2 to 13. Frame 3 is held an extra second by sleeping on the paint thread.
      if ((this.introDone) && (this.displayTime < 14)) {
        if (this.displayTime == 3) {
          try {
            Thread.sleep(1000L);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
        Game.graphics.setColor(0);
        Game.graphics.fillRect(0, -47, 360, 640);

        this.introLayout.drawFrame(this.displayTime, 60, 100, 0);
        this.displayTime += 1;
      }
      // A red outline marks the pressed soft key only while displayTime is still 2. By the time
      // this check runs after the choice, displayTime has already moved to 3, so the outline
      // appears only before the choice.
      Game.graphics.setColor(16711680);
      if ((Game.softLeft) && (this.displayTime == 2)) {
        Game.graphics.drawRect(16, 555, 23, 14);
      }
      if ((Game.softRight) && (this.displayTime == 2))
        Game.graphics.drawRect(322, 555, 23, 14);
      break;
    case 1:
      Layout.reloadFlag = true;

      Layout.reloadFlag = false;
      break;
    case 2:
      Game.graphics.setColor(0);
      Game.graphics.setClip(0, -50, 360, 640);
      Game.graphics.fillRect(0, -47, 360, 640);

      drawMainMenu(this.selection);
      break;
    case 3:
      Game.graphics.setColor(0);
      Game.graphics.fillRect(0, -47, 360, 640);

      this.blink.tick();
      Game.graphics.setClip(0, -47, 360, 640);

      this.titleLayout.drawFrame(0, 180, 273, 0);
      Game.text.drawLineAligned(340, 180, 557, 5, 1);

      if (this.titleFrames % 20L > 9L)
        Game.text.drawLineAligned(189, 180, 525, 5, 1);
      break;
    case 4:
      Game.graphics.setClip(0, -47, 360, 587);
      if (this.mode == 0)
      {
        Game.graphics.setClip(0, -47, 360, 640);
        Game.graphics.setColor(0);
        Game.graphics.fillRect(0, -47, 360, 640);

        // Without a save, the list moves up 10 px and drawing starts at row 1, since row 0 is not
        // offered.
        int top = this.ui.getY(123, 1) + (this.hasSaveData ? 0 : -10);
        this.titleLayout.drawFrame(0, 180, 273, 0);

        this.ui.drawFrame(123, 10, 0, 0);

        // Eight rows, or nine with the extra row, matching the selection bounds in update.
        int max = 8;
        int firstRow = this.hasSaveData ? 0 : 1;

        if (unlockedExtra) {
          max++;
        }

        // A pending blink request resets the widgets before they are registered again this frame.
        if (Blink.pending) {
          this.blink.reset();
          Blink.pending = false;
        }

        int index = this.blink.addWidget(1, 14, 0, 27, 4, 27, 1, 2);

        if (index != -1)
          this.blink.layoutGrid(
              1, index, max, this.ui.getX(123, 1), top, Game.icons.getWidth(4), Game.icons
              .getHeight(4), 0, 0, 39);

        for (int m = firstRow; m < max; ++m) {
          Game.icons.drawFrame(4, this.ui.getX(123, 1), top + m * 39, 0);
        }

        int oldSelection = this.selection;
        if ((Blink.isOn(1) && (Blink.timer % 20 >= 10)) || (!InputFlags
            .keyMode))
        {
          Game.icons.drawFrame(4, this.ui.getX(123, 1), top + oldSelection * 39, 0);
        }
        else if (!InputFlags.touching) {
          Game.icons.drawFrame(5, this.ui.getX(123, 1), top + oldSelection * 39, 0);
        }

        top += 13;
        // Rows from firstRow to 2 are labelled with text 180 plus the row. The other offsets are
        // multiples of 39: 3*52 = 156 is row 4 (the music toggle) and 3*104 = 312 is row 8 (the
        // extra row).
        for (int m = firstRow; m < 3; ++m) {
          Game.text.drawLine(m + 180, 180, top + m * 39, 0, 1);
        }
        if (unlockedExtra) {
          Game.text.drawLineAligned(188, 180, top + 3 * 104, 1, 1);
        }

        // Builds the row 4 label from text 149, text 43, and then 47 or 48 depending on whether
        // music is on. firstPos adds up the counts returned by copyLine, giving the running
        // length.
        int firstPos = Game.text.copyLine(149, this.stringBuffer, 0);
        firstPos += Game.text.copyLine(43, this.stringBuffer, firstPos);

        int stringID = Game.session.isMusicOn() ? 47 : 48;

        firstPos += Game.text.copyLine(stringID, this.stringBuffer, firstPos);

        Game.text.drawChars(this.stringBuffer, 0, firstPos, 180, top + 3 * 52, 0, 1);

        Game.text.drawLine(155, 180, top + 5 * 39, 0, 1);
        Game.text.drawLine(185, 180, top + 6 * 39, 0, 1);
        Game.text.drawLine(186, 180, top + 7 * 39, 0, 1);
        Game.text.drawLine(183, 180, top + 3 * 39, 0, 1);
      }
      else if (this.mode == 1) {
        Game.graphics.setColor(0);
        Game.graphics.fillRect(0, -47, 360, 640);

        drawMainMenu(this.subSelection);
      } else if (this.mode == 2) {
        // Five tab widgets are laid out in a row on every paint. Each arrow is added as a widget
        // only while it is shown, and its index is kept so isSelected can look it up.
        int tabWidth = Game.icons.getWidth(44);
        this.blink.layoutRow(5, 0, 0, tabWidth, 30, tabWidth, 49, 12);
        int index;
        if (this.innerIndex != 0) {
          index = this.blink.addWidget(1, 160, 50, 40, 40, 0, 1, 0, 64, 1, 64);
          if (index >= 0) {
            upArrowIndex = index;
          }
        }
        // The lower arrow is only shown while innerIndex differs from GameScreen.lastPage. The
        // upper arrow is only shown when innerIndex is not 0.
        if (GameScreen.lastPage != this.innerIndex) {
          index = this.blink.addWidget(1, 160, 460, 40, 40, 0, 7, 0, 65, 7, 65);
          if (index >= 0) {
            downArrowIndex = index;
          }
        }
        GameScreen.drawTabs(this.subIndex, this.innerIndex);
        if (this.innerIndex != 0) {
          // When blink reports an arrow selected, frames 41 and 42 are drawn; otherwise frames 37
          // and 38.
          if (this.blink.isSelected(1, upArrowIndex, 0)) {
            Game.icons.drawFrame(41, 180, 70, 0);
          } else {
            Game.icons.drawFrame(37, 180, 70, 0);
          }
        }if (GameScreen.lastPage != this.innerIndex) {
          if (this.blink.isSelected(1, downArrowIndex, 1)) {
            Game.icons.drawFrame(42, 180, 480, 0);
          } else {
            Game.icons.drawFrame(38, 180, 480, 0);
          }
        }
      }
      else if (this.mode == 3) {
        // Draws one page for each scrollIndex value from 0 to 10 under heading text 300. Each page
        // has its own offsets from element 1 of layout frame 67.
        int page = this.scrollIndex;
        Layout menuLayout = Game.session.getLayout();

        menuLayout.drawFrame(67, 0, 0, 0);
        Game.text.drawLine(300, 180, menuLayout.getY(67, 0), 0, 1);

        if (page == 0) {
          // The page 0 line is text 301, one space, then the version chars. Together they must fit
          // in the 40-char stringBuffer.
          int cursor = Game.text.copyLine(301, this.stringBuffer, 0);
          cursor += TextDialog.writeSpace(1, this.stringBuffer, cursor);
          System.arraycopy(this.menuVersionText, 0, this.stringBuffer, cursor, this.menuVersionText.length);

          cursor += this.menuVersionText.length;
          Game.text.drawChars(this.stringBuffer, 0, cursor, 180, menuLayout
              .getY(67, 1), 0, 1);

          Game.text.drawIcon(302, 180, menuLayout.getY(67, 1) + 50, 0, 1);

          Game.text.drawIcon(303, 180, menuLayout.getY(67, 1) + 50 + 100, 0, 1);
        }
        else if (page == 1) {
          Game.text.drawIcon(304, 180, menuLayout.getY(67, 1), 0, 1);

          Game.text.drawIcon(305, 180, menuLayout.getY(67, 1) + 50 + 100, 0, 1);
        }
        else if (page == 2) {
          Game.text.drawIcon(306, 180, menuLayout.getY(67, 1), 0, 1);

          Game.text.drawIcon(307, 180, menuLayout.getY(67, 1) + 50 + 70, 0, 1);
        }
        else if (page == 3) {
          Game.text.drawIcon(308, 180, menuLayout.getY(67, 1), 0, 1);

          Game.text.drawIcon(309, 180, menuLayout.getY(67, 1) + 50 + 90, 0, 1);
        } else if (page == 4) {
          Game.text.drawIcon(310, 180, menuLayout.getY(67, 1), 0, 1);
        } else if (page == 5) {
          Game.text.drawIcon(311, 180, menuLayout.getY(67, 1) + 10, 0, 1);
        } else if (page == 6) {
          Game.text.drawIcon(312, 180, menuLayout.getY(67, 1), 0, 1);
        } else if (page == 7) {
          Game.text.drawIcon(313, 180, menuLayout.getY(67, 1) + 40, 0, 1);
        } else if (page == 8) {
          Game.text.drawIcon(314, 180, menuLayout.getY(67, 1), 0, 1);
        } else if (page == 9) {
          Game.text.drawIcon(315, 180, menuLayout.getY(67, 1), 0, 1);
        } else if (page == 10) {
          Game.text.drawIcon(316, 180, menuLayout.getY(67, 1), 0, 1);
        }
        int index;
        // Left and right page buttons are registered at the top corners. Their images switch
        // between 40/36 and 39/35 depending on isSelected.
        if ((index = this.blink.addWidget(1, 7, -8, 40, 40, 0, 3, 0, 66, 3, 66)) >= 0) {
          leftButtonIndex = index;
        }
        if ((index = this.blink.addWidget(1, 311, -8, 40, 40, 0, 5, 0, 67, 5, 67)) >= 0) {
          rightButtonIndex = index;
        }

        if (this.blink.isSelected(1, leftButtonIndex, 2)) {
          Game.icons.drawFrame(40, 27, 12, 0);
        }
        else {
          Game.icons.drawFrame(36, 27, 12, 0);
        }

        if (this.blink.isSelected(1, rightButtonIndex, 3)) {
          Game.icons.drawFrame(39, 331, 12, 0);
        }
        else
          Game.icons.drawFrame(35, 331, 12, 0);
      }
      Game.graphics.setClip(0, 0, 360, 640);
      break;
    case 5:
      // touchedRow stays -1 in mode 1, where no slot widgets are registered.
      int touchedRow = -1;

      if (this.mode != 1) {
        Layout menuLayout = Game.session.getLayout();

        int index = this.blink.addWidget(1, 2, 0, 28, 4, 28, 0, 2);

        if (index != -1) {
          this.blink.layoutGrid(1, index, 3, 0, menuLayout.getY(66, 0), 360, 123, 0, 0, 123);
        }

        // Hit-tests three slot rows of 123 px each, starting at the layout's y for 187. touchedRow
        // holds the last row touched, or -1.
        int top = menuLayout.getCount(187);
        for (int n = 0; n < 3; ++n) {
          if (Blink.hitTest(0, top + n * 123, 360, 123)) {
            touchedRow = n;
          }
        }
      }
      Game.graphics.setClip(0, 0, 360, 640);

      // The slot highlight is lit only when not touching and either a row passed the hit test or
      // blink is in the second half of its cycle.
      boolean lit = (!InputFlags.touching) && ((touchedRow >= 0) || (Blink.timer % 20 >= 10));

      GameScreen.drawSaveSlots(this.saveSlotData, lit, this.subSelection);

      if (this.mode == 1)
      {
        this.ui.drawFrame(68, 0, 0, 0);

        this.blink.tick();

        int len = 0;
        len += Game.text.copyLine(54, this.stringBuffer, len);
        len += TextDialog.writeSpace(1, this.stringBuffer, len);
        // 49 plus subSelection is the char code of '1', '2' or '3', so slots 0..2 read as 1..3.
        len += TextDialog.writeChar((char)(49 + this.subSelection), this.stringBuffer, len);
        len += Game.text.copyLine(170, this.stringBuffer, len);
        Game.text.drawChars(this.stringBuffer, 0, len, 180, this.ui.getY(68, 2), 0, 1);

        int offx = -this.ui.getX(68, 4);
        int offy = -this.ui.getY(68, 4);
        this.glftImage.drawAt(Game.graphics, offx, offy);
      }
      break;
    case 7:
      Game.graphics.setClip(0, -47, 360, 640);
      Game.graphics.setColor(0);
      Game.graphics.fillRect(0, -47, 360, 587);

      int index = this.blink.addWidget(1, 14, 0, 28, 4, 28);

      if (index != -1) {
        this.blink.layoutGrid(1, index, 8, 10, -4, 340, 39, 0, 0, 39);
      }

      String line = "Main quest ";
      Game.graphics.setClip(0, -47, 360, 640);

      // Eight labels are built from the fixed prefix and the row number; row 2, for example, reads
      // "Main quest 2". A blue (0x0000FF) marker follows subSelection on 39 px rows.
      for (int i = 0; i < 8; ++i)
      {
        String label = line + i;

        Game.text.drawChars(label.toCharArray(), 0, label.length(), 180, 10 + i * 39, 3, 1);
      }

      Game.graphics.setColor(255);
      Game.graphics.fillRect(90, 15 + 39 * this.subSelection, 30, 15);
      break;
    case 8:
      Game.graphics.setClip(0, -47, 360, 640);
      Game.graphics.setColor(0);
      Game.graphics.fillRect(0, -47, 360, 640);

      Game.graphics.setColor(237, 209, 52);
      Game.graphics.fillRect(10, 379, 340, 12);
      Game.graphics.setColor(16711680);
      // Progress bar fill: 338*(introIndex-10)/(pageNames.length-10). This needs more than 10
      // pages in total; the intro leaves introIndex at 16. With 30 pages and introIndex 20, for
      // example, the width is 338*10/20 = 169.
      Game.graphics.fillRect(11, 380, 338 * (this.introIndex - 10) / (Game.pageNames.length - 10), 10);
      break;
    case 9:
      Game.paintGame();
      break;
    }

    // The cursor is drawn only where update positions it: the prompt, the menu list and dialog,
    // and slot browsing.
    if ((this.screen == 2) || ((this.screen == 4) && (this.mode != 2) && (this.mode != 3)) || ((this.screen == 5) && (this.mode == 0)))
    {
      this.cursor.draw(Game.graphics);
    }

    // Cleared on every paint, so a pending request not consumed by the menu list this frame is
    // dropped.
    Blink.pending = false;
  }

  public final void pause()
  {
  }

  /**
   * Every state change goes through here, so the next isDirty call reports a repaint.
   */
  private void setState(int state)
  {
    this.screen = state;
    this.repaintNeeded = true;
  }

  public final void setSelection(int sel)
  {
    // On the main menu without any save, row 0 is rejected and the old selection stays, keeping it
    // off the row that is not drawn.
    if ((sel == 0) && (!this.hasSaveData) && (4 == this.screen))
      return;
    this.selection = sel;
  }

  public final void setSubSelection(int index)
  {
    // No range check is made; the index must be valid for the current state (0..1, 0..2 or 0..7).
    this.subSelection = index;
  }

  public final void setSubIndex(int sub)
  {
    // Switching to another tab restarts it at page 0, as the tab keys in update do. Reselecting
    // the current tab keeps its page.
    if (this.subIndex != sub)
    {
      this.innerIndex = 0;
    }
    this.subIndex = sub;
  }

  public final boolean isDirty() {
    return this.repaintNeeded;
  }

  public final void onPointerDrag(int x, int y)
  {
  }

  /**
   * Static, so the current state is shared by all instances and readable from other classes.
   */
  public static int screen;

   /**
    * Row in the menu list or music prompt. After the intro choice it holds 0 for music on and 1
    * for off.
    */
   private int selection;
   /**
    * Row 0..1 in the dialogs, slot 0..2 in state 5, or quest row 0..7 in state 7.
    */
   private int subSelection;
   /**
    * Tab 0..4 in mode 2; innerIndex is the page within it.
    */
   private int subIndex;
   private int innerIndex;
   private int scrollIndex;

   private int frame;
   private Layout titleLayout;
   private static Layout mainLayout;
   private AnimatedSprite spareSprite;
   private AnimatedSprite glftImage;
   private Layout introLayout;
   private AnimatedSprite cursor;
   private AnimatedSprite[] buttonImages;
   private AnimatedSprite[] arrowImages;
   private Layout ui;
   private long titleFrames;
   /**
    * Sub-view of states 4 and 5. It is shared between them and is not reset by setState.
    */
   private int mode;
   private boolean hasSaveData;
  /**
   * Set by the second cheat code to add row 8 to the list. Static, so it stays set for later
   * instances.
   */
  static boolean unlockedExtra = false;
  private char[] menuVersionText;
  private char[] stringBuffer;
  private byte[][] saveSlotData;
  private byte[] menuData;
  private static int rightButtonIndex;
  private static int leftButtonIndex;
  private static int downArrowIndex;
  private static int upArrowIndex;
  private static int introIndex = 0;
  public static boolean musicRequested = false;
  /**
   * Per-instance frame countdown for state 1.
   */
  private int introCountdown = 20;
  /**
   * Next intro frame to show after the choice. It starts at 2 and reaches 14 when the sequence is
   * done.
   */
  private static int displayTime = 2;
  private static boolean introDone = false;
  /**
   * Shared player, created only when null and closed and cleared before the title state.
   */
  static Player midiPlayer = null;
  /**
   * While set, the dialog heading uses text 348.
   */
  private static boolean confirmed = false;
  private static int introCounter = 0;
  private int[] cheatCodeA;
  private int[] cheatCodeB;
  /**
   * Matched steps of each cheat sequence. These are per instance, so each new screen starts both
   * at 0.
   */
  private int cheatIndexA;
  private int cheatIndexB;
  private boolean repaintNeeded;
}
