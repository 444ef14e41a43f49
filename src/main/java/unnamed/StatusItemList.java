/*
 * Supplies the status choices for a Carousel2 as counts, names and per-index images. The
 * constructor fills entries with Integer codes chosen by community. setData replaces them with the
 * menu items built by ChatMenuTask, and activateItem and getImage cast each entry to MenuItem.
 * Names come from ChatMenuTask by index rather than from entries.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class StatusItemList implements ImageSource {
	private Vector entries = new Vector();
	private int communityId;
	private Carousel2 listener;
	
	public StatusItemList(int communityId) {
		this.communityId = communityId;
		
		// Code 1 always comes first and 13 always last, with 5 and, if enabled, 12 just before it.
		// The codes in between depend on the community.
		entries.addElement(new Integer(1));
		if (communityId == Config.msnIndex) {
			entries.addElement(new Integer(4));
			entries.addElement(new Integer(6));
			entries.addElement(new Integer(9));
			entries.addElement(new Integer(7));
			entries.addElement(new Integer(8));
		} else if (communityId == Config.yahooIndex) {
			entries.addElement(new Integer(4));
		} else if (communityId == Config.icqIndex) {
			entries.addElement(new Integer(6));
		} else if (communityId == Config.aimIndex) {
			entries.addElement(new Integer(4));
		}
		
		entries.addElement(new Integer(5));
		
		// When the property is not set, code 12 is included.
		boolean supported = Config.getBooleanProperty("supportedOwnStatusTextChange", true);
		if (supported) {
			entries.addElement(new Integer(12));
		}
		
		entries.addElement(new Integer(13));
	}
	
	public final void setListener(Carousel2 listener) {
		this.listener = listener;
	}
	
	public final int getCount() {
		return entries.size();
	}
	
	public final boolean activateItem(int index) {
		return ((MenuItem) entries.elementAt(index)).execute();
	}
	
	public final void setData(Object data) {
		// The argument is ignored, and the whole list is rebuilt for this community.
		entries = ChatMenuTask.buildInfoItems(communityId);
	}
	
	public final void load() {
		// Needs setListener first, since load only moves the listener's selection to the first
		// item.
		listener.setSelectedIndex(0);
	}
	
	public final void reset() {}
	
	public final boolean isReady() {
		return true;
	}
	
	public final int getFlags() {
		return 3;
	}
	
	public final Image getImage(int index, boolean selected) {
		MenuItem item = (MenuItem) entries.elementAt(index);
		switch (item.index) {
		// Codes 12 and 13 use fixed image names shared by all communities, and every other code
		// uses the community's status icon.
		case 12: return Resources.loadImage(selected ? "CM_Me_status_message_02.png" : "CM_Me_status_message_01.png");
		case 13: return Resources.loadImage(selected ? "CM_Me_user_tile_02.png" : "CM_Me_user_tile_01.png");
		default: return Resources.loadImage(communityId, Config.getStatusIcon(communityId, item.index, selected));
		}
	}
	
	public final int getItemWidth() {
		return 24;
	}

	public final int getItemHeight() {
		return 28;
	}

	public final String getName(int index) {
		return ChatMenuTask.getInfoItemText(communityId, index);
	}
}
