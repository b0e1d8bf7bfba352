/*
 * Opens a stream on the stored file name and hands it with the password to the inherited load,
 * which takes the store's entries.
 */
package com.ibm.sslite;

import java.io.FileInputStream;
import java.io.IOException;

//=============================================================================
/**
 *  A password-protected key store (PKCS#12) read from a file.
 */
public class FileKeyStore extends KeyProvider
{
    private String fileName;

    public FileKeyStore( String fileName )
    {
        this.fileName = fileName;
    }

    public void open( String password ) throws IOException
    {
        FileInputStream in = new FileInputStream( fileName );
        try
        {
            load( in, password );
        }
        finally
        {
            // Runs whether load succeeds or throws, so the file is always released.
            in.close();
        }
    }
}
