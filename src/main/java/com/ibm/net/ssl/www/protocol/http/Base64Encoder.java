/*
 * Supplies BlockEncoder with the Base64 sizes and the per-atom encoding: each group of up to three
 * bytes becomes four characters, and '=' pads a short final group.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.io.IOException;
import java.io.OutputStream;

/** Base64 (RFC 2045): three bytes to four characters, 57 bytes a line. */
class Base64Encoder extends BlockEncoder
{
  private static final char[] ALPHABET =
    "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

  protected int getBytesPerAtom()
  {
    return 3;
  }

  protected int getBytesPerLine()
  {
    return 57;
  }

  protected void encodeAtom(OutputStream out, byte[] data, int offset, int length)
    throws IOException
  {
    // Masking with 0xff turns signed bytes into 0..255, so the shifts below carry no sign bits.
    int a = data[offset] & 0xff;
    int b = (length > 1) ? (data[offset + 1] & 0xff) : 0;
    int c = (length > 2) ? (data[offset + 2] & 0xff) : 0;
    // Example: the single byte 0x4D gives a = 77. 77 >>> 2 = 19 gives 'T', and (77 << 4) & 0x3f =
    // 16 gives 'Q'. Two '=' follow, making "TQ==".
    out.write(ALPHABET[a >>> 2]);
    out.write(ALPHABET[((a << 4) | (b >>> 4)) & 0x3f]);
    out.write((length > 1) ? ALPHABET[((b << 2) | (c >>> 6)) & 0x3f] : '=');
    out.write((length > 2) ? ALPHABET[c & 0x3f] : '=');
  }
}
