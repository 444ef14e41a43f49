/*
 * Sets up the shared protocol once and builds per-community UI handlers wired to a loaded data
 * model, a transaction manager and a started message processor. initProtocol must run before
 * createCommunity, because each new transaction manager takes the static protocol as its
 * connector; a repeat call only clears the registry queue.
 */
package unnamed;

public final class CommunityFactory {
  
  private static Protocol protocol = null;

  public static void initProtocol() {
    if (protocol == null) {
      protocol = new Protocol();
      ChannelManager.getInstance().setListener(protocol);
      ObjectRegistry.getInstance().start();
    } else {
      ObjectRegistry.getInstance().clearQueue();
    }
  }

  public static CommunityUIHandler createCommunity(int id) {
    CommunityUIHandler uiHandler = null;
    TransactionManager transactionManager = new TransactionManager(id);
    DataModel dm = new DataModel();
    dm.setDataModelId(id);
    // The saved model ("DataModel_<id>") is read back before the session is rebound.
    try {
      // A failed load is swallowed, and the community starts from whatever the model holds; saving
      // is switched on only after the load attempt.
      RmsStorage.load(dm);
    } catch (Exception e) {
    }
    dm.setSaveEnabled(true);
    uiHandler = new CommunityUIHandler();
    uiHandler.contacts = dm;
    uiHandler.session = transactionManager;
    uiHandler.ownerId = new Integer(id);
    Config.getCommunityBooleanProperty(uiHandler.ownerId, "CameraUsageEnabled", false);
    Config.getCommunityBooleanProperty(uiHandler.ownerId, "PictureViewerEnabled", false);
    MessageProcessor mp = new MessageProcessor(dm, uiHandler);
    transactionManager.connector = protocol;
    // The manager registers under its own instance id, so protocol traffic for it reaches this
    // session.
    transactionManager.connector.addListener(transactionManager, transactionManager.instanceId);
    transactionManager.responseHandler = mp;
    mp.start();
    return uiHandler;
  }
}
