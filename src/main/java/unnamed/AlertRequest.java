/*
 * Builds a modal dialog that sits directly above the command bar. The heading is either a contact
 * EntryPanel bound to a conversation (type 1) or a white Header showing the title (type 2). Below
 * it a Carousel holds the message in a selectable TextBlock sized to a fixed number of rows. The
 * total height is derived from the bar gap, the heading, the padding and the rows. The top edge is
 * then placed so that the bottom lands on cmd.barTop. Painting adds a black band across the gap
 * and then draws the children.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class AlertRequest extends BaseScreen {
	private static int width = Resources.DIALOG_WIDTH;
	private TextBlock label;
	private EntryPanel contactPanel;
	private Header titleHeader;
	private int height;
	private int offsetY;
	
	public AlertRequest(int appId, String title, String message, int type, Command2 cmd) {
		this(appId, title, message, type, null, cmd);
	}
	
	/**
	 * For type 1 the title is unused and the conversation fills the heading, and for type 2 the
	 * conversation is unused.
	 */
	public AlertRequest(int appId, String title, String message, int type, Conversation
		conversation, Command2 cmd) {
		super(appId, cmd);
		// The command object passed in, which is also handed to the superclass, is left disabled
		// while the dialog is built.
		cmd.enabled = false;
		Item heading = null;
		Carousel carousel = null;
		if (type == 1) {
			heading = contactPanel = new EntryPanel(appId, 4);
			contactPanel.bind(conversation, true);
		} else {
			if (type == 2) {
				heading = titleHeader = new Header(title);
				titleHeader.setPadding(Resources.PAD_SIDE, Resources.PAD_TOP[0], Resources.PAD_SIDE,
															Resources.PAD_TOP[0]);
				titleHeader.setFont(Resources.FONT);
				titleHeader.setBackgroundColor(0xffffff);
				titleHeader.setTextColor(CarouselItem.DEFAULT_COLOR);
			}
		}
		label = new TextBlock(appId);
		label.focusable = true;
		label.setPadding(Resources.PAD_SIDE, Resources.PAD, Resources.PAD_SIDE, Resources.PAD);
		label.setFont(Resources.FONT);
		label.selectable = true;
		label.setText(message);
		int lineHeight = label.getLineHeight();
		int listHeight = 0;
		if (type == 1) {
			listHeight = lineHeight * Resources.ENTRY_DIALOG_ROWS;
			carousel = new Carousel(new CarouselItem(appId, 7));
			label.setTextColor(0x000000);
		} else if (type == 2) {
			listHeight = lineHeight * Resources.TEXT_DIALOG_ROWS;
			carousel = new Carousel(new CarouselItem(appId, 6));
			label.setTextColor(CarouselItem.DEFAULT_COLOR);
		}
		// With, say, a gap of 4, a heading of 20, PAD 3, a line height of 15 and 4 rows, this
		// gives 4 + 20 + 6 + 60 = 90, and offsetY = barTop - 90 puts the dialog's bottom edge on
		// the bar.
		height = Resources.BAR_GAP + heading.getPreferredHeight() + (Resources.PAD << 1) + listHeight;
		offsetY = cmd.barTop - height;
		heading.setWidth(width);
		heading.setLocation(0, offsetY + Resources.BAR_GAP);
		// The carousel starts just under the heading and is as tall as the padding plus the rows,
		// so heading and carousel together fill height minus the gap.
		carousel.setBounds(0, offsetY + Resources.BAR_GAP + heading.getPreferredHeight(), width, (Resources
			.PAD << 1) + listHeight);
		carousel.setValue(lineHeight);
		carousel.setChildren(new Item[]{null, label});
		container = new Item();
		container.setChildren(new Item[]{heading, carousel});
		setFocus(carousel);
		container.invalidate();
	}
	
	public final int getScreenKind() {
		return 1;
	}
	
	public final void paint(Graphics g) {
		// Fills the gap band at the dialog's top in black across its width before the children
		// paint below it.
		g.setColor(0x000000);
		g.fillRect(0, offsetY, width, Resources.BAR_GAP);
		super.paint(g);
	}
	
	/**
	 * Reports the full computed height, gap included.
	 */
	public final int getSlideHeight() {
		return height;
	}
}
