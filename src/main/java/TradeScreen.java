/**
 * A shop screen that buys, sells, crafts and upgrades against Game.session, choosing between the
 * Game.playerItems tables (side 0) and the Game.equipment tables (side 1). tick reads Game.lastKey
 * and Game.repeated and drives a four-state machine: main menu, list, two-row detail prompt and
 * result popup. render draws whatever that state and mode select. The active mode decides which
 * builder fills itemIndexes, and tick and every draw helper read that shared array at scrollOffset
 * + cursorRow. All state changes go through setState, which sets dirty, and render clears it. The
 * public setters write the same fields as the key handling, and setCategory leaves the list
 * rebuild to the next tick through pendingRefresh.
 */
public final class TradeScreen extends Screen
{
	/**
	 * Chosen in the constructor and never changed. 0 selects the playerItems tables and 1 the
	 * equipment tables, and most builders and panels do nothing for any other value.
	 */
	private int side;
	/**
	 * Copied from selection when the main menu commits, so mode 3 can only be reached while
	 * premium is set.
	 */
	private int mode;          // 0=buy, 1=sell, 2=trade, 3=upgrade
	/**
	 * Upgrade cost indexed by getPlayerTier or getShopTier, so the tier must be 0 or 1. For
	 * example, tier 1 costs 7500 gold.
	 */
	private static final int[] priceTiers = { 1500, 7500 };

	/**
	 * Shared layout taken from the session. Every position on this screen is read from it as a
	 * (frame, point) pair.
	 */
	private Layout layout;
	private AnimatedSprite cursorSprite;
	private AnimatedSprite backSprite;
	/**
	 * Index 0 (animation 10) is drawn beside a member whose stat would rise with the selected
	 * item, and index 1 (animation 9) beside one whose stat would fall.
	 */
	private AnimatedSprite[] statArrows;
	/**
	 * Animations 8 and 7, advanced once per tick together with the other sprites.
	 */
	private AnimatedSprite[] slotSprites;

	/**
	 * Absolute index of the first visible list row. It is added to cursorRow for every lookup into
	 * itemIndexes.
	 */
	private int scrollOffset;
	/**
	 * Main-menu row, kept in 0..2, or in 0..3 when premium is set, by the key handling in state 0.
	 */
	private int selection;
	/**
	 * Visible row of the cursor, 0..5, because the list shows six rows 35 pixels apart.
	 */
	private int cursorRow;
	/**
	 * Row of the two-row prompt: 0 commits and 1 backs out. After an upgrade commit, tick reuses
	 * it to record the outcome (0 paid, 1 short of gold) for drawConfirmPopup.
	 */
	private int stage;
	/**
	 * Units to buy or sell. Buying is capped by gold and by a total holding of 99. Selling is
	 * capped by the owned count. Moving the cursor resets it to 1.
	 */
	private int quantity;
	private int state;            // 0=main menu, 1=list, 2=detail, 3=confirm
	/**
	 * Read only by drawConfirmPopup. On side 1 in trade mode, a value of 1 means the gold check
	 * failed, and the popup shows message 207 instead of the item name.
	 */
	private int stateArg;

	/**
	 * Number of valid entries at the front of itemIndexes. Entries past it keep whatever earlier
	 * builds wrote.
	 */
	private int itemCount;
	/**
	 * In sell mode, rows below this index come from playerItems and the rest from equipment. Every
	 * sell lookup in tick and the draw code branches on it.
	 */
	private int playerRowCount;
	/**
	 * Maps list row to table index. Each builder overwrites it from 0 and sets itemCount.
	 */
	private int[] itemIndexes = new int[496];

	/**
	 * Scratch buffer shared by all draw helpers. Each one composes a line from index 0 and draws
	 * it at once, so the contents only last until the next compose.
	 */
	private char[] textBuffer = new char[100];
	/**
	 * Component ids written by readComponents. They are stored as bytes and read back with & 0xFF
	 * so that ids above 127 stay positive.
	 */
	private byte[] componentIds = new byte[3];
	/**
	 * Component count returned by the last readComponents call. The draw loops overwrite it for
	 * every row, so tick reads the components again before relying on it.
	 */
	private int componentCount;
	/**
	 * Item captured when a trade is accepted in the list, so the commit in state 2 uses it rather
	 * than the cursor.
	 */
	private int pendingItem;
	/**
	 * Tab index. In sell mode it wraps over the four tabIcons and selects the case in
	 * buildListForCategory. In the equipment buy and trade lists it wraps over six entries and
	 * indexes categoryOrder.
	 */
	private int category;
	/**
	 * Maps a tab to an equipment category. For example, tab 0 lists category 4 items and tab 1
	 * lists category 0 items.
	 */
	private final int[] categoryOrder = { 4, 0, 1, 2, 3, 5 };
	private int[] slotXs;
	/**
	 * Icons for the four sell tabs. Its length sets the wrap point of category in sell mode.
	 */
	private final int[] tabIcons = { 106, 108, 88, 87 };
	private int[] columnXs;
	/**
	 * Number of member rows drawn in the stat comparison column, read once here.
	 */
	private int memberCount;
	/**
	 * Enables the fourth main-menu row and is passed to isTradable when the equipment buy list is
	 * built.
	 */
	private boolean premium;
	/**
	 * Widget ids returned by blink.addWidget, or -1 when none is registered. setState(0, ...)
	 * resets all five, and the cursor handling clears the two arrow ids at the ends of the list.
	 */
	private int prevArrowId;
	private int nextArrowId;
	private int buyButtonId;
	private int sellButtonId;
	private int confirmButtonId;

	/**
	 * Indexed by equipment category for the list icon, 43 + offset. For example, category 1 gives
	 * icon 46. iconForItem handles category 4 separately.
	 */
	private static final int[] categoryIconOffsets = { 2, 3, 4, 5, 0, 6 };
	/**
	 * Set by setState only when the state changes, cleared at the end of every render, and exposed
	 * through isDirty.
	 */
	private boolean dirty;
	/**
	 * Set by setCategory. The next state-1 tick consumes it to rebuild the list for the category
	 * already stored, instead of advancing the category.
	 */
	private boolean pendingRefresh;

	/**
	 * Creates the sprites on the shared layout, enters the main menu and caches column positions.
	 * The title frame depends on side.
	 */
	TradeScreen(int side, boolean premium)
	{
		this.dirty = false;
		this.pendingRefresh = false;
		this.confirmButtonId = -1;
		this.sellButtonId = -1;
		this.buyButtonId = -1;
		this.nextArrowId = -1;
		this.prevArrowId = -1;
		this.slotXs = new int[6];
		this.columnXs = new int[4];
		this.side = side;
		this.premium = premium;
		// Must be assigned before any sprite is built, because each sprite is constructed on this
		// layout.
		this.layout = Game.session.getLayout();
		(this.cursorSprite = new AnimatedSprite(this.layout, 0, 0)).setAnimIfChanged(4);
		(this.backSprite = new AnimatedSprite(this.layout, 0, 0)).setAnimIfChanged(13);
		// Index 0 takes animation 10 and index 1 animation 9, matching how render picks them for a
		// rise or a fall in a stat.
		this.statArrows = new AnimatedSprite[2];
		for (int i = 0; i < 2; ++i) {
			this.statArrows[i] = new AnimatedSprite(this.layout, 0, 0);
		}
		this.statArrows[0].setAnimIfChanged(10);
		this.statArrows[1].setAnimIfChanged(9);
		// Two sprites with animations 8 and 7, advanced every tick.
		this.slotSprites = new AnimatedSprite[2];
		for (int i = 0; i < 2; ++i) {
			this.slotSprites[i] = new AnimatedSprite(this.layout, 0, 0);
		}
		this.slotSprites[0].setAnimIfChanged(8);
		this.slotSprites[1].setAnimIfChanged(7);
		this.memberCount = Game.session.getMemberCount();
		// Runs before this.blink is assigned. This works because setState only touches the HUD and
		// the map view.
		this.setState(0, 0);
		// Side 0 shows title frame 122. Any other side shows 121.
		final int menuFrame = (this.side == 0) ? 122 : 121;
		Game.hud.setTitle(menuFrame, 1);
		// Six x positions from frame 102, points 0 to 5.
		this.slotXs[0] = this.layout.getX(102, 0);
		this.slotXs[1] = this.layout.getX(102, 1);
		this.slotXs[2] = this.layout.getX(102, 2);
		this.slotXs[3] = this.layout.getX(102, 3);
		this.slotXs[4] = this.layout.getX(102, 4);
		this.slotXs[5] = this.layout.getX(102, 5);
		// Four x positions from frame 102, points 17 to 20.
		this.columnXs[0] = this.layout.getX(102, 17);
		this.columnXs[1] = this.layout.getX(102, 18);
		this.columnXs[2] = this.layout.getX(102, 19);
		this.columnXs[3] = this.layout.getX(102, 20);
		// blink is the field inherited from Screen. tick and the draw helpers use it to register
		// and query widgets.
		this.blink = new Blink(this);
	}

	/**
	 * Clears the title and drops the sprite references. tick and render dereference these sprites,
	 * so neither may run after release.
	 */
	public final void release() {
		Game.hud.setTitle(-1, 0);
		this.cursorSprite = null;
		this.backSprite = null;
		this.statArrows = null;
		this.slotSprites = null;
	}

	/**
	 * Builds the list for mode 1. The category must be 0 to 3. Any other value leaves itemCount at
	 * 0 and playerRowCount unchanged. Where playerRowCount is set decides which table the rows
	 * index. Before the loop it is 0, meaning every row is shop stock. After the loop it equals
	 * itemCount, meaning every row is a player item.
	 */
	private void buildListForCategory() {
		this.itemCount = 0;
		switch (this.category) {
		case 0: {
			this.playerRowCount = this.itemCount;
			// Case 0 keeps owned equipment of category 4 with a positive sell price. Case 1 keeps
			// owned equipment of every other category.
			for (int i = 0; i < 245; ++i) {
				if (Game.session.getEquipmentCount(i) > 0 && Game.equipment.category(i) == 4 && Game.equipment.sellPrice(i) > 0) {
					this.itemIndexes[this.itemCount++] = i;
				}
			}
			break;
		}
		case 1: {
			this.playerRowCount = this.itemCount;
			for (int i = 0; i < 245; ++i) {
				if (Game.session.getEquipmentCount(i) > 0 && Game.equipment.category(i) != 4 && Game.equipment.sellPrice(i) > 0) {
					this.itemIndexes[this.itemCount++] = i;
				}
			}
			break;
		}
		case 2: {
			// Cases 2 and 3 scan 251 player items and differ only in the flag tested, 56 or 4.
			// Each keeps owned items with a positive sell price.
			for (int i = 0; i < 251; ++i) {
				if (Game.session.getPlayerCount(i) > 0 && Game.playerItems.hasFlag(i, 56) && Game.playerItems.sellPrice(i) > 0) {
					this.itemIndexes[this.itemCount++] = i;
				}
			}
			this.playerRowCount = this.itemCount;
			break;
		}
		case 3: {
			for (int i = 0; i < 251; ++i) {
				if (Game.session.getPlayerCount(i) > 0 && Game.playerItems.hasFlag(i, 4) && Game.playerItems.sellPrice(i) > 0) {
					this.itemIndexes[this.itemCount++] = i;
				}
			}
			this.playerRowCount = this.itemCount;
			break;
		}
		}
	}

	/**
	 * Fills the side-1 buy list with equipment whose category matches the current tab, whose price
	 * is above zero and which isTradable allows under premium. category must be 0..5 for the
	 * categoryOrder lookup.
	 */
	private void buildFilteredList() {
		final int length = Game.equipment.prices.length;
		this.itemCount = 0;
		for (int i = 0; i < length; ++i) {
			if (Game.equipment.category(i) == this.categoryOrder[this.category] && Game.equipment.price(i) > 0
					&& Game.session.isTradable(i, this.premium)) {
				this.itemIndexes[this.itemCount++] = i;
			}
		}
	}

	/**
	 * Fills the trade list. Side 0 lists every craftable player item, ignoring category. Side 1
	 * lists craftable equipment in the current tab's category. Any other side leaves itemCount and
	 * itemIndexes as they were.
	 */
	private void buildListForSide() {
		if (this.side == 0) {
			final int length = Game.playerItems.prices.length;
			this.itemCount = 0;
			for (int i = 0; i < length; ++i) {
				if (Game.session.canCraftItem(i)) {
					this.itemIndexes[this.itemCount++] = i;
				}
			}
		} else if (this.side == 1) {
			final int length = Game.equipment.prices.length;
			this.itemCount = 0;
			for (int i = 0; i < length; ++i) {
				if (Game.equipment.category(i) == this.categoryOrder[this.category]
						&& Game.session.canCraftEquipment(i)) {
					this.itemIndexes[this.itemCount++] = i;
				}
			}
		}
	}

