/** Set when InventoryScreen's debug key refilters the list. */
final class Format
{
  static boolean needsRedraw;
}
