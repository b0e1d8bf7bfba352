package com.ibm.jsse;

import java.io.File;
import java.security.PrivilegedExceptionAction;

/**
 * Makes a FileClassLoader over the files of the given directories.
 */
final class FileClassLoaderAction implements PrivilegedExceptionAction
{
    private final File[] files;

    FileClassLoaderAction(File[] files)
    {
        this.files = files;
    }

    public Object run() throws Exception
    {
        return new FileClassLoader(files);
    }
}