	/**
	 * One frame of input and animation. It handles one key event for the current state, then
	 * places the cursor sprite and advances every sprite and the blink helper. The hint-bubble
	 * check returns early and skips everything after it.
	 */
	public final void tick() {
		// Snapshots that let the end of state 1 tell whether the list moved this tick, in which
		// case quantity resets to 1.
		final int prevScroll = this.scrollOffset;
		final int prevCursor = this.cursorRow;
		// Filled by the buy branches below. They stay 0 when side is neither 0 nor 1.
		int unitPrice = 0;
		int ownedCount = 0;
		// Outside state 3, stage is reset to 1 on every tick where Game.busyCount is positive. In
		// state 2, stage 0 is the row that commits and stage 1 returns, so the cursor defaults to
		// the safe row.
		if (Game.busyCount > 0 && this.state != 3) {
			this.stage = 1;
		}
		// While bit 2 of Session.hintFlags is clear outside the main menu, the bubble that render
		// draws blocks all other input. A press in the 0x4020 mask, or a tap, reapplies the current
		// state and sets the bit to dismiss it. The early return skips the state machine and the sprite
		// updates below.
		if ((Session.hintFlags & 0x2) == 0x0 && this.state != 0) {
			this.backSprite.advanceFrame();
			Game.hud.setItems(72, 72);
			if ((Game.lastKey & 0x4020) != 0x0 || Blink.wasTapped()) {
				this.setState(this.state, this.stateArg);
				Session.hintFlags |= 2;
				this.blink.letGo(0, 0);
			}
			return;
		}
		switch (this.state) {
		case 0: {
			// A 0x8000 press in the main menu only plays sound 12. It does not change state.
			if ((Game.lastKey & 0x8000) != 0x0) {
				this.audio.play(12, 0);
				break;
			}
			// Commit: the selected row becomes the mode, and the matching list is built before
			// leaving the menu.
			if ((Game.lastKey & 0x4020) != 0x0) {
				Game.hud.blink.release();
				boolean ok = true;
				// Row 3 only exists when premium is set, since the limit below is 4 only then. It
				// is refused when isItemShopAtTop/isEquipmentShopAtTop returns true. Render greys
				// the same row under the same test, so keep both tests in step.
				if (this.selection == 3) {
					if (this.side == 0) {
						if (Game.session.isItemShopAtTop()) {
							ok = false;
						}
					} else if (Game.session.isEquipmentShopAtTop()) {
						ok = false;
					}
				}
				if (ok) {
					// category restarts at tab 0 each time a mode is entered.
					this.mode = this.selection;
					this.category = 0;
					switch (this.mode) {
					// The side-0 buy list holds player items with a positive price that isBuyable
					// allows. The side-1 buy list comes from buildFilteredList.
					case 0: {
						if (this.side == 0) {
							final int length = Game.playerItems.prices.length;
							this.itemCount = 0;
							for (int i = 0; i < length; ++i) {
								if (Game.playerItems.price(i) > 0 && Game.session.isBuyable(i)) {
									this.itemIndexes[this.itemCount++] = i;
								}
							}
							break;
						}
						if (this.side == 1) {
							this.buildFilteredList();
							break;
						}
						break;
					}
					case 1: {
						this.buildListForCategory();
						break;
					}
					case 2: {
						this.buildListForSide();
						break;
					}
					}
					// Each entry starts at the top of the list with quantity 1.
					this.scrollOffset = 0;
					this.cursorRow = 0;
					this.quantity = 1;
					// Upgrade mode has no list, so it goes straight to the two-row prompt, with
					// the cursor on row 1, which backs out.
					if (this.mode == 3) {
						this.stage = 1;
						this.setState(2, 0);
						break;
					}
					this.setState(1, 0);
					break;
				}
				break;
			} else {
				// A press in 0x404 moves the selection up and stops at row 0. A press in 0x900
				// moves it down and stops at 2, or at 3 when premium is set.
				if ((Game.lastKey & 0x404) != 0x0) {
					if (this.selection > 0) {
						--this.selection;
						break;
					}
					break;
				} else {
					if ((Game.lastKey & 0x900) != 0x0) {
						final int limit = this.premium ? 4 : 3;
						if (this.selection + 1 < limit) {
							++this.selection;
							break;
						}
					}
					break;
				}
			}
		}
		case 1: {
			// A press in 0x8000 leaves the list for the main menu.
			if ((Game.lastKey & 0x8000) != 0x0) {
				this.setState(0, 0);
			} else if ((this.side == 1 && (this.mode == 2 || this.mode == 0) || this.mode == 1)
					&& (this.pendingRefresh || (Game.lastKey & 0x10000) != 0x0)) {
				// The condition above limits tab switching to lists that show tabs: side-1 buy and
				// trade, and sell. A pending refresh keeps the category that setCategory already
				// stored, while a 0x10000 press advances it by one.
				if (this.pendingRefresh) {
					this.pendingRefresh = false;
				}
				else {
					++this.category;
				}
				if (this.mode == 1) {
					this.blink.release();
					// Wraps over the four sell tabs. For example, category 3 plus one gives 4, and
					// 4 % 4 gives tab 0.
					this.category %= this.tabIcons.length;
					this.buildListForCategory();
					// Starting quantity follows ownership of the row at the old scrollOffset +
					// cursorRow, before both are reset below: 1 when owned, otherwise 0.
					int owned = 0;
					if (this.scrollOffset + this.cursorRow < this.playerRowCount) {
						owned = Game.session.getPlayerCount(this.itemIndexes[this.scrollOffset + this.cursorRow]);
					} else if (this.scrollOffset + this.cursorRow < this.itemCount) {
						owned = Game.session.getEquipmentCount(this.itemIndexes[this.scrollOffset + this.cursorRow]);
					}
					if (owned == 0) {
						this.quantity = 0;
					}
					else {
						this.quantity = 1;
					}
					Game.hud.setItems(72, 73);
				} else {
					this.blink.release();
					// Wraps over the six equipment tabs before the buy or trade list is rebuilt.
					this.category %= this.categoryOrder.length;
					if (this.mode == 2) {
						this.buildListForSide();
					}
					if (this.mode == 0) {
						this.buildFilteredList();
					}
					Game.hud.setItems(72, 73);
				}
				// Any tab change returns the view to the top of the new list.
				this.scrollOffset = 0;
				this.cursorRow = 0;
			} else if ((Game.lastKey & 0x4020) != 0x0) {
				// Buy commit on a non-empty list. If the total exceeds gold, the popup opens.
				// Otherwise the prompt opens only while fewer than 99 are held. Example: price 300
				// with quantity 2 and 500 gold gives 600 > 500, so state 3 opens.
				if (this.mode == 0 && this.itemCount > 0) {
					if (this.side == 0) {
						unitPrice = Game.playerItems.price(this.itemIndexes[this.scrollOffset + this.cursorRow]);
						ownedCount = Game.session.getPlayerCount(this.itemIndexes[this.scrollOffset + this.cursorRow]);
					} else if (this.side == 1) {
						unitPrice = Game.equipment.price(this.itemIndexes[this.scrollOffset + this.cursorRow]);
						ownedCount = Game.session.getEquipmentCount(this.itemIndexes[this.scrollOffset + this.cursorRow]);
					}
					// With side neither 0 nor 1, unitPrice stays 0, so this test cannot open the
					// popup.
					final int gold = Game.session.getGold();
					if (unitPrice * this.quantity > gold) {
						this.setState(3, 0);
					} else if (ownedCount < 99) {
						this.stage = 1;
						this.setState(2, 0);
					}
				} else if (this.mode == 1) {
					// Selling only needs a non-empty list. Quantity limits are enforced while
					// adjusting.
					if (this.itemCount > 0) {
						this.stage = 1;
						this.setState(2, 0);
					}
				} else if (this.mode == 2 && this.itemCount > 0) {
					// The cursor row's components are read first, because allComponentsAffordable
					// tests whatever componentIds currently holds.
					if (this.side == 0) {
						this.componentCount = Game.playerItems.readComponents(this.itemIndexes[this.scrollOffset + this.cursorRow], this.componentIds);
					} else if (this.side == 1) {
						this.componentCount = Game.equipment.readComponents(this.itemIndexes[this.scrollOffset + this.cursorRow], this.componentIds);
					}
					// Side 0 needs at least one of each component. Side 1 also needs gold at least
					// equal to the price, and otherwise opens the popup with stateArg 1.
					if (this.side == 0) {
						if (this.allComponentsAffordable()) {
							this.pendingItem = this.itemIndexes[this.scrollOffset + this.cursorRow];
							this.stage = 1;
							this.setState(2, 0);
						}
					} else if (this.side == 1 && this.allComponentsAffordable()) {
						if (Game.session.getGold() >= Game.equipment.price(this.itemIndexes[this.scrollOffset + this.cursorRow])) {
							this.pendingItem = this.itemIndexes[this.scrollOffset + this.cursorRow];
							this.stage = 1;
							this.setState(2, 0);
						} else {
							this.setState(3, 1);
						}
					}
				}
			} else if ((Game.repeated & 0x900) != 0x0) {
				// Moves down within the six visible rows first, then scrolls. Example: itemCount
				// 10, cursorRow 5 and scrollOffset 2 give row 6, which is not below 6, so
				// scrollOffset becomes 3 and the absolute index becomes 8.
				boolean moved = false;
				if (this.cursorRow + 1 < 6 && this.cursorRow + 1 < this.itemCount) {
					moved = true;
					++this.cursorRow;
				} else if (this.cursorRow + this.scrollOffset + 1 < this.itemCount) {
					moved = true;
					++this.scrollOffset;
				}
				// Reaching the last item or index 1 matches the points where the draw helpers drop
				// the next arrow or add the previous arrow. The arrow ids are therefore cleared
				// and blink is released, and the next draw registers the arrows again.
				if (moved && (this.cursorRow + this.scrollOffset + 1 == this.itemCount || this.cursorRow + this.scrollOffset == 1)) {
					this.prevArrowId = -1;
					this.nextArrowId = -1;
					this.blink.release();
				}
			} else if ((Game.repeated & 0x404) != 0x0) {
				// Moving up leaves the visible rows only when cursorRow is already 0.
				boolean moved = false;
				if (this.cursorRow > 0) {
					moved = true;
					--this.cursorRow;
				} else if (this.scrollOffset > 0) {
					moved = true;
					--this.scrollOffset;
				}
				// Index 0 drops the previous arrow, and index itemCount-2 brings the next arrow
				// back, so the ids are cleared as when moving down.
				if (moved && (this.cursorRow + this.scrollOffset == 0 || this.cursorRow + this.scrollOffset == this.itemCount - 2)) {
					this.prevArrowId = -1;
					this.nextArrowId = -1;
					this.blink.release();
				}
			} else if ((Game.repeated & 0x2040) != 0x0) {
				// Buying raises quantity only while the new total fits the gold and the holding
				// stays at 99 or below. Example: with 97 owned and quantity 2, 2 + 1 + 97 = 100,
				// so the raise is refused.
				if (this.mode == 0) {
					if (this.side == 0) {
						unitPrice = Game.playerItems.price(this.itemIndexes[this.scrollOffset + this.cursorRow]);
						ownedCount = Game.session.getPlayerCount(this.itemIndexes[this.scrollOffset + this.cursorRow]);
					} else if (this.side == 1) {
						unitPrice = Game.equipment.price(this.itemIndexes[this.scrollOffset + this.cursorRow]);
						ownedCount = Game.session.getEquipmentCount(this.itemIndexes[this.scrollOffset + this.cursorRow]);
					}
					final int gold = Game.session.getGold();
					if ((this.quantity + 1) * unitPrice <= gold && this.quantity + 1 + ownedCount <= 99) {
						++this.quantity;
					}
				} else if (this.mode == 1) {
					// Selling raises quantity up to the owned count, reading from the player table
					// or the equipment table by row. Trade mode has no quantity to change.
					if (this.scrollOffset + this.cursorRow < this.playerRowCount) {
						ownedCount = Game.session.getPlayerCount(this.itemIndexes[this.scrollOffset + this.cursorRow]);
					} else if (this.scrollOffset + this.cursorRow < this.itemCount) {
						ownedCount = Game.session.getEquipmentCount(this.itemIndexes[this.scrollOffset + this.cursorRow]);
					}
					if (this.quantity + 1 <= ownedCount) {
						++this.quantity;
					}
				}
			} else if ((Game.repeated & 0x1010) != 0x0 && this.quantity > 1) {
				// A press in 0x1010 lowers quantity but never below 1.
				--this.quantity;
			}
			// Any cursor or scroll movement this tick resets quantity, so a count chosen for one
			// row never carries over to another.
			if (prevScroll != this.scrollOffset || prevCursor != this.cursorRow) {
				this.quantity = 1;
				break;
			}
			break;
		}
		case 2: {
			// Backing out of the prompt returns to the main menu in upgrade mode, which has no
			// list, and to the list otherwise.
			if ((Game.lastKey & 0x8000) != 0x0) {
				if (this.mode == 3) {
					this.setState(0, 0);
					break;
				}
				this.setState(1, 0);
				break;
			} else if ((Game.lastKey & 0x4020) != 0x0) {
				// Stage 0 performs the action of the current mode. Stage 1 acts like backing out.
				if (this.stage == 0) {
					if (this.mode == 0) {
						// Buying adds the goods first and then deducts price × quantity. The gold
						// check was already made when the prompt opened.
						final int itemIndex = this.itemIndexes[this.scrollOffset + this.cursorRow];
						int total = 0;
						if (this.side == 0) {
							total = Game.playerItems.price(itemIndex) * this.quantity;
							Game.session.addItem(itemIndex, this.quantity);
						} else if (this.side == 1) {
							total = Game.equipment.price(itemIndex) * this.quantity;
							Game.session.addEquipment(itemIndex, this.quantity);
						}
						Game.session.spendGold(total);
						this.quantity = 1;
						this.setState(1, 0);
						break;
					} else if (this.mode == 1) {
						// Selling removes the goods, credits the sell total, then rebuilds the
						// list so that a sold-out row disappears.
						final int itemIndex = this.itemIndexes[this.scrollOffset + this.cursorRow];
						int total = 0;
						int count;
						// count holds how many of the item remain after removal. When it reaches
						// 0, the cursor is pulled back below.
						if (this.scrollOffset + this.cursorRow < this.playerRowCount) {
							total = Game.playerItems.sellPrice(itemIndex) * this.quantity;
							Game.session.removeItems(itemIndex, this.quantity);
							count = Game.session.getPlayerCount(itemIndex);
						} else if (this.scrollOffset + this.cursorRow < this.itemCount) {
							total = Game.equipment.sellPrice(itemIndex) * this.quantity;
							Game.session.removeEquipment(itemIndex, this.quantity);
							count = Game.session.getEquipmentCount(itemIndex);
						} else {
							count = prevScroll;
						}
						Game.session.addGold(total);
						this.buildListForCategory();
						// Example: 8 items with scrollOffset 2 and cursorRow 5 select index 7.
						// After the last one is sold, itemCount becomes 7. 7 - 2 = 5 < 7, so
						// scrollOffset drops to 1, and 1 + 5 = 6 still lies inside the list, so
						// the cursor lands on the new last item.
						if (count == 0) {
							if (this.itemCount - this.scrollOffset < 7 && this.scrollOffset > 0) {
								--this.scrollOffset;
							}
							if (this.scrollOffset + this.cursorRow >= this.itemCount) {
								if (this.cursorRow > 0) {
									--this.cursorRow;
								} else if (this.scrollOffset > 0) {
									--this.scrollOffset;
								}
							}
						}
						this.quantity = 1;
						this.setState(1, 0);
						break;
					} else if (this.mode == 2) {
						// Side 0 grants the crafted item, rebuilds the list and returns to its
						// top. Side 1 adds the equipment and pays its price, and keeps its list
						// and cursor.
						if (this.side == 0) {
							// Components must be read before grantCraftedItem or addEquipment runs,
							// because componentIds is the list used below to credit one of each
							// part to the player.
							this.componentCount = Game.playerItems.readComponents(this.pendingItem, this.componentIds);
							Game.session.grantCraftedItem(this.pendingItem);
							this.buildListForSide();
							this.scrollOffset = 0;
							this.cursorRow = 0;
						} else if (this.side == 1) {
							this.componentCount = Game.equipment.readComponents(this.pendingItem, this.componentIds);
							Game.session.addEquipment(this.pendingItem, 1);
							Game.session.spendGold(Game.equipment.price(this.pendingItem));
						}
						// One of each component is removed, using the ids read just above for
						// pendingItem.
						for (int i = 0; i < this.componentCount; ++i) {
							Game.session.removeItems(this.componentIds[i] & 0xFF, 1);
						}
						// The result popup opens with stateArg 0, and drawConfirmPopup shows the
						// item name.
						this.setState(3, 0);
						break;
					} else if (this.mode == 3) {
						// The cost comes from the current tier of the side being upgraded. For
						// example, side 0 at tier 0 costs 1500.
						int cost;
						if (this.side == 0) {
							cost = TradeScreen.priceTiers[Game.session.getPlayerTier()];
						} else {
							cost = TradeScreen.priceTiers[Game.session.getShopTier()];
						}
						// stage records the outcome for drawConfirmPopup: 0 means paid and
						// upgraded, 1 means gold was short. Example: 1200 gold against a 1500 cost
						// sets stage 1 and spends nothing.
						if (Game.session.getGold() >= cost) {
							this.stage = 0;
							Game.session.spendGold(cost);
							if (this.side == 0) {
								Game.session.upgradePlayer();
							} else {
								Game.session.upgradeShop();
							}
							this.setState(3, 0);
							break;
						} else {
							this.stage = 1;
							this.setState(3, 0);
							break;
						}
					}
					break;
				} else {
					// Backing out from stage 1 mirrors the 0x8000 press above.
					if (this.mode == 3) {
						this.setState(0, 0);
						break;
					}
					this.setState(1, 0);
					break;
				}
			} else {
				// Keys in 0x900 move the prompt cursor to row 1, and keys in 0x404 move it to row
				// 0. Both are clamped to the two rows.
				if ((Game.lastKey & 0x900) != 0x0) {
					if (this.stage < 1) {
						++this.stage;
						break;
					}
					break;
				} else {
					if ((Game.lastKey & 0x404) != 0x0 && this.stage > 0) {
						--this.stage;
						break;
					}
					break;
				}
			}
		}
		case 3: {
			// The result popup closes on either key group, back to the main menu for upgrades and
			// to the list otherwise.
			if ((Game.lastKey & 0x8000) != 0x0) {
				if (this.mode == 3) {
					this.setState(0, 0);
					break;
				}
				this.setState(1, 0);
				break;
			} else if ((Game.lastKey & 0x4020) != 0x0) {
				if (this.mode == 3) {
					this.setState(0, 0);
					break;
				}
				this.setState(1, 0);
				break;
			}
			break;
		}
		}
		// Main-menu rows are 35 pixels apart starting at y 202. For example, selection 2 places
		// the cursor at y 272.
		if (this.state == 0) {
			this.cursorSprite.setPosition(120, 222 + 35 * this.selection - 20);
		} else if (this.state == 1) {
			int y;
			// Lists with tabs use frame 102, point 22 plus 20. The untabbed side-0 buy and trade
			// lists use frame 70, point 12. Rows are 35 apart in both cases.
			if (this.side == 1 && (this.mode == 2 || this.mode == 0) || this.mode == 1) {
				y = this.layout.getY(102, 22) + 20;
			} else {
				y = this.layout.getY(70, 12);
			}
			this.cursorSprite.setPosition(this.layout.getX(102, 22), y + this.cursorRow * 35);
		} else if (this.state == 2) {
			// Prompt rows are 43 apart, matching the slot spacing in drawSlots. render repositions
			// the cursor again in state 2 before drawing it.
			this.cursorSprite.setPosition(this.layout.getX(68, 15), this.layout.getY(68, 15) + 25 + this.stage * 43);
		}
		// Every sprite advances once per tick in all states. The hint-bubble return above skips
		// this, and only backSprite advances there.
		this.cursorSprite.advanceFrame();
		this.backSprite.advanceFrame();
		for (int i = 0; i < this.statArrows.length; ++i) {
			this.statArrows[i].advanceFrame();
		}
		for (int i = 0; i < this.slotSprites.length; ++i) {
			this.slotSprites[i].advanceFrame();
		}
		// The blink helper's own timers advance last, after all input for this tick has been
		// handled.
		this.blink.tick();
	}

