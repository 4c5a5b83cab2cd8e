/**
 * Moves a point in a straight line from one place to another over a number of ticks; DialGauge's
 * path text rides on it.
 */
final class PathWalker
{
  private final int fromX;
  private final int fromY;
  private final int toX;
  private final int toY;
  private final int ticks;
  private int tick;
  private final int[] point = new int[2];

  PathWalker(int fromX, int fromY, int toX, int toY, int ticks)
  {
    this.fromX = fromX;
    this.fromY = fromY;
    this.toX = toX;
    this.toY = toY;
    this.ticks = ticks;
  }

  final boolean isFinished()
  {
    return this.tick > this.ticks;
  }

  /** The point {x, y} of this tick. */
  final int[] nextPoint()
  {
    this.point[0] = ByteReader.moveBy(this.tick, this.ticks, this.fromX, this.toX);
    this.point[1] = ByteReader.moveBy(this.tick, this.ticks, this.fromY, this.toY);
    ++this.tick;
    return this.point;
  }
}
