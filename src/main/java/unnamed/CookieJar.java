/*
 * Keeps HTTP cookies per domain and moves them between responses and later requests. readCookies
 * scans a response's Set-Cookie headers, turns each into a Cookie with parseCookie and merges them
 * through storeCookies. writeCookies later puts the result of getCookieHeader into the request's
 * Cookie header. Domains are matched as exact strings through indexOfDomain, and the domain list
 * is trimmed oldest-first as new domains arrive.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

import multime.MultiME;

/**
 * Cookies are stored per domain as Object[]{domain, Vector of Cookie}. The path arguments are not
 * used.
 */
public final class CookieJar
{
    /**
     * Ordered oldest first, because new and reset domains are appended and eviction removes index
     * 0. It holds at most six pairs, since a pair is dropped before a seventh could be added.
     */
    private Vector cookiesByDomain;

    static
    {
        MultiME.classLoaded("eu");
    }

    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("eu");

        return;
    }

    public CookieJar()
    {
        super();
        this.cookiesByDomain = new Vector();

        return;
    }

    /**
     * Never returns null. The first pair is the cookie, its value all that follows the first '=';
     * the attributes after it (path, domain, expires, max-age, flags such as Secure) are skipped. A
     * bare first token only sets the name.
     */
    public final Cookie parseCookie(String cookieStr)
    {
        Cookie cookie = new Cookie();
        String[] splittedCookies = Utils.split(cookieStr, ";");

        for (int index = 0; index < splittedCookies.length; ++index)
        {
            int equals = splittedCookies[index].indexOf('=');
            // Splitting at the first '=' only keeps any later '=' in the value: "id=a=b; Path=/"
            // gives name "id" and value "a=b". The Path pair is ignored because it is not at index
            // 0.
            String[] pair = equals < 0 ? new String[] {splittedCookies[index]}
                    : new String[] {splittedCookies[index].substring(0, equals), splittedCookies[index].substring(equals + 1)};
            if (pair.length == 2)
            {
                String name = pair[0];
                String value = pair[1];
                name = ((name == null) ? "" : name.trim());
                value = ((value == null) ? "" : value.trim());

                String key = name.toLowerCase();
                // A first pair named path, domain, expires or max-age, in any case, leaves the
                // name and value unset.
                if (index == 0 && ! "path".equals(key) && ! "domain".equals(key) && ! "expires".equals(key) && ! "max-age".equals(key))
                {
                    cookie.name = name;
                    cookie.value = value;
                }
            }
            else if (pair.length == 1 && index == 0)
            {
                // A token without '=' counts only in first place: "sid" alone gives name "sid" and
                // leaves the value as Cookie starts it.
                cookie.name = pair[0].trim();
            }
        }

        return cookie;
    }

    /**
     * Returns -1 when the domain is absent. domain must not be null, since equals is called on it.
     */
    private int indexOfDomain(String domain)
    {
        for (int index = 0, count = this.cookiesByDomain.size(); index < count; ++index)
        {
            Object[] domainPair = (Object[])this.cookiesByDomain.elementAt(index);
            if (domain.equals(domainPair[0]))
            {
                return index;
            }
        }

        return -1;
    }

    /**
     * Empties a known domain's list and moves its pair to the end, so it becomes the last to be
     * evicted. An unknown domain stays absent rather than being added.
     */
    public final void resetCookies(String domain, String path)
    {
        int cookieMapIndex = this.indexOfDomain(domain);
        if (cookieMapIndex == -1)
        {
            return;
        }

        this.cookiesByDomain.removeElementAt(cookieMapIndex);
        Vector cookies = new Vector();
        Object[] domainPair = new Object[2];
        domainPair[0] = domain;
        domainPair[1] = cookies;

        this.cookiesByDomain.addElement(domainPair);

        return;
    }

    public final void storeCookies(String domain, String path, Vector cookies)
    {
        // An empty batch neither adds a domain nor evicts one.
        if (cookies == null || cookies.size() == 0)
        {
            return;
        }

        int cookieMapIndex = this.indexOfDomain(domain);
        if (cookieMapIndex == -1)
        {
            // Eviction happens only for a new domain, and it runs before the append.
            if (this.cookiesByDomain.size() > 5)
            {
                this.cookiesByDomain.removeElementAt(0);
            }

            Vector list = new Vector();

            // The caller's Vector is copied element by element rather than kept, so later changes
            // to it do not reach the jar.
            for (int index = 0; index < cookies.size(); ++index)
            {
                Cookie cookie = (Cookie)cookies.elementAt(index);
                list.addElement(cookie);
            }

            Object[] domainPair = new Object[2];
            domainPair[0] = domain;
            domainPair[1] = list;

            this.cookiesByDomain.addElement(domainPair);

            return;
        }

        Object[] domainStorage = (Object[])this.cookiesByDomain.elementAt(cookieMapIndex);
        Vector list = (Vector)domainStorage[1];

        // Each incoming cookie removes every stored cookie with the same name and then goes to the
        // end. A batch holding two cookies of one name therefore keeps only the later one.
        for (int index = 0; index < cookies.size(); ++index)
        {
            Cookie cookie = (Cookie)cookies.elementAt(index);
            this.removeByName(list, cookie);

            list.addElement(cookie);
        }

        this.cookiesByDomain.setElementAt(domainStorage, cookieMapIndex);

        return;
    }

    /**
     * Stored cookies with a null name are never matched, and a null incoming name matches nothing.
     */
    private void removeByName(Vector list, Cookie cookie)
    {
        Enumeration enumeration = list.elements();
        while (enumeration.hasMoreElements())
        {
            Cookie iteratedCookie = (Cookie)enumeration.nextElement();
            String name = iteratedCookie.name;
            String cname = cookie.name;

            if (name == null || name.equals(cname) == false)
            {
                continue;
            }

            list.removeElement(iteratedCookie);
            // The removal moved the later cookies down, so the walk starts again.
            enumeration = list.elements();
        }

        return;
    }

    /**
     * Joins the cookies' toString results in stored order, adding no separator here. Returns ""
     * when the domain is unknown or its list is empty.
     */
    public final String getCookieHeader(String domain, String path)
    {
        int cookieMapIndex = this.indexOfDomain(domain);
        if (cookieMapIndex == -1)
        {
            return "";
        }

        Object[] domainStorage = (Object[])this.cookiesByDomain.elementAt(cookieMapIndex);
        Vector values = (Vector)domainStorage[1];
        if (values == null || values.size() == 0)
        {
            return "";
        }

        StringBuffer buffer = new StringBuffer();
        for (int index = 0, count = values.size(); index < count; ++index)
        {
            Cookie cookie = (Cookie)values.elementAt(index);
            buffer.append(cookie.toString());
        }

        return buffer.toString();
    }

    public final void readCookies(String domain, String path, HttpConnection connection) throws IOException
    {
        Vector list = new Vector();

        // Only header indexes 0 to 15 are examined, so Set-Cookie fields after the sixteenth are
        // not read. Keys are compared without regard to case.
        for (int index = 0; index < 16; ++index)
        {
            String headerField = connection.getHeaderFieldKey(index);
            if (headerField != null && headerField.length() != 0 && "set-cookie".equals(headerField.toLowerCase()))
            {
                String cstr = connection.getHeaderField(index);
                Cookie cookie = this.parseCookie(cstr);
                if (cookie != null)
                {
                    list.addElement(cookie);
                }
            }
        }

        // Runs even when no cookie was found, because storeCookies returns at once for an empty
        // list.
        this.storeCookies(domain, path, list);

        return;
    }

    public final void writeCookies(String domain, String path, HttpConnection connection) throws IOException
    {
        String cookieHeader = this.getCookieHeader(domain, path);
        if (cookieHeader == null || cookieHeader.length() == 0)
        {
            return;
        }

        // HttpConnection accepts request properties only in its setup state, so this must run
        // before any call that sends the request.
        connection.setRequestProperty("Cookie", cookieHeader);

        return;
    }



    public static void staticSuperCleaningRoutine()
    {
        return;
    }

}
