package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import ui.Main;

/**
 * This class is responsible to interpret data from
 * the user acction and converte in commands to the
 * protocol handler.
 */

public final class TransactionManager implements RmsPersistable {

    //Session token and address of the CIR TCP connection
    public String token, transactionAddress;

    //Port of the CIR TCP connection
    public int port = -1;
    //instance id
    public int instanceId;

    //Protocol handler to enqueue commands
    public Protocol connector;
    //UI to process the response
    public MessageProcessor responseHandler;
    //Number of commands per transactions
    public int multiTrans = 1;
    //Indicate if transactions are actives
    public boolean multiTransActive;

    /**
     * Only 2 counts as suspended. setSuspended writes 2 or 0, and sendSessionState writes 1.
     */
    byte suspendState;
    private boolean pendingRefresh;

    private String savedToken, savedUser, savedPassword;
    String userName;
    private String password;
    private boolean autoLogin;

    /**
     * Constructor
     * @param instanceId Internal Id of the protocol instance associated to this transaction
     */
    public TransactionManager(int instanceId) {
        this.instanceId = instanceId;
        pendingRefresh = false;
        // Saved fields start empty, never null, because regularLogin calls equals on them.
        savedToken = "";
        savedUser = "";
        savedPassword = "";
    }

    /**
     * Releases the CIR key of this instance and either cancels its SMS CIR
     * or stops the channel manager.
     * @param isClosing
     */
    public final void updateCirConnection(boolean isClosing) {
        // The key is always released first. Closing cancels the SMS CIR and leaves the manager
        // running; otherwise the manager is stopped.
        ChannelManager elem = ChannelManager.getInstance();
        elem.releaseKey(instanceId);
        if (isClosing) {
            elem.cancelSmsCir(instanceId);
            return;
        }
        elem.setRunning(false);
    }

    /**
     * Create a new transaction and set the basic parameters
     * @return
     */
    public TransactionBuffer createRequest() {
        // The buffer is sized by multiTrans and carries the current token, which may be null or
        // empty. Callers override "ASYNC" with "SYNC" or "CIR" as needed.
        TransactionBuffer msg = new TransactionBuffer(multiTrans);
        msg.setStatus(instanceId);
        msg.setServer(Config.getCommunityStringProperty(instanceId, "postLoginURL", ""));
        msg.setTimestamp(System.currentTimeMillis());
        msg.setDetail("ASYNC");
        msg.setMessage(token);
        return msg;
    }

    /**
     * Find a status pattern using it id.
     * @param id
     * @return
     */
    public String[] findEntryById(int id) {
        //status
        Object[] list = Config.getStatusPatterns(instanceId);
        //Id status
        String[] status = null;
        String idString = String.valueOf(id);

        for (int i = 0; i < list.length; ++i) {
            //Array contains the status parameters
            String[] temp = (String[]) list[i];
            // The first pattern whose first element equals the id text wins, and null is returned
            // when none does. Id 1 matches {"1", ...}.
            if (idString.equals(temp[0])) {
                //Searached entry found, stop searh
                status = temp;
                break;
            }
        }
        return status;
    }

    /**
     * Login into the community using the RMS login service
     * @param userName
     * @param password
     * @return Id transaction
     */
    int loginByRms(String userName, String password) {
        int id = -1;
        //Load the transaction data
        try {
            // Load errors are ignored. Without a non-empty token, from storage or memory, nothing
            // is sent and -1 is returned.
            RmsStorage.load(this);
        } catch (Exception e) {
        }

        if (this.token != null && this.token.length() > 0) {

            multiTrans = Config.getCommunityIntProperty(this.instanceId, "multiTrans", 1);

            //Multi-transactions are not supported in these datas
            multiTransActive = false;

            this.connector.setSessionId(this.instanceId, this.token);

            this.userName = userName;
            TransactionBuffer msg = createRequest();
            msg.setDetail("SYNC");
            //Assign new transaction Id
            id = TransactionBuffer.nextId();

            msg.addTransaction(id);

            //Keep the login data to repeat the login after a disconnect
            msg.setObject(new String[]{"LOGINBYRMS", userName, password}, 0);

            //Create the Request Command
            Integer[] params = new Integer[1];

            params[0] = new Integer(0);
            // Command 19 with the single parameter 0. rebindSession sends the same request.
            this.connector.createCommand(19, params, msg, false);
            //Sending commands to the Community
            this.connector.sendRequest(msg, false);

        }
        return id;
    }

