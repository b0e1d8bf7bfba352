/*
 * Builds the base64 tokens of a client NTLM exchange. getAuthHeader is called first with null to
 * get the 32-byte negotiate message, then with the server's base64 challenge. answer parses that
 * challenge and derives the NTLMv2 responses from the stored user name, password and domain. The
 * private helpers write and read little-endian fields, lay out security buffers and compute MD4
 * and HMAC-MD5, while the shared SecureRandom supplies a fresh client challenge for each answer.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.MD4Digest;

/**
 * The client side of one NTLM exchange: the negotiate (type 1) message, then
 * the NTLMv2 answer (type 3) to the server's challenge (type 2).
 */
class NTLMAuthSequence {

    /* unicode, OEM, request target, NTLM, always sign, extended session security */
    private static final int FLAGS = 0x00088207;

    private static final byte[] SIGNATURE = {'N', 'T', 'L', 'M', 'S', 'S', 'P', 0};

    private static SecureRandom random = new SecureRandom();

    private String userName;
    private String password;
    private String domain;

    /**
     * Null credentials become empty strings, so unicode and toUpperCase in answer never see null.
     */
    NTLMAuthSequence(String userName, String password, String domain) {
        this.userName = (userName == null) ? "" : userName;
        this.password = (password == null) ? "" : password;
        this.domain = (domain == null) ? "" : domain;
    }

    /**
     * Gives the base64 token to send: the negotiate message when challenge is
     * null, else the answer to the base64 challenge.
     */
    String getAuthHeader(String challenge) throws IOException {
        byte[] msg;
        if (challenge == null) {
            // Bytes 16 to 31 stay zero, so the domain and workstation buffers of the negotiate
            // message are empty.
            msg = new byte[32];
            System.arraycopy(SIGNATURE, 0, msg, 0, 8);
            putInt(msg, 8, 1);
            putInt(msg, 12, FLAGS);
        } else {
            byte[] c;
            try {
                // The MIME decoder skips line breaks and other characters outside the base64
                // alphabet, and trim drops surrounding white space.
                c = Base64.getMimeDecoder().decode(challenge.trim());
            } catch (IllegalArgumentException e) {
                throw new IOException("Bad NTLM challenge");
            }
            // A challenge needs its 32-byte header and message type 2 at byte 8, checked before
            // answer reads fixed offsets from it.
            if (c.length < 32 || c[8] != 2)
                throw new IOException("Bad NTLM challenge");
            try {
                msg = answer(c);
            } catch (GeneralSecurityException e) {
                throw new IOException(e.toString());
            }
        }
        return Base64.getEncoder().encodeToString(msg);
    }

