package com.ibm.pkcs11;

/**
 * General information about a PKCS#11 library (CK_INFO).
 */
public class PKCS11Info
{
    private final int cryptokiVersion;
    private final String manufacturerID;
    private final int flags;
    private final String libraryDescription;
    private final int libraryVersion;

    /**
     * @param cryptokiVersion     the Cryptoki version, major byte then minor
     * @param manufacturerID      the library's manufacturer
     * @param flags               the library's flags
     * @param libraryDescription  the library's description
     * @param libraryVersion      the library version, major byte then minor
     */
    public PKCS11Info( int cryptokiVersion, String manufacturerID, int flags,
                       String libraryDescription, int libraryVersion )
    {
        this.cryptokiVersion = cryptokiVersion;
        this.manufacturerID = manufacturerID;
        this.flags = flags;
        this.libraryDescription = libraryDescription;
        this.libraryVersion = libraryVersion;
    }

    //=========================================================================
    //
    // java.lang.Object methods
    //
    //=========================================================================
    public String toString()
    {
        StringBuffer buffer = new StringBuffer( 128 );
        buffer.append( "Cryptoki " );
        buffer.append( PKCS11.versionString( cryptokiVersion ) );
        buffer.append( ", " );
        buffer.append( manufacturerID.trim() );
        buffer.append( ", " );
        buffer.append( libraryDescription.trim() );
        buffer.append( " " );
        buffer.append( PKCS11.versionString( libraryVersion ) );
        buffer.append( ", flags " );
        buffer.append( PKCS11.flagsToString( flags, new int[ 0 ],
                                             new String[ 0 ], "|" ) );
        return buffer.toString();
    }
}
