/*
 * A horizontal strip of images taken from an ImageSource, with an optional name label under the
 * selected item. Behaviour flags are read once from bits of source.getFlags() in the constructor.
 * Keys 2 and 3 move the selection, and depending on the move-activation flag the source is
 * notified on each move or only through execute. Each paint recomputes padding and inner width,
 * decides whether arrows and scrolling are needed, and then draws an odd-sized window of items
 * around the selection.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Horizontal strip of images from an ImageSource with an optional name label below. Its behaviour
 * flags come from bits of source.getFlags().
 */
public final class Carousel2 extends Item implements Triggerable, KeyHandler {

    /**
     * All data comes from this source: count, item size, images, names and readiness; hasContent
     * simply mirrors source.isReady().
     */
    private ImageSource source;
    private Carousel2 overlay;
    /**
     * -1 means no selection, which is both the start value and the result of any invalid index
     * passed to setSelectedIndex.
     */
    private int selectedIndex;
    /**
     * Only updated when activateOnMove is set; it holds the index before the last successful move.
     */
    private int lastSelected;
    /**
     * Index into the Resources theme arrays: 1 when flag bit 4 is set, otherwise 0.
     */
    private int themeIndex;
    private boolean showIndicator;
    private boolean highlightSelected;
    private boolean wrapAround;
    private boolean activateOnMove;
    private boolean locked;
    private Label indicator;
    /**
     * Horizontal padding on each side of the item area, recomputed by updateLayout; innerWidth is
     * width minus twice this.
     */
    private int leftPadding;
    private int innerWidth;

    public Carousel2(ImageSource source) {
        this.source = source;
        // Bit 1 shows the name label, bit 2 wraps navigation, bit 8 activates on move and bit 0x10
        // locks the carousel, which makes it unselectable but still draws its selection.
        showIndicator = (source.getFlags() & 1) != 0;
        wrapAround = (source.getFlags() & 2) != 0;
        activateOnMove = (source.getFlags() & 8) != 0;
        locked = (source.getFlags() & 0x10) != 0;

        if ((source.getFlags() & 4) != 0) {
            themeIndex = 1;
            highlightSelected = true;
        } else {
            themeIndex = 0;
            highlightSelected = false;
        }

        if (this.showIndicator) {
            indicator = new Label();
            indicator.focusable = true;
            indicator.setFont(Resources.indicatorFonts[themeIndex]);
            indicator.setTextColor(Resources.indicatorColors[themeIndex]);
        }

        lastSelected = -1;
        this.selectedIndex = -1;
        // The carousel registers itself as the source's listener, so the source can reach it back.
        source.setListener(this);
    }

    public final void setColor(int color) {
        if (this.showIndicator) {
            indicator.setTextColor(color);
        }
    }

    /**
     * Without wrap, moving from -1 gives 0, and from the last index it returns false; with wrap
     * the next index is reduced through TextUtil.floorMod with the item count.
     */
    public final boolean selectNext() {
        if (source.getCount() > 0) {
            int nextIndex = selectedIndex + 1;
            if (wrapAround) {
                setSelectedIndex(TextUtil.floorMod(nextIndex, source.getCount()));
                return true;
            } else if (nextIndex < source.getCount()) {
                setSelectedIndex(nextIndex);
                return true;
            }
        }

        return false;
    }

    /**
     * Without wrap, moving back from 0 returns false and leaves the selection unchanged.
     */
    public final boolean selectPrevious() {
        if (source.getCount() > 0) {
            int nextIndex = selectedIndex - 1;
            if (wrapAround) {
                setSelectedIndex(TextUtil.floorMod(nextIndex, source.getCount()));
                return true;
            } else if (nextIndex >= 0) {
                setSelectedIndex(nextIndex);
                return true;
            }
        }

        return false;
    }

    public final int getSelectedIndex() {
        return selectedIndex;
    }

    public final int getLastSelected() {
        return lastSelected;
    }

    /**
     * Only negative indexes and an empty source are rejected (both give -1); the label text is
     * refreshed only for an accepted index.
     */
    public final void setSelectedIndex(int index) {
        if (index >= 0 && source.getCount() > 0) {
            selectedIndex = index;
            if (showIndicator) {
                indicator.setText(source.getName(index));
            }
        } else {
            selectedIndex = -1;
        }
    }

