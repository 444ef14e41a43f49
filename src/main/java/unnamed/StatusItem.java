/*
 * Draws a header strip: a title label with a conversation tab placed by what precedes the item.
 * The title comes from the pre-login state when there is no account, from the general title when
 * requested and allowed, and otherwise from the community. Height is the label height plus the tab
 * height.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class StatusItem extends Item {
	private static boolean flag;
	private Label text;
	private int accountIndex;

	
	static {
		flag = false;
	}
	
	
	public StatusItem(int index) {
		this(index, false);
	}
	
	
	/**
	 * The flag parameter shadows the static field of the same name.
	 */
	public StatusItem( int index, boolean flag ) {
		accountIndex = index;
		text = new Label();
		text.setFont(Resources.headerFont);
		text.setTextColor(0);
		text.setAlignment(1, 0);
		text.setPadding(Resources.headerPaddingLeft, Resources.headerPaddingTop, Resources.headerPaddingRight, Resources.headerPaddingBottom);
		text.visible = true;
		
		// Index -1 stands for no account and skips all community lookups.
		if ( index == -1 ) {
			if ( DownloadManager.isPreLogin() ) {
				text.setText(Strings.get(Strings.GENERAL_TITLE));	
			} else {
				text.setText(Strings.get(Strings.DEFAULT_TITLE));
			}
			return;
		}
		
		// The community property defaults to true, so a community without it still uses the
		// general title.
		if (flag && Config.getCommunityBooleanProperty(index, "isGeneralBillingTitle", true)) {
			text.setText(Strings.get(Strings.GENERAL_TITLE));
			return;
		}
		
		text.setText(Strings.get(AppController.getInstance().getCommunityState(index).accountId, Strings.COMMUNITY_TITLE));
	}
	
	
	public final int getHeight() {
		return text.getHeight() + Resources.tabHeight;
	}

	
	public final void setWidth(int width) {
		super.setWidth(width);
		text.setWidth(width);
	}
	
	
	public final void paint(Graphics g) {
		g.setColor(Resources.headerColor);
		g.fillRect(positionX, positionY, width, getHeight());
		
		text.setLocation(positionX, positionY);
		text.paint(g);
		
		final Item selected = getParent().getPreviousSibling(this);
		// A preceding sibling counts as content unless it is a Carousel2 reporting none.
		final boolean selectedItemHasContent = selected != null && (!(selected instanceof Carousel2) || ((Carousel2) selected).hasContent());
		final boolean atTop = !selectedItemHasContent;
		
		// With a 20-pixel label and an 8-pixel tab the height is 28: at the top the tab sits at
		// y+20, under the label, otherwise at y.
		int tabY = atTop ? positionY + getHeight() - Resources.tabHeight : positionY;
		ConversationTab.paint(g, positionX, tabY, accountIndex, false, false);
		
		if (!atTop) {
			// Below content, a one-pixel line in the account's color fills the bottom row.
			g.setColor(Resources.getColor(accountIndex, 1));
			g.fillRect(positionX, positionY + getHeight() - 1, width, 1);
		}
	}
}
