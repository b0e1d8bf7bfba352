package com.ibm.jsse;

import java.io.File;
import java.security.PrivilegedExceptionAction;

/**
 * Gives the canonical path of a file, the part of its file: URL after
 * the scheme.
 */
final class FileToUrlAction implements PrivilegedExceptionAction
{
    private final File file;

    FileToUrlAction(File file)
    {
        this.file = file;
    }

    public Object run() throws Exception
    {
        return file.getCanonicalPath();
    }
}
