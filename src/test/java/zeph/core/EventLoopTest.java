package zeph.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * EventLoop on loopback: received bytes reach the data handler and write() answers the client.
 */
class EventLoopTest {

    @Test
    void dataReachesHandlerAndReplyComesBack() throws Exception {
        int port;
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        CompletableFuture<String> received = new CompletableFuture<>();
        EventLoop[] loop = new EventLoop[1];
        loop[0] = new EventLoop("127.0.0.1", port, 64, (conn, data) -> {
            received.complete(new String(data, StandardCharsets.UTF_8));
            loop[0].write(conn, "pong".getBytes(StandardCharsets.UTF_8));
        });
        Thread thread = new Thread(loop[0]);
        thread.start();

        try (Socket client = new Socket("127.0.0.1", port)) {
            client.setSoTimeout(5000);
            client.getOutputStream().write("ping".getBytes(StandardCharsets.UTF_8));
            assertEquals("ping", received.get(5, TimeUnit.SECONDS));
            InputStream in = client.getInputStream();
            assertEquals("pong", new String(in.readNBytes(4), StandardCharsets.UTF_8));
        }

        loop[0].close();
        thread.join(5000);
        assertFalse(thread.isAlive());
    }
}
