/*
 * Opens a new connection for each request, preset with Basic authentication and JSON headers;
 * release disconnects it and shutdown does nothing. When the host starts with "https", connections
 * are opened through the JDK's internal HTTPS handler and use the socket factory from the injected
 * SSLContextFactory. Otherwise the default handler for the URL's protocol is used. A static block
 * turns on keep-alive and installs a cookie manager that accepts all cookies.
 */
package com.calrorel.restclient.operest;

import com.calrorel.CalrorelException;
import com.calrorel.commons.helper.Helper;
import com.calrorel.restclient.HttpCommonConnectionPool;
import com.calrorel.restclient.SSLContextFactory;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import sun.net.www.protocol.https.Handler;

public class HttpConnectionPool implements HttpCommonConnectionPool {

    static {
        // Runs once when the class loads and changes JVM-wide settings, so every HTTP connection
        // in the process is affected, not only this pool's.
        System.setProperty("http.keepAlive", "true");
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
    }

    /**
     * Null unless the host began with "https"; whether it is set alone decides which path
     * getHttpConnection takes.
     */
    private SSLContextFactory contextFactory;
    private String credentials;

    public HttpConnectionPool(SSLContextFactory contextFactory, String restHost, String restUser, String restPassword) {
        // Credentials are encoded once here and reused in the header of every connection.
        this.credentials = Helper.encodeToBase64(restUser + ":" + restPassword);
        if (restHost.startsWith("https")) {
            this.contextFactory = contextFactory;
        }
    }

    @Override
    public HttpURLConnection get(URL url, String method) throws CalrorelException {
        try {
            String basicAuth = "Basic " + credentials;

            HttpURLConnection con = getHttpConnection(url);
            con.setRequestProperty("Authorization", basicAuth);
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Accept", "application/json");
            con.setRequestProperty("Accept-Encoding", "gzip");
            con.setRequestProperty("charset", "utf-8");
            con.setRequestProperty("Accept-Charset", "utf-8");
            // An unknown method name makes setRequestMethod throw ProtocolException, which reaches
            // the caller as CalrorelException.
            con.setRequestMethod(method);
            return con;
        } catch (Exception e) {
            throw new CalrorelException(e);
        }
    }

    private HttpURLConnection getHttpConnection(URL url) throws Exception {
        HttpsURLConnection con = null;
        if (contextFactory != null) {
            // The explicit handler makes the opened connection an HttpsURLConnection, so the cast
            // holds and the custom socket factory can be set.
            con = (HttpsURLConnection) new URL(null, url.toString(), new Handler()).openConnection();
            con.setSSLSocketFactory(contextFactory.getSSLSocketFactory());
            return con;
        } else {
            return (HttpURLConnection) new URL(url.toString()).openConnection();
        }
    }


    @Override
    public void release(HttpURLConnection con) {
        if (con == null) {
            return;
        }
        // Null is ignored, so callers may release a connection that failed to open.
        con.disconnect();
    }

    @Override
    public void shutdown() throws CalrorelException {

    }

}
