/** The rarer drops of an enemy, listed in the bestiary. */
final class Stage2
{
  /** The drop ids of the enemy type (id, variant), 0-terminated; null when it has none. */
  static int[] getItemIds(int id, int variant)
  {
    for (int i = 0; i < Assets.enemyTypes.length; ++i) {
      EnemyType type = Assets.enemyTypes[i];
      if (type.id == id && type.variant == variant) {
        return type.extraItems;
      }
    }
    return null;
  }
}
