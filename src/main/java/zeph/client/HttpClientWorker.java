package zeph.client;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.net.ssl.SSLEngine;

import zeph.http2.Http2ClientHandler;
import zeph.http2.Http2FrameReader;
import zeph.ssl.SslConfig;
import zeph.ssl.SslHandler;
import zeph.uring.IoUring;
import zeph.uring.Socket;

/**
 * HTTP client worker using io_uring.
 * Handles connection pooling, reuse, and request processing.
 */
public class HttpClientWorker implements Runnable {

    // Operation types encoded in user_data
    private static final long OP_CONNECT = 1L << 56;
    private static final long OP_READ = 2L << 56;
    private static final long OP_WRITE = 3L << 56;
    private static final long OP_CLOSE = 4L << 56;
    private static final long OP_EVENTFD = 5L << 56;
    /**
     * The top byte of user_data holds the operation and the low 56 bits hold the connection id.
     * For example, OP_WRITE | 42 is 0x030000000000002A, which decodes to op 3L << 56 and id 42.
     * Ids must stay below 2^56, or they spill into the op byte and the completion is misrouted.
     */
    private static final long OP_MASK = 0xFF00000000000000L;
    private static final long ID_MASK = 0x00FFFFFFFFFFFFFFL;

    private final int workerId;
    private final HttpClientConnectionPool pool;
    private final SslConfig sslConfig;
    /**
     * Selected per request when the request sets insecure.
     */
    private final SslConfig sslConfigInsecure;
    private final IoUring ring;
    private final Arena arena;
    private final int eventFd;
    private final MemorySegment eventFdBuffer;
    private final MemorySegment eventFdWriteBuffer;

    /**
     * pendingRequests is the only handoff from other threads. inFlight and connections are keyed
     * by connection id, with one InFlightRequest per connection.
     */
    private final ConcurrentLinkedQueue<InFlightRequest> pendingRequests = new ConcurrentLinkedQueue<>();
    private final ConcurrentHashMap<Long, InFlightRequest> inFlight = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, HttpClientConnection> connections = new ConcurrentHashMap<>();

    private volatile boolean running = true;
    /**
     * Touched only on the worker thread, so it needs no synchronization.
     */
    private int pendingSubmits = 0;

    /**
     * Represents an in-flight request with its completion future.
     */
    public static class InFlightRequest {
        public final HttpClientRequest request;
        public final CompletableFuture<HttpClientResponse> future;
        /**
         * Null until startRequest assigns a connection, and reset to null when a redirect is
         * re-queued.
         */
        public HttpClientConnection connection;
        public long startTime;
        /**
         * Starts at 0 and grows by one for each followed redirect.
         */
        public int redirectCount;

        public InFlightRequest(HttpClientRequest request, CompletableFuture<HttpClientResponse> future) {
            this.request = request;
            this.future = future;
            this.startTime = System.currentTimeMillis();
            this.redirectCount = 0;
        }
    }

    public HttpClientWorker(int workerId, HttpClientConnectionPool pool, SslConfig sslConfig, int ringSize)
            throws Exception {
        this.workerId = workerId;
        this.pool = pool;
        this.sslConfig = sslConfig;
        this.sslConfigInsecure = SslConfig.forClientInsecure();
        this.arena = Arena.ofShared();
        this.ring = new IoUring(ringSize, 0);

        // Create eventfd for cross-thread signaling
        this.eventFd = IoUring.createEventFd(0, 0);
        // eventfd transfers a single 8-byte counter. The write buffer always holds 1, so each
        // wakeup adds 1.
        this.eventFdBuffer = arena.allocate(8, 8);
        this.eventFdWriteBuffer = arena.allocate(8, 8);
        eventFdWriteBuffer.set(ValueLayout.JAVA_LONG, 0, 1L);
    }

    /**
     * Submit a request to this worker.
     */
    public void submit(InFlightRequest request) {
        pendingRequests.offer(request);
        wakeup();
    }

    /**
     * Wake up the io_uring loop.
     */
    public synchronized void wakeup() {
        try {
            // May be called from any thread. A write failure just means no wakeup.
            IoUring.writeEventFd(eventFd, eventFdWriteBuffer);
        } catch (Exception e) {
            // Ignore - worker might be shutting down
        }
    }

