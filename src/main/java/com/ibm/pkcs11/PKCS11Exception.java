package com.ibm.pkcs11;

/**
 * Thrown when a PKCS#11 call fails.
 */
public class PKCS11Exception extends Exception
{
    public PKCS11Exception( String message )
    {
        super( message );
    }
}
