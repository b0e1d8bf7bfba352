/*
 * Splits a challenge-style header value into parallel key and value lists in one pass at
 * construction, and getValue and findInt then search those lists. A null input leaves both lists
 * empty.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.util.Vector;

/** Parses a header value of the form <code>token key=value, key="value"</code>; keys match in any case. */
class AuthTokenParser
{
	private Vector keys = new Vector();
	private Vector values = new Vector();

	AuthTokenParser(String raw) {
		if (raw == null)
			return;
		int i = 0, n = raw.length();
		while (i < n) {
			char c = raw.charAt(i);
			// Separators between items are skipped.
			if (c == ' ' || c == '\t' || c == ',') {
				i++;
				continue;
			}
			int start = i;
			// A key ends at '=', comma, space or tab. A bare token such as the scheme name is
			// stored with a null value.
			while (i < n && "=, \t".indexOf(raw.charAt(i)) < 0)
				i++;
			String key = raw.substring(start, i);
			String value = null;
			if (i < n && raw.charAt(i) == '=') {
				i++;
				StringBuffer sb = new StringBuffer();
				if (i < n && raw.charAt(i) == '"') {
					// A quoted value runs to the closing quote, and a backslash makes the next
					// character literal; for example, a\"b gives a"b.
					for (i++; i < n && raw.charAt(i) != '"'; i++) {
						if (raw.charAt(i) == '\\' && i + 1 < n)
							i++;
						sb.append(raw.charAt(i));
					}
					// Steps past the closing quote, or past the end when the quote is missing.
					i++;
				} else {
					// An unquoted value stops at a comma or a space.
					for (; i < n && raw.charAt(i) != ',' && raw.charAt(i) != ' '; i++)
						sb.append(raw.charAt(i));
				}
				value = sb.toString();
			}
			keys.addElement(key);
			values.addElement(value);
		}
	}

	/**
	 * Returns the first match, so a repeated key yields its first value.
	 */
	String getValue(String key) {
		for (int i = 0; i < keys.size(); i++) {
			if (((String) keys.elementAt(i)).equalsIgnoreCase(key))
				return (String) values.elementAt(i);
		}
		return null;
	}

	int findInt(String key, int def) {
		try {
			// A missing key gives null, which Integer.parseInt rejects with NumberFormatException,
			// so def is returned then too.
			return Integer.parseInt(getValue(key));
		} catch (NumberFormatException e) {
			return def;
		}
	}
}
