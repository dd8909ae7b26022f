import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

/**
 * Holds per-domain cookie lists. storeCookies drops the oldest domain entry when more than five
 * exist, so at most six domains are kept.
 */
public final class CookieJar {
   // entries are Object[]{domain, Vector of Cookie}
   private Vector cookies;

   public CookieJar() {
      this.cookies = new Vector();
   }

   public final void clear() {
      this.cookies.removeAllElements();
   }

   /**
    * Path, expires and max-age are ignored and domain is kept. Any other name=value pair becomes
    * the cookie, so the last one wins. A part that splits into more than two pieces is skipped,
    * and one that splits into a single piece sets only the name.
    */
   public final Cookie parseCookie(String header) {
      Cookie cookie = new Cookie();
      String[] parts = Util.split(header, ";");

      for(int i = 0; i < parts.length; ++i) {
         String part = parts[i];
         String[] pair = Util.split(part, "=");
         if (pair.length == 2) {
            String rawKey = pair[0];
            String rawValue = pair[1];
            String key = rawKey == null ? "" : rawKey.trim();
            String value = rawValue == null ? "" : rawValue.trim();
            String lowerKey = key.toLowerCase();
            if (!"path".equals(lowerKey)) {
               if ("domain".equals(lowerKey)) {
                  cookie.domain = value;
               } else if (!"expires".equals(lowerKey) && !"max-age".equals(lowerKey)) {
                  cookie.name = key;
                  cookie.value = value;
               }
            }
         } else if (pair.length == 1) {
            cookie.name = pair[0].trim();
         }
      }

      return cookie;
   }

   /**
    * Uses exact string equality with no suffix matching, and throws on a null domain.
    */
   private int indexOfDomain(String domain) {
      int size = this.cookies.size();

      for(int i = 0; i < size; ++i) {
         Object[] entry = (Object[])this.cookies.elementAt(i);
         String entryDomain = (String)entry[0];
         if (domain.equals(entryDomain)) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Empties the domain's list and moves its entry to the end. An unknown domain is a no-op.
    */
   public final void resetDomain(String domain, String path) {
      int index = this.indexOfDomain(domain);
      if (index != -1) {
         this.cookies.removeElementAt(index);
         Vector emptyList = new Vector(6);
         Object[] entry = new Object[]{domain, emptyList};
         this.cookies.addElement(entry);
      }
   }

   public final void storeCookies(String domain, String path, Vector received) {
      if (received != null && received.size() != 0) {
         int index = this.indexOfDomain(domain);
         if (index == -1) {
            // With six domains already held, the first is removed, so the count stays at six after
            // the add.
            if (this.cookies.size() > 5) {
               this.cookies.removeElementAt(0);
            }

            Vector list = new Vector(received.size());

            for(int i = 0; i < received.size(); ++i) {
               Cookie cookie = (Cookie)received.elementAt(i);
               list.addElement(cookie);
            }

            Object[] entry = new Object[]{domain, list};
            this.cookies.addElement(entry);
         } else {
            Object[] entry = (Object[])this.cookies.elementAt(index);
            Vector list = (Vector)entry[1];

            for(int i = 0; i < received.size(); ++i) {
               Cookie cookie = (Cookie)received.elementAt(i);
               // A cookie with the same name is removed first, so the newer one replaces it at the
               // end of the list.
               this.removeDuplicate(list, cookie);
               list.addElement(cookie);
            }

            this.cookies.setElementAt(entry, index);
         }
      }
   }

   private void removeDuplicate(Vector list, Cookie cookie) {
      Enumeration elements = list.elements();

      while(elements.hasMoreElements()) {
         Cookie existing = (Cookie)elements.nextElement();
         String existingName = existing.name;
         String newName = cookie.name;
         if (existingName != null && existingName.equals(newName)) {
            list.removeElement(existing);
         }
      }

   }

   public final String getCookieHeader(String domain, String path) {
      int index = this.indexOfDomain(domain);
      if (index == -1) {
         int dotIndex = 0;
         // fall back to the parent domain starting at the first dot
         if (domain != null && (dotIndex = domain.indexOf('.')) != -1) {
            String[] labels = Util.split(domain, ".");
            if (labels.length >= 2) {
               String parentDomain = domain.substring(dotIndex, domain.length());
               index = this.indexOfDomain(parentDomain);
            }
         }
      }

      if (index == -1) {
         return "";
      } else {
         Object[] entry = (Object[])this.cookies.elementAt(index);
         Vector list = (Vector)entry[1];
         if (list != null && list.size() != 0) {
            StringBuffer buffer = new StringBuffer();
            int size = list.size();
            int i = 0;

            while(i < size) {
               Cookie cookie = (Cookie)list.elementAt(i);
               // No separator is added between cookies here.
               buffer.append(cookie.toString());
               ++i;
            }

            return buffer.toString();
         } else {
            return "";
         }
      }
   }

   public final void receiveCookies(String domain, String path, HttpConnection connection) throws IOException {
      Vector received = new Vector();
      Vector otherDomain = new Vector();
      String otherDomainName = null;

      // Only header indices 0 to 15 are examined, so any later Set-Cookie headers are ignored.
      for(int i = 0; i < 16; ++i) {
         String headerKey = connection.getHeaderFieldKey(i);
         if (headerKey != null && headerKey.length() != 0 && "set-cookie".equals(headerKey.toLowerCase())) {
            String headerValue = connection.getHeaderField(i);
            Cookie cookie = this.parseCookie(headerValue);
            if (cookie != null) {
               received.addElement(cookie);
               // Cookies with another dot-prefixed domain are also stored under that domain. If
               // several differ, the whole group goes under the last one seen.
               if (cookie.domain != null && cookie.domain.startsWith(".") && !cookie.domain.equals(domain)) {
                  otherDomainName = cookie.domain;
                  otherDomain.addElement(cookie);
               }
            }
         }
      }

      this.storeCookies(domain, path, received);
      if (otherDomain.size() != 0) {
         this.storeCookies(otherDomainName, "", otherDomain);
      }

   }

   public final void sendCookies(String domain, String path, HttpConnection connection) throws IOException {
      String header = this.getCookieHeader(domain, path);
      if (header != null && header.length() != 0) {
         connection.setRequestProperty("Cookie", header);
      }

   }
}
