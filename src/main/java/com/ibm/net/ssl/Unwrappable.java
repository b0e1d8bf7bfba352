package com.ibm.net.ssl;

/**
 * A wrapper that gives back the object it wraps.
 */
public interface Unwrappable
{
  Object unWrap();
}
