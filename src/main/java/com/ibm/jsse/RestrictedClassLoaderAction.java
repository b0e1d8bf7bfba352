package com.ibm.jsse;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.PrivilegedAction;

/**
 * Makes a RestrictedClassLoader over the files of a path.
 */
final class RestrictedClassLoaderAction implements PrivilegedAction
{
    private final File[] files;
    private final ClassLoader parent;

    /**
     * @param path   the path the files come from, as the property gave it
     * @param files  the files of the path
     */
    RestrictedClassLoaderAction(String path, File[] files, ClassLoader parent)
    {
        this.files = files;
        this.parent = parent;
    }

    public Object run()
    {
        URL[] urls = new URL[files.length];
        try {
            for (int i = 0; i < files.length; i++)
                urls[i] = JsseUtil.toUrl(files[i]);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
        return new RestrictedClassLoader(urls, parent);
    }
}
