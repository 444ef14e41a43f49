/*
 * Maps int ids to user interface texts. Each strings.txt is read on first need and cached, under
 * its resource path, in the shared static tables map. get looks in the given community's table,
 * then in the general table (-1), and runs TextUtil.unescapeUnicode only on texts that hold a
 * backslash-u. load empties the cache and reads the general file again, so Config must know its
 * communities before load is called. The overloads that take an argument or a number all go
 * through get and then fill the first '%'. The singleton from getInstance has no fields and exists
 * only so load can be called on it.
 */
package unnamed;

import java.util.Hashtable;

/**
 * The texts of the user interface, looked up by int id. They are read with
 * Config.loadConfigFile from /GENERAL/strings.txt ('id: text' lines) and, where a community needs
 * a different text, from strings.txt in that community's folder. A community text wins over the
 * general one, and an id found in neither gives "", never null. The files are read on first use,
 * since SoftKey and Config.getAlertSoundLabels ask for texts before load() runs.
 */
public final class Strings
{
    // Presence names: the id is the presence level, so get(c, level, asLabel) names a status.
    public static final int STATUS_ONLINE = 1;
    /**
     * A constant is only a number: get turns it into the key String.valueOf(id), so STATUS_AWAY
     * reads the line whose id is 4 in strings.txt.
     */
    public static final int STATUS_AWAY = 4;
    public static final int STATUS_INVISIBLE = 5;
    public static final int STATUS_BUSY = 6;
    public static final int STATUS_OUT_TO_LUNCH = 7;
    public static final int STATUS_BE_RIGHT_BACK = 8;
    public static final int STATUS_ON_PHONE = 9;

    // Soft keys and common labels
    public static final int OK = 10;
    /**
     * The ids from 10 through 263 run on with no gap. Changing one value moves it off its line in
     * every strings.txt, so a new text needs a fresh number, not a renumbering.
     */
    public static final int OK_ID = 11;
    public static final int OK_LABEL = 12;
    public static final int okLabel = 13;
    public static final int LABEL_OK = 14;
    public static final int LABEL_OK_ALT = 15;
    public static final int DEFAULT_OK = 16;
    public static final int okGlobal = 17;
    public static final int ADD_CMD_LABEL = 18;
    public static final int EXIT_LABEL = 19;
    public static final int CANCEL_ID = 20;
    public static final int CANCEL_LABEL = 21;
    public static final int cancelLabel = 22;
    public static final int LABEL_CANCEL = 23;
    public static final int DEFAULT_CANCEL = 24;
    public static final int cancel = 25;
    public static final int cancelGlobal = 26;
    public static final int cancelSignInLabel = 27;
    public static final int SOFTKEY_CANCEL = 28;
    public static final int SOFTKEY_CANCEL_ALT = 29;
    public static final int BACK = 30;
    public static final int BACK_LABEL = 31;
    public static final int backLabel = 32;
    public static final int LABEL_BACK = 33;
    public static final int backText = 34;
    public static final int MENU = 35;
    public static final int menuLabel = 36;
    public static final int LABEL_MENU = 37;
    public static final int SELECT = 38;
    public static final int EXIT = 39;
    public static final int exitLabel = 40;
    public static final int HELP = 41;
    public static final int helpLabel = 42;
    public static final int saveLabel = 43;
    public static final int addLabel = 44;
    public static final int sendLabel = 45;
    public static final int CLOSE_LABEL = 46;
    public static final int OPEN_LABEL = 47;
    public static final int SIGN_IN = 48;
    public static final int acceptLabel = 49;
    public static final int acceptLabelForCommunity = 50;
    public static final int cancelLabelForCommunity = 51;
    public static final int payLabel = 52;
    public static final int payButtonLabel = 53;