    /**
     * Login into the community using the traditional username and password
     * @param userName
     * @param password
     * @param transactionId
     * @param autoLogin
     * @return Id transaction
     */
    int regularLogin(String userName, String password, int transactionId, boolean autoLogin) {

        DebugLog.logEvent("&&&& Regular_Login", 8);

        // Login always runs as a single transaction and drops any multi-transaction setting from
        // an earlier session.
        multiTransActive = false;
        multiTrans = 1;

        //Assign new transaction Id
        int idTransaction;

        boolean useSavedToken = false;

        //Params arrays
        Object[] loginList = new Object[7];

        //Creating the Request Command
        TransactionBuffer msg = new TransactionBuffer();
        msg.setStatus(instanceId);

        //If the transaction id not need be reuse we get a new one
        if (transactionId == -1) {
            // -1 asks for a new id. Disconnect and retry paths pass the original id to keep it.
            transactionId = TransactionBuffer.nextId();
        }

        idTransaction = msg.addTransaction(transactionId);

        //"wv:" stands for an empty user name
        if (userName.equals("wv:")) {
            userName = "";
        }

        this.userName = userName;
        this.password = password;
        this.autoLogin = autoLogin;
        loginList[0] = new String(userName);

        loginList[1] = new String(password);
        //by default is saving token is disable
        boolean saveToken = Config.getCommunityBooleanProperty(instanceId, "requestToken", false);
        //If this is manual login and not accounts manager
        if (autoLogin == false) {
            saveToken = false;
        }

        // A saved token replaces the password only when token saving is on, the login is
        // automatic, and both user and password match those stored at the last login. No new token
        // is requested then.
        if (saveToken && savedToken != null && !savedToken.equals("") && savedUser.equals(this.userName) && savedPassword.equals(password)) {
            useSavedToken = true;
            loginList[1] = savedToken;
            saveToken = false;
        }

        // Slots: 0 user, 1 password or saved token, 2 saved token used, 3 request token, 4 billing
        // URL, 5 current token, 6 device model. sendBilling fills the same seven slots.
        loginList[2] = new Boolean(useSavedToken);
        loginList[3] = new Boolean(saveToken);
        loginList[4] = Config.getCommunityStringProperty(instanceId, "billingURL", "");
        loginList[5] = this.token;
        loginList[6] = Config.getDeviceModel();

        Object old = null;
        if (useSavedToken) {
            // Slot 0 of the stored object holds the saved token used, or null. Slot 1 holds the
            // user name.
            old = this.savedToken;
        }
        msg.setServer(Config.getCommunityStringProperty(instanceId, "loginURL", ""));

        msg.setDetail("SYNC");
        Object[] temp = new Object[2];
        temp[0] = old;
        temp[1] = this.userName;
        msg.setObject(temp, idTransaction);
        //Send Login
        this.connector.createCommand(1, loginList, msg, multiTransActive);
        this.connector.sendRequest(msg, false);
        return msg.getFirstTransaction();
    }

    public final int rebindSession(String userName) {
        int id = -1;
        //Load the transaction data
        try {
            RmsStorage.load(this);
        } catch (Exception e) {
        }

        if (this.token != null && this.token.length() > 0) {
            multiTrans = Config.getCommunityIntProperty(this.instanceId, "multiTrans", 1);

            //Multi-transactions are not supported in these datas
            multiTransActive = false;

            this.connector.setSessionId(this.instanceId, this.token);
            this.userName = userName;

            TransactionBuffer msg = createRequest();
            msg.setDetail("SYNC");
            //Assigning new transaction Id
            id = TransactionBuffer.nextId();

            msg.addTransaction(id);

            //Keep the rebind data for the disconnect response
            msg.setObject(new String[]{"REBINDSESSION", userName}, 0);

            //Creating the Request Command
            Integer[] params = new Integer[1];

            params[0] = new Integer(0);
            this.connector.createCommand(19, params, msg, false);

            //Sending commands to the Server
            this.connector.sendRequest(msg, false);

            //Pin the Key Action slot
            ChannelManager elem = ChannelManager.getInstance();

            // Unlike loginByRms, the channel manager slot is pinned. The method returns -1 when no
            // token is available.
            elem.pinSlot(instanceId);
        }
        return id;
    }

