/**
 * One battle action: its category (mode: 1 a skill, 3 a battle item), the side that acts (0 the
 * player, 1 the enemy), the skill or item id, and the battlers it targets.
 */
final class BattleCommand
{
  /** One per battler of a side (at most 5). */
  boolean[] targets = new boolean[5];
  int mode;
  int side;
  int itemId;

  final int id()
  {
    return this.itemId;
  }
}
