/*
 * Wraps one HttpURLConnection, opened when the object is built. configure sets the request method
 * and, for POST or PUT, turns on output and takes the request stream. getResponseCode then sends
 * the request and reads the status, so get() is meant to be called before it.
 */
package com.fenvoza.libs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpClient {
    private URL url;
    private HttpURLConnection connection;
    private OutputStream outputStream;

    public enum Method { POST, PUT, DELETE, GET; }

    public HttpClient(final String address) throws IOException {
        this(new URL(address));
    }

    public HttpClient(final URL url) throws IOException {
        this.url = url;
        connection = (HttpURLConnection) this.url.openConnection();
    }

    /**
     * This must run before the connection is used, because the request method can't be changed
     * after connecting, and asking for the output stream for POST or PUT itself opens the
     * connection.
     */
    private void configure(final Method method) throws IOException {
        connection.setDoInput(true);
        connection.setRequestMethod(method.name());
        if( method == Method.POST || method == Method.PUT){
            connection.setDoOutput(true);
            outputStream = connection.getOutputStream();
        }
    }

    public HttpClient get() throws IOException {
        this.configure(Method.GET);
        return this;
    }

    /**
     * If the request has not been sent yet, this sends it before returning the HTTP status.
     */
    public int getResponseCode() throws IOException {
        return connection.getResponseCode();
    }
}
