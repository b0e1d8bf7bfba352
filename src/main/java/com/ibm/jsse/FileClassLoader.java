/*
 * Builds a class loader whose search path is every entry inside the directories listed in a path
 * system property. create splits the property into directories and then constructs the loader
 * inside a privileged action. The constructor turns each directory's entries into URLs before the
 * superclass sees them. Passing a null parent sends lookups to the bootstrap loader rather than
 * the application class path.
 */
package com.ibm.jsse;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A class loader over the files found in the directories named by a
 * path system property.  It has no parent class loader.
 */
class FileClassLoader extends URLClassLoader
{
	private File[] files;

	public FileClassLoader(File[] files)
		throws IOException
    {
		super(collectUrls(files), null, JsseUtil.getStreamHandlerFactory());
        this.files = files;
    }

	public static FileClassLoader create()
		throws IOException
	{
		File[] files = getClassPathFiles();
		try
		{
			return (FileClassLoader) 
				AccessController.doPrivileged( new FileClassLoaderAction(files) );
		}
		catch (PrivilegedActionException e)
		{
			// The privileged action's checked exception is unwrapped, so callers see the
			// IOException itself.
			throw (IOException) e.getException();
		}
	}

	private static File[] getClassPathFiles()
	{
		//If the path system property is not provided, then there are no files.
		String path = System.getProperty(decrypt(""));
		if (path != null)
		{
			// StringTokenizer drops empty segments, so with ':' as separator "a::b" yields two
			// files, a and b.
			StringTokenizer tokens =
				new StringTokenizer(path, File.pathSeparator);
			int n = tokens.countTokens();
			File[] files = new File[n];
			for (int i = 0; i < n; i++)
			{
				files[i] = new File(tokens.nextToken());
			}
			return files;
		}

		// An absent property gives an empty array, which produces a loader with no URLs.
		return new File[0];
	}

	private static URL[] collectUrls(File[] files)
		throws IOException
	{
		Vector urlList = new Vector();
		for (int i = 0; i < files.length; i++)
		{
			// list returns null for a path that is not a readable directory, so such entries add
			// no URLs. Only direct entries are added, not the contents of subdirectories.
			String[] names = files[i].list();
			if (names != null)
			{
				for (int j = 0; j < names.length; j++)
					urlList.add(JsseUtil.toUrl(new File(files[i], names[j])));
			}
		}
		URL[] urls = new URL[urlList.size()];
		urlList.copyInto(urls);
		return urls;
	}

    private static String decrypt( String pwd ){
        if (pwd.length() == 0) return pwd;
        char key;
        char chars[] = pwd.toCharArray();
        // Each char is XORed with a key picked by its position modulo 5, and count stops the loop
        // after exactly length chars.
        for (int i = 0, count =chars.length; 
                true; 
                i++, count--) 
        {
            // XORing the character.
            switch (i%5) {
    
            case 0 : key = (char) 76 ; break;
            case 1 : key = (char) 123; break;
            case 2 : key = (char) 87 ; break;
            case 3 : key = (char) 99 ; break;
            default: key = (char) 91 ; break;	
            }
            chars[i] = (char)(chars[i] ^ key);
            
            // the looping exit condition.
            if (count == 1)
                break;
        }
        return new String(chars);
    }
}
