package zeph.http2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.twitter.hpack.Decoder;
import com.twitter.hpack.Encoder;

import zeph.http2.Http2FrameReader.Frame;
import zeph.http2.Http2FrameReader.Http2Exception;

/**
 * The connection-level state of one HTTP/2 connection, shared by the server and client handlers:
 * settings both ways, frame reading and writing, HPACK, the connection send window and GOAWAY.
 */
public class Http2Connection {
    static final int DATA = 0;
    static final int HEADERS = 1;
    static final int RST_STREAM = 3;
    static final int SETTINGS = 4;
    static final int PING = 6;
    static final int GOAWAY = 7;
    static final int WINDOW_UPDATE = 8;
    static final int CONTINUATION = 9;

    static final int FLAG_END_STREAM = 0x1;
    static final int FLAG_ACK = 0x1;
    static final int FLAG_END_HEADERS = 0x4;
    static final int FLAG_PADDED = 0x8;
    static final int FLAG_PRIORITY = 0x20;

    /** The client connection preface (RFC 9113 section 3.4). */
    static final byte[] PREFACE = "PRI * HTTP/2.0\r\n\r\nSM\r\n\r\n".getBytes(StandardCharsets.US_ASCII);

    /** Connection-specific headers, which HTTP/2 forbids. */
    static final Set<String> CONNECTION_HEADERS = Set.of("connection", "keep-alive", "transfer-encoding", "upgrade");

    final Http2Settings local;
    final Http2Settings remote = new Http2Settings();
    final Http2FrameReader reader;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final Encoder encoder;
    private final Decoder decoder;
    /** Header table size the peer set, announced at the start of the next header block. */
    private int pendingTableSize = -1;

    /** Bytes of DATA the peer's connection window still allows. */
    long sendWindow = Http2Settings.DEFAULT_WINDOW_SIZE;
    boolean goAway;
    /** Whether this side's SETTINGS frame has gone out. */
    boolean settingsSent;

    // A header block split over HEADERS and CONTINUATION frames
    private ByteArrayOutputStream headerBlock;
    private int headerStream;
    private int headerFlags;

    Http2Connection(Http2Settings local) {
        this.local = local;
        this.reader = new Http2FrameReader(local.getMaxFrameSize());
        this.encoder = new Encoder(remote.getHeaderTableSize());
        this.decoder = new Decoder(65536, local.getHeaderTableSize());
    }

    /** Puts the server's SETTINGS frame in the buffer; it is then not sent again. */
    public void writeServerPreface(ByteBuffer buffer) {
        writeSettings();
        buffer.put(takeOutput());
    }

    /** Queues this side's SETTINGS frame, the first frame each side sends. */
    void writeSettings() {
        settingsSent = true;
        writeFrame(SETTINGS, 0, 0, local.encode());
    }

    void writeFrame(int type, int flags, int streamId, byte[] payload) {
        writeFrame(type, flags, streamId, payload, 0, payload.length);
    }

    void writeFrame(int type, int flags, int streamId, byte[] payload, int offset, int length) {
        out.write(length >>> 16);
        out.write(length >>> 8);
        out.write(length);
        out.write(type);
        out.write(flags);
        out.write(streamId >>> 24);
        out.write(streamId >>> 16);
        out.write(streamId >>> 8);
        out.write(streamId);
        out.write(payload, offset, length);
    }

    void writeWindowUpdate(int streamId, int increment) {
        writeFrame(WINDOW_UPDATE, 0, streamId, ByteBuffer.allocate(4).putInt(increment).array());
    }

    /** @return the frames queued since the last call */
    byte[] takeOutput() {
        byte[] bytes = out.toByteArray();
        out.reset();
        return bytes;
    }

