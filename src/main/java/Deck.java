/**
 * The player's command input. State 1 is idle; draw() opens it for the player battler whose turn
 * it is, with a new action in ByteReader.command for the input to fill, and discard() closes it.
 */
final class Deck extends CardBattle
{
  Deck()
  {
    this.setState(1);
    this.menu = new Blink(this);
  }

  final void draw()
  {
    BattleCommand command = new BattleCommand();
    command.side = 0;
    ByteReader.command = command;
    this.setState(2);
  }

  final void discard()
  {
    this.menu.reset();
    this.setState(1);
  }

  /** Per tick: the touch areas that the last paint did not register again are dropped. */
  public void update()
  {
    this.menu.tick();
  }
}
