/*
 * Builds a confirmation screen with an accept key, a cancel key, a header and a focusable text
 * block for either the system context (id -1) or a community. Accepting calls handleEvent. For -1
 * it marks the app controller ready, releases it and starts pre-login billing through
 * DownloadManager. For a community it commits pending state and dispatches a user controller
 * action. onStateChanged sets focus after a push transition, and the key handler and selection
 * carousel come from the app controller only for a community.
 */
package unnamed;

public final class BillingConfirmDialog extends CarouselScreen implements ActionHandler {
  
  /**
   * Both keys are static, so building a new dialog replaces the pair held for any earlier one.
   */
  private static SoftKey acceptKey;
  private static SoftKey cancelKey;

  public BillingConfirmDialog(final int id, final String message, final String content) {
    super(id, null);
    switch(id) {
      case -1:{
        acceptKey = new SoftKey(Strings.get(Strings.acceptLabel), new MessageTask("ACCEPT"));
        cancelKey = new SoftKey(Strings.get(Strings.cancelLabel), new ActionTask(0));
      }break;
      default:{
        acceptKey = new SoftKey(Strings.get(id, Strings.acceptLabelForCommunity), new MessageTask("ACCEPT"));
        cancelKey = new SoftKey(Strings.get(id, Strings.cancelLabelForCommunity), new PendingScreenAction(id, 2));
      }
    }    
    this.commands = new Command2(acceptKey, cancelKey);
    if (id == -1) {
      // With id -1 no carousel or menu sits above the header, only the status item and the header.
      this.overlayCarousel.setChildren(new Item[] { new StatusItem(id), new Header(id, message) });
    } else {
      // The middle slot is null when the header bar is hidden.
      this.overlayCarousel.setChildren(new Item[] { this.displayOverlayCarousel ? AppController.getInstance().getCarousel() : AppController.getInstance().getMenu(), this.displayHeaderBar ? new StatusItem(id) : null, new Header(id, message) });
    }
    TextBlock textBlock = new TextBlock(id);
    textBlock.setFont(Resources.titleFont);
    textBlock.focusable = true;
    textBlock.setText(content);
    this.secondaryBar.setHeight(textBlock.getLineHeight());
    this.secondaryBar.setChildren(new Item[] { textBlock });
    this.secondaryBar.attachTo(new CarouselItem(id, 3));
  }

  public final void onStateChanged(UiNode node, boolean pushTransition, int reason) {
    if (pushTransition && (reason == 0 || reason == 1)) {
      // In the system case no carousel is shown, so focus goes to the text block.
      if (this.communityId == -1)
        setFocus(this.secondaryBar);
      else
        setFocus(this.overlayCarousel);
      this.container.invalidate();
    }
  }

  public final void handleEvent(Object actionId) {
    switch(this.communityId) {
    case -1:{
      AppController.getInstance().markReady(true);
      AppController.getInstance().release();
      DownloadManager.forCommunity(communityId).startPreLogin();
    }break;
    default:{
      AppController.getInstance().getCommunityState(communityId).commitPending();
      Task.dispatch(new UserControllerAction(communityId, 2));
    }
    }
  }

  public final KeyHandler getKeyHandler() {
    if (this.communityId != -1)
      return (this.displayOverlayCarousel ? AppController.getInstance().getCarousel() : AppController.getInstance().getMenu());
    return null;
  }

  public final Carousel2 getSelectionCarousel() {
    if (this.communityId != -1)
      return (this.displayOverlayCarousel ? AppController.getInstance().getCarousel().getSessionScreen() : null);
    return null;
  }
}
