package zeph.ssl;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * An SSLContext and the engines made from it, offering HTTP/2 and HTTP/1.1 by ALPN.
 */
public class SslConfig {
    private static final String[] ALPN = {"h2", "http/1.1"};

    private final SSLContext context;
    /** Whether client engines check that the certificate names the host. */
    private final boolean verifyHostname;

    private SslConfig(SSLContext context, boolean verifyHostname) {
        this.context = context;
        this.verifyHostname = verifyHostname;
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
        return new SslConfig(context, false);
    }

    /**
     * @return a client configuration trusting the JDK's trust store and checking host names
     * @throws Exception if the default context cannot be made
     */
    public static SslConfig forClient() throws Exception {
        return new SslConfig(SSLContext.getDefault(), true);
    }

    /**
     * @return a client configuration that accepts any certificate for any host
     * @throws Exception if the context cannot be made
     */
    public static SslConfig forClientInsecure() throws Exception {
        TrustManager acceptAll = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] {acceptAll}, null);
        return new SslConfig(context, false);
    }

    /**
     * @return a client-mode engine for host and port offering h2 and http/1.1; the JDK sends the
     *         host as SNI when it is a name rather than an address
     */
    public SSLEngine createClientEngineWithAlpn(String host, int port) {
        SSLEngine engine = context.createSSLEngine(host, port);
        engine.setUseClientMode(true);
        SSLParameters params = engine.getSSLParameters();
        params.setApplicationProtocols(ALPN);
        if (verifyHostname) {
            params.setEndpointIdentificationAlgorithm("HTTPS");
        }
        engine.setSSLParameters(params);
        return engine;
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
