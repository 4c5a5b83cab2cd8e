import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the full-screen game canvas and starts its loop once.
 */
public class GloftNNJA extends MIDlet
{
  static GloftNNJA midlet;
  private GameCanvas canvas;

  public GloftNNJA()
  {
    midlet = this;
  }

  protected void startApp()
  {
    if (this.canvas == null) {
      this.canvas = new GameCanvas();
      this.canvas.setFullScreenMode(true);
      Display.getDisplay(this).setCurrent(this.canvas);
      this.canvas.start();
    } else {
      Display.getDisplay(this).setCurrent(this.canvas);
    }
  }

  protected void pauseApp()
  {
  }

  protected void destroyApp(boolean unconditional)
  {
    if (this.canvas != null) {
      this.canvas.stop();
    }
  }

  /** Leaves the game: stops the loop and ends the MIDlet. */
  void exit()
  {
    destroyApp(true);
    notifyDestroyed();
  }
}
