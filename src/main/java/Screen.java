/**
 * Base of the screens: a touch helper and the request channel to the in-game scene, which the
 * owner sets after construction. Each screen names its own update and paint methods.
 */
public class Screen
{
  Blink blink;
  Audio audio;
}
