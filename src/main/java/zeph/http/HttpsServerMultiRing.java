/*
 * Runs an HTTPS server over io_uring with one acceptor thread and several worker threads, each
 * driving its own ring. The acceptor tags each accepted socket with a sequence id and hands it
 * round-robin to a worker through a queue plus an eventfd wakeup. From then on that worker alone
 * does all the work for the socket. It builds the TLS engine, runs the handshake and decrypts
 * requests. It answers them as HTTP/1.1, or through an HTTP/2 handler when ALPN picks h2, and
 * sends encrypted replies. Each completion carries an operation code in its top byte and the
 * descriptor below it, and each handler queues the connection's next receive, send or close.
 */
package zeph.http;

import java.io.InputStream;
import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import javax.net.ssl.SSLException;

import zeph.buffer.BufferPool;
import zeph.http2.Http2FrameReader;
import zeph.http2.Http2ServerHandler;
import zeph.ssl.SslConfig;
import zeph.ssl.SslHandler;
import zeph.uring.IoUring;
import zeph.uring.Socket;

/**
 * Multi-threaded HTTPS server using multiple io_uring instances.
 *
 * <p>Uses a ring-per-worker architecture for parallel SSL processing.
 *
 * <h2>Architecture</h2>
 * <pre>
 * io_uring #0 (Acceptor): accept() → add to worker
 * io_uring #1 (Worker 0): completion → SSL decrypt → HTTP process → SSL encrypt
 * io_uring #2 (Worker 1): completion → SSL decrypt → HTTP process → SSL encrypt
 * ...
 * io_uring #N (Worker N-1): ...
 * </pre>
 *
 * <p>Each connection is entirely owned by a single worker, avoiding cross-thread
 * synchronization for I/O operations.
 *
 * <h2>Ring Affinity</h2>
 * <p>The acceptor only hands the accepted socket to a worker; the worker creates
 * the SSLEngine and owns the connection completely.
 */
public class HttpsServerMultiRing implements AutoCloseable {

    /**
     * Stored for request metadata and for the HTTP/2 handler; the socket itself is bound in the
     * constructor.
     */
    private final int port;
    /**
     * Number of worker rings, also the modulus for round-robin assignment in acceptLoop.
     */
    private final int ringCount;
    private final WorkerRing[] workers;
    /**
     * Shared stop flag read by the acceptor and every worker loop after each ring wait; stop
     * clears it and then wakes each ring so the loops notice.
     */
    private final AtomicBoolean running = new AtomicBoolean(true);
    /**
     * Round-robin counter; it may wrap past Integer.MAX_VALUE into negative values, which
     * acceptLoop tolerates with Math.abs on the remainder.
     */
    private final AtomicInteger nextWorker = new AtomicInteger(0);
    /**
     * Invoked from every worker thread, so several calls can run at the same time.
     */
    private final Function<HttpRequest, HttpResponse> handler;
    /**
     * Creates a fresh ALPN-enabled engine for each connection, on the worker that owns it.
     */
    private final SslConfig sslConfig;

    // Acceptor (runs on its own thread)
    private final IoUring acceptorRing;
    /**
     * Backs the socket option and bind calls and is freed in close or on setup failure.
     */
    private final Arena acceptorArena;
    /**
     * Listening socket; its descriptor also fills the low bits of every accept's user data.
     */
    private final int serverFd;
    /**
     * Created in the constructor but started only by run.
     */
    private final Thread acceptorThread;

    // User data encoding
    private static final long OP_ACCEPT   = 1L << 56;
    /**
     * Top byte of user data, the operation code used by both the acceptor and the workers.
     */
    private static final long OP_MASK     = 0xFF00_0000_0000_0000L;
    /**
     * Low 56 bits hold the descriptor; a non-negative int fd always fits, so the cast back to int
     * in the worker loop loses nothing.
     */
    private static final long FD_MASK     = 0x00FF_FFFF_FFFF_FFFFL;

    /**
     * Per-connection phase: handleRead dispatches on HANDSHAKING and CONNECTED, and handleWrite
     * checks CLOSING to finish after close_notify has been sent.
     */
    private enum ConnectionState {
        HANDSHAKING,  // Performing SSL handshake
        CONNECTED,    // Handshake complete, ready for app data
        CLOSING       // Sending close_notify
    }

    // Worker ring - handles multiple connections
    private class WorkerRing implements Runnable {
        /**
         * Used only in the thread name and in error messages.
         */
        final int id;
        final IoUring ring;
        final Arena arena;
        final BufferPool bufferPool;
        /**
         * Keyed by socket descriptor, which is how a completion finds its connection; entries
         * leave only when the close completes or when close clears the map.
         */
        final ConcurrentHashMap<Integer, HttpsConnection> connections = new ConcurrentHashMap<>();
        /**
         * Filled on the acceptor thread and drained by this worker, the one handoff between
         * threads.
         */
        final ConcurrentLinkedQueue<NewConnection> pendingConnections = new ConcurrentLinkedQueue<>();
        final Thread thread;
        /**
         * Count of entries prepared since the last enter; only this worker's loop changes it, and
         * run passes it to enter and then resets it.
         */
        volatile int pendingSubmits = 0;

