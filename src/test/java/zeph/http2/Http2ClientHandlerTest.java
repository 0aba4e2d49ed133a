/*
 * Checks Http2ClientHandler without any socket. Its preface bytes are parsed back into frames, and
 * a full exchange is run by passing the client's bytes to an Http2ServerHandler and the server's
 * reply back into the client. The frame-building and parsing helpers come from
 * Http2ServerHandlerTest. RST_STREAM and GOAWAY are fed in by hand to check how streams and the
 * connection wind down.
 */
package zeph.http2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

import zeph.client.HttpClientRequest;
import zeph.client.HttpClientResponse;
import zeph.http.HttpResponse;
import zeph.http2.Http2FrameReader.Frame;

/**
 * The client handler's preface and stream handling, with the server handler as its peer.
 */
class Http2ClientHandlerTest {

    /**
     * A 16 MiB initial window with push turned off; these two settings are the values checked in
     * the preface below.
     */
    static Http2ClientHandler client() {
        Http2Settings settings = new Http2Settings();
        settings.setInitialWindowSize(16 * 1024 * 1024);
        settings.setEnablePush(false);
        return new Http2ClientHandler(settings);
    }

    @Test
    void prefaceCarriesSettingsAndOpensConnectionWindow() throws Exception {
        byte[] preface = client().getConnectionPreface();
        // The first 24 bytes must be the fixed client connection preface; the frames come after
        // it.
        assertTrue(Arrays.equals(Http2Connection.PREFACE, Arrays.copyOf(preface, 24)));
        List<Frame> frames = Http2ServerHandlerTest.frames(Arrays.copyOfRange(preface, 24, preface.length));
        assertEquals(Http2Connection.SETTINGS, frames.get(0).type());
        // Each SETTINGS entry is a 2-byte id and a 4-byte value: id 2 (ENABLE_PUSH) set to 0, then
        // id 4 (INITIAL_WINDOW_SIZE) set to 0x01000000 = 16777216.
        assertTrue(Arrays.equals(new byte[] {0, 2, 0, 0, 0, 0, 0, 4, 1, 0, 0, 0}, frames.get(0).payload()));
        assertEquals(Http2Connection.WINDOW_UPDATE, frames.get(1).type());
        // SETTINGS only changes stream windows, and the connection window starts at 65535, so the
        // client raises it with a WINDOW_UPDATE of 16777216 - 65535 = 16711681.
        assertEquals(16 * 1024 * 1024 - 65535, Http2Connection.increment(frames.get(1)));
    }

    @Test
    void requestAndResponseThroughTheServerHandler() throws Exception {
        // The handler echoes the method into a header and the request body back as the response
        // body.
        Http2ServerHandler server = new Http2ServerHandler(request -> {
            HttpResponse response = new HttpResponse();
            response.setHeader("X-Method", request.getMethod().name());
            response.setBody(request.getBody());
            return response;
        }, 443, true);
        Http2ClientHandler client = client();
        CompletableFuture<HttpClientResponse> future = new CompletableFuture<>();
        HttpClientRequest request = HttpClientRequest.post("https://localhost/up").body("uploaded");
        byte[] preface = client.getConnectionPreface();
        int id = client.createStream(future, request);
        // Client-initiated streams use odd ids, so the first one is 1.
        assertEquals(1, id);

        // The server gets the preface and the request frames in one buffer, and its whole reply is
        // handed to the client in one call.
        byte[] answer = server.processData(Http2ServerHandlerTest.concat(preface, client.buildRequestFrames(id)));
        client.processData(answer);

        // getNow(null) does not wait; the future must already be complete once processData
        // returns.
        HttpClientResponse response = future.getNow(null);
        assertNotNull(response);
        assertEquals(200, response.getStatus());
        // The header is looked up in lower case, since HTTP/2 carries header names in lower case.
        assertEquals("POST", response.getHeaders().get("x-method"));
        assertEquals("uploaded", new String(response.getBody(), StandardCharsets.UTF_8));
        assertEquals(0, client.getActiveStreamCount());
    }

    @Test
    void resetFailsTheStreamAndGoawayStopsNewOnes() throws Exception {
        Http2ClientHandler client = client();
        CompletableFuture<HttpClientResponse> future = new CompletableFuture<>();
        int id = client.createStream(future, HttpClientRequest.get("https://localhost/"));
        // The RST_STREAM payload is a 4-byte error code, here 8 (CANCEL). The future completes
        // with a response that carries an error rather than completing exceptionally.
        client.processData(Http2ServerHandlerTest.frame(Http2Connection.RST_STREAM, 0, id,
                ByteBuffer.allocate(4).putInt(8).array()));
        assertNotNull(future.getNow(null).getError());

        // An 8-byte GOAWAY payload gives last stream id 0 and error code 0. After it, createStream
        // refuses with -1.
        client.processData(Http2ServerHandlerTest.frame(Http2Connection.GOAWAY, 0, 0, new byte[8]));
        assertFalse(client.isOpen());
        assertFalse(client.canAcceptRequest());
        assertEquals(-1, client.createStream(new CompletableFuture<>(), HttpClientRequest.get("https://localhost/")));
    }
}
