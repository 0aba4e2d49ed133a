/*
 * Runs an HTTP/1.1 server over io_uring that can switch a connection to HTTP/2 through an h2c
 * upgrade. One acceptor thread owns a ring that only accepts connections, and it hands each new
 * socket round-robin to one of several worker threads. Each worker has its own ring, buffer pool
 * and connection map. The handoff goes through the worker's concurrent queue plus an eventfd
 * write; the read completion of that eventfd wakes the worker to drain the queue and post the
 * first recv. Each connection then cycles through recv, parse, handler call and send, followed by
 * another recv or an asynchronous close, and every submission's user data carries an operation
 * code in its top byte and the fd below it so completions can be routed back. The constructor
 * builds everything, run starts the threads and blocks, and stop and close shut them down.
 */
package zeph.http;

import java.io.InputStream;
import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import zeph.buffer.BufferPool;
import zeph.http2.Http2FrameReader;
import zeph.http2.Http2ServerHandler;
import zeph.uring.IoUring;
import zeph.uring.Socket;

/**
 * HTTP server using multiple io_uring instances (one per worker thread).
 * Each worker has its own ring and its own connections.
 *
 * Architecture:
 * - One acceptor ring that accepts connections and hands them to workers
 * - N worker rings (typically = CPU cores)
 * - Workers are woken through an eventfd when new connections arrive
 * - Buffer pool per worker
 * - Optional SQPOLL mode for worker rings
 */
public class HttpServerMultiRing implements AutoCloseable {

    /**
     * Listening port; it is stamped on each parsed request and passed to every HTTP/2 handler
     * created on upgrade.
     */
    private final int port;
    /**
     * Number of workers; it is the divisor for the round-robin pick in acceptLoop and the length
     * of workers.
     */
    private final int ringCount;
    private final WorkerRing[] workers;
    /**
     * Shared stop flag; the acceptor loop and every worker loop test it once per pass, and stop
     * clears it before waking them.
     */
    private final AtomicBoolean running = new AtomicBoolean(true);
    /**
     * Round-robin counter that only grows and is reduced modulo ringCount, so it may wrap past
     * Integer.MAX_VALUE into negative values.
     */
    private final AtomicInteger nextWorker = new AtomicInteger(0);
    /**
     * Application callback, run on a worker thread for each complete HTTP/1 request and also
     * handed to each HTTP/2 handler.
     */
    private final Function<HttpRequest, HttpResponse> handler;

    // Acceptor
    private final IoUring acceptorRing;
    /**
     * Shared arena used for the socket option and bind calls on the listening socket; close frees
     * it last.
     */
    private final Arena acceptorArena;
    private final int serverFd;
    private final Thread acceptorThread;

    // Operation types
    private static final long OP_ACCEPT = 0x0100000000000000L;
    
    /**
     * The top byte of a completion's user data holds the operation code and the low 56 bits hold
     * the fd: for OP_READ on fd 7 the value is 0x0200000000000007, which OP_MASK reduces to
     * OP_READ and FD_MASK to 7.
     */
    private static final long OP_MASK   = 0xFF00000000000000L;
    private static final long FD_MASK   = 0x00FFFFFFFFFFFFFFL;

    // SQPOLL configuration
    private final boolean sqPoll;
    /**
     * Idle time passed to each worker ring in SQPOLL mode; the shorter public constructor sets it
     * to 1000.
     */
    private final int sqPollIdleMs;

    /**
     * Worker ring handling its connections on its own io_uring instance.
     */
    private class WorkerRing implements Runnable {
        /**
         * Worker index, used in the thread name and error messages and passed to the ring
         * constructor in SQPOLL mode.
         */
        final int id;
        final IoUring ring;
        final Arena arena;
        final BufferPool bufferPool;
        /**
         * Open connections of this worker keyed by fd; a new connection on a reused fd replaces
         * the old entry, and entries leave only in handleClose or close.
         */
        final ConcurrentHashMap<Integer, HttpConnection> connections = new ConcurrentHashMap<>();
        /**
         * The only handoff from the acceptor thread: addConnection offers here and the worker
         * thread polls in processPendingConnections.
         */
        final ConcurrentLinkedQueue<NewConnection> pendingConnections = new ConcurrentLinkedQueue<>();
        final Thread thread;
        /**
         * Number of SQEs queued since the last enter; run passes it as the count to submit and
         * then zeroes it.
         */
        volatile int pendingSubmits = 0;

