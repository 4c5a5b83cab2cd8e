/** Holds up to seven timed effects and the sprite that shows the newest one. */
public final class StatusEffects {
  AnimatedSprite target;
  AnimatedSprite sprite;
  static Layout sharedTiles;
  private int[] scratch;
  /**
   * Effect ids in order of arrival; among the first count entries, the last is the newest.
   */
  int[] effectIds;
  /**
   * Per-effect tick counter that starts at 1 when the effect is added; tick uses it to pick the
   * chance of keeping the effect.
   */
  private int[] effectTimers;
  int count;
  /**
   * When nonzero, apply shows this anim instead of the newest effect's id.
   */
  int fixedId;

  StatusEffects(AnimatedSprite target) {
    this.target = target;
    effectIds = new int[7];
    effectTimers = new int[7];
    scratch = new int[7];
  }

  public final boolean hasEffect(int id) {
    int i = 0;
    while (i < count) {
      if (id == effectIds[i]) {
        return true;
      }
      ++i;
    }

    return false;
  }

  public final boolean isActive() {
    return count > 0;
  }

  /**
   * Puts the sprite at the x of the target's current frame and at the bottom of its bounds, raised
   * by an offset. The offset comes from computeOffset, or from point 0 of the first frame of the
   * target's animation that holds an entry of type 5. sprite must already exist, which addEffect
   * ensures before the first call.
   */
  private void placeSprite() {
    int anim = target.getAnim();
    int frame = target.getFrame();
    int[] bounds = target.getBoundsRef();
    Layout tiles = target.animSet;
    int x = target.getPosX() + tiles.offsetX[tiles.frameStart[anim] + frame];
    int bottom = bounds[3];
    int offset = ByteReader.computeOffset(target);
    Layout layout = target.animSet;
    int frameCount = layout.frameCount(anim);
    int anchorFrame = -1;

    // Find the first child frame that holds an entry of type 5.
    search:
    for (int fi = 0; fi < frameCount; ++fi) {
      int child = layout.getChild(anim, fi);
      int entries = layout.getEntryCount(child);

      for (int k = 0; k < entries; ++k) {
        int anchorEntry;
        if ((anchorEntry = layout.getEntry(child, k)) >= 0
            && (layout.entryTypes[anchorEntry] & 0xFF) == 5) {
          anchorFrame = child;
          break search;
        }
      }
    }

    if (anchorFrame >= 0) {
      offset = -target.animSet.getY(anchorFrame, 0);
    }

    sprite.setPosition(x, bottom - offset);
  }

  public final void addEffect(int id) {
    if (sprite == null) {
      // The layout from archive section 15 is loaded once and shared by every instance.
      if (sharedTiles == null) {
        byte[] bytes = ByteReader.readSection(ByteReader.archive, 15);
        (sharedTiles = new Layout()).load(bytes, 0);
      }

      sprite = new AnimatedSprite(sharedTiles, 0, 0);
      placeSprite();
    }

    // A new effect replaces ids 3, 4, 5, 7, 8 and 9. Other ids are not checked, so they can
    // repeat. At most seven entries fit: an eighth takes the oldest one's place.
    clearDefaultEffects();
    if (count == effectIds.length) removeAt(0);
    effectIds[count] = id;
    effectTimers[count] = 1;
    ++count;
    apply();
  }

  public final void remove(int id) {
    int i = 0;

    while (i < count) {
      if (id == effectIds[i]) {
        removeAt(i);
        return;
      }

      ++i;
    }
  }

  public final void clearDefaultEffects() {
    remove(3);
    remove(4);
    remove(5);
    remove(7);
    remove(8);
    remove(9);
  }

  /**
   * Shifts the entries after index one place left through scratch, then zeroes from count - 1
   * onward, where the shift left stale values. Example: with count 3 and index 0, entries 1 and 2
   * move to 0 and 1, and slots 2 to 6 are zeroed.
   */
  private void removeAt(int index) {
    System.arraycopy(
        effectIds,
        index + 1,
        scratch,
        0,
        7 - (index + 1));

    System.arraycopy(
        scratch,
        0,
        effectIds,
        index,
        7 - (index + 1));

    for (int k = count - 1; k < effectIds.length; ++k) {
      effectIds[k] = 0;
    }

    System.arraycopy(
        effectTimers,
        index + 1,
        scratch,
        0,
        7 - (index + 1));

    System.arraycopy(
        scratch,
        0,
        effectTimers,
        index,
        7 - (index + 1));

    for (int k = count - 1; k < effectTimers.length; ++k) {
      effectTimers[k] = 0;
    }

    --count;
  }

  public final boolean tick() {
    boolean removed = false;
    int i;

    i = 0;
    while (i < count) {
      int chance;
      // At timer 1 every effect is kept except id 6, which ends on its first tick; timer 2 keeps
      // with chance 70 and timer 3 with chance 50; any later timer ends it, so an effect lasts at
      // most four ticks.
      switch (effectTimers[i]) {
        default:
          chance = 0;
          break;

        case 1:
          if (effectIds[i] != 6) {
            chance = 100;
          } else {
            chance = 0;
          }
          break;

        case 2:
          chance = 70;
          break;

        case 3:
          chance = 50;
          break;
      }

      // a roll below the chance keeps the effect, so 0 surely ends it
      chance--;
      if (ByteReader.randomInt(100) <= chance) {
        ++effectTimers[i];
      } else {
        // expired
        removeAt(i);
        removed = true;
        // Stepping i back makes the next pass read the entry that slid into this slot.
        --i;
      }
      ++i;
    }
    return removed;
  }

  public final void apply() {
    // With no effects, the sprite is neither changed nor advanced.
    if (count == 0) {
      return;
    }

    // The old bounds are invalidated before the sprite changes anim or moves, so its previous area
    // is redrawn.
    ByteReader.invalidate(sprite.getBoundsRef());

    if (fixedId == 0) {
      if (sprite.getAnim() != effectIds[count - 1]) {
        sprite.setAnimIfChanged(effectIds[count - 1]);
      }
    } else if (sprite.getAnim() != fixedId) {
      sprite.setAnimIfChanged(fixedId);
    }

    placeSprite();
    sprite.advanceFrame();
  }
}
