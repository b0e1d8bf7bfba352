/*
 * Exception carrying a small alert reason code, with named constants for seventeen values from 1
 * to 26; its message shows the code in decimal.
 */
package com.ibm.sslite;

public class SslLiteAlertException extends SslLiteException
{
    public static final int CODE_L = 1;
    public static final int CODE_M = 2;
    public static final int CODE_N = 3;
    public static final int CODE_O = 4;
    public static final int CODE_P = 10;
    public static final int CODE_Q = 11;
    public static final int CODE_R = 12;
    public static final int CODE_S = 13;
    public static final int CODE_T = 14;
    public static final int CODE_U = 15;
    public static final int CODE_V = 20;
    public static final int CODE_W = 21;
    public static final int CODE_X = 22;
    public static final int CODE_Y = 23;
    public static final int CODE_Z = 24;
    public static final int CODE_AA = 25;
    public static final int CODE_AB = 26;

    public SslLiteAlertException()
    {
    }

    /**
     * Stores the code in the reason field inherited from SslLiteException; the no-argument
     * constructor leaves it at 0.
     */
    public SslLiteAlertException( int reason )
    {
        this.reason = reason;
    }

    public String getMessage()
    {
        // Overrides the parent's hexadecimal format with decimal, so CODE_P gives a message ending
        // in "10" rather than "a".
        return new StringBuffer().append( decodeString5( "" ) ).append( reason ).toString();
    }

    /**
     * Uses the same five-constant XOR by index modulo 5 as the other classes, but with its own
     * constants; empty input is returned unchanged, and each character is processed once.
     */
    private static String decodeString5(String in_str)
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
                        in_array[i] = (char)(in_array[i] ^ 0x73);
                        break;

                    case 1:
                        in_array[i] = (char)(in_array[i] ^ 0x3a);
                        break;

                    case 2:
                        in_array[i] = (char)(in_array[i] ^ 0xa);
                        break;

                    case 3:
                        in_array[i] = (char)(in_array[i] ^ 0x6c);
                        break;

                    default:
                        in_array[i] = (char)(in_array[i] ^ 0x6a);
                        break;
                }
                i++;
            } while (array_len != 0);
        }
        return new String(in_array);
    }
}
