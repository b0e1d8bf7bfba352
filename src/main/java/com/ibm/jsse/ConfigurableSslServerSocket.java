package com.ibm.jsse;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLServerSocket;

public final class ConfigurableSslServerSocket extends SSLServerSocket
{

    private boolean useClientMode;
    private boolean enableSessionCreation = true;
    private JsseContext config;

    /**
     * Creates an SSL server socket on a specified port.  A port number of 
     * 0 means that the port number is automatically allocated, typically from 
     * an ephemeral port range.
     *
     * @exception IOException IOException thrown during creation of the socket.
     */
    ConfigurableSslServerSocket(int port, int backlog, JsseContext config) 
        throws IOException
    {
        super(port, backlog);
        this.config = config;
    }


    /**
     * Creates an SSL server socket on a specified port.  A port number of 
     * 0 means that the port number is automatically allocated, typically from 
     * an ephemeral port range.
     *
     * @exception IOException IOException thrown during creation of the socket.
     */
    ConfigurableSslServerSocket(int port, int backlog, InetAddress ifAddress, 
        JsseContext config) 
    throws IOException
    {
        super(port, backlog, ifAddress);
        this.config = config;
    }


    ConfigurableSslServerSocket(JsseContext config) 
    throws IOException
    {
        this.config = config;
    }

    
    /**
     * Waits for an incoming connection and returns a connection-oriented
     * socket to the caller. 
     *
     * @exception IOException IOException thrown during accept of the socket.
     * @return A new instance of an SSL socket.
     */
    public Socket accept() 
        throws IOException
    {
        return new JsseSocket(
                    super.accept(), 
                    config, 
                    useClientMode,  
                    enableSessionCreation);
    }


    /**
     * Returns the enabled cipher suites.
     *
     * @return A list of  enabled cipher suites.
     */
    public String[] getEnabledCipherSuites()
    {
        return config.getCipherSuites();
    }


    /**
     * Sets the enabled cipher suites.
     *
     * @param suites - A list of cipher suites to enabled.
     * @exception IllegalArgumentException If suites is null.
     */
    public void setEnabledCipherSuites (String[] suites) 
    throws IllegalArgumentException
    {
        if (suites == null) {
            throw new IllegalArgumentException(decrypt(""));
    }
    config.setEnabledSuites(suites);
    }
    
    
    /**
     * Returns the supported cipher suites.
     *
     * @return A list of cipher suites supported.
     */
    public String[] getSupportedCipherSuites()
    {
        return config.getSupportedSuites();
    }


    /**
     * Returns the supported protocols.
     *
     * @return A list of protocols supported.
     */
    public String[] getSupportedProtocols()
    {
        return config.getSupportedLevelNames();
    }
        
    
    /**
     * Returns the enabled protocols.
     *
     * @return A list of protocols enabled.
     */
    public String[] getEnabledProtocols()
    {
        return config.getEnabledLevelNames();
    }
        
    
    /**
     * Sets the enabled protocols.
     *
     * @param protocols - A list of protocols to enabled.
     * @exception IllegalArgumentException If protocols is null.
     */
    public void setEnabledProtocols (String[] protocols) 
    throws IllegalArgumentException
    {
        if (protocols == null) {
       	    throw new IllegalArgumentException(decrypt(""));
    }
        
        config.setLevelsFromNames(protocols);
    }


    public void setNeedClientAuth (boolean need) {
        config.setNeedClientAuth(need);
    }


    public boolean getNeedClientAuth() {
        return config.isNeedClientAuth();
    }


    public void setWantClientAuth (boolean want) {
        config.setWantClientAuth(want);
    }


    public boolean getWantClientAuth() {
        return config.isWantClientAuth();
    }


    public void setUseClientMode(boolean useClientMode) {
    this.useClientMode = useClientMode;
    }


    public boolean getUseClientMode() {
        return useClientMode;
    }


    public void setEnableSessionCreation(boolean enableSessionCreation) {
        this.enableSessionCreation = enableSessionCreation;
    }


    public boolean getEnableSessionCreation() {
        return enableSessionCreation;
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
    
            case 0 : key = (char) 94; break;
            case 1 : key = (char) 41; break;
            case 2 : key = (char) 30; break;
            case 3 : key = (char) 68; break;
            default: key = (char) 31; break;    
            }
            chars[i] = (char)(chars[i] ^ key);
            
            // the looping exit condition.
            if (count == 1)
                break;
        }
        return new String(chars);
    }
}
