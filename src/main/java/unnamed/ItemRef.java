package unnamed;

/**
 * Keeps an item together with its start and end index.
 */
public final class ItemRef {
    /**
     * Item with the start and end index it covers; the window is not kept.
     */
    Item item;

    int startIndex;

    int endIndex;

    public ItemRef(GameCanvas window, Item item, int startIndex, int endIndex) {
	this.item = item;
	this.startIndex = startIndex;
	this.endIndex = endIndex;
    }
}
