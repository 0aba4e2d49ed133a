/*
 * Checks RingAdapter in both directions: an HttpRequest becomes a Clojure map keyed by Ring
 * keywords, and a Ring response map read from Clojure text becomes an HttpResponse.
 */
package zeph.ring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import clojure.java.api.Clojure;
import clojure.lang.IPersistentMap;
import clojure.lang.Keyword;

import org.junit.jupiter.api.Test;

import zeph.http.HttpMethod;
import zeph.http.HttpRequest;
import zeph.http.HttpResponse;

/**
 * RingAdapter's conversions between zeph.http types and Ring maps.
 */
class RingAdapterTest {

    @Test
    void requestMapCarriesRingKeys() throws Exception {
        // The target carries a query string, which has to come out split into uri and
        // query-string.
        HttpRequest request = new HttpRequest(HttpMethod.POST, "/items?id=7", "HTTP/1.1",
                Map.of("Host", "example.org", "Content-Type", "text/plain"),
                "payload".getBytes(StandardCharsets.UTF_8));
        // The port is taken from setServerPort, since the Host header has no port; setSecure(true)
        // gives the https scheme.
        request.setServerPort(8443);
        request.setSecure(true);

        IPersistentMap map = RingAdapter.buildRequestMap(request);

        assertEquals("/items", map.valAt(Keyword.intern("uri")));
        assertEquals("id=7", map.valAt(Keyword.intern("query-string")));
        assertEquals(8443, map.valAt(Keyword.intern("server-port")));
        // server-name comes from the Host header.
        assertEquals("example.org", map.valAt(Keyword.intern("server-name")));
        assertEquals(Keyword.intern("https"), map.valAt(Keyword.intern("scheme")));
        // The method becomes a lower-case keyword.
        assertEquals(Keyword.intern("post"), map.valAt(Keyword.intern("request-method")));
        IPersistentMap headers = (IPersistentMap) map.valAt(Keyword.intern("headers"));
        // Header keys are lower-case strings, not keywords.
        assertEquals("text/plain", headers.valAt("content-type"));
        // The body arrives as an InputStream, so it can be read only once.
        InputStream body = (InputStream) map.valAt(Keyword.intern("body"));
        assertEquals("payload", new String(body.readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    void responseMapBecomesResponse() {
        // Header keys are keywords, set-cookie holds a vector, and the body is a list that mixes
        // strings with a number.
        IPersistentMap ring = (IPersistentMap) Clojure.read(
                "{:status 201 :headers {:content-type \"text/x\" :set-cookie [\"a=1\" \"b=2\"]}"
                        + " :body (\"a\" 1 \"b\")}");

        HttpResponse response = RingAdapter.buildResponse(ring);

        assertEquals(201, response.getStatus());
        assertEquals("text/x", response.getHeaders().get("content-type"));
        // Each body element is written in its string form, so "a", 1 and "b" join into "a1b".
        assertEquals("a1b", new String(response.getBody(), StandardCharsets.UTF_8));
        // A vector of values gives one header line each.
        assertTrue(new String(response.encode(), StandardCharsets.ISO_8859_1)
                .contains("set-cookie: a=1\r\nset-cookie: b=2\r\n"));
    }
}
