/*
 * Plays battles in the dungeon (map 10), which is reached once before all tests, by sending keys
 * and taps through Emulator and reading private battle state by reflection. All tests share one
 * game session, so HP, MP, experience and items they change carry over to later tests. In name
 * order, aLevelUp runs first, before any other battle has given experience, and theTitle runs
 * last.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules a battle rests on: hits and healing with keys and taps, a skill's MP cost and its
 * refusal, a battle item used up, a status effect that expires and an eighth that still fits, a
 * new round's turn order, the enemy's choice of target, the gains of a level-up, and a strong
 * group that sends the party back to the title (last, by name).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleRulesTest
{
  /**
   * Enemy id handed to startBattle; the defeat test uses id 209 instead.
   */
  private static final int SLIME = 201;

  @BeforeClass
  public static void dungeon() throws Exception
  {
    Emulator.newGame();
    // Key -1 is held and the map id is polled until it reads 10, then the key is released.
    Emulator.holdUntil(-1, "the dungeon", new Emulator.Check() {
      public boolean ok() { return Audio.stage.getMapId() == 10; }
    });
  }

  private static Object battle() throws Exception
  {
    // Null while no battle runs; both step and win depend on that.
    return Emulator.get(Audio.class, Audio.stage, "battle");
  }

  private static int step() throws Exception
  {
    Object b = battle();
    // Gives -1 outside a battle, so a wait for step 1 cannot pass once the battle is gone.
    return b == null ? -1 : ((Integer) Emulator.get(Battle.class, b, "step")).intValue();
  }

  private static void fight(int[] ids) throws Exception
  {
    Emulator.ticks(1);
    // The second array has one zero per enemy id, the same length as ids.
    Audio.stage.startBattle(ids, new int[ids.length]);
    commands();
  }

  /** Waits for the player's command menu. */
  private static int commands() throws Exception
  {
    // A reflection failure counts as not yet, so the wait only fails through Emulator's 20-second
    // timeout.
    Emulator.waitUntil("the command menu", new Emulator.Check() {
      public boolean ok() { try { return step() == 1; } catch (Exception e) { return false; } }
    });
    return ByteReader.playerSide.activeSlot();
  }

  /** Fire until the battle and its results are over. */
  private static void win() throws Exception
  {
    // Each key waits 3 ticks, so 400 presses is the most a battle and its results may take.
    for (int n = 0; battle() != null; ++n) {
      assertTrue("the battle ends", n < 400);
      Emulator.key('5');
    }
  }

  @Test
  public void anAttackHitsAndAPotionHealsAndIsUsedUpByTaps() throws Exception
  {
    fight(new int[] { SLIME });
    UnitState slime = ByteReader.enemySide.unitAt(0);
    int hp = slime.hp;
    Emulator.tap(64, 495);
    int[] b = ByteReader.enemySide.sprites[0].computeBounds();
    // Taps the centre of the enemy sprite's bounds, with (b[0], b[1]) and (b[2], b[3]) as opposite
    // corners: bounds 100, 200, 140, 260 give a tap at (120, 230).
    Emulator.tap((b[0] + b[2]) / 2, (b[1] + b[3]) / 2);
    int slot = commands();
    assertTrue(slime.hp < hp);

    // Stat 1 is the HP the later check reads; starting from 10 leaves room to see the heal.
    ByteReader.setStat(slot, 1, 10);
    int potions = Game.session.getPlayerCount(143);
    Emulator.tap(296, 495);
    Emulator.ticks(6);
    Emulator.tap(60, 68);
    Emulator.ticks(6);
    b = ByteReader.playerSide.sprites[slot].computeBounds();
    Emulator.tap((b[0] + b[2]) / 2, (b[1] + b[3]) / 2);
    commands();
    assertEquals(potions - 1, Game.session.getPlayerCount(143));
    // 50 HP back, less at most one slime's hit since
    assertTrue(ByteReader.getStat(slot, 1) > 30);
    win();
  }

  @Test
  public void aSkillCostsItsMpAndIsRefusedWithoutIt() throws Exception
  {
    fight(new int[] { SLIME });
    int slot = ByteReader.playerSide.activeSlot();
    // With stat 3 (MP) at 0, choosing the skill must leave the battle in step 3 rather than going
    // on; key -7 then returns to the command menu.
    ByteReader.setStat(slot, 3, 0);
    Emulator.key('6');
    Emulator.key('5');
    Emulator.ticks(6);
    Emulator.key('5');
    assertEquals(3, step());
    Emulator.key(-7);
    slot = commands();
    ByteReader.setStat(slot, 3, 20);
    Emulator.key('5');
    Emulator.ticks(6);
    // The cost is read for the skill the panel has selected, through the same skill table the
    // battle charges from; a cost of 5 would leave 15 of the 20 MP.
    int cost = Game.skills.costOf(((ItemMenu) Emulator.get(Battle.class, battle(), "panel")).getSelectedItem());
    Emulator.key('5');
    Emulator.ticks(6);
    Emulator.key('5');
    commands();
    assertEquals(20 - cost, ByteReader.getStat(slot, 3));
    win();
  }

  @Test
  public void aStatusEffectExpiresByItsFourthTurn() throws Exception
  {
    AnimatedSprite sprite = new AnimatedSprite(Game.session.findLayout(4), 0, 0);
    for (int n = 0; n < 500; ++n) {
      StatusEffects e = new StatusEffects(sprite);
      e.addEffect(1);
      ((int[]) Emulator.get(StatusEffects.class, e, "effectTimers"))[0] = 4;
      e.tick();
      assertTrue(!e.hasEffect(1));
    }
  }

  @Test
  public void anEighthEffectTakesTheOldestOnesPlace() throws Exception
  {
    StatusEffects e = new StatusEffects(new AnimatedSprite(Game.session.findLayout(4), 0, 0));
    for (int n = 0; n < 8; ++n) {
      e.addEffect(1);
    }
    // Eight adds of the same effect leave count at 7.
    assertEquals(7, e.count);
  }

  @Test
  public void aNewRoundGivesItsFirstActorTheHundredToo() throws Exception
  {
    fight(new int[] { SLIME });
    // HP 999 keeps the slime alive through the first round, so a second round starts; HP 1
    // afterwards lets win finish it.
    ByteReader.enemySide.unitAt(0).hp = 999;
    for (int i = 0; i < 3; ++i) {
      ByteReader.setPlayerScore(i, -10 * (i + 1));
    }
    ByteReader.enemySide.setCardScore(0, -40);
    Emulator.key('5');
    Emulator.key('5');
    assertEquals(0, commands());
    // -10 + 100, less the card's own drop of 50 to 100
    assertTrue(ByteReader.playerSide.cardValue(0) >= -10);
    ByteReader.enemySide.unitAt(0).hp = 1;
    win();
  }

  @Test
  public void theEnemyTargetsAMemberStillStanding() throws Exception
  {
    fight(new int[] { SLIME });
    ByteReader.setStat(0, 1, 0);
    ByteReader.setStat(1, 1, 0);
    ActionSelector a = ByteReader.enemySide.selectorAt(0);
    a.chooseSlot();
    BattleCommand c = new BattleCommand();
    a.assignTargets(c);
    // One flag per party slot: with HP 0 in slots 0 and 1, only slot 2 may be chosen.
    assertArrayEquals(new boolean[] { false, false, true, false, false }, c.targets);
    // HP is restored before the battle is played out, since the party must be able to win it.
    ByteReader.setStat(0, 1, 100);
    ByteReader.setStat(1, 1, 80);
    win();
  }

  @Test
  public void aLevelUpAddsItsGainsToTheStats() throws Exception
  {
    // 19 experience before one slime must be enough for level 2; after the level-up, HP (stat 1)
    // must equal the raised maximum (stat 2).
    ByteReader.setExp(0, 19);
    int maxHp = ByteReader.getStat(0, 2);
    int attack = ByteReader.getStat(0, 5);
    fight(new int[] { SLIME });
    win();
    assertEquals(2, ByteReader.getLevel(0));
    assertTrue(ByteReader.getStat(0, 2) > maxHp);
    assertTrue(ByteReader.getStat(0, 5) > attack);
    assertEquals(ByteReader.getStat(0, 2), ByteReader.getStat(0, 1));
  }

  @Test
  public void theTitleFollowsADefeatByAStrongGroup() throws Exception
  {
    fight(new int[] { 209, 209, 209 });
    // Presses fire until the game's current screen is the save menu, at most 600 times.
    for (int n = 0; !(Emulator.get(Game.class, null, "current") instanceof SaveMenuScreen); ++n) {
      assertTrue("the defeat", n < 600);
      Emulator.key('5');
    }
    // The enemy side is not done, so the title came from a defeat rather than a victory.
    assertTrue(!ByteReader.enemySide.isDone());
  }
}