    // Titles (TITLE..TITLE_ID: the service name, '$' in texts)
    public static final int TITLE = 54;
    /**
     * Every one of these constants is its own key. Two of them share a text only if the files give
     * both ids the same line, because nothing in this class links one id to another.
     */
    public static final int TITLE_DEFAULT = 55;
    public static final int TITLE_ID = 56;
    public static final int DEFAULT_TITLE = 57;
    public static final int COMMUNITY_TITLE = 58;
    public static final int GENERAL_TITLE = 59;
    public static final int ALERT_TITLE = 60;
    public static final int NOTICE_TITLE = 61;
    public static final int noticeTitle = 62;
    public static final int errorTitle = 63;
    public static final int ERROR = 64;
    public static final int textDialogTitle = 65;
    public static final int HEADER = 66;
    public static final int DEFAULT_HEADER = 67;
    public static final int headerText = 68;
    public static final int titleKey = 69;
    public static final int titleText = 70;
    public static final int BUDDY_LIST = 71;
    public static final int SESSION_LABEL = 72;

    // Sign-in form and progress
    public static final int USERNAME_LABEL = 73;
    /**
     * Hint and label ids are ordinary keys. A file that leaves one out makes get return "", so the
     * caller shows an empty string and no exception is thrown.
     */
    public static final int USERNAME_HINT = 74;
    public static final int PASSWORD_LABEL = 75;
    public static final int PASSWORD_HINT = 76;
    public static final int REMEMBER_ME = 77;
    public static final int AUTO_LOGIN = 78;
    public static final int DOMAIN_LABEL = 79;
    public static final int ANY_DOMAIN = 80;
    public static final int EMPTY_FIELD_ERROR = 81;
    public static final int USERNAME_LENGTH_ERROR = 82;
    public static final int PASSWORD_LENGTH_ERROR = 83;
    public static final int SIGNING_IN_FORMAT = 84;
    public static final int STATE_FORMAT = 85;
    public static final int signingInText = 86;
    public static final int CANCELLING_SIGN_IN_TEXT = 87;
    public static final int rememberPasswordNoticeText = 88;
    public static final int autoLoginNoticeText = 89;

    // Contact list menus (ChatMenuTask cases 4 and 11)
    public static final int ADD_CONTACT_ITEM_ALT = 90;
    public static final int ADD_CONTACT_ITEM = 91;
    public static final int ADD_CONTACT = 92;
    public static final int CONTACT_OPTIONS = 93;
    public static final int MY_STATUS = 94;
    public static final int SEND_MESSAGE_TO = 95;
    public static final int SEND_TO_MANY = 96;
    public static final int SETTINGS = 97;
    public static final int CLOSE_ALL_CHATS = 98;
    public static final int ABOUT = 99;
    public static final int HELP_TEXT = 100;
    public static final int SIGN_OUT = 101;

    // Contact options (ChatMenuTask.buildContactItems: the text names the mode run)
    public static final int START_CHAT = 102;
    public static final int BLOCK = 103;
    public static final int CONTACT_INFO = 104;
    public static final int DELETE_CONTACT = 105;
    public static final int BLOCK_CONTACT = 106;
    public static final int DELETE_AND_BLOCK = 107;
    public static final int UNBLOCK_ALT = 108;
    public static final int UNBLOCK = 109;
    public static final int UNBLOCK_AND_ADD = 110;

    // Own status menu
    public static final int CHANGE_STATUS_TEXT = 111;
    public static final int MY_PROFILE = 112;

