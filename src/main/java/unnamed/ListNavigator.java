package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Vertical list whose rows belong to a Selectable host, beside Carousel which owns real child
 * items. The host has two reusable row items and fills one of them for an index: the first for
 * the selected row, the second for any other. Only the rows in view are filled and painted.
 * Fire acts on the selected row through host.executeItem(index).
 */
public final class ListNavigator extends AbstractSelector {
	private Selectable host;
	
	/**
	 * Supplies the background and the scroll indicator painter.
	 */
	private CarouselItem style;
	
	/**
	 * Top of each row in content coordinates, as laid out by invalidate; the entry after the last
	 * row holds the total height. Null until the first layout.
	 */
	private int[] rowTops;
	
	/**
	 * These are the rows overlapping the view, both ends included, as set by scrollTo. They are
	 * valid only while rowTops is set and the host has rows.
	 */
	private int firstRow, lastRow;
	
	public ListNavigator(Selectable host, CarouselItem style) {
		this.host = host;
		this.style = style;
		style.apply(this);
		// The rows report size changes, e.g. an expanding entry, to this list through invalidateContainer.
		host.getFirstItem().setParent(this);
		host.getSecondItem().setParent(this);
		visible = true;
		// As in Carousel, mode 1 keeps focus inside at either end; enableAltMode sets mode 2.
		navigationMode = 1;
		reset();
	}
	
	/**
	 * Drops the selection and the layout; the next invalidate lays out again.
	 */
	public final synchronized void reset() {
		selectedIndex = -1;
		scrollOffset = 0;
		itemCount = 0;
		rowTops = null;
	}
	
	public final void setHeight(int height) {
		super.setHeight(height);
		// With height 100, padTop 4 and padBottom 3, 93 pixels of rows show.
		viewHeight = height - padTop - padBottom;
	}
	
	/**
	 * Measures every row of the host and keeps the selected row in view.
	 */
	public final synchronized void invalidate() {
		int count = itemCount = host.size();
		// The host may have shrunk; an empty host leaves -1, meaning no selection.
		if (selectedIndex >= count) {
			selectedIndex = count - 1;
		}
		// An array that is big enough is reused; entries past count are stale but are never read.
		if (rowTops == null || rowTops.length < count + 1) {
			rowTops = new int[count + 1];
		}
		int top = 0;
		for (int i = 0; i < count; i++) {
			rowTops[i] = top;
			top += measureRow(i);
		}
		rowTops[count] = top;
		totalHeight = top;
		if (selectedIndex >= 0) {
			// Direction 0 shows the whole row at whichever edge cuts it. Without a selection, the
			// old offset is clamped to the new height.
			scrollIntoView(selectedIndex, 0);
		} else {
			scrollTo(scrollOffset);
		}
	}
	
	/**
	 * Width left for the rows, less the scroll indicator when the rows do not fit.
	 */
	private int rowWidth() {
		// A width of 240, paddings of 4 and 4, and an indicator 4 wide give 228 when the rows
		// scroll and 232 otherwise.
		return getWidth() - padLeft - padRight - (totalHeight > viewHeight ? style.painter.getPreferredWidth() : 0);
	}
	
	private Item fillRow(int index) {
		boolean selected = index == selectedIndex;
		// This must come before the item is read, so that the host has filled the item with this
		// row.
		host.setItemSelected(index, selected);
		Item row = selected ? host.getFirstItem() : host.getSecondItem();
		if (row.getWidth() != rowWidth()) {
			row.setWidth(rowWidth());
		}
		return row;
	}
	
	private int measureRow(int index) {
		Item row = fillRow(index);
		row.invalidate();
		return row.getHeight();
	}
	
	/**
	 * Measures one row again, as after it gained or lost the selection, and moves the rows below.
	 */
	private void remeasureRow(int index) {
		// A row laid out at 36 to 54 that now measures 30 gives delta 12, and every later top
		// moves down by 12.
		int delta = measureRow(index) - (rowTops[index + 1] - rowTops[index]);
		// The loop runs through itemCount so that the total-height entry after the last row moves
		// as well.
		for (int i = index + 1; i <= itemCount; i++) {
			rowTops[i] += delta;
		}
		totalHeight = rowTops[itemCount];
	}
	
	/**
	 * Scroll view to offset; returns whether the offset changed.
	 */
	public final synchronized boolean scrollTo(int offset) {
		int lastOffset = scrollOffset;
		// A total of 300 and a view of 93 allow offsets 0 to 207; content shorter than the view
		// pins the offset to 0.
		scrollOffset = TextUtil.clamp(offset, 0, Math.max(0, totalHeight - viewHeight));
		if (rowTops != null && itemCount > 0) {
			firstRow = rowAt(scrollOffset);
			// The last visible pixel is at offset + viewHeight - 1, so a row starting just below
			// the view is not drawn.
			lastRow = rowAt(scrollOffset + viewHeight - 1);
		}
		return lastOffset != scrollOffset;
	}
	
	public final int getSelectedOffset() {
		return scrollOffset;
	}
	
	/**
	 * The last row whose top is at or above offset.
	 */
	private int rowAt(int offset) {
		int row = 0;
		while (row < itemCount - 1 && rowTops[row + 1] <= offset) {
			row++;
		}
		return row;
	}
	
