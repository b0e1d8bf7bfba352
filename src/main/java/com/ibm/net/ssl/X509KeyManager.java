/*
 * Declares the older key manager contract: list or choose an alias for one key type and a set of
 * issuers, client or server side, then fetch that alias's chain and private key.
 */
package com.ibm.net.ssl;

import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * The older key manager of X.509 key entries.
 */
public interface X509KeyManager
{
  String[] getClientAliases(String keyType, Principal[] issuers);
  String chooseClientAlias(String keyType, Principal[] issuers);
  String[] getServerAliases(String keyType, Principal[] issuers);
  String chooseServerAlias(String keyType, Principal[] issuers);
  X509Certificate[] getCertificateChain(String alias);
  PrivateKey getPrivateKey(String alias);
}
