package com.ibm.pkcs11;

/**
 * A slot of a PKCS#11 library. The driver that extends PKCS11 extends
 * this class with its own slot handle.
 */
public abstract class PKCS11Slot
{
    protected PKCS11Slot()
    {
    }
}
