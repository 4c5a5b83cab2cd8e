import javax.microedition.lcdui.Graphics;

public final class GameScreen2 extends CardBattle implements ItemListener {
   private Layout layout;
   private AnimatedSprite panel;
   private int waitTicks = 0;
   private static char[] textBuffer = new char[64];
   private boolean showResults = false;
   private int[] pendingCounts = null;
   private int[][] statGains = new int[5][13];
   private int[][] newSkills = new int[5][];
   private boolean[] slotFull = new boolean[5];
   private boolean showUpgrades = false;
   private static int[] layoutCoords = new int[12];

   GameScreen2() {
      this.layout = Game.session.getLayout();
      this.panel = new AnimatedSprite(this.layout, 0, 0);
      this.panel.setAnimIfChanged(13);

      for(int index = 0; index < 6; ++index) {
         layoutCoords[index << 1] = this.layout.getX(69, index);
         layoutCoords[(index << 1) + 1] = this.layout.getY(69, index);
      }

      this.menu = new Blink(this);
   }

   public final void update() {
   }

   public final boolean isIdle() {
      return 0 == this.getState();
   }

   public final void restart() {
      this.waitTicks = 0;
      this.setState(2);
   }

   public final int advance() {
      int result = 0;
      switch(this.getState()) {
      case 0:
         this.waitTicks = 0;
         this.setState(1);
         break;
      case 2:
         if(!ByteReader.confirmPressed() && this.waitTicks < 30) {
            ++this.waitTicks;
            break;
         }

         this.waitTicks = 0;
         this.setState(3);
         break;
      case 3:
         this.showResults = true;
         if(ByteReader.confirmPressed()) {
            Game.session.playSound(3, false);
            this.showResults = false;
            this.setState(5);
         }
         break;
      case 5: {
         if(this.pendingCounts == null) {
            // Share the earned points among the active slots
            int points = ByteReader.getExpWon();
            this.pendingCounts = new int[5];

            for(int slot = 0; slot < 5; ++slot) {
               if(Assets.isSlotActive(slot)) {
                  boolean bonus = ByteReader.isBonus(slot);
                  int share = 0;
                  int members = 0;
                  members = members + (Game.session.hasMember(0)?1:0);
                  members = members + (Game.session.hasMember(1)?1:0);
                  members = members + (Game.session.hasMember(2)?1:0);
                  members = members + (Game.session.hasMember(3)?1:0);
                  members = members + (Game.session.hasMember(4)?1:0);
                  switch(members) {
                  case 1:
                  case 2:
                  case 3:
                     share = points / members;
                     break;
                  case 4:
                     if(bonus) {
                        share = points / 7 << 1;
                        break;
                     }

                     share = points / 7;
                     break;
                  case 5:
                     if(bonus) {
                        share = points >>> 2;
                        break;
                     }

                     share = points >>> 3;
                     break;
                  default:
                     break;
                  }

                  this.pendingCounts[slot] = share;
                  ByteReader.clearSlot(slot);
               }
            }
         }

         int tokens = ByteReader.getGoldWon();

         while(tokens > 0) {
            Game.session.addGold(1);
            ByteReader.takeGoldWon(1);
            --tokens;
            if(!ByteReader.confirmPressed()) {
               break;
            }
         }

         int points = ByteReader.getExpWon();

         while(points > 0) {
            int spent = 0;

            for(int slot = 0; slot < 5; ++slot) {
               if(!Assets.isSlotActive(slot)) {
                  continue;
               }

               int level = ByteReader.getLevel(slot);
               int charId = ByteReader.getCharId(slot);
               int limit = Game.session.getLimit(charId);
               if(this.pendingCounts[slot] == 0) {
                  continue;
               }

               if(level >= 99) {
                  ++spent;
                  --this.pendingCounts[slot];
                  continue;
               }

               int count = ByteReader.getExp(slot);
               ByteReader.setExp(slot, count + 1);
               ++spent;
               --this.pendingCounts[slot];
               if(count + 1 < limit) {
                  continue;
               }

               // Slot reached its limit: level up and remember the stat gains
               this.slotFull[slot] = true;
               int currentLevel = ByteReader.getLevel(slot);
               if(currentLevel < 99) {
                  ByteReader.levelUp(slot);

                  for(int bonusIndex = 0; bonusIndex < 13; ++bonusIndex) {
                     int gain = ByteReader.getBonusValue(bonusIndex);
                     int statId = ByteReader.getStatId(bonusIndex);
                     if(gain > 0 && statId >= 0) {
                        int current = ByteReader.getStat(slot, statId);
                        int cap = statId != 2 && statId != 4 ? 999 : 9999;
                        if(current + gain > cap) {
                           gain = cap - current;
                        }

                        this.statGains[slot][statId] = gain;
                     }
                  }
               }

               ByteReader.setStat(slot, 0, 1);
               ByteReader.setLevel(slot, currentLevel + 1);
               break;
            }

            ByteReader.takeExpWon(spent);
            if(spent == 0) {
               ByteReader.takeExpWon(points);
            }

            points = ByteReader.getExpWon();
            if(!ByteReader.confirmPressed()) {
               break;
            }
         }

         if(tokens == 0 && points == 0) {
            for(int slot = 0; slot < 5; ++slot) {
               if(this.slotFull[slot]) {
                  this.setState(11);
                  Game.session.playSound(22, false);
                  return 0;
               }
            }

            this.setState(8);
         }
         break;
      }
      case 8:
         if(ByteReader.confirmPressed()) {
            Game.session.playSound(3, false);
            this.setState(9);
         }
         break;
      case 9: {
         Party party = ByteReader.firstSide().party();

         for(int slot = 0; slot < 5; ++slot) {
            if(Assets.isSlotActive(slot)) {
               ByteReader.resetSlot(slot);
            }
         }

         for(int index = 0; index < party.size && index < 5 && party.items[index] != -1; ++index) {
            Game.session.addItem(party.items[index], 1);
         }

         result = -1;
         break;
      }
      case 11:
         if(ByteReader.confirmPressed()) {
            this.setState(12);
         }
         break;
      case 12:
         this.showUpgrades = true;
         if(ByteReader.confirmPressed()) {
            for(int slot = 0; slot < 5; ++slot) {
               if(this.slotFull[slot]) {
                  this.showUpgrades = false;

                  for(int stat = 0; stat < 13; ++stat) {
                     this.statGains[slot][stat] += ByteReader.getStat(slot, stat);
                     ByteReader.setStat(slot, stat, this.statGains[slot][stat]);
                     this.statGains[slot][stat] = 0;
                  }

                  this.slotFull[slot] = false;
               }
            }

            this.setState(5);
         }
         break;
      case 13:
         if(ByteReader.confirmPressed()) {
            this.newSkills = null;
            this.setState(5);
         }
         break;
      default:
         break;
      }

      this.menu.tick();
      return result;
   }

