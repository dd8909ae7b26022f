/*
 * Holds one page request (address, method, referer, post data, three flags and key/value
 * parameters) and converts it to and from a delimited text form. toString writes eight fields,
 * each followed by "`/`", then each parameter as key$value plus "`/`", and closes with "`#`".
 * parseAll splits such text into records and parseOne rebuilds each record. matches compares a
 * stored record with the parts of a request so callers can find an existing entry.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import multime.MultiME;

/**
 * One page request, as the back list and the history keep it. toString writes the
 * "`/`"-separated format that parseOne reads, ending it with "`#`".
 */
public final class BookmarkRecord {
    public String title;
    public String url;
    public String method;
    public String referer;
    public Param[] parameters;
    public String postData;
    public boolean secure;
    public boolean cached;
    public boolean direct;
    public String owner;
    public Hashtable attributes;

    static {
        MultiME.classLoaded("bh");
    }

    public final boolean isHomePage() {
        // A null url never counts as the home page.
        if (url != null && url.equals(Utils.homePageUrl)) return true;
        return false;
    }

    public static final BookmarkRecord[] parseAll(String data) {
        // The array holds eight records. A ninth raises an index exception that the catch
        // swallows, so at most the first eight come back and unused slots stay null.
        BookmarkRecord[] result = new BookmarkRecord[8];
        try {
            int count = 0;
            int idx = 0;
            // The loop needs "`#`" at an index above 0, so an empty record at the front ends
            // parsing. Example: "A`#`B`#`" yields records built from "A" and "B".
            while (data != null && (idx = data.indexOf("`#`")) > 0) {
                String item = data.substring(0, idx);
                data = data.substring(idx + "`#`".length());
                result[count++] = parseOne(item);
            }
        } catch (Exception e) {
        }
        return result;
    }

    // eight "`/`"-separated fields, followed by optional key$value parameters
    private static BookmarkRecord parseOne(String data) {
        BookmarkRecord result = null;
        // Text with no "`/`" yields null.
        int idx = data.indexOf("`/`");
        String[] fields = new String[8];
        if (idx >= 0) {
            try {
                int count = 0;
                // At most eight fields are taken, and the rest of the text is the parameter list.
                // Example: "T`/`u`/`GET`/``/``/`false`/`false`/`true`/`k$v`/`" gives title T, url
                // u, method GET, empty referer and post data, direct true and one parameter k=v.
                while (count < fields.length && (idx = data.indexOf("`/`")) >= 0) {
                    fields[count] = data.substring(0, idx);
                    data = data.substring(idx + "`/`".length());
                    count++;
                }
                Vector params = null;
                // Parameters are read only when a separator follows at least one character.
                if (data != null && data.length() > 0 && data.indexOf("`/`") > 0) {
                    params = new Vector();
                    while ((idx = data.indexOf("`/`")) >= 0) {
                        String paramData = data.substring(0, idx);
                        data = data.substring(idx + "`/`".length());
                        // The split is at the first "$", so a value may itself contain "$".
                        int equalsIdx = paramData.indexOf("$");
                        // A piece without "$" stops parameter reading, and it and every piece
                        // after it are dropped.
                        if (equalsIdx < 0) {
                            break;
                        }
                        String key = paramData.substring(0, equalsIdx);
                        String value = paramData.substring(equalsIdx + 1);
                        params.addElement(new Param(key, value));
                    }
                }
                result = new BookmarkRecord();
                result.title = fields[0];
                result.url = fields[1];
                result.method = fields[2];
                result.referer = fields[3];
                result.postData = fields[4];
                // Each flag is true only for the exact text "true".
                result.secure = fields[5].equals("true");
                result.cached = fields[6].equals("true");
                result.direct = fields[7].equals("true");
                if (params != null && params.size() > 0) {
                    result.parameters = new Param[params.size()];
                    params.copyInto(result.parameters);
                    params.removeAllElements();
                }
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Null strings on both sides compare as empty. title, secure and cached are not compared, and
     * direct must equal checkDirect.
     */
    public static final boolean matches(BookmarkRecord left, String url, String method, String referer, String postData, Param[] params, boolean allowTrailing, boolean checkDirect) {
        // A null record never matches.
        if (left == null) return false;
        String leftUrl = left.url;
        String leftMethod = left.method;
        String leftPostData = left.postData;
        String leftReferer = left.referer;
        if (leftUrl == null) leftUrl = "";
        if (leftMethod == null) leftMethod = "";
        if (leftPostData == null) leftPostData = "";
        if (leftReferer == null) leftReferer = "";
        if (url == null) url = "";
        if (method == null) method = "";
        if (referer == null) referer = "";
        if (postData == null) postData = "";
        // Addresses are compared leniently (see urlMatches). The other strings must be equal after
        // nulls become empty.
        if (!urlMatches(leftUrl, url, allowTrailing)) {
            return false;
        }
        if (!leftMethod.equals(method)) return false;
        if (!leftReferer.equals(referer)) return false;
        if (!leftPostData.equals(postData)) return false;
        if (left.direct != checkDirect) return false;
        if (!paramsMatch(left.parameters, params)) return false;
        return true;
    }

    private static boolean urlMatches(String left, String right, boolean allowTrailing) {
        // Two addresses match when equal or when one is the other plus "/", so "a.com" matches
        // "a.com/". With allowTrailing, a stored address containing "?" or starting with
        // "javascript" in any case never matches, not even an identical one.
        if (!left.equals(right) && !new StringBuffer().append(left).append("/").toString().equals(right) && !left.equals(new StringBuffer().append(right).append("/").toString()) || (allowTrailing && left.indexOf("?") >= 0) || (allowTrailing && left.toLowerCase().startsWith("javascript"))) {
            return false;
        }
        return true;
    }

    private static boolean paramsMatch(Param[] left, Param[] right) {
        // Arrays match only when both are null, or when they have equal length and each pair
        // matches. Null and an empty array do not match.
        if (left != null && right != null && right.length == left.length) {
            return allParamsMatch(left, right);
        }
        if (left == null && right == null) {
            return true;
        }
        return false;
    }

    private static boolean allParamsMatch(Param[] left, Param[] right) {
        int i = 0;
        // Parameters are compared by position, not looked up by key, so the same pairs in another
        // order fail.
        while (i < right.length) {
            Param rightParam = right[i];
            Param leftParam = left[i];
            if (!leftParam.matches(rightParam)) break;
            i++;
        }
        if (i < right.length) return false;
        return true;
    }

    public final String toString() {
        StringBuffer result = new StringBuffer();
        // A null title is written as "No name", so text from toString never parses back to a null
        // title.
        result.append(title == null ? "No name" : title);
        result.append("`/`");
        result.append(url == null ? "" : url);
        result.append("`/`");
        result.append(method == null ? "" : method);
        result.append("`/`");
        result.append(referer == null ? "" : referer);
        result.append("`/`");
        result.append(postData == null ? "" : postData);
        result.append("`/`");
        result.append(secure ? "true" : "false");
        result.append("`/`");
        result.append(cached ? "true" : "false");
        result.append("`/`");
        result.append(direct ? "true" : "false");
        result.append("`/`");
        if (parameters != null) {
            int i = 0;
            while (i < parameters.length) {
                // Null entries are skipped, so fewer parameters than the array length may be
                // written.
                if (parameters[i] != null) {
                    result.append(parameters[i].key);
                    result.append('$');
                    result.append(parameters[i].value);
                    result.append("`/`");
                }
                i++;
            }
        }
        result.append("`#`");
        return result.toString();
    }

    /**
     * Repeats the static initializer's call.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("bh");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
