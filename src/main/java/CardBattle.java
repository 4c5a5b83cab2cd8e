/*
 * Runs turn order for a card battle; the side and deck objects returned by ByteReader are also
 * CardBattle instances, so update reads their state fields directly. update is a state machine:
 * state 0 moves to 1; state 1 ranks every unplayed card of both sides by score, picks the highest
 * as the acting card, charges its cost and hands control to that side or ends the battle; state 2
 * waits for both sides and the deck to be ready and returns to 1. assignScores seeds the scores
 * beforehand, with a random chance of zeroing one side's base. draw renders the ranking held in
 * order and cards as a row of slots.
 */
import javax.microedition.lcdui.Graphics;

public class CardBattle implements ItemListener {
  public Blink menu;
  private int state;
  private boolean finished;

  /**
   * -1 means nothing is selected; pending holds the candidate that confirmSelection commits.
   */
  private int selectedIndex;
  private int pending;

  private int roundCount;
  private int side;
  private int otherSide;
  /**
   * Starts high and is only ever lowered, so it keeps the smallest stat seen by any assignScores
   * call on this object.
   */
  private int minScore = 999;
  private int extra = 0;
  public boolean dirty = false;

  /**
   * Parallel to order: each slot's Layout, built in update state 1 and cleared when the battle
   * ends, which also stops draw.
   */
  private Layout[] cards;
  /**
   * Card codes sorted by descending score: 0 to 2 are the player's cards, 3 and up the opponent's
   * card index plus 3; -1 marks an empty slot.
   */
  private int[] order;
  private int[] scores;

  CardBattle(int mode) {
    this.selectedIndex = -1;
    this.side = -1;
    this.otherSide = -1;
    this.roundCount = 1;
  }

  CardBattle() {
    this.selectedIndex = -1;
  }

  public final void clearSelection() {
    this.selectedIndex = -1;
    this.pending = 0;
  }

  public final boolean hasSelection() {
    return this.selectedIndex != -1;
  }

  public final int getSelectedIndex() {
    return this.selectedIndex;
  }

  public final void setSelectedIndex(int index) {
    this.selectedIndex = index;
  }

  public final void resetAll() {
    this.selectedIndex = -1;
    this.pending = 0;
    this.finished = false;
  }

  public final void cancelSelection() {
    this.selectedIndex = -1;
    this.finished = true;
  }

  public final void confirmSelection() {
    this.selectedIndex = this.pending;
    this.finished = true;
  }

  public final int getPending() {
    return this.pending;
  }

  public final void setPending(int index) {
    // The candidate only changes while Blink.phase is 0; other calls are ignored.
    if (Blink.phase == 0)
      this.pending = index;
  }

  public final boolean isFinished() {
    return this.finished;
  }

  public final void setState(int state) {
    // setState marks the object dirty, whereas advanceState changes the state without doing so.
    this.dirty = true;
    this.state = state;
  }

  public final int getState() {
    return this.state;
  }

  public final void advanceState() {
    ++this.state;
  }

  public final boolean isDirty() {
    return this.dirty;
  }

  public void release() {
  }

