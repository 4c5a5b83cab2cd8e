/**
 * A battle's turn limit: past maxRounds rounds (0: no limit) the battle ends, lost when outcome is
 * 0 and won otherwise.
 */
final class Score
{
  int maxRounds;
  int outcome;
}