    private void submitEventFdRead() {
        MemorySegment sqe = ring.getSqe();
        if (sqe != null) {
            // This read must be re-armed after each of its completions, or later wakeups go
            // unseen.
            ring.prepareRead(sqe, eventFd, eventFdBuffer, 8, 0, OP_EVENTFD);
            ring.submit();
            pendingSubmits++;
        }
    }

    public void stop() {
        running = false;
        wakeup();
    }

    @Override
    public void run() {
        submitEventFdRead();

        try {
            while (running) {
                // The count is snapshotted and reset before enter. SQEs prepared while handling
                // completions are then passed on the next pass.
                int toSubmit = pendingSubmits;
                pendingSubmits = 0;

                try {
                    // Blocks until a completion arrives. The armed eventfd read lets submit() and
                    // stop() end the wait from other threads.
                    ring.enter(toSubmit, 1, 1);
                } catch (Exception e) {
                    // Errors are logged only while running, so failures caused by stop() stay
                    // silent. The loop retries either way.
                    if (running) {
                        System.err.println("Worker " + workerId + " enter error: " + e.getMessage());
                    }
                    continue;
                }

                processCompletions();
            }
        } finally {
            cleanup();
        }
    }

    private void processPendingRequests() {
        InFlightRequest req;
        while ((req = pendingRequests.poll()) != null) {
            try {
                startRequest(req);
            } catch (Exception e) {
                completeWithError(req, e);
            }
        }
    }

    private void startRequest(InFlightRequest req) throws Exception {
        HttpClientRequest request = req.request;

        // Try to get pooled connection
        HttpClientConnection conn = pool.tryAcquire(request.getHost(), request.getPort(), request.isSecure());

        // A pooled connection skips connect. When secure, it reuses its existing SslHandler.
        if (conn != null) {
            conn.setWorkerIndex(workerId);
            req.connection = conn;
            connections.put(conn.getId(), conn);
            inFlight.put(conn.getId(), req);
            sendRequest(req);
        } else {
            // Create new connection
            conn = pool.createConnection(request.getHost(), request.getPort(), request.isSecure());
            if (conn == null) {
                throw new Exception("Connection pool exhausted");
            }

            conn.setWorkerIndex(workerId);
            // Buffers come from the worker's shared arena and stay valid until cleanup closes it.
            conn.initBuffers(arena);
            req.connection = conn;
            connections.put(conn.getId(), conn);
            inFlight.put(conn.getId(), req);

            // Start connect
            startConnect(req);
        }
    }

    private void startConnect(InFlightRequest req) throws Exception {
        HttpClientConnection conn = req.connection;
        HttpClientRequest request = req.request;

        // Resolve hostname
        String ip = Socket.resolveHost(request.getHost());

        // Create socket
        int fd = Socket.createClientSocket();
        conn.setFd(fd);

        // Configure socket
        Socket.setTcpNoDelay(fd, arena);
        Socket.setKeepAlive(fd, arena);

        // Connect
        MemorySegment sockAddr = Socket.createSockAddr(arena, ip, request.getPort());
        conn.setSockAddr(sockAddr);

        MemorySegment sqe = ring.getSqe();
        if (sqe == null) {
            throw new Exception("SQE queue full");
        }

        ring.prepareConnect(sqe, fd, sockAddr, Socket.getSockAddrInSize(), OP_CONNECT | conn.getId());
        ring.submit();
        pendingSubmits++;
    }

    private void processCompletions() {
        MemorySegment cqe;

        while ((cqe = ring.peekCqe()) != null) {
            long userData = IoUring.getUserData(cqe);
            int result = IoUring.getResult(cqe);
            // The CQE is consumed before dispatch, so a handler that throws never leaves it to be
            // read again.
            ring.advanceCq();

            long op = userData & OP_MASK;
            long connId = userData & ID_MASK;

            // The eventfd read is re-armed before draining the queue, so a wakeup that arrives
            // during the drain is still seen.
            if (op == OP_EVENTFD) {
                submitEventFdRead();
                processPendingRequests();
                continue;
            }

            HttpClientConnection conn = connections.get(connId);
            InFlightRequest req = inFlight.get(connId);

            // Completions for connections no longer tracked are dropped. This covers connections
            // already completed, redirected or failed.
            if (conn == null || req == null) {
                continue;
            }

            try {
                if (op == OP_CONNECT) {
                    handleConnectComplete(conn, req, result);
                } else if (op == OP_WRITE) {
                    handleWriteComplete(conn, req, result);
                } else if (op == OP_READ) {
                    handleReadComplete(conn, req, result);
                } else if (op == OP_CLOSE) {
                    handleCloseComplete(conn, req);
                }
            } catch (Exception e) {
                completeWithError(req, e);
                closeConnection(conn);
            }
        }
    }

