/*
 * Runs HttpClient end to end against four loopback servers: the project's HTTP and HTTPS
 * multi-ring servers with the shared handler, and the JDK's HttpServer and HttpsServer with small
 * contexts for echo, redirects, chunked output, HEAD and a slow reply. All four servers, and one
 * shared client, are created once in start() before any test and torn down in stop(), with the
 * client closed first. Most tests go through send(), which gives each request a 10 s timeout and
 * waits at most 15 s on its future. Tests that assert pool counts build their own client, so that
 * other tests' connections don't show up in the stats.
 */
package zeph.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zeph.http.HttpServerMultiRing;
import zeph.http.HttpServerMultiRingTest;
import zeph.http.HttpsServerMultiRing;
import zeph.http.HttpsServerMultiRingTest;
import zeph.ssl.SslConfig;

/**
 * HttpClient against the project's own servers and against the JDK's HttpServer as an
 * independent peer, all on loopback.
 */
class HttpClientTest {
    /**
     * Holds the keystore generated once for both TLS servers.
     */
    @TempDir
    static Path dir;

    static HttpServerMultiRing zephHttp;
    static HttpsServerMultiRing zephHttps;
    static HttpServer jdkHttp;
    static HttpsServer jdkHttps;
    static String zeph;
    static String zephTls;
    static String jdk;
    static String jdkTls;
    static HttpClient client;

    @BeforeAll
    static void start() throws Exception {
        // freePort releases the probed port again before the server binds it, so the server binds
        // a port that was free a moment earlier.
        int port = HttpServerMultiRingTest.freePort();
        zeph = "http://127.0.0.1:" + port;
        zephHttp = new HttpServerMultiRing("127.0.0.1", port, 1, 64, HttpServerMultiRingTest.HANDLER);
        // run() goes on its own thread so that setup can continue while the server serves.
        new Thread(zephHttp::run).start();

        Path keystore = HttpsServerMultiRingTest.createKeystore(dir);
        port = HttpServerMultiRingTest.freePort();
        zephTls = "https://127.0.0.1:" + port;
        // The same keystore and password back the JDK HTTPS server below, so both TLS peers
        // present the same self-signed certificate.
        zephHttps = new HttpsServerMultiRing("127.0.0.1", port, 1, 64, HttpServerMultiRingTest.HANDLER,
                SslConfig.fromPkcs12(keystore.toString(), "changeit"));
        new Thread(zephHttps::run).start();

        // Port 0 lets the system pick a port, which is read back from getAddress for the base URL.
        jdkHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool keeps the two-second /slow handler from holding up the other contexts.
        jdkHttp.setExecutor(Executors.newCachedThreadPool());
        jdk = "http://127.0.0.1:" + jdkHttp.getAddress().getPort();
        jdkHttp.createContext("/echo", exchange -> reply(exchange, 200, exchange.getRequestBody().readAllBytes()));
        jdkHttp.createContext("/redirect", exchange -> redirect(exchange, "/echo"));
        // Redirects to itself forever, so only the client's redirect limit ends the chain.
        jdkHttp.createContext("/loop", exchange -> redirect(exchange, "/loop"));
        jdkHttp.createContext("/chunked", exchange -> {
            // Length 0 makes the JDK server send a chunked body. The flush pushes "first " out
            // before "second" is written.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("first ".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                out.write("second".getBytes(StandardCharsets.US_ASCII));
            }
        });
        jdkHttp.createContext("/head", exchange -> {
            // Declares five bytes while sending none, which is the shape of a HEAD response.
            exchange.getResponseHeaders().set("Content-Length", "5");
            reply(exchange, 200, new byte[0]);
        });
        jdkHttp.createContext("/slow", exchange -> {
            try {
                // Two seconds outlasts the 200 ms request timeout used in the failure test.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            reply(exchange, 200, new byte[0]);
        });
        jdkHttp.start();

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(HttpsServerMultiRingTest.load(keystore), "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // The server only needs its key, so trust managers and the random source are left null.
        context.init(kmf.getKeyManagers(), null, null);
        jdkHttps = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        jdkHttps.setHttpsConfigurator(new HttpsConfigurator(context));
        jdkTls = "https://127.0.0.1:" + jdkHttps.getAddress().getPort();
        jdkHttps.createContext("/echo", exchange -> reply(exchange, 200, exchange.getRequestBody().readAllBytes()));
        jdkHttps.start();

        // Created last, once every server is listening.
        client = new HttpClient();
    }

    @AfterAll
    static void stop() {
        client.close();
        zephHttp.close();
        zephHttps.close();
        jdkHttp.stop(0);
        jdkHttps.stop(0);
    }

    static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        // For the JDK server, -1 means no body follows, while 0 would switch to chunked encoding,
        // so an empty body maps to -1.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        reply(exchange, 302, new byte[0]);
    }

