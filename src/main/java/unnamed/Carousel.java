package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Vertical list of child items with scrolling and a selected item.
 */
public final class Carousel extends AbstractSelector {
	
	/** layout align mode flags */
	public int alignment;
	
	/** top offset of each item; the last entry holds the total height */
	private int[] itemOffsets;
	
	/**
	 * Supplies the painter whose width is reserved for the scroll indicator.
	 */
	private CarouselItem host;
	
	/** set while no child items are shown */
	private boolean empty;
	
	/** whether the items are taller than the view, which then shows the scroll indicator */
	private boolean overflowing;
	
	/** first and last visible item, and the top of the first one relative to the view */
	private int firstVisible, lastVisible, drawOffset;
	
	public Carousel(CarouselItem host) {
		// The host is applied before the fields below are set. Later calls overwrite anything it
		// set for visible, navigationMode, empty or selectedIndex.
		attachTo(host);
		
		this.visible = true;
		// Mode 1 keeps focus inside this carousel at either end. Only mode 2 hands it on to the
		// active screen.
		this.navigationMode = 1;
		
		reset();
	}
	
	public final void attachTo(CarouselItem host) {
		this.host = host;
		host.apply(this);
	}
	
	public final void reset() {
		this.empty = true;
		this.selectedIndex = -1;
	}
	
	/**
	 * Set child list and keep index unchanged.
	 */
	public final synchronized void setChildren(Item[] children) {
		super.setChildren(children);
		// itemCount always follows the array length here. appendItem relies on this when it writes
		// at children[itemCount].
		this.itemCount = this.children.length;
		this.empty = itemCount == 0;
	}
	
	public final synchronized void setChildren(Item[] children, int selectedIndex) {
		setChildren(children);
		// Picks the first selectable child at or after the requested index. A negative index
		// counts as 0. The result is -1 when nothing qualifies or the carousel is locked.
		this.selectedIndex = findNextIndex(selectedIndex);
	}
	
	public final synchronized void appendItem(Item item) {
		// The array grows by one per call. itemOffsets stays stale until invalidate runs.
		Item[] updated = new Item[children.length + 1];
		System.arraycopy(children, 0, updated, 0, children.length);
		children = updated;
		item.focused = false;
		item.setParent(this);
		children[this.itemCount] = item;
		this.itemCount++;
		this.empty = false;
	}

	/**
	 * Recalculate internal metrics, as after styling, size or child item changes.
	 * Also updates anchor coordinates to fit within new view size.
	 */
	public final synchronized void invalidate() {
		// Cleared first so that layoutChildren detects overflow afresh and runs at most one
		// narrower pass.
		overflowing = false;
		// A focusable carousel takes the height of its items, so no scroll indicator is laid out.
		layoutChildren(width - (padLeft + padRight),
						focusable? Integer.MAX_VALUE : viewHeight);

		totalHeight = itemOffsets[itemCount];
		
		if (focusable) {
			viewHeight = totalHeight;
			height = viewHeight + padTop + padBottom;
			firstVisible = 0;
			lastVisible = itemCount - 1;
			drawOffset = 0;
		} else if (visible && selectedIndex >= 0 && viewHeight > 0) {
			// keep selected item in view
			int offsetLimit;
			// If the bottom of the selected item is below the view, scroll so that it touches the
			// view bottom. Example: top 100, height 20, viewHeight 80, scrollOffset 0 gives 120 >
			// 80, so scrollTo(40).
			if ((offsetLimit = itemOffsets[selectedIndex] + itemHeight(selectedIndex)) > scrollOffset + viewHeight) {
				scrollTo(offsetLimit - viewHeight);
			} else {
				// Re-clamps the old offset to the new sizes and refreshes the visible range.
				scrollTo(scrollOffset);
			}			
		} else {
			scrollTo(scrollOffset);
		}
		
		// update content width for the scroll indicator, if any
		setWidth(width);
	}
	
