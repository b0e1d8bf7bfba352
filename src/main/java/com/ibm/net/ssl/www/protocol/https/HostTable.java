package com.ibm.net.ssl.www.protocol.https;

import java.util.Vector;

/**
 * Values by host pattern: a name, or a name with one '*' at its start or end
 * (such as <tt>*.example.com</tt> or <tt>192.168.*</tt>).
 */
public class HostTable
{
    private Vector patterns = new Vector();
    private Vector values = new Vector();

    public synchronized void put(String pattern, Object value) throws HttpsParseException
    {
        int star = pattern.indexOf('*');
        if (star != pattern.lastIndexOf('*')
            || (star > 0 && star < pattern.length() - 1))
            throw new HttpsParseException("Only one '*' allowed, at the start or end: " + pattern);
        int i = patterns.indexOf(pattern);
        if (i >= 0)
            values.setElementAt(value, i);
        else
        {
            patterns.addElement(pattern);
            values.addElement(value);
        }
    }

    /** The value of the first pattern that the host matches, or null. */
    public synchronized Object get(String host)
    {
        for (int i = 0; i < patterns.size(); i++)
        {
            String p = (String)patterns.elementAt(i);
            boolean match;
            if (p.startsWith("*"))
                match = host.endsWith(p.substring(1));
            else if (p.endsWith("*"))
                match = host.startsWith(p.substring(0, p.length() - 1));
            else
                match = host.equals(p);
            if (match)
                return values.elementAt(i);
        }
        return null;
    }
}
