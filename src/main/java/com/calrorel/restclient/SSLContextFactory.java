package com.calrorel.restclient;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * Socket factory of the https connections: the JVM's default SSL context, so its default trust store
 */
public class SSLContextFactory {

    public SSLSocketFactory getSSLSocketFactory() throws NoSuchAlgorithmException {
        return SSLContext.getDefault().getSocketFactory();
    }
}
