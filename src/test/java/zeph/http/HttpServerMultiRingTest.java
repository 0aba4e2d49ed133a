/*
 * Runs one HttpServerMultiRing on a free loopback port for the whole class, using HANDLER, which
 * HttpClientTest also reuses, as is freePort. Tests talk to it either through the JDK client or
 * over raw sockets, reading replies with readResponse, which understands just enough framing for
 * these cases. They check keep-alive, a request split across writes, 400 and 500 answers, chunked
 * streaming, and a body that fails midway. Separate SQPOLL servers on their own ports test idle
 * wake-ups and many short connections, and the h2c test moves bodies larger than one HTTP/2
 * flow-control window both ways.
 */
package zeph.http;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * HttpServerMultiRing on a loopback port: HTTP/1.1 framing, errors, streaming and h2c.
 */
public class HttpServerMultiRingTest {
    /**
     * Filled with 'z' in start(). At 100 000 bytes it is larger than the default 65 535-byte
     * HTTP/2 window, which the h2c test relies on.
     */
    static final byte[] BIG = new byte[100_000];

    static HttpServerMultiRing server;
    static int port;

    /** A handler like main's, with paths for the body, streaming, failure and size cases. */
    public static final Function<HttpRequest, HttpResponse> HANDLER = request -> switch (request.getPath()) {
        // Both "/" and "/hello" give the same greeting.
        case "/", "/hello" -> HttpResponse.ok("Hello from Zeph!");
        case "/json" -> HttpResponse.json("{\"message\": \"Hello!\"}");
        // Sends back whatever body came in, including none.
        case "/echo" -> {
            HttpResponse response = new HttpResponse();
            response.setBody(request.getBody());
            yield response;
        }
        // An InputStream body has no known length and goes out chunked, as
        // inputStreamBodyArrivesChunked checks.
        case "/stream" -> {
            HttpResponse response = new HttpResponse();
            response.setBody(new ByteArrayInputStream("streamed body".getBytes(StandardCharsets.UTF_8)));
            yield response;
        }
        case "/big" -> {
            HttpResponse response = new HttpResponse();
            response.setBody(BIG);
            yield response;
        }
        // A relative Location on the same server.
        case "/redirect" -> {
            HttpResponse response = new HttpResponse();
            response.setStatus(302);
            response.setHeader("Location", "/hello");
            yield response;
        }
        case "/away" -> {
            HttpResponse response = new HttpResponse();
            response.setStatus(302);
            response.setHeader("Location", "https://localhost:" + request.getServerPort() + "/hello");
            yield response;
        }
        case "/broken" -> {
            HttpResponse response = new HttpResponse();
            // Yields "part", then throws on the next read, so the body fails after its first
            // chunk.
            response.setBody(new SequenceInputStream(new ByteArrayInputStream("part".getBytes(StandardCharsets.UTF_8)),
                    new InputStream() {
                        @Override
                        public int read() throws IOException {
                            throw new IOException("body read failed");
                        }
                    }));
            yield response;
        }
        // The exception escapes the handler and has to be answered with 500.
        case "/boom" -> throw new IllegalStateException("handler failed");
        default -> HttpResponse.notFound();
    };

    @BeforeAll
    static void start() throws Exception {
        Arrays.fill(BIG, (byte) 'z');
        port = freePort();
        server = new HttpServerMultiRing("127.0.0.1", port, 2, 64, HANDLER);
        // run() gets its own thread so that tests can start once start() returns.
        new Thread(server::run).start();
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    public static int freePort() throws IOException {
        try (ServerSocket probe = new ServerSocket(0)) {
            return probe.getLocalPort();
        }
    }

    /** Reads one response: head, then a Content-Length body or a chunked one up to its end. */
    static String readResponse(InputStream in) throws IOException {
        // Reads one byte at a time until the blank line ending the head, so nothing past the head
        // is consumed.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (!out.toString(StandardCharsets.ISO_8859_1).contains("\r\n\r\n")) {
            out.write(in.read());
        }
        String head = out.toString(StandardCharsets.ISO_8859_1);
        // "Content-Length: " is 16 characters, so the number runs from there to the line end:
        // "Content-Length: 11\r\n" gives 11 body bytes to read.
        int at = head.indexOf("Content-Length: ");
        if (at >= 0) {
            out.write(in.readNBytes(Integer.parseInt(head.substring(at + 16, head.indexOf("\r\n", at)))));
        } else {
            // Without Content-Length the body is taken as chunked and read up to the zero chunk
            // and its blank line, with no trailers expected.
            while (!out.toString(StandardCharsets.ISO_8859_1).endsWith("0\r\n\r\n")) {
                out.write(in.read());
            }
        }
        return out.toString(StandardCharsets.ISO_8859_1);
    }

