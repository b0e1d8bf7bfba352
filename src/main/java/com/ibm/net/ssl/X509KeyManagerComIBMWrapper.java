/*
 * Adapts a javax.net.ssl.X509KeyManager to the older interface by forwarding each call, and unWrap
 * hands back the adapted manager.
 */
package com.ibm.net.ssl;

import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * A wrapper class.
 * Wraps a javax.net.ssl.X509KeyManager as a com.ibm.net.ssl.X509KeyManager.
 */
public final class X509KeyManagerComIBMWrapper implements X509KeyManager, Unwrappable
{
  private javax.net.ssl.X509KeyManager keyManager;
  /**
   * Package-private, so instances are made only within this package.
   */
  X509KeyManagerComIBMWrapper(javax.net.ssl.X509KeyManager km) {
    keyManager = km;
  }
  public String[] getClientAliases(String keyType, Principal[] issuers) {
    return keyManager.getClientAliases(keyType, issuers);
  }
  public String chooseClientAlias(String keyType, Principal[] issuers) {
    // The single key type becomes a one-element array, and the socket is null because the older
    // call has none to give.
    return keyManager.chooseClientAlias(new String[] { keyType }, issuers, null);
  }
  public String[] getServerAliases(String keyType, Principal[] issuers) {
    return keyManager.getServerAliases(keyType, issuers);
  }
  public String chooseServerAlias(String keyType, Principal[] issuers) {
    // Passes a null socket, as the older interface carries no connection.
    return keyManager.chooseServerAlias(keyType, issuers, null);
  }
  public X509Certificate[] getCertificateChain(String alias) {
    return keyManager.getCertificateChain(alias);
  }
  public PrivateKey getPrivateKey(String alias) {
    return keyManager.getPrivateKey(alias);
  }
  public Object unWrap() {
    return keyManager;
  }
}
