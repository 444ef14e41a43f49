/*
 * Base node of the UI tree, holding position, size, padding, visibility and focus flags, a parent
 * link and a child array. paint and invalidate recurse through the children in array order.
 * setChildren drops null entries, clears each child's focus and points each child back at this
 * node. saveClip and restoreClip store and reapply a Graphics clip rectangle, so a save has to
 * come before its restore.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Item {
    
    /** number of pixels of padding on the left, above, right and below */
    public int padLeft, padTop, padRight, padBottom;
    
    /** x-coordinate of the current position */
    public int positionX;
    
    /** y-coordinate of the current position */
    public int positionY;
    
    /** Current free-to-use size */
    public int width, height;
    public int minWidth;
    public int minHeight;
    
    public boolean visible, focusable;
    
    /** whether the item currently has focus. */
    public boolean focused;
    
    protected boolean clipped;
    
    private int clipX;
    public int clipY;
    private int clipWidth;
    public int clipHeight;
    /**
     * Set by setChildren and adoptChildren. It is null at the root, where getRoot and
     * invalidateContainer stop.
     */
    private Item parent;
    protected Item[] children;
    
    
    public void setLocation(int x, int y) {
        positionX = x;
        positionY = y;
    }
    
    public final void setSize(int w, int h) {
        setWidth(w);
        setHeight(h);
    }
    
    public void setWidth(int w) {
        this.width = w;
    }
    
    public void setHeight(int h) {
        this.height = h;
    }
    
    public final void setBounds(int x, int y, int w, int h) {
        setLocation(x, y);
        setSize(w, h);
    }
    
    public final void setPadding(int left, int top, int right, int bottom) {
        this.padLeft = left;
        this.padTop = top;
        this.padRight = right;
        this.padBottom = bottom;
    }
    
    public void setVisible(boolean visible) {
        this.visible = visible;
    }
    
    public void setFocused(boolean focused) {
        this.focused = focused;
    }
    
    public final void setParent(Item parent) {
        this.parent = parent;
    }
    
    public int getWidth() {
        return width;
    }
    
    public int getHeight() {
        return getPreferredHeight();
    }
    
    /**
     * The height this item takes in a list. Items that measure themselves override this, and
     * getHeight goes through it.
     */
    public int getPreferredHeight() {
        return height;
    }
    
    public boolean isVisible() {
        return visible;
    }
    
    public final Item getParent() {
        return parent;
    }
    
    public final boolean isClipped() {
        return clipped;
    }
    
    /** Renders the item on screen. */
    public void paint(Graphics g) {
        if (children != null) {
            // Children paint in array order, so later ones draw over earlier ones.
            for (int i = 0; i < children.length; i++) {
                children[i].paint(g);
            }
        }
    }
    
    public void paintLayer(Graphics g, int layer) {
        paint(g);
    }
    
    /** Invalidates this item and all of its children. */
    public void invalidate() {
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                children[i].invalidate();
            }
        }
    }
    
    /**
     * Whether a list may select this item or focus may move to it: a leaf that is shown or
     * focusable. A Carousel overrides it to ask its own children.
     */
    public boolean hasSelectable() {
        return visible || focusable;
    }
    
    public final void saveClip(Graphics g) {
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipWidth = g.getClipWidth();
        clipHeight = g.getClipHeight();
    }
    
    public final void restoreClip(Graphics g) {
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    public final Item[] getChildren() {
        return children;
    }
    
    public void setChildren(Item[] c) {
        // Example: [a, null, b] counts n = 2 and is copied into a new array [a, b]. With no nulls
        // the given array itself is kept, and a null array throws.
        int n = 0;
        
        for (int i = 0; i < c.length; i++) {
            if (c[i] != null) {
                n++;
            }
        }
        
        if (n == c.length) {
            children = c;
        } else {
            children = new Item[n];
            int off = 0;
            for (int i = 0; i < c.length; i++) {
                if (c[i] != null) {
                    children[off++] = c[i];
                }
            }
        }
        
        // Every new child loses focus and is reparented to this node.
        for (int i = 0; i < children.length; i++) {
            children[i].focused = false;
            children[i].setParent(this);
        }
    }
    
    public final Item getPreviousSibling(Item item) {
        // An item not among the children gives -1, so this returns null just as it does for the
        // first child.
        int i = indexOf(item);
        if (i - 1 < 0) {
            return null;
        } else {
            return children[i - 1];
        }
    }
    
    public final Item getNextSibling(Item item) {
        int i = indexOf(item);
        // This also covers a null child array, since indexOf returns -1 there before
        // children.length is read.
        if (i < 0 || i + 1 >= children.length) {
            return null;
        } else {
            return children[i + 1];
        }
    }
    
    public final int indexOf(Item item) {
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                if (children[i] == item) {
                    return i;
                }
            }
        }
        return -1;
    }
    
    public final Item getRoot() {
        Item i = this;
        while (i.parent != null) {
            i = i.parent;
        }
        return i;
    }
    
    public final void invalidateContainer() {
        // Walks up while ancestors are focusable and invalidates the first one that is not. For
        // example, a focusable parent under a non-focusable grandparent leads to the grandparent
        // being invalidated. If every ancestor up to the root is focusable, nothing is
        // invalidated.
        Item item = this.parent;
        while (item != null) {
            if (!item.focusable) {
                break;
            }
            item = item.parent;
        }
        if (item != null) {
            item.invalidate();
        }
    }
    
    /**
     * Repairs parent links through the whole subtree, for example for children stored in the array
     * directly rather than through setChildren.
     */
    public final void adoptChildren() {
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                children[i].setParent(this);
                children[i].adoptChildren();
            }
        }
    }

}