    // Confirmations and progress (UserControllerAction)
    public static final int DELETE_CONTACT_TITLE = 113;
    public static final int BLOCK_CONTACT_TITLE = 114;
    public static final int DELETE_AND_BLOCK_TITLE = 115;
    public static final int SIGN_OUT_TITLE = 116;
    public static final int CLOSE_CONVERSATIONS_TITLE = 117;
    public static final int EXIT_TITLE = 118;
    public static final int PREFIX_WORD = 119;
    /**
     * The WORD_ ids are separate table entries, so each can be translated or overridden per
     * community on its own, like any other id.
     */
    public static final int WORD_DELETE = 120;
    public static final int WORD_FROM_LIST = 121;
    public static final int WORD_BLOCK = 122;
    public static final int WORD_THEN = 123;
    public static final int WORD_CANNOT_REACH_YOU = 124;
    public static final int WORD_AND = 125;
    public static final int SIGN_OUT_TEXT = 126;
    public static final int CLOSE_CONVERSATIONS_TEXT = 127;
    public static final int EXIT_TEXT = 128;
    public static final int DELETING_CONTACT_TEXT = 129;
    public static final int BLOCKING_CONTACT_TEXT = 130;
    public static final int DELETING_AND_BLOCKING_TEXT = 131;
    public static final int UNBLOCKING_CONTACT_TEXT = 132;
    public static final int UNBLOCKING_AND_ADDING_TEXT = 133;
    public static final int SIGNING_OUT_TEXT = 134;
    public static final int LOADING_HELP_TEXT = 135;
    public static final int ADDING_CONTACT_TEXT = 136;
    public static final int DOWNLOADING_TEXT = 137;
    public static final int SIGNING_OUT_AND_EXITING_TEXT = 138;
    public static final int TEXT_INVALID_NAME = 139;
    public static final int TEXT_CONVERSATION_LIMIT = 140;
    public static final int MAX_CONV_TEXT = 141;
    public static final int CLOSING_OLDEST_TEXT = 142;

    // Conversation screen
    public static final int SEND = 143;
    public static final int SEND_PIC = 144;
    public static final int MESSAGE_OPTIONS = 145;
    public static final int EMOTICON = 146;
    public static final int QUICK_TEXT = 147;
    public static final int TURN_T9_ON = 148;
    public static final int TURN_T9_OFF = 149;
    public static final int END = 150;
    public static final int NO_CONTACT = 151;
    public static final int BLOCKED_SEND = 152;
    public static final int OFFLINE_SEND = 153;
    public static final int SEND_FAILED = 154;
    public static final int LAST_MESSAGE = 155;
    /**
     * A format text such as this one shows its number or name only if the caller goes through get
     * with an argument or through format, which replace the first '%'.
     */
    public static final int NUDGE_FORMAT = 156;
    public static final int TEXT_UPLOADING = 157;
    public static final int OPEN_CONTENT = 158;
    public static final int OPEN_LINK = 159;
    public static final int CALL_NUMBER = 160;
    public static final int CONTINUE = 161;
    public static final int DISCARD = 162;
    public static final int EDIT = 163;
    public static final int GENERIC_TEXT = 164;
    public static final int EMPTY_HINT = 165;

    // Conversations tab
    public static final int NEW_MESSAGE = 166;
    public static final int NEW_MESSAGES = 167;
    public static final int UNREAD_CONVERSATION = 168;
    public static final int UNREAD_CONVERSATIONS = 169;
    public static final int NO_UNREAD_CONVERSATIONS = 170;

    // Contact list notices
    public static final int NO_CONTACTS = 171;
    public static final int NO_ONLINE_CONTACTS = 172;
    public static final int NO_MATCHES = 173;
    public static final int INVISIBLE_NOTICE = 174;
    public static final int CANNOT_SEND_NOTICE = 175;
    public static final int CONTACT_ADDED_TITLE = 176;
    public static final int CONTACT_ADDED_TEXT = 177;
    public static final int CONTACT_LIMIT_TITLE = 178;
    public static final int CONTACT_LIMIT_TEXT = 179;
    public static final int CONTACT_LIMIT_HINT = 180;
    public static final int SERVER_NOTICE_TITLE = 181;
    public static final int SERVER_NOTICE_TEXT = 182;

    // Blocked contacts screen
    public static final int BLOCKED_CONTACTS = 183;
    public static final int NO_BLOCKED_CONTACTS = 184;