   private void drawResults() {
      Game.session.getLayout().drawFrame(64, 0, 50, 0);
      int x = this.layout.getX(68, 6);
      int y = this.layout.getY(68, 6) - 37;
      Assets view = ByteReader.secondSide();
      int found = 0;
      UnitState[] defeated = new UnitState[5];

      for(int index = 0; index < view.cardCount(); ++index) {
         if(view.unitAt(index).hp <= 0) {
            int template = view.unitAt(index).templateIndex;
            boolean seen = false;

            for(int other = 0; other < defeated.length; ++other) {
               if(defeated[other] != null && template == defeated[other].templateIndex) {
                  seen = true;
                  break;
               }
            }

            if(!seen) {
               defeated[found] = view.unitAt(index);
               ++found;
            }
         }
      }

      for(int index = 0; index < found; ++index) {
         char[] name = defeated[index].template.name;
         Game.text.drawChars(name, 0, name.length, x, y, 1, 0);
         int iconX = x + (Game.text.measureChars(name) + 6);
         Game.text.drawLine(250, iconX, y, 0, 0);
         y += 22;
      }

      Game.text.drawLine(253, x, y, 0, 0);
      int tokensX = x + (Game.text.measureText(253) + 6);
      char[] tokenText = String.valueOf(ByteReader.getGoldWon()).toCharArray();
      Game.text.drawChars(tokenText, 0, tokenText.length, tokensX, y, 2, 0);
      int unitX = tokensX + (12 * tokenText.length / 2 + (tokenText.length << 1));
      Game.text.drawLine(252, unitX, y, 0, 0);
      Party party = ByteReader.firstSide().party();

      for(int index = 0; index < party.size; ++index) {
         y += 22;
         Game.text.drawLine(253, x, y, 0, 0);
         int nameX = x + (Game.text.measureText(253) + 6);
         char[] itemName = Game.items.nameOf(party.items[index]);
         Game.text.drawChars(itemName, 0, itemName.length, nameX, y, 3, 0);
      }

      this.panel.advanceFrame();
      this.panel.drawAt(Game.graphics, -this.layout.getX(64, 9), -this.layout.getY(64, 9));
      this.menu.apply();
   }

