package zeph.http;

import java.util.Map;
import java.util.TreeMap;

/**
 * A parsed request, from HTTP/1.1 or from an HTTP/2 stream.
 */
public class HttpRequest {
    private final HttpMethod method;
    private final String path;
    private final String queryString;
    private final String protocol;
    private final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final byte[] body;
    private int serverPort;
    private boolean secure;

    /**
     * @param method the request method
     * @param target the request target; a query string follows the first '?'
     * @param protocol e.g. "HTTP/1.1"
     * @param headers header names and values, looked up ignoring case
     * @param body the body, or null when there is none
     */
    public HttpRequest(HttpMethod method, String target, String protocol, Map<String, String> headers,
                       byte[] body) {
        this.method = method;
        int q = target.indexOf('?');
        this.path = q < 0 ? target : target.substring(0, q);
        this.queryString = q < 0 ? null : target.substring(q + 1);
        this.protocol = protocol;
        this.headers.putAll(headers);
        this.body = body;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public String getPath() {
        return path;
    }

    /** @return the query string without '?', or null when the target has none */
    public String getQueryString() {
        return queryString;
    }

    public String getProtocol() {
        return protocol;
    }

    /** @return the headers; lookups in this map ignore case */
    public Map<String, String> getHeaders() {
        return headers;
    }

    /** @return the header's value, the name matched ignoring case, or null */
    public String getHeader(String name) {
        return headers.get(name);
    }

    /** @return the body, or null when the request has none */
    public byte[] getBody() {
        return body;
    }

    /**
     * HTTP/1.1 keeps the connection unless "Connection: close"; HTTP/1.0 only with
     * "Connection: keep-alive".
     */
    public boolean isKeepAlive() {
        String connection = getHeader("connection");
        String value = connection == null ? "" : connection.toLowerCase();
        if ("HTTP/1.0".equals(protocol)) {
            return value.contains("keep-alive");
        }
        return !value.contains("close");
    }

    public int getServerPort() {
        return serverPort;
    }

    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    public boolean isSecure() {
        return secure;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    /**
     * @return null: the servers don't record it, and RingAdapter then takes the Host header
     */
    public String getServerName() {
        return null;
    }

    /**
     * @return null: the servers accept without the peer's address, and RingAdapter falls back
     */
    public String getRemoteAddr() {
        return null;
    }
}
