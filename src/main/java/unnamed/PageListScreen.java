/*
 * Screen listing the community's contacts as unchecked check boxes, with Back and Next soft keys
 * that send the strings BACK and NEXT to this screen through MessageTask. The contact count and
 * the contact list come from separate calls. Box i shows the title of list entry i, so the list
 * must hold at least contactCount entries. Back restores the previous screen and refreshes the
 * active one, and Next collects the checked entries into a vector.
 */
package unnamed;

import java.util.Vector;

public final class PageListScreen extends CarouselScreen implements ActionHandler {
  private int contactCount;
  private Vector entries;
  private CheckBoxItem[] contactBoxes;
  private SoftKey backItem;
  private SoftKey nextItem;

  public PageListScreen(int screenId) {
    // The command pair given to super is replaced once backItem and nextItem exist.
    super(screenId, new Command2(null, new SoftKey("NEXT", new MessageTask("NEXT"))));

    contactCount = AppController.getInstance().getCommunity(screenId).
        contacts.getContactCount();

    entries = AppController.getInstance().getCommunity(screenId).
        getContacts(AppController.getInstance().getCommunityState(screenId).showOffline, false);

    contactBoxes = new CheckBoxItem[contactCount];
    backItem = new SoftKey(Strings.get(
        screenId, Strings.LABEL_BACK), new MessageTask("BACK"));
    nextItem = new SoftKey("NEXT", new MessageTask("NEXT"));

    commands = new Command2(backItem, nextItem);
    overlayCarousel.setChildren(new Item[]{new StatusItem(screenId)});
    for (int i = 0; i < contactCount; i++) {
      contactBoxes[i] = new CheckBoxItem(
          screenId, false, ((Conversation) entries.elementAt(i)).title);
    }
    overlayCarousel.setChildren(new Item[]{new StatusItem(screenId)});
    // The box order matches the entries order, which handleEvent relies on when it maps a box back
    // to its conversation.
    secondaryBar.setChildren(contactBoxes);
    secondaryBar.attachTo(new CarouselItem(screenId, 3));
    setFocus(secondaryBar);
    container.invalidate();
  }

  public final void handleEvent(Object action) {
    // action must be non-null; any value other than NEXT or BACK is ignored.
    if (action.equals("NEXT")) {
      Vector vector = new Vector();
      for (int i = 0; i < contactCount; i++) {
        if (contactBoxes[i].isChecked()) {
          vector.addElement(entries.elementAt(i));
        }
      }
      return;
    } else {
      if (action.equals("BACK")) {
        AppController.getInstance().restorePreviousScreen(screenId);
        AppController.getInstance().refreshActiveScreen();
      }
    }
  }
}
