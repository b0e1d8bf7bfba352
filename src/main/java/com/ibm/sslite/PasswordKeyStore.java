package com.ibm.sslite;

import java.io.ByteArrayInputStream;
import java.io.IOException;

//=============================================================================
/**
 *  A password-protected key store (PKCS#12) read from a byte array.
 */
public class PasswordKeyStore extends KeyProvider
{
    public void loadEntries( byte[] data, String password ) throws IOException
    {
        load( new ByteArrayInputStream( data ), password );
    }
}
