/*
 * Runs HTTP requests asynchronously on a fixed set of daemon worker threads that share one
 * connection pool and one client SSL configuration. request wraps each call with a new future,
 * hands it to a worker chosen round-robin, and returns the future, which the worker completes with
 * the response. The shortcut methods only build a request and pass it to request. close stops the
 * workers, waits for their threads and then closes the pool, so it must not be called from a
 * worker thread that would wait on itself.
 */
package zeph.client;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import zeph.ssl.SslConfig;

public class HttpClient implements AutoCloseable {
    private final HttpClientConnectionPool pool;
    private final SslConfig sslConfig;
    private final HttpClientWorker[] workers;
    private final Thread[] workerThreads;
    private final AtomicInteger workerIndex = new AtomicInteger(0);
    private final AtomicBoolean running = new AtomicBoolean(true);

    /**
     * Half the available processors, but at least 2: 8 processors give 4 workers, and 2 processors
     * give 2.
     */
    private static final int DEFAULT_WORKERS = Math.max(2, Runtime.getRuntime().availableProcessors() / 2);
    private static final int DEFAULT_RING_SIZE = 256;

    public HttpClient() throws Exception {
        this(new HttpClientOptions());
    }

    public HttpClient(HttpClientOptions options) throws Exception {
        this.pool = new HttpClientConnectionPool(
            options.getMaxConnectionsPerHost(),
            options.getMaxTotalConnections(),
            options.getIdleTimeout(),
            options.getConnectionTimeout()
        );
        this.sslConfig = SslConfig.forClient();

        int numWorkers = options.getWorkers();
        int ringSize = options.getRingSize();

        this.workers = new HttpClientWorker[numWorkers];
        this.workerThreads = new Thread[numWorkers];

        for (int i = 0; i < numWorkers; i++) {
            workers[i] = new HttpClientWorker(i, pool, sslConfig, ringSize);
            workerThreads[i] = new Thread(workers[i], "zeph-client-worker-" + i);
            // Daemon threads do not keep the JVM alive if the caller never closes the client.
            workerThreads[i].setDaemon(true);
            workerThreads[i].start();
        }
    }

    public CompletableFuture<HttpClientResponse> request(HttpClientRequest request) {
        // After close, callers get an already failed future instead of a thrown exception.
        if (!running.get()) {
            CompletableFuture<HttpClientResponse> future = new CompletableFuture<>();
            future.completeExceptionally(new IllegalStateException("Client is closed"));
            return future;
        }

        CompletableFuture<HttpClientResponse> future = new CompletableFuture<>();

        HttpClientWorker.InFlightRequest inFlight = new HttpClientWorker.InFlightRequest(request, future);

        // Round-robin over the workers; Math.abs keeps the index in range after the counter
        // overflows to negative values, e.g. with 3 workers a counter of -7 gives -7 % 3 = -1 and
        // index 1.
        int idx = Math.abs(workerIndex.getAndIncrement() % workers.length);
        workers[idx].submit(inFlight);

        // orTimeout completes this same future with a TimeoutException if the worker has not
        // finished it in time; the request was already submitted, so a timeout only affects what
        // the caller sees.
        if (request.getTimeout() > 0) {
            future = future.orTimeout(request.getTimeout(), TimeUnit.MILLISECONDS);
        }

        return future;
    }

    public CompletableFuture<HttpClientResponse> get(String url) {
        return request(HttpClientRequest.get(url));
    }

    public CompletableFuture<HttpClientResponse> post(String url, byte[] body) {
        return request(HttpClientRequest.post(url).body(body));
    }

    public CompletableFuture<HttpClientResponse> post(String url, String body) {
        return request(HttpClientRequest.post(url).body(body));
    }

    public CompletableFuture<HttpClientResponse> put(String url, byte[] body) {
        return request(HttpClientRequest.put(url).body(body));
    }

    public CompletableFuture<HttpClientResponse> delete(String url) {
        return request(HttpClientRequest.delete(url));
    }

    public CompletableFuture<HttpClientResponse> head(String url) {
        return request(HttpClientRequest.head(url));
    }

    public HttpClientConnectionPool.Stats getPoolStats() {
        return pool.getStats();
    }

    @Override
    public void close() {
        // Only the first call does the shutdown; later calls return at once.
        if (!running.compareAndSet(true, false)) {
            return;
        }

        for (HttpClientWorker worker : workers) {
            if (worker != null) {
                worker.stop();
            }
        }

        // Waits at most 5 seconds per thread; if the wait is interrupted, it moves on to the next
        // thread.
        for (Thread thread : workerThreads) {
            if (thread != null) {
                try {
                    thread.join(5000);
                } catch (InterruptedException e) {
                    // continue
                }
            }
        }

        // Closed last so no running worker is still using pooled connections.
        pool.close();
    }

    /**
     * Fluent settings read once by the constructor; changing them afterwards has no effect on a
     * running client. Timeouts are in milliseconds: 60 seconds idle and 30 seconds to connect by
     * default.
     */
    public static class HttpClientOptions {
        private int workers = DEFAULT_WORKERS;
        private int ringSize = DEFAULT_RING_SIZE;
        private int maxConnectionsPerHost = 20;
        private int maxTotalConnections = 200;
        private long idleTimeout = 60000;
        private long connectionTimeout = 30000;

        public int getWorkers() { return workers; }
        public HttpClientOptions workers(int workers) {
            this.workers = workers;
            return this;
        }

        public int getRingSize() { return ringSize; }
        public HttpClientOptions ringSize(int ringSize) {
            this.ringSize = ringSize;
            return this;
        }

        public int getMaxConnectionsPerHost() { return maxConnectionsPerHost; }
        public HttpClientOptions maxConnectionsPerHost(int max) {
            this.maxConnectionsPerHost = max;
            return this;
        }

        public int getMaxTotalConnections() { return maxTotalConnections; }
        public HttpClientOptions maxTotalConnections(int max) {
            this.maxTotalConnections = max;
            return this;
        }

        public long getIdleTimeout() { return idleTimeout; }
        public HttpClientOptions idleTimeout(long timeout) {
            this.idleTimeout = timeout;
            return this;
        }

        public long getConnectionTimeout() { return connectionTimeout; }
        public HttpClientOptions connectionTimeout(long timeout) {
            this.connectionTimeout = timeout;
            return this;
        }
    }
}
