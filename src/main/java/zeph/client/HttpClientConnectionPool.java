package zeph.client;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import zeph.uring.Socket;

/**
 * The connections of one HttpClient, shared by its worker threads: idle ones are handed out again
 * for the same host, port and scheme, within per-host and total limits.
 */
public class HttpClientConnectionPool {
    private final int maxConnectionsPerHost;
    private final int maxTotalConnections;
    private final long idleTimeoutMs;
    private final AtomicLong nextId = new AtomicLong();
    /** Every connection the pool made and has not dropped; guarded by this. */
    private final List<HttpClientConnection> connections = new ArrayList<>();

    /** Counts of the pool's connections. */
    public record Stats(int total, int idle, int inUse) {}

    /**
     * @param maxConnectionsPerHost connections to one host, port and scheme at most
     * @param maxTotalConnections connections in all at most
     * @param idleTimeoutMs how long a connection may stay idle before it is closed
     * @param connectTimeoutMs not applied here: a request's own timeout bounds its connect
     */
    public HttpClientConnectionPool(int maxConnectionsPerHost, int maxTotalConnections, long idleTimeoutMs,
                                    long connectTimeoutMs) {
        this.maxConnectionsPerHost = maxConnectionsPerHost;
        this.maxTotalConnections = maxTotalConnections;
        this.idleTimeoutMs = idleTimeoutMs;
    }

    /**
     * Closes and drops connections idle too long, then hands out an idle live one.
     *
     * @return a connection to host, port and scheme, now IN_USE, or null when none is idle
     */
    public synchronized HttpClientConnection tryAcquire(String host, int port, boolean secure) {
        HttpClientConnection found = null;
        for (Iterator<HttpClientConnection> it = connections.iterator(); it.hasNext(); ) {
            HttpClientConnection conn = it.next();
            if (conn.isIdleTooLong(idleTimeoutMs)) {
                it.remove();
                closeSocket(conn);
            } else if (found == null && conn.getState() == HttpClientConnection.State.IDLE && conn.isAlive()
                    && conn.getHost().equals(host) && conn.getPort() == port && conn.isSecure() == secure) {
                found = conn;
            }
        }
        if (found != null) {
            found.setState(HttpClientConnection.State.IN_USE);
        }
        return found;
    }

    /**
     * @return a new connection (CONNECTING, no socket yet), or null past a limit
     */
    public synchronized HttpClientConnection createConnection(String host, int port, boolean secure) {
        HttpClientConnection conn = new HttpClientConnection(nextId.incrementAndGet(), host, port, secure);
        long sameHost = connections.stream().filter(c -> c.getPoolKey().equals(conn.getPoolKey())).count();
        if (connections.size() >= maxTotalConnections || sameHost >= maxConnectionsPerHost) {
            return null;
        }
        connections.add(conn);
        return conn;
    }

    /** Makes a connection idle again for the next request, its parser reset. */
    public synchronized void release(HttpClientConnection conn) {
        conn.reset();
    }

    /** Forgets a connection; its socket is the caller's to close. */
    public synchronized void remove(HttpClientConnection conn) {
        connections.remove(conn);
    }

    public synchronized Stats getStats() {
        int idle = 0;
        int inUse = 0;
        for (HttpClientConnection conn : connections) {
            if (conn.getState() == HttpClientConnection.State.IDLE) {
                idle++;
            } else if (conn.getState() == HttpClientConnection.State.IN_USE) {
                inUse++;
            }
        }
        return new Stats(connections.size(), idle, inUse);
    }

    /** Closes every pooled connection's socket. */
    public synchronized void close() {
        connections.forEach(HttpClientConnectionPool::closeSocket);
        connections.clear();
    }

    private static void closeSocket(HttpClientConnection conn) {
        if (conn.getFd() >= 0) {
            try {
                Socket.close(conn.getFd());
            } catch (Exception e) {
                // Already closed; nothing else to release.
            }
        }
        conn.close();
    }
}
