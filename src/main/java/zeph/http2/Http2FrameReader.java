package zeph.http2;

import java.util.Arrays;

/**
 * Splits received bytes into HTTP/2 frames (RFC 9113 section 4.1), buffering a partial frame until
 * the rest arrives.
 */
public class Http2FrameReader {

    /** A connection error: the peer broke the protocol, and the connection ends. */
    public static class Http2Exception extends Exception {
        public Http2Exception(String message) {
            super(message);
        }
    }

    /** One frame: its header fields and payload. */
    public record Frame(int type, int flags, int streamId, byte[] payload) {}

    private static final int HEADER_SIZE = 9;

    private final int maxFrameSize;
    private byte[] buffer = new byte[0];

    /**
     * @param maxFrameSize the largest payload accepted (this side's SETTINGS_MAX_FRAME_SIZE)
     */
    public Http2FrameReader(int maxFrameSize) {
        this.maxFrameSize = maxFrameSize;
    }

    /** Adds received bytes. */
    public void append(byte[] data) {
        int old = buffer.length;
        buffer = Arrays.copyOf(buffer, old + data.length);
        System.arraycopy(data, 0, buffer, old, data.length);
    }

    /**
     * @return the next whole frame, or null when none is buffered
     * @throws Http2Exception if the frame is larger than the maximum frame size
     */
    public Frame next() throws Http2Exception {
        if (buffer.length < HEADER_SIZE) {
            return null;
        }
        int length = (buffer[0] & 0xFF) << 16 | (buffer[1] & 0xFF) << 8 | (buffer[2] & 0xFF);
        if (length > maxFrameSize) {
            throw new Http2Exception("Frame of " + length + " bytes exceeds " + maxFrameSize);
        }
        if (buffer.length < HEADER_SIZE + length) {
            return null;
        }
        int streamId = ((buffer[5] & 0x7F) << 24 | (buffer[6] & 0xFF) << 16
                | (buffer[7] & 0xFF) << 8 | (buffer[8] & 0xFF));
        Frame frame = new Frame(buffer[3] & 0xFF, buffer[4] & 0xFF, streamId,
                Arrays.copyOfRange(buffer, HEADER_SIZE, HEADER_SIZE + length));
        buffer = Arrays.copyOfRange(buffer, HEADER_SIZE + length, buffer.length);
        return frame;
    }

    /** @return the bytes buffered and not yet returned as frames */
    byte[] buffered() {
        return buffer;
    }

    /** Drops the first n buffered bytes. */
    void skip(int n) {
        buffer = Arrays.copyOfRange(buffer, n, buffer.length);
    }
}
