/**
 * Area names for the HUD header.
 */
public final class Digits
{
  /** The UI text id of the name of the area with map id level (below 10). */
  static int areaNameText(int level)
  {
    return 320 + level;
  }
}
