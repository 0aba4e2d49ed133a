package zeph.http2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import zeph.http.HttpMethod;
import zeph.http.HttpRequest;
import zeph.http.HttpResponse;
import zeph.http2.Http2FrameReader.Frame;
import zeph.http2.Http2FrameReader.Http2Exception;

/**
 * The server side of one HTTP/2 connection: reads the client's frames, answers each request
 * through the handler, and sends the responses within the peer's flow-control windows.
 */
public class Http2ServerHandler {
    /** At most this many DATA bytes go out per call, so a long body is sent piece by piece. */
    private static final int SEND_BUDGET = 65536;

    private final Function<HttpRequest, HttpResponse> handler;
    private final int port;
    private final boolean secure;
    private final Http2Connection connection = new Http2Connection(new Http2Settings());
    private boolean prefaceReceived;
    /** The h2c upgrade request, answered as stream 1 once the client preface is in. */
    private HttpRequest upgradeRequest;
    /** Streams still receiving their request or sending their response, in arrival order. */
    private final Map<Integer, Stream> streams = new LinkedHashMap<>();

    private static final class Stream {
        final int id;
        Map<String, String> headers;
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        boolean responding;
        byte[] pending = new byte[0];
        int pendingOffset;
        InputStream source;
        /** Window updates received less DATA sent; the window is the peer's initial size plus this. */
        long credit;

        Stream(int id) {
            this.id = id;
        }
    }

    /**
     * @param handler answers each request
     * @param port the port requests are marked with
     * @param secure whether requests came over TLS
     */
    public Http2ServerHandler(Function<HttpRequest, HttpResponse> handler, int port, boolean secure) {
        this.handler = handler;
        this.port = port;
        this.secure = secure;
    }

    /** Takes the request of an h2c upgrade, which the response on stream 1 answers. */
    public void setupUpgradeStream(HttpRequest request) {
        upgradeRequest = request;
    }

    /** @return the connection state */
    public Http2Connection getConnection() {
        return connection;
    }

    /**
     * Processes received bytes.
     *
     * @return the frames to send in answer, possibly none
     * @throws Http2Exception on a protocol error; the connection must then close
     */
    public byte[] processData(byte[] data) throws Http2Exception {
        Http2FrameReader reader = connection.reader;
        reader.append(data);
        if (!prefaceReceived) {
            byte[] buffered = reader.buffered();
            int n = Math.min(buffered.length, Http2Connection.PREFACE.length);
            if (!Arrays.equals(buffered, 0, n, Http2Connection.PREFACE, 0, n)) {
                throw new Http2Exception("Invalid connection preface");
            }
            if (n < Http2Connection.PREFACE.length) {
                return new byte[0];
            }
            reader.skip(n);
            prefaceReceived = true;
            if (!connection.settingsSent) {
                connection.writeSettings();
            }
        }

        Frame frame;
        while ((frame = connection.nextStreamFrame()) != null) {
            handleFrame(frame);
        }
        if (upgradeRequest != null) {
            Stream stream = new Stream(1);
            streams.put(1, stream);
            respond(stream, upgradeRequest);
            upgradeRequest = null;
        }
        return continueStreaming();
    }

    private void handleFrame(Frame frame) throws Http2Exception {
        int id = frame.streamId();
        Stream stream = streams.get(id);
        switch (frame.type()) {
            case Http2Connection.HEADERS -> {
                if (id % 2 == 0) {
                    throw new Http2Exception("Client stream with even id " + id);
                }
                Map<String, String> headers = connection.decodeHeaders(frame.payload());
                if (stream == null) {
                    stream = new Stream(id);
                    stream.headers = headers;
                    streams.put(id, stream);
                }
                // A second HEADERS on a stream carries trailers, which are not passed on.
                if ((frame.flags() & Http2Connection.FLAG_END_STREAM) != 0) {
                    respond(stream, request(stream));
                }
            }
            case Http2Connection.DATA -> {
                if (stream != null && !stream.responding) {
                    stream.body.writeBytes(frame.payload());
                    if ((frame.flags() & Http2Connection.FLAG_END_STREAM) != 0) {
                        respond(stream, request(stream));
                    }
                }
            }
            case Http2Connection.WINDOW_UPDATE -> {
                if (stream != null) {
                    stream.credit += Http2Connection.increment(frame);
                }
            }
            case Http2Connection.RST_STREAM -> {
                if (stream != null) {
                    close(stream);
                }
            }
            default -> {
            }
        }
    }

