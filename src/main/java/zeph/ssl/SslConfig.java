package zeph.ssl;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;

/**
 * An SSLContext and the engines made from it, offering HTTP/2 and HTTP/1.1 by ALPN.
 */
public class SslConfig {
    private static final String[] ALPN = {"h2", "http/1.1"};

    private final SSLContext context;

    private SslConfig(SSLContext context) {
        this.context = context;
    }

    /**
     * Loads a server's key and certificate from a PKCS12 keystore.
     *
     * @param path the keystore file
     * @param password its password, also the key's
     * @return the configuration
     * @throws Exception if the keystore cannot be read
     */
    public static SslConfig fromPkcs12(String path, String password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            keyStore.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return new SslConfig(context);
    }

    /** @return a server-mode engine offering h2 and http/1.1 */
    public SSLEngine createEngineWithAlpn() {
        SSLEngine engine = context.createSSLEngine();
        engine.setUseClientMode(false);
        SSLParameters params = engine.getSSLParameters();
        params.setApplicationProtocols(ALPN);
        engine.setSSLParameters(params);
        return engine;
    }
}
