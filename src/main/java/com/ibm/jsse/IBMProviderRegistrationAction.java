/*
 * Registers this package's engines under standard names as a privileged action. TLS and SSL both
 * map to SSLContextImpl, and X509 maps to the key and trust manager factories. It then sets the
 * installed flag of IBMJSSEProvider when given that provider, and of JSSEProvider for any other
 * provider.
 */
package com.ibm.jsse;

import java.security.PrivilegedAction;
import java.security.Provider;

/**
 * Registers the provider's engines under their standard algorithm names
 * and marks the provider installed.
 */
final class IBMProviderRegistrationAction implements PrivilegedAction
{
    private final Provider provider;

    IBMProviderRegistrationAction(Provider provider)
    {
        this.provider = provider;
    }

    public Object run()
    {
        provider.put("SSLContext.TLS", SSLContextImpl.class.getName());
        provider.put("SSLContext.SSL", SSLContextImpl.class.getName());
        provider.put("KeyManagerFactory.X509",
                     KeyStoreKeyManagerFactory.class.getName());
        provider.put("TrustManagerFactory.X509",
                     CustomTrustManagerFactory.class.getName());
        if (provider instanceof IBMJSSEProvider)
            IBMJSSEProvider.setInstalled(true);
        else
            JSSEProvider.setInstalled(true);
        // The action is run only for its side effects, so its result is always null.
        return null;
    }
}