    private void handleConnectComplete(HttpClientConnection conn, InFlightRequest req, int result)
            throws Exception {
        if (result < 0) {
            // io_uring returns a negated errno, so a result of -111 is reported as 111.
            throw new Exception("Connect failed with error: " + (-result));
        }

        conn.touch();

        if (conn.isSecure()) {
            // Start TLS handshake
            conn.setState(HttpClientConnection.State.HANDSHAKING);
            startSslHandshake(conn, req);
        } else {
            // Send request
            conn.setState(HttpClientConnection.State.IN_USE);
            sendRequest(req);
        }
    }

    private void startSslHandshake(HttpClientConnection conn, InFlightRequest req) throws Exception {
        // Use insecure config if request has insecure=true
        SslConfig config = req.request.isInsecure() ? sslConfigInsecure : sslConfig;
        SSLEngine engine = config.createClientEngineWithAlpn(req.request.getHost(), req.request.getPort());
        SslHandler sslHandler = new SslHandler(engine);
        conn.initSsl(sslHandler);

        sslHandler.beginHandshake();
        // With no input, the engine produces the first handshake flight. If it produces nothing,
        // we wait for the server.
        byte[] handshakeData = sslHandler.processHandshake(null);

        if (handshakeData != null && handshakeData.length > 0) {
            sendData(conn, handshakeData);
        } else {
            submitRead(conn);
        }
    }

    private void sendRequest(InFlightRequest req) throws Exception {
        HttpClientConnection conn = req.connection;
        byte[] requestData = req.request.encode();

        if (conn.isSecure()) {
            sendData(conn, conn.getSslHandler().encrypt(requestData));
        } else {
            sendData(conn, requestData);
        }
    }

    private void sendData(HttpClientConnection conn, byte[] data) throws Exception {
        MemorySegment writeBuffer = conn.getWriteBuffer();

        // Copy data to write buffer
        int len = Math.min(data.length, (int) writeBuffer.byteSize());
        MemorySegment.copy(data, 0, writeBuffer, ValueLayout.JAVA_BYTE, 0L, len);

        MemorySegment sqe = ring.getSqe();
        if (sqe == null) {
            throw new Exception("SQE queue full");
        }

        // Each connection has a single write buffer that every send overwrites. So a follow-up
        // write, the rest of this data included, is only issued from this connection's write
        // completion, never alongside it.
        conn.setWriteData(data);
        ring.prepareSend(sqe, conn.getFd(), writeBuffer, len, 0, OP_WRITE | conn.getId());
        ring.submit();
        pendingSubmits++;
    }

    private void submitRead(HttpClientConnection conn) throws Exception {
        MemorySegment readBuffer = conn.getReadBuffer();

        MemorySegment sqe = ring.getSqe();
        if (sqe == null) {
            throw new Exception("SQE queue full");
        }

        ring.prepareRecv(sqe, conn.getFd(), readBuffer, (int) readBuffer.byteSize(), 0, OP_READ | conn.getId());
        ring.submit();
        pendingSubmits++;
    }