	/**
	 * Weapons (category 4) take icon 85 plus the first member index, 0 to 4, that can use the
	 * item, or 85 when none can. Other categories take 43 plus their offset, so they must be in
	 * 0..5.
	 */
	private static int iconForItem(final int item) {
		final int itemCategory = Game.equipment.category(item);
		int icon;
		if (itemCategory == 4) {
			icon = 85;
			for (int i = 0; i < 5; ++i) {
				if (Game.equipment.isUsableBy(item, i)) {
					return 85 + i;
				}
			}
		} else {
			icon = 43 + TradeScreen.categoryIconOffsets[itemCategory];
		}
		return icon;
	}

	/**
	 * Draws the side-1 buy list. Widgets are registered first, only while the list is interactive,
	 * and then the frame, tabs, arrows, confirm button, six rows, description, owned count,
	 * quantity, total price and gold are drawn. The stored widget ids feed the isSelected calls
	 * that switch frames here.
	 */
	private void drawBuyPanel() {
		final int slotY = this.layout.getY(102, 0);
		// Each of the six tabs gets 362 / 6 = 60 pixels.
		final int colWidth = 362 / this.categoryOrder.length;
		final int listX = this.layout.getX(102, 21);
		final int listY = this.layout.getY(102, 21) + 20;
		final int rowHeight = this.layout.getWidth(103);
		// Registration uses the same hint test as tick's early return, so no widget is live while
		// the hint bubble is up. It also skips the prompt and popup states.
		if ((Session.hintFlags & 0x2) != 0x0 || this.state == 0) {
			if (this.mode == 0 && this.state != 2 && this.state != 3) {
				this.blink.layoutRow(this.categoryOrder.length, -2, slotY - 6, colWidth, 30, colWidth, 59, 12);
				if (this.itemCount > 0) {
					int idx;
					if ((idx = this.blink.addWidget(1, 0, 0, 57, -1, 57, 1, 2)) != -1) {
						// The touch grid covers only the visible rows, at most 6.
						final int gridRows = (this.itemCount >= 6) ? 6 : this.itemCount;
						this.blink.layoutGrid(1, idx, gridRows, listX, listY - 6, rowHeight, 30, 0, 0, 35);
						int bx = this.layout.getX(102, 23) - 20;
						int by = this.layout.getY(102, 23) - 20;
						final int buyId;
						// Buy and sell buttons are 40×40 boxes centred on frame 102, points 23 and
						// 24.
						if ((buyId = this.blink.addWidget(1, bx, by, 40, 40, 0, 3, 0, 66, 3, 66)) >= 0) {
							this.buyButtonId = buyId;
						}
						bx = this.layout.getX(102, 24) - 20;
						by = this.layout.getY(102, 24) - 20;
						final int sellId;
						if ((sellId = this.blink.addWidget(1, bx, by, 40, 40, 0, 5, 0, 67, 5, 67)) >= 0) {
							this.sellButtonId = sellId;
						}
						// The previous arrow exists only past index 0, and the next arrow only
						// before the last index. The same tests decide when tick clears their ids.
						if (this.scrollOffset + this.cursorRow > 0) {
							bx = this.layout.getX(102, 28) - 20;
							by = this.layout.getY(102, 28) - 20;
							final int arrowId;
							if ((arrowId = this.blink.addWidget(1, bx, by, 40, 40, 0, 1, 0, 64, 1, 64)) >= 0) {
								this.prevArrowId = arrowId;
							}
						}
						if (this.scrollOffset + this.cursorRow < this.itemCount - 1 && this.itemCount > 0) {
							bx = this.layout.getX(102, 29) - 20;
							by = this.layout.getY(102, 29) - 20;
							final int arrowId;
							if ((arrowId = this.blink.addWidget(1, bx, by, 40, 40, 0, 7, 0, 65, 7, 65)) >= 0) {
								this.nextArrowId = arrowId;
							}
						}
					}
					final int confirmId;
					// The confirm button is a fixed 100×35 box at (220, 160).
					if ((confirmId = this.blink.addWidget(1, 220, 160, 100, 35, 0, 4, 0, 68, 4, 68, 14, 2)) >= 0) {
						this.confirmButtonId = confirmId;
					}
				}
			}
		}
		// Everything below is drawn on top of frame 102.
		this.layout.drawFrame(102, 0, 0, 0);
		// The description and owned count below both describe the row under the cursor.
		final int itemIndex = this.itemIndexes[this.scrollOffset + this.cursorRow];
		Game.drawTabs(this.categoryOrder.length, this.category, 102, this.categoryOrder, -2, slotY - 6, colWidth, 30);
		if (this.scrollOffset + this.cursorRow > 0) {
			if (this.blink.isSelected(1, this.prevArrowId, 0)) {
				Game.icons.drawFrame(41, this.layout.getX(102, 28), this.layout.getY(102, 28), 0);
			} else {
				Game.icons.drawFrame(37, this.layout.getX(102, 28), this.layout.getY(102, 28), 0);
			}
		}
		if (this.scrollOffset + this.cursorRow < this.itemCount - 1 && this.itemCount > 0) {
			if (this.blink.isSelected(1, this.nextArrowId, 1)) {
				Game.icons.drawFrame(42, this.layout.getX(102, 29), this.layout.getY(102, 29), 0);
			} else {
				Game.icons.drawFrame(38, this.layout.getX(102, 29), this.layout.getY(102, 29), 0);
			}
		}
		if (this.itemCount > 0) {
			// Pressed buttons are drawn highlighted. Otherwise, while blink 14 is on, the button
			// flashes on a 20-tick cycle, highlighted for ticks 10 to 19. For example, timer 25
			// gives 5, so it is drawn plain.
			if (this.blink.isSelected(1, this.confirmButtonId, 4)) {
				Blink.draw(Game.graphics, 220, 166, 100, 35, true);
			}
			else
				if (!Blink.isOn(14) || Blink.timer % 20 < 10)
				{
					Blink.draw(Game.graphics, 220, 166, 100, 35, false);
			}
			else {
				Blink.draw(Game.graphics, 220, 166, 100, 35, true);
			}
			Game.text.drawLine(190, 270, 166, 0, 1);
		}
		// Draws up to six rows starting at scrollOffset and stops at the end of the list.
		for (int i = 0; i < 6; ++i) {
			final int row;
			if ((row = this.scrollOffset + i) >= this.itemCount) {
				break;
			}
			// The cursor row flashes in the same 20-tick cycle when blink 1 is on.
			if (i == this.cursorRow && (!Blink.isOn(1) || Blink.timer % 20 < 10)) {
				Blink.draw(Game.graphics, listX, listY + i * 35, rowHeight, 30, true);
			} else {
				Blink.draw(Game.graphics, listX, listY + i * 35, rowHeight, 30, false);
			}
			final char[] name = Game.equipment.getName(this.itemIndexes[row]);
			final int nameY = this.layout.getY(102, 6) + i * 35 + 20;
			final int icon = iconForItem(this.itemIndexes[row]);
			this.layout.drawFrame(icon, this.layout.getX(102, 6), nameY, 0);
			final int stock = Game.session.getEquipmentCount(this.itemIndexes[row]);
			final int shopPrice = Game.equipment.price(this.itemIndexes[row]);
			final int gold = Game.session.getGold();
			// Colour 4 marks rows that cannot be bought: 99 already held, or a unit price above
			// the current gold. This matches the limits tick enforces.
			final int color = (stock != 99 && shopPrice <= gold) ? 0 : 4;
			if (i == this.cursorRow) {
				Game.text.drawBlinkingChars(name, 0, name.length, this.layout.getX(102, 7), nameY, color, 0, 94, 18, 0);
			} else {
				Game.text.drawEllipsized(name, 0, name.length, this.layout.getX(102, 7), nameY, color, 0, 94);
			}
		}
		// The description is written into textBuffer, and its length bounds the scrolling draw.
		final int descriptionLength = Game.equipment.writeDescription(itemIndex, this.textBuffer);
		Game.text.drawScrolling(this.textBuffer, 0, descriptionLength, this.layout.getX(102, 16), this.layout.getY(102, 16), 5, 0, 200, 20);
		Game.text.drawLineAligned(194, this.layout.getX(102, 8), this.layout.getY(102, 8), 3, 0);
		Game.text.drawLineAligned(43, this.layout.getX(102, 8) + Game.text.measureText(194) + 1, this.layout.getY(102, 8), 3, 0);
		ByteReader.drawNumber(Game.session.getEquipmentCount(itemIndex), this.layout.getX(102, 9), this.layout.getY(102, 9), 2, 0, false);
		if (this.blink.isSelected(1, this.buyButtonId, 2)) {
			Game.icons.drawFrame(48, this.layout.getX(102, 23), this.layout.getY(102, 23), 0);
		} else {
			Game.icons.drawFrame(47, this.layout.getX(102, 23), this.layout.getY(102, 23), 0);
		}
		if (this.blink.isSelected(1, this.sellButtonId, 3)) {
			Game.icons.drawFrame(46, this.layout.getX(102, 24), this.layout.getY(102, 24), 0);
		} else {
			Game.icons.drawFrame(45, this.layout.getX(102, 24), this.layout.getY(102, 24), 0);
		}
		Game.text.drawLineAligned(197, this.layout.getX(102, 10), this.layout.getY(102, 10), 3, 0);
		Game.text.drawLineAligned(43, this.layout.getX(102, 10) + Game.text.measureText(197) + 1, this.layout.getY(102, 10), 3, 0);
		ByteReader.drawNumber(this.quantity, this.layout.getX(102, 11), this.layout.getY(102, 11), 2, 0, false);
		Game.text.drawLineAligned(198, this.layout.getX(102, 12), this.layout.getY(102, 12), 3, 0);
		Game.text.drawLineAligned(43, this.layout.getX(102, 12) + Game.text.measureText(198) + 1, this.layout.getY(102, 12), 3, 0);
		final int pricePrefix;
		final int priceLen = (pricePrefix = Game.text.copyLine(40, this.textBuffer, 0)) + ByteReader.writeNumber(Game.equipment.price(itemIndex) * this.quantity, 7, this.textBuffer, pricePrefix);
		final char[] priceChars = new String(this.textBuffer, 0, priceLen).toCharArray();
		Game.text.drawChars(priceChars, 0, priceChars.length, this.layout.getX(102, 13) + 60, this.layout.getY(102, 13), 0, 8);
		Game.text.drawLineAligned(196, this.layout.getX(102, 14), this.layout.getY(102, 14), 3, 0);
		Game.text.drawLineAligned(43, this.layout.getX(102, 14) + Game.text.measureText(196) + 1, this.layout.getY(102, 14), 3, 0);
		final int goldPrefix;
		// Gold is composed in the same buffer, which the price draw has already finished with.
		final int goldLen = (goldPrefix = Game.text.copyLine(40, this.textBuffer, 0)) + ByteReader.writeNumber(Game.session.getGold(), 7, this.textBuffer, goldPrefix);
		final char[] goldChars = new String(this.textBuffer, 0, goldLen).toCharArray();
		Game.text.drawChars(goldChars, 0, goldChars.length, this.layout.getX(102, 15) + 60, this.layout.getY(102, 15), 0, 8);
	}