        // For io_uring-based wakeup via eventfd
        final int eventFd;
        /**
         * Eight-byte target for the eventfd read; its value is not used, the completion alone
         * signals that connections are waiting.
         */
        final MemorySegment eventFdBuffer;
        /**
         * Holds the value 1; each wakeup adds 1 to the eventfd counter and one read drains the
         * whole count, so many addConnection calls between reads yield a single completion.
         */
        final MemorySegment eventFdWriteBuffer;
        /**
         * Tag for the standing eventfd read; it carries no descriptor in the low bits.
         */
        private static final long OP_EVENTFD = 0x0500_0000_0000_0000L;

        // Encode operation type in user_data high byte
        private static final long OP_READ  = 0x0200_0000_0000_0000L;
        private static final long OP_WRITE = 0x0300_0000_0000_0000L;
        private static final long OP_CLOSE = 0x0400_0000_0000_0000L;

        // Buffer size and pool size
        private static final int BUFFER_SIZE = 16384; // 16KB for SSL records
        /**
         * Each connection takes two buffers, one for receiving and one for sending, so 256 pooled
         * buffers match 128 connections.
         */
        private static final int POOL_SIZE = 256;

        /**
         * Handoff from the acceptor: the client socket and its sequence id.
         */
        record NewConnection(int fd, long id) {}

        /**
         * Builds the ring, buffer pool, eventfd and thread but starts nothing; start launches the
         * loop.
         */
        WorkerRing(int id, int ringSize) throws Exception {
            this.id = id;
            // A shared arena lets wakeup touch eventFdWriteBuffer from the acceptor thread as well
            // as from this worker.
            this.arena = Arena.ofShared();
            this.ring = new IoUring(ringSize, 0);
            this.bufferPool = new BufferPool(BUFFER_SIZE, POOL_SIZE);
            this.thread = new Thread(this, "zeph-ssl-worker-" + id);

            // Create eventfd for wakeups
            this.eventFd = IoUring.createEventFd(0, 0);
            // Eight bytes with 8-byte alignment, since an eventfd read or write always moves one
            // 64-bit counter value.
            this.eventFdBuffer = arena.allocate(8, 8);
            this.eventFdWriteBuffer = arena.allocate(8, 8);
            this.eventFdWriteBuffer.set(ValueLayout.JAVA_LONG, 0, 1L);
        }

        void start() {
            thread.start();
        }

        /**
         * Runs on the acceptor thread; the connection object and its TLS state are created later
         * on this worker, so they never cross threads.
         */
        void addConnection(int fd, long connId) {
            pendingConnections.offer(new NewConnection(fd, connId));
            wakeup();
        }

        /**
         * Writes the 1 held in eventFdWriteBuffer straight to the eventfd rather than through the
         * ring, so any thread may call it.
         */
        private void wakeup() {
            try {
                IoUring.writeEventFd(eventFd, eventFdWriteBuffer);
            } catch (Exception e) {
                // Ignore
            }
        }

        /**
         * Arms the eventfd read; run re-arms it after each eventfd completion, so one read stays
         * pending.
         */
        private void submitEventFdRead() {
            MemorySegment sqe = ring.getSqe();
            if (sqe != null) {
                ring.prepareRead(sqe, eventFd, eventFdBuffer, 8, 0, OP_EVENTFD);
                ring.submit();
                pendingSubmits++;
            }
        }

        /**
         * Drains every queued handoff; each gets two pooled buffers, a fresh engine with the
         * handshake begun and a first receive, since in TLS the client sends first.
         */
        private void processPendingConnections() {
            NewConnection nc;
            while ((nc = pendingConnections.poll()) != null) {
                // Acquire buffers from pool
                BufferPool.PooledBuffer readBuf = bufferPool.acquireOrAllocate();
                BufferPool.PooledBuffer writeBuf = bufferPool.acquireOrAllocate();

                try {
                    // Create SSL handler with ALPN for HTTP/2 negotiation
                    SslHandler sslHandler = new SslHandler(sslConfig.createEngineWithAlpn());
                    sslHandler.beginHandshake();

                    HttpsConnection conn = new HttpsConnection(
                        nc.fd, nc.id, readBuf, writeBuf, sslHandler);
                    // Registered before the receive is submitted so that its completion can find
                    // the connection by descriptor.
                    connections.put(nc.fd, conn);
                    submitRead(conn);
                } catch (Exception e) {
                    // On failure the buffers go back to the pool and the socket is closed
                    // directly, because there is no map entry for a ring close to act on.
                    readBuf.release();
                    writeBuf.release();
                    try {
                        Socket.close(nc.fd);
                    } catch (Exception ce) {}
                }
            }
        }

        /**
         * Receives up to BUFFER_SIZE bytes into the connection's own native buffer; the completion
         * carries OP_READ and the descriptor.
         */
        private void submitRead(HttpsConnection conn) {
            MemorySegment sqe = ring.getSqe();
            if (sqe != null) {
                ring.prepareRecv(sqe, conn.fd, conn.readBuffer, BUFFER_SIZE, 0, OP_READ | conn.fd);
                ring.submit();
                pendingSubmits++;
            }
        }

