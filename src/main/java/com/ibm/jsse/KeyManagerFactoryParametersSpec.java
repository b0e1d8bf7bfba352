package com.ibm.jsse;

import java.security.KeyStore;

import javax.net.ssl.ManagerFactoryParameters;

/**
 * Parameters of the provider's KeyManagerFactory: the key store, its
 * password, and the JCE provider the keys are to come through.
 */
public final class KeyManagerFactoryParametersSpec implements ManagerFactoryParameters
{
    private final KeyStore keyStore;
    private final char[] password;
    private final String jceProvider;

    public KeyManagerFactoryParametersSpec(KeyStore keyStore, char[] password,
                                           String jceProvider)
    {
        this.keyStore = keyStore;
        this.password = password;
        this.jceProvider = jceProvider;
    }

    public KeyStore getKeyManagerKS()
    {
        return keyStore;
    }

    public char[] getKeyManagerPWD()
    {
        return password;
    }

    public String getKeyManagerJCEProvider()
    {
        return jceProvider;
    }
}