	/**
	 * Draws the sell list on frame 102. Rows below playerRowCount come from playerItems and the
	 * rest from equipment. The side panel shows the owned count, quantity and sell total. Drawing
	 * can also zero quantity, which tick then reads.
	 */
	private void drawCategoryPanel() {
		final int tabsX = this.layout.getX(102, 17);
		final int tabsY = this.layout.getY(102, 17);
		// Four tabs share 350 pixels, 87 each after integer division.
		final int colWidth = 350 / this.tabIcons.length;
		final int rowX = this.layout.getX(102, 21);
		final int rowY = this.layout.getY(102, 21) + 20;
		final int rowHeight = this.layout.getWidth(103);
		// The same registration guard as the buy panel, so touches are live only while the list
		// itself is interactive.
		if ((Session.hintFlags & 0x2) != 0x0 || this.state == 0) {
			if (this.mode == 1 && this.state != 2 && this.state != 3) {
				this.blink.layoutRow(this.tabIcons.length, tabsX, tabsY - 6, colWidth, 30, colWidth, 59, 12);
				if (this.itemCount > 0) {
					int idx;
					if ((idx = this.blink.addWidget(1, 0, 0, 57, -1, 57, 1, 2)) != -1) {
						final int gridRows = (this.itemCount >= 6) ? 6 : this.itemCount;
						this.blink.layoutGrid(1, idx, gridRows, rowX, rowY - 6, rowHeight, 30, 0, 0, 35);
						int bx = this.layout.getX(102, 23) - 20;
						int by = this.layout.getY(102, 23) - 20;
						final int buyId;
						if ((buyId = this.blink.addWidget(1, bx, by, 40, 40, 0, 3, 0, 66, 3, 66)) >= 0) {
							this.buyButtonId = buyId;
						}
						bx = this.layout.getX(102, 24) - 20;
						by = this.layout.getY(102, 24) - 20;
						final int sellId;
						if ((sellId = this.blink.addWidget(1, bx, by, 40, 40, 0, 5, 0, 67, 5, 67)) >= 0) {
							this.sellButtonId = sellId;
						}
						if (this.scrollOffset + this.cursorRow > 0) {
							bx = this.layout.getX(102, 28) - 20;
							by = this.layout.getY(102, 28) - 20;
							final int arrowId;
							if ((arrowId = this.blink.addWidget(1, bx, by, 40, 40, 0, 1, 0, 64, 1, 64)) >= 0) {
								this.prevArrowId = arrowId;
							}
						}
						if (this.scrollOffset + this.cursorRow < this.itemCount - 1 && this.itemCount > 0) {
							bx = this.layout.getX(102, 29) - 20;
							by = this.layout.getY(102, 29) - 20;
							final int arrowId;
							if ((arrowId = this.blink.addWidget(1, bx, by, 40, 40, 0, 7, 0, 65, 7, 65)) >= 0) {
								this.nextArrowId = arrowId;
							}
						}
					}
					final int confirmId;
					if ((confirmId = this.blink.addWidget(1, 220, 160, 100, 35, 0, 4, 0, 68, 4, 68, 14, 2)) >= 0) {
						this.confirmButtonId = confirmId;
					}
				}
			}
		}
		this.layout.drawFrame(102, 0, 0, 0);
		int amount = 0;
		char[] name = null;
		final int item = this.itemIndexes[this.scrollOffset + this.cursorRow];
		// Tabs use tabIcons rather than categoryOrder, because sell mode wraps over four tabs.
		Game.drawTabs(this.tabIcons.length, this.category, 0, this.tabIcons, tabsX, tabsY - 6, colWidth, 30);
		if (this.itemCount == 0) {
			Game.text.drawLine(44, this.layout.getX(102, 7), this.layout.getY(102, 7), 0, 0);
		} else {
			if (this.scrollOffset + this.cursorRow > 0) {
				if (this.blink.isSelected(1, this.prevArrowId, 0)) {
					Game.icons.drawFrame(41, this.layout.getX(102, 28), this.layout.getY(102, 28), 0);
				} else {
					Game.icons.drawFrame(37, this.layout.getX(102, 28), this.layout.getY(102, 28), 0);
				}
			}
			if (this.scrollOffset + this.cursorRow < this.itemCount - 1 && this.itemCount > 0) {
				if (this.blink.isSelected(1, this.nextArrowId, 1)) {
					Game.icons.drawFrame(42, this.layout.getX(102, 29), this.layout.getY(102, 29), 0);
				} else {
					Game.icons.drawFrame(38, this.layout.getX(102, 29), this.layout.getY(102, 29), 0);
				}
			}
			if (this.itemCount > 0 || this.playerRowCount > 0) {
				if (this.blink.isSelected(1, this.confirmButtonId, 4)) {
					Blink.draw(Game.graphics, 220, 166, 100, 35, true);
				}
				else
					if (!Blink.isOn(14) || Blink.timer % 20 < 10)
					{
						Blink.draw(Game.graphics, 220, 166, 100, 35, false);
				}
				else {
					Blink.draw(Game.graphics, 220, 166, 100, 35, true);
				}
				Game.text.drawLine(191, 270, 166, 0, 1);
			}
			for (int i = 0; i < 6; ++i) {
				final int row;
				if ((row = this.scrollOffset + i) >= this.itemCount) {
					break;
				}
				final int nameY = this.layout.getY(102, 6) + i * 35 + 20;
				if (i == this.cursorRow && (!Blink.isOn(1) || Blink.timer % 20 < 10)) {
					Blink.draw(Game.graphics, rowX, rowY + i * 35, rowHeight, 30, true);
				} else {
					Blink.draw(Game.graphics, rowX, rowY + i * 35, rowHeight, 30, false);
				}
				// Player-item rows use icon 42, or 89 plus the bonus for flag-56 items with a
				// positive bonus. For example, bonus 2 gives icon 91.
				if (row < this.playerRowCount) {
					name = Game.playerItems.getName(this.itemIndexes[row]);
					int icon = 42;
					final int level;
					if (Game.playerItems.hasFlag(this.itemIndexes[row], 56) && (level = Game.playerItems.bonus(this.itemIndexes[row])) > 0) {
						icon = level + 89;
					}
					this.layout.drawFrame(icon, this.layout.getX(102, 6), nameY, 0);
				} else if (row < this.itemCount) {
					name = Game.equipment.getName(this.itemIndexes[row]);
					final int icon = iconForItem(this.itemIndexes[row]);
					this.layout.drawFrame(icon, this.layout.getX(102, 6), nameY, 0);
				}
				// Only the cursor row blinks. The others are cut off with an ellipsis at width 94.
				if (i == this.cursorRow) {
					Game.text.drawBlinkingChars(name, 0, name.length, this.layout.getX(102, 7), nameY, 0, 0, 94, 18, 0);
				} else {
					Game.text.drawEllipsized(name, 0, name.length, this.layout.getX(102, 7), nameY, 0, 0, 94);
				}
			}
		}
		// The description source follows the same player/equipment split as the rows.
		if (this.scrollOffset + this.cursorRow < this.playerRowCount) {
			final char[] description = Game.playerItems.getDescription(item);
			Game.text.drawBlinkingChars(description, 0, description.length, this.layout.getX(102, 16), this.layout.getY(102, 16), 5, 0, 200, 18, 1);
		} else if (this.scrollOffset + this.cursorRow < this.itemCount) {
			final int length = Game.equipment.writeDescription(item, this.textBuffer);
			Game.text.drawBlinkingChars(this.textBuffer, 0, length, this.layout.getX(102, 16), this.layout.getY(102, 16), 5, 0, 200, 18, 1);
		}
		Game.text.drawLineAligned(194, this.layout.getX(102, 8), this.layout.getY(102, 8), 3, 0);
		Game.text.drawLineAligned(43, this.layout.getX(102, 8) + Game.text.measureText(194) + 1, this.layout.getY(102, 8), 3, 0);
		if (this.scrollOffset + this.cursorRow < this.playerRowCount) {
			amount = Game.session.getPlayerCount(item);
		} else if (this.scrollOffset + this.cursorRow < this.itemCount) {
			amount = Game.session.getEquipmentCount(item);
		}
		// Drawing forces quantity to 0 when none of the selected item is owned, so tick's raise
		// check (quantity + 1 <= owned) cannot raise it.
		if (amount == 0) {
			this.quantity = 0;
		}
		ByteReader.drawNumber(amount, this.layout.getX(102, 9), this.layout.getY(102, 9), 2, 0, false);
		if (this.itemCount > 0 || this.playerRowCount > 0) {
			if (this.blink.isSelected(1, this.buyButtonId, 2)) {
				Game.icons.drawFrame(48, this.layout.getX(102, 23), this.layout.getY(102, 23), 0);
			} else {
				Game.icons.drawFrame(47, this.layout.getX(102, 23), this.layout.getY(102, 23), 0);
			}
			if (this.blink.isSelected(1, this.sellButtonId, 3)) {
				Game.icons.drawFrame(46, this.layout.getX(102, 24), this.layout.getY(102, 24), 0);
			} else {
				Game.icons.drawFrame(45, this.layout.getX(102, 24), this.layout.getY(102, 24), 0);
			}
		}
		Game.text.drawLineAligned(199, this.layout.getX(102, 10), this.layout.getY(102, 10), 3, 0);
		Game.text.drawLineAligned(43, this.layout.getX(102, 10) + Game.text.measureText(199) + 1, this.layout.getY(102, 10), 3, 0);
		ByteReader.drawNumber(this.quantity, this.layout.getX(102, 11), this.layout.getY(102, 11), 2, 0, false);
		Game.text.drawLineAligned(200, this.layout.getX(102, 12), this.layout.getY(102, 12), 3, 0);
		Game.text.drawLineAligned(43, this.layout.getX(102, 12) + Game.text.measureText(200) + 1, this.layout.getY(102, 12), 3, 0);
		// amount switches from the owned count to the sell total: sell price × quantity.
		if (this.scrollOffset + this.cursorRow < this.playerRowCount) {
			amount = Game.playerItems.sellPrice(item) * this.quantity;
		}
		else
			if (this.scrollOffset + this.cursorRow < this.itemCount)
			{
				amount = Game.equipment.sellPrice(item) * this.quantity;
		}
		final int pricePrefix;
		// The sell total is written after the line-40 prefix as up to 7 digits.
		final int priceLen = (pricePrefix = Game.text.copyLine(40, this.textBuffer, 0)) + ByteReader.writeNumber(amount, 7, this.textBuffer, pricePrefix);
		final char[] priceChars = new String(this.textBuffer, 0, priceLen).toCharArray();
		Game.text.drawChars(priceChars, 0, priceChars.length, this.layout.getX(102, 13) + 60, this.layout.getY(102, 13), 0, 8);
		Game.text.drawLineAligned(196, this.layout.getX(102, 14), this.layout.getY(102, 14), 3, 0);
		Game.text.drawLineAligned(43, this.layout.getX(102, 14) + Game.text.measureText(196) + 1, this.layout.getY(102, 14), 3, 0);
		final int goldPrefix;
		final int goldLen = (goldPrefix = Game.text.copyLine(40, this.textBuffer, 0)) + ByteReader.writeNumber(Game.session.getGold(), 7, this.textBuffer, goldPrefix);
		final char[] goldChars = new String(this.textBuffer, 0, goldLen).toCharArray();
		Game.text.drawChars(goldChars, 0, goldChars.length, this.layout.getX(102, 15) + 60, this.layout.getY(102, 15), 0, 8);
	}