        /**
         * Sends the next slice of pendingWrite from writeOffset, at most BUFFER_SIZE bytes;
         * handleWrite advances the offset by the bytes sent and calls back until all are out. A
         * 40000-byte reply with full sends goes as 16384, 16384, then 7232 bytes.
         */
        private void submitWrite(HttpsConnection conn) {
            if (conn.pendingWrite == null || conn.writeOffset >= conn.pendingWrite.length) {
                return;
            }

            // Copy remaining data to write buffer
            int remaining = conn.pendingWrite.length - conn.writeOffset;
            int toWrite = Math.min(remaining, BUFFER_SIZE);

            // Copied into the native write buffer because the ring sends from a native segment,
            // not from a heap array.
            MemorySegment.copy(conn.pendingWrite, conn.writeOffset,
                conn.writeBuffer, ValueLayout.JAVA_BYTE, 0, toWrite);

            MemorySegment sqe = ring.getSqe();
            if (sqe != null) {
                ring.prepareSend(sqe, conn.fd, conn.writeBuffer, toWrite, 0, OP_WRITE | conn.fd);
                ring.submit();
                pendingSubmits++;
            }
        }

        /**
         * Closes the socket through the ring; only the close completion removes the connection and
         * frees its buffers.
         */
        private void submitClose(int fd) {
            MemorySegment sqe = ring.getSqe();
            if (sqe != null) {
                ring.prepareClose(sqe, fd, OP_CLOSE | fd);
                ring.submit();
                pendingSubmits++;
            }
        }

        @Override
        public void run() {
            // Armed before the first wait so that a connection handed over at any time wakes this
            // ring.
            submitEventFdRead();

            while (running.get()) {
                try {
                    // Read and reset just before enter; every submission happens on this thread,
                    // so nothing is counted between the two steps.
                    int toSubmit = pendingSubmits;
                    pendingSubmits = 0;

                    // Flags 1 = wait for completions
                    ring.enter(toSubmit, 1, 1);

                    MemorySegment cqe;
                    while ((cqe = ring.peekCqe()) != null) {
                        long userData = IoUring.getUserData(cqe);
                        int result = IoUring.getResult(cqe);
                        // The slot is released right after userData and result are copied out,
                        // before dispatch, so handlers that queue new work never see this entry
                        // again.
                        ring.advanceCq();

                        // The high byte of user_data holds the operation and the low 56 bits hold
                        // the fd, so one completion tells both what finished and for which
                        // connection. The worker op codes 0x02 to 0x05 never collide with
                        // OP_ACCEPT's 0x01.
                        long op = userData & OP_MASK;
                        int fd = (int)(userData & FD_MASK);

                        // Re-arms the wakeup read before draining the queue, so a handoff arriving
                        // during the drain produces another completion.
                        if (op == OP_EVENTFD) {
                            submitEventFdRead();
                            processPendingConnections();
                        } else if (op == OP_READ) {
                            handleRead(fd, result);
                        } else if (op == OP_WRITE) {
                            handleWrite(fd, result);
                        } else if (op == OP_CLOSE) {
                            handleClose(fd);
                        }
                    }

                } catch (Exception e) {
                    // Errors seen after stop are not reported.
                    if (running.get()) {
                        System.err.println("SSL Worker " + id + " error: " + e.getMessage());
                    }
                }
            }
        }

        /**
         * Routes a receive completion: data goes to the handshake or decrypt path by state, zero
         * bytes means the peer closed, and a negative result is a negated error code. A descriptor
         * with no connection entry is ignored.
         */
        private void handleRead(int fd, int result) {
            HttpsConnection conn = connections.get(fd);
            if (conn == null) {
                return;
            }

            if (result > 0) {
                // Copy data from read buffer to byte array for processing
                byte[] data = new byte[result];
                // Copied out because readBuffer is reused by the next receive on this connection.
                conn.readBuffer.asSlice(0, result).asByteBuffer().get(data);

                try {
                    // Data that arrives in CLOSING is dropped and no new receive is queued.
                    if (conn.state == ConnectionState.HANDSHAKING) {
                        // Process handshake data
                        handleHandshakeRead(conn, data);
                    } else if (conn.state == ConnectionState.CONNECTED) {
                        // Process application data
                        handleApplicationRead(conn, data);
                    }
                } catch (SSLException e) {
                    closeConnection(fd);
                }
            } else if (result == 0) {
                // Connection closed
                closeConnection(fd);
            } else {
                int err = -result;
                // These two codes are treated as would-block and the receive is retried; any other
                // error closes the connection.
                if (err != 11 && err != 35) {
                    closeConnection(fd);
                } else {
                    // Would block - resubmit
                    submitRead(conn);
                }
            }
        }

        /**
         * Feeds one receive to the engine and queues whatever comes next. Once the handshake is
         * done, ALPN picks HTTP/2 or HTTP/1.1, and application data that arrived in the same read
         * is handled after the final handshake bytes go out, or at once if there are none.
         * Otherwise the next step is either a send of handshake bytes followed by a read, or
         * another receive.
         */
        private void handleHandshakeRead(HttpsConnection conn, byte[] data) throws SSLException {
            byte[] handshakeResponse = conn.sslHandler.processHandshake(data);

            if (conn.sslHandler.isHandshakeComplete()) {
                conn.state = ConnectionState.CONNECTED;

                // Check ALPN negotiation result for HTTP/2
                String protocol = conn.sslHandler.getApplicationProtocol();
                // Any other result, including no ALPN at all, leaves the connection on HTTP/1.1.
                if ("h2".equals(protocol)) {
                    conn.isHttp2 = true;
                    conn.http2Handler = new Http2ServerHandler(handler, port, true);
                }

                // Check for remaining application data after handshake
                byte[] remaining = conn.sslHandler.getRemainingData();

                if (remaining != null && remaining.length > 0) {
                    if (handshakeResponse != null && handshakeResponse.length > 0) {
                        // Queue handshake response, then process app data
                        conn.pendingWrite = handshakeResponse;
                        conn.writeOffset = 0;
                        conn.pendingAppData = remaining;
                        // Cleared because handleWrite checks pendingAppData before readAfterWrite;
                        // the stashed data, not a fresh read, drives the next step.
                        conn.readAfterWrite = false;
                        submitWrite(conn);
                    } else {
                        // Process app data immediately
                        handleApplicationRead(conn, remaining);
                    }
                } else if (handshakeResponse != null && handshakeResponse.length > 0) {
                    // Need to send handshake response
                    conn.pendingWrite = handshakeResponse;
                    conn.writeOffset = 0;
                    conn.readAfterWrite = true;
                    submitWrite(conn);
                } else {
                    // Handshake complete, wait for client's first request
                    submitRead(conn);
                }
            } else if (handshakeResponse != null && handshakeResponse.length > 0) {
                // Handshake in progress, send response
                conn.pendingWrite = handshakeResponse;
                conn.writeOffset = 0;
                conn.readAfterWrite = true;
                submitWrite(conn);
            } else {
                // Need more data for handshake
                submitRead(conn);
            }
        }

