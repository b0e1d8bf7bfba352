package com.ibm.net.ssl.www.protocol.https;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Vector;

/**
 * An ordered list of header lines: a request or status line (null key),
 * then <tt>key: value</tt> pairs. Keys match in any case.
 */
public class HttpsRequest
{
    private Vector keys = new Vector();
    private Vector values = new Vector();

    /** The value of the last line with this key, or null. */
    public synchronized String findValue(String key)
    {
        for (int i = keys.size() - 1; i >= 0; i--)
        {
            String k = (String)keys.elementAt(i);
            if (key == null ? k == null : key.equalsIgnoreCase(k))
                return (String)values.elementAt(i);
        }
        return null;
    }

    /** Replaces the value of the last line with this key, or adds a line. */
    public synchronized void set(String key, String value)
    {
        for (int i = keys.size() - 1; i >= 0; i--)
        {
            String k = (String)keys.elementAt(i);
            if (key == null ? k == null : key.equalsIgnoreCase(k))
            {
                values.setElementAt(value, i);
                return;
            }
        }
        keys.addElement(key);
        values.addElement(value);
    }

    public synchronized String getKey(int n)
    {
        return (n >= 0 && n < keys.size()) ? (String)keys.elementAt(n) : null;
    }

    public synchronized String getValue(int n)
    {
        return (n >= 0 && n < values.size()) ? (String)values.elementAt(n) : null;
    }

    public synchronized void reset()
    {
        keys.removeAllElements();
        values.removeAllElements();
    }

    /** Writes the lines and the empty line that ends them. */
    public synchronized void print(PrintStream out)
    {
        for (int i = 0; i < keys.size(); i++)
        {
            String k = (String)keys.elementAt(i);
            String v = (String)values.elementAt(i);
            out.print((k == null ? v : (v == null ? k + ":" : k + ": " + v)) + "\r\n");
        }
        out.print("\r\n");
    }

    /**
     * Adds the header lines read from the stream, up to and including the
     * empty line. A line without a key (status line) gets a null key; a line
     * starting with white space continues the one before.
     */
    public synchronized void parseHeader(InputStream in) throws IOException
    {
        String line;
        while ((line = readLine(in)) != null && line.length() > 0)
        {
            char c = line.charAt(0);
            if ((c == ' ' || c == '\t') && !keys.isEmpty())
            {
                int last = values.size() - 1;
                values.setElementAt(values.elementAt(last) + " " + line.trim(), last);
                continue;
            }
            int colon = line.indexOf(':');
            int space = line.indexOf(' ');
            if (colon < 0 || (space >= 0 && space < colon))
            {
                keys.addElement(null);
                values.addElement(line);
            }
            else
            {
                keys.addElement(line.substring(0, colon).trim());
                values.addElement(line.substring(colon + 1).trim());
            }
        }
    }

    /* a line of ISO-8859-1 text without its CR LF; null at the end of the stream */
    private static String readLine(InputStream in) throws IOException
    {
        StringBuffer sb = new StringBuffer();
        int c;
        while ((c = in.read()) != '\n')
        {
            if (c < 0)
                return sb.length() == 0 ? null : sb.toString();
            if (c != '\r')
                sb.append((char)c);
        }
        return sb.toString();
    }
}
