import java.util.Vector;

/**
 * The monsters of the current map: they stand in the field's sprite list and take one step each
 * tick, until the map is cleared and they are released.
 */
public final class MonsterPool
{
  private final Vector live = new Vector();

  void add(ItemAction monster)
  {
    this.live.addElement(monster);
    Game.session.addSprite(monster.sprite);
  }

  void release(ItemAction monster)
  {
    this.live.removeElement(monster);
    Game.session.removeSprite(monster.sprite);
  }

  /** One tick of walking for every monster. */
  void update()
  {
    for (int i = 0; i < this.live.size(); ++i) {
      ((ItemAction) this.live.elementAt(i)).tryStep(1);
    }
  }
}