    /**
     * currentRequest is a small state machine that runs after each write completes. Boolean.TRUE
     * means handshake bytes were sent and the handshake continues. The two strings mean the final
     * handshake flight was sent and the request follows. A byte[] is decrypted data deferred behind
     * this write. A PendingRedirect is an HTTP/2 redirect deferred behind outgoing frames.
     */
    private void handleWriteComplete(HttpClientConnection conn, InFlightRequest req, int result)
            throws Exception {
        if (result < 0) {
            throw new Exception("Write failed with error: " + (-result));
        }

        conn.touch();

        // A send is cut to the write buffer and the kernel may take less: what it did not take
        // goes out before anything that waits behind this write.
        byte[] written = conn.getWriteData();
        if (result < written.length) {
            sendData(conn, Arrays.copyOfRange(written, result, written.length));
            return;
        }

        // Check if we're continuing a handshake
        if (conn.getState() == HttpClientConnection.State.HANDSHAKING &&
                Boolean.TRUE.equals(conn.getCurrentRequest())) {
            // Continue handshake processing
            handleHandshakeContinue(conn, req);
        } else if ("SEND_H2_PREFACE".equals(conn.getCurrentRequest())) {
            // Handshake done with h2, send preface and HTTP/2 request
            conn.setCurrentRequest(null);
            sendHttp2PrefaceAndRequest(conn, req);
        } else if ("SEND_H1_REQUEST".equals(conn.getCurrentRequest())) {
            // Handshake done with http/1.1, send request
            conn.setCurrentRequest(null);
            sendRequest(req);
        } else if (conn.getCurrentRequest() instanceof byte[]) {
            // Process data that was saved while a write was pending
            byte[] pendingData = (byte[]) conn.getCurrentRequest();
            conn.setCurrentRequest(null);

            // Only decrypted data is deferred here, so it is parsed whatever its first byte is.
            if (conn.isHttp2()) {
                processHttp2Data(conn, req, pendingData);
            } else {
                processResponseData(conn, req, pendingData);
            }
        } else if (conn.getCurrentRequest() instanceof PendingRedirect) {
            // Process buffered redirect after frames sent
            PendingRedirect redirect = (PendingRedirect) conn.getCurrentRequest();
            conn.setCurrentRequest(null);
            try {
                handleHttp2Redirect(redirect.conn, redirect.stream, redirect.response, redirect.location);
            } catch (Exception e) {
                redirect.stream.getFuture().completeExceptionally(e);
                closeConnection(conn);
            }
        } else if (conn.isHttp2() && conn.getHttp2Handler().getActiveStreamCount() == 0) {
            // Frames sent after the last stream completed: nothing more is awaited, so the
            // connection is closed as processHttp2Data does when it has nothing to send.
            releaseHttp2Connection(conn);
        } else {
            // Continue reading
            submitRead(conn);
        }
    }

    private void sendDataThenProcessDecrypted(HttpClientConnection conn, InFlightRequest req, byte[] dataToSend) throws Exception {
        // Just send the wrap data - saved decrypted data is processed after the write completes
        sendData(conn, dataToSend);
    }

    private void handleReadComplete(HttpClientConnection conn, InFlightRequest req, int result)
            throws Exception {
        if (result < 0) {
            throw new Exception("Read failed with error: " + (-result));
        }

        // A zero-length recv means the peer closed the stream.
        if (result == 0) {
            throw new Exception("Connection closed by server");
        }

        conn.touch();

        // Copy read buffer
        MemorySegment readBuffer = conn.getReadBuffer();
        // The data is copied out because the next recv reuses the read buffer.
        byte[] data = new byte[result];
        MemorySegment.copy(readBuffer, ValueLayout.JAVA_BYTE, 0, data, 0, result);

        if (conn.getState() == HttpClientConnection.State.HANDSHAKING) {
            // Continue SSL handshake
            handleSslHandshake(conn, req, data);
        } else if (conn.isSecure()) {
            // Decrypt data
            SslHandler ssl = conn.getSslHandler();
            byte[] decrypted = ssl.decrypt(data);

            // Check if wrap is needed for key updates or alerts
            if (ssl.hasPendingWrap()) {
                byte[] wrapData = ssl.processPendingWrap();
                if (wrapData != null && wrapData.length > 0) {
                    // Save decrypted data if any
                    if (decrypted != null && decrypted.length > 0) {
                        conn.setCurrentRequest(decrypted);
                    }
                    sendDataThenProcessDecrypted(conn, req, wrapData);
                    return;
                }
            }

            if (decrypted != null && decrypted.length > 0) {
                if (conn.isHttp2()) {
                    processHttp2Data(conn, req, decrypted);
                } else {
                    processResponseData(conn, req, decrypted);
                }
            } else {
                // Need more data
                submitRead(conn);
            }
        } else {
            processResponseData(conn, req, data);
        }
    }

