/*
 * Drives a list or scroll view in one of two modes that setValue picks. With a positive scroll
 * step, moving next or previous and taking focus go through scrollTo. With a step of zero or less,
 * they move a selection through the subclass's findNextIndex, findPreviousIndex and selectIndex.
 * The shared offsets and heights also feed isAtEnd and the scroll indicator that paint draws.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class AbstractSelector extends ExtendedForm {
    protected int selectedIndex;
    protected int navigationMode;
    /** scroll step (0 moves item by item), scroll offset and visible length */
    protected int scrollStep, scrollOffset, viewHeight;

    public abstract boolean selectIndex(int index);
    public abstract int findNextIndex(int index);
    public abstract int findPreviousIndex(int index);
    public abstract boolean scrollTo(int offset);

    /**
     * A step of zero or less also resets the selection to -1, so the next selectNext starts its
     * search at -1 + 1 = 0.
     */
    public final void setValue(int value) {
        this.scrollStep = value;
        if (value <= 0) {
            this.selectedIndex = -1;
        }
    }

    /**
     * The largest offset is totalHeight minus viewHeight: content 400 high in a view 100 high is
     * at the end at offset 300.
     */
    public final boolean isAtEnd() {
        return this.scrollOffset == this.totalHeight - this.viewHeight;
    }

    /**
     * With a scroll step it scrolls by one step; otherwise it moves to the next selectable index.
     */
    public final boolean selectNext() {
        if (this.scrollStep > 0) {
            return this.scrollTo(this.scrollOffset + this.scrollStep);
        } else {
            int nextIndex = this.selectedIndex + 1;
            // Mode 1 wraps past the last index back to the start; other modes stop at itemCount.
            if (this.navigationMode == 1) {
                nextIndex = TextUtil.floorMod(nextIndex, this.itemCount);
                return this.selectIndex(this.findNextIndex(nextIndex));
            } else {
                nextIndex = this.findNextIndex(nextIndex);
                // Stays put on the last index or when findNextIndex returns a negative value. With
                // itemCount 5 and selectedIndex 4, the test 5 < 5 fails and false is returned.
                return this.selectedIndex + 1 < this.itemCount && nextIndex >= 0 ? this.selectIndex(nextIndex) : false;
            }
        }
    }

    public final boolean selectPrevious() {
        if (this.scrollStep > 0) {
            return this.scrollTo(this.scrollOffset - this.scrollStep);
        } else {
            int prevIndex = this.selectedIndex - 1;
            if (this.navigationMode == 1) {
                prevIndex = TextUtil.floorMod(prevIndex, this.itemCount);
                return this.selectIndex(this.findPreviousIndex(prevIndex));
            } else {
                prevIndex = this.findPreviousIndex(prevIndex);
                return this.selectedIndex - 1 >= 0 && prevIndex >= 0 ? this.selectIndex(prevIndex) : false;
            }
        }
    }

    public final void enableAltMode(int val) {
        this.navigationMode = 2;
    }

    public void activate() {
        this.setFocused(false);
    }

    public void deactivate() {
        this.setFocused(false);
        if (this.scrollStep > 0) {
            this.scrollTo(2147483647);
        }

    }

    /**
     * Entering from the end: the scroll branch asks for offset Integer.MAX_VALUE, and the index
     * branch asks findPreviousIndex from Integer.MAX_VALUE. A negative result returns false
     * without focusing.
     */
    public boolean isFocusable() {
        if (this.scrollStep > 0) {
            this.setFocused(true);
            this.scrollTo(2147483647);
            return true;
        } else {
            int lastIndex = this.findPreviousIndex(2147483647);
            if (lastIndex >= 0) {
                this.setFocused(true);
                this.selectIndex(lastIndex);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Entering from the start: scrolls to offset 0 or selects what findNextIndex reports from 0.
     */
    public boolean isSelectable() {
        if (this.scrollStep > 0) {
            this.setFocused(true);
            this.scrollTo(0);
            return true;
        } else {
            int firstIndex = this.findNextIndex(0);
            if (firstIndex >= 0) {
                this.setFocused(true);
                this.selectIndex(firstIndex);
                return true;
            } else {
                return false;
            }
        }
    }

    public final void paint(Graphics g, Drawable indicator) {
        int thumbLength = this.viewHeight;
        int thumbOffset = 0;
        // Thumb length is viewHeight scaled by viewHeight over totalHeight, so it shrinks as the
        // content grows.
        thumbLength = TextUtil.divideFixed(thumbLength * this.viewHeight, this.totalHeight);
        if (thumbLength >= indicator.getPreferredHeight()) {
            thumbOffset = TextUtil.divideFixed(this.scrollOffset * this.viewHeight, this.totalHeight);
        } else {
            // A thumb shorter than the indicator's preferred height takes that height instead. Its
            // offset then maps scrollOffset over the largest offset onto the free track left
            // beside it.
            thumbLength = indicator.getPreferredHeight();
            thumbOffset = TextUtil.divideFixed(this.scrollOffset * (this.viewHeight - thumbLength), this.totalHeight - this.viewHeight);
        }

        if (thumbLength <= this.viewHeight) {
            indicator.draw(g, this.positionX + this.width, this.positionY + this.padTop, thumbOffset, thumbLength);
        }

    }
}
