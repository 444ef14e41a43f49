package gateway;

import java.util.ArrayList;
import java.util.List;

/**
 * One transaction in the compact text form of IMPS (Wireless Village CSP 1.2, SMS binding), as the
 * client writes it: a header "WV12" + two-letter type + sequence number, then fields " TT=value"
 * or a bare " TT". A value is bare (up to the next space, or up to ',' / ')' inside a list),
 * quoted ("..." with "" for an embedded quote) or a list "(a,b,(c,d))". Part of ImpsGateway.
 */
final class WvMessage {
    final String type;
    final String seq;
    /** Each field is {tag, value}; a value is a String, a List of values, or null for a bare tag. */
    private final List<Object[]> fields = new ArrayList<>();
    private final String text;
    private int pos;

    private WvMessage(String text) {
        this.text = text;
        if (!text.startsWith("WV12") || text.length() < 7) {
            throw new IllegalArgumentException("not a WV12 transaction: " + text);
        }
        type = text.substring(4, 6);
        for (pos = 6; pos < text.length() && Character.isDigit(text.charAt(pos)); pos++) {
        }
        seq = text.substring(6, pos);
        for (skipSpaces(); pos + 2 <= text.length(); skipSpaces()) {
            String tag = text.substring(pos, pos + 2);
            pos += 2;
            boolean hasValue = pos < text.length() && text.charAt(pos) == '=';
            pos += hasValue ? 1 : 0;
            fields.add(new Object[] { tag, hasValue ? parseValue(true) : null });
        }
    }

    /** Splits a request body into its transactions (the client joins several with " & "). */
    static List<WvMessage> parseBody(String body) {
        List<WvMessage> list = new ArrayList<>();
        for (String part : body.split(" & (?=WV12)")) {
            list.add(new WvMessage(part.trim()));
        }
        return list;
    }

    private Object parseValue(boolean topLevel) {
        if (pos < text.length() && text.charAt(pos) == '"') {
            StringBuilder sb = new StringBuilder();
            for (pos++; pos < text.length(); pos++) {
                char c = text.charAt(pos);
                if (c == '"' && (pos + 1 >= text.length() || text.charAt(pos + 1) != '"')) {
                    pos++;
                    break;
                }
                sb.append(c);
                pos += c == '"' ? 1 : 0;   // "" stands for one quote
            }
            return sb.toString();
        }
        if (pos < text.length() && text.charAt(pos) == '(') {
            List<Object> list = new ArrayList<>();
            pos++;
            skipSpaces();
            if (pos < text.length() && text.charAt(pos) == ')') {
                pos++;
                return list;
            }
            while (pos < text.length()) {
                list.add(parseValue(false));
                skipSpaces();   // the client writes raw blocks such as "(url, ((LT,x)))"
                char c = pos < text.length() ? text.charAt(pos++) : ')';
                if (c != ',') {
                    break;
                }
                skipSpaces();
            }
            return list;
        }
        int start = pos;
        while (pos < text.length() && (topLevel ? " " : ",)").indexOf(text.charAt(pos)) == -1) {
            pos++;
        }
        return text.substring(start, pos);
    }

    private void skipSpaces() {
        while (pos < text.length() && text.charAt(pos) == ' ') {
            pos++;
        }
    }

    boolean has(String tag) {
        return !all(tag).isEmpty();
    }

    /** The values of all fields with this tag, in order. */
    List<Object> all(String tag) {
        List<Object> values = new ArrayList<>();
        for (Object[] f : fields) {
            if (f[0].equals(tag)) {
                values.add(f[1]);
            }
        }
        return values;
    }

    /** A plain value: a list gives its first element, a missing or bare tag gives null. */
    String str(String tag) {
        List<Object> values = all(tag);
        return values.isEmpty() ? null : asString(values.get(0));
    }

    /** A value as a list: a single value becomes a list of one, "" or a missing tag an empty list. */
    List<Object> list(String tag) {
        List<Object> values = all(tag);
        return asList(values.isEmpty() ? null : values.get(0));
    }

    @SuppressWarnings("unchecked")
    static List<Object> asList(Object v) {
        List<Object> list = new ArrayList<>();
        if (v instanceof List) {
            list.addAll((List<Object>) v);
        } else if (v != null && ((String) v).length() > 0) {
            list.add(v);
        }
        return list;
    }

    static String asString(Object v) {
        while (v instanceof List) {
            List<?> l = (List<?>) v;
            v = l.isEmpty() ? null : l.get(0);
        }
        return (String) v;
    }

    /** Element i of a list value as a string, "" when missing. */
    static String item(Object list, int i) {
        List<Object> l = asList(list);
        String s = i < l.size() ? asString(l.get(i)) : null;
        return s == null ? "" : s;
    }

    /** Quotes a value the way the client does (and its parser reads): on any of space " , ( ) = &. */
    static String q(String v) {
        if (v == null) {
            return "";
        }
        for (int i = 0; i < v.length(); i++) {
            if (" \",()=&".indexOf(v.charAt(i)) != -1) {
                return "\"" + v.replace("\"", "\"\"") + "\"";
            }
        }
        return v;
    }

    /** A reply to this transaction: same sequence number, so the client pairs it with its request. */
    String reply(String replyType, String replyFields) {
        return "WV12" + replyType + seq + " " + replyFields;
    }
}
