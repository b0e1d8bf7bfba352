/*
 * Signs and decrypts with a JCA PrivateKey through java.security.Signature and
 * javax.crypto.Cipher. The key comes from the constructor, or is fetched on first use from the
 * store when the store is a KeyProvider; the fetched key and its alias are then kept for later
 * calls. Each operation tries the store's provider first and then each name in providers, in
 * order, and returns the first result that succeeds. The algorithm name for signing depends on
 * keyAlgorithm and on the digest flags, with an optional fallback name.
 */
package com.ibm.sslite;

import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;

/**
 * Implementation of ProtocolRecord for simple JCA private keys.
 */
public class PrivateKeyOperations extends ProtocolRecord {
    /**
     * Null until it is set by a constructor or fetched from a KeyProvider store in one of the
     * operations.
     */
    PrivateKey privateKey;

    PrivateKeyOperations(byte[] cert, String label, PrivateKey privateKey) {
        super(cert, null, label);
        // Key state is 2 when a certificate is supplied and 5 when it is not.
        keyState = (cert != null) ? 2 : 5;
        this.privateKey = privateKey;
    }

    /**
     * Provider names tried in order after the store's own provider; null means there are none to
     * try.
     */
    String providers[];
    public PrivateKeyOperations(byte[] cert, String label, PrivateKey privateKey, String providers[]) {
        super(cert, null, label);
        keyState = (cert != null) ? 2 : 5;
        this.privateKey = privateKey;
        this.providers=providers;
    }

    /**
     * 
     * @param hash
     * @param offset
     * @param length
     * @return The generated signature
     */
    public byte[] generateSignature(byte[] hash, int offset, int length, int digestAlgorithm) {
        try {
            // The assignments inside this condition store the fetched key and alias, so later
            // calls skip the store lookup.
            if (privateKey != null || (store instanceof KeyProvider 
             && (privateKey = ((KeyProvider) store).getPrivateKey(keyHandle,
                     keyAlias = (String) store.aliasOf(this, true))) != null))
            {
                String signatureAlgoId;
                String digestAlgoId; 
                int flags = digestAlgorithm & 0xffff;
                // ix starts at -1 so the first pass uses the store's provider; the first increment
                // then selects providers[0].
                int ix = -1;
                String provider = store instanceof KeyProvider ? ((KeyProvider) store).providerName : null;
                // For key algorithm 0, the 0x1000000 flag is rejected and only DIGEST_SHA1 or no
                // digest flag is allowed. Each picks one name and has no fallback.
                if (keyAlgorithm == 0) {
                    if ((digestAlgorithm & 0x1000000) != 0) 
                        throw new SslLiteAlertException(SslLiteAlertException.CODE_L);
                    if (flags == DIGEST_SHA1) {
                        signatureAlgoId = decode("");
                        digestAlgoId = null;
                    } else if (flags != 0) {
                        throw new SslLiteAlertException(SslLiteAlertException.CODE_L);
                    } else {
                        signatureAlgoId = decode("");
                        digestAlgoId = null;
                    }
                } else if (flags != 0) {
                    // Allows only the low three bits, and allows the 0x1000000 flag only with
                    // DIGEST_MD5_SHA1.
                    if ((flags &~ 7) != 0
                     || (digestAlgorithm & 0x1000000) != 0 && flags != DIGEST_MD5_SHA1) 
                        throw new SslLiteAlertException(SslLiteAlertException.CODE_L);
                    digestAlgoId = null;
                    if (flags == DIGEST_SHA1) {
                        signatureAlgoId = decode("");
                    } else if (flags == DIGEST_MD5) {
                        signatureAlgoId = decode("");
                    } else if (flags == DIGEST_MD5_SHA1) {
                        // For DIGEST_MD5_SHA1, the input is first hashed with
                        // BinaryCodec.COMBINED, which replaces the buffer and resets offset and
                        // length, and a fallback name is set.
                        hash = BinaryCodec.hash(
                            BinaryCodec.COMBINED, 0, hash, offset, length, null, 0);
                        length = hash.length;
                        offset = 0;
                        signatureAlgoId = decode("");
                        digestAlgoId = decode("");
                    } else if (flags == DIGEST_EXTENDED) {
                        signatureAlgoId = decode("");
                    } else {
                        throw new SslLiteAlertException(SslLiteAlertException.CODE_L);
                    }
                } else {
                    // With a non-zero key algorithm and no digest flags, both a primary name and a
                    // fallback name are set.
                    signatureAlgoId = decode("");
                    digestAlgoId = decode("");
                }
                // Example: if the store provider is P and providers is {"A","B"}, the order is P,
                // A, B; after B, ix becomes 2, which equals nProviders, and the loop ends. If the
                // store provider is null, the first pass goes straight to A.
                int nProviders=(providers==null)?0:providers.length;
                while (true) {
                    if (provider != null) {
                        try {
                            java.security.Signature sig = 
                                java.security.Signature.getInstance(
                                    signatureAlgoId, provider);
                            sig.initSign(privateKey);
                            sig.update(hash, offset, length);
                            return sig.sign();
                        } catch (NoSuchAlgorithmException e) {
                            // fall back to the alternative algorithm once
                            if (digestAlgoId != null &&
                                digestAlgoId != signatureAlgoId)
                            {
                                // After this assignment both variables hold the same reference, so
                                // a second NoSuchAlgorithmException goes on to the next provider.
                                // Later providers also use the fallback name.
                                signatureAlgoId = digestAlgoId;
                                continue;
                            }
                        } catch (Throwable e) {
                            // try the next provider
                        }
                    }
                    ix++;
                    if (ix==nProviders) {
                        break;
                    }
                    provider=providers[ix];
                }
                throw new SslLiteAlertException(SslLiteAlertException.CODE_Q);
            }
        } catch (Exception e) {
        }
        // Reached when no private key can be obtained, or after the catch above has dropped an
        // Exception raised in the block.
        throw new SslLiteAlertException(SslLiteAlertException.CODE_L);
    }

