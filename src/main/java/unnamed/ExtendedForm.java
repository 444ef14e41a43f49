package unnamed;

/**
 * Form base that holds a dirty flag and a target rectangle.
 */
public abstract class ExtendedForm extends SelectableItem {
	
	protected boolean dirty;
	
	protected int targetX;
	protected int targetY;
	protected int targetWidth;
	protected int targetHeight;

}
