/*
 * Exposes native routines for certificate stores, key pairs, signing, random data and providers as
 * static methods, and records in loadFailed whether the native support could be set up. The static
 * initializer runs once when the class is initialized, before any of these methods can be called.
 * Callers should check loadFailed first, because calling a native method that has no linked
 * implementation throws UnsatisfiedLinkError.
 */
package com.ibm.sslite;

//=============================================================================
//
//  CLASS MSCAPI
//
//=============================================================================
public class MSCAPI
{
    // True if the native support could not be set up.
    public static final boolean loadFailed;
    private static final String EMPTY_STRING = "";

    //=========================================================================
    //
    //  Static initializer
    //
    //=========================================================================
    static
    {
        // Collected in a local first, because the static final field must be assigned exactly
        // once, after every path through the try has finished.
        boolean failed = false;

        try
        {
            // Look for either of two classes; the native library is loaded
            // only if neither of them can be found.

            Class dllClass = null;

            // If the first lookup fails for any reason, including a class initialization error,
            // the second name is tried; if the second also fails, dllClass stays null.
            try
            {
                dllClass = Class.forName( decodeString( "" ) );
            }
            catch ( Throwable t )
            {
                try
                {
                    dllClass = Class.forName( decodeString( "" ) );
                }
                catch ( Throwable tt )
                {
                    // just ignore it
                }
            }

            // The native library is loaded here only when neither class is found. If either class
            // is found, nothing is loaded and loadFailed stays false.
            if ( dllClass == null )
                System.loadLibrary( decodeString( "" ) );
        }
        catch ( Throwable t )
        {
            // Catches Throwable, so an UnsatisfiedLinkError or SecurityException from loadLibrary
            // ends here instead of aborting class initialization.
            failed = true;
        }

        loadFailed = failed;
    }

    /**
     * Every native method is static and declared to throw Exception, so callers must handle
     * failures from the native side as checked exceptions.
     */
    public static native byte[] queryCerts( int maxCount )
    throws Exception;

    public static native byte[] queryKeyPairs()
    throws Exception;

    public static native byte[] sign( String certData, String providerName,
                                      int signType, byte[] data,
                                      int offset, int length )
    throws    Exception;

    public static native byte[] verifyAndSign( String certData,
            String providerName,
            int signType, byte[] data,
            int offset, int length,
            byte[] signature )
    throws    Exception;

    public static native byte[] getPrivateKey( String serialNumber,
            String storeName,
            int mapKey, byte[] oid )
    throws    Exception;

    public static native byte[] addCertToStore( byte[] certData,
            String storeName,
            String friendlyName,
            int addMethod,
            String keyContainerName,
            int dwKeySpec ) throws    Exception;
    public static native void importKeyPair( String containerName,
            String providerName, int dwFlags, byte[] modulus, int addMethod,
            int dwKeySpecMode, byte[] prime1, byte[] prime2, byte[] prime1e,
            byte[] prime2e, byte[] coeff, byte[] privateExponent )
    throws    Exception;
    public static native void importKeyPairPwd( String containerName,
            String providerName, int dwFlags, byte[] modulus, int addMethod,
            int dwKeySpecMode, byte[] prime1, byte[] prime2, byte[] prime1e,
            byte[] prime2e, byte[] coeff, byte[] privateExponent,
            byte[] password )
    throws    Exception;

    public static native void deleteCertFromStore( byte[] certData,
            byte[] providerName, int dwKeySpec )
    throws    Exception;

    public static native void deleteKeyPair( String containerName, String providerName )
    throws    Exception;

    public static native byte[] generateKeyPair( String containerName,
            String providerName, int keyType, int keyLength )
    throws    Exception;

    public static native void setFriendlyName( String certData,
            byte[] friendlyName, byte[] storeName, int deleteCert )
    throws    Exception;

    public static native void setFlags( byte[] certData, byte[] storeName,
                                        byte[] oid, int value )
    throws    Exception;

    public static native byte[] queryProviders()
    throws    Exception;

    public static native byte[] generateRandom( String csp, int length )
    throws    Exception;

    public static native int getDLLVersion()
    throws    Exception;


    
    /**
     * XORs each character with one of five constants chosen by its index modulo 5 and returns the
     * result as a new string; empty input is returned unchanged. Each character is processed
     * exactly once, and the loop leaves only through break finish once i reaches the length.
     */
    private static String decodeString(String in_str) {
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
                        in_array[i] = (char)(in_array[i] ^ 0x50);
                        break;

                    case 1: 
                        in_array[i] = (char)(in_array[i] ^ 0x3a);
                        break;

                    case 2:
                        in_array[i] = (char)(in_array[i] ^ 0x01);
                        break;

                    case 3:
                        in_array[i] = (char)(in_array[i] ^ 0x3a);
                        break;

                    default: 
                        in_array[i] = (char)(in_array[i] ^ 0x54); 
                        break;
                }
                i++; 
            } while (array_len != 0); 
        }
        return new String(in_array);
    }
}
