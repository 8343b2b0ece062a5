/*
 * Creates a self-signed localhost key pair with keytool, writes its certificate and key as PEM
 * files for the StubServer's https mode, and installs a default SSLContext that trusts that key
 * store. An agent login through CalrorelApiFactory must then reach the https stub, which counts
 * one login. SSLContext.setDefault changes the default for the rest of this JVM.
 */
package com.calrorel.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calrorel.agent.injecto.Beekeeper;
import com.calrorel.client.api.CalrorelApiFactory;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HttpsLoginTest {

    @TempDir
    File tmp;

    @Test
    void logsInToAnHttpsHostThatTheJvmTrusts() throws Exception {
        File keyStore = new File(tmp, "stub.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "stub",
                "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "san=ip:127.0.0.1", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", keyStore.getPath(), "-storepass", "changeit").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(keyStore)) {
            store.load(input, "changeit".toCharArray());
        }
        // The stub takes its certificate and key as PEM file paths.
        File cert = pem(new File(tmp, "stub.pem"), "CERTIFICATE", store.getCertificate("stub").getEncoded());
        File key = pem(new File(tmp, "stub.key"), "PRIVATE KEY", store.getKey("stub", "changeit".toCharArray()).getEncoded());
        // what -Djavax.net.ssl.trustStore does at a JVM's start: the JVM's default trust holds the stub's certificate
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        // No key managers are given, so the client presents no certificate of its own.
        context.init(null, trust.getTrustManagers(), null);
        // Any later SSLContext.getDefault in this JVM, such as the one in SSLContextFactory, now
        // trusts the stub's certificate.
        SSLContext.setDefault(context);

        // The --cert option also makes StubServer build an https host.
        try (StubServer stub = new StubServer(tmp, "--cert", cert.getPath(), "--key", key.getPath())) {
            Beekeeper beekeeper = new Beekeeper(stub.context(new File(tmp, ".calrorel"), "secure"));
            beekeeper.getBee(CalrorelApiFactory.class).agent().login();
            assertEquals(1, ((Number) stub.agent("secure").get("logins")).intValue());
        }
    }

    private static File pem(File file, String type, byte[] der) throws Exception {
        // PEM layout: Base64 in 64-character lines separated by "\n".
        String body = Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(der);
        Files.writeString(file.toPath(), "-----BEGIN " + type + "-----\n" + body + "\n-----END " + type + "-----\n");
        return file;
    }
}