    // Send to many
    public static final int TOO_MANY_RECIPIENTS = 185;
    public static final int NO_RECIPIENT_SELECTED = 186;
    public static final int MESSAGE_SENT = 187;

    // Contact request (ContactForm)
    public static final int ADD_REQUEST_TITLE = 188;
    public static final int ADD_REQUEST_TEXT = 189;
    public static final int ADD_REQUEST_NOTICE = 190;
    public static final int ACCEPT_OPTION = 191;
    public static final int REJECT_OPTION = 192;
    public static final int BLOCK_OPTION = 193;
    public static final int IGNORE_OPTION = 194;
    public static final int PROCESSING_TEXT = 195;
    public static final int CANCELLING_TEXT = 196;
    public static final int BLOCK_CONFIRM_TEXT = 197;
    public static final int BLOCK_LABEL = 198;
    public static final int REPORT_LABEL = 199;

    // Address form (ContactForm2)
    public static final int usernameLabel = 200;
    public static final int emptyDomainLabel = 201;
    public static final int addHint = 202;
    public static final int sendHint = 203;
    public static final int saveHint = 204;
    public static final int templateHint = 205;
    public static final int verifyHint = 206;
    public static final int verifyHintGlobal = 207;
    public static final int helpText = 208;
    public static final int invalidAddressText = 209;
    public static final int invalidAddressError = 210;
    public static final int blockedContactError = 211;
    public static final int cancelMessage = 212;
    public static final int defaultTemplate = 213;

    // Quick texts (QUICK_TEXTS_BASE: QUICK_TEXTS_COUNT default templates)
    public static final int choiceHeader = 214;
    public static final int emptyChoiceText = 215;
    /**
     * QUICK_TEXTS_BASE is 216 and QUICK_TEXTS_COUNT is 5, so the templates use ids 216 to 220.
     * settingsHeader follows at 221, so raising the count would run into the settings ids.
     */
    public static final int QUICK_TEXTS_BASE = 216;
    /** A count, not an id: the templates are QUICK_TEXTS_BASE .. QUICK_TEXTS_BASE + QUICK_TEXTS_COUNT - 1. */
    public static final int QUICK_TEXTS_COUNT = 5;

    // Settings screen
    public static final int settingsHeader = 221;
    /**
     * From here to 263 the numbering goes on from 221 without a break, as the group above needs.
     */
    public static final int displayNameLabel = 222;
    public static final int displayNameHint = 223;
    public static final int autoLoginLabel = 224;
    public static final int settingsHelpText = 225;
    public static final int fullKeyboardLabel = 226;
    public static final int advancedHeader = 227;
    public static final int notifyOnMessageLabel = 228;
    public static final int notifyOnOnlineLabel = 229;
    public static final int notifyNudgeLabel = 230;
    public static final int alertSoundLabel = 231;
    public static final int loudLabel = 232;
    public static final int quietLabel = 233;
    public static final int silentLabel = 234;
    public static final int vibrateLabel = 235;
    public static final int secondaryHeader = 236;
    public static final int showOfflineLabel = 237;
    public static final int groupsLabel = 238;

    // Help replies: the number is the help file asked for and the code it comes back with
    public static final int CONTACT_REGISTRY_ERROR_CODE = 239;
    public static final int CONTACT_FORM_ERROR_CODE = 240;
    public static final int ACCOUNT_SCREEN_ERROR_CODE = 241;
    /**
     * These plain text ids come right after the three help reply codes, 239 to 241, which sit in
     * the same number space as every other text.
     */
    public static final int connectionLostText = 242;
    public static final int helpUnavailableText = 243;

    // Contact info (AccountInfoScreen)
    public static final int STATUS_SELF = 244;
    public static final int STATUS_BLOCKED = 245;
    public static final int STATUS_NOT_BLOCKED = 246;
    public static final int USER_ID_LABEL = 247;
    public static final int NICKNAME_LABEL = 248;
    public static final int STATUS_LABEL = 249;
    public static final int NOTE_LABEL = 250;

