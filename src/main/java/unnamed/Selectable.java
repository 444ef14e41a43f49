package unnamed;

public interface Selectable {
	/**
	 * @return number of items in this collection.
	 */
	public int size();
	
	public boolean executeItem(int index);
	
	/**
	 * Two reusable rows. setItemSelected fills one of them for an index.
	 */
	public Item getFirstItem();
	
	public Item getSecondItem();
	
	/**
	 * @param index
	 * @param isActive true to fill the active item, false to fill the inactive one.
	 */
	public void setItemSelected(int index, boolean isActive);
}