        /**
         * eventfd used only to wake this worker's blocked enter when a connection is queued or the
         * server stops.
         */
        final int eventFd;
        /**
         * Target of the 8-byte eventfd read that run keeps armed on the ring.
         */
        final MemorySegment eventFdBuffer;
        final MemorySegment eventFdWriteBuffer;
        /**
         * Its user data carries no fd bits, so only the op code matters when it completes.
         */
        private static final long OP_EVENTFD = 0x0500000000000000L;

        // Operation types
        private static final long OP_READ  = 0x0200000000000000L;
        private static final long OP_WRITE = 0x0300000000000000L;
        private static final long OP_CLOSE = 0x0400000000000000L;

        /**
         * Size of each pooled buffer, and so the largest recv and the largest single send
         * fragment.
         */
        private static final int BUFFER_SIZE = 16384;
        private static final int POOL_SIZE = 256; // 2 buffers per connection, 128 connections

        /**
         * Connection handed over by the acceptor: the socket fd plus the number taken from
         * connectionIdGenerator.
         */
        record NewConnection(int fd, long id) {}

        /**
         * Builds the ring, pool, thread and eventfd but starts nothing. It reads the outer sqPoll
         * and sqPollIdleMs fields, so the server constructor assigns those before building any
         * worker.
         */
        WorkerRing(int id, int ringSize) throws Exception {
            this.id = id;
            this.arena = Arena.ofShared();

            // Create ring with SQPOLL if enabled
            if (sqPoll) {
                int flags = 2; // IORING_SETUP_SQPOLL

                this.ring = new IoUring(ringSize, flags, id, sqPollIdleMs);
            } else {
                this.ring = new IoUring(ringSize, 0);
            }
            this.bufferPool = new BufferPool(BUFFER_SIZE, POOL_SIZE);
            // The thread is created here but only started by start, from the server's run.
            this.thread = new Thread(this, "zeph-worker-" + id);
            
            this.eventFd = IoUring.createEventFd(0, 0);
            this.eventFdBuffer = arena.allocate(8, 8);
            this.eventFdWriteBuffer = arena.allocate(8, 8);
            // Each wakeup writes this value, so every write adds one to the eventfd counter.
            this.eventFdWriteBuffer.set(ValueLayout.JAVA_LONG, 0, 1L);
        }

        void start() {
            thread.start();
        }

        /**
         * Called on the acceptor thread. The offer comes before the wakeup, so when the worker is
         * woken the entry is already in the queue.
         */
        void addConnection(int fd, long connId) {
            pendingConnections.offer(new NewConnection(fd, connId));
            wakeup();
        }

        /**
         * A failed write is dropped; the queued connection then waits until a later eventfd
         * completion drains the queue.
         */
        private void wakeup() {
            try {
                IoUring.writeEventFd(eventFd, eventFdWriteBuffer);
            } catch (Exception e) {
                // Ignore errors
            }
        }

        /**
         * Arms one eventfd read. Its completion is the only thing that makes run drain
         * pendingConnections, so it is re-armed after each one; if no SQE is free, nothing is
         * armed.
         */
        private void submitEventFdRead() {
            MemorySegment sqe = ring.getSqe();
            if (sqe != null) {
                ring.prepareRead(sqe, eventFd, eventFdBuffer, 8, 0,
                    OP_EVENTFD);
                ring.submit();
                pendingSubmits++;
            }
        }

        /**
         * Drains every queued connection, giving each a read and a write buffer from the pool and
         * posting its first recv.
         */
        private void processPendingConnections() {
            NewConnection nc;
            while ((nc = pendingConnections.poll()) != null) {
                // Get buffers from pool (allocate if pool exhausted)
                BufferPool.PooledBuffer readBuf = bufferPool.acquireOrAllocate();
                BufferPool.PooledBuffer writeBuf = bufferPool.acquireOrAllocate();

                // The connection is registered in the map before the first recv, so that recv's
                // completion finds it. A closed connection whose fd the kernel has already reused
                // may still be there, waiting for its close completion; it is released here.
                HttpConnection conn = new HttpConnection(nc.fd, nc.id, readBuf, writeBuf);
                HttpConnection old = connections.put(nc.fd, conn);
                if (old != null) {
                    old.close();
                }
                // From here the connection lives through completions: this recv leads to
                // handleRead, which leads to a send or a close.
                submitRead(conn);
            }
        }

        /**
         * Posts a recv of up to BUFFER_SIZE bytes into the start of the read buffer; handleRead
         * copies the data out before any later recv is posted. If the submission queue is full,
         * nothing is posted.
         */
        private void submitRead(HttpConnection conn) {
            MemorySegment sqe = ring.getSqe();
            if (sqe != null) {
                ring.prepareRecv(sqe, conn.fd, conn.readBuffer, BUFFER_SIZE, 0,
                    OP_READ | conn.fd);
                ring.submit();
                pendingSubmits++;
            }
        }

