package com.ibm.net.ssl.www.protocol.http;

import java.io.CharConversionException;

/** The output buffer of a conversion is full. */
public class OutputOverflowException extends CharConversionException
{
  public OutputOverflowException()
  {
    super();
  }
}