	/**
	 * Scrolls just far enough to show the whole row: its bottom when moving down (direction > 0),
	 * its top when moving up, and either when direction is 0.
	 */
	private boolean scrollIntoView(int index, int direction) {
		// A view of 93 at offset 0 and a row ending at 110 scroll to 17.
		if (direction >= 0 && rowTops[index + 1] > scrollOffset + viewHeight) {
			return scrollTo(rowTops[index + 1] - viewHeight);
		}
		if (direction <= 0 && rowTops[index] < scrollOffset) {
			return scrollTo(rowTops[index]);
		}
		// This is still called so that a changed total height re-clamps the offset and the visible
		// rows are found again.
		return scrollTo(scrollOffset);
	}
	
	public final int getSelectedIndex() {
		return selectedIndex;
	}
	
	/**
	 * Selects a row of the host and scrolls it into view. Returns false for an index outside the
	 * host's rows and for the row already selected.
	 */
	public final synchronized boolean selectIndex(int index) {
		int count = host.size();
		if (index < 0 || index >= count) {
			return false;
		}
		int oldIndex = selectedIndex;
		selectedIndex = index;
		// selectedIndex is already set, so a repeated index changes nothing else.
		if (index == oldIndex) {
			return false;
		}
		// A new row in the first item starts unexpanded and with its text scroll reset.
		host.getFirstItem().setFocused(focused);
		if (rowTops != null) {
			// The host's row count has changed since the last layout, so every top is measured
			// again.
			if (count != itemCount) {
				invalidate();
			} else {
				// The old row now fills the second item and the new row the first, so both heights
				// change. Both are measured again before scrollIntoView reads the tops.
				if (oldIndex >= 0 && oldIndex < count) {
					remeasureRow(oldIndex);
				}
				remeasureRow(index);
				scrollIntoView(index, index - oldIndex);
			}
		}
		return true;
	}
	
	/**
	 * Every row can be selected; -1 when start is past the last row.
	 */
	public final int findNextIndex(int start) {
		start = Math.max(start, 0);
		return start < host.size() ? start : -1;
	}
	
	public final int findPreviousIndex(int end) {
		return Math.min(end, host.size() - 1);
	}
	
	public final synchronized void setFocused(boolean focused) {
		super.setFocused(focused);
		// An empty host gives -1, which selectIndex rejects, so there is still no selection.
		if (focused && selectedIndex < 0) {
			selectIndex(findNextIndex(0));
		}
		host.getFirstItem().setFocused(focused);
	}
	
	public final boolean executeSelected() {
		return false;
	}
	
	public final boolean accepts(int keyCode) {
		return keyCode == 4 || keyCode == 5 || keyCode == 6;
	}
	
	public final synchronized void paint(Graphics g) {
		style.paintBackground(g, positionX, positionY, getWidth(), getHeight());
		if (rowTops != null && itemCount > 0) {
			saveClip(g);
			g.clipRect(positionX, positionY + padTop, getWidth(), viewHeight);
			int x = positionX + padLeft;
			// A row cut at the top starts above the clip: a top of 36 at offset 40 is drawn 4
			// pixels up.
			int y = positionY + padTop + rowTops[firstRow] - scrollOffset;
			for (int i = firstRow; i <= lastRow; i++) {
				// Heights come from rowTops; paint fills each row but never measures it.
				Item row = fillRow(i);
				row.setLocation(x, y);
				row.paint(g);
				y += rowTops[i + 1] - rowTops[i];
			}
			if (totalHeight > viewHeight) {
				paint(g, style.painter);
			}
			restoreClip(g);
		}
	}
	
	/**
	 * The selected row sees the key first. Up and down move the selection; fire acts on the
	 * selected row.
	 */
	public final synchronized boolean handleKey(int keyCode) {
		if (selectedIndex >= 0 && host.getFirstItem() instanceof KeyHandler
				&& ((KeyHandler) host.getFirstItem()).handleKey(keyCode)) {
			return true;
		}
		if (keyCode == 6 && selectedIndex >= 0) {
			host.executeItem(selectedIndex);
			return true;
		}
		return move(keyCode);
	}
	
	/**
	 * Held up and down keys repeat the move; fire acts on press only.
	 */
	public final synchronized boolean handleKeyRelease(int keyCode) {
		if (selectedIndex >= 0 && host.getFirstItem() instanceof KeyHandler
				&& ((KeyHandler) host.getFirstItem()).handleKeyRelease(keyCode)) {
			return true;
		}
		return move(keyCode);
	}
	
	/**
	 * Down (4) and up (5) move the selection. Past either end, mode 2 hands focus on to the
	 * screen's next or previous item.
	 */
	private boolean move(int keyCode) {
		switch (keyCode) {
		case 4:
			// && binds before ||, so the screen's focus moves only when the selection cannot move
			// and the mode is 2.
			return selectNext() || navigationMode == 2 && GameCanvas.getInstance().getActiveScreen().moveFocusForward();
		case 5:
			return selectPrevious() || navigationMode == 2 && GameCanvas.getInstance().getActiveScreen().moveFocusBackward();
		}
		return false;
	}
}
