package com.ibm.net.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * A wrapper class.
 * Wraps a javax.net.ssl.X509TrustManager as a com.ibm.net.ssl.X509TrustManager.
 * The older interface names no key exchange, so the chain is checked as
 * one of an unknown authentication type.
 */
public final class X509TrustManagerComIBMWrapper implements X509TrustManager, Unwrappable
{
  private static final String AUTH_TYPE = "UNKNOWN";
  private javax.net.ssl.X509TrustManager trustManager;
  X509TrustManagerComIBMWrapper(javax.net.ssl.X509TrustManager tm) {
    trustManager = tm;
  }
  public boolean isClientTrusted(X509Certificate[] chain) {
    try {
      trustManager.checkClientTrusted(chain, AUTH_TYPE);
      return true;
    } catch (CertificateException e) {
      return false;
    }
  }
  public boolean isServerTrusted(X509Certificate[] chain) {
    try {
      trustManager.checkServerTrusted(chain, AUTH_TYPE);
      return true;
    } catch (CertificateException e) {
      return false;
    }
  }
  public X509Certificate[] getAcceptedIssuers() {
    return trustManager.getAcceptedIssuers();
  }
  public Object unWrap() {
    return trustManager;
  }
}
