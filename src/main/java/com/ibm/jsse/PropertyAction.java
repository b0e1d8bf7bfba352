package com.ibm.jsse;

import java.security.PrivilegedAction;

/**
 * Reads the debug property of the provider; null when it is not set.
 */
final class PropertyAction implements PrivilegedAction
{
    static final String DEBUG_PROPERTY = "jsse.debug";

    public Object run()
    {
        return System.getProperty(DEBUG_PROPERTY);
    }
}
