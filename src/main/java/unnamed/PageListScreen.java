package unnamed;

import java.util.Vector;

public final class PageListScreen extends CarouselScreen implements ActionHandler {
  private int pageCount;
  private Vector entries;
  private CheckBoxItem[] pageViews;
  private SoftKey backItem;
  private SoftKey nextItem;

  public PageListScreen(int screenId) {
    super(screenId, new Command2(null, new SoftKey("NEXT", new MessageTask("NEXT"))));

    Conversation entry;
    CommunityUIHandler community;
    Community state;

    pageCount = (community = AppController.getInstance().getCommunity(screenId)).
        contacts.getContactCount();

    entries = (community = AppController.getInstance().getCommunity(screenId)).
        getContacts((state = AppController.getInstance().getCommunityState(screenId)).showOffline, false);

    pageViews = new CheckBoxItem[pageCount];
    backItem = new SoftKey(Strings.get(
        screenId, Strings.LABEL_BACK), new MessageTask("BACK"));
    nextItem = new SoftKey("NEXT", new MessageTask("NEXT"));

    commands = new Command2(backItem, nextItem);
    overlayCarousel.setChildren(new Item[]{new StatusItem(screenId)});
    AppController.getInstance();
    for (int i = 0; i < pageCount; i++) {
      pageViews[i] = new CheckBoxItem(
          screenId, false, (entry = (Conversation) entries.elementAt(i)).title);
    }
    overlayCarousel.setChildren(new Item[]{new StatusItem(screenId)});
    secondaryBar.setChildren(pageViews);
    secondaryBar.attachTo(new CarouselItem(screenId, 3));
    setFocus(secondaryBar);
    container.invalidate();
  }

  public final void handleEvent(Object action) {
    if (action.equals("NEXT")) {
      Vector vector = new Vector();
      for (int i = 0; i < pageCount; i++) {
        if (pageViews[i].isChecked()) {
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
