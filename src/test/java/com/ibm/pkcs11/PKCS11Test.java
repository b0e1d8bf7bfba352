/*
 * Exercises PKCS11's helper logic through a Driver subclass whose slot list and library info are
 * set by the test. It covers getFirstTokenSlot, the version and flag formatters, and toString,
 * which gives getInfo's text or turns its PKCS11Exception into a RuntimeException.
 */
package com.ibm.pkcs11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class PKCS11Test
{
    /** The caller's driver: slots and info are handed in. */
    static class Driver extends PKCS11
    {
        PKCS11Slot[] tokenSlots;
        PKCS11Info info;

        public PKCS11Info getInfo() throws PKCS11Exception
        {
            if ( info == null )
                throw new PKCS11Exception( "no library" );
            return info;
        }

        public PKCS11Slot[] getSlotList( boolean targetOnly )
        throws PKCS11Exception
        {
            // getFirstTokenSlot must ask only for slots that hold a token, so a false argument
            // fails the test here.
            assertTrue( targetOnly );
            return tokenSlots;
        }

        public PKCS11Slot waitForSlotEvent( boolean addSlot )
        {
            return null;
        }
    }

    static class Slot extends PKCS11Slot
    {
    }

    @Test
    public void firstTokenSlotIsTheFirstOfTheTokenSlots() throws Exception
    {
        Driver driver = new Driver();
        Slot first = new Slot();
        driver.tokenSlots = new PKCS11Slot[] { first, new Slot() };
        assertSame( first, driver.getFirstTokenSlot() );
        driver.tokenSlots = new PKCS11Slot[ 0 ];
        // An empty slot array gives null rather than an index error.
        assertNull( driver.getFirstTokenSlot() );
    }

    @Test
    public void versionStringGivesMajorDotTwoDigitMinor()
    {
        // The high byte 0x02 gives the major 2, and the low byte 0x15 is 21 decimal, printed as
        // the minor.
        assertEquals( "2.21", PKCS11.versionString( 0x0215 ) );
    }

    @Test
    public void flagsToStringJoinsNamesThenUnnamedBitsInHex()
    {
        int[] values = { 1, 2, 4 };
        String[] names = { "A", "B", "C" };
        // 5 is 1|4, so A and C. In the next case 0x32 is 0x02 for B plus 0x30, which has no name
        // and is left over and shown in hex.
        assertEquals( "A|C", PKCS11.flagsToString( 5, values, names, "|" ) );
        assertEquals( "B|30",
                      PKCS11.flagsToString( 0x32, values, names, "|" ) );
    }

    @Test
    public void toStringGivesTheInfoTextAndWrapsFailures()
    {
        Driver driver = new Driver();
        driver.info = new PKCS11Info( 0x0228, "Maker  ", 0, "Token lib ",
                                      0x0103 );
        assertEquals( driver.info.toString(), driver.toString() );
        // 0x0228 has minor 0x28, which is 40, so the text must contain "2.40".
        assertTrue( driver.toString().indexOf( "2.40" ) >= 0 );
        driver.info = null;
        try
        {
            driver.toString();
            fail();
        }
        catch ( RuntimeException e )
        {
            // The wrapping exception's message carries the PKCS11Exception text.
            assertTrue( e.getMessage().indexOf( "no library" ) >= 0 );
        }
    }
}
