/*
 * Checks X.509 certificate chains presented by TLS peers against the certificates in a KeyStore.
 * The constructor loads the store into a CertificateValidator. checkClientTrusted and
 * checkServerTrusted optionally print the chain, then share checkChain, which differs between them
 * only by its server-mode flag. checkChain walks the chain from its last entry to chain[0],
 * checking dates and linking entries. It then asks the validator about the result and applies
 * key-usage rules to chain[0]. getAcceptedIssuers lists the store's distinct X.509 certificate
 * entries, and a static initializer sets the debug flag once.
 */
package com.ibm.jsse;

import java.io.ByteArrayInputStream;
import java.security.AccessController;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.net.ssl.X509TrustManager;

import com.ibm.sslite.CertificateChainException;
import com.ibm.sslite.CertificateValidator;
import com.ibm.sslite.ChainCertificate;

final class KeyStoreTrustManager implements X509TrustManager {

    /**
     * Enumerated again on every getAcceptedIssuers call; the constructor also passes it to
     * chainValidator.
     */
    KeyStore keyStore;
    /**
     * Loaded from keyStore by the constructor; checkChain asks it whether the linked chain is
     * trusted.
     */
    CertificateValidator chainValidator;
    /**
     * Set only by the static initializer; when true, the constructor and check methods print
     * certificates and stack traces to standard output.
     */
    private static boolean debug = false;
    private final static String unusedString1;
    private final static String unusedString2;
    private final static String unusedString3;
    private final static String unusedString4;
    private final static String unusedString5;
    private final static String unusedString6;
    private final static String unusedString7;

    // Reverses the XOR obfuscation applied to string constants
    private static String decodeString(String to_decode) {
        // Empty input is returned as is, without entering the loop.
        if (to_decode.length() == 0) return to_decode;
        String last_data;
        char key;
        char[] this_string = to_decode.toCharArray();
        boolean first = true;
        int string_length = this_string.length;
        if (string_length > 1)
            first = false;
        else
            first = true;
        // For a one-character string, first starts true, so index 0 is processed; first is then
        // set false and c becomes 1, which ends the loop.
        for (int c = 0; first == true || c < string_length; c++) {
            // The key depends on the position modulo 5, so the same five keys repeat across the
            // string; because each character is XORed, running the result through this method
            // again restores the input.
            switch (c % 5) {
                case 0:
                    key = 37;
                    break;
                case 1:
                    key = 96;
                    break;
                case 2:
                    key = 38;
                    break;
                case 3:
                    key = 97;
                    break;
                default:
                    key = 110;
                    break;
            }

            this_string[c] = (char) (key ^ this_string[c]);
            if (string_length == 0)
                first = true;
            else
                first = false;
        }

        last_data = new String(this_string);
        return last_data;
    }

    private void checkChain(X509Certificate chain[], boolean server_mode, String auth_type)
        throws CertificateException {
        ChainCertificate certificate;
        ChainCertificate trailing_cert;
        int index;
        certificate = null;
        trailing_cert = null;
        // Argument checks run before any certificate is touched and raise IllegalArgumentException
        // rather than CertificateException.
        if (chain == null || chain.length == 0)
            throw new IllegalArgumentException(decodeString(""));
        if (auth_type == null || auth_type.length() == 0)
            throw new IllegalArgumentException(decodeString(""));

        try {

            Date now = new Date();

            // Iterates from the last entry down to chain[0], so the last ChainCertificate built is
            // the one for chain[0].
            for (index = chain.length - 1; index >= 0; index--) {

                chain[index].checkValidity(now);

                certificate = new ChainCertificate(chain[index].getEncoded(), null);

                // Links the previously built certificate (nearer the end of the array) to the
                // current one, forming a chain ending at chain[0].
                if(trailing_cert != null)
                    trailing_cert.linkCertificate(certificate, true);
                trailing_cert = certificate;

                // The last entry is skipped here and checkBasicConstraints returns at index 0. For
                // a chain of three, only index 1 is checked.
                if (index != chain.length - 1)
                    checkBasicConstraints(chain[index], index);

            }
            // certificate now wraps chain[0]; the validator decides trust from it and the linked
            // entries.
            if (!chainValidator.isTrusted(certificate, server_mode)) {
                throw new CertificateException(decodeString(""));
            }

            // Key-usage rules apply only to chain[0], and only after the chain is accepted.
            checkKeyUsage(chain[0], auth_type, server_mode);

        }
        catch (CertificateChainException ce) {
            // Reason codes 2, 14, 10 and 23 each get their own message; any other reason gives a
            // CertificateException with no message.
            if(ce.reason == 2)
                throw new CertificateException(decodeString(""));

            else if(ce.reason == 14)
                throw new CertificateException(decodeString(""));

            else if(ce.reason == 10)
                throw new CertificateException(decodeString(""));

            else if(ce.reason == 23)
                throw new CertificateException(decodeString(""));
            else
                throw new CertificateException();
            }
        catch (CertificateException ce) {
            // Any CertificateException from the try block, including subclasses from
            // checkValidity, is rethrown as the base type, keeping only its message.
            throw new CertificateException(ce.getMessage());
        }
    }

