/*
 * Splits message text into rows of typed cells for drawing with a Font, plus small helpers for
 * sorting conversations, reading separated fields, Base64 encoding, date and token text, and
 * numeric fitting. wrapText first cuts the string into cells with splitWords, which uses
 * findLinkStart, findPhoneNumber and the EmoticonSet of the given context to mark URL,
 * phone-number and image-token cells. It then measures each cell with getCellWidth and
 * getCellHeight and breaks rows, splitting cells that are too wide at the index findFitIndex
 * picks. The static fields are set once at class initialisation and read by the wrapping path.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so callers use the class directly and share its static settings.
 */
public final class TextUtil {
    /**
     * Computed once, when the class initialises, from the screen width at that moment.
     * findFitIndex uses it as a count of characters, not pixels.
     */
    private static int maxSearchSpan = Resources.screenWidth / 2;
    /**
     * Matching against these prefixes is case-sensitive, and "www" matches without any scheme in
     * front of it.
     */
    private static String[] urlPrefixes = {"www", "http://", "https://", "ftp://"};
    /**
     * Extra gate on the image-token search in splitWords, checked alongside the detectLinks
     * argument.
     */
    private static boolean linkDetection = true;
    private static boolean debugEnabled = false;
    private static boolean verbose = false;
    private static char[] base64Chars = new char[64];
    private static byte[] base64DecodeTable;

    static {
        // Fills the standard Base64 alphabet in order: 'A'-'Z' are values 0-25, 'a'-'z' are 26-51,
        // digits are 52-61, then '+' and '/'.
        int idx = 0;
        for (char c = 'A'; c <= 'Z'; c++) base64Chars[idx++] = c;
        for (char c = 'a'; c <= 'z'; c++) base64Chars[idx++] = c;
        for (char c = '0'; c <= '9'; c++) base64Chars[idx++] = c;
        base64Chars[idx++] = '+';
        base64Chars[idx] = '/';
        // The reverse table is indexed by char code, so it only covers codes below 128. Codes
        // outside the alphabet stay -1.
        base64DecodeTable = new byte[128];
        for (int i = 0; i < base64DecodeTable.length; i++) base64DecodeTable[i] = -1;
        for (int i = 0; i < 64; i++) base64DecodeTable[base64Chars[i]] = (byte) i;
    }

    /**
     * True only for a non-null string of at least one character.
     */
    public static final boolean isNonEmpty(String s) {
        return s != null && s != "" && s.length() > 0;
    }

    /**
     * Only the first match is replaced. For example replaceFirst("a-b-c", "-", "+") gives "a+b-c".
     * An empty search string matches at index 0, so the replacement is put in front.
     */
    public static String replaceFirst(String str, String search, String replacement) {
        int idx;
        if ((idx = str.indexOf(search)) > -1) {
            return str.substring(0, idx) + replacement + str.substring(idx + search.length());
        }
        return str;
    }

    // 16.16 fixed-point division, rounded to the nearest integer
    public static final int divideFixed(int a, int b) {
        // Example: a=3, b=2 gives (3<<16)/2 = 98304, plus 32768 is 131072, and shifting right by
        // 16 gives 2. Adding half of 65536 before the shift turns truncation into rounding.
        long r = ((long) a << 16) / b;
        r += 32768L;
        return ((int) r) >> 16;
    }

    /**
     * Negative values give 0 and values above max give max. Anything else comes back unchanged.
     */
    public static int clamp(int v, int min, int max) {
        if (v < 0) return 0;
        return v > max ? max : v;
    }

    /**
     * Adding mod before the second remainder keeps the result in 0..mod-1 for negative val, e.g.
     * val=-3, mod=5: -3%5=-3, +5=2, 2%5=2.
     */
    public static final int floorMod(int val, int mod) {
        return ((val % mod) + mod) % mod;
    }

    /**
     * An empty vector is returned as the same object. Otherwise the result is a new vector.
     */
    public static Vector sortEntries(Vector list) {
        if (list.size() == 0) return list;
        return sortEntriesRange(list, 0, list.size() - 1);
    }

