/**
 * Runs a two-slot dialog box system plus full-screen overlays over a table of text lines loaded
 * from bytes: an index of line-end offsets followed by encoded text. Callers load text and call
 * init, then request output with queueText, showChoice, showPrompt or the show*Text methods; these
 * only set state and mark it dirty. update runs once per tick: it steps each slot through opening
 * (1), open (3), closing (2) and hidden (0), pages text when the masked key is pressed, and
 * replays requests deferred while a slot was closing. render draws whatever mode, pendingMode and
 * the slot states select, then clears dirty. The remaining methods are standalone helpers that
 * measure, clip, scroll or ellipsize one line or char buffer through paint.
 */
public final class TextDialog
{
	/**
	 * Portrait frames for slot icons, fetched from the session by init.
	 */
	private	Layout							portraits;
	private	Layout							ui;
	/**
	 * One animated box sprite per slot; render stores slot 0's computed box into its bounds so
	 * update and reset can invalidate that area.
	 */
	private	AnimatedSprite[]	slots							= new AnimatedSprite[2];
	private	AnimatedSprite				cursor;
	/**
	 * Per-slot state: 0 hidden, 1 opening, 2 closing, 3 open and accepting page input.
	 */
	private	int[]						slotStates						= new int[2];
	/**
	 * setWriter stores one instance in both entries, so the slots share a page position and
	 * wrapping.
	 */
	private	TextMeasure[]               textWriters                 = new TextMeasure[2];
	/**
	 * Below 20 is drawn as that portrait frame, 20 to 39 as frame 11, and 40 or more as no icon;
	 * values below 40 also get a name label in slot 0.
	 */
	private	int[]							iconIds							= new int[2];
	/**
	 * Start of the page each slot is showing; queueText, showChoice and showPrompt reset it to 0.
	 */
	private	int[]							charPos							= new int[2];
	/**
	 * Result of the last page advance; negative once there is no further page, which isBusy and
	 * isTyping read.
	 */
	private	int[]							pendingPos						= new int[2];
	private	boolean[]					slotActive						= new boolean[2];
	private	boolean[]					autoAdvance						= new boolean[2];
	/**
	 * A request made while the slot was closing, held until its closing animation ends.
	 */
	private	boolean[]					pendingShow						= new boolean[2];
	private	int[]							pendingLine						= new int[2];
	private	int[]							pendingIcon						= new int[2];
	private	int[]							pendingSlot						= new int[2];
	private	boolean[]					pendingAutoAdvance						= new boolean[2];
	/**
	 * Screen rectangle invalidated on MapView when an overlay or prompt goes away.
	 */
	private	int[]							overlayBounds						= new int[4];
	/**
	 * Counts ticks in overlay modes; mode 4 pages whenever it reaches a multiple of 60.
	 */
	private	int							tickCounter;
	/**
	 * 0 shows the slots, 1 a one-line message from lineBuffer, 2 and 3 framed overlays, 4 a timed
	 * overlay, 5 nothing; any mode other than 0 suspends the slots.
	 */
	private	int							mode;
	/**
	 * A prompt drawn first in render on top of whatever mode shows; update never pages or clears
	 * it.
	 */
	private	int							pendingMode;
	private	Blink				sequencer;
	/**
	 * Assembly area for the one-line messages of mode 1; lineLength counts its used chars.
	 */
	private	char[]							lineBuffer						= new char[512];
	private	int							lineLength;
	private	int[]							rangeBuffer						= new int[2];
	/**
	 * Separate writer used only by the standalone line helpers, configured through setPaint.
	 */
	public TextMeasure paint = new TextMeasure();
	private	int							lineCount;
	/**
	 * Decoded text of all lines; null until text with content is loaded.
	 */
	private	char[]							textChars;
	private	byte[]							indexData;
	private	int[]		rangeScratch = new int[2]; // offset, length
	/**
	 * Marquee offset of drawScrolling, shared by every call and advanced by scrollStep pixels each
	 * time.
	 */
	private	int							scrollOffset				= 0;
	private	int							scrollStep				= 2;
	/**
	 * Set by each state change and cleared at the end of render.
	 */
	private	boolean							dirty					= false;

	/**
	 * init still has to run before update or render, because the slot and cursor sprites are built
	 * there.
	 */
	TextDialog()
	{
		sequencer = new Blink(this);
	}

	public final void setWriter(Layout font)
	{
		TextMeasure w = new TextMeasure();
		w.setLayout(font);
		// Both slots get the same writer object.
		textWriters[1] = textWriters[0] = w;
	}

	public final void init()
	{
		// Sprites are built only while no writer is set, so init must come before setWriter; a
		// later call leaves slots and cursor unchanged.
		if (textWriters[0] == null)
		{
			portraits = Game.session.getPortraits();
			ui = Game.session.getLayout();
			for (int i = 0; i < 2; i++)
			{
				slots[i] = new AnimatedSprite(ui,0, 0);
			}
			cursor = new AnimatedSprite(ui,0, 0);
			cursor.setAnimIfChanged(13);
		}
	}

