package com.ibm.net.ssl.www.protocol.http;

import java.io.CharConversionException;

/** Input that is not a valid character sequence. */
public class MalformedInputException extends CharConversionException
{
  public MalformedInputException()
  {
    super();
  }
}
