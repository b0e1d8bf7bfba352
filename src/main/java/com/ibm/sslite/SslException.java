package com.ibm.sslite;

import java.io.IOException;
import java.net.InetAddress;

/**
* Public/checked SSL exception.  Carries a reason code, an alert
* code and the underlying exception, if any.
*
* @see SslSocket
*/

public class SslException
extends IOException
{

    // reason codes, stored in the reason field

    public static final int ERROR_CODE_1 = 1;
    public static final int ERROR_CODE_2 = 2;
    public static final int ERROR_CODE_3 = 3;
    public static final int ERROR_CODE_4 = 4;

    public static final int ERROR_CODE_10 = 10;

    public static final int ERROR_CODE_20 = 20;
    public static final int ERROR_CODE_21 = 21;
    public static final int ERROR_CODE_22 = 22;
    public static final int ERROR_CODE_30 = 30;
    public static final int ERROR_CODE_40 = 40;
    public static final int ERROR_CODE_41 = 41;
    public static final int ERROR_CODE_42 = 42;
    public static final int ERROR_CODE_43 = 43;
    public static final int ERROR_CODE_44 = 44;
    public static final int ERROR_CODE_45 = 45;
    public static final int ERROR_CODE_46 = 46;
    public static final int ERROR_CODE_47 = 47;
    public static final int ERROR_CODE_48 = 48;
    public static final int ERROR_CODE_49 = 49;
    public static final int ERROR_CODE_50 = 50;
    public static final int ERROR_CODE_51 = 51;
    public static final int ERROR_CODE_60 = 60;
    public static final int ERROR_CODE_70 = 70;
    public static final int ERROR_CODE_71 = 71;
    public static final int ERROR_CODE_80 = 80;
    public static final int ERROR_CODE_90 = 90;


   /**
    * Error code ... one of the ERROR_CODE_n defined above
    */
    public int reason;

   /**
    * Alert code.
    */
    public int alert;


   /**
    * Underlying exception, if any.
    */
    public Exception exception;

   /**
    * Application-supplied correlator, if any.
    */
    public Object correlator;


   /**
    * The peer that failed.
    */
    public InetAddress peer;


    public SslException () { }

    SslException (int reason, int alert, Exception e)
    {
        this.reason = reason;
	this.alert = alert;
	this.exception = e;
    }


   /**
    * Returns this exception as a printable string.
    */
    public String getMessage ()
    {
	return xorDecode("") + reason 
	    + xorDecode("") + alert
	    + xorDecode("") + exception;
    }

   /*
    * Decodes a string literal kept XOR-scrambled in the class file.
    */
	private static String xorDecode(String str) {
		char[] cs = str.toCharArray();
		for (int i = 0; i < cs.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 12;
					break;
				case 1:
					key = 17;
					break;
				case 2:
					key = 46;
					break;
				case 3:
					key = 8;
					break;
				default:
					key = 70;
					break;
			}
			cs[i] = (char) (cs[i] ^ key);
		}
		return new String(cs);
	}
}