    // About page
    public static final int aboutText = 251;

    // Terms and subscription
    public static final int infoTitle = 252;
    public static final int infoText = 253;
    public static final int communityInfoTitle = 254;
    public static final int communityInfoText = 255;
    public static final int preLoginMessage = 256;
    public static final int billingMessage = 257;
    public static final int billingTitle = 258;
    public static final int generalBillingTitle = 259;
    public static final int communityBillingTitle = 260;
    public static final int BILLING_OK = 261;
    /**
     * BILLING_OK and BILLING_FAIL are also reached through the upload aliases below, so editing
     * their lines changes the billing texts and the upload texts together.
     */
    public static final int BILLING_FAIL = 262;
    /** The forced upgrade notice (screen 27). */
    public static final int UPGRADE_TEXT = 263;
    /** The upload result codes are the ids of their texts. */
    public static final int uploadOk = BILLING_OK;
    public static final int uploadFailed = BILLING_FAIL;

    // Local error codes (ErrorMessages CODE_n): id 900 + n
    public static final int ERROR_CODE_0 = 900;
    public static final int ERROR_CODE_1 = 901;
    public static final int ERROR_CODE_2 = 902;
    public static final int ERROR_CODE_3 = 903;
    public static final int ERROR_CODE_4 = 904;
    public static final int ERROR_CODE_5 = 905;
    public static final int ERROR_CODE_6 = 906;
    public static final int ERROR_CODE_7 = 907;
    public static final int ERROR_CODE_8 = 908;
    public static final int ERROR_CODE_9 = 909;
    public static final int ERROR_CODE_10 = 910;
    public static final int ERROR_CODE_11 = 911;
    public static final int ERROR_CODE_12 = 912;
    public static final int ERROR_CODE_13 = 913;
    public static final int ERROR_CODE_14 = 914;
    public static final int ERROR_CODE_15 = 915;
    public static final int ERROR_CODE_16 = 916;
    public static final int ERROR_CODE_17 = 917;
    public static final int ERROR_CODE_18 = 918;
    public static final int ERROR_CODE_19 = 919;
    public static final int ERROR_CODE_20 = 920;
    public static final int ERROR_CODE_21 = 921;
    public static final int ERROR_CODE_22 = 922;
    public static final int ERROR_CODE_26 = 926;
    public static final int ERROR_CODE_27 = 927;
    public static final int ERROR_CODE_28 = 928;
    public static final int ERROR_CODE_29 = 929;
    public static final int ERROR_CODE_30 = 930;
    public static final int ERROR_CODE_31 = 931;
    public static final int ERROR_CODE_32 = 932;
    public static final int ERROR_CODE_33 = 933;
    public static final int ERROR_CODE_34 = 934;
    public static final int ERROR_CODE_35 = 935;
    public static final int ERROR_CODE_36 = 936;
    public static final int ERROR_CODE_37 = 937;
    public static final int ERROR_CODE_38 = 938;
    public static final int ERROR_CODE_39 = 939;
    public static final int ERROR_CODE_40 = 940;

