/*
 * Runs a background thread that drains a queue of TransactionBuffer objects holding parsed server
 * responses. Each entry is routed by the type code at index 0 of its vector, and the handler
 * updates the contact DataModel and drives the UI through CommunityUIHandler and the app's screen
 * and alert singletons. Other threads add buffers with enqueue and flag queued entries with
 * markQueuedMessages; both take the static queueLock. The run loop also saves the model when it is
 * dirty at most once per dataSaveWaitTime, then sleeps two seconds. Across responses, the fields
 * paused, srPending and pendingRequestName carry the login state, and most UI callbacks fire only
 * under the guard !valid || enabled.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Construct with the model and UI handler, start it as a thread, then feed it with enqueue; each
 * pass of run handles every buffer queued so far.
 */
public final class MessageProcessor extends Thread
{

	private DataModel contacts;
	private CommunityUIHandler uiController;

	/**
	 * FIFO of TransactionBuffer objects: enqueue appends at the end and run removes from index 0,
	 * each under queueLock.
	 */
	private Vector messageQueue;

	/**
	 * Set when a login's pending group finishes loading in processAddContactsResponse; while it is
	 * set, an error response (type 8) whose result is "SR" only clears it and raises no alert.
	 */
	private boolean srPending;
	/**
	 * Set to true by the login response (49), by an unauthorized status response (30) and after a
	 * login completes in processAddContactsResponse; cleared by responses 9, 47 and some 55 codes.
	 * While it is true, loading the pending group does not count as a login completion.
	 */
	private boolean paused;

	/**
	 * Lower-cased name of the last non-empty group seen by processSyncListResponse; when
	 * processAddContactsResponse later receives contacts for that group, it is cleared and the
	 * login-completion path may run.
	 */
	private String pendingRequestName;

	private long lastSaveTime;

	/**
	 * Static, so it is one lock shared by every MessageProcessor instance and not tied to this
	 * instance's queue.
	 */
	private final static Object queueLock = new Object();

	public MessageProcessor(DataModel contacts, CommunityUIHandler uiController)
	{
		super();
		this.contacts = contacts;
		this.uiController = uiController;
		this.messageQueue = new Vector();
		// Starting the timer here means the first save check passes only after dataSaveWaitTime
		// has elapsed from construction.
		this.lastSaveTime = System.currentTimeMillis();
	}

