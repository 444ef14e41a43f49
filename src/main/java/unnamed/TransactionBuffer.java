/*
 * Holds one response's data: header strings and a status, plus parallel per-slot arrays of
 * transaction id, Vector, object and two flags, sized once by the constructor. It also turns
 * numeric response codes into readable names for logging. A slot must be claimed with
 * addTransaction before setList, setValid, setEnabled or setObject will write it, because those
 * setters only accept indexes below count. Some getters (getTransaction, isValid, isEnabled) are
 * bounded by capacity instead. On an unclaimed slot they return the array default rather than
 * failing. nextId hands out ids from one counter shared by all instances.
 */
package unnamed;

import java.util.Vector;

public final class TransactionBuffer {
    
	/**
	 * Codes missing from the switch, such as 50, fall to the default branch. That branch returns a
	 * marker string with the code in brackets, ending in "[50]".
	 */
	public static String getResponseName(int i) {
        switch (i) {
        case 1:
            return "KEEP_ALIVE_RESPONSE";
        case 0:
            return "LOGIN_RESPONSE";
        case 2:
            return "UPDATE_PRESENCE_RESPONSE";
        case 3:
            return "CREATE_LIST_RESPONSE";
        case 4:
            return "CREATE_GROUP_RESPONSE";
        case 5:
            return "DELETE_LIST_RESPONSE";
        case 6:
            return "SYSTEM_MESSAGE_RESPONSE";
        case 7:
            return "OUT_OF_CREDIT_RESPONSE";
        case 8:
            return "ERROR_RESPONSE";
        case 9:
            return "DISCONNECT_RESPONSE";
        case 10:
            return "SEND_MESSAGE_RESPONSE";
        case 11:
            return "GET_LIST_RESPONSE";
        case 12:
            return "NEW_MESSAGE_RESPONSE";
        case 13:
            return "PRESENCE_RESPONSE";
        case 14:
            return "PRESENCE_NOTIFICATION_RESPONSE";
        case 15:
            return "INVITE_USER_RESPONSE";
        case 16:
            return "INVITE_RESPONSE";
        case 17:
            return "LIST_MANAGE_RESPONSE";
        case 18:
            return "GET_WATCHER_LIST_RESPONSE";
        case 19:
            return "BLOCKED_LIST_RESPONSE";
        case 20:
            return "JOIN_GROUP_RESPONSE";
        case 21:
            return "LEAVE_GROUP_RESPONSE";
        case 22:
            return "GROUP_CHANGE_NOTIFICATION_RESPONSE";
        case 23:
            return "PRESENCE_AUTHORIZATION_RESPONSE";
        case 24:
            return "GET_GROUP_PROPS_RESPONSE";
        case 25:
            return "GET_SEARCH_RESPONSE";
        case 26:
            return "GET_MESSAGE_LIST_RESPONSE";
        case 27:
            return "GET_MESSAGE_RESPONSE";
        case 28:
            return "GET_GROUP_MEMBERS_RESPONSE";
        case 32:
            return "SYSTEM_MESSAGE_REQUEST_RESPONSE";
        case 29:
            return "GET_ATTRIBUTED_LIST_RESPONSE";
        case 30:
            return "CLIENT_CAPABILITY_RESPONSE";
        case 31:
            return "GET_JOINED_USERS_RESPONSE";
        case 33:
            return "SYSTEM_MESSAGE_USER_RESPONSE";
        case 34:
            return "LOGIN_FAILED_RESPONSE";
        case 35:
            return "HELP_RESPONSE";
        case 36:
            return "XML_RESPONSE";
        case 37:
            return "SUCCESS_RESPONSE";
        case 38:
            return "PROFILE_RESPONSE";
        case 39:
            return "UNBLOCK_CONTACT_RESPONSE";
        case 40:
            return "CHANGE_USER_DETAILS_RESPONSE";
        case 41:
            return "ADD_CONTACT_RESPONSE";
        case 42:
            return "DELETE_CONTACT_RESPONSE";
        case 43:
            return "RENAME_CONTACT_RESPONSE";
        case 44:
            return "BLOCK_CONTACT_RESPONSE";
        case 45:
            return "GET_AVATAR_RESPONSE";
        case 46:
            return "AUTHORIZATION_RESPONSE";
        case 47:
            return "LOGOUT_RESPONSE";
        case 48:
            return "FORCED_UPGRADE_ RESPONSE";
        case 49:
            return "RMS_LOGIN_KEEPALIVE_OK";
        case 52:
            return "DOWNLOAD DATA RESPONSE";
        default:
            return new StringBuffer().append("@#$WRONG_CONST@#$ [").append(i).append("]").toString();
        }
    }

    
    private String name;
    private String server;
    private int status;
    private int[] transactionIds;
    private long timestamp;
    private String description;
    private Vector[] lists;
    private String detail;
    private boolean[] valid;
    private boolean[] enabled;
    private String info;
    private Object[] objects;
    private int count;
    private String message;
    /**
     * Highest usable slot index, always the constructor's buffers - 1, while count is how many
     * slots addTransaction has filled so far.
     */
    private int maxIndex;
    private static int counter = 0;
   
    public TransactionBuffer() {
		this(1);
	}

	/**
	 * All five per-slot arrays get the same length, so a slot index means the same transaction in
	 * each of them.
	 */
	public TransactionBuffer(int buffers) {
		transactionIds = new int[buffers];
		lists = new Vector[buffers];
		objects = new Object[buffers];
		valid = new boolean[buffers];
		enabled = new boolean[buffers];
		count = 0;
		maxIndex = (buffers - 1);
	}

