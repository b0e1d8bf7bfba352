/*
 * Finds and instantiates charset converter classes by encoding name. getConverterClass maps the
 * encoding to an alias through fixed cases or CharsetAliasTable, then loads the class named by the
 * package from ConverterPackageAction, a prefix chosen by type, and that alias. instantiate
 * creates the object under doPrivileged. Class lookups run while holding the lock object, which
 * guards the static caches of package name, default encoding and per-type default class.
 * newDefaultConverter falls back to a fixed encoding when the default one has no converter.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.security.AccessController;

public class CharsetConverterFactory
{
  /**
   * A Class object used only as the monitor for newConverter and newDefaultConverter, loaded
   * through loadClass and kept in cachedLoadedClass.
   */
  private static Object lock = CharsetConverterFactory.cachedLoadedClass == null ? (CharsetConverterFactory.cachedLoadedClass = loadClass(unscrambleString(""))) : CharsetConverterFactory.cachedLoadedClass;
  
  private static String cachedConverterPackageName = null;
  
  private static String cachedDefaultEncoding = null;
  public static final int ENCODER_TYPE = 0;
  public static final int DECODER_TYPE = 1;
  private static final String[] converterPrefixes = { unscrambleString(""), 
    unscrambleString("") };
  
  private CharsetConverterFactory() {}
  
  /**
   * A non-null result from the privileged action is cached; a null one is replaced by a fixed
   * default that is not cached, so the action runs again on the next call.
   */
  private static String getConverterPackageName()
  {
    String cached = cachedConverterPackageName;
    if (cached != null) {
      return cached;
    }
    String name = (String)AccessController.doPrivileged(new ConverterPackageAction());
    if (name != null) {
      cachedConverterPackageName = name;
    } else {
      name = unscrambleString("");
    }
    return name; }
  
  /**
   * One slot per type index, holding the default converter class through a SoftReference so the
   * garbage collector may clear it.
   */
  private static SoftReference[] cachedConverters = new SoftReference[2];
  

  public static String readEncodingProperty()
  {
    return (String)AccessController.doPrivileged(new EncodingPropertyAction());
  }
  
  /**
   * Some names map to fixed aliases and others go through CharsetAliasTable; when no alias
   * results, the encoding itself is used. A missing class is reported as
   * UnsupportedEncodingException carrying the alias.
   */
  private static Class getConverterClass(int type, String encoding) throws UnsupportedEncodingException
  {
    String alias = null;
    if (!encoding.equals(unscrambleString(""))) { if (encoding.equals(unscrambleString(""))) {
        alias = unscrambleString("");
      } else if (encoding.equals(unscrambleString("")))
        alias = unscrambleString("");
      else if (encoding.equals(unscrambleString(""))) {
        alias = unscrambleString("");
      }
      else {
        alias = CharsetAliasTable.lookupEntry(encoding);
      }
    }
    
    if (alias == null) {
      alias = encoding;
    }
    try {
      return Class.forName(getConverterPackageName() + "" + converterPrefixes[type] + alias);
    }
    catch (ClassNotFoundException ex) {
      throw new UnsupportedEncodingException(alias);
    }
  }
  
  private static Object instantiate(String encoding, Class converterClass) throws UnsupportedEncodingException {
    // A null result from the privileged action is treated as failure and reported with the
    // requested encoding.
    Object converter = AccessController.doPrivileged(new ConverterInstantiationAction(converterClass));
    
    if (converter != null) {
      return converter;
    }
    throw new UnsupportedEncodingException(encoding);
  }
  
  static Object newConverter(int type, String encoding) throws UnsupportedEncodingException
  {
    Class converterClass;
    // Only the class lookup holds the lock; instantiation runs outside it.
    synchronized (lock) {
      converterClass = getConverterClass(type, encoding);
    }
    
    return instantiate(encoding, converterClass);
  }
  
  private static Class getDefaultConverterClass(int type) {
    Class converterClass = null;
    
    SoftReference reference = cachedConverters[type];
    // A cleared reference empties the slot, and the class is looked up again below.
    if (reference != null) {
      converterClass = (Class)reference.get();
      if (converterClass != null)
        return converterClass;
      cachedConverters[type] = null;
    }
    
    String encoding = cachedDefaultEncoding;
    // The class is cached only when the encoding came from the property, now or on an earlier
    // call; the fixed default used when the property is null is never cached.
    boolean cacheable = false;
    if (encoding != null) {
      cacheable = true;
    } else {
      encoding = readEncodingProperty();
      if (encoding != null) {
        cachedDefaultEncoding = encoding;
        cacheable = true;
      } else {
        encoding = unscrambleString("");
      }
    }
    try {
      converterClass = getConverterClass(type, encoding);
      if (cacheable) {
        cachedConverters[type] = new SoftReference(converterClass);
      }
    }
    catch (UnsupportedEncodingException ex) {
      // If the default encoding has no converter class, a fixed fallback encoding is tried without
      // caching; if that fails too, InternalError is thrown.
      try {
        converterClass = getConverterClass(type, unscrambleString(""));
      }
      catch (UnsupportedEncodingException fallbackEx) {
        throw new InternalError(unscrambleString("") + converterPrefixes[type] + unscrambleString(""));
      }
    }
    
    return converterClass;
  }
  
  static Object newDefaultConverter(int type)
  {
    Class converterClass;
    synchronized (lock) {
      converterClass = getDefaultConverterClass(type);
    }
    try {
      return instantiate("", converterClass);
    } catch (UnsupportedEncodingException ex) {
      throw new InternalError(unscrambleString("") + converterClass.getName()); }
  }
  
  static Class cachedLoadedClass;
  /**
   * ClassNotFoundException is wrapped in NoClassDefFoundError, an unchecked error, because the
   * caller is a static field initializer.
   */
  static Class loadClass(String className) { try {
      return Class.forName(className); } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage()); }
  }
  
  /** Decodes an obfuscated string literal. */
  private static String unscrambleString(String scrambled)
  {
    // The do-while below assumes at least one char, hence this early return.
    if (scrambled.length() == 0) return scrambled;
    char[] chars = scrambled.toCharArray();
    int i = 0;
    do {
      int key;
      switch (i % 5) {
        case 0:
          key = 112;
          break;
        case 1:
          key = 108;
          break;
        case 2:
          key = 26;
          break;
        case 3:
          key = 34;
          break;
        default:
          key = 76;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
      i++;
    } while (i < chars.length);

    return new String(chars);
  }
}