        /**
         * Copies the next fragment of pendingWrite, starting at writeOffset and at most
         * BUFFER_SIZE bytes, into the write buffer and posts a send. handleWrite advances
         * writeOffset and calls back here until the array is used up, so a 40000-byte response
         * goes out as 16384, 16384 and 7232 bytes when each send completes in full.
         */
        private void submitWrite(HttpConnection conn) {
            if (conn.pendingWrite == null || conn.writeOffset >= conn.pendingWrite.length) {
                return;
            }

            int remaining = conn.pendingWrite.length - conn.writeOffset;
            int toWrite = Math.min(remaining, BUFFER_SIZE);

            conn.writeBuffer.asSlice(0, toWrite).asByteBuffer()
                .put(conn.pendingWrite, conn.writeOffset, toWrite);

            MemorySegment sqe = ring.getSqe();
            if (sqe != null) {
                ring.prepareSend(sqe, conn.fd, conn.writeBuffer, toWrite, 0,
                    OP_WRITE | conn.fd);
                ring.submit();
                pendingSubmits++;
            }
        }

        /**
         * Posts an asynchronous close tagged with the fd, so handleClose runs when it completes.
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
            // Armed before the loop so that a connection queued before the first enter still
            // produces a completion.
            submitEventFdRead();

            while (running.get()) {
                try {
                    // Read and then zeroed, so SQEs posted by this pass's handlers are submitted
                    // by the next enter.
                    int toSubmit = pendingSubmits;
                    pendingSubmits = 0;

                    // The wait flag is always set, so enter blocks until a completion is ready.
                    int enterFlags = 1; // IORING_ENTER_GETEVENTS
                    if (ring.isSqPollMode()) {
                        // SQPOLL mode: need to wake kernel thread if sleeping
                        if (ring.needsWakeup()) {
                            enterFlags |= 2; // IORING_ENTER_SQ_WAKEUP
                        }
                        // In SQPOLL mode the kernel thread consumes the queue itself, so enter
                        // only waits for completions and wakes that thread when it has gone to
                        // sleep.
                        toSubmit = 0;  // No manual submit needed
                    }

                    // Submits toSubmit entries and blocks until at least one completion is
                    // available.
                    ring.enter(toSubmit, 1, enterFlags);

                    MemorySegment cqe;
                    while ((cqe = ring.peekCqe()) != null) {
                        long userData = IoUring.getUserData(cqe);
                        int result = IoUring.getResult(cqe);
                        // User data and result are copied out first, so the completion slot is
                        // released before any handler posts new work.
                        ring.advanceCq();

                        long op = userData & OP_MASK;
                        int fd = (int)(userData & FD_MASK);

                        if (op == OP_EVENTFD) {
                            // Re-armed before the queue is drained, so a connection offered while
                            // draining raises a new completion instead of being missed.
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
                    if (running.get()) {
                        System.err.println("Worker " + id + " error: " + e.getMessage());
                    }
                }
            }
        }

        /**
         * A positive result is copied into a fresh array and fed to the HTTP/2 handler or the
         * HTTP/1 parser. Zero means the peer closed its side, and a negative result is a negated
         * error number. A completion for an fd with no connection is dropped.
         */
        private void handleRead(int fd, int result) {
            HttpConnection conn = connections.get(fd);
            if (conn == null) return;

            if (result > 0) {
                byte[] data = new byte[result];
                conn.readBuffer.asSlice(0, result).asByteBuffer().get(data);

                // Check if already in HTTP/2 mode
                if (conn.isHttp2) {
                    handleHttp2Read(conn, data);
                    return;
                }

                // Any result other than COMPLETE or ERROR means more bytes are needed, so the last
                // branch posts another recv for the same parser.
                HttpParser.Result parseResult = conn.parser.parse(data, 0, result);

                if (parseResult == HttpParser.Result.COMPLETE) {
                    HttpRequest request = conn.parser.getRequest();
                    request.setServerPort(port);
                    
                    // Check for h2c upgrade
                    if (isH2cUpgradeRequest(request)) {
                        handleH2cUpgrade(conn, request);
                        return;
                    }
                    
                    // A request without keep-alive makes the connection close once the whole
                    // response has been sent.
                    conn.keepAlive = request.isKeepAlive();

                    HttpResponse response;
                    try {
                        // An exception thrown by the handler becomes a 500 response, so the
                        // connection still gets a reply.
                        response = handler.apply(request);
                    } catch (Exception e) {
                        response = HttpResponse.serverError();
                    }

                    if (conn.keepAlive) {
                        response.setHeader("Connection", "keep-alive");
                    } else {
                        response.setHeader("Connection", "close");
                        conn.closeAfterWrite = true;
                    }

                    // Check for streaming response
                    if (response.isStreaming()) {
                        startStreamingResponse(conn, response);
                    } else {
                        conn.pendingWrite = response.encode();
                        conn.writeOffset = 0;
                        // No recv is posted on this path; handleWrite posts it once the response
                        // is fully sent, so each connection handles one request at a time.
                        submitWrite(conn);
                    }

                    // Reset parser for keep-alive
                    conn.parser.reset();
                } else if (parseResult == HttpParser.Result.ERROR) {
                    // A parse error is answered with 400 and the connection closes after the
                    // write.
                    HttpResponse response = HttpResponse.badRequest();
                    response.setHeader("Connection", "close");
                    conn.pendingWrite = response.encode();
                    conn.writeOffset = 0;
                    conn.closeAfterWrite = true;
                    submitWrite(conn);
                } else {
                    submitRead(conn);
                }
            } else if (result == 0) {
                // Zero bytes read means an orderly shutdown by the peer.
                closeConnection(fd);
            } else {
                int err = -result;
                // Errors 11 and 35 re-post the recv; any other error closes the connection.
                if (err == 11 || err == 35) {
                    submitRead(conn);
                } else {
                    closeConnection(fd);
                }
            }
        }
        