    /**
     * Hoare-style quicksort on arr around the middle element's value. Every swap moves idx in
     * step, so afterwards idx[k] holds the original position of the k-th smallest string.
     */
    private static void quickSortPairs(String[] arr, int[] idx, int left, int right) {
        int i = left, j = right;
        String p = arr[(left + right) / 2];
        while (true) {
            while (arr[i].compareTo(p) < 0) i++;
            while (arr[j].compareTo(p) > 0) j--;
            if (i <= j) {
                String t1 = arr[i]; int t2 = idx[i];
                arr[i] = arr[j]; idx[i] = idx[j];
                arr[j] = t1; idx[j] = t2;
                i++; j--;
            }
            if (i > j) break;
        }
        if (left < j) quickSortPairs(arr, idx, left, j);
        if (i < right) quickSortPairs(arr, idx, i, right);
    }

    /**
     * Sort key is the conversation's subject, or its title when the subject is null or empty,
     * lowercased so case does not change order. The new vector is rebuilt from the index
     * permutation.
     */
    private static Vector sortEntriesRange(Vector list, int left, int right) {
        try {
            String[] titles = new String[list.size()];
            for (int i = 0; i < titles.length; i++) {
                Conversation c = (Conversation) list.elementAt(i);
                String t;
                if ((t = c.subject) == null || t.equals("")) {
                    t = c.title;
                }
                titles[i] = new String(t.toLowerCase());
            }
            int[] indices = new int[titles.length];
            for (int i = 0; i < indices.length; i++) indices[i] = i;
            // right is the last index, so the whole array is sorted.
            quickSortPairs(titles, indices, 0, right);
            Vector sorted = new Vector(list.size());
            sorted.setSize(list.size());
            for (int i = 0; i < list.size(); i++)
                sorted.setElementAt(list.elementAt(indices[i]), i);
            list = null;
            return sorted;
        } catch (Exception ex) {
            return list;
        }
    }

    /**
     * Counts separators in the trimmed string and returns the number of fields. "a,b,c" has 2
     * separators and gives 3, while "a,b," ends with the separator and gives 2. The trailing test
     * looks at the untrimmed string, and a non-empty string with no separator counts as 1 field.
     */
    public static int countSeparated(String s, char sep) {
        int count = 0, pos = 0;
        String trimmed = s.trim();
        pos = trimmed.indexOf(sep, -1);
        while (pos != -1) {
            count++;
            pos = trimmed.indexOf(sep, pos + 1);
        }
        if (s.endsWith(sep + "")) {
            if (count == 0) return 0;
            return count;
        }
        if (count == 0 && s.length() > 0) return 1;
        if (count == 0) return 0;
        return count + 1;
    }

    /**
     * Fields are numbered from 1. For getField("a|b|c", '|', 3): the first separator is at 1
     * (count 2), the next at 3 (count 3, equal to pos), no later separator, so it returns
     * substring(4,5) = "c". When there are fewer fields, or pos is below 1, it returns "".
     */
    public static String getField(String s, char sep, int pos) {
        String result = "";
        int count = 1, from = 0;
        if (pos == 1) {
            int idx = 0;
            // Field 1 is the text before the first separator, or the whole string when there is
            // none. An empty string gives null here instead of "".
            if ((idx = s.indexOf(sep, -1)) != -1) return s.substring(0, idx);
            return s.equals("") ? null : s;
        }
        int fromIdx = s.indexOf(sep, -1);
        while (fromIdx != -1) {
            count++;
            if (count == pos) {
                int endIdx = s.indexOf(sep, fromIdx + 1);
                if (endIdx == -1) endIdx = s.length();
                return s.substring(fromIdx + 1, endIdx);
            }
            fromIdx = s.indexOf(sep, fromIdx + 1);
        }
        return result;
    }

