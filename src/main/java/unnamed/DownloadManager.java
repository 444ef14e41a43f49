/*
 * Drives the billing flow for each community and for the pre-login case, keeping one manager per
 * id in a static array indexed by id+1, so id -1 uses slot 0. startPreLogin either finishes at
 * once when general billing is off or builds community 0 and sends a billing request. The billing
 * list and each later billing request push offer screens or alerts, and finishBilling clears the
 * instance and returns control to the saved screen, the user controller or the previous screen.
 * The static preLogin flag is shared by all instances and decides which handler and which screen
 * stack every step uses.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class DownloadManager {
  /**
   * Set when the first offer of a run is shown; later requests in that run skip the alert and
   * dispatch the pay action directly. finishBilling resets it.
   */
  private boolean confirmShown;
  /**
   * Screen to restore after billing; captured lazily from the app controller and cleared once it
   * is restored.
   */
  private CarouselScreen screen;
  private CommunityUIHandler uiHandler;
  private Community communityData;
  private int errorCode;
  /**
   * Only ever set to -1, so pre-login screens are pushed for the system id.
   */
  private int targetId;
  private int communityId;
  /**
   * Static, so it holds for every instance; each constructor call resets it to false.
   */
  private static boolean preLogin;
  private static DownloadManager[] instances;

  static {
    // One extra slot for id -1: with N communities, ids -1..N-1 map to slots 0..N.
    instances = new DownloadManager[Config.getCommunityCount() + 1];
  }

  public static DownloadManager forCommunity(int id) {
    if (instances[id + 1] == null)
      instances[id + 1] = new DownloadManager(id);
    return instances[id + 1];
  }

  private DownloadManager(int communityId) {
    targetId = -1;
    preLogin = false;
    confirmShown = false;
    uiHandler = null;
    this.communityId = communityId;
  }

  public final void processBillingList(Vector list) {
    String billingMessage;
    // Pre-login uses the handler stored by startPreLogin; otherwise the community's live handler
    // is taken from the app controller.
    if (preLogin) {
      // request Billing list for Pre-Login
      uiHandler.requestBilling(list, true);
      billingMessage = Strings.get(Strings.preLoginMessage);
    } else {
      // request Billing list for community
      billingMessage = Strings.get(communityId, Strings.billingMessage);
      AppController.getInstance().getCommunity(communityId).requestBilling(list, false);
    }
    Hashtable params = new Hashtable();
    params.put("messageText", billingMessage);
    params.put("progressMode", new Integer(0));
    params.put("commandLine", new Command2(null, null));
    params.put("isBilling", new Boolean(true));
    // Goes through pushBillingScreen, so in pre-login the screen lands on the system stack.
    pushBillingScreen(communityId, 4, params);
  }

  private Alert buildMessage(boolean isConnectionLost) {
    CommunityUIHandler uiHandler = null;
    Alert message;
    if (preLogin)
      uiHandler = this.uiHandler;
    else
      uiHandler = AppController.getInstance().getCommunity(communityId);
    if (isConnectionLost) {
      // The raw code is mapped before its text is looked up, and the mapped number is appended,
      // e.g. mapped code 12 gives the text followed by "(12)".
      int errorCode = uiHandler.mapErrorCode(this.errorCode);
      String errorText = uiHandler.getErrorText(errorCode) + "(" + errorCode + ")";
      message = new Alert();
      message.setLabel(errorText);
    } else
      message = uiHandler.getRequest(this.errorCode);
    return message;
  }

  private void onBillingRequest(int deliveryResult, boolean isConnectionLost) {
    errorCode = deliveryResult;
    DebugLog.logEvent("Billing: onBillingRequest. Community ID:" + this.communityId + ". " +
                                "ID:" + deliveryResult + ". Connection Lost Error? " + isConnectionLost, 8);
    if (preLogin) {
      Hashtable msgParams = new Hashtable();
      Alert message = buildMessage(isConnectionLost);
      // In pre-login a finished request gets a command line with only a pay key and no cancel,
      // pushed as screen 11; other requests are pushed directly as screen 23.
      if (!isConnectionLost && message.isFinished()) {
        // not allowed to cancel
        confirmShown = true;
        msgParams.put("message", message);
        msgParams.put("messageTitle", Strings.get(Strings.billingTitle));
        msgParams.put("messageText", uiHandler.getErrorText(902));
        msgParams.put("commandLine", new Command2(null,
                new SoftKey(
                        Strings.get(Strings.payLabel),
                        new PendingScreenAction(targetId, 23, msgParams))));
        pushBillingScreen(targetId, 11, msgParams);
      } else {
        msgParams.put("message", message);
        pushBillingScreen(targetId, 23, msgParams);
      }
    } else {
      // The current community screen is remembered on the first request, so finishBilling can
      // restore it later.
      if (screen == null)
        screen = (CarouselScreen) AppController.getInstance().getScreen(communityId);
      CommunityUIHandler uiHandler = AppController.getInstance().getCommunity(communityId);
      String title = null;
      String message = null;
      Hashtable msgParams = new Hashtable();
      Alert messageObj = buildMessage(isConnectionLost);
      if (messageObj != null) {
        msgParams.put("message", messageObj);
        if (Config.getCommunityBooleanProperty(communityId, "isGeneralBillingTitle", true))
          title = Strings.get(Strings.generalBillingTitle);
        else
          title = Strings.get(communityId, Strings.communityBillingTitle);
        msgParams.put("title", title);
        message = uiHandler.getErrorText(902);
        msgParams.put("text", message);
        msgParams.put("cmdLine", new Command2(null,
                new SoftKey(
                        Strings.get(communityId, Strings.payButtonLabel),
                        new PendingScreenAction(communityId, 23, msgParams))));
        // The first offer raises an alert; any later one in the same run dispatches the pay action
        // at once.
        if (confirmShown) {
          Task.dispatch(new PendingScreenAction(communityId, 23, msgParams));
          return;
        } else {
          confirmShown = true;
          AlertManager.getInstance().showAlert(communityId,
                  16,
                  true,
                  msgParams);
        }
      } else {
        DebugLog.logEvent("Billing: onBillingRequest --> Strange: TextMessage is null.", 16);
      }
    }
  }

  public final void billingRequest(int deliveryResult) {
    onBillingRequest(deliveryResult, false);
  }

  public final void startPreLogin() {
    DebugLog.logEvent("Billing: pre login billing process started", 8);
    preLogin = true;
    // Pre-login billing runs on community 0, so the slot for id 0 is pointed at this id -1 manager
    // and isRunning(0) reports true.
    instances[0 + 1] = instances[-1 + 1];
    if (!Config.getBooleanProperty("generalBillingEnabled", false)) {
      //the billing feature is not enabled.
      DebugLog.logEvent("Billing: pre login billing is disabled", 8);
      finishBilling(true);
    } else {
      CommunityFactory.initProtocol();
      uiHandler = CommunityFactory.createCommunity(0);
      communityData = new Community(0, uiHandler);
      uiHandler.controller = communityData;
      TransactionManager transactionManager = uiHandler.session;
      // A result of -1 is reported as a failed request; the result is kept in errorCode either
      // way.
      int requestId = transactionManager.sendBilling("BillingServer", TransactionBuffer.nextId(), true, false);
      if (requestId == -1)
        uiHandler.reportError(requestId, ErrorMessages.requestFailed);
      errorCode = requestId;
    }
  }

  public final void finishBilling(boolean success) {
    confirmShown = false;
    // Clearing the slot makes isRunning false, and the next forCommunity builds a fresh manager.
    instances[communityId + 1] = null;
    if (preLogin) {   // pre login billing finished
      // Also drops the alias for community 0 set by startPreLogin.
      instances[0 + 1] = null;
      screen = null;
      uiHandler = null;
      communityData = null;
      preLogin = false;
      errorCode = -1;
      if (success) {
        DebugLog.logEvent("Billing: pre login billing process done successfully", 8);
        Task.dispatch(new UserControllerAction(-1, 1));
      } else {
        DebugLog.logEvent("Billing: pre login billing process failed. Exiting", 8);
        Task.dispatch(new ActionTask(0));
      }
    } else {
      if (success) {
        DebugLog.logEvent("Billing: billing process done successfully", 8);
        // Answered paid with no offer shown: the screen she was on is still the current one.
        if (screen == null)
          screen = (CarouselScreen) AppController.getInstance().getScreen(communityId);
        // With only a progress screen (a billing during sign-in), control passes back through the
        // user controller. Otherwise the saved screen is restored.
        if (screen == null || (screen instanceof ProgressScreen))
          Task.dispatch(new UserControllerAction(communityId, 2));
        else {
          AppController.getInstance().setScreen(communityId, screen);
          screen = null;
          AppController.getInstance().refreshActiveScreen();
        }
      } else {  // billing failed
        DebugLog.logEvent("Billing: billing process failed", 8);
        // A saved screen that is not a progress screen is restored; otherwise a connected
        // community returns to its previous screen and a disconnected one gets screen 2 pushed.
        if (screen != null && !(screen instanceof ProgressScreen)) {
          AppController.getInstance().setScreen(communityId, screen);
          screen = null;
          AppController.getInstance().refreshActiveScreen();
        } else {
          if (AppController.getInstance().getCommunityState(communityId).isConnected()) {
            AppController.getInstance().restorePreviousScreen(communityId);
            AppController.getInstance().refreshActiveScreen();
          } else
            pushBillingScreen(communityId, 2, null);
        }
      }
    }
  }

  public static boolean isPreLogin() {
    return preLogin;
  }

  /** A billing runs for this community from its first offer until finishBilling. */
  public static boolean isRunning(int id) {
    return instances[id + 1] != null;
  }

  public static void pushBillingScreen(int id, int screenId, Hashtable params) {
    // Pre-login screens go on the system stack with the active community set to -1; community
    // screens are pushed for the id and then shown.
    if (preLogin) {
      AppController.getInstance().setActiveCommunity(-1);
      AppController.getInstance().pushSystemScreen(screenId, params, 1);
    } else {
      AppController.getInstance().pushScreen(id, screenId, params);
      AppController.getInstance().showActiveScreen(1);
    }
  }

  public final void billingRequestLost(int requestId) {
    onBillingRequest(requestId, true);
  }
}