    /**
     * Any failure while loading or listing the store becomes a KeyStoreException with no cause or
     * message attached.
     */
    KeyStoreTrustManager(KeyStore keyStore) throws KeyStoreException {
        this.keyStore = keyStore;
        chainValidator = new CertificateValidator();
        try {
            chainValidator.loadKeyStore(keyStore, null);
            if(debug) {
                Enumeration enumeration = keyStore.aliases();
                while(enumeration.hasMoreElements()) {
                    String alias = (String)enumeration.nextElement();
                    if(keyStore.isCertificateEntry(alias)) {
                        Certificate nextCert = keyStore.getCertificate(alias);
                        System.out.println(decodeString("") + nextCert);
                    }
                }
            }
            return;
        } catch (Exception e) {
            if(debug)
                e.printStackTrace();
            throw new KeyStoreException();
        }
    }

    /**
     * Debug printing happens before checkChain, so it runs ahead of checkChain's argument checks.
     */
    public void checkClientTrusted(X509Certificate chain[], String auth_type) throws CertificateException {
        if(debug) {
            for(int j = 0; j < chain.length; j++) {
                try {
                    System.out.println(decodeString("") + chain[j].toString());
                } catch (Exception e) {
                    // If toString fails, the encoded bytes are parsed again through a
                    // CertificateFactory and printed; if that also fails, a fixed line is printed
                    // instead.
                    try {
                        ByteArrayInputStream bis = new ByteArrayInputStream(chain[j].getEncoded());
                        CertificateFactory cf = CertificateFactory.getInstance(decodeString(""), decodeString(""));
                        System.out.println(decodeString("") + cf.generateCertificate(bis));
                    } catch (Exception e1) {
                        System.out.println(decodeString(""));
                    }
                }
            }
        }
        // Client chains are checked with server_mode false, so checkKeyUsage requires the
        // digitalSignature bit whatever auth_type is.
        checkChain(chain, false, auth_type);
    }

    public void checkServerTrusted(X509Certificate chain[], String auth_type) throws CertificateException {
        if(debug) {
            for(int j = 0; j < chain.length; j++) {
                try {
                    System.out.println(decodeString("") + chain[j].toString());
                } catch (Exception e) {
                    try {
                        ByteArrayInputStream bis = new ByteArrayInputStream(chain[j].getEncoded());
                        CertificateFactory cf = CertificateFactory.getInstance(decodeString(""), decodeString(""));
                        System.out.println(decodeString("") + cf.generateCertificate(bis));
                    } catch (Exception e1) {
                        System.out.println(decodeString(""));
                    }
                }
            }
        }
        // Server chains use server_mode true, which selects the key-usage rule from auth_type.
        checkChain(chain, true, auth_type);
    }