        /**
         * Check if request is an h2c upgrade request.
         */
        private boolean isH2cUpgradeRequest(HttpRequest request) {
            String upgrade = request.getHeader("upgrade");
            String connection = request.getHeader("connection");
            String http2Settings = request.getHeader("http2-settings");
            
            // All three headers must be present. For example, "Connection: keep-alive, Upgrade"
            // passes the contains check, and HTTP2-Settings may hold any value.
            return upgrade != null && upgrade.equalsIgnoreCase("h2c") &&
                   connection != null && connection.toLowerCase().contains("upgrade") &&
                   http2Settings != null;
        }
        
        /**
         * Handle h2c upgrade request.
         * Sends 101 Switching Protocols response and switches to HTTP/2 mode.
         */
        private void handleH2cUpgrade(HttpConnection conn, HttpRequest request) {
            // Set up Http2ServerHandler
            conn.http2Handler = new Http2ServerHandler(handler, port, false); // h2c
            // Set before the 101 is sent: later reads go to the HTTP/2 handler, and handleWrite
            // sends the preface after the 101 and keeps reading regardless of keepAlive.
            conn.isHttp2 = true;
            conn.keepAlive = true;
            
            // Mark stream 1 as the upgrade stream
            conn.http2Handler.setupUpgradeStream(request);

            // Build 101 response
            StringBuilder response = new StringBuilder();
            response.append("HTTP/1.1 101 Switching Protocols\r\n");
            response.append("Connection: Upgrade\r\n");
            response.append("Upgrade: h2c\r\n");
            response.append("\r\n");

            // The 101 goes out through the normal fragment path; handleWrite sends
            // pendingHttp2Data once it is complete.
            conn.pendingWrite = response.toString().getBytes(StandardCharsets.US_ASCII);
            conn.writeOffset = 0;
            conn.parser.reset();

            // After 101 sent, process will continue in HTTP/2 mode
            // Store pending SETTINGS frame to send after 101
            conn.pendingHttp2Data = buildServerPreface(conn);

            submitWrite(conn);
        }
        
        /**
         * Build HTTP/2 server preface (SETTINGS frame).
         */
        private byte[] buildServerPreface(HttpConnection conn) {
            // Writes the handler's server preface into a 1024-byte heap buffer and returns exactly
            // the bytes written; any exception yields an empty array, which handleWrite skips.
            try {
                ByteBuffer output = ByteBuffer.allocate(1024);
                conn.http2Handler.getConnection().writeServerPreface(output);
                output.flip();
                byte[] result = new byte[output.remaining()];
                output.get(result);
                return result;
            } catch (Exception e) {
                return new byte[0];
            }
        }
        
