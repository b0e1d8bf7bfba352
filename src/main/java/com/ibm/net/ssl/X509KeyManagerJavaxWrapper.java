/*
 * Adapts an older com.ibm.net.ssl.X509KeyManager to the javax.net.ssl interface, forwarding each
 * call and dropping the socket arguments. unWrap returns the wrapped manager, the reverse of
 * X509KeyManagerComIBMWrapper.
 */
package com.ibm.net.ssl;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * A wrapper class.
 * Wraps a com.ibm.net.ssl.X509KeyManager as a javax.net.ssl.X509KeyManager.
 */
public final class X509KeyManagerJavaxWrapper implements javax.net.ssl.X509KeyManager, Unwrappable
{
  private X509KeyManager keyManager;
  X509KeyManagerJavaxWrapper(X509KeyManager km) {
    keyManager = km;
  }
  public String[] getClientAliases(String keyType, Principal[] issuers) {
    return keyManager.getClientAliases(keyType, issuers);
  }
  public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
    // Tries each key type in order against the older single-type call and returns the first
    // non-null alias; for example, {"RSA", "EC"} tries RSA first. A null or empty array gives
    // null.
    for (int i = 0; keyTypes != null && i < keyTypes.length; i++) {
      String alias = keyManager.chooseClientAlias(keyTypes[i], issuers);
      if (alias != null)
        return alias;
    }
    return null;
  }
  public String[] getServerAliases(String keyType, Principal[] issuers) {
    return keyManager.getServerAliases(keyType, issuers);
  }
  public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
    // The socket is dropped because the older call cannot take it.
    return keyManager.chooseServerAlias(keyType, issuers);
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