    /**
     * Decryption with the private key; not available for key algorithm 0.
     * @param cipherAlgoId
     * @param cipherParameter
     * @param cipherText
     * @param cipherTextOffset
     * @param cipherTextLen
     * @return the decrypted data
     */
    byte[] decrypt(int cipherAlgoId, Object cipherParameter, 
        byte[] cipherText, int cipherTextOffset, int cipherTextLen) 
    {
        try {
            // Decryption is tried only for cipher algorithm 0 with a non-zero key algorithm. It
            // uses the same lazy key lookup as signing; any other case ends in CODE_L.
            if (cipherAlgoId == 0 && keyAlgorithm != 0 
             && (privateKey != null || (store instanceof KeyProvider 
                     && (privateKey = ((KeyProvider) store).getPrivateKey(keyHandle,
                             keyAlias = (String) store.aliasOf(this, true))) != null)))
            {
                String provider = store instanceof KeyProvider ? ((KeyProvider) store).providerName : null;
                // Same provider order as signing, but there is no fallback algorithm name.
                int ix = -1;
                int nProviders=(providers==null)?0:providers.length;
                while (true) {
                    if (provider != null) {
                        try {
                            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(
                                    decode(""), provider);
                            cipher.init(
                                javax.crypto.Cipher.DECRYPT_MODE, privateKey);
                            return cipher.doFinal(
                                cipherText, cipherTextOffset, cipherTextLen); 
                        } catch (Throwable e) {
                            // try the next provider
                        }
                    }
                    ix++;
                    if (ix==nProviders) {
                        break;
                    }
                    provider=providers[ix];
                }
                throw new SslLiteAlertException(SslLiteAlertException.CODE_Q);
            }
        } catch (Throwable e) {
        }
        throw new SslLiteAlertException(SslLiteAlertException.CODE_L);
    }

    // Decodes an obfuscated string literal.
    private static String decode(String s) {
        // Returns at once on zero-length input, because the do-while would otherwise read
        // chars[0].
        if (s.length() == 0) return s;
        char[] chars = s.toCharArray();
        int index = 0;
        do {
            int key;
            // Same position-based XOR as in NativeSignatureEngine, but with a different set of
            // five key values.
            switch (index % 5) {
                case 0:
                    key = 9;
                    break;
                case 1:
                    key = 15;
                    break;
                case 2:
                    key = 93;
                    break;
                case 3:
                    key = 34;
                    break;
                default:
                    key = 38;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < chars.length);
        return new String(chars);
    }
}
