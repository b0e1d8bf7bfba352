package com.ibm.jsse;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLStreamHandlerFactory;
import java.util.StringTokenizer;

/**
 * Helpers of the provider's class loaders.
 */
final class JsseUtil
{
    private JsseUtil()
    {
    }

    /**
     * @return the factory for the loaders' URLs: null, so that the
     *         platform's handlers serve their file: URLs
     */
    static URLStreamHandlerFactory getStreamHandlerFactory()
    {
        return null;
    }

    static URL toUrl(File file) throws MalformedURLException
    {
        return file.toURI().toURL();
    }

    /**
     * @return the files of a path separated by File.pathSeparator
     */
    static File[] parsePath(String path)
    {
        StringTokenizer tokens = new StringTokenizer(path, File.pathSeparator);
        File[] files = new File[tokens.countTokens()];
        for (int i = 0; i < files.length; i++)
            files[i] = new File(tokens.nextToken());
        return files;
    }
}