        /**
         * Decrypts a receive's ciphertext and hands the plaintext to the protocol fixed at the end
         * of the handshake.
         */
        private void handleApplicationRead(HttpsConnection conn, byte[] encryptedData) throws SSLException {
            // Decrypt data
            byte[] decrypted = conn.sslHandler.decrypt(encryptedData);

            if (decrypted.length == 0) {
                // No application data yet
                submitRead(conn);
                return;
            }

            // Check if HTTP/2 connection
            if (conn.isHttp2) {
                handleHttp2Read(conn, decrypted);
            } else {
                handleHttp1Read(conn, decrypted);
            }
        }

        /**
         * Feeds plaintext to the HTTP/2 handler, which returns frames to send; these are encrypted
         * as one write with readAfterWrite set, since the connection stays open for more frames.
         */
        private void handleHttp2Read(HttpsConnection conn, byte[] decrypted) throws SSLException {
            try {
                // Process HTTP/2 data
                byte[] responseFrames = conn.http2Handler.processData(decrypted);

                if (responseFrames != null && responseFrames.length > 0) {
                    // Encrypt and queue response
                    conn.pendingWrite = conn.sslHandler.encrypt(responseFrames);
                    conn.writeOffset = 0;
                    conn.readAfterWrite = true;
                    submitWrite(conn);
                } else {
                    // Need more data
                    submitRead(conn);
                }
            } catch (Http2FrameReader.Http2Exception e) {
                // HTTP/2 protocol error
                closeConnection(conn.fd);
            }
        }

        /**
         * Feeds plaintext to the incremental parser. COMPLETE runs the handler and queues the
         * encrypted response, and ERROR queues a 400 and closes after sending. Any other result
         * waits for more bytes.
         */
        private void handleHttp1Read(HttpsConnection conn, byte[] decrypted) throws SSLException {
            // Process HTTP request
            HttpParser.Result parseResult = conn.parser.parse(decrypted, 0, decrypted.length);

            if (parseResult == HttpParser.Result.COMPLETE) {
                HttpRequest request = conn.parser.getRequest();
                request.setServerPort(port);
                request.setSecure(true);

                // Taken from the request and used after the send to choose between reading again
                // and closing.
                conn.keepAlive = request.isKeepAlive();

                HttpResponse response;
                try {
                    response = handler.apply(request);
                } catch (Exception e) {
                    // A throwing handler becomes a 500 reply instead of an exception escaping to
                    // run.
                    response = HttpResponse.serverError();
                }

                // Set Connection header
                if (conn.keepAlive) {
                    response.setHeader("Connection", "keep-alive");
                } else {
                    response.setHeader("Connection", "close");
                    conn.closeAfterWrite = true;
                }

                // Streaming responses go out piece by piece from handleWrite; other responses are
                // encoded and encrypted whole here.
                if (response.isStreaming()) {
                    startStreamingResponse(conn, response);
                } else {
                    conn.pendingWrite = conn.sslHandler.encrypt(response.encode());
                    conn.writeOffset = 0;
                    // Cleared so that after the send keepAlive, not readAfterWrite, decides
                    // between reading again and closing.
                    conn.readAfterWrite = false;
                    submitWrite(conn);
                }

                // Reset after the response is queued, ready for the next request on this
                // connection.
                conn.parser.reset();

            } else if (parseResult == HttpParser.Result.ERROR) {
                HttpResponse response = HttpResponse.badRequest();
                response.setHeader("Connection", "close");
                conn.pendingWrite = conn.sslHandler.encrypt(response.encode());
                conn.writeOffset = 0;
                conn.closeAfterWrite = true;
                conn.readAfterWrite = false;
                submitWrite(conn);
            } else {
                // Need more data
                submitRead(conn);
            }
        }

