package com.ibm.net.ssl;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;

/**
 * Holds a TrustManagerFactory of the javax.net.ssl API, found by algorithm in a provider,
 * for a caller of the older API whose provider implements only the newer.
 */
final class TrustManagerFactoryWrapper
{
  final javax.net.ssl.TrustManagerFactory trustManagerFactory;
  TrustManagerFactoryWrapper(String algorithm, Provider provider) throws NoSuchAlgorithmException {
    trustManagerFactory = javax.net.ssl.TrustManagerFactory.getInstance(algorithm, provider);
  }
}