    /**
     * Adds cells for the word from start up to end: plain text cells (kind 1) and, when link
     * detection is on, URL cells (kind 3), phone number cells (kind 4) and image-token cells
     * (kind 2) that can be 2 to 4 characters long. Returns
     * where it stopped, which is always start, since each pass moves i to at least end.
     */
    private static int splitWords(int ctxId, String str, int start, int end,
                                  Vector out, boolean detectLinks) {
        int i = start;
        int next;
        // Each pass emits one cell starting at i and moves i to that cell's end. The loop also
        // stops on a space, so a call starting at a space emits nothing.
        for (; i < end && str.charAt(i) != ' '; i = next) {
            next = end;
            if (!detectLinks) {
                out.addElement(new TextRange(i, end, 1));
            } else {
                // A URL (kind 3) runs to the end of the word; a phone number is kind 4.
                int url = findLinkStart(str, i, end);
                // The phone search stops where a URL begins, so a number cell never runs into a
                // URL.
                int[] number = findPhoneNumber(str, i, url == -1 ? end : url);
                if (url == i || number[0] == i) {
                    next = url == i ? end : number[1];
                    out.addElement(new TextRange(i, next, url == i ? 3 : 4));
                    continue;
                }
                // A plain cell here is cut just before the next URL or number, which then starts
                // its own cell on the next pass.
                next = url == -1 ? end : url;
                if (number[0] != -1) next = number[0];
                if (linkDetection) {
                    int[] emoticonRange = {-1, -1};
                    // earliest image token of 4 down to 2 chars at or after i
                    if (linkDetection && str.length() - i >= 2) {
                        // The scan may look past end to the end of the whole string. At each
                        // position longer tokens are tried first, so a 3-character token wins over
                        // its own 2-character prefix.
                        search:
                        for (int p = i; p < str.length(); p++) {
                            for (int m = 4; m >= 2; m--) {
                                if (p + m <= str.length()
                                        && EmoticonSet.getInstance(ctxId).isEmoticon(str, p, p + m)) {
                                    emoticonRange[0] = p;
                                    emoticonRange[1] = p + m;
                                    break search;
                                }
                            }
                        }
                    }
                    if (emoticonRange[0] > -1) {
                        // The scan starts at i, so this case means the token begins exactly at i
                        // and becomes its own kind-2 cell. Otherwise a later token only shortens
                        // the plain cell.
                        if (emoticonRange[0] <= i) {
                            out.addElement(new TextRange(emoticonRange[0], emoticonRange[1], 2));
                            next = emoticonRange[1];
                            continue;
                        }
                        if (emoticonRange[0] < next) {
                            next = emoticonRange[0];
                        }
                    }
                }
                out.addElement(new TextRange(i, next, 1));
            }
        }
        return i;
    }

    /**
     * Begin and end of the first phone number in s from startIdx up to endIdx: a run of at least
     * three digits, with an optional leading '+'. Both are -1 when there is none.
     */
    public static int[] findPhoneNumber(String s, int startIdx, int endIdx) {
        int[] result = new int[2];
        result[0] = -1;
        result[1] = -1;
        for (int i = startIdx; i < endIdx && result[0] == -1; i++) {
            // A leading '+' is included in the match but not counted among the three digits. For
            // "ab+12345", i=2 gives digits=3, e=8, five digits, so the result is [2,8].
            int digits = s.charAt(i) == '+' ? i + 1 : i;
            int e = digits;
            while (e < endIdx && Character.isDigit(s.charAt(e))) e++;
            if (e - digits >= 3) {
                result[0] = i;
                result[1] = e;
            } else if (e > i) {
                // Runs that are too short are skipped whole. The loop's i++ then resumes just
                // after them.
                i = e - 1;
            }
        }
        return result;
    }

    /** Index of the first URL prefix in s from minIdx up to maxIdx, or -1. */
    public static int findLinkStart(String s, int minIdx, int maxIdx) {
        int start = -1;
        for (int i = 0; i < urlPrefixes.length; i++) {
            int p = s.indexOf(urlPrefixes[i], minIdx);
            if (p != -1 && p + urlPrefixes[i].length() <= maxIdx && (start == -1 || p < start)) {
                start = p;
            }
        }
        return start;
    }

    /**
     * Matches a prefix anywhere in s, with no position limits.
     */
    public static boolean containsUrlPrefix(String s) {
        for (int i = 0; i < urlPrefixes.length; i++) {
            if (s.indexOf(urlPrefixes[i]) != -1) return true;
        }
        return false;
    }

    /**
     * Image-token cells are as tall as their image when one is found. Every other case uses the
     * font height.
     */
    private static int getCellHeight(int ctxId, String str, Font font, TextRange cell) {
        int h;
        switch (cell.kind) {
            case 2:
                EmoticonSet emoticons = EmoticonSet.getInstance(ctxId);
                Image img;
                if ((img = emoticons.getEmoticonImage(str, cell.beginIndex, cell.endIndex)) != null) {
                    h = img.getHeight();
                } else {
                    h = font.getHeight();
                }
                break;
            default:
                h = font.getHeight();
        }
        return h;
    }