        /**
         * Starts sending a streaming response for HTTPS.
         * Sends headers first, then streaming body.
         */
        private void startStreamingResponse(HttpsConnection conn, HttpResponse response) throws SSLException {
            // Get the body stream
            var stream = response.getBodyStream();
            if (stream == null) {
                // Fallback to buffered
                conn.pendingWrite = conn.sslHandler.encrypt(response.encode());
                conn.writeOffset = 0;
                conn.readAfterWrite = false;
                submitWrite(conn);
                return;
            }

            // Store streaming state
            conn.streamingBody = stream;
            // A negative content length means the size is unknown, so the body is sent with
            // chunked framing; otherwise raw body bytes follow the headers.
            conn.useChunkedEncoding = response.getContentLength() < 0;

            // Allocate streaming buffer for reading body
            conn.streamingBuffer = new byte[HttpsConnection.STREAMING_BUFFER_SIZE];

            // Only the headers go first; when this send finishes, handleWrite sees streamingBody
            // set and calls continueStreamingResponse for the body.
            conn.pendingWrite = conn.sslHandler.encrypt(response.encodeStreamingHeaders());
            conn.writeOffset = 0;
            conn.readAfterWrite = false;
            submitWrite(conn);
        }

        /**
         * Continues streaming response body after headers/previous chunk are sent.
         * @return true if more data to send, false if stream is complete
         */
        private boolean continueStreamingResponse(HttpsConnection conn) throws SSLException {
            // Reads one buffer of the body, frames it and encrypts it into pendingWrite; true
            // means pendingWrite holds data to send. At end of stream a chunked body returns true
            // once more for the terminating chunk, with streamingBody already null, so the next
            // send completion takes the ordinary keep-alive or close path.
            if (conn.streamingBody == null) {
                return false;
            }

            try {
                int n = conn.streamingBody.read(conn.streamingBuffer);
                // A read of zero or fewer bytes is treated as the end of the body.
                if (n <= 0) {
                    // EOF - send final chunk or just close
                    byte[] finalChunk = null;
                    if (conn.useChunkedEncoding) {
                        finalChunk = "0\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
                    }
                    conn.streamingBody.close();
                    conn.streamingBody = null;
                    conn.streamingBuffer = null;

                    if (finalChunk != null) {
                        conn.pendingWrite = conn.sslHandler.encrypt(finalChunk);
                        conn.writeOffset = 0;
                        return true;
                    }
                    return false;
                }

                // Send chunk
                byte[] chunk;
                if (conn.useChunkedEncoding) {
                    // Chunk size in hex as chunked framing requires: n = 16384 gives "4000", a
                    // 6-byte header with its CRLF, and a 16392-byte chunk with the trailing CRLF.
                    String sizeHex = Integer.toHexString(n);
                    byte[] header = (sizeHex + "\r\n").getBytes(StandardCharsets.US_ASCII);
                    byte[] footer = "\r\n".getBytes(StandardCharsets.US_ASCII);
                    chunk = new byte[header.length + n + footer.length];
                    System.arraycopy(header, 0, chunk, 0, header.length);
                    System.arraycopy(conn.streamingBuffer, 0, chunk, header.length, n);
                    System.arraycopy(footer, 0, chunk, header.length + n, footer.length);
                } else {
                    chunk = new byte[n];
                    System.arraycopy(conn.streamingBuffer, 0, chunk, 0, n);
                }

                conn.pendingWrite = conn.sslHandler.encrypt(chunk);
                conn.writeOffset = 0;
                return true;

            } catch (Exception e) {
                try {
                    conn.streamingBody.close();
                } catch (Exception ce) {}
                conn.streamingBody = null;
                conn.streamingBuffer = null;
                // The response is left unfinished, so the connection is closed after it.
                conn.closeAfterWrite = true;
                return false;
            }
        }

        /**
         * Handles a send completion. A partial send re-sends the rest. A finished send picks the
         * next step in this order: more HTTP/1.1 body, more HTTP/2 stream data, TLS shutdown when
         * closeAfterWrite is set, and the final close after close_notify. After those come stashed
         * post-handshake data, then a read or a close.
         */
        private void handleWrite(int fd, int result) {
            HttpsConnection conn = connections.get(fd);
            if (conn == null) {
                return;
            }

            if (result > 0) {
                conn.writeOffset += result;

                // writeOffset counts bytes sent across all slices, so this compares against the
                // whole encrypted reply.
                if (conn.writeOffset < conn.pendingWrite.length) {
                    // More data to write
                    submitWrite(conn);
                } else {
                    // Write complete
                    conn.pendingWrite = null;
                    conn.writeOffset = 0;

                    // Check if streaming response needs more data
                    if (conn.streamingBody != null) {
                        try {
                            // Each body piece is sent before the next is read, so only one piece
                            // is buffered per send.
                            if (continueStreamingResponse(conn)) {
                                submitWrite(conn);
                            } else if (conn.closeAfterWrite) {
                                closeConnection(fd);
                            } else if (conn.keepAlive) {
                                submitRead(conn);
                            } else {
                                closeConnection(fd);
                            }
                        } catch (SSLException e) {
                            closeConnection(fd);
                        }
                        return;
                    }

                    // Check if HTTP/2 streaming needs more data
                    if (conn.isHttp2 && conn.http2Handler != null && conn.http2Handler.hasPendingStreaming()) {
                        // Pulls the next piece of an HTTP/2 streamed body; an empty piece ends it,
                        // after which the connection keeps reading while the handler reports it
                        // open.
                        try {
                            byte[] nextChunk = conn.http2Handler.continueStreaming();
                            if (nextChunk != null && nextChunk.length > 0) {
                                conn.pendingWrite = conn.sslHandler.encrypt(nextChunk);
                                conn.writeOffset = 0;
                                submitWrite(conn);
                                return;
                            }
                            // HTTP/2 streaming complete - keep reading if the connection is open
                            if (conn.http2Handler.isOpen()) {
                                submitRead(conn);
                                return;
                            }
                            closeConnection(fd);
                            return;
                        } catch (SSLException e) {
                            closeConnection(fd);
                            return;
                        }
                    }

                    // Reached after the last bytes of a reply that asked to close: the engine's
                    // close_notify is sent first, then the socket closes.
                    if (conn.closeAfterWrite) {
                        // Initiate graceful SSL shutdown
                        try {
                            // The returned bytes are already TLS output, so they are sent without
                            // passing through encrypt.
                            byte[] closeData = conn.sslHandler.close();
                            if (closeData != null && closeData.length > 0) {
                                conn.pendingWrite = closeData;
                                conn.writeOffset = 0;
                                conn.closeAfterWrite = false;
                                // closeAfterWrite is cleared and CLOSING set so that when this
                                // send finishes the CLOSING branch closes the socket rather than
                                // starting a second shutdown.
                                conn.state = ConnectionState.CLOSING;
                                submitWrite(conn);
                            } else {
                                closeConnection(fd);
                            }
                        } catch (SSLException e) {
                            closeConnection(fd);
                        }
                    } else if (conn.state == ConnectionState.CLOSING) {
                        // Was sending close_notify, now done
                        closeConnection(fd);
                    } else if (conn.pendingAppData != null) {
                        // Process pending app data after handshake
                        byte[] appData = conn.pendingAppData;
                        // Cleared first, since handleApplicationRead may queue a write whose
                        // completion comes back through this method.
                        conn.pendingAppData = null;
                        try {
                            handleApplicationRead(conn, appData);
                        } catch (SSLException e) {
                            closeConnection(fd);
                        }
                    } else if (conn.readAfterWrite) {
                        submitRead(conn);
                    } else if (conn.keepAlive) {
                        submitRead(conn);
                    } else {
                        closeConnection(fd);
                    }
                }
            } else if (result < 0) {
                int err = -result;
                if (err != 11 && err != 35) {
                    closeConnection(fd);
                } else {
                    // Would block - retry
                    submitWrite(conn);
                }
            }
        }

