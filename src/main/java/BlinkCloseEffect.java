/**
 * MapView's touch helper; its static canvas is Blink's.
 */
public final class BlinkCloseEffect extends Blink
{
  BlinkCloseEffect(Object owner)
  {
    super(owner);
  }
}
