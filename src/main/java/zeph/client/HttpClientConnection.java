/*
 * Holds the per-connection state of one client socket to a host and port: its file descriptor,
 * lifecycle state, optional SSL handler, native read and write buffers, the negotiated protocol
 * with an HTTP/2 handler, and the response parser and request in progress. The object does no I/O
 * itself; other client code creates it in CONNECTING, sets the descriptor, calls initBuffers and
 * optionally initSsl or initHttp2, and moves it through the states. Pools use the pool key,
 * isAlive and isIdleTooLong to match, reuse and evict connections, and reset returns it to IDLE
 * between requests.
 */
package zeph.client;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

import zeph.http2.Http2ClientHandler;
import zeph.http2.Http2Settings;
import zeph.ssl.SslHandler;

public class HttpClientConnection implements AutoCloseable {
    /**
     * Only IDLE and IN_USE count as alive; CLOSED is set by close.
     */
    public enum State {
        CONNECTING,
        HANDSHAKING,
        IDLE,
        IN_USE,
        CLOSING,
        CLOSED
    }

    private final long id;
    private int fd;
    private final String host;
    private final int port;
    private final boolean secure;

    /**
     * Volatile, so threads that read these fields without holding a lock, such as one checking for
     * idle connections, see the latest writes.
     */
    private volatile State state;
    private volatile long lastUsedTime;
    private volatile long createdTime;

    private SslHandler sslHandler;

    private MemorySegment readBuffer;
    private MemorySegment writeBuffer;
    private MemorySegment sockAddr;

    // 1 = HTTP/1.1, 2 = HTTP/2
    private int protocol = 1;
    private Http2ClientHandler http2Handler;

    private int workerIndex = -1;

    private HttpResponseParser responseParser;
    private Object currentRequest;
    /**
     * The data the last send was given, so its write completion can send what the kernel did not
     * take.
     */
    private byte[] writeData;

    private static final int DEFAULT_BUFFER_SIZE = 65536;
    /**
     * 16 MiB, i.e. 16777216 bytes, offered as the initial HTTP/2 stream window.
     */
    private static final int HTTP2_WINDOW_SIZE = 16 * 1024 * 1024;

    public HttpClientConnection(long id, String host, int port, boolean secure) {
        this.id = id;
        this.host = host;
        this.port = port;
        this.secure = secure;
        this.state = State.CONNECTING;
        this.createdTime = System.currentTimeMillis();
        this.lastUsedTime = this.createdTime;
        this.fd = -1;
    }

    /**
     * Allocates each 64 KiB buffer and the parser only once, so repeated calls keep the existing
     * ones; the buffers live as long as the given arena, not this connection.
     */
    public void initBuffers(Arena arena) {
        if (readBuffer == null) {
            readBuffer = arena.allocate(DEFAULT_BUFFER_SIZE, 64);
        }
        if (writeBuffer == null) {
            writeBuffer = arena.allocate(DEFAULT_BUFFER_SIZE, 64);
        }
        if (responseParser == null) {
            responseParser = new HttpResponseParser();
        }
    }

    public void initSsl(SslHandler handler) {
        this.sslHandler = handler;
    }

    public long getId() { return id; }
    public int getFd() { return fd; }
    public void setFd(int fd) { this.fd = fd; }

    public String getHost() { return host; }
    public int getPort() { return port; }
    public boolean isSecure() { return secure; }

    public State getState() { return state; }
    /**
     * Entering IDLE or IN_USE restarts the idle clock that isIdleTooLong measures; other states
     * leave it unchanged.
     */
    public void setState(State state) {
        this.state = state;
        if (state == State.IDLE || state == State.IN_USE) {
            this.lastUsedTime = System.currentTimeMillis();
        }
    }

    public long getLastUsedTime() { return lastUsedTime; }
    public void touch() { this.lastUsedTime = System.currentTimeMillis(); }
    public long getCreatedTime() { return createdTime; }

    public SslHandler getSslHandler() { return sslHandler; }

    public MemorySegment getReadBuffer() { return readBuffer; }
    public MemorySegment getWriteBuffer() { return writeBuffer; }
    public MemorySegment getSockAddr() { return sockAddr; }
    public void setSockAddr(MemorySegment sockAddr) { this.sockAddr = sockAddr; }

    public int getProtocol() { return protocol; }
    public void setProtocol(int protocol) { this.protocol = protocol; }
    public boolean isHttp2() { return protocol == 2; }

    public Http2ClientHandler getHttp2Handler() { return http2Handler; }
    public void setHttp2Handler(Http2ClientHandler handler) { this.http2Handler = handler; }

    public void initHttp2() {
        initHttp2(null);
    }

    /**
     * Switches the connection to HTTP/2 with server push disabled and the large initial window;
     * the listener is optional and only registered when non-null.
     */
    public void initHttp2(Http2ClientHandler.StreamCompleteListener listener) {
        this.protocol = 2;
        Http2Settings settings = new Http2Settings();
        settings.setInitialWindowSize(HTTP2_WINDOW_SIZE);
        settings.setEnablePush(false);
        this.http2Handler = new Http2ClientHandler(settings);
        if (listener != null) {
            this.http2Handler.setStreamCompleteListener(listener);
        }
    }

    public int getWorkerIndex() { return workerIndex; }
    public void setWorkerIndex(int workerIndex) { this.workerIndex = workerIndex; }

    public HttpResponseParser getResponseParser() { return responseParser; }

    public Object getCurrentRequest() { return currentRequest; }
    public void setCurrentRequest(Object currentRequest) { this.currentRequest = currentRequest; }

    public byte[] getWriteData() { return writeData; }
    public void setWriteData(byte[] writeData) { this.writeData = writeData; }

    /**
     * Secure and plain connections to the same endpoint get different keys, e.g. "h:443:s" versus
     * "h:443", so they are never shared.
     */
    public String getPoolKey() {
        return host + ":" + port + (secure ? ":s" : "");
    }

    /**
     * A descriptor of -1, set on construction and by close, makes the connection dead whatever its
     * state.
     */
    public boolean isAlive() {
        return fd >= 0 && (state == State.IDLE || state == State.IN_USE);
    }

    /**
     * Only an IDLE connection can expire; an in-use connection never counts as idle, however long
     * its request runs.
     */
    public boolean isIdleTooLong(long maxIdleMs) {
        if (state != State.IDLE) return false;
        return (System.currentTimeMillis() - lastUsedTime) > maxIdleMs;
    }

    /**
     * Prepares the connection for its next request on the same socket: the parser state and
     * current request are dropped, and the idle clock restarts.
     */
    public void reset() {
        if (responseParser != null) {
            responseParser.reset();
        }
        currentRequest = null;
        state = State.IDLE;
        touch();
    }

    public int getBufferSize() {
        return DEFAULT_BUFFER_SIZE;
    }

    /**
     * Marks the connection CLOSED and drops the SSL handler, ignoring errors from closing it; the
     * buffers are left to their arena, and setting fd to -1 makes isAlive report false.
     */
    @Override
    public void close() {
        state = State.CLOSED;
        if (sslHandler != null) {
            try {
                sslHandler.close();
            } catch (Exception e) {
                // ignore during cleanup
            }
            sslHandler = null;
        }
        fd = -1;
    }

    @Override
    public String toString() {
        return "HttpClientConnection{" +
                "id=" + id +
                ", host='" + host + '\'' +
                ", port=" + port +
                ", secure=" + secure +
                ", state=" + state +
                ", fd=" + fd +
                '}';
    }
}
