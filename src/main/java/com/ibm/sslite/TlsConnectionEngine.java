/*
 * Runs the TLS side of an SslSocket on an SSLEngine made from the default SSLContext's provider,
 * with this class's own key manager, trust manager and random source plugged into it. The
 * constructor builds the engine, puts it under an SslLiteConnection and handshakes at once, and
 * apply handshakes again. During a handshake the engine calls back into Keys, which picks a chain
 * from the parameters' key sources and adapters and hands it out by index. It also calls Trust,
 * which passes the peer chain to check(). The per-handshake flags keyExchangeChecked and refused
 * carry what those callbacks found back to handshake(), which then asks the remaining callbacks
 * and records the session.
 */
package com.ibm.sslite;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Vector;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.security.auth.x500.X500Principal;

//=============================================================================
/**
 *  The engine of an SSL/TLS socket.  The platform's SSLEngine (that of the
 *  provider of its default SSLContext, whatever providers come first) speaks the
 *  protocol; it takes its key from the parameters' key sources, its
 *  randomness from theirs where they have one, and asks the parameters
 *  (validators, adapters and callbacks) about the peer.  The handshake runs
 *  when the engine is made, and again when new parameters are applied.
 */
final class TlsConnectionEngine extends ConnectionEngine
{
    /**
     * TLS alert descriptions: 40 is handshake_failure, reported for any failure; 42 is
     * bad_certificate, reported when refused is set.
     */
    private static final int ALERT_HANDSHAKE_FAILURE = 40;
    private static final int ALERT_BAD_CERTIFICATE = 42;

    /**
     * True on the server side; otherwise the engine runs in client mode, and check() tells
     * trustPeer the chain is a server's.
     */
    private final boolean serverKind;
    private final SSLEngine engine;
    /**
     * Leaf certificates handed to the engine so far. An alias is the decimal index of its entry,
     * so the first chosen leaf is alias "0". Entries are only ever added.
     */
    private final Vector chosen = new Vector();
    /**
     * Reset at the start of each handshake. keyExchangeChecked stops verifyKeyExchange being asked
     * twice when check() ran first, and refused selects alert 42 over 40.
     */
    private boolean keyExchangeChecked, refused;

    TlsConnectionEngine( SslSocket socket, boolean serverKind,
                         SslLiteParams params, boolean closeSocket )
    throws IOException
    {
        super( socket, params, closeSocket );
        this.serverKind = serverKind;
        try
        {
            // Same provider as the default SSLContext but a fresh context, so the key, trust and
            // random managers below serve only this engine.
            SSLContext context = SSLContext.getInstance(
                "TLS", SslLiteParams.platform().getProvider() );
            context.init( new KeyManager[] { new Keys() },
                          new TrustManager[] { new Trust() },
                          new SourceRandom() );
            // The peer's numeric address string and port are given to the engine as its peer
            // hints; no handshake starts here.
            engine = context.createSSLEngine(
                socket.getInetAddress().getHostAddress(), socket.getPort() );
        }
        catch ( GeneralSecurityException e )
        {
            // Any failure to obtain or initialise the context surfaces as an SslException with
            // handshake_failure.
            throw new SslException( SslException.ERROR_CODE_1,
                                    ALERT_HANDSHAKE_FAILURE, e );
        }
        // Client or server mode has to be set before the first handshake, which starts in
        // handshake() below.
        engine.setUseClientMode( !serverKind );
        // connection has to be set before handshake(), which drives the engine through it.
        connection = new SslLiteConnection( this, engine );
        handshake();
    }

    /**
     * Takes the new parameters and handshakes again with them.
     */
    void apply( SslLiteParams params ) throws IOException
    {
        // handshake() reads params again, so the new want-client-auth and cipher settings take
        // effect in this handshake.
        super.apply( params );
        handshake();
    }