    // IMPS status codes: id 1000 + code
    public static final int ERROR_100 = 1100;
    public static final int ERROR_101 = 1101;
    public static final int ERROR_102 = 1102;
    public static final int ERROR_200 = 1200;
    public static final int ERROR_201 = 1201;
    public static final int ERROR_202 = 1202;
    public static final int ERROR_400 = 1400;
    public static final int ERROR_401 = 1401;
    public static final int ERROR_402 = 1402;
    public static final int ERROR_403 = 1403;
    public static final int ERROR_404 = 1404;
    public static final int ERROR_405 = 1405;
    public static final int ERROR_408 = 1408;
    public static final int ERROR_409 = 1409;
    public static final int ERROR_410 = 1410;
    public static final int ERROR_415 = 1415;
    public static final int ERROR_420 = 1420;
    public static final int ERROR_422 = 1422;
    public static final int ERROR_423 = 1423;
    public static final int ERROR_424 = 1424;
    public static final int ERROR_425 = 1425;
    public static final int ERROR_426 = 1426;
    public static final int ERROR_431 = 1431;
    public static final int ERROR_432 = 1432;
    public static final int ERROR_500 = 1500;
    public static final int ERROR_501 = 1501;
    public static final int ERROR_503 = 1503;
    public static final int ERROR_504 = 1504;
    public static final int ERROR_505 = 1505;
    public static final int ERROR_506 = 1506;
    public static final int ERROR_507 = 1507;
    public static final int ERROR_516 = 1516;
    public static final int ERROR_521 = 1521;
    public static final int ERROR_522 = 1522;
    public static final int ERROR_531 = 1531;
    public static final int ERROR_532 = 1532;
    public static final int ERROR_533 = 1533;
    public static final int ERROR_535 = 1535;
    public static final int ERROR_536 = 1536;
    public static final int ERROR_537 = 1537;
    public static final int ERROR_538 = 1538;
    public static final int ERROR_540 = 1540;
    public static final int ERROR_541 = 1541;
    public static final int ERROR_542 = 1542;
    public static final int ERROR_543 = 1543;
    public static final int ERROR_600 = 1600;
    public static final int ERROR_601 = 1601;
    public static final int ERROR_603 = 1603;
    public static final int ERROR_604 = 1604;
    public static final int ERROR_605 = 1605;
    public static final int ERROR_700 = 1700;
    public static final int ERROR_701 = 1701;
    public static final int ERROR_702 = 1702;
    public static final int ERROR_750 = 1750;
    public static final int ERROR_751 = 1751;
    public static final int ERROR_752 = 1752;
    public static final int ERROR_753 = 1753;
    public static final int ERROR_754 = 1754;
    public static final int ERROR_755 = 1755;
    public static final int ERROR_760 = 1760;
    public static final int ERROR_800 = 1800;
    public static final int ERROR_801 = 1801;
    public static final int ERROR_802 = 1802;
    public static final int ERROR_803 = 1803;
    public static final int ERROR_804 = 1804;
    public static final int ERROR_805 = 1805;
    public static final int ERROR_806 = 1806;
    public static final int ERROR_807 = 1807;
    public static final int ERROR_808 = 1808;
    public static final int ERROR_809 = 1809;
    public static final int ERROR_810 = 1810;
    public static final int ERROR_811 = 1811;
    public static final int ERROR_812 = 1812;
    public static final int ERROR_813 = 1813;
    public static final int ERROR_814 = 1814;
    public static final int ERROR_815 = 1815;
    public static final int ERROR_816 = 1816;
    public static final int ERROR_817 = 1817;
    public static final int ERROR_821 = 1821;
    public static final int ERROR_822 = 1822;
    public static final int ERROR_823 = 1823;
    public static final int ERROR_824 = 1824;
    public static final int ERROR_900 = 1900;
    public static final int ERROR_901 = 1901;
    public static final int ERROR_902 = 1902;
    public static final int ERROR_903 = 1903;
    /**
     * The same rule applied to the four-digit code 5031 gives 1000 + 5031 = 6031, outside the
     * 1100-1903 run of three-digit codes.
     */
    public static final int ERROR_5031 = 6031;

    /**
     * Created on the first getInstance call and kept for the life of the class. It holds no state
     * of its own; all lookups are static.
     */
    private static Strings instance;

    /** Tables read so far, by resource path; a missing file is kept as an empty table. */
    private static final Hashtable tables = new Hashtable();

    /**
     * Private, so getInstance is the only way to get an object for calling load.
     */
    private Strings() {}

    public static Strings getInstance()
    {
        // Lazy creation. The first caller builds the object, and every later caller gets the same
        // one.
        if (instance == null)
        {
            instance = new Strings();
        }
        return instance;
    }

