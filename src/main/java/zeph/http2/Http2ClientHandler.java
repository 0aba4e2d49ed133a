package zeph.http2;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import zeph.client.HttpClientRequest;
import zeph.client.HttpClientResponse;
import zeph.http2.Http2FrameReader.Frame;
import zeph.http2.Http2FrameReader.Http2Exception;

/**
 * The client side of one HTTP/2 connection: opens a stream per request, sends its frames within
 * the server's windows and completes the request when its response has ended.
 */
public class Http2ClientHandler {

    /** Told of each stream whose response is complete, in place of completing its future. */
    public interface StreamCompleteListener {
        void onStreamComplete(ClientStream stream, HttpClientResponse response);
    }

    /** One request and the response arriving for it. */
    public static class ClientStream {
        private final int id;
        private final HttpClientRequest request;
        private final CompletableFuture<HttpClientResponse> future;
        private final int redirectCount;
        private int status;
        private Map<String, String> headers = Map.of();
        private final ByteArrayOutputStream body = new ByteArrayOutputStream();
        /** Request body bytes sent so far. */
        private int bodySent;
        /** Window updates received less DATA sent; the window is the server's initial size plus this. */
        private long credit;

        ClientStream(int id, HttpClientRequest request, CompletableFuture<HttpClientResponse> future,
                     int redirectCount) {
            this.id = id;
            this.request = request;
            this.future = future;
            this.redirectCount = redirectCount;
        }

        public HttpClientRequest getRequest() {
            return request;
        }

        public CompletableFuture<HttpClientResponse> getFuture() {
            return future;
        }

        /** @return how many redirects led to this request */
        public int getRedirectCount() {
            return redirectCount;
        }
    }

    private final Http2Connection connection;
    private final Map<Integer, ClientStream> streams = new LinkedHashMap<>();
    private int nextStreamId = 1;
    private StreamCompleteListener listener;

    /**
     * @param settings the settings this client announces in its preface
     */
    public Http2ClientHandler(Http2Settings settings) {
        this.connection = new Http2Connection(settings);
    }

    public void setStreamCompleteListener(StreamCompleteListener listener) {
        this.listener = listener;
    }

    /**
     * @return the connection preface, the client's SETTINGS and a WINDOW_UPDATE that opens the
     *         connection window as wide as the stream window
     */
    public byte[] getConnectionPreface() {
        connection.writeSettings();
        int increment = connection.local.getInitialWindowSize() - Http2Settings.DEFAULT_WINDOW_SIZE;
        if (increment > 0) {
            connection.writeWindowUpdate(0, increment);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(Http2Connection.PREFACE);
        out.writeBytes(connection.takeOutput());
        return out.toByteArray();
    }

    public int createStream(CompletableFuture<HttpClientResponse> future, HttpClientRequest request) {
        return createStream(future, request, 0);
    }

    /**
     * Opens a stream for the request.
     *
     * @return the stream id, or -1 when the connection takes no more streams
     */
    public int createStream(CompletableFuture<HttpClientResponse> future, HttpClientRequest request,
                            int redirectCount) {
        if (!canAcceptRequest()) {
            return -1;
        }
        int id = nextStreamId;
        nextStreamId += 2;
        streams.put(id, new ClientStream(id, request, future, redirectCount));
        return id;
    }

    /**
     * @return the stream's HEADERS, and DATA for as much of its body as the windows allow
     */
    public byte[] buildRequestFrames(int streamId) {
        ClientStream stream = streams.get(streamId);
        HttpClientRequest request = stream.request;
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put(":method", request.getMethod());
        headers.put(":scheme", request.isSecure() ? "https" : "http");
        headers.put(":authority", request.getAuthority());
        headers.put(":path", request.getPath());
        request.getHeaders().forEach((name, value) -> {
            if (!name.equalsIgnoreCase("host") && !Http2Connection.CONNECTION_HEADERS.contains(name.toLowerCase())) {
                headers.put(name.toLowerCase(), value);
            }
        });
        byte[] body = request.getBody();
        if (body != null) {
            headers.put("content-length", Integer.toString(body.length));
        }
        connection.writeHeaders(streamId, headers, body == null);
        sendBody(stream);
        return connection.takeOutput();
    }

    private void sendBody(ClientStream stream) {
        byte[] body = stream.request.getBody();
        if (body != null && stream.bodySent < body.length) {
            int sent = connection.writeData(stream.id, body, stream.bodySent, body.length - stream.bodySent,
                    connection.remote.getInitialWindowSize() + stream.credit, true);
            stream.bodySent += sent;
            stream.credit -= sent;
        }
    }

    /**
     * Processes received bytes, completing the streams whose responses end.
     *
     * @return the frames to send in answer (acknowledgements, window updates, more request body)
     * @throws Http2Exception on a protocol error; the connection must then close
     */
    public byte[] processData(byte[] data) throws Http2Exception {
        connection.reader.append(data);
        Frame frame;
        while ((frame = connection.nextStreamFrame()) != null) {
            ClientStream stream = streams.get(frame.streamId());
            if (stream == null) {
                continue;
            }
            switch (frame.type()) {
                case Http2Connection.HEADERS -> {
                    Map<String, String> headers = connection.decodeHeaders(frame.payload());
                    String status = headers.get(":status");
                    // Informational (1xx) headers and trailers are not the response's headers.
                    if (stream.status == 0 && status != null && !status.startsWith("1")) {
                        stream.status = Integer.parseInt(status);
                        headers.remove(":status");
                        stream.headers = headers;
                    }
                }
                case Http2Connection.DATA -> stream.body.writeBytes(frame.payload());
                case Http2Connection.WINDOW_UPDATE -> stream.credit += Http2Connection.increment(frame);
                case Http2Connection.RST_STREAM -> {
                    streams.remove(stream.id);
                    stream.future.complete(new HttpClientResponse(
                            new Exception("Stream " + stream.id + " reset by the server"), stream.request.getOpts()));
                    continue;
                }
                default -> {
                }
            }
            if ((frame.flags() & Http2Connection.FLAG_END_STREAM) != 0 && frame.type() != Http2Connection.WINDOW_UPDATE) {
                streams.remove(stream.id);
                HttpClientResponse response = new HttpClientResponse(stream.status, "", stream.headers,
                        stream.body.toByteArray(), stream.request.getOpts());
                if (listener != null) {
                    listener.onStreamComplete(stream, response);
                } else {
                    stream.future.complete(response);
                }
            }
        }
        for (ClientStream stream : new ArrayList<>(streams.values())) {
            sendBody(stream);
        }
        return connection.takeOutput();
    }

    /** @return the number of streams whose responses are still awaited */
    public int getActiveStreamCount() {
        return streams.size();
    }

    /** @return whether the connection is still usable (no GOAWAY received) */
    public boolean isOpen() {
        return !connection.goAway;
    }

    /** Completes every open stream with an error response carrying the exception. */
    public void failAllStreams(Exception error) {
        for (ClientStream stream : streams.values()) {
            stream.future.complete(new HttpClientResponse(error, stream.request.getOpts()));
        }
        streams.clear();
    }

    /** @return whether another stream may be opened (no GOAWAY, below the server's stream limit) */
    public boolean canAcceptRequest() {
        return isOpen() && streams.size() < connection.remote.getMaxConcurrentStreams();
    }
}