    /**
     * Process HTTP/2 data and handle the response.
     */
    private void processHttp2Data(HttpClientConnection conn, InFlightRequest req, byte[] data)
            throws Exception {
        Http2ClientHandler h2 = conn.getHttp2Handler();

        try {
            // The stream listener sets this field while processData runs. It is cleared before the
            // call and after reading it, so a redirect found for one read is never applied to a
            // later one.
            pendingRedirect = null;  // Reset before processing
            byte[] responseFrames = h2.processData(data);
            PendingRedirect redirect = pendingRedirect;
            pendingRedirect = null;  // Reset after reading

            if (responseFrames != null && responseFrames.length > 0) {
                // Need to send frames (WINDOW_UPDATE or SETTINGS ACK)
                byte[] encrypted = conn.getSslHandler().encrypt(responseFrames);
                // If redirect pending, store in currentRequest so it's processed after frames sent
                if (redirect != null) {
                    // A redirect on the same connection sends more frames through the same write
                    // buffer. It therefore waits until these frames' write completes.
                    conn.setCurrentRequest(redirect);
                }
                sendData(conn, encrypted);
            } else if (redirect != null) {
                // Handle redirect now (no frames to send)
                try {
                    handleHttp2Redirect(redirect.conn, redirect.stream, redirect.response, redirect.location);
                } catch (Exception e) {
                    redirect.stream.getFuture().completeExceptionally(e);
                }
            } else {
                // Responses completed via callback in processData
                // Check if we have active streams still waiting
                if (h2.getActiveStreamCount() > 0) {
                    submitRead(conn);
                } else if (h2.isOpen()) {
                    // No more streams - stop tracking and close the connection
                    releaseHttp2Connection(conn);
                }
            }
        } catch (Http2FrameReader.Http2Exception e) {
            h2.failAllStreams(e);
            closeConnection(conn);
        }
    }

    /**
     * Stop tracking an HTTP/2 connection and close it.
     */
    private void releaseHttp2Connection(HttpClientConnection conn) {
        // connections is only cleared when this connection was still tracked in inFlight.
        InFlightRequest req = inFlight.remove(conn.getId());
        if (req != null) {
            connections.remove(conn.getId());
        }
        closeConnection(conn);
    }

    private void handleSslHandshake(HttpClientConnection conn, InFlightRequest req, byte[] data)
            throws Exception {
        SslHandler ssl = conn.getSslHandler();
        byte[] response = ssl.processHandshake(data);

        if (ssl.isHandshakeComplete()) {
            // Check ALPN
            String protocol = ssl.getApplicationProtocol();
            // Only ALPN "h2" selects HTTP/2. Any other value, including null, means HTTP/1.1.
            boolean isHttp2 = "h2".equals(protocol);

            if (isHttp2) {
                conn.initHttp2(createHttp2StreamListener(conn));
            }

            conn.setState(HttpClientConnection.State.IN_USE);

            // Check if there's remaining ciphertext waiting to be decrypted
            byte[] remaining = ssl.getRemainingData();
            if (remaining != null && remaining.length > 0) {
                // TLS records received with the last handshake flight are kept for the next
                // decrypt.
                ssl.setPendingCiphertext(remaining);
            }

            // Send any handshake response
            if (response != null && response.length > 0) {
                if (isHttp2) {
                    // Send handshake response, then HTTP/2 preface and request (after write completes)
                    sendHandshakeAndHttp2Request(conn, req, response);
                } else {
                    // Send handshake response, then HTTP/1.1 request
                    sendHandshakeThenRequest(conn, req, response);
                }
            } else if (remaining != null && remaining.length > 0) {
                // No handshake response - remaining ciphertext is kept pending, send the request
                if (isHttp2) {
                    sendHttp2PrefaceAndRequest(conn, req);
                } else {
                    sendRequest(req);
                }
            } else if (isHttp2) {
                // No remaining data but need HTTP/2 - send preface and request
                sendHttp2PrefaceAndRequest(conn, req);
            } else {
                // Handshake complete, send HTTP/1.1 request
                sendRequest(req);
            }
        } else {
            // Continue handshake
            if (response != null && response.length > 0) {
                // Send response, then continue handshake after write completes
                sendDataThenContinueHandshake(conn, req, response);
            } else {
                submitRead(conn);
            }
        }
    }

