/*
 * Feeds raw request text to HttpParser and checks the resulting HttpRequest. The tests cover a
 * body that arrives across two parse calls, reuse of one parser after reset(), inputs the parser
 * must reject, and the keep-alive decision for each version and Connection header combination.
 */
package zeph.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The request parsing and keep-alive rules the HTTP/1.1 servers rest on.
 */
class HttpParserTest {

    /**
     * Encodes each char as one byte and parses the whole array with the given parser, which may
     * hold state from an earlier call.
     */
    static HttpParser.Result parse(HttpParser parser, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        return parser.parse(bytes, 0, bytes.length);
    }

    @Test
    void bodyIsAwaitedUntilContentLengthIsIn() {
        HttpParser parser = new HttpParser();
        // Only two of the five declared body bytes are in, so the parser waits. The second call
        // supplies "cde" and completes the request.
        assertEquals(HttpParser.Result.NEED_MORE, parse(parser, "PUT /a?b=c HTTP/1.1\r\nContent-Length: 5\r\n\r\nab"));
        assertEquals(HttpParser.Result.COMPLETE, parse(parser, "cde"));
        HttpRequest request = parser.getRequest();
        assertEquals(HttpMethod.PUT, request.getMethod());
        // The path is split at '?' into path and query string.
        assertEquals("/a", request.getPath());
        assertEquals("b=c", request.getQueryString());
        assertEquals("5", request.getHeader("content-length"));
        assertEquals("abcde", new String(request.getBody(), StandardCharsets.ISO_8859_1));

        // reset() clears the previous request so that the same parser can read the next one on a
        // connection.
        parser.reset();
        assertEquals(HttpParser.Result.COMPLETE, parse(parser, "GET / HTTP/1.1\r\n\r\n"));
        // With no body the result is null, not an empty array, and a path without '?' has a null
        // query.
        assertNull(parser.getRequest().getBody());
        assertNull(parser.getRequest().getQueryString());
    }

    @Test
    void malformedRequestsAreErrors() {
        // An unknown method, a missing version, a header line without a colon, and a non-numeric
        // or negative Content-Length are each an error.
        for (String text : new String[] {
                "FETCH / HTTP/1.1\r\n\r\n",
                "GET /\r\n\r\n",
                "GET / HTTP/1.1\r\nno colon here\r\n\r\n",
                "POST / HTTP/1.1\r\nContent-Length: ten\r\n\r\n",
                "POST / HTTP/1.1\r\nContent-Length: -1\r\n\r\n"}) {
            assertEquals(HttpParser.Result.ERROR, parse(new HttpParser(), text), text);
        }
    }

    @Test
    void keepAliveFollowsVersionAndConnectionHeader() {
        HttpParser parser = new HttpParser();
        parse(parser, "GET / HTTP/1.1\r\n\r\n");
        // HTTP/1.1 keeps the connection alive by default, and "Connection: Close" turns it off
        // regardless of case. HTTP/1.0 closes by default unless the request says keep-alive.
        assertTrue(parser.getRequest().isKeepAlive());
        parser.reset();
        parse(parser, "GET / HTTP/1.1\r\nConnection: Close\r\n\r\n");
        assertFalse(parser.getRequest().isKeepAlive());
        parser.reset();
        parse(parser, "GET / HTTP/1.0\r\n\r\n");
        assertFalse(parser.getRequest().isKeepAlive());
        parser.reset();
        parse(parser, "GET / HTTP/1.0\r\nConnection: keep-alive\r\n\r\n");
        assertTrue(parser.getRequest().isKeepAlive());
    }
}
