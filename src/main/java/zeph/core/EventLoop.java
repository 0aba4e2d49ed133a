package zeph.core;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;

import zeph.uring.IoUring;
import zeph.uring.Socket;

/**
 * Core event loop using io_uring for I/O.
 */
public class EventLoop implements Runnable, AutoCloseable {
    // User data encoding: operation in the top byte, fd in the rest
    private static final long OP_ACCEPT = 0x0100_0000_0000_0000L;
    private static final long OP_READ = 0x0200_0000_0000_0000L;
    private static final long OP_WRITE = 0x0300_0000_0000_0000L;
    private static final long OP_CLOSE = 0x0400_0000_0000_0000L;
    /**
     * Example: a recv on fd 7 carries 0x0200_0000_0000_0007; masking gives OP_READ and fd 7, and
     * op >> 56 prints 2.
     */
    private static final long OP_MASK = 0xFF00_0000_0000_0000L;
    private static final long FD_MASK = 0x00FF_FFFF_FFFF_FFFFL;

    private final IoUring ring;
    private final Arena arena;
    private final int serverFd;
    private final AtomicBoolean running = new AtomicBoolean(true);
    private final AtomicLong connectionIdGenerator = new AtomicLong(0);
    /**
     * Keyed by fd. An entry stays until its close completion arrives, so completions still queued
     * for that fd find the connection.
     */
    private final ConcurrentHashMap<Integer, Connection> connections = new ConcurrentHashMap<>();

    // Callback for incoming data
    private final BiConsumer<Connection, byte[]> dataHandler;

    private static final int BUFFER_SIZE = 8192;

    // Track pending submissions for batching
    private volatile int pendingSubmits = 0;
    /** The thread in run, which close waits for before it frees what that thread uses. */
    private volatile Thread loopThread;

    public EventLoop(String ip, int port, int ringSize,
                     BiConsumer<Connection, byte[]> dataHandler) throws Exception {
        this.arena = Arena.ofShared();
        this.dataHandler = dataHandler;

        // Create io_uring
        this.ring = new IoUring(ringSize, 0);

        // Create and configure server socket
        try {
            this.serverFd = Socket.createServerSocket();
        } catch (Exception e) {
            ring.close();
            arena.close();
            throw e;
        }

        // Any failure below releases the socket, ring and arena in reverse order of creation and
        // then rethrows.
        try {
            Socket.setReuseAddr(serverFd, arena);
            // With SO_REUSEPORT, several sockets may bind the same ip:port.
            Socket.setReusePort(serverFd, arena);

            Socket.bind(serverFd, ip, port, arena);
            Socket.listen(serverFd, 4096);

            System.out.println("Server listening on " + ip + ":" + port);

            // Submit initial accept
            submitAccept();
        } catch (Exception e) {
            Socket.close(serverFd);
            ring.close();
            arena.close();
            throw e;
        }
    }

    /**
     * Returns a submission entry. When the queue is full, the entries in it are handed to the
     * kernel first, so an accept, read, write or close is not dropped for want of room.
     */
    private MemorySegment getSqe() {
        MemorySegment sqe = ring.getSqe();
        if (sqe == null) {
            try {
                ring.enter(pendingSubmits, 0, 0);
                pendingSubmits = 0;
            } catch (Exception e) {
                System.err.println("Event loop submit error: " + e.getMessage());
            }
            sqe = ring.getSqe();
        }
        return sqe;
    }

    // The submit methods and stop are synchronized: stop may come from another thread, and the
    // submission queue takes one writer at a time.
    private synchronized void submitAccept() {
        MemorySegment sqe = getSqe();
        if (sqe != null) {
            ring.prepareAccept(sqe, serverFd, null, null,
                    Socket.ACCEPT4_NONBLOCK | Socket.ACCEPT4_CLOEXEC, OP_ACCEPT | serverFd);
            ring.submit();
            pendingSubmits++;
        }
    }

