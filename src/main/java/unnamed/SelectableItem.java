/*
 * Base for focusable items that hold a selected flag, an integer value and an index; subclasses
 * decide which key codes they accept.
 */
package unnamed;

public abstract class SelectableItem extends Item implements Focusable {
    protected boolean selected;
    protected int value;
    protected int index;
    public abstract boolean accepts(final int keyCode);

    public void setValue(final int value) {
        this.value = value;
    }

    public final boolean isSelected() {
        return this.selected;
    }
}
