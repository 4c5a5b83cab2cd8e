/**
 * MapView's touch helper; its static keys is the canvas of Blink.
 */
public final class BlinkCloseEffect extends Blink
{
  BlinkCloseEffect(Object owner)
  {
    super(owner);
  }
}
