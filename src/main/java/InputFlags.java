/**
 * Input state shared by the screens. keyMode and touching are written by the canvas; the soft
 * key flags by HudPanel.
 */
public final class InputFlags
{
  /** The last input came from keys (highlights are shown). */
  static boolean keyMode;
  /** A touch is down now. */
  static boolean touching;
  static boolean leftPressed;
  static boolean rightPressed;
  /** A HUD soft-key area is held, so the field does not steer toward the pointer. */
  static boolean blocked;
}
