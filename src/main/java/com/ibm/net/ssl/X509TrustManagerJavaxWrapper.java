/*
 * Adapts a com.ibm.net.ssl X509TrustManager, whose checks return booleans, to the javax.net.ssl
 * X509TrustManager interface, whose checks throw on rejection; unWrap returns the adapted manager.
 */
package com.ibm.net.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * A wrapper class.
 * Wraps a com.ibm.net.ssl.X509TrustManager as a javax.net.ssl.X509TrustManager.
 */
public final class X509TrustManagerJavaxWrapper implements javax.net.ssl.X509TrustManager, Unwrappable
{
  /**
   * Set only in the constructor and never null-checked, so a null manager fails on first use with
   * NullPointerException.
   */
  private X509TrustManager trustManager;
  X509TrustManagerJavaxWrapper(X509TrustManager tm) {
    trustManager = tm;
  }
  public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    // authType is not consulted; a false result from isClientTrusted becomes a
    // CertificateException, and a normal return means the chain was accepted.
    if (!trustManager.isClientTrusted(chain)) {
      throw new CertificateException(decryptString(""));
    }
  }
  public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    // Server chains get the same boolean-to-exception mapping through isServerTrusted.
    if (!trustManager.isServerTrusted(chain)) {
      throw new CertificateException(decryptString(""));
    }
  }
  public X509Certificate[] getAcceptedIssuers() {
    // Returns the wrapped manager's array directly; nothing is copied here.
    return trustManager.getAcceptedIssuers();
  }
  public Object unWrap(){
  	return trustManager;
  }
  // Decodes an obfuscated string literal
  private static String decryptString(String s)
  {
    // Each character is XORed with one of five constants chosen by index mod 5; empty input
    // returns unchanged.
    if (s.length() == 0) return s;
    char ac[] = s.toCharArray();
    int i = ac.length;
    int j = i > 1 ? 1 : 0;
    for(int k = 0; ; k++)
    {
      if(j != 0)
      {
        if(k >= i)
          break;
        j = 0;
      }
      char c = ac[k];
      switch(k % 5)
      {
        case 0: // '\0'
          ac[k] = (char)(c ^ 0x4f);
          break;

        case 1: // '\001'
          ac[k] = (char)(c ^ 0x4d);
          break;

        case 2: // '\002'
          ac[k] = (char)(c ^ 0x6f);
          break;

        case 3: // '\003'
          ac[k] = (char)(c ^ 0x78);
          break;

        default:
          ac[k] = (char)(c ^ 0x58);
          break;
      }
      j = i != 0 ? 1 : 0;
    }

    return new String(ac);
  }

}
