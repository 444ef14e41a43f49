package unnamed;

/**
 * Form base that holds a dirty flag, the item count and total height of its content, and a target
 * width and height.
 */
public abstract class ExtendedForm extends SelectableItem {
	
	protected boolean dirty;
	
	protected int itemCount;
	protected int totalHeight;
	protected int targetWidth;
	protected int targetHeight;

}
