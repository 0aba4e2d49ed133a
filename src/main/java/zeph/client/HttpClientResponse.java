package zeph.client;

import java.util.Map;

/**
 * A response HttpClient completes a request with: status, headers and body, or the error that
 * ended the request.
 */
public class HttpClientResponse {
    private final int status;
    private final String statusMessage;
    private final Map<String, String> headers;
    private final byte[] body;
    private final Exception error;
    private final Object opts;

    /**
     * @param headers the headers, names lower-case
     * @param opts the request's opts
     */
    public HttpClientResponse(int status, String statusMessage, Map<String, String> headers, byte[] body,
                              Object opts) {
        this.status = status;
        this.statusMessage = statusMessage;
        this.headers = headers;
        this.body = body;
        this.error = null;
        this.opts = opts;
    }

    /** A response for a request that failed: status 0, no headers or body. */
    public HttpClientResponse(Exception error, Object opts) {
        this.status = 0;
        this.statusMessage = null;
        this.headers = Map.of();
        this.body = new byte[0];
        this.error = error;
        this.opts = opts;
    }

    /** @return the status code, 0 for an error */
    public int getStatus() {
        return status;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    /** @return the headers, names lower-case */
    public Map<String, String> getHeaders() {
        return headers;
    }

    public byte[] getBody() {
        return body;
    }

    /** @return what ended the request, or null for a response from the server */
    public Exception getError() {
        return error;
    }

    /** @return the request's opts */
    public Object getOpts() {
        return opts;
    }

    /** @return whether the connection may be reused: a server response without "Connection: close" */
    public boolean isKeepAlive() {
        String connection = headers.get("connection");
        return error == null && (connection == null || !connection.equalsIgnoreCase("close"));
    }

    public boolean isRedirect() {
        return isRedirect(status);
    }

    static boolean isRedirect(int status) {
        return status == 301 || status == 302 || status == 303 || status == 307 || status == 308;
    }
}