    static HttpClientResponse send(HttpClientRequest request) throws Exception {
        // The request timeout (10 s) is shorter than the wait on the future (15 s), so a stuck
        // request surfaces through the client's own timeout rather than through the test's wait.
        return client.request(request.timeout(10000)).get(15, TimeUnit.SECONDS);
    }

    static String body(HttpClientResponse response) {
        return new String(response.getBody(), StandardCharsets.UTF_8);
    }

    @Test
    void getAndPostOverHttp11() throws Exception {
        HttpClientResponse hello = send(HttpClientRequest.get(zeph + "/hello"));
        assertNull(hello.getError());
        assertEquals(200, hello.getStatus());
        assertEquals("Hello from Zeph!", body(hello));
        // Header names come back in lower case.
        assertEquals("text/plain; charset=utf-8", hello.getHeaders().get("content-type"));

        HttpClientResponse echo = send(HttpClientRequest.post(jdk + "/echo").body("posted body"));
        assertEquals("posted body", body(echo));

        // Larger than the connection's write buffer: sent in more than one write.
        byte[] big = new byte[200_000];
        Arrays.fill(big, (byte) 'b');
        // The echoed bytes must match all 200 000 sent.
        assertArrayEquals(big, send(HttpClientRequest.post(jdk + "/echo").body(big)).getBody());
    }

    @Test
    void twoGetsReuseOnePooledConnection() throws Exception {
        try (HttpClient own = new HttpClient()) {
            assertEquals(200, own.get(zeph + "/hello").get(10, TimeUnit.SECONDS).getStatus());
            assertEquals(200, own.get(zeph + "/json").get(10, TimeUnit.SECONDS).getStatus());
            HttpClientConnectionPool.Stats stats = own.getPoolStats();
            // One connection in total, and idle after both requests, shows that the second GET
            // reused the first connection once it was back in the pool.
            assertEquals(1, stats.total());
            assertEquals(1, stats.idle());
        }
    }

    @Test
    void redirectsAreFollowedUpToTheLimit() throws Exception {
        // The 302 from /redirect is followed to /echo, which answers 200.
        HttpClientResponse followed = send(HttpClientRequest.post(jdk + "/redirect").body("x"));
        assertEquals(200, followed.getStatus());

        // When the limit of three is used up, the last 302 is returned as the response, with its
        // Location, instead of an error.
        HttpClientResponse looped = send(HttpClientRequest.get(jdk + "/loop").maxRedirects(3));
        assertEquals(302, looped.getStatus());
        assertEquals("/loop", looped.getHeaders().get("location"));
    }

    @Test
    void chunkedBodyAndHeadWithoutBody() throws Exception {
        // The two chunks are joined into one body.
        assertEquals("first second", body(send(HttpClientRequest.get(jdk + "/chunked"))));

        HttpClientResponse head = send(HttpClientRequest.head(jdk + "/head"));
        assertEquals(200, head.getStatus());
        // The client must not wait for the five bytes that Content-Length announces on a HEAD
        // response.
        assertEquals("5", head.getHeaders().get("content-length"));
        assertEquals(0, head.getBody().length);
    }

