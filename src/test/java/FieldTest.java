import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The field job: a new game starts in the town, and walking north through its gate leads into the dungeon. */
public class FieldTest
{
  @Test
  public void walkingThroughTheTownGateEntersTheDungeon() throws Exception
  {
    Emulator.newGame();
    assertEquals(1, Audio.stage.getMapId());
    assertArrayEquals(new int[] { 10 * 36 + 18, 10 * 36 + 18 }, Emulator.playerAt());

    Emulator.holdUntil(-1, "the dungeon", new Emulator.Check() {
      public boolean ok() { return Audio.stage.getMapId() == 10; }
    });
    // the dungeon's entrance 1 matches the town gate (owner 10, param 1)
    assertArrayEquals(new int[] { 10 * 36 + 18, 22 * 36 + 18 }, Emulator.playerAt());
  }
}
