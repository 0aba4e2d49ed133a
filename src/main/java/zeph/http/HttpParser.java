package zeph.http;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/**
 * Incremental HTTP/1.1 request parser: request line, headers and a Content-Length body. Bytes
 * accumulate across parse calls until a whole request is in.
 */
public class HttpParser {

    /** Outcome of a parse call. */
    public enum Result {
        /** A whole request is in; getRequest returns it. */
        COMPLETE,
        /** The request is incomplete so far. */
        NEED_MORE,
        /** The bytes are not a valid request. */
        ERROR
    }

    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private HttpRequest request;

    /**
     * Adds the bytes to what earlier calls gave and tries to parse a whole request.
     */
    public Result parse(byte[] data, int offset, int length) {
        buffer.write(data, offset, length);
        byte[] bytes = buffer.toByteArray();
        // ISO-8859-1 maps each byte to one char, so string indexes are byte offsets.
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        int headerEnd = text.indexOf("\r\n\r\n");
        if (headerEnd < 0) {
            return Result.NEED_MORE;
        }

        String[] lines = text.substring(0, headerEnd).split("\r\n");
        String[] requestLine = lines[0].split(" ");
        if (requestLine.length != 3 || !requestLine[2].startsWith("HTTP/")) {
            return Result.ERROR;
        }
        HttpMethod method;
        try {
            method = HttpMethod.valueOf(requestLine[0]);
        } catch (IllegalArgumentException e) {
            return Result.ERROR;
        }

        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon <= 0) {
                return Result.ERROR;
            }
            headers.put(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
        }

        int contentLength = 0;
        String lengthHeader = headers.get("content-length");
        if (lengthHeader != null) {
            try {
                contentLength = Integer.parseInt(lengthHeader);
            } catch (NumberFormatException e) {
                return Result.ERROR;
            }
            if (contentLength < 0) {
                return Result.ERROR;
            }
        }

        int bodyStart = headerEnd + 4;
        if (bytes.length - bodyStart < contentLength) {
            return Result.NEED_MORE;
        }
        byte[] body = contentLength > 0 ? Arrays.copyOfRange(bytes, bodyStart, bodyStart + contentLength) : null;
        request = new HttpRequest(method, requestLine[1], requestLine[2], headers, body);
        return Result.COMPLETE;
    }

    /** @return the request of the last COMPLETE parse */
    public HttpRequest getRequest() {
        return request;
    }

    /** Drops buffered bytes and the last request, for the next request on the connection. */
    public void reset() {
        buffer.reset();
        request = null;
    }
}
