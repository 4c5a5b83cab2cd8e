/**
 * Field statics read by MapView: the player's walking sprite.
 */
public final class FieldState
{
  static AnimatedSprite player;
}