  public final void assignScores() {
    int playerSum = 0;
    int opponentSum = 0;
    int playerBase = 100;
    int opponentBase = 100;
    Assets opponent = ByteReader.secondSide();

    for (int i = 0; i < 3; ++i) {
      int score = ByteReader.getStat(i, 9);
      if (score < this.minScore)
        this.minScore = score;

      playerSum += score;
    }

    for (int i = 0; i < opponent.cardCount(); ++i) {
      int score = opponent.cardScore(i);
      if (score < this.minScore)
        this.minScore = score;

      opponentSum += score;
    }

    int difference = playerSum - opponentSum;
    // The odds of zeroing a base shift with the score gap: above 31 they are 20 for the opponent
    // and 5 for the player, below -21 they are 10 and 15, otherwise 10 and 5.
    int opponentResetChance = 10;
    int playerResetChance = 5;
    if (difference > 31) {
      opponentResetChance = 20;
      playerResetChance = 5;
    } else if (difference < -21) {
      opponentResetChance = 10;
      playerResetChance = 15;
    }

    int roll = ByteReader.randomInt(100);
    // A forced roll of 100 clears every threshold, whose largest sum is 25, so neither base is
    // reset.
    if (ByteReader.isForced())
      roll = 100;

    // E.g. a gap of 40 with a roll of 22 misses the first test (22 >= 20) but passes the second
    // (22 < 25), so the player's base drops to 0.
    if (roll < opponentResetChance) {
      opponentBase = 0;
      ByteReader.banner.show(234);
    } else if (roll < opponentResetChance + playerResetChance) {
      playerBase = 0;
      ByteReader.banner.show(235);
    }

    // Each score becomes the side's base plus headStart of how far the card's stat sits above the
    // lowest one.
    for (int i = 0; i < 3; ++i)
      ByteReader.setPlayerScore(i, playerBase + ByteReader.headStart(ByteReader.getStat(i, 9) - this.minScore));

    for (int i = 0; i < opponent.cardCount(); ++i)
      opponent.setCardScore(i, opponentBase + ByteReader.headStart(opponent.cardScore(i) - this.minScore));

    // In battle mode the player's third card is given a fixed score of 114.
    if (ByteReader.battleMode)
      ByteReader.setPlayerScore(2, 114);
  }

  public final int getRoundCount() {
    return this.roundCount;
  }

  public final int getSide() {
    return this.side;
  }

  public final int getOtherSide() {
    return this.otherSide;
  }

  public final void setOtherSide(int otherSide) {
    this.otherSide = otherSide;
  }

