/*
 * Adapts an SSL engine context to the JSSE model: it holds one session cache for the client side
 * and one for the server side, registers key and trust managers, and keeps the enabled cipher
 * suites and suite group levels. A default instance is built lazily from the platform's default
 * key and trust manager factories. During a handshake the engine calls the protected callbacks.
 * verifyKeyExchange stores an auth type on the socket, and the trust checks later pass that value,
 * with the peer chain parsed into X.509 certificates, to the trust managers. Level names map to
 * group flags in the superclass through two parallel tables. The want and need client
 * authentication setters share a single mode field.
 */
package com.ibm.jsse;

import com.ibm.net.ssl.X509KeyManagerComIBMWrapper;
import com.ibm.net.ssl.X509KeyManagerJavaxWrapper;
import com.ibm.net.ssl.X509TrustManagerComIBMWrapper;
import com.ibm.net.ssl.X509TrustManagerJavaxWrapper;

import java.io.ByteArrayInputStream;
import java.security.AccessController;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;
import javax.security.cert.CertificateException;
import javax.security.cert.X509Certificate;

/**
 * <p>JSSE-specific context: holds the key and trust managers, the enabled
 *    cipher suites and the client authentication mode.</p>
 */

final class JsseContext
extends com.ibm.sslite.SslLiteContext {

  // -------------------
  // Reference variables
  // -------------------
  SslSessionCache clientSessionContext;

  /**
   * The client cache is created with mode 0 and this server cache with mode 1 in both
   * constructors.
   */
  SslSessionCache serverSessionContext;

  /**
   * The array passed to init, kept by reference. validatePeerChain refuses every chain when both
   * this and trustManagers are null.
   */
  KeyManager[] keyManagers;

  /**
   * The array passed to init, kept by reference. Each trust check walks it in order and stops at
   * the first manager that accepts.
   */
  TrustManager[] trustManagers;

  SecureRandom secureRandom;

  /**
   * Built lazily by getDefault under the class lock. It stays null until an init succeeds.
   */
  private static JsseContext defaultInstance;

  /**
   * Set once in the static initializer and copied into each new instance's trace flag.
   */
  private static boolean debug;

  // --------------------
  // Mode options
  // --------------------
  /**
   * Client authentication mode: 0 none, 1 needed, 2 wanted.
   */
  private byte clientAuthMode = 0;

  // ----------------------
  // Constructor parameters
  // ----------------------
  private final int defaultLevel = 0;

  /**
   * Like the other level constants, this is a final field with a constant initializer, so
   * applyLevel can use it as a case label. The five values 0, 20, 30, 31 and 10 are distinct,
   * which the switch needs.
   */
  private final int firstGroupLevel = 20;

  private final int secondGroupLevel = 30;

  private final int thirdGroupLevel = 31;

  private final int allGroupsLevel = 10;

  /**
   * Parallel to tokenNames: the name at index i selects tokenLevels[i]. Both arrays have six
   * entries. Indexes 2 and 3 both map to the third group level.
   */
  private final int[] tokenLevels = {
    firstGroupLevel, secondGroupLevel, thirdGroupLevel, thirdGroupLevel, allGroupsLevel, defaultLevel
  };

  /**
   * An instance field whose initializer calls the static decodeString. This works because static
   * methods need no instance state.
   */
  private final String[] tokenNames = {
    decodeString(""),
    decodeString(""),
    decodeString(""),
    decodeString(""),
    decodeString(""),
    decodeString("")
  };

  /**
   * One of two candidate suite lists. The static initializer picks one of them as suiteNames.
   */
  static final String[] shortSuiteNames = {
    decodeString(""),
    decodeString(""),
    decodeString(""),
    decodeString(""),
    decodeString(""),
    decodeString(""),
    decodeString(""),
    decodeString(""),
    decodeString(""),
    decodeString(""),
    decodeString(""),
    decodeString(""),
    decodeString(""),
    decodeString(""),
    decodeString(""),
    decodeString(""),
    decodeString(""),
    decodeString(""),
    decodeString(""),
    decodeString(""),
    decodeString(""),
    decodeString("")
  };

  /**
   * The other candidate list, chosen when the system property compares at or above the threshold.
   */
  static final String[] longSuiteNames = {
    decodeString(""),
    decodeString(""),
    decodeString(""),
    decodeString(""),
    decodeString(""),
    decodeString(""),
    decodeString(""),
    decodeString(""),
    decodeString(""),
    decodeString(""),
    decodeString(""),
    decodeString(""),
    decodeString(""),
    decodeString(""),
    decodeString(""),
    decodeString(""),
    decodeString(""),
    decodeString(""),
    decodeString(""),
    decodeString(""),
    decodeString(""),
    decodeString(""),
    decodeString(""),
    decodeString(""),
    decodeString(""),
    decodeString(""),
    decodeString(""),
    decodeString(""),
    decodeString(""),
    decodeString(""),
    decodeString("")
  };

  /**
   * Chosen once at class load. It serves as the supported suite list and as the allow list in
   * setEnabledSuites.
   */
  private static String[] suiteNames;

  // ------------------------------------
  // Modularized static data initializers
  // ------------------------------------
  static {
    // Static initializers run in textual order, so both suite arrays already exist when this block
    // runs. The property is read inside doPrivileged so the read is not limited by the caller's
    // permissions.
    String debugProperty =
      (String)AccessController.doPrivileged(new PropertyAction());
    if(debugProperty != null) {
      // The debug flag is left false when the property is absent.
      debug = debugProperty.equalsIgnoreCase(decodeString(""));
    }
    // String.compareTo compares lexicographically, character by character, not numerically.
    // getProperty returning null here would throw NullPointerException during class loading.
    if(System.getProperty(decodeString("")).compareTo(decodeString("")) >= 0) {
      suiteNames = longSuiteNames;
    } else {
      suiteNames = shortSuiteNames;
    }
  }

  /**
   * Constructor for the default instance.
   */
  JsseContext() {
    // Both constructors share this order: build both caches, copy debug into trace, set the group
    // flags, then enable every supported suite.
    clientSessionContext = new SslSessionCache();
    clientSessionContext.setMode(0);
    serverSessionContext = new SslSessionCache();
    serverSessionContext.setMode(1);
    trace = debug;
    applyLevel(defaultLevel);
    // Passing suiteNames itself means every entry matches in setEnabledSuites' lookup, so that
    // validation cannot reject anything here.
    setEnabledSuites(suiteNames);
  }

  /**
   * Like the default constructor, but the group flags come from the given level. A value that
   * applyLevel does not know leaves the flags as the superclass set them.
   */
  JsseContext(final int level) {
    clientSessionContext = new SslSessionCache();
    clientSessionContext.setMode(0);
    serverSessionContext = new SslSessionCache();
    serverSessionContext.setMode(1);
    trace = debug;
    applyLevel(level);
    setEnabledSuites(suiteNames);
  }

  /**
   * Converts an engine certificate chain into javax.security.cert certificates, or returns null
   * for a null chain.
   */
  static final X509Certificate[] toX509Certificates(
   com.ibm.sslite.SslEngineBase begin) {
    if(begin != null) {
      // The begin != null test always holds inside this branch, so counting starts at 1.
      int count = (begin != null ? 1 : 0);
      com.ibm.sslite.SslEngineBase current = begin;
      com.ibm.sslite.SslEngineBase next = null;
      // Follows next() until it returns null or returns the same node. A node that points to
      // itself therefore ends the count instead of looping forever. Example: A→B→null counts 2,
      // and A→A counts 1.
      while(((next = current.next()) != null) &&
        (current != next)) {
          count++;
          current = next;
      }
      X509Certificate[] result = (begin != null ?
        new X509Certificate[count] : null);
      try {
        // Walks the chain a second time from the head, decoding each node's encoded bytes.
        for(int index = 0; index < result.length; index++) {
          result[index] =
            X509Certificate.
              getInstance(begin.getEncoded());
          begin = begin.next();
        }
      } catch(CertificateException cX) {
        if(debug) {
          cX.printStackTrace();
        }
        // Any single decoding failure discards the whole array and the method returns null.
        result = null;
      }
      current = next = null;
      begin = null;
      return result;
    }
    return null;
  }

  /**
   * Same walk as toX509Certificates, but builds java.security.cert certificates through a
   * CertificateFactory. The array is typed as X509Certificate and returned as Certificate[].
   */
  static final Certificate[] toCertificates(
   com.ibm.sslite.SslEngineBase begin) {
    if(begin != null) {
      int count = (begin != null ? 1 : 0);
      com.ibm.sslite.SslEngineBase current = begin;
      com.ibm.sslite.SslEngineBase next = null;
      while(((next = current.next()) != null) &&
        (current != next)) {
          count++;
          current = next;
      }
      java.security.cert.X509Certificate[] result = (begin != null ?
        new java.security.cert.X509Certificate[count] : null);
      try {
        for(int index = 0; index < result.length; index++) {
          result[index] = (java.security.cert.X509Certificate)
            CertificateFactory.
              getInstance(decodeString("")).
                generateCertificate(new ByteArrayInputStream(begin.getEncoded()));
          begin = begin.next();
        }
      } catch(java.security.cert.CertificateException cX) {
        if(debug) {
          cX.printStackTrace();
        }
        result = null;
      }
      current = next = null;
      begin = null;
      return result;
    }
    return null;
  }

  /**
   * <p>Builds or retrieves the default instance.</p>
   *
   */
  static synchronized JsseContext getDefault() {
	// The whole method is synchronized on the class, so concurrent first calls build only one
	// instance.
	if(defaultInstance != null) {
      return defaultInstance;
	}
	try {
	  TrustManagerFactory tmf =
	    TrustManagerFactory.
	      getInstance(
	        TrustManagerFactory.getDefaultAlgorithm());
	  // A null KeyStore asks the factory to use its own default trust source.
	  tmf.init((KeyStore)null);
	  KeyManagerFactory kmf =
	    KeyManagerFactory.
	      getInstance(
	        KeyManagerFactory.getDefaultAlgorithm());
	  kmf.init(null, null);
	  // The result is published to defaultInstance only after init succeeds, so a failure leaves
	  // the field null and the next call tries again.
	  final JsseContext result = new JsseContext();
	  result.init(kmf.getKeyManagers(),
	    tmf.getTrustManagers(), null);
	  defaultInstance = result;
	} catch(Exception fX) {
	  // Every failure, checked or not, is rethrown unchecked with the cause's message appended.
	  // The original exception is not attached as the cause.
	  throw new
	    RuntimeException(
	      decodeString("") +
	        fX.getMessage());
	}
	return defaultInstance;
  }

  /**
   * <p>Parse the requested cipher list, build a cipher string and send it to
   *    the context initializers. Null entries are skipped, unknown ones are
   *    rejected.</p>
   *
   * @param suites
   */
  final void setEnabledSuites(final String[] suites) {
    // The spec is a space-separated list. Example: {"X", null, "Y"} with both names supported
    // becomes "X Y ", which goes to setCipherSpec.
    final StringBuffer cipherSpec = new StringBuffer();

    // A null array throws NullPointerException. An empty array sends an empty spec.
    for(int index = 0; index < suites.length; index++) {
      boolean found = false;
      if(suites[index] == null) {
        continue;
      }

      for(int suiteIndex = 0; suiteIndex < suiteNames.length; suiteIndex++) {
        // Matching is exact and case-sensitive. A name outside suiteNames aborts the call before
        // setCipherSpec runs, so the enabled set stays unchanged.
        if(suites[index].compareTo(suiteNames[suiteIndex]) == 0) {
          cipherSpec.append(suites[index]).append(" ");
          found = true;
          break;
        }
      }

      if(!found) {
        throw new IllegalArgumentException(suites[index]);
      }
    }

    try {
      setCipherSpec(cipherSpec.toString());
    } catch(com.ibm.sslite.SslLiteAlertException scsX) {
      // The engine's alert exception becomes an IllegalArgumentException with no message.
      throw new IllegalArgumentException();
    }
  }

  final String[] getEnabledSuites() {
    return getCipherSuites();
  }

  final String[] getSupportedSuites() {
    // The clone keeps callers from changing the shared static array.
    return suiteNames.clone();
  }

  final String[] getSupportedLevelNames() {
    return tokenNames.clone();
  }

  /**
   * Rebuilds names from the three group flags, so the result reflects the last applyLevel call.
   */
  final synchronized String[] getEnabledLevelNames() {
    String[] result = null;
    try {
      Vector names = new Vector();

      if (firstSuiteGroup) {
        names.add(decodeString(""));
      }

      if (secondSuiteGroup) {
        names.add(decodeString(""));
      }

      // The third group adds both names that map to the third group level in tokenLevels.
      if (thirdSuiteGroup) {
        names.add(decodeString(""));
        names.add(decodeString(""));

        // When all three flags are set, the combined name is added as well. With only the first
        // two set, the else branch adds a combined name instead.
        if (firstSuiteGroup && secondSuiteGroup) {
          names.add(decodeString(""));
        }
      } else {
        if (firstSuiteGroup && secondSuiteGroup) {
          names.add(decodeString(""));
        }
      }

      if(debug) {
        System.out.println(decodeString("") +
          names.toString());
      }
      // Any exception in the body is reported on standard output and the method returns null.
      result = (String[])names.toArray(new String[0]);
    } catch (Exception e) {
      System.out.println(decodeString(""));
    }

    return result;
  }

  /**
   * Validates every name first and applies levels only after all of them pass, so a bad name
   * changes nothing.
   */
  final void setLevelsFromNames(final String[] names)
  throws IllegalArgumentException {
    final StringBuffer acceptedNames = new StringBuffer();
    int level = defaultLevel;
    boolean found = false;

    for(int index = 0; index < names.length; index++) {
      for(int tokenIndex = 0; tokenIndex < tokenNames.length; tokenIndex++) {
        // A null entry is rejected here, and this check runs only because the inner loop is
        // entered, which needs at least one token name.
        if(names[index] == null) {
          throw new IllegalArgumentException(
            decodeString(""));
        }
        if(names[index].equals(tokenNames[tokenIndex])) {
          acceptedNames.append(names[index]).append(" ");
          found = true;
          break;
        }
      }

      if(!found) {
        throw new IllegalArgumentException(names[index]);
      } else {
        // found is reset so the next name must make its own match.
        found = false;
      }
    }

    // The accepted names are rejoined with spaces and split again, in their original order.
    StringTokenizer tokens = new StringTokenizer(acceptedNames.toString());
    synchronized(this) {
      while(tokens.hasMoreTokens()) {
        String token = tokens.nextToken();
        // The loop does not break, so when two token names are equal the level at the later index
        // wins.
        for(int tokenIndex = 0; tokenIndex < tokenNames.length; tokenIndex++) {
          if(token.equals(tokenNames[tokenIndex])) {
            level = tokenLevels[tokenIndex];
          }
        }

        // applyLevel rewrites all three flags for any known level, so the last name decides the
        // outcome. Example: {first group name, all groups name} applies 20 then 10, which leaves
        // all three flags true.
        applyLevel(level);
      }
    }
  }

  /**
   * clientAuthMode holds one mode, so the most recent of the two setters wins. For example,
   * setWantClientAuth(true) followed by setNeedClientAuth(false) leaves the mode at 0, and
   * isWantClientAuth then returns false.
   */
  public void setWantClientAuth(final boolean want) {
    clientAuthMode =
      (byte)(want ? 2 : 0);
    if (clientAuthMode != 0) {
      requestClientAuth = true;
    } else {
      requestClientAuth = false;
    }
  }

  public boolean isWantClientAuth() {
    return ((clientAuthMode == 2));
  }

  /**
   * need=true sets mode 1, which checkTrustedRoot on the server side treats as success. need=false
   * clears any want setting too.
   */
  public void setNeedClientAuth(final boolean need) {
    clientAuthMode =
      (byte)(need ? 1 : 0);
    if (clientAuthMode == 0) {
      requestClientAuth = false;
    } else {
      requestClientAuth = true;
    }
  }

  public boolean isNeedClientAuth() {
    return ((clientAuthMode == 1));
  }

  /**
   * Registers the given managers, unwrapping the com.ibm.net.ssl wrappers
   * where possible.
   */
  final void init(KeyManager[] managers,
   TrustManager[] trustManagers, SecureRandom random)
  throws KeyManagementException {
    // The arrays are stored before validation, so a KeyManagementException thrown later leaves
    // these fields set and the earlier managers already registered.
    this.keyManagers = managers;
    this.trustManagers = trustManagers;
    for(int index = 0; managers != null && index
     < managers.length; index++) {
        // Null entries are skipped. A null array registers nothing.
        if(managers[index] != null) {
          // An engine-backed wrapper contributes its key source directly instead of going through
          // an adapter.
          if(managers[index] instanceof CertificateKeyManagerWrapper) {
            addKeySource(
              ((CertificateKeyManagerWrapper)managers[index]).keySource);
          } else if(managers[index] instanceof X509KeyManagerJavaxWrapper) {
            // Peels up to two wrapper layers to reach an engine-backed manager. If none is found,
            // the outer javax manager is adapted as it is.
            Object unwrapped =
              ((X509KeyManagerJavaxWrapper)managers[index]).
                unWrap();
            if(unwrapped instanceof X509KeyManagerComIBMWrapper) {
              unwrapped =
                ((X509KeyManagerComIBMWrapper)unwrapped).
                  unWrap();
              if(unwrapped instanceof CertificateKeyManagerWrapper) {
                addKeySource(
                  ((CertificateKeyManagerWrapper)unwrapped).keySource);
              } else {
                addManagerAdapter(
                  new ManagerAdapter(
                    (X509KeyManager)managers[index], null, random));
              }
            } else if(unwrapped instanceof com.ibm.net.ssl.X509KeyManager) {
              addManagerAdapter(
                new ManagerAdapter(
                  (X509KeyManager)managers[index], null, random));
            } else {
              // A wrapper around an object that is neither the second wrapper type nor a
              // com.ibm.net.ssl X509KeyManager is rejected.
              throw new KeyManagementException();
            }
          } else if(managers[index] instanceof X509KeyManager) {
            addManagerAdapter(
              new ManagerAdapter(
                (X509KeyManager)managers[index], null, random));
          } else {
            throw new KeyManagementException();
          }
        }
    }
    for(int index = 0; trustManagers != null && index
     < trustManagers.length; index++) {
        if(trustManagers[index] != null) {
          // Trust managers are handled like key managers, but an engine-backed one contributes its
          // chain validator.
          if(trustManagers[index] instanceof KeyStoreTrustManager) {
            addChainValidator(
              ((KeyStoreTrustManager)trustManagers[index]).
                chainValidator);
          } else if(trustManagers[index] instanceof X509TrustManagerJavaxWrapper) {
            Object unWrapped =
              ((X509TrustManagerJavaxWrapper)trustManagers[index]).
                unWrap();
            if(unWrapped instanceof X509TrustManagerComIBMWrapper) {
              unWrapped =
                ((X509TrustManagerComIBMWrapper)unWrapped).
                  unWrap();
              if(unWrapped instanceof KeyStoreTrustManager) {
                addChainValidator(
                  ((KeyStoreTrustManager)unWrapped).
                    chainValidator);
              } else {
                addManagerAdapter(
                  new ManagerAdapter(
                    null, (X509TrustManager)trustManagers[index], random));
              }
            } else if(unWrapped instanceof com.ibm.net.ssl.X509TrustManager) {
              addManagerAdapter(
                new ManagerAdapter(
                  null, (X509TrustManager)trustManagers[index], random));
            } else {
              throw new KeyManagementException();
            }
          } else if(trustManagers[index] instanceof X509TrustManager) {
            addManagerAdapter(
              new ManagerAdapter(
                null, (X509TrustManager)trustManagers[index], random));
          } else {
            throw new KeyManagementException();
          }
        }
    }
  }

  /**
   * <p>Records the auth type of the negotiated suite and reports whether the
   *    socket allows session creation.</p>
   *
   * @param  socket
   * @param  op
   *
   */
  protected boolean verifyKeyExchange(final Object socket,
   final com.ibm.sslite.HandshakeMessage op) {
    // Called first in the trust flow. The later checks read the authType stored here.
    if(trace) {
      System.out.println(decodeString("") +
        socket + "");
    }

    // set the socket's authType used by the trust checks
    ((JsseSocket)socket).authType = mapAuthType(op.getCipherSuite());

    // clientSide is only ever set to true here, never cleared.
    if (((JsseSocket)socket).useClientMode) {
      clientSide = true;
    }

    // Returning the socket's flag lets the caller refuse the exchange when session creation is
    // disabled.
    return ((JsseSocket)socket).enableSessionCreation;
  }

  /**
   * <p>Delegates to the socket's handshake notification.</p>
   *
   * @param  socket
   * @param  op
   * @param  signature
   *
   */
  protected boolean verifySignature(final Object socket,
   final com.ibm.sslite.HandshakeMessage op,
    final byte[] signature) {
    if(trace) {
      System.out.println(decodeString("") +
        socket + "");
    }
    return ((JsseSocket)socket).notifyHandshakeCompleted(op);
  }

  /**
   * <p>Fails when no managers are configured; otherwise succeeds when any
   *    trust manager accepts the peer chain.</p>
   *
   * @param  socket
   * @param  chain
   *
   */
  protected boolean validatePeerChain(final Object socket,
   final com.ibm.sslite.SslEngineBase chain) {
    if(trace) {
      System.out.println(decodeString("") +
        socket + "");
    }

    // With neither manager array configured, every peer chain is refused.
    if (keyManagers == null && trustManagers == null) {
      return false;
    } else {
      java.security.cert.X509Certificate[] certChain = parseCertificateChain(chain);
      String authType = ((JsseSocket)socket).authType;

      // A client checks the server's chain, and a server checks the client's chain.
      if (((JsseSocket)socket).useClientMode) {
        for (int i = 0; trustManagers != null && i < trustManagers.length; i++) {
          // KeyStoreTrustManager is tested before the general interface. Entries of neither type
          // are skipped, and exceptions other than CertificateException propagate.
          if (trustManagers[i] instanceof KeyStoreTrustManager) {

            try {
                ((KeyStoreTrustManager)trustManagers[i]).
                  checkServerTrusted(certChain, authType);
              return true;
            } catch (java.security.cert.CertificateException e) {
              continue;
            }
          } else {
            if (trustManagers[i] instanceof X509TrustManager) {
              try {
                  ((X509TrustManager)trustManagers[i]).
                    checkServerTrusted(certChain, authType);
                return true;
              } catch (java.security.cert.CertificateException e) {
                continue;
              }
            }
          }
        }
      } else {
        for (int i = 0; trustManagers != null && i < trustManagers.length; i++) {
          if (trustManagers[i] instanceof KeyStoreTrustManager) {
            try {
              ((KeyStoreTrustManager)trustManagers[i]).
                checkClientTrusted(certChain, authType);
              return true;
            } catch (java.security.cert.CertificateException e) {
              continue;
            }
          } else {
            if (trustManagers[i] instanceof X509TrustManager) {
              try {
                ((X509TrustManager)trustManagers[i]).
                  checkClientTrusted(certChain, authType);
                return true;
              } catch (java.security.cert.CertificateException e) {
                continue;
              }
            }
          }
        }
      }
    }

    // Reached when no trust manager accepts the chain, or when none of the right type is present.
    return false;
  }

  /**
   * <p>In client mode asks the trust managers with an empty chain; in server
   *    mode succeeds only when client authentication is needed.</p>
   *
   * @param  socket
   *
   */
  protected boolean checkTrustedRoot(final Object socket) {
    if (trace) {
      System.out.println(decodeString("") +
        socket + "");
    }

    // Client mode asks each X509TrustManager about a null chain. The standard interface may reject
    // a null or empty chain with IllegalArgumentException, so that exception is also caught and
    // the next manager is tried.
    String authType = ((JsseSocket)socket).authType;
    if (((JsseSocket)socket).useClientMode) {
      if (trace) {
        System.out.println(decodeString(""));
      }

      for (int i = 0; trustManagers != null && i < trustManagers.length; i++) {
        if (trustManagers[i] instanceof X509TrustManager) {
          try {
            ((X509TrustManager)trustManagers[i]).checkServerTrusted(null, authType);
            return true;
          } catch (java.security.cert.CertificateException e) {
            continue;
          } catch (IllegalArgumentException e) {
            continue;
          }
        }
      }
    } else {
      // On the server side, success depends only on the mode being need, which is 1.
      if (clientAuthMode == 1) {
        return true;
      }
    }

    return false;
  }

  /**
   * <p>Parses certificates from the chain pointed to by the opaque object and
   *    checks them against the trust managers.</p>
   *
   * @param  socket
   * @param  chain
   *
   */
  protected boolean checkPeerChain(final Object socket,
   final com.ibm.sslite.SslEngineBase chain) {
    if(trace) {
      System.out.println(decodeString("") +
        socket + "");
    }

    // certChain is null when the chain is null. The trust managers receive that value unchanged.
    java.security.cert.X509Certificate[] certChain =
      parseCertificateChain(chain);
    String authType = ((JsseSocket)socket).authType;

    // Same manager walk as validatePeerChain, but without its check for configured managers.
    if (((JsseSocket)socket).useClientMode) {
      for (int i = 0; trustManagers != null && i < trustManagers.length; i++) {
        if (trustManagers[i] instanceof KeyStoreTrustManager) {
          try {
            ((KeyStoreTrustManager)trustManagers[i]).checkServerTrusted(certChain, authType);
            return true;
          } catch (java.security.cert.CertificateException e) {
            continue;
          }
        } else {
          if (trustManagers[i] instanceof X509TrustManager) {
            try {
              ((X509TrustManager)trustManagers[i]).checkServerTrusted(certChain, authType);
              return true;
            } catch (java.security.cert.CertificateException e) {
              continue;
            }
          }
        }
      }
    } else {
      for (int i = 0; trustManagers != null && i < trustManagers.length; i++) {
        if (trustManagers[i] instanceof KeyStoreTrustManager) {
          try {
            ((KeyStoreTrustManager)trustManagers[i]).checkClientTrusted(certChain, authType);
            return true;
          } catch (java.security.cert.CertificateException e) {
            continue;
          }
        } else {
          if (trustManagers[i] instanceof X509TrustManager) {
            try {
              ((X509TrustManager)trustManagers[i]).checkClientTrusted(certChain, authType);
              return true;
            } catch (java.security.cert.CertificateException e) {
              continue;
            }
          }
        }
      }
    }

    return false;
  }

  /**
   * <p>Checks the peer chain against the trust managers.</p>
   *
   * @param  socket
   * @param  chain
   * @param  anchor
   * @param  refusal
   *
   */
  protected boolean checkPeerChainWithCallback(final Object socket,
   final com.ibm.sslite.SslEngineBase chain,
    final com.ibm.sslite.SslEngineBase anchor,
     final com.ibm.sslite.SslLiteAlertException refusal) {

	if(trace) {
      System.out.println(decodeString("") +
        socket + "");
	}

    // The anchor and refusal arguments do not affect the result. The check is the same as in
    // checkPeerChain.
    java.security.cert.X509Certificate[] certChain =
      parseCertificateChain(chain);
    String authType = ((JsseSocket)socket).authType;

    if (((JsseSocket)socket).useClientMode) {
      for (int i = 0; trustManagers != null && i < trustManagers.length; i++) {
        if (trustManagers[i] instanceof KeyStoreTrustManager) {
          try {
            ((KeyStoreTrustManager)trustManagers[i]).checkServerTrusted(certChain, authType);
            return true;
          } catch (java.security.cert.CertificateException e) {
            continue;
          }
        } else {
          if (trustManagers[i] instanceof X509TrustManager) {
            try {
              ((X509TrustManager)trustManagers[i]).checkServerTrusted(certChain, authType);
              return true;
            } catch (java.security.cert.CertificateException e) {
              continue;
            }
          }
        }
      }
    } else {
      for (int i = 0; trustManagers != null && i < trustManagers.length; i++) {
        if (trustManagers[i] instanceof KeyStoreTrustManager) {
          try {
            ((KeyStoreTrustManager)trustManagers[i]).checkClientTrusted(certChain, authType);
            return true;
          } catch (java.security.cert.CertificateException e) {
            continue;
          }
        } else {
          if (trustManagers[i] instanceof X509TrustManager) {
            try {
              ((X509TrustManager)trustManagers[i]).checkClientTrusted(certChain, authType);
              return true;
            } catch (java.security.cert.CertificateException e) {
              continue;
            }
          }
        }
      }
    }

    return false;
  }

  /**
   * Parse certificates from our chain.
   *
   * @param begin the certificate chain returned by the peer
   *
   */
  private java.security.cert.X509Certificate[] parseCertificateChain(com.ibm.sslite.SslEngineBase begin) {
    java.security.cert.X509Certificate[] result = null;

    // Counts nodes the same way as toX509Certificates, stopping at null or at a self-referencing
    // node.
    if (begin != null) {
      int count = (begin != null ? 1 : 0);
      com.ibm.sslite.SslEngineBase current = begin;
      com.ibm.sslite.SslEngineBase next = null;
      while (((next = current.next()) != null) && (current != next)) {
        count++;
        current = next;
      }

      result = new java.security.cert.X509Certificate[count];
      try {
        // One factory serves every certificate in the chain.
        CertificateFactory certificateFactory = CertificateFactory.getInstance(decodeString(""));
        for (int index = 0; index < result.length; index++) {
          result[index] =
            (java.security.cert.X509Certificate)
              certificateFactory.generateCertificate(new ByteArrayInputStream(begin.getEncoded()));
          begin = begin.next();
        }
      } catch (Exception e) {
        if (trace) {
          e.printStackTrace();
        }
      }
    }

    return result;
  }

  /**
   * The tests run in order and the first substring found decides, so order matters when a suite
   * name contains more than one. A null suite throws NullPointerException.
   */
  private String mapAuthType(String cipherSuite) {
    String result = null;
    if(cipherSuite.indexOf(
      decodeString("")) != -1) {
      result = decodeString("");
    } else if(cipherSuite.indexOf(
        decodeString("")) != -1) {
      result = decodeString("");
    } else if(cipherSuite.indexOf(
        decodeString("")) != -1) {
      result = decodeString("");
    } else if(cipherSuite.indexOf(
        decodeString("")) != -1) {
      result = decodeString("");
    } else {
      if(trace) {
        System.out.println("" +
          decodeString("") + cipherSuite);
      }
      // An unmatched suite falls back to a fixed default auth type instead of failing.
      result = decodeString("");
    }

    return result;
  }

  /**
   * Sets the suite group flags for one of the level values; other values
   * leave them unchanged.
   */
  private void applyLevel(final int level) {
    // Each known level sets all three flags together. Any other value is ignored.
    switch(level) {
      case defaultLevel:
        firstSuiteGroup = true;
        secondSuiteGroup = true;
        thirdSuiteGroup = false;
        break;
      case firstGroupLevel:
        firstSuiteGroup = true;
        secondSuiteGroup = false;
        thirdSuiteGroup = false;
        break;
      case secondGroupLevel:
        firstSuiteGroup = false;
        secondSuiteGroup = true;
        thirdSuiteGroup = false;
        break;
      case thirdGroupLevel:
        firstSuiteGroup = false;
        secondSuiteGroup = false;
        thirdSuiteGroup = true;
        break;
      case allGroupsLevel:
        firstSuiteGroup = true;
        secondSuiteGroup = true;
        thirdSuiteGroup = true;
        break;
      default:
        break;
    }
  }

  /**
   * XORs each character with a repeating five-value key.
   */
  private static String decodeString(String string) {
    // Empty input is returned as it is. The do-while below needs at least one character.
    if (string.length() == 0) return string;
    int index = 0;
    char[] base = string.toCharArray();
    do {
      // The key character is chosen by index modulo 5, so it repeats every five characters.
      // Applying the same XOR a second time restores the input.
      base[index] ^= (char)(
        (index % 5) == 0 ? 'C' :
         (index % 5) == 1 ? 'j' :
          (index % 5) == 2 ? 'm' :
           (index % 5) == 3 ? '.' :
            28);
      index++;
    } while(index < base.length);
    return new String(base);
  }

}
