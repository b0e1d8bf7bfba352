package com.ibm.sslite;

//=============================================================================
/**
 *  A key source that a provider hands to the context: a KeyStoreBase whose
 *  choices and checks a subclass takes from its own key and trust managers.
 */
public class SessionContext extends KeyStoreBase
{
}