    /**
     * Tallest cell height over all rows. null gives 0, and so do rows with no cells.
     */
    public static int maxCellHeight(TextRange[][] lines) {
        if (lines == null) return 0;
        int maxH = 0;
        for (int i = 0; i < lines.length; i++)
            for (int j = 0; j < lines[i].length; j++)
                if (lines[i][j].height > maxH)
                    maxH = lines[i][j].height;
        return maxH;
    }

    /**
     * Line-break cells (kind 5) take no width. An image token without an image is measured as
     * text, and a reversed range is logged and treated as width 0.
     */
    private static int getCellWidth(int ctxId, String str, Font font, TextRange cell) {
        int w;
        switch (cell.kind) {
            case 2:
                EmoticonSet emoticons = EmoticonSet.getInstance(ctxId);
                Image img;
                if ((img = emoticons.getEmoticonImage(str, cell.beginIndex, cell.endIndex)) != null) {
                    w = img.getWidth();
                } else {
                    w = font.substringWidth(str, cell.beginIndex, cell.endIndex - cell.beginIndex);
                }
                break;
            case 5:
                w = 0;
                break;
            default:
                if (cell.beginIndex <= cell.endIndex) {
                    w = font.substringWidth(str, cell.beginIndex, cell.endIndex - cell.beginIndex);
                } else {
                    DebugLog.logEvent("WordWrap bug. String:" + str, 16);
                    w = 0;
                }
        }
        return w;
    }