    @Test
    void httpsByAlpnAndOverHttp11() throws Exception {
        // insecure(true) accepts the self-signed certificate. The project's TLS server answers
        // over HTTP/2, which is why no reason phrase comes back.
        HttpClientResponse h2 = send(HttpClientRequest.get(zephTls + "/json").insecure(true));
        assertEquals(200, h2.getStatus());
        assertTrue(body(h2).contains("\"Hello!\""));
        // HTTP/2 carries no reason phrase.
        assertEquals("", h2.getStatusMessage());

        // The relative redirect is followed on the same HTTP/2 connection setup.
        HttpClientResponse redirected = send(HttpClientRequest.get(zephTls + "/redirect").insecure(true));
        assertEquals(200, redirected.getStatus());
        assertEquals("Hello from Zeph!", body(redirected));

        // The JDK HTTPS server speaks HTTP/1.1, so its reason phrase "OK" comes through.
        HttpClientResponse http11 = send(HttpClientRequest.post(jdkTls + "/echo").body("over tls").insecure(true));
        assertEquals("OK", http11.getStatusMessage());
        assertEquals("over tls", body(http11));
    }

    @Test
    void http2ConnectionClosesOnceItsStreamsComplete() throws Exception {
        try (HttpClient own = new HttpClient()) {
            HttpClientResponse response = own.request(HttpClientRequest.get(zephTls + "/hello").insecure(true))
                    .get(10, TimeUnit.SECONDS);
            assertEquals(200, response.getStatus());
            // Redirected to another host name, the first connection has no stream left either.
            HttpClientResponse away = own.request(HttpClientRequest.get(zephTls + "/away").insecure(true))
                    .get(10, TimeUnit.SECONDS);
            assertEquals("Hello from Zeph!", body(away));
            // Left open, each would count against the pool's per-host limit for good.
            long deadline = System.currentTimeMillis() + 5000;
            // Connections close asynchronously after their streams finish, so the pool is polled
            // for up to five seconds instead of checked once.
            while (own.getPoolStats().total() > 0 && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
            }
            assertEquals(0, own.getPoolStats().total());
        }
    }

    @Test
    void failuresCompleteWithErrorsOrFailTheFuture() throws Exception {
        // Without insecure the self-signed certificate fails verification, and the failure arrives
        // as an error on a completed response rather than as an exception.
        HttpClientResponse untrusted = send(HttpClientRequest.get(zephTls + "/json"));
        assertNotNull(untrusted.getError());
        // Nor does a connection an insecure request left behind pass a verified one.
        assertEquals(200, send(HttpClientRequest.get(jdkTls + "/echo").insecure(true)).getStatus());
        // The pooled connection from the insecure request just before is not reused for this
        // verified request, which fails verification on its own.
        assertNotNull(send(HttpClientRequest.get(jdkTls + "/echo")).getError());

        // A freshly probed port has no listener, so the connection is refused.
        HttpClientResponse refused = send(HttpClientRequest.get("http://127.0.0.1:" + HttpServerMultiRingTest.freePort()));
        assertNotNull(refused.getError());

        // Unlike the failures above, a request timeout (200 ms against the two-second handler)
        // fails the future itself, with TimeoutException as the cause.
        ExecutionException timeout = assertThrows(ExecutionException.class,
                () -> client.request(HttpClientRequest.get(jdk + "/slow").timeout(200)).get(5, TimeUnit.SECONDS));
        assertInstanceOf(TimeoutException.class, timeout.getCause());

        HttpClient closed = new HttpClient();
        closed.close();
        // A closed client fails new requests at once instead of queueing them.
        assertTrue(closed.get(zeph + "/hello").isCompletedExceptionally());
    }
}