        /**
         * Handle HTTP/2 data on a connection.
         */
        private void handleHttp2Read(HttpConnection conn, byte[] data) {
            try {
                // A non-empty result is sent, and handleWrite posts the next recv after it. An
                // empty result leads straight to another recv while the handler reports open, and
                // to a close otherwise.
                byte[] response = conn.http2Handler.processData(data);
                
                if (response != null && response.length > 0) {
                    conn.pendingWrite = response;
                    conn.writeOffset = 0;
                    submitWrite(conn);
                } else {
                    // No response yet, check if handler still open
                    if (conn.http2Handler.isOpen()) {
                        submitRead(conn);
                    } else {
                        closeConnection(conn.fd);
                    }
                }
            } catch (Http2FrameReader.Http2Exception e) {
                // Protocol error - close connection
                closeConnection(conn.fd);
            }
        }

        /**
         * Without a body stream the response is encoded whole. Otherwise the headers go first, and
         * each completed send in handleWrite pulls the next piece through
         * continueStreamingResponse; chunked encoding is used when the content length is negative.
         */
        private void startStreamingResponse(HttpConnection conn, HttpResponse response) {
            InputStream stream = response.getBodyStream();
            if (stream == null) {
                conn.pendingWrite = response.encode();
                conn.writeOffset = 0;
                submitWrite(conn);
                return;
            }

            conn.streamingBody = stream;
            conn.useChunkedEncoding = response.getContentLength() < 0;
            conn.streamingBuffer = new byte[HttpConnection.STREAMING_BUFFER_SIZE];

            // Send headers first
            conn.pendingWrite = response.encodeStreamingHeaders();
            conn.writeOffset = 0;
            submitWrite(conn);
        }

        private boolean continueStreamingResponse(HttpConnection conn) {
            // Returns true only when pendingWrite holds new bytes and writeOffset is 0. False
            // means the stream has finished or failed and has been dropped; a failed one leaves
            // the response unfinished, so the connection is closed after it.
            if (conn.streamingBody == null) return false;

            try {
                // A read of zero or fewer bytes, including -1 at end of stream, ends the body; a
                // chunked body then sends the terminating zero-size chunk last.
                int n = conn.streamingBody.read(conn.streamingBuffer);
                if (n <= 0) {
                    // End of stream
                    if (conn.useChunkedEncoding) {
                        conn.pendingWrite = "0\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
                    } else {
                        conn.pendingWrite = null;
                    }
                    conn.streamingBody.close();
                    conn.streamingBody = null;
                    conn.streamingBuffer = null;

                    if (conn.pendingWrite != null && conn.pendingWrite.length > 0) {
                        conn.writeOffset = 0;
                        return true;
                    }
                    return false;
                } else {
                    // Send chunk
                    if (conn.useChunkedEncoding) {
                        // Chunk framing example: for n = 300 the header is 12c plus CRLF, 5 bytes,
                        // so pendingWrite holds 5 + 300 + 2 = 307 bytes.
                        String sizeHex = Integer.toHexString(n);
                        byte[] header = (sizeHex + "\r\n").getBytes(StandardCharsets.US_ASCII);
                        byte[] footer = "\r\n".getBytes(StandardCharsets.US_ASCII);

                        conn.pendingWrite = new byte[header.length + n + footer.length];
                        System.arraycopy(header, 0, conn.pendingWrite, 0, header.length);
                        System.arraycopy(conn.streamingBuffer, 0, conn.pendingWrite, header.length, n);
                        System.arraycopy(footer, 0, conn.pendingWrite, header.length + n, footer.length);
                    } else {
                        conn.pendingWrite = new byte[n];
                        System.arraycopy(conn.streamingBuffer, 0, conn.pendingWrite, 0, n);
                    }
                    conn.writeOffset = 0;
                    return true;
                }
            } catch (Exception e) {
                try {
                    conn.streamingBody.close();
                } catch (Exception ex) {
                    // ignore
                }
                conn.streamingBody = null;
                conn.streamingBuffer = null;
                // The response is incomplete, so handleWrite closes the connection instead of
                // reading another request.
                conn.closeAfterWrite = true;
                return false;
            }
        }

