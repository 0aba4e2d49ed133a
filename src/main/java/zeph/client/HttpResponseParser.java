package zeph.client;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Incremental HTTP/1.1 response parser: status line, headers (names lower-case), and a body framed
 * by Content-Length or chunked. Bytes accumulate across parse calls.
 */
public class HttpResponseParser {

    /** Outcome of a parse call. */
    public enum Result {
        /** A whole response is in. */
        COMPLETE,
        /** The response is incomplete so far. */
        NEED_MORE,
        /** The bytes are not a valid response; getErrorMessage says why. */
        ERROR
    }

    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private boolean headRequest;
    private int statusCode;
    private String statusMessage;
    private Map<String, String> headers = new LinkedHashMap<>();
    private byte[] body;
    private String errorMessage;

    /** Tells whether the request was HEAD, whose response has no body whatever its headers say. */
    public void setHeadRequest(boolean headRequest) {
        this.headRequest = headRequest;
    }

    /**
     * Adds the bytes to what earlier calls gave and tries to parse a whole response.
     */
    public Result parse(byte[] data, int offset, int length) {
        buffer.write(data, offset, length);
        // ISO-8859-1 maps each byte to one char, so string indexes are byte offsets.
        String text = buffer.toString(StandardCharsets.ISO_8859_1);
        int headerEnd = text.indexOf("\r\n\r\n");
        if (headerEnd < 0) {
            return Result.NEED_MORE;
        }
        String[] lines = text.substring(0, headerEnd).split("\r\n");
        String[] status = lines[0].split(" ", 3);
        if (status.length < 2 || !status[0].startsWith("HTTP/") || !status[1].matches("\\d{3}")) {
            return error("Invalid status line: " + lines[0]);
        }
        statusCode = Integer.parseInt(status[1]);
        statusMessage = status.length > 2 ? status[2] : "";
        headers = new LinkedHashMap<>();
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon <= 0) {
                return error("Invalid header line: " + lines[i]);
            }
            headers.put(lines[i].substring(0, colon).trim().toLowerCase(), lines[i].substring(colon + 1).trim());
        }

        int bodyStart = headerEnd + 4;
        byte[] bytes = buffer.toByteArray();
        if (headRequest || statusCode / 100 == 1 || statusCode == 204 || statusCode == 304) {
            body = new byte[0];
            return Result.COMPLETE;
        }
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            return parseChunked(text, bytes, bodyStart);
        }
        String contentLength = headers.get("content-length");
        int bodyLength = 0;
        if (contentLength != null) {
            try {
                bodyLength = Integer.parseInt(contentLength);
            } catch (NumberFormatException e) {
                return error("Invalid Content-Length: " + contentLength);
            }
        }
        if (bodyLength < 0) {
            return error("Invalid Content-Length: " + contentLength);
        }
        if (bytes.length - bodyStart < bodyLength) {
            return Result.NEED_MORE;
        }
        body = Arrays.copyOfRange(bytes, bodyStart, bodyStart + bodyLength);
        return Result.COMPLETE;
    }

    private Result parseChunked(String text, byte[] bytes, int position) {
        ByteArrayOutputStream chunks = new ByteArrayOutputStream();
        while (true) {
            int lineEnd = text.indexOf("\r\n", position);
            if (lineEnd < 0) {
                return Result.NEED_MORE;
            }
            String sizeField = text.substring(position, lineEnd).split(";", 2)[0].trim();
            int size;
            try {
                size = Integer.parseInt(sizeField, 16);
            } catch (NumberFormatException e) {
                return error("Invalid chunk size: " + sizeField);
            }
            if (size == 0) {
                // The last chunk is followed by optional trailer lines and an empty line.
                if (text.indexOf("\r\n\r\n", lineEnd) < 0) {
                    return Result.NEED_MORE;
                }
                body = chunks.toByteArray();
                return Result.COMPLETE;
            }
            int dataStart = lineEnd + 2;
            if (bytes.length < dataStart + size + 2) {
                return Result.NEED_MORE;
            }
            chunks.write(bytes, dataStart, size);
            position = dataStart + size + 2;
        }
    }

    private Result error(String message) {
        errorMessage = message;
        return Result.ERROR;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public int getStatusCode() {
        return statusCode;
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

    public boolean isRedirect() {
        return HttpClientResponse.isRedirect(statusCode);
    }

    /** @return the Location header, or null */
    public String getRedirectLocation() {
        return headers.get("location");
    }

    /** Clears everything for the next response on the connection. */
    public void reset() {
        buffer.reset();
        headRequest = false;
        statusCode = 0;
        statusMessage = null;
        headers = new LinkedHashMap<>();
        body = null;
        errorMessage = null;
    }
}
