/*
 * Supplies a KeyManagerFactory with a single X509KeyManager built over a key store. The store
 * comes from the caller or from a KeyManagerFactoryParametersSpec. When neither gives one,
 * loadKeyStore reads its location, type and password from system properties gathered under
 * privileges. initKeyManager sets the shared password and keyManager fields, so an engineInit
 * method has to complete before engineGetKeyManagers returns a usable manager. File and URL access
 * goes through privileged actions.
 */
package com.ibm.jsse;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactorySpi;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.X509KeyManager;

public final class  KeyStoreKeyManagerFactory extends KeyManagerFactorySpi {


    /**
     * Set by initKeyManager; null until an engineInit call succeeds.
     */
    private X509KeyManager keyManager;
    /**
     * Turned on by the static initializer when the debug property matches; it gates all console
     * output here.
     */
    private static boolean debug = false;
    /**
     * Shared between initKeyManager and loadKeyStore: cleared before loading from properties, then
     * possibly replaced by the property password.
     */
    private char[] password = null;

    static {
        String debugProperty = (String) AccessController.doPrivileged
                            (new PropertyAction());

        // An unset property leaves debug off.
        if(debugProperty != null) {
            debug = debugProperty.equalsIgnoreCase(decrypt(""));
        }
    }
        
    protected void engineInit(KeyStore ks, char[] password)throws 
        KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
       
