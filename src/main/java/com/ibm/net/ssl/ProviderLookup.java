/*
 * Finds and creates a provider-backed implementation of a service type for an algorithm by reading
 * class-name entries from java.security providers. getImpl and getImplForProvider pick a provider:
 * a named one, a given one, or the first in preference order with a matching entry. getImplClass
 * resolves the entry directly, case-insensitively or through one alias, and loads the class.
 * createImplInstance checks the class against two base classes and then either instantiates it or
 * builds a wrapper. The result is always a two-element array of the instance and the chosen
 * provider.
 */
package com.ibm.net.ssl;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
import java.util.Enumeration;

final class ProviderLookup 
{
  /**
   * Private so the class, which has only static helpers, cannot be instantiated.
   */
  private ProviderLookup()
  {
  }
  /**
   * Tries an exact key first, then scans every key case-insensitively; the first match in
   * enumeration order wins, and null means no entry. Each scanned key is cast to String, so a
   * non-String key met before a match throws ClassCastException.
   */
  private static String lookupProperty(String key, Provider provider)
  {
    String value = provider.getProperty(key);
    if(value != null)
      return value;
    // Fall back to a case-insensitive key match
    Enumeration enumeration = provider.keys();
    String providerKey;
    do
    {
      if(!enumeration.hasMoreElements())
        break;
      providerKey = (String)(enumeration.nextElement());
      if(!key.equalsIgnoreCase(providerKey))
        continue;
      return provider.getProperty(providerKey);
    } while(true);
    return null;
  }
  /**
   * The value found, if any, is another algorithm name that getImplClass retries with.
   */
  private static String lookupAlias(String algorithm, String type, Provider provider)
  {
    return lookupProperty(new StringBuffer().append(decryptString("")).append(type).append("").append(algorithm).toString(), provider);
  }
  private static Class getImplClass(String algorithm, String type, Provider provider) throws NoSuchAlgorithmException
  {
    String className;
    className = null;
    String key = new StringBuffer().append(type).append("").append(algorithm).toString();
    // The direct entry for type and algorithm is tried before any alias.
    className = lookupProperty(key, provider);
    if(className == null)
    {
      // On a miss the alias replaces algorithm in the key and the lookup runs once more; aliases
      // are not chained, and a missing alias or a missing aliased entry both end in
      // NoSuchAlgorithmException.
      String aliasedAlgorithm = lookupAlias(algorithm, type, provider);
      if(aliasedAlgorithm != null)
        key = new StringBuffer().append(type).append("").append(aliasedAlgorithm).toString();
      if(aliasedAlgorithm == null || (className = lookupProperty(key, provider)) == null)
        throw new NoSuchAlgorithmException(new StringBuffer().append(decryptString("")).append(algorithm).toString());
    }
    Class implClass = null;
    try
    {
      // Loading through the provider's own class loader finds classes that ship with the provider;
      // a null loader falls back to Class.forName.
      ClassLoader classloader = provider.getClass().getClassLoader();
      if(classloader == null)
        implClass = Class.forName(className);
      else
        implClass = classloader.loadClass(className);
    }
    catch(ClassNotFoundException classnotfoundexception)
    {
      // Load failures become NoSuchAlgorithmException carrying the class name, the type and the
      // cause's message.
      throw new NoSuchAlgorithmException(new StringBuffer().append(decryptString("")).append(className).append(decryptString("")).append(type).append(decryptString("")).append(classnotfoundexception.getMessage()).toString());
    }
    catch(SecurityException securityexception)
    {
      throw new NoSuchAlgorithmException(new StringBuffer().append(decryptString("")).append(className).append(decryptString("")).append(type).append(decryptString("")).append(securityexception.getMessage()).toString());
    }
    return implClass;
  }
  /**
   * implClass must extend at least one of two base classes named from type. A base that cannot be
   * found just fails its check; only when both are missing does this throw, and then both lookup
   * exceptions are set, so both messages can be read.
   */
  private static Object[] createImplInstance(String algorithm, String type, Provider provider, Class implClass) throws NoSuchAlgorithmException
  {
    Class javaxBaseClass = null;
    ClassNotFoundException javaxLookupException;
    javaxLookupException = null;
    try
    {
      javaxBaseClass = Class.forName(new StringBuffer().append(decryptString("")).append(type).append(decryptString("")).toString());
    }
    catch(ClassNotFoundException classnotfoundexception) { javaxLookupException = classnotfoundexception; }
    Class comIbmBaseClass;
    comIbmBaseClass = null;
    ClassNotFoundException comIbmLookupException;
    comIbmLookupException = null;
    try
    {
      comIbmBaseClass = Class.forName(new StringBuffer().append(decryptString("")).append(type).append(decryptString("")).toString());
    }
    catch(ClassNotFoundException classnotfoundexception) { comIbmLookupException = classnotfoundexception; }
    if(comIbmBaseClass == null && javaxBaseClass == null)
      throw new NoSuchAlgorithmException(new StringBuffer().append(javaxLookupException.getMessage()).append(decryptString("")).append(comIbmLookupException.getMessage()).toString());
    // isSubclass follows superclasses only, so a base that is an interface never matches.
    boolean extendsComIbmBase = isSubclass(implClass, comIbmBaseClass);
    if(!isSubclass(implClass, javaxBaseClass) && !extendsComIbmBase)
      throw new NoSuchAlgorithmException(new StringBuffer().append(decryptString("")).append(implClass.getName()).append(decryptString("")).append(type).append(decryptString("")).append(type).toString());
    Object impl = null;
    try
    {
      // Implementations of the javax.net.ssl API only are wrapped
      if(!extendsComIbmBase)
      {
        // Classes extending only the first base are wrapped rather than instantiated; type is
        // compared against three constants, and any other type throws IllegalStateException, which
        // is not turned into NoSuchAlgorithmException. A class extending both bases takes the
        // direct branch.
        if(type.equals(decryptString("")))
          impl = new SSLContextWrapper(algorithm, provider);
        else
        if(type.equals(decryptString("")))
          impl = new KeyManagerFactoryWrapper(algorithm, provider);
        else if(type.equals(decryptString("")))
          impl = new TrustManagerFactoryWrapper(algorithm, provider);
        else
          throw new IllegalStateException(new StringBuffer().append(decryptString("")).append(implClass.getName()).append(decryptString("")).append(type).toString());
      }
      else
      {
        // Needs an accessible no-argument constructor; failures map to NoSuchAlgorithmException
        // below.
        impl = implClass.newInstance();
      }
    }
    catch(InstantiationException instantiationexception)
    {
      throw new NoSuchAlgorithmException(new StringBuffer().append(decryptString("")).append(implClass.getName()).append(decryptString("")).append(type).append(decryptString("")).append(instantiationexception.getMessage()).toString());
    }
    catch(IllegalAccessException illegalaccessexception)
    {
      throw new NoSuchAlgorithmException(new StringBuffer().append(decryptString("")).append(implClass.getName()).append(decryptString("")).append(type).append(decryptString("")).append(illegalaccessexception.getMessage()).toString());
    }
    return (new Object[] {
      impl, provider
        });
  }
  /**
   * With a name, only that provider is consulted, and an unknown name gives
   * NoSuchProviderException. With null, providers are tried in Security.getProviders order.
   * Instantiation runs after the search, so a failure there is not retried with later providers.
   */
  static Object[] getImpl(String algorithm, String type, String providerName) throws NoSuchAlgorithmException, NoSuchProviderException
  {
    Class implClass = null;
    Provider provider = null;
    if(providerName != null)
    {
      provider = Security.getProvider(providerName);
      if(provider == null)
        throw new NoSuchProviderException(new StringBuffer().append(decryptString("")).append(providerName).toString());
      implClass = getImplClass(algorithm, type, provider);
    } else
    {
      Provider providers[] = Security.getProviders();
      boolean found = false;
      // Per-provider misses are swallowed; for providers A and B where A lacks the entry, A
      // throws, B succeeds, and provider becomes B.
      for(int i = 0; i < providers.length && !found; i++)
        try
        {
          implClass = getImplClass(algorithm, type, providers[i]);
          found = true;
          provider = providers[i];
        }
        catch(NoSuchAlgorithmException nosuchalgorithmexception) { }
      if(!found)
        throw new NoSuchAlgorithmException(new StringBuffer().append(decryptString("")).append(algorithm).append(decryptString("")).toString());
    }
    return createImplInstance(algorithm, type, provider, implClass);
  }
  /**
   * Same search as getImpl, but takes a Provider object; null triggers the search over all
   * providers.
   */
  static Object[] getImplForProvider(String algorithm, String type, Provider provider) throws NoSuchAlgorithmException
  {
    Class implClass = null;
    if(provider != null)
      implClass = getImplClass(algorithm, type, provider);
    else
    {
      boolean found = false;
      Provider providers[] = Security.getProviders();
      for(int i = 0; i < providers.length && !found; i++)
        try
        {
          implClass = getImplClass(algorithm, type, providers[i]);
          found = true;
          provider = providers[i];
        }
        catch(NoSuchAlgorithmException nosuchalgorithmexception) { }
      if(!found)
        throw new NoSuchAlgorithmException(new StringBuffer().append(decryptString("")).append(algorithm).append(decryptString("")).toString());
    }
    return createImplInstance(algorithm, type, provider, implClass);
  }
  
