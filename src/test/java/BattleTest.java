import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The battle job: in the dungeon an encounter starts a battle, fire attacks until the enemies
 * fall, and the results reach the session before the field is free again.
 */
public class BattleTest
{
  static Object battle() throws Exception
  {
    return Emulator.get(Audio.class, Audio.stage, "battle");
  }

  @Test
  public void anEncounterIsFoughtWithAttacksAndItsResultsReachTheSession() throws Exception
  {
    Emulator.newGame();
    Emulator.holdUntil(-1, "the dungeon", new Emulator.Check() {
      public boolean ok() { return Audio.stage.getMapId() == 10; }
    });
    int gold = Game.session.getGold();
    Audio.stage.play(0, 0);
    Emulator.ticks(3);
    assertNotNull(battle());
    int met = ByteReader.enemySide.unitAt(0).templateIndex;
    for (int n = 0; battle() != null; ++n) {
      assertTrue("the battle ends", n < 400);
      Emulator.key('5');
    }
    assertTrue(Game.session.getGold() > gold);
    assertTrue(ByteReader.getExp(0) > 0 || ByteReader.getLevel(0) > 1);
    assertTrue(Assets.loadPageA()[met] != null);
    assertEquals(0, Audio.stage.getMode());
    assertTrue(Audio.stage.field.isIdle());
  }
}