    /**
     * Queues HEADERS, and CONTINUATION frames when the block exceeds the peer's frame size.
     * Names go out lower-case.
     */
    void writeHeaders(int streamId, Map<String, String> headers, boolean endStream) {
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        try {
            if (pendingTableSize >= 0) {
                encoder.setMaxHeaderTableSize(block, pendingTableSize);
                pendingTableSize = -1;
            }
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // Values joined by newlines, as HttpResponse keeps a repeated header, go one a field.
                for (String value : header.getValue().split("\n")) {
                    encoder.encodeHeader(block, header.getKey().toLowerCase().getBytes(StandardCharsets.ISO_8859_1),
                            value.getBytes(StandardCharsets.ISO_8859_1), false);
                }
            }
        } catch (IOException e) {
            // A ByteArrayOutputStream does not fail.
            throw new IllegalStateException(e);
        }
        byte[] bytes = block.toByteArray();
        int max = remote.getMaxFrameSize();
        int type = HEADERS;
        int offset = 0;
        do {
            int length = Math.min(max, bytes.length - offset);
            int flags = offset + length == bytes.length ? FLAG_END_HEADERS : 0;
            if (type == HEADERS && endStream) {
                flags |= FLAG_END_STREAM;
            }
            writeFrame(type, flags, streamId, bytes, offset, length);
            offset += length;
            type = CONTINUATION;
        } while (offset < bytes.length);
    }

    /**
     * Queues DATA frames for as much of the bytes as the peer's frame size and both windows allow.
     * END_STREAM goes on the frame that carries the last byte (an empty one for no bytes).
     *
     * @param streamWindow what the stream's send window allows
     * @return the number of bytes queued, to be taken off the stream's window
     */
    int writeData(int streamId, byte[] data, int offset, int length, long streamWindow, boolean endStream) {
        int sent = 0;
        while (true) {
            int n = (int) Math.max(0, Math.min(Math.min(length - sent, remote.getMaxFrameSize()),
                    Math.min(sendWindow, streamWindow - sent)));
            boolean last = endStream && sent + n == length;
            if (n == 0 && !last) {
                return sent;
            }
            writeFrame(DATA, last ? FLAG_END_STREAM : 0, streamId, data, offset + sent, n);
            sendWindow -= n;
            sent += n;
            if (sent == length) {
                return sent;
            }
        }
    }

    /**
     * Reads frames until one concerns a stream, answering the connection-level ones itself:
     * SETTINGS (applied and acknowledged), PING (acknowledged), WINDOW_UPDATE on stream 0 and
     * GOAWAY. HEADERS comes back with its CONTINUATION frames joined and padding and priority
     * removed; DATA without padding, its bytes already given back to the peer by WINDOW_UPDATE.
     *
     * @return the frame, or null when no whole frame is buffered
     * @throws Http2Exception on a protocol error
     */
    Frame nextStreamFrame() throws Http2Exception {
        Frame frame;
        while ((frame = reader.next()) != null) {
            int type = frame.type();
            int flags = frame.flags();
            int streamId = frame.streamId();
            byte[] payload = frame.payload();
            if (headerBlock != null && (type != CONTINUATION || streamId != headerStream)) {
                throw new Http2Exception("CONTINUATION expected on stream " + headerStream);
            }
            switch (type) {
                case SETTINGS -> {
                    if (streamId != 0) {
                        throw new Http2Exception("SETTINGS on stream " + streamId);
                    }
                    if ((flags & FLAG_ACK) == 0) {
                        int tableSize = remote.getHeaderTableSize();
                        remote.apply(payload);
                        if (remote.getHeaderTableSize() != tableSize) {
                            pendingTableSize = Math.min(remote.getHeaderTableSize(), 4096);
                        }
                        writeFrame(SETTINGS, FLAG_ACK, 0, new byte[0]);
                    }
                }
                case PING -> {
                    if ((flags & FLAG_ACK) == 0) {
                        writeFrame(PING, FLAG_ACK, 0, payload);
                    }
                }
                case GOAWAY -> goAway = true;
                case WINDOW_UPDATE -> {
                    if (streamId != 0) {
                        return frame;
                    }
                    sendWindow += increment(frame);
                }
                case HEADERS -> {
                    byte[] block = unpad(frame, (flags & FLAG_PRIORITY) != 0 ? 5 : 0);
                    if ((flags & FLAG_END_HEADERS) != 0) {
                        return new Frame(HEADERS, flags, streamId, block);
                    }
                    headerBlock = new ByteArrayOutputStream();
                    headerBlock.writeBytes(block);
                    headerStream = streamId;
                    headerFlags = flags;
                }
                case CONTINUATION -> {
                    if (headerBlock == null) {
                        throw new Http2Exception("CONTINUATION without HEADERS");
                    }
                    headerBlock.writeBytes(payload);
                    if ((flags & FLAG_END_HEADERS) != 0) {
                        byte[] block = headerBlock.toByteArray();
                        headerBlock = null;
                        return new Frame(HEADERS, headerFlags, streamId, block);
                    }
                }
                case DATA -> {
                    if (payload.length > 0) {
                        writeWindowUpdate(0, payload.length);
                        if ((flags & FLAG_END_STREAM) == 0) {
                            writeWindowUpdate(streamId, payload.length);
                        }
                    }
                    return new Frame(DATA, flags, streamId, unpad(frame, 0));
                }
                case RST_STREAM -> {
                    return frame;
                }
                default -> {
                    // PRIORITY, PUSH_PROMISE (push is never enabled) and unknown types are ignored.
                }
            }
        }
        return null;
    }

    /** @return a WINDOW_UPDATE frame's increment */
    static int increment(Frame frame) {
        return ByteBuffer.wrap(frame.payload()).getInt() & 0x7FFFFFFF;
    }

    /** Removes the pad length, the padding and skip more leading bytes (the priority fields). */
    private static byte[] unpad(Frame frame, int skip) throws Http2Exception {
        byte[] payload = frame.payload();
        int start = skip;
        int end = payload.length;
        if ((frame.flags() & FLAG_PADDED) != 0) {
            start++;
            end -= payload.length > 0 ? payload[0] & 0xFF : 1;
        }
        if (end < start) {
            throw new Http2Exception("Padding exceeds the frame");
        }
        return Arrays.copyOfRange(payload, start, end);
    }

    /**
     * @return the header block's fields in order; repeated names are joined with ", "
     * @throws Http2Exception if HPACK decoding fails
     */
    Map<String, String> decodeHeaders(byte[] block) throws Http2Exception {
        Map<String, String> headers = new LinkedHashMap<>();
        try {
            decoder.decode(new ByteArrayInputStream(block), (name, value, sensitive) -> headers.merge(
                    new String(name, StandardCharsets.ISO_8859_1), new String(value, StandardCharsets.ISO_8859_1),
                    (a, b) -> a + ", " + b));
        } catch (IOException e) {
            throw new Http2Exception("HPACK decoding failed: " + e.getMessage());
        }
        if (decoder.endHeaderBlock()) {
            throw new Http2Exception("Header list too large");
        }
        return headers;
    }
}
