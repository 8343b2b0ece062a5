/*
 * Hands out a connection prepared for a URL and HTTP method, takes it back through release, and
 * shuts down.
 */
package com.calrorel.restclient;

import com.calrorel.CalrorelException;

import java.net.HttpURLConnection;
import java.net.URL;

public interface HttpCommonConnectionPool {

    HttpURLConnection get(URL url, String method) throws CalrorelException;

    void release(HttpURLConnection con);

    void shutdown() throws CalrorelException;

}
