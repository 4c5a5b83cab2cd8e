/**
 * Hooks a new field monster to the map and to the pool that moves the monsters every tick.
 */
public final class DialogHelper
{
  static void register(ItemAction monster, MapView map)
  {
    monster.map = map;
    Game.monsters.add(monster);
  }
}