    /** @return the stream's request, or null when its method is not one the server knows */
    private HttpRequest request(Stream stream) {
        Map<String, String> headers = new HashMap<>();
        stream.headers.forEach((name, value) -> {
            if (!name.startsWith(":")) {
                headers.put(name, value);
            }
        });
        String authority = stream.headers.get(":authority");
        if (authority != null) {
            headers.putIfAbsent("host", authority);
        }
        try {
            HttpRequest request = new HttpRequest(HttpMethod.valueOf(stream.headers.get(":method")),
                    stream.headers.getOrDefault(":path", "/"), "HTTP/2.0", headers,
                    stream.body.size() > 0 ? stream.body.toByteArray() : null);
            request.setServerPort(port);
            request.setSecure(secure);
            return request;
        } catch (IllegalArgumentException | NullPointerException e) {
            return null;
        }
    }

    /** Runs the handler and queues the response's HEADERS; its body follows in continueStreaming. */
    private void respond(Stream stream, HttpRequest request) {
        HttpResponse response;
        if (request == null) {
            response = HttpResponse.badRequest();
        } else {
            try {
                response = handler.apply(request);
            } catch (Exception e) {
                response = HttpResponse.serverError();
            }
        }
        stream.responding = true;
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put(":status", Integer.toString(response.getStatus()));
        response.getHeaders().forEach((name, value) -> {
            if (!Http2Connection.CONNECTION_HEADERS.contains(name.toLowerCase())) {
                headers.put(name.toLowerCase(), value);
            }
        });
        if (response.getContentLength() >= 0) {
            headers.put("content-length", Long.toString(response.getContentLength()));
        }
        boolean empty = !response.isStreaming() && response.getBody().length == 0;
        connection.writeHeaders(stream.id, headers, empty);
        if (empty) {
            streams.remove(stream.id);
        }
        stream.pending = response.getBody();
        stream.source = response.getBodyStream();
    }

    /** @return whether the connection is still usable (no GOAWAY received) */
    public boolean isOpen() {
        return !connection.goAway;
    }

    /** @return whether some response still has body bytes to send */
    public boolean hasPendingStreaming() {
        return streams.values().stream().anyMatch(stream -> stream.responding);
    }

    /**
     * Sends more of the pending response bodies, as far as the windows and the per-call budget
     * allow.
     *
     * @return the frames to send, possibly none
     */
    public byte[] continueStreaming() {
        int budget = SEND_BUDGET;
        for (Stream stream : streams.values().toArray(new Stream[0])) {
            while (stream.responding && budget > 0) {
                if (stream.pendingOffset == stream.pending.length && stream.source != null) {
                    readMore(stream);
                }
                int length = Math.min(stream.pending.length - stream.pendingOffset, budget);
                boolean end = stream.source == null && stream.pendingOffset + length == stream.pending.length;
                long window = connection.remote.getInitialWindowSize() + stream.credit;
                int sent = connection.writeData(stream.id, stream.pending, stream.pendingOffset, length, window, end);
                stream.pendingOffset += sent;
                stream.credit -= sent;
                budget -= sent;
                if (end && sent == length) {
                    streams.remove(stream.id);
                    stream.responding = false;
                } else if (sent < length) {
                    break;
                }
            }
        }
        return connection.takeOutput();
    }

    /** Reads the next piece of a streamed body; at its end (or on error) the source is closed. */
    private void readMore(Stream stream) {
        byte[] piece = new byte[connection.remote.getMaxFrameSize()];
        int n;
        try {
            n = stream.source.read(piece);
        } catch (IOException e) {
            n = -1;
        }
        if (n < 0) {
            close(stream.source);
            stream.source = null;
            n = 0;
        }
        stream.pending = Arrays.copyOf(piece, n);
        stream.pendingOffset = 0;
    }

    private void close(Stream stream) {
        streams.remove(stream.id);
        stream.responding = false;
        if (stream.source != null) {
            close(stream.source);
        }
    }

    private static void close(InputStream source) {
        try {
            source.close();
        } catch (IOException e) {
            // Nothing more to do with it.
        }
    }
}
