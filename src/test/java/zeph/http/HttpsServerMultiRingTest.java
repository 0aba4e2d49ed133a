/*
 * Starts one HttpsServerMultiRing for all tests on a free loopback port, with a self-signed PKCS12
 * keystore that keytool writes into a temporary directory. It also builds an SSLContext that
 * trusts that same keystore, so clients can verify the server certificate. Tests reach the server
 * through java.net.http clients pinned to HTTP/1.1 or HTTP/2, which lets ALPN pick the protocol,
 * and through raw SSLSockets for byte-level checks. The handler, the free-port helper, the
 * reference body and the response reader come from HttpServerMultiRingTest. Every test shares the
 * one server, so each test's connections must leave it able to serve the next.
 */
package zeph.http;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zeph.ssl.SslConfig;

/**
 * HttpsServerMultiRing on a loopback port with a keystore made at test time, reached by clients
 * that trust its certificate.
 */
public class HttpsServerMultiRingTest {
    @TempDir
    static Path dir;

    static HttpsServerMultiRing server;
    static int port;
    static SSLContext trusting;

    @BeforeAll
    static void start() throws Exception {
        Path keystore = createKeystore(dir);
        // The server's own keystore is used as the trust store, so its self-signed certificate
        // becomes the only trust anchor the clients need.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(load(keystore));
        trusting = SSLContext.getInstance("TLS");
        // No key managers are given because the clients never present a certificate of their own.
        trusting.init(null, tmf.getTrustManagers(), null);

        port = HttpServerMultiRingTest.freePort();
        // The keystore password here must match the "changeit" that createKeystore passes to
        // keytool, or loading the server key fails.
        server = new HttpsServerMultiRing("127.0.0.1", port, 2, 64, HttpServerMultiRingTest.HANDLER,
                SslConfig.fromPkcs12(keystore.toString(), "changeit"));
        // run is handed to a new thread so that start can return and the tests can proceed while
        // the server serves.
        new Thread(server::run).start();
    }

    /** Makes a self-signed PKCS12 keystore for localhost (password "changeit") with the JDK's keytool. */
    public static Path createKeystore(Path dir) throws Exception {
        Path keystore = dir.resolve("keystore.p12");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "zeph", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", keystore.toString(), "-storepass", "changeit").inheritIO().start();
        // waitFor returns keytool's exit code, so any failure to write the keystore stops setup
        // here instead of surfacing later as a TLS error.
        assertEquals(0, keytool.waitFor());
        return keystore;
    }

    public static KeyStore load(Path keystore) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore.toFile())) {
            store.load(in, "changeit".toCharArray());
        }
        return store;
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    static HttpClient client(HttpClient.Version version) {
        // The version is only a preference; the response's version() shows what ALPN actually
        // negotiated.
        return HttpClient.newBuilder().version(version).sslContext(trusting).build();
    }

    static java.net.http.HttpRequest.Builder request(String path) {
        return java.net.http.HttpRequest.newBuilder(URI.create("https://127.0.0.1:" + port + path));
    }

    /** A TLS socket offering only http/1.1. */
    static SSLSocket connect() throws Exception {
        SSLSocket socket = (SSLSocket) trusting.getSocketFactory().createSocket("127.0.0.1", port);
        SSLParameters params = socket.getSSLParameters();
        // With h2 left out of the ALPN offer the server must choose HTTP/1.1, so the plain request
        // text written by the tests is what it parses.
        params.setApplicationProtocols(new String[] {"http/1.1"});
        socket.setSSLParameters(params);
        // A five-second read timeout makes a missing response fail the test instead of hanging it.
        socket.setSoTimeout(5000);
        return socket;
    }

    @Test
    void http11AndHttp2ByAlpn() throws Exception {
        var http1 = client(HttpClient.Version.HTTP_1_1).send(request("/hello").build(), BodyHandlers.ofString());
        assertEquals(HttpClient.Version.HTTP_1_1, http1.version());
        assertEquals("Hello from Zeph!", http1.body());

        var http2 = client(HttpClient.Version.HTTP_2).send(request("/json").build(), BodyHandlers.ofString());
        assertEquals(HttpClient.Version.HTTP_2, http2.version());
        assertEquals("application/json", http2.headers().firstValue("content-type").orElse(""));
    }

    @Test
    void postBodyAndResponseOverSeveralRecords() throws Exception {
        HttpClient client = client(HttpClient.Version.HTTP_1_1);
        var echo = client.send(request("/echo").POST(BodyPublishers.ofString("posted")).build(),
                BodyHandlers.ofString());
        assertEquals("posted", echo.body());
        var big = client.send(request("/big").build(), BodyHandlers.ofByteArray());
        assertArrayEquals(HttpServerMultiRingTest.BIG, big.body());
    }

    @Test
    void keepAliveThenChunkedStreamThenCloseNotify() throws Exception {
        try (SSLSocket socket = connect()) {
            OutputStream out = socket.getOutputStream();
            out.write("GET /hello HTTP/1.1\r\nHost: x\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            // readResponse reads one response and leaves the socket open, so the next request goes
            // over the same kept-alive connection.
            assertTrue(HttpServerMultiRingTest.readResponse(socket.getInputStream()).endsWith("Hello from Zeph!"));

            out.write("GET /stream HTTP/1.1\r\nHost: x\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            String streamed = HttpServerMultiRingTest.readResponse(socket.getInputStream());
            assertTrue(streamed.contains("Transfer-Encoding: chunked"), streamed);
            // The chunk size d is hex for 13, the length of "streamed body", and the zero-length
            // chunk that follows ends the body.
            assertTrue(streamed.endsWith("d\r\nstreamed body\r\n0\r\n\r\n"), streamed);

            out.write("GET /json HTTP/1.1\r\nHost: x\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            String last = HttpServerMultiRingTest.readResponse(socket.getInputStream());
            assertTrue(last.contains("Connection: close"), last);
            // After a response carrying Connection: close, the server ends the TLS connection, so
            // the next read reports end of stream.
            assertEquals(-1, socket.getInputStream().read());
        }
        try (SSLSocket socket = connect()) {
            socket.getOutputStream().write("GET /broken HTTP/1.1\r\nHost: x\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            // readAllBytes reads until the server closes the connection. The body stops after one
            // 4-byte chunk ("part") with no terminating zero chunk, so the test expects the stream
            // to be cut off rather than completed.
            String response = new String(socket.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
            assertTrue(response.endsWith("\r\n\r\n4\r\npart\r\n"), response);
        }
    }

    @Test
    void plainHttpEndsOnlyItsConnection() throws Exception {
        // Plain HTTP sent to the TLS port must end only this connection; the request that follows
        // checks that the server still answers over TLS.
        try (Socket plain = new Socket("127.0.0.1", port)) {
            plain.setSoTimeout(5000);
            plain.getOutputStream().write("GET / HTTP/1.1\r\nHost: x\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            assertEquals(-1, plain.getInputStream().read());
        }
        var after = client(HttpClient.Version.HTTP_1_1).send(request("/hello").build(), BodyHandlers.ofString());
        assertEquals(200, after.statusCode());
    }
}