    /**
     * Forgets the tables read so far, so community files are looked up again in the folders of
     * the communities Config has now loaded, and reads the general file.
     */
    public final void load()
    {
        // Clearing under the same lock table uses means a table call already running finishes its
        // read and put before the clear. It cannot leave a stale entry behind that was read from
        // an old folder.
        synchronized (tables)
        {
            tables.clear();
        }
        // Reads the general file at once. Community files are read again only when a lookup first
        // asks for that community after this point.
        table(-1);
    }

    private static Hashtable table(int community)
    {
        // The cache key is the path, not the community index. Two communities whose folders
        // resolve to the same path share one table, and a folder that Config changes leads to a
        // fresh read.
        String path = Config.communityFolder(community) + "strings.txt";
        // The whole check, read and put runs under one lock, so each path is read at most once per
        // load cycle. Other threads calling get wait while a file is being read.
        synchronized (tables)
        {
            Hashtable table = (Hashtable)tables.get(path);
            if (table == null)
            {
                // Config.loadConfigFile may return null, and the code below covers that case.
                table = Config.loadConfigFile(path);
                if (table == null)
                {
                    // An empty table is cached in place of a null. A missing community file is
                    // therefore not retried on every lookup, only after the next load.
                    table = new Hashtable();
                }
                tables.put(path, table);
            }
            return table;
        }
    }

    /**
     * @param community community index, or -1 for the general texts
     * @return the text of id, with its backslash-u escapes decoded
     */
    public static String get(int community, int id)
    {
        // Keys are decimal strings. Id 917 becomes "917", which must match the id written before
        // the colon in the file.
        String key = String.valueOf(id);
        // The community table is asked first, so a community line overrides the general one. With
        // community -1 this lookup and the fallback below both read the general table.
        String text = (String)table(community).get(key);
        if (text == null)
        {
            // The fallback to the general table, so a community file needs only the ids whose text
            // differs.
            text = (String)table(-1).get(key);
        }
        if (text == null)
        {
            // Returning "" rather than null lets callers concatenate the result or call
            // toLowerCase on it, as the presence overload does, without a null check.
            return "";
        }
        // Only escaped texts need TextUtil, so the early plain lookups do not load it.
        return text.indexOf("\\u") == -1 ? text : TextUtil.unescapeUnicode(text);
    }

    public static String get(int id)
    {
        // A shorthand for general texts only. A community override is never consulted through this
        // method.
        return get(-1, id);
    }

    /** The text with its first '%' replaced by arg. */
    public static String get(int community, int id, String arg)
    {
        // get has already turned a missing id into "", so the replacement always works on a
        // non-null String. With the text "% is away" and arg "Sam" the result is "Sam is away".
        return TextUtil.replaceFirst(get(community, id), "%", arg);
    }

    /**
     * The name of a presence level, for example 5 (invisible): as written when asLabel is set,
     * otherwise in lower case, to fill a '%' inside a sentence.
     */
    public static String get(int community, int status, boolean asLabel)
    {
        // status is used directly as the id, so presence levels map onto the STATUS_ constants.
        // For example, level 6 reads key "6".
        String text = get(community, status);
        // The lower-case form is computed from the same lookup, so a community override applies to
        // both forms.
        return asLabel ? text : text.toLowerCase();
    }

    /** The text with its first '%' replaced by n. */
    public static String format(int community, int id, int n)
    {
        // n is turned into text with String.valueOf, so 3 gives "3" and -3 gives "-3" before it
        // fills the '%'.
        return get(community, id, String.valueOf(n));
    }

    /** Date and time of ms as TextUtil.formatDate gives them; "" for no time (-1). */
    public static String formatTimestamp(long ms)
    {
        // The whole formatting is left to TextUtil.formatDate. This method only guards against its
        // null result.
        String text = TextUtil.formatDate(ms);
        // A null from formatDate becomes "", so callers always receive a String, as with get.
        return text == null ? "" : text;
    }
}
