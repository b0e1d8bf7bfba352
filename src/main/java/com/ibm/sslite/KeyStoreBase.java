package com.ibm.sslite;

import java.util.Arrays;
import java.util.Vector;

//=============================================================================
/**
 *  A store of certificate entries, some with their private keys: the
 *  source from which a connection takes its key and against which it
 *  checks a peer's chain.
 */
public class KeyStoreBase
{
    int count;
    SslEngineBase[] records = new SslEngineBase[ 8 ];

    //=========================================================================
    //
    //  Entries
    //
    //=========================================================================
    /**
     * Makes an entry of this store from a certificate entry.
     *
     * @param certEntry  the certificate and, optionally, its key
     * @param name       the alias of the entry, or null
     */
    public ProtocolRecord createEntry( SslEngineBase certEntry, String name )
    {
        ProtocolRecord entry = new ProtocolRecord(
            certEntry.encoded, certEntry.keyBytes, name );
        entry.store = this;
        return entry;
    }

    /**
     * Adds an entry; a mark of 1 trusts its certificate.
     */
    public synchronized void addEntry( SslEngineBase entry, int mark )
    {
        if ( count == records.length )
        {
            SslEngineBase[] grown = new SslEngineBase[ count * 2 ];
            System.arraycopy( records, 0, grown, 0, count );
            records = grown;
        }
        entry.mark = mark;
        records[ count++ ] = entry;
    }

    /**
     * Gives a key to the entry that holds its certificate.
     *
     * @param persistent  true if serialize() is to keep the key
     */
    public synchronized void addKey( KeyEntry key, boolean persistent )
    {
        for ( int i = 0; i < count; i++ )
        {
            if ( Arrays.equals( records[ i ].encoded, key.certificate ) )
            {
                key.persistent = persistent;
                records[ i ].keyBytes = key.keyBytes;
                records[ i ].keys.addElement( key );
                return;
            }
        }
        throw new SslLiteAlertException( SslLiteAlertException.CODE_L );
    }

    /**
     * Returns the alias of the entry holding the same certificate as the
     * given entry, or null.
     *
     * @param withKey  true to consider only entries that hold a key
     */
    public synchronized Object aliasOf( Object entry, boolean withKey )
    {
        for ( int i = 0; i < count; i++ )
        {
            if ( Arrays.equals( records[ i ].encoded,
                                ((SslEngineBase) entry).encoded ) &&
                    ( !withKey || hasKey( records[ i ] ) ) )
                return records[ i ].label;
        }
        return null;
    }

    //=========================================================================
    //
    //  Key source
    //
    //=========================================================================
    /**
     * Generates random bytes for the handshake.
     *
     * @return null: the store has no random source of its own
     */
    public byte[] randomBytes( int length )
    {
        return null;
    }

    /**
     * Chooses a chain whose leaf holds a key of the given type (1 for RSA)
     * and which one of the given issuers signed.
     *
     * @param distinguishedNames  DER names, each after a two-byte length,
     *                            or null to accept any issuer
     */
    public SslEngineBase[] chooseAliases( byte[] distinguishedNames,
            int index, int length, int keyType, boolean serverDecision )
    {
        Vector issuers = null;
        if ( distinguishedNames != null )
        {
            issuers = new Vector();
            for ( int i = index; i + 2 <= index + length; )
            {
                int size = ((distinguishedNames[ i ] & 0xff) << 8) |
                           (distinguishedNames[ i + 1 ] & 0xff);
                byte[] name = new byte[ size ];
                System.arraycopy( distinguishedNames, i + 2, name, 0, size );
                issuers.addElement( name );
                i += 2 + size;
            }
        }
        SslEngineBase chain = choose( keyType, issuers );
        return chain == null ? null : new SslEngineBase[] { chain };
    }

    /**
     * Chooses a chain whose leaf holds a key of the given type (1 for RSA).
     */
    public SslEngineBase chooseAlias( int keyType, boolean isDHKey2KeyEnc,
                                      boolean serverDecision )
    {
        return choose( keyType, null );
    }

    /**
     * @return true if the chain ends at a trusted entry of this store
     */
    public synchronized boolean verifyChain( SslEngineBase chain,
                                             boolean serverChain )
    {
        for ( SslEngineBase c = chain; c != null; c = c.next() )
        {
            for ( int i = 0; i < count; i++ )
            {
                if ( records[ i ].mark != 1 )
                    continue;
                if ( Arrays.equals( records[ i ].encoded, c.encoded ) )
                    return true;
                if ( c.next() == null && c.namesIssuer( records[ i ] ) &&
                        c.signedBy( records[ i ] ) )
                    return true;
            }
        }
        return false;
    }

    /**
     * @return the subject names of the trusted entries, each DER name
     *         after a two-byte length
     */
    public synchronized byte[] encodeAcceptedIssuers()
    {
        Vector names = new Vector();
        for ( int i = 0; i < count; i++ )
        {
            if ( records[ i ].mark == 1 )
                names.addElement( records[ i ].certificate()
                    .getSubjectX500Principal().getEncoded() );
        }
        return encodeNames( names );
    }

    static byte[] encodeNames( Vector names )
    {
        int length = 0;
        for ( int i = 0; i < names.size(); i++ )
            length += 2 + ((byte[]) names.elementAt( i )).length;

        byte[] result = new byte[ length ];
        int offset = 0;
        for ( int i = 0; i < names.size(); i++ )
        {
            byte[] name = (byte[]) names.elementAt( i );
            result[ offset++ ] = (byte) (name.length >> 8);
            result[ offset++ ] = (byte) name.length;
            System.arraycopy( name, 0, result, offset, name.length );
            offset += name.length;
        }
        return result;
    }

    //=========================================================================
    //
    //  Internal
    //
    //=========================================================================
    private synchronized SslEngineBase choose( int keyType, Vector issuers )
    {
        for ( int i = 0; i < count; i++ )
        {
            SslEngineBase leaf = records[ i ];
            if ( !hasKey( leaf ) || "RSA".equals( leaf.certificate()
                    .getPublicKey().getAlgorithm() ) != ( keyType == 1 ) )
                continue;
            if ( issuers == null )
                return leaf;
            for ( SslEngineBase c = leaf; c != null; c = c.next() )
            {
                byte[] issuer = c.certificate().getIssuerX500Principal()
                                 .getEncoded();
                for ( int j = 0; j < issuers.size(); j++ )
                {
                    if ( Arrays.equals( issuer,
                                        (byte[]) issuers.elementAt( j ) ) )
                        return leaf;
                }
            }
        }
        return null;
    }

    private static boolean hasKey( SslEngineBase entry )
    {
        return entry.keyBytes != null ||
               entry instanceof PrivateKeyOperations;
    }
}
