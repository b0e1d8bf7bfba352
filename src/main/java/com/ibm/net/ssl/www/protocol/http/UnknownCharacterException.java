package com.ibm.net.ssl.www.protocol.http;

import java.io.CharConversionException;

/** A character that the converter's charset cannot represent. */
public class UnknownCharacterException extends CharConversionException
{
  public UnknownCharacterException()
  {
    super();
  }
}