    //=========================================================================
    //
    //  Handshake
    //
    //=========================================================================
    private void handshake() throws IOException
    {
        // 1 while a handshake runs; it becomes 2 only after every check below passes, so a failed
        // handshake leaves it at 1.
        state = 1;
        keyExchangeChecked = refused = false;
        // Want, not need: a client may answer without a certificate, which is why the
        // checkTrustedRoot test below exists.
        engine.setWantClientAuth( params.requestClientAuth );
        // An empty list leaves the engine's suites as they were, so after apply the suites of an
        // earlier handshake stay enabled.
        if ( params.cipherSuites.length > 0 )
            engine.setEnabledCipherSuites( params.cipherSuites );
        try
        {
            // Returns once the engine has finished. By then the Keys and Trust callbacks have run,
            // and refused may be set.
            connection.handshake();

            SSLSession session = engine.getSession();
            HandshakeMessage op = new HandshakeMessage( session );
            Object correlator = socket.correlator;
            // The checks run in order and stop at the first refusal. verifyKeyExchange is asked
            // only if check() did not ask it already, as when no peer chain arrived. Then a server
            // that asked for a client certificate and got none refuses if checkTrustedRoot returns
            // true. verifySignature is asked last.
            if ( ( !keyExchangeChecked &&
                     !params.verifyKeyExchange( correlator, op ) ) ||
                 ( serverKind && params.requestClientAuth &&
                     !hasPeerCertificates( session ) &&
                     params.checkTrustedRoot( correlator ) ) ||
                 !params.verifySignature( correlator, op, null ) )
            {
                // Setting refused before throwing makes the catch below report bad_certificate.
                refused = true;
                throw new IOException( "handshake refused" );
            }
            String suite = session.getCipherSuite();
            // The protocol name maps to 0x0300 plus its place in the version list, e.g. TLSv1.2
            // gives 0x0303. Both records carry the same negotiated suite.
            info = new SessionInfo(
                SslLiteParams.versionOf( session.getProtocol() ),
                new ProtocolRecord( null, suite ),
                new ProtocolRecord( null, suite ) );
            state = 2;
        }
        catch ( IOException e )
        {
            // Whatever the cause, the connection is shut down before the failure propagates.
            shutdown();
            // A refusal from check() also ends up here, wrapped by the engine, with refused
            // already set, so it too is reported as 42.
            SslException failure = new SslException( SslException.ERROR_CODE_1,
                refused ? ALERT_BAD_CERTIFICATE : ALERT_HANDSHAKE_FAILURE, e );
            failure.correlator = socket.correlator;
            failure.peer = socket.getInetAddress();
            throw failure;
        }
    }

    private static boolean hasPeerCertificates( SSLSession session )
    {
        try
        {
            // For an unauthenticated peer, getPeerCertificates throws SSLPeerUnverifiedException,
            // an IOException, which counts as no certificates.
            return session.getPeerCertificates().length > 0;
        }
        catch ( IOException e )
        {
            return false;
        }
    }

    /**
     * Decides on the peer's chain, as the platform's engine asks.
     */
    private void check( X509Certificate[] certs ) throws CertificateException
    {
        Object correlator = socket.correlator;
        // Asked only once per handshake, here on the in-progress handshake session; handshake()
        // then skips it.
        if ( !keyExchangeChecked )
        {
            keyExchangeChecked = true;
            if ( !params.verifyKeyExchange( correlator,
                    new HandshakeMessage( engine.getHandshakeSession() ) ) )
                refuse();
        }

        ChainCertificate leaf = null;
        try
        {
            // Walks from the last certificate down to certs[0], linking each certificate already
            // built to the next one down. leaf ends as certs[0], the peer's own certificate, or
            // stays null for an empty array.
            for ( int i = certs.length - 1; i >= 0; i-- )
            {
                ChainCertificate c =
                    new ChainCertificate( certs[ i ].getEncoded(), null );
                if ( leaf != null )
                    leaf.linkCertificate( c, true );
                leaf = c;
            }
        }
        catch ( CertificateChainException e )
        {
            refuse();
        }
        // !serverKind tells trustPeer whether this is a server's chain: a client checks the
        // server's.
        if ( !params.trustPeer( correlator, leaf, !serverKind ) )
            refuse();
    }

