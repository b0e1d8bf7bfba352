/*
 * Runs File.exists as a privileged action and boxes the answer as a Boolean, because run returns
 * Object.
 */
package com.ibm.jsse;

import java.io.File;
import java.security.PrivilegedAction;

/**
 * Tells whether a file exists.
 */
final class FileExistsAction implements PrivilegedAction
{
    private final File file;

    FileExistsAction(File file)
    {
        this.file = file;
    }

    public Object run()
    {
        return Boolean.valueOf(file.exists());
    }
}
