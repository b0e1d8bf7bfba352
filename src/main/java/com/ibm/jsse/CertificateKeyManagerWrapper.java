/*
 * Serves X509KeyManager lookups from a KeyStore. The alias methods all go through aliases(), which
 * keeps entries whose leaf certificate's public-key algorithm matches the requested type and whose
 * chain carries one of the requested issuers. getCertificateChain and getPrivateKey read the store
 * on each call, and private keys are rebuilt through the named JCE provider when one is set. The
 * constructor also loads the same store, password and provider into keySource, so a store that
 * fails to load makes construction fail.
 */
package com.ibm.jsse;

import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.net.ssl.X509KeyManager;

import com.ibm.sslite.KeyProvider;

/**
 * A key manager over the key entries of a KeyStore.  With a JCE provider
 * name, its keys come through that provider.  The engine takes the same
 * keys from its key source.
 */
final class CertificateKeyManagerWrapper implements X509KeyManager
{
    private final KeyStore keyStore;
    /**
     * The caller's array is held as passed in and used for every getKey call, so clearing it
     * afterwards breaks key lookups.
     */
    private final char[] password;
    /**
     * Null means private keys are returned exactly as the store holds them.
     */
    private final String jceProvider;

    /** The store as the engine's key source. */
    final KeyProvider keySource = new KeyProvider();

    CertificateKeyManagerWrapper(KeyStore keyStore, char[] password)
        throws KeyStoreException
    {
        this(keyStore, password, null);
    }

    CertificateKeyManagerWrapper(KeyStore keyStore, char[] password,
                                 String jceProvider)
        throws KeyStoreException
    {
        this.keyStore = keyStore;
        this.password = password;
        this.jceProvider = jceProvider;
        try {
            keySource.loadKeyStore(keyStore, password, jceProvider);
        } catch (GeneralSecurityException e) {
            // Only the message is carried over; the original exception is not attached as the
            // cause.
            throw new KeyStoreException(e.getMessage());
        }
    }

    public String[] getClientAliases(String keyType, Principal[] issuers)
    {
        return aliases(keyType, issuers);
    }

    /**
     * Key types are tried in order, and the first type with any match wins. For example, with
     * types DSA then RSA and only RSA entries, the first RSA alias is returned. A null or empty
     * array gives null, and the socket is never used.
     */
    public String chooseClientAlias(String[] keyTypes, Principal[] issuers,
                                    Socket socket)
    {
        for (int i = 0; keyTypes != null && i < keyTypes.length; i++) {
            String[] aliases = aliases(keyTypes[i], issuers);
            if (aliases != null)
                return aliases[0];
        }
        return null;
    }

    public String[] getServerAliases(String keyType, Principal[] issuers)
    {
        return aliases(keyType, issuers);
    }

    public String chooseServerAlias(String keyType, Principal[] issuers,
                                    Socket socket)
    {
        String[] aliases = aliases(keyType, issuers);
        // Takes the first match in the store's alias enumeration order.
        return aliases == null ? null : aliases[0];
    }

    public X509Certificate[] getCertificateChain(String alias)
    {
        try {
            Certificate[] chain = keyStore.getCertificateChain(alias);
            if (chain == null)
                return null;
            X509Certificate[] result = new X509Certificate[chain.length];
            System.arraycopy(chain, 0, result, 0, chain.length);
            return result;
        } catch (KeyStoreException e) {
            // A store error reads as "no chain", the same as a missing entry.
            return null;
        }
    }

    public PrivateKey getPrivateKey(String alias)
    {
        try {
            PrivateKey key = (PrivateKey) keyStore.getKey(alias, password);
            // When a provider is named, the key is translated by that provider's KeyFactory for
            // the key's own algorithm. Any failure there, such as an unknown provider, returns
            // null.
            if (key != null && jceProvider != null)
                key = (PrivateKey) KeyFactory.getInstance(key.getAlgorithm(),
                                                          jceProvider).translateKey(key);
            return key;
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /**
     * @return the aliases of the key entries whose key is of the type and
     *         whose chain one of the issuers signed (any, if issuers is
     *         null or empty), or null if there is none
     */
    private String[] aliases(String keyType, Principal[] issuers)
    {
        Vector result = new Vector();
        // A List is built so that contains() can test each chain issuer; contains() compares with
        // equals, so issuers must be X500Principal values to match.
        List wanted = issuers == null ? null : Arrays.asList(issuers);
        try {
            for (Enumeration e = keyStore.aliases(); e.hasMoreElements();) {
                String alias = (String) e.nextElement();
                X509Certificate[] chain = getCertificateChain(alias);
                // Entries without a chain, such as certificate-only entries, are skipped. The type
                // is compared against the leaf's key algorithm name, for example "RSA".
                if (chain == null || !chain[0].getPublicKey().getAlgorithm().equals(keyType))
                    continue;
                // A null or empty issuer list accepts any chain; otherwise any certificate in the
                // chain with a listed issuer is enough.
                boolean signed = wanted == null || wanted.isEmpty();
                for (int i = 0; !signed && i < chain.length; i++)
                    signed = wanted.contains(chain[i].getIssuerX500Principal());
                if (signed)
                    result.addElement(alias);
            }
        } catch (KeyStoreException e) {
            return null;
        }
        // Returns null rather than an empty array; both choose methods test for null before taking
        // element 0.
        if (result.isEmpty())
            return null;
        String[] aliases = new String[result.size()];
        result.copyInto(aliases);
        return aliases;
    }
}
