/*
 * Implements an https URLConnection on a cached HttpConnection. connect obtains the connection
 * and, when it is new and tunnelled, runs the CONNECT exchange. getInputStream builds the request
 * line and headers, sends them with any POST body from getOutputStream and retries on 401, while
 * restoreTunnel retries CONNECT on 407. Credentials reach the request through setAuthHeader into
 * whichever request list is current, which is why restoreTunnel swaps requests and method and
 * restores them afterwards.
 */
package com.ibm.net.ssl.www.protocol.https;

import com.ibm.net.ssl.www.protocol.http.ConnectionOwner;
import com.ibm.net.ssl.www.protocol.http.HttpConnection;
import com.ibm.net.ssl.www.protocol.http.PostData;
import com.ibm.net.ssl.www.protocol.http.ResponseData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * The https: URLConnection. It gets a SecureHttpConnection (tunneled through
 * the proxy when one is used), sends the request, reads the response and
 * answers authentication challenges.
 */
public class SslLiteConnection extends SslUrlConnection implements ConnectionOwner
{
    /**
     * With the index starting at 0, a request is sent at most six times before the last challenge
     * response is accepted or fails.
     */
    private static final int MAX_TRIES = 5;

    private Handler handler;
    private HttpConnection http;
    private HttpsRequest requests;
    private PostData poster;
    private InputStream inputStream;
    private IOException failure;
    private String method = "GET";

    public SslLiteConnection(URL url, Handler handler)
    {
        super(url);
        this.handler = handler;
    }

    public synchronized void connect() throws IOException
    {
        if (connected)
            return;
        http = SecureHttpConnection.newConnection(HttpsURLConnection.getDefaultSSLSocketFactory(), url,
            HttpsURLConnection.getDefaultHostnameVerifier(), handler.proxyHost, handler.proxyPort);
        // A reused connection already carries its tunnel, so CONNECT is sent only on a new one.
        if (!http.isReused() && http.usesTunnel())
            restoreTunnel();
        http.reset();
        connected = true;
    }

    /**
     * Opens the tunnel to the server through the proxy (CONNECT), answering the
     * proxy's challenges; also called when the connection was made again.
     */
    public void restoreTunnel() throws IOException
    {
        String proxyHost = http.getProxyHostName();
        int proxyPort = http.getCachedProxyPort();
        int port = (url.getPort() == -1) ? url.getDefaultPort() : url.getPort();
        // Saved because setCachedAuth and authenticate add headers to requests, which must be the
        // CONNECT request meanwhile, and currentMethod reports CONNECT.
        HttpsRequest saved = requests;
        String savedMethod = method;
        method = "CONNECT";
        http.notReusable = true;
        try
        {
            for (int i = 0; ; i++)
            {
                requests = new HttpsRequest();
                requests.set(null, "CONNECT " + url.getHost() + ":" + port + " HTTP/1.1");
                requests.set("Host", url.getHost() + ":" + port);
                // Cached proxy credentials go on the first try only; later tries carry what
                // authenticate added.
                if (i == 0)
                    setCachedAuth(true, proxyHost, proxyPort);
                requests.print(http.out);
                http.out.flush();
                HttpsRequest responses = new HttpsRequest();
                http.readResponse(responses, new ResponseData(), this);
                int code = statusOf(responses);
                if (code == 200)
                    return;
                // Anything but 200 or an answered 407 fails with the status line; a malformed
                // status gives -1 and fails too.
                if (code != 407 || i >= MAX_TRIES
                    || !authenticate(true, responses.findValue("Proxy-Authenticate"), proxyHost, proxyPort))
                    throw new IOException("Unable to tunnel through proxy: " + responses.getValue(0));
                // The 407 body is read off so the next CONNECT reads a fresh response.
                drain(responses);
            }
        }
        finally
        {
            // Runs on success and failure alike, so the caller's request and method survive the
            // tunnel exchange.
            requests = saved;
            method = savedMethod;
            http.notReusable = false;
        }
    }

    public synchronized InputStream getInputStream() throws IOException
    {
        // A failed request is not repeated; every later call throws the same exception.
        if (failure != null)
            throw failure;
        if (inputStream != null)
            return inputStream;
        connect();
        requests = new HttpsRequest();
        requests.set(null, method + " " + http.getRequestFile() + " HTTP/1.1");
        requests.set("Host", (url.getPort() == -1) ? url.getHost() : url.getHost() + ":" + url.getPort());
        requests.set("Connection", http.isKeepAliveEnabled() ? "keep-alive" : "close");
        HttpsRequest props = getHeaders();
        // Copies the user's headers until the first null key; set replaces an earlier line with
        // the same key in any case.
        for (int i = 0; props.getKey(i) != null; i++)
            requests.set(props.getKey(i), props.getValue(i));
        if (poster != null)
        {
            requests.set("Content-Length", String.valueOf(poster.size()));
            if (requests.findValue("Content-Type") == null)
                requests.set("Content-Type", "application/x-www-form-urlencoded");
        }
        // Adds any cached server credentials before the first send.
        setCachedAuth(false, null, -1);

        HttpsRequest responses;
        int code;
        for (int i = 0; ; i++)
        {
            http.sendRequest(requests, poster);
            responses = new HttpsRequest();
            http.readResponse(responses, new ResponseData(), this);
            code = statusOf(responses);
            if (code != 401 || i >= MAX_TRIES
                || !authenticate(false, responses.findValue("WWW-Authenticate"), null, -1))
                break;
            // send again on this connection if it stays open, else on another
            boolean keep = http.isKeepingAlive();
            http.notReusable = true;
            drain(responses);
            http.notReusable = false;
            // If the connection will not stay open, a new one is made, running CONNECT again when
            // tunnelled, and the same request, now with the new authorization header, is sent on
            // it.
            if (!keep)
            {
                http.disconnect();
                connected = false;
                connect();
            }
        }
        checkAuthInfo(responses.findValue("Authentication-Info"));
        setHeaders(responses);
        // Headers are set before failing, so status and headers stay readable after the exception.
        if (code >= 400)
        {
            failure = new IOException("Server returned HTTP response code: " + code + " for URL: " + url);
            throw failure;
        }
        inputStream = http.getInputStream();
        return inputStream;
    }

    public synchronized OutputStream getOutputStream() throws IOException
    {
        // Once the request is sent or has failed, the body can no longer change.
        if (inputStream != null || failure != null)
            throw new ProtocolException("Cannot write output after reading input");
        if (poster == null)
        {
            poster = new PostData();
            // The first call switches the method to POST; later calls return the same buffer.
            method = "POST";
        }
        return poster;
    }

    protected String currentMethod()
    {
        return method;
    }

    protected void setAuthHeader(String name, String value)
    {
        // During restoreTunnel this writes to the CONNECT request.
        requests.set(name, value);
    }

    /* reads and drops the body of a response that is answered by sending again */
    private void drain(HttpsRequest responses) throws IOException
    {
        // A zero length skips opening the body stream at all.
        if ("0".equals(responses.findValue("Content-Length")))
            return;
        InputStream in = http.getInputStream();
        byte[] buf = new byte[512];
        while (in.read(buf) >= 0)
            ;
    }

    private static int statusOf(HttpsRequest responses)
    {
        try
        {
            // "HTTP/1.1 401 Unauthorized" loses its version, leaving "401 Unauthorized", whose
            // first three characters give 401; a null or short line yields -1.
            String s = responses.getValue(0).trim();
            s = s.substring(s.indexOf(' ') + 1).trim();
            return Integer.parseInt(s.substring(0, 3));
        }
        catch (Exception e)
        {
            return -1;
        }
    }
}
