/**
 * The stats of an enemy type: the HP range (x), the MP range (y), the battle stats, and hp, the HP
 * maximum shown in the bestiary.
 */
final class EnemyStats
{
  short xMin;
  short xMax;
  short yMin;
  short yMax;
  short power;
  short defense;
  short health;
  short magic;
  short luck;
  /** The speed. */
  short range;
  short hp;
}