    private void sendDataThenContinueHandshake(HttpClientConnection conn, InFlightRequest req, byte[] dataToSend) throws Exception {
        // Set a marker that we're in middle of handshake
        // handleWriteComplete will check this and continue handshake instead of starting new one
        sendData(conn, dataToSend);
        // Mark that we're continuing handshake
        conn.setCurrentRequest(Boolean.TRUE);
    }

    private void handleHandshakeContinue(HttpClientConnection conn, InFlightRequest req) throws Exception {
        SslHandler ssl = conn.getSslHandler();

        // Get further handshake messages from the engine
        byte[] response = ssl.processHandshake(null);

        if (ssl.isHandshakeComplete()) {
            String protocol = ssl.getApplicationProtocol();
            boolean isHttp2 = "h2".equals(protocol);

            if (isHttp2) {
                conn.initHttp2(createHttp2StreamListener(conn));
            }

            conn.setState(HttpClientConnection.State.IN_USE);
            conn.setCurrentRequest(null);

            // Check for remaining ciphertext
            byte[] remaining = ssl.getRemainingData();
            if (remaining != null && remaining.length > 0) {
                ssl.setPendingCiphertext(remaining);
            }

            // Send final response if any
            if (response != null && response.length > 0) {
                if (isHttp2) {
                    sendHandshakeAndHttp2Request(conn, req, response);
                } else {
                    sendHandshakeThenRequest(conn, req, response);
                }
            } else if (isHttp2) {
                sendHttp2PrefaceAndRequest(conn, req);
            } else {
                sendRequest(req);
            }
        } else if (response != null && response.length > 0) {
            // More handshake responses to send
            sendDataThenContinueHandshake(conn, req, response);
        } else {
            // The marker is cleared so the next write completion is not taken as handshake
            // continuation.
            conn.setCurrentRequest(null);
            submitRead(conn);
        }
    }

    private void sendDataAndContinue(HttpClientConnection conn, byte[] dataToSend, byte[] remainingData) throws Exception {
        // Save remaining data to process after send
        conn.setCurrentRequest(remainingData);
        sendData(conn, dataToSend);
    }

    private void sendHandshakeAndHttp2Request(HttpClientConnection conn, InFlightRequest req, byte[] handshakeData) throws Exception {
        // Send handshake first, then HTTP/2 preface and request will be in handleWriteComplete
        conn.setCurrentRequest("SEND_H2_PREFACE");
        sendData(conn, handshakeData);
    }

    private void sendHandshakeThenRequest(HttpClientConnection conn, InFlightRequest req, byte[] handshakeData) throws Exception {
        // Send handshake first, then request will be sent in handleWriteComplete
        conn.setCurrentRequest("SEND_H1_REQUEST");
        sendData(conn, handshakeData);
    }

    private void sendHttp2PrefaceAndRequest(HttpClientConnection conn, InFlightRequest req) throws Exception {
        Http2ClientHandler h2 = conn.getHttp2Handler();

        byte[] preface = h2.getConnectionPreface();

        // Create HTTP/2 stream to get stream ID
        int streamId = h2.createStream(req.future, req.request);
        // A negative id means the handler refused a new stream.
        if (streamId < 0) {
            throw new Exception("Cannot create HTTP/2 stream");
        }

        // Build request frames (HEADERS)
        byte[] requestFrames = h2.buildRequestFrames(streamId);

        // Send preface + request frames together
        byte[] combined = new byte[preface.length + requestFrames.length];
        System.arraycopy(preface, 0, combined, 0, preface.length);
        System.arraycopy(requestFrames, 0, combined, preface.length, requestFrames.length);

        // HTTP/2 is only reached through ALPN, so an SslHandler is always present here.
        sendData(conn, conn.getSslHandler().encrypt(combined));
    }

    private void processResponseData(HttpClientConnection conn, InFlightRequest req, byte[] data)
            throws Exception {
        HttpResponseParser parser = conn.getResponseParser();
        parser.setHeadRequest("HEAD".equals(req.request.getMethod()));
        HttpResponseParser.Result result = parser.parse(data, 0, data.length);

        if (result == HttpResponseParser.Result.COMPLETE) {
            handleResponseComplete(conn, req, parser);
        } else if (result == HttpResponseParser.Result.ERROR) {
            throw new Exception("Response parse error: " + parser.getErrorMessage());
        } else {
            // Need more data
            submitRead(conn);
        }
    }

