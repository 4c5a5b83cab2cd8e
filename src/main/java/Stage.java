/** An enemy action template (see ActionSelector.loadTemplates). */
final class Stage
{
  char[] name;
  byte id;
  byte tier;
  byte rank;
  byte flags;
  short cost;
  short power;
  byte width;
  byte height;
  byte depth;
  byte minX;
  byte minY;
  byte maxX;
  byte maxY;
  byte targetType;
  byte extra;

  /** The enemy level the action needs. */
  final int getTier()
  {
    return this.tier;
  }

  /** 4 marks the fallback action. */
  final int getRank()
  {
    return this.rank;
  }

  /** The targets: 0, 7, 8 one opponent; 3 a random one; 4, 10 all opponents; 6 all allies. */
  final int getType()
  {
    return this.targetType;
  }
}