	/**
	 * transactionIds, valid and enabled end up as the same arrays as orig's, so later writes
	 * through either buffer show in both. lists and objects get new arrays of exactly orig.count
	 * elements, filled with the same references.
	 */
	public final void copyFrom(TransactionBuffer orig) {
		name = orig.name;
		server = orig.server;
		status = orig.status;
		transactionIds = orig.transactionIds;
		timestamp = orig.timestamp;
		lists = new Vector[orig.count];
		objects = new Object[orig.count];
		for (int i = 0; i < orig.count; ++i) {
			lists[i] = orig.lists[i];
			objects[i] = orig.objects[i];
		}
		description = orig.description;
		detail = orig.detail;
		valid = orig.valid;
		enabled = orig.enabled;
		info = orig.info;
		count = orig.count;
		maxIndex = orig.maxIndex;
	}

	public final String getName() {
		return name;
	}

	public final void setName(String name1) {
		name = name1;
	}

	public final String getServer() {
		return server;
	}

	public final void setServer(String server1) {
		server = server1;
	}

	public final int getStatus() {
		return status;
	}

	public final void setStatus(int status1) {
		status = status1;
	}

	/**
	 * Reads slot 0 without checking count, so it yields 0 if no transaction was added yet.
	 */
	public final int getFirstTransaction() {
		return transactionIds[0];
	}

	/**
	 * Checked against capacity, not count. With buffers 3 and one transaction added,
	 * getTransaction(2) returns 0, and only index 3 or above gives -1. A negative index throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public final int getTransaction(int index) {
		int t = -1;
		if (index <= maxIndex) {
			t = transactionIds[index];
		}
		return t;
	}

	public final String getDescription() {
		return description;
	}

	public final void setDescription(String description1) {
		description = description1;
	}

	public final Vector getFirstList() {
		return lists[0];
	}

	public final Vector getList(int order) {
		Vector returnMe = null;
		if (order < count) {
			returnMe = lists[order];
		}
		return returnMe;
	}

	/**
	 * Returns the index written, or -1 when slot i has not been claimed by addTransaction.
	 */
	public final int setList(Vector list, int i) {
		int index = -1;
		if (i < count) {
			lists[i] = list;
			index = i;
		}
		return index;
	}

	public final String getDetail() {
		return detail;
	}

	public final void setDetail(String detail1) {
		detail = detail1;
	}

	/**
	 * Like getTransaction, this is bounded by maxIndex, so an unclaimed slot below capacity reads
	 * as false.
	 */
	public final boolean isValid(int index) {
		boolean isSet = false;
		if (index <= maxIndex) {
			isSet = valid[index];
		}
		return isSet;
	}

	/**
	 * Sets the flag of a filled slot; -1 is returned when i is not below count.
	 */
	public final int setValid(boolean isSet, int i) {
		int index = -1;
		if (i < count) {
			valid[i] = isSet;
			index = i;
		}
		return index;
	}

	public final boolean isEnabled(int index) {
		boolean isSet = false;
		if (index <= maxIndex) {
			isSet = enabled[index];
		}
		return isSet;
	}

	public final int setEnabled(boolean isSet, int i) {
		int index = -1;
		if (i < count) {
			enabled[i] = isSet;
			index = i;
		}
		return index;
	}

	public final String getInfo() {
		return info;
	}

	public final void setInfo(String info1) {
		info = info1;
	}

	public final Object getFirstObject() {
		return objects[0];
	}

	public final Object getObject(int i) {
		Object returnMe = null;
		if (i < count) {
			returnMe = objects[i];
		}
		return returnMe;
	}

	/**
	 * Unlike setList, setValid and setEnabled, this also rejects negative indexes with -1 instead
	 * of throwing.
	 */
	public final int setObject(Object obj, int i) {
		int index = -1;
		if ((i > -1) && (i < count)) {
			objects[i] = obj;
			index = i;
		}
		return index;
	}

	public final String getMessage() {
		return message;
	}

	public final void setMessage(String message1) {
		message = message1;
	}

	public final int getCount() {
		return count;
	}

	/**
	 * The loop does not stop at the first hit, so a duplicate id yields its highest slot. -1 means
	 * no filled slot holds the id.
	 */
	public final int indexOf(int transactionId) {
		int index = -1;
		for (int i = 0; i < count; ++i) {
			if (transactionIds[i] == transactionId) {
				index = i;
			}
		}
		return index;
	}

	/**
	 * The counter is static, so ids are unique only across all buffers together, not per buffer.
	 * Starting from 0 it returns 1, 2 and so on up to 10000. The next call gives 10001, which is
	 * over the limit and is reset, so 0 is returned and the cycle restarts.
	 */
	public static int nextId() {
		++counter;
		if (counter > 10000) {
			counter = 0;
		}
		return counter;
	}

	public final void setTimestamp(long timestamp1) {
		timestamp = timestamp1;
	}

	/**
	 * Claims the next free slot and returns its index. With buffers 2, calls return 0, then 1,
	 * then -1 with a log entry, and count stays at 2.
	 */
	public final int addTransaction(int transactionId) {
		int index = -1;
		if (count <= maxIndex) {
			transactionIds[count] = transactionId;
			index = count++;
		} else {
			DebugLog.logEvent(new StringBuffer().append("!!! setTransaction(): VERY WRONG SITUATION: ").append(count).append(" > ").append(maxIndex).append(" !!!!!").toString(), 16);
		}
		return index;
	}
}
