package unnamed;

/**
 * A span of wrapped text, with begin and end char indexes plus the line layout values.
 */
public final class TextRange {

	/** Line start position */
	int lineStart;
	
	/** Max lines */
	public int maxLines;

	/** Offset */
	public int offset;

	/** Line height */
	public int lineHeight;
	
	public int lineWidth;

	/** Text begin index */
	public int beginIndex;

	
	/** Text end index */
	public int endIndex;

	public static boolean isBreakKey(int keyCode) {
		return keyCode == 4 || keyCode == 3;
	}

	public TextRange(int beginIndex, int endIndex, int offset) {
		this.beginIndex = beginIndex;
		this.endIndex = endIndex;
		this.offset = offset;
		validate();
	}

	/**
	 * -1 marks each value as not yet computed.
	 */
	public TextRange() {
		this.lineStart = -1;
		this.beginIndex = -1;
		this.endIndex = -1;
		this.lineWidth = -1;
		this.lineHeight = -1;
		this.offset = 0;
		this.maxLines = -1;
	}

	public final void setEndIndex(int value) {
		this.endIndex = value; 
		
		validate();
	}
	
	/**
	 * Begin past end is only logged; the values are kept as they are.
	 */
	private void validate() {
		if (beginIndex > endIndex) {
			DebugLog.logEvent("WordWrap bug. beginIndex:" + beginIndex + 
					" endIndex:" + endIndex, 16);
		}
	}
}
