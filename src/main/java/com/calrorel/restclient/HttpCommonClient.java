/*
 * Declares the HTTP calls a REST client makes against a full URL, each returning an HttpResponse
 * or throwing CalrorelException, plus shutdown to end the client.
 */
package com.calrorel.restclient;

import com.calrorel.CalrorelException;
import com.calrorel.restclient.operest.HttpResponse;

import java.net.URL;

public interface HttpCommonClient {

    HttpResponse post(URL url, String json) throws CalrorelException;

    HttpResponse get(URL url) throws CalrorelException;

    HttpResponse head(URL url) throws CalrorelException;

    HttpResponse getFile(URL url, String filePath) throws CalrorelException;

    HttpResponse put(URL url, String json) throws CalrorelException;

    void shutdown() throws CalrorelException;

}