    private byte[] answer(byte[] c) throws GeneralSecurityException {
        // The server's 8-byte challenge sits at bytes 24 to 31.
        byte[] serverChallenge = slice(c, 24, 8);
        byte[] targetInfo = new byte[0];
        // Target info is taken only when the message reaches its buffer field: a 16-bit length at
        // 40 and a 32-bit offset at 44. A buffer reaching past the message end leaves it empty.
        if (c.length >= 48) {
            int len = (c[40] & 0xff) | (c[41] & 0xff) << 8;
            int off = getInt(c, 44);
            if (off >= 0 && off + len <= c.length)
                targetInfo = slice(c, off, len);
        }
        byte[] clientChallenge = new byte[8];
        random.nextBytes(clientChallenge);

        // The NT hash is MD4 of the UTF-16LE password, and the key is HMAC-MD5 under that hash of
        // the upper-cased user name followed by the domain as given.
        byte[] ntHash = md4(unicode(password));
        byte[] key = hmac(ntHash, unicode(userName.toUpperCase() + domain));

        /* the NTLMv2 blob: version, time since 1601 in tenths of microseconds, client challenge, target info */
        byte[] blob = new byte[28 + targetInfo.length + 4];
        blob[0] = 1;
        blob[1] = 1;
        long time = (System.currentTimeMillis() + 11644473600000L) * 10000L;
        // Written lowest byte first into blob bytes 8 to 15; bytes 2 to 7, 24 to 27 and the last
        // four stay zero.
        for (int i = 0; i < 8; i++)
            blob[8 + i] = (byte) (time >>> (8 * i));
        System.arraycopy(clientChallenge, 0, blob, 16, 8);
        System.arraycopy(targetInfo, 0, blob, 28, targetInfo.length);

        // The NT response is the HMAC of server challenge plus blob, followed by the blob; the LM
        // response is the 16-byte HMAC of both challenges plus the client challenge, 24 bytes in
        // all.
        byte[] nt = concat(hmac(key, concat(serverChallenge, blob)), blob);
        byte[] lm = concat(hmac(key, concat(serverChallenge, clientChallenge)), clientChallenge);
        byte[] dom = unicode(domain);
        byte[] user = unicode(userName);

        // A 64-byte header holds the signature, type 3, six 8-byte security buffers from 12 to 59
        // and the flags at 60; lm data starts at 64, so nt starts at 88, then domain and user.
        byte[] msg = new byte[64 + lm.length + nt.length + dom.length + user.length];
        System.arraycopy(SIGNATURE, 0, msg, 0, 8);
        putInt(msg, 8, 3);
        int off = 64;
        off = putBuffer(msg, 12, off, lm);
        off = putBuffer(msg, 20, off, nt);
        off = putBuffer(msg, 28, off, dom);
        off = putBuffer(msg, 36, off, user);
        off = putBuffer(msg, 44, off, new byte[0]);   /* workstation */
        off = putBuffer(msg, 52, off, new byte[0]);   /* session key */
        putInt(msg, 60, FLAGS);
        return msg;
    }

    /* writes a security buffer header at pos and its data at off; gives the next offset */
    private static int putBuffer(byte[] msg, int pos, int off, byte[] data) {
        // The 16-bit little-endian length is written twice, then the 32-bit offset; for 24 bytes
        // at offset 64 the header reads 18 00 18 00 40 00 00 00 and 88 is returned.
        msg[pos] = (byte) data.length;
        msg[pos + 1] = (byte) (data.length >>> 8);
        msg[pos + 2] = msg[pos];
        msg[pos + 3] = msg[pos + 1];
        putInt(msg, pos + 4, off);
        System.arraycopy(data, 0, msg, off, data.length);
        return off + data.length;
    }

    private static void putInt(byte[] b, int pos, int v) {
        for (int i = 0; i < 4; i++)
            b[pos + i] = (byte) (v >>> (8 * i));
    }

    private static int getInt(byte[] b, int pos) {
        return (b[pos] & 0xff) | (b[pos + 1] & 0xff) << 8 | (b[pos + 2] & 0xff) << 16 | (b[pos + 3] & 0xff) << 24;
    }

    private static byte[] slice(byte[] b, int off, int len) {
        byte[] r = new byte[len];
        System.arraycopy(b, off, r, 0, len);
        return r;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /**
     * Low byte then high byte of each char, so "A" becomes 41 00.
     */
    private static byte[] unicode(String s) {
        byte[] r = new byte[s.length() * 2];
        for (int i = 0; i < s.length(); i++) {
            r[2 * i] = (byte) s.charAt(i);
            r[2 * i + 1] = (byte) (s.charAt(i) >>> 8);
        }
        return r;
    }

    /**
     * The digest is 16 bytes, used as the HMAC key in answer.
     */
    private static byte[] md4(byte[] data) {
        MD4Digest md = new MD4Digest();
        md.update(data, 0, data.length);
        byte[] r = new byte[md.getDigestSize()];
        md.doFinal(r, 0);
        return r;
    }

    private static byte[] hmac(byte[] key, byte[] data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacMD5");
        mac.init(new SecretKeySpec(key, "HmacMD5"));
        return mac.doFinal(data);
    }
}
