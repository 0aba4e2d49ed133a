/*
 * Drives an Http2ServerHandler with hand-built frames, as a client would, and parses what it
 * writes back with Http2FrameReader. The static helpers build frames and HPACK header blocks, join
 * buffers and count DATA bytes, and Http2ClientHandlerTest reuses them. The tests cover a preface
 * split across reads, a header block split into CONTINUATION, protocol errors, a response stalled
 * by flow control and released by WINDOW_UPDATE, credit returned for received DATA, and GOAWAY.
 */
package zeph.http2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.twitter.hpack.Encoder;

import org.junit.jupiter.api.Test;

import zeph.http.HttpResponse;
import zeph.http2.Http2FrameReader.Frame;
import zeph.http2.Http2FrameReader.Http2Exception;

/**
 * The server handler driven frame by frame, as a client would: preface, header blocks, flow
 * control and GOAWAY.
 */
class Http2ServerHandlerTest {
    /**
     * 40000 bytes is more than the 4096-byte stream window set in the flow-control test, so that
     * response has to stall partway.
     */
    static final byte[] BODY = new byte[40_000];

    /**
     * The response body is the request path, except on /big where it is BODY.
     */
    static Http2ServerHandler handler() {
        return new Http2ServerHandler(request -> {
            HttpResponse response = new HttpResponse();
            response.setBody(request.getPath().equals("/big") ? BODY : request.getPath().getBytes());
            return response;
        }, 443, true);
    }

    /**
     * A 9-byte frame header: a 24-bit big-endian length, the type, the flags and a 32-bit stream
     * id. A 1000-byte payload, for example, gives the length bytes 0x00 0x03 0xE8.
     */
    static byte[] frame(int type, int flags, int streamId, byte[] payload) {
        return ByteBuffer.allocate(9 + payload.length).put((byte) (payload.length >>> 16))
                .put((byte) (payload.length >>> 8)).put((byte) payload.length).put((byte) type)
                .put((byte) flags).putInt(streamId).put(payload).array();
    }