        /**
         * A positive result advances writeOffset and sends the rest. Once the array is sent, the
         * next step is chosen in a fixed order: more HTTP/1 body, HTTP/2 streaming data, pending
         * HTTP/2 preface, then close or read. A negative result is a negated error number.
         */
        private void handleWrite(int fd, int result) {
            HttpConnection conn = connections.get(fd);
            if (conn == null) return;

            if (result > 0) {
                conn.writeOffset += result;

                // Partial sends are expected; submitWrite continues from the advanced offset.
                if (conn.writeOffset < conn.pendingWrite.length) {
                    submitWrite(conn);
                } else {
                    conn.pendingWrite = null;
                    conn.writeOffset = 0;

                    // Check for more streaming data
                    if (conn.streamingBody != null) {
                        // When the stream ends or fails, closeAfterWrite (set by a failure or a
                        // non-keep-alive request) takes precedence over reading again.
                        if (continueStreamingResponse(conn)) {
                            submitWrite(conn);
                        } else if (conn.closeAfterWrite) {
                            closeConnection(fd);
                        } else if (conn.keepAlive) {
                            submitRead(conn);
                        } else {
                            closeConnection(fd);
                        }
                        return;
                    }
                    
                    // Check for HTTP/2 streaming responses
                    if (conn.isHttp2 && conn.http2Handler != null 
                            && conn.http2Handler.hasPendingStreaming()) {
                        // Non-empty data is sent next; empty or null data falls back to reading
                        // while the handler is open and to closing otherwise.
                        byte[] nextChunk = conn.http2Handler.continueStreaming();
                        if (nextChunk != null && nextChunk.length > 0) {
                            conn.pendingWrite = nextChunk;
                            conn.writeOffset = 0;
                            submitWrite(conn);
                        } else if (conn.http2Handler.isOpen()) {
                            submitRead(conn);
                        } else {
                            closeConnection(fd);
                        }
                        return;
                    }
                    
                    // Check for pending HTTP/2 data (e.g., SETTINGS after h2 upgrade)
                    if (conn.isHttp2 && conn.pendingHttp2Data != null 
                            && conn.pendingHttp2Data.length > 0) {
                        // writeOffset was zeroed just above, so the preface is sent from its first
                        // byte.
                        conn.pendingWrite = conn.pendingHttp2Data;
                        conn.pendingHttp2Data = null;
                        submitWrite(conn);
                    } else if (conn.closeAfterWrite) {
                        closeConnection(fd);
                    } else if (conn.keepAlive || conn.isHttp2) {
                        submitRead(conn);
                    } else {
                        closeConnection(fd);
                    }
                }
            } else if (result < 0) {
                int err = -result;
                // The same errors as for recv re-send the fragment from the unchanged writeOffset;
                // any other error closes.
                if (err == 11 || err == 35) {
                    submitWrite(conn);
                } else {
                    closeConnection(fd);
                }
            }
        }

        /**
         * The connection leaves the map, and its pooled buffers are released, only when the close
         * completion arrives. Until then, completions for this fd still find it. With SQPOLL the
         * fd may be reused before that, so a connection that is not closing is a new one and stays.
         */
        private void handleClose(int fd) {
            HttpConnection conn = connections.get(fd);
            if (conn != null && conn.closing) {
                connections.remove(fd);
                conn.close();
            }
        }

        private void closeConnection(int fd) {
            // An fd that is no longer in the map, or whose connection is already closing, gets no
            // second close.
            HttpConnection conn = connections.get(fd);
            if (conn != null && !conn.closing) {
                conn.closing = true;
                submitClose(fd);
            }
        }

        /**
         * Only wakes the thread; its loop ends because the server's stop has already cleared
         * running.
         */
        void stop() {
            wakeup();
        }