    /**
     * Splits str into rows of TextRange cells no wider than maxWidth. Each row is indexed by the
     * cell's line. Returns null for an empty string or a non-positive width.
     */
    public static TextRange[][] wrapText(int ctxId, String str, Font font, int maxWidth,
                                         boolean detectLinks) {
        if ("".equals(str) || maxWidth <= 0) return null;
        Vector cells = null;
        int lineNum = 0, lineW = 0;
        TextRange cell = null;
        if (!str.equals("")) {
            Vector cellList = new Vector();
            int pos = 0, lineStart = 0;
            boolean done = false;
            build:
            while (!done) {
                int nlPos = str.indexOf('\n', pos);
                if (nlPos == -1) nlPos = str.length();
                int spacePos;
                // pos moves to where splitWords stopped (the space, for an ordinary word). The
                // for-step then moves past it, so the next word starts after the space.
                for (; (spacePos = str.indexOf(' ', pos)) != -1 && spacePos < nlPos; pos++) {
                    if ((pos = splitWords(ctxId, str, pos, spacePos, cellList, detectLinks)) < nlPos) {
                        cellList.addElement(new TextRange(pos, pos + 1, 1));
                    } else if (pos == str.length()) {
                        break build;
                    }
                }
                int lineEnd = nlPos;
                // A newline that is not the last character flushes the rest of its line, adds a
                // break cell at the newline's index and continues after it.
                if (nlPos < str.length() - 1) {
                    if (lineEnd - pos > 0)
                        splitWords(ctxId, str, pos, lineEnd, cellList, detectLinks);
                    pos = lineEnd + 1;
                    cellList.addElement(new TextRange(lineEnd, lineEnd, 5));
                } else {
                    if (pos < str.length()) {
                        // A trailing newline adds a break cell just past the end of the string.
                        // With no newline the remaining word is emitted and pos ends at or beyond
                        // the length, which sets done.
                        if (str.charAt(str.length() - 1) == '\n') {
                            if (lineEnd - pos > 0)
                                splitWords(ctxId, str, pos, lineEnd, cellList, detectLinks);
                            cellList.addElement(new TextRange(lineEnd + 1, lineEnd + 1, 5));
                            pos = lineEnd + 1;
                        } else {
                            pos = splitWords(ctxId, str, pos, lineEnd, cellList, detectLinks);
                        }
                    }
                    if (pos >= str.length()) done = true;
                }
            }
            cells = cellList;
        }
        if (cells == null) return null;
        // Second phase: gives each cell a row and a size. A break cell takes the current row and
        // then advances the row number.
        for (int i = 0; i < cells.size(); i++) {
            cell = (TextRange) cells.elementAt(i);
            if (cell.kind == 5) {
                cell.line = lineNum++;
                cell.width = 0;
                cell.height = font.getHeight();
                lineW = 0;
            } else {
                int cw = getCellWidth(ctxId, str, font, cell);
                int ch = getCellHeight(ctxId, str, font, cell);
                boolean singleSpace = false;
                // A single space never forces a wrap, so a space may stay at the end of a full
                // row.
                if (cell.endIndex - cell.beginIndex == 1) {
                    if (str.charAt(cell.beginIndex) == ' ') singleSpace = true;
                }
                if (lineW + cw > maxWidth && !singleSpace) {
                    int remaining = maxWidth - lineW;
                    // A cell that fits on an empty row, and is not a URL, moves whole to the next
                    // row. For example, with maxWidth 100 and lineW 70, a 50-pixel word moves down
                    // and lineW becomes 50. A URL or an over-wide cell is split instead.
                    if ((cw <= maxWidth && cell.kind != 3)) {
                        lineNum++;
                        cell.line = lineNum;
                        cell.width = cw;
                        cell.height = ch;
                        lineW = cw;
                        continue;
                    }
                    // The head that fits in the remaining width stays on this row. The tail is
                    // inserted right after it, so the next pass measures it and starts the new row
                    // (lineW reset to 0).
                    int fromIdx = findFitIndex(str, font, remaining, cell.beginIndex, cell.endIndex);
                    TextRange newCell = new TextRange(fromIdx, cell.endIndex, cell.kind);
                    cell.setEndIndex(fromIdx);
                    int newCw = getCellWidth(ctxId, str, font, cell);
                    int newCh = getCellHeight(ctxId, str, font, cell);
                    cells.insertElementAt(newCell, i + 1);
                    cell.line = lineNum++;
                    cell.width = newCw;
                    cell.height = newCh;
                    lineW = 0;
                } else {
                    cell.line = lineNum;
                    cell.width = cw;
                    cell.height = ch;
                    lineW += cw;
                }
            }
        }
        // A final break cell has already advanced lineNum to an empty row, so it is stepped back
        // to keep the row count at last row + 1.
        if (cell != null && cell.kind == 5) lineNum--;
        TextRange[][] result = new TextRange[lineNum + 1][];
        int column = 0;
        // Adjacent plain cells on the same row are merged into one. The i-- re-checks the merged
        // cell against its new neighbour, so "hi", " ", "there" become one cell.
        if (cells.size() > 1) {
            for (int i = 0; i < cells.size() - 1; i++) {
                TextRange left = (TextRange) cells.elementAt(i);
                TextRange right = (TextRange) cells.elementAt(i + 1);
                if (left.line == right.line &&
                        left.kind == 1 && right.kind == 1) {
                    left.setEndIndex(right.endIndex);
                    left.width += right.width;
                    left.height = Math.max(left.height, right.height);
                    cells.removeElement(right);
                    i--;
                }
            }
        }
        int cellsInRow = 0, line = 0;
        for (int i = 0; i < cells.size(); i++) {
            TextRange r = (TextRange) cells.elementAt(i);
            // First pass counts cells per row so each row array gets its exact size. This relies
            // on the cells' line values never decreasing.
            if (line != r.line) {
                result[line] = new TextRange[cellsInRow];
                line = r.line;
                cellsInRow = 0;
            }
            cellsInRow++;
        }
        // The loop only allocates a row when the row number changes, so the last row is allocated
        // here.
        result[lineNum] = new TextRange[cellsInRow];
        column = 0;
        int currLine = 0;
        for (int i = 0; i < cells.size(); i++) {
            TextRange r = (TextRange) cells.elementAt(i);
            if (currLine != r.line) {
                column = 0;
                currLine = r.line;
            }
            result[currLine][column] = r;
            column++;
        }
        // Only the working vector is emptied; the cells stay reachable through the returned rows.
        cells.removeAllElements();
        return result;
    }