    static Socket connect() throws IOException {
        Socket socket = new Socket("127.0.0.1", port);
        // A five-second read timeout turns a missing reply into a failure instead of a hang.
        socket.setSoTimeout(5000);
        return socket;
    }

    static java.net.http.HttpResponse<String> send(HttpClient client, java.net.http.HttpRequest request)
            throws Exception {
        return client.send(request, BodyHandlers.ofString());
    }

    @Test
    void answersLikeMain() throws Exception {
        // Pinned to HTTP/1.1 so that the JDK client doesn't attempt an h2c upgrade here.
        HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
        String base = "http://127.0.0.1:" + port;
        var hello = send(client, java.net.http.HttpRequest.newBuilder(URI.create(base + "/hello")).build());
        assertEquals(200, hello.statusCode());
        assertEquals("Hello from Zeph!", hello.body());
        var json = send(client, java.net.http.HttpRequest.newBuilder(URI.create(base + "/json")).build());
        assertEquals("application/json", json.headers().firstValue("content-type").orElse(""));
        var missing = send(client, java.net.http.HttpRequest.newBuilder(URI.create(base + "/nothing")).build());
        assertEquals(404, missing.statusCode());
    }

    @Test
    void sqPollWorkersAnswerAfterTheirThreadSleeps() throws Exception {
        int sqPollPort = freePort();
        // A 10 ms idle time puts the kernel's SQ thread to sleep between the two requests.
        try (HttpServerMultiRing sqPoll = new HttpServerMultiRing("127.0.0.1", sqPollPort, 1, 64, HANDLER, true, 10)) {
            new Thread(sqPoll::run).start();
            HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
            for (int i = 0; i < 2; i++) {
                // 100 ms is ten times the 10 ms idle time, so each request arrives while the SQ
                // thread sleeps.
                Thread.sleep(100);
                var response = send(client, java.net.http.HttpRequest.newBuilder(
                        URI.create("http://127.0.0.1:" + sqPollPort + "/hello")).timeout(Duration.ofSeconds(5)).build());
                assertEquals("Hello from Zeph!", response.body());
            }
        }
    }

    @Test
    void sqPollWorkerAnswersEveryShortConnection() throws Exception {
        int sqPollPort = freePort();
        // With SQPOLL the kernel closes a socket before the worker sees the close completion, so
        // new connections often get the fd of one that is still closing.
        try (HttpServerMultiRing sqPoll = new HttpServerMultiRing("127.0.0.1", sqPollPort, 1, 64, HANDLER, true, 1000)) {
            new Thread(sqPoll::run).start();
            List<Thread> clients = new ArrayList<>();
            AtomicInteger answered = new AtomicInteger();
            // Eight virtual threads making 250 connections each gives 2000 single-request
            // connections, and each one must be answered.
            for (int t = 0; t < 8; t++) {
                clients.add(Thread.startVirtualThread(() -> {
                    for (int i = 0; i < 250; i++) {
                        try (Socket socket = new Socket("127.0.0.1", sqPollPort)) {
                            // A reply slower than two seconds throws, and the request is simply
                            // not counted.
                            socket.setSoTimeout(2000);
                            socket.getOutputStream().write("GET /hello HTTP/1.1\r\nHost: x\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                            if (readResponse(socket.getInputStream()).endsWith("Hello from Zeph!")) {
                                answered.incrementAndGet();
                            }
                        } catch (IOException e) {
                            // An unanswered request is counted as missing below.
                        }
                    }
                }));
            }
            for (Thread client : clients) {
                client.join();
            }
            assertEquals(2000, answered.get());
        }
    }

