package com.ibm.net.ssl;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
import java.util.Enumeration;

final class ProviderLookup 
{
  private ProviderLookup()
  {
  }
  private static String lookupProperty(String s, Provider provider)
  {
    String s1 = provider.getProperty(s);
    if(s1 != null)
      return s1;
    // Fall back to a case-insensitive key match
    Enumeration enumeration = provider.keys();
    String s2;
    do
    {
      if(!enumeration.hasMoreElements())
        break;
      s2 = (String)(enumeration.nextElement());
      if(!s.equalsIgnoreCase(s2))
        continue;
      return provider.getProperty(s2);
    } while(true);
    return null;
  }
  private static String lookupAlias(String s, String s1, Provider provider)
  {
    String s2 = new StringBuffer().append(decryptString("")).append(s1).append("").append(s).toString();
    return lookupProperty(s2, provider);
  }
  private static Class getImplClass(String s, String s1, Provider provider) throws NoSuchAlgorithmException
  {
    String s2;
    s2 = null;
    String s4 = new StringBuffer().append(s1).append("").append(s).toString();
    s2 = lookupProperty(s4, provider);
    if(s2 == null)
    {
      String s5 = lookupAlias(s, s1, provider);
      if(s5 != null)
        s4 = new StringBuffer().append(s1).append("").append(s5).toString();
      if(s5 == null || (s2 = lookupProperty(s4, provider)) == null)
        throw new NoSuchAlgorithmException(new StringBuffer().append(decryptString("")).append(s).toString());
    }
    Class class1 = null;
    try
    {
      ClassLoader classloader = provider.getClass().getClassLoader();
      if(classloader == null)
        class1 = Class.forName(s2);
      else
        class1 = classloader.loadClass(s2);
    }
    catch(ClassNotFoundException classnotfoundexception)
    {
      throw new NoSuchAlgorithmException(new StringBuffer().append(decryptString("")).append(s2).append(decryptString("")).append(s1).append(decryptString("")).append(classnotfoundexception.getMessage()).toString());
    }
    catch(SecurityException securityexception)
    {
      throw new NoSuchAlgorithmException(new StringBuffer().append(decryptString("")).append(s2).append(decryptString("")).append(s1).append(decryptString("")).append(securityexception.getMessage()).toString());
    }
    return class1;
  }
  private static Object[] createImplInstance(String s, String s1, Provider provider, Class class1) throws NoSuchAlgorithmException
  {
    Class class2 = null;
    ClassNotFoundException lookupException;
    lookupException = null;
    try
    {
      class2 = Class.forName(new StringBuffer().append(decryptString("")).append(s1).append(decryptString("")).toString());
    }
    catch(ClassNotFoundException classnotfoundexception) { lookupException = classnotfoundexception; }
    Class class3;
    class3 = null;
    ClassNotFoundException lookupException1;
    lookupException1 = null;
    try
    {
      class3 = Class.forName(new StringBuffer().append(decryptString("")).append(s1).append(decryptString("")).toString());
    }
    catch(ClassNotFoundException classnotfoundexception1) { lookupException1 = classnotfoundexception1; }
    if(class3 == null && class2 == null)
      throw new NoSuchAlgorithmException(new StringBuffer().append(lookupException.getMessage()).append(decryptString("")).append(lookupException1.getMessage()).toString());
    boolean flag = isSubclass(class1, class3);
    if(!isSubclass(class1, class2) && !flag)
      throw new NoSuchAlgorithmException(new StringBuffer().append(decryptString("")).append(class1.getName()).append(decryptString("")).append(s1).append(decryptString("")).append(s1).toString());
    Object obj = null;
    try
    {
      // Implementations not extending the second base class are wrapped
      if(!flag)
      {
        if(s1.equals(decryptString("")))
          obj = new SSLContextWrapper(s, provider);
        else
        if(s1.equals(decryptString("")))
          obj = new KeyManagerFactoryWrapper(s, provider);
        else if(s1.equals(decryptString("")))
          obj = new TrustManagerFactoryWrapper(s, provider);
        else
          throw new IllegalStateException(new StringBuffer().append(decryptString("")).append(class1.getName()).append(decryptString("")).append(s1).toString());
      }
      else
      {
        obj = class1.newInstance();
      }
    }
    catch(InstantiationException instantiationexception)
    {
      throw new NoSuchAlgorithmException(new StringBuffer().append(decryptString("")).append(class1.getName()).append(decryptString("")).append(s1).append(decryptString("")).append(instantiationexception.getMessage()).toString());
    }
    catch(IllegalAccessException illegalaccessexception)
    {
      throw new NoSuchAlgorithmException(new StringBuffer().append(decryptString("")).append(class1.getName()).append(decryptString("")).append(s1).append(decryptString("")).append(illegalaccessexception.getMessage()).toString());
    }
    return (new Object[] {
      obj, provider
        });
  }
  static Object[] getImpl(String s, String s1, String s2) throws NoSuchAlgorithmException, NoSuchProviderException
  {
    Class class1 = null;
    Provider provider = null;
    if(s2 != null)
    {
      provider = Security.getProvider(s2);
      if(provider == null)
        throw new NoSuchProviderException(new StringBuffer().append(decryptString("")).append(s2).toString());
      class1 = getImplClass(s, s1, provider);
    } else
    {
      Provider aprovider[] = Security.getProviders();
      boolean flag = false;
      for(int i = 0; i < aprovider.length && !flag; i++)
        try
        {
          class1 = getImplClass(s, s1, aprovider[i]);
          flag = true;
          provider = aprovider[i];
        }
        catch(NoSuchAlgorithmException nosuchalgorithmexception) { }
      if(!flag)
        throw new NoSuchAlgorithmException(new StringBuffer().append(decryptString("")).append(s).append(decryptString("")).toString());
    }
    return createImplInstance(s, s1, provider, class1);
  }
  static Object[] getImplForProvider(String s, String s1, Provider provider) throws NoSuchAlgorithmException
  {
    Class class1 = null;
    if(provider != null)
      class1 = getImplClass(s, s1, provider);
    else
    {
      boolean flag = false;
      Provider aprovider[] = Security.getProviders();
      for(int i = 0; i < aprovider.length && !flag; i++)
        try
        {
          class1 = getImplClass(s, s1, aprovider[i]);
          flag = true;
          provider = aprovider[i];
        }
        catch(NoSuchAlgorithmException nosuchalgorithmexception) { }
      if(!flag)
        throw new NoSuchAlgorithmException(new StringBuffer().append(decryptString("")).append(s).append(decryptString("")).toString());
    }
    return createImplInstance(s, s1, provider, class1);
  }
  
  private static boolean isSubclass(Class class1, Class class2)
  {
    Class class3 = null;
    if(class1 == null || class2 == null)
      return false;
    class3 = class1;
    do
    {
      if(class3.equals(class2))
        return true;
    } while((class3 = class3.getSuperclass()) != null);
    return false;
  }
  static Object[] copyArray(Object aobj[], Object aobj1[])
  {
    for(int i = 0; i < aobj1.length; i++)
      aobj1[i] = aobj[i];
    return aobj1;
  }
  
  // Decodes an obfuscated string literal
  private static String decryptString(String s)
  {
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