   private void drawUpgradeList() {
      int height = 22;

      for(int slot = 0; slot < 5; ++slot) {
         if(this.slotFull[slot]) {
            height += 44;
            int charId = ByteReader.getCharId(slot);
            this.newSkills[slot] = Game.skills.newSkillsOf(charId);
         }

         if(this.newSkills[slot] != null) {
            for(int index = 0; index < this.newSkills[slot].length; ++index) {
               height += 22;
            }
         }
      }

      height += 44;
      int y = 640 - height >> 1;
      y += 80;
      int top = y - 22;
      Layout screen = Game.session.getLayout();
      int tileHeight = screen.getHeight(144);
      int tiles = height / tileHeight + 1;
      int tileY = top;

      for(int index = 0; index < tiles; ++index) {
         screen.drawFrame(157, 0, tileY, 0);
         tileY += tileHeight;
      }

      screen.drawFrame(158, 0, tileY, 0);
      screen.drawFrame(159, 0, top - 1, 0);
      Game.text.drawLine(232, 180, y, 4, 17);
      y += 22;

      for(int slot = 0; slot < 5; ++slot) {
         if(this.slotFull[slot]) {
            int charId = ByteReader.getCharId(slot);
            int x = this.layout.getX(68, 6);
            Game.text.drawLine(charId, x, y, 1, 0);
            int arrowX = x + (Game.text.measureText(charId) + 6);
            Game.text.drawLine(337, arrowX, y, 0, 0);
            int levelLabelX = arrowX + (Game.text.measureText(337) + 6);
            Game.text.drawLine(248, levelLabelX, y, 0, 0);
            int levelX = levelLabelX + (Game.text.measureText(248) + 6);
            char[] levelText = String.valueOf(ByteReader.getLevel(slot)).toCharArray();
            Game.text.drawChars(levelText, 0, levelText.length, levelX, y, 2, 0);
            int statX = this.layout.getX(68, 6) - 5;
            y += 22;
            this.drawStatLine(statX, y, slot, 256, 2);
            statX += 176;
            this.drawStatLine(statX, y, slot, 258, 4);
            if(this.newSkills[slot] != null) {
               for(int index = 0; index < this.newSkills[slot].length; ++index) {
                  int labelX = this.layout.getX(68, 6);
                  y += 22;
                  char[] label = Game.skills.nameOf(this.newSkills[slot][index]);
                  Game.text.drawBlinkingChars(label, 0, label.length, labelX, y, 3, 0, 195, 18, index);
                  int width;
                  if((width = Game.text.measureChars(label)) > 195) {
                     width = 195;
                  }

                  Game.text.drawLine(254, labelX + (width + 6), y, 0, 0);
               }
            }

            y += 22;
         }
      }

      this.panel.advanceFrame();
      this.panel.drawAt(Game.graphics, -this.layout.getX(68, 14), -(y + 11));
      this.menu.apply();
   }

