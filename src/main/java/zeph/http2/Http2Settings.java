/*
 * Holds the HTTP/2 SETTINGS values for one side of a connection. encode() builds the payload this
 * side sends, listing only the push and window values that differ from the defaults. apply()
 * parses a peer's payload in order, checking the window size and frame size, and overwrites the
 * matching fields. The package-private getters then expose the current values.
 */
package zeph.http2;

import java.io.ByteArrayOutputStream;

import zeph.http2.Http2FrameReader.Http2Exception;

/**
 * One side's HTTP/2 settings (RFC 9113 section 6.5.2), starting at the protocol's defaults.
 */
public class Http2Settings {
    /**
     * These are the 16-bit wire identifiers that put writes and apply matches on.
     */
    private static final int HEADER_TABLE_SIZE = 1;
    private static final int ENABLE_PUSH = 2;
    private static final int MAX_CONCURRENT_STREAMS = 3;
    private static final int INITIAL_WINDOW_SIZE = 4;
    private static final int MAX_FRAME_SIZE = 5;

    /** The window every stream and the connection start with. */
    static final int DEFAULT_WINDOW_SIZE = 65535;
    private static final int DEFAULT_MAX_FRAME_SIZE = 16384;

    private int headerTableSize = 4096;
    private boolean enablePush = true;
    /**
     * Integer.MAX_VALUE stands for no limit until a peer sends one.
     */
    private int maxConcurrentStreams = Integer.MAX_VALUE;
    private int initialWindowSize = DEFAULT_WINDOW_SIZE;
    private int maxFrameSize = DEFAULT_MAX_FRAME_SIZE;

    /**
     * Nothing is range-checked here; a value equal to DEFAULT_WINDOW_SIZE is simply left out by
     * encode.
     */
    public void setInitialWindowSize(int initialWindowSize) {
        this.initialWindowSize = initialWindowSize;
    }

    public void setEnablePush(boolean enablePush) {
        this.enablePush = enablePush;
    }

    int getHeaderTableSize() {
        return headerTableSize;
    }

    int getMaxConcurrentStreams() {
        return maxConcurrentStreams;
    }

    int getInitialWindowSize() {
        return initialWindowSize;
    }

    int getMaxFrameSize() {
        return maxFrameSize;
    }

    /** @return a SETTINGS payload with each value that differs from the protocol default */
    byte[] encode() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Push is on by default, so it is only sent when disabled, as the value 0.
        if (!enablePush) {
            put(out, ENABLE_PUSH, 0);
        }
        if (initialWindowSize != DEFAULT_WINDOW_SIZE) {
            put(out, INITIAL_WINDOW_SIZE, initialWindowSize);
        }
        return out.toByteArray();
    }

    /**
     * Each entry is 6 bytes: a 16-bit id, then a 32-bit value, both big-endian; write keeps only
     * the low 8 bits, so the shifts pick bytes, e.g. id 4 with value 1048576 gives 00 04 00 10 00
     * 00.
     */
    private static void put(ByteArrayOutputStream out, int id, int value) {
        out.write(id >> 8);
        out.write(id);
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }

    /**
     * Takes the values of a peer's SETTINGS payload; unknown identifiers are ignored.
     *
     * @throws Http2Exception if the payload or a value is invalid
     */
    void apply(byte[] payload) throws Http2Exception {
        // A 13-byte payload fails here; an empty one passes and changes nothing.
        if (payload.length % 6 != 0) {
            throw new Http2Exception("SETTINGS payload of " + payload.length + " bytes");
        }
        // Entries are applied in order, so a repeated id leaves its last value.
        for (int i = 0; i < payload.length; i += 6) {
            int id = (payload[i] & 0xFF) << 8 | (payload[i + 1] & 0xFF);
            // The four bytes fill a signed int, so values of 2^31 and above come out negative,
            // which the window check below relies on.
            int value = (payload[i + 2] & 0xFF) << 24 | (payload[i + 3] & 0xFF) << 16
                    | (payload[i + 4] & 0xFF) << 8 | (payload[i + 5] & 0xFF);
            switch (id) {
                case HEADER_TABLE_SIZE -> headerTableSize = value;
                // Any value other than 1 turns push off.
                case ENABLE_PUSH -> enablePush = value == 1;
                case MAX_CONCURRENT_STREAMS -> maxConcurrentStreams = value;
                case INITIAL_WINDOW_SIZE -> {
                    if (value < 0) {
                        throw new Http2Exception("Initial window size above 2^31-1");
                    }
                    initialWindowSize = value;
                }
                case MAX_FRAME_SIZE -> {
                    // The accepted range is 16384 through 16777215.
                    if (value < DEFAULT_MAX_FRAME_SIZE || value > 0xFFFFFF) {
                        throw new Http2Exception("Invalid max frame size " + value);
                    }
                    maxFrameSize = value;
                }
                default -> {
                    // Unknown settings must be ignored.
                }
            }
        }
    }
}
