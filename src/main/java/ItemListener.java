/**
 * Marks the battle panels (CardBattle and its subclasses).
 */
public interface ItemListener
{
}