    private void handleResponseComplete(HttpClientConnection conn, InFlightRequest req,
                                        HttpResponseParser parser) throws Exception {
        HttpClientResponse response = new HttpClientResponse(
                parser.getStatusCode(),
                parser.getStatusMessage(),
                parser.getHeaders(),
                parser.getBody(),
                req.request.getOpts()
        );

        // Check for redirect
        if (parser.isRedirect() && req.request.isFollowRedirects() &&
                req.redirectCount < req.request.getMaxRedirects()) {
            String location = parser.getRedirectLocation();
            if (location != null) {
                handleRedirect(req, response, location);
                return;
            }
        }

        // Complete the request
        completeRequest(conn, req, response);
    }

    private void handleRedirect(InFlightRequest req, HttpClientResponse response, String location)
            throws Exception {
        // Return current connection to pool if keep-alive and, as completeRequest says, not insecure
        HttpClientConnection conn = req.connection;
        if (response.isKeepAlive() && !(conn.isSecure() && req.request.isInsecure())) {
            pool.release(conn);
        } else {
            closeConnection(conn);
        }
        connections.remove(conn.getId());
        inFlight.remove(conn.getId());

        // Parse redirect URL and create new request
        req.redirectCount++;

        String newUrl;
        if (location.startsWith("http://") || location.startsWith("https://")) {
            newUrl = location;
        } else if (location.startsWith("/")) {
            // Relative URL
            String scheme = req.request.isSecure() ? "https://" : "http://";
            String host = req.request.getHost();
            int port = req.request.getPort();
            String portStr = (req.request.isSecure() && port == 443) || (!req.request.isSecure() && port == 80)
                    ? "" : ":" + port;
            newUrl = scheme + host + portStr + location;
        } else {
            throw new Exception("Relative redirect not supported: " + location);
        }

        // Update request URL
        req.request.url(newUrl);
        // Cleared so startRequest picks a fresh connection. A later error then won't close the one
        // already released to the pool.
        req.connection = null;

        // Re-submit to pending queue
        pendingRequests.offer(req);
        wakeup();
    }

    private void completeRequest(HttpClientConnection conn, InFlightRequest req,
                                  HttpClientResponse response) {
        // Clean up tracking. A TLS connection an insecure request made or used is not pooled, as a
        // verified request could reuse it with its certificate never checked.
        if (response.isKeepAlive() && req.request.getKeepalive() > 0
                && !(conn.isSecure() && req.request.isInsecure())) {
            // Return to pool for reuse
            pool.release(conn);
        } else {
            closeConnection(conn);
        }

        connections.remove(conn.getId());
        inFlight.remove(conn.getId());

        // Complete future
        req.future.complete(response);
    }

    private void completeWithError(InFlightRequest req, Exception e) {
        HttpClientConnection conn = req.connection;
        if (conn != null) {
            connections.remove(conn.getId());
            inFlight.remove(conn.getId());
            closeConnection(conn);
        }

        // Errors reach the caller as a normal completion carrying an error response. Only cleanup
        // completes futures exceptionally.
        req.future.complete(new HttpClientResponse(e, req.request.getOpts()));
    }

    private void closeConnection(HttpClientConnection conn) {
        // An fd below zero means no socket was created, so there is nothing to close or remove.
        if (conn != null && conn.getFd() >= 0) {
            pool.remove(conn);
            try {
                Socket.close(conn.getFd());
            } catch (Exception ignored) {
            }
            // A second close of the number could hit a new socket that reuses it.
            conn.setFd(-1);
        }
    }

    /**
     * Holds a redirect found by the HTTP/2 stream listener until processData has returned.
     */
    private static class PendingRedirect {
        final HttpClientConnection conn;
        final Http2ClientHandler.ClientStream stream;
        final HttpClientResponse response;
        final String location;

        PendingRedirect(HttpClientConnection conn, Http2ClientHandler.ClientStream stream,
                       HttpClientResponse response, String location) {
            this.conn = conn;
            this.stream = stream;
            this.response = response;
            this.location = location;
        }
    }

    /**
     * Written by the stream listener and read by processHttp2Data, both on the worker thread.
     */
    private PendingRedirect pendingRedirect = null;