    /**
     * Send a billing request
     *
     * @param userName
     * @param transactionId
     * @param generalBilling
     * @param outOfCredit
     */
    public int sendBilling(String userName, int transactionId, boolean generalBilling, boolean outOfCredit) {
        // This local hides the field. The fixed text fills the password slot, while slot 5 still
        // carries this.token.
        String token = "showMeTheMoney";
        //Multi-transactions are not supported in these datas
        this.multiTransActive = false;
        this.multiTrans = 1;
        //Parameter array
        Object[] billingList = new Object[7];
        //Creating the Request Command
        TransactionBuffer msg = new TransactionBuffer();
        msg.setStatus(this.instanceId);
        // The id is used as given, with no -1 handling. handleResponse passes the response's first
        // transaction.
        msg.addTransaction(transactionId);
        //"wv:" stands for an empty user name
        if (userName.equals("wv:")) {
            userName = "";
        }
        this.userName = userName;
        billingList[0] = new String(userName);

        billingList[1] = new String(token);
        billingList[2] = new Boolean(false);
        boolean saveToken = Config.getCommunityBooleanProperty(instanceId, "requestToken", false);
        billingList[3] = new Boolean(saveToken);
        // Missing URLs fall back to marker strings, which are then sent as the server address.
        String billingURL = generalBilling ? Config.getStringProperty("generalBillingURL", "ErrorNoGeneralBillingURL") : Config.getCommunityStringProperty(this.instanceId, "billingURL", "ErrorNoBillingURL");
        billingList[4] = billingURL;
        billingList[5] = this.token;
        billingList[6] = Config.getDeviceModel();
        msg.setServer(billingURL);
        msg.setDetail("SYNC");

        Object[] temp = new Object[2];
        // Slot 0 is always true. Slot 1 carries outOfCredit only for community billing and stays
        // null for general billing.
        temp[0] = new Boolean(true);
        temp[1] = null;

        if (!generalBilling) {
            temp[1] = new Boolean(outOfCredit);
        }
        msg.setObject(temp, 0);
        //Create command
        this.connector.createCommand(23, billingList, msg, multiTransActive);
        this.connector.sendRequest(msg, false);
        return msg.getFirstTransaction();
    }

