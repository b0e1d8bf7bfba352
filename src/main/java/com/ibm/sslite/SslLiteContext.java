package com.ibm.sslite;

//=============================================================================
/**
 *  The connection parameters as a provider's context extends them.
 */
public class SslLiteContext extends SslLiteParams
{
}