	public final void loadPackedText(byte[] data, int offset)
	{
		int packedLen = 0;
		if ((data != null) && (data.length >= (offset + 2)))
		{
			packedLen = ByteReader.readShort(data,offset);
			offset += 2;
		}

		if (packedLen > 0)
		{
			lineCount = ByteReader.readShort(data,offset) & 65535;
			// The count entry plus one end offset per line; 3 lines take 8 bytes.
			int indexLen = (lineCount + 1) << 1;
			indexData = new byte[indexLen];
			System.arraycopy(data,offset,indexData,0,indexData.length);
			offset += indexLen;
			// The total also covers the index and the skipped two bytes: a total of 30 with 3
			// lines leaves 30 - 8 - 2 = 20 text bytes.
			int textLen = packedLen - indexLen - 2;
			offset += 2;

			byte[] textBytes = new byte[textLen];
			System.arraycopy(data,offset,textBytes,0,textBytes.length);
			try
			{
				// Malformed text decodes to an empty array rather than throwing.
				String decoded = decodeUtf8(textBytes,0,textBytes.length);
				textChars = decoded.toCharArray();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			lineCount = 0;
			indexData = new byte[4];
			textChars = null;
		}
	}

	/**
	 * Same index layout as loadPackedText but starting at byte 0 with no length prefix; the index
	 * goes through ByteReader.transformIndex and the rest is decoded by the platform UTF-8
	 * decoder. A failure is only printed, and fields set before it keep their new values.
	 */
	public final void loadText(byte[] data)
	{
		try
		{
			lineCount = ByteReader.readShort(data,0) & 65535;
			int indexLen = (lineCount + 1) << 1;
			indexData = new byte[indexLen];
			System.arraycopy(data,0,indexData,0,indexData.length);
			ByteReader.transformIndex(indexData,0,(short)0);
			int textOffset = indexLen;
			byte[] textBytes = new byte[data.length - indexLen];
			System.arraycopy(data,textOffset,textBytes,0,textBytes.length);
			textChars = new String(textBytes,"utf-8").toCharArray();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	// Reads the range of a line; a line starting with a tab carries a two-digit tag.
	private int parseTag(int index, int[] out)
	{
		int start = 0;
		if (index > 0)
		{
			start = ByteReader.readShort(indexData,index << 1) & 65535;
		}

		int end = ByteReader.readShort(indexData,index + 1 << 1) & 65535;
		out[0] = start;
		out[1] = end - start;
		// The returned range still covers the tab and both digits; a line beginning "\t12" yields
		// tag (49 - 48) * 10 + (50 - 48) = 12. Unlike loadRange, index is not clamped here, so
		// callers clamp it first.
		if (textChars != null && textChars[start] == '\t')
		{
			return (textChars[start + 1] - 48) * 10 + (textChars[start + 2] - 48);
		}
		else
		{
			return -1;
		}
	}

	public final int getLineCount()
	{
		return lineCount;
	}

	/**
	 * Per-tick step; each slot or overlay change invalidates the affected screen area so MapView
	 * repaints it.
	 */
	public final void update()
	{
		if (mode == 0)
		{
			for (int i = 0; i < 2; i++)
			{
				if (slotStates[i] == 1)
				{
					// The last-frame check comes before the step, so the final frame is shown once
					// before the state flips; the flip to 3 is handled by the open branch below in
					// this same tick.
					if (slots[i].isAtLastFrame())
					{
						slotStates[i] = 3;
					}
					// Invalidating before and after the frame step repaints both the old and the
					// new sprite area.
					MapView.instance.invalidate(slots[i].bounds);
					slots[i].advanceFrame();
					MapView.instance.invalidate(slots[i].bounds);
				}
				else if (slotStates[i] == 2)
				{
					if (slots[i].isAtLastFrame())
					{
						slotStates[i] = 0;
						// Replays the request deferred by queueText now that the slot is hidden,
						// so it starts a fresh opening animation.
						if (pendingShow[i])
						{
							queueText(pendingLine[i], pendingIcon[i], pendingSlot[i], pendingAutoAdvance[i]);
							pendingShow[i] = false;
						}
					}
					MapView.instance.invalidate(slots[i].bounds);
					slots[i].advanceFrame();
					MapView.instance.invalidate(slots[i].bounds);
				}

				if (slotStates[i] == 3)
				{
					if (i == 0)
					{
						cursor.setPosition(348, 525);
					}
					else
					{
						cursor.setPosition(294, 96);
					}
					// Any key bit in this mask turns the page; without a key the cursor only
					// animates while a page remains.
					if ((Game.lastKey & 16416) != 0)
					{
						pendingPos[i] = textWriters[i].advance(charPos[i]);
						if (pendingPos[i] < 0)
						{
							// No page left: the cursor stops, and a slot queued with autoClose
							// starts closing on its own.
							slotActive[i] = false;
							if (autoAdvance[i])
							{
								hideSlot(i);
							}
						}
						else
						{
							charPos[i] = pendingPos[i];
                            textWriters[i].position = textWriters[i].endPos;
						}
					}
					else if (slotActive[i])
					{
						cursor.advanceFrame();
					}
				}
			}
		}
		else
		{
			// Mode 1 closes on the key; modes 2, 3 and 5 page on it and close after the last page;
			// mode 4 ignores keys and pages by the tick counter.
			if ((Game.lastKey & 16416) != 0)
			{
				if (mode == 1)
				{
					mode = 0;
					dirty = true;
					sequencer.reset();
					MapView.instance.invalidate(overlayBounds);
				}
				else if (mode != 4)
				{
					pendingPos[0] = textWriters[0].advanceChars(textChars,charPos[0]);
					if (pendingPos[0] < 0)
					{
						mode = 0;
						dirty = true;
						MapView.instance.invalidate(overlayBounds);
					}
					else
					{
						charPos[0] = pendingPos[0];
					}
				}
			}
			++tickCounter;
			// Pages on ticks 60, 120 and so on; the rectangle is invalidated even when paging
			// succeeds because no key triggered a redraw.
			if (mode == 4 && tickCounter % 60 == 0)
			{
				pendingPos[0] = textWriters[0].advanceChars(textChars,charPos[0]);
				if (pendingPos[0] < 0)
				{
					mode = 0;
					dirty = true;
					MapView.instance.invalidate(overlayBounds);
				}
				else
				{
					charPos[0] = pendingPos[0];
					MapView.instance.invalidate(overlayBounds);
				}
			}

			cursor.advanceFrame();
		}

		// Runs every tick in every mode; render decides when it shows or resets.
		sequencer.tick();
	}

	public final void render()
	{
		// Resets any clip left by an earlier helper to the full 360 by 640 screen.
		Game.graphics.setClip(0,0,360,640);
		// The prompt is drawn before the mode's own content, so that content paints over it.
		if (pendingMode != 0)
		{
			if (pendingMode == 2)
			{
				ui.drawFrame(84,0,0,0);
                textWriters[0].draw(Game.graphics, textChars, charPos[0], 180, ui.getY(84, 0) + ui.getHeight(84) / 2, 3);
			}
			else if (pendingMode == 3)
			{
				ui.drawFrame(68,0,0,0);
                textWriters[0].draw(Game.graphics, textChars, charPos[0], 180, ui.getY(68, 0) + ui.getHeight(68) / 2, 3);
			}
			else
			{
                textWriters[0].draw(Game.graphics, textChars, charPos[0], 180, 270, 3);
			}
		}

		if (mode == 0)
		{
			for (int i = 0; i < 2; i++)
			{
				if (slotStates[i] != 0)
				{
					int textHeight = 0;
					if (i == 0)
					{
						// Only slot 0 lays out its text first; the resulting height sizes its box
						// below.
						textHeight = textWriters[i].layoutChars(textChars,charPos[i],52,306);
						Layout.focusX = -1;
						Layout.focusY = -1;
					}

					int icon = -1;
					if (iconIds[i] < 20)
					{
						icon = iconIds[i];
					}
					else if (iconIds[i] < 40)
					{
						icon = 11;
					}
					if (i == 1)
					{
						int[] bounds = slots[i].computeBounds();
						slots[i].draw(Game.graphics);
						// The icon sits 54 pixels in from the box's right edge, given a box 360
						// wide.
						int iconX = bounds[0] + 360 - 54;
						int iconY = bounds[1] + 10;
						if (icon >= 0)
						{
							portraits.drawFrame(icon,iconX,iconY,0);
						}

						int textX = bounds[0] + 18;
						int textY = bounds[1] + 12;
						textWriters[i].drawAt(Game.graphics,textChars,charPos[i],textX,textY,360 - ui.getX(0, 1));
					}
					else
					{
						// Rows are the ceiling of (textHeight + 14) / rowHeight, at least 4: with
						// rowHeight 20, a height of 90 gives 123 / 20 = 6 rows, and 30 gives 3,
						// raised to 4.
						int rowHeight = ui.getHeight(144);
						int rows;
						if ((rows = (textHeight + rowHeight - 1 + 14) / rowHeight) < 4)
						{
							rows = 4;
						}

						int boxHeight = rows * rowHeight;
						int[] bounds = new int[4];
						if (i == 0)
						{
							bounds[0] = 0;
							// The box grows upward from a fixed bottom: 4 rows of 20 make boxHeight 80,
							// so the top lands at 531 - 80 - 45 = 406.
							bounds[1] = 531 - boxHeight - 45;
							bounds[2] = 360;
							bounds[3] = bounds[1] + 531;
						}
						else
						{
							bounds = slots[i].computeBounds();
						}

						ByteReader.normalizeBounds(bounds);
						// Stored so update and reset invalidate this same area.
						slots[i].bounds = bounds;
						int rowY = bounds[1] + 45;
						int boxTop = bounds[1] + 45;

						for (int row = 0; row < rows; row++)
						{
							// Stacks the row frames downward; rowY ends just below the last row,
							// where the bottom frame goes.
							ui.drawFrame(144,0,rowY,0);
							rowY += rowHeight;
						}

						ui.drawFrame(145,1,boxTop + boxHeight / 2,0);
						ui.drawFrame(147,0,boxTop,0);
						ui.drawFrame(146,0,rowY,0);
						int textY = bounds[1] + 45;
						if (icon >= 0)
						{
							int iconSize = portraits.getHeight(icon);
							// Centres the portrait vertically in the box: top = middle of box
							// minus half the portrait height.
							portraits.drawFrame(icon,18,boxTop + boxHeight / 2 - iconSize / 2,0);
						}

						if (iconIds[i] < 40)
						{
							int nameWidth = Game.text.measureText(iconIds[i]);
							// The label frame is placed from the measured name width so it fits
							// the name drawn just after.
							ui.drawFrame(148,nameWidth + 6 + 7,boxTop - 22,0);
							Game.text.drawIcon(iconIds[i],6,boxTop - 30,0,4);
						}

						int textX = bounds[0] + 52 + 18;
						textY += 7;
						textWriters[i].drawAt(Game.graphics,textChars,charPos[i],textX,textY,360 - textX);
					}

					// The cursor shows only while the slot is open and advance has not reported
					// the last page.
					if (slotStates[i] == 3 && slotActive[i])
					{
						cursor.draw(Game.graphics);
					}

					// Sequencer is shown while a slot opens and reset while it closes.
					if (slotStates[i] == 1)
					{
						sequencer.show();
					}
					else if (slotStates[i] == 2)
					{
						sequencer.reset();
					}
				}
			}
		}
		else if (mode == 1)
		{
			ui.drawFrame(1,0,425,0);
            textWriters[0].setStyle(0);
            TextMeasure.drawText(lineBuffer,0,lineLength, ui.getOffsetX(1,0,3), 425 + ui.getOffsetY(1,0,3), 3, 285);
			cursor.draw(Game.graphics);
			sequencer.show();
		}
		else if (mode == 2)
		{
			ui.drawFrame(84,0,0,0);
            textWriters[0].draw(Game.graphics, textChars, charPos[0], 180, ui.getY(84, 0) + ui.getHeight(84) / 2, 3);
			cursor.setPosition(ui.getX(84,1),ui.getY(84,1));
			cursor.draw(Game.graphics);
			sequencer.show();
		}
		else if (mode == 3)
		{
			ui.drawFrame(68,0,0,0);
            textWriters[0].draw(Game.graphics, textChars, charPos[0], 180, ui.getY(68, 0) + ui.getHeight(68) / 2 - ui.getHeight(68, 0) / 2, 3);
			cursor.setPosition(ui.getX(68,14),ui.getY(68,14));
			cursor.draw(Game.graphics);
			sequencer.show();
		}
		else if (mode == 5)
		{
            ;
		}
		else if (mode == 4)
		{
            textWriters[0].draw(Game.graphics, textChars, charPos[0], 180, 144, 3);
		}

		// Whatever changed since the last frame has now been drawn.
		dirty = false;
	}

	/**
	 * Shows line in slot (0 or 1) with icon, unless the line carries a tab tag,
	 * which replaces it. Lines at or past lineCount fall back to line 0. If the slot is still
	 * closing, the request is stored and replayed by update, and a newer request overwrites it. An
	 * open slot keeps its state, and only its text is replaced.
	 */
	public final void queueText(int line, int icon, int slot, boolean autoClose)
	{
		// Any prompt from showPrompt is removed first.
		clearPending();
		if (line >= lineCount)
		{
			line = 0;
		}

		if (slotStates[slot] == 2)
		{
			pendingShow[slot] = true;
			pendingLine[slot] = line;
			pendingIcon[slot] = icon;
			// The slot index itself is stored so the replay passes it back unchanged.
			pendingSlot[slot] = slot;
			pendingAutoAdvance[slot] = autoClose;
		}
		else
		{
			int tag;
			if ((tag = parseTag(line,rangeBuffer)) >= 0)
			{
				icon = tag;
			}

			if (slot == 0)
			{
				// Only a hidden slot starts its opening animation; an opening or open slot keeps
				// its animation.
				if (slotStates[slot] == 0)
				{
					slots[slot].setAnimIfChanged(0);
					slotStates[slot] = 1;
				}

				// The range handed on still starts at the tab of a tagged line.
				textWriters[0].setWrapped(textChars,rangeBuffer[0],rangeBuffer[1],750);
				pendingPos[0] = charPos[0] = 0;
				autoAdvance[0] = autoClose;
				iconIds[0] = icon;
				slotActive[0] = true;
			}
			else
			{
				if (slotStates[slot] == 0)
				{
					slots[slot].setAnimIfChanged(2);
					slotStates[slot] = 1;
				}

				textWriters[1].setWrapped(textChars,rangeBuffer[0],rangeBuffer[1],750);
				pendingPos[1] = charPos[1] = 0;
				autoAdvance[1] = autoClose;
				iconIds[1] = icon;
				slotActive[1] = true;
			}
		}
	}

	public final void hideSlot(int slot)
	{
		// Only an open slot starts closing; a request during opening or closing is ignored, and
		// nothing is deferred.
		if (slotStates[slot] == 3)
		{
			if (slot == 0)
			{
				// Slot 0 closes with animation 1 and slot 1 with 3, the same ones reset snaps to.
				slots[slot].setAnimIfChanged(1);
			}
			else
			{
				slots[slot].setAnimIfChanged(3);
			}

			slotStates[slot] = 2;
		}
	}

	public final void hideAll()
	{
		hideSlot(0);
		hideSlot(1);
	}

	/**
	 * Ends an overlay mode. Otherwise it snaps open slots to the last frame of their closing
	 * animation and hides them at once, dropping the requests deferred in pendingShow.
	 */
	public final void reset()
	{
		// An overlay is ended alone, and the slots keep their states.
		if (mode != 0)
		{
			MapView.instance.invalidate(overlayBounds);
			mode = 0;
		}
		else
		{
			if (slotStates[0] != 0)
			{
				// Invalidated before the state changes so the box area is repainted empty.
				MapView.instance.invalidate(slots[0].bounds);
				slots[0].setAnimLast(1);
				slotStates[0] = 0;
			}

			if (slotStates[1] != 0)
			{
				MapView.instance.invalidate(slots[1].bounds);
				slots[1].setAnimLast(3);
				slotStates[1] = 0;
			}
			pendingShow[0] = pendingShow[1] = false;
		}

		dirty = true;
	}

	/**
	 * Enters overlay mode 2 (frame 84) or 3 (frame 68). Any other style gives mode 4, which pages
	 * by timer. line falls back to 0 when out of range.
	 */
	public final void showChoice(int line, int style)
	{
		clearPending();
		// Ends any other overlay or hides the slots before the new overlay takes over.
		reset();
		if (line >= lineCount)
		{
			line = 0;
		}

		int frame = -1;
		if (style == 0)
		{
			mode = 2;
			frame = 84;
		}
		else if (style == 1)
		{
			mode = 3;
			frame = 68;
		}
		else
		{
			mode = 4;
			// The first timed page change comes 60 ticks after entry.
			tickCounter = 0;
		}

		parseTag(line,rangeBuffer);
		// Overlays use unwrapped text in writer 0 and page 0, the same writer and page slot 0
		// uses.
		textWriters[0].setText(textChars,rangeBuffer[0],rangeBuffer[1]);
		charPos[0] = pendingPos[0] = 0;
		if (frame >= 0)
		{
			// overlayBounds takes the frame's bounds, or the whole screen for mode 4, and is handed to
			// the camera when the overlay ends.
			ui.fillBounds(overlayBounds,frame,0,0,0);
		}
		else
		{
			System.arraycopy(MapView.screenBounds,0,overlayBounds,0,4);
		}

		dirty = true;
	}

	/**
	 * Like showChoice but it sets pendingMode, leaving mode and the slots untouched, so the prompt
	 * is drawn alongside them; only clearPending, directly or through queueText, showChoice or a
	 * later showPrompt, removes it. Its text shares writer 0 and page 0 with slot 0.
	 */
	public final void showPrompt(int line, int style)
	{
		clearPending();
		if (line >= lineCount)
		{
			line = 0;
		}

		int frame = -1;
		if (style == 0)
		{
			pendingMode = 2;
			frame = 84;
		}
		else if (style == 1)
		{
			pendingMode = 3;
			frame = 68;
		}
		else
		{
			pendingMode = 4;
		}

		parseTag(line,rangeBuffer);
		textWriters[0].setText(textChars,rangeBuffer[0],rangeBuffer[1]);
		pendingPos[0] = charPos[0] = 0;
		if (frame >= 0)
		{
			ui.fillBounds(overlayBounds,frame,0,0,0);
		}
		else
		{
			System.arraycopy(MapView.screenBounds,0,overlayBounds,0,4);
		}

		dirty = true;
	}

	public final void clearPending()
	{
		if (pendingMode != 0)
		{
			MapView.instance.invalidate(overlayBounds);
			pendingMode = 0;
			dirty = true;
		}
	}

	public final boolean isBusy()
	{
		// Every overlay mode counts as busy. In mode 0 a slot is busy while a request is deferred,
		// while it animates, while more pages remain, or while it will close on its own.
		if (mode == 0)
		{
			for (int i = 0; i < 2; i++)
			{
				if (pendingShow[i])
				{
					return true;
				}

				if (slotStates[i] == 1 || slotStates[i] == 2)
				{
					return true;
				}

				if (slotStates[i] == 3)
				{
					if (pendingPos[i] >= 0)
					{
						return true;
					}

					if (autoAdvance[i])
					{
						return true;
					}
				}
			}

			return false;
		}
		return true;
	}

	public final boolean hasActivity()
	{
		// True while any slot is not hidden or a request is deferred; every overlay counts as
		// active.
		if (mode == 0)
		{
			for (int i = 0; i < 2; i++)
			{
				if (pendingShow[i])
				{
					return true;
				}

				if (slotStates[i] != 0)
				{
					return true;
				}
			}

			return false;
		}
		return true;
	}

	public final boolean isTyping()
	{
		// Like isBusy, but a closing slot or an autoClose flag alone does not count.
		if (mode == 0)
		{
			for (int i = 0; i < 2; i++)
			{
				if (pendingShow[i])
				{
					return true;
				}

				if (slotStates[i] == 1)
				{
					return true;
				}

				if (slotStates[i] == 3 && pendingPos[i] >= 0)
				{
					return true;
				}
			}

			return false;
		}
		return true;
	}

	public final void showSystemText(int dialogId, boolean type)
	{
		reset();
		int textId = type ? 160 : 162;
		mode = 1;
		char[] text = Game.items.names.getText(dialogId);
		lineLength = 0;
		lineLength += Game.text.copyLine(textId,lineBuffer,lineLength);
		System.arraycopy(text,0,lineBuffer,lineLength,text.length);
		lineLength += text.length;
		lineLength += Game.text.copyLine(textId + 1,lineBuffer,lineLength);
		textWriters[0].setText(lineBuffer,0,lineLength);
		ui.fillBounds(overlayBounds,0,0,0,0);
		cursor.setPosition(330,495);
		dirty = true;
	}

	public final void showStatus()
	{
		reset();
		mode = 1;
		lineLength = 0;
		lineLength += Game.text.copyLine(164,lineBuffer,lineLength);
		textWriters[0].setText(lineBuffer,0,lineLength);
		ui.fillBounds(overlayBounds,0,0,0,0);
		cursor.setPosition(330,495);
		dirty = true;
	}

	public final void showHint(int flags)
	{
		reset();
		mode = 1;
		lineLength = 0;
		char[] text;
		// One flag bit picks item names 160 or 159, else equipment names 73 or 72; the second mask
		// picks between each pair.
		if ((flags & 16384) != 0)
		{
			if ((flags & '耀') != 0)
			{
				text = Game.items.names.getText(160);
			}
			else
			{
				text = Game.items.names.getText(159);
			}
		}
		else if ((flags & '耀') != 0)
		{
			text = Game.equipment.names.getText(73);
		}
		else
		{
			text = Game.equipment.names.getText(72);
		}

		System.arraycopy(text,0,lineBuffer,0,text.length);
		lineLength += text.length;
		System.arraycopy(" ".toCharArray(),0,lineBuffer,lineLength,1);
		++lineLength;
		lineLength += Game.text.copyLine(179,lineBuffer,lineLength);
		textWriters[0].setText(lineBuffer,0,lineLength);
		ui.fillBounds(overlayBounds,0,0,0,0);
		cursor.setPosition(330,495);
		dirty = true;
	}

	public final void setPaint(Layout layout)
	{
		paint.setLayout(layout);
	}

	/**
	 * Decodes one-, two- and three-byte UTF-8 sequences; a lead byte without enough continuation
	 * bytes makes the whole result empty. Bytes C3 A9 give ((0xC3 & 31) << 6) | (0xA9 & 63) = 192
	 * + 41 = 233. Every char consumes at least one byte, so buf of length bytes always suffices.
	 */
	private static String decodeUtf8(byte[] data, int offset, int length)
	{
		char[] buf = new char[length];
		int pos = 0;
		int i = 0;
		for (int end = length; i < end; )
		{
			if ((data[i] & 128) == 0)
			{
				buf[pos++] = (char)data[i++];
			}
			else if ((data[i] & 224) == 224 && i + 2 < end && (data[i + 1] & 192) == 128 && (data[i + 2] & 192) == 128)
			{
				buf[pos++] = (char)((data[i] & 15) << 12 | (data[i + 1] & 63) << 6 | data[i + 2] & 63);
				i += 3;
			}
			else
			{
				if ((data[i] & 192) != 192 || i + 1 >= end || (data[i + 1] & 192) != 128)
				{
					return "";
				}

				buf[pos++] = (char)((data[i] & 31) << 6 | data[i + 1] & 63);
				i += 2;
			}
		}

		return new String(buf,0,pos);
	}

	/**
	 * Same as loadText but decoded with decodeUtf8, so malformed text becomes an empty array
	 * instead of replacement characters.
	 */
	public final void loadTextBytes(byte[] data)
	{
		try
		{
			lineCount = ByteReader.readShort(data,0) & 65535;
			int indexLen = (lineCount + 1) << 1;
			indexData = new byte[indexLen];
			System.arraycopy(data,0,indexData,0,indexData.length);
			ByteReader.transformIndex(indexData,0,(short)0);
			int textOffset = indexLen;
			byte[] textBytes = new byte[data.length - indexLen];
			System.arraycopy(data,textOffset,textBytes,0,textBytes.length);
			textChars = decodeUtf8(textBytes,0,textBytes.length).toCharArray();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	private void loadRange(int index, int[] out)
	{
		int safeIdx = index >= lineCount ? 0 : index;
		int start = 0;
		if (safeIdx > 0)
		{
			start = ByteReader.readShort(indexData,safeIdx << 1) & 65535;
		}
		int end = ByteReader.readShort(indexData,safeIdx + 1 << 1) & 65535;
		out[0] = start;
		out[1] = end - start;
	}

	final int measureLine(int index)
	{
		loadRange(index,rangeScratch);
		return TextMeasure.measureWidth(textChars,rangeScratch[0],rangeScratch[1]);
	}

	/**
	 * Bit 1 of align centres on x and bit 8 right-aligns: a width of 100 at x 180 centred starts
	 * at 130.
	 */
	public final void drawLine(int index, int x, int y, int style, int align)
	{
		loadRange(index,rangeScratch);
		int w = TextMeasure.measureWidth(textChars,rangeScratch[0],rangeScratch[1]);
		if ((align & 1) != 0)
		{
			x -= w / 2;
		}
		else if ((align & 8) != 0)
		{
			x -= w;
		}
		paint.setStyle(style);
		TextMeasure.drawText(textChars,rangeScratch[0],rangeScratch[1],x,y);
	}

	public final void drawBlinkLine(int index, int x, int y, int style, int align, int maxW, int maxH, int cell)
	{
		loadRange(index,rangeScratch);
		int w = TextMeasure.measureWidth(textChars,rangeScratch[0],rangeScratch[1]);
		paint.setStyle(1);
		// Wider text scrolls inside a 37 by 18 clip, with its position kept per cell in
		// Game.cellCounters and its direction in Game.cellFlags.
		if (w > 37)
		{
			int diff = w - 37;
			if (Game.cellFlags[cell] == 0)
			{
				Game.cellCounters[cell]--;
			}
			if (Game.cellFlags[cell] == 1)
			{
				Game.cellCounters[cell]++;
			}
			// Direction 0 moves left a pixel per call until the shift exceeds the overflow by 5,
			// then direction 1 moves right until the counter is 5: width 60 overflows by 23, turns
			// at -29 and again at 5.
			if (-Game.cellCounters[cell] > diff + 5 && Game.cellFlags[cell] == 0)
			{
				Game.cellFlags[cell] = 1;
			}
			if (Game.cellCounters[cell] == 5 && Game.cellFlags[cell] == 1)
			{
				Game.cellFlags[cell] = 0;
			}
			Game.graphics.setClip(x,y,37,18);
			TextMeasure.drawText(textChars,rangeScratch[0],rangeScratch[1],x + Game.cellCounters[cell],y);
			Game.graphics.setClip(0,0,360,640);
		}
		else
		{
			TextMeasure.drawText(textChars,rangeScratch[0],rangeScratch[1],x,y);
		}
	}

	public final void drawLineAligned(int index, int x, int y, int style, int align)
	{
		loadRange(index,rangeScratch);
		int w = TextMeasure.measureWidth(textChars,rangeScratch[0],rangeScratch[1]);
		if ((align & 1) != 0)
		{
			x -= w / 2;
		}
		else if ((align & 8) != 0)
		{
			x -= w;
		}
		paint.setStyle(style);
		paint.drawChars(textChars,rangeScratch[0],rangeScratch[1],x,y);
	}

	public final int copyLine(int index, char[] buf, int destOffset)
	{
		// Returns the number of chars copied, or 0 when no text is loaded or the index is out of
		// range; buf must have room for the whole line.
		if (textChars != null && index < lineCount)
		{
			loadRange(index,rangeScratch);
			System.arraycopy(textChars,rangeScratch[0],buf,destOffset,rangeScratch[1]);
			return rangeScratch[1];
		}
		return 0;
	}

	public final void drawCharsAt(char[] buf, int len, int x, int y, int style, int align)
	{
		paint.setText(buf,0,len);
		paint.draw(Game.graphics,buf,0,30,y,20,300,0);
	}

	public final void drawChars(char[] buf, int start, int len, int x, int y, int style, int align)
	{
		int w = TextMeasure.measureWidth(buf,0,len);
		if ((align & 1) != 0)
		{
			x -= w / 2;
		}
		else if ((align & 8) != 0)
		{
			x -= w;
		}
		paint.setStyle(style);
		TextMeasure.drawText(buf,0,len,x,y);
	}

	public final void drawScrolling(char[] buf, int start, int len, int x, int y, int style, int align, int maxW, int maxH)
	{
		int w = TextMeasure.measureWidth(buf,0,len);
		paint.setStyle(5);
		// Text over 200 pixels scrolls left by scrollStep each call in a 200 by 20 clip; at an
		// offset equal to its width it restarts at -200 and enters from the right: width 300 runs
		// 0, 2, ... 300, then -200.
		if (w > 200)
		{
			if (scrollOffset < w)
			{
				scrollOffset += scrollStep;
			}
			else
			{
				scrollOffset = -200;
			}
			Game.graphics.setClip(x,y,200,20);
			TextMeasure.drawText(buf,0,len,x - scrollOffset,y);
			Game.graphics.setClip(0,0,360,640);
		}
		else
		{
			TextMeasure.drawText(buf,0,len,x,y);
		}
	}

	/**
	 * Text wider than maxW is cut at the last space whose preceding text measures under maxW - 2,
	 * and "..." replaces the chars from there; a cut at 12 draws 15 chars. With no such space it
	 * is cut after 9 chars. The copy buffer holds 100 chars, or the whole text and the dots.
	 */
	public final void drawEllipsized(char[] buf, int start, int len, int x, int y, int style, int align, int maxW)
	{
		int w = TextMeasure.measureWidth(buf,0,len);
		paint.setStyle(style);
		if (w > maxW)
		{
			int cutPos = 0;
			char[] shortened = new char[Math.max(100, len + 3)];
			for (int i = 0; i < len; i++)
			{
				shortened[i] = buf[i];
				// Measures only the chars before i, so the width tested excludes the candidate
				// space itself.
				int tw = TextMeasure.measureWidth(buf,0,i);
				if (buf[i] == ' ' && tw < maxW - 2)
				{
					cutPos = i;
				}
			}
			if (cutPos == 0)
			{
				cutPos = 9;
				shortened[9] = '.';
				shortened[10] = '.';
				shortened[11] = '.';
			}
			else
			{
				shortened[cutPos] = '.';
				shortened[cutPos + 1] = '.';
				shortened[cutPos + 2] = '.';
			}
			cutPos += 3;
			TextMeasure.drawText(shortened,0,cutPos,x,y);
		}
		else
		{
			TextMeasure.drawText(buf,0,len,x,y);
		}
	}

	public final void drawBlinkingChars(char[] buf, int start, int len, int x, int y, int style, int align, int maxW, int maxH, int cell)
	{
		int w = TextMeasure.measureWidth(buf,0,len);
		paint.setStyle(style);
		// Same back-and-forth scroll as drawBlinkLine, but clipped to maxW by 18 pixels.
		if (w > maxW)
		{
			int diff = w - maxW;
			if (Game.cellFlags[cell] == 0)
			{
				Game.cellCounters[cell]--;
			}
			if (Game.cellFlags[cell] == 1)
			{
				Game.cellCounters[cell]++;
			}
			if (-Game.cellCounters[cell] > diff + 5 && Game.cellFlags[cell] == 0)
			{
				Game.cellFlags[cell] = 1;
			}
			if (Game.cellCounters[cell] == 5 && Game.cellFlags[cell] == 1)
			{
				Game.cellFlags[cell] = 0;
			}
			Game.graphics.setClip(x,y,maxW,18);
			TextMeasure.drawText(buf,0,len,x + Game.cellCounters[cell],y);
			Game.graphics.setClip(0,0,360,640);
		}
		else
		{
			TextMeasure.drawText(buf,0,len,x,y);
		}
	}

	public final void drawShakingChars(char[] buf, int start, int len, int x, int y, int style, int align, int maxW, int maxH)
	{
		int w = TextMeasure.measureWidth(buf,0,len);
		if ((align & 1) != 0)
		{
			x -= w / 2;
		}
		else if ((align & 8) != 0)
		{
			x -= w;
		}
		paint.setStyle(style);
		// Same back-and-forth scroll, but one global position and direction in Game.shakeX and
		// Game.shakeDir serve every caller, clipped to maxW by maxH after alignment.
		if (w > maxW)
		{
			int diff = w - maxW;
			if (Game.shakeDir == 0)
			{
				Game.shakeX--;
			}
			if (Game.shakeDir == 1)
			{
				Game.shakeX++;
			}
			if (-Game.shakeX > diff + 5 && Game.shakeDir == 0)
			{
				Game.shakeDir = 1;
			}
			if (Game.shakeX == 5 && Game.shakeDir == 1)
			{
				Game.shakeDir = 0;
			}
			Game.graphics.setClip(x,y,maxW,maxH);
			TextMeasure.drawText(buf,0,len,x + Game.shakeX,y);
			Game.graphics.setClip(0,0,360,640);
		}
		else
		{
			TextMeasure.drawText(buf,0,len,x,y);
		}
	}

	public final void drawAlignedChars(char[] buf, int start, int len, int x, int y, int style, int align)
	{
		// Unlike drawChars, measures from start, so the alignment matches the chars actually
		// drawn.
		int w = TextMeasure.measureWidth(buf,start,len);
		if ((align & 1) != 0)
		{
			x -= w / 2;
		}
		else if ((align & 8) != 0)
		{
			x -= w;
		}
		paint.setStyle(style);
		paint.drawChars(buf,start,len,x,y);
	}

	public final void drawIcon(int index, int x, int y, int style, int align)
	{
		loadRange(index,rangeScratch);
		paint.setStyle(0);
		paint.setText(textChars,rangeScratch[0],rangeScratch[1]);
		paint.draw(Game.graphics,textChars,0,x,y,1);
	}

	public final void drawBubble(int index, int x, int y, int h, int style)
	{
		loadRange(index,rangeScratch);
		TextMeasure.drawText(Game.graphics,textChars,rangeScratch[0],rangeScratch[1],180,y,300,style,0);
	}

	public final void drawSidebar(int index, int x, int y, int style, int align)
	{
		loadRange(index,rangeScratch);
		paint.setText(textChars,rangeScratch[0],rangeScratch[1]);
		paint.draw(Game.graphics,textChars,0,18,90,0,337,0);
	}

	public final int measureText(int index)
	{
		loadRange(index,rangeScratch);
		return TextMeasure.measureWidth(textChars,rangeScratch[0],rangeScratch[1]);
	}

	public final int measureChars(char[] buf)
	{
		return TextMeasure.measureWidth(buf,0,buf.length);
	}

	/**
	 * Writes one space at destPos and returns 1, the number of chars written.
	 */
	public static int writeSpace(int dummy, char[] dest, int destPos)
	{
		int count = 1;
		for (int i = 0; i < count; i++)
		{
			dest[destPos] = 32;
		}
		return count;
	}

	public static int writeChar(char ch, char[] dest, int destPos)
	{
		dest[destPos] = ch;
		return 1;
	}

	public final void drawAligned(char[] buf, int start, int len, int x, int y, int style, int align, int maxW)
	{
		paint.setStyle(style);
		TextMeasure.drawText(buf,0,len,x,y,0,247);
	}

	/**
	 * True when state has changed since the last render.
	 */
	public final boolean isDirty()
	{
		return dirty;
	}
}