    @Test
    void keepAliveServesTwoRequestsOnOneSocket() throws Exception {
        try (Socket socket = connect()) {
            OutputStream out = socket.getOutputStream();
            for (String path : new String[] {"/hello", "/json"}) {
                // Both requests go over the same socket, and each reply must announce keep-alive.
                out.write(("GET " + path + " HTTP/1.1\r\nHost: x\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                String response = readResponse(socket.getInputStream());
                assertTrue(response.startsWith("HTTP/1.1 200 OK"), response);
                assertTrue(response.contains("Connection: keep-alive"), response);
            }
        }
    }

    @Test
    void requestSplitOverTwoWritesAndPostBody() throws Exception {
        try (Socket socket = connect()) {
            OutputStream out = socket.getOutputStream();
            // The first write ends in the middle of a header name. The flush and the pause let the
            // server read it alone, so the parser has to wait for the rest.
            out.write("POST /echo HTTP/1.1\r\nHost: x\r\nContent-Le".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            Thread.sleep(200);
            out.write("ngth: 11\r\n\r\nhello world".getBytes(StandardCharsets.US_ASCII));
            String response = readResponse(socket.getInputStream());
            assertTrue(response.startsWith("HTTP/1.1 200 OK"), response);
            assertTrue(response.endsWith("\r\n\r\nhello world"), response);
        }
    }

    @Test
    void malformedRequestIsAnswered400AndClosed() throws Exception {
        try (Socket socket = connect()) {
            socket.getOutputStream().write("NONSENSE\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            // readAllBytes only returns when the server closes the socket, so reaching the
            // assertions already shows the close.
            String response = new String(socket.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
            assertTrue(response.startsWith("HTTP/1.1 400 Bad Request"), response);
            assertTrue(response.contains("Connection: close"), response);
        }
    }

    @Test
    void inputStreamBodyArrivesChunked() throws Exception {
        try (Socket socket = connect()) {
            socket.getOutputStream().write("GET /stream HTTP/1.1\r\nHost: x\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            String response = readResponse(socket.getInputStream());
            assertTrue(response.contains("Transfer-Encoding: chunked"), response);
            // "d" is hex for 13, the length of "streamed body", and the zero chunk ends the body.
            assertTrue(response.endsWith("\r\n\r\nd\r\nstreamed body\r\n0\r\n\r\n"), response);
        }
        // A body that fails partway can't be finished, so its connection ends after what was read.
        try (Socket socket = connect()) {
            socket.getOutputStream().write("GET /broken HTTP/1.1\r\nHost: x\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            String response = new String(socket.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
            // The "part" chunk is sent, but no zero chunk follows it. readAllBytes returns only
            // because the server closes the connection.
            assertTrue(response.endsWith("\r\n\r\n4\r\npart\r\n"), response);
        }
    }

    @Test
    void handlerExceptionIsAnswered500() throws Exception {
        try (Socket socket = connect()) {
            socket.getOutputStream().write("GET /boom HTTP/1.1\r\nHost: x\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            assertTrue(readResponse(socket.getInputStream()).startsWith("HTTP/1.1 500 Internal Server Error"));
        }
    }

    @Test
    void h2cUpgradeThenLargeBodiesBothWays() throws Exception {
        // Over plain http the JDK client asks for an h2c upgrade on the first request, so HTTP_2
        // as the version shows that the server accepted it.
        HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_2).build();
        String base = "http://127.0.0.1:" + port;
        var hello = send(client, java.net.http.HttpRequest.newBuilder(URI.create(base + "/hello")).build());
        assertEquals(HttpClient.Version.HTTP_2, hello.version());
        assertEquals("Hello from Zeph!", hello.body());

        // 100 000 bytes exceed one HTTP/2 window, so the download needs the client's window
        // updates to finish.
        var big = client.send(java.net.http.HttpRequest.newBuilder(URI.create(base + "/big")).build(),
                BodyHandlers.ofByteArray());
        assertEquals(HttpClient.Version.HTTP_2, big.version());
        assertArrayEquals(BIG, big.body());
        assertEquals("streamed body",
                send(client, java.net.http.HttpRequest.newBuilder(URI.create(base + "/stream")).build()).body());

        // An upload over 64 KiB only completes when the server gives the window back.
        var echo = client.send(java.net.http.HttpRequest.newBuilder(URI.create(base + "/echo"))
                .POST(BodyPublishers.ofByteArray(BIG)).build(), BodyHandlers.ofByteArray());
        assertEquals(HttpClient.Version.HTTP_2, echo.version());
        assertArrayEquals(BIG, echo.body());
    }
}