        /**
         * Called by the server's close after joining the thread, and on the constructor's failure
         * path. Each remaining socket is closed directly, bypassing the ring, and its buffers are
         * returned before the ring, pool and arena are closed.
         */
        void close() {
            // Close all connections
            for (HttpConnection conn : connections.values()) {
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
     * Per-connection state owned by one worker: the two pooled buffers and their segments, the
     * parser, the outgoing bytes with their send offset, close flags, and the HTTP/2 and streaming
     * states.
     */
    private static class HttpConnection {
        final int fd;
        final long id;
        final BufferPool.PooledBuffer readPooledBuffer;
        final BufferPool.PooledBuffer writePooledBuffer;
        final MemorySegment readBuffer;
        final MemorySegment writeBuffer;
        final HttpParser parser;
        /**
         * Bytes of the response currently being sent; writeOffset counts how many of them have
         * been sent.
         */
        byte[] pendingWrite;
        int writeOffset;
        boolean keepAlive = true;
        /**
         * Makes the connection close when the current send finishes instead of posting another
         * recv.
         */
        boolean closeAfterWrite = false;
        /**
         * Set once a close has been posted; it blocks a second close and lets handleClose tell
         * this connection apart from a newer one on the same fd.
         */
        boolean closing = false;

        boolean isHttp2 = false;
        Http2ServerHandler http2Handler;
        byte[] pendingHttp2Data; // Data to send after h2 upgrade

        // Streaming response state
        InputStream streamingBody;
        /**
         * True when the body length is unknown, so each piece is framed as a chunk.
         */
        boolean useChunkedEncoding;
        byte[] streamingBuffer;
        static final int STREAMING_BUFFER_SIZE = 16384;

        HttpConnection(int fd, long id, BufferPool.PooledBuffer readBuf, BufferPool.PooledBuffer writeBuf) {
            this.fd = fd;
            this.id = id;
            this.readPooledBuffer = readBuf;
            this.writePooledBuffer = writeBuf;
            this.readBuffer = readBuf.segment();
            this.writeBuffer = writeBuf.segment();
            this.parser = new HttpParser();
        }

        /**
         * Returns both buffers to the pool and closes any open body stream; the socket itself is
         * closed by the ring or by WorkerRing.close.
         */
        void close() {
            readPooledBuffer.release();
            writePooledBuffer.release();
            if (streamingBody != null) {
                try {
                    streamingBody.close();
                } catch (Exception e) {
                    // ignore
                }
                streamingBody = null;
            }
        }
    }

    /**
     * Uses the defaults: SQPOLL off with an idle time of 1000.
     */
    public HttpServerMultiRing(String ip, int port, int ringCount, int ringSize,
                               Function<HttpRequest, HttpResponse> handler) throws Exception {
        this(ip, port, ringCount, ringSize, handler, false, 1000);
    }

    /**
     * Builds the worker rings first, then the acceptor ring and the listening socket with a
     * backlog of 4096; no thread runs until run is called.
     */
    public HttpServerMultiRing(String ip, int port, int ringCount, int ringSize,
                               Function<HttpRequest, HttpResponse> handler,
                               boolean sqPoll, int sqPollIdleMs) throws Exception {
        this.port = port;
        this.ringCount = ringCount;
        this.handler = handler;
        // Assigned before the worker loop below, because each WorkerRing reads these fields while
        // it is built.
        this.sqPoll = sqPoll;
        this.sqPollIdleMs = sqPollIdleMs;

        // Create worker rings
        this.workers = new WorkerRing[ringCount];
        for (int i = 0; i < ringCount; i++) {
            workers[i] = new WorkerRing(i, ringSize);
        }

        // Create acceptor ring
        this.acceptorArena = Arena.ofShared();
        this.acceptorRing = new IoUring(ringSize, 0);

        // Create server socket with explicit closing on failure
        this.serverFd = Socket.createServerSocket();
        // If a socket option, bind or listen fails, the listening socket and the acceptor's and
        // workers' resources are released before rethrowing.
        try {
            Socket.setReuseAddr(serverFd, acceptorArena);
            Socket.setReusePort(serverFd, acceptorArena);
            Socket.bind(serverFd, ip, port, acceptorArena);
            Socket.listen(serverFd, 4096);
        } catch (Exception e) {
            Socket.close(serverFd);
            acceptorRing.close();
            acceptorArena.close();
            for (WorkerRing worker : workers) {
                worker.close();
            }
            throw e;
        }

        // Created here but started only in run.
        this.acceptorThread = new Thread(this::acceptLoop, "zeph-acceptor");

        System.out.println("HTTP Server (multi-ring) listening on " + ip + ":" + port +
            " with " + ringCount + " workers");
    }

    /**
     * Source of connection ids; incrementAndGet makes the first accepted socket get 1.
     */
    private final AtomicLong connectionIdGenerator = new AtomicLong(0);

    // Accept pending submissions tracking
    private volatile int acceptorPendingSubmits = 0;

    // Synchronized with stop, which may come from a shutdown hook: the acceptor's submission
    // queue takes one writer at a time.
    private synchronized void submitAccept() {
        MemorySegment sqe = acceptorRing.getSqe();
        if (sqe != null) {
            // Accepted sockets come back non-blocking and close-on-exec, and no peer address is
            // requested.
            acceptorRing.prepareAccept(sqe, serverFd, null, null,
                    Socket.ACCEPT4_NONBLOCK | Socket.ACCEPT4_CLOEXEC, OP_ACCEPT | serverFd);
            acceptorRing.submit();
            acceptorPendingSubmits++;
        }
    }

    /**
     * Keeps one accept armed on the listening socket. Each completion hands a non-negative fd to a
     * worker and re-arms the accept whether or not it succeeded; a failed accept is dropped.
     */
    private void acceptLoop() {
        submitAccept();

        while (running.get()) {
            try {
                // Read and then zeroed; enter then submits them and waits for at least one
                // completion.
                int toSubmit = acceptorPendingSubmits;
                acceptorPendingSubmits = 0;

                // Acceptor ring: NO SQPOLL, use GETEVENTS to wait for accepts
                acceptorRing.enter(toSubmit, 1, 1);

                MemorySegment cqe;
                while ((cqe = acceptorRing.peekCqe()) != null) {
                    long userData = IoUring.getUserData(cqe);
                    int result = IoUring.getResult(cqe);
                    acceptorRing.advanceCq();

                    long op = userData & OP_MASK;

                    if (op == OP_ACCEPT) {
                        if (result >= 0) {
                            int clientFd = result;
                            long connId = connectionIdGenerator.incrementAndGet();

                            // Round-robin assign to workers
                            int workerIdx = Math.abs(nextWorker.getAndIncrement() % ringCount);
                            // Math.abs keeps the index in range after the counter wraps: with 4
                            // workers and a counter of -3, -3 % 4 is -3, which becomes index 3.
                            workers[workerIdx].addConnection(clientFd, connId);
                        }
                        submitAccept();
                    }
                }
            } catch (Exception e) {
                if (running.get()) {
                    System.err.println("Acceptor error: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Starts every worker and then the acceptor, and blocks until the acceptor loop ends; worker
     * threads are joined in close, not here.
     */
    public void run() {
        // Start all worker threads
        for (WorkerRing worker : workers) {
            worker.start();
        }

        // Start acceptor
        acceptorThread.start();

        System.out.println("HTTP Server (multi-ring) started with " + ringCount + " workers");

        // Wait for acceptor to finish (when running becomes false)
        try {
            acceptorThread.join();
        } catch (InterruptedException e) {
            // Interrupted, exit gracefully
        }
    }

    /**
     * Can run on any thread, including a shutdown hook. It clears running, wakes each worker
     * through its eventfd, and posts a NOP on the acceptor ring so its blocked enter returns and
     * the loop sees the flag.
     */
    public synchronized void stop() {
        running.set(false);
        for (WorkerRing worker : workers) {
            worker.stop();
        }

        // Wake up the acceptor thread blocked in io_uring_enter()
        // by submitting a NOP
        try {
            MemorySegment sqe = acceptorRing.getSqe();
            if (sqe != null) {
                acceptorRing.prepareNop(sqe, 0);
                acceptorRing.submit();
                // Submits the one NOP without waiting for any completion.
                acceptorRing.enter(1, 0, 0);
            }
        } catch (Exception e) {
            // Ignore errors during shutdown
        }
    }

    @Override
    public void close() {
        // Stopping first lets the threads leave their loops before their rings are freed.
        stop();

        try {
            // Waits up to 2 seconds for the acceptor and up to 1 second for each worker, then
            // frees every resource whether or not they have exited.
            acceptorThread.join(2000);
            for (WorkerRing worker : workers) {
                worker.thread.interrupt();
                worker.thread.join(1000);
            }
        } catch (InterruptedException e) {
            // Interrupted during shutdown, continue cleanup
        }

        for (WorkerRing worker : workers) {
            worker.close();
        }

        try {
            Socket.close(serverFd);
        } catch (Exception e) {}

        acceptorRing.close();
        acceptorArena.close();
    }

    public int getPort() {
        return port;
    }

    public static void main(String[] args) {
        int port = 8080;
        // By default there is one worker per available processor; the second argument overrides
        // it.
        int workers = Runtime.getRuntime().availableProcessors();
        boolean sqPoll = false;

        if (args.length > 0) {
            port = Integer.parseInt(args[0]);
        }
        if (args.length > 1) {
            workers = Integer.parseInt(args[1]);
        }
        if (args.length > 2) {
            sqPoll = Boolean.parseBoolean(args[2]);
        }

        System.out.println("Starting Multi-Ring HTTP Server");
        System.out.println("Port: " + port + ", Workers: " + workers + ", SQ Poll: " + sqPoll);

        // Every ring gets 256 entries; the try-with-resources close runs after run returns or on
        // an exception.
        try (HttpServerMultiRing server = new HttpServerMultiRing(
                "0.0.0.0", port, workers, 256,
                request -> {
                    String path = request.getPath();
                    HttpResponse response;

                    switch (path) {
                        case "/" -> response = HttpResponse.ok("Hello from Zeph!");
                        case "/hello" -> response = HttpResponse.ok("Hello from Zeph!");
                        case "/json" -> response = HttpResponse.json("{\"message\": \"Hello!\"}");
                        default -> response = HttpResponse.notFound();
                    }

                    return response;
                },
                sqPoll,
                1000  // SQPOLL idle timeout
        )) {
            // The hook only calls stop, which ends acceptLoop so that run returns and the resource
            // block's close frees everything.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                System.out.println("\nShutting down...");
                server.stop();
            }));

            server.run();

        } catch (Exception e) {
            System.err.println("Error: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
