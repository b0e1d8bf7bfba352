/*
 * Reads one system property through Boolean.getBoolean when run under
 * AccessController.doPrivileged, and returns the result boxed as a Boolean because
 * PrivilegedAction.run returns Object.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

/** PrivilegedAction reading a boolean system property. */
class BooleanPropertyAction implements PrivilegedAction {
  
  public Object run() {
    return new Boolean(Boolean.getBoolean(unscrambleString("")));
  }
 
  /** Decodes an obfuscated string literal. */
  private static String unscrambleString(String scrambled)
  {
    // Guards the do-while, which would read index 0 of an empty array.
    if (scrambled.length() == 0) return scrambled;
    char[] chars = scrambled.toCharArray();
    int i = 0;
    do {
      int key;
      switch (i % 5) {
        case 0:
          key = 121;
          break;
        case 1:
          key = 72;
          break;
        case 2:
          key = 43;
          break;
        case 3:
          key = 1;
          break;
        default:
          key = 121;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
      i++;
    } while (i < chars.length);

    return new String(chars); }
}