    private synchronized void submitRead(Connection conn) {
        MemorySegment sqe = getSqe();
        if (sqe != null) {
            ring.prepareRecv(sqe, conn.getFd(), conn.getReadBuffer(),
                    BUFFER_SIZE, 0, OP_READ | conn.getFd());
            ring.submit();
            pendingSubmits++;
        }
    }

    private synchronized void submitWrite(Connection conn, int len) {
        MemorySegment sqe = getSqe();
        if (sqe != null) {
            ring.prepareSend(sqe, conn.getFd(), conn.getUnsent(),
                    len, 0, OP_WRITE | conn.getFd());
            ring.submit();
            pendingSubmits++;
        }
    }

    private synchronized void submitClose(int fd) {
        MemorySegment sqe = getSqe();
        if (sqe != null) {
            ring.prepareClose(sqe, fd, OP_CLOSE | fd);
            ring.submit();
            pendingSubmits++;
        }
    }

    @Override
    public void run() {
        loopThread = Thread.currentThread();
        System.out.println("Event loop started");

        while (running.get()) {
            try {
                // Submit pending operations and wait for at least 1 completion
                int toSubmit = pendingSubmits;
                // Reset before entering, so entries prepared while handling these completions are
                // counted for the next pass.
                pendingSubmits = 0;
                int submitted = ring.enter(toSubmit, 1, 1); // IORING_ENTER_GETEVENTS
                System.out.println("Submitted: " + submitted + ", waiting for completions...");

                // Process all available completions
                MemorySegment cqe;
                while ((cqe = ring.peekCqe()) != null) {
                    long userData = IoUring.getUserData(cqe);
                    int result = IoUring.getResult(cqe);
                    // userData and result are copied out first because the slot can be reused once
                    // the head advances.
                    ring.advanceCq();

                    long op = userData & OP_MASK;
                    int fd = (int) (userData & FD_MASK);

                    System.out.println("CQE: op=" + (op >> 56) + ", fd=" + fd + ", result=" + result);

                    // Completions matching no op are dropped; this includes the NOP posted by
                    // stop(), whose user data is 0.
                    if (op == OP_ACCEPT) {
                        handleAccept(result);
                    } else if (op == OP_READ) {
                        handleRead(fd, result);
                    } else if (op == OP_WRITE) {
                        handleWrite(fd, result);
                    } else if (op == OP_CLOSE) {
                        handleClose(fd, result);
                    }
                }
            } catch (Exception e) {
                // While shutting down, errors are swallowed and the loop ends on its next check.
                if (running.get()) {
                    System.err.println("Event loop error: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }

        System.out.println("Event loop stopped");
    }

    private void handleAccept(int result) {
        // For accept, a non-negative result is the new client fd. Accept is re-armed on both
        // paths, so a failed accept does not stop the listener.
        if (result >= 0) {
            int clientFd = result;
            Connection conn = new Connection(clientFd,
                    connectionIdGenerator.incrementAndGet(), arena);
            // Registered before the read is queued so that the read's completion can find the
            // connection.
            connections.put(clientFd, conn);

            System.out.println("Accepted connection: fd=" + clientFd +
                    ", id=" + conn.getId());

            // Submit read for new connection
            submitRead(conn);
            // Re-arm accept
            submitAccept();
        } else {
            // Negative result = error
            System.err.println("Accept failed: " + (-result));
            // Re-arm accept anyway
            submitAccept();
        }
    }

    private void handleRead(int fd, int result) {
        Connection conn = connections.get(fd);
        if (conn == null) {
            return;
        }

        // The bytes are copied out before read is re-armed, because the next recv writes into the
        // same buffer from offset 0.
        if (result > 0) {
            // Got data
            byte[] data = new byte[result];
            conn.getReadBuffer().asSlice(0, result).asByteBuffer().get(data);

            if (dataHandler != null) {
                dataHandler.accept(conn, data);
            }

            // Re-arm read
            submitRead(conn);
        } else if (result == 0) {
            // Connection closed by peer
            System.out.println("Connection closed by peer: fd=" + fd);
            // A zero-byte read means the peer closed its end.
            closeConnection(fd);
        } else {
            // Error (negative result)
            int err = -result;
            if (err == 11 || err == 35) { // EAGAIN/EWOULDBLOCK
                // Re-arm read
                submitRead(conn);
            } else {
                System.err.println("Read error on fd=" + fd + ": " + err);
                closeConnection(fd);
            }
        }
    }

    private void handleWrite(int fd, int result) {
        Connection conn = connections.get(fd);
        if (conn == null) {
            return;
        }

        if (result < 0) {
            int err = -result;
            if (err != 11 && err != 35) { // Not EAGAIN/EWOULDBLOCK
                System.err.println("Write error on fd=" + fd + ": " + err);
                closeConnection(fd);
                return;
            }
            // EAGAIN sent nothing
            result = 0;
        }
        // What the kernel did not take is sent again.
        if (result < conn.getUnsent().byteSize()) {
            conn.setUnsent(conn.getUnsent().asSlice(result));
            submitWrite(conn, (int) conn.getUnsent().byteSize());
        }
    }

    private void handleClose(int fd, int result) {
        // Only here does a connection leave the map and free its buffers; the close result is not
        // examined.
        Connection conn = connections.remove(fd);
        if (conn != null) {
            conn.close();
        }
    }

    private void closeConnection(int fd) {
        // The entry is kept until the close completes, so handleRead and handleWrite still find it
        // meanwhile.
        Connection conn = connections.get(fd);
        if (conn != null) {
            // Submit close via io_uring
            submitClose(fd);
        }
    }

    /**
     * Write data to a connection
     */
    public void write(Connection conn, byte[] data) {
        // At most BUFFER_SIZE bytes: 8192 passes, 8193 throws. Each call copies to offset 0 of the
        // same write buffer, so only one write per connection may be in flight, until all of it is
        // sent.
        if (data.length > BUFFER_SIZE) {
            throw new IllegalArgumentException("Data too large: " + data.length + " > " + BUFFER_SIZE);
        }

        // Copy data to write buffer
        conn.getWriteBuffer().asSlice(0, data.length).asByteBuffer().put(data);
        conn.setUnsent(conn.getWriteBuffer().asSlice(0, data.length));

        // Submit write
        submitWrite(conn, data.length);
    }

    /**
     * Stop the event loop
     */
    public synchronized void stop() {
        // Cleared before waking the loop, so after the NOP completes the loop exits instead of
        // blocking again.
        running.set(false);

        // Post a NOP to wake up the blocking enter()
        try {
            MemorySegment sqe = getSqe();
            if (sqe != null) {
                ring.prepareNop(sqe, 0);
                ring.submit();
                // Submits the NOP and returns without waiting for any completion.
                ring.enter(1, 0, 0);
            }
        } catch (Exception e) {
            // Ignore - we're shutting down anyway
        }
    }

    @Override
    public void close() {
        stop();
        // The loop thread uses the ring and buffers until it leaves run, so they are freed after.
        Thread thread = loopThread;
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        // Close all connections
        for (Connection conn : connections.values()) {
            try {
                // Sockets are closed directly rather than through the ring, since the loop has
                // stopped.
                Socket.close(conn.getFd());
            } catch (Exception e) {
                // Ignore
            }
            conn.close();
        }
        connections.clear();

        // Close server socket
        try {
            Socket.close(serverFd);
        } catch (Exception e) {
            // Ignore
        }

        // Close io_uring and arena
        ring.close();
        // The arena is closed last because the setup calls allocated from it.
        arena.close();
    }

    public int getServerFd() {
        return serverFd;
    }

    public int getConnectionCount() {
        return connections.size();
    }
}
