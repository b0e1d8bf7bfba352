package com.ibm.sslite;

import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.SSLContext;

//=============================================================================
/**
 *  The parameters of SSL/TLS connections: the key sources, the chain
 *  validators, the cipher suites, and the callbacks through which a
 *  subclass takes part in each handshake.  The callbacks receive the
 *  correlator the socket was created with.
 */
public class SslLiteParams implements Cloneable
{
    private static final String[] VERSION_NAMES = {
        "SSLv3", "TLSv1", "TLSv1.1", "TLSv1.2", "TLSv1.3"
    };

    /** True if closing a layered socket leaves the base socket open. */
    public boolean sharedState;

    /** True to ask the client for its certificate. */
    public boolean requestClientAuth;

    public boolean trace;
    public boolean clientSide;
    public boolean firstSuiteGroup, secondSuiteGroup, thirdSuiteGroup;

    Vector keySources = new Vector();
    Vector managerAdapters = new Vector();
    Vector chainValidators = new Vector();
    String[] cipherSuites = new String[ 0 ];

    //=========================================================================
    //
    //  Configuration
    //
    //=========================================================================
    public void addKeyStore( KeyStoreBase keyStore )
    {
        keySources.addElement( keyStore );
    }

    public void addKeySource( KeyStoreBase keySource )
    {
        keySources.addElement( keySource );
    }

    /**
     * Adds a key source that also decides on peer chains (verifyChain).
     */
    public void addManagerAdapter( SessionContext adapter )
    {
        managerAdapters.addElement( adapter );
    }

    public void addChainValidator( CertificateValidator validator )
    {
        chainValidators.addElement( validator );
    }

    /**
     * Enables the cipher suites named in the space-separated list; an empty
     * list enables the platform's defaults.
     *
     * @throws SslLiteAlertException if the platform lacks a named suite
     */
    public void setCipherSpec( String spec )
    {
        Vector names = new Vector();
        StringTokenizer tokens = new StringTokenizer( spec );
        while ( tokens.hasMoreTokens() )
            names.addElement( tokens.nextToken() );

        String[] suites = new String[ names.size() ];
        names.copyInto( suites );
        if ( !Arrays.asList( platform().getSupportedSSLParameters()
                .getCipherSuites() ).containsAll( names ) )
            throw new SslLiteAlertException( SslLiteAlertException.CODE_L );
        cipherSuites = suites;
    }

    /**
     * @return the cipher suites connections offer
     */
    public String[] getCipherSuites()
    {
        return cipherSuites.length > 0
            ? cipherSuites.clone()
            : platform().getDefaultSSLParameters().getCipherSuites();
    }

    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }

    /**
     * @return the name of a protocol version, 0x0300 + minor
     */
    public static String formatVersion( int version )
    {
        int minor = version - 0x0300;
        return (minor >= 0 && minor < VERSION_NAMES.length)
            ? VERSION_NAMES[ minor ]
            : "0x" + Integer.toHexString( version );
    }

    static int versionOf( String protocol )
    {
        return 0x0300 + Arrays.asList( VERSION_NAMES ).indexOf( protocol );
    }

    //=========================================================================
    //
    //  Handshake callbacks
    //
    //=========================================================================
    /**
     * Called once the cipher suite is chosen; false refuses the handshake.
     */
    protected boolean verifyKeyExchange( Object correlator,
                                         HandshakeMessage op )
    {
        return true;
    }

    /**
     * Called when the handshake is complete; false refuses it.  The
     * platform's engine has checked the handshake signatures, so
     * signature is null.
     */
    protected boolean verifySignature( Object correlator, HandshakeMessage op,
                                       byte[] signature )
    {
        return true;
    }

    /**
     * Decides on a peer chain when there is no validator or adapter.
     */
    protected boolean validatePeerChain( Object correlator,
                                         SslEngineBase chain )
    {
        return true;
    }

    /**
     * Called when a server that asked for the client's certificate got
     * none; true refuses the handshake.
     */
    protected boolean checkTrustedRoot( Object correlator )
    {
        return false;
    }

    /**
     * Confirms a peer chain that a validator or adapter trusts.
     */
    protected boolean checkPeerChain( Object correlator, SslEngineBase chain )
    {
        return true;
    }

    /**
     * Has the last word on a peer chain that no validator or adapter
     * trusts: the anchor found, if any, and the refusal.
     */
    protected boolean checkPeerChainWithCallback( Object correlator,
            SslEngineBase chain, SslEngineBase anchor, SslLiteAlertException refusal )
    {
        return false;
    }

    /**
     * @return true if the peer's chain is accepted
     */
    final boolean trustPeer( Object correlator, ChainCertificate chain,
                             boolean serverChain )
    {
        if ( chainValidators.isEmpty() && managerAdapters.isEmpty() )
            return validatePeerChain( correlator, chain );

        for ( int i = 0; i < chainValidators.size(); i++ )
        {
            if ( ((CertificateValidator) chainValidators.elementAt( i ))
                    .isTrusted( chain, serverChain ) )
                return checkPeerChain( correlator, chain );
        }
        for ( int i = 0; i < managerAdapters.size(); i++ )
        {
            if ( ((SessionContext) managerAdapters.elementAt( i ))
                    .verifyChain( chain, serverChain ) )
                return checkPeerChain( correlator, chain );
        }
        return checkPeerChainWithCallback( correlator, chain, null,
            new SslLiteAlertException( SslLiteAlertException.CODE_M ) );
    }

    public static SSLContext platform()
    {
        try
        {
            return SSLContext.getDefault();
        }
        catch ( NoSuchAlgorithmException e )
        {
            throw new SslLiteException( SslLiteException.CODE_B );
        }
    }
}
