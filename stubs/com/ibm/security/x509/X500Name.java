/*
 * Stand-in for the JDK vendor's com.ibm.security.x509.X500Name, which
 * cannot be had here: an X.500 distinguished name built on the JDK's
 * X500Principal and LdapName, with only the members this library calls.
 */
package com.ibm.security.x509;

import java.io.IOException;
import java.security.Principal;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

public class X500Name implements Principal {

    private final X500Principal principal;

    /** Parses a DER-encoded name. */
    public X500Name(byte[] encoded) throws IOException {
        try {
            principal = new X500Principal(encoded);
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage());
        }
    }

    /** Parses a name in its string form, such as "CN=host, O=Org". */
    public X500Name(String name) throws IOException {
        try {
            principal = new X500Principal(name);
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage());
        }
    }

    /** The value of the most specific CN attribute, or null. */
    public String getCommonName() {
        try {
            List rdns = new LdapName(getName()).getRdns();
            for (int i = rdns.size() - 1; i >= 0; i--) {
                Rdn rdn = (Rdn) rdns.get(i);
                if ("CN".equalsIgnoreCase(rdn.getType())) {
                    return rdn.getValue().toString();
                }
            }
        } catch (InvalidNameException e) {
        }
        return null;
    }

    public String getName() {
        return principal.getName();
    }

    public boolean equals(Object other) {
        return other instanceof X500Name
                && principal.equals(((X500Name) other).principal);
    }

    public int hashCode() {
        return principal.hashCode();
    }

    public String toString() {
        return principal.toString();
    }
}