	/**
	 * Never returns. Each pass saves if due, drains the queue, then sleeps; exceptions are printed
	 * and the loop continues.
	 */
	public final void run()
	{
		DebugLog.logEvent("start running MessageProcessor", 8);

		// Read once when the thread starts, so later changes to dataSaveWaitTime have no effect on
		// a running processor; the default is 10000 ms.
		long saveWait = Config.getLongProperty("dataSaveWaitTime", 10000L);
		while (true)
		{
			try
			{
				// try to save data
				if ((System.currentTimeMillis() - this.lastSaveTime) > saveWait)
				{
					// The timestamp is updated before saving, so a save that throws is not retried
					// until a full interval has passed again.
					this.lastSaveTime = System.currentTimeMillis();
					this.contacts.saveIfDirty();
				}

				try
				{
					// drain the whole queue before sleeping again
					while (messageQueue != null && messageQueue.size() != 0)
					{
						TransactionBuffer buff = null;
						// The head is read and removed as one step under the lock, so enqueue and
						// markQueuedMessages never see the queue between those two calls.
						synchronized (queueLock)
						{
							buff = (TransactionBuffer) messageQueue.elementAt(0);
							messageQueue.removeElementAt(0);
						}

						// A buffer can hold several entries; each has its own list, transaction id
						// and valid/enabled flags, while status, message and detail belong to the
						// whole buffer.
						int count = buff.getCount();

						for (int i = 0; i < count; i++)
						{
							int status = buff.getStatus();
							Vector parsedResponse = buff.getList(i);
							int transactionId = buff.getTransaction(i);
							boolean valid = buff.isValid(i);
							boolean enabled = buff.isEnabled(i);
							// -1 reaches the default branch, so an entry with a null or empty list
							// is logged as skipped.
							int parsedResponseType = -1;

							if (parsedResponse != null
									&& parsedResponse.size() > 0)
							{
								Integer eType = (Integer) parsedResponse
										.elementAt(0);
								parsedResponseType = eType.intValue();
							}
							else if (parsedResponse == null)
							{
								DebugLog.logEvent(
										"STRANGE: processing message, and parsedResponse = null",
										16);
							}
							else
							{
								DebugLog.logEvent("STRANGE: parsedResponse.size="
										+ parsedResponse.size(), 16);
							}
							// Per buffer; in cases 8, 9 and 30, whether this is null selects a
							// different alert, logout or status path.
							String sent = buff.getMessage();
							boolean resend = buff.getDetail().equals("CIR");

							DebugLog.logEvent("processing message ["
									+ TransactionBuffer.getResponseName(parsedResponseType)
									+ "]...", 8);

							// Any buffer whose detail is "CIR" hides the idle layer before each of
							// its entries is handled, whatever the type.
							if (buff.getDetail().equals("CIR"))
							{
								IdleTimer.hideIdleLayer();
							}

							// The layout of the vector after index 0 depends on this code. A cast
							// or index that does not match throws, the exception lands in the
							// catch below the drain loop, and the rest of this buffer is lost
							// because it was already removed from the queue.
							switch (parsedResponseType)
							{
							case 0: {
								processNickResponse(parsedResponse, transactionId,
										sent, valid, enabled);
								break;
							}
							case 1: {// idle timeout
								processIdleTimeout(parsedResponse);
								break;
							}
							case 2: {
								processPresenceResponse(parsedResponse, status);
								break;
							}
							// Layout [6, Boolean allow, Alert]. The view state and the stored
							// message are updated unconditionally; only the authorization handling
							// honours the !valid || enabled guard.
							case 6: {
								Vector v = parsedResponse;
								boolean en = enabled;
								boolean va = valid;
								int tr = transactionId;
								boolean allow = ((Boolean) v.elementAt(1))
										.booleanValue();
								Alert alert = (Alert) v.elementAt(2);

								this.uiController.updateViewState(tr, allow);
								contacts.putMessageByType(alert);
								if (!va || en)
								{
									this.uiController
											.handleAuthorization(alert.getPriority());
								}

								break;
							}
							// Only the valid flag decides here: a valid entry replaces the active
							// screen with 2 and shows 1; otherwise the controller is disabled
							// unless element 1 is a String.
							case 7: {
								boolean en = valid;

								if (en)
								{
									AppController.getInstance().replaceActiveScreen(2);
									AppController.getInstance().showActiveScreen(1);
									this.uiController.loginInProgress = false;
								}
								else
								{
									this.uiController.loginInProgress = false;
									// the billing request itself was answered unpaid
									if (!(parsedResponse.elementAt(1) instanceof String))
									{
										this.uiController.controller.setEnabled(false);
									}
								}
								break;
							}
							// Layout [8, String result, String code, String errorMessage].
							case 8: {
								String result = (String) parsedResponse.elementAt(1);
								String code = (String) parsedResponse.elementAt(2);
								String errorMessage = (String) parsedResponse.elementAt(3);

								// These three codes are treated as the server closing the session
								// rather than as an error to show; sent == null tells
								// onServerClose whether an alert is wanted.
								if (code.equals("600")
										|| code.equals("601")
										|| code.equals("604"))
								{
									if (!valid || enabled)
									{
										this.uiController.onServerClose(
												sent == null, transactionId);
									}
								}
								else if (this.srPending && result.equals("SR"))
								{
									// error : pending SR
									this.srPending = false;
								}
								else
								{
									DebugLog.logEvent("uponError " + result
											+ "; code=" + code + "; msg="
											+ errorMessage, 8);
									// Error text becomes a priority-16 alert with note "/2", the
									// same shape used for the type 9, 34 and 48 responses.
									Alert alert = new Alert();
									alert.setPriority(16);
									alert.setLabel(errorMessage);
									alert.setNote("/2");
									alert.setTimestamp(System
											.currentTimeMillis());

									// an older message of the type (an earlier error) gives way
									this.contacts.takeMessageByType(alert.getPriority());
									contacts.putMessageByType(alert);

									if (!valid || enabled)
									{
										this.uiController
												.handleAuthorization(alert.getPriority());
									}
									DebugLog.logEvent("System message inserted",
											8);

									if (!valid || enabled)
									{
										int alertId = alert.getPriority();
										// A non-numeric code throws here, after the alert was
										// already stored, and aborts the rest of the buffer
										// through the outer catch.
										int errorCode = Integer.parseInt(code);

										switch (errorCode)
										{
										// Error code 5031 leads to the forced-upgrade flow; any
										// other numeric code goes to onMessageError with the
										// alert's priority as its id.
										case 5031:
										{
											this.uiController.showForcedUpgrade(transactionId,
													alertId);
											break;
										}
										default: {
											this.uiController.onMessageError(transactionId,
													errorCode, alertId,
													errorMessage);
											break;
										}
										}
									}
								}

								break;
							}
							// Layout [9, String text, optional Thread]. Polling stops and paused
							// is cleared first, and the text is stored as a system alert whichever
							// branch follows.
							case 9: {
								uiController.setPolling(false);
								this.paused = false;

								String result = (String) parsedResponse.elementAt(1);

								Alert alert = new Alert();
								alert.setPriority(16);
								alert.setLabel(result);
								alert.setNote("/2");
								alert.setTimestamp(System.currentTimeMillis());

								contacts.putMessageByType(alert);

								// Example: sent null and detail not "CIR" gives true; a "CIR"
								// buffer with sent null gives false; any non-null sent gives
								// false.
								boolean showAlert = sent == null && !resend;

								// A Thread in element 2 selects the server-notice path, which
								// shows the localized notice and skips onServerClose.
								if (parsedResponse.size() > 2
										&& parsedResponse.elementAt(2) instanceof Thread)
								{
									this.uiController.loginInProgress = false;
									Community controller = this.uiController.controller;
									String noticeText = Strings.get(controller.accountId, Strings.SERVER_NOTICE_TEXT);
									System.out.println(noticeText);
									AppController.getInstance().restorePreviousScreen(controller.accountId);
									AppController.getInstance().pushActiveScreen(controller.accountId, 0);
									Hashtable args = new Hashtable();
									args.put("text", noticeText);
									args.put("title", Strings.get(controller.accountId, Strings.SERVER_NOTICE_TITLE));
									AlertManager.getInstance().showAlert(controller.accountId, 16, true, args);
								}
								else
								{
									if (!valid || enabled)
									{
										this.uiController.onServerClose(
												showAlert, transactionId);
									}
								}

								// Contacts are reset on every type 9 response, before any logout,
								// so the UI is notified after the model is already empty.
								contacts.reset();
								// Logout and wakeUp run only for buffers with a sent message.
								if (sent != null)
								{
									this.wakeUp();
									if (!valid || enabled)
									{
										this.uiController.onLogout(false);
									}
								}
								break;
							}
							// Layout [10, String code, unused, String from]; only a code other
							// than "200" creates a flagged conversation message, with the code as
							// its label.
							case 10: {
								String code = (String) parsedResponse.elementAt(1);
								String from = (String) parsedResponse.elementAt(3);
								if (!code.equals("200"))
								{
									Alert alert = new Alert();
									alert.setPriority(16);
									alert.setNote(from);
									alert.setFlagged(true);
									alert.setLabel(code);
									contacts.addConversationMessage(alert);
									this.uiController.onNewMessage(from);
								}
								break;
							}

							case 11: {
								processSyncListResponse(parsedResponse,
										transactionId, valid, enabled);
								break;
							}
							case 12: {
								this.processSendEventResponse(parsedResponse,
										valid, enabled, status);
								break;
							}
							case 13: {
								processPresenceResponse(parsedResponse, status);
								break;
							}
							case 14: {
								this.processContactUpdates(parsedResponse, valid,
										enabled, status);
								break;
							}

							case 17: {
								this.processAddContactsResponse(parsedResponse,
										transactionId, valid, enabled, status);
								break;
							}

							case 18: {
								this.processWatchersList(parsedResponse, valid,
										enabled);
								break;
							}

							// Layout [19, Boolean blocked, Hashtable lists]; with blocked false
							// the response changes nothing, and the list is stored only when
							// supportBlockList is enabled for the owner.
							case 19: {
								boolean blocked = ((Boolean) parsedResponse.elementAt(1))
										.booleanValue();

								Hashtable lists = (Hashtable) parsedResponse.elementAt(2);

								if (blocked)
								{
									if (Config.getCommunityBooleanProperty(
											this.uiController.ownerId,
											"supportBlockList", false))
									{
										this.contacts.setBlockedList(lists);
									}

									if (!valid || enabled)
									{
										DebugLog.logEvent("BlockListDone\n", 8);
									}
								}

								break;
							}

							// A priority-2 alert from a sender already in the contact list is
							// dropped; break leaves the switch before the message is added.
							case 23: {
								Alert a = (Alert) parsedResponse.elementAt(1);
								if (a.getPriority() == 2)
								{
									String sender = a.getKey();
									if (this.contacts.getContact(sender) != null)
									{
										break;
									}
								}

								this.contacts.addMessage(a);
								if (!valid || enabled)
								{
									this.uiController
											.handleAuthorization(a.getPriority());
								}

								break;
							}
							case 27: {
								this.processSendEventResponse(parsedResponse, valid, enabled, status);
								break;
							}

							// Layout [type, ?, Boolean authorized]. Example: sent null and not
							// authorized gives the status change, then contacts changed and
							// paused; sent non-null and not authorized gives only the
							// contacts-changed call and paused.
							case 30: {
								boolean authorized = ((Boolean) parsedResponse.elementAt(2))
										.booleanValue();

								if ((sent == null || authorized)
										&& (!valid || enabled))
								{
									this.uiController.notifyStatusChange(transactionId, 2);
								}
								if (!authorized)
								{
									if (!valid || enabled)
									{
										this.uiController.notifyContactsChanged();
									}
									this.paused = true;
								}
								else
								{
									// An authorized response sets the own contact's status to 1
									// whatever the flags.
									this.contacts.setOwnContactStatus(1);
									if (!valid || enabled)
									{
										this.uiController.controller.onUserDataUpdated();
									}
								}

								break;
							}
							// Replaces any stored message of the same priority with the alert in
							// element 1.
							case 32: {
								Vector s = parsedResponse;
								boolean en = enabled;
								boolean v = valid;

								Alert alert = (Alert) s.elementAt(1);
								this.contacts.takeMessageByType(alert.getPriority());

								this.contacts.putMessageByType(alert);

								if (!v || en)
								{
									this.uiController
											.handleAuthorization(alert.getPriority());
								}

								break;
							}
							// Layout [33, Boolean allowed]; only updates the view state for this
							// transaction.
							case 33: {
								Vector s = parsedResponse;
								int tr = transactionId;
								boolean en = enabled;
								boolean v = valid;

								boolean allowed = ((Boolean) s.elementAt(1))
										.booleanValue();
								if (!v || en)
								{
									this.uiController.updateViewState(tr, allowed);
								}
								break;
							}
							case 34: {
								this.processLoginFailedResponse(parsedResponse,
										transactionId);
								break;
							}
							// Layout [35, Integer code, String text]. The code is compared with
							// numeric codes read from localized strings, and each known code adds
							// its own return screen id to the arguments.
							case 35: {
								int code = ((Integer) parsedResponse.elementAt(1)).intValue();
								String msgTxt = (String) parsedResponse.elementAt(2);
								if (!valid || enabled)
								{
									Community controller = this.uiController.controller;
									boolean showError = true;
									Hashtable args = new Hashtable();
									args.put("text", msgTxt);
									// parseInt on the localized string throws if that string is
									// not numeric, which aborts the rest of the buffer.
									if (code == Integer.parseInt(Strings.get(controller.accountId, Strings.CONTACT_REGISTRY_ERROR_CODE)))
									{
										args.put("mode", new Integer(1));
										args.put("previousScreenID", new Integer(5));
										if (!(AppController.getInstance().getPreviousScreen(controller.accountId) instanceof ContactRegistry))
										{
											showError = false;
										}
									}
									else if (code == Integer.parseInt(Strings.get(controller.accountId, Strings.CONTACT_FORM_ERROR_CODE)))
									{
										args.put("previousScreenID", new Integer(7));
										if (!(AppController.getInstance().getPreviousScreen(controller.accountId) instanceof ContactForm2))
										{
											showError = false;
										}
									}
									else if (code == Integer.parseInt(Strings.get(controller.accountId, Strings.ACCOUNT_SCREEN_ERROR_CODE)))
									{
										args.put("previousScreenID", new Integer(10));
										if (!(AppController.getInstance().getPreviousScreen(controller.accountId) instanceof SettingsScreen))
										{
											showError = false;
										}
									}
									// pendingRequest == -1 means no request is awaited, so an error for
									// an older transaction never pushes a screen.
									if (controller.pendingRequest != -1
											&& transactionId == controller.pendingRequest && showError)
									{
										AppController.getInstance().pushScreen(controller.accountId, 16, args);
										AppController.getInstance().pushActiveScreen(controller.accountId, 0);
									}
								}
								break;
							}
							case 36: {
								break;
							}
							// Layout [37, String state, optional Boolean]; the flag is read only
							// when the list has exactly three elements, and otherwise it stays
							// false.
							case 37: {
								boolean rc = false;
								String cs = (String) parsedResponse.elementAt(1);
								if (parsedResponse.size() == 3)
								{
									rc = ((Boolean) parsedResponse.elementAt(2)).booleanValue();
								}
								if (cs.equals("UP"))
								{
									// nothing to do for UP
								}
								else
								{
									// "OR" logs out; any other state except "UP" re-enables the
									// controller only when the flag is true.
									if (cs.equals("OR"))
									{
										uiController.onLogout(false);
									}
									else
									{
										if (rc)
										{
											this.uiController.controller.setEnabled(true);
										}
										else
										{
											DebugLog.logEvent(
													"Error (?) processSuccessResponse - no strRequestType found",
													8);
										}
									}
								}
								break;
							}

							// The block is removed from the model whatever the flags; the UI is
							// told only when element 2 is absent or false.
							case 39: {
								String contactId = (String) parsedResponse.elementAt(1);
								contacts.removeBlocked(contactId);
								if (!valid || enabled)
								{
									boolean rc = false;
									if (parsedResponse.size() > 2)
									{
										rc = ((Boolean) parsedResponse.elementAt(2))
												.booleanValue();
									}
									if (!rc)
									{
										this.uiController.onContactUnblocked(transactionId,
												contactId, false);
									}
								}
								break;
							}
							// Layout [40, Integer level, String note]; both are written onto the
							// own contact before the presence flush.
							case 40: {
								int type = ((Integer) parsedResponse.elementAt(1)).intValue();
								String msg = (String) parsedResponse.elementAt(2);
								Conversation own = this.contacts.getOwnContact();
								own.level = type;
								this.contacts.getOwnContact().note = msg;

								if (!valid || enabled)
								{
									uiController.flushPresence();
								}
								break;
							}
							// Layout [41, Conversation, optional Boolean]. The contact is always
							// added; a true flag reports an unblock, otherwise the contact-added
							// alert flow runs.
							case 41: {
								Conversation c = (Conversation) parsedResponse.elementAt(1);
								this.contacts.addContact(c);
								if (!valid || enabled)
								{
									boolean rc = false;
									if (parsedResponse.size() > 2)
									{
										rc = ((Boolean) parsedResponse.elementAt(2))
												.booleanValue();
									}
									if (rc)
									{
										this.uiController.onContactUnblocked(transactionId,
												c.title, true);
									}
									else
									{
										Community controller = this.uiController.controller;
										boolean askCancelled = false;
										DebugLog.logEvent("Contact Added ["
												+ c.title + "]",
												8);
										ContactRegistry.getInstance(controller.accountId)
												.handleEvent(false);
										// When a request prompt is on top, it is closed and
										// pendingRequest cleared, so the transactionId match below fails and the
										// alert is shown the default way.
										if ((GameCanvas.getInstance().getActiveScreen()) instanceof AlertRequest)
										{
											controller.pendingRequest = -1;
											AppController.getInstance().restorePreviousScreen(controller.accountId);
											askCancelled = true;
										}
										else
										{
											AlertManager.getInstance().dismiss(controller.accountId);
										}

										Hashtable ht = new Hashtable();
										ht.put("title", Strings.get(controller.accountId, Strings.CONTACT_ADDED_TITLE));
										ht.put("text", c.title + " " + Strings.get(controller.accountId, Strings.CONTACT_ADDED_TEXT));
										ht.put("cmdLine", new Command2(null, new SoftKey(Strings.get(controller.accountId, Strings.ADD_CMD_LABEL), new UserControllerAction(controller.accountId, 98))));
										// The screen restoring below happens only for the awaited
										// transaction; the screen type found under the active one
										// picks how the alert is shown.
										if (controller.pendingRequest != -1
												&& transactionId == controller.pendingRequest)
										{
											UiNode s2 = AppController.getInstance().getPreviousScreen(controller.accountId);
											if (s2 instanceof ContactForm)
											{
												ContactForm m = (ContactForm) s2;
												AppController.setScreen(m.appId, m.previousScreen);
												AppController.getInstance().refreshActiveScreen();
											}
											else
											{
												if (s2 instanceof ContactForm2)
												{
													AppController.getInstance().pushScreen(
															controller.accountId, 5,
															null);
													AlertManager.getInstance().showAlert(controller.accountId, 32, false, ht);
												}
												else
												{
													AlertManager.getInstance().showAlert(controller.accountId, 32, false, ht);
													AppController.getInstance().restorePreviousScreen(controller.accountId);
												}
											}
											AppController.getInstance().refreshActiveScreen();
										}
										else
										{
											// the alert is shown without changing the previous screen
											AlertManager.getInstance().showAlert(controller.accountId, 32, !askCancelled, ht);
										}
									}
								}

								break;
							}
							// Layout [42, String contact, ?, optional Boolean]. hasFlag is true
							// whenever element 3 exists, even if it is null, and then neither UI
							// branch runs unless that flag is true.
							case 42: {
								boolean au = false;

								String note = (String) parsedResponse.elementAt(1);
								boolean hasFlag = parsedResponse.size() > 3;
								if (hasFlag)
								{
									if (parsedResponse.elementAt(3) != null)
									{
										au = ((Boolean) parsedResponse.elementAt(3))
												.booleanValue();
									}
								}

								// The contact is removed from the model before any UI work,
								// whatever the flags.
								contacts.removeContact(note);

								if (!valid || enabled)
								{
									if (au)
									{
										this.uiController.onContactBlocked(transactionId,
												note, true);
									}
									else if (!hasFlag)
									{
										Community controller = this.uiController.controller;
										DebugLog.logEvent("Contact Removed ["
												+ note + "]", 8);
										ContactRegistry.getInstance(controller.accountId).handleEvent(false);
										ChatController.updateListItem(controller.accountId, note);
										// With an AlertRequest on top, pendingRequest is cleared
										// instead, so the reload branch below runs rather than the
										// restore.
										if (!((GameCanvas.getInstance().getActiveScreen()) instanceof AlertRequest))
										{AlertManager.getInstance().dismiss(controller.accountId);}
										else {controller.pendingRequest = -1;}
										if (controller.pendingRequest != -1
												&& transactionId == controller.pendingRequest)
										{
											AppController.getInstance().restorePreviousScreen(controller.accountId);
											AppController.getInstance().refreshActiveScreen();
										}
										else
										{
											UiNode s2 = AppController.getScreen(controller.accountId);
											if (s2 instanceof ContactCarouselScreen)
											{
												ContactCarouselScreen m = (ContactCarouselScreen) s2;
												m.reloadContacts();
											}
											ContactRegistry.getInstance(controller.accountId).handleEvent(true);
										}
									}
								}

								break;
							}
							// Layout [43, String contact, String subject]; the contact is taken
							// out of its group and added again around the subject change, so the
							// group is rebuilt with the new value.
							case 43: {
								String contact = (String) parsedResponse.elementAt(1);

								String note = (String) parsedResponse.elementAt(2);
								contacts.removeContactFromGroup(contact);
								contacts.getContact(contact).setSubject(note);
								contacts.addContactToGroup(contact);
								if (!valid || enabled)
								{
									uiController.queuePresence(contact);
								}
								break;
							}
							// Layout [44, String contact, ?, optional Boolean]; the presence of
							// element 3 marks the block as automatic, and its value, when not
							// null, becomes allow.
							case 44: {
								boolean allow = false;
								boolean autom = false;

								String contact = (String) parsedResponse.elementAt(1);
								if (parsedResponse.size() > 3)
								{
									autom = true;
									if (parsedResponse.elementAt(3) != null)
									{
										allow = ((Boolean) parsedResponse.elementAt(3))
												.booleanValue();
									}
								}

								if (Config.getCommunityBooleanProperty(
										this.uiController.ownerId,
										"supportBlockList", false))
								{
									contacts.addBlocked(contact, autom);
								}

								// Example: automatic with allow true reports the block with true;
								// automatic with allow false reports nothing; a non-automatic
								// block reports it with false.
								if (!valid || enabled)
								{
									if (allow && autom)
									{
										this.uiController.onContactBlocked(transactionId,
												contact, true);
									}
									else
									{
										if (!autom)
										{
											this.uiController.onContactBlocked(transactionId,
													contact, false);
										}
									}
								}
								break;
							}
							// Layout [45, String nickname, String avatar]; the avatar is stored
							// only under the usual flag guard.
							case 45: {
								String nickname = (String) parsedResponse.elementAt(1);
								String avatar = (String) parsedResponse.elementAt(2);
								if (!valid || enabled)
								{
									this.uiController.controller.storeAvatar(avatar, nickname);
								}
								break;
							}
							case 46: {
								if (!valid || enabled)
								{
									AlertManager.getInstance().clear(this.uiController.controller.accountId, false);
									ContactRegistry.getInstance(this.uiController.controller.accountId).handleEvent(false);
									ConversationTab.getInstance(this.uiController.controller.accountId).deactivate();
								}
								break;
							}
							// Layout [47, Boolean error, optional Boolean]; a true error logs out,
							// stops polling and clears paused.
							case 47: {
								if (parsedResponse.size() > 2)
								{
									boolean closeMessage = ((Boolean) parsedResponse.elementAt(2))
											.booleanValue();
									if (closeMessage)
									{
										this.uiController.session.setSuspended(false);
										this.uiController.session.setSuspended(false);
									}
								}
								boolean error = ((Boolean) parsedResponse.elementAt(1))
										.booleanValue();
								if (error)
								{
									if (!valid || enabled)
									{
										this.uiController.onLogout(false);
									}
									this.uiController.setPolling(false);
									this.paused = false;
								}
								break;
							}

							// Layout [48, ?, ?, optional String]; without element 3 the
							// forced-upgrade alert has an empty label.
							case 48: {
								String message = "";

								if (parsedResponse.size() > 3)
								{
									message = (String) parsedResponse.elementAt(3);
								}

								Alert alert = new Alert();
								alert.setPriority(16);
								alert.setLabel(message);
								alert.setNote("/2");
								alert.setTimestamp(System.currentTimeMillis());

								contacts.putMessageByType(alert);

								this.uiController.showForcedUpgrade(transactionId,
										alert.getPriority());

								break;
							}

							case 49: {
								// Login

								String nickname = (String) parsedResponse.elementAt(1);
								// paused is set here, so the pending-group completion in
								// processAddContactsResponse does not fire onLoginDone a second
								// time for this login.
								this.paused = true;
								contacts.getOwnContact().initName(nickname);
								this.uiController.setPolling(true);
								this.uiController.requestContacts();
								// notify UI
								this.uiController.onLoginDone();
								this.uiController.notifyContactsChanged();
								break;
							}
							case 50: {
								this.uiController.setPolling(false);

								AppController.getInstance().replaceActiveScreen(2);
								AppController.getInstance().showActiveScreen(1);
								break;
							}

							// Types 51 and 52 take the buffer's getFirstList rather than this
							// entry's own list.
							case 51: {
								processFileTransferResponse(buff.getFirstList());
								break;
							}
							case 52:
								processDownloadDataResponse(transactionId, buff
										.getFirstList());
								break;

							// Layout [55, Integer rc]. The two retry codes report the error and
							// mark the billing request lost; ERR_IGNORE does nothing; any other
							// code reports the error, stops polling, clears paused and logs out.
							case 55: {
								Vector s = parsedResponse;
								int tr = transactionId;
								int rc = ((Integer) s.elementAt(1)).intValue();
								String msg = ErrorMessages.lookupMessage(rc,
										this.uiController.ownerId);
								if (rc == ErrorMessages.ERR_RETRY
										|| rc == ErrorMessages.ERR_RETRY_ALT)
								{
									this.uiController.reportErrorMessage(
											tr, rc, msg);
									// update the transfer status
									DownloadManager.forCommunity(this.uiController.controller.accountId)
											.billingRequestLost(tr);
								}
								else if (rc != ErrorMessages.ERR_IGNORE)
								{
									this.uiController.onMessageError(tr, rc,
											-1, msg);
									this.uiController.setPolling(false);
									this.paused = false;

									this.wakeUp();
									this.uiController.onLogout(true);
								}
								break;
							}

							case 56: {
								this.uiController.controller.reset();
								break;
							}

							// Unknown codes, including the -1 used for null or empty lists, are
							// only logged.
							default:
								DebugLog.logEvent("message skipped",
										8);
								break;
							}
							DebugLog.logEvent("message processing is done.",
									8);
						}
					}
				}
				catch (Exception e)
				{
					// Ends this pass's drain; buffers still queued are handled on the next pass
					// after the sleep.
					e.printStackTrace();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				DebugLog.logEvent("MessageProcessor.run: " + e,
						8);
			}

			try
			{
				// A fixed two-second pause, so a newly enqueued buffer can wait about that long
				// before it is handled.
				this.sleep(2000);
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Layout [0, ?, ?, String nick]. An empty or null message reports status 0 first; the own
	 * contact is then reset and renamed from element 3, and if that is missing it keeps the title
	 * it has after the reset.
	 */
	private void processNickResponse(Vector parsedResponse, int transactionId, String message, boolean valid, boolean enabled){
		String nick;

		if (message == null || message.length() == 0)
		{
			this.uiController.notifyStatusChange(transactionId, 0);
		}
		this.contacts.resetOwnContact();

		Conversation c = this.contacts.getOwnContact();
		nick = c.title;
		try
		{
			nick = (String) parsedResponse.elementAt(3);

			c.initName(nick);
		}
		catch (Exception e)
		{
		}
		if (!valid || enabled)
		{
			// The login name and polling change only under the flag guard, while the own contact
			// is reset regardless of the flags.
			this.uiController.loginName = nick;

			this.uiController.setPolling(true);
		}
	}

	/**
	 * Layout [1, String seconds]; for example "30" sets a delay of 30000 ms. A missing or
	 * non-numeric value is ignored and the delay stays unchanged.
	 */
	private void processIdleTimeout(Vector parsedResponse)
	{
		try
		{
			String timeOut = (String) parsedResponse.elementAt(1);
			int delay = Integer.parseInt(timeOut) * 1000;
			ChannelManager.setDelay(delay);
		}
		catch (Exception e)
		{
		}
	}

    /**
     * Applies a presence table to one contact, or to the own contact when contact is null. Keys
     * read: ST (status), OS (active flag), UA (client) and AI (mood, own contact only).
     */
    private void updateContactPresence(String contact, Hashtable properties, int transactionId)
    {
        // a null contact means the own presence
    	String sipUri = contact != null ? Protocol.stripWvPrefix(contact) : "";

        String ua = (String)properties.get("UA");
        String os = (String)properties.get("OS");
        String st = (String)properties.get("ST");

        String statusCode = "";
        String statusText = "";
        // ST is split at its first ';': "2;Busy" gives code "2" and text "Busy", while "2" gives
        // code "2" and an empty text. Without ST both stay empty, so the note below is cleared.
        if (st != null)
        {
        	int pos = st.indexOf(';');

			if (pos != -1)
			{
				statusCode = st.substring(0, pos);
				statusText = st.substring(pos + 1);
			}
			else
			{
				statusCode = st;
			}
		}

		if (contact == null)
		{
			Conversation own = contacts.getOwnContact();
			own.note = statusText;

			this.uiController.flushPresence();
		}
		else
		{
			Conversation c = this.contacts.getContact(sipUri);
			if (c != null)
			{
				c.note = statusText;

				this.uiController.queuePresence(sipUri);
			}
		}

        // OS applies only to known contacts: "T" makes the contact active at level 1, and any
        // other value makes it inactive at level 2, with group membership rebuilt around the
        // change.
        if (os != null)
        {
        	Conversation c = this.contacts.getContact(sipUri);
        	if (contact != null && c != null)
        	{
        		this.contacts.removeContactFromGroup(sipUri);
        		if(os.equals("T")){
        			c.setActive(true);
	        		c.level = 1;
        		}
        		else{
        			c.setActive(false);
    				c.level = 2;
        		}
        		this.contacts.addContactToGroup(sipUri);
        		this.uiController.queuePresence(sipUri);
        	}
        }

        if (ua != null)
        {
        	// With UA present but no OS, "T" is assumed for the status lookup; the local value
        	// changes, not the table.
        	if(os == null){
				os = "T";
			}

        	String[] client = new String[3];
        	client[0] = os;
        	client[1] = ua;
        	client[2] = statusCode;

        	// The resolved level overwrites the level that OS set above, so UA wins when both are
        	// present.
        	int quality = Config.resolveStatus(client, transactionId);

            if (contact != null)
            {
                Conversation c = this.contacts.getContact(sipUri);
                if (c != null)
                {
                    c.level = quality;
                    this.uiController.queuePresence(sipUri);
                }
            }
            else
            {
            	Conversation own = this.contacts.getOwnContact();
                own.level = quality;
                this.uiController.flushPresence();
            }
        }

        String sStatusMood = (String)properties.get("AI");
        if (sStatusMood != null)
        {
            if(contact == null){
            	this.contacts.getOwnContact().setSubject(sStatusMood);
            	this.uiController.controller.onUserDataUpdated();
            }
        }
    }

    /**
     * Layouts: [type, Hashtable] for the own presence, or [type, contact, Hashtable, contact,
     * Hashtable, ...] for pairs. A contact equal to the own title or login name is mapped to null,
     * which means the own contact.
     */
    private void processPresenceResponse(Vector parsedResponse, int transactionId)
    {
        // parsed presence responses
        String contact = null;
        Hashtable parsedPresence = null;

        if (parsedResponse.size() > 2)
        {
        	contact = (String)parsedResponse.elementAt(1);
        	if (parsedResponse.elementAt(2) != null)
        	{
        		parsedPresence = (Hashtable)parsedResponse.elementAt(2);
        	}
        }
        else
        {
        	if (parsedResponse.elementAt(1) != null)
        	{
        		parsedPresence = (Hashtable)parsedResponse.elementAt(1);
        	}
        }

        // the own presence is also sent, so it is treated as the own contact here
        Conversation own = this.contacts.getOwnContact();
        String username = own.title;
        boolean isMe = (contact != null && (contact.equals(username) || contact.equals(uiController.loginName) ));
        if (isMe)
        {
        	contact = null;
        }

        // Own presence with a table is applied once; any other case walks every pair from index 1,
        // including the first pair again, and an exception such as a missing table ends the walk
        // silently.
        if (parsedPresence!=null && contact == null)
        {
        	this.updateContactPresence(contact, parsedPresence, transactionId);
        }
        else
        {
            try
            {
		        for(int i=1; i < parsedResponse.size(); i+=2)
		        {
		            contact = (String)parsedResponse.elementAt(i);
		            parsedPresence = (Hashtable)parsedResponse.elementAt(i+1);
		            this.updateContactPresence(contact, parsedPresence, transactionId);
		        }
            }
            catch (Exception e)
            {
            }
        }

        // One flush after all pairs, on top of any flushes done inside updateContactPresence.
        this.uiController.flushPresence();
    }

	/**
	 * Layout [11, Vector groups, Vector entries], where entries come in triples of (?, String
	 * name, Boolean requester). Groups not in the first vector are removed before the new ones are
	 * added.
	 */
	private void processSyncListResponse(Vector parsedResponse,
			int transactionId, boolean valid, boolean enabled)
	{
		Vector parsedResponseGroups = (Vector) parsedResponse.elementAt(1);
		Vector parsedResponseContacts = (Vector) parsedResponse.elementAt(2);
		this.contacts.removeGroupsNotIn(parsedResponseGroups);
		if (!valid || enabled)
		{
			this.uiController.controller.onContactListUpdated();
		}

		String username;

		try
		{
			int sz1 = parsedResponseContacts.size();

			// Steps three at a time: six entries give i = 0 and 3, reading names at 1 and 4 and
			// flags at 2 and 5.
			for (int i = 0; i < sz1; i += 3)
			{
				username = (String) parsedResponseContacts.elementAt(i + 1);

				if (username == null || username.length() == 0)
				{
					continue;
				}
				else
				{
					// Set for every non-empty name, including the private and block lists skipped
					// below, so it ends as the last one in the response.
					pendingRequestName = Protocol.toLower(username);
				}

				String lowerUsername = Protocol.toLower(username);

				int userInfoIdx = username.lastIndexOf('/');
				int hostInfoIdx = username.lastIndexOf('@');
				if (userInfoIdx != -1 && hostInfoIdx != -1
						&& userInfoIdx < hostInfoIdx)
				{
					username.substring(userInfoIdx + 1, hostInfoIdx);
				}
				else
				{
					username.substring(username.indexOf("/") + 1);
				}

				boolean requester = ((Boolean) parsedResponseContacts
						.elementAt(i + 2)).booleanValue();
				// Recorded before the skip below, so the private and block lists also get their
				// requester flag.
				this.contacts.setAccountId(lowerUsername, requester);

				// These two special lists are never added as groups and trigger no status change.
				if (username.indexOf("~pep1.0_privatelist") != -1
						|| username.indexOf("~pep1.0_blocklist") != -1)
				{
					continue;
				}

				this.contacts.addGroup(lowerUsername);
				if (!valid || enabled)
				{
					this.uiController.notifyStatusChange(transactionId, 3);
				}
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Layout [51, Integer code, String from, String to, String fileType, ..., Integer id last].
	 * Only the billing OK and FAIL codes reach the controller; other codes and any parse failure
	 * are ignored silently.
	 */
	private void processFileTransferResponse(Vector s) {
		try
		{
			Integer eType = (Integer) s.elementAt(0);
			int keyNum = eType.intValue();
			if (keyNum != 51)
			{
				throw new Exception("Unknown response type");
			}
			eType = (Integer) s.elementAt(1);
			keyNum = eType.intValue(); // response code
			Integer trId = (Integer) s.elementAt(s.size() - 1);
			String toFrom = (String) s.elementAt(2);
			String toTo = (String) s.elementAt(3);
			String typeFile = (String) s.elementAt(4);

			if (keyNum == Strings.BILLING_OK)
			{
					this.uiController.controller.onBillingFileTransfer(toTo, true,
							typeFile, Strings.get(trId.intValue(),
									Strings.BILLING_OK));
					return;
			}
			else if (keyNum == Strings.BILLING_FAIL)
			{
					this.uiController.controller.onBillingFileTransfer(null, false,
							typeFile, Strings.get(trId.intValue(),
									Strings.BILLING_FAIL));
					return;
			}
		}
		catch (Exception ex)
		{
		}
		return;
	}

	/**
	 * Layout [52, Integer rc, ?, ?, element 4]. An Integer in element 4 replaces the result code;
	 * 37 counts as success and element 4 is then read as the downloaded bytes, while any other
	 * code reports "ERROR" with no data.
	 */
	private void processDownloadDataResponse(int status, Vector s)
	{
		DebugLog.logEvent("processDownloaddataResponse", 8);
		try
		{
			Integer eType = (Integer) s.elementAt(0);
			int keyNum = eType.intValue();

			if (keyNum != 52)
			{
				throw new Exception("Unknown response type");
			}
			DebugLog.logEvent("Before rescode", 8);
			eType = (Integer) s.elementAt(1);
			int rc = eType.intValue();

			if (s.elementAt(4) instanceof Integer)
			{
				eType = (Integer) s.elementAt(4);
				rc = eType.intValue();
			}

			if (rc != 37)
			{
				uiController.onDataDownload(status, false, "ERROR", null);
			}
			else
			{
					DebugLog.logEvent("Before data", 8);
					byte[] data = (byte[]) s.elementAt(4);

					DebugLog.logEvent("Before uiHandelr", 8);
					uiController.onDataDownload(status, true, "INFO MSG",
							data);
			}
		}
		catch (Exception ex)
		{
			// Cast or index failures are logged, and the UI is then not called at all.
			DebugLog.logError("processDownloaddataResponse", ex, ex.getMessage());
		}
	}

	/**
	 * Layout [type, Vector with an Alert at index 1, String target]. Only priority-1 alerts with a
	 * sender and target "SE" are stored, and valid but not enabled entries are dropped entirely,
	 * not just kept from the UI.
	 */
	private void processSendEventResponse(Vector parsedResponse,
			boolean valid, boolean enabled, int transactionId) {
		Vector s = (Vector) parsedResponse.elementAt(1);
		Alert a = (Alert) s.elementAt(1);

		String from = a.getKey();

		String to = (String) parsedResponse.elementAt(2);

		if (a.getPriority() == 1)
		{
			if (from == null)
			{
				return;
			}

			if (to.equals("SE"))
			{
				if (valid)
				{
					if (!enabled)
					{
						return;
					}
				}
				contacts.addConversationMessage(a);
				uiController.onNewMessage(from);
			}
		}
	}

	/**
	 * Layout [14, Vector pairs from index 1 of (Conversation, Vector of Integer changes), Vector
	 * of String[] types]. The type list is indexed by pair number (i - 1) / 2, so i = 1 maps to 0
	 * and i = 3 to 1.
	 */
	private void processContactUpdates(Vector parsedResponse, boolean valid,
			boolean enabled, int transactionId) {
		Vector s = (Vector) parsedResponse.elementAt(1);

		Vector eventTypes = (Vector) parsedResponse.elementAt(2);

		for (int i = 1; i < s.size(); i = i + 2)
		{
			Conversation newData = (Conversation) s.elementAt(i);
			Vector modifications = (Vector) s.elementAt(i + 1);

			String user = newData.title;

			Conversation c = contacts.getContact(user);

			// Updates for unknown users are skipped; known ones leave their group while the
			// changes are applied and are added back afterwards.
			if (c != null)
			{
				contacts.removeContactFromGroup(user);
				int modCount = modifications.size();
				for (int j = 0; j < modCount; j++)
				{
					int mod = ((Integer) modifications.elementAt(j)).intValue();

					switch (mod)
					{
					case 0: {
						c.setActive(newData.active);
						break;
					}
					case 3: {
						c.note = newData.note;
						break;
					}
					case 4: {
						c.setSubject(newData.subject);
						// A subject-only change clears its type entry in place, so the level below
						// is not recalculated for that pair.
						if (modCount == 1)
						{
							eventTypes.setElementAt(null, (i - 1) / 2);
						}
						break;
					}
					default:
						break;
					}
				}

				String[] types = null;
				if (eventTypes != null)
				{
					types = (String[]) eventTypes.elementAt((i - 1) / 2);

					if (types != null)
					{
						int quality = Config.resolveStatus(types, transactionId);

						c.level = quality;
					}
				}

				contacts.addContactToGroup(user);
				if (!valid || enabled)
				{
					this.uiController
							.queuePresence(c.title);
				}
			}
		}

		uiController.flushPresence();
	}

	/**
	 * Layout [17, String group, Hashtable properties, String[] alternating username and nickname].
	 * Only new usernames are added, and existing contacts are left unchanged.
	 */
	private void processAddContactsResponse(Vector parsedResponse,
			int transactionId, boolean valid, boolean enabled, int toProtocolId) {

		String groupName = (String) parsedResponse.elementAt(1);

		Hashtable properties = (Hashtable) parsedResponse.elementAt(2);

		String[] contactList = (String[]) parsedResponse.elementAt(3);
		String lowerGroupName = Protocol.toLower(groupName);
		boolean loginDone = false;
		// Example: 400 array entries give 200 pairs; with the default limit of 150, only 150 pairs
		// are read and the limit alert is armed.
		int limit = contactList.length / 2;
		int maxContacts = Config.getCommunityIntProperty(toProtocolId, "maxContactsNumber", 150);
		boolean alert = false;
		if (limit > maxContacts)
		{
			limit = maxContacts;
			alert = true;
		}

		this.uiController.notifyStatusChange(transactionId, 4);

		this.uiController.notifyContactsChanged();
		// Also stops once the model holds maxContacts contacts, so contacts loaded earlier lower
		// how many from this group get in.
		for (int i = 0; i < (limit << 1)
				&& contacts.collectContacts(true, false).size() < maxContacts; i += 2)
		{
			String username = contactList[i];
			String nickName = contactList[i + 1];

			Conversation c = this.contacts.getContact(username);

			if (c == null)
			{
				c = new Conversation();
				c.initName(username);
				c.setSubject(nickName);
				c.setGroup(lowerGroupName);
				this.contacts.addContact(c);
			}
		}

		// The response for the group named last in the sync list completes the login unless paused
		// is already set.
		if (lowerGroupName.equals(pendingRequestName))
		{
			pendingRequestName = null;

			if (!this.paused)
			{
				loginDone = true;
				if (!valid || enabled)
				{
					this.uiController.onLoginDone();
					if (alert)
					{
						Community controller = this.uiController.controller;
						Hashtable limitArgs = new Hashtable();
						String limitText = Strings.get(controller.accountId, Strings.CONTACT_LIMIT_TEXT)
								+ " " + Strings.get(controller.accountId, Strings.CONTACT_LIMIT_HINT);
						int maxAllowed = Config.getCommunityIntProperty(controller.accountId, "maxContactsNumber", 150);
						// '%' in the text is replaced by the contact limit
						limitArgs.put("text", limitText.substring(0, limitText.indexOf('%')) + maxAllowed
								+ limitText.substring(limitText.indexOf('%') + 1, limitText.length()));
						limitArgs.put("title", Strings.get(controller.accountId, Strings.CONTACT_LIMIT_TITLE));
						AlertManager.getInstance().addAlert(controller.accountId, 32, limitArgs);
					}
				}

				this.srPending = true;

				Hashtable ht = new Hashtable();
				ht.put("UM", uiController.loginName);
			}
		}

		if (properties != null)
		{
			String display = (String) properties.get("DN");
			if (display != null)
			{
				this.contacts.setGroupName(lowerGroupName, display);
			}
		}
		// Set only after a completion, so a later load of the same group name does not repeat the
		// login completion.
		if (loginDone)
		{
			this.paused = true;
		}
	}

	/**
	 * Layout [18, Hashtable keyed by address]; the keys are turned into three-field entries, but
	 * the only outward effect is the log line.
	 */
	private void processWatchersList(Vector parsedResponse, boolean valid,
			boolean enabled)
	{
		Hashtable watchersList = (Hashtable) parsedResponse.elementAt(1);
		Vector watchers = new Vector();
		if (watchersList != null)
		{
			Enumeration keys = watchersList.keys();
			while (keys.hasMoreElements())
			{
				String email = (String) keys.nextElement();
				watchers.addElement(new String[]
				{ Protocol.stripWvPrefix(email), "1", "1" });
			}
		}
		if (!valid || enabled)
		{
			DebugLog.logEvent("Watchers List Done\n", 8);
		}
	}

	/**
	 * Layout [34, String code, String text]. The alert is stored before the code is parsed, so it
	 * stays even when the code is non-numeric or the UI call throws.
	 */
	private void processLoginFailedResponse(Vector firstList, int transactionId)
	{
		String code = (String) firstList.elementAt(1);
		String result = (String) firstList.elementAt(2);

		Alert alert = new Alert();
		alert.setPriority(16);
		alert.setLabel(result);
		alert.setNote("/2");
		alert.setTimestamp(System.currentTimeMillis());

		contacts.putMessageByType(alert);

		try
		{
			this.uiController.onMessageError(transactionId, Integer
					.parseInt(code), alert.getPriority(), result);
		}
		catch (Exception e)
		{
			DebugLog.logError("processLoginFailedResponse", e,
					"UI doesn't handle error correctly");
		}
	}

	/**
	 * Adds a transaction buffer to the end of the queue.
	 * 
	 * @param parsedResponse
	 */
	public final void enqueue(TransactionBuffer parsedResponse)
	{
		// Can be called from any thread; the buffer is handled on the next drain pass, at most one
		// sleep later.
		DebugLog.logEvent("MessageProcessor enqueue:" + parsedResponse.getCount(), 8);
		synchronized (queueLock)
		{
			this.messageQueue.addElement(parsedResponse);
		}
	}

	/**
	 * Wakes any thread waiting on this object's monitor.
	 */
	private void wakeUp()
	{
		synchronized (this)
		{
			this.notifyAll();
		}
	}

	private static boolean markMessageResult(TransactionBuffer std,
			int transactionId, boolean enabled)
	{
		boolean rc = false;
		// Every entry up to the last match is scanned; with no match or a null buffer the result
		// is false.
		int index = std == null ? -1 : std.indexOf(transactionId);
		if (index != -1)
		{
			// Example: transactions [5, 7, 5] with id 5 mark entries 0 and 2 and return true;
			// entries after the index are not checked.
			for (int i = 0; i <= index; i++)
			{
				if (std.getTransaction(i) == transactionId)
				{
					std.setValid(true, i);
					std.setEnabled(enabled, i);
					rc = true;
				}
			}
		}
		return rc;
	}

	/**
	 * Marks the queued entries of the given transaction as validated with the
	 * given enabled flag.
	 * 
	 * @param transactionId
	 * @param enabled
	 * @return true if at least one entry was marked
	 */
	public final boolean markQueuedMessages(int transactionId, boolean enabled)
	{
		boolean rc = false;
		// The lock is held for the whole scan so run cannot remove a buffer midway; every queued
		// buffer is checked, not only the first one that matches.
		synchronized (queueLock)
		{
			if (this.messageQueue != null && this.messageQueue.size() > 0)
			{
				for (int i = 0; i < this.messageQueue.size(); i++)
				{
					TransactionBuffer std = (TransactionBuffer) this.messageQueue
							.elementAt(i);
					if (markMessageResult(std, transactionId, enabled))
					{
						rc = true;
					}
				}
			}
		}
		return rc;
	}
}
