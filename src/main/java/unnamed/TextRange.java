/*
 * Holds one span of wrapped text: begin and end indices, kind, size, line and link index; kinds 3
 * and 4 count as links. A span whose begin is after its end is logged and kept.
 */
package unnamed;

public final class TextRange {

	/** Line number */
	int line;
	
	/** Link index */
	public int linkIndex;

	/** Kind */
	public int kind;

	/** Height */
	public int height;
	
	public int width;

	/** Text begin index */
	public int beginIndex;

	
	/** Text end index */
	public int endIndex;

	public static boolean isLink(int kind) {
		return kind == 4 || kind == 3;
	}

	public TextRange(int beginIndex, int endIndex, int kind) {
		this.beginIndex = beginIndex;
		this.endIndex = endIndex;
		this.kind = kind;
		validate();
	}

	/**
	 * Fields start at -1 to mark them unset, and kind 0 is not a link.
	 */
	public TextRange() {
		this.line = -1;
		this.beginIndex = -1;
		this.endIndex = -1;
		this.width = -1;
		this.height = -1;
		this.kind = 0;
		this.linkIndex = -1;
	}

	/**
	 * Validation runs again after each end change and only logs.
	 */
	public final void setEndIndex(int value) {
		this.endIndex = value; 
		
		validate();
	}
	
	private void validate() {
		if (beginIndex > endIndex) {
			DebugLog.logEvent("WordWrap bug. beginIndex:" + beginIndex + 
					" endIndex:" + endIndex, 16);
		}
	}
}