    static byte[] headerBlock(String path) throws Exception {
        // A fresh encoder starts with an empty dynamic table, so each block only suits a decoder
        // that has seen no earlier block; each test sends at most one block per handler.
        Encoder encoder = new Encoder(4096);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String[] field : new String[][] {{":method", "GET"}, {":scheme", "https"},
                {":authority", "localhost"}, {":path", path}}) {
            // The last argument leaves the field unmarked as sensitive.
            encoder.encodeHeader(out, field[0].getBytes(), field[1].getBytes(), false);
        }
        return out.toByteArray();
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }

    static List<Frame> frames(byte[] bytes) throws Http2Exception {
        Http2FrameReader reader = new Http2FrameReader(1 << 24);
        reader.append(bytes);
        List<Frame> frames = new ArrayList<>();
        // next returns null once no complete frame is left in the buffer.
        for (Frame f; (f = reader.next()) != null; ) {
            frames.add(f);
        }
        return frames;
    }

    static int dataBytes(List<Frame> frames) {
        return frames.stream().filter(f -> f.type() == Http2Connection.DATA).mapToInt(f -> f.payload().length).sum();
    }

    @Test
    void answersRequestAfterPrefaceWithSettingsFirst() throws Exception {
        Http2ServerHandler handler = handler();
        byte[] block = headerBlock("/hello");
        // The header block is split over HEADERS and CONTINUATION, and the preface over two reads.
        assertEquals(0, handler.processData(Arrays.copyOf(Http2Connection.PREFACE, 10)).length);
        List<Frame> out = frames(handler.processData(concat(
                Arrays.copyOfRange(Http2Connection.PREFACE, 10, 24),
                frame(Http2Connection.SETTINGS, 0, 0, new byte[0]),
                frame(Http2Connection.HEADERS, Http2Connection.FLAG_END_STREAM, 1, Arrays.copyOf(block, 3)),
                frame(Http2Connection.CONTINUATION, Http2Connection.FLAG_END_HEADERS, 1,
                        Arrays.copyOfRange(block, 3, block.length)))));

        // The server's own SETTINGS comes first, then the ACK of the client's empty SETTINGS, then
        // the response HEADERS and DATA.
        assertEquals(Http2Connection.SETTINGS, out.get(0).type());
        assertEquals(0, out.get(0).flags());
        assertEquals(Http2Connection.SETTINGS, out.get(1).type());
        assertEquals(Http2Connection.FLAG_ACK, out.get(1).flags());
        assertEquals(Http2Connection.HEADERS, out.get(2).type());
        Frame data = out.get(3);
        assertEquals(Http2Connection.DATA, data.type());
        assertEquals(Http2Connection.FLAG_END_STREAM, data.flags());
        assertArrayEquals("/hello".getBytes(StandardCharsets.US_ASCII), data.payload());
        assertFalse(handler.hasPendingStreaming());
    }

    @Test
    void protocolErrorsThrow() throws Exception {
        // HTTP/1.1 text where the preface should be is rejected with an exception.
        assertThrows(Http2Exception.class, () -> handler().processData("GET / HTTP/1.1\r\n\r\n".getBytes()));

        Http2ServerHandler handler = handler();
        // A HEADERS frame without END_HEADERS must be followed by CONTINUATION, so a PING in
        // between is a protocol error.
        assertThrows(Http2Exception.class, () -> handler.processData(concat(Http2Connection.PREFACE,
                frame(Http2Connection.HEADERS, 0, 1, headerBlock("/")),
                frame(Http2Connection.PING, 0, 0, new byte[8]))));
    }

    @Test
    void responseWaitsForTheWindowAndWindowUpdateReleasesIt() throws Exception {
        Http2ServerHandler handler = handler();
        // Entry id 4 with value 0x00001000 = 4096.
        byte[] settings = {0, 4, 0, 0, 0x10, 0}; // INITIAL_WINDOW_SIZE 4096
        List<Frame> out = frames(handler.processData(concat(Http2Connection.PREFACE,
                frame(Http2Connection.SETTINGS, 0, 0, settings),
                frame(Http2Connection.HEADERS, Http2Connection.FLAG_END_STREAM | Http2Connection.FLAG_END_HEADERS,
                        1, headerBlock("/big")))));
        // The 4096-byte stream window caps the DATA sent, so 4096 of the 40000 body bytes go out.
        assertEquals(4096, dataBytes(out));
        assertTrue(handler.hasPendingStreaming());
        // While the stream window is empty, continueStreaming has nothing to send.
        assertEquals(0, handler.continueStreaming().length);

        byte[] increment = ByteBuffer.allocate(4).putInt(BODY.length).array();
        // The stream window grows to 0 + 40000, which covers the 35904 bytes left, and the
        // connection window still has 65535 - 4096 = 61439.
        out = frames(handler.processData(frame(Http2Connection.WINDOW_UPDATE, 0, 1, increment)));
        // The connection window (65535) still has room for the rest.
        assertEquals(BODY.length - 4096, dataBytes(out));
        assertFalse(handler.hasPendingStreaming());
    }

    @Test
    void receivedDataIsGivenBackAndGoawayCloses() throws Exception {
        Http2ServerHandler handler = handler();
        List<Frame> out = frames(handler.processData(concat(Http2Connection.PREFACE,
                frame(Http2Connection.HEADERS, Http2Connection.FLAG_END_HEADERS, 1, headerBlock("/up")),
                frame(Http2Connection.DATA, 0, 1, new byte[1000]))));
        // Receiving 1000 DATA bytes must bring back exactly two WINDOW_UPDATE frames of 1000;
        // their stream ids are not checked.
        long updates = out.stream().filter(f -> f.type() == Http2Connection.WINDOW_UPDATE)
                .filter(f -> Http2Connection.increment(f) == 1000).count();
        assertEquals(2, updates);
        assertTrue(handler.isOpen());

        // An 8-byte GOAWAY with last stream id 0 and error code 0 is enough to close the handler.
        handler.processData(frame(Http2Connection.GOAWAY, 0, 0, new byte[8]));
        assertFalse(handler.isOpen());
    }
}