        /**
         * Runs on the close completion: removes the entry and releases the pooled buffers, which
         * stay held until this point.
         */
        private void handleClose(int fd) {
            HttpsConnection conn = connections.remove(fd);
            if (conn != null) {
                conn.close();
            }
        }

        /**
         * Only queues a ring close; the connection stays registered, with its buffers held, until
         * handleClose runs on the completion.
         */
        private void closeConnection(int fd) {
            if (connections.containsKey(fd)) {
                submitClose(fd);
            }
        }

        /**
         * Only wakes the ring; the loop sees running cleared once enter returns and exits.
         */
        void stop() {
            wakeup();
        }

        /**
         * Called after the thread is stopped, or on constructor failure before it ever ran. It
         * closes sockets directly rather than through the ring and releases each connection's
         * buffers. Then it closes the eventfd, ring and pool, with the arena last because the
         * eventfd buffers live in it.
         */
        void close() {
            for (HttpsConnection conn : connections.values()) {
                try {
                    Socket.close(conn.fd);
                } catch (Exception e) {}
                conn.close();
            }
            connections.clear();

            IoUring.closeEventFd(eventFd);
            ring.close();
            bufferPool.close();
            arena.close();
        }
    }

    /**
     * HTTPS connection with SSL state.
     */
    private static class HttpsConnection {
        /**
         * Socket descriptor, also the key in the worker's connection map and the low bits of its
         * user data.
         */
        final int fd;
        /**
         * Sequence id assigned by the acceptor.
         */
        final long id;
        final BufferPool.PooledBuffer readPooledBuffer;
        final BufferPool.PooledBuffer writePooledBuffer;
        /**
         * Native views of the pooled buffers: receives land in readBuffer, and submitWrite copies
         * outgoing slices into writeBuffer.
         */
        final MemorySegment readBuffer;
        final MemorySegment writeBuffer;
        final HttpParser parser;
        final SslHandler sslHandler;

        /**
         * The mutable fields below are driven by the owning worker's completion handlers, with no
         * locking.
         */
        ConnectionState state = ConnectionState.HANDSHAKING;
        /**
         * Encrypted bytes of the current send; writeOffset marks how many have gone out.
         */
        byte[] pendingWrite;
        int writeOffset;
        /**
         * True until an HTTP/1.1 request says otherwise; handleHttp1Read sets it again for each
         * request.
         */
        boolean keepAlive = true;
        /**
         * Set when the current reply must be followed by TLS shutdown and a close.
         */
        boolean closeAfterWrite = false;
        /**
         * Makes the next finished send start a receive, as used for handshake replies and HTTP/2
         * frames.
         */
        boolean readAfterWrite = false;
        byte[] pendingAppData;  // App data waiting to be processed after handshake

        // HTTP/2 support
        Http2ServerHandler http2Handler;
        boolean isHttp2 = false;

        // Streaming response support
        InputStream streamingBody;
        boolean useChunkedEncoding;
        byte[] streamingBuffer;
        /**
         * Size of each body read in continueStreamingResponse, before chunk framing and
         * encryption.
         */
        static final int STREAMING_BUFFER_SIZE = 16 * 1024;

        // Handshake data buffer
        private byte[] handshakeBuffer;
        private int handshakeOffset;

