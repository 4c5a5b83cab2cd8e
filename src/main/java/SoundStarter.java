/**
 * Retries starting the intro music when the first start failed, until it plays or the intro has
 * closed the player.
 */
public final class SoundStarter extends Thread
{
  private final SaveMenuScreen screen;

  SoundStarter(SaveMenuScreen screen)
  {
    this.screen = screen;
  }

  public void run()
  {
    for (int tries = 0; tries < 10 && SaveMenuScreen.midiPlayer != null; ++tries) {
      try {
        Thread.sleep(200L);
        SaveMenuScreen.midiPlayer.start();
        return;
      } catch (Exception e) {
        // the player is still busy: try again
      }
    }
  }
}