    /**
     * A throw from the trust manager makes the engine abort the handshake; refused makes
     * handshake() report bad_certificate.
     */
    private void refuse() throws CertificateException
    {
        refused = true;
        throw new CertificateException( "peer certificate refused" );
    }

    //=========================================================================
    //
    //  Keys
    //
    //=========================================================================
    private Vector sources()
    {
        // Cloned so that adding the adapters leaves params.keySources unchanged. The key sources
        // come first, then the adapters, and choose treats each as a KeyStoreBase.
        Vector sources = (Vector) params.keySources.clone();
        sources.addAll( params.managerAdapters );
        return sources;
    }

    /**
     * @return an alias for the first chain a source offers for the key
     *         type, or null
     */
    private String choose( String keyType, Principal[] issuers,
                           boolean server )
    {
        // Any key type but RSA maps to type 2; the exact algorithm is enforced by the comparison
        // below.
        int type = "RSA".equals( keyType ) ? 1 : 2;
        byte[] names = null;
        if ( issuers != null && issuers.length > 0 )
        {
            Vector encoded = new Vector();
            for ( int i = 0; i < issuers.length; i++ )
                encoded.addElement( ((X500Principal) issuers[ i ])
                                    .getEncoded() );
            // The issuer names become one encoded byte array. With no issuers, names stays null
            // and chooseAliases gets a length of zero.
            names = KeyStoreBase.encodeNames( encoded );
        }

        Vector sources = sources();
        for ( int i = 0; i < sources.size(); i++ )
        {
            KeyStoreBase source = (KeyStoreBase) sources.elementAt( i );
            SslEngineBase leaf;
            // A server takes the source's own choice. A client filters by the requested issuers
            // and takes the first chain offered.
            if ( server )
                leaf = source.chooseAlias( type, false, true );
            else
            {
                SslEngineBase[] chains = source.chooseAliases( names, 0,
                    names == null ? 0 : names.length, type, false );
                leaf = chains == null ? null : chains[ 0 ];
            }
            // A leaf is taken only if its public key algorithm equals keyType exactly. With
            // keyType EC, a type-2 leaf holding a key of another algorithm is passed over for
            // later sources.
            if ( leaf != null && keyType.equals(
                    leaf.certificate().getPublicKey().getAlgorithm() ) )
            {
                chosen.addElement( leaf );
                // The alias is the leaf's index in chosen: the third leaf chosen gets "2".
                return String.valueOf( chosen.size() - 1 );
            }
        }
        return null;
    }

    private static PrivateKey keyOf( SslEngineBase leaf )
    {
        try
        {
            if ( leaf instanceof PrivateKeyOperations )
            {
                PrivateKeyOperations op = (PrivateKeyOperations) leaf;
                // The private key is fetched from a KeyProvider store only once and cached on the
                // leaf, together with its alias. Leaves of other stores return whatever privateKey
                // already holds.
                if ( op.privateKey == null && op.store instanceof KeyProvider )
                    op.privateKey = ((KeyProvider) op.store).getPrivateKey(
                        op.keyHandle,
                        op.keyAlias = (String) op.store.aliasOf( op, true ) );
                return op.privateKey;
            }
            // Leaves of other kinds carry their key as PKCS#8 bytes, decoded with a KeyFactory for
            // the certificate's key algorithm.
            return KeyFactory.getInstance(
                    leaf.certificate().getPublicKey().getAlgorithm() )
                .generatePrivate( new PKCS8EncodedKeySpec( leaf.keyBytes ) );
        }
        catch ( GeneralSecurityException e )
        {
            // Any lookup or decoding failure yields null, leaving the engine without a key for
            // that alias.
            return null;
        }
    }

    private final class Keys extends X509ExtendedKeyManager
    {
        public String chooseEngineServerAlias( String keyType,
                Principal[] issuers, SSLEngine e )
        {
            return choose( keyType, issuers, true );
        }