   private void drawStatLine(int x, int y, int slot, int icon, int stat) {
      Game.text.drawIcon(icon, x, y, 3, 0);
      int plusX = x + (Game.text.measureText(icon) + 1);
      Game.text.drawIcon(43, plusX, y, 3, 0);
      int valueX = plusX + (this.layout.getStep(68, 11, 12) + 5);
      char[] valueText = String.valueOf(ByteReader.getStat(slot, stat)).toCharArray();
      Game.text.drawChars(valueText, 0, valueText.length, valueX, y, 0, 0);
      int gainX = valueX + this.layout.getStep(68, 12, 13);
      Game.text.drawLine(58, gainX, y, 0, 0);
      gainX += 12;
      char[] gainText = String.valueOf(this.statGains[slot][stat]).toCharArray();
      Game.text.drawChars(gainText, 0, gainText.length, gainX, y, 0, 0);
   }

   public final void draw(Graphics graphics) {
      Layout screen = Game.session.getLayout();
      Layout portraits = Game.session.getPortraits();
      Assets assets = ByteReader.firstSide();
      screen.drawFrame(69, 0, 0, 0);
      int cellWidth = screen.getWidth(9);

      for(int slot = 0; slot < 5; ++slot) {
         if(Assets.isSlotActive(slot)) {
            int rowY = slot * 60;
            screen.drawFrame(142, 0, rowY, 0);
            int charId = ByteReader.getCharId(slot);
            ByteReader.fill(textBuffer, 0, textBuffer.length, '\u0000');
            Game.text.drawLine(charId, layoutCoords[0], layoutCoords[1] + rowY, 0, 0);
            portraits.drawFrame(charId + 20, layoutCoords[2], layoutCoords[3] + rowY, 0);
            int hp = ByteReader.getStat(slot, 1);
            ByteReader.drawNumber(screen, hp, layoutCoords[4] - 1, layoutCoords[5] - 2 + rowY, 0, 4);
            int hpGap = (cellWidth << 2) + 6;
            int maxHp = ByteReader.getStat(slot, 2);
            ByteReader.drawNumber(screen, maxHp, layoutCoords[4] + hpGap, layoutCoords[5] - 2 + rowY, 4, 4);
            ByteReader.drawBar(graphics, layoutCoords[6] - 1, layoutCoords[7] + rowY, 70, hp, maxHp, 2206520);
            int mp = ByteReader.getStat(slot, 3);
            ByteReader.drawNumber(screen, mp, layoutCoords[8], layoutCoords[9] - 2 + rowY, 0, 3);
            int mpGap = cellWidth * 3 + 6;
            int maxMp = ByteReader.getStat(slot, 4);
            ByteReader.drawNumber(screen, maxMp, layoutCoords[8] + mpGap, layoutCoords[9] - 2 + rowY, 4, 3);
            ByteReader.drawBar(graphics, layoutCoords[10], layoutCoords[11] + rowY, 53, mp, maxMp, 15425792);
            Game.text.drawIcon(41, this.layout.getX(69, 6), this.layout.getY(69, 6) + rowY, 3, 0);
            Game.text.drawIcon(90, this.layout.getX(69, 7), this.layout.getY(69, 7) + rowY, 3, 0);
            Game.text.drawIcon(43, this.layout.getX(69, 7) + Game.text.measureText(90) + 1, this.layout.getY(69, 7) + rowY, 3, 0);
            Game.text.drawIcon(42, this.layout.getX(69, 8), this.layout.getY(69, 8) + rowY, 3, 0);
            Game.text.drawIcon(43, this.layout.getX(69, 8) + Game.text.measureText(42) + 1, this.layout.getY(69, 8) + rowY, 3, 0);
            if(ByteReader.getLevel(slot) < 10) {
               ByteReader.drawNumber(screen, ByteReader.getLevel(slot), this.layout.getX(69, 9) - 4, this.layout.getY(69, 9) + rowY, 8, 2, 19);
            } else {
               ByteReader.drawNumber(screen, ByteReader.getLevel(slot), this.layout.getX(69, 9), this.layout.getY(69, 9) + rowY, 8, 2, 19);
            }

            char[] countText = String.valueOf(ByteReader.getExp(slot)).toCharArray();
            Game.text.drawChars(countText, 0, countText.length, this.layout.getX(69, 10), this.layout.getY(69, 10) + rowY, 0, 6);
            if(ByteReader.getLevel(slot) < 99) {
               char[] remainingText = String.valueOf(Game.session.getLimit(charId) - ByteReader.getExp(slot)).toCharArray();
               Game.text.drawChars(remainingText, 0, remainingText.length, this.layout.getX(69, 11), this.layout.getY(69, 11) + rowY, 0, 6);
            } else {
               Game.text.drawLine(51, this.layout.getX(69, 11) + Game.text.measureText(51), this.layout.getY(69, 11) + rowY, 3, 10);
            }
         }
      }

      Game.text.drawIcon(244, this.layout.getX(69, 13), this.layout.getY(69, 13), 3, 0);
      Game.text.drawIcon(43, this.layout.getX(69, 13) + Game.text.measureText(244), this.layout.getY(69, 13), 3, 0);
      Game.text.drawIcon(245, this.layout.getX(69, 14), this.layout.getY(69, 14), 3, 0);
      Game.text.drawIcon(43, this.layout.getX(69, 14) + Game.text.measureText(245), this.layout.getY(69, 14), 3, 0);
      Game.text.drawIcon(246, this.layout.getX(69, 15), this.layout.getY(69, 15), 3, 0);
      Game.text.drawIcon(43, this.layout.getX(69, 15) + Game.text.measureText(246), this.layout.getY(69, 15), 3, 0);
      char[] pointsText = String.valueOf(ByteReader.getExpWon()).toCharArray();
      Game.text.drawChars(pointsText, 0, pointsText.length, this.layout.getX(69, 13) + Game.text.measureText(244) + 15, this.layout.getY(69, 13), 0, 0);
      char[] tokensText = String.valueOf(ByteReader.getGoldWon()).toCharArray();
      Game.text.drawChars(tokensText, 0, tokensText.length, this.layout.getX(69, 14) + Game.text.measureText(245) + 15, this.layout.getY(69, 14), 0, 0);
      Game.text.drawIcon(252, this.layout.getX(69, 14) + Game.text.measureText(245) + Game.text.measureChars(tokensText) + 24, this.layout.getY(69, 14), 0, 0);
      char[] coinsText = String.valueOf(Game.session.getGold()).toCharArray();
      Game.text.drawChars(coinsText, 0, coinsText.length, this.layout.getX(69, 15) + Game.text.measureText(246) + 15, this.layout.getY(69, 15), 0, 0);
      Game.text.drawIcon(252, this.layout.getX(69, 15) + Game.text.measureText(246) + Game.text.measureChars(coinsText) + 24, this.layout.getY(69, 15), 0, 0);
      if(assets.party().size >= 1) {
         Game.text.drawLine(275, this.layout.getX(69, 16), this.layout.getY(69, 16), 0, 0);
      }

      this.menu.apply();
      if(this.showResults) {
         this.drawResults();
      }

      if(this.showUpgrades) {
         this.drawUpgradeList();
      }

      this.dirty = false;
   }

   public final void release() {
   }
}
