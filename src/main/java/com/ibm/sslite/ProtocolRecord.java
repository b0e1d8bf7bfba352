package com.ibm.sslite;

//=============================================================================
/**
 *  A certificate entry that can carry out operations with its key, and the
 *  object a connection reports as the protection of its records in one
 *  direction.
 */
public class ProtocolRecord extends SslEngineBase
{
    /** Digest selectors of generateSignature: bits of the low 16 bits. */
    public static final int DIGEST_MD5 = 1;
    public static final int DIGEST_SHA1 = 2;
    public static final int DIGEST_MD5_SHA1 = DIGEST_MD5 | DIGEST_SHA1;
    public static final int DIGEST_EXTENDED = 4;

    /** 2 when the entry has its certificate, 5 when it has only a key. */
    int keyState;

    /** The store that holds the key, its handle there, and its alias. */
    KeyStoreBase store;
    Object keyHandle;
    String keyAlias;

    /** 1 for an RSA key, 0 for a key that can only sign. */
    int keyAlgorithm;

    private int sessions;

    //=========================================================================
    //
    //  Constructors
    //
    //=========================================================================
    ProtocolRecord( byte[] cert, byte[] pkcs8Key, String label )
    {
        super( cert, pkcs8Key, label );
        keyState = (cert != null) ? 2 : 5;
        keyAlgorithm = (cert != null && "RSA".equals(
            certificate().getPublicKey().getAlgorithm() )) ? 1 : 0;
    }

    ProtocolRecord( byte[] cert, String label )
    {
        this( cert, null, label );
    }

    /**
     * A key entry without a certificate, named by the codec of its store.
     */
    ProtocolRecord( BinaryCodec codec, byte[] pkcs8Key, String label )
    {
        this( (byte[]) null, pkcs8Key, label );
    }

    //=========================================================================
    //
    //  Key sessions
    //
    //=========================================================================
    /**
     * Opens a session with this entry's key, for reading (verifying or
     * decrypting) or writing, encrypting or signing.
     *
     * @param keyEntry  the key to use, or null for the entry's own
     * @return the number of sessions opened on this entry
     */
    public synchronized int openSession( KeyEntry keyEntry, boolean forRead,
                                         boolean forEnc )
    {
        if ( keyEntry != null )
            keyBytes = keyEntry.keyBytes;
        return ++sessions;
    }
}
