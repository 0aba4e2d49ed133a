/*
 * Hands out fixed-size, 64-byte-aligned native memory segments from one shared arena, created up
 * front and recycled through a lock-free queue. A caller acquires a PooledBuffer, uses its segment
 * and calls release, which puts it back on the queue and lowers the in-use count. acquire returns
 * null when the queue is empty, while acquireOrAllocate makes a new buffer instead. Closing the
 * pool frees every segment at once with the arena.
 */
package zeph.buffer;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class BufferPool implements AutoCloseable {
    private final Arena arena;
    private final int bufferSize;
    private final int poolSize;

    private final ConcurrentLinkedQueue<PooledBuffer> available;
    private final AtomicInteger allocated;
    private final AtomicInteger inUse;

    public static class PooledBuffer {
        private final MemorySegment segment;
        private final BufferPool pool;
        private final int id;
        /**
         * Cleared on each acquire; once set, a repeated release of the same hand-out returns
         * without queueing the buffer a second time.
         */
        private volatile boolean returned = false;

        PooledBuffer(MemorySegment segment, BufferPool pool, int id) {
            this.segment = segment;
            this.pool = pool;
            this.id = id;
        }

        public MemorySegment segment() {
            return segment;
        }

        public int id() {
            return id;
        }

        public int size() {
            return (int) segment.byteSize();
        }

        public void release() {
            if (!returned) {
                returned = true;
                pool.returnBuffer(this);
            }
        }

        void reset() {
            returned = false;
        }
    }

    public BufferPool(int bufferSize, int poolSize) {
        this.bufferSize = bufferSize;
        this.poolSize = poolSize;
        // A shared arena lets segments be used from any thread, and all of them stay valid until
        // close.
        this.arena = Arena.ofShared();
        this.available = new ConcurrentLinkedQueue<>();
        this.allocated = new AtomicInteger(0);
        this.inUse = new AtomicInteger(0);

        // For example, new BufferPool(4096, 4) makes four 4096-byte segments with ids 0 to 3 and
        // leaves allocated at 4.
        for (int i = 0; i < poolSize; i++) {
            MemorySegment segment = arena.allocate(bufferSize, 64);
            available.offer(new PooledBuffer(segment, this, i));
            allocated.incrementAndGet();
        }
    }

    public PooledBuffer acquire() {
        PooledBuffer buffer = available.poll();
        if (buffer != null) {
            buffer.reset();
            inUse.incrementAndGet();
        }
        return buffer;
    }

    /**
     * Grows the pool when the queue is empty: with all four buffers of the example out, the next
     * call allocates id 4 and moves allocated to 5, and that buffer joins the queue on its first
     * release.
     */
    public PooledBuffer acquireOrAllocate() {
        PooledBuffer buffer = acquire();
        if (buffer == null) {
            MemorySegment segment = arena.allocate(bufferSize, 64);
            buffer = new PooledBuffer(segment, this, allocated.getAndIncrement());
            inUse.incrementAndGet();
        }
        return buffer;
    }

    void returnBuffer(PooledBuffer buffer) {
        available.offer(buffer);
        inUse.decrementAndGet();
    }

    public int getAvailable() {
        return available.size();
    }

    public int getAllocated() {
        return allocated.get();
    }

    public int getInUse() {
        return inUse.get();
    }

    public int getBufferSize() {
        return bufferSize;
    }

    /**
     * Closing the arena frees every segment, including ones callers still hold, so any later
     * access to them fails.
     */
    @Override
    public void close() {
        available.clear();
        arena.close();
    }

    @Override
    public String toString() {
        return String.format("BufferPool[size=%d, allocated=%d, inUse=%d, available=%d]",
            bufferSize, allocated.get(), inUse.get(), available.size());
    }
}
