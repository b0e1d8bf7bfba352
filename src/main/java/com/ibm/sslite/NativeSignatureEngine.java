/*
 * Carries out private-key operations for a certificate-backed ProtocolRecord by handing them to
 * KeyFileLoader, using either a certificate with its chain or a codec with key name, label and
 * mode. Signing can hash the input first, then picks a numeric algorithm code from the digest
 * mode. If the first signing attempt fails with an exception of one particular class, it calls a
 * static method by reflection on a class loaded by name and tries once more. Signing and
 * key-material failures become SslLiteAlertException codes, and read sessions are refused.
 */
package com.ibm.sslite;

import java.lang.reflect.Method;

class NativeSignatureEngine extends ProtocolRecord {
    byte[][] certChain;
    String keyName, keyLabel; 
    int keyMode;

    NativeSignatureEngine(KeyStoreBase keyStore, byte[] cert, String label, byte[][] certChain) {
        super(cert, label);
        store=keyStore;
        this.certChain=certChain;
    }
    
    NativeSignatureEngine(KeyStoreBase keyStore, BinaryCodec codec, String label, String keyName, String keyLabel, int keyMode) {
        super(codec, null, label);
        store=keyStore;
        this.keyName=keyName;
        this.keyLabel=keyLabel;
        this.keyMode=keyMode;
    }
    
    boolean isCustomKey() {
        return false;
    }
    
    /**
     * @param digest
     * @param offset
     * @param length
     * @return The generated signature
     */
    public byte[] generateSignature(byte[] digest, int offset, int length, int digestAlgorithm) {
        // The low 16 bits of digestAlgorithm are kept here. They decide whether the input is
        // hashed and which algorithm code is sent to KeyFileLoader.
        int mode;
        // Only key states 2 and 5 can be used; any other state fails with CODE_L before any work
        // is done.
        if (keyState != 2 && keyState != 5)
            throw new SslLiteAlertException(SslLiteAlertException.CODE_L);
        if ((mode = digestAlgorithm & 0xffff) != 0) {
            // Only the low three bits may be set, so mode 0x10 is rejected because 0x10 & ~7 is
            // 0x10. The 0x1000000 flag is accepted only together with DIGEST_MD5_SHA1.
            if ((mode &~ 7) != 0
             || (digestAlgorithm & 0x1000000) != 0 && mode != DIGEST_MD5_SHA1)
                throw new SslLiteAlertException(SslLiteAlertException.CODE_L);
            // The hash output replaces the input, and offset and length are reset so that all of
            // it is signed.
            digest = BinaryCodec.hash(
                mode, 0, digest, offset, length, null, 0);
            length = digest.length;
            offset = 0;
        }
        for (boolean retry = false;;) {
            try {
                // DIGEST_MD5 maps to 32771 and DIGEST_SHA1 to 32772; every other mode, including 0
                // with no hashing, maps to 32776.
                return KeyFileLoader.sign(digest, offset, length, this,
                     mode == DIGEST_MD5 ?
                     32771 :
                     mode == DIGEST_SHA1 ?
                     32772 :
                     32776);
            } catch (Throwable e) {
                // on the first failure of this kind, initialize the provider and retry once
                if (!retry && e.getClass().getName().equals(decode(""))) {
                    // Any exception from this reflective setup is ignored, and the retry still
                    // happens.
                    try {
                        Class providerType = Class.forName(decode(""));
                        Class[] parameterTypes = new Class[] {
                            providerClass!=null?providerClass:(providerClass=loadClassByName(decode("")))};
                        Method m = providerType.getMethod(
                            decode(""), parameterTypes);
                        m.invoke(providerType, new Object[] {decode("")});
                    } catch (Exception ignored) {
                    }
                    // Because retry is set, a second failure of the same class skips this branch
                    // and is turned into an alert.
                    retry = true;
                    continue;
                }
                // When the message starts with the decoded prefix, the two characters at positions
                // 19 and 20 are parsed as the alert code, so "…42…" there gives code 42; otherwise
                // CODE_U is used.
                throw new SslLiteAlertException(
                    e.getMessage().startsWith(decode(""))
                    ? Integer.parseInt(
                        e.getMessage().substring(19, 21))
                    : SslLiteAlertException.CODE_U);
            }
        }
    }

    public byte[] generateKeyMaterial() throws SslLiteAlertException {
        if (keyState != 2 && keyState != 5)
            throw new SslLiteAlertException(SslLiteAlertException.CODE_L);
        try {
            return KeyFileLoader.generateKeyMaterial(this);
        } catch (Throwable e) {
            // Same message parsing as in signing, but the default code here is CODE_L.
            throw new SslLiteAlertException(
                e.getMessage().startsWith(decode(""))
                ? Integer.parseInt(
                    e.getMessage().substring(19, 21))
                : SslLiteAlertException.CODE_L);
        }
    }

    /**
     * Sessions opened for reading fail with CODE_L; all other requests go to the superclass.
     */
    public synchronized int openSession(KeyEntry keyEntry, boolean forRead, boolean forEnc) {
        if (forRead) {
            throw new SslLiteAlertException(SslLiteAlertException.CODE_L);
        } else {
            return super.openSession(keyEntry, forRead, forEnc);
        }
    }

    static Class providerClass;

    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError, an unchecked Error, so
     * callers need not declare it.
     */
    static Class loadClassByName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }    

    // Decodes an obfuscated string literal.
    private static String decode(String s) {
        // The do-while below reads chars[0] before it tests the length, so zero-length input has
        // to return here.
        if (s.length() == 0) return s;
        char[] chars = s.toCharArray();
        int index = 0;
        do {
            int key;
            // Each character is XORed with one of five key values picked by its index modulo 5;
            // for example, index 7 uses the case 2 key.
            switch (index % 5) {
                case 0:
                    key = 2;
                    break;
                case 1:
                    key = 59;
                    break;
                case 2:
                    key = 91;
                    break;
                case 3:
                    key = 73;
                    break;
                default:
                    key = 56;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < chars.length);
        return new String(chars);
    }
}