        // A null provider selects the wrapper constructor that takes no provider argument.
        initKeyManager(ks,password,null);
    }

    protected void engineInit(ManagerFactoryParameters spec) throws
        InvalidAlgorithmParameterException {

        KeyStore ks = null;
        char[] password = null;
        
        if (spec == null) {
            throw new InvalidAlgorithmParameterException(
                    decrypt(""));
        }

        // Only this spec type is accepted; any other non-null spec fails with an exception
        // carrying no message.
        if( spec instanceof KeyManagerFactoryParametersSpec  ) {
            String jceProvider = ((KeyManagerFactoryParametersSpec)spec).getKeyManagerJCEProvider();
            ks =  ((KeyManagerFactoryParametersSpec)spec).getKeyManagerKS();
            password = ((KeyManagerFactoryParametersSpec)spec).getKeyManagerPWD();
            try {
                this.initKeyManager(ks,password,jceProvider);
            } catch (Exception e) {
                // Every failure, including the RuntimeException from loadKeyStore, is reported
                // with its message only; the original exception is not attached as a cause.
                throw new InvalidAlgorithmParameterException(e.getMessage());
            }
            if (debug)
                System.out.println(decrypt("")+jceProvider);
            return;
        } else {
            throw new InvalidAlgorithmParameterException();
        }     
    }

    protected KeyManager[] engineGetKeyManagers() {
        // A new one-element array is built on each call, and its element is null if no init has
        // completed.
        return( new KeyManager[] {keyManager} );
    }

    private void initKeyManager(KeyStore ks,char [] keyStorePassword, String jceProvider) throws 
        KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
       
        // The password is reset first, so loadKeyStore starts from null and only a non-empty
        // property password replaces it.
        if (ks == null) {
            password = null;
            try{
                ks = loadKeyStore();
            }
            catch (Exception e)
            {
                if (debug) System.out.println(e.getMessage()); 
                    // The load failure is kept as the cause of the unchecked exception.
                    throw new RuntimeException(decrypt("")+e.getMessage(), e);
            }
        } else {
            password = keyStorePassword;
        }
        if(jceProvider == null)
            keyManager = new CertificateKeyManagerWrapper(ks,password);
        else
            keyManager = new CertificateKeyManagerWrapper(ks,password,jceProvider);
    }


    
     /**
      * Checks, with privileges, whether the file exists.
      * 
      * @return true if the file exists.
      */    
    static boolean fileExists( File file ) {

        return ((Boolean) AccessController.doPrivileged(
   			            new FileExistsAction(file))).booleanValue();
    }    
 

     /**
      * Returns, with privileges, the canonical path of the file: the part
      * of its file: URL after the scheme.
      *
      * @param file The file.
      * @exception Exception any exception thrown by the privileged action.
      * @return The canonical path of the file.
      */    
    static String fileToUrlString( File file )
        throws Exception
    {
        return (String) AccessController.doPrivileged(
                 new FileToUrlAction(file));
    }


     /**
      * Opens a stream on a URL with privileges.
      *
      * @param url The URL to open.
      * @exception Exception any exception thrown by the privileged action.
      * @return The InputStream
      */    
    static InputStream openStream( URL url )
        throws Exception
    {
        return (InputStream) AccessController.doPrivileged(
                 new OpenUrlStreamAction(url));
    }


   /**
     * Loads the keystore into the in-memory keystore.
     *
     * @exception Exception any exception thrown during keyStore creation
     * @return KeyStore the key store that was created.
     */
    KeyStore loadKeyStore() throws Exception {
                                                    
        InputStream in = null;
        String storeLocation = null;
        String storeType = null;
        String pass = null;
        Map   properties = new HashMap();
        String fileSeparator = File.separator;
        
        KeyStore result = null;
           
        // SystemPropertiesAction fills the map under privileges, and the lookups below read from
        // this map.
        AccessController.doPrivileged(
                new SystemPropertiesAction((HashMap) properties));
        storeLocation = (String) properties.get(decrypt(""));
        
        // An empty location falls back to two candidate files under a base directory. The first
        // one that exists is used; if neither exists, the exception names the second path.
        if( storeLocation.length()== 0) {
        
            // No key store configured: look for a key ring file under the base directory
            String ringFilename;  
            String baseDir = (String) properties.get(decrypt(""));
             
            String newKeystoreLocation =
                baseDir + fileSeparator + decrypt("") + fileSeparator 
                  + decrypt("") + fileSeparator + decrypt(""); 

            File newKeystoreRing = new File(newKeystoreLocation);
            if (fileExists(newKeystoreRing)){
                ringFilename = newKeystoreRing.getPath();
            }
            else{
            	String oldKeystoreLocation =
                	baseDir + fileSeparator + decrypt("") 
                  	+ fileSeparator + decrypt("") + fileSeparator + decrypt("");
                	
                	File oldKeystoreRing = new File(oldKeystoreLocation);
                	
                	if(fileExists(oldKeystoreRing))
                		ringFilename = oldKeystoreRing.getPath();
                	
                	else {
                		throw new Exception(decrypt("")+oldKeystoreRing);                 		
               		}             
            }
            
            storeLocation = ringFilename;
        }

        URL url = null;

        try{
            // A value with a scheme is used directly as a URL. A bare path such as /tmp/ring has
            // no scheme, so it throws MalformedURLException and is treated as a file. That file
            // must exist, and its canonical path is appended to a URL prefix.
            url = new URL(storeLocation);
        }
        catch (MalformedURLException e){
            File storeFile = new File(storeLocation);
            if (fileExists(storeFile)){
                url = new URL(decrypt("") + fileToUrlString(storeFile));
            }
            else{
                throw new Exception(decrypt("")+ storeFile);
            }
        }

        in = openStream(url);
        
        storeType = (String) properties.get(decrypt(""));
        
        if (debug) {
            System.out.println(decrypt("") +storeLocation);  
            System.out.println(decrypt("")+storeType);
        }
        
        // With an empty store type no KeyStore is built, and the method returns null after closing
        // the stream it opened.
        if (storeType.length() !=0){
            
            if (debug) {
                System.out.println(decrypt(""));
            }
            
            result = KeyStore.getInstance(storeType);
            pass = (String) properties.get(decrypt(""));   

            // An empty property password leaves the field as initKeyManager set it, null, so the
            // store is loaded with a null password.
            if (pass.length() != 0)
                password = pass.toCharArray();
            
            result.load(in,password);                
        }

        if (in != null){
            
            in.close();
            in = null;
        }
            
        return result;
    }
    
    private static String decrypt( String pwd ){
        if (pwd.length() == 0) return pwd;
        char key;
        char chars[] = pwd.toCharArray();
        // Each char is XORed with a key chosen by its index modulo 5. count falls from the length
        // and ends the loop after the last char, so a three-char input uses indexes 0, 1 and 2.
        for (int i = 0, count =chars.length; 
                true; 
                i++, count--) 
        {
            // XORing the character.
            switch (i%5) {

            case 0 : key = (char) 77 ; break;
            case 1 : key = (char) 39 ; break;
            case 2 : key = (char) 71 ; break;
            case 3 : key = (char) 93 ; break;
            default: key = (char) 65 ; break;   
            }
            chars[i] = (char)(chars[i] ^ key);
            
            // the looping exit condition.
            if (count == 1)
                break;
        }
        return new String(chars);
    }
}
