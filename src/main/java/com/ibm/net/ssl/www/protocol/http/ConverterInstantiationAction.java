package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

/** Makes an instance of a converter class; null if it cannot be made. */
class ConverterInstantiationAction implements PrivilegedAction
{
  private final Class converterClass;

  ConverterInstantiationAction(Class converterClass)
  {
    this.converterClass = converterClass;
  }

  public Object run()
  {
    try
    {
      return converterClass.newInstance();
    }
    catch (Exception ex) {}
    return null;
  }
}
