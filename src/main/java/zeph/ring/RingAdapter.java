/*
 * Converts a zeph.http request into a Ring request map, a Clojure persistent map with keyword
 * keys, and converts a Ring response map back into an HttpResponse. buildRequestMap lowercases the
 * headers first and then fills missing server name, remote address and protocol with defaults.
 * buildResponse reads only :status, :headers and :body and skips any that are absent or of an
 * unhandled type. errorResponse returns a ready-made Ring map that buildResponse can convert like
 * any other. The only shared state is the keywords and constants, interned once at class load and
 * never changed.
 */
package zeph.ring;

import clojure.lang.IMapEntry;
import clojure.lang.IPersistentMap;
import clojure.lang.ISeq;
import clojure.lang.Keyword;
import clojure.lang.PersistentArrayMap;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import zeph.http.HttpMethod;
import zeph.http.HttpRequest;
import zeph.http.HttpResponse;

/**
 * Converts between zeph.http types and Ring request/response maps.
 * Uses Clojure interop for map construction and Java for type conversion.
 */
public class RingAdapter {

    /**
     * Keys of the request map. Interning them once lets every built map reuse the same Keyword
     * instances instead of looking them up on each request.
     */
    private static final Keyword K_SERVER_PORT = Keyword.intern("server-port");
    private static final Keyword K_SERVER_NAME = Keyword.intern("server-name");
    private static final Keyword K_REMOTE_ADDR = Keyword.intern("remote-addr");
    private static final Keyword K_URI = Keyword.intern("uri");
    private static final Keyword K_QUERY_STRING = Keyword.intern("query-string");
    private static final Keyword K_SCHEME = Keyword.intern("scheme");
    private static final Keyword K_REQUEST_METHOD = Keyword.intern("request-method");
    private static final Keyword K_PROTOCOL = Keyword.intern("protocol");
    private static final Keyword K_HEADERS = Keyword.intern("headers");
    private static final Keyword K_BODY = Keyword.intern("body");

    /**
     * Values for :request-method, always lowercase, so GET becomes :get.
     */
    private static final Keyword M_GET = Keyword.intern("get");
    private static final Keyword M_POST = Keyword.intern("post");
    private static final Keyword M_PUT = Keyword.intern("put");
    private static final Keyword M_DELETE = Keyword.intern("delete");
    private static final Keyword M_HEAD = Keyword.intern("head");
    private static final Keyword M_OPTIONS = Keyword.intern("options");
    private static final Keyword M_PATCH = Keyword.intern("patch");
    private static final Keyword M_TRACE = Keyword.intern("trace");
    private static final Keyword M_CONNECT = Keyword.intern("connect");

    private static final Keyword SCHEME_HTTP = Keyword.intern("http");
    private static final Keyword SCHEME_HTTPS = Keyword.intern("https");

    private static final Keyword K_STATUS = Keyword.intern("status");

    /**
     * Fallbacks used only when the request leaves server name, remote address or protocol null.
     */
    private static final String LOCALHOST = "localhost";
    private static final String DEFAULT_ADDR = "127.0.0.1";
    private static final String HTTP_1_1 = "HTTP/1.1";
    private static final IPersistentMap EMPTY_HEADERS = PersistentArrayMap.EMPTY;

    /**
     * A null method gives a null :request-method value rather than an exception. The switch
     * expression has no default, so it compiles only while it names every HttpMethod constant.
     */
    private static Keyword methodToKeyword(HttpMethod method) {
        return method == null ? null : switch (method) {
            case GET -> M_GET;
            case POST -> M_POST;
            case PUT -> M_PUT;
            case DELETE -> M_DELETE;
            case HEAD -> M_HEAD;
            case OPTIONS -> M_OPTIONS;
            case PATCH -> M_PATCH;
            case TRACE -> M_TRACE;
            case CONNECT -> M_CONNECT;
        };
    }