        HttpsConnection(int fd, long id, BufferPool.PooledBuffer readBuf,
                        BufferPool.PooledBuffer writeBuf, SslHandler sslHandler) {
            this.fd = fd;
            this.id = id;
            this.readPooledBuffer = readBuf;
            this.writePooledBuffer = writeBuf;
            this.readBuffer = readBuf.segment();
            this.writeBuffer = writeBuf.segment();
            this.parser = new HttpParser();
            this.sslHandler = sslHandler;
            // Starts at 16384 bytes; appendHandshakeData doubles it when an append would not fit.
            this.handshakeBuffer = new byte[16384];
            this.handshakeOffset = 0;
        }

        /**
         * Appends handshake data to the buffer.
         */
        void appendHandshakeData(byte[] data) {
            // Grows by allocating twice the current length and copying the filled part, then
            // appends at handshakeOffset.
            if (handshakeOffset + data.length > handshakeBuffer.length) {
                byte[] newBuf = new byte[handshakeBuffer.length * 2];
                System.arraycopy(handshakeBuffer, 0, newBuf, 0, handshakeOffset);
                handshakeBuffer = newBuf;
            }
            System.arraycopy(data, 0, handshakeBuffer, handshakeOffset, data.length);
            handshakeOffset += data.length;
        }

        /**
         * Gets accumulated handshake data.
         */
        byte[] getHandshakeData() {
            // Returns null when nothing has been appended, otherwise a copy of exactly the filled
            // bytes.
            if (handshakeOffset == 0) {
                return null;
            }
            byte[] data = new byte[handshakeOffset];
            System.arraycopy(handshakeBuffer, 0, data, 0, handshakeOffset);
            return data;
        }

        /**
         * Clears the handshake buffer.
         */
        void clearHandshakeData() {
            // Resets only the offset; the array keeps its size for reuse.
            handshakeOffset = 0;
        }

        /**
         * Returns both pooled buffers and closes any body stream left open by an unfinished
         * response; close errors on the stream are ignored.
         */
        void close() {
            readPooledBuffer.release();
            writePooledBuffer.release();

            // Close streaming body if still active
            if (streamingBody != null) {
                try {
                    streamingBody.close();
                } catch (Exception e) {}
                streamingBody = null;
            }
        }
    }

    /**
     * Creates an HTTPS server with multiple worker rings.
     *
     * @param ip bind IP address
     * @param port bind port
     * @param ringCount number of worker io_uring instances
     * @param ringSize queue depth for each io_uring
     * @param handler request handler function
     * @param sslConfig SSL configuration
     * @throws Exception if socket setup fails
     */
    public HttpsServerMultiRing(String ip, int port, int ringCount, int ringSize,
                                 Function<HttpRequest, HttpResponse> handler,
                                 SslConfig sslConfig) throws Exception {
        this.port = port;
        this.ringCount = ringCount;
        this.handler = handler;
        this.sslConfig = sslConfig;

        // Create worker rings
        this.workers = new WorkerRing[ringCount];
        // Worker rings are created before the socket, so the failure path below must close them
        // too.
        for (int i = 0; i < ringCount; i++) {
            workers[i] = new WorkerRing(i, ringSize);
        }

        // Setup acceptor ring and server socket
        this.acceptorArena = Arena.ofShared();
        // The acceptor's ring uses the same queue depth as each worker's.
        this.acceptorRing = new IoUring(ringSize, 0);

        // Both reuse options are set before bind; SO_REUSEPORT also lets other sockets bind the
        // same port.
        this.serverFd = Socket.createServerSocket();
        try {
            Socket.setReuseAddr(serverFd, acceptorArena);
            Socket.setReusePort(serverFd, acceptorArena);
            Socket.bind(serverFd, ip, port, acceptorArena);
            // Backlog of 4096 pending connections, which the kernel may cap lower.
            Socket.listen(serverFd, 4096);
        } catch (Exception e) {
            // On a bind or listen failure everything created so far is closed before the exception
            // is rethrown, because the caller never receives the object.
            Socket.close(serverFd);
            acceptorRing.close();
            acceptorArena.close();
            for (WorkerRing worker : workers) {
                worker.close();
            }
            throw e;
        }

        // Create acceptor thread (not started yet)
        this.acceptorThread = new Thread(this::acceptLoop, "zeph-ssl-acceptor");

        System.out.println("HTTPS Server (multi-ring) listening on " + ip + ":" + port +
            " with " + ringCount + " workers");
    }

    /**
     * Sequence ids start at 1, one per accepted socket.
     */
    private final AtomicLong connectionIdGenerator = new AtomicLong(0);
    /**
     * Accept entries prepared since the acceptor's last enter.
     */
    private volatile int acceptorPendingSubmits = 0;

    // Synchronized with stop, which may come from a shutdown hook: the acceptor's submission
    // queue takes one writer at a time.
    private synchronized void submitAccept() {
        // One accept is kept pending at a time; acceptLoop re-arms it after each accept
        // completion.
        MemorySegment sqe = acceptorRing.getSqe();
        if (sqe != null) {
            // Accepted sockets come back non-blocking and close-on-exec, and the listening
            // descriptor sits in the low bits of the user data.
            acceptorRing.prepareAccept(sqe, serverFd, null, null,
                    Socket.ACCEPT4_NONBLOCK | Socket.ACCEPT4_CLOEXEC, OP_ACCEPT | serverFd);
            acceptorRing.submit();
            acceptorPendingSubmits++;
        }
    }

