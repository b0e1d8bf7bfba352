/*
 * Creates a URLClassLoader over a path named by a system property, with a parent chosen by the
 * caller, and checks package access with the security manager before each class load. createLoader
 * parses the path and builds the loader inside a privileged action.
 */
package com.ibm.jsse;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;

/*
 * RestrictedClassLoader.java
 *
 * A class loader for the code found on a path given by a system property.
 * Package access is checked against the security manager when a class is loaded.
 */

class RestrictedClassLoader extends URLClassLoader
{
    public static ClassLoader createLoader (ClassLoader parent)
        throws IOException
    {
        String path = System.getProperty( decrypt("") );
        // An unset property yields no files; a set path is parsed by JsseUtil.parsePath.
        File[] files = path == null ? new File[0] : JsseUtil.parsePath(path);
        
        return (RestrictedClassLoader)
            AccessController.doPrivileged(
                new RestrictedClassLoaderAction(path, files, parent));
    }

    RestrictedClassLoader (URL[] urls, ClassLoader parent)
    {
        super( urls, parent, JsseUtil.getStreamHandlerFactory() );
    }

    public synchronized Class loadClass( String name, boolean resolve ) 
        throws ClassNotFoundException
    {
        // For "a.b.C" the package checked is "a.b"; a name with no dot is in the default package
        // and skips the check.
        int mark = name.lastIndexOf('.');

        if (mark != -1) {
            SecurityManager sm = System.getSecurityManager();
            // Without a security manager no check is done. A denied package throws
            // SecurityException before any lookup or delegation.
            if (sm != null)
                sm.checkPackageAccess( name.substring(0, mark) );
        }

        return super.loadClass( name, resolve );
    }

    private static String decrypt( String pwd ){
        if (pwd.length() == 0) return pwd;
        char key;
        char chars[] = pwd.toCharArray();
        for (int i = 0, count =chars.length; 
                true; 
                i++, count--) 
        {
            // XORing the character.
            switch (i%5) {
    
            case 0 : key = (char) 42 ; break;
            case 1 : key = (char) 61 ; break;
            case 2 : key = (char) 52 ; break;
            case 3 : key = (char) 16 ; break;
            default: key = (char) 107; break;	
            }
            chars[i] = (char)(chars[i] ^ key);
            
            // the looping exit condition.
            if (count == 1)
                break;
        }
        return new String(chars);
    }
}
