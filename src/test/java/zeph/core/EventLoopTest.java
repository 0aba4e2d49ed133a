/*
 * Starts an EventLoop on a free loopback port, driven by its own thread, with a data handler that
 * answers each read through write(). The first test sends one message and checks that the handler
 * sees it and that the reply reaches the client. The second test drives sixteen clients through a
 * small queue with tiny socket buffers, and checks that every 8192-byte reply arrives whole. Each
 * test closes the loop at the end.
 */
package zeph.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.InputStream;
import java.lang.foreign.Arena;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * EventLoop on loopback: received bytes reach the data handler and write() answers the client.
 */
class EventLoopTest {

    /**
     * Binds port 0 to learn a free port, then releases it, so the port is only likely to still be
     * free when the loop binds it.
     */
    static int freePort() throws Exception {
        try (ServerSocket probe = new ServerSocket(0)) {
            return probe.getLocalPort();
        }
    }

    @Test
    void dataReachesHandlerAndReplyComesBack() throws Exception {
        int port = freePort();
        CompletableFuture<String> received = new CompletableFuture<>();
        // A one-element array lets the handler lambda reach the loop that is still being
        // constructed, since the lambda can only capture effectively final locals.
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
            // Waits for the handler to have run before reading, so that a missing reply and a
            // missing read fail differently.
            assertEquals("ping", received.get(5, TimeUnit.SECONDS));
            InputStream in = client.getInputStream();
            assertEquals("pong", new String(in.readNBytes(4), StandardCharsets.UTF_8));
        }

        // close frees the ring only once the loop thread has left it.
        loop[0].close();
        assertFalse(thread.isAlive());
    }

    @Test
    void fullQueueAndShortSendsLoseNothing() throws Exception {
        int port = freePort();
        byte[] reply = new byte[8192];
        Arrays.fill(reply, (byte) 'r');
        EventLoop[] loop = new EventLoop[1];
        // Four entries fill while one pass answers several clients; a small send buffer makes
        // the kernel take each reply in parts.
        loop[0] = new EventLoop("127.0.0.1", port, 4, (conn, data) -> {
            try (Arena arena = Arena.ofConfined()) {
                // Set on the server side of each connection on every callback, in a confined arena
                // closed right after. A failure is rethrown unchecked so that it surfaces from the
                // handler.
                zeph.uring.Socket.setOption(conn.getFd(), zeph.uring.Socket.SOL_SOCKET, 7, 2048, arena);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            loop[0].write(conn, reply);
        });
        Thread thread = new Thread(loop[0]);
        thread.start();

        List<Socket> clients = new ArrayList<>();
        try {
            // Sixteen clients outnumber the four queue entries, and each client's 1024-byte
            // receive buffer keeps the kernel from taking a whole reply at once.
            for (int i = 0; i < 16; i++) {
                Socket client = new Socket();
                client.setReceiveBufferSize(1024);
                client.connect(new InetSocketAddress("127.0.0.1", port));
                client.setSoTimeout(5000);
                clients.add(client);
            }
            for (Socket client : clients) {
                client.getOutputStream().write('p');
            }
            // Gives all sixteen requests time to arrive, so that the loop handles several in one
            // pass before any reply is read.
            Thread.sleep(200);
            for (Socket client : clients) {
                // Each client must receive all 8192 bytes, with none lost to a full queue or a
                // partial send.
                assertArrayEquals(reply, client.getInputStream().readNBytes(reply.length));
            }
        } finally {
            for (Socket client : clients) {
                client.close();
            }
            loop[0].close();
        }
    }
}
