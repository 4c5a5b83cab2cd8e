/**
 * The stats of an enemy type: the HP range, the MP range, the battle stats, and hp, the HP
 * maximum shown in the bestiary.
 */
final class EnemyStats
{
  short hpMin;
  short hpMax;
  short mpMin;
  short mpMax;
  short power;
  short defense;
  short health;
  short magic;
  short luck;
  /** The speed. */
  short speed;
  short hp;
}