    public X509Certificate[] getAcceptedIssuers() {
        // Keyed by the certificate itself, so equal certificates under several aliases are stored
        // once.
        HashMap certMap = new HashMap();
        X509Certificate[] x509Certs = null;
        try {
            Enumeration aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = (String) aliases.nextElement();
                if (keyStore.isCertificateEntry(alias)) {
                    Certificate cert = keyStore.getCertificate(alias);
                    if (cert instanceof X509Certificate)
                        // it is possible for different aliases to
                        // point to the same certificate.  We
                        // want only one copy in the table
                        certMap.put(cert, cert);
                }
            }
            // A store with no X.509 certificate entries yields a zero-length array.
            x509Certs = new X509Certificate[certMap.size()];
            certMap.values().toArray(x509Certs);
        } catch (Exception e) {
        }
        ;
        // Exceptions are swallowed; if one occurs before the array is allocated, null is returned
        // instead of an array.
        return x509Certs;
    }

    private void checkBasicConstraints(X509Certificate cert, int index) throws CertificateException {
        // Index 0 is exempt from this check.
        if (index == 0)
            return;

        // A certificate with no value for the looked-up extension is rejected, printing the index
        // and certificate first in debug mode.
        if (cert.getExtensionValue(decodeString("")) == null) {
            if(debug) {
                System.out.println(decodeString("") + index);
                System.out.println(cert);
            }
            throw new CertificateException(decodeString(""));
        }
    }

    private void checkKeyUsage(X509Certificate cert, String auth_type, boolean server_mode) throws CertificateException{

        // Three extension OIDs are removed from this set; later, extended key usage is enforced
        // only while its OID is still in the set.
        Set criticalExtensions = cert.getCriticalExtensionOIDs();
        if (criticalExtensions == null) {
            criticalExtensions = Collections.EMPTY_SET;
        }
        criticalExtensions.remove(decodeString(""));
        criticalExtensions.remove(decodeString(""));
        criticalExtensions.remove(decodeString(""));

        // A null array means the certificate has no key-usage extension, so the whole key-usage
        // block is skipped.
        boolean[] keyUsage = cert.getKeyUsage();
        if (keyUsage != null) {
            if (keyUsage.length == 0) {
                throw new CertificateException(decodeString(""));
            }
            boolean digitalSignature = keyUsage[0];
            boolean keyEncipherment = false;
            // Arrays shorter than three leave keyEncipherment false; for example, length 2 fails
            // the branch that needs that bit.
            if (keyUsage.length >= 3) {
                keyEncipherment = keyUsage[2];
            }
            String msg = decodeString("");
            String msg2 = decodeString("");
            if (!server_mode) {
                // client mode
                if (!digitalSignature) {
                    throw new CertificateException(msg);
                }
            }
            else if (auth_type.indexOf(decodeString("")) != -1) {
                if (!digitalSignature) {
                    throw new CertificateException(msg);
                }
            }
            else if (auth_type.indexOf(decodeString("")) != -1) {
                if (!digitalSignature) {
                    throw new CertificateException(msg);
                }
            }
            else if (auth_type.indexOf(decodeString("")) != -1) {
                if (!digitalSignature) {
                    throw new CertificateException(msg);
                }
            }
            else if (auth_type.indexOf(decodeString("")) != -1) {
                // This is the only branch that requires keyEncipherment instead of
                // digitalSignature.
                if (!keyEncipherment) {
                    throw new CertificateException(msg2);
                }
            }
            else if (auth_type.indexOf(decodeString("")) != -1) {
                if (!digitalSignature) {
                    throw new CertificateException(msg);
                }
            }
            else {
                // An auth_type matching none of the substrings is rejected, with auth_type
                // appended to the message.
                throw new CertificateException(decodeString("") + auth_type);
            }
        }

        // A property value is compared as a string with compareTo, so the order is lexicographic,
        // not numeric.
        if (System.getProperty(decodeString("")).compareTo(decodeString("")) >= 0) {
            List extendedKeyUsage = cert.getExtendedKeyUsage();
            if (extendedKeyUsage != null) {
                // Extended key usage is checked only when that extension is present and still
                // marked critical.
                if (criticalExtensions.contains(decodeString(""))) {
                    criticalExtensions.remove(decodeString(""));
                    String msg = decodeString("");
                    // One listed purpose is accepted on its own in either mode.
                    if (extendedKeyUsage.contains(decodeString(""))) {
                        return;
                    }

                    // Otherwise, server mode accepts only if a second purpose is listed, and
                    // client mode rejects unless a third purpose is listed.
                    if (server_mode) {
                        if (extendedKeyUsage.contains(decodeString("")))
                            return;
                        else
                            throw new CertificateException(msg + decodeString(""));
                    }
                    else {
                        if(!extendedKeyUsage.contains(decodeString("")))
                            throw new CertificateException(msg + decodeString(""));
                    }
                }
            }
        }
    }

    static {
        unusedString1 = "";
        unusedString2 = "";
        unusedString3 = "";
        unusedString4 = "";
        unusedString5 = "";
        unusedString6 = "";
        unusedString7 = "";
        // The debug setting is read once per class load through a privileged
        // TrustManagerDebugAction.
        String debugProp = (String) AccessController.doPrivileged(new TrustManagerDebugAction());
        if (debugProp != null ) {
            // A null result leaves debug false; otherwise debug is true only for a
            // case-insensitive match.
            debug  = debugProp.equalsIgnoreCase(decodeString(""));
        }

    }
}
