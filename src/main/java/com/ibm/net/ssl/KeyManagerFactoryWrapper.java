package com.ibm.net.ssl;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;

/**
 * Holds a KeyManagerFactory of the javax.net.ssl API, found by algorithm in a provider,
 * for a caller of the older API whose provider implements only the newer.
 */
final class KeyManagerFactoryWrapper
{
  final javax.net.ssl.KeyManagerFactory keyManagerFactory;
  KeyManagerFactoryWrapper(String algorithm, Provider provider) throws NoSuchAlgorithmException {
    keyManagerFactory = javax.net.ssl.KeyManagerFactory.getInstance(algorithm, provider);
  }
}
