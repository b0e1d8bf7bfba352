/*
 * A PrivilegedAction that returns a system property, or null when it is unset, whose name is
 * produced by unscrambleString from a constant.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

/** System property access. */
class DefaultEncodingAction implements PrivilegedAction {
  
  public Object run()
  {
    return System.getProperty(unscrambleString(""), null);
  }
  
  /** Decodes an obfuscated string literal. */
  private static String unscrambleString(String scrambled)
  {
    // Guards the do-while below, which would otherwise index into an empty array.
    if (scrambled.length() == 0) return scrambled;
    char[] chars = scrambled.toCharArray();
    int i = 0;
    do {
      int key;
      // The key cycles by index modulo 5: index 3 uses 119, and index 5 wraps back to 116.
      switch (i % 5) {
        case 0:
          key = 116;
          break;
        case 1:
          key = 127;
          break;
        case 2:
          key = 22;
          break;
        case 3:
          key = 119;
          break;
        default:
          key = 17;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
      i++;
    } while (i < chars.length);

    return new String(chars);
  }
}