        public String chooseEngineClientAlias( String[] keyTypes,
                Principal[] issuers, SSLEngine e )
        {
            // Key types are tried in the engine's order, and the first type any source can serve
            // wins.
            for ( int i = 0; i < keyTypes.length; i++ )
            {
                String alias = choose( keyTypes[ i ], issuers, false );
                if ( alias != null )
                    return alias;
            }
            return null;
        }

        public String chooseServerAlias( String keyType, Principal[] issuers,
                                         Socket s )
        {
            return choose( keyType, issuers, true );
        }

        public String chooseClientAlias( String[] keyTypes,
                                         Principal[] issuers, Socket s )
        {
            return chooseEngineClientAlias( keyTypes, issuers, null );
        }

        /**
         * No listing is offered; an alias exists only once a choose method has put its leaf in
         * chosen.
         */
        public String[] getServerAliases( String keyType, Principal[] issuers )
        {
            return null;
        }

        public String[] getClientAliases( String keyType, Principal[] issuers )
        {
            return null;
        }

        public X509Certificate[] getCertificateChain( String alias )
        {
            Vector chain = new Vector();
            // Follows next() from the chosen leaf, so the array starts with the leaf and continues
            // in link order. An alias not produced by choose makes parseInt or elementAt throw.
            for ( SslEngineBase c = (SslEngineBase) chosen.elementAt(
                      Integer.parseInt( alias ) ); c != null; c = c.next() )
                chain.addElement( c.certificate() );
            X509Certificate[] result = new X509Certificate[ chain.size() ];
            chain.copyInto( result );
            return result;
        }

        public PrivateKey getPrivateKey( String alias )
        {
            return keyOf( (SslEngineBase) chosen.elementAt(
                Integer.parseInt( alias ) ) );
        }
    }

    //=========================================================================
    //
    //  Trust and randomness
    //
    //=========================================================================
    private final class Trust extends X509ExtendedTrustManager
    {
        /**
         * Every variant ignores authType and the socket or engine and defers to check(), which
         * throws CertificateException to refuse.
         */
        public void checkClientTrusted( X509Certificate[] chain,
                                        String authType )
        throws CertificateException
        {
            check( chain );
        }

        public void checkServerTrusted( X509Certificate[] chain,
                                        String authType )
        throws CertificateException
        {
            check( chain );
        }

        public void checkClientTrusted( X509Certificate[] chain,
                                        String authType, Socket s )
        throws CertificateException
        {
            check( chain );
        }

        public void checkServerTrusted( X509Certificate[] chain,
                                        String authType, Socket s )
        throws CertificateException
        {
            check( chain );
        }

        public void checkClientTrusted( X509Certificate[] chain,
                                        String authType, SSLEngine e )
        throws CertificateException
        {
            check( chain );
        }

        public void checkServerTrusted( X509Certificate[] chain,
                                        String authType, SSLEngine e )
        throws CertificateException
        {
            check( chain );
        }

        public X509Certificate[] getAcceptedIssuers()
        {
            // No issuers are named; whether a chain is accepted is decided by check() alone.
            return new X509Certificate[ 0 ];
        }
    }

    /**
     * Draws on the key sources' random bytes (randomBytes) where one has a
     * random source, else on the platform's.
     */
    private final class SourceRandom extends SecureRandom
    {
        public void nextBytes( byte[] bytes )
        {
            // Sources are asked in order, and the first one that returns bytes supplies all of
            // them. Its array must be at least bytes.length long, or arraycopy throws.
            Vector sources = sources();
            for ( int i = 0; i < sources.size(); i++ )
            {
                byte[] random = ((KeyStoreBase) sources.elementAt( i ))
                                .randomBytes( bytes.length );
                if ( random != null )
                {
                    System.arraycopy( random, 0, bytes, 0, bytes.length );
                    return;
                }
            }
            // When no source offers randomness, the platform's SecureRandom fills the array.
            super.nextBytes( bytes );
        }
    }
}