    /**
     * Waits for accept completions, hands each new socket to a worker and re-arms the accept. A
     * failed accept, signalled by a negative result, is skipped but still re-armed, so the loop
     * keeps accepting.
     */
    private void acceptLoop() {
        submitAccept();

        while (running.get()) {
            try {
                int toSubmit = acceptorPendingSubmits;
                acceptorPendingSubmits = 0;

                // Flags 1 = wait for completions
                acceptorRing.enter(toSubmit, 1, 1);

                MemorySegment cqe;
                while ((cqe = acceptorRing.peekCqe()) != null) {
                    long userData = IoUring.getUserData(cqe);
                    int result = IoUring.getResult(cqe);
                    acceptorRing.advanceCq();

                    // Completions other than OP_ACCEPT, such as the nop from stop with user data
                    // 0, are dropped.
                    long op = userData & OP_MASK;

                    if (op == OP_ACCEPT) {
                        if (result >= 0) {
                            int clientFd = result;
                            long connId = connectionIdGenerator.incrementAndGet();

                            // Distribute to worker using round-robin
                            int workerIdx = Math.abs(nextWorker.getAndIncrement() % ringCount);
                            // With 4 workers, counter values 0 to 5 go to workers 0, 1, 2, 3, 0,
                            // 1; once the counter wraps negative, Math.abs keeps the index in 0 to
                            // 3, so -5 % 4 = -1 gives worker 1.
                            workers[workerIdx].addConnection(clientFd, connId);
                        }

                        // Re-armed on every accept completion, success or failure.
                        submitAccept();
                    }
                }

            } catch (Exception e) {
                if (running.get()) {
                    System.err.println("SSL Acceptor error: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs the server. Blocks until stopped.
     */
    public void run() {
        // Start worker threads
        for (WorkerRing worker : workers) {
            // A handoff that arrives before a worker arms its eventfd read is not lost: the
            // counter keeps the value and the first read completes at once.
            worker.start();
        }

        // Start acceptor thread
        acceptorThread.start();

        System.out.println("HTTPS Server (multi-ring) started with " + ringCount + " workers");

        try {
            // Blocks until the acceptor loop exits after stop; workers keep running until close
            // joins them.
            acceptorThread.join();
        } catch (InterruptedException e) {
            // Interrupted
        }
    }

    /**
     * Stops the server gracefully.
     */
    public synchronized void stop() {
        // The flag is cleared before the wakeups so every loop sees it when its wait returns.
        running.set(false);

        // Signal all workers
        for (WorkerRing worker : workers) {
            worker.stop();
        }

        // Wake acceptor by submitting a dummy operation
        try {
            // The nop completes at once and makes the acceptor's wait return; enter here submits
            // it without waiting on the calling thread.
            MemorySegment sqe = acceptorRing.getSqe();
            if (sqe != null) {
                acceptorRing.prepareNop(sqe, 0);
                acceptorRing.submit();
                acceptorRing.enter(1, 0, 0);
            }
        } catch (Exception e) {
            // Ignore
        }
    }

    @Override
    public void close() {
        stop();

        // Wait for acceptor
        try {
            // Each thread gets a bounded wait: 2 seconds for the acceptor and 1 second for each
            // worker after an interrupt.
            acceptorThread.join(2000);
            for (WorkerRing worker : workers) {
                worker.thread.interrupt();
                worker.thread.join(1000);
            }
        } catch (InterruptedException e) {
            // Interrupted
        }

        // Close worker resources
        for (WorkerRing worker : workers) {
            // Resources are freed even if a thread has not exited within its timeout.
            worker.close();
        }

        // Close acceptor resources
        try {
            // Close errors on the listening socket are ignored so that the ring and arena are
            // still closed.
            Socket.close(serverFd);
        } catch (Exception e) {}
        acceptorRing.close();
        acceptorArena.close();
    }

    /**
     * Returns the port this server listens on.
     *
     * @return port number
     */
    public int getPort() {
        return port;
    }

    /**
     * Main method for testing.
     */
    public static void main(String[] args) {
        // Expects a PKCS#12 keystore path and its password; the port defaults to 8443 and the
        // worker count to the number of available processors.
        if (args.length < 2) {
            System.out.println("Usage: HttpsServerMultiRing <keystore.p12> <password> [port] [workers]");
            System.exit(1);
        }

        String keystorePath = args[0];
        String password = args[1];
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 8443;
        int workers = args.length > 3 ? Integer.parseInt(args[3]) : Runtime.getRuntime().availableProcessors();

        System.out.println("Starting Multi-Ring HTTPS Server");
        System.out.println("Port: " + port + ", Workers: " + workers);

        try {
            SslConfig sslConfig = SslConfig.fromPkcs12(keystorePath, password);

            // Ring depth 256 for every ring; the handler routes by path only.
            try (HttpsServerMultiRing server = new HttpsServerMultiRing(
                    "0.0.0.0", port, workers, 256,
                    request -> switch (request.getPath()) {
                        case "/", "/hello" -> HttpResponse.ok("Hello from Zeph HTTPS!");
                        case "/json" -> HttpResponse.json("{\"message\": \"Hello!\", \"secure\": true}");
                        default -> HttpResponse.notFound();
                    },
                    sslConfig
            )) {
                // The hook calls stop, which lets run return; leaving the try block then calls
                // close.
                Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                    System.out.println("\nShutting down...");
                    server.stop();
                }));

                server.run();
            }
        } catch (Exception e) {
            System.err.println("Error: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
