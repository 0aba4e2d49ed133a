package zeph.http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/**
 * A response: status, headers and a body held in memory or streamed from an InputStream or File.
 */
public class HttpResponse {
    private int status = 200;
    private final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private byte[] body = new byte[0];
    private InputStream bodyStream;
    private long contentLength;

    /** @return a 200 response with a plain-text body */
    public static HttpResponse ok(String text) {
        return text(200, text);
    }

    /** @return a 200 response with a JSON body */
    public static HttpResponse json(String json) {
        HttpResponse response = new HttpResponse();
        response.setHeader("Content-Type", "application/json");
        response.setBody(json);
        return response;
    }

    /** @return a 404 response */
    public static HttpResponse notFound() {
        return text(404, "Not Found");
    }

    /** @return a 400 response */
    public static HttpResponse badRequest() {
        return text(400, "Bad Request");
    }

    /** @return a 500 response */
    public static HttpResponse serverError() {
        return text(500, "Internal Server Error");
    }

    private static HttpResponse text(int status, String text) {
        HttpResponse response = new HttpResponse();
        response.setStatus(status);
        response.setHeader("Content-Type", "text/plain; charset=utf-8");
        response.setBody(text);
        return response;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * @return the headers; names are matched ignoring case, and a header added more than once
     * holds its values joined by newlines, each sent as a header of its own
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    /** Sets a header, replacing one of the same name in any case. */
    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    /** Adds a header, keeping those of the same name before it. */
    public void addHeader(String name, String value) {
        headers.merge(name, value, (old, added) -> old + "\n" + added);
    }

    /** @return the in-memory body (empty for a streamed one) */
    public byte[] getBody() {
        return body;
    }

    /** Sets the body as UTF-8 text. */
    public void setBody(String text) {
        setBody(text.getBytes(StandardCharsets.UTF_8));
    }

    public void setBody(byte[] body) {
        this.body = body;
        this.bodyStream = null;
        this.contentLength = body.length;
    }

    /** Streams the body from the stream; its length is unknown, so HTTP/1.1 sends it chunked. */
    public void setBody(InputStream stream) {
        this.body = new byte[0];
        this.bodyStream = stream;
        this.contentLength = -1;
    }

    /** Streams the body from the file, with its length. */
    public void setBody(File file) {
        try {
            setBody(new FileInputStream(file));
        } catch (FileNotFoundException e) {
            throw new UncheckedIOException(e);
        }
        this.contentLength = file.length();
    }

    /** @return whether the body comes from a stream */
    public boolean isStreaming() {
        return bodyStream != null;
    }

    public InputStream getBodyStream() {
        return bodyStream;
    }

    /** @return the body length, negative when unknown */
    public long getContentLength() {
        return contentLength;
    }

    /** @return the whole HTTP/1.1 response with Content-Length */
    public byte[] encode() {
        ByteArrayOutputStream out = head("Content-Length: " + body.length);
        out.writeBytes(body);
        return out.toByteArray();
    }

    /**
     * @return status line and headers for a streamed body: Content-Length when known, else chunked
     */
    public byte[] encodeStreamingHeaders() {
        return head(contentLength < 0 ? "Transfer-Encoding: chunked" : "Content-Length: " + contentLength)
                .toByteArray();
    }

    private ByteArrayOutputStream head(String framing) {
        StringBuilder sb = new StringBuilder("HTTP/1.1 ").append(status).append(' ')
                .append(reason(status)).append("\r\n");
        headers.forEach((name, values) -> {
            for (String value : values.split("\n")) {
                sb.append(name).append(": ").append(value).append("\r\n");
            }
        });
        sb.append(framing).append("\r\n\r\n");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
        return out;
    }

    private static String reason(int status) {
        return switch (status) {
            case 200 -> "OK";
            case 201 -> "Created";
            case 204 -> "No Content";
            case 301 -> "Moved Permanently";
            case 302 -> "Found";
            case 303 -> "See Other";
            case 304 -> "Not Modified";
            case 307 -> "Temporary Redirect";
            case 308 -> "Permanent Redirect";
            case 400 -> "Bad Request";
            case 401 -> "Unauthorized";
            case 403 -> "Forbidden";
            case 404 -> "Not Found";
            case 405 -> "Method Not Allowed";
            case 500 -> "Internal Server Error";
            case 503 -> "Service Unavailable";
            default -> "";
        };
    }
}
