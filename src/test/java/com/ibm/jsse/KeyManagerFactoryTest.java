/*
 * Tests the key manager factory of IBMJSSEProvider, installed first among the security providers,
 * against a PKCS12 store whose only shown key is an RSA key under the alias server. A third test
 * runs a ManagerAdapter over the platform's SunX509 manager. The tests check alias choice by key
 * type, chain and key lookup, initialisation from a parameters spec, and that an empty authority
 * list filters nothing.
 */
package com.ibm.jsse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.X509KeyManager;

import org.junit.Test;

import com.ibm.sslite.SslLiteParams;
import com.ibm.sslite.SslSocketTest;

public class KeyManagerFactoryTest
{
    private static final char[] PASSWORD = "changeit".toCharArray();

    private static KeyStore serverStore() throws Exception
    {
        KeyStore store = KeyStore.getInstance("PKCS12");
        // The store bytes come from the test resources through SslSocketTest; the same password
        // opens the store here and its key in kmf.init.
        store.load(new ByteArrayInputStream(SslSocketTest.resource("server.p12")),
                   PASSWORD);
        return store;
    }

    private static KeyManagerFactory factory() throws Exception
    {
        // Installing twice must not stack a second copy: the first provider is an IBMJSSEProvider
        // and the second is not.
        IBMJSSEProvider.install();
        IBMJSSEProvider.install();
        Provider first = Security.getProviders()[0];
        assertTrue(first instanceof IBMJSSEProvider);
        assertTrue(!(Security.getProviders()[1] instanceof IBMJSSEProvider));
        return KeyManagerFactory.getInstance("X509", first);
    }

    @Test
    public void keyManagerOfTheInstalledProviderServesItsKeyStore()
        throws Exception
    {
        KeyManagerFactory kmf = factory();
        kmf.init(serverStore(), PASSWORD);
        X509KeyManager km = (X509KeyManager) kmf.getKeyManagers()[0];

        assertEquals("server", km.chooseServerAlias("RSA", null, null));
        // substring(3) drops a three-character attribute prefix such as CN= from the subject name,
        // leaving the alias.
        assertEquals("server", km.getCertificateChain("server")[0]
                     .getSubjectX500Principal().getName().substring(3));
        assertEquals("RSA", km.getPrivateKey("server").getAlgorithm());
        // The store holds no EC key, so neither choosing nor listing finds one.
        assertNull(km.chooseServerAlias("EC", null, null));
        assertNull(km.getClientAliases("EC", null));

        // the engine takes the same key from the manager's key source
        assertEquals("ping", SslSocketTest.echoThrough(
            ((CertificateKeyManagerWrapper) km).keySource, new SslLiteParams()));
    }

    @Test
    public void parametersSpecNamesTheJceProviderOfTheKeys() throws Exception
    {
        String rsaProvider = KeyFactory.getInstance("RSA").getProvider().getName();
        KeyManagerFactory kmf = factory();
        kmf.init(new KeyManagerFactoryParametersSpec(serverStore(), PASSWORD,
                                                     rsaProvider));
        X509KeyManager km = (X509KeyManager) kmf.getKeyManagers()[0];
        // EC is tried first and has no key, so the client choice falls back to RSA.
        assertEquals("server", km.chooseClientAlias(new String[] { "EC", "RSA" },
                                                    null, null));
        assertNotNull(km.getPrivateKey("server"));

        try {
            // Parameters of an unknown kind must be rejected with
            // InvalidAlgorithmParameterException.
            kmf.init(new ManagerFactoryParameters() { });
            fail();
        } catch (InvalidAlgorithmParameterException e) {
        }
    }

    @Test
    public void emptyAuthorityListOfACertificateRequestNamesNoIssuer()
        throws Exception
    {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(serverStore(), PASSWORD);
        ManagerAdapter adapter = new ManagerAdapter(
            (X509KeyManager) kmf.getKeyManagers()[0], null, null);
        // An empty names array (offset 0, length 0) for type 1 still yields one chain: no issuer
        // names means no filter.
        assertEquals(1, adapter.chooseAliases(new byte[0], 0, 0, 1, false).length);
    }
}