	public final void setWidth(int width) {
		this.width = width;
		// update content width for child items
		minWidth = this.width - (padLeft + padRight + (overflowing? host.painter.getPreferredWidth() : 0));
	}
	
	public final void setHeight(int height) {
		this.height = height;
		this.viewHeight = this.height - padTop - padBottom;
	}
	
	/**
	 * Check if any child item may become focused
	 */
	public final boolean hasSelectable() {
		if (visible) {
			// A lock counts as selectable, even though findNextIndex returns -1 while locked.
			if (scrollStep > 0) {
				return true;
			}
			if (findNextIndex(0) > -1) {
				return true;
			}
		}
		return false;
	}
	
	public final boolean hasOverflow() {
		return overflowing;
	}
	
	public final int getSelectedOffset() {
		return scrollOffset;
	}	
	
	/**
	 * Scroll view to offset; returns whether the offset changed.
	 */
	public final synchronized boolean scrollTo(int offset) {
		// clamp offset
		int lastOffset = scrollOffset;
		// Range is 0 to max(0, totalHeight - viewHeight). Example: total 300, view 100 gives
		// 0..200.
		scrollOffset = TextUtil.clamp(offset, 0, Math.max(0, totalHeight - viewHeight));

		int layoutOffset = 0;
		// calculate new scroll offset
		if (overflowing) {
			layoutOffset = scrollOffset;
		} else {
			// if not overflowing then align all items with layout flags
			switch (alignment) {
			// Not overflowing means totalHeight <= viewHeight, so this offset is zero or negative.
			// Example: total 60, view 100 gives -20, which centres the items. Mode 2 gives -40,
			// which aligns them to the bottom. Other modes keep them at the top.
			case 1: layoutOffset = (totalHeight - viewHeight) / 2; break;
			case 2: layoutOffset = totalHeight - viewHeight; break;
			}
			
			scrollOffset = 0;
		}
		
		// set first and last visible items
		firstVisible = findItemAt(layoutOffset);
		// Uses the last pixel row of the view.
		lastVisible = findItemAt(layoutOffset + viewHeight - 1);
		// Negative when the first item is partly scrolled above the view, positive when alignment
		// pushes the items down.
		drawOffset = itemOffsets[firstVisible] - layoutOffset;
		
		// In page mode the selection is the lowest item in view that may be selected and has a link.
		if (scrollStep > 0) {
			int i = Math.min(lastVisible, itemCount - 1);
			while (i >= firstVisible && !(children[i].hasSelectable() && children[i] instanceof Focusable
					&& ((Focusable) children[i]).isSelectable())) i--;
			selectItem(i >= firstVisible ? i : -1);
		}
		return lastOffset != scrollOffset;
	}
	
	/**
	 * Find topmost visible item at scroll offset.
	 */
	private int findItemAt(int offset) {
		// Returns the last item whose top is at or above offset, clamped to 0..itemCount-1.
		// Anchors are 1-based. Example: offsets {0,10,20,30} give 1 for 15, 0 for -20 and 2 for
		// 35. With no items the result is 0.
		int start = 1, end = itemCount + 1, anchor = (end + 1) / 2;
		// binary search for offset in item range
		for (int[] offsets = itemOffsets; start < anchor;) {
			if (offsets[anchor - 1] < offset) {
				start = anchor;
			} else if(offsets[anchor - 1] > offset) {
				end = anchor;
			} else {
				// found offset
				start = end = anchor;
			}
			
			anchor = (start + end) / 2;
		}
		return anchor - 1;
	}
	
	private synchronized void selectItem(int index) {
		// Focusing or unfocusing may resize an item, and then itemOffsets no longer matches the
		// heights.
		boolean heightRefreshNeeded = false;
		// A negative index only stores -1. The previous child keeps its focus state.
		if (index >= 0) {
			if (selectedIndex >= 0) {
				int heightBefore = children[selectedIndex].getHeight();
				children[selectedIndex].setFocused(false);
				heightRefreshNeeded |= heightBefore != children[selectedIndex].getHeight();
			}
			
			int heightBefore = children[index].getHeight();
			children[index].setFocused(true);
			heightRefreshNeeded |= heightBefore != children[index].getHeight();
		}
		selectedIndex = index;
		if (heightRefreshNeeded) {
			invalidateContainer();
		}
	}
	