    /**
     * Convert Java headers map to Clojure lowercase-keyed map.
     */
    private static IPersistentMap convertHeaders(Map<String, String> headers) {
        // Null and empty header maps both yield the shared empty map, so no array is allocated.
        if (headers == null || headers.isEmpty()) {
            return EMPTY_HEADERS;
        }
        int size = headers.size();
        // Flat key-value array holding two slots per header, so {"Content-Type": "text/html"}
        // becomes ["content-type", "text/html"].
        Object[] kvs = new Object[size * 2];
        int i = 0;
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            // Lowercasing can make two keys equal, for example "Accept" and "ACCEPT".
            // createAsIfByAssoc then treats them as repeated assoc calls, so the later one in
            // iteration order wins.
            kvs[i++] = entry.getKey().toLowerCase();
            kvs[i++] = entry.getValue();
        }
        return PersistentArrayMap.createAsIfByAssoc(kvs);
    }

    /**
     * Build Ring request map from HttpRequest.
     */
    public static IPersistentMap buildRequestMap(HttpRequest req) {
        // req must be non-null. Every field below is read from it.
        Map<String, String> javaHeaders = req.getHeaders();
        IPersistentMap headers = convertHeaders(javaHeaders);

        String serverName = req.getServerName();
        if (serverName == null) {
            // Looks up the lowercase string key, which only matches because convertHeaders ran
            // first. A port is no part of the name, so "example.com:8080" gives "example.com";
            // the colons of a bracketed IPv6 literal stay.
            Object host = headers.valAt("host");
            serverName = host != null ? host.toString() : LOCALHOST;
            // Traced: "[::1]:8080" has its last ':' at index 5 and its ']' at index 4, so the name
            // becomes "[::1]". For "[::1]", 2 > 4 fails and the name is kept. For "example.com",
            // -1 > -1 fails as well.
            int colon = serverName.lastIndexOf(':');
            if (colon > serverName.lastIndexOf(']')) {
                serverName = serverName.substring(0, colon);
            }
        }

        byte[] bodyBytes = req.getBody();
        // Each call wraps the bytes in a new stream, so the handler reads from position zero. A
        // null body stays null under :body.
        Object body = bodyBytes != null ? new ByteArrayInputStream(bodyBytes) : null;

        // All ten keys are present even when a value is null, for example a request without a
        // query string.
        return PersistentArrayMap.createAsIfByAssoc(new Object[]{
                K_SERVER_PORT, req.getServerPort(),
                K_SERVER_NAME, serverName,
                K_REMOTE_ADDR, req.getRemoteAddr() != null ? req.getRemoteAddr() : DEFAULT_ADDR,
                K_URI, req.getPath(),
                K_QUERY_STRING, req.getQueryString(),
                K_SCHEME, req.isSecure() ? SCHEME_HTTPS : SCHEME_HTTP,
                K_REQUEST_METHOD, methodToKeyword(req.getMethod()),
                K_PROTOCOL, req.getProtocol() != null ? req.getProtocol() : HTTP_1_1,
                K_HEADERS, headers,
                K_BODY, body
        });
    }

    /**
     * Build HttpResponse from Ring response map.
     */
    @SuppressWarnings("unchecked")
    public static HttpResponse buildResponse(IPersistentMap ringResp) {
        // Entries the map lacks leave resp as its constructor set it.
        HttpResponse resp = new HttpResponse();

        Object status = ringResp.valAt(K_STATUS);
        // Only a Number sets the status. A Clojure long such as 200 is narrowed with intValue, and
        // a string "200" is ignored.
        if (status instanceof Number) {
            resp.setStatus(((Number) status).intValue());
        }

        Object headersObj = ringResp.valAt(K_HEADERS);
        // Header containers that are not IPersistentMap, such as a plain java.util.Map, are
        // skipped entirely.
        if (headersObj instanceof IPersistentMap) {
            IPersistentMap headers = (IPersistentMap) headersObj;
            for (ISeq seq = headers.seq(); seq != null; seq = seq.next()) {
                IMapEntry entry = (IMapEntry) seq.first();
                Object k = entry.key();
                Object v = entry.val();
                // Keyword keys lose their colon, so :content-type becomes "content-type". Values
                // go through toString, so a nil key or value throws NullPointerException. A
                // collection of values, such as several cookies, gives one header per value.
                String keyStr = k instanceof Keyword ? ((Keyword) k).getName() : k.toString();
                if (v instanceof Collection) {
                    // Each element goes through toString, so a nil element inside the collection
                    // throws as well.
                    for (Object value : (Collection<?>) v) resp.addHeader(keyStr, value.toString());
                } else {
                    resp.setHeader(keyStr, v.toString());
                }
            }
        }

        Object body = ringResp.valAt(K_BODY);
        // A nil :body leaves the response body unset.
        if (body != null) {
            if (body instanceof String) resp.setBody((String) body);
            else if (body instanceof byte[]) resp.setBody((byte[]) body);
            else if (body instanceof InputStream) resp.setBody((InputStream) body);
            else if (body instanceof File) resp.setBody((File) body);
            else if (body instanceof ISeq || body instanceof List) {
                // Sequential bodies are joined with no separator through
                // StringBuilder.append(Object). ("a" 1) becomes "a1", and a nil element appends
                // "null".
                StringBuilder sb = new StringBuilder();
                if (body instanceof ISeq) {
                    // An empty seq returns null from seq(), so the loop never runs and the body
                    // becomes "".
                    for (ISeq seq = ((ISeq) body).seq(); seq != null; seq = seq.next()) sb.append(seq.first());
                } else {
                    for (Object o : (List<?>) body) sb.append(o);
                }
                resp.setBody(sb.toString());
            } else resp.setBody(body.toString());
        }

        return resp;
    }

    /**
     * Build error response (500).
     */
    public static IPersistentMap errorResponse() {
        // The status is a boxed Integer, which passes buildResponse's Number check. The header key
        // is a string rather than a keyword, which buildResponse turns into its text with
        // toString.
        return PersistentArrayMap.createAsIfByAssoc(new Object[]{
                K_STATUS, 500,
                K_HEADERS, PersistentArrayMap.createAsIfByAssoc(new Object[]{
                        "Content-Type", "text/plain"
                }),
                K_BODY, "Internal Server Error"
        });
    }
}
