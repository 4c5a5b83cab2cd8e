/**
 * A battle side's record: the items won (size of them in items, the rest -1) and, per battler,
 * downed > 0 when knocked out.
 */
final class Party
{
  int size;
  int[] items = { -1, -1, -1, -1, -1 };
  int[] downed = new int[5];
}
