/*
 * Checks the client's building blocks without a network peer, except one real socket for the pool.
 * Requests are encoded from their URLs, and a response parser is fed text in pieces. The parser
 * keeps its state between parse calls, so one parser instance is fed several reads in order. The
 * last test walks a small pool through its connection limits, the release and acquire cycle, and
 * expiry of idle connections.
 */
package zeph.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import zeph.uring.Socket;

/**
 * The rules the client's worker rests on: URL handling, response framing and pool limits.
 */
class HttpClientPartsTest {

    /**
     * Encodes as ISO-8859-1 so that each char becomes exactly one byte, then hands the whole array
     * to the same parser, which carries its state over from earlier calls.
     */
    static HttpResponseParser.Result parse(HttpResponseParser parser, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        return parser.parse(bytes, 0, bytes.length);
    }

    @Test
    void urlsGiveHostPortAndPath() {
        // The port is not a default one, so the encoded Host header keeps ":8080". Content-Length
        // is 2, taken from the body "hi".
        HttpClientRequest request = HttpClientRequest.post("http://example.org:8080/a/b?c=d").body("hi");
        assertEquals("example.org", request.getHost());
        assertEquals(8080, request.getPort());
        String encoded = new String(request.encode(), StandardCharsets.ISO_8859_1);
        assertEquals("POST /a/b?c=d HTTP/1.1\r\nHost: example.org:8080\r\nContent-Length: 2\r\n\r\nhi", encoded);

        // Re-targets the same request. https turns on isSecure and the default port 443, the Host
        // header drops the port, and an empty path is sent as "/".
        request.url("https://example.org");
        assertTrue(request.isSecure());
        assertEquals(443, request.getPort());
        assertTrue(new String(request.encode(), StandardCharsets.ISO_8859_1).startsWith("POST / HTTP/1.1\r\nHost: example.org\r\n"));

        // Only the http and https schemes are accepted.
        assertThrows(IllegalArgumentException.class, () -> HttpClientRequest.get("ftp://example.org/"));
    }

    @Test
    void chunkedResponseSplitOverReads() {
        HttpResponseParser parser = new HttpResponseParser();
        // The first read ends three bytes into a five-byte chunk, so the parser must keep its
        // chunk position across calls.
        assertEquals(HttpResponseParser.Result.NEED_MORE,
                parse(parser, "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\nX-Tag: a\r\n\r\n5\r\nhel"));
        // The chunk extension ";ext=1" is skipped and the size 6 still read. The zero chunk alone
        // is not the end, because its closing CRLF has not yet arrived.
        assertEquals(HttpResponseParser.Result.NEED_MORE, parse(parser, "lo\r\n6;ext=1\r\n world\r\n0\r\n"));
        assertEquals(HttpResponseParser.Result.COMPLETE, parse(parser, "\r\n"));
        assertEquals("hello world", new String(parser.getBody(), StandardCharsets.US_ASCII));
        // Header names are looked up in lower case, whatever their case on the wire.
        assertEquals("a", parser.getHeaders().get("x-tag"));
    }

    @Test
    void bodilessResponsesAndGarbage() {
        // 204, 304 and 1xx responses end at the blank line even with Content-Length 10, and they
        // leave an empty body rather than waiting for ten bytes.
        for (String status : new String[] {"204 No Content", "304 Not Modified", "100 Continue"}) {
            HttpResponseParser parser = new HttpResponseParser();
            assertEquals(HttpResponseParser.Result.COMPLETE,
                    parse(parser, "HTTP/1.1 " + status + "\r\nContent-Length: 10\r\n\r\n"), status);
            assertEquals(0, parser.getBody().length);
        }
        HttpResponseParser redirect = new HttpResponseParser();
        assertEquals(HttpResponseParser.Result.COMPLETE,
                parse(redirect, "HTTP/1.1 307 Temporary Redirect\r\nLocation: /next\r\nContent-Length: 0\r\n\r\n"));
        assertTrue(redirect.isRedirect());
        assertEquals("/next", redirect.getRedirectLocation());

        HttpResponseParser garbage = new HttpResponseParser();
        // A first line that isn't an HTTP status line is an error, and the message quotes what
        // arrived.
        assertEquals(HttpResponseParser.Result.ERROR, parse(garbage, "SSH-2.0-OpenSSH\r\n\r\n"));
        assertTrue(garbage.getErrorMessage().contains("SSH-2.0"));
        HttpResponseParser badChunk = new HttpResponseParser();
        // "zz" is not a hex chunk size.
        assertEquals(HttpResponseParser.Result.ERROR,
                parse(badChunk, "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\nzz\r\n"));
    }

    @Test
    void poolLimitsReuseAndIdleTimeout() throws Exception {
        // With these limits, a second plain connection to a:80 is refused, a secure one to a:80 is
        // still allowed, and b:80 is refused once two connections exist. The third argument acts
        // as an idle time in milliseconds (see the sleep below).
        HttpClientConnectionPool pool = new HttpClientConnectionPool(1, 2, 50, 1000);
        HttpClientConnection first = pool.createConnection("a", 80, false);
        assertNull(pool.createConnection("a", 80, false));
        HttpClientConnection other = pool.createConnection("a", 80, true);
        assertNotEquals(first.getId(), other.getId());
        assertNull(pool.createConnection("b", 80, false));

        // Only a released connection is handed back, so tryAcquire finds nothing while first is
        // still out.
        first.setFd(Socket.createClientSocket());
        assertNull(pool.tryAcquire("a", 80, false));
        pool.release(first);
        // The secure flag is part of the match, so a released plain connection does not serve a
        // secure request.
        assertNull(pool.tryAcquire("a", 80, true));
        assertSame(first, pool.tryAcquire("a", 80, false));
        // Both connections are counted and none is idle, since first was just acquired again.
        assertEquals(new HttpClientConnectionPool.Stats(2, 0, 1), pool.getStats());

        pool.release(first);
        // 100 ms outlasts the 50 ms idle limit, so the released connection is dropped: nothing can
        // be acquired and only the never-released secure one still counts.
        Thread.sleep(100);
        assertNull(pool.tryAcquire("a", 80, false));
        assertEquals(1, pool.getStats().total());
        pool.close();
    }
}
