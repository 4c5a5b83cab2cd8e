/**
 * Holds one enemy's live values, built from an EnemyType template. HP and MP are randomized
 * between the template bounds, and the results also become the maxima. Six stat percentages start
 * at 100. The getters scale the template stats by those percentages, and by 70 percent when
 * weakened. addStat changes one percentage within limits and marks it in dirty, while setHp and
 * setMp clamp to the range from zero to the maxima.
 */
final class UnitState
{
  /**
   * One flag per stat index, set to 1 whenever addStat changes that stat.
   */
  int[] dirty;
  int hp;
  int maxHp;
  int mp;
  int maxMp;
  EnemyType template;
  int templateIndex;
  /**
   * Percentages applied to the template stats, where 100 means unchanged. Index 5 is not used by
   * any of the getters.
   */
  int[] stats;
  boolean weakened;
  
  /**
   * Looks up the template by id and variant. When none matches, entry 0 is used and templateIndex
   * stays 0. The HP limits are read as unsigned 16-bit values. The random start value also
   * becomes the upper bound for setHp and setMp.
   */
  UnitState(int id, int variant)
  {
    int i = 0;
    for ( ; i < Assets.enemyTypes.length; i++ )
    if ( Assets.enemyTypes[ i ].id == id && Assets.enemyTypes[ i ].variant == variant )
    {
      this.template = Assets.enemyTypes[ i ];
      this.templateIndex = i;
      break;
    }
    if ( i >= Assets.enemyTypes.length ) {
      System.out.println( "cEnmy ERROR!!" );
      this.template = Assets.enemyTypes[ 0 ];
    }
    int m = 0;
    // Example: hpMin 100 and hpMax 150 give 100 plus randomInt(50). An equal min and max gives
    // exactly the minimum.
    m = (this.template.stats.hpMax & 0xFFFF) - (this.template.stats.hpMin & 0xFFFF);
    this.hp = this.template.stats.hpMin & 0xFFFF;
    if ( m > 0 )
      this.hp += ByteReader.randomInt( m );
    m = this.template.stats.mpMax - this.template.stats.mpMin;
    this.mp = this.template.stats.mpMin;
    if ( m > 0 )
      this.mp += ByteReader.randomInt( m );
    
    this.maxHp = this.hp;
    this.maxMp = this.mp;
    this.stats = new int[6];
    this.dirty = new int[6];
    for ( m = 0; m < 6; ++m )
      this.stats[ m ] = 100;
  }
  
  final int getPower()
  {
    // Example: power 40 with stats[0] at 150 gives 40*150*100/10000 = 60, or 40*150*70/10000 = 42
    // when weakened. Integer division drops any fraction.
    int value = this.template.stats.power * this.stats[0];
    if ( this.weakened )
      value *= 70;
    else
      value *= 100;
    value /= 10000;
    return value;
  }
  
  final int getDefense()
  {
    // Same scaling as getPower, applied with stats[1].
    int value = this.template.stats.defense * this.stats[1];
    if ( this.weakened )
      value *= 70;
    else
      value *= 100;
    value /= 10000;
    return value;
  }
  
  final int getHealth()
  {
    // Same scaling as getPower, applied with stats[2] and then stats[3] and stats[4] in the next
    // two getters.
    int value = this.template.stats.health * this.stats[2];
    if ( this.weakened )
      value *= 70;
    else
      value *= 100;
    value /= 10000;
    return value;
  }
  
  final int getMagic()
  {
    int value = this.template.stats.magic * this.stats[3];
    if ( this.weakened )
      value *= 70;
    else
      value *= 100;
    value /= 10000;
    return value;
  }
  
  final int getLuck()
  {
    int value = this.template.stats.luck * this.stats[4];
    if ( this.weakened )
      value *= 70;
    else
      value *= 100;
    value /= 10000;
    return value;
  }
  
  /**
   * Speed ignores the stats array. Weakened units get 70 percent of it.
   */
  final int getSpeed()
  {
    short speed = this.template.stats.speed;
    int scaled;
    if ( this.weakened )
      scaled = speed * 70;
    else
      scaled = speed * 100;
    scaled /= 100;
    return scaled;
  }
  
  final int getTier()
  {
    // Reads the tier as an unsigned byte, so the result is from 0 to 255.
    return 0xFF & this.template.tier;
  }
  
  final int getSkillLevel( final int index )
  { return template.actionIds[ index ] & 0xFF; }
  
  final void setHp(int value)
  {
    this.hp = value;
    this.hp = Math.max(0, this.hp);                 
    this.hp = Math.min(this.maxHp, this.hp);
  }
  
  final void setMp(int value)
  {
    this.mp = value;
    this.mp = Math.max(0, this.mp);
    this.mp = Math.min(this.maxMp, this.mp);
  }
  
  final void addStat(int stat, int amount)
  {
    // Stat 5 is stored as given, with no limits. Stats 2 and 3 clamp from 0 to 200, and the others
    // from 50 to 200. Example: stats[0] at 180 plus 40 gives 200.
    if ( stat == 5 ) {
      this.stats[ stat ] = amount;
    } else {
      this.stats[ stat ] += amount;
      int min = 50;
      if ( stat == 2 || stat == 3 )
        min = 0;
      if ( this.stats[ stat ] > 200 )
        this.stats[ stat ] = 200;
      else if ( this.stats[ stat ] < min )
        this.stats[ stat ] = min;
    }
    this.dirty[ stat ] = 1;
  }
  
  final boolean hasFlag(int mask)
  {
    return (this.template.flags & mask) != 0;
  }
  
}