    /**
     * Handle the response contained in the transaction
     * @param msg
     */
    public final void handleResponse(TransactionBuffer msg) {
        int command;
        //The message is passed to the UI unless a new login was started
        boolean isNotify = true;
        int i;
        // A null detail takes this branch and the non-CIR path below.
        if (!"SYNC".equals(msg.getDetail())) {
            if ("CIR".equals(msg.getDetail())) {
                int cmd = -1;
                // The buffer counts as not full when slot multiTrans - 1 is empty; with multiTrans
                // 1 that is slot 0. Only a full buffer asks for another socket open (command 17).
                boolean isLast = (msg.getList(multiTrans - 1) == null || msg.getList(multiTrans - 1).size() == 0);
                boolean disconnected = false;
                for (i = 0; i < msg.getCount(); i++) {
                    if (msg.getList(i) == null || msg.getList(i).size() == 0) {
                        continue;
                    }
                    // cmd keeps the last non-empty command seen. -1 means every list was empty,
                    // and CIR is not reactivated.
                    cmd = ((Integer) msg.getList(i).elementAt(0)).intValue();

                    //disconnect
                    if (cmd == 9) {

                        //Unregister Key Action
                        updateCirConnection(true);
                        // The disconnect has already released the key and cancelled the SMS CIR.
                        // The session and saved login are cleared, and the loop stops.
                        disconnected = true;
                        clearSession(true);
                        break;
                    }

                }
                if (!disconnected && cmd != -1) {
                    ChannelManager elem = ChannelManager.getInstance();

                    //Setting the key action active
                    elem.setCirActive(instanceId, true);
                    if (!isLast) {
                        //Creating the Socket Open CIR
                        TransactionBuffer netMsg = createRequest();
                        netMsg.setDetail("CIR");
                        netMsg.addTransaction(TransactionBuffer.nextId());
                        this.connector.createCommand(17, null, netMsg, false);
                        //Sending commands to the Server
                        if (netMsg.getName() != null && netMsg.getName().length() > 0) {
                            this.connector.sendRequest(netMsg, false);
                        }
                    }
                }
            } else {
                for (i = 0; i < msg.getCount(); i++) {
                    if (msg.getList(i) == null || msg.getList(i).size() == 0) {
                        continue;
                    }
                    // Take the first token from the transaction enqueued response
                    command = ((Integer) msg.getList(i).elementAt(0)).intValue();
                    if (command == 9) {
                        clearSession(true);
                        break;
                    }
                }
            }
        } else {
            //Operate for each communication
            for (i = 0; i < msg.getCount(); i++) {
                Vector loginVector = null;
                if ((loginVector = msg.getList(i)) == null || loginVector.size() == 0) {
                    continue;
                }

                //Take the first token from the enqueued response
                command = ((Integer) msg.getList(i).elementAt(0)).intValue();

                // Responses with an empty list are skipped and the first element is the command
                // code. In every case below, isValid(i) == false takes the follow-up path, and
                // true usually falls back to sendSessionState.
                switch (command) {
                    case 0: {

                        if (msg.isValid(i) == false) {

                            // Only the first three parameters are kept, in slot 0 of the copy.
                            Vector tempList = new Vector();
                            tempList.addElement(loginVector.elementAt(0));
                            tempList.addElement(loginVector.elementAt(1));
                            tempList.addElement(loginVector.elementAt(2));

                            TransactionBuffer copy = new TransactionBuffer();
                            copy.copyFrom(msg);
                            copy.setList(tempList, 0);
                            DebugLog.logEvent("TransManager Login enqueue:", 8);

                            setSuspended(true);
                            copy.setName("");

                            //Token is in the second position
                            this.token = (String) copy.getList(i).elementAt(1);

                            //SavedToken token is in the third position
                            this.savedToken = (String) copy.getList(i).elementAt(2);

                            // A missing saved token is stored as "". The user and password of this
                            // login become the saved pair used by the next automatic login.
                            this.savedToken = this.savedToken == null ? "" : this.savedToken;
                            this.savedUser = this.userName;
                            this.savedPassword = this.password;
                            //Set token
                            this.connector.setSessionId(this.instanceId, this.token);
                            copy.setServer(Config.getCommunityStringProperty(this.instanceId, "postLoginURL", ""));

                            Hashtable csv = new Hashtable();
                            // The configured multiTrans is sent as text, for example "3".
                            csv.put("MT", new StringBuffer().append("").append(Config.getCommunityIntProperty(this.instanceId, "multiTrans", 1)).toString());
                            String dl = Config.getStringProperty("defaultLang", "en");
                            if (dl != null) {
                                csv.put("DL", dl);
                            }

                            csv.put("CT", "MP");
                            if (Config.getBooleanProperty("cirSMSEnabled", false)) {
                                csv.put(" SC", "SS");
                            }
                            if (Config.getBooleanProperty("cirTCPEnabled", true)) {
                                csv.put("SC", "ST");
                            }

                            Object[] wvParams = new Object[2];
                            Object[] temp = new Object[2];
                            temp[0] = csv;
                            Boolean loginByNowhere = Main.primaryFlag;
                            int idtrans = copy.getTransaction(i);
                            TransactionBuffer msg2 = createRequest();
                            msg2.addTransaction(idtrans);
                            wvParams[0] = new String[]{"WV"};
                            wvParams[1] = Main.primaryFlag;
                            this.connector.createCommand(3, wvParams, msg2, false);
                            copy.setObject(loginByNowhere, i);
                            this.connector.createCommand(2, temp, copy, false);
                            //Sending the message after the transaction is created
                            this.connector.sendRequest(copy, true);
                            this.connector.sendRequest(msg2, true);

                            break;
                        } else {
                            this.token = (String) msg.getList(0).elementAt(1);
                            this.connector.setSessionId(this.instanceId, this.token);
                            sendSessionState(false, false);
                            break;
                        }
                    }
                    case 1: {

                        if (msg.isValid(i) == false) {

                            DebugLog.logEvent("&&&& setPostRmsLoginData to community" + this.instanceId, 8);

                            // Channel mode is set from multiTrans, and the keep-alive defaults to
                            // 180000 ms. The TCP key action registers only when enabled and an
                            // address is known.
                            ChannelManager cm = ChannelManager.getInstance();
                            cm.setMode(this.multiTrans);
                            ChannelManager.setDelay(Config.getIntProperty("KeepAlive", 180000));
                            //Register the KEY_Action connection

                            boolean cirTcpEnabled = Config.getBooleanProperty("cirTCPEnabled", true);

                            if (cirTcpEnabled && this.transactionAddress != null && this.transactionAddress.length() > 0) {
                                cm.registerKeyAction(this.transactionAddress, this.port, this.instanceId, this.token);
                            }
                            boolean cirSmsEnabled = Config.getBooleanProperty("cirSMSEnabled", false);
                            if (cirSmsEnabled) {
                                cm.startSmsCir(this.instanceId, this.connector.getCookie(this.instanceId));
                            }
                            cm.setCirActive(this.instanceId, true);

                            //Take the command parameters of the response
                            Vector resp = msg.getFirstList();
                            //Take the user name from the command parameters
                            String userName = (String) resp.elementAt(2);
                            //Replace the parameters of the first command
                            Vector tmp = new Vector();
                            // Slot 0 is replaced by command 49 and the user name from parameter 2,
                            // so responseHandler sees those instead.
                            tmp.addElement(new Integer(49));
                            tmp.addElement(userName);
                            msg.setList(tmp, 0);
                            break;
                        } else {
                            connector.setSessionId(instanceId, this.token);
                            sendSessionState(false, false);
                            break;
                        }
                    }
                    case 7: {
                        DebugLog.logEvent("OUT_OF_CREDIT_RESPONSE", 8);
                        // A login answered out of credit carries its user name and goes to billing; a
                        // billing request answered so carries its own flag and is simply unpaid.
                        if (!msg.isValid(i) && loginVector.elementAt(1) instanceof String) {
                            int idTransaction = msg.getFirstTransaction();
                            // The first transaction id is reused, so the billing request continues
                            // the same transaction.
                            sendBilling((String) loginVector.elementAt(1), idTransaction, false, false);
                        }
                        break;
                    }
                    case 9: {
                        if (!msg.isValid(i)) {
                            //Just a disconnect
                            try {
                                // Saved login data is wiped before the rebind data is read, so the
                                // repeated regularLogin below finds no saved token and sends the
                                // password.
                                clearSession(true);
                                DebugLog.logEvent("DISCONNECT_RESPONSE: cleaning rms - TransatctionManager", 8);
                                Vector tempV = msg.getList(i);
                                // Rebind parameters
                                String[] rebind = null;
                                // Rebind data exists only with more than two parameters. The last
                                // one is the String array stored by loginByRms or rebindSession.
                                // Any exception here is swallowed, and CIR is still marked
                                // inactive below.
                                if (tempV.size() > 2) {
                                    // The last parameter contains the rebind data
                                    rebind = (String[]) tempV.elementAt(tempV.size() - 1);
                                }

                                if (tempV != null && rebind != null) {
                                    if (rebind[0].equals("LOGINBYRMS")) {
                                        regularLogin(rebind[1], rebind[2], msg.getFirstTransaction(), autoLogin);
                                        // The notification is dropped because the new login
                                        // produces its own response.
                                        isNotify = false;
                                    } else if (rebind[0].equals("REBINDSESSION")) {
                                        Vector v = new Vector();
                                        v.addElement(new Integer(50));
                                    }
                                }

                                // Runs whether or not a rebind was started.
                                Protocol.removeQueued(instanceId);
                            } catch (Exception ex) {
                            }

                            ChannelManager.getInstance().setCirActive(instanceId, false);
                            DebugLog.logEvent("TransManager DISCONNECT enqueue:", 8);
                        }
                        break;
                    }
                    case 10: {
                        DebugLog.logEvent("SEND_MESSAGE_RESPONSE", 8);
                        String status = (String) loginVector.elementAt(1);
                        // Status "902" starts community billing with outOfCredit set, using the
                        // current userName field.
                        if (status.equals("902")) {
                            DebugLog.logEvent("IMPS_ERROR_OUT_OF_CREDIT", 8);
                            int idTransaction = msg.getFirstTransaction();
                            sendBilling(userName, idTransaction, false, true);
                        }
                        break;
                    }
                    case 11: {
                        if (!msg.isValid(i)) {
                            TransactionBuffer copy = new TransactionBuffer();
                            copy.copyFrom(msg);
                            msg.setName("");
                            DebugLog.logEvent("TransManager GL enqueue:", 8);
                            sendPendingStrings(copy, i);
                            break;
                        }
                        sendSessionState(false, false);
                        break;
                    }
                    case 17: {
                        if (!msg.isValid(i)) {
                            sendClientInfo(msg, i);
                            break;
                        }
                        sendSessionState(false, false);
                        break;
                    }
                    case 30: {
                        //If the response is successful
                        if (msg.isValid(i) == false) {

                            TransactionBuffer copy = new TransactionBuffer();
                            copy.copyFrom(msg);
                            msg.setName("");
                            DebugLog.logEvent("TransManager CC enqueue:", 8);


                            //Taiking the parameters from the command vector
                            Hashtable capabilities = (Hashtable) copy.getList(i).elementAt(1);
                            Boolean loginByNowhere = (Boolean) copy.getList(i).elementAt(2);

                            try {
                                // A missing or unparsable "MT" keeps the previous value, and a
                                // null table also lands in the catch. Only values above 1 turn
                                // multi-transaction mode on, and nothing here turns it off.
                                this.multiTrans = Integer.parseInt((String) capabilities.get("MT"));
                                if (this.multiTrans > 1) {
                                    this.multiTransActive = true;
                                }
                            } catch (Exception e) {
                                //Nothing to report just an incorrect message from the server
                            }

                            // Resetting first means a missing "TA" leaves "" and a missing or bad
                            // "TP" leaves -1.
                            this.transactionAddress = "";
                            this.port = -1;

                            if (capabilities != null) {
                                this.transactionAddress = (String) capabilities.get("TA");
                                this.transactionAddress = this.transactionAddress == null ? "" : this.transactionAddress;
                                try {
                                    this.port = Integer.parseInt((String) capabilities.get("TP"));
                                } catch (Exception e) {
                                    //Nothing to report it is just an incorrect message
                                }
                            }
                            //Store the session, so the next start can rebind it (rebindSession)
                            RmsStorage.save(this);

                            ChannelManager cm = ChannelManager.getInstance();
                            cm.setListener(this.connector);
                            cm.setMode(this.multiTrans);
                            if (this.token != null && loginByNowhere != Main.primaryFlag) {
                                break;
                            }

                            TransactionBuffer msg2 = this.createRequest();
                            int idtrans = copy.getTransaction(i);
                            int id = msg2.addTransaction(idtrans);
                            Object[] temp = new Object[1];
                            temp[0] = Main.primaryFlag;
                            msg2.setDetail("SYNC");

                            //Creating the Request Command
                            this.connector.createCommand(15, temp, msg2, true);
                            // addTransaction returns the slot index. Once the index reaches
                            // multiTrans - 1 the buffer is full, so it is sent and a fresh one
                            // started. With multiTrans 1 every command goes alone; with 3 the
                            // commands fill slots 0 to 2.
                            if ((this.multiTrans - 1) <= id) {
                                // The multiTrans counter is out of bound
                                // Send the current msg
                                this.connector.sendRequest(msg2, true);
                                // Create a new msg
                                msg2 = this.createRequest();
                            }

                            // All four follow-up commands reuse transaction idtrans.
                            id = msg2.addTransaction(idtrans);
                            temp = new Object[1];
                            temp[0] = Main.secondaryFlag;
                            msg2.setDetail("SYNC");

                            //Creating the Request Command
                            this.connector.createCommand(15, temp, msg2, true);
                            if ((this.multiTrans - 1) <= id) {
                                // The multiTrans counter is out of bound
                                // Send the current msg
                                this.connector.sendRequest(msg2, true);
                                // Create a new msg
                                msg2 = this.createRequest();
                            }

                            //Send Client information
                            Hashtable builderCSV = new Hashtable();
                            builderCSV.put(Config.getStringProperty("ClientCapKey", ""), Config.getStringProperty("ClientCapValue", ""));
                            String[] statusEntry;
                            // Status pattern 1 supplies OS, UA and ST at positions 1 to 3. A
                            // missing pattern or a null field is left out.
                            if ((statusEntry = this.findEntryById(1)) != null && statusEntry[1] != null) {
                                builderCSV.put("OS", statusEntry[1]);
                            }
                            if (statusEntry != null && statusEntry[2] != null) {
                                builderCSV.put("UA", statusEntry[2]);
                            }
                            if (statusEntry != null && statusEntry[3] != null) {
                                builderCSV.put("ST", statusEntry[3]);
                            }

                            //Creating the Request Command
                            int transactionId = msg2.addTransaction(idtrans);
                            Object[] temp2 = new Object[1];
                            temp2[0] = builderCSV;

                            this.connector.createCommand(14, temp2, msg2, true);
                            if ((this.multiTrans - 1) <= transactionId) {
                                // The multiTrans counter is out of bound
                                // Send the current msg
                                this.connector.sendRequest(msg2, true);
                                // Create a new msg
                                msg2 = this.createRequest();
                            }

                            String[] vtemp = {this.userName};
                            temp = new Object[2];
                            temp[0] = vtemp;
                            temp[1] = new String[]{"AI", "ST"};

                            msg2.addTransaction(idtrans);
                            this.connector.createCommand(16, temp, msg2, true);
                            // The last buffer is always sent, even when it holds only this
                            // command.
                            this.connector.sendRequest(msg2, true);
                            break;
                        }
                        sendSessionState(false, false);
                        break;
                    }
                    case 33: {
                        boolean ignoreResponse = false;
                        Vector first;
                        if ((first = msg.getFirstList()).size() == 3) {
                            ignoreResponse = (Boolean) first.elementAt(2);
                        }
                        if (!ignoreResponse) {
                            if (!msg.isValid(i)) {
                                //Login again unless the transactions are suspended
                                if (!isSuspended()) {
                                    // The login is repeated with the stored user, password and
                                    // auto-login flag, reusing the first transaction id.
                                    regularLogin(userName, password, msg.getFirstTransaction(), autoLogin);
                                }
                                break;
                            }
                            sendSessionState(false, false);
                        }
                        break;
                    }
                    case 34: {
                        clearSession(true);
                        DebugLog.logEvent("LOGIN_FAILED_RESPONSE", 8);
                        break;
                    }
                    case 47: {
                        boolean closedByIdleMode = Config.getBooleanProperty("cirTCPClosedByIdleMode", true);
                        if (!msg.isValid(i) && closedByIdleMode) {
                            // Stops the channel manager rather than cancelling the SMS CIR.
                            updateCirConnection(false);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        // Every response reaches responseHandler unless a disconnect started a new login.
        if (isNotify) {
            responseHandler.enqueue(msg);
        }
    }

    /**
     * Sends the session state request and resets the suspend state.
     * @return transaction id, or -1 if there is no token
     */
    public final int sendSessionState(boolean forceWithTimeout, boolean offLine) {
        int txId = -1;
        // Online, this cancels the SMS CIR; offline, it stops the channel manager instead. The key
        // is released in both cases.
        updateCirConnection(!offLine);
        // Only a null token skips the request. The empty token left by clearSession still sends
        // one.
        if (this.token != null) {

            Object[] prefs = new Object[1];
            prefs[0] = new Boolean(offLine);

            TransactionBuffer msg = this.createRequest();
            txId = TransactionBuffer.nextId();
            int id = msg.addTransaction(txId);

            Object[] params = new Object[3];
            params[0] = new Boolean(!offLine);
            params[1] = new Boolean(forceWithTimeout);
            params[2] = new Boolean(offLine);
            msg.setObject(params, id);

            this.connector.createCommand(4, prefs, msg, false);
            this.connector.sendRequest(msg, false);
        }
        // The online path clears the session but keeps the saved login data.
        if (!offLine) {
            clearSession(false);
        }

        // Runs on every call, so any suspension from a login follow-up ends here.
        suspendState = 1;
        pendingRefresh = false;
        return txId;
    }

    /**
     * @param userId
     * @param nickname
     * @param listId
     * @param afterUnblock
     * @param transactionId
     */
    public final int addContact(String userId, String nickname, String listId,
            boolean afterUnblock, int transactionId) {
        //Creating the Content Array
        Object[] params = new Object[5];

        // userId, nickname and listId must not be null, because new String throws on null.
        params[0] = new Integer(5);

        params[1] = new String(userId);

        params[2] = new String(nickname);

        params[3] = new String(listId);

        params[4] = new Boolean(afterUnblock);

        TransactionBuffer msg = this.createRequest();
        int id = -1;
        // -1 asks for a new id. The id is returned, not the slot index.
        if (transactionId == -1) {
            //Initializing the TransactionID
            id = TransactionBuffer.nextId();
        } else {
            id = transactionId;
        }

        msg.setObject(params, msg.addTransaction(id));

        //Creating the Request Command
        this.connector.createCommand(5, params, msg, true);

        //Sending commands to the Server
        this.connector.sendRequest(msg, false);

        return id;
    }

    /**
     * Request for a help file
     * @param file
     * @return transaction id
     */
    public final int requestHelp(String file) {
        Object[] params = new Object[2];
        //File name
        params[0] = new StringBuffer().append(Config.getCommunityStringProperty(instanceId, "HelpFolder", "")).append(file).append(Config.getStringProperty("HelpFileType", "")).toString();

        try {
            //File type
            params[1] = Integer.valueOf(file);
        } catch (Exception e) {
            //Text file
            params[1] = new Integer(1);
        }

        TransactionBuffer msg = createRequest();
        //Initializing the TransactionID
        int id = TransactionBuffer.nextId();
        int idt = msg.addTransaction(id);
        msg.setObject(params[1], idt);
        this.connector.createCommand(18, params, msg, true);
        //Sending commands to the Server
        this.connector.sendRequest(msg, false);
        return id;
    }

    /**
     * Sends a command for each string of the list at position 1 of the
     * given request and then registers the CIR connection.
     * @param msg the transaction which contains the string list as it arrived
     * @param transIndex index of the request in the transaction
     */
    private void sendPendingStrings(TransactionBuffer msg, int transIndex) {
        Vector element = msg.getList(transIndex);
        Vector temp = (Vector) element.elementAt(1);
        int max = temp.size();
        // Null or empty entries are skipped. Each string goes in its own buffer under the original
        // transaction id.
        for (int i = 0; i < max; i++) {
            String sub = (String) temp.elementAt(i);
            if (sub != null && sub.length() > 0) {
                //Creating the Request Command
                Object[] params = new Object[1];
                params[0] = new String(sub);
                Object[] params1 = new Object[2];
                params1[0] = new Integer(21);
                params1[1] = sub;
                TransactionBuffer msg2 = createRequest();
                msg2.setDetail("SYNC");
                msg2.setObject(params1, msg2.addTransaction(msg.getTransaction(transIndex)));

                this.connector.createCommand(21, params, msg2, true);

                this.connector.sendRequest(msg2, true);
            }
        }

        ChannelManager cm = ChannelManager.getInstance();

        //Register the KEY_Action connection
        if (transactionAddress != null && transactionAddress.length() > 0) {
            cm.registerKeyAction(transactionAddress, this.port, instanceId, this.token);
        }
        if (Config.getBooleanProperty("cirSMSEnabled", false)) {
            cm.startSmsCir(instanceId, connector.getCookie(instanceId));
        }
        cm.setCirActive(instanceId, true);
    }

    /**
     * Requests the status fields and the online status of the user named
     * in the given request.
     * @param msg
     * @param transIndex
     */
    private void sendClientInfo(TransactionBuffer msg, int transIndex) {
        int id = msg.getTransaction(transIndex);
        Vector element = msg.getList(transIndex);
        String to = (String) element.elementAt(1);
        String[] list = (String[]) element.elementAt(3);

        //Creating the Request Command
        Object[] params = new Object[4];
        //The service command
        params[0] = new Integer(24);
        params[1] = new String[]{to};
        params[2] = new String[]{"UA", "OS", "ST", "AI"};
        // Labels sit at even indexes: a list of 5 yields 3 labels, from indexes 0, 2 and 4.
        String[] asking = new String[(list.length + 1) / 2];
        for (int i = 0; i < list.length; i += 2) {
            //Take every second entry
            String label = list[i];
            asking[i / 2] = label;
        }
        params[3] = asking;

        msg = createRequest();
        msg.addTransaction(id);
        this.connector.createCommand(24, params, msg, true);

        // With multiTrans 1 or less, commands 24 and 25 go in separate buffers. Otherwise they
        // share one buffer and a single send.
        if (multiTrans <= 1) {
            //Sending commands to the Community
            this.connector.sendRequest(msg, true);
            msg = createRequest();
        }

        msg.addTransaction(id);
        // params is reused, and only the field list changes for command 25.
        params[2] = new String[]{"OS", "UA", "ST", "SC", "AI", "CE"};

        this.connector.createCommand(25, params, msg, true);
        //Sending commands to the Community
        this.connector.sendRequest(msg, true);
    }

    /**
     * Indicate if the transactions of the manager are suspended or not
     * @return true for suspended false for other
     */
    public final boolean isSuspended() {
        if (suspendState == 2) {
            return true;
        }
        return false;
    }

    /**
     * Sets suspend off or on
     * @param s
     */
    public final void setSuspended(boolean s) {
        suspendState = s ? (byte) 2 : (byte) 0;
    }

    public final String getStoreName() {
        // One store per instance; instance 2 uses "TransactionManager_2".
        return new StringBuffer().append("TransactionManager_").append(instanceId).toString();
    }

    public final void reset() {
    }

    /**
     * Field order must match writeState: five UTF strings, then the port.
     */
    public final void readState(DataInputStream dis) throws IOException {
        token = dis.readUTF();
        transactionAddress = dis.readUTF();
        savedToken = dis.readUTF();
        savedUser = dis.readUTF();
        savedPassword = dis.readUTF();
        port = dis.readInt();
    }

    public final void writeState(DataOutputStream dos) throws IOException {
        dos.writeUTF(token);
        dos.writeUTF(transactionAddress);
        dos.writeUTF(savedToken);
        dos.writeUTF(savedUser);
        dos.writeUTF(savedPassword);
        dos.writeInt(port);
    }

    /**
     * Clears the session data and stores the state.
     * @param forceLogoff also clears the saved login data
     */
    private void clearSession(boolean forceLogoff) {
        // The token becomes "" rather than null. Save failures are ignored.
        token = "";
        transactionAddress = "";
        if (forceLogoff) {
            savedToken = "";
            savedUser = "";
            savedPassword = "";
        }
        port = -1;
        try {
            RmsStorage.save(this);
        } catch (Exception ex) {
        }
    }
}