  public void update() {
    switch (this.state) {
      case 0:
        // State 0 only steps into state 1 so that the first ranking runs on the next update.
        this.advanceState();
        return;
      case 1: {
        Assets player = ByteReader.firstSide();
        Assets opponent = ByteReader.secondSide();
        if (player == null || opponent == null)
          return;
        int winnerSide;
        // Ranking runs only when the opponent is ready and the player has cards; otherwise
        // winnerSide stays -1 and the object remains in state 1 to try again on the next update.
        if (player != null && opponent != null && opponent.isReady() && player.hasCards()) {
          int best = -1;
          int bestScore = -999;
          player.getMenu().reset();
          opponent.getMenu().reset();
          player.setHover(-1);
          player.setSelected(-1);
          opponent.setHover(-1);
          opponent.setSelected(-1);
          // One slot per living combatant on either side; the -1 and -999 fill lets any real score
          // displace an empty slot.
          int count = ByteReader.livingPlayers() + ByteReader.livingEnemies();
          this.order = new int[count];
          this.scores = new int[count];
          for (int i = 0; i < this.order.length; ++i) {
            this.order[i] = -1;
            this.scores[i] = -999;
          }

          // entries 0..2 are the player's cards, 3 and up the opponent's; kept sorted by descending score
          for (int i = 0; i < 3; ++i) {
            // Insertion sort: a card goes into the first slot whose score it strictly beats, later
            // entries shift right and the last one drops off.
            if (!player.isPlayed(i)) {
              int total = ByteReader.getPlayerTotal(i);
              if (total > bestScore) {
                bestScore = total;
                best = i;
              }

              for (int slot = 0; slot < this.order.length; ++slot) {
                // Strict comparison keeps earlier entries ahead on ties, e.g. player totals 50 and
                // 80 then an opponent 80 give order 1, 3, 0.
                if (total > this.scores[slot]) {
                  for (int j = this.order.length - 1; j > slot; --j) {
                    this.order[j] = this.order[j - 1];
                    this.scores[j] = this.scores[j - 1];
                  }
                  this.order[slot] = i;
                  this.scores[slot] = total;
                  break;
                }
              }
            }
          }

          for (int i = 0; i < opponent.cardCount(); ++i) {
            if (!opponent.isPlayed(i)) {
              int value = opponent.cardValue(i);
              // Since player cards are checked first and the comparison is strict, a player card
              // wins a tie for best.
              if (value > bestScore) {
                bestScore = value;
                best = i + 3;
              }

              for (int slot = 0; slot < this.order.length; ++slot) {
                if (value > this.scores[slot]) {
                  for (int j = this.order.length - 1; j > slot; --j) {
                    this.order[j] = this.order[j - 1];
                    this.scores[j] = this.scores[j - 1];
                  }
                  this.order[slot] = i + 3;
                  this.scores[slot] = value;
                  break;
                }
              }
            }
          }

          int bestSide;
          // Turns the combined code back into a side and that side's own card index.
          if (best < 3) {
            bestSide = 0;
          } else {
            bestSide = 1;
            best -= 3;
          }

          // nobody has a positive score left: start a new round
          if (bestScore < 0) {
            // Adding 100 to every unplayed card and to bestScore keeps the chosen card and its
            // score consistent with the new round's values.
            ++this.roundCount;
            for (int i = 0; i < 3; ++i) {
              if (!player.isPlayed(i))
                ByteReader.setPlayerScore(i, ByteReader.getPlayerTotal(i) + 100);
            }

            for (int i = 0; i < opponent.cardCount(); ++i) {
              if (!opponent.isPlayed(i))
                opponent.setCardScore(i, opponent.cardValue(i) + 100);
            }
            bestScore += 100;
          }

          if (bestSide == 0) {
            player.setSelected(best);
            player.setHover(-1);
            opponent.setSelected(-1);
            // The acting card pays actionCost of its stat above the minimum, so it drops in the
            // ranking for the next turn.
            ByteReader.setPlayerScore(best, bestScore - ByteReader.actionCost(ByteReader.getStat(best, 9) - this.minScore));
          } else if (bestSide == 1) {
            opponent.setSelected(best);
            opponent.setHover(-1);
            player.setSelected(-1);
            opponent.setCardScore(best, bestScore - ByteReader.actionCost(opponent.cardScore(best) - this.minScore));
          }

          this.side = bestSide;
          this.otherSide = this.side == 1 ? 0 : 1;
          if (this.order != null) {
            AnimatedSprite[] playerSprites = ByteReader.firstSprites();
            AnimatedSprite[] opponentSprites = ByteReader.secondSprites();
            int length = this.order.length;
            this.cards = new Layout[length];
            // A non-empty ranking asks the HUD to redraw so the new order shows up.
            if (length != 0)
              Game.hud.needsRedraw = true;

            for (int i = 0; i < length; ++i) {
              int index = this.order[i];
              if (index < 3) {
                this.cards[i] = playerSprites[index].animSet;
              } else {
                index -= 3;
                this.cards[i] = opponentSprites[index].animSet;
              }
            }
          }
          winnerSide = bestSide;
        } else {
          winnerSide = -1;
        }

        // The banner raised by assignScores is hidden once a side has been picked.
        if (winnerSide != -1)
          ByteReader.banner.hide();

        int rounds = this.roundCount;
        ByteReader.firstSide().clearSelection();
        ByteReader.secondSide().clearSelection();
        ByteReader.firstSide().resetAll();
        ByteReader.secondSide().resetAll();
        Score score = ByteReader.score();
        // Once the round limit is passed, the battle ends through goTo, with the target depending
        // on the score's outcome.
        if (winnerSide != -1 && score != null && score.maxRounds > 0 && rounds > score.maxRounds) {
          this.setState(2);
          if (score.outcome == 0) {
            ByteReader.goTo(6);
            return;
          }
          ByteReader.goTo(7);
          return;
        }

        Assets second = ByteReader.secondSide();
        Assets first = ByteReader.firstSide();
        // An opponent with nothing left ends the battle: the player side goes to state 59 and the
        // row is cleared.
        if (second.isDone()) {
          first.setState(59);
          this.setState(2);
          this.cards = null;
          return;
        }

        int cardCount = ByteReader.livingPlayers();
        if (!first.isDone() && cardCount > 0) {
          Deck deck = ByteReader.deck();
          // A player turn draws from the deck; an opponent turn puts the opponent into state 26.
          if (winnerSide == 0) {
            deck.draw();
            this.setState(2);
            return;
          }
          if (winnerSide == 1) {
            this.setState(2);
            ByteReader.secondSide().setState(26);
          }
          return;
        }

        // With no living player cards, or a finished player side, the deck discards and the player
        // side goes to state 60.
        ByteReader.deck().discard();
        first.setState(60);
        this.setState(2);
        this.cards = null;
        return;
      }
      case 2: {
        CardBattle player = ByteReader.firstSide();
        CardBattle opponent = ByteReader.secondSide();
        CardBattle deck = ByteReader.deck();
        // Waits until the player side is in 2, the opponent side in 2 or 3 and the deck in 1, then
        // ranks again.
        if (player.state == 2 && (opponent.state == 2 || opponent.state == 3) && deck.state == 1) {
          this.setState(1);
        }
        return;
      }
      default:
        break;
    }
  }

