/*
 * Maps numeric error codes to user-facing text and records which code belongs to each outstanding
 * request. A static Hashtable, filled once in the static initializer, keys each code to either a
 * Strings text id or, after registerMessage, a fallback String; lookupMessage resolves it per
 * account and gives "" when nothing is found. Each instance keeps its own request-to-code table,
 * which registerMessage adds to and removePending or removeNextPending empty, returning -1 when
 * there is nothing to return. The codes 0 to 40 come from a running counter, while larger numeric
 * codes are stored under their own values.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class ErrorMessages {

   /**
    * Running counter used only by the static initializer to hand out the codes 1 to 40 in
    * declaration order.
    */
   private static int counter;
   /**
    * Shared by every instance and every account: an Integer value is a Strings text id resolved
    * per account, a String value is a fallback stored by registerMessage and returned unchanged
    * for all accounts.
    */
   private static Hashtable codeMessages;
   /**
    * Per instance, request id to code; a later registerMessage with the same request id replaces
    * the earlier code.
    */
   private Hashtable pendingCodes = new Hashtable();
   /**
    * Public codes are final and usable by callers; the PRIVATE_CODE fields are reachable only
    * inside this class, where the table gives them text and lookupMessage uses PRIVATE_CODE_3.
    */
   public static final int CODE_0;
   private static int PRIVATE_CODE_1;
   public static final int CODE_2;
   private static int PRIVATE_CODE_3;
   public static final int CODE_4;
   public static final int CODE_5;
   public static final int CODE_6;
   public static final int CODE_7;
   public static final int CODE_8;
   public static final int CODE_9;
   public static final int CODE_10;
   public static final int CODE_11;
   private static int PRIVATE_CODE_12;
   public static final int CODE_13;
   public static final int CODE_14;
   private static int PRIVATE_CODE_15;
   private static int PRIVATE_CODE_16;
   private static int PRIVATE_CODE_17;
   public static final int CODE_18;
   private static int PRIVATE_CODE_19;
   private static int PRIVATE_CODE_20;
   private static int PRIVATE_CODE_21;
   public static final int CODE_22;
   public static final int CODE_23;
   public static final int CODE_24;
   public static final int CODE_25;
   public static final int CODE_26;
   private static int PRIVATE_CODE_27;
   private static int PRIVATE_CODE_28;
   private static int PRIVATE_CODE_29;
   private static int PRIVATE_CODE_30;
   private static int PRIVATE_CODE_31;
   private static int PRIVATE_CODE_32;
   public static final int CODE_33;
   public static final int CODE_34;
   private static int PRIVATE_CODE_35;
   public static final int CODE_36;
   public static final int CODE_37;
   public static final int CODE_38;
   public static final int CODE_39;
   public static final int CODE_40;


   /**
    * Resolves a code for the given account in one table lookup: a stored String is returned
    * directly, an Integer is passed to Strings.get, and a missing entry or a null text gives "".
    */
   public static String lookupMessage(int code, int accountId) {
      // -1 is read as PRIVATE_CODE_3, which the static block sets to 3, so lookupMessage(-1, a)
      // and lookupMessage(3, a) return the same text.
      if(code == -1) {
         code = PRIVATE_CODE_3;
      }

      String message;
      // A fresh Integer finds the entry because Hashtable compares keys with equals, which for
      // Integer compares values.
      Object id = codeMessages.get(new Integer(code));
      // For an Integer id with text, message is assigned inside the else-if test and falls through
      // with that text.
      if(id instanceof String) {
         // the fallback text registerMessage stored for a code without text
         message = (String)id;
      } else if(id == null || (message = Strings.get(accountId, ((Integer)id).intValue())) == null) {
         // Callers see an empty string, never null, for a code without an entry or an id without
         // text, so registerMessage stores a fallback for it.
         message = "";
      }

      // Never null, so callers can test length alone.
      return message;
   }

   // Stores the fallback text when no localized message exists, then remembers the code for the request.
   public final void registerMessage(int requestId, int code, String fallbackText, int accountId) {
      String message;
      // lookupMessage never returns null, so only an empty result reaches this branch; a code
      // whose text id resolves is left untouched.
      if((message = lookupMessage(code, accountId)) == null || message.length() < 1) {
         // Null and empty fallbacks both become the fixed default text, so a String is always
         // stored and later lookups for this code stop returning "".
         if(fallbackText == null || "".equals(fallbackText)) {
            fallbackText = "UNKNOWN ERRROR";
         }

         // The fallback text is stored as a String value, which lookupMessage returns for this code
         // from then on.
         codeMessages.put(new Integer(code), fallbackText);
      }

      // The request is recorded even when the code already had a text, so every registered request
      // can be taken back by removePending.
      this.pendingCodes.put(new Integer(requestId), new Integer(code));
   }

   /**
    * Removes and returns the code stored for requestId, or -1 when none was registered or it was
    * already taken; passing that -1 on to lookupMessage yields the PRIVATE_CODE_3 text.
    */
   public final int removePending(int requestId) {
      Integer code;
      return (code = (Integer)this.pendingCodes.remove(new Integer(requestId))) == null?-1:code.intValue();
   }

   /**
    * Takes whichever request the Hashtable enumeration yields first, which need not be the oldest,
    * and returns -1 when nothing is pending.
    */
   public final int removeNextPending() {
      int code = -1;
      Enumeration keys;
      if((keys = this.pendingCodes.keys()).hasMoreElements()) {
         Integer requestId = (Integer)keys.nextElement();
         code = this.removePending(requestId.intValue());
         this.pendingCodes.remove(requestId);
      }

      return code;
   }

   static {
      // Trace: counter starts at 0 and the pre-increment makes it 1, so PRIVATE_CODE_1 gets 1,
      // CODE_2 gets 2 and so on; each name's number equals its value.
      counter = 0;
      ++counter;
      // CODE_0 is fixed at 0 and takes no counter value.
      CODE_0 = 0;
      PRIVATE_CODE_1 = counter++;
      CODE_2 = counter++;
      PRIVATE_CODE_3 = counter++;
      CODE_4 = counter++;
      CODE_5 = counter++;
      CODE_6 = counter++;
      CODE_7 = counter++;
      CODE_8 = counter++;
      CODE_9 = counter++;
      CODE_10 = counter++;
      CODE_11 = counter++;
      PRIVATE_CODE_12 = counter++;
      CODE_13 = counter++;
      CODE_14 = counter++;
      PRIVATE_CODE_15 = counter++;
      PRIVATE_CODE_16 = counter++;
      PRIVATE_CODE_17 = counter++;
      CODE_18 = counter++;
      PRIVATE_CODE_19 = counter++;
      PRIVATE_CODE_20 = counter++;
      PRIVATE_CODE_21 = counter++;
      CODE_22 = counter++;
      CODE_23 = counter++;
      CODE_24 = counter++;
      CODE_25 = counter++;
      CODE_26 = counter++;
      PRIVATE_CODE_27 = counter++;
      PRIVATE_CODE_28 = counter++;
      PRIVATE_CODE_29 = counter++;
      PRIVATE_CODE_30 = counter++;
      PRIVATE_CODE_31 = counter++;
      PRIVATE_CODE_32 = counter++;
      CODE_33 = counter++;
      CODE_34 = counter++;
      PRIVATE_CODE_35 = counter++;
      CODE_36 = counter++;
      CODE_37 = counter++;
      CODE_38 = counter++;
      CODE_39 = counter++;
      // CODE_40 receives 40 and the counter ends at 41, so the sequence spans 0 to 40 without
      // gaps.
      CODE_40 = counter++;
      // Built only after every code is assigned, since the keys below read those values.
      codeMessages = new Hashtable();
      // Each sequential code is paired with the Strings id carrying the same number.
      codeMessages.put(new Integer(CODE_0), new Integer(Strings.ERROR_CODE_0));
      codeMessages.put(new Integer(PRIVATE_CODE_1), new Integer(Strings.ERROR_CODE_1));
      codeMessages.put(new Integer(CODE_2), new Integer(Strings.ERROR_CODE_2));
      codeMessages.put(new Integer(PRIVATE_CODE_3), new Integer(Strings.ERROR_CODE_3));
      codeMessages.put(new Integer(CODE_4), new Integer(Strings.ERROR_CODE_4));
      codeMessages.put(new Integer(CODE_5), new Integer(Strings.ERROR_CODE_5));
      codeMessages.put(new Integer(CODE_6), new Integer(Strings.ERROR_CODE_6));
      codeMessages.put(new Integer(CODE_7), new Integer(Strings.ERROR_CODE_7));
      codeMessages.put(new Integer(CODE_8), new Integer(Strings.ERROR_CODE_8));
      codeMessages.put(new Integer(CODE_9), new Integer(Strings.ERROR_CODE_9));
      codeMessages.put(new Integer(CODE_10), new Integer(Strings.ERROR_CODE_10));
      codeMessages.put(new Integer(CODE_11), new Integer(Strings.ERROR_CODE_11));
      codeMessages.put(new Integer(PRIVATE_CODE_12), new Integer(Strings.ERROR_CODE_12));
      codeMessages.put(new Integer(CODE_13), new Integer(Strings.ERROR_CODE_13));
      codeMessages.put(new Integer(CODE_14), new Integer(Strings.ERROR_CODE_14));
      // Codes 23, 24 and 25 get no entry here, so lookupMessage gives "" for them unless
      // registerMessage has stored a fallback text first.
      codeMessages.put(new Integer(PRIVATE_CODE_16), new Integer(Strings.ERROR_CODE_16));
      codeMessages.put(new Integer(PRIVATE_CODE_17), new Integer(Strings.ERROR_CODE_17));
      codeMessages.put(new Integer(CODE_18), new Integer(Strings.ERROR_CODE_18));
      codeMessages.put(new Integer(PRIVATE_CODE_19), new Integer(Strings.ERROR_CODE_19));
      codeMessages.put(new Integer(PRIVATE_CODE_20), new Integer(Strings.ERROR_CODE_20));
      codeMessages.put(new Integer(PRIVATE_CODE_21), new Integer(Strings.ERROR_CODE_21));
      codeMessages.put(new Integer(CODE_22), new Integer(Strings.ERROR_CODE_22));
      // PRIVATE_CODE_15 is entered later than its neighbors; Hashtable lookup does not depend on
      // insertion order.
      codeMessages.put(new Integer(PRIVATE_CODE_15), new Integer(Strings.ERROR_CODE_15));
      codeMessages.put(new Integer(CODE_26), new Integer(Strings.ERROR_CODE_26));
      codeMessages.put(new Integer(PRIVATE_CODE_27), new Integer(Strings.ERROR_CODE_27));
      codeMessages.put(new Integer(PRIVATE_CODE_28), new Integer(Strings.ERROR_CODE_28));
      codeMessages.put(new Integer(PRIVATE_CODE_29), new Integer(Strings.ERROR_CODE_29));
      codeMessages.put(new Integer(PRIVATE_CODE_30), new Integer(Strings.ERROR_CODE_30));
      codeMessages.put(new Integer(PRIVATE_CODE_31), new Integer(Strings.ERROR_CODE_31));
      codeMessages.put(new Integer(PRIVATE_CODE_32), new Integer(Strings.ERROR_CODE_32));
      codeMessages.put(new Integer(CODE_33), new Integer(Strings.ERROR_CODE_33));
      codeMessages.put(new Integer(CODE_34), new Integer(Strings.ERROR_CODE_34));
      // From here codes are stored under their literal values; the smallest is 100, above the
      // largest sequential code 40, so the two ranges never share a key.
      codeMessages.put(new Integer(100), new Integer(Strings.ERROR_100));
      codeMessages.put(new Integer(101), new Integer(Strings.ERROR_101));
      codeMessages.put(new Integer(102), new Integer(Strings.ERROR_102));
      codeMessages.put(new Integer(200), new Integer(Strings.ERROR_200));
      codeMessages.put(new Integer(201), new Integer(Strings.ERROR_201));
      codeMessages.put(new Integer(202), new Integer(Strings.ERROR_202));
      codeMessages.put(new Integer(400), new Integer(Strings.ERROR_400));
      codeMessages.put(new Integer(401), new Integer(Strings.ERROR_401));
      codeMessages.put(new Integer(402), new Integer(Strings.ERROR_402));
      codeMessages.put(new Integer(403), new Integer(Strings.ERROR_403));
      codeMessages.put(new Integer(404), new Integer(Strings.ERROR_404));
      codeMessages.put(new Integer(405), new Integer(Strings.ERROR_405));
      codeMessages.put(new Integer(408), new Integer(Strings.ERROR_408));
      codeMessages.put(new Integer(409), new Integer(Strings.ERROR_409));
      codeMessages.put(new Integer(410), new Integer(Strings.ERROR_410));
      codeMessages.put(new Integer(415), new Integer(Strings.ERROR_415));
      codeMessages.put(new Integer(420), new Integer(Strings.ERROR_420));
      codeMessages.put(new Integer(422), new Integer(Strings.ERROR_422));
      codeMessages.put(new Integer(423), new Integer(Strings.ERROR_423));
      codeMessages.put(new Integer(424), new Integer(Strings.ERROR_424));
      codeMessages.put(new Integer(425), new Integer(Strings.ERROR_425));
      codeMessages.put(new Integer(426), new Integer(Strings.ERROR_426));
      codeMessages.put(new Integer(431), new Integer(Strings.ERROR_431));
      codeMessages.put(new Integer(432), new Integer(Strings.ERROR_432));
      codeMessages.put(new Integer(500), new Integer(Strings.ERROR_500));
      codeMessages.put(new Integer(501), new Integer(Strings.ERROR_501));
      codeMessages.put(new Integer(503), new Integer(Strings.ERROR_503));
      codeMessages.put(new Integer(504), new Integer(Strings.ERROR_504));
      codeMessages.put(new Integer(505), new Integer(Strings.ERROR_505));
      codeMessages.put(new Integer(506), new Integer(Strings.ERROR_506));
      codeMessages.put(new Integer(507), new Integer(Strings.ERROR_507));
      codeMessages.put(new Integer(516), new Integer(Strings.ERROR_516));
      codeMessages.put(new Integer(521), new Integer(Strings.ERROR_521));
      codeMessages.put(new Integer(522), new Integer(Strings.ERROR_522));
      codeMessages.put(new Integer(531), new Integer(Strings.ERROR_531));
      codeMessages.put(new Integer(532), new Integer(Strings.ERROR_532));
      codeMessages.put(new Integer(533), new Integer(Strings.ERROR_533));
      codeMessages.put(new Integer(534), new Integer(Strings.ERROR_533));
      codeMessages.put(new Integer(535), new Integer(Strings.ERROR_535));
      codeMessages.put(new Integer(536), new Integer(Strings.ERROR_536));
      codeMessages.put(new Integer(537), new Integer(Strings.ERROR_537));
      codeMessages.put(new Integer(538), new Integer(Strings.ERROR_538));
      codeMessages.put(new Integer(540), new Integer(Strings.ERROR_540));
      codeMessages.put(new Integer(541), new Integer(Strings.ERROR_541));
      codeMessages.put(new Integer(542), new Integer(Strings.ERROR_542));
      codeMessages.put(new Integer(543), new Integer(Strings.ERROR_543));
      codeMessages.put(new Integer(600), new Integer(Strings.ERROR_600));
      codeMessages.put(new Integer(601), new Integer(Strings.ERROR_601));
      codeMessages.put(new Integer(603), new Integer(Strings.ERROR_603));
      codeMessages.put(new Integer(604), new Integer(Strings.ERROR_604));
      codeMessages.put(new Integer(605), new Integer(Strings.ERROR_605));
      codeMessages.put(new Integer(700), new Integer(Strings.ERROR_700));
      codeMessages.put(new Integer(701), new Integer(Strings.ERROR_701));
      codeMessages.put(new Integer(702), new Integer(Strings.ERROR_702));
      codeMessages.put(new Integer(750), new Integer(Strings.ERROR_750));
      codeMessages.put(new Integer(751), new Integer(Strings.ERROR_751));
      codeMessages.put(new Integer(752), new Integer(Strings.ERROR_752));
      codeMessages.put(new Integer(753), new Integer(Strings.ERROR_753));
      codeMessages.put(new Integer(754), new Integer(Strings.ERROR_754));
      codeMessages.put(new Integer(755), new Integer(Strings.ERROR_755));
      codeMessages.put(new Integer(760), new Integer(Strings.ERROR_760));
      codeMessages.put(new Integer(800), new Integer(Strings.ERROR_800));
      codeMessages.put(new Integer(801), new Integer(Strings.ERROR_801));
      codeMessages.put(new Integer(802), new Integer(Strings.ERROR_802));
      codeMessages.put(new Integer(803), new Integer(Strings.ERROR_803));
      codeMessages.put(new Integer(804), new Integer(Strings.ERROR_804));
      codeMessages.put(new Integer(805), new Integer(Strings.ERROR_805));
      codeMessages.put(new Integer(806), new Integer(Strings.ERROR_806));
      codeMessages.put(new Integer(807), new Integer(Strings.ERROR_807));
      codeMessages.put(new Integer(808), new Integer(Strings.ERROR_808));
      codeMessages.put(new Integer(809), new Integer(Strings.ERROR_809));
      codeMessages.put(new Integer(810), new Integer(Strings.ERROR_810));
      codeMessages.put(new Integer(811), new Integer(Strings.ERROR_811));
      codeMessages.put(new Integer(812), new Integer(Strings.ERROR_812));
      codeMessages.put(new Integer(813), new Integer(Strings.ERROR_813));
      codeMessages.put(new Integer(814), new Integer(Strings.ERROR_814));
      codeMessages.put(new Integer(815), new Integer(Strings.ERROR_815));
      codeMessages.put(new Integer(816), new Integer(Strings.ERROR_816));
      codeMessages.put(new Integer(817), new Integer(Strings.ERROR_817));
      codeMessages.put(new Integer(821), new Integer(Strings.ERROR_821));
      codeMessages.put(new Integer(822), new Integer(Strings.ERROR_822));
      codeMessages.put(new Integer(823), new Integer(Strings.ERROR_823));
      codeMessages.put(new Integer(824), new Integer(Strings.ERROR_824));
      codeMessages.put(new Integer(900), new Integer(Strings.ERROR_900));
      codeMessages.put(new Integer(901), new Integer(Strings.ERROR_901));
      codeMessages.put(new Integer(902), new Integer(Strings.ERROR_902));
      codeMessages.put(new Integer(903), new Integer(Strings.ERROR_903));
      codeMessages.put(new Integer(5031), new Integer(Strings.ERROR_5031));
      // The last sequential codes follow the literal ones; only the key decides the lookup, not
      // the position.
      codeMessages.put(new Integer(CODE_36), new Integer(Strings.ERROR_CODE_36));
      codeMessages.put(new Integer(PRIVATE_CODE_35), new Integer(Strings.ERROR_CODE_35));
      codeMessages.put(new Integer(CODE_37), new Integer(Strings.ERROR_CODE_37));
      codeMessages.put(new Integer(CODE_38), new Integer(Strings.ERROR_CODE_38));
      codeMessages.put(new Integer(CODE_39), new Integer(Strings.ERROR_CODE_39));
      codeMessages.put(new Integer(CODE_40), new Integer(Strings.ERROR_CODE_40));
   }

   // Names the callers use for the codes above; they must follow the static block that sets them.
   // Protocol reports a failed background YS or LR (billing) request as YS_ERROR or LR_ERROR, which
   // MessageProcessor treats as the retry codes.
   public static final int ERR_IGNORE = CODE_0;
   /**
    * Each alias is a second name for the same value, so REQUEST_FAILED and requestFailed both
    * equal CODE_2, which is 2.
    */
   public static final int REQUEST_FAILED = CODE_2, requestFailed = CODE_2;
   public static final int SEND_FAILED = CODE_4, sendFailed = CODE_4;
   public static final int ADD_CONTACT_FAILED = CODE_5;
   public static final int DELETE_CONTACT_FAILED = CODE_6;
   public static final int BLOCK_CONTACT_FAILED = CODE_7;
   public static final int UNBLOCK_CONTACT_FAILED = CODE_8;
   public static final int CONTACT_LIMIT = CODE_9;
   public static final int CONTACT_LIMIT_REACHED = CODE_10;
   public static final int GENERIC_ERROR = CODE_11;
   public static final int HTTP_ERROR = CODE_13;
   public static final int RESOURCE_SAVED = CODE_18;
   /**
    * Both names equal CODE_22, which is 22, so a received code cannot tell them apart;
    * ERR_RETRY_ALT and LR_ERROR likewise both equal 26.
    */
   public static final int ERR_RETRY = CODE_22, YS_ERROR = CODE_22;
   public static final int ERR_RETRY_ALT = CODE_26, LR_ERROR = CODE_26;
}
