/*
 * Protocol builds request text for numbered command types, hands TransactionBuffers to the
 * ObjectRegistry queue, and routes results back to TransactionManager listeners. createCommand
 * appends built text to a buffer's name, sendRequest tags the buffer and enqueues it, and
 * onSuccess, onFailure and onAsynchResponse parse a returned buffer and look up the listener
 * registered by addListener under that buffer's status. The same status value indexes the
 * per-community session ids, which decide whether a keep-alive has any content. Static helpers
 * convert strings to and from UTF-8, either by a hand-written codec or by the platform charset,
 * chosen by a flag each constructor reloads from Config.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import ui.Main;

public final class Protocol implements ResourceListener{
	
	/**
	 * Starts true, so the hand-written codec is used until a Protocol is constructed; the
	 * constructor then replaces it with the SupportCustomUTF8 setting, which defaults to false.
	 */
	private static boolean supportCustomUtf8 = true;
	/**
	 * Read once when the class is initialized; it is public and mutable, so later Config changes
	 * are not seen unless someone reassigns it.
	 */
	public static boolean flushEnabled = Config.isFlushEnabled();	
	
	private static boolean traceEnabled = false;
	
	private ObjectRegistry core;
	/**
	 * One entry per community, indexed by the buffer status; an entry stays null until
	 * setSessionId stores a value for that index.
	 */
	private String[] sessionIds ;
	private boolean enabled ;
	private SessionRequestBuilder commandBuilder;
	private ProtocolParser parser;
	/**
	 * Maps an Integer status (community index) to the TransactionManager that receives responses
	 * for that community.
	 */
	private Hashtable listeners;
	
	/**
	 * The constructor registers this instance with ObjectRegistry under "Protocol" and re-reads
	 * supportCustomUtf8. That field is static, so constructing a Protocol changes the encoding for
	 * every caller of toUtf8Bytes and fromUtf8Bytes. sessionIds has one slot per community, and
	 * the buffer status is used as the index into it.
	 */
	public Protocol(){
		enabled = true;
		commandBuilder = SessionRequestBuilder.getInstance();
		parser = new ProtocolParser();
		core = ObjectRegistry.getInstance();
		listeners = new Hashtable();
		ObjectRegistry.registerHandler(this, "Protocol");
		supportCustomUtf8 = Config.getBooleanProperty("SupportCustomUTF8", false);		
		sessionIds = new String[Config.getCommunityCount()];
	}
	
	/**
	 * The info tag is set before enqueueing; the flag is passed to the registry unchanged.
	 */
	public final void sendRequest(TransactionBuffer r, boolean flag){
		
		r.setInfo("Protocol");
		core.enqueue(r, flag);
	}
	
	/**
	 * Returns true only when the registry reports 0; every other result code counts as not
	 * cancelled.
	 */
	public final boolean cancelTransaction(int transactionId, boolean stop){
		
		boolean cancelled = false;
		int result = core.cancelTransaction(transactionId, stop);
		if(result == 0){
			cancelled = true;
		}
		return cancelled;
	}
	
	/**
	 * The command text is built from subType and parms, then appended to the name already in
	 * requestBuffer. When join is set and the buffer count is above 1, the new text is joined to
	 * the old with " & ". Each subType reads fixed positions in parms, so callers must pass the
	 * expected types at those indexes, or a ClassCastException or ArrayIndexOutOfBoundsException
	 * results. requestBuffer.getStatus() is the community index used by the builder and by
	 * sessionIds.
	 */
	public final void createCommand(int subType, Object[] parms, TransactionBuffer requestBuffer, boolean join){
		
		StringBuffer jbStringBuffer = null;
	
		// This placeholder stays for any subType outside 1 to 28, and the second switch then
		// builds nothing, so jbStringBuffer stays null.
		String jbSaction = "@#$WRONG_CONST@#$";
		
		// command type name, only used for logging
		switch(subType){	
			case 1:
				jbSaction = "CommandType_Login";
				break;
			case 2:
				jbSaction = "CommandType_ClientCapabilities";
				break;
			case 3:
				jbSaction = "CommandType_ServiceReq";
				break;
			case 4:
				jbSaction = "CommandType_Logout";
				break;
			case 5:
				jbSaction = "CommandType_AddContact";
				break;
			case 6:
				jbSaction = "CommandType_DeleteContact";
				break;
			case 7:
				jbSaction = "CommandType_BlockContact";
				break;
			case 8:
				jbSaction = "CommandType_unBlockContact";
				break;			
			case 9:
				jbSaction = "CommandType_ContactAuthorization";
				break;
			case 10:
				jbSaction = "CommandType_RenameContact";
				break;
			case 11:
				jbSaction = "CommandType_SendMessage";
				break;
			case 12:
				jbSaction = "CommandType_SendMultiMessage";
				break;
			case 13:
				jbSaction = "CommandType_ChangeUserDetails";
				break;
			case 14:
				jbSaction = "CommandType_ChangePresenceStatus";
				break;
			case 15:
				jbSaction = "CommandType_GetListRequest";
				break;
			case 16:
				jbSaction = "CommandType_GetPresence";
				break;
			case 17:
				jbSaction = "COMMANDTYPE_POLLINGREQUEST";
				break;
			case 18:
				jbSaction = "CommandType_getHelp";
				break;
			case 19:
				jbSaction = "CommandType_KEEPALIVEMESSAGE";
				break;
			case 20:
				jbSaction = "COMMANDTYPE_CIR_LOGOUT";
				break;
			case 21:
				jbSaction = "CommandType_receiveList";
				break;
			case 22:
				jbSaction = "CommandType_getAvatar";
				break;
			case 23:
				jbSaction = "COMMANDTYPE_BILLING";
				break;
			case 24:
				jbSaction = "CommandType_subscribePresence";
				break;
			case 25:
				jbSaction = "CommandType_createAttributeList";
				break;
			case 26:
				jbSaction = "CommandType_ChangeUserAlias";
				break;
			case 27:
				jbSaction = "CommandType_StartIdleMode";
				break;		
			case 28:
				jbSaction = "CommandType_SystemMessageUser";
				break;		
		}
		DebugLog.logEvent("creating command: [Protocol." + jbSaction + "]", 8);
		
		switch(subType){
			case 1:{
				// Login reads parms 0, 1, 2, 3, 5 and 6 and never index 4, so the array needs at
				// least seven elements; case 23 reads the same positions and differs only by
				// passing true as the last argument.
				boolean isToken = ((Boolean)parms[2]).booleanValue();
				boolean trackRedirect = ((Boolean)parms[3]).booleanValue();
				jbStringBuffer = commandBuilder.buildLoginRequest(requestBuffer.getStatus(), (String)parms[0], (String)parms[6], (String)parms[1], isToken, trackRedirect, (String)parms[5], false);
				break;
			}case 2:{
				jbStringBuffer = commandBuilder.buildClientCapabilityRequest(requestBuffer.getStatus(), (Hashtable)parms[0]);
				break;
			}case 3:{
				String[] services = (String[])parms[0];
				boolean jbBool = ((Boolean)parms[1]).booleanValue();
				jbStringBuffer = commandBuilder.buildServiceRequest(requestBuffer.getStatus(), services, jbBool);
				break;
			}case 4:{
				boolean flag = ((Boolean)parms[0]).booleanValue();
				jbStringBuffer = commandBuilder.buildLogoutIfPending(requestBuffer.getStatus(), flag);
				break;
			}case 5:{
				Hashtable nicknames;
				(nicknames = new Hashtable()).put(addWvPrefix((String) parms[1]), parms[2]); 
				jbStringBuffer = commandBuilder.buildListManageAdd(requestBuffer.getStatus(), (String)parms[3], nicknames);
				break;
			}case 6:{
				Hashtable nicknames;
				(nicknames = new Hashtable()).put(addWvPrefix((String) parms[1]), ""); 
				jbStringBuffer = commandBuilder.buildListManageRemove(requestBuffer.getStatus(), (String)parms[2], nicknames);
				break;
			}case 7:{
				String sanitizedBlock = addWvPrefix((String) parms[1]);
				jbStringBuffer = commandBuilder.buildBlockContact(requestBuffer.getStatus(), sanitizedBlock);
				break;
			}case 8:{
				String sanitizedUnblock = addWvPrefix((String) parms[0]);
				jbStringBuffer = commandBuilder.buildUnblockContact(requestBuffer.getStatus(), sanitizedUnblock);
				break;
			}case 9:{
				String id = (String)parms[1];
				// Only the exact, case-sensitive string "Accept" grants authorization; any other
				// string rejects, and a null parms[0] throws NullPointerException.
				boolean accept = ((String)parms[0]).equals("Accept");
				jbStringBuffer = commandBuilder.buildContactAuthorization(requestBuffer.getStatus(), id, new String[0], accept);
				break;
			}case 10:{
				Hashtable map;
				(map = new Hashtable()).put(addWvPrefix((String) parms[1]), parms[2]); 
				jbStringBuffer = commandBuilder.buildListManageAdd(requestBuffer.getStatus(), (String)parms[3], map);
				break;
			}case 11:{
				String to = (String)parms[0];
				String text = (String)parms[1];
				String sender = (String)parms[2];
				String[] ids = { addWvPrefix(to) };
				// The recipient goes through addWvPrefix, but the sender gets "wv:" prepended
				// directly, without the delimiter trimming or the check for an existing prefix.
				jbStringBuffer = commandBuilder.buildSendMessage(requestBuffer.getStatus(), new StringBuffer().append("wv:").append(sender).toString(), false, text, ids, null, null, null);
				break;
			}case 12:{
				String[] uids = (String[])parms[0];
				int len = uids.length;
				String msg = (String)parms[1];
				String sender = (String)parms[2];
				String[] wids = new String[len];
				// Every id is prefixed separately; an empty uids array yields an empty recipient
				// array.
				for(int i = 0; i< len; i++)
					wids[i] = addWvPrefix(uids[i]);
				jbStringBuffer = commandBuilder.buildSendMessage(requestBuffer.getStatus(), new StringBuffer().append("wv:").append(sender).toString(), false, msg, wids, null, null, null);
				break;
			}case 13:
				jbStringBuffer = commandBuilder.buildUpdatePresence(requestBuffer.getStatus(), (Hashtable)parms[1]);
				break;
			case 14:
				jbStringBuffer = commandBuilder.buildUpdatePresence(requestBuffer.getStatus(), (Hashtable)parms[0]);
				break;
			case 15:{
				// This compares references, so parms[0] must be the same object as Main.TRUE_VALUE
				// to request the contact list; any other Boolean, even one holding true, requests
				// the blocked list.
				if((Boolean)parms[0] == Main.TRUE_VALUE){
					jbStringBuffer = commandBuilder.buildGetList(requestBuffer.getStatus());
				}else {	
					jbStringBuffer = commandBuilder.buildGetBlockedList(requestBuffer.getStatus());
				}
				break;
			}case 16:{
				String[] ids = (String[])parms[0];
				String[] attListUI = (String[])parms[1];
				String[] attReminderUI = null;
				// The third element is optional; a two-element array leaves the reminder list
				// null. The builder takes the reminder list before the attribute list, the reverse
				// of their order in parms.
				if(parms.length == 3) {
					attReminderUI = (String[])parms[2];
				}
				jbStringBuffer = commandBuilder.buildGetPresence(requestBuffer.getStatus(), ids, attReminderUI, attListUI);
				break;
			}case 17:
				jbStringBuffer = commandBuilder.buildPoll(requestBuffer.getStatus());
				break;
			case 18:{
				String qHeader = (String)parms[0];
				jbStringBuffer = commandBuilder.wrapRawMessage(requestBuffer.getStatus(), qHeader);
				break;
			}case 19:
				if(sessionIds[requestBuffer.getStatus()] == null || sessionIds[requestBuffer.getStatus()].length() == 0){
					jbStringBuffer = new StringBuffer("");
				}else{
					int num = ((Integer)parms[0]).intValue();
					jbStringBuffer = commandBuilder.buildKeepAlive(requestBuffer.getStatus(), num);
				}
				break;
			case 21:{
				String glist = (String)parms[0];
				jbStringBuffer = commandBuilder.buildListManage(requestBuffer.getStatus(), glist, true);
				break;
			}case 22:
				String content = (String)parms[1];
				jbStringBuffer = commandBuilder.buildXmlPresenceRequest(requestBuffer.getStatus(), content);
				break;
			case 23:{
				boolean gzip = ((Boolean)parms[2]).booleanValue();
				boolean secure = ((Boolean)parms[3]).booleanValue();
				jbStringBuffer = commandBuilder.buildLoginRequest(requestBuffer.getStatus(), (String)parms[0], (String)parms[6], (String)parms[1], gzip, secure, (String)parms[5], true);
				break;
			}case 24:{
				String[] ids = (String[]) parms[1];
				String[] phones = (String[]) parms[2];
				// The first builder argument is always null here; ids and phones come from
				// parms[1] and parms[2], and case 25 differs only in its builder and the final
				// false.
				jbStringBuffer = commandBuilder.buildSubscribePresence(requestBuffer.getStatus(), null, ids, phones, true);
				break;
			}case 25:{
				String[] ids = (String[]) parms[1];
				String[] phones = (String[]) parms[2];
				jbStringBuffer = commandBuilder.buildCreateAttributeList(requestBuffer.getStatus(), null, ids, phones, false);
				break;
			}case 26:
				jbStringBuffer = commandBuilder.buildUpdatePresence(requestBuffer.getStatus(), (Hashtable)parms[1]);
				break;
			case 27:
				jbStringBuffer = commandBuilder.buildStartIdleMode(requestBuffer.getStatus());
				break;
			case 28:{
				Vector phones = (Vector)parms[0];
				Hashtable a = new Hashtable();
				// The key is the first element of the vector and the value is the whole vector; an
				// empty vector throws ArrayIndexOutOfBoundsException.
				a.put((String)phones.elementAt(0), phones);
				jbStringBuffer = commandBuilder.buildSyncVectors(requestBuffer.getStatus(), a);
				break;
			}
		}
		
		int count = requestBuffer.getCount();
		
		String jbPreviousString = "";
		
		// A null name is treated as empty, so the first command starts the accumulated text.
		if((jbPreviousString = requestBuffer.getName()) == null) jbPreviousString = new String();
		
		// Example: name "A", count 2, join true and new text "B" give "A & B". With count 1 or
		// join false the result is "AB".
		if(join && count > 1)
			jbPreviousString = jbPreviousString.concat(" & ");
		
		if(jbStringBuffer == null)
			DebugLog.logEvent("Protocol.createCommand : request is null - ? NOT GOOD ", 8);
		
		// A null build result appends nothing, but a " & " added above still remains at the end.
		requestBuffer.setName(jbPreviousString.concat(jbStringBuffer == null ? "" : jbStringBuffer.toString()));
	}
	
	public final void onSuccess(TransactionBuffer responseBuffer){
		
		// The response is parsed before the name is cleared, so the parser still sees the original
		// name; the listener then receives a buffer whose name is null.
		parser.applyBatchResponse(responseBuffer);
		responseBuffer.setName((String)null);
		TransactionManager listener = null;
		Integer index = new Integer(responseBuffer.getStatus());

		listener =	(TransactionManager)listeners.get(index);
		if(listener != null){
			listener.handleResponse(responseBuffer);
		} else {		
			// Without a registered listener the response is only logged and is otherwise dropped.
			DebugLog.logEvent(new StringBuffer().append("No Listener Found: ").append(responseBuffer.getStatus()).toString(), 16);
		}
	}
	
	public final void onFailure(TransactionBuffer errorBuffer){
		
		String errorName = errorBuffer.getName();
		String nameDescription = "";
		// The two characters at positions 4 and 5 select the service; for example "WV12ST0 ST=200"
		// gives "ST". A name shorter than six characters throws StringIndexOutOfBoundsException,
		// and a null name throws NullPointerException.
		String auxServiceName = errorBuffer.getName().substring(4, 6);
		// Terminal errors are delivered with code 56 alone and never reach onSuccess.
		if(errorName.startsWith("TERMINAL_ERROR")){
			Vector error;
			(error = new Vector()).addElement(new Integer(56));
			// Replaces the result list at position 0 with the single code, so the listener sees
			// only that code.
			errorBuffer.setList(error,0);
			TransactionManager listener;
			if((listener = (TransactionManager)listeners.get(new Integer(errorBuffer.getStatus()))) != null){
				listener.handleResponse(errorBuffer);
			}
			return;
		}
		
		// An "OR" error for a request whose third parameter is true is rewritten as a status 200
		// and passed through onSuccess like a normal response. A missing or malformed parameter
		// array leaves s200 false.
		if(errorName.startsWith("WV") && auxServiceName.equals("OR")){
			boolean s200 = false;		
			if(errorBuffer.getFirstObject() != null){
				Object[] requestParams = (Object[])errorBuffer.getFirstObject();
				try {
					s200 = ((Boolean)requestParams[2]).booleanValue();
				} catch (Exception e) {}
			}
			// This description is later set on the buffer, which then goes through onSuccess as if
			// the server had answered normally.
			if(s200) nameDescription = "WV12ST0 ST=200";
		}		
		// Every failure not rewritten above reaches the listener as a two-element list: 55
		// followed by an error id.
		if("".equals(nameDescription)){
			Vector error;
			(error = new Vector()).addElement(new Integer(55));
			
			// For YS and LR, parms[0] decides the id: true selects the service-specific id, while
			// false, a missing array or a wrong type leaves GENERIC_ERROR.
			if(auxServiceName.equals("YS") || auxServiceName.equals("LR")){
				boolean bgRequest = false;
				try{
					Object requestParames[] = (Object[]) (Object[])errorBuffer.getFirstObject();
					bgRequest = ((Boolean) requestParames[0]).booleanValue();
				}catch (Exception e){}
				int errorId = ErrorMessages.GENERIC_ERROR;
				if(bgRequest){
					if (auxServiceName.equals("YS"))
						errorId = ErrorMessages.YS_ERROR;
					else
						errorId = ErrorMessages.LR_ERROR;
				}
				error.addElement(new Integer(errorId));
			}else {
				// Names starting with "http" map to HTTP_ERROR; every other name, including a "WV"
				// OR error whose flag was false, gets GENERIC_ERROR.
				if(errorName.startsWith("http")){
					error.addElement(new Integer(ErrorMessages.HTTP_ERROR));
				}else {
					error.addElement(new Integer(ErrorMessages.GENERIC_ERROR));
				}
			}
			errorBuffer.setList(error, 0);			
			TransactionManager listener;
			// Unlike onSuccess, a missing listener here drops the error without logging it.
			if((listener = (TransactionManager)listeners.get(new Integer(errorBuffer.getStatus()))) != null){
				listener.handleResponse(errorBuffer);
			}
			return;
		}
		
		// onSuccess then parses the buffer, clears its name and delivers it to the listener.
		errorBuffer.setDescription(nameDescription);
		onSuccess(errorBuffer);
	}
	
	public final void onAsynchResponse(TransactionBuffer responseBuffer){
		
		parser.applyBatchResponse(responseBuffer);	
		TransactionManager listener  = null;
		Integer index = new Integer(responseBuffer.getStatus());
		
		if((listener = (TransactionManager)listeners.get(index)) != null){
			// Only transfers whose detail is "upload" or "download" are forwarded; a null detail
			// throws NullPointerException, and every other detail is parsed and then ignored.
			if((responseBuffer.getDetail()).equals("upload") || (responseBuffer.getDetail()).equals("download")){
				Vector result = responseBuffer.getFirstList();
				int type = -1;
				if(result != null && result.size() > 0){
					// The first element of the first list is the response type; a null or empty
					// list leaves -1, which matches neither case.
					type = ((Integer)result.elementAt(0)).intValue();
				}
				DebugLog.logEvent(new StringBuffer().append("onAsynchTransportResponse - responseType ").append(type).toString(), 8);
				switch(type){
					case 51:{
						// Types 51 and 52 are both queued on the listener's response handler and
						// end the method; any other type is only logged. The name is not cleared
						// here, unlike in onSuccess.
						listener.responseHandler.enqueue(responseBuffer);
						return;
					}case 52:{
						listener.responseHandler.enqueue(responseBuffer);
						return;
					}
				}
			}
		}else{
			DebugLog.logEvent(new StringBuffer().append("No Listener Found: ").append(responseBuffer.getStatus()).toString(), 16);
		}
	}
	
	public final void addListener(TransactionManager listener, int id){
		Integer index = new Integer(id);
		// A later call with the same id replaces the earlier listener.
		listeners.put(index, listener);
	}
	
	/**
	 * The session id is stored both in the builder and locally. The local copy gates keep-alive
	 * creation in createCommand.
	 */
	public final void setSessionId(int index, String sessionId){		
		commandBuilder.setPendingCookie(index, sessionId);
		sessionIds[index] = sessionId;	
	}
	
	public final String getSessionId(int index){
		// Returns null until setSessionId has run for this index; an index at or beyond the
		// community count throws ArrayIndexOutOfBoundsException.
		return sessionIds[index];
	}
	
	public final String getCookie(int index){
		return commandBuilder.getCookie(index);
	}
	
	public final boolean getEnabled(){
		return enabled;
	}
	
	public final void setEnabled(boolean bEnabled){
		enabled = bEnabled;
	}
	
	public final void processAsync(TransactionBuffer r, Object[] workingData){
		// Each call starts a new thread and returns at once; the work runs in TransferThread with
		// this Protocol as its first argument.
		new TransferThread(this, r, workingData).start();
	}
	
	public static byte[] toUtf8Bytes(String inString){
		if(supportCustomUtf8){
			// The first pass counts the output bytes and the second fills an array of exactly that
			// size. Each char is encoded on its own, so a surrogate pair becomes two three-byte
			// sequences rather than one four-byte sequence.
			char asciiChars[] = new char[inString.length()];
			inString.getChars(0, inString.length(), asciiChars, 0);
			int b = 0;
			for(int i = 0 ; i < (asciiChars.length - 0) ; i++) {
				if(asciiChars[i] <= 127) {
					b++;
				} else if(asciiChars[i] <= 2047) {
					b += 2;
				}	else {
					b += 3;
				}
			}
			byte[] utf8Bytes = new byte[b];
			b = 0;
			for(int i=0 ; i < asciiChars.length; i++) {
				if(asciiChars[i] <= 127) { // 7 bits number
					utf8Bytes[b] = (byte) asciiChars[i];
					b++;
				} else if(asciiChars[i] <= 2047) {
					// 5 bits on first bytes, 6 bits on next, 11 bits max
					// 110xxxxx 10xxxxxx
					utf8Bytes[b] = (byte) (0xC0 | ((asciiChars[i] >> 6) & 0x3F));
					b++;
					utf8Bytes[b] = (byte) (0x80 | (asciiChars[i] & 0x3F));
					b++;
				} else {
					// 4 bits on first bytes, 6 bits on next, 6 bits on last.
					// 16 bits total
					// 1110xxxx 10xxxxxx 10xxxxxx
					utf8Bytes[b] = (byte) (0xE0 | ((asciiChars[i] >> 12) & 0x0F));
					b++;
					utf8Bytes[b] = (byte) (0x80 | ((asciiChars[i] >> 6) & 0x3F));
					b++;
					utf8Bytes[b] = (byte) (0x80 | (asciiChars[i] & 0x3F));
					b++;
				}
			}
			return utf8Bytes;
		}else{
			try{
				// If the UTF-8 charset is unavailable, any Throwable falls back to the platform
				// default encoding.
				return inString.getBytes("UTF-8");
			}catch (java.lang.Throwable exp) {
				return inString.getBytes();
			}
		}
	}
	
	public static String fromUtf8Bytes(byte[] utf8){
		if(supportCustomUtf8){
			char result[] = null;
			try{ 
				// Any decoding exception falls back to the platform default charset, so malformed
				// input never throws out of this method.
				result = decodeUtf8(utf8);
				return new String(result);	
			}catch (java.lang.Exception ex){ 
				
			}
			return new String(utf8);	
		}
		// The same fallback applies when the platform UTF-8 decoder fails.
		try{ return new String(utf8, "UTF-8");}catch (java.lang.Exception ex){}
		return new String(utf8);
	}
	
	private static char[] decodeUtf8(byte flatInput[]) throws java.lang.Exception{
	  // The first pass only counts characters and checks that multi-byte sequences are not cut
	  // off; the second pass decodes into an array of exactly that size.
	  int dim = 0;
	  for(int j = 0 ; j < flatInput.length - 0 ; j++) {
	    if((flatInput[j] & 0xE0) == 0xE0) {
	      // Example: the bytes E2 82 give j = 2, which is at the end of a two-byte array, so
	      // "Incomplete input" is thrown and the caller falls back.
	      j += 2;
	      if(j >= flatInput.length)
	        throw new Exception("Incomplete input");
	      dim++;
	    } else if((flatInput[j] & 0xC0) == 0xC0) {
	      j++;
	      if(j >= flatInput.length)
	        throw new Exception("Incomplete input");
	      dim++;
	    } else {
	    	if(flatInput[j] >= 128) throw new Exception("Bad input encountered: " + flatInput[j]);
	      dim++;
	    }
	  }
	  char retour[] = new char[dim];
	  int result = 0;
	  int val;
	  for(int i = 0 ; i < flatInput.length - 0 ; i++) {
	    if((flatInput[i] & 0xE0) == 0xE0) {
	      if(i + 2 >= flatInput.length)
	        throw new Exception("Incomplete input");
	      // Example: C3 A9 reaches the two-byte branch below, where (0xC3 AND 0x1F) shifted left
	      // by 6 is 192, and ORing in 0xA9 AND 0x3F (41) gives 233, 'é'.
	      val = (flatInput[i] & 0x0F) << 12;
	      i++;
	      // A continuation byte is checked only for its top bit.
	      if((flatInput[i] & 0x80) != 0x80)
	        throw new Exception("Bad input byte: " + flatInput[i]);
	      val |= (flatInput[i] & 0x3F) << 6;
	      i++;
	      if((flatInput[i] & 0x80) != 0x80)
	        throw new Exception("Bad input byte: " + flatInput[i]);
	      val |= (flatInput[i] & 0x3F);
	    } else if((flatInput[i] & 0xC0) == 0xC0) {
	      if(i + 1 >= flatInput.length)
	        throw new Exception("Incomplete input");
	      val = (flatInput[i] & 0x1F) << 6;
	      i++;
	      if((flatInput[i] & 0x80) != 0x80)
	        throw new Exception("Bad input byte: " + flatInput[i]);
	      val |= (flatInput[i] & 0x3F);
	    } else {
	    	if(flatInput[i] >= 128) throw new Exception("Bad input encountered: " + flatInput[i]);
	      val = flatInput[i];
	    }
	    retour[result] = (char) val;
	    result++;
	  }
	  return retour;
	}
	
	public static String stripWvPrefix(String screenname){
		// If "wv:" appears anywhere, everything up to and including the first ':' in the whole
		// string is removed; "wv:alice" becomes "alice", and a string without "wv:" is returned
		// unchanged.
		if(screenname.indexOf("wv:") != -1) {
			return screenname.substring(screenname.indexOf(':') + 1);
		}
		return screenname;
	}
	
	public static String toLower(String s){
		// Uses the default locale's lowercasing rules.
		return s.toLowerCase();
	}
	
	/**
	 * Everything from the first WvTemplates.delimiter onward is dropped before "wv:" is
	 * added, and the prefix is not added again if "wv:" is already present.
	 */
	private static String addWvPrefix(String screenName){
	  int index = screenName.indexOf(WvTemplates.delimiter);
	  if(index == -1)
	    index = screenName.length();
	  screenName = screenName.substring(0, index);	  
	  // A "wv:" anywhere in the trimmed name, not only at its start, prevents adding the prefix;
	  // "alice" becomes "wv:alice".
	  if(screenName.indexOf("wv:") == -1) {
	    screenName = "wv:" + screenName;
	  }
	  return screenName;
	}
	
	public static void removeQueued(int communityId) {
		// Acts on the shared registry instance rather than a Protocol's core field, so it needs no
		// Protocol object.
		ObjectRegistry.getInstance().removeById(communityId);
	}
}