  public void draw(Graphics graphics) {
    if (this.cards != null) {
      // The clip extends 47 pixels above the origin so the row can sit above the normal play area.
      graphics.setClip(0, -47, 360, 640);
      if (ByteReader.battleMode && ByteReader.battlePhase == 0) {
        graphics.setColor(0);
        graphics.fillRect(0, -47, 360, 47);
        // In battle phase 0 the strip is blanked and the row is hidden for 10 of every 20 ticks,
        // making it blink.
        if (Game.tickCounter % 20 > 9) {
          return;
        }

      }

      Layout layout = Game.session.getLayout();

      // Centers on x 180 using 20 per card while slots step by 30; e.g. 4 cards give startX 140
      // and slots at 140, 170, 200, 230.
      int totalWidth = this.cards.length * 20;
      int startX = 180 - totalWidth / 2;
      int slotY = layout.getY(55, 0);
      int slotWidth = layout.getStep(55, 0, 1);
      int slotHeight = layout.getGap(55, 0, 1);
      // The slot size comes from Layout element 55, and its frame is drawn before the row
      // background.
      layout.drawFrame(55, 0, 0, 0);
      layout.drawFrame(100, startX, slotY, 0);

      for (int i = 0; i < this.cards.length; ++i) {
        int slotX = startX + i * 30;
        Layout card;
        if (this.order[i] < 3) {
          layout.drawFrame(98, slotX, slotY, 0);
          card = this.cards[i];
          // The card art is clipped to the slot's inner area, 1 pixel in from the frame, and the
          // wide clip is restored straight after.
          graphics.setClip(slotX + 1, slotY + 1, slotWidth, slotHeight);
          card.drawAnimFrame(18, 0, slotX + 1, slotY + 1, 0);
          graphics.setClip(0, -47, 360, 640);
          if (ByteReader.firstSide().isHovered(this.order[i])) {
            Game.hud.needsRedraw = true;
            layout.drawFrame(106, slotX, slotY, 0);
          }
        } else {
          Assets opponent = ByteReader.secondSide();
          int cardIndex = this.order[i] - 3;
          int anim = opponent.cardTable[cardIndex][2];
          layout.drawFrame(99, slotX, slotY, 0);
          // In battle phases 2 and 8 the opponent's card art blinks off half the time while its
          // slot frame stays drawn.
          if (ByteReader.battleMode && (ByteReader.battlePhase == 2 || ByteReader.battlePhase == 8) && Game.tickCounter % 20 > 9) {
            continue;
          }

          card = this.cards[i];
          graphics.setClip(slotX + 1, slotY + 1, slotWidth, slotHeight);
          card.drawAnimFrame(anim, 0, slotX + 1, slotY + 1, 0);
          graphics.setClip(0, -47, 360, 640);
          if (ByteReader.secondSide().isHovered(this.order[i] - 3)) {
            Game.hud.needsRedraw = true;
            layout.drawFrame(106, slotX, slotY, 0);
          }
        }
      }

      // Leaves the clip at the normal play area for whatever draws next.
      graphics.setClip(0, 0, 360, 540);
    }

  }
}
