/*
 * Stand-in for the JDK vendor's com.ibm.misc.HexDumpEncoder, which cannot
 * be had here: writes a hex dump of a stream, sixteen bytes a line, each
 * line its offset, the bytes in hexadecimal and the printable ones as text.
 */
package com.ibm.misc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class HexDumpEncoder {

    private static final int BYTES_PER_LINE = 16;

    public void encodeBuffer(InputStream in, OutputStream out)
            throws IOException {
        byte[] line = new byte[BYTES_PER_LINE];
        int offset = 0;
        int n;
        while ((n = in.read(line)) > 0) {
            StringBuffer text = new StringBuffer(hex(offset, 4)).append(": ");
            for (int i = 0; i < BYTES_PER_LINE; i++) {
                text.append(i < n ? hex(line[i] & 0xff, 2) + " " : "   ");
            }
            text.append(' ');
            for (int i = 0; i < n; i++) {
                char c = (char) (line[i] & 0xff);
                text.append(c >= ' ' && c < 0x7f ? c : '.');
            }
            out.write(text.append('\n').toString().getBytes("US-ASCII"));
            offset += n;
        }
    }

    private static String hex(int value, int digits) {
        String s = Integer.toHexString(value);
        while (s.length() < digits) {
            s = "0" + s;
        }
        return s;
    }
}