	/**
	 * Returns false as soon as a listed component has a player count of 0. An item with no
	 * components passes. It reads whatever the last readComponents call left in componentIds and
	 * componentCount.
	 */
	private boolean allComponentsAffordable() {
		for (int i = 0; i < this.componentCount; ++i) {
			if (Game.session.getPlayerCount(this.componentIds[i] & 0xFF) == 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Draws the side-0 trade list on frame 70. Each row's components are read to colour it, and
	 * the confirm button appears only when the cursor row can be crafted. The panel lists the
	 * cursor item's components with owned counts and its description.
	 */
	private void drawNegotiationA() {
		final int listX = this.layout.getX(70, 11);
		final int listY = this.layout.getY(70, 11);
		final int rowHeight = this.layout.getWidth(58);
		// Widgets are registered only for side-0 trade mode in the list state, and only when the
		// hint has been dismissed.
		if ((Session.hintFlags & 0x2) != 0x0 || this.state == 0) {
			if (this.mode == 2 && this.side == 0 && this.state != 2 && this.state != 3) {
				if (this.itemCount > 0) {
					int idx;
					if ((idx = this.blink.addWidget(1, 0, 0, 57, -1, 57, 1, 2)) != -1) {
						final int gridRows = (this.itemCount >= 6) ? 6 : this.itemCount;
						this.blink.layoutGrid(1, idx, gridRows, listX, listY - 6, rowHeight, 30, 0, 0, 35);
						if (this.scrollOffset + this.cursorRow > 0) {
							int bx = this.layout.getX(70, 18) - 20;
							int by = this.layout.getY(70, 18) - 20;
							final int arrowId;
							if ((arrowId = this.blink.addWidget(1, bx, by, 40, 40, 0, 1, 0, 64, 1, 64)) >= 0) {
								this.prevArrowId = arrowId;
							}
						}
						if (this.scrollOffset + this.cursorRow < this.itemCount - 1 && this.itemCount > 0) {
							int bx = this.layout.getX(70, 19) - 20;
							int by = this.layout.getY(70, 19) - 20;
							final int arrowId;
							if ((arrowId = this.blink.addWidget(1, bx, by, 40, 40, 0, 7, 0, 65, 7, 65)) >= 0) {
								this.nextArrowId = arrowId;
							}
						}
					}
					final int confirmId;
					if ((confirmId = this.blink.addWidget(1, 220, 160, 100, 35, 0, 4, 0, 68, 4, 68, 1, 2)) >= 0) {
						this.confirmButtonId = confirmId;
					}
				}
			}
		}
		this.layout.drawFrame(70, 0, 0, 0);
		final int itemIndex = this.itemIndexes[this.scrollOffset + this.cursorRow];
		if (this.itemCount == 0) {
			Game.text.drawLine(44, this.layout.getX(70, 1), this.layout.getY(70, 1), 0, 0);
		} else {
			if (this.scrollOffset + this.cursorRow > 0) {
				if (this.blink.isSelected(1, this.prevArrowId, 0)) {
					Game.icons.drawFrame(41, this.layout.getX(70, 18), this.layout.getY(70, 18), 0);
				} else {
					Game.icons.drawFrame(37, this.layout.getX(70, 18), this.layout.getY(70, 18), 0);
				}
			}
			if (this.scrollOffset + this.cursorRow < this.itemCount - 1 && this.itemCount > 0) {
				if (this.blink.isSelected(1, this.nextArrowId, 1)) {
					Game.icons.drawFrame(42, this.layout.getX(70, 19), this.layout.getY(70, 19), 0);
				} else {
					Game.icons.drawFrame(38, this.layout.getX(70, 19), this.layout.getY(70, 19), 0);
				}
			}
			// Set when the cursor row passes allComponentsAffordable, and used to show or hide the
			// confirm button.
			boolean cursorAffordable = false;
			for (int i = 0; i < 6; ++i) {
				final int row;
				if ((row = this.scrollOffset + i) >= this.itemCount) {
					break;
				}
				final char[] name = Game.playerItems.getName(this.itemIndexes[row]);
				final int nameY = this.layout.getY(70, 0) + i * 35;
				if (i == this.cursorRow && (!Blink.isOn(1) || Blink.timer % 20 < 10)) {
					Blink.draw(Game.graphics, listX, listY + i * 35, rowHeight, 30, true);
				} else {
					Blink.draw(Game.graphics, listX, listY + i * 35, rowHeight, 30, false);
				}
				this.layout.drawFrame(42, this.layout.getX(70, 0), nameY, 0);
				// This per-row read overwrites componentCount and componentIds, so after the loop
				// they describe the last visible row.
				this.componentCount = Game.playerItems.readComponents(this.itemIndexes[row], this.componentIds);
				// Colour 4 marks rows missing at least one component.
				final int color = this.allComponentsAffordable() ? 0 : 4;
				if (i == this.cursorRow) {
					if (color == 0) {
						cursorAffordable = true;
					}
					Game.text.drawBlinkingChars(name, 0, name.length, this.layout.getX(70, 1), nameY, color, 0, 94, 18, 0);
				} else {
					Game.text.drawEllipsized(name, 0, name.length, this.layout.getX(70, 1), nameY, color, 0, 94);
				}
			}
			if (this.itemCount > 0) {
				// The confirm button needs both a registered id and an affordable cursor row.
				if (this.confirmButtonId > -1 && cursorAffordable) {
					if (this.blink.isSelected(1, this.confirmButtonId, 4)) {
						Blink.draw(Game.graphics, 220, 166, 100, 35, true);
					}
					else
						if (!Blink.isOn(14) || Blink.timer % 20 < 10)
						{
							Blink.draw(Game.graphics, 220, 166, 100, 35, false);
					}
					else {
						Blink.draw(Game.graphics, 220, 166, 100, 35, true);
					}
					Game.text.drawLine(346, 270, 166, 0, 1);
				}
			}
		}
		// The component panel is drawn only when the cursor index lies inside the list.
		if (this.scrollOffset + this.cursorRow < this.itemCount) {
			Game.text.copyLine(53, this.textBuffer, 0);
			// Components are read again for the cursor item, because the row loop left the last
			// row's set behind.
			this.componentCount = Game.playerItems.readComponents(itemIndex, this.componentIds);
			Game.text.drawLineAligned(206, this.layout.getX(70, 2), this.layout.getY(70, 2), 3, 0);
			Game.text.drawLineAligned(43, this.layout.getX(70, 2) + Game.text.measureText(206) + 1, this.layout.getY(70, 2), 3, 0);
			final int countX = this.layout.getX(70, 15) + 25;
			final int width = Game.text.measureText(195);
			Game.text.drawLineAligned(195, countX, this.layout.getY(70, 2), 3, 1);
			Game.text.drawLineAligned(43, countX + width / 2 + 1, this.layout.getY(70, 2), 3, 0);
			// One line per component, 22 pixels apart, with the owned count written as up to 2
			// digits in the count column. Colour 4 marks components with none owned.
			for (int i = 0; i < this.componentCount; ++i) {
				final char[] componentName = Game.playerItems.getName(this.componentIds[i] & 0xFF);
				final int owned = Game.session.getPlayerCount(this.componentIds[i] & 0xFF);
				final int color = (owned == 0) ? 4 : 0;
				Game.text.drawBlinkingChars(componentName, 0, componentName.length, this.layout.getX(70, 4), this.layout.getY(70, 4) + i * 22, color, 0, 94, 18, i + 2);
				final int length = ByteReader.writeNumber(owned, 2, this.textBuffer, 0);
				Game.text.drawChars(this.textBuffer, 0, length, countX, this.layout.getY(70, 16) + i * 22, 0, 1);
			}
			final char[] description = Game.playerItems.getDescription(itemIndex);
			Game.text.drawBlinkingChars(description, 0, description.length, this.layout.getX(70, 10), this.layout.getY(70, 10), 5, 0, 200, 18, 1);
		}
	}

	/**
	 * Draws the side-1 trade list: six equipment tabs, rows coloured by component availability,
	 * and a panel with components, price, gold and description. It mirrors drawNegotiationA with
	 * frame 102 positions.
	 */
	private void drawNegotiationB() {
		final int tabsX = this.layout.getX(102, 0);
		final int tabsY = this.layout.getY(102, 0);
		// Six tabs share 350 pixels, 58 each.
		final int colWidth = 350 / this.categoryOrder.length;
		final int listX = this.layout.getX(102, 21);
		final int listY = this.layout.getY(102, 21) + 20;
		final int rowHeight = this.layout.getWidth(58);
		if ((Session.hintFlags & 0x2) != 0x0 || this.state == 0) {
			if (this.mode == 2 && this.side == 1 && this.state != 2 && this.state != 3) {
				this.blink.layoutRow(this.categoryOrder.length, tabsX, tabsY - 6, colWidth, 30, colWidth, 59, 12);
				if (this.itemCount > 0) {
					int idx;
					if ((idx = this.blink.addWidget(1, 0, 0, 57, -1, 57, 1, 2)) != -1) {
						// The touch grid covers min(itemCount, 6) rows.
						if (this.itemCount <= 6) {
							this.blink.layoutGrid(1, idx, this.itemCount, listX, listY - 6, rowHeight, 30, 0, 0, 35);
						} else {
							this.blink.layoutGrid(1, idx, 6, listX, listY - 6, rowHeight, 30, 0, 0, 35);
						}
						if (this.scrollOffset + this.cursorRow > 0) {
							int bx = this.layout.getX(102, 28) - 20;
							int by = this.layout.getY(102, 28) - 20;
							final int arrowId;
							if ((arrowId = this.blink.addWidget(1, bx, by, 40, 40, 0, 1, 0, 64, 1, 64)) >= 0) {
								this.prevArrowId = arrowId;
							}
						}
						if (this.scrollOffset + this.cursorRow < this.itemCount - 1 && this.itemCount > 0) {
							int bx = this.layout.getX(102, 29) - 20;
							int by = this.layout.getY(102, 29) - 20;
							final int arrowId;
							if ((arrowId = this.blink.addWidget(1, bx, by, 40, 40, 0, 7, 0, 65, 7, 65)) >= 0) {
								this.nextArrowId = arrowId;
							}
						}
					}
					final int confirmId;
					if ((confirmId = this.blink.addWidget(1, 220, 160, 100, 35, 0, 4, 0, 68, 4, 68, 1, 2)) >= 0) {
						this.confirmButtonId = confirmId;
					}
				}
			}
		}
		this.layout.drawFrame(102, 0, 0, 0);
		final int itemIndex = this.itemIndexes[this.scrollOffset + this.cursorRow];
		Game.drawTabs(this.categoryOrder.length, this.category, 102, this.categoryOrder, tabsX, tabsY - 6, colWidth, 30);
		if (this.itemCount == 0) {
			Game.text.drawLine(44, this.layout.getX(102, 7), this.layout.getY(102, 7), 0, 0);
		} else {
			// As in drawNegotiationA, the row loop overwrites the component fields and records
			// whether the cursor row is affordable.
			boolean cursorAffordable = false;
			for (int i = 0; i < 6; ++i) {
				final int row;
				if ((row = this.scrollOffset + i) >= this.itemCount) {
					break;
				}
				final char[] name = Game.equipment.getName(this.itemIndexes[row]);
				final int nameY = this.layout.getY(102, 6) + i * 35 + 20;
				if (i == this.cursorRow && (!Blink.isOn(14) || Blink.timer % 20 < 10)) {
					Blink.draw(Game.graphics, listX, listY + i * 35, rowHeight, 30, true);
				} else {
					Blink.draw(Game.graphics, listX, listY + i * 35, rowHeight, 30, false);
				}
				final int icon = iconForItem(this.itemIndexes[row]);
				this.layout.drawFrame(icon, this.layout.getX(102, 6), nameY, 0);
				this.componentCount = Game.equipment.readComponents(this.itemIndexes[row], this.componentIds);
				final int color = this.allComponentsAffordable() ? 0 : 4;
				if (i == this.cursorRow) {
					if (color == 0) {
						cursorAffordable = true;
					}
					Game.text.drawBlinkingChars(name, 0, name.length, this.layout.getX(102, 7), nameY, color, 0, 94, 18, 0);
				} else {
					Game.text.drawEllipsized(name, 0, name.length, this.layout.getX(102, 7), nameY, color, 0, 94);
				}
			}
			if (this.scrollOffset + this.cursorRow > 0) {
				if (this.blink.isSelected(1, this.prevArrowId, 0)) {
					Game.icons.drawFrame(41, this.layout.getX(102, 28), this.layout.getY(102, 28), 0);
				} else {
					Game.icons.drawFrame(37, this.layout.getX(102, 28), this.layout.getY(102, 28), 0);
				}
			}
			if (this.scrollOffset + this.cursorRow < this.itemCount - 1 && this.itemCount > 0) {
				if (this.blink.isSelected(1, this.nextArrowId, 1)) {
					Game.icons.drawFrame(42, this.layout.getX(102, 29), this.layout.getY(102, 29), 0);
				} else {
					Game.icons.drawFrame(38, this.layout.getX(102, 29), this.layout.getY(102, 29), 0);
				}
			}
			// The confirm button is shown only for an affordable cursor row, and only once its
			// widget id is registered.
			if (this.itemCount > 0 && this.confirmButtonId > -1 && cursorAffordable) {
				if (this.blink.isSelected(1, this.confirmButtonId, 4)) {
					Blink.draw(Game.graphics, 220, 166, 100, 35, true);
				} else if (Blink.isOn(1) && Blink.timer % 20 >= 10) {
					Blink.draw(Game.graphics, 220, 166, 100, 35, true);
				} else {
					Blink.draw(Game.graphics, 220, 166, 100, 35, false);
				}
				Game.text.drawLine(49, 270, 166, 0, 1);
			}
		}
		// Components are read again for the cursor item, as the row loop left the last row's set
		// in place.
		if (this.scrollOffset + this.cursorRow < this.itemCount) {
			Game.text.copyLine(53, this.textBuffer, 0);
			// The component panel shares frame 102 with the buy layout: names at point 10 and
			// counts in the point-25 column, 22 pixels apart.
			this.componentCount = Game.equipment.readComponents(itemIndex, this.componentIds);
			Game.text.drawLineAligned(206, this.layout.getX(102, 8), this.layout.getY(102, 8), 3, 0);
			Game.text.drawLineAligned(43, this.layout.getX(102, 8) + Game.text.measureText(206) + 1, this.layout.getY(102, 8), 3, 0);
			final int countX = this.layout.getX(102, 25);
			final int width = Game.text.measureText(195);
			Game.text.drawLineAligned(195, countX, this.layout.getY(102, 8), 3, 1);
			Game.text.drawLineAligned(43, countX + width / 2 + 1, this.layout.getY(102, 8), 3, 0);
			for (int i = 0; i < this.componentCount; ++i) {
				final char[] componentName = Game.playerItems.getName(this.componentIds[i] & 0xFF);
				final int owned = Game.session.getPlayerCount(this.componentIds[i] & 0xFF);
				final int color = (owned == 0) ? 4 : 0;
				Game.text.drawBlinkingChars(componentName, 0, componentName.length, this.layout.getX(102, 10), this.layout.getY(102, 10) + i * 22, color, 0, 94, 18, i + 2);
				final int length = ByteReader.writeNumber(owned, 2, this.textBuffer, 0);
				Game.text.drawChars(this.textBuffer, 0, length, countX, this.layout.getY(102, 26) + i * 22, 0, 1);
			}
			Game.text.drawLineAligned(201, this.layout.getX(102, 12), this.layout.getY(102, 12), 3, 0);
			Game.text.drawLineAligned(43, this.layout.getX(102, 12) + Game.text.measureText(201) + 1, this.layout.getY(102, 12), 3, 0);
			final int pricePrefix;
			final int priceLen = (pricePrefix = Game.text.copyLine(40, this.textBuffer, 0)) + ByteReader.writeNumber(Game.equipment.price(itemIndex), 7, this.textBuffer, pricePrefix);
			Game.text.drawChars(this.textBuffer, 0, priceLen, this.layout.getX(102, 13) + 60, this.layout.getY(102, 13), 0, 8);
			Game.text.drawLineAligned(196, this.layout.getX(102, 14), this.layout.getY(102, 14), 3, 0);
			Game.text.drawLineAligned(43, this.layout.getX(102, 14) + Game.text.measureText(196) + 1, this.layout.getY(102, 14), 3, 0);
			final int goldPrefix;
			final int goldLen = (goldPrefix = Game.text.copyLine(40, this.textBuffer, 0)) + ByteReader.writeNumber(Game.session.getGold(), 7, this.textBuffer, goldPrefix);
			final char[] goldChars = new String(this.textBuffer, 0, goldLen).toCharArray();
			Game.text.drawChars(goldChars, 0, goldChars.length, this.layout.getX(102, 15) + 60, this.layout.getY(102, 15), 0, 8);
			final int descriptionLength = Game.equipment.writeDescription(itemIndex, this.textBuffer);
			Game.text.drawBlinkingChars(this.textBuffer, 0, descriptionLength, this.layout.getX(102, 16), this.layout.getY(102, 16), 5, 0, 200, 18, 1);
		}
	}

	/**
	 * Draws the result popup on frame 68. The message depends on mode, side, stateArg and, for
	 * upgrades, stage. In every case the blink widgets are reset and the back sprite is drawn at
	 * point 5.
	 */
	private void drawConfirmPopup() {
		this.layout.drawFrame(68, 0, 0, 0);
		// Buy mode only reaches state 3 when the total exceeds gold, so it always shows message
		// 207.
		if (this.mode != 0) {
			if (this.mode == 2) {
				if (this.side == 0) {
					final char[] name = Game.playerItems.getName(this.pendingItem);
					System.arraycopy(name, 0, this.textBuffer, 0, name.length);
					final int nameLength = name.length;
					this.drawMessage(this.textBuffer, nameLength, 1, 212, -1, -1, 0);
				} else if (this.side == 1) {
					// stateArg 1 marks a side-1 trade refused for lack of gold. Any other value
					// follows a completed craft and shows the item's name.
					if (this.stateArg != 1) {
						final char[] name = Game.equipment.getName(this.pendingItem);
						System.arraycopy(name, 0, this.textBuffer, 0, name.length);
						final int nameLength = name.length;
						Game.text.drawLineAligned(215, 180, 238, 0, 1);
						Game.text.drawChars(this.textBuffer, 0, nameLength, 180, 270, 0, 1);
					} else {
						this.showMessage(207, 0);
					}
				}
			} else if (this.mode == 3) {
				// Stage 0 means the upgrade was paid. Stage 1 means gold was short and shows
				// message 207.
				if (this.stage == 0) {
					int lineId;
					if (this.side == 0) {
						lineId = 219;
					} else {
						lineId = 217;
					}
					Game.text.drawLine(lineId, this.layout.getX(68, 1), this.layout.getY(68, 1) + 20, 0, 1);
					final int width1 = Game.text.measureLine(221);
					final int width2 = Game.text.measureLine(222);
					Game.text.drawLine(221, this.layout.getX(68, 2) - (width1 + width2) / 2, this.layout.getY(68, 2) + 20, 0, 4);
					Game.text.drawLine(222, this.layout.getX(68, 2) - (width1 + width2) / 2 + width1, this.layout.getY(68, 2) + 20, 0, 4);
				} else {
					this.showMessage(207, 0);
				}
			}
		} else {
			this.showMessage(207, 0);
		}
		// Clears the widgets here, so list widgets from earlier frames do not stay live under the
		// popup.
		this.blink.reset();
		this.backSprite.setPosition(330, this.layout.getY(68, 5));
		this.backSprite.draw(Game.graphics);
	}

	/**
	 * Only valid in modes 0 and 1. Any other mode leaves name null.
	 */
	private void drawDetailPanel() {
		// Registers a two-row touch grid on the slot icons, 43 pixels apart, matching the rows
		// drawSlots draws and the stage values tick uses.
		int idx;
		if ((idx = this.blink.addWidget(1, 0, 0, 58, 4, 58)) != -1) {
			final int x = this.layout.getX(68, 4) - Game.icons.getWidth(4) / 2;
			final int y = this.layout.getY(68, 4);
			final int w = Game.icons.getWidth(4);
			final int hgt = Game.icons.getHeight(4);
			this.blink.layoutGrid(1, idx, 2, x, y, w, hgt, 0, 0, 43);
		}
		char[] name = null;
		final int item = this.itemIndexes[this.scrollOffset + this.cursorRow];
		// Draws frame 68 and both slot icons, with the stage row highlighted.
		this.drawSlots(4);
		if (this.mode == 0) {
			if (this.side == 0) {
				name = Game.playerItems.getName(item);
			} else if (this.side == 1) {
				name = Game.equipment.getName(item);
			}
		} else if (this.mode == 1) {
			if (this.scrollOffset + this.cursorRow < this.playerRowCount) {
				name = Game.playerItems.getName(item);
			} else if (this.scrollOffset + this.cursorRow < this.itemCount) {
				name = Game.equipment.getName(item);
			}
		}
		System.arraycopy(name, 0, this.textBuffer, 0, name.length);
		final int nameEnd = name.length;
		final int countStart = nameEnd + Game.text.copyLine(203, this.textBuffer, nameEnd);
		final int countEnd = countStart + ByteReader.writeNumber(this.quantity, 2, this.textBuffer, countStart);
		// holds the line id first and is reused for the total price below
		int value = (this.mode == 0) ? 204 : 205;
		final int lineEnd = countEnd + Game.text.copyLine(value, this.textBuffer, countEnd);
		Game.text.drawChars(this.textBuffer, 0, lineEnd, this.layout.getX(68, 1), this.layout.getY(68, 1), 0, 1);
		int goldLen = 0;
		goldLen += Game.text.copyLine(196, this.textBuffer, goldLen);
		goldLen += Game.text.copyLine(43, this.textBuffer, goldLen);
		goldLen += Game.text.copyLine(40, this.textBuffer, goldLen);
		goldLen += ByteReader.writeNumber(Game.session.getGold(), 7, this.textBuffer, goldLen);
		Game.text.drawChars(this.textBuffer, 0, goldLen, this.layout.getX(68, 2), this.layout.getY(68, 2), 0, 1);
		int priceLen = 0;
		if (this.mode == 0) {
			priceLen += Game.text.copyLine(198, this.textBuffer, priceLen);
		} else if (this.mode == 1) {
			priceLen += Game.text.copyLine(200, this.textBuffer, priceLen);
		}
		priceLen += Game.text.copyLine(43, this.textBuffer, priceLen);
		// value now holds the total. Example: buying at 120 with quantity 3 gives 360, and selling
		// a player-table row uses its sell price instead.
		if (this.mode == 0) {
			if (this.side == 0) {
				value = Game.playerItems.price(item) * this.quantity;
			}
			else
				if (this.side == 1)
				{
					value = Game.equipment.price(item) * this.quantity;
			}
		}
		else
			if (this.mode == 1)
			{
				if (this.scrollOffset + this.cursorRow < this.playerRowCount)
				{
					value = Game.playerItems.sellPrice(item) * this.quantity;
				}
				else
					if (this.scrollOffset + this.cursorRow < this.itemCount)
					{
						value = Game.equipment.sellPrice(item) * this.quantity;
					}
			}
		priceLen += Game.text.copyLine(40, this.textBuffer, priceLen);
		priceLen += ByteReader.writeNumber(value, 7, this.textBuffer, priceLen);
		// Drawn 10 pixels above point 3.
		Game.text.drawChars(this.textBuffer, 0, priceLen, this.layout.getX(68, 3), this.layout.getY(68, 3) - 10, 0, 1);
		Game.text.drawLine(49, this.layout.getX(68, 4), this.layout.getY(68, 4) + Game.icons.getHeight(4) / 3, 0, 1);
		Game.text.drawLine(50, this.layout.getX(68, 4), this.layout.getY(68, 4) + Game.icons.getHeight(4) / 3 + 43, 0, 1);
	}

	private void drawTransactionPanel() {
		int idx;
		// Registers the two-row touch grid only while in upgrade mode and state 2.
		if (this.mode == 3 && this.state == 2 && (idx = this.blink.addWidget(1, 0, 0, 58, 4, 58, 4, 2)) != -1) {
			final int x = this.layout.getX(68, 4) - Game.icons.getWidth(4) / 2;
			final int y = this.layout.getY(68, 4);
			final int w = Game.icons.getWidth(4);
			final int hgt = Game.icons.getHeight(4);
			this.blink.layoutGrid(1, idx, 2, x, y, w, hgt, 0, 0, 43);
		}
		this.layout.drawFrame(68, 0, 0, 0);
		// Draws the same slot icons as drawSlots, 43 pixels apart, with icon 5 over the stage row
		// while not in the blink's off phase.
		for (int i = 0; i < 2; ++i) {
			Game.icons.drawFrame(4, this.layout.getX(68, 4) - Game.icons.getWidth(4) / 2, this.layout.getY(68, 4) + i * 43, 0);
		}
		if (!Blink.isOn(4) || Blink.timer % 20 < 10) {
			Game.icons.drawFrame(5, this.layout.getX(68, 4) - Game.icons.getWidth(5) / 2, this.layout.getY(68, 4) + this.stage * 43, 0);
		} else {
			Game.icons.drawFrame(4, this.layout.getX(68, 4) - Game.icons.getWidth(4) / 2, this.layout.getY(68, 4) + this.stage * 43, 0);
		}
		final int lineId;
		final int cost;
		if (this.side == 0) {
			lineId = 218;
			cost = TradeScreen.priceTiers[Game.session.getPlayerTier()];
		} else {
			lineId = 216;
			cost = TradeScreen.priceTiers[Game.session.getShopTier()];
		}
		int length = Game.text.copyLine(lineId, this.textBuffer, 0);
		length += Game.text.copyLine(40, this.textBuffer, length);
		length += ByteReader.writeNumber(cost, 4, this.textBuffer, length);
		Game.text.drawChars(this.textBuffer, 0, length, 180, this.layout.getY(68, 2) - 10, 0, 1);
		Game.text.drawLine(220, 180, this.layout.getY(68, 2) - 10 + 22, 0, 1);
		this.cursorSprite.setPosition(this.layout.getX(68, 15) - this.layout.getWidth(58) / 4, this.layout.getY(68, 15) + this.stage * 43);
		Game.text.drawLine(49, this.layout.getX(68, 4), this.layout.getY(68, 4) + Game.icons.getHeight(4) / 3, 0, 1);
		Game.text.drawLine(50, this.layout.getX(68, 4), this.layout.getY(68, 4) + Game.icons.getHeight(4) / 3 + 43, 0, 1);
	}

	/**
	 * Draws the current state. The main menu draws its rows directly. The other states draw the
	 * mode's list, the stat comparison column and then any prompt or popup. The cursor sprite and
	 * the hint bubble go last, and dirty is cleared.
	 */
	public final void render() {
		switch (this.state) {
		case 0: {
			// Menu rows start 8 pixels below frame 68, point 1, and are centred on that point by
			// half the frame-58 width.
			final int rowY = this.layout.getY(68, 1) + 8;
			final int rowX = this.layout.getX(68, 1) - this.layout.getWidth(58) / 2;
			final int colWidth = this.layout.getWidth(58);
			this.layout.drawFrame(68, 0, 0, 0);
			// Premium adds a fourth row, the same limit tick uses for selection.
			final int rows = this.premium ? 4 : 3;
			int idx;
			if ((idx = this.blink.addWidget(1, 4, 0, 56, 4, 56, 1, 2)) != -1) {
				this.blink.layoutGrid(1, idx, rows, rowX, rowY - 6, colWidth, 30, 0, 0, 35);
			}
			// Row 3 is refused under the same tests tick uses, so a row drawn refused cannot be
			// entered.
			for (int row = 0; row < rows; ++row) {
				boolean refused = false;
				if (row == 3) {
					if (this.side == 0) {
						if (Game.session.isItemShopAtTop()) {
							refused = true;
						}
					} else if (Game.session.isEquipmentShopAtTop()) {
						refused = true;
					}
				}
				// The selected row flashes on the 20-tick cycle while blink 1 is on. A refused row
				// is always drawn with the 8947848 colour argument and never highlighted.
				if (row == this.selection) {
					if ((Blink.isOn(1) && Blink.timer % 20 >= 10) || refused) {
						if (refused) {
							Blink.draw(Game.graphics, rowX, rowY + row * 35, colWidth, 30, -1, 8947848, -1, false);
						} else {
							Blink.draw(Game.graphics, rowX, rowY + row * 35, colWidth, 30, false);
						}
					} else {
						Blink.draw(Game.graphics, rowX, rowY + row * 35, colWidth, 30, true);
					}
				} else if (refused) {
					Blink.draw(Game.graphics, rowX, rowY + row * 35, colWidth, 30, -1, 8947848, -1, false);
				} else {
					Blink.draw(Game.graphics, rowX, rowY + row * 35, colWidth, 30, false);
				}
				Game.text.drawLine(row + 190, this.layout.getX(68, 1), rowY + row * 35, refused ? 4 : 0, 1);
			}
			break;
		}
		default: {
			// Outside the main menu the whole map area is invalidated every frame.
			MapView.instance.invalidate(MapView.screenBounds);
			switch (this.mode) {
			case 0: {
				// The side-0 buy list is drawn inline on frame 70, using the same widget steps and
				// field order as drawBuyPanel but with playerItems data.
				if (this.side == 0) {
					final int colX = this.layout.getX(70, 11);
					final int rowY = this.layout.getY(70, 11);
					final int colWidth = this.layout.getWidth(58);
					// The same guard as the other panels. The mode test repeats the enclosing
					// case.
					if ((Session.hintFlags & 0x2) != 0x0 || this.state == 0) {
						if (this.mode == 0 && this.state != 2 && this.state != 3) {
							if (this.itemCount > 0) {
								int idx;
								if ((idx = this.blink.addWidget(1, 0, 0, 57, -1, 57, 1, 2)) != -1) {
									final int gridRows = (this.itemCount >= 6) ? 6 : this.itemCount;
									this.blink.layoutGrid(1, idx, gridRows, colX, rowY - 6, colWidth, 30, 0, 0, 35);
									int bx = this.layout.getX(70, 13) - 20;
									int by = this.layout.getY(70, 13) - 20;
									final int buyId;
									if ((buyId = this.blink.addWidget(1, bx, by, 40, 40, 0, 3, 0, 66, 3, 66)) >= 0) {
										this.buyButtonId = buyId;
									}
									bx = this.layout.getX(70, 14) - 20;
									by = this.layout.getY(70, 14) - 20;
									final int sellId;
									if ((sellId = this.blink.addWidget(1, bx, by, 40, 40, 0, 5, 0, 67, 5, 67)) >= 0) {
										this.sellButtonId = sellId;
									}
									if (this.scrollOffset + this.cursorRow > 0) {
										bx = this.layout.getX(70, 18) - 20;
										by = this.layout.getY(70, 18) - 20;
										final int arrowId;
										if ((arrowId = this.blink.addWidget(1, bx, by, 40, 40, 0, 1, 0, 64, 1, 64)) >= 0) {
											this.prevArrowId = arrowId;
										}
									}
									if (this.scrollOffset + this.cursorRow < this.itemCount - 1 && this.itemCount > 0) {
										bx = this.layout.getX(70, 19) - 20;
										by = this.layout.getY(70, 19) - 20;
										final int arrowId;
										if ((arrowId = this.blink.addWidget(1, bx, by, 40, 40, 0, 7, 0, 65, 7, 65)) >= 0) {
											this.nextArrowId = arrowId;
										}
									}
								}
								final int confirmId;
								if ((confirmId = this.blink.addWidget(1, 220, 160, 100, 35, 0, 4, 0, 68, 4, 68, 14, 2)) >= 0) {
									this.confirmButtonId = confirmId;
								}
							}
						}
					}
					this.layout.drawFrame(70, 0, 0, 0);
					final int itemIndex = this.itemIndexes[this.scrollOffset + this.cursorRow];
					if (this.scrollOffset + this.cursorRow > 0) {
						if (this.blink.isSelected(1, this.prevArrowId, 0)) {
							Game.icons.drawFrame(41, this.layout.getX(70, 18), this.layout.getY(70, 18), 0);
						} else {
							Game.icons.drawFrame(37, this.layout.getX(70, 18), this.layout.getY(70, 18), 0);
						}
					}
					if (this.scrollOffset + this.cursorRow < this.itemCount - 1 && this.itemCount > 0) {
						if (this.blink.isSelected(1, this.nextArrowId, 1)) {
							Game.icons.drawFrame(42, this.layout.getX(70, 19), this.layout.getY(70, 19), 0);
						} else {
							Game.icons.drawFrame(38, this.layout.getX(70, 19), this.layout.getY(70, 19), 0);
						}
					}
					if (this.itemCount > 0) {
						if (this.blink.isSelected(1, this.confirmButtonId, 4)) {
							Blink.draw(Game.graphics, 220, 166, 100, 35, true);
						}
						else
							if (!Blink.isOn(14) || Blink
									.timer % 20 < 10)
							{
								Blink.draw(Game.graphics, 220, 166, 100, 35, false);
						}
						else {
							Blink.draw(Game.graphics, 220, 166, 100, 35, true);
						}
						Game.text.drawLine(190, 270, 166, 0, 1);
					}
					int row;
					for (int i = 0; i < 6; ++i) {
						if ((row = this.scrollOffset + i) >= this.itemCount) {
							break;
						}
						final char[] name = Game.playerItems.getName(this.itemIndexes[row]);
						final int nameY = this.layout.getY(70, 0) + i * 35;
						if (i == this.cursorRow && (!Blink.isOn(1) || Blink.timer % 20 < 10)) {
							Blink.draw(Game.graphics, colX, rowY + i * 35, colWidth, 30, true);
						} else {
							Blink.draw(Game.graphics, colX, rowY + i * 35, colWidth, 30, false);
						}
						this.layout.drawFrame(42, this.layout.getX(70, 0), nameY, 0);
						final int owned = Game.session.getPlayerCount(this.itemIndexes[row]);
						final int price = Game.playerItems.price(this.itemIndexes[row]);
						final int gold = Game.session.getGold();
						// Colour 4 marks items that cannot be bought: 99 already held, or a unit
						// price above gold.
						final int color = (owned == 99 || price > gold) ? 4 : 0;
						if (i == this.cursorRow) {
							Game.text.drawBlinkingChars(name, 0, name.length, this.layout.getX(70, 1), nameY, color, 0, 94, 18, 0);
						} else {
							Game.text.drawEllipsized(name, 0, name.length, this.layout.getX(70, 1), nameY, color, 0, 94);
						}
					}
					// The side-0 buy description is given width 322, wider than the 200 used by
					// the frame-102 panels.
					final char[] description = Game.playerItems.getDescription(itemIndex);
					Game.text.drawBlinkingChars(description, 0, description.length, this.layout.getX(70, 10), this.layout.getY(70, 10), 5, 0, 322, 18, 1);
					Game.text.drawLineAligned(194, this.layout.getX(70, 2), this.layout.getY(70, 2), 3, 0);
					Game.text.drawLineAligned(43, this.layout.getX(70, 2) + Game.text.measureText(194) + 1, this.layout.getY(70, 2), 3, 0);
					ByteReader.drawNumber(Game.session.getPlayerCount(itemIndex), this.layout.getX(70, 3), this.layout.getY(70, 3), 2, 0, false);
					if (this.blink.isSelected(1, this.buyButtonId, 2)) {
						Game.icons.drawFrame(48, this.layout.getX(70, 13), this.layout.getY(70, 13), 0);
					} else {
						Game.icons.drawFrame(47, this.layout.getX(70, 13), this.layout.getY(70, 13), 0);
					}
					if (this.blink.isSelected(1, this.sellButtonId, 3)) {
						Game.icons.drawFrame(46, this.layout.getX(70, 14), this.layout.getY(70, 14), 0);
					} else {
						Game.icons.drawFrame(45, this.layout.getX(70, 14), this.layout.getY(70, 14), 0);
					}
					Game.text.drawLineAligned(197, this.layout.getX(70, 4), this.layout.getY(70, 4), 3, 0);
					Game.text.drawLineAligned(43, this.layout.getX(70, 4) + Game.text.measureText(197) + 1, this.layout.getY(70, 4), 3, 0);
					ByteReader.drawNumber(this.quantity, this.layout.getX(70, 5), this.layout.getY(70, 5), 2, 0, false);
					Game.text.drawLineAligned(198, this.layout.getX(70, 6), this.layout.getY(70, 6), 3, 0);
					Game.text.drawLineAligned(43, this.layout.getX(70, 6) + Game.text.measureText(198) + 1, this.layout.getY(70, 6), 3, 0);
					final int pricePrefix;
					final int priceLen = (pricePrefix = Game.text.copyLine(40, this.textBuffer, 0)) + ByteReader.writeNumber(Game.playerItems.price(itemIndex) * this.quantity, 7, this.textBuffer, pricePrefix);
					Game.text.drawChars(this.textBuffer, 0, priceLen, this.layout.getX(70, 7) + 60, this.layout.getY(70, 7), 0, 8);
					Game.text.drawLineAligned(196, this.layout.getX(70, 8), this.layout.getY(70, 8), 3, 0);
					Game.text.drawLineAligned(43, this.layout.getX(70, 8) + Game.text.measureText(196) + 1, this.layout.getY(70, 8), 3, 0);
					final int goldPrefix;
					final int goldLen = (goldPrefix = Game.text.copyLine(40, this.textBuffer, 0)) + ByteReader.writeNumber(Game.session.getGold(), 7, this.textBuffer, goldPrefix);
					final char[] goldChars = new String(this.textBuffer, 0, goldLen).toCharArray();
					Game.text.drawChars(goldChars, 0, goldChars.length, this.layout.getX(70, 9) + 60, this.layout.getY(70, 9), 0, 8);
					break;
				}
				// The side-1 buy list uses the shared drawBuyPanel.
				if (this.side == 1) {
					this.drawBuyPanel();
					break;
				}
				break;
			}
			// Sell mode has one layout for both sides.
			case 1: {
				this.drawCategoryPanel();
				break;
			}
			// The trade list layout depends on side. Any other side draws nothing here.
			case 2: {
				if (this.side == 0) {
					this.drawNegotiationA();
					break;
				}
				if (this.side == 1) {
					this.drawNegotiationB();
					break;
				}
				break;
			}
			}
			// The upgrade mode is skipped. In every other mode, each member row is drawn, with
			// stat numbers only when comparing applies.
			if (this.mode != 3) {
				boolean comparing = false;
				// Stat comparison is shown only for shop entries: side 1 buy or trade, or sell
				// rows at or beyond playerRowCount.
				if ((this.side == 1 && (this.mode == 0 || this.mode == 2)) || (this.mode == 1
						&& this.playerRowCount <= this.scrollOffset + this.cursorRow && this.scrollOffset + this.cursorRow < this.itemCount)) {
					comparing = true;
				}
				// Member rows are 30 pixels apart, starting at frame 8, point 7.
				for (int member = 0; member < this.memberCount; ++member) {
					// Frame 104 overlays the row only when an item is being compared.
					this.layout.drawFrame(4, 0, this.layout.getY(8, 7) + member * 30, 0);
					if (comparing) {
						this.layout.drawFrame(104, 0, member * 30 - 1, 0);
					}
					// Starts true so that non-comparing rows are drawn usable. Members that cannot
					// use the compared item get false, which skips the stat numbers.
					boolean usable = true;
					if (comparing) {
						final int item = this.itemIndexes[this.scrollOffset + this.cursorRow];
						if (usable = Game.equipment.isUsableBy(item, member)) {
							int itemCategory;
							int current;
							int candidate;
							// Category 4 compares stat plus attack, adding the bonus of type 0
							// items. Other categories compare getDefense plus defense, adding the
							// bonus of type 2 items. The category number is also the equipment
							// slot, and 255 marks an empty slot. base sums every slot except the
							// item's own. Example: base 40 with 10 already equipped gives current
							// 50; an item worth 15 gives candidate 55 and the up arrow.
							if ((itemCategory = Game.equipment.category(item)) == 4) {
								current = Game.session.getAttack(member);
								for (int slot = 0; slot < 6; ++slot) {
									final int equipped;
									if (slot != itemCategory && (equipped = Game.session.getEquip(member, slot)) != 255) {
										current += Game.equipment.getAttack(equipped);
										if (Game.equipment.getType(equipped) == 0) {
											current += Game.equipment.getBonus(equipped);
										}
									}
								}
								int base = current;
								final int equipped;
								if ((equipped = Game.session.getEquip(member, itemCategory)) != 255) {
									current += Game.equipment.getAttack(equipped);
									if (Game.equipment.getType(equipped) == 0) {
										current += Game.equipment.getBonus(equipped);
									}
								}
								candidate = base + Game.equipment.getAttack(item);
								if (Game.equipment.getType(item) == 0) {
									candidate += Game.equipment.getBonus(item);
								}
							} else {
								current = Game.session.getDefense(member);
								for (int slot = 0; slot < 6; ++slot) {
									final int equipped;
									if (slot != itemCategory && (equipped = Game.session.getEquip(member, slot)) != 255) {
										current += Game.equipment.getDefense(equipped);
										if (Game.equipment.getType(equipped) == 2) {
											current += Game.equipment.getBonus(equipped);
										}
									}
								}
								int base = current;
								final int equipped;
								if ((equipped = Game.session.getEquip(member, itemCategory)) != 255) {
									current += Game.equipment.getDefense(equipped);
									if (Game.equipment.getType(equipped) == 2) {
										current += Game.equipment.getBonus(equipped);
									}
								}
								candidate = base + Game.equipment.getDefense(item);
								if (Game.equipment.getType(item) == 2) {
									candidate += Game.equipment.getBonus(item);
								}
							}
							// No arrow is drawn when candidate equals current.
							if (candidate > current) {
								this.statArrows[0].drawAt(Game.graphics, -this.layout.getX(8, 5), -(this.layout.getY(8, 5) + member * 30));
							} else if (candidate < current) {
								this.statArrows[1].drawAt(Game.graphics, -this.layout.getX(8, 5), -(this.layout.getY(8, 5) + member * 30));
							}
							int labelId;
							int width;
							if (itemCategory == 4) {
								labelId = 98;
								width = Game.text.measureText(98);
							} else {
								labelId = 100;
								width = Game.text.measureText(100);
							}
							Game.text.drawLineAligned(labelId, this.layout.getX(104, 0), this.layout.getY(104, 0) + member * 30, 3, 0);
							Game.text.drawLineAligned(43, this.layout.getX(104, 0) + width, this.layout.getY(104, 0) + member * 30, 3, 0);
							width += 6;
							final int currentEnd = ByteReader.writeNumber(Math.min(current, 999), 3, this.textBuffer, 0);
							final int separatorEnd = currentEnd + Game.text.copyLine(46, this.textBuffer, currentEnd);
							final int candidateEnd = separatorEnd + ByteReader.writeNumber(Math.min(candidate, 999), 3, this.textBuffer, separatorEnd);
							Game.text.drawChars(this.textBuffer, 0, candidateEnd, this.layout.getX(104, 0) + width, this.layout.getY(104, 0) + member * 30, 0, 0);
						}
					}
					// SlotCard draws every member card, with usable and comparing passed through.
					SlotCard.drawSlotCard(member, this.layout.getX(8, 0) - 1, this.layout.getY(8, 0) + member * 30, usable, comparing);
				}
			}
			// Overlays for states 2 and 3 go on top of the list. Sell mode only has the state-2
			// prompt, because its commit returns to the list without a popup.
			switch (this.mode) {
			case 0: {
				if (this.state == 2) {
					this.drawDetailPanel();
					break;
				}
				if (this.state == 3) {
					this.drawConfirmPopup();
					break;
				}
				break;
			}
			case 1: {
				if (this.state == 2) {
					this.drawDetailPanel();
					break;
				}
				break;
			}
			case 2: {
				if (this.state == 2) {
					int idx;
					if ((idx = this.blink.addWidget(1, 0, 0, 58, 4, 58, 4, 2)) != -1) {
						final int x = this.layout.getX(68, 4) - Game.icons.getWidth(4) / 2;
						final int y = this.layout.getY(68, 4);
						final int w = Game.icons.getWidth(4);
						final int hgt = Game.icons.getHeight(4);
						this.blink.layoutGrid(1, idx, 2, x, y, w, hgt, 0, 0, 43);
					}
					// The argument is not used by drawSlots itself. It draws frame 68 and both
					// slots.
					this.drawSlots(4);
					final int messageId = (this.side == 0) ? 208 : 209;
					this.drawMessage(null, -1, 0, messageId, 49, 50, 0);
					break;
				}
				if (this.state == 3) {
					this.drawConfirmPopup();
					break;
				}
				break;
			}
			// Upgrade mode uses its own prompt panel and shares the result popup.
			case 3: {
				if (this.state == 2) {
					this.drawTransactionPanel();
					break;
				}
				if (this.state == 3) {
					this.drawConfirmPopup();
					break;
				}
				break;
			}
			}
			break;
		}
		}
		// The cursor sprite is hidden under the result popup. In the prompt it is moved beside the
		// slot rows, replacing the position tick set.
		if (this.state != 3) {
			if (this.state == 2) {
				// Sits 10 pixels inside the left edge of the frame-58 width, with rows 43 apart.
				this.cursorSprite.setPosition(this.layout.getX(68, 4) - this.layout.getWidth(58) / 2 + 10, this.layout.getY(68, 4) + this.stage * 43 + 5);
			}
			this.cursorSprite.draw(Game.graphics);
		}
		// The hint bubble is drawn over everything while bit 2 of hintFlags is clear outside the
		// main menu, the same condition under which tick blocks input. The reset stops widgets
		// registered above from reacting under it.
		if ((Session.hintFlags & 0x2) == 0x0 && this.state != 0) {
			this.blink.reset();
			this.layout.drawFrame(64, 0, 0, 0);
			Game.text.drawBubble(339, 180, this.layout.getY(64, 1), 0, 1);
			Game.text.drawLine(338, 180, this.layout.getY(64, 10), 1, 1);
			this.backSprite.setPosition(this.layout.getX(64, 9), this.layout.getY(64, 9));
			this.backSprite.draw(Game.graphics);
		}
		// Cleared after every frame, so isDirty reports only state changes made since the last
		// render.
		this.dirty = false;
	}

	/**
	 * Pausing leaves every field as it is.
	 */
	public final void onPause() {
	}

	/**
	 * Dragging is ignored. The list moves only through keys and setCursor.
	 */
	public final void onDrag(final int x, final int y) {
	}

	/**
	 * The only writer of state. It also stores stateArg, sets the HUD items and invalidates the
	 * map view.
	 */
	private void setState(final int state, final int stateArg) {
		// dirty is set only on a real change. setState(1, 0) while already in state 1 still resets
		// stateArg and the HUD items.
		if (this.state != state) {
			this.dirty = true;
		}
		this.state = state;
		this.stateArg = stateArg;
		// Every branch ends with HUD items 72 and 73.
		switch (this.state) {
		// Returning to the main menu clears every widget id, so no stale id matches isSelected
		// until the list draws register them again.
		case 0: {
			this.confirmButtonId = -1;
			this.prevArrowId = -1;
			this.nextArrowId = -1;
			this.sellButtonId = -1;
			this.buyButtonId = -1;
		}
		// Case 0 falls through into this default, so it sets the HUD items as well. State 3
		// arrives here directly.
		default: {
			Game.hud.setItems(72, 73);
			break;
		}
		case 1: {
			// Both branches set the same items, whether or not the list has tabs.
			if (this.side == 1 && (this.mode == 2 || this.mode == 0) || this.mode == 1) {
				Game.hud.setItems(72, 73);
				break;
			}
			Game.hud.setItems(72, 73);
			break;
		}
		case 2: {
			Game.hud.setItems(72, 73);
			break;
		}
		}
		// Invalidating the whole map area makes the new state's screen get drawn.
		MapView.instance.invalidate(MapView.screenBounds);
	}

	private void showMessage(final int textId, final int flags) {
		this.drawMessage(null, -1, 1, 207, -1, -1, 0);
	}

	/**
	 * Draws up to four text pieces on frame 68. Position 1 anchors at point 2 and any other value
	 * at point 1. An argument of -1 skips its piece. The upper and lower lines sit on the two slot
	 * rows, 43 pixels apart.
	 */
	private void drawMessage(final char[] chars, final int length, final int position, final int lineId, final int upperId, final int lowerId, final int color) {
		int x;
		int y;
		// Both anchors are read from frame 68, the frame the prompt and popup draw.
		if (position == 1) {
			x = this.layout.getX(68, 2);
			y = this.layout.getY(68, 2);
		} else {
			x = this.layout.getX(68, 1);
			y = this.layout.getY(68, 1);
		}
		// chars is drawn only when a length is given, so callers pass null with -1.
		if (length != -1) {
			Game.text.drawChars(chars, 0, length, x, y, color, 1);
		}
		if (lineId != -1) {
			Game.text.drawLine(lineId, x, y + 22, color, 1);
		}
		// These offsets match the slot rows drawn by drawSlots: a third of the icon height down,
		// then 43 pixels lower.
		if (upperId != -1) {
			Game.text.drawLine(upperId, this.layout.getX(68, 4), this.layout.getY(68, 4) + Game.icons.getHeight(4) / 3, color, 1);
		}
		if (lowerId != -1) {
			Game.text.drawLine(lowerId, this.layout.getX(68, 4), this.layout.getY(68, 4) + Game.icons.getHeight(4) / 3 + 43, color, 1);
		}
	}

	/**
	 * Draws frame 68 and two slot icons 43 pixels apart. The stage row gets icon 5, except during
	 * ticks 10 to 19 of each 20-tick cycle while blink 4 is on.
	 */
	private void drawSlots(final int frame) {
		this.layout.drawFrame(68, 0, 0, 0);
		for (int i = 0; i < 2; ++i) {
			Game.icons.drawFrame(4, this.layout.getX(68, 4) - Game.icons.getWidth(4) / 2, this.layout.getY(68, 4) + i * 43, 0);
		}
		if (!Blink.isOn(4) || Blink.timer % 20 < 10) {
			Game.icons.drawFrame(5, this.layout.getX(68, 4) - Game.icons.getWidth(5) / 2, this.layout.getY(68, 4) + this.stage * 43, 0);
		} else {
			Game.icons.drawFrame(4, this.layout.getX(68, 4) - Game.icons.getWidth(4) / 2, this.layout.getY(68, 4) + this.stage * 43, 0);
		}
	}

	/**
	 * True after a state change until the next render clears it.
	 */
	public final boolean isDirty() {
		return this.dirty;
	}

	/**
	 * Stored unchecked. Row 3 can be entered only when premium is set and the shop is not at its
	 * top.
	 */
	public final void setSelection(final int selection) {
		this.selection = selection;
	}

	/**
	 * Moves the cursor within the visible rows without changing scrollOffset. A change resets
	 * quantity, to 0 for an empty list, and can release blink.
	 */
	public final void setCursor(final int cursorRow) {
		if (this.cursorRow != cursorRow) {
			if (this.itemCount == 0) {
				this.quantity = 0;
			} else {
				this.quantity = 1;
			}
			// limit is the last visible row index when the list has more than five rows. Otherwise
			// it is itemCount.
			final int limit = (this.itemCount <= 5) ? this.itemCount : 5;
			// Releases blink when the cursor reaches or leaves an end of the list, where the draw
			// helpers add or drop arrow widgets. Example: itemCount 3, scrollOffset 0, moving from
			// row 0 to row 1 leaves index 0, so blink is released.
			if ((cursorRow == 0 && this.scrollOffset == 0) || (this.scrollOffset + this.cursorRow == 0 && this.scrollOffset + cursorRow > 0)
					|| (this.scrollOffset + this.cursorRow == this.itemCount - 1 && this.scrollOffset + cursorRow != this.itemCount - 1)
					|| (this.cursorRow != limit && this.scrollOffset + cursorRow == this.itemCount - 1)) {
				this.blink.release();
			}
			// Assigned after the tests above, which compare the old and new positions.
			this.cursorRow = cursorRow;
		}
	}

	/**
	 * Stored unchecked. tick keeps stage in 0..1, and the draws use stage × 43 as the row offset.
	 */
	public final void setStage(final int stage) {
		this.stage = stage;
	}

	/**
	 * Selects a tab. A change resets quantity and sets pendingRefresh, so the next state-1 tick
	 * rebuilds the list for this tab without advancing it.
	 */
	public final void setCategory(final int category) {
		if (this.category != category) {
			if (this.itemCount == 0) {
				this.quantity = 0;
			} else {
				this.quantity = 1;
			}
			this.category = category;
			// The list and cursor stay as they are until tick handles this flag.
			this.pendingRefresh = true;
		}
	}
}
