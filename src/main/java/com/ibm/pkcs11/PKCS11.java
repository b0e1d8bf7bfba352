package com.ibm.pkcs11;

/**
 * A PKCS#11 driver.
 */
public abstract class PKCS11
{

    //=========================================================================
    //
    // Constructor
    //
    //=========================================================================
    /**
     * There is nothing user-constructible.
     */
    protected PKCS11()
    {
    }

    //=========================================================================
    //
    // Init/Finalize
    //
    //=========================================================================
    /**
     * Initializes the PKCS#11 library. The default implementation does
     * nothing.
     *
     * @throws PKCS11Exception  if initialization failed
     */
    public void libInitialize() throws PKCS11Exception
    {
    }

    /**
     * Initializes the PKCS#11 library with optional initialization data.
     * The default implementation does nothing.
     *
     * @param init  initialization data, may be null
     * @throws PKCS11Exception  if initialization failed
     */
    public void libInitialize( Object init ) throws PKCS11Exception
    {
    }

    /**
     * Finalizes the PKCS#11 library. The default implementation does
     * nothing.
     *
     * @throws PKCS11Exception  if finalization failed
     */
    public void libFinalize() throws PKCS11Exception
    {
    }

    //=========================================================================
    //
    // Abstract methods
    //
    //=========================================================================
    /**
     * Return general information about the PKCS#11 implementation.
     *
     * @return general information
     * @throws PKCS11Exception on failure
     */
    public abstract PKCS11Info getInfo() throws PKCS11Exception;

    /**
     * Get a list of slots.
     *
     * @param tokenPresent  If true, the list will contain only slots
     *                      containing tokens; otherwise, the list will
     *                      contain all available slots
     * @return an array of PKCS11Slot objects
     * @throws PKCS11Exception on failure
     */
    public abstract PKCS11Slot[] getSlotList( boolean tokenPresent )
    throws PKCS11Exception;

    /**
     * Get the first slot which has a token in it.
     *
     * @return the slot object, or null if no such slot exists
     * @throws PKCS11Exception on failure
     */
    public PKCS11Slot getFirstTokenSlot() throws PKCS11Exception
    {
        PKCS11Slot[] list = getSlotList( true );
        return list.length > 0 ? list[ 0 ] : null;
    }

    /**
     * Wait for an event on a slot.
     *
     * @param addSlot  the kind of event to wait for
     * @return         the slot concerned, or null
     * @throws PKCS11Exception on failure
     */
    public abstract PKCS11Slot waitForSlotEvent( boolean addSlot )
    throws PKCS11Exception;

    //=========================================================================
    //
    // java.lang.Object methods
    //
    //=========================================================================
    public String toString()
    {
        try
        {
            return getInfo().toString();
        }
        catch ( PKCS11Exception e )
        {
            throw new RuntimeException( e.toString() );
        }
    }

    /**
     * Finalizer that finalizes the library, ignoring any error.
     */
    protected void finalize()
    {
        try
        {
            libFinalize();
        }
        catch ( Throwable t )
        {
        }
    }

    //=========================================================================
    //
    // Other methods
    //
    //=========================================================================
    static String flagsToString( int flags, int[] values, String[] names,
                                 String delimiter )
    {
        if ( flags == 0 )
            return decodeString( "" );

        StringBuffer buffer = new StringBuffer( 64 );
        String del = "";

        for ( int i = 0 ; i < values.length ; i++ )
        {
            if ( ( values[ i ] & flags ) != 0 )
            {
                buffer.append( del );
                buffer.append( names[ i ] );
                flags &= ~values[ i ];
                del = delimiter;
            }
        }

        // Any bits without a name are appended in hexadecimal
        if ( flags != 0 )
        {
            buffer.append( del );
            buffer.append( decodeString( "" ) );
            buffer.append( Integer.toString( flags, 16 ) );
        }

        return buffer.toString();
    }

    static String versionString( int version )
    {
        StringBuffer buffer = new StringBuffer();
        int major = version >> 8;
        int minor = version & 0xFF;
        buffer.append( major );
        buffer.append( "." );
        buffer.append( minor / 10 );
        buffer.append( minor % 10 );
        return buffer.toString();
    }

    private static String decodeString(String in_str)
    {
        if (in_str.length() == 0) return in_str;
        char[] in_array = in_str.toCharArray();
        finish:
        {
            int i = 0, array_len = in_array.length;
            // The first character is decoded before the end check
            boolean checkEnd = array_len > 1;
            do
            {
                if (checkEnd && i >= array_len)
                    break finish;
                checkEnd = true;
                switch (i % 5)
                {
                    case 0:
                        in_array[i] = (char)(in_array[i] ^ 0x5c);
                        break;

                    case 1:
                        in_array[i] = (char)(in_array[i] ^ 0x68);
                        break;

                    case 2:
                        in_array[i] = (char)(in_array[i] ^ 0x62);
                        break;

                    case 3:
                        in_array[i] = (char)(in_array[i] ^ 0x2a);
                        break;

                    default:
                        in_array[i] = (char)(in_array[i] ^ 0x10);
                        break;
                }
                i++;
            } while (array_len != 0);
        }
        return new String(in_array);
    }
}
