/*
 * Keeps cookies per domain in the entries Vector. readCookies parses a response's Set-Cookie
 * headers with parseCookie and files them through storeCookies. sendCookies asks getCookies for a
 * domain's cookies and sends them as a Cookie request header. storeCookies creates or updates one
 * entry per domain string and drops the oldest once more than five exist, and resetDomain empties
 * one. Lookups match domain strings exactly, except that getCookies may retry with the parent
 * domain.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

import multime.MultiME;

public final class CookieStore {
    /**
     * Each element is an Object[2] of a domain String and its Vector of Cookie objects; index 0 is
     * the oldest and the first evicted.
     */
    Vector entries = new Vector();

    static {
        MultiME.classLoaded("cj");
    }

    public CookieStore() {
    }

    public final void clear() {
        this.entries.removeAllElements();
    }

    /**
     * The first pair is the cookie, its value all that follows the first '='. Of the attributes
     * after it, domain is recorded; path, expires, max-age and flags such as Secure are dropped.
     */
    public static Cookie parseCookie(String header) {
        Cookie cookie = new Cookie();
        String[] parts = Util.split(header, ";");

        for (int i = 0; i < parts.length; ++i) {
            int equals = parts[i].indexOf('=');
            // Splitting at the first '=' only keeps any later '=' inside the value; a part with no
            // '=' becomes a one-element pair.
            String[] pair = equals < 0 ? new String[] {parts[i]} : new String[] {parts[i].substring(0, equals), parts[i].substring(equals + 1)};
            if (pair.length == 2) {
                String key = pair[0];
                String value = pair[1];
                String name = key == null ? "" : key.trim();
                String trimmedValue = value == null ? "" : value.trim();
                String lowerName = name.toLowerCase();
                if (!"path".equals(lowerName)) {
                    // A domain attribute counts at any position, including the first part, in
                    // which case the cookie gets no name from it.
                    if ("domain".equals(lowerName)) {
                        cookie.domain = trimmedValue;
                    } else if (i == 0 && !"expires".equals(lowerName) && !"max-age".equals(lowerName)) {
                        cookie.name = name;
                        cookie.value = trimmedValue;
                    }
                }
            } else if (pair.length == 1 && i == 0) {
                cookie.name = pair[0].trim();
            }
        }

        return cookie;
    }

    int indexOfDomain(String domain) {
        int count = this.entries.size();

        for(int i = 0; i < count; ++i) {
            if (domain.equals((String)((Object[])this.entries.elementAt(i))[0])) {
                return i;
            }
        }

        return -1;
    }

    public final void storeCookies(String domain, Vector cookies) {
        if (cookies.size() == 0) {
            return;
        }

        int index;
        if ((index = this.indexOfDomain(domain)) == -1) {
            // Eviction happens only on this path: with six entries held, index 0 is removed before
            // the append, so the count never exceeds six.
            if (this.entries.size() > 5) {
                this.entries.removeElementAt(0);
            }

            // The cookies go into a new Vector, so later changes to the caller's Vector do not
            // reach the store; no per-name replacement is done here.
            Vector copy = new Vector(cookies.size());

            for(int i = 0; i < cookies.size(); ++i) {
                copy.addElement((Cookie)cookies.elementAt(i));
            }

            Object[] entry;
            (entry = new Object[2])[0] = domain;
            entry[1] = copy;
            this.entries.addElement(entry);
        } else {
            Object[] entry;
            Vector stored = (Vector)(entry = (Object[])this.entries.elementAt(index))[1];

            for(int i = 0; i < cookies.size(); ++i) {
                Cookie cookie = (Cookie)cookies.elementAt(i);
                // Stored cookies with the same name go first, so the newest value wins and sits at
                // the end; a name repeated within one call also replaces the earlier one.
                removeDuplicate(stored, cookie);
                stored.addElement(cookie);
            }

            this.entries.setElementAt(entry, index);
        }
    }

    /**
     * Removes every stored cookie whose name equals the new one's; a stored null name never
     * matches, and a new cookie with a null name removes nothing.
     */
    private static void removeDuplicate(Vector cookies, Cookie cookie) {
        Enumeration elements = cookies.elements();

        while(elements.hasMoreElements()) {
            Cookie existing = (Cookie)elements.nextElement();
            String existingName = existing.name;
            String newName = cookie.name;
            if (existingName != null && existingName.equals(newName)) {
                cookies.removeElement(existing);
                // The removal moved the later cookies down, so the walk starts again.
                elements = cookies.elements();
            }
        }

    }

    /**
     * Empties the domain's list and re-appends its entry at the end, so it becomes the last to be
     * evicted; an unknown domain changes nothing.
     */
    public final void resetDomain(String domain, String path) {
        int index = this.indexOfDomain(domain);
        if (index != -1) {
            this.entries.removeElementAt(index);
            Vector emptyList = new Vector(6);
            Object[] entry = new Object[]{domain, emptyList};
            this.entries.addElement(entry);
        }
    }

    public final String getCookies(String domain) {
        int index;
        if ((index = this.indexOfDomain(domain)) == -1) {
            int dot;
            String[] labels;
            // fall back to the parent domain starting at the first dot
            if (domain != null && (dot = domain.indexOf(46)) != -1 && (labels = Util.split(domain, ".")).length >= 2) {
                index = this.indexOfDomain(domain.substring(dot, domain.length()));
            }
        }

        if (index == -1) {
            return "";
        } else {
            Vector cookies;
            // Each Cookie's toString is joined with no separator added here; an absent or empty
            // list gives "".
            if ((cookies = (Vector)((Object[])this.entries.elementAt(index))[1]) != null && cookies.size() != 0) {
                StringBuffer buffer = new StringBuffer();
                int count = cookies.size();

                for(int i = 0; i < count; ++i) {
                    buffer.append(((Cookie)cookies.elementAt(i)).toString());
                }

                return buffer.toString();
            } else {
                return "";
            }
        }
    }

    public final void readCookies(String host, String url, HttpConnection connection) throws IOException {
        Vector cookies = new Vector();
        Vector domainCookies = new Vector();
        String cookieDomain = null;

        for(int i = 0; i < 16; ++i) {
            String key;
            if ((key = connection.getHeaderFieldKey(i)) != null && key.length() != 0 && "set-cookie".equals(key.toLowerCase())) {
                String header = connection.getHeaderField(i);
                Cookie cookie = parseCookie(header);
                cookies.addElement(cookie);
                if (cookie.domain != null && cookie.domain.startsWith(".") && !cookie.domain.equals(host) && domainMatches(host, cookie.domain)) {
                    cookieDomain = cookie.domain;
                    domainCookies.addElement(cookie);
                }
            }
        }

        // Every parsed cookie is stored under host; the domain cookies also go under the last
        // matching domain seen, even if earlier ones named another.
        this.storeCookies(host, cookies);
        if (domainCookies.size() != 0) {
            this.storeCookies(cookieDomain, domainCookies);
        }

    }

    public final void sendCookies(String domain, String path, HttpConnection connection) throws IOException {
        String header = this.getCookies(domain);
        if (header != null && header.length() != 0) {
            connection.setRequestProperty("Cookie", header);
        }
    }

    private static boolean domainMatches(String host, String domain) {
        // A domain shorter than two characters or with no dot after its first character, such as
        // ".org", is rejected.
        if (host == null || domain.length() < 2 || domain.indexOf('.', 1) == -1) {
            return false;
        }

        String lowerHost = host.toLowerCase();
        String lowerDomain = domain.toLowerCase();
        return lowerHost.endsWith(lowerDomain) || lowerHost.equals(lowerDomain.substring(1));
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("cj");
    }

    public static void staticSuperCleaningRoutine() {}
}