    /**
     * Binary search for the end index whose text from minIdx measures at most width. With 10-pixel
     * characters, width 30 and range 0..5: candidate 2 gives 20, so min=3; candidate 4 gives 40,
     * so max=3; candidate 3 gives 30 and is returned.
     */
    public static int findFitIndex(String s, Font font, int width, int minIdx, int maxIdx) {
        int min = minIdx, max = maxIdx;
        // Long ranges are capped to maxSearchSpan characters. If that capped prefix matches the
        // width exactly it is returned at once.
        if (maxIdx - minIdx > maxSearchSpan && maxSearchSpan > 0) {
            max = minIdx + maxSearchSpan;
            if (font.substringWidth(s, minIdx, max - minIdx) == width) return max;
        }
        int testW = 0, candidate = 0;
        while (min <= max) {
            candidate = min + (max - min) / 2;
            testW = font.substringWidth(s, minIdx, candidate - minIdx);
            if (testW == width) return candidate;
            if (testW >= width && candidate > minIdx) {
                max = candidate - 1;
            } else {
                min = candidate + 1;
            }
        }
        // When the last candidate overshoots, it steps back one. With 10-pixel characters and
        // width 5 this returns minIdx, so no character fits.
        if (testW >= width && candidate > minIdx) {
            return candidate - 1;
        }
        return candidate;
    }