  /**
   * Starts at subclass itself, so a class equal to superclass returns true on the first step; a
   * null on either side returns false.
   */
  private static boolean isSubclass(Class subclass, Class superclass)
  {
    Class current = null;
    if(subclass == null || superclass == null)
      return false;
    current = subclass;
    do
    {
      if(current.equals(superclass))
        return true;
    } while((current = current.getSuperclass()) != null);
    return false;
  }
  /**
   * Copies the first target.length elements; source shorter than target throws
   * ArrayIndexOutOfBoundsException.
   */
  static Object[] copyArray(Object source[], Object target[])
  {
    for(int i = 0; i < target.length; i++)
      target[i] = source[i];
    return target;
  }
  
  // Decodes an obfuscated string literal
  private static String decryptString(String s)
  {
    // Each character is XORed with one of five constants picked by its index mod 5; an empty
    // string is returned as is.
    if (s.length() == 0) return s;
    char ac[] = s.toCharArray();
    int i = ac.length;
    // For one character j starts at 0, so index 0 is transformed before any bound check and the
    // loop stops at k = 1; longer strings check the bound every pass, so each character is changed
    // exactly once.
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
          ac[k] = (char)(c ^ 0x28);
          break;

        case 1: // '\001'
          ac[k] = (char)(c ^ 0x14);
          break;

        case 2: // '\002'
          ac[k] = (char)(c ^ 0x70);
          break;

        case 3: // '\003'
          ac[k] = (char)(c ^ 0x67);
          break;

        default:
          ac[k] = (char)(c ^ 0x50);
          break;
      }
      j = i != 0 ? 1 : 0;
    }

    return new String(ac);
  }

}