    public final void setVisible(boolean flag) {
        // The old focus is captured before the superclass calls change it; becoming visible from
        // unfocused loads the source, and hiding from focused resets it.
        boolean lastFocused = focused;
        super.setVisible(flag);
        super.setFocused(flag);
        if (flag && !lastFocused) {
            source.load();
        } else if (!flag && lastFocused) {
            source.reset();
        }
    }

    public final void setData(Object data) {
        source.setData(data);
    }

    public final int getContentHeight() {
        // Sum of top padding, item height, the label gap and line height when the label is shown,
        // and bottom padding; 0 when the source is not ready.
        if (hasContent()) {
            return Resources.topPadding[themeIndex] + source.getItemHeight()
                    + (showIndicator ? Resources.indicatorGap[themeIndex] + indicator.getLineHeight() : 0)
                    + Resources.bottomPadding[themeIndex];
        } else {
            return 0;
        }
    }

    public final boolean isSelectable() {
        return !locked && hasContent();
    }

    public final boolean hasContent() {
        return source.isReady();
    }

    public final void paint(Graphics g) {
        paintLayer(g, 0);
    }

    /**
     * Pass 1 only repaints an overflowing, focused label on its own background; any other pass
     * draws the full strip.
     */
    public final void paintLayer(Graphics g, int pass) {
        if (!hasContent()) {
            return;
        }

        updateLayout();
        if (showIndicator) {
            indicator.setScrolling(focused);
        }

        if (pass == 1) {
            if (showIndicator && focused && indicator.isOverflowing()) {
                g.setColor(Resources.backgroundColors[themeIndex]);
                indicator.fillArea(g);
                indicator.paintLayer(g, pass);
            }
        } else {
            int i;
            g.setColor(Resources.backgroundColors[themeIndex]);
            g.fillRect(positionX, positionY, width, getContentHeight());
            if (needsScroll()) {
                int iconOffset = positionY + Resources.topPadding[themeIndex] + (source.getItemWidth() - Resources.arrowHeight) / 2;
                g.setColor(Resources.arrowColors[themeIndex]);

                BorderPainter.drawRectRows(g, positionX + Resources.arrowLeftOffset[themeIndex], iconOffset, Resources.arrowLeftImage);
                BorderPainter.drawRectRows(g, positionX + leftPadding + innerWidth + Resources.arrowRightOffset[themeIndex], iconOffset, Resources.arrowRightImage);
            }


            int itemWidth = source.getItemWidth();
            int itemHeight = source.getItemHeight();

            int maxDisplayed;
            if (!needsScroll()) {
                maxDisplayed = source.getCount();
            } else {
                // The count of items that fit is forced odd so the selection can sit in the
                // middle. For example, innerWidth 100 and item width 24 give 4, reduced to 3.
                maxDisplayed = innerWidth / source.getItemWidth();
                if ((maxDisplayed & 1) == 0) {
                    maxDisplayed--;
                }
            }

            if (maxDisplayed < 0) {
                maxDisplayed = 0;
            }

            // Spare space is split into maxDisplayed + 1 gaps, and the row is centred. Continuing
            // the example: pad = (100 - 72) / 4 = 7 and the row is 3 * 31 - 7 = 86 wide, so it
            // starts (100 - 86) / 2 = 7 past leftPadding.
            int pad = (innerWidth - maxDisplayed * itemWidth) / (maxDisplayed + 1);
            int destX = positionX + leftPadding + (innerWidth - ((itemWidth + pad) * maxDisplayed - pad)) / 2;
            int top = positionY + Resources.topPadding[themeIndex];

            // first visible item, and where the indicator text is aligned relative to the selection
            int delta = 0;
            // delta is the first source index drawn. With 10 items and 3 shown (half 1): selection
            // 0 gives delta 0 and alignment -1; selection 5 gives delta 4 and alignment 0;
            // selection 9 gives delta 8, clamped to 7, with a positive alignment.
            int half = maxDisplayed / 2;
            int indicatorAlignment;
            if ((maxDisplayed & 1) == 0) {
                // An even window only happens without scrolling, so delta stays 0 and the label
                // side depends on which half the selection is in.
                indicatorAlignment = selectedIndex >= half ? 1 : -1;
            } else {
                indicatorAlignment = selectedIndex - half;
                if (selectedIndex > half) {
                    if ((delta = selectedIndex - half) > source.getCount() - maxDisplayed) {
                        delta = source.getCount() - maxDisplayed;
                    } else {
                        indicatorAlignment = 0;
                    }
                }
            }

            int indicatorOffsetX = 0;

            for (i = 0; i < maxDisplayed; i++) {
                int itemX = destX + i * (itemWidth + pad);
                // An item counts as selected when the carousel is focused or locked, so a locked
                // carousel still shows its selection unfocused.
                boolean selected = (locked || focused) && i + delta == selectedIndex;
                if (selected) {
                    indicatorOffsetX = itemX;
                }

                //highlight selected if applicable
                if (highlightSelected && selected) {
                    // Fills the cell, then sets its four corner pixels to a second colour.
                    g.setColor(Resources.selectionColors[themeIndex][0]);
                    g.fillRect(itemX, top, itemWidth, itemHeight);
                    g.setColor(Resources.selectionColors[themeIndex][1]);
                    g.fillRect(itemX, top, 1, 1);
                    g.fillRect(itemX + itemWidth - 1, top, 1, 1);
                    g.fillRect(itemX, top + itemHeight - 1, 1, 1);
                    g.fillRect(itemX + itemWidth - 1, top + itemHeight - 1, 1, 1);
                }

                g.drawImage(source.getImage(i + delta, selected), itemX + itemWidth / 2, top + itemHeight / 2,
                        Graphics.VCENTER | Graphics.HCENTER);
            }

            if (showIndicator && focused) {
                int indicatorY = top + (source.getItemHeight() + Resources.indicatorGap[themeIndex]);
                int anchor;
                int startX;
                int indicatorWidth;

                // Negative: the label starts at the selected item and runs to the inner right
                // edge. Zero: it spans the whole inner width. Positive: it runs from the inner
                // left edge to the selected item's right edge.
                if (indicatorAlignment < 0) {
                    anchor = 0;
                    startX = indicatorOffsetX;
                    indicatorWidth = positionX + leftPadding + innerWidth - startX;
                } else if (indicatorAlignment == 0) {
                    anchor = 1;
                    startX = positionX + leftPadding;
                    indicatorWidth = innerWidth;
                } else {
                    anchor = 2;
                    startX = positionX + leftPadding;
                    indicatorWidth = indicatorOffsetX + itemWidth - startX;
                }

                indicator.setAlignment(anchor, 0);
                indicator.setWidth(indicatorWidth);
                indicator.setLocation(startX, indicatorY);
                indicator.paint(g);
            }
        }

        if (showIndicator && focused && indicator.isOverflowing()) {
            // While the focused label overflows, the carousel re-registers itself with the canvas
            // on every paint, which is what keeps pass 1 repainting it.
            GameCanvas.getInstance().addEffect(50, this);
        }
    }

