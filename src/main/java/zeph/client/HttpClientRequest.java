package zeph.client;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/**
 * A request for HttpClient: method, URL, headers, body and the options the worker reads.
 * Setters return the request, so they chain.
 */
public class HttpClientRequest {
    private final String method;
    private String host;
    private int port;
    private boolean secure;
    /** Path and query, as sent in the request line. */
    private String path;
    private final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private byte[] body;
    private long timeout;
    private boolean followRedirects = true;
    private int maxRedirects = 5;
    private int keepalive = 120000;
    private boolean insecure;
    private Object opts;

    private HttpClientRequest(String method, String url) {
        this.method = method;
        url(url);
    }

    public static HttpClientRequest get(String url) {
        return new HttpClientRequest("GET", url);
    }

    public static HttpClientRequest post(String url) {
        return new HttpClientRequest("POST", url);
    }

    public static HttpClientRequest put(String url) {
        return new HttpClientRequest("PUT", url);
    }

    public static HttpClientRequest delete(String url) {
        return new HttpClientRequest("DELETE", url);
    }

    public static HttpClientRequest head(String url) {
        return new HttpClientRequest("HEAD", url);
    }

    /**
     * Points the request at another http or https URL (a redirect's target).
     *
     * @throws IllegalArgumentException if the URL is not absolute http or https
     */
    public HttpClientRequest url(String url) {
        URI uri = URI.create(url);
        String scheme = uri.getScheme();
        if (!"http".equals(scheme) && !"https".equals(scheme) || uri.getHost() == null) {
            throw new IllegalArgumentException("Not an http or https URL: " + url);
        }
        this.secure = scheme.equals("https");
        this.host = uri.getHost();
        this.port = uri.getPort() > 0 ? uri.getPort() : secure ? 443 : 80;
        String rawPath = uri.getRawPath();
        this.path = (rawPath == null || rawPath.isEmpty() ? "/" : rawPath)
                + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");
        return this;
    }

    /** Sets a header, replacing one of the same name in any case. */
    public HttpClientRequest header(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public HttpClientRequest body(byte[] body) {
        this.body = body;
        return this;
    }

    /** Sets the body as UTF-8 text. */
    public HttpClientRequest body(String body) {
        return body(body.getBytes(StandardCharsets.UTF_8));
    }

    /** Fails the request's future after this many milliseconds; 0 or less means none. */
    public HttpClientRequest timeout(long timeoutMs) {
        this.timeout = timeoutMs;
        return this;
    }

    /** Whether 3xx answers with a Location are followed (on by default). */
    public HttpClientRequest followRedirects(boolean followRedirects) {
        this.followRedirects = followRedirects;
        return this;
    }

    /** How many redirects are followed at most (5 by default). */
    public HttpClientRequest maxRedirects(int maxRedirects) {
        this.maxRedirects = maxRedirects;
        return this;
    }

    /**
     * Keep-alive in milliseconds (120000 by default); positive puts the connection back in the
     * pool after the response, whose idle timeout then applies. 0 or less closes it.
     */
    public HttpClientRequest keepalive(int keepaliveMs) {
        this.keepalive = keepaliveMs;
        return this;
    }

    /** Whether an https server's certificate is accepted without checking. */
    public HttpClientRequest insecure(boolean insecure) {
        this.insecure = insecure;
        return this;
    }

    /** Any value, handed back on the response. */
    public HttpClientRequest opts(Object opts) {
        this.opts = opts;
        return this;
    }

    public String getMethod() {
        return method;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public boolean isSecure() {
        return secure;
    }

    /** @return the path and query */
    public String getPath() {
        return path;
    }

    /** @return host, with the port unless it is the scheme's default */
    public String getAuthority() {
        return port == (secure ? 443 : 80) ? host : host + ":" + port;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public byte[] getBody() {
        return body;
    }

    public long getTimeout() {
        return timeout;
    }

    public boolean isFollowRedirects() {
        return followRedirects;
    }

    public int getMaxRedirects() {
        return maxRedirects;
    }

    public int getKeepalive() {
        return keepalive;
    }

    public boolean isInsecure() {
        return insecure;
    }

    public Object getOpts() {
        return opts;
    }

    /** @return the HTTP/1.1 request: request line, Host, the headers, Content-Length and body */
    public byte[] encode() {
        StringBuilder sb = new StringBuilder(method).append(' ').append(path).append(" HTTP/1.1\r\n");
        if (!headers.containsKey("Host")) {
            sb.append("Host: ").append(getAuthority()).append("\r\n");
        }
        headers.forEach((name, value) -> sb.append(name).append(": ").append(value).append("\r\n"));
        if (body != null) {
            sb.append("Content-Length: ").append(body.length).append("\r\n");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(sb.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
        if (body != null) {
            out.writeBytes(body);
        }
        return out.toByteArray();
    }
}
