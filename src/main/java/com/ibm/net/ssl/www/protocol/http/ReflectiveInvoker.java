/*
 * Runs as a PrivilegedAction and builds a targetClass instance through its one-argument
 * constructor taking argType, passing argValue. It calls one no-argument method on that instance,
 * then a second no-argument method on the first method's result, and returns the final value. Both
 * method names come from unscrambleString. Any exception along the way gives null.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.security.PrivilegedAction;

/** a PrivilegedAction class for making reflective calls to obtain information */
class ReflectiveInvoker implements PrivilegedAction {
  private final Class targetClass;
  private final Class argType;
  private final String argValue;
  
  public Object run()
  {
    try
    {
      Object instance = null;
      Object intermediate = null;
      Object result = null;
      Constructor constructor = this.targetClass.getDeclaredConstructor(new Class[] { this.argType });
      
      // Allows a constructor that is not public to be called; the same access check would
      // otherwise make newInstance throw.
      constructor.setAccessible(true);
      

      String firstName = unscrambleString("");
      String secondName = unscrambleString("");
      Method firstMethod = this.targetClass.getDeclaredMethod(firstName, new Class[0]);
      Method secondMethod = this.targetClass.getDeclaredMethod(secondName, new Class[0]);
      // The second method is looked up on targetClass but invoked on the first method's result, so
      // that result must be a targetClass instance; otherwise invoke throws and run returns null.
      Object invoked = secondMethod.invoke(firstMethod.invoke(constructor.newInstance(new Object[] { this.argValue }), new Object[0]), new Object[0]);
      
      return invoked;
    }
    catch (Exception ex) {}
    return null;
  }
  
  ReflectiveInvoker(Class targetClass, Class argType, String argValue) { this.targetClass = targetClass;
    this.argType = argType;
    this.argValue = argValue;
  }
  
  /** Decodes an obfuscated string literal. */
  private static String unscrambleString(String scrambled)
  {
    // Without this return the do-while would index an empty array.
    if (scrambled.length() == 0) return scrambled;
    char[] chars = scrambled.toCharArray();
    int i = 0;
    do {
      int key;
      switch (i % 5) {
        case 0:
          key = 32;
          break;
        case 1:
          key = 110;
          break;
        case 2:
          key = 117;
          break;
        case 3:
          key = 32;
          break;
        default:
          key = 90;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
      i++;
    } while (i < chars.length);

    return new String(chars);
  }
}
