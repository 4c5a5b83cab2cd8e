final class UnitState
{
  int[] dirty;
  int posX;
  int maxX;
  int posY;
  int maxY;
  EnemyType template;
  int templateIndex;
  int[] stats;
  boolean weakened;
  
  /**
   * Looks up the template by id and variant. When none matches, entry 0 is used and templateIndex
   * stays 0. The X limits are read as unsigned 16-bit values. The random start position also
   * becomes the upper bound for setX and setY.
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
    m = (this.template.stats.xMax & 0xFFFF) - (this.template.stats.xMin & 0xFFFF);
    this.posX = this.template.stats.xMin & 0xFFFF;
    if ( m > 0 )
      this.posX += ByteReader.randomInt( m );
    m = this.template.stats.yMax - this.template.stats.yMin;
    this.posY = this.template.stats.yMin;
    if ( m > 0 )
      this.posY += ByteReader.randomInt( m );
    
    this.maxX = this.posX;
    this.maxY = this.posY;
    this.stats = new int[6];
    this.dirty = new int[6];
    for ( m = 0; m < 6; ++m )
      this.stats[ m ] = 100;
  }
  
  /**
   * Template stat times percentage stat times 70 when weakened, or 100, then divided by 10000.
   * Example: base 50 at 100 percent, weakened, gives 50*100*70/10000 = 35.
   */
  final int getPower()
  {
    int agent = this.template.stats.power * this.stats[0];
    if ( this.weakened != false )
      agent *= 70;
    else
      agent *= 100;
    agent /= 10000;
    return agent;
  }
  
  final int getDefense()
  {
    int agent = this.template.stats.defense * this.stats[1];
    if ( this.weakened != false )
      agent *= 70;
    else
      agent *= 100;
    agent /= 10000;
    return agent;
  }
  
  final int getHealth()
  {
    int agent = this.template.stats.health * this.stats[2];
    if ( this.weakened != false )
      agent *= 70;
    else
      agent *= 100;
    agent /= 10000;
    return agent;
  }
  
  final int getMagic()
  {
    int agent = this.template.stats.magic * this.stats[3];
    if ( this.weakened != false )
      agent *= 70;
    else
      agent *= 100;
    agent /= 10000;
    return agent;
  }
  
  final int getLuck()
  {
    int agent = this.template.stats.luck * this.stats[4];
    if ( this.weakened != false )
      agent *= 70;
    else
      agent *= 100;
    agent /= 10000;
    return agent;
  }
  
  /**
   * Range ignores the stats array. Weakened units get 70 percent of it.
   */
  final int getRange()
  {
    short agent = this.template.stats.range;
    int scaled;
    if ( this.weakened != false )
      scaled = agent * 70;
    else
      scaled = agent * 100;
    scaled /= 100;
    return scaled;
  }
  
  final int getTier()
  {
    int tier = 0xFF & this.template.tier;
    return tier;
  }
  
  final int getSkillLevel( final int index )
  { return template.equipIds[ index ] & 0xFF; }
  
  final void setX(int i)
  {
    this.posX = i;
    this.posX = Math.max(0, this.posX);                 
    this.posX = Math.min(this.maxX, this.posX);
  }
  
  final void setY(int i)
  {
    this.posY = i;
    this.posY = Math.max(0, this.posY);
    this.posY = Math.min(this.maxY, this.posY);
  }
  
  /**
   * Stat 5 is set outright. Other stats are added and clamped to 50..200, or 0..200 for stats 2
   * and 3. The stat is then marked dirty.
   */
  final void addStat(int i, int j)
  {
    if ( i == 5 ) {
      this.stats[ i ] = j;
    } else {
      this.stats[ i ] += j;
      int k = 50;
      if ( i == 2 || i == 3 )
        k = 0;
      if ( this.stats[ i ] > 200 )
        this.stats[ i ] = 200;
      else if ( this.stats[ i ] < k )
        this.stats[ i ] = k;
    }
    this.dirty[ i ] = 1;
  }
  
  final boolean hasFlag(int methodCode)
  {
    if ( (this.template.flags & methodCode) != 0 ) 
      return true;
    else
      return false;
  }
  
}
