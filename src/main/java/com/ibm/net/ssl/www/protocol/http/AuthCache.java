package com.ibm.net.ssl.www.protocol.http;

import java.util.Hashtable;
import java.util.Vector;

/** The credential cache: AuthInfo entries by key, each covering its path and below. */
class AuthCache
{
	private Hashtable table = new Hashtable();	/* key -> Vector of AuthInfo */

	/* the entry for the key whose path covers the given one; any entry when path is null */
	synchronized AuthInfo find(String key, String path) {
		Vector v = (Vector) table.get(key);
		if (v == null)
			return null;
		for (int i = 0; i < v.size(); i++) {
			AuthInfo info = (AuthInfo) v.elementAt(i);
			if (path == null || info.path == null || path.startsWith(info.path))
				return info;
		}
		return null;
	}

	synchronized void put(String key, AuthInfo info) {
		Vector v = (Vector) table.get(key);
		if (v == null) {
			v = new Vector();
			table.put(key, v);
		}
		v.removeElement(info);
		v.insertElementAt(info, 0);
	}

	synchronized void remove(String key, AuthInfo info) {
		Vector v = (Vector) table.get(key);
		if (v != null) {
			v.removeElement(info);
			if (v.isEmpty())
				table.remove(key);
		}
	}

	synchronized void clear() {
		table.clear();
	}
}
