/**
 * One row of the item catalog (ItemCatalog.entries): an item that the inventory screen lists.
 */
public final class CatalogEntry
{
  /** The item id (the same ids as the item bag and the item names). */
  int id;
  /** 0 an item used up by use, 1 an item that is equipped, 2 a key item, 3 hidden. */
  int kind;
  /** Read by the bestiary (CollectionScreen.classifyItem). */
  boolean locked;
  /** The UI text id shown as the item's type after label 117. */
  int typeText;
  /** How many make the item complete (0: no such count). */
  int required;
  /** 0, or (notice code << 16) | steps of a walking effect; see Session.applyEffect. */
  int effect;
}
