/**
 * Fixed tables: icons maps a skill kind 0..4 to its element icon (icon sheet frame 22 + v, UI
 * frame 37 + v).
 */
final class Constants
{
  static final int[] icons = { 0, 1, 2, 3, 4 };
}