    public final boolean handleKey(int key) {
        if (!hasContent()) {
            return false;
        }

        boolean success = false;
        int lastIndex = selectedIndex;

        // Navigation is ignored once AppController is exiting, so the method returns false.
        if (!AppController.getInstance().isExiting()) {
            if (key == 2) {
                success = selectPrevious();
            } else if (key == 3) {
                success = selectNext();
            }
        }

        if (success) {
            // With activateOnMove each move notifies the source straight away and records the index it
            // moved away from.
            if (activateOnMove) {
                lastSelected = lastIndex;
                source.activateItem(selectedIndex);
            }

            return true;
        } else {
            return false;
        }
    }

    public final boolean handleKeyRelease(int key) {
        return false;
    }

    /**
     * Without activateOnMove, the source is notified only when the item is activated.
     */
    public final boolean execute() {
        // With activateOnMove the source was already notified on each move, so this returns false.
        if (!activateOnMove) {
            return source.activateItem(selectedIndex);
        }
        return false;
    }

    private boolean needsScroll() {
        // Scrolling is needed when all items side by side exceed width minus a side margin on each
        // side. For example, 5 items of 20 in width 120 with margin 8 give 100 > 104, which is
        // false, so there is no scrolling.
        return source.getCount() * source.getItemWidth() > this.width - (Resources.sideMargin[themeIndex] << 1);
    }

    public final void setWidth(int width) {
        super.setWidth(width);
        updateLayout();
    }

    private void updateLayout() {
        if (needsScroll()) {
            // When scrolling, the padding leaves room for an arrow on each side.
            leftPadding = Resources.arrowLeftOffset[themeIndex] + Resources.arrowSpacing + Resources.arrowRightOffset[themeIndex];
        } else {
            leftPadding = Resources.sideMargin[themeIndex];
        }

        this.innerWidth = width - (leftPadding << 1);
    }

    public final void addOverlay(Carousel2 carousel) {
        overlay = carousel;
    }

    public final Carousel2 getSessionScreen() {
        return overlay;
    }
}
