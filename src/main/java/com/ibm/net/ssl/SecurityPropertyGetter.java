/*
 * Reads one java.security property, named by a decoded constant, as a PrivilegedAction that can
 * run under AccessController.doPrivileged.
 */
package com.ibm.net.ssl;

import java.security.PrivilegedAction;
import java.security.Security;

class SecurityPropertyGetter implements PrivilegedAction 
{
  public Object run()
  {
    // Returns null when the property is unset.
    return Security.getProperty(decryptString(""));
  }
  // Decodes an obfuscated string literal
  private static String decryptString(String s)
  {
    // XORs each character with one of five constants chosen by index mod 5; an empty string comes
    // back unchanged.
    if (s.length() == 0) return s;
    char ac[] = s.toCharArray();
    int i = ac.length;
    int j = i > 1 ? 1 : 0;
    for(int k = 0; ; k++)
    {
      if(j != 0)
      {
        if(k >= i)
          break;
        j = 0;
      }
      char c = ac[k];
      switch(k % 5)
      {
        case 0: // '\0'
          ac[k] = (char)(c ^ 0x62);
          break;

        case 1: // '\001'
          ac[k] = (char)(c ^ 0x34);
          break;

        case 2: // '\002'
          ac[k] = (char)(c ^ 0x3c);
          break;

        case 3: // '\003'
          ac[k] = (char)(c ^ 0x59);
          break;

        default:
          ac[k] = (char)(c ^ 0x5a);
          break;
      }
      j = i != 0 ? 1 : 0;
    }

    return new String(ac);
  }

}
