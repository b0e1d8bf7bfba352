/*
 * Unchecked exception carrying an integer reason code, with named codes that all have the top bit
 * set; its message shows the code as unsigned hexadecimal.
 */
package com.ibm.sslite;

public class SslLiteException extends RuntimeException
{
    public static final int CODE_A = 0x80000015;
    public static final int CODE_B = 0x80000001;
    public static final int CODE_C = 0x80000002;
    public static final int CODE_D = 0x80000003;
    public static final int CODE_E = 0x80000008;
    public static final int CODE_F = 0x80000005;
    public static final int CODE_G = 0x80000016;
    public static final int CODE_H = 0x80000017;
    public static final int CODE_I = 0x8000000C;
    public static final int CODE_J = 0x80000018;
    public static final int CODE_K = 0x80000019;
    /**
     * Public and mutable; subclasses such as SslLiteAlertException use it for their own codes. It
     * is 0 when the no-argument constructor is used.
     */
    public int reason;

    public SslLiteException()
    {
    }

    public SslLiteException( int reason )
    {
        this.reason = reason;
    }

    public String getMessage()
    {
        // Masking with 0xffffffffL widens the code as unsigned, so CODE_A (0x80000015) prints as
        // "80000015" instead of the "-7fffffeb" that Integer.toString(reason, 16) would give.
        return new StringBuffer().append( decodeString2( "" ) ).append( Long.toString( reason & 0xffffffffL, 16 ) ).toString();
    }

    /**
     * XORs each character with one of five constants chosen by its index modulo 5; empty input is
     * returned unchanged.
     */
    private static String decodeString2(String in_str)
    {
        if (in_str.length() == 0) return in_str;
        char[] in_array = in_str.toCharArray();
        finish:
        {
            int i = 0, array_len = in_array.length;
            // The first character is decoded before the end check
            boolean checkEnd = array_len > 1;
            do
            {
                if (checkEnd && i >= array_len)
                    break finish;
                checkEnd = true;
                switch (i % 5)
                {
                    case 0:
                        in_array[i] = (char)(in_array[i] ^ 0x52);
                        break;

                    case 1:
                        in_array[i] = (char)(in_array[i] ^ 0x38);
                        break;

                    case 2:
                        in_array[i] = (char)(in_array[i] ^ 0x6c);
                        break;

                    case 3:
                        in_array[i] = (char)(in_array[i] ^ 0x7f);
                        break;

                    default:
                        in_array[i] = (char)(in_array[i] ^ 0x73);
                        break;
                }
                i++;
            } while (array_len != 0);
        }
        return new String(in_array);
    }
}
