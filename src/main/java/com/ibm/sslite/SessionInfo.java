package com.ibm.sslite;

//=============================================================================
/**
 *  What a socket tells of its session: the protocol version
 *  (0x0300 + minor) and the protection of its records in each direction.
 */
public class SessionInfo
{
    public final int protocolVersion;
    public final ProtocolRecord outboundRecord;
    public final ProtocolRecord inboundRecord;

    SessionInfo( int protocolVersion, ProtocolRecord outboundRecord,
                 ProtocolRecord inboundRecord )
    {
        this.protocolVersion = protocolVersion;
        this.outboundRecord = outboundRecord;
        this.inboundRecord = inboundRecord;
    }
}
