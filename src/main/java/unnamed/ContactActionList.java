/*
 * Supplies a carousel with one contact's action items. setData rebuilds the list from ChatMenuTask
 * for the given conversation and resets the selection to 0 when the contact changes. Index-based
 * lookups then map each item to its icon and label.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ContactActionList implements ImageSource {

	private Vector actions = new Vector();
	
	private int accountId;
	
	private Carousel2 listener;
	
	private Conversation contact;


	public ContactActionList(int accountId) {
		super();
		this.accountId = accountId;
	}

	public final void setListener(Carousel2 listener) {
		this.listener = listener;
	}
	
	public final int getCount() {
		return actions.size();
	}

	public final boolean activateItem(int index) {
		MenuItem item = (MenuItem) actions.elementAt(index);
		return item.execute();
	}

	public final void setData(final Object data) {
		// A null argument is ignored. The selection stays when this is the first contact or the
		// title is unchanged; a different contact moves it back to 0.
		if (data != null) {
			Conversation contact = this.contact;
			this.contact = (Conversation) data;
			actions = ChatMenuTask.buildContactItems(accountId, (Conversation) data);
			if (contact == null || contact.title.equals(((Conversation) data).title)) {
			    // keep as is
			} else {
				listener.setSelectedIndex(0);
			}
		}
	}

	public final void load() {
		listener.setSelectedIndex(0);
	}

	public final boolean isReady() {
		return true;
	}

	public final void reset() {
		
	}

	public final int getFlags() {
		return 3;
	}
	
	public final Image getImage(int index, boolean focus) {
		// Several action indices share an icon; the focus flag picks the "_02" or "_01" variant.
		String imageName = "";
		MenuItem item = (MenuItem) actions.elementAt(index);
		switch (item.index) {
		case 6:
			imageName = "CM_contact_delete";
			break;
		case 7:
			imageName = "CM_contact_block";
			break;
		case 8:
			imageName = "CM_contact_block";
			break;
		case 9:
			imageName = "CM_contact_delete";
			break;
		case 10:
			imageName = "CM_contact_start_chat";
			break;
		case 13:
			imageName = "CM_contact_info";
			break;
		case 17:
			imageName = "CM_Me_available";
			break;
		}
		return Resources.loadImage(imageName + (focus ? "_02" : "_01") + ".png");
	}

	public final int getItemWidth() {
		return 24;
	}

	public final int getItemHeight() {
		return 28;
	}

	public final String getName(int index) {
		return ChatMenuTask.getItemText(accountId, index);
	}

}
