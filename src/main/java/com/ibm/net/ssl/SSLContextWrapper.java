package com.ibm.net.ssl;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;

/**
 * Holds an SSLContext of the javax.net.ssl API, found by algorithm in a provider,
 * for a caller of the older API whose provider implements only the newer.
 */
final class SSLContextWrapper
{
  final javax.net.ssl.SSLContext sslContext;
  SSLContextWrapper(String algorithm, Provider provider) throws NoSuchAlgorithmException {
    sslContext = javax.net.ssl.SSLContext.getInstance(algorithm, provider);
  }
}
