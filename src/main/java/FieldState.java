/**
 * Field statics read by MapView: the player's walking sprite and the current map's state.
 */
public final class FieldState
{
  static AnimatedSprite pointer;
  static Audio mapState;
}