    /**
     * Create an HTTP/2 stream completion listener with redirect support.
     */
    private Http2ClientHandler.StreamCompleteListener createHttp2StreamListener(HttpClientConnection conn) {
        return (stream, response) -> {
            HttpClientRequest request = stream.getRequest();

            // Check for redirect
            if (response.isRedirect() && request.isFollowRedirects() &&
                    stream.getRedirectCount() < request.getMaxRedirects()) {
                String location = response.getHeaders().get("location");
                if (location != null) {
                    // Save pending redirect to be processed after frames are sent
                    pendingRedirect = new PendingRedirect(conn, stream, response, location);
                    return;  // Don't complete future yet
                }
            }

            // Normal completion
            stream.getFuture().complete(response);
        };
    }

    /**
     * Handle HTTP/2 redirect on the current connection, or by submitting a new request through the queue.
     */
    private void handleHttp2Redirect(HttpClientConnection conn, Http2ClientHandler.ClientStream stream,
                                      HttpClientResponse response, String location) throws Exception {
        HttpClientRequest request = stream.getRequest();
        // The incremented count travels with the new stream or request. This is how the
        // maxRedirects limit carries across hops.
        int redirectCount = stream.getRedirectCount() + 1;

        // Parse redirect URL
        String newUrl;
        if (location.startsWith("http://") || location.startsWith("https://")) {
            newUrl = location;
        } else if (location.startsWith("/")) {
            String scheme = request.isSecure() ? "https://" : "http://";
            String host = request.getHost();
            int port = request.getPort();
            String portStr = (request.isSecure() && port == 443) || (!request.isSecure() && port == 80)
                    ? "" : ":" + port;
            newUrl = scheme + host + portStr + location;
        } else {
            throw new Exception("Relative redirect not supported: " + location);
        }

        // Update request URL
        request.url(newUrl);

        // Check if same host/port - can reuse connection
        boolean sameHost = request.getHost().equals(conn.getHost()) &&
                           request.getPort() == conn.getPort() &&
                           request.isSecure() == conn.isSecure();

        // The connection is reused only when host, port and scheme all match and the handler
        // accepts another stream.
        if (sameHost && conn.getHttp2Handler() != null && conn.getHttp2Handler().canAcceptRequest()) {
            // Same host - create stream on current connection
            Http2ClientHandler h2 = conn.getHttp2Handler();
            int streamId = h2.createStream(stream.getFuture(), request, redirectCount);
            // Stream id 0 is reserved for the connection in HTTP/2, so only positive ids are
            // usable.
            if (streamId > 0) {
                byte[] requestFrames = h2.buildRequestFrames(streamId);
                sendData(conn, conn.getSslHandler().encrypt(requestFrames));
                return;
            }
            // Fall through to new connection if stream creation failed
        }

        // Different host or stream creation failed - submit through pending queue
        InFlightRequest newReq = new InFlightRequest(request, stream.getFuture());
        newReq.redirectCount = redirectCount;
        pendingRequests.offer(newReq);
        wakeup();

        // The old connection is done with this stream: it reads on for its other streams, or is
        // closed when it has none.
        if (conn.getHttp2Handler().getActiveStreamCount() > 0) {
            submitRead(conn);
        } else {
            releaseHttp2Connection(conn);
        }
    }

    private void handleCloseComplete(HttpClientConnection conn, InFlightRequest req) {
        connections.remove(conn.getId());
    }

    /**
     * Futures are failed first, then sockets closed. The ring and eventfd are closed before the
     * arena, since buffers the ring used live in that arena.
     */
    private void cleanup() {
        running = false;

        // Fail all pending requests
        InFlightRequest req;
        while ((req = pendingRequests.poll()) != null) {
            req.future.completeExceptionally(new Exception("Worker shutting down"));
        }

        // Fail all in-flight
        for (InFlightRequest r : inFlight.values()) {
            r.future.completeExceptionally(new Exception("Worker shutting down"));
        }
        inFlight.clear();

        // Close all connections
        for (HttpClientConnection conn : connections.values()) {
            closeConnection(conn);
        }
        connections.clear();

        IoUring.closeEventFd(eventFd);
        ring.close();
        // Under the lock wakeup holds: its write keeps the arena's buffer in use, and a closing
        // arena in use throws.
        synchronized (this) {
            arena.close();
        }
    }
}