    /**
     * Prints day/month/year hour:minute in the default time zone. Calendar months are zero-based,
     * hence +1. Hours and minutes are zero-padded to two digits, day and month are not. -1 means
     * no time and gives null.
     */
    public static String formatDate(long ts) {
        if (ts == -1L) return null;
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(ts));
        String result = "";
        int minutes = cal.get(Calendar.MINUTE);
        int hours = cal.get(Calendar.HOUR_OF_DAY);
        return result + cal.get(Calendar.DATE) + "/" + (cal.get(Calendar.MONTH) + 1)
                + "/" + cal.get(Calendar.YEAR) + " " +
                (hours < 10 ? "0" : "") + hours + ":" +
                (minutes < 10 ? "0" : "") + minutes;
    }

    /**
     * Walks the decimal digits of |a| from the least significant, pairing each with the matching
     * digit of b. Results differ between calls because Random is unseeded. When a is 0 no digit is
     * read, so "0" is returned.
     */
    public static String makeRandomToken(long a, long b) {
        String token = new String("");
        if (a < 0) a = -a;
        Random random = new Random();
        int seed = random.nextInt();
        seed = seed > 0 ? seed : -seed;
        long ta = a;
        long tb = b;
        while (ta > 0) {
            int da = (int)(ta % 10L);
            ta = ta / 10L;
            int dbVal = (int)(tb % 10L);
            tb = tb / 10L;
            // nextInt()%3 is 0 about one time in three. In that case the digit of a itself is
            // appended; otherwise a letter is derived from the digits and the running seed.
            if (random.nextInt() % 3 != 0) {
                char c = '$';
                switch (da * dbVal % 3) {
                    case 0:
                        c = (char)(((da + 1) * (dbVal + 1) * seed) % 26 + 65);
                        break;
                    case 1:
                        c = (char)(((da + 1) * (dbVal + 1) * seed) % 26 + 97);
                        break;
                    case 2:
                        c = (char)(((da + 1) * seed) % 26 + 97);
                        break;
                }
                seed = c;
                // The seed takes the computed character before this check. Anything outside the
                // letter ranges, and also 'a' and 'A', is written as 'o'.
                if ((c <= 'a' || c > 'z') && (c <= 'A' || c > 'Z')) c = 'o';
                token += c;
            } else {
                token += da + "";
            }
        }
        if (token.equals("")) return String.valueOf(a);
        return token;
    }

    /**
     * Encodes the string's bytes in the platform default charset.
     */
    public static String encodeBase64(String s) {
        return new String(encodeBase64Chars(s.getBytes(), s.getBytes().length));
    }

    private static char[] encodeBase64Chars(byte[] data, int len) {
        // output chars carrying data; the rest of the last quad is '=' padding
        int dataLen = ((len << 2) + 2) / 3;
        // Each 3-byte group gives 4 characters. For len=4: dataLen=(16+2)/3=6 and olen=8, so the
        // second group writes two data characters and then "==".
        int olen = (len + 2) / 3 << 2;
        char[] out = new char[olen];
        int opos = 0;
        int d3 = 0;
        while (d3 < len) {
            int b = data[d3++] & 0xFF;
            int b2 = d3 < len ? (data[d3++] & 0xFF) : 0;
            int b3 = d3 < len ? (data[d3++] & 0xFF) : 0;
            int i0 = b >>> 2;
            int i1 = ((b & 3) << 4) | (b2 >>> 4);
            int i2 = ((b2 & 0xF) << 2) | (b3 >>> 6);
            int i3 = b3 & 0x3F;
            out[opos++] = base64Chars[i0];
            out[opos++] = base64Chars[i1];
            // Missing bytes are read as 0, so their bits only reach positions at or past dataLen,
            // and those become '='.
            out[opos] = opos < dataLen ? base64Chars[i2] : '=';
            opos++;
            out[opos] = opos < dataLen ? base64Chars[i3] : '=';
            opos++;
        }
        return out;
    }

    /**
     * Returns ImageViewer's index for the file extension of a content-server image URL, or -1 when
     * the URL does not fit the pattern.
     */
    public static int extractContentId(int ctxId, String url) {
        try {
            String prefixFull = Config.getStringProperty("ContentServerURL", "");
            int p;
            // The configured server prefix must first occur exactly at index 7.
            if ((p = url.indexOf(prefixFull)) < 0 || p != 7) return -1;
            String rest = url.substring(p + prefixFull.length());
            if (!rest.substring(0, "/content/im/".length()).equals("/content/im/")) return -1;
            String afterContent = rest.substring("/content/im/".length());
            int p1 = afterContent.indexOf("/public/");
            // Requires at least two characters before "/public/", and below that at least one
            // character before the first '.'.
            if (p1 < 2) return -1;
            String afterPublic = afterContent.substring(p1 + "/public/".length());
            int p2 = afterPublic.indexOf(".");
            if (p2 < 1) return -1;
            String fileWithParams = afterPublic.substring(p2 + 1);
            int endIdx;
            // The extension ends at the first '?' or, failing that, at the first space. Because
            // the first '.' is used, "a.b.jpg" gives "b.jpg". Any exception, such as a path
            // shorter than "/content/im/", gives -1.
            if ((endIdx = fileWithParams.indexOf("?")) > 0) {
                fileWithParams = fileWithParams.substring(0, endIdx);
            } else if ((endIdx = fileWithParams.indexOf(" ")) > 0) {
                fileWithParams = fileWithParams.substring(0, endIdx);
            }
            ImageViewer.fetchInstance(ctxId);
            return ImageViewer.indexOfType(fileWithParams);
        } catch (Exception ex) {
            return -1;
        }
    }

    /**
     * True for an empty string, one starting with '@', or one whose first '@' has nothing after
     * it, such as "a@". A string with no '@' at all, like "abc", is not reported invalid.
     */
    public static boolean isInvalidEmail(String s) {
        String domain = null;
        int atIdx = s.indexOf('@');
        domain = s.substring(atIdx + 1);
        boolean invalidDomain = atIdx != -1 && "".equals(domain);
        return s == null || "".equals(s) || atIdx == 0 || invalidDomain;
    }

    /**
     * Keeps a leading '+' and every digit and drops everything else, so "+1 (555) 12" becomes
     * "+155512".
     */
    public static String extractPhoneDigits(String s) {
        int i = 0;
        String result = "";
        if (s.startsWith("+")) {
            result = "+";
            i = 1;
        }
        for (; i < s.length(); i++)
            if (Character.isDigit(s.charAt(i)))
                result = result + s.charAt(i);
        return result;
    }

    public static String unescapeUnicode(String s) {
        String result = s;
        int p = 0;
        while ((p = result.indexOf("\\u", p)) > -1) {
            try {
                char code = (char) Integer.parseInt(result.substring(p + 2, p + 6), 16);
                result = result.substring(0, p) + code + result.substring(p + 6);
            } catch (RuntimeException notFourHexDigits) {
                // kept as written
            }
            // Moving one step on after a replacement means the search resumes just past the
            // inserted character.
            p++;
        }
        return result;
    }

    /**
     * Every branch keeps the maxW:maxH ratio, with integer division truncating. w=100, h=50 in a
     * 200x100 box: 100*100/200=50 is not above 50, and h<100, so the result is [100, 50]. When
     * neither branch applies the box itself is returned.
     */
    public static int[] fitDimensions(int w, int h, int maxW, int maxH) {
        int tw = maxW, th = maxH;
        if (w < maxW && (w * maxH / maxW) > h) {
            tw = h * maxW / maxH;
            th = h;
        } else if (h < maxH) {
            tw = w;
            th = w * maxH / maxW;
        }
        return new int[] {tw, th};
    }
}
