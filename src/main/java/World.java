/**
 * The scene the HUD header describes: the in-game scene, or null on the title screen.
 */
public final class World
{
  static Audio scene;
}