	public final int getSelectedIndex() {
		return selectedIndex;
	}
	
	public final int findNextIndex(int start) {
		if (scrollStep > 0) {
			return -1;
		}
		
		int result = -1;
		start = Math.max(start, 0);
		for (int i = start; i < itemCount; i++) {
			if (children[i].hasSelectable()) {
				result = i;
				break;
			}
		}
		return result;
	}
	
	public final int findPreviousIndex(int end) {
		if (scrollStep > 0) {
			return -1;
		}
		
		int result = -1;
		// An end past the last item is clamped to it.
		end = Math.min(end, itemCount - 1);
		for (int i = end; i >= 0; i--) {
			if (children[i].hasSelectable()) {
				result = i;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Might scroll to fit item.
	 */
	public final synchronized boolean selectIndex(int index) {		
		// Scrolls only in the direction of movement. Returns true when the selection moved, even
		// without scrolling. Returns false for the same index or when nothing is selected.
		int oldIndex = selectedIndex;
		selectItem(index);
		int offsetLimit;
		if (selectedIndex >= 0) {
			if (index > oldIndex) {
				if ((offsetLimit = itemOffsets[selectedIndex] + itemHeight(selectedIndex)) > scrollOffset + viewHeight) {
					return scrollTo(offsetLimit - viewHeight);
				}
				return true;

			} else if (index < oldIndex) {
				// Moving up scrolls just far enough to show the item's top.
				if ((offsetLimit = itemOffsets[selectedIndex]) < scrollOffset) {
					return scrollTo(offsetLimit);
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Height of a particular item
	 */
	private int itemHeight(int index) {
		return children[index].getHeight();
	}
	
	/**
	 * Calculates size of layout, including each item in itemOffsets.
	 * If the maximum height is exceeded, a second layout pass is executed.
	 */
	private void layoutChildren(int itemWidth, int maxHeight) {
		// A larger array is reused, and entries past itemCount are ignored.
		if (itemOffsets == null || itemCount + 1 > itemOffsets.length) {
			itemOffsets = new int[itemCount + 1];
		}

		Item item;
		int offset = 0;
		
		for (int i = 0; i < itemCount; i++) {			
			// ensure all items have correct content width
			if ((item = children[i]).isClipped() || item.getWidth() != itemWidth) {
				item.setWidth(itemWidth);
				item.invalidate();
			}
			
			itemOffsets[i] = offset;
			offset += item.getHeight();
			
			// The second pass is narrower by the indicator width, for example 176 - 6 = 170. It
			// cannot recurse again because overflowing stays true.
			if (!overflowing && offset > maxHeight) {
				overflowing = true;
				// if initial pass led to overflow, run a second pass on layed out items with new content width
				layoutChildren(itemWidth - host.painter.getPreferredWidth(), maxHeight);
				return;
			}
		}
		itemOffsets[itemCount] = offset;
	}
	
	/**
	 * Paints child items at current offset, as well as optional border.
	 */
	public final synchronized void paint(Graphics g) {
		// paint border and any background the container may have
		host.paintBackground(g, positionX, positionY, width, height);

		if (!empty) {
			saveClip(g);
			// Children paint only inside the vertical padding.
			g.setClip(positionX, positionY + padTop, width, viewHeight);
			int x = positionX + padLeft, y = positionY + padTop + drawOffset;
			for (int i = 0; i < firstVisible; i++) {
				// Moves items out of range far off the canvas, so their coordinates from an
				// earlier scroll no longer place them on screen.
				children[i].setLocation(-4000, -4000); // hide off-canvas
			}
			for (int i = lastVisible + 1; i < itemCount; i++) {
				children[i].setLocation(-4000, -4000);
			}
			for (int i = firstVisible; i <= lastVisible; i++) { // paint only visible items
				Item child;
				(child = children[i]).setLocation(x, y);
				child.paint(g);
				y += child.getHeight();
			}
			// paint scroll indicator
			if (overflowing) {
				paint(g, host.painter);
			}
			restoreClip(g);
		}
	}
	
	/**
	 * Invoke focused widget or change selected item.
	 */
	public final synchronized boolean handleKey(int keyCode) {
		// The selected child sees the key first. Only keys it does not consume move the selection.
		if (!empty && visible && selectedIndex >= 0 && children[selectedIndex] instanceof KeyHandler) {
			if (((KeyHandler) children[selectedIndex]).handleKey(keyCode)) {
				return true; // consumed
			}
		}
		
		switch (keyCode) {
		
		case 4:
			if (moveForward()) return true;
			break;
		case 5:
			if (moveBackward()) return true;
			break;
		case 6:
			if (executeSelected()) return true;
		}
		return false;
	}
	
	public final synchronized boolean handleKeyRelease(int keyCode) {
		if (!empty && visible && selectedIndex >= 0 && children[selectedIndex] instanceof KeyHandler) {
			if (((KeyHandler) children[selectedIndex]).handleKeyRelease(keyCode)) {
				return true; // consumed
			}
		}
		
		// Release also moves the selection, but code 6 is acted on only on press.
		switch (keyCode) {
		case 4:
			if (moveForward()) return true;
			break;
		case 5:
			if (moveBackward()) return true;
			break;
		}
		return false;
	}
	
	public final boolean executeSelected() {
		if (!empty && visible && selectedIndex >= 0 && children[selectedIndex] instanceof Triggerable) {
			return ((Triggerable) children[selectedIndex]).execute();
		}
		return false;
	}
	
	private boolean moveForward() {
		if (selectNext()) {
			return true;
		}
		if (navigationMode == 2) {
			return GameCanvas.getInstance().getActiveScreen().moveFocusForward();
		}
		return false;
	}
	
	private boolean moveBackward() {
		if (selectPrevious()) {
			return true;
		}
		if (navigationMode == 2) {
			return GameCanvas.getInstance().getActiveScreen().moveFocusBackward();
		}
		return false;
	}
	
	public final synchronized void setFocused(boolean focused) {
		super.setFocused(focused);
		
		if (visible) {
			// select default item
			if (focused && selectedIndex < 0) {
				// On first focus the first selectable child becomes the default.
				selectedIndex = findNextIndex(0);
			}
			// pass on focus
			if (selectedIndex >= 0) {
				children[selectedIndex].setFocused(focused);
			}
		}
	}
	
	public final boolean isFocusable() {
		boolean result = super.isFocusable();

		if (!empty && visible && selectedIndex >= 0 && children[selectedIndex] instanceof Focusable) {
			if (result |= ((Focusable) children[selectedIndex]).isFocusable()) {
				return true;
			}
		}
		return result;
	}
	
	public final boolean isHighlighted() {
		return false;
	}
	
	public final boolean accepts(int keyCode) {
		return keyCode == 4 || keyCode == 5 || keyCode == 6;
	}
	
	public final boolean isSelectable() {
		boolean result = super.isSelectable();

		if (!empty && visible && selectedIndex >= 0 && children[selectedIndex] instanceof Focusable) {
			if (result |= ((Focusable) children[selectedIndex]).isSelectable()) {
				return true;
			}
		}
		return result;
	}
	
	public final void activate() {
		super.activate();
		
		if (!empty && visible && selectedIndex >= 0 && children[selectedIndex] instanceof Focusable) {
			((Focusable) children[selectedIndex]).activate();
		}
	}
	
	public final void deactivate() {
		super.deactivate();
		
		if (!empty && visible && selectedIndex >= 0 && children[selectedIndex] instanceof Focusable) {
			((Focusable) children[selectedIndex]).deactivate();
		}
	}
}
