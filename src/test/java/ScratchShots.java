import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

public class ScratchShots
{
  static void shot(String name) throws Exception
  {
    BufferedImage img = (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
    ImageIO.write(img, "png", new File("/tmp/shots/" + name + ".png"));
  }

  @Test
  public void shots() throws Exception
  {
    Emulator.newGame();
    Emulator.holdUntil(-1, "the dungeon", new Emulator.Check() {
      public boolean ok() { return Audio.stage.level() == 10; }
    });
    Emulator.ticks(1);
    long t0 = System.currentTimeMillis();
    Audio.stage.startBattle(new int[] { 201, 201, 201, 207 }, new int[] { 1, 1, 1, 0 });
    int n = 0;
    for (; Emulator.get(Audio.class, Audio.stage, "battle") != null && n < 300; ++n) {
      if (n % 15 == 0) shot("p" + n);
      if (ByteReader.playerSide.getState() == 60) shot("dlost");
      Emulator.key('5');
    }
    System.out.println("DEFEAT after " + (System.currentTimeMillis() - t0) + " ms, golem hp " + ByteReader.enemySide.unitAt(0).posX + "," + ByteReader.enemySide.unitAt(1).posX + "," + ByteReader.enemySide.unitAt(2).posX);
    Emulator.ticks(10);
    shot("dtitle");
  }
}
